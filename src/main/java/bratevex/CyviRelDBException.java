/*
 * Checked exception for database access failures, typed DBAccessException, with a message
 * formatted from a pattern and arguments.
 */
package bratevex;

public class CyviRelDBException  extends CyviRelException {

	private static final long serialVersionUID = 6153838830289235390L;

	public CyviRelDBException(String message, Object... messageArgs) {
		super(CyviRelExceptionType.DBAccessException, message, messageArgs);
	}
}
