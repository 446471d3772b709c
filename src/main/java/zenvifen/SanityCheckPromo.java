package zenvifen;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implements the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */

public class SanityCheckPromo {
	
	 /**
	  * Result row of a sanity check query; only n0_id and sz_promo_descr are displayed.
	  */
	 int n0_id;
	 String sz_host_id;
	 String sz_promo_descr;
	 int n0_descr_id;
	 String sz_apply_on;
	 int n0_priority;
	 int max_priority_not_total;
	 int n0_reward_id;
	 int n0_reward_value;
		
}
