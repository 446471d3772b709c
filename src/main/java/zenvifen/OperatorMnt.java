/*
 * Maintains operator records in the system.users table for one GUI session: it lists them, shows
 * an edit form, and runs inserts, updates and deletes. The listing query is scoped by the
 * logged-in operator's level, and each row is sent to the GUI as a SEARCH_UPDATE message.
 * showOperator fills userArray, and loadUser, deleteOperator and addRecord all index into it, so a
 * listing must come first. presentMask resets isUpdate and loadUser sets it, and addRecord reads
 * that flag to choose between update and insert. Password rules are static, so every instance
 * shares them.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jwebsocket.ParmVal;

/**
 * userArray holds the rows from the last successful listing. Row indexes passed to loadUser and
 * deleteOperator refer to positions in this array.
 */
public class OperatorMnt implements MsgConstants
{	User[] userArray;
	/**
	 * Set true only by loadUser and reset by presentMask. addRecord turns a form submission into
	 * an update when it is true and an insert otherwise.
	 */
	boolean isUpdate=false;
	/**
	 * Stays -1 until loadUser records a row. deleteOperator falls back to it when called with
	 * index -1, and addRecord uses it to find the operator number to update.
	 */
	int     indexToUpdate=-1;
	
	// Password parameters
	// min len
	// must use uppercase
	// must be digit and letters
	// must use non-alpha
	private static int     minLen = 5;
	/**
	 * These static rules are shared by all instances and read only by checkPw; the setters above
	 * change them process-wide.
	 */
	private static boolean mustUseUppercase 	=true; 
    private static boolean mustMixDigitsLetters =true;
    private static boolean mustUseNonAlpha 		=true;
    public static void setMinLen(int x) {minLen = x;}
    public static void setMustUseUppercase(boolean x){mustUseUppercase = x;}
    public static void setMustMixDigitsLetters(boolean x){mustMixDigitsLetters = x;}
    public static void setMustUseNonAlpha(boolean x){mustUseNonAlpha = x;}
	/**
	 * Built by execute from the operator level; stays null if the level is not 1 to 4.
	 * showOperator sends it in the header row.
	 */
	String Title;
	/**
	 * Copied from the session in execute; showOperator picks the fourth column from it and
	 * setMaintDefault uses it to hide the store field.
	 */
	int level=0;

	/**
	 * @param pw the password
	 * @return 1 - len error
	 * @return 2 - mustUseUppercase error
	 * @return 3 - mustMixDigitsLetters error
	 * @return 4 - mustUseNonAlpha error
	 * @return 0 - no errors
	 */
	
	private int checkPw (String pw)
	{
	  int i;
	  boolean digitFound, letterFound;  
	  boolean testPassed;
	  
	  // Checks run in a fixed order and the first failing one decides the code.
	  int l = pw.length (); // len
	  
	  // With minLen 5, "Ab1!" has length 4 and returns 1 before any other rule is tried.
	  if (l < minLen) return 1;
	
	  if (mustUseUppercase){
	    testPassed = false; 
	    // A single uppercase character anywhere satisfies this rule.
	    for (i = 0; i < l; i++){
		if (Character.isUpperCase (pw.charAt(i))) {
		  testPassed = true; 
		  break;
		}
	    }
	    if (!testPassed) return 2;
	  }
	  
	  if (mustMixDigitsLetters){
	    digitFound = false;
	    letterFound = false;
	    // The loop stops as soon as both kinds have been seen; isAlphabetic also counts letters
	    // outside ASCII.
	    for (i = 0; i < l; i++){
		if (Character.isAlphabetic (pw.charAt(i))) letterFound = true;
		if (Character.isDigit (pw.charAt(i))) digitFound = true;
		
		if (digitFound && letterFound) { 
		  break;
		}
	    }
	    if (!(digitFound && letterFound)) return 3;
	  }
	  
	  // Any non-alphabetic character counts here, digits included. So "Abcde1" passes all four
	  // rules (length 6, 'A', letters plus '1', then '1' again) and returns 0.
	  if (mustUseNonAlpha){
	    testPassed = false;
	    for (i = 0; i < l; i++){
		if (!Character.isAlphabetic (pw.charAt(i))) {
		  testPassed = true; 
		  break;
		}
	    }
	    if (!testPassed) return 4;
	  }
	  return 0;
	}
	
	
	/**
	 * Only an empty apice together with the text "null" in any case yields a bare SQL null.
	 * Everything else is quoted with embedded quotes doubled, so O'Brien becomes 'O''Brien' and
	 * even a numeric "5" becomes '5'.
	 */
	private static String sqlValue(String apice, String v)
	{
		if (apice.length()==0 && v.equalsIgnoreCase("null")) return "null";
		return "'"+v.replace("'","''")+"'";
	}
	
