/*
 * Item description, its unit and its number of decimals, set together at construction.
 */
package peldeTra;

public class ItemUnitDescrAndDecimals {
    public String  sz_default_descr;
    public int n0_decimals_amount;
    public String sz_unit;

    /**
     * This is the only constructor, so every instance must supply all three values.
     */
    public ItemUnitDescrAndDecimals(String descr, int decimals,String sz_unit){
        this.sz_default_descr = descr;
        this.n0_decimals_amount = decimals;
        this.sz_unit = sz_unit;
    }

}
