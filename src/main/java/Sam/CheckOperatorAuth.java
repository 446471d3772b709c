/*
 * Decides whether the logged-in operator may run a POS command and, when not, asks another
 * operator to authorize it through GUI input dialogs. exec loads the auth-only command list,
 * applies the void-last-item and price-change rules, and then checks the operator's group with
 * checkFuncAuth, falling back to localAuthorization. Each prompt sends GET_INPUT, blocks on
 * waitSyncCallBack for GENERIC_INPUT, then sends GET_INPUT_CLOSE, so prompts run one after another
 * on the calling thread. checkAuthGroup runs a separate four-eyes check and appends a
 * Rdb_log_authorization record to Sam.obteVanAuthArray for each successful authorization.
 */
package Sam;

import Iorb.Defines;

import Obtevan.Rdb_log_authorization;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.StringUtil;
import zenvifen.User;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jwebsocket.ParmVal;

/*
 * 
 * Class is responsible to check if User is authorized to run the function.
 * Restricted commands list defined on  no_sale_func.bl_auth_only where bl_auth_only = true.
 */

public class CheckOperatorAuth implements MsgConstants,Defines {


	/**
	 * Commands that close the virtual keyboard before any authorization dialog appears.
	 */
	List<String> _closeKeyboardCommands = Arrays.asList("$VK_DISCOUNT$","$VK_DISCOUNT_AMT$","$VK_DISCOUNT_PERC$","$VK_VOID_PLU$","$VK_PRICE$");


	/**
	 * Returns true when the command may run, either directly or after another operator authorizes
	 * it, and false when blocked or refused. groupid is the current operator's group.
	 */
	public boolean exec(String command, int groupid,Sam_2 Sam){

		boolean ret = false;

		RestrictedCommands _restrictedCommands = new RestrictedCommands();
		boolean _restrictedListUnavailable = false;

		BaseElvis.logger.info("Testing If Command needs Authorization: " + command);
		try{

			// Aggregates every auth-only command into one array, wrapped in $ so entries compare
			// directly with incoming command strings such as "$VOID_PLU$".
			String _query = "SELECT array_agg(CONCAT('$',sz_command,'$')) as _list FROM system.no_sale_func WHERE bl_auth_only = TRUE LIMIT 1";
			String _result = SendYB.execute(1003, _query, Sam);
			_restrictedCommands = BaseElvis.gson.fromJson(_result, RestrictedCommands[].class)[0];

		}catch(Exception e){
			BaseElvis.logger.info("Error Reading Restricted Commands!");
			// With the list unreadable, the check further down treats every command as restricted.
			_restrictedListUnavailable = true;
			BaseElvis.logger.logException(e);
		}

		BaseElvis.logger.info("");
		BaseElvis.logger.info( "Restricted Commands List: " + (_restrictedListUnavailable ? "unavailable" : String.join(",", _restrictedCommands._list)) + "\n");

		// Void commands may skip authorization when only the last item line is being voided.
		if (command.equalsIgnoreCase("$VK_VOID_PLU$") || 
				command.equalsIgnoreCase("$VOID_PLU$") ||
				command.equalsIgnoreCase("$VOID_BARCODE$") ){
			
			BaseElvis.logger.info("getItemLines(): " + Sam.T_Manager.getItemLines() + " ITEM ind to be voided " + Sam.itemInd);

			// With exactly one item line, voiding it is allowed outright when the device option
			// permits.
			if (Sam.deviceOptions.bl_void_last_if_first_item && Sam.T_Manager.getItemLines()==1 ){
				return true;
			}

			if(Sam.deviceOptions.bl_void_last_allowed && Sam.T_Manager.getItemLines() > 1){
				int index = -1;
				try{
					index = Integer.parseInt(Sam.itemInd);
				}catch(Exception e){
					// A non-numeric item index is treated as the last line, so it counts as
					// voiding the last item.
					index = Sam.T_Manager.getItemLines();
				} 
				
				// Example: 3 item lines and itemInd "3" returns true; itemInd "2" continues to the
				// normal checks.
				if (index > 0 && Sam.T_Manager.getItemLines() == index){
					return true;
				}
			}
			
		}

		if(_closeKeyboardCommands.contains(command)){
			Sam.rgh.closeVirtualKeyboard(   );
		}

		if("$VK_DISCOUNT_PERC$".equals(command)){
			// The percentage discount is looked up under the name DISCOUNT for the rest of this
			// method.
			command = "DISCOUNT";
		}
		
		if("$PRICE$".equalsIgnoreCase(command)){
			Sam_2 Ws = Sam;
			// itemInd is 1-based, hence the id-1 array index.
			int id = Integer.parseInt(Ws.itemInd);
			if(Ws.T_Manager.pluArray[id-1].discount!=0){
				// The warning dialog is suppressed while a resume is in progress, but the change
				// is still blocked.
				if(Ws.sellItem.isResumeInProgress() == false)
					Ws.dialogMsg(Ws.lh.getMsg(31, 0),
							Ws.lh.getMsg(51617, 0)+ "<BR>"+ Ws.lh.getMsg(51619, 0)+ "<BR>"+ Ws.lh.getMsg(51620, 0),
							"notfound.png");
				BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is " + Ws.itemInd);
				return false;
			}
		}

		// The current group is checked first; only when it lacks the right is another operator
		// prompted.
		if(_restrictedListUnavailable || _restrictedCommands._list.contains(command)){

			if(!checkFuncAuth(command, groupid)){
				ret = localAuthorization(command,Sam);
			}else{
				ret = true;
			}

		}else{
			ret = true;
		}

		return ret;
	}

