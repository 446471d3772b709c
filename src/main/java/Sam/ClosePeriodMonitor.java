/*
 * Drives and displays the close-period run for one client session. A call to exec with makePrompt
 * true checks whether CLOSEPERIOD scheduler steps are already pending and, if not, asks for
 * confirmation and sets startClosePeriod. A later call with makePrompt false consumes that flag,
 * re-plans the steps through startClosePeriod() with the session's operator id, and then lists the
 * steps. The static overload re-plans the same rows without a session, using operator "0".
 * isCpRunning, which counts unprocessed steps, guards both paths. cnt alternates the status text
 * between refreshes.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.util.Date;

import jwebsocket.ParmVal;

/***********************************/
/**
 * 
 * Monitoring the Close Period
 * 
 *
 */
/***********************************/
public class ClosePeriodMonitor  implements  MsgConstants
{
  Sam_2 ws;
  /**
   * Recomputed from the scheduler on each exec; startClosePeriod() also sets it.
   */
  boolean closingPeriodInProgress=false;
  /**
   * Carries the user's confirmation from a prompting exec call to the next non-prompting one.
   */
  boolean startClosePeriod = false;
  /**
   * Counts exec calls; its parity decides whether unfinished steps show their status or
   * "Checking....".
   */
  int cnt=0;
  
  /****************************/
  public ClosePeriodMonitor(Sam_2 ws)
  /****************************/
  {
    this.ws = ws;
    cnt=0;
    ClosePeriodAction.set_ws(ws);
  }
  
  /****************************/
  public void exec(boolean makePrompt, boolean monitorOnly)
  /****************************/
  {
      String title = ws.lh.getMsg(3120, 0);
      String buttonDescr=ws.lh.getMsg(3194, 0);
      String buttonAction="CMD_REFRESH_CLOSE_PERIOD";

      String query = "SELECT n0_step, sz_description AS sz_descr, "+
          "sz_result AS sz_status, n0_depend_on_step " + 
          " FROM system.scheduler " +
          "WHERE sz_task_owner = 'CLOSEPERIOD' AND " + 
          "n0_company_id = "+ws.Company_id+
          " AND n0_logo_id = "+ws.Logo_id+
          " AND n0_store_id = "+ws.Store_id+ 
          " ORDER BY n0_step";
      cnt++;
      
      // When steps are already pending, the confirmation below is skipped and the button switches
      // to monitoring.
      closingPeriodInProgress=isCpRunning(ws.Company_id,ws.Logo_id,ws.Store_id, ws);
      if(!closingPeriodInProgress && makePrompt && ws!=null)
      {
        // No close can start without an open store period; the user is told, and nothing is shown.
        if(!ws.accountability.isStorePeriodOpen(ws))
        {
          String image = "notfound.png";
          String message = ws.lh.getMsg(3126, 0);
          ws.dialogMsg(title, message, image);
          return;        
        }
        
        // Declining returns before any prompt or list is sent.
        if(!ws.AreYouSure(title, ws.lh.getMsg(3129, 0)))  return;
        
        // Confirmed that we can close period... continue
        startClosePeriod=true;
      }
      else
      {
        // An in-progress run, or a plain refresh, gets the monitor button instead of the refresh
        // button.
        buttonDescr=ws.lh.getMsg(3193, 0);
        buttonAction="CMD_MONITOR_CLOSE_PERIOD";
      }
      
      MainElvis.logger.info("");
      if(makePrompt)
        ws.sd.prompt(4, "GENERIC#5000", title, " ", buttonDescr, buttonAction, null, ws);        
      else
      {
        if(startClosePeriod)
        {
          // Cleared right after use, so one confirmation re-plans the steps only once.
          startClosePeriod();
          startClosePeriod=false;
        }
        
        Date date = new Date();
          title = ws.lh.getMsg(3127, 0)+" "+date;
      }

      MainElvis.logger.info("EXECUTING : " +query);
      String q_result = SendYB.execute(1008, query, ws);
      MainElvis.logger.info("Result : " +q_result);


      // A null, error or exact " NO RECORD FOUND" reply closes the search dialog and shows a
      // message instead of the list.
      if(q_result==null || q_result.equalsIgnoreCase(" NO RECORD FOUND") || q_result.equalsIgnoreCase("SQL ERROR"))
      {
        String image = "notfound.png";
        String message = ws.lh.getMsg(3128, 0);
        
        title = ws.lh.getMsg(3120, 0);
        ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
        ws.dialogMsg(title, message, image);
        MainElvis.logger.warning("There are no planned Period Close Process "+query);
        return;
      }

      ClosePeriodData[] closePeriodData = BaseElvis.gson.fromJson(q_result, ClosePeriodData[].class);
    
      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0), new ParmVal("Title", title),
        new ParmVal("Label", ws.lh.getMsg(3121, 0)), 
        new ParmVal("label1", "|"), new ParmVal("data1", ws.lh.getMsg(3122, 0)),
        new ParmVal("label2", "|"), new ParmVal("data2", ws.lh.getMsg(3123, 0)),
        new ParmVal("label3", "|"), new ParmVal("data3", ws.lh.getMsg(3124, 0)),
        new ParmVal("label4", "|"), new ParmVal("data4", ws.lh.getMsg(3125, 0)),
        new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
      ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
    
