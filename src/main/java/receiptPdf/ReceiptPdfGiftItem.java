/*
 * Pairs a gift item description with an integer contribution value.
 */
package receiptPdf;

public class ReceiptPdfGiftItem {

	public String sz_gift_item_descr;
	public int n0_contribution;
	
}
