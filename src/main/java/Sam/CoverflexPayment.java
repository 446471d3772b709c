/*
 * Runs a COVERFLEX payment on the EFT terminal over the JHIM channel and turns an approved result
 * into up to two tenders, one for the card part and one for the coupon part. execute checks the
 * no-JHIM flag and takes the lock, then resolves both tender records through getCoverflexTender
 * before anything is sent to the terminal. It mutes the scale, sends Eft Init, EnableBilling and
 * Payment, shows a progress dialog and polls waitSync until EftResp reports a response or the
 * session stops. The terminal's result arrives through static fields of EftResp and JhimError,
 * which execute resets before waiting. When the result is not 0, the amount is handed back to
 * waitPIMTenderProcessing with its void flag set.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jwebsocket.ParmVal;

import peldeTra.TenderRecord;

// CHECKSTYLE:OFF

public class CoverflexPayment implements MsgConstants
{    
    /**
     * Gets endOfTransaction once an approved payment brings the balance due to zero or below.
     */
    private Payment _payment;
    /**
     * Session context: supplies the JSON factory, GUI handler, transaction manager, message
     * lookup, lock target and the store, logo and company ids used in the tender queries.
     */
    private Sam_2 _sam;

    public CoverflexPayment(Payment _payment, Sam_2 _sam) {        
        this._payment = _payment;
        this._sam = _sam;
    }

    
    /**
     * Returns 0 only when the terminal answers with ReturnCode 0, even if a balance is still due
     * afterwards. It returns -1 when JHIM is disabled, when the lock fails, when either tender
     * record is missing, after an abort timeout, or when the terminal declines or gives no
     * response. If an exception is thrown inside the try, it is logged and the value returnCode
     * held at that point is returned. id is passed on to getOpenDrawer and
     * waitPIMTenderProcessing, and amt is the amount charged.
     */
    int execute(int id, int amt) 
    {
        // Taken before the lock, so dt_start_pay on both tenders records when the payment was
        // requested, not when the terminal answered.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dtStartPayment = dateFormat.format(new java.util.Date());
        
        //default rc
        int returnCode = -1;
        
        // abortRequested makes sure Abort is sent only once. showAbortButton is never changed
        // here, so the cancel callback is always EFT_ABORT.
        boolean abortRequested=false;
        boolean showAbortButton=true;
        String eftPaymentMessage="";
        MainElvis.logger.info("Going to lock JHIM for COVERFLEX Payment... to pay: " + amt);
        
        // Returns before locking or opening any dialog, so nothing needs undoing.
        if (_sam.getNoJhim()){
            MainElvis.logger.info("Skip COVERFLEX Payment: NO JHIM ENABLED!");
            return returnCode;
        }        

        
        // If the lock fails, the code waits for one GENERIC_INPUT event, closes the payment dialog
        // and reports amt to PIM as void before returning -1.
        if (!Lock.GetLock(_sam, 600)) {
            _sam.waitSync.execute("GENERIC_INPUT", false);
            MainElvis.logger.info("Lock JHIM failed, close PAYMENT Dialog...");
            _sam.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, _sam);
            MainElvis.logger.info("Lock JHIM failed, send void tender to PIM...");
            _sam.T_Manager.waitPIMTenderProcessing(id, null, amt, true, _sam);
            return returnCode;
        } 
        
        // Both records must exist even if the terminal later charges only one part. Looking them
        // up first means a setup error stops the payment before the terminal is touched.
        final TenderRecord _coverflexCardTender = getCoverflexTender(false);
        final TenderRecord _coverflexCouponTender = getCoverflexTender(true);
        
        // Unlike the lock-failure path, this path sends no void tender to PIM. It only shows an
        // info dialog and waits for the user.
        if(_coverflexCardTender == null || _coverflexCouponTender == null) {
            BaseElvis.logger.warning("COVERFLEX Tender not found. Aborting transaction...");
            
            JsonObjectNodeBuilder _dialogParms = _sam.jsonFactory.BuildParms(new ParmVal [] {
                // TODO - Italian
                new ParmVal("Title", _sam.lh.getMsg(50271, 0)),
                new ParmVal("Info1", "Forma di pagamento COVERFLEX non definita correttamente."),
                new ParmVal("Button", ""),
                new ParmVal("Callback", "NONE"),
                new ParmVal("CancelButton", _sam.lh.getMsg(49, 0)),
                new ParmVal("CancelCallback", "INFO_DIALOG_CLOSE")
            });

            _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", _dialogParms, "Dialog", "InfoDialogUpdate", 0, _sam);

            //wait for ok
            _sam.waitSync.execute("GENERIC_INPUT", false);
            _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, _sam);
            
            return -1;
        }
        
        // Muted here and unmuted after the try block; the abort-timeout return inside the try
        // unmutes before returning.
        Scale.setMute(true);
        try 
        {
            BaseElvis.logger.info("COVERFLEX Payment Start - AMOUNT: " + amt + " - BALANCE DUE: " + _sam.T_Manager.getBalanceDue());

            // Init, EnableBilling and Payment are sent in that order before the response flags are
            // reset further down.
            _sam.jsonFactory.sendJson("JHIM", " ", _sam.jsonFactory.BuildParms(),
                "Eft", "Init", 0, _sam);

            // enable the EFT terminal Billing
            _sam.jsonFactory.sendJson("JHIM", " ", null,
                "Eft", "EnableBilling", 0, _sam);

            // The amount sent in this message is also passed to getMaxTicketAmount for
            // MaxAmountBPE and is set on EftResp below through setCurrentAmount.
            JsonObjectNodeBuilder paymentParms = _sam.jsonFactory.BuildParms(new ParmVal[]
            {
                new ParmVal("PaymentType", "COVERFLEX"),
                new ParmVal("Amount", amt),
                new ParmVal("MaxAmountBPE", _sam.T_Manager.getMaxTicketAmount(amt)),
                new ParmVal("CashBackAmount", -1),	
                new ParmVal("Xact", _sam.T_Manager.getTransactionNumber()),		
                new ParmVal("PosId", _sam.device_id.devicenumber),    		
                new ParmVal("IsBpe",  "false"),
                new ParmVal("IsCeliachia", false)
            });    

            // Send the Eft.Payment message
            _sam.jsonFactory.sendJson("JHIM", " ", paymentParms,
                "Eft", "Payment", 0, _sam);

            BaseElvis.logger.infoFlush("=====>>>> Starting COVERFLEX transaction Eft.Payment(" + _sam.formatCurrency.getFormatted(amt) + ")");

            // Set before the wait loop and cleared on both result paths and the abort-timeout
            // return; the exception path skips the clear.
            EftResp.setInsideEFTxact(true);

            // Send to the GUI the message to display the EFT Transaction in progress dialog
            JsonObjectNodeBuilder dialogParms;
            //the code below builds the parms based if we enabled the cancel button
            eftPaymentMessage = "Charging: " + _sam.formatCurrency.getFormatted(amt);
            
            // Device type 20 shows the progress in the overlay dialog, whose callback is
            // EFT_ABORT. Other devices open an info dialog whose cancel button sends the same
            // callback.
            if (_sam.getDeviceType() == 20)
            {

                dialogParms = _sam.jsonFactory.BuildParms(new ParmVal [] {
                    new ParmVal("Title", _sam.lh.getMsg(52, 0)),
                    new ParmVal("Message", _sam.lh.getMsg(53, 0)),
                    new ParmVal("BalanceDue", Math.max(0,amt)),
                    new ParmVal("Image","credit-card"),
                    new ParmVal("Callback", "EFT_ABORT"),
                    new ParmVal("CallbackText", _sam.lh.getMsg(49, 0)),
                    new ParmVal("CallbackIcon","close")
                });

                _sam.guiHandler.overlayDialog.update(dialogParms,false,"EFT");

            }
            else
            {

                dialogParms = _sam.jsonFactory.BuildParms(
                        new ParmVal("_scope", "EFT_PAYMENT"),
                        new ParmVal("ChargeAmount", amt),
                        new ParmVal("CashBackAmount", -1),                        
                        new ParmVal("Title", _sam.lh.getMsg(52, 0)),
                        new ParmVal("Info1",eftPaymentMessage),  // used to display message                        
                        new ParmVal("Info2", _sam.lh.getMsg(53, 0)),
                        new ParmVal("Info3", ""),
                        new ParmVal("Button", ""),
                        new ParmVal("Callback", "NONE"),
                        new ParmVal("CancelButton", _sam.lh.getMsg(49, 0)),
                        new ParmVal("CancelCallback", showAbortButton?"EFT_ABORT":"NONE"));


                _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", dialogParms, "Dialog", "InfoDialogOpen", 0, _sam);
            }

            // Wait for the response
            JhimError.lastError = false;
            // The flags are cleared before the loop so that a response left over from an earlier
            // payment cannot end the wait at once.
            EftResp.billingDone = false;
            EftResp.gotResp = false;
            EftResp.setCurrentAmount(amt, -1);

            //enter loop
            long showExit=(Parms.eftExitTimeout+Calendar.getInstance().getTimeInMillis());
            // Each pass blocks on the JHIM wait. A "-1" result means the user cancelled: the first
            // one sends Abort and moves the deadline to now plus eftAbortExitTimeout. A later "-1"
            // that arrives after that deadline closes everything and returns -1. The abort
            // deadline is checked only when "-1" comes back. Otherwise the loop ends only when
            // gotResp is set or the session stops. For example, if eftExitTimeout were 60000, the
            // dialog update below would start 60 s after Payment was sent.
            while (!EftResp.gotResp && !_sam.isStopped()) 
            {                
                JhimError.lastError = false;

                String ret = _sam.waitSync.execute("JHIM", true);
                
                //cancel request from user ?
                if ("-1".equals(ret))
                {
                    //this will cancel the current billing
                    if (!abortRequested){
                        BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
                        
                        _sam.jsonFactory.sendJson("JHIM", " ", null,
                            "Eft", "Abort", 0, _sam);                    
                        //go into abort mode
                        showExit=Parms.eftAbortExitTimeout+Calendar.getInstance().getTimeInMillis();                                            
                        
                        abortRequested=true;
                    }                        
                    
                    // abort timeout expired: close the dialog and give up
                    if (abortRequested && showExit<Calendar.getInstance().getTimeInMillis()){
                        // Clears the EFT flag and unmutes the scale here because this return skips
                        // the normal cleanup after the try block.
                        _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", dialogParms, "Dialog", "InfoDialogClose", 0, _sam);
                        _sam.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, _sam);
                        EftResp.setInsideEFTxact(false);
                        Scale.setMute(false);
                        return -1;
                    }
                } 
                
                // Once the deadline has passed, or after an abort, the dialog is rebuilt and
                // resent on every pass. Its cancel button then closes the dialog instead of
                // aborting, and the loop keeps waiting.
                if (showExit<Calendar.getInstance().getTimeInMillis() || abortRequested){
                    dialogParms = _sam.jsonFactory.BuildParms(new ParmVal [] {
                        new ParmVal("_scope", "EFT_PAYMENT"),
                        new ParmVal("ChargeAmount", amt),
                        new ParmVal("CashBackAmount", -1),
                        new ParmVal("Title", _sam.lh.getMsg(52, 0)),
                        new ParmVal("Info1", eftPaymentMessage),  // used to display message                        
                        new ParmVal("Info2", _sam.lh.getMsg(50310, 0)),
                        new ParmVal("Info3", _sam.lh.getMsg(50311, 0)),
                        new ParmVal("Button", ""),
                        new ParmVal("Callback", "NONE"),
                        new ParmVal("CancelButton", _sam.lh.getMsg(28, 0)),
                        new ParmVal("CancelCallback","INFO_DIALOG_CLOSE")
                    });         

                    _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", dialogParms, "Dialog", "InfoDialogOpen", 0, _sam);                
                    
                }
       
                // Polls at most about every 100 ms; an interrupt is ignored and the loop
                // continues.
                try {Thread.sleep(100);} catch(InterruptedException ie){}
            }
            
            // Did the EFT return a response ?
            if (null != EftResp.eftResponse)
            {

                BaseElvis.logger.info("Received response from EFT Terminal. Return code is "+EftResp.eftResponse.ReturnCode);
            }
            else
            {
                BaseElvis.logger.warning("Missing response from EFT Terminal null value detected");
            }            
            BaseElvis.logger.infoFlush("Completed COVERFLEX transaction GOT response...");
            

            // If the loop ended because the session stopped, gotResp is false and the failure
            // branch runs.
            if (EftResp.gotResp && EftResp.eftResponse != null && EftResp.eftResponse.ReturnCode == 0) {
                
                // The terminal reports how the charge was split. For example, a total of 1000 with
                // a coupon part of 300 and a card part of 700 yields two tenders of 300 and 700.
                final String _operationId = EftResp.eftResponse.CoverflexOperationId;
                final int _totalAmount = EftResp.eftResponse.CoverflexTotalAmount;
                final int _couponAmount = EftResp.eftResponse.CoverflexCouponAmount;
                final int _cardAmount = EftResp.eftResponse.CoverflexCardAmount;
                
                BaseElvis.logger.info("Processing result for Coverflex Operation ID: " + _operationId);
                BaseElvis.logger.info("Total Amount: " + _totalAmount);
                BaseElvis.logger.info("Coupon Amount: " + _couponAmount);
                BaseElvis.logger.info("Card Amount: " + _cardAmount);
                
                // A tender is added only when its part is above zero. The record returned by the
                // lookup is filled in place before addTender.
                if(_cardAmount > 0) {
                    TenderRecord _cardTender = _coverflexCardTender;
                    
                    _cardTender.bCreditCard = true;
                    _cardTender.dt_start_pay = dtStartPayment;
                    _cardTender.n0_rt_payment_id = 2;
                    _cardTender.sz_eft_card_id = "COVERFLEX";
                    _cardTender.tender_type = "COVERFLEX";
                    _cardTender.amount = _cardAmount;
                    
                    _sam.T_Manager.addTender(_cardTender);
                    
                    BaseElvis.logger.info("Coverflex Card Tender added: " + BaseElvis.gson.toJson(_cardTender));
                }
                // The coupon tender gets type E_PAYMENT and card id COVERFLEX_EMV, the same values
                // getCoverflexTender(true) filters on.
                if(_couponAmount > 0) {
                    TenderRecord _couponTender = _coverflexCouponTender;
                    
                    _couponTender.bCreditCard = false;
                    _couponTender.dt_start_pay = dtStartPayment;
                    _couponTender.n0_rt_payment_id = 2;
                    _couponTender.sz_eft_card_id = "COVERFLEX_EMV";
                    _couponTender.tender_type = "E_PAYMENT";
                    _couponTender.amount = _couponAmount;
                    
                    _sam.T_Manager.addTender(_couponTender);
                    
                    BaseElvis.logger.info("Coverflex Coupon Tender added: " + BaseElvis.gson.toJson(_couponTender));
                }

                BaseElvis.logger.infoFlush("Waiting for Billing...");

                // Waits for the billing message. The loop ends when billingDone is set, when the
                // session stops, or when a wait sets JhimError.lastError. The log line after it
                // records which of these happened.
                while (!EftResp.billingDone && !_sam.isStopped()) 
                {
                    JhimError.lastError = false;
                    // we block waiting for the JHIM response by the canBlock argument
                    _sam.waitSync.execute("JHIM", true);
                    
                    try { Thread.sleep(5); } catch(Exception e) {}
                    if (JhimError.lastError) {
                        break;
                    }
                }
                BaseElvis.logger.infoFlush("Billing received = " + EftResp.billingDone);
                
                // Close the EFT
                _sam.jsonFactory.sendJson("JHIM", " ", null ,
                    "Eft", "Close", 0, _sam);
                
                EftResp.setInsideEFTxact(false);
                
                // When something is still due, only the dialogs are closed and the sale stays open
                // with the remaining balance. returnCode is 0 either way.
                if(_sam.T_Manager.getBalanceDue() <= 0) {
                    // nothing left to pay: complete the transaction
                    SamMain.logger.fine("Calling endOfTransaction at the end of COVERFLEX transaction");
                    _payment.endOfTransaction(_sam.T_Manager.getOpenDrawer(id), _sam);
                    returnCode = 0;
                } else {
                    
                    if(_sam.getDeviceType() == 20)
                    {
                        _sam.jsonFactory.sendJson(
                            "GUI",
                            "INFO_DIALOG_CLOSE",
                            null,
                            null,
                            null,
                            0,
                            _sam);
                        _sam.guiHandler.overlayDialog.close(false);
                    }
                    else
                    {
                        _sam.jsonFactory.sendJson(
                            "GUI",
                            "INFO_DIALOG_CLOSE",
                            null,
                            null,
                            null,
                            0,
                            _sam);
                    }
                    
                    
                }
                
                // All OK
                returnCode = 0;
                
            } else {
                
                // Decline or missing response. On device type 20 the failure is shown in the
                // overlay for 2 s, then closed. On other devices the info dialog also shows the
                // response's Result text when there is one, and waits for the user to confirm.
                _sam.jsonFactory.sendJson("JHIM", " ", null ,
                    "Eft", "Close", 0, _sam);

                if (_sam.getDeviceType() == 20)
                {
                    dialogParms = _sam.jsonFactory.BuildParms(new ParmVal [] {
                        new ParmVal("Title", _sam.lh.getMsg(52, 0)),
                        new ParmVal("Image","credit-card"),
                        new ParmVal("BalanceDue", Math.max(0,amt)),
                        new ParmVal("Message", _sam.lh.getMsg(54, 0) + " " + _sam.lh.getMsg(55, 0)),
                        new ParmVal("Callback", "EFT_ABORT"),
                        new ParmVal("CallbackText", _sam.lh.getMsg(49, 0)),
                        new ParmVal("CallbackIcon","close")
                    });
                    _sam.guiHandler.overlayDialog.update(dialogParms,true,"EFT");
                    
                    try
                    {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex)
                    {
                    }
                    
                    _sam.guiHandler.overlayDialog.close(false);                    
                }
                else
                {

                    // Info3 uses an empty string in place of Result when eftResponse is null.
                    dialogParms = _sam.jsonFactory.BuildParms(
                            new ParmVal("_scope", "EFT_PAYMENT"),
                            new ParmVal("ChargeAmount", amt),
                            new ParmVal("CashBackAmount", -1),
                            new ParmVal("Title", _sam.lh.getMsg(52, 0)),
                            new ParmVal("Info1", eftPaymentMessage),  // used to display message                        
                            new ParmVal("Info2", _sam.lh.getMsg(54, 0)), 
                            new ParmVal("Info3", _sam.lh.getMsg(55, 0) + "<br>" + (null != EftResp.eftResponse == false? "":EftResp.eftResponse.Result)),  
                            new ParmVal("Button", ""),
                            new ParmVal("Callback", "NONE"),
                            new ParmVal("CancelButton", _sam.lh.getMsg(49, 0)),
                            new ParmVal("CancelCallback", "CALL_BACK_ABORT") 
                    );            
                    
                    _sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", dialogParms, "Dialog", "InfoDialogUpdate", 0, _sam);

                    _sam.waitSync.execute("GENERIC_INPUT", false);
                    
                    // close the error dialog once the user confirmed it
                    _sam.jsonFactory.sendJson(
                        "GUI",
                        "INFO_DIALOG_CLOSE",
                        null,
                        null,
                        null,
                        0,
                        _sam);
                    
                }
                
                // Return code
                returnCode = -1;
            }

            // Any non-zero result after this point, whether declined or without a response,
            // reports amt to PIM as void and waits for PIM to finish before returning.
            EftResp.setInsideEFTxact(false);

            //shall we add the tender - this covers the abort and void? Any non zero rc
            if (returnCode!=0){
                //wait on the tender to complete before we return
                _sam.T_Manager.waitPIMTenderProcessing(id, null, amt, true, _sam);
            }    
        } catch (Exception e)
        {
            // The scale is still unmuted below, but the EFT transaction flag stays set on this
            // path.
            MainElvis.logger.logException(e);
        }
        Scale.setMute(false);
        return returnCode;
    }
    
    /**
     * Tries the store, then the logo, then the company level. It returns the first level where the
     * query succeeds and finds exactly one active tender of the requested type. For example, two
     * matches at store level fall through to logo level. It returns null when the company level
     * finds none, more than one, or its query fails. The coupon lookup also requires
     * sz_eft_card_id COVERFLEX_EMV.
     */
    private TenderRecord getCoverflexTender(boolean _getHiddenCouponTender) {
        SamMain.logger.info("Looking for COVERFLEX Tender...");

        // This type name goes into the subquery on tender_type in each of the three queries.
        String _szTenderType = _getHiddenCouponTender ? "E_PAYMENT" : "COVERFLEX";
        String _query = "SELECT * FROM tender " +
                "WHERE  n0_tender_type = (SELECT n0_id FROM public.tender_type WHERE sz_type = '"+_szTenderType+"') " +
                " AND bl_active IS TRUE " + 
                " AND n0_company_id = " + _sam.Company_id + " " +
                " AND n0_logo_id = " + _sam.Logo_id + " " + 
                " AND n0_store_id = " + _sam.Store_id + " " +
                (_getHiddenCouponTender ? " AND sz_eft_card_id = 'COVERFLEX_EMV' " : "");
        
        if(_getHiddenCouponTender) {
            _query += " AND sz_eft_card_id = 'COVERFLEX_EMV' ";
        }

        SamMain.logger.info("Executing Store Level query for COVERFLEX Tender: " + _query);

        String _result = SendYB.execute(1003, _query, _sam);

        if (BaseElvis.isQueryResultOk(_result)) 
        {
            TenderRecord[] _tenders = BaseElvis.gson.fromJson(_result, TenderRecord[].class);

            // It should be only one            
            if (_tenders != null && _tenders.length == 1) 
            {
                return _tenders[0];
            }
        }

        // Now let's try at the Logo Level
        _query = "SELECT * FROM tender " +
                "WHERE  n0_tender_type = (SELECT n0_id FROM public.tender_type WHERE sz_type = '"+_szTenderType+"') " +
                " AND bl_active IS TRUE " + 
                " AND n0_company_id = " + _sam.Company_id + " " +
                " AND n0_logo_id = " + _sam.Logo_id + " " + 
                (_getHiddenCouponTender ? " AND sz_eft_card_id = 'COVERFLEX_EMV' " : "");
        
        SamMain.logger.info("Executing Logo Level query for COVERFLEX Tender: " + _query);

        _result = SendYB.execute(1003, _query, _sam);

        if (BaseElvis.isQueryResultOk(_result)) 
        {
            TenderRecord[] _tenders = BaseElvis.gson.fromJson(_result, TenderRecord[].class);

            // It should be only one
            if (_tenders != null && _tenders.length == 1) 
            {
                return _tenders[0];
            }
        }

        // Last Test at the Company Level
        _query = "SELECT * FROM tender " +
                "WHERE  n0_tender_type = (SELECT n0_id FROM public.tender_type WHERE sz_type = '"+_szTenderType+"') " +
                " AND bl_active IS TRUE " + 
                " AND n0_company_id = " + _sam.Company_id + " " +
                (_getHiddenCouponTender ? " AND sz_eft_card_id = 'COVERFLEX_EMV' " : "");

        SamMain.logger.info("Executing Company Level query for COVERFLEX Tender: " + _query);

        _result = SendYB.execute(1003, _query, _sam);

        if (BaseElvis.isQueryResultOk(_result)) 
        {
            TenderRecord[] _tenders = BaseElvis.gson.fromJson(_result, TenderRecord[].class);

            // It should be only one
            if (_tenders == null || _tenders.length != 1) 
            {
                return null;
            } 

            return _tenders[0];
        }
        
        return null;
    }
}
