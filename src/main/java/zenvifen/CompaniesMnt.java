/*
 * Runs the company maintenance dialogue over a BaseElvis connection. execute lists every company
 * through showCompanies. That method queries through SendYB.execute(1008, ...), stores the
 * gson-decoded Company[] in companyArray, and sends one header row plus one SEARCH_UPDATE row per
 * company. presentMask fetches the field list for "companies" and fills placeholder values; for an
 * existing record it also loads the chosen company's values through loadCompanies. addRecord then
 * turns the submitted inputs into an insert or an update. isUpdate carries the mode from the mask
 * to addRecord, and loadCompanies needs companyArray filled by an earlier listing.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.List;

import jwebsocket.ParmVal;

public class CompaniesMnt implements MsgConstants{

	/**
	 * Result of the last successful listing; the index arguments of loadCompanies point into it.
	 */
	Company[] companyArray;
	/**
	 * True only after loadCompanies ran for the current mask; presentMask clears it, and addRecord
	 * reads it to choose between update and insert.
	 */
	boolean isUpdate = false;
	/**
	 * Index of the company loaded into the mask, -1 until one is loaded.
	 */
	int indexToUpdate = -1;
	
	public void execute(BaseElvis ws) {
		//
		//  First of all load the companies information
		//   
		String query = "select n0_company_id,  sz_company_name, sz_description,  sz_address from system.companies order by sz_company_name";
		// With isSearch false, showCompanies also sends the prompt before the list.
		showCompanies(query,false,ws);

	}

	public void showCompanies(String query,boolean isSearch,BaseElvis ws) {


		if( !isSearch) {
			ws.gS.prompt(2,0,"company", "ADD_DEL_REPLACE", "COMPANY DEFINITION", "Company Name", "ADD_RECORD_COMPANY",false,false,null,ws);
		} 

		MainElvis.logger.info("EXECUTING " + query);
		String q_result = null;
		// Reads use query code 1008 here, while addRecord writes with 1000.
		q_result = SendYB.execute(1008,query,ws);
		// On a failed result companyArray keeps its previous contents and no rows are sent.
		if (BaseElvis.isQueryResultOk(q_result)) {

			CompaniesMnt.this.companyArray = BaseElvis.gson.fromJson(q_result, Company[].class);
			// Row index 0 carries the column headings, and company rows follow from index 1.
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                	new ParmVal("index",0),
                	new ParmVal("Title","Company MAINTENANCE"),
                	new ParmVal("Label","Company name"),
                	new ParmVal("label1","|"),
                	new ParmVal("data1","Company Id"),
                	new ParmVal("label2","|"),
                	new ParmVal("data2","Company name"),
                	new ParmVal("label3","EMPTY"),
                	new ParmVal("data3","0"),
                	new ParmVal("label4","EMPTY"),
                	new ParmVal("data4","0"),
                	new ParmVal("label5","EMPTY"),
                	new ParmVal("data5","0"));              		
			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null,null,0,ws);
			
			for(int aa = 0; aa < companyArray.length;aa++) {
				// Null entries are skipped but still use up their index, so row aa + 1 maps back
				// to companyArray[aa].
				if (companyArray[aa] != null) {
					parm = ws.jsonFactory.BuildParms(
		                	new ParmVal("index",aa + 1),
		                	new ParmVal("label1","|"),
		                	new ParmVal("data1",companyArray[aa].n0companyid),
		                	new ParmVal("label2","|"),
		                	new ParmVal("data2",companyArray[aa].szcompanyname),
		                	new ParmVal("label3","EMPTY"),
		                	new ParmVal("data3","0"),
		                	new ParmVal("label4","EMPTY"),
		                	new ParmVal("data4","0"),
		                	new ParmVal("label5","EMPTY"),
		                	new ParmVal("data5","0"));              		
					ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null,null,0,ws);          				
				}
			}
		}
	}
	
	/**
	 * Copies companyArray[index] into the Val of each mask field whose Dbfieldname is one of the
	 * four company columns and marks the id read-only; other fields are left alone. It then flags
	 * the mask as an update of that index, so index must be valid for the current companyArray.
	 */
	public TmpFieldList[] loadCompanies(TmpFieldList[] cArray, int index,BaseElvis ws) {
		MainElvis.logger.info("Load the data for display");
		for(int j = 0;j < cArray.length;j++) {
			switch(cArray[j].Dbfieldname) {
			case "n0_company_id":
				cArray[j].Val = companyArray[index].n0companyid;
				cArray[j].ReadOnly = 1;
				MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " + companyArray[index].n0companyid);
				break;
			case "sz_company_name":
				cArray[j].Val = companyArray[index].szcompanyname;
				MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " + companyArray[index].szcompanyname);
				break;
			case "sz_description":
				cArray[j].Val = companyArray[index].szdescription;
				MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " + companyArray[index].szdescription);
				break;
			case "sz_address":
				cArray[j].Val = companyArray[index].szaddress;
				MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " + companyArray[index].szaddress);
				break;
			}
		}
		isUpdate = true;
		indexToUpdate = index;
		return cArray;
	}

	/**
	 * Only shows a refusal dialog; dialog and index are not used.
	 */
	public void deleteCompany(boolean dialog,int index,BaseElvis ws) {
		//
		//      Delete not allowed
		//
		  ws.dialogMsg(" COMPANY MAINTENANCE ", "SORRY: DELETE NOT ALLOWED", "notfound.png");
	}

	public void presentMask(boolean updateExisting,int index,BaseElvis ws) {

		TmpFieldList[] fArray = null;
		
		MainElvis.logger.info("Present data entry mask");
		// The shared field-list query has its "NNNN" placeholder replaced with the table name
		// "companies".
		String query = TmpFieldList.query;
		query = query.replaceFirst("NNNN", "companies");
		MainElvis.logger.info(" EXECUTING : " + query);
		String q_result = null;
		q_result = SendYB.execute(1008,query,ws);
		MainElvis.logger.info("RESULT:" + q_result + "<end>");
		if (BaseElvis.isQueryResultOk(q_result)) {
			fArray = BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);
		}
		// fArray stays null when the query result is not OK, so the dialog shows the raw result
		// and no mask is sent.
		if (fArray == null) {
			ws.dialogMsg(" COMPANY MAINTENANCE ", "Query Result:" + q_result, "notfound.png");
			return;
		}
		
		// Cleared before loading, so a mask for a new record never inherits update mode from an
		// earlier edit.
		isUpdate = false;
		fArray = setMaintDefault(fArray,ws);
		
		// Defaults are set first, so for an existing record the company's values replace them.
		if (updateExisting) {
			fArray = loadCompanies(fArray,index,ws);
		} 
		InitFieldArray initFieldArray = new InitFieldArray();
		Object[] oo = initFieldArray.exec(updateExisting,"companies",fArray,ws);
		JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(oo, MainElvis.logger);
		
		JsonObjectNodeBuilder parm = null;
		// Only the edit mask carries the Delete button and its callback.
		if (updateExisting) {
			parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title","COMPANY MAINT"),
				new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
				new ParmVal("Callbackconfirm","CMD_COMPANY_MAINT_OK"),
				new ParmVal("DelButton","Delete"),
				new ParmVal("DelCallback","DELETE_RECORD_COMPANY"),
				new ParmVal("AbortLabel",ws.lh.getMsg(28,0)),
				new ParmVal("Callbackabort","CMD_MAINT_ABORT"),
				new ParmVal("Inputs",pArray)
		);
		
			
		} else {
			parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title","COMPANY MAINT"),
				new ParmVal("ConfirmLabel",ws.lh.getMsg(30, 0)),
				new ParmVal("Callbackconfirm","CMD_COMPANY_MAINT_OK"),
				new ParmVal("AbortLabel",ws.lh.getMsg(28,0)),
				new ParmVal("Callbackabort","CMD_MAINT_ABORT"),
				new ParmVal("Inputs",pArray)

		);
		}
		
		String s = ws.jsonFactory.Build(ws.myName, "GUI","MAINTENANCE",  " "," ", 0,parm);
		MainElvis.logger.info("SENDING SUPER JSON" + s + "<end>");

		// If Build returns null, nothing is sent.
		if( s != null ) {
			try {
				ws.sendMessageJs(s);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		} 
	}
	
		
	/**
	 * Sets placeholder values on the four company fields by name, with "AUTO INCREMENT" shown for
	 * the id; other fields keep what the query returned.
	 */
	private TmpFieldList[] setMaintDefault(TmpFieldList[] fArray,BaseElvis ws) {
		for(int i = 0; i < fArray.length;i++) {
			switch(fArray[i].Dbfieldname) {
			case "sz_company_name":
				fArray[i].Val="name";
				break;
			case "sz_description":
				fArray[i].Val="babau";
				break;
			case "sz_address":
				fArray[i].Val="via Esempio";
				break;
			case "n0_company_id":
				fArray[i].Val="AUTO INCREMENT";
				break;
			}
		}
		return fArray;
	}
	
	/**
	 * Builds the SQL from the InputData list, each entry adding a quoted column name and a
	 * literal. Returns 0 when the result ends with "DONE" and -1 otherwise; either way the mask is
	 * closed, the list reloaded and a dialog shown.
	 */
	public int addRecord(JsonNode jsonParmsArray,BaseElvis ws){
		int rc = -1;

		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
		String dbField = "";
		String values = "";
		String fType = null;
		String apice = "";
		String keyValue = null;
		
		for(JsonNode n : jsonParms) {
			if (dbField.length() > 0) {
				dbField += ",";
			}
			dbField += quoteIdentifier(n.getStringValue("dbField"));

			if (!isUpdate) {
				if (dbField.length() > 0) {
					// On insert, reaching n0_company_id empties the column list built so far and
					// skips its value, so the id column is not written.
					if (n.getStringValue("dbField").equals("n0_company_id")) {
						dbField = "";
						continue;
					}
				}
			}

			fType = n.getStringValue("fieldType");
			// Only TEXTFIELD values are forced into quotes; other types go through the number
			// check in sqlLiteral.
			if (fType.equalsIgnoreCase("TEXTFIELD")) {
				apice = "'";
			} else {
				apice = "";
			}

			if (values.length() > 0) {
				values += ",";
			}
			String literal;
			// A BOOLEAN value of "1" writes true, and any other value writes false.
			if ( fType.equalsIgnoreCase("BOOLEAN")) {
				if (n.getStringValue("value").equals("1")) {
					literal = " true" + "";
				} else {
					literal = " false" + "";
				}
			} else {
				// text values and non numeric values are quoted with their single quotes doubled
				literal = sqlLiteral(n.getStringValue("value"), apice.length() > 0);
			}
			// The first literal becomes the key in the update's where clause, so the first input
			// must be the company id.
			if (keyValue == null) {
				keyValue = literal;
			}
			values += literal;
		}
		MainElvis.logger.info("Db field  " + dbField);
		MainElvis.logger.info("Db value  " + values);
		String q_result = null;
		String query;

		// Example: inputs n0_company_id 7 and a TEXTFIELD sz_company_name Acme give: update
		// system.companies set ( "n0_company_id","sz_company_name" ) = ( 7,'Acme') where
		// n0_company_id =7.
		if (isUpdate) {
			String[] valueArray = new String[] { keyValue };
			query = new String		
			("update system.companies " +
			" set " +
			"( " + dbField + " )" +
			" = " +
			"( " + values + ") " + 
			"where n0_company_id ="+ valueArray[0]);		
		} else {
		  query = new String
			("insert into system.companies" +
					" ( " + dbField + " ) " +
					"values ("  +  values +  ")");
		}

		MainElvis.logger.info("EXECUTING: " + query);
		q_result = SendYB.execute(1000,query,ws);

		String title = "Company Add error ";
		String image = "notfound.png";
		String infoLine = "Query Result:" + q_result;
		//
		//	Close the maintenance mask
		//
		ws.jsonFactory.sendJson("GUI","MAINTENANCE_CLOSE",null,null,null,0,ws);
		//
		//   reload the data
		//
		execute(ws);
		
		// Success is recognised only by a result ending in "DONE"; the title then uses message
		// 3073 for an update or 167 for an insert.
		if (q_result != null) {
			if (q_result.endsWith("DONE")) {
				if (isUpdate) {
					title = "COMPANY  " + ws.lh.getMsg(3073, 0);
				} else {
					title = "COMPANY  " + ws.lh.getMsg(167, 0);
				}
				image = "congrats.png";
				rc = 0;
			}		
		} 
		ws.dialogMsg(title, infoLine,image);
		return rc;
	}

	/**
	 * Wraps a name in double quotes and doubles any embedded ones, so ab"c becomes "ab""c".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Unquoted input is trimmed and passed through when it is the word null or a number BigDecimal
	 * can parse, so " 12.5 " gives 12.5. Anything else, and any quoted input, becomes a
	 * single-quoted literal with its quotes doubled, so O'Neil gives 'O''Neil'.
	 */
	private static String sqlLiteral(String value, boolean quoted) {
		if (!quoted) {
			String v = value.trim();
			if ("null".equalsIgnoreCase(v)) {
				return "null";
			}
			try {
				new java.math.BigDecimal(v);
				return v;
			} catch (NumberFormatException e) {
				// not a number: written as a quoted literal
			}
		}
		return "'" + value.replace("'", "''") + "'";
	}
}
