/*
 * Pairs an order id with its sz_cpn_ord_no order number.
 */
package peldeTra;

public class PendingOrders {
    public String order_id;
    public String sz_cpn_ord_no;
}
