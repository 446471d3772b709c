/*
 * Macro definition scoped by company, logo and store, loaded by its id through the query below.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class ElvisMacros {

    public int n0_id;
    public int n0_company_id;
    public int n0_logo_id;
    public int n0_store_id;
    public String sz_macro_for_app;
    public String sz_descr;
    public String sz_macro_type;
    public String sz_macro_cmd;
    public String dt_deleted_when;

    /**
     * Filters only on n0_id, so a macro with dt_deleted_when set is still returned; that column is
     * selected so the caller can check it.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query_macros = "SELECT " +
            " n0_id, " +
            "n0_company_id, " +
            "n0_logo_id, " +
            "n0_store_id, " +
            "sz_macro_for_app, " +
            "sz_descr, " +
            "sz_macro_type, " +
            "sz_macro_cmd, " +
            "dt_deleted_when " +
            "FROM system.elvis_macros " +
            "WHERE n0_id = :<macros_id>";


}
