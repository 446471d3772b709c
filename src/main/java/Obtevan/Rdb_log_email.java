/*
 * Plain record with int ids, a boolean send flag that starts false, and strings for the timestamps
 * and the address.
 */
package Obtevan;

public class Rdb_log_email {

	public int n0_company_id;
	public int n0_logo_id;
	public int n0_store_id;
	public String dt_time_stamp;
	public int n0_operator_no;
	public int n0_terminal_no;
	public int n0_xact_no;
	public String sz_email_to_send;
	public boolean bl_send;
	public String dt_time_sent;
}
