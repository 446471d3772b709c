/*
 * Maps a marketing-info header, the parent row that cashier prompts and receipt messages point to
 * through n0_mkt_info_hdr_id. The query returns one header by id and type, only when n0_status_id
 * is 100, it is not deleted and its end date has not passed; logo, store and store group each
 * match or are null.
 */
package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MarketingInfoHeader implements Serializable {
    @SerializedName("n0_id")
    public int n0_id;
    @SerializedName("n0_company_id")
    public int n0_company_id;
    @SerializedName("n0_logo_id")
    public int n0_logo_id;
    @SerializedName("n0_store_group_id")
    public int n0_store_group_id;
    @SerializedName("n0_store_id")
    public int n0_store_id;
    @SerializedName("sz_default_descr")
    public String sz_default_descr;
    @SerializedName("dt_date_start")
    public String dt_date_start;
    @SerializedName("dt_date_end")
    public String dt_date_end;
    @SerializedName("sz_mkt_info_type")
    public String sz_mkt_info_type;

    /**
     * The :<mktInfoType> token sits inside single quotes, so the value put in must be bare text.
     * No start date is checked, so a header that has not yet begun still matches.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query_mkt_info_hdr =
        "SELECT  " +
            "n0_id, " +
            "n0_company_id, " +
            "n0_logo_id, " +
            "n0_store_group_id, " +
            "n0_store_id, " +
            "sz_default_descr, " +
            "dt_date_start, " +
            "dt_date_end, " +
            "sz_mkt_info_type " +
            "FROM promodef.mkt_info_hdr " +
            "WHERE n0_id = :<mktAction> " +
            "AND sz_mkt_info_type = ':<mktInfoType>' " +
            "AND n0_company_id = :<company_id> " +
            "AND (n0_logo_id = :<logo_id> OR n0_logo_id IS NULL) " +
            "AND (n0_store_id = :<store_id> OR n0_store_id IS NULL) " +
            "AND (n0_store_group_id = :<store_group_id> OR n0_store_group_id IS NULL) " +
            "AND n0_status_id = 100 " +
            "AND dt_date_end >= NOW() " +
            "AND dt_deleted_when IS NULL";
}
