/*
 * Wraps a raw token string and reads fixed-position fields from it: serial number from characters
 * 0 to 10, Z number from 32 to 35, document number from 36 to 39, and daily amount from 40 onward.
 */
package zalsara;

public class CyviRelResponseToken extends CyviRelResponse {

	private String token;

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getSerialNumber(){
		if(token != null){
			return token.substring(0, 11);
		}else{
			return "";
		}
	}
	public int getZNumber(){
		if(token != null){
			// A null token gives 0; a token shorter than the range throws
			// StringIndexOutOfBoundsException, and a range that is not a parsable integer throws
			// NumberFormatException.
			return Integer.parseInt(token.substring(32, 36));
		}else{
			return 0;
		}
	}
	public int getDocumentNumber(){
		if(token != null){
			return Integer.parseInt(token.substring(36, 40));
		}else{
			return 0;
		}
	}	
	public int getDailyAmount(){
		if(token != null){
			return Integer.parseInt(token.substring(40));
		}else{
			return 0;
		}
	}	
}
