/*
 * Serializable record in which every field is a String, including counts, amounts and flags, so
 * each value is held as text. Each field has its own default, so a field that is never set still
 * has a value. The leading identifying fields default to a single space. Several date fields
 * default to the text "null", and most numbers and flags default to "0".
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log implements Serializable {

	public String DT_TIME_STAMP_ST = " ";
	public String DT_TIME_STAMP_END = " ";
	public String N0_OPERATOR_NO = " ";
	public String N0_TERMINAL_NO = " ";
	public String N0_XACT_NO = " ";
	public String N0_UNIQUE_STR_NO = " ";
	/**
	 * This is the four-letter text "null", not a Java null reference; the same holds for the other
	 * fields that default to "null".
	 */
	public String DT_PERIOD_NO = "null";
	public String N0_LKUP_DATA_SET = " ";

	public String DT_ACCNT_PERIOD_NO = "null";
	public String N0_DRAWER_NO = "0";
	public String N0_TRANS_TYPE = "0";
	public String N0_LOGON_OPER_NO = "0";
	public String N2_AMOUNT_PRICE = "0";
	public String N0_TOT_SOLD_ITEM = "0";
	public String N2_TOT_NOT_CASH = "0";
	
	/**
	 * The BL_ flags in this block hold "0" or "1" as text; only BL_VOIDABLE defaults to "1".
	 */
	public String BL_TRAINING = "0";
	public String BL_REFUND = "0";
	public String BL_FROM_PLD = "0";
	public String BL_SUSPENDED = "0";
	public String BL_VOIDABLE = "1";
	public String BL_VOIDED = "0";
	public String BL_VOID_PREV = "0";
	public String BL_RESUMED = "0";
	public String BL_VAT_EXEMPT = "0";
	public String BL_VAT_REDUCED = "0";

	public String N0_ORIGINAL_TID = "0";
	public String N0_ORIGINAL_XACT = "0";
	public String N0_REASON_CODE = "0";
	public String N0_RESUME_CNT = "0";
	public String N0_RED_TAX_CODE = "0";
	public String SZ_MISC_ACCOUNT = "0";
	public String DT_HOST_EXP_DATE = "null";

	public String N0_SALES_CENTRE = "0";
	public String N0_INVOICE_STATUS = "0";
	public String DT_ORIG_PERIOD_NO = "null";
	public String N0_XFER_STR_NO = "0";
	/**
	 * The default carries its own single quotes, so the stored text is three characters: quote,
	 * space, quote.
	 */
	public String SZ_CPN_ORD_NO = "' '";
	public String N0_FISCAL_XACT_NO = "0";
	public String N0_FISCAL_CLOSE_NO = "0";
	public String N0_CHAIR_ORD_NO = "0";

	public String BL_NON_FISCAL_XACT = "0";
	public String N2_TOT_DISC_AMT = "0";
	public String N2_TOT_PPAID_AMT = "0";
	public String N2_TOT_CCARD_AMT = "0";
	public String N2_TOT_TICKET_AMT = "0";

	public String N0_TOT_ITM_VOIDED = "0";
	/**
	 * This value also carries its own single quotes around the word.
	 */
	public String SZ_EMPLOYEE_NO = "'unkown'";
	public String N0_CPN_ORD_TYPE = "0";
	public String SZ_FISC_SERIAL_NO = "null";

	public String N0_SALESPERSON_NO = "0";
	public String N0_LONG_REASON_COD = "0";
	public String N0_TABLE = "0";
	/**
	 * These three flags default to the text "false", not to "0" as the earlier BL_ fields do.
	 */
	public String BL_PREPAID_CARD = "false";
	public String BL_LOYALTY = "false";
	public String BL_VOUCHER = "false";
	public String N0_LOG_STORE_NUMBER = "0"; 
}
