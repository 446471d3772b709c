/*
 * Item list entry giving a category, a code, descriptions and an integer price.
 */
package peldeTra;

public class ItemList {
    public int n0_category;
    public String sz_item_code;
    public String sz_short_descr;
    public String sz_category_descr;
    public int n0_price;

}
