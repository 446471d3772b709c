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

    /**
     * Runs one SATISPAY charge for tender_id, blocking until the EFT module answers, the user
     * aborts or ws is stopped. Returns 0 on an approved charge and -1 otherwise; on any non-zero
     * result the void tender is reported to PIM before returning.
     */
    int handleSatispay (int tender_id, int amount, Sam_2 ws) {
        // Start time of the attempt, stored on the tender only if the charge is approved.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dt_start_pay = dateFormat.format(new Date());
        int ret_code = -1;
        int amount_tosend = amount;
        TenderRecord tender;
        boolean bSendAbort = false;
        long exitTimeout;
        boolean abortButton = true;
        MainElvis.logger.info("Going to lock JHIM for SATISPAY Payment... to pay: " + amount);
        // With JHIM disabled nothing is locked, muted or shown, so this early exit needs no
        // cleanup.
        if (ws.getNoJhim()) {  // skip sending to JHIM
            MainElvis.logger.info("Skip SATISPAY Payment: NO JHIM ENABLED!");
            return ret_code; 
        }
        // On lock failure the scale is never muted, so this branch must not reach the unmute at
        // the end. The dialog is closed and a void tender is sent to PIM before returning -1.
        if (!Lock.GetLock(ws, 600)) {  // lock not obtained
            ws.waitSync.execute("GENERIC_INPUT", false);
            MainElvis.logger.info("Lock JHIM failed, close PAYMENT Dialog...");
            ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);
            MainElvis.logger.info("Lock JHIM failed, send void tender to PIM...");
            ws.T_Manager.waitPIMTenderProcessing(tender_id, null, amount, true, ws);
            return (ret_code);
        } else {
            Scale.setMute(true);  // EFT
        }
        try {
            BaseElvis.logger.info("handelSatispay Start - AMOUNT: " + amount + " - BALANCE DUE: " + ws.T_Manager.getBalanceDue());
            // Init and EnableBilling go before Payment so the terminal is ready and billing events
            // follow the charge.
            ws.jsonFactory.sendJson("JHIM", " ", ws.jsonFactory.BuildParms(), "Eft", "Init", 0, ws);
            ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "EnableBilling", 0, ws);
            JsonObjectNodeBuilder paymentParms = ws.jsonFactory.BuildParms (
                    new ParmVal("PaymentType", "SATISPAY")
                  , new ParmVal ("Amount", amount)
                  , new ParmVal ("MaxAmountBPE", ws.T_Manager.getMaxTicketAmount(amount))
                  , new ParmVal ("CashBackAmount", -1)  // no cashBack!!!
                  , new ParmVal  ("Xact", ws.T_Manager.getTransactionNumber())
                  , new ParmVal ("PosId", ws.device_id.devicenumber)
                  , new ParmVal ("IsBpe", "false")
                  , new ParmVal ("IsCeliachia", false)
                  );

            ws.jsonFactory.sendJson("JHIM", " ", paymentParms, "Eft", "Payment", 0, ws);
            BaseElvis.logger.infoFlush("=====>>>> Starting SATISPAY transaction " + "Eft.Payment("+ ws.formatCurrency.getFormatted(amount) +")");
            // From here until the two setInsideEFTxact(false) calls, EftResp treats incoming
            // messages as part of this transaction.
            EftResp.setInsideEFTxact(true);

            String amountStr = ws.formatCurrency.getFormatted(amount);
            String msg = "Charging: " + amountStr;
            JsonObjectNodeBuilder parms;
            // Device type 20 uses the overlay dialog; every other type uses the INFO_DIALOG
            // messages. The same split repeats for every later screen update.
            if (ws.getDeviceType() == 20) {
                parms = ws.jsonFactory.BuildParms(
                     new ParmVal("Title", ws.lh.getMsg(52, 0))
                    ,new ParmVal("Message",  ws.lh.getMsg(53, 0)) 
                    ,new ParmVal("BalanceDue", Math.max(0, amount_tosend))
                    ,new ParmVal("Image","credit-card")
                    ,new ParmVal("Callback", "EFT_ABORT")
                    ,new ParmVal("CallbackText", ws.lh.getMsg(49, 0)) 
                    ,new ParmVal("CallbackIcon", "close")
                );
                ws.guiHandler.overlayDialog.update(parms, false, "EFT");
            } else {
                parms = ws.jsonFactory.BuildParms(
                    new ParmVal("_scope", "EFT_PAYMENT")
                   ,new ParmVal("ChargeAmount",amount_tosend)
                   ,new ParmVal("CashBackAmount",-1)
                   ,new ParmVal("Title", ws.lh.getMsg(52, 0))
                   ,new ParmVal("Info1",msg)
                   ,new ParmVal("Info2",ws.lh.getMsg(53, 0))
                   ,new ParmVal("Info3","")
                   ,new ParmVal("Button","")
                   ,new ParmVal("Callback","NONE")
                   ,new ParmVal("CancelButton", ws.lh.getMsg(49, 0))
                   , new ParmVal("CancelCallback", abortButton ? "EFT_ABORT" : "NONE")
                 );
                 ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parms, "Dialog", "InfoDialogOpen", 0, ws);
            }
            // Response flags are cleared only after Payment was sent and the dialog opened.
            // Anything that set them earlier is discarded.
            JhimError.lastError = false;
            EftResp.billingDone = false;
            EftResp.gotResp = false;
            EftResp.setCurrentAmount(amount, -1);
            // Absolute deadline in ms. For example, with eftExitTimeout 60000 and now at 1000000,
            // the deadline is 1060000.
            exitTimeout = Parms.eftExitTimeout + Calendar.getInstance().getTimeInMillis();
            while (!EftResp.gotResp && !ws.isStopped()) {
                JhimError.lastError = false;
                // "-1" is the user cancel. It is handled by sending Abort once and then waiting up
                // to eftAbortExitTimeout for the terminal to reply.
                String ret = ws.waitSync.execute("JHIM", true);
                if ("-1".equals(ret)) {
                    if (!bSendAbort) {
                        BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
                        ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);
                        // Sending the abort replaces the first deadline, so the wait now counts
                        // from the abort.
                        exitTimeout = Parms.eftAbortExitTimeout + Calendar.getInstance().getTimeInMillis();
                        bSendAbort = true;
                    }
                    // we exit the loop only if we have sent abort once and we have reached the timeout
                    if (bSendAbort && exitTimeout < Calendar.getInstance().getTimeInMillis()) {
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parms, "Dialog", "InfoDialogClose", 0, ws);
                        return ret_code; 
                    }
                }
                // After a timeout or an abort, the dialog switches to a close-only button and is
                // re-sent on every 100 ms pass until a response arrives.
                if (exitTimeout < Calendar.getInstance().getTimeInMillis() || bSendAbort) {
                    parms = ws.jsonFactory.BuildParms(
                            new ParmVal("_scope", "EFT_PAYMENT")
                           ,new ParmVal("ChargeAmount",amount_tosend)
                           ,new ParmVal("CashBackAmount",-1)
                           ,new ParmVal("Title", ws.lh.getMsg(52, 0))
                           ,new ParmVal("Info1",msg)
                           ,new ParmVal("Info2", ws.lh.getMsg(50310, 0))
                           ,new ParmVal("Info3", ws.lh.getMsg(50311, 0))
                           ,new ParmVal("Button","")
                           ,new ParmVal("Callback","NONE")
                           ,new ParmVal("CancelButton", ws.lh.getMsg(28, 0))
                           ,new ParmVal("CancelCallback", "INFO_DIALOG_CLOSE")
                         );
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parms, "Dialog", "InfoDialogOpen", 0, ws);
                }
                try { Thread.sleep(100); } catch (InterruptedException e) {}
            }
            if (EftResp.eftResponse != null) {
                BaseElvis.logger.info("Received response from EFT Terminal. Return code is " + EftResp.eftResponse.ReturnCode);
            } else {
                BaseElvis.logger.warning("Missing response from EFT Terminal null value detected");
            }
            BaseElvis.logger.infoFlush("Completed SATISPAY transaction GOT response...");
            // Only return code 0 with a non-null response counts as approved. A stop via
            // ws.isStopped() without a response falls into the failure branch.
            if (EftResp.gotResp && EftResp.eftResponse !=null && EftResp.eftResponse.ReturnCode == 0) {  //Approved
                // retrieve tender or create it
                tender = findSatispayTender (ws);
                if (tender == null) tender = new TenderRecord();
                tender.bCreditCard = true;
                tender.dt_start_pay = dt_start_pay; 
                tender.n0_rt_payment_id = 2;  // Satispay is always 2!!!
                tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tender_id);
                tender.n0_id = tender_id;
                tender.n0_tender_type = ws.T_Manager.getN0TenderType(tender_id);
                tender.tender_type = ws.T_Manager.getSzTenderType(tender_id);
                tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tender_id);
                if (tender.tender_type == null)  tender.tender_type = "SATISPAY";
                // The amount the terminal reports is what gets booked, even when it differs from
                // the requested one.
                if (EftResp.eftResponse.amountPaid != amount_tosend) {
                    // something wrong in Eft, use the amount actually paid
                    BaseElvis.logger.warning("Input amount was " + amount_tosend + " amount paid is " + EftResp.eftResponse.amountPaid);
                    tender.amount = EftResp.eftResponse.amountPaid;
                } else {
                    tender.amount = amount_tosend;
                }
                ws.T_Manager.addTender(tender);
                
                BaseElvis.logger.infoFlush("Waiting for Billing...");
                // Waits for billing after the tender is added. A JHIM error or a stop ends the
                // wait even without billing, and Close is sent either way.
                while (!EftResp.billingDone && !ws.isStopped()) {
                    JhimError.lastError = false;
                    ws.waitSync.execute("JHIM", true);
                    try { Thread.sleep(5); } catch (Exception ex) {}
                    if (JhimError.lastError) {
                        break;
                    }
                }
                BaseElvis.logger.infoFlush("Billing received = "+EftResp.billingDone);
                ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
                EftResp.setInsideEFTxact(false);
                // Extra tenders and end of transaction happen only once nothing is left to pay.
                // Otherwise only the dialog closes and the sale stays open.
                if (ws.T_Manager.getBalanceDue() <= 0) {
                    try {
                        // Balance plus rounding still at or below zero means the rounding
                        // adjustment does not settle the sale, so change tenders are built.
                        if (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) { // no Change => createChangeTender!!!
                            SamMain.logger.info("logging change for EFT: "+ (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
                            int change_tender_id = getTenderForChange (ws);
                            TenderRecord chgtender = new TenderRecord();
                            // -1 means no change tender is configured, so a fixed cash tender is
                            // used.
                            if (change_tender_id == -1) {
                                SamMain.logger.warning("Tender for Change is not defined!!!");
                                // al momento creiamo blindati! TO DO: Prima si cerca tra tenders, poi si cerca nei monete/banconote/change values!!!
                                chgtender.n0_id = 1;
                                chgtender.sz_default_descr = "Contanti";
                                chgtender.n0_tender_type = 1;
                                chgtender.n0_tender_id_to_log = 1;
                                chgtender.tender_type = "CASH";
                            } else {
                                chgtender.n0_id = change_tender_id;
                                chgtender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(chgtender.n0_id);
                                chgtender.n0_tender_type = ws.T_Manager.getN0TenderType(chgtender.n0_id);
                                chgtender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(chgtender.n0_id);
                                chgtender.tender_type = ws.T_Manager.getSzTenderType(chgtender.n0_id);
                            }
                            chgtender.bIsChange = true;
                            
							// A rounding tender is added only when a rounding total exists. It is
							// added before the change amount is read, so that amount reflects the
							// balance after rounding.
							if (ws.T_Manager.getRoundTotal() != 0 && ((ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) <= 0)) {								
								TenderRecord roundtender = new TenderRecord();;
								
								roundtender = ws.T_Manager.getTenderForRounding();
									
								if (roundtender == null) {
									// al momento creiamo blindati! TO DO: Prima si cerca tra tenders, poi si cerca nei monete/banconote/round values!!!
	                                roundtender = new TenderRecord();									
									roundtender.n0_id = 99;
									roundtender.sz_default_descr = "Arrotondamento";
									roundtender.n0_tender_type = 999;
									roundtender.n0_tender_id_to_log = 99;
									roundtender.tender_type = "ARROTONDAMENTO";
								}								
								
								roundtender.amount = ws.T_Manager.getRoundTotal();
                                ws.T_Manager.addTender(roundtender);																
							}
                            chgtender.amount = ws.T_Manager.getBalanceDue();
                            SamMain.logger.info("Logging EFT chgTender.amount "+chgtender.amount + " - ws.T_Manager.getRoundTotal() "+ws.T_Manager.getRoundTotal() + "  " + (chgtender.amount < (0 + ws.T_Manager.getRoundTotal())));
                            // A change tender is booked only when the balance is strictly below
                            // the rounding total. For example, with balance -50 and rounding 0,
                            // the change is logged; with balance 0, it is not.
                            if (chgtender.amount < (0 + ws.T_Manager.getRoundTotal())) {
                                SamMain.logger.info("Logging EFT chgTender.amount < 0 + ws.T_Manager.getRoundTotal() "+chgtender.amount + "  0 + ws.T_Manager.getRoundTotal() " + 0 + ws.T_Manager.getRoundTotal() + "  " + (chgtender.amount < (0 + ws.T_Manager.getRoundTotal())));
                                ws.T_Manager.addTender(chgtender);
                            } else {
                                SamMain.logger.warning("EFT Tender with change = 0 NOT LOGGED!");
                            }
                        }
                        SamMain.logger.fine("Calling endOfTransaction at the end of SATISPAY transaction");
                        endOfTransaction(ws.T_Manager.getOpenDrawer(tender_id), ws);
                        // Success is set only after endOfTransaction returns. On a
                        // RemoteException, the ret_code = 0 below still marks the charge as paid,
                        // so PIM is not asked to void it.
                        ret_code = 0;
                    } catch (RemoteException re) { 
                      SamMain.logger.severe("Remote exception on endOfTransaction "+re.toString());
                    }

                } else {
                    if (ws.getDeviceType() == 20) {
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                        ws.guiHandler.overlayDialog.close(false);
                    } else {
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    }
                }
                ret_code = 0;
            } else {  // Charge not ok
                // On a declined charge, Close is still sent so the terminal session ends before
                // the error is shown.
                ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
                if (ws.getDeviceType() == 20) {
                    parms = ws.jsonFactory.BuildParms(
                             new ParmVal("Title", ws.lh.getMsg(52, 0))
                            ,new ParmVal("Image","credit-card")
                            ,new ParmVal("BalanceDue", Math.max(0, amount_tosend))
                            ,new ParmVal("Message", ws.lh.getMsg(54, 0) + " " + ws.lh.getMsg(55, 0))
                            ,new ParmVal("Callback", "EFT_ABORT")
                            ,new ParmVal("CallbackText", ws.lh.getMsg(49, 0)) 
                            ,new ParmVal("CallbackIcon", "close")
                        );
                    ws.guiHandler.overlayDialog.update(parms, true, "EFT");
                    // On device type 20, the error stays on screen for 2 s and then closes without
                    // input.
                    try { Thread.sleep(2000); } catch (InterruptedException ex) { }
                    ws.guiHandler.overlayDialog.close(false);
                } else {
                    parms = ws.jsonFactory.BuildParms(
                            new ParmVal("_scope", "EFT_PAYMENT")
                           ,new ParmVal("ChargeAmount",amount_tosend)
                           ,new ParmVal("CashBackAmount",-1)
                           ,new ParmVal("Title", ws.lh.getMsg(52, 0))
                           ,new ParmVal("Info1",msg)
                           ,new ParmVal("Info2", ws.lh.getMsg(54, 0))
                           ,new ParmVal("Info3", ws.lh.getMsg(55, 0) + "<br>" + EftResp.eftResponse.Result)
                           ,new ParmVal("Button","")
                           ,new ParmVal("Callback","NONE")
                           ,new ParmVal("CancelButton", ws.lh.getMsg(49, 0))
                           ,new ParmVal("CancelCallback", "CALL_BACK_ABORT")
                         );
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parms, "Dialog", "InfoDialogUpdate", 0, ws);

                    // On other devices, the error dialog blocks until the user responds.
                    ws.waitSync.execute("GENERIC_INPUT", false);

                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                }
                ret_code = -1;
            }
            EftResp.setInsideEFTxact(false);
            // Any non-approved outcome that reaches this point is reported to PIM as a void of the
            // full requested amount.
            if (ret_code != 0) ws.T_Manager.waitPIMTenderProcessing(tender_id, null, amount, true, ws);
        } catch (Exception e) {
            MainElvis.logger.logException(e);
        }

        // Reached after normal completion or a caught exception, but not by the early returns
        // above.
        Scale.setMute(false);
        return(ret_code);
    }
    
}
