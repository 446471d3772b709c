package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.eurecart.models.EureCartOrder;
import zenvifen.eurecart.models.EureCartSetPaidResponse;
import java.rmi.RemoteException;

import jwebsocket.ParmVal;
import peldeTra.TenderRecord;

public class Payment implements MsgConstants
{

       private int roundValue = 0;

       int handleEureCartOrder(int id, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws)
       {
            // -7 is returned when there is no current order, when the order is refused with KO, or
            // when any exception is caught. Otherwise the result of handleCash is returned.
            int localRC = -7;

            BaseElvis.logger.info("handleEureCartOrder START");

            try {

                // With no order to finalize, the operator must confirm the message before the
                // method returns, and no tender is recorded.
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

                // amt is in hundredths, so 1234 becomes 12.34. Rounding to two decimals trims
                // binary residue before the value is sent as text.
                double rtAmount = ((double)amt);
                rtAmount = rtAmount/100;
                rtAmount = Math.round(rtAmount * 100.0D) / 100.0D;

                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms( new ParmVal("Title", ws.lh.getMsg(51703,0)), new ParmVal("Info3", ws.lh.getMsg(51704,0) + " " + ws.lh.getMsg(50288,0)), new ParmVal("Image", "spinner"), new ParmVal("Button", ""), new ParmVal("Callback", "NONE"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

                // The spinner dialog opened above stays visible for the whole remote finalize call
                // and is closed right after it.
                EureCartSetPaidResponse resp = SamMain.eureCartClient.onFinalizeCurrentOrder(ws.device_id.deviceid + "", ws.operatorLogIn.theUser.user, rtAmount+"", "?", "?","?","?");

                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                // A null response skips the result dialog and still goes on to record the cash
                // tender. Only an explicit KO stops the payment.
                if(resp != null) {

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

                    // A status other than OK with no message or code leaves the text empty. It is
                    // passed as null so the dialog shows only the title.
                    if (txt.equals("")) {
                        txt = null;
                    }
                    ws.dialogMsg(title, txt, null);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                    if (resp.status.equals("KO")) {
                        return localRC;
                    }
                }

                // Only after the order is finalized is the amount recorded as a cash tender.
                localRC = handleCash(id,type,amt,ticketQty,szCustData,szAccData, ws);

            } catch (Exception ex) {
                BaseElvis.logger.logException(ex);
            }

            BaseElvis.logger.info("handleEureCartOrder END");

            return localRC;
       }

   int handleCash(int id, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws) {
       return handleCash(id, type, amt, ticketQty, szCustData, szAccData, null, ws);
   }

   /**
    * Records one tender, applies cash rounding once per transaction, then logs rounding and change
    * tenders and closes the transaction when balance due plus round total reaches zero or below.
    * It returns -1 only when closing throws RemoteException, otherwise 0.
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
      currentTender = ws.T_Manager.getTenderRecordById(id);
      currentTender.amount = amt;
      currentTender.szCustName = szCustData;
      currentTender.szAccountNum = szAccData;
      // Ticket count is kept only for NOTPAID tenders and is forced to zero for every other type.
      if("NOTPAID".equalsIgnoreCase(type)) {
         currentTender.numOfTickets = ticketQty;
      } else {
         currentTender.numOfTickets = 0;
      }

      // When the operator keys exactly the net total, rounding is suppressed. The absolute value
      // makes this work for negative totals too.
      if(isUsrInp && amt == Math.abs(netTotal)) {
         ws.T_Manager.setRoundTotal(0);
         performCashRounding = false;
         SamMain.logger.info("Set Round Total = 0 because of User input [" + amt + "] = to NetTotal(" + netTotal + ")");
      }

      SamMain.logger.info("rtConfigured = " + ws.isRTConfigured() + " netTotal " + netTotal + " tender type " + type + " amount " + amt + " tenderCount " + ws.T_Manager.getTenderCount());
      // Rounding is computed only for cash, only when the total is not already a multiple of
      // paymentRoundVal, only when no round total is set yet, and never for mixed payment or
      // transaction types 12 and 13.
      if(xctType != 13 && xctType != 12 && "CASH".equalsIgnoreCase(type) && netTotal % Parms.paymentRoundVal != 0 && performCashRounding && ws.T_Manager.getRoundTotal() == 0 && !ws.T_Manager.mixedPayment()) {
         int modulo = Math.abs(netTotal % 5);
         netTotal = Math.abs(netTotal);
         SamMain.logger.info("(ABS) netTotal: " + netTotal + " modulo: " + modulo + " paymentRoundMode: " + Parms.paymentRoundMode);
         // Example with paymentRoundVal 5 in math mode: netTotal 123 gives modulo 3, so round is 2
         // upward and roundValue is +2. netTotal 121 gives modulo 1, so roundValue is -1.
         if(Parms.paymentRoundMode.equalsIgnoreCase("math")) {
            if(Parms.paymentRoundVal == 5) {
               if(modulo > 2) {
                  round = Parms.paymentRoundVal - modulo;
                  roundMode = 1;
               } else {
                  round = netTotal % Parms.paymentRoundVal;
                  roundMode = -1;
               }
            } else if(modulo > 5) {
               round = Parms.paymentRoundVal - modulo;
               roundMode = 1;
            } else {
               round = netTotal % Parms.paymentRoundVal;
               roundMode = -1;
            }
         } else if(Parms.paymentRoundMode.equalsIgnoreCase("up")) {
            round = Parms.paymentRoundVal - modulo;
            roundMode = 1;
         } else if(Parms.paymentRoundMode.equalsIgnoreCase("down")) {
            round = netTotal % Parms.paymentRoundVal;
            roundMode = -1;
         }

         // A positive value means the customer pays more, and a negative value means the customer
         // pays less.
         this.roundValue = round * roundMode;
         SamMain.logger.info("Logging rounding record to adjust balanceDue " + ws.T_Manager.getBalanceDue() + "(round : " + round + " * " + " roundMode " + roundMode + " = roundValue" + this.roundValue);
         ws.T_Manager.setRoundTotal(this.roundValue);
      }

      // A cash amount equal to the balance is raised by a positive round total. For example,
      // balance 123 with round 2 becomes a tender of 125.
      if("CASH".equalsIgnoreCase(type) && currentTender.amount == ws.T_Manager.getBalanceDue() && ws.T_Manager.getRoundTotal() > 0) {
         currentTender.amount = ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal();
      }

      // A cash amount strictly between the balance and the rounded balance snaps up to the rounded
      // value. For example, 124 becomes 125 when balance is 123 and round is 2.
      if("CASH".equalsIgnoreCase(type) && currentTender.amount > ws.T_Manager.getBalanceDue() && currentTender.amount < ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() && ws.T_Manager.getRoundTotal() > 0) {
         currentTender.amount = ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal();
      }

      // With a negative round total, an amount above the rounded balance but not above the balance
      // snaps down. For example, balance 121 with round -1 turns a tender of 121 into 120.
      if("CASH".equalsIgnoreCase(type) && currentTender.amount > ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() && ws.T_Manager.getRoundTotal() < 0 && currentTender.amount <= ws.T_Manager.getBalanceDue()) {
         currentTender.amount = ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal();
      }

      SamMain.logger.info("HANDLECASH balanceDue: " + ws.T_Manager.getBalanceDue() + "  roundtotal: " + ws.T_Manager.getRoundTotal() + " inputAMT: " + currentTender.amount);

      currentTender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
      currentTender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
      currentTender.tender_type = ws.T_Manager.getSzTenderType(id);
      currentTender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
      currentTender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);

      // The tender must be added before the balance is tested, because the tests below read the
      // updated balance due.
      ws.T_Manager.addTender(currentTender);
      // A result of zero or below means the transaction is fully paid, counting the rounding.
      if(ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {
         SamMain.logger.info("logging change: " + (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
         int tenderId = this.getTenderForChange(ws);
         chgTender = new TenderRecord();
         // When no change tender is configured, change falls back to tender id 1 with cash
         // attributes.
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
         // The rounding tender is added before the change amount is read at the next step, so the
         // change reflects the balance after rounding is logged.
         if(ws.T_Manager.getRoundTotal() != 0 && ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {
            roundTender = new TenderRecord();
            roundTender = ws.T_Manager.getTenderForRounding();
            // When no rounding tender is configured, fixed fallback values with id 99 are used.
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

         chgTender.amount = ws.T_Manager.getBalanceDue();
         SamMain.logger.info("Logging chgTender.amount " + chgTender.amount + " - ws.T_Manager.getRoundTotal() " + ws.T_Manager.getRoundTotal() + "  " + (chgTender.amount < 0 + ws.T_Manager.getRoundTotal()));
         // The change tender is recorded only when the balance due is below the round total.
         // Otherwise, for example when there is zero change, nothing is logged.
         if(chgTender.amount < 0 + ws.T_Manager.getRoundTotal()) {
            SamMain.logger.info("Logging chgTender.amount < 0 + ws.T_Manager.getRoundTotal() " + chgTender.amount + "  0 + ws.T_Manager.getRoundTotal() " + 0 + ws.T_Manager.getRoundTotal() + "  " + (chgTender.amount < 0 + ws.T_Manager.getRoundTotal()));
            ws.T_Manager.addTender(chgTender);
         } else {
            SamMain.logger.warning("Tender with change = 0 NOT LOGGED!");
         }
      }

      netTotal = ws.T_Manager.getNetTotal();
      SamMain.logger.info("It is time to close transaction? balanceDue " + ws.T_Manager.getBalanceDue() + " amount paid " + currentTender.amount + " netTotal " + netTotal + " difference " + (netTotal - currentTender.amount));
      // The drawer-open setting comes from the tender used to pay. A RemoteException while closing
      // is reported as -1.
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
    * The display differs for device type 20 and for all other devices. If the prepaid request
    * returns -1, nothing is recorded.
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

              // The overlay shows the balance due, and it is never negative because of Math.max.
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
           SamMain.logger.info("SENDING :"+toSend);

           // The tender is added only after this request; a return code of -1 aborts the payment
           // before anything is recorded.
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
                    endOfTransaction(false, ws);

                    return -1;
                  } catch (RemoteException e) {
                    SamMain.logger.severe("Remote exception on endOfransaction " + e.toString());       
                  }
            }
                
       return 0;
   }

   /**
    * Returns -2 when input is aborted and -1 on an invalid or cancelled value or a refused
    * over-value voucher. On conversion it returns the voucher value, otherwise 0. Every path that
    * ends the method also disables the scanner, except the policy refusal.
    */
   public int handleReturnVoucher (int id, String type, boolean isVoucherConversion, Sam_2 ws) throws RemoteException
   {
       String voucherCode = "";
       String[] waitFor = new String[2];
       // The scanner is enabled so the code can be scanned instead of typed. Input is awaited from
       // either the keypad or a scan.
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
       voucherCode = ws.waitSyncCallBack.execute(waitFor, true);

       ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);                                                                        

       SamMain.logger.info("Voucher Code is: "+ voucherCode);

       if(voucherCode.equalsIgnoreCase("-1"))
       {
       // ABORT
         Scanner.enable(ws, false);  
         return -2;
       }

       int voucherValue = 0;

       // Codes starting with 051 are not validated. Their value is typed by the operator.
       if(!voucherCode.startsWith("051")) 
          voucherValue = ws.sellItem.checkVoucher(voucherCode, ws);
       else // Voucher Conversion
       {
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
           if(!isPossiblePrintDirectVoucher(ws))
           {
               // A policy is set not to allow Refunding Vouchers with vale superiore al totale
               ws.errorManager.exec("SAM", "0037", ws); 
               return -1;
           }
           else
               sellItemToForceRefundVoucer(voucherValue - ws.T_Manager.getBalanceDue(), ws);
       }
            
       ws.T_Manager.setVoucherCode(voucherCode);
       
       TenderRecord tnd = new TenderRecord();

       tnd.n0_id = id;
       tnd.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
       
       // The tender is capped at the balance due, read again after the refund voucher item may
       // have changed it.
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
       
       // For SELFITALIA a negative balance closes the transaction at once, with no change tender.
       // Elsewhere, the negative balance is recorded as change.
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
           
           // The configured change tender record is reused as returned, and its amount and change
           // flag are overwritten here.
           tnChange = ws.T_Manager.getTenderForChange();
           tnChange.amount = ws.T_Manager.getBalanceDue();
           tnChange.bIsChange = true;
           
           ws.T_Manager.addTender(tnChange);
       }
       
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

}
