/*
 * Builds a 47-byte price update message, type 58 and specialization 5. It holds a packed item
 * code, quantity, price change, reason, type, department, a packed coupon code and a status byte
 * at fixed offsets.
 */
package catalina;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PriceUpdate extends Message{
    
    public PriceUpdate(){
        this.setMessageLength(47);
        this.setMessageType(58);
        this.setSpecializationType(5);
    }
    
    /**
     * Seven BCD bytes fill offsets 20 to 26, ending just before the quantity.
     */
    public void setUPCPLU(String number){
        byte[] numberBCD = stringToPackedBCD(number, 7);
        int i = 27 - numberBCD.length;
        if (numberBCD.length <= 7){
            for (byte b: numberBCD){
                this.message[i] = b;
                ++i;
            }
        }
    }
    
    public void setQuantity(int quantity){
        // Writes only the two low bytes to 27 and 28, so a quantity above 65535 loses its upper
        // bits; 300 gives 2C 01.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(quantity).array();
        this.message[27] = bytes[0];
        this.message[28] = bytes[1];
    }
    
    public void setPriceChange(int price){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(price).array();
        this.message[29] = bytes[0];
        this.message[30] = bytes[1];
        this.message[31] = bytes[2];
        this.message[32] = bytes[3];
    }
    
    public void setReason(int reason){
        this.message[33] = (byte) reason;
    }
    
    public void setType(int type){
        this.message[34] = (byte) type;
    }
    
    /**
     * Little-endian department code at 35 to 38.
     */
    public void setDepartmentCode(int code){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(code).array();
        this.message[35] = bytes[0];
        this.message[36] = bytes[1];
        this.message[37] = bytes[2];
        this.message[38] = bytes[3];
    }
    
    /**
     * Seven BCD bytes right-aligned to end at 45, just before the status byte at 46.
     */
    public void setCoupon(String number){
        byte[] numberBCD = stringToPackedBCD(number, 7);
        
        int i = 46 - numberBCD.length;
        if (numberBCD.length <= 7){
            for (byte b: numberBCD){
                this.message[i] = b;
                ++i;
            }
        }
        
    }
    
    public void setStatus(int type){
        this.message[46] = (byte) type;
    }
}
