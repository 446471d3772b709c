/*
 * Builds the header record of an electronic invoice as named string values that Section turns into
 * one ';'-separated row. A static, insertion-ordered table describes every column with a title, a
 * boolean flag, a type letter, two length bounds and an optional list of allowed codes, and each
 * Header instance points its flds at that shared table. The constructor fills supplier data from
 * IpaProperties and transmission data from Customer, and setDocument, setCustomer, setPecSdi and
 * setSociounico then add per-invoice values. setPecSdi and setCustomer both write codiceUfficioPA,
 * and setSociounico overwrites the socioUnico copied at construction, so the last call decides the
 * stored value.
 */
package beldeZo;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.IpaProperties;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Column definitions live in the static map and values in the inherited per-instance val map, so
 * many headers can coexist with one schema.
 */
public class Header extends Section {

	// Field metadata
	static final String[] valuesRegimeFiscale = new String[] { "RF13", "RF14", "RF15", "RF16", "RF17", "RF18", "RF19" };
	static final String[] valuesTipoDocumento = new String[] { "TD01", "TD02", "TD03", "TD04", "TD05", "TD06", "TD20" };
	static final String[] valuesNumeroBollo = new String[] { "SI" };
	/**
	 * Shared by versione and formatoTrasmissione; the FPA12 or FPR12 value chosen in loadConfig
	 * always falls inside this list.
	 */
	static final String[] valuesVersione = new String[] { "FPA12", "FPR12" };
	static final String[] valuesSocioUnico = new String[] { "SU", "SM" };

