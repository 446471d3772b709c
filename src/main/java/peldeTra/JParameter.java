/*
 * Option values without built-in defaults. An absent JSON key leaves a boolean false, a number 0
 * and a string null, unlike DeviceOptions.
 */
package peldeTra;

public class JParameter {
    public String sz_salutation_msg;
    public String sz_default_vat;
    public String sz_def_itm_descr;
    public boolean bl_show_device_number;
    public boolean bl_switch2021;
    public boolean bl_ean2_label_is_weight;
    public boolean bl_show_pts_total;
    public boolean bl_last_card_win;
    public boolean bl_cust_card_first;
    public boolean bl_multiple_cards_allwd;
    public boolean bl_prompt_for_price;
    public boolean bl_use_unit_measure;
    public boolean bl_allow_linked_item;
    public boolean bl_dept_sale_allowed;
    public boolean bl_sales_drawer_open;
    public boolean bl_void_last_allowed;
    public boolean bl_void_last_if_first_item;
    public boolean bl_cut_leading_zeroes;
    public boolean bl_leading_zero_for_ean12;
    public boolean bl_zero_filled_price_label;
    public boolean bl_check_enough_points;
    public boolean bl_prompt_dept_number;
    public boolean bl_prompt_internal_code;
    /**
     * Has no counterpart in DeviceOptions.
     */
    public boolean bl_prompt_for_decimal_qty;
    public boolean bl_ask_for_gift_card_or_item;
    public boolean bl_perform_round_total;
    public boolean bl_perform_round_total_down;
    public boolean bl_tot_rounding_is_discount;
    public boolean bl_print_billing_twice;
    public boolean bl_print_suspend_details;
    public boolean bl_print_refund_rcpt_copy;
    public boolean bl_refund_voucher_is_payment;
    public boolean bl_ask_for_cust_for_return;
    public boolean bl_get_cust_from_3rd_party;
    public boolean bl_always_ask_for_rt_number;
    public boolean bl_dialog_for_paym_in_progr;
    public boolean bl_autologoff_on_close_decl;
    public boolean bl_print_accountability_rcpt;
    public boolean bl_log_theoretic_amounts;
    public boolean bl_send_email_receipt;
    public boolean bl_xact_number_centralized;
    public boolean bl_reset_xact_num_daily;
    public int n0_max_xact_num;
    public int n0_pos_promo_level;
    public int n0_def_dept;
    public int n0_idle_timeout;
    public int n0_pickup_alert;
    public int n0_max_allowance;
    public int n0_max_percentage;
    public int n0_max_item_price;
    public int n0_id_for_eft_not_defined;
    public int n0_timeout_before_help;
    public int n0_scale_single_item_timeout;
    public int n0_scale_put_more_items_OnPlateTimeout;
    public int n0_scale_def_tolerance;
    public int n0_scale_heavy_items_threshold;
    public int n0_scale_heavy_items_tolerance;
    public int n0_scale_light_items_threshold;
    public int n0_scale_light_items_tolerance;
    public String sz_sco_welcome_msg;
    public String sz_sco_speech_welcome_msg;
}
