/*
 * Maps one row of the store table to a Java object and holds the SQL used to read those rows. The
 * @SerializedName keys match the selected column names, so a JSON result from these queries
 * deserializes straight into Store fields. Both query strings are left open at "n0_logo_id =" so
 * that the caller appends the logo id.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Store implements Serializable{
	
    @SerializedName("n0_store_id")
    public String n0storeid;  
    
    @SerializedName("n0_logo_id")
    public String n0logoid;  
    
    @SerializedName("n0_language")
    public String n0language;  
    
    @SerializedName("sz_description")
    public String szdescription;
    
    @SerializedName("sz_country")
    public String szcountry;
    
    @SerializedName("sz_region")
    public String szregion;
    
    @SerializedName("sz_city")
    public String szcity;
    
    @SerializedName("sz_zipcode")
    public String szzipcode;
    
    @SerializedName("n0_lookup_store_number")
    public String n0lkstorenumber;
    
    @SerializedName("sz_image")
    public String szimage;  
        
    @SerializedName("n0_log_store_number")
    public String n0logstorenumber;
    
    @SerializedName("n0_nick")
    public String n0nick;
    
    @SerializedName("n0_nick_srch_code")
    public String n0nickcode;
    
    @SerializedName("n0_nick_srch_descr")
    public String n0nickdescr;
    
    
    /**
     * sz_address is not in either SELECT list, so this field stays null after deserializing their
     * results.
     */
    @SerializedName("sz_address")
    public String szaddress;
    
    /**
     * Callers append a logo id and any ordering, for example "5 order by sz_description", to make
     * a complete statement.
     */
    @Expose(serialize = false, deserialize = false)  // non mandiamo a server
    public static String query = "SELECT n0_store_id, n0_logo_id, "
			+ "n0_language, sz_description, sz_country, sz_region, sz_city, sz_zipcode, "
			+ "n0_lookup_store_number, n0_log_store_number, "
			+ "sz_image, n0_nick, n0_nick_srch_code, n0_nick_srch_descr "
			+ "FROM system.store WHERE n0_logo_id = ";	// NB: manca il logo che viene aggiunto...
	/**
	 * ILIKE 'NNNN%' matches descriptions that begin with whatever text replaces NNNN, ignoring
	 * case; the logo id is still appended at the end.
	 */
	@Expose(serialize = false, deserialize = false)  // non mandiamo a server
    public static String query_like = "SELECT n0_store_id, n0_logo_id, "
			+ "n0_language, sz_description, sz_country, sz_region, sz_city, sz_zipcode, "
			+ "n0_lookup_store_number, n0_log_store_number, "
			+ "sz_image, n0_nick, n0_nick_srch_code, n0_nick_srch_descr "  
			+ "FROM system.store "
			+ "WHERE sz_description ILIKE 'NNNN%' AND n0_logo_id =  ";
    }
