/*
 * Integration test that connects DbStatement to a PostgreSQL server and runs one freeQuery on
 * connection 1, logging the result and the DbQueryResponse code and message. It asserts nothing.
 */
package gartenix;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

public class DbQueryTest {
	@Test
	public void test() {
		BaseElvis.logger = new ElvisLogger("SERVER");
		DbStatement.setLogger(BaseElvis.logger);
		// connect statements and open connections
		String connectUrl = "jdbc:postgresql://database/Elvis?user=elvispos&password=PASSWORD";
		// Connect errors are only printed; the query still runs and reports its outcome through
		// qr.
		try {
			DbStatement.performDbConnect("SERVER", "SERVER", connectUrl);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		DbQueryResponse qr = new DbQueryResponse();
		String result = DbQuery.freeQuery("select * from elvispos.barcode_price_new limit 1", 1, qr);
		BaseElvis.logger.info("result: " + result);
		BaseElvis.logger.info("qr:" + qr.msg);
		BaseElvis.logger.info("qr:" + qr.code);

	}

}
