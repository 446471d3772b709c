/*
 * Waits for heartbeat datagrams on a port in a thread its constructor starts. Each arrival calls
 * handler.online, and each receive that times out after timeout milliseconds calls
 * handler.offline, until _stop; socket setup errors are logged and end the thread.
 */
package beacon;

import zenvifen.BaseElvis;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class BeaconServer extends Thread {
	
	private int timeout=5000;       // timeout client beacons receiving  ms.
	private int port=9876;
	private boolean stopped=false;
	private OfflineHandler handler;

	public BeaconServer(int port, int timeout, OfflineHandler handler) {
		this.port=port;
		this.timeout=timeout;
		this.handler=handler;
		start();
	}

	public void _stop() {
		stopped=true;	
	}

	public void run() {
	
		
		try (DatagramSocket serverSocket = new DatagramSocket(port))
		{
			serverSocket.setSoTimeout(timeout);
			byte[] receiveData = new byte[1];
			
			while(!stopped) {
				// Only the arrival matters, so the packet is given length 0 and reads no payload.
				DatagramPacket receivePacket = new DatagramPacket(receiveData, 0);
				try {
					serverSocket.receive(receivePacket);
					handler.online();
				}catch(SocketTimeoutException e) {
					handler.offline();				
				}
			}
		} catch (IOException e) {
			BaseElvis.logger.logException(e);;
		}
		
	}
	
}
