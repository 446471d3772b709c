/*
 * Collects the tenders for the sale held on the session object ws and closes the sale when nothing
 * is left to pay. Each handle method covers one way to pay: cash with rounding, cash devices, card
 * terminals, gift and prepaid cards, meal vouchers, return vouchers, digital coupons or an online
 * order. Most of them add a TenderRecord to ws.T_Manager and call endOfTransaction once the
 * balance due reaches zero or goes below it. endOfTransaction confirms pending voucher operations,
 * opens the drawer, logs and prints the receipt and any invoice, and then resets or replaces
 * ws.T_Manager. State is shared through ws and through static holders such as Lock, Scale,
 * EftResp, Glory and Parms, and the handlers block the calling thread on ws.waitSync or
 * ws.waitSyncCallBack until a GUI or device reply arrives.
 */
package Sam;
import argo.jdom.JsonObjectNodeBuilder;

import catalina.Catalina;
import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import json.JsonMessage;

import jwebsocket.ParmVal;
import peldeTra.InfoDialog;
import welraRo.Beacon;
import java.util.Calendar;
import zenvifen.eurecart.models.EureCartOrder;
import zenvifen.eurecart.models.EureCartSetPaidResponse;
import peldeTra.TenderRecord;
import argo.format.CompactJsonFormatter;
import argo.format.JsonFormatter;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonRootNode;
import zenvifen.BarcodeTable;
import zenvifen.MainElvis;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeoutException;
import jwebsocket.WsClient;
import peldeTra.VoucherDefinition;
import peldeTra.AcceptedMealVouchers;
import zenvifen.Customer;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import peldeTra.UtilityQtyValue;

/**
 * The only instance state is roundValue; everything else a method needs comes from the Sam_2
 * session argument or from static classes, so one Payment can serve several payments of a session
 * in turn.
 */
public class Payment implements MsgConstants
{
    /**
     * Signed cash rounding in minor currency units from the last handleCash call that computed
     * one, e.g. +2 when 1233 is rounded up to 1235 in steps of 5, or -2 when 1232 goes down to
     * 1230. The same value is passed to T_Manager.setRoundTotal, and the tender logic reads it
     * from there.
     */
    private int roundValue = 0;


    /**
     * Closes a sale that has been fully paid, in a fixed order. Pending UPB confirmations run
     * first, and a failure throws RemoteException before anything else happens. Then come the
     * drawer and change dialog, receipt logging and printing, the three static handler calls, the
     * PIM end notice, the e-mail receipt question, the kitchen receipt, any invoice or credit note
     * and the e-mail log. Last, ws.T_Manager is reset or replaced and the cart is cleaned. The
     * cash and card handlers pass T_Manager.getOpenDrawer(id) as bOpenDrawer and the others pass
     * false; the flag controls both the drawer and the change summary dialog.
     */
    void endOfTransaction(boolean bOpenDrawer, Sam_2 ws)
            throws RemoteException
    {
        FormatCurrency fc = new FormatCurrency();
        Drawer drawer = new Drawer();
        // Red, centred HTML wrapper for the change line; the markup goes unchanged into Info2 of
        // the summary dialog.
        String fontAttributeTag = "<div class='change text-center' style='color:red;font-size:22px'>";
        String fontAttributeEndTag = "</div>";
        String total = "";
        // email stays null unless one of the two e-mail branches below fills it. sendemailrequest
        // decides whether it is written with logEmail near the end, after any invoice has printed.
        String email = null;
        String szBollini = "";
        boolean sendemailrequest = false;

        SamMain.logger.info(">>>>>>>>>>>>> End of Transaction <<<<<<<<<<<<<<<");
        try
        {
            // Runs before the drawer opens or anything is logged, so a failed voucher confirmation
            // leaves the sale open. The cause is only logged; callers receive RemoteException("UPB
            // ERROR"), and every caller in this class catches and logs it.
            UPBConfirm.confirmAll(ws);
        }
        catch (Exception e)
        {
            SamMain.logger.warning("UPB Exception: " + e.getMessage());
            throw new RemoteException("UPB ERROR");
        }

        // Device type 17 never opens the drawer, whatever the caller passed, and so it also skips
        // the change summary dialog below.
        if (ws.getDeviceType() == 17)
        {
            bOpenDrawer = false;
        }

        // Static flag shared with Drawer. It is cleared on every close and set to true only when
        // the drawer is requested and Lock.GetLock succeeds, right before Drawer.Open.
        Drawer.shouldOpenDrawer = false;
        if ((bOpenDrawer) && (Lock.GetLock(ws)))
        {
            Drawer.shouldOpenDrawer = true;
            drawer.Open(false, ws);
        }

        // The payment dialog is closed before the change summary dialog or any other prompt opens.
        ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);

        // getChangeAmt is signed and the sign is dropped for display, e.g. -350 becomes 350 before
        // FormatCurrency formats it.
        int changeAmt = ws.T_Manager.getChangeAmt();
        if (changeAmt < 0)
        {
            changeAmt *= -1;
        }
        int bollini;
        // When bl_show_earned_bollini is set and the sale earned a non-zero count, builds an HTML
        // line from the campaign description (or the literal fallback) plus the count, e.g. 12
        // earned gives '<descr> BOLLINI da consegnare 12<BR>'. The line is shown in Info3 only if
        // the summary dialog opens.
        if (ws.deviceOptions.bl_show_earned_bollini)
        {
            bollini = ws.pim.hp.getEarnedBolliniInTransaction();
            if (bollini != 0)
            {
                szBollini = ws.T_Manager.getCampaignDescrForBollini() != null ? ws.T_Manager.getCampaignDescrForBollini() : "Mini collection";
                szBollini = szBollini + " BOLLINI da consegnare " + bollini + "<BR>";
            }
        }
        BaseElvis.logger.info("End of transaction bOpenDrawer: " + bOpenDrawer);

