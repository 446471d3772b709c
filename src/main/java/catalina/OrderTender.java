/*
 * Builds a 26-byte tender message, type 52 and specialization 2. It holds a little-endian 32-bit
 * amount at 20 to 23, then tender type and status bytes at 24 and 25.
 */
package catalina;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OrderTender extends Message{
    
    public OrderTender(){
        this.setMessageLength(26);
        this.setMessageType(52);
        this.setSpecializationType(2);
    }
    
    public void setTenderAmount(int value){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        this.message[20] = bytes[0];
        this.message[21] = bytes[1];
        this.message[22] = bytes[2];
        this.message[23] = bytes[3];
    }
    
    public void setTenderType(int type){
        this.message[24] = (byte) type;
    }
    
    public void setStatus(int status){
        this.message[25] = (byte) status;
    }
    
}
