package quataTo;

/**
 * Result of a manual recharge; nonzero rc values report operator actions or a busy unit.
 */
public class ManualRechargeResponseData {
	// rc - CPI return code. "0" indicates this operation was successful
	//   Exception 	Definition
	// 0	CPI_SUCCESS	Manual recharge was successful
	// 1	CPI_RECHARGE_DENIED	The disabled or reverse position has been set at the manual recharge device.
	// 2	CPI_OVER_FORWARD	Staff has entered a FORWARD command during automatic processing. The setup guide must be followed to continue recycling by using the FORWARD command again.
	// 3	CPI_OVER_REVERSE	Staff has entered a REVERSE command during automatic processing. The setup guide must be followed to back the stuff note out, and continue recycling by using the FORWARD command again.
	// 4	CPI_UNIT_MODEL_ERROR	Some manual recharge system modules might not be recognized depending upon the machine classification (type).
	// 5	CPI_UNIT_BUSY	The previous recharging process has not been completed yet.
	// 6	CPI_NO_RECHARGE	There are no notes to be recharged currently
	// 7	CPI_OVER_CCH	Staff has entered a CCH command during automatic processing.
 	public int rc;

    // ex - The java exception that occurred, if an exception occurred
    public String ex;

}
