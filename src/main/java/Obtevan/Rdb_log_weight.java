package Obtevan;

import java.io.Serializable;

/**
  DATA DEFINITION TABLE LOG_WEIGHT
  
  n0_company_id, n0_logo_id, n0_store_id, n0_device_id, 
  sz_ean, n0_weight, dt_time_stamp, 
  n0_forcebyoperator, n0_toleranceplus, n0_toleranceminus
  
 */
public class Rdb_log_weight implements Serializable{
	/**
	 * Every column, including weight and tolerances, is a string here, so any arithmetic needs an
	 * explicit parse first.
	 */
	public String n0_company_id;
	public String n0_logo_id;
	public String n0_store_id;
	public String n0_device_id;
	public String sz_ean;
	public String n0_weight;
	public String dt_time_stamp;
	public String n0_forcebyoperator;
	public String n0_toleranceplus;
	public String n0_toleranceminus;
}
