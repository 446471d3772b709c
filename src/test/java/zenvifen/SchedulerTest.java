/*
 * Drives a real Scheduler thread with a QueryCallbacks that records every statement it is given.
 * The callbacks answer the first SELECT with the JSON rows and every later SELECT with " NO RECORD
 * FOUND". Each test then reads the list in order: the polling SELECT, then the statements the
 * scheduler writes after running job. The effect of job is visible through the static ran field.
 */
package zenvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** A due system.scheduler row runs its class and method; the callbacks stand for the database. */
class SchedulerTest {
	/**
	 * The rows name this class and job through sz_class_name and sz_method. The result is kept in
	 * a static field because the scheduler never holds a test instance.
	 */
	static String ran;

	public static String job(String parm, int company, int logo, int store) {
		ran = parm + "/" + company + "/" + logo + "/" + store;
		// Returns this fixed text so the tests can find it in the sz_result UPDATE.
		return "Period already open";
	}

	/** The statements of a scheduler whose first poll finds the rows given (JSON), the SELECT first; waits for n of them. */
	static List<String> run(String rows, int n) throws Exception {
		MainElvis.logger = new ElvisLogger("SCHEDTEST");
		// This is a copy-on-write list because the scheduler thread adds to it while the test
		// thread reads its size.
		List<String> sql = new CopyOnWriteArrayList<>();
		Scheduler s = new Scheduler("SAM,PERIODCTL", new QueryCallbacks() {
			public String SelectJsonArray(String q) {
				sql.add(q);
				// Only the first poll gets rows; every later poll finds no work, so no more
				// statements follow.
				return sql.size() == 1 ? rows : " NO RECORD FOUND";
			}

			public int Update(String q) {
				sql.add(q);
				return 1;
			}
		});
		// As a daemon, a scheduler that fails to stop cannot keep the test JVM alive.
		s.setDaemon(true);
		s.start();
		// Waits at most 100 × 100 ms, about 10 seconds, for n statements, then returns whatever
		// was captured so the asserts can show a short list.
		for (int i = 0; i < 100 && sql.size() < n; i++)
			Thread.sleep(100);
		s._stop();
		return sql;
	}

	@Test
	void failedRowIsClosedAndForcedOneIsPostedForTomorrow() throws Exception {
		List<String> sql = run("[{\"n0_id\":5,\"n0_company_id\":1,\"n0_logo_id\":2,\"n0_store_id\":3,\"bl_processed\":0,\"sz_description\":\"Open store period\","
				+ "\"sz_class_name\":\"zenvifen.SchedulerTest\",\"sz_method\":\"job\",\"sz_parm\":\"force\",\"dt_to_execute\":\"2026-01-01T00:00:00\","
				+ "\"n0_retry_delta\":0,\"n0_retries\":0,\"sz_repost_flag\":\"1,0,0\",\"sz_task_owner\":\"PERIODCTL\",\"n0_step\":0,\"n0_depend_on_step\":0}]", 3);
		assertTrue(sql.get(0).contains("a.sz_task_owner IN ('SAM','PERIODCTL')"));
		assertEquals("force/1/2/3", ran);
		// sz_repost_flag "1,0,0" gives INTERVAL '1 days', and the INSERT comes before the UPDATE
		// that closes row 5.
		assertTrue(sql.get(1).startsWith("INSERT INTO system.scheduler") && sql.get(1).contains("INTERVAL '1 days'"), sql.get(1));
		assertTrue(sql.get(2).contains("sz_result = 'Period already open' where n0_id = 5"), sql.get(2));
	}

	@Test
	void repostedRowIsDueOneIntervalAfterItsDueTime() throws Exception {
		List<String> sql = run("[{\"n0_id\":6,\"n0_company_id\":1,\"n0_logo_id\":1,\"n0_store_id\":1,\"bl_processed\":0,\"sz_description\":\"Auto closing declaration\","
				+ "\"sz_class_name\":\"zenvifen.SchedulerTest\",\"sz_method\":\"job\",\"sz_parm\":\"force\",\"dt_to_execute\":\"2026-01-01T08:00:00\","
				+ "\"n0_retry_delta\":0,\"n0_retries\":0,\"sz_repost_flag\":\"0,0,10\",\"sz_task_owner\":\"PERIODCTL\",\"n0_step\":0,\"n0_depend_on_step\":0}]", 3);
		// Flag "0,0,10" gives INTERVAL '10 minutes', added to the row's own dt_to_execute of 08:00
		// and not to the time it ran.
		assertTrue(sql.get(1).contains("TO_TIMESTAMP('2026-01-01 08:00:00'") && sql.get(1).contains("INTERVAL '10 minutes'"), sql.get(1));
	}

	@Test
	void failedRowWithoutParmIsClosedAndTheSchedulerGoesOn() throws Exception {
		String row = "{\"n0_id\":7,\"n0_company_id\":1,\"n0_logo_id\":1,\"n0_store_id\":1,\"bl_processed\":0,\"sz_description\":\"No parm\","
				+ "\"sz_class_name\":\"zenvifen.SchedulerTest\",\"sz_method\":\"job\",\"sz_parm\":null,\"dt_to_execute\":\"2026-01-01T08:00:00\","
				+ "\"n0_retry_delta\":0,\"n0_retries\":0,\"sz_repost_flag\":null,\"sz_task_owner\":\"SAM\",\"n0_step\":0,\"n0_depend_on_step\":0}";
		// Row 8 is row 7 with another id. Both have a null sz_parm and a null sz_repost_flag.
		List<String> sql = run("[" + row + "," + row.replace("\"n0_id\":7", "\"n0_id\":8") + "]", 3);
		// There are exactly three statements (one SELECT and one UPDATE per row) and no INSERT,
		// since neither row has a repost flag.
		assertEquals(3, sql.size(), sql.toString());
		assertTrue(sql.get(1).endsWith("sz_result = 'Period already open' where n0_id = 7"), sql.get(1));
		assertTrue(sql.get(2).endsWith("where n0_id = 8"), sql.get(2));
	}
}
