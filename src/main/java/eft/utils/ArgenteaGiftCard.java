package eft.utils;

import eft.BillingLine;

import zenvifen.BaseElvis;

/**
 * Receipt of the last gift card operation, built from its GetDatiOper fields.
 */
public class ArgenteaGiftCard {

	public static BillingLine[] processBilling(int _amount, char[] _idOperazione) {
		try {
			// The int amount widens to long for datiOper. Any failure, from the library or from
			// parsing, is logged and gives an empty receipt.
			return ArgenteaParser.operBilling("GIFT CARD", ArgenteaParser.datiOper(false, _idOperazione, _amount));
		} catch (Exception e) {
			BaseElvis.logger.warning("Error while processing GIFT CARD billing: ");
			BaseElvis.logger.logException(e);
			return new BillingLine[0];
		}
	}
}
