/*
 * State of a POS host: its address, a device id that defaults to -1, and SAM states keyed by
 * string.
 */
package zenvifen.states;

import java.util.HashMap;

public class POSState {
	public String ipAddress = "0.0.0.0";
	public int deviceId = -1;
	public HashMap<String,SAMState> sessions = new HashMap<String,SAMState>();
	public String hostname;
}
