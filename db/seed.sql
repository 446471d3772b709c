-- Seed data: one company, logo, store and POS (device 1), operators, departments, items, tenders, VAT,
-- messages (language 1), function menu, YB's connections and named statements, and the configuration
-- that zenvifen.LoadPropFromDb reads. Add settings as rows of the VALUES list in section 1.

-- 1. configuration: file, key, type (int|integer|long|string|json|boolean|byte), value; 0 company/logo/store/device = any
INSERT INTO swdist.application_file (n0_id, sz_file_name, sz_application_id) VALUES
  (1, 'sam.properties', 'SAM'), (2, 'device.properties', 'SAM'), (3, 'comanda.properties', 'SAM'),
  (4, 'email.properties', 'SAM'), (5, 'jhim.properties', 'JHIM'), (6, 'eft.properties', 'JHIM'),
  (7, 'email.properties', 'ELVISDC'), (8, 'MAGELLAN9400.properties', 'JHIM'), (9, 'FLINTEC.properties', 'JHIM');
SELECT setval('swdist.application_file_n0_id_seq', 100);
INSERT INTO swdist.application_config (n0_file_path_id, sz_application_name, sz_property_key, sz_type, sz_value)
SELECT f.n0_id, f.sz_application_id, v.k, v.t, v.v FROM (VALUES
  ('sam.properties', 'web_socket_port', 'int', '2005'),
  ('sam.properties', 'deviceId', 'int', '1'),
  ('sam.properties', 'zreadDeviceId', 'int', '1'),
  ('sam.properties', 'zreadStoreId', 'int', '1'),
  ('sam.properties', 'xactMonitorAddress', 'string', '127.0.0.1'),
  ('sam.properties', 'monitorAddress', 'string', '127.0.0.1'),
  ('sam.properties', 'diTechDCEmitAPIUrl', 'string', 'http://127.0.0.1:8094/api'),
  ('sam.properties', 'diTechDCRedeemAPIUrl', 'string', 'http://127.0.0.1:8094/XMLRPCInterface.rem'),
  ('sam.properties', 'loyaltyHTTPApiURL', 'string', 'http://127.0.0.1:4665'),
  ('sam.properties', 'creditHTTPApiURL', 'string', 'http://127.0.0.1:4698/'),
  ('sam.properties', 'catalinaIp', 'string', '127.0.0.1'),
  ('sam.properties', 'extServiceURL', 'string', 'http://127.0.0.1:8082'),
  ('sam.properties', 'diTechAPIUrl', 'string', 'http://127.0.0.1:8094/fidelity'),
  ('sam.properties', 'diTechUseYB', 'boolean', 'false'),
  ('sam.properties', 'eureCartAPIUrl', 'string', 'http://127.0.0.1:8095'),
  ('sam.properties', 'doHouseKeeping', 'boolean', 'true'),
  ('sam.properties', 'houseKeepingTime', 'string', '23:30:00'),
  ('sam.properties', 'changerType', 'string', 'GLORY'),
  ('sam.properties', 'szCyviRelType', 'string', 'EPSON'),
  ('sam.properties', 'disableAutomaticCardRecognition', 'boolean', 'true'),
  ('sam.properties', 'scontrinoInChiaro', 'boolean', 'true'),
  ('sam.properties', 'bPaybackActive', 'boolean', 'true'),
  ('device.properties', 'n0_pos_promo_level', 'integer', '100'),
  ('device.properties', 'bl_get_cust_from_3rd_party', 'boolean', 'true'),
  ('email.properties', 'smtp', 'string', '127.0.0.1'),
  ('email.properties', 'smtpport', 'int', '2525'),
  ('email.properties', 'donotsend', 'boolean', 'true'),
  ('email.properties', 'sender', 'string', 'Demo Market <shop@demo.example>'),
  ('email.properties', 'image', 'string', '/usr/share/elvispos/elvisdc/elvispos/logo.png'),
  ('jhim.properties', 'port', 'int', '2004'),
  ('jhim.properties', 'bFiscalPrinterConfigured', 'boolean', 'true'),
  ('jhim.properties', 'bCuLineDisplayConfigured', 'boolean', 'true'),
  ('jhim.properties', 'szCuLineDef1', 'string', 'Welcome'),
  ('jhim.properties', 'szCuLineDef2', 'string', ' '),
  ('jhim.properties', 'bDrawerConfigured', 'boolean', 'true'),
  ('jhim.properties', 'bScannerConfigured', 'boolean', 'true'),
  ('jhim.properties', 'bCashChangerConfigured', 'boolean', 'true'),
  ('jhim.properties', 'bScaleConfigured', 'boolean', 'true'),
  ('jhim.properties', 'szScaleName', 'string', 'MAGELLAN9400'),
  ('jhim.properties', 'tcpBridge', 'boolean', 'true'),
  ('jhim.properties', 'bEFTConfigured', 'boolean', 'true'),
  ('jhim.properties', 'eftType', 'string', 'eft.EFTArgentea'),
  ('jhim.properties', 'bGloryConfigured', 'boolean', 'true'),
  ('jhim.properties', 'gloryServer', 'string', '127.0.0.1'),
  ('jhim.properties', 'gloryClient', 'string', '127.0.0.1'),
  ('jhim.properties', 'bRTConfigured', 'boolean', 'true'),
  ('jhim.properties', 'bRelayConfigured', 'boolean', 'true'),
  ('jhim.properties', 'szRelayName', 'string', 'KMTronic'),
  ('MAGELLAN9400.properties', 'path', 'string', '/tmp/jhim-scale'),
  ('FLINTEC.properties', 'path', 'string', '/tmp/jhim-flintec'),
  ('eft.properties', 'RUPP', 'string', '0001')
) v(file, k, t, v) JOIN swdist.application_file f ON f.sz_file_name = v.file AND f.sz_application_id <> 'ELVISDC';
INSERT INTO swdist.application_config (n0_file_path_id, sz_application_name, sz_property_key, sz_type, sz_value) VALUES
  (7, 'ELVISDC', 'smtp', 'string', '127.0.0.1'), (7, 'ELVISDC', 'smtpport', 'int', '2525'), (7, 'ELVISDC', 'password', 'string', 'x'),
  (7, 'ELVISDC', 'sender', 'string', 'Demo Market <shop@demo.example>'), (7, 'ELVISDC', 'user', 'string', 'shop@demo.example');
-- opt-in (off: dt_deleted set; on: set it to NULL): the Glory cash recycler as SAM's cash changer (with tender 4),
-- the RT fiscal server (EPSON or NCR), the plain-text receipt that prints the digital coupons (with tender 5),
-- the KMTronic relay board on /dev/relay (stubs/relay), customer search in the GOLD ERP (stubs/gold), the Payback card on the receipt
UPDATE swdist.application_config SET dt_deleted = now() WHERE sz_property_key IN ('changerType', 'bGloryConfigured', 'gloryServer',
  'gloryClient', 'szCyviRelType', 'bRTConfigured', 'scontrinoInChiaro',
  'bRelayConfigured', 'szRelayName', 'bl_get_cust_from_3rd_party', 'bPaybackActive');

-- 2. YB (gartenix): connection 1 = local DB, 2 = remote DB (the same database here)
INSERT INTO system.db_connections VALUES
  (1, 'jdbc:postgresql://database/Elvis?user=elvispos', NULL, 'SERVER', true),
  (2, 'jdbc:postgresql://database/Elvis?user=elvispos', NULL, 'SERVER', true);

-- 3. company, logo, store, device
INSERT INTO system.companies VALUES (1, 'Via Roma 1, Milano', 'Demo Company', 'Demo Company');
INSERT INTO system.logos VALUES (1, NULL, 1, 'Demo Market', 'RETAIL', '01234567890');
INSERT INTO system.store (n0_store_id, n0_company_id, n0_logo_id, n0_language, n0_log_store_number, n0_lookup_store_number,
  n0_invoice_info, n0_nick_srch_code, n0_nick_srch_descr, sz_description, sz_city, sz_country, sz_region, sz_zipcode, sz_image, sz_owner_id)
  VALUES (1, 1, 1, 1, 1, 0, 1, 4, 5, 'Demo Store', 'Milano', 'IT', 'Lombardia', '20100', 'store.png', 'DEMO');
-- invoice and credit-note counters of the year (YB 1013/1021)
INSERT INTO public.invoice_info VALUES (1, 'Demo Company - Via Roma 1, Milano', '01234567890', 0, 0, extract(year FROM now()));
INSERT INTO system.store_device_types VALUES (3, 'POS'), (9, 'KIOSK'), (12, 'HOME DELIVERY'), (17, 'RESTAURANT'), (25, 'YELLOWBOX');
INSERT INTO system.devices (n0_device_id, n0_company_id, n0_logo_id, n0_store_id, n0_device_number, n0_store_dev_type,
  sz_description, sz_jhim_ip, n0_jhim_port, n0_xact_number, n0_fiscal_rcpt_num, n0_journal_index, n0_tlog_size, sz_serial_number, sz_image, online_status)
  VALUES (1, 1, 1, 1, 1, 3, 'POS 1', '127.0.0.1', 2004, 1, 0, 0, 0, 'DEMO0001', 'pos.png', true);
INSERT INTO system.assign_jhim_to_device (n0_device_id, sz_descr, sz_jhim_ip_address, n0_jhim_ip_port, sz_jhim_type, bl_is_default_device)
  VALUES (1, 'JHIM POS 1', '127.0.0.1', 2004, 'JHIM', true);
SELECT setval('system.companies_n0_company_id_seq', 100), setval('system.logos_n0_logo_id_seq', 100),
  setval('system.store_n0_store_id_seq', 100), setval('system.devices_n0_device_id_seq', 100);
INSERT INTO system.periods (dt_period, dt_time_stamp, n0_store_id, sz_status) VALUES (date_trunc('day', now()), now(), 1, 'O');
-- the open periods of operators 1 and 99 in it (Accountability reads them before a closing declaration)
INSERT INTO system.periods (dt_period, dt_time_stamp, n0_store_id, n0_operator_no, sz_status)
  VALUES (date_trunc('day', now()), now(), 1, 1, 'O'), (date_trunc('day', now()), now(), 1, 99, 'O');
INSERT INTO public.languages VALUES (true, true, 1);
INSERT INTO public.currency VALUES (2, 1, 'EUR', 'E', 'Euro');
INSERT INTO system.retail_parms VALUES (true, '{"RetailName":"DEMO"}');

-- 4. operators: function group 1 cashiers, 2 supervisors (zread: Sam.DailyFiscalClosure); a code of 8 digits starting 999
-- is a supervisor code; customer cards of 13 digits: 29 local, 27 DiTech, 0401 Amacrai, 6001 Tradelink
INSERT INTO system.function_groups VALUES (1, 1, 1, 90001, 1, 'Cashiers'), (1, 2, 1, 90002, 1, 'Supervisors');
INSERT INTO system.users (n0_operator_no, sz_user_id, sz_password, sz_name, sz_fname, n0_company_id, n0_logo_id, n0_store_id,
  n0_device_id, n0_group_id, n0_language, n0_session_timeout, bl_initdecl_req, bl_closdecl_req, bl_allow_multi_login, bl_inhibit_qty_weight)
  VALUES (1, '1', '1', 'Anna', 'Cashier', 1, 1, 1, NULL, 1, 1, 0, false, false, true, false),
         (99, '99', '99', 'Marco', 'Supervisor', 1, 1, 1, NULL, 2, 1, 0, false, false, true, false),
         (98, 'zread', 'zread', 'Z', 'Read', 1, 1, 1, NULL, 2, 1, 0, false, false, true, false);
SELECT setval('system.users_n0_operator_no_seq', 100);
INSERT INTO system.operator_authorization_groups_descr VALUES (NULL, 1, 'Supervisors');
INSERT INTO system.operator_authorization_groups_def VALUES (1, 99);
INSERT INTO public.elvis_barcode (n0_company_id, sz_pattern, n0_barcode_len, sz_meaning1, n0_offset1, n0_legth1, sz_default_descr, bl_active)
  VALUES (1, '999', 8, 'SUPERVISOR', 0, 8, 'Supervisor code', true), (1, '29', 13, 'CUSTOMER', 0, 13, 'Loyalty card', true),
  (1, '27', 13, 'CUSTOMER', 0, 13, 'DiTech card', true), (1, '0401', 13, 'CUSTOMER', 0, 13, 'Amacrai card', true),
  (1, '6001', 13, 'CUSTOMER', 0, 13, 'Tradelink card', true), (1, '2199', 13, 'V1_PREPAID_CARD', 0, 13, 'Prepaid card', true),
  (1, 'ECM', 13, 'ECOMMERCE_ORDER', 3, 7, 'E-commerce order', false), (1, '25', 13, 'COMBO_ITEM', 0, 13, 'Combo item', true),
  (1, '2198', 13, 'V1_GIFTCARD', 0, 13, 'Gift card', true), (1, '2197', 13, 'V1_MOBILE_CREDIT', 0, 13, 'Phone credit', true);
-- price label 21 + item code (5) + price in cents (5) + check digit, e.g. 2100001003500: Cheese at 3,50
INSERT INTO public.elvis_barcode (n0_company_id, sz_pattern, n0_barcode_len, sz_meaning1, n0_offset1, n0_legth1, sz_meaning2, n0_offset2, n0_legth2, sz_default_descr, bl_active)
  VALUES (1, '21', 13, 'PRICE_LABEL', 0, 7, 'PRICE_LABEL_AMOUNT', 7, 5, 'Price label', true);
