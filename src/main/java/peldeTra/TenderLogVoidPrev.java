/*
 * Holds one tender log entry: amount, description, tender type, an int change flag, three rt_ ids
 * and a tender quantity.
 */
package peldeTra;

public class TenderLogVoidPrev {
	public int n2_amount;
	public String sz_description;
	public String sz_tender_type;
	public int bl_is_change;
	public int rt_payment_id;
	public int rt_subtype_id;
	public int rt_kind_of_sale_id;
	public int n0_tender_qty;
}
