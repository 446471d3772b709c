package jallavo;

import bratevex.CyviRelException;

import veldevo.CyviRelAdapterEPSON;

/**
 * NCR server RT: same JSRT module protocol as the EPSON adapter; only the date and date-time
 * patterns given by the factory differ. The receipt lines (header, VAT and payment comments)
 * are already laid out by the caller for NCR.
 */
public class CyviRelAdapterNCR extends CyviRelAdapterEPSON {

	/**
	 * Both patterns are passed unchanged to the EPSON adapter, which does all the work. A failure
	 * there reaches the caller as CyviRelException.
	 */
	public CyviRelAdapterNCR(String dateFormat, String dateTimeFormat) throws CyviRelException {
		super(dateFormat, dateTimeFormat);
	}
}
