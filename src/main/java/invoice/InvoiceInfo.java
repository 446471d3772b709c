/*
 * Plain holder for an id, an invoice number, a credit-note number and a year.
 */
package invoice;

public class InvoiceInfo {
	public int n0_id;
	public int n0_invoice_number;
	public int n0_creditnote_number;
	public int n0_year;
}
