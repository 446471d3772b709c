/*
 * Holds a set of public string properties; setIpaProperties overwrites each of the seventeen
 * fields with the matching field of another instance.
 */
package zenvifen;

public class IpaProperties {
	public String destinatario;
	public String idPaeseForn;
	public String idCodiceIVAForn;
	public String denominazioneForn;
	public String regimeFiscaleForn;
	public String indirizzoForn;
	public String CAPForn;
	public String comuneForn;
	public String nazioneForn;
	public String ufficioREAForn;
	public String capitaleSocForn;
	public String socioUnico ;
	public String versione ;
	public String formatoTrasmissione;
	public String TelefonoForn;
	public String EmailForn;
	
	/**
	 * References are copied, so both objects then hold the same strings; a null ipa throws
	 * NullPointerException before any field changes.
	 */
	public void setIpaProperties(IpaProperties ipa)
	{
		this.destinatario=ipa.destinatario;
		this.idPaeseForn=ipa.idPaeseForn;
		this.idCodiceIVAForn=ipa.idCodiceIVAForn;
		this.denominazioneForn=ipa.denominazioneForn;
		this.regimeFiscaleForn=ipa.regimeFiscaleForn;
		this.indirizzoForn=ipa.indirizzoForn;
		this.CAPForn=ipa.CAPForn;
		this.comuneForn=ipa.comuneForn;
		this.nazioneForn=ipa.nazioneForn;
		this.ufficioREAForn=ipa.ufficioREAForn;
		this.capitaleSocForn=ipa.capitaleSocForn;
		this.socioUnico=ipa.socioUnico;
		this.divisa=ipa.divisa;
		this.versione=ipa.versione;
		this.formatoTrasmissione=ipa.formatoTrasmissione;
		this.TelefonoForn=ipa.TelefonoForn;
		this.EmailForn=ipa.EmailForn;
	}
	/**
	 * Declared below the method, but it is still copied at the same point as the other fields.
	 */
	public String divisa;
	
}
