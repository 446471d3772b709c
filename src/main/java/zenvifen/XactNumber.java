/*
 * Manages two per-device counters in system.devices rows, all through SendYB.execute. getXactNum
 * reads the current transaction number, optionally restarting at 1 each day, and setXactNum stores
 * the next one, wrapping past n0MaxXactNum. getFiscalReceiptNum reads the fiscal receipt number
 * locally and from the server and returns the higher. setFiscalReceiptNum writes currval + 1 to
 * both. Each method except resetXactNum first needs a non-null ws with a device_id whose deviceid
 * is positive.
 */
package zenvifen;

import java.util.Calendar;

@SuppressWarnings("Duplicates")
public class XactNumber {
    /**
     * Static, so shared by all instances. It is true only while getXactNum runs past its checks,
     * and is cleared on both its failure and success returns.
     */
    public static boolean bInside = false;
    /**
     * A value of 0, as the no-argument constructor sets, turns wrapping off in setXactNum.
     */
    private int n0MaxXactNum;
    private boolean reset_xact_num_daily;

    public XactNumber() {
        this.n0MaxXactNum = 0;
    }

    public XactNumber(int n0MaxXactNum, boolean reset_xact_num_daily) {
        this.n0MaxXactNum = n0MaxXactNum;
        this.reset_xact_num_daily = reset_xact_num_daily;
    }

    /**
     * Returns -1 if ws is invalid or the read fails. Otherwise it returns the stored number and
     * stores the next one: stored 41 returns 41 and saves 42.
     */
    public int getXactNum(BaseElvis ws) {
        int myval;
        String query;
        String localval = null;
        if (ws == null) {
            MainElvis.logger.severe("ERROR!! WS is null");
            return -1;
        }
        if (ws.device_id == null) {
            MainElvis.logger.severe("No device initialized yet!");
            return -1;
        }
        if (ws.device_id.deviceid <= 0) {
            MainElvis.logger.warning("Device ID is not defined");
            return -1;
        }

        bInside = true;

        // With the daily reset on, the query returns the stored number only if dt_updated_when
        // falls on today's date. Otherwise it yields 1, so the first call of a day returns 1 and
        // stores 2.
        if (this.reset_xact_num_daily == true) {
            query = "SELECT CASE WHEN date_trunc('day', dt_updated_when) = date_trunc('day', now()) THEN n0_xact_number "
                    + "ELSE 1 END FROM system.devices WHERE system.devices.n0_device_id = " + ws.device_id.deviceid;

        } else {
            query = "SELECT n0_xact_number FROM system.devices WHERE system.devices.n0_device_id = " + ws.device_id.deviceid;

        }

        MainElvis.logger.fine("EXECUTING: " + query);
        // The read passes code 1002 with a null ws, unlike the writes, which pass ws.
        localval = SendYB.execute(1002, query, null);

        MainElvis.logger.fine("XNUM localval IS " + localval);

        if (!BaseElvis.isQueryResultOk(localval)) {
            MainElvis.logger.severe("ERROR missing XACT number in local DB!!!!!");
            bInside = false;
            return -1;
        }


        myval = Integer.parseInt(localval);
        // The update's result is only logged, so the returned number does not depend on the write
        // succeeding.
        setXactNum(myval, ws);
        bInside = false;
        return myval;
    }

    private void setXactNum(int currval, BaseElvis ws) {
        int newXactNum;
        String queryLocal = "";
        String q_result;

        if (ws == null) {
            MainElvis.logger.severe("ERROR!! WS is null");
            return;
        }
        if (ws.device_id == null) {
            MainElvis.logger.severe("No device initialized yet!");
            return;
        }
        if (ws.device_id.deviceid <= 0) {
            MainElvis.logger.warning("Device ID is not defined");
            return;
        }

        newXactNum = currval + 1;

        // Example: with a maximum of 999 and currval 999, newXactNum 1000 exceeds it and becomes
        // 1; with a maximum of 0 there is no wrap.
        if ((n0MaxXactNum > 0) && (newXactNum > n0MaxXactNum)) {
            MainElvis.logger.info("newXactNum " + newXactNum + " > n0MaxXactNum " + n0MaxXactNum + " RESET TO 1");
            newXactNum = 1;
        }

        // dt_updated_when is set here because the daily-reset query in getXactNum compares against
        // it.
        queryLocal = "UPDATE system.devices SET n0_xact_number = " + newXactNum + "," +
                " dt_updated_when = now()" +
                " WHERE system.devices.n0_device_id = " + ws.device_id.deviceid;

        MainElvis.logger.info("EXECUTING: " + queryLocal);
        q_result = SendYB.execute(1001, queryLocal, ws);
        MainElvis.logger.info("LOCAL RESULT:" + q_result + "<end>");

    }

