/*
 * Pings a host with InetAddress.isReachable and logs only failures, so the ONLINE branch of the
 * message never prints.
 */
package jhim.helpers;

import zenvifen.BaseElvis;

import java.net.InetAddress;

public class NetUtility {

	public static Boolean isReachable(String ipAddress, int timeout) {
		try{
			InetAddress remoteAdd = InetAddress.getByName(ipAddress);
			boolean isReachable = remoteAdd.isReachable(timeout);

			// Print info if not reachable
			boolean printInfo = (!isReachable);
			if (printInfo)
				BaseElvis.logger.info("PING >>> " + ipAddress + " >>> " + (isReachable ? "ONLINE" : "OFFLINE !!!"));
			return isReachable;
		} catch (Exception ex) {
			BaseElvis.logger.info("PING >>> " + ipAddress + " >>> " + "OFFLINE !!!");
			return false;
		}
	}
}
