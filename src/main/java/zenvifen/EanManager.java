/*
 * Reads fixed-position EAN-13 codes. It computes check digits and spots in-store labels: 13
 * characters starting with "2", or "21" for weight labels. It splits a label into item code and
 * price, and works out a weight from the label price and the price per kilo.
 */
package zenvifen;

public class EanManager {
	
	public String getEAN13CheckDigit(String ean) throws Exception {
		// Any other length throws; a non-digit character throws NumberFormatException from
		// parseLong. Example: "400638133393" gives a weighted sum of 89, so the check digit is 10
		// - 9 = 1.
		if (ean.length() != 12) {
			throw new Exception("WRONG LENGTH for EAN13 barcode " + ean);
		}
		
		long tot = 0;
		
		for (int i = 0; i < 12; i++) {
			// Positions 0, 2, 4… count once and positions 1, 3, 5… three times.
			tot += Long.parseLong(String.valueOf(ean.charAt(i))) * (i % 2 == 0? 1 : 3);
		}
		
		return(tot % 10 == 0 ? "0" : (10 - (tot % 10)) + "");
	}

	public boolean isPriceLabel(String ean) {
		
		//never use for self :/
		if("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) return false;
		
		if (ean == null) return false;
		
		if (ean.length() == 13 && ean.startsWith("2")) return true;
		else return false;
		
	}
	
	public boolean isWeigthLabel(String ean) {
		
		if (ean == null) return false;
		
		if (ean.length() == 13 && ean.startsWith("21")) return true;
		else return false;
		
	}

	public String getItemCode(String ean) {
		return ean.substring(0, 7);
	}

	/*
	 * Returns ean13 label price 
	 */
	public int getItemPrice(String ean) {
		// Characters 7 to 11, e.g. "2123456001509" gives "00150", which is 150.
		return Integer.parseInt(ean.substring(7, 7 + 5));
	}

	/*
	 * Returns the item weight computed from the label price and the price per kilo
	 */
	public int getItemWeightFromLabelPrice(String ean, int kiloPrice, int labelPrice) {

		// Computed in tenths so that the last digit can decide rounding. Example: price 200 at
		// kilo price 300 gives 6666, so round is 6 and the result is 667; only a tenth above 5
		// rounds up.
		float calcWeight = (labelPrice * 1000f / kiloPrice) * 10;
		int returnWeight = (int) calcWeight;
		
		int round = returnWeight % 10;
		returnWeight /= 10;
		
		if(round > 5) returnWeight++;
		
		BaseElvis.logger.info("==> WEIGHT FROM label code = " + returnWeight + " label price = " + labelPrice + " Kilo price = " + kiloPrice + " EAN "+ ean);
		return returnWeight;
	}

	public String getCodeZeroFilled(String ean) {
		String tmp = getItemCode(ean);
		tmp += "00000";
		
		try {
			// The 12 characters always pass the length check, so a failure here comes only from
			// non-digits, which leaves the result 12 characters long.
			tmp += getEAN13CheckDigit(tmp);

		} catch (Exception e) {
			MainElvis.logger.warning(e.getMessage());
		}
		
		return tmp;
	}
}
