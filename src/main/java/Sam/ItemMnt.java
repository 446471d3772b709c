/*
 * Runs the item maintenance screens for one operator session. A search fills itemArray and streams
 * one row per item to the GUI. presentMask builds a data entry form from a field layout query, and
 * addRecord or deleteItem turn the submitted form into an insert, update or delete statement.
 * State is kept in instance fields between GUI callbacks, so calls must come in order: a search
 * before presentMask for an existing row, and presentMask before addRecord or deleteItem.
 * presentMask clears isUpdate, and loadItemData sets it together with indexToUpdate; addRecord
 * uses these to choose update over insert, and deleteItem uses them to find the row. After each
 * write the form is closed, the search prompt is shown again, and a dialog reports success when
 * the result text ends with DONE.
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
import java.util.List;

import jwebsocket.ParmVal;

import peldeTra.BarcodePrice;

public class ItemMnt  implements MsgConstants {
	
    /**
     * Rows from the most recent successful search; loadItemData and deleteItem index into it, so
     * it is null until a search has succeeded.
     */
    BarcodePrice itemArray[] ;
    /**
     * True only after loadItemData filled the form from an existing row; presentMask resets it,
     * and addRecord reads it to pick update or insert.
     */
    boolean isUpdate = false ; 
    /**
     * Position in itemArray of the row shown in the form; it stays -1 until loadItemData runs, and
     * deleteItem relies on it.
     */
    int indexToUpdate = -1 ;
    String Title ;
    int level;
    int store;
	
	/**
	 * Entry point: remembers the operator's store and opens the search prompt without running a
	 * query.
	 */
	public void execute (BaseElvis ws) {
	      store = ws.operatorLogIn.getStore() ;
	      
		showItems("", false, ws) ;
	}
	
	
	
	/**
	 * With isSearch false it only sends the prompt whose callbacks lead back here. With isSearch
	 * true it runs the query and sends a header row at index 0 with the column titles Id,
	 * Description and Code. Each item follows at index aa+1, so three results go out as rows 1, 2
	 * and 3.
	 */
	public void showItems(String query, boolean isSearch, BaseElvis ws) {
		level = ws.operatorLogIn.getOperatorLevel() ;
		Title = ws.lh.getMsg(958, 0) ;
	    
		if (!isSearch){
		    // Prompt shown on the first call and again after every add, update or delete.
		    ws.gS.prompt(3, 0,"item", "ADD_DEL_REPLACE", ws.lh.getMsg(958, 0),"Item", "ADD_RECORD_ITEM", false, false, null, ws);
		}	
		else 
		{
			MainElvis.logger.info("EXECUTING " + query);
			String q_result =null ;
			q_result = SendYB.execute (1003, query, ws);		
			// On a failed result nothing is sent and itemArray keeps the rows from the previous
			// search.
			if (BaseElvis.isQueryResultOk(q_result)) {
				// convert json to an array of objects.
				itemArray = BaseElvis.gson.fromJson(q_result,BarcodePrice[].class) ;				
			
				// Columns 4 and 5 are sent as EMPTY with data 0 in the header and in every row, so
				// the GUI only fills three columns.
				JsonObjectNodeBuilder parm  = ws.jsonFactory.BuildParms(
						       new ParmVal("index",0), 
						       new ParmVal("Title",Title),  
						       new ParmVal("Label", "Item"), 
					           new ParmVal("label1", "|"), 
					           new ParmVal("data1", "Id"), 
					           new ParmVal("label2","|"),
					           new ParmVal("data2","Description"),
					           new ParmVal("label3","|"),
					           new ParmVal("data3","Code"),
					           new ParmVal("label4","EMPTY"),
					           new ParmVal("data4","0"),
					           new ParmVal("label5","EMPTY"),
					           new ParmVal("data5","0")) ;
			   	
				ws.jsonFactory.sendJson ("GUI", "SEARCH_UPDATE", parm,null,null,0, ws);
					    
				for (int aa=0; aa < itemArray.length; aa++) 
				{
					BarcodePrice item = itemArray[aa];
				 	parm  = ws.jsonFactory.BuildParms(new ParmVal("index",aa+1),  
       			        new ParmVal("label1","|"),
    			        new ParmVal("data1",item.n0_id),
	                   	new ParmVal("label2","|"),
	                    new ParmVal("data2",item.descr),
                        new ParmVal("label3","|"),
      			        new ParmVal("data3",item.code),
                        new ParmVal("label4","EMPTY"),
                        new ParmVal("data4","0"),
                        new ParmVal("label5","EMPTY"),
                        new ParmVal("data5","0")) ;
					ws.jsonFactory.sendJson ("GUI", "SEARCH_UPDATE", parm,null,null,0, ws);  
				} // for each row. 
			} // if query OK. 
		} // if 
	}
	

	/**
	 * Copies the fields of itemArray[index] into the matching form entries by database column
	 * name, turning numbers and flags into strings with "" +. Entries that match no case keep the
	 * default set by setMaintDefault and log a warning. It needs a prior search and an index
	 * inside itemArray. It also marks the form as an update of that row, which addRecord and
	 * deleteItem later depend on.
	 */
	private TmpFieldList[] loadItemData(TmpFieldList[] cArray, int index, BaseElvis ws) {
		// fill all the data in the array... 
		MainElvis.logger.info("Load the data for display");
		for (int j=0; j < cArray.length; j++)
		{
			switch (cArray[j].Dbfieldname) {
			case "n0_id" :
			    cArray[j].Val = ""+ itemArray[index].n0_id ;
 			    MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " +  itemArray[index].n0_id) ;
			    break;			
			case "code" :
			    cArray[j].Val = itemArray[index].code ;
 			    MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " +  itemArray[index].code) ;
		       break;			
		    case "descr" :
			    cArray[j].Val = itemArray[index].descr ;
 			    MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " +  itemArray[index].descr) ;
			    break;			    
		    case "qty" :
			    cArray[j].Val = ""+itemArray[index].qty ;
 			    MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " +  itemArray[index].qty) ;
			    break;			    			
		    case "cart" :
			    cArray[j].Val = ""+itemArray[index].cart ;
 			    MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " +  itemArray[index].cart) ;
			    break;			    
		    case "price" :
			    cArray[j].Val = ""+itemArray[index].price ;
 			    MainElvis.logger.info("Updating " + cArray[j].Dbfieldname + " With " +  itemArray[index].price) ;
			    break;			    	
		    case "vat" :
			   cArray[j].Val = ""+itemArray[index].vat ; 
			   MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].vat) ;
			   break;
		    case "dept" :
				   cArray[j].Val = itemArray[index].dept ;
				   MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].dept) ;
				   break;
			case "origprice" :
				   cArray[j].Val = ""+itemArray[index].origprice ;
				   MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].origprice) ;
				   break;
			case "discount" :
				   cArray[j].Val = ""+itemArray[index].discount ;
				   MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].discount) ;
				   break;
			case "b_skipweight":
				  cArray[j].Val = ""+itemArray[index].b_skipweight ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].b_skipweight) ;
				  break;
			case "refund" :
				  cArray[j].Val = ""+itemArray[index].refund ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].refund) ;
				  break;
			case "voided" :
				  cArray[j].Val = ""+itemArray[index].voided ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].voided) ;
				  break;
			case "n0_tolerance_minus" :
				  cArray[j].Val = ""+itemArray[index].n0_tolerance_minus ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].n0_tolerance_minus) ;
				  break;
			case "n0_tolerance_plus" :
				  cArray[j].Val = ""+itemArray[index].n0_tolerance_plus ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].n0_tolerance_plus) ;
				  break;
			case "n0_store_id" :
				  cArray[j].Val = ""+itemArray[index].n0_store_id ;
				  // The store id of an existing item is shown but locked for editing.
				  cArray[j].ReadOnly = 1 ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].n0_store_id) ;
				  break;
			case "from_date" :
				  cArray[j].Val = itemArray[index].from_date ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ itemArray[index].from_date) ;
				  break;
			case "to_date" :
				  cArray[j].Val = itemArray[index].to_date ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ itemArray[index].to_date) ;
				  break;
			case "weightflg" :
				  cArray[j].Val = ""+itemArray[index].weightflg ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].weightflg) ;
				  break;
			case "discountable" :
				  cArray[j].Val = ""+itemArray[index].discountable ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].discountable) ;
				  break;
			case "n0_tare" :
				  cArray[j].Val = ""+itemArray[index].n0_tare ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].n0_tare) ;
				  break;
			case "pricereq" :
				  cArray[j].Val = ""+itemArray[index].pricereq ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].pricereq) ;
				  break;
			case "exclude_bolloni" :
				  cArray[j].Val = ""+itemArray[index].exclude_bolloni ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].exclude_bolloni) ;
				  break;
			case "n0reasoncode" :
				  cArray[j].Val = ""+itemArray[index].n0reasoncode ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ ""+itemArray[index].n0reasoncode) ;
				  break;
			case "vatcode" :
				  cArray[j].Val = itemArray[index].vatcode ;
				  MainElvis.logger.info("Updating " +cArray[j].Dbfieldname+" With "+ itemArray[index].vatcode) ;
				  break;
			default :
			    MainElvis.logger.warning(cArray[j].Dbfieldname + " not found");	
		    }
		    	
		 }// for 
		 
		 // Set here rather than in presentMask, so only a form filled from an existing row turns
		 // the next save into an update.
		 isUpdate = true ;
		 indexToUpdate = index;
		 return cArray ;
	}

	/**
	 * Deletes the row last loaded into the form and then reports the outcome. If the operator
	 * declines the confirmation, it returns before any query is built.
	 */
	public void deleteItem(BaseElvis ws) {
		// send the command to delete 
		 String szQuery = BarcodePrice.queryDelete ;
		 String q_result = null;
		 int index = indexToUpdate ;
		 // delete indexToUpdate 
		 if (!ws.AreYouSure(ws.lh.getMsg(165, 0)+" "+ws.lh.getMsg(870, 0),ws.lh.getMsg(37, 0)))
             return ;
		 
		 int itemId =itemArray[index].n0_id;
		 
		 // The item id replaces the first :<itemId> placeholder in the stored delete statement.
		 szQuery = szQuery.replaceFirst(":<itemId>",""+itemId);
		 //execute  
		 q_result = SendYB.execute(1001,szQuery,ws);
		 MainElvis.logger.info("Result "+ q_result);
		      // The form is closed and the prompt reopened whether or not the delete worked; only
		      // the dialog title and image differ.
		      ws.jsonFactory.sendJson ("GUI", "MAINTENANCE_CLOSE", null,null,null,0, ws);
		      showItems("",false, ws);
		      String title = ws.lh.getMsg(165, 0)+" "+ws.lh.getMsg(871, 0)+" "+itemId;
		      String image="notfound.png";
		      // A null result, or one not ending in DONE, is reported as a failure with the raw
		      // result text shown in the dialog.
		      if (q_result != null && q_result.endsWith("DONE"))
		      {
		    	  title = ws.lh.getMsg(870, 0)+" "+itemId+" "+ws.lh.getMsg(3071, 0);
		    	  image="congrats.png";
		    	  MainElvis.logger.info("Result OK");
		      }
		      else
		      {
		    	  MainElvis.logger.info("Result KO!!!!");
		      }		      
              ws.dialogMsg(title, ws.lh.getMsg(50035, 0) +q_result,image);
	}
	
	   /**
	    * Builds and sends the maintenance form. It first loads the field layout by substituting
	    * item for NNNN in TmpFieldList.query. If that query fails it returns without sending
	    * anything and without touching isUpdate. Defaults are always applied first, so fields that
	    * loadItemData skips still carry a value.
	    */
	   public void presentMask(boolean updateExisting, int index,BaseElvis ws ) {
		      JsonArrayNodeBuilder pArray ;
		      TmpFieldList fArray[] = null ;
		      
		      MainElvis.logger.info("Present data entry mask");
		      String query = TmpFieldList.query ;
		      query = query.replaceFirst("NNNN", "item");
		      MainElvis.logger.info("EXECUTING: "+ query);
		       String q_result =null ;
			   q_result = SendYB.execute (1003, query, ws);
			   MainElvis.logger.info("RESULT: "+q_result + "<end>");
			   if (BaseElvis.isQueryResultOk(q_result)) { 
				  fArray =  BaseElvis.gson.fromJson(q_result,TmpFieldList[].class) ;
			   }
			   else
				  return ;
			   // Reset before any loading, so a new-record form never inherits update mode from an
			   // earlier edit.
			   isUpdate=false;
	
			   fArray = setMaintDefault(fArray,  ws);
			   if (updateExisting)
			   {
				   fArray = loadItemData(fArray,index, ws);
			   }
			   InitFieldArray p = new InitFieldArray() ;
               Object fieldObjects [] = p.exec(updateExisting, "stores",  fArray, ws);
			   pArray = ws.jsonFactory.BuildParmsArray(fieldObjects,MainElvis.logger);
			   
			   JsonObjectNodeBuilder parm = null;
			   // Only the edit form gets a delete button, whose callback leads to deleteItem.
			   if (updateExisting)
			   {
				   parm = ws.jsonFactory.BuildParms(new ParmVal("Title", Title), 
						       new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
						       new ParmVal("Callbackconfirm", "CMD_ITEM_MAINT_OK"), 
						       new ParmVal("DelButton",ws.lh.getMsg(3197, 0)), 
						       new ParmVal("DelCallback", "DELETE_RECORD_ITEM"), 
						       new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)), 
						       new ParmVal("Callbackabort", "CMD_MAINT_ABORT"), 
						       new ParmVal("Inputs", pArray));	
			   }
			   else
			   {
			       parm = ws.jsonFactory.BuildParms(new ParmVal("Title", Title), 
	       			       new ParmVal("ConfirmLabel",ws.lh.getMsg(30, 0)),
	       			       new ParmVal("Callbackconfirm", "CMD_ITEM_MAINT_OK"), 
			               new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)), 
		       		       new ParmVal("Callbackabort", "CMD_MAINT_ABORT"), 
		       		    new ParmVal("Inputs", pArray));	
			   }

			   String superJson = ws.jsonFactory.Build(ws.myName, "GUI","MAINTENANCE", " ", " ", 0,  parm);
			     
			   MainElvis.logger.info("SENDING SUPER JSON" +superJson + "<end>");
			   // An IOException while sending is only logged; the caller gets no signal.
			   if (superJson != null)
			   {
					try {
						ws.sendMessageJs(superJson);
					} catch (IOException e) {
						MainElvis.logger.logException(e);
					}
			   }
	     }
	
	   /**
	    * Fills each known column with the initial value for a new item. The id shows AUTO
	    * INCREMENT because addRecord leaves it out on insert, and the store comes from the
	    * logged-in operator. Columns not listed keep whatever Val the layout query returned.
	    */
	   private  TmpFieldList[] setMaintDefault(TmpFieldList[] fArray,BaseElvis ws) {
		   
		for (int i=0; i < fArray.length; i++)
		{
			switch (fArray[i].Dbfieldname) {
			case "n0_id" :
		      fArray[i].Val = "AUTO INCREMENT";
		      break;
	        case "code" :
			  fArray[i].Val = "";
		      break;
	        case "descr" :
			  fArray[i].Val = "Descr.";
		      break;			    
	        case "qty" :
			  fArray[i].Val = "1";
		      break;	
	        case "vatcode" :
			  fArray[i].Val = "N";
		      break;	
			case "cart" :
			  fArray[i].Val = "";
		      break;			    
			case "price" :
			  fArray[i].Val = "100";
		      break;			    	
			case "vat" :
			  fArray[i].Val = "2200" ; 
			  break;
			case "dept" :
			  fArray[i].Val = "0" ;
			  break;
			case "n0_store_id" :
				  fArray[i].Val = ""+ ws.operatorLogIn.getStore();
				  break;	
			case "origprice" :
				  fArray[i].Val = "0";
				  break;
			case "discount" :
				  fArray[i].Val = "0";
				  break;
			case "refund" :
				  fArray[i].Val = "0";
				  break;
			case "voided" :
				  fArray[i].Val = "0";
				  break;
			case "weightflg" :
				  fArray[i].Val = "0";
				  break;
			case "discountable" :
				  fArray[i].Val = "0";
				  break;
			case "pricereq" :
				  fArray[i].Val = "0";
				  break;
			case "exclude_bolloni" :
				  fArray[i].Val = "false";
				  break;
			case "n0reasoncode" :
				  fArray[i].Val = "0";
				  break;
			case "from_date" :
				  fArray[i].Val = "2017-01-01";
				  break;
		   case "to_date" :
				  fArray[i].Val = "2099-12-31";
				  break;
			default :
			   break;
		 }// switch
		} // for each field.
	return fArray ;			
}


