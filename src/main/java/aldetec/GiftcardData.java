package aldetec;

import com.google.gson.annotations.Expose;

/**
 * Row shape returned by the gift card lookup: jclusters_target and jvalues hold JSON text, while
 * the o_ fields hold the parsed forms that Giftcard fills and reads.
 */
public class GiftcardData {
	String sz_code;
	String jclusters_target;
	
	@Expose(serialize = false, deserialize = false) 
	GiftcardJclusters o_jclusters_target;
	
	String dt_valid_from;
	String dt_valid_to;
	String jvalues;
	
	@Expose(serialize = false, deserialize = false) 
	GiftcardJvalues o_jvalues;
	
	public int otp_read;
	public int otp_write;
	String sz_giftcard_type;
	String dt_last_update;
	
	int n0_status;
	public int n0_issuer_store_id;
	String jvalid_on_stores;
	int n0_id;
}
