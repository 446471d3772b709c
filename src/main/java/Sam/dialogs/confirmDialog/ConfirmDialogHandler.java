/*
 * Shows a yes/no confirmation in the GUI and turns the reply into a boolean. askConfirm and
 * awaitConfirm open the dialog, block on sam.waitSyncCallBack for a GENERIC_INPUT answer, then
 * close it; open and close send JSON commands through sam.jsonFactory and keep the inherited
 * per-ID open count in step.
 */
package Sam.dialogs.confirmDialog;

import Sam.Sam_2;
import Sam.dialogs.base.BaseDialogHandler;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;

import jwebsocket.ParmVal;

public class ConfirmDialogHandler extends BaseDialogHandler
{
	private Sam_2 sam;	
    /**
     * These hide the base class's "NONE" values; open and close read them through this, so they
     * send YES_OR_NO and CLOSE_YN_DIALOG.
     */
    public String OPEN_COMMAND    = "YES_OR_NO";
    public String UPDATE_COMMAND  = "YES_OR_NO_UPDATE";
    public String CLOSE_COMMAND   = "CLOSE_YN_DIALOG";	
    
    // ===========================================================================
    // Constructor
    // ===========================================================================
    public ConfirmDialogHandler (Sam_2 _sam)
    {
    	sam = _sam;
    }
    // ===========================================================================
       
    
    // ===========================================================================
    // ask confirm
    // ===========================================================================
    public boolean askConfirm (String _title, String _message, JsonArrayNodeBuilder reason)
    {
    	boolean _response = false;
    	ConfirmDialogParms _dialogParms = new ConfirmDialogParms (_title, _message);
    		
    	// The dialog is shown with a null ID, which the base counter files under "UNKNOWN_ID".
    	_response = awaitConfirm (null, _dialogParms);
    	
    	return _response;
    }
    
    public boolean askConfirm (ConfirmDialogParms _dialogParms)
    {
    	boolean _response = false;
    		
    	_response = awaitConfirm (null, _dialogParms);
    	
    	return _response;
    }
    
    public boolean awaitConfirm (String _dialogID, ConfirmDialogParms _dialogParms)
    {
    	return awaitConfirm (_dialogID, _dialogParms, false);
    }
    
    public boolean awaitConfirm (String _dialogID, ConfirmDialogParms _dialogParms, boolean _reverseButtons)
    {
    	// Only sets the flag and never clears it, so passing false keeps whatever the parms
    	// already hold.
    	if (_reverseButtons)
    		_dialogParms.ReverseButtons = true;
    	
    	// While sam.script reports playback running, the dialog is not sent, yet the wait and
    	// close still run, so close may target an ID whose count open never raised.
    	if (!sam.script.isPldPlayBackRunning())
    		sam.dialogManager.confirmDialog.open (_dialogID, _dialogParms);
    	
		String _answer = sam.waitSyncCallBack.execute("GENERIC_INPUT", true);
    	sam.dialogManager.confirmDialog.close(_dialogID);
    		
		// Any answer other than "YES" in some letter case, e.g. "NO" or "yes please", yields
		// false.
		return _answer.equalsIgnoreCase("YES");
    }
    // ===========================================================================
        
    
    // ===========================================================================
    // Base Dialog
    // ===========================================================================
    public void open (String _dialogID, ConfirmDialogParms _dialogParms)
    {
    	// The count is raised only after the open message has been handed to sendJson.
    	sam.jsonFactory.sendJson("GUI", OPEN_COMMAND, this.getJSONParms(_dialogID, _dialogParms), "", "", 0, sam);
    	this.addCount (_dialogID);  	
    }
    
    public void update (String _dialogID, ConfirmDialogParms _dialogParms)
    {
    }
    
    @Override
    public void close (String _dialogID)
    {
		// The DialogID key tells the GUI which dialog to close; the ID is passed through
		// unchanged, including null.
		JsonObjectNodeBuilder _jsonParms  = sam.jsonFactory.BuildParms(new ParmVal("DialogID", _dialogID));
		sam.jsonFactory.sendJson("GUI", this.CLOSE_COMMAND, _jsonParms, "", "", 0, sam);
		
		this.removeCount(_dialogID);
    }
    // ===========================================================================
        
    
    // ===========================================================================
    // Private
    // ===========================================================================
	private JsonObjectNodeBuilder getJSONParms (String _dialogID, ConfirmDialogParms _dialogParms)
	{
		// Message and the two labels are sent twice, also under Question, YesLabel and NoLabel,
		// and ItemMetadata is turned into a JSON string by BaseElvis.gson rather than nested as an
		// object.
		return sam.jsonFactory.BuildParms(
				new ParmVal("DialogID", 		_dialogID), 
				new ParmVal("Title", 			_dialogParms.Title), 
				new ParmVal("Message", 			_dialogParms.Message),
				new ParmVal("Loader", 			_dialogParms.Loader), 
				new ParmVal("Icon", 			_dialogParms.Icon), 
				new ParmVal("IconStatus", 		_dialogParms.IconStatus), 
				new ParmVal("Timeout", 			_dialogParms.Timeout), 
				new ParmVal("CancelTimeout", 	_dialogParms.CancelTimeout),
				new ParmVal("ConfirmLabel", 	_dialogParms.ConfirmLabel), 
				new ParmVal("CancelLabel", 		_dialogParms.CancelLabel),
				new ParmVal("ReverseButtons", 	_dialogParms.ReverseButtons),
				new ParmVal("ItemMetadata", 	BaseElvis.gson.toJson (_dialogParms.ItemMetadata)),
				new ParmVal("Question", 		_dialogParms.Message), 
				new ParmVal("YesLabel", 		_dialogParms.ConfirmLabel),
				new ParmVal("NoLabel", 			_dialogParms.CancelLabel)
				);
	}
    // ===========================================================================
    
}
