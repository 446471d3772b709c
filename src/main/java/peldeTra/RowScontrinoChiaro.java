/*
 * Holds one receipt line: quantity, weight, unit, net and extended prices, each discount kind and
 * points as ints, plus text code, description, VAT and tax identifier.
 */
package peldeTra;

public class RowScontrinoChiaro {
	public int howmany;
	public int extprice;
	public int fiddisc;
	public int massmdisc;
	public int manualdisc;
	public int tenderdisc;
	public int automaticdisc;
	public int points;
	public int unitprice;
	public int nettoprice;
	public int netextprice;
	public int weight;
	public String description;
	public String code;
	public String vat;
	public String taxidentifier;
	public int rtdeptid;
	public int item_type;
	public String multipack_barcode;
}
