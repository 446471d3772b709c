/*
 * Checked exception typed MissingFiscalDocument, thrown by RTFiscalDocument when its header or
 * line items are absent.
 */
package bratevex;

public class CyviRelExceptionMissingFiscalDocument extends CyviRelException {

	private static final long serialVersionUID = 3275945213063653757L;
	
	public CyviRelExceptionMissingFiscalDocument(String message, Object... messageArgs) {
		super(CyviRelExceptionType.MissingFiscalDocument,message, messageArgs);
	}

}
