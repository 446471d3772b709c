/*
 * Builds SQL that reads reason codes of one type from system.reason_codes, runs it through
 * SendYB.execute, and maps the JSON result with BaseElvis.gson onto ReasonCodeRecords. For one
 * language value the description comes straight from sz_description; for any other value it comes
 * from a subquery on system.msg that matches the language and n0_message. get_reasoncodes keeps
 * only rows with n0_code 1 and turns them, via InitReasonArray, into TenderData objects packed
 * into a JSON parameter array. get_reasoncodesArray returns the raw records instead. Both return
 * null when the query result is not OK or parses to null.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.SendYB;
import zenvifen.TenderData;

import java.util.ArrayList;

public class ReasonCodeHandling {
	
	ReasonCodeHandling () {
		
	}
	
	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * rType is escaped and concatenated into the quoted literal, while language is an int and goes
	 * in unquoted. If the result is OK but parses to null, error SAM/0009 is raised through
	 * ws.errorManager before null is returned.
	 */
	JsonArrayNodeBuilder get_reasoncodes(String rType, int language, BaseElvis ws) {
		String query = null;
		if (language==44) {
			query ="SELECT n0_code as code, sz_description as descr FROM system.reason_codes WHERE n0_code = 1 AND sz_reason_code_type_id = '" + escapeSqlLiteral(rType) + "'" +
				  " ORDER BY n0_code";
				  
				  }
		else {
			query ="SELECT n0_code as code, (SELECT sz_message FROM system.msg WHERE n0_language=" + language + " AND system.msg.n0_id = n0_message) as descr"
		      +" FROM system.reason_codes" + " WHERE n0_code = 1 and sz_reason_code_type_id = '" + escapeSqlLiteral(rType) +"' " + " ORDER by n0_code";
		      	}
		SamMain.logger.finest("EXECUTING: " + query);
		String q_result=SendYB.execute(1003, query, ws);
		if (BaseElvis.isQueryResultOk(q_result)) {
			SamMain.logger.info("RESULT: " + q_result + "<end>");
			ReasonCodeRecords [] rArray = BaseElvis.gson.fromJson(q_result, ReasonCodeRecords[].class);
			if (rArray==null) {
				ws.errorManager.exec("SAM","0009", ws);  
				return null;
				 }
			
			for (int aa=0; aa<rArray.length;aa++) {
				if (rArray[aa]!=null) {
					String result = new String(rArray[aa].code + "," + rArray[aa].descr);
					SamMain.logger.info(result);
				}
			}
			
			
			// InitReasonArray trims the fields in place, so the records logged above still showed
			// the untrimmed values.
			Object [] oo = InitReasonArray(rArray);
			JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(oo, MainElvis.logger);
			return pArray;
		}
		else {
			SamMain.logger.warning("Error executing: " + query + " RESULT is: " + q_result + "<end>");
			return null;
		}
		
	
	}
	
	
	/**
	 * Unlike get_reasoncodes, there is no n0_code filter, so every code of the type is returned. A
	 * null parse returns null without raising an error.
	 */
	ReasonCodeRecords [] get_reasoncodesArray(String rType,int language,BaseElvis ws) {
		String query = null;
		if (language==39) {
			query ="SELECT n0_code as code,sz_description as descr FROM system.reason_codes WHERE sz_reason_code_type_id ='" + escapeSqlLiteral(rType) +"' " +
				  "ORDER BY n0_code";
				  
				  }
		else {
			query ="SELECT n0_code as code,(SELECT sz_message FROM system.msg WHERE n0_language=" + language +" AND system.msg.n0_id = n0_message) as descr "
		      +"FROM system.reason_codes " + "WHERE  sz_reason_code_type_id ='" + escapeSqlLiteral(rType) + "' " + "ORDER by n0_code";		      	}
		SamMain.logger.info("EXECUTING: " + query);
		String q_result=SendYB.execute(1003, query, ws);
		SamMain.logger.info("RESULT: " + q_result + "<end>");
		if (BaseElvis.isQueryResultOk(q_result)) {
			ReasonCodeRecords [] rArray = BaseElvis.gson.fromJson(q_result, ReasonCodeRecords[].class);
			if (rArray==null)
				return null;
			for (int aa=0; aa<rArray.length;aa++) {
				if (rArray[aa]!=null) {
					String result = new String(rArray[aa].code + "," + rArray[aa].descr);
					SamMain.logger.info(result);
				}
			}
			
			return rArray;
		}
		else
			return null;		
	
	}
	
	/**
	 * A code such as " 12 " is trimmed to "12" and parsed to 12; a non-numeric code makes
	 * Integer.parseInt throw NumberFormatException. A null description becomes "missing
	 * translation" before the TenderData is built.
	 */
	private Object [] InitReasonArray( ReasonCodeRecords [] rArray) {
		ArrayList<Object> reasons = new ArrayList<Object>();
		for(int i = 0; i< rArray.length;i++) {
			rArray[i].code = rArray[i].code.trim();
			if (rArray[i].descr!=null)
				rArray[i].descr = rArray[i].descr.trim();
			else
				rArray[i].descr = "missing translation";
			
			Boolean defId = false;
			reasons.add(new TenderData(Integer.parseInt(rArray[i].code),rArray[i].descr,0,"null",defId));
		}
		
		return reasons.toArray();
	}

}
