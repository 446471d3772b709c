/*
 * Holds a dining table row and three templates. query lists a company's tables, including those
 * whose logo or store is null. querySearch matches descriptions. queryDelete deactivates a table.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class Tables {
	public int n0_table_id;
	public int n0_company_id;
	public int n0_logo_id;
	public int n0_store_id;
	public int n0_sequence;
	public String sz_descr;
	public String sz_background;
	public String sz_color;
	public String sz_image;
	public int n0_chairs;
	public boolean bl_active;

	@Expose(serialize = false, deserialize = false)
	public static String query = "SELECT n0_table_id,  n0_company_id,  n0_logo_id, n0_store_id, n0_sequence, sz_descr, sz_background, sz_color, sz_image, n0_chairs, bl_active FROM restaurant.tables WHERE n0_company_id = :<company> AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL) AND (n0_store_id = :<store> OR n0_store_id IS NULL) ORDER BY sz_descr";

	/**
	 * No % is added, so ':<descr>' matches the whole description case-insensitively unless the
	 * substituted value contains wildcards. Unlike query, the logo must match exactly, and rows
	 * with a null logo are left out.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String querySearch = "SELECT n0_table_id,  n0_company_id,  n0_logo_id, n0_store_id, n0_sequence, sz_descr, sz_background, sz_color, sz_image, n0_chairs, bl_active FROM restaurant.tables WHERE n0_company_id = :<company> AND n0_logo_id = :<logo> AND (sz_descr ILIKE ':<descr>' ) ORDER BY sz_descr";

	/**
	 * Sets bl_active to false; the row stays in the table.
	 */
	@Expose(serialize = false, deserialize = false)
	public static String queryDelete = "UPDATE restaurant.tables  SET bl_active = false  WHERE n0_table_id = :<table>";

}
