/*
 * Suspends the sale in progress and brings suspended, refunded or voided sales back onto the
 * terminal; it also recalls stored orders and closes pending delivery orders. Most methods build
 * SQL text, send it with SendYB.execute, check the reply with BaseElvis.isQueryResultOk and decode
 * the JSON with gson into arrays such as Rdb_log, Plu or TransactionList. Lists go to the GUI as
 * JSON messages, and the operator's choice comes back as an index into an array kept in a field,
 * so TransArray or obteVanArray must be filled by a listing call before a selection is read.
 * getTidStoreXctTimeStamp decodes a receipt code into transToResume, which resume(String) then
 * reloads.
 */
package Sam;

import Obtevan.DeliveryInfo;
import Obtevan.Rdb_log;
import Obtevan.Rdb_log_disc_for_ref;
import Obtevan.Rdb_log_eot;
import Obtevan.Rdb_log_tender;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.StringObj;
import zenvifen.TenderData;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import json.JsonMessage;
import json.JsonUtil;

import jwebsocket.ParmVal;

import peldeTra.ComandaList;
import peldeTra.GuiTotals;
import peldeTra.InfoDialog;
import peldeTra.ItemIdAndDisc;
import peldeTra.ReturnPoints;
import peldeTra.TenderLogVoidPrev;
import peldeTra.VatTable;

public class SuspendResume implements MsgConstants {
	  /**
	   * Filled by InitTransactionList from transactionLookup. The TenderData ids sent to the GUI
	   * are positions in this array, so the id the operator picks in execute or
	   * getSingleOrderFromTheList indexes it directly. It is null when the last lookup failed.
	   */
	  TransactionList[] TransArray;
	  /**
	   * Set by getTidStoreXctTimeStamp from the first matching header row. resume(String) reads
	   * its store, pos and xactnumber straight after that call, so the two must run in that order.
	   */
	  TransactionList transToResume;
	  /**
	   * Pending delivery order headers loaded by deliveryOrdersLookup. deliveryOrdersClosing reads
	   * entry lineID - 1 for each selected GUI row, so deliveryOrdersListing must fill this array
	   * first and it must not be reloaded between listing and closing. The closing steps rewrite
	   * fields of these entries in place.
	   */
	  Rdb_log[] obteVanArray;
	  /**
	   * Stays null when the no-argument constructor is used. resume(String),
	   * getTidStoreXctTimeStamp and the three delivery log writers read this field instead of a
	   * parameter, so they need the BaseElvis constructor; resume(String) also casts it to Sam_2.
	   */
	  BaseElvis ws = null;
	  /**
	   * Set only by resume with resumeType 2, from getAllDiscountsForRefund. It is null when that
	   * query fails or returns nothing.
	   */
	  public Rdb_log_disc_for_ref[] allDiscRecForRefund = null;
	  /**
	   * Set only by resume with resumeType 2. It becomes true when the count of still refundable
	   * lines drops to zero or below, which includes the case of an empty item list.
	   */
	  public boolean allItemsRefunded = false;
	  /**
	   * Makes showItemDetails send its column header row once. resume sets it back to true before
	   * each item loop, so every new list starts with a header.
	   */
	  private boolean firstTime = true;
	  /**
	   * Holds the reason text for the caller when getTidStoreXctTimeStamp returns null. It is
	   * cleared at the start of that method and again when the operator declines the confirmation.
	   * A null text with a null result therefore covers an operator refusal, a bad code length, a
	   * count that did not parse or missing RT data.
	   */
	  private String szAbortVoidPrevMsg = null;
	  /**
	   * True only while execute(date, partialBill, ws) runs with partialBill true. It switches
	   * execute(date, ws) to the partial receipt branch.
	   */
	  private boolean partialBill = false;
	
	/**
	 * Leaves ws null. Only methods that take a Sam_2 parameter and never read the field work on an
	 * instance built this way.
	 */
	public SuspendResume() {
  }
  
  /**
   * Stores the BaseElvis used by resume(String), getTidStoreXctTimeStamp and the delivery log
   * writers.
   */
  public SuspendResume(BaseElvis ws) {
	    this.ws = ws;
  }
  
  public String getSzAbortVoidPrevMsg() {
	    return szAbortVoidPrevMsg;
  }
  
  /**
   * Returns the array left by the last InitTransactionList call, possibly null, as the field
   * itself rather than a copy.
   */
  public TransactionList[] getTransArray() {
	    return TransArray;
  }

  /**
   * Meaningful only after resume ran with resumeType 2. Otherwise it returns the value left by an
   * earlier refund resume, or false.
   */
  public boolean allItemsAreRefunded() {
	    return allItemsRefunded;
  }

  public void setSzAbortVoidPrevMsg(String szAbortVoidPrevMsg) {
	    this.szAbortVoidPrevMsg = szAbortVoidPrevMsg;
  }

  // Doubles single quotes so the value stays inside its SQL literal
  private static String escapeSql(String value) {
	    // Example: the order text AB'C becomes AB''C, which the callers then wrap in single
	    // quotes; null passes through unchanged.
	    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Closes the sale in progress under an order number. It needs an open transaction and raises
   * error 0016 otherwise; it then hands the order number to T_Manager.logPrintMail, clears the
   * cart with VoidAll and optionally shows a confirmation dialog. If logPrintMail throws, the
   * method returns before VoidAll and the cart is left as it was.
   */
  void createOrder(String orderNumber, boolean dialog, Sam_2 ws) throws RemoteException {
	    if (!ws.T_Manager.isTransInProgress()) {
	      ws.errorManager.exec("SAM", "0016", ws);
	      return;
    } 
	    try {
	      ws.T_Manager.logPrintMail(ws.operator_id, true, false, true, orderNumber, false, false, ws);
    } catch (RemoteException e) {
	      MainElvis.logger.logException(e);
	      return;
    } 
	    new VoidAll(true, ws);
	    if (dialog)
	      ws.dialogMsg(ws.lh.getMsg(50067, 0), ws.lh.getMsg(50068, 0), "congrats.png"); 
  }
  
  /**
   * Counts rdb_log rows that carry this order number with bl_suspended 0, the state
   * deliveryOrderLogHeader writes when it closes an order; any count above zero means closed. A
   * failed query gives false. The count text must parse as an integer, or Integer.parseInt throws
   * NumberFormatException to the caller.
   */
  boolean isOrderClosed(String order, Sam_2 ws) throws RemoteException {
	    String qry = "select count(*) as count from rdb_log where sz_cpn_ord_no= '" + escapeSql(order) + "' and bl_suspended = 0";
	    SamMain.logger.info("Executing: " + qry);
	    String q_result = SendYB.execute(1002, qry, ws);
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      SamMain.logger.info("Found  " + q_result + " orders already closed");
	      if (Integer.parseInt(q_result) > 0)
	        return true; 
      } 
	    return false;
  }
  
