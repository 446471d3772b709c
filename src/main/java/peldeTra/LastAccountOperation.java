/*
 * Last account operation: its timestamp, its type code and its amount.
 */
package peldeTra;

public class LastAccountOperation {
    public String dt_time_stamp_st;
    public int n0_trans_type;
    public int n2_amount_price;
}
