/*
 * Base for fixed-layout binary messages. A subclass constructor first calls setMessageLength,
 * which allocates the byte array and writes the 8-byte ASCII tag and the version byte; it then
 * sets type and specialization at offsets 9 and 10. The shared header continues with terminal id,
 * station, transaction and sequence numbers up to offset 19, and each subclass writes its body
 * from offset 20. stringToPackedBCD encodes digit strings for those bodies, and sendMessage
 * transmits the whole array as one UDP datagram.
 */
package catalina;

import zenvifen.BaseElvis;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Message {
    
    /**
     * Null until setMessageLength runs; every setter writes into it at fixed offsets.
     */
    public byte[] message;
    
    public void setCatalina(){
        this.message[0] = 0x43; // C
        this.message[1] = 0x41; // A
        this.message[2] = 0x54; // T
        this.message[3] = 0x41; // A
        this.message[4] = 0x4c; // L
        this.message[5] = 0x49; // I
        this.message[6] = 0x4e; // N
        this.message[7] = 0x41; // A
    }
    
    public void setVersionNumber(){
        this.message[8] = 0x20;
        //[8] Software version
    }
    
    /**
     * Replaces any existing array, so calling it after other setters discards their values.
     */
    public void setMessageLength(int value){
        this.message = new byte[value];
        this.setCatalina();
        this.setVersionNumber();
    }
    
    public void setMessageType(int value){
        this.message[9] = (byte) value;
    }
    
    public void setSpecializationType(int value){
        this.message[10] = (byte) value;
    }
    
    public void setTerminalId(int value){
        // Keeps only the low 16 bits, little-endian: 258 becomes 02 01.
        short tmp = (short) value;
        byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(tmp).array();
        this.message[11] = bytes[0];
        this.message[12] = bytes[1];
    }
    
    public void setStationNumber(int value){
        this.message[13] = (byte) value;
    }
    
    public void setTranscationNumber (int value){
        // Little-endian: 1000 becomes E8 03 00 00.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        this.message[14] = bytes[0];
        this.message[15] = bytes[1];
        this.message[16] = bytes[2];
        this.message[17] = bytes[3];
    }
    
    public void setSequenceNumber(short value){
        byte[] bytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
        this.message[18] = bytes[0];
        this.message[19] = bytes[1];
    }
    
    /**
     * Opens a new datagram socket per call and closes it in finally. Errors, including an unknown
     * host, are printed and not passed to the caller.
     */
    public void sendMessage(String ip, int port){
        DatagramSocket socket = null;
        try
        {
          
          socket = new DatagramSocket();
          InetAddress serverAddress = InetAddress.getByName(ip);
          SocketAddress destinationSocketAddress = new InetSocketAddress(serverAddress, port);
          // Connecting a UDP socket only fixes the peer address and exchanges no packet, so
          // success says nothing about the receiver.
          socket.connect(destinationSocketAddress);
          
          BaseElvis.logger.info("Socket connected: " + socket.isConnected());
          
          if (!socket.isConnected()) {
            BaseElvis.logger.info("Can't connect to UDP server");
            return;
          }
          DatagramPacket packet = new DatagramPacket(this.message, this.message.length);
          socket.send(packet);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        } finally {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
    }
    
    /**
     * Packs two decimal digits per byte, high nibble first; "1234567" in 4 bytes is padded to
     * "01234567" and gives 01 23 45 67.
     */
    public byte[] stringToPackedBCD(String stringa, int length){
        byte[] result = new byte[length];

        char[] stringArr = stringa.toCharArray();
        List<Character> splitted_stringa = new ArrayList<Character>();

        for (int i = 0; i < stringa.length(); i++){
            splitted_stringa.add(stringArr[i]);
        }

        // Leading zeros pad an odd digit count, and a number shorter than the field, so it stays right-aligned.
        while (splitted_stringa.size() % 2 == 1 || splitted_stringa.size() < 2 * length){
            splitted_stringa.add(0, '0');
        }

        List<Integer> test = new ArrayList<Integer>();


        // Each pair becomes one byte with the first digit in the upper nibble: '4' and '5' give
        // 0x45.
        for (int i = 0; i < splitted_stringa.size(); i += 2){
            test.add(Integer.parseInt(splitted_stringa.get(i).toString()) << 4 | (Integer.parseInt(splitted_stringa.get(i+1).toString()) & 0xFF));
        }

        // Extra digits beyond 2*length are dropped. Non-digits throw from parseInt.
        for (int i = 0; i < length; i++){
            result[i] = test.get(i).byteValue();
        }

        return result;
    }
    
    /**
     * Logs one line per byte. Values below 20 or above 126 show 0 in the ASCII column, and
     * negative bytes print sign-extended in hex and binary.
     */
    public void dump() {
        BaseElvis.logger.info("Tipo: " + this.getClass().getName());
        int i = 0;
        for (byte b : this.message) {
            byte c = b;
            c = c < 20 || c > 126 ? 0 : c;
            
            String line = "Index: "+i+" Dec: "+b+" ASCII: "+c+" Hex: "+Integer.toHexString(b)+" Bin: "+Integer.toBinaryString(b);
            BaseElvis.logger.info(line);
            i++;
        }
    }
    
    
}
