/*
 * Looks up how to react to an error reported by a source, shows or logs it, and tells the caller
 * whether the error blocks further work. exec queries the error table for rows matching source,
 * error and the operator's group, turns each row's message id into text, and routes the row to a
 * GUI dialog or the log. Setters called beforehand shape the next dialog, and some of that state
 * is reset afterwards. A second path gathers a support ticket through an input dialog and mails it
 * from an address built from the operator's login details.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jwebsocket.ParmVal;

public class ErrorManager implements MsgConstants {
	
	/**
	 * This is extra text appended to the next reported message and spoken aloud. exec clears it
	 * after the first row, so later rows and later calls do not repeat it.
	 */
	String addInfoMsg = "";
	String ticketDescr = null;
	String ticketSubject = null;
	String txt = null;
	String cmd = null;
	
	/**
	 * One Mailer on localhost port 25 is shared by every instance and used only for tickets.
	 */
	private static Mailer mail = new Mailer("localhost", 25);
	
	/**
	 * When true, errors update the open info dialog instead of opening a new one.
	 */
	private boolean disabled = false;
	private boolean displayButton = true;
	
	public void disable(boolean b) {
		disabled = b;
	}
	
	public void setMsg(String msg) {
		addInfoMsg = msg;
	}
	
	public void setTicket(String descr, String subject) {
		ticketDescr = descr;
		ticketSubject = subject;
	}
	
	/**
	 * Adds a custom service button with its command. It is ignored while ticket data is set, and
	 * nothing here clears it.
	 */
	public void setBtn2(String txt, String cmd) {
		this.txt = txt;
		this.cmd = cmd;
	}
	
	/**
	 * The argument is stored as is, so passing false hides the OK button. promptError restores
	 * true after the next dialog it opens.
	 */
	public void setNoButton(boolean displayButton) {
		this.displayButton = displayButton;
	}
	
	public boolean exec(String source, String error, String msg, BaseElvis ws) {
		addInfoMsg = msg;
		return(exec(source, error, ws));
	}
	
	/**
	 * Uses ERR_MANAGER_ABORT as the callback of the dialog's button.
	 */
	public boolean exec(String source, String error, BaseElvis ws) {
		return(exec(source, error, ws, "ERR_MANAGER_ABORT"));
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Rows whose group is null or 0 apply to everyone, and other rows apply only to the logged-in
	 * operator's group. Returns true as soon as a row marked blocking is handled, and false when
	 * none is.
	 */
	public boolean exec(String source, String error, BaseElvis ws, String callback) {
		boolean getMsgFromDb = true;
		String q_result = null;
		String query =  "SELECT bl_blocking, sz_action, n0_msg_id, sz_sources, sz_err,  sz_image" +
			" FROM system.assign_err_to_group WHERE sz_sources = '" + escapeSql(source) + "' AND" +
			" sz_err = '"+ escapeSql(error) + "' AND" + " (n0_group_id is NULL or n0_group_id = 0 or n0_group_id = " +
			ws.operatorLogIn.getGroup() + ") ";
		
		MainElvis.logger.finest("EXECUTING: " + query);
		q_result = SendYB.execute(1003, query, ws);
		MainElvis.logger.finest("RESULT: " + q_result);
		
		Errors[] errors;
		// A failed query is treated like no match, so the fallback below runs.
		if (!ws.isQueryResultOk(q_result))
			errors = null;
		else errors = ws.gson.fromJson(q_result, Errors[].class);
		
		// The fallback is a blocking DIALOG row whose msg is already text, so getMsgFromDb is
		// turned off to skip the id lookup.
		if (errors == null ) {
			getMsgFromDb = false;
			MainElvis.logger.severe("Error not found in DB, source: " + source + ", error= " + error);
			errors = new Errors[1];
			errors[0] = new Errors();
			errors[0].source = "Error Manager";
			errors[0].action = "DIALOG";
			errors[0].block = "t";
			errors[0].msg = "Warning: error " + source + " - " + error + " not defined"; 
			errors[0].err = "Not defined";
		}
		
		for (int i = 0; i < errors.length; i++) { 
			MainElvis.logger.finest("source " + errors[i].source);
			MainElvis.logger.finest("action " + errors[i].action);
			MainElvis.logger.finest("block " + errors[i].block);
			MainElvis.logger.finest("msg Num. " + errors[i].msg);
			MainElvis.logger.finest("err " + errors[i].err);
			// Get message from DB
			if (getMsgFromDb) errors[i].msg = ws.lh.getMsg(Integer.parseInt(errors[i].msg.trim()), 0); // Elimino eventuali spazi per sicurezza

			// Add custom message
			errors[i].msg += " " + addInfoMsg;
			
			// Add vocal message
			if ((addInfoMsg != null) && (!addInfoMsg.isEmpty())) {
				// Speech is sent only when extra text is set. Since that text is cleared below, at
				// most the first row triggers it.
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Text", addInfoMsg));
				ws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", parm, null, null, 0, ws);
			}
			
			MainElvis.logger.warning("msg. " + errors[i].msg);
			
			// Clearing here means the extra text is appended to the first row only. With two
			// matching rows, the second row gets just a trailing space.
			addInfoMsg = "";
			// Actions other than DIALOG and LOG get only the warning entry above and no further
			// handling.
			switch(errors[i].action) { 
				case "DIALOG":
					promptError(errors[i], callback , ws);
					break; 
				case "LOG":
					logError(errors[i], ws);
					break;
			}
		
			MainElvis.logger.info("*** STACK TRACE ***");
			MainElvis.logger.info(Arrays.toString(Thread.currentThread().getStackTrace()));
		
			// A blocking row ends the loop, so rows after it are neither shown nor logged. For a
			// non-blocking LOG row followed by a blocking DIALOG row, the first is logged, the
			// dialog opens and true is returned.
			if (errors[i].block.equalsIgnoreCase("t")) return true;
				else continue;
		}
		return false;
	}
	
	/**
	* Log error
	*
	* @param  Errors where error description is stored
	* @return void
	*/
	private void logError(Errors err ,BaseElvis ws) {
		MainElvis.logger.severe("ERR MANAGER: " + "Source: " + err.source + " RC: " + err.err + " Err descr: " + err.msg);
	}
	
	/**
	* Open dialog for error
	*
	* @param  Errors where error description is stored, callback for OK button
	* @return void
	*/
	private void promptError(Errors err, String callback, BaseElvis ws) {
		
		ArrayList<ParmVal> pArray = new ArrayList<ParmVal>();
		// While disabled, only the text line is sent as an update, and the method returns before
		// displayButton is reset.
		if (disabled) {
			pArray.add(new ParmVal("Info3", "(" + err.err + ")" + err.source + ": " + err.msg));
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, null, null, 0, ws);
			return;
		}
		  
		pArray.add(new ParmVal("Title", "_ERROR MANAGER"));
		if (err.image != null)
			pArray.add(new ParmVal("Image", err.image));
		
		// Pending ticket data takes precedence over the custom button from setBtn2, and the ticket
		// button triggers CMD_OPENTICKET.
		if (ticketDescr != null) {
			pArray.add(new ParmVal("ServiceButton", "_Invia Ticket"));
			pArray.add(new ParmVal("ServiceCallback", "CMD_OPENTICKET"));
		}
		else if(txt != null) {
			pArray.add(new ParmVal("ServiceButton", txt));
			pArray.add(new ParmVal("ServiceCallback", cmd));
		}
		pArray.add(new ParmVal("Info3", "(" + err.err + ") " + err.source + ": " + err.msg));
		// Without the button the GUI still receives a Callback, set to NONE.
		if (displayButton) {
			pArray.add(new ParmVal("Button", ws.lh.getMsg(30, 0)));
			pArray.add(new ParmVal("Callback", callback));
		}
		else
			pArray.add(new ParmVal("Callback", "NONE"));
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
		// Resetting here makes setNoButton affect only the one dialog it was set before.
		displayButton =true;
		
	}
	
	/**
	 * The ticket fields are cleared after mailing, as mailTicket also does.
	 */
	public void OpenTicket(BaseElvis ws) {
		MainElvis.logger.severe("Ticket opened: " + ticketDescr + " on sunbject " + ticketSubject);
		mailTicket(ws, ticketSubject, ticketDescr);
		ticketDescr = null;
		ticketSubject = null;
	}
	
	public void mailTicket(BaseElvis ws, String subject, String message) {
		OperatorLogIn o = ws.operatorLogIn; 
		
		// The sender's local part joins company, logo, store, device id and user name with
		// underscores, marking where the ticket came from.
		String sender = "user__" + o.getCompany() + "_" + o.getLogo() + "_" + o.getStore() + "_"
		+ o.initDeviceList.getDeviceId() + "_" + o.theUser.user + "@company.example";
		String recipient = "support@helpdesk.example";
		mail.send(sender, recipient, subject, message, false);
		ticketDescr = null;
		ticketSubject = null;
	}
	
	public void createTicket(BaseElvis ws) {
		String query = "SELECT n0_id AS id, sz_subject AS descr FROM system.otrs_subjects";
		String q_result = null;
		q_result = SendYB.execute(1003, query, ws);
		TmpData[] tmpDataListArray = null;
		if (ws.isQueryResultOk(q_result))
			tmpDataListArray = ws.gson.fromJson(q_result, TmpData[].class);
		
		InputDataList[] inputDataList = new InputDataList[tmpDataListArray.length];
		for (int j = 0; j < tmpDataListArray.length; j++)
		{
			// Each subject row becomes a selectable entry with its trimmed description and its id.
			inputDataList[j] = new InputDataList(tmpDataListArray[j].descr.trim(), tmpDataListArray[j].id);
		}
		
		// SUBJECT and MESSAGE are the dbField names that sendTicket reads back from the submitted
		// data.
		InputFieldsMask[] inputs = new InputFieldsMask[2];
		inputs[0] = new InputFieldsMask(1, "SUBJECT", "Subject", "", "SELECTSTRING", "0", 0, 0, 1, 0, "", "", 0, 0, inputDataList, ws);
		inputs[1] = new InputFieldsMask(2, "MESSAGE", "Message", "", "TEXTAREAFIELD", "0", 200, 0, 1, 0, "", "", 0, 0, null, ws);
		JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(inputs, MainElvis.logger);
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51608, 0)), new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)), new ParmVal("Callbackconfirm", 
		"CMD_CREATE_TICKET"), new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)), new ParmVal("Callbackabort", "CMD_INPUT_ABORT"), new
		ParmVal("Inputs", pArray));
		
		// The message is sent only if Build returned non-null, and send errors are logged.
		String s = ws.jsonFactory.Build(ws.myName, "GUI", " OPEN_INPUT_DIALOG", " ", " ", 0, parm);
		MainElvis.logger.info("Sending JSON:" + s + "<end>");
		if ( s != null) {
					try {
						ws.sendMessageJs( s );
					} catch (IOException e) {
						MainElvis.logger.logException(e);
		 }
		 }
	}
		
		/**
		 * Collects SUBJECT and MESSAGE from the InputData list. A missing field stays empty, and
		 * the subject is prefixed with "ticket request for ".
		 */
		public void sendTicket(BaseElvis ws, JsonNode parms) {
			
			List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", parms);
			String subject = "";
			String message = "";
			
			for (JsonNode n : jsonParms) {
			String s = n.getStringValue("dbField");
			
			if (s.equalsIgnoreCase("SUBJECT"))
				subject = "ticket request for " + n.getStringValue("value");
			else if (s.equalsIgnoreCase("MESSAGE"))
				message = n.getStringValue("value");
			}
			
			mailTicket(ws, subject, message);
		}
		  
		  /**
		   * Calls ForceOff on the MainElvis held by ws.toKill, passing that same object rather
		   * than ws.
		   */
		  public void ForceOff(MainElvis ws) {
			  MainElvis toKill = ws.toKill.getValue();
			  toKill.ForceOff(toKill);
		  }
}
