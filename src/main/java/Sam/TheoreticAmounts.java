/*
 * Plain field holder with no methods: period, description, tender number, type.
 */
package Sam;

public class TheoreticAmounts{

	String dt_period_no;
	String sz_description;
	int n0_tender_no;
	String sz_tender_type;
	int n0_teorico;

}
