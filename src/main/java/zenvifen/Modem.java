/*
 * Switches a modem on or off by launching fixed external commands. Launch failures are only
 * logged, and the process is not awaited.
 */
package zenvifen;

import java.io.IOException;

public class Modem {

	public void dial(ElvisLogger log) {
		log.finest("Modem dial");
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec("/usr/local/sbin/modemon");
		} catch (IOException e) {
			log.logException(e);
		}
	}

	public void hangup(ElvisLogger log) {
		log.info("Modem hangup");
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec("/usr/local/sbin/modemoff");
		} catch (IOException e) {
			log.logException(e);
		}
	}
}
