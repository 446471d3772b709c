/*
 * One voucher line; DaltaRix maps bold, dh and align to font, size and position.
 */
package daltaRix;

public class VoucherLinesDetails {
	
	public String type;
	public String val;
	public boolean bold;
	public boolean dh;
	public String align;

}
