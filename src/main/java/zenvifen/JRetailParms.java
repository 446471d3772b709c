/*
 * Holds a retail name and two int gift load limits.
 */
package zenvifen;

public class JRetailParms {
	public String RetailName;
	public int GiftMinLoad;
	public int GiftMaxLoad;
}
