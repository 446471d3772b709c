/*
 * Plain data holder for one cart line: its identifiers, quantity, integer prices including tax,
 * unit and the promotions attached to it.
 */
package zenvifen.eurecart.models;

import java.util.ArrayList;

public class EureCartItem{

    public String barcode;
    public String sku;
    public String name;
    public int quantity;
    public int finalPriceIncTax;
    public int totalPriceIncTax;
    public String unit;

    public ArrayList<EureCartItemPromo> promos;

}
