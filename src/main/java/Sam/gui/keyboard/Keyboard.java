/*
 * Describes an on-screen keyboard by input format, length bounds, display options, a grid of keys
 * and its OSD text, and it closes with kbd.close by default.
 */
package Sam.gui.keyboard;

public class Keyboard {

    public String format;

    public int max_length;

    public int min_length;

    public Boolean disabled = false;

    public Boolean showOsd;

    public String cssClass;

    public String title;

    public String message;

    public String closeCommand = "kbd.close";

    public KeyboardKey[][] keys;

    public KeyboardOSD OSD = new KeyboardOSD();

}
