/*
 * An x and y position held as ints.
 */
package peldeTra;

public class KeybPosition {

    public int x;
    public int y;

}
