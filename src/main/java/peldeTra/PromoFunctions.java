/*
 * Maps a promotion function row whose Java field names differ from its columns, so @SerializedName
 * carries the mapping. The query lists non-deleted functions whose name starts with the text put
 * in place of LLLL, ordered by status.
 */
package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PromoFunctions {
    @SerializedName("n0_id")
    public int n0id;

    @SerializedName("sz_name")
    public String szname;

    @SerializedName("sz_apply_on")
    public String szapplyon;

    @SerializedName("sz_status")
    public String szstatus;

    @Expose(serialize = false, deserialize = false)
    public static String query = "SELECT n0_id,sz_name,sz_apply_on,sz_status from promodef.promo_functions" +
        " where dt_deleted_when is NULL"+
        " and cast(sz_name as TEXT) ILIKE 'LLLL%'"+
        " order by sz_status";
}
