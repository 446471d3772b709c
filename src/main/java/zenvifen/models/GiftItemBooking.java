/*
 * Per-customer booking summary for one gift item, filled by Gson. It holds counts of available,
 * booked, delivered and canceled units, plus the points, the contribution and the accounting ids.
 */
package zenvifen.models;

import com.google.gson.annotations.SerializedName;

public class GiftItemBooking {
    @SerializedName("sz_customer_no")
    public String customerNo;

    @SerializedName("sz_gift_item_code")
    public String giftItemCode;

    @SerializedName("sz_gift_item_descr")
    public String giftItemDescr;

    @SerializedName("n0_points")
    public int points;

    @SerializedName("n0_contribution")
    public int n0_contribution;

    @SerializedName("available_count")
    public int availableCount;

    @SerializedName("booked_count")
    public int bookedCount;

    @SerializedName("delivered_count")
    public int deliveredCount;

    @SerializedName("canceled_count")
    public int canceledCount;

    @SerializedName("n0_dept_id")
    public int deptId;

    @SerializedName("n0_vat_id")
    public int vatId;

    @SerializedName("n0_campaign_id")
    public int campaignId;

    @SerializedName("n0_initiative_id")
    public int initiativeId;

    /**
     * Units still owed, found by subtracting delivered and canceled from booked. For example, 5
     * booked, 2 delivered and 1 canceled gives 2. The result goes negative if the counts disagree.
     */
    public int getToDeliverCount() {
        return bookedCount - deliveredCount - canceledCount;
    }
}
