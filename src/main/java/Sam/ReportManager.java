/*
 * Builds sales reports for a store session and sends them as GUI messages through the Sam_2
 * connection passed to each method. The journal and balance reports only issue a prompt and hand
 * today's date to ws.sd.exec. The sales reports first run a PL/pgSQL DO block through SendYB that
 * drops and rebuilds a scratch table, then run a SELECT on that table, so the two calls must stay
 * in that order. The SELECT's JSON is parsed into GenericReport rows, turned into a list by
 * LoadPopUpList and sent as a chart message. The fields parm, s and operatorFilter are instance
 * state that every report call overwrites.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.GenericReport;
import zenvifen.GenericReportDataList;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jwebsocket.ParmVal;

public class ReportManager implements MsgConstants {
	/**
	 * Last parameter set built by a report method; each send replaces it.
	 */
	JsonObjectNodeBuilder parm = null;
	/**
	 * Last JSON message text built for the GUI; each report method assigns it just before sending.
	 */
	String s;

	// ------------------- E J R E P O R T -------------------------------------------------------------------------------------------------------------------------
	public void ej(String DateFrom, String DateTo,Sam_2 ws) {
                ws.sd.prompt(5,"JOURNAL"," "," ",null,null,null,ws);
		SimpleDateFormat formatter; 
		// The pattern holds only the calendar date plus a trailing space, in the JVM's default
		// time zone, so the text carries no time of day.
		formatter = new SimpleDateFormat("yyyy-MM-dd ");
		Date mDate = new Date();
		String start_of_transaction_date = formatter.format(mDate);
		
                // The store argument comes from getStoreList, so it may be a single store number
                // or a SELECT text rather than a plain number; the index argument is fixed at -1
                // here.
                ws.sd.exec(false, getStoreList(ws), 3,start_of_transaction_date,-1,ws);                
					
	}
        
	public void ej_balance(String DateFrom, String DateTo,int index,Sam_2 ws) {
                ws.sd.prompt(5,"JOURNAL"," "," ",null,null,null,ws);
		SimpleDateFormat formatter; 
		formatter = new SimpleDateFormat("yyyy-MM-dd ");
		Date mDate = new Date();
		String start_of_transaction_date = formatter.format(mDate);
		
                // Same call as in ej, except that the store is the session's selected store and
                // the caller's index is forwarded instead of -1.
                ws.sd.exec(false, ws.getSelectedStore(), 3,start_of_transaction_date,index,ws);
					
	}
	// ------------------- C L O S I N G R E P O R T --- B A L A N C E  T O T A L ----------------------------------------------------------------------                      
        public void balanceReport(boolean storeManager, String DateFrom, String DateTo,Sam_2 ws) {
                SimpleDateFormat formatter; 
		formatter = new SimpleDateFormat("yyyy-MM-dd ");
		Date mDate = new Date();
		mDate = new Date();
		String start_of_transaction_date = formatter.format(mDate);
                
                ws.sd.prompt(3,"BALANCE_REPORT"," "," ",null,null,null,ws);                
                // Unlike the journal calls, this uses prompt code 3 and exec code 10, and forwards
                // the storeManager flag.
                ws.sd.exec(storeManager, ws.getSelectedStore(), 10,start_of_transaction_date,-1,ws);                
        }

	/**
	 * SQL fragment appended to the hourly query's WHERE clause; empty means all operators. The
	 * operator overload sets it, and the other overload clears it right after running its first
	 * query.
	 */
	String operatorFilter = "";
	/**
	 * Here s is the store number, forwarded as the store argument; it shadows the field s only
	 * inside this method.
	 */
	public GenericReport[] salesByHour(int operatorNumber, int s, boolean silentMode, String Date, String period, Sam_2 ws ) {
		operatorFilter = " AND n0_operator_no = " + operatorNumber;		
		if (silentMode) {
			return salesByHour(silentMode, Date, period, ws, s );	
		}
		return null;
	}
	// ------------------- S A L E S B Y H O U R -------------------------------------------------------------------------------------------------------------------------
	public GenericReport[] salesByHour(boolean silentMode, String Date1, String period, Sam_2 ws, int store ) {
		SimpleDateFormat formatter; 
		String start_of_transaction_date;
		GenericReport dataArray[];
		Object[] dataArrayList = null;
		String q_result = null;
		String filtPeriod = "";

		// The literal text "null" is treated like a missing date, as in the other report methods.
		if (Date1 == null || Date1.equals("null")  ) {
			formatter = new SimpleDateFormat("yyyy-MM-dd ");
        		Date mDate = new Date();
        		mDate = new Date();
        		start_of_transaction_date = formatter.format(mDate);
		}
		else {
			// A caller-supplied date is used as given after quoting, so any time of day it carries
			// becomes the start of the 24-hour window.
			start_of_transaction_date = Date1;
			SamMain.logger.info(new StringBuilder().append("Selected Date is:").append(Date1).toString());
		}
		
		if (period != null) {
			// The period is escaped by sqlText and compared as text with dt_period_no.
			filtPeriod = " AND dt_period_no='" + sqlText(period) + "'";
		}


		// The 24 adjacent windows (t_start+h, t_start+h+1] together cover (t_start, t_start+24h],
		// so each sale is counted once for the day, and rows are bucketed by date_trunc('hour').
		// Example: a sale at 09:30 lies in window 9 and is grouped under 09:00, while a sale at
		// exactly 10:00 lies in window 9 but truncates to the 10:00 bucket. Amounts are divided by
		// 100.0 into two decimals, so 12345 becomes 123.45.
		String query1 =  "DO $$ " +
				    "DECLARE  t_start timestamp (3); BEGIN " +
				    "  t_start  := '" + sqlText(start_of_transaction_date) + "'; " +
				    "  DROP TABLE IF EXISTS tmp_daily_sales_table; " +
				    "  CREATE TABLE tmp_daily_sales_table as "+
				    "select  date_trunc('hour',DT_TIME_STAMP_END) as date," +
		                    "CAST (sum(n2_amount_price) / 100.0 as decimal(12,2)) as sales, " +
		                    "count(*) as data2, " +
				    "sum(n0_tot_sold_item) as data3 " +
		                    "from RDB_LOG " +
		                    "where " +
		                    "(N0_UNIQUE_STR_NO = " + store + " "+operatorFilter+filtPeriod + " and n0_trans_type=0 and " +
				    " BL_SUSPENDED = 0 AND BL_VOIDED = 0 AND BL_VOID_PREV = 0 AND BL_REFUND = 0) and " +
				    "  ( " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '0 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '1 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '1 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '2 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '2 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '3 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '3 hour') " +		
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '4 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '4 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '5 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '5 hour')  " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '6 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '6 hour')  " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '7 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '7 hour')  " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '8 hour')) or " +		
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '8 hour')  " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '9 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '9 hour')  " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '10 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '10 hour')  " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '11 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '11 hour')  " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '12 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '12 hour') " +		
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '13 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '13 hour')  " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '14 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '14 hour')  " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '15 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '15 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '16 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '16 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '17 hour')) or " +		
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '17 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '18 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '18 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '19 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '19 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '20 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '20 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '21 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '21 hour') " +		
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '22 hour')) or " +
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '22 hour') " +
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '23 hour')) or " +	
		    		    "     (DT_TIME_STAMP_END > (t_start + interval '23 hour') " +		    		    
		                    "     and DT_TIME_STAMP_END <= (t_start + interval '24 hour')) " +
			 	    " ) group by date_trunc('hour',rdb_log.dt_time_stamp_end)  order by date_trunc('hour',rdb_log.dt_time_stamp_end); " +
			 	    " END; $$ LANGUAGE plpgsql; ";
			 	    
		// Reads the table that query1 rebuilds, so it must run after query1. The hour becomes a
		// two-digit label such as 09, and data4 and data5 are fixed at 0 to fill the GenericReport
		// shape.
		String query2 = "SELECT TO_CHAR(date, 'hh24') AS labelx,'Hour' AS labely,sales AS data1,data2,data3,0 AS data4,0 AS data5 FROM tmp_daily_sales_table";
		SamMain.logger.info(new StringBuilder().append("EXECUTING:").append(query1).toString());
                // The DO block's result is only logged; query2 runs whatever it returns.
                q_result = SendYB.execute(1000, query1, ws);
                
                // Cleared once the query text has been used, so a filter set by the operator
                // overload applies to a single query build.
                operatorFilter = "";
                
		SamMain.logger.info(new StringBuilder().append("I got:").append(q_result).toString());
                SamMain.logger.info(new StringBuilder().append("EXECUTING:").append(query2).toString());
        	q_result = null;
                q_result = SendYB.execute(1008, query2, ws);
		SamMain.logger.info(new StringBuilder().append("I got :").append(q_result).toString());
		
		// Only the SELECT's result is checked; when it fails BaseElvis.isQueryResultOk, a visible
		// report falls back to sendEmpty.
		if (BaseElvis.isQueryResultOk(q_result)) {
			dataArray = BaseElvis.gson.fromJson( q_result , GenericReport[].class);
			if (dataArray == null) {
				if (!silentMode)
					ws.errorManager.exec("SAM", "0009",ws);
				return null;
			} else {
				// Silent callers get the parsed rows and nothing is sent to the GUI; on the
				// non-silent path every branch returns null.
				if (silentMode) {
					return dataArray;
				} else {
					dataArrayList=LoadPopUpList(dataArray);
					JsonArrayNodeBuilder dArray = ws.jsonFactory.BuildParmsArray(dataArrayList, MainElvis.logger);
	                        	// Type BARH and message 51530 mark the hourly chart, which is sent
	                        	// under the same REPORT_SALES_TOTAL command as SalesTotal.
	                        	parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51530,0) ),
	        	                        new ParmVal("Callback", "CALLBACK_REPORT_EXIT"),
	                	                new ParmVal("Type", "BARH"),
	                        	        new ParmVal("Data", dArray)); 
	                		s = ws.jsonFactory.Build("SAM", "GUI", "REPORT_SALES_TOTAL" , " "," ", 0, parm);
	                		
					// A failed send is only logged, and the method still returns null.
					try {
						ws.sendMessageJs(s);
					} catch (IOException e) {
						SamMain.logger.logException(e);
					}
				}
			}
		} else {
			if (!silentMode)
				sendEmpty(ws);
		}
		return null;
		
	}

	// ------------------- C L O S I N G R E P O R T --- S A L E S T O T A L -------------------------------------------------------------------------------------------------------------------------
	public void SalesTotal(String DateFrom, String DateTo,Sam_2 ws) {
		GenericReport dataArray[];
		Object[] dataArrayList = null;
		
		String start_of_transaction_date,dateFrom;
		
		// DateTo sets the end day; when it is missing, the end day is today.
		if (DateTo == null || DateTo.equals("null")  ) {
			SimpleDateFormat formatter; 
			formatter = new SimpleDateFormat("yyyy-MM-dd ");
	        	Date mDate = new Date();
	        	mDate = new Date();
	        	start_of_transaction_date = formatter.format(mDate);
		}
		else {		
			start_of_transaction_date = DateTo;
			
		}
		
		
		// Without DateFrom, the window starts five days before the end day's midnight, written
		// against t_start so that the DO block computes it.
		if (DateFrom == null || DateFrom.equals("null")  ) {
			dateFrom = new String("( t_start - interval '5 day')") ;
		}
		else {		
			// A given DateFrom becomes a timestamp literal; the comparison is strict, so rows at
			// exactly that instant are excluded.
			dateFrom = "timestamp '" + sqlText(DateFrom) + "'";
		}
	
		
		String storeList = getStoreList(ws);
		SamMain.logger.info(new StringBuilder().append("Store List is:").append(storeList).toString());
		
		// Rows are grouped per exact end timestamp and store, and each group yields one partial
		// row labelled with its day. The store filter sits inside the CASE expressions rather than
		// the WHERE clause, so groups from other stores remain with zeros; the count CASE works
		// because the store column is grouped. The window ends at t_start plus 23 hours, so with
		// no dates given it runs from five days before today's midnight up to today 23:00.
		String query1 	= "DO $$  " +
				  "DECLARE t_start timestamp (3); BEGIN t_start := date_trunc('day',timestamp '" + sqlText(start_of_transaction_date) + "'); " +
				  "DROP TABLE IF EXISTS tmp_period_table;  " + 
				  "CREATE TABLE tmp_period_table as " +
				  "select  cast(date_trunc('day', DT_TIME_STAMP_END) as DATE) as labelx, " +
				  "0 as labely, " +
				  "sum(case when N0_UNIQUE_STR_NO IN (" + storeList + ") then CAST (n2_amount_price / 100.0 as decimal(12,2)) else 0 end) as data1, " +
				  "(case when N0_UNIQUE_STR_NO IN (" + storeList + ") then (count(*)) else 0 end) as data2, " +
				  "sum(case when N0_UNIQUE_STR_NO IN (" + storeList + ") then CAST (n0_tot_sold_item as INT) else 0 end) as data3, " +
				  "0 as data4, " +
				  "0 as data5 " +
				  "from " +
				  "RDB_LOG where DT_TIME_STAMP_END > " + dateFrom + " and " +
		                  "n0_trans_type=0 and " +
		                  "DT_TIME_STAMP_END < (t_start + interval '23 hour') " +
		                  "AND BL_SUSPENDED = 0 AND BL_VOIDED = 0 AND BL_VOID_PREV = 0 AND BL_REFUND = 0 GROUP by  DT_TIME_STAMP_END, N0_UNIQUE_STR_NO " +
		                  "order by DT_TIME_STAMP_END ; " + 
		                  "END; $$ LANGUAGE plpgsql;  ";
		
		// Collapses the partial rows into one row per day by summing, ordered by day; zero rows
		// from other stores add nothing.
		String query2 = "SELECT labelx,labely,SUM(data1) AS data1,SUM(data2) AS data2,SUM(data3) AS data3,SUM(data4) AS data4,SUM(data5) AS data5 from tmp_period_table group by labelx, labely order by labelx";
		
		
		
		SamMain.logger.info(new StringBuilder().append("EXECUTING:").append(query1).toString());
		String q_result=null;
		q_result=SendYB.execute(1000, query1, ws);
		SamMain.logger.info(new StringBuilder().append("I got:").append(q_result).toString());
		SamMain.logger.info(new StringBuilder().append("EXECUTING:").append(query2).toString());
		q_result = null;
		q_result = SendYB.execute(1008, query2, ws);
		SamMain.logger.info(new StringBuilder().append("I got:").append(q_result).toString());
		
		// When the result is not OK nothing is sent, unlike SalesByDept and the visible hourly
		// report, which fall back to sendEmpty.
		if (BaseElvis.isQueryResultOk(q_result)) {
			dataArray = BaseElvis.gson.fromJson( q_result , GenericReport[].class);
			if (dataArray == null) {
				ws.errorManager.exec("SAM", "0009",ws);
				return;
			} else {
				dataArrayList=LoadPopUpList(dataArray);
				JsonArrayNodeBuilder dArray = ws.jsonFactory.BuildParmsArray(dataArrayList, MainElvis.logger);
                        	// Type BAR with message 51531 draws one bar per day.
                        	parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51531,0) ),
        	                        new ParmVal("Callback", "CALLBACK_REPORT_EXIT"),
                	                new ParmVal("Type", "BAR"),
                        	        new ParmVal("Data", dArray)); 
                		s = ws.jsonFactory.Build("SAM", "GUI", "REPORT_SALES_TOTAL" , " "," ", 0, parm);
                		
				try {
					ws.sendMessageJs(s);
				} catch (IOException e) {
					SamMain.logger.logException(e);
				}
			  }
		}

	}
	
	// ------------------- C L O S I N G R E P O R T --- S A L E S B Y D E P T -------------------------------------------------------------------------------------------------------------------------
	public void SalesByDept(String reportDate,Sam_2 ws) {
		SimpleDateFormat formatter; 
		GenericReport dataArray[];
		Object[] dataArrayList = null;

		String start_of_transaction_date;
		
		// A missing date or the text "null" means today, formatted as in the other reports.
		if (reportDate == null || reportDate.equals("null")  ) {
			formatter = new SimpleDateFormat("yyyy-MM-dd ");
        		Date mDate = new Date();
        		mDate = new Date();
        		start_of_transaction_date = formatter.format(mDate);
		}
		else {
			start_of_transaction_date = reportDate;
			SamMain.logger.info(new StringBuilder().append("Selected Date is:").append(reportDate).toString());
		}
		
		
		String storeList = getStoreList(ws);

                // Joins each item line to its transaction header, so suspended, voided,
                // void-previous and refund transactions are excluded. It keeps items whose
                // dt_time_stamp_st lies in [t_start, t_start+24h) and whose store is in the list.
                // Per department, data1 is price times quantity minus each line's percentage-off
                // and allowance discounts, divided by 100. Example: two lines of price 250 and
                // quantity 2, with a 50 allowance on one of them, give (1000 - 50) / 100 = 9.50.
                // labely is at most one department description for the session's company and logo.
                String query    = "DO $$  " +
		                  "DECLARE t_start timestamp (3); BEGIN t_start := date_trunc('day',timestamp '" + sqlText(start_of_transaction_date) + "'); " +
		                  "DROP TABLE IF EXISTS tmp_period_table; " +
		                  "CREATE TABLE tmp_period_table as " +
		                  "select  log.n0_department_no as labelx, " +
		                  "(select sz_descr " +
		                  "from elvis_department " +
		                  "where n0_dept_id = log.n0_department_no and " +
		                  "n0_company_id = " + ws.Company_id + " and " +
		                  "n0_logo_id = " + ws.Logo_id + " LIMIT 1) as labely, " +

		                  "CAST( " +
		                  "(sum (log.n2_amount_price * log.n0_quantity )- " +
		                  "sum (coalesce  ( " +
		                  "              (select sum(coalesce(disc.n2_perc_off_amount,0)+coalesce(disc.n2_allowance,0)) " +
		                  "               from   rdb_log_discount as disc " +
		                  "               where  disc.n0_item_id_from = log.n0_item_id and " +
		                  "                      disc.n0_xact_no = log.n0_xact_no and " +
		                  "                      disc.n0_terminal_no = log.n0_terminal_no and " +
		                  "                      disc.dt_period_no = log.dt_period_no " +
		                  "               group by disc.n0_item_id_from ),0)))  / 100.0 as decimal(12,2)) as data1, " +

		                  "count(*) as data2, " +
		                  "sum(log.n0_quantity) as data3, " +
		                  "0 as data4, " +
		                  "0 as data5 " +
		                  "from rdb_log_item as log join rdb_log as rdb " +
		                  "on ( dt_time_stamp_st >= t_start and dt_time_stamp_st < (t_start + interval '24 hour') and " +
		                  "log.n0_unique_str_no IN (" + storeList + ") and " +
		                  "log.n0_xact_no = rdb.n0_xact_no and " +
		                  "log.n0_terminal_no = rdb.n0_terminal_no and " +
		                  "log.dt_period_no = rdb.dt_period_no and " +
		                  "rdb.BL_SUSPENDED = 0 AND " +
		                  "rdb.BL_VOIDED = 0 AND " +
		                  "rdb.BL_VOID_PREV = 0 AND " +
		                  "rdb.BL_REFUND = 0) " +
		                  "group by log.n0_department_no order by log.n0_department_no; " +
		                  "END; $$ LANGUAGE plpgsql; ";
		// The DO block's result is neither logged nor checked; the SELECT below decides the
		// outcome.
		SamMain.logger.info(new StringBuilder().append("EXECUTING :").append(query).toString());
		String q_result=null;
                q_result=SendYB.execute(1000, query, ws);
                

                // Groups again by department number and description, so each department yields one
                // row, ordered by department number.
                String query2 =   "SELECT labelx,labely,SUM(data1) AS data1,SUM(data2) AS data2,SUM(data3) AS data3,SUM(data4) AS data4,SUM(data5) AS data5 " +
		                  "FROM tmp_period_table " +
		                  "GROUP BY labelx,labely " +
		                  "ORDER BY labelx";                               
               
		q_result=null;
		q_result=SendYB.execute(1008, query2, ws);
		SamMain.logger.info(new StringBuilder().append("I got:").append(q_result).toString());
		
		
		if (BaseElvis.isQueryResultOk(q_result)) {


			dataArray = BaseElvis.gson.fromJson( q_result , GenericReport[].class);
			if (dataArray == null) {
				ws.errorManager.exec("SAM", "0009",ws);
				return;
			} else {
				dataArrayList=LoadPopUpList(dataArray);
				JsonArrayNodeBuilder dArray = ws.jsonFactory.BuildParmsArray(dataArrayList, MainElvis.logger);
		           	// ReportDate is added only in this report and carries the date string the
		           	// query used; the pie chart goes out as REPORT_SALES_PERFORMANCE.
		           	parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(144,0)),
		                          new ParmVal("Callback", "CALLBACK_REPORT_EXIT"),
			                  new ParmVal("Type", "PIE"),
		                          new ParmVal("ReportDate", start_of_transaction_date),
			                  new ParmVal("Data", dArray)); 
			        s = ws.jsonFactory.Build("SAM", "GUI", "REPORT_SALES_PERFORMANCE" , " "," ", 0, parm);
			        try {
					ws.sendMessageJs(s);
				} catch (IOException e) {
					SamMain.logger.logException(e);
				}
			  }
		} else {
			sendEmpty(ws );
		}
	}

	/**
	 * Sends a single placeholder row so that the GUI still gets a chart when there is no data.
	 * Only slot 0 of the 250-slot array is filled, and LoadPopUpList stops at the first null, so
	 * the list holds exactly one EMPTY row with zero values. Title, PIE type and command match
	 * SalesByDept, also when it is reached from salesByHour.
	 */
	private void sendEmpty(Sam_2 ws ) {
		Object[] dataArrayList = null;

		GenericReport[] dataArray = new GenericReport[250];
		dataArray[0] = new GenericReport();
		dataArray[0].labelx = "EMPTY";
		dataArray[0].labely = "EMPTY";
		dataArray[0].data1 = "0";
		dataArray[0].data2 = "0";
		dataArray[0].data3 = "0";			
		dataArray[0].data4 = "0";			
		dataArray[0].data5 = "0";			
		dataArrayList = LoadPopUpList(dataArray);
	
		JsonArrayNodeBuilder dArray = ws.jsonFactory.BuildParmsArray(dataArrayList, MainElvis.logger);
		parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(144,0)),
				new ParmVal("Callback", "CALLBACK_REPORT_EXIT"),
				new ParmVal("Type", "PIE"),
				new ParmVal("Data", dArray)); 
		s = ws.jsonFactory.Build("SAM", "GUI", "REPORT_SALES_PERFORMANCE" , " "," ", 0, parm);
	    	try {
			ws.sendMessageJs(s);
		} catch (IOException e) {
			SamMain.logger.logException(e);
		}
				
	}

	/**
	 * Copies each report row in order into a GenericReportDataList, logging its label and data1,
	 * and returns them as a plain Object[] for BuildParmsArray. An empty input yields an empty
	 * array.
	 */
	private Object[] LoadPopUpList(GenericReport[] dataId) {
		ArrayList<GenericReportDataList> datas = new ArrayList<GenericReportDataList>();
		SamMain.logger.info(new StringBuilder().append("Loading data. Len is ").append(dataId.length).toString());
		// stops at the first unused slot of the array
		for ( int i = 0; (i < dataId.length) && ( dataId[i] != null);i++) {
			SamMain.logger.info(new StringBuilder().append("Add at ").append(i).append(" ").append(dataId[i].labelx).append(" with value ").append(dataId[i].data1).toString());
				datas.add(new GenericReportDataList(dataId[i].labelx, dataId[i].labely, dataId[i].data1, dataId[i].data2, dataId[i].data3,dataId[i].data4,dataId[i].data5));							
		}
		return datas.toArray();
	}
	
	/**
	 * Returns text meant for a SQL IN (...) list. It is the session store number when Store_id is
	 * positive, otherwise a subquery for every store of the session logo, otherwise a subquery for
	 * the logo of the session company. Example: Store_id 12 gives "12", so the clause reads IN
	 * (12); Store_id 0 with Logo_id 4 gives a SELECT on system.store for logo 4.
	 */
	String getStoreList(Sam_2 ws) {
		SamMain.logger.info("#### NEW GET STORE LIST");
		if (ws.Store_id >0)
			return new StringBuilder().append(( ws.Store_id )).toString();
		if (ws.Logo_id >0)
			return new StringBuilder().append("SELECT n0_store_id FROM system.store WHERE n0_logo_id = " + ws.Logo_id ).toString();
		return new StringBuilder().append("SELECT n0_store_id FROM system.store WHERE n0_logo_id =  (SELECT n0_logo_id FROM companies WHERE n0_company_id = " + ws.Company_id + ")").toString();
	}

	// prepares a value for a quoted literal inside a dollar-quoted block
	private static String sqlText(String value) {
		// Dropping every $ keeps the value from ending the $$ block early, and doubling each quote
		// keeps the literal closed, so a'b$c becomes a''bc. Every call in this class passes a
		// value already checked for null.
		return value.replace("$", "").replace("'", "''");
	}
	

}
