/*
 * Response carrying the result of storing a fiscal document, as returned by
 * IRTServerAdapter.storeFiscalDocument: a token signature, a serial ID, Z and document numbers,
 * and store and POS IDs.
 */
package zalsara;

public class CyviRelResponseSignature extends CyviRelResponse {
	
	/**
	 * Starts as an empty string, while srtSerialID starts as null, so callers testing for absence
	 * must check each differently.
	 */
	private String tokenSignature = "";
	private String srtSerialID;
	private int zNumber;
	private int docNumber;
	private int storeId;
	private int posId;
	
	public String getTokenSignature() {
		return tokenSignature;
	}
	public String getSrtSerialID() {
		return srtSerialID;
	}
	public void setSrtSerialID(String srtSerialID) {
		this.srtSerialID = srtSerialID;
	}
	public void setTokenSignature(String tokenSignature) {
		this.tokenSignature = tokenSignature;
	}
	public int getzNumber() {
		return zNumber;
	}
	public void setzNumber(int zNumber) {
		this.zNumber = zNumber;
	}
	public int getDocNumber() {
		return docNumber;
	}
	public void setDocNumber(int docNumber) {
		this.docNumber = docNumber;
	}	
	public int getStoreId() {
		return storeId;
	}
	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}
	public int getPosId() {
		return posId;
	}
	public void setPosId(int posId) {
		this.posId = posId;
	}
	
}
