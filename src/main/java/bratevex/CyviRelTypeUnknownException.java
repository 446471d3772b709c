/*
 * Checked exception typed TypeUnknown, with its message formatted from a pattern and arguments.
 */
package bratevex;

public class CyviRelTypeUnknownException extends CyviRelException {

	private static final long serialVersionUID = 3676866549098612728L;

	public CyviRelTypeUnknownException(String message, Object... messageArgs) {
		super(CyviRelExceptionType.TypeUnknown,message, messageArgs);
	}
}
