package zenvifen.ditech.models;

/**
 * Message attached to a card; HEADER, DESCRIZIONE and FOOTER split on "<br>".
 */
public class DiTechMessaggi {

	/**
	 * Passed to onMessagePrinted after printing, when REQ_NOTIFY is set.
	 */
	public String GUID;
	public String ID;
	public boolean PRINT;
	public String HEADER;
	public String DESCRIZIONE;
	public String FOOTER;
	public String TIPO_CODICE;
	public String CODICE;
	public String IMG;
	public String IMG_NOME;
	public boolean REQ_NOTIFY;
}
