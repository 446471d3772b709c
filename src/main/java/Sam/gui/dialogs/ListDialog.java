/*
 * Describes a list dialog by type, title and item list, with a close button labelled Chiudi that
 * issues list.dialog.close.
 */
package Sam.gui.dialogs;

import Sam.gui.base.BaseDialogCallback;

import java.util.ArrayList;

public class ListDialog {

    String Type;

    String Title;

    ArrayList List;

    BaseDialogCallback Callback = new BaseDialogCallback();

    public ListDialog(String Type, String Title, ArrayList List) {
        this.Type = Type;
        this.Title = Title;
        this.List = List;
        Callback.Text = "Chiudi";
        Callback.Command = "list.dialog.close";
    }
}
