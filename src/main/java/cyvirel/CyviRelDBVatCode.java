/*
 * One srt_vat_codes row, linking a numeric VAT id to the server's code string.
 */
package cyvirel;

public class CyviRelDBVatCode {
	public int n0_id;
	public String sz_srt_vat_code;
}
