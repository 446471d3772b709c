/*
 * Static numeric keypad with the OSD shown: digits 1 to 9 in three rows, then clear, 0 and
 * backspace, then a submit key labelled CONFERMA.
 */
package Sam.gui.keyboard.layouts;

import Sam.gui.keyboard.KeyboardKey;

public class NumericKeyboardLayout {
	public static String format = "numeric";
	public static Boolean showOSD = true;
	/**
	 * Each row is three units wide. That is why the lone submit key in the last row has size 3,
	 * matching three keys of size 1 above it.
	 */
	public static KeyboardKey[][] layout = new KeyboardKey[][] {
	  { new KeyboardKey("1"), new KeyboardKey("2"), new KeyboardKey("3")},
	  { new KeyboardKey("4"), new KeyboardKey("5"), new KeyboardKey("6")},
	  { new KeyboardKey("7"), new KeyboardKey("8"), new KeyboardKey("9")},
	  { new KeyboardKey("", "×", "kbd.clear", "red", 1), new KeyboardKey("0"), new KeyboardKey("", "⇦", "kbd.backspace", "yellow", 1)},
	  { new KeyboardKey("", "CONFERMA", "kbd.submit", "green", 3) }
	};
}
