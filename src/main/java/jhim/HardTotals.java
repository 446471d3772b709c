package jhim;

/**
 * Hard totals entry gson class 
 */
public class HardTotals {
	/**
	 * The gson field that holds the whole hard-totals file; its name must match the JSON key.
	 */
	protected HTCategory[] htc; // Array di oggetti categoria
}
