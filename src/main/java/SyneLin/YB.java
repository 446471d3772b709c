package SyneLin;

import Obtevan.Rdb_log;
import gartenix.DbQuery;
import gartenix.DbStatement;
import gartenix.QueryHelper;
import json.JsonObj;
import json.JsonUtil;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.ElvisLogger;
import zenvifen.http.HttpRequest;

import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * YB: the database service that SAM reaches over RMI as "RMIserver.YB". Every command runs through
 * gartenix on the connections of system.db_connections: 1 is the local DB, 2 the remote one.
 * Until both are open, rmicall throws YBNotReadyException.
 */
public class YB implements SyneLin_2 {

	static final int LOCAL = 1, REMOTE = 2;
	/**
	 * This subquery has a single placeholder, the store id. log() binds the store value in that
	 * position.
	 */
	static final String OPEN_PERIOD = "(SELECT max(dt_period) FROM system.periods WHERE n0_store_id = ?::integer"
			+ " AND sz_status = 'O' AND n0_terminal_id IS NULL AND n0_operator_no IS NULL)";
	/**
	 * volatile because start() sets it on its own thread while rmicall reads it on RMI threads.
	 */
	static volatile boolean ready = false;
	static YB instance;
	/**
	 * Seconds set by command 999. The next remote() call uses the value and resets it.
	 */
	private int remoteTimeout = 0;

	public String rmicall(int cmd, Object p) throws YBNotReadyException {
		if (!ready)
			throw new YBNotReadyException();
		try {
			switch (cmd) {
			case 999:
				// For example, "30" makes the next remote query run with statement_timeout 30000
				// ms.
				remoteTimeout = Integer.parseInt((String) p);
				return "DONE";
			case 1000:
				return remote(() -> DbQuery.freeQuery((String) p, REMOTE));
			case 1001:
				return DbQuery.freeQuery((String) p, LOCAL);
			case 1002:
				return DbQuery.freeQueryFast((String) p, LOCAL);
			case 1003:
				return DbQuery.freeQueryJsonArray((String) p, LOCAL);
			case 1005:
				Connection c = DbStatement.getConnection(REMOTE);
				// isValid waits at most 2 seconds. A null connection also reports OFFLINE.
				return c != null && c.isValid(2) ? "ONLINE" : "OFFLINE";
			case 1008:
				String q = (String) p;
				// "<n><:>sql" runs the query on connection n
				if (QueryHelper.isMultiDbQuery(q))
					return remote(() -> DbQuery.freeQueryJsonArray(QueryHelper.getQuery(q), QueryHelper.getConnection(q)));
				// the JSON array of 1003 (gartenix builds it only on connection 1), zero rows " NO RECORD FOUND"
				return remote(() -> DbQuery.freeQueryFast("SELECT array_to_json(array_agg(row_to_json(t))) FROM (" + q + ") t", REMOTE));
			case 1013:
			case 1021:
				// 1021 draws the credit-note counter and 1013 the invoice counter. p is the store
				// id as text, and surrounding spaces are allowed.
				return nextNumber(cmd == 1021, Integer.parseInt(((String) p).trim()));
			case 1009:
				return remote(() -> DbQuery.freeQueryFast((String) p, REMOTE));
			case 1019:
				// GOLD customers that hold the text: the named statement Gold.customerSearch, on GOLD's connection
				DbAccessByNick gold = new DbAccessByNick();
				gold.szNickName = "Gold.customerSearch";
				gold.paramValuesMap.put("search", p);
				return DbQuery.freeQueryByNick(gold);
			case 1500:
				return HttpRequest.fromJSON((String) p).execute();
			case 10001:
			case 10002:
				return DbQuery.freeQueryByNick(p);
			case 10004:
				return DbQuery.freeQueryByNickJson(p);
			case 200:
				// "<xact>,0,0,0,<operator>,<company>,<store>,<device>,<transType>"
				String[] f = ((String) p).split(",");
				// Fields 1 to 3 and 5 are not read. Fewer than 9 fields throws, and the catch
				// turns that into "SQL ERROR".
				Rdb_log r = new Rdb_log();
				r.N0_XACT_NO = f[0];
				r.N0_OPERATOR_NO = f[4];
				r.N0_UNIQUE_STR_NO = f[6];
				r.N0_TERMINAL_NO = f[7];
				r.N0_TRANS_TYPE = f[8];
				// Start and end get the same instant. It is wrapped in quotes so that literal() in
				// log() strips them again.
				r.DT_TIME_STAMP_ST = r.DT_TIME_STAMP_END = "'" + new Timestamp(System.currentTimeMillis()) + "'";
				return log(JsonUtil.obj2json(r));
			case 20000:
				return log((String) p);
			default:
				BaseElvis.logger.warning("YB: command " + cmd + " not served");
				return "SQL ERROR";
			}
		} catch (Throwable t) {
			// Any failure, including a bad cast or a parse of p, returns "SQL ERROR". The cause
			// appears only in the log.
			BaseElvis.logger.logThrowable(t);
			return "SQL ERROR";
		}
	}

	/** Runs a remote query; a timeout set by 999 applies to this query only. */
	private synchronized String remote(Supplier<String> query) {
		// The timeout is taken and cleared before the query runs, so a failing query does not
		// carry it into the next call. The method is synchronized, so the SET, the query and the
		// reset of the shared remote session are not interleaved with another remote call.
		int t = remoteTimeout;
		remoteTimeout = 0;
		if (t > 0)
			DbQuery.update("SET statement_timeout TO " + t * 1000, REMOTE);
		try {
			return query.get();
		} finally {
			if (t > 0)
				DbQuery.update("SET statement_timeout TO 300000", REMOTE);
		}
	}

