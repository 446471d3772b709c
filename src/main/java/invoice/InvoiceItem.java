/*
 * Carries one invoice line: Gson fills it from query columns whose aliases match these field
 * names, and InvoiceA4 then sets QxP and netprice and builds merged lines with the seven-argument
 * constructor.
 */
package invoice;

public class InvoiceItem {
	
	public int id;
	public String code;
	public String description;
	public int quantity;
	public int netprice;
	/**
	 * Package access only; InvoiceA4 sets it to the rounded net amount of the whole line.
	 */
	int QxP;
	public int vat;
	public int price;
	public int discount;
	public int tax_code;
	public String codetype;
	public String unit;
	public int n2_orig_price;
	public int weight;
	public int decimal;
	public int n0_uom_code;
	public String internal_code;
	
	public InvoiceItem() {}
	
	public InvoiceItem(String code, String description, int quantity, int netprice,int QxP, int vat, int price) {
		this.description = description;
		this.quantity = quantity;
		this.netprice = netprice;
		this.QxP = QxP;
		this.vat = vat;
		this.price = price;
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
