/*
 * Builds a 27-byte sign-on or sign-off message, type 50 and specialization 2.
 */
package catalina;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SignOnSignOff extends Message{
    
    public SignOnSignOff(){
        this.setMessageLength(27);
        this.setMessageType(50);
        this.setSpecializationType(2);
    }
    
    public void setOperatorNumber(int value){
        // Operator number as little-endian 32 bits at 20 to 23; action, mode and station count
        // follow as single bytes at 24 to 26.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        this.message[20] = bytes[0];
        this.message[21] = bytes[1];
        this.message[22] = bytes[2];
        this.message[23] = bytes[3];
    }
    
    public void setActionType(int type){
        this.message[24] = (byte) type;
    }
    
    public void setRegisterMode(int mode){
        this.message[25] = (byte) mode;
    }
    
    public void setStationCount(int count){
        this.message[26] = (byte) count;
    }
    
}
