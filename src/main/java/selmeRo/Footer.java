/*
 * Holds the closing part of a document as keyed Field entries in one shared, ordered map: per-rate
 * tax summaries, payment terms and instalments, document totals, discount or surcharge rows and an
 * IBAN. A static block builds the map once when the class loads. Each constructor points the
 * inherited flds at that map, so every Footer works on the same set of keys. The setters turn
 * numbers and dates into strings and store them through Field.set, passing an index for the
 * repeated groups. An amount of -1 clears a slot instead of filling it.
 */
package selmeRo;

import java.util.Date;
import java.util.LinkedHashMap;

public class Footer extends Section 
{
	/**
	 * Shared by every Footer. LinkedHashMap keeps insertion order, so iteration follows the order
	 * of the puts in the static block, with tax summaries first and instalment amounts 2 to 7
	 * last.
	 */
	static LinkedHashMap<String,Field> fields;

	/**
	 * Code list passed as the last Field argument of each naturaNonImp entry. The other values
	 * arrays are passed the same way, and entries without such a list pass null instead.
	 */
	final static String[] valuesNaturaNonImp = 
		{ "N1","N2","N3","N4","N5","N6",
		"N7"
	};
	final static String[] valuesEsigibilitaIVA = 
		{ "I","D",
		"S"
	};
	final static String[] valuesCondizioniPagamento = 
		{ "TP01","TP02","TP03"
	};
	/**
	 * Twenty-two codes, MP01 through MP22, shared by the single modalitaPagamento entry.
	 */
	final static String[] valuesModalitaPagamento = 
		{ "MP01","MP02","MP03","MP04","MP05","MP06","MP07","MP08","MP09",
		"MP10","MP11","MP12","MP13","MP14","MP15","MP16","MP17","MP18","MP19","MP20","MP21","MP22"
	};
	final static String[] valuesScontoMaggiorazione = 
		{ "SC","MG"
	};
	final static String[] valuesSocioUnico = 
		{ "SU","SM"
	};

