/*
 * A named voucher holding its lines, read inside AmacraiCard's voucher array.
 */
package zenvifen.amacraiFidelity.models;

public class AmacraiVouchers {

    public String name;
    public AmacraiVoucherLines[] lines;
}
