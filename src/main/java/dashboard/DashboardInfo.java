/*
 * Sends a selected dashboard node to the info handler for its type, and supplies small HTML
 * helpers. The constructor matches the fixed type strings first. A type starting with _DEV_ goes
 * to DBDevice, and any other type is only logged. ProgressBar and Paragraph wrap text in DIVs for
 * the detail panels.
 */
package dashboard;

import Sam.Sam_2;

import zenvifen.BaseElvis;

public class DashboardInfo {
	public static final String T_SYSTEM = "system";
	public static final String T_COMPANY = "company";
	public static final String T_LOGO = "logo";
	public static final String T_STORE = "store";
	public static final String T_USER = "user";
	public static final String T_SYSTEMUSERLIST = "aaa_systemuserlist";
	public static final String T_COMPANYUSERLIST = "aaa_companyuserlist";
	public static final String T_LOGOUSERLIST = "aaa_logouserlist";
	public static final String T_STOREUSERLIST = "aaa_storeuserlist";
	public static final String T_DEVICELIST = "devicelist";
	public static final String T_DEVICE_PREFIX = "_DEV_";
	

	public DashboardInfo(Sam_2 ws, DashboardNode n) {
		// n.ntyp must not be null, because a switch on a null String throws NullPointerException.
		switch (n.ntyp) {
		case T_SYSTEM:
			DBSystem.info(ws, n);
			return;
		case T_COMPANY:
			DBCompany.info(ws, n);
			return;
		case T_LOGO:
			DBLogo.info(ws, n);
			return;
		case T_STORE:
			DBStore.info(ws, n);
			return;
		case T_USER:
			DBUser.info(ws, n);
			return;
		case T_SYSTEMUSERLIST:
		case T_COMPANYUSERLIST:
		case T_LOGOUSERLIST:
		case T_STOREUSERLIST:
			DBUserList.info(ws, n);
			return;
		case T_DEVICELIST:
			DBDeviceList.info(ws, n);
			return;
		}
		if (n.ntyp.startsWith(T_DEVICE_PREFIX))
			DBDevice.info(ws, n);
		else
			BaseElvis.logger.severe("Unknown dashboard node type: "+n.ntyp);
	}
	
	public static String ProgressBar (String id, String msg, long value, long total) {
		long percent;
		// A zero total counts as complete, which avoids dividing by zero; otherwise, for example,
		// value 3 of total 8 gives 300/8 = 37 by integer division.
		if (total == 0)
			percent = 100;
		else
			percent = value * 100 / total;

		// msg is itself a format string that receives value and total, such as "%d of %d".
		return String.format("<DIV CLASS='progress-bars' ID='" + id + "'val=%d>%s</DIV>", 
				percent,
				String.format(msg, value, total));
	}
	
	public static String Paragraph (String text) {
		return String.format("<DIV class='dashboard'>%s</DIV>", text);
	}
}
