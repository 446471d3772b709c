/*
 * Message row whose fields Gson maps from the JSON keys n0_id and sz_message.
 */
package zenvifen;

import com.google.gson.annotations.SerializedName;

public class MsgRec {
	@SerializedName("n0_id")
	int id;

	@SerializedName("sz_message")
	String msg;

}
