/*
 * Holds one server_rt row, with public fields filled by Gson by name. isFiscalMissing returns true
 * unless both the Z-read and document numbers are positive.
 */
package cyvirel;

import java.util.Date;

public class CyviRelDBEntity {
	public String sz_server_rt_id;
	public String sz_server_url;
	public String sz_jsrt_ip;
	public int n0_jsrt_port;
	public int n0_jsrt_timeout;
	public int n0_server_timeout;
	public int n2_daily_total;
	public int n0_doc_number;
	public int n0_zread_nbr;
	public int n0_store_id;
	public int n0_pos_id;
	public String sz_user;
	public String sz_pw;
	public Date dt_last_upd_token;
	public String sz_jsrt_instpath;
	public String sz_jsrt_lastparsedanswer;
	
	public boolean isFiscalMissing() {
		if (n0_zread_nbr>0 && n0_doc_number>0)
			return false;
		return true;
	}
}
