package zenvifen;

/**
 * Contains the promo details results.
 * 
 */
public class PromoDetails {
        
    /**
     * Filled from promo query results; amount and perc are whole numbers.
     */
    public int pid; // The promo id.
    public String rewardType; // The reward type
    public String descr; // The promo description
    public int perc; // The promo percentage
    public int amount; // The promo amount.
}
