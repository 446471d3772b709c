package peldeTra;

/**
 * Result of an EFT payment. The Coverflex fields split the total into coupon and card parts.
 */
public class EftResponse {
	public int ReturnCode;
	public String Result;
	public String Time;
	public int CardType;
	public String acquirer;
	public int amountPaid;
	public String PAN;
	
	//Departmental cards
	public String CoverflexOperationId;
	public int CoverflexTotalAmount;
	public int CoverflexCouponAmount;
	public int CoverflexCardAmount;
}
