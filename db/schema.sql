-- Database "Elvis" of the POS (owner elvispos): schemas, tables and functions the code uses.
-- Types follow the column prefixes: n0_/n2_ (hundredths)/n3_ (thousandths) integer, sz_ varchar, dt_ timestamp,
-- j_ json, bl_ boolean (smallint 0/1 in the transaction log tables). Loaded by db/setup.sh.
CREATE SCHEMA cashmng; CREATE SCHEMA customers; CREATE SCHEMA elvispos; CREATE SCHEMA functions; CREATE SCHEMA prepagate;
CREATE SCHEMA promodef; CREATE SCHEMA promoengine; CREATE SCHEMA restaurant; CREATE SCHEMA sco; CREATE SCHEMA services;
CREATE SCHEMA swdist; CREATE SCHEMA system;
CREATE SEQUENCE prepagate.prep_accounts_id_seq;

-- configuration read by zenvifen.LoadPropFromDb; 0 in company/logo/store/device means "any"
CREATE TABLE swdist.application_file (n0_id serial PRIMARY KEY, sz_file_name varchar, sz_application_id varchar);
CREATE TABLE swdist.application_config (n0_id serial, n0_company_id integer DEFAULT 0, n0_logo_id integer DEFAULT 0,
  n0_store_id integer DEFAULT 0, n0_device_id integer DEFAULT 0, sz_application_name varchar, n0_file_path_id integer,
  sz_property_key varchar, sz_value varchar, sz_type varchar, sz_default_descr varchar, dt_created timestamp DEFAULT now(),
  dt_updated timestamp, dt_deleted timestamp);

-- gartenix: connections and named statements ("nicks") of YB
CREATE TABLE system.db_connections (n0_id integer, sz_connparms varchar, sz_jdbcname varchar, sz_usedby varchar, bl_active boolean);
CREATE TABLE system.db_entities (sz_ent_name varchar, sz_ent_nick varchar, dt_deleted_when timestamp);
CREATE TABLE system.db_operations (n0_op_id serial, sz_entity_name varchar, sz_op_name varchar, sz_op_nick varchar,
  sz_component_name varchar, sz_type_name varchar, sz_op_sql_code varchar, n0_db_connection integer,
  bl_op_is_execution_local boolean DEFAULT true, n0_next_operation_id integer, n0_previous_operation_id integer,
  sz_response_name varchar, n0_response_order integer, dt_deleted_when timestamp);
CREATE TABLE system.db_parameters (n0_par_id serial, n0_operation_id integer, sz_par_name varchar, sz_par_nick varchar,
  sz_type_name varchar, n0_require_param_id integer, n0_exclude_param_id integer, dt_deleted_when timestamp);

-- SamMain inserts into the scheduler by position
CREATE TABLE system.scheduler (n0_id serial, n0_company_id integer, n0_logo_id integer, n0_store_id integer,
  bl_processed smallint, sz_description varchar, sz_class_name varchar, sz_method varchar, sz_parm varchar,
  dt_to_execute timestamp, n0_retry_delta integer, n0_retries integer, sz_repost_flag varchar, dt_executed timestamp,
  sz_result varchar, sz_task_owner varchar, n0_step integer, n0_depend_on_step integer);

-- tables and columns the SQL of the code uses, one table a line
CREATE TABLE cashmng.rdb_log_cmng (dt_time_stamp timestamp, sz_action varchar, sz_cash_count varchar);
CREATE TABLE customers.additional_data (sz_value varchar);
CREATE TABLE customers.addresses (n0_address_type integer, n0_customer_id integer, sz_route varchar, sz_postal_code varchar, sz_area_level_2 varchar, sz_area_level_3 varchar);
CREATE TABLE customers.contacts (bl_preferred boolean, n0_contact_type integer, n0_customer_id integer, n0_id serial, sz_contact varchar);
CREATE TABLE customers.main_customer (bl_active boolean, dt_deleted timestamp, n0_company_id integer, n0_custom_vat_id integer, n0_customer_id integer, n0_customer_type_id integer, n0_id serial, sz_company_name varchar, sz_first_name varchar, sz_last_name varchar, sz_tax_code varchar, sz_vat_number varchar);
CREATE TABLE elvispos.article_barcodes (n0_company_id integer, n0_logo_id integer, n0_store_id integer, sz_barcode varchar);
CREATE TABLE elvispos.assign_attribute_to_item (dt_deleted timestamp, n0_company_id integer, n0_logo_id integer, n0_store_id integer, sz_code varchar);
CREATE TABLE elvispos.barcode_price_details (bl_active boolean, j_meta_data json, n0_company_id integer, n0_logo_id integer, n0_store_id integer, sz_code varchar);
-- ItemMnt writes code, descr, price, dept, vatcode (the names of BarcodePrice); the sz_/n0_ names read elsewhere are the same values;
-- an item it adds is active, of the demo company and logo (1), sold by the piece (unit 1) and available from the day it is added
CREATE TABLE elvispos.barcode_price_new (bl_active boolean DEFAULT true, bl_online_item boolean DEFAULT false, code varchar, descr varchar, price integer, dept integer, vatcode integer,
  n0_dept_id integer GENERATED ALWAYS AS (dept) STORED, n0_vat_id integer GENERATED ALWAYS AS (vatcode) STORED, dt_available_from timestamp DEFAULT current_date, dt_available_until timestamp,
  n0_company_id integer DEFAULT 1, n0_id serial, n0_logo_id integer DEFAULT 1, n0_price integer GENERATED ALWAYS AS (price) STORED, n0_store_id integer, n0_unit_type integer DEFAULT 1,
  sz_barcode varchar GENERATED ALWAYS AS (code) STORED, sz_code varchar, sz_default_descr varchar GENERATED ALWAYS AS (descr) STORED);
