/*
 * Holds one tender row plus per-transaction state, together with the SQL text used to load such
 * rows. Each @SerializedName names a tender column or a query alias, so results keyed by column
 * name line up with the fields. Fields without the annotation, such as amount or tender_type,
 * match under their own name. The static query strings are templates: :<company>, :<logo>,
 * :<store>, :<language> and :<device>, and the TTTT, NNNN and :<tendertolog> markers, must be
 * replaced with values before the text runs. Every query except query_like limits rows to one
 * company and to the given logo and store, or to rows where those columns are null, so null-logo
 * or null-store tenders are shared by all.
 */
package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Data class for the TENDER OBJ
 */

public class TenderRecord implements Serializable, Cloneable {

    /**
     * queryTender compares this column against its TTTT marker, and queryAll compares it against
     * the per-device exclusion list. The id-only queries return just this column.
     */
    @SerializedName("n0_id")
    public int n0_id;                                // identifier for the tender
    @SerializedName("n0_tender_no")
    public int n0_tender_no;
    public int amount;
    /**
     * Numeric id joined to tender_type.n0_id; the text code of that type lands in tender_type
     * instead. queryCashId, queryTenderRounding and querySplitPaymentId filter on fixed values of
     * this column.
     */
    @SerializedName("n0_tender_type")
    public int n0_tender_type;
    @SerializedName("n0_denom_type")
    public int n0_denom_type;
    @SerializedName("n0_company_id")
    public int n0_company_id;
    @SerializedName("n0_logo_id")
    public int n0_logo_id;
    @SerializedName("n0_store_id")
    public int n0_store_id;
    @SerializedName("n0_msg_id")
    public int n0_msg_id;
    @SerializedName("n0_currency_id")
    public int n0_currency_id;
    @SerializedName("n2_max_amount")
    public int n2_max_amount;
    @SerializedName("n2_max_change")
    public int n2_max_change;
    /**
     * query_get_tender_from_tenderToLog compares its :<tendertolog> marker against this column to
     * find a tender.
     */
    @SerializedName("n0_tender_id_to_log")
    public int n0_tender_id_to_log;
    /**
     * Sort key for the list queries that end in ORDER BY n0_tender_order. Among the queries here,
     * only queryTenderRounding's SELECT * also returns it as a column.
     */
    @SerializedName("n0_tender_order")
    public int n0_tender_order;
    @SerializedName("bl_apply_rounding")
    public boolean bl_apply_rounding;               // Needs total rounding
    @SerializedName("bl_auto_invoice")
    public boolean bl_auto_invoice;                 // Automatic printout of an invoice
    @SerializedName("bl_change_allowed")
    public boolean bl_change_allowed;
    @SerializedName("bl_check_drawer")
    public boolean bl_check_drawer;
    @SerializedName("bl_force_amount_entry")
    public boolean bl_force_amount_entry;            // Needs enter amount or qty
    @SerializedName("bl_input_not_allowed")
    public boolean bl_input_not_allowed;
    @SerializedName("bl_is_cash")
    public boolean bl_is_cash;
    @SerializedName("bl_loan_allowed")
    public boolean bl_loan_allowed;
    @SerializedName("bl_non_mixable")
    public boolean bl_non_mixable;
    @SerializedName("bl_open_drawer")
    public boolean bl_open_drawer;
    @SerializedName("bl_view_for_declaration")
    public boolean bl_view_for_declaration;
    @SerializedName("sz_image")
    public String sz_image;
    /**
     * queryCashOnly, queryNegativeTenders, queryCassaBarSelf, queryEFTOnly, queryCassaBarSelfLab
     * and queryEureCartTender require this to be NULL, so card-bound tenders reach callers only
     * through the other queries.
     */
    @SerializedName("sz_eft_card_id")
    public String sz_eft_card_id;
    /**
     * Starts false. queryTender also selects false AS bIsChange, so a tender loaded through it
     * starts as a non-change entry.
     */
    public boolean bIsChange = false;   // default value
    /**
     * Same pattern as bIsChange: false by default, and selected as false AS bVoided by queryTender
     * and query_like.
     */
    public boolean bVoided = false;      // default value
    @SerializedName("bl_active")
    public boolean bl_active;
    @SerializedName("dt_created")
    public String dt_created;
    @SerializedName("dt_updated")
    public String dt_updated;
    public boolean bCreditCard = false;
    /**
     * Receives the sz_type text that the subselect or join returns under the alias tender_type.
     * This is the code the IN and NOT IN type lists compare, unlike the numeric n0_tender_type.
     */
    public String tender_type;
    @SerializedName("sz_default_descr")
    public String sz_default_descr;
    public String dt_start_pay;
    public String szCustName;
    public String szAccountNum;
    /**
     * Filled from the currency column, which row_to_json builds from the public.currency row whose
     * n0_id equals n0_currency_id. That value is NULL when no such row exists. query_like,
     * queryTenderRounding and the id-only queries do not return it.
     */
    public Currency currency;
    public int numOfTickets;
    public String szCouponCode;
    public int voucherNotUsed;
    /**
     * Selected together with the two n0_rt_* fields below by queryNegativeTenders, the type-list
     * queries from queryCassaBarSelf on, queryAll, queryTender, the tender-to-log lookup and
     * queryCADeposit.
     */
    @SerializedName("n0_rt_payment_id")
    public int n0_rt_payment_id;
    @SerializedName("n0_rt_notpaid_subtype_id")
    public int n0_rt_notpaid_subtype_id;
    @SerializedName("n0_rt_kind_of_sale_id")
    public int n0_rt_kind_of_sale_id;
    public String szAuthCode;
    public int n0_tender_qty = 0;

