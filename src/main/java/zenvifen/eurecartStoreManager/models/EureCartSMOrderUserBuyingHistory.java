/*
 * Holds the preauthorized amount as decimal text, which getDetails converts to cents.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMOrderUserBuyingHistory{

    public String preauthorizedAmount;

}
