/*
 * Holds one menu with its items, plus two queries. queryNew lists the menus assigned to the device
 * groups that contain :<deviceId>, in display order. It returns NULL for itemsArray, so items come
 * from queryItemsArray_new, run with each menu's id.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

import zenvifen.helpers.DBCheckColumn;

public class RestaurantMenu {
	public int n0_id;
	public String sz_descr;
	public String sz_icon;
	public int n0_cnt;

	public RestaurantItemsData[] itemsArray;

	private static DBCheckColumn dbcheckColumn = new DBCheckColumn();

	@Expose(serialize = false, deserialize = false)
	public static String queryNew = "SELECT n0_menu_id AS n0_id, (SELECT sz_descr FROM restaurant.menu_descr_new WHERE n0_id = n0_menu_id) AS sz_descr, sz_icon, NULL as itemsArray  FROM restaurant.assign_menu_to_device_group WHERE n0_device_group_id IN (SELECT n0_group_id FROM system.devices_group_def WHERE n0_device_id = :<deviceId> ) ORDER BY n0_display_order";

	/**
	 * DISTINCT ON (sz_item_code) with ORDER BY sz_item_code, n0_display_order keeps, for each
	 * code, the row with the lowest display order. Results are sorted by code. The price comes
	 * from get_article_price, and the image name is the code plus ".jpg" (for example "A12"
	 * becomes "A12.jpg").
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryItemsArray_new = "SELECT DISTINCT ON (sz_item_code) r.sz_item_code, 0 AS n0_company_id, 0 AS n0_logo_id, 0 AS n0_store_id, n0_display_order AS n0_sequence, CONCAT(r.sz_item_code, '.jpg') AS sz_image, '0' as sz_background, '0' as sz_color, bl_active, (SELECT n0_category FROM restaurant.items_new ri WHERE ri.sz_item_code = r.sz_item_code) AS n0_category, (SELECT sz_short_descr FROM restaurant.items_new ri WHERE ri.sz_item_code = r.sz_item_code ) AS sz_short_descr, (SELECT * FROM elvispos.get_article_price(:<company>, :<logo>, :<store>, null, null, null, null, null, r.sz_item_code)) as n0_price_from_barcode_price, (SELECT n0_kitchen_id FROM restaurant.items_new ri WHERE ri.sz_item_code = r.sz_item_code ) AS n0_kitchen_id FROM restaurant.assign_item_to_menu r WHERE n0_menu_id = :<menu> AND bl_active = true  ORDER BY sz_item_code, n0_display_order ASC ";

}