	/**
	 * Insertion order here is the column order of Section.get and getTitles, so moving or
	 * inserting an entry shifts every later column of the output row and its title line; being
	 * static, the map is shared by all Header instances.
	 */
	static LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();
	static {
		fields.put("destinatario", new Field("Destinatario (PASOGEI se Pubblica Amm.)", true, "A", 7, 7, null));
		fields.put("codiceUfficioPA", new Field("Codice Ufficio PA", true, "A", 6, 7, null));
		// Dati Fornitore
		fields.put("idPaeseForn", new Field("IdPaese Forn", true, "A", 2, 2, null));
		// Free-text columns use -1 as the lower bound with only a maximum such as 28, while
		// fixed-width codes like idPaeseForn give equal bounds (2, 2).
		fields.put("idCodiceIVAForn", new Field("IdCodice IVA Forn", true, "A", -1, 28, null));
		fields.put("denominazioneForn", new Field("Denominazione Forn", true, "A", -1, 80, null));
		fields.put("regimeFiscaleForn", new Field("RegimeFiscale Forn", true, "A", 4, 4, valuesRegimeFiscale));
		fields.put("indirizzoForn", new Field("Indirizzo Forn", true, "A", -1, 60, null));
		fields.put("CAPForn", new Field("CAP Forn", true, "N", 5, 5, null));
		fields.put("comuneForn", new Field("Comune Forn", true, "A", -1, 60, null));
		fields.put("nazioneForn", new Field("Nazione Forn", true, "A", 2, 2, null));

		fields.put("ufficioREAForn", new Field("Ufficio REA Forn", false, "A", 2, 2, null));
		fields.put("numeroREAForn", new Field("Numero REA Forn", false, "A", -1, 20, null));
		fields.put("capitaleSocForn", new Field("Capitale soc. Forn", false, "F", 4, 15, null));
		// Dati Cliente
		fields.put("codiceFiscaleCliente", new Field("CodiceFiscale Cliente", true, "A", 11, 16, null));
		fields.put("idPaeseCliente", new Field("IdPaese Cliente", false, "A", 2, 2, null));
		fields.put("idCodiceIVACliente", new Field("IdCodice IVA Cliente", false, "A", -1, 28, null));
		fields.put("denominazioneCliente", new Field("Denominazione Cliente", false, "A", -1, 80, null));
		fields.put("indirizzoCliente", new Field("Indirizzo Cliente", true, "A", -1, 60, null));
		fields.put("provinciaCliente", new Field("Provincia Cliente", true, "A", -1, 60, null));
		fields.put("CAPCliente", new Field("CAP Cliente", true, "N", 5, 5, null));
		fields.put("comuneCliente", new Field("Comune Cliente", true, "A", -1, 60, null));
		fields.put("nazioneCliente", new Field("Nazione Cliente", true, "A", 2, 2, null));

		// Document Data
		fields.put("tipoDocumento", new Field("TipoDocumento", true, "A", 4, 4, valuesTipoDocumento));
		fields.put("numeroDocumento", new Field("Numero Documento", true, "A", -1, 20, null));
		// Both bounds are -1 here; setDocument stores the date already turned into text by
		// Field.dForm, so the column holds a string like every other.
		fields.put("dataDocumento", new Field("Data Documento", true, "D", -1, -1, null));
		fields.put("divisa", new Field("Divisa", true, "A", 3, 3, null));
		fields.put("numeroBollo", new Field("Numero Bollo", false, "A", 2, 2, valuesNumeroBollo));
		fields.put("importoBollo", new Field("Importo Bollo", false, "F", 4, 15, null));

		fields.put("versione", new Field("Versione", true, "A", 5, 5, valuesVersione));
		fields.put("formatoTrasmissione", new Field("Formato Trasmissione", true, "A", 5, 5, valuesVersione));
		fields.put("codiceDestinatario", new Field("Codice Destinatario", true, "A", 5, 5, null));
		fields.put("causale", new Field("Causale", true, "A", 5, 5, null));
		fields.put("PECDestinatario", new Field("PEC Destinatario", false, "A", 7, 256, null));
		fields.put("cessionarioIndirizzo", new Field("Stabile Organizzazione del cessionario: Indirizzo", false, "A",
				-1, 60, null));
		fields.put("cessionarioCAP", new Field("Stabile Organizzazione del cessionario: CAP", false, "N", 5, 5, null));
		fields.put("cessionarioComune", new Field("Stabile Organizzazione del cessionario: Comune", false, "A", -1,
				60, null));
		fields.put("cessionarioProvincia", new Field("Stabile Organizzazione del cessionario: Provincia", false, "A",
				2, 2, null));
		fields.put("cessionarioNazione", new Field("Stabile Organizzazione del cessionario: Nazione", false, "A", 2, 2,
				null));
		fields.put("cessionarioIdPaese", new Field("Rappresentante Fiscale del cessionario: IdPaese", false, "A", 2, 2,
				null));
		fields.put("cessionarioIdCodice", new Field("Rappresentante Fiscale del cessionario: IdCodice", false, "A", -1,
				28, null));
		fields.put("cessionarioDenominazione", new Field("Rappresentante Fiscale del cessionario: Denominazione", false,
				"A", -1, 80, null));
		fields.put("socioUnico", new Field("SocioUnico", false, "A", -1, 2, valuesSocioUnico));

		// Optional reason lines of at most 200 chars each
		fields.put("causale1", new Field("Causale", false, "A", 1, 200, null));
		fields.put("causale2", new Field("Causale (2)", false, "A", 1, 200, null));
		fields.put("causale3", new Field("Causale (3)", false, "A", 1, 200, null));
		fields.put("causale4", new Field("Causale (4)", false, "A", 1, 200, null));
		fields.put("causale5", new Field("Causale (5)", false, "A", 1, 200, null));
		fields.put("causale6", new Field("Causale (6)", false, "A", 1, 200, null));
		fields.put("causale7", new Field("Causale (7)", false, "A", 1, 200, null));
		fields.put("causale8", new Field("Causale (8)", false, "A", 1, 200, null));
		fields.put("causale9", new Field("Causale (9)", false, "A", 1, 200, null));
		fields.put("causale10", new Field("Causale (10)", false, "A", 1, 200, null));
		fields.put("mailToPDF", new Field("MailTo PDF", false, "A", 1, 200, null));

		fields.put("TelefonoForn", new Field("TelefonoForn", false, "A", 1, 200, null));
		fields.put("EmailForn", new Field("EmailForn", false, "A", 1, 200, null));

	}

	/**
	 * The constructor assigns the shared schema and then copies the configuration in, so a failing
	 * Field.set in loadConfig aborts construction with its exception.
	 */
	public Header(Customer cust, IpaProperties ipa) throws Exception {
		this.flds = fields;
		this.loadConfig(cust, ipa);
	}

