/*
 * Details payload holding the QR-code info and buying history that getDetails reads.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMOrderDetails{

    public EureCartSMOrderQRCodeDetails orderListQRCodeInfo;
    public EureCartSMOrderUserBuyingHistory userBuyingHistory;


}