    // query section
    @Expose(serialize = false, deserialize = false)
    public static String queryCashOnly = "SELECT " +
            "n0_id, n0_tender_no, " +
            "n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change, " +
            "n0_tender_id_to_log, bl_apply_rounding, bl_auto_invoice, bl_change_allowed, " +
            "bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, " +
            "bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, " +
            "sz_eft_card_id, sz_default_descr, sz_image, " +
            "(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
            " (select row_to_json(t) FROM (" +
            "   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " +
            " ) t) as currency" +
            " FROM tender WHERE " +
            " n0_tender_type IN (SELECT n0_id FROM tender_type WHERE sz_type = 'CASH') AND " +
            " bl_active = true AND sz_eft_card_id IS NULL AND " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            "(n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order";

    /**
     * Returns active tenders of type CASH, MANEFT or CCARD with no EFT card id. The CASE picks the
     * description. When n0_msg_id is NULL, both comparisons are NULL, so the ELSE gives
     * sz_default_descr; when it is 0, the ELSE applies too. Any other id yields the system.msg
     * text for :<language>, which is NULL when that language has no message, with no fallback.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryNegativeTenders = "SELECT " +
            "n0_id,n0_tender_no," +
            "n0_denom_type,n0_msg_id,n0_currency_id,n2_max_amount,n2_max_change," +
            "n0_tender_id_to_log,bl_apply_rounding,bl_auto_invoice,bl_change_allowed," +
            "bl_check_drawer,bl_force_amount_entry,bl_input_not_allowed,bl_is_cash," +
            "bl_loan_allowed,bl_non_mixable,bl_open_drawer,bl_view_for_declaration," +
            "sz_eft_card_id,sz_image,bl_active,dt_deleted," +
            "CASE WHEN n0_msg_id <> NULL OR n0_msg_id <> 0 " +
            " THEN (SELECT sz_message FROM system.msg WHERE " +
            " n0_id = n0_msg_id AND n0_language = :<language> ) " +
            " ELSE sz_default_descr END as sz_default_descr," +
            "n0_company_id,n0_logo_id," +
            "(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type," +
            "(select row_to_json(t) FROM (" +
            "   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " +
            " ) t) as currency," +
            "n0_rt_payment_id,n0_rt_notpaid_subtype_id,n0_rt_kind_of_sale_id" +
            " FROM tender WHERE " +
            " bl_active = true AND n0_tender_type IN (SELECT n0_id FROM tender_type WHERE sz_type IN ('CASH','MANEFT','CCARD')) AND " +
            " sz_eft_card_id IS NULL AND " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            "(n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order";

    /**
     * Returns active tenders with no EFT card id whose type is one of the three codes in its IN
     * clause. It adds bl_active, dt_deleted and the n0_rt_* columns that queryCashOnly leaves out,
     * and its sz_default_descr is the raw column, not a localized message.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryCassaBarSelf = "SELECT " +
            "n0_id, n0_tender_no, " +
            "n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change, " +
            "n0_tender_id_to_log, bl_apply_rounding, bl_auto_invoice, bl_change_allowed, " +
            "bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, " +
            "bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, " +
            "sz_eft_card_id, sz_default_descr, sz_image, " +
            "bl_active, dt_deleted, " +
            "(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
            " (select row_to_json(t) FROM (" +
            "   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " +
            " ) t) as currency, " +
            "n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id" +
            " FROM tender WHERE " +
            " n0_tender_type IN (SELECT n0_id FROM tender_type WHERE sz_type IN ('CASHMANAGEMENT', 'CCARD', 'SATISPAY')) AND " +
            " bl_active = true AND sz_eft_card_id IS NULL AND " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            " (n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order";

    /**
     * Same columns and scope as queryCassaBarSelf, but the type list keeps only two of its codes,
     * so CASHMANAGEMENT tenders drop out.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryEFTOnly = "SELECT " +
            "n0_id, n0_tender_no, " +
            "n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change, " +
            "n0_tender_id_to_log, bl_apply_rounding, bl_auto_invoice, bl_change_allowed, " +
            "bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, " +
            "bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, " +
            "sz_eft_card_id, sz_default_descr, sz_image, " +
            "bl_active, dt_deleted, " +
            "(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
            " (select row_to_json(t) FROM (" +
            "   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " +
            " ) t) as currency, " +
            "n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id" +
            " FROM tender WHERE " +
            " n0_tender_type IN (SELECT n0_id FROM tender_type WHERE sz_type IN ('CCARD', 'SATISPAY')) AND " +
            " bl_active = true AND sz_eft_card_id IS NULL AND " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            " (n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order";

    /**
     * Same columns and scope as queryCassaBarSelf with MANEFT added to the type list. For the same
     * placeholder values, its rows include every row of queryCassaBarSelf and queryEFTOnly.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryCassaBarSelfLab = "SELECT " +
            "n0_id, n0_tender_no, " +
            "n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change, " +
            "n0_tender_id_to_log, bl_apply_rounding, bl_auto_invoice, bl_change_allowed, " +
            "bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, " +
            "bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, " +
            "sz_eft_card_id, sz_default_descr, sz_image, " +
            "bl_active, dt_deleted, " +
            "(SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
            " (select row_to_json(t) FROM (" +
            "   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " +
            " ) t) as currency, " +
            "n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id" +
            " FROM tender WHERE " +
            " n0_tender_type IN (SELECT n0_id FROM tender_type WHERE sz_type IN ('CASHMANAGEMENT', 'CCARD', 'SATISPAY', 'MANEFT')) AND " +
            " bl_active = true AND sz_eft_card_id IS NULL AND " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            " (n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order";

    /**
     * Returns every active tender in scope except two excluded type codes and any tender listed in
     * system.exclude_tender_from_device for this exact company, logo, store and :<device>. The
     * exclusion table uses plain equality, so its rows match only when all four values are set.
     * Each scope placeholder appears twice, and every occurrence must be replaced. The joins are
     * LEFT, yet the NOT IN test on tt.sz_type is NULL for a tender with no tender_type row, so
     * such a tender is dropped. A nonzero n0_msg_id with no message in :<language> gives a NULL
     * description.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryAll = "SELECT " +
            " t.n0_id, t.n0_tender_no, t.n0_tender_type, t.n0_denom_type, t.n0_msg_id, t.n0_currency_id," +
            " t.n2_max_amount, t.n2_max_change, t.n0_tender_id_to_log, t.bl_apply_rounding, t.bl_auto_invoice," +
            " t.bl_change_allowed, t.bl_check_drawer, t.bl_force_amount_entry, t.bl_input_not_allowed," +
            " t.bl_is_cash, t.bl_loan_allowed, t.bl_non_mixable, t.bl_open_drawer, t.bl_view_for_declaration, t.sz_eft_card_id," +
            " t.sz_image, t.bl_active, t.dt_deleted,"+
            " CASE " +
            "    WHEN t.n0_msg_id <> NULL OR t.n0_msg_id <> 0 " +
            "    THEN msg.sz_message " +
            "    ELSE t.sz_default_descr END as sz_default_descr," +
            " t.n0_company_id, t.n0_logo_id," +
            " tt.sz_type AS tender_type, " +
            " row_to_json(c) as currency," +
            " t.n0_rt_payment_id, t.n0_rt_notpaid_subtype_id, t.n0_rt_kind_of_sale_id" +
            " FROM tender t" +
            " LEFT JOIN public.tender_type tt ON t.n0_tender_type = tt.n0_id " +
            " LEFT JOIN system.msg msg ON msg.n0_id = t.n0_msg_id and msg.n0_language = :<language>" +
            " LEFT JOIN public.currency c ON c.n0_id = t.n0_currency_id " +
            " WHERE t.bl_active = true AND tt.sz_type NOT IN ('EURECART_ORDER_CLOSE', 'E_PAYMENT') and " +
            "t.n0_company_id = :<company> AND (t.n0_logo_id = :<logo> or t.n0_logo_id is null) AND " +
            "(t.n0_store_id = :<store> or t.n0_store_id is null) and t.n0_id NOT IN " +
            "(SELECT n0_tender_id FROM system.exclude_tender_from_device WHERE " +
            "n0_company_id = :<company> and n0_logo_id = :<logo> and n0_store_id = :<store> and " +
            "n0_device_id = :<device>) ORDER BY t.n0_tender_order";

    // same as queryAll, without the per-device exclusion
    @Expose(serialize = false, deserialize = false)
    public static String queryAllLegacy = "SELECT " +
            " t.n0_id, t.n0_tender_no, t.n0_tender_type, t.n0_denom_type, t.n0_msg_id, t.n0_currency_id," +
            " t.n2_max_amount, t.n2_max_change, t.n0_tender_id_to_log, t.bl_apply_rounding, t.bl_auto_invoice," +
            " t.bl_change_allowed, t.bl_check_drawer, t.bl_force_amount_entry, t.bl_input_not_allowed," +
            " t.bl_is_cash, t.bl_loan_allowed, t.bl_non_mixable, t.bl_open_drawer, t.bl_view_for_declaration, t.sz_eft_card_id," +
            " t.sz_image, t.bl_active, t.dt_deleted,"+
            " CASE " +
            "    WHEN t.n0_msg_id <> NULL OR t.n0_msg_id <> 0 " +
            "    THEN msg.sz_message " +
            "    ELSE t.sz_default_descr END as sz_default_descr," +
            " t.n0_company_id, t.n0_logo_id," +
            " tt.sz_type AS tender_type, " +
            " row_to_json(c) as currency," +
            " t.n0_rt_payment_id, t.n0_rt_notpaid_subtype_id, t.n0_rt_kind_of_sale_id" +
            " FROM tender t" +
            " LEFT JOIN public.tender_type tt ON t.n0_tender_type = tt.n0_id " +
            " LEFT JOIN system.msg msg ON msg.n0_id = t.n0_msg_id and msg.n0_language = :<language>" +
            " LEFT JOIN public.currency c ON c.n0_id = t.n0_currency_id " +
            " WHERE t.bl_active = true AND tt.sz_type NOT IN ('EURECART_ORDER_CLOSE', 'E_PAYMENT') and " +
            "t.n0_company_id = :<company> AND (t.n0_logo_id = :<logo> or t.n0_logo_id is null) AND " +
            "(t.n0_store_id = :<store> or t.n0_store_id is null) ORDER BY t.n0_tender_order";

    /**
     * Returns active tenders with no EFT card id whose type is one of the two codes in its IN
     * clause. It uses the same localized-description CASE as queryNegativeTenders and also returns
     * the company and logo ids.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryEureCartTender = "SELECT " +
            "n0_id, n0_tender_no, " +
            "n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change, " +
            "n0_tender_id_to_log, bl_apply_rounding, bl_auto_invoice, bl_change_allowed, " +
            "bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, " +
            "bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, " +
            "sz_eft_card_id, sz_image, " +
            "CASE WHEN n0_msg_id <> NULL OR n0_msg_id <> 0 " +
            " THEN (SELECT sz_message FROM system.msg WHERE " +
            " n0_id = n0_msg_id AND n0_language = :<language> ) " +
            " ELSE sz_default_descr END as sz_default_descr," +
            " n0_company_id, n0_logo_id," +
            " (SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
            " (select row_to_json(t) FROM (" +
            "   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " +
            " ) t) as currency, " +
            "n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id" +
            " FROM tender WHERE " +
            " bl_active = true AND n0_tender_type IN (SELECT n0_id FROM tender_type WHERE sz_type IN('EURECART_ORDER_CLOSE','DIGITALCOUPON')) AND " +
            " sz_eft_card_id IS NULL AND " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            " (n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order";

    /**
     * Returns at most one n0_id: the lowest id among tenders in scope flagged bl_is_cash with
     * n0_tender_type 1. bl_active is not checked here, and no match gives an empty result.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryCashId = "SELECT n0_id FROM tender WHERE " +
            "n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            "(n0_store_id = :<store> or n0_store_id is null) AND " +
            " bl_is_cash = true AND n0_tender_type = 1 ORDER BY n0_id LIMIT 1";

    @Expose(serialize = false, deserialize = false)
    public static String queryTenderRounding = "SELECT * " +
            " FROM tender WHERE " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            "(n0_store_id = :<store> or n0_store_id is null) AND " +
            " n0_tender_type = 27 ORDER BY n0_id LIMIT 1";

    /**
     * Returns one n0_id of a tender in scope with n0_tender_type 24. There is no ORDER BY, so when
     * several rows match, the database may return any of them.
     */
    @Expose(serialize = false, deserialize = false)
    public static String querySplitPaymentId = "SELECT n0_id FROM tender WHERE " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            "(n0_store_id = :<store> or n0_store_id is null) AND " +
            " n0_tender_type = 24 LIMIT 1";