	/**
	 * Counts the active, non-deleted auth-only functions assigned to the group whose command
	 * contains the stripped name; any count above zero grants the right.
	 */
	public boolean checkFuncAuth(String command, final int groupid){

		boolean ret = false;

		// Example: "$VK_DISCOUNT$" becomes "DISCOUNT", matched by ILIKE '%DISCOUNT%', so any
		// command containing that text matches.
		command = command.replaceAll("\\$","");
		command = command.replaceAll("VK_", "");

		String query =  "SELECT count(*) FROM system.no_sale_func WHERE n0_func_number IN( " +
				"SELECT n0_func_number FROM system.assign_fm_to_group WHERE n0_group_id = " + groupid + ") " +
				"AND bl_auth_only = true AND sz_command ILIKE '%"+escapeSql(escapeLike(command))+"%' " +
				"AND no_sale_func.bl_active = true AND no_sale_func.dt_deleted IS NULL";


		BaseElvis.logger.info("Executing: " + query);
		String result = SendYB.execute(1002, query, null);
		BaseElvis.logger.info("Result: " + result);

		if(Integer.parseInt( result ) > 0){
			ret = true;
		}else{
			ret = false;
		}

		return ret;
	}

	/**
	 * Returns how many non-deleted exclusion rows tie the tender to the profile in this company,
	 * logo and store; a value above zero means excluded.
	 */
	public int checkTenderExcludedFromProfile( final int tenderId, final int groupId, Sam_2 Sam){

		int ret = 0;


		// Without the exclusion table, no tender is excluded.
		if(!BaseElvis.tableExists("system","exclude_tender_from_profile"))
			return 0; // table not exists resolve to no tender exclusion

		StringBuilder sql = new StringBuilder("")
				.append("SELECT")
				.append(" count(n0_id) as excluded")
				.append(" FROM system.exclude_tender_from_profile")
				.append(" WHERE")
				.append(" n0_profile_id = " + groupId)
				.append(" AND n0_tender_id = " + tenderId)
				.append(" AND n0_company_id = " + Sam.Company_id)
				.append(" AND n0_logo_id = " + Sam.Logo_id)
				.append(" AND n0_store_id = " + Sam.Store_id)
				.append(" AND dt_deleted IS NULL");

		BaseElvis.logger.info("Executing:" + sql.toString()  );
		String res = SendYB.execute(1002, sql.toString() , null);
		BaseElvis.logger.info("Result [checkTenderExcludedFromProfile]: "+ res );
		ret = Integer.parseInt(res);

		return ret;
	}

	/**
	 * Prompts for an operator id under title message 51409 and then for that operator's password.
	 */
	public User askOperator( Sam_2 Sam ){

		return getUserFromGui(Sam, true,51409);
	}

