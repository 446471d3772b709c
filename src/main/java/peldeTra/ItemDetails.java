/*
 * Display data for one item row, with the price and discount held as strings.
 */
package peldeTra;

public class ItemDetails {
    public String Descr;
    public int Qty;
    public String Price;
    public String Discount;
    public int Weight;
    public String Code;
    public boolean Voided;

}
