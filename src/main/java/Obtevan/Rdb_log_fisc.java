/*
 * Serializable record whose every field is a String with no initializer, so each is null until
 * set; totals, counts and ids are held as text, not as numbers.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_fisc implements Serializable 
{
	public String n0_company_id;
	public String n0_logo_id;			  
	public String n0_store_id;			  
	public String n0_device_id;			  
	public String dt_fiscal_close;			 
	public String dt_period_no;				 
	public String n2_fiscal_total;			 
	public String n2_system_total;			 
	public String n0_fiscal_close_no;		 
	public String n2_fiscal_gran_tot;		 
	public String n0_fiscal_receipts;		 
	public String n0_non_fiscal_receipts;	 
	public String sz_serial_number;			
}
