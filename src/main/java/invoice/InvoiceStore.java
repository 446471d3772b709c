/*
 * Plain holder whose public fields describe one store: ids for the store, logo, company and
 * lookups, a language code, descriptive text, address parts, phone, fax, mail and a theme name.
 * Nothing here reads or checks them.
 */
package invoice;

public class InvoiceStore {
	
	public int n0_store_id;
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
	public int n0_nick; 
	public int n0_invoice_info;
	public int n0_nick_srch_code;
	public int n0_company_id;
	public String sz_phone;
	public String sz_fax;
	public String sz_mail;
	public String sz_rag_sociale;
	public String sz_address;
	public String sz_theme;
	public String sz_area_level_1;
	public String sz_area_level_2;
	public String sz_area_level_3;
	public String sz_locality;
	public String sz_postal_code;
	public String sz_route;
	public String sz_street_number;
}
