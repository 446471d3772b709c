/*
 * Builds and prints an end-of-day non-fiscal report for one device: a header, a daily total,
 * department, VAT and tender breakdowns each closed by a summed total line, an optional counters
 * section, and a cashier footer. generateZReadReport runs these sections in a fixed order against
 * one shared Receipt, between cleanReceiptDetails/startNF and endNF/printReceipt. Each section
 * gets its data by filling :<today>, :<store> and :<device> placeholders in an SQL template,
 * sending it through SendYB.execute, and decoding the JSON reply with Gson. A reply that fails
 * BaseElvis.isQueryResultOk leaves a null array, -1 or a zero counter, so printing carries on.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.text.SimpleDateFormat;
import java.util.Date;

import peldeTra.GrafanaDeptSales;
import peldeTra.GrafanaTenderSales;
import peldeTra.GrafanaVatSales;
import peldeTra.ZReadCounter;

public class ZReadNonFiscal implements MsgConstants {
	
	/**
	 * Fills every :<today> placeholder with the current date as year-month-day, so each query
	 * covers the calendar day the report runs on.
	 */
	private SimpleDateFormat _sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Formats the transaction date in the footer as hours:minutes followed by day/month/two-digit
	 * year.
	 */
	private SimpleDateFormat _humanDateFormat = new SimpleDateFormat("HH:mm dd/MM/yy");

	Sam_2 ws;
	/**
	 * Created once per instance and reused by every report this object prints, which is why
	 * generateZReadReport clears it before writing.
	 */
	Receipt receipt;
	
	public ZReadNonFiscal(Sam_2 ws) {
		receipt = new Receipt();
		this.ws = ws;
	}

	/**
	 * Returns the value from printDailyTotal, which is -1 when the daily total query fails or its
	 * reply is not an integer. The section totals are printed but not returned.
	 */
	public int generateZReadReport() {
		SamMain.logger.info("getZReadReport() START");
		int dailyTotal;

		// Clears what an earlier call left in the shared receipt, so a second report does not
		// repeat the first one's lines.
		receipt.cleanReceiptDetails(ws);
		// Opens the non-fiscal block that every printNF, printNFSpecial and printBlankLineNF call
		// below writes into. endNF closes it before the receipt is printed.
		receipt.startNF(ws);
		this.printTopLines();
		dailyTotal = this.printDailyTotal(receipt);
		this.printDepartmentSales();
		this.printVATSales();
		this.printTenderSales();

		// The counters section runs five more queries and is added only when
		// Parms.blZReadPOSReport is set.
		if(Parms.blZReadPOSReport)
			this.printPOSReport();

		this.printBottomLines();

		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);

		SamMain.logger.info("getZReadReport() END");

		return dailyTotal;
	}

	private void printTopLines() {
		receipt.printNF("Z-READ", ws);
		receipt.printBlankLineNF(ws);
		receipt.printNF(String.format("  POS: %s", ws.device_id.descr), ws);
		receipt.printBlankLineNF(ws);
	}
	
	private void printBottomLines() {
		int storeId = ws.Store_id;
		int deviceNumber = ws.device_id.devicenumber;
		int xactNumber = ws.T_Manager.getTransactionNumber();
		
		String xactDate = this._humanDateFormat.format(ws.T_Manager.date);
		String cashierName = ws.operatorLogIn.getOperatorNameFname(ws.operator_id + "", ws);

		receipt.printNF("Cashier: " + cashierName, ws);

		// Zero-pads each field without truncating it. A transaction number of 42, store 7 and
		// device 3 give "C0000 #0042 ... S00007 R003". The first field is always the literal 0.
		receipt.printNF(String.format("C%04d #%04d %s S%05d R%03d",
				0,
				xactNumber,

				xactDate,
				storeId,
				deviceNumber
				), ws);

		receipt.printBlankLineNF(ws);
		receipt.printBlankLineNF(ws);
	}

	/**
	 * Prints the label and amount only when the total is not -1. The blank line after it is
	 * printed in both cases.
	 */
	private int printDailyTotal(Receipt receipt) {
		int dailyTotal = this.getDailyTotal();
		String totalLabel = ws.lh.getMsg(50372, 0);
		String dailyTotalFormatted = ws.formatCurrency.getFormatted(dailyTotal);

		if (dailyTotal != -1)
			receipt.printNFSpecial(String.format("  %-25.25s %14.14s", totalLabel, dailyTotalFormatted), 1, 1, ws);
		receipt.printBlankLineNF(ws);

		return dailyTotal;
	}

	/**
	 * Sums the amount of every department row while printing one line per row. When the query
	 * fails, the heading and row lines are skipped but a total line showing 0 is still printed.
	 */
	private int printDepartmentSales() {
		String totalLabel = ws.lh.getMsg(50372, 0);
		GrafanaDeptSales[] deptSales = this.getDepartmentSales();

		int deptsTotal = 0;
		if (deptSales != null) {
			receipt.printNF(ws.lh.getMsg(51803, 0) + ":",ws);

			for (GrafanaDeptSales ds : deptSales) {
				deptsTotal += ds.getAmount();

				String deptAmount = ws.formatCurrency.getFormatted(ds.getAmount());
				receipt.printNF(String.format("  %-25.25s %14.14s", ds.getDescr(), deptAmount),ws);
			}
			receipt.printBlankLineNF(ws);
		}

		receipt.printNFSpecial(String.format("  %-25.25s %14.14s",
				totalLabel, ws.formatCurrency.getFormatted(deptsTotal)),
				1, 1,ws);
		receipt.printBlankLineNF(ws);

		return deptsTotal;
	}

	/**
	 * Same layout as the department section: a heading from message 51791, one line per VAT row,
	 * then the summed total. A failed query prints only a total of 0.
	 */
	private int printVATSales() {
		String totalLabel = ws.lh.getMsg(50372, 0);
		GrafanaVatSales[] vatSales = this.getVATSales();

		int vatsTotal = 0;
		if (vatSales != null) {
			receipt.printNF(ws.lh.getMsg(51791, 0) + ":",ws);

			for (GrafanaVatSales vs : vatSales) {
				vatsTotal += vs.getAmount();

				String vatAmount = ws.formatCurrency.getFormatted(vs.getAmount());
				receipt.printNF(String.format("  %-25.25s %14.14s", vs.getDescr(), vatAmount),ws);
			}
			receipt.printBlankLineNF(ws);
		}

		receipt.printNFSpecial(String.format("  %-25.25s %14.14s",
				totalLabel,	ws.formatCurrency.getFormatted(vatsTotal)),
				1, 1,ws);
		receipt.printBlankLineNF(ws);

		return vatsTotal;
	}

	/**
	 * Same layout as the department section: a heading from message 51710, one line per tender
	 * row, then the summed total. A failed query prints only a total of 0.
	 */
	private int printTenderSales() {
		String totalLabel = ws.lh.getMsg(50372, 0);
		GrafanaTenderSales[] tenderSales = this.getTenderSales();

		int tendersTotal = 0;
		if (tenderSales != null) {
			receipt.printNF(ws.lh.getMsg(51710, 0) + ":", ws);

			for (GrafanaTenderSales ts : tenderSales) {
				tendersTotal += ts.getAmount();

				String tenderAmount = ws.formatCurrency.getFormatted(ts.getAmount());
				receipt.printNF(String.format("  %-25.25s %14.14s", ts.getDescr(), tenderAmount),ws);
			}
			receipt.printBlankLineNF(ws);
		}

		receipt.printNFSpecial(String.format("  %-25.25s %14.14s",
				totalLabel, ws.formatCurrency.getFormatted(tendersTotal)),
				1, 1,ws);
		receipt.printBlankLineNF(ws);

		return tendersTotal;
	}

	/**
	 * This is the POS report, or I should better say the counters report in the Z-Read Report.
	 */
	private void printPOSReport() {
		// Passed to every getQuantity call, so each counter formats its quantity with the same
		// character.
		String qtyChar = "x";

		// All five counters are fetched before anything is printed. A counter whose query fails
		// comes back as a zero counter, so every row is still printed.
		ZReadCounter voids = this.getVoidsCounter();
		ZReadCounter cancels = this.getCancelsCounter();
		ZReadCounter refunds = this.getRefundsCounter();
		ZReadCounter discounts = this.getDiscountsCounter();
		ZReadCounter noSales = this.getNoSalesCounter();

		receipt.printNFSpecial("POS REPORT:", 1, 1,ws);
		receipt.printNF(String.format("%-25.25s %5.5s %10.10s", "  VOIDS",
				voids.getQuantity(qtyChar), voids.getAmount(false)), ws);
		receipt.printNF(String.format("%-25.25s %5.5s %10.10s", "  CANCELS",
				cancels.getQuantity(qtyChar), cancels.getAmount(false)), ws);
		receipt.printNF(String.format("%-25.25s %5.5s %10.10s", "  REFUNDS",
				refunds.getQuantity(qtyChar), refunds.getAmount(true)), ws);
		receipt.printNF(String.format("%-25.25s %5.5s %10.10s", "  PRICE REDUCTIONS",
				discounts.getQuantity(qtyChar), discounts.getAmount(true)), ws);
		// Prints no amount column, because getNoSalesCounter selects only a quantity.
		receipt.printNF(String.format("%-25.25s %5.5s",
				"  NO SALES", noSales.getQuantity(qtyChar)), ws);
		receipt.printBlankLineNF(ws);
	}

    /**
     * Starts at -1 and keeps it unless the reply passes isQueryResultOk and parses as an int. Any
     * parse exception is swallowed, so the result is still -1. This query's window ends at
     * 23:59:00 and it is sent with code 1009, while the other queries use 1008.
     */
    private int getDailyTotal() {
        int dailyTotal = -1;
        String szQuery = "SELECT * FROM functions.zread_get_device_sales(false, :<device>, ':<today> 00:00:00', ':<today> 23:59:00')";

        // String.replace substitutes every occurrence, so both :<today> slots are filled.
        // Appending "" turns the numeric device id into its decimal text.
        szQuery = szQuery.replace(":<device>", ws.device_id.deviceid + "");
        szQuery = szQuery.replace(":<today>", this._sqlDateFormat.format(new Date()));

        SamMain.logger.info("getDailyTotal() Query: " + szQuery);
        String result = SendYB.execute(1009, szQuery, ws);
        SamMain.logger.info("getDailyTotal() Result: " + result);

        if (BaseElvis.isQueryResultOk(result)) {
            try {
                dailyTotal = Integer.parseInt(result);
            } catch (Exception exc) {}
        }

        return dailyTotal;
    }
    
    /**
     * Returns null when the reply fails isQueryResultOk. Otherwise Gson maps the JSON array onto
     * one object per department row, and printDepartmentSales treats null as "no rows".
     */
    private GrafanaDeptSales[] getDepartmentSales() {
        GrafanaDeptSales[] gds = null;
        String szQuery = "SELECT codice_reparto, reparto_desc, vendutonetto FROM " +
                "functions.zread_get_device_depts_sales(false, :<device>, ':<today> 00:00:00', ':<today> 23:59:00')";

        szQuery = szQuery.replace(":<device>", ws.device_id.deviceid + "");
        szQuery = szQuery.replace(":<today>", this._sqlDateFormat.format(new Date()));

        SamMain.logger.info("getDepartmentSales() Query: " + szQuery);
        String result = SendYB.execute(1008, szQuery, ws);
        SamMain.logger.info("getDepartmentSales() Result: " + result);

        if (BaseElvis.isQueryResultOk(result)) {
            gds = BaseElvis.gson.fromJson(result, GrafanaDeptSales[].class);
        }

        return gds;
    }
    
    /**
     * Same pattern as getDepartmentSales but selects every column of the VAT function. Returns
     * null when the reply is not OK.
     */
    private GrafanaVatSales[] getVATSales() {
        GrafanaVatSales[] gvs = null;
        String szQuery = "SELECT * FROM functions.zread_get_device_vat_sales(false, :<device>, ':<today> 00:00:00', ':<today> 23:59:00')";

        szQuery = szQuery.replace(":<device>", ws.device_id.deviceid + "");
        szQuery = szQuery.replace(":<today>", this._sqlDateFormat.format(new Date()));

        SamMain.logger.info("getVATSales() Query: " + szQuery);
        String result = SendYB.execute(1008, szQuery, ws);
        SamMain.logger.info("getVATSales() Result: " + result);

        if (BaseElvis.isQueryResultOk(result)) {
            gvs = BaseElvis.gson.fromJson(result, GrafanaVatSales[].class);
        }

        return gvs;
    }

    /**
     * Selects the tender name and sales columns for today. Returns null when the reply is not OK,
     * and the tender section then prints only a zero total.
     */
    private GrafanaTenderSales[] getTenderSales() {
        GrafanaTenderSales[] gts = null;
        String szQuery = "SELECT forma_di_pagamento, vendite FROM " +
                "functions.zread_get_device_tender_sales(false, :<device>, ':<today> 00:00:00', ':<today> 23:59:00')";

        szQuery = szQuery.replace(":<device>", ws.device_id.deviceid + "");
        szQuery = szQuery.replace(":<today>", this._sqlDateFormat.format(new Date()));

        SamMain.logger.info("getTenderSales() Query: " + szQuery);
        String result = SendYB.execute(1008, szQuery, ws);
        SamMain.logger.info("getTenderSales() result: " + result);

        if (BaseElvis.isQueryResultOk(result)) {
            gts = BaseElvis.gson.fromJson(result, GrafanaTenderSales[].class);
        }

        return gts;
    }
    
    /**
     * Sums the quantity and price of the item lines flagged voided inside transactions that are
     * themselves not voided, suspended or training. Only transaction types 0 and 26 for this store
     * and terminal count, and only when their start and end fall inside today. The outer COALESCE
     * gives 0 instead of NULL when no rows match, so one row always comes back.
     */
    private ZReadCounter getVoidsCounter() {
    	String result;
    	String query =
    		" SELECT " +
    		" \tCOALESCE( SUM(COALESCE(it.n0_quantity, 0)), 0 ) as quantity, " +
			" \tCOALESCE( SUM(COALESCE(it.n2_amount_price, 0)), 0 ) as amount " +
			" FROM rdb_log_item it JOIN rdb_log hd ON ( " +
			" \tit.n0_xact_no = hd.n0_xact_no " +
			" \tAND it.n0_terminal_no = hd.n0_terminal_no " +
			" \tAND hd.dt_time_stamp_st = it.dt_time_stamp " +
			" ) WHERE ( " +
			" \thd.bl_suspended = 0 " +
			" \tAND hd.bl_training = 0 " +
			" \tAND hd.bl_voided = 0 " +
			" \tAND hd.bl_void_prev = 0 " +
			" \tAND hd.n0_trans_type IN (0, 26) " +
			" \tAND it.bl_voided = 1 " +
			" \tAND hd.n0_unique_str_no = :<store> " +
			" \tAND hd.n0_terminal_no = :<device> " +
			" \tAND ':<today> 00:00:00'::timestamp <= dt_time_stamp_st " +
			" \tAND ':<today> 23:59:59'::timestamp >= dt_time_stamp_end " +
			" ) ";

    	query = query.replace(":<today>", this._sqlDateFormat.format(new Date()));
		query = query.replace(":<store>", ws.Store_id + "");
		query = query.replace(":<device>", ws.device_id.deviceid + "");

		SamMain.logger.info("getVoidsCounter() Query: " + query);
		result = SendYB.execute(1008, query, ws);
		SamMain.logger.info("getVoidsCounter() Result: " + result);

		if (BaseElvis.isQueryResultOk(result)) {
            // The aggregate query yields a single row, so only the first element is used. An empty
            // or null array falls through to the zero counter below.
            ZReadCounter[] counters = BaseElvis.gson.fromJson(result, ZReadCounter[].class);

            if (counters != null && counters.length > 0)
                return counters[0];
        }

    	return new ZReadCounter(0, 0);
    }

    /**
     * Counts the transaction headers flagged voided and sums their header price. count(*) is never
     * NULL, so only the sum needs the outer COALESCE.
     */
    private ZReadCounter getCancelsCounter() {
		String result;
		String query =
			" SELECT " +
			" COALESCE( count(*), 0 ) as quantity, " +
			" COALESCE( SUM(COALESCE(hd.n2_amount_price, 0)), 0 ) as amount " +
			" FROM rdb_log hd " +
			"WHERE ( " +
			" \thd.bl_suspended = 0 " +
			" \tAND hd.bl_training = 0 " +
			" \tAND hd.bl_voided = 1 " +
			" \tAND hd.bl_void_prev = 0 " +
			" \tAND hd.n0_trans_type IN (0, 26) " +
			" \tAND hd.n0_unique_str_no = :<store> " +
			" \tAND hd.n0_terminal_no = :<device> " +
			" \tAND ':<today> 00:00:00'::timestamp <= dt_time_stamp_st " +
			" \tAND ':<today> 23:59:59'::timestamp >= dt_time_stamp_end " +
			" ) ";

		query = query.replace(":<today>", this._sqlDateFormat.format(new Date()));
		query = query.replace(":<store>", ws.Store_id + "");
		query = query.replace(":<device>", ws.device_id.deviceid + "");

		SamMain.logger.info("getCancelsCounter() Query: " + query);
		result = SendYB.execute(1008, query, ws);
		SamMain.logger.info("getCancelsCounter() Result: " + result);

		if (BaseElvis.isQueryResultOk(result)) {
			ZReadCounter[] counters = BaseElvis.gson.fromJson(result, ZReadCounter[].class);

			if (counters != null && counters.length > 0)
				return counters[0];
		}

		return new ZReadCounter(0, 0);
	}

    /**
     * Takes non-voided item lines with a negative price and negates the sum, so the amount comes
     * out positive. For example, prices -250 and -100 sum to -350 and are reported as 350. The
     * quantity is the sum of those lines' quantities.
     */
    private ZReadCounter getRefundsCounter() {
		String result;
		String query =
			" SELECT " +
			" \tCOALESCE( SUM(COALESCE(it.n0_quantity, 0)), 0) as quantity, " +
			" \tCOALESCE( -1 * SUM(COALESCE(it.n2_amount_price, 0)), 0) as amount " +
			" FROM rdb_log_item it JOIN rdb_log hd ON ( " +
			" \tit.n0_xact_no = hd.n0_xact_no " +
			" \tAND it.n0_terminal_no = hd.n0_terminal_no " +
			" \tAND hd.dt_time_stamp_st = it.dt_time_stamp " +
			" ) WHERE (" +
			" \thd.bl_suspended = 0 " +
			" \tAND hd.bl_training = 0 " +
			" \tAND hd.bl_voided = 0 " +
			" \tAND hd.bl_void_prev = 0 " +
			" \tAND hd.n0_trans_type IN (0, 26) " +
			" \tAND it.bl_voided = 0 " +
			" \tAND it.n2_amount_price < 0 " +
			" \tAND hd.n0_unique_str_no = :<store> " +
			" \tAND hd.n0_terminal_no = :<device> " +
			" \tAND ':<today> 00:00:00'::timestamp <= dt_time_stamp_st " +
			" \tAND ':<today> 23:59:59'::timestamp >= dt_time_stamp_end " +
			" ) ";

		query = query.replace(":<today>", this._sqlDateFormat.format(new Date()));
		query = query.replace(":<store>", ws.Store_id + "");
		query = query.replace(":<device>", ws.device_id.deviceid + "");

		SamMain.logger.info("getRefundsCounter() Query: " + query);
		result = SendYB.execute(1008, query, ws);
		SamMain.logger.info("getRefundsCounter() Result: " + result);

		if (BaseElvis.isQueryResultOk(result)) {
			ZReadCounter[] counters = BaseElvis.gson.fromJson(result, ZReadCounter[].class);

			if (counters != null && counters.length > 0)
				return counters[0];
		}

		return new ZReadCounter(0, 0);
	}

	/**
	 * Counts item-level discount rows of reward type 309 or 310 and sums n2_perc_off_amount for
	 * 309 and n2_allowance for 310. The WHERE clause admits only those two types, so the CASE
	 * always matches one of its branches.
	 */
	private ZReadCounter getDiscountsCounter() {
		String result;
		String query =
			"SELECT " +
			" \tCOALESCE( count(*), 0) as quantity, " +
			" \tCOALESCE(  " +
			" \t\tSUM( " +
			" \t\t\tCASE disc.n0_reward_type  " +
			" \t\t\t\tWHEN 309 THEN COALESCE(disc.n2_perc_off_amount, 0)  " +
			" \t\t\t\tWHEN 310 THEN COALESCE(disc.n2_allowance, 0) " +
			" \t\t\t\tEND " +
			" \t\t) " +
			" \t, 0) as amount " +
			" FROM rdb_log_discount disc JOIN rdb_log hd ON ( " +
			" \tdisc.n0_xact_no = hd.n0_xact_no " +
			" \tAND disc.n0_terminal_no = hd.n0_terminal_no " +
			" \tAND hd.dt_time_stamp_st = disc.dt_time_stamp " +
			" ) WHERE ( " +
			" \thd.bl_suspended = 0 " +
			" \tAND hd.bl_training = 0 " +
			" \tAND hd.bl_voided = 0 " +
			" \tAND hd.bl_void_prev = 0 " +
			" \tAND hd.n0_trans_type IN (0, 26) " +
			" \tAND sz_apply_on = 'ITEM' " +
			" \tAND n0_reward_type IN (309, 310) " +
			" \tAND hd.n0_unique_str_no = :<store> " +
			" \tAND hd.n0_terminal_no = :<device> " +
			" \tAND ':<today> 00:00:00'::timestamp <= dt_time_stamp_st " +
			" \tAND ':<today> 23:59:59'::timestamp >= dt_time_stamp_end " +
			" )";

		query = query.replace(":<today>", this._sqlDateFormat.format(new Date()));
		query = query.replace(":<store>", ws.Store_id + "");
		query = query.replace(":<device>", ws.device_id.deviceid + "");

		SamMain.logger.info("getDiscountsCounter() Query: " + query);
		result = SendYB.execute(1008, query, ws);
		SamMain.logger.info("getDiscountsCounter() Result: " + result);

		if (BaseElvis.isQueryResultOk(result)) {
			ZReadCounter[] counters = BaseElvis.gson.fromJson(result, ZReadCounter[].class);

			if (counters != null && counters.length > 0)
				return counters[0];
		}

		return new ZReadCounter(0, 0);
	}

    /**
     * Counts the alert rows with code 'OPNDRW' for this store and terminal whose single timestamp
     * lies within today. There is no amount column, and the alert rows are not joined to any
     * transaction header.
     */
    private ZReadCounter getNoSalesCounter() {
		String result;
		String query =
				" SELECT " +
						" \tCOALESCE( count(*), 0) as quantity " +
						" FROM rdb_log_alert alert " +
						"WHERE " +
						" \talert.n0_unique_str_no = :<store> " +
						" \tAND alert.n0_terminal_no = :<device> " +
						" \tAND sz_alert_code = 'OPNDRW' " +
						" \tAND ':<today> 00:00:00'::timestamp <= dt_time_stamp " +
						" \tAND ':<today> 23:59:59'::timestamp >= dt_time_stamp ";

		query = query.replace(":<today>", this._sqlDateFormat.format(new Date()));
		query = query.replace(":<store>", ws.Store_id + "");
		query = query.replace(":<device>", ws.device_id.deviceid + "");

		SamMain.logger.info("getNoSalesCounter() Query: " + query);
		result = SendYB.execute(1008, query, ws);
		SamMain.logger.info("getNoSalesCounter() Result: " + result);

		if (BaseElvis.isQueryResultOk(result)) {
			ZReadCounter[] counters = BaseElvis.gson.fromJson(result, ZReadCounter[].class);

			if (counters != null && counters.length > 0)
				return counters[0];
		}

		return new ZReadCounter(0, 0);
	}

}
