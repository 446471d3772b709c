package zenvifen;

/**
 * Counters for one loyalty code within one campaign; all values are plain ints, unchecked,
 * defaulting to zero.
 */
public class LoyaltyCounters {
	//campaign number
	public int n0_campaign_id;
	//loyalty customer id
	public String sz_code;
	//current associated loyalty credit, which can be used for free services
	public int n0_points;
	//points used by customers for free services within this campaign
	public int n0_points_spent;
	//points that were booked to customer to his points balance within this campaign
	public int n0_points_booked;
	//credit account, shows the total sum of services bought on credit by customer
	public int n0_credit_balance;
	//credit limit assigned by seller
	public int n0_credit_limit;
	//shows how much money customer owes to seller
	public int n0_balance;
	//this is a total sum of discount applied to all the services bought during the campaign
	public int n0_discount;
	//shows the total number of customer's visits within this campaign
	public int n0_visits;
	
	/**
	 * Extra campaign fields; strings stay null and ints zero until assigned.
	 */
	public int n0_initiative_id; 
	public String collectiondescr;
	public int collectionid;
	public boolean useforpayments;
	public String campaignDescr;
	public String sz_host_id;

}
