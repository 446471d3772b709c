/*
 * Resolves the local host address through InetAddress, prints it to standard output and returns
 * it. A failed lookup surfaces as UnknownHostException.
 */
package zenvifen.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Localhost {
	public static InetAddress getLocalIp() throws UnknownHostException {
		InetAddress ip;
		ip = InetAddress.getLocalHost();
		System.out.println(new StringBuilder().append("Your local IP address is: ").append(ip.getHostAddress()).toString());
		return ip;
	}
}
