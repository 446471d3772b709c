/*
 * Maps a JSON attribute record onto readable field names through the Gson @SerializedName keys.
 */
package peldeTra;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AssignAttrToItem implements Serializable{

    @SerializedName("n0_id")
    public int id;

    @SerializedName("sz_code")
    public String internalCode;

    @SerializedName("n0_company_id")
    public int companyId;

    @SerializedName("n0_logo_id")
    public int logoId;

    @SerializedName("n0_store_id")
    public int storeId;

    /**
     * The JSON key j_extra fills this array; it stays null when the key is absent.
     */
    @SerializedName("j_extra")
    public AttributeJExtra[] j_extra;
}
