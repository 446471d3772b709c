/*
 * Builds the dashboard subtree for one store and renders its details panel. explore gives the
 * store exactly two fixed children, an operator list and a device list, and lets DBUserList and
 * DBDeviceList fill them. info adds a highlighted theoretic balance from getStoreBalance to the
 * device and user counts. It also shows the open period reported by Accountability, or "closed"
 * when there is none. getStoreBalance sums the amounts in rdb_log that are not suspended, voided
 * or refunds, either for the open period or for rows with no period.
 */
package dashboard;

import Sam.Accountability;
import Sam.Sam_2;

import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.SendYB;
import zenvifen.TransHeaders;

import json.JsonMessage;

public class DBStore {
	private DashboardNode n;

	/**
	 * The store name comes back as a single value and becomes the root label before explore fills
	 * in the children.
	 */
	public DBStore(Sam_2 ws) throws Exception {
		int store = ws.operatorLogIn.getStore();
		String q = "SELECT sz_description AS name FROM system.store WHERE n0_store_id="
				+ store;
		String name = SendYB.execute(1009, q, ws);
		this.n = new DashboardNode(store, name, "store");
		explore(this.n, ws);
	}

	public static void explore(DashboardNode n, Sam_2 ws) {
		// Both children carry n.dnid, so DBUserList and DBDeviceList receive the store id and the
		// two lists are told apart only by ntyp.
		n.children = new DashboardNode[2];
		n.children[0] =  new DashboardNode(n.dnid, "Operators", "aaa_storeuserlist");
		n.children[1] = new DashboardNode(n.dnid, "Devices", "devicelist");
		
		DBUserList.explore(n.children[0], ws);
		DBDeviceList.explore(n.children[1], ws);
	}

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

	public static void info(Sam_2 ws, DashboardNode n) {
		String query = "SELECT COUNT(*) FROM system.devices WHERE n0_store_id = "
				+ n.dnid;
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

		query = "SELECT COUNT(*) FROM system.users WHERE n0_store_id=" + n.dnid;
		q_res = SendYB.execute(1009, query, ws);
		int tot_users;
		if (BaseElvis.isQueryResultOk(q_res))
			tot_users = Integer.parseInt(q_res);
		else
			tot_users = 0;

		String text = "Store <B>" + escapeHtml(n.name) + "</B><BR>" + "ID: " + n.dnid
				+ "<BR>" + tot_dev + " devices defined<BR>" + online_dev
				+ " are online<BR>" + tot_users + " users defined <BR>";

		
		String fontAttributeTag = "<b><font color='#FF0000'>";
		String fontAttributeEndTag = "</font></b>";
		
		text += fontAttributeTag;
		text += "Theoretic Balance : " + getStoreBalance(n.dnid, ws);
		text += fontAttributeEndTag;
		text += "<BR>";
		
		// The period is fetched again here, separately from getStoreBalance; replaceFirst changes
		// only the first "T" to a space for display.
		String period = Accountability.getStoreOpenPeriodNumber(n.dnid,ws);
		if (period != null)
			period = period.replaceFirst("T", " ");
		text += "Store period: "+((period != null) ? period : "closed")+"<BR>";


		new JsonMessage("GUI", "CMD_DBDETAILS", null, null, null, null, 0,
				new DBDetails(text), ws);

	}
	
	/**
	 * Returns a formatted amount or "Not Available". The result is the first row whose total
	 * string is not exactly "0.00", cast to int before formatting, so "1234.56" is formatted as
	 * 1234. An empty result, a failed query or only "0.00" totals all give "Not Available". A null
	 * parse result also reports through ws.errorManager.
	 */
	static String getStoreBalance(int store,Sam_2 ws)	{
		
		FormatCurrency fc = new FormatCurrency();
		
		String period = Accountability.getStoreOpenPeriodNumber(store,ws);
		
		BaseElvis.logger.info("PERIOD is "+ period);
		
		BaseElvis.logger.info("===>>> Store Balance Report");
		
		String transQuery = " select "
				          + " n0_unique_str_no,"
				          + "0 as pos,"
				          + "0 as xact, "
				          + "0 as date,"
				          + "dt_period_no,"
				          + "sum(n2_amount_price) AS total,"
				          + "0 as items"
				          + " from rdb_log "
				          + " where n0_unique_str_no = "+store+" and "
				          + " dt_period_no = '"+period+"' AND "
				          + " bl_suspended = 0 AND bl_voided = 0 AND "
				          + " bl_void_prev = 0 AND bl_refund = 0 "
				          + "group by n0_unique_str_no, dt_period_no ";

		// no open period: sum the entries without a period
		if (period == null) {
			transQuery = " select "
					          + " n0_unique_str_no,"
					          + "0 as pos,"
					          + "0 as xact, "
					          + "0 as date,"
					          + "dt_period_no,"
					          + "sum(n2_amount_price) AS total,"
					          + "0 as items"
					          + " from rdb_log "
					          + " where  n0_unique_str_no = "+store+" and "
					          + " dt_period_no is null AND "
					          + " bl_suspended = 0 AND bl_voided = 0 AND "
					          + " bl_void_prev = 0 AND bl_refund = 0 "
					          + "group by n0_unique_str_no, dt_period_no ";
		}
		BaseElvis.logger.info("EXECUTING:" + transQuery);
		String q_result = null;
		
		q_result = SendYB.execute(1008, transQuery, ws);
		
		BaseElvis.logger.info("Query result:<" + q_result + ">");

		if (BaseElvis.isQueryResultOk(q_result)) {
			TransHeaders[] transArray = BaseElvis.gson.fromJson(q_result,
					TransHeaders[].class);

			if (transArray == null) {
				ws.errorManager.exec("SAM", "0009", ws);
				return "Not Available";
			}

			for (int aa = 0; aa < transArray.length; aa++) {
				if (transArray[aa] != null) {
					if (!transArray[aa].total.equals("0.00"))
					return fc.getFormatted((int) Double.parseDouble(transArray[aa].total));
					}
			}
			return "Not Available";
		} else
			return "Not Available";
	}
}
