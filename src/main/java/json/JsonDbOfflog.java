/*
 * Serializable row with several integer ids, a timestamp string and a log record wrapped as
 * JsonObj.
 */
package json;

import java.io.Serializable;

public class JsonDbOfflog implements Serializable {

    public int max_id;
    public int n0_id;          //id of offline entry
    public int n0_orig_id;
    public int n0_client_id;
    public String dt_time_stamp;
    public JsonObj js_log_record;

}
