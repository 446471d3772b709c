/*
 * Runs the cash declaration, paid-out and master-data maintenance functions end to end, through a
 * session that logs in over a socket whose sends are collected in sent. Each test logs in with
 * login and drives commands with gui. It then reads the newest GUI message of a given command with
 * lastSent, or queries the database with sql. YB, the SAM loggers and the PIM server on port 2014
 * are set up once for the whole class. The company, item and operator tests restore or delete the
 * rows they write.
 */
package Sam;

import static SyneLin.YBTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jwebsocket.JettyWebSocket;
import zenvifen.ElvisLogger;

/**
 * The cash and master-data functions of the menu, run by a logged-in session as the GUI runs them, against the
 * database of db/setup.sh (YB and the PIM stand-in started here); what SAM sends to the GUI is kept in sent.
 */
class CashAndMasterDataJobsTest {
	/**
	 * Shared by every test: started once in start and stopped in stop.
	 */
	static Server pim;
	/**
	 * Instance field, so with JUnit's default per-method lifecycle each test starts with an empty
	 * list.
	 */
	final List<String> sent = new CopyOnWriteArrayList<>();

	/**
	 * The SamMain logger and monitor client are set before any session is built, because sessions
	 * created in the tests use them.
	 */
	@BeforeAll
	static void start() throws Exception {
		SyneLin.YBTest.startYB();
		SamMain.logger = new ElvisLogger("acctest");
		SamMain.monitorNotification = new monitor.MonitorNotificationClient();
		pim = stubs.pim.PimStandIn.start("stubs/pim/promos.json", 2014);
	}

	/**
	 * After the PIM server stops, pld_1.txt is removed from the working directory; File.delete
	 * just returns false if it is not there.
	 */
	@AfterAll
	static void stop() throws Exception {
		pim.stop();
		new java.io.File("pld_1.txt").delete();
	}

	/**
	 * The session's socket only records what SAM sends, so every GUI message lands in sent. LOGIN
	 * uses the operator number as its password, on device 1 of store 1, device type 3, in
	 * production mode.
	 */
	Sam_2 login(String operator) throws Exception {
		Sam_2 ws = new Sam_2(new JettyWebSocket() {
			@Override
			public void send(String s) {
				sent.add(s);
			}
		});
		ws.pim = new PimManager(ws, "Sam");
		gui(ws, "LOGIN", "\"parms\":{\"operator\":\"" + operator + "\",\"operator_pw\":\"" + operator
				+ "\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"3\",\"mode\":\"production\"}");
		return ws;
	}

	/**
	 * rest is pasted in unescaped after a comma, or left out when empty. For example, gui(ws,
	 * "MAINT_SELECT", "\"Val\":\"1\"") sends
	 * {"Command":"MAINT_SELECT","Source":"GUI","Destination":"SAM","Val":"1"}.
	 */
	static void gui(Sam_2 ws, String command, String rest) throws Exception {
		ws.execHtmlCommand("{\"Command\":\"" + command + "\",\"Source\":\"GUI\",\"Destination\":\"SAM\"" + (rest.isEmpty() ? "" : "," + rest) + "}");
	}

	/**
	 * Walks sent from newest to oldest and returns the first message containing
	 * "Command":"<command>". If there is none it returns "", so the caller's contains check fails
	 * and the empty message is shown.
	 */
	String lastSent(String command) {
		for (int i = sent.size() - 1; i >= 0; i--)
			if (sent.get(i).contains("\"Command\":\"" + command + "\""))
				return sent.get(i);
		return "";
	}

	/**
	 * Operator 1 declares the cash at closing. Each GENERIC_INPUT line is a count (value) of a
	 * denomination in cents (hiddenVal): 2 × 5000 + 3 × 100 = 10300. The newest type-2 log row of
	 * operator 1 must hold that amount as -10300.
	 */
	@Test
	void closingDeclarationCountsTheCashByDenomination() throws Exception {
		Sam_2 ws = login("1");
		gui(ws, "CASH_CLOSING_D", "");
		String mask = lastSent("MAINTENANCE");
		assertTrue(mask.contains("\"Callbackconfirm\":\"CMD_CLOS_DECL_OK\""), mask);
		assertTrue(mask.contains("\"Label\":\"50 EUR\",\"Val\":\"\",\"Type\":\"int\""), mask);
		gui(ws, "GENERIC_INPUT", "\"Callback\":\"CMD_CLOS_DECL_OK\",\"parms\":{\"InputData\":["
				+ "{\"dbField\":\"tender_val_1\",\"value\":\"2\",\"hiddenVal\":\"5000\",\"fieldType\":\"int\"},"
				+ "{\"dbField\":\"tender_val_1\",\"value\":\"3\",\"hiddenVal\":\"100\",\"fieldType\":\"int\"}]}");
		assertEquals(-10300, sql("SELECT n2_amount_price FROM rdb_log WHERE n0_trans_type = 2 AND n0_operator_no = 1 ORDER BY master_sequence DESC LIMIT 1"));
	}

