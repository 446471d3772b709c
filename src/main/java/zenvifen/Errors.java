/*
 * Holds one row of the error table as Gson maps it by column name. msg carries a message id until
 * exec swaps in its text.
 */
package zenvifen;

import com.google.gson.annotations.SerializedName;

public class Errors {
	@SerializedName("bl_blocking")
	String block;
	@SerializedName("sz_action")
	String action;
	@SerializedName("n0_msg_id")
	String msg;
	@SerializedName("sz_sources")
	String source;
	@SerializedName("sz_err")
	String err;
	@SerializedName("sz_image")
	String image;
}
