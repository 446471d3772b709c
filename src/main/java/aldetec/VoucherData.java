package aldetec;

import com.google.gson.annotations.Expose;

/**
 * Row shape for a voucher: jvalues is JSON text parsed into o_jvalues, jclusters_target stays
 * text, and company and logo ids are added.
 */
public class VoucherData {
	String sz_code;
	String jclusters_target;
	
	public String dt_valid_from;
	public String dt_valid_to;
	public String jvalues;
	
	@Expose(serialize = false, deserialize = false) 
	VoucherJvalues o_jvalues;
	
	public int otp_read;
	public int otp_write;
	String sz_voucher_type;
	String dt_last_update;
	int n0_status;
	int n0_issuer_store_id;
	String jvalid_on_stores;
	int n0_id;
	int n0_company_id;
	int n0_logo_id;
}