    /**
     * Sets n0_xact_number to 1 for every device row of the given store, with no ws checks. It
     * sends code 999 with "5" before the code 1000 write, the same order the fiscal methods use.
     * It leaves dt_updated_when unchanged.
     */
    public void resetXactNum(int store, BaseElvis ws) {
        int newXactNum;
        String query = "";
        newXactNum = 1;
        query = "UPDATE system.devices SET n0_xact_number = " + newXactNum + " WHERE system.devices.n0_store_id = " + store;
        MainElvis.logger.info("EXECUTING: " + query);
        SendYB.execute(999, "5", ws);
        String q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("SERVER RESULT:" + q_result + "<end>");
    }

    /**
     * Stores the next fiscal number: currval "120" writes 121. It returns without writing if ws is
     * invalid or currval is null. The value goes first through code 1001, then through 999/"5" and
     * 1000.
     */
    public void setFiscalReceiptNum(String currval, BaseElvis ws) {
        String query = "";
        String q_result;
        int newFiscRcptNum;

        if (ws == null) {
            MainElvis.logger.severe("ERROR!! WS is null");
            return;
        }

        if (ws.device_id == null) {
            MainElvis.logger.severe("No device initialized yet!");
            return;
        }

        if (ws.device_id.deviceid <= 0) {
            MainElvis.logger.warning("Device ID is not defined");
            return;
        }

        if (currval == null) {
            MainElvis.logger.severe("Fiscal receipt number is not defined");
            return;
        }

        newFiscRcptNum = Integer.parseInt(currval);

        newFiscRcptNum++;

        // Rows are chosen by store id and device type 17, not by device id as in the reads, so
        // every such device of the store gets the value.
        query = "UPDATE system.devices SET n0_fiscal_rcpt_num = " + newFiscRcptNum + " WHERE system.devices.n0_store_id = " + ws.Store_id + " AND system.devices.n0_store_dev_type = " + 17;
        MainElvis.logger.info("EXECUTING: " + query);
        q_result = SendYB.execute(1001, query, ws);
        MainElvis.logger.info("LOCAL RESULT:" + q_result + "<end>");

        SendYB.execute(999, "5", ws);
        q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("SERVER RESULT:" + q_result + "<end>");

    }

    /**
     * Reads the number without advancing it; setFiscalReceiptNum must be called with the result to
     * move it on. It returns null if ws is invalid or the local read fails.
     */
    public String getFiscalReceiptNum(BaseElvis ws) {
        String query = "";
        String localval = null;
        String serverval = null;
        int remoteval;
        // The year comes from the local clock and is compared as text with the row's update year.
        // A row last updated in an earlier year yields 1, so numbering restarts each year.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        if (ws == null) {
            MainElvis.logger.severe("ERROR!! WS is null");
            return null;
        }

        if (ws.device_id == null) {
            MainElvis.logger.severe("No device initialized yet!");
            return null;
        }

        if (ws.device_id.deviceid <= 0) {
            MainElvis.logger.warning("Device ID is not defined");
            return null;
        }


        // first read from local database
        query = "SELECT CASE WHEN to_char(dt_updated_when, 'YYYY') >= '" + year + "' THEN n0_fiscal_rcpt_num" +
                " WHEN to_char(dt_updated_when, 'YYYY') <  '" + year + "' THEN 1" +
                " END" +
                " FROM system.devices WHERE system.devices.n0_device_id = " + ws.device_id.deviceid;
        MainElvis.logger.info("EXECUTING: " + query);
        localval = SendYB.execute(1002, query, null);

        MainElvis.logger.info("localval IS " + localval);

        if (!BaseElvis.isQueryResultOk(localval)) {
            MainElvis.logger.severe("ERROR missing fiscal receipt number in local DB!!!!!");
            return null;
        }

        // The same query goes to the server under code 1009, after the 999/"5" call. If it fails,
        // the local value is returned alone.
        SendYB.execute(999, "5", ws);
        serverval = SendYB.execute(1009, query, null);
        MainElvis.logger.info("serverval IS " + serverval);

        if (!BaseElvis.isQueryResultOk(serverval)) {
            MainElvis.logger.severe("ERROR missing REMOTE fiscal receipt number return LOCAL number!");
            return localval;
        }

        // retrieve highest number from local and server
        remoteval = Integer.parseInt(serverval);
        // Both values are compared as integers and the higher string is returned; on a tie the
        // local one wins. Example: local "57" and server "60" return "60".
        int myval = Integer.parseInt(localval);
        if (remoteval > myval) {
            return serverval;
        }
        return localval;

    }
}
