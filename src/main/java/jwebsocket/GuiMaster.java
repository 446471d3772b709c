package jwebsocket;

/** Fields of an outgoing message that JsonFactory.sendJson looks at (Gson-mapped). */
public class GuiMaster {
	/**
	 * Gson fills these by exact key name, so the field names must match the JSON keys.
	 */
	public String Destination;
	public String Command;
	public Parms parms;

	public static class Parms {
		public String Callbackconfirm;
	}
}
