/*
 * Shows and saves the accountability parameters of the session's company, logo and store. execute
 * opens the form through presentMask, which reads the form's field definitions, fills their values
 * through loadAccParms from the stored row or from built-in defaults, and sends a maintenance
 * message whose confirm callback is CMD_ACC_PARM_MAINT_OK. addRecord takes the submitted inputs
 * and replaces the stored row by deleting and inserting inside one transaction. Every query is
 * scoped by the Company_id, Logo_id and Store_id held on the BaseElvis session.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.AccountParms;
import zenvifen.BaseElvis;
import zenvifen.InitFieldArray;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.TmpFieldList;

import java.io.IOException;
import java.util.List;

import jwebsocket.ParmVal;

/**
 *   Implements an Accountability Parameters Maintenance form 
 *
 */
public class AccountParmMnt implements MsgConstants{

	public void execute(BaseElvis ws,boolean forceAdd)
	{
		// Always loads existing values; forceAdd only decides whether the form gets an abort
		// button.
		presentMask(true,forceAdd,ws);
	}

	/**
	 * Load Accountability Parameters from database into fArray,
	 * using default values when none are stored.
	 * Returns null if the database result cannot be parsed.
	 * @param fArray
	 * @param key
	 * @param ws
	 * @return
	 */
	private TmpFieldList[] loadAccParms(TmpFieldList[] fArray,String key,BaseElvis ws) 
	{
		String query,q_result = null;

		query = AccountParms.query;

		// Filters on the same three keys that deleteAccountParms uses, so the form shows the row
		// that addRecord replaces.
		query +=" WHERE "+
				"system.accountability_parms.n0_company_id"+" ="+ws.Company_id+" AND "+
				"system.accountability_parms.n0_logo_id"+" ="+ws.Logo_id+" AND "+
				"system.accountability_parms.n0_store_id"+" ="+ws.Store_id;

		AccountParms ls[] = new AccountParms[1];

		MainElvis.logger.info("EXECUTING: "+query);

		SendYB.execute(999,"5",ws);
		q_result = SendYB.execute(1008, query,ws);
		MainElvis.logger.info("RESULT:"+q_result+"<end>");

		// A result that isQueryResultOk rejects is not reported as an error: the else branch
		// builds a default record so the form still has values.
		if(BaseElvis.isQueryResultOk(q_result)) 
		{
			ls = BaseElvis.gson.fromJson(q_result,AccountParms[].class);
			if(ls == null) {
				ws.errorManager.exec("SAM","0009",ws);
				return null;
			}


		}else
		{
			MainElvis.logger.info("LOAD DEFAULT ACCOUNT PARAMETERS ");
			// Defaults are mode 2, 24h off, time 23:59, automatic id and cd off, and automatic id
			// value 30000; company, logo and store come from the session.
			ls[0] = new AccountParms();
			ls[0].company =""+ws.Company_id;
			ls[0].logo = ""+ws.Logo_id;
			if(ws.Store_id == 0){
				ls[0].storeid = "0";
			}else{
				ls[0].storeid = ""+ws.Store_id;
			}
			ls[0].mode = "2";
			ls[0].mode24h = false;
			ls[0].hours  = "23";
			ls[0].minutes ="59";
			ls[0].autoid = false;
			ls[0].autocd = false;
			ls[0].autoidvalue ="30000";
		}

		MainElvis.logger.info("Load the data for display fArray len "+fArray.length);
		// Only the first record is used, and each field is matched by its column name; fields with
		// other names keep the Val they already had.
		for (int j=0; j < fArray.length;j++)
		{
			MainElvis.logger.info("Load "+fArray[j].Dbfieldname);

			switch(fArray[j].Dbfieldname)
			{
			case "n0_company_id":
				fArray[j].Val = ls[0].company;
				break;
			case "n0_logo_id":
				fArray[j].Val = ls[0].logo;
				break;
			case "n0_store_id":
				fArray[j].Val = ls[0].storeid;
				break;
			case "n0_mode_id":
				fArray[j].Val = ls[0].mode;
				break;
			case "bl_24h":
				fArray[j].Val = ls[0].mode24h?"t":"f";
				break;
			case "n0_hour":
				fArray[j].Val = ls[0].hours;
				break;
			case "n0_minutes":
				fArray[j].Val = ls[0].minutes;
				break;
			case "bl_auto_id":
				fArray[j].Val = ls[0].autoid?"t":"f";
				break;
			case "bl_auto_cd":
				fArray[j].Val = ls[0].autocd?"t":"f";
				break;
			case "n2_auto_id_value":
				fArray[j].Val =ls[0].autoidvalue;
				break;
			}
		}

		return fArray;
	}
	/**
	 * Presents a form for the Accountability Parameters maintenance,
	 * filled with the data loaded from database
	 * @param updateExisting
	 * @param forceAdd - when true the form has no abort button
	 * @param ws
	 */
	
