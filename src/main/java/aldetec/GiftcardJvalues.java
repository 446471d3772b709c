package aldetec;

/**
 * Per-card running totals: summed loaded and spent amounts, and how many of each.
 */
public class GiftcardJvalues {
	public int loaded;
	public int spent;
	public int n_loaded;
	public int n_spent;
}
