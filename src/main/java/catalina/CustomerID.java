package catalina;

/**
 * Customer record of 31 bytes carrying a ten-byte BCD card number.
 */
public class CustomerID extends Message{
    
    public CustomerID(){
        this.setMessageLength(31);
        this.setMessageType(56);
        this.setSpecializationType(4);
    }
    
    public void setCustomerId(String numeroCarta){
        int i = 20;
        int contatore = 1;
        // Ten BCD bytes hold up to twenty digits; shorter numbers are right-aligned by the packer.
        byte[] bytes = stringToPackedBCD(numeroCarta, 10);
        for(byte b: bytes){
            this.message[i] = b;
            ++i;
            if(++contatore > 10) break;
        }
    }
    
    public void setStatus(int status){
        message[30] = (byte) status;
    }
}
