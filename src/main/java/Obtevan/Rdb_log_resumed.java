/*
 * Serializable record with one set of identifying fields plus an amount, and a matching set
 * prefixed ORI_; every field is a String starting null.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_resumed implements Serializable{

	public String DT_TIME_STAMP;
	public String N0_OPERATOR_NO ;
	public String N0_TERMINAL_NO ;
	public String N0_XACT_NO ;
	public String N0_UNIQUE_STR_NO ;
	public String N2_AMOUNT_PRICE;
	public String ORI_DT_TIME_STAMP;
	public String ORI_N0_OPERATOR_NO;
	public String ORI_N0_TERMINAL_NO;
	public String ORI_N0_XACT_NO;
	public String ORI_N0_UNIQUE_STR_NO;
}
