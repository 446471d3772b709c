/*
 * Item id and row id paired with the discount as text and as an int.
 */
package peldeTra;

public class ItemIdAndDisc implements Cloneable {

    public int Id;
    public int itemRowId;
    public String Discount;
    public int intDiscAmt;

}
