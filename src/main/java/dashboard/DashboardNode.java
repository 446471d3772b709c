/*
 * One tree entry: name, type string, id, online flag and child nodes.
 */
package dashboard;

public class DashboardNode {
	String name;
	String ntyp;
	int dnid;
	boolean online;
	DashboardNode[] children;
	
	public DashboardNode(int id, String nm, String type) {
		dnid = id;
		name = nm;
		ntyp = type;
		online = false;
	}
}
