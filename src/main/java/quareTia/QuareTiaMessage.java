/*
 * Holds one request; its type decides which fields apply, with -1 meaning unset.
 */
package quareTia;

public class QuareTiaMessage {
	public String type;

	/* SELL_ITEM fields */
	public String barcode;
	public String description;
	public int price = -1;
	public int departmentId = -1;
	public boolean isVoidable = true;
	public boolean hasVAT;
	public String billing = "";
}
