/*
 * Returns len-1 decimal digits of a random UUID's low bits, skipping the first character.
 */
package zenvifen;

import java.math.BigInteger;
import java.util.UUID;

public class GetRandomToken {
    
    public  String exec(int len){
        return BigInteger.valueOf(UUID.randomUUID().getLeastSignificantBits()).toString(10).substring(1,len);    
    }    
    
}
