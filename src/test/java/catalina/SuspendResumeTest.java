package catalina;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SuspendResumeTest {

	@Test
	void recordCarriesActionModeAndBothTotalsLittleEndian() {
		SuspendResume m = new SuspendResume();
		m.setActionType((byte) 0x02);
		m.setMode((byte) 0x00);
		m.setTotalAmountWithTaxes(1000);
		m.setTotalAmountNoTaxes(-1);
		assertEquals(30, m.message.length);
		assertEquals('C', m.message[0]);
		assertEquals(2, m.message[20]);
		assertEquals((byte) 0xE8, m.message[22]);
		assertEquals(0x03, m.message[23]);
		assertEquals((byte) 0xFF, m.message[29]);
	}
}
