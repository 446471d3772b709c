/*
 * Base for line items that carry an amount and VAT data; RTFiscalDocument totals and tax groups
 * are built only from items of this type.
 */
package cyvirel;

public abstract class RTFiscalDocumentVatItem extends RTFiscalDocumentVoidableItem {

	/**
	 * RTFiscalDocument decides whether to add or subtract this amount from the item's class and
	 * voidEntryId.
	 */
	protected int amount;
	/**
	 * Grouping key in calculateFiscalFooter; items sharing an ID are summed into one tax entry.
	 */
	protected int vatID;
	protected int vatPercentage;
	protected String vatExemptionCode;
	
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public int getVatID() {
		return vatID;
	}
	public void setVatID(int vatID) {
		this.vatID = vatID;
	}
	public int getVatPercentage() {
		return vatPercentage;
	}
	public void setVatPercentage(int vatPercentage) {
		this.vatPercentage = vatPercentage;
	}
	public String getVatExemptionCode() {
		return vatExemptionCode;
	}
	public void setVatExemptionCode(String vatExemptionCode) {
		this.vatExemptionCode = vatExemptionCode;
	} 	
}
