/*
 * Holds the footer section of a document: an ordered table of field definitions plus setters that
 * turn numbers and dates into strings. The names cover a VAT summary, payment terms, payment
 * amounts and dates, an IBAN, and discount or surcharge rows. The table is one static
 * LinkedHashMap, filled once in a static initializer when the class loads. Each Footer instance
 * points its inherited flds at that same map in its constructor. The setters store nothing
 * themselves; each formats its input and passes a field name, sometimes an index, and the string
 * to Field.set.
 */
package beldeZo;

import zenvifen.BaseElvis;

import java.util.Date;
import java.util.LinkedHashMap;

public class Footer extends Section {
	/**
	 * Every Footer shares this map through the constructor. LinkedHashMap keeps insertion order,
	 * so the order of the put calls below is the order in which the entries are iterated. Keys for
	 * repeated groups end in a number: 1 to 5 for the VAT rows, 1 to 15 for the discount rows, and
	 * 1 to 7 for payments.
	 */
	static LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field> ();

	/**
	 * The same array object is passed to every numbered copy of a field, so all five naturaNonImp
	 * definitions hold one shared array rather than five.
	 */
	static final String[] valuesNaturaNonImp = {"N1", "N2", "N3", "N4", "N5", "N6", "N7"};
	static final String[] valuesEsigibilitaIVA = {"I", "D", "S"};
	static final String[] valuesCondizioniPagamento = {"TP01", "TP02", "TP03"};
	static final String[] valuesModalitaPagamento = {"MP01", "MP02", "MP03", "MP04", "MP05", "MP06", "MP07", "MP08", "MP09", "MP10", "MP11", "MP12", "MP13", "MP14", "MP15", "MP16", "MP17", "MP18", "MP19", "MP20", "MP21", "MP22"};
	static final String[] valuesScontoMaggiorazione = {"SC", "MG"};

