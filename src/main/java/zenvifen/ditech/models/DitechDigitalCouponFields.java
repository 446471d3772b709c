package zenvifen.ditech.models;

/**
 * One emitted coupon: barcode in Codice, printed text split on "<br>".
 */
public class DitechDigitalCouponFields {

	/**
	 * Fields stay null when the coupon lacks the key.
	 */
	public String Codice;
	public String ResponseMessage;
	public String MessageHeader;
	public String Text;
	public String MessageFooter;
}
