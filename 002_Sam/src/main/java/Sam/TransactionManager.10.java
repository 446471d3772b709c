package Sam;
import Obtevan.Rdb_log_cust_account;
import Obtevan.Rdb_log_tender;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import json.JsonUtil;

import bratevex.CyviRelDBException;
import bratevex.CyviRelNotInitializedException;

import zalsara.CyviRelResponseSignature;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable, MsgConstants {
  ArrayList<Customer> customerArray = new ArrayList<Customer>();
  private Sam_2 g_ws;
  private String szStartOfTransaction;
  private int xact_type = 0;
  int campaignIdToLog = 0;
  int initiativeIdToLog = 0;
  /*** @brief loyalty flag used to know if the customer is a loyalty customer */
  public boolean bl_loyalty = false;
  /***
   * @brief vatTable contains the data for the summary by VAT group
   */
  public HashMap<String, VatTable> vatTable = new HashMap<String, VatTable>();

  /**
   * @brief  Prints the fiscal footer (VAT summary and RT signature) on the receipt
   */
  private void printFiscalFooter(Receipt receipt, CyviRelResponseSignature srtResponse, Sam_2 ws) {
    Set<String> s = vatTable.keySet();
    receipt.printNF(" ", ws);
    // Transaction types 12 and 13 print only the leading blank line. They skip the VAT lines and
    // the signature block.
    switch (xact_type) {
      case 13:
      case 12:
        return;
    }
    for (Iterator<String> vIterator = s.iterator(); vIterator.hasNext();) {
      String szVatRate = vIterator.next();
      VatTable v = (VatTable) vatTable.get(szVatRate);
      receipt.printNF(v.taxIdentifier + ": " + v.taxDescription, ws);
    }
    printScontrinoParlanteInfo();
    printLotteryCode();
    // print DOC and Signature in the footer of the receipt
    if ("NONE".equalsIgnoreCase(ws.getCyviRelType())) {
      return;
    }
    receipt.printNF(" ", ws);
    try {
      // A null response still leaves the blank line printed above it.
      if (null != srtResponse) {
        receipt.printNF(szStartOfTransaction + " DOC. " + srtResponse.getzNumber() + ":" + srtResponse.getDocNumber(), ws);
        receipt.printNF(" ", ws);
        receipt.printNF("                 " + srtResponse.getSrtSerialID(), ws); //RT SERIAL ID
        receipt.printNF("            ECR: " + SamMain.srt.getECR(), ws); //RT ECR
        receipt.printNF(" ", ws);
        receipt.printNF("------------ " + ws.lh.getMsg(51796, 0) + " -------------", ws);
        receipt.printNF(srtResponse.getTokenSignature(), ws); //SIGNATURE
        receipt.printNF("--------------------------------------------", ws);
      }
    } catch (CyviRelNotInitializedException | CyviRelDBException e) {
      SamMain.logger.severe("RT Server error: " + e.getMessage());
    } // try
  } // printFiscalFooter()

  /**
   * @brief  Prints the footer of the comanda receipt
   */
  private void printFiscalFooterForComanda(Receipt receipt, Sam_2 ws, CyviRelResponseSignature srtResponse) {
    Set<String> s = vatTable.keySet();
    String lotteryCode = g_ws.nsf.getLotteryCode();
    String cf_iva = g_ws.nsf.getScontrinoParlanteData();
    receipt.printNF(" ", ws);

    for (Iterator<String> vIterator = s.iterator(); vIterator.hasNext();) {
      String szVatRate = vIterator.next();
      VatTable v = (VatTable) vatTable.get(szVatRate);
      receipt.printNF(v.taxIdentifier + ": " + v.taxDescription, ws);
    }

    // A null value prints no block. An empty string still prints the framed line.
    if (null != cf_iva) {
      receipt.printNF(" ------------------------------ ", ws);
      receipt.printNF(" C.F. o P.IVA: " + cf_iva, ws);
      receipt.printNF(" ------------------------------ ", ws);
    }
    if (null != lotteryCode) {
      receipt.printNF(" ------------------------------ ", ws);
      receipt.printNF("   Codice lotteria:  " + lotteryCode, ws);
      receipt.printNF(" ------------------------------ ", ws);
    }

    // Without an RT server, the DOC and signature block is left out.
    if ("NONE".equalsIgnoreCase(ws.getCyviRelType())) {
      return;
    }
    receipt.printNF(" ", ws);
    try {
      if (null != srtResponse) {
        receipt.printNF(szStartOfTransaction, ws);
        receipt.printNF("   DOC. " + srtResponse.getzNumber() + ":" + srtResponse.getDocNumber(), ws);
        receipt.printNF("   " + srtResponse.getSrtSerialID(), ws); //RT SERIAL ID
        receipt.printNF("   ECR: " + SamMain.srt.getECR(), ws); //RT ECR
        receipt.printNF(" ", ws);
        receipt.printNF(" ------ " + ws.lh.getMsg(51796, 0) + " ------", ws);
        receipt.printNF(srtResponse.getTokenSignature(), ws); //SIGNATURE

        receipt.printNF(" -------------------------------", ws);
      }
    } catch (CyviRelNotInitializedException | CyviRelDBException e) {
      SamMain.logger.severe("RT Server error: " + e.getMessage());
    } // try
  } // printFiscalFooterForComanda()

  /*** @brief This method returns the total vat amount */
  public long getVatTotalAmount() {
    Set<String> s = vatTable.keySet();
    // An empty vatTable yields 0.
    long vatAmt = 0;
    for (Iterator<String> vIterator = s.iterator(); vIterator.hasNext();) {
      String szVatRate = vIterator.next();
      // Every key of vatTable must be a numeric string, or parseInt throws NumberFormatException.
      int vatRate = Integer.parseInt(szVatRate);
      VatTable v = (VatTable) vatTable.get(szVatRate);
      SamMain.logger.finest("Amount sold for VAT " + szVatRate + " is:"
          + v.amount);
      double famt = v.amount;
      double fvatRate = vatRate;
      vatAmt += Math.round((fvatRate * famt / (100.0 + fvatRate / 100.0)) / 100.0);
      SamMain.logger.finest("Calculated vat amount for VAT " + szVatRate
          + " is: " + vatAmt);
    }
    return vatAmt;
  } // getVATTotalAmount

  /** Prints the payback code and messages and logs a PAYBACK alert */
  void printAndLogPayBackInfo(Receipt receipt, Sam_2 ws)
  {
    int idx = 2020;
    int max_msg = 10;

    // Print the payback information
    receipt.printNF(ws.lh.getMsg(2020, 0) + ws.payback.getPayBackCode(), ws);
    // Messages 2021 through 2029 are printed in order, stopping at the first empty one.
    for (int i = idx + 1; i < (idx + max_msg); i++) {
      String m = ws.lh.getMsg(i, 0);
      if (0 == (m.length())) {
        break;
      }
      receipt.printNF(m, ws);
    }

    // The alert is always logged, whether or not any extra messages were printed.
    BaseElvis.logAlert.exec(getTransactionNumber(), 50, "PAYBACK", ws.payback.getPayBackCode(), ws.operator_id, "SAM", ws);
  } // printAndLogPayBackInfo

  /** Logs a single tender */
  void logTender(TenderRecord tender, int sequence, Sam_2 ws)
  {
    Rdb_log_tender obteVanTender = new Rdb_log_tender();
    Customer cust = null;
    // Only the first customer in the list is used for logging.
    if (isCustomerDefined()) {
      cust = (Customer) customerArray.get(0);
    }
    // The timestamp gets ".0" appended and is wrapped in quotes to form a SQL literal.
    obteVanTender.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
    obteVanTender.N0_OPERATOR_NO = Integer.toString(ws.operator_id);
    obteVanTender.N0_TERMINAL_NO = Integer.toString(ws.device_id.deviceid);
    obteVanTender.N0_XACT_NO = Integer.toString(getTransactionNumber());
    obteVanTender.N0_SEQUENCE_NO = Integer.toString(sequence);
    obteVanTender.N0_UNIQUE_STR_NO = Integer.toString(ws.Store_id);
    obteVanTender.DT_PERIOD_NO = null;
    obteVanTender.N0_LKUP_DATA_SET = "" + ws.operatorLogIn.getLogo();

    // A zero n0_tender_id_to_log means no override, so the tender's own n0_id is logged.
    String idToLog = (0 != tender.n0_tender_id_to_log) ? "" + tender.n0_tender_id_to_log : "" + tender.n0_id;

    SamMain.logger.info("Logging tender id " + idToLog + " (idtolog=" + tender.n0_tender_id_to_log + " id="
        + tender.n0_id + ")");
    obteVanTender.N0_TENDER_NO = idToLog;
    obteVanTender.SZ_DESCRIPTION = sqlLiteral(tender.sz_default_descr);
    obteVanTender.SZ_TENDER_TYPE = sqlLiteral(tender.tender_type);

    SamMain.logger.info("Tender type: " + tender.tender_type);
    // Sales are logged with the amount as is. A negative net total or transaction type 13 logs the
    // amount with its sign flipped.
    if ((getNetTotal() >= 0) && (ws.accountability.getXactType() != 13)) {
      // With the option on, rounding tenders are logged as an absolute value under the fixed type
      // ROUNDING_ABS.
      if ((ws.deviceOptions.bl_log_round_with_abs_value) && isRoundingTender(tender.tender_type)) {
        obteVanTender.N2_AMOUNT = "" + Math.abs(tender.amount);
        obteVanTender.SZ_TENDER_TYPE = "'ROUNDING_ABS'";
      } // if
      else {
        obteVanTender.N2_AMOUNT = "" + tender.amount;
      } // else
    }
    // log a negative amount for returns and paid outs
    else {
      obteVanTender.N2_AMOUNT = "" + (tender.amount * -1);
      if ("RETURN_VOUCHER".equalsIgnoreCase(tender.tender_type)) {
        SamMain.logger.info("Return tender logged with value: " + (tender.amount * -1));
      } // if
      else if (xact_type == 29) {
        SamMain.logger.info("logging authorization code for VOID LAST EFT " + tender.szAuthCode);
        obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szAuthCode);
      } // else if
      else {
        SamMain.logger.info("PAID OUT tender logged with value: " + (tender.amount * -1));
      } // else
    } // else

    if ("DIGITALCOUPON".equalsIgnoreCase(tender.tender_type)) {
      obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szCouponCode);
      obteVanTender.SZ_TRACK_DATA = "'" + tender.n0_rt_payment_id + "," + tender.n0_rt_notpaid_subtype_id + "'";
    } // if

    if ("NOTPAID".equalsIgnoreCase(tender.tender_type) || "UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)
        || "UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)) {
      obteVanTender.N0_TENDER_QTY = "" + tender.numOfTickets;
    } // if
    else {
      // An unset quantity of 0 is still logged as "0".
      obteVanTender.N0_TENDER_QTY = tender.n0_tender_qty != 0 ? "" + tender.n0_tender_qty : "0";
    } // else

    if ("UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)
        || "UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)) {
      obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szAuthCode);
      obteVanTender.N0_RESPONSE_CODE = tender.voucherNotUsed + "";
    } // if

    obteVanTender.BL_VOIDED = ((tender.bVoided) ? "1" : "0");
    obteVanTender.BL_IS_CHANGE = ((tender.bIsChange) ? "1" : "0");
    obteVanTender.BL_CREDIT_CARD = ((tender.bCreditCard) ? "1" : "0");
    // This is inverted: a tender marked for declaration is logged as 0.
    obteVanTender.BL_IN_NEG_FILE = ((tender.bl_view_for_declaration) ? "0" : "1");
    if (null != tender.szCustName) {
      obteVanTender.SZ_CUSTOMER_NAME = sqlLiteral(tender.szCustName);
    }
    if (null != tender.szAccountNum) {
      obteVanTender.SZ_ACCT_NUMBER = sqlLiteral(tender.szAccountNum);
    }
    if (null != tender.dt_start_pay) {
      obteVanTender.DT_TIME_START_PAY = sqlLiteral(tender.dt_start_pay + ".0");
    }
    // Conad cards
    if ("CONAD_CARD88".equalsIgnoreCase(tender.tender_type)
        || "CONAD_CARD_STANDARD".equalsIgnoreCase(tender.tender_type)
        || "CONAD_GIFT_CARD".equalsIgnoreCase(tender.tender_type)) {
      SamMain.logger.info("Assigning szCouponCode to sz_auth_number " + tender.szCouponCode);
      obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szCouponCode);
    }
    // The tender row is sent before any customer account rows, which follow with later sequence
    // numbers.
    SendYB.execute(20000, JsonUtil.obj2json(obteVanTender), ws);
    if ("CREDIT".equalsIgnoreCase(tender.tender_type)) {
      CustAccount _ca = new CustAccount(ws, tender.szAccountNum);
      _ca.finalizeCreditSpent(obteVanTender.N0_UNIQUE_STR_NO, obteVanTender.N0_TERMINAL_NO,
          obteVanTender.N0_OPERATOR_NO, obteVanTender.N0_XACT_NO, szStartOfTransaction, getNetTotal(),
          tender.amount);
      // Reset for every other log_cust_account table
      campaignIdToLog = 0;
      initiativeIdToLog = 0;
      // sequence is a parameter, so these increments only affect this call. The caller's counter
      // is unchanged. With sequence 3 passed in, the credit_balance row is logged with sequence 4.
      sequence++;
      // A null customer is passed here, so the customer number comes from the account number of
      // the CustAccount.
      logCustAccount(null, "MINUS", "COUNTERS", "credit_balance", tender.amount, "", sequence, _ca.accountNo, ws);
      sequence++;
    }
    if ("FIDELITY_POINT".equalsIgnoreCase(tender.tender_type)) {
      SamMain.logger.info("Fidelity Points: TENDER AMOUNT: " + tender.amount + " BUY RATE : " + tender.currency.n0_buy_rate);
      // Integer arithmetic truncates the result. For example, 250 * 40 / 100 = 100 points, and 99
      // * 1 / 100 = 0 points.
      int decreasepoint = (tender.amount * tender.currency.n0_buy_rate) / 100;
      sequence++;
      logCustAccount(cust, "MINUS", "COUNTERS", "points", decreasepoint, "", sequence, ws);
      sequence++;
    } // If END "FIDELITY_POINT".equalsIgnoreCase(tender.tender_type)
    if ("CASH".equalsIgnoreCase(tender.tender_type)) {
      int tmpcash = ws.getCashInTheDrawer();
      // A negative net total means a refund, so cash is taken out of the drawer total. Otherwise
      // it is added.
      if (getNetTotal() < 0) {
        SamMain.logger.fine("CashInTheDrawer BEFORE: " + tmpcash + " cash refunded: " + tender.amount);
        tmpcash -= tender.amount;
      } // If
      else {
        SamMain.logger.fine("CashInTheDrawer BEFORE: " + tmpcash + " cash received: " + tender.amount);
        tmpcash += tender.amount;
      }
      SamMain.logger.fine("CashInTheDrawer AFTER:  " + tmpcash);
      ws.setCashInTheDrawer(tmpcash);
    } // If END "CASH".equalsIgnoreCase(tender.tender_type)
  } // logTender

  /** Returns the value as a quoted SQL string literal */
  private static String sqlLiteral(Object value) {
    // Embedded single quotes are doubled, so O'Brien becomes 'O''Brien'. A null value becomes the
    // quoted text 'null' through String.valueOf.
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }

  public void logCustAccount(Customer cust, String action, String entity, String entityDescr, int entityValue,
      String reason, int sequence, Sam_2 ws) {
    logCustAccount(cust, action, entity, entityDescr, entityValue, reason, sequence, null, ws);
  }

  public void logCustAccount(Customer cust, String action, String entity, String entityDescr, int entityValue,
      String reason, int sequence, String szCustomerNo, Sam_2 ws) {
    BaseElvis.logger.info("> START logCustAccount()");
    // cust may be null, for example on the credit path. Any exception from this debug output is
    // swallowed so the row is still logged.
    try {
      BaseElvis.logger.info("> Customer IS: ");
      BaseElvis.logger.info(BaseElvis.gson.toJson(cust));
      BaseElvis.logger.info("> Loyalty IS: ");
      BaseElvis.logger.info(BaseElvis.gson.toJson(cust.loyalty));
    } catch (Exception ignored) {
    }
    Rdb_log_cust_account obteVanCustAccount = new Rdb_log_cust_account();
    obteVanCustAccount.dt_time_stamp = "'" + szStartOfTransaction + ".0'";
    obteVanCustAccount.n0_operator_no = ws.operator_id + "";
    obteVanCustAccount.n0_terminal_no = ws.device_id.deviceid + "";
    obteVanCustAccount.n0_xact_no = getTransactionNumber() + "";
    obteVanCustAccount.n0_sequence_no = sequence + "";
    obteVanCustAccount.n0_unique_str_no = ws.Store_id + "";
    obteVanCustAccount.dt_period_no = null;
    obteVanCustAccount.sz_action = sqlLiteral(action);
    obteVanCustAccount.sz_entity = sqlLiteral(entity);
    obteVanCustAccount.sz_entity_descr = sqlLiteral(entityDescr);
    obteVanCustAccount.n0_entity_value = entityValue;
    obteVanCustAccount.sz_reason = sqlLiteral(reason);
    obteVanCustAccount.n0_campaign_id = campaignIdToLog;
    obteVanCustAccount.n0_initiative_id = initiativeIdToLog;
    // The first loyalty entry supplies the customer number only when no explicit number was given.
    // Otherwise the explicit number is quoted, even when it is null.
    if (cust != null && cust.loyalty != null && szCustomerNo == null) {
      obteVanCustAccount.sz_customer_no = sqlLiteral(cust.loyalty[0].sz_code.trim());
    } // if (cust != null && cust.loyalty != null && szCustomerNo == null)
    else {
      obteVanCustAccount.sz_customer_no = sqlLiteral(szCustomerNo);
    } // else
    SamMain.logger.info("Logging for Campaign: " + campaignIdToLog + ", "
        + "Initiative: " + initiativeIdToLog + ", " + "Action: " + action + ", " + "Entity: " + entity
        + ", " + "Descr: " + entityDescr + ", " + "Value: " + entityValue + ", " + "Account: " + szCustomerNo);
    String devInfo = null;
    // code for delivery info field
    try {
      devInfo = BaseElvis.gson.toJson(cust.deliveryInfo);
    } // try
    catch (Exception e) {
    } // catch

    if (devInfo == null) {
      SamMain.logger.info("Empty delivery info field...");
    } // if

    try {
      // When cust is null, the field stays at its default and logging continues.
      obteVanCustAccount.j_delivery_info = cust.deliveryInfo;
    } catch (Exception ignored) {
    }

    // The flag is only ever set to true here and never cleared in this method.
    if (cust != null && cust.loyalty != null) {
      bl_loyalty = true;
    }

    SendYB.execute(20000, JsonUtil.obj2json(obteVanCustAccount), ws);
    BaseElvis.logger.info("> END logCustAccount()");
  } // logCustAccount
}
