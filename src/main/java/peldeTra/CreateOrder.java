/*
 * Order request fields, with the payment method held as an int code.
 */
package peldeTra;

public class CreateOrder {
    public String Val;
    public String Address;
    public String Consegna;
    public String Email;
    public int Payment;
}
