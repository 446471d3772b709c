/*
 * Pairs a promotion description with its amount, both kept as strings.
 */
package peldeTra;

public class TotalDiscount {
    public String PromoDescr;
    public String PromoAmt;

    public TotalDiscount(String pd, String pa){
        PromoDescr  = pd;
        PromoAmt    = pa;
    }
}
