/*
 * Holds an id and description pair, plus the SQL texts that produce such pairs for selection
 * lists. Each query aliases its key column as id and its text column as descr, which matches the
 * two fields. The group_descr queries differ only in their n0_type filter and extra conditions.
 * The _like variants add a case-insensitive prefix match on a substituted token.
 */
package zenvifen;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

//@formatter:off
public class TmpData implements Serializable {

	public String id;
	public String descr;
	// Customer Promo
	// Basket ----------------------------------------------------------------------------
	@Expose(serialize=false, deserialize=false)
	 public static String query_promo_basket_like = "SELECT n0_id AS id , sz_descr AS descr " 
      		+ " FROM promodef.group_descr " 
        	+ "WHERE n0_type = 2 " 
        	+ "AND n0_company_id = :<company> "
			+ "AND n0_logo_id = :<logo>:<store_condition> "
        	+ "AND cast(sz_descr as TEXT) ILIKE ':<basket>%'";

	// Group -----------------------------------------------------------------------------
	@Expose(serialize=false, deserialize=false)
	 public static String query_promo_group_like = "SELECT n0_id AS id, sz_descr AS descr "
	        + "FROM promodef.group_descr "
			+ "WHERE n0_type = 0 AND "
			+ "n0_company_id = :<company> AND "
			+ "n0_logo_id = :<logo>:<store_condition> AND "
			+ "cast(sz_descr as TEXT) ILIKE " + "':<group>%'";

	// Function Group Id -----------------------------------------------------------------
	@Expose(serialize=false, deserialize=false)
	 public static String query_func_group = "SELECT n0_group_id AS id,"
			+ "sz_fgroup_descr AS descr FROM system.function_groups";

	/**
	 * Filters function groups by the system.msg text linked through n0_msg_id in language LLLL.
	 * The returned descr, however, is sz_fgroup_descr, so the matched text and the shown text can
	 * differ.
	 */
	@Expose(serialize=false, deserialize=false)
	 public static String query_func_group_like = "SELECT n0_group_id AS id," 
			+ "sz_fgroup_descr AS descr FROM system.function_groups " 
			+ " WHERE (SELECT sz_message FROM system.msg WHERE system.function_groups.n0_msg_id =  system.msg.n0_id AND n0_language = LLLL) ILIKE 'NNNN%'";


	// Store Id --------------------------------------------------------------------------
	@Expose(serialize=false, deserialize=false)
	 public static String query_store_list = "SELECT n0_store_id AS id," 
			+ "sz_description AS descr FROM system.store ";

	@Expose(serialize=false, deserialize=false)
	 public static String query_store_group = "SELECT n0_id AS id, sz_descr AS descr " 
			+ "FROM system.store_group_descr ";

	// Group Definition ------------------------------------------------------------------
	@Expose(serialize=false, deserialize=false)
	 public static String query_group_definition = "SELECT n0_id AS id," 
			+ "sz_descr AS descr FROM promodef.group_descr WHERE n0_type = TTTT";


	/**
	 * query_item_group, query_deptgroup and query_baskets return the same columns as
	 * query_group_definition. They fix n0_type at 0, 1 and 2 respectively and apply no company or
	 * logo filter.
	 */
	@Expose(serialize=false, deserialize=false)
	public static String query_item_group = "SELECT n0_id AS id,"
			+ "sz_descr AS descr FROM promodef.group_descr WHERE n0_type=0";

	@Expose(serialize=false, deserialize=false)
	public static String query_deptgroup = "SELECT n0_id AS id,"
			+ "sz_descr AS descr FROM promodef.group_descr WHERE n0_type=1";

	@Expose(serialize=false, deserialize=false)
	public static String query_baskets = "SELECT n0_id AS id,"
			+ "sz_descr AS descr FROM promodef.group_descr WHERE n0_type=2";

	/**
	 * Here the LLLL token is compared with n0_logo_id rather than with a language, and only rows
	 * with n0_level = 0 are returned.
	 */
	@Expose(serialize=false, deserialize=false)
	public static String query_department = "SELECT n0_dept_id AS id,"
			+ "sz_descr AS descr FROM elvis_department WHERE n0_level=0 and n0_logo_id = LLLL";

	@Expose(serialize=false, deserialize=false)
	public static String query_functions = "SELECT ";

	/**
	 * Lists only menus whose dt_deleted_when is null.
	 */
	@Expose(serialize=false, deserialize=false)
	public static String query_restaurant_menu = "SELECT n0_id AS id, sz_descr AS descr "
			+ " FROM restaurant.menu_descr "
			+ " WHERE  dt_deleted_when IS NULL ";

	/**
	 * Lists only lunchrooms that have an n0_sequence.
	 */
	@Expose(serialize=false, deserialize=false)
	public static String query_lunchroom_descr = "SELECT n0_id AS id, sz_descr AS descr "
			+ " FROM restaurant.lunchroom_descr "
			+ " WHERE n0_sequence IS NOT NULL ";
}
