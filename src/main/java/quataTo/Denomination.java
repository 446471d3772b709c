package quataTo;

// fv = Face value of the cash
// cc = ISO currency code
// status = The status of the denomination, if known
//	    Status codes
//		0 = DENO_STATUS_ACCEPTABLE		Denomination is valid and acceptable
//		1 = DENO_STATUS_FAKE_NOTE ???		All Currency were counted as fake
//		2 = DENO_STATUS_NOT_COUNTED		All currency not yet counter including those fed through the pass-thru module
//		3 = DENO_STATUS_BAD_OCR			Counting not done because of bad ocr station. Approx. 100 bill sheet
//		4 = DENO_STATUS_BILL_JAM			Counting not yet from note jam
//		5 = DENO_STATUS_FS9000_PREVAL		All currency not counted because of FS9000
//		6 = DENO_STATUS_MULTI_FEED 
//		7 = DENO_STATUS_CIS_1 			All currency were counted as CIS1
//		8 = DENO_STATUS_CIS_2 			All currency were counted as CIS2
//		9 = DENO_STATUS_COUNT_ABORT		Counting not performed because user cancelled operation
// 		0xA = DENO_STATUS_PERMANENT_ERROR
//		0xB = DENO_STATUS_DEGRADED_ACCEPTABLE
//		0xC = DENO_STATUS_PASS_BILL
//		0xD = DENO_STATUS_POWER_INTERRUPTED	Counting not yet resumed from last utility power failure 
// piece = number of pieces associated with the status code
public class Denomination {
    /**
     * Face value as an int; the currency is given separately by cc.
     */
    public int fv;
    public String cc;
    /**
     * One of the DENO_STATUS codes listed above, from 0 to 0xD; piece counts the notes that carry
     * this status.
     */
    public int status;
    public int piece;
}
