/*
 * Each construction wraps its arguments in a HardTotal and passes it to a JsonMessage for the JHIM
 * HardTot put command.
 */
package Sam;

import json.JsonMessage;

public class HardTotals
{

    HardTotals(String category, String descr, int val , Sam_2 ws)
    {
        HardTotal ht = new HardTotal();
        ht.category = category;
        ht.descr = descr;
        ht.val = val;
        new JsonMessage("JHIM", null, null, null, "HardTot", "put",0, ht, ws);
    }
}
