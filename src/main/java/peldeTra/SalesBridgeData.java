/*
 * Holds one sales bridge detail line, joined with its order header and VAT rate, along with two
 * query templates. The templates are identical except for the final filter: queryByOrder matches
 * sz_order_id and queryByBarcode matches sz_combo_item_id. Both limit rows to the company. They
 * treat a null logo, store or store group on the header as matching any value. A store group
 * matches when the store belongs to it in store_group_def. The :<extra_columns> placeholder
 * follows the last selected column, so a non-empty value must begin with a comma.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class SalesBridgeData {
	//ElvisBridge
	public String sz_order_id;
	
	public int n0_company_id;
	public int n0_logo_id;
	public int n0_store_group_id;
	public int n0_store_id;
	public int n0_sequence;
	public int n0_bridge_type_id;
	public String sz_code;
	public String sz_description;
	public String sz_item_description;
	public int n0_amount;
	public int n0_department_id;
	public int n0_vat_tax_rate_id;
	public String sz_fidelity_card;
	public boolean bl_ignore_promo_engine;
	public String dt_created_when;
	public String sz_combo_item_id;
	public String sz_bridge_type;
	public int n0_vat_percentage;
	public String sz_host_dept_no;
	public int n0_quantity;
	public int n0_weight_grams;

	/**
	 * ':<order>' is placed between single quotes, so the order id is compared as text.
	 */
	@Expose (serialize = false, deserialize = false)
	public static String queryByOrder = 
			"SELECT s.sz_order_id, d.sz_code , s.sz_description,  s.sz_fidelity_card , s.bl_ignore_promo_engine, v.n0_vat_percentage, d.n0_department_id,  d.sz_description as sz_item_description, d.n0_amount, d.n0_vat_tax_rate_id, d.n0_bridge_type_id  :<extra_columns> " 
			+"FROM  services.sales_bridge s "
			+" INNER JOIN services.sales_bridge_details d "
			+" ON d.n0_sales_bridge_id = s.n0_id "
			+" INNER JOIN elvispos.vat_tax_rates v "
			+" ON v.n0_id = d.n0_vat_tax_rate_id "
			+" WHERE "
			+" s.n0_company_id = :<company> "
			+" AND (s.n0_logo_id = :<logo> OR s.n0_logo_id IS NULL) "
			+" AND (s.n0_store_id = :<store> OR s.n0_store_id IS NULL) "
			+" AND (s.n0_store_group_id IN (SELECT n0_store_group_descr_id FROM system.store_group_def WHERE n0_store_id = :<store>) OR s.n0_store_group_id IS NULL) "
			+" AND (s.sz_order_id = ':<order>') "
			+" ORDER BY n0_sequence ";	

	/**
	 * Selects the same columns and joins as queryByOrder but filters on the combo item id given in
	 * ':<sz_code>'.
	 */
	@Expose (serialize = false, deserialize = false)
	public static String queryByBarcode = 
			"SELECT s.sz_order_id, d.sz_code , s.sz_description,  s.sz_fidelity_card , s.bl_ignore_promo_engine, v.n0_vat_percentage, d.n0_department_id,  d.sz_description as sz_item_description, d.n0_amount, d.n0_vat_tax_rate_id, d.n0_bridge_type_id  :<extra_columns> " 

			+"FROM  services.sales_bridge s "
			+" INNER JOIN services.sales_bridge_details d "
			+" ON d.n0_sales_bridge_id = s.n0_id "
			+" INNER JOIN elvispos.vat_tax_rates v "
			+" ON v.n0_id = d.n0_vat_tax_rate_id "
			+" WHERE "
			+" s.n0_company_id = :<company> "
			+" AND (s.n0_logo_id = :<logo> OR s.n0_logo_id IS NULL) "
			+" AND (s.n0_store_id = :<store> OR s.n0_store_id IS NULL) "
			+" AND (s.n0_store_group_id IN (SELECT n0_store_group_descr_id FROM system.store_group_def WHERE n0_store_id = :<store>) OR s.n0_store_group_id IS NULL) "
			+" AND (s.sz_combo_item_id = ':<sz_code>') "
			+" ORDER BY n0_sequence ";	
}
