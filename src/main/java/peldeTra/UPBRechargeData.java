/*
 * Carries int xact and amt values with EAN and phonenum strings.
 */
package peldeTra;

public class UPBRechargeData {

    public int xact;
    public int amt;
    public String EAN;
    public String phonenum;
}
