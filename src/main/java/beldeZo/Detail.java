/*
 * Describes one invoice detail line as a set of named text fields and fills them from numbers,
 * dates and codes. A static initializer builds one insertion-ordered map of Field definitions, and
 * every instance points to that same map through flds, while Field.set stores each value in the
 * section's val map. The constructors write the description, prices, VAT rate and a line number
 * taken from a static counter. The other methods fill optional groups such as discounts, extra
 * references, and order, contract, agreement or goods-receipt data. A null argument leaves its
 * field unset, and indexed groups take zero-based indexes that map to names ending in 1 and up.
 */
package beldeZo;

import java.util.Date;
import java.util.LinkedHashMap;

public class Detail extends Section {
	/**
	 * Shared by every Detail, so the Field objects inside are the same for all instances: once any
	 * instance sets a field, that Field's used flag is true for every instance.
	 */
	static LinkedHashMap<String, Field> fields = new LinkedHashMap<>();

	/**
	 * Allowed codes handed to Field as values; discount writes only SC or MG into the matching
	 * entries.
	 */
	static final String[] valuesScontoMaggiorazioneDett = { "SC", "MG" };
	static final String[] valuesTipoCessione = { "SC", "PR", "AB", "AC" };
	static final String[] valuesNaturaNonImpDettaglio = { "N1", "N2", "N3", "N4", "N5", "N6", "N7" };

	/**
	 * Next line number to hand out. It starts at 0 as an int default and grows by one for each
	 * Detail built by either constructor, so the first Detail gets "0" unless a caller sets this
	 * first.
	 */
	public static int nLine;

