package quataTo;

/**
 * Carries an asynchronous status event; all fields are strings, so amounts arrive as text.
 */
public class AsyncStatusData {
    // The current status of Cash Handler
    public String status;
    // Returned only with "deposit" or "depositEnd" event to show the total deposit amount
    public String amount;
    // Any previous error in case of a reset
    public String error;
}
