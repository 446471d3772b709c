/*
 * Maintains department groups: it lists the groups visible at the logged-in operator's level,
 * shows a two-list selector to build or edit one, and writes, updates or deletes its rows in
 * promodef.group_descr (the group itself) and promodef.group_def (one row per department in it).
 * execute must run first, because showDeptGroup fills tmpDataListArray and level. presentMask then
 * records the chosen position in indexToUpdate and sets the update flag. addRecord in update mode
 * and deleteGroup both act on tmpDataListArray[indexToUpdate]. Queries go to SendYB as SQL text,
 * and replies are either JSON arrays read with Gson or text checked for a trailing DONE or split
 * at '='.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

/**
 * Keeps state in fields between calls, so the list, mask and save or delete steps must run on the
 * same instance in that order.
 */
public class DeptGroupMnt implements  MsgConstants {
	
	/**
	 * True while the mask edits an existing group; addRecord then wraps its work in BEGIN/COMMIT
	 * and reuses the group's id instead of creating a new group.
	 */
	boolean isUpdate = false;
	/**
	 * Position in tmpDataListArray of the group being edited or deleted; it is set by
	 * loadDeptGroups, so addRecord in update mode and deleteGroup need presentMask to have run
	 * first.
	 */
	int indexToUpdate = -1;
	/**
	 * Groups returned by the last showDeptGroup, in query order (by descr).
	 */
	TmpData[] tmpDataListArray = null;
	/**
	 * Copy of the full department list last sent as leftBodyList, or null if that query failed.
	 */
	TmpData[] leftOpt;
	/**
	 * n0_id of the last group created by createNewDeptGroup, or -1 before any creation.
	 */
	int groupIdToAdd = -1;
	String Title;
	/**
	 * Operator level cached by showDeptGroup and later handed to getTargetGroupList; values 1 to 4
	 * select company, logo, store or single-store scope.
	 */
	int level;
	/**
	 * Number of departments sent in the right list, passed to loadObjectArray when the left list
	 * is built; it is 0 for a new group.
	 */
	int elementOnRightList = 0;
	
	/**
	 * Lists the groups for the operator's scope; this also caches level and tmpDataListArray,
	 * which later calls depend on.
	 */
	public void execute(BaseElvis ws) {
		String query = getDeptGroupQuery(ws);
		showDeptGroup(query, false, ws);				
	}
	
	/**
	 * Opens the selector mask for a new group (updateExisting false) or for the group at
	 * tmpDataListArray[index].
	 */
	public void presentMask(boolean updateExisting, int index, BaseElvis ws) {
		TmpFieldList[] fArray = null;
		
		// Set before loadDeptGroups because that method tests this field, not its parameter, to
		// choose update behaviour.
		isUpdate = updateExisting;
		
		fArray = loadDeptGroups(updateExisting, fArray, index, ws);
		
	}
	
