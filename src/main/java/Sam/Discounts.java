/*
 * Serializable holder of one discount's fields, each kept as a string.
 */
package Sam;

import java.io.Serializable;

public class Discounts implements Serializable {
	String sequence ;
	String itemFrom;
	String itemTo;
	String percOff;
	String percOffAmount;
	String allowance;
	String discItem;
	String discSubTot;
	String discTot;
}
