/*
 * Gson record for one system.companies row, mapping snake_case columns to fields; query_like is a
 * case-insensitive name-prefix search whose NNNN placeholder callers replace.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Company {
	@SerializedName("n0_company_id")
	String n0companyid;
	@SerializedName("sz_company_name")
	String szcompanyname;
	@SerializedName("sz_description")
	String szdescription;
	@SerializedName("sz_address")
	String szaddress;
	@Expose(serialize=false, deserialize=false)
	public static String query_like = "SELECT n0_company_id,sz_company_name,sz_description,sz_address " +
									  "FROM system.companies " +
									  "WHERE sz_company_name ILIKE 'NNNN%'";
}
