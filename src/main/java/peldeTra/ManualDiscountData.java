/*
 * Maps the manual discount limits for each discount type, read by the query below, which skips
 * deleted rows and accepts logo and store values that match or are null.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

/** GSON mapping manual_disc_limits from system schema */
@Deprecated
public class ManualDiscountData {
    public int n0_disc_type;
    public int n0_max_allowance;
    public int n0_max_perc_off;

    @Expose(serialize = false, deserialize = false)
    public static String queryGetManDisc =
        "SELECT n0_disc_type, n0_max_allowance, n0_max_perc_off " +
            "FROM system.manual_disc_limits " +
            "WHERE n0_company_id = :<company_id> " +
            "AND (n0_logo_id = :<logo_id> or n0_logo_id IS NULL) " +
            "AND (n0_store_id = :<store_id> or n0_store_id IS NULL) " +
            "AND dt_deleted_when IS NULL";
}
