/*
 * Drives the restaurant (comanda) screens of one POS session by exchanging JSON GUI messages
 * through the Sam_2 session it is built with. A table is chosen through a chain of GUI callbacks:
 * askTable prompts for it, askSeats checks it against other sessions in the same store, and
 * sellSeats sells one seat item per guest and stores the room-table key. createComanda and
 * checkPendingComanda then log and resume the order under that key. Menus, tables, kitchen
 * printers and item variants come from SQL text whose placeholders are filled in and run through
 * SendYB. The rest of the class builds virtual keyboards, moves cart lines across the course
 * separator and keeps the keyboard's typed text in vkdisplay and vkosd.
 */
package Sam;

import Iorb.Defines;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.GenericSearch;
import zenvifen.LoadPropFromDb;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.XactNumber;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

import json.JsonMessage;

import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;
import jwebsocket.WsServer;

import peldeTra.AskLunchRoom;
import peldeTra.AssignedJhimToDevice;
import peldeTra.GParms;
import peldeTra.ItemUnitDescrAndDecimals;
import peldeTra.KeybDef;
import peldeTra.KeybPosition;
import peldeTra.LunchRoom;
import peldeTra.RestaurantItemsData;
import peldeTra.RestaurantMenu;
import peldeTra.TableStatus;
import peldeTra.Tables;
import peldeTra.Variants;
import peldeTra.VirtualKeybOsd;
import peldeTra.VirtualKeyboard;

/**
 * Each instance serves one session and reads and writes that session's cart, selected table and
 * room-table key; only the item-code fields that are static are shared across instances.
 */
public class RestaurantGuiHandler implements MsgConstants, Defines {
	
	
	/**
	 * The owning session; GUI messages, localized texts, cart access and query execution all go
	 * through it.
	 */
	Sam_2 ws;
	
	/**
	 * Text typed so far on the numeric keypad; null once the keyboard closes, and updateOsdVK
	 * treats null as empty before appending.
	 */
	private String vkdisplay = null;
	
	// Restaurant Table, coperto etc. management
	
	private String szNumSeats = null;
 	/**
 	 * Not changed anywhere in this class, so sellSeats always builds keys in the 1000s; for
 	 * example, table 12 becomes 1012.
 	 */
 	private String szLunchRoom = "1"; // default lunch room
	
	/**
	 * Static, so a config load by any handler changes the seat code used by every handler;
	 * sellSeats sells this code once per guest.
	 */
	private static String szSeatItemCode = "84050014"; // seat (coperto) item code
	/**
	 * loadComandaConfig does not set this code; it is only returned by its getter.
	 */
	private String szCopertoCode = "8405001" ;
	
	// Convention Code
	private String szConventionCode = "84050731" ;
	
	// Staff Discount Code
	private String szEmplDiscCode = "84051608" ;
	
	// Voucher Discount Code
	private String szVoucherDiscount = "85100008" ;

	// Catering Tray Code
	private String szCateringTray = "85100022" ;
	
	
	// Comanda application with RT layout
	private boolean bComandaWithRTLayout = true;
	
	// The combined sell category can be reset at run time
	// by reading a property
	private static int combinedSellCategory = 4;
	
	/**
	 * Set by selectVariant and cleared only by closeVirtualKeyboard; while it is true, further
	 * selectVariant calls are ignored.
	 */
	private boolean bVkIsOpened = false; 
	/**
	 * Payload of SET_KBD_OSD messages; resetOsdValue swaps in a fresh instance.
	 */
	private VirtualKeybOsd vkosd = new VirtualKeybOsd();

	
	/**
	 * Ids collected by sendMenu2GUI. The list is cleared in the constructor but not between calls,
	 * so a second sendMenu2GUI appends the same ids again.
	 */
	public ArrayList<Integer>	definedMenus = new ArrayList<Integer>(); 
	
	// indexes in JSON structure for JSON data
	private String newSuffix = "_new";
	private String menuCode  = "n0_menu_descr_id";
	private String item      = "sz_item_code"; 
	private String n0ItemCode= "";	
	/**
	 * Filled by askForFixedVariant and read by handleFixedVariant, which maps each selected
	 * 1-based line id to index id-1 here, so the ask call must come first.
	 */
	private Variants[] variantsData ;
	
	
	/**
	 * Only device types 17, 18 and 22 load the comanda configuration; every other device keeps the
	 * field defaults set above.
	 */
	public RestaurantGuiHandler(Sam_2 ws)	{
		
		this.ws = ws;
		
		// Let's see what device we are running on. We load the comanda configuration accordingly
		definedMenus.clear();
		if (ws.getDeviceType() == 17 || ws.getDeviceType() == 18 || ws.getDeviceType() == 22 ){
			loadComandaConfig();
		}
	}
	
	public String 	getSzCateringTray()	{
		return szCateringTray;
	}
	
	public String 	getSzSeatItemCode()	{
		return szSeatItemCode;
	}
	
	public String 	getSzConventionCode()	{
		return szConventionCode;
	}
	
	public String 	getSzEmplDiscCode()	{
		return szEmplDiscCode;
	}
	
	public String 	getSzCopertoCode()	{
		return szCopertoCode;
	}
	
	public String 	getSzVoucherDiscount()	{
		return szVoucherDiscount;
	}

	/**
	 * Either the default 4 or the value of the combinedSellCategory property after a file load.
	 */
	public int 	getCombinedSellCategory()	{
		return combinedSellCategory;
	}
	
	public boolean isbComandaWithRTLayout() {
		return bComandaWithRTLayout;
	}
	
	/** 
	 * Is the table already in use?
	 */
	public boolean tableIsBusy() {
		String otherTable;
		boolean retVal = false;
		
		BaseElvis		otherElvis = null;
		// Set by askSeats before this call. If it is null no table matches, because
		// equalsIgnoreCase(null) returns false.
		String  myTable  = ws.getSzSelectedTable();
		String  myName   = ws.getName();		       
        
		BaseElvis.logger.info("Verify Table is not busy...");
		// now, loop on all pending carts
		for (Map.Entry<JettyWebSocket, MainElvis> pair : WsServer.MainElvisTable.entrySet()) {
		      // Walks every open session in the global WsServer table, including this one; the
		      // cast assumes each stored value is a BaseElvis.
		      otherElvis = (BaseElvis) pair.getValue();
		      otherTable = otherElvis.getSzSelectedTable();
		      String otherName 	= otherElvis.getName();
		      		      
		      BaseElvis.logger.fine("GetSelectedTable: " +otherName+ " * table in use = " + otherTable + 
					" be opid = " +  otherName + " ws opid = " + myName ); 
		      // same store only
		      if (otherElvis.Store_id == ws.Store_id) {
		    // Sessions are told apart by operator name ignoring case, so another session logged in
		    // under the same name is skipped just like this one.
		    if (!myName.equalsIgnoreCase(otherName)) // skip my own session
		      {
		    	BaseElvis.logger.fine("Comparing table " + otherTable + " with my table " + myTable);	  
		    	  // A session with no table selected never makes the table busy.
		    	  if (otherTable != null) {
		    		if (otherTable.equalsIgnoreCase(myTable)) {
			    		   // Stops at the first match. The result is true only when a differently
			    		   // named session in the same store holds the same table text.
			    		   retVal = true;
			    		   break;
		    		}   	
		    	  } 
		    	 	    	 
		      } // NOT EQUALS	  	  	   
		     } // same store 
		   }
		 return retVal;
	  }
	