	/**
	 * Saves the selector's content: level is the company, logo or store id a new group is attached
	 * to, and each GrantedOptions entry becomes one group_def row. Returns 0 when the final reply
	 * ends with DONE, -1 otherwise.
	 */
	public int addRecord(String level, String descr, JsonNode jsonParmsArray, BaseElvis ws) {
		int id;
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("GrantedOptions", jsonParmsArray);
		
		id = 0;
		int rc = -1;
		
		String q_result = null;
		
		MainElvis.logger.info("Group With description " + descr);
		
		// Update path: the old department rows are deleted and the description is replaced inside
		// one transaction, so a failed insert below can roll all of it back.
		if(isUpdate) {
		 MainElvis.logger.info("Update group");
		 
		 q_result = SendYB.execute(1000, "BEGIN",ws);
		 MainElvis.logger.info("BEGIN: " + q_result);
		 
		 //Delete all departments
		 deleteDeptGroupEntries(ws);
		 
		 //The description
		 updateDeptGroup(descr, ws);
		 
		}
		else {
			MainElvis.logger.info("It is not update skip delete");
			// Add group to database;
			id=createNewDeptGroup(level, descr, ws);
			// Stops before any department row is written.
			if (id == -1) {
				return -1;
			}
		}
		
		
		//Now add (again) departments
		for (Iterator<JsonNode> iterator = jsonParms.iterator(); iterator.hasNext();) {
		    JsonNode n = iterator.next();
		   
		    // Build query
		    String query_insert = "insert into promodef.group_def (n0_id, sz_code, sz_code_desc) values(IIII, 'CCCC', 'DDDD' )";
		         
		    // Read our selected option...
		    TmpData tmpD= new TmpData();
		    // Descr carries code and text joined by the first space, e.g. "105 Fresh bread" gives
		    // id "105" and descr "Fresh bread"; each entry must contain a space, since tmp[1] is
		    // read unconditionally.
		    String tt = n.getStringValue("Descr");
		    String[] tmp = tt.split(" ", 2);
		    tmpD.id = tmp[0];
		    tmpD.descr = tmp[1];
		    		 
		    if (!isUpdate) {
		    	MainElvis.logger.info("Id:"+tmpD.id+"Code is:"+id);
		    }
		    else {
		    	MainElvis.logger.info("Id:"+tmpD.id+"Code is:"+tmpDataListArray[this.indexToUpdate].id);
		    	// In update mode the group id is the selected group's own id, re-read for every
		    	// entry.
		    	id = Integer.parseInt(tmpDataListArray[this.indexToUpdate].id);
		    }
		    	
		   query_insert = query_insert.replaceFirst("IIII",""+id);
		   // quoteReplacement keeps a $ or \ in the values from being read as a regex group
		   // reference, and escapeSql doubles quotes for the quoted SQL literals.
		   query_insert = query_insert.replaceFirst("CCCC",Matcher.quoteReplacement(""+escapeSql(tmpD.id)));
		   query_insert = query_insert.replaceFirst("DDDD",Matcher.quoteReplacement(""+escapeSql(tmpD.descr)));
		   MainElvis.logger.info("I SHOULD EXECUTE : " + query_insert);
		   
		   q_result = SendYB.execute(1000, query_insert,ws);
		   
		   // A null reply is not treated as a failure here; only a reply that exists and lacks the
		   // trailing DONE aborts the loop.
		   if ((q_result != null) && (!q_result.endsWith("DONE"))) {
		    	//Rollback transaction
		    	if (isUpdate) {
		    		// ROLLBACK is sent only in update mode, the only mode that issued BEGIN.
		    		q_result = SendYB.execute(1000, "ROLLBACK",ws);
		    		MainElvis.logger.info("ROLLBACK: " +q_result);
		    	}
		    	MainElvis.logger.info(" ERROR ADDING DEPT GROUP");
		    	return -1;
		   }
		   
		   
		}
		
		// COMMIT overwrites q_result, so in update mode the success test below checks the COMMIT
		// reply rather than the last insert.
		if (isUpdate) {
   		 q_result = SendYB.execute(1000, "COMMIT",ws);
   		 MainElvis.logger.info("COMMIT: " + q_result);
   		 
   		}   
		
		
		String Title = "UPDATE DEPT GROUP";
		String image = "notfound.png";
		
		
		MainElvis.logger.info(" Result : " + q_result);
		
		// With no GrantedOptions in create mode q_result is still null here, so rc stays -1 even
		// though the group row was created.
		if ((q_result != null) && q_result.endsWith("DONE")) {
			Title = " DEPT GROUP  " + ws.lh.getMsg(167, 0);
			image = "congrats.png";
			rc = 0;
		}
				
		ws.dialogMsg(Title,ws.lh.getMsg(3064, 0), image);
		return rc;
	}
	
