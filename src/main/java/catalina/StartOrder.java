/*
 * Builds a 43-byte start-of-order message, type 48 and specialization 2. The constructor stamps
 * the current time, and the setters add a register mode byte and two 8-byte text fields.
 */
package catalina;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StartOrder extends Message{
    
    public StartOrder(){
        this.setMessageLength(43);
        this.setMessageType(48);
        this.setSpecializationType(2);
        this.setTimestamp();
    }
    
    public void setRegisterMode(int value){
        this.message[20] = (byte) value;
    }
    
    /**
     * Writes at most 8 default-charset bytes at 21 to 28; longer text is cut.
     */
    public void setProtocolOriginator(String value){
        int i = 21;
        int contatore = 1;
        byte[] bytes = value.getBytes();
        for(byte b: bytes){
            this.message[i] = b;
            ++i;
            if(++contatore > 8) break;
        }
    }
    
    /**
     * Same 8-byte limit at 29 to 36, ending just before the timestamp.
     */
    public void setProtocolRevision(String value){
        int i = 29;
        int contatore = 1;
        byte[] bytes = value.getBytes();
        for(byte b: bytes){
            this.message[i] = b;
            ++i;
            if(++contatore > 8) break;
        }
    }
    
    /**
     * Packs the 12-digit, minute-resolution local time into 6 BCD bytes at 37 to 42; calling it
     * again refreshes the stamp.
     */
    public void setTimestamp(){
        String pattern = "yyyyMMddHHmm";
        DateFormat df = new SimpleDateFormat(pattern);
        Date now = Calendar.getInstance().getTime();
        String nowS = df.format(now);
        
        int i = 37;
        int contatore = 1;
        byte[] bytes = stringToPackedBCD(nowS, 6);
        for(byte b: bytes){
            this.message[i] = b;
            ++i;
            if(++contatore > 6) break;
        }
    }
}
