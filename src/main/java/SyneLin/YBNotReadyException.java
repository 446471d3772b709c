/*
 * Checked exception declared by rmicall; it adds no fields or constructors of its own.
 */
package SyneLin;

public class YBNotReadyException extends Exception{

	private static final long serialVersionUID = -1542485717915381099L;

}
