/*
 * Lists devices to the GUI and builds the SQL that inserts a device or updates an existing one.
 * execute builds the listing query for the operator's logo and a title, and showDevices sends the
 * rows and keeps them in deviceArray. When a record is edited, presentMask fetches the form's
 * field definitions, fills defaults and then, through loadDevices, the selected device's values,
 * and sends the form. addRecord turns the submitted inputs into an insert or an update, depending
 * on the isUpdate flag left by the last presentMask/loadDevices call, then refreshes the list and
 * reports the result. showDevices must have run before an edit, because loadDevices indexes
 * deviceArray.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.List;

import jwebsocket.ParmVal;

/* Device maintenance: lists the devices and lets the operator
 * add or update them
 */
public class DevicesMnt implements MsgConstants
{
	
	// Array of deviceslist
	DeviceId [] deviceArray;	 
	/**
	 * Cleared by presentMask and set by loadDevices; addRecord reads it to choose between update
	 * and insert, so it must describe the last form sent.
	 */
	boolean isUpdate=false;
	int indexToUpdate=-1;
	/**
	 * Only set for operator levels 3 and 4; other levels keep whatever title was set before, or
	 * null.
	 */
	String Title;
	
	public void execute(BaseElvis ws)
	{
	
		String query=DeviceId.query;
		// BBBB becomes the operator's logo id, for example 7, which gives n0_logo_id = 7 in the
		// subquery.
		query=query.replaceAll("BBBB",""+ws.operatorLogIn.getLogo());
		
		if(ws.operatorLogIn.getOperatorLevel()==3){
			 Title="<font color='FF0000'>"+ws.getCompanyDescr(ws.operatorLogIn.getCompany())+"."+ws.getLogoDescr(ws.operatorLogIn.getLogo())+"</font>"+"  Devices";
			 
		}
		// Level 4 adds the store description to the company.logo prefix that level 3 shows.
		if(ws.operatorLogIn.getOperatorLevel()==4){
			 Title="<font color='FF0000'>"+ws.getCompanyDescr(ws.operatorLogIn.getCompany())+"."+ws.getLogoDescr(ws.operatorLogIn.getLogo())+"."+ws.getStoreDescr(ws.operatorLogIn.getStore())+"</font>"+"  Devices";
		 
		}
		
		
		showDevices(query,false,ws);
	}
	
	
	public void showDevices(String query,boolean isSearch,BaseElvis ws)
	{
		if(!isSearch)
		{
			// Searches reuse the listing without sending this prompt again.
			ws.gS.prompt(3,0,"device","ADD_DEL_REPLACE","DEVICE DEFINITION","Device Name","ADD_RECORD_DEVICE",false,false,null,ws);
		}
		MainElvis.logger.info("EXECUTING: "+query);
		
		String q_result=null;
		q_result = SendYB.execute(1003, query,ws);
		// On a failed result it returns before deviceArray is reassigned, so the previous rows
		// stay loaded for loadDevices.
		if(!BaseElvis.isQueryResultOk(q_result)){
			return;
		}
		deviceArray = BaseElvis.gson.fromJson(q_result, DeviceId[].class);

		 
	 	 // Index 0 carries the title and column headings. Device aa is sent below as index aa+1,
	 	 // so the first device is row 1.
	 	 JsonObjectNodeBuilder parm=ws.jsonFactory.BuildParms(new ParmVal("index",0),
		 			   new ParmVal("Title",Title),
		 			   new ParmVal("Label","Device Name"),
		 			   new ParmVal("label1","|"),
		 			   new ParmVal("data1","Device Id"),
		 			   new ParmVal("label2","|"),
		 			   new ParmVal("data2","Device name"),
		 			   new ParmVal("label3","|"),
		 			   new ParmVal("data3","Store Name"),
		 			   new ParmVal("label4","EMPTY"),
		 			   new ParmVal("data4","0"),
		 			   new ParmVal("label5","EMPTY"),
		 			   new ParmVal("data5","0")
		      					   );
		 
		 
		 ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0,ws);
		
		
		for(int aa=0;aa<deviceArray.length;aa++)
		{
			if(deviceArray[aa]==null)
				continue;
			// Null entries are skipped, but the others keep their aa+1 index, so the row numbers
			// still match array positions.
			parm=ws.jsonFactory.BuildParms(new ParmVal("index",aa+1),
					                       new ParmVal("label1","|"),
			                               new ParmVal("data1",deviceArray[aa].deviceid),
			                               new ParmVal("label2","|"),
			                               new ParmVal("data2",deviceArray[aa].descr),
			                               new ParmVal("label3","|"),
			                               new ParmVal("data3",deviceArray[aa].storeid>0 ? ws.getStoreDescr(deviceArray[aa].storeid):"---"),
			                               new ParmVal("label4","EMPTY"),
			                               new ParmVal("data4","0"),
			                               new ParmVal("label5","EMPTY"),
			                               new ParmVal("data5","0")
					              );
			
			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0,ws);
		}
		
	}
	
	   // load the data for displaying  and update
		public  TmpFieldList[]  loadDevices(TmpFieldList [] dArray,int index,BaseElvis ws)
		{
			// Overwrites the values that setMaintDefault filled in, for the fields whose
			// Dbfieldname matches; other fields keep their defaults. index must be a valid
			// position in deviceArray, and a null Dbfieldname makes the String switch throw
			// NullPointerException.
			MainElvis.logger.info("Load the data for display");
			for(int j=0;j<dArray.length;j++)
			{
				String s;
				switch(s=dArray[j].Dbfieldname)
				{
			
				case "n0_device_id" :
				   dArray[j].Val=""+deviceArray[index].deviceid;
			       // The id is read-only, so the key that addRecord uses in its WHERE clause is
			       // the one loaded here.
			       dArray[j].ReadOnly=1;
				   MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].deviceid);	   
				   break;	
				case "sz_description" :
				 dArray[j].Val=deviceArray[index].descr;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].descr);	
				 break;
				case "n0_store_dev_type" :
				 dArray[j].Val=""+deviceArray[index].devicetype;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].devicetype);	  
				 break;
				case "n0_store_id" :
				 dArray[j].Val=""+deviceArray[index].storeid;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].storeid);	   
				 break;
				case "n0_xact_number" :
				 dArray[j].Val=""+deviceArray[index].xact;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].xact);	  
				 break;
	
				case "sz_image" :
				 dArray[j].Val=deviceArray[index].image;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].image);	  
				 break;
				case "sz_jhim_ip":
				 dArray[j].Val=deviceArray[index].szJhimIp;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].szJhimIp);	 
				 break;  	
				case "n0_jhim_port":
				 dArray[j].Val=""+deviceArray[index].n0JhimPort;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].n0JhimPort);	  
				 break;  
				case "n0_journal_index":
				 dArray[j].Val=""+deviceArray[index].journalIndex;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].journalIndex);
				 break;
				case "td_journal":
				 // Always sets the literal text null, whatever timestamp is stored; the log line
				 // shows the stored value.
				 dArray[j].Val="null";
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].jtimestamp);	  
				 break; 
				case "n0_device_number":
				 dArray[j].Val=""+deviceArray[index].devicenumber;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].devicenumber);	  
				 break;  
				case "sz_serial_number":
				 dArray[j].Val=deviceArray[index].szserialnumber;
				 MainElvis.logger.info("Updating "+dArray[j].Dbfieldname+" With "+deviceArray[index].szserialnumber);	 
				 break; 	  
				}
				
			}
			isUpdate=true;
			indexToUpdate=index;
			return dArray;
		}
		
		
		// delete the selected devices 
	public void deleteDevice(boolean dialog,int index,BaseElvis ws)
	{
			
		// not allowed
	ws.dialogMsg(" DEVICE MAINTENANCE ","SORRY: DELETE NOT ALLOWED","notfound.png");
		  
	}
	
		// present the data mask for inserting new data or updating existing one
	public void presentMask(boolean updateExisting,int index,BaseElvis ws)
	{
		    TmpFieldList fArray[]=null;
		    MainElvis.logger.info("Present data entry mask");
		    String query=TmpFieldList.query;
		    // NNNN names the table whose field definitions the query returns.
		    query=query.replaceFirst("NNNN", "devices");
		
	    	MainElvis.logger.info("EXECUTING: "+query);
	    	String q_result=null;
	    	q_result = SendYB.execute(1008, query,ws);
	  	    MainElvis.logger.info("RESULT:"+q_result+"<end>");
	     	if(BaseElvis.isQueryResultOk(q_result)){
	     		fArray = BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);
	     	}   
	     	// fArray stays null when the result is not OK, so the dialog shows the raw result and
	     	// no form is sent.
	     	if(fArray==null){
	     		ws.dialogMsg(" DEVICE MAINTENANCE ","Query Result:"+q_result,"notfound.png");
	     		return;
	     	}
	     	
		    // Resetting here makes a new-record form lead to an insert. Defaults are applied first
		    // so that loadDevices, on an edit, can overwrite them and set isUpdate back to true.
		    isUpdate=false;
		    fArray=setMaintDefault(fArray,ws);
		    
		    if(updateExisting)
			  fArray = loadDevices(fArray,index,ws);
		     
	     	
	     	InitFieldArray initFieldArray=new InitFieldArray();
		    Object[] oo= initFieldArray.exec(updateExisting,"devices",fArray,ws); // labels and input types
		    
		    
		    JsonArrayNodeBuilder pArray=ws.jsonFactory.BuildParmsArray(oo,MainElvis.logger);
		    JsonObjectNodeBuilder parm;
		    
		    // Only the edit form gets a Delete button; both forms confirm through
		    // CMD_DEVICE_MAINT_OK.
		    if(updateExisting)
		    {
		    
		    	  parm=ws.jsonFactory.BuildParms(new ParmVal("Title",Title),
	  	  			   new ParmVal("ConfirmLabel",ws.lh.getMsg(30,0)),
	  	  			   new ParmVal("Callbackconfirm","CMD_DEVICE_MAINT_OK"), 
	  	  			   new ParmVal("DelButton","Delete"),
	  	  			   new ParmVal("DelCallback","DELETE_RECORD_DEVICE"),
	  	  			   new ParmVal("AbortLabel",ws.lh.getMsg(28,0)), 
	  	  			   new ParmVal("Callbackabort","CMD_MAINT_ABORT"),
	  	  			   new ParmVal("Inputs",pArray));
		    }
		    else
			{
		    	  parm=ws.jsonFactory.BuildParms(new ParmVal("Title",Title),
		    			   new ParmVal("ConfirmLabel",ws.lh.getMsg(30,0)),
		    			   new ParmVal("Callbackconfirm","CMD_DEVICE_MAINT_OK"), 
		    			   new ParmVal("AbortLabel",ws.lh.getMsg(28,0)), 
		    			   new ParmVal("Callbackabort","CMD_MAINT_ABORT"),
	  	  			       new ParmVal("Inputs",pArray));
				
				
			}
		    String s=ws.jsonFactory.Build(ws.myName,"GUI","MAINTENANCE" , " ", " ", 0,parm) ; 
			MainElvis.logger.info("SENDING SUPER JSON"+s+"<end>");    
			// Nothing is sent when Build returns null, and a send IOException is only logged.
			if(s!=null)
			 try {
				ws.sendMessageJs(s);
			 } catch (IOException e) 
			 {
				
				MainElvis.logger.logException(e);
			 
			 }
		
		   
	}
	
	
    private static String quoteIdentifier(String name)
	{
		// Wraps the name in double quotes and doubles any embedded ones, so my"col becomes
		// "my""col"; a null name becomes "null" in quotes.
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

    private   TmpFieldList[]  setMaintDefault(TmpFieldList [] dArray, BaseElvis ws)
	{
		
		// n0_device_id gets a display text only, since addRecord drops that column on insert.
		for(int j=0;j<dArray.length;j++)
		{
			String s;
			switch(s=dArray[j].Dbfieldname)
			{
		
			case "n0_device_id" :
			  dArray[j].Val="AUTO INCREMENT";
			  break;	
			case "sz_description" :
			 dArray[j].Val="CASSA CENTRALE";
			 break;
			case "n0_store_dev_type" :
			 dArray[j].Val="POS";
			 break;
			case "n0_store_id" :
			 dArray[j].Val="1000";
			 break;
			case "n0_xact_number" :
			 dArray[j].Val="1";
			 break;

			case "sz_image" :
			 dArray[j].Val="image.png";
			 break;
			case "sz_jhim_ip":
			 dArray[j].Val="0.0.0.0";
			 break;
			case "n0_jhim_port":
			 dArray[j].Val="2004";
			 break;
			case "n0_journal_index":
			 dArray[j].Val="1";
			 break;
			case "td_journal":
			 dArray[j].Val="null";
			 break;
			case "n0_device_number":
			 dArray[j].Val="12345678";
			 break;
			case "sz_serial_number":
			 dArray[j].Val="1234567890";
			 break;	
			 	 
			}
			
		}
		
		return dArray;
	}
	

	/**
	 * Returns 0 when the database reply ends with DONE, -2 on a validation error (no SQL is run
	 * and the form stays open), and -1 otherwise.
	 */
	public int addRecord(JsonNode jsonParmsArray,BaseElvis ws)
	{
		 int rc=-1;
		 List<JsonNode> jsonParms= ws.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
		 String dbField="";
		 String values="";
		 String fType=null;
		 String apice="";
		 int error = 0;
		 String devicetype = null,store = null,qry,val;
		 for(  JsonNode n:jsonParms) 
		 {
			 if(dbField.length()>0)
				 dbField+=",";
			 
			 dbField+=quoteIdentifier(n.getStringValue("dbField"));
			 
			 // The reset empties the whole column list, so it drops only the id column when
			 // n0_device_id is the first input. values is untouched because the continue comes
			 // before any value is appended.
			 if(isUpdate==false)  // on insert the device id is generated by the database
				 if(dbField.length()>0)
				 {
					 if(n.getStringValue("dbField").equals("n0_device_id"))
						 {dbField="";
						  continue;}
				 }
			 
			 fType=n.getStringValue("fieldType");
			 val = n.getStringValue("value");
			 
			
			 // Only TEXTFIELD values are wrapped in single quotes by apice; other types go through
			 // the checks below.
			 if(fType.equalsIgnoreCase("TEXTFIELD"))
				 apice="'";
			 else
			     apice="";
			 
			 // special for IP address make sure the address is valid 
			 if(n.getStringValue("dbField").equals("sz_ip_address") || n.getStringValue("dbField").equals("sz_jhim_ip"))
			 {
				 // A null address skips the rest of the loop, so no value is appended for the
				 // column name already added.
				 if(val == null)
					 continue;
				 MainElvis.logger.info("Checking IP: "+val);
				 if(!BaseElvis.validIP(val))
					 error=1;
			 }
			 if(n.getStringValue("dbField").equals("n0_store_dev_type")){
				  // the type is a numeric id, anything else is not sent to the database
				  if(val != null && val.trim().matches("-?\\d+")){
					  // The type's name is looked up only for a numeric id; the reply is compared
					  // with YELLOWBOX after the loop.
					  qry="SELECT sz_device_name FROM system.store_device_types WHERE n0_store_dev_type="+val.trim();
					  devicetype = SendYB.execute(1009, qry, ws);
				  }
			 }
			 if(n.getStringValue("dbField").equals("n0_store_id")){
				  store = val;
			 }
			 
			 if(values.length()>0)
				 values+=",";
			 
			 // Any value other than "1" becomes false.
			 if(fType.equalsIgnoreCase("BOOLEAN") )
					 {
					  if(n.getStringValue("value").equals("1"))
						  values+=" true";
					  else
						   values+=" false";
					  continue;
					 }
			 
			 // Example: TEXTFIELD O'Neil becomes 'O''Neil'. A non-text value such as POS becomes
			 // 'POS', while 2004 and null stay unquoted. A null Java value concatenates as the
			 // text null.
			 String fieldValue = n.getStringValue("value");
			 // quotes inside text values are doubled so they stay inside the SQL literal
			 if(fieldValue != null && apice.length()>0)
				 fieldValue = fieldValue.replace("'", "''");
			 else if(fieldValue != null && !fieldValue.trim().matches("-?\\d+(\\.\\d+)?") && !"null".equalsIgnoreCase(fieldValue.trim()))
				 fieldValue = "'" + fieldValue.replace("'", "''") + "'";
			 values+=apice+""+fieldValue+apice;
 
			 
		 }
		 BaseElvis.logger.info("-------------------------------------> d:"+devicetype+" s:"+store);
		 // A device may be saved without a store only when the type lookup returned exactly
		 // YELLOWBOX.
		 if(store==null || "null".equalsIgnoreCase(store)){
      	 if(!"YELLOWBOX".equals(devicetype)){
         	  error=2;
      	 }
         }
		 
		 // Error 1 is an invalid IP and error 2 is a missing store; because error 2 is assigned
		 // after the loop, it replaces 1 when both apply.
		 if(error > 0){
			 ws.errorManager.exec("DEVICES",""+error,ws);
			 return -2;  //DO NOT SAVE  Error msg in dialog 
		 }
		 MainElvis.logger.info("Db field  " +dbField);
		 MainElvis.logger.info("Db value  " +values);
		 
    	String q_result=null;
		 String query;
		
	  	if(isUpdate)
	  	{
	  		// The key is the first value in the list, so the device id must be the first input, as
	  		// in "12, 'Till'" giving n0_device_id =12. On update the id is not skipped.
	  		String  []valueArray=values.split(",");
	  		 
	  		query = new String ("update system.devices set ( "+dbField+" ) = "+
		  			"( "+values+") where n0_device_id ="+valueArray[0]);
	  	}
	  	else
	  	{
	  		query = new String ("insert into system.devices ( "+dbField+" ) "+
		  			"values ("+values+")");
	  	}
	  	
    	MainElvis.logger.info(" EXECUTING : "+query);
    	q_result = SendYB.execute(1000, query,ws);
        
    	String title="Device Add error ";
    	String image="notfound.png";
    	String infoLine="Query Result:"+q_result;
    	   // Close Current data dialog
        ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0,ws);
       
        
       // The list is refreshed with the same logo query as execute, whatever the outcome of the
       // write.
       query=DeviceId.query;
       query=query.replaceAll("BBBB",""+ws.operatorLogIn.getLogo());
       
       showDevices(query,false,ws);
		
       // Success is recognised only by the reply ending in DONE; the title text differs for update
       // and insert.
       if(q_result != null && q_result.endsWith("DONE"))
       {  
			if(isUpdate)
				title="Device  "+ws.lh.getMsg(3073,0);
			else
			    title="Device  "+ws.lh.getMsg(167,0);	
    		
			image="congrats.png";
			rc=0;
       }
			
       // Dialog message with result
	   ws.dialogMsg(title,infoLine,image);
	   // rc stays -1 unless the DONE check above passed.
	   return rc;
	
	}
	
}