	/**
	 * Tries the database first through LoadPropFromDb and falls back to
	 * elvispos/comanda.properties. If any step of reading the file fails, it logs and returns,
	 * leaving the fields unchanged.
	 */
	private void loadComandaConfig() {
				
				Properties props = new Properties();
				InputStream in = null;
				
				Reader reader = null;

					
				LoadPropFromDb pfdb = new LoadPropFromDb();
					
					// On success the database values go through applyProperties with this class as
					// target, and the file branch below is skipped entirely.
					boolean res = pfdb.LoadProproperties("comanda.properties", "SAM", null, BaseElvis.logger);
				
					if (res) {
							pfdb.applyProperties(RestaurantGuiHandler.class);
					}
					else {
						// A missing file is not an error: the current defaults are logged and
						// kept.
						try {
								in = new FileInputStream("elvispos/comanda.properties");

							} catch (FileNotFoundException ex) {
								BaseElvis.logger.warning("Missing comanda.properties file, using defaults.");
								BaseElvis.logger.config("Default item code for seats (Coperto) is: " 	       + szSeatItemCode);
								BaseElvis.logger.config("Default item code for Convenzione is: " 		       + szConventionCode);
								BaseElvis.logger.config("Default item code for Employee Discount is: " 	   + szEmplDiscCode);
								BaseElvis.logger.config("Default item code for Voucher Discount is: " 	   + szVoucherDiscount);
								BaseElvis.logger.config("Default item code for Catering Tray is: " 	   	   + szCateringTray );
								BaseElvis.logger.config("Default combined category is: " + combinedSellCategory);
								return;
					}
						
					try {
								// Wrapping the stream in a UTF-8 reader makes Properties.load read
								// UTF-8 text instead of the ISO-8859-1 it assumes for a raw
								// InputStream.
								reader = new InputStreamReader(in, "UTF-8");				
					} catch (IOException ex) {								
							try {
										in.close();
							} catch (IOException e1) {
									BaseElvis.logger.logException(e1);
							}
							BaseElvis.logger.logException(ex);
						return;
					}
								
						try {
							// On a load error both streams are closed and no field is changed.
							props.load(reader); 	  	
						 } catch (IOException ex) {				  
							 try {
									in.close();
									reader.close();
							 } catch (IOException e1) {
									BaseElvis.logger.logException(e1);
								}
							 System.out.println(ex.toString());
							 return;
					  } // load error
					// The streams can be closed before the values are applied, because props
					// already holds everything in memory.
					try {
							in.close();
							reader.close();
					 } catch (IOException e1) {
							
							BaseElvis.logger.logException(e1);
						}
				
	  
				 
				 // Each key falls back to the same literal as its field default, so a key absent
				 // from the file restores the built-in code.
				 szSeatItemCode = props.getProperty("seatItemCode", "84050014");
				 BaseElvis.logger.config("New item code for seats (Coperto) is: " + szSeatItemCode);
				 szConventionCode = props.getProperty("codiceConvenzione", "84050731");
				 BaseElvis.logger.config("New item code for Convenzione is: " 	+ szConventionCode);
				 szEmplDiscCode = props.getProperty("codiceScontoDip", "84051608");
				 BaseElvis.logger.config("New item code for Employee Discount is: " 	+ szEmplDiscCode);
				 szVoucherDiscount = props.getProperty("codiceScontoVoucher", "85100008");
				 BaseElvis.logger.config("New code for Customer Voucher Discount is: " 	+ szVoucherDiscount);
				 szCateringTray = props.getProperty("codiceVassoioRistorazione", "85100022");
				 BaseElvis.logger.config("New code for Catering Tray is: " 	+ szCateringTray);
				 
				 
				 // reset, at run time, the combined sell category
				 // by reading a property
				 try {
					 // A non-numeric value such as "four" falls back to 4 instead of aborting the
					 // rest of the load.
					 combinedSellCategory = Integer.parseInt(props.getProperty("combinedSellCategory", "4"));
					 BaseElvis.logger.config("New combinedSellCategory is: " 	+ combinedSellCategory);
				 } catch (NumberFormatException e) {
					combinedSellCategory = 4;
				 }
				 
				// Comanda application with RT layout
				 try {
					// Boolean.parseBoolean returns true only for "true" in any letter case; any
					// other text, for example "yes", yields false.
					bComandaWithRTLayout = Boolean.parseBoolean(props.getProperty("comandaWithRTLayout", "true"));
					BaseElvis.logger.config("Comanda RT layout is: "  + bComandaWithRTLayout);
				 } catch (Exception e) {
					bComandaWithRTLayout = true;
				 }
		}
		}
	
	// lunch rooms are not loaded: always returns null
	private LunchRoom [] loadLunchRooms() {
		
		LunchRoom [] lunchRoomArray = null;
		
		return lunchRoomArray;
	}
	
