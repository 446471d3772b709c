/*
 * Checks whether one column is present by querying information_schema.columns with schema, table
 * and column name as quote-doubled literals, sent through BaseElvis.yb_i.rmicall with code 1001. A
 * null name is embedded as the text null. IOException and YBNotReadyException both yield false,
 * and only the latter is logged.
 */
package zenvifen.helpers;

import SyneLin.YBNotReadyException;

import zenvifen.BaseElvis;

import java.io.IOException;

public class DBCheckColumn {
	public static final boolean checkColumn(String schema,String table, String column){
		String response = "";
		// quotes are doubled so the names cannot break out of the SQL literals
		String sqlstatement = new StringBuilder()
				.append("SELECT column_name ")   //-- check if exists column 
				.append(" FROM information_schema.columns ")
				.append(" WHERE table_schema = '").append(String.valueOf(schema).replace("'", "''")).append("' AND "). //-- optional
				append(" table_name='").append(String.valueOf(table).replace("'", "''")).append("' AND "). //-- optional
				append("column_name='").append(String.valueOf(column).replace("'", "''")).append("' ").append(";"). //-- required
				toString();
		try {
			response = BaseElvis.yb_i.rmicall(1001, sqlstatement);
		} catch (IOException e) {
			return false;
		} catch (YBNotReadyException e) {
			BaseElvis.logger.logException(e);
			return false;
		}
		// True whenever BaseElvis.isQueryResultOk accepts the raw reply; the returned rows are not
		// counted here.
		if(!BaseElvis.isQueryResultOk(response)) { return false; }
		return true;
	}
}
