package zenvifen;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implements the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */

public class PropertiesFromDB {
    
    /**
     * Column names match the db exactly so Gson can fill the fields without annotations; dates are
     * kept as strings.
     */
    public int n0_id;
    public int n0_company_id;
    public int n0_logo_id;
    public int n0_store_id;
    public int n0_device_id;
    public String sz_application_name;
    public int n0_file_path_id;
    public String sz_property_key;
    public String sz_value;
    public String sz_type;
    public String sz_default_descr;
    public String dt_created;
    public String dt_updated;
    
}
