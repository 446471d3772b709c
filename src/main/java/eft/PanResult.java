/*
 * Public-field holder for a PAN check answer: result code, amount as text, currency byte, and
 * extra data with its length stored separately.
 */
package eft;

public class PanResult
{
    public byte result;
    public String amount;
    public byte currency;
    public int xtraDataLen;
    public byte[] xtraData;
}
