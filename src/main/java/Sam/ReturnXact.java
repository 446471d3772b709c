/*
 * Drives a refund, or a void of an earlier transaction, at the point of sale. exec(boolean, Sam_2)
 * records the mode and calls prompt, which checks network status and asks for a receipt number.
 * exec(String, Sam_2) then turns that number into a TransactionList and either opens item
 * selection for a refund or performs the void and prints a module. The isVoidPrevXact flag set at
 * the start steers every later branch, and is set back to false when an offline, aborted or
 * not-found void ends early. The found transaction and customer card stay on the instance until
 * resetRefundDetails clears them.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;

import jwebsocket.ParmVal;

import peldeTra.VoidPrevHdr;

public class ReturnXact implements MsgConstants{
    /**
     * store, pos, xact and date are copied from the found transaction in exec(String); date drops
     * the 'T' and ".000Z", so "yyyy-MM-ddTHH:mm:ss.000Z" becomes "yyyy-MM-dd HH:mm:ss".
     */
    public String store;
    public String pos;
    public String xact;
    public String date;
    /**
     * Set only when a lookup finds a transaction, for both refunds and voids; cleared by
     * resetRefundDetails.
     */
    private TransactionList retXactDetails;
    /**
     * Filled only for loyalty refunds. It is set to null when no transaction is found or when all
     * its items are already refunded. A non-null value triggers a customer lookup at the end of
     * exec(String).
     */
    private String customerCard;
    
    private boolean isVoidPrevXact = false;
    
    /**
     * Overwritten by every refund lookup, even with null; void lookups leave it unchanged.
     */
    public TransactionList tmpXactRetVoid; //FOR RETURN VOID TRANSACTION
    
    public TransactionList getRetXactDetails(){
        return retXactDetails;
    }
    public String getRefundCustomerCard(){
        return customerCard;
    }
    
    /**
     * Leaves store, pos, xact, date and tmpXactRetVoid as they were.
     */
    public void resetRefundDetails(){
        customerCard = null;
        retXactDetails = null;
    }
    
    public boolean isVoidPrevXact(){
		return isVoidPrevXact;		
	}
	public void setVoidPrevXact(boolean isVoidPrevXact){
		this.isVoidPrevXact = isVoidPrevXact;		
	}
    
     /**
      * Used only after an aborted refund on a terminal without RT configured; a true answer marks
      * the transaction as an offline refund.
      */
     private boolean askForFreeReturn(Sam_2 sam){
        return sam.AreYouSure(sam.lh.getMsg(50279, 0), sam.lh.getMsg(50370, 0));
    }
    public void exec(boolean isVoidPrevXact, Sam_2 sam) {        
        this.isVoidPrevXact = isVoidPrevXact;
        prompt(sam);
    }
    
    private void prompt(Sam_2 sam){
        // The status string is compared case-insensitively with "OFFLINE"; any other value goes on
        // to the receipt prompt.
        String ns = SendYB.execute(1005, null, sam);
        String[] waitFor = new String[2];
        String szTitle = isVoidPrevXact ? sam.lh.getMsg(51822, 0): sam.lh.getMsg(50140, 0);

        // Runs before the offline check, so the scanner is enabled on every path.
        Scanner.enable(sam, true);
        if("OFFLINE".equalsIgnoreCase(ns)){
            // A void never runs offline. The message stays up until GENERIC_INPUT arrives, and
            // then the dialog is closed.
            if (isVoidPrevXact) {
                sam.dialogMsg(sam.lh.getMsg(50129, 0),sam.lh.getMsg(51764, 0), "notfound.png");
                sam.waitSyncCallBack.execute("GENERIC_INPUT", false);
                sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,sam);
                SamMain.logger.warning("VOID PREVIOUS not executed because OFFLINE!");
                isVoidPrevXact = false;
                return;
            }
            // An offline refund depends on the device option. Whether or not the operator
            // confirms, the method returns without asking for a receipt number.
            if ( sam.deviceOptions.bl_allow_refund_in_offline_mode ){
                boolean goOnWithRefund = sam.AreYouSure(sam.lh.getMsg(50129, 0),sam.lh.getMsg(50139, 0), "question.png", null);
                if (goOnWithRefund) {
                    sam.T_Manager.setOfflineRefundXct(true);
                    sam.dialogMsg(sam.lh.getMsg(51752, 0) ,sam.lh.getMsg(51753, 0), "notfound.png");
                }
            } else {
                sam.dialogMsg(sam.lh.getMsg(50129, 0),sam.lh.getMsg(51754, 0), "notfound.png");
                sam.waitSyncCallBack.execute("GENERIC_INPUT", false);
                sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,sam);
            }
            return;
        }
        // Numeric entry of 1 to 13 characters, confirmed through a callback.
        JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(new ParmVal("Title", szTitle),
               new ParmVal("Image","invoice.png"),
               new ParmVal("Label",sam.lh.getMsg(50141, 0)),
               new ParmVal("Type","NUMERIC"),
               new ParmVal("Mask","0"),
               new ParmVal("Minlen","1"),
               new ParmVal("Maxlen","13"),
               new ParmVal("Default",""),
               new ParmVal("Callbackconfirm", "CALLBACK"));
        
        waitFor[0]="GENERIC_INPUT";
        waitFor[1]="LOOKUP";
        sam.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0,sam);        
        // Returns on either a GENERIC_INPUT or a LOOKUP event; the value "-1" means the operator
        // aborted.
        String tmp = sam.waitSync.execute(waitFor, true);
        sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0,sam);
        if (tmp.equalsIgnoreCase("-1")){
            SamMain.logger.info("User aborted " + (isVoidPrevXact ? "VOID PREVIOUS" : "REFUND"));
            if (!isVoidPrevXact && ! sam.isRTConfigured() && askForFreeReturn(sam))
                sam.T_Manager.setOfflineRefundXct(true);
            SamMain.logger.info("Set isVoidPrevXact to false");
            isVoidPrevXact = false;
            return;
        }
        // Any other input is treated as the receipt barcode.
        exec(tmp, sam);
    }
    
    /**
     * Rewrites tl.timestamp in place. Because tl is the object also stored in retXactDetails, that
     * copy changes too: "yyyy-MM-ddTHH:mm:ss.000Z" becomes "'yyyy-MM-dd HH:mm:ss'". The query
     * takes the first card logged for the same operator, terminal and transaction at or after that
     * time. Returns null when the result fails isQueryResultOk.
     */
    private String getCustomerCard(TransactionList tl, Sam_2 sam){
        // quoted timestamp without the ISO 'T', 'Z' and milliseconds, ready for the SQL comparison
        tl.timestamp = "'" + tl.timestamp.replace("T", " ") + "'";
        tl.timestamp = tl.timestamp.replace("Z","");
        tl.timestamp = tl.timestamp.replace(".000","");
        String sz_query = "SELECT sz_customer_no FROM public.rdb_log_cust_account WHERE n0_operator_no = " + tl.operator
                + " AND n0_terminal_no = " + tl.pos
                + " AND n0_xact_no = " + tl.xactnumber
                + " AND dt_time_stamp >= " + tl.timestamp
                + " LIMIT 1";
        SamMain.logger.info("Query to get customer card: "+sz_query);
        String q_result = SendYB.execute( 1009 , sz_query, sam);
        SamMain.logger.info("Reult is: " + q_result);
        if (!BaseElvis.isQueryResultOk(q_result)){
            SamMain.logger.info("NO Customer card associated to refund transaction!");
            return null;
        }
        SamMain.logger.info("Found Customer card ["+ q_result + "] associated to refund transaction");
        return q_result;
    }
    
    public void exec(String barcode,Sam_2 sam) {        
        // Cleared first, so any abort message read below comes from this lookup.
        sam.suspendResume.setSzAbortVoidPrevMsg(null);
        SamMain.logger.info("Resume transaction " + (!isVoidPrevXact ? " to refund" : " for VOID Previous") 
                + "... barcode is: [" + barcode +"]");
        try {
            // 4 selects a void lookup and 2 a refund lookup; the same 4 is later passed to
            // printModule.
            int resumeType = isVoidPrevXact ? 4 : 2;
            TransactionList transToRefund = sam.suspendResume.getTidStoreXctTimeStamp(barcode,resumeType, sam);
            if (!isVoidPrevXact)
                tmpXactRetVoid = transToRefund;
            
            if (transToRefund == null) {                
                sam.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, sam);
                // The pauses space out the dialog-close messages sent to the GUI.
                sleep(1000);
                sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,sam);                
                sleep(500);
				// For a void, a message is shown only if the lookup supplied one, and no input is
				// awaited.
				if(isVoidPrevXact) {
					String errMsg = sam.suspendResume.getSzAbortVoidPrevMsg();
					if (errMsg != null)
                        sam.dialogMsg(sam.lh.getMsg(51723, 0), errMsg, "notfound.png");
					isVoidPrevXact = false;
					return;
				} 
                // A refund falls back to a default message when the lookup gave none.
                String errMsg = sam.suspendResume.getSzAbortVoidPrevMsg();
                if (errMsg == null)
                    errMsg = sam.lh.getMsg(50142, 0);
                sam.dialogMsg(sam.lh.getMsg(50140, 0 ),errMsg, "notfound.png");
                MainElvis.logger.warning("Transaction to refund errMsg: " + errMsg);
                customerCard = null;
                sam.waitSyncCallBack.execute("GENERIC_INPUT", true);
				sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,sam);
				sam.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, sam);
                return;
            } 
                        
            store = transToRefund.store;
            pos = transToRefund.pos;
            xact = transToRefund.xactnumber;
            date = transToRefund.timestamp;
            date = date.replace("T", " ");
            date = date.replace(".000Z", "");
            retXactDetails = transToRefund;
            if (!isVoidPrevXact) {
                if (transToRefund.bl_loyalty) { 
                    customerCard = getCustomerCard(transToRefund, sam);                    
                }
                // The multi-select item prompt is set up before resume loads the transaction with
                // type 2.
                sam.gS.setMultiSelect(true);
                sam.gS.prompt(5, 0, "refund", "SELECT", sam.lh.getMsg(51823, 0), "", "REFUND_ITEM", "ITEMDETAIL", true, false, null, sam);
                sam.suspendResume.resume(store, pos, xact, 2, date, false, sam);
                // When every item was already refunded, the card is cleared so that no customer
                // lookup follows.
                if (!isVoidPrevXact && sam.suspendResume.allItemsAreRefunded() ) {
                    sam.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, sam);
                    sam.dialogMsg(sam.lh.getMsg(50140, 0), sam.lh.getMsg(50865, 0), "notfound.png");
                    MainElvis.logger.warning("All item are Refunded");
                    customerCard = null;
                    sam.waitSyncCallBack.execute("GENERIC_INPUT", true);
                    sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, sam);
                    sam.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, sam);
                }
            } else {
                // A void runs fiscally through resumeVoidPrev when RT is configured, and otherwise
                // through perforNonFiscalVoidPrev. Either way the void module is printed
                // afterwards.
                if ( sam.isRTConfigured() ){
                    sam.suspendResume.resumeVoidPrev(store, pos, xact, date, sam);
                } else {
                    perforNonFiscalVoidPrev(transToRefund, sam);
                }
                BaseElvis.logger.info("VOID PREV TRANS: " + BaseElvis.gson.toJson(transToRefund));
                this.printModule(sam, 4,transToRefund);              
            }             
        } catch ( RemoteException e ){
            MainElvis.logger.logException(e);
        }        
        if (customerCard != null) {
            sam.customerLookup.lookup(customerCard);
        }
    }
    
    /**
     * Normalizes t.timestamp in place to "yyyy-MM-dd HH:mm:ss" without quotes; the query below
     * adds its own. Nothing else happens if the operator declines the confirmation. Otherwise it
     * reads the original header from rdb_log, logs a type 25 header holding the original master
     * sequence and amount, and prints a voided-transaction receipt. If the query fails, only an
     * error is logged.
     */
    public void perforNonFiscalVoidPrev( TransactionList t, Sam_2 sam ){
        t.timestamp = t.timestamp.replace("T", " ");
        t.timestamp = t.timestamp.replace("Z", "");
        t.timestamp = t.timestamp.replace(".000", "");
        BaseElvis.logger.info("Performing Void PREV for Xact " + t.xactnumber + " Pos " + t.pos +
                " Store " + t.store + " date " + t.timestamp);
        if(sam.AreYouSure(sam.lh.getMsg(70, 0)+" " +t.xactnumber, sam.lh.getMsg(37, 0), "question.png", null)) {
            String qry = "SELECT master_sequence, n2_amount_price FROM rdb_log WHERE n0_unique_str_no = " + t.store
                    + " AND n0_terminal_no = " + t.pos
                    + " AND n0_xact_no = " + t.xactnumber
                    + " AND dt_time_stamp_st = '" + t.timestamp + "'";
            String result = SendYB.execute( 1008, qry, sam);
            if ( BaseElvis.isQueryResultOk(result)){                    
                BaseElvis.logger.info("Void Prev Header result " + result);                
                // Only the first returned row is used.
                VoidPrevHdr[] hdr = BaseElvis.gson.fromJson(result, VoidPrevHdr[].class);
                BaseElvis.logger.info("Original Master Sequence = " + hdr[0].master_sequence + " amount = " + hdr[0].n2_amount_price);
                sam.T_Manager.logHeader(25, false, null, hdr[0].master_sequence, hdr[0].n2_amount_price,sam);
                this.printVoidedXactReceipt(sam.operator_id, t.timestamp, t.store, t.xactnumber, hdr[0].n2_amount_price,sam);
            }else {
                BaseElvis.logger.severe("Error retrieving original master sequence = " + result);
            }
        }
    }

    /**
     * Builds a non-fiscal receipt with a title, then transaction number, date, total formatted by
     * formatCurrency, store and cashier, a rule, and the standard bottom lines. startNF must come
     * before the lines and endNF before printReceipt.
     */
    public void printVoidedXactReceipt(int cashier, String dt, String store, String xact, int xTot, Sam_2 sam){
        Receipt receipt = new Receipt();
        receipt.cleanReceiptDetails(sam);
        receipt.startNF(sam);
        receipt.printNFSpecial(sam.lh.getMsg(51767, 0 ), 1, 1,sam);
        receipt.printNF(" ",sam);
        receipt.printNF(sam.lh.getMsg(51765, 0) + ": " + xact,sam);
        receipt.printNF( sam.lh.getMsg(51793, 0) + ": " + dt,sam);
        receipt.printNF( sam.lh.getMsg(51794, 0) + ": " + sam.formatCurrency.getFormatted(xTot),sam);
        receipt.printNF( sam.lh.getMsg(51795, 0) + ": " + store,sam);
        receipt.printNF( sam.lh.getMsg(51792, 0) + ": " + cashier,sam);
        receipt.printNF(" ",sam);
        receipt.printNF("__________________________",sam);
        receipt.printNF(" ",sam);
        sam.printStandardBottomLines(receipt,sam );
        receipt.endNF(sam);
        receipt.printReceipt(false, true, true, sam);                
        BaseElvis.logger.info("printVoidedXactReceipt finita");
    }
    
     
    /**
     * resumeType 4 selects the void text and Parms.printExtraDocVoidPrevXact with no cash or
     * voucher line; any other value selects the refund text and Parms.printExtraDocRefund with
     * that line. A module is created only when the chosen count is above zero, and the count is
     * passed on to it.
     */
    public void printModule(Sam_2 sam, int resumeType, TransactionList transaction){
        String reason;
        int printExtraDoc;
        boolean cashOrVoucherLine;
        
        if (resumeType == 4) {
            reason = "MODULO ANNULLO FISCALE";
            printExtraDoc = Parms.printExtraDocVoidPrevXact;
            cashOrVoucherLine = false;
        } else {
            reason = "MODULO RESO ARTICOLO";
            printExtraDoc = Parms.printExtraDocRefund;
            cashOrVoucherLine = true;
        }
        BaseElvis.logger.info("begin print module where: annullo is " + resumeType + " (4 == void) and parms " + printExtraDoc);
        if (printExtraDoc > 0) 
            new PrintReturnVoidModule(sam, reason, printExtraDoc, transaction, cashOrVoucherLine);
    }
    
    /**
     * If the thread is interrupted, the exception is logged and the method returns early.
     */
    private void sleep(int ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            BaseElvis.logger.logException(e);
        }
    }
}
