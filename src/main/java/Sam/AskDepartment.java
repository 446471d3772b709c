/*
 * Lets the customer pick a department from a search list and turns the choice into a department
 * id. execute loads the departments of the session's company and logo into ed through
 * retrieveDepts, then sends a header row and one row per department. getDeptNumberOnly calls
 * execute, waits for the MAINT_SELECT reply and maps the chosen row back to ed. getDeptIdFromIndex
 * and getDept read ed, so execute or retrieveDepts must run first.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import jwebsocket.ParmVal;

import peldeTra.ElvisDepartment;

/**
 * This class asks the customer to select a department. 
 * Used for department sales
 * 
 *
 */
public class AskDepartment implements MsgConstants{
	
	Sam_2 ws;
	ElvisDepartment[] ed;
	public BarcodeTable bTable;
	int forcedPrice  = 0;
	
	public AskDepartment(Sam_2 ws)
	{
		this.ws = ws;
	}
	
	public void execute()
	{
		// Loads ed before the prompt; if loading fails ed becomes an empty list and only the
		// header is shown.
		if(retrieveDepts() == null)
			ed = new ElvisDepartment[0];

		// While script playback runs, only the prompt is issued and no list rows are sent.
		ws.gS.prompt(2,0,"sellDept", "SELECT", "Vendita a Reparto", " ", "NONE", "DEPT",false,false,null,ws);
		
		if(ws.script.isPldPlayBackRunning())
			return;
		
		//Initialization
		JsonObjectNodeBuilder parm  = ws.jsonFactory.BuildParms(new ParmVal("index",0),
				new ParmVal("Title",ws.lh.getMsg(50265,0)),
				new ParmVal("Label",""),
				new ParmVal("label1","|"),
				new ParmVal("data1",ws.lh.getMsg(50266,0)),
				new ParmVal("label2","|"),
				new ParmVal("data2",ws.lh.getMsg(50267,0)),
				new ParmVal("label3","EMPTY"),
				new ParmVal("data3","0"),
				new ParmVal("label4","EMPTY"),
				new ParmVal("data4","0"),
				new ParmVal("label5","EMPTY"),
				new ParmVal("data5","0"));

		ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);


		// Row e+1 holds ed[e], and null entries are skipped without shifting later indexes, so a
		// chosen row number still points at its array slot; a missing number or description shows
		// as ?? or a default text.
		for(int e = 0;e < ed.length; e++)
		{
			if(ed[e] != null) {
				parm = ws.jsonFactory.BuildParms(
						new ParmVal("index",e+1),
						new ParmVal("label1","|"),
						new ParmVal("data1",ed[e].sz_host_dept_no == null?"??":ed[e].sz_host_dept_no),
						new ParmVal("label2","|"),
						new ParmVal("data2",ed[e].sz_default_descr == null?ws.lh.getMsg(51479,0):ed[e].sz_default_descr),
						new ParmVal("label3","EMPTY"),
						new ParmVal("data3","0"),
						new ParmVal("label4","EMPTY"),
						new ParmVal("data4","0"),
						new ParmVal("label5","EMPTY"),
						new ParmVal("data5","0"));

				ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
			}
		}


	}
	
	
	public ElvisDepartment[] retrieveDepts(){

		String query = ElvisDepartment.queryGetAllDept;
		String q_result = null;

		query = query.replaceFirst(":<logoId>",""+ws.Logo_id);
		query = query.replaceFirst(":<companyId>",""+ws.Company_id);

		BaseElvis.logger.info("Executing: "+query);
		q_result = SendYB.execute(1003, query,ws);

		BaseElvis.logger.info("Result is: "+q_result);

		// On failure the error is reported and null returned, and execute then sets ed to an empty
		// array.
		if(BaseElvis.isQueryResultOk(q_result)== false) {
			ws.errorManager.exec("SAM","0034",ws);
			return null;
		}


		try {
			ed = BaseElvis.gson.fromJson(q_result, ElvisDepartment[].class);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			return null;
		}

		return ed;
	}
	
	/*
	 * La domanda al cliente di cosa vuole vendere
	 */
	public String getDeptNumberOnly()
	{
		//chiede
		this.execute();
		//aspetta
		String answer = ws.waitSync.execute("MAINT_SELECT",true);
		
		ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE",null,null,null,0,ws);
		
		SamMain.logger.info("For ASK DEPT Answer is: "+answer);
		
		int index;
		
		try {
			// Row 0 is the header, so answer 3 yields ed[2].n0_dept_id, while 0, a negative or a
			// non-numeric answer yields null.
			index = Integer.parseInt(answer);
		} catch (NumberFormatException e) {
			index = -1;
		}
		
		if(index > 0)
			return getDeptIdFromIndex(index -1);
		else
			return null;
		
	}
	
	public String getDeptIdFromIndex(int index)
	{
		return ""+ed[index].n0_dept_id;
	}
	
	public ElvisDepartment getDept(int deptId)
	{
		for( ElvisDepartment e : ed)
		{
			if(e.n0_dept_id == deptId)
				return e;
		}
		return null;
	}

}