	static {
		// Field arguments are title, required, format, minlen, maxlen and allowed values, where -1
		// lifts a length bound. The required flag actually stored depends on
		// BeldeZo.isFatturaElettronica at the moment this block runs, which is when Detail is
		// first initialized.
		fields.put("numeroOrdine", new Field("Numero Ordine", false, "A", -1, 20, null));
		fields.put("dataOrdine", new Field("Data Ordine", false, "D", -1, -1, null));
		fields.put("rigaOrdine", new Field("Riga Ordine", false, "A", -1, 20, null));
		fields.put("CIGOrdine", new Field("CIG Ordine", false, "A", -1, 15, null));
		fields.put("CUPOrdine", new Field("CUP Ordine", false, "A", -1, 15, null));

		fields.put("numeroDDT", new Field("Numero DDT", false, "A", -1, 20, null));
		fields.put("dataDDT", new Field("Data DDT", false, "D", -1, -1, null));
		// Format N with maxlen 4, so once used, a line number of 10000 or more fails length
		// validation.
		fields.put("numeroLineaDettaglio", new Field("NumeroLinea dettaglio", false, "N", -1, 4, null));
		fields.put("tipoCessione", new Field("TipoCessione", false, "A", -1, 2, valuesTipoCessione));
		fields.put("codiceTipoArticolo", new Field("CodiceTipoArticolo", false, "A", -1, 35, null));
		fields.put("codiceValoreArticolo", new Field("CodiceValoreArticolo", false, "A", -1, 35, null));

		fields.put("descrizioneBeneServizio", new Field("Descrizione Bene/Servizio (100 ctr)", true, "A", -1, 1000, null));
		// The constructors format this with "%,.5f", which always yields at least seven
		// characters, so the zero padding to minlen 4 in Field.set never applies here.
		fields.put("prezzoUnitario", new Field("Prezzo unitario", true, "F", 4, 21, null));
		fields.put("importoDettaglio", new Field("Importo Dettaglio", true, "F", 4, 21, null));
		// Format A with minlen 4, so Field.set left-pads short quantities with zeros: quantity 5
		// is stored as "0005".
		fields.put("quantitaDettaglio", new Field("Quantità Dettaglio", false, "A", 4, 21, null));
		fields.put("unitaMisura", new Field("Unità Misura", true, "A", -1, 10, null));

		fields.put("aliquotaIVA", new Field("Aliquota IVA", true, "A", 4, 6, null));
		// minlen equals maxlen, so a stored value must be exactly two characters; a one-character
		// value such as "N" is first padded by Field.set to "0N".
		fields.put("naturaNonImpDettaglio",
				new Field("Natura non imp dettaglio", false, "A", 2, 2, valuesNaturaNonImpDettaglio));
		fields.put("rifInvoicDocNumber", new Field("Rif_Invoic_doc_number", false, "A", -1, 20, null));
		fields.put("rifInvoicDocDate", new Field("Rif_Invoic_doc_date", false, "D", -1, -1, null));
		fields.put("riferimentoAmministrazione", new Field("RiferimentoAmministrazione", false, "A", -1, 20, null));
		fields.put("codiceArticolo", new Field("CodiceArticolo", false, "A", -1, -1, null));

		// Group 1 is written out here; together with the loop below this gives 15 discount groups,
		// reached through discount indexes 0 to 14.
		fields.put("scontoMaggiorazioneDett1",
				new Field("ScontoMaggiorazioneDett", false, "A", 2, 2, valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett1", new Field("PercentualeScAddDett", false, "F", 4, 6, null));
		fields.put("importoScAddDett1", new Field("ImportoScAddDett", false, "F", 4, 15, null));

		// discount / surcharge entries 2..15
		for (int i = 1; i < 15; i++) {
			// i runs from 1 to 14, so the suffixes produced are 2 through 15 and no name collides
			// with group 1.
			fields.put("scontoMaggiorazioneDett" + (i + 1),
					new Field("ScontoMaggiorazioneDett (" + (i + 1) + ")", false, "A", 2, 2,
							valuesScontoMaggiorazioneDett));
			fields.put("percentualeScAddDett" + (i + 1), new Field("PercentualeScAddDett (" + (i + 1) + ")", false, "F", 4, 6,
					null));
			fields.put("importoScAddDett" + (i + 1), new Field("ImportoScAddDett (" + (i + 1) + ")", false, "F", 4, 15, null));
		}

		// Ten AltriDatiGestionali groups follow, filled through setRiferimento with indexes 0 to
		// 9; setRiferimento leaves the TipoDato entries untouched.
		fields.put("altriTipoDato1", new Field("AltriDatiGestionali: TipoDato (1)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto1", new Field("AltriDatiGestionali: RiferimentoTesto (1)", false, "A", -1, 60, null));
		// minlen 4 means Field.set zero-pads short reference numbers: "12" is stored as "0012".
		fields.put("altriRiferimentoNumero1",
				new Field("AltriDatiGestionali: RiferimentoNumero (1)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData1", new Field("AltriDatiGestionali: RiferimentoData (1)", false, "D", -1, -1, null));

		fields.put("altriTipoDato2", new Field("AltriDatiGestionali: TipoDato (2)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto2", new Field("AltriDatiGestionali: RiferimentoTesto (2)", false, "A", -1, 60, null));
		fields.put("altriRiferimentoNumero2",
				new Field("AltriDatiGestionali: RiferimentoNumero (2)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData2", new Field("AltriDatiGestionali: RiferimentoData (2)", false, "D", -1, -1, null));

		fields.put("altriTipoDato3", new Field("AltriDatiGestionali: TipoDato (3)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto3", new Field("AltriDatiGestionali: RiferimentoTesto (3)", false, "A", -1, 60, null));
		fields.put("altriRiferimentoNumero3",
				new Field("AltriDatiGestionali: RiferimentoNumero (3)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData3", new Field("AltriDatiGestionali: RiferimentoData (3)", false, "D", -1, -1, null));

		fields.put("altriTipoDato4", new Field("AltriDatiGestionali: TipoDato (4)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto4", new Field("AltriDatiGestionali: RiferimentoTesto (4)", false, "A", -1, 60, null));
		fields.put("altriRiferimentoNumero4",
				new Field("AltriDatiGestionali: RiferimentoNumero (4)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData4", new Field("AltriDatiGestionali: RiferimentoData (4)", false, "D", -1, -1, null));

		fields.put("altriTipoDato5", new Field("AltriDatiGestionali: TipoDato (5)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto5", new Field("AltriDatiGestionali: RiferimentoTesto (5)", false, "A", -1, 60, null));
		fields.put("altriRiferimentoNumero5",
				new Field("AltriDatiGestionali: RiferimentoNumero (5)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData5", new Field("AltriDatiGestionali: RiferimentoData (5)", false, "D", -1, -1, null));

		fields.put("altriTipoDato6", new Field("AltriDatiGestionali: TipoDato (6)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto6", new Field("AltriDatiGestionali: RiferimentoTesto (6)", false, "A", -1, 60, null));
		fields.put("altriRiferimentoNumero6",
				new Field("AltriDatiGestionali: RiferimentoNumero (6)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData6", new Field("AltriDatiGestionali: RiferimentoData (6)", false, "D", -1, -1, null));

		fields.put("altriTipoDato7", new Field("AltriDatiGestionali: TipoDato (7)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto7", new Field("AltriDatiGestionali: RiferimentoTesto (7)", false, "A", -1, 60, null));
		fields.put("altriRiferimentoNumero7",
				new Field("AltriDatiGestionali: RiferimentoNumero (7)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData7", new Field("AltriDatiGestionali: RiferimentoData (7)", false, "D", -1, -1, null));

		fields.put("altriTipoDato8", new Field("AltriDatiGestionali: TipoDato (8)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto8", new Field("AltriDatiGestionali: RiferimentoTesto (8)", false, "A", -1, 60, null));
		fields.put("altriRiferimentoNumero8",
				new Field("AltriDatiGestionali: RiferimentoNumero (8)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData8", new Field("AltriDatiGestionali: RiferimentoData (8)", false, "D", -1, -1, null));

		fields.put("altriTipoDato9", new Field("AltriDatiGestionali: TipoDato (9)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto9", new Field("AltriDatiGestionali: RiferimentoTesto (9)", false, "A", -1, 60, null));
		fields.put("altriRiferimentoNumero9",
				new Field("AltriDatiGestionali: RiferimentoNumero (9)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData9", new Field("AltriDatiGestionali: RiferimentoData (9)", false, "D", -1, -1, null));

		fields.put("altriTipoDato10", new Field("AltriDatiGestionali: TipoDato (10)", false, "A", -1, 10, null));
		fields.put("altriRiferimentoTesto10",
				new Field("AltriDatiGestionali: RiferimentoTesto (10)", false, "A", -1, 60, null));
		fields.put("altriRiferimentoNumero10",
				new Field("AltriDatiGestionali: RiferimentoNumero (10)", false, "A", 4, 21, null));
		fields.put("altriRiferimentoData10",
				new Field("AltriDatiGestionali: RiferimentoData (10)", false, "D", -1, -1, null));

		fields.put("dataInizioPeriodo", new Field("DataInizioPeriodo", false, "D", -1, -1, null));
		fields.put("dataFinePeriodo", new Field("DataFinePeriodo", false, "D", -1, -1, null));
		fields.put("beneficiario", new Field("Beneficiario", false, "A", -1, 200, null));
		fields.put("nomeFilePdf", new Field("NomeFilePdf", false, "A", -1, 60, null));

		// Contract, agreement and goods-receipt blocks each hold a number, a date, a CIG and a
		// CUP, and each block is filled by one setter below.
		fields.put("numeroContratto", new Field("Numero Contratto", false, "A", -1, 20, null));
		fields.put("dataContratto", new Field("Data Contratto", false, "D", -1, -1, null));
		fields.put("CIGContratto", new Field("CIG Contratto", false, "A", -1, 15, null));
		fields.put("CUPContratto", new Field("CUP Contratto", false, "A", -1, 15, null));

		fields.put("numeroConvenzione", new Field("Numero Convenzione", false, "A", -1, 20, null));
		fields.put("dataConvenzione", new Field("Data Convenzione", false, "D", -1, -1, null));
		fields.put("CIGConvenzione", new Field("CIG Convenzione", false, "A", -1, 15, null));
		fields.put("CUPConvenzione", new Field("CUP Convenzione", false, "A", -1, 15, null));

		fields.put("numeroRicezioneMerce", new Field("Numero Ricezione Merce", false, "A", -1, 20, null));
		fields.put("dataRicezioneMerce", new Field("Data Ricezione Merce", false, "D", -1, -1, null));
		fields.put("CIGRicezioneMerce", new Field("CIG Ricezione Merce", false, "A", -1, 15, null));
		fields.put("CUPRicezioneMerce", new Field("CUP Ricezione Merce", false, "A", -1, 15, null));

	}

	/**
	 * Builds a minimal detail line with description, unit price, line amount and VAT rate. Numbers
	 * are formatted with BeldeZo.MyLocale, so the decimal and grouping separators follow that
	 * locale.
	 */
	public Detail(String descr, float unitPrice, float detailPrice, float vatPerc) throws Exception {
		flds = fields;
		Field.set(this, "descrizioneBeneServizio", descr);
		// The pattern "%,.5f" adds grouping separators and five decimals, following
		// BeldeZo.MyLocale.
		Field.set(this, "prezzoUnitario", String.format(BeldeZo.MyLocale, "%,.5f", unitPrice));
		Field.set(this, "importoDettaglio", String.format(BeldeZo.MyLocale, "%,.5f", detailPrice));
		// Two decimals without grouping: 22 becomes 22.00 or 22,00 depending on the locale, five
		// characters and within the 4 to 6 length bound; 100 gives six characters.
		Field.set(this, "aliquotaIVA", String.format(BeldeZo.MyLocale, "%.2f", vatPerc));
		// The current counter value is stored before the increment, so two Details built in a row
		// get consecutive numbers such as "0" and "1".
		Field.set(this, "numeroLineaDettaglio", nLine + "");
		nLine++;
		// A null value makes Field.set return at once, so rigaOrdine stays unset and is not marked
		// used.
		Field.set(this, "rigaOrdine", null);
	}

	/**
	 * Same as the short constructor, and also sets article code type and value, quantity and unit
	 * of measure.
	 */
	public Detail(String descr, float unitPrice, float detailPrice, float vatPerc, String itemCodeType,
			String itemCodeValue, int quantity, String unit) throws Exception {
		flds = fields;
		Field.set(this, "descrizioneBeneServizio", descr);
		Field.set(this, "prezzoUnitario", String.format(BeldeZo.MyLocale, "%,.5f", unitPrice));
		Field.set(this, "importoDettaglio", String.format(BeldeZo.MyLocale, "%,.5f", detailPrice));
		Field.set(this, "aliquotaIVA", String.format(BeldeZo.MyLocale, "%.2f", vatPerc));

		// Shares the same static counter as the short constructor, so numbering continues across
		// both kinds of Detail.
		Field.set(this, "numeroLineaDettaglio", nLine + "");
		nLine++;
		Field.set(this, "codiceTipoArticolo", itemCodeType);
		Field.set(this, "codiceValoreArticolo", itemCodeValue);
		// An int always converts to at least one digit, so single-digit quantities are padded to
		// four digits, for example 7 becomes "0007".
		Field.set(this, "quantitaDettaglio", quantity + "");
		Field.set(this, "unitaMisura", unit);
		Field.set(this, "rigaOrdine", null);
	}

	/**
	 * index is zero-based: 0 writes the group with suffix 1 and 14 writes the one with suffix 15.
	 * Any index outside 0 to 14 makes the first Field.set throw "not found" before anything is
	 * stored. isMagg picks MG, otherwise SC. The amount uses two decimals without grouping, so 5
	 * becomes 5.00 or 5,00, four characters, which already meets minlen 4.
	 */
	public void discount(int index, float importo, boolean isMagg, float perc) throws Exception {
		Field.set(this, "importoScAddDett", index, String.format(BeldeZo.MyLocale, "%.2f", importo));
		Field.set(this, "scontoMaggiorazioneDett", index, isMagg ? "MG" : "SC");
		Field.set(this, "percentualeScAddDett", index, String.format(BeldeZo.MyLocale, "%.2f", perc));

	}

	/**
	 * index 0 to 9 maps to suffixes 1 to 10; any other index throws on the first call. Null
	 * arguments are skipped, and refDate is stored as given, so validate later parses it with the
	 * yyyyMMdd pattern.
	 */
	public void setRiferimento(int index, String refText, String refDocument, String refDate) throws Exception {
		Field.set(this, "altriRiferimentoTesto", index, refText);
		Field.set(this, "altriRiferimentoNumero", index, refDocument);
		Field.set(this, "altriRiferimentoData", index, refDate);
	}

	/**
	 * The date is turned into an eight-digit year-month-day string by the shared Field.dForm; a
	 * null CIG or CUP leaves that entry unset.
	 */
	void setOrdine(String numero, Date date, String riga, String CIG, String CUP) throws Exception {
		Field.set(this, "numeroOrdine", numero);
		Field.set(this, "dataOrdine", Field.dForm.format(date));
		Field.set(this, "CIGOrdine", CIG);
		Field.set(this, "CUPOrdine", CUP);

	}

	/**
	 * Same number, date, CIG and CUP pattern as setOrdine, applied to the contract block.
	 */
	void setContratto(String numero, Date date, String CIG, String CUP) throws Exception {
		Field.set(this, "numeroContratto", numero);
		Field.set(this, "dataContratto", Field.dForm.format(date));
		Field.set(this, "CIGContratto", CIG);
		Field.set(this, "CUPContratto", CUP);
	}

	/**
	 * Same pattern as setContratto, applied to the agreement block.
	 */
	void setConvenzione(String numero, Date date, String CIG, String CUP) throws Exception {
		Field.set(this, "numeroConvenzione", numero);
		Field.set(this, "dataConvenzione", Field.dForm.format(date));
		Field.set(this, "CIGConvenzione", CIG);
		Field.set(this, "CUPConvenzione", CUP);
	}

	/**
	 * Same pattern as setContratto, applied to the goods-receipt block.
	 */
	void setRicezioneMerce(String numero, Date date, String CIG, String CUP) throws Exception {
		Field.set(this, "numeroRicezioneMerce", numero);
		Field.set(this, "dataRicezioneMerce", Field.dForm.format(date));
		Field.set(this, "CIGRicezioneMerce", CIG);
		Field.set(this, "CUPRicezioneMerce", CUP);
	}

	/**
	 * Writes empty strings to both DDT entries and marks them used; validate accepts an empty
	 * value after its length check, so no number or date parsing runs on them.
	 */
	void setDDT(int numero, Date date) throws Exception {
		Field.set(this, "numeroDDT", "");
		Field.set(this, "dataDDT", "");
	}

	/**
	 * The value is stored as given: maxlen is 2 and minlen is -1, so no padding occurs.
	 */
	void setTipoCessione(String s) throws Exception {
		Field.set(this, "tipoCessione", s);
	}

}
