package quataTo;

/**
 * Result of a cash-out; rc follows the code table below, and a nonzero rc can still mean the
 * counted notes are valid.
 */
public class CashOutResponseData {

	// rc - The CPI return code
    //	   Exception 	Definition
	// 0	CPI_SUCCESS	This means that all the banknotes were successfully removed from the recycling units without any errors
	// 1	CPI_NOT_ALL_RECYCLED	This means that there was an error recycling one or more of the recycling units. However, all the banknotes in the colected units were properly counted
	// 2	CPI_NOTE_JAM	A note or notes were jammed in the transport.  Not all banknotes would be counted properly.
	// 3	CPI_NOT_ALL_COUNTED	This means that not all the banknotes were counted via the cash acceptance module.  However, all the banknotes which were counted would be valid.
	// 4	CPI_CARD_NOT_COMPLETE	This means that there is an error in the borrow cartridge related to the fact that it is either complete, or empty, or disabled.
	// 5	CPI_CARD_IN_RECYCLE	One of the recycling cartridges has a borrow cartridge mounted upon it.
	// 6	CPI_OPTI_COUNT	Unable to perform an optimum count without a borrow cartridge.
	// 7	 CPI_RECYCLE_NOTE_JAM	A jam has occured in the recycling portion of the counter. 
	// 10	CPI_BAD_XIML	The XIML sent in the document is in some way incorrect. This is indicated from the Tera Rec if there is a hLevel of the number of trx is not correspond to the levels of the trx in the doc (or it’s not like tc is in in the XIML).
	// 11	CPI_NES	Could not send send the most resent XIML and status to the Tera Host.
	// 12	CPI_TERA_REJECTED	The XIML sent by the FDK/CPI server was rejected.  
	// 13	CPI_TERA_FAULT	The XIML sent by the FDK/CPI server has caused a fault.
    public int rc;

    // ex - Java Exception.  It will be populated if there was an error, empty if not.
	
    public String ex;

}
