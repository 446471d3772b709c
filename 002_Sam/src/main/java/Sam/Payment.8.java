package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import java.rmi.RemoteException;

import jwebsocket.ParmVal;

import peldeTra.AcceptedMealVouchers;
import peldeTra.TenderRecord;

/**
 * Drives meal-voucher payments through the UPB service: a loop for scanned paper vouchers and a
 * single request for electronic vouchers. Both return -1 on abort or failure and 0 otherwise,
 * except that the electronic path returns the confirmation result when a balance is still due.
 */
public class Payment implements MsgConstants {
/**
 * Scans paper vouchers one at a time until the user stops, the ticket limit is reached, or one
 * voucher goes past the balance due. toPay is the ceiling for the voucher total. maxPayAsk is only
 * shown to the user.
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
     
     if(!sam.AreYouSure(tmpTitle, tmpMessage)) 
     {
      return -1;
     }
     
     Scanner.enable(sam, true);
     // When a maximum number of tickets is set and reached, a dialog tells the user
     // and the scanning session ends, so another payment type can be used.
     sam.deviceOptions.upbBpMaxTicketsAllowed = -1;
     while(!sam.isStopped()) 
     {
         // A limit of -1 means no limit. Since the limit is set to -1 just before the loop, this
         // exit only fires if something else changes it during the session.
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
         // The scanner may append CR/LF to the code. These are removed so the code compares
         // cleanly with "-1" and "" and is sent to UPB without line breaks.
         String mealVoucherCode = sam.waitSyncCallBack.execute( promptMsg, true);
         mealVoucherCode = mealVoucherCode.replaceAll("\\n", "");
         mealVoucherCode = mealVoucherCode.replaceAll("\\r", "");
         
         sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, sam);
         // "-1" is the cancel result and an empty confirm also ends scanning. Both leave the loop
         // without adding a tender, and tickets accepted earlier are kept.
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
       
      // The EFT response flags and dialog are reset before every validation so that a reply from
      // the previous voucher is not taken for this one.
      EftResp.billingDone = false;
      EftResp.gotResp = false;
      parm = sam.jsonFactory.BuildParms(new ParmVal("Title", "Buoni Pasto Cartacei"), new ParmVal("Info1", "Validazione in corso, attendere prego..."));
      sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, sam);
      EftResp.enableEFTRespDialog(false);
       try {
           sam.upbService.upbPaperMealService(sam.T_Manager.getTransactionNumber(), 0, mealVoucherCode);
       }
       catch(Exception e)
       {
          // The pause gives the pinpad time to answer before the wait dialog closes and the error
          // details are read from UPBr.
          try { Thread.sleep(1000); } catch(Exception e1) {}
          sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
          EftResp.enableEFTRespDialog(true);
          BaseElvis.logger.warning("Exception received from UPB service: " + e.getMessage());
          String _szOPId = sam.UPBr.getOperationID()==null ? "" : sam.UPBr.getOperationID();
          String _szErrorMsg = sam.UPBr.getErrorMsg()==null? sam.lh.getMsg(51903, 0) : sam.UPBr.getErrorMsg();
          // With a non-zero return code the user chooses between retrying with another scan
          // (continue) and ending the session (break). With rc 0 the exception is ignored and the
          // voucher data in UPBr is processed as if validation succeeded.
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
            // The amount comes back as text in the same integer unit as toPay. A non-numeric value
            // throws NumberFormatException out of this method.
            mv.voucherValue = Integer.parseInt(sam.UPBr.getVoucherAmount());
            mv.voucherExpiryDate = sam.UPBr.getVoucherExpiry();
            mv.bToConfirm = true; // cleared when the ticket is to be voided
         
               // Example: with toPay 1000, 700 already accepted and a 500 voucher, the excess is
               // 200. Depending on ticketExceedTotalAmount the user may accept the excess or must
               // void the voucher.
               if ((mealVoucherTotalValue + mv.voucherValue) > toPay)
         {
            String szExceedAmt = sam.formatCurrency.getFormatted(
                    mealVoucherTotalValue + mv.voucherValue - toPay);
            MainElvis.logger.warning("Ticket value " + (mealVoucherTotalValue + mv.voucherValue) + " is over maximum allowed: " + toPay);
            // When the option is off, an over-limit voucher is always voided after an information
            // dialog.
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
         sam.T_Manager.upbMealVouchers.add(mv);
        
         // A voucher already validated by UPB has to be reversed so it is not charged. It then
         // counts neither toward the total nor toward the ticket limit.
         if(bToVoid == true)
         { 
            // The flag is cleared first so that the next voucher starts unmarked.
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
          numOfTicketAccepted++;
          mealVoucherTotalValue += mv.voucherValue;
          MainElvis.logger.info("Accepted ticket with value (" + mv.voucherValue + ") total (" + mealVoucherTotalValue + ")");
         
          TenderRecord tender = new TenderRecord();
          tender.n0_id = id;
          tender.sz_default_descr = sam.T_Manager.getTndDefaultDescr(id);
      
          // With the excess option on, a tender amount is set only when the running total passes
          // the balance due. The tender is capped at the balance, and the remainder is stored as
          // voucherNotUsed. Example: balance 300 with a 500 voucher gives amount 300 and 200
          // unused. Otherwise tender.amount keeps its default.
          if (sam.deviceOptions.ticketExceedTotalAmount)
        {
          if(mealVoucherTotalValue  > sam.T_Manager.getBalanceDue() ){
                tender.amount = sam.T_Manager.getBalanceDue();
                mealVoucherNotUsed = (mv.voucherValue - sam.T_Manager.getBalanceDue());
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
       // The operation ID is stored as the auth code so the later confirmation can be matched to
       // this tender.
       tender.szAuthCode = mv.upbOperationID; //set operationID to be able to receive confirmation
       
       sam.T_Manager.addTender(tender);
       // The new ticket ceiling is derived from the original toPay minus this tender alone, not
       // from the running total.
       sam.T_Manager.setMaxTicketAmount(toPay - tender.amount);
       BaseElvis.logger.info("New Max Ticket amount is " + sam.T_Manager.getMaxTicketAmount());
       
       // A voucher that left value unused has covered the balance, so no further scans are taken.
       if(mealVoucherNotUsed != 0) break;
      }  
     // Communication is closed and the scanner disabled on every loop exit before the result is
     // judged.
     sam.upbService.upbCloseCommunication(getClass().getCanonicalName());
     Scanner.enable(sam, false);
     // Nothing accepted, or a stop request, counts as an abort even if some vouchers were
     // validated.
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
 * Performs one electronic meal-voucher payment for up to toPay. It adds a tender only when
 * confirmation returns 0 and defers the UPB confirmation to T_Manager.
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
     
     // The EFT response handler is given the requested amount before the request, so its dialog
     // refers to this payment.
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
             // An operator cancel is only logged. Every other error is shown with UPB's message,
             // falling back to the exception text. Both paths close communication and return -1.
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
         // Immediate confirm is set before the amount is parsed so that the void on a bad amount
         // below runs as an immediate operation.
         sam.UPBr.setImmediateConfirm(true);
        
         try
         {
         tender.amount = Integer.parseInt(sam.UPBr.getVoucherAmount());
         }
         catch(NumberFormatException e)
         {
            // On an unparseable amount the UPB operation is voided with confirm=false. If the void
            // succeeds, execution continues with a zero tender amount.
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
         // Electronic payment may cover several vouchers in one operation, so the count comes from
         // UPB rather than being 1.
         tender.numOfTickets = sam.UPBr.getNumOfVouchers();
       
     
        BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 2");
         sam.UPBr.setImmediateConfirm(false);
         
         // With immediate confirm off, the tender is marked for confirmation later through
         // T_Manager.needUPBConfirm.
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
              sam.T_Manager.needUPBConfirm = true;
         }
          BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 3");
              
         sam.upbService.upbCloseCommunication(getClass().getCanonicalName());
       
         BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 4");
         // rc stays 0 unless an immediate confirmation returned non-zero, and only then is the
         // tender skipped.
         if(rc == 0) 
         {
              sam.T_Manager.addTender(tender);
              BaseElvis.logger.info("TEST IMMEDIATE CONFIRM 5");
              
              // A percentage limit above 0 means the remaining ticket allowance is reduced by this
              // tender. Example: an allowance of 800 after a 300 tender leaves 500.
              if(sam.deviceOptions.maxPercPayableWithTicket > 0) 
              {
                   // reduce sam.T_Manager.maxPercTicketAmount by the amount of 
                   // tender just added.
                  int ticketAmt = sam.T_Manager.getMaxPercTicketAmount();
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
         return rc;
 }

}
