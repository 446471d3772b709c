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

/**
 * Drives the end-of-transaction sequence for a Sam_2 workstation and prints the receipt for change
 * a cash device could not dispense.
 */
public class Payment implements MsgConstants
{
    private int roundValue = 0;


    /**
     * Order matters here. UPB confirmation runs first, then the drawer, then the GUI dialog,
     * receipt logging, order close, PIM notification, the email prompt, invoices, and finally the
     * reset of T_Manager. If confirmAll fails, nothing after it runs, because any exception
     * becomes a RemoteException.
     */
    void endOfTransaction(boolean bOpenDrawer, Sam_2 ws)
            throws RemoteException
    {
        FormatCurrency fc = new FormatCurrency();
        Drawer drawer = new Drawer();
        String fontAttributeTag = "<div class='change text-center' style='color:red;font-size:22px'>";
        String fontAttributeEndTag = "</div>";
        String total = "";
        String email = null;
        String szBollini = "";
        boolean sendemailrequest = false;

        SamMain.logger.info(">>>>>>>>>>>>> End of Transaction <<<<<<<<<<<<<<<");
        try
        {
            UPBConfirm.confirmAll(ws);
        }
        catch (Exception e)
        {
            SamMain.logger.warning("UPB Exception: " + e.getMessage());
            // Only the message of the UPB failure is logged, and the caller sees just "UPB ERROR".
            throw new RemoteException("UPB ERROR");
        }

        // On device type 17 the drawer is never opened, whatever the caller asked for. Forcing
        // bOpenDrawer false here also skips the change dialog below.
        if (ws.getDeviceType() == 17)
        {
            bOpenDrawer = false;
        }

        // This static flag is cleared on every call. It only turns true when this call actually
        // holds the lock and opens the drawer.
        Drawer.shouldOpenDrawer = false;
        if ((bOpenDrawer) && (Lock.GetLock(ws)))
        {
            Drawer.shouldOpenDrawer = true;
            drawer.Open(false, ws);
        }

        ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);

        // getChangeAmt may come back negative, so the sign is dropped before it is formatted. For
        // example, -250 is shown as 250.
        int changeAmt = ws.T_Manager.getChangeAmt();
        if (changeAmt < 0)
        {
            changeAmt *= -1;
        }
        int bollini;
        if (ws.deviceOptions.bl_show_earned_bollini)
        {
            bollini = ws.pim.hp.getEarnedBolliniInTransaction();
            if (bollini != 0)
            {
                // getCampaignDescrForBollini is called twice. A null result falls back to the
                // fixed label.
                szBollini = ws.T_Manager.getCampaignDescrForBollini() != null ? ws.T_Manager.getCampaignDescrForBollini() : "Mini collection";
                szBollini = szBollini + " BOLLINI da consegnare " + bollini + "<BR>";
            }
        }
        BaseElvis.logger.info("End of transaction bOpenDrawer: " + bOpenDrawer);

