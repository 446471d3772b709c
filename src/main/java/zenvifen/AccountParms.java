/*
 * Holds accountability parameters read from the system.accountability_parms table: company, logo,
 * store and mode ids, a 24-hour flag with hour and minutes, and automatic id and cd settings. Gson
 * maps each Java field to its column-style JSON name through @SerializedName.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AccountParms implements Serializable {

    @SerializedName(value = "n0_company_id")
    public String company;
    @SerializedName(value = "n0_logo_id")
    public String logo;
    @SerializedName(value = "n0_store_id")
    public String storeid;
    @SerializedName(value = "n0_mode_id")
    public String mode;
    @SerializedName(value = "bl_24h")
    public boolean mode24h;
    @SerializedName(value = "n0_hour")
    public String hours;
    @SerializedName(value = "n0_minutes")
    public String minutes;

    @SerializedName(value = "bl_auto_id")
    public boolean autoid;
    @SerializedName(value = "n2_auto_id_value")
    public String autoidvalue;
    @SerializedName(value = "bl_auto_cd")
    public boolean autocd;
 

    @Expose(serialize = false, deserialize = false)
    public static String query = "SELECT n0_company_id,n0_logo_id,n0_store_id,n0_mode_id,bl_24h,"
    + "n0_hour,n0_minutes,bl_auto_id,n2_auto_id_value,bl_auto_cd FROM system.accountability_parms "; 
}
