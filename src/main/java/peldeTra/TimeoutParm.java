/*
 * Holds a Timeout value as text in one public field.
 */
package peldeTra;

public class TimeoutParm {

    public String  Timeout;
}
