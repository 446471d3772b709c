/*
 * Flattens one invoice record, held in a Header, a Detail and a Footer object, into a single
 * semicolon-separated text line, and builds the matching title line from the same three kinds of
 * object. getFields asks each object for a value with get_fe, and getTitles asks for a title with
 * getTitles_fe. Both use the same fixed list of keys in the same order, so title n labels value n
 * on every data line. Neither method keeps state between calls, and each ends its line with a
 * newline. If an exception is thrown inside either method's try block, it is logged through
 * BaseElvis.logger and the method returns null.
 */
package beldeZo;

import zenvifen.BaseElvis;

import java.util.ArrayList;

/**
 * Holds no fields and only static methods, so callers need no instance and no set-up call. The
 * only link between getTitles and getFields is that their two key lists must stay identical in
 * content and order. Adding, removing or moving a key in one list without the same change in the
 * other shifts every later column. A reader matching titles to values by position would then pair
 * values with the wrong titles from that point onward.
 */
public class GetFields {
	
	
	/**
	 * Builds one data line from a single Header, Detail and Footer triple by looking up each fixed
	 * key on the object that owns it and joining the 267 results with semicolons. Only one Detail
	 * is read per call, so each call yields exactly one line. When several lines share a Header
	 * and Footer, the columns taken from h and f repeat the same values on each of them. Returns
	 * the line ending in a newline, or null if any lookup throws or if h, d or f is null, since
	 * the first call on a null object raises a NullPointerException inside the try.
	 */
	public static String getFields(Header h, Detail d, Footer f) {
		// Stays null unless the join below completes, so a null return is the caller's only sign
		// that the line could not be built. Nothing partial can be returned, because the whole
		// array must be built before the join runs.
		String aa = null;
		// The try covers every lookup and the join, so an exception from any get_fe call, or from
		// a null argument, is handled in one place rather than per field. It also means one
		// failing key discards the values of all the other keys for this record.
		try {
			// Elements are evaluated left to right, and each lookup's position in the array is its
			// column in the output. For example, destinatario is column 1;
			// castellettoIVAImponibile1, the first Footer key, is column 39, after the 38 Header
			// keys; and mailToPDF is column 267. The order is not grouped by source object.
			// socioUnico from h sits between IBAN and the contract keys, and payment dates and
			// amounts 2 to 7 follow causale1 to causale10 rather than sitting beside
			// dataScadenzaPagamento1 and importoPagamento1. If one call throws, the calls after it
			// are never made.
			String[] ss = {
					
			h.get_fe("destinatario"),
	    	h.get_fe("codiceUfficioPA"),
	    	h.get_fe("idPaeseForn"),
	    	h.get_fe("idCodiceIVAForn"),
	    	h.get_fe("denominazioneForn"),
	    	h.get_fe("regimeFiscaleForn"),
	    	h.get_fe("indirizzoForn"),
	    	h.get_fe("CAPForn"),
	    	h.get_fe("comuneForn"),
	    	h.get_fe("nazioneForn"),
	    	h.get_fe("ufficioREAForn"),
	    	h.get_fe("numeroREAForn"),
	    	h.get_fe("capitaleSocForn"),
	    	//Cliente
	    	h.get_fe("codiceFiscaleCliente"),
	    	h.get_fe("idPaeseCliente"),
	    	h.get_fe("idCodiceIVACliente"),
	    	h.get_fe("denominazioneCliente"),
	    	h.get_fe("indirizzoCliente"),
	    	h.get_fe("CAPCliente"),
	    	h.get_fe("comuneCliente"),
	    	h.get_fe("nazioneCliente"),
	    	//Dati generali
	    	h.get_fe("tipoDocumento"),
	    	h.get_fe("numeroDocumento"),
	    	h.get_fe("dataDocumento"),
	    	h.get_fe("divisa"),
	    	h.get_fe("numeroBollo"),	    	
	    	h.get_fe("importoBollo"),
	    	h.get_fe("versione"),
	    	h.get_fe("formatoTrasmissione"),
	    	h.get_fe("PECDestinatario"),
	    	//Cessionario
	    	h.get_fe("cessionarioIndirizzo"),
	    	h.get_fe("cessionarioCAP"),
	    	h.get_fe("cessionarioComune"),
	    	h.get_fe("cessionarioProvincia"),
	    	h.get_fe("cessionarioNazione"),
	    	h.get_fe("cessionarioIdPaese"),
	    	h.get_fe("cessionarioIdCodice"),
	    	h.get_fe("cessionarioDenominazione"),
	    	
	    	//Blocchetto IVA
	    	f.get_fe("castellettoIVAImponibile1"),
	    	f.get_fe("castellettoIVAImposta1"),
	    	f.get_fe("castellettoIVAAliquota1"),
	    	f.get_fe("naturaNonImp1"),
	    	f.get_fe("esigibilitaIVA1"),
	    	f.get_fe("riferimentoNormativo1"),
	    	
	    	f.get_fe("castellettoIVAImponibile2"),
	    	f.get_fe("castellettoIVAImposta2"),
	    	f.get_fe("castellettoIVAAliquota2"),
	    	f.get_fe("naturaNonImp2"),
	    	f.get_fe("esigibilitaIVA2"),
	    	f.get_fe("riferimentoNormativo2"),
	    		
	    	f.get_fe("castellettoIVAImponibile3"),
	    	f.get_fe("castellettoIVAImposta3"),
	    	f.get_fe("castellettoIVAAliquota3"),
	    	f.get_fe("naturaNonImp3"),
	    	f.get_fe("esigibilitaIVA3"),
	    	f.get_fe("riferimentoNormativo3"),
	    	
	    	f.get_fe("castellettoIVAImponibile4"),
	    	f.get_fe("castellettoIVAImposta4"),
	    	f.get_fe("castellettoIVAAliquota4"),
	    	f.get_fe("naturaNonImp4"),
	    	f.get_fe("esigibilitaIVA4"),
	    	f.get_fe("riferimentoNormativo4"),
	    	
	    	f.get_fe("castellettoIVAImponibile5"),
	    	f.get_fe("castellettoIVAImposta5"),
	    	f.get_fe("castellettoIVAAliquota5"),
	    	f.get_fe("naturaNonImp5"),
	    	f.get_fe("esigibilitaIVA5"),
	    	f.get_fe("riferimentoNormativo5"),

	    	    	
	    	//Dati relativi agli ordini di acquisto
	    	d.get_fe("numeroOrdine"),
	    	d.get_fe("dataOrdine"),
	    	d.get_fe("rigaOrdine"),
	    	d.get_fe("CIGOrdine"),
	    	d.get_fe("CUPOrdine"),
	    	
	    	//Dati relativi ai DDT
	    	d.get_fe("numeroDDT"),
	    	d.get_fe("dataDDT"),
	    	d.get_fe("numeroLineaDettaglio"),
	    	d.get_fe("tipoCessione"),
	    	    	
	    	//Dati relativi ai dettagli
	    	d.get_fe("codiceTipoArticolo"),
	    	d.get_fe("codiceValoreArticolo"),
	    	d.get_fe("descrizioneBeneServizio"),
	    	d.get_fe("prezzoUnitario"),
	    	d.get_fe("importoDettaglio"),
	    	d.get_fe("quantitaDettaglio"),
	    	d.get_fe("unitaMisura"),
	    	d.get_fe("aliquotaIVA"),
	    	d.get_fe("naturaNonImpDettaglio"),	
	    	
	    	//Dati relativi alle fatture di riferimento
	    	d.get_fe("rifInvoicDocNumber"),
	    	d.get_fe("rifInvoicDocDate"),
	    	    	
	    	   	
	    	//Altri dati gestionali
	    	d.get_fe("riferimentoAmministrazione"),
	    	d.get_fe("codiceArticolo"),
	    	d.get_fe("scontoMaggiorazioneDett1"),
	    	d.get_fe("percentualeScAddDett1"),
	    	d.get_fe("importoScAddDett1"),
	    	d.get_fe("scontoMaggiorazioneDett2"),
	    	d.get_fe("percentualeScAddDett2"),
	    	d.get_fe("importoScAddDett2"),	
	    	d.get_fe("scontoMaggiorazioneDett3"),
	    	d.get_fe("percentualeScAddDett3"),
	    	d.get_fe("importoScAddDett3"),	    	
	    	d.get_fe("scontoMaggiorazioneDett4"),
	    	d.get_fe("percentualeScAddDett4"),
	    	d.get_fe("importoScAddDett4"),	    	
	    	d.get_fe("scontoMaggiorazioneDett5"),
	    	d.get_fe("percentualeScAddDett5"),
	    	d.get_fe("importoScAddDett5"),	    	
	    	d.get_fe("scontoMaggiorazioneDett6"),
	    	d.get_fe("percentualeScAddDett6"),
	    	d.get_fe("importoScAddDett6"),	    	
	    	d.get_fe("scontoMaggiorazioneDett7"),
	    	d.get_fe("percentualeScAddDett7"),
	    	d.get_fe("importoScAddDett7"),	    	
	    	d.get_fe("scontoMaggiorazioneDett8"),
	    	d.get_fe("percentualeScAddDett8"),
	    	d.get_fe("importoScAddDett8"),	    	
	    	d.get_fe("scontoMaggiorazioneDett9"),
	    	d.get_fe("percentualeScAddDett9"),
	    	d.get_fe("importoScAddDett9"),	    	
	    	d.get_fe("scontoMaggiorazioneDett10"),
	    	d.get_fe("percentualeScAddDett10"),
	    	d.get_fe("importoScAddDett10"),
	    	d.get_fe("scontoMaggiorazioneDett11"),
	    	d.get_fe("percentualeScAddDett11"),
	    	d.get_fe("importoScAddDett11"),	    	
	    	d.get_fe("scontoMaggiorazioneDett12"),
	    	d.get_fe("percentualeScAddDett12"),
	    	d.get_fe("importoScAddDett12"),	    	
	    	d.get_fe("scontoMaggiorazioneDett13"),
	    	d.get_fe("percentualeScAddDett13"),
	    	d.get_fe("importoScAddDett13"),	    	
	    	d.get_fe("scontoMaggiorazioneDett14"),
	    	d.get_fe("percentualeScAddDett14"),
	    	d.get_fe("importoScAddDett14"),	    	
	    	d.get_fe("scontoMaggiorazioneDett15"),
	    	d.get_fe("percentualeScAddDett15"),
	    	d.get_fe("importoScAddDett15"),
	    	d.get_fe("altriTipoDato1"),
	    	d.get_fe("altriRiferimentoTesto1"),
	    	d.get_fe("altriRiferimentoNumero1"),
	    	d.get_fe("altriRiferimentoData1"),
	    	d.get_fe("altriTipoDato2"),
	    	d.get_fe("altriRiferimentoTesto2"),
	    	d.get_fe("altriRiferimentoNumero2"),
	    	d.get_fe("altriRiferimentoData2"),
	    	d.get_fe("altriTipoDato3"),
	    	d.get_fe("altriRiferimentoTesto3"),
	    	d.get_fe("altriRiferimentoNumero3"),
	    	d.get_fe("altriRiferimentoData3"),
	    	d.get_fe("altriTipoDato4"),
	    	d.get_fe("altriRiferimentoTesto4"),
	    	d.get_fe("altriRiferimentoNumero4"),
	    	d.get_fe("altriRiferimentoData4"),	    	
	    	d.get_fe("altriTipoDato5"),
	    	d.get_fe("altriRiferimentoTesto5"),
	    	d.get_fe("altriRiferimentoNumero5"),
	    	d.get_fe("altriRiferimentoData5"),
	    	d.get_fe("altriTipoDato6"),
	    	d.get_fe("altriRiferimentoTesto6"),
	    	d.get_fe("altriRiferimentoNumero6"),
	    	d.get_fe("altriRiferimentoData6"),
	    	d.get_fe("altriTipoDato7"),
	    	d.get_fe("altriRiferimentoTesto7"),
	    	d.get_fe("altriRiferimentoNumero7"),
	    	d.get_fe("altriRiferimentoData7"),
	    	d.get_fe("altriTipoDato8"),
	    	d.get_fe("altriRiferimentoTesto8"),
	    	d.get_fe("altriRiferimentoNumero8"),
	    	d.get_fe("altriRiferimentoData8"),	    	
	    	d.get_fe("altriTipoDato9"),
	    	d.get_fe("altriRiferimentoTesto9"),
	    	d.get_fe("altriRiferimentoNumero9"),
	    	d.get_fe("altriRiferimentoData9"),
	    	d.get_fe("altriTipoDato10"),
	    	d.get_fe("altriRiferimentoTesto10"),
	    	d.get_fe("altriRiferimentoNumero10"),
	    	d.get_fe("altriRiferimentoData10"),
	    	d.get_fe("dataInizioPeriodo"),
	    	d.get_fe("dataFinePeriodo"),
	    	d.get_fe("beneficiario"),
	    	
	    	//PDF
	    	d.get_fe("nomeFilePdf"),
	    	
	    	//Dati di pagamento
	    	f.get_fe("condizioniPagamento"),
	    	f.get_fe("modalitaPagamento"),
	    	
	    	f.get_fe("importoPagamento1"),
	    	f.get_fe("dataScadenzaPagamento1"),
	    			
	    	f.get_fe("IBAN"),
	    	
	    	h.get_fe("socioUnico"),
	    	
	    	d.get_fe("numeroContratto"),
	    	d.get_fe("dataContratto"),
	    	d.get_fe("CIGContratto"),
	    	d.get_fe("CUPContratto"),
	    	
	    	d.get_fe("numeroConvenzione"),
	    	d.get_fe("dataConvenzione"),
	    	d.get_fe("CIGConvenzione"),
	    	d.get_fe("CUPConvenzione"),
	    	    
	    	d.get_fe("numeroRicezioneMerce"),
	    	d.get_fe("dataRicezioneMerce"),
	    	d.get_fe("CIGRicezioneMerce"),
	    	d.get_fe("CUPRicezioneMerce"),
	    	
	    	f.get_fe("importoTotaleDocumento"),
	    	f.get_fe("arrotondamentoImportoTotaleDocumento"),
	    	
	    	f.get_fe("scontoMaggiorazione1"),
	    	f.get_fe("percentualeScAdd1"),
	    	f.get_fe("importoScAdd1"),
	    	f.get_fe("scontoMaggiorazione2"),
	    	f.get_fe("percentualeScAdd2"),
	    	f.get_fe("importoScAdd2"),	    	
	    	f.get_fe("scontoMaggiorazione3"),
	    	f.get_fe("percentualeScAdd3"),
	    	f.get_fe("importoScAdd3"),	    	
	    	f.get_fe("scontoMaggiorazione4"),
	    	f.get_fe("percentualeScAdd4"),
	    	f.get_fe("importoScAdd4"),	    	
	    	f.get_fe("scontoMaggiorazione5"),
	    	f.get_fe("percentualeScAdd5"),
	    	f.get_fe("importoScAdd5"),	    	
	    	f.get_fe("scontoMaggiorazione6"),
	    	f.get_fe("percentualeScAdd6"),
	    	f.get_fe("importoScAdd6"),	    	
	    	f.get_fe("scontoMaggiorazione7"),
	    	f.get_fe("percentualeScAdd7"),
	    	f.get_fe("importoScAdd7"),	    	
	    	f.get_fe("scontoMaggiorazione8"),
	    	f.get_fe("percentualeScAdd8"),
	    	f.get_fe("importoScAdd8"),	    	
	    	f.get_fe("scontoMaggiorazione9"),
	    	f.get_fe("percentualeScAdd9"),
	    	f.get_fe("importoScAdd9"),	    	
	    	f.get_fe("scontoMaggiorazione10"),
	    	f.get_fe("percentualeScAdd10"),
	    	f.get_fe("importoScAdd10"),
	    	f.get_fe("scontoMaggiorazione11"),
	    	f.get_fe("percentualeScAdd11"),
	    	f.get_fe("importoScAdd11"),	    	
	    	f.get_fe("scontoMaggiorazione12"),
	    	f.get_fe("percentualeScAdd12"),
	    	f.get_fe("importoScAdd12"),	    	
	    	f.get_fe("scontoMaggiorazione13"),
	    	f.get_fe("percentualeScAdd13"),
	    	f.get_fe("importoScAdd13"),	    	
	    	f.get_fe("scontoMaggiorazione14"),
	    	f.get_fe("percentualeScAdd14"),
	    	f.get_fe("importoScAdd14"),	    	
	    	f.get_fe("scontoMaggiorazione15"),
	    	f.get_fe("percentualeScAdd15"),
	    	f.get_fe("importoScAdd15"),
	    	h.get_fe("causale1"),
	    	h.get_fe("causale2"),
	    	h.get_fe("causale3"),
	    	h.get_fe("causale4"),
	    	h.get_fe("causale5"),
	    	h.get_fe("causale6"),
	    	h.get_fe("causale7"),
	    	h.get_fe("causale8"),
	    	h.get_fe("causale9"),
	    	h.get_fe("causale10"),
	    	f.get_fe("dataScadenzaPagamento2"),
	    	f.get_fe("dataScadenzaPagamento3"),
	    	f.get_fe("dataScadenzaPagamento4"),
	    	f.get_fe("dataScadenzaPagamento5"),
	    	f.get_fe("dataScadenzaPagamento6"),
	    	f.get_fe("dataScadenzaPagamento7"),
	    	f.get_fe("importoPagamento2"),	    	
	    	f.get_fe("importoPagamento3"),
	    	f.get_fe("importoPagamento4"),
	    	f.get_fe("importoPagamento5"),
	    	f.get_fe("importoPagamento6"),
	    	f.get_fe("importoPagamento7"),
	    	h.get_fe("mailToPDF")
	    	
	    	};

			// String.join puts the separator only between neighbouring elements, so 267 values
			// give 266 semicolons and none before the newline. For instance, {"A", "B", null}
			// would give A;B;null followed by a newline, because join writes a null element as the
			// text null. Values are not quoted or escaped. A value that itself contains a
			// semicolon or a newline therefore adds fields or lines for any reader that splits on
			// those characters.
			aa = String.join(";", ss) + "\n";

		} catch (Exception e) {
			// The exception is logged and not rethrown, so the caller carries on and must treat
			// the null return as the failure. Only Exception and its subclasses are caught here,
			// so an Error still propagates out of the method.
			BaseElvis.logger.logException(e);
		}

		// Returns either the complete newline-terminated line or null. An empty string is never
		// returned, because even a record whose values are all empty strings still produces 266
		// semicolons and the trailing newline.
		return aa;

	}  
	
