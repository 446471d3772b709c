/*
 * Runs the checkout payment phase of a transaction. The constructor opens the tender dialog, then
 * loops: it reads the user's tender choice, checks the amount, hands it to the matching Payment
 * routine and redraws the dialog, until the balance plus rounding reaches zero, the user steps
 * back to sales, the transaction is voided or the session stops. A negative balance is settled
 * first as a refund, by selling a refund voucher item or by closing with cash. sendTenderList has
 * to run before performSplitPayment, because the tender list it builds is where splitTenderId is
 * set. excludeAmount and forceAmount are recomputed by calcTenderExclusions for each selection and
 * then read by the loop and by inputValidation.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import catalina.Catalina;
import catalina.Coupon;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.User;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.PaymentDetails;
import peldeTra.PaymentLog;
import peldeTra.TenderDetails;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

/**
 * The constructor runs the whole payment session loop. The other methods are helpers it calls,
 * plus three public ones (getMultipleTndAmountSum, askCustomerId, askCustomerData) that act on the
 * Sam_2 they are given.
 */
public class TenderHandling implements MsgConstants {
    
    /**
     * These are net line values of the cart items bound to the selected tender: NOTALLOWED lines
     * add to excludeAmount and FORCE lines add to forceAmount. Both are reset at every
     * calcTenderExclusions call. A positive excludeAmount lowers toPay, and a positive forceAmount
     * replaces toPay outright.
     */
    private int excludeAmount, forceAmount;
    /**
     * Holds the tender records last read by InitTenderArray. It is reloaded every time the dialog
     * is built, so it follows whatever T_Manager holds at that moment.
     */
    private TenderRecord[] allTenders;
    /**
     * Set by InitTenderArray from the SPLIT-PAYMENT tender record and read by performSplitPayment.
     * It keeps its default of 0 until a tender list containing such a record has been built.
     */
    private int splitTenderId;
    /**
     * Filled by the first askCustomerData prompt and passed to handleCash. It is cleared after
     * each tender that does not complete the transaction, so the next tender does not reuse it.
     */
    private String szCustomerData = null;
    /**
     * Filled by the second askCustomerData prompt, and only for FINANCIAL, FINANZIAMENTO and
     * CHEQUE tenders. Cheque data is cut to 20 characters before it is stored here.
     */
    private String szAccountData = null;
    /**
     * Refreshed from PIM on every sendTenderList call. It is shown next to the celiac amount only
     * while scontrinoInChiaro is set.
     */
    private int bolliniFromReceipt = 0;
    /**
     * Set to the negated balance due when a refund is closed, and by sellRefundItem to the summed
     * voucher reward where there is one. Both refund closing paths use it as the amount to give back.
     */
    private int refundTotalAmount = 0;

