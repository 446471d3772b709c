/*
 * Defines the schema and construction of one invoice detail line. A static, insertion-ordered map
 * from field key to Field constraints is shared by every Detail, and a constructor and setters
 * store formatted strings into the section through Field.set. The constructor must point flds at
 * that map before any set. It then fills description, prices, VAT rate and a line number taken
 * from a static counter. The other methods add optional discount, order, contract, convenzione,
 * ricezione-merce, DDT and tipoCessione data. Values are only stored and zero-padded here; length
 * and format checks are left to Field.validate.
 */
package selmeRo;

import java.util.Date;
import java.util.LinkedHashMap;

public class Detail extends Section {
	/**
	 * Keyed by the names Field.set looks up; LinkedHashMap keeps the insertion order below for any
	 * iteration. The Field objects, including their used flags, are shared by all Detail
	 * instances, so once any Detail sets a key its Field counts as used for every Detail.
	 */
	static LinkedHashMap<String,Field> fields = new LinkedHashMap<String, Field>();
	/**
	 * Allowed codes for the fifteen scontoMaggiorazioneDett slots; discount writes "MG" when
	 * isMagg is true and "SC" otherwise.
	 */
	static final String[] valuesScontoMaggiorazioneDett = {"SC","MG"};
	/**
	 * These code lists and the next one are passed to the tipoCessione and naturaNonImpDettaglio
	 * Fields as their values array.
	 */
	static final String[] valuesTipoCessione = {"SC","PR","AB","AC"};
	static final String[] valuesNaturaNonImpDettaglio = {"N1","N2","N3","N4","N5","N6","N7"};
    /**
     * Static counter shared by all Details: each constructor call stores its current value as
     * numeroLineaDettaglio and then increments it.
     */
    public static int nLine;
	static {
		// Arguments are title, required flag, format (A text, N integer, F decimal with comma or
		// dot, D yyyyMMdd date, as Field.validate parses them), minimum and maximum length with -1
		// for no bound, and allowed values or null. The required flag is replaced by true when
		// SelmeRo.isFatturaElettronica is set at the moment this block runs, which is when the
		// Detail class is initialized.
		fields.put("numeroOrdine",new Field("Numero Ordine",false,"A",-1,20,null));
		fields.put("dataOrdine",new Field("Data Ordine",false,"D",-1,-1,null));
		fields.put("rigaOrdine",new Field("Riga Ordine",false,"A",-1,20,null));
		fields.put("CIGOrdine",new Field("CIG Ordine",false,"A",-1,15,null));
		fields.put("CUPOrdine",new Field("CUP Ordine",false,"A",-1,15,null));
		fields.put("numeroDDT",new Field("Numero DDT",false,"A",-1,20,null));
		fields.put("dataDDT",new Field("Data DDT",false,"D",-1,-1,null));
		// Format N with maximum length 4: validation parses it as an int, so line numbers 0 to
		// 9999 pass while 10000, five characters, fails the length check.
		fields.put("numeroLineaDettaglio",new Field("NumeroLinea dettaglio",false,"N",-1,4,null));
		fields.put("tipoCessione",new Field("TipoCessione",false,"A",-1,2,valuesTipoCessione));
		fields.put("codiceTipoArticolo",new Field("CodiceTipoArticolo",false,"A",-1,35,null));
		fields.put("codiceValoreArticolo",new Field("CodiceValoreArticolo",false,"A",-1,35,null));
		
		fields.put("descrizioneBeneServizio",new Field("Descrizione Bene/Servizio (100 ctr)",true,"A",-1,1000,null));
		fields.put("prezzoUnitario",new Field("Prezzo unitario",true,"F",4,21,null));
		fields.put("importoDettaglio",new Field("Importo Dettaglio",true,"F",4,21,null));
		
		// Format A with minimum length 4, so Field.set zero-pads short values: a quantity "2" is
		// stored as "0002", while "2.00" already has four characters and is kept.
		fields.put("quantitaDettaglio",new Field("Quantità Dettaglio",false,"A",4,21,null));
		fields.put("unitaMisura",new Field("Unità Misura",true,"A",-1,10,null));
		fields.put("aliquotaIVA",new Field("Aliquota IVA",true,"A",4,6,null));
		// Minimum and maximum are both 2, so validateLen requires exactly two characters and
		// Field.set pads a single character, e.g. "5" to "05".
		fields.put("naturaNonImpDettaglio",new Field("Natura non imp dettaglio",false,"A",2,2,valuesNaturaNonImpDettaglio));
		fields.put("rifInvoicDocNumber",new Field("Rif_Invoic_doc_number",false,"A",-1,20,null));
		fields.put("rifInvoicDocDate",new Field("Rif_Invoic_doc_date",false,"D",-1,-1,null));
		fields.put("riferimentoAmministrazione",new Field("RiferimentoAmministrazione",false,"A",-1,20,null));
		
		// Both bounds are -1, so no length check applies.
		fields.put("codiceArticolo",new Field("CodiceArticolo",false,"A",-1,-1,null));

		// Fifteen numbered groups of type, percentage and amount; discount(index, ...) addresses
		// group index+1, so keys end in 1 to 15.
		fields.put("scontoMaggiorazioneDett1",new Field("ScontoMaggiorazioneDett",false,"A",2,2,valuesScontoMaggiorazioneDett));
		// Bounds 4..6 fit the "%.2f" text written by discount: 5 gives "5.00" (four characters),
		// 100 gives "100.00" (six).
		fields.put("percentualeScAddDett1",new Field("PercentualeScAddDett",false,"F",4,6,null));
		fields.put("importoScAddDett1",new Field("ImportoScAddDett",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett2",new Field("ScontoMaggiorazioneDett (2)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett2",new Field("PercentualeScAddDett (2)",false,"F",4,6,null));
		fields.put("importoScAddDett2",new Field("ImportoScAddDett (2)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett3",new Field("ScontoMaggiorazioneDett (3)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett3",new Field("PercentualeScAddDett (3)",false,"F",4,6,null));
		fields.put("importoScAddDett3",new Field("ImportoScAddDett (3)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett4",new Field("ScontoMaggiorazioneDett (4)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett4",new Field("PercentualeScAddDett (4)",false,"F",4,6,null));
		fields.put("importoScAddDett4",new Field("ImportoScAddDett (4)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett5",new Field("ScontoMaggiorazioneDett (5)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett5",new Field("PercentualeScAddDett (5)",false,"F",4,6,null));
		fields.put("importoScAddDett5",new Field("ImportoScAddDett (5)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett6",new Field("ScontoMaggiorazioneDett (6)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett6",new Field("PercentualeScAddDett (6)",false,"F",4,6,null));
		fields.put("importoScAddDett6",new Field("ImportoScAddDett (6)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett7",new Field("ScontoMaggiorazioneDett (7)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett7",new Field("PercentualeScAddDett (7)",false,"F",4,6,null));
		fields.put("importoScAddDett7",new Field("ImportoScAddDett (7)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett8",new Field("ScontoMaggiorazioneDett (8)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett8",new Field("PercentualeScAddDett (8)",false,"F",4,6,null));
		fields.put("importoScAddDett8",new Field("ImportoScAddDett (8)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett9",new Field("ScontoMaggiorazioneDett (9)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett9",new Field("PercentualeScAddDett (9)",false,"F",4,6,null));
		fields.put("importoScAddDett9",new Field("ImportoScAddDett (9)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett10",new Field("ScontoMaggiorazioneDett (10)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett10",new Field("PercentualeScAddDett (10)",false,"F",4,6,null));
		fields.put("importoScAddDett10",new Field("ImportoScAddDett (10)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett11",new Field("ScontoMaggiorazioneDett (11)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett11",new Field("PercentualeScAddDett (11)",false,"F",4,6,null));
		fields.put("importoScAddDett11",new Field("ImportoScAddDett (11)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett12",new Field("ScontoMaggiorazioneDett (12)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett12",new Field("PercentualeScAddDett (12)",false,"F",4,6,null));
		fields.put("importoScAddDett12",new Field("ImportoScAddDett (12)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett13",new Field("ScontoMaggiorazioneDett (13)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett13",new Field("PercentualeScAddDett (13)",false,"F",4,6,null));
		fields.put("importoScAddDett13",new Field("ImportoScAddDett (13)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett14",new Field("ScontoMaggiorazioneDett (14)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett14",new Field("PercentualeScAddDett (14)",false,"F",4,6,null));
		fields.put("importoScAddDett14",new Field("ImportoScAddDett (14)",false,"F",4,15,null));
		fields.put("scontoMaggiorazioneDett15",new Field("ScontoMaggiorazioneDett (15)",false,"A",2,2,valuesScontoMaggiorazioneDett));
		fields.put("percentualeScAddDett15",new Field("PercentualeScAddDett (15)",false,"F",4,6,null));
		fields.put("importoScAddDett15",new Field("ImportoScAddDett (15)",false,"F",4,15,null));
		
		// Ten numbered groups that no method here sets; callers reach them through Field.set, e.g.
		// Field.set(d, "altriTipoDato", 0, v) writes altriTipoDato1.
		fields.put("altriTipoDato1",new Field("AltriDatiGestionali: TipoDato (1)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto1",new Field("AltriDatiGestionali: RiferimentoTesto (1)",false,"A",-1,60,null));
		// Text with minimum length 4, so a reference number "7" is stored as "0007".
		fields.put("altriRiferimentoNumero1",new Field("AltriDatiGestionali: RiferimentoNumero (1)",false,"A",4,21,null));
		// D fields have no length bounds; validation only parses them with Field.dForm.
		fields.put("altriRiferimentoData1",new Field("AltriDatiGestionali: RiferimentoData (1)",false,"D",-1,-1,null));
		fields.put("altriTipoDato2",new Field("AltriDatiGestionali: TipoDato (2)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto2",new Field("AltriDatiGestionali: RiferimentoTesto (2)",false,"A",-1,60,null));
		fields.put("altriRiferimentoNumero2",new Field("AltriDatiGestionali: RiferimentoNumero (2)",false,"A",4,21,null));
		fields.put("altriRiferimentoData2",new Field("AltriDatiGestionali: RiferimentoData (2)",false,"D",-1,-1,null));
		fields.put("altriTipoDato3",new Field("AltriDatiGestionali: TipoDato (3)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto3",new Field("AltriDatiGestionali: RiferimentoTesto (3)",false,"A",-1,60,null));
		fields.put("altriRiferimentoNumero3",new Field("AltriDatiGestionali: RiferimentoNumero (3)",false,"A",4,21,null));
		fields.put("altriRiferimentoData3",new Field("AltriDatiGestionali: RiferimentoData (3)",false,"D",-1,-1,null));
		fields.put("altriTipoDato4",new Field("AltriDatiGestionali: TipoDato (4)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto4",new Field("AltriDatiGestionali: RiferimentoTesto (4)",false,"A",-1,60,null));
		fields.put("altriRiferimentoNumero4",new Field("AltriDatiGestionali: RiferimentoNumero (4)",false,"A",4,21,null));
		fields.put("altriRiferimentoData4",new Field("AltriDatiGestionali: RiferimentoData (4)",false,"D",-1,-1,null));
		fields.put("altriTipoDato5",new Field("AltriDatiGestionali: TipoDato (5)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto5",new Field("AltriDatiGestionali: RiferimentoTesto (5)",false,"A",-1,60,null));
		fields.put("altriRiferimentoNumero5",new Field("AltriDatiGestionali: RiferimentoNumero (5)",false,"A",4,21,null));
		fields.put("altriRiferimentoData5",new Field("AltriDatiGestionali: RiferimentoData (5)",false,"D",-1,-1,null));
		fields.put("altriTipoDato6",new Field("AltriDatiGestionali: TipoDato (6)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto6",new Field("AltriDatiGestionali: RiferimentoTesto (6)",false,"A",-1,60,null));
		fields.put("altriRiferimentoNumero6",new Field("AltriDatiGestionali: RiferimentoNumero (6)",false,"A",4,21,null));
		fields.put("altriRiferimentoData6",new Field("AltriDatiGestionali: RiferimentoData (6)",false,"D",-1,-1,null));
		fields.put("altriTipoDato7",new Field("AltriDatiGestionali: TipoDato (7)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto7",new Field("AltriDatiGestionali: RiferimentoTesto (7)",false,"A",-1,60,null));
		fields.put("altriRiferimentoNumero7",new Field("AltriDatiGestionali: RiferimentoNumero (7)",false,"A",4,21,null));
		fields.put("altriRiferimentoData7",new Field("AltriDatiGestionali: RiferimentoData (7)",false,"D",-1,-1,null));
		fields.put("altriTipoDato8",new Field("AltriDatiGestionali: TipoDato (8)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto8",new Field("AltriDatiGestionali: RiferimentoTesto (8)",false,"A",-1,60,null));
		fields.put("altriRiferimentoNumero8",new Field("AltriDatiGestionali: RiferimentoNumero (8)",false,"A",4,21,null));
		fields.put("altriRiferimentoData8",new Field("AltriDatiGestionali: RiferimentoData (8)",false,"D",-1,-1,null));
		fields.put("altriTipoDato9",new Field("AltriDatiGestionali: TipoDato (9)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto9",new Field("AltriDatiGestionali: RiferimentoTesto (9)",false,"A",-1,60,null));
		fields.put("altriRiferimentoNumero9",new Field("AltriDatiGestionali: RiferimentoNumero (9)",false,"A",4,21,null));
		fields.put("altriRiferimentoData9",new Field("AltriDatiGestionali: RiferimentoData (9)",false,"D",-1,-1,null));
		fields.put("altriTipoDato10",new Field("AltriDatiGestionali: TipoDato (10)",false,"A",-1,10,null));
		fields.put("altriRiferimentoTesto10",new Field("AltriDatiGestionali: RiferimentoTesto (10)",false,"A",-1,60,null));
		fields.put("altriRiferimentoNumero10",new Field("AltriDatiGestionali: RiferimentoNumero (10)",false,"A",4,21,null));
		fields.put("altriRiferimentoData10",new Field("AltriDatiGestionali: RiferimentoData (10)",false,"D",-1,-1,null));

		fields.put("dataInizioPeriodo",new Field("DataInizioPeriodo",false,"D",-1,-1,null));
		fields.put("dataFinePeriodo",new Field("DataFinePeriodo",false,"D",-1,-1,null));
		
		fields.put("beneficiario",new Field("Beneficiario",false,"A",-1,200,null));
		fields.put("nomeFilePdf",new Field("NomeFilePdf",false,"A",-1,60,null));

		// The contract, convenzione and ricezione-merce groups mirror the order group: number up
		// to 20 characters, D date, CIG and CUP up to 15 each, written by setContratto,
		// setConvenzione and setRicezioneMerce.
		fields.put("numeroContratto",new Field("Numero Contratto",false,"A",-1,20,null));
		fields.put("dataContratto",new Field("Data Contratto",false,"D",-1,-1,null));
		fields.put("CIGContratto",new Field("CIG Contratto",false,"A",-1,15,null));
		fields.put("CUPContratto",new Field("CUP Contratto",false,"A",-1,15,null));

		fields.put("numeroConvenzione",new Field("Numero Convenzione",false,"A",-1,20,null));
		fields.put("dataConvenzione",new Field("Data Convenzione",false,"D",-1,-1,null));
		fields.put("CIGConvenzione",new Field("CIG Convenzione",false,"A",-1,15,null));
		fields.put("CUPConvenzione",new Field("CUP Convenzione",false,"A",-1,15,null));

		fields.put("numeroRicezioneMerce",new Field("Numero Ricezione Merce",false,"A",-1,20,null));
		fields.put("dataRicezioneMerce",new Field("Data Ricezione Merce",false,"D",-1,-1,null));
		fields.put("CIGRicezioneMerce",new Field("CIG Ricezione Merce",false,"A",-1,15,null));
		fields.put("CUPRicezioneMerce",new Field("CUP Ricezione Merce",false,"A",-1,15,null));
	
	}

	
	/**
	 * Fills the required description and amount fields from the arguments and assigns the next
	 * line number. Floats go through String.format, so a price of 12.5 becomes "12.500000", or
	 * "12,500000" if MyLocale uses a comma.
	 */
	public Detail(String descr, float unitPrice,float detailPrice,float vatPerc)  throws Exception{
		// Field.set resolves names through s.flds, so the section must point at the shared schema
		// before the first set call below.
		flds = fields;

		Field.set(this, "descrizioneBeneServizio", descr);
		// Formatted with SelmeRo.MyLocale, so the decimal separator may be a comma;
		// Field.validate turns ',' into '.' before parsing "F" values.
		Field.set(this, "prezzoUnitario", String.format(SelmeRo.MyLocale, "%.6f", unitPrice));
		Field.set(this, "importoDettaglio", String.format(SelmeRo.MyLocale, "%.6f", detailPrice));
		// Two decimals: a rate of 22 becomes "22.00", five characters, inside the 4..6 bound; 1000
		// would give "1000.00", seven characters, which validation rejects.
		Field.set(this, "aliquotaIVA", String.format(SelmeRo.MyLocale, "%.2f", vatPerc));
		// The stored number is the counter's value before the increment, as decimal text: with
		// nLine at 0 this Detail gets "0" and the next one "1".
		Field.set(this, "numeroLineaDettaglio", nLine+"");
		nLine++;
		Field.set(this, "rigaOrdine", "1"); // sempre uno
	}
	
	/**
	 * 
	 * @param index 0..14
	 */
	public void discount(int index,float importo, boolean isMagg,float perc) throws Exception {
		// Index 0..14 maps to slot index+1; an index outside that range makes this first set throw
		// "not found" before any of the three values is stored. Amount and percentage get two
		// decimals, e.g. importo 3 gives "3.00".
		Field.set(this, "importoScAddDett", index,String.format(SelmeRo.MyLocale, "%.2f", importo));
		Field.set(this, "scontoMaggiorazioneDett",index, (isMagg ? "MG" : "SC"));
		Field.set(this, "percentualeScAddDett",index,  String.format(SelmeRo.MyLocale, "%.2f", perc));
		
	}
	/**
	 * Stores the number, the date as eight-digit yyyyMMdd text, CIG and CUP; a null string
	 * argument leaves that key unset because Field.set returns early on null.
	 */
	void setOrdine(String numero,Date date,String riga,String CIG,String CUP) throws Exception {
		Field.set(this, "numeroOrdine",numero);
		Field.set(this, "dataOrdine", Field.dForm.format(date));
		Field.set(this, "CIGOrdine", CIG);
		Field.set(this, "CUPOrdine", CUP);
	}
	
	/**
	 * Same pattern as setOrdine, writing the contract keys.
	 */
	void setContratto(String numero,Date date,String CIG,String CUP) throws Exception {
		Field.set(this, "numeroContratto", numero);
		Field.set(this, "dataContratto", Field.dForm.format(date));
		Field.set(this, "CIGContratto", CIG);
		Field.set(this, "CUPContratto", CUP);
	}

	/**
	 * Same pattern, writing the convenzione keys.
	 */
	void setConvenzione(String numero,Date date,String CIG,String CUP) throws Exception {
		Field.set(this, "numeroConvenzione", numero);
		Field.set(this, "dataConvenzione", Field.dForm.format(date));
		Field.set(this, "CIGConvenzione", CIG);
		Field.set(this, "CUPConvenzione", CUP);
	}

	/**
	 * Same pattern, writing the ricezione-merce keys.
	 */
	void setRicezioneMerce(String numero,Date date,String CIG,String CUP) throws Exception {
		Field.set(this, "numeroRicezioneMerce", numero);
		Field.set(this, "dataRicezioneMerce", Field.dForm.format(date));
		Field.set(this, "CIGRicezioneMerce", CIG);
		Field.set(this, "CUPRicezioneMerce", CUP);
	}

	/**
	 * The DDT number arrives as an int and is stored as its decimal text, e.g. 42 as "42", well
	 * within the 20-character bound.
	 */
	void setDDT(int numero,Date data) throws Exception {
		Field.set(this, "numeroDDT", numero+"");
		Field.set(this, "dataDDT", Field.dForm.format(data));
	}
	/**
	 * Stored as given; valuesTipoCessione lists SC, PR, AB and AC as the codes for this key.
	 */
	void setTipoCessione(String s) throws Exception{
		Field.set(this, "tipoCessione", s);
	}
}
