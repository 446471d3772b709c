/*
 * Checks that FormatCurrency and BillingLine print integer cents with two decimals and grams with
 * three, using a comma. It also checks that the minus sign is kept when the integer part is zero.
 */
package zenvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import eft.BillingLine;

class FormatCurrencyTest {

	@Test
	void centsPrintWithCommaAndKeepTheSignUnderOneUnit() {
		FormatCurrency fc = new FormatCurrency();
		assertEquals("1234,56", fc.getFormatted(123456));
		assertEquals("0,07", fc.getFormatted(7));
		assertEquals("-0,05", fc.getFormatted(-5));
		assertEquals("-1,50", fc.getFormatted(-150));
		// Integer.MIN_VALUE has no positive int counterpart, so this case catches a formatter that
		// negates the value before it splits it.
		assertEquals("-21474836,48", fc.getFormatted(Integer.MIN_VALUE));
		assertEquals("12,50", BillingLine.getFormattedAmount(1250));
	}

	@Test
	void weightsInGramsPrintAsThousandths() {
		FormatCurrency fc = new FormatCurrency();
		assertEquals("1,250", fc.getWeightFormatted(1250));
		assertEquals("0,005", fc.getWeightFormatted(5));
		assertEquals("-0,050", fc.getWeightFormatted(-50));
	}
}
