/*
 * Pairs one InvoiceText with a float position and size.
 */
package zenvifen;

public class InvoiceStructure {
	public InvoiceText text;
	public float x, y, w, h;
}