	/**
	 * Builds the title line that goes above the data lines from getFields, calling getTitles_fe
	 * with the same keys in the same order. Titles for the Detail columns come only from the first
	 * element of dd; the other elements are never read. A one-element list therefore labels the
	 * columns just as well as the full list. Returns the newline-terminated line, or null if a
	 * title lookup throws inside the try block.
	 */
	public static String getTitles(Header h, ArrayList<Detail> dd, Footer f) {
		// This read happens before the try block. An empty dd throws IndexOutOfBoundsException,
		// and a null dd throws NullPointerException, straight to the caller without being logged,
		// so a list with at least one element is a precondition. A null first element fails later,
		// at its first getTitles_fe call inside the try, and is logged with a null result.
		Detail d = dd.get(0);
		// Remains null unless the join completes, matching the failure signal of getFields, so
		// callers can check both results the same way.
		String aa = null;
		// As in getFields, every lookup and the join share one handler, so any failure yields no
		// title line at all rather than a partial header row.
		try {
			// Must list exactly the same keys, in exactly the same order, as the array in
			// getFields, so that title n labels value n. Both arrays hold 267 entries, running
			// from destinatario to mailToPDF. Each key is also asked of the same kind of object in
			// both methods, for instance socioUnico of the Header and IBAN of the Footer. A key
			// moved between h, d and f in one list must move the same way in the other.
			String[] ss = {
					
					h.getTitles_fe("destinatario"),
	    	    	h.getTitles_fe("codiceUfficioPA"),
	    	    	h.getTitles_fe("idPaeseForn"),
	    	    	h.getTitles_fe("idCodiceIVAForn"),
	    	    	h.getTitles_fe("denominazioneForn"),
	    	    	h.getTitles_fe("regimeFiscaleForn"),
	    	    	h.getTitles_fe("indirizzoForn"),
	    	    	h.getTitles_fe("CAPForn"),
	    	    	h.getTitles_fe("comuneForn"),
	    	    	h.getTitles_fe("nazioneForn"),
	    	    	h.getTitles_fe("ufficioREAForn"),
	    	    	h.getTitles_fe("numeroREAForn"),
	    	    	h.getTitles_fe("capitaleSocForn"),
	    	    	
	    	    	//Cliente
	    	    	h.getTitles_fe("codiceFiscaleCliente"),
	    	    	h.getTitles_fe("idPaeseCliente"),
	    	    	h.getTitles_fe("idCodiceIVACliente"),
	    	    	h.getTitles_fe("denominazioneCliente"),
	    	    	h.getTitles_fe("indirizzoCliente"),
	    	    	h.getTitles_fe("CAPCliente"),
	    	    	h.getTitles_fe("comuneCliente"),
	    	    	h.getTitles_fe("nazioneCliente"),
	    	    	
	    	    	//Dati generali
	    	    	h.getTitles_fe("tipoDocumento"),
	    	    	h.getTitles_fe("numeroDocumento"),
	    	    	h.getTitles_fe("dataDocumento"),
	    	    	h.getTitles_fe("divisa"),
	    	    	h.getTitles_fe("numeroBollo"),	    	
	    	    	h.getTitles_fe("importoBollo"),
	    	    	h.getTitles_fe("versione"),
	    	    	h.getTitles_fe("formatoTrasmissione"),
	    	    	h.getTitles_fe("PECDestinatario"),
	    	    	
	    	    	//Cessionario
	    	    	h.getTitles_fe("cessionarioIndirizzo"),
	    	    	h.getTitles_fe("cessionarioCAP"),
	    	    	h.getTitles_fe("cessionarioComune"),
	    	    	h.getTitles_fe("cessionarioProvincia"),
	    	    	h.getTitles_fe("cessionarioNazione"),
	    	    	h.getTitles_fe("cessionarioIdPaese"),
	    	    	h.getTitles_fe("cessionarioIdCodice"),
	    	    	h.getTitles_fe("cessionarioDenominazione"),
	    	    	
	    	    	//Blocchetto IVA
	    	    	f.getTitles_fe("castellettoIVAImponibile1"),
	    	    	f.getTitles_fe("castellettoIVAImposta1"),
	    	    	f.getTitles_fe("castellettoIVAAliquota1"),
	    	    	f.getTitles_fe("naturaNonImp1"),
	    	    	f.getTitles_fe("esigibilitaIVA1"),
	    	    	f.getTitles_fe("riferimentoNormativo1"),
	    	    	
	    	    	f.getTitles_fe("castellettoIVAImponibile2"),
	    	    	f.getTitles_fe("castellettoIVAImposta2"),
	    	    	f.getTitles_fe("castellettoIVAAliquota2"),
	    	    	f.getTitles_fe("naturaNonImp2"),
	    	    	f.getTitles_fe("esigibilitaIVA2"),
	    	    	f.getTitles_fe("riferimentoNormativo2"),
	    	    		
	    	    	f.getTitles_fe("castellettoIVAImponibile3"),
	    	    	f.getTitles_fe("castellettoIVAImposta3"),
	    	    	f.getTitles_fe("castellettoIVAAliquota3"),
	    	    	f.getTitles_fe("naturaNonImp3"),
	    	    	f.getTitles_fe("esigibilitaIVA3"),
	    	    	f.getTitles_fe("riferimentoNormativo3"),
	    	    	
	    	    	f.getTitles_fe("castellettoIVAImponibile4"),
	    	    	f.getTitles_fe("castellettoIVAImposta4"),
	    	    	f.getTitles_fe("castellettoIVAAliquota4"),
	    	    	f.getTitles_fe("naturaNonImp4"),
	    	    	f.getTitles_fe("esigibilitaIVA4"),
	    	    	f.getTitles_fe("riferimentoNormativo4"),
	    	    	
	    	    	f.getTitles_fe("castellettoIVAImponibile5"),
	    	    	f.getTitles_fe("castellettoIVAImposta5"),
	    	    	f.getTitles_fe("castellettoIVAAliquota5"),
	    	    	f.getTitles_fe("naturaNonImp5"),
	    	    	f.getTitles_fe("esigibilitaIVA5"),
	    	    	f.getTitles_fe("riferimentoNormativo5"),
	    	    	    	
	    	    	//Dati relativi agli ordini di acquisto
	    	    	d.getTitles_fe("numeroOrdine"),
	    	    	d.getTitles_fe("dataOrdine"),
	    	    	d.getTitles_fe("rigaOrdine"),
	    	    	d.getTitles_fe("CIGOrdine"),
	    	    	d.getTitles_fe("CUPOrdine"),
	    	    	
	    	    	//Dati relativi ai DDT
	    	    	d.getTitles_fe("numeroDDT"),
	    	    	d.getTitles_fe("dataDDT"),
	    	    	d.getTitles_fe("numeroLineaDettaglio"),
	    	    	d.getTitles_fe("tipoCessione"),
	    	    	    	
	    	    	//Dati relativi ai dettagli
	    	    	d.getTitles_fe("codiceTipoArticolo"),
	    	    	d.getTitles_fe("codiceValoreArticolo"),
	    	    	d.getTitles_fe("descrizioneBeneServizio"),
	    	    	d.getTitles_fe("prezzoUnitario"),
	    	    	d.getTitles_fe("importoDettaglio"),
	    	    	d.getTitles_fe("quantitaDettaglio"),
	    	    	d.getTitles_fe("unitaMisura"),
	    	    	d.getTitles_fe("aliquotaIVA"),
	    	    	d.getTitles_fe("naturaNonImpDettaglio"),	
	    	    	
	    	    	//Dati relativi alle fatture di riferimento
	    	    	d.getTitles_fe("rifInvoicDocNumber"),
	    	    	d.getTitles_fe("rifInvoicDocDate"),
	    	    	    	
	    	    	   	
	    	    	//Altri dati gestionali
	    	    	d.getTitles_fe("riferimentoAmministrazione"),
	    	    	d.getTitles_fe("codiceArticolo"),
	    	    	d.getTitles_fe("scontoMaggiorazioneDett1"),
	    	    	d.getTitles_fe("percentualeScAddDett1"),
	    	    	d.getTitles_fe("importoScAddDett1"),
	    	    	d.getTitles_fe("scontoMaggiorazioneDett2"),
	    	    	d.getTitles_fe("percentualeScAddDett2"),
	    	    	d.getTitles_fe("importoScAddDett2"),	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett3"),
	    	    	d.getTitles_fe("percentualeScAddDett3"),
	    	    	d.getTitles_fe("importoScAddDett3"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett4"),
	    	    	d.getTitles_fe("percentualeScAddDett4"),
	    	    	d.getTitles_fe("importoScAddDett4"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett5"),
	    	    	d.getTitles_fe("percentualeScAddDett5"),
	    	    	d.getTitles_fe("importoScAddDett5"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett6"),
	    	    	d.getTitles_fe("percentualeScAddDett6"),
	    	    	d.getTitles_fe("importoScAddDett6"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett7"),
	    	    	d.getTitles_fe("percentualeScAddDett7"),
	    	    	d.getTitles_fe("importoScAddDett7"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett8"),
	    	    	d.getTitles_fe("percentualeScAddDett8"),
	    	    	d.getTitles_fe("importoScAddDett8"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett9"),
	    	    	d.getTitles_fe("percentualeScAddDett9"),
	    	    	d.getTitles_fe("importoScAddDett9"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett10"),
	    	    	d.getTitles_fe("percentualeScAddDett10"),
	    	    	d.getTitles_fe("importoScAddDett10"),
	    	    	d.getTitles_fe("scontoMaggiorazioneDett11"),
	    	    	d.getTitles_fe("percentualeScAddDett11"),
	    	    	d.getTitles_fe("importoScAddDett11"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett12"),
	    	    	d.getTitles_fe("percentualeScAddDett12"),
	    	    	d.getTitles_fe("importoScAddDett12"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett13"),
	    	    	d.getTitles_fe("percentualeScAddDett13"),
	    	    	d.getTitles_fe("importoScAddDett13"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett14"),
	    	    	d.getTitles_fe("percentualeScAddDett14"),
	    	    	d.getTitles_fe("importoScAddDett14"),	    	
	    	    	d.getTitles_fe("scontoMaggiorazioneDett15"),
	    	    	d.getTitles_fe("percentualeScAddDett15"),
	    	    	d.getTitles_fe("importoScAddDett15"),	    	
	    	    	d.getTitles_fe("altriTipoDato1"),
	    	    	d.getTitles_fe("altriRiferimentoTesto1"),
	    	    	d.getTitles_fe("altriRiferimentoNumero1"),
	    	    	d.getTitles_fe("altriRiferimentoData1"),
	    	    	d.getTitles_fe("altriTipoDato2"),
	    	    	d.getTitles_fe("altriRiferimentoTesto2"),
	    	    	d.getTitles_fe("altriRiferimentoNumero2"),
	    	    	d.getTitles_fe("altriRiferimentoData2"),
	    	    	d.getTitles_fe("altriTipoDato3"),
	    	    	d.getTitles_fe("altriRiferimentoTesto3"),
	    	    	d.getTitles_fe("altriRiferimentoNumero3"),
	    	    	d.getTitles_fe("altriRiferimentoData3"),
	    	    	d.getTitles_fe("altriTipoDato4"),
	    	    	d.getTitles_fe("altriRiferimentoTesto4"),
	    	    	d.getTitles_fe("altriRiferimentoNumero4"),
	    	    	d.getTitles_fe("altriRiferimentoData4"),	    	
	    	    	d.getTitles_fe("altriTipoDato5"),
	    	    	d.getTitles_fe("altriRiferimentoTesto5"),
	    	    	d.getTitles_fe("altriRiferimentoNumero5"),
	    	    	d.getTitles_fe("altriRiferimentoData5"),
	    	    	d.getTitles_fe("altriTipoDato6"),
	    	    	d.getTitles_fe("altriRiferimentoTesto6"),
	    	    	d.getTitles_fe("altriRiferimentoNumero6"),
	    	    	d.getTitles_fe("altriRiferimentoData6"),
	    	    	d.getTitles_fe("altriTipoDato7"),
	    	    	d.getTitles_fe("altriRiferimentoTesto7"),
	    	    	d.getTitles_fe("altriRiferimentoNumero7"),
	    	    	d.getTitles_fe("altriRiferimentoData7"),
	    	    	d.getTitles_fe("altriTipoDato8"),
	    	    	d.getTitles_fe("altriRiferimentoTesto8"),
	    	    	d.getTitles_fe("altriRiferimentoNumero8"),
	    	    	d.getTitles_fe("altriRiferimentoData8"),	    	
	    	    	d.getTitles_fe("altriTipoDato9"),
	    	    	d.getTitles_fe("altriRiferimentoTesto9"),
	    	    	d.getTitles_fe("altriRiferimentoNumero9"),
	    	    	d.getTitles_fe("altriRiferimentoData9"),
	    	    	d.getTitles_fe("altriTipoDato10"),
	    	    	d.getTitles_fe("altriRiferimentoTesto10"),
	    	    	d.getTitles_fe("altriRiferimentoNumero10"),
	    	    	d.getTitles_fe("altriRiferimentoData10"),
	    	    	d.getTitles_fe("dataInizioPeriodo"),
	    	    	d.getTitles_fe("dataFinePeriodo"),
	    	    	d.getTitles_fe("beneficiario"),
	    	    	
	    	    	//PDF
	    	    	d.getTitles_fe("nomeFilePdf"),
	    	    	
	    	    	//Dati di pagamento
	    	    	f.getTitles_fe("condizioniPagamento"),
	    	    	f.getTitles_fe("modalitaPagamento"),
	    	    	
	    	    	f.getTitles_fe("importoPagamento1"),
	    	    	f.getTitles_fe("dataScadenzaPagamento1"),
	    	    			
	    	    	f.getTitles_fe("IBAN"),
	    	    	
	    	    	h.getTitles_fe("socioUnico"),
	    	    	
	    	    	d.getTitles_fe("numeroContratto"),
	    	    	d.getTitles_fe("dataContratto"),
	    	    	d.getTitles_fe("CIGContratto"),
	    	    	d.getTitles_fe("CUPContratto"),
	    	    	
	    	    	d.getTitles_fe("numeroConvenzione"),
	    	    	d.getTitles_fe("dataConvenzione"),
	    	    	d.getTitles_fe("CIGConvenzione"),
	    	    	d.getTitles_fe("CUPConvenzione"),
	    	    	    
	    	    	d.getTitles_fe("numeroRicezioneMerce"),
	    	    	d.getTitles_fe("dataRicezioneMerce"),
	    	    	d.getTitles_fe("CIGRicezioneMerce"),
	    	    	d.getTitles_fe("CUPRicezioneMerce"),
	    	    	
	    	    	f.getTitles_fe("importoTotaleDocumento"),
	    	    	f.getTitles_fe("arrotondamentoImportoTotaleDocumento"),
	    	    	
	    	    	f.getTitles_fe("scontoMaggiorazione1"),
	    	    	f.getTitles_fe("percentualeScAdd1"),
	    	    	f.getTitles_fe("importoScAdd1"),
	    	    	f.getTitles_fe("scontoMaggiorazione2"),
	    	    	f.getTitles_fe("percentualeScAdd2"),
	    	    	f.getTitles_fe("importoScAdd2"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione3"),
	    	    	f.getTitles_fe("percentualeScAdd3"),
	    	    	f.getTitles_fe("importoScAdd3"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione4"),
	    	    	f.getTitles_fe("percentualeScAdd4"),
	    	    	f.getTitles_fe("importoScAdd4"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione5"),
	    	    	f.getTitles_fe("percentualeScAdd5"),
	    	    	f.getTitles_fe("importoScAdd5"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione6"),
	    	    	f.getTitles_fe("percentualeScAdd6"),
	    	    	f.getTitles_fe("importoScAdd6"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione7"),
	    	    	f.getTitles_fe("percentualeScAdd7"),
	    	    	f.getTitles_fe("importoScAdd7"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione8"),
	    	    	f.getTitles_fe("percentualeScAdd8"),
	    	    	f.getTitles_fe("importoScAdd8"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione9"),
	    	    	f.getTitles_fe("percentualeScAdd9"),
	    	    	f.getTitles_fe("importoScAdd9"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione10"),
	    	    	f.getTitles_fe("percentualeScAdd10"),
	    	    	f.getTitles_fe("importoScAdd10"),
	    	    	f.getTitles_fe("scontoMaggiorazione11"),
	    	    	f.getTitles_fe("percentualeScAdd11"),
	    	    	f.getTitles_fe("importoScAdd11"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione12"),
	    	    	f.getTitles_fe("percentualeScAdd12"),
	    	    	f.getTitles_fe("importoScAdd12"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione13"),
	    	    	f.getTitles_fe("percentualeScAdd13"),
	    	    	f.getTitles_fe("importoScAdd13"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione14"),
	    	    	f.getTitles_fe("percentualeScAdd14"),
	    	    	f.getTitles_fe("importoScAdd14"),	    	
	    	    	f.getTitles_fe("scontoMaggiorazione15"),
	    	    	f.getTitles_fe("percentualeScAdd15"),
	    	    	f.getTitles_fe("importoScAdd15"),
	    	    	h.getTitles_fe("causale1"),
	    	    	h.getTitles_fe("causale2"),
	    	    	h.getTitles_fe("causale3"),
	    	    	h.getTitles_fe("causale4"),
	    	    	h.getTitles_fe("causale5"),
	    	    	h.getTitles_fe("causale6"),
	    	    	h.getTitles_fe("causale7"),
	    	    	h.getTitles_fe("causale8"),
	    	    	h.getTitles_fe("causale9"),
	    	    	h.getTitles_fe("causale10"),
	    	    	f.getTitles_fe("dataScadenzaPagamento2"),
	    	    	f.getTitles_fe("dataScadenzaPagamento3"),
	    	    	f.getTitles_fe("dataScadenzaPagamento4"),
	    	    	f.getTitles_fe("dataScadenzaPagamento5"),
	    	    	f.getTitles_fe("dataScadenzaPagamento6"),
	    	    	f.getTitles_fe("dataScadenzaPagamento7"),
	    	    	f.getTitles_fe("importoPagamento2"),	    	
	    	    	f.getTitles_fe("importoPagamento3"),
	    	    	f.getTitles_fe("importoPagamento4"),
	    	    	f.getTitles_fe("importoPagamento5"),
	    	    	f.getTitles_fe("importoPagamento6"),
	    	    	f.getTitles_fe("importoPagamento7"),
	    	    	h.getTitles_fe("mailToPDF")
	    	    	

			};
			
			// Uses the same separator and newline terminator as the data lines, so the title line
			// has the same 267 fields and 266 semicolons. It can be written directly before the
			// data lines. A title containing a semicolon would split its column in the same way a
			// value would.
			aa = String.join(";", ss) + "\n";
    	
		} catch (Exception e) {
			// Logged and swallowed as in getFields; the caller receives null instead of a title
			// line and has to check for it before writing.
			BaseElvis.logger.logException(e);
		}
    	
    	// Returns the title line or null. Apart from Errors, the only exceptions that reach the
    	// caller instead of this return are those raised when reading dd before the try.
    	return aa;
    	
	}
}
