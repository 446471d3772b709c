/*
 * Builds a 27-byte message of type 53 and specialization 4, with an action type byte at 20 and a
 * timestamp written once at construction.
 */
package catalina;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EndOrder extends Message{
    
    public EndOrder(){
        this.setMessageLength(27);
        this.setMessageType(53);
        this.setSpecializationType(4);
        this.setTimestamp();
    }
    
    public void setActionType(int type){
        this.message[20] = (byte) type;
    }
    
    /**
     * Formats local time as 12 digits, year down to minute, and packs them into 6 BCD bytes at
     * offsets 21 to 26, the last bytes of the message.
     */
    private void setTimestamp(){
        String pattern = "yyyyMMddHHmm";
        DateFormat df = new SimpleDateFormat(pattern);
        Date now = Calendar.getInstance().getTime();
        String nowS = df.format(now);
        
        int i = 21;
        int contatore = 1;
        byte[] bytes = stringToPackedBCD(nowS, 6);
        for(byte b: bytes){
            this.message[i] = b;
            ++i;
            if(++contatore > 6) break;
        }
    }
}