        // The summary dialog, the optional scanner disable and the customer display update all
        // need a drawer request and a device type other than 22 and 20.
        if ((bOpenDrawer) && (ws.getDeviceType() != 22) && (ws.getDeviceType() != 20))
        {
            // The total shown is running total minus transaction discount minus item discount sum,
            // plus refunded-item discount and the logged rounding, e.g. 10000 - 500 - 200 + 0 + 2
            // = 9302 minor units before formatting.
            total = fc.getFormatted(ws.T_Manager.getRunningTotal() - ws.T_Manager.getTotalDiscount() - ws.T_Manager.getDiscItemSum() + ws.T_Manager.getDiscRefundItem() + ws.T_Manager.roundLogged);
            String change = fc.getFormatted(changeAmt);

            String parm1 = ws.lh.getMsg(44, 0) + " " + ws.T_Manager.getTransactionNumber() + " " + ws.lh.getMsg(45, 0) + " " + total;
            String parm2 = fontAttributeTag + ws.lh.getMsg(2, 0) + " " + change + fontAttributeEndTag;
            // With bl_sales_drawer_open off, the scanner is switched off here, and the same
            // condition appends message 40 to Info3 below.
            if (!ws.deviceOptions.bl_sales_drawer_open)
            {
                Scanner.enable(ws, false);
            }
            // Device type 3 has its GUI cart cleaned first, with an empty value and with
            // SkipCartClose and KeepListener both false.
            if (ws.getDeviceType() == 3)
            {
                ws.jsonFactory.sendJson("GUI", "CLEAN", ws.jsonFactory.BuildParms(new ParmVal[]
                        {
                                new ParmVal("Val", ""),
                                new ParmVal("SkipCartClose", Boolean.valueOf(false)),
                                new ParmVal("KeepListener", Boolean.valueOf(false))
                }), null, null, 0, ws);
            }
            // Info1 holds the transaction number and total, Info2 the red change line, and Info3
            // the bollini line plus the optional message; the button replies with CALL_BACK_EOT.
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[]
            {
                    new ParmVal("Title", ws.lh.getMsg(43, 0)),
                    new ParmVal("Info1", parm1),
                    new ParmVal("Info2", parm2),
                    new ParmVal("Info3", szBollini + ((bOpenDrawer) && (!ws.deviceOptions.bl_sales_drawer_open) ? ws.lh.getMsg(40, 0) : "")),

                    new ParmVal("Button", ws.lh.getMsg(30, 0)),
                    new ParmVal("Callback", "CALL_BACK_EOT")
            });
            if (ws.getDeviceType() != 22)
            {
                BaseElvis.logger.info("Open end of transaction dialog");
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
            }
            // Clears ws.lastCode so it does not carry into the next sale.
            ws.lastCode = null;
            // %40s left-pads the change text to 40 characters, so a 12-character text gets 28
            // leading spaces and appears right-aligned. String.format does not truncate, so longer
            // text passes unchanged.
            String cuDisp = String.format("%40s", new Object[]
            {ws.lh.getMsg(2,0)+" "+change});
            ws.display2x20.Out(cuDisp, 0, 0, ws);
        }

        // Device types 10 and 14 take the else branch, which logs and prints with the last flag
        // false and none of the extra steps. All other types log here, with the scale check for
        // type 20 and the no-print header path for type 25.
        if ((ws.getDeviceType() != 10) && (ws.getDeviceType() != 14))
        {
            if (ws.getDeviceType() == 20)
            {
                // Device type 20 blocks here until the scale reading is inside the expected bounds
                // or the session stops, before anything is logged or printed.
                checkIfWeightIsStillValid(ws);
            }

            SamMain.logger.info("--------> Starting logPrintMail()  method <--------");

            // Type 25 logs without printing and then writes a header record with logHeaderRecord;
            // every other type here prints the receipt.
            boolean printReceipt = ws.getDeviceType() != 25;

            // ws.ecommerceOrder, when set, ties the logged sale to an online order number.
            String order_no = ws.ecommerceOrder;

            ws.T_Manager.logPrintMail(ws.operator_id, true, printReceipt, false, order_no, false, true, ws);           

            if (ws.getDeviceType() == 25)
	        {
                ws.receiptDetails.logHeaderRecord(false, ws);
            }
            SamMain.logger.info("--------> Completed logPrintMail() method <--------");

            // The refund copy prints only when the option is on and the return customer details
            // are non-empty. custDetails is then cleared so the next sale does not print a copy
            // from stale data.
            if ((ws.deviceOptions.bl_print_refund_rcpt_copy) && (!"".equalsIgnoreCase(ws.returnItem.custDetails)))
            {
                ws.receiptDetails.sendToPrinter(true, true, false, ws);
                ws.returnItem.custDetails = "";
            }

            // Split payments, refund invoices and VAT-exempt sales store the transaction number,
            // start time and device id on ws; the invoice steps further down also set these before
            // building Invoice_Creditnote.
            if ((ws.T_Manager.isXctWithSplitPayment())
                    || (ws.T_Manager.getRefundInvoiceNum() != -1)
                    || (ws.vex.getVatExemptRate() != -1))
            {
                ws.invoice_xact = ws.T_Manager.getTransactionNumber();
                ws.invoice_date = ws.T_Manager.getStartOfTransaction();
                ws.invoice_pos = ws.device_id.deviceid;

            }
        }
        else
        {
            ws.T_Manager.logPrintMail(ws.operator_id, true, true, false, ws.ecommerceOrder, false, false, ws);
        }


        // These three static handler calls run in this order while T_Manager still holds the
        // finished sale, before the reset at the end of this method.
        Catalina.handlePriceUpdate(ws);
        Catalina.orderTotal(ws);
        Catalina.endOrder(ws, false);

        // Logs the END_TRANSACTION record for the current transaction number, then sets the
        // sequence info to 0.
        ws.T_Manager.logInfo(5, "END_TRANSACTION", ws.T_Manager.getTransactionNumber(), ws);
        ws.T_Manager.setSequenceInfoToLog(0);

        SamMain.logger.info(">>>>> End of Transaction step 5  notify PIM <<<<<");
        // PIM learns that the sale ended before the e-mail prompt, the invoices and the manager
        // reset.
        ws.pim.hp.sendEndXactToPim();
        SamMain.logger.info(">>>>>> End of Transaction step 6 PIM notified <<<<<<");

        // For a known customer, a yes/no question is asked only when an e-mail address is on file.
        // Without one, only a warning with the first loyalty code is logged, and only if that
        // customer and card exist. For an unknown customer with bl_send_email_receipt set, the
        // user is asked for an address. In both cases the address is written only at the end,
        // through sendemailrequest.
        if (ws.T_Manager.isCustomerDefined())
        {
            email = ws.receiptDetails.getCustomerEmail(ws);
            if ((email != null) && (!email.isEmpty()))
            {
                SamMain.logger.info("Ask for receipt via email...");

                JsonObjectNodeBuilder parm1 = ws.jsonFactory.BuildParms(new ParmVal[]
                {
                        new ParmVal("Title", "EMAIL"),
                        new ParmVal("Question", ws.lh.getMsg(51320, 0)),
                        new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
                        new ParmVal("NoLabel", ws.lh.getMsg(298, 0))
                });
                ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm1, null, null, 0, ws);

                // Blocks until the GUI answers on GENERIC_INPUT. Only a case-insensitive YES
                // counts; any other answer leaves sendemailrequest false.
                String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);

                SamMain.logger.info("Answer is: " + answer);

                ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);

                if ("YES".equalsIgnoreCase(answer))
                {
                    sendemailrequest = true;
                    // The confirmation shows message 50065 followed by the address on file.
                    ws.dialogMsg(ws.lh.getMsg(50064, 0), ws.lh.getMsg(50065, 0) + email, null);
                }
            }
            else if ((ws.custArray[0] != null) && (ws.custArray[0].loyalty[0] != null))
            {
                BaseElvis.logger.warning("Customer mail missing for fidelity " + ws.custArray[0].loyalty[0].sz_code);
            }
        }
        else if (ws.deviceOptions.bl_send_email_receipt)
        {
            // Free-text prompt of up to 50 characters with the cancel button hidden; Minlen 0 lets
            // the user confirm an empty field.
            JsonObjectNodeBuilder parmemail = ws.jsonFactory.BuildParms(new ParmVal[]
            {
                    new ParmVal("Title", "Email"),
                    new ParmVal("Image", "pausacaffe.png"),
                    new ParmVal("Label", ws.lh.getMsg(51321, 0)),
                    new ParmVal("Type", "TEXT"),
                    new ParmVal("Minlen", "0"),
                    new ParmVal("Maxlen", "50"),
                    new ParmVal("HideCancelBtn", "1"),
                    new ParmVal("Default", "")
            });
            ws.jsonFactory.sendJson("GUI", "GET_INPUT", parmemail, null, null, 0, ws);

            email = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);

            ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

            // Any reply other than null and "-1" is taken as the address, including an empty
            // string from an empty confirm.
            if ((email != null) && (!"-1".equalsIgnoreCase(email)))
            {
                sendemailrequest = true;
                ws.dialogMsg(ws.lh.getMsg(50064, 0), ws.lh.getMsg(50065, 0) + email, null);
            }
        }

        // Data from getScontrinoParlanteData is written with logInvoice only when it is present
        // and the sale is not already flagged as an invoice.
        String cf = ws.nsf.getScontrinoParlanteData();
        if ((cf != null) && (!ws.T_Manager.getInvoice()))
        {
            ws.T_Manager.logInvoice(cf, ws);
        }

        // Home-delivery device types start the sentiment prompt. The object is not kept, so its
        // constructor does all the work.
        if (ws.isHomeDelivery(ws.device_id.devicetype))
        {
            SamMain.logger.info("## GOING TO ASK SENTIMENT");
            new AskSentiment(ws);
        }

        // Device types 17, 24 and 26 log the resumed sale if there was one, send the items to the
        // kitchen and then pause 500 ms; an interrupt during the pause is ignored.
        if ((ws.getDeviceType() == 17) || (ws.getDeviceType() == 24) || (ws.getDeviceType() == 26))
        {

            if (ws.T_Manager.c_resumed != null)
            {
                ws.T_Manager.logResumed(ws);
            }

            KitchenReceipt krcpt = new KitchenReceipt(ws);
            krcpt.sendItemsToKitchen();
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException localInterruptedException1)
            {
            }
        }

        // Only the first matching case runs, in this order: a refund invoice number prints a
        // credit note, then an automatic invoice, then an automatic credit note, then an
        // invoice-into-receipt on devices other than 25. Each case stores number, start time and
        // device id on ws and calls setInvoiceData(0, null, ws) before Invoice_Creditnote, whose
        // boolean is true for the two credit-note cases.
        if (ws.T_Manager.getRefundInvoiceNum() != -1)
        {
            BaseElvis.logger.info("Going to print credit note for invoice "
                    + ws.T_Manager.getRefundInvoiceNum());
            ws.invoice_date = ws.T_Manager.getStartOfTransaction();
            ws.invoice_xact = ws.T_Manager.getTransactionNumber();
            ws.invoice_pos = ws.device_id.deviceid;
            ws.detailXact.setInvoiceData(0, null, ws);
            // waitLog may hold the thread for 5 s with a wait dialog; this is the only branch that
            // sends INFO_DIALOG_CLOSE after the document is built.
            waitLog(ws);
            Invoice_Creditnote invoiceCreditnote = new Invoice_Creditnote(ws, true);
            new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
        }
        else if (ws.T_Manager.getAutomaticPrintInvoice())
        {
            BaseElvis.logger.info("Automatic invoice flag Found ");
            ws.invoice_date = ws.T_Manager.getStartOfTransaction();
            ws.invoice_xact = ws.T_Manager.getTransactionNumber();
            ws.invoice_pos = ws.device_id.deviceid;
            ws.detailXact.setInvoiceData(0, null, ws);
            waitLog(ws);
            Invoice_Creditnote invoiceCreditnote = new Invoice_Creditnote(ws, false);
        }
        else if (ws.T_Manager.getAutomaticPrintCreditNote())
        {

            BaseElvis.logger.info("Automatic invoice Credit Note Found ");
            ws.invoice_date = ws.T_Manager.getStartOfTransaction();
            ws.invoice_xact = ws.T_Manager.getTransactionNumber();
            ws.invoice_pos = ws.device_id.deviceid;
            ws.detailXact.setInvoiceData(0, null, ws);
            waitLog(ws);
            Invoice_Creditnote invoiceCreditnote = new Invoice_Creditnote(ws, true);

        }
        else if ((ws.getDeviceType() != 25) && (ws.T_Manager.getInvoice()))
        {
            BaseElvis.logger.info("Invoice Into Receipt");
            ws.invoice_date = ws.T_Manager.getStartOfTransaction();
            ws.invoice_xact = ws.T_Manager.getTransactionNumber();
            ws.invoice_pos = ws.device_id.deviceid;
            ws.detailXact.setInvoiceData(0, null, ws);
            waitLog(ws);
            Invoice_Creditnote invoiceCreditnote = new Invoice_Creditnote(ws, false);
        }

        // Runs in addition to whichever branch above ran. For VAT-exempt sales, the exempt rate
        // and description are copied to ws only while Invoice_Creditnote is built, then set back
        // to -1 and null so the next sale starts without them.
        if ((ws.T_Manager.isXctWithSplitPayment()) || (ws.vex.getVatExemptRate() != -1))
        {
            waitLog(ws);
            if (ws.vex.getVatExemptRate() != -1)
            {
                ws.setm_VatExemptRate(ws.vex.getVatExemptRate());
                ws.setm_vatExemptDescr(ws.vex.getVatExemptDescription());
            }
            Invoice_Creditnote invoiceCreditnote = new Invoice_Creditnote(ws, false);
            if (ws.vex.getVatExemptRate() != -1)
            {
                ws.setm_VatExemptRate(-1);
                ws.setm_vatExemptDescr(null);
            }
        }

        // Device type 25 without a refund invoice builds an invoice after a 2 s loader.
        // T_Manager.customerArray must hold at least one customer: get(0) on it throws
        // IndexOutOfBoundsException when it is empty, which is the exception handleDigitalCoupon
        // catches for the same call.
        if ((ws.getDeviceType() == 25) && (ws.T_Manager.getRefundInvoiceNum() == -1))
        {
            ws.guiHandler.loaderHandler.show();
            try
            {
                Thread.sleep(2000L);
            }
            catch (Exception localException)
            {
            }
            ws.guiHandler.loaderHandler.hide();

            ws.currentCustomer = ws.T_Manager.customerArray.get(0);

            ws.invoice_xact = ws.T_Manager.getTransactionNumber();
            ws.invoice_date = ws.T_Manager.getStartOfTransaction();

            ws.invoice_pos = ws.device_id.deviceid;
            ws.detailXact.setInvoiceData(0, null, ws);
            Invoice_Creditnote invoiceCreditnote = new Invoice_Creditnote(ws, false);

        }


        // Reads the transaction number from the old T_Manager, which is replaced just below, so
        // the e-mail entry refers to the sale just closed.
        if (sendemailrequest)
        {
            SamMain.logger.info("Email requested, log to rdb_log_email");
            ws.T_Manager.logEmail(email, ws.T_Manager.getTransactionNumber(), ws);
        }


        // A non-empty originalPluA keeps the manager and resets it with resetAll(true, false).
        // Otherwise the suspended headers of resumed sales are deleted first, because
        // checkForResumedXactToDelete reads getTransArray from the old manager. Only then is a
        // fresh TransactionManager created.
        if (ws.T_Manager.originalPluA.size() != 0)
        {
            ws.T_Manager.resetAll(true, false);
        }
        else
        {
            checkForResumedXactToDelete(ws);
            ws.T_Manager = new TransactionManager(ws);
        }


        // Clears the card number or nick set by handleGiftCard and the cash-mobile path, so the
        // next sale starts without it.
        ws.cashMobileNik = null;

        // Checked on whichever manager the step above left. Only a non-empty originalPluA with
        // split items still to pay cleans the cart with skip-close true. Otherwise device 17
        // cleans with the second flag false and every other type with true.
        if ((ws.T_Manager.originalPluA.size() <= 0) || (!ws.T_Manager.splitItemsStillToPay()))
        {
            SamMain.logger.info("NO Split payment in progress Skip close cart = FALSE");

            if (ws.getDeviceType() == 17)
            {
                ws.T_Manager.cleanCart(false, false, ws);
            }
            else
            {
                ws.T_Manager.cleanCart(false, true, ws);
            }
        }
        else
        {
            SamMain.logger.info("Split payment in progress Skip close cart = TRUE");

            ws.T_Manager.cleanCart(true, true, ws);
        }

        // deleteSalesBridgeLocalPromo runs once for each of the two prefixes shown.
        ws.T_Manager.deleteSalesBridgeLocalPromo("## --> Sales Bridge promo for order ", ws);
        ws.T_Manager.deleteSalesBridgeLocalPromo("## --> Manual", ws);

        // The pickup alert is off when n0_pickup_alert is 0 or less. Otherwise a dialog shows when
        // the drawer cash is strictly above the alert value, e.g. 50001 against an alert of 50000.
        if (ws.deviceOptions.n0_pickup_alert > 0)
        {
            BaseElvis.logger.info("CASH IN THE DRAWER " + ws.getCashInTheDrawer() + "  ALERT " + ws.deviceOptions.n0_pickup_alert);
            if (ws.getCashInTheDrawer() > ws.deviceOptions.n0_pickup_alert)
            {
                ws.dialogMsg(ws.lh.getMsg(51369, 0), ws.lh.getMsg(51370, 0), "notfound.png");
            }
        }
    }

    /**
     * Blocks receipt printing until the scale reading lies between the low and high bounds from
     * Scale.getExpectedWeight(false/true); a valid reading on entry returns at once. While
     * waiting, the scale is unmuted and flagged as waiting for receipt printing, and both settings
     * are restored on exit. Each pass pumps ws.messageSpooler and re-asks for the weight every 5 s
     * while Scale.online is false. The wait ends on an exact match with expectedWeight, on a
     * reading inside the bounds, or when the session stops.
     */
    private void checkIfWeightIsStillValid(final Sam_2 ws)
    {
        // Milliseconds between weight re-requests; because the loop tests timeout > 0, a value of
        // 0 would turn re-requests off.
        int timeout = 5000;
        Long lastRun = Long.valueOf(System.currentTimeMillis());
        boolean currentWeightIsValid = (Scale.currentWeight >= Scale.getExpectedWeight(false, ws)) && (Scale.currentWeight <= Scale.getExpectedWeight(true, ws));
        BaseElvis.logger.info("[SCALE] check before to print: currentw = " + Scale.currentWeight + " experctedW = " + Scale.expectedWeight);
        if (!currentWeightIsValid)
        {
            Scale.setWaitingForReceiptPrinting(true);
            Scale.setMute(false);
            Scale.askWeightToJhim(ws);

            do
            {
                ws.messageSpooler.execute();
                // lastRun moves forward on each re-request, so requests are spaced at least 5 s
                // apart and only go out while the scale is offline.
                if ((timeout > 0) && (System.currentTimeMillis() > lastRun.longValue() + timeout) && (!Scale.online))
                {
                    lastRun = Long.valueOf(System.currentTimeMillis());
                    Scale.askWeightToJhim(ws);
                }

                // An exact match with Scale.expectedWeight ends the wait at once, without the 50
                // ms pause.
                if (Scale.expectedWeight == Scale.currentWeight)
                {
                    BaseElvis.logger.info("Scale state is " + Scale.state + " currentw = " + Scale.currentWeight + " experctedW = " + Scale.expectedWeight + " proceed with receipt printing");
                    break;
                }

                try
                {
                    Thread.sleep(50L);
                }
                catch (InterruptedException localInterruptedException)
                {
                }

                // The bounds are read again on every pass; the do-while also ends when
                // ws.isStopped() is true.
                currentWeightIsValid = (Scale.currentWeight >= Scale.getExpectedWeight(false, ws)) && (Scale.currentWeight <= Scale.getExpectedWeight(true, ws));
            }
            while ((!currentWeightIsValid) && (!ws.isStopped()));

            // Restores the flags set before the loop on every exit, including a stopped session.
            Scale.setWaitingForReceiptPrinting(false);
            Scale.setMute(true);
        }
    }


    /**
     * When Parms.invoiceInReceipt is false, opens a wait dialog and blocks the thread for 5 s;
     * otherwise it returns at once. It does not close the dialog itself, and an interrupt only
     * shortens the wait.
     */
    void waitLog(Sam_2 ws)
    {
        if (Parms.invoiceInReceipt == false)
        {
            new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                    new InfoDialog(ws.lh.getMsg(50297, 0), "wait.png", ws.lh.getMsg(50298, 0), "", "", "", "NONE"), ws);
            try
            {
                Thread.sleep(5000L);
            }
            catch (InterruptedException localInterruptedException)
            {
            }
        }
    }

    /**
     * Deletes from rdb_log the suspended header rows (bl_suspended = 1) of every sale in the
     * manager's resumed list. Each entry gets one DELETE, matched on operator, terminal,
     * transaction number, store and order number. A null array means nothing was resumed, and the
     * method returns. Results are logged but not checked. The method must run before
     * endOfTransaction replaces T_Manager, because the list comes from the current manager.
     */
    private void checkForResumedXactToDelete(Sam_2 ws)
    {
        TransactionList[] transArray = ws.T_Manager.getTransArray();
        String query = null;
        String q_result = null;

        if (transArray == null)
        {
            return;
        }

        SamMain.logger.info("Deleting all headers of resumed transactions...");
        for (int e = 0; e < transArray.length; e++)
        {
            // quotes in the order number are doubled so the SQL literal stays intact
            query = "DELETE FROM rdb_log log " + "WHERE log.n0_operator_no = " + transArray[e].operator + " " + "AND log.n0_terminal_no = " + transArray[e].pos + " " + "AND log.n0_xact_no = " + transArray[e].xactnumber + " " + "AND log.n0_unique_str_no = " + transArray[e].store + " " + "AND log.sz_cpn_ord_no = '" + String.valueOf(transArray[e].sz_cpn_ord_no).replace("'", "''") + "'" + " AND log.bl_suspended = 1";

            SamMain.logger.info("Executing: " + query);
            // Runs through SendYB.execute with query type 1009; a failed delete shows up only in
            // the logged result text.
            q_result = SendYB.execute(1009, query, ws);
            SamMain.logger.info("RESULT: " + q_result);
        }
    }


    /**
     * Prints a non-fiscal note for change that the cash device did not give back. It returns
     * without printing after a successful cancel or when nothing is owed. Otherwise the amount
     * owed is the deposit minus the amount to deposit minus the change already dispensed. After a
     * failed cancel, the whole amount to deposit is owed, and a fixed message replaces the amount
     * line.
     */
    public void printChangeReceipt(int depositedAmt, int changeDispensed, Sam_2 ws)
    {
        Receipt receipt = new Receipt();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        simpleDateformat.format(date);

        // Both flags are static state left on Glory by the device transaction, not values passed
        // by the caller.
        boolean cancelXact = Glory.isCancelTransaction();
        boolean isCancelOK = Glory.isCancelOK();

        //se cancellazione di una transazione non stampo nulla...
        if ((cancelXact) && (isCancelOK))
        {
            BaseElvis.logger.info("Cancel OK! No need to print change receipt");
            return;
        }

        int changeNotDispensed;
        if (cancelXact)
        {
            if (isCancelOK)
            {
                changeNotDispensed = depositedAmt;
            }
            else
            {
                // After a failed cancel, the whole amount to deposit is owed, e.g. 1500 when 1500
                // was to be deposited.
                changeNotDispensed = ws.getAmtToDeposit();
            }
        }
        else
        {
            // Normal case: e.g. 2000 inserted, 1500 to deposit and 300 dispensed leaves 200 owed.
            // A result of 0 skips the note below, and a negative value is still printed.
            changeNotDispensed = depositedAmt - ws.getAmtToDeposit() - changeDispensed;
        }

        //se il resto NON dato e' 0 NON stampo la ricevuta del resto
        if (changeNotDispensed == 0)
        {
            BaseElvis.logger.warning("Change NOT dispensed is ZERO receipt not printed!!!");
            return;
        }

        // Clears the receipt buffer so the note carries no lines from the sale receipt; startNF
        // and endNF bracket the non-fiscal block.
        receipt.cleanReceiptDetails(ws);
        receipt.startNF(ws);
        receipt.printNF(" ", ws);
        receipt.printNF(ws.lh.getMsg(50115, 0), ws);
        // Prints getTransactionNumber() - 1, e.g. 57 when the manager reports 58.
        receipt.printNF(ws.lh.getMsg(50116, 0) + (ws.T_Manager.getTransactionNumber() - 1), ws);
        receipt.printNF(ws.lh.getMsg(50117, 0) + ws.Pos_id, ws);
        receipt.printNF(ws.lh.getMsg(50118, 0) + ws.userId, ws);
        receipt.printNF(ws.lh.getMsg(50119, 0) + ws.lh.getMsg(50124, 0) + ws.formatCurrency.getFormatted(ws.getAmtToDeposit()), ws);
        receipt.printNF(ws.lh.getMsg(50120, 0) + ws.lh.getMsg(50124, 0) + ws.formatCurrency.getFormatted(depositedAmt), ws);
        receipt.printNFSpecial(ws.lh.getMsg(50121, 0), 1, 1, ws);
        if ((cancelXact) && (!isCancelOK))
        {
            receipt.printNFSpecial(ws.lh.getMsg(50122, 0), 1, 1, ws);
        }
        else
        {
            receipt.printNFSpecial(ws.lh.getMsg(50123, 0) + ws.lh.getMsg(50124, 0) + ws.formatCurrency.getFormatted(changeNotDispensed), 1, 1, ws);
        }

        receipt.printNF(" ", ws);
        // Footer with the transaction number, POS id and store id zero-padded to 4, 2 and 3
        // digits, followed by the user id; e.g. 57, 3, 12 and 'op1' give 'X:0057 P:03 S:012 op1 '.
        String botLine = String.format("X:%04d P:%02d S:%03d %s ", new Object[]
        {Integer.valueOf(ws.T_Manager.getTransactionNumber()), Integer.valueOf(ws.Pos_id), Integer.valueOf(ws.device_id.storeid), ws.userId});
        receipt.printNF(botLine, ws);
        if (Parms.bottomlinePrintDate == true)
        {
            receipt.printNF(ws.T_Manager.getStartOfTransaction(), ws);
        }
        receipt.endNF(ws);
        // Sends the collected non-fiscal block to the printer with flags false, true, false.
        receipt.printReceipt(false, true, false, ws);
    }

    /**
     * Gestisce il pagamento (con cambio) sulla cassa centrale Glory.
     *
     * @param id La linea di tender di tipo contanti che &egrave; stata scelta.
     * @param amt L'importo da depositare.
     * @param ws La websocket della applicazione.
     * @return 0 la transazione si &egrave; conclusa. -1 problemi o cancellazione.
     */
    public int handleGloryCM(int id, int amt, Sam_2 ws) {

        // New device instance for this call. Much of what the loops read (busy state, completion,
        // deposited so far, cancel flags, idle) is static on Glory, so those values belong to the
        // device transaction rather than to gcm.
        Glory gcm = new Glory();
        long now = 0;
        long startIdleLoop = 0;
        long paymentLoop = 0;
        long timeoutForIdle = 0L;
        // 600000 - 50000 = 550000 ms: once the payment loop has run for 9 min 10 s, ChangeCancel
        // is sent once, and the loop keeps waiting for the device to finish.
        long timeoutForPaym = (10 * 60 * 1000) - 50000;     // 10min - 50s
        boolean isOnline = gcm.isOnline(ws);
        boolean isStatusOK;
        boolean isStatusOK2;
        boolean isCancelOK = false;
        boolean isCancelTransaction = false;
        boolean bSkipInventory = false;
        boolean changeCancelSent = false;

        // variabili utilizzate per la procedura statistiche-controllo giacenze
        int toDeposit;
        int depositedAmount;
        int change;
        int discrepancy;
        int difference;
        int transactionResult;
        // -1 marks a total that was not read. The inventory check below raises a 'missing' alert
        // instead of a mismatch when either side is still -1.
        int inventoryTotalBefore = -1;
        int inventoryTotalAfter = -1;
        Calendar rightNow;

        // With beacons on, a busy device refuses the payment. Device types other than 20 get an
        // error dialog and wait for acknowledgement; type 20 raises an alert and an overlay. Both
        // return -1 without touching the device. Otherwise the device is marked busy and a beacon
        // packet goes out at once.
        if (Parms.useBeacon) {
            if (Glory.isBusy) {
                if (ws.getDeviceType() != 20) { // applicazione POS
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    ws.errorManager.exec("GLORY", "0001", ws.lh.getMsg(51445, 0), ws);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                } else { // applicazione SCO
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "GLORY", "GLORY occupato",
                            ws.operator_id, "SAM", ws);
                    JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(50299, 0)),
                            new ParmVal("Speech", ws.lh.getMsg(50300, 0)),
                            new ParmVal("Message", ws.lh.getMsg(50301, 0)),
                            new ParmVal("Image", "wallet"),
                            new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
                            new ParmVal("CallbackText", ws.lh.getMsg(50302, 0)),
                            new ParmVal("CallbackIcon", "checkmark-circle"),
                            new ParmVal("CSSClass", "danger"),
                            new ParmVal("CallbackColor", "warning")
                    );
                    ws.guiHandler.overlayDialog.update(parms, true, "GLORY");
                    String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                    SamMain.logger.warning("Glory Station Busy. Input from user is " + answer + ". Close diaglog.");
                    ws.guiHandler.overlayDialog.close(false);
                }
                return -1;  // Incasso non recuperato
            } else {   // Altrimenti metto la Glory in uso!
                Beacon.status.glory.setState("busy");
                SamMain.logger.info("Set Glory BUSY. Start Payment phase.");
                if (Parms.useBeacon && SamMain.beaconClient != null) {
                    SamMain.beaconClient.sendBeaconPacket();
                }
            }
        }

        /*
         * Fase 1: Test online e status Glory
         * Oltre al test della connessione vengono effettuate due letture dello status Glory:
         * Glory &egrave; considerata pronta solo se entrambe hanno esito positivo.
         */
        if (!isOnline) { // online fallito
            // Offline: the overlay has no callback, so it stays for a fixed 5 s and then closes.
            // Beacon.status is set to free even when beacons are off, and -1 is returned.
            JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(50303, 0)),
                    new ParmVal("Speech", ws.lh.getMsg(50304, 0)),
                    new ParmVal("Message", ws.lh.getMsg(50305, 0)),
                    new ParmVal("Image", "wallet"),
                    new ParmVal("CSSClass", "danger"),
                    new ParmVal("CallbackColor", "warning")
            );
            ws.guiHandler.overlayDialog.update(parms, true, "GLORY");

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {

            }

            ws.guiHandler.overlayDialog.close(false);
            SamMain.logger.info("Glory is temporary offline. Force FREE status!");
            Beacon.status.glory.setState("free");
            if (Parms.useBeacon && SamMain.beaconClient != null) {
                SamMain.beaconClient.sendBeaconPacket();
            }
            return -1;
        }else {
            // 2 test per la Status, se ritorna true entrambi allora Glory è pronta, altrimenti no!

            isStatusOK = gcm.Status(ws);

            // Pausa intermedia tra le due letture dello status
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }

            // The device counts as ready only when both Status reads, taken 500 ms apart, return
            // true.
            isStatusOK2 = gcm.Status(ws);
            if (isStatusOK && isStatusOK2) {
                /*
                 * Fase 2: Set Change(amt);
                 */
                if (ws.getDeviceType() == 20) {
                    // Device type 20 shows the amount and an ABORT_CM callback in an overlay.
                    // Other types open an info dialog carrying the raw amount as text and the same
                    // callback, so the deposit can be aborted while the loop below runs.
                    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(51456, 0) + ws.formatCurrency.getFormatted(amt) + " &euro;"),
                            new ParmVal("Image", "wallet"),
                            new ParmVal("BalanceDue", Math.max(0, amt)),
                            new ParmVal("Speech", ws.lh.getMsg(51457, 0)),
                            new ParmVal("Callback", "ABORT_CM"),
                            new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
                            new ParmVal("CallbackIcon", "close"));
                    ws.guiHandler.overlayDialog.update(parm, false, "GLORY");
                } else {
                    new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                            new InfoDialog(ws.lh.getMsg(51458, 0), null, amt + "", null, null, ws.lh.getMsg(49, 0),
                                    "ABORT_CM"), ws);
                }
                // Async status handling, the amount to deposit and the tender id are set before
                // Change starts the device transaction; setListeningAsyncStatus(false) after the
                // idle wait switches the handling off again.
                Glory.setListeningAsyncStatus(true);
                ws.setAmtToDeposit(amt);
                Glory.setTenderId(id);
                // CashManagement state 1

                inventoryTotalBefore = Glory.InventoryTotal(ws);
                BaseElvis.logger.info("Glory inventory total before Change(): " + inventoryTotalBefore);
                // Starts the deposit for amt; the inventory totals read before and after this call
                // feed the inventory check.
                gcm.Change(amt, ws);
                BaseElvis.logger.warning("#################### START Cash management");

                // Timeout della transazione in caso di eventi persi

                rightNow = Calendar.getInstance();
                now  = paymentLoop = rightNow.getTimeInMillis();
                // Loop with no sleep. Each pass pumps the message spooler, takes the device lock
                // again for 600 if it lapsed, and sends ChangeCancel once after the payment
                // timeout. The loop ends on completion, on a stopped session or on a generic
                // error.
                do {
                    ws.messageSpooler.execute();

                    if (!Lock.isLocked()) {
                        BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
                        Lock.GetLock(ws, 600);
                    }

                    rightNow = Calendar.getInstance();
                    now = rightNow.getTimeInMillis();
                    if (now - paymentLoop > timeoutForPaym && !changeCancelSent) {   // più di 9 min faccio uscire con un cancel.
                        BaseElvis.logger.warning("Timeout for payment is expired sending cancel to glory....");
                        Glory.ChangeCancel(ws);
                        changeCancelSent = true;
                    }
                }while(!Glory.isTransactionCompleted() && !ws.isStopped() && !gcm.getGenericError());

                BaseElvis.logger.warning("#################### END   Cash management");

                // Read here for the close decision and again after change pickup; both 0 and 10
                // count as a completed deposit below.
                transactionResult = gcm.getTransactionResult();
                SamMain.logger.info("Deposit transaction result is " + transactionResult + " GenericError is " + gcm.getGenericError() + " ErrorEvent is " + Glory.thereIsAnErrorEvent());

                // Generic error: other device types send ChangeCancel and wait for acknowledgement
                // before closing the dialog, while type 20 shows the overlay first and cancels
                // after the user closes it. Both set the state to free, send a packet when beacons
                // are on, and return -1.
                if (gcm.getGenericError()) {
                    if (ws.getDeviceType() != 20) { // applicazione POS
                        SamMain.logger.warning("WARNING terminating GLORY transaction with generic error -1. Try Cancel()");
                        Glory.ChangeCancel(ws);
                        ws.waitSync.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    } else {  // applicazione SCO
                        JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
                                new ParmVal("Title", ws.lh.getMsg(50299, 0)),
                                new ParmVal("Speech", ws.lh.getMsg(50300, 0)),
                                new ParmVal("Message", ws.lh.getMsg(50301, 0)),
                                new ParmVal("Image", "wallet"),
                                new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
                                new ParmVal("CallbackText", ws.lh.getMsg(50302, 0)),
                                new ParmVal("CallbackIcon", "checkmark-circle"),
                                new ParmVal("CSSClass", "danger"),
                                new ParmVal("CallbackColor", "warning")
                        );
                        ws.guiHandler.overlayDialog.update(parms, true, "GLORY");

                        String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                        SamMain.logger.fine("Got answer " + answer + " going to close overlay and return -1");
                        ws.guiHandler.overlayDialog.close(false);
                        SamMain.logger.warning("WARNING attempting ChangeCancel() after overlayDialog.close()");
                        Glory.ChangeCancel(ws);
                    }
                    SamMain.logger.fine("Set Glory Status to FREE before to return error");
                    Beacon.status.glory.setState("free");
                    if (Parms.useBeacon && SamMain.beaconClient != null) {
                        SamMain.beaconClient.sendBeaconPacket();
                    }
                    return -1;
                }

                // Se non c'è errore
                if (transactionResult == 0 || transactionResult == 10) {
                    // Results 0 and 10 close the sale here, before change pickup, but only when
                    // the balance due is exactly 0. A partial deposit leaves the sale open, and
                    // the caller decides from the return value.
                    if (ws.T_Manager.getBalanceDue() == 0) {
                        try {
                            SamMain.logger.fine("Calling endOfTransaction at the end of GLORY payment process");
                            endOfTransaction(false, ws);
                        } catch (RemoteException e) {
                            SamMain.logger.logException(e);
                        }
                    }
                }

                // Blocco lo scanner
                Scanner.enable(ws, false);
                // The device lock is taken again if it lapsed, before the change-pickup wait.
                if (!Lock.isLocked()) {
                    Lock.GetLock(ws, 600);
                }
                // Blocks in waitChangePickUp. The result is read again afterwards, and that later
                // value drives the change note, the idle timeout and the return code.
                Glory.waitChangePickUp(ws);
                transactionResult = gcm.getTransactionResult();
                // Stampa del cambio

                if (transactionResult != 0) {
                    // A non-zero result with money inserted prints the change note, which itself
                    // works out whether anything is owed; an error event also frees the device
                    // state right away.
                    if (Glory.getDepositedSoFar() != 0) {
                        printChangeReceipt(Glory.getDepositedSoFar(), gcm.getChangeDispensed(), ws);
                    }
                    if (Glory.thereIsAnErrorEvent()) {
                        Beacon.status.glory.setState("free");
                        if (Parms.useBeacon && SamMain.beaconClient != null) {
                            SamMain.beaconClient.sendBeaconPacket();
                        }
                    }
                }

                rightNow = Calendar.getInstance();
                // The idle wait lasts 3 s after result 0 and 5 s otherwise. A missing idle skips
                // the inventory check but still closes the dialogs.
                now = startIdleLoop = rightNow.getTimeInMillis();
                timeoutForIdle = (transactionResult == 0 ? 3000 : 5000);

                // Attesa della idle
                do {
                    ws.messageSpooler.execute(); // Aspetto IDLE

                    rightNow = Calendar.getInstance();
                    now = rightNow.getTimeInMillis();

                    if (now - startIdleLoop > timeoutForIdle) {
                        BaseElvis.logger.warning("Idle NOT received within " + (timeoutForIdle / 1000) + " sec(s)");
                        bSkipInventory = true;
                        break;
                    }
                } while (!Glory.isIdle() && !ws.isStopped());

                BaseElvis.logger.info("It is time to close modal dialog after idle state received or timeout");
                new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
                if (ws.getDeviceType() == 20) {
                    ws.guiHandler.overlayDialog.close(false);
                }

                if (bSkipInventory) {
                    BaseElvis.logger.warning("Glory inventory SKIPPED because GLORY is NOT in idle state!");
                } else { // Controllo inventario, dopo che Glory è in idle.

                    depositedAmount = gcm.getTotalDeposited();
                    toDeposit = ws.getAmtToDeposit();
                    change = gcm.getChangeDispensed();
                    inventoryTotalAfter = Glory.InventoryTotal(ws);
                    BaseElvis.logger.info("Glory inventory total after Change(): " + inventoryTotalAfter);

                    // The inventory must grow by deposit minus change; e.g. a before-total of
                    // 10000 with 2000 deposited and 500 given as change expects 11500 after, a
                    // discrepancy of 1500.
                    discrepancy = inventoryTotalAfter - inventoryTotalBefore;
                    if (discrepancy != (depositedAmount - change)) {
                        if (inventoryTotalBefore == -1 || inventoryTotalAfter == -1) {
                            SamMain.logger.warning("Impossible to check inventory because total before = " + inventoryTotalBefore + " and total after = " + inventoryTotalAfter);
                            // In questo caso non posso verificare e quindi alzo solo un alert
                            BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "GLORY INVENTORY MISSING",
                                    "Inventory non eseguito  " + (inventoryTotalBefore == -1 ? " prima della " : " dopo la ") + "transazione",
                                    ws.operator_id, "SAM", ws);

                        } else {
                            // difference compares the amount to deposit with deposit minus change,
                            // e.g. 1500 to deposit, 2000 deposited and 500 change give 0. The
                            // alert carries the before and after totals, the amount to deposit and
                            // the difference.
                            difference = toDeposit - (depositedAmount - change);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Total before = " + inventoryTotalBefore);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Total after  = " + inventoryTotalAfter);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: To Deposit   = " + toDeposit);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Deposited    = " + depositedAmount);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Change       = " + change);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Difference   = " + difference);
                            BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 20,
                                    "GLORY INVENTORY MISMATCH", "Totale prec.= " + inventoryTotalBefore + " Totale dopo = " + inventoryTotalAfter +
                                            " Da depositare = " + toDeposit + " Differenza = " + difference, ws.operator_id, "SAM", ws);
                        }
                    } else {
                        BaseElvis.logger.fine("Glory inventory correct!");
                    }
                }


                BaseElvis.logger.info("It is time to close modal dialog!!!");

                // Cancello la finestra
                new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
                // The Beacon state goes back to free on every path that reaches this point.
                Beacon.status.glory.setState("free");

                // Async status handling stops; type 20 keeps the scanner off and the other types
                // switch it back on.
                Glory.setListeningAsyncStatus(false);
                if (ws.getDeviceType() == 20) {
                    Scanner.enable(ws, false); // Blocca lo scanner
                } else {
                    Scanner.enable(ws, true); // Riattiva lo scanner all'uscita della modale di incasso
                }

                // Result 1, or a cancel that the device accepted, is an abort and returns -1. Any
                // other result returns 0, including 0 or 10 with money still due.
                isCancelOK = Glory.isCancelOK();
                isCancelTransaction = Glory.isCancelTransaction();

                if (transactionResult == 1 ||
                    (isCancelTransaction && isCancelOK)) { // Pagamento abortito!
                    SamMain.logger.warning("GLORY Payment ABORTED " +
                            "transactionResult is " + transactionResult + " cancelOk is " + isCancelOK + " isCancelXact = " + isCancelTransaction);
                    return -1;
                } else {
                    // Device type 22 sends one more INFO_DIALOG_CLOSE before returning.
                    if (ws.getDeviceType() == 22) {
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    }

                    return 0;
                }
            } else {    // Glory NON pronto
                // Not ready: other types show an error dialog and wait for acknowledgement, while
                // type 20 shows the overlay and sets the state to free.
                if (ws.getDeviceType() != 20) { // applicazione POS
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    ws.errorManager.exec("GLORY", "0001", "GLORY non pronto!", ws);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    SamMain.logger.warning("NOT SCO environment: Glory not ready.");
                } else {    // SCO

                    JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(50299, 0)),
                            new ParmVal("Speech", ws.lh.getMsg(50300, 0)),
                            new ParmVal("Message", ws.lh.getMsg(50301, 0)),
                            new ParmVal("Image", "wallet"),
                            new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
                            new ParmVal("CallbackText", ws.lh.getMsg(50302, 0)),
                            new ParmVal("CallbackIcon", "checkmark-circle"),
                            new ParmVal("CSSClass", "danger"),
                            new ParmVal("CallbackColor", "warning")
                    );
                    ws.guiHandler.overlayDialog.update(parms, true, "GLORY");
                    String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                    ws.guiHandler.overlayDialog.close(false);
                    SamMain.logger.info("Glory not ready. Force FREE status! Answer is " + answer);
                    Beacon.status.glory.setState("free");
                    if (Parms.useBeacon && SamMain.beaconClient != null) {
                        SamMain.beaconClient.sendBeaconPacket();
                    }
                }
            }

            // Reached only when the device was not ready, since the ready path returns on every
            // branch. A negative amount prints a change note with the deposit set to its absolute
            // value and the dispensed change set to amt.
            if (amt < 0) {
                printChangeReceipt(amt * -1, amt, ws);
            }
        }
        return -1;
    }

    /**
     * Versione che gestisce un accettatore di banconote sulla cassa collegato alla classe javapos.
     * Questo lancia l'accettatore e attende la chiusura. Nel frattempo sullo spooler possono arrivare
     * interventi di annullo etc. Termina quando il saldo dovuto &egrave; esaurito o la websocket &egrave; fermata.
     */
    public int handleJavaposCM(int id, int amt, Sam_2 ws) {
        // Starts a deposit with a CASHM command and loops on JHIM replies. ABORT_CM ends the
        // deposit with code 1 and returns -1; CM_CLOSED closes the dialog and returns 0; a null
        // reply only re-checks. The loop also returns 0 once the balance due is 0 or the session
        // stops.
        String ret;

        // bInside is cleared before the deposit starts and again on abort.
        Changer.setbInside(false);
        ws.jsonFactory.sendJson("JHIM", "CASHM", null, "Changer", "deposit", 0, ws);
        while (true) {
            ret = ws.waitSync.execute("JHIM", false);

            if (ret != null) {
                if (ret.equalsIgnoreCase("ABORT_CM")) {
                    SamMain.logger.warning("Deposit Operation aborted by user");
                    Changer.setbInside(false);
                    Changer.endDeposit(1, ws);
                    return -1;
                } else if (ret.equalsIgnoreCase("CM_CLOSED")) {
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    return 0;
                }
            }

            if (ws.T_Manager.getBalanceDue() == 0 || ws.isStopped()) {
                break;
            }
        }
        return 0;
    }

    /**
     * Gestisce il deposito del contante sul dispositivo configurato (GLORY o JAVAPOS).
     * Se il dispositivo non &egrave; GLORY viene aperta la modale di deposito; se il tipo configurato
     * non &egrave; gestito viene mostrata una modale di avviso.
     *
     * @param id La linea di tender di tipo contanti che &egrave; stata scelta.
     * @param amt L'importo da depositare.
     * @param ws La websocket della applicazione.
     * @return 0 Transazione confermata. <0 Impossibile deposito a causa di errori vari.
     */
    public int handleCashManagement(int id, int amt, Sam_2 ws) {
        // Without JHIM or without the device lock (timeout 600), the method returns -1 before any
        // dialog opens. The amount is stored with setAmtToDeposit before dispatch, so the device
        // handlers and printChangeReceipt read the same value. Parms.changerType picks the handler
        // and must be non-null, because equals is called on it first.
        FormatCurrency fc = new FormatCurrency();
        if (ws.getNoJhim()) {
            return -1;
        }

        if (!Lock.GetLock(ws, 600)) {
            BaseElvis.logger.warning("JHIM not locked Deposit aborted!");
            return -1;
        }

        ws.setAmtToDeposit(amt);
        // toPay is message 27 plus the formatted amount; only the deposit dialog uses it.
        String toPay = ws.lh.getMsg(27, 0) + " " + fc.getFormatted(ws.getAmtToDeposit());

        // Non-GLORY types get their deposit dialog here: an overlay on type 20 and an info dialog
        // elsewhere, both with ABORT_CM. The GLORY path builds its own dialog inside
        // handleGloryCM.
        if (!Parms.changerType.equals("GLORY")) {
            if (ws.getDeviceType() == 20) {

                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(50306, 0) + fc.getFormatted(ws.getAmtToDeposit()) + " &euro;"),
                        new ParmVal("Image", "wallet"),
                        new ParmVal("Message", toPay),
                        new ParmVal("Speech", ws.lh.getMsg(50307, 0)),
                        new ParmVal("BalanceDue", Math.max(0, ws.getAmtToDeposit())),
                        new ParmVal("CashDeposited", 0),
                        new ParmVal("Callback", "ABORT_CM"),
                        new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
                        new ParmVal("CallbackIcon", "close"));
                ws.guiHandler.overlayDialog.update(parm, false, "GLORY");
            } else {
                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(46, 0)),
                        new ParmVal("Image", "glory.jpg"),
                        new ParmVal("Info1", toPay),
                        new ParmVal("Info2", ws.lh.getMsg(47, 0)),
                        new ParmVal("Info3", ws.lh.getMsg(48, 0)),
                        new ParmVal("Button", ws.lh.getMsg(49, 0)),
                        new ParmVal("Callback", "ABORT_CM"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
            }
        }

        switch (Parms.changerType) {
            case "GLORY" -> {
                // The scale is muted for the whole device transaction and unmuted afterwards,
                // whatever rc is.
                Scale.setMute(true);
                int rc = handleGloryCM(id, amt, ws);
                Scale.setMute(false);
                BaseElvis.logger.fine("Glory transaction completed with rc = " + rc);
                return rc;
            }
            case "JAVAPOS" -> {
                return handleJavaposCM(id, amt, ws);
            }
        }

        // Tipo di dispositivo non gestito
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title", ws.lh.getMsg(46, 0)),
                new ParmVal("Image", "glory.jpg"),
                new ParmVal("Info1", ws.lh.getMsg(50072, 0)),
                new ParmVal("Info2", ws.lh.getMsg(50073, 0)),
                new ParmVal("Info3", ws.lh.getMsg(50074, 0)),
                new ParmVal("Button", ws.lh.getMsg(30, 0)),
                new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
        // Any other changerType shows a 'not handled' info dialog and returns -1.
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
        return -1;
    }

    /**
     * Determina il tender valido per dare cambio: un tender contanti (bl_is_cash = true) fra quelli consentiti (bl_change_allowed = true).
     * Il logo deve essere quello dell'operatore, a meno che non sia un tender per tutti i logo. L'azienda deve essere quella corretta
     * e il negozio quello corrente, a meno che non sia un tender per tutti i negozi. Se ci sono più possibilità
     * viene scelto il numero di id tender più basso.
     *
     * @param ws La websocket della applicazione.
     * @return Id del tender per i cambi o -1 se non esiste.
     */
    public int getTenderForChange(Sam_2 ws) { // n0_id
        // Returns -1 when the query result is not OK; otherwise the single n0_id text is parsed.
        // Callers fall back to a built-in cash tender with id 1 when -1 comes back.
        int tndId = -1;
        String result;
        String qry = "SELECT n0_id FROM tender" +
                " WHERE bl_change_allowed = true AND bl_is_cash = true " +
                " AND n0_company_id = " + ws.Company_id +
                " AND (n0_logo_id = " + ws.operatorLogIn.getLogo() + " OR n0_logo_id IS null)" +
                " AND (n0_store_id = " + ws.Store_id + " OR n0_store_id IS null)" +
                " ORDER BY n0_id LIMIT 1";
        SamMain.logger.fine("Change select: " + qry);
        // Query type 1002 returns the selected value as text, which isQueryResultOk screens before
        // it is parsed.
        result = SendYB.execute(1002, qry, ws);
        SamMain.logger.fine("Tender change id is: " + result);
        if (!BaseElvis.isQueryResultOk(result)) {
            return tndId;
        }
        tndId = Integer.parseInt(result);
        return tndId;
    }

       /**
        * Finalizes the current online order with onFinalizeCurrentOrder, shows the outcome, then
        * records the payment through handleCash with the same arguments. Returns -7 when there is
        * no current order, when the response status is KO, or when anything throws before
        * handleCash returns; otherwise it returns handleCash's code. A null response skips the
        * outcome dialog and still records the payment.
        */
       int handleEureCartOrder(int id, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws)
       {
            int localRC = -7;

            BaseElvis.logger.info("handleEureCartOrder START");

            try {

                // No current order: the user acknowledges an info message, and -7 is returned
                // without any tender.
                if(SamMain.eureCartClient.currentOrder == null)
                {
                    BaseElvis.logger.info("handleEureCartOrder ABORTED because NO ORDER available!!");

                    String title = ws.lh.getMsg(51342,0);
                    String txt = ws.lh.getMsg(51604,0);
                    ws.dialogMsg(title, txt, null);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                    return localRC;
                }

                EureCartOrder currentOrder = SamMain.eureCartClient.currentOrder;

                BaseElvis.logger.info("handleEureCartOrder - status is: " + currentOrder.getStatus());
                BaseElvis.logger.info("handleEureCartOrder - is home delivery: " + currentOrder.isHomeDelivery());
                BaseElvis.logger.info("handleEureCartOrder - is store delivery: " + currentOrder.isStoreDelivery());
                BaseElvis.logger.info("handleEureCartOrder - payment mode is: " + currentOrder.getPaymentMode());
                BaseElvis.logger.info("handleEureCartOrder - total is: " + currentOrder.totalIncTax);
                BaseElvis.logger.info("handleEureCartOrder - pre-allocated total is: " + currentOrder.totalPreAllocated);

                // amt is in minor units; e.g. 1234 becomes 12.34, rounded to two decimals, and is
                // sent as the text '12.34'.
                double rtAmount = ((double)amt);
                rtAmount = rtAmount/100;
                rtAmount = Math.round(rtAmount * 100.0D) / 100.0D;

                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms( new ParmVal("Title", ws.lh.getMsg(51703,0)), new ParmVal("Info3", ws.lh.getMsg(51704,0) + " " + ws.lh.getMsg(50288,0)), new ParmVal("Image", "spinner"), new ParmVal("Button", ""), new ParmVal("Callback", "NONE"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

                // Blocking call; the spinner dialog opened just above stays until it returns.
                EureCartSetPaidResponse resp = SamMain.eureCartClient.onFinalizeCurrentOrder(ws.device_id.deviceid + "", ws.operatorLogIn.theUser.user, rtAmount+"", "?", "?","?","?");

                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                if(resp != null) {

                    // A status that is neither OK nor KO leaves the text empty, which is turned
                    // into null for dialogMsg.
                    String title = "Chiusura Ordine: " + resp.status;
                    String txt = "";
                    if (resp.status.equals("KO")) {
                        if (resp.message != null) {
                            txt = txt + "Errore: " + resp.message;
                            txt = txt + "<br>";
                        }
                        if (resp.code != null) {
                            txt = txt + "Codice Errore: " + resp.code;
                            txt = txt + "<br>";
                        }
                    }

                    if (resp.status.equals("OK")) {
                        txt = "Ordine finalizzato correttamente!";
                    }

                    if (txt.equals("")) {
                        txt = null;
                    }
                    ws.dialogMsg(title, txt, null);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                    // Only KO stops here; OK and any other status go on to record the payment.
                    if (resp.status.equals("KO")) {
                        return localRC;
                    }
                }

                localRC = handleCash(id,type,amt,ticketQty,szCustData,szAccData, ws);

            } catch (Exception ex) {
                BaseElvis.logger.logException(ex);
            }

            BaseElvis.logger.info("handleEureCartOrder END");

            return localRC;
       }

   /**
    * Same as the full overload, with a null auth code.
    */
   int handleCash(int id, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws) {
       return handleCash(id, type, amt, ticketQty, szCustData, szAccData, null, ws);
   }

   /**
    * Records a tender of the given type and, for CASH, applies payment rounding while no round
    * total is set yet. Rounding is computed only when the sale type is neither 12 nor 13
    * (sellVoucherForConversion sets 13), the payment is not mixed, and the net total is not a
    * multiple of Parms.paymentRoundVal. The amount is then snapped to balance plus rounding and
    * the tender is added. Once balance plus round total is 0 or less, change and rounding tenders
    * are logged and the sale ends. Returns 0, or -1 if endOfTransaction throws.
    */
   int handleCash(int id, String type, int amt, int ticketQty, String szCustData, String szAccData, String szAuthCode, Sam_2 ws) {
      TenderRecord currentTender = new TenderRecord();
      TenderRecord chgTender = null;
      TenderRecord roundTender = null;
      int xctType = ws.T_Manager.get_xact_type();
      int roundMode = 1;
      int netTotal = ws.T_Manager.getNetTotal();
      int round = 0;
      boolean isUsrInp = ws.T_Manager.isbUserInput();
      boolean performCashRounding = true;
      // Fields of the record from getTenderRecordById are overwritten with this payment's amount,
      // customer data and account data.
      currentTender = ws.T_Manager.getTenderRecordById(id);
      currentTender.amount = amt;
      currentTender.szCustName = szCustData;
      currentTender.szAccountNum = szAccData;
      // The ticket count is kept only for NOTPAID tenders; every other type records 0.
      if("NOTPAID".equalsIgnoreCase(type)) {
         currentTender.numOfTickets = ticketQty;
      } else {
         currentTender.numOfTickets = 0;
      }

      // Typing exactly the net total (sign ignored) turns rounding off for this payment and clears
      // any round total, e.g. a net total of 1233 with input 1233.
      if(isUsrInp && amt == Math.abs(netTotal)) {
         ws.T_Manager.setRoundTotal(0);
         performCashRounding = false;
         SamMain.logger.info("Set Round Total = 0 because of User input [" + amt + "] = to NetTotal(" + netTotal + ")");
      }

      SamMain.logger.info("rtConfigured = " + ws.isRTConfigured() + " netTotal " + netTotal + " tender type " + type + " amount " + amt + " tenderCount " + ws.T_Manager.getTenderCount());
      // Rounding is computed only for CASH, for sale types other than 12 and 13, for a net total
      // off the rounding step, with rounding still enabled, no round total yet and no mixed
      // payment. E.g. with step 5, 1230 is skipped and 1233 is rounded.
      if(xctType != 13 && xctType != 12 && "CASH".equalsIgnoreCase(type) && netTotal % Parms.paymentRoundVal != 0 && performCashRounding && ws.T_Manager.getRoundTotal() == 0 && !ws.T_Manager.mixedPayment()) {
         // % keeps the sign of the dividend, so abs gives the remainder for negative totals too,
         // e.g. -1233 % 5 = -3 gives modulo 3; netTotal then loses its sign.
         int modulo = Math.abs(netTotal % Parms.paymentRoundVal);
         netTotal = Math.abs(netTotal);
         SamMain.logger.info("(ABS) netTotal: " + netTotal + " modulo: " + modulo + " paymentRoundMode: " + Parms.paymentRoundMode);
         if(Parms.paymentRoundMode.equalsIgnoreCase("math")) {
            // 'math' with step 5: remainders 3 and 4 round up, 1 and 2 round down; e.g. 1233 gets
            // +2 (to 1235) and 1232 gets -2 (to 1230).
            if(Parms.paymentRoundVal == 5) {
               if(modulo > 2) {
                  round = Parms.paymentRoundVal - modulo;
                  roundMode = 1;
               } else {
                  round = netTotal % Parms.paymentRoundVal;
                  roundMode = -1;
               }
            } else if(modulo > 5) {
               // Any other step uses 5 as the threshold: with step 10, 1237 (remainder 7) gets +3,
               // while 1235 (remainder 5) gets -5.
               round = Parms.paymentRoundVal - modulo;
               roundMode = 1;
            } else {
               round = netTotal % Parms.paymentRoundVal;
               roundMode = -1;
            }
         } else if(Parms.paymentRoundMode.equalsIgnoreCase("up")) {
            // 'up' always moves to the next step, e.g. 1231 with step 5 gets +4; 'down' removes
            // the remainder, e.g. -1. Any other mode leaves round at 0.
            round = Parms.paymentRoundVal - modulo;
            roundMode = 1;
         } else if(Parms.paymentRoundMode.equalsIgnoreCase("down")) {
            round = netTotal % Parms.paymentRoundVal;
            roundMode = -1;
         }

         // roundValue carries the sign, positive for up and negative for down, and becomes the
         // manager's round total.
         this.roundValue = round * roundMode;
         SamMain.logger.info("Logging rounding record to adjust balanceDue " + ws.T_Manager.getBalanceDue() + "(round : " + round + " * " + " roundMode " + roundMode + " = roundValue" + this.roundValue);
         ws.T_Manager.setRoundTotal(this.roundValue);
      }

      // CASH for exactly the balance due with a positive round total is raised to the rounded
      // amount, e.g. balance 1233 with round +2 records 1235.
      if("CASH".equalsIgnoreCase(type) && currentTender.amount == ws.T_Manager.getBalanceDue() && ws.T_Manager.getRoundTotal() > 0) {
         currentTender.amount = ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal();
      }

      // CASH strictly between the balance and the rounded-up amount is raised too, e.g. balance
      // 1233, round +2 and input 1234 record 1235.
      if("CASH".equalsIgnoreCase(type) && currentTender.amount > ws.T_Manager.getBalanceDue() && currentTender.amount < ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() && ws.T_Manager.getRoundTotal() > 0) {
         currentTender.amount = ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal();
      }

      // With a negative round total, CASH above the rounded-down amount but not above the balance
      // is lowered to it, e.g. balance 1232, round -2 and input 1231 or 1232 record 1230.
      if("CASH".equalsIgnoreCase(type) && currentTender.amount > ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() && ws.T_Manager.getRoundTotal() < 0 && currentTender.amount <= ws.T_Manager.getBalanceDue()) {
         currentTender.amount = ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal();
      }

      SamMain.logger.info("HANDLECASH balanceDue: " + ws.T_Manager.getBalanceDue() + "  roundtotal: " + ws.T_Manager.getRoundTotal() + " inputAMT: " + currentTender.amount);

      // The logging id, tender type and RT ids all come from the manager's definition of id.
      currentTender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
      currentTender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
      currentTender.tender_type = ws.T_Manager.getSzTenderType(id);
      currentTender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
      currentTender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);

      ws.T_Manager.addTender(currentTender);
      // Balance plus round total at or below 0 means the sale is paid; the change and rounding
      // tenders are added before endOfTransaction runs.
      if(ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {
         SamMain.logger.info("logging change: " + (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
         // When no change tender is defined, a built-in cash tender with id 1 and type CASH is
         // used.
         int tenderId = this.getTenderForChange(ws);
         chgTender = new TenderRecord();
         if(tenderId == -1) {
            SamMain.logger.warning("Tender for Change is not defined!!!");
            chgTender.n0_id = 1;
            chgTender.sz_default_descr = "Contanti";
            chgTender.n0_tender_type = 1;
            chgTender.n0_tender_id_to_log = 1;
            chgTender.tender_type = "CASH";
         } else {
            chgTender.n0_id = tenderId;
            chgTender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(chgTender.n0_id);
            chgTender.n0_tender_type = ws.T_Manager.getN0TenderType(chgTender.n0_id);
            chgTender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(chgTender.n0_id);
            chgTender.tender_type = ws.T_Manager.getSzTenderType(chgTender.n0_id);
         }

         chgTender.bIsChange = true;
         chgTender.bl_view_for_declaration = true;
         // A non-zero round total is logged as its own tender, taken from getTenderForRounding or
         // built in with id 99 and type 999, with the round total as its amount.
         if(ws.T_Manager.getRoundTotal() != 0 && ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {
            roundTender = new TenderRecord();
            roundTender = ws.T_Manager.getTenderForRounding();
            if(roundTender == null) {
               roundTender = new TenderRecord();
               roundTender.n0_id = 99;
               roundTender.sz_default_descr = "Arrotondamento";
               roundTender.n0_tender_type = 999;
               roundTender.n0_tender_id_to_log = 99;
               roundTender.tender_type = "ARROTONDAMENTO";
            }

            roundTender.amount = ws.T_Manager.getRoundTotal();
            ws.T_Manager.addTender(roundTender);
         }

         // The change amount is the balance due read after the rounding tender was added. It is
         // logged only when strictly below the round total; e.g. -500 with round total 0 is
         // logged, while 0 with round total 0 is not.
         chgTender.amount = ws.T_Manager.getBalanceDue();
         SamMain.logger.info("Logging chgTender.amount " + chgTender.amount + " - ws.T_Manager.getRoundTotal() " + ws.T_Manager.getRoundTotal() + "  " + (chgTender.amount < 0 + ws.T_Manager.getRoundTotal()));
         if(chgTender.amount < 0 + ws.T_Manager.getRoundTotal()) {
            SamMain.logger.info("Logging chgTender.amount < 0 + ws.T_Manager.getRoundTotal() " + chgTender.amount + "  0 + ws.T_Manager.getRoundTotal() " + 0 + ws.T_Manager.getRoundTotal() + "  " + (chgTender.amount < 0 + ws.T_Manager.getRoundTotal()));
            ws.T_Manager.addTender(chgTender);
         } else {
            SamMain.logger.warning("Tender with change = 0 NOT LOGGED!");
         }
      }

      // netTotal is read again only for the log line below.
      netTotal = ws.T_Manager.getNetTotal();
      SamMain.logger.info("It is time to close transaction? balanceDue " + ws.T_Manager.getBalanceDue() + " amount paid " + currentTender.amount + " netTotal " + netTotal + " difference " + (netTotal - currentTender.amount));
      // Same test as above: the sale ends as soon as balance plus round total is 0 or less, and
      // the drawer opens only if the tender's setting asks for it. A partial payment returns 0 and
      // leaves the sale open.
      if(ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {
         try {
            SamMain.logger.fine("Calling endOfTransaction after CASH payment");
            boolean openDrawer = ws.T_Manager.getOpenDrawer(id);
            this.endOfTransaction(openDrawer, ws);
         } catch (RemoteException re) {
            SamMain.logger.severe("Remote exception on endOfransaction " + re.toString());
            return -1;
         }

         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Shows a waiting dialog, asks the prepaid-card server to charge amt for the nick in
    * ws.cashMobileNik, and on success records the tender; the sale ends when nothing is left to
    * pay. Returns -1 if the server call fails and 0 otherwise, including when endOfTransaction
    * throws, which is only logged.
    */
   int handleCashMobile(int id, int amt, Sam_2 ws) throws RemoteException
   {
           if(ws.getDeviceType() == 20)
           {
               JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                               new ParmVal("Title", ws.lh.getMsg(50,0)), 
                               new ParmVal("Image", "credit-card"),
                               new ParmVal("Message", ws.lh.getMsg(51,0)),
                               new ParmVal("BalanceDue", Math.max(0,amt)),
                               new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
                               new ParmVal("CallbackText", ws.lh.getMsg(49,0)),
                               new ParmVal("CallbackIcon", "close"));

              ws.guiHandler.overlayDialog.update(parm,false, "CASHMOBILE");         
           }
           else
           {       
              JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms( new ParmVal("Title", ws.lh.getMsg(50,0)), 
                         new ParmVal("Info1", amt), 
                         new ParmVal("Info2", ws.lh.getMsg(51,0)),
                         new ParmVal("Info3", ws.lh.getMsg(48,0)),
                         new ParmVal("CancelButton", ws.lh.getMsg(49,0)),
                         new ParmVal("CancelCallback", "INFO_DIALOG_CLOSE") );
                     ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);  
           }
           
           // Request line: 10,nik,amount,transaction+store,pos,operator,24
           String toSend = new String ( "10,"
                                        + ws.cashMobileNik + ","
                                        + amt + ","
                                        + ws.T_Manager.getTransactionNumber()
                                        + ws.Store_id + ","
                                        + ws.Pos_id + ","
                                        + ws.operator_id + ","
                                        + "24"
                                        );
           // toSend is only logged; the request actually sent is built by sendPrePaidRequest.
           SamMain.logger.info("SENDING :"+toSend);

           // A -1 returns at once; any other code records the tender.
           int rc = sendPrePaidRequest(amt, ws);
           
           if(rc == -1)
               return rc;
           
           // All Ok, we can record the Cash Mobile Payment
           TenderRecord tnd = new TenderRecord();
           tnd.n0_id = id;
           tnd.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
           tnd.amount = amt;
           tnd.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
           tnd.n0_tender_type = ws.T_Manager.getN0TenderType(id);
           tnd.tender_type = ws.T_Manager.getSzTenderType(id);
           tnd.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
           tnd.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);

           ws.T_Manager.addTender(tnd);
           
            //END OF TRANSACTION
            if(ws.T_Manager.getBalanceDue() == 0){


                try {
                    SamMain.logger.fine("Calling endOfTransaction at the end of Cash Mobile payment");
                    // Only an exact zero balance ends the sale; this path creates no change
                    // tender.
                    endOfTransaction(false, ws);

                    return 0;
                  } catch (RemoteException e) {
                    SamMain.logger.severe("Remote exception on endOfransaction " + e.toString());       
                  }
            }
                
       return 0;
   }

   /**
    * Reads a return-voucher code, typed or scanned, and pays with its value. Returns -2 on cancel,
    * -1 when the voucher is refused or the value prompt fails, the voucher value itself for a
    * conversion, and 0 otherwise. A value above the balance due sells an extra refund voucher for
    * the excess; when no refund voucher is defined, it shows error 0037 and returns -1 instead.
    * The scanner is switched on for the prompt and off again on most exits.
    */
   public int handleReturnVoucher (int id, String type, boolean isVoucherConversion, Sam_2 ws) throws RemoteException
   {
       String voucherCode = "";
       String[] waitFor = new String[2];
       Scanner.enable(ws, true);

       JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms( new ParmVal("Title", ws.lh.getMsg(50308,0)), 
                                                               new ParmVal("Image", "operator.png"),
                                                               new ParmVal("Label",  ws.lh.getMsg(50309,0)) ,
                                                               new ParmVal("Type",      "NUMERIC"),
                                                               new ParmVal("Mask",       "0"),
                                                               new ParmVal("Minlen",     "0"),
                                                               new ParmVal("Maxlen",    "20"),
                                                               new ParmVal("Default",     ""));
       ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);    

       waitFor[0] = "GENERIC_INPUT";
       waitFor[1] = "LOOKUP";                                                                
       // Waits on either callback, so both a typed entry (GENERIC_INPUT) and a scan (LOOKUP) end
       // the prompt.
       voucherCode = ws.waitSyncCallBack.execute(waitFor, true);

       ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);                                                                        

       SamMain.logger.info("Voucher Code is: "+ voucherCode);

       // "-1" is the cancel reply from the input dialog.
       if(voucherCode.equalsIgnoreCase("-1"))
       {
       // ABORT
         Scanner.enable(ws, false);  
         return -2;
       }

       int voucherValue = 0;

       // Codes starting with '051' are conversions: the value is typed in instead of being checked
       // with sellItem.checkVoucher.
       if(!voucherCode.startsWith("051")) 
          voucherValue = ws.sellItem.checkVoucher(voucherCode, ws);
       else // Voucher Conversion
       {
           // promptForAmount returns -1 both for cancel and for a zero, negative or non-numeric
           // entry.
           voucherValue = promptForAmount("Conversione Buono Reso", "Immettere Valore", ws);  
           ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);                                                                        

           if(voucherValue == -1)
           {
               //If cancel input, we abort handle goods
               Scanner.enable(ws, false);  
               return -1;
           }
       }

       SamMain.logger.info("Voucher value is: "+ voucherValue);

       if(voucherValue == -1)
       {
           // We abort sell data
           ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
           Scanner.enable(ws, false);  

           return -1;
       }
       
       // A conversion sells the conversion item for the value and returns the value without adding
       // a tender.
       if(isVoucherConversion)
       {
           // Ask for VouherConversionItem
           sellVoucherForConversion(voucherValue, ws);
           
           SamMain.logger.info("Setting Voucher code " + voucherCode);
           ws.T_Manager.setVoucherCode(voucherCode);
           Scanner.enable(ws, false);  

           return voucherValue;
       }

       // Force sale of a refund voucher for the value exceeding the balance due
       if(voucherValue > ws.T_Manager.getBalanceDue())
       {
           // An excess is allowed only when a refund voucher definition exists; e.g. a voucher of
           // 5000 against a balance of 3000 sells an extra voucher item for 2000.
           if(!isPossiblePrintDirectVoucher(ws))
           {
               // A policy is set not to allow Refunding Vouchers with vale superiore al totale
               ws.errorManager.exec("SAM", "0037", ws); 
               return -1;
           }
           else
               sellItemToForceRefundVoucer(voucherValue - ws.T_Manager.getBalanceDue(), ws);
       }
            
       // The code is stored on the manager before the tender is added.
       ws.T_Manager.setVoucherCode(voucherCode);
       
       TenderRecord tnd = new TenderRecord();

       tnd.n0_id = id;
       tnd.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
       
       // The tender amount is the smaller of the voucher value and the balance due read now, after
       // any extra voucher item was sold.
       if(voucherValue > ws.T_Manager.getBalanceDue())
          tnd.amount = ws.T_Manager.getBalanceDue();
       else
          tnd.amount = voucherValue;
       
       tnd.szCouponCode = voucherCode;
       tnd.n0_tender_type = ws.T_Manager.getN0TenderType(id);
       tnd.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
       tnd.tender_type = ws.T_Manager.getSzTenderType(id);
       tnd.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
       tnd.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);

       ws.T_Manager.addTender(tnd);
       
       // For one retail name, a negative balance ends the sale directly without a change tender.
       // For the others, the change tender from T_Manager.getTenderForChange gets the negative
       // balance as its amount.
       if(ws.T_Manager.getBalanceDue() < 0 && "SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName()))
       {           
           try {
                SamMain.logger.fine("Calling endOfTransaction on refund voucher for SELFITALIA");
                endOfTransaction(false, ws);
                Scanner.enable(ws, false);    
                
                return 0;
              } 
            catch (RemoteException e) 
              {
                SamMain.logger.severe("Remote exception on endOfTransaction " + e.toString());
                Scanner.enable(ws, false);

                return 0;
              }
       }
       else if(ws.T_Manager.getBalanceDue() < 0)
       {
           // Record the change
           TenderRecord tnChange = new TenderRecord();
           
           // This is the manager's getTenderForChange, not the query-based method of the same name
           // in this class.
           tnChange = ws.T_Manager.getTenderForChange();
           tnChange.amount = ws.T_Manager.getBalanceDue();
           tnChange.bIsChange = true;
           
           ws.T_Manager.addTender(tnChange);
       }
       
       // Ends the sale only when the balance now reads exactly 0.
       if(ws.T_Manager.getBalanceDue() == 0)
        {
                try {
                    SamMain.logger.fine("Calling endOfTransaction on Refund Voucher");
                    endOfTransaction(false, ws);
                    Scanner.enable(ws, false);    

                    return 0;
                  } 
                catch (RemoteException e) 
                  {
                    SamMain.logger.severe("Remote exception on endOfTransaction " + e.toString());
                  }
        }            

        Scanner.enable(ws, false);    

       return 0;
   }

	
	/**
	 * Tells whether a refund voucher definition exists for this company, logo and store. Fills the
	 * three placeholders of VoucherDefinition.queryGetVoucherForRefund, picks query type 1008 when
	 * SendYB reports ONLINE and 1003 otherwise, and returns whether the result is OK.
	 */
	private boolean isPossiblePrintDirectVoucher(Sam_2 ws) {
		String szQuery = VoucherDefinition.queryGetVoucherForRefund;
		String ns = SendYB.execute(1005, null, ws);
		int queryType;
		
		// replaceFirst takes a regex, but the placeholder characters are literal in regex syntax
		// and the replacements are plain digits.
		szQuery = szQuery.replaceFirst(":<companyId>", new StringBuilder().append(ws.Company_id).toString());
		szQuery = szQuery.replaceFirst(":<logoId>", new StringBuilder().append(ws.Logo_id).toString());
		szQuery = szQuery.replaceFirst(":<storeId>", new StringBuilder().append(ws.Store_id).toString());
		
		// The first SendYB call, made with a null query, is compared with ONLINE to choose the
		// query type.
		if (ns.equalsIgnoreCase("ONLINE")) 
			queryType = 1008;
		else
			queryType = 1003;
	
		MainElvis.logger.info(new StringBuilder().append("Executing:").append(szQuery).toString());
		String q_result = SendYB.execute(queryType, szQuery, ws);
		MainElvis.logger.info(new StringBuilder().append("Result get reward").append(q_result).toString());
	
		return BaseElvis.isQueryResultOk(q_result);
	}

	/*
	 * Voucher for refunds 
	 */
	void sellVoucherForConversion(int amt, Sam_2 ws) {
		// Sells the conversion item for amt and switches the sale type to 13, which also stops
		// handleCash from rounding cash for this sale. The item comes from the refund-voucher
		// barcode definition, with VAT '0000', the manager's exempt VAT code, item type 4, no
		// discounts and no bollini.
		BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
		
		SamMain.logger.severe(new StringBuilder().append("Sell voucher for conversion ").append(amt).toString());
		
		ws.T_Manager.set_xact_type(13);
		Plu plu = new Plu();
		plu.code = bt.sz_default_itemref;
		
		plu.descr = bt.sz_default_descr;
		plu.price = amt;
		plu.qty = 1;
		plu.discount = 0;
		plu.voided = false;
		plu.refund = false;
		plu.dept = new StringBuilder().append(bt.n0_default_dept).toString();
		
		plu.vat = "0000";
		plu.vatcode = ws.T_Manager.getVatExemptID();
		
		plu.discountable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = true;
		plu.itemType = 4;
		// Sends the item to the GUI with quantity 1; the sale itself is updated through sellItem.
		ws.sellItem.sendItemToGui(plu, 1, false, false, false, ws);
	}
	
	/**
	 * Sells the same refund-voucher item for the excess amt without changing the sale type, then
	 * stores amt in T_Manager.printDirectVoucher.
	 */
	void sellItemToForceRefundVoucer(int amt, Sam_2 ws) {
		
		BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
		
		SamMain.logger.severe(new StringBuilder().append("Sell extra voucher ").append(amt).toString());
		
		Plu plu = new Plu();
		plu.code = bt.sz_default_itemref;
		
		plu.descr = bt.sz_default_descr;
		plu.price = amt;
		plu.qty = 1;
		plu.discount = 0;
		plu.voided = false;
		plu.refund = false;
		plu.dept = new StringBuilder().append(bt.n0_default_dept).toString();
		
		plu.vat = "0000";
		plu.vatcode = ws.T_Manager.getVatExemptID();
		
		plu.discountable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = true;
		plu.itemType = 4;
		ws.sellItem.sendItemToGui(plu, 1, false, false, false, ws);
		ws.T_Manager.printDirectVoucher = amt;
	}

	/*
	 * Handles GIFTCARD payment here...
	 * 
	 * return < 0 error cases
	 *   -1 = Payment error
	 *   -2 = Gift card number null or not received
	 *   
	 *  0 = Everything as expected
	 */
	int handleGiftCard(int id, GiftCard gf, int amt, String type, Sam_2 ws) throws RemoteException {
		// Pays amt from the gift card through GiftCard.payment and records the tender. Returns -2
		// without a card number, -1 when the payment reply does not contain 'Successful', and 0
		// otherwise, even when endOfTransaction throws.
		String result = null;
		// The card number is kept in ws.cashMobileNik, the same field that sendPrePaidRequest
		// sends as nick; endOfTransaction clears it.
		ws.cashMobileNik = gf._cardNumber;
		
		if(ws.cashMobileNik == null) return -2;
		
		SamMain.logger.info("Starting Payment with Gift card...");
		
		result = gf.payment(ws.cashMobileNik, amt, ws);
	
		//If payment is failed, returns negative value 
		if(!result.contains("Successful")) {
			SamMain.logger.warning("Error occurred while performing payment with Gift card!");
			return -1;
		}
		
		//Adding tender
		TenderRecord tender = new TenderRecord();
		tender.n0_id = id;
		tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
		tender.amount = amt;
		tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
		tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
		tender.tender_type = ws.T_Manager.getSzTenderType(id);
		tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
		tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
		
		ws.T_Manager.addTender(tender);
		SamMain.logger.info(new StringBuilder().append("Payment with Gift executed. Amount is ").append(amt)
				.append(" balance due is ").append(ws.T_Manager.getBalanceDue()).toString());

				
		// Handle change if paid amount > amount due
		if (ws.T_Manager.getBalanceDue() < 0) {
			// A negative balance is paid out as change through the manager's change tender, with
			// the negative balance as its amount.
			tender = new TenderRecord();
			tender = ws.T_Manager.getTenderForChange();
			tender.amount = ws.T_Manager.getBalanceDue();
			ws.T_Manager.addTender(tender);
		}

		// Ends the sale only on an exact zero balance, read after any change tender was added.
		if (ws.T_Manager.getBalanceDue() == 0) {
			SamMain.logger.fine("Calling endOfTransaction on Gift Payment completed");

			try {
				endOfTransaction(false, ws);
			} catch (RemoteException re) {
				SamMain.logger.severe(new StringBuilder().append("Remote exception on endOfTransaction ").append(re.toString()).toString());
			}
		}

		return 0;
	}	
		
	/*
	 * Send request to credit server for payment with PRE PAID CARD
	 */
	private int sendPrePaidRequest(int amt, Sam_2 ws) {
		// Asks the prepaid-card server over a websocket to charge amt. Returns 0 on
		// SAM_PREP_RESPONSE_OK, and -1 on KO, on a failed connection, or when no OK arrives in
		// time. Other messages are forwarded to the GUI while waiting.
		JsonFormatter JSON_FORMATTER = new CompactJsonFormatter();
		WsClient wsc = null;
		int rc = -1;
		
		SamMain.logger.info(new StringBuilder().append("GIFT request by ").append(ws.userId)
				.append(" Merchant is ").append(ws.getLogoDescr(ws.Logo_id).trim()).toString());
		SamMain.logger.info(new StringBuilder().append("GIFT request by operator_no ").append(ws.operator_id).toString());
		
		// The request carries the operator credentials, the company, operator, terminal,
		// transaction and store ids, amt as text, and the nick from ws.cashMobileNik.
		JsonObjectNodeBuilder parm=ws.jsonFactory.BuildParms(
								new ParmVal("user",ws.userId), 
								new ParmVal("password",ws.operatorPw),
								new ParmVal("account_id", ""), 
								new ParmVal("source_id","web"),
								new ParmVal("company_logo_id", ws.Company_id),
								new ParmVal("operator_no", ws.operator_id),
								new ParmVal("terminal_no", ws.Pos_id),
								new ParmVal("xact_no", ws.T_Manager.getTransactionNumber()),
								new ParmVal("unique_str_no", ws.Store_id),
								new ParmVal("reason", "Pay from POS app"),
								new ParmVal("amount", new StringBuilder().append(amt).toString()),
								new ParmVal("nick", ws.cashMobileNik),
								new ParmVal("merchant", "market"),
								new ParmVal("strong_auth", "false"));
		SamMain.logger.info(new StringBuilder().append("Sending request to credit server for user ").append(ws.userId).toString());
		
	    // Envelope with Source, Destination, Command SAM_PREP_PAY and the parameters, formatted
	    // compactly into ss.
	    JsonObjectNodeBuilder builder = JsonNodeBuilders.anObjectBuilder()
	            .withField("Source",JsonNodeBuilders.aStringBuilder("SAM"))
	            .withField("Destination",JsonNodeBuilders.aStringBuilder("PRE_PAID_CARD_SERVER"))
	            .withField("Command",JsonNodeBuilders.aStringBuilder("SAM_PREP_PAY"))
	            .withField("Object",JsonNodeBuilders.aStringBuilder(" "))
	            .withField("Method",JsonNodeBuilders.aStringBuilder(" "))
	            .withField("Sync",JsonNodeBuilders.aNumberBuilder(Integer.toString(0)))
	            .withField("parms", parm);
	         
	    JsonRootNode json = builder.build();
	                     
	    String ss= JSON_FORMATTER.format(json);	    
	   
		try {
			// The host is localhost, or creditserver when BaseElvis.isDocker() is true; the port
			// is 2011.
			String crediServerHost = "localhost";
			
			if(BaseElvis.isDocker()){
				crediServerHost = "creditserver";
			}
			SamMain.logger.info(new StringBuilder().append("Opening Web socket vs prepaid card server").toString());
			wsc = new WsClient(new URI(new StringBuilder().append("ws://").append(crediServerHost).append(":2011").toString()));
			
			SamMain.logger.info("Call connect");
			wsc.connect();
			int cnt = 0;
			// Waits for the socket to open for up to 40 checks 50 ms apart, about 2 s; if it stays
			// closed, the socket is closed and -1 returned.
			while((wsc.isOpen() == false) && (cnt < 40)) {
				cnt++;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			if(cnt >= 40) {
				SamMain.logger.info("Connection failed");
				wsc.close();
				return -1;
			}
			SamMain.logger.info("Connect done");
		} catch (URISyntaxException | IOException | TimeoutException e) {
			SamMain.logger.logException(e);
		}		
		
		try {
			wsc.send(ss);
		} catch (IOException e1) {
			SamMain.logger.logException(e1);
		}
		SamMain.logger.info("Waiting Card Server");
		String str = null;
		String cmd = null;
		int cnt = 0;
		// Polls the receive queue. Each message is parsed by ws.jsonFactory, whose getCommand
		// returns the command of the message just parsed.
		do {
			if(wsc.receiveQ.size() > 0) {
				str = wsc.receiveQ.remove();
				if(ws.jsonFactory.isJsonString(str) == true) {
					cmd = ws.jsonFactory.getCommand();
					
					switch(cmd) {
					case "SAM_PREP_RESPONSE_OK":
						rc = 0;
						break;
						
					case "SAM_PREP_RESPONSE_KO":
						SamMain.logger.info(new StringBuilder().append("Credit Server Answer:").append(str).toString());
						
						wsc.close();
						return -1 ;

					// A dialog update is forwarded, the user's acknowledgement awaited and the
					// dialog closed; continue then jumps to the loop test.
					case "INFO_DIALOG_UPDATE":
						SamMain.logger.info(new StringBuilder().append("I got ").append(str).toString());
						try {
							ws.sendMessageJs(str);
							
							ws.waitSync.execute("GENERIC_INPUT", false);
							
							ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						} catch (IOException e) {
							SamMain.logger.logException(e);
						}
						
						continue;

						// Any other command is forwarded to the GUI unchanged.
						default:
							SamMain.logger.info(new StringBuilder().append("I got ").append(str).toString());
							try {
								ws.sendMessageJs(str);
							} catch (IOException e) {
								SamMain.logger.logException(e);
							}
						
					}
				}				
			} else {
				try {
					// cnt grows only on empty polls, so the wait ends after 20 one-second
					// silences; a steady stream of other messages keeps it waiting.
					Thread.sleep(1000);
					cnt++;
				} catch (InterruptedException e) {
				}	
			}
		} while((rc != 0) && (cnt < 20));			
		
		SamMain.logger.info(new StringBuilder().append("Credit Server Answer rc = :").append(rc).append(" Answer :").append(str).toString());
		
		// The socket is closed after the loop whether rc is 0 or -1.
		wsc.close();
		SamMain.logger.info("Closed communication with CreditServer...");
		return rc;
	}
	
	
	/**
	 * Records the online-order payment as one tender and ends the sale. Returns 'OK' in both
	 * outcomes; when endOfTransaction throws, the manager is replaced with a fresh one instead.
	 */
	String ecommerceEot(int id, int amt, Sam_2 ws) throws RemoteException {
			
		TenderRecord tender = new TenderRecord();
		tender.n0_id = id;
		tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
		tender.amount = amt;
		tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
		tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
		tender.tender_type = ws.T_Manager.getSzTenderType(id);
		tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
		tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
			
		ws.T_Manager.addTender(tender);
		
		SamMain.logger.fine("E-commerce Payment Start");
		
		// stopReadingAsync on ws is cleared before the sale is closed.
		ws.stopReadingAsync = false;
					
		try {
			SamMain.logger.fine("Calling endOfTransaction on E-commerce Payment completed");
			endOfTransaction(false, ws);
			return "OK";
		} catch (RemoteException re) {
			SamMain.logger.severe(new StringBuilder().append("Remote exception on endOfransaction ").append(re.toString()).toString());
			// Reset the transaction manager
			ws.T_Manager = new TransactionManager(ws);
			SamMain.logger.fine("E-commerce Payment End");
			return "OK";
		}
	}
	
	/**
	 * Finds the active tender whose type in tender_type is SATISPAY, first at store level
	 * (company, logo and store), then at logo level, then at company level. A level counts only
	 * when it returns exactly one row, so two or more rows fall through to the next level. Returns
	 * null when no level has exactly one row.
	 */
	private TenderRecord findSatispayTender(Sam_2 ws) {
		TenderRecord tReturn = null;
		
		SamMain.logger.info("Looking for SATISPAY Tender...");
		
		//Checking for SATISPAY Tender (Store/Logo/Company Level)
		
		String tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ")
				.append(" n0_tender_type = (SELECT n0_id FROM public.tender_type WHERE sz_type = 'SATISPAY') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").append(" AND n0_logo_id = ").append(ws.Logo_id).append(" ").append(" AND n0_store_id = ")
				.append(ws.Store_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Store Level query for SatisPay Tender: ").append(tndQuery).toString());
		
		String result = SendYB.execute(1003, tndQuery, ws);
		
		if(BaseElvis.isQueryResultOk(result)) {
			// Rows are mapped onto TenderRecord with BaseElvis.gson.
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				return cardTenders[0];
				}
		}
			
		//If there is no tender on Store level, search on LOGO Level
		
		tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ").append(" n0_tender_type = ")
				.append("(SELECT n0_id FROM public.tender_type WHERE sz_type = 'SATISPAY') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").append(" AND n0_logo_id = ").append(ws.Logo_id).append(" ").toString();
		
		// The logo level drops the store filter, so rows of every store of that logo count toward
		// the one-row rule.
		SamMain.logger.info(new StringBuilder().append("Executing Logo Level query for SatisPay Tender: ").append(tndQuery).toString());
		result = SendYB.execute(1003, tndQuery, ws);
		
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				
				return cardTenders[0];
			}
		}
			
		//If there is no tender on Logo level, search on Company Level
		
		tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ").append(" n0_tender_type = ")
				.append("(SELECT n0_id FROM public.tender_type WHERE sz_type = 'SATISPAY') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").toString();
		
		// The company level drops the logo filter as well.
		SamMain.logger.info(new StringBuilder().append("Executing Company Level query for SatisPay Tender: ").append(tndQuery).toString());
		result = SendYB.execute(1003, tndQuery, ws);
		
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				return cardTenders[0];
			}
		}
			
		return null;
	}
	/**
	 * Same store, logo and company fallback as findSatispayTender, for the GIFTCARD tender type,
	 * with the same exactly-one-row rule at each level.
	 */
	private TenderRecord findGiftCardTender(Sam_2 ws) {
		TenderRecord tReturn = null;
		
		SamMain.logger.info("Looking for GIFTCARD Tender...");
		
		//Checking for GIFTCARD Tender (Store/Logo/Company Level)
		
		String tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ")
				.append(" n0_tender_type = (SELECT n0_id FROM public.tender_type WHERE sz_type = 'GIFTCARD') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").append(" AND n0_logo_id = ").append(ws.Logo_id).append(" ").append(" AND n0_store_id = ")
				.append(ws.Store_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Store Level query for GIFTCARD Tender: ").append(tndQuery).toString());
		
		String result = SendYB.execute(1003, tndQuery, ws);
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				return cardTenders[0];
				}
		}
			
		//If there is no tender on Store level, search on LOGO Level
		
		tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ").append(" n0_tender_type = ")
				.append("(SELECT n0_id FROM public.tender_type WHERE sz_type = 'GIFTCARD') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").append(" AND n0_logo_id = ").append(ws.Logo_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Logo Level query for GIFTCARD Tender: ").append(tndQuery).toString());
		result = SendYB.execute(1003, tndQuery, ws);
		
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				
				return cardTenders[0];
			}
		}
			
		//If there is no tender on Logo level, search on Company Level
		
		tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ").append(" n0_tender_type = ")
				.append("(SELECT n0_id FROM public.tender_type WHERE sz_type = 'GIFTCARD') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Company Level query for GIFTCARD Tender: ").append(tndQuery).toString());
		result = SendYB.execute(1003, tndQuery, ws);
		
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				return cardTenders[0];
			}
		}
			
		return null;
	}	
		

	/**
	 * Finds the active tender whose sz_eft_card_id equals szCard. It searches the store rows of
	 * the logo, then any row of the logo, then any row of the company, and returns the first match
	 * in result order, or null when none matches.
	 */
	public TenderRecord findEftTender(String szCard, Sam_2 ws) {
		TenderRecord[] cardTenders;
		SamMain.logger.info(new StringBuilder().append("Looking for acquirer ").append(szCard).toString());
		
		// The store level filters on logo and store only, not on company.
		String qry = new StringBuilder().append("SELECT * FROM tender WHERE").append(" sz_eft_card_id IS NOT NULL ").append("AND bl_active = true ")
				.append("AND n0_logo_id = ").append(ws.Logo_id).append(" AND n0_store_id = ").append(ws.Store_id).toString();
		SamMain.logger.info(new StringBuilder().append("Executing store level query: ").append(qry).toString());
		String result = SendYB.execute(1003, qry, ws);
		
		if(BaseElvis.isQueryResultOk(result)) {
			cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			for (TenderRecord t : cardTenders) {
				// The IS NOT NULL filter keeps equals from being called on a null card id; a null
				// szCard matches nothing.
				if (t.sz_eft_card_id.equals(szCard)) {
					return t;
				}
			}
		}
		
		qry = new StringBuilder().append("SELECT * FROM tender WHERE").append(" sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_logo_id = ").append(ws.Logo_id).toString();
		SamMain.logger.info(new StringBuilder().append("Executing logo level query: ").append(qry).toString());
		result = SendYB.execute(1003, qry, ws);
		
		if(BaseElvis.isQueryResultOk(result)) {
			cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			
			for (TenderRecord t : cardTenders) {
				if (t.sz_eft_card_id.equals(szCard)) {
					return t;
				}
			}
		}
			
		qry = new StringBuilder().append("SELECT * FROM tender WHERE").append(" sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_company_id = ").append(ws.Company_id).toString();
		SamMain.logger.info(new StringBuilder().append("Executing company level query: ").append(qry).toString());
		
		result = SendYB.execute(1003, qry, ws);
		
		// A failed company query returns null directly.
		if(BaseElvis.isQueryResultOk(result)) {
			cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			for (TenderRecord t : cardTenders) {
				if (t.sz_eft_card_id.equals(szCard)) {
					return t;
				}
			}
		} else return null;
		
		return null;
		
	}
	
	/**
	 * Asks for a positive currency amount of 1 to 7 characters; a null title or message falls back
	 * to message 9 or 34. Returns the parsed integer, e.g. '250' gives 250. Returns -1 for cancel,
	 * for a zero or negative value, or for text that is not an integer.
	 */
	public int promptForAmount(String title, String msg, Sam_2 ws) {
		String szResult = null;
		JsonObjectNodeBuilder parm;
		
		if(title == null) title = ws.lh.getMsg(9, 0);
		if(msg == null) msg = ws.lh.getMsg(34, 0);
			
		parm=ws.jsonFactory.BuildParms(
				new ParmVal("Title",title), 
				new ParmVal("Image","price.png"), 
				new ParmVal("Label",msg),
				new ParmVal("Type","CURRENCY"),
				new ParmVal("Mask","0"),
                new ParmVal("Minlen","1"),
                new ParmVal( "Maxlen","7"),
                new ParmVal( "Default",""));
		
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		szResult = ws.waitSync.execute("GENERIC_INPUT", true);
		MainElvis.logger.info(new StringBuilder().append("RESULT ").append(szResult).append(">").toString());
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
		
		try {
			int price = Integer.parseInt(szResult);
			if(price <= 0) return -1;
			
			return price;
		} catch (Exception e) {
			return -1;
		}
	}

    /**
     * Runs a SATISPAY payment on the card terminal through JHIM, which needs both JHIM and the
     * device lock; without the lock it voids the tender with PIM and returns -1. It sends Init,
     * EnableBilling and Payment, then waits for the terminal response, handling an abort. On
     * approval it adds a tender (found with findSatispayTender or new), waits for billing, logs
     * change and rounding when the balance is covered, and ends the sale. Returns 0 on approval
     * and -1 otherwise; a non-zero code also tells PIM to void the tender.
     */
    int handleSatispay (int tender_id, int amount, Sam_2 ws) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Start time of the payment, stored on the tender as dt_start_pay.
        String dt_start_pay = dateFormat.format(new Date());
        int ret_code = -1;
        int amount_tosend = amount;
        TenderRecord tender;
        boolean bSendAbort = false;
        long exitTimeout;
        boolean abortButton = true;
        MainElvis.logger.info("Going to lock JHIM for SATISPAY Payment... to pay: " + amount);
        if (ws.getNoJhim()) {  // skip sending to JHIM
            MainElvis.logger.info("Skip SATISPAY Payment: NO JHIM ENABLED!");
            return ret_code; 
        }
        // Lock failure: waits for acknowledgement, closes the payment dialog and voids the tender
        // with PIM before returning -1.
        if (!Lock.GetLock(ws, 600)) {  // lock not obtained
            ws.waitSync.execute("GENERIC_INPUT", false);
            MainElvis.logger.info("Lock JHIM failed, close PAYMENT Dialog...");
            ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);
            MainElvis.logger.info("Lock JHIM failed, send void tender to PIM...");
            ws.T_Manager.waitPIMTenderProcessing(tender_id, null, amount, true, ws);
            return (ret_code);
        } else {
            // The scale is muted while the terminal works and unmuted at the end of the method.
            Scale.setMute(true);  // EFT
        }
        try {
            BaseElvis.logger.info("handelSatispay Start - AMOUNT: " + amount + " - BALANCE DUE: " + ws.T_Manager.getBalanceDue());
            ws.jsonFactory.sendJson("JHIM", " ", ws.jsonFactory.BuildParms(), "Eft", "Init", 0, ws);
            ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "EnableBilling", 0, ws);
            // CashBackAmount -1 requests no cash back; MaxAmountBPE comes from the manager for
            // amount.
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
            // Marks an EFT transaction as running until setInsideEFTxact(false) after billing or
            // failure.
            EftResp.setInsideEFTxact(true);

            String amountStr = ws.formatCurrency.getFormatted(amount);
            String msg = "Charging: " + amountStr;
            JsonObjectNodeBuilder parms;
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
            // The static response flags are cleared before waiting, so a reply from an earlier
            // payment is not taken for this one.
            JhimError.lastError = false;
            EftResp.billingDone = false;
            EftResp.gotResp = false;
            EftResp.setCurrentAmount(amount, -1);
            // Deadline after which the dialog switches to the 'still waiting' text; it does not
            // end the wait by itself.
            exitTimeout = Parms.eftExitTimeout + Calendar.getInstance().getTimeInMillis();
            while (!EftResp.gotResp && !ws.isStopped()) {
                JhimError.lastError = false;
                String ret = ws.waitSync.execute("JHIM", true);
                // "-1" from waitSync is the user's cancel. The first one sends Abort and restarts
                // the deadline with eftAbortExitTimeout; a later one, once that deadline has
                // passed, closes the dialog and returns -1.
                if ("-1".equals(ret)) {
                    if (!bSendAbort) {
                        BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
                        ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);
                        exitTimeout = Parms.eftAbortExitTimeout + Calendar.getInstance().getTimeInMillis();
                        bSendAbort = true;
                    }
                    // we exit the loop only if we have sent abort once and we have reached the timeout
                    if (bSendAbort && exitTimeout < Calendar.getInstance().getTimeInMillis()) {
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parms, "Dialog", "InfoDialogClose", 0, ws);
                        return ret_code; 
                    }
                }
                // Once past the deadline, or after an abort, the dialog is updated to the waiting
                // text with a close button on every 100 ms pass.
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
            // Approved means a response arrived with ReturnCode 0; every other outcome is treated
            // as a failed charge.
            if (EftResp.gotResp && EftResp.eftResponse !=null && EftResp.eftResponse.ReturnCode == 0) {  //Approved
                // retrieve tender or create it
                tender = findSatispayTender (ws);
                // The found or new record gets its ids and types from tender_id, so the lookup
                // supplies only the remaining fields.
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
                // When the terminal paid a different amount, that amount is recorded, e.g. 1000
                // asked and 800 paid records 800.
                if (EftResp.eftResponse.amountPaid != amount_tosend) {
                    // something wrong in Eft, use the amount actually paid
                    BaseElvis.logger.warning("Input amount was " + amount_tosend + " amount paid is " + EftResp.eftResponse.amountPaid);
                    tender.amount = EftResp.eftResponse.amountPaid;
                } else {
                    tender.amount = amount_tosend;
                }
                ws.T_Manager.addTender(tender);
                
                BaseElvis.logger.infoFlush("Waiting for Billing...");
                // Waits for the billing event; a JHIM error ends the wait early, and the terminal
                // is closed either way.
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
                // With the balance at or below 0, change and rounding tenders are added when
                // balance plus round total is at or below 0, and the sale then ends with the
                // drawer setting of tender_id. A positive balance only closes the dialog and
                // leaves the sale open.
                if (ws.T_Manager.getBalanceDue() <= 0) {
                    try {
                        if (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) { // no Change => createChangeTender!!!
                            SamMain.logger.info("logging change for EFT: "+ (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
                            int change_tender_id = getTenderForChange (ws);
                            TenderRecord chgtender = new TenderRecord();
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
                            
							// A non-zero round total becomes its own tender, taken from
							// getTenderForRounding or built in with id 99 and type 999.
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
                            // Change is logged only when strictly below the round total, e.g. -500
                            // with round total 0.
                            if (chgtender.amount < (0 + ws.T_Manager.getRoundTotal())) {
                                SamMain.logger.info("Logging EFT chgTender.amount < 0 + ws.T_Manager.getRoundTotal() "+chgtender.amount + "  0 + ws.T_Manager.getRoundTotal() " + 0 + ws.T_Manager.getRoundTotal() + "  " + (chgtender.amount < (0 + ws.T_Manager.getRoundTotal())));
                                ws.T_Manager.addTender(chgtender);
                            } else {
                                SamMain.logger.warning("EFT Tender with change = 0 NOT LOGGED!");
                            }
                        }
                        SamMain.logger.fine("Calling endOfTransaction at the end of SATISPAY transaction");
                        endOfTransaction(ws.T_Manager.getOpenDrawer(tender_id), ws);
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
                // Approval returns 0 even when endOfTransaction threw.
                ret_code = 0;
            } else {  // Charge not ok
                // Failed charge: the terminal is closed and the error shown, for 2 s on an overlay
                // on type 20, or until acknowledged on the other types.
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

                    ws.waitSync.execute("GENERIC_INPUT", false);

                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                }
                ret_code = -1;
            }
            EftResp.setInsideEFTxact(false);
            // Any non-zero code tells PIM to void the tender for amount.
            if (ret_code != 0) ws.T_Manager.waitPIMTenderProcessing(tender_id, null, amount, true, ws);
        } catch (Exception e) {
            // An exception is logged, and ret_code keeps the value reached so far.
            MainElvis.logger.logException(e);
        }

        Scale.setMute(false);
        return(ret_code);
    }

	/**
	 * Same terminal flow as handleSatispay, for a gift card: the card number goes as SerialNo and
	 * type as PaymentType. Returns -2 without a card number, before any JHIM check. Returns -1
	 * without JHIM, on lock failure, on abort or on a failed charge, and 0 on approval. On
	 * approval the tender comes from findGiftCardTender or a new record, with GIFTCARD as the
	 * default type.
	 */
	int handleArgGiftCard(int id, GiftCard giftCard, int amt, String type, Sam_2 ws) {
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

		if (ws.getNoJhim()) {
			MainElvis.logger.info("Skip GIFTCARD Payment: NO JHIM ENABLED!");
			return retCode;
		}

		// Without the lock, the else branch at the end waits for acknowledgement, closes the
		// payment dialog and voids the tender with PIM.
		if (Lock.GetLock(ws, 600)) {
			// Mute scale while the payment is running
			Scale.setMute(true);

			try {

				BaseElvis.logger.info("handleArgGiftCard Start - AMOUNT: " + amt + " - BALANCE DUE: " + ws.T_Manager.getBalanceDue());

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
				EftResp.setInsideEFTxact(true);

				String info1 = "Charging: " + ws.formatCurrency.getFormatted(amt);

				// The waiting dialog is an info dialog on every device type, unlike in
				// handleSatispay.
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

				JhimError.lastError = false;
				EftResp.billingDone = false;
				EftResp.gotResp = false;
				EftResp.setCurrentAmount(amt, -1);
				boolean eftAbort = false;
				// msStart is a deadline, not a start time: it switches the dialog text and, after
				// an abort, allows the return.
				long msStart = Parms.eftExitTimeout + Calendar.getInstance().getTimeInMillis();

				while (!EftResp.gotResp && !ws.isStopped()) {
					JhimError.lastError = false;
					String btCode = ws.waitSync.execute("JHIM", true);

					// The first cancel sends Abort once and restarts the deadline with
					// eftAbortExitTimeout; a later cancel, once that deadline has passed, closes
					// the dialog and returns -1.
					if ("-1".equals(btCode)) {
						if (!eftAbort) {

							BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");

							ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);

							msStart = Parms.eftAbortExitTimeout + Calendar.getInstance().getTimeInMillis();
							eftAbort = true;
						}

						if (eftAbort && msStart < Calendar.getInstance().getTimeInMillis()) {
							ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", bld, "Dialog", "InfoDialogClose", 0, ws);

							return -1;
						}
					}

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

				if (EftResp.gotResp && EftResp.eftResponse != null && EftResp.eftResponse.ReturnCode == 0) {
					// The found record, or a new one, is overwritten with the ids and types of id.
					TenderRecord tndfound = findGiftCardTender(ws);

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

					if (tndfound.tender_type == null) {
						tndfound.tender_type = "GIFTCARD";
					}

					// When the terminal reports a different paid amount, that amount replaces amt
					// on the tender.
					if (EftResp.eftResponse.amountPaid != amt) {
						BaseElvis.logger.warning("Input amount was " + amt + " amount paid is " + EftResp.eftResponse.amountPaid);
						tndfound.amount = EftResp.eftResponse.amountPaid;
					} else {
						tndfound.amount = amt;
					}

					ws.T_Manager.addTender(tndfound);

					// Waiting for Billing signal...
					BaseElvis.logger.infoFlush("Waiting for Billing...");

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

					// Same change and rounding logic as handleSatispay. A positive balance closes
					// the dialog (the overlay on type 20) and leaves the sale open.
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
							// The drawer setting comes from the original tender id.
							endOfTransaction(ws.T_Manager.getOpenDrawer(itemTransactionId), ws);
							retCode = 0;
						} catch (RemoteException re) {
							SamMain.logger.severe("Remote exception on endOfTransaction " + re.toString());
						}
					} else {

						if (ws.getDeviceType() == 20) {
							ws.guiHandler.overlayDialog.close(false);
						} else {
							ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						}
					}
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
						ws.waitSync.execute("GENERIC_INPUT", false);
						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					}
					retCode = -1;
				}

				EftResp.setInsideEFTxact(false);


				// Any non-zero code voids the tender with PIM for amt.
				if ( retCode != 0) {
					ws.T_Manager.waitPIMTenderProcessing(itemTransactionId, null, amt, true, ws);
				}
			} catch (Exception e) {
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

  // Runs an electronic payment on the EFT terminal, records the resulting tender
  // and, when nothing is left to pay, logs change and ends the transaction.
  int handleEft(int id, int amt, String type, Sam_2 ws) throws
      java.rmi.RemoteException {

    // Start time of the payment, stored on the tender as dt_start_pay.
    Date date = new java.util.Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String dtStartPayment = sdf.format(date);

    int cardType = 0;
    int discountableAmt = 0;
    // Tender type of id, also passed to EftResp for handling the response.
    int myTenderType = ws.T_Manager.getN0TenderType(id);

    boolean abortRequested=false;
    boolean showAbortButton=true;
    boolean isCeliachia = false;

    JsonObjectNodeBuilder parm;
    java.util.Calendar cal;

    // Without JHIM the user sees message 51888 and acknowledges it, and -1 is returned.
    if (ws.getNoJhim()) {
      ws.dialogMsg("CLOUD POS", ws.lh.getMsg(51888, 0), null);
      ws.waitSync.execute("GENERIC_INPUT", false);
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
      return -1;
    }

    BaseElvis.logger.info(
        "handleEFT Start - AMOUNT: " + amt + " - BALANCE DUE: " + ws.T_Manager.
        getBalanceDue()+" tender type "+ myTenderType);

    //verifico se e' possibile registrare un importo di eft maggiore del totale ed in tal caso se l'utente desidera riceverlo in contanti
    int cashBackAmount=-1;
    // Cash back is offered only when the tender allows change and amt covers the balance due.
    // After confirmation, a positive amount is added; e.g. 5000 plus 2000 charges 7000 with
    // CashBackAmount 2000. A cancelled prompt leaves -1, meaning no cash back.
    boolean cashBackAllowed = ws.T_Manager.getChangeAllowed(id) && amt >= ws.T_Manager.getBalanceDue();
    if(cashBackAllowed) {
    	String tmpTitle = ws.lh.getMsg(51889, 0);
    	String tmpMessage = ws.lh.getMsg(51890, 0);
    	if(ws.AreYouSure(tmpTitle, tmpMessage)) {
    		cashBackAmount = promptForAmount(null, ws.lh.getMsg(51890, 0), ws);
    	    if(cashBackAmount>0) {
    	    	amt+=cashBackAmount;
    	    }
    	}
    }

    parm = ws.jsonFactory.BuildParms(new ParmVal("Address", "192.168.0.120"),
                                     new ParmVal("Port", 1000),
                                     new ParmVal("Termid", 12345678),
                                     new ParmVal("Regid", 1));

    ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Init", 0, ws);

    ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "EnableBilling", 0, ws);

    // Five card types set a cardType code and the discountable amount, and one more sets only the
    // discountable amount. All other types keep cardType 0 and a discountable amount of 0.
    switch(type)
    {
      case "CONAD_CARD_STANDARD":
          cardType = 9;
          discountableAmt = amt;
          break;
      case "CCARD88":
          cardType = 2;
          discountableAmt = amt;
          break;
      case "BANCOMAT88":
          cardType = 1;
          discountableAmt = amt;
          break;
      case "CONAD_CARD88":
          cardType = 4;
          discountableAmt = amt;
          break;
    case "CONAD_GIFT_CARD":
      cardType = 7;
      discountableAmt = amt;
      break;
      case "WINEPTS_CONAD_CARD":
          discountableAmt = amt;
          break;
      default:
          break;
    }
    //Store the tender type and its name for the EFT response
    EftResp.setEftTenderType(myTenderType);

    // The card type name is kept on EftResp alongside the numeric tender type.
    EftResp.setSzTenderType(type);

    // Builds the payment parameters by type. The first type adds the discount limit; the five
    // cardType types send the code and hide the abort button; the EMV meal type sends Type EMV;
    // all others send cash back and the celiac flag.
    switch(type){
      case "WINEPTS_CONAD_CARD":
          parm = ws.jsonFactory.BuildParms(new ParmVal("Amount", amt),
                                           new ParmVal("DiscountableAmt", discountableAmt),
                                           new ParmVal("DiscountLimit", ws.deviceOptions.conadCardDiscLimit));
          break;
      case "CONAD_CARD_STANDARD":
      case "CCARD88":
      case "BANCOMAT88":
      case "CONAD_CARD88":
      case "CONAD_GIFT_CARD":    
          parm = ws.jsonFactory.BuildParms(new ParmVal("Amount", amt),
                                 new ParmVal("CardType",  cardType),
                                 new ParmVal("DiscountableAmt", discountableAmt),
                                 new ParmVal("TransactionNumber", ws.T_Manager.getTransactionNumber()));

          showAbortButton=false;
          break;
      case "UPB_ELECT_MEAL_SERVICE":
          parm = ws.jsonFactory.BuildParms(new ParmVal("Amount", amt),
                                   new ParmVal("Type", "EMV"),
                                   new ParmVal("Xact", ws.T_Manager.getTransactionNumber()),
                                   new ParmVal("PosId",ws.device_id.devicenumber));
          break;
      // No break: this case sets isCeliachia and falls through to default.
      case"WINEPTS_CELIACHIA":
            isCeliachia = true;

      default :
          parm = ws.jsonFactory.BuildParms(new ParmVal("Amount", amt),
                                   new ParmVal("CashBackAmount", cashBackAmount),
                                   new ParmVal("Xact", ws.T_Manager.getTransactionNumber()),
                                   new ParmVal("PosId",ws.device_id.devicenumber),
                                   new ParmVal("IsBpe","false"),
                                   new ParmVal("IsCeliachia", isCeliachia));
          break;
    }

    // A balance at or below 0 sends Refund instead of Payment, with the same parameters.
    if (ws.T_Manager.getBalanceDue() <= 0)
      ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Refund", 0, ws);
    else
      ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Payment", 0, ws);

    BaseElvis.logger.infoFlush("=====>>>> Starting EFT transaction Eft.Payment(" +
                     ws.formatCurrency.getFormatted(amt) + ")");

    EftResp.setInsideEFTxact(true);

    // The dialog text shows the charge and, when requested, the cash back part.
    String eftPaymentMessage = "Charging: " + ws.formatCurrency.getFormatted(amt) +
                                           			( cashBackAmount>0 ? (" - CashBack: " + ws.formatCurrency.getFormatted(cashBackAmount)): "");

      if (ws.getDeviceType()==20) {
          parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(52, 0)),
                  new ParmVal("Message", ws.lh.getMsg(53, 0)),
                  new ParmVal("BalanceDue", Math.max(0, amt)),
                  new ParmVal("Image", "credit-card"),
                  new ParmVal("Callback", "EFT_ABORT"),
                  new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
                  new ParmVal("CallbackIcon", "close")
          );

          ws.guiHandler.overlayDialog.update(parm, false,"EFT");
      } else {
		parm = ws.jsonFactory.BuildParms(new ParmVal("_scope", "EFT_PAYMENT"),
				new ParmVal("ChargeAmount", amt),
				new ParmVal("CashBackAmount", cashBackAmount),
				new ParmVal("Title", ws.lh.getMsg(52, 0)),
				new ParmVal("Info1", eftPaymentMessage),
				new ParmVal("Info2", ws.lh.getMsg(53, 0)),
				new ParmVal("Info3", ""),
				new ParmVal("Button", ""),
				new ParmVal("Callback", "NONE"),
				new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
				new ParmVal("CancelCallback", showAbortButton? "EFT_ABORT":"NONE"));
		
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog","InfoDialogOpen", 0, ws);
   	}

    JhimError.lastError = false;
    EftResp.billingDone = false;
    EftResp.gotResp = false;
    EftResp.setCurrentAmount(amt, cashBackAmount);

    // Deadline for switching the dialog to the waiting text; after the first cancel it becomes the
    // abort deadline.
    long showExit = Parms.eftExitTimeout + Calendar.getInstance().getTimeInMillis();
    while (!EftResp.gotResp && !ws.isStopped()) {
      JhimError.lastError = false;
      String ret = ws.waitSync.execute("JHIM", true);
      // A "-1" from waitSync is the cancel from the dialog; the first one sends Abort once and
      // restarts showExit with the shorter abort timeout, and later ones only close the dialog and
      // the terminal and return -1 after that timeout has passed.
      if ("-1".equals(ret)){
        if ( !abortRequested )
        {
          BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
          ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);
          showExit = Parms.eftAbortExitTimeout + Calendar.getInstance().getTimeInMillis();
          abortRequested=true;
        }
        if ( abortRequested && showExit < Calendar.getInstance().getTimeInMillis() )
        {
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, ws);
          ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
          return -1;
        }
      }
      cal = Calendar.getInstance();
      // After the deadline, or once an abort was requested, the dialog is updated to the waiting
      // text with a close button on every 5 ms pass.
      if ( showExit < cal.getTimeInMillis() || abortRequested){
          parm = ws.jsonFactory.BuildParms(new ParmVal("_scope", "EFT_PAYMENT"),
                  new ParmVal("ChargeAmount", amt),
                  new ParmVal("CashBackAmount", cashBackAmount),
									new ParmVal("Title", ws.lh.getMsg(52, 0)),
									new ParmVal("Info1", eftPaymentMessage),
									new ParmVal("Info2", ws.lh.getMsg(50310, 0)),
									new ParmVal("Info3", ws.lh.getMsg(50311, 0)),
									new ParmVal("Button", ""),
									new ParmVal("Callback", "NONE"),
									new ParmVal("CancelButton", ws.lh.getMsg(28, 0)),
									new ParmVal("CancelCallback", "INFO_DIALOG_CLOSE"));
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogOpen", 0, ws);
      }

      try{ Thread.sleep(5); }catch(InterruptedException e) {}
    }

    if (EftResp.eftResponse != null)
         BaseElvis.logger.info("Received response from EFT Terminal. Return code is "+EftResp.eftResponse.ReturnCode);
    else
      BaseElvis.logger.warning("Missing response from EFT Terminal null value detected");
    BaseElvis.logger.infoFlush("Completed EFT transaction GOT response...");

    // Approved only with a response and ReturnCode 0.
    if (EftResp.gotResp && (EftResp.eftResponse != null) && (EftResp.eftResponse.ReturnCode == 0)) {
      TenderRecord tender;

        // The acquirer id from the response picks the tender definition.
        tender = findEftTender(EftResp.eftResponse.acquirer, ws);

      // Unknown acquirer with automatic recognition on: an alert is logged, an error is shown and
      // acknowledged, and a record is built from id. That record is logged as
      // n0_id_for_eft_not_defined when that option is positive. With recognition off, a record is
      // always built from id, ignoring any match. A found definition with recognition on is used
      // as returned.
      if ((tender == null) && (!Parms.disableAutomaticCardRecognition)) {
        BaseElvis.logger.warning("Missing Electronic payment definition for AcquirerID " +
            EftResp.eftResponse.acquirer);
        BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10,
                                 "Missing Electronic payment definition",
                                 "Acquired ID = " + EftResp.eftResponse.acquirer,
                                 ws.operator_id, "EFT", ws);

        ws.errorManager.exec("EFT", "1", ws.lh.getMsg(50312,
              0)+" Acquirer ID: " + EftResp.eftResponse.acquirer, ws);

        ws.waitSync.execute("GENERIC_INPUT",
            false);
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

        tender = new TenderRecord();
        tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
        tender.n0_id = id;

        tender.n0_tender_type = myTenderType;
        if (ws.deviceOptions.n0_id_for_eft_not_defined > 0)
          tender.n0_tender_id_to_log = ws.deviceOptions.n0_id_for_eft_not_defined;
        else
          tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);

        tender.tender_type = ws.T_Manager.getTndTypeFromDB(tender.n0_tender_type);
      }
      else if (Parms.disableAutomaticCardRecognition) {
        tender = new TenderRecord();
        tender.n0_rt_payment_id = 2;
        tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
        tender.n0_id = id;

        tender.n0_tender_type = myTenderType;

        tender.tender_type = ws.T_Manager.getSzTenderType(id);
        tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
      }

      //Check if amount paid from EFT terminal is != of the amount asked for...
      if(EftResp.eftResponse.amountPaid != amt){
        // When the terminal reports a different paid amount, that amount replaces amt.
        BaseElvis.logger.warning("Input amount was "+amt+" amount paid is "+EftResp.eftResponse.amountPaid);
        tender.amount = EftResp.eftResponse.amountPaid;
      }else{
        tender.amount = amt;
      }


      // The tender type defaults to CCARD, and every card tender is flagged bCreditCard.
      if (tender.tender_type == null)
        tender.tender_type = "CCARD";
      tender.bCreditCard = true;
      tender.dt_start_pay=dtStartPayment;

      // cardType 4, 9 and 7, and one named type, store the card PAN in szCouponCode.
      if( (cardType == 4) || (cardType == 9) || (cardType == 7) || type.equalsIgnoreCase("WINEPTS_CONAD_CARD")) {
        BaseElvis.logger.info("Assigining PAN "+EftResp.eftResponse.PAN+" to digitalCoupn field...");
        tender.szCouponCode = new String(EftResp.eftResponse.PAN);
      }

      ws.T_Manager.addTender(tender);

      //wait for jhim Billing event
      BaseElvis.logger.infoFlush("Waiting for Billing...");
      // Waits for the billing event; a JHIM error ends the wait early.
      while (!EftResp.billingDone && !ws.isStopped()) {
        JhimError.lastError = false;
        ws.waitSync.execute("JHIM", true);

        try{ Thread.sleep(5); }catch(InterruptedException e) {}

        if (JhimError.lastError)
          break;
      }

      BaseElvis.logger.infoFlush("Billing received = " + EftResp.billingDone);

      ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);

      EftResp.setInsideEFTxact(false);

      if(isCeliachia) {
    	 // The remaining celiac amount is the payable amount minus this charge, e.g. 3000 - 1200 =
    	 // 1800.
    	 int reaminingCeliacAmt = ws.T_Manager.getCeliacAmount(true) - amt;
    	 BaseElvis.logger.info("Completed CELIACHIA payment succesfully, set to " + reaminingCeliacAmt + " payable amount");
    	 ws.T_Manager.setCeliacAmount(reaminingCeliacAmt);
      }

      // With the balance at or below 0, change and rounding tenders are logged when balance plus
      // round total is at or below 0, and then the sale ends; 0 is returned even when
      // endOfTransaction throws. A positive balance closes the dialog and returns 0 with the sale
      // still open.
      if (ws.T_Manager.getBalanceDue() <= 0) { //Check if change is due or not
        try {
          if ((ws.T_Manager.getBalanceDue()+ ws.T_Manager.getRoundTotal()) <= 0)   {
        	SamMain.logger.info("logging change for EFT: " + (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
        	// -1 from getTenderForChange falls back to a built-in cash tender with id 1.
        	int tenderId = getTenderForChange(ws);
        	TenderRecord chgTender = new TenderRecord();

            if (tenderId == -1) { //If Tender for change is not defined...
              SamMain.logger.warning("Tender for Change is not defined!!!");
              chgTender.n0_id = 1;
              chgTender.sz_default_descr = "Contanti";
              chgTender.n0_tender_type = 1;
              chgTender.n0_tender_id_to_log = 1;
              chgTender.tender_type = "CASH";
            }else{
              chgTender.n0_id = tenderId;
              chgTender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(chgTender.n0_id);
              chgTender.n0_tender_type = ws.T_Manager.getN0TenderType(chgTender.n0_id);
              chgTender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(chgTender.n0_id);
              chgTender.tender_type = ws.T_Manager.getSzTenderType(chgTender.n0_id);
            }
            chgTender.bIsChange = true;

            // Log the rounding amount as its own tender
            if ( (ws.T_Manager.getRoundTotal() != 0) && (ws.T_Manager.getBalanceDue()+ ws.T_Manager.getRoundTotal() <=0) )   {
            	// The rounding tender is taken from getTenderForRounding or built in with id 99
            	// and type 999, and its amount is set to the round total.
            	TenderRecord roundTender = new TenderRecord();
                roundTender = ws.T_Manager.getTenderForRounding();
                if (roundTender == null) {
                	roundTender = new TenderRecord();
                	roundTender.n0_id=99;
                	roundTender.sz_default_descr="Arrotondamento";
                	roundTender.n0_tender_type=999;
                	roundTender.n0_tender_id_to_log=99;
                	roundTender.tender_type="ARROTONDAMENTO";
                }
        	roundTender.amount =ws.T_Manager.getRoundTotal();
        	ws.T_Manager.addTender(roundTender);
            }
            	chgTender.amount = ws.T_Manager.getBalanceDue();

            SamMain.logger.info("Logging EFT chgTender.amount "+chgTender.amount+" - ws.T_Manager.getRoundTotal() "+ws.T_Manager.getRoundTotal()+
                "  "+ (chgTender.amount < (0 + ws.T_Manager.getRoundTotal()) ) );
            // Logged only when strictly below the round total, e.g. -500 with round total 0; an
            // amount of 0 is not logged.
            if (chgTender.amount < (0 + ws.T_Manager.getRoundTotal()) ) {
              SamMain.logger.info("Logging EFT chgTender.amount < 0 + ws.T_Manager.getRoundTotal() "+chgTender.amount+
                  "  0 + ws.T_Manager.getRoundTotal() "+0+
                  ws.T_Manager.getRoundTotal()+
                  "  "+ (chgTender.amount < (0 + ws.T_Manager.getRoundTotal()) ) );

              ws.T_Manager.addTender(chgTender);
            }else{
                SamMain.logger.warning("EFT Tender with change = 0 NOT LOGGED!");
            }
          }

          SamMain.logger.fine("Calling endOfTransaction at the end of EFT transaction");
          endOfTransaction(ws.T_Manager.getOpenDrawer(id), ws);
          return 0;
        } catch (java.rmi.RemoteException re) {
          SamMain.logger.severe("Remote exception on endOfTransaction " +
                        re.toString());
          return 0;
        }
      }
      else {
        if (ws.getDeviceType() == 20)
          ws.guiHandler.overlayDialog.close(false);
        else
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
        return 0;
      }

    }
    else {

      // Failed charge: the terminal is closed and the error shown, for 2 s on an overlay on type
      // 20 or until acknowledged on the other types, and -1 is returned.
      ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);

      if(ws.getDeviceType()== 20){
          parm = ws.jsonFactory.BuildParms(  new ParmVal("Title", ws.lh.getMsg(52, 0)),
                  new ParmVal("Image", "credit-card"),
                  new ParmVal("BalanceDue", Math.max(0, amt)),
                  new ParmVal("Message", ws.lh.getMsg(54, 0)+ " " + ws.lh.getMsg(55, 0)),
                  new ParmVal("Callback", "EFT_ABORT"),
                  new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
                  new ParmVal("CallbackIcon", "close")
          );

          ws.guiHandler.overlayDialog.update(parm, true,"EFT");

          try {
            Thread.sleep(2000); //delay 2 second to show the dialog with the error before remove it...
          } catch (InterruptedException e) {
          }

          ws.guiHandler.overlayDialog.close(false);
      }else{
		parm = ws.jsonFactory.BuildParms(new ParmVal("_scope", "EFT_PAYMENT"),
        		new ParmVal("ChargeAmount", amt),
        		new ParmVal("CashBackAmount", cashBackAmount),      
        		new ParmVal("Title", ws.lh.getMsg(52, 0)),
				new ParmVal("Info1", eftPaymentMessage),
				new ParmVal("Info2", ws.lh.getMsg(54, 0)),
				new ParmVal("Info3", ws.lh.getMsg(55, 0) + "<br>" + (EftResp.eftResponse != null ? EftResp.eftResponse.Result : "")),
				new ParmVal("Button", ""),
				new ParmVal("Callback", "NONE"),
				new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
				new ParmVal("CancelCallback", "CALL_BACK_ABORT"));
        
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog","InfoDialogUpdate", 0, ws);
		ws.waitSync.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);		
      }

      return -1;
    }

  }
