/*
 * Data holder pairing an int master_sequence with an int n2_amount_price.
 */
package peldeTra;

public class VoidPrevDetails {
    public int master_sequence;
    public int n2_amount_price;
}
