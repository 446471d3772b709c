/*
 * Maintains promotion baskets for a GUI session by listing the baskets the logged-in operator may
 * see, showing a two-list editor of item groups, and writing create, update and delete changes
 * through SendYB. execute builds a query filtered by operator level, and showBaskets stores the
 * rows in tmpDataListArray and sends one SEARCH_UPDATE row per basket. presentMask sends the
 * editor frame, then fills the right list from the chosen basket and the left list from all item
 * groups. addRecord and deleteBasket act on the basket at indexToUpdate, which loadItemGroups
 * sets, so presentMask must run first for an existing basket. The fields carry this state from one
 * call to the next.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import jwebsocket.ParmVal;

/**
 * Keeps the editor state in instance fields, so the listing, editor, save and delete calls of one
 * flow must share an instance.
 */
public class BasketMnt implements MsgConstants {
	
	/**
	 * Set by presentMask; it makes addRecord take the transactional replace path instead of
	 * creating a new basket, and it picks the edit form in loadItemGroups.
	 */
	boolean isUpdate                = false;
	/**
	 * Index into tmpDataListArray of the basket being edited; it stays -1 until loadItemGroups
	 * runs, and every method that reads it indexes the array directly.
	 */
	int     indexToUpdate           = -1;
	/**
	 * Baskets from the last successful showBaskets query, in display order; GUI row aa+1 shows
	 * entry aa.
	 */
	TmpData[] tmpDataListArray      = null;
	/**
	 * Copy of the left list from the last populateBodyList call, or null when that query failed;
	 * clone copies only the array, not its TmpData objects.
	 */
	TmpData[] leftOpt;
	/**
	 * Id of the basket_descr row most recently inserted by createNewBasket.
	 */
	int groupIdToAdd                = -1;
	String   Title;
	/**
	 * Operator level recorded by showBaskets and later passed to getTargetGroupList; it is 0 until
	 * showBaskets runs.
	 */
	int   level                     ;
	/**
	 * Number of rows sent to the right list; it is handed to loadObjectArray when the left list is
	 * built and reset to 0 for a new basket.
	 */
	int   elementOnRightList        = 0;
	

	/**
	 * Lists the operator's baskets; passing isSearch false also sends the maintenance prompt.
	 */
	public void execute(BaseElvis ws) {
		
		String query = getBasketQuery(ws);
		
		showBaskets(query, false,ws);
	}
	
// ---------

	public void presentMask(boolean updateExisting, int index,  BaseElvis ws) {
	
		TmpFieldList[] fArray = null;
		
		// Must be set before loadItemGroups, which reads the field to pick the basket-specific
		// target list and the form with Descr and Delete.
		isUpdate = updateExisting;
		
		// fArray goes in as null and comes back unchanged.
		fArray = loadItemGroups(updateExisting,fArray, index,ws);
	}

// ----------	
	
