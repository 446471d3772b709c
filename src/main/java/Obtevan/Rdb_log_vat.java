/*
 * Serializable record whose every field is a String with no initializer, so each starts null; the
 * sold amount, VAT amount and percentage are all text.
 */
package Obtevan;

import java.io.Serializable;

public class Rdb_log_vat implements Serializable
{
	public String DT_TIME_STAMP;
	public String N0_OPERATOR_NO;
	public String N0_TERMINAL_NO;
	public String N0_XACT_NO;
	public String N0_SEQUENCE_NO;
	public String N0_UNIQUE_STR_NO;
	public String DT_PERIOD_NO;
	public String N0_COMPANY_LOGO_ID;
	public String N0_TAX_CODE;
	public String N2_SOLD_AMOUNT;
	public String N2_VAT_AMOUNT;
	public String N3_VAT_PERCENTAGE;
}
