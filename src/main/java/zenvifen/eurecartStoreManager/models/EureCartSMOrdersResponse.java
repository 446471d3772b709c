/*
 * Top-level shape of the orders-list reply, wrapping its records.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMOrdersResponse{

    public EureCartSMOrdersResponseRecords records;

}
