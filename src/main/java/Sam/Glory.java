/*
 * Drives a cash-handling device through JSON messages and keeps the state of one cash payment in
 * static fields that all methods share. Command methods such as Change, ChangeCancel, Inventory or
 * Reboot build a JsonMessage naming a device operation; maintenance commands also open an info
 * dialog while holding Lock. The Response, AsyncStatus and ErrorEvent handlers decode the message
 * "parms" and update flags, amounts and dialog text through updateGui. Blocking calls (Status,
 * isOnline, InventoryTotal, waitChangePickUp) run ws.messageSpooler in a loop until a handler
 * flips a flag, a timeout passes or ws stops. A payment starts with Change, which resets the
 * per-transaction counters and flags that the handlers then read.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import quataTo.AsyncStatusData;
import quataTo.CashOutResponseData;
import quataTo.ChangeCancelResponseData;
import quataTo.ChangeRequest;
import quataTo.ChangeResponseData;
import quataTo.Denomination;
import quataTo.ErrorEventData;
import quataTo.InventoryResponseData;
import quataTo.ManualRechargeResponseData;
import quataTo.RebootResponseData;
import quataTo.ReleaseAllResponseData;
import quataTo.ResetResponseData;
import quataTo.StatusResponseData;
import quataTo.UnlockUnitResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.BoolStatus;
import peldeTra.InfoDialog;
import peldeTra.TenderRecord;

/**
 * Every field is static, so all instances and callers share one device session; instance methods
 * such as Change and Status read and write the same fields as the static handlers.
 */
public class Glory implements MsgConstants{

	/**
	 * Last decoded status reply, written only by StatusResponse. Status reads it after its wait
	 * loop, so if that loop ends because ws stopped, it may still hold an earlier reply or null.
	 */
	private static StatusResponseData srd;
	
	/**
	 * Set by OnlineStatus from the reply's boolean "status" and returned by isOnline.
	 */
	private static boolean onlineStatus = false;
	/**
	 * Set by ReachableStatus; isOnline reads it only when onlineStatus is false, to choose between
	 * its two alerts.
	 */
	private static boolean reachableStatus = false;
	
	/**
	 * Handshake flag. Status and isOnline clear it before sending; StatusResponse and OnlineStatus
	 * set it. Both wait loops test the same flag, so a reply of either kind ends either wait.
	 */
	private static boolean statusReceived = false;
	/**
	 * Cleared by chekIfReachable before its request and set by ReachableStatus; only that wait
	 * loop reads it.
	 */
	private static boolean isReachableReceived = false;
	/**
	 * Set when a payment or cancel is over: by async status 1 or 21, by ChangeCancelResponse on
	 * success, by CashOutResponse, and by several cancel branches of the response switches. Change
	 * clears it.
	 */
	private static boolean transactionCompleted = false;
	/**
	 * Set only by ChangeCancel. Change clears it, and so does async status 21 when the cancel was
	 * never confirmed (bCancelOK false).
	 */
	private static boolean cancelRequested = false;
	/**
	 * Ends the waitChangePickUp loop. Async statuses 1 and 19 set it; Change and deposit statuses
	 * 3/4 clear it.
	 */
	private static boolean bChangeRemoved = false;
	private static boolean idle = false;
	/**
	 * Set by ErrorEvent and by CashOutResponse on rc -1 or 10. Cleared by Change, async 21, a
	 * successful cancel and successful maintenance replies. While true, waitChangePickUp stops
	 * waiting.
	 */
	private static boolean bErrorEvent = false;
	private static boolean bGenericError = false;
	/**
	 * InventoryTotalFlag chooses how InventoryResponse treats a reply: true (set by
	 * InventoryTotal) only computes the total, false (set by Inventory) also builds and sends the
	 * list. InventoryResp ends the InventoryTotal wait.
	 */
	private static boolean InventoryTotalFlag, InventoryResp;
	/**
	 * While true, updateGui shows a blank button with callback NONE instead of the abort or close
	 * button.
	 */
	private static boolean hideButton = false;
	private static boolean bCancelOK = false;
	/**
	 * Gate for AsyncStatus: while false, every async status message is dropped before it is
	 * parsed.
	 */
	private static boolean listeningAsyncStatus = false;
	private static boolean forcedBySupervisor = false;
	
	/**
	 * Allows ChangeCancelResponse to resend a failed cancel only once per Change; Change clears
	 * it.
	 */
	private static boolean forceChangeCancel = false;
	/**
	 * Stops ChangeCancel from sending a second cancel before the device reacts; the rules for
	 * clearing it are in ChangeCancel.
	 */
	private static boolean changeCancelSent = false;
	
	/**
	 * Both stay -1 until Status gets a reply where not every device entry reports 1000; then each
	 * entry's status is stored by its id (1 bill, 2 coin).
	 */
	private static int coinStatus = -1;
	private static int billStatus = -1;
	/**
	 * Change amount reported by async status 21; Change sets it to 0.
	 */
	private static int changeDispensed = -1;
	/**
	 * Computed at async status 20 as totalDeposited minus the amount to deposit. Async 21 compares
	 * it with changeDispensed by absolute value, so the sign does not matter.
	 */
	private static int changeToDispense = -1;
	private static int totalDeposited = -1;
	/**
	 * 0 on the normal path. 10 when change fell short, or when an error status arrives after money
	 * was deposited. 1 on cancel or error paths where nothing was owed or the amounts balanced.
	 */
	private static int transactionResult = 0;
	/**
	 * Running deposit amount from async statuses 3/4; the cancel and error branches use it to tell
	 * whether money was taken in.
	 */
	private static int depositedSoFar = 0;
	/**
	 * Set by the caller before a payment; closeGloryTransaction uses it to fill both tender
	 * records.
	 */
	private static int tenderId = -1;
	/**
	 * Sum of piece times face value over cash entries of type 3, or -1 after a failed reply or
	 * when InventoryTotal gives up waiting.
	 */
	public static int iInventoryTotal;
	/**
	 * Only added to in this class: each recharge deposit message adds the increase over
	 * rechargeDepositedSoFar.
	 */
	public static int gloryCashRecharged;
	private static boolean rechargeMode = false;
	/**
	 * Last running amount seen in recharge mode; ManualRecharge resets it so a new session counts
	 * from zero.
	 */
	private static int rechargeDepositedSoFar = 0;
	
	
	/**
	 * These texts persist between updateGui calls. updateGui overwrites szToPay and szDeposit only
	 * when it is given amounts, so a call with -1 keeps the previous lines.
	 */
	private static String szChangerStatus = "DEVICE OK";
	private static String szToPay = " ";
	private static String szDeposit = " ";
	private static String szEventError = " ";
	private static String szIconFile = "glory.jpg";
	
	/**
	 * Read by the status listener thread to report busy or free; nothing in this class writes it.
	 */
	public static Boolean isBusy = false;
	
	/******************************************************************************************/
	public static boolean isForcedBySupervisor() {
		return forcedBySupervisor;
	}
	
	/******************************************************************************************/
	public static void setForcedBySupervisor(boolean forcedBySupervisor) {
		Glory.forcedBySupervisor = forcedBySupervisor;
	}
	
