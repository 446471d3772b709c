/*
 * Serializable record whose every field is a String with no initializer, so each is null until
 * set. Amounts, ids and timestamps are all kept as text.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_cmng implements Serializable {

	public String DT_TIME_STAMP;
	public String SZ_SOURCE_ID;
	public String N0_COMPANY_LOGO_ID;
	public String N0_OPERATOR_NO;
	public String N0_TERMINAL_NO;
	public String N0_CMDEVICE_NO;
	public String N0_XACT_NO;
	public String N0_UNIQUE_STR_NO;
	public String SZ_ACTION;
	public String SZ_REASON;
	public String N0_AMOUNT;
	public String SZ_USER_ID;
	public String SZ_CASH_COUNT;
	public String SZ_BAG_ID;
	public String LOGIN_TIME_STAMP;
	public String DT_ORIG_CASH_COUNT;
	public String SZ_CURRENCY;
}
