/*
 * One product line given by EAN, with an integer price and quantity.
 */
package peldeTra;

public class BuongustoItem {
    public String EAN;
    public int price;
    public int qty;
}
