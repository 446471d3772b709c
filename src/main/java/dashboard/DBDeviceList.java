/*
 * Fills a store's device-list node with one child per device of that store, sorted by description.
 * Each child's ntyp is "_DEV_" plus the name of its store device type. The same JSON is also
 * parsed as DBDeviceInfo records, whose dnid and online fields match the query's column aliases.
 */
package dashboard;

import Sam.Sam_2;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

public class DBDeviceList {

	public static void explore(DashboardNode n, Sam_2 ws) {

		String query = "SELECT d.sz_description as name, d.n0_device_id as dnid, '"
				+ "_DEV_" + "'" + " || s.sz_device_name as ntyp, online_status as online " + 
				"FROM system.devices d INNER JOIN system.store_device_types s ON (d.n0_store_dev_type=s.n0_store_dev_type) " + 
				"WHERE n0_store_id = " + n.dnid + " ORDER BY name";

		String q_result = SendYB.execute(1008, query, ws);

		if (!BaseElvis.isQueryResultOk(q_result))
			return;

		n.children = BaseElvis.gson.fromJson(q_result, DashboardNode[].class);

		DBDeviceInfo[] devInfo = BaseElvis.gson.fromJson(q_result, DBDeviceInfo[].class);
		for(DBDeviceInfo d:devInfo) {
		}
	}

	public static void info (Sam_2 ws, DashboardNode n) {
	}
}
