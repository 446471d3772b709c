/*
 * Serializable record of a group description: ids, message id, text, company and store scope,
 * type, status, delete flag, and who created, updated or deleted it and when.
 */
package zenvifen;

import java.io.Serializable;

public class GroupDescrData  implements Serializable {

    public int n0_id;
    public int n0_message_id;
    public String sz_descr;
    public int n0_company_id;
    public int n0_logo_id;
    public int n0_store_group_id;
    public int n0_store_id;
    public int n0_type;
    public boolean to_delete;
    public int n0_status_id;
    public String dt_created;
    public String sz_created_by;
    public String dt_updated;
    public String sz_updated_by;
    public String dt_deleted;
    
    
}
