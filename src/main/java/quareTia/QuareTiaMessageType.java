/*
 * String constants naming the message types a request may carry.
 */
package quareTia;

public class QuareTiaMessageType {
	public static final String sellItem = "SELL_ITEM";
	public static final String printMessage = "PRINT_MESSAGE";
}
