package jhim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import argo.jdom.JdomParser;
import argo.jdom.JsonRootNode;
import jwebsocket.JettyWebSocket;
import jwebsocket.WsServer;
import zenvifen.BaseElvis;

/** JHIM's device handlers, driven the way SAM drives them, on the JavaPOS stand-ins of stubs/jpos/jpos.xml. */
class JhimDevicesTest {
	static Path dir;
	static JhimRunner sam;
	/**
	 * Shared by all tests and never cleared, so reply skips any leftover messages with other
	 * methods.
	 */
	static final BlockingQueue<String> toSam = new LinkedBlockingQueue<>();

	/**
	 * Builds a runner whose outbound messages all land in q, so tests can read JHIM's answers to
	 * that client.
	 */
	static JhimRunner client(BlockingQueue<String> q) {
		return new JhimRunner(new JettyWebSocket() {
			@Override
			public void send(String s) {
				q.add(s);
			}
		});
	}

	/**
	 * Wraps parms in braces as a SAM-to-JHIM request with Sync 1; an empty parms gives "parms":{}.
	 */
	static void send(JhimRunner r, String obj, String method, String parms) {
		r.parse("{\"Source\":\"SAM\",\"Destination\":\"JHIM\",\"Command\":\" \",\"Object\":\"" + obj + "\",\"Method\":\""
				+ method + "\",\"Sync\":1,\"parms\":{" + parms + "}}");
	}

	/**
	 * Each poll waits up to 5 s, so the loop fails only when 5 s pass with no message at all.
	 * Messages for other methods are dropped along the way.
	 */
	static JsonRootNode reply(BlockingQueue<String> q, String method) throws Exception {
		for (String s; (s = q.poll(5, TimeUnit.SECONDS)) != null;)
			if (s.contains("\"Method\":\"" + method + "\""))
				return new JdomParser().parse(s);
		// fail is generic, so it can stand as the JsonRootNode return.
		return fail("no " + method);
	}

