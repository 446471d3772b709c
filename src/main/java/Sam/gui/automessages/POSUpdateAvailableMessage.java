/*
 * Reads this device's row from swdist.device_release through SendYB code 1008 and tells the GUI,
 * as POS_UPDATE_AVAILABLE, whether an update is pending. forceReboot goes along as well and stays
 * false here, and the flag lives in static state across calls.
 */
package Sam.gui.automessages;

import Sam.Parms;
import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import jwebsocket.ParmVal;

public class POSUpdateAvailableMessage {
	
	/**
	 * Built once when the class loads, so it keeps whatever Parms.deviceId held at that moment.
	 */
	static String query = "SELECT * FROM swdist.device_release WHERE n0_device_id = " + Parms.deviceId + " LIMIT 1";
	static boolean lastState = false;	
	/**
	 * Persists between calls, so a failed query or an empty result sends the previous value again.
	 */
	static boolean shouldUpdate = false;
	static boolean forceReboot = false;

	public static void send(Sam_2 sam) {					
		String result = SendYB.execute(1008, query, sam);
		if(BaseElvis.isQueryResultOk(result)){
			DeviceReleaseData deviceRelease[] = BaseElvis.gson.fromJson(result, DeviceReleaseData[].class);			
			try {
				// Only the first row counts, and an empty array throws here, which leaves
				// shouldUpdate unchanged.
				shouldUpdate = deviceRelease[0].bl_update_trigger;
			} catch (Exception ex) { } //nothing, probably error empty array returned
			BaseElvis.logger.finest("Device update FLAG received! Sending " + shouldUpdate + " to POS...");
		} else {
			BaseElvis.logger.finest("Unable to get Device update FLAG from Remote Server! Sending FALSE to POS...");
		}
		
		JsonObjectNodeBuilder parms = sam.jsonFactory.BuildParms(new ParmVal("shouldUpdate", shouldUpdate), new ParmVal("forceReboot", forceReboot));
		sam.jsonFactory.sendJson("GUI", "POS_UPDATE_AVAILABLE", parms, null, null, 0, sam);
		lastState = shouldUpdate;
	}

}
