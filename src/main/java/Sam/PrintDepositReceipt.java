/*
 * Prints a non-fiscal "cash deposited" receipt that lists denomination and quantity from the most
 * recent cash-count entry in the cash-management log. It takes the shared lock and rebuilds two
 * scratch tables through SendYB, so that the second table holds only the latest count. It then
 * reads that count back, parses it and prints one line per accepted denomination.
 */
package Sam;

import zenvifen.SendYB;

public class PrintDepositReceipt {

    /**
     * Holds the shared lock for the whole receipt; every path releases it,
     * including an exception from the parsing below.
     */
    PrintDepositReceipt (Sam_2 ws) {
        // If the lock is not obtained, the constructor returns before the try, so no release is
        // attempted.
        if (!Lock.GetLock(ws)) return;
        try {
        Receipt printer = new Receipt();
        printer.cleanReceiptDetails(ws);
        printer.startNF(ws);
        printer.printNF("**** " + " CASH DEPOSITED" + " ****", ws);
        printer.printNF("  Denomination   Quantity", ws);
        String Cmd = "DO $$ BEGIN " +
                "DROP TABLE IF EXISTS cashmng.tmp_cm_table; " +
                "DROP TABLE IF EXISTS cashmng.tmp_cm_table1; " +              
                "CREATE TABLE cashmng.tmp_cm_table as select dt_time_stamp, sz_cash_count from cashmng.rdb_log_cmng where sz_action = 'CMD_CM_D_CASH_COUNT'; " +
                "CREATE TABLE cashmng.tmp_cm_table1 as select sz_cash_count from cashmng.tmp_cm_table where dt_time_stamp = ( select MAX(dt_time_stamp) from cashmng.tmp_cm_table ); END; $$ LANGUAGE plpgsql;";
                String line = null;
        line = SendYB.execute(1001, Cmd, ws);

        SamMain.logger.info("Executing " + Cmd);
        SamMain.logger.info("I got " + line);
        Cmd = "select * from cashmng.tmp_cm_table1 ";
        line = SendYB.execute(1001, Cmd, ws);
        SamMain.logger.info("Cash Count is " + line);
        // The reply must carry the count after its first "=", as comma-separated
        // "denomination:quantity" pairs. A reply without "=" makes szTmp[1] throw, and the finally
        // still releases the lock.
        String[] szTmp = line.split("=");
        String[] szDeposit = szTmp[1].split(",");
        String denom;
        String qty;
        for (int e = 0; e < szDeposit.length; e++) {            
            // Each pair must contain ":"; without it, index 1 throws in the log call below.
            String[] szDenomQty = szDeposit[e].split(":");
            SamMain.logger.info(" cc trace 2 " + szDenomQty[0] + " " + szDenomQty[1]);

            if (szDenomQty[0] == null) {
                continue;
            }
            SamMain.logger.info(" Sono 3");
            // Only denominations from 5 to 500 inclusive are printed, so "2:7" is skipped and
            // "50:3" prints; a non-numeric denomination throws NumberFormatException.
            if ((Integer.parseInt(szDenomQty[0].trim()) >= 5) && (Integer.parseInt(szDenomQty[0].trim()) <= 500)) {
                // Right-aligns the denomination in 15 characters and the quantity in 3, under the
                // column header printed above.
                denom = String.format("%15s", szDenomQty[0]);
                qty = String.format("%3s", szDenomQty[1]);
                SamMain.logger.info(" Sono 4");
                printer.printNF(denom + "   " + qty, ws);
            }
        }
        printer.endNF(ws);
        printer.printReceipt(false, true, true, ws);
        } finally {
        Lock.release(this.getClass().getCanonicalName(), ws);
        }
    }
}
