/*
 * One layout line: its type, text value, bold flag, dh flag and alignment.
 */
package peldeTra;

public class VoucherLinesDetails {
    public String type;
    public String val;
    public boolean bold;
    public boolean dh;
    public String align;
}