/**
 * Builds a column list and a matching value list from the InputData entries, runs an update or
 * insert, and returns 0 on a DONE result or -1 otherwise. For an insert with n0_id, code as
 * TEXTFIELD holding A'B, and price holding 150, the id is dropped, dbField becomes code,price and
 * values becomes 'A''B',150.
 */
public int addRecord(JsonNode jsonParmsArray, BaseElvis ws) {
	// recuperate all the fields to build up an insert or update query for the DB. 
	
		int rc = -1 ;
		List<JsonNode> jsonParms  ;
		jsonParms = ws.jsonFactory.getParmArrayList("InputData",jsonParmsArray);
		// foreach field in the list create the comma-separated db field and value. 	
		String dbField = "";
		String values = ""; 
		String fType = null, apice="";
		for (JsonNode n : jsonParms) {
		        // Any field name that is not a plain identifier aborts the whole save with -1
		        // before a query is built or sent.
		        if (!isColumnName(n.getStringValue("dbField"))) {
		        	MainElvis.logger.warning("Invalid field name " + n.getStringValue("dbField"));
		        	return rc ;
		        }
		        //used to delete the , at the beginning of the string..., 
                if (dbField.length()>0)
                      dbField = dbField +",";
	    		dbField = dbField + n.getStringValue("dbField") ;
				
                // on insert the id field is left out
                if (!isUpdate && dbField.length()> 0 && 
                		n.getStringValue("dbField").equals("n0_id")) 
                {
                	// On insert the id just appended is cut off again, together with the comma
                	// before it, so the id column never reaches the insert.
                	dbField = dbField.substring(0, dbField.length() - "n0_id".length());
                	if (dbField.endsWith(","))
                		dbField = dbField.substring(0, dbField.length() - 1);
                }
                else 
                {
		    		fType = n.getStringValue("fieldType");
		    		// Text and timestamp fields are quoted; every other type is written bare or
		    		// passed through sqlLiteral.
		    		if (fType.equalsIgnoreCase("TEXTFIELD") || fType.equalsIgnoreCase("DTTIMESTAMP"))
		     		   apice="'"; 
		    		else
		    	       apice="" ;
		    	
		     		//used to delete the , at the beginning of the string..., 
		            if (values.length()>0)
		                  values = values +",";								
					
		    		// Boolean fields become true only for the value 1; any other value, including
		    		// true, becomes false.
		    		if (fType.equalsIgnoreCase("BOOLEAN"))
		    		{
		   			 if (n.getStringValue("value").equals("1"))
		    			 values = values + " true" ;
		   			 else
		   				 values = values + " false" ;
		    			
		    		}
		    		else // a missing store id is stored as 0
		              if (n.getStringValue("dbField").equals("n0_store_id") && n.getStringValue("value").equals("null") ) 
						   values = values +apice+"0"+apice;
		              else
		              {
		            	   String value = n.getStringValue("value");
		            	   // quoted values get their quotes doubled
		            	   if (apice.length() > 0)
		            	   {
		            		   value = value.replace("'", "''");
		            		   values = values +apice+ value+apice;
		            	   }
		            	   else
		            		   values = values + sqlLiteral(value);
		              }
		        }// db field != id in INSERT
        }// for each parm.
		
		MainElvis.logger.info("Db field  "+dbField);
		MainElvis.logger.info("Db value  "+values);
		
		// execute the query . 
		String q_result =null ;
		
        String query ;
        // The where clause takes the text before the first comma in values. The id field must
        // therefore come first in InputData for an update to target the right row.
        if (isUpdate){
        	String valueArray[] =  values.split(",");
        query = 
        		new String("update elvispos.barcode_price_new set ( "+ dbField + " ) = "+
          "( "+values + ") where n0_id ="+valueArray[0] ) ;
        
        }
        else {
        	 query = 
             		new String("insert into elvispos.barcode_price_new  ( "+ dbField + " ) "+
                       "values ("+values + ")" ) ;
        }	
       MainElvis.logger.info(" EXECUTING : "+ query);       
	   q_result = SendYB.execute (1001,query, ws);
	   String title ="Item add error ";
	   String image="notfound.png";
       String infoLine ="Query Result:"+q_result;
       // As in deleteItem, the form is closed and the prompt reopened before the outcome is known
       // to the operator.
       ws.jsonFactory.sendJson ("GUI", "MAINTENANCE_CLOSE", null,null,null,0, ws);
       showItems("",false, ws);
	   if (q_result != null && q_result.endsWith("DONE")) {		
	         if (isUpdate )
			       title =ws.lh.getMsg(51602, 0) +" "+ws.lh.getMsg(3073, 0);
	         else
	        	   title =ws.lh.getMsg(51602, 0)+" "+ws.lh.getMsg(167, 0);
	     	 image="congrats.png";
	     	 rc = 0 ;
	   }// if
	   ws.dialogMsg(title, infoLine,image);
	   
	 return rc ;  
     }   

	/**
	 * Accepts a letter or underscore followed by letters, digits or underscores; null is rejected.
	 */
	private static boolean isColumnName(String name) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	/**
	 * Numbers such as -12.5 and the word null pass through unquoted. Anything else, for example
	 * 12a or 1e5, is wrapped in single quotes with inner quotes doubled.
	 */
	private static String sqlLiteral(String value) {
		if (value == null)
			return "null";
		if (value.matches("-?[0-9]+(\\.[0-9]+)?") || value.equalsIgnoreCase("null"))
			return value;
		return "'" + value.replace("'", "''") + "'";
	}
	
	
}
