/*
 * Wraps one string value in a public field that starts null.
 */
package Obtevan;

public class JsonReceiptLines {
	public String val;
}
