/*
 * Shared codes: string result codes matched against a response's code attribute, and integer type
 * values for documents, adjustments and payments.
 */
package veldevo;

public class VeldeVoConstants {

	public static final String ERROR_SETUP_WRONG = "-95";
	public static final String ERROR_SETUP_MISSING = "-96";
	public static final String ERROR_COMMAND_NOT_PROCESSED = "-97";
	public static final String ERROR_MALFORMED_COMMAND = "-98";
	public static final String ERROR_SERVER_NOT_CONNECTED = "-99";
	/**
	 * VeldeVoAnswerParser compares each answer's code with this; a match stops its scan and sets
	 * the token request flag.
	 */
	public static final String ERROR_SRT_BLOCKCHAINERROR = "-21";
	public static final String ERROR_SRT_DAILYAMOUNTERROR = "-23";
	
	/**
	 * Values in these groups are not consecutive, so compare by name.
	 */
	public static final int DOCTYPE_SELLING = 0;
	public static final int DOCTYPE_REFUND = 1;
	public static final int DOCTYPE_VOID = 3;
	
	public static final int ADJUSTTYPE_DISCOUNTLASTSALE = 0;
	public static final int ADJUSTTYPE_DISCOUNTDEPARTMENT = 3;
	public static final int ADJUSTTYPE_UPLIFTLASTSALE = 5;
	public static final int ADJUSTTYPE_UPLIFTDEPARTMENT = 8;
	
	public static final int PAYMENTTYPE_CASH = 0;
	public static final int PAYMENTTYPE_CHEQUE = 1;
	public static final int PAYMENTTYPE_ELECTRONIC = 2;
	public static final int PAYMENTTYPE_NOTPAID = 3;
}
