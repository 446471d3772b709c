package importexport;

/**
 * Customer record with up to three address blocks, suffixed 1 to 3; npiano, ascensore and iztl are
 * ints even though the field notes describe them as strings.
 */
public class GoldCustomer {
	
//   id  Integer Identificativo Cliente
	public int id;
	// cext  Stringa 20 Da non usare, non esposto su BO per interfaccia con applicazioni esterne
	public String  cext;

	// codintm  Stringa 20 Identificativo interno cliente casa madre
	public String  codintm;

	// cognome  Stringa 50 Cognome
	public String  cognome;

	// nome  Stringa 50 Nome
	public String  nome;

	// numtel  Stringa 50 Telefono
	public String  numtel;

	//  numtel2  Stringa 50 Cellulare
	public String  numtel2;

	// email  Stringa 50  Mail
	public String  email;

	// email2  Stringa 50 Mail alternativa
	public String  email2;

	// cfis  Stringa 16 Codice Fiscale
	public String  cfis;

	// piva  Stringa 11 Partita IVA
	public String  piva;

	//  naz  Integer Identificativo nazione collegata al cliente - codice SFX nazioni
	public int  naz;

	// tfid  Integer Identificativo documento di riconoscimento del cliente (abilitato tipo documento via BO)
	public int  tfid;

	// cfid  Stringa Codice documento di riconoscimento del cliente
	public String  cfid;

	// codipa  Stringa  20 Codice PA
	public String  codipa;

	//  datattipa Data Data attribuzione codice PA (YYYY-MM-DD)
	public String  datattipa;

	// indirizzo11  Stringa  50 R09 indirizzo di residenza riga1
	public String  indirizzo11;

	// indirizzo12  Stringa  50 R09 indirizzo di residenza riga2
	public String  indirizzo12;

	//  cap1  Stringa  5 Cap di residenza
	public String  cap1;

	//  citta1  Stringa  50 Città di residenza
	public String  citta1;
	//  paese1  Stringa  3 Id provincia di residenza da tabella specifica
	public String  paese1;

	// provincia1  Stringa  2 Provincia di residenza
	public String  provincia1;

	//  npiano1  Stringa  101  999 per 101 = scala sotterranea S1 - S99
	public int  npiano1;

	// ascensore1  Standard	 7099 per 7099 = terzo livello
	public int  ascensore1;

	// iztl1  Stringa  5 1, 2 o 3
	public int iztl1;
		

	// indirizzo21  Stringa  50 R09 indirizzo di residenza riga1
	public String  indirizzo21;

	// indirizzo22  Stringa  50 R09 indirizzo di residenza riga2
	public String  indirizzo22;

	//  cap2  Stringa  5 Cap di residenza
	public String  cap2;

	//  citta2  Stringa  50 Città di residenza
	public String  citta2;
	//  paese2  Stringa  3 Id provincia di residenza da tabella specifica
	public String  paese2;

	// provincia2  Stringa  2 Provincia di residenza
	public String  provincia2;

	//  npiano2  Stringa  101  999 per 101 = scala sotterranea S1 - S99
	public int  npiano2;

	// ascensore2  Standard	 7099 per 7099 = terzo livello
	public int  ascensore2;

	// iztl2  Stringa  5 1, 2 o 3
	public int  iztl2;

	// indirizzo31  Stringa  50 R09 indirizzo di residenza riga1
	public String  indirizzo31;

	// indirizzo32  Stringa  50 R09 indirizzo di residenza riga2
	public String  indirizzo32;

	//  cap3  Stringa  5 Cap di residenza
	public String  cap3;
	/**
	 * City, province id and province of the third address, with the same lengths as the first
	 * block.
	 */
	public String  citta3;
	public String  paese3;
	public String  provincia3;

	//  npiano3  Stringa  101  999 per 101 = scala sotterranea S1 - S99
	public int  npiano3;

	// ascensore3  Standard	 7099 per 7099 = terzo livello
	public int  ascensore3;

	// iztl3  Stringa  5 1, 2 o 3
	public int  iztl3;

	
	// cciva  integer Codice Iva
	public int  cciva;
	// trt tsccttrt  Integer Tipo di Riga
	public int trt;
	// dtrt Stringa 59 Dati riga
	public String  dtrt;
	// nerr  Integer Numero di errori consecutivi
	public int  nerr;
    // mess  Stringa 80 Dettagli ultimo errore
	public String  mess;
	// dcre tscctdcre Data YYYY-MM-DD Data di inserimento
	public String  dcre;

	// dmaj Data YYYY-MM-DD Data ultimo aggiornamento
	public String  dmaj;

	// util tscctutil  Stringa 10 Utente ultimo aggiornamento
	public String  util;
	
	// prg tscctprg Stringa 10 Programma di ultimo aggiornamento
	public String  prg;
	
	// tipela Stringa 3 tipo di lavorazione AUTOMATICO,  LIBERO, MATRICOLA (Seriali o Lotti)  
	public String tipela;
	/**
	 * pec and sdi are free text.
	 */
	public String pec;
	public String sdi;	
	
		
	
}
