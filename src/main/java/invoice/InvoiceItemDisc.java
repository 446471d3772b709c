/*
 * One discount row; InvoiceA4 subtracts both percoff and allowance from an item's price.
 */
package invoice;

public class InvoiceItemDisc {
	public int percoff;
	public int allowance;
}
