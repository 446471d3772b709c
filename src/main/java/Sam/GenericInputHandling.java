/*
 * Dispatches each reply the GUI sends back from input, dialog and maintenance screens to the sale,
 * scale, scanner, cash-changer, drawer and maintenance objects reached through the Sam_2 argument,
 * keyed by the reply's Callback text. execute reads Callback from the current JSON, closes the
 * input window, runs one switch branch and returns 0 on every path; a callback no case names falls
 * out of the switch into a generic error dialog. lastCallback is the only state kept between
 * calls: most branches store the callback they handled, some clear it, and a few compare it with
 * the incoming one to close an overlay dialog a second time. The discount branches call
 * promptForReasonCodes, the maintenance branches call backToOriginalView and
 * checkIfCloseDrawerRequired, and the Glory cash branches use getCashTenderFromDbForGlory.
 */
package Sam;

import Sam.relay.Relay;
import Sam.relay.RelayState;

import argo.format.JsonFormatter;
import argo.format.PrettyJsonFormatter;
import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jwebsocket.ParmVal;

import peldeTra.DenominationType;
import peldeTra.TenderRecord;

public class GenericInputHandling implements MsgConstants {
	int ret_store, ret_pos, ret_xact;
	boolean isPercDiscount = false;
	/**
	 * Callback handled by the previous execute call, or null after a cancel, logoff or unmatched
	 * callback; equal consecutive values trigger the extra overlay close in the supervisor-cancel
	 * and tutorial branches.
	 */
	String lastCallback = null;
	ReasonCodeHandling reasonHandling = new ReasonCodeHandling();
	JsonArrayNodeBuilder rwdTypes;
	String reasonType;
	JsonObjectNodeBuilder parm;

	GenericInputHandling() {

	}

	/**
	 * Shows the error dialog, calls ws.waitSync.execute with "GENERIC_INPUT", then closes the info
	 * dialog, in that order; used when usrInp is missing or not a decimal integer.
	 */
	private void invalidInput(Sam_2 ws) {
		ws.dialogMsg(ws.lh.getMsg(50050, 0), ws.lh.getMsg(50341, 0), null);
		ws.waitSync.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	}

