/*
 * Holds a dining-room record together with three SQL templates whose :<name> placeholders must be
 * replaced before the text can run. The room query returns id, description and sequence, plus a
 * null tableArray column, so tables have to come from the table query keyed by :<room>. All three
 * queries keep rows of one company and accept logo and store values that match or are null.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class LunchRoom {
	public int n0_id;
	public String sz_descr;
	public int n0_sequence;
	/**
	 * The room query selects null for this column, so any tables must be loaded through
	 * queryTableArray, ordered by n0_sequence.
	 */
	public Tables[] tableArray;

	@Expose(serialize = false, deserialize = false)
	public static String query = "SELECT "
        +" n0_id, "
        +" sz_descr , "
        +" n0_sequence, "
		+" null as tableArray "
		+" FROM "
		+" restaurant.lunchroom_descr "
        +" WHERE n0_company_id = :<company>"
        +" AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL)"
        +" AND (n0_store_id = :<store> OR n0_store_id IS NULL)"
        +" ORDER BY n0_sequence, sz_descr";

	@Expose(serialize = false, deserialize = false)
	public static String queryTableArray = "SELECT "
		+" n0_table_id, "
        +" n0_company_id, "
        +" n0_logo_id, "
        +" n0_store_id, "
        +" n0_sequence, "
        +" sz_descr,\t"
        +" sz_background, "
        +" sz_color, "
        +" sz_image, "
        +" n0_chairs, "
        +" bl_active "
		+" FROM restaurant.tables "
		+" WHERE  n0_table_id IN (select n0_table_id from restaurant.lunchroom_def where n0_id = :<room>) and "
		+" n0_company_id = :<company>"
        +" AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL)"
        +" AND (n0_store_id = :<store> OR n0_store_id IS NULL)"
		+" ORDER BY n0_sequence";

	/**
	 * Returns only the description of one room by id, with the same company, logo and store rules;
	 * unlike the other two queries it ends with a semicolon.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryRoomDescr = "SELECT "
        +" sz_descr "
        +" FROM "
        +" restaurant.lunchroom_descr "
        +" WHERE n0_id = :<roomId> AND n0_company_id = :<company>"
        +" AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL)"
        +" AND (n0_store_id = :<store> OR n0_store_id IS NULL);";



}
