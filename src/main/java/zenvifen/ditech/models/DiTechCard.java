package zenvifen.ditech.models;

/**
 * Card read answer; field names are the service's JSON keys. CODE is "200" for a known card,
 * "404" for an unknown one; STATO "1" marks an inactive card.
 */
public class DiTechCard {

	/**
	 * Absent keys leave Strings and arrays null, ints 0 and booleans false, so check arrays for
	 * null before iterating.
	 */
	public String CODE;
	public String COD_TES;
	public String STATO;
	public int CLI_ID;
	public String NOME;
	public String COGNOME;
	public String DATA_NASCITA;
	/**
	 * False when the key is missing. This is not the same as a confirmed absence of bookings.
	 */
	public boolean EXIST_PRENOTAZIONI;
	public SaldiItem[] Saldi;
	public SaldiContingentateItem[] SaldiContingentate;
	public ClusterItem[] Cluster;
	public DiTechMessaggi[] Messaggi;

	/**
	 * One counter of an initiative: TIPO_MONTANTE "B" balance or "P" points.
	 */
	public static class SaldiItem {
		public String COD_INI;
		public String TIPO_MONTANTE;
		/**
		 * Integer amounts as sent by the service. A missing key reads as 0.
		 */
		public int SALDO;
		public int SPESO;
	}

	/**
	 * A limited promotion: TOTALE granted, RESIDUO still usable, DATA_AGG last update.
	 */
	public static class SaldiContingentateItem {
		public String COD_INI;
		public String COD_EL;
		public String ALG;
		public int TOTALE;
		public int RESIDUO;
		public String DATA_AGG;
	}

	public static class ClusterItem {
		public String RS;
		public String CODICE;
		public String DESCRIZIONE;
	}
}
