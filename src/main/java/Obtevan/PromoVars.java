/*
 * Holds an array of Promovar entries; the array stays null until assigned.
 */
package Obtevan;

public class PromoVars {
	public Promovar[] promovars;
}