    /*
     *      replacement values
     *      :<company>       n0_company_id
     *      :<logo>          n0_logo_id
     *      :<store>         n0_store_id
     *      TTTT             the tender id to be matched.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryTender = "SELECT " +
            "n0_id, 0 AS amount, sz_default_descr," +
            " n0_tender_type, n0_currency_id, false AS bVoided," +
            " n2_max_amount, sz_image, bl_open_drawer," +
            " bl_change_allowed, bl_view_for_declaration," +
            " n0_tender_id_to_log, sz_eft_card_id," +
            " false AS bIsChange," +
            " bl_input_not_allowed, bl_force_amount_entry," +
            " (SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
            " (select row_to_json(t) FROM (" +
            "   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " +
            " ) t) as currency, " +
            "n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id" +
            " FROM tender WHERE " +
            " bl_active = true AND " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            " (n0_store_id = :<store> or n0_store_id is null) AND " +
            " n0_id = TTTT ORDER BY n0_id LIMIT 1";

    /**
     * Finds tenders of one logo whose description starts with the text put in place of NNNN,
     * ignoring case through ILIKE. Because n0_logo_id must equal :<logo>, rows with a NULL logo
     * are left out, and neither company nor bl_active is checked. Any % or _ in the inserted text
     * acts as an ILIKE wildcard. No tender_type or currency column is returned.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query_like = new String(
            "SELECT " +
                    "n0_id, " +
                    "0 AS " + "amount, " +
                    "sz_default_descr, " +
                    "n0_tender_type, " +
                    "FALSE AS " + "bVoided, " +
                    "n2_max_amount, " +
                    "sz_image, " +
                    "bl_open_drawer, " +
                    "bl_change_allowed, " +
                    "bl_view_for_declaration, " +
                    "n0_tender_id_to_log, " +
                    "sz_eft_card_id, " +
                    "FALSE AS " + "bIsChange, " +
                    " bl_input_not_allowed," +
                    " bl_force_amount_entry" +
                    " FROM tender WHERE " +
                    "n0_logo_id = :<logo> AND " +
                    " sz_default_descr ILIKE 'NNNN%'" // replace NNNN with the required text
    );

    /*
     * Looks the tender up through its n0_tender_id_to_log column.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query_get_tender_from_tenderToLog = new String(
            "SELECT" +
                    " n0_id, n0_tender_no," +
                    " n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change," +
                    " n0_tender_id_to_log, bl_apply_rounding, bl_auto_invoice, bl_change_allowed," +
                    " bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash," +
                    " bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, " +
                    "sz_eft_card_id, sz_default_descr, " +
                    " n0_tender_id_to_log, " +
                    " (SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
                    " (select row_to_json(t) FROM (" +
                    "   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " +
                    " ) t) as currency, " +
                    "n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id" +
                    " FROM tender WHERE " +
                    " (n0_logo_id = :<logo> OR n0_logo_id IS NULL)" +
                    " AND " +
                    " (n0_company_id = :<company> )" +
                    " AND " +
                    " (n0_store_id = :<store> OR n0_store_id IS NULL)" +
                    " AND " +
                    " n0_tender_id_to_log = :<tendertolog> " +
                    " LIMIT 1 "
    );


    /**
     * Returns active tenders in scope whose type is not one of the twelve codes in the NOT IN
     * list, with the localized-description CASE, currency and the n0_rt_* columns. Unlike
     * queryNegativeTenders and the type-list queries, it does not require sz_eft_card_id to be
     * NULL, so card-bound tenders are included.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryCADeposit = "SELECT " +
            "n0_id, n0_tender_no, n0_tender_type, " +
            "n0_denom_type, n0_msg_id, n0_currency_id, n2_max_amount, n2_max_change, " +
            "n0_tender_id_to_log, bl_apply_rounding, bl_auto_invoice, bl_change_allowed, " +
            "bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_is_cash, " +
            "bl_loan_allowed, bl_non_mixable, bl_open_drawer, bl_view_for_declaration, " +
            "sz_eft_card_id, sz_image, bl_active, dt_deleted, " +
            "CASE WHEN n0_msg_id <> NULL OR n0_msg_id <> 0 " +
            " THEN (SELECT sz_message FROM system.msg WHERE " +
            " n0_id = n0_msg_id AND n0_language = :<language> ) " +
            " ELSE sz_default_descr END as sz_default_descr," +
            " n0_company_id, n0_logo_id, " +
            " (SELECT sz_type FROM tender_type WHERE n0_id = n0_tender_type) AS tender_type, " +
            " (select row_to_json(t) FROM (" +
            "   SELECT * FROM public.currency WHERE n0_id = tender.n0_currency_id " +
            " ) t) as currency, " +
            "n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id" +
            " FROM tender WHERE " +
            " bl_active = true AND n0_tender_type NOT IN " +
            "(SELECT n0_id FROM tender_type WHERE sz_type IN (" +
            " 'EURECART_ORDER_CLOSE', 'E_PAYMENT', 'CREDIT', 'GIFTCARD', 'UPB_PAPER_MEAL_SERVICE', " +
            " 'CASH_LIKE', 'E-COMMERCE', 'NOTPAID', 'VOUCHER', 'RETURN_VOUCHER', 'UPB_ELECT_MEAL_SERVICE', 'CATALINA' ))" +
            " AND " +
            " n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND " +
            " (n0_store_id = :<store> or n0_store_id is null) ORDER BY n0_tender_order";

    /**
     * Relies on Object.clone, which cannot throw here because the class implements Cloneable. The
     * copy gets the same field values: int and boolean fields are independent afterwards, but
     * currency refers to the same object in both records, so changes made through it show in the
     * original too.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
