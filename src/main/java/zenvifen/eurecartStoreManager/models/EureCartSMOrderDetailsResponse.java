/*
 * Top-level shape of an order-details reply, wrapping its records.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMOrderDetailsResponse{
    public EureCartSMOrderDetailsResponseRecords records;
}
