package zenvifen;

/**
 * this interface represents 2 generic query methods: a select returning a json array and an update
 */

public interface QueryCallbacks {
    
    /**
     * Returns the select result as a JSON array string.
     */
    public String SelectJsonArray(String SELECTquery);
    /**
     * Returns the count produced by the update.
     */
    public int Update(String UPDATEquery);

}
