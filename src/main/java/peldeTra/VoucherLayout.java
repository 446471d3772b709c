/*
 * Maps a system.voucher_layout row read by id: the logo and barcode flags, the logo to print, and
 * the header, body, footer and barcode-rule lines, held as VoucherLinesDetails arrays built from
 * the js_ columns.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class VoucherLayout {

    public boolean bl_print_logo;
    public String sz_logo_to_print;
    public VoucherLinesDetails[] js_header_lines;
    public VoucherLinesDetails[] js_body_lines;
    public VoucherLinesDetails[] js_footer_lines;
    public boolean bl_print_barcode;
    public VoucherLinesDetails[] js_barcode_rule;

    @Expose(serialize = false, deserialize = false)
    public static String queryGetLayout =
            "SELECT bl_print_logo, sz_logo_to_print, js_header_lines, js_body_lines, js_footer_lines, bl_print_barcode, js_barcode_rule " +
                    "FROM system.voucher_layout " +
                    "WHERE n0_id = :<layoutId>";
}
