package Obtevan;

/**
DATA DEFINITION TABLE SCALE_HDR

  	n0_xact_no, n0_counter_no, n2_sold_amount, 
  	n0_unique_str_no, n0_lkup_data_set, n0_sold_items, bl_record_exploded,
  	bl_record_exported, dt_time_stamp
*/
public class Rdb_scale_hdr {
	/**
	 * All numeric columns are primitive ints, so a missing value reads as 0, not null.
	 */
	public int n0_xact_no;
	public int n0_counter_no;
	public int n2_sold_amount;
	public int n0_unique_str_no;
	public int n0_lkup_data_set;
	public int n0_sold_items;
	/**
	 * Flag columns are stored as ints instead of booleans.
	 */
	public int bl_record_exploded;
	public int bl_record_exported;
	public String dt_time_stamp;

}
