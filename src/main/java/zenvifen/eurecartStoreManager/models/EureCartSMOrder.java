/*
 * One listed order; getDetails fills _ecmCode and _amount, the amount in cents.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMOrder{

    public EureCartUserShoppingList userShoppingList;
    public EureCartOrderList orderList;
    public String _ecmCode;
    public int _amount;

}
