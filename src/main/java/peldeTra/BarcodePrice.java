/*
 * Price record for a barcode, with tax, weight and tolerance data, plus the SQL templates used to
 * search and delete such records.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class BarcodePrice {
   public int n0_store_id;
   public String from_date;
   public String to_date;
   public int cart;
   public String code;
   public String descr;
   public int price;
   public int qty;
   public int discount;
   public int voided;
   public int refund;
   public String dept;
   public int vat;
   public int pricereq;
   public int weightflg;
   public int discountable;
   public int origprice;
   public int n0reasoncode;
   public String vatcode;
   public boolean exclude_bolloni;
   public int n0_id;
   public int n0_tolerance_plus;
   public int n0_tolerance_minus;
   public boolean b_skipweight;
   public int n0_tare;

   /**
    * DDDD sits inside quotes before the %, so substituting a search text gives a case-insensitive
    * prefix match on the description. SSSS sits outside the quotes as a store number, and rows for
    * store 0 match as well. At most 30 rows come back.
    */
   @Expose(serialize = false, deserialize = false)
   public static String querybyDescr = "SELECT * FROM elvispos.barcode_price_new WHERE sz_default_descr ILIKE 'DDDD%' AND (n0_store_id=SSSS OR n0_store_id=0) ORDER BY descr LIMIT 30";

   /**
    * Works the same way as querybyDescr but matches the barcode prefix, still sorting by
    * description.
    */
   @Expose(serialize = false, deserialize = false)
   public static String querybyCode = "SELECT * FROM elvispos.barcode_price_new WHERE sz_barcode ILIKE 'DDDD%' AND (n0_store_id=SSSS OR n0_store_id=0) ORDER BY descr LIMIT 30";

   /**
    * Deletes by row id through the :<itemId> marker; the query has no store filter.
    */
   @Expose(serialize = false, deserialize = false)
   public static String queryDelete = "DELETE FROM elvispos.barcode_price_new WHERE n0_id = :<itemId>";

}
