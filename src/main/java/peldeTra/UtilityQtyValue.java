/*
 * Pairs an integer quantity with an integer value, both public fields.
 */
package peldeTra;

public class UtilityQtyValue {

    public int quantity;
    public int value;
}
