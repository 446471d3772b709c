/*
 * Currency definition with exchange rates and display data. Each @SerializedName equals its field
 * name, so the JSON keys match the Java names exactly.
 */
package peldeTra;

import com.google.gson.annotations.SerializedName;

public class Currency {

    @SerializedName("n0_id")
    public int n0_id;

    @SerializedName("sz_currency")
    public String sz_currency;

    @SerializedName("sz_currency_symbol")
    public String sz_currency_symbol;

    @SerializedName("n0_msg_id")
    public int n0_msg_id;

    @SerializedName("sz_default_descr")
    public String sz_default_descr;

    @SerializedName("n0_country_code")
    public int n0_country_code;

    @SerializedName("n0_buy_rate")
    public int n0_buy_rate;

    @SerializedName("n0_sell_rate")
    public int n0_sell_rate;

    @SerializedName("n0_min_amount")
    public int n0_min_amount;

    /**
     * These two flags are boxed Booleans, so they hold null when the key is missing, while the
     * primitive fields default to 0.
     */
    @SerializedName("bl_fee_is_amount")
    public Boolean bl_fee_is_amount;

    /**
     * The JSON key must be spelled n0_decimals_amout, exactly as written here, or the value is not
     * read.
     */
    @SerializedName("n0_decimals_amout")
    public int n0_decimals_amout;

    @SerializedName("bl_multiplier_flag")
    public Boolean bl_multiplier_flag;

}
