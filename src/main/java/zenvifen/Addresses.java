/*
 * Public-field record of a customer address with its type and a paid amount, fields named in
 * column style.
 */
package zenvifen;

public class Addresses {
	public int paid_amount;
	public int n0_customer_id;
	public int n0_address_type;

	public String sz_street_number;
	public String sz_route;
	public String sz_locality;
	public String sz_area_level_1;
	public String sz_area_level_2;
	public String sz_area_level_3;
	public String sz_country;
	public String sz_postal_code;
}
