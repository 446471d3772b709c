/*
 * Record with the same fields, in the same order, as Rdb_log_discount, but with lower-case names
 * and without implementing Serializable. Every field is a String with no initializer, so each is
 * null until assigned. Flags, percentages and amounts are all kept as text. The two classes share
 * no code, so a field added to one does not appear in the other.
 */
package Obtevan;

public class Rdb_log_disc_for_ref {

	public String dt_time_stamp;         	
	public String n0_operator_no;   
	public String n0_terminal_no;   
	public String n0_xact_no;  	    
	public String n0_sequence_no;   
	public String n0_unique_str_no; 
	public String dt_period_no;     
	public String n0_lkup_data_set; 
	public String n0_item_id_from;        
	public String n0_item_id_to;          
	/**
	 * n0_perc_off and n2_perc_off_amount are separate text fields; neither is computed from the
	 * other here.
	 */
	public String n0_perc_off;            
	public String n2_perc_off_amount;     
	public String n2_allowance;           
	public String n2_orig_amt;            
	/**
	 * The bl_ fields are Strings, not booleans, so an unset flag is null rather than false.
	 */
	public String bl_disc_item;           
	public String bl_disc_sub;            
	public String bl_disc_total;          
	public String bl_voided;              
	public String bl_voidable;            
	public String n0_block_number;        
	public String sz_coupon_no;           
	public String bl_coupon;              
	public String n0_reward_type;         
	public String n0_rcode_no;            
	public String n0_prom_camp_to;        
	public String n0_prom_id;             
	public String sz_prom_camp_code;      
	public String sz_description;         
	public String sz_apply_on;            
	public String n0_trigger_value;       
	public String n0_qty_item;            
	public String sz_host_promo_code;     
	public String bl_app_no_disc_itm;     
	public String bl_mult_cpn_disc;       
	public String bl_family_fund;         
	public String bl_sticker;             
	public String bl_sup_cpn_disc;        
	public String n0_tender_no;        	
	public String bl_mix_items;         
	public String bl_step_disc;         
	public String bl_paper_bon_delay;   
	public String bl_limited_disc;      
	public String sz_apply_on_code;     
	public String bl_fidelity_promo;    
	public String n0_rewardset;        
	public String n0_initiative_id;

}
