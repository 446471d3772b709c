/*
 * Checks the layout of receipt rows: "TOTALE" and "-1,50" fill 15 columns with four spaces, while
 * 16 characters over width 8 stay uncut.
 */
package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HtmlReceiptTest {

	@Test
	void rowsPadBetweenTextAndAmountAndNeverCut() {
		assertEquals("TOTALE    -1,50", HtmlReceipt.adjust("TOTALE", HtmlReceipt.amountStr(-150), 15));
		assertEquals("DESCRIZIONE12,00", HtmlReceipt.adjust("DESCRIZIONE", HtmlReceipt.amountStr(1200), 8));
	}
}
