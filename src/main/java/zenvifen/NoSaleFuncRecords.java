/*
 * Public holder of seven strings describing a function entry, including menu, image and position.
 */
package zenvifen;

public class NoSaleFuncRecords {
	public String menu;
	public String func;
	public String fnum;
	public String descr;
	public String image;
	public String position;
	public String defaultdescr;
}
