/*
 * Runs a payment between a cell and its paired kiosk through the SamPair queues. cell_exec opens
 * an info dialog, queues KIOSK_PAY to the kiosk and blocks until KIOSK_PAID arrives. It then
 * forwards the result and closes the dialog. kiosk_exec sends the balance due to PIM, and
 * finalizeKioskPayment queues KIOSK_PAID back to the cell.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.MsgConstants;

import jwebsocket.ParmVal;

public class KioskPay implements MsgConstants {

	static void cell_exec(Sam_2 ws) {
		//create info dialog
		SamMain.logger.info("Kiosk Payment Process");
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(50183,0)),
				new ParmVal("Info1", ws.lh.getMsg(50184,0)),
				new ParmVal("Info2", ws.lh.getMsg(50185,0)),
				new ParmVal("Info3", ws.lh.getMsg(50086,0)));
		ws.jsonFactory.sendJson("ECO", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);	
		String cmd = ws.jsonFactory.buildJson("SAM", "KIOSK_PAY", null,null,null,1,"SAM");
		SamPair.getKiosk(ws.kioskid).myQ.add(cmd);
		SamMain.logger.info("Wait payment");
		// The KIOSK_PAY command is queued before this wait, so the kiosk can answer while the cell
		// blocks here.
		SamPair.getCell(ws.kioskid).waitSync.execute("KIOSK_PAID", false);
		SamMain.logger.info("Got payment");

		// Read after the wait returns, so it comes from whatever message jsonFactory holds at that
		// point.
		String result = ws.jsonFactory.getParmsString("Result");
		parm = ws.jsonFactory.BuildParms(new ParmVal("Val",result) );
		ws.jsonFactory.sendJson("ECO", "ECO_PAY", parm, null, null, 0, ws);	
		ws.jsonFactory.sendJson("ECO", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);	
	}

	static void kiosk_exec(Sam_2 ws) {
		//proceed with payment
		SamMain.logger.info("Send Total to PIM");
		ws.pim.hp.sendTotalToPim(ws.T_Manager.getBalanceDue());
	}

	public static void finalizeKioskPayment(Sam_2 ws) {
		
		String result = null;
		Sam_2 cell = SamPair.getCell(ws.kioskid);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Result", result)
				);
		// KIOSK_PAID is the event cell_exec waits for, so queuing it ends that wait.
		String cmd = ws.jsonFactory.buildJson("SAM", "KIOSK_PAID", parm, null,null,0,"SAM");
		cell.myQ.add(cmd);
		return ;
	}

}
