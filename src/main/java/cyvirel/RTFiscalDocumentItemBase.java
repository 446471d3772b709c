package cyvirel;

public abstract class RTFiscalDocumentItemBase implements Comparable<RTFiscalDocumentItemBase> {

	/**
	 * itemID is the 1-based position given by the caller; documents are sorted on it.
	 */
	protected RTConstantsAndEnums.FiscalItemType itemType;
	protected int itemID;
	protected String description;

	public void setItemID(int itemID) {
		this.itemID = itemID;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int compareTo(RTFiscalDocumentItemBase other) {
		// Integer.compare avoids the overflow that subtracting IDs could cause. Items with equal
		// IDs compare as 0, so they keep their input order under a stable sort.
		return Integer.compare(itemID, other.itemID);
	}
}
