/*
 * Pairs an int discounted price with a promotion host id string.
 */
package peldeTra;

public class ScaleDiscountedPrice {
	public int discounted_price;
	public String promo_host_id;
}
