/*
 * Opens a store accounting period by inserting an 'O' row into system.periods, unless a
 * close-period job is still running or Accountability already reports an open period for the
 * store. After the insert, the same timestamp is written into open operator or terminal period
 * rows and into rdb_log rows that have no period yet. The two exec overloads differ only in
 * whether a Sam_2 is passed. Without one, the already-open reply is a fixed English string instead
 * of ws.lh message 3143.
 */
package Sam;

import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OpenPeriod implements MsgConstants {

  /**
   * Delegates with a null Sam_2, so the insert path runs without a session.
   */
  public static String exec(String v, int company, int logo, int store) {
    MainElvis.logger.info("----- Going to open Store Period. Company[" + company + "] Logo["
        + logo + "] Store[" + store + "]");
    return insertOpenStorePeriod(company, logo, store, null);
  }

  public static String exec(int company, int logo, int store, Sam_2 ws) {
    MainElvis.logger.info("----- Going to open Store Period. Company[" + company + "] Logo["
        + logo + "] Store[" + store + "]");
    return insertOpenStorePeriod(company, logo, store, ws);
  }
  
  /**
   * Returns "WAIT", "OK" or an already-open message.
   */
  static String insertOpenStorePeriod(int company, int logo,int store, Sam_2 ws)
  {
    MainElvis.logger.info("waiting for CLOSE PERIOD! for store: "+ store);
    // Checked first so that no period is inserted while a close is running; the caller gets "WAIT"
    // and can try again.
    if (ClosePeriodMonitor.isCpRunning(company, logo,store,ws))
    {
      MainElvis.logger.warning("WARNING: Close period is still running. WAITING!");
      return "WAIT";
    }
    MainElvis.logger.info("Insert Open Store Period for store "+store);
    // One timestamp string serves as the new row's dt_period and dt_time_stamp and as the value in
    // both follow-up updates, so all of them share the same period key.
    SimpleDateFormat fullDateFmt = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss");
    Date date = new Date();
    String dateToSet = fullDateFmt.format(date);
    Accountability acc=new Accountability(company,  logo,  store);
    if (!acc.isStorePeriodOpen(store))
    {
      String query = "INSERT INTO system.periods (n0_store_id, dt_period,sz_status,n0_terminal_id, n0_operator_no,dt_time_stamp,dt_to_be_closed) VALUES ("
          + store
          + ", '"
          + dateToSet
          + "','O',null,null,'"
          + dateToSet
          + "',null)";
      MainElvis.logger.info("Executing: " + query);
      // The result is only logged; "OK" is returned whatever it says.
      String q_result = SendYB.execute(1000, query,null);
      MainElvis.logger.info("Result: " + q_result);
      updateZeroPeriodTable(dateToSet, store,ws);
      updateZeroPeriodLog(dateToSet, store);
      return "OK";
    }
    else
    {
      if (ws==null)
        return "Period already open";
      else {
        return ws.lh.getMsg(3143, 0);
      }
    }
  }

  /**
   * Moves this store's open rows that have an operator or terminal set onto the new period; unlike
   * the other queries, this call passes ws to SendYB.
   */
  static void updateZeroPeriodTable(String period, int store,Sam_2 ws)
  {
    String q_result = null,query;
    
    query = "update system.periods set dt_period = '" + period + "' " + "where "
    		+ "n0_store_id = " + store + " and " + "(n0_operator_no is not null or n0_terminal_id is not null) and "
            + "sz_status = 'O' ";
    MainElvis.logger.info("Executing " + query); 
    q_result = SendYB.execute(1000, query,ws); MainElvis.logger.info("Result " + q_result);
  }

  /**
   * Sends several statements in one execute call, separated by semicolons. Only rows whose period
   * is still null are stamped. rdb_log_fisc matches on n0_store_id, and the other tables match on
   * n0_unique_str_no.
   */
  static void updateZeroPeriodLog(String period, int storeId)
  {
    String q_result = null;
    String query = "update rdb_log" + " set dt_period_no = '" + period + "' " + " where "
        + " n0_unique_str_no = " + storeId + " and " + " dt_period_no is null ;"
        + "update rdb_log_item" + " set dt_period_no = '" + period + "' " + " where "
        + " n0_unique_str_no = " + storeId + " and " + " dt_period_no is null ;"
        + "update rdb_log_discount" + " set dt_period_no = '" + period + "' " + " where "
        + " n0_unique_str_no = " + storeId + " and " + " dt_period_no is null ;"
        + "update rdb_log_tender" + " set dt_period_no = '" + period + "' " + " where "
        + " n0_unique_str_no = " + storeId + " and " + " dt_period_no is null ;"
        + "update rdb_log_vat" + " set dt_period_no = '" + period + "' " + " where "
        + " n0_unique_str_no = " + storeId + " and " + " dt_period_no is null ;"
        + "update rdb_log_cust_account" + " set dt_period_no = '" + period + "' " + " where "
        + " n0_unique_str_no = " + storeId + " and " + " dt_period_no is null;"
        + "update rdb_log_fisc" + " set dt_period_no = '" + period + "' " + " where "
        + " n0_store_id = " + storeId + " and " + " dt_period_no is null ;";
    MainElvis.logger.info("Executing " + query);
    q_result = SendYB.execute(1000, query,null);
    MainElvis.logger.info("Result " + q_result);
  }
}
