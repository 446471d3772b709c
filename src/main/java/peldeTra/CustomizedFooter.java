/*
 * Describes one receipt footer line. Compared with the header, it has no double-width or row-type
 * flags.
 */
package peldeTra;

public class CustomizedFooter {

    public int line;
    public String text;
    public boolean bold;
    public boolean dh;
    public String alignment;

}
