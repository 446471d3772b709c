/*
 * Sends a heartbeat from a thread started by its constructor: an empty UDP datagram goes to the
 * resolved address and port, then the thread sleeps timeout milliseconds and repeats until _stop
 * is called. A failed send is logged and the loop goes on; failure to open the socket or resolve
 * the host is logged and ends the thread.
 */
package beacon;

import zenvifen.BaseElvis;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BeaconClient extends Thread {

	
	private String address;			// server address
	private int timeout=2000;       // timeout between packets ms.
	private int port=9876;
	private boolean stopped=false;
	

	public BeaconClient(String address, int port, int timeout) {
		this.address=address;
		this.port=port;
		this.timeout=timeout;
		start();
	}

	public void _stop() {
		stopped=true;	
	}

	public void run() {
		
		try (DatagramSocket clientSocket = new DatagramSocket())
		{
			InetAddress IPAddress = InetAddress.getByName(address);
	
			byte[] sendData = new byte[1];
	
			DatagramPacket sendPacket = new DatagramPacket(sendData, 0,IPAddress, port);
			
			while(!stopped) {
				try {
					clientSocket.send(sendPacket);
				} catch (IOException e) {
					BaseElvis.logger.logException(e);;
				}
				
				try {
					sleep(timeout);
				} catch (InterruptedException e) {
				
				}
			}
			
		} catch (IOException e) {
			BaseElvis.logger.logException(e);;
		}
		
		
	}

	
	
}
