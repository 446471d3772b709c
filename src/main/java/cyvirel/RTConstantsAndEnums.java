/*
 * Shared enumerations that classify fiscal documents, their line items, price adjustments and
 * payment means, plus single-character codes for kinds of replaceable fields.
 */
package cyvirel;

public final class RTConstantsAndEnums {

	/**
	 * These chars are instance fields, not static, so reading them needs an RTConstantsAndEnums
	 * instance.
	 */
	public final char REPLACERFIELD_CURRENCY = 'c';
	public final char REPLACERFIELD_DATE = 'd';
	public final char REPLACERFIELD_DATETIME = 'D';
	public final char REPLACERFIELD_DBTIMESTAMP = 'T';
	
	public enum FiscalDocumentType {
		Selling,
		Void,
		Return,
		ReversalDownPaym,
		Gift
	};
	
	public enum FiscalItemType {
		SaleItem,
		Discount,
		Payment,
		RecoveryAlreadyPaid,
		Tribute,
		Comment
	};
	
	public enum FiscalAdjustmentType {
		DiscountLastItem,
		DiscountDepartment,
		UpliftLastItem,
		UpliftDepartment
	};
	
	public enum FiscalPaymentType {
		Cash,
		Electronic,
		NotPaid,
		TicketRest,
		NotPaidService,
		NotPaidInvoice,
		NotPPaidDCRSSN,
		ScontoAPagare
	};	
}
