/*
 * Checked exception typed MissingVatCode, with its message formatted from a pattern and arguments.
 */
package bratevex;

public class CyviRelExceptionMissingVatCode extends CyviRelException {

	private static final long serialVersionUID = 1368069842368332042L;
	
	public CyviRelExceptionMissingVatCode(String message, Object... messageArgs) {
		super(CyviRelExceptionType.MissingVatCode,message, messageArgs);
	}

}
