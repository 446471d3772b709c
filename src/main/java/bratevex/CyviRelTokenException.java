/*
 * Checked exception typed Token, with its message formatted from a pattern and arguments.
 */
package bratevex;

public class CyviRelTokenException extends CyviRelException {

	private static final long serialVersionUID = -3326987770195106498L;
	
	public CyviRelTokenException(String message, Object... messageArgs) {
		super(CyviRelExceptionType.Token,message, messageArgs);
	}
}
