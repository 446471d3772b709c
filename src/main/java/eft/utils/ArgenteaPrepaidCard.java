package eft.utils;

import eft.BillingLine;

import zenvifen.BaseElvis;

/**
 * Prepaid card receipts and balance, from the GetDatiOper fields of the last operation.
 */
public class ArgenteaPrepaidCard {
	/**
	 * -1 until a balance has been read with outcome "00". It is reset at the start of every
	 * processBalanceBilling call.
	 */
	public static int prepaidCardBalance = -1;

	public static BillingLine[] processBilling(int _amount, char[] _idOperazione) {
		try {
			return ArgenteaParser.operBilling("PREPAID CARD", ArgenteaParser.datiOper(false, _idOperazione, _amount));
		} catch (Exception e) {
			BaseElvis.logger.warning("Error while processing PREPAID CARD billing: ");
			BaseElvis.logger.logException(e);
			return new BillingLine[0];
		}
	}

	/**
	 * Balance of the last balance request into prepaidCardBalance, -1 when the request failed or
	 * the balance cannot be read.
	 */
	public static BillingLine[] processBalanceBilling() {
		prepaidCardBalance = -1;
		try {
			// Called with an empty key and amount 0, unlike processBilling, which passes the
			// operation id and amount.
			String[] f = ArgenteaParser.datiOper(false, "".toCharArray(), 0);
			if ("00".equals(f[0])) {
				// Only a "00" outcome sets the balance. An empty or non-numeric f[8] throws,
				// leaving -1 and no receipt.
				prepaidCardBalance = Integer.parseInt(f[8]);
			}
			// The receipt is built even when the outcome is not "00".
			return ArgenteaParser.operBilling("SALDO PREPAID CARD", f);
		} catch (Exception e) {
			BaseElvis.logger.warning("Error while processing PREPAID CARD balance: ");
			BaseElvis.logger.logException(e);
			return new BillingLine[0];
		}
	}
}