    /**
     * Returns only when the session ends. That happens after completion, a step back to sales, a
     * void, a failed EFT lock, a failed refund close, an empty cart, or when ws reports it has
     * stopped.
     */
    public TenderHandling(Sam_2 ws){
        
        int tndId = 0, inputAmt = 0;
        String tndGroup;
        boolean voidPaymentLine = false;
        boolean forceOpenPaymentDialog = false;
        
        // A negative balance due means a refund. Offline refunds first collect customer details.
        // If the refund cannot be closed, the session ends here. If it is closed, control falls
        // through to the normal flow below.
        if (ws.T_Manager.getBalanceDue() < 0) {
            if (ws.T_Manager.isOfflineRefundXct()) {
                ws.returnItem.askForCustomerDetails(ws);
            }
            boolean voucherDone = closeRefundXactWithVoucherOrCash(ws);
             if(!voucherDone){
                 SamMain.logger.warning("Something went wrong with closing of Refund transaction");
            return;
            }
        }

        // With no items sold and none voided there is nothing to settle, so the session ends
        // before the dialog ever opens.
        if (ws.T_Manager.getItemCount() == 0 && ws.T_Manager.getItemVoidedCnt() == 0) {
            return;
        }
        
        int language = ws.lh.getStoreLangFromDb(ws.Store_id);
        // The negative tender set is used while the balance is negative and either RT is not
        // configured or cash RT refunds are allowed. The condition reduces to !RT ||
        // allowCashRTRefund. Every other case gets the full tender set.
        if (ws.T_Manager.getBalanceDue() < 0 && (!ws.isRTConfigured()
                || ws.isRTConfigured() && Parms.allowCashRTRefund)) {
            ws.T_Manager.getAllDefinedNegativeTenders(ws, language);
        } else {
            ws.T_Manager.getAllDefinedTenders(ws, language);
        }

        ws.T_Manager.setPaymentInProgress(true);
        // This first call opens the dialog (update=false). Through InitTenderArray it also records
        // splitTenderId, which performSplitPayment reads on the next lines.
        sendTenderList(false,ws);
        
        if (ws.T_Manager.isXctWithSplitPayment()) {
            // Adds the VAT split tender before the user picks anything. The redraw that follows
            // uses update=true, so the new payment line shows in the payments log.
            performSplitPayment(ws);
            sendTenderList(true,ws);
        }

        // The scanner stays off while paying. It is switched back on at the step-back exit, in
        // voidAllPartialPayments and in isVoidCurrentPerformed. The status listener receives this
        // instance and is stopped at completion, at step back and in voidAllPartialPayments.
        Scanner.enable(ws, false);
        Glory.startStatusListener(this, ws);
        if (Parms.useBeacon && Glory.isBusy && ws.getDeviceType() == 20) {
            SamMain.logger.warning("Attempt to pay with Glory but it is BUSY!!!!");
            ws.guiHandler.speechHandler.say(ws.lh.getMsg(51476, 0));
        }

        // Each pass waits for one of four GUI commands and handles one tender request. A continue
        // starts a fresh wait. The loop ends by break at completion, by return on the exits
        // described below, or when ws reports it has stopped.
        do {
            String waitFor[] = {"ID_SELECTED", "VOID_ALL", "CMD_ASK_SUPERVISOR_MODE", "GENERIC_INPUT"};

            int ticketQty = -1;

            // Cleared on every round. It is set again further down only when the user actually
            // typed an amount.
            ws.T_Manager.setbUserInput(false);
             
            ws.waitSync.execute(waitFor, false);

            // VOID_ALL voids the payments and the transaction. If isVoidCurrentPerformed refuses
            // (no authorisation, a non-voidable tender, or the user answers no), the loop simply
            // waits again.
            if ("VOID_ALL".equalsIgnoreCase(ws.waitSync.getCommand())) {

                if (isVoidCurrentPerformed(ws)) {
                    return;
                } else {
                    continue;
                }
            }

            // A missing or non-numeric TndAmt becomes 0, which the code below treats as "no amount
            // typed". NumberFormatException is a subclass of IllegalArgumentException, so this one
            // catch covers both cases.
            try {
                inputAmt = Integer.parseInt(ws.jsonFactory.getParmsString("TndAmt"));
            } catch (IllegalArgumentException e) {
                BaseElvis.logger.warning("Missing TndAmt JSON field, assume value 0");
                inputAmt = 0;
            }

            try {
                // A missing TndId becomes -1, which the code below treats as a step back to sales.
                // A tender excluded from the operator's profile needs another operator. If none is
                // given, or that operator's group is also excluded, the same dialog is shown, the
                // list is redrawn and the loop restarts.
                tndId = Integer.parseInt(ws.jsonFactory.getParmsString("TndId"));
                BaseElvis.logger.info("Tender TYPE ID selected by user is: " + tndId);
                if (ws.checkOperatorAuth.checkTenderExcludedFromProfile(tndId, ws.operatorLogIn.getGroup(), ws) == 1) {
                    User u = ws.checkOperatorAuth.askOperator(ws);
                    if (u == null) {
                        ws.dialogMsg(ws.lh.getMsg(3320, 0), ws.lh.getMsg(100046, 0), "notfound.png");
                        ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                        sendTenderList(true, ws);
                        BaseElvis.logger.severe("Operator not found OR operation aborted!!");
                        continue;
                    } else if (ws.checkOperatorAuth.checkTenderExcludedFromProfile(tndId, u.groupid, ws) == 1) {
                        ws.dialogMsg(ws.lh.getMsg(3320, 0), ws.lh.getMsg(100046, 0), "notfound.png");
                        ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                        sendTenderList(true, ws);
                        BaseElvis.logger.severe("Operators provided are not authorized to use this tender: " + tndId);
                        continue;
                    }
                }
            } catch (IllegalArgumentException e) {
                BaseElvis.logger.severe("Missing or NULL TndId JSON field go back to cart");
                tndId = -1;
            }
         
            BaseElvis.logger.info("SONO USCITO CONTINUO COL PAGAMENTO ---");
            if (tndId == -1) {
                BaseElvis.logger.warning("User wants to step back to sales. Selection is: "+tndId);
            }
            BaseElvis.logger.info("SONO USCITO CONTINUO COL PAFAMENTO ---2222");
            try {

                // When Void is true, the request removes the payment line at Index instead of
                // adding a new tender.
                voidPaymentLine = ws.jsonFactory.getParmsBoolean("Void");
            } catch (IllegalArgumentException e) {
                BaseElvis.logger.warning("Missing Void JSON field");
                voidPaymentLine = false;
            }
            BaseElvis.logger.info("Tender ID selected by user is: " + tndId + " inputAmt " + inputAmt + " voidPaymentLine " + voidPaymentLine);

            if (voidPaymentLine) {
                int voidIndex = -1;
                boolean voidLine;
                try {
                    voidIndex = Integer.parseInt(ws.jsonFactory.getParmsString("Index"));
                } catch (IllegalArgumentException e) {
                    BaseElvis.logger.warning("Missing Index JSON field");
                    voidIndex = -1;
                }
                // A missing Index leaves -1 and nothing happens. Otherwise the user must confirm,
                // and the tender type stored at that index decides, through isTenderVoidable,
                // whether the line may go.
                if (voidIndex != -1) {
                    voidLine = ws.AreYouSure(ws.lh.getMsg(50000, 0),
                            ws.lh.getMsg(50001, 0));
                    if (voidLine) {
                        if (!isTenderVoidable(ws.T_Manager.tenderArray[voidIndex].tender_type, ws)) {
                            BaseElvis.logger.warning("Attempt of Voiding Tender ID " + tndId + " at index " + voidIndex + " refused ! Tender type is " + ws.T_Manager.tenderArray[voidIndex].tender_type);
                        } else {
                            BaseElvis.logger.info("^^^^^^^^^^^^^ Voiding Tender ID " + tndId + " index " + voidIndex);
                            boolean entryVoided = ws.T_Manager.voidTenderEntry(voidIndex);
                            if (entryVoided) {
                                // The amount checked here is the one still recorded for tndId from
                                // the request, not for the voided entry's own id. When it is zero
                                // or less, PIM receives the voiding call for that id.
                                int tndAmount = ws.T_Manager.getTndAmount(tndId);
                                if (tndAmount <= 0) {
                                    ws.T_Manager.waitPIMTenderProcessing(tndId, null, 0, true, ws);
                                }
                               
                            }
                            sendTenderList(true, ws);
                        }
                    }
                }
            } else {
                BaseElvis.logger.info("SONO ID SELECTEDDD ---"+tndId);
                if (tndId
                        == //-1 means that the user selected to step back to sale state
                        -1) {
                    // The direct exit is taken only while the balance due is not below the running
                    // total net of all discounts. In any other case the tenders already recorded
                    // must first pass isAllowedToGoBackToSales and be voided.
                    if (ws.T_Manager.getBalanceDue() >= ws.T_Manager.getRunningTotal() - ws.T_Manager.getAllDiscount()) {
                        ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);

                        //payment abandoned with step back command: current transaction data must be reinitialized
                        if (ws.T_Manager.originalPluA.size() != 0) {
                            // The cart data is reset only when originalPluA holds entries. A
                            // RemoteException is only logged, and the exit goes on regardless.
                            try {
                                ws.T_Manager.setRoundTotal(0);
                                ws.T_Manager.resetAll(false, true);
                                ws.T_Manager.cleanCart(false, true, ws);
                            } catch (RemoteException e) {
                                BaseElvis.logger.severe("Error resetting transaction data!!!");
                            }

                        }

                        // If the step back arrived together with CMD_ASK_SUPERVISOR_MODE, the
                        // supervisor prompt opens now. The stored command is cleared so that the
                        // next wait does not see it again.
                        String lastCommand = ws.waitSync.getCommand();
                        if (lastCommand != null) {
                            if ("CMD_ASK_SUPERVISOR_MODE".equalsIgnoreCase(lastCommand)) {
                                ws.supervisor.promptForSupervisor();
                            }
                            ws.waitSync.setCommand(null);
                        }
                        // Exit cleanup: the status listener stops, the scanner comes back on, the
                        // global payment flag drops, pld recording resumes, and the
                        // refund-closed-with-cash mark is reset.
                        Glory.stopStatusListener();
                        Scanner.enable(ws, true);
                        Sam_2.samPaymentInProgress = false;
                        ws.script.pldRecordingSet(true);
                        ws.T_Manager.setRefundClosedWithCash(false);
                        return;
                    }
                    BaseElvis.logger.info("Before to step back to Sales. BalanceDue = " + ws.T_Manager.getBalanceDue() + ", RunningTotal = " + ws.T_Manager.getRunningTotal() + ", AllDiscount = " + ws.T_Manager.getAllDiscount());
                    // If any remaining partial payment cannot be voided, or the user declines, the
                    // warning is logged and the loop continues with the transaction still open.
                    if (isAllowedToGoBackToSales(ws)) {
                        if (voidAllPartialPayments(ws)) {
                            return;
                        }
                        BaseElvis.logger.warning("It is NOT possible to void all tenders. Transaction MUST be completed!");
                    }
                } else {

                    // keep a margin of 3 payment lines below the limit of 50 tenders
                    if (ws.T_Manager.getTenderCount() >= 50 - 3 && (inputAmt < ws.T_Manager.getBalanceDue())) {
                        // For example, with 47 recorded lines and a balance of 1000, a typed 400
                        // is refused. An amount of at least 1000 still passes. An untyped amount
                        // (0) is refused here as well, because 0 is below the balance.
                        ws.dialogMsg(ws.lh.getMsg(50004, 0), ws.lh.getMsg(50005, 0), "notfound.png");
                        ws.waitSync.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                    } else {
                        int discountedAmt = -1;
                         int result = -2;
                        // An unknown tender id gives a null group. The error is logged and no
                        // branch runs, so the loop waits for the next choice.
                        tndGroup = ws.T_Manager.getSzTenderType(tndId);
                        if (tndGroup == null) {
                            SamMain.logger.severe("Missing tender type for tender ID " + tndId);
                        } else if (ws.T_Manager.getInputNotAllowed(tndId) && inputAmt != 0) {
                            //amount input not allowed for this tender
                            ws.dialogMsg(ws.lh.getMsg(50006, 0), ws.lh.getMsg(50007, 0), "notfound.png");
                            ws.waitSync.execute("GENERIC_INPUT", false);
                            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                            inputAmt = 0;
                        } else if (ws.T_Manager.getBalanceDue() > 0
                                && !ws.T_Manager.getChangeAllowed(tndId)
                                && inputAmt > ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) {
                            //verify that the input amount is not higher than required
                            ws.dialogMsg(ws.lh.getMsg(50008, 0), ws.lh.getMsg(50009, 0), "notfound.png");
                            ws.waitSync.execute("GENERIC_INPUT", false);
                            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                            SamMain.logger.warning("Check change NOT allowed redraw tender list...");
                            inputAmt = 0;
                            sendTenderList(true, ws);
                        } else {
                            // Any amount already recorded for this tender is voided in PIM first,
                            // so the new entry replaces it instead of adding to it.
                            int tndAmount = ws.T_Manager.getTndAmount(tndId);
                            if(tndAmount != 0) {
                                SamMain.logger.info("tndId "+tndId+" tndGroup "+tndGroup+" voiding amount already paid "+tndAmount);
                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, 0, true, ws);
                            }
                            // Must run before toPay is computed, because both adjustments below
                            // read the fields it fills.
                            calcTenderExclusions(tndId, ws);
                            
                            // Example: balance 1000 and excludeAmount 430 give toPay 570. A
                            // positive forceAmount of 300 would give 300 whatever the exclusion.
                            // When the balance is not positive, toPay stays equal to it.
                            int toPay = ws.T_Manager.getBalanceDue();
                            if (toPay > 0) {
                                SamMain.logger.finest("^^^^^^ > Balance Due before exclusion " + toPay);
                                if(excludeAmount > 0) {
                                    toPay = toPay - excludeAmount;
                                }
                                
                                if(forceAmount > 0) {
                                    toPay = forceAmount;
                                }
                                
                                // A toPay of 0 means the whole due amount is excluded from this
                                // tender. A dialog says so and the loop restarts.
                                if (toPay == 0) {
                                    ws.dialogMsg(ws.lh.getMsg(50010, 0), ws.lh.getMsg(50011, 0), "notfound.png");
                                    ws.waitSync.execute("GENERIC_INPUT", false);
                                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                                    continue;
                                } 
                                SamMain.logger.finest("^^^^^^ > Balance Due AFTER exclusion/force " + toPay+" exclude: "+excludeAmount+" forced: "+forceAmount);
                            }
                            
                            // CASHMOBILE VALIDATION
                            if (tndGroup.equals("CASHMOBILE") && ws.cashMobileNik == null) {
                                ws.dialogMsg(ws.lh.getMsg(86, 0), ws.lh.getMsg(87, 0), null);
                                ws.waitSync.execute("GENERIC_INPUT", false);
                                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                            } else {
                               
                                BaseElvis.logger.info("amountttO --- " + inputAmt);
                                
                                int tenderDiscount;
                                // A partial payment sends the typed amount to PIM. With input 2000
                                // and a tender discount of 100, discountedAmt is 1900. Otherwise
                                // the full balance is sent, and discountedAmt becomes that balance
                                // when a discount came back, or 0 when none did.
                                if (inputAmt > 0 && inputAmt < ws.T_Manager.getBalanceDue()) { //handle partial payment 
                                    tenderDiscount = ws.T_Manager.waitPIMTenderProcessing(tndId, tndGroup, inputAmt, false, ws);
                                    discountedAmt = inputAmt - tenderDiscount; 
                                }else{
                                    tenderDiscount = ws.T_Manager.waitPIMTenderProcessing(tndId, tndGroup, ws.T_Manager.getBalanceDue(), false, ws);
                                    if(tenderDiscount>0){
                                        discountedAmt = ws.T_Manager.getBalanceDue();
                                    }else{
                                        discountedAmt = 0;
                                    }
                                }
                                SamMain.logger.infoFlush("*** tndId "+tndId+" tndGroup "+tndGroup+" inputAmt "+inputAmt+" tenderDiscount "+tenderDiscount+" discountedAmt "+discountedAmt);  
                                boolean proceedWithPayment = false;
                                // A non-zero tender discount must be accepted. Declining sends the
                                // voiding call with amount 0 and restarts the loop.
                                if (tenderDiscount != 0) {
                                    String szDiscTitle = ws.lh.getMsg(51392, 0) + " \u20ac " + ws.formatCurrency.getFormatted(tenderDiscount) + " " + ws.T_Manager.getTndDefaultDescr(tndId);
                                    String szDiscQuestion = ws.lh.getMsg(51460, 0) + " \u20ac " + ws.formatCurrency.getFormatted(discountedAmt) + "?"; 
                                    proceedWithPayment = ws.AreYouSure(szDiscTitle, szDiscQuestion);
                                    if (!proceedWithPayment) {
                                        ws.T_Manager.waitPIMTenderProcessing(tndId, tndGroup, 0, true, ws);
                                        continue;
                                    }
                                }
                                if (inputAmt != 0) {
                                    ws.T_Manager.setbUserInput(true);
                                }

                                // For device type 17 or NOTPAID, the amount is always asked for.
                                // Otherwise an untyped amount on a tender without forced entry
                                // takes the whole balance.
                                if (ws.getDeviceType() != 17 && !"NOTPAID".equalsIgnoreCase(tndGroup)) {
                                    if (!ws.T_Manager.getForceAmountEntry(tndId) && inputAmt == 0) {
                                            inputAmt = ws.T_Manager.getBalanceDue();
                                    }
                                } else { //AddNewTender
                                    inputAmt = askUserInput(toPay, tndGroup, ws);

                                    // -1 means the user aborted the prompt. The tender is voided
                                    // in PIM and the dialog redrawn.
                                    if (inputAmt == -1) {
                                        ws.T_Manager.waitPIMTenderProcessing(tndId, tndGroup, 0, true, ws);
                                        sendTenderList(true, ws);
                                        
                                        continue;
                                    }
                                    // amounts above 1000000 carry the ticket quantity in the millions
                                    if (inputAmt > 1000000) {
                                        // For example, 3000850 gives ticketQty 3 and a single
                                        // value of 850, so the amount becomes 2550.
                                        ticketQty = inputAmt / 1000000;
                                        inputAmt = inputAmt % 1000000; //single ticket value
                                        SamMain.logger.info("Ticket QTY = " + ticketQty + " - Single Ticket Value = " + inputAmt);
                                        inputAmt = inputAmt * ticketQty;
                                        SamMain.logger.info("Total paid with Ticket = " + inputAmt);
                                    }
                                }
                                int giftitemcode = ws.T_Manager.getGiftItemType();
                                SamMain.logger.info("ARTICOLO  GiFTITEM : " + giftitemcode);
                                // A zero amount is refused only when all four conditions hold:
                                // gift item code not 11, not home delivery, and forced entry for
                                // this tender.
                                if (inputAmt == 0 && giftitemcode != 11 && !ws.isHomeDelivery(ws.device_id.devicetype) && ws.T_Manager.getForceAmountEntry(tndId)) { //handle empty input amount -> not valid
                                    ws.T_Manager.waitPIMTenderProcessing(tndId, tndGroup, 0, true, ws);
                                    ws.dialogMsg(ws.lh.getMsg(50012, 0), ws.lh.getMsg(50013, 0), "notfound.png");
                                    ws.waitSync.execute("GENERIC_INPUT", false);
                                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                                } else {
                                    int amountToPay;
                                    // Order of choice: tenders that forbid input pay the balance;
                                    // otherwise a positive discountedAmt wins; otherwise the typed
                                    // amount; otherwise the balance. Math.abs makes refund
                                    // balances positive.
                                    if (ws.T_Manager.getInputNotAllowed(tndId)) {
                                        amountToPay = ws.T_Manager.getBalanceDue();
                                    } else {
                                       if(discountedAmt > 0){
                                          amountToPay =  discountedAmt;
                                       }else{
                                        amountToPay = inputAmt != 0 ? inputAmt : ws.T_Manager.getBalanceDue();
                                       }
                                    }
                                    amountToPay = Math.abs(amountToPay);
                                    // Checks run only for a positive balance, so refund payments
                                    // skip them. A refusal voids the tender in PIM and restarts
                                    // the loop.
                                    if (ws.T_Manager.getBalanceDue() > 0) {
                                        boolean res = inputValidation(tndId, amountToPay, tndGroup, toPay, ws); //all check regarding tender input are done here
                                        if (!res) {
                                            SamMain.logger.info("^^^^^^ > inputValidation returns false");
                                            ws.T_Manager.waitPIMTenderProcessing(tndId, null, 0, true, ws);
                                            continue;
                                         
                                        }
                                    }
                                    // Ticket-type groups are refused when getMaxTicketAmount
                                    // allows nothing for this amount. The celiac EFT group is
                                    // refused when there is no celiac amount.
                                    if(("NOTPAID".equalsIgnoreCase(tndGroup) || "UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tndGroup) || "UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tndGroup)) && ws.T_Manager.getMaxTicketAmount(amountToPay) == 0
                                            || "WINEPTS_CELIACHIA".equalsIgnoreCase(tndGroup) && ws.T_Manager.getCeliacAmount(false) == 0){
                                        ws.dialogMsg(ws.lh.getMsg(51708, 0) + "!", ws.lh.getMsg(51861, 0) + "  "+ws.T_Manager.getTndDefaultDescr(tndId), "notfound.png");
                                        ws.waitSync.execute("GENERIC_INPUT", false);
                                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                                        ws.T_Manager.waitPIMTenderProcessing(tndId, null, 0, true, ws);
                                        continue;
                                    }
                                   // Online items must all be confirmed before any payment routine
                                   // runs. If any is not, the tender is voided in PIM.
                                   boolean _confirmResult = OnlineItemConfirm.confirmAll(ws); 
                                   if(!_confirmResult){
                                       ws.T_Manager.waitPIMTenderProcessing(tndId, null, 0, true, ws);
                                       continue;
                                   }

                                    SamMain.logger.infoFlush("^^^^^^ Starting Payment phase for tender Group: " + tndGroup);
                                    Payment payment = new Payment();
                                    // Each case sets result from its routine where it assigns one.
                                    // Only a result of 0, together with a zero balance plus
                                    // rounding, ends the loop below. A case that leaves result
                                    // alone keeps the -2 set above.
                                    switch (tndGroup) {
                                        case "E-COMMERCE":
                                        case "CASH":
                                        case "NOTPAID":
                                        case "INSTALLMENT":
                                        case "PARTNERCARD":
                                        case "FINANZIAMENTO":
                                        case "INDUSTRYVOUCHER":
                                        case "BONIFICO":
                                        case "FINANCIAL":
                                        case "CASH_LIKE":
                                        case "CHEQUE":
                                        case "BITCOIN":
                                        case "INTERNAL":
                                        case "CENTAX":
                                        case "MANEFT":
                                        case "SPECIALCARD":
                                            
                                            if ("NOTPAID".equalsIgnoreCase(tndGroup)) {
                                                // For NOTPAID, the amount handed over is capped by
                                                // getMaxTicketAmount rather than taken as
                                                // amountToPay.
                                                int allowedAmt = ws.T_Manager.getMaxTicketAmount(amountToPay);
                                                result = payment.handleCash(tndId, tndGroup, allowedAmt, ticketQty, szCustomerData, szAccountData, ws);
                                            } else {
                                                result = payment.handleCash(tndId, tndGroup, amountToPay, ticketQty, szCustomerData, szAccountData, ws);
                                            }

                                            break;

                                        case "EURECART_ORDER_CLOSE":
                                            // result is not assigned here, so it keeps -2. The
                                            // completion test below therefore does not fire in
                                            // this pass.
                                            payment.handleEureCartOrder(tndId, tndGroup, amountToPay, ticketQty, szCustomerData, szAccountData, ws);
                                            break;
                                       
                                        case "CREDIT":
                                         // Under the AMACRAI interface an account number is asked
                                         // for and the payment is authorised. The auth code and
                                         // account number go to handleCash with the "LOYALTYCARD"
                                         // tag. An abort or a null code voids the tender in PIM.
                                         if("AMACRAI".equalsIgnoreCase(Parms.creditInterfaceName)){
                                            CustAccount _ca = new CustAccount(ws);
                                             boolean ask = _ca.askAccountNumber(true); //card number validation call
                                             if(!ask) {
                                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, 0, true, ws);
                                                continue;
                                             }
                                             String _authCode = _ca.payment(amountToPay);
                                            
                                             if (_authCode !=null) {
                                                result = payment.handleCash(tndId, tndGroup, amountToPay, 0, "LOYALTYCARD", _ca.accountNo, _authCode, ws);
                                            } else {
                                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, 0, true, ws);
                                                continue;
                                            }

                                        }else{    
                                        // In the other credit path, the customer must exist and
                                        // toPay must fit in limit minus balance. The question
                                        // shows toPay and the remaining room, while a YES pays
                                        // amountToPay. A NO leaves result at -2.
                                        int creditresp = checkCreditPaymentAllowed(toPay, ws) ;
                                        if(creditresp!= -1){
                                        Customer customer = ws.T_Manager.customerArray.get(0);
                                        int creditLimit = customer.getSystemCampaignCreditLimit(customer.counters);
                                        int creditBalance = customer.getSystemCampaignCreditBalance(customer.counters);    
                                        
                                        JsonObjectNodeBuilder parmcredit
                                                = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51323, 0)),
                                                    new ParmVal("Question", ws.lh.getMsg(51324, 0)
                                                             + ws.formatCurrency.getFormatted(toPay)
                                                             + ws.lh.getMsg(51347, 0)
                                                             + ws.formatCurrency.getFormatted(creditLimit - creditBalance) + "\u20ac"),
                                                    new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
                                                    new ParmVal("NoLabel", ws.lh.getMsg(298, 0)));
                                        ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parmcredit, null, null, 0, ws);
                                         
                                        String answercredit = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                                        SamMain.logger.info("Risposta del Customer : " + answercredit);
                                        ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);
                                        if (answercredit.equalsIgnoreCase("YES")) { 

                                            result = payment.handleCash(tndId, tndGroup, amountToPay, 0, szCustomerData, szAccountData, ws);

                                        } 
                                         }  
                                        } 
                                            break;
                                       
                                        case "FIDELITY_POINT":
                                            // Only the points value in money, not amountToPay,
                                            // goes to handleCash. A NO resets the converted points
                                            // and voids the tender in PIM.
                                            int ptsConvertedInAmt = checkPointPaymentAllowed(tndId, ws); //return -1 if payment not allowed
                                            BaseElvis.logger.info("Tender ID for FIDELITY_POINT: " + tndId + " Amount to pay with points: " + ptsConvertedInAmt);
                                            if (ptsConvertedInAmt != -1) {
                                                JsonObjectNodeBuilder parmpoint
                                                        = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51322, 0)),
                                                                new ParmVal("Question",
                                                                        ws.lh.getMsg(51590, 0) + ws.formatCurrency.getFormatted(ptsConvertedInAmt) + ws.lh.getMsg(51591, 0) + ws.formatCurrency.getFormatted(toPay)),
                                                                new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
                                                                new ParmVal("NoLabel", ws.lh.getMsg(298, 0)));
                                                ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parmpoint, null, null, 0, ws);
                                                String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);

                                                SamMain.logger.info("Customer choice: " + answer);
                                                ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);

                                                if (answer.equalsIgnoreCase("YES")) {
                                                    result = payment.handleCash(tndId, tndGroup, ptsConvertedInAmt, 0, szCustomerData, szAccountData, ws);
                                                } else {
                                                    ws.T_Manager.setPtsConvertedInMoney(0);
                                                    ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                                }
                                            } else {
                                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                            }
                                            break;

                                        case "CASHMOBILE":
                                            try {
                                                // A routine result of -1 voids the tender in PIM. A
                                                // RemoteException is only logged and leaves result
                                                // unchanged.
                                                result = payment.handleCashMobile(tndId, amountToPay, ws);
                                                if (result == -1) {
                                                    ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                                }
                                               
                                            } catch (RemoteException e) {
                                                MainElvis.logger.logException(e);
                                            }
                                            break;

                                        case "DIGITALCOUPON":
                                            
                                            // On -1 the voiding call goes out with amount 0 rather
                                            // than the amount asked.
                                            result = payment.handleDigitalCoupon(tndId, tndGroup, amountToPay, ticketQty, szCustomerData, szAccountData, ws);
                                            if (result == -1) {
                                                amountToPay = 0;
                                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                            }
                                            break;

                                        case "COVERFLEX":
                                            result = new CoverflexPayment(payment, ws).execute(tndId, amountToPay);
                                            break;

                                        case "SATISPAY":
                                            result = payment.handleSatispay(tndId, amountToPay, ws);
                                           
                                            break;

                                        case "CCARD":
                                        case "CCARD88":
                                        case "BANCOMAT88":
                                        case "CONAD_CARD_STANDARD":
                                        case "CONAD_CARD88":
                                        case "CONAD_GIFT_CARD":
                                        case "WINEPTS_CONAD_CARD":
                                        case "WINEPTS_CELIACHIA":
                                            int amountToPayEFT;
                                            // The celiac EFT group pays at most the celiac amount.
                                            // With amountToPay 3000 and celiac 1800, the terminal
                                            // is asked for 1800.
                                            if (tndGroup.equalsIgnoreCase("WINEPTS_CELIACHIA")) {
                                                if(amountToPay < ws.T_Manager.getCeliacAmount(false)){
                                                amountToPayEFT = amountToPay;
                                                }else 
                                               amountToPayEFT = ws.T_Manager.getCeliacAmount(false);
                                            } else {
                                                amountToPayEFT = amountToPay;
                                            }

                                            MainElvis.logger.info("Going to lock JHIM for EFT Payment... to pay: " + amountToPayEFT);
                                            
                                            // The lock is requested with 600. On failure the
                                            // dialog closes, the tender is voided and the whole
                                            // session returns. The lock is released at the
                                            // completion test below.
                                            if (!Lock.GetLock(ws, 600)) {
                                                ws.waitSync.execute("GENERIC_INPUT", false);
                                                MainElvis.logger.info("Lock JHIM failed, close PAYMENT Dialog...");
                                                ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);
                                                MainElvis.logger.info("Lock JHIM failed, send void tender to PIM...");
                                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);

                                                return;
                                            }
                                            try {
                                                // The scale is muted for the length of the EFT call
                                                // and unmuted afterwards, in the catch as well. Any
                                                // non-zero result voids the tender in PIM with
                                                // amountToPay.
                                                Scale.setMute(true);
                                                result = payment.handleEft(tndId, amountToPayEFT, tndGroup, ws);
                                                EftResp.setInsideEFTxact(false);
                                                if (result != 0) {
                                                    ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                                }
                                               
                                            } catch (RemoteException e) {
                                                MainElvis.logger.logException(e);
                                                Scale.setMute(false);
                                                
                                            }
                                            Scale.setMute(false);

                                            break;

                                        case "GIFTCARD":
                                            
                                            // The card number is read before payment. Card type 17
                                            // selects handleArgGiftCard and any other type selects
                                            // handleGiftCard. Any exception is logged, leaving
                                            // result as it was.
                                            int giftCardAmt = amountToPay;
                                           
                                            SamMain.logger.info("Gift amount is " + giftCardAmt);

                                            GiftCard _giftCard = new GiftCard();
                                            _giftCard.getGiftCardNumber(ws);
                                            try {
                                                if(_giftCard._cardType == 17){
                                                    result = payment.handleArgGiftCard(tndId, _giftCard, giftCardAmt, tndGroup, ws);
                                                }else{
                                                    result = payment.handleGiftCard(tndId, _giftCard, giftCardAmt, tndGroup, ws);
                                                }
                                                if (result == -1) {
                                                   ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                                                    amountToPay = 0;
                                                    ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                                   
                                                }
                                            } catch (Exception e) {
                                                MainElvis.logger.logException(e);
                                            }
                                            break;

                                        case "CASHMANAGEMENT":
                                            // On failure the tender is voided in PIM.
                                            // forceOpenPaymentDialog is set unless the changer
                                            // reports both cancel flags.
                                            result = payment.handleCashManagement(tndId, amountToPay, ws);
                                            if (result == -1) {
                                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                                if(Glory.isCancelOK() && Glory.isCancelTransaction()){
                                                    forceOpenPaymentDialog = false;
                                                }else{
                                                     forceOpenPaymentDialog = true;
                                                }
                                            }
                                            break;

                                        case "RETURN_VOUCHER":
                                            try {
                                                // Both -1 and -2 from the voucher routine void the
                                                // tender with amount 0.
                                                result = payment.handleReturnVoucher(tndId, tndGroup, false, ws);
                                                if (result == -1 || result == -2) {
                                                    amountToPay = 0;
                                                    ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                                   
                                                }
                                               
                                            } catch (RemoteException e) {
                                                MainElvis.logger.logException(e);
                                            }
                                            break;

                                        case "UPB_PAPER_MEAL_SERVICE":
                                            // The paper service gets two caps computed from the
                                            // same amount, getMaxTicketAmountDemat and
                                            // getMaxTicketAmount.
                                            result = payment.handleUPBPaperMealService(tndId, tndGroup, ws.T_Manager.getMaxTicketAmountDemat(amountToPay), ws.T_Manager.getMaxTicketAmount(amountToPay), ws);
                                            if (result == -1) {
                                                amountToPay = 0;
                                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                            }
                                            
                                            break;

                                        case "UPB_ELECT_MEAL_SERVICE":
                                            result = payment.handleUPBElectronicMealService(tndId, tndGroup, ws.T_Manager.getMaxTicketAmount(amountToPay), ws);
                                            if (result == -1) {
                                                amountToPay = 0;
                                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                            }
                                            break;

                                        case "CATALINA":

                                            // A barcode is read and validated. A valid coupon
                                            // records its data and pays the coupon value rather
                                            // than amountToPay. An invalid one voids the tender in
                                            // PIM.
                                            Coupon coupon = new Coupon();
                                            coupon.getBarcodeDialog(ws);
                                            coupon.handleCatalinaCoupon(true, ws);
                                            if (coupon.checkCouponAmt(ws, tndId) && coupon.getIsValidCoupon()) {
                                                Catalina.couponData(ws, coupon.getFormattedCode(), coupon.getCouponValue());
                                                result = payment.handleCash(tndId, tndGroup, coupon.getCouponValue(), 0, null, null, ws);
                                            } else {
                                                ws.T_Manager.waitPIMTenderProcessing(tndId, null, 0, true, ws);
                                            }
                                           
                                            break;

                                        default:
                                            // A group with no case is voided in PIM, shown to the
                                            // user and raised as an alert carrying the transaction
                                            // number.
                                            BaseElvis.logger.severe("Invalid tenderGrp: " + tndGroup);
                                            ws.T_Manager.waitPIMTenderProcessing(tndId, null, amountToPay, true, ws);
                                            ws.dialogMsg(ws.lh.getMsg(51342, 0), ws.lh.getMsg(51605, 0) + tndGroup + ws.lh.getMsg(51606, 0), null);
                                            ws.waitSync.execute("GENERIC_INPUT", false);
                                            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                                            BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "Invalid Tender type", "Tender type " + tndGroup + " is not supported!", ws.operator_id, "SAM", ws);
                                            break;
                                    }
                                    // The transaction is finished only when the last routine
                                    // returned 0 and balance plus rounding is zero. Then the
                                    // listener stops, the lock is released, and the break ends the
                                    // loop and the constructor.
                                    if (result == 0 && (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal())== 0) { //transaction completed! -> no more payment needed
                                        Glory.stopStatusListener(); //interrupt Glory (if any) statusListener as it was needed only during tender payment
                                        SamMain.logger.info(">>> Transaction completed! <<<");
                                        Lock.release(this.getClass().getCanonicalName(), ws); 
                                        break;
                                    }
                                    SamMain.logger.info("... go to ask another tender...");

                                    // Customer and account data are cleared before the next tender
                                    // is chosen.
                                    szCustomerData = null;
                                    szAccountData = null;
                                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, "Dialog", "InfoDialogClose", 0, ws);
                                   
                                   // Both branches redraw the dialog. The flag only adds a log
                                   // line and is reset for the next round.
                                   if(forceOpenPaymentDialog){
                                        SamMain.logger.info("Reopening PAYMENT DIALOG after GLORY error...");
                                        sendTenderList(true,ws);// redraw dialog
                                        forceOpenPaymentDialog = false;
                                    }else{
                                        sendTenderList(true,ws);// redraw dialog     
                                    }
                                }

                            }
                        }

                    }
                }

            }
        } while (!ws.isStopped());
    }

    private boolean closeRefundWithCash(Sam_2 ws, int language) {
        // Closes a refund by adding the change tender for refundTotalAmount and ending the
        // transaction, then tells the user the cash amount to hand back. Returns false only on a
        // RemoteException from endOfTransaction.
        TenderRecord tender = new TenderRecord();
        ws.T_Manager.getAllDefinedTenders(ws, language);
        tender = ws.T_Manager.getTenderForChange();
        tender.amount = refundTotalAmount;
        ws.T_Manager.addTender(tender);
        Payment payment = new Payment();
        SamMain.logger.info("Closing REFUND with CASH amount  " + refundTotalAmount);
        try {
            // scontrinoInChiaro is switched off for the duration of endOfTransaction and restored
            // on the normal path. The T_Manager flag records that it was on.
            boolean saveScontrinoChiaro = Parms.scontrinoInChiaro;
            if (Parms.scontrinoInChiaro) {
                Parms.scontrinoInChiaro = false;
                ws.T_Manager.useScontrinoChiaroForBottomLine = true;
            }
            payment.endOfTransaction(false, ws);
            //restore scontrinoInChiaro flag to its configured state
            Parms.scontrinoInChiaro = saveScontrinoChiaro;
        } catch (RemoteException re) {
            SamMain.logger.severe("Remote exception on endOfTransaction " + re.toString());
            return false;
        }
      // The dialog text is fixed in the code and carries the formatted refundTotalAmount.
      ws.dialogMsg("Reso concluso", " Restituire " + ws.formatCurrency.getFormatted(refundTotalAmount) + " in contanti", null);
        return true;
    }

    private boolean closeRefundXactWithVoucherOrCash(Sam_2 ws) {
        // Called from the constructor for a negative balance. It returns true when the refund was
        // closed and false when the session must end.
        int language = ws.lh.getStoreLangFromDb(ws.Store_id);
        // Example: a balance due of -1500 gives refundTotalAmount 1500. sellRefundItem may
        // overwrite it with the voucher reward.
        refundTotalAmount = ws.T_Manager.getBalanceDue() * -1;
        // Short-circuit: sellRefundItem runs only when no refund voucher item is already in the
        // cart.
        if (refundVoucherAlreadySold(ws)
                || !sellRefundItem(ws)) {
            // Under RT the outcome is an error (cash not allowed) or the cash close. Without RT
            // the code falls through to the return voucher tender below, whether or not a voucher
            // item was sold.
            if (ws.isRTConfigured()
                    && !Parms.allowCashRTRefund) {
                ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(139, 0), "notfound.png");
                return false;
            } else if (ws.isRTConfigured()
                    && Parms.allowCashRTRefund) {
                SamMain.logger.info("Going to close REFUND transaction with CASH in RT environment");
                return closeRefundWithCash(ws, language);
            }
        }
        ws.T_Manager.getAllDefinedTenders(ws, language);
        TenderRecord tender = new TenderRecord();
        // Without a return voucher tender definition the refund cannot close. The user sees a
        // dialog and an alert is logged.
        tender = ws.T_Manager.getTenderForReturnVoucher();
        if (tender == null) {
            ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51726, 0), "notfound.png");
            BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "Missing tender for Return Voucher", "Please define it", ws.operator_id, "SAM", ws);
            SamMain.logger.severe("Missing definition of Return Voucher tender. REFUND NOT possible!");
            return false;
        }
        // Under RT the voucher tender carries the refund amount. Otherwise it is added with amount
        // 0.
        if (ws.isRTConfigured()) {
            SamMain.logger.info("RT tender.amount refundTotalAmount: " + refundTotalAmount);
            tender.amount = refundTotalAmount;
        } else {
            tender.amount = 0;
        }
        ws.T_Manager.addTender(tender);
        Payment payment = new Payment();
        try {
            boolean saveScontrinoChiaro = Parms.scontrinoInChiaro;
            if (Parms.scontrinoInChiaro) {
                Parms.scontrinoInChiaro = false;
                ws.T_Manager.useScontrinoChiaroForBottomLine = true;
            }
            payment.endOfTransaction(false, ws);
            //restore scontrinoInChiaro flag to its configured state
            Parms.scontrinoInChiaro = saveScontrinoChiaro;
            SamMain.logger.info("AFTER VOUCHER PRINTING Parms.scontrinoInChiaro " + Parms.scontrinoInChiaro);
        } catch (RemoteException re) {
            SamMain.logger.severe("Remote exception on endOfTransaction " + re.toString());
            return false;
        }
        return true;
    }

    public int getMultipleTndAmountSum(int tenderId, Sam_2 ws) {
        // Sums the amounts of all non-voided tender entries with this id. For example, entries of
        // 300, 200 and a voided 100 give 500. Returns 0 when there are none.
        int tndSum = 0;

        for (int i = 0; i < ws.T_Manager.getTenderCount(); i++) {
            if (!ws.T_Manager.tenderArray[i].bVoided
                    && ws.T_Manager.tenderArray[i].n0_id == tenderId) {
                SamMain.logger.info("looking for n0_id[" + tenderId + "].tenderArray[" + i + "].n0_id[" + ws.T_Manager.tenderArray[i].n0_id + "].amount[" + ws.T_Manager.tenderArray[i].amount + "]");
                tndSum += ws.T_Manager.tenderArray[i].amount;
            }
        }
        SamMain.logger.info("tndSum: " + tndSum);
        return tndSum;
    }

