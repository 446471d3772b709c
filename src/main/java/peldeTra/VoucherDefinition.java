/*
 * Maps a voucher definition and holds the queries that read it: by code, by id, the refund and
 * scratch definitions for a store, the marketing definition, and the log of active amounts on a
 * voucher. Several of these queries share one validity test: now must lie in the redeemable window
 * and the day-of-week rule must match.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class VoucherDefinition {
    public int  n0_voucher_layout_id;
    public int n0_reward_type;
    public int n0_reward_value;
    public String sz_redemption_status;
    public String  sz_title;
    public String  sz_descr;
    public String  sz_issuer_name;
    public String dt_redeemable_since;
    public String dt_redeemable_until;
    public int n0_expire_days;
    public int n0_active_in_days;
    public String sz_voucher_code;

    /**
     * n0_day_of_week NULL or 0 means any day. Otherwise it is one more than PostgreSQL's DOW,
     * where Sunday is 0, so on a Monday (DOW 1) only rows holding 2 qualify. n0_active_in_days and
     * n0_expire_days are not selected here.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryGetReward =
            "SELECT n0_voucher_layout_id, n0_reward_type, n0_reward_value, sz_redemption_status, sz_title," +
                    " sz_issuer_name, sz_descr, dt_redeemable_since, dt_redeemable_until, sz_voucher_code " +
                    " FROM system.voucher_definitions WHERE sz_voucher_code = ':<voucherCode>' AND " +
                    "NOW() BETWEEN dt_redeemable_since AND dt_redeemable_until AND" +
                    "(n0_day_of_week IS NULL OR n0_day_of_week = 0 OR (n0_day_of_week-1)=EXTRACT(DOW FROM NOW()))";
    /**
     * No date or day-of-week test here: the definition is returned by id whatever its window.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryGetRewardFromId =
            "SELECT n0_voucher_layout_id, n0_reward_type, n0_reward_value, sz_redemption_status, sz_title, sz_issuer_name, sz_descr, dt_redeemable_since, dt_redeemable_until, sz_voucher_code, n0_active_in_days, n0_expire_days " +
                    "FROM system.voucher_definitions " +
                    "WHERE n0_id = ':<voucherId>'";

    /**
     * Takes the reward type 318 definition. ORDER BY n0_store_id ASC puts NULLs last in
     * PostgreSQL, so under LIMIT 1 a store-specific row wins over the generic one.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryGetVoucherForRefund =
                    "SELECT n0_voucher_layout_id, n0_reward_type, n0_reward_value, sz_redemption_status, sz_title, " +
                    "sz_issuer_name, sz_descr, dt_redeemable_since, dt_redeemable_until, sz_voucher_code, n0_expire_days " +
                    " FROM system.voucher_definitions " +
                    "WHERE n0_company_id = ':<companyId>' AND (n0_logo_id = ':<logoId>' OR n0_logo_id is NULL) AND " +
                    "(n0_store_id = ':<storeId>' OR n0_store_id is NULL) AND (n0_store_group_id is NULL) AND" +
                    " (n0_reward_type = 318) AND dt_deleted_when IS NULL ORDER BY n0_store_id ASC  LIMIT 1 ";

    /**
     * Uses the same store preference as the refund query, but for one definition id, which must
     * also pass the date and day-of-week test.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryGetVoucherForScratch =
            "SELECT n0_voucher_layout_id, n0_reward_type, n0_reward_value, sz_redemption_status, sz_title, " +
                    "sz_issuer_name, sz_descr, dt_redeemable_since, dt_redeemable_until, sz_voucher_code, n0_expire_days " +
                    " FROM system.voucher_definitions " +
                    "WHERE n0_company_id = ':<companyId>' AND (n0_logo_id = ':<logoId>' OR n0_logo_id is NULL) AND " +
                    "(n0_store_id = ':<storeId>' OR n0_store_id is NULL) AND (n0_store_group_id is NULL)" +
                    " AND n0_id = :<voucher_definition> " +
                    "AND NOW() BETWEEN dt_redeemable_since AND dt_redeemable_until AND" +
                    "(n0_day_of_week IS NULL OR n0_day_of_week = 0 OR (n0_day_of_week-1)=EXTRACT(DOW FROM NOW()))" +
                    " ORDER BY n0_store_id ASC  LIMIT 1 ";

    /**
     * Returns the ACTIVE log entries newer than a BURNED entry for the same voucher, or newer than
     * a fixed early date when none exists, oldest first. The timestamp comes back as id and the
     * amount as descr.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryRedeemed =
            "SELECT dt_time_stamp AS id, n2_voucher_amount AS descr " +
                    "FROM public.rdb_log_voucher WHERE sz_voucher_id = ':<voucherCode>' AND sz_status = 'ACTIVE' " +
                    "AND dt_time_stamp > " +
                    "COALESCE( " +
                    "  (select dt_time_stamp FROM public.rdb_log_voucher WHERE sz_voucher_id =   " +
                    " ':<voucherCode>' AND " +
                    " sz_status = 'BURNED' LIMIT 1),'2016-01-01') " +
                    "ORDER BY dt_time_stamp ";

    /**
     * Reward type 299 with unquoted ids; LIMIT 1 without ORDER BY returns any one matching row.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryGetMarketingInfo =
            "SELECT n0_voucher_layout_id, n0_reward_type, n0_reward_value, sz_redemption_status, sz_title, " +
                    "sz_issuer_name, sz_descr, dt_redeemable_since, dt_redeemable_until, sz_voucher_code, n0_expire_days " +
                    " FROM system.voucher_definitions " +
                    "WHERE n0_reward_type = 299 AND n0_company_id = :<company_id> AND (n0_logo_id = :<logo_id> OR n0_logo_id IS NULL) " +
                    "AND (n0_store_id = :<store_id> OR n0_store_id IS NULL) " +
                    "AND NOW() BETWEEN dt_redeemable_since AND dt_redeemable_until AND" +
                    "(n0_day_of_week IS NULL OR n0_day_of_week = 0 OR (n0_day_of_week-1)=EXTRACT(DOW FROM NOW()))" +
                    " LIMIT 1";

}
