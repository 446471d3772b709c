/*
 * Gift catalogue entry filled by Gson from prefixed column names. It holds the codes and
 * description, the points for a full redemption or with a contribution, the contribution price,
 * and the department, VAT, campaign, initiative and collection ids.
 */
package zenvifen.models;

import com.google.gson.annotations.SerializedName;

public class GiftItem {
    @SerializedName("sz_code")
    public String code;

    @SerializedName("sz_barcode")
    public String barcode;

    @SerializedName("sz_default_descr")
    public String defaultDescr;

    @SerializedName("n0_full_points")
    public int fullPoints;

    @SerializedName("n0_contribution_points")
    public int contributionPoints;

    @SerializedName("n0_contribution_price")
    public int contributionPrice;

    @SerializedName("n0_dept_id")
    public int deptId;

    @SerializedName("n0_vat_id")
    public int vatId;

    @SerializedName("n0_campaign_id")
    public int campaignId;

    @SerializedName("n0_initiative_id")
    public int initiativeId;

    @SerializedName("n0_collection_id")
    public int collectionId;
}
