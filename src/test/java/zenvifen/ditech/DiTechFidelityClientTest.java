/*
 * Starts DiTechStub on a free port with the ditech section of stubs/servicestubs/data.json and
 * points the three static DiTechFidelityClient base URLs at it. It then walks one card and its
 * digital coupons through lookup, reservations, emission, check and burn, in that order. Each step
 * depends on the previous one: the check uses a coupon from the emission, and the burns use the
 * same coupon.
 */
package zenvifen.ditech;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import servicestubs.DiTechStub;
import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;
import zenvifen.ditech.models.DiTechCard;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import zenvifen.ditech.models.DitechDigitalCouponEmitAnswer;

class DiTechFidelityClientTest {

	@Test
	void cardLookupAndCouponEmitCheckBurn() throws Exception {
		BaseElvis.logger = new ElvisLogger("ditech");
		// The path is relative, so the test must run from the project root.
		DiTechStub stub = new DiTechStub(JsonParser.parseString(Files.readString(Path.of("stubs/servicestubs/data.json"))).getAsJsonObject().getAsJsonObject("ditech"));
		String base = "http://127.0.0.1:" + stub.start(0);
		// The base URLs are static, so they must be set before the client makes its first call.
		DiTechFidelityClient.setBaseAPIUrl(base + "/fidelity");
		DiTechFidelityClient.setbaseDCEmitApiUrl(base + "/dcservice/api");
		DiTechFidelityClient.setbaseDCRedeemApiUrl(base + "/dcservice/XMLRPCInterface.rem");
		DiTechFidelityClient client = new DiTechFidelityClient();
		client.useYB(false);
		client.setHttpConnTimeout(3000);
		try {
			DiTechCard card = client.onGetCard("2700000000011", "00001", null);
			assertEquals("200", card.CODE);
			assertEquals(1250, card.Saldi[0].SALDO);
			assertTrue(card.EXIST_PRENOTAZIONI);
			assertEquals(1, client.onGetPrenotazioni(card.COD_TES, "17002", false).prenotazioni.length);
			// An unknown card comes back as a card with CODE "404", not as an exception.
			assertEquals("404", client.onGetCard("999", "00001", null).CODE);

			DitechDigitalCouponEmitAnswer emit = BaseElvis.gson.fromJson(
					client.onEmitFixValueDigitalCoupons("DC5EURO", 2, card.COD_TES, 1, 1, 7, 42), DitechDigitalCouponEmitAnswer.class);
			assertEquals("OK", emit.Response.responseCodeField);
			// Coupons[1] is the second of the two coupons emitted.
			String coupon = emit.Coupons[1].Codice;
			// The same emission with only the last argument changed from 42 to 43 returns no
			// Coupons.
			assertNull(BaseElvis.gson.fromJson(client.onEmitFixValueDigitalCoupons("DC5EURO", 2, card.COD_TES, 1, 1, 7, 43), DitechDigitalCouponEmitAnswer.class).Coupons);

			DitechDigitalCouponCheckAnswer check = client.processResponse(client.onCheckFixValueDigitalCoupons(coupon, card.COD_TES, 1, 44, 7, 1));
			assertEquals("0", check.ReturnCode);
			assertEquals("DC5EURO", check.PromoCode);
			// Repeating the identical check gives a PosMessage containing "impegnato" instead of a
			// second success.
			assertTrue(client.processResponse(client.onCheckFixValueDigitalCoupons(coupon, card.COD_TES, 1, 44, 7, 1)).PosMessage.contains("impegnato"));
			// The burn with 44, the same value the check used, succeeds; the next burn of that
			// coupon with 45 returns "1".
			assertEquals("0", client.parseXmlRespBurn(client.onBurnFixValueDigitalCoupon(coupon, card.COD_TES, 1, 44, 7, 1)).ReturnCode);
			assertEquals("1", client.parseXmlRespBurn(client.onBurnFixValueDigitalCoupon(coupon, card.COD_TES, 1, 45, 7, 1)).ReturnCode);
		} finally {
			// Stopping the stub in finally frees its port even when an assert fails.
			stub.stop();
		}
	}
}
