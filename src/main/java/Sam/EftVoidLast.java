/*
 * Runs an operator-started EFT void of a chosen amount against the payment terminal and records it
 * as a negative transaction. After a confirmation, an amount prompt and a pinpad lock, it sends
 * Init, EnableBilling and Void on the JHIM channel. It then polls through ws.waitSync while a
 * dialog with an abort button is open, until the static EftResp.gotResp flag is set, the session
 * stops, or an abort timeout elapses. On a zero return code it picks a tender and waits for
 * billing, then closes the EFT session, releases the lock and logs and prints through logAndPrint.
 * Every other outcome shows a failure dialog and returns -1.
 */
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

public class EftVoidLast implements MsgConstants {




  /**
   * Session that every dialog, JHIM message, lock, transaction and receipt call in this class goes
   * through.
   */
  Sam_2 ws;
  public EftVoidLast(Sam_2 ws){
    this.ws = ws;
  }
  /**
   * Returns 0 only when the terminal answered with ReturnCode 0, and -1 on every other path. Exits
   * before the pinpad lock touch neither the lock nor the inside-EFT flag.
   */
  public int execute()
  {

    Date dt_now = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    Payment payment = new Payment();

    // Taken from the time at entry, before any dialog, and later stored on the tender as its
    // payment start time.
    String dtStartPayment = sdf.format(dt_now);
    int amountToRefund = 0; //main amount
    boolean abortRequested = false;
    boolean showAbortButton = true;

    if (ws.getNoJhim()) {
      BaseElvis.logger.warning("NO JHIM configured, EFT VOID operation NOT supported");
      return -1;
    }

    //NO SCO DEVICES!
    if (ws.getDeviceType() == 20) {
      BaseElvis.logger.warning("EFT VOID operation NOT allowed on SCO devices");
      return -1;
    }

    String tmpTitle = ws.lh.getMsg(51877, 0);
    String tmpMessage = ws.lh.getMsg(51878, 0);
    // A negative answer ends the operation here, so nothing has been sent to the terminal yet.
    if (!ws.AreYouSure(tmpTitle, tmpMessage)) {
      BaseElvis.logger.info("User has changed idea");
      return -1;
    }

    //try to get the amount via popup
    amountToRefund = payment.promptForAmount(ws.lh.getMsg(51877, 0), ws.lh.getMsg(51879, 0), ws);
    // A negative value from promptForAmount means the operator cancelled. Zero passes this check
    // and goes on as a zero-amount void.
    if (amountToRefund < 0) {
      BaseElvis.logger.info("User has aborted EFT Void Last");
      return -1;
    }

    //lock pinpad
    if (!Lock.GetLock(ws, 10 * 60)) {
      //pinpad busy
      ws.dialogMsg("Errore comunicazione", "PINPAD non disponibile", null);
      //WAIT USER INPUT...
      ws.waitSync.execute("GENERIC_INPUT", false);
      //SEND CLOSE DIALOG
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
      // The lock was not obtained, so nothing is released on this path; the error dialog stays
      // open until generic input arrives.
      return -1;
    }

    //sending INIT
    JsonObjectNodeBuilder parm
    = ws.jsonFactory.BuildParms(
      new ParmVal("Address", "192.168.0.120"),
      new ParmVal("Port", 1000),
      new ParmVal("Termid", 12345678),
      new ParmVal("Regid", 1)
    );

    // A fresh EftBilling replaces any earlier one before Init, so logAndPrint reads and prints a
    // billing object created for this operation.
    ws.T_Manager.billing = new EftBilling();
    // Init, EnableBilling and Void are sent one after another without waiting for a reply between
    // them.
    ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Init", 0, ws);

    //enable JHIM Billing
    ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "EnableBilling", 0, ws);

    //send VOID
    parm = ws.jsonFactory.BuildParms(
      new ParmVal("Amount", amountToRefund),
      new ParmVal("CashBackAmount", 0),
      new ParmVal("Xact", ws.T_Manager.getTransactionNumber()),
      new ParmVal("PosId", ws.device_id.devicenumber),
      new ParmVal("IsBpe","false"),
      new ParmVal("IsCeliachia", false)
    );

