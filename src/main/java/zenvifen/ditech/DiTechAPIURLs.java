/*
 * Path suffixes for a card service: card and getPrenotazioni lookups, images, external CRM
 * sessions, fixed-value digital coupon check, uncheck and burn, coupon emission and message
 * notification.
 */
package zenvifen.ditech;

class DiTechAPIURLs	{
	 // Fidelity
	static String GET_CARD = "/card/get";
	static String GET_PRENOTAZIONI = "/card/getPrenotazioni";
	static String GET_IMAGE = "/img/get";
	static String START_EXT_SESSION = "/crm/startExtSession";
	static String END_EXT_SESSION = "/crm/endExtSession";
	
	static String CHECK_DIGITAL_COUPON_FIX_VALUE = "/couponingfixed/checkcoupon";
	static String UNCHECK_DIGITAL_COUPON_FIX_VALUE = "/couponingfixed/uncheckcoupon";
	static String BURN_DIGITAL_COUPON_FIX_VALUE = "/couponingfixed/burncoupon";
	/**
	 * Emission uses the "/couponing" prefix, unlike the three "/couponingfixed" paths above it.
	 */
	static String EMIT_DIGITAL_COUPON_FIX_VALUE = "/couponing/dcemitfull";
	
	static String POST_MESSAGE_NOTIFY = "/message/notify";
}
