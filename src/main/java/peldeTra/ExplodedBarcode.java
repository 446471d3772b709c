/*
 * Department, transaction number and total held as three ints.
 */
package peldeTra;

public class ExplodedBarcode {
    public int dept;
    public int xact_no;
    public int xact_total;
}
