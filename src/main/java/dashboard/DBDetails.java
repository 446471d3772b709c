/*
 * Carries the HTML text that each info method sends to the GUI.
 */
package dashboard;

public class DBDetails {
	public String text;
	
	public DBDetails(String t) { 
		text=t;
	}
}
