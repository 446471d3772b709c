/*
 * One styled receipt line: text, bold flag, alignment, font, size, RGB colour and a line-spacing
 * flag.
 */
package receiptPdf;

public class ReceiptPdfLines {
	
	public String val;
	public boolean bold;
	public String align;
	public String font;
	public int fontsize;
	public int r;
	public int g;
	public int b;
	public boolean linespace;

}
