/*
 * Sales for one VAT rate, with the tax amount stored separately.
 */
package peldeTra;

public class GrafanaVatSales {
    public float aliquota_iva;  
    public String descrizione;  
	public int vendite;    
	public int ammontare_iva;

	public int getAmount() {
		return this.vendite;
	}

	/**
	 * The float rate is appended in Java's float form, so IVA with 22.0f gives "IVA 22.0".
	 */
	public String getDescr() {
		return this.descrizione + " " + this.aliquota_iva;
	}
}
