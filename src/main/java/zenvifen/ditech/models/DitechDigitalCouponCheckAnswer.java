package zenvifen.ditech.models;

/**
 * Check/uncheck answer (members of the XML-RPC reply struct): ReturnCode "0" ok, "1" refused.
 */
public class DitechDigitalCouponCheckAnswer {

	/**
	 * Set by name through reflection. Members absent from the struct stay null.
	 */
	public String ReturnCode;
	public String PosMessage;
	public String CouponCode;
	public String PromoCode;
}
