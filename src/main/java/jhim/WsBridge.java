/*
 * Runs one thread per TCP client. It connects its WsClient, then polls the client's receiveQ every
 * 10 ms and writes each message that Jhim.jsonFactory accepts as JSON to the TCP channel. The loop
 * ends when Jhim stops or when TCPSocketBridge removes this channel from wsBridges on disconnect.
 */
package jhim;

import zenvifen.BaseElvis;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import jwebsocket.WsClient;

public class WsBridge extends Thread {
    WsClient client;
    SocketChannel channel;

    public WsBridge(URI socketURI, SocketChannel channel){
        client = new WsClient( socketURI );
        this.channel = channel;
    }

    public void run() {
        try {
            client.connect();
            startBridge();         
        } catch (Exception e) {
        	BaseElvis.logger.logException(e);
        }
    }

    private void startBridge() throws Exception {
        BaseElvis.logger.info("WsBridge started!"); 
        while (!Jhim.instance.stopped && Jhim.instance.tcpServer.wsBridges.get(channel) != null) {
            if(client.receiveQ.size() > 0){
                String msg = client.receiveQ.remove();
                // Messages that fail the JSON check are dequeued and dropped. A failed write
                // likewise drops that message and polling continues.
                if(Jhim.jsonFactory.isJsonString(msg)){
                    try{
                        ByteBuffer buffer = ByteBuffer.wrap(msg.getBytes());
                        channel.write(buffer);
                        buffer.clear();
                    }catch(Exception e){
                        continue;
                    }
                }
            }
            try {Thread.sleep(10);} catch(Exception ex) {} // wait 10 ms
        }
    }
}
