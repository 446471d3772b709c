/*
 * Builds the HTML detail panel for one user node and sends it to the GUI as a CMD_DBDETAILS
 * message. info looks up the user's store in system.users. If that query succeeds, it asks
 * getOperatorBalance for the operator's sales total in the store's open period and appends it in
 * red. getOperatorBalance sums rdb_log amounts per store, operator and period, leaving out
 * suspended, voided, void-previous and refund rows, and formats the first non-zero group.
 */
package dashboard;

import Sam.Accountability;
import Sam.Sam_2;

import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.SendYB;
import zenvifen.TransHeaders;

import json.JsonMessage;

public class DBUser {
	public static void info(Sam_2 ws, DashboardNode n) {
		String text = "User: <B>" + n.name + "</B><BR>" 
		+ "ID: " + n.dnid + "<BR>";
		
		// The result goes straight into Integer.parseInt, so it must be a bare number; any other
		// text throws NumberFormatException out of info.
		String q_result = SendYB.execute(1009,
				"SELECT n0_store_id from system.users where n0_operator_no = " + n.dnid, ws);
		if (BaseElvis.isQueryResultOk(q_result)) {
			String fontAttributeTag = "<b><font color='#FF0000'>",
			fontAttributeEndTag = "</font></b>";
			text += fontAttributeTag;
			text += "Theoretic Balance : "
					+ getOperatorBalance(n.dnid, Integer.parseInt(q_result), ws);
			text += fontAttributeEndTag + "<BR>";
		}
		new JsonMessage("GUI", "CMD_DBDETAILS", null, null, null, null, 0,
				new DBDetails(text), ws);
	}
	
	/**
	 * Returns the formatted balance, or "Not Available" when the query fails, the result
	 * deserialises to null, or every group is null or totals "0.00".
	 */
	static String getOperatorBalance(int opid, int store, Sam_2 ws) {
	     
	        String q_result = null;
			FormatCurrency fc = new FormatCurrency();
	 
	            String period = Accountability.getStoreOpenPeriodNumber(store, ws);
	            BaseElvis.logger.info("PERIOD is " + period);
	 
	            BaseElvis.logger.info("===>>> Operator Balance Report");
	            // OOOO is a placeholder that replaceFirst later swaps for the operator number, so
	            // it must appear exactly once; for example, operator 42 gives
	            // "rdb_log.n0_operator_no = 42 and".
	            String operatorWhere = "rdb_log.n0_operator_no = OOOO and ";
	 
	           
	            String transQuery = " select n0_unique_str_no,0 as pos,0 as xact, 0 as date,dt_period_no,rdb_log.n0_operator_no,sum(n2_amount_price) AS total,0 as items from rdb_log "
	                    + " where  " + operatorWhere + " "
	                    + " dt_period_no = '" + period + "' AND "
	                    + " bl_suspended = 0 AND bl_voided = 0 AND "
	                    + " bl_void_prev = 0 AND bl_refund = 0 "
	                    + "group by n0_unique_str_no,rdb_log.n0_operator_no,dt_period_no ";
	            
	                 
	            // A null period would be concatenated as the text 'null' and match no rows, so the
	            // query is rebuilt to test dt_period_no IS NULL instead.
	            if (period==null){
	            	  
	            	transQuery = " select n0_unique_str_no,0 as pos,0 as xact, 0 as date,dt_period_no,rdb_log.n0_operator_no,sum(n2_amount_price) AS total,0 as items from rdb_log "
			                    + " where  " + operatorWhere + " "
			                    + " dt_period_no is null AND "
			                    + " bl_suspended = 0 AND bl_voided = 0 AND "
			                    + " bl_void_prev = 0 AND bl_refund = 0 "
			                    + "group by n0_unique_str_no,rdb_log.n0_operator_no,dt_period_no ";
			            }
	            
	            transQuery = transQuery.replaceFirst("OOOO", ""+opid);
	 
	            BaseElvis.logger.info("EXECUTING: " + transQuery );
	            q_result = SendYB.execute(1008, transQuery, ws);
	            BaseElvis.logger.info("Query result: <" + q_result + ">");
	            if (BaseElvis.isQueryResultOk( q_result)) {
	                TransHeaders[] transArray = BaseElvis.gson.fromJson( q_result, TransHeaders[].class);
	 
	                if (transArray == null) {
	                	// Error code 0009 is raised through the error manager before the fallback
	                	// text is returned.
	                	ws.errorManager.exec("SAM", "0009", ws);
	                	return "Not Available";
	                } else {
	                	
	                    // Null entries and groups totalling exactly "0.00" are skipped; the total
	                    // may come as a whole or a decimal text.
	                    for (int aa = 0; aa < transArray.length; aa++) {
	                    	if (transArray[aa] != null) {
	                    		// Only the first qualifying group is used; for example, total
	                    		// "1234.56" is cut to 1234 by the int cast before formatting, so
	                    		// the fraction is dropped.
	                    		if (!transArray[aa].total.equals("0.00"))
	                    		return  fc.getFormatted((int) Double.parseDouble(transArray[aa].total));
	                    		
	                    	}
	                    }
	                }
	            }else
	            	return "Not Available";
	        return "Not Available";
	    }
}
