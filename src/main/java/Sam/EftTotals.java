package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import jwebsocket.ParmVal;

/**
 * This class manages the EFT_TOTAL operation.
 * The billing sent back by the EFT module is printed as a receipt.
 *
 */

public class EftTotals implements MsgConstants {

	/**
	 * The lock is taken at the start, then acquired again before the Totals request and before
	 * Close, and released only at the end.
	 */
	void execute(Sam_2 ws) {
		
		boolean exit = false;
		BaseElvis.logger.info("EFT_TOTAL invoked.");

		// If the lock cannot be taken the operation is abandoned before anything is sent to the
		// EFT module.
		if (!Lock.GetLock(ws)) return;
		
		ws.T_Manager.billing = new EftBilling();

		// inizializzo il modulo EFT
		ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Init", 0, ws);

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title",    		ws.lh.getMsg(51700, 00)),
				new ParmVal("Info1",    		""),
				new ParmVal("Info2",    		ws.lh.getMsg(51701,  00)),
				new ParmVal("Info3",    		""),
				new ParmVal("CancelButton", 	ws.lh.getMsg(49, 00)),
				new ParmVal("CancelCallback", 	"EFT_ABORT")
				);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN",  parm, "Dialog", "InfoDialogOpen", 0, ws);

		boolean locked = false;
		parm = ws.jsonFactory.BuildParms (new ParmVal("AskBilling", true));
		
		do {
			// Each attempt waits up to 1.8 seconds; on a miss, pending GENERIC_INPUT is
			// interrupted so the lock holder can let go.
			locked = Lock.GetLock(ws, 1800);		// pooling every 1.8 sec.
			if (!locked) {
				ws.waitSync.execute("GENERIC_INPUT", false);	// violent interrupt
			}

		} while (!locked);

		ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Totals", 0, ws);

		BaseElvis.logger.info("Waiting for Billing...");

		// legge i bundle in arrivo dal modulo EFT, la message dialogbox
		// resta aperta fino al termine del billing da parte del modulo EFT
		EftResp.billingDone = false;
		while (!EftResp.billingDone && !ws.isStopped()) {
			// Cleared on each pass so that only errors from this wait cause it to stop.
			JhimError.lastError = false;
			String ret = ws.waitSync.execute("JHIM", true);
			// "-1" means the user cancelled: the EFT module gets an Abort, the dialog closes, and
			// printing is skipped.
			if ("-1".equals(ret)) {
				exit = true;
				BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
				ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, ws);
				break;
			}

			try { Thread.sleep(10); } catch (InterruptedException e) { }

			if (JhimError.lastError) {
				BaseElvis.logger.info("EFt Totals : JhimError");
				break;	// interrompo l'attesa...
			}
		}
		BaseElvis.logger.info("Eft Totals received = " + EftResp.billingDone);
		
		//---------------------------
		// Print Receipt if present
		if (ws.T_Manager.billing != null && !exit) {
			ws.T_Manager.receipt.Start2ST(ws);

			MainElvis.logger.info("Printing EFT Totals... ");
			ws.T_Manager.billing.print(true, ws.T_Manager.receipt, ws);

			ws.T_Manager.receipt.printReceipt(false, true, false, ws);
			ws.T_Manager.receipt.Back2ST(ws);
			ws.T_Manager.receipt.Reset(ws);
			ws.T_Manager.receipt.cleanReceiptDetails(ws);
			// A fresh billing is created so the printed lines are not reused by a later
			// StartBilling.
			ws.T_Manager.billing = new EftBilling();
		}

		// chiudo il dialogbox
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, ws);

		do {
			locked = Lock.GetLock(ws, 1800);		// pooling every 1.8 sec.
			if (!locked)
				ws.waitSync.execute("GENERIC_INPUT", false);	// violent interrupt

		} while (!locked);
		

		ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
		Lock.release(getClass().getCanonicalName(), ws);

	}

}