      int aa = 0;
      // Data rows use indexes from 1 because index 0 holds the header sent above.
      for (ClosePeriodData c : closePeriodData)
      {
        MainElvis.logger.info(" Checking : "+c.sz_descr);
        aa++;
        String status=c.sz_status;
        if(!"OK".equalsIgnoreCase(c.sz_status))
        {
          // With cnt 1 the real status shows, with cnt 2 "Checking....", and so on, so unfinished
          // steps alternate on each refresh.
          if(cnt%2==0)
            status = "Checking....";
        }
        parm = ws.jsonFactory.BuildParms(new ParmVal("index", aa), 
          new ParmVal("label1", "|"), new ParmVal("data1", "" + c.n0_step),
          new ParmVal("label2", "|"), new ParmVal("data2", "" + c.sz_descr),
          new ParmVal("label3", "|"), new ParmVal("data3", "" + status),
          new ParmVal("label4", "|"), new ParmVal("data4", ""+ c.n0_depend_on_step),
          new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
        ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
      }    
  }

  /****************************/
  void startClosePeriod()
  /****************************/
  {
    // Every CLOSEPERIOD step of this company, logo and store is reset to unprocessed and
    // 'Planned', with the quoted operator id stored in sz_parm.
    String query = 
      "UPDATE system.scheduler "+
      "SET bl_processed = 0, "+
          "sz_result = 'Planned', "+
          "sz_parm='"+quoteLiteral(ws.operator_id)+"'"+
      " WHERE"+
          " sz_task_owner = 'CLOSEPERIOD'"+
          " AND n0_company_id = "+ws.Company_id+
          " AND n0_logo_id = "+ws.Logo_id+
          " AND n0_store_id = "+ws.Store_id;
 
    MainElvis.logger.info("Executing: " + query);
    String result=SendYB.execute(1000, query, ws);
    MainElvis.logger.info("Result: " + result);
    // Set without checking the update result.
    closingPeriodInProgress=true;
    
  }

  private static String quoteLiteral(Object value)
  {
    return String.valueOf(value).replace("'", "''");
  }
  /***********************************/
  static public String startClosePeriod(String s, int c, int l, int s1)
  /***********************************/
  {
    // Re-planning is skipped while any step is still unprocessed.
    if(isCpRunning(c,l,s1,null))
        return "Close period already started";

    String query = 
      "UPDATE system.scheduler "+
      "SET bl_processed = 0, "+
          "sz_result = 'Planned', "+
          "sz_parm='0'" +
      " WHERE"+
          " sz_task_owner = 'CLOSEPERIOD'"+
          " AND n0_company_id = "+c+
          " AND n0_logo_id = "+l+
          " AND n0_store_id = "+s1;

    MainElvis.logger.info("=======================================");
    MainElvis.logger.info("Activating task CLOSEPERIOD for store "+s1);
    MainElvis.logger.info("=======================================");
    MainElvis.logger.info("Executing: " + query);
    MainElvis.logger.info("=======================================");
    String result=SendYB.execute(1000, query, null);
    // Only a null reply yields "KO"; an error text still ends in "OK".
    if(result==null)
    {
      MainElvis.logger.warning("Result null received! Flag entry with KO!");
      MainElvis.logger.info("=======================================");
      return "KO";
    }    
    MainElvis.logger.info("Result: " + result);
    MainElvis.logger.info("=======================================");
    return "OK";    
  }
  
  /***********************************/
  static boolean isCpRunning(int c, int l, int s, Sam_2 ws)
  /***********************************/
  {
    // A count above zero of unprocessed CLOSEPERIOD steps for the ids means a run is in progress.
    String query="SELECT count(*) FROM system.scheduler"+
        " WHERE"+ 
        " sz_task_owner = 'CLOSEPERIOD'"+
        " AND n0_company_id = "+c+
        " AND n0_logo_id = "+l+
        " AND n0_store_id = "+s+
        " AND bl_processed = 0";
    
    BaseElvis.logger.info("********************************************");
    BaseElvis.logger.info("Checking if CLOSEPERIOD is already running: "+query);
    BaseElvis.logger.info("********************************************");
    String result=SendYB.execute(1000, query, ws);    
    BaseElvis.logger.info("isCpRunning: "+result);
    BaseElvis.logger.info("********************************************");
    
    // Failures and empty replies are read as "not running".
    if(result==null || result.startsWith("SQL ERROR") || result.startsWith(" NO REC"))    
      return false;
    
    // The count is taken after the first '=' when one is present, otherwise from the whole reply.
    // For example, "count=3" gives 3 and true, while "0" gives false. Text that is not a plain
    // integer makes parseInt throw NumberFormatException.
    String tmp[] = result.split("=");
    
    if(tmp.length>1)
    {
      if(Integer.parseInt(tmp[1])>0)
      {
        BaseElvis.logger.warning("A CLOSEPERIOD is already running tmp[1] is = "+tmp[1]);
        return true;
      }
    }
    else
    {
      if(Integer.parseInt(result)>0)
      {
        BaseElvis.logger.warning("A CLOSEPERIOD is already running result = "+result);
        return true;
      }
    }
    return false;  
  }

  
}
