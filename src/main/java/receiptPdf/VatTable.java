/*
 * One VAT table entry: rate, amount, tax code, department id and tax text.
 */
package receiptPdf;

public class VatTable {
	
	public int vatPercentage;
	public int amount;
	public int taxCode;
	public int rtDeptId;
	public String taxIdentifier;
	public String taxDescription;

}
