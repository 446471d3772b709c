/*
 * Serializable item record whose every field is a String with an initializer, so no field starts
 * null. Numbers, prices, quantities and BL_ flags are all text. Most fields default to "0",
 * BL_VOIDABLE defaults to "1", and SZ_SCALE_LABEL defaults to the text "null".
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_item implements Serializable {

	public String DT_TIME_STAMP = "0";
	public String N0_OPERATOR_NO = "0";
	public String N0_TERMINAL_NO = "0";
	public String N0_XACT_NO = "0";
	public String N0_SEQUENCE_NO = "0";
	public String N0_UNIQUE_STR_NO = "0";
	public String DT_PERIOD_NO = "0";
	public String N0_LKUP_DATA_SET = "0";
	public String N0_ITEM_ID = "0";
	public String SZ_ITEM_REF_NO = "0";
	/**
	 * Even descriptive text fields such as SZ_DESCRIPTION default to "0" rather than to an empty
	 * string.
	 */
	public String SZ_DESCRIPTION = "0";
	public String N2_AMOUNT_PRICE = "0";
	/**
	 * Quantities, weights and prices are text, so a caller must parse them before doing
	 * arithmetic; the "0" default parses as zero with integer or decimal parsing.
	 */
	public String N0_QUANTITY = "0";
	public String N2_ORIG_PRICE = "0";
	public String N2_DISC_PRICE = "0";
	public String N2_EXT_PRICE = "0";
	
	public String BL_VOIDED = "0";
	/**
	 * This is the only BL_ flag in this class that starts at "1".
	 */
	public String BL_VOIDABLE = "1";
	public String BL_RETURN = "0";
	public String BL_LINKED = "0";
	public String BL_LINKER = "0";
	public String BL_DEPARTMENT = "0";
	public String BL_PRICE_REQ = "0";
	public String BL_QUANT_REQ = "0";
	public String BL_WEIGHT_ITM = "0";
	public String BL_QTY_ALLOWED = "0";
	public String BL_NEGATIVE = "0";
	public String BL_ITEM_PV = "0";
	public String BL_EN_AUTO_PROM = "0";
	public String BL_NO_MERCH_ITEM = "0";
	public String BL_SCANNED_ITEM = "0";
	
	public String N0_REASON_CODE = "0";
	public String N0_WEIGHT = "0";
	public String N0_BLOCK_NUMBER = "0";
	public String N0_TAX_CODE = "0";
	public String N0_DEPARTMENT_NO = "0";
	public String SZ_ITEM_LABEL = "0";
	public String N0_DEPARTMENT_TYPE = "0";
	public String BL_STOCK_COUNT = "0";
	public String N0_LABEL_TYPE = "0";
	public String BL_ALLOW_TOT_PROM = "0";
	public String BL_MANUAL_DISC_ALL = "0";
	public String BL_PROM_REDEMPTION = "0";
	public String N0_TAX_RATE = "0";
	public String BL_CLOY_PROM = "0";
	public String BL_LABEL_NOT_FOUND = "0";
	public String N0_UOM_CODE = "0";
	
	public String BL_CLEARANCE = "0";
	public String BL_MGR_VOIDED = "0";
	public String BL_NO_TICKET_PAY = "0";
	public String BL_SCALE_LABEL = "0";
	public String N0_PACKAGING = "0";
	public String BL_EF_SUP_CPN_DISC = "0";
	public String BL_DENY_TOT_PNTS = "0";
	public String BL_DENY_TOT_AMTS = "0";
	public String BL_DENY_TOT_BONUS = "0";
	public String BL_DENY_DEP_PNTS = "0";
	public String BL_DENY_DEP_AMTS = "0";
	/**
	 * SZ_SCALE_LABEL shares this line with the last BL_DENY_ flag; its default is the four-letter
	 * text "null", not a Java null reference.
	 */
	public String BL_DENY_DEP_BONUS = "0";	public String SZ_SCALE_LABEL = "null";
	
	public String N0_VERIFY_ITEM_NO = "0";
	public String N0_PARENT_DEPT_NO = "0";
	public String N0_DEPT_LEVEL = "0";
	public String N0_SALESPERSON_NO = "0";
	public String N0_BOOKED_POINTS = "0";
	
	public String BL_NOT_REFUNDABLE = "0";
	public String SZ_MULTIPACK_BARCODE = "0";
	
	/**
	 * The two N3_ weight fields also default to "0", so a missing value reads as zero weight.
	 */
	public String N3_ORIG_WEIGHT = "0";
	public String N3_TARE = "0";
	

}