	/**
	 * Deletes the group at tmpDataListArray[indexToUpdate], first its department rows and then its
	 * group_descr row; dialog adds a confirmation before and a result dialog after.
	 */
	public void deleteGroup(boolean dialog, BaseElvis ws) {
	String msg;
	String q_result=null;
	
	if (dialog) {
		msg = ws.lh.getMsg(165, 0) + " " +
				("Dept. groups");
		
		// Declining the confirmation returns before any delete is issued.
		if (!ws.AreYouSure(msg, ws.lh.getMsg(37, 0))) {
			return;
		}
	}
	
	
	
	//Delete Department groups
	deleteDeptGroupEntries(ws);
	
	
	String query_delete = "delete from promodef.group_descr where n0_id = GGGG";
	
    // The id is inserted unquoted and compared as a number against n0_id.
    query_delete = query_delete.replaceFirst("GGGG",tmpDataListArray[indexToUpdate].id);
    MainElvis.logger.info("EXECUTING: " + query_delete);
	
    q_result = SendYB.execute(1000, query_delete,ws);
    MainElvis.logger.info("Result: " + q_result);
     
    if (dialog) {
	    // The maintenance mask is closed before the result dialog is shown.
	    ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0,ws);
	   	    
	    String Title = ws.lh.getMsg(165, 0) + " " + "Dept Group";
		String image = "notfound.png";
		
		// Only the group_descr delete reply is judged; the result of deleteDeptGroupEntries is
		// only logged.
		if ((q_result != null) && (q_result.endsWith("DONE"))) {
			Title = "Group " + ws.lh.getMsg(3071, 0);
			image = "congrats.png";
			MainElvis.logger.info("Result OK");
		}
		else {
		    MainElvis.logger.info("Result KO");
		}
					
		ws.dialogMsg(Title,"Query Result:" + q_result, image);	
    }	
	
	}
	
