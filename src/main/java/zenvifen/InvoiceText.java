/*
 * Holds a text string, a float position and int styling fields such as font and align.
 */
package zenvifen;

public class InvoiceText {
	public String text;
	public float x, y;
	public int font, fontSize, r, g, b, align;
}
