/*
 * Holds one transaction header as strings. store, period and opid are read from the
 * n0_unique_str_no, dt_period_no and n0_operator_no keys, and the other fields use their own
 * names.
 */
package zenvifen;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransHeaders implements Serializable
{
    @SerializedName("n0_unique_str_no")
    public String store;

    public String pos;

    public String xact;

    public String date;

    @SerializedName("dt_period_no")
    public String period;

    @SerializedName("n0_operator_no")
    public String opid;

    public String total;

    public String items;

    public TransHeaders()
    {
    }
}
