/*
 * Describes one keyboard key: the value it sends, its label, the callback command, its colour and
 * its width in size units. By default a key appends its value through kbd.append and spans one
 * unit.
 */
package Sam.gui.keyboard;

public class KeyboardKey {

    public Boolean disabled = false;

    public String color = null;

    public Boolean blank = false;

    public String description = null;

    public String label = null;

    public int size = 1;

    public String value = null;

    public String callback = "kbd.append";

    /**
     * The label copies the value, so new KeyboardKey("7") both shows and sends 7.
     */
    public KeyboardKey(String val) {
        value = val;
        label = val;
    }

    public KeyboardKey(String val, String lbl) {
        value = val;
        label = lbl;
    }

    public KeyboardKey(String val, String lbl, String cb) {
        value = val;
        label = lbl;
        callback = cb;
    }

    public KeyboardKey(String keyValue, String keyLabel, String keyCallback, int keySize) {
        value = keyValue;
        label = keyLabel;
        callback = keyCallback;
        size = keySize;
    }

    public KeyboardKey(String keyValue, String keyLabel, String keyCallback, String keyColor, int keySize) {
        value = keyValue;
        label = keyLabel;
        callback = keyCallback;
        color = keyColor;
        size = keySize;
    }

    /**
     * The argument is ignored, so any call, even with false or null, makes a blank key whose value
     * and label stay null.
     */
    public KeyboardKey(Boolean blank) {
        this.blank = true;
    }
}
