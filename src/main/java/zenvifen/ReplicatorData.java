package zenvifen;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implments the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */

public class ReplicatorData {
    
    /**
     * One replication row: action is a single-character code, jsondata the payload, condition the
     * target filter.
     */
    public String tablename;
    public char action;
    public String jsondata;
    public int storeid;
    public int logoid;
    public String condition;
    
}
