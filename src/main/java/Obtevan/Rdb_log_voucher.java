/*
 * Serializable record that mixes String fields, which start null, with int company and logo ids,
 * which start at 0.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_voucher  implements Serializable 
{

	public String dt_time_stamp;				    
	public String n0_operator_no;				    
	public String n0_terminal_no;				    
	public String n0_xact_no;					    
	public String n0_sequence_no;				    
	public String n0_unique_str_no;				    
	public String dt_period_no;					    
	public String n0_lkup_data_set;				

	public String  sz_voucher_id;		
	public String  sz_customer_no;		
	public String  sz_status;			
	public String  n2_voucher_amount;	
	public String  dt_valid_from;		
	public String  dt_valid_to;			
	public String  n0_voucher_layout_id;
	/**
	 * This is the only field with an initializer, the text "Default"; the amount and the validity
	 * dates stay null until they are set.
	 */
	public String  n0_master_squence = "Default";
	
	public String sz_email;
	public int n0_company_id;
	public int n0_logo_id;
	
	
}