// Verify if the amount of the payment is possible to be used for a credit payment
    private int checkCreditPaymentAllowed(int tot,Sam_2 ws) {

        // Returns 0 when the customer's credit room covers tot and -1 otherwise, after a dialog. A
        // missing customer also gives -1.
        if (!ws.T_Manager.isCustomerDefined()) {
            ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51349, 0), null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

            return -1;
        }

        Customer customer = ws.T_Manager.customerArray.get(0);
        int crdlmt = customer.getSystemCampaignCreditLimit(customer.counters);
        int crdblnc = customer.getSystemCampaignCreditBalance(customer.counters);

        // Example: limit 50000 and balance 30000 leave a room of 20000, so 15000 is accepted and
        // 25000 is refused.
        if (tot <= (crdlmt - crdblnc)) {
           SamMain.logger.info("Credit payment not allowed Limit is " + crdlmt + " balance is " + crdblnc);
            return 0;
        } else {
            ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51352, 0), null); 
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

            SamMain.logger.info("Credit payment " + tot + " over limit " + crdlmt);
            return -1;
        }
      
    }

    private boolean isVoidCurrentPerformed(Sam_2 ws) {
        // The command is checked under its name wrapped in $ signs against the operator's group.
        // If the check fails, the command is cleared and the dialog redrawn so that the loop can
        // wait again.
        if (!ws.checkOperatorAuth.exec("$" + ws.waitSync.getCommand() + "$", ws.operatorLogIn.getGroup(), ws)) {
            SamMain.logger.warning("User is NOT AUTHORIZED to perform " + ws.waitSync.getCommand());
            ws.waitSync.setCommand(null);
            sendTenderList(true, ws);
            return false;
        } else if (!isAllowedToGoBackToSales(ws)){
            ws.waitSync.setCommand(null);
            sendTenderList(true, ws);
            return false;
        }else if (voidPartialPayAndXact(ws)) {
            Scanner.enable(ws, true);
            return true;
        }
        return false;
    }

    private boolean voidAllPartialPayments(Sam_2 ws) {
        String lCurrency;
        int i, e;
        // Returns the user's answer to the first question. Voiding stops with false at the first
        // digital coupon the user declines or the first entry that cannot be voided. Entries
        // voided before that point stay voided.
        boolean voidPartialPayments = ws.AreYouSure(ws.lh.getMsg(82, 0),
                ws.lh.getMsg(83, 0));
        boolean isVoidable = true;
        if (voidPartialPayments) {
            int howMany = ws.T_Manager.getTenderCount();
            int tenderId;
            boolean bVoidDigitalCoupons = false;

            SamMain.logger.info("Start voiding all partial payments before to step back to Sale state...");
            // First pass: each digital coupon tender needs its own extra confirmation before
            // anything is voided. Ids of -1 are skipped.
            for (i = 0; i < howMany; i++) {
                tenderId = ws.T_Manager.getTenderIdByInd(i);
                if (tenderId == -1) {
                    continue;
                }

                if ("DIGITALCOUPON".equalsIgnoreCase(ws.T_Manager.getSzTenderType(tenderId))) {
                    bVoidDigitalCoupons = ws.AreYouSure(ws.lh.getMsg(51638, 0),
                            ws.lh.getMsg(51639, 0));
                    if (!bVoidDigitalCoupons) {
                        return false;
                    }
                }
            }

            // Second pass: each entry is voided in T_Manager and then in PIM, in index order.
            for (e = 0; e < howMany; e++) {
                tenderId = ws.T_Manager.getTenderIdByInd(e);
                if (tenderId == -1) {
                    continue;
                }

                isVoidable = ws.T_Manager.voidTenderEntry(e);
                if (!isVoidable) {
                    SamMain.logger.warning("Tender id " + tenderId + " CANNOT be Voided");
                    return false;
                }
                ws.T_Manager.waitPIMTenderProcessing(tenderId, null, 0, true, ws);
            }
            // Once all entries are voided, vouchers are released, payments and rounding cleared,
            // and the dialog closed. The listener stops and the scanner returns before the net
            // total is shown.
            ws.T_Manager.releaseVouchers(null);
            ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);

            ws.T_Manager.setRoundTotal(0);
            ws.T_Manager.cleanPayments();
            Glory.stopStatusListener();
            Scanner.enable(ws, true);

            lCurrency = ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal());

            // Each of the two texts is padded to width 20, 40 characters in all.
            String cuDisp
                    = String.format("%20s%20s", ws.lh.getMsg(371, 0), lCurrency);
            ws.display2x20.Out(cuDisp, 0, 0, ws);
            Sam_2.samPaymentInProgress = false;
        }
        return voidPartialPayments;
    }

    private boolean isAllowedToGoBackToSales(Sam_2 ws) {
        // Walks the non-voided tender entries. Any EFT-type group blocks the return to sales.
        // Electronic UPB with used vouchers blocks it only when no UPB confirm is pending;
        // otherwise it marks the UPB voucher for voiding.
        int howMany = ws.T_Manager.getTenderCount();
        boolean isAllowed = true;
        for (int e = 0; e < howMany; e++) {
            if (ws.T_Manager.tenderArray[e].bVoided) {
                continue;
            }

            switch (ws.T_Manager.tenderArray[e].tender_type) {
                case "UPB_ELECT_MEAL_SERVICE": {
                    if (UPBRequest.usedVoucher != null && UPBRequest.usedVoucher.size() > 0 && ws.UPBr != null) {
                        if (!ws.T_Manager.needUPBConfirm) {
                            SamMain.logger.warning("UPB Electronic with immediate confirm cannot be voided!");
                            isAllowed = false;
                        } else {
                            ws.UPBr.setVoidElectronicUPB(true); //voiding of UPB elctronic IS POSSIBLE here
                        }
                    }
                    break;
                }

                case "MANEFT":
                case "CCARD88":
                case "BANCOMAT88":
                case "CONAD_CARD_STANDARD":
                case "CONAD_CARD88":
                case "CONAD_GIFT_CARD":
                case "WINEPTS_CONAD_CARD":
                case "WINEPTS_CELIACHIA": {
                    isAllowed = false;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The dialog is shown once, however many entries blocked.
        if (!isAllowed) {
            ws.dialogMsg(ws.lh.getMsg(51640, 0), ws.lh.getMsg(51641, 0), null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            SamMain.logger.warning("EFT partial payment done! Not possible to step back to sales activities!");
        }
        return isAllowed;
    }

    private boolean isTenderVoidable(String tndType, Sam_2 ws) {
        // Card, rounding, electronic UPB and COVERFLEX types cannot be voided; the user sees a
        // dialog and false comes back. Any other type, MANEFT included, returns true.
        String warningMsg = null;
        boolean notAllowed = false;

        switch (tndType) {
            case "CCARD88":
            case "BANCOMAT88":
            case "CONAD_CARD_STANDARD":
            case "CONAD_CARD88":
            case "CONAD_GIFT_CARD":
            case "WINEPTS_CONAD_CARD":
            case "WINEPTS_CELIACHIA": {
                warningMsg = ws.lh.getMsg(51643, 0);
                notAllowed = true;
                break;
            }

            case "ROUNDING":
            case "ARROTONDAMENTO":
            case "ROUNDING_ABS": {
                warningMsg = ws.lh.getMsg(51642, 0);
                notAllowed = true;
                break;
            }

            case "UPB_ELECT_MEAL_SERVICE":
            case "COVERFLEX":
            {
                warningMsg = ws.lh.getMsg(51643, 0);
                notAllowed = true;
                break;
            }
        }
        if (notAllowed) {
            ws.dialogMsg(ws.lh.getMsg(50000, 0), warningMsg, "notfound.png");
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return false;
        }
        return true;
    }

    private int checkPointPaymentAllowed(int tenderid, Sam_2 ws) {
        // Returns the money value of the customer's spendable points, or -1 after a dialog. That
        // happens with no customer, no currency or a zero buy rate on the tender, or points below
        // the minimum.
        Customer customer = null;
        TenderRecord tenderPoint = ws.T_Manager.getTenderRecordById(tenderid);
        int availablePoints = 0;
        int pointsConverted = 0;

        // The customer is fetched before the defined check, so a null customer list leaves
        // customer null until that check returns.
        if (ws.T_Manager.customerArray != null) {
            customer = ws.T_Manager.customerArray.get(0);
        }

        if (!ws.T_Manager.isCustomerDefined()) {
            ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51349, 0), null); 
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

            return -1;
        }
        
        availablePoints = customer.getAvailablePts4Payment(ws.T_Manager.tempBookedPoints);
        SamMain.logger.info("Available Points for Payment: " + availablePoints);
        //check possible conversion points
        if (tenderPoint.n0_currency_id != 0 && tenderPoint.currency != null) {
            if (tenderPoint.currency.n0_buy_rate == 0) {
                ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51350, 0), null); 
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                return -1;
            } else if (availablePoints >= tenderPoint.currency.n0_min_amount) {
                availablePoints = availablePoints / tenderPoint.currency.n0_min_amount;
                ws.T_Manager.setPtsConvertedInMoney(availablePoints);
                pointsConverted = availablePoints / tenderPoint.currency.n0_buy_rate;
                SamMain.logger.info("It is possible to pay: " + ws.formatCurrency.getFormatted(pointsConverted) + " points used: " + availablePoints);
                return pointsConverted;
            } else {
                ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51351, 0), null); 
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                return -1;
            }
        } else {
            ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51350, 0), null); 
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
           return -1;
        }
       
    }

