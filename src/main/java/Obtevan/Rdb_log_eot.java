/*
 * Serializable record whose identifying fields default to a single space and whose N0_SEQUENCE_NO
 * defaults to "0".
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_eot implements Serializable {

	public String DT_TIME_STAMP = " ";
	public String N0_OPERATOR_NO = " ";
	public String N0_TERMINAL_NO = " ";
	public String N0_XACT_NO = " ";
	public String N0_UNIQUE_STR_NO = " ";
	public String N0_LKUP_DATA_SET = " ";
	public String N0_SEQUENCE_NO = "0";
}
