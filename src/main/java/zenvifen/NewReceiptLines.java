/*
 * Public holder for a receipt line's type and value, both strings.
 */
package zenvifen;

public class NewReceiptLines {
	public String type;
	public String val;
}
