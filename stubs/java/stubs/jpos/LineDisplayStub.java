// Stand-in: JavaPOS customer line display (2 rows x 20 columns, no hardware). Each change rewrites the whole
// display into <stubs.jpos.dir, /tmp>/jhim-display.txt, where a person sees what the customer would.
package stubs.jpos;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;

public class LineDisplayStub extends StubService {
	final char[][] rows = new char[2][20];

	public LineDisplayStub() {
		props.put("PhysicalDeviceName", "line display stand-in");
		props.put("DeviceRows", rows.length);
		props.put("DeviceColumns", rows[0].length);
		clearText();
	}

	public void clearText() {
		for (char[] r : rows)
			Arrays.fill(r, ' ');
		show();
	}

	/**
	 * The attribute (blink, reverse) is ignored here; a real display shows it.
	 */
	public void displayTextAt(int row, int col, String text, int attr) throws JposException {
		if (row < 0 || row >= rows.length || col < 0 || col >= rows[0].length)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "no position " + row + "," + col);
		String t = text == null ? "" : text;
		for (int i = 0; i < t.length() && col + i < rows[row].length; i++)
			rows[row][col + i] = t.charAt(i);
		show();
	}

	void show() {
		StringBuilder b = new StringBuilder();
		for (char[] r : rows)
			b.append('|').append(r).append("|\n");
		out("jhim-display.txt", b.toString(), false);
	}
}