	/**
	 * Legge la configurazione iniziale, memorizzandola nei valori dell'intestazione
	 * 
	 * @param cust
	 * @param ipa
	 * @throws Exception
	 */
	private void loadConfig(Customer cust, IpaProperties ipa) throws Exception {

		// Supplier columns are copied one to one from the IpaProperties fields of the same name.
		Field.set(this, "destinatario", ipa.destinatario);
		// Dati Fornitore
		Field.set(this, "idPaeseForn", ipa.idPaeseForn);
		Field.set(this, "idCodiceIVAForn", ipa.idCodiceIVAForn);
		Field.set(this, "denominazioneForn", ipa.denominazioneForn);
		Field.set(this, "regimeFiscaleForn", ipa.regimeFiscaleForn);
		Field.set(this, "indirizzoForn", ipa.indirizzoForn);
		Field.set(this, "CAPForn", ipa.CAPForn);
		Field.set(this, "comuneForn", ipa.comuneForn);
		Field.set(this, "nazioneForn", ipa.nazioneForn);
		Field.set(this, "ufficioREAForn", ipa.ufficioREAForn);
		Field.set(this, "capitaleSocForn", ipa.capitaleSocForn);

		Field.set(this, "socioUnico", ipa.socioUnico);
		Field.set(this, "divisa", ipa.divisa);
		Field.set(this, "TelefonoForn", ipa.TelefonoForn);
		Field.set(this, "EmailForn", ipa.EmailForn);
		Field.set(this, "versione", ipa.versione);

		// A Customer with bl_is_pa true yields FPA12, and any other yields FPR12.
		Field.set(this, "formatoTrasmissione", cust.bl_is_pa ? "FPA12" : "FPR12");
		// The SDI code is logged right after it is stored so the value used for this header
		// appears in the log.
		Field.set(this, "codiceDestinatario", cust.sz_sdi_code);
		BaseElvis.logger.info("AFTER cust.sz_sdi_code : " + cust.sz_sdi_code);
		Field.set(this, "causale", ".");
	}

	/**
	 * Called per document; the date is formatted before storage, so the caller passes a Date, not
	 * text.
	 */
	void setDocument(String tipo, String numero, Date date) throws Exception {
		Field.set(this, "tipoDocumento", tipo);
		Field.set(this, "numeroDocumento", numero);
		Field.set(this, "dataDocumento", Field.dForm.format(date));
	}

	/**
	 * Arguments map by position to the client columns, so swapping two String arguments silently
	 * fills the wrong columns; codiceUfficioPA set here is replaced if setPecSdi runs afterwards.
	 */
	void setCustomer(String codiceUfficioPA, String nome, String codFisc, String pIva, String indirizzo, String CAP,
			String comune, String nazione, String idPaese, String provincia) throws Exception {
		Field.set(this, "codiceUfficioPA", codiceUfficioPA);
		Field.set(this, "denominazioneCliente", nome);
		Field.set(this, "codiceFiscaleCliente", codFisc);
		Field.set(this, "idCodiceIVACliente", pIva);
		Field.set(this, "indirizzoCliente", indirizzo);

		Field.set(this, "CAPCliente", CAP);
		Field.set(this, "comuneCliente", comune);
		Field.set(this, "nazioneCliente", nazione);
		Field.set(this, "idPaeseCliente", idPaese);
		Field.set(this, "provinciaCliente", provincia);

	}

	void setPecSdi(String pec, String sdi) throws Exception {
		if ((pec != null) && (pec.length() >= 8)) // Per stare sicuro pretendo almeno un indirizzo da 8 caratteri
			Field.set(this, "PECDestinatario", pec);
		else
			Field.set(this, "PECDestinatario", "00000000");

		// Only a non-null code of exactly 7 characters is kept, matching the 7-character width the
		// destinatario column declares.
		if ((sdi != null) && (sdi.length() == 7))
			Field.set(this, "codiceUfficioPA", sdi);
		else
			Field.set(this, "codiceUfficioPA", "0000000");

	}

	/**
	 * Whatever argument is passed, socioUnico ends up as an empty string, replacing the value
	 * loadConfig copied from ipa.socioUnico.
	 */
	void setSociounico(String sociounico) throws Exception {
		Field.set(this, "socioUnico", "");
	}

}
