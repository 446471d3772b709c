package quataTo;

/**
 * Result of a change operation, using the same rc codes as a cash-out.
 */
public class ChangeResponseData {
	
	// rc - The CPI return code
	//   Exception 	Definition
	// 0	CPI_SUCCESS	This means that all the banknotes were successfully removed from the cartridges.
	// 1	CPI_NOT_ALL_RECYCLED	This means that there was an error cycling a recycling cartridge.
	// 2	CPI_NOTE_JAM	There is a note jam in the transport module portion of the machine
	// 3	CPI_NOT_ALL_COUNTED	Not all the banknotes were cycled through the cash acceptance module
	// 4	CPI_CARD_NOT_COMPLETE	Error with number of physical belts associated with the borrow cartridge that is mounted
	// 5	CPI_CARD_IN_RECYCLE	A borrow cartridge in within one of the recycling cartridges
	// 6	CPI_OPTI_COUNT	Something is preventing an optimal count of the notes
	// 7	CPI_RECYCLE_NOTE_JAM	A note jam has occured in the recycling unit
	// 10	CPI_BAD_XIML	The XIML was rejected this is caused if the tc/trx pair are incorrect
	// 11	CPI_NES	Could not send the most resent XIML and status to the Tera Host
	// 12	CPI_TERA_REJECTED	The XIML document was rejected by the FDK server
	// 13	CPI_TERA_FAULT	The XIML document caused a fault on the FDK server.
    public int rc;

    // ex - A java exception that occurred.  Only populated if there was an error, empty if there was no error
    public String ex;
}
