/*
 * Builds, once at construction, a list of the connected sessions whose logged-in operator is in
 * the "Profilo User" or "Profilo CIT" group, and finds a session in it by device id. Sessions that
 * log in later appear only in a newly built UserList.
 */
package zenvifen;

import java.util.ArrayList;
import java.util.Map;

import jwebsocket.JettyWebSocket;
import jwebsocket.WsServer;

/**
 * Collects the connected sessions whose operator belongs to the user or CIT profile group
 * */
public class UserList implements MsgConstants{

	private ArrayList<BaseElvis> theList = new ArrayList<>();

	public ArrayList<BaseElvis> getTheList() {
		return theList;
	}

	public UserList() {
		//Search for the right users from MainElvisTable
		for (Map.Entry<JettyWebSocket, MainElvis> baseEntry :
			 WsServer.MainElvisTable.entrySet()) {
			// Sessions with no operatorLogIn or no group description are skipped, and the group
			// description must match exactly, including case.
			BaseElvis b = (BaseElvis) baseEntry.getValue();
			OperatorLogIn l = b.operatorLogIn;
			if (l==null)
				continue;
			String gDescr = l.getGroupDescr();
			if (gDescr==null)
				continue;
			if (gDescr.equals("Profilo User") || gDescr.equals("Profilo CIT")) {
				theList.add(b);
				BaseElvis.logger.info("Operator: " + l.getOperator() + ", group: " + gDescr);
			}
		}
	}

	/**
	 * Returns the first session in list order whose device_id is set and matches deviceid, or null
	 * if none does.
	 */
	public BaseElvis FindDeviceUser(int deviceid){
		BaseElvis.logger.info(("Finding user for device " + deviceid));
		for (BaseElvis b: theList) {
			if (b.device_id != null)
				if (b.device_id.deviceid == deviceid)
					return b;
		}
		return null;
	}
}
