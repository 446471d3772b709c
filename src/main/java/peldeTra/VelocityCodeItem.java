/*
 * One item of a group, filled from the JSON objects that getByGroupTypes builds.
 */
package peldeTra;

public class VelocityCodeItem {
    public int Id;
    public String Description;
    public String Code;
    public String Image;
    public int SellByQuantity;
    public boolean ForceAskQuantity;
    public int Order;
}
