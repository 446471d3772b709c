/*
 * Builds a 62-byte coupon message, type 59 and specialization 5. Its body carries a packed BCD
 * code, a little-endian redeemed value and three one-byte fields for acceptance flags, item type
 * flags and status.
 */
package catalina;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CouponData extends Message{
    
    public CouponData(){
        this.setMessageLength(62);
        this.setMessageType(59);
        this.setSpecializationType(5);
    }
    
    /**
     * Packs the code into 7 BCD bytes, right-aligned at offsets 48 to 54 so that the last byte
     * sits just before the redeemed value.
     */
    public void setUPCPLUGS1(String number){
        byte[] numberBCD = stringToPackedBCD(number, 7);
        int i = 55 - numberBCD.length;
        if (numberBCD.length <= 35){
            for (byte b: numberBCD){
                message[i] = b;
                ++i;
            }
        }
    }
    
    public void setRedeemedValue(int value){
        // Little-endian at 55 to 58: 500 is written as F4 01 00 00.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        message[55] = bytes[0];
        message[56] = bytes[1];
        message[57] = bytes[2];
        message[58] = bytes[3];
    }
    
    public void setAcceptanceFlags(int flags){
        message[59] = (byte) flags;
    }
    
    public void setItemTypeFlags(int flags){
        message[60] = (byte) flags;
    }
    
    public void setStatus(int status){
        message[61] = (byte) status;
    }
}
