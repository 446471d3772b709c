package Obtevan;

/**
DATA DEFINITION TABLE SCALE_ITEM

n0_xact_no, n0_counter_no, sz_item_ref_no, n2_sold_amount,
n0_unique_str_no, n0_lkup_data_set, n0_sequence_no, n0_operator_no,
n0_scale_no, n0_system_no, sz_description, n2_weight_price,
n0_weight_grams, n2_item_price, n0_quantity, n2_invoice_price,
bl_voided, n2_void_amount, n0_tax_code, n0_tax_rate,
bl_record_exploded, bl_record_exported, n0_itm_seq_no,
sz_scale_itm_code, dt_time_stamp
*/
public class Rdb_scale_item {
	/**
	 * Numeric columns are primitive ints, so a column absent from the source reads as 0.
	 */
	public int n0_xact_no;
	public int n0_counter_no;
	public String sz_item_ref_no;
	/**
	 * Amount and price columns are plain ints, so a total that passes Integer.MAX_VALUE wraps
	 * around without any error.
	 */
	public int n2_sold_amount;
	public int n0_unique_str_no;
	public int n0_lkup_data_set;
	public int n0_sequence_no;
	public int n0_operator_no;
	public int n0_scale_no;
	public int n0_system_no;
	public String sz_description;
	public int n2_weight_price;
	public int n0_weight_grams;
	public int n2_item_price;
	public int n0_quantity;
	public int n2_invoice_price;
	/**
	 * The bl_ flags are ints here, not booleans, matching the header record.
	 */
	public int bl_voided;
	public int n2_void_amount;
	public int n0_tax_code;
	public int n0_tax_rate;
	public int bl_record_exploded;
	public int bl_record_exported;
	public int n0_itm_seq_no;
	public String sz_scale_itm_code;
	public String dt_time_stamp;
}
