/*
 * Row type for a tender balance report, paired with the SQL that produces it. The query sums
 * tender amounts per period, tender, description and transaction type, excluding suspended,
 * voided, void-previous and refund transactions and keeping transaction types 0 to 4. The public
 * fields share their names with the query's column aliases.
 */
package reports;

import com.google.gson.annotations.Expose;

public class RepTenderBalance {

	public int xact_type;
	public int n0_tender_no;
	public String descr;
	public int n0_amount;
	public String sz_period_no;

	/**
	 * Each ":<name>" placeholder follows its column with no comparison operator, so the text that
	 * replaces it must supply both operator and value, for example "= 5" or "IN (1, 2)".
	 */
	@Expose (serialize = false, deserialize = false)
	public static String query = " SELECT DISTINCT n0_trans_type AS xact_type, n0_tender_no, tender.sz_description as descr, SUM(n2_amount) AS n0_amount, header.dt_period_no AS sz_period_no "
			+ "FROM rdb_log AS header "
			+ "INNER JOIN rdb_log_tender AS tender ON (tender.n0_xact_no=header.n0_xact_no AND tender.n0_terminal_no=header.n0_terminal_no AND tender.n0_operator_no=header.n0_operator_no AND tender.dt_time_stamp = header.dt_time_stamp_st) "
			+ "INNER JOIN system.store as store ON (header.n0_unique_str_no = store.n0_store_id) "
			+ "INNER JOIN system.logos as logo ON (store.n0_logo_id = logo.n0_logo_id) "
			+ "WHERE header.n0_operator_no   :<operator> "
			+ "AND header.n0_unique_str_no :<store> "
			+ "AND header.dt_period_no :<period> "
			+ "AND store.n0_logo_id :<logo> "
			+ "AND logo.n0_company_id :<company> "
			+ "AND header.bl_suspended = 0 "
			+ "AND header.bl_voided = 0 "
			+ "AND header.bl_void_prev = 0 "
			+ "AND header.bl_refund = 0 "
			+ "AND header.n0_trans_type between 0 AND 4 "
			+ "GROUP BY header.dt_period_no, n0_tender_no, descr, header.n0_trans_type "
			+ "ORDER BY n0_tender_no";			
			
}
