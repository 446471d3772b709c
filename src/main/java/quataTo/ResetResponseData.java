package quataTo;

/**
 * Result of a reset; rc codes 10 to 13 report XIML or FDK server failures.
 */
public class ResetResponseData {
	
	// rc - CPI return code. "0" indicates this operation was successful
	//	   Exception 	Definition
	// 0	CPI_SUCCESS	Reset was performed successfully
	// 1	CPI_RESET_FAULT	Unable to perform the requested reset
	// 10	CPI_BAD_XIML	The XIML was rejected this is caused if the tc/trx pair are incorrect
	// 11	CPI_NES	Cannot connect the FDK server to obtain the GSXDX or other XML information
	// 12	CPI_TERA_REJECTED	The XIML document was rejected by the FDK server
	// 13	CPI_TERA_FAULT	The XIML document caused a fault on the FDK server.
 	public int rc;

    /**
     * Exception text, present only on error.
     */
    public String ex;

}
