/*
 * Plain data holder for a department: numeric id, name and icon.
 */
package json;

public class Department {
	public int id;
	public String name;
	public String icon;
}