	static {
		// Each definition gets a label, a boolean, a one-letter kind ("F", "A" or "D" in this
		// table), two integers (-1 appears in several), and a value list or null. The VAT rows
		// repeat as groups of six entries for indexes 1 to 5.
		fields.put("castellettoIVAImponibile1", new Field("CastellettoIVA Imponibile (1)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta1", new Field("CastellettoIVA Imposta (1)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota1", new Field("CastellettoIVA Aliquota (1)", true, "F", -1, 6, null));
		fields.put("naturaNonImp1", new Field("Natura non imp  (1)", false, "A", 2, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA1", new Field("EsigibilitaIVA (1)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo1", new Field("RiferimentoNormativo (1)", false, "A", 1, 100, null));
		fields.put("castellettoIVAImponibile2", new Field("CastellettoIVA Imponibile (2)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta2", new Field("CastellettoIVA Imposta (2)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota2", new Field("CastellettoIVA Aliquota (2)", true, "F", -1, 6, null));
		fields.put("naturaNonImp2", new Field("Natura non imp  (2)", false, "A", 2, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA2", new Field("EsigibilitaIVA (2)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo2", new Field("RiferimentoNormativo (2)", false, "A", 1, 100, null));
		fields.put("castellettoIVAImponibile3", new Field("CastellettoIVA Imponibile (3)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta3", new Field("CastellettoIVA Imposta (3)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota3", new Field("CastellettoIVA Aliquota (3)", true, "F", -1, 6, null));
		fields.put("naturaNonImp3", new Field("Natura non imp  (3)", false, "A", 2, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA3", new Field("EsigibilitaIVA (3)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo3", new Field("RiferimentoNormativo (3)", false, "A", 1, 100, null));
		fields.put("castellettoIVAImponibile4", new Field("CastellettoIVA Imponibile (4)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta4", new Field("CastellettoIVA Imposta (4)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota4", new Field("CastellettoIVA Aliquota (4)", true, "F", -1, 6, null));
		fields.put("naturaNonImp4", new Field("Natura non imp  (4)", false, "A", 2, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA4", new Field("EsigibilitaIVA (4)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo4", new Field("RiferimentoNormativo (4)", false, "A", 1, 100, null));
		fields.put("castellettoIVAImponibile5", new Field("CastellettoIVA Imponibile (5)", true, "F", -1, 15, null));
		fields.put("castellettoIVAImposta5", new Field("CastellettoIVA Imposta (5)", true, "F", -1, 15, null));
		fields.put("castellettoIVAAliquota5", new Field("CastellettoIVA Aliquota (5)", true, "F", -1, 6, null));
		fields.put("naturaNonImp5", new Field("Natura non imp  (5)", false, "A", 2, 2, valuesNaturaNonImp));
		fields.put("esigibilitaIVA5", new Field("EsigibilitaIVA (5)", false, "A", 1, 1, valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo5", new Field("RiferimentoNormativo (5)", false, "A", 1, 100, null));
		// Both integers are 4 for these two entries, which matches the length of every code in
		// their lists, such as "TP01" and "MP22".
		fields.put("condizioniPagamento", new Field("Condizioni Pagamento", true, "A", 4, 4, valuesCondizioniPagamento));
		fields.put("modalitaPagamento", new Field("Modalit\u00e0 Pagamento", true, "A", 4, 4, valuesModalitaPagamento));
		// This first payment amount, the two totals and the discount amounts pass 4 as the first
		// integer, while payment amounts 2 to 7 pass -1.
		fields.put("importoPagamento1", new Field("Importo Pagamento", true, "F", 4, 15, null));
		// Date entries pass -1 for both integers; setPagamento fills them with either Field.dForm
		// output or an empty string.
		fields.put("dataScadenzaPagamento1", new Field("Data scadenza pagamento", false, "D", -1, -1, null));
		fields.put("IBAN", new Field("IBAN", false, "A", -1, 34, null));
		fields.put("importoTotaleDocumento", new Field("Importo Totale Documento", false, "F", 4, 15, null));
		fields.put("arrotondamentoImportoTotaleDocumento", new Field("Arrotondamento Importo Totale Documento", false, "F", 4, 15, null));
		{
			// Discount or surcharge rows come in triples of code, percentage and amount, for
			// indexes 1 to 15. The surrounding braces only open a nested block inside the static
			// initializer and change nothing at run time.
			fields.put("scontoMaggiorazione1", new Field("ScontoMaggiorazione (1)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd1", new Field("PercentualeScAdd (1)", false, "F", 4, 6, null));
			fields.put("importoScAdd1", new Field("ImportoScAdd (1)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione2", new Field("ScontoMaggiorazione (2)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd2", new Field("PercentualeScAdd (2)", false, "F", 4, 6, null));
			fields.put("importoScAdd2", new Field("ImportoScAdd (2)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione3", new Field("ScontoMaggiorazione (3)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd3", new Field("PercentualeScAdd (3)", false, "F", 4, 6, null));
			fields.put("importoScAdd3", new Field("ImportoScAdd (3)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione4", new Field("ScontoMaggiorazione (4)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd4", new Field("PercentualeScAdd (4)", false, "F", 4, 6, null));
			fields.put("importoScAdd4", new Field("ImportoScAdd (4)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione5", new Field("ScontoMaggiorazione (5)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd5", new Field("PercentualeScAdd (5)", false, "F", 4, 6, null));
			fields.put("importoScAdd5", new Field("ImportoScAdd (5)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione6", new Field("ScontoMaggiorazione (6)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd6", new Field("PercentualeScAdd (6)", false, "F", 4, 6, null));
			fields.put("importoScAdd6", new Field("ImportoScAdd (6)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione7", new Field("ScontoMaggiorazione (7)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd7", new Field("PercentualeScAdd (7)", false, "F", 4, 6, null));
			fields.put("importoScAdd7", new Field("ImportoScAdd (7)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione8", new Field("ScontoMaggiorazione (8)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd8", new Field("PercentualeScAdd (8)", false, "F", 4, 6, null));
			fields.put("importoScAdd8", new Field("ImportoScAdd (8)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione9", new Field("ScontoMaggiorazione (9)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd9", new Field("PercentualeScAdd (9)", false, "F", 4, 6, null));
			fields.put("importoScAdd9", new Field("ImportoScAdd (9)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione10", new Field("ScontoMaggiorazione (10)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd10", new Field("PercentualeScAdd (10)", false, "F", 4, 6, null));
			fields.put("importoScAdd10", new Field("ImportoScAdd (10)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione11", new Field("ScontoMaggiorazione (11)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd11", new Field("PercentualeScAdd (11)", false, "F", 4, 6, null));
			fields.put("importoScAdd11", new Field("ImportoScAdd (11)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione12", new Field("ScontoMaggiorazione (12)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd12", new Field("PercentualeScAdd (12)", false, "F", 4, 6, null));
			fields.put("importoScAdd12", new Field("ImportoScAdd (12)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione13", new Field("ScontoMaggiorazione (13)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd13", new Field("PercentualeScAdd (13)", false, "F", 4, 6, null));
			fields.put("importoScAdd13", new Field("ImportoScAdd (13)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione14", new Field("ScontoMaggiorazione (14)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd14", new Field("PercentualeScAdd (14)", false, "F", 4, 6, null));
			fields.put("importoScAdd14", new Field("ImportoScAdd (14)", false, "F", 4, 15, null));
			fields.put("scontoMaggiorazione15", new Field("ScontoMaggiorazione (15)", false, "A", 2, 2, valuesScontoMaggiorazione));
			fields.put("percentualeScAdd15", new Field("PercentualeScAdd (15)", false, "F", 4, 6, null));
			fields.put("importoScAdd15", new Field("ImportoScAdd (15)", false, "F", 4, 15, null));
		}
		// Payment dates 2 to 7 are put after the discount rows, so in iteration order they are
		// separated from dataScadenzaPagamento1.
		fields.put("dataScadenzaPagamento2", new Field("Data scadenza pagamento (2)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento3", new Field("Data scadenza pagamento (3)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento4", new Field("Data scadenza pagamento (4)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento5", new Field("Data scadenza pagamento (5)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento6", new Field("Data scadenza pagamento (6)", false, "D", -1, -1, null));
		fields.put("dataScadenzaPagamento7", new Field("Data scadenza pagamento (7)", false, "D", -1, -1, null));
		// A single unindexed entry with 3 as its second integer and no value list; it is separate
		// from the indexed naturaNonImp entries that setIVA writes.
		fields.put("natura", new Field("Natura", false, "A", -1, 3, null));
		{
			// Built in a local variable so its values member can be checked first. The log call
			// writes a message at the finest level only when values is null, and it does not
			// change what is stored under importoPagamento2.
			Field wtf=new Field("Importo Pagamento (2)", true, "F", -1, 15, null);
			if(wtf.values==null) BaseElvis.logger.finest("########### Importo Pagamento (2) null");
			fields.put("importoPagamento2", wtf);
		}
		{
			// Payment amounts 3 to 7 are defined like amount 2 and put in index order, so they
			// iterate in that order.
			fields.put("importoPagamento3", new Field("Importo Pagamento (3)", true, "F", -1, 15, null));
			fields.put("importoPagamento4", new Field("Importo Pagamento (4)", true, "F", -1, 15, null));
			fields.put("importoPagamento5", new Field("Importo Pagamento (5)", true, "F", -1, 15, null));
			fields.put("importoPagamento6", new Field("Importo Pagamento (6)", true, "F", -1, 15, null));
			fields.put("importoPagamento7", new Field("Importo Pagamento (7)", true, "F", -1, 15, null));
		}
	}	// static

	/**
	 * Assigns the static map itself, not a copy, so every Footer instance refers to the same Field
	 * definition objects. Any change made to one of those objects is seen through every other
	 * instance.
	 */
	public Footer() {
		flds = fields;
	}

	// an imponibile of -1 clears the amounts of the entry at index
	void setIVA(int index, float imponibile, float imposta, float aliquota, String natura, String esigibilita, String riferimento) throws Exception {
		// The test is an exact float comparison, so only -1 itself takes the clearing branch;
		// -1.5f would be formatted like any other amount. Clearing writes empty strings to the
		// three amounts only. Natura, esigibilita and riferimento set by an earlier call stay in
		// place, and the other arguments are ignored.
		if(imponibile == -1) {
			Field.set(this, "castellettoIVAImponibile", index, "");
			Field.set(this, "castellettoIVAImposta", index, "");
			Field.set(this, "castellettoIVAAliquota", index, "");
		}
		else {
			// Amounts are formatted with two decimals under BeldeZo.MyLocale, so the decimal
			// separator follows that locale. For example 1234.5f gives "1234.50" with a
			// point-decimal locale.
			Field.set(this, "castellettoIVAImponibile", index, String.format(BeldeZo.MyLocale, "%.2f", imponibile));
			// Imposta and aliquota use the same two-decimal format, so an aliquota of 22f becomes
			// "22.00" rather than "22" under a point-decimal locale.
			Field.set(this, "castellettoIVAImposta", index, String.format(BeldeZo.MyLocale, "%.2f", imposta));
			Field.set(this, "castellettoIVAAliquota", index, String.format(BeldeZo.MyLocale, "%.2f", aliquota));
			// The three text values are passed on as given, and this method does not check them
			// against the value lists; a null is passed on unchanged.
			Field.set(this, "naturaNonImp", index, natura);
			Field.set(this, "esigibilitaIVA", index, esigibilita);
			Field.set(this, "riferimentoNormativo", index, riferimento);
		}
	}

	/**
	 * Writes the single natura entry without an index, unlike setIVA, which writes the indexed
	 * naturaNonImp entries.
	 */
	public void setNatura(String nature) throws Exception {
		Field.set(this, "natura", nature);
	}

	// an importo of -1 clears the payment at index
	void setPagamento(int index, float importo, Date date) throws Exception {
		// Uses the same exact -1 test as setIVA. Clearing index 0 stores "0" for the amount while
		// any other index gets null. The date is cleared to an empty string in both cases.
		if(importo == -1) {
			Field.set(this, "importoPagamento", index, (index==0) ? "0" : null);
			Field.set(this, "dataScadenzaPagamento", index, "");
		} else {
			// For example, an importo of 100f becomes "100.00" under a point-decimal locale. A
			// null date stores an empty string without calling the formatter; otherwise the shared
			// Field.dForm formatter produces the text.
			Field.set(this, "importoPagamento", index, String.format(BeldeZo.MyLocale, "%.2f", importo));
			if(date == null) Field.set(this, "dataScadenzaPagamento", index, "");
			else Field.set(this, "dataScadenzaPagamento", index, Field.dForm.format(date));
		}
	}
	/**
	 * The condition is written first and then the method; if the first Field.set throws, the
	 * method entry is not written.
	 */
	void setPagamentoInfo(String condizioni, String modalita) throws Exception {
		Field.set(this, "condizioniPagamento", condizioni);
		Field.set(this, "modalitaPagamento", modalita);
	}

	/**
	 * This method does no length or format check of its own; the IBAN definition above has 34 as
	 * its second integer.
	 */
	void setIBAN(String IBAN) throws Exception {
		Field.set(this, "IBAN", IBAN);
	}

}	// Footer
