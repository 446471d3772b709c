package quataTo;

public class ChangeCancelResponseData {
    // rc - CPI return code. "0" indicates this operation was successful
	// ex - A java exception that occured.  Only populated if there was an error
    public int rc;

    /**
     * Java exception text, populated only on error.
     */
    public String ex;
}
