/*
 * Record that defaults every String field to "0", the timestamp included, and does not implement
 * Serializable.
 */
package Obtevan;

public class Rdb_log_info {

	public String DT_TIME_STAMP = "0";
	public String N0_OPERATOR_NO = "0";
	public String N0_TERMINAL_NO = "0";
	public String N0_XACT_NO = "0";
	public String N0_SEQUENCE_NO = "0";
	public String N0_UNIQUE_STR_NO = "0";
	public String DT_PERIOD_NO = "0";
	public String N0_ITEM_ID = "0";
	public String N0_INFO_DATA_TYPE = "0";
	public String SZ_INFO_DATA = "0";
}
