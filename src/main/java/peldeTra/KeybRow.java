package peldeTra;

/**
 * Holds one row of keys; the array order gives the column order.
 */
public class KeybRow {
    // A row of a keyboard matrix
    public KeybDef[] key;
}
