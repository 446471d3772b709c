/*
 * Plain record whose n0_id defaults to the text "DEFAULT"; its ints start at 0, its other strings
 * start null, and is_master_version starts false.
 */
package Obtevan;

public class Rdb_log_version {

	public String n0_id = "DEFAULT";
	public String dt_timestamp;
	public String sz_name;
	public String sz_version;
	public String dt_jar_date;

	public int n0_device_id;
	public int n0_company_id;
	public int n0_logo_id;
	public int n0_store_id;
	
	public String sz_branch = null;
	public String sz_commit = null;
	public boolean is_master_version = false;
}
