/*
 * Writes the printed lines of a receipt as one row of the pos_journal table, and asks the GUI to
 * open the POS journal dialog. logLocalReceipt joins the lines and fills a templated INSERT by
 * plain text replacement, using the operator, device, store and transaction manager of the Sam_2
 * it is passed. It then sends the query through SendYB on channel 1002. execute uses only the
 * Sam_2 given to the constructor.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.NewReceiptLines;
import zenvifen.SendYB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jwebsocket.ParmVal;

public class PosJournal {

    Sam_2 sam;
    /**
     * Pattern for the current-time timestamp, giving year-month-day hours:minutes:seconds with no
     * fraction.
     */
    static SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public PosJournal(Sam_2 _sam) {
        sam = _sam;
    }

    public class PosJournalRecord {

        int n0_id;
        String dt_time_stamp;
        int n0_operator_no;
        int n0_terminal_no;
        int n0_xact_no;
        int n0_unique_str_no;
        String dt_period_no;
        int n2_amount_price;
        String sz_receipt;
        String sz_user_id;
    }

    public boolean logLocalReceipt(ArrayList<NewReceiptLines> logreceipt, String szStartOfTransaction, boolean getStartofTransaction, Sam_2 ws) {
        String timestamp = "";
        String query;
        // An empty list returns true, so the caller sees success although no row is written.
        if (logreceipt.size() == 0) {
            BaseElvis.logger.warning("No lines printed! Skipping log to pos_journal table.");
            return true;
        }
        if (getStartofTransaction) {
            // Single quotes in the given start time are doubled so it stays one SQL literal, and
            // '.0' appends a fractional-seconds part.
            timestamp = "'" + String.valueOf(szStartOfTransaction).replace("'", "''") + ".0'";
        } else {
            Date date = new Date();
            timestamp = "'" + simpleDateformat.format(date) + "'";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < logreceipt.size(); i++) {
            sb.append(logreceipt.get(i).val).append(System.getProperty("line.separator"));            
        }
        // Each placeholder is replaced by raw text, so numbers go in unquoted. The receipt sits
        // inside $r$ dollar quoting, which keeps its own quotes and line breaks literal.
        query = "INSERT INTO public.pos_journal(dt_time_stamp, n0_operator_no, n0_terminal_no, n0_xact_no, n0_unique_str_no, dt_period_no, n2_amount_price, sz_receipt)"
                + "VALUES(:<dt_time_stamp>, :<n0_operator_no>,:<n0_terminal_no>, :<n0_xact_no>, :<n0_unique_str_no>, :<dt_period_no>, :<n2_amount_price>, $r$:<sz_receipt>$r$)";

        query = query.replace(":<dt_time_stamp>", timestamp);
        query = query.replace(":<n0_operator_no>", ws.operator_id + "");
        query = query.replace(":<n0_terminal_no>", ws.device_id.deviceid + "");
        query = query.replace(":<n0_xact_no>", ws.T_Manager.getTransactionNumber() + "");
        query = query.replace(":<n0_unique_str_no>", ws.Store_id + "");
        // The period column is always written as SQL null.
        query = query.replace(":<dt_period_no>", "null");
        query = query.replace(":<n2_amount_price>", ws.T_Manager.getNetTotal() + "");
        // the receipt text must not close the $r$ quoting
        query = query.replace(":<sz_receipt>", sb.toString().replace("$r$", "$ r$"));
        BaseElvis.logger.finest("Executing query: " + query);
        String result = SendYB.execute(1002, query, ws);
        // An INSERT on 1002 answers " NO RECORD FOUND" when it succeeds, so only an error or no
        // answer counts as failure.
        if (result == null || BaseElvis.isQueryError(result)) {
            BaseElvis.logger.severe("Error executing query: " + query + ". Result:" + result);
            return false;
        }
        
        return true;
    }
    
    public void execute() {
        JsonObjectNodeBuilder _parms = sam.jsonFactory.BuildParms(
                new ParmVal("title", "POS Journal"));
        sam.jsonFactory.sendJson("GUI", "POSJOURNAL_DIALOG_OPEN", _parms, null, null, 0, sam);
    }
}
