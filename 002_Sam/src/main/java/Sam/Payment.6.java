package Sam;

import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jwebsocket.ParmVal;
import peldeTra.TenderRecord;

public class Payment implements MsgConstants {

	int handleArgGiftCard(int id, GiftCard giftCard, int amt, String type, Sam_2 ws) {
		// Returns -2 with no card number, before any lock or terminal message.
		if (giftCard._cardNumber == null) {
			return -2;
		}

		int itemTransactionId = id;
		int retCode = -1;

		boolean showAbortButton = true;

		// Format and store current date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dtStartPayment = sdf.format(new Date());

		MainElvis.logger.info("Going to lock JHIM for GIFTCARD Payment... to pay: " + amt);

		// Without JHIM nothing is locked or sent, and -1 is returned.
		if (ws.getNoJhim()) {
			MainElvis.logger.info("Skip GIFTCARD Payment: NO JHIM ENABLED!");
			return retCode;
		}

		// The lock must be held for the whole exchange with the terminal. If it cannot be taken,
		// the payment dialog is closed and the tender is voided in PIM.
		if (Lock.GetLock(ws, 600)) {
			// Mute scale while the payment is running
			Scale.setMute(true);

			try {

				BaseElvis.logger.info("handleArgGiftCard Start - AMOUNT: " + amt + " - BALANCE DUE: " + ws.T_Manager.getBalanceDue());

				// Init and EnableBilling must reach the terminal before the Payment request.
				ws.jsonFactory.sendJson("JHIM", " ", ws.jsonFactory.BuildParms(), "Eft", "Init", 0, ws);
				ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "EnableBilling", 0, ws);
				JsonObjectNodeBuilder bld = ws.jsonFactory.BuildParms(
						new ParmVal("PaymentType", type),
						new ParmVal("SerialNo", giftCard._cardNumber),
						new ParmVal("Amount", amt),
						new ParmVal("CashBackAmount", -1),
						new ParmVal("Xact", ws.T_Manager.getTransactionNumber()),
						new ParmVal("PosId", ws.device_id.devicenumber),
						new ParmVal("IsBpe", "false"),
						new ParmVal("IsCeliachia", false));

				ws.jsonFactory.sendJson("JHIM", " ", bld, "Eft", "Payment", 0, ws);
				BaseElvis.logger.infoFlush("=====>>>> Starting GIFTCARD transaction Eft.Payment(" + ws.formatCurrency.getFormatted(amt) + ")");
				// Marks a terminal transaction as running; this is cleared after Close on success
				// and again after the result is known.
				EftResp.setInsideEFTxact(true);

				String info1 = "Charging: " + ws.formatCurrency.getFormatted(amt);

				bld = ws.jsonFactory.BuildParms(
						new ParmVal("_scope", "EFT_PAYMENT"),
						new ParmVal("ChargeAmount", amt),
						new ParmVal("CashBackAmount", -1),
						new ParmVal("Title", ws.lh.getMsg(52, 0)),
						new ParmVal("Info1", info1),
						new ParmVal("Info2", ws.lh.getMsg(53, 0)),
						new ParmVal("Info3", ""),
						new ParmVal("Button", ""),
						new ParmVal("Callback", "NONE"),
						new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
						new ParmVal("CancelCallback", (showAbortButton) ? "EFT_ABORT" : "NONE"));

				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", bld, "Dialog", "InfoDialogOpen", 0, ws);

				// These flags are set by the response handling, so they are cleared before the
				// wait loop. Otherwise a result from an earlier payment could end the loop at
				// once.
				JhimError.lastError = false;
				EftResp.billingDone = false;
				EftResp.gotResp = false;
				EftResp.setCurrentAmount(amt, -1);
				boolean eftAbort = false;
				// Absolute deadline in milliseconds. For example, a timeout of 30000 started at
				// time T expires at T+30000.
				long msStart = Parms.eftExitTimeout + Calendar.getInstance().getTimeInMillis();

				while (!EftResp.gotResp && !ws.isStopped()) {
					JhimError.lastError = false;
					// Waits for the next JHIM event. It returns "-1" when the user presses the
					// cancel button.
					String btCode = ws.waitSync.execute("JHIM", true);

					// A wait result of "-1" is a cancel from the user. Abort is sent to the
					// terminal only once, and the deadline is moved to the abort timeout from now.
					if ("-1".equals(btCode)) {
						if (!eftAbort) {

							BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");

							ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);

							msStart = Parms.eftAbortExitTimeout + Calendar.getInstance().getTimeInMillis();
							eftAbort = true;
						}

						// The abort gets Parms.eftAbortExitTimeout to settle; only when that
						// window has passed does the method close the dialog and return -1 without
						// waiting for a response.
						if (eftAbort && msStart < Calendar.getInstance().getTimeInMillis()) {
							ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", bld, "Dialog", "InfoDialogClose", 0, ws);

							return -1;
						}
					}

					// Once the exit timeout has passed, or after an abort, the dialog is refreshed
					// on every pass. The loop still waits for gotResp or ws.isStopped() to end.
					if (msStart < Calendar.getInstance().getTimeInMillis() || eftAbort) {

						bld = ws.jsonFactory.BuildParms(
								new ParmVal("_scope", "EFT_PAYMENT"),
								new ParmVal("ChargeAmount", amt),
								new ParmVal("CashBackAmount", -1),
								new ParmVal("Title", ws.lh.getMsg(52, 0)),
								new ParmVal("Info1", info1),
								new ParmVal("Info2", ws.lh.getMsg(50310, 0)),
								new ParmVal("Info3", ws.lh.getMsg(50311, 0)),
								new ParmVal("Button", ""),
								new ParmVal("Callback", "NONE"),
								new ParmVal("CancelButton", ws.lh.getMsg(28, 0)),
								new ParmVal("CancelCallback", "INFO_DIALOG_CLOSE"));

						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", bld, "Dialog", "InfoDialogOpen", 0, ws);

					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
					}
				}

				if (EftResp.eftResponse != null) {
					BaseElvis.logger.info("Received response from EFT Terminal. Return code is " + EftResp.eftResponse.ReturnCode);
				} else {
					BaseElvis.logger.warning("Missing response from EFT Terminal null value detected");
				}

				BaseElvis.logger.infoFlush("Completed GIFTCARD transaction GOT response...");

				// Only a received response with ReturnCode 0 counts as paid. A timeout, a stop or
				// a null response all take the failure branch.
				if (EftResp.gotResp && EftResp.eftResponse != null && EftResp.eftResponse.ReturnCode == 0) {
					TenderRecord tndfound = findGiftCardTender(ws);

					// Uses the gift card tender found for this transaction if there is one;
					// otherwise a new record is filled.
					if (tndfound == null) {
						tndfound = new TenderRecord();
					}

					tndfound.bCreditCard = true;
					tndfound.dt_start_pay = dtStartPayment;
					tndfound.n0_rt_payment_id = 2;
					tndfound.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
					tndfound.n0_id = id; // Save original record ID...
					tndfound.n0_tender_type = ws.T_Manager.getN0TenderType(id);
					tndfound.tender_type = ws.T_Manager.getSzTenderType(id); // Save
																					// Tender
																					// Type
					tndfound.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);

					// Falls back to GIFTCARD when no tender type is set for this id.
					if (tndfound.tender_type == null) {
						tndfound.tender_type = "GIFTCARD";
					}

					// The recorded tender uses the amount the terminal reports, which may differ
					// from the amount requested.
					if (EftResp.eftResponse.amountPaid != amt) {
						BaseElvis.logger.warning("Input amount was " + amt + " amount paid is " + EftResp.eftResponse.amountPaid);
						tndfound.amount = EftResp.eftResponse.amountPaid;
					} else {
						tndfound.amount = amt;
					}

					ws.T_Manager.addTender(tndfound);

					// Waiting for Billing signal...
					BaseElvis.logger.infoFlush("Waiting for Billing...");

					// Billing is awaited after the tender is added. The wait ends early on a JHIM
					// error or when ws is stopped, so billingDone can still be false here.
					while (!EftResp.billingDone && !ws.isStopped()) {
						JhimError.lastError = false;
						ws.waitSync.execute("JHIM", true);
						try {
							Thread.sleep(5);
						} catch (Exception e) {
						}

						if (JhimError.lastError) {
							break;
						}
					}

					BaseElvis.logger.infoFlush("Billing received = " + EftResp.billingDone);

					ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
					EftResp.setInsideEFTxact(false);

					if (ws.T_Manager.getBalanceDue() <= 0) {

						try {
							// If balance due is negative, estract change to
							// give
							// back to customer:

							if ((ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) <= 0) {
								SamMain.logger.info("logging change for EFT: " + (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
								// CHANGE AMOUNT DUE: insert CASH Tender with
								// negative
								// amount...
								int tndChg;
								tndChg = this.getTenderForChange(ws);
								TenderRecord tndChgRef = new TenderRecord();

								// -1 means no change tender is configured, so a built-in cash
								// record is used instead.
								if (tndChg == -1) {
									SamMain.logger.warning("Tender for Change is not defined!!!");
									tndChgRef.n0_id = 1;
									tndChgRef.sz_default_descr = "Contanti";
									tndChgRef.n0_tender_type = 1;
									tndChgRef.n0_tender_id_to_log = 1;
									tndChgRef.tender_type = "CASH";
								} else {
									tndChgRef.n0_id = tndChg;
									tndChgRef.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tndChgRef.n0_id);
									tndChgRef.n0_tender_type = ws.T_Manager.getN0TenderType(tndChgRef.n0_id);
									tndChgRef.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tndChgRef.n0_id);
									tndChgRef.tender_type = ws.T_Manager.getSzTenderType(tndChgRef.n0_id);
								}

								tndChgRef.bIsChange = true;

								if (ws.T_Manager.getRoundTotal() != 0 && (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) <= 0) {

									// Calculate and insert rounded Tender:
									TenderRecord tmpTender;
									tmpTender = new TenderRecord();
									// The new record above is replaced right away; a null result
									// falls back to the built-in rounding record.
									tmpTender = ws.T_Manager.getTenderForRounding();

									if (tmpTender == null) {
										tmpTender = new TenderRecord();
										tmpTender.n0_id = 99;
										tmpTender.sz_default_descr = "Arrotondamento";
										tmpTender.n0_tender_type = 999;
										tmpTender.n0_tender_id_to_log = 99;
										tmpTender.tender_type = "ARROTONDAMENTO";
									}

									tmpTender.amount = ws.T_Manager.getRoundTotal();
									ws.T_Manager.addTender(tmpTender);
								}

								// The change is the balance due after any rounding tender has been
								// added, so it is read here, not before.
								tndChgRef.amount = ws.T_Manager.getBalanceDue();
								SamMain.logger.info("Logging EFT chgTender.amount " + tndChgRef.amount + " - ws.T_Manager.getRoundTotal() " + ws.T_Manager.getRoundTotal() + "  " + (tndChgRef.amount < (0 + ws.T_Manager.getRoundTotal())));

								// Log the change only when it is below the rounding total
								if (tndChgRef.amount < (0 + ws.T_Manager.getRoundTotal())) {
									SamMain.logger.info("Logging EFT chgTender.amount < 0 + ws.T_Manager.getRoundTotal() "
											+ tndChgRef.amount
											+ "  0 + ws.T_Manager.getRoundTotal() "
											+ 0
											+ ws.T_Manager.getRoundTotal()
											+ "  "
											+ (tndChgRef.amount < (0 + ws.T_Manager
													.getRoundTotal())));
									ws.T_Manager.addTender(tndChgRef);
								} else {
									SamMain.logger.warning("EFT Tender with change = 0 NOT LOGGED!");
								}
							}

							SamMain.logger.fine("Calling endOfTransaction at the end of SATISPAY transaction");
							// endOfTransaction runs only when the balance is fully covered. A
							// RemoteException leaves retCode at -1 here, but the success branch
							// then sets it to 0 anyway.
							endOfTransaction(ws.T_Manager.getOpenDrawer(itemTransactionId), ws);
							retCode = 0;
						} catch (RemoteException re) {
							SamMain.logger.severe("Remote exception on endOfTransaction " + re.toString());
						}
					} else {

						// Device type 20 uses the overlay dialog; other devices close the info
						// dialog through the GUI channel.
						if (ws.getDeviceType() == 20) {
							ws.guiHandler.overlayDialog.close(false);
						} else {
							ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						}
					}
					// Success is reported once payment is approved, even if the balance is still
					// due.
					retCode = 0;
				} else {
					ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);

