package peldeTra;

/**
 * A single dynamic menu entry: its label, its command and flags.
 */
public class DynamicMenu {
	public int id;
	public String label;
	public String command;
	public boolean disabled;	
	public boolean bold;
}
