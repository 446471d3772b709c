/*
 * Describes one input field of a maintenance form, either read from system.maint_def or built in
 * code. Its Gson names equal the maint_def column names. query returns the fields of the form
 * named by NNNN in n0_field_order, and glory_query does the same but leaves out ids 39 to 42.
 * query_non_cash_tenders turns tenders that are active and viewable for declaration into numeric
 * field rows.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

//@formatter:off
public class TmpFieldList {
	
	@SerializedName("maint_name")
	public String MntName;
	@SerializedName("id")
	public int Id;
	@SerializedName("dbfieldname")
	public String Dbfieldname;
	@SerializedName("n0_label_id")
	public String Label;
	@SerializedName("val")
	public String Val;
	@SerializedName("type")
	public String Type;
	@SerializedName("mask")
	public String Mask;
	@SerializedName("maxlen")
	public int Maxlen;
	@SerializedName("minlen")
	public int Minlen;
	@SerializedName("required")
	public int Required;
	@SerializedName("datalistquery")
	public String DataListQuery;
    @SerializedName("n0_read_only")
	public int ReadOnly;
	@SerializedName("n0_label_id_after")
	public String LabelAfter;
	@SerializedName("n0_hidden_value")
	public String HiddenVal;
	@SerializedName("n0_hidden_field")
	public int HiddenField;
	@SerializedName("n0_linked_field")
	public int LinkedField;

	public TmpFieldList() {
		
	}
	
	/**
	 * Builds a field in code with fixed defaults: mask "0", lengths 1 to 3, and not required. Id,
	 * Val, ReadOnly, HiddenField and LinkedField keep their Java defaults of 0 or null.
	 */
	public TmpFieldList(String _mntName, String _dbFieldName,  String _type, String _hiddenVal, String _label, String _labelAfter) {
		MntName = _mntName;
		Dbfieldname = _dbFieldName;
		Type = _type;
		HiddenVal = _hiddenVal;
		Mask = "0";
		Minlen = 1;
		Maxlen = 3;
		Required = 0;
		Label = _label;
		LabelAfter = _labelAfter;
	};
	
	@Expose(serialize=false, deserialize=false)
	public static String query = "SELECT maint_name,id,dbfieldname,n0_label_id,val,"
			+ "type,mask,maxlen,minlen,required,datalistquery,n0_read_only,"
			+ "n0_label_id_after,n0_hidden_value,n0_hidden_field, n0_linked_field "
			+ "FROM system.maint_def WHERE maint_name = 'NNNN' " + "ORDER BY n0_field_order";
	
	@Expose(serialize=false, deserialize=false)
	public static String glory_query = "SELECT maint_name,id,dbfieldname,n0_label_id,val,"
			+ "type,mask,maxlen,minlen,required,datalistquery,n0_read_only,"
			+ "n0_label_id_after,n0_hidden_value,n0_hidden_field, n0_linked_field "
			+ "FROM system.maint_def WHERE maint_name = 'NNNN' AND id NOT IN (39,40,41,42) " + "ORDER " +
			"BY n0_field_order";

	/**
	 * Each row's Id comes from row_number() in tender n0_id order, so ids run 1, 2, 3 and so on.
	 * Dbfieldname is built from the tender id, so tender 7 gives tender_val_7. Tenders with a null
	 * logo or a null store are kept along with those that match :<logo> and :<store>.
	 */
	@Expose(serialize=false, deserialize=false)
	public static String query_non_cash_tenders = "SELECT 'cash_manager' AS MntName,"
			+ "row_number() OVER (ORDER BY tender.n0_id) AS Id,"
			+ "CONCAT('tender_val_',tender.n0_id) AS Dbfieldname,"
			+ "tender.sz_default_descr AS n0_label_id, 0 AS Val,"
			+ "'NUMERIC' AS Type,0 AS Mask,0 AS Maxlen,0 AS Minlen,1 AS Required,"
			+ "null AS DataListQuery,0 AS ReadOnly,'--Totale' AS LabelAfter,'1' AS HiddenVal,"
			+ "0 AS HiddenField, null AS LinkedField "
			+ "FROM tender WHERE tender.bl_view_for_declaration = true AND tender.bl_active = true  "
			+ "AND n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null)"
			+ " AND (n0_store_id = :<store> or n0_store_id is null)";
}