/**
 * Takes paper meal vouchers one at a time, scanned or typed, validates each with the UPB service
 * and adds a tender for each accepted voucher. maxPayAsk is only shown as the payable amount;
 * toPay is the limit for the running total. The session ends on cancel, on an empty confirm, on a
 * refused retry after a validation error, or on an unused remainder. Returns -1 without JHIM, on a
 * failed connection, when the non-cancellable warning is refused, or when no voucher was accepted;
 * otherwise 0.
 */
int handleUPBPaperMealService(int id, String tndGroup,int toPay,int maxPayAsk,Sam_2 sam) {

     String promptMsg[] = new String[2];
     int mealVoucherTotalValue = 0;
     int mealVoucherNotUsed = 0;
     int numOfTicketAccepted = 0;
     boolean bToVoid = false;

     if(sam.getNoJhim() == true) {
         MainElvis.logger.warning("^^^^ No JHIM defined, UPB Paper meal service cannot be performed! ^^^");
         return -1;
     }
     try
     {
     // The connection must open first; a failure shows an error, closes the connection and returns
     // -1.
     sam.upbService.upbOpenCommunication();
     }
     catch(Exception e)
     {
         JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(
                 new ParmVal("Title", "UPB Service"),
                 new ParmVal("Info1", "Mancata comunicazione con il PINPAD"),
                 new ParmVal("Info2", "Verificare il suo stato."),
                 new ParmVal("Info3", "Impossibile procedere con il pagamento"),
                 new ParmVal("CancelButton", sam.lh.getMsg(50236, 0)),
                 new ParmVal("CancelCallback", "CALLBACK_ABORT"));
        sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, sam);
        sam.waitSync.execute("GENERIC_INPUT", false);
        sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
         MainElvis.logger.warning("Not possible to communicate with WinEpts! Payment interrupted!");
         sam.upbService.upbCloseCommunication(getClass().getCanonicalName());
         return -1;  
     }
     
     String tmpTitle = "ATTENZIONE!!!";
     String tmpMessage = "Questa forma di pagamento NON è annullabile, continuare?";
     
     // Declining the non-cancellable warning returns -1.
     if(!sam.AreYouSure(tmpTitle, tmpMessage)) 
     {
      return -1;
     }
     
     Scanner.enable(sam, true);
     // When a maximum number of tickets is set and reached, a dialog tells the user
     // and the scanning session ends, so another payment type can be used.
     sam.deviceOptions.upbBpMaxTicketsAllowed = -1;
     // One pass per voucher; the loop also ends when the session stops.
     while(!sam.isStopped()) 
     {
         // Ends the session when a ticket limit other than -1 is set and the accepted count has
         // reached it.
         if(sam.deviceOptions.upbBpMaxTicketsAllowed != -1 && numOfTicketAccepted >= sam.deviceOptions.upbBpMaxTicketsAllowed)
         {
              // Closing scanning session
             JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(
                 new ParmVal("Title", "UPB Service"),
                 new ParmVal("Info1", "Numero ticket massimo raggiunto " + sam.deviceOptions.upbBpMaxTicketsAllowed),
                 new ParmVal("Info2", "Procedere con altro tipo pagamento"),
                 new ParmVal("Info3", ""),
                 new ParmVal("CancelButton", sam.lh.getMsg(50236, 0)),
                 new ParmVal("CancelCallback", "CALLBACK_ABORT"));
            sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, sam);
            sam.waitSync.execute("GENERIC_INPUT", false);
            sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
            MainElvis.logger.warning("Scanned " + numOfTicketAccepted +" tickets. It is over maximum allowed: " + sam.deviceOptions.upbBpMaxTicketsAllowed);
            break;
         }
         sam.formatCurrency.getFormatted(toPay);
         String _szPaidSoFar = sam.formatCurrency.getFormatted(mealVoucherTotalValue);
         String _szBalDueDialog = sam.formatCurrency.getFormatted(maxPayAsk);
         String _infoMessage = "Pagabile con Buoni: %s &euro;<br>";
         _infoMessage += "<span class='large'>Pagato: %s &euro;</span>";
         _infoMessage = String.format(_infoMessage, _szBalDueDialog, _szPaidSoFar);
         JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(
                    new ParmVal("Title", "Passare a Scanner Buono Pasto"),
                    new ParmVal("Info1", _infoMessage),
                    new ParmVal("Type", "TEXT"),
                    new ParmVal("Mask", "0"),
                    new ParmVal("Minlen", "0"),
                    new ParmVal("Maxlen", "100"),
                    new ParmVal("Default", ""),
                    new ParmVal("DisableFocus", false),
                    new ParmVal("AllowEmptyData", true),
                    new ParmVal("HideCancelCallback", true),
                    new ParmVal("Button", "Conferma")
            );
         sam.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, sam);
         promptMsg[0] = "GENERIC_INPUT";
         promptMsg[1] = "LOOKUP";
         // Waits for a typed confirm (GENERIC_INPUT) or a scan (LOOKUP); CR and LF characters are
         // then stripped from the code.
         String mealVoucherCode = sam.waitSyncCallBack.execute( promptMsg, true);
         mealVoucherCode = mealVoucherCode.replaceAll("\\n", "");
         mealVoucherCode = mealVoucherCode.replaceAll("\\r", "");
         
         sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, sam);
         // "-1" is cancel, and an empty confirm also ends the session; vouchers already accepted
         // stay.
         if(mealVoucherCode.equals( "-1" )) 
         {
             MainElvis.logger.info(" ============================== ");
             MainElvis.logger.info("User has interrupted UPB payment");
             MainElvis.logger.info(" ============================== ");
             break;
          }
          else if(mealVoucherCode.equals( "" )) {
          MainElvis.logger.info(" ================================================= ");
          MainElvis.logger.info("User has interrupted UPB payment with EMPTY CONFIRM");
          MainElvis.logger.info(" ================================================= ");
          break;  
         }
       
      // The response flags are cleared, and the terminal's own response dialog is suppressed while
      // this dialog shows the validation progress.
      EftResp.billingDone = false;
      EftResp.gotResp = false;
      parm = sam.jsonFactory.BuildParms(new ParmVal("Title", "Buoni Pasto Cartacei"), new ParmVal("Info1", "Validazione in corso, attendere prego..."));
      sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, sam);
      EftResp.enableEFTRespDialog(false);
       try {
           // A validation failure with UPBr.rc not 0 asks whether to retry: yes rescans, no ends
           // the session. With rc 0, the voucher data read below is used as returned.
           sam.upbService.upbPaperMealService(sam.T_Manager.getTransactionNumber(), 0, mealVoucherCode);
       }
       catch(Exception e)
       {
          try { Thread.sleep(1000); } catch(Exception e1) {}
          sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
          EftResp.enableEFTRespDialog(true);
          BaseElvis.logger.warning("Exception received from UPB service: " + e.getMessage());
          String _szOPId = sam.UPBr.getOperationID()==null ? "" : sam.UPBr.getOperationID();
          String _szErrorMsg = sam.UPBr.getErrorMsg()==null? sam.lh.getMsg(51903, 0) : sam.UPBr.getErrorMsg();
          if(sam.UPBr.rc != 0)
          {
             String _title = sam.lh.getMsg(50271,0) + "!";
             String _question = _szErrorMsg + ".<br><br>";
             _question += "<b>" + EftResp.lastResult + "</b><br><br>";
             _question += sam.lh.getMsg(51904, 0);
             if(!sam.AreYouSure(_title, _question))
             {
                break;
             }else{
                 continue;
             }
          }
       }

        try{Thread.sleep(500); } catch(Exception e) {}
            sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
            EftResp.enableEFTRespDialog(true);
            AcceptedMealVouchers mv = new AcceptedMealVouchers();
         
            mv.upbOperationID = sam.UPBr.getOperationID();
            mv.voucherCode = mealVoucherCode;
            mv.voucherIssuer = sam.UPBr.getVoucherIssuer();
            // The voucher amount comes as text and is parsed into minor units.
            mv.voucherValue = Integer.parseInt(sam.UPBr.getVoucherAmount());
            mv.voucherExpiryDate = sam.UPBr.getVoucherExpiry();
            mv.bToConfirm = true; // cleared when the ticket is to be voided
         
               // Running total above toPay: with ticketExceedTotalAmount the user may accept the
               // excess or void the voucher; without it, the voucher is voided after an
               // information dialog. E.g. 700 already accepted plus a 500 voucher against toPay
               // 1000 exceeds by 200.
               if ((mealVoucherTotalValue + mv.voucherValue) > toPay)
         {
            String szExceedAmt = sam.formatCurrency.getFormatted(
                    mealVoucherTotalValue + mv.voucherValue - toPay);
            MainElvis.logger.warning("Ticket value " + (mealVoucherTotalValue + mv.voucherValue) + " is over maximum allowed: " + toPay);
            if(sam.deviceOptions.ticketExceedTotalAmount) {
                if (!sam.AreYouSure(sam.lh.getMsg(51905, 0) +
                    " " + szExceedAmt,
                    sam.lh.getMsg(51906, 0))) {
                    bToVoid = true;
                    mv.bToConfirm = false;
                    MainElvis.logger.warning("USER has decided to set current ticket to be voided");
                }
           } else {
       
                parm = sam.jsonFactory.BuildParms(
                     new ParmVal("Title", sam.lh.getMsg(51907, 0)),
                     new ParmVal("Info1", sam.lh.getMsg(51908, 0) + " " + szExceedAmt),
                     new ParmVal("Info2", sam.lh.getMsg(51909, 0)),
                     new ParmVal("Info3", sam.lh.getMsg(51910,0)),
                     new ParmVal("CancelButton", sam.lh.getMsg(50236, 0)),
                     new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, sam);
                sam.waitSync.execute("GENERIC_INPUT", false);
                sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);

                bToVoid = true;
                mv.bToConfirm = false;
                MainElvis.logger.warning("set current ticket to be voided");
            
            }
         }
         // setting the tender index
         mv.tenderInd = sam.T_Manager.getTenderCount();
         // Every validated voucher is kept in upbMealVouchers, with bToConfirm false for one that
         // will be voided and tenderInd set to the current tender count.
         sam.T_Manager.upbMealVouchers.add(mv);
        
         // A voided voucher is reversed with the service and does not count; a reversal failure
         // with rc not 0 shows an error. The loop then asks for the next voucher.
         if(bToVoid == true)
         { 
            bToVoid = false;
            try {
                sam.upbService.upbPaperMealServiceReverse(sam.T_Manager.getTransactionNumber(), 0, mealVoucherCode);
            } catch (Exception e){
                try { Thread.sleep(1000); } catch(Exception e1) {}
                sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
                BaseElvis.logger.warning("Exception received from UPB service: "+ e.getMessage());
                if(sam.UPBr.rc != 0)
                {
                    parm = sam.jsonFactory.BuildParms(
                        new ParmVal("Title", "Errore!"),
                        new ParmVal("Info1", "Impossibile annullare Pagamento Buono Pasto!"),
                        new ParmVal("Button", "Chiudi"),
                        new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
                    sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, sam);
                    sam.waitSync.execute("GENERIC_INPUT", false);
                    sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
                    MainElvis.logger.warning("Impossible to void paper voucher!");
                }
            }
            continue;
         }
          // Accepted: the count and the running total grow before the tender is built.
          numOfTicketAccepted++;
          mealVoucherTotalValue += mv.voucherValue;
          MainElvis.logger.info("Accepted ticket with value (" + mv.voucherValue + ") total (" + mealVoucherTotalValue + ")");
         
          TenderRecord tender = new TenderRecord();
          tender.n0_id = id;
          tender.sz_default_descr = sam.T_Manager.getTndDefaultDescr(id);
      
          // With ticketExceedTotalAmount, a running total above the balance due records the
          // balance as the amount and the excess as voucherNotUsed, which ends the session after
          // this tender. Without the option, the voucher value is the amount.
          if (sam.deviceOptions.ticketExceedTotalAmount)
        {
          if(mealVoucherTotalValue  > sam.T_Manager.getBalanceDue() ){
                tender.amount = sam.T_Manager.getBalanceDue();
                mealVoucherNotUsed = (mealVoucherTotalValue - sam.T_Manager.getBalanceDue());
                tender.voucherNotUsed = mealVoucherNotUsed;
          }
        }
        else
        {
                tender.amount = mv.voucherValue;
        }
       tender.n0_tender_type = sam.T_Manager.getN0TenderType(id);  
       tender.n0_tender_id_to_log = sam.T_Manager.getTenderIdToLog(id);
       tender.tender_type = sam.T_Manager.getSzTenderType(id);
       tender.n0_rt_payment_id = sam.T_Manager.getRTPaymentId(id);
       tender.n0_rt_notpaid_subtype_id = sam.T_Manager.getRTNotPaidSubtypeId(id);
       tender.szCouponCode = mealVoucherCode;
       tender.numOfTickets = 1;
       tender.szAuthCode = mv.upbOperationID; //set operationID to be able to receive confirmation
       
       sam.T_Manager.addTender(tender);
       // The new maximum ticket amount is toPay minus this tender, e.g. 1000 - 500 = 500.
       sam.T_Manager.setMaxTicketAmount(toPay - tender.amount);
       BaseElvis.logger.info("New Max Ticket amount is " + sam.T_Manager.getMaxTicketAmount());
       
       if(mealVoucherNotUsed != 0) break;
      }  
     // The connection closes and the scanner goes off on every exit from the loop.
     sam.upbService.upbCloseCommunication(getClass().getCanonicalName());
     Scanner.enable(sam, false);
     // No accepted voucher, or a stopped session, returns -1; tenders already accepted remain on
     // the manager.
     if (numOfTicketAccepted == 0 || sam.isStopped())
     {
         BaseElvis.logger.info("UPB paper meal voucher aborted by user");
         return -1;
     }
     // If the vouchers cover the full amount due, 
    // call endOfTransaction() immediately to end transaction.
         if(sam.T_Manager.getBalanceDue() == 0)
         {
              try {
                 SamMain.logger.fine("Calling endOfTransaction UPB Meal Voucher Process");
                 // The sale ends only on an exact zero balance, and -1 is returned if that throws.
                 endOfTransaction(false, sam);
             } 
              catch (RemoteException re) 
              {
                 SamMain.logger.severe("Remote exception on endOfransaction " 
                                        + re.toString());
                 return -1;
             }
        return 0;
         }
        return 0;
 }


