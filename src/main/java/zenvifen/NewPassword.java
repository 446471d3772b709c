/*
 * Runs the change-password dialog. It asks twice for a numeric password, checks that the two
 * entries agree, writes the value to the remote database and then to the local one, and shows a
 * congratulation dialog. Every failing path returns -1, including a cancel that the input callback
 * reports as "-1". Success returns 0.
 */
package zenvifen;

import argo.jdom.JsonObjectNodeBuilder;

import java.rmi.RemoteException;

import jwebsocket.ParmVal;

public class NewPassword implements MsgConstants {
	public NewPassword() {
	}

	public int prompt(BaseElvis ws) {

		String pw1 = null;
		String pw2 = null;
		int ret = 0;

		pw1 = getNewPw(ws.lh.getMsg(69, 0), ws);
		if (pw1.equals("-1")) 
		{
			return -1;
		}

		if (pw1 != null) {
			pw2 = getNewPw(ws.lh.getMsg(108, 0), ws);
		}
		
		if (pw2.equals("-1")) 
		{
			return -1;
		}

		if (!validatePw(pw1, pw2)) 
		{
			displayWrongPw(ws);
			return -1;
		}

		// clear prev. screen and display congratulation
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

		ret = 0;

		try {
			ret = writeBcryptPw(pw1, ws);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
			ret = -1;
		}

		if (ret != 0) {
			return ret;
		}

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(107, 0)),
				new ParmVal("Image", "congrats.png"), new ParmVal("Button", ws.lh.getMsg(30, 0)), new ParmVal("Callback",
						"INFO_DIALOG_CLOSE"));

		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);

		return ret;
	}

	private int writeBcryptPw(String pw, BaseElvis ws) throws RemoteException {
		MainElvis.logger.info("Write new PW on DB");

		// single quotes are doubled so the values cannot break out of the SQL literals
		String userId = String.valueOf(ws.userId).replace("'", "''");
		String query = new String("update system.users set sz_password = '" + pw.replace("'", "''") + "'"
				+ " where sz_user_id = '" + userId + "'");

		// UPDATE ON REMOTE DB FIRST
		MainElvis.logger.info("EXECUTING: update system.users set sz_password for user '" + userId + "'"
				+ "On remote DB First");
		String q_result = SendYB.execute(1000, query, ws);
		MainElvis.logger.info("Update Remote DB RESULT: " + q_result + "<end>");
		// If the remote update fails, the local update is skipped and both copies keep the old
		// value.
		if (!BaseElvis.isQueryResultOk(q_result)) 
		{
			return -1;
		}
		MainElvis.logger.info("Update Remote DB RESULT: " + q_result + "<end>");

		// now update local DB
		q_result = SendYB.execute(1001, query, ws);

		MainElvis.logger.info("Update Local DB RESULT: " + q_result + "<end>");

		if (!BaseElvis.isQueryResultOk(q_result)) 
		{
			return -1;
		} 
		else 
		{
			return 0;
		}
	}

	private void displayWrongPw(BaseElvis ws) {
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(31, 0)),
				new ParmVal("Image", "notfound.png"), new ParmVal("Info3", ws.lh.getMsg(103, 0)), new ParmVal(
						"Button", ws.lh.getMsg(30, 0)), new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

	}

	private String getNewPw(String message, BaseElvis ws) {
		String pw = null;

		// Minlen 1 and Maxlen 7 limit input to 1 to 7 digits. Combined with validatePw, only
		// entries of 4 to 7 digits can succeed.
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(68, 0)), new ParmVal(
				"Label", message), new ParmVal("Type", "NUMERIC"), new ParmVal("Mask", "1"), new ParmVal("Minlen", "1")
				, new ParmVal("Maxlen", "7"), new ParmVal("Default", ""), new ParmVal("Callback",
						"INFO_DIALOG_CLOSE"));
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		// Blocks until the GENERIC_INPUT callback delivers the typed value. prompt treats a
		// returned "-1" as a cancel.
		pw = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);

		return pw;
	}

	/**
	 * Rejects null, the word "default" in any case, and anything shorter than 4 characters, then
	 * requires the second entry to match ignoring case. For example, 1234 twice passes, while 123
	 * twice fails on length.
	 */
	private boolean validatePw(String pw1, String pw2) {

		if (pw1 == null)
			return false;
		if (pw1.equalsIgnoreCase("default"))
			return false;
		if (pw1.length() < 4)
			return false;
		if (pw1.equalsIgnoreCase(pw2))
			return true;

		return false;
	}

}
