/*
 * Accumulates one VAT rate's totals for a fiscal document: the gross amount for a VAT ID and
 * percentage, the VAT derived from it, and optional additional taxes.
 * RTFiscalDocument.calculateFiscalFooter builds one per VAT ID, feeds it with addToGross, then
 * sets its VAT amount.
 */
package cyvirel;

public class RTFiscalDocumentTax {
	/**
	 * Starts at zero and grows only through addToGross or setGross; negative additions are how
	 * voided sales are taken back out.
	 */
	private int gross;
	private int vatID;
	private int vatAmount;
	private int vatPercentage;
	private RTAdditionalFiscalDocumentTax[] additionalTax;

	/**
	 * vatAmount stays 0 until setVatAmount is called, and additionalTax stays null with this
	 * constructor.
	 */
	public RTFiscalDocumentTax(int vatID, int vatPercentage) {
		gross = 0;
		this.vatID = vatID;
		this.vatPercentage = vatPercentage;
	}
	public RTFiscalDocumentTax(int vatID, int vatPercentage, RTAdditionalFiscalDocumentTax[] additionalTax) {
		gross = 0;
		this.vatID = vatID;
		this.vatPercentage = vatPercentage;
		this.additionalTax = additionalTax;
	}
	public void addToGross(int valueToAdd){
		this.gross += valueToAdd;
	}
	public int getGross() {
		return gross;
	}
	public void setGross(int gross) {
		this.gross = gross;
	}
	public int getVatID() {
		return vatID;
	}
	public void setVatID(int vatID) {
		this.vatID = vatID;
	}
	public int getVatAmount() {
		return vatAmount;
	}
	public void setVatAmount(int vatAmount) {
		this.vatAmount = vatAmount;
	}
	public int getVatPercentage() {
		return vatPercentage;
	}
	public void setVatPercentage(int vatPercentage) {
		this.vatPercentage = vatPercentage;
	}
	public RTAdditionalFiscalDocumentTax[] getAdditionalTax() {
		return additionalTax;
	}
	public void setAdditionalTax(RTAdditionalFiscalDocumentTax[] additionalTax) {
		this.additionalTax = additionalTax;
	}
}
