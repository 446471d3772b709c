/*
 * Maintains function groups, which are sets of functions granted to a company, logo or store
 * scope: it lists the existing groups in a GUI search table, opens an item selector with the
 * available functions on the left and the granted ones on the right, and writes the chosen
 * functions back. SQL text goes out through SendYB.execute, JSON replies are parsed by Gson into
 * TmpData, Options and TmpFieldList arrays, and GUI messages are built with ws.jsonFactory. State
 * is shared across calls: showFunctionGroups fills tmpDataListArray and level, loadFunctions sets
 * indexToUpdate and isUpdate, populateBodyList caches leftOpt, and createNewGroup sets
 * groupIdToAdd. So the listing must run before presentMask, and presentMask before addRecord or
 * deleteFgroup, which both act on tmpDataListArray[indexToUpdate].
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jwebsocket.ParmVal;

public class FunctionGroupMnt implements MsgConstants{
   /**
    * Rows of the latest group listing; GUI row n maps to element n-1, and indexToUpdate indexes
    * into it.
    */
   TmpData[] tmpDataListArray=null;
   /**
    * Functions available to the logged-in operator, cached by the left-list load; loadObjectArray
    * checks right-list items against it.
    */
   Options[] leftOpt;
   String Title;
   /**
    * Id of a newly inserted group, taken from the highest group id right after the insert; stays
    * -1 until createNewGroup succeeds.
    */
   int groupIdToAdd=-1;
   /**
    * Operator level captured by showFunctionGroups and later used by loadFunctions to pick the
    * target scope list.
    */
   int level;
   /**
    * Row of tmpDataListArray being edited or deleted; set by loadFunctions.
    */
   int indexToUpdate=-1;
   /**
    * True while the mask edits an existing group; addRecord uses it to choose between the
    * transactional replace path and the create path.
    */
   boolean isUpdate=false;
   
   /**
    * Lists all groups with the prompt opened, as the false search flag is passed both to the query
    * builder and to showFunctionGroups.
    */
   public void execute(BaseElvis ws){	   
	   String query=ws.getFunctionGroupQuery(ws,false);	   
	   showFunctionGroups(query,false,ws);
   }
   
   /**
    * Loads the field definitions of the 'users' maintenance, fills their defaults, then sets
    * isUpdate before loadFunctions, which reads it to choose the group code and to add the
    * update-only fields. If the definition query fails, nothing is shown.
    */
   public void presentMask(boolean updateExisting,int index,BaseElvis ws){
	 TmpFieldList [] fArray=null; 	 
	 MainElvis.logger.info("Present data entry mask"); 
	 String query=TmpFieldList.query;
	 // The shared query template carries the NNNN placeholder; only its first occurrence is
	 // replaced.
	 query=query.replaceFirst("NNNN", "users");
	 MainElvis.logger.info(new StringBuilder(" EXECUTING : ").append(query).toString());
     String q_result=null;
   	 q_result = SendYB.execute(1008,query,ws);
   	 MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).append("<end>").toString());		   
   	 if(!BaseElvis.isQueryResultOk(q_result)){
   		 MainElvis.logger.severe("Missing definition of maintenance 'users'");
   	     return;
   	 }
     fArray=BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);
 	 fArray=setMaintDefault(fArray,ws);
     isUpdate=false;
     if(updateExisting){
    	 isUpdate=true;
     } 
     fArray=loadFunctions(updateExisting,fArray,index,ws);
   }
   /**
    * Saves the selector result. On update it opens a transaction, deletes every assignment of the
    * selected group and rewrites its description. On add it creates the group first. It then
    * inserts one assignment row per granted option. It returns 0 only when the final database
    * reply ends with "DONE", otherwise -1.
    */
   public int addRecord(String id,String descr,JsonNode jsonParmsArray,BaseElvis ws) {
	   // Only the "GrantedOptions" entries of the posted parameters become assignment rows.
	   List<JsonNode> jsonParms=ws.jsonFactory.getParmArrayList("GrantedOptions",jsonParmsArray);
	   int rc=-1;
	   // A single Options object is reused for every row; each pass overwrites descr, id and
	   // menuposition before building its insert.
	   Options opts=new Options();
	   String query_insert;
	   String title,image;	   
	   String q_result=null;
	   MainElvis.logger.info(new StringBuilder(" Profile level is :")
			   .append(id)
			   .append("profile descr is ")
			   .append(descr)
			   .toString());
	   // Only the update path issues BEGIN, so only there can a failed insert be undone together
	   // with the delete and the description change.
	   if(isUpdate){
		   q_result = SendYB.execute(1000,"BEGIN",ws);	
		   MainElvis.logger.info(new StringBuilder("BEGIN: ").append(q_result).toString());
		   MainElvis.logger.info(" Delete Group");
		   deleteFgroupEntries(ws);
		   updateFunctionGroup(descr,ws);
	   }else{
		   MainElvis.logger.info(" It is not update skip delete");
		   // createNewGroup returns -1 on a malformed scope id or a failed insert; no assignment
		   // rows are written then.
		   if(createNewGroup(id,descr,ws)==-1){
			   return -1;
		   }
	   }
	   for(JsonNode n:jsonParms){
		   // The template is reset on every pass because each replaceFirst consumes its
		   // placeholder in the previous copy.
		   query_insert="insert into system.assign_fm_to_group (n0_func_number, n0_group_id, n0_menu_id, n0_menu_position) values(FFFF, GGGG, MENUID, MENUPOS)";		   	    
		   opts.descr=n.getStringValue("Descr");
		   opts.id=n.getNumberValue("Id");
		   opts.menuposition=n.getNumberValue("MenuPosition");
	       if(!isUpdate)MainElvis.logger.info(new StringBuilder("Id:")
	    		   					.append(opts.id)
	    		   					.append(" Code is:")
	    		   					.append(groupIdToAdd)
	    		   					.append(" Menu id ")
	    		   					.append(opts.menuid)
	    		   					.append(" Menu position ")
	    		   					.append(opts.menuposition)
	    		   					.toString());
	       else
	    	   MainElvis.logger.info(new StringBuilder("Id:")
	    			   				.append(opts.id)
	    			   				.append(" Code is:")
	    			   				.append(tmpDataListArray[indexToUpdate].id)
	    			   				.append(" Menu id ")
	    			   				.append(opts.menuid)
	    			   				.append(" Menu position ")
	    			   				.append(opts.menuposition)
	    			   				.toString());
	       // Example: Id "12", groupIdToAdd 7 and MenuPosition "3" give values(12, 7, <menuid>,
	       // 3).
	       query_insert=query_insert.replaceFirst("FFFF", new StringBuilder().append(opts.id).toString());
	       // A new group takes the id found after its insert, while an edited group keeps the id
	       // of its listed row.
	       if(!isUpdate)query_insert=query_insert.replaceFirst("GGGG", new StringBuilder().append(groupIdToAdd).toString());
	       else query_insert=query_insert.replaceFirst("GGGG", new StringBuilder().append(tmpDataListArray[indexToUpdate].id).toString());       
	       query_insert=query_insert.replaceFirst("MENUID", new StringBuilder().append(opts.menuid).toString());
	       query_insert=query_insert.replaceFirst("MENUPOS", new StringBuilder().append(opts.menuposition).toString());	       
	       MainElvis.logger.info(new StringBuilder(" EXECUTING : ").append(query_insert).toString());
	       q_result = SendYB.execute(1000,query_insert,ws);
	       // a null result is not treated as a failure
	       if(q_result==null||q_result.endsWith("DONE")){
	    	   continue;
	       }
	       // Any reply other than null or one ending in "DONE" stops the loop. On update, the
	       // rollback also restores the deleted assignments and the old description.
	       if(isUpdate){
	    	   q_result = SendYB.execute(1000,"ROLLBACK",ws);	    	
	    	   MainElvis.logger.info(new StringBuilder("ROLLBACK: ").append(q_result).toString());
	       }
	       MainElvis.logger.info(" ERROR ADDING PROFILE");
	       return -1;	      
	   }
	   // After the commit, q_result holds the COMMIT reply, so on update the success test below
	   // judges the commit. On add it judges the last insert. With no granted options on add,
	   // q_result is still null, and rc stays -1.
	   if(isUpdate){
		   q_result = SendYB.execute(1000,"COMMIT",ws);	    		   
		   MainElvis.logger.info(new StringBuilder("COMMIT RESULT IS: ").append(q_result).toString());
	   }
	   title="UPDATE FUNCTION LIST GROUP";
	   image="notfound.png"; 
	   MainElvis.logger.info(new StringBuilder("Result: ").append(q_result).toString());
	   if(q_result!=null&&q_result.endsWith("DONE")){
		   title=new StringBuilder(" PROFILO  ").append(ws.lh.getMsg(167,0)).toString();
	       image="congrats.png";
	       rc=0;
	   }	
	   // The dialog is shown on success and failure alike, and only title and image differ.
	   ws.dialogMsg(title,ws.lh.getMsg(3064,0), image);
	return rc;
  }
  /**
   * Deletes the group at indexToUpdate. With dialog true it first asks for confirmation and
   * afterwards closes the maintenance window and reports the result. With dialog false it deletes
   * at once and only logs.
   */
  public void deleteFgroup(boolean dialog,int index,BaseElvis ws){
	 boolean doIt=false;
	 String title,image;	   
	 String query_delete,q_result=null;
	 if(dialog){
        doIt=ws.AreYouSure(new StringBuilder(String.valueOf(ws.lh.getMsg(165,0))).append(" ").append("Function groups").toString()
        																				,ws.lh.getMsg(37,0));
	 }
	 if(doIt||!dialog){
		 // Assignments are removed before the group row, so none remain pointing at the deleted
		 // group id; neither delete runs inside a transaction.
		 deleteFgroupEntries(ws);
		 query_delete="delete from system.function_groups where n0_group_id = GGGG";
		 query_delete=query_delete.replaceFirst("GGGG", tmpDataListArray[indexToUpdate].id);	
		 MainElvis.logger.info(new StringBuilder("EXECUTING: ").append(query_delete).toString());
         q_result = SendYB.execute(1000,query_delete,ws);
         MainElvis.logger.info(new StringBuilder("Result: ").append(q_result).toString());
  		 // Success is judged only by the group-row delete reply ending in "DONE"; the assignment
  		 // delete result is only logged.
  		 if(dialog){
  			 ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0,ws);
	   		 title=new StringBuilder(String.valueOf(ws.lh.getMsg(165,0))).append(" ").append("Function Group").toString();
	   		 image="notfound.png";	   		 
		     if(q_result!=null&&q_result.endsWith("DONE")) {
		    		   title=new StringBuilder("Group ").append(ws.lh.getMsg(3071,0)).toString();
		    		   image="congrats.png";
		    		   MainElvis.logger.info("Result OK");
		   	 }else{
		    	   MainElvis.logger.info(new StringBuilder("Result KO: ").append(q_result).toString());
		     }
		     ws.dialogMsg(title,(new StringBuilder("Query Result:").append(q_result)).toString(), image);
		 }
	 }
  }
  /**
   * Builds a coloured title from the operator level: 1 shows System, 2 the company, 3
   * company.logo, and any other value company.logo.store. It opens the prompt unless this is a
   * search refresh, runs the query and streams the rows to the search table.
   */
  public void showFunctionGroups(String query,boolean isSearch,BaseElvis ws){ 	
	 JsonObjectNodeBuilder parm;
	 String q_result=null;
	 String Title;
     // Stored in the field because loadFunctions later needs the same level to choose the target
     // scope.
     level=ws.operatorLogIn.getOperatorLevel();
	 if(level==1)Title=new StringBuilder("<font color='FF0000'> System </font> ").append(ws.lh.getMsg(3074,0)).toString();
	 else if(level==2)Title=new StringBuilder("<font color='FF0000'>").append(ws.getCompanyDescr(ws.operatorLogIn.getCompany())).append("</font>")
			 																	.append(" ")
			 																	.append(ws.lh.getMsg(3074,0))
			 																	.toString();
	 else if(level==3)Title=new StringBuilder("<font color='FF0000'>").append(ws.getCompanyDescr(ws.operatorLogIn.getCompany())).append(".")
			 															.append(ws.getLogoDescr(ws.operatorLogIn.getLogo()))
			 															.append("</font>")
	 																	.append(" ")
	 																	.append(ws.lh.getMsg(3074,0))
																		.toString();
	 else
     Title=new StringBuilder("<font color='FF0000'>").append(ws.getCompanyDescr(ws.operatorLogIn.getCompany()))
			 															.append(".")
			 															.append(ws.getLogoDescr(ws.operatorLogIn.getLogo()))
			 															.append(".")
			 															.append(ws.getStoreDescr(ws.operatorLogIn.getStore()))
			 															.append("</font>")
			 															.append(" ")
	 																	.append(ws.lh.getMsg(3074,0))
	 																	.toString();
	 // A search refresh reuses the prompt that is already open.
	 if(!isSearch){
		 ws.gS.prompt(2,0,"f_group","ADD_DEL_REPLACE","FUNCTION GROUP MAINTENANCE",
				      "GROUP DESCR","ADD_RECORD_FGROUP",false,false,null,ws);
	 } 
 	 MainElvis.logger.info(new StringBuilder("EXECUTING ").append(query).toString());	
     q_result = SendYB.execute(1008,query,ws);
     // If the query fails, tmpDataListArray keeps its previous rows and nothing is sent.
     if (BaseElvis.isQueryResultOk(q_result)){
       tmpDataListArray=BaseElvis.gson.fromJson(q_result, TmpData[].class);
       parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0),
    		                  		    new ParmVal("Title", Title),
                                        new ParmVal("Label","GROUP DESCR"),
                                        new ParmVal("label1", "|"),
                                        new ParmVal("data1", ws.lh.getMsg(181,0)),
                                        new ParmVal("label2", "|"),
                                        new ParmVal("data2", ws.lh.getMsg(182,0)),
                                        new ParmVal("label3", "EMPTY"),
                                        new ParmVal("data3", "0"),
                                        new ParmVal("label4", "EMPTY"),
										new ParmVal("data4", "0"),
										new ParmVal("label5", "EMPTY"),
										new ParmVal("data5", "0"));
        // Index 0 is the header row, so data rows are sent from index 1: element 0 becomes row 1,
        // element 4 row 5.
        ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0,ws);
       
        for(int aa=0;aa<tmpDataListArray.length;aa++){	
        	// Null entries are skipped, but their index is not reused, so GUI indexes still match
        	// array positions plus one.
        	if(tmpDataListArray[aa]!=null){
        			parm = ws.jsonFactory.BuildParms(new ParmVal("index", aa+1),
        										    new ParmVal("label1", "|"),
        										    new ParmVal("data1",tmpDataListArray[aa].id),
        											new ParmVal("label2", "|"),
        											new ParmVal("data2",tmpDataListArray[aa].descr),
        											new ParmVal("label3", "EMPTY"),
        											new ParmVal("data3", "0"),
        											new ParmVal("label4", "EMPTY"),
													new ParmVal("data4", "0"),
													new ParmVal("label5", "EMPTY"),
													new ParmVal("data5", "0"));
        			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0,ws);  
        	}
        }   
     }
  }
  /**
   * Sends the ITEM_SELECTOR_VIEW window with the scope combo list, then the left list and, in
   * update mode, the right list. The left list must go first because it fills leftOpt, which marks
   * right-list items as selectable.
   */
  private TmpFieldList[] loadFunctions(boolean updateMode,TmpFieldList[] fArray,int index,BaseElvis ws){
	String s;
    JsonObjectNodeBuilder parm; 
    int levelId=0;
    MainElvis.logger.info(new StringBuilder("Load the data for display LEVEL IS ").append(this.level).toString());
	ArrayList<ParmVal> pArray = new ArrayList<ParmVal>();
	Object comboList[]=null;
	if(isUpdate){
		// When editing, the selected group's id is passed so the scope lookup can read that
		// group's company, logo or store.
		comboList=getTargetGroupList(this.level,tmpDataListArray[index].id,updateMode,ws);
	}else{
		comboList=getTargetGroupList(this.level,null,updateMode,ws); 
	}
	// The combo array may be null when getTargetGroupList found no stores for level 3 or 4; it is
	// still passed on.
	JsonArrayNodeBuilder rArray=ws.jsonFactory.BuildParmsArray(comboList,MainElvis.logger);               
	pArray.add(new ParmVal("Title", "FUNCTION PROFILE MANAGER"));
	pArray.add(new ParmVal("Image", "login.png"));
	pArray.add(new ParmVal("Llabel", "Functions Domain"));
	pArray.add(new ParmVal("Rlabel", " Functions Granted"));
    pArray.add(new ParmVal("Rarray", rArray));
	pArray.add(new ParmVal("Button", "Save"));	pArray.add(new ParmVal("Action", "FUNCTION_GROUP"));
	pArray.add(new ParmVal("Placeholder", "Profile Description"));
	pArray.add(new ParmVal("Callback","ITEM_SELECTOR_CANCEL"));
	pArray.add(new ParmVal("ExitButton", "EXIT"));
	// These extra parameters turn the view into an edit form with the current description, a
	// delete button and its callback.
	if(isUpdate){
		String descr="null";
		// levels was filled by getTargetGroupList just above. The row whose numeric id equals
		// levelId supplies the Level text, and the literal "null" is sent when none matches. A
		// non-numeric id throws NumberFormatException.
		for(int i=0;i<levels.length;i++){
			if(Integer.parseInt(levels[i].id)==levelId){
				descr=levels[i].descr;
				break;
			}
		}
		pArray.add(new ParmVal("Descr", tmpDataListArray[index].descr));
		pArray.add(new ParmVal("DelButton", "Delete"));
		pArray.add(new ParmVal("Level",descr));
		pArray.add(new ParmVal("DeleteCallback","DELETE_RECORD_FGROUP"));
	}
	parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()])); 
	s=ws.jsonFactory.Build("SAM","GUI","ITEM_SELECTOR_VIEW"," "," ",0,parm);
	try {
		ws.sendMessageJs(s);
	} catch (IOException e) {
		 MainElvis.logger.logException(e);
	}
	// indexToUpdate must be set before the list loads, because the right list reads
	// tmpDataListArray[indexToUpdate].
	this.indexToUpdate=index;
    populateBodyList("leftBodyList",ws);
    // isUpdate ends equal to updateMode, whatever it was on entry.
    isUpdate=false;
    if(updateMode){	
        populateBodyList("rightBodyList",ws);
        isUpdate=true;
    }
	return fArray;
  }
  /**
   * Loads one side of the selector and sends it under the body name as message type.
   * "leftBodyList" takes the functions for the operator's level and group. "rightBodyList" takes
   * those of the edited group. Any other name sends nothing.
   */
  private void populateBodyList(String body,BaseElvis ws){
	  String s;
      Options opt[] = null;
      JsonObjectNodeBuilder parm;
      if(body.equalsIgnoreCase("leftBodyList")){
    	 MainElvis.logger.info("Left body list"); 
    	 opt=loadOptList(ws.operatorLogIn.getOperatorLevel(), new StringBuilder().append(ws.operatorLogIn.getGroup()).toString(),ws);
    	 // A failed load is cached as an empty array, so loadObjectArray can still loop over
    	 // leftOpt.
    	 this.leftOpt=(opt==null)?new Options[0]:opt.clone();
      }
      if(body.equalsIgnoreCase("rightBodyList")){
    	 MainElvis.logger.info("Right body list");
    	 // Passing -1 as the level always selects the group-specific queries in loadOptList.
    	 opt=loadOptList(-1,tmpDataListArray[indexToUpdate].id,ws);
      }
  	  if(opt==null){
  		  return;
  	  }
  	  Object ArrayList[] = null;
  	  if(body.equalsIgnoreCase("rightBodyList")){
  		 // Only right-list items are checked against leftOpt; every left-list item is sent with
  		 // selectable 1.
  		 ArrayList=loadObjectArray(opt,true);
  	  }else{
  		 ArrayList=loadObjectArray(opt,false);
  	  }
  	  JsonArrayNodeBuilder Array = ws.jsonFactory.BuildParmsArray(ArrayList,MainElvis.logger);
  	  parm = ws.jsonFactory.BuildParms(new ParmVal(body, Array));
  	  s=ws.jsonFactory.Build("SAM", "GUI", body,  " ", " ", 0,parm); 	
  	  try {
  		ws.sendMessageJs(s);		
  	  } catch (IOException e) {
		 MainElvis.logger.logException(e);
  	  }
  }
  /**
   * Converts options into OptionsList rows, stopping at the first null element. Example: leftOpt
   * ids {"3","5"} with right ids " 5 " and "7" gives selectable 1 for 5 and 0 for 7, since ids are
   * compared after trimming and parsing. id and menuposition must be numeric text or parseInt
   * throws.
   */
  private Object[] loadObjectArray(Options opt[],boolean selectableIfOnLeftList){
	  ArrayList<OptionsList> options=new ArrayList<OptionsList>();
	  int selectable=1;
	  for(int i=0;i<opt.length&&opt[i]!=null;i++){
        	if(selectableIfOnLeftList){
        		  selectable=0;
        		  for(int j=0;j<this.leftOpt.length;j++){
        			  if(Integer.parseInt(this.leftOpt[j].id.trim())==Integer.parseInt(opt[i].id.trim())){
        				  selectable=1;
        				  break;
        			  }
        		  }			  
        	}
        	// A missing menu id is written back into the caller's Options as "0", so the input
        	// array is changed.
        	if(opt[i].menuid==null){ 
        		opt[i].menuid="0";
        	}
            options.add(new OptionsList(Integer.parseInt(opt[i].id.trim()),opt[i].descr,selectable,
        			                    Integer.parseInt(opt[i].menuposition.trim()),opt[i].menuid.trim())); 
	  }
	  return options.toArray();
  }
  /**
   * Levels 1 and 2 use the all-functions templates, and every other value uses the ones limited to
   * the given group. In both, every LLLL is replaced with the user's language and every GGGG with
   * the group. The two queries are combined with UNION, which drops duplicate rows, and rows with
   * fnum 0 are excluded. It returns null when the query fails.
   */
  private Options[] loadOptList(int adminGroup,String group,BaseElvis ws){
	   String query1, query2,query3,q_result=null;
	   if(adminGroup==1||adminGroup==2){
		   query1=Options.QUERY_ALL_NOSALE;
	   }else{
		   query1=Options.QUERY_NOSALE_OF_GROUP;
	   } 
	   query1=query1.replaceAll("LLLL",ws.operatorLogIn.theUser.lang);
	   query1=query1.replaceAll("GGGG",group);
	   if(adminGroup==1||adminGroup==2){
		   query2=Options.QUERY_AVAIL_FUNCS2_ADMIN_B;
	   }else{
		   query2=Options.QUERY_AVAIL_FUNCS3;
	   }
       query2=query2.replaceAll("LLLL",ws.operatorLogIn.theUser.lang);
	   query2=query2.replaceAll("GGGG",group);
       // The UNION requires both templates to return the same four columns, fnum, descr, position
       // and id, in that order.
       query3="SELECT fnum,descr,position,id FROM ("+query1+" UNION "+query2+") AS unitedqry WHERE fnum <> 0";
       MainElvis.logger.info(new StringBuilder("EXECUTING: ").append(query3).toString());
       q_result = SendYB.execute(1008,query3,ws);
       MainElvis.logger.info(new StringBuilder("RESULT:").append(q_result).append("<end>").toString());
       if(BaseElvis.isQueryResultOk(q_result)){
           Options optionArray[] = BaseElvis.gson.fromJson(q_result, Options[].class);
           return optionArray;	  
       }else{
    	   return null;
       }
  }
  /**
   * Removes every function assignment of the group at indexToUpdate; the reply is only logged, so
   * callers cannot see a failure.
   */
  private void deleteFgroupEntries(BaseElvis ws){
	  String query_delete="delete from system.assign_fm_to_group where n0_group_id = GGGG";
	  query_delete=query_delete.replaceFirst("GGGG", tmpDataListArray[indexToUpdate].id);
	  MainElvis.logger.info(new StringBuilder("EXECUTING: ").append(query_delete).toString());
      String  q_result = SendYB.execute(1000,query_delete,ws);
      MainElvis.logger.info(new StringBuilder("Result: ").append(q_result).toString());	    		  
  }
  /**
   * Returns the highest group id, read as the text after the first "=" in the reply, so "x=42"
   * gives 42. It returns -1 when the query fails or that text is not an integer. It yields the new
   * id only if no other group was inserted in between.
   */
  private int getCurrentGroup(BaseElvis ws){
    String query="select max(n0_group_id) from system.function_groups";
	String q_result=null;   
	int groupId=0;
    MainElvis.logger.info(new StringBuilder("EXECUTING: ").append(query).toString());	
    q_result = SendYB.execute(1000,query,ws);
    MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
	if(BaseElvis.isQueryResultOk(q_result)){
		String [] tmp=q_result.split("=");
		try{
			groupId=Integer.parseInt(tmp[1]); 
		}catch(NumberFormatException e){
			MainElvis.logger.warning(new StringBuilder("Invalid group number [")
										.append(tmp[1])
										.append("] returned by query")
										.toString());
			return -1;
		}
	}else{
		return -1; 
	}
	return groupId;
  }
  /**
   * Sets the description of the group at indexToUpdate. Single quotes are doubled for the SQL
   * literal, so Bob's becomes 'Bob''s', and a null description is stored as the text "null". It
   * returns the id, or -1 if the reply is not OK.
   */
  private int updateFunctionGroup(String descr,BaseElvis ws){
	int id=Integer.parseInt(tmpDataListArray[indexToUpdate].id); 
    String query="update system.function_groups set sz_fgroup_descr='"+String.valueOf(descr).replace("'","''")+"' where n0_group_id="+id;
	String q_result=null;   
    q_result = SendYB.execute(1000,query,ws);
    MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
 	if(!BaseElvis.isQueryResultOk(q_result)){
 		return -1;
 	}
    return id;	
  }
  /**
   * Inserts a group row whose scope depends on the operator level. At level 1, id is the company,
   * with logo and store 0. At level 2, the company comes from the operator and id is the logo. At
   * levels 3 and 4, company and logo come from the operator and id is the store. It returns -1 on
   * a malformed id or a failed insert, and 0 otherwise.
   */
  private int createNewGroup(String id,String descr,BaseElvis ws){
	String query="insert into system.function_groups (sz_fgroup_descr, n0_msg_id, n0_company_id, n0_logo_id, n0_store_id) values"+
             	 " ('DDDD', 999, CCCC, LLLL, SSSS)";
	if(descr==null){
	   descr="missing description";
	   MainElvis.logger.warning("Missing group description!!");
	}
	// replace is used here, not replaceAll, so characters such as $ or \ in the description are
	// copied literally rather than read as regex replacement syntax.
	query=query.replace("DDDD", descr.replace("'","''"));
	if(id!=null){
	   try{
		   // The id is trimmed and normalised through Long, so " 007 " becomes "7", and any
		   // non-digit text stops the insert.
		   id=String.valueOf(Long.parseLong(id.trim()));
	   }catch(NumberFormatException e){
		   MainElvis.logger.warning(new StringBuilder("Invalid group scope id [")
				   .append(id)
				   .append("]")
				   .toString());
		   return -1;
	   }
	}
	int level=ws.operatorLogIn.getOperatorLevel();
	MainElvis.logger.info(new StringBuilder("Level is <")
			   .append(level)
			   .append(">")
			   .toString());
	if(level==1){
	   query=query.replaceAll("CCCC", id);
	   query=query.replaceAll("LLLL", "0");
	   query=query.replaceAll("SSSS", "0");
	   MainElvis.logger.info(new StringBuilder("Setting company <")
			   .append(id)
			   .append(">")
			   .toString());
	}
	if(level==2){
		query=query.replaceAll("CCCC", new StringBuilder().append(ws.operatorLogIn.getCompany()).toString());
		query=query.replaceAll("LLLL", id);
		query=query.replaceAll("SSSS", "0");
		MainElvis.logger.info(new StringBuilder("Setting logo <")
		   .append(id)
		   .append(">")
		   .toString());
	}
	if(level==3||level==4){
		query=query.replaceAll("CCCC", new StringBuilder().append(ws.operatorLogIn.getCompany()).toString());
		query=query.replaceAll("LLLL", new StringBuilder().append(ws.operatorLogIn.getLogo()).toString());
		query=query.replaceAll("SSSS", id);
		MainElvis.logger.info(new StringBuilder("Setting logo <")
				   .append(id)
				   .append(">")
				   .toString());
		MainElvis.logger.info(new StringBuilder("Setting store <")
				   .append(id)
				   .append(">")
				   .toString());
	}
	MainElvis.logger.info(new StringBuilder("CREATE NEW GROUP EXECUTING: ").append(query).toString());	
	String q_result=null;   
    q_result = SendYB.execute(1000,query,ws);
    MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
 	if(!BaseElvis.isQueryResultOk(q_result)){
 		return -1;
 	}
    // The new id is looked up only after a successful insert and is stored for the assignment
    // inserts in addRecord.
    this.groupIdToAdd=getCurrentGroup(ws);
    MainElvis.logger.info(new StringBuilder("GROUP TO ADD IS ").append(this.groupIdToAdd).toString());
 	return 0;
  }
  /**
   * Fills Val for the listed column names and leaves every other field unchanged, editing the
   * array in place and returning it. Creation and expiry dates both get the current time as
   * yyyy-MM-dd HH:mm:ss. A null Dbfieldname makes the string switch throw NullPointerException.
   */
  private TmpFieldList[] setMaintDefault(TmpFieldList[] fArray,BaseElvis ws){
	  Date today;
	  String tmpDate;
	  SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  today = new Date();
	  tmpDate=simpleDateformat.format(today);
	  for(int i=0;i<fArray.length;i++){
		  switch(fArray[i].Dbfieldname){
		      case "n0_device_group_id":
		    	   fArray[i].Val="3";
		    	   break;
		      case "bl_change_pw":
			       fArray[i].Val="0";
			       break;
		      case "bl_active":
		    	   fArray[i].Val="1";
		    	   break;
		      case "n0_device_id":
		    	   fArray[i].Val=new StringBuilder().append(ws.device_id.deviceid).toString();
	    		   break;
		      case "n0_company_id":
		    	   fArray[i].Val=new StringBuilder().append(ws.Company_id).toString();
		    	   break;
		      case "dt_creation_date":
		    	   fArray[i].Val=tmpDate;
		    	   break;
		      case "n0_store_id":
		    	   fArray[i].Val=new StringBuilder().append(ws.Store_id).toString();
		    	   break;
		      case "dt_expiry_date":
		    	   fArray[i].Val=tmpDate;
		    	   break;
		      case "n0_session_timeout":
		    	   fArray[i].Val="5000";
		    	   break;
		      case "n0_login_device_type_id":
		    	   fArray[i].Val="1";
		    	   break;
		      case "n0_logo_id":
		    	   fArray[i].Val=new StringBuilder().append(ws.Logo_id).toString();
		    	   break; 	
	      }
	  }
	return fArray;
  }
  /**
   * Rows of the current target scope (companies, logos or stores) with id and descr; loaded by
   * getTargetGroupList and read by loadFunctions.
   */
  private TmpData[] levels=null;
  /**
   * Returns the integer after the first "=" in the reply for the group id given. It returns 0 when
   * the query fails or the value is not an integer, and the logo and store lookups below follow
   * the same rule.
   */
  private int getCompanyFromFunctionGroup(String id,BaseElvis ws){
	    String query="select n0_company_id from system.function_groups where n0_group_id = "+id;
		String q_result=null;   
		int companyId=0;
	    MainElvis.logger.info(new StringBuilder("EXECUTING: ").append(query).toString());	
	    q_result = SendYB.execute(1000,query,ws);
	    MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
		if(BaseElvis.isQueryResultOk(q_result)){
			String [] tmp=q_result.split("=");
			try{
				companyId=Integer.parseInt(tmp[1]); 
			}catch(NumberFormatException e){
				MainElvis.logger.warning(new StringBuilder("Invalid company number [")
											.append(tmp[1])
											.append("] returned by query")
											.toString());
				return 0;
			}
		}else{
			return 0; 
		}
		return companyId;
  }
  /**
   * The logo lookup mirrors the company lookup; only the column and the log text differ.
   */
  private int getLogoFromFunctionGroup(String id,BaseElvis ws){
	  String query="select n0_logo_id from system.function_groups where n0_group_id = "+id;
	  String q_result=null;   
		int logoId=0;
	    MainElvis.logger.info(new StringBuilder("EXECUTING: ").append(query).toString());	
	    q_result = SendYB.execute(1000,query,ws);
	    MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
		if(BaseElvis.isQueryResultOk(q_result)){
			String [] tmp=q_result.split("=");
			try{
				logoId=Integer.parseInt(tmp[1]); 
			}catch(NumberFormatException e){
				MainElvis.logger.warning(new StringBuilder("Invalid logo number [")
											.append(tmp[1])
											.append("] returned by query")
											.toString());
				return 0;
			}
		}else{
			return 0; 
		}
		return logoId;
  }
  /**
   * The store lookup mirrors the company lookup; only the column and the log text differ.
   */
  private int getStoreFromFunctionGroup(String id,BaseElvis ws){
	  String query="select n0_store_id from system.function_groups where n0_group_id = "+id;
	  String q_result=null;   
		int storeId=0;
	    MainElvis.logger.info(new StringBuilder("EXECUTING: ").append(query).toString());	
	    q_result = SendYB.execute(1000,query,ws);
	    MainElvis.logger.info(new StringBuilder("RESULT: ").append(q_result).toString());
		if(BaseElvis.isQueryResultOk(q_result)){
			String [] tmp=q_result.split("=");
			try{
				storeId=Integer.parseInt(tmp[1]); 
			}catch(NumberFormatException e){
				MainElvis.logger.warning(new StringBuilder("Invalid store number [")
											.append(tmp[1])
											.append("] returned by query")
											.toString());
				return 0;
			}
		}else{
			return 0; 
		}
		return storeId;  
  }
  /**
   * Loads the rows the operator may target: all companies at level 1, the logos of the operator's
   * company at level 2, the stores of the operator's logo at level 3, and only the operator's own
   * store at level 4. For levels 3 and 4, an empty result reports error MAINT 3 and returns null.
   * Other levels keep the previous levels content.
   */
  private Object[] getTargetGroupList(int level,String code,boolean isUpdate,BaseElvis ws){  
    Object rightArrayList[] = null;
    MainElvis.logger.info(new StringBuilder("Get Target Group List. Level is ").append(level).toString());
    if(level==1){
    	levels=ws.loadListData(new String("select n0_company_id as id, sz_company_name as descr from system.companies"),ws);
    	this.getCompanyFromFunctionGroup(code, ws);
    }
    if(level==2){
		levels=ws.loadListData(new String("select n0_logo_id as id, sz_logo_name as descr from system.logos where n0_company_id = ")
				.concat(new StringBuilder().append(ws.operatorLogIn.getCompany()).toString()),ws);
		if(isUpdate){
			this.getLogoFromFunctionGroup(code, ws);
		}
	}
	if(level==3){
		levels=ws.loadListData(new String("select n0_store_id as id, sz_description as descr from system.store where n0_logo_id = ")
				.concat(new StringBuilder().append(ws.operatorLogIn.getLogo()).toString()),ws); 
		if(levels==null){
			ws.errorManager.exec("MAINT", "3", ws);
			return null;
		}
		if(isUpdate){
			this.getStoreFromFunctionGroup(code, ws);
		}
	}
	if(level==4){
		levels=ws.loadListData(new String("select n0_store_id as id, sz_description as descr from system.store where n0_store_id = ")
				.concat(new StringBuilder().append(ws.operatorLogIn.getStore()).toString()),ws);
		if(levels==null){
			ws.errorManager.exec("MAINT", "3", ws);
			return null;
		}
		if(isUpdate){
			this.getStoreFromFunctionGroup(code, ws);
		}
	} 
    // ws.loadObjectArray gets true only at level 3; at every other level it gets false.
    if(level==3){
       rightArrayList = ws.loadObjectArray(levels,true);
    }else{
       rightArrayList = ws.loadObjectArray(levels,false);
    }
    return rightArrayList;
  } 
}
