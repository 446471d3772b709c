/*
 * Holds vatPercentage, amount, taxCode and rtDeptId ints plus two tax text strings.
 */
package peldeTra;

public class VatTable {

    public int vatPercentage;
    public int amount;
    public int taxCode;
    public int rtDeptId;
    public String taxIdentifier;
    public String taxDescription;
}
