/*
 * Holds one payment tender as read from the tenders table, together with the SQL texts that read
 * tenders. The column names and aliases in each query match the Gson name of a field, so a result
 * row maps onto the fields. Constant columns such as 0 AS amount, FALSE AS voided and FALSE AS
 * bIsChange give those fields fixed starting values. Tokens such as LLLL, :<logo>, NNNN and TTTT
 * stay in the strings and must be replaced before the SQL can run.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

//@formatter:off
public class Tender implements Serializable{

    @SerializedName("n0_tender_no")
    public int code;
    public int amount;
    public int descr_id;

    /**
     * Filled from the trimmed system.msg text whose id equals the tender's n0_descr_no, in the
     * language put in place of LLLL. It is null when no message row matches.
     */
    public String descr_str;
    @SerializedName("n0_tender_type")
    public String type;

    public boolean voided=false;
    @SerializedName("n2_max_amount")
    public int maxamount;
    @SerializedName("sz_image")
    public String img;
    @SerializedName("bl_open_drawer")
    public boolean openDrawer;
    @SerializedName("bl_change_allwd")
    public boolean changeAllowed;
    @SerializedName("bl_view_for_decl")
    public boolean viewForDecl;
    @SerializedName("n0_tender_id_to_log")
    public int tndidtolog;
    @SerializedName("sz_eft_card_id")
    public String sz_eft_card_id;
    public boolean bIsChange=false;
	@SerializedName("bl_inp_not_allowed")
	public boolean bInpNotAllwd=false;
	@SerializedName("bl_force_amt_entry")
	public boolean bForceAmtEntry=false;

	public boolean bVoided=false;
    
    /**
     * tender_type, numOfTickets and bVoided are selected by none of the queries below. After a
     * load they keep these initial values when the object is built through the no-argument
     * constructor.
     */
    public String tender_type="";
    public int numOfTickets=0;

    @Expose(serialize=false, deserialize=false)
    public static String query = "SELECT" +
            "  n0_tender_no," +
            " 0 AS amount," +
            " tenders.n0_descr_no AS descr_id," +
			" TRIM (BOTH FROM (SELECT sz_message FROM system.msg "+
			"WHERE n0_language = LLLL AND n0_id=n0_descr_no)) AS descr_str," +
            " n0_tender_type," +
            " FALSE AS voided," +
            " n2_max_amount," +
            " sz_image," +
            " bl_open_drawer," +
            " bl_change_allwd," +
            " bl_view_for_decl," +
            " n0_tender_id_to_log," +
			" sz_eft_card_id," +
			" FALSE AS bIsChange, "+
			" bl_inp_not_allowed, bl_force_amt_entry" +
            " FROM tenders" +
            " WHERE n0_logo_id = :<logo>" +
            " ORDER BY n0_tender_no";

    /**
     * Works like query, but keeps only tenders whose description in language LLLL starts with
     * NNNN, compared case-insensitively by ILIKE. For example, with NNNN replaced by ca, both Cash
     * and CARD match. This variant has no ORDER BY, so the database decides the row order.
     */
    @Expose(serialize=false, deserialize=false)
	public static
	String query_like = new String( "SELECT n0_tender_no," +
            "0 AS amount," +
            "tenders.n0_descr_no AS descr_id," +
            "TRIM (BOTH FROM (SELECT sz_message FROM system.msg " +
            "WHERE n0_language = LLLL AND system.msg.n0_id = tenders.n0_descr_no)) AS descr_str," +
            "n0_tender_type," +
            "FALSE AS voided," +
            "n2_max_amount," +
            "sz_image," +
            "bl_open_drawer," +
            "bl_change_allwd," +
            "bl_view_for_decl," +
            "n0_tender_id_to_log," +
            "sz_eft_card_id," +
			"FALSE AS bIsChange, "+
			" bl_inp_not_allowed, bl_force_amt_entry" +
            " FROM tenders" +
            " WHERE n0_logo_id = :<logo> " +
            "AND (SELECT sz_message FROM system.msg " +
            "WHERE n0_language = LLLL AND n0_id = tenders.n0_descr_no) ILIKE 'NNNN%'");

    /**
     * Fetches the tender numbered TTTT for the logo. LIMIT 1 caps the result at one row, and an
     * unknown number gives no rows.
     */
    @Expose(serialize=false, deserialize=false)
	 public static String queryTender = "SELECT" +
			" n0_tender_no," +
			"0 AS amount," +
			"tenders.n0_descr_no AS descr_id," +
			"TRIM (BOTH FROM (SELECT sz_message FROM system.msg "+
			"WHERE n0_language = LLLL AND n0_id=n0_descr_no)) AS descr_str," +
			"n0_tender_type," +
			"FALSE AS voided," +
			"n2_max_amount," +
			"sz_image," +
			"bl_open_drawer," +
			"bl_change_allwd," +
			"bl_view_for_decl," +
			"n0_tender_id_to_log," +
			"sz_eft_card_id," +
			"FALSE AS bIsChange,"+
			" bl_inp_not_allowed, bl_force_amt_entry" +
			" FROM tenders" +
			" WHERE n0_logo_id = :<logo> "   +
			" and n0_tender_no = TTTT"  	+
			" ORDER BY n0_tender_no" +
			" LIMIT 1";

    /**
     * Returns only the n0_tender_no of the lowest-numbered tender of type 42 for the logo, or no
     * row if the logo has none.
     */
    @Expose(serialize=false, deserialize=false)
    public static String queryCashId = "SELECT" +
            " n0_tender_no" +
            " FROM tenders" +
            " WHERE n0_logo_id = :<logo> " +
            " and n0_tender_type = 42" +
            " ORDER BY n0_tender_no" +
            " LIMIT 1";

}
