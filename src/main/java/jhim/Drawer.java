/*
 * Opens a JavaPOS cash drawer and reports its state to clients as JSON messages with fixed header
 * fields. The constructor claims the device, records whether it reports status and registers
 * itself as the status listener. Open either fires the drawer or, when no device object exists,
 * answers "closed" after a one-second wait. Status events keep the static opened flag current and
 * forward "opened" or "closed" to the last client. GetDrawerOpened answers from that flag. The
 * constructor must run first, because every static method reads the fields it sets.
 */
package jhim;

import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class Drawer extends PosDevice implements StatusUpdateListener, CashDrawerConst {

	static CashDrawer cd;
	/**
	 * Stays false when getCapStatus fails, which makes Open send "noStatus".
	 */
	static boolean canGetStatus;
	/**
	 * Starts false and changes only through status events, so GetDrawerOpened reports "closed"
	 * until the first event arrives.
	 */
	static boolean opened = false;

	public Drawer(String szJposName) {
		
		cd = new CashDrawer();
		if (cd == null) return; 
		try {
			cd.open(szJposName);
			cd.claim(-1);
			cd.setDeviceEnabled(true);
		} catch (JposException e) { Jhim.logJposException(e); }
		
		try {
			canGetStatus = cd.getCapStatus();
		} catch (JposException e) { Jhim.logJposException(e); }
		
		// Registered even when open or claim failed, since those exceptions are only logged.
		cd.addStatusUpdateListener(this);
	}
	
	public static void Open(JsonRootNode n, JhimRunner tsc) {
		Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "." + tsc.getMethod(n));
			// atencao!!!!!!!!!!!
			// quando nao existe cashdrawer, por exemplo em ambiente de teste?!?
			// envia uma resposta como se a cashdrawer nao estivesse aberta!
			if (cd == null) {
				// Waits one second, then answers on the requesting client's channel as if the
				// drawer had been opened and closed.
				try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
				BaseElvis.logger.info("Drawer.Open() - cd is null. Sending Drawer.closed");
				String jsonString = tsc.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "closed", 0, (JsonObjectNodeBuilder) null);
				Jhim.logger.info(jsonString);
				tsc.sendData(jsonString);
			} else { 
				try {
					cd.openDrawer();
				} catch (JposException e) { Jhim.logJposException(e); }
				
				// With no status capability, no opened or closed events will follow, so the active
				// client is told "noStatus" instead.
				if (canGetStatus == false) {
					String jsonString = tsc.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "noStatus", 0, (JsonObjectNodeBuilder) null);
					Jhim.logger.info(jsonString);
					if (jLock.getActiveClient() != null) {
						// canal para o SAM
						jLock.getActiveClient().sendData(jsonString);
					}
				}
			}
	}

	/************************************************************
	 * StatusUpdate
	 ************************************************************/
	@Override
	public void statusUpdateOccurred(StatusUpdateEvent evt) {
		// Events go to the last client recorded by jLock, not to whoever opened the drawer;
		// nothing is sent if there is none.
		JhimRunner t = jLock.lastClient;
		BaseElvis.logger.info("Drawer.statusUpdateOccurred() - status = " + evt.getStatus());
		// Status values other than the two drawer states are logged and otherwise ignored.
		if (evt.getStatus() == CASH_SUE_DRAWERCLOSED) {
			opened = false;
			if (t != null) {
				String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "closed", 0, (JsonObjectNodeBuilder) null);
				Jhim.logger.info(jsonString);
				t.sendData(jsonString);
			}
		} else if (evt.getStatus() == CASH_SUE_DRAWEROPEN) {
			opened = true;
			if (t != null) {
				String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "opened", 0, (JsonObjectNodeBuilder) null);
				Jhim.logger.info(jsonString);
				t.sendData(jsonString);
			}
		}
	}

	/************************************************************
	 * getDrawerOpened
	 ************************************************************/
	public static void GetDrawerOpened(JsonRootNode n, JhimRunner tsc) {
		// The reply goes to jLock's last client rather than to tsc.
		JhimRunner t = jLock.lastClient;
		BaseElvis.logger.info("Drawer.getDrawerOpened() = " + opened);
		String jsonString;
		// opened follows the last drawer status event reported by the device.
		if (opened) {
			jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "opened", 0, (JsonObjectNodeBuilder) null);
		} else {
			jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "closed", 0, (JsonObjectNodeBuilder) null);
		}
		Jhim.logger.info(jsonString);
		t.sendData(jsonString);
	}
	
	public void close() {
		if (cd == null) return;
		try {
			cd.close();
		} catch (JposException e) { Jhim.logger.logException(e); }
	}

}
