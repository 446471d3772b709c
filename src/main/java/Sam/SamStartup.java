/*
 * Reports SamMain.InitStatus through InitDialog every five seconds until _stop sets stopped, then
 * runs InitDialog once more with a null status before run returns.
 */
package Sam;

import zenvifen.BaseElvis;

import jwebsocket.JettyWebSocket;

public class SamStartup extends BaseElvis {
	private boolean stopped = false;

	public SamStartup(JettyWebSocket jws) {
		super("SAMINIT", SamMain.logger, jws);
	}

	public void _stop() {
		stopped = true;
		return;
	}

	public void run() {
		while (!stopped) {
			BaseElvis.logger.info("Initialization status:" + SamMain.InitStatus);
			new InitDialog().execute(this, SamMain.InitStatus);
			try {
				sleep(5000);
			} catch (InterruptedException e) {
			}
		}
		new InitDialog().execute(this, null);
	}

}