	public int addRecord(String level, String descr, JsonNode jsonParmsArray,BaseElvis ws) {

		
		// Each granted option carries a Descr of the form "<groupId> <description>", parsed below.
		List<JsonNode> jsonParms =  ws.jsonFactory.getParmArrayList("GrantedOptions",jsonParmsArray);
		int id = 0;
		int rc = -1;
		String q_result = null;
		MainElvis.logger.info( " Basket With description " + descr);

		// The update path opens a transaction, removes every basket_def row of the basket and
		// renames it; the loop then re-inserts the chosen groups, so a ROLLBACK restores the old
		// group set. The results of the delete and rename are not checked here.
		if ( isUpdate ) {
			MainElvis.logger.info("Update basket");
		  	q_result = SendYB.execute(1000,"BEGIN",ws);
			MainElvis.logger.info("BEGIN: "+q_result);
			deleteBasketEntries(ws);
			updateBasket(descr,ws);
		}
		else {
			MainElvis.logger.info(" It is not update skip delete");
			// Here level holds the company, logo or store id that createNewBasket files the basket
			// under; nothing runs in a transaction, so a later failing insert leaves the new
			// header and earlier rows in place.
			id = createNewBasket (level,descr, ws);
			if( id == -1 ) return -1;
		}

		Iterator<JsonNode> iterator = jsonParms.iterator();
		while (iterator.hasNext()) {
			JsonNode n = iterator.next();
			// Every group is inserted with a quantity trigger of 1 and an amount trigger of 0.
			String query_insert = "insert into promodef.basket_def (n0_id, n0_item_group_id, n0_qty_trigger, n0_amt_trigger) values(IIII, GGGG, 1, 0 )";
			
			TmpData tmpD = new TmpData();
			String tt = n.getStringValue("Descr");
			// The limit of 2 keeps spaces inside the description: "12 Fresh fruit" gives id "12"
			// and descr "Fresh fruit". A Descr with no space makes tmp[1] throw
			// ArrayIndexOutOfBoundsException.
			String[]tmp = tt.split(" ",2);
			tmpD.id = tmp[0];
			tmpD.descr = tmp[1];
	 
			if( ! isUpdate ) {
				MainElvis.logger.info("Id:"+tmpD.id + "Code is:" + id);
			}
			else {
				MainElvis.logger.info("Id:"+tmpD.id + "Code is:" + tmpDataListArray[indexToUpdate].id);
				// In update mode, the basket id comes from the selected listing row on every pass.
				id = Integer.parseInt(tmpDataListArray[indexToUpdate].id);
			}
			// The group id is normalised to a plain number, so " 007" becomes "7"; a non-numeric
			// id aborts the save.
			String groupId = numericLiteral(tmpD.id);
			if( groupId == null ) {
				if ( isUpdate ) {
					q_result = SendYB.execute(1000,"ROLLBACK",ws); // still inside the open update transaction
					MainElvis.logger.info("ROLLBACK: "+q_result);
				}
				MainElvis.logger.info(" ERROR ADDING BASKET");
				return -1;
			}
			query_insert = query_insert.replaceFirst("IIII", ""+id);
			query_insert = query_insert.replaceFirst("GGGG",groupId);
			MainElvis.logger.info("EXECUTING: "+query_insert);
					
			q_result = SendYB.execute(1000, query_insert,ws);

			// Only a non-null result that does not end in DONE counts as a failure; a null result
			// lets the loop go on.
			if( q_result != null && !q_result.endsWith("DONE") ) {
				if ( isUpdate ) {
					q_result = SendYB.execute(1000,"ROLLBACK",ws); // still inside the open update transaction
					MainElvis.logger.info("ROLLBACK: "+q_result);
				}
				MainElvis.logger.info(" ERROR ADDING BASKET");
				return -1;
			}
		}
		
		// The commit is reached only after every insert passed the check above.
		if ( isUpdate ) {
			q_result = SendYB.execute(1000,"COMMIT",ws);
			MainElvis.logger.info("COMMIT: "+q_result);
		}
		
		String title = "UPDATE BASKET";
		String image =  "notfound.png";
		MainElvis.logger.info( " Result : " + q_result);
		
		// q_result is the COMMIT reply when updating, otherwise the last insert's reply. A new
		// basket with no granted options leaves it null, so rc stays -1 even though the header row
		// was created.
		if( q_result != null && q_result.endsWith("DONE") ) {
			title =  " BASKET  " + ws.lh.getMsg(167, 0);
			image =  "congrats.png";
			rc = 0;
		}
		
		// The dialog is shown on success and on failure alike; only the title and image differ.
		ws.dialogMsg(title,ws.lh.getMsg(3064, 0), image);
		
		return rc;

	}

// -------------