/**
 * Runs an electronic meal-voucher payment for toPay through the UPB service and adds one tender
 * for the amount reported. Returns -1 without JHIM, on connection failure, on a service exception,
 * or when voiding a bad amount fails; the service exception shows an error dialog unless the
 * message is the operator-cancel text. Otherwise it returns the confirmation code rc, or 0 when
 * the sale ends.
 */
int handleUPBElectronicMealService(int id, String tndGroup, int toPay, Sam_2 sam)
 {
     int amtPaid = 0;
     int rc = 0;
     
     if(sam.getNoJhim() == true)
     {
         MainElvis.logger.warning("^^^^ No JHIM defined, UPB Electronic meal service cannot be performed! ^^^");
         return -1; 
     }
     
     MainElvis.logger.fine("Starting UPBElectronicMealService(id=" + id + ", tndGroup=" + tndGroup + ", toPay=" + toPay + ")");
     try
     {
        sam.upbService.upbOpenCommunication();
     }
     catch(Exception e)
     {
         JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(
                 new ParmVal("Title", "UPB Service"),
                 new ParmVal("Info1", "Mancata comunicazione con il PINPAD"),
                 new ParmVal("Info2", "Verificare il suo stato."),
                 new ParmVal("Info3", "Impossibile procedere con il pagamento"),
                 new ParmVal("CancelButton", sam.lh.getMsg(50236, 0)),
                 new ParmVal("CancelCallback", "CALLBACK_ABORT"));
        sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, sam);
        sam.waitSync.execute("GENERIC_INPUT", false);
        sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
         MainElvis.logger.warning("Not possible to communicate with WinEpts! Payment interrupted!");
         sam.upbService.upbCloseCommunication(getClass().getCanonicalName());
         return -1;  
     }
     
     String szToPay = sam.formatCurrency.getFormatted(toPay);
     String szPaidSoFar = sam.formatCurrency.getFormatted(amtPaid);
     
     MainElvis.logger.fine("To pay is: " + szToPay);
     
     // EftResp gets the amount, with no cash back, before the service call.
     EftResp.setCurrentAmount(toPay, 0);

     JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(
                 new ParmVal("Title", "UPB Service"),
                 new ParmVal("Info1", String.format("(Da Pagare %s) - (Pagato %s)", szToPay, szPaidSoFar)),
                 new ParmVal("Info2", "Pagamento in corso..."),
                 new ParmVal("Info3", ""),
                 new ParmVal("CancelButton", ""),
                 new ParmVal("CancelCallback", ""));
        sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, sam);
      
      EftResp.billingDone = false;
      EftResp.gotResp = false;
      try {  
        
         sam.upbService.upbElectronicMealService(sam.T_Manager.getTransactionNumber(), toPay);
  
         }
         catch(Exception e)
         {
             String errMsg = e.getMessage();
             BaseElvis.logger.warning("Exception received from UPB service: " + errMsg);
             // The operator-cancel message skips the error dialog; in both cases the connection
             // closes and -1 is returned.
             if ("ANNULLATA DA OPERATORE".equalsIgnoreCase(errMsg)) {
                 BaseElvis.logger.warning("Going to close communication with EFT...");
             }else{
                String msgErrToDisp = sam.UPBr.getErrorMsg()==null?errMsg:sam.UPBr.getErrorMsg();
                sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
                parm = sam.jsonFactory.BuildParms(
                    new ParmVal("Title", "Errore Buono Pasto"),
                    new ParmVal("Info1", "Operazione " + sam.UPBr.getOperationID()),
                    new ParmVal("Info2", "non andata a buon fine!"),
                    new ParmVal("Info3", "Messaggio di errore: " + msgErrToDisp),
                    new ParmVal("CancelButton", sam.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, sam);
                sam.waitSync.execute("GENERIC_INPUT", false);
                sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);

             }
             sam.upbService.upbCloseCommunication(getClass().getCanonicalName()); 
             return -1;
         }
         sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
         TenderRecord tender = new TenderRecord();
         tender.n0_id = id;
         tender.sz_default_descr = sam.T_Manager.getTndDefaultDescr(id);
         BaseElvis.logger.info("SET IMMEDIATE CONFIRM");
         sam.UPBr.setImmediateConfirm(true);
        
         try
         {
         // A non-numeric amount records 0 and voids the operation with immediateConfirm(...,
         // false); if that throws, -1 is returned.
         tender.amount = Integer.parseInt(sam.UPBr.getVoucherAmount());
         }
         catch(NumberFormatException e)
         {
            tender.amount = 0;
            BaseElvis.logger.warning("ATTENTION payment amount for Electronic Meal Voucher is wrong: " + 
                sam.UPBr.getVoucherAmount());
            BaseElvis.logger.warning("ATTENTION Transaction aborted!");
            
            try {
                 UPBConfirm.immediateConfirm(sam.UPBr.getOperationID(), false, sam);
          
             }
             catch(Exception ex) 
             {
                 BaseElvis.logger.warning("Error occurred while voiding UPB transaction: " + ex.getMessage());
                 sam.upbService.upbCloseCommunication(getClass().getCanonicalName());
                 return -1; 
             }
          }
         BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 1");
         tender.n0_tender_type = sam.T_Manager.getN0TenderType(id);  
         tender.n0_tender_id_to_log = sam.T_Manager.getTenderIdToLog(id);
         tender.tender_type = sam.T_Manager.getSzTenderType(id);
         tender.n0_rt_payment_id = sam.T_Manager.getRTPaymentId(id);
         tender.n0_rt_notpaid_subtype_id = sam.T_Manager.getRTNotPaidSubtypeId(id);
         tender.szAuthCode = sam.UPBr.getOperationID();
         tender.numOfTickets = sam.UPBr.getNumOfVouchers();
       
     
        BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 2");
         sam.UPBr.setImmediateConfirm(false);
         
         if(sam.UPBr.getImmediateConfirm()) 
         {
             
             try {
                 rc = UPBConfirm.immediateConfirm(sam.UPBr.getOperationID(), sam.UPBr.getImmediateConfirm(), sam);
             }
             catch(Exception e) 
             {
                 BaseElvis.logger.warning("Error occurred while completing UPB transaction: " + e.getMessage());
                 sam.upbService.upbCloseCommunication(getClass().getCanonicalName());
                 return -1; 
             }
         
         } else {
              // When no immediate confirm is made, needUPBConfirm marks the operation as still
              // needing confirmation.
              sam.T_Manager.needUPBConfirm = true;
         }
          BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 3");
              
         sam.upbService.upbCloseCommunication(getClass().getCanonicalName());
       
         BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 4");
         // The tender is added only when rc is 0.
         if(rc == 0) 
         {
              sam.T_Manager.addTender(tender);
              BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 5");
              
              if(sam.deviceOptions.maxPercPayableWithTicket > 0) 
              {
                   // reduce sam.T_Manager.maxPercTicketAmount by the amount of 
                   // tender just added.
                  int ticketAmt = sam.T_Manager.getMaxPercTicketAmount();
                  // The remaining percentage-limited ticket amount shrinks by this tender, e.g.
                  // 2000 - 750 = 1250.
                  ticketAmt -= tender.amount;
                  sam.T_Manager.setMaxPercTicketAmount(ticketAmt);
             }
         }
         //If the electronic payment covers the full amount due, call endOfTransaction() immediately to end transaction.
         if(sam.T_Manager.getBalanceDue() == 0)
         {
               BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 5");
              try {
                 SamMain.logger.fine("Calling endOfTransaction at the end UPB Electronic Meal payment");
                 endOfTransaction(false, sam);
             } 
              catch (RemoteException re) 
              {
                 SamMain.logger.severe("Remote exception on endOfransaction " 
                                        + re.toString());
                 return -1;
             }
        return 0;
         }
         // A positive balance returns rc with the sale still open.
         return rc;
 }

    /**
     * Accepts a fixed-value digital coupon for the first customer's loyalty card. The coupon is
     * checked with the fidelity client, which leaves it locked, and its promo code is sent to PIM,
     * whose reward gives the value and the number of coupons redeemable. A tender for the value is
     * then added and the coupon recorded. When PIM gives no reward or the limit is reached, the
     * coupon is unchecked again instead. Returns 0 on success and -1 otherwise.
     */
    int handleDigitalCoupon(int n0_id, String coupon_cmd, int amt, int operation_src, String szCustData,
            String szAccData, Sam_2 ws) {
        UtilityQtyValue cpnAndValue = new UtilityQtyValue();
        String[] waitFor = new String[2];
        int retries = 200;
        Customer customer;
        JsonObjectNodeBuilder parm;
        String response;

        try {
            // No customer on the manager: get(0) throws IndexOutOfBoundsException, the user gets
            // an information dialog, and -1 is returned.
            customer = ws.T_Manager.customerArray.get(0);
        } catch (IndexOutOfBoundsException e) {
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                    new ParmVal("Info1", ws.lh.getMsg(51508, 0)),
                    new ParmVal("Info2", ws.lh.getMsg(51509, 0)),
                    new ParmVal("Info3", ws.lh.getMsg(51510, 0)),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            MainElvis.logger.warning("Not possible to accept digital coupon as payment because fidelity card is not present");
            return -1;
       }

        Scanner.enable(ws, true);
        parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                new ParmVal("Image", "operator.png"),
                new ParmVal("Label", ws.lh.getMsg(51511, 0)),
                new ParmVal("Type", "NUMERIC"),
                new ParmVal("Mask", "0"),
                new ParmVal("Minlen", "0"),
                new ParmVal("Maxlen", "13"),
                new ParmVal("Default", ""));
        ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
        waitFor[0] = "GENERIC_INPUT";
        waitFor[1] = "LOOKUP";
        // Waits for a typed code (GENERIC_INPUT) or a scan (LOOKUP) of up to 13 digits.
        String couponCode = ws.waitSyncCallBack.execute(waitFor, true);
        Scanner.enable(ws, false);
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

        if ("-1".equals(couponCode)) {
            MainElvis.logger.warning("User has changed idea on using Digital Coupon");
            return -1;
        }

        parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                new ParmVal("Info1", ws.lh.getMsg(51512, 0)),
                new ParmVal("Info2", "coupon " + couponCode),
                new ParmVal("Info3", ""),
                new ParmVal("Button", ""),
                new ParmVal("Callback", "NONE"));
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

        MainElvis.logger.info("Going to verify digital coupon: " + couponCode);
        response = SamMain.ditechFidClient.onCheckFixValueDigitalCoupons(couponCode,
                customer.loyalty[0].sz_code,
                ws.Store_id,
                ws.T_Manager.getTransactionNumber(),
                ws.operator_id,
                ws.device_id.deviceid);
        DitechDigitalCouponCheckAnswer dcanswer = SamMain.ditechFidClient.processResponse(response);

        // A null answer from processResponse refuses the coupon after an acknowledged dialog.
        if (dcanswer == null) {
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                    new ParmVal("Info1", ws.lh.getMsg(51513, 0)),
                    new ParmVal("Info2", " coupon " + couponCode),
                    new ParmVal("Info3", ws.lh.getMsg(51514, 0)),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, null, null, 0, ws);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            MainElvis.logger.warning("No answer from DITECH Service, coupon cannot be accepted");
            return -1;
        }

        // ReturnCode 1 is a refusal. A message containing 'impegnato' triggers an uncheck attempt,
        // and any other message gets an error dialog; both cases return -1.
        if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
            //Coupon in lock
            if (dcanswer.PosMessage.contains("impegnato")) {
                //unlock procedure
                response = SamMain.ditechFidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode,
                        customer.loyalty[0].sz_code,
                        ws.Store_id,
                        ws.T_Manager.getTransactionNumber(),
                        ws.operator_id,
                        ws.device_id.deviceid,
                        dcanswer.PromoCode);
                dcanswer = SamMain.ditechFidClient.processResponse(response);
                // A failed uncheck raises an alert, and a successful one is reported to the user;
                // the coupon is refused either way.
                if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
                    MainElvis.logger.severe("Error on uncheck a blocked Coupon " + dcanswer.PromoCode + " " + dcanswer.PosMessage);
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + dcanswer.CouponCode, ws.operator_id, "SAM", ws);
                    return -1;
                } else {
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                            new ParmVal("Info1", ws.lh.getMsg(51515, 0)),
                            new ParmVal("Info2", ws.lh.getMsg(51516, 0)),
                            new ParmVal("Info3", ws.lh.getMsg(51517, 0)),
                            new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                            new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    MainElvis.logger.warning("Coupon was locked. Tried unlock procedure...");
                    return -1;
                }
            } else {
                //Generic error in coupon verification
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                        new ParmVal("Info1", ws.lh.getMsg(51518, 0)),
                        new ParmVal("Info2", ws.lh.getMsg(51519, 0) + couponCode),
                        new ParmVal("Info3", dcanswer.PosMessage),
                        new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                        new ParmVal("CancelCallback", "CALLBACK_ABORT"));

                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                MainElvis.logger.warning("Coupon verification error. Message is: " + dcanswer.PosMessage);
                return -1;
            }
        } else { //Verification went fine. Coupon in lock state, let's send to PIM
            MainElvis.logger.info("Sending digital coupon " + dcanswer.PromoCode + " to PIM...");
            // The reward flag is cleared before sending, so only PIM's reply after this send ends
            // the wait.
            ws.pim.hp.setApplyRwdReceived(false);
            ws.pim.hp.sendVoucherToPim(dcanswer.PromoCode, 0);
            // Polls PIM every 10 ms; retries-- > 0 allows 200 more passes after the first, about 2
            // s plus processing time.
            do {
                try {
                    Thread.sleep(10);
                    ws.pim.processPimMsg();
                } catch (InterruptedException e) {
                    ;
                }
            } while (!ws.pim.hp.isApplyRwdReceived() && retries-- > 0);
            MainElvis.logger.info("======> applyRwdReceived is: " + ws.pim.hp.isApplyRwdReceived());

            /*QUI RESTITUISCE IL VALORE DEL COUPON*/
            cpnAndValue = ws.pim.hp.getNumAndRewardOfDigitalCouponRedeemable(dcanswer.PromoCode);
            int acceptedCoupons = ws.T_Manager.getAcceptedDigitalCoupon();
            // No reward: the user acknowledges, the coupon is unchecked, and -1 is returned.
            if (cpnAndValue == null) { //No coupons have been redeemed, let's uncheck it
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                        new ParmVal("Info1", ws.lh.getMsg(51520, 0)),
                        new ParmVal("Info2", ws.lh.getMsg(50235, 0) + " " + couponCode),
                        new ParmVal("Info3", ws.lh.getMsg(51521, 0)),
                        new ParmVal("CancelButton", ws.lh.getMsg(51331, 0)),
                        new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                MainElvis.logger.warning("=====> No rewards from PIM, digital coupon cannot be accepted!");
                response = SamMain.ditechFidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode,
                        customer.loyalty[0].sz_code,
                        ws.Store_id,
                        ws.T_Manager.getTransactionNumber(),
                        ws.operator_id,
                        ws.device_id.deviceid,
                        dcanswer.PromoCode);
                dcanswer = SamMain.ditechFidClient.processResponse(response);
                if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
                    MainElvis.logger.severe("Error on uncheck a blocked Coupon " + dcanswer.PromoCode + " " + dcanswer.PosMessage);
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + dcanswer.CouponCode, ws.operator_id, "SAM", ws);
                } else {
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                            new ParmVal("Info1", "coupon " + couponCode),
                            new ParmVal("Info2", dcanswer.PosMessage),
                            new ParmVal("Info3", ws.lh.getMsg(51522, 0)),
                            new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                            new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    MainElvis.logger.warning("Error unchecking digital coupon Message is: " + dcanswer.PosMessage);
                }
                return -1;
            } else { //All went smooth, let's save the coupon to calculate final voucher amount

                // Refused when no coupon is redeemable or this one would exceed the count; e.g.
                // quantity 2 accepts a second coupon (1 + 1 = 2) but not a third (2 + 1 > 2).
                if ((cpnAndValue.quantity == 0) || (acceptedCoupons + 1 > cpnAndValue.quantity)) {
                    String info1 = ws.lh.getMsg(51523, 0);
                    String info2 = ws.lh.getMsg(51524, 0);
                    String info3 = ws.lh.getMsg(51525, 0);
                    // With none redeemable and none accepted yet, the message shows the coupon's
                    // value instead.
                    if ((cpnAndValue.quantity == 0) && (acceptedCoupons == 0)) {
                        info1 = ws.lh.getMsg(51520, 0);
                        info2 = ws.lh.getMsg(51526, 0) + " " + ws.formatCurrency.getFormatted(cpnAndValue.value) + " Euro";
                    }
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                            new ParmVal("Info1", info1),
                            new ParmVal("Info2", info2),
                            new ParmVal("Info3", info3),
                            new ParmVal("CancelButton", ws.lh.getMsg(51331, 0)),
                            new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                    ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    response = SamMain.ditechFidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode,
                            customer.loyalty[0].sz_code,
                            ws.Store_id,
                            ws.T_Manager.getTransactionNumber(),
                            ws.operator_id,
                            ws.device_id.deviceid,
                            dcanswer.PromoCode);
                    dcanswer = SamMain.ditechFidClient.processResponse(response);
                    if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
                        MainElvis.logger.severe("Error on uncheck a blocked Coupon " + dcanswer.PromoCode + " " + dcanswer.PosMessage);
                        BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + dcanswer.CouponCode, ws.operator_id, "SAM", ws);
                    } else {
                        parm = ws.jsonFactory.BuildParms(
                                new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                                new ParmVal("Info1", "coupon " + couponCode),
                                new ParmVal("Info2", dcanswer.PosMessage),
                                new ParmVal("Info3", ws.lh.getMsg(51522, 0)),
                                new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                                new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                        ws.waitSync.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    }
                    return -1;
                }

                // The accepted count grows before the tender carrying the coupon value is added.
                ws.T_Manager.setAcceptedDigitalCoupon(acceptedCoupons + 1);
                TenderRecord tender = new TenderRecord();
                tender.n0_id = n0_id;
                tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(n0_id);
                tender.amount = cpnAndValue.value;
                tender.n0_tender_type = ws.T_Manager.getN0TenderType(n0_id);
                tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(n0_id);
                tender.tender_type = ws.T_Manager.getSzTenderType(n0_id);
                tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(n0_id);
                tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(n0_id);
                tender.szCouponCode = couponCode;
                ws.T_Manager.addTender(tender);
                // usedDigitalCoupons maps the entered code to its promo code.
                ws.T_Manager.usedDigitalCoupons.put(couponCode, dcanswer.PromoCode);
                return 0;
            }
        }

    }
}
