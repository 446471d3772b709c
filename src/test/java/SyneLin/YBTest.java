/*
 * startYB starts the server in this JVM, or goes on with the one already exported, and then
 * connects BaseElvis to it; other test classes call it too. sql seeds and reads data directly over
 * JDBC, while yb sends numbered commands through SendYB. Each test compares a command's text
 * answer with the database state.
 */
package SyneLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Obtevan.Rdb_log;
import json.JsonUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.ElvisLogger;
import zenvifen.SendYB;

/** YB and SAM's calls to it, against the database of db/setup.sh (PostgreSQL running, "database" = 127.0.0.1). */
public class YBTest {

	@BeforeAll
	public static void startYB() throws Exception {
		// The logger is created only when none is set, so one installed by the calling test class
		// is kept.
		if (BaseElvis.logger == null)
			BaseElvis.logger = new ElvisLogger("YBTEST");
		try {
			// A second start in the same run throws ExportException, which is swallowed so several
			// test classes can call startYB.
			YB.start("jdbc:postgresql://database/Elvis?user=elvispos");
		} catch (java.rmi.server.ExportException e) {
			// a YB already serves this machine
		}
		BaseElvis.connectToYb(null);
	}

	/**
	 * One connection, opened on the first sql call and kept for the rest of the run.
	 */
	static java.sql.Connection db;

