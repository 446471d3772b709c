/*
 * Periodically sends the current Beacon.status as JSON in UDP datagrams to one address and port.
 * The thread starts itself from the constructor, opens its socket in run and sends one packet
 * every timeout milliseconds until _stop is called. sendBeaconPacket sends an extra packet through
 * the same socket, so it works only while run is active.
 */
package welraRo;

import zenvifen.BaseElvis;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BeaconClient extends Thread {
    
    private DatagramSocket clientSocket = null;
    
    private String address;
    private int port = 9876;
    private int timeout = 2000;
    
    private boolean stopped = false;
    
    public BeaconClient(String address, int port, int timeout) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
        
        // Starting the thread here means the fields above are already set when run begins.
        start();
    }
    
    public void _stop() {
        stopped = true;
    }
    
    @Override
    public void run() {
        try(DatagramSocket socket = new DatagramSocket()) {
            clientSocket = socket;
            InetAddress IPAddress = InetAddress.getByName(address);
            // _stop takes effect only after the current sleep ends, up to timeout milliseconds
            // later; an interrupt just cuts the sleep short.
            while(!stopped) {
                byte[] sendData = buildBeaconPacket();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);
                
                try {
                    clientSocket.send(sendPacket);
                } catch(IOException ex) {
                    BaseElvis.logger.logException(ex);
                }
                
                try {
                    sleep(timeout);
                } catch(InterruptedException ex) {
                }
            }
        } catch(IOException ex) {
            BaseElvis.logger.logException(ex);
        }
    }
	
    public void sendBeaconPacket() {
        try {
            InetAddress IPAddress = InetAddress.getByName(address);
            try {
                byte[] sendData = buildBeaconPacket();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);
                // Before run has assigned clientSocket, this throws NullPointerException, which
                // the outer catch logs.
                clientSocket.send(sendPacket);
            } catch(IOException e) {
                BaseElvis.logger.logException(e);
            }
        } catch(Exception e) {
            BaseElvis.logger.logException(e);
        }
    }
    
    private byte[] buildBeaconPacket() {
        try {
            // The status is serialized at each send, so changes to Beacon.status appear in the
            // next packet.
            return BaseElvis.gson.toJson(Beacon.status).getBytes();
        } catch(Exception e) {
            return null;
        }
    }
}