	public int execute(Sam_2 ws) {

		JsonRootNode jrn = ws.jsonFactory.getgJson();
		JsonNode jsonParmsArray = null;
		// prima delle operazioni sul db devo capire da cosa arrivo!!!!
		String szCallback = null;
		try {
			// A missing or non-text Callback makes argo throw IllegalArgumentException, which is
			// only logged, so szCallback stays null and the branch below handles it.
			szCallback = jrn.getStringValue("Callback");
		} catch (IllegalArgumentException e) {
			SamMain.logger.warning("Missing Callback field inside answer from GUI!");
		}
		if (szCallback == null) {
			// During script playback a reply without Callback is dropped without logging or an
			// alert.
			if (ws.script.isPldPlayBackRunning() == false) {
				JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
				SamMain.logger
						.warning("## Malformed JsonNode without CALLBACK = " + JSON_FORMATTER.format(jrn) + "");
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1,
						"## Malformed JsonNode without CALLBACK = " + JSON_FORMATTER.format(jrn) + "",
						"GENERIC_INPUT_HANDLING", ws.operator_id, "SAM", ws);
			}
			return 0;
		} else {
			SamMain.logger.info("Processing GENERIC_INPUT callback " + szCallback);

			// Sent for every reply that has a Callback, including ones no case matches, before any
			// branch runs.
			ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

			switch (szCallback) {
			// Sets both the override and undo flags and zeroes the weight, then reruns the scanner
			// weight update; lastCallback is left unchanged.
			case "CMD_CHECK_WEIGHT_LABEL_SALE_UNDO":
				Scale.checkWeightLabelOverride = true;
				Scale.checkWeightLabelUndo = true;
				Scale.currentWeight = 0;
				Scale.onScannerWeightUpdate(null, ws);
				return 0;
			case "CANCEL_INPUT":
				// Clearing lastCallback means the next callback can never count as a repeat of
				// this one.
				ws.lastCode = null;
				lastCallback = null;
				return 0;
			case "ERR_MANAGER_ABORT":
				Scanner.enable(ws, true);
				ws.errorManager.setTicket(null, null);
				ws.errorManager.setBtn2(null, null);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				lastCallback = szCallback;
				return 0;
			case "CMD_CANCEL_SUPERVISOR_REQUEST":

				ws.supervisor.clearHelpSchedules();
				ws.supervisor.setWaitingForSupervisor(false);
				Relay.setState(RelayState.SUCCESS, ws);
				// Three outcomes by Scale.state: "idle" closes with true, "plu:get:weight" closes
				// with false, and any other state asks for a new weight and closes again with true
				// only when this same cancel arrived twice in a row.
				if (Scale.state.equals("idle")) {
					ws.guiHandler.overlayDialog.close(true);
				} else {
					if (Scale.state.equals("plu:get:weight"))
						ws.guiHandler.overlayDialog.close(false);
					else {
						Scale.askWeightToJhim(ws);
						if (lastCallback != null && lastCallback.equals(szCallback)) {
							SamMain.logger
									.warning("There is the possibility that the Overlay Dialog has been left open");
							ws.guiHandler.overlayDialog.close(true);
						}
					}
				}
				lastCallback = szCallback;
				return 0;
			case "AUTH_ABORT":
			case "EFT_ABORT":
				// Device type 20 is the configuration the SET_ITEM_QTY branch logs as SCO; there
				// the overlay is closed, elsewhere the info dialog.
				if (ws.getDeviceType() == 20) {
					ws.guiHandler.overlayDialog.close(true);
				} else {
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				}
				lastCallback = szCallback;
				return 0;
			case "CMD_SET_TUTORIAL_SEEN":
				try {
					JsonNode tutorialSeenParms = ws.jsonFactory.getJnode().getNode("parms");
					ws.trainer.setTutorialSeen(tutorialSeenParms.getStringValue("TutorialID"));
				} catch (Exception ecc) {
				}
				ws.guiHandler.overlayDialog.close(true);
				if (lastCallback != null && lastCallback.equals(szCallback)) {
					SamMain.logger.warning("There is the possibility that the Overlay Dialog has been left open");
					ws.guiHandler.overlayDialog.close(true);
				}
				lastCallback = szCallback;
				return 0;
			case "SET_ITEM_QTY":
				// On device type 20 the quantity change is refused and lastCallback is not
				// updated.
				if (ws.deviceType == 20) {
					SamMain.logger.warning(
							">>>>>>>>>>>>>>>>> NOT ALLOWED IN SCO CONFIGURATION <<<<<<<<<<<<<<<<<<<");
					return 0;

				} else {
					ws.lastCode = null;
					ws.T_Manager.updateItemQty(0, ws.jsonFactory.getJnode().getNode(new Object[] { "parms" }), ws);
					lastCallback = szCallback;
					return 0;
				}
			case "SET_MANUAL_TOT_DISC_PERC":
				try {
					// usrInp must be decimal integer text; "15" sets a 15 percent discount, while
					// "15.5" or a missing node goes to invalidInput and ends the call.
					ws.T_Manager.setManualDiscPerc(Integer.parseInt(ws.jsonFactory.getJnode()
							.getNode(new Object[] { "parms" }).getStringValue(new Object[] { "usrInp" })));
				} catch (Exception e) {
					invalidInput(ws);
					return 0;
				}
				isPercDiscount = true;
			// Reached directly or by fall-through from the percent case; the guard keeps the
			// percent path from parsing usrInp again as an amount.
			case "SET_MANUAL_TOT_DISC":
				if ("SET_MANUAL_TOT_DISC".equalsIgnoreCase(szCallback)) {
					try {
						ws.T_Manager.setManualDiscAmt(Integer.parseInt(ws.jsonFactory.getJnode()
								.getNode(new Object[] { "parms" }).getStringValue(new Object[] { "usrInp" })));
						isPercDiscount = false;
					} catch (Exception e) {
						invalidInput(ws);
						return 0;
					}
				}
				reasonType = ws.getReasonType();
				// Holds -1 when no reason codes could be loaded, else the parsed GUI reply; it is
				// passed on either way.
				int index = promptForReasonCodes(reasonType, "totReasons", ws);

				// Percent discounts pass "309" and amount discounts "310"; lastCallback is updated
				// only when updateTotalManualDiscount returns true.
				if (ws.T_Manager.updateTotalManualDiscount(index, isPercDiscount ? "309" : "310", ws)) {
					BaseElvis.logger.info(
							"isTotalManualDiscount: " + ws.T_Manager.getIsTotalManualDiscount());
					lastCallback = szCallback;
				}
				return 0;
			case "MANUAL_DISC_AMT":
				// Parses usrInp as the amount, then falls through into the percent case, whose
				// guard skips the second parse.
				try {
					ws.T_Manager.setManualDiscAmt(Integer.parseInt(ws.jsonFactory.getJnode()
							.getNode(new Object[] { "parms" }).getStringValue(new Object[] { "usrInp" })));

				} catch (Exception e) {
					invalidInput(ws);
					return 0;
				}
			case "MANUAL_DISC_PERC":
				if ("MANUAL_DISC_PERC".equalsIgnoreCase(szCallback)) {
					try {
						ws.T_Manager.setManualDiscPerc(Integer.parseInt(ws.jsonFactory.getJnode()
								.getNode(new Object[] { "parms" }).getStringValue(new Object[] { "usrInp" })));

					} catch (Exception e) {
						invalidInput(ws);
						return 0;
					}
				}
				ws.lastCode = null;
				// The item discount and its reason prompt run only when ws.itemInd is set; it must
				// hold decimal integer text for parseInt.
				if (ws.itemInd != null) {
					reasonType = ws.getReasonType();
					index = promptForReasonCodes(reasonType, "reasons", ws);
					ws.T_Manager.updateManualDiscount(Integer.parseInt(ws.itemInd), index, ws);
				}

				lastCallback = szCallback;
				return 0;
			case "SET_ITEM_PRICE":
				ws.lastCode = null;
				// lastCallback is set before the update, and the result of updateItemPrice does
				// not change what is returned; ws.itemInd must parse as an integer, since parseInt
				// failure is not caught here.
				lastCallback = szCallback;
				if (ws.T_Manager.updateItemPrice(Integer.parseInt(ws.itemInd),
						ws.jsonFactory.getJnode().getNode(new Object[] { "parms" }), ws)) {
					return 0;
				} else {
					return 0;
				}

			case "SET_TABLES":
				ws.lastCode = null;
				lastCallback = null;
				return 0;

			case "CALLBACK_REPORT_EXIT":
				ws.jsonFactory.sendJson("GUI", "REPORT_CLOSE_VIEW", null, null, null, 0, ws);
				lastCallback = szCallback;
				return 0;
			case "CM_CLOSED":
				lastCallback = szCallback;
				return 0;
			case "CMD_CREATE_VARIANT":
				ws.rgh.handleVariant();
				lastCallback = szCallback;
				return 0;
			case "CMD_OPENTICKET":
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.errorManager.OpenTicket(ws);

				lastCallback = szCallback;
				return 0;
			case "CMD_CREATE_TICKET":
				Scanner.enable(ws, true);
				ws.jsonFactory.sendJson("GUI", "INPUT_DIALOG_CLOSE", null, null, null, 0, ws);
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				ws.errorManager.sendTicket(ws, jsonParmsArray);
				lastCallback = szCallback;
				return 0;
			case "ABORT_CM":
				// Only a Glory changer is cancelled; for any other changer type just lastCallback
				// is recorded.
				if ("GLORY".equalsIgnoreCase(Parms.changerType)) {
					SamMain.logger.warning("Cancel Glory Transaction requested by user");
					if (ws.getDeviceType() == 20) {
						ws.guiHandler.overlayDialog.close(false);
					}
					// Takes the lock before asking the changer to cancel the change.
					Lock.GetLock(false, ws);
					Glory.ChangeCancel(ws);
				}
				lastCallback = szCallback;
				return 0;
			case "CMD_SELL_BY_WEIGHT_UNDO":
				SamMain.logger.warning("CMD_SELL_BY_WEIGHT_UNDO RESET!!");
				Scale.currentWeight = 0;
				Scale.checkWeightLabelUndo = true;
				// Unlike the label-undo case, this reruns the scale weight update rather than the
				// scanner one and sets no override.
				Scale.onScaleWeightUpdate(null, ws);
				return 0;
			case "CMD_SELL_SEATS":
				ws.rgh.sellSeats(ws.jsonFactory.getJnode().getNode(new Object[] { "parms" }));
				lastCallback = szCallback;
				return 0;
			case "CMD_ASK_SEATS":
				ws.rgh.askSeats(ws.jsonFactory.getJnode().getNode(new Object[] { "parms" }));
				lastCallback = szCallback;
				return 0;
			case "CMD_ASK_TABLE":
				ws.rgh.askTable("");
				lastCallback = szCallback;
				return 0;

			case "CMD_INPUT_ABORT":
				ws.lastCode = null;
				lastCallback = null;
				return 0;
			case "CMD_ASK_SUPERVISOR_MODE":
				ws.supervisor.promptForSupervisor();
				lastCallback = szCallback;
				return 0;
			case "MANUAL_RECHARGE_END":
				// For a Glory changer, stops async listening, ends the recharge and leaves
				// recharge mode before logging any recharged cash.
				if ("GLORY".equalsIgnoreCase(Parms.changerType)) {
					SamMain.logger.warning("Terminate Manual Recharge");
					if (ws.getDeviceType() == 20) {
						ws.guiHandler.overlayDialog.close(false);
					}
					Lock.GetLock(false, ws);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					Glory.setListeningAsyncStatus(false);
					Glory.ManualRechargeEnd(ws);
					Glory.setRechargeMode(false);
					// A positive recharged total is logged as a type-31 header plus one tender
					// line, with the start-of-transaction time set only for the duration of the
					// logging.
					if (Glory.gloryCashRecharged > 0) {
						Date date = new Date();
						String tmp = ws.T_Manager.simpleDateformat.format(date);
						ws.T_Manager.setSzStartOfTransaction(tmp);
						ws.T_Manager.logHeader(31, false,
								null, ws.T_Manager.getTransactionNumber(), ws);
						TenderRecord tender = getCashTenderFromDbForGlory(ws);
						if (tender != null) {
							tender.amount = Glory.gloryCashRecharged;
							// The running total is reset only when a cash tender was found; with
							// no tender it is kept and nothing is logged or printed.
							Glory.gloryCashRecharged = 0;
							ws.T_Manager.logTender(tender, 1, ws);
						}
						ws.T_Manager.setSzStartOfTransaction(null);
						if (tender != null)
							Accountability.printGloryManualRecharge(tender, ws.T_Manager.getTransactionNumber(),
									ws);

					}
				}
				lastCallback = szCallback;
				return 0;
			case "CMD_CASH_OUT_OK":
				ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				// Converts parms into denominations, wraps them as the "denom" array and returns
				// to the original view, which also cleans the cart, before the cash-out starts.
				DenominationType[] denoms = ws.T_Manager.createDenomination(jsonParmsArray, ws);
				JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(denoms,
						zenvifen.MainElvis.logger);
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("denom", pArray));
				backToOriginalView(ws);
				Glory.CashOut(parm, ws);
				// Pumps the message spooler until the device is stopped, the changer reports an
				// error or the transaction completes, taking the lock again with 600 whenever it
				// is found released.
				do {
					ws.messageSpooler.execute();
					if (!Lock.isLocked()) {
						BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
						Lock.GetLock(ws, 600);
					}
				} while (!ws.isStopped() && !Glory.thereIsAnErrorEvent() && !Glory.isTransactionCompleted());

				// On a changer error only a warning is shown; no header, tender lines or receipt
				// are produced and lastCallback stays unchanged.
				if (Glory.thereIsAnErrorEvent()) {
					ws.dialogMsg("Warning", ws.lh.getMsg(51880, 0), null);
					return 0;
				}

				Date date = new Date();
				String tmp = ws.T_Manager.simpleDateformat.format(date);
				ws.T_Manager.setSzStartOfTransaction(tmp);
				ws.T_Manager.logHeader(30, false, null,
						ws.T_Manager.getTransactionNumber(), ws);
				// getCashTenderFromDbForGlory may return null, in which case no tender lines are
				// logged and no receipt is printed. Each denomination is logged as its own tender
				// line with sequence 1, 2, 3 and so on, reusing one TenderRecord.
				TenderRecord tender = getCashTenderFromDbForGlory(ws);
				int sequence = 1;
				for (int i = 0; tender != null && i < denoms.length; i++) {
					// localFv and localPiece must be decimal integer text; a denomination with
					// "500" and "2" logs amount 500 and quantity 2, the amount being taken as
					// given rather than multiplied by pieces.
					tender.amount = Integer.parseInt(denoms[i].localFv);
					tender.n0_tender_qty = Integer.parseInt(denoms[i].localPiece);
					ws.T_Manager.logTender(tender, sequence, ws);
					sequence++;
				}
				ws.T_Manager.setSzStartOfTransaction(null);
				if (tender != null)
					Accountability.printGloryCashOut(denoms, ws.T_Manager.getTransactionNumber(), tender, ws);
				return 0;
			// The three cash declaration and count confirmations share one path that closes
			// maintenance, logs the parms and resets the transaction manager.
			case "CMD_INIT_DECL_OK":
			case "CMD_CASH_COUNT_OK":
			case "CMD_CLOS_DECL_OK":

				ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });

				SamMain.logger.info("Back from Cash Count");
				ws.T_Manager.log(jsonParmsArray, ws);
				try {
					ws.T_Manager.resetAll(false, false);
				} catch (RemoteException e) {
					MainElvis.logger.logException(e);
					MainElvis.logger.severe("Error updating Xact number");
				}
				if (szCallback.equalsIgnoreCase("CMD_CLOS_DECL_OK")) {
					if (ws.deviceOptions.bl_print_clos_decl_report) {
						ws.accountability.generateBalanceReport(ws);
					}
					// With auto-logoff the session is stopped here, yet the steps after this block
					// still run.
					if (ws.deviceOptions.bl_autologoff_on_close_decl) {
						ws.jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, ws);
						ws.T_Manager.logSignOff(ws);
						ws._stop();
					}
				} else {
					backToOriginalView(ws);
				}
				// Every one of the three confirmations resets the transaction type to -1 and then
				// checks the drawer with askStatus true.
				ws.accountability.setXactType(-1);
				lastCallback = szCallback;
				checkIfCloseDrawerRequired(true, ws);
				return 0;
			case "CMD_INIT_DECL_VOIDED":
				SamMain.logger.info("Printing init DECL VOIDED!");

				// Reuses the date variable declared in the cash-out case, which shares the
				// switch's scope.
				date = new Date();
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

				ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);
				// The operator text joins the id, first name and name with spaces, and the store
				// text joins the store number and description.
				new PrintDeclaration(ws, null,
						ws.operator_id + " " + ws.operatorLogIn.theUser.fname + " "
								+ ws.operatorLogIn.theUser.name,
						df2.format(date), ws.store.n0logstorenumber + " " + ws.store.szdescription,
						ws.accountability.getXactType());
				lastCallback = szCallback;
				return 0;
			case "CMD_CASH_OUT_VOIDED":
				// Closes maintenance and resets the view, which also cleans the cart, without
				// recording lastCallback.
				ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);
				backToOriginalView(ws);
				return 0;
			case "CMD_ACC_PARM_MAINT_OK":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				// Account parameter and operator maintenance close their screen only when
				// addRecord returns 0; company, device, logo and item maintenance leave the screen
				// open.
				if (ws.accountParmMnt.addRecord(jsonParmsArray, ws) == 0) {
					ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);
				}
				lastCallback = szCallback;
				return 0;

			case "CMD_COMPANY_MAINT_OK":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				ws.companiesMnt.addRecord(jsonParmsArray, ws);
				lastCallback = szCallback;
				return 0;
			case "CMD_DEVICE_MAINT_OK":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				SamMain.logger.info("INVOKE ADD RECORD");
				ws.devicesMnt.addRecord(jsonParmsArray, ws);
				lastCallback = szCallback;
				return 0;
			case "CMD_HOT_PRICE_UPDATE":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				ws.hotPriceUpdate.sendPriceUpdate(jsonParmsArray, ws);
				lastCallback = szCallback;
				return 0;
			case "CMD_LOGO_MAINT_OK":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				ws.logosMnt.addRecord(jsonParmsArray, ws);
				lastCallback = szCallback;
				return 0;
			case "CMD_OPERATOR_MAINT_OK":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				if (ws.operatorMnt.addRecord(jsonParmsArray, ws) == 0) {
					ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);
				}
				lastCallback = szCallback;
				return 0;
			case "CMD_ITEM_MAINT_OK":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				ws.itemMnt.addRecord(jsonParmsArray, ws);
				lastCallback = szCallback;
				return 0;
			case "CMD_STORE_MAINT_OK":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				int rc = ws.storesMnt.addRecord(jsonParmsArray, ws);

				// A store record returning 1 goes straight on to account parameter maintenance.
				if (rc == 1)
					ws.accountParmMnt.execute(ws, true);
				lastCallback = szCallback;
				return 0;
			case "CMD_BARCODE_MAINT_OK":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				lastCallback = szCallback;
				return 0;
			case "CMD_TENDER_CONSTR_OK":
				jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
				ws.tenderConstraints.addRecord(jsonParmsArray, ws);
				lastCallback = szCallback;
				return 0;
			case "CALL_OPERATOR_ABORT":
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, ws);
				lastCallback = null;
				// Sends LOGOFF and clears lastCallback before stopping the session.
				ws._stop();
				return 0;
			case "CMD_FORCEOFF":
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.completeLoginOperation(true, -1, ws);
				lastCallback = null;
				return 0;
			case "CALL_BACK_PREPAID_RESULT_M":
				ws.errorManager.setTicket(null, null);
				ws.errorManager.setBtn2(null, null);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				lastCallback = szCallback;
				return 0;
			case "CMD_CHECK_WEIGHT_LABEL_OVERRIDE":
				// Same as the label-undo case, but sets only the override flag and keeps the
				// current weight.
				Scale.checkWeightLabelOverride = true;
				Scale.onScannerWeightUpdate(null, ws);
				return 0;
			case "CMD_MAINT_ABORT":
				ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);
				backToOriginalView(ws);
				Scale.setWeightDefinitionMode(false);
				// The lock is released under a label made of this class name and the callback
				// name.
				Lock.release(getClass().getCanonicalName() + " CMD_MAINT_ABORT", ws);
				lastCallback = szCallback;
				checkIfCloseDrawerRequired(true, ws);
				return 0;
			case "START_SCO_ACTIVITIES":
				// Sale preparation runs only while the scale is not yet initialized, so a repeated
				// START_SCO_ACTIVITIES does not repeat it.
				if (!Scale.initialized) {
					Scale.prepareForSale(ws);
				}
				lastCallback = szCallback;
				return 0;
			case "INFO_DIALOG_CLOSE":
				Scanner.enable(ws, true);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				lastCallback = szCallback;
				return 0;
			case "OVERLAY_DIALOG_CLOSE":
				ws.guiHandler.overlayDialog.close(false);
				lastCallback = szCallback;
				return 0;
			// This is the callback of the drawer dialog that checkIfCloseDrawerRequired opens; it
			// only logs the drawer state and closes the dialog.
			case "CALL_BACK_EOT":
				SamMain.logger.info("CALL_BACK_EOT  sales drawer open is " + ws.deviceOptions.bl_sales_drawer_open
						+ " drawer is open? " + Drawer.isDrawerOpened());
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				lastCallback = szCallback;
				return 0;
			// Only logs; lastCallback is left unchanged.
			case "CALL_BACK_PIM":
				SamMain.logger.warning("======= CODE REMOVED! CALL_BACK_PIM is deprecated!!!!  =========");
				return 0;

			// The three scale service callbacks return without touching lastCallback.
			case "FLINTEC_ZERO_SCALE":
				Scale.sendZeroScale(ws);
				ws.sc.closeZeroWeight();
				ws.dialogMsg(ws.lh.getMsg(51601, 0), ws.lh.getMsg(51599, 0), "congrats.png");

				return 0;
			case "FLINTEC_CALIBRATION_SCALE":
				Scale.sendCalibrationAndSettings(ws);
				ws.sc.closeCalibrationAndSettings();
				ws.dialogMsg(ws.lh.getMsg(51601, 0), ws.lh.getMsg(51600, 0), "congrats.png");
				return 0;
			case "FLINTEC_WEIGHT_TEST_CLOSE":
				ws.sc.closeTest();
				return 0;
			}
		}
		// Reached only when no case matched, since each case returns; shows the callback name in
		// an error dialog, follows invalidInput's call order and clears lastCallback.
		BaseElvis.logger.warning("Callback non gestito! szCallback: " + szCallback + " lastCallback:  " + lastCallback);

		ws.dialogMsg(ws.lh.getMsg(50050, 0), ws.lh.getMsg(50052, 0) + szCallback, null);
		ws.waitSync.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		lastCallback = null;
		return 0;
	}

	/**
	 * Sends CMD_GO_TO with "TableView" for device type 17 and "SaleView" for any other, then
	 * cleans the cart, so every caller also empties the cart.
	 */
	private void backToOriginalView(Sam_2 ws) {
		String szView;
		int myDevType = ws.getDeviceType();
		if (myDevType == 17) {
			szView = "TableView";
		} else {
			szView = "SaleView";
		}
		ws.jsonFactory.sendJson("GUI", "CMD_GO_TO",
				ws.jsonFactory.BuildParms(new ParmVal("view", szView)), null, null, 0, ws);
		ws.T_Manager.cleanCart(false, false, ws);

	}

	/**
	 * Loads the reason codes into ws.T_Manager.rCodes, opens a SELECT prompt named by
	 * reasonCallback, fills it row by row and returns the GUI's reply parsed as an int; returns -1
	 * without prompting when no codes were loaded.
	 */
	public int promptForReasonCodes(String reasontype, String reasonCallback, Sam_2 ws) {
		ws.T_Manager.rCodes = reasonHandling.get_reasoncodesArray(reasontype,
				ws.lh.getOperatorLangCode(), ws);

		if (ws.T_Manager.rCodes == null) {
			return -1;
			// Error fetching reason codes
		}

		ws.gS.prompt(2, 0, reasonCallback, "SELECT", ws.lh.getMsg(51495, 0), " ", "NONE",
				"REASON", true, false, null, ws);

		// Row index 0 is the header, giving the column titles "Reason Code" and the description
		// label.
		parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0),
				new ParmVal("Title", ws.lh.getMsg(51389, 0)), new ParmVal("Label", ""),
				new ParmVal("label1", "|"), new ParmVal("data1", "Reason Code"), new ParmVal("label2", "|"),
				new ParmVal("data2", ws.lh.getMsg(50267, 0)), new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"),
				new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"), new ParmVal("label5", "EMPTY"),
				new ParmVal("data5", "0"));

		ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

		// Each non-null code is sent as row e + 1 and null entries leave gaps, so codes [A, null,
		// C] become rows 1 and 3.
		for (int e = 0; e < ws.T_Manager.rCodes.length; e++) {
			if (ws.T_Manager.rCodes[e] != null) {
				parm = ws.jsonFactory.BuildParms(new ParmVal("index", (e + 1)), new ParmVal("label1", "|"),
						new ParmVal("data1", ws.T_Manager.rCodes[e].code), new ParmVal("label2", "|"),
						new ParmVal("data2", ws.T_Manager.rCodes[e].descr), new ParmVal("label3", "EMPTY"),
						new ParmVal("data3", "0"), new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
						new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));

				ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
			}
		}
		SamMain.logger.info("PRE WAITSYNC");
		String[] stringArray = {"MAINT_SELECT","SEARCHDLG_CANCEL"};
		// Accepts either MAINT_SELECT or SEARCHDLG_CANCEL as the reply; text that is not a decimal
		// integer makes parseInt throw, and the search dialog below would then stay open.
		int id = Integer.parseInt(ws.waitSyncCallBack.execute(stringArray, true));

		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
		SamMain.logger.info("AFTER WAITSYNC " + id);
		return id;
	}

	/**
	 * Returns true after opening the drawer warning dialog, false otherwise; returns false at once
	 * when ws.getNoJhim() is true.
	 */
	public boolean checkIfCloseDrawerRequired(boolean askStatus, Sam_2 ws) {
		if (ws.getNoJhim())
			return false;
		SamMain.logger.fine("Is Drawer open? " + Drawer.isDrawerOpened());
		// The drawer is queried under the lock when asked to, or when the cached state says open,
		// so a stale open state gets refreshed; the 50 ms pause comes before the state is read
		// again below.
		if (askStatus || Drawer.isDrawerOpened()) {
			Lock.GetLock(ws);
			Drawer.getDrawerOpened(ws);
			Lock.release("checkIfCloseDrawerRequired", ws);
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}

		}
		// Warns only when sales with an open drawer are disallowed; the dialog's button sends
		// CALL_BACK_EOT back to execute.
		if (!ws.deviceOptions.bl_sales_drawer_open && Drawer.isDrawerOpened()) {
			SamMain.logger.warning("Drawer is opened and it is not allowed to continue with it opened");
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(43, 0)), new ParmVal("Info1", "Sales with drawer opened"),
					new ParmVal("Info2", "NOT allowed"), new ParmVal("Info3", ws.lh.getMsg(40, 0)),
					new ParmVal("Button", ws.lh.getMsg(30, 0)), new ParmVal("Callback", "CALL_BACK_EOT"));

			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
			return true;
		}
		return false;
	}

	/**
	 * Returns the first cash tender row for the current company, logo and store, or null when the
	 * query result is not accepted.
	 */
	private TenderRecord getCashTenderFromDbForGlory(Sam_2 ws) {

		TenderRecord[] tenders;
		TenderRecord tender = null;
		String sz_query = TenderRecord.queryCashOnly;
		// replaceFirst fills only the first occurrence of each placeholder, and its pattern is
		// read as a regular expression.
		sz_query = sz_query.replaceFirst(":<company>", "" + ws.Company_id);
		sz_query = sz_query.replaceFirst(":<logo>", "" + ws.Logo_id);
		sz_query = sz_query.replaceFirst(":<store>", "" + ws.Store_id);

		SamMain.logger.info("Query to get Cash Tender: " + sz_query);
		String q_result = SendYB.execute(1003, sz_query, ws);
		SamMain.logger.info("Reult is: " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			tenders = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
			// Only the first returned row is used; any other matching cash tenders are ignored.
			tender = tenders[0];
			SamMain.logger.info("Found Cash Tender [" + q_result + "]");
		} else {
			SamMain.logger.info("NO Cash Tender");
		}
		return tender;

	}

}
