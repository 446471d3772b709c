/*
 * Per-kitchen printer state, shared by all printers of one kitchen.
 */
package Sam;

public class KitchenPrinterStatus {

	public boolean prnErr;
	public int prnStatus;
	public boolean bjhimConnected = false;

}
