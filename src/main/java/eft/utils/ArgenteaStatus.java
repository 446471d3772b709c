package eft.utils;

/**
 * Texts of the library's own error codes, the GetStato results above 1000.
 */
public class ArgenteaStatus {
	public static String getMsg(int _code) {
		switch (_code) {
		// Only 1001 has its own text. Every other code, including values of 1000 or less, gets the
		// generic message.
		case 1001:
			return "Nessuna operazione in corso sul terminale";
		default:
			return "Errore libreria terminale";
		}
	}
}
