/*
 * Cuts a fixed-position substring out of a value and can parse it as an int; failures are logged
 * and give null or 0.
 */
package zenvifen.barcodePattern;

import zenvifen.BaseElvis;

public class DefaultPattern {

	public String getCode(String value, int offset, int length) {
		String retVal = null;

		try {
			retVal = value.substring(offset, offset + length);
		} catch (Exception ex) {
			BaseElvis.logger.severe(ex.getMessage());
		}

		return retVal;
	}

	/**
	 * Example: value "2001234", offset 2, length 3 gives "012", which is 12; a failed cut or parse
	 * gives 0.
	 */
	public int getIntCode(String value, int offset, int length) {
		int retVal = 0;

		String tmp = getCode(value, offset, length);

		if (tmp != null) {
			try {
				retVal = Integer.parseInt(tmp);
			} catch (Exception ex) {
				BaseElvis.logger.severe(ex.getMessage());
			}
		}

		return retVal;
	}
}
