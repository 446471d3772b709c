/*
 * One VAT row for a receipt, with amounts, rate, tax code and logo id.
 */
package receiptPdf;

public class ReceiptPdfVat {
	
	public int n2_sold_amount;
	public int n2_vat_amount;
	public int n3_vat_percentage;
	public int n0_tax_code;
	public int n0_company_logo_id;

}
