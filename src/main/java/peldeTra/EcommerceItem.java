package peldeTra;

/**
 * Item line from an e-commerce order. The flags are ints, not booleans.
 */
public class EcommerceItem {
    public String Ean;
    public int Price;
    public int Dept;
    public int Vat;
    public int Discountable;
    public String Descr;
    public int Quantity;
    public int TicketPayable;
    public int Celiachia;
    public int ExcludeBolloni;
    public int SurrogateItem;
}
