/*
 * Builds a 57-byte points balance message, type 63 and specialization 0. It holds a balance type
 * byte at 20, four 32-bit point counts at 21 to 36, and a text loyalty id at 37 to 56.
 */
package catalina;

import java.nio.ByteBuffer;

public class PointsBalance extends Message{
    
    public PointsBalance(){
        this.setMessageLength(57);
        this.setMessageType(63);
        this.setSpecializationType(0);
    }
    
    public void setPointsBalanceType(int type){
        this.message[20] = (byte) type;
    }
    
    public void setTotalPointEarned(int value){
        // No byte order is set, so the ByteBuffer default of big-endian applies, unlike the
        // little-endian fields of the other messages: 1 becomes 00 00 00 01. The same encoding is
        // used by the three setters that follow.
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
        this.message[21] = bytes[0];
        this.message[22] = bytes[1];
        this.message[23] = bytes[2];
        this.message[24] = bytes[3];
    }
    
    public void setPointsRedeemed(int value){
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
        this.message[25] = bytes[0];
        this.message[26] = bytes[1];
        this.message[27] = bytes[2];
        this.message[28] = bytes[3];
    }
    
    public void setPriorPointsRedeemed(int value){
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
        this.message[29] = bytes[0];
        this.message[30] = bytes[1];
        this.message[31] = bytes[2];
        this.message[32] = bytes[3];
    }
    
    public void setNewPointBalance(int value){
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
        this.message[33] = bytes[0];
        this.message[34] = bytes[1];
        this.message[35] = bytes[2];
        this.message[36] = bytes[3];
    }
    
    /**
     * Copies at most 20 default-charset bytes, ending no later than the last byte, 56; longer ids
     * are cut.
     */
    public void setLoyaltyPointsIdNumber(String number){
        int i = 37;
        int contatore = 1;
        byte[] bytes = number.getBytes();
        for(byte b: bytes){
            this.message[i] = b;
            ++i;
            if(++contatore > 20) break;
        }
    }
}
