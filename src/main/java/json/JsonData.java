/*
 * Code-and-quantity pair, used as the data field of JsonError.
 */
package json;

public class JsonData {
	public String code;
	public int qty;
}
