package quataTo;

/**
 * Result of a counting unit reboot; rc 1 means the reboot failed.
 */
public class RebootResponseData {

	// rc - The CPI return code
    //	   Exception 	Definition
	// 0	CPI_SUCCESS	Successfully rebooted the counting unit
	// 1	CPI_REBOOT_FAULT	Unable to reboot the counting unit
    public int rc;

    /**
     * Exception text, present only on error.
     */
    public String ex;
}
