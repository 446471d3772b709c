/*
 * Loads velocity-code groups with their items in one round trip. getByGroupTypes fills the
 * placeholders of a PostgreSQL query that aggregates each group and its ordered items into JSON,
 * and sends it through SendYB. Gson then maps the single returned row into VelocityCodeGroup
 * objects that hold VelocityCodeItem arrays. The JSON keys built by the query match the public
 * field names, so renaming either side breaks the mapping.
 */
package peldeTra;

import Sam.Sam_2;

import com.google.gson.annotations.Expose;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.SendYB;

public class VelocityCodeGroup {
	public int Id;
	public String Description;
	public String Image;
	public VelocityCodeItem[] Items;
	public int Order;

	/**
	 * Shape of one result row: its result column holds the json_agg array, or null when no group
	 * matched.
	 */
	private class VelocityCodeGroupQueryResult {
		public VelocityCodeGroup[] result;
	}

	/**
	 * Groups are filtered by company, by logo or NULL, by store or NULL, and by code types whose
	 * sz_code_type is in the supplied list; only undeleted, active items are kept. Items sort by
	 * the definition's n0_order, falling back to their display order, and groups sort by
	 * n0_order_group. Type-2 codes get a D prefix, so code 12 becomes D12. No Image key is built
	 * at group level, so a group's Image stays null.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String _getByGroupTypes =
			" \t\t\tWITH group_data AS (" +
			"    SELECT" +
			"      grp.n0_id AS group_id," +
			"      grp.sz_default_descr AS group_name," +
			"      art.n0_id AS article_id," +
			"      art.sz_descr AS article_name," +
			"      art.sz_image_path AS article_image," +
			"      (CASE WHEN art.n0_code_type = 2 THEN CONCAT('D', art.sz_code) ELSE art.sz_code END) AS article_code," +
			"  \tart.n0_sell_by_qty AS sell_by_quantity," +
			"  \tart.bl_ask_quantity AS force_ask_quantity," +
			"      grp.n0_order_group AS group_order," +
			"      COALESCE(def.n0_order, art.n0_display_order) AS article_order" +
			"    FROM" +
			"      system.velocity_code_group_descr grp" +
			"    JOIN" +
			"      system.velocity_code_group_def def" +
			"      ON grp.n0_id = def.n0_vcode_group_descr_id" +
			"    JOIN" +
			"      system.velocity_codes art" +
			"      ON def.n0_velocity_code_id = art.n0_id" +
			"    WHERE" +
			"      grp.dt_deleted IS NULL AND" +
			"      art.dt_deleted_when IS NULL AND" +
			"      art.bl_active = TRUE AND" +
			"      grp.n0_code_type IN (SELECT n0_code_type FROM system.vcode_type_command WHERE sz_code_type IN (:<groupTypes>)) AND" +
			"  \t  grp.n0_company_id = :<companyId> AND" +
			"  \t  (grp.n0_logo_id = :<logoId> OR grp.n0_logo_id IS NULL) AND" +
			"  \t  (grp.n0_store_id = :<storeId> OR grp.n0_store_id IS NULL)" +
			"  )" +
			"  SELECT json_agg(grouped_data) AS result" +
			"  FROM (" +
			"    SELECT" +
			"      group_id AS \"Id\"," +
			"      group_name AS \"Description\"," +
			"      json_agg(" +
			"        json_build_object(" +
			"          'Id', article_id," +
			"          'Description', article_name," +
			"  \t\t    'SellByQuantity', sell_by_quantity," +
			"  \t\t    'ForceAskQuantity', force_ask_quantity," +
			"  \t\t    'Image', article_image," +
			"          'Code', article_code," +
			"  \t\t    'Order', article_order" +
			"        ) ORDER BY article_order" +
			"      ) AS \"Items\"," +
			"      group_order AS \"Order\"" +
			"    FROM" +
			"      group_data" +
			"    GROUP BY" +
			"      group_id, group_name, group_order" +
			"    ORDER BY" +
			"      group_order" +
			"  ) grouped_data ";

	public static VelocityCodeGroup[] getByGroupTypes(Sam_2 _sam, String[] _groupTypes) {
		String _groupTypesClause = "";
		String _query = _getByGroupTypes;

		// Set the group types clause (quotes escaped for SQL literals)
		for (int i = 0; i < _groupTypes.length; i++) {
			// Each type becomes a quoted literal with embedded quotes doubled: O'K gives 'O''K',
			// and the types A and B together give 'A', 'B'.
			_groupTypesClause += "'" + String.valueOf(_groupTypes[i]).replace("'", "''") + "'";
			if (i < _groupTypes.length - 1)
				_groupTypesClause += ", ";
		}

		// Set the query parameters
		_query = _query.replaceAll(":<companyId>", Integer.toString(_sam.Company_id));
		_query = _query.replaceAll(":<logoId>", Integer.toString(_sam.Logo_id));
		_query = _query.replaceAll(":<storeId>", Integer.toString(_sam.Store_id));
		_query = _query.replaceAll(":<groupTypes>", _groupTypesClause);

		MainElvis.logger.logQuery("getByGroupTypes() query: ", _query);
		// Execute the query
		String _result = SendYB.execute(1003, _query, _sam);
		try {
			// Returns null both when the back end reports a failed query and when parsing fails,
			// so callers cannot tell the two cases apart.
			if (!BaseElvis.isQueryResultOk(_result)) {
				MainElvis.logger.warning("getByGroupTypes() error: " + _result);
				return null;
			}

			MainElvis.logger.info("getByGroupTypes() result: " + _result);
			VelocityCodeGroupQueryResult[] _queryResult =
					BaseElvis.gson.fromJson(_result, VelocityCodeGroupQueryResult[].class);
			// Only the first row is read; an empty array throws here, and the catch turns that
			// into null.
			return _queryResult[0].result;
		}
		catch (Exception e) {
			MainElvis.logger.warning("getByGroupTypes() error: " + e.getMessage());
			BaseElvis.logger.logException(e);
			return null;
		}
	}
}
