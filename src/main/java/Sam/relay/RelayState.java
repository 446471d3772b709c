/*
 * String constants for the relay states OFF, BUSY, DANGER, WARNING and SUCCESS, each equal to its
 * own field name.
 */
package Sam.relay;

public class RelayState {
    public static String OFF = "OFF";
    public static String BUSY = "BUSY";
    public static String DANGER = "DANGER";
    public static String WARNING = "WARNING";
    public static String SUCCESS = "SUCCESS";
}
