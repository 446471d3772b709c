/*
 * Payment line of a fiscal document, extending RTFiscalDocumentVoidableItem: a tender type, an
 * amount and a quantity, all set by the caller.
 */
package cyvirel;

public class RTFiscalDocumentPayment extends RTFiscalDocumentVoidableItem {

	/**
	 * quantity is in thousandths (ticket count for not-paid tenders).
	 */
	private RTConstantsAndEnums.FiscalPaymentType paymentType;
	private int amount;
	private int quantity;

	public RTFiscalDocumentPayment(){
		// The item type is fixed here, and this class has no setter that changes it.
		itemType = RTConstantsAndEnums.FiscalItemType.Payment;
	}

	public RTConstantsAndEnums.FiscalPaymentType getPaymentType() {
		return paymentType;
	}
	public void setPaymentType(RTConstantsAndEnums.FiscalPaymentType paymentType) {
		this.paymentType = paymentType;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
