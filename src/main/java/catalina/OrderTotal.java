/*
 * Builds a 30-byte order total message, type 51 and specialization 3, with two amounts followed by
 * two single-byte fields.
 */
package catalina;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OrderTotal extends Message{
    
    public OrderTotal(){
        this.setMessageLength(30);
        this.setMessageType(51);
        this.setSpecializationType(3);
    }
    
    /**
     * Little-endian amount at 20 to 23; setTotalAmountNoTaxes uses the same encoding at 24 to 27.
     */
    public void setTotalAmountWithTaxes(int value){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        this.message[20] = bytes[0];
        this.message[21] = bytes[1];
        this.message[22] = bytes[2];
        this.message[23] = bytes[3];
    }
    
    public void setTotalAmountNoTaxes(int value){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        this.message[24] = bytes[0];
        this.message[25] = bytes[1];
        this.message[26] = bytes[2];
        this.message[27] = bytes[3];
    }
    
    /**
     * The type and status flags occupy the last two bytes, 28 and 29.
     */
    public void setTotalType(int type){
        this.message[28] = (byte) type;
    }
    
    public void setStatusFlags(int flags){
        this.message[29] = (byte) flags;
    }
    
}
