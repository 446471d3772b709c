/*
 * Holds the process-wide beacon status; initialize starts it with the glory state set to free.
 */
package welraRo;

public class Beacon {

    public static BeaconStatus status;
    
    public static void initialize() {
        status = new BeaconStatus();
        status.glory = new GloryStatus();
        status.glory.state = "free";
    }
}
