package quataTo;

/**
 * True means the CPI server is online and false means it is offline.
 */
public class OnlineStatusData {
	// The status of the CPI server connection
    // boolean.TRUE = ON_LINE
    // boolean.FALSE = OFF_LINE
    public boolean status;
}