-- opt-in (bl_active false): EureCart order ECM + order number (7) + 3, e.g. ECM1234567001 (stubs/servicestubs/data.json)
-- prepaid card 2199, gift card 2198, phone credit 2197 + serial (8) + check digit: the code is the item sold (activation), the serial the card of the EFT terminal
INSERT INTO public.barcode_subtypes (sz_description) VALUES ('SERIAL'), ('CODE');
INSERT INTO public.elvis_barcode_subcodes (n0_elvis_barcode_id, n0_barcode_subtypes_id, n0_offset, n0_length)
SELECT b.n0_id, t.n0_id, v.o, v.l FROM (VALUES ('SERIAL', 4, 8), ('CODE', 0, 4)) v(t, o, l)
  JOIN public.barcode_subtypes t ON t.sz_description = v.t JOIN public.elvis_barcode b ON b.sz_pattern IN ('2199', '2198', '2197');

-- 5. function menu: no-sale functions by group (supervisors get all); sz_command is the GUI's command without the $..$
INSERT INTO system.no_sale_func (n0_func_number, sz_command, sz_description, n0_descr_id, sz_image, bl_active, bl_store_only, bl_auth_only, bl_allwd_x_in_progr, bl_ismaint) VALUES
  (1, 'INIT_DECL', 'Initial declaration', 90101, 'initdecl.png', true, false, false, false, false),
  (2, 'PAID_IN', 'Paid in', 90102, 'paidin.png', true, false, false, false, false),
  (3, 'PAID_OUT', 'Paid out', 90103, 'paidout.png', true, false, true, false, false),
  (4, 'CASH_CLOSING_D', 'Closing declaration', 90104, 'closedecl.png', true, false, false, false, false),
  (5, 'SEARCH_ITEM', 'Item search', 90105, 'search.png', true, false, false, true, false),
  (6, 'CMD_BALANCE_REPORT', 'Balance report', 90106, 'report.png', true, false, true, false, false),
  (7, 'VOID_PLU', 'Void item', 90107, 'void.png', true, false, false, true, false);
-- the commands of Sam_2.runFunction; descriptions (messages 90108...) from the names
INSERT INTO system.no_sale_func (n0_func_number, sz_command, sz_description, n0_descr_id, sz_image, bl_active, bl_store_only, bl_auth_only, bl_allwd_x_in_progr, bl_ismaint)
SELECT 7 + n, c, initcap(replace(c, '_', ' ')), 90107 + n, lower(c) || '.png', true, false,
  c IN ('VOID_PREV_XACT', 'REFUND', 'RESET_ALL', 'CLOSE_PERIOD_MONITOR', 'SANITY_CHECK'), c IN ('SUSPEND', 'SUPERVISOR', 'VAT_EXEMPT', 'PAYBACK', 'TUTORIAL'), false
FROM unnest('{SUSPEND,DELIVERY_ORDERS,VOID_PREV_XACT,REFUND,XACT_DETAIL,CLOCK_IN,CLOCK_OUT,PAUSE,NEW_PASSWORD,RESET_ALL,SUPERVISOR,
 BAR_SELF_TOGGLE,BAR_SELF_LOGOFF,EFT_VOID_LAST,EFT_TOTALS,GIFT_CARD_BALANCE,PINPAD_INIT,REPRINT_BILLING,VAT_EXEMPT,PAYBACK,CLOSE_PERIOD_MONITOR,
 DASHBOARD,SANITY_CHECK,EXTERNAL_SERVICES,SCRIPT_RECORD,SCRIPT_STOP,SCRIPT_PLAY,TABLES,TUTORIAL,LOGOFF,CASH_MANAGEMENT,SCALE_CONFIG}'::text[]) WITH ORDINALITY u(c, n);
-- the cash functions of Accountability, and the master-data maintenance of DataMaintenance (supervisors)
INSERT INTO system.no_sale_func (n0_func_number, sz_command, sz_description, n0_descr_id, sz_image, bl_active, bl_store_only, bl_auth_only, bl_allwd_x_in_progr, bl_ismaint)
SELECT 100 + n, c, initcap(replace(c, '_', ' ')), 90500 + n, lower(c) || '.png', true, false, n > 5, false, n > 5
FROM unnest('{CASH_COUNT,CASH_LOAN,CASH_PICKUP,CMD_CASH_FUND,TRANSF_TENDER,MNT_COMPANIES,MNT_LOGOS,MNT_STORES,MNT_DEVICES,MNT_ITEM,
 CMD_LOGIN_MANAGER,CMD_TND_CONSTR,CMD_SET_ACC_PARM}'::text[]) WITH ORDINALITY u(c, n);
INSERT INTO system.msg (n0_id, n0_language, sz_message) SELECT n0_descr_id, 1, sz_description FROM system.no_sale_func WHERE n0_func_number > 7;
INSERT INTO system.function_menu VALUES (90100, 1, 'menu.png');
INSERT INTO system.assign_func_to_menu SELECT n0_func_number, 1 FROM system.no_sale_func;
INSERT INTO system.assign_func_to_device SELECT n0_func_number, 3 FROM system.no_sale_func;
INSERT INTO system.assign_fm_to_group SELECT n0_func_number, 2, 1, n0_func_number FROM system.no_sale_func;
INSERT INTO system.assign_fm_to_group SELECT n0_func_number, 1, 1, n0_func_number FROM system.no_sale_func WHERE NOT bl_auth_only;
SELECT setval('system.function_groups_n0_group_id_seq', 100); -- user profiles saved by FunctionGroupMnt from 101
-- functions the cashier (operator 1) may run with a supervisor's authorization (group 1)
INSERT INTO system.assign_funcs_users_groups SELECT n0_func_number, 1, 1 FROM system.no_sale_func WHERE bl_auth_only;

