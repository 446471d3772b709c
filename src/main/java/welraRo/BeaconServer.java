/*
 * Listens for beacon datagrams on a UDP port and reports the link state to an OfflineHandler. Each
 * receive waits at most timeout milliseconds; a timeout counts as offline and any received packet
 * counts as online. Packets are parsed as BeaconStatus JSON, and the sender's glory state sets
 * Glory.isBusy.
 */
package welraRo;

import Sam.Glory;

import zenvifen.BaseElvis;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class BeaconServer extends Thread {
    
    private int timeout = 5000;
    private int port = 9876;
    
    private boolean stopped = false;
    
    private OfflineHandler handler;
    
    public BeaconServer(int port, int timeout, OfflineHandler handler) {
        this.port = port;
        this.timeout = timeout;
        this.handler = handler;
        
        start();
    }
    
    public void _stop() {
        stopped = true;
    }
    
    @Override
    public void run() {
        try(DatagramSocket serverSocket = new DatagramSocket(port)) {
            serverSocket.setSoTimeout(timeout);
            byte[] receiveData = new byte[500];
            
            while(!stopped) {
                // A new packet on each pass resets its length to the full 500-byte buffer;
                // datagrams longer than that are truncated.
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                
                try {
                    serverSocket.receive(receivePacket);
                } catch(SocketTimeoutException ex) {
                    handler.offline();
                    continue;
                }
                
                handleReceivePacket(receivePacket);
                // Called even when parsing failed, because handleReceivePacket catches its own
                // errors.
                handler.online();
            }
        } catch(IOException ex) {
            BaseElvis.logger.logException(ex);
        }
    }
    
    private void handleReceivePacket(DatagramPacket packet) {
        byte[] packetBytes = packet.getData();
        
        String packetString = new String(packetBytes, packet.getOffset(), packet.getLength());
        // Strips trailing NUL characters before parsing.
        packetString = packetString.replaceAll("\0+$", "");
        
        try {
            BaseElvis.logger.finest("BEACON PACKET >>> " + packetString);
            BeaconStatus newStatus = BaseElvis.gson.fromJson(packetString, BeaconStatus.class);
            // A missing glory object or state throws and is logged, leaving Glory.isBusy
            // unchanged.
            Glory.isBusy = newStatus.glory.state.equals("busy");
        } catch(Exception e) {
            BaseElvis.logger.logException(e);
        }
    }
}
