/*
 * Describes a refund voucher layout; DaltaRix reads its logo flag and file name and its header,
 * body and footer line lists.
 */
package daltaRix;

public class RefundVoucherLayout {
	
	public String sz_description;
	public Boolean bl_print_logo;
	public String sz_logo_to_print;
	public VoucherLinesDetails[] js_header_lines;
	public VoucherLinesDetails[] js_body_lines;
	public VoucherLinesDetails[] js_footer_lines;
	public Boolean bl_print_barcode;
	public VoucherLinesDetails[] js_barcode_rule;
	
}
