/*
 * Maps one row of system.logos onto fields whose JSON names come from @SerializedName, and holds
 * two static SQL prefixes. Both prefixes end with "n0_company_id = ", so a caller must append the
 * company id. Gson skips static fields by default, so the queries never appear in the JSON.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Logo {
    @SerializedName("n0_logo_id")
    String n0logoid;

    @SerializedName("n0_company_id")
    String n0companyid;

    @SerializedName("sz_logo_name")
    String szlogoname;

    @SerializedName("sz_retail_type")
    String szretailtype;

    @SerializedName("sz_vat_id")
    String szvatid;

    @Expose(serialize = false, deserialize = false)
    public static String query = new String("select n0_logo_id,n0_company_id,sz_logo_name,sz_retail_type,sz_vat_id FROM system.logos WHERE n0_company_id = ");

    /**
     * Narrows the rows by an ILIKE prefix pattern on sz_logo_name, written into the string, before
     * the company filter.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query_like = new String("select n0_logo_id,n0_company_id,sz_logo_name,sz_retail_type,sz_vat_id FROM system.logos WHERE sz_logo_name ILIKE 'NNNN%' AND n0_company_id = ");

}
