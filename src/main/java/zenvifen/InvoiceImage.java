/*
 * Names an image and gives its position and size as floats.
 */
package zenvifen;

public class InvoiceImage {
	public String name;
	public float x, y, w, h;	
}
