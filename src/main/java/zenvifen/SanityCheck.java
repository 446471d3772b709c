/*
 * Runs the database sanity checks defined in system.db_sanity_checks and shows them in the GUI
 * search list. showMainList loads the definitions that are not deleted, in n0_id order, and keeps
 * them in sanityCehckData. It sends a header row, then runs each check's SQL and sends one row per
 * check with the number of rows that check returned. showDetails reuses that array, so
 * showMainList must run first. It picks a definition by array position, reruns its SQL with LIMIT
 * 100 and lists the promo id and description of each returned row.
 */
package zenvifen;

import argo.jdom.JsonObjectNodeBuilder;

import jwebsocket.ParmVal;

public class SanityCheck implements MsgConstants {
	
	
	BaseElvis ws;
	/**
	 * Filled by showMainList. Each entry's sz_sql_code is rewritten there with the logo
	 * substituted, and showDetails runs that rewritten text.
	 */
	SanityCheckData[] sanityCehckData;
	
	public SanityCheck (BaseElvis ws) {
		this.ws = ws;
	}

	public void showMainList () {
		
		
		String query = "SELECT * FROM system.db_sanity_checks WHERE dt_deleted_when iS NULL ORDER BY n0_id ASC";
		MainElvis.logger.info("EXECUTING: "+query) ;
		
		String q_result = SendYB.execute(1003, query, ws);
		
		
		// Without definitions nothing is sent to the GUI, and sanityCehckData keeps its earlier
		// value, which is null on the first call.
		if (BaseElvis.isQueryResultOk(q_result) == false) {
			MainElvis.logger.warning("WARNING, missing definition of queries for Sanity Check task!");
			return;
		}
		
		
		sanityCehckData = BaseElvis.gson.fromJson(q_result, SanityCheckData[].class);
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0), new ParmVal("Title", "SANITY CHECK MAIN LIST"), new ParmVal("DrillDown", "SANITY_DETAILS"),
			new ParmVal("Label", "sanity label"), 
			new ParmVal("label1", "|"), new ParmVal("data1", "EVENT DESCRIPTION"), 
			new ParmVal("label2", "|"), new ParmVal("data2", "ERROR OCCURENCIES"),
			new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"),
			new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
			new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
		ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
								

		// Row counter: the header is row 0, so the checks fill rows 1 to n in definition order.
		int aa = 0;
		for (SanityCheckData s : sanityCehckData) {
			
			MainElvis.logger.info(" Checking : " + s.sz_descr) ;
			
			aa++;
			
			// Each ':<logo>' placeholder becomes the operator's logo number. For example, 'WHERE
			// n0_logo_id = :<logo>' with logo 3 becomes 'WHERE n0_logo_id = 3'. The stored field
			// itself is overwritten.
			s.sz_sql_code = s.sz_sql_code.replaceAll(":<logo>", "" + ws.operatorLogIn.getLogo());
			
			MainElvis.logger.info("Executing:" + s.sz_sql_code);
			String result = SendYB.execute(1003, s.sz_sql_code, ws);
			MainElvis.logger.info("I got:" + result);
			
			
			int record_found = 0;
			
			// A result that isQueryResultOk rejects is shown as 0 found. Otherwise each returned
			// row is parsed as a SanityCheckPromo only so the rows can be counted.
			if (BaseElvis.isQueryResultOk(result)) {
				SanityCheckPromo[] scp = BaseElvis.gson.fromJson(result, SanityCheckPromo[].class);
				record_found = scp.length;
			}
			
			
			parm = ws.jsonFactory.BuildParms(new ParmVal("index", aa), new ParmVal("label1", "|"), new ParmVal("data1", s.sz_descr), 
				new ParmVal("label2", "|"), new ParmVal("data2", "" + record_found),
				new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"),
				new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
				new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
			
		}
		
	}
	
	
	/**
	 * index is a position in sanityCehckData, which is sorted by n0_id, and not an n0_id value
	 * itself.
	 */
	public void showDetails (int index ) {
		
		MainElvis.logger.info(" Show details for index : " + index) ;

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", "Sanity Details issue (Limit 100): "), new ParmVal("Label", ""), new ParmVal("Type", "LIST_ID"), 
				new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "20"), new ParmVal("Columns", 2), new ParmVal("Action", "Main Sanity List"), new ParmVal("BackLabel", ws.lh.getMsg(28, 0)), 
				new ParmVal("CallbackAction", "CMD_SANITY_CHECK"), new ParmVal("Callback", "SEARCHDLG_CANCEL"), new ParmVal("Default", ""));
		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_OPEN", parm, null, null, 0, ws);
		
		// header row with the title of the selected check
		parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0), 
							new ParmVal("Title", "Sanity Details issue : " + sanityCehckData[index].sz_descr),
							new ParmVal("Label", "sanity label"),
							new ParmVal("label1", "|"), new ParmVal("data1", "Promo ID"), 
							new ParmVal("label2", "|"), new ParmVal("data2", "Description"),
							new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"),
							new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
							new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
		ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
			
			MainElvis.logger.info(" Checking : " + sanityCehckData[index].sz_descr) ;
			MainElvis.logger.info("Executing:" + sanityCehckData[index].sz_sql_code + " LIMIT 100");
			// The stored SQL must end where a LIMIT clause can be appended, since LIMIT 100 is
			// simply concatenated.
			String result = SendYB.execute(1003, sanityCehckData[index].sz_sql_code + " LIMIT 100", ws);
			MainElvis.logger.info("I got:" + result);
			
			SanityCheckPromo[] scp = null;
			
			if (BaseElvis.isQueryResultOk(result)) {
					scp = BaseElvis.gson.fromJson(result, SanityCheckPromo[].class);
			}
			
			// A rejected result leaves the dialog showing only the header row.
			if (scp == null) return;
			
			// Detail rows start at 1 under header row 0, as in the main list.
			int aa = 0;
			for(SanityCheckPromo s : scp) {
				
				aa++;
				parm = ws.jsonFactory.BuildParms(new ParmVal("index", aa), 
						new ParmVal("label1", "|"), new ParmVal("data1", s.n0_id + ""), 
						new ParmVal("label2", "|"), new ParmVal("data2", s.sz_promo_descr),
						new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"),
						new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
						new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
				ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
			}
		
	}
	
}
