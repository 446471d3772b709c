/*
 * Holds a dialog button's command, text and icon, which default to OK and checkmark-circle.
 */
package Sam.gui.base;

public class BaseDialogCallback {

    public String Command;

    public String Text = "OK";

    public String Icon = "checkmark-circle";

}