CREATE TABLE elvispos.barcode_price_unit (n0_decimals_amount integer, n0_id serial, sz_default_descr varchar, sz_unit varchar);
CREATE TABLE elvispos.departments (bl_active boolean, bl_discountable boolean, bl_ticket_payable boolean, n0_company_id integer, n0_dept_id integer, n0_dept_type integer, n0_level integer, n0_logo_id integer, n0_msg_id integer, n0_parent_dept integer, n0_prevalent_vat integer, n0_store_id integer, sz_default_descr varchar, sz_external_dept_id varchar, sz_host_dept_no varchar);
CREATE TABLE elvispos.gift_item (n0_collection_id integer, n0_company_id integer, n0_logo_id integer, sz_barcode varchar, sz_code varchar, sz_default_descr varchar);
CREATE TABLE elvispos.vat_tax_rates (bl_active boolean, bl_vatrates_exempt boolean, n0_company_id integer, n0_id serial, n0_logo_id integer, n0_msg_id integer, n0_rt_department_id integer, n0_vat_percentage integer, sz_default_descr varchar, sz_nature varchar, sz_tax_code varchar);
CREATE TABLE prepagate.prep_accounts (sz_account_id varchar, sz_nick_name varchar);
CREATE TABLE prepagate.rdb_log_prepcard (bl_toxic boolean, dt_time_stamp timestamp, n0_amount integer, n0_company_logo_id integer, n0_operator_no integer, n0_otp integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer, sz_account_id varchar, sz_action varchar, sz_merchant varchar, sz_reason varchar, sz_source_id varchar);
CREATE TABLE prepagate.tmp_cust_table ();
CREATE TABLE promodef.action (bl_active boolean, dt_date_end timestamp, dt_date_start timestamp, dt_deleted_when timestamp, n0_campaign_id integer, n0_company_id integer, n0_id serial, n0_initiative_id integer, n0_logo_id integer, n0_reward_id integer, n0_reward_value integer, n0_status_id integer, n0_store_id integer, sz_apply_on varchar, sz_apply_on_code varchar, sz_description varchar, sz_host_id varchar, sz_trigger_code varchar, sz_trigger_code_type varchar, sz_updated_by varchar);
CREATE TABLE promodef.action_limits (dt_deleted_when timestamp, n0_action_id integer, n0_id serial, sz_counter_type varchar, sz_promovar_descr varchar);
CREATE TABLE promodef.assign_initiative_to_collection (n0_initiative_id integer);
CREATE TABLE promodef.basket_def (n0_amt_trigger integer, n0_id serial, n0_item_group_id integer, n0_qty_trigger integer);
CREATE TABLE promodef.basket_descr (n0_company_id integer, n0_id serial, n0_logo_id integer, n0_msg_id integer, n0_store_id integer, sz_descr varchar);
CREATE TABLE promodef.campaign (n0_company_id integer, n0_id serial, n0_logo_id integer, n0_store_id integer, sz_description varchar, sz_host_id varchar);
CREATE TABLE promodef.collections (bl_active boolean, bl_use_for_payments boolean, dt_end timestamp, dt_start timestamp, n0_collection_id integer, n0_company_id integer, n0_id serial, n0_logo_id integer, n0_store_id integer, sz_description varchar, sz_host_id varchar);
CREATE TABLE promodef.elvis_promo (dt_date_end timestamp, dt_date_start timestamp, n0_apply_criterium integer, n0_company_id integer, n0_day_of_week integer, n0_id serial, n0_islast integer, n0_logo_id integer, n0_priority integer, n0_reward_id integer, n0_reward_value integer, n0_status_id integer, n0_store_group_id integer, n0_store_id integer, n0_trigger_value integer, n0_trigger_value_to integer, n0_voucher_id integer, sz_apply_on varchar, sz_apply_on_code varchar, sz_channel varchar, sz_customer_condition_code varchar, sz_customer_condition_type varchar, sz_exclude_condition_code varchar, sz_exclude_condition_type varchar, sz_host_id varchar, sz_promo_descr varchar, sz_promo_function varchar, sz_promotional_code varchar, sz_trigger_code varchar, sz_trigger_code_type varchar, sz_trigger_operator varchar, sz_trigger_type varchar);
CREATE TABLE promodef.group_def (bl_get_discount_portion boolean, n0_amt_trigger integer, n0_id serial, n0_qty_trigger integer, sz_code varchar, sz_code_desc varchar);
CREATE TABLE promodef.group_descr (dt_deleted timestamp, n0_company_id integer, n0_id serial, n0_logo_id integer, n0_msg_id integer, n0_store_group_id integer, n0_store_id integer, n0_type integer, sz_descr varchar);
CREATE TABLE promodef.initiative (n0_company_id integer, n0_id serial, n0_logo_id integer, n0_store_id integer, sz_description varchar, sz_host_id varchar);
CREATE TABLE promodef.mkt_info_cashier (n0_id serial, n0_max_len integer, n0_min_len integer, n0_mkt_info_hdr_id integer, n0_question_msg integer, n0_title_msg integer, sz_input_type varchar, sz_question varchar, sz_tag_to_log varchar, sz_title varchar);
CREATE TABLE promodef.mkt_info_hdr (dt_date_end timestamp, dt_date_start timestamp, dt_deleted_when timestamp, n0_company_id integer, n0_id serial, n0_logo_id integer, n0_status_id integer, n0_store_group_id integer, n0_store_id integer, sz_default_descr varchar, sz_mkt_info_type varchar);
CREATE TABLE promodef.mkt_info_receipt (dt_created_when timestamp, dt_deleted_when timestamp, dt_updated_when timestamp, js_msg json, n0_id serial, n0_mkt_info_hdr_id integer, n0_sequence integer, sz_created_by varchar, sz_receipt_area varchar, sz_updated_by varchar);
CREATE TABLE promodef.promo_functions (dt_deleted_when timestamp, n0_id serial, sz_apply_on varchar, sz_name varchar, sz_status varchar);
CREATE TABLE promodef.promo_statuses (dt_deleted_when timestamp, n0_msg_id integer);
CREATE TABLE promodef.reward (n0_id serial, sz_description varchar);
CREATE TABLE promoengine.log_funcexec ();
CREATE TABLE promoengine.pim_customer_cards ();
CREATE TABLE promoengine.pim_customer_clusters ();
CREATE TABLE promoengine.pim_group_items ();
CREATE TABLE promoengine.pim_item_rows ();
CREATE TABLE promoengine.pim_items ();
CREATE TABLE promoengine.pim_promo_limits ();
CREATE TABLE promoengine.pim_rewards ();
CREATE TABLE promoengine.pim_tenders ();
CREATE TABLE promoengine.pim_transactions ();
CREATE TABLE promoengine.pim_voucher_items ();
CREATE TABLE promoengine.pim_vouchers ();
CREATE TABLE public.barcode_subtypes (n0_id serial, sz_description varchar);
CREATE TABLE public.currency (n0_decimals_amout integer, n0_id serial, sz_currency varchar, sz_currency_symbol varchar, sz_default_descr varchar);
CREATE TABLE public.customer (n0_lkup_data_set integer, sz_customer_no varchar, sz_email varchar);
CREATE TABLE public.db_offlog ();
CREATE TABLE public.elvis_barcode (bl_active boolean, dt_deleted timestamp, n0_barcode_len integer, n0_company_id integer, n0_default_dept integer, n0_id serial, n0_legth1 integer, n0_legth2 integer, n0_legth3 integer, n0_logo_id integer, n0_offset1 integer, n0_offset2 integer, n0_offset3 integer, n0_store_id integer, sz_default_descr varchar, sz_default_itemref varchar, sz_meaning1 varchar, sz_meaning2 varchar, sz_meaning3 varchar, sz_pattern varchar);
CREATE TABLE public.elvis_barcode_subcodes (dt_deleted timestamp, n0_barcode_subtypes_id integer, n0_elvis_barcode_id integer, n0_id serial, n0_length integer, n0_offset integer);
CREATE TABLE public.elvis_department (n0_company_id integer, n0_dept_id integer, n0_level integer, n0_logo_id integer, sz_descr varchar);
CREATE TABLE public.invoice_info (n0_id serial, sz_heading varchar, sz_vat varchar, n0_invoice_number integer DEFAULT 0, n0_creditnote_number integer DEFAULT 0, n0_year integer);
CREATE TABLE public.languages (bl_lang_is_active boolean, bl_lang_is_main boolean, no_language_id integer);
CREATE TABLE public.pcl_itemrows (xdate timestamp, xactnum integer, guiindex integer, itemrow integer, itemdescr varchar, itemcode varchar, itemprice integer, weight integer, vat varchar, taxidentifier varchar, rtdeptid integer, bfidelitydiscount boolean, bmassmarketdiscount boolean, bmanualdiscount boolean, btenderdiscount boolean, tenderdiscount integer, fidpromodescr varchar, fiddiscamt integer, mmpromodescr varchar, mmdiscamt integer, manpromodescr varchar, mandiscamt integer, points integer, item_type integer, multipack_barcode varchar);
CREATE TABLE public.pos_journal (dt_period_no timestamp, dt_time_stamp timestamp, n0_id serial, n0_operator_no integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer, n2_amount_price integer, sz_receipt varchar, sz_user_id varchar);
CREATE TABLE public.rdb_log (bl_from_pld smallint, bl_loyalty boolean, bl_non_fiscal_xact smallint, bl_prepaid_card boolean, bl_refund smallint, bl_resumed smallint, bl_suspended smallint, bl_training smallint, bl_vat_exempt smallint, bl_vat_reduced smallint, bl_void_prev smallint, bl_voidable smallint, bl_voided smallint, bl_voucher boolean, dt_accnt_period_no timestamp, dt_host_exp_date timestamp, dt_orig_period_no timestamp, dt_period_no timestamp, dt_time_stamp_end timestamp, dt_time_stamp_st timestamp, master_sequence serial, n0_chair_ord_no integer, n0_cpn_ord_type integer, n0_drawer_no integer, n0_fiscal_close_no integer, n0_fiscal_xact_no integer, n0_invoice_status integer, n0_lkup_data_set integer, n0_log_store_number integer, n0_logon_oper_no integer, n0_long_reason_cod integer, n0_operator_no integer, n0_original_tid integer, n0_original_xact integer, n0_reason_code integer, n0_red_tax_code integer, n0_resume_cnt integer, n0_sales_centre integer, n0_salesperson_no integer, n0_store_id integer, n0_table integer, n0_terminal_no integer, n0_tot_itm_voided integer, n0_tot_sold_item integer, n0_trans_type integer, n0_unique_str_no integer, n0_xact_no integer, n0_xfer_str_no integer, n2_amount_price integer, n2_tot_ccard_amt integer, n2_tot_disc_amt integer, n2_tot_not_cash integer, n2_tot_ppaid_amt integer, n2_tot_ticket_amt integer, sz_cpn_ord_no varchar, sz_employee_no varchar, sz_fisc_serial_no varchar, sz_misc_account varchar);
CREATE TABLE public.rdb_log_alert (dt_period_no timestamp, dt_time_stamp timestamp, n0_lkup_data_set integer, n0_operator_no integer, n0_sequence_no integer, n0_severity integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer, sz_alert_code varchar, sz_alert_log varchar, sz_code varchar, sz_log varchar, sz_source varchar);
CREATE TABLE public.rdb_log_authorization (dt_period_no timestamp, dt_time_stamp timestamp, n0_auth_operator_no integer, n0_item_id integer, n0_no_sale_func_id integer, n0_operator_authorization_groups_descr_id integer, n0_operator_no integer, n0_sequence_no integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer, j_data json);
CREATE TABLE public.rdb_log_cust_account (dt_period_no timestamp, dt_time_stamp timestamp, j_delivery_info json, n0_account_type integer, n0_campaign_id integer, n0_entity_value integer, n0_initiative_id integer, n0_operator_no integer, n0_sequence_no integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer, sz_account_no varchar, sz_action varchar, sz_customer_no varchar, sz_entity varchar, sz_entity_descr varchar, sz_reason varchar);
CREATE TABLE public.rdb_log_discount (bl_app_no_disc_itm boolean, bl_coupon boolean, bl_disc_item boolean, bl_disc_sub boolean, bl_disc_total boolean, bl_family_fund boolean, bl_fidelity_promo boolean, bl_limited_disc boolean, bl_mix_items boolean, bl_mult_cpn_disc boolean, bl_paper_bon_delay boolean, bl_step_disc boolean, bl_sticker boolean, bl_sup_cpn_disc boolean, bl_voidable boolean, bl_voided boolean, dt_period_no timestamp, dt_time_stamp timestamp, n0_block_number integer, n0_initiative_id integer, n0_item_id_from integer, n0_item_id_to integer, n0_lkup_data_set integer, n0_operator_no integer, n0_perc_off integer, n0_prom_camp_to integer, n0_prom_id integer, n0_qty_item integer, n0_rcode_no integer, n0_reward_type integer, n0_rewardset integer, n0_sequence_no integer, n0_tender_no integer, n0_terminal_no integer, n0_trigger_value integer, n0_unique_str_no integer, n0_xact_no integer, n2_allowance double precision, n2_orig_amt integer, n2_perc_off_amount double precision, sz_apply_on varchar, sz_apply_on_code varchar, sz_coupon_no varchar, sz_description varchar, sz_host_promo_code varchar, sz_prom_camp_code varchar);
CREATE TABLE public.rdb_log_email (bl_send boolean, dt_time_sent timestamp, dt_time_stamp timestamp, n0_company_id integer, n0_logo_id integer, n0_operator_no integer, n0_store_id integer, n0_terminal_no integer, n0_xact_no integer, sz_email_to_send varchar);
CREATE TABLE public.rdb_log_eot (dt_time_stamp timestamp, n0_lkup_data_set integer, n0_operator_no integer, n0_sequence_no integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer);
CREATE TABLE public.rdb_log_fisc (dt_fiscal_close timestamp, dt_period_no timestamp, n0_company_id integer, n0_device_id integer, n0_fiscal_close_no integer, n0_fiscal_receipts integer, n0_logo_id integer, n0_non_fiscal_receipts integer, n0_store_id integer, n2_fiscal_gran_tot integer, n2_fiscal_total integer, n2_system_total integer, sz_serial_number varchar);
CREATE TABLE public.rdb_log_gift_item (dt_period_no timestamp, dt_time_stamp timestamp, n0_campaign_id integer, n0_contribution integer, n0_dept_id integer, n0_gift_id integer, n0_initiative_id integer, n0_operator_no integer, n0_points integer, n0_sequence_no integer, n0_terminal_no integer, n0_unique_str_no integer, n0_vat_id integer, n0_xact_no integer, sz_action varchar, sz_customer_no varchar, sz_gift_item_code varchar, sz_gift_item_descr varchar, sz_host_campaign_id varchar);
CREATE TABLE public.rdb_log_info (dt_period_no timestamp, dt_time_stamp timestamp, n0_info_data_type integer, n0_item_id integer, n0_operator_no integer, n0_sequence_no integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer, sz_info_data varchar);
CREATE TABLE public.rdb_log_invoice (bl_scontrino_parlante boolean, bl_toprint boolean, dt_time_stamp timestamp, master_sequence serial, n0_company_id integer, n0_customer_id integer, n0_invoice integer, n0_logo_id integer, n0_operator_no integer, n0_store_id integer, n0_terminal_no integer, n0_xact_no integer, n0_year integer, sz_cf varchar, sz_cust_id varchar, sz_filename varchar, sz_piva varchar);
CREATE TABLE public.rdb_log_item (bl_allow_tot_prom smallint, bl_clearance smallint, bl_cloy_prom smallint, bl_deny_dep_amts smallint, bl_deny_dep_bonus smallint, bl_deny_dep_pnts smallint, bl_deny_tot_amts smallint, bl_deny_tot_bonus smallint, bl_deny_tot_pnts smallint, bl_department smallint, bl_ef_sup_cpn_disc smallint, bl_en_auto_prom smallint, bl_item_pv smallint, bl_label_not_found smallint, bl_linked smallint, bl_linker smallint, bl_manual_disc_all smallint, bl_mgr_voided smallint, bl_negative smallint, bl_no_merch_item smallint, bl_no_ticket_pay smallint, bl_not_refundable smallint, bl_price_req smallint, bl_prom_redemption smallint, bl_qty_allowed smallint, bl_quant_req smallint, bl_return smallint, bl_scale_label smallint, bl_scanned_item smallint, bl_stock_count smallint, bl_voidable smallint, bl_voided smallint, bl_weight_itm smallint, dt_period_no timestamp, dt_time_stamp timestamp, n0_block_number integer, n0_booked_points integer, n0_department_no integer, n0_department_type integer, n0_dept_level integer, n0_item_id integer, n0_label_type integer, n0_lkup_data_set integer, n0_operator_no integer, n0_packaging integer, n0_parent_dept_no integer, n0_quantity integer, n0_reason_code integer, n0_salesperson_no integer, n0_sequence_no integer, n0_tax_code integer, n0_tax_rate integer, n0_terminal_no integer, n0_unique_str_no integer, n0_uom_code integer, n0_verify_item_no integer, n0_weight integer, n0_xact_no integer, n2_amount_price integer, n2_disc_price integer, n2_ext_price integer, n2_orig_price integer, n3_orig_weight integer, n3_tare integer, sz_description varchar, sz_item_label varchar, sz_item_ref_no varchar, sz_multipack_barcode varchar, sz_scale_label varchar);
CREATE TABLE public.rdb_log_receipt (dt_period_no timestamp, dt_time_stamp timestamp, j_receipt_lines json, n0_operator_no integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer);
CREATE TABLE public.rdb_log_ref_item (dt_time_stamp timestamp, n0_quantity integer, n0_reason_code integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer, n2_amount_price integer, refby_dt_time_stamp timestamp, refby_n0_operator_no integer, refby_n0_sequence_no integer, refby_n0_terminal_no integer, refby_n0_unique_str_no integer, refby_n0_xact_no integer, sz_description varchar, sz_item_ref_no varchar);
CREATE TABLE public.rdb_log_resumed (dt_time_stamp timestamp, n0_operator_no integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer, n2_amount_price integer, ori_dt_time_stamp timestamp, ori_n0_operator_no integer, ori_n0_terminal_no integer, ori_n0_unique_str_no integer, ori_n0_xact_no integer);
-- rdb_log_tender.n2_amount (hundredths) is numeric: the balance report by tender and its tender flow show n2_amount/100 as decimal
CREATE TABLE public.rdb_log_tender (bl_credit_card smallint, bl_denied smallint, bl_host_denied smallint, bl_in_neg_file smallint, bl_is_change smallint, bl_offline smallint, bl_voidable smallint, bl_voided smallint, dt_period_no timestamp, dt_time_stamp timestamp, dt_time_start_pay timestamp, n0_lkup_data_set integer, n0_operator_no integer, n0_response_code integer, n0_sequence_no integer, n0_tender_no integer, n0_tender_qty integer, n0_terminal_no integer, n0_unique_str_no integer, n0_void_type integer, n0_xact_no integer, n2_amount numeric, n2_foreign_amount integer, n6_foreign_rate varchar, sz_acct_date varchar, sz_acct_number varchar, sz_auth_number varchar, sz_customer_name varchar, sz_description varchar, sz_tender_type varchar, sz_track_data varchar);
CREATE TABLE public.rdb_log_vat (dt_period_no timestamp, dt_time_stamp timestamp, n0_company_logo_id integer, n0_operator_no integer, n0_sequence_no integer, n0_tax_code integer, n0_terminal_no integer, n0_unique_str_no integer, n0_xact_no integer, n2_sold_amount integer, n2_vat_amount integer, n3_vat_percentage integer);
CREATE TABLE public.rdb_log_voucher (dt_period_no timestamp, dt_time_stamp timestamp, dt_valid_from timestamp, dt_valid_to timestamp, n0_company_id integer, n0_lkup_data_set integer, n0_logo_id integer, n0_master_squence integer, n0_operator_no integer, n0_sequence_no integer, n0_terminal_no integer, n0_unique_str_no integer, n0_voucher_layout_id integer, n0_xact_no integer, n2_voucher_amount integer, sz_customer_no varchar, sz_email varchar, sz_status varchar, sz_voucher_id varchar);
CREATE TABLE public.rdb_log_weight (dt_time_stamp timestamp, n0_company_id integer, n0_device_id integer, n0_forcebyoperator integer, n0_logo_id integer, n0_store_id integer, n0_toleranceminus integer, n0_toleranceplus integer, n0_weight integer, sz_ean varchar);
CREATE TABLE public.rdb_scale_hdr (bl_record_exploded boolean, bl_record_exported boolean, dt_time_stamp timestamp, n0_counter_no integer, n0_lkup_data_set integer, n0_sold_items integer, n0_unique_str_no integer, n0_xact_no integer, n2_sold_amount integer);
CREATE TABLE public.rdb_scale_item (bl_record_exploded boolean, bl_record_exported boolean, bl_voided boolean, dt_time_stamp timestamp, n0_counter_no integer, n0_itm_seq_no integer, n0_lkup_data_set integer, n0_operator_no integer, n0_quantity integer, n0_scale_no integer, n0_sequence_no integer, n0_system_no integer, n0_tax_code integer, n0_tax_rate integer, n0_unique_str_no integer, n0_weight_grams integer, n0_xact_no integer, n2_invoice_price integer, n2_item_price integer, n2_sold_amount integer, n2_void_amount integer, n2_weight_price integer, sz_description varchar, sz_item_ref_no varchar, sz_scale_itm_code varchar);
CREATE TABLE public.replicator_pointsync (n0_last_seq_on_sync_log integer, n0_pos_number integer);
CREATE TABLE public.replicator_synclog (n0_client_id integer, n0_id serial, n0_store_id integer);
CREATE TABLE public.stager_offset ();
CREATE TABLE public.tender (bl_active boolean, bl_apply_rounding boolean, bl_auto_invoice boolean, bl_change_allowed boolean, bl_check_drawer boolean, bl_force_amount_entry boolean, bl_inp_not_allowed boolean, bl_input_not_allowed boolean, bl_is_cash boolean, bl_loan_allowed boolean, bl_non_mixable boolean, bl_open_drawer boolean, bl_view_for_declaration boolean, dt_deleted timestamp, n0_company_id integer, n0_currency_id integer, n0_denom_type integer, n0_id serial, n0_logo_id integer, n0_msg_id integer, n0_rt_kind_of_sale_id integer, n0_rt_notpaid_subtype_id integer, n0_rt_payment_id integer, n0_store_id integer, n0_tender_id_to_log integer, n0_tender_no integer, n0_tender_order integer, n0_tender_type integer, n2_max_amount integer, n2_max_change integer, sz_default_descr varchar, sz_eft_card_id varchar, sz_image varchar, sz_tender_identifier varchar);
CREATE TABLE public.tender_type (n0_id serial, sz_type varchar);
CREATE TABLE public.tenders (bl_change_allwd boolean, bl_force_amt_entry boolean, bl_inp_not_allowed boolean, bl_open_drawer boolean, bl_view_for_decl boolean, n0_descr_no integer, n0_logo_id integer, n0_tender_id_to_log integer, n0_tender_no integer, n0_tender_type integer, n2_max_amount integer, sz_eft_card_id varchar, sz_image varchar);
CREATE TABLE public.tmp_itemrows (xdate timestamp, xactnum integer, guiindex integer, itemrow integer, itemdescr varchar, itemcode varchar, itemprice integer, weight integer, vat varchar, taxidentifier varchar, rtdeptid integer, bfidelitydiscount boolean, bmassmarketdiscount boolean, bmanualdiscount boolean, btenderdiscount boolean, tenderdiscount integer, fidpromodescr varchar, fiddiscamt integer, mmpromodescr varchar, mmdiscamt integer, manpromodescr varchar, mandiscamt integer, points integer, item_type integer, multipack_barcode varchar);
CREATE TABLE public.update_pointsync (n0_client_id integer, n0_last_id integer);
CREATE TABLE public.update_synclog (n0_client_id integer, n0_id serial, n0_store_id integer);
CREATE TABLE restaurant.assign_category_to_menu (n0_category integer, n0_category_price integer, n0_menu integer);
CREATE TABLE restaurant.assign_item_to_menu (bl_active boolean, n0_display_order integer, n0_menu_id integer, sz_item_code varchar);
CREATE TABLE restaurant.assign_menu_to_device_group (n0_device_group_id integer, n0_display_order integer, n0_menu_id integer, sz_icon varchar);
CREATE TABLE restaurant.fixed_menu (sz_menu_item_code varchar);
CREATE TABLE restaurant.items (bl_active boolean, n0_company_id integer, n0_item_id integer, n0_kitchen_id integer, n0_logo_id integer, n0_sequence integer, n0_store_id integer, sz_background varchar, sz_color varchar, sz_image varchar, sz_item_code varchar, sz_short_descr varchar);
CREATE TABLE restaurant.items_new (j_variants json, sz_short_descr varchar, n0_kitchen_id integer, n0_category integer, sz_item_code varchar);
CREATE TABLE restaurant.lunchroom_def (n0_id serial, n0_table_id integer);
CREATE TABLE restaurant.lunchroom_descr (n0_company_id integer, n0_id serial, n0_logo_id integer, n0_sequence integer, n0_store_id integer, sz_descr varchar);
CREATE TABLE restaurant.menu_category (n0_alternative_code integer, n0_category_id integer, sz_category_descr varchar);
CREATE TABLE restaurant.menu_def (bl_active boolean, n0_id serial, n0_item_id integer, n0_surr_key integer);
CREATE TABLE restaurant.menu_descr (dt_created_when timestamp, dt_deleted_when timestamp, dt_updated_when timestamp, n0_company_id integer, n0_device_group_id integer, n0_device_id integer, n0_id serial, n0_logo_id integer, n0_store_id integer, sz_created_by varchar, sz_descr varchar, sz_icon varchar, sz_updated_by varchar);
CREATE TABLE restaurant.menu_descr_new (n0_id serial, sz_descr varchar);
CREATE TABLE restaurant.tables (bl_active boolean, n0_chairs integer, n0_company_id integer, n0_logo_id integer, n0_sequence integer, n0_store_id integer, n0_table_id integer, sz_background varchar, sz_color varchar, sz_descr varchar, sz_image varchar);
CREATE TABLE sco.weight_ref (j_weight_details json, n0_store_id integer, sz_ean varchar);
-- column order of CustomerLookup.createNewClusterEntryRemote's INSERT ... VALUES
CREATE TABLE services.cluster (n0_id serial, n0_company_id integer, n0_logo_id integer, n0_store_id integer, sz_descr varchar, bl_active boolean, dt_deleted timestamp, dt_created timestamp, dt_valid_until timestamp, dt_last_update timestamp, sz_last_update_by varchar, n0_parent_id integer, sz_notes varchar, jattributes json, sz_host_rs varchar, sz_host_code varchar);
CREATE TABLE services.giftcard (dt_last_update timestamp, dt_valid_from timestamp, dt_valid_to timestamp, jclusters_target json, jvalid_on_stores json, jvalues json, n0_id serial, n0_issuer_store_id integer, n0_status integer, otp_read integer, otp_write integer, sz_code varchar, sz_giftcard_type varchar);
CREATE TABLE services.loyalty (bl_active boolean DEFAULT true, dt_deleted timestamp, n0_customer_id integer, n0_home_store_id integer, n0_id serial, n0_loyalty_id integer, otp_read integer, otp_write integer, sz_code varchar, sz_status varchar);
CREATE TABLE services.loyalty_cluster_assign (n0_cluster_id integer);
CREATE TABLE services.loyalty_clusters (n0_campaign_id integer, n0_cluster_value integer, n0_initiative_id integer, sz_cluster_descr varchar, sz_code varchar);
CREATE TABLE services.loyalty_counters (dt_updated timestamp, n0_balance integer, n0_campaign_id integer, n0_credit_balance integer, n0_credit_limit integer, n0_discount integer, n0_initiative_id integer, n0_points integer, n0_points_booked integer, n0_points_spent integer, n0_visits integer, sz_code varchar);
CREATE TABLE services.loyalty_promovars (dt_created timestamp, dt_updated timestamp, n0_action_id integer, n0_campaign_id integer, n0_initiative_id integer, n0_value integer, sz_code varchar, sz_variable varchar);
CREATE TABLE services.sales_bridge (bl_ignore_promo_engine boolean, n0_company_id integer, n0_id serial, n0_logo_id integer, n0_store_group_id integer, n0_store_id integer, sz_combo_item_id varchar, sz_description varchar, sz_fidelity_card varchar, sz_order_id varchar);
CREATE TABLE services.sales_bridge_details (n0_amount integer, n0_bridge_type_id integer, n0_department_id integer, n0_sales_bridge_id integer, n0_sequence integer, n0_vat_tax_rate_id integer, sz_code varchar, sz_description varchar);
CREATE TABLE services.voucher (dt_last_update timestamp, dt_valid_from timestamp, dt_valid_to timestamp, jclusters_target json, jvalid_on_stores json, jvalues json, n0_company_id integer, n0_id serial, n0_issuer_store_id integer, n0_logo_id integer, n0_status integer, otp_read integer, otp_write integer, sz_code varchar, sz_voucher_type varchar);
CREATE TABLE swdist.device_release (bl_update_trigger boolean, n0_company_id integer, n0_device_id integer, n0_logo_id integer, n0_store_id integer);
CREATE TABLE system.accountability_parms (bl_24h boolean, bl_auto_cd boolean, bl_auto_id boolean, n0_company_id integer, n0_hour integer, n0_logo_id integer, n0_minutes integer, n0_mode_id integer, n0_store_id integer, n2_auto_id_value integer);
CREATE TABLE system.assign_err_to_group (bl_blocking boolean, n0_group_id integer, n0_msg_id integer, sz_action varchar, sz_err varchar, sz_image varchar, sz_sources varchar);
CREATE TABLE system.assign_fm_to_group (n0_func_number integer, n0_group_id integer, n0_menu_id integer, n0_menu_position integer);
CREATE TABLE system.assign_func_to_device (n0_func_number integer, n0_store_dev_type integer);
CREATE TABLE system.assign_func_to_menu (n0_func_number integer, n0_menu_id integer);
CREATE TABLE system.assign_funcs_users_groups (n0_no_sale_func_id integer, n0_operator_authorization_groups_descr_id integer, n0_users_id integer);
CREATE TABLE system.assign_jhim_to_device (bl_is_default_device boolean, dt_deleted_when timestamp, n0_crossref_id integer, n0_device_id integer, n0_id serial, n0_jhim_ip_port integer, sz_descr varchar, sz_jhim_ip_address varchar, sz_jhim_type varchar);
CREATE TABLE system.companies (n0_company_id serial, sz_address varchar, sz_company_name varchar, sz_description varchar);
CREATE TABLE system.db_sanity_checks (dt_deleted_when timestamp, n0_company_logo_id integer, n0_descr_msg_id integer, n0_fail_msg_id integer, n0_id serial, n0_remedy_msg_id integer, sz_descr varchar, sz_fail_descr varchar, sz_name varchar, sz_remedy_descr varchar, sz_sql_code varchar);
CREATE TABLE system.dbofflog_pointer ();
CREATE TABLE system.descr (n0_id serial, n0_msg_id integer, sz_field_name varchar, sz_table_name varchar);
CREATE TABLE system.devices (dt_updated_when timestamp, n0_company_id integer, n0_logo_id integer, n0_device_id serial, n0_device_number integer, n0_fiscal_rcpt_num integer, n0_jhim_port integer, n0_journal_index integer, n0_store_dev_type integer, n0_store_id integer, n0_tlog_size integer, n0_xact_number integer, online_status boolean, sz_description varchar, sz_image varchar, sz_jhim_ip varchar, sz_serial_number varchar, td_journal varchar);
CREATE TABLE system.devices_group_def (n0_device_id integer, n0_group_id integer);
CREATE TABLE system.elvis_macros (dt_deleted_when timestamp, n0_company_id integer, n0_id serial, n0_logo_id integer, n0_store_id integer, sz_descr varchar, sz_macro_cmd varchar, sz_macro_for_app varchar, sz_macro_type varchar);
CREATE TABLE system.exclude_tender_from_device (n0_device_id integer, n0_tender_id integer);
CREATE TABLE system.exclude_tender_from_profile (dt_deleted timestamp, n0_company_id integer, n0_id serial, n0_logo_id integer, n0_profile_id integer, n0_store_id integer, n0_tender_id integer);
CREATE TABLE system.function_groups (n0_company_id integer, n0_group_id serial, n0_logo_id integer, n0_msg_id integer, n0_store_id integer, sz_fgroup_descr varchar);
CREATE TABLE system.function_menu (n0_descr_id integer, n0_menu_id integer, sz_image varchar);
CREATE TABLE system.invoice_layout (n0_company_id integer, n0_logo_id integer, sz_logo_to_print varchar, sz_retail_name varchar);
CREATE TABLE system.logos (n0_company_id integer, n0_cust_query_nick integer, n0_logo_id serial, sz_logo_name varchar, sz_retail_type varchar, sz_vat_id varchar);
CREATE TABLE system.maint_def (datalistquery text, dbfieldname text, id integer, maint_name varchar, mask text, maxlen text, minlen text, n0_field_order integer, n0_hidden_field integer, n0_hidden_value integer, n0_label_id varchar, n0_label_id_after varchar, n0_linked_field integer, n0_read_only integer, required text, type text, val text);
CREATE TABLE system.manual_disc_limits (dt_deleted_when timestamp, n0_company_id integer, n0_disc_type integer, n0_logo_id integer, n0_max_allowance integer, n0_max_perc_off integer, n0_store_id integer);
CREATE TABLE system.msg (n0_id serial, n0_language integer, sz_message varchar);
CREATE TABLE system.no_sale_func (bl_active boolean, bl_allwd_x_in_progr boolean, bl_auth_only boolean, bl_ismaint boolean, bl_store_only boolean, dt_deleted timestamp, n0_descr_id integer, n0_func_number integer, sz_command varchar, sz_description varchar, sz_image varchar);
CREATE TABLE system.operator_authorization_groups_def (n0_operator_authorization_groups_descr_id integer, n0_system_user_id integer);
CREATE TABLE system.operator_authorization_groups_descr (dt_deleted timestamp, n0_id serial, sz_description varchar);
CREATE TABLE system.order_status (n0_id serial, sz_order_status varchar);
CREATE TABLE system.otrs_subjects (n0_id serial, sz_subject varchar);
CREATE TABLE system.paid_in_out_acc (bl_active boolean, n0_company_id integer, n0_dept_id integer, n0_id serial, n0_logo_id integer, n0_record_type integer, n0_store_id integer, n0_vat_id integer, sz_account varchar, sz_default_item_code varchar, sz_default_item_descr varchar, sz_descr varchar);
CREATE TABLE system.paid_in_out_descr (n0_id serial, sz_type varchar);
CREATE TABLE system.periods (dt_period timestamp, dt_time_stamp timestamp, dt_to_be_closed timestamp, n0_operator_no integer, n0_store_id integer, n0_terminal_id integer, sz_status varchar);
CREATE TABLE system.reason_codes (n0_code integer, n0_message integer, sz_description varchar, sz_reason_code_type_id varchar);
CREATE TABLE system.receipt_pdf_layout (j_footer json, j_header json, j_loyalty json, j_salutation json, n0_id serial, sz_layout_name varchar, sz_logo_name varchar, sz_receipt_name varchar);
CREATE TABLE system.retail_parms (bl_active boolean, j_parameter json);
CREATE TABLE system.server_rt (dt_last_upd_token timestamp, n0_doc_number integer, n0_jsrt_port integer, n0_jsrt_timeout integer, n0_pos_id integer, n0_server_timeout integer, n0_store_id integer, n0_zread_nbr integer, n2_daily_total integer, sz_jsrt_instpath varchar, sz_jsrt_ip varchar, sz_jsrt_lastparsedanswer varchar, sz_pw varchar, sz_server_rt_id varchar, sz_server_url varchar, sz_user varchar);
CREATE TABLE system.srt_vat_codes (n0_id serial, sz_srt_vat_code varchar);
CREATE TABLE system.store (n0_company_id integer, n0_invoice_info integer, n0_language integer, n0_log_store_number integer, n0_logo_id integer, n0_lookup_store_number integer, n0_nick integer, n0_nick_srch_code integer, n0_nick_srch_descr integer, n0_store_id serial, sz_city varchar, sz_country varchar, sz_description varchar, sz_image varchar, sz_owner_id varchar, sz_region varchar, sz_zipcode varchar);
CREATE TABLE system.store_device_types (n0_store_dev_type integer, sz_device_name varchar);
CREATE TABLE system.store_group_def (n0_id serial, n0_store_group_descr_id integer, n0_store_id integer);
CREATE TABLE system.store_group_descr (n0_company_id integer, n0_id serial, n0_logo_id integer, n0_msg_id integer, sz_descr varchar);
CREATE TABLE system.tender_constraints (n0_company_id integer, n0_logo_id integer, n0_store_id integer, n0_tender_no integer, sz_action varchar, sz_code varchar, sz_code_type varchar);
-- OperatorMnt's insert leaves out the operator number (numbered from the sequence) and writes the device group
CREATE TABLE system.users (bl_allow_multi_login boolean, bl_closdecl_req boolean, bl_inhibit_qty_weight boolean, bl_initdecl_req boolean, n0_company_id integer, n0_device_group_id integer, n0_device_id integer, n0_group_id integer, n0_language integer, n0_logo_id integer, n0_operator_no serial, n0_session_timeout integer, n0_store_id integer, sz_fname varchar, sz_name varchar, sz_password varchar, sz_user_id varchar);
CREATE TABLE system.vcode_type_command (n0_code_type integer, sz_callback varchar, sz_code_type varchar);
CREATE TABLE system.velocity_code_group_def (dt_deleted timestamp, n0_order integer, n0_vcode_group_descr_id integer, n0_velocity_code_id integer);
CREATE TABLE system.velocity_code_group_descr (dt_deleted timestamp, n0_code_type integer, n0_company_id integer, n0_id serial, n0_logo_id integer, n0_order_group integer, n0_store_id integer, sz_default_descr varchar, sz_image_path varchar);
CREATE TABLE system.velocity_codes (bl_active boolean, bl_ask_quantity boolean, bl_quantity_allowed boolean, dt_deleted_when timestamp, dt_end_date timestamp, dt_start_date timestamp, dt_updated_when timestamp, n0_background_color integer, n0_border_color integer, n0_code_type integer, n0_company integer, n0_device_group_id integer, n0_device_id integer, n0_display_order integer, n0_id serial, n0_logo integer, n0_sell_by_qty integer, n0_store_group_id integer, n0_store_id integer, sz_callback varchar, sz_code varchar, sz_descr varchar, sz_image_path varchar, sz_updated_by varchar);
CREATE TABLE system.voucher_definitions (dt_deleted_when timestamp, dt_redeemable_since timestamp, dt_redeemable_until timestamp, n0_active_in_days integer, n0_company_id integer, n0_day_of_week integer, n0_expire_days integer, n0_id serial, n0_logo_id integer, n0_reward_type integer, n0_reward_value integer, n0_store_group_id integer, n0_store_id integer, n0_voucher_layout_id integer, sz_descr varchar, sz_issuer_name varchar, sz_redemption_status varchar, sz_title varchar, sz_voucher_code varchar);
CREATE TABLE system.voucher_layout (bl_print_barcode boolean, bl_print_logo boolean, js_barcode_rule json, js_body_lines json, js_footer_lines json, js_header_lines json, n0_id serial, sz_logo_to_print varchar);

