/*
 * Maps one barcode subcode row, with Gson names matching the query's column aliases, and holds the
 * SQL that loads those rows for a device. The static query is built once at class load. If the
 * subcodes table exists, it selects active, undeleted subcodes of barcodes that match the device's
 * company alone, company plus logo, or company plus logo plus store. Otherwise it is empty.
 * query_ordered appends a sort to that text.
 */
package zenvifen.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import zenvifen.helpers.DBCheck;

import java.io.Serializable;

public class BarcodePatternSubcodes implements Serializable {
	@SerializedName("n0_id")
	public int id;

	@SerializedName("n0_elvis_barcode_id")
	public int barcodeTableId;

	@SerializedName("sz_type")
	public String type;

	@SerializedName("n0_offset")
	public int offset;

	@SerializedName("n0_length")
	public int length;
	
	/**
	 * Evaluated once when the class loads, so the tableExists check is not repeated afterwards.
	 * The six :<n0_device_id> markers are not filled in here.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String query = (
		DBCheck.tableExists("public", "elvis_barcode_subcodes")
		? new StringBuilder()
			.append(" SELECT ")
			.append(" s.n0_id, ")
			.append(" s.n0_elvis_barcode_id, ")
			.append(" st.sz_description as sz_type, ")
			.append(" s.n0_offset, ")
			.append(" s.n0_length ")
			.append(" FROM public.elvis_barcode_subcodes s ")
			.append(" INNER JOIN public.elvis_barcode b on b.n0_id = s.n0_elvis_barcode_id ")
			.append(" INNER JOIN public.barcode_subtypes st on st.n0_id = s.n0_barcode_subtypes_id ")
			.append(" WHERE ")
			.append("( ( s.dt_deleted IS NULL AND b.dt_deleted IS NULL AND b.bl_active = true) ")
			.append("AND ")
			.append("(")

			// First, we collect generic codes with just company
			.append("( b.n0_company_id = (SELECT n0_company_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) ")
			.append("AND b.n0_logo_id IS NULL AND n0_store_id IS NULL ) ")
			.append("OR ")
			// Then those with company & logo
			.append("( b.n0_company_id = (SELECT n0_company_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) ")
			.append("AND b.n0_logo_id = (SELECT n0_logo_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) ")
			.append("AND b.n0_store_id IS NULL ) ")
			.append("OR ")
			// And finally the specific ones, with the store included
			.append("( b.n0_company_id = (SELECT n0_company_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) ")
			.append("AND b.n0_logo_id = (SELECT n0_logo_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) ")
			.append("AND b.n0_store_id = (SELECT n0_store_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) ")
			.append(") ")
			.append(")) ")
			.toString().replace("\t", "")
		: ""
	);

	/**
	 * Sorts the longest pattern first, then pattern text descending, so a more specific pattern
	 * comes ahead of a shorter one. Company, logo and store ids break ties in ascending order.
	 * This relies on query being initialised first, which the textual order of static fields
	 * guarantees.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String query_ordered = new StringBuilder()
		.append(BarcodePatternSubcodes.query)
		.append(" ORDER BY length(b.sz_pattern) DESC, b.sz_pattern DESC, b.n0_company_id ASC, b.n0_logo_id ASC, b.n0_store_id ASC ")
		.toString().replace("\t", "");
}