	/******************************************************************************************/
	public static boolean isCancelOK(){
		return bCancelOK;
	}
	/******************************************************************************************/
	public static boolean isIdle(){
		return idle;
	}
	
	/******************************************************************************************/
	public boolean getGenericError(){
		return bGenericError;
	}
	
	/******************************************************************************************/
	public int getChangeDispensed(){
		return changeDispensed;
	}
	
	/******************************************************************************************/
	public int getTotalDeposited(){
		return totalDeposited;
	}
	
	/******************************************************************************************/
	public static int getDepositedSoFar(){
		return depositedSoFar;
	}
	
	/******************************************************************************************/
	public int getTransactionResult(){
		return transactionResult;
	}
	
	/******************************************************************************************/
	public int getCoinStatus(){
		return coinStatus;
	}
	
	/******************************************************************************************/
	public int getBillStatus(){
		return billStatus;
	}
	
	/******************************************************************************************/
	public void setCancelOK(boolean isOk){
		bCancelOK = isOk;
		return;
	}
	
	/******************************************************************************************/
	public static int getTenderId (){
		return tenderId;
	}
	
	/******************************************************************************************/
	public static void setTenderId (int tenderId){
		Glory.tenderId = tenderId;
	}
	
	/******************************************************************************************/
	public static boolean isTransactionCompleted(){
		return transactionCompleted;
	}
	
	/******************************************************************************************/
	public static void setTransactionCompleted(boolean transactionCompleted){
		Glory.transactionCompleted = transactionCompleted;
	}
	
	/******************************************************************************************/
	public static boolean isCancelTransaction(){
		return cancelRequested;
	}
	
	/******************************************************************************************/
	public static boolean thereIsAnErrorEvent(){
		return bErrorEvent;
	}
	
	
	
	/**
	 * Turns the AsyncStatus gate on or off; with it off, deposit and change progress is not
	 * tracked.
	 */
	public static void setListeningAsyncStatus(Boolean listen){
		listeningAsyncStatus = listen;
	}
	public static Boolean isListeningAsyncStatus(){
		return listeningAsyncStatus;
	}
	
	/******************************************************************************************/
	public static void setRechargeMode(Boolean recharge){
		// Only ManualRecharge turns it on in this class. While it is on, AsyncStatus skips
		// statuses 19, 20, 21, 13 and 30, and updateGui shows the recharge title and button.
		rechargeMode = recharge;
	}
		
