// Stand-in: JavaPOS cash drawer (no hardware). openDrawer opens it and reports the status event "open"; it is
// closed, with the event "closed", by the input line "close" (see StubService) or by itself after
// <stubs.jpos.drawerCloseMs, 3000> ms (negative: only by "close").
package stubs.jpos;

import jpos.CashDrawerConst;

/**
 * waitForDrawerClose returns at once here; JavaPOS waits until the drawer closes.
 */
public class CashDrawerStub extends StubService {
	boolean opened;

	public CashDrawerStub() {
		props.put("PhysicalDeviceName", "cash drawer stand-in");
		props.put("CapStatus", true);
	}

	public synchronized void openDrawer() {
		if (opened)
			return;
		opened = true;
		status(CashDrawerConst.CASH_SUE_DRAWEROPEN);
		long ms = Long.getLong("stubs.jpos.drawerCloseMs", 3000);
		if (ms >= 0)
			new Thread(() -> {
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
				}
				shut();
			}).start();
	}

	public boolean getDrawerOpened() {
		return opened;
	}

	synchronized void shut() {
		if (!opened)
			return;
		opened = false;
		status(CashDrawerConst.CASH_SUE_DRAWERCLOSED);
	}

	@Override
	void input(String cmd, String arg) {
		if (cmd.equals("close"))
			shut();
	}
}
