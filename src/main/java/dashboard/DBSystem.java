/*
 * Builds the top of the dashboard tree and renders the system-wide details panel. The constructor
 * queries every company plus a synthetic system operator-list row with dnid 0, then recurses into
 * DBUserList or DBCompany for each child, so the whole tree is built at construction. info counts
 * devices assigned to any store, the online subset and all users, then sends them as a
 * CMD_DBDETAILS message.
 */
package dashboard;

import Sam.Sam_2;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import json.JsonMessage;

public class DBSystem {

	private DashboardNode n = new DashboardNode(0, "System",
			"system");

	public DBSystem(Sam_2 ws) throws Exception {
		String query = "SELECT 0 AS dnid, 'Operatori' AS name, '" +
				"aaa_systemuserlist" + "' AS ntyp " + 
				"UNION SELECT n0_company_id AS dnid, sz_company_name AS name, '" +
				"company" + "' AS ntyp " + 
				"FROM system.companies " + 
				"ORDER BY ntyp, name";

		String q_result = SendYB.execute(1008, query, ws);

		// If the query fails, the root's children are not set and construction still completes
		// without an error.
		if (BaseElvis.isQueryResultOk(q_result)) {

			n.children = BaseElvis.gson.fromJson(q_result, DashboardNode[].class);
			
			for (DashboardNode node : n.children) 
			{
				if ("aaa_systemuserlist".equals(node.ntyp)) 
				{
					DBUserList.explore(node, ws);
				} 
				else 
				{
					DBCompany.explore(node, ws);
				}
			}
		}
	}

	public DashboardNode getNode() {
		return n;
	}

	public static void info(Sam_2 ws, DashboardNode n) {
		// Devices with a null store id are left out of both counts, since the online query only
		// appends a filter to this one.
		String query = "SELECT COUNT(*) FROM system.devices WHERE n0_store_id IS NOT NULL";
		String q_res = SendYB.execute(1009, query, ws);
		int tot_dev;
		if (BaseElvis.isQueryResultOk(q_res))
			tot_dev = Integer.parseInt(q_res);
		else
			tot_dev = 0;

		query += " AND online_status=true";
		q_res = SendYB.execute(1009, query, ws);
		int online_dev;
		if (BaseElvis.isQueryResultOk(q_res))
			online_dev = Integer.parseInt(q_res);
		else
			online_dev = 0;
		
		query = "SELECT COUNT(*) FROM system.users";
		q_res = SendYB.execute(1009, query, ws);
		int tot_users;
		if (BaseElvis.isQueryResultOk(q_res))
			tot_users = Integer.parseInt(q_res);
		else
			tot_users = 0;

		String text = "<B>SYSTEM</B><BR>"+
			tot_dev+" devices defined<BR>"+
			online_dev+" are online<BR>"+
				tot_users+" users defined";

		new JsonMessage("GUI", "CMD_DBDETAILS", null, null, null, null, 0,
				new DBDetails(text), ws);
	}
}
