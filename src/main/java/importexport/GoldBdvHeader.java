package importexport;

/**
 * Header of a customer credit record; its detail rows are held in tscctsco. Amounts are ints and
 * dates are strings.
 */
public class GoldBdvHeader {
	
	
	 // Integer Identificativo C.Cred.
	public Long tscctid;
	
	 // Stringa 10 Negozio
	public String tscctsite;
	
	 // Stringa 20 Identificativo proveniente da negozio
	public String tscctidcc;
	
	// tscctdtins Data Data di creazione
	public String tscctdtins;
	
	// tsccttessera Stringa 13 R09 Identificativo del cliente
	public String tsccttessera;
	
	// tsccttotale Integer Importo totale
	public int tsccttotale;
	
	// tsccttotspese Integer Importo totale spese
	public int tsccttotspese;
	
	// tsccttotversato Integer Importo totale versato
	public int tsccttotversato;
	
	// tsccttotbuoni Integer Importo totale buoni
	public int tsccttotbuoni;
	
	// tsccttotsaldo Integer Importo totale saldo
	public int tsccttotsaldo;
	
	// tscctidpadre Stringa 20 Identificativo BDV
	public String tscctidpadre;
	
	// tscctstepinv Integer Codice stato procedura di scambio informazioni
	public int tscctstepinv;
	
	// tscctstepproc Integer Codice stato procedura di integrazione
	public int tscctstepproc;
	
	// tscctstato Integer Stato esportazione documento
	public int tscctstato;
	
	// tsccttipela Stringa 3 tipo di lavorazione AUTOMATICO,  LIBERO, MATRICOLA (Seriali o Lotti)  
	public String tsccttipela;
	
	// tsccttrt tsccttrt  Integer Tipo di Riga
	public int tsccttrt;
	
	// tscctdtrt Stringa 59 Dati riga
	public String tscctdtrt;
	
	// tscctnerr  Integer Numero di errori consecutivi
	public int tscctnerr;
	
	// tscctmess  Stringa 80 Dettagli ultimo errore
	public String tscctmess;
	
	// tscctdcre tscctdcre Data YYYY-MM-DD Data di inserimento
	public String tscctdcre;
	
	// tscctdmaj Data YYYY-MM-DD Data ultimo aggiornamento
	public String tscctdmaj;
	
//	 tscctutil tscctutil  Stringa 10 Utente ultimo aggiornamento
	public String tscctutil;
	
	// tscctprg tscctprg Stringa 10 Programma di ultimo aggiornamento
	public String tscctprg;	
	
	// tscctcinb Integer Identificativo ultima richiesta tutti
	public int tscctcinb;
		
	
	// tscctntrx Integer Numero di transazione per scanner
	public int tscctntrx;
	
	// tscctckfat tscctckfat Stringa 1
	public String tscctckfat;
	
	// tscctcincsm tscctcincsm Integer Identificativo ultima richiesta tutti
	public int tscctcincsm;
	
	// tscctcausale tscctcausale Stringa 25
	public String tscctcausale;
	
	// tscctdelval tscctdelval Integer Id vendita di riferimento
	public int tscctdelval;
	
	// righe credito cliente	
	public CCMDetail[] tscctsco;
		
	
	
	

}
