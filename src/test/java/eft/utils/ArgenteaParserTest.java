/*
 * Checks two Argentea reply helpers.
 */
package eft.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import eft.BillingLine;

class ArgenteaParserTest {

	@Test
	void cleanStringStopsAtNulAndBillingLinesDropBlanksAndRenameTotale() {
		char[] status = new char[5];
		"107 ".getChars(0, 4, status, 0);
		assertEquals("107", ArgenteaParser.cleanString(status));
		// The blank line is dropped, text after NUL is ignored and TOTALE becomes "T0T.", which
		// leaves two lines.
		BillingLine[] l = ArgenteaParser.billingLines("TOTALE EUR 1,00\n \nOK\n\0OLD");
		assertEquals(2, l.length);
		assertEquals("T0T. EUR 1,00", l[0].getText());
		assertEquals("OK", l[1].getText());
	}
}
