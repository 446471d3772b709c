/*
 * Runs ServerRT with the EPSON driver against a local RtServerStub. Its database lookups are
 * answered by the BaseElvis.yb_i lambda, which points it at that stub. sale builds a one-line cash
 * sale in cents. The test stores three sales and checks how the document number, the Z number and
 * the daily total move across endOfDay.
 */
package zenvifen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cyvirel.RTConstantsAndEnums;
import cyvirel.RTFiscalDocument;
import cyvirel.RTFiscalDocumentHeader;
import cyvirel.RTFiscalDocumentItemBase;
import cyvirel.RTFiscalDocumentPayment;
import cyvirel.RTFiscalDocumentSaleItem;
import servicestubs.RtServerStub;
import zalsara.CyviRelResponseSignature;

class ServerRTTest {

	/**
	 * The yb_i lambda reads this at call time, so it must be set before ServerRT is constructed.
	 */
	static int port;

	@BeforeAll
	static void yb() {
		// Command 1001 is answered as a one-row update, and a VAT lookup maps id 22 to code "1".
		// Any other query returns the server_rt row with timeouts of 3000.
		BaseElvis.logger = new ElvisLogger("rt");
		// YB answers the system.server_rt row of this till (RT module on the stand-in port) and the VAT map
		BaseElvis.yb_i = (cmd, q) -> cmd == 1001 ? "UPDATE 1 DONE"
				: String.valueOf(q).contains("srt_vat_codes") ? "[{\"n0_id\":22,\"sz_srt_vat_code\":\"1\"}]"
				: "[{\"sz_jsrt_ip\":\"127.0.0.1\",\"n0_jsrt_port\":" + port + ",\"n0_jsrt_timeout\":3000,\"n0_server_timeout\":3000,"
						+ "\"sz_server_url\":\"http://127.0.0.1/srt\",\"sz_user\":\"u\",\"sz_pw\":\"p\",\"n0_store_id\":1,\"n0_pos_id\":1}]";
	}

	static RTFiscalDocument sale(int cents) {
		RTFiscalDocumentHeader h = new RTFiscalDocumentHeader();
		h.setDocumentType(RTConstantsAndEnums.FiscalDocumentType.Selling);
		h.setTotalAmount(cents);
		h.setTotalCashAmount(cents);
		h.setTotalPaidAmount(cents);
		h.setDocDateTime(new Date());
		RTFiscalDocumentPayment pay = new RTFiscalDocumentPayment();
		pay.setItemID(2);
		pay.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Cash);
		pay.setAmount(cents);
		pay.setDescription("CASH");
		RTFiscalDocumentSaleItem item = new RTFiscalDocumentSaleItem();
		item.setItemID(1);
		item.setDescription("PANE & LATTE");
		item.setQuantity(1000);
		item.setUnitPrice(cents);
		item.setGrossAmount(cents);
		item.setAmount(cents);
		// Id 22 is the n0_id that the VAT query answers.
		item.setVatID(22);
		item.setVatPercentage(2200);
		ArrayList<RTFiscalDocumentItemBase> details = new ArrayList<>();
		details.add(pay);
		details.add(item);
		RTFiscalDocument doc = new RTFiscalDocument();
		doc.setHeader(h);
		doc.setDetails(details);
		return doc;
	}

	@Test
	void epsonRegistersDocumentsAndDailyClosureStartsNextZ() throws Exception {
		// Port 0 lets the stub take a free port. The port is stored before ServerRT reads its
		// configuration.
		port = new RtServerStub(0, null).getPort();
		ServerRT srt = new ServerRT("EPSON");
		RTFiscalDocument doc = sale(1500);
		// The payment was added first, yet getDetails puts the sale item at index 0.
		assertTrue(doc.getDetails().get(0) instanceof RTFiscalDocumentSaleItem);
		CyviRelResponseSignature first = srt.storeFiscalDocument(doc);
		assertEquals(1, first.getzNumber());
		assertEquals(1, first.getDocNumber());
		// The token signature is 64 characters long.
		assertEquals(64, first.getTokenSignature().length());
		assertEquals(2, srt.storeFiscalDocument(sale(250)).getDocNumber());
		// 1500 + 250 = 1750 cents for the day so far.
		assertEquals(1750, srt.getDailyAmount());
		srt.endOfDay();
		CyviRelResponseSignature next = srt.storeFiscalDocument(sale(100));
		// After endOfDay the Z number goes from 1 to 2, document numbering restarts at 1, and the
		// daily total holds only the 100 of the new sale.
		assertEquals(2, next.getzNumber());
		assertEquals(1, next.getDocNumber());
		assertEquals(100, srt.getDailyAmount());
	}
}
