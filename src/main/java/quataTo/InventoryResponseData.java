package quataTo;

/**
 * Inventory result; cash holds the per-type denominations and ex holds error text, if any.
 */
public class InventoryResponseData {
	// rc - The CPI return code
    //	   Exception 	Definition
	// 0	CPI_SUCCESS	Cassette declares within and working correctly
	// 1	CPI_CASS_NOT_PRESENT	The cash cassette is not present
	// 2	CPI_DENO_NOT_ACCEPTED	The note in the cassette is not a denomination accepted by the unit.
	// 3	CPI_DENO_NOT_LOADED	The cassette is present, but there is no value in it.
	// 4	CPI_CASSETTE_EMPTY	The cassette is empty.
	// 5	CPI_CASSETTE_FULL	The cassette is full
	// 6	CPI_CASS_DEV_ERROR	A generic cash cassette error has occurred.
	// 7	CPI_CASS_JAM	There is a jam in one of the cassettes.
    public int rc;
    /**
     * Denominations grouped by recycling type.
     */
    public Cash[] cash;
    public String ex;
}
