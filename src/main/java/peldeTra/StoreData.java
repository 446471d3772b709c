/*
 * Holds a store's identity, contact and address fields. StoreForCompanyLogoQuery selects only
 * description, country, region, city and zip code for a company and logo, sorted by description.
 * An object filled from that query therefore keeps its other fields at 0 or null.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class StoreData {
	public int n0_store_id;
	public int n0_company_id;
	public int n0_logo_id;
	public int n0_language;
	public String sz_description;
	public String sz_country;
	public String sz_region;
	public String sz_city;
	public String sz_zipcode;
	public int n0_lookup_store_number;
	public String sz_image;
	public int n0_log_store_number;
	public int n0_nick_srch_descr;
	public String sz_phone;
	public String sz_fax;
	public String sz_email;
	public String sz_rag_sociale;
	public String sz_address;
	public String sz_owner_id;

	@Expose(serialize = false, deserialize = false)
	public static String StoreForCompanyLogoQuery = "SELECT  sz_description, sz_country, sz_region, sz_city,sz_zipcode FROM   system.store  where n0_company_id = :<company> AND n0_logo_id = :<logo> ORDER BY sz_description ASC ";


}