	/**
	 * Next invoice (or credit-note) number of the store's invoice_info row; a new year restarts both counters.
	 */
	private String nextNumber(boolean credit, int store) throws Exception {
		// a is the counter being drawn. b is the other counter, which is zeroed when the year
		// changes.
		String a = credit ? "n0_creditnote_number" : "n0_invoice_number", b = credit ? "n0_invoice_number" : "n0_creditnote_number";
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Connection c = DbStatement.getConnection(REMOTE);
		// Serialises use of the shared remote connection with other code that locks the same
		// object.
		synchronized (c) {
			// In the same year, a becomes a+1 and b is unchanged. In a new year, a becomes 1, b
			// becomes 0 and n0_year is updated; for example, a last invoice of 57 in the old year
			// gives 1.
			try (PreparedStatement ps = c.prepareStatement("UPDATE public.invoice_info i SET " + a + " = CASE WHEN i.n0_year = ? THEN i." + a
					+ " + 1 ELSE 1 END, " + b + " = CASE WHEN i.n0_year = ? THEN i." + b + " ELSE 0 END, n0_year = ? FROM system.store s"
					+ " WHERE s.n0_store_id = ? AND s.n0_invoice_info = i.n0_id RETURNING i." + a)) {
				ps.setInt(1, year);
				ps.setInt(2, year);
				ps.setInt(3, year);
				ps.setInt(4, store);
				ResultSet rs = ps.executeQuery();
				// An unknown store, or a store with no linked invoice_info row, updates nothing
				// and returns " NO RECORD FOUND".
				return rs.next() ? rs.getString(1) : " NO RECORD FOUND";
			}
		}
	}

	/**
	 * Writes one Obtevan log object ({"clazz":...,"obj":...}) as a row of public.&lt;class name&gt;. The
	 * field values are SQL literals ("'text'", "0", "null"); a null period becomes the store's open one.
	 */
	private String log(String json) throws Exception {
		JsonObj jo = BaseElvis.gson.fromJson(json, JsonObj.class);
		Map<String, Object> m = JsonUtil.json2map(jo.obj);
		String store = null;
		StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
		List<String> args = new ArrayList<>();
		// n0_unique_str_no always overwrites store. n0_store_id is used only while store is still
		// null, whatever the map order.
		for (Map.Entry<String, Object> e : m.entrySet())
			if (e.getKey().equalsIgnoreCase("n0_unique_str_no") || (store == null && e.getKey().equalsIgnoreCase("n0_store_id")))
				store = literal(e.getValue());
		for (Map.Entry<String, Object> e : m.entrySet()) {
			String v = literal(e.getValue());
			// Only a null dt_period_no is replaced by the subquery, with store bound in its place.
			// If store is null too, the period stays null.
			boolean period = v == null && e.getKey().equalsIgnoreCase("dt_period_no");
			cols.append(cols.length() > 0 ? "," : "").append(e.getKey());
			vals.append(vals.length() > 0 ? "," : "").append(period ? OPEN_PERIOD : "?");
			args.add(period ? store : v);
		}
		// The table name is the lowercased simple class name; for example, Obtevan.Rdb_log becomes
		// public.rdb_log.
		String sql = "INSERT INTO public." + jo.clazz.substring(jo.clazz.lastIndexOf('.') + 1).toLowerCase()
				+ " (" + cols + ") VALUES (" + vals + ")";
		Connection c = DbStatement.getConnection(LOCAL);
		synchronized (c) {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (int i = 0; i < args.size(); i++)
					ps.setObject(i + 1, args.get(i), Types.OTHER);
				ps.executeUpdate();
			}
		}
		return "DONE";
	}

	private static String literal(Object o) {
		// For example, "'O''Neil'" gives O'Neil, "0" stays "0", and null, "" or "null" in any case
		// give null.
		String s = o == null ? "" : o.toString().trim();
		if (s.isEmpty() || s.equalsIgnoreCase("null"))
			return null;
		// length > 1 keeps a lone "'" as it is, instead of stripping it to an empty string.
		if (s.length() > 1 && s.startsWith("'") && s.endsWith("'"))
			return s.substring(1, s.length() - 1).replace("''", "'");
		return s;
	}

	/**
	 * Binds RMIserver.YB in a registry on port 1099 of this machine, then opens the gartenix
	 * connections (component SERVER) and compiles the named statements.
	 */
	public static synchronized void start(String url) throws Exception {
		// Calls after the first successful start return at once. Because the method is
		// synchronized, they wait while the first one is still retrying.
		if (instance != null)
			return;
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		DbStatement.setLogger(BaseElvis.logger);
		instance = new YB();
		// Port 0 exports the object on any free port; only the registry is fixed on 1099.
		LocateRegistry.createRegistry(1099).rebind("RMIserver.YB", UnicastRemoteObject.exportObject(instance, 0));
		// Retries every 5 seconds until both connections exist. Until then start() does not
		// return, and rmicall answers with YBNotReadyException.
		while (!ready) {
			try {
				DbStatement.performDbConnect("SERVER", "SERVER", url);
				ready = DbStatement.getConnection(LOCAL) != null && DbStatement.getConnection(REMOTE) != null;
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
			}
			if (!ready) {
				BaseElvis.logger.warning("YB: database not ready, retrying");
				Thread.sleep(5000);
			}
		}
		BaseElvis.logger.info("YB ready");
	}

	/** args[0]: JDBC URL of the database that holds system.db_connections. */
	public static void main(String[] args) throws Exception {
		BaseElvis.logger = new ElvisLogger("YB");
		start(args.length > 0 ? args[0] : "jdbc:postgresql://database/Elvis?user=elvispos");
	}
}
