/*
 * Plain holder for a card PAN, a one-byte acquirer id and extra bytes, with public fields and no
 * validation.
 */
package eft;

public class PanData
{
    public String PAN;
    public byte acquirerID;
    public byte[] xdata;
}
