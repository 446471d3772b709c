/*
 * Holds a user's account, store, device and group settings, filled from one row of system.users,
 * along with the SQL that reads them. query pulls store and function-group details for each user
 * through correlated subqueries. It includes the optional columns only when they exist. query_like
 * narrows the same query by a name prefix.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import zenvifen.helpers.DBCheckColumn;

public class User
{
    @SerializedName("sz_user_id")
    public String user;

    @SerializedName("sz_password")
    public String pw;

    @SerializedName("n0_operator_no")
    public String opid;

    @SerializedName("n0_language")
    public String lang;

    @SerializedName("n0_company_id")
    public int company;

    @SerializedName("n0_logo_id")
    public int logo;

    public String lkstorenum;
    public String logstorenum;
    
    @SerializedName("n0_device_id")
    public int deviceid;

    @SerializedName("n0_store_id")
    public int storeid;

    @SerializedName("n0_group_id")
    public int groupid;

    public String groupdescr;
    
    @SerializedName("sz_name")
    public String name;

    @SerializedName("sz_fname")
    public String fname;

	@SerializedName("n0_session_timeout")
    public String sessiontimeout;

	@SerializedName("n0_device_group_id")
    public int devicegroupid;

	@SerializedName("bl_initdecl_req")
    public boolean bInitDeclReq;

	@SerializedName("bl_closdecl_req")
    public boolean bClosingDeclReq;

	@SerializedName("bl_allow_multi_login")
    public boolean bAllowMultiLogin;

	@SerializedName("bl_inhibit_qty_weight")
	public boolean inhibitQtyWeight;

	/**
	 * Filled from the language of the user's store; COALESCE turns a null store language into 0.
	 */
	public int storelanguage;
	
    public User()
    {
    }

    public @Expose(serialize=false, deserialize=false) boolean storeMan;
	public @Expose(serialize=false, deserialize=false) boolean superUser;
	
    /**
     * The string is built once, when the class initialises, so DBCheckColumn.checkColumn decides
     * at that moment which optional columns are included. The comma goes after
     * bl_allow_multi_login and before bl_inhibit_qty_weight, so the column list stays valid either
     * way. For example, with both columns absent the list ends with "bl_closdecl_req, (SELECT ...)
     * AS storelanguage FROM system.users". When a column is left out, its boolean field stays
     * false.
     */
    @Expose(serialize=false, deserialize=false)
    public static String query = "SELECT" +
    		                    " sz_user_id," +
    		                    " sz_password," +
    		                    " n0_operator_no," +
    		                    " n0_language," +
    		                    " n0_company_id," +
    		                    " n0_logo_id," +
    		                    " (SELECT n0_lookup_store_number FROM system.store WHERE system.store.n0_store_id = system.users.n0_store_id) AS lkstorenum," +
    		                    " (SELECT n0_log_store_number FROM system.store WHERE system.store.n0_store_id = system.users.n0_store_id) AS logstorenum," +
    		                    " n0_store_id," +
    		                    " n0_device_id," +
    		                    " n0_group_id," +
    		                    " (SELECT sz_fgroup_descr FROM system.function_groups WHERE system.function_groups.n0_group_id = system.users.n0_group_id) AS groupdescr," +
    		                    " sz_name," +
    		                    " sz_fname," +
								" n0_session_timeout," +
								" bl_initdecl_req," +
								" bl_closdecl_req," +
	(DBCheckColumn.checkColumn("system","users","bl_allow_multi_login")?" bl_allow_multi_login,":"") +
								" (SELECT COALESCE(n0_language, 0) FROM system.store WHERE" +
								" system.store.n0_store_id = system.users.n0_store_id) AS storelanguage" +
	(DBCheckColumn.checkColumn("system","users","bl_inhibit_qty_weight")?", bl_inhibit_qty_weight":"") +
								" FROM system.users";

    /**
     * Appends a WHERE clause to query that matches NNNN as a case-insensitive prefix of either
     * sz_name or sz_fname. Because it is built from query at class initialisation, it has the same
     * optional columns.
     */
    @Expose(serialize=false, deserialize=false)
    public static String query_like = query + " WHERE (sz_name ILIKE 'NNNN%' or sz_fname ILIKE 'NNNN%') ";
}
