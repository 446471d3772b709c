/*
 * Holds one device's values: dnid and online from JSON rows, offset and size from the tlog query,
 * and the sync counters.
 */
package dashboard;

public class DBDeviceInfo {
	public int dnid;
	public long offset, size;
	public boolean online;
	public long curdb, totdb;
	public long cursys, totsys;
}