	public void deleteBasket(boolean dialog,int index,  BaseElvis ws) {

		// With dialog true, a declined confirmation returns before anything is deleted.
		if (dialog) {
			if (!ws.AreYouSure(ws.lh.getMsg(165, 0) + " " + "Baskets",
					ws.lh.getMsg(37, 0)))
				return;
		}

		// Group rows go first and the header row second, as two separate statements with no
		// transaction.
		deleteBasketEntries(ws);
		String query_delete = "delete from promodef.basket_descr where n0_id = GGGG";
		
		// The basket id comes from indexToUpdate, set by the last loadItemGroups call.
		query_delete = query_delete.replaceFirst("GGGG",tmpDataListArray[indexToUpdate].id);
		MainElvis.logger.info(" EXECUTING : " + query_delete);
		String q_result = SendYB.execute(1000, query_delete,ws);

		MainElvis.logger.info("Result: " + q_result);

		// With dialog false the outcome is only logged and nothing is sent to the GUI.
		if (dialog) {
			ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);

			String title = ws.lh.getMsg(165, 0) + " " + "Basket";

			String image = "notfound.png";
			if (q_result != null && q_result.endsWith("DONE")) {
				title = "Basket " + ws.lh.getMsg(3071, 0);
				image = "congrats.png";
				MainElvis.logger.info("Result OK");
			}
			else {
				MainElvis.logger.info("Result KO");
			}

			ws.dialogMsg(title, "Query Result:" + q_result, image);
		}

	}

// ***************************************************************************
// *                          LOWER LEVEL METHODS                            *
//* **************************************************************************

	private String getBasketQuery( BaseElvis ws) {
	
		// Levels 1 to 4 each add a scope filter; any other level gets no where clause. For level 2
		// and company 5 the tail reads " where n0_company_id = 5 AND n0_logo_id <> 0 AND
		// n0_store_id = 0 order by descr".
		String query = TmpData.query_baskets;	
		int operator_level = ws.operatorLogIn.getOperatorLevel();
		switch (operator_level) {
		case 1:
			query += " where  n0_company_id <> 0 AND n0_logo_id = 0 AND n0_store_id = 0 ";
			break;
		case 2:
			query += " where  n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " + "n0_logo_id <> 0 AND n0_store_id = 0 ";
			break;
		case 3:
			query += " where  n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " + "n0_logo_id = " + ws.operatorLogIn.getLogo() + " ";
			break;
		case 4:
			query += " where  n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " + "n0_logo_id = " + ws.operatorLogIn.getLogo() + " AND "
					+ "n0_store_id = " + ws.operatorLogIn.getStore() + " ";
			break;
		}

		query += "order by descr";
		
		return query;
	}
	
	
//-----------
	private void showBaskets(String query, boolean isSearch,  BaseElvis ws) {

		// Stored for getTargetGroupList, which runs later from presentMask.
		level = ws.operatorLogIn.getOperatorLevel();

		// This local shadows the Title field, which this method leaves unchanged; any level above
		// 3 takes the store form.
		String Title;
		if (level == 1)
			Title = "<font color='FF0000'> System </font> BASKETS";
		else if (level == 2)
			Title = "<font color='FF0000'>" + ws.getCompanyDescr(ws.operatorLogIn.getCompany())
					+ "</font>" + " " + "BASKETS";
		else if (level == 3)
			Title = "<font color='FF0000'>" + ws.getCompanyDescr(ws.operatorLogIn.getCompany())
					+ "." + ws.getLogoDescr(ws.operatorLogIn.getLogo()) + "</font>" + " " + "BASKETS";
		else
			Title = "<font color='FF0000'>" + ws.getCompanyDescr(ws.operatorLogIn.getCompany())
					+ "." + ws.getLogoDescr(ws.operatorLogIn.getLogo()) + "." +  ws.getStoreDescr(ws.operatorLogIn.getStore())+ "</font>" + " " + "BASKETS";
		
		// The prompt is sent only for a fresh listing, not for a search.
		if (isSearch == false)
			ws.gS.prompt(2, 0, "baskets", "ADD_DEL_REPLACE", "BASKET MAINTENANCE",
					"Basket Descr", "ADD_RECORD_BASKET", false,false,null, ws);

		MainElvis.logger.info(new StringBuilder("EXECUTING ").append(query).toString());
		String q_result = null;


		q_result = SendYB.execute(1008, query, ws);

		// On a failed query tmpDataListArray keeps its previous content and nothing is sent.
		if (BaseElvis.isQueryResultOk(q_result)) {

			tmpDataListArray = BaseElvis.gson.fromJson(q_result, TmpData[].class);

			// Row index 0 is the header naming the columns; the basket rows follow from index 1.
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0), new ParmVal("Title", Title),
					new ParmVal("Label", "Basket Descr"), new ParmVal("label1", "|"),
					new ParmVal("data1", "Basket Id"), new ParmVal("label2", "|"), new ParmVal("data2", "Basket Descr"),
					new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"), new ParmVal("label4", "EMPTY"),
					new ParmVal("data4", "0"), new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0")
			);

			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

			for (int aa = 0; aa < tmpDataListArray.length; aa++) {
				// Null entries are skipped, but the index still follows the array position, so a
				// GUI row index minus one always points back into tmpDataListArray.
				if (tmpDataListArray[aa] != null) {
					parm = ws.jsonFactory.BuildParms(new ParmVal("index", aa + 1), new ParmVal("label1", "|"),
							new ParmVal("data1", tmpDataListArray[aa].id), new ParmVal("label2", "|"),
							new ParmVal("data2", tmpDataListArray[aa].descr), new ParmVal("label3", "EMPTY"),
							new ParmVal("data3", "0"), new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
							new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0")
					);

					ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

				}

			}
		}
	}

