/*
 * Static two-row gift option menu with no OSD. Value 0 is Solo Punti and value 1 is Punti +
 * Contributo, and each spans three units and fires kbd.selection.
 */
package Sam.gui.keyboard.layouts;

import Sam.gui.keyboard.KeyboardKey;

//Gift item options menu keyboard descriptor
    public class GiftItemOptionsLayout {
        /**
         * Uses the same plu-weight-manager format string as the PLU weight menu.
         */
        public static String format = "plu-weight-manager";
        public static Boolean showOSD = false;
        public static KeyboardKey[][] layout = new KeyboardKey[][] {
            {
                new KeyboardKey("0", "Solo Punti", "kbd.selection", 3)
            }, {
                new KeyboardKey("1", "Punti + Contributo", "kbd.selection", 3)
            }
        };
    }