	/**
	 * The amount 700 is queued on myQ before MAINT_SELECT, because picking account row 1 then
	 * reads the typed amount from myQ rather than from a later command. The result is a
	 * transaction of type 13 whose first line is item 900002 at 700, booked to misc account "200".
	 */
	@Test
	void paidOutSellsTheAccountsItemForTheAmountTyped() throws Exception {
		Sam_2 ws = login("99");
		gui(ws, "PAID_OUT", "");
		assertTrue(lastSent("SEARCH_UPDATE").contains("\"data2\":\"Petty expenses\""), lastSent("SEARCH_UPDATE"));
		ws.myQ.offer("{\"Command\":\"GENERIC_INPUT\",\"Val\":\"700\",\"Source\":\"GUI\",\"Destination\":\"SAM\"}");
		gui(ws, "MAINT_SELECT", "\"Val\":\"1\"");
		assertEquals(13, ws.T_Manager.get_xact_type());
		assertEquals("900002", ws.T_Manager.pluArray[0].code);
		assertEquals(700, ws.T_Manager.pluArray[0].price);
		assertEquals("200", ws.paidInOut.getMiscAccount());
	}

	/**
	 * Row 1 of the company list opens the mask with its name filled in. The saved description
	 * contains an apostrophe, and the SQL check doubles it ('Demo''s company') to prove the quote
	 * reached the column unchanged. The last statement puts the description back.
	 */
	@Test
	void companyMaintenanceShowsTheCompanyAndSavesIt() throws Exception {
		Sam_2 ws = login("99");
		gui(ws, "MNT_COMPANIES", "");
		gui(ws, "MAINT_SELECT", "\"Val\":\"1\"");
		String mask = lastSent("MAINTENANCE");
		assertTrue(mask.contains("\"Dbfieldname\":\"sz_company_name\",\"Label\":\"Name\",\"Val\":\"Demo Company\""), mask);
		gui(ws, "GENERIC_INPUT", "\"Callback\":\"CMD_COMPANY_MAINT_OK\",\"parms\":{\"InputData\":["
				+ "{\"dbField\":\"n0_company_id\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},"
				+ "{\"dbField\":\"sz_company_name\",\"value\":\"Demo Company\",\"fieldType\":\"TEXTFIELD\"},"
				+ "{\"dbField\":\"sz_description\",\"value\":\"Demo's company\",\"fieldType\":\"TEXTFIELD\"},"
				+ "{\"dbField\":\"sz_address\",\"value\":\"Via Roma 1, Milano\",\"fieldType\":\"TEXTFIELD\"}]}");
		assertEquals(1, sql("SELECT count(*) FROM system.companies WHERE n0_company_id = 1 AND sz_description = 'Demo''s company'"));
		sql("UPDATE system.companies SET sz_description = 'Demo Company' WHERE n0_company_id = 1");
	}

	/**
	 * Searching "Pas" and picking row 1 opens the item mask for Pasta 500g. Saving price 139 must
	 * show up in barcode_price_new for store 0. The final update sets the price back to 129.
	 */
	@Test
	void itemMaintenanceShowsTheItemAndItsNewPriceIsSold() throws Exception {
		Sam_2 ws = login("99");
		gui(ws, "MNT_ITEM", "");
		gui(ws, "SEARCH_CENTER_MAINT", "\"parms\":{\"Datum\":\"Pas\"}");
		gui(ws, "MAINT_SELECT", "\"Val\":\"1\"");
		String mask = lastSent("MAINTENANCE");
		assertTrue(mask.contains("\"Dbfieldname\":\"descr\",\"Label\":\"Description\",\"Val\":\"Pasta 500g\""), mask);
		gui(ws, "GENERIC_INPUT", "\"Callback\":\"CMD_ITEM_MAINT_OK\",\"parms\":{\"InputData\":["
				+ "{\"dbField\":\"n0_id\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},"
				+ "{\"dbField\":\"code\",\"value\":\"8001234567897\",\"fieldType\":\"TEXTFIELD\"},"
				+ "{\"dbField\":\"price\",\"value\":\"139\",\"fieldType\":\"NUMERIC\"}]}");
		assertEquals(139, sql("SELECT n0_price FROM elvispos.barcode_price_new WHERE sz_barcode = '8001234567897' AND n0_store_id = 0"));
		sql("UPDATE elvispos.barcode_price_new SET price = 129 WHERE n0_id = 1");
	}

