/*
 * One print line with bold, double-height, double-width and barcode flags. isSconto and getResiduo
 * return the whole text when it contains sconto or residuo in any case, and null otherwise.
 */
package Sam;

class BillingLine{
	String s = "";
	int bold=0;
	int dh=0;
	int dw=0;
	int barcode=0;
	BillingLine(String s,int bold,int dh,int dw,int barcode){
		this.s=s;
		this.bold=bold;
		this.dh=dh;
		this.dw=dw;
		this.barcode=barcode;
	}

	public String isSconto(){
		String sconto = null;
		if(s.toLowerCase().contains("sconto")){
			sconto=s;
		}
		return sconto;
	}
	
	public String getResiduo(){
		String residuo = null;
		if(s.toLowerCase().contains("residuo")){
			residuo=s;
		}
		return residuo;
	}
}
