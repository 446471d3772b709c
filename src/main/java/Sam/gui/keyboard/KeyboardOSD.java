/*
 * Holds the keyboard's on-screen display text, which starts empty.
 */
package Sam.gui.keyboard;

public class KeyboardOSD {

    public String value = "";

}
