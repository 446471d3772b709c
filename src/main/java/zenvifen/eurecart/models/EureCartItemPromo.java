/*
 * Plain data holder for one promotion attached to a cart item.
 */
package zenvifen.eurecart.models;

public class EureCartItemPromo{

    public String category;
    public String promoType;
    public int scontoValue;

}
