/*
 * Plain holder for a payment screen: titles, info lines, button, callback, label texts, counts and
 * amounts, with tender choices and logged payments kept as arrays.
 */
package peldeTra;

public class PaymentDetails {
    
    public String Title;
    public String Info1;
    public String Info2;
    public String Info3;
    public String Button;
    public String Callback;
    public String szTotalLabel;
    public String szBalanceDueLabel;
    public String szPaidLabel;
    public int ItemCnt;
    public int n0Total;
    public int n0Discount;
    public int n0BalanceDue;
    public TenderDetails[] Tenders;
    public PaymentLog[] PaymentsLog;
    public boolean disableKeypad;

    public String szInfo;
    public String szInfoValue;
}
