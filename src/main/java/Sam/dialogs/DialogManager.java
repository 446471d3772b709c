/*
 * Builds one handler each for info, input and confirm dialogs, all bound to the same Sam_2
 * instance, and closeAll asks each handler in turn to close whatever it still counts as open.
 */
package Sam.dialogs;

import Sam.Sam_2;
import Sam.dialogs.confirmDialog.ConfirmDialogHandler;
import Sam.dialogs.infoDialog.InfoDialogHandler;
import Sam.dialogs.inputDialog.InputDialogHandler;

public class DialogManager 
{
	private Sam_2 sam;
	
    public InfoDialogHandler infoDialog;
    public InputDialogHandler inputDialog;
    public ConfirmDialogHandler confirmDialog;
    
	public DialogManager(Sam_2 _sam)
	{
		sam = _sam;
		
		infoDialog      = new InfoDialogHandler(sam);
		inputDialog     = new InputDialogHandler(sam);
		confirmDialog   = new ConfirmDialogHandler(sam);
    }
	
    public void closeAll()
    {
		infoDialog.closeAll();
		inputDialog.closeAll();
		confirmDialog.closeAll();
    }	
}
