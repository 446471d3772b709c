/*
 * Parameter holder carrying only a public DialogID, which stays "DIALOG_ID_UNKNOWN" until a caller
 * sets it.
 */
package Sam.dialogs.base;

public class BaseDialogParms 
{
    public String DialogID = "DIALOG_ID_UNKNOWN";
    
    
    // ===========================================================================
    // Constructor
    // ===========================================================================
    public BaseDialogParms ()
    {
    }
    // ===========================================================================

}
