/*
 * One logged payment entry: id, description, amount and index.
 */
package peldeTra;

public class PaymentLog {
    
    public int Id;
    public String Descr;
    public int Amt;
    public int Index;
}
