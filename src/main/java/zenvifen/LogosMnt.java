package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.List;

import jwebsocket.ParmVal;

public class LogosMnt implements MsgConstants {

	/**
	 * Holds the rows of the last successful showLogos, and loadLogos indexes into it. A failed
	 * query leaves the previous list in place.
	 */
	Logo[] logoArray;
	/**
	 * Set by loadLogos and cleared by presentMask. addRecord chooses UPDATE or INSERT from it.
	 */
	boolean isUpdate = false;
	int indexToUpdate = -1;

	/**
	 * PUBLIC CALLABLE
	 * @param ws
	 */
	public void execute ( BaseElvis ws ) {
		// Example: company 5 gives "... WHERE n0_company_id = 5 order by sz_logo_name".
		String query = Logo.query + ws.operatorLogIn.getCompany() + " order by sz_logo_name";
		showLogos(query, false, ws);
	}

	public void showLogos(String query, boolean isSearch, BaseElvis ws) {

		//BUILD INITIAL SEARCH LIST
		if (!isSearch) {
			// A search refresh skips the prompt and only resends the rows.
			ws.gS.prompt ( 2, 0, "logo", "ADD_DEL_REPLACE", "LOGO DEFINITION", "Logo Name", "ADD_RECORD_LOGO", false, false, null, ws);
		}

		MainElvis.logger.info("EXECUTING " + query);
		String q_result=null;
		// ----------- THIS IS CLIENT REQUEST ---------------
		q_result = SendYB.execute(1003, query, ws);

		if (BaseElvis.isQueryResultOk (q_result)) {

			logoArray = BaseElvis.gson.fromJson(q_result, Logo[].class);

			ParmVal parm[];
			JsonObjectNodeBuilder pObj =null;

			parm = new ParmVal[] { new ParmVal("index", 0),  new ParmVal("Title", "Logo MAINTENANCE"),
					new ParmVal("Label",  "Logo name"),
					new ParmVal("label1", "|"), new ParmVal("data1", "Logo Id"),
					new ParmVal("label2", "|"),  new ParmVal("data2", "Logo name"),
					new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"),
					new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
					new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0")};
			pObj = ws.jsonFactory.BuildParms(parm);
			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", pObj, null, null, 0, ws);

			for (int aa=0; aa < logoArray.length; aa++) {
				// row 0 is the header, so data rows start at index 1

				if (logoArray[aa] != null) {
					// A null entry is skipped without shifting the numbering, so each row number
					// stays equal to its array position plus one.
					parm = new ParmVal[] { new ParmVal("index", aa + 1),
							new ParmVal("label1", "|"), new ParmVal("data1", logoArray[aa].n0logoid),
							new ParmVal("label2", "|"), new ParmVal("data2", logoArray[aa].szlogoname),
							new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"),
							new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
							new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0")};
					pObj = ws.jsonFactory.BuildParms(parm);
					ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", pObj, null, null, 0, ws);
				}
			}
		}
	}

	/**
	 * PUBLIC CALLABLE
	 * Load data from logoArray into the TmpFieldList for display.
	 * @param cArray The array holding the field data.
	 * @param index The row number selected to be loaded from logoArray.
	 * @return updated cArray
	 */
	public TmpFieldList[] loadLogos(TmpFieldList[] cArray, int index, BaseElvis ws) {
		MainElvis.logger.info("Load the data for display");
		for (int j=0; j<cArray.length; j++) {
			// Field names not listed keep the defaults from setMaintDefault. A null Dbfieldname
			// throws, as a switch on a null String does.
			switch (cArray[j].Dbfieldname) {
			case "n0_logo_id":
				cArray[j].Val=logoArray[index].n0logoid;
				cArray[j].ReadOnly = 1;
				MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " + logoArray[index].n0logoid );
				break;
			case "n0_company_id":
				cArray[j].Val = logoArray[index].n0companyid;
				MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " + logoArray[index].n0companyid );
				break;
			case "sz_logo_name":
				cArray[j].Val = logoArray[index].szlogoname;
				MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " + logoArray[index].szlogoname );
				break;
			case "sz_vat_id":
				cArray[j].Val = logoArray[index].szvatid;
				MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " + logoArray[index].szvatid );
				break;
			case "sz_retail_type":
				cArray[j].Val = logoArray[index].szretailtype;
				MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " + logoArray[index].szretailtype );
				break;
			}
		}
		isUpdate = true;
		indexToUpdate = index;
		return cArray;
	}

	public void deleteLogo (boolean dialog, int index, BaseElvis ws) {

		// deleting logos is not allowed
		ws.dialogMsg(" LOGO MAINTENANCE ", "SORRY: DELETE NOT ALLOWED", "notfound.png");

	}
	/**
	 * PUBLIC CALLABLE
	 *  Prepare a mask to display in the Client in order to allow user input of new logo data,
	 *  and send it to the Client.
	 * @param updateExisting true to load the selected logo into the mask
	 * @param index the selected row in logoArray
	 * @param ws
	 */
	public void presentMask(boolean updateExisting, int index, BaseElvis ws) {

		JsonArrayNodeBuilder pArray;
		TmpFieldList[] fArray = null;
		MainElvis.logger.info("Present data entry mask");

		String query = TmpFieldList.query;
		// replaceFirst takes a regex. NNNN holds no special characters, and only its first
		// occurrence is replaced.
		query=query.replaceFirst("NNNN", "logos");
		MainElvis.logger.info(" EXECUTING: " + query);

		String q_result=null;
		// ----------- THIS IS CLIENT REQUEST ---------------
		q_result = SendYB.execute(1008, query, ws);

		MainElvis.logger.info("RESULT: " + q_result + "<end>");

		ParmVal[] parm;

		if (BaseElvis.isQueryResultOk(q_result)) {
			fArray = BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);
		}
		if (fArray == null) {
			ws.dialogMsg(" LOGO MAINTENANCE ", "Query Result:" + q_result, "notfound.png");
			return;
		}

		// Must come before loadLogos, which sets it back to true only when an existing logo is
		// being edited.
		isUpdate = false;

		fArray = setMaintDefault(fArray, ws);
		if (updateExisting)
			fArray=loadLogos(fArray, index, ws);

		InitFieldArray initFieldArray = new InitFieldArray();
		Object[] oo = initFieldArray.exec(updateExisting, "logos", fArray, ws);

		pArray = ws.jsonFactory.BuildParmsArray(oo, MainElvis.logger);
		JsonObjectNodeBuilder pObj;

		//according to updateExisting
		if(updateExisting) {
			parm = new ParmVal[] {
					new ParmVal("Title", "LOGO DEFINITION"),
					new ParmVal("ConfirmLabel", ws.lh.getMsg(30,0)), new ParmVal("Callbackconfirm", "CMD_LOGO_MAINT_OK"),
					new ParmVal("DelButton", "Delete"), new ParmVal("DelCallback", "DELETE_RECORD_LOGO"),
					new ParmVal("AbortLabel", ws.lh.getMsg(28,0)), new ParmVal("Callbackabort", "CMD_MAINT_ABORT"),
					new ParmVal("Inputs", pArray)
			};
		}
		else {
			parm = new ParmVal[] {
					new ParmVal("Title", "LOGO MAINT"),
					new ParmVal("ConfirmLabel", ws.lh.getMsg(30,0)), new ParmVal("Callbackconfirm", "CMD_LOGO_MAINT_OK"),
					new ParmVal("AbortLabel", ws.lh.getMsg(28,0)), new ParmVal("Callbackabort", "CMD_MAINT_ABORT"),
					new ParmVal("Inputs", pArray)
			};
		}
		pObj = ws.jsonFactory.BuildParms(parm);

		// -------------------- SUPER EXIT ----------------------------------------
		String s= ws.jsonFactory.Build(ws.myName, "GUI", "MAINTENANCE", " ", " ", 0, pObj);

		MainElvis.logger.info("SENDING SUPER JSON" + s + "<end>");

		// When Build returns null, nothing is sent and no message is shown.
		if (s!=null){
			try {
				ws.sendMessageJs(s);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		}
	}

	/**
	 * PRIVATE
	 * Generate the initial values for the logo maintenance
	 * @param fArray -
	 * @return fArray
	 */
	private TmpFieldList[] setMaintDefault(TmpFieldList[] fArray, BaseElvis ws) {
		for(int i=0; i < fArray.length; i++) {
			switch (fArray[i].Dbfieldname) {
			case "n0_logo_id":
				fArray[i].Val="AUTO INCREMENT";
				break;
			case "n0_company_id":
				fArray[i].Val=ws.operatorLogIn.getCompany()+"";
				break;
			case "sz_logo_name":
				fArray[i].Val="Logo Name";
				break;
			case "sz_vat_id":
				fArray[i].Val="11111111";
				break;
			case "sz_retail_type":
				fArray[i].Val="Retail Type";
				break;
			}
		}
		return fArray;
	}

	/**
	 * PUBLIC
	 * Insert or update a logo record from the client input data.
	 * @param jsonParmsArray - the client parameters holding "InputData"
	 * @return 0 on success, -1 otherwise
	 */
	public int addRecord(JsonNode jsonParmsArray, BaseElvis ws) {
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
		String dbField = "";
		String values = "";
		String fType = null;
		String q_result = null;
		int rc=-1;
		for (JsonNode n:jsonParms) {
			if (dbField.length() > 0) {
				dbField = dbField + ",";
			}
			dbField = dbField + quoteIdentifier(n.getStringValue("dbField"));
			// Clearing dbField drops every column added so far. An insert therefore keeps all
			// columns only when n0_logo_id is the first input, and its value is skipped along with
			// it.
			if (isUpdate==false && dbField.length() > 0 && n.getStringValue("dbField").equals("n0_logo_id")){
				//if it's an insert we do not insert the logoid
				dbField="";
				continue;
			}
			fType = n.getStringValue("fieldType");

			//every value goes in as a quoted literal, the database converts it to the column type
			if (values.length() > 0) {
				values = values + ",";
			}
			// fieldType is compared ignoring case. Only the value "1" gives true, and boolean
			// values go in unquoted.
			if (fType.equalsIgnoreCase("BOOLEAN")) {
				if(n.getStringValue("value").equals("1"))
					values = values + " true";
				else
					values = values + " false";
			}
			else
				values = values + quoteLiteral(n.getStringValue("value"));
		}
		MainElvis.logger.info("Db field  " + dbField);
		MainElvis.logger.info("Db value  " + values);

		String query;
		if(isUpdate == true) {
			// valueArray[0] is the first value, quotes included, so this expects n0_logo_id first
			// and no comma inside it. Example: values 'x12','5','Main' give WHERE n0_logo_id
			// ='x12'.
			String valueArray[] = values.split(",");
			query = "UPDATE system.logos SET ( " + dbField + " ) = " + " ( " + values + ") WHERE n0_logo_id =" + valueArray[0];
		}
		else
			query = "INSERT INTO system.logos (" + dbField + ")" + " VALUES (" + values + ")";

		MainElvis.logger.info(" EXECUTING : " + query);
		// ----------- THIS IS CLIENT REQUEST ------------------
		q_result = SendYB.execute(1000, query, ws);

		String title = "Logo Add error ";
		String image = "notfound.png";
		String infoLine = "Query Result:" + q_result;

		// The mask is closed and the list reloaded whatever the outcome, before the result dialog
		// is shown.
		ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null , null, null, 0, ws);

		// ----- question.png , attention.png , congrats.png
		query = Logo.query + ws.operatorLogIn.getCompany() + " order by sz_logo_name";
		showLogos(query, false, ws);
		if (q_result != null) {
			// Only a result ending in DONE counts as success. Anything else keeps rc at -1 and the
			// error title.
			if (q_result.endsWith("DONE")) {
				if(isUpdate)
					title = "LOGO  " + ws.lh.getMsg(3073, 0);
				else
					title = "LOGO  " + ws.lh.getMsg(167, 0);
				image = "congrats.png";
				rc=0;
			}
		}
	    ws.dialogMsg(title, infoLine, image);
		return rc;
	}

	private static String quoteLiteral(String value) {
		// Example: O'Hara becomes 'O''Hara'. A null value throws NullPointerException.
		return "'" + value.replace("'", "''") + "'";
	}

	private static String quoteIdentifier(String name) {
		// Example: logo_name becomes "logo_name". Quoted identifiers are case-sensitive in
		// PostgreSQL, so client field names must match the column case exactly.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
