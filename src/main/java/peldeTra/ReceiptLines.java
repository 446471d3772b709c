/*
 * Same shape as MarketingInfoData but without macro_id: one line's type, value, flags and
 * alignment.
 */
package peldeTra;

public class ReceiptLines {
    public String type;
    public String val;
    public boolean bold;
    public boolean dh;
    public String align;


}
