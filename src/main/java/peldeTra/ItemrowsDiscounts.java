/*
 * One item row of a transaction, with item data and three parallel kinds of discount: fidelity,
 * mass market and manual. Each kind has a flag, a description and an amount, and the row also
 * records a tender discount and points.
 */
package peldeTra;

public class ItemrowsDiscounts {

    public int xactNum;
    public int guiIndex;
    public int itemrow;
    public String itemDescr;
    public String itemCode;
    public int itemPrice;
    public int weight;
    public String vat;
    public String taxIdentifier;
    public int rtDeptId;

    public boolean bFidelityDiscount;
    public boolean bMassMarketDiscount;
    public boolean bManualDiscount;
    public boolean bTenderDiscount;
    public int tenderDiscount;

    public String fidPromoDescr;
    public int fidDiscAmt;

    public String mmPromoDescr;
    public int mmDiscAmt;

    public String manPromoDescr;
    public int manDiscAmt;
    
    public int points;
    public int item_type;
    public String multipack_barcode;
    
    /**
     * Clears the row number, every flag, every amount and the points. The description and code
     * strings are left null, so code reading them must handle null.
     */
    public ItemrowsDiscounts() {
        itemrow = 0;
        bFidelityDiscount = false;
        bMassMarketDiscount = false;
        bManualDiscount = false;
        bTenderDiscount = false;
        tenderDiscount = 0;
        fidDiscAmt = 0;
        mmDiscAmt = 0;
        manDiscAmt = 0;
        points = 0;
    }

}
