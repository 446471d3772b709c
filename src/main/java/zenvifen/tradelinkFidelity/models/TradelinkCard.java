/*
 * Holds a loyalty-card lookup result together with the card's customer record.
 */
package zenvifen.tradelinkFidelity.models;

public class TradelinkCard {

	public int ResponseCode;
	public int Action;
	public String LoyaltyCard;
	public String ProviderName;
	public TradelinkCustomer LoyaltyCustomer;

}
