/*
 * Drives full SAM sessions through the JSON commands the GUI and JHIM send, mostly after a LOGIN
 * on device 1 of store 1 built by loggedIn. Tests seed past sales with pastSale or direct sql.
 * Commands that wait for input get their answers queued on myQ first. A socket that only collects
 * sends is swapped in just before the step whose output is checked. State is then asserted on the
 * session, the database or the collected text. Most logged-in tests end with LOGOFF, after
 * VOID_ALL when a sale is open. The PIM server on port 2014 runs for the whole class.
 */
package Sam;

import static SyneLin.YBTest.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import monitor.MonitorNotificationClient;
import stubs.pim.PimStandIn;
import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

class Sam_2Test {
	/**
	 * Started once before all tests and stopped after them.
	 */
	static Server pim;

	@BeforeAll
	static void startPim() throws Exception {
		pim = PimStandIn.start("stubs/pim/promos.json", 2014);
	}

	@AfterAll
	static void stopPim() throws Exception {
		pim.stop();
	}

	/**
	 * parms is pasted in as raw JSON, with Command "NONE" and sync 1. Tests that need a lock grant
	 * replace "NONE" with "GetLock".
	 */
	private static String jhim(String obj, String method, String parms) {
		return "{\"Source\":\"JHIM\",\"Destination\":\"SAM\",\"Command\":\"NONE\",\"Object\":\"" + obj
				+ "\",\"Method\":\"" + method + "\",\"sync\":1,\"parms\":" + parms + "}";
	}

	/**
	 * A null val or parms leaves that key out. For example, gui("LOOKUP", "8001234567910", null)
	 * gives {"Command":"LOOKUP","Val":"8001234567910","Source":"GUI","Destination":"SAM"}.
	 */
	private static String gui(String cmd, String val, String parms) {
		return "{\"Command\":\"" + cmd + "\"" + (val == null ? "" : ",\"Val\":\"" + val + "\"")
				+ (parms == null ? "" : ",\"parms\":" + parms) + ",\"Source\":\"GUI\",\"Destination\":\"SAM\"}";
	}

	/** A session logged in on device 1 of store 1, against the database of db/setup.sh with YB and the PIM stand-in started here. */
	private static Sam_2 loggedIn(String operator) throws Exception {
		// Both logger fields are set, and YB is started on every call. Power-loss recovery is
		// turned off before the session is built.
		BaseElvis.logger = SamMain.logger = new ElvisLogger("samtest");
		SyneLin.YBTest.startYB();
		Parms.pldRecoveryActive = false;
		SamMain.monitorNotification = new MonitorNotificationClient();
		Sam_2 sam = new Sam_2(null);
		sam.pim = new PimManager(sam, "Sam");
		// The password is the operator number itself, and device type is 3.
		sam.execHtmlCommand(gui("LOGIN", null, "{\"operator\":\"" + operator + "\",\"operator_pw\":\"" + operator
				+ "\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"3\",\"mode\":\"production\"}"));
		return sam;
	}

	/** A sale (or a suspended one) of one dish soap at 2,50 on device 1 of store 1, today. */
	private static void pastSale(int xact, int suspended) throws Exception {
		// Rows left by an earlier run of the same xact are removed from the header, item and
		// refund tables, so each call starts from one clean sale of 250.
		sql("DELETE FROM rdb_log WHERE n0_terminal_no = 1 AND n0_xact_no = ?", xact);
		sql("DELETE FROM rdb_log_item WHERE n0_terminal_no = 1 AND n0_xact_no = ?", xact);
		sql("DELETE FROM rdb_log_ref_item WHERE n0_terminal_no = 1 AND n0_xact_no = ?", xact);
		// The header is dated one minute ago, truncated to whole seconds. suspended goes into
		// bl_suspended.
		sql("INSERT INTO rdb_log (n0_unique_str_no, n0_terminal_no, n0_xact_no, n0_operator_no, n0_trans_type, bl_suspended, bl_voided,"
				+ " bl_refund, bl_void_prev, bl_training, n2_amount_price, n0_fiscal_close_no, n0_fiscal_xact_no, n0_original_tid, n0_sales_centre,"
				+ " dt_time_stamp_st, dt_time_stamp_end) VALUES (1, 1, ?, 99, 0, ?, 0, 0, 0, 0, 250, 0, 1, 0, 0,"
				+ " date_trunc('second', now()) - interval '1 minute', date_trunc('second', now()) - interval '1 minute')", xact, suspended);
		// INSERT ... SELECT copies the header's start timestamp into the item row, so header and
		// line share exactly the same time.
		sql("INSERT INTO rdb_log_item (n0_unique_str_no, n0_terminal_no, n0_xact_no, n0_item_id, n0_sequence_no, sz_item_ref_no, sz_description,"
				+ " n2_amount_price, n2_orig_price, n0_quantity, n0_department_no, n0_tax_rate, n0_tax_code, n0_label_type, n0_reason_code, bl_voided,"
				+ " bl_return, bl_price_req, bl_weight_itm, bl_allow_tot_prom, bl_not_refundable, bl_department, dt_time_stamp)"
				+ " SELECT 1, 1, ?, 1, 1, '8001234567927', 'Dish soap', 250, 250, 1, 3, 2200, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, dt_time_stamp_st"
				+ " FROM rdb_log WHERE n0_terminal_no = 1 AND n0_xact_no = ?", xact, xact);
	}

