/*
 * Holds one accepted meal voucher, with its value and issuer stored as int and string fields.
 */
package peldeTra;

public class AcceptedMealVouchers {
    public String upbOperationID;
    public String voucherCode;
    public String voucherIssuer;
    public String voucherExpiryDate;
    public int voucherValue;
    public boolean bToConfirm;
    public int tenderInd;
}
