package eft.utils;

import eft.BillingLine;

import zenvifen.BaseElvis;

/**
 * Electronic meal voucher (BPE) payment receipt.
 */
public class ArgenteaEMV {
	/**
	 * -1 until a BPE outcome with a numeric total has been read. It is reset at the start of every
	 * processBilling call.
	 */
	public static int totalEMVAmount = -1;

	/**
	 * Payment and voucher receipts of the ticket; totalEMVAmount takes the amount paid (-1 when
	 * the outcome cannot be read, and then no lines).
	 */
	public static BillingLine[] processBilling(char[] _szTicket) {
		totalEMVAmount = -1;
		try {
			String[] _parts = ArgenteaParser.outcomeBPE(_szTicket);
			// The total is stored before the receipt parts are read, so an outcome with 5 to 8
			// parts keeps the total but returns no lines.
			totalEMVAmount = Integer.parseInt(_parts[4]);
			return ArgenteaParser.billingLines(_parts[6] + "\n" + _parts[8]);
		} catch (Exception e) {
			BaseElvis.logger.warning("Error while processing BPE billing: ");
			BaseElvis.logger.logException(e);
			return new BillingLine[0];
		}
	}
}