// --------
	 
	private String getBasketDescr(String code,  BaseElvis ws) {

		String query = "select sz_descr from promodef.basket_descr where n0_id =" + code;
		MainElvis.logger.info(new StringBuilder("EXECUTING ").append(query).toString());
		String q_result = null;

		q_result = SendYB.execute(1000, query, ws);
		MainElvis.logger.info(new StringBuilder("RESULT ").append(q_result).toString());

		if (BaseElvis.isQueryResultOk(q_result)) {
			// The reply has the form "column=value", and the value is taken after the first '=':
			// "sz_descr=Summer" gives "Summer". A description that itself contains '=' is cut at
			// that sign.
			String[] tmp = q_result.split("=");
			return tmp[1];
		} else
			return null;

	}
	
// ------------
	private TmpFieldList[] loadItemGroups(boolean updateMode,TmpFieldList[] fArray, int index,  BaseElvis ws) {
		JsonObjectNodeBuilder parm;
		String s;
		MainElvis.logger.info("Loading Basket data for display");
		
		  Object[] comboList = null;
		  // The isUpdate field, not updateMode, picks whether the basket id is passed; presentMask
		  // sets both to the same value.
		  if ( isUpdate ) comboList = getTargetGroupList(level, tmpDataListArray[index].id, updateMode, ws);
		  else comboList = getTargetGroupList(level, null, updateMode, ws);  
		  
		  // comboList is null when getTargetGroupList returns early for level 3 or 4.
		  JsonArrayNodeBuilder rArray = ws.jsonFactory.BuildParmsArray(comboList,MainElvis.logger);
		  
		
		// A new basket gets the plain form; an existing one also gets its current description and
		// a Delete button wired to DELETE_RECORD_BASKET.
		if( ! isUpdate )
		  parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Basket Maintenance"),
				new ParmVal("Image", "login.png"),
				new ParmVal("Llabel", "Item Group List"),
				new ParmVal("Rlabel", "Groups in the Basket"),
				new ParmVal("Rarray", rArray),
				new ParmVal("Button", "Save"),
				new ParmVal("Action", "BASKET_GROUP"),
				new ParmVal("Placeholder", "Basket Description"),
				new ParmVal("Callback", "GROUP_SELECTOR_CANCEL"),
				new ParmVal("ExitButton", "EXIT")
				);
		else
		
		parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Basket Maintenance"),
				new ParmVal("Image", "login.png"),
				new ParmVal("Llabel", "Item Group List"),
				new ParmVal("Rlabel", "Groups in the Basket"),
				new ParmVal("Rarray", rArray),
				new ParmVal("Descr", getBasketDescr(tmpDataListArray[index].id,ws)), 
				new ParmVal("Button", "Save"),
				new ParmVal("Action", "BASKET_GROUP"),
				new ParmVal("Placeholder", "Basket Description"),
				new ParmVal("Callback", "GROUP_SELECTOR_CANCEL"),
				new ParmVal("DelButton", "Delete"),
				new ParmVal("DeleteCallback", "DELETE_RECORD_BASKET"),
				new ParmVal("ExitButton", "EXIT")
				);
		
	// The frame is sent before either list is filled.
	s = ws.jsonFactory.Build("SAM", "GUI", "\tTOR_VIEW", " "," ", 0, parm);

		
		try {
			ws.sendMessageJs(s);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
		}		
		
		// Fill the right list (only when updating), then the left one
		indexToUpdate = index;
		// After this block isUpdate equals updateMode.
		isUpdate = false;
		if( updateMode) {
						 
			// indexToUpdate must already be set, because the right-list query reads the basket id
			// through it.
			elementOnRightList = populateBodyList("rightBodyList", ws);
			isUpdate = true;
		}
		else elementOnRightList = 0;
		
		// The left list is built last so it can receive the right-list count through
		// elementOnRightList.
		populateBodyList("leftBodyList", ws);
		
		return fArray;
	}

