/*
 * Gson target for the js_msg column of MarketingInfoReceipt, holding one message line.
 */
package peldeTra;

public class MarketingInfoData {
    public String type;
    public String val;
    public boolean bold;
    public boolean dh;
    public String align;
    public int macro_id;


}
