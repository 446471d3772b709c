/*
 * Static two-row PLU weight menu with no OSD. Ispezione Peso fires plu.weight.inspect and
 * Definizione Peso fires plu.weight.define, and both have empty values and span three units.
 */
package Sam.gui.keyboard.layouts;

import Sam.gui.keyboard.KeyboardKey;

//PLU Weight Manager menu keyboard descriptor
	public class PLUWeightMangerLayout {
		public static String format = "plu-weight-manager";
		public static Boolean showOSD = false;
		public static KeyboardKey[][] layout = new KeyboardKey[][] {
		    {
			new KeyboardKey("", "Ispezione Peso", "plu.weight.inspect", 3)
		    }, {
			new KeyboardKey("", "Definizione Peso", "plu.weight.define", 3)
		    }
		};
	}