// VAT split payment: the VAT amount of every rate sold is added to the split payment tender and sent to PIM
    private void performSplitPayment(Sam_2 ws) {
        int vatRate, vatAmt;
        TenderRecord tender = new TenderRecord();
        // The VAT table keys are read as integers, so each key must parse or parseInt throws.
        Set<String> s = ws.T_Manager.vatTable.keySet();

        //retrieve split payment tender id
        tender = ws.T_Manager.getTenderRecordById(splitTenderId);
        if (tender != null) {
            Iterator<String> vIterator = s.iterator();
            while (vIterator.hasNext()) {
                String szVatRate = vIterator.next();
                vatRate = Integer.parseInt(szVatRate);
                VatTable v = ws.T_Manager.vatTable.get(szVatRate);
                SamMain.logger.info("Amount sold for VAT " + szVatRate + " is:" + v.amount);
                // The key is divided by 100 first, in integers. A key of 2200 with an amount of
                // 12200 gives a rate term of 22 and a VAT of 12200*22/122 = 2200. Each rate adds
                // to the same record's amount.
                vatAmt = v.amount * (vatRate / 100) / (100 + (vatRate / 100));

                SamMain.logger.info("Calculated vat amount for VAT " + szVatRate + " is:" + vatAmt);
                tender.amount += vatAmt;
            }
            BaseElvis.logger.fine("Split payment amount is = " + tender.amount);
            ws.T_Manager.addTender(tender);
            ws.T_Manager.waitPIMTenderProcessing(tender.n0_id, tender.tender_type, tender.amount, false, ws);
             
        }
    }
	
    private boolean voidPartialPayAndXact(Sam_2 ws) {
        // The user must confirm first; a no returns false and changes nothing. After confirmation,
        // every tender entry is voided, whatever each call returns. VoidAll runs, the dialog
        // closes and the cart data is reset when originalPluA holds entries. A RemoteException
        // there is only logged, and true is still returned.
        int e = 0;
        int howmany = ws.T_Manager.getTenderCount();
        boolean voidXact = ws.AreYouSure(ws.lh.getMsg(70, 0), ws.lh.getMsg(37, 0), "question.png", null);
        if (voidXact == false) {
              return voidXact;
        }

        for (e = 0; e < howmany; e++) {
            ws.T_Manager.voidTenderEntry(e);
        }
        new VoidAll(false,ws);
        ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);
        
        if (ws.T_Manager.originalPluA.size() != 0) {
            try {
                ws.T_Manager.resetAll(false, true);
                ws.T_Manager.cleanCart(false, true, ws);
            } catch (RemoteException e1) {
                BaseElvis.logger.severe("Error resetting transaction data!!!");
            }
           
        }
       
      
        return true;
    }

    private boolean inputValidation(int tndId, int tndAmt, String tndGroup, int maxPay,Sam_2 ws) {

        boolean changeAllowed = ws.T_Manager.getChangeAllowed(tndId);
        int maxAmount = ws.T_Manager.getMaxAmount(tndId);
        int amtPaidWithThisTender = getMultipleTndAmountSum(tndId, ws);
        // With exclusions active, the amount may not exceed maxPay, the reduced toPay from the
        // caller.
        if(excludeAmount > 0 && tndAmt > maxPay){
           ws.dialogMsg(ws.lh.getMsg(51380, 0), ws.lh.getMsg(51381, 0)+ws.T_Manager.getTndDefaultDescr(tndId) +" "+ws.formatCurrency.getFormatted(maxPay), "notfound.png");
           ws.waitSync.execute("GENERIC_INPUT", false);
           SamMain.logger.warning("Input Validation (1) Amount over limit");
            sendTenderList(true, ws);
            return false;
        }
        // CASH may exceed the balance by the round total and other groups may not, unless the
        // tender allows change.
        if( (tndGroup.equalsIgnoreCase("CASH") && tndAmt > ws.T_Manager.getBalanceDue()+ ws.T_Manager.getRoundTotal() && !changeAllowed) ||
               (!tndGroup.equalsIgnoreCase("CASH") && tndAmt > ws.T_Manager.getBalanceDue() && !changeAllowed))
           {
            ws.dialogMsg(ws.lh.getMsg(50014, 0), ws.lh.getMsg(50015, 0), "notfound.png");
            ws.waitSync.execute("GENERIC_INPUT", false);
            SamMain.logger.warning("Input Validation (2) Change not allowed tndGroup "+tndGroup+" tender Amt "+tndAmt+" BalDue "+ws.T_Manager.getBalanceDue());
            sendTenderList(true, ws);
            return false;
        }

        SamMain.logger.info("maxAmount: " + maxAmount + " tndAmt: " + tndAmt + " amount already paid with this tender: " + amtPaidWithThisTender);
        // Example: max 5000 with 3000 already paid refuses 2500, because 2500 + 3000 = 5500.
        if (maxAmount > 0 && (tndAmt > maxAmount || tndAmt + amtPaidWithThisTender > maxAmount)) {
            ws.dialogMsg(ws.lh.getMsg(50016, 0), ws.lh.getMsg(50017, 0) + ws.formatCurrency.getFormatted(maxAmount), "notfound.png");
            ws.waitSync.execute("GENERIC_INPUT", false);
            SamMain.logger.warning("Input Validation (3) Amount over limit using the same tender more than once");
            sendTenderList(true, ws);
            return false;
        }
        // Example: 300 already paid and 200 now, below the balance. The old entry is voided and
        // 500 is sent as one entry.
        if (tndAmt < ws.T_Manager.getBalanceDue() && amtPaidWithThisTender > 0) {
            SamMain.logger.info("Voiding previous entries of tender ID " + tndId);
            ws.T_Manager.waitPIMTenderProcessing(tndId, null, ws.T_Manager.getBalanceDue(), true, ws); //void previous tender entry into PIM
            int amtSentToPIM = tndAmt + amtPaidWithThisTender; //send to PIM amount paid before + new one
            ws.T_Manager.waitPIMTenderProcessing(tndId, tndGroup, amtSentToPIM, false, ws);
        }
        return true;
    }

    void sendTenderList(boolean update, Sam_2 ws) {

        // A zero balance shows the round total instead. The sign is dropped, so a refund of -1500
        // shows as 1500.
        int balDue = ws.T_Manager.getBalanceDue();
        if (balDue == 0) 
            balDue = ws.T_Manager.getRoundTotal();
        
        balDue = Math.abs(balDue);
        String command;
        if (update) {
            command = "PAYMENT_DIALOG_UPDATE";
        } else {
            command = "PAYMENT_DIALOG_OPEN";
        }
        String szTotal = ws.lh.getMsg(26, 0) + " " + ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal());
        String szBalanceDue = ws.lh.getMsg(27, 0) + " " + ws.formatCurrency.getFormatted(balDue);
        String szTotalLabel = ws.lh.getMsg(50372, 0); 
        String szBalanceDueLabel = ws.lh.getMsg(51341, 0); 
        String szPaidLabel = ws.lh.getMsg(50371, 0); 
        
        String percDisc = ws.formatCurrency.getFormatted(ws.T_Manager.getTotalPercDisc());
        String allowDisc = ws.formatCurrency.getFormatted(ws.T_Manager.getTotalAllwDisc());
        String szPimInfo = "Total % Disc " + percDisc + " Total Allowance " + allowDisc;
        // Must run on every call, because it refreshes the tender list sent with the details.
        TenderDetails[] tenderArray = InitTenderArray(ws);
        ArrayList<PaymentLog> plog = new ArrayList<PaymentLog>();
        SamMain.logger.info("$$$ szTotalLabel         " + szTotalLabel); 
        SamMain.logger.info("$$$ getBalanceDue()      " + balDue); 
        SamMain.logger.info("$$$ getCeliacAmount()    " + ws.T_Manager.getCeliacAmount(false)); 
        SamMain.logger.info("$$$ getMaxTicketAmount() " + ws.T_Manager.getMaxTicketAmount(0)); 
        SamMain.logger.info("$$$ getRunningTotal()    " + ws.T_Manager.getRunningTotal()); 
        SamMain.logger.info("$$$ getTotalPercDisc()   " + ws.T_Manager.getTotalPercDisc()); 
        SamMain.logger.info("$$$ getTotalAllwDisc()   " + ws.T_Manager.getTotalAllwDisc()); 
        SamMain.logger.info("$$$ getDiscItemSum()     " + ws.T_Manager.getDiscItemSum());
        SamMain.logger.info("$$$ getDiscRefundItem()  " + ws.T_Manager.getDiscRefundItem());
        SamMain.logger.infoFlush("$$$ RoundTotal()        " + ws.T_Manager.getRoundTotal());
        
        if (update) {
            int howMany = ws.T_Manager.getTenderCount();
            for (int i=0; i<howMany; i++){
                // Null records from T_Manager are skipped. Index keeps the array position, which
                // the GUI returns as Index when voiding a line.
                TenderRecord t = ws.T_Manager.getTenderArrayByInd(i);
                if(t != null) {
                    PaymentLog pl = new PaymentLog();
                    pl.Id = t.n0_id;
                    pl.Descr = t.sz_default_descr;
                    pl.Amt = t.amount;
                    pl.Index = i;
                    SamMain.logger.info("Tender ind["+i+"] ID["+t.n0_id+"] Descr["+ t.sz_default_descr +"] Amount["+t.amount+"]");
                    plog.add(pl);
                }
            }
        } else {
            plog = null;
        }

        PaymentDetails pd = new PaymentDetails();
        pd.Title = ws.lh.getMsg(25, 0);
        pd.Info1 = szTotal;
        pd.Info2 = szBalanceDue;
        pd.Info3 = szPimInfo;
        pd.Button = ws.lh.getMsg(28, 0);
        pd.Callback = "CALL_ABORT_TENDER";
        pd.szTotalLabel = szTotalLabel;
        pd.szBalanceDueLabel = szBalanceDueLabel;
        pd.szPaidLabel = szPaidLabel;
        pd.ItemCnt = ws.T_Manager.getItemCount();
        pd.n0Total = ws.T_Manager.getNetTotal();
        pd.n0Discount = ws.T_Manager.getTotalDiscount();
        pd.n0BalanceDue = balDue;
        pd.Tenders = tenderArray;
        pd.PaymentsLog = plog != null ? plog.toArray(new PaymentLog[plog.size()]) : null;
        pd.disableKeypad = false;
                    
                // The bollini count is refreshed on every call. The info line shows bollini and
                // celiac when scontrinoInChiaro is on and either is non-zero; otherwise it shows
                // celiac alone when that is non-zero.
                bolliniFromReceipt = ws.pim.hp.getEarnedBolliniInTransaction();  
    
            if (Parms.scontrinoInChiaro && (bolliniFromReceipt != 0 || ws.T_Manager.getCeliacAmount(false) != 0)) { 
                pd.szInfo = "BOLLINI / CELIACHIA";
                pd.szInfoValue = "   " + bolliniFromReceipt + " / " + ws.formatCurrency.getFormatted(ws.T_Manager.getCeliacAmount(false)) + " Euro";
                SamMain.logger.info("$$$ szInfo() " + pd.szInfo + " $$$ szInfoValue() " + pd.szInfoValue);           
            } else if (!Parms.scontrinoInChiaro && ws.T_Manager.getCeliacAmount(false) != 0) {
                pd.szInfo = "CELIACHIA";
                pd.szInfoValue = "   " + ws.formatCurrency.getFormatted(ws.T_Manager.getCeliacAmount(false)) + " Euro";
                SamMain.logger.info("$$$ szInfo() " + pd.szInfo + " $$$ szInfoValue() " + pd.szInfoValue);
            }
       
        // An open eurecart order disables the keypad.
        if (SamMain.eureCartClient.currentOrder != null) {
            pd.disableKeypad = true;
        }
        new JsonMessage("GUI", command, " ", null, null, null, 0, pd, ws);
        if (update) {
            // %8.8s pads or cuts each amount to exactly 8 characters, so the text keeps its width
            // on the two-line display.
            String cuDisp = String.format(ws.lh.getMsg(50372, 0) + "  EUR %8.8s" + ws.lh.getMsg(51645, 0) + " EUR %8.8s", ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal()), ws.formatCurrency.getFormatted(balDue)); 
            ws.display2x20.Out(cuDisp, 0, 0, ws);
        }
    }

    private TenderDetails[] InitTenderArray(Sam_2 ws) {
        // Builds the tender buttons. Device type 10 gets a fixed list of three and skips the
        // records entirely. Otherwise the records come from T_Manager and are reloaded once if
        // missing; if they are still missing, error 0014 is raised and null returned.
        ArrayList<TenderDetails> tenders=new ArrayList<>();
        if(ws.getDeviceType() == 10){
            tenders.add(new TenderDetails(1, "CASH", 0, "cash.png", true, false));
            tenders.add(new TenderDetails(4, "EFT", 0, "Eft.png", false, false));
            tenders.add(new TenderDetails(6, "Gift Card", 0, "giftcard_s.png", false, false));
            return tenders.toArray(new TenderDetails[3]);
        }
        this.allTenders = ws.T_Manager.getTenderRecords();
        if (this.allTenders == null) {
            int language = ws.lh.getStoreLangFromDb(ws.Store_id);
            ws.T_Manager.getAllDefinedTenders(ws, language);
            this.allTenders = ws.T_Manager.getTenderRecords();
            if (this.allTenders == null) {
                ws.errorManager.exec("SAM", "0014", ws);
                return null;
            }

        }
        int tendersCount = 0;
        boolean isGlory = false;
        // Null records are skipped. The SPLIT-PAYMENT record is not shown, but its id is kept for
        // performSplitPayment.
        for (TenderRecord tr : allTenders) {
            if (tr != null) {
                if ("SPLIT-PAYMENT".equalsIgnoreCase(tr.tender_type)) {
                    splitTenderId = tr.n0_id;
                } else {
                    tendersCount++;
                    // Worked out afresh for each record: only a CASHMANAGEMENT tender with the
                    // GLORY changer type is flagged, and that flag triggers the status check on
                    // device type 20.
                    if ("CASHMANAGEMENT".equalsIgnoreCase(tr.tender_type) && "GLORY".equalsIgnoreCase(Parms.changerType)) {
                        isGlory = true;
                    } else {
                        isGlory = false;
                    }
                    String szTenderDescr;
                    // Ticket-cap groups show the current max ticket amount in brackets after their
                    // description.
                    if(tr.tender_type.equalsIgnoreCase("UPB_ELECT_MEAL_SERVICE") || tr.tender_type.equalsIgnoreCase("UPB_PAPER_MEAL_SERVICE") || tr.tender_type.equalsIgnoreCase("COVERFLEX")) {
                        szTenderDescr = tr.sz_default_descr + " (" + ws.formatCurrency.getFormatted(ws.T_Manager.getMaxTicketAmount()) + ")";
                    } else {
                        szTenderDescr = tr.sz_default_descr;
                    }
                    TenderDetails td = new TenderDetails(tr.n0_id, szTenderDescr, 0, tr.sz_image, tr.bl_is_cash, isGlory);
                    td.Type = tr.tender_type;
                    if (ws.getDeviceType() == 20 && td.IsGlory) {
                        td.verifyGloryStatus();
                    }
                    // Rounding tenders are counted and then uncounted, so tendersCount stays equal
                    // to the list size and toArray fills the presized array.
                    if(ws.T_Manager.isRoundingTender(tr.tender_type)){
                        tendersCount --;
                    }else{
                        tenders.add(td);
                    } 
                }
            }
        }
        return tenders.toArray(new TenderDetails[tendersCount]);
    }

    private void calcTenderExclusions(int idSelected, Sam_2 ws) {
        // Resets both sums, then walks the item lines. Only non-voided lines of itemType 0 bound
        // to this tender id count.
        int arrayDim = ws.T_Manager.getItemLines();
        excludeAmount=0;forceAmount=0;
        for (int e = 0; e < arrayDim; e++) {
            SamMain.logger.finest("Processing entry [" + e + "] code: " + ws.T_Manager.pluArray[e].code);
            if (!ws.T_Manager.pluArray[e].voided
                    && ws.T_Manager.pluArray[e].itemType == 0
                    && ws.T_Manager.pluArray[e].n0TenderId == idSelected) {
                int price = ws.T_Manager.pluArray[e].price;
                int qty = ws.T_Manager.pluArray[e].qty;

                if (ws.T_Manager.pluArray[e].szTenderAction.equalsIgnoreCase("NOTALLOWED")) {
                    // Net value is price times qty, minus the line discount, minus PIM's discounts
                    // for this entry, which uses the 1-based position e+1. For example, 250 × 2 -
                    // 50 - 20 = 430.
                    excludeAmount += (price * qty - ws.T_Manager.pluArray[e].discount - ws.pim.hp.getDiscountsForThisEntry(e + 1, 2, 0, false));
                } else if (ws.T_Manager.pluArray[e].szTenderAction.equalsIgnoreCase("FORCE")) {
                    forceAmount += (price * qty - ws.T_Manager.pluArray[e].discount - ws.pim.hp.getDiscountsForThisEntry(e + 1, 2, 0, false));
                        
                }
            }
        }
        SamMain.logger.fine("Tender id " + idSelected + " forceAmount: " + forceAmount + " excludeAmount:" + excludeAmount);
    }

    /**
     * Returns true only when a voucher item was sold. With a reward, refundTotalAmount becomes that
     * reward; when the user picks cash, the refund is marked as cash-closed.
     */
    private boolean sellRefundItem(Sam_2 ws) {

        BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
        FormatCurrency fc = new FormatCurrency();
        int rewardAmt = 0;
        boolean printVoucher = true;
        // With no refund voucher barcode definition, false sends the caller to its fallback.
        if (bt == null) {
            SamMain.logger.warning("REFUND VOUCHER Not defined into elvis_barcode!");
            return false;
        }

        // The reference item and the default department are both needed to build the voucher line,
        // so a missing one ends here with a dialog.
        if (bt.sz_default_itemref == null || bt.n0_default_dept == 0) {
            ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51461, 0), "notfound.png");
            SamMain.logger.warning("REFUND VOUCHER: Reference Item or default Dept not defined!");
            return false;
        }
        
        // Sums, over every discount with a voucher id, the negated amounts of promotions whose
        // reward type is 318. For example, amounts of -500 and -300 give 800.
        Set<String> kset =  ws.pim.hp.pluDiscByPid.keySet();
        for(String k: kset){
            Set<PluDiscount> p = ws.pim.hp.pluDiscByPid.get(k);
            for (PluDiscount pdisc : p) {
                if (pdisc.n0_voucher_id == 0) continue;
                //check if the promotion reward is an amount
                int rewardId = ws.pim.hp.getRewardType(pdisc.n0_promo_id+"");
                if (rewardId == 318) {
                    rewardAmt = rewardAmt + pdisc.n2_disc_amt*-1;
                }
            }    
        }
        
        
        // A zero reward sells nothing and returns false, leaving refundTotalAmount as the caller
        // set it.
        if (rewardAmt != 0) {
            String sz_rewardAmt = fc.getFormatted(rewardAmt);
            refundTotalAmount = rewardAmt;
            // The choice is offered only without RT or with cash RT refunds allowed. Under RT
            // without cash, printVoucher stays true and the voucher is always sold.
            if (!ws.isRTConfigured()
                    || Parms.allowCashRTRefund) {
                printVoucher = ws.AreYouSure(ws.lh.getMsg(50027, 0),
                    ws.lh.getMsg(50028, 0) + " " + sz_rewardAmt + "?");
            }
           
            // A cash choice marks the refund as closed with cash and returns false.
            if (!printVoucher) {
                SamMain.logger.info("Going  to close refund with CASH rt = " + ws.isRTConfigured() + " allowCashRTRefund = " + Parms.allowCashRTRefund);
                ws.T_Manager.setRefundClosedWithCash(true);
                return printVoucher;
            }

   
            ws.dialogMsg(ws.lh.getMsg(50027, 0), ws.lh.getMsg(51862, 0) + " " + sz_rewardAmt + " " +  ws.lh.getMsg(51528, 0), "notfound.png");
            SamMain.logger.info("Going  to close refund with VOUCHER rt = " + ws.isRTConfigured() + " allowCashRTRefund = " + Parms.allowCashRTRefund);
            // The voucher line is a single unit priced at the reward, not discountable and exempt
            // from VAT and bollini. Its itemType 4 is what refundVoucherAlreadySold looks for.
            Plu plu = new Plu();
            plu.code = bt.sz_default_itemref;
            ws.T_Manager.setDefaultRefItemCode(plu.code);
            plu.descr = bt.sz_default_descr;
            plu.price = rewardAmt;
            plu.qty = 1;
            plu.discount = 0;
            plu.voided = false;
            plu.refund = false;
            plu.dept = bt.n0_default_dept+"";
            plu.vat = "0000";    // No VAT
            plu.vatcode = ws.T_Manager.getVatExemptID();
            plu.discountable = false;
            plu.bl_celiac = false;
            plu.exclude_bolloni = true;
            plu.itemType = 4;   // It's a RC
           
            ws.sellItem.sendItemToGui(plu, 1, false,false,false,ws);
            return true;
        }else {
        SamMain.logger.warning("No promotions defined for REFUND VOUCHER into elvis_promo!");
        return false;
    }
    
    }

    private boolean refundVoucherAlreadySold(Sam_2 ws) {
        // True when any item line has itemType 4, the voucher line sellRefundItem creates, so at
        // most one voucher is sold per transaction.
        int numLines = ws.T_Manager.getItemLines();
        SamMain.logger.warning("Len is " + ws.T_Manager.pluArray.length);
        for (int y = 0; y < numLines; y++) {
            SamMain.logger.warning("Going to check " + y);
            if (ws.T_Manager.pluArray[y].itemType == 4) {
                SamMain.logger.warning("REFUND VOUCHER already sold. Not possible to sell another one!");
                return true;
            }
        }
        return false;
    }

    private int getTicketQty(Sam_2 ws) {
        // Asks for a 1- or 2-digit quantity with a default of 1. A reply that is not a number,
        // such as an abort, gives -1.
        ArrayList<ParmVal> pArray = new ArrayList<ParmVal>();
        pArray.add(new ParmVal("Title", ws.lh.getMsg(51646, 0))); 
        pArray.add(new ParmVal("Label", ws.lh.getMsg(51647, 0))); 
        pArray.add(new ParmVal("Type", "NUMERIC"));
        pArray.add(new ParmVal("Mask", "0"));
        pArray.add(new ParmVal("Minlen", "1"));
        pArray.add(new ParmVal("Maxlen", "2"));
        pArray.add(new ParmVal("Default", "1"));
        pArray.add(new ParmVal("Callbackabort", "CANCEL_INPUT"));
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
        ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
        pArray.clear();
        String szEnteredQty = ws.waitSync.execute("GENERIC_INPUT", true);

        int numericQty;
        try {
            numericQty = Integer.parseInt(szEnteredQty);
        } catch (NumberFormatException e) {
            SamMain.logger.fine("User has changed mind about tender");
            numericQty = -1;
        }
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

        return numericQty;
    }

    private int askUserInput(int amtToPay, String tndGrp, Sam_2 ws) {
        // For NOTPAID the quantity is asked first and carried as millions in the result. Quantity
        // 3 with an entered 850 returns 3000850, which the constructor splits again. An abort of
        // either prompt returns -1.
        ArrayList<ParmVal> pArray = new ArrayList<ParmVal>();
        int numOfTickets = -1;

        if ("NOTPAID".equalsIgnoreCase(tndGrp)) {
            numOfTickets = getTicketQty(ws);
            if (numOfTickets == -1) {
                return numOfTickets;
            }
            numOfTickets *= 1000000;
        }
        pArray.add(new ParmVal("Title", ws.lh.getMsg(88, 0))); 
        pArray.add(new ParmVal("Label", ws.lh.getMsg(89, 0))); 
        pArray.add(new ParmVal("Type", "NUMERICCURRENCY"));
        pArray.add(new ParmVal("Mask", "0"));
        pArray.add(new ParmVal("Minlen", "1"));
        pArray.add(new ParmVal("Maxlen", "7"));
        // The suggested amount is the caller's toPay, so exclusions and forced amounts show up as
        // the default.
        pArray.add(new ParmVal("Default", amtToPay + ""));
        pArray.add(new ParmVal("Callbackabort", "CANCEL_INPUT"));
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
        ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
        pArray.clear();
        String szEnteredAmount = ws.waitSync.execute("GENERIC_INPUT", true);

        int numericInput;
        try {
            numericInput = Integer.parseInt(szEnteredAmount);
        } catch (NumberFormatException e) {
            SamMain.logger.fine("User has changed mind about tender");
            numericInput = -1;
        }
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

        // The quantity is added only to a positive amount. An amount of 0 therefore returns 0 and
        // the quantity is lost.
        if (numOfTickets > 0 && numericInput > 0) {
            numericInput += numOfTickets;
        }
        return numericInput;
    }

    public void askCustomerId(Sam_2 ws) {
        // Only sends the text input dialog and returns without waiting. The reply comes back later
        // through the CMD_CUSTOMER_ID or CMD_INPUT_ABORT callback. A null build result sends
        // nothing.
        String s;
        JsonObjectNodeBuilder parm
                = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50160, 0)),
                        new ParmVal("Info1", ws.lh.getMsg(50161, 0)),
                        new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
                        new ParmVal("Callbackconfirm", "CMD_CUSTOMER_ID"),
                        new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)),
                        new ParmVal("Callbackabort", "CMD_INPUT_ABORT"),
                        new ParmVal("Label", ws.lh.getMsg(50162, 0)),
                        new ParmVal("Type", "TEXTAREA"),
                        new ParmVal("Mask", "0"),
                        new ParmVal("Minlen", "1"),
                        new ParmVal("Maxlen", "250"),
                        new ParmVal("Default", " "));
        s = ws.jsonFactory.Build("SAM", "GUI", "GET_INPUT", " ", " ", 0, parm);
        if (s != null) {
            try {

                ws.sendMessageJs(s);
            } catch (IOException e) {
                MainElvis.logger.logException(e);
            }
        }
    }

    public int askCustomerData(String tndType, Sam_2 ws) {
        // Returns -1 on the "-1" reply to any prompt and 0 otherwise. The first answer, up to 30
        // characters, goes to szCustomerData. BONIFICO stops there; financing types ask for a
        // 21-character account; cheques ask for one and keep at most 20 characters.
        String szinput;

        MainElvis.logger.info("#### PAYMENT DETAILS Tender Type is " + tndType); 

        openInputDialog(ws.lh.getMsg(51648, 0), ws.lh.getMsg(51649, 0), 30, ws); 
        szinput = ws.waitSync.execute("GENERIC_INPUT", true);
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

        // The abort returns before szCustomerData is touched, so an earlier value is left in
        // place.
        if("-1".equalsIgnoreCase(szinput))
            return -1;
        else
            szCustomerData = szinput;

        if ("BONIFICO".equalsIgnoreCase(tndType)) //no other info needed
            return 0;

        //request additional info
        if("FINANCIAL".equalsIgnoreCase(tndType) || "FINANZIAMENTO".equalsIgnoreCase(tndType)) {
            openInputDialog(ws.lh.getMsg(51648, 0), ws.lh.getMsg(51650, 0), 21, ws); 
            szinput = ws.waitSync.execute("GENERIC_INPUT", true);
            ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

            if("-1".equalsIgnoreCase(szinput))
                return -1;
            else
                szAccountData = szinput;
        } else if ("CHEQUE".equalsIgnoreCase(tndType)) {
            openInputDialog(ws.lh.getMsg(51648, 0), ws.lh.getMsg(51651, 0), 21, ws);
            szinput = ws.waitSync.execute("GENERIC_INPUT", true);
            ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

            if("-1".equalsIgnoreCase(szinput))
                return -1;
            
            // A 21-character reply is cut to its first 20 characters; shorter replies are kept
            // whole.
            int maxLen = 20;
            if (szinput.length() < 20) {
                maxLen  = szinput.length();
            }
            szAccountData = szinput.substring(0, maxLen);
        }  
       
       
        return 0;
    }
    
    private void openInputDialog(String title, String placeholder, int maxDataLen, Sam_2 ws) {
        
        String s;
        JsonObjectNodeBuilder parm
                = ws.jsonFactory.BuildParms(new ParmVal("Title", title),
                        new ParmVal("Info1", placeholder),
                        new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
                        new ParmVal("Callbackconfirm", "CMD_CUSTOMER_ID"),
                        new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)),
                        new ParmVal("Callbackabort", "CMD_INPUT_ABORT"),
                        new ParmVal("Label", placeholder),
                        new ParmVal("Type", "ALPHANUMERIC"),
                        new ParmVal("Mask", "0"),
                        new ParmVal("Minlen", "1"),
                        new ParmVal("Maxlen", maxDataLen),
                        new ParmVal("Default", " "));
        s = ws.jsonFactory.Build("SAM", "GUI", "GET_INPUT", " ", " ", 0, parm);
        if (s != null) {
            try {

                ws.sendMessageJs(s);
            } catch (IOException e) {
                MainElvis.logger.logException(e);
            }
        }
    }

 }
