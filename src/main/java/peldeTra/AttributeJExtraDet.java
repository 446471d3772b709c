package peldeTra;

/**
 * Plain data holder for extra item attributes like serial prompts and points.
 */
public class AttributeJExtraDet {

    public boolean bl_ask_serial_no;
    public boolean bl_require_serial_no;
    public int n0_point_threshold;
    public int n0_discount_amount;  //the amount of discount for the item
    public int gift_item_point;
    public int gift_campaign;
    public boolean bl_load_points;
}
