/*
 * Fetches the users that belong to one user-list node and attaches them as its children. getClause
 * turns the list type into a WHERE condition on system.users, and explore deserialises the rows
 * straight into DashboardNode objects of type 'user'.
 */
package dashboard;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

public class DBUserList {
	/**
	 * Each level leaves out the levels below it; for example, company id 7 gives the users of
	 * company 7 that have no logo. Any other type gives null.
	 */
	private static String getClause (String ntyp, int dnid) {
		switch (ntyp) {
		case DashboardInfo.T_SYSTEMUSERLIST:
			return "n0_company_id IS NULL";
		case DashboardInfo.T_COMPANYUSERLIST:
			return "n0_company_id="+dnid+" AND n0_logo_id IS NULL";
		case DashboardInfo.T_LOGOUSERLIST:
			return "n0_logo_id="+dnid+" AND n0_store_id IS NULL";
		case DashboardInfo.T_STOREUSERLIST:
			return "n0_store_id="+dnid;
		}
		return null;
	}

	public static void explore (DashboardNode n, BaseElvis ws) {
		String whereClause = getClause(n.ntyp, n.dnid);
		if (whereClause == null)
			return;
		
		String query = "SELECT sz_user_id AS name, n0_operator_no AS dnid, 'user' AS ntyp FROM system.users WHERE "
				+ whereClause
				+ " ORDER BY name";

		String q_result = SendYB.execute(1008, query, ws);
		if (!BaseElvis.isQueryResultOk(q_result))
			return;
		
		n.children = BaseElvis.gson.fromJson(q_result, DashboardNode[].class);
	}

	public static void info(BaseElvis ws, DashboardNode n) {
		String whereClause = getClause(n.ntyp, n.dnid);
		if (whereClause == null)
			return;
	}
}
