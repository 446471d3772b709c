/*
 * One receipt item with code, description, quantity, prices, discount and tax fields.
 */
package receiptPdf;

public class ReceiptPdfItem {

	public int id;
	public String code;
	public String description;
	public int quantity;
	public int netprice;
	int QxP;
	public int vat;
	public int price;
	public int discount;
	public int tax_code;

}
