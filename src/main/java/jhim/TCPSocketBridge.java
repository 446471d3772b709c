/*
 * Accepts raw TCP clients on a non-blocking NIO selector and relays each JSON object they send to
 * the local websocket server, through one WsBridge per connection. startServer loops on the run
 * thread until Jhim.instance.stopped is set. accept registers the channel for reads, creates its
 * WsBridge and its pending-text list, and starts the bridge. read splits incoming text into
 * brace-balanced objects, keeps an unfinished trailing object for the next read and sends the
 * complete ones over the websocket. Replies travel back through WsBridge, which writes to the same
 * channel. Both maps are keyed by channel and emptied of it on disconnect, and WsBridge stops once
 * its entry is gone from wsBridges.
 */
package jhim;

import argo.jdom.JdomParser;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TCPSocketBridge extends MainElvis {
    private static final JdomParser JDOM_PARSER = new JdomParser();
    private boolean stopped = false;
    
    private Selector selector;
    /**
     * Each list holds at most one string, the unfinished tail of the previous read, because read
     * removes it before possibly adding a new one.
     */
    private Map<SocketChannel, List> dataMapper;
    private InetSocketAddress listenAddress;
    private Long lastAction = System.currentTimeMillis();
    /**
     * Package-private because WsBridge polls it to detect that its connection was dropped.
     */
    Map<SocketChannel, WsBridge> wsBridges;
     
    public void _stop() {
        this.stopped = true;
    }

    public TCPSocketBridge(String address, int port){
        super("JHIM", Jhim.logger);
        listenAddress = new InetSocketAddress(address, port);
        dataMapper = new HashMap<SocketChannel, List>();
        wsBridges = new HashMap<SocketChannel, WsBridge>();
    }
     
    public void run() {
        try {
            startServer();
        } catch (Exception e) {
        	BaseElvis.logger.logException(e);
        }
    }
     
    // blocking operation. Use "this.start()" instead
    private void startServer() throws Exception {
        this.selector = Selector.open();
        ServerSocketChannel serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);
        serverChannel.socket().bind(listenAddress);
        serverChannel.register(this.selector, SelectionKey.OP_ACCEPT);
        BaseElvis.logger.info("TCPSocketBridge started!");
        // select has no timeout, so the stop flag is only rechecked after some channel becomes
        // ready.
        while (Jhim.instance.stopped == false) {
            //should we add a timeout here? Is it safe?
            this.selector.select(); // blocks until at least one channel is ready for the events you registered
            
            Set<SelectionKey> keys = this.selector.selectedKeys(); // one or more keys have been registered on one or more select channels
            Iterator<SelectionKey> keyIterator = keys.iterator();
            while (keyIterator.hasNext() && Jhim.instance.stopped == false) {
                SelectionKey selectedKey = keyIterator.next();
                // The selector never removes keys from the selected set itself, so a key left
                // there would be handled again after the next select.
                keyIterator.remove(); // now is not in ready state anymore, so let next select() invocation add it again
                
                if (!selectedKey.isValid()) {
                    continue; // ref. SelectionKey javadoc
                }

                if (selectedKey.isAcceptable()) {
                    accept(selectedKey);
                } else if (selectedKey.isReadable()) {
                    read(selectedKey);
                }
            }
        }
    }

    // accept a tcp client connection
    private void accept(SelectionKey key) throws IOException {
        ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
        SocketChannel channel = serverChannel.accept();
        channel.configureBlocking(false);
        Socket socket = channel.socket();
        SocketAddress remoteAddr = socket.getRemoteSocketAddress();
        BaseElvis.logger.info("TCPSocketBridge connected to: " + remoteAddr);
        try {
            // The bridge connects back to this process's own websocket port over loopback.
            URI socketURI = new URI( "ws://127.0.0.1:" + Jhim.jhimCfg.getPort() );
            WsBridge wsBridge = new WsBridge(socketURI, channel);
            wsBridges.put(channel, wsBridge); 
            dataMapper.put(channel, new ArrayList());
            // The channel is registered for reads before its bridge starts. The two-second sleep
            // that follows runs on the selector thread, so every other connection waits that long.
            channel.register(this.selector, SelectionKey.OP_READ);   
            wsBridges.get(channel).start(); // !!! non bloccante da provare per TCPSocket
            BaseElvis.logger.info("TCPSocketBridge zzzz start");
            try {Thread.sleep(2000);} catch(InterruptedException ex) {}
            BaseElvis.logger.info("TCPSocketBridge zzzz end");
        } catch (Exception e) {
        	BaseElvis.logger.logException(e);
        }
    }
    // read client data and send the json messages found in it to the websocket listener
    private void read(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        // A fresh buffer of 1,024,000 bytes is allocated for each read. Input longer than that
        // arrives over several reads and is joined through the pending list.
        ByteBuffer buffer = ByteBuffer.allocate(1024000);
        int numRead = -1;
        BaseElvis.logger.info("TCPSocketBridge Reading ");
        try {
			numRead = channel.read(buffer); // returns the number of bytes read or -1 if the end-of-stream has been reached.
        }
        catch(Exception ex) {
        	// A failed read is treated like end of stream after a 500 ms pause, so the connection
        	// is torn down below.
        	numRead= -1;
        	try {
        		Thread.sleep(500);
        	}
        	catch(Exception e) {
        		BaseElvis.logger.info("Exception sleep " + e.getMessage());
        	}
		    BaseElvis.logger.info("Exception numRead " + ex.getMessage());        	
        }
         
        // disconnection: end of stream? Release the connection
        if (numRead == -1) {
            this.dataMapper.remove(channel);
            // Removing the entry from wsBridges also ends that WsBridge's polling loop, since it
            // checks for its own entry.
            this.wsBridges.remove(channel).client.close();
            Socket socket = channel.socket();
            SocketAddress remoteAddr = socket.getRemoteSocketAddress();
            BaseElvis.logger.info("TCPSocketBridge Connection closed by client: " + remoteAddr); 
            channel.close();
            key.cancel();
            return;
        } 

        byte[] packetBytes = new byte[numRead];
        System.arraycopy(buffer.array(), 0, packetBytes, 0, numRead);		
        
        List pending = this.dataMapper.get(channel);
        // The leftover from the previous read is prepended. The bytes are decoded with the
        // platform default charset.
        String packetString = (pending.isEmpty() ? "" : (String) pending.remove(0)) + new String(packetBytes);
        BaseElvis.logger.info("TCPSocketBridge I got:<<" + packetString + ">>");
        List<String> jsons = getJsonFromString(packetString); 
        // end moves past each extracted object in turn. For example, with "{"a":1}{"b":" the list
        // is ["{"a":1}"], end becomes 7, and "{"b":" is kept, so a following read of "2}"
        // completes "{"b":2}".
        int end = 0;
        for (String json : jsons) {
            end = packetString.indexOf(json, end) + json.length();
        }
        int start = packetString.indexOf('{', end);
        if (start >= 0) {
            pending.add(packetString.substring(start));
        }
        for( String json : jsons ) {
            try {
                BaseElvis.logger.info("TCPSocketBridge Sending:<<" + json + ">>");
                byte[] b = json.getBytes();
                BaseElvis.logger.info("ExDump is: " + hexdump(b,b.length));
                // Each object is sent as its own websocket message. A failure is logged and the
                // remaining objects are still sent.
                wsBridges.get(channel).client.send(json);
            } catch (Exception e) {
            	BaseElvis.logger.logException(e);
            }
        }
    }
    // dumps a byte array to an hexadecimal string representation
    private String hexdump(byte[] b, int len) {
        // For example, bytes 0x7b, 0x7d produce " 7b 7d", each byte preceded by a space.
        String s = "";
        for( int i = 0; i < len; i++ ) {
            s += " " + String.format("%02x", b[i]);
        }
        return s;
    }

    // extract json strings from a batch of bytes sent by a tcp client 
    private List<String> getJsonFromString(String input) {
        // Only '{' is ever pushed, because a '}' always pops, so the stack works as a nesting
        // depth. Braces inside JSON string values are counted too.
        List<Character> stack = new ArrayList();
        List<String> jsons = new ArrayList();
        String temp = "";
        for (char eachChar : input.toCharArray()) {
            // Text outside any object is skipped until the next '{'.
            if (stack.isEmpty() && eachChar=='{') {
                stack.add(eachChar);
                temp += eachChar;
            }
            else if (!stack.isEmpty()) {
                temp += eachChar;
                if (stack.get(stack.size()-1).equals('{') && eachChar=='}') {
                    stack.remove(stack.size()-1);
                    // An object is complete when depth returns to zero. For example, "x{a{b}c}y{"
                    // yields only "{a{b}c}", and the final unclosed '{' is not returned.
                    if (stack.isEmpty()) {
                        jsons.add(temp);
                        temp = "";
                    }
                }
                else if (eachChar=='{' || eachChar=='}'){
                    stack.add(eachChar);
                }
            }
            else if (temp.length()>0 && stack.isEmpty()){
                jsons.add(temp);
                temp = "";
            }
        }
        return jsons;
    }

}
