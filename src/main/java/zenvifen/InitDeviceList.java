/*
 * Picks the device an operator session will work on and records its details. It builds a device
 * query, either from the session's store or from a device id passed at login, and runs it through
 * SendYB. A single row is taken directly. More rows are shown in a GUI selection dialog, and the
 * code waits for the chosen index. The chosen row's type, id, image, address, number and store are
 * copied into this object's fields and into ws.device_id, and the getters read them back. The
 * first execute overload only sets devIdFromLogin and Devicetype before delegating, so state left
 * by earlier calls shapes later ones.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import jwebsocket.ParmVal;

public class InitDeviceList implements MsgConstants {
	/**
	 * Replaced by the trimmed image of whichever device row is chosen.
	 */
	private String image = new String("u-one.png");
	/**
	 * Null until a device is chosen, then "ip:port" built from the row; the getter falls back to a
	 * local default while null.
	 */
	private String jhimIp = null;
	/**
	 * Numeric device id from login, or null; when set, the single-device query replaces the
	 * store-wide one.
	 */
	private String devIdFromLogin = null;
	/**
	 * -1 means unset; the single-row path fills it only while still -1, but a dialog selection
	 * always overwrites it.
	 */
	private int Devicetype = -1;
	private int _deviceId = -1;
	private int deviceNumber = -1;
	private int _deviceStore = -1;
	/**
	 * Recomputed on each execute from the user's group; admins skip the in-use check and see
	 * occupant names in the popup.
	 */
	private boolean isAdmin;

	public String getImage() {
		return image;
	}

	public int getDeviceNumber() {
		return deviceNumber;
	}

	public int getDevicetype() {
		return Devicetype;
	}

	public int getDeviceId() {
		return _deviceId;
	}

	public int getDeviceStore() {
		return _deviceStore;
	}

	public String getJhimIp() {
		if (jhimIp == null) {
			return "127.0.0.1:2004";
		} else {
			BaseElvis.logger.info("^^^^^^^^^^^^^^^^^ JHIM Address is: " + jhimIp);
			return jhimIp;
		}
	}

	/**
	 * A deviceId such as "42" is kept as the login id, while "abc" (parse failure) or "-1" clears
	 * it; a GUI type of -1 leaves any earlier Devicetype untouched.
	 */
	public int execute(BaseElvis ws, String deviceId, int devTypeFromGui) throws RemoteException {

		int di = -1;

		try {
			di = Integer.parseInt(deviceId);
			this.devIdFromLogin = deviceId;
		} catch (NumberFormatException e) {
			this.devIdFromLogin = null;
		}

		if (di == -1) {
			this.devIdFromLogin = null;
		}

		if (devTypeFromGui != -1) {
			this.Devicetype = devTypeFromGui;
		}

		// Passing -1 keeps the default store filter; the GUI type is stored in Devicetype rather
		// than used to filter.
		return execute(ws, -1);
	}

	public int execute(BaseElvis ws, int deviceType) throws RemoteException {

		Object[] deviceArrayList = null;

		// Default filter excludes devices whose store device type is named 'YELLOWBOX'; an
		// explicit type replaces it, e.g. 5 gives "AND system.devices.n0_store_dev_type=5 ".
		String filterDev = "AND 'YELLOWBOX' <> (SELECT sz_device_name FROM system.store_device_types WHERE system.devices.n0_store_dev_type=system.store_device_types.n0_store_dev_type)";

		String szErr;

		int xact = -1;

		if (ws == null) {
			return -1;
		}

		// Any of company, logo or store id at zero or below sends an ERROR to the GUI and stops
		// before any query runs.
		if (ws.Company_id <= 0 || ws.Logo_id <= 0 || ws.Store_id <= 0) {
			ws.jsonFactory.sendJson("GUI", "ERROR",
					ws.jsonFactory.BuildParms(new ParmVal("Val", "XACT NOT FOUND!!")), null, null, 0, ws);
			return -1;
		}

		isAdmin = ((ws.operatorLogIn.theUser.groupdescr.equals("Profilo Logo"))
				|| (ws.operatorLogIn.theUser.groupdescr.equals("DEPOSIT SUPPORT"))) ? true : false;

		if (deviceType != -1) {
			filterDev = "AND system.devices.n0_store_dev_type=" + deviceType + " ";
		}

		String query;
		// query2 gets every SSSS and :<filterDev> substituted; queryById gets only the first
		// :<deviceId>.
		if (this.devIdFromLogin == null) {
			query = DeviceId.query2;

			query = query.replaceAll("SSSS", "" + ws.Store_id);
			query = query.replaceAll(":<filterDev>", filterDev);
		} else {
			query = DeviceId.queryById;
			query = query.replaceFirst(":<deviceId>", this.devIdFromLogin);
		}

		MainElvis.logger.info("EXECUTING: " + query);
		String q_result = SendYB.execute(1003, query, ws);
		// On failure the error text names the login device id when one was given, then a dialog is
		// shown and the thread pauses 5 seconds before returning -1.
		if (!BaseElvis.isQueryResultOk(q_result)) {
			// il device non e' censito/attivo
			if (this.devIdFromLogin != null) {
				szErr = ws.lh.getMsg(51757, 0) + " " + this.devIdFromLogin + " "
						+ ws.lh.getMsg(51758, 0);
			} else {
				szErr = ws.lh.getMsg(51759, 0);
			}

			ws.dialogMsg("LOGIN FALLITO", szErr, "stop.png");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			return -1;
		}

		DeviceId[] deviceidArray = BaseElvis.gson.fromJson(q_result, DeviceId[].class);
		// Store description and the dialog title both come from the first row's store.
		String storeDescr = getStoreDescr(deviceidArray[0].storeid, ws);

		// Exactly one row skips the dialog and the in-use check; if a device address is already
		// held and matches this row's address (case-insensitive), -1 is returned without changing
		// state.
		if (deviceidArray.length == 1) {
			int id = 0;

			if (this.jhimIp != null) {
				if (deviceidArray[id].szJhimIp.equalsIgnoreCase(this.jhimIp))
					return -1;
			}
			if (this.Devicetype == -1)
				this.Devicetype = deviceidArray[id].devicetype;

			this._deviceId = deviceidArray[id].deviceid;
			xact = deviceidArray[id].xact;

			this.image = deviceidArray[id].image.trim();
			ws.device_id = deviceidArray[id];
			this.jhimIp = deviceidArray[id].szJhimIp + ":" + deviceidArray[id].n0JhimPort;
			this.deviceNumber = deviceidArray[id].devicenumber;
			this._deviceStore = deviceidArray[id].storeid;
			new SetNoSaleFunctions(ws.lh.getOperatorLangCode(), ws);
			return xact; // elimina popup
		}

		// Popup entries are numbered by array position, so the ID the GUI returns indexes
		// deviceidArray directly.
		deviceArrayList = LoadPopUpList(deviceidArray, ws);
		JsonArrayNodeBuilder devArray = ws.jsonFactory.BuildParmsArray(deviceArrayList, MainElvis.logger);

		JsonObjectNodeBuilder parm = null;

		// With a usable store image (not null and not the text "null") the image goes in and the
		// list is sent only as "Tenders"; otherwise the same list is sent as both "Items" and
		// "Tenders".
		if (deviceidArray[0].storeimage != null && deviceidArray[0].storeimage.equalsIgnoreCase("null") == false) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title", storeDescr + ", " + deviceidArray[0].storeid),
					new ParmVal("Info1", ws.lh.getMsg(128, 0)), new ParmVal("Info2", " "),
					new ParmVal("Image", deviceidArray[0].storeimage), new ParmVal("Button", ws.lh.getMsg(28, 0)),
					new ParmVal("Callback", "CALL_ABORT_FUNCTION"), new ParmVal("Tenders", devArray));
		} else {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title", storeDescr + ", " + deviceidArray[0].storeid),
					new ParmVal("Info1", ws.lh.getMsg(128, 0)), new ParmVal("Info2", " "),
					new ParmVal("Button", ws.lh.getMsg(28, 0)), new ParmVal("Callback", "CALL_ABORT_FUNCTION"),
					new ParmVal("Items", devArray), new ParmVal("Tenders", devArray));
		}

		String s = ws.jsonFactory.Build("SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, parm);
		try {
			ws.sendMessageJs(s);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
		}

		// Blocks until the GUI answers ID_SELECTED; -1 means the exit button.
		int id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));
		ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, ws);

		if (id == -1) // Tasto esci selezionato
			return -1;

		// For non-admins, a device already held by another session raises error "CMSERVER" "9" and
		// aborts.
		if (!isAdmin) {
			// per i non admin si verifica se il device e' gia' in uso
			UserList uList = new UserList();
			BaseElvis b = uList.FindDeviceUser(deviceidArray[id].deviceid);
			if (b != null) {
				ws.errorManager.exec("CMSERVER", "9", ws);
				return -1;
			}
		}
		this.Devicetype = deviceidArray[id].devicetype;
		this._deviceId = deviceidArray[id].deviceid;
		xact = deviceidArray[id].xact;

		this.image = deviceidArray[id].image.trim();
		ws.device_id = deviceidArray[id];
		this.jhimIp = deviceidArray[id].szJhimIp + ":" + deviceidArray[id].n0JhimPort;
		this.deviceNumber = deviceidArray[id].devicenumber;
		this._deviceStore = deviceidArray[id].storeid;

		// Unlike the single-row path, this step is skipped when the session's device type is 28.
		if (ws.getDeviceType() != 28) {
			new SetNoSaleFunctions(ws.lh.getOperatorLangCode(), ws);
		}

		return xact;
	}

	/**
	 * Returns the second '='-separated token of the result, e.g. "a=b=c" gives "b"; null when the
	 * query fails or fewer than two tokens exist.
	 */
	private String getStoreDescr(int storeid, BaseElvis ws) {
		String query = new String("select sz_description from system.store where n0_store_id=" + storeid);
		MainElvis.logger.info(" EXECUTING : " + query);
		String result = SendYB.execute(1001, query, ws);
		int xx = 0;
		if (BaseElvis.isQueryResultOk(result) == false) {
			return null;
		}

		StringTokenizer st_json = new StringTokenizer(result, "=");
		while (st_json.hasMoreTokens()) {
			String tmp = st_json.nextToken();
			if (xx == 1) {
				return tmp;
			}
			xx++;
		}

		return null;
	}

	/**
	 * Builds one popup entry per row up to the first null; for admins a device in use gets the
	 * operator's name appended in red HTML.
	 */
	private Object[] LoadPopUpList(DeviceId[] deviceId, MainElvis ws) {

		ArrayList<PopUpList> devices = new ArrayList<>();

		UserList uList = null;
		if (isAdmin)
			uList = new UserList();
		for (int i = 0; i < deviceId.length; i++) {
			String devStr = deviceId[i].descr;
			if (deviceId[i] == null)
				break;

			if (isAdmin) {
				BaseElvis b = uList.FindDeviceUser(deviceId[i].deviceid);
				if (b != null)
					devStr = devStr.concat(" - <FONT COLOR=\"FF0000\">" + b.operatorName + "</FONT>");
			}

			devices.add(new PopUpList(i, devStr, deviceId[i].image));
		}
		return devices.toArray();
	}
}
