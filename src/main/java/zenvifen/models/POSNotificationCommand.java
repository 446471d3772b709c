/*
 * Notification payload with defaults: a placeholder message, primary color, top position, duration
 * 3000 and one OK button.
 */
package zenvifen.models;

public class POSNotificationCommand {
	public String message = "Empty Notification!";
	public String color = "primary";
	public String position = "top";
	public int duration = 3000;

	public String[] buttons = {
		"OK"
	};
}