	/**
	 * SANITY_DETAILS with Val 2 opens the second check of the list. Its rows include the one
	 * described "PUNTI-Points".
	 */
	@Test
	void sanityCheckShowsTheRowsOfTheChosenCheck() throws Exception {
		Sam_2 ws = login("99");
		gui(ws, "SANITY_CHECK", "");
		gui(ws, "SANITY_DETAILS", "\"Val\":\"2\"");
		assertTrue(lastSent("SEARCH_UPDATE").contains("\"data2\":\"PUNTI-Points\""), lastSent("SEARCH_UPDATE"));
	}

	/**
	 * CMD_LOGIN_MANAGER opens operator maintenance and ADD_RECORD_OPER starts a new record. The
	 * password goes in twice under the same field name. The user id "7" and the operator number
	 * are separate: the row must get an operator number above 100. The row is deleted afterwards
	 * so the test can run again.
	 */
	@Test
	void operatorMaintenanceAddsAnOperatorWithANumber() throws Exception {
		Sam_2 ws = login("99");
		gui(ws, "CMD_LOGIN_MANAGER", "");
		gui(ws, "ADD_RECORD_OPER", "");
		gui(ws, "GENERIC_INPUT", "\"Callback\":\"CMD_OPERATOR_MAINT_OK\",\"parms\":{\"InputData\":["
				+ "{\"dbField\":\"sz_user_id\",\"value\":\"7\",\"fieldType\":\"TEXTFIELD\"},{\"dbField\":\"sz_password\",\"value\":\"Bruno2026\",\"fieldType\":\"PASSWORD\"},"
				+ "{\"dbField\":\"sz_password\",\"value\":\"Bruno2026\",\"fieldType\":\"PASSWORD\"},{\"dbField\":\"sz_name\",\"value\":\"Bruno\",\"fieldType\":\"TEXTFIELD\"},"
				+ "{\"dbField\":\"sz_fname\",\"value\":\"Bianchi\",\"fieldType\":\"TEXTFIELD\"},{\"dbField\":\"n0_company_id\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},"
				+ "{\"dbField\":\"n0_logo_id\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},{\"dbField\":\"n0_store_id\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},"
				+ "{\"dbField\":\"n0_device_group_id\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},{\"dbField\":\"n0_group_id\",\"value\":\"1\",\"fieldType\":\"SELECTFIELD\"},"
				+ "{\"dbField\":\"n0_language\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},{\"dbField\":\"n0_session_timeout\",\"value\":\"5000\",\"fieldType\":\"NUMERIC\"},"
				+ "{\"dbField\":\"bl_initdecl_req\",\"value\":\"false\",\"fieldType\":\"BOOLEAN\"},{\"dbField\":\"bl_closdecl_req\",\"value\":\"false\",\"fieldType\":\"BOOLEAN\"}]}");
		assertEquals(1, sql("SELECT count(*) FROM system.users WHERE sz_user_id = '7' AND sz_password = 'Bruno2026' AND n0_operator_no > 100"));
		sql("DELETE FROM system.users WHERE sz_user_id = '7'");
	}

	/**
	 * The amount comes with a decimal comma ("300,00") in a NUMERIC field. The only check is that
	 * store 1 still has exactly one accountability_parms row afterwards.
	 */
	@Test
	void accountabilityParametersStayWhenTheirSaveFails() throws Exception {
		Sam_2 ws = login("99");
		gui(ws, "CMD_SET_ACC_PARM", "");
		gui(ws, "GENERIC_INPUT", "\"Callback\":\"CMD_ACC_PARM_MAINT_OK\",\"parms\":{\"InputData\":["
				+ "{\"dbField\":\"n0_company_id\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},{\"dbField\":\"n0_logo_id\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},"
				+ "{\"dbField\":\"n0_store_id\",\"value\":\"1\",\"fieldType\":\"NUMERIC\"},{\"dbField\":\"n2_auto_id_value\",\"value\":\"300,00\",\"fieldType\":\"NUMERIC\"}]}");
		assertEquals(1, sql("SELECT count(*) FROM system.accountability_parms WHERE n0_store_id = 1"));
	}
}