/* PRIVATE STUFF FROM NOW ON*/
	
	/**
	 * getDeptGroupQuery
	 * This function return the query necessary to get the list of all 
	 * department groups at a specific operator level.
	 * @param ws
	 * @return the query to execute
	 */
	private String getDeptGroupQuery(BaseElvis ws) {

		// Each level narrows TmpData.query_deptgroup with AND clauses. Level 1 keeps company-level
		// groups (company set, no logo or store), and level 2 keeps logo-level groups of the
		// operator's company. Level 3 keeps every group under the operator's company and logo, and
		// level 4 only those of the operator's store.
		String query = TmpData.query_deptgroup;
		int operator_level = ws.operatorLogIn.getOperatorLevel();
		
		// A level outside 1 to 4 adds no filter.
		switch (operator_level) {

		case 1:
			query += " AND n0_company_id <> 0 AND n0_logo_id = 0 AND n0_store_id = 0 ";
			break;
		case 2:
			query += " AND n0_company_id = " 
					+ ws.operatorLogIn.getCompany()
					+ " AND " + "n0_logo_id <> 0 AND n0_store_id = 0 ";
			break;
		case 3:
			query += " AND n0_company_id = "
					+ ws.operatorLogIn.getCompany() + " AND "
					+ "n0_logo_id = "
					+ ws.operatorLogIn.getLogo() + " ";
			break;
		case 4:
			query += " AND n0_company_id = " + ws.operatorLogIn.getCompany()
					+ " AND " + "n0_logo_id = " + ws.operatorLogIn.getLogo()
					+ " AND " + "n0_store_id = "
					+ ws.operatorLogIn.getStore() + " ";
			break;
		}
        // Each case ends with a space so the ORDER BY stays separate from the last condition.
        query += "order by descr";
		return query;
		
	}
		
	/**
	 * showDeptGroup
	 * Description: 
	 * Obtain the list of all department groups at a predetermined level
	 * and send it to the GUI.
	 * The starting information for the operator are taken form class Operator;
	 * the groups found are kept in tmpDataListArray.
	 */
	private void showDeptGroup(String query, boolean isSearch, BaseElvis ws) {
		
		String q_result = null;
		
		 // Caches the level that loadDeptGroups later passes to getTargetGroupList.
		 level = ws.operatorLogIn.getOperatorLevel();
		 
		 String Title;
		 
		 // The title names the scope in red HTML markup: System at level 1, then company,
		 // company.logo and company.logo.store as the level rises.
		 if (level == 1)
			 Title = "<font color='FF0000'> System </font> " + "GROUPS";
		 else if (level == 2)
			 Title =  "<font color='FF0000'>" + 
		 ws.getCompanyDescr(ws.operatorLogIn.getCompany()) + "</font>" + " " +
		 "GROUPS";
		 else if (level == 3)
			 Title =  "<font color='FF0000'>" + 
		 ws.getCompanyDescr(ws.operatorLogIn.getCompany()) + "." + ws.getLogoDescr(ws.operatorLogIn.getLogo()) + "</font>" + " " +
				 "GROUPS";
		 else
			 Title =  "<font color='FF0000'>" + 
		 ws.getCompanyDescr(ws.operatorLogIn.getCompany()) + "." + ws.getLogoDescr(ws.operatorLogIn.getLogo()) 
		 + "." + ws.getStoreDescr(ws.operatorLogIn.getStore()) + "</font>" + " " +
				 "GROUPS";
				 
		
		 
		 // isSearch is false when called from execute, so the ADD_DEL_REPLACE prompt is sent
		 // before the list rows.
		 if (!isSearch) {
			 ws.gS.prompt(2, 0,"deptgroup",
				"ADD_DEL_REPLACE", "DEPT GROUP MAINTENANCE",
				"Dept Descr", "ADD_RECORD_DEPTGROUP", false, false,null,ws);
		 }
		
		 MainElvis.logger.info("EXECUTING " + query);
		 q_result = SendYB.execute(1008, query,ws);
		    
		 // When the query fails, tmpDataListArray keeps its previous content and no rows are sent.
		 if (BaseElvis.isQueryResultOk(q_result)) {
			tmpDataListArray = BaseElvis.gson.fromJson(q_result, TmpData[].class);
			JsonObjectNodeBuilder parm;
			
			
			// Row index 0 is the header: data1 and data2 carry the column captions, and the unused
			// columns 3 to 5 are marked EMPTY.
			parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0),
					new ParmVal("Title", Title),
					new ParmVal("Label", "Dept Group Descr"),
					new ParmVal("label1", "|"),
					new ParmVal("data1", "Dept Group Id"),
					new ParmVal("label2","|"),
					new ParmVal("data2","Dept Group Descr"),
					new ParmVal("label3", "EMPTY"),
					new ParmVal("data3", "0"),
					new ParmVal("label4", "EMPTY"),
					new ParmVal("data4", "0"),
					new ParmVal("label5", "EMPTY"),
					new ParmVal("data5", "0"));
			 
		   ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm,null,null, 0,ws);
		    		    				   
		    //send to the GUI the array element
		    for (int aa=0; aa < tmpDataListArray.length; aa++) {
				 // Rows go out as index aa + 1, one past their array position, so the header keeps
				 // index 0; null entries are skipped without shifting later indexes.
				 if (tmpDataListArray[aa] != null) {
					 parm = ws.jsonFactory.BuildParms(new ParmVal("index", aa + 1),
							 new ParmVal("label1", "|"),
							 new ParmVal("data1", tmpDataListArray[aa].id),
							 new ParmVal("label2","|"),
							 new ParmVal("data2",tmpDataListArray[aa].descr),
							 new ParmVal("label3", "EMPTY"),
							 new ParmVal("data3", "0"),
							 new ParmVal("label4", "EMPTY"),
							 new ParmVal("data4", "0"),
							 new ParmVal("label5", "EMPTY"),
							 new ParmVal("data5", "0"));
					 		 
					 ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm,null,null, 0,ws);
				 }
			 }
		     
		 }	    
	}
	
	
	/*
	 * getDeptGroupDescr()
	 * Description: Finds the description of a department group id
	 */
	private String getDeptGroupDescr(String code, BaseElvis ws) {
		// code is appended unquoted, so it must be a numeric id.
		String query = "select sz_descr from promodef.group_descr where n0_id =" + code;
		String q_result = null;
		String[] tmp;
		
		MainElvis.logger.info("EXECUTING " + query);
		q_result = SendYB.execute(1000, query,ws);
		MainElvis.logger.info("RESULT " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			// The reply is read as name=value and the text between the first and second '=' is
			// returned; the method returns null when the query fails.
			tmp = q_result.split("=");
			return tmp[1];
		}
		else {
			return null;
		}
		
	}
	
	

	/*
	 * Send the group selector view to the GUI and fill its body lists.
	 */
	private TmpFieldList[] loadDeptGroups(boolean updateMode, TmpFieldList[] fArray, int index, BaseElvis ws) {
		JsonObjectNodeBuilder parm;
		ArrayList<ParmVal> pArray = new ArrayList<ParmVal>();
		String s;
		
		Object[] comboList;
		
		MainElvis.logger.info("Loading Dept. Groups for display");
		
		// isUpdate mirrors updateMode here, since presentMask set it just before this call.
		if (isUpdate) {
			// In update mode the target list also looks up the selected group's current company,
			// logo or store.
			comboList = getTargetGroupList(level, tmpDataListArray[index].id,updateMode,  ws);
			
		}
		else {
			comboList =  getTargetGroupList(level, null,updateMode,  ws);
			
		}
				
		// The company, logo or store choices go to the GUI as Rarray.
		JsonArrayNodeBuilder rArray = ws.jsonFactory.BuildParmsArray(comboList, MainElvis.logger);
		 
		
		pArray.add(new ParmVal("Title", "Department Group Maintenance"));
		pArray.add(new ParmVal("Image", "login.png"));
		pArray.add(new ParmVal("Llabel", "Departments List"));
		pArray.add(new ParmVal("Rlabel", "Departments in the Group"));
		pArray.add(new ParmVal("Rarray", rArray));
		pArray.add(new ParmVal("Button", "Save"));
		pArray.add(new ParmVal("Action", "DEPARTMENT_GROUP"));
		pArray.add(new ParmVal("Placeholder", "Group Description"));
		pArray.add(new ParmVal("Callback", "GROUP_SELECTOR_CANCEL"));
		pArray.add(new ParmVal("ExitButton", "EXIT"));
		
		if (isUpdate) {
			// Put group Descr
			pArray.add(new ParmVal("Descr", getDeptGroupDescr(tmpDataListArray[index].id,ws)));
			pArray.add(new ParmVal("DelButton", "Delete"));
			pArray.add(new ParmVal("DeleteCallback", "DELETE_RECORD_DEPTGROUP"));
		}
		
		
		parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
		 
		s = ws.jsonFactory.Build("SAM", "GUI","ITEM_SELECTOR_VIEW", " "," ", 0, parm);
		
		try {
			ws.sendMessageJs(s);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
			
		}
		
		// indexToUpdate must be set before populateBodyList, which reads it to build the right
		// list.
		indexToUpdate = index;
		// After this block isUpdate again equals updateMode.
		isUpdate = false;
		
		// The right list is filled first so its length is known when the left list is built.
		if (updateMode) {
			elementOnRightList = populateBodyList("rightBodyList", ws);
			isUpdate = true;
		}
		else {
			elementOnRightList = 0;
		}
		populateBodyList("leftBodyList", ws);
					
		// fArray is returned as received.
		return fArray;
	}
	
	
	
	/**
	 * Sends either the full department list (leftBodyList) or the selected group's departments
	 * (rightBodyList). Returns how many rows were sent, or 0 when the query fails or the body name
	 * matches neither.
	 */
	private int populateBodyList(String body, BaseElvis ws) {
		String s;
		boolean isLeftList = false;
		
		TmpData[] dataList = null;
		
		MainElvis.logger.info("Populate body : " + body);
		
		if (body.equalsIgnoreCase("leftBodyList")) {
			MainElvis.logger.info("Left body list");
			dataList = loadGroupList(null, ws);
			// clone copies the array, not the TmpData objects it holds.
			leftOpt = (dataList == null) ? null : dataList.clone();
			isLeftList = true;
		}
        if (body.equalsIgnoreCase("rightBodyList")) {	
        	MainElvis.logger.info("Right body list");
			dataList = loadGroupList(tmpDataListArray[indexToUpdate].id,ws);
		}
		  
        if (dataList == null) {
        	return 0;
        }
        
        // For the left list, the number of right-hand entries is passed along with isLeftList.
        Object[] ArrayList = ws.loadObjectArray(dataList, isLeftList, elementOnRightList);
		   
		JsonArrayNodeBuilder Array = ws.jsonFactory.BuildParmsArray(ArrayList, MainElvis.logger);
		   
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(body, Array));
		s = ws.jsonFactory.Build("SAM", "GUI", body, " "," ", 0, parm);
		   
		    
		try {
			ws.sendMessageJs(s);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
			
		}
	
		return dataList.length;
	}
	

	

	
	/*
	 * loadGroupList
	 * Description: This function will 
	 * be used to load the list of all groups in the definition form
	 * named leftBodyList or rightBodyList
	 */
	private TmpData [] loadGroupList(String group, BaseElvis ws) {
	    String query =null;
	    String q_result = null;
	   
		// A null group selects every department available to the operator; otherwise it selects
		// that group's group_def rows, with sz_code and sz_code_desc aliased to id and descr so
		// Gson fills TmpData.
		if (group == null) {
			//Full Left selection
			query = ws.getDepartmentQuery(ws);
		}
		else {
			//Right selection
			query = "SELECT " +
					  "  promodef.group_def.sz_code AS id , " +
					  "  promodef.group_def.sz_code_desc AS descr " +
					"FROM  " +
					  "  promodef.group_def " +
					"WHERE " +
					  "  promodef.group_def.n0_id = " +group;
		}
	    
				
		MainElvis.logger.info(" EXECUTING : " + query);
		q_result = null;
		q_result =  SendYB.execute(1008, query,ws);
		MainElvis.logger.info("RESULT:" + q_result + "<end>");
		
		// Returns null, not an empty array, when the query fails.
		if (BaseElvis.isQueryResultOk(q_result)) {
			TmpData[] optionArray;
			
			optionArray = BaseElvis.gson.fromJson(q_result, TmpData[].class);			
			return optionArray;
		}
		
		return null;
		
	}
	
	/**
	 * deleteDeptGroupEntries(): executes the delete query for
	 * all departments belonging to the group
	 * @param ws
	 */
	private void deleteDeptGroupEntries(BaseElvis ws) {
		
		String query_delete = "delete from promodef.group_def where n0_id = GGGG";
		// Removes every group_def row of the selected group; the reply is only logged, so callers
		// cannot see a failure.
		query_delete = query_delete.replaceFirst("GGGG", tmpDataListArray[indexToUpdate].id);
	    MainElvis.logger.info("EXECUTING: " + query_delete);
		
	    String q_result = SendYB.execute(1000, query_delete,ws);
	    MainElvis.logger.info("Result: " + q_result);
	}
	private int updateDeptGroup(String descr, BaseElvis ws) {
		// The stored id is parsed as an int, so a non-numeric id throws NumberFormatException
		// before any query is sent.
		int id =  Integer.parseInt(tmpDataListArray[indexToUpdate].id);
		
		String query = "update promodef.group_descr set sz_descr='" + escapeSql(descr) + "' where n0_id=" + id;
				
		String q_result = null;
		
		q_result = SendYB.execute(1000, query,ws);
		MainElvis.logger.info("RESULT: " + q_result);
		
		if (!BaseElvis.isQueryResultOk(q_result)) {
			return -1;
		}
		
		// Returns the group id on success and -1 when the reply is not ok.
		return id;
	}
	
	/**
	 * createNewDeptGroup(): executes the create query for a new dept group
	 * and update the global variable groupIdToAdd with the new DeptGroup (if any) or
	 * -1 if something goes wrong.
	 * @param id
	 * @param descr
	 * @param ws
	 * @return the new group id, or -1 on failure
	 */
		
		private int createNewDeptGroup(String id, String descr, BaseElvis ws) {
			// The new row gets the description and the company, logo and store ids, while the
			// remaining values are fixed; returning n0_id makes the reply carry the generated id.
			String query = "insert into promodef.group_descr (n0_msg_id, sz_descr, n0_company_id," 
					+ " n0_logo_id, n0_store_id, n0_store_group_id, n0_type)  "
					+ " values (999, 'DDDD', CCCC, LLLL, SSSS, 0, 1) returning n0_id";
			
			query = query.replace("DDDD", escapeSql(descr));
			
			String levelId;
			try {
				// id is the company, logo or store id the group belongs to. It must parse as a
				// long after trimming, so " 12 " becomes "12" and "007" becomes "7", while null or
				// non-digits return -1.
				levelId = String.valueOf(Long.parseLong(id == null ? null : id.trim()));
			} catch (NumberFormatException e) {
				MainElvis.logger.info("Invalid level id <" + id + ">");
				return -1;
			}
			
			int level = ws.operatorLogIn.getOperatorLevel();
			
			MainElvis.logger.info("Level is <" +level+ ">");
			// Level 1 attaches the group to the given company; level 2 attaches it to a logo of
			// the operator's company; levels 3 and 4 attach it to a store of the operator's
			// company and logo.
			if (level == 1) {
				//We add at least at company level
				query = query.replaceAll("CCCC", levelId);
				query = query.replaceAll("LLLL", "0");
				query = query.replaceAll("SSSS", "0");
				MainElvis.logger.info("Setting company <" + id + ">");
			}
			
			
			if (level == 2) {
				//We add at least at logo level
				query = query.replaceAll("CCCC", ""+ws.operatorLogIn.getCompany());
				query = query.replaceAll("LLLL", levelId);
				query = query.replaceAll("SSSS", "0");
				MainElvis.logger.info("Setting logo <" + id + ">");
			}
			
			if ((level == 3) || (level == 4)) {
				//We add at least at store level
				query = query.replaceAll("CCCC", ""+ws.operatorLogIn.getCompany());
				query = query.replaceAll("LLLL", ""+ws.operatorLogIn.getLogo());
				query = query.replaceAll("SSSS", levelId);
				MainElvis.logger.info("Setting logo <" + id + ">");
				MainElvis.logger.info("Setting store <" + id + ">");
			}
		
			MainElvis.logger.info("CREAGROUP EXECUTING " + query);
			
			String q_result = null;
			
			q_result = SendYB.execute(1000, query,ws);
			MainElvis.logger.info("RESULT: " + q_result);
			
			if (!BaseElvis.isQueryResultOk(q_result)) {
				return -1;
			}
			
			// The text after '=' in the reply becomes the new group's id; for example, a reply of
			// the form name=42 gives 42.
			groupIdToAdd = Integer.parseInt(q_result.split("=")[1]);
			MainElvis.logger.info("Dept Group to add is " + groupIdToAdd);
			
			return groupIdToAdd;
		} 
	 
	 /**
	  * Last target list loaded by getTargetGroupList, sent to the GUI as the mask's Rarray
	  * choices.
	  */
	 private TmpData[] levels = null;
	 
	 /**
	  * Returns the company id stored for group id, read after the first '=' of the reply, or 0
	  * when the query fails.
	  */
	 private int getCompanyFromDeptgroup(String id, BaseElvis ws) {
		 String query =  "select n0_company_id from promodef.group_descr where n0_id = " + id;
		 
		 MainElvis.logger.info("EXECUTING " + query);
		 
		 String q_result = null;
		 String[] tmp;
		 
		 q_result = SendYB.execute(1000, query,ws);
		 MainElvis.logger.info("RESULT: " + q_result);
		 
		 if (BaseElvis.isQueryResultOk(q_result)) {
			tmp = q_result.split("=");
			return Integer.parseInt(tmp[1]);
		 } 
		 return 0;
	 }
	 
	 /**
	  * Same pattern as getCompanyFromDeptgroup, for the logo id.
	  */
	 private int getLogoFromDeptgroup(String id, BaseElvis ws) {
		 String query =  "select n0_logo_id from promodef.group_descr where n0_id = " + id;
		 
		 MainElvis.logger.info("EXECUTING: " + query);
		 
		 String q_result = null;
		 String[] tmp;
		 
		 q_result = SendYB.execute(1000, query,ws);
		 MainElvis.logger.info("RESULT: " + q_result);
		 
		 if (BaseElvis.isQueryResultOk(q_result)) {
			tmp = q_result.split("=");
			return Integer.parseInt(tmp[1]);
		 } 
		 return 0;
	 }
	 
	 /**
	  * Same pattern as getCompanyFromDeptgroup, for the store id.
	  */
	 private int getStoreFromDeptgroup(String id, BaseElvis ws) {
		 String query =  "select n0_store_id from promodef.group_descr where n0_id = " + id;
		 
		 MainElvis.logger.info("EXECUTING: " + query);
		 
		 String q_result = null;
		 String[] tmp;
		 
		 q_result = SendYB.execute(1000, query,ws);
		 MainElvis.logger.info("RESULT: " + q_result);
		 
		 if (BaseElvis.isQueryResultOk(q_result)) {
			tmp = q_result.split("=");
			return Integer.parseInt(tmp[1]);
		 } 
		 return 0;
	 }
			 
	

	  /**
	   * Builds the list of places a group can be attached to at the operator's level: all
	   * companies at level 1, the company's logos at level 2, the logo's stores at level 3 and the
	   * operator's own store at level 4.
	   */
	  private Object[] getTargetGroupList(int level, String code, boolean isUpdate, BaseElvis ws) {
		  
		  MainElvis.logger.info("Get Target Group List. Level is " + level);
		  
		  if (level  == 1) {
			  // We generate the list of all the company
			  		  			
				  levels= ws.loadListData(new String("select n0_company_id as id, sz_company_name as descr from system.companies"),ws);
				  getCompanyFromDeptgroup(code, ws);			  
		  }
		  
		  if (level == 2) {
			    //We generate the list of all the logos of the company of the operator
			  
			  
				  levels= ws.loadListData(new String("select n0_logo_id as id, sz_logo_name as descr from system.logos where n0_company_id = " + 
						  ws.operatorLogIn.getCompany()),ws);
				 // The group's current logo is looked up only when editing.
				 if (isUpdate) {
					 getLogoFromDeptgroup(code, ws);
				 }
			  			  			  
		  }
		  
		  if (level == 3) {
			  // We generate the list of the stores of the operator's logo, if there are none we send an error message.
			
				 levels = ws.loadListData(new String("select n0_store_id as id, sz_description as descr from system.store where n0_logo_id = " + 
						 ws.operatorLogIn.getLogo()),ws);
				 // If no stores are found, MAINT error 3 is raised and null is returned instead of
				 // a list; level 4 does the same.
				 if (levels == null) {
					 //No Stores under the Logo
					 ws.errorManager.exec("MAINT", "3", ws);
					 return null;
				 }
				 if (isUpdate) {
					 getStoreFromDeptgroup(code, ws);
				 }
		
		  }
		  
		  if (level == 4) {
			  // We load the store of the operator
			 
				 levels = ws.loadListData(new String("select n0_store_id as id, sz_description as descr from system.store where n0_store_id = " + 
						 ws.operatorLogIn.getStore()),ws);
				 if (levels == null) {
					 //Store not found
					 ws.errorManager.exec("MAINT", "3", ws);
					 return null;
				 }
				 if (isUpdate) {
					 getStoreFromDeptgroup(code, ws);
				 }
			
			 
		  }
		
		  Object[] rightArrayList;
		  
		  // The flag passed to loadObjectArray is true only for the level 3 store list.
		  if (level == 3) {
			  rightArrayList =  ws.loadObjectArray(levels, true);
		  }
		  else {
			  rightArrayList =  ws.loadObjectArray(levels, false);
		  }
		  
		  return  rightArrayList;
	  
		
	}

	/*
	 * Doubles single quotes so the value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// For example, O'Hara becomes O''Hara; null is returned unchanged.
		return (value == null) ? null : value.replace("'", "''");
	}

}
