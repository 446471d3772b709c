/*
 * Carries an int xact, an int amount and a String szEAN.
 */
package peldeTra;

public class UPBMealServiceData {
   public int xact;
   public int amount;
   public String szEAN;
}
