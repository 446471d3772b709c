/*
 * Holds one discount's amount, department, quantity, reason and type as package-visible ints set
 * by the constructor.
 */
package catalina;

public class DiscountData {
    int discAmt;
    int dept;
    int qty;
    int reason;
    int type;
    
    public DiscountData(int da, int d, int q, int r, int t){
        this.discAmt = da;
        this.dept = d;
        this.qty = q;
        this.reason = r;
        this.type = t;
    }
}
