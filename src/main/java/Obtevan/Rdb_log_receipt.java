/*
 * Record whose identifying fields default to "0", while j_receipt_lines has no default and starts
 * null.
 */
package Obtevan;

public class Rdb_log_receipt {

	public String DT_TIME_STAMP = "0";
	public String N0_OPERATOR_NO = "0";
	public String N0_TERMINAL_NO = "0";
	public String N0_XACT_NO = "0";
	public String N0_UNIQUE_STR_NO = "0";
	public String DT_PERIOD_NO = "0";
	
	public String j_receipt_lines;

}
