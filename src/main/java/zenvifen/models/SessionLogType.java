/*
 * String constants for log entry types; note that INFO holds the value tertiary.
 */
package zenvifen.models;

public class SessionLogType {
	public static String SUCCESS = "success";
	public static String INFO = "tertiary";
	public static String WARNING = "warning";
	public static String DANGER = "danger";
}
