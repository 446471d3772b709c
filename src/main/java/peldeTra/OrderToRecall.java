/*
 * Maps one suspended order for a recall list: two message texts plus the order's timestamp and
 * number.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

/** descr and label for a suspended order */
public class OrderToRecall {
    String descr;
    String label;
    String dt_time_stamp_st;
    String sz_cpn_ord_no;

    /**
     * The DDDD, BBBB, LLLL and PPPP tokens must be replaced before running. The query keeps
     * suspended rows whose order number is not blank and never appears in a row with bl_suspended
     * = 0, limited to the PPPP list and ordered by time.
     */
    @Expose (serialize = false, deserialize = false)
    public static String query =
        "SELECT " +
            "(SELECT sz_message FROM system.msg WHERE n0_id = DDDD AND n0_language = LLLL ) AS descr, " +
            "(SELECT sz_message FROM system.msg where n0_id = BBBB AND n0_language = LLLL ) AS label, " +
            "dt_time_stamp_st, " +
            "sz_cpn_ord_no " +
        " FROM rdb_log" +
        " WHERE bl_suspended = 1 AND sz_cpn_ord_no > ' '" +
        " AND sz_cpn_ord_no NOT IN (select sz_cpn_ord_no FROM rdb_log WHERE bl_suspended = 0 AND sz_cpn_ord_no > ' ')" +
        " AND sz_cpn_ord_no IN PPPP" +
        " ORDER BY dt_time_stamp_st";
}
