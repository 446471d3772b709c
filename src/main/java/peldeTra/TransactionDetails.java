/*
 * Groups an int Total and an ItemCount with an array of ItemDetails.
 */
package peldeTra;

public class TransactionDetails {

    public int Total;

    public int ItemCount;

    public ItemDetails[] itemDetails;
}
