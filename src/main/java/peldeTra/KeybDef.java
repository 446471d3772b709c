/*
 * One key of an on-screen keyboard: its text, colour, size, value and callback.
 */
package peldeTra;

public class KeybDef {

    public boolean disabled;
    public String color;
    public boolean blank ;
    public String description ;
    public String label ;
    public int size;
    public String value ;
    public String callback;

    /**
     * A new key is enabled, not blank and one unit wide, and all its strings are null.
     */
    public KeybDef (){
        disabled = false;
        color = null;
        blank = false;
        description = null;
        label = null;
        size = 1;
        value = null;
        callback = null;
    }

}