//-----------------------
	private int populateBodyList(String body,  BaseElvis ws) {
		Object[] ArrayList;
		JsonArrayNodeBuilder Array;
		JsonObjectNodeBuilder parm;
		String s;
		boolean isLeftList = false;

		TmpData[] dataList = null;
	
		MainElvis.logger.info(new StringBuilder("Populate body : ").append(body).toString());
		
		// The body name picks the data source and is also used as the JSON key and message name
		// sent back.
		if (body.equalsIgnoreCase("leftBodyList")) {

			MainElvis.logger.info("Left body list");
			dataList = loadGroupList(null,ws);
			// leftOpt becomes null when the group query fails.
			leftOpt = (dataList == null) ? null : dataList.clone();
			isLeftList = true;
		}
		
		if (body.equalsIgnoreCase("rightBodyList")) {
			MainElvis.logger.info("Right body list");
			dataList = loadGroupList(tmpDataListArray[indexToUpdate].id,ws);
		}


			// When the query fails nothing is sent and the count is 0.
			if (dataList == null) return 0;

			// The left list is built with its flag set and the current right-list count.
			ArrayList = ws.loadObjectArray(dataList, isLeftList, elementOnRightList);
						
			Array = ws.jsonFactory.BuildParmsArray(ArrayList,MainElvis.logger);

			parm = ws.jsonFactory.BuildParms(new ParmVal(body, Array));
			s = ws.jsonFactory.Build("SAM", "GUI", body, " ", " ", 0, parm);
			
			try {
				ws.sendMessageJs(s);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		
			// Returns the number of rows fetched, which loadItemGroups stores as
			// elementOnRightList.
			return dataList.length;
			
	}

//-----------------------
	
	private TmpData[] loadGroupList(String group,  BaseElvis ws) {

		String query = null;
		String q_result = null;
		// A null group loads every item group from the shared query; otherwise it loads the groups
		// of that basket, each with its description from group_descr.
		if (group == null) {

			query = ws.getItemGroupQuery(ws);

		} else {

			query = "SELECT promodef.basket_def.n0_item_group_id AS id,"
					+ " (select sz_descr from promodef.group_descr where n0_id = promodef.basket_def.n0_item_group_id) AS descr"
					+ " FROM  promodef.basket_def  WHERE promodef.basket_def.n0_id = " + group;

		}
	
		MainElvis.logger.info(new StringBuilder("EXECUTING: ").append(query).toString());
		q_result = null;
		q_result = SendYB.execute(1008, query,ws);
		MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).append("<end>").toString());
	
		if (BaseElvis.isQueryResultOk(q_result)) {

			// The id and descr aliases in the query match the TmpData fields gson fills.
			TmpData[] optionArray = BaseElvis.gson.fromJson(q_result, TmpData[].class);
			return optionArray;
		} else
			return null;
	}

// --------
	private void deleteBasketEntries( BaseElvis ws) {

		// Removes all item-group rows of the selected basket; the result is only logged.
		String query_delete = "delete from promodef.basket_def where n0_id = GGGG";
		
		query_delete = query_delete.replaceFirst("GGGG",tmpDataListArray[indexToUpdate].id);
		MainElvis.logger.info("EXECUTING: "+query_delete);
		String q_result = SendYB.execute(1000, query_delete,ws);
		MainElvis.logger.info("Result: " + q_result);
	}

