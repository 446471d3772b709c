/*
 * Three static handlers pull the "parms" node from a JHIM JSON message, log its error text at
 * severe level and set the shared lastError flag.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

public class JhimError {
	/**
	 * Static, so one flag serves every caller; each handler sets it to true and nothing here
	 * clears it.
	 */
	static boolean lastError = false;

	public static void ShowErrorSevere(JsonRootNode root, Sam_2 ws) {
		JsonNode jsonParms = root
				.getNode("parms");
		String szErrMsg = jsonParms.getStringValue("err");
		SamMain.logger.severe("Error" + szErrMsg);
		lastError = true;
	}

	public static void ShowException(JsonRootNode root, Sam_2 ws) {
		JsonNode jsonParms = root
				.getNode("parms");
		String szErrMsg = jsonParms.getStringValue("err");
		SamMain.logger.severe("Error" + szErrMsg);
		lastError = true;
	}

	public static void ShowJposException(JsonRootNode root, Sam_2 ws) {
		JsonNode jsonParms = root
				.getNode("parms");
		String szErrMsg = jsonParms.getStringValue("msg");
		// The numbers come back as text and are parsed to int, so a value such as "1.5" would
		// throw NumberFormatException.
		int errID = Integer.parseInt(jsonParms.getNumberValue("err"));
		int extErrID = Integer.parseInt(jsonParms.getNumberValue("exterr"));
		SamMain.logger.severe("JHIM JPOS Err. " + szErrMsg
				+ " code: " + errID + " ext. Code: " + extErrID);
		lastError = true;
	}
}
