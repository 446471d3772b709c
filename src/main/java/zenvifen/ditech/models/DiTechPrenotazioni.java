/*
 * Booking list read from the fidelity JSON answer; each item carries STATO and premio.EAN_PREMIO.
 */
package zenvifen.ditech.models;

/**
 * Prize bookings of a card.
 */
public class DiTechPrenotazioni {

	public PrenotazioniItem[] prenotazioni;

	public static class PrenotazioniItem {
		public String STATO;
		public PremioType premio;

		public static class PremioType {
			public String EAN_PREMIO;
		}
	}
}
