/*
 * Serializable record that pairs an item's fields with a second set prefixed REFBY_; every field
 * is a String with no initializer, so each starts null.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_ref_item implements Serializable {

	public String DT_TIME_STAMP;
	public String N0_TERMINAL_NO;
	public String N0_XACT_NO;
	public String N0_UNIQUE_STR_NO;
	public String SZ_ITEM_REF_NO;
	public String SZ_DESCRIPTION;
	public String N2_AMOUNT_PRICE;
	public String N0_QUANTITY;
	public String N0_REASON_CODE;
	public String REFBY_DT_TIME_STAMP;
	public String REFBY_N0_OPERATOR_NO;
	public String REFBY_N0_TERMINAL_NO;
	public String REFBY_N0_XACT_NO;
	public String REFBY_N0_UNIQUE_STR_NO;
	public String REFBY_N0_SEQUENCE_NO;

}
