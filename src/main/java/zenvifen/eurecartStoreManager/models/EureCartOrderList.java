/*
 * Holds an order list's identifier and the receipt-closed flag that getDetails checks.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartOrderList{

    public String uuidOrderList;
    public String receiptClosed;

}
