/*
 * Package-private data holder with no methods, describing one discount tied to campaign,
 * promotion, item row, amount and points.
 */
package Sam;

import java.io.Serializable;

public class PluDiscount implements Serializable {
    int n0_campaign_id;
    int n0_initiative_id;
    int n0_promo_id;
    int n0_itemrow_id;
    int n2_disc_amt;
    int n0_points;
    int n0_reason_code;
    int n0_man_disc_type;
    String szPromoDecr;
    int n0_voucher_id;
    int rewardset;
    int log_discount;
    int n2_perc_off;
    String szIdx;
}