	public void execute(BaseElvis ws)
	{
		// The query depends only on the session, so it can be built before level and Title are
		// set.
		String query=this.getOperatorQuery(ws);
		
		level=ws.operatorLogIn.getOperatorLevel();

		// For level 2, Title is the company description in red followed by message 3040.
		if(level==1)
		{			Title = "<font color='FF0000'>" + " System "+"</font>"+" "+ws.lh.getMsg(3040, 0);	
		}
		else if(level==2)	
		{			Title = "<font color='FF0000'>"+ws.getCompanyDescr(ws.operatorLogIn.getCompany())+"</font>"+" "+ws.lh.getMsg(3040, 0);
		}
		else if(level==3)
		{			Title = "<font color='FF0000'>"+ws.getCompanyDescr(ws.operatorLogIn.getCompany())+"."+ws.getLogoDescr(ws.operatorLogIn.getLogo())+"</font>"+" "+ws.lh.getMsg(3040, 0);
		}
		if(level==4)
		{			Title = "<font color='FF0000'>"+ws.getCompanyDescr(ws.operatorLogIn.getCompany())+"."+ws.getLogoDescr(ws.operatorLogIn.getLogo())+"."+ws.getStoreDescr(ws.operatorLogIn.getStore())+"</font>"+" "+ws.lh.getMsg(3040, 0);
		}
		
		// isSearch false makes showOperator send the prompt before the rows.
		showOperator(query,false,ws);
	}

	/**
	 * Appends a WHERE clause chosen by the operator level to User.query. For level 3 with company
	 * 7 and logo 2, the result ends "n0_company_id = 7 AND n0_logo_id = 2 AND (n0_store_id IS NOT
	 * NULL AND n0_store_id > 0) order by ...". Any other level adds no filter.
	 */
	String getOperatorQuery(BaseElvis ws)
	{
		int operator_level     =ws.operatorLogIn.getOperatorLevel();
		String query           =User.query;

		switch (operator_level) 
		{
		   case 1:
		     // Level 1 sees operators that have a company but no logo and no store.
		     query=   query+" where (n0_company_id IS NOT NULL AND n0_company_id <> 0) AND n0_logo_id IS NULL AND (n0_store_id IS NULL OR n0_store_id = 0) order by system.users.sz_user_id";
		    break;
		  
		   case 2:
			// Level 2 sees its own company's operators that have a non-zero logo and no store.
			query=	query+" where  n0_company_id = "+ws.operatorLogIn.getCompany()+" AND " +
					"n0_logo_id <> 0 AND (n0_store_id IS NULL OR n0_store_id = 0) order by system.users.sz_user_id";
		    break;
		   
		   case 3:
				query=	query+" where  n0_company_id = "+ws.operatorLogIn.getCompany()+" AND " +
				"n0_logo_id = "+ws.operatorLogIn.getLogo()+" AND (n0_store_id IS NOT NULL AND n0_store_id > 0) order by system.users.sz_user_id";
		    break;
		   
		   case 4:
			query=query+" where  n0_company_id = "+ws.operatorLogIn.getCompany()+" AND " +
			"n0_logo_id = "+ws.operatorLogIn.getLogo()+" AND " +
			"n0_store_id = "+ws.operatorLogIn.getStore()+" order by system.users.sz_user_id";
		    break;
		}
		
		// Only the first LLLL is replaced, and replaceFirst treats the language text as a regex
		// replacement string.
		query=query.replaceFirst("LLLL", ws.operatorLogIn.theUser.lang);		
		return query;
	}	
	