	@Test
	void deviceAnswersReachTheirHandlers() throws Exception {
		SamMain.logger = new ElvisLogger("samtest");
		Sam_2 sam = new Sam_2(null);
		sam.execHtmlCommand(jhim("Lock", "LockResp", "{\"green\":1}"));
		assertTrue(Lock.isLocked());
		sam.execHtmlCommand(jhim("Lock", "LockResp", "{\"green\":0}"));
		assertFalse(Lock.isLocked());
		Scale.online = true;
		sam.execHtmlCommand(jhim("Scale", "setCurrentOnlineState", "{\"Online\":false}"));
		assertFalse(Scale.online);
	}

	@Test
	void logoffIsNotRecordedForPowerLossRecovery() throws Exception {
		SamMain.logger = new ElvisLogger("samtest");
		Sam_2 sam = new Sam_2(null);
		File pld = new File("target/pld_test.txt");
		pld.delete();
		sam.script.setPldFileName(pld.getPath());
		sam.script.pldRecordingSet(true);
		sam.execHtmlCommand(gui("LOGOFF", null, null));
		assertFalse(pld.exists());
	}

	@Test
	void signOnTakesTheLogInNumberAndTheFirstSaleTheNext() throws Exception {
		Sam_2 sam = loggedIn("1");
		int signOn = sql("SELECT n0_xact_no FROM rdb_log WHERE n0_terminal_no = 1 AND n0_trans_type = 7 ORDER BY master_sequence DESC LIMIT 1");
		assertEquals(signOn + 1, sam.T_Manager.getTransactionNumber());
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void refundOfAReceiptLineThenNothingLeftToRefund() throws Exception {
		Sam_2 sam = loggedIn("99");
		pastSale(9001, 0);
		String receipt = "00001000019001" + new SimpleDateFormat("yyMMdd").format(new Date());
		sam.myQ.offer(gui("LOOKUP", receipt, null));
		sam.execHtmlCommand(gui("REFUND", null, null));
		assertFalse(sam.suspendResume.allItemsAreRefunded());
		sam.execHtmlCommand(gui("REFUND_ITEM", null, "{\"SelectedLines\":[{\"val\":\"1\"}]}"));
		assertEquals(-250, sam.T_Manager.getBalanceDue());

		sql("INSERT INTO rdb_log_ref_item (n0_unique_str_no, n0_terminal_no, n0_xact_no, dt_time_stamp, sz_item_ref_no, sz_description,"
				+ " n2_amount_price, n0_quantity, refby_n0_unique_str_no, refby_n0_terminal_no, refby_n0_xact_no, refby_dt_time_stamp)"
				+ " SELECT 1, 1, 9001, dt_time_stamp_st, '1', 'Dish soap', 250, 1, 1, 1, 9002, now() FROM rdb_log WHERE n0_terminal_no = 1 AND n0_xact_no = 9001");
		sam.suspendResume.resume("1", "1", "9001", 2, sam.returnXact.date, false, sam);
		assertTrue(sam.suspendResume.allItemsAreRefunded());
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void refundTypedWithACommaKeepsItsLastCent() throws Exception {
		Sam_2 sam = loggedIn("99");
		sam.execHtmlCommand(gui("REFUND_ITEM", null, "{\"Reason\":1,\"Descr\":\"Damaged\",\"Returned\":[{\"code\":\"8001234567927\","
				+ "\"descr\":\"Dish soap\",\"price\":\"1,05\",\"qty\":\"1\",\"dept\":\"3\",\"vat\":\"2200\",\"vatcode\":1,\"disc\":0}]}"));
		assertEquals(105, Math.abs(sam.T_Manager.pluArray[0].price));
		sam.execHtmlCommand(gui("VOID_ALL", null, null));
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void cashRefundOnAnRtSetupGivesBackTheRefundedAmount() throws Exception {
		Sam_2 sam = loggedIn("99");
		sam.setRTConfigured(true);
		pastSale(9006, 0);
		sam.myQ.offer(gui("LOOKUP", "00001000019006" + new SimpleDateFormat("yyMMdd").format(new Date()), null));
		sam.execHtmlCommand(gui("REFUND", null, null));
		sam.execHtmlCommand(gui("REFUND_ITEM", null, "{\"SelectedLines\":[{\"val\":\"1\"}]}"));
		StringBuilder sent = new StringBuilder();
		sam.socket = new jwebsocket.JettyWebSocket() { @Override public void send(String s) { sent.append(s); } };
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new TenderHandling(sam));
		assertTrue(sent.toString().contains("Restituire 2,50 in contanti"), sent.toString());
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void journalRowDrillsDownToItsDetailAndBack() throws Exception {
		Sam_2 sam = loggedIn("99");
		pastSale(9003, 0);
		sam.execHtmlCommand(gui("XACT_DETAILS", null, "{\"Date\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
				+ "\",\"Store\":\"1\",\"Pos\":\"1\",\"Xact\":\"9003\",\"Opid\":\"99\"}"));
		assertEquals(9003, sam.invoice_xact);
		sam.execHtmlCommand(gui("JOURNAL", null, null));
		assertEquals("CMD_EJ_REPORT", sam.nsf.lastSelectedReport);
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void recordedCommandsAreSavedAndPlayedBack() throws Exception {
		Sam_2 sam = loggedIn("1");
		String lookup = gui("LOOKUP", "8001234567910", null);
		sam.script.startRecording();
		sam.execHtmlCommand(lookup);
		sam.execHtmlCommand(gui("SCRIPT_STOP", null, null));
		sam.myQ.offer(gui("GENERIC_INPUT", "samtest", null));
		sam.script.stopRecording();
		File saved = new File("scripts/samtest");
		try {
			assertEquals(lookup + "\n", Files.readString(saved.toPath()));
			sam.script.selectScript();
			// The script is picked by its index among the plain files of scripts.
			sam.script.load(Arrays.asList(new File("scripts").listFiles(File::isFile)).indexOf(saved));
			String played = null;
			// Playback puts the command on myQ later, so the queue is polled every 10 ms for up to
			// 300 rounds. The file is removed in finally even if an assert fails.
			for (int i = 0; i < 300 && played == null; i++) {
				Thread.sleep(10);
				played = sam.myQ.poll();
			}
			assertEquals(lookup, played);
		} finally {
			saved.delete();
		}
	}

	@Test
	void phonePairedWithAKioskPaysOnIt() throws Exception {
		Sam_2 phone = loggedIn("1");
		Sam_2 kiosk = new Sam_2(null);
		kiosk.start(); // running, as SAM runs each session: a kiosk's log-in drops the tokens of kiosks not running
		kiosk.myQ.add(gui("LOGIN", null, "{\"operator\":\"99\",\"operator_pw\":\"99\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"9\",\"mode\":\"production\"}"));
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> { while (kiosk.kioskid == null) Thread.sleep(10); });
		// SamPair must map the new id to this very kiosk object. The phone then pairs with that
		// id, and ECO_PAY must end with KIOSK_PAID as the phone's last command.
		assertSame(kiosk, SamPair.getKiosk(kiosk.kioskid));
		phone.execHtmlCommand(gui("ECO_KIOSKID", kiosk.kioskid, null));
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> phone.execHtmlCommand(gui("ECO_PAY", null, null)));
		assertEquals("KIOSK_PAID", phone.jsonFactory.getCommand());
		kiosk.myQ.add(gui("LOGOFF", null, null));
		phone.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void cardOfTheCustomerGivesItsEmailForTheReceipt() throws Exception {
		Sam_2 sam = loggedIn("1");
		sam.execHtmlCommand(gui("LOOKUP", "2900000000018", null));
		assertEquals("mario.rossi@mail.example", sam.receiptDetails.getCustomerEmail(sam));
		sam.execHtmlCommand(gui("VOID_ALL", null, null));
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void suspendedReceiptCodeResumesItsSale() throws Exception {
		Sam_2 sam = loggedIn("1");
		pastSale(9004, 1);
		sam.myQ.offer(gui("GENERIC_INPUT", "YES", null));
		sam.myQ.offer(gui("LOOKUP", "670001009004" + new SimpleDateFormat("yyMMdd").format(new Date()), null));
		sam.execHtmlCommand(gui("SUSPEND", null, null));
		assertEquals(250, sam.T_Manager.getBalanceDue());
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void variantKeyAsksTheVariantOfTheChosenLine() throws Exception {
		Sam_2 sam = loggedIn("1");
		sam.execHtmlCommand(gui("LOOKUP", "8001234567897", null));
		sam.execHtmlCommand(gui("CMD_ASK_VARIANT", "1", null));
		sam.execHtmlCommand("{\"Command\":\"GENERIC_INPUT\",\"Callback\":\"CMD_CREATE_VARIANT\",\"parms\":{\"usrInp\":\"no salt\"},\"Source\":\"GUI\",\"Destination\":\"SAM\"}");
		assertEquals("no salt", sam.T_Manager.pluArray[0].szVariantText);
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void quantityKeyTakesTheNewQuantityOfTheChosenLine() throws Exception {
		Sam_2 sam = loggedIn("1");
		sam.execHtmlCommand(gui("LOOKUP", "8001234567910", null));
		sam.myQ.offer(gui("GENERIC_INPUT", "3", null));
		sam.execHtmlCommand(gui("UPDATE_UNIT_QUANTITY_AND_PRICE", "1", null));
		assertEquals(3, sam.T_Manager.pluArray[0].qty);
		assertEquals(447, sam.T_Manager.getBalanceDue());
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void comboItemSellsItsPartsInTheirOrder() throws Exception {
		Sam_2 sam = loggedIn("1");
		sam.execHtmlCommand(gui("LOOKUP", "2500000000003", null));
		assertEquals("Lunch menu", sam.T_Manager.pluArray[0].descr.trim());
		assertEquals("8001234567897", sam.T_Manager.pluArray[1].code);
		assertEquals("8001234567910", sam.T_Manager.pluArray[2].code);
		assertEquals(278, sam.T_Manager.getBalanceDue());
		sam.execHtmlCommand(gui("VOID_ALL", null, null));
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void comandaItemIsSoldAtThePriceSent() throws Exception {
		Sam_2 sam = loggedIn("1");
		sam.execHtmlCommand(gui("SELLCOMANDA", null, "{\"EAN\":\"8001234567910\",\"price\":150,\"qty\":1}"));
		assertEquals(150, sam.T_Manager.pluArray[0].price);
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void mainSanityListButtonShowsTheMainListAgain() throws Exception {
		Sam_2 sam = loggedIn("99");
		sam.execHtmlCommand(gui("SANITY_CHECK", null, null));
		sam.execHtmlCommand(gui("SANITY_DETAILS", "2", null));
		StringBuilder sent = new StringBuilder();
		sam.socket = new jwebsocket.JettyWebSocket() { @Override public void send(String s) { sent.append(s); } };
		sam.execHtmlCommand(gui("CMD_SANITY_CHECK", null, null));
		assertTrue(sent.toString().contains("\"Title\":\"SANITY CHECK MAIN LIST\"") && sent.toString().contains("\"index\":2"), sent.toString());
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void tutorialOfTheMenuOpensTheQuantityModeOverlay() throws Exception {
		Sam_2 sam = loggedIn("1");
		StringBuilder sent = new StringBuilder();
		sam.socket = new jwebsocket.JettyWebSocket() { @Override public void send(String s) { sent.append(s); } };
		sam.execHtmlCommand(gui("TUTORIAL", null, null));
		assertTrue(sent.toString().contains("\"CallbackData\":\"quantityMode\""), sent.toString());
		sam.execHtmlCommand(gui("LOOKUP", "8001234567910", null));
		assertEquals(149, sam.T_Manager.getBalanceDue());
		sam.execHtmlCommand(gui("VOID_ALL", null, null));
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void syncTotalOfADeliveryTillSendsEveryPromotionOfALine() throws Exception {
		Sam_2 sam = loggedIn("1");
		sam.execHtmlCommand(gui("LOOKUP", "8001234567897", null)); // Pasta, department 1: the stand-in's 10% (9001)
		String pim = "{\"Source\":\"PIM\",\"Destination\":\"SAM\",\"Object\":\"HandlePromo\",\"Sync\":0,\"Method\":";
		sam.pim.wsc.receiveQ.offer(pim + "\"savePromoRec\",\"parms\":{\"dbresults\":[{\"n0_id\":9004,\"n0_reward_id\":309,\"sz_apply_on\":\"ITEM\"}]}}");
		sam.pim.wsc.receiveQ.offer(pim + "\"applyRewards\",\"parms\":{\"dbresults\":[{\"n0_promo_id\":9004,\"delta\":\"NEW\",\"n0_index\":1,"
				+ "\"n0_itemrow_id\":1,\"n2_ext_price_discount\":6,\"n2_log_discount\":6,\"n0_points\":0,\"n0_promoappl_id\":9004}]}}"); // and PIM's 9004 on it
		for (int i = 0; i < 500 && sam.pim.hp.pluDisc.get("1").size() < 2; i++)
			if (!sam.pim.processPimMsg())
				Thread.sleep(10);
		StringBuilder sent = new StringBuilder();
		sam.socket = new jwebsocket.JettyWebSocket() { @Override public void send(String s) { sent.append(s); } };
		// Device type 28 is set only for the sync-total call and then put back to 3. The sent text
		// must name both promotion ids.
		sam.setDeviceType(28);
		sam.pim.hp.promoSyncTotalComplete(null, sam);
		sam.setDeviceType(3);
		assertTrue(sent.toString().contains("\"_promoId\":9001") && sent.toString().contains("\"_promoId\":9004"), sent.toString());
		sam.execHtmlCommand(gui("VOID_ALL", null, null));
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void storeGroupMaskSavesTheGroupWithItsStores() throws Exception {
		Sam_2 sam = loggedIn("99");
		sam.execHtmlCommand(gui("STORE_GROUP", null, "{\"Descr\":\"North\",\"Level\":\"1\",\"GrantedOptions\":[{\"Id\":\"1\",\"Descr\":\"1 Demo Store\",\"Selectable\":0}]}"));
		assertEquals(1, sql("SELECT d.n0_store_id FROM system.store_group_def d JOIN system.store_group_descr g ON g.n0_id = d.n0_id WHERE g.sz_descr = 'North'"));
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void userProfileMaskSavesTheProfileWithItsFunctions() throws Exception {
		Sam_2 sam = loggedIn("99");
		sam.execHtmlCommand(gui("FUNCTION_GROUP", null, "{\"Descr\":\"Trainees\",\"Level\":\"1\",\"GrantedOptions\":[{\"Id\":8,\"Descr\":\"Suspend\",\"MenuPosition\":8},"
				+ "{\"Id\":13,\"Descr\":\"Clock In\",\"MenuPosition\":13}]}"));
		assertEquals(2, sql("SELECT count(*) FROM system.assign_fm_to_group a JOIN system.function_groups g ON g.n0_group_id = a.n0_group_id"
				+ " WHERE g.sz_fgroup_descr = 'Trainees' AND a.n0_func_number IN (8, 13)"));
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void balanceRowDrillsDownByTenderToItsFlowAndJournal() throws Exception {
		Sam_2 sam = loggedIn("99");
		pastSale(9005, 0);
		sql("UPDATE rdb_log SET dt_period_no = (SELECT max(dt_period) FROM system.periods WHERE n0_store_id = 1 AND n0_operator_no IS NULL"
				+ " AND sz_status = 'O') WHERE n0_terminal_no = 1 AND n0_xact_no = 9005");
		sql("DELETE FROM rdb_log_tender WHERE n0_terminal_no = 1 AND n0_xact_no = 9005");
		sql("INSERT INTO rdb_log_tender (n0_unique_str_no, n0_terminal_no, n0_xact_no, n0_operator_no, n0_sequence_no, n0_tender_no, n2_amount,"
				+ " sz_description, sz_tender_type, bl_is_change, bl_voided, dt_period_no, dt_time_stamp) SELECT 1, 1, 9005, 99, 1, 1, 250, 'Cash',"
				+ " 'CASH', 0, 0, dt_period_no, dt_time_stamp_st FROM rdb_log WHERE n0_terminal_no = 1 AND n0_xact_no = 9005");
		sam.execHtmlCommand(gui("CMD_BALANCE_REPORT", null, "{\"from\":\"\",\"to\":\"\"}"));
		// Row 1 by tender must be Cash. Opening its flow replaces the balanceDetails array (a
		// different object). Opening the journal from row 1 must list transaction 9005.
		sam.execHtmlCommand(gui("BALANCE_REPORT_BY_TENDER", "1", null));
		BalanceReportData[] byTender = sam.sd.balanceDetails;
		assertEquals("Cash", byTender[0].sztenderdescr);
		sam.execHtmlCommand(gui("TENDER_BALANCE_FLOW", "1", null));
		assertNotSame(byTender, sam.sd.balanceDetails);
		sam.execHtmlCommand(gui("JOURNAL_FROM_BALANCE", "1", null));
		assertTrue(Arrays.stream(sam.sd.transArray).anyMatch(t -> "9005".equals(t.xact)));
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void giftCardBalanceCancelledAtTheCardNumberGivesTheJhimLockBack() throws Exception {
		Sam_2 sam = loggedIn("1");
		Scanner.enable(sam, true); // the scanner on, as at an idle till, so the card number takes no lock of its own
		sam.setNoJhim(false);
		sam.myQ.offer(jhim("Lock", "LockResp", "{\"green\":1}").replace("\"NONE\"", "\"GetLock\"")); // JHIM grants the lock
		sam.myQ.offer(gui("GENERIC_INPUT", "CANCEL", null));
		try {
			GiftCardBalance.execute(sam);
			assertFalse(Lock.isLocked());
		} finally {
			sam.setNoJhim(true);
			sam.execHtmlCommand(gui("LOGOFF", null, null));
		}
	}

	@Test
	void invoiceWithACustomerNoteListsEveryItem() throws Exception {
		Sam_2 sam = loggedIn("99");
		sql("DELETE FROM rdb_log_item WHERE n0_terminal_no = 1 AND n0_xact_no = 9010");
		sql("DELETE FROM rdb_log_vat WHERE n0_terminal_no = 1 AND n0_xact_no = 9010");
		sql("INSERT INTO rdb_log_item (n0_unique_str_no, n0_terminal_no, n0_xact_no, n0_item_id, sz_item_ref_no, sz_description, n2_ext_price,"
				+ " n0_quantity, n0_tax_rate, n0_label_type, dt_time_stamp) SELECT 1, 1, 9010, i, '1001', 'Line ' || i, 100, 1, 2200, 0, now()"
				+ " FROM generate_series(1, 39) i");
		sql("INSERT INTO rdb_log_vat (n0_unique_str_no, n0_terminal_no, n0_xact_no, n0_tax_code, n3_vat_percentage, n2_sold_amount,"
				+ " n2_vat_amount, dt_time_stamp) VALUES (1, 1, 9010, 1, 2200, 3900, 703, now())");
		String[] cust = { "Rossi Srl", "Via Roma 1", "00100 Roma", "P. Iva 01234567890", "1", "Note one\nNote two\nNote three" };
		new invoice.InvoiceSelf("test-note.pdf", 1, cust, 1, 1, 9010, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), sam);
		File pdf = new File("/usr/share/elvispos/gui/pdf/test-note.pdf");
		// The PDF is read back with PDFBox and all 39 "Line n" texts must appear, so the note
		// pushes no item out. The file is deleted in finally.
		try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.pdmodel.PDDocument.load(pdf)) {
			String text = new org.apache.pdfbox.text.PDFTextStripper().getText(d);
			assertEquals(39, java.util.regex.Pattern.compile("Line \\d+").matcher(text).results().count(), text);
		} finally {
			pdf.delete();
			sam.execHtmlCommand(gui("LOGOFF", null, null));
		}
	}

	@Test
	void externalServiceSaleIsTakenOnlyFromTheProviderPage() throws Exception {
		Sam_2 sam = loggedIn("1");
		sam.execHtmlCommand(gui("EXTERNAL_SERVICES", null, null));
		quareTia.QuareTiaHTTPServer http = new quareTia.QuareTiaHTTPServer();
		http.start();
		try {
			assertEquals(400, postSale("http://elsewhere.example"));
			assertEquals(0, sam.T_Manager.getBalanceDue());
			assertEquals(200, postSale("http://127.0.0.1:8082"));
			assertEquals(500, sam.T_Manager.getBalanceDue());
		} finally {
			// The server is stopped, the provider page closed, the sale voided and the session
			// logged off even when an assert fails.
			http._stop();
			sam.execHtmlCommand(gui("GENERIC_INPUT", "CMD_QUARETIA_CLOSE", null));
			sam.execHtmlCommand(gui("VOID_ALL", null, null));
			sam.execHtmlCommand(gui("LOGOFF", null, null));
		}
	}

	/** The provider page's sale of a 5,00 ticket, posted from the given origin to the till's port 8091. */
	private static int postSale(String origin) throws Exception {
		java.net.http.HttpRequest post = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:8091/")).header("Origin", origin)
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"type\":\"SELL_ITEM\",\"barcode\":\"QT1\",\"description\":\"Ticket\",\"price\":500,\"departmentId\":1,\"billing\":\"\"}")).build();
		// Retries while port 8091 refuses connections, sleeping 100 ms between tries. The
		// ConnectException is rethrown on the 51st failure, about 5 s in. Only the status code is
		// returned; the body is discarded.
		for (int i = 0; ; i++) {
			try {
				return java.net.http.HttpClient.newHttpClient().send(post, java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode();
			} catch (java.net.ConnectException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	void balanceReceiptWithNothingPrintedIsNoSuccess() throws Exception {
		Sam_2 sam = loggedIn("1");
		sam.myQ.offer(gui("GENERIC_INPUT", "OK", null)); // would close a success dialog
		assertFalse(new CustAccount(sam, "12345678").printBalanceReceipt());
		sam.myQ.clear();
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}

	@Test
	void cashDepositReceiptIsPrintedWithItsOwnLinesOnly() throws Exception {
		Sam_2 sam = loggedIn("1");
		sql("INSERT INTO cashmng.rdb_log_cmng VALUES (now(), 'CMD_CM_D_CASH_COUNT', '50:3')");
		new Receipt().printNF("OLD LINE", sam);
		StringBuilder sent = new StringBuilder();
		sam.socket = new jwebsocket.JettyWebSocket() { @Override public void send(String s) { sent.append(s); } };
		sam.setNoJhim(false);
		String grant = jhim("Lock", "LockResp", "{\"green\":1}").replace("\"NONE\"", "\"GetLock\"");
		sam.myQ.offer(grant); // for the receipt
		sam.myQ.offer(grant.replace(":1}", ": 1}")); // for its printing (not equal: the answer taken drops its equals from myQ)
		try {
			new PrintDepositReceipt(sam);
			assertTrue(sent.toString().contains("CASH DEPOSITED") && !sent.toString().contains("OLD LINE"), sent.toString());
		} finally {
			sam.setNoJhim(true);
			sam.execHtmlCommand(gui("LOGOFF", null, null));
		}
	}

	@Test
	void bookedPointsAreTakenOnceFromTheAvailable() {
		BaseElvis.logger = new ElvisLogger("samtest");
		zenvifen.LoyaltyCounters c = new zenvifen.LoyaltyCounters();
		c.n0_points = 100;
		c.n0_points_spent = 20;
		c.n0_points_booked = 10;
		c.useforpayments = true;
		zenvifen.Customer cu = new zenvifen.Customer();
		cu.counters = new zenvifen.LoyaltyCounters[] { c };
		assertEquals(65, cu.getAvailablePoints(5, 0));
		assertEquals(65, cu.getAvailablePts4Payment(5));
	}

	@Test
	void paymentDialogLabelsTheBalanceDueToPay() throws Exception {
		Sam_2 sam = loggedIn("1");
		sam.execHtmlCommand(gui("LOOKUP", "8001234567910", null));
		StringBuilder sent = new StringBuilder();
		sam.socket = new jwebsocket.JettyWebSocket() { @Override public void send(String s) { sent.append(s); } };
		sam.execHtmlCommand(gui("PAYCASH", null, null));
		assertTrue(sent.toString().contains("\"szBalanceDueLabel\":\"To pay\""), sent.toString());
		sam.execHtmlCommand(gui("LOGOFF", null, null));
	}
}
