/*
 * Item record with code, name, integer price and its Department.
 */
package json;

public class MemphisItems {
	public String code;
	public String name;
	public int price;
	public Department department;
}
