/*
 * Plain holder of three int ids, a code, a variable name and an int value.
 */
package Obtevan;

public class LoyaltyPromoVars 
{
	public int n0_campaign_id;
	public int n0_initiative_id;
	public int n0_action_id;
	public String sz_code;
	public String sz_variable;
	public int n0_value;
}
