/*
 * Shows a four-entry maintenance action picker on the GUI and returns the index the user chose, or
 * -1. Each entry's label and icon name becomes a PopUpList item in LoadPopUpList, and the items
 * are sent as the "Tenders" parameter of an ACTION_DIALOG_OPEN request. The call then blocks on
 * the ID_SELECTED callback. FUNCTION_DIALOG_CLOSE is sent before the result is checked, so the
 * dialog closes even on -1.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.ArrayList;

import jwebsocket.ParmVal;

public class MaintSelectAction implements MsgConstants {

	/**
	 * Holds the PopUpList items from the latest execute call, overwritten on each call.
	 */
	Object actionList[] = null;

	public int execute(String title, BaseElvis ws) {
		int id = 0;
		String output;

		MaintenanceActionList maintenanceActionList[] = new MaintenanceActionList[4];

		maintenanceActionList[0] = new MaintenanceActionList();
		maintenanceActionList[0].descr = ws.lh.getMsg(163, 0);
		maintenanceActionList[0].image = new String("add_action.png");

		maintenanceActionList[1] = new MaintenanceActionList();
		maintenanceActionList[1].descr = ws.lh.getMsg(164, 0);
		maintenanceActionList[1].image = new String("update_action.png");

		maintenanceActionList[2] = new MaintenanceActionList();
		maintenanceActionList[2].descr = ws.lh.getMsg(165, 0);
		maintenanceActionList[2].image = new String("delete_action.png");

		maintenanceActionList[3] = new MaintenanceActionList();
		// Unlike the first three entries, this label is a literal rather than a message-table
		// lookup.
		maintenanceActionList[3].descr = "LIST";
		maintenanceActionList[3].image = new String("list_action.png");

		actionList = LoadPopUpList(maintenanceActionList, ws);

		MainElvis.logger.info("Building farray");
		JsonArrayNodeBuilder fArray = ws.jsonFactory.BuildParmsArray(actionList, MainElvis.logger);
		
		MainElvis.logger.info("Sending Dialog to SAM");
		// send Json Request to SAM
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Info1",
				ws.lh.getMsg(156, 0)), new ParmVal("Info2", " "), new ParmVal("Button", ws.lh.getMsg(28, 0)),
				new ParmVal("Callback", "CALL_ABORT_FUNCTION"), new ParmVal("Tenders", fArray));

		output = ws.jsonFactory.Build("SAM", "GUI", "ACTION_DIALOG_OPEN", " ", " ", 0, parm);
		MainElvis.logger.info("Sent to SAM!");
		try {
			ws.sendMessageJs(output);
		} catch (IOException e1) {
			MainElvis.logger.logException(e1);
		}

		// The reply is parsed as an int, so a non-numeric reply throws NumberFormatException. Any
		// value other than -1 is used as an index into maintenanceActionList, so it must lie in
		// 0..3.
		id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));

		ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, ws);
		if (id == -1)
			return id;

		MainElvis.logger.info(" Action is is:<" + maintenanceActionList[id].descr.trim() + ">");

		return id;

	}

	private Object[] LoadPopUpList(MaintenanceActionList[] actionId, MainElvis ws) {

		ArrayList<PopUpList> actions = new ArrayList<PopUpList>();

		MainElvis.logger.info("Loading list. Len is " + actionId.length);
		// Stops at the first null entry, so each PopUpList id equals its array position and
		// matches the index execute returns.
		for (int i = 0; (i < actionId.length) && (actionId[i] != null); i++) {
			MainElvis.logger.info("Loading at " + i + " descr is" + actionId[i].descr);
			MainElvis.logger.info("Loading at " + i + " img is" + actionId[i].image);
			actions.add(new PopUpList(i, actionId[i].descr, actionId[i].image));
		}

		return actions.toArray();
	}

}
