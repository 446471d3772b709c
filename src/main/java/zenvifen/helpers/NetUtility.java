/*
 * Network probes: a ping-style check through InetAddress.isReachable, a TCP connect check that
 * opens and closes a socket, and a scan of active non-loopback interfaces for IPv4 addresses.
 * Failures are logged or printed and reported as false or as the addresses gathered so far.
 */
package zenvifen.helpers;

import zenvifen.BaseElvis;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetUtility {
	
	/**
	 * The timeout is in milliseconds. An unresolvable host, or any exception, is logged and
	 * reported as offline.
	 */
	public static Boolean isReachable(String ip, int timeout) {
		try {
			InetAddress inetAddress = InetAddress.getByName(ip);
			boolean isReachable = inetAddress.isReachable(timeout);
			// Only the offline outcome is logged, so successful pings produce no log line.
			if(!isReachable){
				BaseElvis.logger.info(new StringBuilder().append("PING >>> ").append(ip).append(" >>> ").append((isReachable ? "ONLINE" : "OFFLINE !!!")).toString());
			}
			return isReachable;
		} catch (Exception e) {
			BaseElvis.logger.info(new StringBuilder().append("PING >>> ").append(ip).append(" >>> ").append("OFFLINE !!!").toString());
			return false;
		}
	} 
	public static Boolean isPortReachable(String ip, int port){
		BaseElvis.logger.info(new StringBuilder().append("[NetUtility] Testing ").append(ip).append(":").append(port).append("...").toString());
		// The constructor performs the connect with no timeout set here. Try-with-resources closes
		// the socket at once, because only the connect result matters.
		try (Socket socket = new Socket(ip, port)) {
			BaseElvis.logger.info(new StringBuilder().append("[NetUtility] ").append(ip).append(":").append(port).append(" is reachable.").toString());
			return true;
		} catch (IOException ioEx) {
			BaseElvis.logger.warning(new StringBuilder().append("[NetUtility] ").append(ip).append(":").append(port).append(" is not reachable.").toString());
			return false;
		}
	}
	
	public static String[] getAllLocalIPAddresses() {
		String _addr;
		List<String> ipAddresses = new ArrayList<String>();
		try {
			for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (netInterface.isLoopback())
					continue;

				if (!netInterface.isUp())
					continue;

				for (InetAddress inetAddress : Collections.list(netInterface.getInetAddresses())) {
					if (inetAddress instanceof Inet4Address) {
						_addr = inetAddress.getHostAddress();
						if (BaseElvis.isDocker()){
							if (_addr.startsWith("172.") || _addr.startsWith("10.")){
								continue;
							}
						}
						ipAddresses.add(_addr);
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// After a SocketException, the addresses collected before the failure are still returned.
		// If none were collected, the array is empty.
		return ipAddresses.toArray(new String[ipAddresses.size()]);
	}
	
}
