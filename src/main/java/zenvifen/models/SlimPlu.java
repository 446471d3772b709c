/*
 * Lightweight sold item kept in carts, with prices in hundredths and scale data for weighed goods.
 * descriptionWithPrice builds a display label from formattedPrice, which prefers originalPrice and
 * falls back to the integer price. clone is a shallow copy, and compare matches items by code
 * only.
 */
package zenvifen.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SlimPlu implements Serializable, Cloneable {
	public String code;
	public String description;
	public String originalPrice;
	public int price;
	public int quantity = 1;
	public int discount;
	public Boolean voided = false;
	public Boolean soldBySupervisor = false;

	public Boolean isOnScale = false;
	public Long saleTime;
	public int saleWeight;
	public List<Integer> weightRefs = new ArrayList<Integer>();

	public String descriptionWithPrice() {
		// Codes starting with 21 are labelled as a price per kilogram. Both branches format in
		// EUR.
		if (code.startsWith("21"))
			return new StringBuilder()
					.append(description)
					.append(" (")
					.append(formattedPrice("EUR"))
					.append("/kg)")
					.toString();

		return new StringBuilder()
				.append(description)
				.append(" (")
				.append(formattedPrice("EUR"))
				.append(")")
				.toString();
	}

	/**
	 * Only EUR gets a symbol; any other currency leaves it empty. An originalPrice of 1250 formats
	 * as 12.50 followed by the euro sign, with separators taken from the default locale.
	 */
	public String formattedPrice(String currency) {
		String currencyChar = "";
		switch (currency) {
			case "EUR":
				currencyChar = "\u20ac";
				break;
		}

		try {
			return new StringBuilder()
					.append(String.format("%,.2f", Float.parseFloat(this.originalPrice) / 100))
					.append(" ")
					.append(currencyChar)
					.toString();
		} catch (Exception e) {
			// Reached when originalPrice is null or not numeric. A price of 399 then becomes 3.99.
			return new StringBuilder()
					.append(String.format("%,.2f", Float.parseFloat(new StringBuilder().append(this.price).toString()) / 100))
					.append(" ")
					.append(currencyChar)
					.toString();
		}
	}

	/**
	 * Shallow copy: the clone shares the weightRefs list with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
	    return super.clone();
	}

	/**
	 * A null a or b makes the field read throw, which is caught so that side keeps an empty code.
	 * Two null items therefore compare equal.
	 */
	public static boolean compare(SlimPlu a, SlimPlu b) {
		String code_a = "";
		String code_b = "";

		try {
			code_a = a.code;
		} catch (Exception e) { }
		try {
			code_b = b.code;
		} catch (Exception e) {}
		
		if (code_a.equals(code_b)) {
			return true;
		}
		else
			return false;
	}
}
