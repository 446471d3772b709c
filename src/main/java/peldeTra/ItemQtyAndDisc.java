/*
 * Running per-item counters for quantity, discount, points and manual discount.
 */
package peldeTra;

public class ItemQtyAndDisc {

    public int qty;
    public int discount;
    public int points;
    public int manualDisc;

    /**
     * Starts all four counters at zero, the same as Java's default for int fields.
     */
    public ItemQtyAndDisc(){
        qty = 0;
        discount = 0;
        points = 0;
        manualDisc = 0;
    }


}
