/*
 * Plain record with int ids and counters that start at 0, String timestamp, file name and tax
 * fields that start null, and two boolean flags that start false.
 */
package Obtevan;

public class Rdb_log_invoice {
	 
	 public int n0_company_id;		
	 public int n0_logo_id;		    				
	 public int n0_store_id;		   		
	 public String dt_time_stamp;		
	 public int n0_operator_no;		
	 public int n0_terminal_no;		
	 public int n0_xact_no;		    				
	 public int n0_invoice;			
	 public int n0_year;				
	 public boolean bl_toprint;		
	 public String sz_filename;		
	 public String sz_cf;			
	 public String sz_piva;		    				 
	 public String sz_cust_id;		
	 public boolean bl_scontrino_parlante;			 
	 public int n0_customer_id;	
}
