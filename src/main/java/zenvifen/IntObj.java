/*
 * Wraps one mutable int that can be shared by reference.
 */
package zenvifen;

public class IntObj {
	public int val;
}