	/**
	 * Ask table number to the operator
	 * @param addInfo
	 */
	public void askTable(String addInfo) {
		JsonObjectNodeBuilder parm = null;
		
		// reset selected table
    	ws.setSzSelectedTable(null);
    	
		// Numeric prompt of 1 to 3 digits. The GUI answers with callback CMD_ASK_SEATS on confirm
		// and SET_TABLES on abort, and addInfo is shown as extra text, such as the retry message
		// built by askSeats.
		parm = ws.jsonFactory.BuildParms
				(new ParmVal("Title", ws.lh.getMsg(1124, 0)),
				 new ParmVal("Label", ws.lh.getMsg(1125, 0)),
	             new ParmVal("Type", "NUMERIC"),
	             new ParmVal("Mask", "0"),
	             new ParmVal("Minlen", "1"),
	             new ParmVal("Maxlen", "3"),
	             new ParmVal("Default", ""),
	             new ParmVal("AddInfo1", addInfo),
	             new ParmVal("Callbackconfirm", "CMD_ASK_SEATS"),
	             new ParmVal("Callbackabort", "SET_TABLES"));
		
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);				
	}
	
	/**
	 * Ask how many seats (couvert) has been requested for this table 
	 * @param jn
	 */
	public void askSeats (JsonNode jn) {
		JsonObjectNodeBuilder parm;
		
		// Get numeric user input
		// this is the table number
		String szTableSelected  = jn.getStringValue("usrInp");
					  
		// Close data entry dialog for GUI
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
        
		// The table is stored before the busy check because tableIsBusy reads it back from the
		// session.
		ws.setSzSelectedTable(szTableSelected); 

		int tableNumber = -1;

		// When another session holds the table, the message is shown, waitSync runs for
		// GENERIC_INPUT, and only then is the table cleared and the prompt reopened.
		if (tableIsBusy()) {
		   SamMain.logger.info("Open Dialog for table already in use 1");
		   String szMsg = ws.lh.getMsg(1131, 0); 
		   // The localized message is a format string that receives the typed table text.
		   String szInfo = String.format(szMsg, szTableSelected);
           SamMain.logger.info("Open Dialog for table already in use 2");
           ws.dialogMsg(ws.lh.getMsg(1124, 0),  szInfo,  "notfound.png");
           ws.waitSync.execute("GENERIC_INPUT", false);
	       SamMain.logger.info("Open Dialog for table already in use 3");
           ws.setSzSelectedTable(null);
           
           askTable(""); 
           return;
       }
		
		// Input is expected to be digits; a non-numeric string makes Integer.parseInt throw
		// NumberFormatException here.
		if (ws.getSzSelectedTable() != null) {
			tableNumber = Integer.parseInt(ws.getSzSelectedTable());
		}
		
		// Zero is rejected: input "0" gives tableNumber 0, and the table prompt reopens with
		// message 1129 formatted with that number.
		if (tableNumber <= 0) {
			
			// Prompt again for a valid value
            String szAddInfo = ws.lh.getMsg(1129, 0);
			askTable(String.format(szAddInfo, tableNumber));		
			return;
		} 
		
		// Request couvert data
		 parm = ws.jsonFactory.BuildParms
				(new ParmVal("Title", ws.lh.getMsg(1126, 0)),
				 new ParmVal("Label", ws.lh.getMsg(1127, 0)),
	             new ParmVal("Type", "NUMERIC"),
	             new ParmVal("Mask", "0"),
	             new ParmVal("Minlen", "1"),
	             new ParmVal("Maxlen", "2"),
	             new ParmVal("Default", ""),
	             new ParmVal("AddInfo1", ws.lh.getMsg(1128, 0) + " " + ws.getSzSelectedTable() ),
	             new ParmVal("Callbackconfirm", "CMD_SELL_SEATS"),
	             new ParmVal("Callbackabort", "CMD_ASK_TABLE"));
		
		// The seat count takes up to 2 digits. Confirm leads to CMD_SELL_SEATS and abort goes back
		// to CMD_ASK_TABLE.
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);				
	
	}
	
	/**
	* Sell seats requested
	*
	*/
	public void sellSeats(JsonNode jn) {
 		JsonObjectNodeBuilder parm;
		
 		String comandaHeader = null;
 		int numSeats = 0;
 		
		// Get numeric user input
		// this is the number of seats
		 szNumSeats  = jn.getStringValue("usrInp");

		// Close data entry dialog for GUI
		 ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
		 
		 // With null input nothing is sold, but the input dialog has already been closed above.
		 if (szNumSeats != null) {
				 numSeats = Integer.parseInt(szNumSeats);
				 
				 // Accepted range is 1 to 30 although the prompt allows 2 digits; for example "0"
				 // or "45" reopens the seat prompt with message 1130 formatted with the typed
				 // text.
				 if (numSeats <= 0 || numSeats > 30) {
					 // CALL NUMBER OF SEATS AGAIN
					 
					// Value from 1 to 30 expected
					 String szAddInfo = ws.lh.getMsg(1130, 0);
					 szAddInfo = String.format(szAddInfo, szNumSeats);
					 
					 // Request couverts again
					 parm = ws.jsonFactory.BuildParms
								(new ParmVal("Title", ws.lh.getMsg(1126, 0)),
								 new ParmVal("Label", ws.lh.getMsg(1127, 0)),
					             new ParmVal("Type", "NUMERIC"),
					             new ParmVal("Mask", "0"),
					             new ParmVal("Minlen", "1"),
					             new ParmVal("Maxlen", "2"),
					             new ParmVal("Default", ""),
					             new ParmVal("AddInfo1", szAddInfo),
					             new ParmVal("Callbackconfirm", "CMD_SELL_SEATS"),
					             new ParmVal("Callbackabort", "CMD_ASK_TABLE"));
					 
					 ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
					 return;
				 }
				 
			 // The room-table key is room * 1000 + table: room 1 and table 12 give 1012. The table
			 // prompt allows at most 3 digits, so the table part stays below 1000, and
			 // updateTableStatus splits the key back the same way.
			 int roomtable = Integer.parseInt(szLunchRoom) * 1000;
	         roomtable += Integer.parseInt(ws.getSzSelectedTable());
			  
	         // Kept on the session; createComanda later reads it back as the table key for
	         // logging.
	         ws.setObteVanTable( roomtable );
	         
	         // Ask GUI to switch to sale view
	        ws.jsonFactory.sendJson("GUI", "CMD_GO_TO", ws.jsonFactory.BuildParms(
						new ParmVal("view", "SaleView")), null, null, 0, ws);
	 
					
	        SamMain.logger.info("Going to sell " + numSeats + " seat(s)...");
			// The do-while sells one seat item per pass. numSeats is at least 1 here, so 3 seats
			// make three sellItem calls, with numSeats counting down 3, 2, 1.
			do {
				try {
					int itemIdx = ws.sellItem.execute(szSeatItemCode, 1, false, false, false, false, ws);
					SamMain.logger.info("Sold seat item index is " + itemIdx);
						// A -1 index is only logged, and the loop goes on with the next seat.
						if (itemIdx == -1) {
						SamMain.logger.severe("ERROR SELLING SEAT ITEM <" + szSeatItemCode + "> FOR COMANDA APPLICATION");
					} 
				} catch (RemoteException e) {
					// A RemoteException ends the method at once: seats sold so far stay in the
					// cart, and the original transaction and header below are not set.
					SamMain.logger.severe("MISSING SEAT ITEM <" + szSeatItemCode + "> FOR COMANDA APPLICATION");
					return;			
				}
			} while (--numSeats > 0);
			
			// Records the transaction that now holds the seats as the comanda's original
			// transaction.
			ws.T_Manager.setComandaOrigXact(ws.T_Manager.getTransactionNumber());
			
			// For table 12 with 4 seats the header is "T.: 12 Cp.: 4", sent to the GUI as a cart
			// comment.
			comandaHeader = "T.: " + ws.getSzSelectedTable() + " Cp.: " + szNumSeats;
			ws.jsonFactory.sendJson("GUI", "COMMENT", 
						ws.jsonFactory.BuildParms
						(new ParmVal("Val", comandaHeader)), 
						null, null, 0, ws);
		} 	
		
 	}
	
	/**
	 * Fills the room, company, logo and store placeholders of LunchRoom.queryTableArray, first
	 * occurrence only, runs the query and returns the raw JSON. It returns null when
	 * isQueryResultOk rejects the result.
	 */
	private String loadTables(int lunchRoomId) {
		String szQuery       			= LunchRoom.queryTableArray ;
		// set lunch room , company, store
	         szQuery = szQuery.replaceFirst(":<room>", lunchRoomId+ "");
	         szQuery = szQuery.replaceFirst(":<company>", ws.operatorLogIn.getCompany() + "");
	         szQuery = szQuery.replaceFirst(":<logo>", ws.operatorLogIn.getLogo() + "");
	         szQuery = szQuery.replaceFirst(":<store>", ws.operatorLogIn.getStore() + "");
	         
         MainElvis.logger.info("EXECUTING " + szQuery);           
		
         // string result is json Tables[] to be parsed
    	 String q_result = SendYB.execute(1003, szQuery, ws);	
         
    	 if (!BaseElvis.isQueryResultOk(q_result)) {
       	   MainElvis.logger.warning("No Tables defined or SQL Error occurred!");
       	   return null;
    	 }
    	  
		return q_result;
	}
	
	/**
	 * Empties the cart and clears the selected table before sending SET_TABLES with GParms holding
	 * only an AskLunchRoom and no lunch rooms.
	 */
	public void goToAskTable() {
		// Ask GUI to show the table selection
		GParms gParms = new GParms();
		gParms.askLunchRoom = new AskLunchRoom();
    	
    	// remove all items in cart
    	ws.T_Manager.cleanCart(false, false, ws);
    	
    	// reset selected table
    	ws.setSzSelectedTable(null);
    	
    	new JsonMessage("GUI", "SET_TABLES", null, null, null, null, 0, gParms, ws);
		
	}
	/**
	 * Loads the lunch rooms with their tables, sends them in SET_TABLES, then colors each table by
	 * its pending comande. Without rooms it falls back to goToAskTable.
	 */
	public void sendTableList2GUI() {
		GParms gParms = new GParms();
		LunchRoom[] lunchRoomArray = null;		
		
		lunchRoomArray = loadLunchRooms();
		
		if (lunchRoomArray == null) {
        	  // no lunch rooms: ask for the table number
        	  goToAskTable();
        	  return;
		}
		
		// For every lunch room we set its table array
		for (int i=0; i< lunchRoomArray.length; i++) {
			String tables = loadTables(lunchRoomArray[i].n0_id);
			if (tables != null)
			{
				// A room whose table query fails keeps its tableArray unset.
				lunchRoomArray[i].tableArray = BaseElvis.gson.fromJson(tables, Tables[].class);
			}
		}
		
		MainElvis.logger.warning("JSON ACTIVE TABLES " + BaseElvis.gson.toJson(lunchRoomArray));
        
		gParms.lunchRoom = lunchRoomArray;
		
		new JsonMessage("GUI", "SET_TABLES", null, null, null, null, 0, gParms, ws);
		
		// update table colors
		checkTableStatus(lunchRoomArray, ws);
	}
	
	/**
	 * For each table, builds the key room * 1000 + table, so room 2 table 7 is 2007. It then asks
	 * checkComanda for a count and sends grey when the count is 0 and yellow otherwise.
	 */
	private void checkTableStatus(LunchRoom[] lr, BaseElvis ws) {
		int room_table,howMany;
		SuspendResume suspendResume = new SuspendResume();
		for (int roomIdx = 0; roomIdx < lr.length; roomIdx++ )	{
			
			for (int tableIdx = 0; tableIdx < lr[roomIdx].tableArray.length; tableIdx++ ) {
					room_table = (lr[roomIdx].n0_id * 1000) + lr[roomIdx].tableArray[tableIdx].n0_table_id;
					 
					// for every lunchRoom and every table we check the comanda
					
					howMany = suspendResume.checkComanda(room_table, ws);
					
					updateTableStatus(room_table, (howMany == 0) ? "grey" : "yellow");
					 
			}
		}
	}
	
	/**
	 * Runs RestaurantMenu.queryNew for this device id and parses the JSON rows into RestaurantMenu
	 * objects. It returns null when isQueryResultOk rejects the result.
	 */
	private RestaurantMenu[] loadRestaurantMenus(BaseElvis ws) {

		String szResult;
		RestaurantMenu[] rmenu = null;
		
		String szQuery = RestaurantMenu.queryNew;
    	 	
         // set device id
         szQuery = szQuery.replaceAll(":<deviceId>", ws.device_id.deviceid+ "");
         
         // Device type 17 appends a further sort key, which only fits if queryNew ends with its
         // ORDER BY list.
         if (ws.getDeviceType() == 17) {
        	 szQuery += ", sz_descr DESC";
         }
         
         MainElvis.logger.info("EXECUTING " + szQuery);           
		
         szResult = SendYB.execute(1003, szQuery, ws);
         
         if (!BaseElvis.isQueryResultOk(szResult)) {
        	   MainElvis.logger.warning("No Menus defined or SQL Error occurred!");
        	   return null;
         }
         
         rmenu = BaseElvis.gson.fromJson(szResult, RestaurantMenu[].class);
         
		return rmenu;
	}

	/**
	 * Builds and runs the item query for one menu, sold on today's date formatted as yyyy-MM-dd.
	 * It returns the raw JSON, or null when isQueryResultOk rejects it.
	 */
	private String loadMenuItems(int menuId, BaseElvis ws) {

		String szQuery;
		String szResult =null;
		
		szQuery = RestaurantMenu.queryItemsArray_new;
		
		// The sell date is always put in the where clause
		Date date = new Date() ;
		// sql date format
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd"); 
		// format the date using sql format
        String szSellDate = simpleDateformat.format(date);
        
        // set company, store
        
        szQuery = szQuery.replaceFirst(":<company>", ws.operatorLogIn.getCompany() + "");
        szQuery = szQuery.replaceFirst(":<logo>", ws.operatorLogIn.getLogo() + "");
        szQuery = szQuery.replaceFirst(":<store>", ws.operatorLogIn.getStore() + "");
		szQuery = szQuery.replaceFirst(":<n0_store_number>", ws.LookupStore_id + "");
		// replaceAll fills every occurrence of the menu and date placeholders, while replaceFirst
		// fills only the first occurrence of the other placeholders.
		szQuery = szQuery.replaceAll(":<menu>", menuId+ "");
		szQuery = szQuery.replaceAll(":<dt_sell_date>", szSellDate);
		
	 	// As in loadRestaurantMenus, device type 17 adds a sort column that extends the query's
	 	// ORDER BY list.
	 	if (ws.getDeviceType() == 17) {
	 		// order also by short description
			szQuery += ", sz_short_descr";
	 	}
		
		MainElvis.logger.info("EXECUTING " + szQuery);           
		szResult = SendYB.execute(1003, szQuery, ws);
		        		     
        if (!BaseElvis.isQueryResultOk(szResult)) {
        	  MainElvis.logger.warning("No Items defined for menu " + menuId + " or SQL Error occurred!");
        	  return null;
        }
        
		return szResult;
	}
	
	/**
	* Open the connections with the kitchen printers assigned to this device
	* @return "OK" when all printers are connected, null otherwise
	*/
	public String getAssignedKitchenPrinter() {
		 // Looks up the printers assigned to this device and connects each one, keyed by its
		 // crossref id in the session's kprTable.
		 AssignedJhimToDevice[] kprArray = null;
		 String szQuery = AssignedJhimToDevice.query_get_assigned_kprinter;	
		 String szResult;
		 
		 // printers that could not be opened
		 ArrayList<String> offlinePrinters = new ArrayList<String>();
		 
		 // what are the printers assigned to my device?
		 // replace device id
		 szQuery = szQuery.replaceFirst(":<deviceId>", ws.device_id.deviceid+ "");
		 
		 MainElvis.logger.info("EXECUTING " + szQuery);           
			
         szResult = SendYB.execute(1003, szQuery, ws);
         
         if (!BaseElvis.isQueryResultOk(szResult)) {
        	   MainElvis.logger.warning("No assigned kitchen printer(s) or SQL Error occurred!");
        	   // When no assignment is found, the operator is shown messages 1114 and 1121 and the
        	   // method returns null.
        	   ws.dialogMsg(ws.lh.getMsg(1114, 0), ws.lh.getMsg(1121, 0),  "notfound.png");
        	   return null;
         }
         
         // Each row yields a KitchenPrinter stored in kprTable under n0_crossref_id; a second row
         // with the same id replaces the first.
         kprArray = BaseElvis.gson.fromJson(szResult, AssignedJhimToDevice[].class);
         KitchenPrinter kitchenPrinter = null;
         // A failing printer does not stop the loop, so connections to every assigned printer are
         // attempted before any report.
         for (AssignedJhimToDevice jhim : kprArray) {
				try {
					
			    	kitchenPrinter = new KitchenPrinter(jhim.sz_jhim_ip_address, jhim.n0_jhim_ip_port, jhim.n0_crossref_id, jhim.bl_is_default_device, ws);
					ws.kprTable.put(new Integer(jhim.n0_crossref_id), kitchenPrinter);
					
					MainElvis.logger.info("Connection with Kitchen printer on port " + jhim.n0_jhim_ip_port
											+ " DONE!");
					
				} catch (IOException | URISyntaxException | TimeoutException  e) {
					// we add the printer to the list of non working printers
					MainElvis.logger.severe("Exception opening communication with " + jhim.sz_descr);
					// The failed printer's description is collected for the dialog, and a null
					// entry keeps its id present in kprTable.
					offlinePrinters.add(jhim.sz_descr);
					// to prevent exceptions in case the cashier does really press SEND
					// we put null into the table entry 
					ws.kprTable.put(new Integer(jhim.n0_crossref_id), null);
				}
					
		 }
		 
         MainElvis.logger.info("Kitchen OfflinePrinters list size is  " + offlinePrinters.size());

         // Failed names are joined with <BR>; printers A and B give "A<BR>B<BR>". The result is
         // null even though printers that did connect remain in kprTable.
         if (offlinePrinters.size() > 0 ) { // at least an offline printer found
        	 String errMsg = "";
        	 for (String s : offlinePrinters) {
        		 errMsg += s + "<BR>";
        	 }
        	 
        	 // Close wait dialog to see the message
        	 ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);	
        	 
        	 ws.dialogMsg(ws.lh.getMsg(1123, 0),  errMsg,  "notfound.png");
  	         return null;
         }
         MainElvis.logger.info("Closing Dialog waiting Kitchen printers connection!!!");
         
	     // comunica al PC di chiudere la popup per iniziare l'operazione
	     
         ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);	
             
		 // "OK" is returned only when every assigned printer connected.
		 return "OK";			
	}
	
	// construct and send the menu panels to the GUI
	public void sendMenu2GUI() {
		GParms gParms = new GParms();
		
		// User code 9999 returns before any menu query runs.
		if (ws.operatorLogIn.theUser.user.equals("9999")) {
			MainElvis.logger.warning("Avoid to send superJSON menus to operatore farlocco");
			return;
		}
		
		RestaurantMenu[] restMenuArray = loadRestaurantMenus(ws);
		
		if (restMenuArray == null) {
			MainElvis.logger.warning("No Menu found for this device!");
			return;
		}
		
		for (int i=0; i< restMenuArray.length; i++) {
			// The menu id is recorded even when its item query fails.
			definedMenus.add(restMenuArray[i].n0_id);
			
			// for each menu we fill his items array
			String items = loadMenuItems(restMenuArray[i].n0_id, ws);
			if (items != null)
			{
				// A menu whose item query fails is still sent, with itemsArray unset.
				restMenuArray[i].itemsArray = BaseElvis.gson.fromJson(items, RestaurantItemsData[].class);
				
				if (ws.superUser) { //se sono uno SuperUser devo avere la possibilita' d'inserire articoli
					// enlarge the array by one element for the "add item" entry
					restMenuArray[i].itemsArray = Arrays.copyOf(restMenuArray[i].itemsArray, restMenuArray[i].itemsArray.length +1);
										
					// The extra last entry is active, uses kitchen id 999, price-from-barcode flag
					// 1 and image add.png, and has no item code.
					restMenuArray[i].itemsArray[restMenuArray[i].itemsArray.length -1] = new RestaurantItemsData();
					restMenuArray[i].itemsArray[restMenuArray[i].itemsArray.length -1].bl_active = true;
					restMenuArray[i].itemsArray[restMenuArray[i].itemsArray.length -1].n0_kitchen_id = 999;
					restMenuArray[i].itemsArray[restMenuArray[i].itemsArray.length -1].sz_short_descr = "Aggiungi articolo";
					restMenuArray[i].itemsArray[restMenuArray[i].itemsArray.length -1].n0_price_from_barcode_price = 1;
					restMenuArray[i].itemsArray[restMenuArray[i].itemsArray.length -1].sz_image = "add.png";
				}
			}
		}
        
		// Field changes made after this point would not reach the GUI, because SET_MENU is built
		// from this array right below.
		gParms.restaurantMenu = restMenuArray;
			
		new JsonMessage("GUI", "SET_MENU", null, null, null, null, 0, gParms, ws);
		
	} 
	
	
	
	/**
	 * Called when we receive the variant back from the GUI
	 */
	
	public void handleVariant() {
  		
		 // Get the JSON message
		 JsonNode jnode = ws.jsonFactory.getJnode();
	       	       	        	            
		 JsonNode parms = jnode.getNode("parms");
		 // usrInp contains the text inserted into the comment
		 String szVariantText = parms.getStringValue("usrInp");
		 
		 // Get injected index to understand what item has been interested by variant insertion
		 int itemInd = Integer.parseInt(ws.itemInd);
		    	 
    	 // Update ITEM (item already injected)
    	 BaseElvis.logger.info("Adding variant " + szVariantText + " to itemInd: " + (itemInd-1));
    	 // Replaces any earlier variant text on that line; askForVariant offered the old text as
    	 // the default.
    	 ws.T_Manager.pluArray[itemInd-1].szVariantText = szVariantText;
	
	      // comunica al PC di aggiungere la variante 
	     JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
							new ParmVal("Id", itemInd),
							new ParmVal("Applied", true));
	     // The GUI is answered with the same 1-based Id it used.
	     ws.jsonFactory.sendJson("GUI", "CMD_VARIANT_APPLIED", parm, null, null, 0, ws);	
	}
	
	public void handleFixedVariant(List<JsonNode> jsonParms) {
		
		String fullVariant ="";

		// Build the variant text from the selected lines
		if (jsonParms != null) {
			
			int cnt = 0;
			
			for (JsonNode n : jsonParms) {
				if (cnt > 0) {
					fullVariant += ", ";
				}
				
				int lineID = Integer.parseInt(n.getStringValue("val"));
				
				fullVariant += this.variantsData[lineID - 1].val;
				
				cnt++;
			}
			
		} else {
			// A null list stores null as the line's variant text, clearing any earlier text.
			SamMain.logger.warning("Sorry no array of items, NOT GOOD!");
			fullVariant = null;
		}
		 
		  // Get injected index to understand what item has been interested by variant insertion     
		 int itemInd;
		  itemInd = Integer.parseInt(ws.itemInd);
		  
		  BaseElvis.logger.info("INDICE ARTICOLO GRAFICO" + itemInd);
		  BaseElvis.logger.info("INDICE ARTICOLO REALE" + (itemInd-1));
    	 
    	 // Update ITEM (item already injected)
    	 BaseElvis.logger.info("Adding variant " + fullVariant + " to itemInd: " + (itemInd-1) + " to ItemDescr: " + ws.T_Manager.pluArray[itemInd-1].descr);
    	 
    	 // The cart line is updated before the GUI is told, so the CMD_VARIANT_APPLIED value
    	 // matches what is stored.
    	 ws.T_Manager.pluArray[itemInd-1].szVariantText = fullVariant;
	
		      // comunica al PC di aggiungere la variante
		     JsonObjectNodeBuilder  parm = ws.jsonFactory.BuildParms(
								new ParmVal("Id", itemInd),
								new ParmVal("Value", fullVariant),
								new ParmVal("Applied", true));
		     ws.jsonFactory.sendJson("GUI", "CMD_VARIANT_APPLIED", parm, null, null, 0, ws);
		     
		     ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws); //chiudo dialog dopo aver passato dati
		     
	}
	
	public void createComanda(boolean cleanXactData) {	
		// Numbers the log records. Each logItem call receives the current sequence, and its return
		// value plus one becomes the next, so the end-of-transaction record follows the last item.
		int sequence = 1;
		int howManyLines = ws.T_Manager.getItemLines();
		int roomTable = ws.getObteVanTable();
	    // Read before a new number may be assigned below, so logHeader can still refer to the
	    // transaction the comanda came from.
	    int originalXact = ws.T_Manager.getTransactionNumber();
	    
		// Cleanup mode needs an open transaction; otherwise error 0016 of SAM is raised and
		// nothing is logged.
		if (cleanXactData && !ws.T_Manager.isTransInProgress()) {
			ws.errorManager.exec("SAM", "0016", ws);
			return;
		}

		// Without cleanup, the comanda is logged under a new number from XactNumber, built from
		// the device's maximum and daily-reset options, and the cart is kept.
		if (!cleanXactData) {
			// assign a new transaction number
		      	XactNumber xactNumber = new XactNumber(	ws.deviceOptions.n0_max_xact_num,
														ws.deviceOptions.bl_reset_xact_num_daily);
		      	
		      	ws.T_Manager.setTransactionNumber(xactNumber.getXactNum(ws));
		}
    
    	// log the items with the right sequence
    	
    	// Loop into all sold items
    	for (int i=0; i<howManyLines; i++) {
    				// do not log voided items
    				if (!ws.T_Manager.pluArray[i].voided) {
					sequence = ws.T_Manager.logItem(ws.T_Manager.pluArray[i], i + 1, sequence, false, ws);
					sequence++;
				}
    	}
			
		ws.T_Manager.logEot(sequence, ws);
					
		// Issue log header & cleanup
		if (!cleanXactData) {
			
			// The room-table key is passed as text, e.g. "1012". This overload also receives the
			// original transaction number, while the cleanup branch passes false instead.
			ws.T_Manager.logHeader(999, true, roomTable + "", originalXact, ws);
			
		} else  {
			ws.T_Manager.logHeader(999, true, roomTable + "", false, ws);
			
	        // VoidAll empties the cart only after the header has been logged.
	        new VoidAll(true, ws);
			
		}
		
		ws.dialogMsg(ws.lh.getMsg(1100, 0), ws.lh.getMsg(1101, 0),  "congrats.png");
		if (cleanXactData) {
			// Only the cleanup path marks the table yellow, as having a pending comanda.
			updateTableStatus(roomTable, "yellow"); 
		}
	}
	
	/**
	 * Update the legend color of the table
	 * @param roomtable
	 * @param szStatusColor
	 */
	public void updateTableStatus(int roomtable, String szStatusColor) {
		TableStatus ts = new TableStatus();
		
		// Splits the key back: 1012 / 1000 gives room 1, and 1012 % 1000 gives table 12.
		int lunchroom = roomtable / 1000;
		int table = roomtable % 1000;
		
		ts.n0_room_id = lunchroom;
		ts.n0_table_id = table;
		ts.sz_status = szStatusColor;
		
		new JsonMessage("GUI", "SET_TABLE_STATUS", null, null, null, null, 0, ts, ws);
	}
	
	/**
	 *  Check if there is already a variant text for this item
	 * @param idx
	 * @return
	 */
	public String checkIfVariantExists(int idx) {	
		// idx is 1-based; 0 or less returns a single space. Otherwise the stored text is returned
		// with a trailing space, so a null text yields "null ".
		if (idx <=0) {
			BaseElvis.logger.warning("Invalid index " + idx + " passed as argument. Variant not checked!!!");
			return " ";
		}
		
		BaseElvis.logger.info("Index is " + (idx-1) + " variant is: " + ws.T_Manager.pluArray[idx-1].szVariantText);
		return ws.T_Manager.pluArray[idx-1].szVariantText + " ";
	}

	public void getFixedVariant(int idx) {

		String szQuery = "";
		int associatedVariantMenu = 0;
	}
	
	public void askForVariant(String szIndex) {
		
		String szDefault = " ";
		// Without an index only an error is logged.
		if (szIndex != null) {
		
			// index of item to attach this variant to
			int idx = Integer.parseInt(szIndex);
			// no variant for items whose code starts with "M"
			if (ws.T_Manager.pluArray[idx - 1].code.startsWith("M")) {
				return;
			}
			// The existing text becomes the dialog default, so the operator edits the current
			// variant instead of retyping it.
			szDefault = checkIfVariantExists(idx);
			
			// Free-text area of 1 to 250 characters. ItemInd carries szIndex in the request, and
			// confirm leads to CMD_CREATE_VARIANT.
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(1104, 0)),
					new ParmVal("Info1", ws.lh.getMsg(1105, 0) + " " + ws.T_Manager.pluArray[idx - 1].descr.trim()),
					new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
					new ParmVal("Callbackconfirm", "CMD_CREATE_VARIANT"),
					new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)),
					new ParmVal("Callbackabort", "CMD_INPUT_ABORT"),
					new ParmVal("ItemInd", szIndex),
					new ParmVal("Label", ws.lh.getMsg(1106, 0)),
					new ParmVal("Type", "TEXTAREA"),
					new ParmVal("Mask", "0"),
					new ParmVal("Minlen", "1"),
					new ParmVal("Maxlen", "250"),
					new ParmVal("Default", szDefault));
			
			// This prompt is built with Build and sent with sendMessageJs, so a send IOException
			// is logged here; a null build sends nothing.
			String s = ws.jsonFactory.Build("SAM", "GUI", "GET_INPUT", " ", " ", 0, parm);
			if(s != null) {
	            try {
	            	ws.sendMessageJs(s);
	            } catch (IOException e) {
	                MainElvis.logger.logException(e);
	            }
			}			
		} else {
			SamMain.logger.severe("Missing index for Variant. Operation not possible!");
		}
		}

	
	public void askForFixedVariant(String szIndex) {
		
		// Cleared first, so a lookup that returns nothing leaves no variants from an earlier item.
		variantsData = null;
		
		String variantquery = "SELECT j_variants FROM restaurant.items_new ri " +
				   "WHERE ri.sz_item_code =':<code>' ";
		
		
		if (szIndex != null) {

			// index of item to attach this variant to
			int idx = Integer.parseInt(szIndex);
			// Quotes are doubled for the SQL literal, so O'K becomes O''K.
			// Matcher.quoteReplacement stops $ or \ in the code from being read as group
			// references by replaceFirst.
			String szQuery  = variantquery.replaceFirst(":<code>",
					Matcher.quoteReplacement(sqlStringLiteralContent(ws.T_Manager.pluArray[idx - 1].code)));

			MainElvis.logger.info("EXECUTING " + szQuery);

			String result = SendYB.execute(1002, szQuery, ws);

    		MainElvis.logger.info("RESULT " + result);

			// A rejected result is only logged; parsing still runs whenever the result is not
			// null.
			if (!BaseElvis.isQueryResultOk(result)) {
				MainElvis.logger.info("No variants defined for this item");		
			}
				
			 
    		if (result != null) {
    				
	    		 new GenericSearch();
	    		 variantsData = BaseElvis.gson.fromJson(result, Variants[].class);
	    		
	    		// general search (prompt) with multiple selection
		    			ws.gS.setMultiSelect(true);
		        			
		        			// Multi-select search prompt of type FIXED_VARIANT. Its rows are
		        			// filled below through SEARCH_UPDATE: the header goes at index 0 and
		        			// variant i at index i+1, matching the 1-based ids that
		        			// handleFixedVariant reads.
		        			ws.gS.prompt(1,
			    			0,  //iCol
			    			"variant", //field
			    			"SELECT", // table
			    			"Seleziona varianti desiderate", // title
			    			"",
			    			"FIXED_VARIANT", //newlist, 
			    			"VARIANTDETAIL", // newDetail
			    			true,  // blUpAndDown
			    			false,// no_selection, 
			    			null, //arrayNewList,
			    			ws);
				    		
				    			// header line of the list
			    			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
			    					new ParmVal("index", 0),
			    					new ParmVal("label1", "|"),
			    					new ParmVal("data1", ws.lh.getMsg(51532, 0)),
			    					new ParmVal("label2", "|"),
			    					new ParmVal("data2", "EMPTY"),
			    					new ParmVal("label3", "|"),
			    					new ParmVal("data3", "EMPTY"),
			    					new ParmVal("label4", "|"),
	    	    					new ParmVal("data4", "EMPTY"),
	    	    					new ParmVal("label5", "|"),
	    	    					new ParmVal("data5", "EMPTY"));
								
		    				ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
	    					
		    				
		    			// riempio le varie righe della sottovista
		    			    for (int i = 0; i < variantsData.length; i++) {
		    			    
		    			    	// A null entry gets no row, but later rows keep index i+1, so the
		    			    	// ids still point at the right slots of variantsData.
		    			    	if (variantsData[i] != null) {
			    			    	
			    					parm = ws.jsonFactory.BuildParms(
			    							new ParmVal("index", i + 1),
			    	    					new ParmVal("Title", ws.lh.getMsg(51533, 0)),  // VARIANTS
			    	    					new ParmVal("Label", "LABEL"),
			    	    					new ParmVal("label1", "|"),
			    	    					new ParmVal("data1", variantsData[i].val),
			    	    					new ParmVal("label2", "|"),
			    	    					new ParmVal("data2", "EMPTY"),
			    	    					new ParmVal("label3", "|"),
			    	    					new ParmVal("data3", "EMPTY"),
			    	    					new ParmVal("label4", "|"),
			    	    					new ParmVal("data4", "EMPTY"),
			    	    					new ParmVal("label5", "|"),
			    	    					new ParmVal("data5", "EMPTY"));
											
	    	    	    	    ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
					    		}
		    			    } // close iteration on variants
		    			} // close if result != null
		} else {
			
			SamMain.logger.severe("Missing index for Variant. Operation not possible!");
			
		}
		
	}
		
	
	/**
	 * Resume the comanda of the given room and table
	 * @param room_table
	 */
	public void checkPendingComanda(String room_table) {
		// Expects "room,table": "2,7" resumes key 2007. An empty room part becomes -1, so ",7"
		// gives -1000 + 7 = -993.
		String tmp [] = room_table.split(",");
		
		
		String szMsg=null;
		
		int obteVanTable = ws.getObteVanTable();
	
		if (tmp[0]==null || tmp[0].equals(""))
		 {
			 tmp[0] = "-1";
		 }
	 	
	 	int table = Integer.parseInt(tmp[1]);
	 	int room = Integer.parseInt(tmp[0]);
	 	
	 	// determine xact to be resumed
		 obteVanTable = (room * 1000) + table;
		 
	 	// The key is rebuilt exactly as sellSeats built it, so the comanda saved for that table is
	 	// the one resumed.
	 	ws.suspendResume.resumeComanda(obteVanTable, false, ws);

		// Message 1102 and message 1103 are combined with the room and table numbers into a cart
		// comment.
		szMsg = ws.lh.getMsg(1102, 0) + " " + room + " " + ws.lh.getMsg(1103, 0) + " " + table;
		ws.jsonFactory.sendJson("GUI", "COMMENT", ws.jsonFactory.BuildParms(
				new ParmVal("Val", szMsg)), null, null, 0, ws);
	}
	
	
	/**
	 * Open keyboard with default values
	 */
	public void selectVariant() {
		// With a null item, discountability is not checked, so only the device and balance rules
		// can disable the discount keys.
		selectVariant(null);
	}
	
	public void selectVariant(Plu plu) {
		VirtualKeyboard vk = new VirtualKeyboard();
		int numRows = 7;
		// True when the cart holds a course item; on device types 17 and 24 the course keys are
		// disabled without one.
		boolean courseSeparator = ws.T_Manager.thereIsCourseItem();

		// Only one item keypad may be open at a time; the guard is reset by closeVirtualKeyboard.
		if (bVkIsOpened) {
			SamMain.logger.warning("Virtual Keyboard is already opened. Command ignored!");
			return;
		}
		// Set default body values
		bVkIsOpened 		 = true;
		vk = new VirtualKeyboard();
		
		vk.format = "number";
		vk.background_lock = true;
		vk.disabled = false;
		vk.draggable = true;
		vk.showOsd = false;
		
		
		// Set the keyboard location (x, y)
		vk.position = new KeybPosition();
		vk.position.x = 50;
		vk.position.y = 50;

		// Seven rows of three slots. Each row has a size-3 action key in the middle slot between
		// two blank keys.
		vk.keys = new KeybDef[numRows][];
		
		for (int i = 0; i <	numRows; ++i) {
			vk.keys[i] = new KeybDef[3];
		}

		KeybDef key = new KeybDef();
		key.blank = true; 
	 	vk.keys[0][0] = key;

		// Row 0
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= ws.lh.getMsg(1132, 0); //"VOID PLU";
		key.value 			= ""; 		// RESET VALUE
		key.callback 	    = "VK_VOID_PLU";
		key.size 	        = 3;
		vk.keys[0][1]      = key;
		
		key = new KeybDef();
		key.blank = true; 
	 	vk.keys[0][2] = key;

		// Row 1
	 	
	 	key = new KeybDef();
		key.blank = true; 
	 	vk.keys[1][0] = key;
	 	
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= ws.lh.getMsg(51357, 0); //"DISCOUNT";
		key.value 			= ""; 		// RESET VALUE
		key.callback 	    = "VK_DISCOUNT_AMT";
		// Both discount keys are disabled on device types 22 and 26, when the balance due is
		// negative outside an offline refund, and for an item marked not discountable.
		if (ws.getDeviceType() == 22 || ws.getDeviceType() == 26) {
			key.disabled = true;
		}
		if (ws.T_Manager.getBalanceDue() < 0 && !ws.T_Manager.isOfflineRefundXct()) {
			key.disabled = true;
		}
		// Check if discountable
		if (plu != null && plu.discountable == false) {
			key.disabled = true;
		}
		
		key.size 	        = 3;
		vk.keys[1][1]      = key;
		
		key = new KeybDef();
		key.blank = true; 
	 	vk.keys[1][2] = key;

	 	// Row 2
	 	
	 	key = new KeybDef();
		key.blank = true; 
	 	vk.keys[2][0] = key;
	 	
	 	
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= ws.lh.getMsg(51358, 0); //DISC %;
		key.value 			= ""; 		// RESET VALUE
		key.callback 	    = "VK_DISCOUNT_PERC";
		if (ws.getDeviceType() == 22 || ws.getDeviceType() == 26) {
			key.disabled = true;
		}
		if (ws.T_Manager.getBalanceDue() < 0 && !ws.T_Manager.isOfflineRefundXct()) {
			key.disabled = true;
		}
		// Check if discountable
		if (plu != null && plu.discountable == false) {
			key.disabled = true;
		}
		key.size 	        = 3;
		vk.keys[2][1]      = key;
		
		key = new KeybDef();
		key.blank = true; 
	 	vk.keys[2][2] = key;

		// Row 3
	 	
	 	key = new KeybDef();
		key.blank = true; 
	 	vk.keys[3][0] = key;
	 	
		key = new KeybDef();
		// The variant key is enabled only on device types 17 and 24.
		key.disabled        = (ws.getDeviceType() == 17 || ws.getDeviceType() == 24) ? false : true;
		key.blank 			= false;
		key.label 			= ws.lh.getMsg(1134, 0); //"VARIANT";
		key.value 			= ""; 		// RESET VALUE
		key.callback 	    = "CMD_ASK_VARIANT";
		key.size 	        = 3;
		vk.keys[3][1]      = key;
		
		key = new KeybDef();
		key.blank = true; 
	 	vk.keys[3][2] = key;
	 	
	 	// Row 4
		// if quantity is set, we must check if this is a continuous unit or a piece unit
	 	// or what kind of unit is it.
	 
	 	key = new KeybDef();
	 	// Device types other than 17 and 24 get a quantity key in row 4. Types 17 and 24 get
	 	// course-up here and course-down in row 5.
	 	if (ws.getDeviceType() != 17 && ws.getDeviceType() != 24) { 
	 		// Correct unit quantity and / or price 
	 		ItemUnitDescrAndDecimals descrAndDec = ws.sellItem.getUnitDescrAndDecimals(
	 										ws.T_Manager.pluArray[Integer.parseInt(ws.itemInd)-1].n0_unit_type,
	 										ws.T_Manager.pluArray[Integer.parseInt(ws.itemInd)-1].code);
			

			key = new KeybDef();
			
		 	key.blank = true; 
		 	vk.keys[4][0] = key;

		 	key = new KeybDef();
		 	key.disabled = false;
		 	key.blank 			= false;	 	
		 	if (ws.T_Manager.pluArray[Integer.parseInt(ws.itemInd)-1].n0_unit_type == 7
		 			|| ws.T_Manager.pluArray[Integer.parseInt(ws.itemInd)-1].n0_unit_type == 0) { 
				key.label 			= ws.lh.getMsg(50224, 0); //"QUANTITY";
		 	} else {
		 		key.label 			= descrAndDec.sz_default_descr;
		 	}
			key.value 			= ""; 		// RESET VALUE
			key.callback 	    = "UPDATE_UNIT_QUANTITY_AND_PRICE";
			if (ws.T_Manager.getBalanceDue() < 0 && !ws.T_Manager.isOfflineRefundXct()) {
				key.disabled = true;
			}
			key.size 	        = 3;
			vk.keys[4][1]      = key;
			
			key = new KeybDef();
			key.blank = true; 
		 	vk.keys[4][2] = key;
		 	
		} else {
			key = new KeybDef();
			key.blank = true; 
		 	vk.keys[4][0] = key;

		 	key = new KeybDef();
			// In this branch the device type is 17 or 24, so the key is disabled only when the
			// cart has no course item.
			key.disabled        = (ws.getDeviceType() != 17 && ws.getDeviceType() != 24) || !courseSeparator;
			key.blank 			= false;
			key.label 			= ws.lh.getMsg(1135, 0);
			key.value 			= ""; 		// RESET VALUE
			key.callback 	    = "CMD_SET_COURSE_UP";
			key.size 	        = 3;
			vk.keys[4][1]      = key;
			
			key = new KeybDef();
			key.blank = true; 
		 	vk.keys[4][2] = key;

		}
	 	
	 	// Row 5
	 	
	 	if (ws.getDeviceType() != 17 && ws.getDeviceType() != 24) {
		 	key = new KeybDef();
		 	key.blank = true; 
		 	vk.keys[5][0] = key;
		 	
		 	key = new KeybDef();
		 	key.disabled        = true;
		 	key.blank 			= false;	 	
			// Device type 22 gets a disabled "----" placeholder in the price slot; other devices
			// get an enabled price key.
			if(ws.getDeviceType() == 22){
				key.label 			= "----"; 
				key.callback 	    = "CMD_NONE";
				key.disabled        = true;
			} else {
				key.label 			= ws.lh.getMsg(51359, 0); //"PRICE"; 
				key.callback 	    = "PRICE";
				key.disabled        = false;
			}

			key.value 			= ""; 		// RESET VALUE
			key.size 	        = 3;
			vk.keys[5][1]      = key;
		 	
		 	key = new KeybDef();
		 	key.blank = true; 
		 	vk.keys[5][2] = key;
	 	} else {
		 	key = new KeybDef();
		 	key.blank = true; 
		 	vk.keys[5][0] = key;
		 	
		 	key = new KeybDef();
			key.disabled        = (ws.getDeviceType() != 17 && ws.getDeviceType() != 24) || !courseSeparator;
			key.blank 			= false;
			key.label 			= ws.lh.getMsg(1136, 0);
			key.value 			= ""; 		// RESET VALUE
			key.callback 	    = "CMD_SET_COURSE_DOWN";
			key.size 	        = 3;
			vk.keys[5][1]      = key;
		 	
		 	key = new KeybDef();
		 	key.blank = true; 
		 	vk.keys[5][2] = key;
	 	}

	 	// Row 5 is set again with the price key on devices without their own row 5
	 	if (ws.getDeviceType() != 17 && ws.getDeviceType() != 24 && ws.getDeviceType() != 22) {
	 	key = new KeybDef();
	 	key.blank = true; 
	 	vk.keys[5][0] = key;
	 	
	 	key = new KeybDef();
	 	key.blank 			= false;
	 	key.label 			= ws.lh.getMsg(51359, 0); //"PRICE"; 
	 	key.value 			= ""; 		// RESET VALUE
	 	key.callback 	    = "PRICE";
	 	if (ws.T_Manager.getBalanceDue() < 0 && !ws.T_Manager.isOfflineRefundXct()) {
	 		key.disabled = true;
	 	}
	 	key.size 	        = 3;
	 	vk.keys[5][1]      = key;
	 	
	 	key = new KeybDef();
	 	key.blank = true; 
	 	vk.keys[5][2] = key;
	 	}

	 	key = new KeybDef();
	 	key.blank = true; 
	 	vk.keys[6][0] = key;
		
		// The last row always holds the red close key, whose REQUEST_END_KEYPAD callback leads
		// updateOsdVK to close the keyboard and clear the guard.
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= ws.lh.getMsg(1137, 0); //"CLOSE KEYPAD"
		key.value 			= ""; 		// RESET VALUE
		key.callback 	    = "REQUEST_END_KEYPAD";
		key.color           = "red";
		key.size 	        = 3;
		vk.keys[6][1]      = key;
		
		key = new KeybDef();
		key.blank = true; 
	 	vk.keys[6][2] = key;

		
	 	// The whole VirtualKeyboard object is sent as the OPEN_KEYBOARD payload.
	 	new JsonMessage("GUI", "OPEN_KEYBOARD", null, null, null, null, 0, vk, ws);				
	}
	
	
	/**
	 * Resets the guard, so selectVariant can open the item keypad again.
	 */
	public void closeVirtualKeyboard() {
		new JsonMessage("GUI", "CLOSE_KEYBOARD", null, null, null, null, 0, null, ws);
		bVkIsOpened = false; 	
	}
	/**
	 * Move the checked items (or the current one) to the other course
	 * @param cmd
	 */
	public void setCourseForSelectedItems(String cmd) {
		// Index of the course separator line in pluArray; items are moved across it by swapping
		// neighbouring slots.
		int coursePosition = ws.T_Manager.getCourseSeparatorIndex();
		int itemLines      = ws.T_Manager.getItemLines();
		Plu swap = new Plu();
		
		closeVirtualKeyboard();
		
		// loop through all items to find if there is a selected one
		if (ws.T_Manager.thereIsAnItemChecked()) { // there is at least one 
			// let's run through all items from the last one to first
			SamMain.logger.fine("MOVING TO DIFFERENT COURSE Found checked Item(s)....");
			// Scans from the last line to the first, handling checked lines that are not voided
			// and not of item type 6.
			for (int idx = ws.T_Manager.getItemLines()-1; idx >= 0; idx--) {
				if (!ws.T_Manager.pluArray[idx].voided) {
					if (ws.T_Manager.pluArray[idx].blChecked && 
							(ws.T_Manager.pluArray[idx].itemType != 6)) {
						switch (cmd) {
							case "$CMD_SET_COURSE_UP$" :
								ws.T_Manager.pluArray[idx].blChecked = false;
								// With the separator at 2 and an item at 5, the swaps go 5↔4, 4↔3,
								// 3↔2. The item lands at 2 and the separator moves to 3, which is
								// why coursePosition is incremented.
								if (idx >= coursePosition) {
									// move up
									int startPoint = idx;
									do {
										swap = ws.T_Manager.pluArray[startPoint]; 
										ws.T_Manager.pluArray[startPoint] 	 = ws.T_Manager.pluArray[startPoint-1]; // item above
										ws.T_Manager.pluArray[startPoint-1]  = swap;
									} while (--startPoint > coursePosition);
									// the separator and the items in between shifted down by one
									coursePosition++;
									// Cancels the loop's decrement, so slot idx, which now holds
									// the line that shifted down from above, is examined again.
									idx++;
								}
								break;
							case "$CMD_SET_COURSE_DOWN$" :
								ws.T_Manager.pluArray[idx].blChecked = false;
								// With the separator at 4 and an item at 1, the swaps go 1↔2, 2↔3,
								// 3↔4. The item lands at 4 and the separator moves to 3.
								if (idx <= coursePosition) {
									// move down
									int startPoint = idx;
									do {
										swap = ws.T_Manager.pluArray[startPoint]; 
										ws.T_Manager.pluArray[startPoint] 	 = ws.T_Manager.pluArray[startPoint+1]; // item below
										ws.T_Manager.pluArray[startPoint+1]  = swap;
									} while (++startPoint < coursePosition);
								}
								break;
							} // switch
						} // checked and no comment
					} // not voided
				}
			} else {
				// No item checked, operate on the current one
				int itmIdx = -1;
				// With no checked line, the current line from ws.itemInd (1-based) is moved
				// instead.
				if (ws.itemInd != null) {
					itmIdx = Integer.parseInt(ws.itemInd)-1;
				}
				// A missing index, or one past itemLines, ends the method without refreshing the
				// cart.
				if (itmIdx == -1 || itmIdx > itemLines) {
					SamMain.logger.info("MOVING TO DIFFERENT COURSE. There is something wrong, itemLines are " + 
										itemLines + " index received is " + itmIdx);
					return;
				}		
				SamMain.logger.info("MOVING TO DIFFERENT COURSE Item at index " + itmIdx);
				switch (cmd) {
				case "$CMD_SET_COURSE_UP$" :
					// Moving up applies only to lines at or below the separator, and moving down
					// only to lines at or above it.
					if (itmIdx < coursePosition) {
						// not applicable
						return;
					}
					// move up
					do {
						swap = ws.T_Manager.pluArray[itmIdx]; 
						ws.T_Manager.pluArray[itmIdx] 	 = ws.T_Manager.pluArray[itmIdx-1]; // item above
						ws.T_Manager.pluArray[itmIdx-1]  = swap;
					} while (--itmIdx > coursePosition);
					break;
				case "$CMD_SET_COURSE_DOWN$" :
					if (itmIdx > coursePosition) {
						// not applicable
						return;
					}
					// move down
					do {
						swap = ws.T_Manager.pluArray[itmIdx]; 
						ws.T_Manager.pluArray[itmIdx] 	 = ws.T_Manager.pluArray[itmIdx+1]; // item below
						ws.T_Manager.pluArray[itmIdx+1]  = swap;
					} while (++itmIdx < coursePosition);
					break;
			}
		}
			
		// Redraws the cart after the moves; the early returns above skip this redraw.
		ws.sellItem.refreshCart(ws);
	}

	
	
	////////////////////////////////////////////////////
	//
	// Virtual Keyboard methods
	//
	///////////////////////////////////////////////////
	private static String sqlStringLiteralContent(String value) {
		// Null becomes an empty literal, and each single quote is doubled.
		if (value == null) {
			return "";
		}
		return value.replace("'", "''");
	}

	/**
	 * "abc" becomes "ab"; null or empty text is returned unchanged.
	 */
	private String removeLastChar(String str) {
	    if (str != null && str.length() > 0 ) { // Check string is not empty
	        str = str.substring(0, str.length() - 1);
	    }
	    return str;
	}

	public String getOsdValue() {
		return vkosd.value;
	}
	
	/**
	 * Leaves vkdisplay empty rather than null, and vkosd.value at its fresh default.
	 */
	public void resetOsdValue() {
		vkosd = new VirtualKeybOsd();
		vkdisplay =  "";
	}
	
	/**
	 * Commands arrive wrapped in $ signs. Typing "1" then "2" shows "12", and DELETE_ONE then
	 * shows "1"; any other command is ignored. Each change is echoed to the GUI in SET_KBD_OSD.
	 */
	public void updateOsdVK(String cmd, String value) {
		switch (cmd) {
			case "$APPEND$" :
				if (vkdisplay == null) {
					vkdisplay = "";
				}
				vkdisplay += value;
				vkosd.value = vkdisplay;
				new JsonMessage("GUI", "SET_KBD_OSD", null, null, null, null, 0, vkosd, ws);
				break;
			case "$DELETE_ALL$" :
				vkdisplay = "";
				vkosd.value = vkdisplay;
				new JsonMessage("GUI", "SET_KBD_OSD", null, null, null, null, 0, vkosd, ws);
				break;
			case "$DELETE_ONE$" :
				vkdisplay = removeLastChar(vkdisplay);
				vkosd.value = vkdisplay;
				new JsonMessage("GUI", "SET_KBD_OSD", null, null, null, null, 0, vkosd, ws);
				break;
			case "$REQUEST_END_KEYPAD$" :
			case "$USER_CLOSE_KEYBOARD$" :	
				// Clearing the text to null makes the next APPEND start from an empty string.
				vkdisplay = null;
				// close keyboard
				closeVirtualKeyboard();
				break;
		}
	}
	
	/**
	 * Numeric pad of six rows, with the on-screen display shown. Digits append, C clears and the
	 * arrow deletes one character; the confirm key carries the caller's callback, so the typed
	 * value goes back to whatever asked for it.
	 */
	public void handleVirtualKeyboard(String callback, JsonNode jn) {
		VirtualKeyboard vk = new VirtualKeyboard();
		
		vk = new VirtualKeyboard();
		
		vk.format = "number";
		vk.background_lock = true;
		vk.disabled = false;
		vk.draggable = true;
		vk.showOsd = true;
		
		
		// Set the keyboard location (x, y)
		vk.position = new KeybPosition();
		vk.position.x = 50;
		vk.position.y = 50;

		vk.keys = new KeybDef[6][];
		
		for (int i = 0; i <	6; ++i) {
			vk.keys[i] = new KeybDef[3];
		}

		// Row 0
	 	
		KeybDef key = new KeybDef();
		key.blank 			= false;
		key.label 			= "1";
		key.value 			= "1";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[0][0]      = key;
		
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "2";
		key.value 			= "2";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[0][1]      = key;
		
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "3";
		key.value 			= "3";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[0][2]      = key;

		// Row 1
		
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "4";
		key.value 			= "4";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[1][0]      = key;
	 	
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "5";
		key.value 			= "5";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[1][1]      = key;
		
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "6";
		key.value 			= "6";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[1][2]      = key;
		
	 	// Row 2
		
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "7";
		key.value 			= "7";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[2][0]      = key;
	 	
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "8";
		key.value 			= "8";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[2][1]      = key;
		
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "9";
		key.value 			= "9";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[2][2]      = key;

		// Row 3
		
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "C";
		key.value 			= ""; 		// RESET VALUE
		key.callback 	    = "DELETE_ALL";
		key.size 	        = 1;
		key.color           = "orange";
		vk.keys[3][0]      = key;
	 	
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "0";
		key.value 			= "0";
		key.callback 	    = "APPEND";
		key.size 	        = 1;
		vk.keys[3][1]      = key;
		
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= "\u21E6";
		key.value 			= ""; 		// RESET VALUE
		key.callback 	    = "DELETE_ONE";
		key.size 	        = 1;
		vk.keys[3][2]      = key;

	 	// Row 4
		
		key = new KeybDef();
	 	key.blank = true; 
	 	vk.keys[4][0] = key;
	 	
		key = new KeybDef();
		key.blank 			= false;
		key.label 			= ws.lh.getMsg(1138, 0); //"CONFIRM";
		key.value 			= ""; 		// RESET VALUE
		key.callback 	    = callback;
		key.size 	        = 3;
		key.color           = "green";
		vk.keys[4][1]      = key;
		
		key = new KeybDef();
		key.blank = true; 
	 	vk.keys[4][2] = key;
	 	
	 	// Row 5
	 	
	 	key = new KeybDef();
	 	key.blank = true; 
	 	vk.keys[5][0] = key;
	 	
		key = new KeybDef();
		key.blank 			= false;
		// The disabled label in row 5 reads as the lookup text only for the VK_LOOKUP callback,
		// and as the value text otherwise.
		if ("VK_LOOKUP".equalsIgnoreCase(callback)) {
			key.label 		= ws.lh.getMsg(51360, 0); // "LOOKUP";
		} else {
			key.label 		= ws.lh.getMsg(51361, 0); // "VALUE";
		}
		key.value 			= ""; 		// RESET VALUE
		key.callback 	    = "NONE";
		key.size 	        = 3;
		key.disabled        = true;
		vk.keys[5][1]      = key;
		
		key = new KeybDef();
	 	key.blank = true; 
		vk.keys[5][2] = key;
	 	
		new JsonMessage("GUI", "OPEN_KEYBOARD", null, null, null, null, 0, vk, ws);				
	}

		
	/**
	 * Opens search prompt type 4 with callback ADD_ITEM_TO_MENU. It then sends the header row at
	 * index 0 with four labelled columns, marking the fifth as EMPTY.
	 */
	public void promptAddItemOnPage() {
		ws.sd.prompt(4, "LIST_ID", ws.lh.getMsg(50283, 0),
				" ", ws.lh.getMsg(50236, 0), "ADD_ITEM_TO_MENU",
				"RESTITEMADD", ws);
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
							new ParmVal("Title", ws.lh.getMsg(50283, 0)),
							new ParmVal("Label", "  "),
		    				new ParmVal("index", 0),
		    				new ParmVal("label1", "|"),
		    				new ParmVal("data1", ws.lh.getMsg(50235, 0)),
		    				new ParmVal("label2", "|"),
		    				new ParmVal("data2", ws.lh.getMsg(50267, 0)),
		    				new ParmVal("label3", "|"),
		    				new ParmVal("data3", ws.lh.getMsg(50284, 0)),
		    				new ParmVal("label4", "|"),
		    				new ParmVal("data4", ws.lh.getMsg(50285, 0)),
		    				new ParmVal("label5", "EMPTY"),
		    				new ParmVal("data5", ""));
			    		
		ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
		
	}
	
}
