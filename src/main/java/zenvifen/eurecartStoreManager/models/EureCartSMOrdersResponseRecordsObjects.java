/*
 * Holds the array of orders that onGetOrders walks and enriches.
 */
package zenvifen.eurecartStoreManager.models;

import java.util.ArrayList;

public class EureCartSMOrdersResponseRecordsObjects{

    public ArrayList<EureCartSMOrder> orderLists;

}
