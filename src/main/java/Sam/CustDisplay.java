/*
 * Logs the customer display text; no display is driven from here.
 */
package Sam;

public class CustDisplay {
    public void execute (String text,Sam_2 ws) {
     SamMain.logger.info(" Request for CustDisplay e' FINTAAAAAAA" + text);
    };
}