	/** One statement on the database of db/setup.sh: its update count, or the first column of its first row (-1 with none). */
	public static int sql(String q, Object... v) throws Exception {
		// The URL is the same one YB is started with, so both see the same database.
		if (db == null)
			db = java.sql.DriverManager.getConnection("jdbc:postgresql://database/Elvis?user=elvispos");
		try (java.sql.PreparedStatement ps = db.prepareStatement(q)) {
			for (int i = 0; i < v.length; i++)
				ps.setObject(i + 1, v[i]);
			// execute gives false for an update, which returns its row count: an INSERT of two
			// rows gives 2. For a query, the first column of the first row is read as int, so
			// count(*) works and an empty result gives -1.
			if (!ps.execute())
				return ps.getUpdateCount();
			java.sql.ResultSet rs = ps.getResultSet();
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	/**
	 * Returns the text SendYB answers, with no third argument.
	 */
	static String yb(int cmd, Object p) {
		return SendYB.execute(cmd, p, null);
	}

	@Test
	void selectGivesNameValueRows() {
		// Command 1001 writes each column as name=value with no separator. An empty result gives "
		// NO RECORD FOUND" with a leading space, and a bad statement gives "SQL ERROR".
		assertEquals("n0_store_id=1sz_description=Demo Store", yb(1001, "select n0_store_id, sz_description from system.store where n0_store_id = 1"));
		assertEquals(" NO RECORD FOUND", yb(1001, "select sz_description from system.store where n0_store_id = -1"));
		assertEquals("SQL ERROR", yb(1001, "selec sz_description from system.store"));
	}

	@Test
	void jsonArrayQuery() {
		// 1003 returns the rows as a JSON array keyed by the column aliases.
		assertEquals("[{\"id\":1,\"descr\":\"Cash\"},{\"id\":2,\"descr\":\"Card\"}]",
				yb(1003, "select n0_tender_no as id, sz_default_descr as descr from public.tender where n0_tender_no <= 2 order by 1"));
		assertEquals(" NO RECORD FOUND", yb(1003, "select 1 where false"));
		String q = "select n0_id, dt_valid_from, jvalues from services.voucher where n0_id = 1";
		// 1008 must give the same text as 1003 for this row with date and JSON columns.
		assertEquals(yb(1003, q), yb(1008, q));
		assertEquals(" NO RECORD FOUND", yb(1008, "select 1 where false"));
	}

	@Test
	void invoiceAndCreditNoteNumbersCountApartAndRestartEachYear() {
		// With the stored year moved back by one, the next numbers restart. 1013 and 1021 keep
		// separate counters: each answers 1, and a second 1013 call answers 2.
		yb(1000, "update public.invoice_info set n0_year = n0_year - 1 where n0_id = 1");
		assertEquals("1", yb(1013, "1"));
		assertEquals("1", yb(1021, "1"));
		assertEquals("2", yb(1013, "1"));
		assertEquals(" NO RECORD FOUND", yb(1013, "99"));
	}

	@Test
	void remoteTransactionSpansCalls() {
		// BEGIN sent through 1000 opens a transaction that later calls stay in. So 1009 sees the
		// uncommitted insert, and after ROLLBACK 1002 counts 0.
		yb(1000, "BEGIN");
		yb(1000, "insert into system.store_device_types values (77, 'TEMP')");
		assertEquals("1", yb(1009, "select count(*) from system.store_device_types where n0_store_dev_type = 77"));
		yb(1000, "ROLLBACK");
		assertEquals("0", yb(1002, "select count(*) from system.store_device_types where n0_store_dev_type = 77"));
	}

	@Test
	void logRecordIsInsertedInItsOpenPeriod() {
		Rdb_log r = new Rdb_log();
		// A random transaction number keeps rows of earlier runs from matching the query below.
		String xact = "" + (int) (Math.random() * 1000000000);
		r.DT_TIME_STAMP_ST = r.DT_TIME_STAMP_END = "'2024-05-01 10:20:30.0'";
		r.N0_XACT_NO = xact;
		r.N0_OPERATOR_NO = r.N0_TERMINAL_NO = r.N0_UNIQUE_STR_NO = "1";
		// With no period given, the insert must take the store's open period. The query answers
		// "t" when it equals the latest 'O' period of store 1.
		r.DT_PERIOD_NO = null;
		yb(20000, JsonUtil.obj2json(r));
		assertEquals("t", yb(1002, "select dt_period_no = (select max(dt_period) from system.periods where sz_status = 'O' and n0_store_id = 1)"
				+ " from rdb_log where n0_xact_no = " + xact));
	}

	@Test
	void namedStatementLooksUpItem() {
		DbAccessByNick n = new DbAccessByNick();
		n.szNickName = "Plu.NewPriceLookup";
		n.paramValuesMap.put("sz_item_ref_no", "8001234567897");
		n.paramValuesMap.put("n0_company_id", 1);
		n.paramValuesMap.put("n0_logo_id", 1);
		n.paramValuesMap.put("dt_date_from", "2024-05-01 10:00:00");
		n.paramValuesMap.put("dt_date_to", "2024-05-01 10:00:00");
		n.paramValuesMap.put("n0_store_number", 1);
		// Only the start of the JSON is checked, up to the price 129.
		assertTrue(yb(10001, n).startsWith("[{\"code\":\"8001234567897\",\"internalcode\":\"1001\",\"descr\":\"Pasta 500g\",\"price\":129,"));
		n.szNickName = "Plu.NoSuchStatement";
		// An unknown nickname answers like a bad statement.
		assertEquals("SQL ERROR", yb(10001, n));
	}

	@Test
	void releasedVoucherCanBeTakenAgain() throws Exception {
		aldetec.Voucher v = new aldetec.Voucher();
		try {
			v.readForUpdate("V0001");
			v.releaseVoucher("V0001"); // e.g. its sale line voided
			v.readForUpdate("V0001"); // "Not available" while it stays locked
		} finally {
			// Setting otp_read to otp_write, whatever happened above, leaves V0001 as the next run
			// expects it.
			sql("UPDATE services.voucher SET otp_read = otp_write WHERE sz_code = 'V0001'");
		}
	}

	@Test
	void samConfigComesFromDatabase() {
		// deviceId 1 here has to come from the database rows of the setup.
		Sam.SamMain.loadSamConfig("sam.properties", null);
		assertEquals(1, Sam.Parms.deviceId);
	}
}
