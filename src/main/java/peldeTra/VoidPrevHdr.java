/*
 * Same two int fields as VoidPrevDetails; it holds data only and has no behavior.
 */
package peldeTra;

public class VoidPrevHdr {
    public int master_sequence;
    public int n2_amount_price;
}
