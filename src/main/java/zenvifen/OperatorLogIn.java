/*
 * Logs an operator into a session and keeps that operator's per-function authorization data for
 * later checks. execute reads the LoginData and, when the user exists in several stores, asks
 * which store to use. It then loads the matching system.users rows, checks the password, forces
 * off any other session of the same operator in the same store, and copies company, logo and store
 * ids into both the session and this object. Store-level non-manager operators then get a device
 * and transaction number, and mapNonSalesFlags is filled with no-sale function flags. Other
 * operators get a store-less DeviceId. The getters and the flag lookups only give meaningful
 * results after execute has run.
 */
package zenvifen;

import Iorb.Defines;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.authgroup.AuthGroup;
import zenvifen.helpers.DBCheck;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;
import jwebsocket.WsServer;

public class OperatorLogIn implements MsgConstants,  Defines {
	
	/**
	 * Keyed by sz_command as stored in system.no_sale_func, without $ delimiters. It is filled
	 * only by getNSFAuthorizations, so it stays empty for operators who do not take the device
	 * branch of execute.
	 */
	private HashMap<String,NoSaleFuncFlags> mapNonSalesFlags = new HashMap<String,NoSaleFuncFlags>();
 	
	private  String operator=null,	operator_pw = null,	_deviceId = null, _storeId = null;

	/**
	 * Set from LoginData.mode by execute. A null mode becomes "production", and "test" only
	 * triggers an extra training log line.
	 */
	public String training = "production";

	private int _deviceType = -1;
	
	private int company, logo, store;

	private int group = -1;
	private String groupDescr = null;
	private String loginTimeStamp = null;
	private long loginTimeMillisec = 0;

	public User[] userArray;
	public User theUser;
	/**
	 * After the password loop it holds the index of the matched row in userArray.
	 */
	int aa = 0;

	public InitDeviceList initDeviceList = new InitDeviceList();
	public UserList uList;

	private boolean loggedIn = false;
	
