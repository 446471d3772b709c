/*
 * Renders the details panel for a single device. info reads the transaction-log offset and size,
 * then has getSyncStatus fill the remaining fields. It sends HTML with a progress bar and
 * current-of-total counters for database and system updates. getSyncStatus resolves the device's
 * store, then reads the last applied id and the highest available id from the replicator and
 * update sync tables; in those tables a client or store id of 0 also matches.
 */
package dashboard;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import json.JsonMessage;

public class DBDevice {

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

	/**
	 * Returns 0 for anything Long.parseLong rejects, including null or a failed query result, so
	 * missing sync rows show as 0.
	 */
	private static long safeConvert(String s) {
		long l = 0;
		try {
			l = Long.parseLong(s);
		} catch (Exception e) {
		}
		return l;
	}

	public static void info(BaseElvis ws, DashboardNode n) {

		DBDeviceInfo di[] = null;

		String query = "SELECT n0_journal_index as offset, n0_tlog_size as size FROM system.devices "
				+ "WHERE n0_device_id=" + n.dnid;

		String q_res = SendYB.execute(1008, query, ws);

		if (BaseElvis.isQueryResultOk(q_res))
			di = BaseElvis.gson.fromJson(q_res, DBDeviceInfo[].class);
		else
			di = null;
		if (di == null || di.length == 0)
			di = new DBDeviceInfo[] { BaseElvis.gson.fromJson("{}", DBDeviceInfo.class) };

		// Indexes di[0]; an empty record is used when the first query returns no row.
		getSyncStatus(n.dnid, ws, di[0]);

		// Strips the "_DEV_" prefix that DBDeviceList puts on ntyp, e.g. "_DEV_POS" gives "POS";
		// an ntyp shorter than five characters throws StringIndexOutOfBoundsException.
		String devType = n.ntyp.substring("_DEV_".length(), n.ntyp.length());

		String text = DashboardInfo.Paragraph("Device: <B>"+escapeHtml(n.name)+"</B><BR>"+
				"ID: "+n.dnid+"<BR>" + 
				"Type: "+escapeHtml(devType)+"<BR>")		
			+ DashboardInfo.ProgressBar("tlog"+n.dnid,"Tlog transferred: <DIV class='tlogoffset' style='display:inline'>%d</DIV> of <DIV class='tlogsize' style='display:inline'>%d</DIV>", di[0].offset,
					di[0].size);

		// Each element id has the device id appended, so the counters of different devices get
		// distinct ids in the page.
		text += DashboardInfo.Paragraph("DB updates: " + "<div id='curdb" + n.dnid + "' style='display:inline'>" + di[0].curdb + "</div>"
				 + " of " + "<div id='totdb" + n.dnid + "' style='display:inline'>" + di[0].totdb + "</div>" +
				 "<BR>System updates:" + " <div id='cursys" + n.dnid + "' style='display:inline'>" + di[0].cursys + "</div>" + " of "
				 + "<div id='totsys" + n.dnid + "' style='display:inline'>" + di[0].totsys + "</div>");
		
		new JsonMessage("GUI", "CMD_DBDETAILS", null, null, null, null, 0,
		new DBDetails(text), ws);

	}
	/*
	 * 
	 * grab sync info to update db
	 *
	 */
	static void getSyncStatus(int id, BaseElvis ws, DBDeviceInfo d) {
		long store;
		String q_res, query;
		// get store id
		query = "SELECT n0_store_id FROM system.devices WHERE n0_device_id=" + id;
		q_res = SendYB.execute(1009, query, ws);
		// The store id feeds both MAX queries below; if the lookup fails it is 0, and then only
		// rows with store id 0 match.
		store = safeConvert(q_res);
		
		query = "SELECT n0_last_seq_on_sync_log FROM replicator_pointsync "
				+ "WHERE n0_pos_number =" + id;
		q_res = SendYB.execute(1009, query, ws);
		d.curdb = safeConvert(q_res);

		query = "SELECT MAX(n0_id) FROM replicator_synclog "
				+ "WHERE (n0_client_id = " + id + " OR n0_client_id = 0) "
				+ "AND (n0_store_id = " + store + " OR n0_store_id= 0)";
		q_res = SendYB.execute(1009, query, ws);
		d.totdb = safeConvert(q_res);
		// Clamps the position so the counter never exceeds its total, e.g. curdb 120 with totdb
		// 100 becomes 100.
		if (d.curdb > d.totdb)
			d.curdb = d.totdb;
		query = "SELECT n0_last_id FROM update_pointsync " + "WHERE n0_client_id ="
				+ id;
		q_res = SendYB.execute(1009, query, ws);
		d.cursys = safeConvert(q_res);

		query = "SELECT MAX(n0_id) FROM update_synclog " + "WHERE (n0_client_id = "
				+ id + " OR n0_client_id = 0) " + "AND (n0_store_id = " + store
				+ " OR n0_store_id= 0)";
		q_res = SendYB.execute(1009, query, ws);
		d.totsys = safeConvert(q_res);
		if (d.cursys > d.totsys)
			d.cursys = d.totsys;
	}
}
