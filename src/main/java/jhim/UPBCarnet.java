package jhim;

/**
 * Holds a carnet's quantity, amount and expiry date as strings, each with a getter.
 */
public class UPBCarnet{
    public String quantity;
    public String amount;
    public String expDate;
    
    public String getquantity(){return quantity;}
    public String getamount(){return amount;}
    public String getexpDate(){return expDate;}
    
}
