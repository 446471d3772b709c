/*
 * Holds one VAT rate row and the two SQL texts that load it. Column aliases such as sz_tax_code AS
 * n0_tax_code and n0_vat_percentage AS n3_vat_percentage line results up with the field names.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class VatTaxRates {

    public int n0_id;
    public int n0_tax_code;

    public String sz_descr;
    public int n3_vat_percentage;
    public boolean bl_vatrates_exempt;

    public int sz_host_vat_code;
    public int n0_rt_department_id;
    /**
     * COALESCE gives the system.msg text for :<language>, or sz_default_descr when none exists.
     * sz_host_vat_code is always returned as null.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query =
            "SELECT " +
                    " n0_id, sz_tax_code AS n0_tax_code, COALESCE (" +
                    " (SELECT sz_message FROM system.msg WHERE system.msg.n0_id = n0_msg_id AND n0_language = :<language>)," +
                    " sz_default_descr) " +
                    " AS sz_descr, n0_vat_percentage AS n3_vat_percentage, bl_vatrates_exempt, null as sz_host_vat_code, n0_rt_department_id" +
                    " FROM elvispos.vat_tax_rates WHERE bl_active = true AND n0_company_id = :<company> " +
                    "AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL)" +
                    " ORDER BY n0_tax_code";
    /**
     * Returns every active rate with no company, logo or language filter, using the plain default
     * description.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query4Elvisdc =
            "SELECT " +
                    " n0_id, " +
                    "sz_tax_code AS n0_tax_code, " +
                    "sz_default_descr AS sz_descr, " +
                    "n0_vat_percentage AS n3_vat_percentage, " +
                    "bl_vatrates_exempt, " +
                    "null as sz_host_vat_code, " +
                    "n0_rt_department_id" +
                    " FROM elvispos.vat_tax_rates" +
                    " WHERE bl_active = true";
}
