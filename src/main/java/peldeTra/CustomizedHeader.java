/*
 * Describes one receipt header line: its text, style flags, alignment, and whether it is a retail
 * or VAT row.
 */
package peldeTra;

public class CustomizedHeader {

    public int line;
    public String text;
    public boolean bold;
    public boolean dh;
    public boolean dw;
    public String alignment;
    public boolean isRetailRow;
    public boolean isVatRow;

}
