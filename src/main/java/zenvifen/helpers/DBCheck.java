/*
 * Answers whether a table or a column exists by sending an SQL query through
 * BaseElvis.yb_i.rmicall with code 1001. Column checks are handed to DBCheckColumn. An IOException
 * or YBNotReadyException gives false, and only the latter is logged.
 */
package zenvifen.helpers;

import SyneLin.YBNotReadyException;

import zenvifen.BaseElvis;

import java.io.IOException;

public class DBCheck {
	
	public static final boolean columnExists(String schema,String table, String column){
		return DBCheckColumn.checkColumn(schema, table, column);
	}
	
	/**
	 * A null schema or table is embedded as the text null by String.valueOf, so no
	 * NullPointerException is thrown here.
	 */
	public static final boolean tableExists(String schema,String table){
		String response = "";
		// quotes are doubled so the names cannot break out of the SQL literals
		String sqlstatement = new StringBuilder()
				.append(" SELECT EXISTS (")
				.append("  SELECT 1 FROM information_schema.tables ")
				.append(" WHERE ").append(" table_schema = '").append(String.valueOf(schema).replace("'", "''")).append("' ")
				.append(" AND   ")
				.append(" table_name   = '").append(String.valueOf(table).replace("'", "''")).append("' ")
				.append(" ); ").toString();
		try {
			response = BaseElvis.yb_i.rmicall(1001, sqlstatement);
		} catch (IOException e) {
			return false;
		} catch (YBNotReadyException e) {
			BaseElvis.logger.logException(e);
			return false;
		}
		// The verdict depends only on what BaseElvis.isQueryResultOk decides about the raw
		// response string; the EXISTS value is not parsed in this method.
		if(!BaseElvis.isQueryResultOk(response)) { return false; }
		return true;
	}
	
}