					// Show error message for 2 seconds

					if (ws.getDeviceType() == 20) {

						bld = ws.jsonFactory.BuildParms(

								new ParmVal("Title", ws.lh.getMsg(52, 0)),
								new ParmVal("Image", "credit-card"),
								new ParmVal("BalanceDue", Math.max(0, amt)),
								new ParmVal("Message", ws.lh.getMsg(54, 0) + " " + ws.lh.getMsg(55, 0)),
								new ParmVal("Callback", "EFT_ABORT"),
								new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
								new ParmVal("CallbackIcon", "close") );

						ws.guiHandler.overlayDialog.update(bld, true, "EFT");

						try {
							// Keeps the failure message visible for two seconds before the overlay
							// closes.
							Thread.sleep(2000);
						} catch (InterruptedException ie) {
						}

						ws.guiHandler.overlayDialog.close(false);

					} else {
						bld = ws.jsonFactory.BuildParms(
								new ParmVal("_scope", "EFT_PAYMENT"),
								new ParmVal("ChargeAmount", amt),
								new ParmVal("CashBackAmount", -1),
								new ParmVal("Title", ws.lh.getMsg(52, 0)),
								new ParmVal("Info1", info1),
								new ParmVal("Info2", ws.lh.getMsg(54, 0)),
								new ParmVal("Info3", ws.lh.getMsg(55, 0) + "<br>"
										+ (EftResp.eftResponse != null ? EftResp.eftResponse.Result : "")),
								new ParmVal("Button", ""),
								new ParmVal("Callback", "NONE"),
								new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
								new ParmVal("CancelCallback", "CALL_BACK_ABORT"));

						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", bld, "Dialog", "InfoDialogUpdate", 0, ws);
						// Blocks until the user dismisses the failure dialog.
						ws.waitSync.execute("GENERIC_INPUT", false);
						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					}
					retCode = -1;
				}

				EftResp.setInsideEFTxact(false);


				// Any result other than success sends a void tender for this amount to PIM.
				if ( retCode != 0) {
					ws.T_Manager.waitPIMTenderProcessing(itemTransactionId, null, amt, true, ws);
				}
			} catch (Exception e) {
				// Any exception is only logged; the scale is unmuted below and the current retCode
				// is returned.
				MainElvis.logger.logException(e);
			}

			// Un-Mute scale: EFT, if any, has terminated...
			Scale.setMute(false);
		} else {
			ws.waitSync.execute("GENERIC_INPUT", false);
			MainElvis.logger.info("Lock JHIM failed, close PAYMENT Dialog...");
			ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);
			MainElvis.logger.info("Lock JHIM failed, send void tender to PIM...");
			ws.T_Manager.waitPIMTenderProcessing(itemTransactionId, null, amt, true, ws);
		}
		return retCode;
	}

}
