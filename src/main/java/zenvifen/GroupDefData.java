/*
 * Holds one group definition's code, description, quantity and amount triggers, and discount flag.
 */
package zenvifen;

public class GroupDefData {
    
    int n0_id;
    String sz_code;
    int n0_qty_trigger;
    int n0_amt_trigger;
    boolean bl_get_discount_portion;           
    String sz_code_desc;
    int n0_surr_key;
    
}
