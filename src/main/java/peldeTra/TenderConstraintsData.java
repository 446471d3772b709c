/*
 * Holds a tender constraint row that ties an item code and code type to a tender number and an
 * action. query lists constraints, treating a null logo or store as a match for any value.
 * queryGetConstraint looks up the tender and action for one item.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class TenderConstraintsData {
	public int n0_company_id;
	public int n0_logo_id;
	public int n0_store_id;
	public String sz_code_type;
	public String sz_code;
	public int n0_tender_no;
	public String sz_action;

	@Expose(serialize = false, deserialize = false)
	public static String query = "SELECT n0_company_id,  n0_logo_id, n0_store_id, sz_code_type, sz_code, n0_tender_no, sz_action FROM system.tender_constraints WHERE n0_company_id = :<company> AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL) AND (n0_store_id = :<store> OR n0_store_id IS NULL) ORDER BY sz_code";

	/**
	 * Type and code are placed inside quotes and compared as text. The logo must match exactly,
	 * while a null store matches any store, so a store-specific row and a store-wide row can both
	 * be returned.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryGetConstraint = 
	        "SELECT n0_tender_no, sz_action FROM system.tender_constraints WHERE " +
	        "sz_code_type  = ':<itemType>' AND " +
	        "sz_code       = ':<itemCode>' AND " +
	        "n0_company_id = :<company>\t  AND " +
	        "n0_logo_id    = :<logo>       AND " +
	        "( n0_store_id   = :<store> OR  n0_store_id is null)";

}
