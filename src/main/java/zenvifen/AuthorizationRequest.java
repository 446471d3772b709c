/*
 * Public-field record of an operator's request about an item, its prices as text, request details
 * and the manager's answer.
 */
package zenvifen;

public class AuthorizationRequest {

    public int opid;
    public int myStoreId;
    public String operator_name;
    public String sz_item_id;
    public String sz_item_code;
    public String sz_item_origprice;
    public String sz_manager_price;
    public String sz_request_type;
    public String sz_request_time;
    public String sz_info;
    public String manager_answer;

}
