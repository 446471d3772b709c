/*
 * Checked exception carrying only a message, thrown by this package's PDF code.
 */
package drarevio;

public class PdfException extends Exception {
	private static final long serialVersionUID = 8569354507093364755L;

	public PdfException(String s) {
		super(s);
	}
	
}
