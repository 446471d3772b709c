/*
 * Plain holder for a currency's name, symbol, description and decimal count.
 */
package zenvifen.locale;

public class CurrencyInfo {
	public String name;
	public String symbol;
	public String description;
	public int decimalsAmount;
}
