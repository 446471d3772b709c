/*
 * Serializable record of one transaction: string fields, a loyalty flag and a sequence number;
 * clone gives a shallow field copy, or null if cloning throws.
 */
package Sam;

import java.io.Serializable;

public class TransactionList implements Serializable,Cloneable {

	String timestamp;
	String pos;
	String operator;
	String store;
	String xactnumber;
	String total;
	String sz_cpn_ord_no;
	String deviceid;
	String srtznumber;
	String srtdocnumber;
	String srttillid;
	String srtstoreid;
	String srtfiscserialid;
	boolean bl_loyalty;
	int master_sequence;

	@Override
	public Object clone() {
		try {
		return super.clone();
		} catch(Exception e) {return null;}
	}

}
