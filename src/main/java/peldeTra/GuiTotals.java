/*
 * Totals as display strings, their int counterparts and the discount lines.
 */
package peldeTra;

public class GuiTotals {

    public String Total;
    public String ItemCnt;
    public int n0Total;
    public int n0Discount;
    public TotalDiscount[] TotalDisc;

}
