/*
 * One grouped tender row: summed amount, tender identifier, and CON or CRED from the query's CASE.
 */
package invoice;

public class InvoicePayment {
	public String tendertype;
	public int amount;
	public String paymentcode;
}
