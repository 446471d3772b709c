/*
 * Checks that sales by hour keep cents: sales of 149 and 250 at 10:10 and 10:40 give hour "10",
 * amount "3.99" and a count of "2".
 */
package Sam;

import static SyneLin.YBTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import zenvifen.GenericReport;

class ReportManagerTest {

	@Test
	void salesByHourKeepsTheCents() throws Exception {
		SamMain.logger = new zenvifen.ElvisLogger("reporttest");
		SyneLin.YBTest.startYB();
		// Store 8 is emptied first, so only the two rows inserted below are counted.
		sql("DELETE FROM rdb_log WHERE n0_unique_str_no = 8");
		sql("INSERT INTO rdb_log (n0_unique_str_no, n0_operator_no, n0_trans_type, bl_suspended, bl_voided, bl_void_prev,"
				+ " bl_refund, n0_tot_sold_item, n2_amount_price, dt_time_stamp_end) VALUES (8, 1, 0, 0, 0, 0, 0, 1, 149, '2026-01-01 10:10'),"
				+ " (8, 1, 0, 0, 0, 0, 0, 2, 250, '2026-01-01 10:40')");
		GenericReport[] r = new ReportManager().salesByHour(1, 8, true, "2026-01-01", null, null);
		assertEquals("10", r[0].labelx);
		assertEquals("3.99", r[0].data1);
		assertEquals("2", r[0].data2);
	}
}
