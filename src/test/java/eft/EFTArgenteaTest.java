package eft;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import eft.utils.ArgenteaPrepaidCard;
import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

/** Needs the terminal stand-in installed by stubs/argentea/build.sh. */
class EFTArgenteaTest {
	/**
	 * Each callback call except billing and message, stored as its method name followed by its
	 * arguments.
	 */
	final List<Object[]> calls = new ArrayList<>();
	/**
	 * Text of every BillingLine passed to billing, in order.
	 */
	final List<String> lines = new ArrayList<>();

	EFTArgentea open() throws Exception {
		BaseElvis.logger = new ElvisLogger("eft");
		EFTArgentea eft = new EFTArgentea();
		eft.open((EftCallbackIF) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EftCallbackIF.class }, (p, m, a) -> {
			if (m.getName().equals("billing")) {
				for (BillingLine l : (BillingLine[]) a[0]) lines.add(l.getText());
			} else if (!m.getName().equals("message") && a != null) {
				Object[] c = new Object[a.length + 1];
				c[0] = m.getName();
				System.arraycopy(a, 0, c, 1, a.length);
				calls.add(c);
			}
			// The proxy answers toString with a name; every other method gets null.
			return m.getName().equals("toString") ? "callback" : null;
		}), "127.0.0.1", 0, 1, 1);
		return eft;
	}

	@Test
	void paymentIsApprovedWithReceiptAndRefusedForAmountsEndingIn99() throws Exception {
		EFTArgentea eft = open();
		eft.PaymentArgentea(1250, 7, 1, false);
		// The first response carries code 0 and its text, and index 11 holds the amount in cents.
		assertArrayEquals(new Object[] { "response", 0, "Transazione eseguita!" }, Arrays.copyOf(calls.get(0), 3));
		assertEquals(1250, calls.get(0)[11]);
		assertTrue(lines.contains("IMPORTO EUR 12,50"));
		// 1299 ends in 99, so it gets code 1 and "05 NEGATA".
		eft.PaymentArgentea(1299, 8, 1, false);
		assertArrayEquals(new Object[] { "response", 1, "05 NEGATA" }, Arrays.copyOf(calls.get(1), 3));
	}

	@Test
	void activatedPrepaidCardAnswersItsBalance() throws Exception {
		EFTArgentea eft = open();
		// A new card number each run keeps runs from sharing a card.
		String card = "T" + System.nanoTime();
		eft.PrepaidCardActivation(5000, "8000000000001", card);
		eft.PrepaidCardBalance(card);
		assertEquals(5000, ArgenteaPrepaidCard.prepaidCardBalance);
		assertEquals("PrepaidCardBalanceResponse", calls.get(1)[0]);
		assertEquals(0, calls.get(1)[1]);
		// A card that was never activated answers "NON ATTIVA" with code 1.
		eft.PrepaidCardBalance("X" + card);
		assertArrayEquals(new Object[] { "response", 1, "NON ATTIVA" }, Arrays.copyOf(calls.get(2), 3));
	}
}
