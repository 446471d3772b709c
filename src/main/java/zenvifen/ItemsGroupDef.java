/*
 * Gson maps the snake_case JSON keys named in the annotations onto these fields.
 */
package zenvifen;

import com.google.gson.annotations.SerializedName;

public class ItemsGroupDef {
	String id;
	String descr;
	@SerializedName("n0_qty_trigger")
	int n0qtytrigger;
	@SerializedName("n0_amt_trigger")
	int n0amttrigger;
	@SerializedName("bl_get_discount_portion")
	boolean blgetdiscountportion;
}