	public void presentMask(boolean updateExisting,boolean forceAdd,BaseElvis ws)
	{
		TmpFieldList[] fArray = null;
		JsonArrayNodeBuilder pArray = null;
		InitFieldArray ifa = new InitFieldArray();
		Object[] oo = null;
		String query = TmpFieldList.query;
		String tmp = null;

		// Replaces the NNNN placeholder in the shared field-definition query with account_parm, so
		// the result lists this form's inputs.
		query = query.replaceFirst("NNNN", "account_parm");

		MainElvis.logger.info("EXECUTING: "+query);
		tmp = SendYB.execute(1008, query, ws);
		MainElvis.logger.info("RESULT: "+tmp+"<end>");

		if(BaseElvis.isQueryResultOk(tmp))
		{
			fArray = BaseElvis.gson.fromJson(tmp,TmpFieldList[].class);
			if(fArray == null) {
				ws.errorManager.exec("SAM","0009",ws);
				return;
			}

			MainElvis.logger.info("Load AccParms");

			// Fills Val on the array it is given and returns that array, or returns null after
			// reporting a parse error.
			fArray = loadAccParms(fArray,ws.gS.getKey(),ws);
			if(fArray== null)
			{
				MainElvis.logger.severe("Error loading accountability parameters!");
				return;
			}

			oo = ifa.exec(updateExisting,"account_parm",fArray,ws);
			pArray = ws.jsonFactory.BuildParmsArray(oo,MainElvis.logger);
			JsonObjectNodeBuilder ll; 
			// Without forceAdd the form also gets an abort button wired to CMD_MAINT_ABORT; with
			// forceAdd the user can only confirm.
			if(!forceAdd) 
			{ 
				ll = ws.jsonFactory.BuildParms(
								new ParmVal("Title",ws.lh.getMsg(3109,0)),
								new ParmVal("ConfirmLabel",ws.lh.getMsg(30,0)),
								new ParmVal("Callbackconfirm","CMD_ACC_PARM_MAINT_OK"),
								new ParmVal("AbortLabel",ws.lh.getMsg(28,0)),
								new ParmVal("Callbackabort","CMD_MAINT_ABORT"),
								new ParmVal("Inputs", pArray));
			}else
			{
				ll = ws.jsonFactory.BuildParms(
								new ParmVal("Title",ws.lh.getMsg(3109,0)),
								new ParmVal("ConfirmLabel",ws.lh.getMsg(30,0)),
								new ParmVal("Callbackconfirm","CMD_ACC_PARM_MAINT_OK"),
								new ParmVal("Inputs", pArray));

			}

			String tt = ws.jsonFactory.Build("SAM", "GUI",
					"MAINTENANCE", " ", " ", 0, ll);
			MainElvis.logger.info("SENDING SUPER JSON"+tt+"<end>");

			if(tt != null)
			{
				try {
					ws.sendMessageJs(tt);
				} catch (IOException e) {

					MainElvis.logger.logException(e);
				}
			}


		}else
		{
			// Reached when the field-definition query fails; no form is sent.
			ws.errorManager.exec("DBERROR","1",ws);
			return;
		}
	}
	/**
	 * Add a new Accountabilty record in Db
	 * @param jsonParmsArray - a JSON object containing all user input from the form
	 * @return an int : -1 on error  , 0 on success, -2 for another error type
	 */
	public int addRecord(JsonNode jsonParmsArray,BaseElvis ws)
	{
		// Each InputData node gives fieldType, value and dbField, and the loop builds the column
		// and value lists in the same order: n0_mode_id "2" (NUMERIC), n0_hour "23" (TEXTFIELD)
		// and bl_24h "1" (BOOLEAN) give columns n0_mode_id,n0_hour,bl_24h and values 2,'23', true.
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
		int rc = -1;
		int len = jsonParms.size();
		int error = 0;
		String dbField="" ,values="",fType= null,apice ="";
		String query ,q_result = null;

		if(jsonParms!= null)
		{
			MainElvis.logger.info("Trovato array di nodi "+jsonParms.toString()+" lungo "+len);
		}

		for(JsonNode n : jsonParms) 
		{
			fType = n.getStringValue("fieldType");
			String val =n.getStringValue("value"); 	
			String fieldName = n.getStringValue("dbField");

			// Column names go into the SQL text unquoted, so a name that is not a plain identifier
			// ends the call with -1 before the database is touched.
			if(fieldName == null || !fieldName.matches("[A-Za-z_][A-Za-z0-9_]*"))
			{
				MainElvis.logger.severe("Invalid field name: "+fieldName);
				return rc;
			}


			// The text null is stored as 0, which a TEXTFIELD then quotes as '0'.
			if(val.equalsIgnoreCase("null")) 
			{
				val = "0";
			}


			// Text and password values are always quoted, even when numeric; other values stay
			// bare only when they are a signed integer or decimal such as -12 or 3.50.
			if(fType.equalsIgnoreCase("TEXTFIELD") 
					|| fType.equalsIgnoreCase("PASSWORD"))
			{

				apice = "'";
				// escape quotes inside quoted SQL literals
				val = val.replace("'", "''");

			}else if(val.matches("[-+]?\\d+(\\.\\d+)?"))
			{
				apice = "";
			}else
			{
				apice = "'";
				val = val.replace("'", "''");
			}



			if (values.length() > 0)
			{
				values+=",";

			}

			// Boolean inputs ignore the quoting chosen above: only 1 maps to true, and anything
			// else maps to false.
			if(fType.equalsIgnoreCase("BOOLEAN"))
			{
				if(val.equals("1"))
				{
					values+=" true";
				}else
				{
					values+=" false";
				}
			}else
			{
				values += apice+val+apice;
			}

			if(dbField.length() > 0)
				dbField+=",";

			dbField+=fieldName;

		}

		/*   CONTROLLO ERRORI */
		/*  Manca per adesso controllo per tipo di dato */

		MainElvis.logger.info("Db field  "+dbField);
		MainElvis.logger.info("Db value  "+values);

		if(error > 0)
		{	ws.errorManager.exec("PASSWORD",error+"",ws);
		return -2;}

		/*   CREIAMO UN ACCOUNTABILITY REC */
		// The delete and the insert run in one transaction, so a failed insert keeps the old record.
		SendYB.execute(1000,"BEGIN",ws);
		deleteAccountParms(false,ws);

		query = new String( "insert into "+ 
				"system.accountability_parms"+" ( "+dbField+" ) "+ 
				"values ("+values+")");


		SendYB.execute(999,"5",ws);
		MainElvis.logger.info("EXECUTING: "+query);
		q_result = SendYB.execute(1000, query,ws);
		MainElvis.logger.info("Result: "+q_result);
		// On success q_result is overwritten by the COMMIT reply, so the test below also needs
		// that reply to end with DONE; after a rollback it keeps the failed insert reply, which
		// the dialog shows.
		if(q_result != null && q_result.endsWith("DONE"))
			q_result = SendYB.execute(1000,"COMMIT",ws);
		else
			SendYB.execute(1000,"ROLLBACK",ws);
		String title = "Error setting accountability parameters :"+q_result;
		String image = "notfound.png";
		String infoLine = "Query Result: "+q_result;


		if(q_result != null && q_result.endsWith("DONE"))
		{
			title = "Accountability definition record "+ws.lh.getMsg(167,0);
			image = "congrats.png";
			rc = 0;
		}

		ws.dialogMsg(title, infoLine, image);
		return rc;


	}
	/**
	 * Deletes the Accountability records of the current company, logo and store.
	 * @param dialog
	 * @param ws
	 */
	public void deleteAccountParms(boolean dialog,BaseElvis ws)
	{
		String query = null,q_result = null;

		query = new String("delete from "+
				"system.accountability_parms"+" where "+
				"system.accountability_parms"+".n0_company_id = "+ws.Company_id +" and "+
				"system.accountability_parms"+".n0_logo_id = "+ws.Logo_id +" and "+
				"system.accountability_parms"+".n0_store_id = "+ws.Store_id
				);

		MainElvis.logger.fine("EXECUTING: "+query);
		SendYB.execute(999,"5",ws);
		q_result = SendYB.execute(1000, query,ws);
		// The result is only logged; in addRecord the surrounding transaction decides whether the
		// delete is kept.
		MainElvis.logger.fine("Result: "+q_result);

		if(!dialog)
			return;

	}

}
