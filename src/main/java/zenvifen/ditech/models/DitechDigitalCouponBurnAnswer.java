package zenvifen.ditech.models;

/**
 * Burn answer (members of the XML-RPC reply struct): ReturnCode "0" burned, "1" refused.
 */
public class DitechDigitalCouponBurnAnswer {

	/**
	 * Set by name through reflection, so fields must stay public Strings.
	 */
	public String ReturnCode;
	public String PosMessage;
	public String CouponCode;
}