	public OperatorLogIn() {
		// Records when the object was constructed, not when execute ran.
		loginTimeMillisec = Calendar.getInstance().getTimeInMillis();
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoginTime(String ts) {
		loginTimeStamp = ts;
	}

	public String getLoginTime() {
		return loginTimeStamp;
	}

	public void setLoggedIn() {
		loggedIn = true;
	}
	
	public int getGroup() {
		return group;
	}

	public String getGroupDescr() {
		return groupDescr;
	}
	
	public String getOperator() {
		return operator;
	}
	
	public int getCompany( ) {
		return company;
	}
	
	public int getLogo( ) {
		return logo;
	}
	
	public int getStore( ) {
		return store;
	}
	
	public boolean isZREADUser() {
		// Compares the operator name taken from the last execute with the literal "zread".
		return (getOperator().equals("zread"));
	}
	
	public long getLoginTimeMillisec() {
		return loginTimeMillisec;
	}
	
	public void setLoggedOff() {
		loggedIn = false;
	}
	
	public int getFunctionId (String command) {
		// Only the $ delimiters are removed here, not VK_, so "$VOID$" is looked up as "VOID".
		// Unknown commands, or an empty map, give 0.
		command = command.replaceAll("\\$", "");
		
		NoSaleFuncFlags f = mapNonSalesFlags.get(command);
		if (f != null) return f.n0_func_number;
		return 0;
	}
	
	public String normalizeCommand(String command) {
		MainElvis.logger.info( "normalizeCommand before: " + command);
		
		// The three discount variants collapse into one command so they share a single flag entry.
		// For example, "$VK_DISCOUNT_PERC$" becomes "$DISCOUNT$" and then "DISCOUNT", while
		// "$VK_VOID$" becomes "VOID".
		switch (command) {
		case "$VK_DISCOUNT_PERC$":
		case "$VK_DISCOUNT_AMT$":
		case "$VK_DISCOUNT$":
			command = new String ("$DISCOUNT$");
		}
		
		MainElvis.logger.finest( "normalizeCommand after: " + command );
		String retCommand = command.replaceAll("VK_", "");
		retCommand = retCommand.replaceAll("\\$", "");
		MainElvis.logger.finest( "normalizeCommand before return: " + retCommand );
		return retCommand;
	}
	
	public String getOperatorNameFname(String opid, BaseElvis ws) {
		String transQuery = "";
		transQuery = transQuery + "select concat(sz_name ,' ', sz_fname) from system.users where n0_operator_no = " + opid + "";
		String q_result = null;
		MainElvis.logger.info( "EXECUTING: " + transQuery);
		q_result = SendYB.execute(1002,transQuery,ws);
		// Returns the concatenated name and first name, or "no name" when the query result is not
		// accepted.
		if (ws.isQueryResultOk(q_result)) return q_result;
		else return "no name";
	}
	
	public int getOperatorLevel() {
		int rc = -1;
		// Levels rise as the ids are filled from company down to store: 0/0/0 gives 1, C/0/0 gives
		// 2, C/L/0 gives 3 and C/L/S gives 4. Gapped combinations fall through to -1, for example
		// company 0 with logo 5.
		if (company == 0 && logo == 0 && store == 0) rc = 1;
		else if (company != 0 && logo == 0 && store == 0) rc = 2;
		else if (company != 0 && logo != 0 && store == 0) rc = 3;
		else if (company != 0 && logo != 0 && store != 0) rc = 4;
		MainElvis.logger.finest("### Operator level for C:" +company+" L:"+logo+" S="+store+" is "+rc);
		return rc;
	}
	
	public static int getUserLevel(User u) {
		int rc = -1;
		// Same rule as getOperatorLevel, but applied to a User row's own company, logo and
		// storeid.
		if (u.company == 0 && u.logo == 0 && u.storeid == 0) rc = 1;
		else if (u.company != 0 && u.logo == 0 && u.storeid == 0) rc = 2;
		else if (u.company != 0 && u.logo != 0 && u.storeid == 0) rc = 3;
		else if (u.company != 0 && u.logo != 0 && u.storeid != 0) rc= 4;
		MainElvis.logger.finest("### Operator level for C:" +u.company+" L:"+u.logo+" S="+u.storeid+"is "+rc);
		return rc;
	}	
	
	public int execute (boolean skipXactNumSet, BaseElvis ws, LoginData loginData ) throws RemoteException {
		MainElvis.logger.info("<<<<<<<<<<<<<<<<<<<< OPERATOR LOG IN >>>>>>>>>>>>>>>>>>>>>>>");
		
        // Sets a fixed store language before any lookup. The operator rows read later replace it.
        ws.lh.setStoreLanguage(44, false);
		
		Validate   validate   = new Validate();
		int	xactNo = -1;
		
		String query = User.query+" WHERE system.users.sz_user_id = ':<userId>' ";
		
		operator		= loginData.operator;
		operator_pw			= loginData.operator_pw;
		String plainPw 		= operator_pw;
		
		try {
			training = loginData.mode; 
	    } catch (IllegalArgumentException e) {
	    	training = "production";
	    	MainElvis.logger.warning("Missing working mode assume default value: production ");
	    }

		if (training == null) {
			MainElvis.logger.warning("'mode' parameter not set, assume default value: production ");
			training = "production";
		}
	    
	    if (training.equalsIgnoreCase("test")) MainElvis.logger.info("<<<<<<<<<<<<<<<<<<<< Device Mode set to Training >>>>>>>>>>>>>>>>>>>>>>>");
		
	    try {
	    	_deviceId = loginData.deviceId; 
	    } catch (IllegalArgumentException e) {
	    	_deviceId = null;
	    }
		
	    try {
	    	_storeId = loginData.storeId;
	    } catch (IllegalArgumentException e) {
	    	_storeId = null;
	    }
	    
	    try {
	    	// Integer.parseInt throws NumberFormatException, a subclass of
	    	// IllegalArgumentException, on null or non-numeric text. A deviceType of "abc"
	    	// therefore falls back to 3.
	    	_deviceType = Integer.parseInt(loginData.deviceType);
	    } catch (IllegalArgumentException e) {
	    	_deviceType = 3;
	    }
		
		ws.setName(ws.getName()+" SAM("+operator+")");

		MainElvis.logger.info("LOGIN Request for User " + operator + " Company "+company+" Logo "+logo+" Store "+store+" on deviceId "+_deviceId+" placed in store "+_storeId);

		// An invalid operator string reports error 0001 and returns -1 before any database access.
		if (! validate.isValidString(operator) ) {
			ws.errorManager.exec("LOGIN", "0001", ws, "CALL_OPERATOR_ABORT");
			return xactNo;
		}
		
		ws.userId = new String(operator);
		
		// An explicit store id other than "-1" is used directly. Otherwise the operator is asked
		// to choose only when several rows name a store; a single-store user keeps the session's
		// current Store_id.
		if (_storeId != null && ! "-1".equalsIgnoreCase(_storeId)) ws.Store_id = Integer.parseInt(_storeId);
		else {
			// verifica se ci sono + di un negozio
			if (userDefinedInMoreStores(ws.userId,ws)) {
		    	//vuol dire che deve scegliere un negozio
				int selectedStore = askForWorkingStore(ws.userId,ws);
				
				// A choice of 0 or -1 means the dialog gave no store, so the login stops with -1.
				if (selectedStore == 0 || selectedStore == -1) {
					MainElvis.logger.warning("User did not select store. Login interrupted!");
					return -1;
				}
				else ws.Store_id = selectedStore;
			}
		}
		
		// The user id is quoted through escapeSqlString before it is placed inside the SQL string
		// literal.
		query = query.replace(":<userId>", escapeSqlString(operator));
		if (ws.Store_id != -1) {
			// Rows for the chosen store and store-less rows both qualify. Ordering by store id
			// fixes which row the password loop sees first.
			query = query+" AND (system.users.n0_store_id = "+ws.Store_id+" OR system.users.n0_store_id IS NULL) ORDER BY n0_store_id";	
		}
		
		MainElvis.logger.info( "EXECUTING: " + query );
		
		String queryResult = SendYB.execute(1003,query,ws);
		MainElvis.logger.finest( "RESULT: " + queryResult + "<end>" );
		
		if (ws.isQueryResultOk(queryResult)) {
			userArray = ws.gson.fromJson(queryResult, User[].class );
			aa = 0;
			// Null rows are skipped, and only the first non-null row is checked. A match breaks
			// out with aa pointing at that row. A mismatch reports error 0004, pauses for 3
			// seconds and returns -1, because xactNo is still -1 here.
			while (aa < userArray.length) {
				if (userArray[aa] == null) {
					aa++; continue;
				}
				// The operator language follows the candidate row before the password is compared.
				ws.lh.setOperatorLanguage(Integer.parseInt(userArray[aa].lang), false);
				if (plainPw.equals(userArray[aa].pw)) {
					MainElvis.logger.info("Operator Password OK! Language is: " + userArray[aa].lang);
					break;
				}
				else {
					// On a wrong password the store language is also switched to that row's
					// language before the error is reported.
					ws.lh.setStoreLanguage(Integer.parseInt(userArray[aa].lang), false);
					ws.errorManager.exec("LOGIN", "0004", ws, "CALL_OPERATOR_ABORT");
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						MainElvis.logger.severe(e.getMessage());
					}
					return xactNo;
				}
			}
			/******* Security Checks success: we have the user id in userArray[aa] ********/
			MainElvis.logger.info("Checking if Operator is already logged in Store #"+ws.Store_id+"...");
			// Scans every open session except this one. A session with the same operator name and
			// the same Store_id receives a GUI LOGOFF message and is forced off, so one operator
			// holds only one session per store.
			for (Map.Entry<JettyWebSocket, MainElvis> baseEntry: WsServer.MainElvisTable.entrySet() ) {
		    	BaseElvis session = (BaseElvis) baseEntry.getValue();	
		    	if (session == ws) continue;
		    	if (operator.equals(session.operatorName)  && ws.Store_id == session.Store_id ) {  
		    		MainElvis.logger.info( "Operator is already logged! Forcing Logoff...");
		    	    session.jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, session);
		    	    session.ForceOff(session);
		    	    MainElvis.logger.info("FORCED LOGOFF!");
		    	}
			}
						
			theUser = userArray[aa];
			//VALORIZZAZIONE CLE'
			ws.Company_id = theUser.company;
			ws.Logo_id = theUser.logo;
			// A user's own store overrides the session store. A store-less user (0) inherits the
			// session's store instead, so storeid 0 with Store_id 12 gives theUser.storeid 12.
			if (theUser.storeid != 0) ws.Store_id = theUser.storeid;
			else theUser.storeid = ws.Store_id;
			if (theUser.storeid != 0) {
				try {
					// A lookup store number that is not numeric is treated as 0, and a store id of
					// 0 also gives LookupStore_id 0.
					ws.LookupStore_id = Integer.parseInt(ws.getLookupStoreNumber(theUser.storeid));
				} catch (NumberFormatException n) {
					MainElvis.logger.info("Lookup storeid not defined, force zero");
					ws.LookupStore_id = 0;
				}
			}
			else ws.LookupStore_id = 0;
			MainElvis.logger.info("Company ["+ws.Company_id+"], Logo ["+ws.Logo_id+"], Store ["+ws.Store_id+"]");
			
			MainElvis.logger.info("Happy here! User "+theUser.user+" C="+theUser.company+" L="+theUser.logo+" S="+theUser.storeid);
			
			company = theUser.company;
			logo = theUser.logo;
			store =	theUser.storeid;
			group = theUser.groupid;
			groupDescr = new String(theUser.groupdescr);
			ws.operatorName = new String(theUser.user);
			ws.operatorPw = new String(operator_pw);
			ws.operator_id = Integer.parseInt(theUser.opid);  //User id

			// an operator without a profile is shown a dialog and not logged in
			try {
				// A group id of 0 or less means no profile. The operator sees a message dialog,
				// which is closed after the GENERIC_INPUT wait, and the method returns -1 without
				// completing the login.
				if (group <= 0) throw new Exception("Operator has no Profile.");
			} catch (Exception e) {
				ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51761, 0), null);
				ws.waitSyncCallBack.execute("GENERIC_INPUT", false); 
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				return -1;
			}
			
			MainElvis.logger.info ("Group Descr is: "+groupDescr);

			// Only store-level operators (level 4) who are not store managers are bound to a
			// device and a transaction number.
			if (getOperatorLevel() == 4 && ! theUser.storeMan) {
				// cerco il pos_id
				xactNo = initDeviceList.execute(ws, _deviceId, _deviceType);
				// A device lookup result of 0 or less is passed straight back to the caller as the
				// login result.
				if (xactNo <= 0) return xactNo;
				ws.setDeviceType(initDeviceList.getDevicetype());
				ws.Pos_id = initDeviceList.getDeviceNumber();
				if (! skipXactNumSet) {
					XactNumber xactNumber = new XactNumber();
					while (xactNumber.bInside) try {Thread.sleep(10);} catch (Exception e) {};
					xactNo = xactNumber.getXactNum(ws);
					// When skipXactNumSet is set, no number is fetched and the result is 0. A
					// fetched number of 0 or less is returned as the failure value.
					if (xactNo <= 0 ) {
						MainElvis.logger.warning("Error while getting new Transaction Number, returning -1");
						return xactNo;
					}
				}
				else xactNo = 0;

				MainElvis.logger.info("User id: "+ws.operator_id+" working on POS id: "+ws.Pos_id+" New XACT NUM: "+xactNo);

				// The operator's company must match the device's company. A mismatch reports error
				// 0005 and returns -1.
				if (theUser.company != ws.device_id.company) {
					MainElvis.logger.warning("Attempt to login with Operator from another Company/Logo");
					ws.errorManager.exec("LOGIN", "0005", ws, "CALL_OPERATOR_ABORT");
					return -1;
				}

				// From here on, the user's store and logo are taken from the registered device.
				theUser.storeid = ws.device_id.storeid;
				theUser.logo = ws.device_id.logo;
				getNSFAuthorizations(ws);
				
				// Additional authorization groups are attached only when both supporting tables
				// exist. They must come after getNSFAuthorizations, because they are added to the
				// entries it creates.
				if (DBCheck.tableExists("system", "assign_funcs_users_groups") && DBCheck.tableExists("system", "operator_authorization_groups_descr")) {
					setAdditionalFuncAuthorizations(ws, ws.operator_id);
				}
				
			}
			else {
				// Operators above store level, and store managers, get a DeviceId with store 0 and
				// device -1, and the result 1 marks a successful login.
				new SetNoSaleFunctions(ws.lh.getOperatorLangCode(), ws);
				xactNo = 1;
				ws.device_id = new DeviceId();
				ws.device_id.company = theUser.company;
				ws.device_id.logo  = theUser.logo;
				ws.device_id.storeid = 0;
				ws.device_id.deviceid  = -1;
			}

			return xactNo;
		} 
		else {
			// A rejected users query reports error 0003 and returns -1.
			ws.errorManager.exec("LOGIN", "0003", ws, "CALL_OPERATOR_ABORT");
			return -1;
		}
	}
	
	private static String escapeSqlString(String value) {
		// Doubles single quotes for use inside a SQL string literal, so O'Neil becomes O''Neil.
		return value.replace("'", "''");
	}
	
	private boolean userDefinedInMoreStores(String userId, BaseElvis ws) {
		String q_result = null;
		int result = 0;
		// COUNT(n0_store_id) skips rows whose store is NULL, so only rows tied to a store are
		// counted.
		String szQuery = "SELECT COUNT(n0_store_id) FROM system.users WHERE sz_user_id = '"+escapeSqlString(userId)+"'";
		
		q_result = SendYB.execute(1002,szQuery,ws);
		
		// A rejected query gives false, and the login then continues without a store dialog.
		if (!ws.isQueryResultOk(q_result)) return false;
		result = Integer.parseInt(q_result);
		
		if (result > 1) return true;
		return false;
		
	}
	
	
	private int askForWorkingStore(String userId, BaseElvis ws) {
		TenderData[]  	storeArrayList = null;
		// The store id is aliased to n0_tender_no so the rows parse into TenderData and can reuse
		// the dialog item builder.
		String 			query = "SELECT u.n0_store_id AS n0_tender_no, "+
								 	 "(SELECT sz_description FROM system.store WHERE n0_store_id = u.n0_store_id) AS \"Descr\" "+
								 "FROM system.users u WHERE sz_user_id = '"+escapeSqlString(userId)+"'";
		
		if (ws == null) return -1;
		
		String q_result = SendYB.execute(1003, query, ws);
		
		if (ws.isQueryResultOk(q_result)) {
			MainElvis.logger.info("List of store is:"+q_result);
			storeArrayList = ws.gson.fromJson(q_result, TenderData[].class); 
			JsonArrayNodeBuilder devArray = ws.jsonFactory.BuildParmsArray(storeArrayList, MainElvis.logger);
			
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title",    "_Selezione Negozio"),
					new ParmVal("Info1",    "_Selezionare il negozio in cui si intende lavorare"),
					new ParmVal("Info2",    " "),
					new ParmVal("Button", ws.lh.getMsg(28,0)),
					new ParmVal("Callback", "CALL_ABORT_FUNCTION"),
					new ParmVal("Items",   devArray),
					new ParmVal("Tenders",   devArray)
				    );  

			String s = ws.jsonFactory.Build( "SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, parm);
			
			try {
				ws.sendMessageJs(s);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
			
			// Blocks until the GUI answers with ID_SELECTED. The dialog is closed after the
			// answer, whatever id was chosen.
			int id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));
			ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, ws);
			
			if (id == -1 ) return -1;
			return id;
		}
		else {
			return -1;
		}
	}
	
	private void getNSFAuthorizations(BaseElvis ws) {
		String q_result = null;
		String szQuery = "SELECT sz_command, bl_store_only, bl_auth_only, bl_allwd_x_in_progr, n0_func_number FROM system.no_sale_func WHERE bl_active = true AND dt_deleted IS NULL";
		NoSaleFuncFlags f;
		
		q_result = SendYB.execute(1003,szQuery,ws);
		MainElvis.logger.finest("RESULT: " + q_result);
		if (ws.isQueryResultOk(q_result)) {
			NoSaleFuncFlags[] nsf = ws.gson.fromJson( q_result, NoSaleFuncFlags[].class);
			// Rows with the same sz_command overwrite earlier ones. The map is never cleared, so
			// repeated calls merge into the existing entries.
			for (NoSaleFuncFlags flagss: nsf) {
				f = flagss;
				mapNonSalesFlags.put(f.sz_command, f);
			}
		}
		else {
			MainElvis.logger.warning("Cannot build authorization map for non sales functions");
		}
	}
	
	public boolean isFuncAllowedWhileXInProgress(String nsf_command) {
		// Commands with no entry, including any command when the map is empty, are allowed while a
		// transaction is in progress.
		NoSaleFuncFlags nf = mapNonSalesFlags.get(nsf_command);
		if (nf != null) {
			return (nf.bl_allwd_x_in_progr);
		}
		else return true;
	}
	
	public int getAuthGroupForAdditionalAuthorization(String nsf_command) {
		MainElvis.logger.finest("Command received: "+nsf_command);
		nsf_command = normalizeCommand(nsf_command);
		MainElvis.logger.finest("Command renamed: "+nsf_command);
		NoSaleFuncFlags nf = mapNonSalesFlags.get(nsf_command);
		// Returns the authorization group id attached by setAdditionalFuncAuthorizations, or 0
		// when the command has no entry or no group.
		if (nf != null && nf.authGroup !=null) return nf.authGroup.n0_operator_authorization_groups_descr_id;
		return 0;
	}
	
	public void setAdditionalFuncAuthorizations(BaseElvis ws, int userId) {
		// A null result, from a rejected query or a parse error, leaves the map unchanged.
		AuthGroup[] group  = getAdditionalFuncAuthorizations(ws, userId);
		NoSaleFuncFlags f;
		if (group != null) {
			for (AuthGroup g: group) {
				f = mapNonSalesFlags.get(g.sz_command);
				f.authGroup = g;
				mapNonSalesFlags.put(g.sz_command, f);
			}
		}
		else return;
	}
	
	public AuthGroup[] getAdditionalFuncAuthorizations(BaseElvis ws, int userId) {
		String q_result = null;
		String szQuery = " SELECT func.sz_command, ass.n0_no_sale_func_id, ass.n0_operator_authorization_groups_descr_id, gr.sz_description as sz_description " + 
						 " FROM system.assign_funcs_users_groups as ass "+
						 " INNER JOIN system.operator_authorization_groups_descr as gr ON gr.n0_id = ass.n0_operator_authorization_groups_descr_id "+
						 " INNER JOIN system.no_sale_func as func ON ass.n0_no_sale_func_id =func.n0_func_number AND func.bl_active = true AND func.dt_deleted IS NULL "+
						 " WHERE gr.dt_deleted IS NULL AND func.bl_active = true AND func.dt_deleted IS NULL AND n0_users_id = "+userId;
		q_result = SendYB.execute(1003,szQuery,ws);
		MainElvis.logger.fine("RESULT: " + q_result);

		if (ws.isQueryResultOk(q_result)) {
			try {
				// A parse failure is logged and turned into null rather than thrown.
				AuthGroup[] group = ws.gson.fromJson( q_result, AuthGroup[].class);
				return group;
			} catch (Exception ex) {
				MainElvis.logger.severe("Error parsing AuthGroup: " + ex.getMessage());
				return null;
			}
		}
		else {
			MainElvis.logger.warning("Cannot build authorization group map for non sales functions");
			return null;
		}

	}
	
}
