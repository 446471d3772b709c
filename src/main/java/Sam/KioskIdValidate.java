package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.MainElvis;

import jwebsocket.ParmVal;

public class KioskIdValidate {

	KioskIdValidate(String id, Sam_2 cell) {
		SamMain.logger.info("Got Kiosk ID " + id);
		// Only a kiosk id already present in kioskMap is accepted; a known id binds this cell to
		// its pair, and the cell keeps the id (KioskPay looks the pair up by it), before OK is sent.
		SamPair sp = SamMain.kioskMap.get(id);
		JsonObjectNodeBuilder parm;
		if (sp != null) {
			sp.setCell(cell);
			cell.setKioskId(id);
			parm = cell.jsonFactory.BuildParms(new ParmVal("Val","OK"));
			MainElvis.logger.info("Send OK");
		}
		else {
			parm = cell.jsonFactory.BuildParms(new ParmVal("Val","KO"));
			MainElvis.logger.info("Send KO");
		}
		// The reply is sent whether or not the id matched, so the caller always gets either OK or
		// KO.
		cell.jsonFactory.sendJson("ECO", "ECO_KIOSKID", parm, null, null, 0, cell);	
	}

}
