/*
 * Plain record of two int campaign ids, a code, a description and an int value.
 */
package Obtevan;

public class Promovar 
{
	public int n0_campaign_id;
	public int n0_flyer_campaign_id;
	public String sz_code; 
	public String sz_promovar_descr;
	public int n0_promovar_value;
}
