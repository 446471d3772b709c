package cyvirel;

public class RTFiscalDocumentSaleItem extends RTFiscalDocumentVatItem {

	/**
	 * quantity is in thousandths, prices in cents; amount (net of the item discount) is kept by
	 * RTFiscalDocumentVatItem.
	 */
	private int quantity;
	private int unitPrice;
	private int grossAmount;

	public RTFiscalDocumentSaleItem(){
		// The item type is fixed when constructed. grossAmount is stored as given and is never
		// derived here from quantity and unit price.
		itemType = RTConstantsAndEnums.FiscalItemType.SaleItem;
	}

	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public int getUnitPrice() {
		return unitPrice;
	}
	public void setUnitPrice(int unitPrice) {
		this.unitPrice = unitPrice;
	}
	public int getGrossAmount() {
		return grossAmount;
	}
	public void setGrossAmount(int grossAmount) {
		this.grossAmount = grossAmount;
	}
}
