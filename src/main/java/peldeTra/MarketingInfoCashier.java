/*
 * Maps one cashier prompt of a marketing-info header: title and question texts with their message
 * ids, an input type, minimum and maximum lengths, and a tag for logging. The query fetches every
 * row for the header id placed in :<mInfoCashier>. Unlike the receipt query it has no deleted-row
 * filter and no ORDER BY, so the row order is whatever the database returns.
 */
package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MarketingInfoCashier implements Serializable {
	@SerializedName("n0_id")
	public int n0_id;
	@SerializedName("n0_mkt_info_hdr_id")
	public int n0_mkt_info_hdr_id;
	@SerializedName("sz_title")
	public String sz_title;
	@SerializedName("n0_title_msg")
	public int n0_title_msg;
	@SerializedName("sz_question")
	public String sz_question;
	@SerializedName("n0_question_msg")
	public int n0_question_msg;
	@SerializedName("sz_input_type")
	public String sz_input_type;
	@SerializedName("n0_min_len")
	public int n0_min_len;
	@SerializedName("n0_max_len")
	public int n0_max_len;
	@SerializedName("sz_tag_to_log")
	public String sz_tag_to_log;

	@Expose(serialize = false, deserialize = false)
	public static String query_mkt_info_cashier =
		"SELECT  " +
			"n0_id, " +
			"n0_mkt_info_hdr_id, " +
			"sz_title, " +
			"n0_title_msg, " +
			"sz_question, " +
			"n0_question_msg, " +
			"sz_input_type, " +
			"n0_min_len, " +
			"n0_max_len, " +
			"sz_tag_to_log " +
			"FROM promodef.mkt_info_cashier " +
			"WHERE  n0_mkt_info_hdr_id = :<mInfoCashier>";


}