	public void showOperator(String query,boolean isSearch,BaseElvis ws)
	{
		String q_result;
		
		// These defaults survive only when the level is outside 1 to 4.
		String label5="EMPTY";
		String data5Title="0";
		String data5Value="0";
		int col=4;

		if(level==1)
		{
		  col=4;
	      label5="|";
	      data5Title="COMPANY";
		}

		if(level==2)
		{
		  col=4;
	      label5="|";
	      data5Title="LOGO";
		}
		
		if(level==3||level==4)
		{
		  col=4;
	      label5="|";
	      data5Title="STORE";
		}

		// A search reuses the prompt already on screen, so it is sent only for a fresh listing.
		if(!isSearch)
			ws.gS.prompt(col,0,"users","ADD_DEL_REPLACE", ws.lh.getMsg(3040, 0),ws.lh.getMsg(169, 0),"ADD_RECORD_OPER",false,false,null,ws);		

		MainElvis.logger.info("EXECUTING: "+query);
		q_result = SendYB.execute(1003, query,ws);

		// On a failed query userArray keeps its previous rows and nothing is sent.
		if(BaseElvis.isQueryResultOk(q_result))
		{
		    userArray = BaseElvis.gson.fromJson(q_result,User[].class);
		    		 			
			// Index 0 is the header row; its fourth column title follows the level set above.
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("index",0),
					new ParmVal("Title",Title),
					new ParmVal("Label",ws.lh.getMsg(169, 0)),	
					new ParmVal("label1","|"),
					new ParmVal("data1",ws.lh.getMsg(179, 0)),
					new ParmVal("label2","|"),
					new ParmVal("data2",ws.lh.getMsg(177, 0)),
					new ParmVal("label3","|"),
					new ParmVal("data3",ws.lh.getMsg(180, 0)),
					new ParmVal("label4",label5),
					new ParmVal("data4",data5Title),
					new ParmVal("label5","EMPTY"),
					new ParmVal("data5"," ")
					);
				
			ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);

