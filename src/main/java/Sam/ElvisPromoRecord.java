/*
 * Plain data record of one promotion, with public fields and no behaviour. It covers company,
 * logo, store and store group scope, campaign, trigger codes and operators, reward, customer and
 * exclusion conditions, validity and flags.
 */
package Sam;

public class ElvisPromoRecord {

	public int      n0_id;
	public int      n0_company_id;
	public int      n0_logo_id;
	public int      n0_store_id;
	public int      n0_store_group_id;
	public int      n0_campaign_id;
	public int      n0_initiative_id;
	public String   sz_description;
	public int      n0_priority;
	public int      n0_islast;
	public String   sz_host_id;
	public String   sz_channel;
	public String   sz_promotional_code;
	public int      n0_voucher_id;
	public String   na_days_of_week;
	public boolean  bl_active;
	public int      n0_reward_id;
	public int      n0_reward_value;
	public String   sz_trigger_code_type;
	public String   sz_trigger_code;
	public String   sz_apply_on;
	public String   sz_apply_on_code;
	public String   sz_trigger_type;
	public String   sz_trigger_operator;
	public int      n0_trigger_value;
	public int      n0_trigger_value_to;
  public int      n0_apply_criterium;
  public String   sz_customer_condition_type;
  public String   sz_customer_condition_code;
  public String   sz_exclude_condition_type;
  public String   sz_exclude_condition_code;
  public String   sz_promo_function;
  /**
   * Start and end dates are kept as strings; nothing here parses or checks them.
   */
  public String   dt_date_start;
  public String   dt_date_end;
  public boolean   bl_cumulative;
  public boolean   bl_is_retroactive;
  public int      n0_msg_id;
  public int      n0_status_id;
  public String   sz_discount_type;

}
