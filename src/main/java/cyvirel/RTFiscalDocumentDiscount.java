package cyvirel;

public class RTFiscalDocumentDiscount extends RTFiscalDocumentVatItem	{

	/**
	 * Type is set by the constructor; adjustmentType stays null until set.
	 */
	public RTFiscalDocumentDiscount(){
		itemType = RTConstantsAndEnums.FiscalItemType.Discount;
	}
	
	/**
	 * Left null unless setAdjustmentType is called.
	 */
	private RTConstantsAndEnums.FiscalAdjustmentType adjustmentType;

	public RTConstantsAndEnums.FiscalAdjustmentType getAdjustmentType() {
		return adjustmentType;
	}
	public void setAdjustmentType(RTConstantsAndEnums.FiscalAdjustmentType fiscalAdjustmentType) {
		this.adjustmentType = fiscalAdjustmentType;
	}	
	
}
