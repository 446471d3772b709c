/*
 * Denomination record whose fields are all strings, each exposed through a getter that returns the
 * field unchanged with no conversion or null check.
 */
package peldeTra;

public class DenominationType {
    public String localCc;
    public String localFv;
    public String localRev;
    public String localDevid;
    public String localPiece;
    public String localStatus;

    public String getlocalCc() {
        return localCc;
    }

    public String getlocalFv() {
        return localFv;
    }

    public String getlocalRev() {
        return localRev;
    }

    public String getlocalDevid() {
        return localDevid;
    }

    public String getlocalPiece() {
        return localPiece;
    }

    public String getlocalStatus() {
        return localStatus;
    }
}
