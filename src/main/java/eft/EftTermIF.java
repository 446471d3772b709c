/*
 * Command side of the terminal link. open binds an EftCallbackIF together with a server address
 * and port, and each other method sends one request: payments in several schemes, refunds, voids,
 * totals, status, recharges, meal services and card activations. Results come back through the
 * callback passed to open rather than as return values, since every method here returns void.
 * Every method can throw IOException.
 */
package eft;

import java.io.IOException;

public interface EftTermIF
{
    public void open(EftCallbackIF term, String server_ip, int server_port, int dtout, int rcodes) throws IOException;

    public void Payment(int amount) throws IOException;

    /**
     * The payment variants differ mainly in their extra int flags: additionalFun and optionsBM
     * recur across several of them, and some add a boolean or tip and cash amounts.
     */
    public void Payment88(int amount,  int additionalFun, int optionsBM) throws IOException;

    public void PaymentArgentea(int amount, int additionalFun, int optionsBM, boolean doProA) throws IOException;

    public void PaymentConadCard(int amount, int additionalFun, int optionsBM) throws IOException;

    public void PaymentCeliachia(int amount, int optionsBM) throws IOException;
    
    /**
     * Amounts are plain ints throughout this interface, matching the int that
     * BillingLine.getFormattedAmount formats.
     */
    public void Refund(int amount) throws IOException;

    public void RefundEMV(int amount) throws IOException;

    public void Totals() throws IOException;

    public void PosStatus() throws IOException;

    public void EnableBilling(boolean isbEnable) throws IOException;

    public void askLastBilling() throws IOException;
    
    public void ResendResult() throws IOException;

    public void close() throws IOException;

    public void Select(int menuItem) throws IOException;

    /**
     * The PanResult sent here has result, amount and xtraData fields of the same types as the
     * parameters of the checkPAN callback.
     */
    public void PanChecked(PanResult pr) throws IOException;

    public void Void() throws IOException;

    public void PPinit() throws IOException;
    
    public void Abort() throws IOException;

    /**
     * The online and offline recharge calls, UPBConfirm and OnlineItemConfirm all take the same
     * elvisServerId string.
     */
    public void UPBOnlineRecharge(int amount,  int additionalFun, String cardSerial, String elvisServerId) throws IOException;

    public void UPBOfflineRecharge(int amount,  int additionalFun, String cardSerial, String elvisServerId) throws IOException;

    public void UPBConfirm(int response, String elvisServerId, boolean iebilling) throws IOException;
	
    public void OnlineItemConfirm(String freeCode, String elvisServerId, int amount) throws IOException;

    public void UPBPaperMealService(int amount, int additionalFun, String cardSerial, long aopid) throws IOException;

    public void UPBPaperMealServiceReverse(int amount, int additionalFun, String cardSerial, long aopid) throws IOException;

    public void UPBElectronicMealService(int amount, int additionalFun) throws IOException;

    public void CashBackPayment(int amount, int optionsBM) throws IOException;
    
    public void PaymentSatispay(int amount, int tip, int csh,  int additionalFun, boolean carryOnThePT) throws IOException;
    
    /**
     * The activation and prepaid calls identify each request by a caller-supplied reqId string.
     */
    public void GiftCardActivation(int amount, String xpDate, String reqId) throws IOException;
    
    public void PrepaidCardActivation(int amount, String xpDate, String reqId) throws IOException;
    
    public void PrepaidCardBalance(String reqId) throws IOException;
    
    public void PrepaidCardPayment(int amount, String reqId) throws IOException;
    
    public void MobileCreditActivation(int amount, String operator, String reqId) throws IOException;
    
    public void PaymentCoverflex(int amount, int AddSale, int margin, int unused, boolean landscape) throws IOException;
}