	/**
	 * Blocks the caller until dispensed change is taken. It waits only when change was reported or
	 * when result 1 came with money deposited. The loop pumps the spooler without sleeping and
	 * ends when bChangeRemoved or bErrorEvent is set, ws stops, 30 s pass, or after 3 s when
	 * result 1 has no change. Example: changeDispensed 0, result 1, depositedSoFar 500: the loop
	 * waits 3000 ms for change and then leaves.
	 */
	public static void waitChangePickUp(Sam_2 ws){
	
		FormatCurrency fc = new FormatCurrency();
		long now = 0;
		long startChangeLoop = 0;
		long timeoutForChange = 3000;
		long timeoutForceExit = 30 * 1000;
		boolean changeLogged = false;
		
		// While true, any updateGui call made by handlers during the wait shows no usable button.
		hideButton = true;
		BaseElvis.logger.info("Waiting change to be removed " + changeDispensed + " xact result is " + transactionResult + 
								" deposited so far " + depositedSoFar);
		if(changeDispensed != 0 || (transactionResult == 1 && depositedSoFar != 0)) {
			// If the change was already removed, no prompt is shown, but the loop below still runs
			// and ends at once on bChangeRemoved.
			if(!bChangeRemoved){
			
				// Device type 20 uses the overlay dialog; all other types close and reopen the
				// info dialog with the withdraw image and the dispensed amount.
				if(ws.getDeviceType() != 20){
					szIconFile = "withdraw_cash.jpg";
					new JsonMessage("GUI","INFO_DIALOG_CLOSE", 
					null,
					null,
					null,
					null,
					0,null, ws); 
					new JsonMessage("GUI","INFO_DIALOG_OPEN", 
					null,
					null,
					null,
					null,
					0,
					new InfoDialog(ws.lh.getMsg(46, 0), 
			    			szIconFile, 
							ws.lh.getMsg(50320, 0),		
							ws.lh.getMsg(50321, 0) + "(" + fc.getFormatted(changeDispensed) + ")",
							"",
							"",
							"NONE"), ws); 
				}
				else {
					ws.guiHandler.overlayDialog.close(false);
					JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
							new ParmVal("Title",ws.lh.getMsg(50321, 0)),
							new ParmVal("BalanceDue",0),
							new ParmVal("Image","wallet"),
							new ParmVal("Speech",ws.lh.getMsg(50321, 0)));
					ws.guiHandler.overlayDialog.update(parm, false, "GLORY");
				}

			}
			
			BaseElvis.logger.warning("STARTING changeRemoved loop");
			// Start time for both timeouts in the loop below.
			Calendar rightNow = Calendar.getInstance();
			now = rightNow.getTimeInMillis();
			startChangeLoop = now;
			while(!bChangeRemoved && !bErrorEvent && !ws.isStopped()) {
				ws.messageSpooler.execute();
				rightNow = Calendar.getInstance();
				now = rightNow.getTimeInMillis();
				
				// Hard limit that applies whatever the state, so a device that never sends status
				// 19 or 1 cannot hold the caller forever.
				if(now - startChangeLoop > timeoutForceExit){
					//if no async messages received in timeoutForceExit msec, exit anyway!
					BaseElvis.logger.warning("NO ASYNC messages received within " + timeoutForceExit/1000 + " sec(s). EXIT ANYWAY!");
					break;
				}
				
				// With result 1 but no change reported yet, the loop gives up after 3 s instead of
				// 30 s.
				if(transactionResult == 1 && changeDispensed == 0 && (now - startChangeLoop > timeoutForChange)) {
					BaseElvis.logger.warning("Change dispensed NOT received within " + timeoutForChange/1000 + " sec(s)");
					break;
				}
				// changeLogged makes sure the received change is logged only once, although the
				// loop may pass here many times.
				if(transactionResult == 1 && changeDispensed != 0 && !changeLogged){
					BaseElvis.logger.info("Received change " + changeDispensed);
					changeLogged = true;
				}
			}
			BaseElvis.logger.warning("END changeRemoved loop");
			hideButton = false;
		}
	}
	
	/******************************************************************************************/
	public void Change(int amount, Sam_2 ws){

		idle = false;
		bErrorEvent = false;
		transactionCompleted = false;
		cancelRequested = false;

		depositedSoFar = 0;
		totalDeposited = 0;
		changeDispensed = 0;
		transactionResult = 0;
		bChangeRemoved = false;
		bGenericError = false;
		hideButton = false;
		forceChangeCancel = false;
		changeCancelSent = false;
		
		szChangerStatus = "DEVICE OK";
		szEventError = " ";
		szIconFile = "glory.jpg";
		
		ChangeRequest r = new ChangeRequest();
		r.amt = amount;
		SamMain.logger.info("====> Sending Change Request to Glory. Amount: " + amount);
		
		new JsonMessage("JHIM",null,
						null,
						null,
						"Glory",
						"Change" ,
						0, r, ws);
	
		return;
	}
	/******************************************************************************************/
	public static void ChangeCancel(Sam_2 ws) {
		
		// changeCancelSent is reset by async statuses 1, 19 and 21 and by the one retry of a failed
		// cancel, so repeated cancels before the device reacts are ignored.
		if(changeCancelSent) {
			SamMain.logger.warning("====> Change Cancel ALREADY SENT to Glory. Command ignored!!");
			return;
		}
		
		// Shows the pending-cancel text before the delay, so the user sees a reaction while the
		// thread sleeps.
		szChangerStatus = ws.lh.getMsg(50330, 0);
		updateGui(-1, -1, null, false, ws);
				
		SamMain.logger.info("Change Cancel requested... sleep " + Parms.delayBeforeGloryCancel + "ms");
		// cancelRequested is set before the send, so every handler that runs afterwards treats the
		// payment as cancelling. bCancelOK stays false until ChangeCancelResponse reports rc 0.
		cancelRequested = true;
		bCancelOK = false;
		try {
			// Sleeps for Parms.delayBeforeGloryCancel ms before sending; an interrupt ends the
			// sleep early and is ignored.
			Thread.sleep(Parms.delayBeforeGloryCancel);
		} catch (InterruptedException e) {}
		
		SamMain.logger.info("====> Sending Change Cancel to Glory");
		new JsonMessage("JHIM",null,
				null,
				null,
				"Glory",
				"ChangeCancel" ,
				0,
				null, ws);

		// The flag is set after the send; the retry in ChangeCancelResponse clears it before it
		// calls again.
		changeCancelSent = true;
	}

	/******************************************************************************************/
	public static void Inventory(Sam_2 ws) {
		InventoryTotalFlag = false;
		
		// The dialog and request are sent only if the lock is obtained. The lock is released right
		// after sending, so the reply is handled outside the lock.
		if(Lock.GetLock(ws)){
			new JsonMessage("GUI","INFO_DIALOG_OPEN", 
					null,
					null,
					null,
					null,
					0,
					new InfoDialog(ws.lh.getMsg(50322, 0),
					    			"glory.jpg", 
									ws.lh.getMsg(50323, 0),
									"",
									"",
									"",
									"NONE"), ws); 
			new JsonMessage("JHIM",null,
					null,
					null,
					"Glory",
					"Inventory" ,
					0,null, ws);
			Lock.release("Glory.Inventory()",ws);
		}
	}
	
	/******************************************************************************************/
	public static void ManualRecharge(Sam_2 ws) {
		setRechargeMode(true);
		rechargeDepositedSoFar = 0;
		if(Lock.GetLock(ws)){
			new JsonMessage("GUI","INFO_DIALOG_OPEN", 
					null,
					null,
					null,
					null,
					0,
					new InfoDialog("Caricamento Manuale",
					    			"glory.jpg", 
									"Inserire monete o banconote",
									"",
									"",
									"",
									"MANUAL_RECHARGE_END"), ws); 
			new JsonMessage("JHIM",null,
					null,
					null,
					"Glory",
					"ManualRecharge" ,
					0,null, ws);
			Lock.release("Glory.ManualRecharge()",ws);
		}
	}
	
	/******************************************************************************************/
	public static void ManualRechargeResponse(JsonRootNode n, Sam_2 tsc ) {
		String parms  = n.getStringValue("parms");
		ManualRechargeResponseData rrd = BaseElvis.gson.fromJson(parms, ManualRechargeResponseData.class);
		
		BaseElvis.logger.finest("result=" + rrd.rc );
		
		switch ( rrd.rc ){
		
		case -1: // Exception
			BaseElvis.logger.severe("Exception:" + rrd.ex);
			szChangerStatus = tsc.lh.getMsg(50331, 0);
			updateGui(-1, -1, null, false, tsc);
			bGenericError = true;
			break;
		
		case 0: // OK
			break;
			
		case 3:
			if(cancelRequested){
				BaseElvis.logger.warning("Deposit transaction cancelled!");
				szChangerStatus = tsc.lh.getMsg(50332, 0);
				updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);
				BaseElvis.logger.warning("Deposited is " + depositedSoFar);
				transactionResult = 0;
				/* if no change will be dispensed (because deposited amount is 0) we may consider transaction completed */
				if(depositedSoFar == 0)
					transactionCompleted = true;
			}
			break;
			
		default:
			if(cancelRequested)
				transactionCompleted = true;
			BaseElvis.logger.warning("Generic error #" + rrd.rc + " occurred!");
			break;
		}
	}
	
	
	/******************************************************************************************/
	public static void ManualRechargeEnd(Sam_2 ws) {
		
		if(Lock.GetLock(ws)){
			new JsonMessage("GUI","INFO_DIALOG_OPEN", 
					null,
					null,
					null,
					null,
					0,
					new InfoDialog(ws.lh.getMsg(51881, 0),
					    			"glory.jpg", 
									ws.lh.getMsg(51882, 0),
									"",
									"",
									"",
									"NONE"), ws); 
			new JsonMessage("JHIM",null,
					null,
					null,
					"Glory",
					"ManualRechargeEnd" ,
					0,null, ws);
			Lock.release("Glory.ManualRechargeEnd()",ws);
		}
	}
	/******************************************************************************************/
	public static void ManualRechargeEndResponse(JsonRootNode n, Sam_2 tsc) {
		
		String parms  = n.getStringValue("parms");
		ManualRechargeResponseData rrd = BaseElvis.gson.fromJson(parms, ManualRechargeResponseData.class);
		
		new JsonMessage("GUI","INFO_DIALOG_UPDATE",
		null,
		null,
		null,
		null,
		0,		
		 new InfoDialog(tsc.lh.getMsg(51883, 0), "glory.jpg", tsc.lh.getMsg(51884, 0) ,
				 		"result =" + rrd.rc, 
				 		(rrd.rc == -1 ? tsc.lh.getMsg(50328, 0) + rrd.ex : ""), 
				 		tsc.lh.getMsg(30, 0), 
				 		"INFO_DIALOG_CLOSE"),tsc);
		
		BaseElvis.logger.finest("result=" + rrd.rc );
		
		if(rrd.rc == -1){ // Exception
			BaseElvis.logger.severe("Exception:" + rrd.ex);
		}
		else{
			szIconFile = "glory.png";
			bErrorEvent = false;
		}
	}
	/******************************************************************************************/
	public static void ReleaseAll(Sam_2 ws) {
		if(Lock.GetLock(ws)){
			new JsonMessage("GUI","INFO_DIALOG_OPEN", 
					null,
					null,
					null,
					null,
					0,
					new InfoDialog("Rilascio Banconote e monete",
					    			"glory.jpg", 
									"Richiesta Rilascio Banconote e monete inviata",
									"",
									"",
									"",
									"NONE"), ws); 
			new JsonMessage("JHIM",null,
					null,
					null,
					"Glory",
					"ReleaseAll" ,
					0,null, ws);
			Lock.release("Glory.ReleaseAll()",ws);
		}
	}
	
	/******************************************************************************************/
	public static void ReleaseAllResponse(JsonRootNode n, Sam_2 tsc) {
		
		String parms  = n.getStringValue("parms");
		ReleaseAllResponseData rrd = BaseElvis.gson.fromJson(parms, ReleaseAllResponseData.class);
		
		new JsonMessage("GUI","INFO_DIALOG_UPDATE",
		null,
		null,
		null,
		null,
		0,		
		 new InfoDialog("Rilascio Banconote e monete", "glory.jpg", "Risposta Rilascio Banconote e monete inviata" ,
				 		"result =" + rrd.rc, 
				 		(rrd.rc == -1 ? tsc.lh.getMsg(50328, 0) + rrd.ex : ""), 
				 		tsc.lh.getMsg(30, 0), 
				 		"INFO_DIALOG_CLOSE"),tsc);
		
		BaseElvis.logger.finest("result=" + rrd.rc );
		
		if(rrd.rc == -1){ // Exception
			BaseElvis.logger.severe("Exception:" + rrd.ex);
		}
		else{
			szIconFile = "glory.png";
			bErrorEvent = false;
		}
	}
	
	
	/******************************************************************************************/
	public static void CashOut(JsonObjectNodeBuilder n,Sam_2 ws) {
		
		if(Lock.GetLock(ws)){
			new JsonMessage("GUI","INFO_DIALOG_OPEN", 
					null,
					null,
					null,
					null,
					0,
					new InfoDialog(ws.lh.getMsg(51885, 0),
					    			"glory.jpg", 
									ws.lh.getMsg(51886, 0),
									"",
									"",
									"",
									"NONE"), ws); 
			String s = ws.jsonFactory.Build("SAM", 
					"JHIM", 
					"",
					"Glory",
					"CashOut" ,
					0,
					n);
			
			MainElvis.logger.finest("SENDING SUPER JSON" + s + "<end>");
			if (s != null) {
				try {
					ws.sendMessageJs(s);
				} catch (IOException e) {
					MainElvis.logger.logException(e);
				}
			}
			Lock.release("Glory.CashOut()",ws);
		}
	}
	
	/******************************************************************************************/
	public static void CashOutResponse(JsonRootNode n, Sam_2 tsc) {
		
		String parms  = n.getStringValue("parms");
		CashOutResponseData rrd = BaseElvis.gson.fromJson(parms,CashOutResponseData.class);
		new JsonMessage("GUI","INFO_DIALOG_UPDATE",
		null,
		null,
		null,
		null,
		0,		
		 new InfoDialog(tsc.lh.getMsg(51885, 0), "glory.jpg", tsc.lh.getMsg(51887, 0) ,
				 		"result =" + rrd.rc, 
				 		(rrd.rc == -1 ? tsc.lh.getMsg(50328, 0) + rrd.ex : ""), 
				 		tsc.lh.getMsg(30, 0), 
				 		"INFO_DIALOG_CLOSE"),tsc);
		
		BaseElvis.logger.finest("result=" + rrd.rc );
		
		if(rrd.rc == -1){ // Exception
			BaseElvis.logger.severe("Exception:" + rrd.ex);
			bErrorEvent = true;
		}
		else if(rrd.rc == 10){
			bErrorEvent = true;
		}
		else{
			szIconFile = "glory.png";
			bErrorEvent = false;
			transactionCompleted = true;
		}
	}
	
	/******************************************************************************************/
	public static void UnlockUnit(Sam_2 ws) {
		
		if(Lock.GetLock(ws)){
			new JsonMessage("GUI","INFO_DIALOG_OPEN", 
					null,
					null,
					null,
					null,
					0,
					new InfoDialog("Sblocco cassetto banconote",
							"glory.jpg", 
							"Richiesta Sblocco cassetto banconote inviata",
							"",
							"",
							"",
							"NONE"), ws); 
			new JsonMessage("JHIM",null,
					null,
					null,
					"Glory",
					"UnlockUnit" ,
					0,null, ws);
			Lock.release("Glory.UnlockUnit()",ws);
		}
	}
	/******************************************************************************************/
	public static void UnlockUnitResponse(JsonRootNode n, Sam_2 tsc) {
		
		String parms  = n.getStringValue("parms");
		UnlockUnitResponseData rrd = BaseElvis.gson.fromJson(parms,UnlockUnitResponseData.class);
		
		new JsonMessage("GUI","INFO_DIALOG_UPDATE",
		null,
		null,
		null,
		null,
		0,		
		 new InfoDialog("Sblocco cassetto banconote", "glory.jpg", "Risposta Sblocco cassetto banconote" ,
				 		"result =" + rrd.rc, 
				 		(rrd.rc == -1 ? tsc.lh.getMsg(50328, 0) + rrd.ex : ""), 
				 		tsc.lh.getMsg(30, 0), 
				 		"INFO_DIALOG_CLOSE"),tsc);
		
		BaseElvis.logger.finest("result=" + rrd.rc );
		
		if(rrd.rc == -1){ // Exception
			BaseElvis.logger.severe("Exception:" + rrd.ex);
		}
		else{
			szIconFile = "glory.png";
			bErrorEvent = false;
		}
	}
	/******************************************************************************************/
	public static int InventoryTotal(Sam_2 ws)  {
		iInventoryTotal = -1;
		InventoryTotalFlag = true;
		InventoryResp = false;
		new JsonMessage("JHIM",null,
						null,
						null,
						"Glory",
						"Inventory" ,
						0,null, ws);
		long startInventoryLoop = System.currentTimeMillis();
		while(!InventoryResp){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			
			ws.messageSpooler.execute();
			if(System.currentTimeMillis() - startInventoryLoop > (5000)) {
				BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
				break;
			}
		}
		
		return iInventoryTotal;
	}
	
	/******************************************************************************************/
	public static void Reboot(Sam_2 ws){
		
		if(Lock.GetLock(ws)){
			new JsonMessage("GUI","INFO_DIALOG_OPEN", 
					null,
					null,
					null,
					null,
					0,
					new InfoDialog("Reboot GLORY FCC",
					    			"glory.jpg", 
									ws.lh.getMsg(50324, 0),
									"",
									"",
									"",
									"NONE"), ws); 
			new JsonMessage("JHIM",null,
					null,
					null,
					"Glory",
					"Reboot" ,
					0,null, ws);
			Lock.release("Glory.Reboot()",ws);
		}
	}
	
	/******************************************************************************************/
	public static void Reset(Sam_2 ws){
	
		if(Lock.GetLock(ws)){
			new JsonMessage("GUI","INFO_DIALOG_OPEN", 
					null,
					null,
					null,
					null,
					0,
					new InfoDialog("Reset GLORY",
					    			"glory.jpg", 
									ws.lh.getMsg(50325, 0),
									"",
									"",
									"",
									"NONE"), ws); 
			new JsonMessage("JHIM",null,
					null,
					null,
					"Glory",
					"Reset" ,
					0,null, ws); 
			Lock.release("Glory.Reset()",ws);
		}
	}
	
	/******************************************************************************************/
	public boolean Status(Sam_2 ws){
		long now = 0;
		long startStatusLoop = 0;
		long timeoutForStatus = 10 * 1000;
		
		startStatusLoop = System.currentTimeMillis();
		now = startStatusLoop;
		statusReceived = false;
		
		new JsonMessage("JHIM",null,
						null,
						null,
						"Glory",
						"Status" ,
						0,null, ws);
		
		// wait for Glory's answer to the status request
		do {
			now = System.currentTimeMillis();
			if(now - startStatusLoop > timeoutForStatus) {
				BaseElvis.logger.severe("No answer from Glory to status request, assume offline!");
				return false;
			}
			ws.messageSpooler.execute();
		}while(!statusReceived && !ws.isStopped());
		
		// With a null srd there is nothing to read, so the reply is treated as offline.
		if(srd == null){
			BaseElvis.logger.severe("Processing answer from Glory with NULL data. Assume OFFLINE!");
			return false;
		}
		
		if(srd.rc == -1){ // Exception
			BaseElvis.logger.severe("Exception: " + srd.ex);
			return false;
		}
		
		if(srd.rc > 0){
			BaseElvis.logger.severe("Error: " + srd.rc);
			return false;
		}
		
		if(srd.deviceStatus[0].status == 1000 && srd.deviceStatus[1].status == 1000){
			//both devices report status 1000
			return true;	
		}
		else{
			if(srd.deviceStatus[0].id == 1){
				BaseElvis.logger.severe("Error: Status Bill dispenser = " + srd.deviceStatus[0].status);
				billStatus = srd.deviceStatus[0].status;
			}
			if(srd.deviceStatus[0].id == 2){
				BaseElvis.logger.severe("Error: Status Coin dispenser = " + srd.deviceStatus[0].status);
				coinStatus = srd.deviceStatus[0].status;
			}
			if(srd.deviceStatus[1].id == 1){
				BaseElvis.logger.severe("Error: Status Bill dispenser = " + srd.deviceStatus[1].status);
				billStatus = srd.deviceStatus[1].status;
			}
			if(srd.deviceStatus[1].id == 2){
				BaseElvis.logger.severe("Error: Status Coin dispenser = " + srd.deviceStatus[1].status);
				coinStatus = srd.deviceStatus[1].status;
			}
		}
		
		return false;
	}
	
	/******************************************************************************************/
	public boolean isOnline(Sam_2 ws){
		statusReceived = false;
		
		new JsonMessage("JHIM",null,
						null,
						null,
						"Glory",
						"isOnline" ,
						0,null, ws);
		
		// wait for Glory's answer to the online request
		do {
			ws.messageSpooler.execute();
		}while(!statusReceived && !ws.isStopped());

		if (!onlineStatus){
			chekIfReachable(ws);
			if (reachableStatus){
				BaseElvis.logger.warning("We are in the strange situation that we do not receive ASYNC msgs, but glory respond to ping");
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "ASYNC", "Not receiving ASYNC messages even if Glory responds to ping.", ws.operator_id, "GLORY", ws);
			}
			else{ // really offline!
				BaseElvis.logger.warning(">>>> GLORY is really offline! <<<<");
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "ASYNC", "Glory is OFFLINE does not respond to ping.", ws.operator_id, "GLORY", ws);
			}
		}
		
		return onlineStatus;
	}
	/******************************************************************************************/
	private void chekIfReachable(Sam_2 ws){
		isReachableReceived = false;
		new JsonMessage("JHIM",null,
						null,
						null,
						"Glory",
						"isReachable" ,
						-1,null, ws);
		
		// wait for Glory's answer to the reachability request
		do {
			ws.messageSpooler.execute();
		}while(!isReachableReceived  && !ws.isStopped());		
	}
	/******************************************************************************************/
	public static void ReachableStatus(JsonRootNode n,Sam_2 tsc ) {
		JsonNode jsonParms = n.getNode("parms");
		
		reachableStatus = jsonParms.getBooleanValue("status");
		BaseElvis.logger.finest("Glory IsReachable Status = " + reachableStatus);
		isReachableReceived = true;
	}
	
	/******************************************************************************************/
	public static void closeGloryTransaction(Sam_2 ws) {
		

		int amtToDep = ws.getAmtToDeposit();	
		boolean isUsrInp = ws.T_Manager.isbUserInput();
		
		szChangerStatus = ws.lh.getMsg(97, 0);
		updateGui(-1, -1, ws.lh.getMsg(30, 0), false, ws);	


		BaseElvis.logger.fine("UserInput=" + isUsrInp + " - amtToDep = " + amtToDep + 
												" - Total Deposited = " + totalDeposited);
		
		TenderRecord tender = new TenderRecord();
		tender.n0_id = tenderId; 
		tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tenderId);
		if(isUsrInp) {
			tender.amount = amtToDep;
		} else {
			tender.amount = totalDeposited;
		}
		tender.n0_tender_type = ws.T_Manager.getN0TenderType(tenderId);
		tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tenderId); 
		tender.tender_type = ws.T_Manager.getSzTenderType(tenderId);
		
		ws.T_Manager.addTender(tender);


		/*Add change if present*/
		if(ws.T_Manager.getBalanceDue() < 0){
			tender = new TenderRecord();
			tender.n0_id = tenderId;
			tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tenderId);
			tender.amount = ws.T_Manager.getBalanceDue();
			tender.n0_tender_type = ws.T_Manager.getN0TenderType(tenderId);
			tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tenderId);
			tender.tender_type = ws.T_Manager.getSzTenderType(tenderId);
			tender.bIsChange = true;
			
			ws.T_Manager.addTender(tender);
		}
	}
	
	
	/******************************************************************************************/
	public static void ChangeResponse(JsonRootNode n, Sam_2 tsc) {
		
		String parms  = n.getStringValue("parms");
		ChangeResponseData crd = BaseElvis.gson.fromJson(parms,ChangeResponseData.class);
		
		BaseElvis.logger.fine("<==== Received Change Response: result = " + crd.rc );
				
		switch ( crd.rc ){
		case -1: // Exception
			BaseElvis.logger.severe("Exception:" + crd.ex);
			szChangerStatus = tsc.lh.getMsg(50331, 0);
			updateGui(-1, -1, null, false, tsc);
			bGenericError = true;
			break;
		
		case 0: // OK
			break;
			
		case 1:
			if(cancelRequested){
				BaseElvis.logger.warning("Deposit transaction cancelled!");
				szChangerStatus = tsc.lh.getMsg(50332, 0);
				updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);
				BaseElvis.logger.warning("Deposited is " + depositedSoFar);
				transactionResult = 0;
				/* if no change will be dispensed (because deposited amount is 0) we may consider transaction completed */
				if(depositedSoFar == 0)
					transactionCompleted = true;
			}
			break;
			
		case 10:
			if(cancelRequested)
				transactionCompleted = true;
			BaseElvis.logger.warning("Deposit transaction completed but change not dispensed!");
			break;
		
		case 100:
			// Reached with no cancel and an unfinished transaction, rc 100 does nothing, so the
			// receipt is printed only once async 21 has set transactionCompleted.
			if(!transactionCompleted || cancelRequested){
				if(cancelRequested)
					transactionCompleted = true;
				break;
			}
				
			Payment pay = new Payment();
			pay.printChangeReceipt(1,1,tsc);
			
			break;
			
		default:
			if(cancelRequested)
				transactionCompleted = true;
			BaseElvis.logger.warning("Generic error #" + crd.rc + " occurred!");
			break;
		}
	}
	
	/******************************************************************************************/
	public static void ChangeCancelResponse(JsonRootNode n,Sam_2 tsc) {

		String parms  = n.getStringValue("parms");
		ChangeCancelResponseData crd = BaseElvis.gson.fromJson(parms,ChangeCancelResponseData.class);
		
		BaseElvis.logger.info("<==== Change Cancel Response IS: " + crd.rc);
		
		if(crd.rc != 0){
			BaseElvis.logger.severe("EXCEPTION Occurred Performing Cancel >>> " + crd.ex);
			szChangerStatus = tsc.lh.getMsg(50333, 0);
			bCancelOK = false;
			
			// With nothing deposited, a failed cancel can be retried without risk to any money;
			// otherwise the change flow must finish first.
			if(depositedSoFar == 0) {			
				if (!forceChangeCancel) {
					BaseElvis.logger.warning("Cancel failed and no money deposited so far. Consider transaction completed. ");
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {}
					
					//ONLY once forcing cancel of stuck Xact
					changeCancelSent = false;
					// ChangeCancel sleeps Parms.delayBeforeGloryCancel again inside this handler,
					// so this reply's handling is held for 200 ms plus that delay.
					// forceChangeCancel is set only after the resend.
					ChangeCancel(tsc);
					forceChangeCancel = true;
					BaseElvis.logger.warning("SEND Cancel AGAIN to close Glory transaction.");
				} 
				else
					BaseElvis.logger.warning("Force Cancel already sent to Glory.");
				
			} 
			else {
				BaseElvis.logger.severe("Cancel failed! DO NOT consider transaction completed. Wait for ASYNC 21...");
			}
		}		
		else {
			szChangerStatus = tsc.lh.getMsg(50332, 0);
			bCancelOK = true;
			bErrorEvent = false;
			transactionResult = 1;
			transactionCompleted = true;
			if(tsc.getDeviceType() == 20)
				tsc.guiHandler.overlayDialog.close(true);
		}
		
		// Runs for failure and success alike on devices other than type 20, showing the close
		// button.
		if(tsc.getDeviceType() != 20)
			updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);	
	}
			
	/******************************************************************************************/
	public static void InventoryResponse(JsonRootNode n,Sam_2 tsc) {
		
		String parms  = n.getStringValue("parms");
		InventoryResponseData ird = BaseElvis.gson.fromJson(parms, InventoryResponseData.class);
		
		BaseElvis.logger.finest("result=" + ird.rc);
		
		ArrayList<String> definiteList = new ArrayList<String>();
		FormatCurrency fc = new FormatCurrency();

		if(InventoryTotalFlag) {
			if(ird.rc == 0){
				iInventoryTotal = 0;
				
				// Total mode: the same sum as below, without building lines, then return before
				// any GUI message is sent.
				for (int i=0; i<2; i++)
				{
					if (ird.cash[i].type == 3) 
					{					
						for (Denomination d : ird.cash[i].denomination)
						{
							iInventoryTotal += (d.piece  * d.fv);
						}
					}
				}
			}
			else
				iInventoryTotal = -1;
				
			InventoryResp = true;
			return;
		}
		
		
		new JsonMessage("GUI","INFO_DIALOG_CLOSE", 
			null,
			null,
			null,
			null,
			0,
			null, tsc); 		
		
		definiteList.add("Glory Inventory");
		definiteList.add("taglio pezzi status");

		if(ird.rc == 0){
			iInventoryTotal = 0;
			
			for (int i=0; i<2; i++)
			{
				if (ird.cash[i].type == 3) 
				{					
					for (Denomination d : ird.cash[i].denomination)
					{
						// Each line holds the formatted face value left-aligned in 8 characters,
						// then the piece count and status in 2-character fields.
						definiteList.add(String.format("%-8s%2d     %2d",fc.getFormatted(d.fv),d.piece,d.status));
						iInventoryTotal += (d.piece  * d.fv);
					}
				}
			}
			
			definiteList.add("TOTAL: " + fc.getFormatted(iInventoryTotal));
		}
		else
			iInventoryTotal = -1;
			
		// Also set in list mode, so an InventoryTotal wait that is running at the same time ends
		// on this reply too.
		InventoryResp = true;
		
	
		tsc.jsonFactory.sendJson("GUI","XACTMESSAGES",tsc.jsonFactory.BuildParms(
				new ParmVal("Messages",BaseElvis.gson.toJson(definiteList))),null,null,0,tsc);
		
		
		tsc.gCMEs.closeVirtualKeyboard();
		return;
	}
	
	/******************************************************************************************/
	public static void ResetResponse(JsonRootNode n, Sam_2 tsc) {
		
		String parms  = n.getStringValue("parms");
		ResetResponseData rrd = BaseElvis.gson.fromJson(parms,ResetResponseData.class);
		
		new JsonMessage("GUI","INFO_DIALOG_UPDATE",
		null,
		null,
		null,
		null,
		0,		
		 new InfoDialog("Reset GLORY", "glory.jpg", tsc.lh.getMsg(50326, 0) ,
				 		"result =" + rrd.rc, 
				 		(rrd.rc == -1 ? tsc.lh.getMsg(50328, 0) + rrd.ex : ""), 
				 		tsc.lh.getMsg(30, 0), 
				 		"INFO_DIALOG_CLOSE"),tsc);
		
		BaseElvis.logger.finest("result=" + rrd.rc);
		
		if(rrd.rc == -1){ // Exception
			
			BaseElvis.logger.severe("Exception:" + rrd.ex);
			
		}else{
			szIconFile = "glory.png";
			bErrorEvent = false;
		}
	}
	
	/******************************************************************************************/
	public static void RebootResponse(JsonRootNode n, Sam_2 tsc) {
		
		String parms  = n.getStringValue("parms");
		RebootResponseData rrd = BaseElvis.gson.fromJson(parms,RebootResponseData.class);
		
		new JsonMessage("GUI","INFO_DIALOG_UPDATE",
		null,
		null,
		null,
		null,
		0,
		 new InfoDialog("Reboot GLORY FCC", "glory.jpg", tsc.lh.getMsg(50327, 0) ,
				 		"result =" + rrd.rc, 
				 		(rrd.rc == -1 ? tsc.lh.getMsg(50328, 0) + rrd.ex : ""), 
				 		tsc.lh.getMsg(30, 0), 
				 		"INFO_DIALOG_CLOSE"),tsc);
		
		BaseElvis.logger.finest("result=" + rrd.rc );
		
		if(rrd.rc == -1){ // Exception
			BaseElvis.logger.severe("Exception:" + rrd.ex);
		}
		else{
			bErrorEvent = false; // clear error
			szIconFile = "glory.png"; // reset changer icon
		}
	}
	
	/******************************************************************************************/
	public static void StatusResponse(JsonRootNode n, Sam_2 tsc) {
		
		String parms  = n.getStringValue("parms");
		BaseElvis.logger.info("parms is: " + parms);
		
		srd = BaseElvis.gson.fromJson(parms,StatusResponseData.class);
		BaseElvis.logger.finest("result=" + srd.rc);
		statusReceived = true;	
       
	}

	/******************************************************************************************/
	private static void updateGui(int toDeposit, int deposited, String btnLabel, boolean fromErrorEvent, Sam_2 tsc){
		FormatCurrency fc = new FormatCurrency();
		String szLabel = "";
		String szCallback = "ABORT_CM";
		String szTitle = tsc.lh.getMsg(46, 0);
		
		if(hideButton) {
			szLabel = " ";
			szCallback = "NONE";
		} else if(btnLabel != null) {
			szLabel = btnLabel;
			if("RESET".equals(btnLabel))
				szCallback = "CMD_GLORY_RESET";
			szCallback = "INFO_DIALOG_CLOSE";
		} else {
			szLabel = tsc.lh.getMsg(49, 0);
			szCallback = "ABORT_CM";
		}
		
		// Recharge mode replaces title, label and callback whatever was chosen above, so the only
		// button ends the recharge.
		if(rechargeMode) {
			szLabel = "TERMINA RICARICA MANUALE";
			szCallback = "MANUAL_RECHARGE_END";
			szTitle = "RICARICA MANUALE";
		}
		
		if(toDeposit != -1){
			szToPay = tsc.lh.getMsg(27, 0) + " " + fc.getFormatted(toDeposit-deposited);
		}
		
		if(deposited != -1){
			int missing = toDeposit - deposited;
			szDeposit = tsc.lh.getMsg(94, 0) + " " + fc.getFormatted(deposited) + tsc.lh.getMsg(50329, 0) + fc.getFormatted(missing);
		}
		
		// In recharge mode toDeposit is -1, so the missing amount computed above is meaningless;
		// this line replaces it with the plain deposited amount.
		if(rechargeMode){
			szDeposit = tsc.lh.getMsg(94, 0) + " " + fc.getFormatted(deposited);
		}		
		
		BaseElvis.logger.info("Updating GUI with img:" + szIconFile + ", info1: " + szToPay + ", info2: " + szDeposit + ", info3: " + szChangerStatus);

		if(tsc.getDeviceType() != 20) {
			// Setting szToPay to null also clears it for later updates, because the field keeps
			// this value.
			if(rechargeMode)
				szToPay = null;
			new JsonMessage("GUI","INFO_DIALOG_UPDATE",
					null,
					null,
					null,
					null,
					0,		
					 new InfoDialog(szTitle, szIconFile, 
							 		szToPay, 
							 		szDeposit, 
							 		szChangerStatus, 
							 		szLabel, szCallback),tsc);
		}
		else {
			if (fromErrorEvent) {
				JsonObjectNodeBuilder parm = tsc.jsonFactory.BuildParms(
						new ParmVal("Title",tsc.lh.getMsg(51497, 0)),
						new ParmVal("Image",szIconFile),
						new ParmVal("BalanceDue",0),
						new ParmVal("Speech",tsc.lh.getMsg(51497, 0)),
						new ParmVal("Callback","ABORT_CM"),
						new ParmVal("CallbackText",tsc.lh.getMsg(49, 0)),
						new ParmVal("CallbackIcon","close"));
				tsc.guiHandler.overlayDialog.update(parm, true, "GLORY");
			} 
			else {
				// Outside error events, the overlay changes only when both amounts are known and
				// no cancel is running. BalanceDue never goes below 0: 1000 due with 1500
				// deposited shows 0.
				if (toDeposit != -1 && deposited != -1 && !cancelRequested) {
					JsonObjectNodeBuilder parm = tsc.jsonFactory.BuildParms(
							new ParmVal("Title",tsc.lh.getMsg(50306, 0) + fc.getFormatted(toDeposit)+" &euro;"),
							new ParmVal("Image","wallet"),
							new ParmVal("BalanceDue",Math.max(0, toDeposit - deposited)),
							new ParmVal("Speech",tsc.lh.getMsg(50307, 0)),
							new ParmVal("Callback","ABORT_CM"),
							new ParmVal("CallbackText",tsc.lh.getMsg(49, 0)),
							new ParmVal("CallbackIcon","close"));
					tsc.guiHandler.overlayDialog.update(parm, false, "GLORY");
				}
					
			}
		}
	}
	
	/******************************************************************************************/
	public static void AsyncStatus(JsonRootNode n, Sam_2 tsc) {
		if(!isListeningAsyncStatus())
			return;
		
		String parms = n.getStringValue("parms");
		AsyncStatusData as = BaseElvis.gson.fromJson(parms, AsyncStatusData.class);
		int changeError = Integer.parseInt(as.error);
		int amountDeposited = Integer.parseInt(as.amount);
		int gloryStatus = Integer.parseInt(as.status);
		
		BaseElvis.logger.fine("Async Status = " + as.status + " Error = " + changeError);
		
		if(changeError != 0){
			BaseElvis.logger.severe("Error while performing payment:" + changeError);
		}
		
		switch ( gloryStatus ){
		// Idle closes the change wait. A cancel with nothing deposited completes here with result
		// 1. The check uses totalDeposited from status 20, not the running depositedSoFar.
		case 1: //idle, ready to use
			idle = true;
			hideButton = false;
			bChangeRemoved = true;
			changeCancelSent = false;
			if(cancelRequested && totalDeposited == 0){
				transactionResult = 1;
				transactionCompleted = true;
			}
			break;
		case 19: //after change has been removed from dispenser
			if(rechargeMode)
				break;
			BaseElvis.logger.info("Change removed from dispenser");
			bChangeRemoved = true;
			changeCancelSent = false;
			break;
		
		case 5: // started dispensing change
			BaseElvis.logger.info("Starting dispensing change phase....");
			break;
			
		case 7: // waiting removal of change
			BaseElvis.logger.info("Waiting removal of change....");
			break;
			
		case 10: // calculating change
			BaseElvis.logger.info("Calculating change amount... deposited: " + depositedSoFar);
			break;
			
		case 8: // device reset
			BaseElvis.logger.info("Device reset....");
			break;
			
		case 2: // starting change request
			BaseElvis.logger.info("Starting change request....");				
			break;
		
		case 3: // deposit in progress
		case 4:
			// In recharge mode deposits only add to gloryCashRecharged and refresh the dialog
			// without a due amount; payment counters stay untouched. Each status 3/4 message reports
			// the running amount, so only the increase since the previous message is added.
			if(rechargeMode){
				updateGui(-1, amountDeposited,  null, false, tsc);
				if(amountDeposited != 0) {
					// Example: running amounts 200 then 700 add 200 and then 500. A message with 0
					// is skipped, so it does not reset the baseline.
					gloryCashRecharged += amountDeposited - rechargeDepositedSoFar;
					rechargeDepositedSoFar = amountDeposited;
				}
				break;
			}
			
			// The change-removed flag goes back to false while a deposit runs, so a later
			// waitChangePickUp waits for a new removal.
			bChangeRemoved = false;
			depositedSoFar = amountDeposited;
			BaseElvis.logger.info("Deposited so far = " + depositedSoFar);
			updateGui(tsc.getAmtToDeposit(), amountDeposited,  null, false, tsc);
			break;
			
		case 21: // end of change task
			if(rechargeMode)
				break;
			// Change amount is parsed again from as.amount; it equals amountDeposited here.
			changeDispensed = Integer.parseInt(as.amount);
			bErrorEvent = false; // error can be cleared now that change has been dispensed
			changeCancelSent = false;	// once change cancel has been successfully done we reset changeCancelSent var to submit other cancel requests
			// A confirmed cancel is judged against totalDeposited. Nothing deposited gives 1.
			// Change that differs from the deposit gives 10. Change equal to the deposit, so
			// everything was returned, gives 1.
			if(cancelRequested && bCancelOK) {
				if(totalDeposited == 0) { //no money has been deposited and nothing will be dispensed
					szChangerStatus = tsc.lh.getMsg(50335, 0);
					transactionResult = 1;
				} else if (changeDispensed != totalDeposited) {
					szChangerStatus = tsc.lh.getMsg(50336, 0);
					transactionResult = 10;	// change not dispensed completely because of a cancel request, but something has been dispensed
				} else {
					szChangerStatus = tsc.lh.getMsg(50340, 0);
					transactionResult = 1;
				}
			} else {
				// A cancel that was asked for but never confirmed is dropped here, so the payment
				// finishes as a normal one below.
				if(!bCancelOK){
					cancelRequested = false;
				}
				// Example: changeToDispense 500 and changeDispensed 500 give result 0; 200
				// dispensed gives 10.
				if(Math.abs(changeToDispense) != Math.abs(changeDispensed)){
					BaseElvis.logger.warning("It was not possible to dispense change! To dispense = " + 
							changeToDispense + " Dispensed = " + changeDispensed);
					transactionResult = 10; //change not dispensed completely
				}
				else{
					transactionResult = 0;
		
					szChangerStatus =  tsc.lh.getMsg(50339, 0) + tsc.formatCurrency.getFormatted(changeDispensed);
				}
			}

			// Device type 22 hides the button after the change task ends.
			if(tsc.getDeviceType() == 22)
				hideButton = true;
			updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc); 
			if(transactionResult == 0){
				BaseElvis.logger.fine("Glory Transaction completed with success!");
			}else if(transactionResult == 10){
				if(cancelRequested)
					BaseElvis.logger.fine("Glory Transaction aborted but change not dispensed!");
				else
					BaseElvis.logger.fine("Glory Transaction completed but change not dispensed!");
			}
			
			// Tenders are recorded only for a non-cancelled payment that took money; the cancel
			// paths complete through ChangeCancelResponse or status 1 instead.
			if(totalDeposited != 0 && !cancelRequested)
				closeGloryTransaction(tsc);
			
			if(!cancelRequested)
				transactionCompleted = true;
			
			break;
		case 20: // end of deposit task
			if(rechargeMode)
				break;
			// Example: to deposit 1000, deposited 1500, so changeToDispense is 500 for the check
			// at status 21.
			totalDeposited = amountDeposited;
			changeToDispense = totalDeposited - tsc.getAmtToDeposit();
			szChangerStatus = tsc.lh.getMsg(50334, 0);
			if(tsc.getDeviceType() == 22)
				hideButton = true;
			BaseElvis.logger.info("Deposit operation completed. Total deposited: " + totalDeposited + " change to dispense: " + changeToDispense);
			updateGui(tsc.getAmtToDeposit(), totalDeposited, tsc.lh.getMsg(30, 0), false, tsc);
			break;
		case 13: // error statuses
		case 30:
			if(rechargeMode)
				break;
			// Deposited money gives result 10; nothing deposited gives 1. The status text includes
			// szEventError, which holds the text of the last ErrorEvent or the blank that Change
			// set.
			if(depositedSoFar != 0){
				BaseElvis.logger.fine("Glory status " + gloryStatus + " received going to print receipt!");
				transactionResult = 10;
			}
			else{
				BaseElvis.logger.fine("Glory status " + gloryStatus + " received but no money deposited!");
				transactionResult = 1;
			}
			
			szChangerStatus = tsc.lh.getMsg(50337, 0) + "(" + szEventError + ")";
			updateGui(-1, -1, null, false, tsc);
			break;
		default:
			break;
		}
		
		BaseElvis.logger.warning("Glory transaction result is " + transactionResult);

	}

	/******************************************************************************************/
	public static void OnlineStatus(JsonRootNode n,Sam_2 tsc ) {
		JsonNode jsonParms = n.getNode("parms");
		BoolStatus s = new BoolStatus();
		
		onlineStatus = jsonParms.getBooleanValue("status");
		BaseElvis.logger.finest("Glory Online Status = " + onlineStatus);
		statusReceived = true;
		
		s.status = onlineStatus;
	
		if(!tsc.isPaymentRunning())
			new JsonMessage("GUI","SET_GLORY_STATUS",
					null, null,
					null,
					null,
					0, s, tsc);
	}
	
	/******************************************************************************************/
	public static void ErrorEvent(JsonRootNode n, Sam_2 tsc) {
		
		String parms = n.getStringValue("parms");
		ErrorEventData ee = BaseElvis.gson.fromJson(parms, ErrorEventData.class);
		
		szEventError = ee.error;
		szChangerStatus = tsc.lh.getMsg(50338, 0) + szEventError;
		szIconFile = ee.url;
		bErrorEvent = true;
		
		BaseElvis.logger.warning("Glory Error Event = " + szEventError + " image = " + szIconFile);
	
		updateGui(-1, -1, "RESET", true, tsc);
		
	}

	/**
	 * Loop condition of the listener thread. stopStatusListener clears it, and the thread ends
	 * after its current sleep.
	 */
	public static Boolean shouldListenForStatus = false;
	/**
	 * Starts as "offline", so the first check during a payment always counts as a change and sends
	 * the tender list.
	 */
	public static String lastGloryStatus = "offline";

	/**
	 * On device type 20 only, starts a thread that turns isBusy into "busy" or "free". On each
	 * change seen during a payment it resends the tender list, and it speaks a notice when cash
	 * becomes free, except on the first change. Each call starts another thread; the shared flag
	 * stops all of them.
	 */
	public static void startStatusListener(final TenderHandling th, final Sam_2 ws) {
		if (ws.getDeviceType() != 20){
			return;
		}
		shouldListenForStatus = true;
		
		final Thread thread = new Thread() {
			@Override
			public void run() {
				boolean firstTime = true;

				while (shouldListenForStatus) {
					
					String newStatus = isBusy ? "busy" : "free";
					
					// Outside a payment lastGloryStatus stays as it was, so a change that happened
					// meanwhile is reported once a payment runs.
					if (lastGloryStatus != newStatus && ws.isPaymentRunning()) {
						lastGloryStatus = newStatus;
						SamMain.logger.info("^^^^^^^^^ New GLORY STATUS is: " + newStatus + " ^^^^^^^^^");
						if ("free".equalsIgnoreCase(newStatus)) {
							if (!firstTime) {
								ws.guiHandler.speechHandler.say("pagamento contanti disponibile");
							}
						}
						firstTime = false;
						th.sendTenderList(true,ws);
						
					}
					try {
						// Polls every 3 s while free and every 5 s otherwise; an interrupt only
						// shortens the sleep.
						Thread.sleep(lastGloryStatus.equals("free") ? 3000 : 5000);
					}
					catch (InterruptedException iex) {
						// ignore
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Only clears the flag; a running listener stops after its current sleep, up to 5 s later.
	 */
	public static void stopStatusListener() {
		shouldListenForStatus = false;
	}
}
