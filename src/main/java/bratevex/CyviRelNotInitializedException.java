/*
 * Checked exception typed NotInitialized, with its message formatted from a pattern and arguments.
 */
package bratevex;

public class CyviRelNotInitializedException extends CyviRelException {

	private static final long serialVersionUID = 2684212896426712971L;

	public CyviRelNotInitializedException(String message, Object... messageArgs) {
		super(CyviRelExceptionType.NotInitialized,message, messageArgs);
	}
}
