/*
 * Serves journal records from the pos_journal table as JSON over GET. It uses the same CORS
 * headers, preflight handling and allowed origin as QuareTiaBaseHandler. Without an id parameter,
 * doGet returns every journal id, newest first. With an id, it returns that row joined with the
 * operator's user id, or a 400 JSON error if nothing is found. Queries run through SendYB.execute,
 * and its text result is parsed with Gson. The static cleanPosJournalTable deletes rows stamped
 * before today.
 */
package quareTia;

import Sam.PosJournal;
import Sam.Sam_2;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import quareTia.journal.JournalRespMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QuareTiaJournalHandler extends HttpServlet {

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handleCORS(req, resp);

		if ("OPTIONS".equalsIgnoreCase(req.getMethod())) {
			resp.setStatus(HttpServletResponse.SC_OK);
			return;
		}

		super.service(req, resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			handleCORS(req, resp);
			String _requestId = req.getParameter("id");
			BaseElvis.logger.info("QuareTiaJournalHandler.doGet() - Requested Journal ID: " + _requestId);

			JournalRespMessage _respMsg = new JournalRespMessage();
			if (_requestId == null){
				// The returned list covers every row in the table.
				_respMsg = new JournalRespMessage(getJournalIDs(-1, -1));
			} else {
				PosJournal.PosJournalRecord _journal = getJournal(_requestId);
				// getJournal returns null for non-numeric ids, failed queries and empty results
				// alike, so all three are reported as "Journal not found!".
				if(_journal == null){
					throw new Exception("Journal not found!");
				}
				_respMsg = new JournalRespMessage(_journal);
			}

			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setHeader("Content-Type", "application/json");
			resp.getWriter().print(_respMsg.toJson());
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.setHeader("Content-Type", "application/json");
			resp.getWriter().print(new JournalRespMessage(e.getMessage()).toJson());
		}
	}

	public static boolean cleanPosJournalTable(Sam_2 ws) {
		// current_date is midnight today, so only rows from earlier days are removed.
		String _query = "DELETE FROM public.pos_journal WHERE dt_time_stamp < current_date";
		BaseElvis.logger.info("Executing query: " + _query);

		String result = SendYB.execute( 1002, _query, ws);

		// Only the "SQL ERROR" marker, in any case, counts as failure; a null result is treated as
		// success.
		if (result != null && result.equalsIgnoreCase("SQL ERROR")) { // error
			BaseElvis.logger.severe("Error executing query: " + _query);
			return false;
		}
		return true;
	}

	/**
	 * Mirrors one row of the json_agg query, shaped like [{"ids":[12,9,3]}]. That is why the
	 * result is read as an array and element 0 is taken.
	 */
	class JournalIDs {
		int[] ids;
	}
	private int[] getJournalIDs(int _deviceId, int _operatorId) {
		String _query = " SELECT json_agg(n0_id ORDER BY n0_id DESC) as ids FROM public.pos_journal";
		BaseElvis.logger.info("Executing query: " + _query);

		String _result = SendYB.execute(1003, _query, null);

		if (_result != null && _result.equalsIgnoreCase("SQL ERROR")) { // error
			BaseElvis.logger.severe("Error executing query: " + _query);
			return new int[]{};
		}

		try {
			JournalIDs[] _ids = BaseElvis.gson.fromJson(_result, JournalIDs[].class);
			return _ids[0].ids;
		} catch (Exception e) {
			// A parse error or a missing first row yields an empty array.
			return new int[]{};
		}
	}


	public PosJournal.PosJournalRecord getJournal(String _journalId) {
		// only numeric ids are accepted, the id is placed directly into the query
		if (_journalId == null || !_journalId.matches("\\s*-?\\d+\\s*")) {
			return null;
		}
		// The id reaches this point only after matching optional spaces, an optional minus and
		// digits. For example, " 42 " is trimmed to 42, while "4a2" was rejected above.
		String _query = " SELECT j.*, u.sz_user_id FROM public.pos_journal as j"
				+ " LEFT JOIN system.users u ON u.n0_operator_no = j.n0_operator_no"
				+ " WHERE j.n0_id = " + _journalId.trim()
				+ " LIMIT 1 ";

		BaseElvis.logger.finest("Executing query: " + _query);

		String _result = SendYB.execute(1003, _query, null);

		if (BaseElvis.isQueryResultOk(_result)) {
			BaseElvis.logger.info("posJournalRes: " + _result);
			PosJournal.PosJournalRecord[] journalRecords = BaseElvis.gson.fromJson(_result, PosJournal.PosJournalRecord[].class);
            // An empty array means no row has that id.
            if (journalRecords == null || journalRecords.length == 0) {
				return null;
			}
			return journalRecords[0];
		}

		BaseElvis.logger.warning(_result + " for query:" + _query);
		return null;
	}

	private void handleCORS(HttpServletRequest req, HttpServletResponse resp) {
		// Only the provider page opened by ExternalServices may read the journal
		resp.setHeader("Access-Control-Allow-Origin", QuareTiaBaseHandler.allowedOrigin(req));
		resp.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE, PUT");
		resp.setHeader("Access-Control-Allow-Headers", "x-requested-with, Content-Type");
		resp.setHeader("Access-Control-Allow-Credentials", "true");
		resp.setHeader("Access-Control-Request-Private-Network", "true");
		resp.setHeader("Access-Control-Allow-Private-Network", "true");
	}

}
