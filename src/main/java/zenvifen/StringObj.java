/*
 * Holds one public, mutable String value that callers can share and change.
 */
package zenvifen;

public class StringObj {

    public String val;
}
