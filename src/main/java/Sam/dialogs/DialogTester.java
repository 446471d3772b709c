/*
 * Manual test routines that drive the dialog handlers through scripted open, update and close
 * calls, pausing with Thread.sleep so each state stays on screen. The info test mutates one parms
 * object across four sends, while the confirm test blocks on sam.waitSync for each answer and
 * announces every step through sendNotification.
 */
package Sam.dialogs;

import Sam.Sam_2;
import Sam.dialogs.confirmDialog.ConfirmDialogParms;
import Sam.dialogs.infoDialog.InfoDialogParms;
import Sam.dialogs.infoDialog.metadata.XACTInfoMetadata;

import argo.jdom.JsonObjectNodeBuilder;

import jwebsocket.ParmVal;

public class DialogTester 
{
	private Sam_2 sam;
	
	public DialogTester(Sam_2 _sam)
	{
		sam = _sam;
	}
	
	public void testInfoDialog()
	{
		// ======================================================================
		// Test Info Dialog
		// ======================================================================
		InfoDialogParms _infoDParms = new InfoDialogParms("Title");

		// The first send shows only a loader with no callback; later updates reuse this same
		// object, so every field set here stays in effect unless overwritten.
		_infoDParms.Callback 			= null;
		_infoDParms.Loader		  		= "crescent";			
		_infoDParms.Message		  		= "Starting transaction...";
		sam.dialogManager.infoDialog.open(null, _infoDParms);
		
		// Each sleep blocks the calling thread, and any exception, including interruption, is
		// swallowed so the script always continues.
		try {Thread.sleep(3000);} catch (Exception e) {;}
		
		_infoDParms.Callback 			= "INFO_DIALOG_CLOSE";
		_infoDParms.Loader		  		= null;
		_infoDParms.Icon 				= "alert-circle-outline";
		_infoDParms.IconStatus 			= "danger";
		_infoDParms.Message 			= "The payment was declined due to insufficient funds.";	
		_infoDParms.Button 				= "Choose Another Payment Method";
		_infoDParms.Timeout 			= 30;
		sam.dialogManager.infoDialog.update(null, _infoDParms);
		
		try {Thread.sleep(20000);} catch (Exception e) {;}
		
		_infoDParms.Icon 				= "checkmark-circle-outline";
		_infoDParms.IconStatus 			= "success";
		_infoDParms.Message 			= "Transaction #2233 completed.";	
		_infoDParms.Button 				= "OK";
		_infoDParms.Timeout 			= 10;
		_infoDParms.XACTInfoMetadata	= new XACTInfoMetadata(1000, 100, 7);
		sam.dialogManager.infoDialog.update(null, _infoDParms);
		
		try {Thread.sleep(8000);} catch (Exception e) {;}
		
		_infoDParms.Icon 				= "checkmark-circle-outline";
		_infoDParms.IconStatus 			= "success";
		_infoDParms.Message 			= "Transaction <b>#2233</b> completed.";	
		// Button stays "OK" and Callback stays "INFO_DIALOG_CLOSE" from earlier steps, so this
		// last update sends them alongside the new cancel fields, while Timeout -1 and null
		// metadata replace the previous values.
		_infoDParms.CancelButton 		= "Void Last";
		_infoDParms.CancelTimeout 		= 10;
		_infoDParms.CancelCallback 		= "INFO_DIALOG_CLOSE";
		_infoDParms.Timeout 			= -1;
		_infoDParms.XACTInfoMetadata	= null;
		sam.dialogManager.infoDialog.update(null, _infoDParms);
		// ======================================================================
	}
	
	public void testConfirmDialog()
	{
		ConfirmDialogParms _parms = null;
		String _response          = "";		
		
		// ======================================================================
		// Test Confirm Dialog
		// ======================================================================
		sendNotification (sam.dialogManager.confirmDialog.OPEN_COMMAND);
		_parms = new ConfirmDialogParms("TEST Title");
		_parms.Message       = "TEST Message";
		_parms.ConfirmLabel  = "TEST Confirm";
		_parms.CancelLabel   = "TEST Cancel";
		sam.dialogManager.confirmDialog.open(null, _parms);

		// Blocks until a GENERIC_INPUT result arrives; the returned text is echoed in the close
		// notification.
		_response = sam.waitSync.execute("GENERIC_INPUT", true);
		// CLOSE_COMMAND resolves to the confirm handler's own field, so with an answer of YES the
		// notification reads "Testing: CLOSE_YN_DIALOG [YES]".
		sendNotification (sam.dialogManager.confirmDialog.CLOSE_COMMAND + " [" + _response + "]");
		sam.dialogManager.confirmDialog.close(null);
		
		try {Thread.sleep(3000);} catch (Exception e) {;}
		
		sendNotification (sam.dialogManager.confirmDialog.OPEN_COMMAND);
		_parms = new ConfirmDialogParms("TEST Title");
		_parms.Message       = "TEST Message with ItemMetadata";
		_parms.ConfirmLabel  = "TEST Confirm";
		_parms.CancelLabel   = "TEST Cancel";
		// Attaches item details to the second dialog; the confirm handler serializes them into the
		// ItemMetadata JSON field.
		_parms.setItemMetadata("1234567890128", "TEST ItemDescr", "birra.png", 1, 7391);
		sam.dialogManager.confirmDialog.open(null, _parms);

		_response = sam.waitSync.execute("GENERIC_INPUT", true);
		sendNotification (sam.dialogManager.confirmDialog.CLOSE_COMMAND + " [" + _response + "]");
		sam.dialogManager.confirmDialog.close(null);
		// ======================================================================	
	}
	
	
	private void sendNotification (String message)
	{
		// Prefixes every message with "Testing: " and sends it to the GUI as DISPLAY_NOTIFICATION,
		// passing null for the two string arguments and 0 for the numeric one.
		JsonObjectNodeBuilder _jsonParms = sam.jsonFactory.BuildParms(new ParmVal("message", "Testing: " + message));
		sam.jsonFactory.sendJson("GUI", "DISPLAY_NOTIFICATION", _jsonParms, null, null, 0, sam);		
	}
}
