/*
 * Holds a full system.velocity_codes row plus the SQL used to search groups, soft-delete codes,
 * list code types and fetch codes for a group or a device. Each query carries :<name> placeholders
 * that the caller replaces as text; where a placeholder already sits inside quotes, the value is
 * substituted without them. Two of the queries are chosen once, at class initialization, from what
 * DBCheckColumn.checkColumn returns for a given column, so that choice holds for the rest of the
 * run.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

import zenvifen.helpers.DBCheckColumn;

public class VelocityCodesTable {
	public int n0_id;
	public int n0_company;
	public int n0_logo;
	public int n0_store_group_id;
	public int n0_store_id;
	public int n0_device_group_id;
	public int n0_device_id;
	public int n0_display_order;
	/**
	 * Held as a String here, while VelocityCode uses an int for the same column.
	 */
	public String n0_code_type;
	public String sz_code;
	public String sz_descr;
	public String sz_callback;
	public boolean bl_quantity_allowed;
	public int n0_border_color;
	public int n0_background_color;
	public String sz_image_path;
	public String dt_start_date;
	public String dt_end_date;
	public String sz_created_by;
	public String dt_created_when;
	public String sz_updated_by;
	public String dt_update_when;
	public String dt_deleted_when;

	/**
	 * Both variants list undeleted groups for the company, the logo or NULL and the store or NULL
	 * that have at least one entry in velocity_code_group_def and whose type is not mapped to
	 * END_SALES_ITEMS. With n0_order_group reported they sort by it first; otherwise they sort
	 * only by description, descending.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String querySearch = DBCheckColumn.checkColumn("system", "velocity_code_group_descr", "n0_order_group") ?
		"SELECT n0_id, sz_default_descr as sz_descr,sz_image_path as sz_icon from system.velocity_code_group_descr where  " +
			"n0_code_type NOT IN (SELECT n0_code_type FROM system.vcode_type_command WHERE sz_code_type IN ('END_SALES_ITEMS')) AND  " +
			"n0_company_id= :<company> and (n0_logo_id = :<logo> or n0_logo_id is null) and " +
			"(n0_store_id = :<store> or n0_store_id is  null) and dt_deleted IS NULL and n0_id in(select n0_vcode_group_descr_id from  " +
			"system.velocity_code_group_def) ORDER BY n0_order_group ASC , sz_default_descr DESC " :
		"SELECT n0_id, sz_default_descr as sz_descr,sz_image_path as sz_icon from system.velocity_code_group_descr where  " +
			"n0_code_type NOT IN (SELECT n0_code_type FROM system.vcode_type_command WHERE sz_code_type IN ('END_SALES_ITEMS')) AND  " +
			"n0_company_id= :<company> and (n0_logo_id = :<logo> or n0_logo_id is null) and " +
			"(n0_store_id = :<store> or n0_store_id is  null) and dt_deleted IS NULL and n0_id in(select n0_vcode_group_descr_id from  " +
			"system.velocity_code_group_def) ORDER BY sz_default_descr DESC ";

	/**
	 * Soft delete: the row stays, and only its deleted and updated stamps and the updating user
	 * are set; ':<userId>' is already quoted.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryDelete = "UPDATE system.velocity_codes " +
			" SET dt_deleted_when = now(), dt_updated_when = now(),  sz_updated_by = ':<userId>'" +
			" WHERE n0_id = " + ":<code>";

	/**
	 * Lists code-type ids with their descriptions in :<language>; descr is NULL where no message
	 * exists.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryGetVelCodeTypes =
			"SELECT n0_id AS id, " +
					"(SELECT sz_message FROM system.msg WHERE system.msg.n0_id = system.descr.n0_msg_id AND n0_language = :<language>)" +
					" AS descr " +
					"FROM system.descr " +
					"WHERE sz_table_name='velocity_codes' AND sz_field_name = 'n0_code_type'";

	/**
	 * Despite its name it returns the highest display order for the device, and NULL when the
	 * device has no codes.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryGetMaxVelCodeId =
			"SELECT MAX(n0_display_order) FROM system.velocity_codes WHERE n0_device_id = :<deviceId>";

	/**
	 * Reads the same table as queryGetCallbackFromCodeType; both match one sz_code_type exactly.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryGetN0CodeType =
			"SELECT n0_code_type FROM system.vcode_type_command WHERE sz_code_type = ':<szCodeType>'";

	@Expose(serialize = false, deserialize = false)
	public static String queryGetCallbackFromCodeType =
			"SELECT sz_callback FROM system.vcode_type_command WHERE sz_code_type = ':<szCodeType>'";

	/**
	 * The n0_order variant joins the group definition and sorts by its n0_order first; the other
	 * variant filters with a subquery and sorts by display order and then name. In both, a code is
	 * current when now lies between its start and end, or when its start has passed and its end is
	 * NULL. A NULL start date matches neither case, so that code is left out.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryGetVelCodesAsRestItems =
			DBCheckColumn.checkColumn("system", "velocity_code_group_def", "n0_order") ?
					"SELECT vc.n0_id as n0_item_id, vc.sz_descr as sz_short_descr , vc.sz_image_path as sz_image," +
							" vc.n0_sell_by_qty as n0_sell_by_qty,  vc.bl_ask_quantity AS \"ForceAskQuantity\", " +
							" (CASE WHEN vc.n0_code_type = 2 THEN CONCAT('D',vc.sz_code)" +
							"   ELSE vc.sz_code END) as sz_item_code from system.velocity_codes as vc" +
							"   inner join system.velocity_code_group_def as gd ON vc.n0_id = gd.n0_velocity_code_id " +
							"AND gd.n0_vcode_group_descr_id =:<vCodeGroup> and dt_deleted IS NULL where " +
							" vc.n0_company = :<company> and " +
							" (vc.n0_logo = :<logo> or vc.n0_logo is null) and " +
							" (vc.n0_store_id = :<store> or vc.n0_store_id is  null) and vc.dt_deleted_when IS NULL and " +
							"((now() between dt_start_date and dt_end_date) OR " +
							"(now() > dt_start_date and dt_end_date IS NULL)) " +
							"ORDER BY gd.n0_order ASC, n0_display_order ASC, sz_short_descr ASC " :
					"SELECT vc.n0_id as n0_item_id, vc.sz_descr as sz_short_descr , vc.sz_image_path as sz_image," +
							" vc.n0_sell_by_qty as n0_sell_by_qty,  vc.bl_ask_quantity AS \"ForceAskQuantity\", " +
							" (CASE WHEN vc.n0_code_type = 2 THEN CONCAT('D',vc.sz_code)" +
							"   ELSE vc.sz_code END) as sz_item_code from system.velocity_codes as vc" +
							" where " +
							" vc.n0_company = :<company> and " +
							" (vc.n0_logo = :<logo> or vc.n0_logo is null) and " +
							" (vc.n0_store_id = :<store> or vc.n0_store_id is  null) and vc.dt_deleted_when IS NULL and " +
							"((now() between dt_start_date and dt_end_date) OR " +
							"(now() > dt_start_date and dt_end_date IS NULL)) and  " +
							" vc.n0_id in (select n0_velocity_code_id from" +
							" system.velocity_code_group_def where n0_vcode_group_descr_id = :<vCodeGroup> and dt_deleted IS NULL) " +
							"ORDER BY n0_display_order ASC, sz_short_descr ASC ";

	/**
	 * Unlike the query above, NULL start and end dates are replaced by fixed distant bounds, so
	 * codes without dates are not excluded by the date test.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryGetVelCodes = "SELECT * FROM system.velocity_codes v " +
			"WHERE n0_company = :<company> AND n0_logo = :<logo> AND n0_store_group_id IS NULL AND " +
			"(n0_store_id IN (:<store>, :<lkstore>) OR n0_store_id IS NULL) AND n0_device_group_id IS NULL AND " +
			"(n0_device_id IN (:<deviceid>, 0) OR n0_device_id IS NULL) AND COALESCE(dt_start_date,'2001-01-01') <= now() AND " +
			"COALESCE(dt_end_date, '2099-12-12') >= now() AND dt_deleted_when IS NULL ORDER BY n0_display_order";
}
