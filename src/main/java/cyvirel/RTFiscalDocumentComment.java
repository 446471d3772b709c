package cyvirel;

public class RTFiscalDocumentComment extends RTFiscalDocumentItemBase{

	/**
	 * Comment items carry no amount or VAT, so totals skip them.
	 */
	public RTFiscalDocumentComment(){
		itemType = RTConstantsAndEnums.FiscalItemType.Comment;
	}
}
