package invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Obtevan.Rdb_log_item;
import json.JsonUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import peldeTra.VatTaxRates;
import zenvifen.BaseElvis;
import zenvifen.SendYB;

/** The seeded data an invoice is made from: VAT rates (VatExempt's list) and the logged items. Database of db/setup.sh. */
class InvoiceDataTest {

	@BeforeAll
	static void startYB() throws Exception {
		SyneLin.YBTest.startYB();
	}

	@Test
	void vatRatesOfTheStoreParse() {
		String q = VatTaxRates.query.replaceFirst(":<language>", "1").replaceFirst(":<company>", "1").replaceFirst(":<logo>", "1");
		VatTaxRates[] r = BaseElvis.gson.fromJson(SendYB.execute(1003, q, null), VatTaxRates[].class);
		assertEquals(2200, r[0].n3_vat_percentage);
	}

	@Test
	void aLoggedItemIsFoundForTheInvoice() {
		Rdb_log_item i = new Rdb_log_item();
		i.DT_TIME_STAMP = "'2001-02-03 10:00:00'";
		i.DT_PERIOD_NO = null;
		i.N0_TERMINAL_NO = "7";
		i.N0_XACT_NO = "9001";
		i.N0_UNIQUE_STR_NO = "1";
		i.SZ_ITEM_REF_NO = "'8001234567903'";
		i.SZ_DESCRIPTION = "'Olive oil'";
		assertEquals("DONE", SendYB.execute(20000, JsonUtil.obj2json(i), null));
		assertEquals("1", SendYB.execute(1002, "SELECT count(*) FROM rdb_log_item WHERE n0_terminal_no = 7 AND n0_xact_no = 9001", null).trim());
		SendYB.execute(1000, "DELETE FROM rdb_log_item WHERE n0_terminal_no = 7 AND n0_xact_no = 9001", null);
	}
}
