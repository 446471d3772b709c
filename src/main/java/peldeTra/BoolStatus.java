/*
 * Wraps a single boolean so it can travel as an object.
 */
package peldeTra;

public class BoolStatus {
	public boolean status;

}
