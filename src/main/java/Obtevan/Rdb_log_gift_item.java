/*
 * Serializable record in which n0_gift_id is an int starting at 0, while every other field,
 * including points and ids, is a String starting null.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_gift_item implements Serializable 
{

	public int n0_gift_id;
	public String dt_time_stamp;		   
	public String n0_operator_no;	
	public String n0_terminal_no;	
	public String n0_xact_no;  		
	public String n0_sequence_no; 	
	public String n0_unique_str_no;	
	public String dt_period_no;	       
	public String sz_customer_no ;      
	public String sz_gift_item_code;    
	public String sz_gift_item_descr;   
	public String sz_action;	       
	/**
	 * Points and contribution are text, so any arithmetic on them needs parsing first.
	 */
	public String n0_points;	
	public String n0_contribution;	
	public String n0_dept_id;	      
	public String n0_vat_id;
	public String n0_campaign_id;          
	public String sz_host_campaign_id;   
	public String n0_initiative_id;   

}
