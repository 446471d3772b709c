package zenvifen;

/**
 * Holds login fields as public strings, with mode defaulting to production.
 */
public class LoginData {

	public LoginData() {
	}

	public String operator;
	public String operator_pw;
	public String mode = "production";
	public String deviceId;
	public String storeId;
	public String deviceType;
}
