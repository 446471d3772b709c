/*
 * Does the same fixed-position cut as DefaultPattern, but getIntCode multiplies the parsed number
 * by the factor passed to the constructor.
 */
package zenvifen.barcodePattern;

import zenvifen.BaseElvis;

public class PriceDiv {
	/**
	 * This value multiplies the result rather than dividing it.
	 */
	public int divided;
	
	public PriceDiv(int d) {
		divided = d;
	}
		
	public String getCode(String value, int offset, int length) {
		String retVal = null;

		try {
			retVal = value.substring(offset, offset + length);
		} catch (Exception ex) {
			BaseElvis.logger.severe(ex.getMessage());
		}

		return retVal;
	}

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

		// A failed cut or parse still gives 0 whatever the factor. Example: "0150" with divided 10
		// gives 150 × 10 = 1500.
		return retVal * divided;
	}
}
