package aldetec;

/**
 * Voucher totals: loaded and spent amounts plus the count of each, serialized into jvalues.
 */
public class VoucherJvalues {
	public int loaded;
	public int spent;
	public int n_loaded;
	public int n_spent;
}
