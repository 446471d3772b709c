/*
 * Tracks the cash drawer through static flags that every instance shares. Requests go out as JSON
 * messages on the JHIM channel, and the device's replies come back through the static handlers
 * noStatus, opened and closed, which update those flags. Open arms closeDialog so that the next
 * closed event can dismiss the GUI info dialog.
 */
package Sam;

import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;

public class Drawer {

	static boolean canReportStatus = true;
	static boolean closeDialog = false;
	private static boolean isOpen = false;

	public static boolean shouldOpenDrawer = false;

	public void Open(boolean logOperation, Sam_2 ws) {
		SamMain.logger.info("Request to open drawer");
		ws.jsonFactory.sendJson("JHIM", " ", null, "Drawer", "Open", 0, ws);
		// Armed here so the next closed callback sends INFO_DIALOG_CLOSE; that callback clears it
		// again at its end.
		closeDialog = true;
		if (logOperation) {
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "OPNDRW", "Drawer opened by " + ws.userId, ws.operator_id, "SAM", ws);
		}
	}

	public static void noStatus(JsonRootNode _n, Sam_2 ws) {
		SamMain.logger.info("The cash drawer cannot return its status");
		canReportStatus = false;
	}

	public static void closed(JsonRootNode _n, Sam_2 ws) {
		isOpen = false;
		MainElvis.logger.info("Cash drawer closed. closeDialog is " + closeDialog);

		// The kiosk and EFT early returns skip the reset at the end, so closeDialog stays set and
		// a later closed event that gets past these checks still sends the dialog close.
		if (ws.isKiosk())
			return;

		if (EftResp.isInsideEFTxact()) {
			SamMain.logger.warning("Performing an EFT transaction. DO NOT CLOSE DRAWER!");
			return;
		}

		if (closeDialog) {

			if (!PrinterEvent.prnErr) {
				BaseElvis.logger.info("Drawer closed, sending close dialog");
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			} else {
				BaseElvis.logger.warning("Printer Error, skipping drawer close dialog!");
			}

		}
		closeDialog = false;

	}

	public static void opened(JsonRootNode _n, Sam_2 ws) {
		MainElvis.logger.info("Cash drawer is OPENED");
		isOpen = true;
	}

	public static boolean isDrawerOpened() {
		return isOpen;
	}

	public static void getDrawerOpened(Sam_2 ws) {
		SamMain.logger.info("Request to know cash drawer status...");
		ws.jsonFactory.sendJson("JHIM", " ", null, "Drawer", "GetDrawerOpened", 0, ws);
	}

	public static void setCloseDialog(boolean closeDialog) {
		Drawer.closeDialog = closeDialog;
	}

}
