/*
 * One payment on a receipt: an integer amount and its description.
 */
package receiptPdf;

public class ReceiptPdfPayment {
	
	public int amount;
	public String descr;

}