	/**
	 * Runs once when the class is first loaded, before any Footer exists. Each put pairs a key
	 * with a Field made of a label, a boolean flag, a type letter (F, A or D here), two length
	 * numbers and an optional code list. Repeated groups carry a numeric suffix, 1 to 5 for tax
	 * summaries, 1 to 15 for discounts and 1 to 7 for payments, which the indexed Field.set calls
	 * in the setters address by base name plus index.
	 */
	static 
	{
		// Built fresh here, and the puts that follow fix both the keys and their iteration order.
		fields = new LinkedHashMap<String,Field>();
		// DatiRiepilogo
		fields.put("castellettoIVAImponibile1", new Field("CastellettoIVA Imponibile (1)", true, "F", -1,15,null));
		fields.put("castellettoIVAImposta1", new Field("CastellettoIVA Imposta (1)",true,"F",-1,15,null));
		fields.put("castellettoIVAAliquota1", new Field("CastellettoIVA Aliquota (1)", true, "F",-1,6,null));
		fields.put("naturaNonImp1", new Field("Natura non imp  (1)", false, "A",2,2,valuesNaturaNonImp));
		fields.put("esigibilitaIVA1", new Field("EsigibilitaIVA (1)",false,"A",1,1,valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo1", new Field("RiferimentoNormativo (1)", false, "A",1,100,null));
		fields.put("castellettoIVAImponibile2", new Field("CastellettoIVA Imponibile (2)", true, "F", -1,15,null));
		fields.put("castellettoIVAImposta2", new Field("CastellettoIVA Imposta (2)",true,"F",-1,15,null));
		fields.put("castellettoIVAAliquota2", new Field("CastellettoIVA Aliquota (2)", true, "F",-1,6,null));
		fields.put("naturaNonImp2", new Field("Natura non imp  (2)", false, "A",2,2,valuesNaturaNonImp));
		fields.put("esigibilitaIVA2", new Field("EsigibilitaIVA (2)",false,"A",1,1,valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo2", new Field("RiferimentoNormativo (2)", false, "A",1,100,null));
		fields.put("castellettoIVAImponibile3", new Field("CastellettoIVA Imponibile (3)", true, "F", -1,15,null));
		fields.put("castellettoIVAImposta3", new Field("CastellettoIVA Imposta (3)",true,"F",-1,15,null));
		fields.put("castellettoIVAAliquota3", new Field("CastellettoIVA Aliquota (3)", true, "F",-1,6,null));
		fields.put("naturaNonImp3", new Field("Natura non imp  (3)", false, "A",2,2,valuesNaturaNonImp));
		fields.put("esigibilitaIVA3", new Field("EsigibilitaIVA (3)",false,"A",1,1,valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo3", new Field("RiferimentoNormativo (3)", false, "A",1,100,null));
		fields.put("castellettoIVAImponibile4", new Field("CastellettoIVA Imponibile (4)", true, "F", -1,15,null));
		fields.put("castellettoIVAImposta4", new Field("CastellettoIVA Imposta (4)",true,"F",-1,15,null));
		fields.put("castellettoIVAAliquota4", new Field("CastellettoIVA Aliquota (4)", true, "F",-1,6,null));
		fields.put("naturaNonImp4", new Field("Natura non imp  (4)", false, "A",2,2,valuesNaturaNonImp));
		fields.put("esigibilitaIVA4", new Field("EsigibilitaIVA (4)",false,"A",1,1,valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo4", new Field("RiferimentoNormativo (4)", false, "A",1,100,null));
		fields.put("castellettoIVAImponibile5", new Field("CastellettoIVA Imponibile (5)", true, "F", -1,15,null));
		fields.put("castellettoIVAImposta5", new Field("CastellettoIVA Imposta (5)",true,"F",-1,15,null));
		fields.put("castellettoIVAAliquota5", new Field("CastellettoIVA Aliquota (5)", true, "F",-1,6,null));
		fields.put("naturaNonImp5", new Field("Natura non imp  (5)", false, "A",2,2,valuesNaturaNonImp));
		fields.put("esigibilitaIVA5", new Field("EsigibilitaIVA (5)",false,"A",1,1,valuesEsigibilitaIVA));
		fields.put("riferimentoNormativo5", new Field("RiferimentoNormativo (5)", false, "A",1,100,null));
		// DatiPagamento
		fields.put("condizioniPagamento", new Field("Condizioni Pagamento", true, "A",4,4,valuesCondizioniPagamento));
		// DettaglioPagamento
		fields.put("modalitaPagamento", new Field("Modalità Pagamento", true, "A",4,4,valuesModalitaPagamento));
		// Instalment 1 has keys ending in 1, so setPagamento with i = 1 reaches importoPagamento1
		// and dataScadenzaPagamento1 here, while instalments 2 to 7 are declared at the end of the
		// block.
		fields.put("importoPagamento1", new Field("Importo Pagamento", true, "F",4,15,null));
		fields.put("dataScadenzaPagamento1", new Field("Data scadenza pagamento", false, "D",-1,-1,null));
		fields.put("IBAN", new Field("IBAN", false, "A",15,34,null));
		
		// The document total and its rounding have keys but no setter in this class, so filling
		// them means calling Field.set with these exact names.
		fields.put("importoTotaleDocumento", new Field("Importo Totale Documento", false, "F", 4,15,null));
		fields.put("arrotondamentoImportoTotaleDocumento", new Field("Arrotondamento Importo Totale Documento", false, "F", 4,15,null));
		// ScontoMaggiorazione
		fields.put("scontoMaggiorazione1", new Field("ScontoMaggiorazione (1)", false, "A", 2,2,valuesScontoMaggiorazione));
		// Fifteen discount or surcharge groups of three keys each, numbered 1 to 15. The first key
		// of each group takes a code from valuesScontoMaggiorazione.
		fields.put("percentualeScAdd1", new Field("PercentualeScAdd (1)", false, "F",4,6,null));
		fields.put("importoScAdd1", new Field("ImportoScAdd (1)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione2", new Field("ScontoMaggiorazione (2)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd2", new Field("PercentualeScAdd (2)", false, "F",4,6,null));
		fields.put("importoScAdd2", new Field("ImportoScAdd (2)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione3", new Field("ScontoMaggiorazione (3)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd3", new Field("PercentualeScAdd (3)", false, "F",4,6,null));
		fields.put("importoScAdd3", new Field("ImportoScAdd (3)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione4", new Field("ScontoMaggiorazione (4)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd4", new Field("PercentualeScAdd (4)", false, "F",4,6,null));
		fields.put("importoScAdd4", new Field("ImportoScAdd (4)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione5", new Field("ScontoMaggiorazione (5)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd5", new Field("PercentualeScAdd (5)", false, "F",4,6,null));
		fields.put("importoScAdd5", new Field("ImportoScAdd (5)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione6", new Field("ScontoMaggiorazione (6)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd6", new Field("PercentualeScAdd (6)", false, "F",4,6,null));
		fields.put("importoScAdd6", new Field("ImportoScAdd (6)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione7", new Field("ScontoMaggiorazione (7)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd7", new Field("PercentualeScAdd (7)", false, "F",4,6,null));
		fields.put("importoScAdd7", new Field("ImportoScAdd (7)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione8", new Field("ScontoMaggiorazione (8)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd8", new Field("PercentualeScAdd (8)", false, "F",4,6,null));
		fields.put("importoScAdd8", new Field("ImportoScAdd (8)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione9", new Field("ScontoMaggiorazione (9)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd9", new Field("PercentualeScAdd (9)", false, "F",4,6,null));
		fields.put("importoScAdd9", new Field("ImportoScAdd (9)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione10", new Field("ScontoMaggiorazione (10)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd10", new Field("PercentualeScAdd (10)", false, "F",4,6,null));
		fields.put("importoScAdd10", new Field("ImportoScAdd (10)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione11", new Field("ScontoMaggiorazione (11)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd11", new Field("PercentualeScAdd (11)", false, "F",4,6,null));
		fields.put("importoScAdd11", new Field("ImportoScAdd (11)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione12", new Field("ScontoMaggiorazione (12)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd12", new Field("PercentualeScAdd (12)", false, "F",4,6,null));
		fields.put("importoScAdd12", new Field("ImportoScAdd (12)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione13", new Field("ScontoMaggiorazione (13)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd13", new Field("PercentualeScAdd (13)", false, "F",4,6,null));
		fields.put("importoScAdd13", new Field("ImportoScAdd (13)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione14", new Field("ScontoMaggiorazione (14)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd14", new Field("PercentualeScAdd (14)", false, "F",4,6,null));
		fields.put("importoScAdd14", new Field("ImportoScAdd (14)", false, "F",4,15,null));
		fields.put("scontoMaggiorazione15", new Field("ScontoMaggiorazione (15)", false, "A", 2,2,valuesScontoMaggiorazione));
		fields.put("percentualeScAdd15", new Field("PercentualeScAdd (15)", false, "F",4,6,null));
		fields.put("importoScAdd15", new Field("ImportoScAdd (15)", false, "F",4,15,null));
		// DettaglioPagamento 2-7
		fields.put("dataScadenzaPagamento2", new Field("Data scadenza pagamento (2)", false, "D",-1,-1,null));
		// Due dates 2 to 7 are inserted as one run and their amounts as a second run. In iteration
		// order, all these dates therefore come before all these amounts, unlike instalment 1,
		// whose amount and date sit together.
		fields.put("dataScadenzaPagamento3", new Field("Data scadenza pagamento (3)", false, "D",-1,-1,null));
		fields.put("dataScadenzaPagamento4", new Field("Data scadenza pagamento (4)", false, "D",-1,-1,null));
		fields.put("dataScadenzaPagamento5", new Field("Data scadenza pagamento (5)", false, "D",-1,-1,null));
		fields.put("dataScadenzaPagamento6", new Field("Data scadenza pagamento (6)", false, "D",-1,-1,null));
		fields.put("dataScadenzaPagamento7", new Field("Data scadenza pagamento (7)", false, "D",-1,-1,null));
		// DettaglioPagamento 2-7
		fields.put("importoPagamento2", new Field("Importo Pagamento (2)", true, "F",-1,15,null));
		fields.put("importoPagamento3", new Field("Importo Pagamento (3)", true, "F",-1,15,null));
		fields.put("importoPagamento4", new Field("Importo Pagamento (4)", true, "F",-1,15,null));
		fields.put("importoPagamento5", new Field("Importo Pagamento (5)", true, "F",-1,15,null));
		fields.put("importoPagamento6", new Field("Importo Pagamento (6)", true, "F",-1,15,null));
		fields.put("importoPagamento7", new Field("Importo Pagamento (7)", true, "F",-1,15,null));
	}

	/**
	 * Every instance gets a reference to the static map, not a copy of it.
	 */
	public Footer()
	{
		super();
		this.flds = fields;
	}

	/**
	 * Fills tax summary group i; the declared keys cover 1 to 5. Passing imponibile = -1.0F blanks
	 * only the three amount keys of that group, and naturaNonImp, esigibilitaIVA and
	 * riferimentoNormativo keep whatever they held. The exact float compare matches only -1.0F
	 * itself, so a value such as -1.0000001F is formatted and written as -1.00.
	 */
	void setIVA(int i, float imponibile,float imposta,float aliquota,String naturaNonImp,String esigibilitaIVA,String riferimentoNormativo) throws Exception
	{
		if(imponibile == -1.0F)
		{
			Field.set(this, "castellettoIVAImponibile", i, "");
			Field.set(this, "castellettoIVAImposta", i, "");
			Field.set(this, "castellettoIVAAliquota", i, "");
		}
		else
		{
			// Amounts go out with two decimals in SelmeRo.MyLocale; for example, 1234.5 is
			// written as 1234.50 if that locale uses a dot as the separator.
			Field.set(this, "castellettoIVAImponibile", i, String.format(SelmeRo.MyLocale,"%.2f",imponibile));
			// Imposta and aliquota use the same two-decimal format, so an aliquota of 22 becomes
			// 22.00 with the locale's separator.
			Field.set(this, "castellettoIVAImposta", i, String.format(SelmeRo.MyLocale,"%.2f", imposta));
			Field.set(this, "castellettoIVAAliquota", i, String.format(SelmeRo.MyLocale,"%.2f", aliquota));
			// The three code and text values are passed through unformatted and may be null; how a
			// null is stored is up to Field.set.
			Field.set(this, "naturaNonImp", i, naturaNonImp);
			Field.set(this, "esigibilitaIVA", i, esigibilitaIVA);
			Field.set(this, "riferimentoNormativo", i, riferimentoNormativo);
		}
	}
	/**
	 * Fills instalment i, with keys declared for 1 to 7. An importo of -1.0F blanks both the
	 * amount and the due date. Otherwise the amount gets two decimals and a null date becomes an
	 * empty string, so an amount can be stored without a due date.
	 */
	void setPagamento(int i, float importo, Date dataScadenza) throws Exception
	{
		if(importo == -1.0F)
		{
			Field.set(this, "importoPagamento", i, "");
			Field.set(this, "dataScadenzaPagamento", i, "");
		}
		else
		{
			Field.set(this, "importoPagamento", i, String.format(SelmeRo.MyLocale,"%.2f", importo));
			if(dataScadenza == null)
				Field.set(this, "dataScadenzaPagamento", i, "");
			else
				Field.set(this, "dataScadenzaPagamento", i, Field.dForm.format(dataScadenza));
		}
	}
	
	/**
	 * Sets the single payment-terms and payment-method keys. Unlike the indexed setters, these
	 * take no slot number, and the strings are stored as given, for example TP02 and MP05.
	 */
	void setPagamentoInfo(String condizioni, String modalita) throws Exception
	{
		Field.set(this, "condizioniPagamento", condizioni);
		Field.set(this, "modalitaPagamento", modalita);
	}

	/**
	 * Stores the IBAN unchanged through the unindexed Field.set, like the other single-valued
	 * keys.
	 */
	void setIBAN(String IBAN) 
		throws Exception {
		Field.set(this,"IBAN",IBAN);		
	}
		
}
