/*
 * Turns TmpFieldList definitions into InputFieldsMask entries for an input form, one per field and
 * in input order. For each field it resolves the label text and the after-label text. It then
 * changes ReadOnly, HiddenField and Type according to operator level, update mode and table name,
 * writing those changes back into fArray. Visible select fields that have a DataListQuery get
 * their placeholders filled from the operator login, and the query's rows become InputDataList
 * options. Company and logo values taken from earlier fields in the same array feed later queries,
 * so the order of the fields matters.
 */
package zenvifen;

import java.util.ArrayList;

public class InitFieldArray
{

	/**
	 * Each field's Type and Dbfieldname are compared with equalsIgnoreCase, so both must be
	 * non-null; isUpdate distinguishes editing an existing row from inserting a new one.
	 */
	public Object[] exec(boolean isUpdate, String tableName, TmpFieldList[] fArray, BaseElvis ws)
	{

		ArrayList<Object> funcs = new ArrayList<Object>();
		String msg;
		String msgAfter;
		IsNumeric isNumber = new IsNumeric();
		String company = null;
		String logo = null;
		boolean isFunctionGroup = false;

		// Read once; levels 1 to 4 each get specific visibility and edit rules below.
		int operator_level = ws.operatorLogIn.getOperatorLevel();

		for (int i = 0; i < fArray.length; i++)
		{
			if (fArray[i].Label == null)
				msg = "Non Definito";
			else
			{
				// "--Code" shows the literal "Code"; a numeric label such as "120" is looked up as
				// message 120; any other text is shown as is.
				if (fArray[i].Label.startsWith("--"))
				{
					msg = fArray[i].Label.substring(2);
				}
				else
				{
					try
					{
						msg = ws.lh.getMsg(Integer.parseInt(fArray[i].Label), 0);
					}
					catch (NumberFormatException e)
					{
						msg = fArray[i].Label;
					}
				}
			}

			// A numeric after-label is looked up as a message id, a "--" prefix is shown
			// literally, and anything else becomes the string "null".
			if (isNumber.check(fArray[i].LabelAfter))
			{
				msgAfter = ws.lh.getMsg(Integer.parseInt(fArray[i].LabelAfter), 0);
			}
			else
			{
				if (fArray[i].LabelAfter != null && fArray[i].LabelAfter.startsWith("--"))
				{
					msgAfter = fArray[i].LabelAfter.substring(2);
				}
				else
					msgAfter = "null";
			}
			if (fArray[i].HiddenVal == null) fArray[i].HiddenVal = "null";
			// In update mode the company and logo values are captured for later queries and
			// locked; logo stays editable on the promos table.
			if (isUpdate)
			{
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_company_id"))
				{
					company = fArray[i].Val;
					fArray[i].ReadOnly = 1;
				}
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id"))
				{
					logo = fArray[i].Val;
					MainElvis.logger.info(" logo is :" + logo);
					if (!tableName.equalsIgnoreCase("promos")) fArray[i].ReadOnly = 1;
				}
			}

			// Store id is locked on update below level 3, and at level 4 in every mode.
			if (operator_level < 3 && isUpdate && fArray[i].Dbfieldname.equalsIgnoreCase("n0_store_id"))
			{
				fArray[i].ReadOnly = 1;
			}

			// When inserting, a level 1 operator creating a company, or a level 2 operator
			// creating a logo, types the id into a plain text field instead of a select.
			if (!isUpdate && operator_level == 1 && fArray[i].Dbfieldname.equalsIgnoreCase("n0_company_id") && tableName.equalsIgnoreCase("companies"))
				fArray[i].Type = "TEXTFIELD";

			if (!isUpdate && operator_level == 2 && fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id") && tableName.equalsIgnoreCase("logos"))
				fArray[i].Type = "TEXTFIELD";

			if (operator_level == 1)
			{
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id") || fArray[i].Dbfieldname.equalsIgnoreCase("n0_store_id")
						|| fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_group_id") || fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_id"))
					fArray[i].HiddenField = 1;
			}
			if (operator_level == 2)
			{
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_store_id") || fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_group_id")
						|| fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_id"))
					fArray[i].HiddenField = 1;
			}
			if (operator_level == 4)
			{
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_store_id"))
					fArray[i].ReadOnly = 1;
			}
			// At level 3 the device id on the devices table is forced visible, whatever the stored
			// flag says.
			if (operator_level == 3)
			{
				if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_device_id") && tableName.equalsIgnoreCase("devices"))
					fArray[i].HiddenField = 0;
			}
			if ((fArray[i].Type.equalsIgnoreCase("SELECTFIELD") || fArray[i].Type.equalsIgnoreCase("SELECTSTRING")) && fArray[i].DataListQuery != null)
			{
				// Hidden select fields get no option list and run no query.
				if (fArray[i].HiddenField == 0) // non e' un campo hidden
				{
					String query = fArray[i].DataListQuery;
					String q_result = null;
					isFunctionGroup = false;
					MainElvis.logger.info(" Query defined on DB is " + query);

					// The sentinel query text is replaced by the session's function-group query;
					// if that fails, one retry uses the alternative form, and a second failure
					// reports "MAINT" "1".
					if (query.equalsIgnoreCase("FUNCTION_GROUP_QUERY")) // particolarita' sui menu
					{
						isFunctionGroup = true;
						query = ws.getFunctionGroupQuery(ws, false);
					}
					else
					{
						// Only :<logo> is replaced everywhere; the other placeholders only at the
						// first match. :<deviceid> takes the device number, so ws.device_id must
						// already be set.
						query = query.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
						query = query.replaceAll(":<logo>", "" + ws.operatorLogIn.getLogo());
						query = query.replaceFirst(":<deviceid>", "" + ws.device_id.devicenumber);
						query = query.replaceFirst(":<storeId>", "" + ws.operatorLogIn.getStore());
						query = query.replaceFirst("LLLL", ws.operatorLogIn.theUser.lang);

						// At level 1, KKKK takes the company captured from an earlier field, which
						// is the text "null" if no such field came earlier or the mode is not
						// update.
						if (operator_level == 1)
						{
							query = query.replaceFirst("KKKK", "" + company);
						}
						else
						{
							query = query.replaceFirst("KKKK", "" + ws.operatorLogIn.getCompany());
						}
						// This field's own value was captured as logo in the same iteration, so
						// the list is narrowed to the current logo.
						if (isUpdate && operator_level == 2 && fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id") && !tableName.equalsIgnoreCase("promos"))
						{
							query += " and n0_logo_id = " + logo;
						}
						query = query.replaceFirst("BBBB", "" + ws.operatorLogIn.getLogo());
						MainElvis.logger.info(" Lang " + ws.operatorLogIn.theUser.lang);
						MainElvis.logger.info(" Company  " + ws.operatorLogIn.getCompany());

					}
					MainElvis.logger.info("EXECUTING: " + query);
					q_result = SendYB.execute(1003, query, ws);

					MainElvis.logger.info("RESULT @ 2:" + q_result + "<end>");

					if (!BaseElvis.isQueryResultOk(q_result) && isFunctionGroup)
					{
						query = ws.getFunctionGroupQuery(ws, true);

						q_result = SendYB.execute(1003, query, ws);
						if (!BaseElvis.isQueryResultOk(q_result))
						{
							ws.errorManager.exec("MAINT", "1", ws);
						}
					}

					TmpData[] tmpDataListArray = null;

					if (BaseElvis.isQueryResultOk(q_result))
					{
						tmpDataListArray = BaseElvis.gson.fromJson(q_result, TmpData[].class);
					}
					else
					{
						// A failed query still yields a one-option list with id "0" and
						// description "EMPTY".
						tmpDataListArray = new TmpData[1];
						tmpDataListArray[0] = new TmpData();
						tmpDataListArray[0].id = "0";
						tmpDataListArray[0].descr = "EMPTY";
					}

					InputDataList[] inputDataList = new InputDataList[tmpDataListArray.length];
					for (int j = 0; j < tmpDataListArray.length; j++)
					{
						inputDataList[j] = new InputDataList(tmpDataListArray[j].descr.trim(), tmpDataListArray[j].id);
					}

					// if we are a super user than we can modify those fields
					if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_company_id") && operator_level != 1) fArray[i].ReadOnly = 1;
					// These locks come after the query, so the options are still loaded; company
					// stays editable only at level 1, logo only at level 2 or on promos.
					if (fArray[i].Dbfieldname.equalsIgnoreCase("n0_logo_id") && operator_level != 2 && !tableName.equalsIgnoreCase("promos")) fArray[i].ReadOnly = 1;

					funcs.add(new InputFieldsMask(fArray[i].Id, fArray[i].Dbfieldname, msg, fArray[i].Val, fArray[i].Type, fArray[i].Mask, fArray[i].Maxlen,
							fArray[i].Minlen, fArray[i].Required, fArray[i].ReadOnly, msgAfter, fArray[i].HiddenVal, fArray[i].HiddenField, fArray[i].LinkedField,
							inputDataList, ws));
				}
				else
				{
					funcs.add(new InputFieldsMask(fArray[i].Id, fArray[i].Dbfieldname, msg, fArray[i].Val, fArray[i].Type, fArray[i].Mask, fArray[i].Maxlen,
							fArray[i].Minlen, fArray[i].Required, fArray[i].ReadOnly, msgAfter, fArray[i].HiddenVal, fArray[i].HiddenField, fArray[i].LinkedField, null, ws));
				}
			}
			else
			{
				funcs.add(new InputFieldsMask(fArray[i].Id, fArray[i].Dbfieldname, msg, fArray[i].Val, fArray[i].Type, fArray[i].Mask, fArray[i].Maxlen,
						fArray[i].Minlen, fArray[i].Required, fArray[i].ReadOnly, msgAfter, fArray[i].HiddenVal, fArray[i].HiddenField, fArray[i].LinkedField, null, ws));
			}
		}
		return funcs.toArray();
	}
}
