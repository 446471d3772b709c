package catalina;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Suspend (action 1) or resume (action 2) record of 30 bytes: action and mode bytes, then the
 * running total with and without taxes, four bytes little-endian each. Type 54 is the free code
 * after EndOrder (53).
 */
public class SuspendResume extends Message{

    public SuspendResume(){
        this.setMessageLength(30);
        this.setMessageType(54);
        this.setSpecializationType(3);
    }

    public void setActionType(byte type){
        this.message[20] = type;
    }

    public void setMode(byte mode){
        this.message[21] = mode;
    }

    public void setTotalAmountWithTaxes(int value){
        putInt(22, value);
    }

    public void setTotalAmountNoTaxes(int value){
        putInt(26, value);
    }

    /**
     * Writes four little-endian bytes starting at at. 26 is the highest start that fits the
     * 30-byte record.
     */
    private void putInt(int at, int value){
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        System.arraycopy(bytes, 0, this.message, at, 4);
    }
}
