/*
 * Lists the stores of the operator's logo on the GUI, builds a data entry form for a new or an
 * existing store, and turns the submitted form into an SQL insert or update. showStores fills
 * storeDataArray and Title. presentMask reuses Title, and for an existing store it reads
 * storeDataArray by index through loadStoreData, which sets isUpdate. addRecord then reads
 * isUpdate to choose between update and insert. For that reason showStores must run before
 * presentMask, and presentMask before addRecord, on the same instance.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.List;

import jwebsocket.ParmVal;

public class StoreDataMnt implements MsgConstants {
	
	/**
	 * Rows from the last showStores query; loadStoreData reads a row from it by index.
	 */
	Store []storeDataArray;
	/**
	 * presentMask resets this to false, loadStoreData sets it to true, and addRecord reads it to
	 * choose between UPDATE and INSERT.
	 */
	boolean isUpdate=false;
	int indexToUpdate=-1;
	String Title;
	int level;
	
	/**
	 * With logo 5 the statement ends "WHERE n0_logo_id = 5 order by sz_description".
	 */
	public void execute(BaseElvis ws) {
		String query;
		query = Store.query + ws.operatorLogIn.getLogo() 
				+ " order by sz_description";
		showStores(query, false, ws);
		
	}

	public void showStores(String query, boolean isSearch, BaseElvis ws) {
		
		JsonObjectNodeBuilder parm;
		
		// The title grows with the operator level: 1 shows System, 2 the company, 3 company.logo,
		// and any other level company.logo.store, all in red.
		level = ws.operatorLogIn.getOperatorLevel();
		if(level==1) {
			Title="<font color='FF0000'> System </font> "+ws.lh.getMsg(3077,0);
		} else if(level==2) {
			Title="<font color='FF0000'>"+ws.getCompanyDescr(ws.operatorLogIn.getCompany())+"</font>"
			+ " " + ws.lh.getMsg(3077,0);
			
		} else if(level==3) {
			
			Title="<font color='FF0000'>"+ws.getCompanyDescr(ws.operatorLogIn.getCompany())+
					"."+ws.getLogoDescr(ws.operatorLogIn.getLogo())+"</font>"
			            + " " + ws.lh.getMsg(3077,0);
		} else {
			Title="<font color='FF0000'>"+ws.getCompanyDescr(ws.operatorLogIn.getCompany())+
					"."+ws.getLogoDescr(ws.operatorLogIn.getLogo())+"."+
					ws.getStoreDescr(ws.operatorLogIn.getStore())+"</font>"
					+ " " + ws.lh.getMsg(3077,0);
		}
		/* prompt front end */
		if(!isSearch) {
			ws.gS.prompt(2,0,"store", "ADD_DEL_REPLACE",
					"STORE DEFINITION", "Store Name", "ADD_RECORD_STORE", false,false,null,ws);
		}
		String q_result = null;

		MainElvis.logger.info("EXECUTING "+query);
		/* Inter process communication */ 
		q_result=SendYB.execute(1003, query, ws);
		
		// On a bad result nothing is listed, though the prompt has already gone out.
		if(BaseElvis.isQueryResultOk(q_result) == false) {
			return;
		}
		storeDataArray = BaseElvis.gson.fromJson(q_result, Store[].class);
		
		
		// Row 0 is the header; the EMPTY labels with data "0" fill the three unused columns.
		parm = ws.jsonFactory.BuildParms(
				new ParmVal("index", 0),
				new ParmVal("Title", Title),
				new ParmVal("Label","Store name"),
				new ParmVal("label1","|"),
				new ParmVal("data1","Store Id"),
				new ParmVal("label2", "|"), 
				new ParmVal("data2","Store name"),
				new ParmVal("label3", "EMPTY"), 
				new ParmVal("data3","0"),
				new ParmVal("label4", "EMPTY"),
				new ParmVal("data4","0"),
				new ParmVal("label5", "EMPTY"),
				new ParmVal("data5","0")
				);
		
		ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm,
				null, null, 0, ws);
		
		// Each store is sent as row aa+1, so GUI row n always stands for storeDataArray[n-1];
		// skipped rows leave gaps instead of shifting the numbers.
		for(int aa=0;aa < storeDataArray.length; aa++) {

			if(storeDataArray[aa]==null ) continue;
			// lookup stores are not listed
			if(storeDataArray[aa].szdescription.startsWith("Lookup") ) {	
				continue;
			}
				
			parm = ws.jsonFactory.BuildParms(
					new ParmVal("index", aa+1),
					new ParmVal("label1","|"),
					new ParmVal("data1",storeDataArray[aa].n0storeid),
					new ParmVal("label2", "|"), 
					new ParmVal("data2", storeDataArray[aa].szdescription),
					new ParmVal("label3", "EMPTY"), 
					new ParmVal("data3", "0"),
					new ParmVal("label4", "EMPTY"),
					new ParmVal("data4", "0"),
					new ParmVal("label5", "EMPTY"),
					new ParmVal("data5","0")
				);  
			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm,
				null, null, 0, ws);
		} // fine for
	}
	
	
	/**
	 * Copies each known column of storeDataArray[index] into the Val of the field entry whose
	 * Dbfieldname matches; unmatched entries keep the defaults already set. The store id is made
	 * read-only so it cannot be edited. Afterwards the form counts as an update.
	 */
	private TmpFieldList[] loadStoreData(TmpFieldList cArray[], 
			int index, BaseElvis ws)  {
		
		MainElvis.logger.info("Load the data for display");
		for(int j=0;j< cArray.length; j++) {
			
			switch(cArray[j].Dbfieldname) {
			case "n0_logo_id":
				cArray[j].Val = storeDataArray[index].n0logoid;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].n0logoid);
				break;
			case "n0_language":
				cArray[j].Val = storeDataArray[index].n0language;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].n0language);
				break;
			case "n0_nick":
				cArray[j].Val = storeDataArray[index].n0nick;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].n0nick);
				break;
			case "n0_store_id":
				cArray[j].Val = storeDataArray[index].n0storeid;
				cArray[j].ReadOnly=1;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].n0storeid);
				break;
			case "sz_description":
				cArray[j].Val = storeDataArray[index].szdescription;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].szdescription);
				break;
			case "sz_country":
				cArray[j].Val = storeDataArray[index].szcountry;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].szcountry);
				break;
			case "sz_region":
				cArray[j].Val = storeDataArray[index].szregion;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].szregion);
				break;
			case "sz_city":
				cArray[j].Val = storeDataArray[index].szcity;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].szcity);
				break;
			case "sz_zipcode":
				cArray[j].Val = storeDataArray[index].szzipcode;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].szzipcode);
				break;
			case "n0_log_store_number":
				cArray[j].Val = storeDataArray[index].n0logstorenumber;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].n0logstorenumber);
				break;
			case "n0_lookup_store_number": 
				cArray[j].Val = storeDataArray[index].n0lkstorenumber;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].n0lkstorenumber);
				break;
			case "sz_image":
				cArray[j].Val = storeDataArray[index].szimage;
				MainElvis.logger.info("Updating "+cArray[j].Dbfieldname+
						" With "+storeDataArray[index].szimage);
				break;
			}  // fine switch
		}
		isUpdate=true;
		indexToUpdate=index;	
		return cArray;
		
	}
	/**
	 * Ignores its arguments and only shows a refusal dialog.
	 */
	public void deleteStore(boolean dialog, int index, BaseElvis ws) {
		
		ws.dialogMsg(" STORE MAINTENANCE ", 
				"SORRY: DELETE NOT ALLOWED", 
				"notfound.png"); 
			
	}
	/**
	 * Fetches the field definitions for "stores", fills them with defaults and, when
	 * updateExisting is true, with the values of storeDataArray[index], then sends the form as a
	 * MAINTENANCE message.
	 */
	public void presentMask(boolean updateExisting, int index, BaseElvis ws) {
		
		final InitFieldArray initFieldArray;
		
		JsonObjectNodeBuilder parm;
		JsonArrayNodeBuilder pArray;
		String query;
		TmpFieldList []fArray=null;
		
		MainElvis.logger.info("Present data entry mask");
		query=TmpFieldList.query;
		query = query.replaceFirst("NNNN", "stores");
		
		MainElvis.logger.info("EXECUTING: "+query);
		String q_result = null;
		
		/* Inter process communication */ 
		q_result=SendYB.execute(1003, query, ws);
		
		MainElvis.logger.info("RESULT: "+q_result+"<end>");
		
		if(BaseElvis.isQueryResultOk(q_result) == true) {
			fArray = BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);
			
		}
		// fArray is null either when the query failed or when gson returned null; both show the
		// raw result.
		if(fArray == null) {
			ws.dialogMsg(" STORE MAINTENANCE ", "Query Result:"+q_result, "notfound.png");
			return;
		}
		// Reset before loading, so a new-record form never inherits an earlier update state;
		// loadStoreData sets it back to true.
		isUpdate=false;
		fArray = setMaintDefault(fArray, ws);
		
		// Runs after setMaintDefault so the store's values overwrite the defaults; fields that
		// loadStoreData does not handle, such as n0_store_number, keep their default.
		if(updateExisting == true) {
			fArray =loadStoreData(fArray, index, ws);
			
		}

		initFieldArray = new InitFieldArray();
		Object oo[] = initFieldArray.exec(updateExisting,"stores", fArray, ws);
		pArray = ws.jsonFactory.BuildParmsArray(oo, MainElvis.logger);

		// Only the form for an existing record gets a Delete button, and it is wired to
		// DELETE_RECORD_STORE.
		if(updateExisting == true) {
			parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", Title),
					new ParmVal("ConfirmLabel", ws.lh.getMsg(30,0)),
					new ParmVal("Callbackconfirm","CMD_STORE_MAINT_OK"),
					new ParmVal("DelButton","Delete"),
					new ParmVal("DelCallback","DELETE_RECORD_STORE"),
					new ParmVal("AbortLabel", ws.lh.getMsg(28,0)), 
					new ParmVal("Callbackabort", "CMD_MAINT_ABORT"),
					new ParmVal("Inputs", pArray)
					);  
		} else {
			parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", Title),
					new ParmVal("ConfirmLabel", ws.lh.getMsg(30,0)),
					new ParmVal("Callbackconfirm","CMD_STORE_MAINT_OK"),
					new ParmVal("AbortLabel", ws.lh.getMsg(28,0)), 
					new ParmVal("Callbackabort", "CMD_MAINT_ABORT"),
					new ParmVal("Inputs", pArray)
					);  
		}
		String s;
		s=ws.jsonFactory.Build(ws.myName, "GUI", "MAINTENANCE", 
				" ", " ", 0, parm);  

		MainElvis.logger.info("SENDING SUPER JSON"+s+"<end>");
		
		// When Build returns null nothing is sent, and a send failure is only logged.
		if(s != null)
			try {
				ws.sendMessageJs(s);
				} catch (IOException e) {
					MainElvis.logger.logException(e);
			}
		
	}
	/**
	 * Set maintenance default
	 */
	private TmpFieldList[] setMaintDefault(TmpFieldList[] fArray, BaseElvis ws) {
		
		// Defaults for a new record, chosen by column name; columns not listed keep whatever Val
		// the query returned.
		for(int i=0; i < fArray.length; i++) {
		
			switch(fArray[i].Dbfieldname) {
			case "n0_logo_id":
				fArray[i].Val = ""+ws.operatorLogIn.getLogo();
				break;
			case "n0_store_number":
				fArray[i].Val = "1000";
				break;
			
			case "n0_store_id":
				// Display text only: on insert addRecord leaves n0_store_id out, so this is never
				// sent.
				fArray[i].Val = "AUTO INCREMENT";
				break;
			case "sz_description":
				fArray[i].Val = "Store Descr";
				break;
			case "sz_city":
				fArray[i].Val = "Biella";
				break;
			case "sz_zipcode":
				fArray[i].Val = "13900";
				break;
			case "sz_country":
				fArray[i].Val = "Italy";
				break;
			case "sz_region":
				fArray[i].Val = "Piemonte";
				break;
			case "sz_image":
           		fArray[i].Val="store.png";
				break;
			case "n0_language":
				// The language defaults to the logged-in user's language.
				fArray[i].Val= ws.operatorLogIn.theUser.lang;
				break;
			case "n0_nick":
				fArray[i].Val="plu";
				break;
			}
		}
		return fArray;
	}
	
	/**
	 * Returns 1 when an insert succeeds and the operator asks to define accounting, 0 after any
	 * other success, and -1 on failure.
	 */
	public int addRecord(JsonNode jsonParmsArray,BaseElvis ws) {

		List<JsonNode> jsonParms; 
		String dbField="", values="", fType=null, apice="";
		String query, title,image, infoLine, question;
		int rc = -1;
		
		/* 
		 * Translate screen Data format to dbfield DATA FORMAT
		 * 
		 * */
		jsonParms=ws.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
		
		// Builds two comma-separated lists, the quoted column names and their values, in the order
		// of the InputData entries.
		for(JsonNode n:jsonParms) {
			if(dbField.length() > 0)
				dbField=dbField+",";
			dbField = dbField+quoteIdentifier(n.getStringValue("dbField"));

			/*
			 * ABORTA SE DB FIELD IS STORE_ID
			 */
			if(isUpdate== false && dbField.length()>0 && 
					n.getStringValue("dbField").equals("n0_store_id")) {
				dbField="";
				continue;
			}

			fType=n.getStringValue("fieldType");
			if(fType.equalsIgnoreCase(("TEXTFIELD"))) {
				apice="'"; 
			} else {
				apice="";
			}
			
			if(values.length()>0)
				values=values+","; 
			// For a BOOLEAN, a value of "1" becomes true and any other value becomes false, both
			// written unquoted.
			if(fType.equalsIgnoreCase(("BOOLEAN"))) {
				if(n.getStringValue("value").equals("1")) {
					values=values+" true";
				} else {
					values=values+" false";
				}
			} else {
				// every value is sent as a literal, quotes inside it are doubled
				values = values + quoteLiteral(n.getStringValue("value"));
			}
		}
		
		MainElvis.logger.info("Db field  "+dbField);
		MainElvis.logger.info("Db value  "+values);
		
		/****************
		 * UPDATE
		 */
		String q_result = null;
		// The first comma piece of values is used as the key, so the store id must be the first
		// input: with values "'12','Main'", strvalues[0] is "'12'" and the clause ends "where
		// n0_store_id ='12'".
		if(isUpdate) {
			String strvalues[]= values.split(",");
			query = new String ("update system.store set ( "+dbField+" ) "+
					"= ( "+values+") where n0_store_id ="+strvalues[0]);
		} else {
			query = new String (
					"insert into system.store ( "
						+dbField+" ) "+
						"values ("+values+")");
		}
		MainElvis.logger.info(" EXECUTING : "+query);
		
		/* Inter process communication */ 
		q_result=SendYB.execute(1001, query, ws);
		
		// These are the failure defaults; they are replaced only on success.
		title = "Store Add error ";
		image = "notfound.png";
		infoLine="Query Result:"+q_result;
		
		// The form is closed, and the list is rebuilt, before the result dialog appears; the
		// rebuild also replaces storeDataArray and Title.
		ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null,
				null, null, 0, ws);
		
		/*
		 *  Questo messaggio dovrebbe essere in grado di far
		 *  ricostruire la lista negozi...						
		 */
		query = Store.query + ws.operatorLogIn.getLogo() 
				+ " order by sz_description";
		
		showStores(query, false, ws);
		
		// A statement counts as successful only when the reply ends with "DONE".
		if( q_result != null &&
			q_result.endsWith("DONE")) {
			if(isUpdate) {  //update
				title = "STORE  "+ws.lh.getMsg(3073,0);
			} else { 	// insert
				title = "STORE  "+ws.lh.getMsg(167,0);
				// The question asks whether to define the new store's accounting; answering yes
				// returns 1 and skips the success dialog.
				question = "Vuoi definire la contabilit\u00e0 del negozio?";
				if(ws.AreYouSure(title, question) == true) {
					/* Gested maintenance required 
					 * result return code =1 
					 */
					return 1;
				}
			}
			image = "congrats.png";
			rc = 0;
		} 
		// Shown on failure, after an update, and after an insert when the operator declines.
		ws.dialogMsg(title, infoLine, image);
		return rc;

}

	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so my"col becomes
	 * "my""col"; null becomes "".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + (name == null ? "" : name.replace("\"", "\"\"")) + "\"";
	}

	/**
	 * Wraps the value in single quotes and doubles any inner quote, so O'Hara becomes 'O''Hara';
	 * null becomes ''.
	 */
	private static String quoteLiteral(String value) {
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

}