			// Data rows are sent as index aa+1, leaving index 0 to the header.
			for(int aa=0;aa < userArray.length;aa++)
			{		    	
			  if(userArray[aa]!=null)
				 {
				   	// This local shadows the level field and is read fresh from the session for
				   	// each row.
				   	int level=ws.operatorLogIn.getOperatorLevel();

				   	// The later level checks overwrite this store description. For level 4 only
				   	// this store branch applies.
				   	if(userArray[aa].storeid>0)
				   	   data5Value=ws.getStoreDescr(userArray[aa].storeid);
				   	if(level==1)
				   	   data5Value=ws.getCompanyDescr(userArray[aa].company); 
				   	if(level==2)
				   	   data5Value=ws.getLogoDescr(userArray[aa].logo);
				   	if(level==3)
				   	   data5Value=ws.getStoreDescr(userArray[aa].storeid);
				   	
				    // Null user, name or group fields are sent as a single space so every column
				    // has text.
				    parm = ws.jsonFactory.BuildParms(
					new ParmVal("index",aa+1),
					new ParmVal("label1","|"),
					new ParmVal("data1",userArray[aa].user!=null?userArray[aa].user:" "),
					new ParmVal("label2","|"),
					new ParmVal("data2",userArray[aa].name!=null?userArray[aa].name:" "),	
					new ParmVal("label3","|"),
					new ParmVal("data3",userArray[aa].groupdescr!=null?userArray[aa].groupdescr:" "),
					new ParmVal("label4",label5),
					new ParmVal("data4",data5Value),
					new ParmVal("label5","EMPTY"),
					new ParmVal("data5"," ")
					);
							
					ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);					 			    
				}
			  }
		}
	}
	
	/**
	 * Copies row index of userArray into the form entries whose Dbfieldname matches, leaving
	 * unmatched entries at their setMaintDefault values. It needs a prior listing and an index
	 * within userArray.
	 */
	public TmpFieldList [] loadUser(TmpFieldList [] fArray,int index,BaseElvis ws)
	{
		MainElvis.logger.info("Load the data for display");		
		
		for(int j=0;j<fArray.length;j++)
		{		
			switch(fArray[j].Dbfieldname) 
	        {
		        case "sz_name":		        		        	
		        	fArray[j].Val=userArray[index].name;	            
		        	break;	        
		        case "sz_fname":		        			 
		        	fArray[j].Val=userArray[index].fname; 	   
		        	break;	
		        case "n0_company_id":		        			 
		        	// Numeric fields are turned into strings, so a company of 7 becomes "7".
		        	fArray[j].Val=userArray[index].company + "";
		       	   break;	
		        case "n0_logo_id":		        			 
		        	fArray[j].Val=userArray[index].logo+"";
		           break;	
		        case "n0_store_id":		        			 
		        	fArray[j].Val=userArray[index].storeid+"";
		           break;	
		        case "n0_device_group_id":		        			 
		        	fArray[j].Val=userArray[index].devicegroupid+"";
		           break;	
		        case "sz_user_id":		       
		        	fArray[j].Val=userArray[index].user;
		           break;	
		        case "sz_password":		       
		        	fArray[j].Val=userArray[index].pw;
		           break;	
		        case "n0_session_timeout":		       			 
		        	fArray[j].Val=userArray[index].sessiontimeout;
		           break;	
		        case "n0_group_id":		        		      				 
		        	fArray[j].Val= userArray[index].groupid+"";
		        	break;	
		        case "n0_language":		       			 
		        	fArray[j].Val= userArray[index].lang;
		        	break;		        
		        case "bl_initdecl_req":					
		        	fArray[j].Val= userArray[index].bInitDeclReq+"";
		        	break;
		        case "bl_closdecl_req":				
		        	fArray[j].Val= userArray[index].bClosingDeclReq+"";
		        	break;
		     }
		}		
		
		// Marks the form as editing this row so the next addRecord issues an update.
		isUpdate=true;
		indexToUpdate=index;
		return fArray;
	}	
	
	// With dialog the deletion is confirmed first and the list is refreshed afterwards; without it the record is just deleted
	
		public void deleteOperator(boolean dialog,int index,BaseElvis ws)
		{	
			String opid;
			String q_result;
			q_result=null;
			
			// An index of -1 means the row last loaded by loadUser.
			if(index==-1)
				index=indexToUpdate;
			
			// If the user declines the confirmation, nothing is deleted.
			if(dialog)
				 if(!ws.AreYouSure(ws.lh.getMsg(165, 0)+ " "+"Operator",ws.lh.getMsg(37, 0)))
					 return;
			
			opid=userArray[index].opid;
			// The operator number is placed into the statement unquoted.
			String query= "delete from system.users where n0_operator_no = "+opid+"";
			MainElvis.logger.info("EXECUTING: "+query);
			q_result = SendYB.execute(1001, query,ws);
			MainElvis.logger.info("Result: "+q_result);
			
			// Without a dialog there is no form to close, no list refresh and no result message.
			if(!dialog) return;
			
			// The form is closed and the list reloaded before the result is shown.
			ws.jsonFactory.sendJson("GUI","MAINTENANCE_CLOSE",null,null,null,0,ws);
			query=this.getOperatorQuery(ws);
			showOperator(query,false,ws);
	        String title=" ";
	        title=ws.lh.getMsg(165, 0)+ " "+"Operator"+"  "+opid;
	        String image="notfound.png";
	        
			// Success is recognised only by a result ending in "DONE"; anything else, null
			// included, keeps the notfound image.
			if(q_result!=null && q_result.endsWith("DONE"))
	    	{ title="operator "+opid+" "+ws.lh.getMsg(3071, 0);  
	    	  image="congrats.png"; 		    	 
		      MainElvis.logger.info("Result OK");
			}
			else
			{
			  MainElvis.logger.info("Result KO");
			}
						
			ws.dialogMsg(title, "Query Result:" + q_result,image);
		}
		
		/**
		 * Loads the field definitions for "users", applies defaults, and optionally overlays an
		 * existing row. It then lets InitFieldArray build the inputs and sends them as one
		 * MAINTENANCE message, with delete controls only when editing.
		 */
		public void presentMask(boolean updateExisting,int index,BaseElvis ws)
		{	
			TmpFieldList [] fArray=null;
			String query    ="";
			String q_result =null;
			
			query = TmpFieldList.query;
			query=query.replaceFirst("NNNN","users");
			
			MainElvis.logger.info("EXECUTING: "+query);
			q_result = SendYB.execute(1003, query,ws);
			
			MainElvis.logger.info("RESULT:"+q_result+"<end>");			
			
			if(BaseElvis.isQueryResultOk(q_result))
				fArray = BaseElvis.gson.fromJson(q_result,TmpFieldList[].class);
			// fArray stays null when the query fails; the user gets a dialog and no form is sent.
			if(fArray==null)
			{
				ws.dialogMsg(ws.lh.getMsg(3040, 0), "Query Result:" + q_result, "notfound.png");
				return;
			}
				
			// Resetting here makes the form an insert unless loadUser runs below.
			isUpdate=false;				
			// Defaults go in first so loadUser can overwrite them with the stored values.
			fArray=this.setMaintDefault(fArray,ws);
				
			if(updateExisting)					
			{
				fArray=loadUser(fArray,index,ws);
			}
			
			InitFieldArray initFieldArray=new InitFieldArray();
			Object [] oo = initFieldArray.exec(updateExisting,"users",fArray,ws);
			
				// A null from exec ends the call without sending anything.
				if(oo==null)
			    	return;
				
			JsonArrayNodeBuilder pArray=ws.jsonFactory.BuildParmsArray(oo,MainElvis.logger);
			
			JsonObjectNodeBuilder parm;
			// Only the edit form gets a Delete button, wired to DELETE_RECORD_OPER.
			if(updateExisting)
			{
				parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(3040, 0)),
												 new ParmVal("ConfirmLabel"      ,ws.lh.getMsg(30, 0)),					
												 new ParmVal("Callbackconfirm"   ,"CMD_OPERATOR_MAINT_OK"),
												 new ParmVal("DelButton"         ,"Delete"),
												 new ParmVal("DelCallback"       ,"DELETE_RECORD_OPER"),
											    
												 new ParmVal("AbortLabel"        ,ws.lh.getMsg(28, 0)),					
												 new ParmVal("Callbackabort"     ,"CMD_MAINT_ABORT"),
												 new ParmVal("Inputs",pArray)
												);
			}
			else
			{
				parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(3040, 0)),
						 new ParmVal("ConfirmLabel"   ,ws.lh.getMsg(30, 0)),					
						 new ParmVal("Callbackconfirm","CMD_OPERATOR_MAINT_OK"),					
						 new ParmVal("AbortLabel"     ,ws.lh.getMsg(28, 0)),					
						 new ParmVal("Callbackabort"  ,"CMD_MAINT_ABORT"),
						 new ParmVal("Inputs"         ,pArray)
						);
			}
			
			// Build may return null, and then nothing is sent.
			String s=ws.jsonFactory.Build(ws.myName,"GUI", "MAINTENANCE", " ", " ", 0,parm);			
			MainElvis.logger.info("SENDING SUPER JSON"+s+"<end>");
			
			if(s!=null)
			{
				try {
					// A send failure is only logged; the caller gets no signal.
					ws.sendMessageJs(s);
				} catch (IOException e) {
					MainElvis.logger.logException(e);
				}
			}
		}
		
		/**
		 * Gives each known field a starting value for a new record; entries with other names keep
		 * whatever the field query returned.
		 */
		private TmpFieldList [] setMaintDefault(TmpFieldList [] fArray,BaseElvis ws)
		{		
			// Prepare default date value
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  // HH:mm:ss
			Date today = new Date();		
			// Creation and expiry dates both start as the current time in yyyy-MM-dd HH:mm:ss
			// form.
			String tmpDate=simpleDateformat.format(today);
			
			for(int i=0;i<fArray.length;i++)
			{
				switch(fArray[i].Dbfieldname) 
		        {
			        case "n0_device_id":
			        	fArray[i].Val="null";
			           break;	        
			        case "n0_device_group_id":
			        	fArray[i].Val="1";
			           break;	        			 
			        case "n0_session_timeout":
			        	fArray[i].Val="5000";
			           break;	
			        case "n0_company_id":
			        	// Company, logo and store default to the session's ids.
			        	fArray[i].Val=ws.Company_id+"";
			           break;	
			        case "n0_logo_id":
			        	fArray[i].Val=ws.Logo_id+"";
			           break;	
			        case "n0_store_id":		//Questo campo può essere vuoto. In caso il valore va bene.
			        	// A level 2 operator gets the store field hidden and optional.
			        	if(level==2)
			        	{
			        		fArray[i].HiddenField=1;
			        		fArray[i].Required=0;
			        	}
			        	fArray[i].Val=ws.Store_id+"";
			           break;	
			        case "n0_login_device_type_id":
			        	fArray[i].Val="1";
			           break;	
			        case "bl_active":
			        	fArray[i].Val="1";
			           break;	        	 
			        case "bl_change_pw":
			        	fArray[i].Val="0";
			           break;	
			        case "dt_creation_date":
			        	fArray[i].Val=tmpDate;
			           break;	        	 
			        case "dt_expiry_date":
			        	fArray[i].Val=tmpDate;
			           break;	
			     }
			}
			
			return fArray;
		}
		
		public int addRecord(JsonNode jsonParmsArray,BaseElvis ws)
		{
			  // Each node carries fieldType, value and dbField, and the loop turns them into
			  // matching comma-separated column and value lists.
			  List<JsonNode> jsonParms =ws.jsonFactory.getParmArrayList("InputData",jsonParmsArray);
			  String fType=null;
			  String dbField="";
			  String values="";
			  String apice="";
			  String firstPassword=null;
			  int rc=-1;

			  int len=jsonParms.size();
			  int error=0;
			  
			  if(jsonParms!=null)
			  {
				  MainElvis.logger.info("Trovato array di nodi lungo "+len);
			  }
			  
			  for(JsonNode n:jsonParms)
			  {
				 fType=n.getStringValue("fieldType");
				 String val=n.getStringValue("value");

				// if it is a string type then apice="'"
				 
					if(fType.equalsIgnoreCase("TEXTFIELD")||fType.equalsIgnoreCase("PASSWORD")) 
						apice="'"; 
					else			
						apice="";  // numeric or money values
					
					// The first PASSWORD field is only remembered; continue skips it, so it adds
					// neither a column nor a value. The second is compared with it: "Abcde1" twice
					// goes to checkPw and gives 0, while different texts give 5.
					if(fType.equalsIgnoreCase("PASSWORD")) {
					  if (firstPassword == null) {
					    firstPassword = val;
					    continue;
					  }
					  else {
					    if (!firstPassword.equals (val)) {
					      error = 5; // we write "strings do not match"
					    }
					    else {					      					      
					      error = checkPw (val); // 0 if ok, 1...4 on error
					    }   
		  			  }
					}

					// append a new field in the list of fields and vals
					if(values.length()>0) values=values+",";
				
				    // BOOLEAN values become SQL true only for "1"; any other text becomes false.
				    if(fType.equalsIgnoreCase("BOOLEAN"))
				    {
				    	if(n.getStringValue("value").equals("1"))
				    	 values=values+" "+"true";
				    	else
				    	 values=values+" "+"false"; 	
				    }
				    else 
				    if(fType.equalsIgnoreCase("SELECTFIELD"))  // User choice No Store selected
				    {
				    	// The "EMPTY" choice means no store is selected and is written as a bare
				    	// null.
				    	if(n.getStringValue("value").equalsIgnoreCase("EMPTY"))  
				    	 values=values+"null";
				    	else
				    	 values=values+sqlValue(apice,n.getStringValue("value"));
				    	
				    }
				    else   // Value is already formatted for the DB
				    {
				       // quotes inside the value are doubled so they stay inside the SQL literal
				       values=values+sqlValue(apice,n.getStringValue("value"));
				    }		
					
				// A column name with anything but letters, digits or underscores ends the call
				// with -1 before any SQL runs.
				if(!n.getStringValue("dbField").matches("[A-Za-z0-9_]+")) return rc;
				if(dbField.length()>0)  dbField=dbField+",";
				dbField  =dbField+n.getStringValue("dbField");
			  }

			  MainElvis.logger.info("Db field  "+ dbField);
			  
			  String query    =null;
		      String q_result =null;
		      String operator =null;  //Display the operator recorded
		      
				// A password error stops here before any SQL runs, and the caller receives -2.
				if(error>0) {
					ws.errorManager.exec("PASSWORD",error+"",ws);
					return -2;
				}

		      // An update assigns the whole column list as a tuple to the row loaded by loadUser.
		      if(this.isUpdate)
		 	   query= "update system.users set ("+dbField+") = ("+values+") where n0_operator_no = "+userArray[indexToUpdate].opid+"";
		      else
			 	query= new String("insert into system.users ( "+dbField+" ) "+ "values ("+values+")");
		    
		      // Pairs each column with its value by position to build a display name from sz_name
		      // and sz_fname, quotes included ('Ann' 'Lee'). The loop stops at sz_fname, so
		      // sz_name counts only if it comes first.
		      String fieldArray[]=dbField.split(",");
		      String valueArray[]=values.split(",");
		     
		      for(int i=0;i<fieldArray.length;i++)
		      {
		    	if (fieldArray[i].equalsIgnoreCase("sz_name")) operator=valueArray[i];
		    	if (fieldArray[i].equalsIgnoreCase("sz_fname"))
		    	{
		    		operator=operator+" "+valueArray[i];
		    		break;
		    	}
		      }
		    
		      // the query holds the password, so only its kind is logged
		      MainElvis.logger.info("EXECUTING: "+(this.isUpdate?"update":"insert")+" on system.users");
		      q_result = SendYB.execute(1001, query,ws);
		      String title  = ws.lh.getMsg(174, 0); 
	    	  String image="notfound.png"; 		    	 
	          String infoLine="Query Result:" + q_result;
	      
		      // rc stays -1 unless the result ends in "DONE".
		      if( q_result!=null && q_result.endsWith("DONE"))
		      {
	            title=operator+" "+ws.lh.getMsg(167, 0);	    	
	            image="congrats.png"; 
	            rc=0;
		      }
		      
		      /* Close the form and refresh the list */
		      ws.jsonFactory.sendJson("GUI","MAINTENANCE_CLOSE",null,null,null,0,ws);
		      // The list is refreshed whatever the outcome; a successful listing replaces
		      // userArray.
		      query=this.getOperatorQuery(ws);
		      this.showOperator(query,false,ws);
		      ws.dialogMsg(title, infoLine,image);
		      // Returns 0 on success, -1 on a failed query or a bad column name, and -2 on a
		      // password error.
		      return rc;
		}		
}
