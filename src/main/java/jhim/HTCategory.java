/*
 * Named hard-totals category; val stays null when the category has no items.
 */
package jhim;

public class HTCategory {
	public String descr = null;
	public HTItem[] val= null;
}
