/*
 * Builds the dashboard subtree for one logo and renders its details panel. The constructor names a
 * root node after the logged-in operator's logo and calls explore. explore fetches an
 * operator-list child plus one child per store of the logo and hands each child to DBUserList or
 * DBStore. info counts the devices in the logo's stores, the online subset and the logo's users,
 * then sends the summary as a CMD_DBDETAILS message.
 */
package dashboard;

import Sam.Sam_2;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import json.JsonMessage;

public class DBLogo {
	private DashboardNode n;
	
	public DBLogo(Sam_2 ws) throws Exception {
		int logo = ws.operatorLogIn.getLogo();
		String q="SELECT sz_logo_name AS name FROM system.logos WHERE n0_logo_id="+logo;
		String name = SendYB.execute(1009 , q, ws);
		this.n = new DashboardNode(logo, name, "logo");
		explore(this.n, ws);
	}

	public static void explore(DashboardNode n, Sam_2 ws) {
		// The synthetic row reuses the logo id as dnid; ordering by ntyp sorts "aaa_logouserlist"
		// ahead of the "store" rows. A failed query leaves n.children as it was.
		String query = "SELECT " + n.dnid + " AS dnid, 'Operatori' AS name, '" +
				"aaa_logouserlist" + "' AS ntyp " +
				"UNION SELECT n0_store_id AS dnid, sz_description AS name, '" +
				"store" + "' as ntyp " +
				"FROM system.store " + 
				"WHERE n0_logo_id=" + n.dnid + " ORDER BY ntyp, name";
		
		String q_result = SendYB.execute(1008, query, ws);
		
		if (!BaseElvis.isQueryResultOk(q_result))
			return;
		
		n.children = BaseElvis.gson.fromJson(q_result, DashboardNode[].class);
		
		for (DashboardNode cNode : n.children) {
			if ("aaa_logouserlist".equals(cNode.ntyp)) {
				DBUserList.explore(cNode, ws);
			} else {
				DBStore.explore(cNode, ws);
			}
		}
	}
	
	/**
	 * Same escaping as the other dashboard classes; null returns null and other characters are
	 * copied unchanged.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public DashboardNode getNode() {
		return n;
	}
	
	public static void info(BaseElvis ws, DashboardNode n) {
		String query = "SELECT COUNT(*) FROM system.devices d JOIN system.store s ON d.n0_store_id=s.n0_store_id "
				+ "WHERE s.n0_logo_id = " + n.dnid;
		String q_res = SendYB.execute(1009, query, ws);
		int tot_dev;
		if (BaseElvis.isQueryResultOk(q_res))
			tot_dev = Integer.parseInt(q_res);
		else
			tot_dev = 0;
		
		// Only the online filter differs from the total query, so both counts cover the same store
		// join.
		query += " AND online_status=true"; 
		q_res = SendYB.execute(1009, query, ws);
		int online_dev;
		if (BaseElvis.isQueryResultOk(q_res))
			online_dev = Integer.parseInt(q_res);
		else
			online_dev = 0;

		query = "SELECT COUNT(*) FROM system.users where n0_logo_id="+n.dnid;
		q_res = SendYB.execute(1009, query, ws);
		int tot_users;
		if (BaseElvis.isQueryResultOk(q_res))
			tot_users = Integer.parseInt(q_res);
		else
			tot_users = 0;

		String text = "Logo <B>"+escapeHtml(n.name)+"</B><BR>"+
				"ID: "+n.dnid+"<BR>" + 
			tot_dev+" devices defined<BR>"+
			online_dev+" are online<BR>"+
					tot_users+" users defined";

		new JsonMessage("GUI", "CMD_DBDETAILS", null, null, null, null, 0,
				new DBDetails(text), ws);
	}

}
