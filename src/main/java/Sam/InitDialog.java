package Sam;

import jwebsocket.ParmVal;

/** Start-up dialog of SamStartup: shows the initialization status, a null status closes it. */
public class InitDialog {

	/**
	 * A null status closes the dialog; any other status opens it with that text as Info3 and the
	 * callback set to NONE.
	 */
	public void execute(SamStartup ws, String status) {
		if (status == null)
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		else
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", ws.jsonFactory.BuildParms(new ParmVal("Title", "SAM"),
					new ParmVal("Info3", status), new ParmVal("Callback", "NONE")), null, null, 0, ws);
	}
}