        if ((bOpenDrawer) && (ws.getDeviceType() != 22) && (ws.getDeviceType() != 20))
        {
            // The shown total is the running total, minus the transaction discount and item
            // discounts, plus refunded item discounts and the logged rounding. For example, 1000 -
            // 100 - 50 + 20 + 2 gives 872 before formatting.
            total = fc.getFormatted(ws.T_Manager.getRunningTotal() - ws.T_Manager.getTotalDiscount() - ws.T_Manager.getDiscItemSum() + ws.T_Manager.getDiscRefundItem() + ws.T_Manager.roundLogged);
            String change = fc.getFormatted(changeAmt);

            String parm1 = ws.lh.getMsg(44, 0) + " " + ws.T_Manager.getTransactionNumber() + " " + ws.lh.getMsg(45, 0) + " " + total;
            String parm2 = fontAttributeTag + ws.lh.getMsg(2, 0) + " " + change + fontAttributeEndTag;
            if (!ws.deviceOptions.bl_sales_drawer_open)
            {
                Scanner.enable(ws, false);
            }
            if (ws.getDeviceType() == 3)
            {
                ws.jsonFactory.sendJson("GUI", "CLEAN", ws.jsonFactory.BuildParms(new ParmVal[]
                        {
                                new ParmVal("Val", ""),
                                new ParmVal("SkipCartClose", Boolean.valueOf(false)),
                                new ParmVal("KeepListener", Boolean.valueOf(false))
                }), null, null, 0, ws);
            }
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[]
            {
                    new ParmVal("Title", ws.lh.getMsg(43, 0)),
                    new ParmVal("Info1", parm1),
                    new ParmVal("Info2", parm2),
                    new ParmVal("Info3", szBollini + ((bOpenDrawer) && (!ws.deviceOptions.bl_sales_drawer_open) ? ws.lh.getMsg(40, 0) : "")),

                    new ParmVal("Button", ws.lh.getMsg(30, 0)),
                    new ParmVal("Callback", "CALL_BACK_EOT")
            });
            // Device type 22 never reaches this block, because the outer condition already
            // excludes it, so the dialog is always sent here.
            if (ws.getDeviceType() != 22)
            {
                BaseElvis.logger.info("Open end of transaction dialog");
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
            }
            ws.lastCode = null;
            // This right-aligns the change line in 40 characters for the 2x20 display. Row 0
            // therefore receives the text padded on the left.
            String cuDisp = String.format("%40s", new Object[]
            {ws.lh.getMsg(2,0)+" "+change});
            ws.display2x20.Out(cuDisp, 0, 0, ws);
        }

        // Types 10 and 14 take the short path below. They always print and skip the weight check,
        // the refund copy and the invoice fields.
        if ((ws.getDeviceType() != 10) && (ws.getDeviceType() != 14))
        {
            if (ws.getDeviceType() == 20)
            {
                // On device type 20 this blocks until the scale weight is within range, so the
                // receipt is printed only after that.
                checkIfWeightIsStillValid(ws);
            }

            SamMain.logger.info("--------> Starting logPrintMail()  method <--------");

            // Device type 25 logs without printing. It then writes its header record separately
            // and prints its invoice near the end.
            boolean printReceipt = ws.getDeviceType() != 25;

            String order_no = ws.ecommerceOrder;

            ws.T_Manager.logPrintMail(ws.operator_id, true, printReceipt, false, order_no, false, true, ws);           

            if (ws.getDeviceType() == 25)
	        {
                ws.receiptDetails.logHeaderRecord(false, ws);
            }
            SamMain.logger.info("--------> Completed logPrintMail() method <--------");

            // custDetails is cleared after the copy is printed, so a later transaction does not
            // print it again.
            if ((ws.deviceOptions.bl_print_refund_rcpt_copy) && (!"".equalsIgnoreCase(ws.returnItem.custDetails)))
            {
                ws.receiptDetails.sendToPrinter(true, true, false, ws);
                ws.returnItem.custDetails = "";
            }

            // Split payment, refund invoice or VAT exemption each need these invoice keys set
            // before the invoice steps below use them.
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


        Catalina.handlePriceUpdate(ws);
        Catalina.orderTotal(ws);
        Catalina.endOrder(ws, false);

        ws.T_Manager.logInfo(5, "END_TRANSACTION", ws.T_Manager.getTransactionNumber(), ws);
        ws.T_Manager.setSequenceInfoToLog(0);

        SamMain.logger.info(">>>>> End of Transaction step 5  notify PIM <<<<<");
        ws.pim.hp.sendEndXactToPim();
        SamMain.logger.info(">>>>>> End of Transaction step 6 PIM notified <<<<<<");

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

                // This blocks until the GUI answers. Anything other than "YES" in any letter case
                // counts as a refusal.
                String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);

                SamMain.logger.info("Answer is: " + answer);

                ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);

                if ("YES".equalsIgnoreCase(answer))
                {
                    sendemailrequest = true;
                    // The confirmation is shown now, but the email itself is logged only after the
                    // invoices are printed.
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

            // A null value or "-1" means no email was given. An empty string still sets the
            // request flag.
            if ((email != null) && (!"-1".equalsIgnoreCase(email)))
            {
                sendemailrequest = true;
                ws.dialogMsg(ws.lh.getMsg(50064, 0), ws.lh.getMsg(50065, 0) + email, null);
            }
        }

        String cf = ws.nsf.getScontrinoParlanteData();
        // The invoice is logged from this data only when the transaction is not already an
        // invoice.
        if ((cf != null) && (!ws.T_Manager.getInvoice()))
        {
            ws.T_Manager.logInvoice(cf, ws);
        }

        if (ws.isHomeDelivery(ws.device_id.devicetype))
        {
            SamMain.logger.info("## GOING TO ASK SENTIMENT");
            new AskSentiment(ws);
        }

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
                // A short pause follows the kitchen send. If the sleep is interrupted, the error
                // is ignored.
                Thread.sleep(500L);
            }
            catch (InterruptedException localInterruptedException1)
            {
            }
        }

        // Only one of these invoice branches runs. A refund credit note takes priority over the
        // automatic invoice, then the automatic credit note, then an invoice inside the receipt.
        if (ws.T_Manager.getRefundInvoiceNum() != -1)
        {
            BaseElvis.logger.info("Going to print credit note for invoice "
                    + ws.T_Manager.getRefundInvoiceNum());
            ws.invoice_date = ws.T_Manager.getStartOfTransaction();
            ws.invoice_xact = ws.T_Manager.getTransactionNumber();
            ws.invoice_pos = ws.device_id.deviceid;
            ws.detailXact.setInvoiceData(0, null, ws);
            // waitLog must come after setInvoiceData and before Invoice_Creditnote. It may show a
            // wait dialog and pause for five seconds.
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

        // This can print a second document after one of the branches above, because it is a
        // separate if. The VAT-exempt rate is set only for the duration of this invoice and then
        // reset to -1.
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

            // This requires customerArray to hold at least one entry on device type 25.
            ws.currentCustomer = ws.T_Manager.customerArray.get(0);

            ws.invoice_xact = ws.T_Manager.getTransactionNumber();
            ws.invoice_date = ws.T_Manager.getStartOfTransaction();

            ws.invoice_pos = ws.device_id.deviceid;
            ws.detailXact.setInvoiceData(0, null, ws);
            Invoice_Creditnote invoiceCreditnote = new Invoice_Creditnote(ws, false);

        }


        if (sendemailrequest)
        {
            SamMain.logger.info("Email requested, log to rdb_log_email");
            ws.T_Manager.logEmail(email, ws.T_Manager.getTransactionNumber(), ws);
        }


        // A non-empty originalPluA keeps the same manager and only resets it. Otherwise the
        // headers of resumed transactions are deleted, and a fresh TransactionManager replaces the
        // old one.
        if (ws.T_Manager.originalPluA.size() != 0)
        {
            ws.T_Manager.resetAll(true, false);
        }
        else
        {
            checkForResumedXactToDelete(ws);
            ws.T_Manager = new TransactionManager(ws);
        }


        ws.cashMobileNik = null;

        // This tests the T_Manager that was just reset or replaced, so a new manager with no
        // originals takes the first branch.
        if ((ws.T_Manager.originalPluA.size() <= 0) || (!ws.T_Manager.splitItemsStillToPay()))
        {
            SamMain.logger.info("NO Split payment in progress Skip close cart = FALSE");

            if (ws.getDeviceType() == 17)
            {
                // Type 17 passes false as the second cleanCart argument, while every other type
                // passes true.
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

        ws.T_Manager.deleteSalesBridgeLocalPromo("## --> Sales Bridge promo for order ", ws);
        ws.T_Manager.deleteSalesBridgeLocalPromo("## --> Manual", ws);

        if (ws.deviceOptions.n0_pickup_alert > 0)
        {
            BaseElvis.logger.info("CASH IN THE DRAWER " + ws.getCashInTheDrawer() + "  ALERT " + ws.deviceOptions.n0_pickup_alert);
            // The alert is raised only when the cash is strictly above the threshold. A threshold
            // of 0 or less turns the check off.
            if (ws.getCashInTheDrawer() > ws.deviceOptions.n0_pickup_alert)
            {
                ws.dialogMsg(ws.lh.getMsg(51369, 0), ws.lh.getMsg(51370, 0), "notfound.png");
            }
        }
    }

    /**
     * Waits until the scale reads within the expected range. It asks the scale again every five
     * seconds while the scale is offline. The loop ends on a valid weight, an exact match, or when
     * the workstation stops, so it has no overall time limit.
     */
    private void checkIfWeightIsStillValid(final Sam_2 ws)
    {
        int timeout = 5000;
        Long lastRun = Long.valueOf(System.currentTimeMillis());
        // The valid range runs from the lower expected weight to the upper one, with both ends
        // included.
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
                if ((timeout > 0) && (System.currentTimeMillis() > lastRun.longValue() + timeout) && (!Scale.online))
                {
                    lastRun = Long.valueOf(System.currentTimeMillis());
                    Scale.askWeightToJhim(ws);
                }

                // An exact match leaves the loop at once, even before the range check runs again.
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

                currentWeightIsValid = (Scale.currentWeight >= Scale.getExpectedWeight(false, ws)) && (Scale.currentWeight <= Scale.getExpectedWeight(true, ws));
            }
            while ((!currentWeightIsValid) && (!ws.isStopped()));

            Scale.setWaitingForReceiptPrinting(false);
            Scale.setMute(true);
        }
    }


    /**
     * Shows a wait dialog and pauses for five seconds, unless the invoice is printed inside the
     * receipt.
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
     * Deletes the suspended log headers of every resumed transaction in the current list. A null
     * list does nothing.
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
            q_result = SendYB.execute(1009, query, ws);
            SamMain.logger.info("RESULT: " + q_result);
        }
    }


    /**
     * Prints a non-fiscal receipt for change the cash device did not pay out. Nothing is printed
     * when a cancel succeeded or when the undispensed amount works out to zero.
     */
    public void printChangeReceipt(int depositedAmt, int changeDispensed, Sam_2 ws)
    {
        Receipt receipt = new Receipt();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // The formatted date is not kept.
        simpleDateformat.format(date);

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
            // This branch is only reached when the cancel failed, because a successful cancel
            // already returned above. The undispensed amount is then the amount still due.
            if (isCancelOK)
            {
                changeNotDispensed = depositedAmt;
            }
            else
            {
                changeNotDispensed = ws.getAmtToDeposit();
            }
        }
        else
        {
            // For example, a deposit of 2000 against 1500 due, with 300 paid out, leaves 200 not
            // dispensed. A negative result is still printed.
            changeNotDispensed = depositedAmt - ws.getAmtToDeposit() - changeDispensed;
        }

        //se il resto NON dato e' 0 NON stampo la ricevuta del resto
        if (changeNotDispensed == 0)
        {
            BaseElvis.logger.warning("Change NOT dispensed is ZERO receipt not printed!!!");
            return;
        }

        receipt.cleanReceiptDetails(ws);
        receipt.startNF(ws);
        receipt.printNF(" ", ws);
        receipt.printNF(ws.lh.getMsg(50115, 0), ws);
        // One is subtracted because the transaction number has already moved on at this point.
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
        // The bottom line pads the transaction to 4 digits, the POS to 2 and the store to 3. For
        // example, transaction 12, POS 3 and store 45 give "X:0012 P:03 S:045".
        String botLine = String.format("X:%04d P:%02d S:%03d %s ", new Object[]
        {Integer.valueOf(ws.T_Manager.getTransactionNumber()), Integer.valueOf(ws.Pos_id), Integer.valueOf(ws.device_id.storeid), ws.userId});
        receipt.printNF(botLine, ws);
        if (Parms.bottomlinePrintDate == true)
        {
            receipt.printNF(ws.T_Manager.getStartOfTransaction(), ws);
        }
        receipt.endNF(ws);
        receipt.printReceipt(false, true, false, ws);
    }
}
