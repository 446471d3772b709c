/*
 * Receipt footer definition scoped by company, logo, store group and store, with status, active
 * flag, audit fields and its lines held in j_footer.
 */
package peldeTra;

public class PrintReceiptFooter {
    public int n0_company_id;
    public int n0_logo_id;
    public int n0_store_group_id;
    public int n0_store_id;
    public int n0_status_id;
    public boolean bl_active;
    public String sz_descr;
    public CustomizedFooter[] j_footer;
    public String dt_created;
    public String sz_created_by;
    public String dt_updated;
    public String sz_updated_by;
    public String dt_deleted;
}
