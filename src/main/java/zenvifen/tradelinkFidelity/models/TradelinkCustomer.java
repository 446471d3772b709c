/*
 * Plain data record of a loyalty customer: identity, contact details, and point and reward totals.
 */
package zenvifen.tradelinkFidelity.models;

public class TradelinkCustomer {

	public String IDKey;
	public String IDNumber;
	public String Name;
	public String Address1;
	public String Address2;
	public String Address3;
	public String Address4;
	public String Address5;
	public String EmailAddress;
	public String TelNo;
	public String MobileNo;
	public String UserCode;
	public int PointsLife;
	public int PointsAvail;
	public int PointsToday;
	public int PointsUsed;
	public int PointsExpired;
	/**
	 * These are boxed Float, unlike the int point counts, so these amounts can hold null.
	 */
	public Float RewardAvail;
	public Float RewardLife;
	public Float RewardToday;
	public Float RewardUsed;
	public Float SpentToday;
	public Float AmountSpent;

}
