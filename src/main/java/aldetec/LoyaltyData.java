package aldetec;

import Obtevan.Promovar;

import zenvifen.Cluster;
import zenvifen.Counters;

/**
 * Loyalty record shape: id, code, OTP pair, linked code, status, home store, counters, clusters
 * and promotion variables.
 */
public class LoyaltyData {
	int n0_id;
	String sz_code;
	public int otp_read;
	public int otp_write;
	String sz_linked_code;
	String dt_last_update;

	int n0_status;
	int n0_home_store_id;
	
	public Counters counters;
	
	public Cluster clusters[];
	public Promovar promoVars[];
}
