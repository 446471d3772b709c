package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jwebsocket.ParmVal;
import peldeTra.TenderRecord;

public class Payment implements MsgConstants {

  // Runs an electronic payment on the EFT terminal, records the resulting tender
  // and, when nothing is left to pay, logs change and ends the transaction.
  int handleEft(int id, int amt, String type, Sam_2 ws) throws
      java.rmi.RemoteException {

    Date date = new java.util.Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String dtStartPayment = sdf.format(date);

    int cardType = 0;
    int discountableAmt = 0;
    int myTenderType = ws.T_Manager.getN0TenderType(id);

    boolean abortRequested=false;
    boolean showAbortButton=true;
    boolean isCeliachia = false;

    JsonObjectNodeBuilder parm;
    java.util.Calendar cal;

    // Without the JHIM module no EFT can run, so the user is told and the payment fails with -1
    // before any prompt.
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
    // Cashback is offered only when the tender allows change and amt covers the whole balance due.
    boolean cashBackAllowed = ws.T_Manager.getChangeAllowed(id) && amt >= ws.T_Manager.getBalanceDue();
    if(cashBackAllowed) {
    	String tmpTitle = ws.lh.getMsg(51889, 0);
    	String tmpMessage = ws.lh.getMsg(51890, 0);
    	if(ws.AreYouSure(tmpTitle, tmpMessage)) {
    		// A positive cashback is added to amt, so the terminal charges sale plus cashback and
    		// every later use of amt includes it; cashBackAmount stays -1 when none was asked for.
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

    // Only the card flows listed here get a card type; every other type keeps cardType 0, which
    // later decides whether the PAN becomes a coupon code.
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

    EftResp.setSzTenderType(type);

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

          // These card types are sent with no cancel callback in the dialog, so the user cannot
          // abort them from the POS.
          showAbortButton=false;
          break;
      case "UPB_ELECT_MEAL_SERVICE":
          parm = ws.jsonFactory.BuildParms(new ParmVal("Amount", amt),
                                   new ParmVal("Type", "EMV"),
                                   new ParmVal("Xact", ws.T_Manager.getTransactionNumber()),
                                   new ParmVal("PosId",ws.device_id.devicenumber));
          break;
      // WINEPTS_CELIACHIA falls through on purpose to the default parameters, differing only by
      // the IsCeliachia flag.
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

    // A balance due of zero or less sends the same parameters as a Refund instead of a Payment.
    if (ws.T_Manager.getBalanceDue() <= 0)
      ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Refund", 0, ws);
    else
      ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Payment", 0, ws);

    BaseElvis.logger.infoFlush("=====>>>> Starting EFT transaction Eft.Payment(" +
                     ws.formatCurrency.getFormatted(amt) + ")");

    EftResp.setInsideEFTxact(true);

    String eftPaymentMessage = "Charging: " + ws.formatCurrency.getFormatted(amt) +
                                           			( cashBackAmount>0 ? (" - CashBack: " + ws.formatCurrency.getFormatted(cashBackAmount)): "");

      // Device type 20 uses the overlay dialog; every other device uses the info dialog, and the
      // same split appears in every later dialog update.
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

    // Response flags are cleared before the wait so a reply from an earlier transaction cannot end
    // this one.
    JhimError.lastError = false;
    EftResp.billingDone = false;
    EftResp.gotResp = false;
    EftResp.setCurrentAmount(amt, cashBackAmount);

    long showExit = Parms.eftExitTimeout + Calendar.getInstance().getTimeInMillis();
    // Polls JHIM until EftResp.gotResp is set or the session stops; there is no overall timeout,
    // so a terminal that never answers and no user abort keeps this loop running.
    while (!EftResp.gotResp && !ws.isStopped()) {
      JhimError.lastError = false;
      String ret = ws.waitSync.execute("JHIM", true);
      // A "-1" from waitSync is the cancel from the dialog; the first one sends Abort once and
      // restarts showExit with the shorter abort timeout, and later ones only close the dialog and
      // return -1 after that timeout has passed.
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
          return -1;
        }
      }
      cal = Calendar.getInstance();
      // Once the exit timeout passes or an abort is pending, the dialog is redrawn with the extra
      // messages and a close button, so the operator can leave even if the terminal stays silent.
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

    // Only a response with ReturnCode 0 records a tender; a missing response, a nonzero code or a
    // stop of ws falls to the else branch, which closes the terminal and returns -1.
    if (EftResp.gotResp && (EftResp.eftResponse != null) && (EftResp.eftResponse.ReturnCode == 0)) {
      TenderRecord tender;

        tender = findEftTender(EftResp.eftResponse.acquirer, ws);

      // With automatic recognition on, an acquirer without a tender definition is alerted and
      // shown as an error, but the payment is still recorded under the tender of id so the money
      // the terminal took is not lost.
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
        BaseElvis.logger.warning("Input amount was "+amt+" amount paid is "+EftResp.eftResponse.amountPaid);
        tender.amount = EftResp.eftResponse.amountPaid;
      }else{
        tender.amount = amt;
      }


      if (tender.tender_type == null)
        tender.tender_type = "CCARD";
      tender.bCreditCard = true;
      tender.dt_start_pay=dtStartPayment;

      // The four loyalty card flows (cardType 4, 9 and 7, and WINEPTS_CONAD_CARD) keep the PAN as
      // the coupon code of the tender.
      if( (cardType == 4) || (cardType == 9) || (cardType == 7) || type.equalsIgnoreCase("WINEPTS_CONAD_CARD")) {
        BaseElvis.logger.info("Assigining PAN "+EftResp.eftResponse.PAN+" to digitalCoupn field...");
        tender.szCouponCode = new String(EftResp.eftResponse.PAN);
      }

      ws.T_Manager.addTender(tender);

      //wait for jhim Billing event
      BaseElvis.logger.infoFlush("Waiting for Billing...");
      // Billing is awaited only after the tender is added; a JHIM error ends the wait early, so
      // billingDone can still be false when Close is sent.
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

      // The paid amount, including any cashback, is taken off the remaining celiac amount; for
      // example 2000 left and amt 1500 leaves 500.
      if(isCeliachia) {
    	 int reaminingCeliacAmt = ws.T_Manager.getCeliacAmount(true) - amt;
    	 BaseElvis.logger.info("Completed CELIACHIA payment succesfully, set to " + reaminingCeliacAmt + " payable amount");
    	 ws.T_Manager.setCeliacAmount(reaminingCeliacAmt);
      }

      // Zero or a negative balance means the sale is paid; a negative balance is change owed, and
      // the transaction is ended here.
      if (ws.T_Manager.getBalanceDue() <= 0) { //Check if change is due or not
        try {
          // Change is logged only when the balance still owes change after rounding; for example
          // balance -30 and rounding 20 gives -10, so change is logged.
          if ((ws.T_Manager.getBalanceDue()+ ws.T_Manager.getRoundTotal()) <= 0)   {
        	SamMain.logger.info("logging change for EFT: " + (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
        	int tenderId = getTenderForChange(ws);
        	TenderRecord chgTender = new TenderRecord();

            // Without a change tender the change is logged as cash with id 1.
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
            // A change tender is added only when it is below the rounding total; otherwise the
            // change is treated as zero and not logged.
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
            // Keeps the failure visible for two seconds before the overlay closes, as this path
            // waits for no input.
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
		// Holds the failure dialog open until the user answers it.
		ws.waitSync.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);		
      }

      return -1;
    }

  }


}
