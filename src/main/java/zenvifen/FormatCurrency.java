package zenvifen;

/**
 * Amounts are integer cents and weights integer grams (thousandths of the unit). Both print with
 * a comma and no grouping or currency symbol (callers add it): 123456 gives "1234,56", -5 gives
 * "-0,05" and weight 1250 gives "1,250".
 */
public class FormatCurrency {

	public String getFormatted(int amount) {
		return format(amount, 100, "%s%d,%02d");
	}

	public String getWeightFormatted(int weight) {
		return format(weight, 1000, "%s%d,%03d");
	}

	private static String format(int n, int ratio, String pattern) {
		// Widening to long first keeps Math.abs correct for Integer.MIN_VALUE, which has no
		// positive int counterpart.
		long a = Math.abs((long) n);
		return String.format(pattern, n < 0 ? "-" : "", a / ratio, a % ratio);
	}
}
