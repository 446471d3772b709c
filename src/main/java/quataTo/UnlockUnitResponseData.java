package quataTo;

/**
 * Result of an unlock; rc 1 also covers a unit that was not locked.
 */
public class UnlockUnitResponseData {

    // rc - CPI return code. "0" indicates this operation was successful
	//	   Exception 	Definition
	// 0	CPI_SUCCESS	Unit was successfully unlocked
	// 1	CPI_UNLOCK_FAILURE	Unable to unlock the unit. Unit was not locked when the command was issued.
 	public int rc;

    // ex - The java exception that occurred, of an exception occurred
    public String ex;

}
