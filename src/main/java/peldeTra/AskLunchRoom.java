/*
 * Default prompt for table selection; a new instance carries this label and command unless they
 * are overwritten.
 */
package peldeTra;

public class
AskLunchRoom
{
    public String Label = "Seleziona Tavolo";
    public String Command = "CMD_ASK_TABLE";
}
