package eft.utils;

import eft.BillingLine;

/**
 * Outcome of a meal voucher ticket operation read by GetDatiOperBP.
 */
public class OperationResult {
	/**
	 * These defaults stay when GetDatiOperBP fails before filling them: not successful, null
	 * texts, value 0 and an empty receipt.
	 */
	public boolean success = false;
	public String status = null;
	public String issuer = null;
	public String description = null;
	public int value = 0;
	public BillingLine[] billing = new BillingLine[0];
}