    // Amount goes out in the same integer units that promptForAmount returned, and it is tied to
    // the current transaction number.
    ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Void", 0, ws);

    //show dialog (no pin on SOFT, show CANCEL BUTTON!)
    String formattedAmt = ws.formatCurrency.getFormatted(amountToRefund);
    BaseElvis.logger.infoFlush("=====>>>> Starting EFT transaction Eft.Refund(" + formattedAmt + ")");

    // From here on, every exit path has to clear the inside-transaction flag.
    EftResp.setInsideEFTxact(true);

    // This text is reused by the waiting, abort and failure dialogs below.
    String eftPaymentMessage = "In corso reso di: " + formattedAmt + " Euro";
    // The refund is shown as CashBackAmount with ChargeAmount 0. showAbortButton is never changed
    // after it is set, so the cancel button reports EFT_ABORT.
    parm = ws.jsonFactory.BuildParms(
      new ParmVal("_scope", "EFT_PAYMENT"),
      new ParmVal("ChargeAmount", 0),
      new ParmVal("CashBackAmount", amountToRefund),
      new ParmVal("Title", ws.lh.getMsg(52, 0)),
      new ParmVal("Info1", eftPaymentMessage),
      new ParmVal("Info2", ws.lh.getMsg(53, 0)),
      new ParmVal("Info3", ""),
      new ParmVal("Button", ""),
      new ParmVal("Callback", "NONE"),
      new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
      new ParmVal("CancelCallback", showAbortButton ? "EFT_ABORT" : "NONE")
    );

    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);

    //looping until a response arrives or the session is stopped
    JhimError.lastError = false;
    // Both flags are cleared before the loop, so only a value set after this point can end the
    // loops below.
    EftResp.billingDone = false;
    EftResp.gotResp = false;
    // Mirrors the dialog: charge 0 and the refund as the second amount.
    EftResp.setCurrentAmount(0, amountToRefund);

    // Deadline in epoch milliseconds. For example, with eftExitTimeout at 30000 the dialog
    // switches to the longer-wait messages after about 30 s.
    long showExit = Parms.eftExitTimeout + Calendar.getInstance().getTimeInMillis();
    String ret;
    while (!EftResp.gotResp && !ws.isStopped()) {

      JhimError.lastError = false;
      // A "-1" result is handled as the operator pressing cancel.
      ret = ws.waitSync.execute("JHIM", true);

      if ("-1".equals(ret)) {
        // Abort is sent only once, and the deadline restarts from eftAbortExitTimeout. Later "-1"
        // results only test that deadline.
        if (!abortRequested) {
          //or ABORT is called
          BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");

          ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);
          showExit = Parms.eftAbortExitTimeout + Calendar.getInstance().getTimeInMillis();
          abortRequested = true;
        }

        //if after Abort timer elapsed, I have still not received a response
        if (abortRequested && showExit < Calendar.getInstance().getTimeInMillis()) {

          //close dialog
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, ws);
          // When the abort deadline has passed without a response, the EFT session is closed, the
          // flag cleared and the lock released before returning. This check runs only on passes
          // where the wait returned "-1".
          ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
          EftResp.setInsideEFTxact(false);

          //un-lock pinpad
          Lock.release(this.getClass().getCanonicalName(), ws);

          return -1;
        }
      }

      //after n-seconds update the messages on the dialog screen
      if (showExit < Calendar.getInstance().getTimeInMillis() || abortRequested) {

        // Once the first deadline passes, or after an abort, every pass resends this update. It
        // carries the longer-wait messages and a close callback in place of EFT_ABORT.
        parm = ws.jsonFactory.BuildParms(
          new ParmVal("_scope", "EFT_PAYMENT"),
          new ParmVal("ChargeAmount", 0),
          new ParmVal("CashBackAmount", amountToRefund),
          new ParmVal("Title", ws.lh.getMsg(52, 0)),
          new ParmVal("Info1", eftPaymentMessage),
          new ParmVal("Info2", ws.lh.getMsg(50310, 0)),
          new ParmVal("Info3", ws.lh.getMsg(50311, 0)),
          new ParmVal("Button", ""),
          new ParmVal("Callback", "NONE"),
          new ParmVal("CancelButton", ws.lh.getMsg(28, 0)),
          new ParmVal("CancelCallback", "INFO_DIALOG_CLOSE")
        );

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogOpen", 0, ws);
      }

      //wait a bit
      try {
        // 100 ms pause per pass. Interruption is ignored, so only gotResp, a stopped session or
        // the abort timeout end the loop.
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        //ignore...
      }
    }

    // eftResponse can still be null here, for example when the loop ended because the session
    // stopped.
    if (EftResp.eftResponse != null) {
      BaseElvis.logger.info("Received response from EFT Terminal. Return code is " + EftResp.eftResponse.ReturnCode);
    } else {
      BaseElvis.logger.warning("Missing response from EFT Terminal null value detected");
    }

    BaseElvis.logger.infoFlush("Completed EFT VOID transaction GOT response...");

    // All three must hold for success; a response with any nonzero ReturnCode takes the failure
    // path.
    if (EftResp.gotResp && EftResp.eftResponse != null && EftResp.eftResponse.ReturnCode == 0) {


      TenderRecord tender = payment.findEftTender(EftResp.eftResponse.acquirer, ws);
      // Three cases. With a tender found and recognition enabled, the found tender is used. With
      // none found and recognition enabled, an alert and error are raised and a dummy is built.
      // With recognition disabled, a dummy is always built and the lookup result is ignored.
      if (tender == null && !Parms.disableAutomaticCardRecognition) {

        BaseElvis.logger.warning("Missing Electronic payment definition for AcquirerID " + EftResp.eftResponse.acquirer);

        BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "Missing Electronic payment definition", "Acquired ID = " + EftResp.eftResponse.acquirer, ws.operator_id, "EFT", ws);
        ws.errorManager.exec("EFT", "1", ws.lh.getMsg(50312, 0) + " Acquirer ID: " + EftResp.eftResponse.acquirer, ws);

        // The error stays on screen until the operator answers, and only then is the dummy tender
        // built.
        ws.waitSync.execute("GENERIC_INPUT", false);
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

        //CREATE A DUMMY  TENDER
        tender = new TenderRecord();

        tender.sz_default_descr = "EFT VOID";
        tender.n0_id = 88;
        tender.n0_tender_type = 88;
        // The logged tender id comes from device options when that option is positive, otherwise
        // 88.
        if (ws.deviceOptions.n0_id_for_eft_not_defined > 0) {
          tender.n0_tender_id_to_log = ws.deviceOptions.n0_id_for_eft_not_defined;
        } else {
          tender.n0_tender_id_to_log = 88;
        }
        tender.tender_type = "CCARD";

      } else if (Parms.disableAutomaticCardRecognition) {

        //ATTENDED CASE!!!
        //CREATE A DUMMY  TENDER
        tender = new TenderRecord();

        // The attended dummy also sets rt payment id 2 and always logs tender id 88.
        tender.n0_rt_payment_id = 2;
        tender.sz_default_descr = "EFT VOID";
        tender.n0_id = 88;
        tender.n0_tender_type = 88;
        tender.tender_type = "CCARD";
        tender.n0_tender_id_to_log = 88;
      }

      //UPDATE THE TENDER
      tender.amount = amountToRefund;
      // These assignments overwrite whatever the found or dummy tender held, so each case records
      // the prompted amount and start time.
      tender.bCreditCard = true;
      tender.dt_start_pay = dtStartPayment;

      // The running total below becomes the negated refund; for example, 1500 becomes -1500.
      tender.tender_type = "CCARD";
      //update transaction amount!
      ws.T_Manager.setRunningTotal(amountToRefund * -1);

      //WAIT FOR BILLING MESSAGE
      BaseElvis.logger.infoFlush("Waiting for Billing...");

      // Ends when billingDone is set, the session stops, or JhimError.lastError turns true during
      // a wait. Close, lock release and logging follow in all three cases.
      while (!EftResp.billingDone && !ws.isStopped()){

        JhimError.lastError = false;
        ret = ws.waitSync.execute("JHIM", true);
        try {
          Thread.sleep(5);
        } catch (InterruptedException ex) {
        }
        if (JhimError.lastError) {
          break;
        }
      }

      // A missing billing message does not stop logging and printing; it is only reported here.
      BaseElvis.logger.infoFlush("Billing received = " + EftResp.billingDone);
      //End Transaction
      ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
      //Reset EFT flag
      EftResp.setInsideEFTxact(false);

      //unlock pinpad
      Lock.release(this.getClass().getCanonicalName(), ws);

      //print and archive transaction
      logAndPrint(tender);

      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
      // The dialog is closed last, after printing has finished.
      return 0;
    } else {
      //Reset EFT flag
      EftResp.setInsideEFTxact(false);
    }

    //End Transaction
    ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);

    //show failure
    parm = ws.jsonFactory.BuildParms(
      new ParmVal("_scope", "EFT_PAYMENT"),
      new ParmVal("ChargeAmount", 0),
      new ParmVal("CashBackAmount", amountToRefund),
      new ParmVal("Title", ws.lh.getMsg(52, 0)),
      new ParmVal("Info1", eftPaymentMessage),
      new ParmVal("Info2", ws.lh.getMsg(54, 0)),
      new ParmVal("Info3", ws.lh.getMsg(55, 0) + "<br>" + (EftResp.eftResponse != null ? EftResp.eftResponse.Result : "")),
      new ParmVal("Button", ""),
      new ParmVal("Callback", "NONE"),
      new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
      new ParmVal("CancelCallback", "CALL_BACK_ABORT")
    );

    // The failure dialog appends the terminal's Result text when a response exists, otherwise
    // nothing after the line break.
    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);

    //WAIT USER INPUT...
    ws.waitSync.execute("GENERIC_INPUT", false);

    //SEND CLOSE DIALOG
    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

    //un-lock pinpad
    Lock.release(this.getClass().getCanonicalName(), ws);

    // The lock is released only after the operator has acknowledged the failure dialog.
    return -1;

  }


  /**
   * Records the void as transaction type 29 with the given tender, writes an operator alert,
   * prints receipt passes when billing exists, then resets the transaction. The auth code is taken
   * from the billing line labelled "COD.AUT.". If billing is null, the alert text is built with a
   * null auth code.
   */
  private void logAndPrint(TenderRecord tnd) {

    String authCode = null;

    if (ws.T_Manager.billing != null) {
      authCode = ws.T_Manager.billing.getSpecifiedLine("COD.AUT.");
      //save
      if (authCode != null) {
        BaseElvis.logger.info("VOID LAST EFT " + authCode);
        tnd.szAuthCode = authCode;
      } else {
        authCode = "Missing Aut.Cod.";
      }
    }

    //update transaction header
    ws.T_Manager.initStartOfTransaction(false);
    // Header and type are set before the tender is logged; logHeader then writes the same type 29.
    ws.T_Manager.set_xact_type(29);

    //log tender
    ws.T_Manager.logTender(tnd, 1, ws);

    //update transaction header with the EFT void last type
    ws.T_Manager.logHeader(29, false, null, false, ws);

    //write operator's log
    BaseElvis.logAlert.exec(
      ws.T_Manager.getTransactionNumber(),
      1,
      "EFT_VOID_LAST",
      "Void last EFT amount (" + tnd.amount + ") " + authCode,
      ws.operator_id,
      "SAM",
      ws
    );

    //print
    //two times
    if (ws.T_Manager.billing != null) {
      // Each of the two passes frames the billing print between Start2ST and Back2ST, then resets
      // and cleans the receipt before the next pass.
      for (int e = 0; e < 2; e++) {

        ws.T_Manager.receipt.Start2ST(ws);

        MainElvis.logger.info("Printing EFT Void billing... ");
        ws.T_Manager.billing.print(true, ws.T_Manager.receipt, ws);

        ws.T_Manager.receipt.printReceipt(false, true, false, ws);
        ws.T_Manager.receipt.Back2ST(ws);
        ws.T_Manager.receipt.Reset(ws);
        ws.T_Manager.receipt.cleanReceiptDetails(ws);
        ws.T_Manager.billing = new EftBilling();
      }
    }

    try {
      // Clears the transaction after it has been logged; a RemoteException is only logged, and the
      // method returns normally.
      ws.T_Manager.resetAll(false, false);
    } catch (RemoteException e) {
      BaseElvis.logger.warning("Error resetting last transaction: " + e.getMessage());
    }
  }

}
