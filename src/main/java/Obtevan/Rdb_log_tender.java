/*
 * Serializable record in which every String field has an initializer. Most default to "0",
 * BL_VOIDABLE defaults to "1", and DT_TIME_START_PAY defaults to the text "null".
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_tender implements Serializable{

	public String DT_TIME_STAMP = "0";
	public String N0_OPERATOR_NO = "0";
	public String N0_TERMINAL_NO = "0";
	public String N0_XACT_NO = "0";
	public String N0_SEQUENCE_NO = "0";
	public String N0_UNIQUE_STR_NO = "0";
	public String DT_PERIOD_NO = "0";
	public String N0_LKUP_DATA_SET = "0";
	public String N0_TENDER_NO = "0";
	public String N2_AMOUNT = "0";
	public String N0_VOID_TYPE = "0";
	
	/**
	 * Rates and amounts are text, so they must be parsed before arithmetic; the "0" default parses
	 * as zero.
	 */
	public String N6_FOREIGN_RATE = "0";
	public String N0_RESPONSE_CODE = "0";
	public String N2_FOREIGN_AMOUNT = "0";
	public String SZ_DESCRIPTION = "0";
	public String SZ_AUTH_NUMBER = "0";
	public String SZ_ACCT_NUMBER = "0";
	public String SZ_ACCT_DATE = "0";
	public String SZ_TRACK_DATA = "0";
	public String SZ_CUSTOMER_NAME = "0";
	/**
	 * The BL_ flags hold "0" or "1" as text rather than as booleans.
	 */
	public String BL_IN_NEG_FILE = "0";
	public String BL_OFFLINE = "0";
	public String BL_DENIED = "0";
	public String BL_HOST_DENIED = "0";

	public String BL_VOIDED = "0";
	public String BL_VOIDABLE = "1";	
	public String BL_CREDIT_CARD = "0";	
	public String BL_IS_CHANGE = "0";	
	public String SZ_TENDER_TYPE = "0";	
	public String N0_TENDER_QTY = "0";	
	/**
	 * This is the four-letter text "null", not a Java null reference.
	 */
	public String DT_TIME_START_PAY = "null";	
}
