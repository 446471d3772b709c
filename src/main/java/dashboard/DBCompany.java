/*
 * Builds the dashboard subtree for one company and renders its details panel. The constructor
 * looks up the name of the logged-in operator's company, wraps it in a root node and calls
 * explore. explore fetches an operator-list child plus one child per logo and recurses into
 * DBUserList or DBLogo for each. info counts the devices reachable through the company's logos,
 * the online subset and the company's users, then sends the HTML summary as a CMD_DBDETAILS
 * message.
 */
package dashboard;

import Sam.Sam_2;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import json.JsonMessage;

public class DBCompany {
	private DashboardNode n;

	/**
	 * The name query returns a single value that becomes the node label; explore runs last, so
	 * getNode returns an already populated tree.
	 */
	public DBCompany(Sam_2 ws) throws Exception {
		int company = ws.operatorLogIn.getCompany();
		String q = "SELECT sz_company_name AS name FROM system.companies WHERE n0_company_id="
				+ company;
		String name = SendYB.execute(1009, q, ws);
		this.n = new DashboardNode(company, name, "company");
		explore(this.n, ws);
	}

	/**
	 * The UNION adds a synthetic operator-list row that reuses the company id as dnid alongside
	 * the logo rows; when the result check fails, n.children is left unchanged.
	 */
	public static void explore(DashboardNode n, Sam_2 ws) {
		//get logo list

		String query = "SELECT " + n.dnid + " AS dnid, 'Operatori' AS name, '"
				+ "aaa_companyuserlist" + "' AS ntyp "
				+ "UNION SELECT " + "n0_logo_id AS dnid, sz_logo_name AS name, '"
				+ "logo" + "' AS ntyp " + "FROM system.logos "
				+ "WHERE n0_company_id=" + n.dnid + " ORDER BY ntyp, name";

		String q_result = SendYB.execute(1008, query, ws);

		if (!BaseElvis.isQueryResultOk(q_result))
			return;

		n.children = BaseElvis.gson.fromJson(q_result, DashboardNode[].class);
		for (DashboardNode cNode : n.children) {
			if ("aaa_companyuserlist".equals(cNode.ntyp)) {
				DBUserList.explore(cNode, ws);
			} else {
				DBLogo.explore(cNode, ws);
			}
		}
	}

	/**
	 * Replaces the five HTML-special characters so names can sit inside the markup, e.g. "A&B"
	 * becomes "A&amp;B"; null passes through as null.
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
				+ "JOIN system.logos l ON s.n0_logo_id=l.n0_logo_id "
				+ "WHERE l.n0_company_id = " + n.dnid;
		BaseElvis.logger.info("Q:"+query);
		String q_res = SendYB.execute(1009, query, ws);
		BaseElvis.logger.info("R:"+q_res);
		int tot_dev;
		// A failed count query yields zero instead of aborting the panel.
		if (BaseElvis.isQueryResultOk(q_res))
			tot_dev = Integer.parseInt(q_res);
		else
			tot_dev = 0;
		
		// Only the online filter is appended, so this count covers the same logo and store joins
		// as the total.
		query += " AND online_status=true"; 
		BaseElvis.logger.info("Q:"+query);
		q_res = SendYB.execute(1009, query, ws);
		BaseElvis.logger.info("R:"+q_res);
		int online_dev;
		if (BaseElvis.isQueryResultOk(q_res))
			online_dev = Integer.parseInt(q_res);
		else
			online_dev = 0;

		query = "SELECT COUNT(*) FROM system.users WHERE n0_company_id="+n.dnid;
		q_res = SendYB.execute(1009, query, ws);
		int tot_users;
		if (BaseElvis.isQueryResultOk(q_res))
			tot_users = Integer.parseInt(q_res);
		else
			tot_users = 0;

		String text = "Company <B>"+escapeHtml(n.name)+"</B><BR>"+
			"ID: "+n.dnid+"<BR>" + 
				tot_dev+" devices defined<BR>"+
			online_dev+" are online<BR>"+
				tot_users+" users defined";

		new JsonMessage("GUI", "CMD_DBDETAILS", null, null, null, null, 0,
				new DBDetails(text), ws);
	}
}
