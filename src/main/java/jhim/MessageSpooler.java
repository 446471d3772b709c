/*
 * Hands one queued message per call to `JhimRunner.parse`. On an empty queue it sleeps 5 ms and
 * logs an idle notice every 3000 empty polls, roughly 15 seconds.
 */
package jhim;

import zenvifen.MainElvis;

public class MessageSpooler {
	JhimRunner local_jhim;
	int times = 0;

	MessageSpooler(JhimRunner jhim) {
		local_jhim = jhim;
	}

	public void execute() {
		String receive = null;
		receive = local_jhim.myQ.poll();

		if (receive != null) {
			local_jhim.parse(receive);
		} else {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				MainElvis.logger.logException(e);
			}
			if (times++ % 3000 == 0)
				MainElvis.logger.finer("Nothing to do...");
		}
	}
}
