package zenvifen;

/**
 * Unset fields default to null and 0.
 */
public class ImportData {

    public String table;    // Table to import
    public String json;
    public int store;       // store ID to put
    public int client;
}
