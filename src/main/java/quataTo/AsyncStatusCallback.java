package quataTo;

/**
 * Receives unsolicited events from the cash handler; each operation result comes in two overloads,
 * one with the exception raised.
 */
public interface AsyncStatusCallback {
    void sendAsyncStatus(AsyncStatusData asyncStatusData);

    /**
     * Reports an error event with its message and an associated URL.
     */
    void sendErrorEvent(ErrorEventData errordata);

    // Heart beat
    void heartBeat();

    // Change asynchronous response
    void ChangeResult(int rc);

    // Change asynchronous response
    void ChangeResult(int rc, Exception ex);

    // Collect asynchronous response
    void CollectResult(int rc);

    // Collect asynchronous response
    void CollectResult(int rc, Exception ex);

    // Unlock unit asynchronous response
    void UnlockUnitResult(int rc);

    // Unlock Unit asynchronous response
    void UnlockUnitResult(int rc, Exception ex);
}
