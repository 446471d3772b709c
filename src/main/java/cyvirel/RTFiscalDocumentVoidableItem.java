/*
 * Adds void markers to a line item; a voidEntryId above zero makes RTFiscalDocument reverse the
 * item's sign in its totals and in its tax groups.
 */
package cyvirel;

public abstract class RTFiscalDocumentVoidableItem  extends RTFiscalDocumentItemBase{

	protected int voidEntryId;
	protected boolean voidLastItem;

	public int getVoidEntryId() {
		return voidEntryId;
	}

	public void setVoidEntryId(int voidEntryId) {
		this.voidEntryId = voidEntryId;
	}

	public boolean isVoidLastItem() {
		return voidLastItem;
	}

	public void setVoidLastItem(boolean voidLastItem) {
		this.voidLastItem = voidLastItem;
	}

}
