package Sam;

import com.google.gson.annotations.SerializedName;

/**
 * Order line mapped by Gson. Each field's JSON key matches its column-style name. The bl_ fields
 * are ints used as flags.
 */
public class OrderDetails
{
	@SerializedName(value = "sz_item_ref_no")
	String sz_item_ref_no;
	
	@SerializedName(value = "n0_quantity")
	int n0_quantity;
	
	@SerializedName(value = "n0_weight")
	int n0_weight;
	
	@SerializedName(value = "n0_department_no")
	int n0_department_no;
	
	@SerializedName(value = "n0_tax_code")
	int n0_tax_code;
	
	@SerializedName(value = "bl_allow_tot_prom")
	int bl_allow_tot_prom;
	
	@SerializedName(value = "sz_description")
	String sz_description;
	
	@SerializedName(value = "bl_no_ticket_pay")
	int bl_no_ticket_pay;
	
	@SerializedName(value = "bl_ef_sup_cpn_disc")
	int bl_ef_sup_cpn_disc;
	
	@SerializedName(value = "bl_label_not_found")
	int bl_label_not_found;
	
	@SerializedName(value = "n2_amount_price")
	int n2_amount_price;
	
	@SerializedName(value = "n0_label_type")
	int n0_label_type;
}
