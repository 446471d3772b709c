/*
 * Tests PIM promotion handling on bare sessions that never log in, against the PIM server that
 * PimStandIn starts from promos.json on port 2014. session builds the parts a sale needs by hand
 * and begins a PIM transaction. Lines are then placed in pluArray, sent to PIM, and awaitRewards
 * pumps PIM messages until the rewards answer arrives. Two more tests cover a session with nothing
 * listening on the PIM port and the barcode field of a catalina Item.
 */
package Sam;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import stubs.pim.PimStandIn;
import zenvifen.DeviceId;
import zenvifen.ElvisLogger;
import zenvifen.Store;

class HandlePromoTest {

	/**
	 * Prices are in cents. Every line built here gets VAT "10000" and is marked discountable.
	 */
	static Plu plu(String code, int price, String dept) {
		Plu p = new Plu();
		p.code = code;
		p.price = price;
		p.dept = dept;
		p.vat = "10000";
		p.discountable = true;
		return p;
	}

	/**
	 * No socket is given (null). The logger is set before the session exists. The
	 * begin-transaction message goes to PIM before any test sends an item.
	 */
	static Sam_2 session() throws Exception {
		SamMain.logger = new ElvisLogger("pimtest");
		Sam_2 ws = new Sam_2(null);
		ws.deviceOptions = new peldeTra.DeviceOptions();
		ws.T_Manager = new TransactionManager(ws, true);
		ws.store = new Store();
		ws.device_id = new DeviceId();
		ws.pim = new PimManager(ws, "Sam");
		ws.pim.hp.sendBeginXactToPim();
		return ws;
	}

	/**
	 * Processes PIM messages for at most 500 rounds of 10 ms, stopping early once an applyRewards
	 * answer is flagged. It never fails on timeout itself; the next asserts do. The flag is
	 * cleared so the next call waits for a fresh answer.
	 */
	static void awaitRewards(Sam_2 ws) throws Exception {
		for (int i = 0; i < 500 && !ws.pim.hp.isApplyRwdReceived(); i++) {
			ws.pim.processPimMsg();
			Thread.sleep(10);
		}
		ws.pim.hp.setApplyRwdReceived(false);
	}

	/**
	 * Pasta (129, dept 1) and milk (149, dept 2) are sent. Only pasta's entry gets a discount: 10%
	 * of 129 is 12.9, read back as 13, and milk's entry gets 0. Soap in department 3 is sent
	 * afterwards on its own.
	 */
	@Test
	void departmentPromotionOfPimDiscountsOnlyItsLines() throws Exception {
		// Each test starts and stops its own server in try/finally, so port 2014 is freed even
		// when an assert fails.
		Server pim = PimStandIn.start("stubs/pim/promos.json", 2014);
		try {
			Sam_2 ws = session();
			Plu pasta = plu("1001", 129, "1"), milk = plu("1003", 149, "2"), soap = plu("1004", 250, "3");
			ws.T_Manager.pluArray[0] = pasta;
			ws.T_Manager.pluArray[1] = milk;
			ws.T_Manager.pluArray[2] = soap;
			ws.pim.hp.sendItemToPim(pasta, 1, false);
			ws.pim.hp.sendItemToPim(milk, 2, false);
			awaitRewards(ws);
			assertEquals(13, ws.pim.hp.getDiscountsForThisEntry(1, ws.pim.hp.ALL_ONITEM, 0, false));
			assertEquals(0, ws.pim.hp.getDiscountsForThisEntry(2, ws.pim.hp.ALL_ONITEM, 0, false));
			ws.pim.hp.sendItemToPim(soap, 3, false);
			awaitRewards(ws);
			// the digital coupon issued on department 3 is a voucher: no discount in its department total (HardTot)
			assertEquals(0, ws.pim.hp.getDiscountsForThisEntry(3, ws.pim.hp.GIVEME_ALL_ONITEM, 0, false));
			assertEquals("ITEM", ws.pim.hp.getApplyOn("9001"));
		} finally {
			pim.stop();
		}
	}

	/**
	 * Oil at 3500 in department 1 earns the 10% item discount of 350. The DC5EURO voucher is then
	 * sent straight over the PIM socket. It must be redeemable once for 500, and the item discount
	 * must stay 350, both in the total and on entry 1.
	 */
	@Test
	void digitalCouponRedeemGivesItsValueAndNoItemDiscount() throws Exception {
		Server pim = PimStandIn.start("stubs/pim/promos.json", 2014);
		try {
			Sam_2 ws = session();
			Plu oil = plu("1002", 3500, "1");
			ws.T_Manager.pluArray[0] = oil;
			ws.pim.hp.sendItemToPim(oil, 1, false);
			awaitRewards(ws);
			ws.pim.wsc.send("{\"Source\":\"SAM\",\"Destination\":\"PIM\",\"Object\":\"Transaction\",\"Method\":\"addVoucher\",\"Sync\":0,\"parms\":{\"voucherCode\":\"DC5EURO\"}}");
			awaitRewards(ws);
			peldeTra.UtilityQtyValue cpn = ws.pim.hp.getNumAndRewardOfDigitalCouponRedeemable("DC5EURO");
			assertEquals(1, cpn.quantity);
			assertEquals(500, cpn.value);
			assertEquals(350, ws.T_Manager.getDiscItemSum());
			assertEquals(350, ws.pim.hp.getDiscountsForThisEntry(1, ws.pim.hp.GIVEME_ALL_ONITEM, 0, false));
		} finally {
			pim.stop();
		}
	}

	/**
	 * No LOGIN and no PIM server: the spooler's execute must return false rather than hang.
	 */
	@Test
	void sessionWithoutPimGoesOnWithItsMessages() throws Exception {
		SamMain.logger = new ElvisLogger("pimtest");
		Sam_2 ws = new Sam_2(null);
		ws.pim = new PimManager(ws, "Sam"); // nothing listens on the PIM port: six attempts, each waiting out its timeout
		assertFalse(ws.messageSpooler.execute());
	}

	/**
	 * The 13-digit code lands in bytes 24 to 30 of the message, two digits per byte. Seven bytes
	 * hold 14 digits, so one leading zero right-aligns the 13.
	 */
	@Test
	void catalinaItemCarriesTheThirteenDigitsOfItsBarcodeRightAligned() {
		catalina.Item item = new catalina.Item();
		item.setUPCPLU("0800123456792");
		assertArrayEquals(new byte[] { 0x00, (byte) 0x80, 0x01, 0x23, 0x45, 0x67, (byte) 0x92 }, java.util.Arrays.copyOfRange(item.message, 24, 31));
	}
}
