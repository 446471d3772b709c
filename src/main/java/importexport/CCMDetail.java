package importexport;

/**
 * A detail row of a customer credit record, keyed by tsccsid and linked to its header through
 * tsccsidtes. Dates are stored as YYYY-MM-DD strings.
 */
public class CCMDetail {
	
	
	// tsccsid Integer Identificativo della riga
	public Long tsccsid;
	
	 // tsccssite Stringa 10 Negozio
	public String tsccssite;
	
	 // tsccsidcc Stringa 20 Identificativo customer care proveniente da negozio
	public String tsccsidcc;
	
	// tsccsstep Integer Codice stato procedura di integrazione
	public int tsccsstep;
	
	// tsccsnumazione Integer Numero di repetizioni
	public int tsccsnumazione;
	
	// tsccsnumriga Integer Identificativo riga da Ordine/Preventivo
	public int tsccsnumriga;
	
	// tsccscexr Stringa 20 R21 codice articolo Elvis
	public String tsccscexr;
	
	// tsccsbarcode Stringa 20 R21 barcode Elvis
	public String tsccsbarcode;
	
	// tsccsdesriga Stringa 50 R21 descrizione articolo Elvis
	public String tsccsdesriga;
	
	// tsccsum Stringa 3 Unita Misura
	public String tsccsum;
	
	// tsccsqta Decimale 9(18),3 Quantita
	public Float tsccsqta;
	
	// tsccsprz tsccsprz  Valore 9(18),3 imponibile riga Elvis
	public int tsccsprz;
	
	// tsccsctva tsccsctva  tinyint Codice IVA Elvis
	public int tsccsctva;
	
	// tsccsttva Decimale 9(18),3 Aliquota IVA Elvis
	public Float tsccsttva;
	
	// tsccsmatricola Stringa  13 matricola
	public String tsccsmatricola;
	
	// tsccsstampa Stringa  1 R123 stampa libera
	public String tsccsstampa;
	
	// tsccsoperazione  Stringa  1 Operazione da eseguire: gestito per ora =M o SPACE. 
	// I saldi della testata elaborano solo le righe senza operazione.   
	// Le altre righe sono gestite per storicizzare la corrispondenza tra riga CCM e riga Elvis
	public String tsccsoperazione;
	
	
	// tsccstipela tsccstipela Stringa 3 tipo di lavorazione AUTOMATICO,  LIBERO, MATRICOLA (Seriali o Lotti)  
	public String tsccstipela;
	
	// tsccstrt Integer Tipo di Riga
	public int tsccstrt;
	
	// tsccsdtrt Stringa 59 Dati riga
	public String tsccsdtrt;
	
	// tsccsnerr  Integer Numero di errori consecutivi
	public int tsccsnerr;
	
	// tsccsmess Stringa 80 Dettagli ultimo errore
	public String tsccsmess;
	
	// tsccsdcre Data YYYY-MM-DD Data di inserimento
	public String tsccsdcre;
	
	// tsccsdmaj Data YYYY-MM-DD Data ultimo aggiornamento
	public String tsccsdmaj;
	
	// Stringa 10 Utente ultimo aggiornamento
	public String tsccsutil;
	
	// Stringa 10 Programma di ultimo aggiornamento
	public String tsccsprg;
	
	// Integer Identificativo ultima richiesta tutti
	public int tsccscinb;
	
	// Integer Numero di transazione per scanner
	public int tsccsntrx;
	
	// Stringa 15 codice appalto
	public String tsccscodgara;
	
	// Stringa 15 codice commessa
	public String tsccscodprogetto;
	
	
	// Stringa 15 Numero documento (Ordine)
	public String tsccscoddoc;
	
	// Data YYYY-MM-DD Data documento
	public String tsccsddoc;
	
	// Integer Tipo di Riga (Ordine o Preventivo)
	public int tsccstdoc;
	
	// tsccsidtes Integer Identificativo Testata
	public int tsccsidtes;
	
	

}