	/**
	 * Asks a second operator to identify and authorize the command with their own group rights. A
	 * refusal shows a message specific to $SALE_MANAGER$ or a generic one, waits for it to be
	 * dismissed and closes it.
	 */
	private boolean localAuthorization(String command,Sam_2 Sam){
		User user = getUserFromGui(Sam, true);
		if(user!=null){
			if(checkFuncAuth( command,user.groupid)){
				return true;
			}else{
				if(command.equalsIgnoreCase("$SALE_MANAGER$")){
					Sam.dialogMsg(Sam.lh.getMsg(51471, 0), Sam.lh.getMsg(51473, 0), "notfound.png");
				}else{
					Sam.dialogMsg(Sam.lh.getMsg(51471, 0), Sam.lh.getMsg(51474, 0), "notfound.png");
				}
				Sam.waitSyncCallBack.execute("GENERIC_INPUT"	,false);
				Sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, Sam);
				return false;
			}
		}else{
			return false;
		}
	}

	private User getUserFromGui(Sam_2 Sam,boolean requestPsw){
		return getUserFromGui(Sam, requestPsw,51471);
	}

	/**
	 * Prompts for an operator id, loads that user for this store or for no store, and optionally
	 * verifies the password. Returns null on cancel, unknown user or wrong password.
	 */
	private User getUserFromGui(Sam_2 Sam, boolean requestPsw, int titleMsg){

		String user = promptOperator(titleMsg, Sam);
		if(user==null){
			return null;
		}

		String query = StringUtil.concatString(User.query, " WHERE system.users.sz_user_id = '", escapeSql(user), "' AND (n0_store_id =", Sam.Store_id, " OR n0_store_id IS NULL)");
		MainElvis.logger.finest("Executing: " + query);
		String q_result = SendYB.execute(1003,query,Sam);
		// the user rows carry the password, so only failures are logged in full
		MainElvis.logger.info("Result: " + (BaseElvis.isQueryResultOk(q_result) ? "<user data>" : q_result) + "<end>");

		if(BaseElvis.isQueryResultOk(q_result)){
			User [] userArray	=	BaseElvis.gson.fromJson(q_result, User[].class);
			// The password is compared against the first returned row only.
			if(requestPsw && !checkPassword(userArray[0].pw, Sam) ){
				return null;
			}else{
				return (userArray!=null && userArray.length>0) ? userArray[0] : null;
			}

		}else{
			Sam.dialogMsg(Sam.lh.getMsg(titleMsg, 0), Sam.lh.getMsg(51472, 0), "notfound.png");
			return null;
		}
	}

	/*
	 * Prompt user for his code id
	 */
	public String promptOperator(final int titleId,Sam_2 Sam){
		// Callbackabort lets the operator cancel; the cancel arrives as an empty string or "-1".
		JsonObjectNodeBuilder parm = Sam.jsonFactory.BuildParms(
				new ParmVal("Title", Sam.lh.getMsg(titleId, 0)),
				new ParmVal("Image", "operator.png"),
				new ParmVal("Label", "operator Id"),
				new ParmVal("Type", "ALPHANUMERIC"),
				new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "0"),
				new ParmVal("Maxlen", "20"),
				new ParmVal("Callbackabort","CANCEL_INPUT"),
				new ParmVal("Default", ""));
		Sam.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, Sam);

		//Wait for user imput
		String user = Sam.waitSyncCallBack.execute("GENERIC_INPUT"	,true);

		//close input op
		Sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null,null, 0, Sam);
		// Both an empty entry and "-1" count as cancellation and yield null.
		if(user.equalsIgnoreCase("") || user.equalsIgnoreCase("-1")){
			return null;
		}else{
			return user;
		}
	}

	/**
	 * Uses default title message 51484.
	 */
	public String promptOperator(Sam_2 Sam){
		return promptOperator(51484,Sam);
	}

	/**
	 * Prompts for a masked password and compares it exactly, case included, with OpPw. The dialog
	 * hides its cancel button, so an entry is required.
	 */
	boolean checkPassword(String OpPw,Sam_2 Sam){

		String pw;

		JsonObjectNodeBuilder parm = Sam.jsonFactory.BuildParms(
				new ParmVal("Title", Sam.lh.getMsg(51471, 0)),
				new ParmVal("Image", "password.png"),
				new ParmVal("Label", Sam.lh.getMsg(20, 0)+ "?"),
				new ParmVal("Type", "ALPHANUMERIC"),
				new ParmVal("Mask", "1"),
				new ParmVal("Minlen", "0"),
				new ParmVal("Maxlen", "15"),
				new ParmVal("HideCancelBtn", "1"),
				new ParmVal("Default", ""));
		
		Sam.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, Sam);

		//Wait for user imput
		pw = Sam.waitSyncCallBack.execute("GENERIC_INPUT"	,true);

		//close input op
		Sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null,null, 0, Sam);

		if( pw.equals(OpPw) ){
			return true;
		}else{
			// Shows access denied, blocks until the dialog is dismissed, and then closes it.
			Sam.dialogMsg(Sam.lh.getMsg(51475, 0), Sam.lh.getMsg(103, 0), "accessdenied.png");
			Sam.waitSyncCallBack.execute("GENERIC_INPUT"	,false);
			Sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, Sam);
			return false;
		}

	}

	/*
	 * User : operator
	 * passwd : operator pw
	 */
	public String checkOperatorinhibitQtyWeight(String user, String passwd,Sam_2 Sam){

		String result = null ;

		// Rows are ordered by store and then logo, so the value for the most specific match comes
		// first when several rows qualify.
		String sql =  "SELECT bl_inhibit_qty_weight FROM system.users where "+
				"sz_user_id='"+ escapeSql(user) + "' "+
				"AND sz_password='" + escapeSql(passwd) +"' "+
				"AND n0_company_id = " + Sam.Company_id +" "+
				"AND (n0_logo_id = " + Sam.Logo_id + " OR n0_logo_id IS NULL) "+
				"AND (n0_store_id = " + Sam.Store_id + " OR n0_store_id IS NULL)"+
				" ORDER BY n0_store_id ASC, n0_logo_id ASC";

		// keep the password out of the log
		MainElvis.logger.info("EXECUTING: " + sql.replace("sz_password='" + escapeSql(passwd) + "'", "sz_password='****'"));
		// Returns the raw query result when it is valid; otherwise returns "t".
		result = SendYB.execute(1002, sql, Sam);
		MainElvis.logger.info("RESULT: " + result);

		if(BaseElvis.isQueryResultOk(result)){
			return result;
		}else{
			return "t";
		}
	}


	/**
	 * Same flow as promptOperator but with a masked field; returns null on cancel.
	 */
	public String promptPassword(final int titleId , Sam_2 Sam){
		JsonObjectNodeBuilder parm = Sam.jsonFactory.BuildParms(
				new ParmVal("Title", Sam.lh.getMsg(titleId, 0)),
				new ParmVal("Image", "password.png"),
				new ParmVal("Label", Sam.lh.getMsg(20, 0)+ "?"),
				new ParmVal("Type", "ALPHANUMERIC"),
				new ParmVal("Mask", "1"),
				new ParmVal("Minlen", "0"),
				new ParmVal("Maxlen", "15"),
				new ParmVal("Callbackabort","CANCEL_INPUT"),
				new ParmVal("Default", ""));
		Sam.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, Sam);

		//Wait for user imput
		String passwd = Sam.waitSyncCallBack.execute("GENERIC_INPUT"	,true);

		//close input op
		Sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null,null, 0, Sam);
		if(passwd.equalsIgnoreCase("") || passwd.equalsIgnoreCase("-1")){
			return null;
		}else{
			return passwd;
		}
	}

	/**
	 * Uses default title message 51871.
	 */
	public String promptPassword(Sam_2 Sam){
		return promptPassword(51871,Sam);
	}

	/**
	 * Four-eyes authorization: a different operator, a member of the authorization group, must
	 * authorize the command. Successes are recorded in Sam.obteVanAuthArray. groupId 0 authorizes
	 * without a prompt.
	 */
	public boolean checkAuthGroup(String command, int groupId, String itemInd,
			boolean isHardwareLogin,Sam_2 Sam) {
		boolean isAuth = false;
		command = Sam.operatorLogIn.normalizeCommand(command);
		// The command is wrapped in $ so it matches the $-form case labels in checkIfIsItemFunc.
		command = command.startsWith("$") ? command : "$" + command + "$";
		SamMain.logger.finest("checkAuthGroup command: " + command + ", groupId:" + groupId);
		/// groupId == 0 means that the command is not assigned to an athorization group
		
		if(groupId != 0){
			// The password is not requested here; it is checked after group membership below.
			User user = getUserFromGui(Sam,false,51656);
			if(user != null){
				if(user.user.equals(Sam.userId)){
					SamMain.logger.severe("SAME OPERATOR NOT PERMITTED IN 4EYES AUTH");
					Sam.dialogMsg(Sam.lh.getMsg(51656, 0), Sam.lh.getMsg(51655, 0), "notfound.png");	
					return false;
				}
				SamMain.logger.info("isUserInsideAuthGroup check "+Sam.obteVanAuthArray.size());

				// Short-circuit order: the password prompt appears only for group members.
				if(isUserInsideAuthGroup(user.user, Sam.Store_id, groupId,Sam) && checkPassword(user.pw,Sam)){
					isAuth = true;
					SamMain.logger.info("isUserInsideAuthGroup inside "+Sam.obteVanAuthArray.size());
					final Rdb_log_authorization r = new Rdb_log_authorization(user.opid, Sam.operatorLogIn.getFunctionId(command), groupId);
					
					final Date date = new java.util.Date();
					final SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					String tmp =  simpleDateformat.format(date);
					// The timestamp is stored already wrapped in single quotes.
					r.DT_TIME_STAMP = "'"+tmp+"'";

					// The item index is recorded only for item-level functions.
					if(checkIfIsItemFunc(command)){
						r.N0_ITEM_ID = "" + itemInd;
					}
					Sam.obteVanAuthArray.add(r);
				}
			}
		}else{
			isAuth = true;
		}
		return isAuth;
	}

	/**
	 * True for commands that act on a single item line, in both plain and VK_ forms.
	 */
	private boolean checkIfIsItemFunc(String command) {
		boolean ret = false;

		switch (command){
		
		case "$DISCOUNT$":
		case "$VK_DISCOUNT$":
		case "$VK_DISCOUNT_AMT$":
		case "$VK_DISCOUNT_PERC$":
		case "$VOID_PLU$":
		case "$VK_VOID_PLU$":
		case "$VOID_BARCODE$":
		case "$VK_PRICE$":
		case "$PRICE$":
		case "$RETURN_ITEM$":
		case "$VARIANTE$":
		case "$CMD_VARIANT$":
		case "$SALE_MANAGER$":
			ret = true;
			break;

		default:
			ret = false;
		}
		return ret;
	}

	/**
	 * True when the users row for this id joins to the given authorization group; a query failure
	 * shows the user-not-found dialog and returns false.
	 */
	private boolean isUserInsideAuthGroup(String user, int storeId, int authGroupId,Sam_2 Sam) {

		boolean ret = false;

		String query = 	User.query + 
				" INNER JOIN system.operator_authorization_groups_def as d ON d.n0_system_user_id = n0_operator_no" + 
				" WHERE d.n0_operator_authorization_groups_descr_id =" + authGroupId +
				" AND system.users.sz_user_id = '" + escapeSql(user) + "'" +
				" AND n0_store_id IN (" + storeId + ", null)" ;



		MainElvis.logger.finest("Executing: " + query);
		String q_result = SendYB.execute(1003,query,Sam);
		// the user rows carry the password, so only failures are logged in full
		MainElvis.logger.info("Result: " + (BaseElvis.isQueryResultOk(q_result) ? "<user data>" : q_result) + "<end>");

		if(BaseElvis.isQueryResultOk(q_result)){
			User [] userArray	=	BaseElvis.gson.fromJson(q_result, User[].class);
			if(userArray!=null && userArray.length>0){
				ret = true;
			}else{
				ret = false;
			}
		}else{
			Sam.dialogMsg(Sam.lh.getMsg(51471, 0), Sam.lh.getMsg(51472, 0), "notfound.png");
		}


		return ret;
	}

	/*
	 * Doubles single quotes so a value can be placed inside an SQL string literal
	 */
	private static String escapeSql(String value){
		// Example: O'Brien becomes O''Brien; null passes through.
		return value == null ? null : value.replace("'", "''");
	}

	/*
	 * Escapes the LIKE pattern characters so a value is matched literally
	 */
	private static String escapeLike(String value){
		// Backslash is escaped first so the backslashes added for % and _ are not doubled again.
		return value == null ? null : value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

}