  /**
   * Runs the same count as isOrderClosed but over rows still flagged bl_suspended 1, so true means
   * at least one suspended row with this order number exists.
   */
  boolean existsOrder(String order, Sam_2 ws) throws RemoteException {
	    String qry = "select count(*) as count from rdb_log where sz_cpn_ord_no= '" + escapeSql(order) + "' and bl_suspended = 1";
	    SamMain.logger.info("Executing :" + qry);
	    String q_result = SendYB.execute(1002, qry, ws);
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      SamMain.logger.info("Found  " + q_result + " orders open");
	      if (Integer.parseInt(q_result) > 0)
	        return true; 
      } 
	    return false;
  }
  
  /**
   * Runs the same bl_suspended 0 count as isOrderClosed but sends it with SendYB code 1009 instead
   * of 1002. existsSalesBridgeOrder and lookupOrderDetails use it to refuse an order that already
   * has a closed row.
   */
  boolean isOrderAlreadyProcessed(String order, Sam_2 ws) throws RemoteException {
	    String qry = "select count(*) as count from rdb_log where sz_cpn_ord_no= '" + escapeSql(order) + "' and bl_suspended = 0";
	    SamMain.logger.info("Executing :" + qry);
	    String q_result = SendYB.execute(1009, qry, ws);
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      SamMain.logger.info("Found  " + q_result + " orders open");
	      if (Integer.parseInt(q_result) > 0)
	        return true; 
      } 
	    return false;
  }
  
  /**
   * Turns a pending order header into its closing record and sends it with SendYB code 20000.
   * loghdr is the same object as hdr, so every field is rewritten in place. Text fields are
   * wrapped in single quotes, as the other writers do; period, expiry and fiscal serial fields are
   * set to null, the end time becomes now, BL_SUSPENDED becomes 0 and the reason code becomes 10.
   */
  private void deliveryOrderLogHeader(Rdb_log hdr) {
	    Rdb_log loghdr = hdr;
	    SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    SamMain.logger.info("Closing order " + hdr.SZ_CPN_ORD_NO);
	    // Because loghdr and hdr are one object, this quotes the stored start time itself. The
	    // tender and EOT writers add their own quotes to DT_TIME_STAMP_ST, which is why
	    // deliveryOrdersClosing calls them before this method.
	    loghdr.DT_TIME_STAMP_ST = "'" + hdr.DT_TIME_STAMP_ST + "'";
	    Date date = new Date();
	    String tmp = simpleDateformat.format(date);
	    // The end time comes from the local clock in yyyy-MM-dd HH:mm:ss with .0 appended and
	    // single quotes around it. This is the same shape deliveryOrdersClosing gives the start
	    // time.
	    loghdr.DT_TIME_STAMP_END = "'" + tmp + ".0'";
	    loghdr.DT_PERIOD_NO = null;
	    loghdr.DT_ACCNT_PERIOD_NO = null;
	    loghdr.SZ_MISC_ACCOUNT = "'" + hdr.SZ_MISC_ACCOUNT + "'";
	    loghdr.DT_HOST_EXP_DATE = null;
	    loghdr.DT_ORIG_PERIOD_NO = null;
	    loghdr.SZ_CPN_ORD_NO = "'" + hdr.SZ_CPN_ORD_NO + "'";
	    loghdr.SZ_EMPLOYEE_NO = "'" + hdr.SZ_EMPLOYEE_NO + "'";
	    loghdr.SZ_FISC_SERIAL_NO = null;
	    // Setting bl_suspended to 0 is what makes isOrderClosed and the exclusion in
	    // deliveryOrdersLookup treat this order as closed.
	    loghdr.BL_SUSPENDED = "0";
	    loghdr.N0_REASON_CODE = "10";
	    SendYB.execute(20000, JsonUtil.obj2json(loghdr), this.ws);
  }

  /**
   * Writes one tender line for the whole order amount, copied from the header's N2_AMOUNT_PRICE,
   * with sequence number 2000, tender number 7 and type NOTPAID. It uses the header's operator,
   * terminal, transaction and store numbers and its start time as the key. It must read hdr before
   * deliveryOrderLogHeader requotes it.
   */
  private void deiveryOrderLogTender(Rdb_log hdr) {
	    Rdb_log_tender tnd = new Rdb_log_tender();
	    SamMain.logger.info("Logging delivery order tender amount " + hdr.N2_AMOUNT_PRICE);
	    tnd.DT_TIME_STAMP = "'" + hdr.DT_TIME_STAMP_ST + "'";
	    tnd.N0_OPERATOR_NO = hdr.N0_OPERATOR_NO;
	    tnd.N0_TERMINAL_NO = hdr.N0_TERMINAL_NO;
	    tnd.N0_XACT_NO = hdr.N0_XACT_NO;
	    tnd.N0_SEQUENCE_NO = "2000";
	    tnd.N0_UNIQUE_STR_NO = hdr.N0_UNIQUE_STR_NO;
	    tnd.DT_PERIOD_NO = null;
	    tnd.N0_LKUP_DATA_SET = hdr.N0_LKUP_DATA_SET;
	    tnd.N0_TENDER_NO = "7";
	    tnd.N2_AMOUNT = hdr.N2_AMOUNT_PRICE;
	    tnd.SZ_DESCRIPTION = "'Pagamento Online'";
	    tnd.SZ_TENDER_TYPE = "'NOTPAID'";
	    tnd.BL_VOIDED = "0";
	    tnd.BL_IS_CHANGE = "0";
	    tnd.BL_CREDIT_CARD = "0";
	    SendYB.execute(20000, JsonUtil.obj2json(tnd), this.ws);
  }

  /**
   * Writes the end-of-transaction record for the same key with sequence number 2001, one after the
   * tender line. It also uses the unquoted header start time.
   */
  private void deliveryOrderLogEot(Rdb_log hdr) {
	    Rdb_log_eot rdbLogeot = new Rdb_log_eot();
	    rdbLogeot.DT_TIME_STAMP = "'" + hdr.DT_TIME_STAMP_ST + "'";
	    rdbLogeot.N0_OPERATOR_NO = hdr.N0_OPERATOR_NO;
	    rdbLogeot.N0_TERMINAL_NO = hdr.N0_TERMINAL_NO;
	    rdbLogeot.N0_XACT_NO = hdr.N0_XACT_NO;
	    rdbLogeot.N0_UNIQUE_STR_NO = hdr.N0_UNIQUE_STR_NO;
	    rdbLogeot.N0_LKUP_DATA_SET = hdr.N0_LKUP_DATA_SET;
	    rdbLogeot.N0_SEQUENCE_NO = "2001";
	    SendYB.execute(20000, JsonUtil.obj2json(rdbLogeot), this.ws);
  }
  
  /**
   * Loads up to 50 suspended sales (n0_trans_type 0, not voided) that started between midnight 24
   * days ago and today's midnight, so rows started after today's midnight fall outside the window.
   * Each order number must have no closed (bl_suspended 0) row in that same window, and the oldest
   * end time comes first. The upper-case column aliases match the Rdb_log field names so gson can
   * fill them. obteVanArray stays null when the query fails.
   */
  private void deliveryOrdersLookup(Sam_2 ws) throws RemoteException {
	    SamMain.logger.info("Retrieve pending orders...");
	    String query = "SELECT dt_time_stamp_st\tas \"DT_TIME_STAMP_ST\"\t\t , dt_time_stamp_end   as \"DT_TIME_STAMP_END\"     , n0_operator_no      as \"N0_OPERATOR_NO\"        , n0_terminal_no      as \"N0_TERMINAL_NO\"        , n0_xact_no          as \"N0_XACT_NO\"            , n0_unique_str_no    as \"N0_UNIQUE_STR_NO\"      , dt_period_no        as \"DT_PERIOD_NO\"          , n0_lkup_data_set\tas \"N0_LKUP_DATA_SET\"\t     , dt_accnt_period_no  as \"DT_ACCNT_PERIOD_NO\"    , n0_drawer_no        as \"N0_DRAWER_NO\"          , n0_trans_type       as \"N0_TRANS_TYPE\"         , n0_logon_oper_no    as \"N0_LOGON_OPER_NO\"      , n2_amount_price     as \"N2_AMOUNT_PRICE\"       , n0_tot_sold_item    as \"N0_TOT_SOLD_ITEM\"      , n2_tot_not_cash     as \"N2_TOT_NOT_CASH\"       , bl_training         as \"BL_TRAINING\"           , bl_refund           as \"BL_REFUND\"             , bl_from_pld         as \"BL_FROM_PLD\"           , bl_suspended        as \"BL_SUSPENDED\"          , bl_voidable         as \"BL_VOIDABLE\"           , bl_voided           as \"BL_VOIDED\"             , bl_void_prev        as \"BL_VOID_PREV\"          , bl_resumed          as \"BL_RESUMED\"            , bl_vat_exempt       as \"BL_VAT_EXEMPT\"         , bl_vat_reduced      as \"BL_VAT_REDUCED\"        , n0_original_tid     as \"N0_ORIGINAL_TID\"       , n0_original_xact    as \"N0_ORIGINAL_XACT\"      , n0_reason_code      as \"N0_REASON_CODE\"        , n0_resume_cnt       as \"N0_RESUME_CNT\"         , n0_red_tax_code     as \"N0_RED_TAX_CODE\"       , sz_misc_account     as \"SZ_MISC_ACCOUNT\"       , dt_host_exp_date    as \"DT_HOST_EXP_DATE\"      , n0_sales_centre     as \"N0_SALES_CENTRE\"       , n0_invoice_status   as \"N0_INVOICE_STATUS\"     , dt_orig_period_no   as \"DT_ORIG_PERIOD_NO\"     , n0_xfer_str_no      as \"N0_XFER_STR_NO\"        , sz_cpn_ord_no       as \"SZ_CPN_ORD_NO\"         , n0_fiscal_xact_no   as \"N0_FISCAL_XACT_NO\"     , n0_fiscal_close_no  as \"N0_FISCAL_CLOSE_NO\"    , n0_chair_ord_no     as \"N0_CHAIR_ORD_NO\"       , bl_non_fiscal_xact  as \"BL_NON_FISCAL_XACT\"    , n2_tot_disc_amt     as \"N2_TOT_DISC_AMT\"       , n2_tot_ppaid_amt    as \"N2_TOT_PPAID_AMT\"      , n2_tot_ccard_amt    as \"N2_TOT_CCARD_AMT\"      , n2_tot_ticket_amt   as \"N2_TOT_TICKET_AMT\"     , n0_tot_itm_voided   as \"N0_TOT_ITM_VOIDED\"     , sz_employee_no      as \"SZ_EMPLOYEE_NO\"        , n0_cpn_ord_type     as \"N0_CPN_ORD_TYPE\"       , sz_fisc_serial_no   as \"SZ_FISC_SERIAL_NO\"     , n0_salesperson_no   as \"N0_SALESPERSON_NO\"     , n0_long_reason_cod  as \"N0_LONG_REASON_COD\"    , n0_table            as \"N0_TABLE\"              , bl_prepaid_card     as \"BL_PREPAID_CARD\"       , bl_loyalty          as \"BL_LOYALTY\"            , bl_voucher          as \"BL_VOUCHER\"            , n0_log_store_number as \"N0_LOG_STORE_NUMBER\"     FROM rdb_log p  WHERE p.bl_suspended = 1 AND p.n0_trans_type = 0 AND p.bl_voided = 0 AND p.dt_time_stamp_st between date_trunc('day', now()) - INTERVAL '24 days' and date_trunc('day', now()) AND sz_cpn_ord_no NOT IN (select sz_cpn_ord_no from rdb_log where dt_time_stamp_st between date_trunc('day', now()) - INTERVAL '24 days' and date_trunc('day', now()) AND bl_suspended = 0) ORDER BY dt_time_stamp_end LIMIT 50";
	    SamMain.logger.info(">>EXECUTING: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.info("RESULT: " + q_result + "<end>");
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      this.obteVanArray = BaseElvis.gson.fromJson(q_result, Rdb_log[].class);
    } else {
	      this.obteVanArray = null;
    } 
  }
  
  /**
   * Closes every delivery order the operator ticked in the list sent by deliveryOrdersListing. The
   * parms node of the last GUI message must exist, otherwise a question dialog is shown and
   * nothing is closed; without a SelectedLines array it logs and returns. Each selected row's val
   * is the 1-based index given by deliveryOrdersListing, so val 1 maps to obteVanArray[0]. For
   * each row it writes tender, EOT and then header records, and finally reports how many were
   * closed.
   */
  public void deliveryOrdersClosing(Sam_2 ws) {
	    List<JsonNode> jsonParms = null;
	    boolean atLeastOne = false;
	    ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
	    JsonNode jsonParmsArray = null;
    try {
	      jsonParmsArray = ws.jsonFactory.getJnode().getNode(new Object[] { "parms" });
    } catch (IllegalArgumentException e) {
	      ws.AreYouSure(ws.lh.getMsg(50135, 0), ws.lh.getMsg(50136, 0), "question.png", null);
	      return;
    } 
    try {
	      jsonParms = ws.jsonFactory.getParmArrayList("SelectedLines", jsonParmsArray);
    } catch (IllegalArgumentException e) {
	      SamMain.logger.warning("Array SelectedLines not present, going to evaluate val field...");
	      jsonParms = null;
	      SamMain.logger.severe("Array SelectedLines not present and id = -1, impossible continue with refund");
	      return;
    } 
	    // Null means no listing was loaded or its query failed, and nothing is written.
	    if (this.obteVanArray != null) {
	      int cnt = 0;
	      if (jsonParms == null) {
	        SamMain.logger.warning("Sorry no array of items and id of selected item is -1, NOT GOOD!");
	        return;
      } 
	      for (JsonNode n : jsonParms) {
	        // val arrives as text and is parsed. The listing numbered its rows from 1, hence the
	        // minus one below.
	        int lineID = Integer.parseInt(n.getStringValue(new Object[] { "val" }));
	        // The start time comes with a T separator. Replacing it and adding .0 turns
	        // yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd HH:mm:ss.0, the same shape the header end time
	        // gets. replaceAll swaps every T in the text.
	        this.obteVanArray[lineID - 1].DT_TIME_STAMP_ST = String.valueOf(this.obteVanArray[lineID - 1].DT_TIME_STAMP_ST.replaceAll("T", " ")) + ".0";
	        // Tender and EOT must run before the header, because deliveryOrderLogHeader wraps the
	        // shared fields in quotes in place and the other two add their own quotes.
	        deiveryOrderLogTender(this.obteVanArray[lineID - 1]);
	        deliveryOrderLogEot(this.obteVanArray[lineID - 1]);
	        deliveryOrderLogHeader(this.obteVanArray[lineID - 1]);
	        atLeastOne = true;
	        cnt++;
      }  
	      // atLeastOne stays false only when SelectedLines was empty.
	      if (!atLeastOne) {
	        new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0, new InfoDialog(ws.lh.getMsg(51727, 0), "default.png", ws.lh.getMsg(51728, 0), ws.lh.getMsg(50282, 0), "", "OK", "INFO_DIALOG_CLOSE"), ws);
	        return;
      } 
	      new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0, new InfoDialog(ws.lh.getMsg(51727, 0), "default.png", String.valueOf(ws.lh.getMsg(51729, 0)) + " " + cnt + " " + ws.lh.getMsg(51730, 0), ws.lh.getMsg(51731, 0), "", "OK", "INFO_DIALOG_CLOSE"), ws);
    } else {
	      SamMain.logger.warning("Sorry array of items to refund not found!");
	      return;
    } 
  }
  
  /**
   * Reloads the pending orders and shows them in a multi-select search list. A RemoteException is
   * only logged and leaves obteVanArray null, so it ends in the same not-found dialog as an empty
   * or failed query. A header row sits at index 0 and order rows start at index 1;
   * deliveryOrdersClosing relies on that numbering.
   */
  public void deliveryOrdersListing(Sam_2 ws) {
	    String szTitle = "";
	    // Cleared first so that a failed lookup cannot leave the previous list in place for
	    // deliveryOrdersClosing.
	    this.obteVanArray = null;
    try {
	      deliveryOrdersLookup(ws);
    } catch (RemoteException e) {
	      BaseElvis.logger.severe("Error retireving pending orders!!!!");
    } 
	    if (this.obteVanArray == null) {
	      ws.dialogMsg(ws.lh.getMsg(50067, 0), ws.lh.getMsg(51376, 0), "notfound.png");
	      BaseElvis.logger.warning("No pending orders found! Please add Dialog!!!!");
	      return;
    } 
	    // deliveryOrdersLookup caps the result at 50 rows, so a length of 50 means the cap was
	    // reached and the title uses text 51742 instead of a count. For example, 12 rows give text
	    // 51743, then 12, then text 51744.
	    if (this.obteVanArray.length > 49) {
	      szTitle = ws.lh.getMsg(51742, 0);
    } else {
	      szTitle = String.valueOf(ws.lh.getMsg(51743, 0)) + " " + this.obteVanArray.length + " " + ws.lh.getMsg(51744, 0);
    } 
	    MainElvis.logger.info("Display Not closed Delivery Orders LIST");
	    ws.gS.setMultiSelect(true);
	    ws.gS.prompt(5, 0, "refund", "SELECT", szTitle, "", "ORDER_LIST", "ITEMDETAIL", true, false, null, ws);
	    // Row index 0 carries the column captions.
	    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("index", 0), new ParmVal("label1", "|"), new ParmVal("data1", ws.lh.getMsg(51745, 0)), new ParmVal("label2", "|"), new ParmVal("data2", ws.lh.getMsg(51746, 0)), new ParmVal("label3", "|"), new ParmVal("data3", ws.lh.getMsg(51747, 0)), new ParmVal("label4", "|"), new ParmVal("data4", ws.lh.getMsg(51748, 0)), new ParmVal("label5", "|"), new ParmVal("data5", ws.lh.getMsg(51749, 0)) });
	    ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
	    // Numbering starts at 1 to sit after the header row at index 0 and to match the lineID - 1
	    // mapping in deliveryOrdersClosing.
	    int i = 1;
    Rdb_log[] logArray;
    int length = (logArray = this.obteVanArray).length;
	    for (int idx = 0; idx < length; idx++) {
	      Rdb_log r = logArray[idx];
	      parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("index", i++), new ParmVal("Title", szTitle), new ParmVal("Label", "LABEL"), new ParmVal("label1", "|"), new ParmVal("data1", r.DT_TIME_STAMP_ST), new ParmVal("label2", "|"), new ParmVal("data2", r.SZ_CPN_ORD_NO), new ParmVal("label3", "|"), new ParmVal("data3", r.N2_AMOUNT_PRICE), new ParmVal("label4", "|"), new ParmVal("data4", r.N0_TOT_SOLD_ITEM), new ParmVal("label5", "|"), new ParmVal("data5", r.N0_XACT_NO) });
	      ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
    } 
  }
  
  /**
   * Brings a stored order into the current sale and returns its number. It returns "" when nothing
   * was recalled and "multiorder" when a customer had several orders. The number comes from a
   * 13-digit customer prompt, from a 1 to 10 digit order prompt when orderNum is null, or from
   * orderNum itself. An order that existsSalesBridgeOrder accepts goes to ws.salesbridge.process
   * instead. Otherwise its lines from lookupOrderDetails are sold one by one after the customer,
   * delivery details and invoice flag are set up.
   */
  String orderRecall(String orderNum, boolean promt4Customer, boolean isEcommerce, Sam_2 ws) throws RemoteException {
	    String pendingOrder = null;
	    StringObj[] pendingOrderArray = null;
	    if (promt4Customer) {
	      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("Title", ws.lh.getMsg(51585, 0)), new ParmVal("Image", "crea-order.png"), new ParmVal("Label", ws.lh.getMsg(50157, 0)), new ParmVal("Type", "NUMERIC"), new ParmVal("Mask", "0"), new ParmVal("Minlen", "13"), new ParmVal("Maxlen", "13"), new ParmVal("Callbackconfirm", "SET_ITEM_QTY"), new ParmVal("Callbackabort", "CANCEL_INPUT"), new ParmVal("Default", "") });
	      ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
	      // Blocks until the GUI answers with GENERIC_INPUT; an empty answer or -1 counts as
	      // cancel.
	      String customer = ws.waitSync.execute("GENERIC_INPUT", true);
	      ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
	      if (customer.equalsIgnoreCase("") || customer.equalsIgnoreCase("-1"))
	        return ""; 
	      // One order carries on below. More than one is recalled through getAllPendingOrders,
	      // which calls this method again with each order number, and the method returns
	      // multiorder. With no orders found, pendingOrder stays null.
	      pendingOrderArray = getOrderFromCustomer(customer, ws);
	      if (pendingOrderArray != null)
	        SamMain.logger.info("pendingOrderArray lenght is " + pendingOrderArray.length); 
	      pendingOrder = null;
	      if (pendingOrderArray != null) {
	        if (pendingOrderArray.length == 1) {
	          pendingOrder = pendingOrderArray[0].val;
	          SamMain.logger.info("Order is " + pendingOrder);
    
        } else if (pendingOrderArray.length > 1) {
	          SamMain.logger.info("Multi Order processing");
	          getAllPendingOrders(pendingOrderArray, ws);
	          return "multiorder";
        } 
      }
    } else if (orderNum == null) {
	      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("Title", ws.lh.getMsg(50158, 0)), new ParmVal("Image", "crea-order.png"), new ParmVal("Label", ws.lh.getMsg(50159, 0)), new ParmVal("Type", "NUMERIC"), new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "10"), new ParmVal("Callbackconfirm", "SET_ITEM_QTY"), new ParmVal("Callbackabort", "CANCEL_INPUT"), new ParmVal("Default", "") });
	      ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
	      pendingOrder = ws.waitSync.execute("GENERIC_INPUT", true);
	      ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
	      if (pendingOrder.equalsIgnoreCase("") || pendingOrder.equalsIgnoreCase("-1"))
	        return ""; 
    } else {
	      pendingOrder = orderNum;
    } 
	    SamMain.logger.info("Order number is " + pendingOrder);
	    // A sales bridge order is passed on whole, and none of the steps below run.
	    if (existsSalesBridgeOrder(pendingOrder, ws)) {
	      ws.salesbridge.process(pendingOrder, true);
	      return "";
    } 
	    OrderDetails[] orders = lookupOrderDetails(pendingOrder, isEcommerce, ws);
	    // Null comes from an already processed order, a RemoteException or a failed item query.
	    // lookupOrderDetails has already signalled the first and third cases; the extra 0017 error
	    // is raised here only for non e-commerce calls.
	    if (orders == null) {
	      if (!isEcommerce)
	        ws.errorManager.exec("SAM", "0017", ws);
	      return "";
    } 
	    SamMain.logger.info("Get Customer Details " + pendingOrder);
	    // lookupCustomerCode returns null when no customer row is linked, and that value is passed
	    // to customerLookup.lookup as it is.
	    ws.customerLookup.lookup(lookupCustomerCode(pendingOrder, ws));
	    String jdelivery_details = lookupDeliveryDetails(pendingOrder, ws);
	    SamMain.logger.info("Get Customer Delivery Info " + pendingOrder);
	    // The delivery text must be present and differ from the " NO RECORD FOUND" reply, leading
	    // space included, before it is decoded as DeliveryInfo.
	    if (jdelivery_details != null && 
	      !jdelivery_details.equalsIgnoreCase(" NO RECORD FOUND")) {
	      DeliveryInfo deliveryInfo = BaseElvis.gson.fromJson(jdelivery_details, DeliveryInfo.class);
	      SamMain.logger.info("#### Address=" + deliveryInfo.sz_address);
	      SamMain.logger.info("#### Consegna=" + deliveryInfo.sz_time);
	      SamMain.logger.info("#### Email=" + deliveryInfo.sz_email);
	      SamMain.logger.info("#### Payment=" + deliveryInfo.paid_amount);
	      ws.T_Manager.updateCustomerDeliveryDetail(deliveryInfo.sz_email, deliveryInfo.sz_address, deliveryInfo.sz_time, deliveryInfo.paid_amount);
    } 
	    // isInvoice treats any nonzero n0_invoice_status as an invoice; a failed or non-numeric
	    // result counts as none.
	    if (isInvoice(pendingOrder, ws) == true)
	      ws.T_Manager.setInvoice(true); 
    OrderDetails[] details;
    int i = (details = orders).length;
	    for (int j = 0; j < i; j++) {
	      OrderDetails order = details[j];
	      SamMain.logger.info("Item=" + order.sz_item_ref_no + " qty=" + order.n0_quantity + " weight=" + order.n0_weight);
	      // Lines flagged as not found cannot be sold by code. A Plu is rebuilt from the stored
	      // row (code, description, price, quantity, department, tax code and the discount and
	      // ticket flags) and sent straight to the GUI with notFound set to 1.
	      if (order.bl_label_not_found == 1) {
	        SamMain.logger.info("Item not found processing");
	        Plu plu = new Plu();
	        plu.code = order.sz_item_ref_no;
	        plu.descr = order.sz_description;
	        plu.price = order.n2_amount_price;
	        plu.qty = order.n0_quantity;
	        plu.discount = 0;
	        plu.dept = (new StringBuilder()).append(order.n0_department_no).toString();
	        // vat is a fixed string for these lines, while vatcode comes from the row's
	        // n0_tax_code.
	        plu.vat = "2200";
	        if (order.bl_allow_tot_prom == 1) {
	          plu.discountable = true;
	        } else {
	          plu.discountable = false;
          } 
	        plu.origprice = (new StringBuilder()).append(order.n2_amount_price).toString();
	        plu.vatcode = order.n0_tax_code;
	        if (order.bl_no_ticket_pay == 1) {
	          plu.ticket_payable = true;
	        } else {
	          plu.ticket_payable = false;
          } 
	        plu.bl_celiac = false;
	        plu.exclude_bolloni = order.bl_ef_sup_cpn_disc == 1;
	        plu.notFound = 1;
	        plu.itemType = order.n0_label_type;
	        ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
	        continue;
      } 
	      SamMain.logger.info("Call barManager with " + order.sz_item_ref_no);
	      // Codes whose barcode type is $BOLLONE$ or $CARTOLINASCONTI$ go through sellCartolina. A
	      // null type and every other type go through sellItem.execute, where any nonzero
	      // n0_label_type marks the line as a surrogate item.
	      String bCodeType = ws.barManager.getBarcodeType(order.sz_item_ref_no.trim());
	      if (bCodeType != null) {
	        if (bCodeType.equalsIgnoreCase("$BOLLONE$") || 
	          bCodeType.equalsIgnoreCase("$CARTOLINASCONTI$")) {
	          SamMain.logger.info("Sell cartolina");
	          ws.sellItem.sellCartolina(bCodeType, order.sz_item_ref_no.trim(), ws);
          } else {
	          boolean surrogateItem = !(order.n0_label_type == 0);
	          ws.sellItem.execute(order.sz_item_ref_no, order.n0_quantity, false, true, surrogateItem, false, ws);
          } 
      } else {
	        boolean surrogateItem = !(order.n0_label_type == 0);
	        ws.sellItem.execute(order.sz_item_ref_no, order.n0_quantity, false, true, surrogateItem, false, ws);
      } 
	      continue;
    } 
	    // After every line is sold, the new balance due is pushed with sendSyncTotalToPim.
	    ws.pim.hp.sendSyncTotalToPim(ws.T_Manager.getBalanceDue());
	    return pendingOrder;
  }
  
  /**
   * Returns the raw j_delivery_info reply for the suspended header with this order number. The
   * header is joined to its customer account row by store, transaction and terminal number, and
   * n0_trans_type 999 rows are left out. It returns null when the query is not OK; orderRecall
   * also screens out the NO RECORD FOUND text.
   */
  String lookupDeliveryDetails(String tmp, Sam_2 ws) {
	    String query = "select j_delivery_info  from   rdb_log_cust_account  join  rdb_log on ( rdb_log.sz_cpn_ord_no = '" + escapeSql(tmp) + "' and " + "rdb_log.n0_unique_str_no = rdb_log_cust_account.n0_unique_str_no and " + "rdb_log.n0_xact_no = rdb_log_cust_account.n0_xact_no and " + "rdb_log.n0_terminal_no = rdb_log_cust_account.n0_terminal_no and " + "rdb_log.n0_trans_type <> 999 and " + "rdb_log.bl_suspended = 1 ) ";
	    SamMain.logger.info("Executing: " + query);
	    String result = SendYB.execute(1002, query, ws);
	    SamMain.logger.info("#### Found Customer Code: " + result);
	    if (BaseElvis.isQueryResultOk(result))
	      return result; 
	    return null;
  }
  
  /**
   * Finds the numbers of orders still open for one customer. It takes suspended rows joined to the
   * customer account row with that customer number, keeps only order numbers that are not blank
   * and appear on no closed row, and sorts by oldest end time. It returns the decoded StringObj
   * array, or null after raising error 0017 when the query fails.
   */
  StringObj[] getOrderFromCustomer(String customer, Sam_2 ws) {
	    String q_result = null;
	    StringObj[] orders = null;
	    // Pads to 13 characters: %13s right-aligns with spaces and every space then becomes 0, so
	    // customer 12345 becomes 0000000012345. A longer input is not cut.
	    String custLen13 = String.format("%13s", new Object[] { customer });
	    String szCustomerCondition = "";
	    custLen13 = escapeSql(custLen13.replaceAll(" ", "0"));
	    // Both variants end with the ) that closes the join's ON clause opened in the query below,
	    // so any new condition must keep it.
	    if (Parms.tesiDemoVersion) {
	      szCustomerCondition = " (cust.sz_customer_no = '" + custLen13 + "' OR cust.sz_customer_no = '0410505988558'))";
    } else {
	      szCustomerCondition = " cust.sz_customer_no = '" + custLen13 + "')";
    } 
	    // sz_cpn_ord_no > ' ' keeps only order numbers that sort after a single space, which
	    // leaves out empty and blank values.
	    String query = "select sz_cpn_ord_no as val from rdb_log log join rdb_log_cust_account cust on(log.n0_operator_no = cust.n0_operator_no and log.n0_terminal_no = cust.n0_terminal_no and log.n0_xact_no = cust.n0_xact_no and log.n0_unique_str_no = cust.n0_unique_str_no and" + 
	      szCustomerCondition + " where " + 
	      " bl_suspended = 1 and" + 
	      " sz_cpn_ord_no > ' ' and" + 
	      " sz_cpn_ord_no " + 
	      " NOT IN " + 
	      " (select sz_cpn_ord_no from rdb_log where bl_suspended = 0 and" + 
	      		" sz_cpn_ord_no >' ' ) " + 
	      " order by dt_time_stamp_end ";
	      
	    SamMain.logger.info("Executing: " + query);
	    q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.info("Result: " + q_result);
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      orders = BaseElvis.gson.fromJson(q_result, StringObj[].class);
    } else {
	      ws.errorManager.exec("SAM", "0017", ws);
    } 
	    SamMain.logger.info("#### Found order: " + q_result + " For Customer " + customer);
	    return orders;
  }
  
  /**
   * Returns the sz_customer_no of the first customer account row linked to the suspended header
   * with this order number. Only account rows stamped no earlier than the header start count, and
   * n0_trans_type 999 rows are left out. It returns null when the query fails.
   */
  private String lookupCustomerCode(String tmp, Sam_2 ws) {
	    String query = "select sz_customer_no  from   rdb_log_cust_account  join  rdb_log on ( rdb_log.sz_cpn_ord_no = '" + escapeSql(tmp) + "' and " + 
	      "rdb_log.n0_unique_str_no = rdb_log_cust_account.n0_unique_str_no and " + 
	      "rdb_log.n0_xact_no = rdb_log_cust_account.n0_xact_no and " + 
	      "rdb_log.n0_terminal_no = rdb_log_cust_account.n0_terminal_no and " + 
	      "rdb_log.dt_time_stamp_st <= rdb_log_cust_account.dt_time_stamp AND " + 
	      "rdb_log.n0_trans_type <> 999 and " + 
	      "rdb_log.bl_suspended = 1 ) LIMIT 1";
	    SamMain.logger.info("Executing :" + query);
	    String result = SendYB.execute(1009, query, ws);
	    if (BaseElvis.isQueryResultOk(result)) {
	      SamMain.logger.info("#### Found Customer Code: " + result);
	      return result;
    } 
	    return null;
  }
  
  /**
   * Does the same customer lookup keyed by store, terminal and transaction number instead of an
   * order number. Only headers started since today's midnight count, so a suspended sale from an
   * earlier day finds no customer. The numbers go into the SQL as given, without quotes.
   */
  private String lookupCustomerCode(String store, String pos, String xact, String date, Sam_2 ws) {
	    String tmpdate = new String("date_trunc('day', now())");
	    SamMain.logger.info("WARNING!! we are considering only today's transaction ");
	    String query = "select sz_customer_no  from   rdb_log_cust_account  join  rdb_log on ( rdb_log.n0_unique_str_no = " + store + " and " + 
	      "rdb_log.n0_xact_no = " + xact + " and " + 
	      "rdb_log.n0_terminal_no = " + pos + " and " + 
	      "rdb_log.dt_time_stamp_st >= " + tmpdate + 
	      " and " + 
	      "rdb_log.n0_unique_str_no = rdb_log_cust_account.n0_unique_str_no and " + 
	      "rdb_log.n0_xact_no = rdb_log_cust_account.n0_xact_no and " + 
	      "rdb_log.n0_terminal_no = rdb_log_cust_account.n0_terminal_no and " + 
	      "rdb_log.dt_time_stamp_st <= rdb_log_cust_account.dt_time_stamp AND " + 
	      "rdb_log.n0_trans_type <> 999 and " + 
	      "rdb_log.bl_suspended = 1 ) LIMIT 1";
	    SamMain.logger.info("Executing :" + query);
	    String result = SendYB.execute(1009, query, ws);
	    if (BaseElvis.isQueryResultOk(result)) {
	      SamMain.logger.info("#### Found Customer Code: " + result);
	      return result;
    } 
	    return null;
  }
  
  /**
   * Returns true when the sales bridge query for this order and terminal gives an OK result. An
   * order that already has a closed row raises error 0029 and returns false; a RemoteException
   * from that check also returns false.
   */
  boolean existsSalesBridgeOrder(String orderNum, Sam_2 ws) {
	    try {
	      if (isOrderAlreadyProcessed(orderNum, ws)) {
	        ws.errorManager.exec("SAM", "0029", ws);
	        return false;
      } 
    } catch (RemoteException e) {
	      MainElvis.logger.logException(e);
	      return false;
    } 
	    new BarcodeTable();
	    // replaceFirst treats $ and backslash in the replacement specially, so
	    // Matcher.quoteReplacement keeps them literal. Only the first :<order> is filled, while
	    // :<n0_device_id> is replaced everywhere with plain replace.
	    String query = BarcodeTable.query_where_sales_bridge_order.replaceFirst(":<order>", Matcher.quoteReplacement(escapeSql(orderNum)));
	    query = query.replace(":<n0_device_id>", (new StringBuilder()).append(ws.device_id.deviceid).toString());
	    SamMain.logger.info("Executing: " + query);
	    String q_result = SendYB.execute(1003, query, ws);
	    SamMain.logger.info("Result: " + q_result);
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      BarcodeTable[] bTableArray = BaseElvis.gson.fromJson(q_result, BarcodeTable[].class);
	      return true;
    } 
	    return false;
  }
  
  /**
   * Loads the item lines of the suspended order in sequence order, skipping label type 9 and lines
   * stamped before the header start. An order that already has a closed row is refused: e-commerce
   * callers get an ORDERDELIVEREDEERROR message with ErrorCode 777, others get error 0029, and
   * null is returned. A failed item query raises error 0017 and also returns null.
   */
  OrderDetails[] lookupOrderDetails(String orderNum, boolean isEcommerce, Sam_2 ws) {
	    OrderDetails[] orderDetails = null;
    try {
	      if (isOrderAlreadyProcessed(orderNum, ws)) {
	        if (isEcommerce) {
	          JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("ErrorCode", 777), new ParmVal("ErrMsg", ws.lh.getMsg(51586, 0)) });
	          ws.jsonFactory.sendJson("ECOMMERCE", "ORDERDELIVEREDEERROR", parm, null, null, 0, ws);
	          SamMain.logger.warning("Order " + orderNum + " already closed, return error ORDERDELIVEREDEERROR to e-commerce");
        } else {
	          ws.errorManager.exec("SAM", "0029", ws);
        } 
	        return null;
      } 
    } catch (RemoteException e) {
	      MainElvis.logger.logException(e);
	      return null;
    } 
	    String query = "SELECT sz_item_ref_no, n0_quantity, n0_weight,  n0_department_no,  n0_tax_code,  bl_allow_tot_prom, sz_description,  bl_no_ticket_pay,  bl_ef_sup_cpn_disc,  bl_label_not_found,  rdb_log_item.n2_amount_price, n0_label_type  FROM rdb_log_item  JOIN  rdb_log on (  rdb_log.sz_cpn_ord_no = '" + escapeSql(orderNum) + "' AND " + " rdb_log.n0_unique_str_no = rdb_log_item.n0_unique_str_no AND " + " rdb_log.n0_xact_no = rdb_log_item.n0_xact_no AND " + " rdb_log.n0_terminal_no = rdb_log_item.n0_terminal_no AND " + " rdb_log.dt_time_stamp_st <= rdb_log_item.dt_time_stamp AND " + " rdb_log.n0_trans_type <> 999 AND " + " rdb_log.bl_suspended = 1 ) " + " where rdb_log_item.n0_label_type <> " + 9 + " ORDER BY rdb_log_item.n0_sequence_no";
	      
	    SamMain.logger.info("Executing: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.info("Result: " + q_result);
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      orderDetails = BaseElvis.gson.fromJson(q_result, OrderDetails[].class);
    } else {
	      ws.errorManager.exec("SAM", "0017", ws);
    } 
	    return orderDetails;
  }
  
  /**
   * Runs execute(date, ws) with partialBill set for its duration, then sets the field back to
   * false.
   */
  void execute (String date, boolean partialBill, Sam_2 ws) throws RemoteException{
	  this.partialBill = partialBill;
	  execute(date, ws);
	  this.partialBill = false;
  }
  
  /**
   * With a sale in progress it either suspends it or, in partial-bill mode, prints a partial
   * receipt and keeps the sale open. With no sale in progress it resumes one: a YES to the first
   * question lets the operator scan or key a code, and any other answer lists today's suspended
   * sales of this store to choose from. The date argument is passed on to resume unchanged.
   */
  void execute(String date, Sam_2 ws) throws RemoteException {
	    if (ws.T_Manager.isTransInProgress()) {
	      if (!this.partialBill) {
			boolean suspendXact = true;
			// When the total carries a manual discount, the question text is built from extra
			// messages so the operator is told before suspending.
			if (ws.T_Manager.getIsTotalManualDiscount()) {
		        suspendXact = ws.AreYouSure(ws.lh.getMsg(75, 0), 
		        							String.valueOf(ws.lh.getMsg(51789, 0)) +" sul totale "+
		        							ws.lh.getMsg(51790, 0) + ". "+
				                            ws.lh.getMsg(37, 0),
				                           "question.png", null);
			} else{
		        suspendXact = ws.AreYouSure(ws.lh.getMsg(75, 0), 
		        							ws.lh.getMsg(37, 0),
				                           "question.png", null);
			}
			if (suspendXact) {
	          ws.dialogMsg(ws.lh.getMsg(50069, 0), 
	        		  String.valueOf(ws.lh.getMsg(44, 0)) + " " + 
	        				  ws.T_Manager.getTransactionNumber() + " " + 
	        				  ws.lh.getMsg(60, 0), null);
	          try {
	              // printReceipt is false only for device type 25; the transaction is logged
	              // either way. VoidAll then empties the cart only if logging did not throw.
	              boolean printReceipt = (ws.getDeviceType() != 25);
	              ws.T_Manager.logPrintMail(ws.operator_id, true, printReceipt, true, null, false, false, ws);

	          } catch (RemoteException e) {
	              MainElvis.logger.logException(e);
	              return;
	          } 
	          new VoidAll(true, ws);
			}
        } else {
			boolean suspendXact = ws.AreYouSure("STAMPA SCONTRINO PARZIALE"                    ,
					   ws.lh.getMsg(37, 0)                    ,
					   "question.png", null);
			if (suspendXact) {
              try {
					boolean printReceipt = (ws.getDeviceType() != 25);
					// Logs the partial receipt with the partialBill flag, deletes its reference
					// and marks the transaction in progress again, so selling continues on the
					// same sale. A RemoteException is only logged.
					ws.T_Manager.logPrintMail(ws.operator_id, false, printReceipt, true, null, false, true, partialBill, ws);
					ws.T_Manager.deletePartialBillReference();
					ws.T_Manager.setTransInProgress(true);
              } catch (RemoteException e) {
            	  MainElvis.logger.logException(e);
              } 
			}
        } 
      return;
    } 
	    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("Title", ws.lh.getMsg(51894, 0)), new ParmVal("Question", ws.lh.getMsg(37, 0)) });
	    ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm, null, null, 0, ws);
	    String answer = ws.waitSync.execute("GENERIC_INPUT", true);
	    ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);
	    if (answer.equalsIgnoreCase("YES")) {
	      // Lock.GetLock is called before the input dialog opens. With the scanner enabled, the
	      // code can arrive as LOOKUP from a scan or as GENERIC_INPUT from the keypad, and
	      // whichever comes first answers the wait.
	      Lock.GetLock(ws);
	      parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("Title", "SCAN BARCODE"), new ParmVal("Image", "invoice.png"), new ParmVal("Label", ws.lh.getMsg(50141, 0)), new ParmVal("Type", "NUMERIC"), new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "20"), new ParmVal("Default", ""), new ParmVal("Callbackconfirm", "CALLBACK") });
	      ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
	      Scanner.enable(ws, true);
	      String[] toWait = { "LOOKUP", "GENERIC_INPUT" };
	      String getInputResponse = ws.waitSync.execute(toWait, true);
	      ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
	      // -1 is the cancel answer.
	      if (getInputResponse.equalsIgnoreCase("-1"))
	        return; 
	      // the 18-digit "67" code printed on the suspended receipt
	      if (getInputResponse.length() == 18) {
	        resume(getInputResponse);
	        return;
	      }
	      // Any other length goes to specificTransactionLookup, which accepts only 20-character
	      // codes. The found row's store, deviceid (the terminal id) and transaction number are
	      // passed to resume, with deviceid in the pos slot.
	      TransactionList t_resumed = new TransactionList();
	      t_resumed = specificTransactionLookup(getInputResponse, ws);
	      if (t_resumed != null) {
	        resume(t_resumed.store, t_resumed.deviceid, t_resumed.xactnumber, 3, date, false, ws);
	        ws.T_Manager.setResumeLog(t_resumed);
      } 
	      return;
    } 
	    // Null means the lookup query failed and a not-found dialog is shown; an empty array gets
	    // error 0002.
	    Object[] transArray = InitTransactionList(null, ws);
	    if (transArray == null) {
	      ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51721, 0), "notfound.png");
	      return;
    } 
	    if (transArray.length == 0) {
	      ws.errorManager.setTicket("sam", "Orrendo baco in agguato");
	      ws.errorManager.exec("SAM", "0002", ws);
	      return;
    } 
	    MainElvis.logger.info("Display Suspended LIST");
	    JsonArrayNodeBuilder devArray = ws.jsonFactory.BuildParmsArray(transArray, MainElvis.logger);
	    parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("Title", ws.lh.getMsg(51587, 0)), new ParmVal("Info1", ws.lh.getMsg(51588, 0)), new ParmVal("Info2", " "), new ParmVal("Button", ws.lh.getMsg(28, 0)), new ParmVal("Type", "list"), new ParmVal("Callback", "RESUMEID"), new ParmVal("Tenders", devArray), new ParmVal("Items", devArray) });
	    String s = ws.jsonFactory.Build("SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, parm);
	    // The list dialog is not sent while a PLD playback script is running, but the wait for
	    // ID_SELECTED still follows.
	    try {
	      if (!ws.script.isPldPlayBackRunning())
	        ws.sendMessageJs(s); 
    } catch (IOException e) {
	      MainElvis.logger.logException(e);
    } 
	    // id is the TenderData index built by InitTransactionList, that is, a position in
	    // TransArray; -1 means cancel.
	    int id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));
	    ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, ws);
	    if (id == -1)
	      return; 
	    parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("Title", String.valueOf(ws.lh.getMsg(80, 0)) + " " + ws.lh.getMsg(44, 0) + " " + this.TransArray[id].xactnumber + " " + ws.lh.getMsg(62, 0) + " " + this.TransArray[id].pos), new ParmVal("Question", ws.lh.getMsg(37, 0)) });
	    ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm, null, null, 0, ws);
	    answer = ws.waitSync.execute("GENERIC_INPUT", true);
	    ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);
	    // The cart is cleaned whatever the answer. The resume gets TransArray[id].deviceid, the
	    // terminal id, as its pos argument, while the title above shows pos, which may be the
	    // device number.
	    ws.T_Manager.cleanCart(false, false, ws);
	    if (answer.equalsIgnoreCase("YES")) {
	      resume(this.TransArray[id].store, this.TransArray[id].deviceid, this.TransArray[id].xactnumber, 3, date, false, ws);
	      ws.T_Manager.setResumeLog(this.TransArray[id]);
    } 
  }
  
  /**
   * Returns true when the transaction must not be voided or refunded again, and leaves a reason
   * text in szAbortVoidPrevMsg in most cases. It always checks for a type 25 row that points at
   * the transaction. For resumeType 4 it also rejects transactions with refunded items and
   * transactions that are themselves refunds. A failed query or an unparsable count is treated as
   * a reason to refuse; parse errors return without setting a text.
   */
  private boolean isAlreadyVoidedOrRefunded(TransactionList t, int resumeType, Sam_2 ws) {
	    // performVoidPreviousXact calls logHeader with type 25 and the original's master_sequence.
	    // This count looks for type 25 rows whose n0_original_xact equals that master_sequence.
	    String queryVoidPrev =  "SELECT count(*) FROM public.rdb_log WHERE n0_original_xact = "+ t.master_sequence + " AND n0_trans_type = 25";
	    // Refunded item rows are matched on the transaction's exact timestamp and its terminal,
	    // transaction and store numbers. All of these are inserted unquoted except the timestamp.
	    String queryRefunded = "SELECT count(*) FROM public.rdb_log_ref_item WHERE dt_time_stamp = '" +
	    						t.timestamp + "'" +
	    						" AND n0_terminal_no = " + t.pos +
	    						" AND n0_xact_no = " + t.xactnumber +
	    						" AND n0_unique_str_no = " + t.store;
	    String queryIsRefundXact = "SELECT bl_refund FROM public.rdb_log WHERE dt_time_stamp_st = '" +
								t.timestamp + "'" +
								" AND n0_terminal_no = " + t.pos +
								" AND n0_xact_no = " + t.xactnumber +
								" AND n0_unique_str_no = " + t.store;
	    int howMany = 0;
	    int refundXact = 0;
	    boolean errParsingResult = false;
	    
	    String q_result = SendYB.execute(1009, queryVoidPrev, ws);
	    if (false == BaseElvis.isQueryResultOk(q_result)) {
	    	SamMain.logger.warning("Something went wrong with remote query: " + queryVoidPrev);
	    	SamMain.logger.warning("Query result is: " + q_result + " assume VOID PREV is NOT possible");
	    	szAbortVoidPrevMsg = ws.lh.getMsg(51855, 0);
	    	return true;
	    }
	    
	    try {
	    	howMany = Integer.parseInt(q_result);
	    }catch (NumberFormatException e) {
	    	SamMain.logger.warning("Error parsing [" + q_result + "] assume transaction already VOIDED");
	    	errParsingResult = true;
	    	return true;
	    }
	    
	    if (howMany > 0 || errParsingResult) {
	    	SamMain.logger.warning("Transaction already VOIDED (" + howMany + ")");
	    	szAbortVoidPrevMsg = ws.lh.getMsg(51856, 0);
	    	return true;
	    }
	    
	    // Only resumeType 4 runs the refunded-item and refund-transaction checks; other types pass
	    // once the void check finds no row.
	    if (resumeType == 4) {
		    q_result = SendYB.execute(1009, queryRefunded, ws);
		    if (false == BaseElvis.isQueryResultOk(q_result)) {
		    	SamMain.logger.warning("Something went wrong with remote query: " + queryRefunded);
		    	SamMain.logger.warning("Query result is: " + q_result + " assume VOID PREV is NOT possible because of refunded items");
		    	szAbortVoidPrevMsg = ws.lh.getMsg(51857, 0);
		    	return true;
		    }
		    
		    try {
		    	howMany = Integer.parseInt(q_result);
		    }catch (NumberFormatException e) {
		    	SamMain.logger.warning("Error parsing [" + q_result + "] assume transaction has some items REFUNDED");
		    	errParsingResult = true;
		    	return true;
		    }
		    
		    if (howMany > 0 || errParsingResult) {
		    	SamMain.logger.warning("Transaction contains refunded items (" + howMany + ")");
		    	szAbortVoidPrevMsg = ws.lh.getMsg(51858, 0) + " <br> " + ws.lh.getMsg(51859, 0);
		    	return true;
		    }
		    
		    q_result = SendYB.execute(1009, queryIsRefundXact, ws);
		    if (false == BaseElvis.isQueryResultOk(q_result)) {
		    	SamMain.logger.warning("Something went wrong with remote query: " + queryIsRefundXact);
		    	SamMain.logger.warning("Query result is: " + q_result + " assume VOID PREV is NOT possible because it is a refunf transaction ");
		    	szAbortVoidPrevMsg = ws.lh.getMsg(51857, 0);
		    	return true;
		    }
		    
		    try {
		    	refundXact = Integer.parseInt(q_result);
		    }catch (NumberFormatException e) {
		    	SamMain.logger.warning("Error parsing [" + q_result + "] assume it is a REFUND transaction ");
		    	errParsingResult = true;
		    	return true;
		    }
		    
		    // bl_refund must parse as an integer, and 1 marks a refund transaction.
		    if (refundXact == 1 || errParsingResult) {
		    	SamMain.logger.warning("Transaction is a REFUND");
		    	szAbortVoidPrevMsg = ws.lh.getMsg(51860, 0);
		    	return true;
		    }
	    }
	    SamMain.logger.info("It is possible to proceed with "+ (resumeType == 4 ? "VOID PREVIOUS" : "REFUND") + " transaction" );
	    return false;
}
  
  
  /**
   * Decodes an 18 to 20 character receipt code into store, terminal, transaction number and day,
   * then finds that header in rdb_log. It checks the header with isAlreadyVoidedOrRefunded and,
   * for resumeType 4, asks the operator to confirm it. It then copies the header into
   * transToResume and passes the receipt's RT data to T_Manager.receipt.setRefundRTData. For
   * resumeType 2 and 4 it looks for a completed sale (bl_suspended 0), otherwise for a suspended
   * one; it returns null on any failure.
   */
  public TransactionList getTidStoreXctTimeStamp(String barcode, int resumeType, Sam_2 sam) {
	    String timestamp = null;
	    String xact = null;
	    String pos = null;
	    String store = null;
	    String szSuspended = "1";
	    szAbortVoidPrevMsg = null;
	    // A code outside 18 to 20 characters gets a dialog and null, with no szAbortVoidPrevMsg
	    // text.
	    if (barcode.length() < 18 || barcode.length() > 20) {
	      ws.dialogMsg(sam.lh.getMsg(51377, 0), String.valueOf(sam.lh.getMsg(51378, 0)) + barcode + sam.lh.getMsg(51379, 0), "notfound.png");
	      SamMain.logger.warning("REFUND Transaction input code <" + barcode + "> not valid! Length is " + barcode.length());
	      return null;
    } 
	    // Layouts for types 2 and 4, with S store, P terminal, X transaction and YYMMDD day. 18
	    // characters are SSSSPPPPXXXXYYMMDD; 19 characters are SSSSPPPPXXXXXYYMMDD, with a
	    // five-digit transaction; 20 characters are SSSSSPPPPPXXXXYYMMDD, with five-digit store
	    // and terminal. The two-digit year gets 20 in front, giving a yyyy-MM-dd text.
	    if (resumeType == 2 || resumeType == 4) {
	      pos = barcode.substring(4, 8);
		      if (barcode.length() == 18) {
	        // For example, an 18-character code starting 000100020345 gives store 0001, terminal
	        // 0002 and transaction 0345. The texts keep their leading zeros and go into the SQL as
	        // unquoted numbers.
	        store = barcode.substring(0, 4);
	        xact = barcode.substring(8, 12);
			        String str1 = barcode.substring(12, 14);
			        String str2 = barcode.substring(14, 16);
			        String str3 = barcode.substring(16, 18);
	        timestamp = "20" + str1 + "-" + str2 + "-" + str3;
      } else if (barcode.length() == 19) {
	        store = barcode.substring(0, 4);
	        xact = barcode.substring(8, 13);
			        String str1 = barcode.substring(13, 15);
			        String str2 = barcode.substring(15, 17);
			        String str3 = barcode.substring(17, 19);
	        timestamp = "20" + str1 + "-" + str2 + "-" + str3;
      } else if (barcode.length() == 20) {
	        store = barcode.substring(0, 5);
	        pos = barcode.substring(5, 10);
	        xact = barcode.substring(10, 14);
			        String str1 = barcode.substring(14, 16);
			        String str2 = barcode.substring(16, 18);
			        String str3 = barcode.substring(18, 20);
	        timestamp = "20" + str1 + "-" + str2 + "-" + str3;
      } 
	      szSuspended = "0";
    } else {
	      store = String.valueOf(sam.Store_id); // a suspended transaction is resumed in its own store
	      // For suspended codes, 18 characters give terminal at 2-6, a six-digit transaction at
	      // 6-12 and the day at 12-18; the first two characters are not read. 20 characters use
	      // the same positions as the refund layout, but the store part is ignored.
	      if (barcode.length() == 18) {
	        pos = barcode.substring(2, 6);
	        xact = barcode.substring(6, 12);
			        String str1 = barcode.substring(12, 14);
			        String str2 = barcode.substring(14, 16);
			        String str3 = barcode.substring(16, 18);
	        timestamp = "20" + str1 + "-" + str2 + "-" + str3;
      } else if (barcode.length() == 20) {
	        pos = barcode.substring(5, 10);
	        xact = barcode.substring(10, 14);
			        String str1 = barcode.substring(14, 16);
			        String str2 = barcode.substring(16, 18);
			        String str3 = barcode.substring(18, 20);
	        timestamp = "20" + str1 + "-" + str2 + "-" + str3;
      } 
    } 
	    // Finds the first type 0 header of that store, terminal and transaction whose end time is
	    // after the start of the decoded day and whose bl_suspended has the required value. The
	    // join to system.devices adds the terminal's device number as deviceid.
	    String query = "SELECT dt_time_stamp_st AS timestamp, n0_terminal_no AS pos, n0_unique_str_no AS store, n0_xact_no AS xactnumber, n0_operator_no AS operator, n2_amount_price AS total, sz_cpn_ord_no, n0_fiscal_close_no AS srtznumber, n0_fiscal_xact_no AS srtdocnumber, n0_original_tid AS srttillid, n0_sales_centre AS srtstoreid, sz_fisc_serial_no AS srtfiscserialid, bl_loyalty, master_sequence, d.n0_device_number as deviceid FROM rdb_log p JOIN system.devices d ON (d.n0_device_id = p.n0_terminal_no)  WHERE  p.n0_unique_str_no = " + store + " AND p.dt_time_stamp_end > '" + timestamp + "'" + " AND p.n0_xact_no =" + xact + " AND p.n0_terminal_no =" + pos + " AND p.bl_suspended = " + 
	      szSuspended + " AND n0_trans_type = 0" + 
	      " LIMIT 1";
	    SamMain.logger.finest("Getting transaction header: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.finest("Result is: " + q_result);
	    // A failed query, or a reply that decodes to null, sets a fixed error text in
	    // szAbortVoidPrevMsg.
	    if (!BaseElvis.isQueryResultOk(q_result)) {
	      SamMain.logger.severe("Failed to execute query: " + query);
	      SamMain.logger.severe("Result is: " + q_result);
	      this.szAbortVoidPrevMsg = "Errore nel recupero transazione originale";
	      return null;
    } 
	    // Only the first row is used, and the query asks for at most one.
	    TransactionList[] t = BaseElvis.gson.fromJson(q_result, TransactionList[].class);
	    if (t == null) {
	      this.szAbortVoidPrevMsg = "Errore nel recupero transazione originale";
	      return null;
    } 
	    // A refused transaction returns null; the check leaves its reason in szAbortVoidPrevMsg.
	    if (isAlreadyVoidedOrRefunded(t[0], resumeType, sam)) {
	      return null;
    } 
	    // far scegliere all'operatore se lo scontrino da resumare è quello giusto
	    if (resumeType == 4) {
	      // The total is an integer amount formatted by formatCurrency. The timestamp has its T, Z
	      // and .000 parts removed for display, so yyyy-MM-ddTHH:mm:ss.000Z shows as yyyy-MM-dd
	      // HH:mm:ss.
	      int totAmt = Integer.parseInt(t[0].total);
	      String szTotal = sam.formatCurrency.getFormatted(totAmt);
	      String mydate = t[0].timestamp;
	      mydate = mydate.replace("T", " ");
	      mydate = mydate.replace("Z", "");
	      mydate = mydate.replace(".000", "");
	      String szMsg = String.valueOf(ws.lh.getMsg(51765, 0)) + " " + t[0].xactnumber + " " + ws.lh.getMsg(51824, 0) + " " + pos + " " + ws.lh.getMsg(51825, 0) + " " + mydate + " " + ws.lh.getMsg(51747, 0) + " " + szTotal + " " + ws.lh.getMsg(51766, 0) + "?";
	      if (!ws.AreYouSure(ws.lh.getMsg(51767, 0), szMsg, "question.png", null)) {
	        // Clearing the text lets the caller tell an operator refusal from a failed lookup.
	        this.szAbortVoidPrevMsg = null;
	        return null;
      } 
    } 
	    // transToResume is replaced here, before the RT checks, so it holds this header even when
	    // a later step returns null.
	    this.transToResume = new TransactionList();
	    this.transToResume.timestamp = t[0].timestamp;
	    this.transToResume.store = t[0].store;
	    this.transToResume.pos = t[0].pos;
	    this.transToResume.xactnumber = t[0].xactnumber;
	    this.transToResume.total = t[0].total;
	    this.transToResume.deviceid = t[0].deviceid;
	    this.transToResume.sz_cpn_ord_no = t[0].sz_cpn_ord_no;
	    this.transToResume.operator = t[0].operator;
	    this.transToResume.srtdocnumber = t[0].srtdocnumber;
	    // Store and till ids are padded to four digits, so 12 becomes 0012; both must parse as
	    // integers.
	    this.transToResume.srtstoreid = String.format("%04d", new Object[] { Integer.valueOf(Integer.parseInt(t[0].srtstoreid)) });
	    this.transToResume.srttillid = String.format("%04d", new Object[] { Integer.valueOf(Integer.parseInt(t[0].srttillid)) });
	    this.transToResume.srtznumber = t[0].srtznumber;
	    this.transToResume.srtfiscserialid = t[0].srtfiscserialid;
	    this.transToResume.bl_loyalty = t[0].bl_loyalty;
	    this.transToResume.master_sequence =  t[0].master_sequence;
	    try {
	      // Every failure in this try becomes a logged message and a null result: an unusable
	      // date, a missing Z or document number, or a number that does not parse.
	      String ddmmyyyy = sam.T_Manager.GetDateForRTRefund(this.transToResume.timestamp);
	      if (ddmmyyyy == null)
	        throw new Exception("Date provided by the receipt to refund is invalid"); 
	      if (this.transToResume.srtznumber == null || this.transToResume.srtdocnumber == null)
	        throw new Exception("RT data not available REFUND NOT possible"); 
	      int zNumber = 0;
	      try {
	        zNumber = Integer.parseInt(this.transToResume.srtznumber);
        } catch (NumberFormatException e) {
	        throw new Exception("RT Z READ Number not available REFUND NOT possible");
        } 
	      int docNumber = 0;
	      try {
	        docNumber = Integer.parseInt(this.transToResume.srtdocnumber);
        } catch (NumberFormatException e) {
	        throw new Exception("RT DOC Number not available REFUND NOT possible");
        } 
	      // Unless szCyviRelType is NONE, the Z number is raised by one and this printer's own
	      // fiscal serial number is passed, so Z 57 is sent as 58. With NONE, the Z number is sent
	      // as read and the serial is ND; matching and differing serial numbers only change the
	      // log line.
	      if (!"NONE".equals(Parms.szCyviRelType)) {
	        sam.T_Manager.receipt.setRefundRTData(zNumber + 1, docNumber, ddmmyyyy, sam.getSzFiscalSerialNumber(), resumeType);
        } else {
	        BaseElvis.logger.info("SERIAL NUMBERS :[" + sam.getSzFiscalSerialNumber() + "],[" + this.transToResume.srtfiscserialid + "]");
	        if (this.transToResume.srtfiscserialid != null && this.transToResume.srtfiscserialid.equalsIgnoreCase(sam.getSzFiscalSerialNumber())) {
	          sam.T_Manager.receipt.setRefundRTData(zNumber, docNumber, ddmmyyyy, "ND", resumeType);
          } else {
	          SamMain.logger.info(String.valueOf(resumeType == 4 ? "Reso " : "Annullo precedente ") + "da altra stampante");
	          sam.T_Manager.receipt.setRefundRTData(zNumber, docNumber, ddmmyyyy, "ND", resumeType);
          } 
        } 
    } catch (Exception ex) {
	      SamMain.logger.severe("Exception occurred: " + ex.getMessage());
	      return null;
    } 
	    return this.transToResume;
  }
  
  /**
   * Reads the tender rows of the original transaction at its exact timestamp, taking the RT
   * payment, subtype and sale-kind ids from the tender table by tender number. The operator number
   * comes from ws.returnXact.getRetXactDetails(), so that header must already be set. It returns
   * null quietly when the query fails, and after error 0009 when the reply decodes to null.
   */
  private TenderLogVoidPrev[] getPaymentRecords(String store, String pos, String xact, String dateForQuery, Sam_2 ws) {
	    TenderLogVoidPrev[] tndvp = null;
	    String query = "SELECT n2_amount, sz_description, sz_tender_type, bl_is_change, (SELECT n0_rt_payment_id FROM public.tender WHERE n0_id = t.n0_tender_no) AS rt_payment_id, (SELECT n0_rt_notpaid_subtype_id FROM public.tender WHERE n0_id = t.n0_tender_no) AS rt_subtype_id, (SELECT n0_rt_kind_of_sale_id FROM public.tender WHERE n0_id = t.n0_tender_no) AS rt_kind_of_sale_id, n0_tender_qty FROM rdb_log_tender t WHERE dt_time_stamp = '" + dateForQuery + "'" + " AND n0_operator_no = " + ws.returnXact.getRetXactDetails().operator + " AND n0_terminal_no = " + pos + " AND n0_xact_no = " + xact + " AND n0_unique_str_no = " + store;
	    SamMain.logger.info(">>EXECUTING QUERY to get rdb_log_tender recs: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.info("RESULT: " + q_result + "<end>");
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      tndvp = BaseElvis.gson.fromJson(q_result, TenderLogVoidPrev[].class);
	      if (tndvp == null) {
	        ws.errorManager.exec("SAM", "0009", ws);
	        return null;
        } 
    } else {
	      tndvp = null;
    } 
	    return tndvp;
  }
  
  /**
   * Completes a void of a previous transaction whose lines are already on the current cart. It
   * loads the original tenders, prints the negative receipt and logs a type 25 header tied to the
   * original master_sequence. It then starts a fresh TransactionManager, cleans the cart and
   * clears the void-previous flag. Without the header from returnXact or the tender rows, it logs
   * and stops before printing.
   */
  private void performVoidPreviousXact(String store, String pos, String xact, String dateForQuery, Sam_2 ws) {
	    int xactAmount;
	    TenderLogVoidPrev[] paymentsDetails = null;
	    TransactionList voidPrevHeader = ws.returnXact.getRetXactDetails();
	    if (voidPrevHeader == null) {
	      Sam_2.logger.severe("Missing header record for VOID PREVIOUS. Operation aborted");
	      return;
    } 
	    paymentsDetails = getPaymentRecords(store, pos, xact, dateForQuery, ws);
	    if (paymentsDetails == null) {
	      Sam_2.logger.severe("Missing tender records for VOID PREVIOUS. Operation aborted");
	      return;
    } 
	    // The header total is parsed as an integer amount and used both for the receipt and for
	    // the logged header.
	    xactAmount = Integer.parseInt(voidPrevHeader.total);
	    printVoidedXactReceipt(store, pos, xact, dateForQuery, ws.operator_id, xactAmount, paymentsDetails, ws);
	    ws.T_Manager.logHeader(25, false, null, voidPrevHeader.master_sequence, xactAmount, ws);
    try {
	      // If the new TransactionManager cannot be built, the old one stays in place and
	      // cleanCart works on it.
	      ws.T_Manager = new TransactionManager(ws);
    } catch (RemoteException e) {
	      Sam_2.logger.severe("ERROR on instance of new TransactionManager()");
    } 
	    ws.T_Manager.cleanCart(false, true, ws);
	    ws.returnXact.setVoidPrevXact(false);
  }
  
  /**
   * Prints the receipt that cancels a previous sale, built from the lines on the current cart.
   * Each line that is not voided and not itemType 6 prints as a negative item, except types 4 and
   * 8, which print as non-fiscal text. Tender totals then print negated, followed by a
   * store-terminal-cashier-number footer, the end of transaction and the actual print.
   */
  public void printVoidedXactReceipt(String store, String pos, String xact, String dateForQuery, int cashier, int amount, TenderLogVoidPrev[] paymentsDetails, Sam_2 ws) {
	    VatTable vat = null;
	    int itemLines = ws.T_Manager.getItemLines();
	    int transTotal = 0;
	    ws.T_Manager.receipt.Start2ST(ws);
	    ws.T_Manager.receipt.Header(ws);
    for (int e = 0; e < itemLines; e++) {
	      if (!ws.T_Manager.pluArray[e].voided && ws.T_Manager.pluArray[e].itemType != 6) {
	        Sam_2.logger.info("pluvat = " + ws.T_Manager.pluArray[e].vat + ", price " + ws.T_Manager.pluArray[e].price + ", discount " + ws.T_Manager.pluArray[e].discount);
	        vat = null;
	        // A missing vat entry is added from the line with updateVatTable and then looked up
	        // again.
	        vat = ws.T_Manager.vatTable.get(ws.T_Manager.pluArray[e].vat);
	        if (vat == null) {
	          ws.T_Manager.updateVatTable(ws.T_Manager.pluArray[e], false);
	          vat = ws.T_Manager.vatTable.get(ws.T_Manager.pluArray[e].vat);
          } 
	        // On a fiscal printer, a nonzero rtDeptId replaces the vat percentage as the
	        // department value sent with the item.
	        int vatpercOrRtDeptId = vat.vatPercentage;
	        if (ws.isFiscalPrinter() && vat.rtDeptId != 0) {
	          Sam_2.logger.info("rtDeptId=" + vat.rtDeptId);
	          vatpercOrRtDeptId = vat.rtDeptId;
          } 
	        int qty = ws.T_Manager.pluArray[e].qty;
	        // The discount comes off the unit price before multiplying, so price 250, discount 50
	        // and qty 3 print as -200 times 3, that is -600.
	        int price = ws.T_Manager.pluArray[e].price - ws.T_Manager.pluArray[e].discount;
	        if (ws.T_Manager.pluArray[e].itemType == 8 || ws.T_Manager.pluArray[e].itemType == 4) {
	          String itemLine;
	          if (ws.T_Manager.pluArray[e].itemType == 4) {
	            // Type 4 lines print a message text with the description cut or padded to 15
	            // characters. Type 8 lines print the quantity as three digits (2 becomes #002),
	            // then the code and description at 13 and 15 characters.
	            itemLine = String.format("** " + ws.lh.getMsg(51450, 0) + " %-15.15s", new Object[] { ws.T_Manager.pluArray[e].descr });
            } else {
	            itemLine = String.format("#%03d %-13.13s %-15.15s", new Object[] { Integer.valueOf(qty), ws.T_Manager.pluArray[e].code, ws.T_Manager.pluArray[e].descr });
            } 
	          ws.T_Manager.receipt.printNF(itemLine, ws);
        } else {
	          MainElvis.logger.info("--- vatIdentifier=" + vat.taxIdentifier + " vatpercOrRtDeptId=" + vatpercOrRtDeptId);
	          price *= -1;
	          ws.T_Manager.receipt.NegItem(ws.T_Manager.pluArray[e].descr, price * qty, 0, vatpercOrRtDeptId, ws);
          } 
      } 
    }
    TenderLogVoidPrev[] tenders1 = paymentsDetails;
    int length1 = paymentsDetails.length;
    // transTotal sums every tender amount, change rows included, and is passed negated with each
    // printed tender.
    for (int b = 0; b < length1; b++) {
	      TenderLogVoidPrev t = tenders1[b];
	      transTotal += t.n2_amount;
    } 
    TenderLogVoidPrev[] tenders2 = paymentsDetails;
    int length2 = paymentsDetails.length;
    for (int a = 0; a < length2; a++) {
	      TenderLogVoidPrev t = tenders2[a];
	      // Change rows and rounding tenders count in the sum above but are not printed as
	      // payments.
	      if (t.bl_is_change != 1 && !ws.T_Manager.isRoundingTender(t.sz_tender_type))
	        ws.T_Manager.receipt.Total(transTotal * -1, t.n2_amount, t.rt_payment_id, t.rt_subtype_id, t.rt_kind_of_sale_id, t.n0_tender_qty, t.sz_description, ws); 
    } 
	    ws.T_Manager.receipt.printNF(" ", ws);
	    // Footer example: store 12, terminal 3, user OP1 and transaction 45 give 00012-00003-
	    // OP1-0045, since %8s right-aligns the user id in eight characters.
	    String botLine = String.format("%05d-%05d-%8s-%04d", new Object[] { Integer.valueOf(ws.device_id.storeid), Integer.valueOf(ws.Pos_id), ws.userId, Integer.valueOf(ws.T_Manager.getTransactionNumber()) });
	    ws.T_Manager.receipt.printNF(" Neg -Term -Cassiere-Num.", ws);
	    ws.T_Manager.receipt.printNF(botLine, ws);
	    ws.T_Manager.receipt.Eot(ws);
	    ws.T_Manager.receipt.printReceipt(false, true, true, ws);
	    ws.pim.hp.sendEndXactToPim();
  }
  
  /**
   * Reloads the item lines of a previous transaction onto the GUI and then voids it through
   * performVoidPreviousXact. The query's SSSS, TTTT, XXXX and DDDD markers are replaced with
   * store, terminal, transaction and timestamp. Each line gets its summed discount from non-311
   * rewards and, for reward types 309, 329 and 339, its percentage. A failed query shows a
   * not-found dialog and waits for its acknowledgement.
   */
  public void resumeVoidPrev(String store, String pos, String xact, String dateForQuery, Sam_2 ws) throws RemoteException {
	    Plu[] pluVoidPrevArray = null;
	    String query = "SELECT rdb_log_item.sz_item_ref_no AS code, rdb_log_item.sz_description AS descr, rdb_log_item.n2_amount_price AS price, rdb_log_item.n0_quantity AS qty, (SELECT COALESCE(SUM(n2_perc_off_amount), 0)+COALESCE(SUM(n2_allowance), 0) FROM rdb_log_discount d WHERE d.n0_terminal_no = TTTT AND d.n0_unique_str_no = SSSS AND d.n0_xact_no = XXXX AND d.n0_reward_type <> 311 AND d.dt_time_stamp = 'DDDD' AND rdb_log_item.n0_item_id = d.n0_item_id_from) AS discount, (SELECT COALESCE(n0_perc_off, 0) FROM rdb_log_discount d1 WHERE d1.n0_terminal_no = TTTT AND d1.n0_unique_str_no = SSSS AND d1.n0_xact_no = XXXX AND d1.n0_reward_type IN (309, 329, 339) AND d1.dt_time_stamp = 'DDDD' AND rdb_log_item.n0_item_id = d1.n0_item_id_from LIMIT 1) as percoff, false AS voided, (SELECT CASE WHEN bl_return = 0 THEN false ELSE true END) AS refund, rdb_log_item.n0_department_no AS dept, rdb_log_item.n0_tax_rate AS vat, (SELECT CASE WHEN rdb_log_item.bl_price_req = 0 THEN false ELSE true END) AS pricereq, (SELECT CASE WHEN rdb_log_item.bl_weight_itm = 0 THEN false ELSE true END) AS weightflg, (SELECT CASE WHEN rdb_log_item.bl_allow_tot_prom = 0 THEN false ELSE true END) AS discountable, (SELECT CASE WHEN rdb_log_item.bl_not_refundable = 0 THEN false ELSE true END) AS notrefundable, (SELECT CASE WHEN rdb_log_item.bl_department = 0 THEN false ELSE TRUE END) AS bl_department, rdb_log_item.n2_orig_price AS origprice, rdb_log_item.n0_reason_code AS n0reasonCode, rdb_log_item.n0_tax_code AS vatcode FROM rdb_log_item WHERE rdb_log_item.n0_label_type <> 9 AND rdb_log_item.n0_unique_str_no = SSSS AND rdb_log_item.n0_terminal_no = TTTT AND rdb_log_item.n0_xact_no = XXXX AND rdb_log_item.dt_time_stamp = 'DDDD' ORDER BY rdb_log_item.n0_sequence_no";
	    int itemInd = 0;
	    int totalDisc = 0;
	    // Brings the timestamp to the stored form, so yyyy-MM-ddTHH:mm:ss.000Z becomes yyyy-MM-dd
	    // HH:mm:ss. performVoidPreviousXact also uses this value for the tender query.
	    dateForQuery = dateForQuery.replace("T", " ");
	    dateForQuery = dateForQuery.replace("Z", "");
	    dateForQuery = dateForQuery.replace(".000", "");
	    // replaceAll reads the markers as regular expressions; the four markers are plain letters,
	    // so every occurrence is replaced as written.
	    query = query.replaceAll("SSSS", store);
	    query = query.replaceAll("TTTT", pos);
	    query = query.replaceAll("XXXX", xact);
	    query = query.replaceAll("DDDD", dateForQuery);
	    SamMain.logger.info(">>EXECUTING QUERY to get VOID PREV: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.info("RESULT: " + q_result + "<end>");
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      pluVoidPrevArray = BaseElvis.gson.fromJson(q_result, Plu[].class);
	      if (pluVoidPrevArray == null) {
	        ws.errorManager.exec("SAM", "0009", ws);
	        return;
        }
	      // The loop stops at the first null entry as well as at the end of the array.
	      for (int i = 0; i < pluVoidPrevArray.length && 
	        pluVoidPrevArray[i] != null; i++) {
	        pluVoidPrevArray[i].code = pluVoidPrevArray[i].code.trim();
	        // Department lines get itemType 7 and all others get 0 before they are sent to the
	        // GUI.
	        if (pluVoidPrevArray[i].bl_department) {
	          pluVoidPrevArray[i].itemType = 7;
          } else {
	          pluVoidPrevArray[i].itemType = 0;
          } 
	        // sendItemToGui returns the GUI index of the new line, which the DISCOUNTS message
	        // below uses to attach the discount to that line.
	        itemInd = ws.sellItem.sendItemToGui(pluVoidPrevArray[i], pluVoidPrevArray[i].qty, false, false, false, ws);
	        if (pluVoidPrevArray[i].discount > 0) {
	          totalDisc += pluVoidPrevArray[i].discount;
	          String szdiscount = ws.formatCurrency.getFormatted(pluVoidPrevArray[i].discount);
            ItemIdAndDisc[] discounts = new ItemIdAndDisc[1];
	          discounts[0] = new ItemIdAndDisc();
	          discounts[0].Id = itemInd;
	          discounts[0].Discount = szdiscount;
	          new JsonMessage("GUI", "DISCOUNTS", " ", null, null, null, 0, discounts, ws);
          } 
      } 
	      // When any line had a discount, the totals are resent with n0Total equal to the running
	      // total minus the summed discounts, so 1000 with 150 off gives 850.
	      if (totalDisc > 0) {
	        GuiTotals gt = new GuiTotals();
	        String tmp = ws.formatCurrency.getFormatted(ws.T_Manager.getBalanceDue());
	        String tmp1 = Integer.toString(ws.T_Manager.getItemCount());
	        gt.Total = tmp;
	        gt.ItemCnt = tmp1;
			        gt.n0Total = ws.T_Manager.getRunningTotal() - totalDisc;
	        gt.n0Discount = totalDisc;
	        new JsonMessage("GUI", "GUI_TOTALS", null, null, null, null, 0, gt, ws);
        } 
	      performVoidPreviousXact(store, pos, xact, dateForQuery, ws);
    } else {
	      ws.dialogMsg(ws.lh.getMsg(51723, 0), ws.lh.getMsg(51724, 0), "notfound.png");
	      ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
	      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
    } 
  }
  
  /**
   * Resumes a suspended sale from a scanned receipt code. getTidStoreXctTimeStamp with resumeType
   * 3 fills transToResume, whose store, terminal and transaction are reloaded with no date, and
   * the resume is logged against that header. It uses the ws field, cast to Sam_2.
   */
  public void resume(String barcode) throws RemoteException {
	    Sam_2 s = (Sam_2)this.ws;
	    if (getTidStoreXctTimeStamp(barcode, 3, s) == null)
	      return;
	    resume(this.transToResume.store, this.transToResume.pos, this.transToResume.xactnumber, 3, null, false, s);
	    s.T_Manager.setResumeLog(this.transToResume);
  }
  
  /**
   * Loads the item lines of one stored transaction and replays them according to resumeType. Type
   * 3 sells each line again into the current sale and restores quantity, price and manual
   * discounts; type 1 only lists the lines. Type 2 lists the lines still refundable after earlier
   * refunds are subtracted, keeps the result in T_Manager and fills allDiscRecForRefund and
   * allItemsRefunded. Store, terminal and transaction go into the SQL as given, and dateForQuery
   * is required for type 2.
   */
  public void resume(String store, String pos, String xact, int resumeType, String dateForQuery, boolean byPeriod, Sam_2 ws) throws RemoteException {
	    String query = null;
	    String query_refunded = null;
	    String szQueryInvoiced = null;
	    // For types 1 and 3, this SQL expression for today's midnight bounds the item and discount
	    // rows; type 2 overwrites it with the first ten characters of dateForQuery.
	    String date = new String("date_trunc('day', now())");
	    boolean skip_this = false;
	    int refundable = 0;
	    // Turns a timestamp such as yyyy-MM-ddTHH:mm:ss.000Z into yyyy-MM-dd HH:mm:ss so it equals
	    // the stored dt_time_stamp values.
	    if(dateForQuery != null) {
		    dateForQuery = dateForQuery.replace("T", " ");
		    dateForQuery = dateForQuery.replace("Z", "");
		    dateForQuery = dateForQuery.replace(".000", "");
	    }
	    SamMain.logger.info("Retrieving Items store " + store + " pos " + pos + " xact " + xact + " date " + dateForQuery);
	    if (resumeType == 2) {
	      // substring(0, 10) keeps the yyyy-MM-dd part of the converted timestamp.
	      date = dateForQuery.substring(0, 10);
	      // Refund query: lines at the exact original timestamp that are not returned, not voided
	      // and refundable, skipping label types 9 and 4. The discount leaves out reward type 311,
	      // which comes back separately as points with its campaign and initiative. n0_item_id
	      // comes back as itemIdForReturn so lines can be matched against earlier refunds.
	      query = "SELECT sz_item_ref_no AS code, sz_description AS descr, rdb_log_item.n2_amount_price AS price, rdb_log_item.n2_orig_price AS origprice, rdb_log_item.n0_quantity AS qty, rdb_log_item.n0_uom_code AS n0_unit_type, rdb_log_item.n0_label_type, (SELECT COALESCE(SUM(n2_perc_off_amount),0) + COALESCE(SUM(n2_allowance),0) FROM rdb_log_discount d WHERE d.n0_terminal_no = TTTT AND d.n0_unique_str_no = SSSS AND d.n0_xact_no = XXXX AND d.dt_time_stamp = '" + dateForQuery + "'" + " AND rdb_log_item.n0_item_id = d.n0_item_id_from" + 
	        " AND d.n0_reward_type <> 311) AS discount," + 
	        " false AS voided," + 
	        " false AS refund," + 
	        "(SELECT COALESCE(SUM(n2_allowance),0) FROM rdb_log_discount dsc" + 
	        " WHERE dsc.n0_terminal_no = TTTT" + 
	        " AND dsc.n0_unique_str_no = SSSS" + 
	        " AND dsc.n0_xact_no = XXXX" + 
	        " AND dsc.dt_time_stamp = '" + dateForQuery + "'" + 
	        " AND rdb_log_item.n0_item_id = dsc.n0_item_id_from" + 
	        " AND dsc.n0_reward_type = 311) as points," + 
	        " rdb_log_item.n0_department_no AS dept," + 
	        " rdb_log_item.n0_tax_code AS vatcode," + 
	        " rdb_log_item.n0_tax_rate AS vat," + 
	        " (SELECT CASE WHEN rdb_log_item.bl_price_req = 0 THEN false ELSE true END) AS pricereq," + 
	        " (SELECT CASE WHEN rdb_log_item.bl_weight_itm = 0 THEN false ELSE true END) AS weightflg," + 
	        " (SELECT CASE WHEN rdb_log_item.bl_allow_tot_prom = 0 THEN false ELSE true END) AS discountable," + 
	        " (SELECT CASE WHEN rdb_log_item.bl_not_refundable = 0 THEN false ELSE true END) AS notrefundable," + 
	        " (SELECT n0_prom_camp_to FROM rdb_log_discount d2" +
	        " WHERE d2.n0_terminal_no = TTTT" + 
	        " AND d2.n0_unique_str_no = SSSS" + 
	        " AND d2.n0_xact_no = XXXX" + 
	        " AND d2.dt_time_stamp = '" + dateForQuery + "'" + 
	        " AND rdb_log_item.n0_item_id = d2.n0_item_id_from" + 
	        " AND d2.n0_reward_type = 311 limit 1) as campaign," + 
	        " (SELECT n0_initiative_id FROM rdb_log_discount d3" + 
	        " WHERE d3.n0_terminal_no = TTTT" + 
	        " AND d3.n0_unique_str_no = SSSS" + 
	        " AND d3.n0_xact_no = XXXX" + 
	        " AND d3.dt_time_stamp = '" + dateForQuery + "'" + 
	        " AND rdb_log_item.n0_item_id = d3.n0_item_id_from" + 
	        " AND d3.n0_reward_type = 311 limit 1) as initiative," + 
	        " rdb_log_item.n0_reason_code AS n0reasonCode," +
	        " rdb_log_item.n0_item_id as itemIdForReturn " + 
	        " FROM rdb_log_item" + 
	        " WHERE" + 
	        " rdb_log_item.bl_return = 0" + 
	        " AND rdb_log_item.bl_voided = 0" + 
	        " AND rdb_log_item.n0_unique_str_no = SSSS" + 
	        " AND rdb_log_item.n0_terminal_no = TTTT" + 
	        " AND rdb_log_item.n0_xact_no = XXXX" + 
	        " AND rdb_log_item.n0_label_type NOT IN (" + 9 + 
	        "," + 
	        4 + ")" + 
	        " AND rdb_log_item.dt_time_stamp = '" + dateForQuery + "'" + 
	        " AND rdb_log_item.bl_not_refundable = 0" + 
	        " ORDER BY rdb_log_item.n0_sequence_no";
	      // Totals what earlier refunds of this transaction already took back, per code, price and
	      // returned item id: quantity, discount (non-311 rewards) and points (311 rewards). Each
	      // refunded item is joined to its discounts in the refunding transaction. When points are
	      // nonzero, the largest quantity is used instead of the sum.
	      query_refunded = "SELECT code, descr, price, returnedItemId, CASE WHEN points = 0 THEN SUM(qty) ELSE MAX(qty) END as qty, sum(discount) as discount, sum(points) as points, false as voided, false as refund, 0 as dept, 0 as vat, false as pricereq, false as wigthflg, false as discontable, 0 as origprice, 0 as n0reasonCode FROM (SELECT itm.sz_item_ref_no AS code, refi.sz_description AS descr, refi.n2_amount_price AS price, refi.sz_item_ref_no::numeric as returnedItemId, SUM(refi.n0_quantity) AS qty, CASE WHEN dsc.n0_reward_type <> 311 THEN SUM(COALESCE(dsc.n2_perc_off_amount, 0) + COALESCE(dsc.n2_allowance, 0)) ELSE 0 END AS discount, CASE WHEN dsc.n0_reward_type = 311 THEN SUM(COALESCE(dsc.n2_allowance, 0)) ELSE 0 END AS points, false AS voided, false AS refund, 0 AS dept, 0 AS vat, false AS pricereq, false AS weightflg, false AS discountable, 0 AS origPrice, 0 AS n0reasonCode FROM rdb_log_ref_item refi LEFT JOIN rdb_log_discount dsc ON refi.refby_n0_terminal_no = dsc.n0_terminal_no AND refi.refby_n0_xact_no = dsc.n0_xact_no AND refi.refby_n0_unique_str_no = dsc.n0_unique_str_no AND dsc.dt_time_stamp = refi.refby_dt_time_stamp AND refi.sz_item_ref_no::numeric = dsc.n0_item_id_from JOIN rdb_log_item itm ON refi.refby_n0_terminal_no = itm.n0_terminal_no AND refi.n0_xact_no = itm.n0_xact_no AND refi.n0_unique_str_no = itm.n0_unique_str_no AND itm.dt_time_stamp = refi.dt_time_stamp AND refi.sz_item_ref_no::numeric = itm.n0_item_id WHERE refi.n0_unique_str_no = SSSS AND refi.n0_terminal_no = TTTT AND refi.n0_xact_no = XXXX AND refi.dt_time_stamp = '" + dateForQuery + "'" + 
	        				" GROUP BY itm.sz_item_ref_no, itm.n0_quantity, refi.sz_description, refi.n2_amount_price, refi.n0_quantity, dsc.n0_reward_type, refi.sz_item_ref_no) a " + 
	        				" GROUP BY a.code, a.descr, a.price, a.qty, a.points, a.returnedItemId";
	      szQueryInvoiced = "SELECT n0_invoice, sz_cf, sz_piva, sz_cust_id, dt_time_stamp FROM rdb_log_invoice WHERE n0_terminal_no = " + pos + " AND n0_store_id = " + store
	                + " AND n0_xact_no = " + xact + " AND dt_time_stamp = '" + dateForQuery + "'";
    } else if (resumeType == 3 || resumeType == 1) {
	      // byPeriod takes the item and discount rows of the current report period
	      // (ws.sd.reportPeriod); otherwise only rows stamped since today's midnight count. Both
	      // skip label types 9 and 14 and voided lines. Discounts come only from rows with a
	      // reward type other than 311 and a negative n0_prom_id.
	      if (byPeriod) {
	        query = "SELECT item.sz_item_ref_no AS code, item.sz_description AS descr, item.n2_amount_price AS price, item.n0_quantity AS qty, item.n0_weight as weight, item.n0_uom_code AS n0_unit_type, (SELECT COALESCE(SUM(n2_perc_off_amount),0) + COALESCE(SUM(n2_allowance),0) FROM rdb_log_discount WHERE n0_terminal_no = TTTT AND n0_unique_str_no = SSSS AND n0_xact_no = XXXX AND dt_period_no = '" + 
	          ws.sd.reportPeriod + "' AND" + 
	          " item.n0_item_id = n0_item_id_from AND" + 
	          " rdb_log_discount.n0_reward_type <> 311 AND" + 
	          " n0_prom_id < 0) AS discount," + 
	          " (SELECT COALESCE(n0_perc_off, 0) FROM rdb_log_discount WHERE" + 
	          " n0_terminal_no = TTTT AND n0_unique_str_no = SSSS AND n0_xact_no = XXXX AND" + 
	          " n0_reward_type <> 311 AND n0_prom_id < 0 AND dt_time_stamp >= date_trunc('day', now())" + 
	          " AND item.n0_item_id = n0_item_id_from) AS percoff," + 
	          " false AS voided," + 
	          " (SELECT CASE WHEN bl_return = 0 THEN false ELSE true END) AS refund," + 
	          " item.n0_department_no AS dept," + 
	          " item.n0_tax_code AS vat," + 
	          " (SELECT CASE WHEN item.bl_price_req = 0 THEN false ELSE true END) AS pricereq," + 
	          " (SELECT CASE WHEN item.bl_weight_itm = 0 THEN false ELSE true END) AS weightflg," + 
	          " (SELECT CASE WHEN item.bl_allow_tot_prom = 0 THEN false ELSE true END) AS discountable," + 
	          " (SELECT CASE WHEN item.bl_not_refundable = 0 THEN false ELSE true END) AS notrefundable," + 
	          " (SELECT CASE WHEN item.bl_department = 0 THEN false ELSE TRUE END) AS bl_department," + 
	          " item.n2_orig_price AS origPrice," + 
	          " item.n0_reason_code AS n0reasonCode," + 
	          " item.n0_tax_code AS vatCode" + 
	          " FROM rdb_log_item item WHERE" + 
	          " item.n0_unique_str_no = SSSS AND" + 
	          " item.n0_terminal_no = TTTT AND" + 
	          " item.n0_xact_no = XXXX AND" + 
	          " item.n0_label_type NOT IN (" + 9 + 
	          "," + 14 + ") AND " + 
	          " item.dt_period_no = '" + ws.sd.reportPeriod + "' AND" + 
	          " item.bl_voided = 0" + 
	          " ORDER BY item.n0_sequence_no";
      } else {
	        query = "SELECT item.sz_item_ref_no AS code, item.sz_description AS descr, item.n2_amount_price AS price, item.n0_quantity AS qty, item.n0_weight as weight, item.n0_uom_code AS n0_unit_type, (SELECT COALESCE(SUM(n2_perc_off_amount),0)+COALESCE(SUM(n2_allowance),0) FROM rdb_log_discount WHERE  n0_terminal_no = TTTT AND  n0_unique_str_no = SSSS AND n0_xact_no = XXXX AND n0_reward_type <> 311 AND n0_prom_id < 0 AND dt_time_stamp >= date_trunc('day', now()) AND item.n0_item_id = n0_item_id_from) AS discount, (SELECT COALESCE(n0_perc_off, 0) FROM rdb_log_discount WHERE n0_terminal_no = TTTT AND n0_unique_str_no = SSSS AND n0_xact_no = XXXX AND n0_reward_type <> 311 AND n0_prom_id < 0 AND dt_time_stamp >= date_trunc('day', now()) AND item.n0_item_id = n0_item_id_from) as percoff, false AS voided, (SELECT CASE WHEN item.bl_return = 0 THEN false ELSE true END) AS refund, item.n0_department_no AS dept, item.n0_tax_rate AS vat, (SELECT CASE WHEN item.bl_price_req = 0 THEN false ELSE true END) AS pricereq, (SELECT CASE WHEN item.bl_weight_itm = 0 THEN false ELSE true END) AS weightflg, (SELECT CASE WHEN item.bl_allow_tot_prom = 0 THEN false ELSE true END) AS discountable, (SELECT CASE WHEN item.bl_not_refundable = 0 THEN false ELSE true END) AS notrefundable, (SELECT CASE WHEN item.bl_department = 0 THEN false ELSE TRUE END) AS bl_department, item.n2_orig_price AS origprice,  item.n0_reason_code AS n0reasonCode,  item.n0_tax_code AS vatcode FROM rdb_log_item item WHERE item.n0_label_type NOT IN (9,14) AND  item.n0_unique_str_no = SSSS AND  item.n0_terminal_no = TTTT AND item.n0_xact_no = XXXX  AND item.dt_time_stamp >= " +
	        		
	        date + " AND" + 
	          " item.bl_voided = 0" + 
	          " ORDER BY item.n0_sequence_no ";
      } 
    } 
	    // The same markers are filled in the main query here and, for type 2, in the refunded
	    // query below.
	    query = query.replaceAll("SSSS", store);
	    query = query.replaceAll("TTTT", pos);
	    query = query.replaceAll("XXXX", xact);
	    Plu[] pluRefundedArray = null;
	    if (resumeType == 2) {
	      query_refunded = query_refunded.replaceAll("SSSS", store);
	      query_refunded = query_refunded.replaceAll("TTTT", pos);
	      query_refunded = query_refunded.replaceAll("XXXX", xact);
	      SamMain.logger.info(">>EXECUTING REFUND QUERY: " + query_refunded);
	      String q_result = SendYB.execute(1008, query_refunded, ws);
	      SamMain.logger.info("------ Already REFUNDED items ------ Start");
	      SamMain.logger.info("RESULT: " + q_result);
	      SamMain.logger.info("------ Already REFUNDED items ------ End");
	      // A failed refunded query leaves pluRefundedArray null, so every line is offered in
	      // full. A reply that decodes to null raises error 0009 and stops the resume.
	      if (BaseElvis.isQueryResultOk(q_result)) {
	        pluRefundedArray = BaseElvis.gson.fromJson(q_result, Plu[].class);
	        if (pluRefundedArray == null) {
	          ws.errorManager.exec("SAM", "0009", ws);
	          return;
          } 
      } 
    } 
	    SamMain.logger.info(">>RETRIEVE Items of the Original Transaction: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.info("------ Original Transaction items ------ Start");
	    SamMain.logger.info("RESULT: " + q_result);
	    SamMain.logger.info("------ Original Transaction items ------ End");
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      Plu[] pluArray = BaseElvis.gson.fromJson(q_result, Plu[].class);
	      // setResumeInProgress brackets the type 3 selling loop and is set back after it.
	      if (resumeType == 3)
	        ws.sellItem.setResumeInProgress(true); 
	      // refundable starts at the number of lines and drops by one for each line found fully
	      // refunded; afterwards it decides allItemsRefunded.
	      refundable = pluArray.length;
	      boolean isDepartment = false;
	      // checkPaybackCard receives the SQL text for today's midnight, not a quoted date.
	      if (resumeType == 3 && Parms.bPaybackActive)
	        checkPaybackCard(store, pos, xact, date, ws); 
	      this.firstTime = true;
	      if (resumeType == 3) {
	        SamMain.logger.info("Get Customer Details for RESUMED transaction. Store:" + store + " pos:" + pos + " xact:" + xact + " Date:" + date);
	        ws.customerLookup.lookup(lookupCustomerCode(store, pos, xact, date, ws));
          } 
	      // Return points from any earlier resume are cleared, so only this transaction's points
	      // are collected by getAllReturnedPointsByCampaign.
	      ws.T_Manager.elvisReturnPoints.clear();
	      for (int i = 0; i < pluArray.length && 
	        pluArray[i] != null; i++) {
	        pluArray[i].code = pluArray[i].code.trim();
	        if (resumeType == 3)
	          if (pluArray[i].bl_department) {
	            pluArray[i].itemType = 7;
            } else {
	            pluArray[i].itemType = 0;
            }  
	        if (resumeType == 1) {
	          if (pluArray[i].refund)
	            ws.T_Manager.setOfflineRefundXct(true); 
	          showItemDetails(i, pluArray[i], ws);
          } else {
	          if (resumeType == 3) {
	            // Trigger voucher codes are handled there and are not sold again as items.
	            if (checkIfResumedCodeIsATrigger(pluArray[i].code, ws))
	              continue; 
	            isDepartment = (pluArray[i].itemType == 7);
	            SamMain.logger.info("Resuming [" + pluArray[i].code + "]  type " + pluArray[i].itemType + " is department? " + isDepartment);
	            // The stored weight is handed to sellItem before the line is sold.
	            ws.sellItem.setResumedWeight(pluArray[i].weight);
	            String barcodeType = ws.barManager.getBarcodeType(pluArray[i].code);
	            if (barcodeType != null && (
	              barcodeType.equalsIgnoreCase("$BOLLONE$") || 
	              barcodeType.equalsIgnoreCase("$CARTOLINASCONTI$"))) {
	              SamMain.logger.info("Barcode: " + pluArray[i].code + " is type: " + barcodeType);
	              ws.sellItem.sellCartolina(barcodeType, pluArray[i].code, ws);
	              continue;
              } 
	            // sellItem.execute returns the line index or -1. The index is passed to the
	            // quantity, price and discount updates, and pluArray[itemInd - 1] is the line it
	            // just created.
	            int itemInd = ws.sellItem.execute(pluArray[i].code, pluArray[i].qty, isDepartment, false, false, false, ws);
	            if (itemInd == -1) {
	              SamMain.logger.warning("ATTENTION error resuming item code [" + pluArray[i].code + "] not inserted into new receipt!");
	              continue;
              } 
	            if (pluArray[i].qty != 1)
	              ws.T_Manager.updateItemQty(itemInd, pluArray[i].qty, ws); 
	            // A price that differs from what the sale produced is put back with the original
	            // line's reason code; a stored 199 against a current 249 sets 199.
	            if (pluArray[i].price != (ws.T_Manager.pluArray[itemInd - 1]).price)
	              ws.T_Manager.updateItemPrice(itemInd, pluArray[i].n0reasonCode, "" + pluArray[i].price, ws); 
	            // A zero percoff means an amount discount, otherwise the percentage is put back.
	            // Both reach the new line through updateManualDiscount.
	            if (pluArray[i].discount != 0)
	              if (pluArray[i].percoff == 0) {
	                ws.T_Manager.setManualDiscAmt(pluArray[i].discount);
	                ws.T_Manager.updateManualDiscount(itemInd, -1, ws);
                } else {
	                ws.T_Manager.setManualDiscPerc(pluArray[i].percoff);
	                ws.T_Manager.updateManualDiscount(itemInd, -1, ws);
                }  
            } else if (resumeType == 2) {
	            // Type 14 lines are never listed for refund.
	            if (pluArray[i].itemType == 14)
	              continue; 
	            SamMain.logger.info("Loop to Find items already returned (" + i + ") type " + pluArray[i].itemType);
	            if (pluRefundedArray != null) {
	              for (int ii = 0; ii < pluRefundedArray.length && 
	                pluRefundedArray[ii] != null; ii++) {
	                SamMain.logger.info("Compare " + pluArray[i].code + " vs " + pluRefundedArray[ii].code.trim() + " prc " + pluArray[i].price + " vs " + pluRefundedArray[ii].price + " qty " + pluArray[i].qty + " vs " + pluRefundedArray[ii].qty + " dsc " + pluArray[i].discount + " vs " + pluRefundedArray[ii].discount + " id " + pluArray[i].itemidforreturn + " vs " + pluRefundedArray[ii].returneditemid);                
	                // An earlier refund matches on trimmed code, price and original item id. If it
	                // covered the whole quantity, the line is dropped. If it covered more than
	                // this line, the line is dropped and the rest of the refunded quantity stays
	                // for later lines. If it covered less, quantity and discount are reduced,
	                // scanning goes on and the line is offered; 5 sold with 100 off and 2 refunded
	                // with 40 off leaves 3 with 60 off.
	                if (pluArray[i].code.trim().equalsIgnoreCase(pluRefundedArray[ii].code.trim()) && pluArray[i].price == pluRefundedArray[ii].price && 
	                  pluArray[i].itemidforreturn == pluRefundedArray[ii].returneditemid) {
	                  int qtyAlreadyRet = pluRefundedArray[ii].qty;
	                  int discAlreadyReturned = pluRefundedArray[ii].discount;
	                  int qtySold = pluArray[i].qty;
	                  if (qtySold == qtyAlreadyRet) {
	                    // In this case and the next, a single discounted unit whose refund carried
	                    // no discount is not treated as refunded, so it is still offered.
	                    if (qtySold == 1 && pluRefundedArray[ii].discount == 0 && pluArray[i].discount > 0)
	                      break; 
	                    SamMain.logger.info("Discard item " + pluArray[i].code + " since already refunded");
	                    // Blanking the code keeps this refunded entry from matching another line.
	                    pluRefundedArray[ii].code = " ";
	                    refundable--;
	                    skip_this = true;
	                    break;
                  } 
	                  if (qtySold < qtyAlreadyRet) {
	                    if (qtySold == 1 && pluRefundedArray[ii].discount == 0 && pluArray[i].discount > 0)
	                      break; 
	                    pluRefundedArray[ii].qty -= qtySold;
	                    refundable--;
	                    skip_this = true;
	                    SamMain.logger.info("Discard item " + pluArray[i].code + " since already refunded and decrease refunded qty " + pluRefundedArray[ii].qty);
	                    break;
                  } 
	                  pluArray[i].qty -= qtyAlreadyRet;
	                  pluArray[i].discount -= discAlreadyReturned;
	                  pluRefundedArray[ii].code = " ";
	                  SamMain.logger.info("--> For item " + pluArray[i].code + " already refunded qty " + qtyAlreadyRet + " discount " + discAlreadyReturned);
                } 
              } 
              } 
            } 
	          // skip_this is reset here so the next line starts clear.
	          if (skip_this) {
	            skip_this = false;
	            continue;
              } 
	          // Lines that earned points load their returned points per campaign into
	          // elvisReturnPoints, keyed by itemidforreturn.
	          if (pluArray[i].points != 0)
	            getAllReturnedPointsByCampaign(pluArray[i].itemidforreturn, store, pos, xact, dateForQuery, ws); 
	          // Type 3 lines also reach this call after being sold, so they are listed as well;
	          // lines skipped by continue are not.
	          showItemDetails(i, pluArray[i], ws);
            } 
      } 
	      if (resumeType == 2) {
	        // Type 2 keeps all discount rows of the original timestamp for the refund, and sets
	        // allItemsRefunded when no line is left.
	        this.allDiscRecForRefund = getAllDiscountsForRefund(store, pos, xact, dateForQuery, ws);
	        if (refundable > 0) {
	          this.allItemsRefunded = false;
        } else {
	          this.allItemsRefunded = true;
          } 
      } 
	      if (resumeType == 3)
	        ws.sellItem.setResumeInProgress(false); 
	      if (resumeType == 2) {
	        // The array passed on still contains the dropped lines, and partly refunded ones
	        // already have reduced quantities and discounts.
	        ws.T_Manager.setResumePluArray(pluArray);
        } else {
	        // Types 1 and 3 push the balance due with sendSyncTotalToPim.
	        ws.pim.hp.sendSyncTotalToPim(ws.T_Manager.getBalanceDue());
        } 
    } else {
	      SamMain.logger.severe("Error decoding query result for resume. Resume process terminated!");
    } 
  }
  
  /**
   * Returns every rdb_log_discount row of the transaction at its exact timestamp. It returns null
   * when the query fails or the reply decodes to null.
   */
  private Rdb_log_disc_for_ref[] getAllDiscountsForRefund(String store, String pos, String xact, String date, Sam_2 ws) {
	    String query = "SELECT * FROM rdb_log_discount WHERE n0_terminal_no = " + pos + " AND n0_unique_str_no =" + store + " AND n0_xact_no = " + xact + " AND rdb_log_discount.dt_time_stamp = '" + date + "'";
	    SamMain.logger.info(">>EXECUTING: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.fine("RESULT: " + q_result + "<end>");
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      Rdb_log_disc_for_ref[] logDisc = BaseElvis.gson.fromJson(q_result, Rdb_log_disc_for_ref[].class);
	      if (logDisc == null) {
	        SamMain.logger.warning("Error decoding query result: " + q_result);
	        return null;
        } 
	      SamMain.logger.info("Found " + logDisc.length + " discount records");
	      return logDisc;
    } 
	    SamMain.logger.info("No discount records found for refund xact " + xact);
	    return null;
  }
  
  /**
   * Reads the reward type 311 rows of one returned item and puts each campaign, initiative and
   * points entry into elvisReturnPoints under the item id.
   */
  private void getAllReturnedPointsByCampaign(int itemIdForReturn, String store, String pos, String xact, String date, Sam_2 ws) {
	    String query = "SELECT n0_prom_camp_to as campaign, n0_initiative_id as initiative, n2_allowance as points FROM rdb_log_discount WHERE n0_terminal_no = " + pos + " AND" + " n0_unique_str_no =" + store + " AND" + " n0_xact_no = " + xact + " AND" + " rdb_log_discount.dt_time_stamp = '" + date + "' AND" + " rdb_log_discount.n0_item_id_from = " + itemIdForReturn + " AND" + " rdb_log_discount.n0_reward_type = 311";
	    SamMain.logger.info(">>EXECUTING: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.info("RESULT: " + q_result + "<end>");
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      ReturnPoints[] points = BaseElvis.gson.fromJson(q_result, ReturnPoints[].class);
	      for (int i = 0; i < points.length; i++)
	        ws.T_Manager.elvisReturnPoints.put(Integer.valueOf(itemIdForReturn), points[i]); 
    } 
  }
  
  /**
   * Returns true when the code was handled here and must not be sold as a normal line. Trigger
   * vouchers are sold with sellTriggerVoucher; the ask-age variant first appends the age as three
   * digits, so age 7 adds 007, and a -1 from the age prompt drops the line. A basket trigger
   * voucher is sold with sellTriggerVoucher4Basket, but false is returned, so the code is still
   * sold as an item afterwards.
   */
  private boolean checkIfResumedCodeIsATrigger(String code, Sam_2 ws) {
	    String barcodeType = ws.barManager.getBarcodeType(code);
	    if (barcodeType == null)
	      return false; 
	    if (barcodeType.equalsIgnoreCase("$TRIGGER_VOUCHER$") || barcodeType.equalsIgnoreCase("$TRG_VOUCHER_ASK_AGE$")) {
	      SamMain.logger.info("Found " + barcodeType + " while resuming.");
	      if (barcodeType.equalsIgnoreCase("$TRG_VOUCHER_ASK_AGE$")) {
	        int age = 0;
	        AskAge askAge = new AskAge();
	        age = askAge.execute(ws);
	        if (age == -1)
	          return true; 
	        code = String.valueOf(code) + String.format("%03d", new Object[] { Integer.valueOf(age) });
          } 
	      ws.sellItem.sellTriggerVoucher(code, ws);
	      return true;
    } 
	    if (barcodeType.equalsIgnoreCase("$TRIGGER_VOUCHER_4BASKET$"))
	      ws.sellItem.sellTriggerVoucher4Basket(code, ws); 
	    return false;
  }
  
  /**
   * Reads the alert log of the resumed transaction since the given date. On an OK result it stores
   * the log as the payback code and shows it in a CUSTOMER message. date is inserted unquoted, so
   * it must be an SQL expression like the one resume passes.
   */
  private void checkPaybackCard(String store, String pos, String xact, String date, Sam_2 ws) {
	    String szQuery = "SELECT sz_alert_log FROM rdb_log_alert WHERE rdb_log_alert.n0_unique_str_no = " + store + " AND rdb_log_alert.n0_terminal_no = " + pos + " AND rdb_log_alert.n0_xact_no = " + xact + " AND rdb_log_alert.dt_time_stamp >= " + date;
	    BaseElvis.logger.info("Query for payback: " + szQuery);
	    String q_result = SendYB.execute(1009, szQuery, ws);
	    SamMain.logger.info("RESULT: " + q_result + "<end>");
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      ws.payback.setPayBackCode(q_result);
	      ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("Val", "Payback " + ws.payback.getPayBackCode()) }), null, null, 0, ws);
    } 
  }
  
  /**
   * Sends one line of the item list. A column header row at index 0 goes first when i is 0 or on
   * the first call after firstTime was set. Rows use index i + 1, so lines skipped during a refund
   * leave gaps in the numbering.
   */
  public void showItemDetails(int i, Plu plu, Sam_2 ws) {
	    String lCurrency = ws.formatCurrency.getFormatted(plu.price);
	    String lDiscount = ws.formatCurrency.getFormatted(plu.discount);
	    if (i == 0 || this.firstTime) {
	      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("index", 0), new ParmVal("label1", "|"), new ParmVal("data1", ws.lh.getMsg(51565, 0)), new ParmVal("label2", "|"), new ParmVal("data2", "DESCR"), new ParmVal("label3", "|"), new ParmVal("data3", ws.lh.getMsg(51589, 0)), new ParmVal("label4", "|"), new ParmVal("data4", "QTY"), new ParmVal("label5", "|"), new ParmVal("data5", "DISC") });
	      ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
	      this.firstTime = false;
    } 
	    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("index", i + 1), new ParmVal("Title", ws.lh.getMsg(50241, 0)), new ParmVal("Label", "LABEL"), new ParmVal("label1", "|"), new ParmVal("data1", plu.code.trim()), new ParmVal("label2", "|"), new ParmVal("data2", plu.descr), new ParmVal("label3", "|"), new ParmVal("data3", lCurrency), new ParmVal("label4", "|"), new ParmVal("data4", (new StringBuilder()).append(plu.qty).toString()), new ParmVal("label5", "|"), new ParmVal("data5", lDiscount) });
	    ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
  }
  
  /**
   * Lists suspended sales of this store that ended today, match the operator's training mode and
   * are not recorded in rdb_log_resumed. In home-delivery mode only rows with an order number are
   * taken, otherwise only rows without one. A pendingOrderArray replaces that condition with an IN
   * list, so orders A and B give sz_cpn_ord_no IN ( 'A','B').
   */
  private TransactionList[] transactionLookup(StringObj[] pendingOrderArray, Sam_2 ws) throws RemoteException {
	    String where4order = null;
	    if (ws.isHomeDeliveryTypeLogo(ws)) {
	      where4order = " (sz_cpn_ord_no IS NOT NULL ) ";
    } else {
	      where4order = " (sz_cpn_ord_no IS NULL or sz_cpn_ord_no = '') ";
    } 
	    // pos shows the device number when bl_show_device_number is set and the terminal id
	    // otherwise. deviceid is always the terminal id, which is why callers resume with
	    // deviceid.
	    String terminalNumber = ws.deviceOptions.bl_show_device_number ? " (SELECT n0_device_number FROM system.devices WHERE n0_device_id = n0_terminal_no) AS pos, " : "n0_terminal_no AS pos,";
	    SamMain.logger.info("Retrieve suspended transactions.....");
	    if (pendingOrderArray != null) {
	      for (int i = 0; i < pendingOrderArray.length; i++) {
	        if (i == 0) {
	          where4order = " sz_cpn_ord_no IN ( ";
        } else {
	          where4order = String.valueOf(where4order) + ",";
          } 
	        where4order = String.valueOf(where4order) + "'" + escapeSql(pendingOrderArray[i].val) + "'";
      } 
	      where4order = String.valueOf(where4order) + ")";
    } 
	    // The end time is cast to text so InitTransactionList can parse it with yyyy-MM-dd
	    // HH:mm:ss. SimpleDateFormat.parse reads from the start and ignores trailing text such as
	    // fractions of a second.
	    String query = "SELECT dt_time_stamp_end::character varying  AS timestamp," + terminalNumber + " n0_unique_str_no AS store," + 
	      " n0_xact_no AS xactnumber," + 
	      " n0_operator_no AS operator," + 
	      " n2_amount_price AS total," + 
	      " sz_cpn_ord_no," + 
	      " n0_terminal_no AS deviceid" + 
	      " FROM rdb_log p" + 
	      " WHERE " + where4order + 
	      " AND p.bl_suspended = 1" + 
	      " AND p.bl_training = " + 
	      (ws.operatorLogIn.training.equalsIgnoreCase("test") ? "1" : "0") + " AND date_trunc('day',p.dt_time_stamp_end) = date_trunc('day', now())" + 
	      " AND p.n0_unique_str_no = " + ws.Store_id + 
	      " AND p.n0_xact_no NOT IN (SELECT ori_n0_xact_no from rdb_log_resumed WHERE" + 
	      " p.dt_time_stamp_end = ori_dt_time_stamp" + 
	      " AND p.n0_terminal_no = ori_n0_terminal_no " + 
	      " AND p.n0_unique_str_no = ori_n0_unique_str_no)" + 
	      " ORDER BY dt_time_stamp_end";
	    SamMain.logger.info(">>EXECUTING: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.info("RESULT: " + q_result + "<end>");
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      TransactionList[] TransArray = BaseElvis.gson.fromJson(q_result, TransactionList[].class);
	      return TransArray;
    } 
	    return null;
  }
  
  /**
   * Finds one suspended sale from a 20-character code laid out as SSSSSPPPPPXXXXYYMMDD (store,
   * terminal, transaction, day). It applies the same filters as transactionLookup, plus the exact
   * store, terminal and transaction and an end time after the start of the decoded day, and
   * returns the first row. Other lengths get a dialog and null.
   */
  private TransactionList specificTransactionLookup(String getInputResponse, Sam_2 ws) throws RemoteException {
	    int returnStore;
	    Date date = null;
	    String where4order = null;
	    if (getInputResponse.length() != 20) {
	      ws.dialogMsg(ws.lh.getMsg(31, 0), String.valueOf(ws.lh.getMsg(51378, 0)) + getInputResponse + ws.lh.getMsg(51379, 0), "notfound.png");
	      SamMain.logger.warning("REFUND Transaction input code <" + getInputResponse + "> not valid! Length is " + getInputResponse.length());
	      return null;
    }
	    // The parts are parsed as integers, so leading zeros are dropped and 00012 becomes 12.
	    returnStore = Integer.parseInt(getInputResponse.substring(0, 5));
	    int returnDeviceId = Integer.parseInt(getInputResponse.substring(5, 10));
	    int returnXactNumber = Integer.parseInt(getInputResponse.substring(10, 14));
	    String y = "20" + getInputResponse.substring(14, 16);
	    String m = getInputResponse.substring(16, 18);
	    String d = getInputResponse.substring(18, 20);
	    String timestamp = String.valueOf(y) + "-" + m + "-" + d;
	    if (ws.isHomeDeliveryTypeLogo(ws)) {
	      where4order = " (sz_cpn_ord_no IS NOT NULL ) ";
    } else {
	      where4order = " (sz_cpn_ord_no IS NULL or sz_cpn_ord_no = '') ";
    } 
	    String terminalNumber = ws.deviceOptions.bl_show_device_number ? " (SELECT n0_device_number FROM system.devices WHERE n0_device_id = n0_terminal_no) AS pos, " : "n0_terminal_no AS pos,";
	    SamMain.logger.info("Retrieve suspended transactions.....");
	    String query = "SELECT dt_time_stamp_end::character varying  AS timestamp," + terminalNumber + " n0_unique_str_no AS store," + 
	      " n0_xact_no AS xactnumber," + 
	      " n0_operator_no AS operator," + 
	      " n2_amount_price AS total," + 
	      " sz_cpn_ord_no," + 
	      " n0_terminal_no AS deviceid" + 
	      " FROM rdb_log p" + 
	      " WHERE " + where4order + 
	      " AND p.bl_suspended = 1" + 
	      " AND p.bl_training = " + 
	      (ws.operatorLogIn.training.equalsIgnoreCase("test") ? "1" : "0") + " AND date_trunc('day',p.dt_time_stamp_end) = date_trunc('day', now())" + 
	      " AND p.n0_unique_str_no = " + returnStore + 
	      " AND p.n0_xact_no = " + returnXactNumber + 
	      " AND p.n0_terminal_no = " + returnDeviceId + 
	      " AND p.dt_time_stamp_end >  '" + timestamp + "'" + 
	      " AND p.n0_xact_no NOT IN (SELECT ori_n0_xact_no from rdb_log_resumed WHERE" + 
	      " p.dt_time_stamp_end = ori_dt_time_stamp" + 
	      " AND p.n0_terminal_no = ori_n0_terminal_no " + 
	      " AND p.n0_unique_str_no = ori_n0_unique_str_no)" + 
	      " ORDER BY dt_time_stamp_end";
	    SamMain.logger.info(">>EXECUTING: " + query);
	    String q_result = SendYB.execute(1008, query, ws);
	    SamMain.logger.info("RESULT: " + q_result + "<end>");
	    if (BaseElvis.isQueryResultOk(q_result)) {
	      // Only the first row is returned.
	      TransactionList[] TransArray = BaseElvis.gson.fromJson(q_result, TransactionList[].class);
	      TransactionList returnTrans = new TransactionList();
	      returnTrans = TransArray[0];
	      return returnTrans;
    } 
	    return null;
  }
  
  /**
   * Fills TransArray through transactionLookup and returns one TenderData per row for the GUI
   * list, with the id equal to the row's position so a chosen id indexes TransArray. The label
   * names the order number in home-delivery mode, otherwise the transaction and terminal, plus the
   * end time as HH:mm:ss. The amount is the trimmed total parsed as an integer. It returns null
   * when the lookup failed.
   */
  private Object[] InitTransactionList(StringObj[] pendingOrderArray, Sam_2 ws) throws RemoteException {
	    ArrayList<Object> transactions = new ArrayList<Object>();
	    this.TransArray = transactionLookup(pendingOrderArray, ws);
	    if (this.TransArray == null)
	      return null; 
	    for (int i = 0; i < this.TransArray.length; i++) {
	      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	      Date parsedDate = null;
        try {
	        parsedDate = dateFormat.parse(this.TransArray[i].timestamp);
        } catch (ParseException e) {
	        SamMain.logger.logException(e);
        } 
	      Long prova = Long.valueOf(parsedDate.getTime());
	      Date dd = new Date(prova.longValue());
	      SimpleDateFormat dateFormatH = new SimpleDateFormat("HH:mm:ss");
	      String hhmmss = dateFormatH.format(dd);
	      String tmp = "";
	      if (ws.isHomeDeliveryTypeLogo(ws)) {
	        tmp = "Numero Ordine: " + this.TransArray[i].sz_cpn_ord_no + " delle " + hhmmss + " Totale: ";
        } else {
	        tmp = "Trans. " + this.TransArray[i].xactnumber + " Pos: " + this.TransArray[i].pos + " delle " + hhmmss + " Totale: ";
        } 
	      int amt = Integer.parseInt(this.TransArray[i].total.trim());
	      SamMain.logger.info("Suspended Transaction List ind " + i + "] details: " + tmp + " " + amt);
	      transactions.add(new TenderData(i, tmp, amt, "print-icon.png", false));
    } 
	    return transactions.toArray();
  }
  
  /**
   * Loads the suspended rows for the given order numbers and recalls each one through orderRecall
   * with its own number, so each order goes through the same sales bridge check, item lookup and
   * selling steps. A RemoteException while loading stops here; one while recalling is only logged,
   * and the next order follows.
   */
  private void getAllPendingOrders(StringObj[] pendingOrderArray, Sam_2 ws) {
	    try {
	      InitTransactionList(pendingOrderArray, ws);
    } catch (RemoteException e1) {
	      MainElvis.logger.logException(e1);
	      SamMain.logger.severe("Failed to load pending orders");
	      return;
    } 
	    if (this.TransArray == null)
	      return; 
	    for (int e = 0; e < this.TransArray.length; e++) {
        try {
	        orderRecall(this.TransArray[e].sz_cpn_ord_no, false, false, ws);
        } catch (RemoteException e1) {
	        SamMain.logger.severe("Failed to recall order " + this.TransArray[e].sz_cpn_ord_no);
        } 
    } 
  }
  
  /**
   * Shows the orders for the given numbers in a payment-style dialog and returns the order number
   * of the chosen row. It returns null when loading fails, nothing is found or the operator
   * cancels.
   */
  String getSingleOrderFromTheList(StringObj[] pendingOrderArray, Sam_2 ws) {
	    Object[] transArray = null;
	    try {
	      transArray = InitTransactionList(pendingOrderArray, ws);
    } catch (RemoteException e1) {
	      MainElvis.logger.logException(e1);
	      SamMain.logger.info("Init transaction ERROR");
	      return null;
    } 
	    if (transArray == null) {
	      ws.errorManager.setTicket("sam", ws.lh.getMsg(50240, 0));
	      ws.errorManager.exec("SAM", "0002", ws);
	      return null;
    } 
	    if (transArray.length == 0) {
	      ws.errorManager.setTicket("sam", "Orrendo baco in agguato");
	      ws.errorManager.exec("SAM", "0002", ws);
	      return null;
    } 
	    JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(transArray, MainElvis.logger);
	    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("Title", ws.lh.getMsg(76, 0)), new ParmVal("Info1", String.valueOf(ws.lh.getMsg(77, 0)) + " " + transArray.length + " " + ws.lh.getMsg(78, 0)), new ParmVal("Info2", ws.lh.getMsg(79, 0)), new ParmVal("IsResume", true), new ParmVal("Button", ws.lh.getMsg(28, 0)), new ParmVal("Callback", "RESUMEID"), new ParmVal("Tenders", pArray) });
	    String s = ws.jsonFactory.Build("SAM", "GUI", "PAYMENT_DIALOG_OPEN", " ", " ", 0, parm);
	    try {
	      ws.sendMessageJs(s);
      } catch (IOException e) {
	      SamMain.logger.logException(e);
      } 
	    // The returned id is the TenderData index, that is, a position in TransArray; -1 means
	    // cancel.
	    int id = Integer.parseInt(ws.waitSync.execute("ID_SELECTED", true));
	    ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);
	    if (id == -1)
	      return null; 
	    return this.TransArray[id].sz_cpn_ord_no;
  }
  
  /**
   * Finds today's suspended sales of this store for one room/table number that are not recorded in
   * rdb_log_resumed. With checkOnly it only reports whether the query gave an OK result (1) or not
   * (0). Otherwise it lists them, cleans the cart, resumes the chosen one with resumeType 3 and
   * records it with setResumedComanda. It returns 0 on failure or cancel and 1 once a row was
   * chosen.
   */
  public int resumeComanda(int roomTable, boolean checkOnly, Sam_2 ws) {
	    ArrayList<Object> comande = new ArrayList<Object>();
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    SimpleDateFormat dateFormatH = new SimpleDateFormat("HH:mm:ss");
	    Date parsedDate = null;
	    // coalesce turns a missing rdb_log_resumed row into 0, so the <> test passes for any sale
	    // never resumed.
	    String query = "SELECT dt_time_stamp_end AS timestamp, n0_terminal_no AS pos, n0_unique_str_no AS store, n0_xact_no AS xactnumber, n0_operator_no AS operator, n2_amount_price AS total, n0_table FROM rdb_log p WHERE n0_table = " + roomTable + " AND p.n0_unique_str_no = " + ws.Store_id + " AND p.bl_suspended = 1" + " AND p.dt_time_stamp_end > date_trunc('day', now()) " + " AND p.n0_xact_no <> coalesce(" + "  (SELECT ori_n0_xact_no FROM rdb_log_resumed WHERE" + "  p.dt_time_stamp_end = ori_dt_time_stamp AND" + "  p.n0_operator_no = ori_n0_operator_no AND" + "  p.n0_terminal_no = ori_n0_terminal_no AND" + "  p.n0_xact_no = ori_n0_xact_no AND" + "  p.n0_unique_str_no = ori_n0_unique_str_no LIMIT 1), 0)" + 
	      " ORDER BY dt_time_stamp_end";
	    SamMain.logger.info("Executing: " + query);
	    String q_result = SendYB.execute(1003, query, ws);
	    SamMain.logger.info("RESULT: " + q_result + "<end>");
	    if (!BaseElvis.isQueryResultOk(q_result))
	      return 0; 
	    if (checkOnly)
	      return 1; 
	    ComandaList[] comandaArray = BaseElvis.gson.fromJson(q_result, ComandaList[].class);
	    int idx = 0;
    ComandaList[] lists;
    int length = (lists = comandaArray).length;
	    for (int i = 0; i < length; i++) {
	      ComandaList c = lists[i];
        try {
	        // The pattern expects the T separator of the end time, which is not cast to text here.
	        parsedDate = dateFormat.parse(c.timestamp);
        } catch (ParseException e) {
	        SamMain.logger.logException(e);
        } 
	      Long timeOnly = Long.valueOf(parsedDate.getTime());
	      Date dd = new Date(timeOnly.longValue());
	      String hhmmss = dateFormatH.format(dd);
	      // n0_table holds room and table together, so 2015 shows as room 2, table 15.
	      String tmp = String.valueOf(hhmmss) + " Trans " + c.xactnumber + " Sala " + (Integer.parseInt(c.n0_table) / 1000) + " Tavolo " + (Integer.parseInt(c.n0_table) % 1000) + " Totale ";
	      int amt = Integer.parseInt(c.total.trim());
	      comande.add(new TenderData(idx++, tmp, amt, "print-icon.png", false));
    } 
	    JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(comande.toArray(), MainElvis.logger);
	    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal[] { new ParmVal("Title", ws.lh.getMsg(50242, 0)), new ParmVal("Info1", ws.lh.getMsg(50243, 0)), new ParmVal("Button", ws.lh.getMsg(28, 0)), new ParmVal("Callback", "COMANDA_RESUMED"), new ParmVal("Tenders", pArray) });
	    String s = ws.jsonFactory.Build("SAM", "GUI", "PAYMENT_DIALOG_OPEN", " ", " ", 0, parm);
	    try {
	      ws.sendMessageJs(s);
      } catch (IOException e) {
	      SamMain.logger.logException(e);
      } 
	    // id indexes comandaArray, since the TenderData ids were numbered in the same order; -1
	    // cancels.
	    int id = Integer.parseInt(ws.waitSync.execute("ID_SELECTED", true));
	    ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);
	    if (id == -1)
	      return 0; 
	    // The cart is emptied before the chosen table's lines are resumed into it.
	    ws.T_Manager.cleanCart(false, false, ws);
        try {
	      resume(comandaArray[id].store, comandaArray[id].pos, comandaArray[id].xactnumber, 3, null, false, ws);
	      ws.T_Manager.setResumedComanda(comandaArray[id]);
        } catch (RemoteException e) {
	        SamMain.logger.logException(e);
        } 
	    return 1;
  }
  
  /**
   * Runs the same query as resumeComanda and returns 1 for an OK result and 0 otherwise, without
   * decoding the rows.
   */
  public int checkComanda(int roomTable, BaseElvis ws) {
	    String query = "SELECT dt_time_stamp_end AS timestamp, n0_terminal_no AS pos, n0_unique_str_no AS store, n0_xact_no AS xactnumber, n0_operator_no AS operator, n2_amount_price AS total, n0_table FROM rdb_log p WHERE n0_table = " + roomTable + " AND p.n0_unique_str_no = " + ws.Store_id + " AND p.bl_suspended = 1" + " AND p.dt_time_stamp_end > date_trunc('day', now()) " + " AND p.n0_xact_no <> coalesce(" + "  (SELECT ori_n0_xact_no FROM rdb_log_resumed WHERE" + "  p.dt_time_stamp_end = ori_dt_time_stamp AND" + "  p.n0_operator_no = ori_n0_operator_no AND" + "  p.n0_terminal_no = ori_n0_terminal_no AND" + "  p.n0_xact_no = ori_n0_xact_no AND" + "  p.n0_unique_str_no = ori_n0_unique_str_no LIMIT 1), 0)" + 
	      " ORDER BY dt_time_stamp_end";
	    String q_result = SendYB.execute(1003, query, ws);
	    SamMain.logger.info("RESULT: " + q_result + "<end>");
	    if (!BaseElvis.isQueryResultOk(q_result))
	      return 0; 
	    return 1;
  }
  
  /**
   * Reads n0_invoice_status of the suspended row for this order. Any nonzero integer means an
   * invoice, and a failed or non-numeric reply is read as 0.
   */
  private boolean isInvoice(String order, Sam_2 ws) {
	    int tmp = 0;
	    String query = "SELECT n0_invoice_status FROM rdb_log  WHERE  sz_cpn_ord_no = '" + escapeSql(order) + "' AND" + " rdb_log.bl_suspended = 1";
	    SamMain.logger.info("Executing: " + query);
	    String result = SendYB.execute(1002, query, ws);
	    SamMain.logger.info("#### Invoice status is " + result);
    try {
	      tmp = Integer.parseInt(result);
    } catch (Exception e) {
	      tmp = 0;
    } 
	    if (tmp == 0)
	      return false; 
	    return true;
  }
}
