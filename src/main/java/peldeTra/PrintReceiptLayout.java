/*
 * Receipt layout settings for one scope and transaction type, valid between dt_valid_from and
 * dt_valid_to. It refers to the header and footer definitions and logo files by numeric id. It
 * carries flags for what to print, such as the VAT summary, item code, voucher code, first item
 * description and manual weight message, plus a compressed layout and an ordering criterium.
 */
package peldeTra;

public class PrintReceiptLayout {
   public int n0_company_id;
   public int n0_logo_id;
   public int n0_store_group_id;
   public int n0_store_id;
   public int n0_status_id;
   public boolean bl_active;
   public String sz_descr;
   public int n0_xact_type;
   public String dt_valid_from;
   public String dt_valid_to;
   public int n0_receipt_header;
   public int n0_receipt_footer;
   public int n0_logo_file_id;
   public int n0_footer_logo_id;
   public String sz_vatexempt_identifier;
   public boolean bl_print_manual_weight_id;
   public String sz_manual_weight_msg;
   public boolean bl_print_vat_summary;
   public boolean bl_print_first_item_descr;
   public boolean bl_print_item_code;
   public boolean bl_compressed_layout;
   public String sz_order_by_criterium;
   public boolean bl_print_voucher_code;
   public String dt_created;
   public String sz_created_by;
   public String dt_updated;
   public String sz_updated_by;
   public String dt_deleted;

}