	static int num(JsonRootNode n, String key) {
		// Reads the numeric text under parms.key as an int; a non-integer value throws
		// NumberFormatException.
		return Integer.parseInt(n.getNumberValue("parms", key));
	}

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("jhim");
		// These properties are set before any handler is built, so the JavaPOS registry loads
		// stubs/jpos/jpos.xml.
		System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");
		System.setProperty("jpos.config.populatorFile", System.getProperty("basedir", ".") + "/stubs/jpos/jpos.xml");
		System.setProperty("stubs.jpos.dir", dir.toString());
		System.setProperty("stubs.jpos.port", "14104");
		// A short close delay keeps the drawer test's "closed" answer within reply's 5 s wait.
		System.setProperty("stubs.jpos.drawerCloseMs", "300");
		BaseElvis.logger = Jhim.logger;
		Jhim.jhimCfg = new JhimConfig();
		new Printer("defaultFiscalPrinter");
		new Display("defaultLineDisplay");
		new Drawer("defaultDrawer");
		new Barcode("defaultScanner");
		new Changer("defaultCashChanger");
		// The SAM runner takes the lock once for the whole class; the device tests depend on it
		// still holding the lock.
		sam = client(toSam);
		send(sam, "Lock", "get", "\"Timeout\":\"30\"");
		assertEquals(1, num(reply(toSam, "LockResp"), "green"));
	}

	@Test
	void aClientWithoutTheLockIsAnsweredNotLocked() throws Exception {
		BlockingQueue<String> q = new LinkedBlockingQueue<>();
		JhimRunner other = client(q);
		send(other, "Lock", "get", "\"Timeout\":\"30\"");
		// green 0 means the lock was refused, because sam already holds it.
		assertEquals(0, num(reply(q, "LockResp"), "green"));
		send(other, "Drawer", "Open", "");
		// A device request from a client without the lock is answered NotLocked instead of being
		// run.
		reply(q, "NotLocked");
	}

	@Test
	void aForcedReleaseWhileNobodyHoldsTheLockLetsOnlyOneTillTakeIt() throws Exception {
		BlockingQueue<String> q = new LinkedBlockingQueue<>();
		JhimRunner other = client(q);
		// sam first releases, so nobody holds the lock when the forced release arrives.
		send(sam, "Lock", "release", "");
		// SAM's Lock.forceRelease (as on a void-all): a release with Sync -1, let through without the lock
		other.parse("{\"Source\":\"SAM\",\"Destination\":\"JHIM\",\"Command\":\"UnLock\",\"Object\":\"Lock\",\"Method\":\"release\",\"Sync\":-1,\"parms\":{}}");
		send(sam, "Lock", "get", "\"Timeout\":\"30\"");
		// sam gets the lock back, and the other till is then refused, so a single lock holder is
		// left.
		assertEquals(1, num(reply(toSam, "LockResp"), "green"));
		send(other, "Lock", "get", "\"Timeout\":\"30\"");
		assertEquals(0, num(reply(q, "LockResp"), "green"));
	}

	@Test
	void aSaleIsPrintedAndRaisesTheDailyTotal() throws Exception {
		send(sam, "Printer", "ReadFiscalTotal", "");
		int before = num(reply(toSam, "fiscalTotal"), "FiscTot");
		send(sam, "Printer", "Header", "\"Type\":1,\"RcptType\":\"math\"");
		send(sam, "Printer", "Item", "\"Descr\":\"Mele\",\"Qty\":2000,\"Price\":250");
		send(sam, "Printer", "Item", "\"Descr\":\"Pane\",\"Qty\":1000,\"Price\":120");
		// Total 370 is the sum of the two Prices, 250 + 120.
		send(sam, "Printer", "Total", "\"Total\":370,\"Payment\":500,\"Descr\":\"CONTANTI\"");
		send(sam, "Printer", "EndTrans", "");
		JsonRootNode r = reply(toSam, "endTransResult");
		assertEquals(0, num(r, "FiscErr"));
		// The daily fiscal total grows by exactly the receipt total.
		assertEquals(before + 370, num(r, "FiscTot"));
		String paper = Files.readString(dir.resolve("jhim-printer.txt"));
		assertTrue(paper.contains("Mele") && paper.contains("RECEIPT " + num(r, "ReceiptNum")), paper);
	}

	@Test
	void hardTotalsArePrintedThenFiledByDay() throws Exception {
		// Empties the hard totals so the printed block holds only the one entry.
		HardTot.reset();
		send(sam, "HardTot", "put", "\"category\":\"PAGAMENTO\",\"descr\":\"Contanti\",\"val\":370");
		send(sam, "Printer", "printHardTotals", "");
		// A val of 370 prints as 3.70, so values are in hundredths, set under their category line.
		assertTrue(Files.readString(dir.resolve("jhim-printer.txt")).matches("(?s).*PAGAMENTO\n +Contanti +3\\.70\n.*"));
		File filed = new File(HardTot.filePath + "." + LocalDate.now().getDayOfMonth());
		// After printing, the totals file exists only under the name suffixed with today's day of
		// the month; the test deletes it as part of the check.
		assertTrue(filed.delete() && !new File(HardTot.filePath).exists());
	}

	@Test
	void theDisplayShowsTheText() throws Exception {
		send(sam, "Display", "DisplayAt", "\"Row\":1,\"Col\":0,\"Text\":\"TOTALE 3.70\"");
		// The row is padded to 20 characters: 11 of text and 9 spaces between the bars.
		assertTrue(Files.readString(dir.resolve("jhim-display.txt")).contains("|TOTALE 3.70         |"));
	}

	@Test
	void anOpenedDrawerReportsOpenedThenClosed() throws Exception {
		send(sam, "Drawer", "Open", "");
		reply(toSam, "opened");
		send(sam, "Drawer", "GetDrawerOpened", "");
		reply(toSam, "opened");
		reply(toSam, "closed");
		send(sam, "Drawer", "GetDrawerOpened", "");
		reply(toSam, "closed");
	}

	@Test
	void everyScannedLabelReachesSam() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 14104); OutputStream o = s.getOutputStream()) {
			// One "scan" line per label; both must reach SAM in the order written.
			o.write("scan 8001234567895\nscan 4006381333931\n".getBytes());
		}
		assertEquals("8001234567895", reply(toSam, "barcode").getStringValue("parms", "Data"));
		assertEquals("4006381333931", reply(toSam, "barcode").getStringValue("parms", "Data"));
	}

	@Test
	void theChangerTakesADepositAndPaysChange() throws Exception {
		send(sam, "Changer", "deposit", "");
		try (Socket s = new Socket("127.0.0.1", 14104); OutputStream o = s.getOutputStream()) {
			o.write("coins 200:2,500:1\n".getBytes());
		}
		// 2 × 200 + 1 × 500 = 900 deposited.
		assertEquals(900, num(reply(toSam, "depositEvent"), "deposited"));
		send(sam, "Changer", "closeDeposit", "\"repay\":0");
		reply(toSam, "depositClosed");
		send(sam, "Changer", "dispenseChange", "\"ChangeAmt\":530");
		reply(toSam, "changeDispensed");
		send(sam, "Changer", "readCashCounts", "");
		assertTrue(reply(toSam, "CashCounts").getStringValue("parms", "cashCounts").contains("10:49,20:49,50:50,100:50,200:52;500:10"));
	}

	/** A kitchen printer of SAM's default settings (lock timeout -1) asks its JHIM for a lock that JHIM does not answer. */
	@Test
	void aKitchenPrinterWithNoAnswerToItsLockRequestIsBusy() throws Exception {
		int port;
		// Binding port 0 and closing again yields a port the WebSocket server can take.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		WsServer kitchen = new WsServer(Jhim.logger, port, "jhim.JhimRunner");
		org.eclipse.jetty.server.Server pim = stubs.pim.PimStandIn.start("stubs/pim/promos.json", 2014);
		// Saved so the finally block can hand the lock back to the shared SAM runner.
		JhimRunner holder = jLock.ActiveClient;
		try {
			Sam.SamMain.logger = Jhim.logger;
			kitchen.start();
			Sam.Sam_2 till = new Sam.Sam_2(null);
			till.pim = new Sam.PimManager(till, "Sam");
			Sam.KitchenPrinter printer = new Sam.KitchenPrinter("127.0.0.1", port, 1, true, till);
			// assertTimeoutPreemptively rethrows what Start throws, so the outer assertThrows
			// receives the BUSY exception, or the timeout failure if Start hangs beyond 20 s.
			Exception e = assertThrows(Exception.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(20), printer::Start));
			assertEquals("BUSY", e.getMessage());
		} finally {
			// Clears the private static persistent flag by reflection and restores the lock
			// holder, so later tests still find sam holding the lock.
			java.lang.reflect.Field persistent = jLock.class.getDeclaredField("persistent");
			persistent.setAccessible(true);
			persistent.set(null, false);
			jLock.ActiveClient = jLock.lastClient = holder;
			kitchen.stopAll();
			pim.stop();
		}
	}
}