// -------
	// Doubles single quotes so the value can sit inside a SQL string literal
	private static String escapeSql(String value) {
		// "O'Hara" becomes "O''Hara"; null stays null.
		return (value == null) ? null : value.replace("'", "''");
	}

	// Renders a numeric id as a SQL number literal, or null if it is not a number
	private static String numericLiteral(String value) {
		if (value == null) return null;
		try {
			// " 042" becomes "42"; text outside the long range also fails to parse and gives null.
			return Long.toString(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private int updateBasket(String descr,  BaseElvis ws) {
		
		// Throws NumberFormatException if the stored id is not an int.
		int id = Integer.parseInt(tmpDataListArray[indexToUpdate].id);
		
		String query = "update promodef.basket_descr set sz_descr='" + escapeSql(descr) + "' where n0_id=" + id;

		String q_result = null;
		q_result = SendYB.execute(1000, query,ws);
		MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
	

		// Returns -1 on a failed update and the basket id otherwise.
		if (!BaseElvis.isQueryResultOk(q_result)) {
			return -1;
		} 
		
		return id;
	
	}
	
//------------
	private int createNewBasket(String id, String descr,  BaseElvis ws) {
		
		
		// The message id is always 999, and "returning n0_id" makes the reply carry the new basket
		// id.
		String query = "insert into promodef.basket_descr (n0_msg_id, sz_descr, n0_company_id, n0_logo_id, n0_store_id)   values (999, 'DDDD', CCCC, LLLL, SSSS) returning n0_id";
		// replace is literal, so an escaped description with regex characters is inserted as
		// written; the later replaceAll calls only receive digits.
		query = query.replace("DDDD", escapeSql(descr));	

		// id is the company, logo or store id the basket is filed under, depending on the operator
		// level.
		String idValue = numericLiteral(id);
		if (idValue == null) {
			MainElvis.logger.info("Invalid id <" + id + ">");
			return -1;
		}

		int level = ws.operatorLogIn.getOperatorLevel();
		MainElvis.logger.info("Level is <" + level + ">");

		// Level 1 files under the given company, level 2 under the given logo of the operator's
		// company, and levels 3 and 4 under the given store. For example level 2, company 5 and id
		// "12" give values (999, 'X', 5, 12, 0); any other level leaves the placeholders in place.
		if (level == 1) {
			query = query.replaceAll("CCCC", idValue);
			query = query.replaceAll("LLLL", "0");
			query = query.replaceAll("SSSS", "0");
			MainElvis.logger.info("Setting company <" + id + ">");
		}

		if (level == 2) {
			query = query.replaceAll("CCCC", ws.operatorLogIn.getCompany() + "");
			query = query.replaceAll("LLLL", idValue);
			query = query.replaceAll("SSSS", "0");
			MainElvis.logger.info("Setting logo <" + id + ">");
		}

		if (level == 3 || level == 4) {
			
			query = query.replaceAll("CCCC", ws.operatorLogIn.getCompany() + "");
			query = query.replaceAll("LLLL", ws.operatorLogIn.getLogo() + "");
			query = query.replaceAll("SSSS", idValue);
			MainElvis.logger.info("Setting logo <" + id + ">");
			MainElvis.logger.info("Setting store <" + id + ">");
		}
	
		MainElvis.logger.info(new StringBuilder("CREA NEW BASKET EXECUTING: ").append(query).toString());
		String q_result = null;
		q_result = SendYB.execute(1000, query,ws);
		MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
	
		if (!BaseElvis.isQueryResultOk(q_result)) {
			return -1;
		}
		
		// The new id is parsed from the text after the first '=' in the reply.
		groupIdToAdd = Integer.parseInt(q_result.split("=")[1]);
		MainElvis.logger.info("Basket to add is " + groupIdToAdd);
		
		return groupIdToAdd;	
		
	}

// *************************************************************************************************
// *                                    GET INFO FROM BASKET ID                                    *    
// *************************************************************************************************
	private TmpData[] levels = null;
	/**
	 * Returns the basket's company id, or 0 when the query fails.
	 */
	private int getCompanyFromBasket(String id,  BaseElvis ws) {
		
		String query = "select n0_company_id from promodef.basket_descr where n0_id = " + id;
		MainElvis.logger.info(new StringBuilder("EXECUTING ").append(query).toString());
		String q_result = null;
		q_result = SendYB.execute(1000, query, ws);
		MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
		if (BaseElvis.isQueryResultOk(q_result)) {
			String[] tmp = q_result.split("=");
			return Integer.parseInt(tmp[1]);
		} 
		else return 0;
	}

//----------
	private int getLogoFromBasket(String id,  BaseElvis ws) {
			
			// Same pattern for the logo id, with 0 when the query fails.
			String query = "select n0_logo_id from promodef.basket_descr where n0_id = " + id;
			MainElvis.logger.info(new StringBuilder("EXECUTING ").append(query).toString());
			String q_result = null;
			q_result = SendYB.execute(1000, query, ws);
			MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
			if (BaseElvis.isQueryResultOk(q_result)) {
				String[] tmp = q_result.split("=");
				return Integer.parseInt(tmp[1]);
			} 
			else return 0;
		}

//------------
	private int getStoreFromBasket(String id,  BaseElvis ws) {
				
				// Same pattern for the store id, with 0 when the query fails.
				String query = "select n0_store_id from promodef.basket_descr where n0_id = " + id;
				MainElvis.logger.info(new StringBuilder("EXECUTING ").append(query).toString());
				String q_result = null;
				q_result = SendYB.execute(1000, query, ws);
				MainElvis.logger.info(new StringBuilder("RESULT ").append(q_result).toString());
				if (BaseElvis.isQueryResultOk(q_result)) {
					String[] tmp = q_result.split("=");
					return Integer.parseInt(tmp[1]);
				} 
				else return 0;
			}

//---------------
	@SuppressWarnings("static-access")
	private Object[] getTargetGroupList(int level, String code, boolean isUpdate,  BaseElvis ws) {

		MainElvis.logger.info("Get Target Group List. Level is " + level);
		
		Object[] rightArrayList = null;

		// Each level loads its candidate scopes into the levels field; for any level outside 1 to
		// 4, levels keeps whatever an earlier call left.
		if (level == 1) {
			levels = ws.loadListData("select n0_company_id as id, sz_company_name as descr from system.companies",ws);
			 getCompanyFromBasket(code, ws);
		}

		if (level == 2) {
			levels = ws.loadListData(
					"select n0_logo_id as id, sz_logo_name as descr from system.logos where n0_company_id = "
							+ ws.operatorLogIn.getCompany(),ws);
			if( isUpdate ) getLogoFromBasket(code,ws);	
		}

		if (level == 3) {

			levels = ws.loadListData(
					"select n0_store_id as id, sz_description as descr from system.store where n0_logo_id = "
							+ ws.operatorLogIn.getLogo(),ws);
			
			// An empty store list for level 3 or 4 reports MAINT error 3 and returns null, so no
			// scope list reaches the GUI.
			if (levels == null) {
				ws.errorManager.exec("MAINT", "3",ws);
				return rightArrayList;
			}
			
			if( isUpdate ) getStoreFromBasket(code,ws);
		}

		if (level == 4) {

			levels = ws.loadListData(
					"select n0_store_id as id, sz_description as descr from system.store where n0_store_id = "
							+ ws.operatorLogIn.getStore(),ws);
			
			if (levels == null) {
				ws.errorManager.exec("MAINT", "3",ws);
				return rightArrayList;
			}
			
			if( isUpdate ) getStoreFromBasket(code,ws);
		}

		// Only level 3 passes true to loadObjectArray.
		if (level == 3) {
			
			rightArrayList = ws.loadObjectArray(levels, true);

		} else {
			rightArrayList = ws.loadObjectArray(this.levels, false);
		}
		
		return rightArrayList;

	
	}

}
