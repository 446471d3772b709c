/*
 * Loads the velocity codes for the current company, logo, store, lookup store and device, and
 * fills a search list in the GUI with them. execute builds the SQL text from ws, runs it through
 * SendYB, and parses the JSON reply into velocityCodes. It then sends one header row and one row
 * per code as SEARCH_UPDATE messages. The two index getters read that stored array, so they only
 * work after a successful execute.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import jwebsocket.ParmVal;

import peldeTra.VelocityCode;
import peldeTra.VelocityCodesTable;

public class AskVelocityCode implements MsgConstants {
	
	Sam_2 ws;
	VelocityCode[] velocityCodes;
	public AskVelocityCode(Sam_2 ws){
		this.ws=ws;
	}
	
	public void execute(){
		String query = VelocityCodesTable.queryGetVelCodes;
		String queryResult =null;

		
		// These replaceAll calls read the placeholder as a regular expression; the device id below
		// uses a literal replace and doubles its single quotes so it stays inside an SQL string
		// literal.
		query = query.replaceAll(":<company>", ""+ws.Company_id);
		query = query.replaceAll(":<logo>", ""+ws.Logo_id);
		query = query.replaceAll(":<store>", ""+ws.Store_id);
		query = query.replaceAll(":<lkstore>", ""+ws.LookupStore_id);
		query = query.replace(":<deviceid>", String.valueOf(ws.device_id.deviceid).replace("'", "''"));


		BaseElvis.logger.info("Executing: " + query);

		queryResult = SendYB.execute(1003,query,ws);

		BaseElvis.logger.info("Result is: " + queryResult);
		// On a failed query the error is raised under code 0034, and no prompt or rows are sent,
		// so velocityCodes keeps its previous contents.
		if (!BaseElvis.isQueryResultOk(queryResult)) {
			ws.errorManager.exec("SAM", "0034", ws);
			return;
		}

		ws.gS.prompt(2, 0, "velcodes", "SELECT", "Velocity Codes", " ", "MAINT_SELECT", "VELOCITY_CODE", true, false, null, ws);
		
		velocityCodes = BaseElvis.gson.fromJson(queryResult, VelocityCode[].class);

		// Row 0 is the header that carries the localized column titles; columns 3 to 5 are filled
		// with EMPTY and 0 in every row.
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("index", 0),
				new ParmVal("Title",ws.lh.getMsg(51480, 0) ),
				new ParmVal("Label", ""),
				new ParmVal("label1","|"),
				new ParmVal("data1", ws.lh.getMsg(50267, 0)),
				new ParmVal("label2","|"),
				new ParmVal("data2", ws.lh.getMsg(50235, 0)),
				new ParmVal("label3","EMPTY"),
				new ParmVal("data3","0"),
				new ParmVal("label4","EMPTY"),
				new ParmVal("data4","0"),
				new ParmVal("label5","EMPTY"),
				new ParmVal("data5","0"));
		
		ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

		// Data rows use index e+1 because row 0 is the header; null entries are skipped, so their
		// indexes stay unused.
		for (int e = 0; e < velocityCodes.length; e++) {
			if(velocityCodes[e]==null){
				continue;
			}	

			parm = ws.jsonFactory.BuildParms(new ParmVal("index", e+1),
					new ParmVal("label1", "|"),
					new ParmVal("data1",velocityCodes[e].sz_descr==null? ws.lh.getMsg(51481, 0) : velocityCodes[e].sz_descr),
					new ParmVal("label2","|"),
					new ParmVal("data2", velocityCodes[e].sz_code==null? ws.lh.getMsg(51482, 0) : velocityCodes[e].sz_code),
					new ParmVal("label3","EMPTY"),
					new ParmVal("data3","0"),
					new ParmVal("label4","EMPTY"),
					new ParmVal("data4","0"),
					new ParmVal("label5","EMPTY"),
					new ParmVal("data5","0"));

			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
		} //end for loop
	}
	
	/**
	 * The index is a position in velocityCodes, not the GUI row index, which is one higher; this
	 * throws if execute never filled the array.
	 */
	public VelocityCode getDeptFromIndex(int index){
		return velocityCodes[index];
	}
	
	public String getDeptIdFromIndex(int index){
		return ""+velocityCodes[index].n0_id;
	}
	
	
}
