/*
 * Turns the library's totals answers into receipt lines: card totals are read straight from
 * GetScontrino, and BPE totals come from part 6 of the '$'-split outcome.
 */
package eft.utils;

import eft.BillingLine;

import zenvifen.BaseElvis;

import it.lorralia.argentea.nativeInterface.LibArgentea;

/**
 * Receipts of the totals requests: card totals (RichiestaTotali) and BPE totals (TotaliBPE).
 */
public class ArgenteaTotals {

	public static BillingLine[] processEFTTotBilling(char[] _szTicket) {
		// Unlike the BPE path, this method has no try/catch, so any exception propagates;
		// billingLines keeps only the text before the first NUL.
		char[] _szBillingC = new char[2000];
		LibArgentea.GetScontrino(0, _szTicket, _szBillingC);
		return ArgenteaParser.billingLines(new String(_szBillingC));
	}

	public static BillingLine[] processEMVTotBilling(char[] _szTicket) {
		try {
			// An outcome with fewer than seven parts throws here and falls into the catch, which
			// gives an empty receipt.
			return ArgenteaParser.billingLines(ArgenteaParser.outcomeBPE(_szTicket)[6]);
		} catch (Exception e) {
			BaseElvis.logger.warning("Error while processing BPE totals billing: ");
			BaseElvis.logger.logException(e);
			return new BillingLine[0];
		}
	}
}
