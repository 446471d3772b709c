/*
 * Carries an int xact, a String opid and a boolean confirm flag.
 */
package peldeTra;

public class UPBConfirmData {
   public int xact;
   public String opid;
   public boolean confirm;
}
