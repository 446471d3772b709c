/*
 * Lists South African rand denominations for a cash count on one tender, largest first.
 */
package Sam;

import zenvifen.TmpFieldList;

public class CurrencyDenomination
{
    /**
     * Values are in cents (20000 is 200 rand, 10 is 10c). Every entry targets the cash_manager
     * table and the same column built from the id; for example, id "3" gives tender_val_3.
     */
    public static TmpFieldList[] getZAR(String _tenderId)
    {
        return new TmpFieldList[]
        {
			new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "20000", "--200 RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "10000", "--100 RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "5000", "--50 RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "2000", "--20 RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "1000", "--10 RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "500", "--5 RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "200", "--2 RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "100", "--1 RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "50", "--50c RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "20", "--20c RAND", "--Total"),
            new TmpFieldList("cash_manager", "tender_val_" + _tenderId, "int", "10", "--10c RAND", "--Total")
        };
    }
}
