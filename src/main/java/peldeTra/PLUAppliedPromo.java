/*
 * Plain holder for one applied promotion: id, type, level, texts, quantity and amount.
 */
package peldeTra;

public class PLUAppliedPromo {
	public int _promoId;
	public int promoType;
	public String promoLevel;
	public String description;
	public String promoIdToLog;
	public int quantity;
	public int amount;
}
