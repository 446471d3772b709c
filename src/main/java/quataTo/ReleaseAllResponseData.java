package quataTo;

/**
 * Result of emptying all cassettes, with the released cash grouped by type.
 */
public class ReleaseAllResponseData {
    // rc - The CPI return code
	//	   Exception 	Definition
	// 0	CPI_SUCCESS	Successfully emptied all cassettes/pockets
	// 1	CPI_CASS_NOT_PRESENT	The cash cassette is not present
	// 2	CPI_DENO_NOT_ACCEPTED	The note in the cassette is not a denomination accepted by the unit.
	// 3	CPI_DENO_NOT_LOADED	The cassette is present, but there is no value in it.
	// 4	CPI_CASSETTE_EMPTY	The cassette is empty.
	// 5	CPI_CASSETTE_FULL	The cassette is full
	// 6	CPI_CASS_DEV_ERROR	A generic cash cassette error has occurred.
	// 7	CPI_CASS_JAM	There is a jam in one of the cassettes.
    public int rc;

    // cash - The Cash denomination object consists of the following properties; type, denomination
    // 	type - the type of deposit
    //	denomination - the denomination object consists of the following properties; fv, cc, status, piece
    //		fv - the face value
    //		cc -  the currency code in ISO format
    //		status - the status of the denomination.  The status codes are defined with each denomination element.
    //		piece - the number of pieces of the status
    public Cash[] cash;

    /**
     * Exception text, present only on error.
     */
    public String ex;
}
