/*
 * Seeds an open period dated 2026-01-01 and two processed CLOSEPERIOD steps for store 9, then runs
 * the close and the reopen in order. After the close starts, a second start and a reopen are both
 * refused. Once closePeriod answers OK and the scheduler rows are marked done, the reopen succeeds
 * and a repeated open is refused. Rows of store 9 are deleted before and after, so each run starts
 * from the same state.
 */
package Sam;

import static SyneLin.YBTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

/**
 * The scheduler tasks of a store close and reopen (store 9 of company 1, logo 1), against the
 * database of db/setup.sh with YB started here.
 */
class PeriodJobsTest {
	@BeforeAll
	static void start() throws Exception {
		BaseElvis.logger = SamMain.logger = new ElvisLogger("JOBSTEST");
		SyneLin.YBTest.startYB();
	}

	@Test
	void closePeriodRunsItsStepsThenTheStoreOpensAgain() throws Exception {
		sql("DELETE FROM system.periods WHERE n0_store_id = 9");
		sql("DELETE FROM system.scheduler WHERE n0_store_id = 9");
		sql("INSERT INTO system.periods (n0_store_id, dt_period, sz_status, dt_time_stamp) VALUES (9, '2026-01-01', 'O', '2026-01-01')");
		for (int step = 1; step <= 2; step++)
			sql("INSERT INTO system.scheduler (n0_company_id, n0_logo_id, n0_store_id, bl_processed, sz_result, sz_task_owner, n0_step) VALUES (1, 1, 9, 1, 'OK', 'CLOSEPERIOD', ?)", step);

		assertEquals("OK", ClosePeriodMonitor.startClosePeriod("force", 1, 1, 9));
		assertEquals("Close period already started", ClosePeriodMonitor.startClosePeriod("force", 1, 1, 9));
		// The store answers WAIT, not OK, while the close it has started is still pending.
		assertEquals("WAIT", OpenPeriod.exec("force", 1, 1, 9));
		assertEquals("OK", ClosePeriodAction.closePeriod("0", 1, 1, 9));
		// Closing turns the seeded 'O' row into 'C', and the store then reports no open period
		// number.
		assertEquals(1, sql("SELECT count(*) FROM system.periods WHERE n0_store_id = 9 AND sz_status = 'C' AND dt_period = '2026-01-01'"));
		assertEquals(null, Accountability.getStoreOpenPeriodNumber(9));

		// Steps added since the close are marked processed with OK; the reopen below expects that.
		sql("UPDATE system.scheduler SET bl_processed = 1, sz_result = 'OK' WHERE n0_store_id = 9");
		assertEquals("OK", OpenPeriod.exec("force", 1, 1, 9));
		assertNotNull(Accountability.getStoreOpenPeriodNumber(9));
		assertEquals("Period already open", OpenPeriod.exec("force", 1, 1, 9));
		sql("DELETE FROM system.periods WHERE n0_store_id = 9");
		sql("DELETE FROM system.scheduler WHERE n0_store_id = 9");
	}
}
