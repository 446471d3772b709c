/*
 * Static close-period actions that share one signature: a string parameter plus company, logo and
 * store ids, returning a status string. closePeriod is the main path. It requires an open store
 * period and checks operator periods through anyOperatorStillOpen. It then runs
 * Accountability.runEodReport with the session held in gws, and finally inserts a closed
 * store-period row through insertCloseStorePeriod. The other actions purge old scheduler rows,
 * move overdue open periods to a closing status, or only log. Every statement is built by string
 * concatenation and run through SendYB.execute, with quoteLiteral escaping the period text.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jwebsocket.ParmVal;

/***********************************/
/**
 * 
 * Monitoring and executing the actual ClosePeriod
 * 
 *
 */
/***********************************/

public class ClosePeriodAction implements  MsgConstants
{

  /**
   * Static, so it is shared by every call; it is null until set_ws runs, and closePeriod hands it
   * to the report unchanged.
   */
  static Sam_2 gws;
  
  public static void set_ws(Sam_2 ws)
  {
    // ClosePeriodMonitor's constructor calls this, so the most recently constructed monitor's
    // session is the one used.
    gws=ws;
  }
  
  /****************************/
  static public String schedulerHousekeeping(String parm, int company, int logo, int store)
  /****************************/
  {
    SimpleDateFormat fullDateFmt = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    Date date = new Date();
    // The day count becomes minutes, so "7" gives 7*24*60 = 10080. A non-numeric parm throws
    // NumberFormatException, and anything above 1491308 days overflows int.
    int deltaInMinutes = Integer.parseInt(parm) * 24 * 60;
    Calendar cal = Calendar.getInstance();
    MainElvis.logger.info("Clean entries in system.scheduler older than " + parm + " day(s)");
    cal.setTime(new Date());

    // Calendar is lenient by default, so a negative minute value rolls back through hours and
    // days: at 10:30 with parm "1", the minute becomes 30-1440 = -1410, which normalises to 10:30
    // the previous day.
    cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) - deltaInMinutes);
    Date myDate = cal.getTime();
    String dateToClean = fullDateFmt.format(myDate);
    
    MainElvis.logger.info("Now is " + date);
    MainElvis.logger.info("I should delete  until " + dateToClean);
    
    // Only processed rows with result OK that were executed before the cutoff are purged.
    // CLOSEPERIOD rows are kept because ClosePeriodMonitor re-plans and reads those rows in place
    // instead of inserting new ones.
    String query="DELETE FROM system.scheduler WHERE bl_processed = 1 AND sz_result='OK' " +
        "AND dt_executed < '" + dateToClean + "' " +
        " AND sz_task_owner <> 'CLOSEPERIOD'"; 

    MainElvis.logger.info("Executing: " + query);
    String result=SendYB.execute(1000, query, null);
    MainElvis.logger.info("Result: " + result);
    // The delete result is only logged; the method answers "OK" whatever happened.
    return "OK";
  }
  
  /****************************/
  static public String hostExport(String s, int company, int logo, int store)
  /****************************/
  {
    // Only logs; the string argument is not used.
    SamMain.logger.info("EXECUTING HOST EXPORT FOR"+" C="+company+" L="+logo+" S="+store);
    return "OK";
  }
  
  /****************************/
  static public String closePeriod(String operatorStr, int company, int logo, int store)
  /****************************/
  {
    // Read before anything else; null means the store has no open period and the close is refused
    // below.
    String period= Accountability.getStoreOpenPeriodNumber(store);
    int op_no=0;

    SamMain.logger.info(">>>>>>>>>>>>>>>>>>  EXECUTING Close Period for"+" C="+company+" L="+logo+" S="+store+ " Operator: "+operatorStr);

    try
    {
      // A non-numeric or empty operator string falls back to 0, which selects the report path
      // without a user lookup.
      op_no=Integer.parseInt(operatorStr);
    }
    catch (NumberFormatException e)   
    {
      op_no=0;   
    }
    
    if (period==null)
    {
      SamMain.logger.warning("ATTENTION Store "+store+" is NOT open!!!");
      return "Store not open";
    }

    // With a null session, operator periods that are found get force-closed and the check returns
    // false, so the close goes on. "Operator still open" comes back only when the store period
    // lookup or the operator query fails.
    if (anyOperatorStillOpen(store, null) )
    {
      return "Operator still open";
    }   
    
    if(op_no==0  )
    {
      Accountability.runEodReport(1161, null, company, logo, store, gws);
    }
    else
    {
      // The first user row is taken as the operator; with no user row the report runs without one.
      String query = "SELECT * FROM system.users WHERE n0_operator_no=" + op_no;
    
      String result = SendYB.execute(1003, query, null);
      User[] userA = null;
      // The reply is parsed only when it is neither null nor one of the two marker texts; trim
      // lets surrounding whitespace still match them.
      if (result != null && !result.trim().equalsIgnoreCase("NO RECORD FOUND") && !result.trim().equalsIgnoreCase("SQL ERROR"))
        userA = BaseElvis.gson.fromJson(result, User[].class);
      Accountability.runEodReport(1161, (userA != null && userA.length > 0) ? userA[0] : null, company, logo, store, gws);      
    }
    // The store-level close row is written only after the report has run, and its "OK" becomes
    // this method's answer.
    return (insertCloseStorePeriod(store, period));
  }
  
  /****************************/
  static public String checkAutoClosingDeclaration(String s, int company, int logo, int store)
  /****************************/
  {
    SamMain.logger.info("INVOKED BY SCHEDULER for"+" C="+company+" L="+logo+" S="+store);
    SamMain.logger.info("*** Scheduled Check AUTO CD needed.... ***" );

    SimpleDateFormat fullDateFmt = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    Date date = new Date();
    // The yyyy-MM-dd HH:mm:ss format sorts the same as time, so the string comparison with
    // dt_to_be_closed in both updates works as a time comparison.
    String now=fullDateFmt.format(date);

    // Both updates touch only open ('O') periods of stores with bl_auto_cd on. Mode 3 goes to 'P'
    // in the second query and every other mode goes to 'Z' here, so the two never match the same
    // row.
    String query_same_day="update system.periods period set sz_status = 'Z' from system.accountability_parms parm "+
                         "where period.n0_store_id = parm.n0_store_id and parm.n0_mode_id <> 3 "+
                         "and parm.bl_auto_cd = true and period.sz_status = 'O' AND period.dt_to_be_closed < "+"'"+now+"'";

    String query_next_day="update system.periods period set sz_status = 'P' from system.accountability_parms parm "+
                         "where period.n0_store_id = parm.n0_store_id and parm.n0_mode_id = 3 "+
                         "and parm.bl_auto_cd = true and period.sz_status = 'O' AND period.dt_to_be_closed < "+"'"+now+"'";
    
    MainElvis.logger.info("Executing 1 "+ query_same_day);
    String result=SendYB.execute(1000, query_same_day, null);
    MainElvis.logger.info("Result same day "+ result);
    
    MainElvis.logger.info("Executing 2 "+ query_next_day);
    result=SendYB.execute(1000, query_next_day, null);
    MainElvis.logger.info("Result next day "+ result);
    
    // Both results are only logged; "OK" is returned regardless.
    return "OK";
  }     
  
  
  /*************************************************************************************/
  static boolean anyOperatorStillOpen(int storeId, Sam_2 ws)
  /*************************************************************************************/
  {
    String period= Accountability.getStoreOpenPeriodNumber(storeId);
    // A missing period, or the literal text "null", counts as "still open" and returns true, so
    // closePeriod cannot proceed. With a session, a dialog explains it first.
    if(period==null || "null".equalsIgnoreCase(period))
    {
      if (ws != null)
      {
        String title = ws.lh.getMsg(3120, 0);
        String image = "notfound.png";
        String message = ws.lh.getMsg(51287, 0);
        ws.dialogMsg(title, message, image);        
      }
      return true;
    }
    
    String query="";
    
    MainElvis.logger.info("###CRP CHECKING OPERATORS ");
    
    // Only open operator periods whose own user needs a closing declaration are selected.
    query="SELECT p1.n0_operator_no AS opid, "+
        "(SELECT sz_name  FROM system.users WHERE n0_operator_no = p1.n0_operator_no LIMIT 1) AS name, " + 
        " (SELECT sz_fname FROM system.users WHERE n0_operator_no = p1.n0_operator_no LIMIT 1) AS fname, " +
        " p1.dt_period AS period" +
        " FROM system.periods as p1, system.users u " + 
        "WHERE p1.sz_status ='O' " + 
        "AND p1.dt_period = '"+quoteLiteral(period)+"' AND" + 
        " p1.n0_operator_no IS NOT NULL AND" + 
        " p1.n0_store_id = "+storeId+" AND" + 
        " u.n0_operator_no = p1.n0_operator_no AND" + 
        " u.bl_closdecl_req = true"+
        " GROUP BY p1.n0_operator_no, p1.dt_period,p1.sz_status";

    // Select operators with open periods
    MainElvis.logger.info("Select Operators with open period: "+ query);
    // Only rows whose user has bl_closdecl_req set are returned, one per operator and period.
    String q_result= SendYB.execute(1008, query, null);

    MainElvis.logger.info(" Result : "+q_result);
    // This comparison has no trim and a leading space, so only that exact text counts as no
    // records; any other non-null reply goes on to the error check and parsing.
    if (q_result!=null && !q_result.equalsIgnoreCase(" NO RECORD FOUND"))
    {
      if (q_result.equalsIgnoreCase("SQL ERROR"))
      {
        MainElvis.logger.severe("SQL ERROR");
        if (ws != null)
          ws.errorManager.exec("SAM","0009", ws);
        
        // A query failure is reported as "still open", which blocks the close instead of letting
        // it continue unchecked.
        return true;
      }

      // Gson maps each row's opid, name, fname and period columns onto OpenPeriodList fields.
      OpenPeriodList[] openPeriodList= BaseElvis.gson.fromJson(q_result, OpenPeriodList[].class);
      // An empty array falls through to the "no open periods" answer.
      if (openPeriodList.length > 0)
      {
        if (ws != null)
        {
          // With a client session the list is shown and true is returned, so the caller stops and
          // the operators must be closed first.
          showOperatorToClose(openPeriodList, ws);
          MainElvis.logger.info("###CRP FOUND OPERATORS STILL OPEN");          
          return true;        
        }
        else
        {
          forceOperatorClose(storeId);// No client attached: close the operator periods directly
          // Returning false after the forced close lets closePeriod continue.
          return false;
        }
        
      }
      MainElvis.logger.info("There are no Operator's Open Periods");
      return false;
    }
    else
    {
      MainElvis.logger.info(" There are no Operator's Open Period @ 1 ");
      return false;
    }
  }
    
  /****************************************************************************************/
  static void forceOperatorClose(int storeId)  
  /****************************************************************************************/
  {
    // This closes every open operator row of the store, whatever its period date or
    // closing-declaration flag, so it is broader than the selection in anyOperatorStillOpen.
    String query = "UPDATE system.periods " +
        "SET sz_status='Z' "+ 
        "WHERE sz_status='O' AND n0_operator_no IS NOT NULL AND n0_store_id = "+ storeId;
    String q_result = SendYB.execute(1000, query, null);

    BaseElvis.logger.info("Force operator close for store ID "+storeId+" is: "+q_result);
  
  }
    
  /****************************************************************************************/
  static String insertCloseStorePeriod(int storeId, String period)  
  /****************************************************************************************/
  {
    SimpleDateFormat fullDateFmt = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    Date date = new Date();
    String dateToSet= fullDateFmt.format(date);
    

    // The row is store-level: terminal, operator and dt_to_be_closed are null, status is 'C', and
    // the timestamp is now.
    String query="INSERT INTO system.periods (n0_store_id, dt_period,sz_status,n0_terminal_id, n0_operator_no,dt_time_stamp,dt_to_be_closed)" +
        " VALUES ("+storeId+", \'"+ quoteLiteral(period)+"\', \'C\'"+", null, null, "+"\'"+ dateToSet+"\'"+", null)";
    
    String q_result="";
    
    MainElvis.logger.info("Executing "+query);
    q_result= SendYB.execute(1000, query, null);    
    MainElvis.logger.info("Result "+q_result);  

    MainElvis.logger.info("### CRP INSERTING STORE CLOSE PERIOD DONE ");
    
    // The insert result is only logged, so the caller always receives "OK".
    return "OK";
  }

  private static String quoteLiteral(Object value)
  {
    // Doubling single quotes keeps the value inside its SQL literal, so O'Neil becomes O''Neil;
    // String.valueOf turns null into the text "null".
    return String.valueOf(value).replace("'", "''");
  }

  /****************************************************************************************/
  static void showOperatorToClose(OpenPeriodList [] openPeriodList, Sam_2 ws) 
  /****************************************************************************************/
  {
    String title = ws.lh.getMsg(3144, 0);
    // The generic prompt is opened first so the SEARCH_UPDATE rows sent below have a dialog to
    // fill.
    ws.sd.prompt(4, "GENERIC", title, " ", null, null, null, ws);

    // Row index 0 carries the title, the label and the four column headers; the fifth column is
    // filled with "EMPTY"/"0".
    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0), new ParmVal("Title", title),
      new ParmVal("Label", ws.lh.getMsg(3145, 0)), 
      new ParmVal("label1", "|"), new ParmVal("data1", ws.lh.getMsg(3146, 0)),
      new ParmVal("label2", "|"), new ParmVal("data2", ws.lh.getMsg(3147, 0)),
      new ParmVal("label3", "|"), new ParmVal("data3", ws.lh.getMsg(3148, 0)),
      new ParmVal("label4", "|"), new ParmVal("data4", ws.lh.getMsg(3149, 0)),
      new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
    ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

    int aa = 0;
    for (OpenPeriodList c : openPeriodList)
    {
      // Incremented before building, so data rows are numbered from 1 and never overwrite the
      // header at index 0.
      aa++;
      MainElvis.logger.info(c.opid + " " + c.name+ " " + c.fname +  " " + c.period);

      parm = ws.jsonFactory.BuildParms(new ParmVal("index", aa), 
        new ParmVal("label1", "|"), new ParmVal("data1", "" + c.opid),
        new ParmVal("label2", "|"), new ParmVal("data2", "" + c.name),
        new ParmVal("label3", "|"), new ParmVal("data3", "" + c.fname),
        new ParmVal("label4", "|"), new ParmVal("data4", "" + c.period),
        new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
      ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
    }
    
  }

}
