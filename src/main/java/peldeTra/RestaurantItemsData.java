/*
 * Holds one restaurant item row plus the SQL text templates that load, search, deactivate and
 * reorder items and place them in menus. Each template carries :<name> placeholders that are
 * replaced as text before the query runs. Where a placeholder sits inside single quotes, the
 * substituted value becomes part of a string literal. Where a placeholder stands for a column or
 * table suffix, the substituted value becomes part of the SQL itself. Several templates are
 * incomplete on their own, such as querySearchForAdd, which takes one of the filter fragments
 * appended after it.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

import zenvifen.helpers.DBCheckColumn;

public class RestaurantItemsData {
	public int n0_item_id;
	public int n0_company_id;
	public int n0_logo_id;
	public int n0_store_id;
	public int n0_sequence;
	public String sz_item_code;
	public String sz_image;
	public String sz_background;
	public String sz_color;
	public boolean bl_active;
	public String sz_short_descr;
	/**
	 * Filled by a correlated subquery that reads n0_price from barcode_price_new where the barcode
	 * equals sz_item_code; LIMIT 1 makes it take at most one match.
	 */
	public int n0_price_from_barcode_price;
	public int n0_kitchen_id;
	public int n0_category;
	public int n0_sell_by_qty;
	public boolean ForceAskQuantity;
	public AdditionalItemInfo j_add_info;

	private static DBCheckColumn dbcheckColumn = new DBCheckColumn();

	/**
	 * Evaluated once, when the class initializes: it becomes " n0_category, " if restaurant.items
	 * has that column and an empty string otherwise.
	 */
	static String category = (DBCheckColumn.checkColumn("restaurant", "items", "n0_category") ? " n0_category, " : "");

	/**
	 * The :<n0ItemCode> placeholder sits directly before n0_company_id, so a non-empty value must
	 * end with a comma (for example " n0_item_id,"). A null logo or store on an item matches every
	 * logo or store.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String query = "SELECT:<n0ItemCode> n0_company_id,  n0_logo_id, n0_store_id, n0_sequence, sz_item_code, sz_image, sz_background, sz_color, bl_active, sz_short_descr, (SELECT n0_price FROM elvispos.barcode_price_new WHERE  sz_barcode = sz_item_code LIMIT 1) AS n0_price_from_barcode_price, n0_kitchen_id FROM restaurant.items WHERE n0_company_id = :<company> AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL) AND (n0_store_id = :<store> OR n0_store_id IS NULL) ORDER BY sz_short_descr";

	@Expose(serialize = false, deserialize = false)
	public static String queryAddInfo = "SELECT j_meta_data FROM elvispos.barcode_price_details WHERE n0_company_id = :<company> AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL) AND (n0_store_id = :<store> OR n0_store_id IS NULL) AND sz_code = ':<code>' AND bl_active = TRUE";

	/**
	 * :<newSuffix> picks the table variant and :<menuCode> names the menu_def column joined to
	 * menu_descr.n0_id, which gives n0_cnt, the number of entries per menu. :<store> has no
	 * operator before it, so the substituted text must hold one, such as "= 5" or "IS NULL". The
	 * ILIKE ':<code>%' filter is a case-insensitive prefix match.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryMenu = "SELECT sz_descr,  (select count(*) from restaurant.menu_def:<newSuffix> where restaurant.menu_def:<newSuffix>.:<menuCode> = restaurant.menu_descr:<newSuffix>.n0_id) as n0_cnt,  n0_id  FROM restaurant.menu_descr:<newSuffix> WHERE n0_company_id = :<company> AND n0_logo_id = :<logo> AND (n0_store_id :<store> )  AND (sz_descr ILIKE ':<code>%' ) order by sz_descr";

	/**
	 * Returns only items listed in menu_def under menu :<menu> whose description starts with
	 * :<code>, ordered by n0_sequence.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String querySearch = "SELECT n0_item_id,  n0_company_id,  n0_logo_id, n0_store_id, n0_sequence, sz_item_code, sz_image, sz_background, sz_color, bl_active, sz_short_descr, (SELECT n0_price FROM elvispos.barcode_price_new WHERE  sz_barcode = sz_item_code LIMIT 1) AS n0_price_from_barcode_price FROM restaurant.items WHERE n0_company_id = :<company> AND n0_logo_id = :<logo> AND n0_item_id IN (select n0_item_id from restaurant.menu_def where n0_id = :<menu>) AND (sz_short_descr ILIKE ':<code>%' ) ORDER BY n0_sequence";

	/**
	 * Deactivates the item instead of deleting the row.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryDelete = "UPDATE restaurant.items  SET bl_active = false  WHERE n0_item_id = :<itemid>";

	/**
	 * Ends at its WHERE clause, so searchByDescr or searchByCode can be appended as an extra AND
	 * condition. It has no ORDER BY.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String querySearchForAdd = "SELECT n0_item_id,  n0_company_id,  n0_logo_id, n0_store_id, n0_sequence, sz_item_code, sz_image, sz_background, sz_color, bl_active, sz_short_descr, (SELECT n0_price FROM elvispos.barcode_price_new WHERE  sz_barcode = sz_item_code LIMIT 1) AS n0_price_from_barcode_price FROM restaurant.items WHERE n0_company_id = :<company> AND n0_logo_id = :<logo>";

	@Expose(serialize = false, deserialize = false)
	public static String searchByDescr = " AND (sz_short_descr ILIKE ':<datum>%' )";

	@Expose(serialize = false, deserialize = false)
	public static String searchByCode = " AND (sz_item_code ILIKE ':<datum>%' )";

	/**
	 * Both the column names (:<item>, :<menuCode>) and the compared values are placeholders; any
	 * returned n0_surr_key means the item is already in that menu.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryItemPresentInsideMenu = "SELECT n0_surr_key FROM restaurant.menu_def:<newSuffix> WHERE :<item> = :<itemId> AND :<menuCode> = :<menuId>";

	@Expose(serialize = false, deserialize = false)
	public static String queryHowManyInsideMenu = "SELECT COUNT(*) FROM restaurant.menu_def:<newSuffix> WHERE n0_id = :<menuId>";

	@Expose(serialize = false, deserialize = false)
	public static String queryInsertIntoMenu = "INSERT INTO restaurant.menu_def:<newSuffix> (:<menuCode>,:<item>) VALUES (:<menuId>, :<itemId>)";

	/**
	 * :<item> supplies the key column name, so the same text can target the item by id or by
	 * another column.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryUpdateItemPosition = "UPDATE restaurant.items  SET n0_sequence = :<newSeq> WHERE :<item> = :<itemId>";

}
