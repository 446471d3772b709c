/*
 * Holds one scanned data string and its quantity.
 */
package peldeTra;

public class ScanData {
	public String Data;
    public int Qty;
}
