/*
 * Base checked exception for the adapter code: each instance carries a category from
 * CyviRelExceptionType next to its message, so callers can branch on getExceptionType instead of
 * parsing message text.
 */
package bratevex;

public class CyviRelException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public enum CyviRelExceptionType {
		NotInitialized,
		TypeUnknown,
		MissingFiscalDocument,
		MissingVatCode,
		DocumentTypeUnknown,
		DiscountTypeUnknown,
		PaymentTypeUnknown,
		DBAccessException,
		ResponseParsing,
		ConnectionException,
		DailyClosure,
		FiscalDocumentRegistration, 
		Generic,
		Token 
	}
	protected CyviRelExceptionType exceptionType;
	
	public CyviRelExceptionType getExceptionType() {
		return exceptionType;
	}

	public CyviRelException(CyviRelExceptionType exceptionType, String message, Object... messageArgs) {
		// String.format runs on every construction, so a stray '%' or too few arguments throws
		// IllegalFormatException instead of this exception.
		super(String.format(message, messageArgs));
		this.exceptionType = exceptionType;
	}
}
