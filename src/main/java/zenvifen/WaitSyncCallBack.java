/*
 * Callback that runs one query, or an array of queries, and returns a string result.
 */
package zenvifen;

public interface WaitSyncCallBack {
    public String execute(String query, boolean queryType);

    public String execute(String[] query, boolean queryType);
}
