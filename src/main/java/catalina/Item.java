/*
 * Builds a 69-byte item message, type 49 and specialization 8, by writing each field at a fixed
 * offset after the 20-byte header. The fields are one-byte mode, purchase, price and status codes,
 * a packed BCD code, little-endian 32-bit quantity, price, department, class and item codes, and
 * an 18-byte text description. Each setter writes only its own bytes, so the setters can be called
 * in any order.
 */
package catalina;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Item extends Message{
    
    public Item(){
        this.setMessageLength(69);
        this.setMessageType(49);
        this.setSpecializationType(8);
    }
    
    public void setRegisterMode(int mode){
        this.message[20] = (byte) mode;
    }
    
    public void setPurchaseType(int type){
        message[21] = (byte) type;
    }
    
    public void setPriceType(int type){
        message[22] = (byte) type;
    }
    
    public void setStatusFlags(int flags){
        message[23] = (byte) flags;
    }
    
    /**
     * Seven BCD bytes right-aligned to end at offset 30, so they fill 24 to 30; a 13-digit code
     * gets one leading zero.
     */
    public void setUPCPLU(String number){
        byte[] numberBCD = stringToPackedBCD(number, 7);
        int i = 31 - numberBCD.length;
        if (numberBCD.length <= 7){
            for (byte b: numberBCD){
                this.message[i] = b;
                ++i;
            }
        }
    }
    
    public void setQuantity(int quantity){
        // Little-endian: a quantity of 3 becomes 03 00 00 00.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(quantity).array();
        this.message[31] = bytes[0];
        this.message[32] = bytes[1];
        this.message[33] = bytes[2];
        this.message[34] = bytes[3];
    }
    
    public void setPrice(int price){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(price).array();
        this.message[35] = bytes[0];
        this.message[36] = bytes[1];
        this.message[37] = bytes[2];
        this.message[38] = bytes[3];
    }
    
    public void setDepartmentCode(int code){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(code).array();
        this.message[39] = bytes[0];
        this.message[40] = bytes[1];
        this.message[41] = bytes[2];
        this.message[42] = bytes[3];
    }
    
    /**
     * Copies at most 18 bytes of the default-charset encoding into 43 to 60. Longer text is cut,
     * and shorter text leaves the remaining bytes unchanged, which is zero on a new message.
     */
    public void setItemDescription(String description){
        int i = 43;
        int contatore = 1;
        byte[] bytes = description.getBytes();
        for(byte b: bytes){
            this.message[i] = b;
            ++i;
            if(++contatore > 18) break;
        }
    }
    
    public void setClassCode(int code){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(code).array();
        this.message[61] = bytes[0];
        this.message[62] = bytes[1];
        this.message[63] = bytes[2];
        this.message[64] = bytes[3];
    }
    
    public void setItemCode(int code){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(code).array();
        this.message[65] = bytes[0];
        this.message[66] = bytes[1];
        this.message[67] = bytes[2];
        this.message[68] = bytes[3];
    }
}