-- 6. VAT (n0_vat_percentage in hundredths of a percent, as Sam's VAT table and rdb_log_vat), departments, units, items (prices in cents), tenders
INSERT INTO elvispos.vat_tax_rates (n0_id, n0_company_id, n0_logo_id, n0_vat_percentage, sz_default_descr, sz_tax_code, n0_msg_id, n0_rt_department_id, bl_active, bl_vatrates_exempt) VALUES
  (1, 1, 1, 2200, 'VAT 22%', '1', 90201, 1, true, false), (2, 1, 1, 1000, 'VAT 10%', '2', 90202, 2, true, false),
  (3, 1, 1, 400, 'VAT 4%', '3', 90203, 3, true, false), (4, 1, 1, 0, 'VAT exempt', '4', 90204, 4, true, true),
  (74, 1, 1, 1500, 'VAT 15%', '74', 90205, 5, true, false);
INSERT INTO elvispos.departments (n0_dept_id, n0_company_id, n0_logo_id, n0_store_id, sz_default_descr, n0_msg_id, n0_prevalent_vat, n0_level, n0_dept_type, bl_active, bl_discountable, bl_ticket_payable) VALUES
  (1, 1, 1, 0, 'Grocery', 90301, 2, 1, 0, true, true, true), (2, 1, 1, 0, 'Fresh food', 90302, 3, 1, 0, true, true, true),
  (3, 1, 1, 0, 'Household', 90303, 1, 1, 0, true, true, false), (43, 1, 1, 0, 'Kiosk', 90343, 2, 1, 0, true, true, false);
INSERT INTO public.elvis_department SELECT n0_company_id, n0_dept_id, n0_level, n0_logo_id, sz_default_descr FROM elvispos.departments;
INSERT INTO elvispos.barcode_price_unit VALUES (0, 1, 'Pieces', 'PZ'), (3, 2, 'Kilograms', 'KG');
INSERT INTO elvispos.barcode_price_new (code, sz_code, descr, price, n0_unit_type, dept, vatcode, n0_company_id, n0_logo_id, n0_store_id, dt_available_from, bl_active) VALUES
  ('8001234567897', '1001', 'Pasta 500g', 129, 1, 1, 2, 1, 1, 0, '2000-01-01', true),
  ('8001234567903', '1002', 'Olive oil 1l', 799, 1, 1, 2, 1, 1, 0, '2000-01-01', true),
  ('8001234567910', '1003', 'Milk 1l', 149, 1, 2, 3, 1, 1, 0, '2000-01-01', true),
  ('8001234567927', '1004', 'Dish soap', 250, 1, 3, 1, 1, 1, 0, '2000-01-01', true),
  ('2000000000015', '1005', 'Apples', 199, 2, 2, 3, 1, 1, 0, '2000-01-01', true),
  ('2199', '1006', 'Prepaid card 25', 2500, 1, 3, 4, 1, 1, 0, '2000-01-01', true),
  ('84050014', '1007', 'Seat', 200, 1, 2, 2, 1, 1, 0, '2000-01-01', true),
  ('2100001', '1008', 'Cheese', 1400, 1, 2, 3, 1, 1, 0, '2000-01-01', true),
  ('2198', '1009', 'Gift card 10', 1000, 1, 3, 4, 1, 1, 0, '2000-01-01', true),
  ('2197', '1010', 'Phone credit 5', 500, 1, 3, 4, 1, 1, 0, '2000-01-01', true),
  ('2500000000003', '2500000000003', 'Lunch menu', 278, 1, 2, 3, 1, 1, 0, '2000-01-01', true);
UPDATE elvispos.barcode_price_new SET bl_online_item = true WHERE sz_barcode IN ('2199', '2198', '2197'); -- confirmed online (activated on the EFT terminal) at payment
-- combo item 2500000000003 (its internal code is its barcode, under which the receipt prints its parts; in Fresh food, which no
-- promotion of the PIM stand-in discounts): Pasta 500g and Milk 1l, sold in n0_sequence order
INSERT INTO services.sales_bridge (n0_company_id, sz_combo_item_id, sz_description, bl_ignore_promo_engine) VALUES (1, '2500000000003', 'Lunch menu', true);
INSERT INTO services.sales_bridge_details (n0_sales_bridge_id, n0_sequence, n0_bridge_type_id, sz_code, sz_description, n0_amount, n0_department_id, n0_vat_tax_rate_id)
SELECT s.n0_id, v.* FROM services.sales_bridge s, (VALUES (1, 1, '8001234567897', 'Pasta 500g', 129, 1, 2), (2, 1, '8001234567910', 'Milk 1l', 149, 2, 3)) v
  WHERE s.sz_combo_item_id = '2500000000003';
INSERT INTO elvispos.article_barcodes SELECT n0_company_id, n0_logo_id, n0_store_id, sz_barcode FROM elvispos.barcode_price_new;
INSERT INTO public.tender_type VALUES (1, 'CASH'), (2, 'CCARD'), (3, 'MANEFT'), (4, 'GIFTCARD'), (5, 'SATISPAY'), (6, 'CASHMANAGEMENT'), (7, 'CASHMOBILE'), (8, 'DIGITALCOUPON'), (9, 'RETURN_VOUCHER'),
  (10, 'EURECART_ORDER_CLOSE');
INSERT INTO public.tender (n0_id, n0_tender_no, n0_tender_type, n0_company_id, n0_logo_id, n0_store_id, sz_default_descr, n0_msg_id, n0_currency_id,
  n0_tender_order, n0_tender_id_to_log, n0_denom_type, n2_max_amount, n2_max_change, sz_image, bl_active, bl_is_cash, bl_change_allowed,
  bl_open_drawer, bl_apply_rounding, bl_auto_invoice, bl_check_drawer, bl_force_amount_entry, bl_input_not_allowed, bl_inp_not_allowed,
  bl_loan_allowed, bl_non_mixable, bl_view_for_declaration, n0_rt_payment_id, n0_rt_notpaid_subtype_id, n0_rt_kind_of_sale_id) VALUES
  (1, 1, 1, 1, 1, NULL, 'Cash', 0, 1, 1, 1, 0, 100000, 100000, 'cash.png', true, true, true, true, true, false, true, false, false, false, true, false, true, 0, 0, 0),
  (2, 2, 2, 1, 1, NULL, 'Card', 0, 1, 2, 2, 0, 500000, 0, 'card.png', true, false, false, false, false, false, false, false, false, false, false, false, true, 2, 0, 0),
  (3, 3, 7, 1, 1, NULL, 'Prepaid card', 0, 1, 3, 3, 0, 500000, 0, 'card.png', true, false, false, false, false, false, false, false, false, false, false, false, true, 2, 0, 0),
  (4, 4, 6, 1, 1, NULL, 'Cash (Glory)', 0, 1, 4, 4, 0, 100000, 100000, 'cash.png', false, true, true, false, true, false, false, false, false, false, true, false, true, 0, 0, 0),
  (5, 5, 8, 1, 1, NULL, 'Digital coupon', 0, 1, 5, 5, 0, 500000, 0, 'coupon.png', false, false, false, false, false, false, false, false, false, false, false, false, false, 0, 0, 0),
  (6, 6, 9, 1, 1, NULL, 'Return voucher', 0, 1, 6, 6, 0, 500000, 0, 'coupon.png', true, false, false, false, false, false, false, false, false, false, false, false, false, 0, 0, 0),
  (7, 7, 10, 1, 1, NULL, 'E-commerce order', 0, 1, 7, 7, 0, 500000, 0, 'ecommerce.png', false, false, false, false, false, false, false, false, false, false, false, false, false, 2, 0, 0);
-- opt-in tenders (off: bl_active false, dt_deleted set): 4 with the Glory opt-in, 5 with the digital coupons, 7 with EureCart orders
UPDATE public.tender SET dt_deleted = now() WHERE NOT bl_active;
INSERT INTO system.accountability_parms VALUES (false, false, false, 1, 0, 1, 0, 0, 1, 0);
-- paid in / paid out accounts (PaidInOut), each sold as its item
INSERT INTO system.paid_in_out_descr (sz_type) VALUES ('IN'), ('OUT');
INSERT INTO system.paid_in_out_acc (sz_account, sz_descr, n0_company_id, n0_logo_id, n0_store_id, n0_record_type, sz_default_item_code,
  sz_default_item_descr, n0_vat_id, n0_dept_id, bl_active)
SELECT v.a, v.d, 1, 1, 1, t.n0_id, v.c, v.i, 4, 1, true FROM (VALUES ('100', 'Cash deposit', 'IN', '900001', 'Paid in'),
  ('200', 'Petty expenses', 'OUT', '900002', 'Paid out')) v(a, d, t, c, i) JOIN system.paid_in_out_descr t ON t.sz_type = v.t;
-- input masks (system.maint_def, read by TmpFieldList.query): a label "--text" is shown as is, a number is a message
-- id. cash_manager, the mask of the declarations, cash count, loan, pickup and fund: the cash counted by
-- denomination (n0_hidden_value, cents), all into field tender_val_1 (Accountability puts the cash tender's id there)
INSERT INTO system.maint_def (maint_name, id, n0_field_order, dbfieldname, n0_label_id, type, mask, maxlen, minlen, required,
  n0_read_only, n0_label_id_after, n0_hidden_value, n0_hidden_field, n0_linked_field)
SELECT 'cash_manager', n, n, 'tender_val_1', '--' || l, 'int', '0', '3', '1', '0', 0, '--Total', c, 0, 0
FROM unnest('{500 EUR,200 EUR,100 EUR,50 EUR,20 EUR,10 EUR,5 EUR,2 EUR,1 EUR,0.50 EUR,0.20 EUR,0.10 EUR,0.05 EUR,0.02 EUR,0.01 EUR}'::text[],
  '{50000,20000,10000,5000,2000,1000,500,200,100,50,20,10,5,2,1}'::int[]) WITH ORDINALITY u(l, c, n);
-- the masks of the maintenance classes (zenvifen/*Mnt, Sam/*Mnt): their first field is the record's key; a select
-- field lists the rows (id, descr) of its query
INSERT INTO system.maint_def (maint_name, id, n0_field_order, dbfieldname, n0_label_id, type, mask, maxlen, minlen, required,
  n0_read_only, n0_hidden_field, n0_linked_field, datalistquery)
SELECT m, n, n, f, '--' || l, t, '0', CASE WHEN t = 'TEXTFIELD' OR t = 'PASSWORD' THEN '40' ELSE '9' END, '0', '0', r, 0, 0, q FROM (VALUES
  ('companies', 1, 'n0_company_id', 'Company id', 'NUMERIC', 1, NULL), ('companies', 2, 'sz_company_name', 'Name', 'TEXTFIELD', 0, NULL),
  ('companies', 3, 'sz_description', 'Description', 'TEXTFIELD', 0, NULL), ('companies', 4, 'sz_address', 'Address', 'TEXTFIELD', 0, NULL),
  ('logos', 1, 'n0_logo_id', 'Logo id', 'NUMERIC', 1, NULL), ('logos', 2, 'n0_company_id', 'Company id', 'NUMERIC', 0, NULL),
  ('logos', 3, 'sz_logo_name', 'Name', 'TEXTFIELD', 0, NULL), ('logos', 4, 'sz_vat_id', 'VAT number', 'TEXTFIELD', 0, NULL),
  ('logos', 5, 'sz_retail_type', 'Retail type', 'TEXTFIELD', 0, NULL),
  ('stores', 1, 'n0_store_id', 'Store id', 'NUMERIC', 1, NULL), ('stores', 2, 'n0_logo_id', 'Logo id', 'NUMERIC', 0, NULL),
  ('stores', 3, 'sz_description', 'Description', 'TEXTFIELD', 0, NULL), ('stores', 4, 'sz_city', 'City', 'TEXTFIELD', 0, NULL),
  ('stores', 5, 'sz_zipcode', 'Zip code', 'TEXTFIELD', 0, NULL), ('stores', 6, 'sz_region', 'Region', 'TEXTFIELD', 0, NULL),
  ('stores', 7, 'sz_country', 'Country', 'TEXTFIELD', 0, NULL), ('stores', 8, 'n0_language', 'Language', 'NUMERIC', 0, NULL),
  ('stores', 9, 'n0_log_store_number', 'Store number', 'NUMERIC', 0, NULL),
  ('stores', 10, 'n0_lookup_store_number', 'Lookup store number', 'NUMERIC', 0, NULL), ('stores', 11, 'sz_image', 'Image', 'TEXTFIELD', 0, NULL),
  ('devices', 1, 'n0_device_id', 'Device id', 'NUMERIC', 1, NULL), ('devices', 2, 'sz_description', 'Description', 'TEXTFIELD', 0, NULL),
  ('devices', 3, 'n0_store_dev_type', 'Device type', 'SELECTFIELD', 0,
   'SELECT n0_store_dev_type AS id, sz_device_name AS descr FROM system.store_device_types ORDER BY 1'),
  ('devices', 4, 'n0_store_id', 'Store id', 'NUMERIC', 0, NULL), ('devices', 5, 'n0_device_number', 'Device number', 'NUMERIC', 0, NULL),
  ('devices', 6, 'n0_xact_number', 'Transaction number', 'NUMERIC', 0, NULL), ('devices', 7, 'sz_jhim_ip', 'JHIM address', 'TEXTFIELD', 0, NULL),
  ('devices', 8, 'n0_jhim_port', 'JHIM port', 'NUMERIC', 0, NULL), ('devices', 9, 'sz_serial_number', 'Serial number', 'TEXTFIELD', 0, NULL),
  ('devices', 10, 'sz_image', 'Image', 'TEXTFIELD', 0, NULL),
  -- the fields OperatorMnt fills (loadUser) and on Add defaults (setMaintDefault); the operator number is the row's, from its sequence
  ('users', 1, 'sz_user_id', 'User id', 'TEXTFIELD', 0, NULL),
  ('users', 2, 'sz_password', 'Password', 'PASSWORD', 0, NULL), ('users', 3, 'sz_password', 'Password again', 'PASSWORD', 0, NULL),
  ('users', 4, 'sz_name', 'Name', 'TEXTFIELD', 0, NULL), ('users', 5, 'sz_fname', 'Family name', 'TEXTFIELD', 0, NULL),
  ('users', 6, 'n0_company_id', 'Company id', 'NUMERIC', 0, NULL), ('users', 7, 'n0_logo_id', 'Logo id', 'NUMERIC', 0, NULL),
  ('users', 8, 'n0_store_id', 'Store id', 'NUMERIC', 0, NULL), ('users', 9, 'n0_device_group_id', 'Device group', 'NUMERIC', 0, NULL),
  ('users', 10, 'n0_group_id', 'Function group', 'SELECTFIELD', 0,
   'SELECT n0_group_id AS id, sz_fgroup_descr AS descr FROM system.function_groups ORDER BY 1'),
  ('users', 11, 'n0_language', 'Language', 'NUMERIC', 0, NULL), ('users', 12, 'n0_session_timeout', 'Session timeout', 'NUMERIC', 0, NULL),
  ('users', 13, 'bl_initdecl_req', 'Initial declaration required', 'BOOLEAN', 0, NULL),
  ('users', 14, 'bl_closdecl_req', 'Closing declaration required', 'BOOLEAN', 0, NULL),
  -- the fields ItemMnt fills (loadItemData) and writes back, n0_id first (its UPDATE takes the first value as the id)
  ('item', 1, 'n0_id', 'Item id', 'NUMERIC', 1, NULL), ('item', 2, 'code', 'Barcode', 'TEXTFIELD', 0, NULL),
  ('item', 3, 'descr', 'Description', 'TEXTFIELD', 0, NULL), ('item', 4, 'price', 'Price', 'NUMERIC', 0, NULL),
  ('item', 5, 'dept', 'Department', 'SELECTFIELD', 0, 'SELECT n0_dept_id AS id, sz_default_descr AS descr FROM elvispos.departments ORDER BY 1'),
  ('item', 6, 'vatcode', 'VAT', 'SELECTFIELD', 0, 'SELECT n0_id AS id, sz_default_descr AS descr FROM elvispos.vat_tax_rates ORDER BY 1'),
  ('item', 7, 'n0_store_id', 'Store id (0 all)', 'NUMERIC', 0, NULL),
  ('tenderConstraints', 1, 'n0_company_id', 'Company id', 'NUMERIC', 0, NULL), ('tenderConstraints', 2, 'n0_logo_id', 'Logo id', 'NUMERIC', 0, NULL),
  ('tenderConstraints', 3, 'n0_store_id', 'Store id', 'NUMERIC', 0, NULL),
  ('tenderConstraints', 4, 'sz_code_type', 'Code type (ITEM, DEPT)', 'TEXTFIELD', 0, NULL),
  ('tenderConstraints', 5, 'sz_code', 'Item code or department', 'TEXTFIELD', 0, NULL),
  ('tenderConstraints', 6, 'n0_tender_no', 'Tender', 'SELECTFIELD', 0, 'SELECT n0_tender_no AS id, sz_default_descr AS descr FROM public.tender ORDER BY 1'),
  ('tenderConstraints', 7, 'sz_action', 'Action (NOTALLOWED, FORCE)', 'TEXTFIELD', 0, NULL),
  ('account_parm', 1, 'n0_company_id', 'Company id', 'NUMERIC', 1, NULL), ('account_parm', 2, 'n0_logo_id', 'Logo id', 'NUMERIC', 1, NULL),
  ('account_parm', 3, 'n0_store_id', 'Store id', 'NUMERIC', 1, NULL), ('account_parm', 4, 'n0_mode_id', 'Mode', 'NUMERIC', 0, NULL),
  ('account_parm', 5, 'bl_24h', '24 hours', 'BOOLEAN', 0, NULL), ('account_parm', 6, 'n0_hour', 'Closing hour', 'NUMERIC', 0, NULL),
  ('account_parm', 7, 'n0_minutes', 'Closing minutes', 'NUMERIC', 0, NULL), ('account_parm', 8, 'bl_auto_id', 'Automatic init. declaration', 'BOOLEAN', 0, NULL),
  ('account_parm', 9, 'bl_auto_cd', 'Automatic closing declaration', 'BOOLEAN', 0, NULL),
  ('account_parm', 10, 'n2_auto_id_value', 'Automatic init. amount', 'NUMERIC', 0, NULL)
) v(m, n, f, l, t, r, q);

-- 7. a customer with a loyalty card and an e-mail address, a voucher
INSERT INTO customers.main_customer (n0_id, n0_customer_id, n0_company_id, n0_customer_type_id, sz_first_name, sz_last_name, sz_tax_code, n0_custom_vat_id, bl_active)
  VALUES (1, 1, 1, 1, 'Mario', 'Rossi', 'RSSMRA80A01F205X', 0, true);
INSERT INTO services.loyalty (n0_id, n0_customer_id, n0_loyalty_id, n0_home_store_id, sz_code, sz_status, otp_read, otp_write) VALUES (1, 1, 1, 1, '2900000000018', 'A', 0, 0);
INSERT INTO customers.addresses (n0_customer_id, n0_address_type, sz_route, sz_postal_code, sz_area_level_2, sz_area_level_3) VALUES (1, 1, 'Via Verdi 3', '20121', 'Milano', 'MI');
INSERT INTO customers.contacts (n0_customer_id, n0_contact_type, sz_contact, bl_preferred) VALUES (1, 4, 'mario.rossi@mail.example', true);
INSERT INTO services.voucher (n0_id, sz_code, sz_voucher_type, n0_company_id, n0_logo_id, n0_issuer_store_id, n0_status, dt_valid_from, dt_valid_to, jvalues, otp_read, otp_write)
  VALUES (1, 'V0001', 'AMOUNT', 1, 1, 1, 0, '2000-01-01', '2100-01-01', '{"amount":500}', 0, 0);
-- the points counter PUNTI of DiTech cards: its initiative, with a points action (reward 311) in store 1
INSERT INTO promodef.initiative (n0_id, n0_company_id, n0_logo_id, sz_description, sz_host_id) VALUES (1, 1, 1, 'Points', 'PUNTI');
INSERT INTO promodef.action (n0_id, n0_company_id, n0_logo_id, n0_store_id, n0_initiative_id, n0_reward_id, n0_reward_value, n0_status_id, bl_active, sz_description, sz_host_id)
  VALUES (1, 1, 1, 1, 1, 311, 1, 100, true, 'PUNTI-Points', 'PUNTI-1');
-- the discount type of each reward of the PIM stand-in's promotions (HandlePromo.getDiscountTypeFromDb): the money
-- discount 309, and the digital coupons issued (319) and redeemed (322), which are counts, no money discount
INSERT INTO promodef.reward (n0_id, sz_description) VALUES (309, 'PERC_OFF'), (319, 'ASK_DIGITAL_COUPON'), (322, 'REDEEM_DIGITAL_COUPON');

-- 8. YB named statements (component SERVER), called with DbAccessByNick "<entity>.<operation>"; :<name> is a parameter
INSERT INTO system.db_entities VALUES ('Plu', 'Plu', NULL), ('Dept', 'Dept', NULL), ('Customer', 'Customer', NULL), ('Cservices', 'Cservices', NULL),
  ('Store', 'Store', NULL), ('ReceiptPdf', 'ReceiptPdf', NULL), ('DiTech', 'DiTech', NULL);
INSERT INTO system.db_operations (n0_op_id, sz_entity_name, sz_op_name, sz_op_nick, sz_component_name, sz_type_name, n0_db_connection, sz_op_sql_code)
SELECT id, e, o, o, 'SERVER', t, c, replace(replace(q, '$PLU', 'b.sz_barcode AS code, b.sz_code AS internalcode, b.sz_default_descr AS descr,
 b.n0_price AS price, b.n0_vat_id AS vatcode, v.n0_vat_percentage::varchar AS vat, b.n0_dept_id::varchar AS dept,
 d.bl_discountable AS discountable, d.bl_ticket_payable AS ticket_payable, false AS pricereq, u.n0_decimals_amount > 0 AS weightflg,
 b.n0_unit_type, u.n0_decimals_amount AS n0_decimals, u.sz_unit, u.sz_default_descr AS sz_unit_descr, b.bl_online_item
 FROM elvispos.barcode_price_new b JOIN elvispos.departments d ON d.n0_dept_id = b.n0_dept_id AND d.n0_logo_id = b.n0_logo_id
 LEFT JOIN elvispos.vat_tax_rates v ON v.n0_id = b.n0_vat_id LEFT JOIN elvispos.barcode_price_unit u ON u.n0_id = b.n0_unit_type
 WHERE b.bl_active'), '$ARR', 'SELECT array_to_json(array_agg(row_to_json(t))) FROM') FROM (VALUES
 (1, 'Plu', 'NewPriceLookup', 'SELECT', 1, '$ARR (SELECT $PLU AND b.sz_barcode = :<sz_item_ref_no> AND b.n0_company_id = :<n0_company_id>
  AND b.n0_logo_id = :<n0_logo_id> AND b.n0_store_id IN (0, :<n0_store_number>) AND b.dt_available_from <= CAST(:<dt_date_from> AS timestamp)
  AND coalesce(b.dt_available_until, ''infinity'') > CAST(:<dt_date_to> AS timestamp) ORDER BY b.n0_store_id DESC LIMIT 1) t'),
 (2, 'Plu', 'IntCodePrcLkup', 'SELECT', 1, '$ARR (SELECT $PLU AND b.sz_code = :<sz_internal_code> AND b.n0_logo_id = :<n0_logo_id>
  AND b.n0_store_id IN (0, :<n0_store_number>) AND b.dt_available_from <= CAST(:<dt_date_from> AS timestamp)
  AND coalesce(b.dt_available_until, ''infinity'') > CAST(:<dt_date_to> AS timestamp) ORDER BY b.n0_store_id DESC LIMIT 1) t'),
 (3, 'Dept', 'departmentLookup', 'SELECT', 1, '$ARR (SELECT d.n0_dept_id::varchar AS code, d.sz_default_descr AS descr, 0 AS price,
  d.n0_dept_id::varchar AS dept, d.n0_prevalent_vat AS vatcode, v.n0_vat_percentage::varchar AS vat, true AS pricereq, true AS bl_department,
  d.bl_discountable AS discountable, d.bl_ticket_payable AS ticket_payable FROM elvispos.departments d
  LEFT JOIN elvispos.vat_tax_rates v ON v.n0_id = d.n0_prevalent_vat WHERE d.bl_active AND d.n0_dept_id = :<n0_department_no>
  AND d.n0_logo_id = :<logo_id> AND d.n0_company_id = :<company_id> AND d.n0_store_id IN (0, :<store_id>) ORDER BY d.n0_store_id DESC LIMIT 1) t'),
 (4, 'Plu', 'PluSearchByCode', 'SELECT', 1, '$ARR (SELECT $PLU AND b.sz_barcode LIKE :<pluCode> AND b.n0_store_id IN (0, :<pluStore>)
  AND b.n0_logo_id = :<pluLogo> AND b.n0_company_id = :<pluCompany> ORDER BY b.sz_barcode LIMIT 100) t'),
 (5, 'Plu', 'PluSearchByDescr', 'SELECT', 1, '$ARR (SELECT $PLU AND b.sz_default_descr ILIKE :<pluDescr> AND b.n0_store_id IN (0, :<pluStore>)
  AND b.n0_logo_id = :<pluLogo> AND b.n0_company_id = :<pluCompany> ORDER BY b.sz_default_descr LIMIT 100) t'),
 (6, 'Customer', 'customerLookup', 'SELECT', 1, '$ARR (SELECT c.n0_id, c.n0_customer_type_id, c.sz_company_name, c.sz_first_name, c.sz_last_name,
  c.sz_tax_code, c.sz_vat_number, c.bl_active, c.n0_custom_vat_id, (SELECT min(sz_code) FROM services.loyalty WHERE n0_customer_id = c.n0_id) AS sz_middle_name,
  (SELECT array_to_json(array_agg(row_to_json(l))) FROM (SELECT sz_code, sz_status
  FROM services.loyalty WHERE n0_customer_id = c.n0_id) l) AS loyalty, (SELECT array_to_json(array_agg(row_to_json(k)))
  FROM customers.contacts k WHERE k.n0_customer_id = c.n0_id) AS contacts FROM customers.main_customer c WHERE c.dt_deleted IS NULL
  AND c.n0_company_id = :<company_id> AND (c.n0_id = :<sz_customer_id> OR c.n0_id IN (SELECT n0_customer_id FROM services.loyalty
  WHERE sz_code IN (:<sz_id>, :<sz_id_1>, :<sz_id_2>, :<sz_id_3>)))) t'),
 (7, 'Cservices', 'loyaltyLookup', 'SELECT', 1, '$ARR (SELECT sz_code, sz_status, otp_read, otp_write FROM services.loyalty WHERE sz_code = :<code>) t'),
 (8, 'Cservices', 'voucherLookup', 'SELECT', 2, 'SELECT dt_valid_from, dt_valid_to, jvalues, otp_read, otp_write FROM services.voucher WHERE sz_code = :<code>'),
 (9, 'Cservices', 'giftcardLookup', 'SELECT', 2, 'SELECT otp_read, otp_write, n0_issuer_store_id, dt_valid_from, dt_valid_to, jvalues FROM services.giftcard WHERE sz_code = :<code>'),
 (10, 'Cservices', 'voucherSetOtp', 'UPDATE', 2, 'UPDATE services.voucher SET otp_read = :<otp> WHERE sz_code = :<code> RETURNING otp_read'),
 (11, 'Cservices', 'loyaltySetOtp', 'UPDATE', 2, 'UPDATE services.loyalty SET otp_read = :<otp> WHERE sz_code = :<code> RETURNING otp_read'),
 (12, 'Cservices', 'voucherHistory', 'MULTI_SELECT', 2, 'SELECT * FROM public.rdb_log_voucher WHERE sz_voucher_id = :<code> ORDER BY dt_time_stamp'),
 (13, 'Cservices', 'loyaltyHistory', 'MULTI_SELECT', 2, 'SELECT * FROM public.rdb_log_cust_account WHERE sz_account_no = :<code> ORDER BY dt_time_stamp'),
 (14, 'Cservices', 'giftcardHistory', 'MULTI_SELECT', 2, 'SELECT * FROM prepagate.rdb_log_prepcard WHERE sz_account_id = :<sz_code> ORDER BY dt_time_stamp'),
 -- a new price for one store: its own row of the item, made from the row of all stores (0) the first time
 (15, 'Plu', 'hotPriceUpdate', 'UPDATE', 1, 'WITH p AS (SELECT CAST(:<sz_barcode> AS varchar) AS c, CAST(:<n0_price> AS integer) AS pr,
  CAST(:<n0_store_id> AS integer) AS s), u AS (UPDATE elvispos.barcode_price_new b SET price = p.pr FROM p WHERE b.sz_barcode = p.c
  AND b.n0_store_id = p.s RETURNING b.sz_barcode), i AS (INSERT INTO elvispos.barcode_price_new (code, sz_code, descr, price,
  n0_unit_type, dept, vatcode, n0_company_id, n0_logo_id, n0_store_id, dt_available_from, dt_available_until, bl_active)
  SELECT b.sz_barcode, b.sz_code, b.sz_default_descr, p.pr, b.n0_unit_type, b.n0_dept_id, b.n0_vat_id, b.n0_company_id, b.n0_logo_id, p.s,
  b.dt_available_from, b.dt_available_until, b.bl_active FROM elvispos.barcode_price_new b, p WHERE b.sz_barcode = p.c AND b.n0_store_id = 0
  AND NOT EXISTS (SELECT 1 FROM u) RETURNING sz_barcode) SELECT sz_barcode FROM u UNION ALL SELECT sz_barcode FROM i'),
 (16, 'Store', 'storeOfLogo', 'SELECT', 1, '$ARR (SELECT n0_store_id, n0_logo_id, n0_language, sz_description, sz_country, sz_region, sz_city,
  sz_zipcode, n0_lookup_store_number, n0_log_store_number, sz_image, n0_nick, n0_nick_srch_code, n0_nick_srch_descr FROM system.store
  WHERE n0_logo_id = :<n0_logo_id> AND n0_store_id = :<n0_store_id>) t'),
 (17, 'ReceiptPdf', 'layout', 'SELECT', 1, '$ARR (SELECT sz_layout_name, sz_receipt_name, sz_logo_name, j_header, j_footer, j_salutation, j_loyalty
  FROM system.receipt_pdf_layout WHERE n0_id = :<layoutId>) t'),
 (18, 'ReceiptPdf', 'unsentEmails', 'SELECT', 1, '$ARR (SELECT * FROM public.rdb_log_email WHERE bl_send = false AND n0_store_id = :<n0_store_id>) t'),
 (19, 'ReceiptPdf', 'emailSent', 'MULTI_UPDATE', 1, 'UPDATE public.rdb_log_email SET bl_send = true, dt_time_sent = now() WHERE bl_send = false
  AND n0_store_id = :<n0_store_id> AND n0_terminal_no = :<n0_terminal_no> AND n0_xact_no = :<n0_xact_no>'),
 -- loyalty services: Sam.CustomerLookup takes the service from the name of the logo's n0_cust_query_nick (NULL: local customers)
 (20, 'DiTech', 'customerLookup', 'SELECT', 1, 'SELECT NULL FROM system.logos WHERE false'),
 (21, 'Customer', 'amacraiLookup', 'SELECT', 1, 'SELECT NULL FROM system.logos WHERE false'),
 (22, 'Customer', 'tradelinkLookup', 'SELECT', 1, 'SELECT NULL FROM system.logos WHERE false')
) v(id, e, o, t, c, q);
SELECT setval('system.db_operations_n0_op_id_seq', 100);

-- 9. messages, language 1 (texts from the names in zenvifen.MsgConstants; 9xxxx are the seed's own)
INSERT INTO system.msg (n0_id, n0_language, sz_message) SELECT id, 1, m FROM (VALUES
 (90001, 'Cashiers'), (90002, 'Supervisors'), (90100, 'Functions'), (90101, 'Initial declaration'), (90102, 'Paid in'),
 (90103, 'Paid out'), (90104, 'Closing declaration'), (90105, 'Item search'), (90106, 'Balance report'), (90107, 'Void item'),
 (90601, 'Password too short'), (90602, 'Password needs a capital letter'), (90603, 'Password needs letters and digits'),
 (90604, 'Password needs a non-letter'), (90605, 'Passwords differ'),
 (90201, 'VAT 22%'), (90202, 'VAT 10%'), (90203, 'VAT 4%'), (90204, 'VAT exempt'), (90205, 'VAT 15%'), (90301, 'Grocery'), (90302, 'Fresh food'), (90303, 'Household'), (90343, 'Kiosk'),
 (1, 'Total'), (2, 'Change'), (3, 'Cash'), (4, 'Items'), (5, 'Operator'), (6, 'Customer'), (7, 'Item code'), (8, 'Descr'),
 (9, 'Price'), (10, 'Discount'), (11, 'Void'), (12, 'Return'), (13, 'Welcome'), (14, 'Your id'), (15, 'Quantity'),
 (16, 'Susp res'), (17, 'Pause'), (18, 'Clock in'), (19, 'Clock out'), (20, 'Password'), (21, 'Cancel'),
 (22, 'Send email receipt'), (23, 'Reprint last'), (24, 'Logout'), (25, 'Tender list'), (26, 'Tot xact'), (27, 'Balance due'),
 (28, 'Back'), (29, 'Itm not found'), (30, 'Ok'), (31, 'Warning'), (32, 'Log off not alwd'), (33, 'Item not found'),
 (34, 'Enter prc'), (35, 'Enter qty'), (36, 'Enter reason'), (37, 'Are u sure'), (38, 'Void item'), (39, 'Confirm void item'),
 (40, 'Close drw'), (41, 'Xact compl'), (42, 'Log in'), (43, 'Eot'), (44, 'Xact'), (45, 'Complete and tot'), (46, 'Cm info'),
 (47, 'Cm deposited'), (48, 'Cm status ok'), (49, 'Cm abort op'), (50, 'M4m mob'), (51, 'Wait auth'), (52, 'Eft payment'),
 (53, 'Wait eft auth'), (54, 'Eft result'), (55, 'Not autorized'), (56, 'Cust not found'), (57, 'Basic points'),
 (58, 'Earned points'), (59, 'Nick'), (60, 'Suspended'), (61, 'Store'), (62, 'Pos'), (63, 'Ret from store'), (64, 'Ret orig pos'),
 (65, 'Ret orig xact'), (66, 'Ret confirm title'), (67, 'Ret confirm text'), (68, 'Change pw'), (69, 'Enter new pw'),
 (70, 'Conf void all'), (71, 'Online return'), (72, 'Enter ori store'), (73, 'Warn no cust'), (74, 'Last xact printed'),
 (75, 'Confirm susp'), (76, 'Susp xact list'), (77, 'Found'), (78, 'Xacts'), (79, 'Select xact 2 resume'), (80, 'Confirm resume'),
 (81, 'No susp found'), (82, 'Back 2 sale not alw'), (83, 'Void tnd first'), (84, 'Void tnd'), (85, 'Conf void tnd'),
 (86, 'Mob pay not alw'), (87, 'No nick'), (88, 'Amt pay'), (89, 'Enter amount'), (90, 'Cm close and call'), (91, 'Cm err solved'),
 (92, 'Cm deposit ok'), (93, 'Cm aborted repay'), (94, 'Cm deposited'), (95, 'Cm cash back start'), (96, 'Cm cash back complete'),
 (97, 'Cm deposit complete'), (98, 'Cm repay complete'), (99, '10x bye'), (100, 'Your online rcpt'), (101, 'Jhim status'),
 (102, 'Jhim busy'), (103, 'Invalid pw'), (104, 'Exit pause'), (105, 'Man disc'), (106, 'Enter perc off'),
 (107, 'Pw success change'), (108, 'Reenter pw'), (109, 'Clockin'), (110, 'Clockout'), (111, 'Clockin success'),
 (112, 'Clockout success'), (113, 'Search x code'), (114, 'Search date'), (115, 'Search opid'), (116, 'Search n item'),
 (117, 'Search total'), (118, 'Search no x found'), (119, 'Search i code'), (120, 'Search i descr'), (121, 'Search i price'),
 (122, 'Search s store'), (123, 'Search s descr'), (124, 'Search s country'), (125, 'Search s city'), (126, 'Search s id'),
 (127, 'Dev selection'), (128, 'Pls select device'), (129, 'Err upd xact'), (130, 'Search cust id'), (131, 'Search cust name'),
 (132, 'Search cust fname'), (133, 'Pls select cust'), (134, 'Cust code name'), (135, 'Itm code descr'), (136, 'Dept code descr'),
 (137, 'Select store'), (138, 'Select xact id tot'), (139, 'Neg xact not allowed'), (140, 'Disc too high'),
 (141, 'Neg price not allw'), (142, 'Invalid qty'), (143, 'Pls select add cust'), (144, 'Sales by dept'),
 (145, 'Reset d cashcount'), (146, 'Ru sure'), (147, 'Func not active'), (148, 'Deposit info'), (149, 'Dep validate only'),
 (150, 'Dep ent2deposit'), (151, 'Dep disabled'), (152, 'Loy points'), (153, 'Itm disc'), (154, 'Tot disc'),
 (155, 'Loy and promo'), (156, 'Pls select function'), (162, 'Subtotal'), (163, 'Add'), (164, 'Update'), (165, 'Delete'),
 (166, 'Ok del'), (167, 'Ok add'), (168, 'User list inq'), (169, 'Place h name'), (170, 'Func list inq'), (171, 'Place h group'),
 (172, 'Select usr to del'), (173, 'Select usr to upd'), (174, 'Err add user'), (175, 'Err del user'), (176, 'Del user'),
 (177, 'User name'), (178, 'User fname'), (179, 'User id'), (180, 'User group'), (181, 'Fun group id'), (182, 'Fun group descr'),
 (183, 'Ej'), (184, 'Xact'), (185, 'Back to journal'), (186, 'New bag'), (187, 'New bag id'), (188, 'Bag'), (189, 'Bag removed'),
 (190, 'Bag replaced'), (191, 'Remove bag'), (192, 'Insert new bag'), (193, 'Bag removal'), (194, 'Confirm bag out'),
 (195, 'Confirm bag in'), (196, 'Start d'), (197, 'Stop d'), (198, 'D diabled'), (199, 'D user'), (200, 'D tot pcs'),
 (201, 'D saldo'), (202, 'D denom'), (203, 'D nbr pcs'), (204, 'D total'), (205, 'D date'), (206, 'D user id'), (207, 'D action'),
 (208, 'D amount'), (209, 'D refresh'), (210, 'D refreshing'), (211, 'D from'), (212, 'D to'), (213, 'D resta'), (214, 'D t pcs'),
 (215, 'Tonto id'), (216, 'Tonto'), (222, 'Delete'), (223, 'Add'), (224, 'Print'), (298, 'No'), (299, 'Yes'),
 (371, 'Balancedue cd'), (532, 'Default dept'), (600, 'Mng auth title'), (601, 'Please wait'), (602, 'Chg price not auth'),
 (603, 'Auth price is'), (604, 'Price chg req'), (605, 'Scanned price'), (700, 'Email service'), (701, 'Email sent at'),
 (800, 'Mnt table id'), (805, 'Mnt table descr'), (809, 'Mnt table seats'), (811, 'Mnt tables'), (812, 'Ph tables'),
 (813, 'Mnt table err'), (819, 'Cash fund'), (870, 'Mnt rest items title'), (871, 'Mnt rest hdr itemid'),
 (872, 'Mnt rest ph itemcode'), (873, 'Mnt rest hdr store'), (874, 'Mnt rest hdr active'), (875, 'Mnt item descr'),
 (876, 'Err add rest item'), (877, 'Mnt rest menu title'), (878, 'Mnt rest hdr menu'), (879, 'Mnt rest hdr itemnum'),
 (880, 'Mnt rest item active'), (881, 'Mnt rest item not active'), (882, 'Mnt rest item status'), (900, 'Menu def mnt title'),
 (901, 'Menu def hdr id'), (902, 'Menu def hdr descr'), (903, 'Menu def placeh descr'), (950, 'Rest room mnt title'),
 (951, 'Rest room hdr id'), (952, 'Rest room hdr descr'), (953, 'Rest room placeh descr'), (958, 'Item maintenance'),
 (1002, 'Item count'), (1012, 'Pairing code'), (1100, 'Comanda order title'), (1101, 'Comanda transmitted'),
 (1102, 'Comanda room'), (1103, 'Comanda table'), (1104, 'Comanda free variant'), (1105, 'Comanda item'),
 (1106, 'Requested variant'), (1107, 'Comanda xact'), (1108, 'Comanda time'), (1109, 'Variant title'), (1110, 'Comanda complete'),
 (1111, 'Comanda executed by'), (1112, 'Main course'), (1113, 'Following dish'), (1114, 'Kitchen printers'),
 (1115, 'Prt not possible offline'), (1116, 'Fmt k printer offline'), (1117, 'Try another printer'),
 (1118, 'Found another printer'), (1119, 'Ok to print on this'), (1120, 'No associated printers'), (1121, 'No printers defined'),
 (1122, 'Connecting to printers'), (1123, 'Warning printer offline'), (1124, 'Select free table'), (1125, 'Table number label'),
 (1126, 'Set number of seats title'), (1127, 'Number of seats label'), (1128, 'Served table'), (1129, 'Table not valid'),
 (1130, 'Seats number not valid'), (1131, 'Table already in use'), (1132, 'Vk label void'), (1133, 'Vk label discount'),
 (1134, 'Vk label variant'), (1135, 'Vk label course up'), (1136, 'Vk label course down'), (1137, 'Vk label back'),
 (1138, 'Vk label enter'), (1139, 'Vk label delete'), (1140, 'Vk label back space'), (1141, 'Vk label perc disc'),
 (1151, 'Void item title'), (1152, 'Code to void'), (1153, 'Code to void not found'), (1154, 'Code to void label'),
 (1155, 'Code not inside receipt'), (1161, 'Eod store report title'), (1162, 'Eod oper report title'),
 (1163, 'Eod rep no movements'), (1164, 'Eod rep executed by'), (1165, 'Eod rep tender type'), (1166, 'Eod rep initial value'),
 (1167, 'Eod rep deposits'), (1168, 'Eod rep pickups'), (1169, 'Eod rep daily sales'), (1170, 'Eod rep theoretic amt'),
 (1171, 'Eod rep closing decl'), (1172, 'Eod rep overunder'), (1173, 'Eod rep total'), (1174, 'Eod rep time slot'),
 (1175, 'Eod rep hour sales'), (1176, 'Eod rep customers'), (1177, 'Eod rep items sold'), (1178, 'Eod rep fname prefix'),
 (1179, 'Eod rep dialog title'), (2020, 'Payback card:'), (2021, ''), (2022, ''), (2023, ''),
 (2024, ''), (2025, ''), (2026, ''), (2027, ''), (2028, ''), (2029, ''),
 (2030, ''), (3040, 'Operator maintenance'), (3046, 'Cash count'), (3048, 'Cash loan'), (3049, 'Cash pickup'),
 (3050, 'Closing declaration'), (3051, 'Tender transfer'), (3052, 'Paid in'), (3053, 'Paid out'), (3062, 'Initial declaration'),
 (3064, 'Operation complete'), (3070, 'Tender constraint'), (3071, 'Deleted'), (3072, 'Tender constraint not saved'), (3073, 'Modified'),
 (3074, 'User profiles'), (3077, 'Store maintenance'), (3107, 'Op period not open'), (3108, 'Store period not open'),
 (3109, 'Mnt acc parms title'), (3120, 'Close period proc title'), (3121, 'Hdr closing step'), (3122, 'Hdr step id'),
 (3123, 'Hdr step description'), (3124, 'Hdr step status'), (3125, 'Hdr step dependance'), (3126, 'Cp proc period not open'),
 (3127, 'Cp title refresh'), (3128, 'No step planned'), (3129, 'Close period areusure'), (3140, 'Open period title'),
 (3141, 'Open period success'), (3142, 'Open period areusure'), (3143, 'Period already open'), (3144, 'Still open title'),
 (3145, 'Search placeh'), (3146, 'User id'), (3147, 'User name'), (3148, 'User family name'), (3149, 'Period open'),
 (3193, 'Mnt monitor'), (3194, 'Mnt start'), (3195, 'Mnt save'), (3196, 'Mnt upd'), (3197, 'Mnt del'), (3198, 'Mnt add'),
 (3199, 'Mnt exit'), (3200, 'Sysadmin'), (3201, 'Itmgrp'), (3202, 'Dptgrp'), (3203, 'Basket'), (3204, 'Itmgrp placeh'),
 (3205, 'Dptgrp placeh'), (3206, 'Basket placeh'), (3207, 'Itmgrp hd id'), (3208, 'Dptgrp hd id'), (3209, 'Basket hd id'),
 (3210, 'Itmgrp hd descr'), (3211, 'Dptgrp hd descr'), (3212, 'Basket hd descr'), (3213, 'Itmgrp mnt'), (3214, 'Dptgrp mnt'),
 (3215, 'Basket mnt'), (3216, 'Select from'), (3217, 'Elements'), (3218, 'Elem in the grp'), (3219, 'Err ins upd grp'),
 (3220, 'Ins upd grp'), (3231, 'Tnd constr title'), (3232, 'Tndc code type'), (3233, 'Tndc code'), (3234, 'Tndc payment'),
 (3235, 'Tndc action'), (3236, 'Tnd constr list'), (3300, 'Order number'), (3301, 'Btn lbl recall'), (3320, 'Btn lbl sell'),
 (3321, 'Vel code title'), (3322, 'Vel code ph'), (3323, 'Vel code id'), (3324, 'Vel code type'), (3325, 'Vel code descr'),
 (3326, 'Vel code def'), (3327, 'Vel code devid'), (3330, 'Vel code ins err'), (10088, 'Tax code / VAT number'),
 (10160, 'Title promotion list'), (10161, 'Ph promotion id'), (10162, 'Promo priority'), (10163, 'Promo code'),
 (10164, 'Promo description'), (10165, 'Promo reward'), (10166, 'Promo status'), (10201, 'Itemfilter title'), (50000, 'Cancel'),
 (50001, 'Confrm cancel'), (50002, 'Tickt sale'), (50003, 'Dur tickt sale'), (50004, 'Limit for payment'),
 (50005, 'Limit for payment reached'), (50006, 'Not input'), (50007, 'Payment in not allowed'), (50008, 'Excessive amount'),
 (50009, 'Not allow remainder'), (50010, 'Payment not allowed'), (50011, 'Choose other form pay'), (50012, 'Mandatory amount'),
 (50013, 'Enter choose payment'), (50014, 'Rest not allowed'), (50015, 'Enter not exced amount'), (50016, 'Amount exced limit'),
 (50017, 'Payment form limit'), (50018, 'Fcc glory'), (50019, 'Glory restart'), (50020, 'Unauthorized request'),
 (50021, 'Printer not found'), (50022, 'Printer question'), (50023, 'Closing transaction'), (50024, 'Pay remaining items'),
 (50025, 'Shopping alrdy paid online'), (50026, 'Successflly handed over'), (50027, 'Negative transaction'),
 (50028, 'Print return voucher'), (50029, 'Forcing weight'), (50030, 'Confrm last item weight'), (50031, 'Supervisor mode'),
 (50032, 'Take station ctrl'), (50033, 'Authorization request for'), (50034, 'Request by'), (50035, 'Query result'),
 (50036, 'Sales voucher'), (50037, 'Warning sales voucher'), (50038, 'Error retrive last voucher'), (50039, 'Closing declaration'),
 (50040, 'Client selection'), (50041, 'Wrong selection'), (50042, 'Bill'), (50043, 'Cf piva not present'),
 (50044, 'Data maintenance center'), (50045, 'Unhandled action'), (50046, 'Receipt bill'), (50047, 'Receipt not found'),
 (50048, 'Error checking bill history'), (50049, 'Sales receipt'), (50050, 'New gnrc input hndlig'),
 (50051, 'Cllbck field is null'), (50052, 'Unhandled cllbck'), (50053, 'Giftcrd management'),
 (50054, 'Function unavailable offline'), (50055, 'Giftcrd'), (50056, 'Crrnt euro balance'), (50057, 'Giftcrd not found'),
 (50058, 'Insufficent credit'), (50059, 'Print'), (50060, 'Saved in file'), (50061, 'Print error'), (50062, 'Op not allowed'),
 (50063, 'With currnt transaction'), (50064, 'Email service'), (50065, 'Email sent to'), (50066, 'Prceed payment or cancll'),
 (50067, 'Order from e commerce'), (50068, 'Accepted order'), (50069, 'Suspend transaction'), (50070, 'Daily closing'),
 (50071, 'Z read question'), (50072, 'Cash mngmnt not configured'), (50073, 'Frm of paymnt not supported'),
 (50074, 'Choose another payment frm'), (50075, 'Insert bancomat'), (50076, 'Or credit card'), (50077, 'Authorized'),
 (50078, 'Canc rqst not successful'), (50079, 'Prss key to go back'), (50080, 'Sold items'), (50081, 'Transaction total'),
 (50082, 'Suspended transaction'), (50083, 'Payment'), (50085, 'Daily tax total request'), (50086, 'Please wait'), (50087, 'None'),
 (50088, 'Tax closing num request'), (50089, 'Fiscal tot'), (50090, 'Serial num request'), (50091, 'Closing'),
 (50092, 'Tax receipts request'), (50093, 'No tax receipts request'), (50094, 'Fiscal closure request z'),
 (50095, 'Fiscal closure performed'), (50096, 'Prss key conclude'), (50097, 'Printer comunication error'),
 (50098, 'Printer on off'), (50099, 'Press ok retry'), (50100, 'Error during zread print'), (50101, 'Print control'),
 (50102, 'Not allowed function'), (50103, 'Permit only function home delivery'),
 (50104, 'Function available after order recovery'), (50105, 'Funct not allowed payment alrd made'), (50106, 'Enter voucher code'),
 (50107, 'Voucher code'), (50108, 'Code not valid'), (50109, 'The code'), (50110, 'Not coupon'), (50111, 'Sale not allowed'),
 (50112, 'Additional information'), (50113, 'No additional information'), (50114, 'For article'), (50115, 'No cash delivery'),
 (50116, 'Original transaction'), (50117, 'Terminal'), (50118, 'Operator'), (50119, 'Total'), (50120, 'Deposited'),
 (50121, 'Error contact main crate'), (50122, 'Money estimate impossible'), (50123, 'Estimate money rend'), (50124, 'Euro'),
 (50125, 'Partial cancellation'), (50126, 'How mny item want maintain'), (50127, 'Report wait'),
 (50128, 'The wait lasts want keep waiting'), (50129, 'System offline'), (50130, 'Wnt make initial statement though offline'),
 (50131, 'Seqr payment timeout'), (50132, 'Abort payment'), (50133, 'Print error'), (50134, 'Wnt reprint receipt'),
 (50135, 'Motivate render'), (50136, 'First choose reason then article'), (50137, 'Customers detail for return'),
 (50138, 'Insert name lastname'), (50139, 'Continue return procedure offline'), (50140, 'Return by receipt'),
 (50141, 'Insert original receipt barcode'), (50142, 'Srry required receipt was not found'), (50143, 'Remove bag from plate'),
 (50144, 'Weight detected'), (50145, 'Help'), (50146, 'Self shopping'), (50147, 'To get started'),
 (50148, 'Press the start button'), (50149, 'Start'), (50150, 'Put article on scale'), (50151, 'Wrap article'),
 (50152, 'Check balance item'), (50153, 'Confirm customers container'), (50154, 'Supervisor code to confirm'),
 (50155, 'Supervisor intervention'), (50156, 'Enter supervisor code'), (50157, 'Enter customer code'), (50158, 'E commerce order'),
 (50159, 'Enter order number'), (50160, 'Entering customer id'), (50161, 'Name lastname'), (50162, 'Customer data'),
 (50163, 'Enter gift code'), (50164, 'Gift card recharge'), (50165, 'Enter amount to load'), (50166, 'Thnx you for using'),
 (50167, 'His fidelity card'), (50168, 'Fidelity card saved you'), (50169, 'Wrong customer data'), (50170, 'Verify'),
 (50171, 'Name verify'), (50172, 'Lastname verify'), (50173, 'Verify piva or fiscal code not valid'), (50174, 'Cap verify'),
 (50175, 'Not valid'), (50176, 'City verify'), (50177, 'Address verify'), (50178, 'Sent'), (50179, 'Result'),
 (50180, 'Voucher processing error'), (50181, 'Thnk and goodbye'), (50182, 'Credit note'), (50183, 'Status'),
 (50184, 'Transaction'), (50185, 'In progress'), (50186, 'Elvis kitchen cash desk offline'),
 (50187, 'Kitchen paper printer exhausted'), (50188, 'Welcome'), (50189, 'Printer offline check status'),
 (50190, 'Fnsh paper roll or open cover'), (50191, 'Printer error'), (50192, 'Fiscal error'), (50193, 'Wait for printer align'),
 (50194, 'Continue'), (50195, 'Wait for printer reset'), (50196, 'First resolve printer problem bfr continue'),
 (50197, 'Select item to return'), (50198, 'Winepts error'), (50199, 'Remove article from plate'),
 (50200, 'Replace article on plate'), (50201, 'Insert card or name'), (50202, 'Insert code or descr'),
 (50203, 'Insert group number'), (50204, 'Insert item code'), (50205, 'Insert basket descr'), (50206, 'Insert departement code'),
 (50207, 'Insert stock number'), (50208, 'Insert tender number'), (50209, 'Insert cluster number'),
 (50210, 'Insert customer code'), (50211, 'Insert customer number'), (50212, 'Insert function name'), (50213, 'Basket id'),
 (50214, 'Insert group descr'), (50215, 'Group id'), (50216, 'Description'), (50217, 'Src for db function'),
 (50218, 'Function name'), (50219, 'Applies on'), (50220, 'Function status'), (50221, 'Stored period'), (50222, 'Movements'),
 (50223, 'Transaction type'), (50224, 'Amount'), (50225, 'Cash flow for tender'), (50226, 'Balance'), (50227, 'Store'),
 (50228, 'Select your item'), (50229, 'Item code'), (50230, 'Cannot be sold to quantity'), (50231, 'Review article to scanner'),
 (50232, 'Sale to quantity not allowed'), (50233, 'Error retrieving code'), (50234, 'Item not found'), (50235, 'Code'),
 (50236, 'Back'), (50238, 'Enter item details'), (50239, 'Units of measure with decimals'),
 (50240, 'Elvis crate error no transaction suspended'), (50241, 'Transaction details'), (50242, 'Hanging orders'),
 (50243, 'Select command to retrieve'), (50244, 'To request'), (50245, 'Fiscal receipt n'), (50246, 'Of'),
 (50247, 'Return receipt for'), (50248, 'The customer'), (50249, 'Crate'), (50250, 'Error recharge item'),
 (50251, 'Iva sale facilitated'), (50252, 'Percentage'), (50253, 'Yellow box is down'), (50254, 'Receipt available annex'),
 (50255, 'For customer'), (50256, 'Emitted by'), (50257, 'Validity from'), (50258, 'To'), (50259, 'Worth'),
 (50260, 'Percentage discount'), (50261, 'Value'), (50262, 'See you soon'), (50263, 'Discnt prmtion for every age'),
 (50264, 'Enter customer age'), (50265, 'Sale to department'), (50266, 'Department code'), (50267, 'Description'),
 (50268, 'Sell not allow while operator waiting'), (50269, 'Try to passing artcl again'),
 (50270, 'Sell by quantity not allwd sell individual'), (50271, 'Error'), (50272, 'Waiting to reconn'), (50273, 'One moment'),
 (50274, 'Receipt reprint sent'), (50275, 'Gift crd or artcl'), (50276, 'Do u want sell gift crd'),
 (50279, 'Free return transaction'), (50280, 'Returned artcl'), (50281, 'Select at least one artcl'),
 (50282, 'Function not possible'), (50283, 'Add article to menu'), (50284, 'Price'), (50285, 'Active'),
 (50286, 'Waiting printer rslt'), (50287, 'Receipt closing sent'), (50288, 'Please wait'), (50289, 'Withdrawn'),
 (50290, 'Round closure'), (50291, 'Cash withdrawn'), (50292, 'Cash paid'), (50293, 'Cashier'), (50294, 'Date and hour'),
 (50295, 'Store'), (50296, 'Responsible signature for collect'), (50297, 'Print invoice'), (50298, 'Waiting invoice data'),
 (50299, 'Busy payment station'), (50300, 'Pls wait station busy'), (50301, 'Try another payment station busy'),
 (50302, 'Understood'), (50303, 'Attention'), (50304, 'Payment method nt available'),
 (50305, 'Payment mthd not curr available choose another'), (50306, 'Total expenditure'), (50307, 'Please insert cash'),
 (50308, 'Return voucher'), (50309, 'Enter voucher code'), (50310, 'Canc request not success'), (50311, 'Press btn go bck'),
 (50312, 'Undefined elect payment'), (50313, 'Enter payback card code'), (50314, 'Invalid card code'),
 (50315, 'Check digit wrong'), (50316, 'Error number'), (50317, 'Unable get invoice num'), (50318, 'Waiting transaction init'),
 (50319, 'Please wait'), (50320, 'Delivered rest'), (50321, 'Pick up rest'), (50322, 'Glory inventory'),
 (50323, 'Request inventory submitted'), (50324, 'Request reboot submitted'), (50325, 'Request hardware reset submitted'),
 (50326, 'Reset request result'), (50327, 'Reboot request result'), (50328, 'Exception'), (50329, 'To be paid'),
 (50330, 'Cancel required'), (50331, 'Glory not available'), (50332, 'Cancel succeeded'), (50333, 'Cancel faild check machine'),
 (50334, 'Deposit completed'), (50335, 'Payment canceled'), (50336, 'Money not returned'), (50337, 'Glory state of error'),
 (50338, 'Glory error'), (50339, 'Delivered rest:'), (50340, 'Withdrawn money returned'), (50341, 'Input error'),
 (50342, 'Code entered not correct'), (50343, 'Split payment'), (50344, 'Undfnd split paymnt mthd'),
 (50345, 'Function not allowed'), (50346, 'Vat code not congruous as italian'),
 (50347, 'Do u wnt proceed to issue invoice foreign custm'), (50348, 'Verify invalid vat or tax code'),
 (50349, 'Warning service not active notify headqrt'), (50350, 'Error recovering customer'), (50351, 'Balance for store'),
 (50352, 'Machine reset'), (50353, 'Are u sure want reset'), (50354, 'Glory reset'), (50355, 'Cashier not available'),
 (50356, 'Scale lock'), (50357, 'Are u sure wnt block scale'), (50358, 'Scale unlock'), (50359, 'Are u sure wnt unlock scale'),
 (50360, 'Weight reset'), (50361, 'Are u sure wnt reset weight'), (50362, 'Return trans in progress'),
 (50363, 'Attention sale not allwd'), (50364, 'Void item'), (50365, 'Select one row'), (50366, 'Quantity'), (50367, 'Paid'),
 (50368, 'Cancel all replacement items'), (50369, 'Cancel'), (50370, 'Are u sure want free return'), (50371, 'Paid'),
 (50372, 'Totallabel'), (50373, 'Scparlante title'), (50374, 'Scparlante text'), (50375, 'Lottery title'), (50376, 'Lottery text'),
 (50377, 'Gift booking tite'), (50378, 'Gift booking text'), (50379, 'Gift withdrawal title'), (50380, 'Gift withdrawal text'),
 (50381, 'Downpayment title'), (50382, 'Downpayment text'), (50383, 'Downpayment2voucher title'),
 (50384, 'Downpayment2voucher text'), (50385, 'Current code'), (50386, 'Already inserted ok to replace'),
 (50387, 'Downpayment invalid amount'), (50865, 'Srry the receipt has all items refunded'), (51280, 'Return transaction by list'),
 (51281, 'Are u sure want return from trans'), (51282, 'How was customer experience'), (51283, 'Happy'), (51284, 'Normal'),
 (51285, 'Bad'), (51286, 'Price'), (51287, 'No operator with open period'), (51288, 'Customer address not defined'),
 (51289, 'Delivery time not defined'), (51300, 'Error'), (51301, 'Blocked card'), (51302, 'Points'), (51303, 'Spent points'),
 (51304, 'Booked points'), (51305, 'Visits'), (51306, 'Total purchases'), (51307, 'Available balance'), (51308, 'Credit limit'),
 (51309, 'Card details'), (51310, 'Available points'), (51311, 'Error'), (51312, 'Pass loyalty card'),
 (51313, 'Dont have enough points'), (51314, 'Want pay cash contibution'), (51315, 'For reward'), (51316, 'Reward booking'),
 (51317, 'Direct reward withdrawal'), (51318, 'How many rewards'), (51319, 'Value not valid'),
 (51320, 'Want receipt sent by email'), (51321, 'Insert email to send receipt'), (51322, 'Payment with points'),
 (51323, 'Credit payment'), (51324, 'Want pay expense of'), (51325, 'Total'), (51326, 'Of vat'), (51327, 'Change'),
 (51328, 'Points earned'), (51329, 'Receipt online'), (51330, 'Body'), (51331, 'Void'), (51332, 'Confirm'), (51333, 'Crono'),
 (51334, 'Category'), (51335, 'Payment'), (51336, 'Best selling item'), (51337, 'Cart'), (51338, 'Cart size'),
 (51339, 'Empty cart'), (51340, 'Receipt total'), (51341, 'To pay'), (51342, 'Tender available'), (51343, 'Tender performed'),
 (51344, 'Euro with'), (51345, 'Departments'), (51346, 'Search'), (51347, 'Credit balance of crd'), (51348, 'Payment not allowed'),
 (51349, 'No customer insert'), (51350, 'No conversion defined'), (51351, 'No enough points'), (51352, 'Credit limit exceeded'),
 (51353, 'Sub total'), (51354, 'Review'), (51355, 'Funtions'), (51357, 'Value discount'), (51358, 'Percentage discount'),
 (51359, 'Force price'), (51360, 'Item code'), (51361, 'Internal code'), (51362, 'Voucher online'), (51363, 'Email voucher body'),
 (51364, 'Card in quarantine'), (51365, 'Not found'), (51366, 'Invoice address not defined'), (51367, 'Address not defined'),
 (51368, 'Available amount euro'), (51369, 'Drawer check'), (51370, 'Cash limit exceeded'), (51371, 'Congratulation'),
 (51372, 'Enogh ptns for cash'), (51373, 'Insrt customer for billing'), (51374, 'Pass customer card'),
 (51375, 'Entered price exceeds limit threshold'), (51376, 'No order to close'), (51377, 'Returned by receipt'),
 (51378, 'Code entered'), (51379, 'Not valid'), (51380, 'Amount over limit'), (51381, 'Max amount for'), (51382, 'Price override'),
 (51383, 'Warning insert price in cents without comma'), (51384, 'Online invoice'), (51385, 'Online invoice body'),
 (51386, 'More conventions than covered'), (51387, 'More discounts than covered'), (51388, 'More vouchers than covered'),
 (51389, 'Select reason code'), (51390, 'Available points'), (51391, 'Fiscal code'), (51392, 'Discount'), (51393, 'Return'),
 (51394, 'Sub total'), (51395, 'Overall total'), (51396, 'Vat'), (51397, 'Receipt total'), (51398, 'Change'),
 (51399, 'Sell transaction in progress'), (51400, 'Attention change not allowed'), (51401, 'Machine initialization'),
 (51402, 'Cash desk not available'), (51403, 'Press start or pass article'), (51404, 'Start shopping'),
 (51405, 'Pass article or finish and pay'), (51406, 'Empty bag area'), (51407, 'Remove all items from bag area'),
 (51408, 'Position bag correctly'), (51409, 'Call operator'), (51410, 'Wait supervisor for remove article'),
 (51411, 'Wait supervisor'), (51412, 'Remove'), (51413, 'From bag area'), (51414, 'Put back'), (51415, 'In the bag area'),
 (51416, 'Remove article from bag area'), (51417, 'Put back article to the bag area'), (51418, 'Place'), (51419, 'The bag area'),
 (51420, 'Place correctly'), (51421, 'Pass article to check weight'), (51422, 'Pass article to be cancelled'),
 (51423, 'Void operation'), (51424, 'Confirmed article'), (51425, 'Wrong article'), (51426, 'Not valid article'),
 (51427, 'Quantity sale'), (51428, 'Article on plate'), (51429, 'Voided article'), (51430, 'Operator coming'),
 (51431, 'Pls wait operator coming'), (51432, 'Cancel request'), (51433, 'Operator coming to properly arrange ur containers'),
 (51434, 'Operator coming to verify ur shopping'), (51435, 'Operator coming to help u with this article'),
 (51436, 'Cash desk blocked for prolonged inactivity'), (51437, 'Pls wait for assistant to arrive'),
 (51438, 'Cahs desk not available'), (51439, 'Verify security sensor'), (51440, 'Voucher conversion into cash'),
 (51441, 'Articles in your cart'), (51442, 'Report preparation in progress'), (51443, 'Automatic execution'), (51444, 'Period'),
 (51445, 'Glory not ready'), (51446, 'Self service cash desk'), (51447, 'Self checkout cash desk'), (51448, 'Manual discout'),
 (51449, 'Sales voucher number'), (51450, 'Emission'), (51451, 'Order ready for pickup when'),
 (51452, 'Number appear on the monitor'), (51453, 'Quantity sale'), (51454, 'Pass article insert qty arrange items'),
 (51455, 'Pass article insert qty'), (51456, 'Sale total'), (51457, 'Please insert cash'), (51458, 'Insert cash'),
 (51459, 'Articles'), (51460, 'Proceed to pay'), (51461, 'Ref item or default dept not defined'), (51462, 'Id'),
 (51463, 'Progressive'), (51464, 'Email not defined'), (51467, 'Enter perc off'), (51468, 'Enter discount amount'),
 (51469, 'Xact info'), (51470, 'Xact messages'), (51471, 'Func sec manager'), (51472, 'Operator not found'),
 (51473, 'Sale not authorized'), (51474, 'Not authorized'), (51475, 'Manager authorization'), (51476, 'Cash station busy'),
 (51477, 'Printer status'), (51478, 'Run z read to continue'), (51479, 'Missing descr'), (51480, 'Vel codes'),
 (51481, 'No description'), (51482, 'No code'), (51483, 'Insert new customer'), (51484, 'Enter auth opid'),
 (51485, 'Initiative code'), (51486, 'Fidelity card delete'), (51487, 'Do u want del loyalty card'), (51488, 'Select circuit'),
 (51489, 'Eurecart trans suspended'), (51490, 'Select trans to retrieve'), (51491, 'Order recovery'),
 (51492, 'Retrieving orders in prog pls wait'), (51493, 'There are no orders to retrieve'),
 (51494, 'Err occurred while retriev orders'), (51495, 'Select reason'), (51496, 'Gift id'), (51497, 'Payment station in error'),
 (51498, 'Err during payment call sup'), (51499, 'Promo engine processing'), (51500, 'Pls wait'), (51501, 'Hot price change'),
 (51502, 'Station busy'), (51503, 'Force release of the station'), (51504, 'Entry error'), (51505, 'Must be 8 chrt long'),
 (51506, 'Payback card'), (51507, 'Digital coupon'), (51508, 'Payment form not accepted'), (51509, 'Without fidelity'),
 (51510, 'Ask customer for a card'), (51511, 'Pass coupon or type code'), (51512, 'Verification validity in progr'),
 (51513, 'Connection failed'), (51514, 'Not possible to verify coupon'), (51515, 'Coupon was blocked'),
 (51516, 'Now has been unlck'), (51517, 'Retry procedure'), (51518, 'Verification error'), (51519, 'Of coupon'),
 (51520, 'Coupon cannot be accepted'), (51521, 'Chck if trans total is sufficient'), (51522, 'Press any key to continue'),
 (51523, 'Not possible to accept'), (51524, 'Other coupons'), (51525, 'Press any key cancel op'),
 (51526, 'Trans tot must be at least'), (51527, 'Coupon verify request'), (51528, 'In progress'), (51529, 'Failure to issue'),
 (51530, 'Sales by hour'), (51531, 'Tot sales cust itms'), (51532, 'Variant'), (51533, 'Select desired variant'),
 (51534, 'Merchant selection'), (51535, 'Please select the merchant'), (51536, 'Inactive kiosk'), (51537, 'Continue with order'),
 (51538, 'Pinpad init'), (51539, 'Table'), (51540, 'Enter table number'), (51541, 'Not possible add items while retrieving order'),
 (51542, 'Rcpt amt higher than pre authorized'), (51543, 'Order already inserted'), (51544, 'Valid article'),
 (51545, 'Not valid article'), (51546, 'Expected'), (51547, 'Detected'), (51548, 'Remove item from scanner scale'),
 (51549, 'Scale resetting'), (51550, 'Check weighing pan is empty'), (51551, 'Factory reset'),
 (51552, 'Wrng are u sure for factory reset'), (51553, 'Necessary to proceed with calibration'), (51554, 'Reset to factory parms'),
 (51555, 'Operation done'), (51556, 'Scale calibration'), (51557, 'Place 1kg on plate'), (51558, 'Sclae test'),
 (51559, 'Current weight'), (51560, 'Factory settings'), (51561, 'Cal and settings'), (51562, 'Balance by tend for'),
 (51563, 'Search gift item'), (51564, 'Search gift item label'), (51565, 'Code'), (51566, 'Description'), (51567, 'Points'),
 (51568, 'Points contribution'), (51569, 'Bookable'), (51570, 'Only contibution'), (51571, 'Search collections'),
 (51572, 'Search collections label'), (51573, 'Start date'), (51574, 'End date'), (51575, 'Gift item withdrawal'),
 (51576, 'Gift item withdrawal label'), (51577, 'To be delivered'), (51578, 'No data'), (51579, 'Code'), (51580, 'Item'),
 (51581, 'Not found'), (51582, 'Check item weight'), (51583, 'Select'), (51584, 'Select article'), (51585, 'Self scanning recal'),
 (51586, 'Order already processed'), (51587, 'Suspended transactions'), (51588, 'Select transaction to retrieve'),
 (51589, 'Price'), (51590, 'Payable'), (51591, 'Euro on shopping total of'), (51592, 'Fidelity already inserted'),
 (51593, 'Loyalty link not available'), (51594, 'Card accepted with def values'), (51595, 'Card not found'),
 (51596, 'Central error'), (51597, 'Counter type'), (51598, 'Stolen or lost card'), (51599, 'Reset done'),
 (51600, 'Calibration done'), (51601, 'Success'), (51602, 'Item'), (51603, 'Collection not def or end date not ins'),
 (51604, 'Payment not accept because thr is no order'), (51605, 'Payment type'), (51606, 'Not correctly configured'),
 (51607, 'Not valid'), (51608, 'Create ticket'), (51609, 'Store group maintenance'), (51610, 'Store list'),
 (51611, 'Store in the group'), (51612, 'Select operation'), (51613, 'Research'), (51614, 'Select operation type'),
 (51615, 'Bill'), (51616, 'Enter value'), (51617, 'Man discount itm price chng not allowed'),
 (51618, 'Man discount qty chng not allowed'), (51619, 'Man discount applied'), (51620, 'Void entry and retry'),
 (51621, 'Drop into drawer'), (51622, 'Pick from drawer'), (51623, 'Loan'), (51624, 'Init declaration'), (51625, 'Cash fund'),
 (51626, 'Enter amount'), (51627, 'Search item title'), (51628, 'Search item label'), (51629, 'Search customer title'),
 (51630, 'Search customer label'), (51631, 'Not possible cf or piva present'), (51632, 'Search gift item'),
 (51633, 'Search gift item label'), (51634, 'Search collection'), (51635, 'Search collection label'),
 (51636, 'Gift item withdrawal'), (51637, 'Gift item withdrawal label'), (51638, 'Digital coupon used'),
 (51639, 'Want continue with coupon voiding'), (51640, 'Partial electronic payment made'),
 (51641, 'Not allowed go back to sale conclude payments'), (51642, 'Rounding cannot be cancelled'),
 (51643, 'Electronic payment cannot be cancelled'), (51644, 'Promo tender processing'), (51645, 'Residue'),
 (51646, 'How many ticket'), (51647, 'Ticket number'), (51648, 'Customer data entry'), (51649, 'Name surname'),
 (51650, 'Financing code'), (51651, 'Accept number check number'), (51655, '4e same op not alwd'), (51656, 'Func 4eyes manager'),
 (51657, 'Msg from kitchen'), (51658, 'Order'), (51659, 'Modify'), (51660, 'Do u want recalculate price'),
 (51661, 'Higher weight than label'), (51662, 'Lower weight than label'), (51663, 'Confirm label price'), (51664, 'Weight sell'),
 (51665, 'Pieces number not allowed'), (51666, 'Not correctly defined'), (51667, 'Missing unit measure'),
 (51668, 'Transcation performed with'), (51669, 'Please'), (51670, 'On scale to calc price'), (51671, 'Weight confirm'),
 (51672, 'Do u confirm weight of'), (51673, 'Remove artcl from scale'), (51674, 'Retrieving order in progress'),
 (51675, 'Do u still want to sell this item'), (51676, 'Error retrieving order'), (51677, 'Order already closed'),
 (51678, 'Do you still want to recover order'), (51679, 'E commerce article'), (51680, 'Not found transaction reset'),
 (51681, 'Order not processable'), (51682, 'Sell not allowed article without dept'), (51683, 'Confirmation request'),
 (51684, 'Side dish paired with a second dish'), (51685, 'Voucher can be spent from'), (51686, 'Voucher was redeemable until'),
 (51687, 'Receipt explosion'), (51688, 'Rcpt already expl do u want explode anyway'), (51689, 'Item not found for transaction'),
 (51690, 'Exploded receipt tot and articles sum are different'), (51691, 'Item inside bag'),
 (51692, 'Would u like to make dept sale'), (51693, 'Source payment'), (51694, 'Recipient payment'), (51695, 'Payment transfer'),
 (51696, 'From source payment'), (51697, 'To recipient payment'), (51698, 'Printer status ok'), (51699, 'Checking printer'),
 (51700, 'Print electronic payment total'), (51701, 'Awaiting response'), (51702, 'E commerce promotion calc'),
 (51703, 'E commerce order closing'), (51704, 'Payment in progress confirm'), (51705, 'Fidelity cards not available'),
 (51706, 'Card'), (51707, 'Not correctly defined'), (51708, 'Warning'), (51709, 'Data not available'), (51710, 'Daily payments'),
 (51711, 'Payment type'), (51712, 'Amount'), (51713, 'Not possible lottery code present'), (51714, 'Not discountable item'),
 (51715, 'System parameters'), (51716, 'Accounting system not defined'), (51717, 'Unable to continue'),
 (51718, 'Force logoff received'), (51719, 'Table indications'), (51720, 'Table number'), (51721, 'No suspended transactions'),
 (51722, 'Return voucher not available in training mode'), (51723, 'Void prev xact'), (51724, 'Transaction retrievial failed'),
 (51725, 'Return payment form not defined'), (51726, 'Return not available define return payment'), (51727, 'Order closure'),
 (51728, 'Select at least one order'), (51729, 'They have been closed'), (51730, 'Orders'), (51731, 'With success'),
 (51732, 'Press any key to continue'), (51733, 'Reprint eft billing'), (51734, 'Receipt number'), (51735, 'Not found'),
 (51736, 'Do u want to make dept sale'), (51737, 'Sold'), (51738, 'To return'), (51739, 'Active scale'),
 (51740, 'Deactivated scale'), (51741, 'Scale not available impossible to continue'),
 (51742, 'Found more than 50 order to close procede with first 50'), (51743, 'Select between'), (51744, 'To close'),
 (51745, 'Date'), (51746, 'Order number'), (51747, 'Total'), (51748, 'Article number'), (51749, 'Transaction number'),
 (51750, 'Search'), (51751, 'Its not active'), (51752, 'Offline return'), (51753, 'Scan item and enter original receipt total'),
 (51754, 'Return items not possible'), (51755, 'Return voucher not available in training mode'),
 (51756, 'Voucher printing not available in training mode'), (51757, 'The device'), (51758, 'Is not defined'),
 (51759, 'Selected device not defined'), (51760, 'Login failed'), (51761, 'Operator without an assosciated group'),
 (51762, 'Would you like to delete all sales data'), (51763, 'Do u want to clean periods too'),
 (51764, 'Voiding previous transaction not possible'), (51765, 'Transaction number'), (51766, 'Confirm'),
 (51767, 'Voiding transaction'), (51768, 'Manual perc discount'), (51769, 'Manual discount amount'),
 (51770, 'Missing change tender'), (51771, 'Payment transfer'), (51772, 'Transferred amount'), (51773, 'From source payment'),
 (51774, 'To destination payment'), (51775, 'Transaction suspended'), (51776, 'Receipt number'), (51777, 'Suspended'),
 (51778, 'Fidelity card'), (51779, 'Article number'), (51780, 'Fidelity card discount'), (51781, 'Fidelity card total discount'),
 (51782, 'Item points'), (51783, 'Additional discount'), (51784, 'Other discounts'), (51785, 'Partner card tot discount'),
 (51786, 'Other tot discount'), (51787, 'Dicount on receipt amount'), (51788, 'Suspended receipt amount'),
 (51789, 'Any manual discount'), (51790, 'They will not be recuperate'), (51791, 'Vat summary'), (51792, 'Cancelled by operator'),
 (51793, 'Of'), (51794, 'Amount'), (51795, 'Made in the shop'), (51796, 'Electronic sign'), (51797, 'Voided receipt'),
 (51798, 'Transaction'), (51799, 'Made int the shop'), (51800, 'At the terminal'), (51801, 'For customer'), (51802, 'Issued by'),
 (51803, 'Dept'), (51804, 'Trigger code'), (51821, 'Receipt copy'), (51822, 'Void prev xact'), (51823, 'Select item to return'),
 (51824, 'Terminal'), (51825, 'Pperformed on'), (51828, 'Card point details'), (51829, 'Previous points'),
 (51830, 'Receipt points'), (51831, 'Total points'), (51832, 'Tot numb stamps'), (51833, 'Contingent offers'),
 (51834, 'Maximum quantity reached'), (51835, 'Allowed value'), (51836, 'Residual value'), (51837, 'Value used'),
 (51838, 'Remaining value'), (51839, 'Vat'), (51840, 'Vat totals'), (51841, 'Addresses not present'),
 (51842, 'Wrong company name'), (51843, 'Customer type not supported'), (51844, 'Invoice address not valid'),
 (51845, 'Reference accompanying invoice'), (51846, 'This article cannot be deleted'), (51847, 'Select the item with zero price'),
 (51848, 'Scale error'), (51849, 'Article weight is invalid'), (51850, 'Weigh again'), (51851, 'Please put article on plate'),
 (51852, 'Please put articles on plate'), (51853, 'Related article not found'), (51854, 'Code'), (51855, 'Transaction not found'),
 (51856, 'Transaction just voided'), (51857, 'Transaction verification error'), (51858, 'Transaction with return items'),
 (51859, 'Void not possible'), (51860, 'Return transaction not voidable'), (51861, 'Items not payable with'),
 (51862, 'Print return voucher of'), (51863, 'Not possible inv if present lottery code'),
 (51864, 'Inv req lottery code not granted'), (51865, 'Invoice requested'), (51866, 'Counted'), (51867, 'Count'),
 (51868, 'Not valid barcode'), (51870, 'Qty wght not allwd'), (51871, 'Insert op psswd'), (51874, 'Glory withdrawal'),
 (51875, 'Moved'), (51876, 'Cash not dfnd for store'), (51877, 'Void electronic payment'), (51878, 'Do u want proccd with void'),
 (51879, 'Amount to be returned'), (51880, 'Withdrawal error'), (51881, 'Manual recharge end'),
 (51882, 'End manual recharge request end'), (51883, 'Manual recharge done'), (51884, 'Manual recharge done response'),
 (51885, 'Banknotes and coins release'), (51886, 'Banknotes and coins release request'),
 (51887, 'Banknotes and coins release response'), (51888, 'Pinpad not connected'), (51889, 'Cashback request'),
 (51890, 'Wld u like add cashback'), (51891, 'Enter cashback amount'), (51892, 'Price cannot be changed'),
 (51893, 'Return voucher already used'), (51894, 'Do u wnt resume with brcd'), (51895, 'Qty change not allwd'),
 (51896, 'Do u wnt recover trans from pld script file'), (51899, 'Swipe fidelity card first'),
 (51900, 'Transaction total less than points discount'), (51901, 'Gift trigger item already present'),
 (51902, 'Insufficient points'), (51903, 'Meal voucher validation error'), (51904, 'Continue with another coupon'),
 (51905, 'Excessive value for'), (51906, 'The excess will be lost continue'), (51907, 'Upb service'),
 (51908, 'Ticket value exceeds by'), (51909, 'Total payable'), (51910, 'Ticket not accepted'), (51912, 'Catalina coupon'),
 (51913, 'Catalina coupon not valid'), (51914, 'Catalina coupon tender'), (51915, 'Catalina coupon discount'),
 (51916, 'Catalina coupon id'), (51917, 'Catalina enter coupon'), (51918, 'Company name'), (51919, 'Vat number'),
 (51920, 'Biometric enroll ready'), (51921, 'Biometric identity verify'), (51922, 'Biometric err double enroll'),
 (51923, 'Biometric err already enrolled'), (51924, 'Biometric err read timeout'), (51925, 'Biometric err poor quality'),
 (52000, 'Refund complete'), (52001, 'Refund return'), (52002, 'Loyalty card'), (52100, 'Wrong label price'),
 (52200, 'Print launched'), (52201, 'Wait for print end'), (100046, 'Payment not authorized')
) v(id, m);
-- the end-of-day report of the scheduler is in language 44
INSERT INTO system.msg (n0_id, n0_language, sz_message) SELECT n0_id, 44, sz_message FROM system.msg
  WHERE n0_language = 1 AND (n0_id BETWEEN 1161 AND 1178 OR n0_id IN (50295, 51443, 51444));
-- the error dialogs of the log-in (OperatorLogIn): bad operator code, unknown operator, wrong password, other company
INSERT INTO system.assign_err_to_group (bl_blocking, n0_group_id, n0_msg_id, sz_action, sz_err, sz_image, sz_sources) VALUES
  (true, NULL, 51472, 'DIALOG', '0001', NULL, 'LOGIN'), (true, NULL, 51472, 'DIALOG', '0003', NULL, 'LOGIN'),
  (true, NULL, 103, 'DIALOG', '0004', NULL, 'LOGIN'), (true, NULL, 51760, 'DIALOG', '0005', NULL, 'LOGIN');
-- the password rules of the operator mask (OperatorMnt.checkPw 1-4; 5: the two entries differ)
INSERT INTO system.assign_err_to_group (bl_blocking, n0_group_id, n0_msg_id, sz_action, sz_err, sz_image, sz_sources) VALUES
  (true, NULL, 90601, 'DIALOG', '1', NULL, 'PASSWORD'), (true, NULL, 90602, 'DIALOG', '2', NULL, 'PASSWORD'),
  (true, NULL, 90603, 'DIALOG', '3', NULL, 'PASSWORD'), (true, NULL, 90604, 'DIALOG', '4', NULL, 'PASSWORD'),
  (true, NULL, 90605, 'DIALOG', '5', NULL, 'PASSWORD');

-- 10. back-office jobs: the receipt PDF layout of e-mail receipts, the scheduler rows of store 1
INSERT INTO system.receipt_pdf_layout (n0_id, sz_layout_name, sz_receipt_name, sz_logo_name, j_header, j_footer, j_salutation, j_loyalty) VALUES
  (1, 'default', 'receipt.pdf', 'logo.png', '[{"val":"Demo Market","bold":true,"align":"center","font":"helvetica","fontsize":14},
  {"val":"Via Roma 1, Milano","align":"center","font":"courier"}]', '[{"val":"Demo Market","align":"left","font":"courier"}]',
  '[{"val":"Thank you for your visit","bold":true,"align":"left","font":"helvetica"}]', '[{"val":"Card :<customerid>","align":"left","font":"courier"}]');
INSERT INTO system.scheduler (n0_company_id, n0_logo_id, n0_store_id, bl_processed, sz_description, sz_class_name, sz_method, sz_parm,
  dt_to_execute, n0_retry_delta, n0_retries, sz_repost_flag, sz_result, sz_task_owner, n0_step, n0_depend_on_step) VALUES
  (1, 1, 1, 0, 'Open store period', 'Sam.OpenPeriod', 'exec', 'force', current_date, 0, 0, '1,0,0', NULL, 'PERIODCTL', 0, 0),
  (1, 1, 1, 0, 'Start close period', 'Sam.ClosePeriodMonitor', 'startClosePeriod', 'force', current_date + time '23:00', 0, 0, '1,0,0', NULL, 'PERIODCTL', 0, 0),
  (1, 1, 1, 0, 'Auto closing declaration', 'Sam.ClosePeriodAction', 'checkAutoClosingDeclaration', '0', date_trunc('minute', now()), 0, 0, '0,0,10', NULL, 'PERIODCTL', 0, 0),
  (1, 1, 1, 0, 'E-mail receipts', 'receiptPdf.ReceiptPdf', 'sendEmails', '1', date_trunc('minute', now()), 0, 0, '0,0,1', NULL, 'SAM', 0, 0),
  (1, 1, 1, 1, 'Close store period', 'Sam.ClosePeriodAction', 'closePeriod', '0', NULL, 0, 0, NULL, 'OK', 'CLOSEPERIOD', 1, 0),
  (1, 1, 1, 1, 'Host export', 'Sam.ClosePeriodAction', 'hostExport', '0', NULL, 0, 0, NULL, 'OK', 'CLOSEPERIOD', 2, 1);
-- the checks of SANITY_CHECK (zenvifen.SanityCheck): each lists the n0_id and sz_promo_descr of the rows it finds; :<logo> is the operator's logo
INSERT INTO system.db_sanity_checks (n0_id, sz_name, sz_descr, sz_sql_code) VALUES
  (1, 'PROMO_ENDED', 'Promotions past their end date',
   'SELECT n0_id, sz_promo_descr FROM promodef.elvis_promo WHERE n0_logo_id = :<logo> AND dt_date_end < now()'),
  (2, 'ACTION_NO_END', 'Promotion actions without an end date',
   'SELECT n0_id, sz_description AS sz_promo_descr FROM promodef.action WHERE n0_logo_id = :<logo> AND dt_date_end IS NULL');

-- 11. RT fiscal server of POS 1 (stand-in on 9101) and its VAT codes (ids = VAT ids of a sale); used when szCyviRelType is on
INSERT INTO system.server_rt (n0_store_id, n0_pos_id, sz_jsrt_ip, n0_jsrt_port, n0_jsrt_timeout, n0_server_timeout, sz_server_url, sz_user, sz_pw,
  n0_zread_nbr, n0_doc_number, n2_daily_total) VALUES (1, 1, '127.0.0.1', 9101, 5000, 5000, 'http://127.0.0.1/srt', 'rt', 'rt', 0, 0, 0);
INSERT INTO system.srt_vat_codes (n0_id, sz_srt_vat_code) VALUES (1, '1'), (2, '2'), (3, '3'), (4, '4'), (74, '5');
