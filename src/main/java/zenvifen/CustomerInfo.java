/*
 * Holds a customer's invoicing details as public strings plus the bl_pa_customer flag, with no
 * behavior.
 */
package zenvifen;

public class CustomerInfo {
public String c_fiscale;
public String p_iva;
public String via;
public String citta;
public String cap;
public String provincia;
public String sdi;
public String pec;
public String sz_cig_code;
public String sz_rif_ammin;
public String sz_cup_code;
public String sz_causale;
public String sz_denom;
public String sz_esig_iva; 
public boolean bl_pa_customer;
public String sz_natura;
}
