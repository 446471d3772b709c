/*
 * Loyalty-card data that Gson fills from onGetCard's response; through the no-argument
 * constructor, fields missing from the JSON keep these defaults, such as credit_status false and
 * empty points and clusters lists.
 */
package zenvifen.amacraiFidelity.models;

import java.util.ArrayList;
import java.util.HashMap;

public class AmacraiCard {

    public boolean credit_status;
    public String cardNumber;
    public int credit_limit;
    public int credit_spent;
    public String fullName;
    public int card_status;
    public int StoreID;
    public ArrayList<HashMap<String, Integer>> points = new ArrayList<>();
    public ArrayList<HashMap<String, String>> clusters = new ArrayList<>();
    public AmacraiVouchers[] voucher;

    public AmacraiCard(){
        this.credit_status = false;
    }

}
