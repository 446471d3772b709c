/*
 * Records wrapper holding the order-details objects.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMOrderDetailsResponseRecords{
    public EureCartSMOrderDetails objects;
}
