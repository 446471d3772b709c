/*
 * Holds the QR-code key that getDetails copies into an order's _ecmCode.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMOrderQRCodeDetails{

    public String orderListOrderListQRCodeInfoFK;

}
