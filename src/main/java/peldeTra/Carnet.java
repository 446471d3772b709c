/*
 * Carnet data in which quantity, amount and expiry are all kept as strings.
 */
package peldeTra;

public class Carnet {
    public String quantity;
    public String amount;
    public String expDate;
}
