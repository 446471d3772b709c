/*
 * Starts EureCartStub from the eurecart section of data.json. It checks that an unknown order and
 * a finalize without a current order both give null, and that a found order becomes currentOrder
 * and can be finalized only once.
 */
package zenvifen.eurecart;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import servicestubs.EureCartStub;
import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

class EureCartClientTest {

	@Test
	void aScannedOrderBecomesTheCurrentOrderAndIsMarkedPaidOnce() throws Exception {
		BaseElvis.logger = new ElvisLogger("eurecart");
		EureCartStub stub = new EureCartStub(JsonParser.parseString(Files.readString(Path.of("stubs/servicestubs/data.json"))).getAsJsonObject().getAsJsonObject("eurecart"));
		EureCartClient.setBaseAPIUrl("http://127.0.0.1:" + stub.start(0));
		EureCartClient client = new EureCartClient();
		try {
			assertNull(client.onGetOrder("7654321", 3000));
			// No order has been found yet, so there is no current order to finalize.
			assertNull(client.onFinalizeCurrentOrder("1", "1", "3.81", "?", "?", "?", "?"));
			assertEquals(407, client.onGetOrder("1234567", 3000).totalIncTax);
			// A successful onGetOrder also fills currentOrder, which here has two items.
			assertEquals(2, client.currentOrder.items.size());
			assertEquals("OK", client.onFinalizeCurrentOrder("1", "1", "3.81", "?", "?", "?", "?").status);
			// The same finalize again returns "KO", so a paid order cannot be paid twice.
			assertEquals("KO", client.onFinalizeCurrentOrder("1", "1", "3.81", "?", "?", "?", "?").status);
		} finally {
			stub.stop();
		}
	}
}