-- the configuration rows that apply to a device: for each file and key the most specific row
CREATE FUNCTION swdist.get_application_config(p_device integer) RETURNS SETOF swdist.application_config AS $$
  SELECT DISTINCT ON (c.n0_file_path_id, c.sz_property_key) c.*
  FROM swdist.application_config c
  LEFT JOIN system.devices d ON d.n0_device_id = p_device
  LEFT JOIN system.store s ON s.n0_store_id = d.n0_store_id
  LEFT JOIN system.logos l ON l.n0_logo_id = s.n0_logo_id
  WHERE c.dt_deleted IS NULL AND c.n0_device_id IN (0, coalesce(p_device, 0)) AND c.n0_store_id IN (0, coalesce(s.n0_store_id, 0))
    AND c.n0_logo_id IN (0, coalesce(l.n0_logo_id, 0)) AND c.n0_company_id IN (0, coalesce(l.n0_company_id, 0))
  ORDER BY c.n0_file_path_id, c.sz_property_key, c.n0_device_id DESC, c.n0_store_id DESC, c.n0_logo_id DESC, c.n0_company_id DESC
$$ LANGUAGE sql STABLE;

-- non-fiscal Z report (Sam.ZReadNonFiscal): sales of a device between two times, from the transaction log
-- (completed sales: not suspended, training or voided, type 0 or 26); the first argument is not used here
CREATE FUNCTION functions.zread_xacts(p_device integer, p_from timestamp, p_to timestamp) RETURNS SETOF public.rdb_log AS $$
  SELECT * FROM public.rdb_log WHERE n0_terminal_no = p_device AND dt_time_stamp_st >= p_from AND dt_time_stamp_end <= p_to
    AND bl_suspended = 0 AND bl_training = 0 AND bl_voided = 0 AND n0_trans_type IN (0, 26)
