/*
 * Plain holder for one open-period entry: opid, name, fname and period.
 */
package Sam;

public class OpenPeriodList {

	int opid;
	String name;
	String fname;
	String period;

}
