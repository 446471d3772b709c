/*
 * Maintains the tender_constraints rows for the session's company, logo and store through GUI
 * messages. showTender runs the list query, keeps the parsed rows in tenderConstrArray and sends a
 * header row plus one SEARCH_UPDATE row per entry. presentMask sends an entry form, filled from a
 * chosen row when editing; addRecord turns the submitted form into an insert or update, and
 * deleteTender removes the chosen row. The rows, isUpdate and indexToUpdate are shared across
 * calls, so updating or deleting relies on an earlier showTender having loaded the rows and on
 * loadTender having set indexToUpdate. Each write closes the form, reloads the list and shows a
 * result dialog.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.InitFieldArray;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.TmpFieldList;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import jwebsocket.ParmVal;

import peldeTra.TenderConstraintsData;

public class TenderConstraintsMnt implements MsgConstants {

	/**
	 * Set only by loadTender and reset by presentMask; tells addRecord whether to update the row
	 * at indexToUpdate or insert a new one.
	 */
	boolean isUpdate = false;
	/**
	 * Position in tenderConstrArray of the row being edited; stays -1 until loadTender runs, and
	 * deleteTender and addRecord both read the row at this position.
	 */
	int indexToUpdate = -1;
	/**
	 * Rows of the last successful list query, replaced on each showTender; GUI row index aa+1 maps
	 * to element aa.
	 */
	TenderConstraintsData[] tenderConstrArray;

	private String getQuery(BaseElvis ws) {
		String query;

		query = TenderConstraintsData.query;

		// Fills the scope placeholders of the shared query with the session's ids, e.g. company 5
		// turns ':<company>' into 5; only the first occurrence of each placeholder is replaced.
		query = query.replaceFirst(":<company>", "" + ws.Company_id);
		query = query.replaceFirst(":<logo>", "" + ws.Logo_id);
		query = query.replaceFirst(":<store>", "" + ws.Store_id);
		return query;
	}

	public void execute(BaseElvis ws) {
		showTender(getQuery(ws), false, ws);
	}

	private TmpFieldList[] loadTender(TmpFieldList[] fArray, int index,
			BaseElvis ws) {
		// Copies the chosen row into the matching form fields; store, company and logo become
		// read-only so the scope of an edited row cannot change, and fields not named here keep
		// their defaults.
		for (int j = 0; j < fArray.length; j++)
			switch (fArray[j].Dbfieldname) {
			case "n0_tender_no":
				fArray[j].Val = "" + tenderConstrArray[index].n0_tender_no;
				break;
			case "n0_store_id":
				fArray[j].Val = "" + tenderConstrArray[index].n0_store_id;
				fArray[j].ReadOnly = 1;
				break;
			case "n0_company_id":
				fArray[j].Val = "" + tenderConstrArray[index].n0_company_id;
				fArray[j].ReadOnly = 1;
				break;
			case "n0_logo_id":
				fArray[j].Val = "" + tenderConstrArray[index].n0_logo_id;
				fArray[j].ReadOnly = 1;
				break;
			case "sz_action":
				fArray[j].Val = tenderConstrArray[index].sz_action;
				break;
			case "sz_code":
				fArray[j].Val = tenderConstrArray[index].sz_code;
				break;
			case "sz_code_type":
				fArray[j].Val = tenderConstrArray[index].sz_code_type;
				break;
			}
		// Marks the form as an edit of this row so addRecord builds an update keyed on it.
		isUpdate = true;
		indexToUpdate = index;
		return fArray;
	}

	public void showTender(String query, boolean isSearch, BaseElvis ws) {
		String q_result = null;
		String tenderDescr;

		// Only a normal listing opens the add/delete/replace prompt; a search reuses the screen
		// already shown.
		if (!isSearch)
			ws.gS.prompt(4, 0, "tenderConstraints", "ADD_DEL_REPLACE",
					ws.lh.getMsg(3236, 0), "Code", "ADD_RECORD_TND_CONSTR",
					false, false, null, ws);

		MainElvis.logger.info("EXECUTING: " + query);
		q_result = SendYB.execute(1003, query, ws);
		MainElvis.logger.info("Result: " + q_result);

		// When the query fails nothing is sent and the previous tenderConstrArray is kept.
		if (BaseElvis.isQueryResultOk(q_result)) {

			tenderConstrArray = BaseElvis.gson.fromJson(q_result,
					TenderConstraintsData[].class);

			if (tenderConstrArray == null) {
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}

			// Row index 0 is the column header; data rows start at 1.
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("index", 0),
					new ParmVal("Title", ws.lh.getMsg(3236, 0)),
					new ParmVal("Label", "Code "), new ParmVal("label1", "|"),
					new ParmVal("data1", ws.lh.getMsg(3233, 0)),
					new ParmVal("label2", "|"),
					new ParmVal("data2", ws.lh.getMsg(3232, 0)),
					new ParmVal("label3", "|"),
					new ParmVal("data3", ws.lh.getMsg(3234, 0)),
					new ParmVal("label4", "|"),
					new ParmVal("data4", ws.lh.getMsg(3235, 0)),
					new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));

			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null,
					0, ws);

			// Null entries are skipped but keep their position, so the GUI index always equals
			// array position plus one.
			for (int aa = 0; aa < tenderConstrArray.length; aa++)
				if (tenderConstrArray[aa] != null) {
					// Looks up the tender's description in the operator's language, one query per
					// row.
					String getTndDescr = "select sz_message from system.msg  "
							+ "where    n0_id = (select n0_descr_no from tenders where n0_tender_no = "
							+ tenderConstrArray[aa].n0_tender_no + ") and "
							+ " n0_language = "
							+ ws.lh.getOperatorLangCode();

					tenderDescr = SendYB.execute(1002, getTndDescr, ws);

					// A failed lookup still shows the row, with a placeholder text.
					if (!BaseElvis.isQueryResultOk(tenderDescr))
						tenderDescr = "missing descr!";

					parm = ws.jsonFactory.BuildParms(
							new ParmVal("index", aa + 1),
							new ParmVal("label1", "|"),
							new ParmVal("data1", tenderConstrArray[aa].sz_code),
							new ParmVal("label2", "|"),
							new ParmVal("data2",
									tenderConstrArray[aa].sz_code_type),
							new ParmVal("label3", "|"),
							new ParmVal("data3", tenderDescr),
							new ParmVal("label4", "|"),
							new ParmVal("data4",
									tenderConstrArray[aa].sz_action),
							new ParmVal("label5", "EMPTY"),
							new ParmVal("data5", "0"));

					ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null,
							null, 0, ws);
				}
		} // end if

	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// keeps a numeric value as it is, any other value goes in as a quoted literal
	private static String sqlNumber(String value) {
		// Example: null gives the literal null, 12.5 stays 12.5, and O'Neil becomes 'O''Neil'.
		if (value == null)
			return "null";
		try {
			// Parsing only checks the format; the value is returned untrimmed.
			new BigDecimal(value.trim());
			return value;
		} catch (NumberFormatException e) {
			return "'" + escapeSql(value) + "'";
		}
	}

	public void deleteTender(boolean dialog, int index, BaseElvis ws) {

		if (index == -1)
			index = indexToUpdate;

		// Declining the confirmation returns before anything is sent or deleted, leaving the form
		// open.
		if (!ws.AreYouSure(ws.lh.getMsg(165, 0) + " "
				+ ws.lh.getMsg(3070, 0), ws.lh.getMsg(37, 0)))
			return;

		String q_result = null, query = null;

		// The form closes before the delete runs, so it is gone even if the delete fails.
		ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0,
				ws);

		// A store id of 0 is matched as IS NULL and any other as equality, e.g. 12 gives ' = 12'.
		String toUpdateStore = " = "
				+ tenderConstrArray[indexToUpdate].n0_store_id;

		if (tenderConstrArray[indexToUpdate].n0_store_id == 0)
			toUpdateStore = " IS NULL";

		// Every column of the loaded row is in the key, so only rows equal to it in all seven
		// values are removed; text values are quote-escaped.
		query = "delete from system.tender_constraints where "
				+ "system.tender_constraints.n0_company_id = "
				+ tenderConstrArray[indexToUpdate].n0_company_id
				+ " and "
				+ "system.tender_constraints.n0_logo_id    = "
				+ tenderConstrArray[indexToUpdate].n0_logo_id
				+ " and "
				+ "system.tender_constraints.n0_store_id   " + toUpdateStore
				+ " and "
				+ "system.tender_constraints.sz_code_type  = '"
				+ escapeSql(tenderConstrArray[indexToUpdate].sz_code_type)
				+ "' and "
				+ "system.tender_constraints.sz_code       = '"
				+ escapeSql(tenderConstrArray[indexToUpdate].sz_code)
				+ "' and "
				+ "system.tender_constraints.n0_tender_no  = "
				+ tenderConstrArray[indexToUpdate].n0_tender_no
				+ " and "
				+ "system.tender_constraints.sz_action     = '"
				+ escapeSql(tenderConstrArray[indexToUpdate].sz_action) + "'";

		MainElvis.logger.info("EXECUTING: " + query);
		q_result = SendYB.execute(1001, query, ws);

		// Reloads the list before the dialog so the table reflects the table state whether or not
		// the delete worked.
		this.showTender(getQuery(ws), false, ws);

		String title = ws.lh.getMsg(165, 0) + " Payment Constraints",

		image = "notfound.png";

		// Success is recognised only by a result ending in DONE; a null result counts as failure.
		if (q_result != null && q_result.endsWith("DONE")) {
			title = "Payment Constraint " + ws.lh.getMsg(3071, 0);
			image = "congrats.png";
			MainElvis.logger.info("Result OK");
		} else
			MainElvis.logger.info("Result KO");

		ws.dialogMsg(
				title,
				ws.lh.getMsg(50035, 0) + q_result,
				image);

	}

	public void presentMask(boolean updateExisting, int index, BaseElvis ws) {

		TmpFieldList[] fArray = null;

		MainElvis.logger.info(" ** Present data entry mask");

		// The field definitions of the entry form come from the database; NNNN is replaced to
		// select the tenderConstraints set.
		String query = TmpFieldList.query;

		query = query.replaceFirst("NNNN", "tenderConstraints");

		MainElvis.logger.info("EXECUTING: " + query);

		String q_result = null;

		q_result = SendYB.execute(1003, query, ws);
		
		MainElvis.logger.info("RESULT: " + q_result+"<end>");
		
		// A failed query or an unparsable result both end in error 0009 with no form sent.
		if (BaseElvis.isQueryResultOk(q_result)) {
			fArray = BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);

			if (fArray == null) {
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}
		} else {
			ws.errorManager.exec("SAM", "0009", ws);
			return;
		}

		// default assignments
		fArray = setMaintDefault(fArray, ws);

		// Reset before loading so a new-record form opened after an edit inserts instead of
		// overwriting the earlier row.
		isUpdate = false;

		// Row values are applied after the defaults, so they take precedence.
		if (updateExisting)
			fArray = loadTender(fArray, index, ws);

		InitFieldArray initFieldArray = new InitFieldArray();

		Object[] oo = initFieldArray.exec(updateExisting,"tenderConstraints",fArray,ws);

		JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(oo,
				MainElvis.logger);

		// add the command callback
		JsonObjectNodeBuilder parm;

		// Only the edit form carries a delete button; both forms confirm through
		// CMD_TENDER_CONSTR_OK and abort through CMD_MAINT_ABORT.
		if (updateExisting)
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",
					ws.lh.getMsg(3231, 0)), new ParmVal("ConfirmLabel",
					ws.lh.getMsg(30, 0)), new ParmVal("Callbackconfirm",
					"CMD_TENDER_CONSTR_OK"), new ParmVal("DelButton",
					ws.lh.getMsg(165, 0)), new ParmVal("DelCallback",
					"DELETE_RECORD_TND_CONSTR"), new ParmVal("AbortLabel",
					ws.lh.getMsg(28, 0)), new ParmVal("Callbackabort",
					"CMD_MAINT_ABORT"), new ParmVal("Inputs", pArray));
		else
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",
					ws.lh.getMsg(3231, 0)), new ParmVal("ConfirmLabel",
					ws.lh.getMsg(30, 0)), new ParmVal("Callbackconfirm",
					"CMD_TENDER_CONSTR_OK"), new ParmVal("AbortLabel",
					ws.lh.getMsg(28, 0)), new ParmVal("Callbackabort",
					"CMD_MAINT_ABORT"), new ParmVal("Inputs", pArray));

		String s = ws.jsonFactory.Build("SAM", "GUI", "MAINTENANCE", " ", " ",
				0, parm);

		MainElvis.logger.info("SENDING SUPER JSON" + s + "<end>");

		// Nothing is sent when Build returns null; a send failure is only logged.
		if (s != null) {
			try {
				ws.sendMessageJs(s);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		}
	}

	/**
	 * Scope fields take the session's ids and the rest start at 0 or empty; fields with other
	 * names are left as loaded.
	 */
	private TmpFieldList[] setMaintDefault(TmpFieldList[] fArray, BaseElvis ws) {
		for (int i = 0; i < fArray.length; i++) {
			switch (fArray[i].Dbfieldname) {
			case "n0_store_id":
				fArray[i].Val = "" + ws.Store_id;
				break;
			case "n0_company_id":
				fArray[i].Val = "" + ws.Company_id;
				break;
			case "n0_logo_id":
				fArray[i].Val = "" + ws.Logo_id;
				break;
			case "sz_action":
				fArray[i].Val = "0";
				break;
			case "sz_code":
				fArray[i].Val = "";
				break;
			case "sz_code_type":
				fArray[i].Val = "0";
				break;
			case "n0_tender_no":
				fArray[i].Val = "0";
				break;
			}
		}
		return fArray;
	}

	/**
	 * Returns 0 when the write's result ends in DONE and -1 otherwise, including when a field name
	 * is rejected before any query runs.
	 */
	public int addRecord(JsonNode jsonParmsArray, BaseElvis ws) {

		int rc = -1;

		String query, dbFldName, fldVal;

		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList(
				"InputData", jsonParmsArray);

		String dbField = "", values = "";

		String fType = null, apice = "";

		// Builds the column list and the value list in the same order, so the nth value belongs to
		// the nth column.
		for (JsonNode n : jsonParms) {

			dbFldName = n.getStringValue("dbField");
			fType = n.getStringValue("fieldType");

			// Field names go into the SQL unquoted, so each must look like an identifier; one bad
			// name aborts the whole record.
			if (dbFldName == null
					|| !dbFldName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				MainElvis.logger.info("Invalid db field: " + dbFldName);
				ws.errorManager.exec("SAM", "0009", ws);
				return rc;
			}

			// sz_code is quoted whatever its field type. Example: sz_code NUMERIC A1 then
			// n0_tender_no NUMERIC 3 gives columns sz_code,n0_tender_no and values 'A1',3.
			if (fType.equalsIgnoreCase("TEXTFIELD")
					|| fType.equalsIgnoreCase("SELECTSTRING")
					|| dbFldName.equals("sz_code"))
				apice = "'";
			else
				apice = "";

			if (values.length() > 0)
				values += ",";

			// A boolean field is true only for the value 1; anything else writes false.
			if (fType.equalsIgnoreCase("BOOLEAN")) {
				if (n.getStringValue("value").equals("1"))
					values += " true";
				else
					values += " false";
			}

			else if (fType.equalsIgnoreCase("NUMERIC")
					&& !dbFldName.equals("sz_code")) {
				fldVal = n.getStringValue("value");
				values += sqlNumber(fldVal);
			} else if (apice.length() > 0) {
				values += apice + escapeSql(n.getStringValue("value")) + apice;
			} else {
				// Unquoted types still go through sqlNumber, so non-numeric text ends up quoted.
				values += sqlNumber(n.getStringValue("value"));
			}

			if (dbField.length() > 0)
				dbField += ",";

			dbField += dbFldName;
		}

		MainElvis.logger
				.info("Db fields: " + dbField);
		MainElvis.logger.info("Db values: " + values);

		String q_result = null;

		String title = null;
		String image = "notfound.png";
		String infoLine = null;

		// An update matches the original row on all seven columns, with store 0 again meaning IS
		// NULL, and sets every submitted column at once with a row-valued SET.
		if (isUpdate) {

			String toUpdateStore = " = "
					+ tenderConstrArray[indexToUpdate].n0_store_id;

			if (tenderConstrArray[indexToUpdate].n0_store_id == 0)
				toUpdateStore = " IS NULL";

			query = "update system.tender_constraints set (" + dbField
					+ ") = (" + values + ")" + "where "
					+ "system.tender_constraints.n0_company_id = "
					+ tenderConstrArray[indexToUpdate].n0_company_id
					+ " and "
					+ "system.tender_constraints.n0_logo_id    = "
					+ tenderConstrArray[indexToUpdate].n0_logo_id
					+ " and "
					+ "system.tender_constraints.n0_store_id   "
					+ toUpdateStore
					+ " and "
					+ "system.tender_constraints.sz_code_type  = '"
					+ escapeSql(tenderConstrArray[indexToUpdate].sz_code_type)
					+ "' and "
					+ "system.tender_constraints.sz_code       = '"
					+ escapeSql(tenderConstrArray[indexToUpdate].sz_code)
					+ "' and "
					+ "system.tender_constraints.n0_tender_no  = "
					+ tenderConstrArray[indexToUpdate].n0_tender_no
					+ " and "
					+ "system.tender_constraints.sz_action     = '"
					+ escapeSql(tenderConstrArray[indexToUpdate].sz_action) + "'";

		} else {
			// A new record uses the same column and value lists in an INSERT.
			query = new String("insert into system.tender_constraints ( "
					+ dbField + " ) " + "values (" + values + ") ");
		}

		MainElvis.logger.info(" EXECUTING : " + query);

		q_result = SendYB.execute(1001, query, ws);

		title = ws.lh.getMsg(3072, 0);
		infoLine = "Query Result:" + q_result;

		MainElvis.logger.info(infoLine);

		ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0,
				ws);

		// The list is reloaded before the dialog in both outcomes.
		this.showTender(getQuery(ws), false, ws);

		// On failure title keeps the generic message and rc stays -1.
		if (q_result != null && q_result.endsWith("DONE")) {
			if (isUpdate)
				title = " TENDER CONSTRAINTS "+ws.lh.getMsg(3073, 0);
			else
				title = " TENDER CONSTRAINTS "+ws.lh.getMsg(167, 0);

			image = "congrats.png";
			rc = 0;
		}

		ws.dialogMsg(title, infoLine, image);

		return rc;
	}
}
