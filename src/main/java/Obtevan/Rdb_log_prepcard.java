/*
 * Serializable record whose every field is a String with no initializer, so each starts null; the
 * amount and the bl_toxic flag are text, not numeric or boolean.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_prepcard implements Serializable 
{

	public String sz_account_id;           
	public String dt_time_stamp;           
	public String sz_source_id;            
	public String n0_company_logo_id;      
	public String n0_operator_no;          
	public String n0_terminal_no;          
	public String n0_xact_no;              
	public String n0_unique_str_no;        
	public String sz_action;               
	public String sz_reason;               
	public String n0_amount;               
	public String n0_otp;    
	public String bl_toxic;
	public String sz_merchant;
}
