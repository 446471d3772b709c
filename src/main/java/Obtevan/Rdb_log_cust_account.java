/*
 * Serializable record that mixes String fields with int fields and a nested DeliveryInfo; nothing
 * has an initializer, so the Strings and the nested object start null and the ints start at 0.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_cust_account implements Serializable 
{

	public String dt_time_stamp;		    
	public String n0_operator_no;	    
	public String n0_terminal_no;	    
	public String n0_xact_no;  		    
	public String n0_sequence_no; 	    
	public String n0_unique_str_no;     	
	public String dt_period_no;	    
	public String sz_customer_no ;      
	public String sz_action  ;	    
	public String sz_entity  ;          
	public String sz_entity_descr  ;	
	public int n0_entity_value ;        
	public String sz_account_no ;	    
	public int n0_account_type ;	    
	public String sz_reason ;	    
	/**
	 * Holds a whole DeliveryInfo object rather than text, so the address, time, email, names and
	 * paid amount travel nested inside this record.
	 */
	public DeliveryInfo j_delivery_info ;
	public int n0_campaign_id;
	public int n0_initiative_id;   
}
