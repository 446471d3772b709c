/*
 * Prints a non-fiscal receipt that lists, for the logged-in operator and the store's open period,
 * the net amount taken per non-cash tender. printTenderData fills the SQL template, runs it
 * through SendYB and decodes the JSON reply into Function501Data rows. It then prints a title and
 * header, an operator line from getOperatorDetail, one line per tender and the standard footer.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import peldeTra.Function501Data;

public class Function501Print implements MsgConstants{
	/**
	 * Net amount per tender description and operator: transaction types 0, 12 and 26 add, type 13
	 * subtracts, and CASH and ARROTONDAMENTO tenders are left out.
	 */
	String		tenderQuery = "SELECT rdb_log_tender.sz_description,header.n0_operator_no, COALESCE(sum((CASE WHEN header.n0_trans_type IN (0,12,26) THEN rdb_log_tender.n2_amount else 0 end - CASE WHEN header.n0_trans_type = 13 then  rdb_log_tender.n2_amount else 0 end)),0) as ammontare  FROM  rdb_log as header JOIN rdb_log_tender on (header.n0_xact_no = rdb_log_tender.n0_xact_no AND header.n0_operator_no = rdb_log_tender.n0_operator_no AND header.dt_time_stamp_st = rdb_log_tender.dt_time_stamp AND header.n0_terminal_no = rdb_log_tender.n0_terminal_no ) AND header.bl_suspended = 0 AND header.bl_voided = 0 AND header.bl_void_prev = 0 AND header.bl_refund = 0 WHERE bl_training = 0 AND header.bl_suspended = 0 AND header.n0_operator_no = '<n0_operator_no>' AND header.bl_voided = 0 AND header.n0_trans_type IN (0,12,13,26) AND rdb_log_tender.sz_tender_type NOT IN  ('CASH','ARROTONDAMENTO') AND rdb_log_tender.dt_period_no = '<dt_period_no>' GROUP BY rdb_log_tender.sz_description,header.n0_operator_no ORDER BY header.n0_operator_no";
	String 		result;
	
	public void printTenderData(Sam_2 ws) {
		Function501Data tenderData[] = null;
		Receipt  r = new Receipt();
		String s;

		// The operator number comes from the logged-in user and the period from the store's open
		// period; both pass through escapeSql because they land inside quoted literals.
		tenderQuery=tenderQuery.replace("<n0_operator_no>",escapeSql(String.valueOf(ws.operatorLogIn.theUser.opid)));
		tenderQuery=tenderQuery.replace("<dt_period_no>",escapeSql(String.valueOf(Accountability.getStoreOpenPeriodNumber(ws.Store_id))));
			
		MainElvis.logger.info("EXECUTING: "+tenderQuery);

		result = SendYB.execute(1008, tenderQuery, ws);
		MainElvis.logger.info("Result: "+result);
		if(BaseElvis.isQueryResultOk(result)){
			tenderData=BaseElvis.gson.fromJson(result,Function501Data[].class);
		}
		
		// tenderData stays null unless the reply is a good result, so a failed query shows the
		// not-found dialog and prints nothing.
		if(tenderData == null) {
			ws.dialogMsg(ws.lh.getMsg(51708,0),
				ws.lh.getMsg(51709,0),
					"notfound.png");
			return;
		}

		r.cleanReceiptDetails(ws);
		r.startNF(ws);

		r.printNFSpecial(ws.lh.getMsg(51710,0),1,1,ws);

		String total_header=new StringBuilder().
			append(ws.lh.getMsg(51711,0)).
			append("      ").
			append(ws.lh.getMsg(51712,0)).
			toString();

		r.printNFSpecial(total_header,1,1,ws);
		r.printNF(" ",ws);

		r.printNFSpecial(getOperatorDetail(tenderData[0].n0_operator_no,ws) ,1,1,ws);

		// Rows arrive ordered by operator, so a new block (blank line plus operator name) starts
		// only where the number differs from the row before.
		for(int i=0;i<tenderData.length;i++) {
			if(i>0) {
				if(tenderData[i].n0_operator_no!=tenderData[i-1].n0_operator_no) {
					r.printNF(" ",ws);
					r.printNFSpecial(
						getOperatorDetail(tenderData[i].n0_operator_no,ws),
						1,1,ws);
				}
			}
			
			String formattedTender=ws.formatCurrency.getFormatted(tenderData[i].ammontare);
			// The description is padded or cut to exactly 20 characters so the amounts line up;
			// e.g. "BANCOMAT" gets 12 trailing spaces, then one space and the formatted amount.
			s=String.format("%-20.20s %s",tenderData[i].sz_description,formattedTender);
			
			r.printNF(s,ws);
		}

		r.printNF(" ",ws);
		r.printNF("__________________________",ws);
		r.printNF(" ",ws);

		ws.printStandardBottomLines(r,ws);

		r.endNF(ws);
		r.printReceipt(false,true,true, ws);		

	}
	
	// doubles single quotes so the value stays inside its SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public String getOperatorDetail(int n0_operator_no,Sam_2 ws) {
		String operatorSql,result;

		result="";
		
		operatorSql="SELECT CONCAT(sz_user_id,' ',sz_name,' ',sz_fname) from system.users where n0_operator_no = "+n0_operator_no;

		result = SendYB.execute(1009, operatorSql, ws);
		// A good reply is printed as returned; otherwise the fallback names the number, e.g.
		// "Utente 7 non definito".
		if(BaseElvis.isQueryResultOk(result)) 
			return result;
		else
			return "Utente "+n0_operator_no+" non definito";
	}
	
	
}
