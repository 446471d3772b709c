/*
 * Callback contract through which a terminal session reports back to the till: messages, billing
 * lines to print, transaction and payment results, totals, status, menus and PAN checks. An
 * implementation is handed to EftTermIF.open, which links the two interfaces.
 */
package eft;

public interface EftCallbackIF
{
    public void message(String msg);

    public void message(String msg, boolean wait);

    public void resetLastBilling();

    /**
     * Billing here arrives as BillingLine objects carrying print attributes, whereas UPBBilling
     * receives plain strings.
     */
    public void billing(BillingLine l[]);

    public void response(int result, String status, String payLogo, String transactionNum,
	    String cardExpDate, String maskedPan, int transactionType, String txColdesc, String referenceNum,
	    int installments, int id);

    public void totalResponse(long amount);

    public void statusResponse(String status, int terminalType, String fiscaclCode);

    public void showMenu(UIRequest[] uiReqs);

    /**
     * The parameters have the same types as the result, amount and xtraData fields of PanResult,
     * which goes back through EftTermIF.PanChecked.
     */
    public void checkPAN(byte result, String amount, byte[] xtrdata);

    public void UPBBilling(String billing[]);

    public void UPBresponse(int out, String grosspan, String brand);
    
    public void OnlineItemConfirmResponse(int out, String finbrand);

    public void PrepaidCardBalanceResponse(int result, String balance);
    
    public void UPBresponsePMV(int out, String nettamt, byte[] progr);

    public void UPBresponseEMV(int out, String nettamt, byte[] progr);

    /**
     * Takes exactly the same eleven parameters as response.
     */
    public void paymentResponse(int result, String status, String payLogo, String transactionNum,
            String cardExpDate, String maskedPan, int transactionType, String txColdesc, String referenceNum,
            int installments, int id);

    public void SetPMVProgressive(long progr);

    public void coverflexResponse(int result, String status, String dataType, int collapseToSingle, int avoidBillingSlip, int id);
}
