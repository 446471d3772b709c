/*
 * Carries a points amount with its campaign and initiative numbers.
 */
package peldeTra;

public class ReturnPoints {
	public int campaign;
	public int initiative; 
	public int points;
}
