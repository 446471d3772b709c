/*
 * Classifies scanned codes and pulls fields out of them. Each isX check asks barManager for the
 * code's type token and compares it with a fixed string. getItemCode, getItemSerialNo and
 * getItemPrice build on those checks and on the full BarcodeTable definition to cut the code,
 * serial or price out of the code. The EAN-13 helpers rebuild 13-digit codes from a 7-character
 * item code plus a 5-digit price or zero block, then append a computed check digit.
 * checkPromoPriceForScale looks up a discounted price for a scale item through a database query.
 */
package Sam;

import com.google.gson.JsonSyntaxException;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.SendYB;

import org.apache.commons.lang3.StringUtils;

import peldeTra.ScaleDiscountedPrice;

public class EANManager {

	public EANManager() {

	}

	/**
	 * Each isX check returns false when barManager knows no type for the code (null token), and
	 * otherwise it must match exactly.
	 */
	public boolean isCashierLogin(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$V1_CASHIER$");
		BaseElvis.logger.info("isCashierLogin(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isGiftCard(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$V1_GIFTCARD$");
		BaseElvis.logger.info("isGiftCard(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isPrepaidCard(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$V1_PREPAID_CARD$");
		BaseElvis.logger.info("isPrepaidCard(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isMobileCredit(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$V1_MOBILE_CREDIT$");
		BaseElvis.logger.info("isMobileCredit(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isEcommerceOrder(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$ECOMMERCE_ORDER$");
		BaseElvis.logger.info("isEcommerceOrder(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isEcommerceOrderNew(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$ECOMMERCE_ORDER_NEW$");
		BaseElvis.logger.info("isEcommerceOrder(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isCustomer(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$CUSTOMER$");
		BaseElvis.logger.info("isCustomer(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isFixedMenuItem(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$FIXED_MENU_ITEM$");
		BaseElvis.logger.info("isFixedMenuItem(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isPriceLabel(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		// Accepts four tokens, the V1 and plain price labels and their CHECK variants, so
		// price-check labels also count as price labels.
		boolean ret = tp != null && (tp.equals("$V1_PRICE_LABEL$") || tp.equals("$V1_PRICE_LABEL_CHECK$") || tp.equals("$PRICE_LABEL$") ||
			tp.equals("$PRICE_LABEL_CHECK$"));
		BaseElvis.logger.info("isPriceLabel(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		if (ret)
			return ret;
		return false;
	}

	public boolean isComboItem(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$COMBO_ITEM$");
		BaseElvis.logger.info("isComboItem(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		if (ret)
			return ret;
		return false;
	}

	public boolean isLabelOfType(String ean, String type, Sam_2 ws) {
		return isLabelOfType(ean, type, false, ws);
	}

	/**
	 * Resolves the type token first and then its BarcodeTable. An unknown code gives a null table
	 * and so false. replaceVPrefix is passed straight to isType.
	 */
	public boolean isLabelOfType(String ean, String type, boolean replaceVPrefix, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		BarcodeTable td = ws.barManager.getBarcodeObject(tp);
		boolean ret = false;
		// NOTE: if 'td' is null, it will return false. Else the method places the comparison
		if (td != null)
			ret = td.isType(type, replaceVPrefix);

		return ret;
	}

	public boolean isCheckPriceLabel(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null && tp.equals("$PRICE_LABEL_CHECK$");
		BaseElvis.logger.info("isCheckPriceLabel(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isWeightLabel(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null &&
			(tp.equals("$WEIGHT_LABEL$") || tp.equals("$WEIGHT_LABEL_CHECK$"));
		BaseElvis.logger.info("isWeightLabel(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	public boolean isWeightPriceLabel(String ean, Sam_2 ws) {
		String tp = ws.barManager.getBarcodeType(ean);
		boolean ret = tp != null &&
			tp.equals("$WEIGHT_LABEL_CHECK$");
		BaseElvis.logger.info("isWeightPriceLabel(" + ean + "): " + "- entered code type is: " + tp + " - result: " + ret);
		return ret;
	}

	/**
	 * The order of checks matters. E-commerce orders come first and return characters 3..9. Price
	 * and weight labels known by token return the first 7 characters. Everything else falls back
	 * to the full table definition, and then to the first 7 characters.
	 */
	public String getItemCode(String ean, Sam_2 ws) {
		String itemCode = "";

		if (isEcommerceOrder(ean, ws)) {
			itemCode = ean.substring(3, 10);
			return itemCode;
		}

		if (isPriceLabel(ean, ws) || isWeightLabel(ean, ws)) {
			itemCode = ean.substring(0, 7);
		} else {
			BarcodeTable def = ws.barManager.getBarcodeTypeFull(ean);
			if (def != null) {
				if (def.isType("ORDER", true)) {
					return def.getSubstringFromEanBySubtype(ean, "NUMBER");
				} else if (def.isType("GIFTCARD", true) || def.isType("MOBILE_CREDIT", true) || def.isType("PREPAID_CARD", true)) {
					return def.getSubstringFromEanBySubtype(ean, "CODE");
				} else if (def.isType("PRICE_LABEL", true) || def.isType("PRICE_LABEL_DIV_10", true) || def.isType("WEIGHT_LABEL", true)) {
					// CODE and PRICE CHECKER are read from this modified copy and not from the raw
					// ean. The copy comes from fillPropWithSomething with the PRICE CHECKER
					// property and "0".
					String tmp = def.fillPropWithSomething(ean, "PRICE CHECKER", "0");
					BaseElvis.logger.info("ean: " + ean + ", tmp: " + tmp);
					BaseElvis.logger.finest("pattern: " + def.pattern + ", itemCode: " + def.getSubstringFromEanBySubtype(tmp, "CODE") + ", checkDigit: " + def.getSubstringFromEanBySubtype(tmp, "CHECK DIGIT"));
					// The result is the table's pattern followed by the CODE subfield, plus a
					// trailing "0" when a PRICE CHECKER subfield exists.
					String ret = def.pattern + def.getSubstringFromEanBySubtype(tmp, "CODE") + (def.getSubstringFromEanBySubtype(tmp, "PRICE CHECKER") != null ? "0" : "");
					BaseElvis.logger.finest("retString: " + ret);
					return ret;
				}
			}
			// Codes whose definition matches none of the types above, or that have no definition,
			// also fall back to the first 7 characters.
			itemCode = ean.substring(0, 7);
		}
		return itemCode;
	}

	/**
	 * Only gift, prepaid and mobile-credit definitions have a SERIAL subfield read; any other code
	 * yields null.
	 */
	public String getItemSerialNo(String ean, Sam_2 ws) {
		BarcodeTable def = ws.barManager.getBarcodeTypeFull(ean);
		if (def != null && (def.isType("GIFTCARD", true) || def.isType("PREPAID_CARD", true) || def.isType("MOBILE_CREDIT", true))) {
			return def.getSubstringFromEanBySubtype(ean, "SERIAL");
		}
		return null;
	}

	public String getFixPartItemCode(String ean, Sam_2 ws) {
		if (ean != null && ean.length() >= 7)
			return ean.substring(0, 7);
		else
			return null;
	}

	/**
	 * Price in the label's integer units. For token price labels, subtype 2 gives the offset and
	 * length when its meaning is $PRICE_LABEL_AMOUNT$. Otherwise characters 7..11 are used, so
	 * "2123456001509" gives "00150", which is 150. Any exception, such as a non-numeric slice, is
	 * logged and returns 0.
	 */
	public int getItemPrice(String ean, Sam_2 ws) {
		try {
			BarcodeTable def = ws.barManager.getBarcodeTypeFull(ean);
			if (isPriceLabel(ean, ws) && def != null) {
				String amtMeaning = def.getFormattedMeaning(2);
				if (amtMeaning.equals("$PRICE_LABEL_AMOUNT$")) {
					int amtOffset = Integer.parseInt(def.offset2);
					int amtLength = Integer.parseInt(def.len2);
					return Integer.parseInt(ean.substring(amtOffset, amtOffset + amtLength));
				} else { // do not have $PRICE_LABEL_AMOUNT$ concept for subtype 2, so using manual '12' offset
					return Integer.parseInt(ean.substring(7, 12));
				}
			} else if (def.isType("PRICE_LABEL_DIV_10", true)) {
				return def.getIntSubStringFromEanBySubtype(ean, "PRICE_DIV_10");
			} else if (def.isType("PRICE_LABEL", true)) {
				return def.getIntSubStringFromEanBySubtype(ean, "PRICE");
			}
			return 0;
		} catch (Exception ex) {
			BaseElvis.logger.severe(ex.getMessage());
			return 0;
		}
	}

	/**
	 * Works in tenths of a gram to round. With unitPrice 1299 and labelPrice 350: 350000/1299 =
	 * 269.44, times 10 gives 2694, and the tenths digit 4 is not above 5, so the result is 269. A
	 * tenths digit of exactly 5 rounds down.
	 */
	public int getItemWeightFromLabelPrice(int unitPrice, int labelPrice) {
		float calcWeight = (labelPrice * 1000f / unitPrice) * 10;
		int returnWeight = (int) calcWeight;
		int round = returnWeight % 10;
		returnWeight = returnWeight / 10;

		if (round > 5) {
			returnWeight = returnWeight + 1;
		}

		BaseElvis.logger.info("==> WEIGHT FROM label code = " + returnWeight + "g LABEL price = " + labelPrice + " UNIT price = " + unitPrice);

		return returnWeight;
	}

	public ScaleDiscountedPrice checkPromoPriceForScale(String pluCode, Sam_2 ws) {
		// Single quotes in pluCode are doubled before it is put into the SQL. Rows are limited to
		// this store, to actions whose start/end window contains now(), and to actions not
		// deleted.
		String sql = "SELECT n0_reward_value AS discounted_price, sz_host_id AS promo_host_id FROM promodef.action a WHERE a.sz_apply_on = 'ITEM' AND a.n0_status_id = -10 AND a.sz_apply_on_code = '"
			+ String.valueOf(pluCode).replace("'", "''") + "' AND a.n0_reward_id = 345"
			+ " AND a.n0_store_id = " + ws.Store_id
			+ " AND now() BETWEEN a.dt_date_start AND a.dt_date_end"
			+ " AND a.dt_deleted_when IS NULL";
		String result = SendYB.execute(1003, sql, ws);
		Sam_2.logger.finest("Result for discounted scale price: " + result);
		// Only the first row of the parsed array is returned. A failed query result or unparsable
		// JSON returns null.
		if (BaseElvis.isQueryResultOk(result)) {
			ScaleDiscountedPrice[] sdp = null;
			try {
				sdp = BaseElvis.gson.fromJson(result, ScaleDiscountedPrice[].class);
			} catch (JsonSyntaxException e) {
				BaseElvis.logger.severe("Error parsing query result: " + e.getMessage());
				return null;
			}

			return sdp[0];
		} else {
			return null;
		}
	}

	/**
	 * Item code, then five zeros, then the check digit. If the item code is not 7 characters, the
	 * check digit throws, and the string comes back without a 13th digit after a logged warning.
	 */
	public String getCodeZeroFilled(String ean, Sam_2 ws) {
		String tmp = getItemCode(ean, ws);
		tmp += "00000";
		// add checkdigit
		try {
			tmp += getEAN13CheckDigit(tmp);
		} catch (Exception e) {
			BaseElvis.logger.warning(e.getMessage());
		}
		return tmp;
	}

	public String getCodePriceFilled(String ean, int price, Sam_2 ws) {
		String tmp = ean;
		// The price is left-padded to five digits, so 150 becomes "00150" and the 7-character
		// prefix reaches the 12 digits the check digit needs.
		tmp += StringUtils.leftPad(price + "", 5, "0");
		// add checkdigit
		try {
			tmp += getEAN13CheckDigit(tmp);
		} catch (Exception e) {
			BaseElvis.logger.warning(e.getMessage());
		}
		return tmp;
	}

	/**
	 * Weights the 12 digits 1,3,1,3… from the left. For "400638133393" the weight-1 digits sum to
	 * 20 and the weight-3 digits to 23×3=69, giving 89, so the digit is 10−9=1. Non-digit
	 * characters throw NumberFormatException.
	 */
	public String getEAN13CheckDigit(String ean) throws Exception {
		if (ean.length() != 12)
			throw new Exception("WRONG LENGTH for EAN13 barcode " + ean);
		long tot = 0;
		for (int i = 0; i < 12; i++)
			tot += Long.parseLong(String.valueOf(ean.charAt(i))) * ((i % 2 == 0) ? 1 : 3);
		return (tot % 10 == 0) ? "0" : (10 - tot % 10) + "";
	}

	/**
	 * Codes that are not 13 characters long are accepted as valid. A parse failure is logged and
	 * counts as invalid.
	 */
	public boolean verifyEAN13CheckDigit(String ean) {
		if (ean.length() != 13)
			return true;
		try {
			return getEAN13CheckDigit(ean.substring(0, 12)).equals(ean.substring(12, 13));
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
		}
		return false;
	}

	/**
	 * Strips every leading zero, so "000" becomes an empty string.
	 */
	public String cutLeadingZeroes(String code) {
		while (code.startsWith("0")) {
			code = code.replaceFirst("0", "");
		}
		BaseElvis.logger.info("Now is " + code);
		return code;
	}

}
