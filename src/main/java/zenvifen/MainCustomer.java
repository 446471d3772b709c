/*
 * Plain holder for one customer's identity and tax data, kept in public fields with no behaviour.
 */
package zenvifen;

public class MainCustomer {
	public int n0_id;
	public String sz_first_name;
	public String sz_middle_name;
	public String sz_last_name;
	public String sz_birth_place;
	public String sz_country_code;
	public String sz_tax_code;
	public String sz_vat_number;
	public String sz_sdi_code;
	public String sz_cup_code;
	public Boolean bl_active;
	//M o F
	public char sz_sex;
}
