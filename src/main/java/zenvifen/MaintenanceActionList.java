/*
 * Plain holder pairing an action label with its icon file name.
 */
package zenvifen;

public class MaintenanceActionList {
	String descr;
	String image;
}
