package zenvifen;

/**
 * Helper to manipulate messages in the system.msg table in the DB
 * */
public class UserMessage {

	/**
	 * Message ids from 20000 upward form the user area. getNextId only looks there.
	 */
	final int startUserArea = 20000;
	private BaseElvis ws;

	public UserMessage(BaseElvis _ws) {
		ws = _ws;
	}

	/**
	 * Inserts one row per active language, all under the same id. The id is returned whatever the
	 * inserts report. Example: "Total" in non-main language 2 is stored as "Total(2)".
	 */
	public int create(String s) {
		int id = getNextId();
		for (msglang l : getLanguages()) {
			if (l.active == 0)
				continue;
			// non-main languages get their own id appended to the text
			String message = s;
			if (l.ismain == 0)
				message+="(" + l.id + ")";
			String query = "insert into system.msg (n0_language, n0_id, sz_message) " +
					"values (" + l.id + "," + id + ",'" + escapeSql(message) + "')";
			MainElvis.logger.finest("UserMessage create:" + query);
			MainElvis.logger.finest("UserMessage result:"+SendYB.execute(1001,query,ws));
		}
		return id;
	}

	/**
	 * method to read system.msg values
	 *
	 * @param lang
	 *            the language id. Selects the correct NLS translation
	 * @param id
	 *            the message id
	 * @return The message (null if fails)
	 * */
	public String read(int lang, int id) {

		// The result is trimmed before it is returned.
		String query = "select sz_message from system.msg where n0_language="
				+ lang + " and n0_id=" + id;
		String q_result = SendYB.execute(1002, query, ws);
		if (!BaseElvis.isQueryResultOk(q_result))
			return null;
		else
			return q_result.trim();
	}

	/**
	 * Method to update the system.msg table
	 *
	 * @param s
	 *            The message string
	 * @param lang
	 *            the language id. Selects the correct NLS translation
	 * @param id
	 *            the message id
	 * */
	public void update(String s, int lang, int id) {
		String query = "update system.msg set sz_message='" + escapeSql(s)
				+ "' where n0_language=" + lang + " and n0_id=" + id;
		SendYB.execute(1001,query,ws);
	}

	/**
	 * Remove from the system.msg table a message with a certain id
	 *
	 * @param id
	 *            the id of the message we need to delete
	 * */
	public void delete(int id) {
		// Deletes the message in every language, not in just one.
		String query = "delete from system.msg where n0_id=" + id;
		SendYB.execute(1001,query,ws);
	}

	/*****
	 * private methods
	 *****/

	/*
	 * doubles single quotes so the text can be placed inside a SQL string literal
	 */
	private static String escapeSql(String s) {
		// Example: O'Neil becomes O''Neil.
		return s == null ? null : s.replace("'", "''");
	}

	/*
	 * find the next available message id. If there are no user messages,
	 * returns base value
	 */
	private int getNextId() {
		// Returns the highest id in the user area plus 1, for example 20004 gives 20005. If the
		// query result is not OK, it returns 20000.
		String query = "select MAX(n0_id) from system.msg where n0_id >= "
				+ startUserArea;

		String q_result = SendYB.execute(1002,query,ws);

		if (!BaseElvis.isQueryResultOk(q_result))
			return startUserArea;
		else
			return Integer.parseInt(q_result) + 1;

	}

	private msglang[] getLanguages() {
		String query = "select no_language_id, bl_lang_is_active, bl_lang_is_main from languages";
		String q_result = SendYB.execute(1003,query,ws);
		MainElvis.logger.info("getLanguages result:" + q_result);
		if (!BaseElvis.isQueryResultOk(q_result))
			return null;
		else
			return BaseElvis.gson.fromJson(q_result, msglang[].class);

	}
}
