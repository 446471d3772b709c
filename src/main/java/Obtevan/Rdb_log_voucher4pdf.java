package Obtevan;

import java.io.Serializable;

/*DATA DEFINITION TABLE LOG_VOUCHER
Rdb_log_voucher4pdf.java
  Timestamp, n0_operator_no, n0_terminal_no, n0_xact_no, 
  n0_sequence_no, n0_unique_str_no, dt_period_no, 
  n0_lkup_data_set, sz_voucher_id, sz_customer_no, 
  sz_status, n2_voucher_amount, dt_valid_from, dt_valid_to, 
  n0_voucher_layout_id, n0_master_sequence, sz_email
*/
public class Rdb_log_voucher4pdf implements Serializable{

	/**
	 * All fields except the two layout and sequence ints are held as strings, so numeric and date
	 * columns keep whatever text form they were loaded or set with.
	 */
	public String dt_time_stamp;
	public String n0_operator_no;
	public String n0_terminal_no;
	public String n0_xact_no;
	public String n0_sequence_no;
	public String n0_unique_str_no;
	public String dt_period_no;
	public String n0_lkup_data_set;
	public String sz_voucher_id;
	public String sz_customer_no;
	public String sz_status;
	public String n2_voucher_amount;
	public String dt_valid_from;
	public String dt_valid_to;
	/**
	 * Primitive ints default to 0 when the source gives no value, unlike the string fields, which
	 * stay null.
	 */
	public int n0_voucher_layout_id;
	public int n0_master_sequence;
	public String sz_email;

}
