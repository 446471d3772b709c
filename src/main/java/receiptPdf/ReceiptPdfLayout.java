/*
 * Holds a PDF receipt layout: receipt and logo names, lists of styled lines for the header,
 * salutation, footer and loyalty sections, and an active flag.
 */
package receiptPdf;

import com.google.gson.annotations.Expose;

public class ReceiptPdfLayout {

	public String sz_receipt_name;
	public String sz_logo_name;
	public ReceiptPdfLines[] j_header;
	public ReceiptPdfLines[] j_salutation;
	public ReceiptPdfLines[] j_footer;
	public ReceiptPdfLines[] j_loyalty;
	public boolean bl_active;
	@Expose(serialize = false, deserialize = false)
	public static String queryGetLayout = "SELECT sz_layout_name, sz_receipt_name, sz_logo_name, j_header, j_footer,"
			+ "\tj_salutation, j_loyalty FROM system.receipt_pdf_layout WHERE n0_id = :<layoutId>";
	
}
