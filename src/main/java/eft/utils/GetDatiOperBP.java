package eft.utils;

import zenvifen.BaseElvis;

/**
 * Outcome of the last paper meal voucher operation (ticket open/close, dematerialisation,
 * realignment) from GetDatiOperBP; success when the outcome field is "00".
 */
public class GetDatiOperBP {

	public static OperationResult execute(int _opType) {
		OperationResult _result = new OperationResult();
		try {
			// The operation type is passed in datiOper's amount parameter, widened from int to
			// long.
			String[] f = ArgenteaParser.datiOper(true, "".toCharArray(), _opType);
			_result.status = f[0];
			_result.description = f[1];
			_result.issuer = f[2];
			_result.success = "00".equals(f[0]);
			// An empty amount counts as 0. A non-numeric amount throws, which leaves value at 0
			// and billing empty while status, description, issuer and success are already set.
			_result.value = f[5].isEmpty() ? 0 : Integer.parseInt(f[5]);
			_result.billing = ArgenteaParser.operBilling("BUONO PASTO " + f[2], f);
		} catch (Exception e) {
			BaseElvis.logger.warning("Error while reading GetDatiOperBP: ");
			BaseElvis.logger.logException(e);
		}
		return _result;
	}
}
