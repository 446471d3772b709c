/*
 * One vatTable entry, built from the first InvoiceVat row with a given tax code, plus a letter or
 * nature identifier.
 */
package invoice;

public class VatTable {
	public int vatPercentage;
	public int amount;
	public int taxCode;
	public int rtDeptId;
	public String taxIdentifier;
	public String taxDescription;
}
