/*
 * Per-device option set in which each field starts at a built-in default. A new instance always
 * carries these values. Gson uses the implicit no-arg constructor when one exists, so a JSON
 * object that omits a key leaves that field at its default rather than false, 0 or null.
 * JParameter names most of the same options but has no initializers. It lacks, for example,
 * bl_ask_card_before_tender and n0_perc_disc_mode, and adds bl_prompt_for_decimal_qty, so copying
 * between the two classes cannot carry every setting.
 */
package peldeTra;

public class DeviceOptions {
    /**
     * The message is padded with trailing spaces; keep the padding when changing the text.
     */
    public String sz_salutation_msg = " *** BENVENUTI ***                      ";
    public String sz_default_vat = "2200"; //default vat 22%
    public String sz_def_itm_descr = "ITEM";
    public boolean bl_show_device_number = false;
    public boolean bl_switch2021 = false;
    public boolean bl_ean2_label_is_weight = false;
    public boolean bl_show_pts_total = true;
    public boolean bl_last_card_win = false;
    public boolean bl_cust_card_first = false;
    public boolean bl_ask_card_before_tender = true;
    public boolean bl_multiple_cards_allwd = false;
    public boolean bl_prompt_for_price = false;
    public boolean bl_use_unit_measure = false;
    public boolean bl_allow_linked_item = false;
    public boolean bl_dept_sale_allowed = true;
    public boolean bl_sales_drawer_open = false;
    public boolean bl_void_last_allowed = false;
    public boolean bl_void_last_if_first_item = false;
    public boolean bl_cut_leading_zeroes = false;
    public boolean bl_leading_zero_for_ean12 = false;
    public boolean bl_zero_filled_price_label = false;
    public boolean bl_check_enough_points = false;
    public boolean bl_prompt_dept_number = false;
    public boolean bl_prompt_internal_code = false;
    public boolean bl_ask_for_gift_card_or_item = false;
    public boolean bl_perform_round_total = false;
    public boolean bl_perform_round_total_down = false;
    public boolean bl_tot_rounding_is_discount = false;
    public boolean bl_print_billing_twice = false;
    public boolean bl_print_suspend_details = false;
    public boolean bl_allow_refund_in_offline_mode = false;
    public boolean bl_print_refund_rcpt_copy = false;
    public boolean bl_refund_voucher_is_payment = true;
    public boolean bl_ask_for_cust_for_return = false;
    public boolean bl_get_cust_from_3rd_party = false;
    public boolean bl_always_ask_for_rt_number = false;
    public boolean bl_dialog_for_paym_in_progr = false;
    public boolean bl_autologoff_on_close_decl = true;
    public boolean bl_print_accountability_rcpt = true;
    public boolean bl_log_theoretic_amounts = false;
    public boolean bl_send_email_receipt = false;
    public boolean bl_xact_number_centralized = false;
    public boolean bl_reset_xact_num_daily = false;
    /**
     * Upper bound used for transaction numbering, next to the flags for centralized numbering and
     * daily reset.
     */
    public int n0_max_xact_num = 9999;
    public int n0_pos_promo_level = 100;
    public int n0_def_dept = 0;
    public int n0_idle_timeout = 60000;
    public int n0_pickup_alert = 0;
    public int n0_max_allowance = 2000;
    public int n0_max_percentage = 50;
    public int n0_perc_disc_mode = 0;
    public int n0_max_item_price = 5000;
    public int n0_id_for_eft_not_defined = 0;
    public int n0_timeout_before_help = 5000;
    public int n0_scale_single_item_timeout = 10000;
    public int n0_scale_put_more_items_OnPlateTimeout = 15000;
    /**
     * The scale tolerances come in three defaults: 20 in general, 5 for items under the light
     * threshold of 50, and 100 for items over the heavy threshold of 10000.
     */
    public int n0_scale_def_tolerance = 20;
    public int n0_scale_heavy_items_threshold = 10000;
    public int n0_scale_heavy_items_tolerance = 100;
    public int n0_scale_light_items_threshold = 50;
    public int n0_scale_light_items_tolerance = 5;
    public int n0_weight_limit_for_zeroscale = 20;
    public int n0_sleep_after_zero_scale = 3000;
    public String sz_sco_welcome_msg = "Benvenuti";
    public String sz_sco_speech_welcome_msg = "Benvenuti";
    public boolean bl_eurecart_order_edit = false;
    public boolean bl_show_earned_bollini = true;
    public boolean bl_print_clos_decl_report = false;
    //Light-Hard-Tolerance
    public int scaleCheckoutLightTolerance = 20;
    /**
     * These checkout scale values are a separate set from the n0_scale_* fields. Their heavy
     * weight of 1000 differs from the n0_scale_heavy_items_threshold of 10000, so changing one set
     * does not affect the other.
     */
    public int scaleCheckoutHeavyTolerance = 100;
    public int scaleCheckoutHeavyWeight = 1000;
    public boolean bl_log_round_with_abs_value = false;
    public boolean ticketExceedTotalAmount = false;
    public boolean ticketPayableOnly = true ;
    public boolean excludeDiscountedItemFromTicket = false;
    /**
     * The only negative default in this class; the code that reads it decides what -1 means.
     */
    public int maxPercPayableWithTicket = -1;
    public int upbBpMaxTicketsAllowed = 8;
    public boolean bl_print_upb_billing_error = true;
    public int conadCardDiscLimit = 1000;
    public boolean bl_print_hard_totals = true;
    public boolean bl_open_drawer_log_in = false;
    public boolean bl_open_drawer_eod = false;

    public boolean bl_use_plu_price_on_free_refund = false;
}
