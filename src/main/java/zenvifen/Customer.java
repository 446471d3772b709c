/*
 * Holds one customer record as public fields, with nested contacts, addresses, loyalty counters,
 * clusters and delivery info, plus helpers that read the loyalty counters. The points methods scan
 * counters for a matching collection, or for counters usable for payment, and subtract a caller's
 * temporary booking. The credit methods read the counter whose campaign id is 0. Each helper
 * returns 0 when the counter list it reads is null.
 */
package zenvifen;

import Obtevan.DeliveryInfo;
import Obtevan.LoyaltyPromoVars;

import com.google.gson.annotations.SerializedName;

public class Customer {

  public int n0_id;
  public int n0_customer_type_id;
  public String sz_company_name;
  public String sz_first_name;
  public String sz_middle_name;
  public String sz_last_name;
  public String sz_birth_place;
  public String sz_country_code;
  public String dt_birthday;
  public String sz_tax_code;
  public String sz_vat_number;
  public char sz_sex;
  public String sz_note;
  public boolean bl_active;
  public boolean bl_master;
  public String dt_created;
  public String dt_updated;
  public String sz_sdi_code;
  public boolean bl_is_pa;
  public String sz_cup_code;
  public String sz_cig_code;
  public boolean bl_is_celiac;
  public int n0_cash_payment_limit;
  public int n0_custom_vat_id;
  public String sz_vat_chargeability;
  public String sz_nature;
  //  Contact info
  public Contact[] contacts;
  public Addresses[] addresses;
  public LoyaltyCounters[] counters;
  public LoyaltyPromoVars[] promovars;
  public Loyalty[] loyalty;
  //  Cluster info
  public Cluster[] clusters;
  //  Delivery info
  @SerializedName("j_delivery_info")
  public DeliveryInfo deliveryInfo;
  //  Comments about customer
  public String detail;

    /**
     * Shortcut for collection 0 with no temporary booking.
     */
    public int getAvailablePoints () {
        return getAvailablePoints(0, 0);
    };

    /**
     * Only counters of collectionId are counted, and the last matching one wins rather than a sum.
     * Example: points 100, spent 20, booked 10, temporary 5 gives 100 - 20 - 10 - 5 = 65.
     */
    public int getAvailablePoints(int temporaryCustPointsBooked,int collectionId) {
        int custPoints = 0;
        int custPointsBooked = 0;
        if (counters == null) {
            return 0;
        }

        // A matching counter with zero or negative points leaves the earlier value in place; with
        // no match the result is minus the temporary booking, e.g. 0 - 5 = -5.
        for (LoyaltyCounters cnt:counters) {
            if (cnt.collectionid == collectionId) {
                if (cnt.n0_points > 0) {
                    custPoints = cnt.n0_points - cnt.n0_points_spent - cnt.n0_points_booked;
                    BaseElvis.logger.info(" CAMPAGNA : " + cnt.n0_campaign_id);
                    BaseElvis.logger.info("PUNTI CLIENTE : " + custPoints);
                }
                if (cnt.n0_points_booked > 0) {
                    custPointsBooked = cnt.n0_points_booked;
                    BaseElvis.logger.info("PUNTI PRENOTATI : " + custPointsBooked);
                }
            }
        }
        return custPoints - temporaryCustPointsBooked;
    }

    /**
     * Same calculation as getAvailablePoints, but counters are chosen by their useforpayments flag
     * instead of a collection id; e.g. 50 points, 10 spent, 0 booked and 5 temporary give 35.
     */
    public int getAvailablePts4Payment(int temporaryCustPointsBooked) {
        int custPoints = 0;
        int custPointsBooked = 0;
        if (counters == null) {
            return 0;
        }

        for (LoyaltyCounters cnt:counters) {
            if(cnt.useforpayments) {
                if (cnt.n0_points > 0) {
                    custPoints = cnt.n0_points - cnt.n0_points_spent - cnt.n0_points_booked;
                    BaseElvis.logger.info("Campaign Elgible for Point payment: " + cnt.n0_campaign_id + " Available Points: " + custPoints);
                }
                if (cnt.n0_points_booked > 0) {
                    custPointsBooked = cnt.n0_points_booked;
                    BaseElvis.logger.info("Booked Points: " + custPointsBooked);
                }
            }
        }
        return custPoints - temporaryCustPointsBooked;
    }

    /**
     * Reads cn when given and otherwise the customer's own counters, returning the credit limit of
     * the first counter with campaign id 0, or 0 if there is none.
     */
    public int getSystemCampaignCreditLimit(LoyaltyCounters[] cn) {
        LoyaltyCounters[] list = cn != null ? cn : counters;
        if (list == null) {
            return 0;
        }
        for( LoyaltyCounters cnt:list ) {
            if (cnt.n0_campaign_id==0) {
                return cnt.n0_credit_limit;
            }
        }
        return 0;
    }

    /**
     * Same lookup as getSystemCampaignCreditLimit, but returns the credit balance.
     */
    public int getSystemCampaignCreditBalance(LoyaltyCounters[] cn) {
        LoyaltyCounters[] list = cn != null ? cn : counters;
        if (list == null) {
            return 0;
        }
        for( LoyaltyCounters cnt:list ) {
            if (cnt.n0_campaign_id==0) {
                return cnt.n0_credit_balance;
            }
        }
        return 0;
    }
}
