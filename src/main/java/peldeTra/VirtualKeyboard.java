package peldeTra;

import com.google.gson.annotations.Expose;

public class VirtualKeyboard {
    public int max_length;
    public int min_length;
    public String format;
    public boolean background_lock;//bnl alla pressione di un botto della testiera virtuale disabilita tutti gli altri
    public boolean disabled;//se tastiera si disegna ma e disabilitata
    public boolean draggable;
    public String layout;
    public boolean showOsd;
    public String cssClass;
    public KeybPosition position;
    public KeybDef[][] keys;
    /**
     * Shared by all instances and kept out of Gson output.
     */
    @Expose(serialize = false, deserialize = false)
    public static KeybRow[] numKeyPad;
    @Expose(serialize = false, deserialize = false)
    public static KeybRow[] alphaNumKeyPad;

    /**
     * background_lock starts true, so pressing one key disables the others unless the caller
     * clears it.
     */
    public VirtualKeyboard() {
        this.background_lock = true;
    }
}
