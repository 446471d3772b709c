package Sam;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Daily closure with no till attached (monitor "POS.zRead"): an AutoLogin client logs into this
 * SAM as the "zread" operator on the Z-read device and store, relays SAM and JHIM messages, sends
 * Z-READ-AUTO and relays until performDailyClosure calls quitLoop (or 10 minutes pass), then logs
 * off. The password is the given one, or "zread" when none is given.
 */
public class DailyFiscalClosure {

	/**
	 * Volatile so that a quitLoop call from another thread is seen by the polling loop in execute
	 * without extra locking.
	 */
	private static volatile boolean loop = false;

	public static void quitLoop() {
		loop = false;
	}

	/**
	 * Synchronized because the loop flag is static, so only one closure may run at a time.
	 */
	public static synchronized void execute(String password) {
		SamMain.logger.info("######### DAILY FISCAL CLOSURE on device " + Parms.zreadDeviceId + " store " + Parms.zreadStoreId);
		AutoLogin al;
		try {
			al = new AutoLogin("127.0.0.1", Parms.web_socket_port);
		} catch (URISyntaxException e) {
			SamMain.logger.logException(e);
			return;
		}
		try {
			loop = true;
			al.login("zread", password == null ? "zread" : password, "" + Parms.zreadDeviceId, "" + Parms.zreadStoreId);
			// Waits for 3 s of silence after login, capped at 60 s, before the Z-read is
			// requested.
			relay(al, 3000, 60000);
			al.zread();
			// 10 * 60 * 1000 = 600000 ms of waiting for quitLoop after Z-READ-AUTO is sent.
			long end = System.currentTimeMillis() + 10 * 60 * 1000L;
			while (loop && System.currentTimeMillis() < end)
				relay(al, 50, 50);
			// A flag still true here means the deadline was reached before quitLoop was called.
			SamMain.logger.info("######### DAILY FISCAL CLOSURE " + (loop ? "TIMED OUT" : "DONE"));
			al.logoff();
			relay(al, 1000, 5000);
		} catch (IOException e) {
			SamMain.logger.logException(e);
		} finally {
			al.closeConnections();
		}
	}

	/**
	 * Relays messages until none came for quietMs, or maxMs passed.
	 */
	private static void relay(AutoLogin al, long quietMs, long maxMs) {
		long now = System.currentTimeMillis();
		long end = now + maxMs;
		long quiet = now + quietMs;
		while ((now = System.currentTimeMillis()) < end && now < quiet) {
			// The non-short-circuit | makes both queues get served on every pass; with || the JHIM
			// queue would be skipped whenever SAM had a message.
			boolean got = al.processSam() | al.processJhimMsg();
			if (got)
				quiet = System.currentTimeMillis() + quietMs;
			else
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// Interruption ends only this relay pass; the outer wait loop keeps going
					// until its own deadline.
					return;
				}
		}
	}
}
