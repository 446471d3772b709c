/*
 * One voucher line read from JSON: layout settings plus its value text.
 */
package zenvifen.amacraiFidelity.models;

public class AmacraiVoucherLines {

    public String type;
    public String align;
    public int maxSize;
    public boolean bold;
    public boolean dh;
    public String val;
}
