/*
 * Carries an error text and a URL for AsyncStatusCallback.sendErrorEvent.
 */
package quataTo;

public class ErrorEventData {
    public String error;
    public String url;
}