$$ LANGUAGE sql STABLE;
CREATE FUNCTION functions.zread_get_device_sales(boolean, p_device integer, p_from timestamp, p_to timestamp) RETURNS integer AS $$
  SELECT coalesce(sum(n2_amount_price), 0)::integer FROM functions.zread_xacts(p_device, p_from, p_to)
$$ LANGUAGE sql STABLE;
CREATE FUNCTION functions.zread_get_device_depts_sales(boolean, p_device integer, p_from timestamp, p_to timestamp)
  RETURNS TABLE (codice_reparto integer, reparto_desc varchar, vendutonetto integer) AS $$
  SELECT it.n0_department_no, (SELECT min(sz_default_descr) FROM elvispos.departments WHERE n0_dept_id = it.n0_department_no),
    sum(it.n2_amount_price)::integer
  FROM public.rdb_log_item it JOIN functions.zread_xacts(p_device, p_from, p_to) h ON it.n0_xact_no = h.n0_xact_no
    AND it.n0_terminal_no = h.n0_terminal_no AND it.n0_unique_str_no = h.n0_unique_str_no AND it.dt_time_stamp BETWEEN p_from AND p_to
  WHERE it.bl_voided = 0 GROUP BY it.n0_department_no ORDER BY 1
$$ LANGUAGE sql STABLE;
-- rdb_log_vat.n3_vat_percentage is in hundredths of a percent (2200 = 22%), as TransactionManager.logVat writes it
CREATE FUNCTION functions.zread_get_device_vat_sales(boolean, p_device integer, p_from timestamp, p_to timestamp)
  RETURNS TABLE (aliquota_iva numeric, descrizione varchar, vendite integer, ammontare_iva integer) AS $$
  SELECT round(v.n3_vat_percentage / 100.0, 2), (SELECT min(sz_default_descr) FROM elvispos.vat_tax_rates WHERE n0_id = v.n0_tax_code),
    sum(v.n2_sold_amount)::integer, sum(v.n2_vat_amount)::integer
  FROM public.rdb_log_vat v JOIN functions.zread_xacts(p_device, p_from, p_to) h ON v.n0_xact_no = h.n0_xact_no
    AND v.n0_terminal_no = h.n0_terminal_no AND v.n0_unique_str_no = h.n0_unique_str_no AND v.dt_time_stamp BETWEEN p_from AND p_to
  GROUP BY v.n3_vat_percentage, v.n0_tax_code ORDER BY 1
$$ LANGUAGE sql STABLE;
CREATE FUNCTION functions.zread_get_device_tender_sales(boolean, p_device integer, p_from timestamp, p_to timestamp)
  RETURNS TABLE (forma_di_pagamento varchar, vendite integer) AS $$
  SELECT t.sz_description, sum(CASE WHEN t.bl_is_change = 1 THEN -t.n2_amount ELSE t.n2_amount END)::integer
  FROM public.rdb_log_tender t JOIN functions.zread_xacts(p_device, p_from, p_to) h ON t.n0_xact_no = h.n0_xact_no
    AND t.n0_terminal_no = h.n0_terminal_no AND t.n0_unique_str_no = h.n0_unique_str_no AND t.dt_time_stamp BETWEEN p_from AND p_to
  WHERE t.bl_voided = 0 GROUP BY t.sz_description ORDER BY 1
$$ LANGUAGE sql STABLE;
