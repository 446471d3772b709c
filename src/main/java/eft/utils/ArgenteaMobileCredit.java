package eft.utils;

import eft.BillingLine;

import zenvifen.BaseElvis;

/**
 * Receipt of the last mobile top-up, built from its GetDatiOper fields.
 */
public class ArgenteaMobileCredit {

	public static BillingLine[] processBilling(int _amount, char[] _idOperazione) {
		try {
			// Same flow as the gift card receipt under another title. Any exception is logged and
			// gives an empty receipt.
			return ArgenteaParser.operBilling("RICARICA TELEFONICA", ArgenteaParser.datiOper(false, _idOperazione, _amount));
		} catch (Exception e) {
			BaseElvis.logger.warning("Error while processing RICARICA TELEFONICA billing: ");
			BaseElvis.logger.logException(e);
			return new BillingLine[0];
		}
	}
}
