/*
 * Orders reply status, message, code and the object holding the order list.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMOrdersResponseRecords{

    public String status;
    public String message;
    public String code;
    public EureCartSMOrdersResponseRecordsObjects objects;

}
