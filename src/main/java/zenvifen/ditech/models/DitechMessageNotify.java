package zenvifen.ditech.models;

/**
 * Answer to the printed-message notification.
 */
public class DitechMessageNotify {

	/**
	 * Keys keep the service's upper case. An absent key stays null.
	 */
	public String CODE;
	public String MESSAGE;
}
