/*
 * Holds one database connection record, with Gson mapping its fields to JSON keys such as n0_id,
 * and gives a one-line description of it.
 */
package gartenix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DbConnInfo
{
    @SerializedName("n0_id")
    int id;
    @SerializedName("sz_connparms")
    String connstr;
    @SerializedName("sz_jdbcname")
    String jdbcname;
    @SerializedName("sz_usedby")
    String usedby;
    @Expose(serialize = false, deserialize = false)
    ArrayList<DbStatement> statements;

    String getDescr()
    {
        // Id 3 gives "id: 3, connection string: " followed by connstr, or "null" if connstr is
        // unset.
        return new StringBuilder(256).append("id: ").append(id).append(", connection string: ").append(connstr).toString();
    }
}
