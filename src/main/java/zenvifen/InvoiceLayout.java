/*
 * Groups header texts, body texts, one image, float bounds and type strings.
 */
package zenvifen;

public class InvoiceLayout {
	public InvoiceText boxHeader[];
	public float x, y, w, h;
	public InvoiceText text[];
	public InvoiceImage invImage;
	public String type;
	public String boxType;
}
