package eft.utils;

import eft.BillingLine;

import zenvifen.BaseElvis;

import it.lorralia.argentea.nativeInterface.LibArgentea;
import it.lorralia.argentea.nativeInterface.LibArgenteaGiftCard;

import java.util.ArrayList;

/**
 * Reads the library's answers: NUL-terminated char buffers, receipts with '\n'-separated lines,
 * '$'-separated outcomes (see ArgenteaPayment) and the GetDatiOper/GetDatiOperBP fields.
 */
public class ArgenteaParser {

	/**
	 * Buffer text up to the first NUL, trimmed, so a status buffer gives exactly "103", "107"...
	 */
	public static String cleanString(char[] _buffer) {
		// The whole buffer becomes a String. The cut at the first NUL happens in the String
		// overload.
		return cleanString(new String(_buffer));
	}

	public static String cleanString(String _text) {
		// indexOf(0) looks for the char with value 0. Text after the first NUL is dropped, so
		// "103\0\0\0" gives "103".
		int _end = _text.indexOf(0);
		return (_end < 0 ? _text : _text.substring(0, _end)).trim();
	}

	/**
	 * Non-empty lines of a receipt; "TOTALE" becomes "T0T." as in ArgenteaPayment.
	 */
	public static BillingLine[] billingLines(String _text) {
		ArrayList<BillingLine> _lines = new ArrayList<>();
		// The replacement runs before the split, so it applies on every line. Blank lines are
		// dropped after a trim, but the kept lines are added untrimmed.
		for (String _line : cleanString(_text).replaceAll("TOTALE", "T0T.").split("\n")) {
			if (!_line.trim().isEmpty()) {
				_lines.add(new BillingLine(_line));
			}
		}
		return _lines.toArray(new BillingLine[_lines.size()]);
	}

	/**
	 * BPE outcome of the ticket from GetScontrinoChiBPE, split on '$' keeping empty parts:
	 * 0 code, 1 message, 2 coupon amounts, 3 operation id, 4 total, 6 receipt, 8 voucher receipt.
	 */
	public static String[] outcomeBPE(char[] _szTicket) {
		// 5000 chars is the capacity handed to the library for the outcome text.
		char[] _outcome = new char[5000];
		LibArgentea.GetScontrinoChiBPE(0, _szTicket, _outcome);
		String _result = cleanString(_outcome);
		BaseElvis.logger.info("BPE outcome: <" + _result + ">");
		// The -1 limit keeps trailing empty parts, so indexes 6 and 8 stay in place when later
		// fields are empty. An outcome with fewer parts makes those indexes throw.
		return _result.split("\\$", -1);
	}

	/**
	 * Output fields F3..F19 of GetDatiOper (GetDatiOperBP when _bp): 0 outcome ("00" done),
	 * 1 description, 2 issuer, 3 operation id, 4 date and time, 5 amount in cents, 6 card serial or
	 * phone number, 7 PIN, 8 balance in cents ("" when none); the others are unused.
	 */
	public static String[] datiOper(boolean _bp, char[] _key, long _amount) {
		// 17 buffers of 256 chars, one per output field F3..F19 (19 - 3 + 1 = 17).
		char[][] f = new char[17][256];
		if (_bp) {
			LibArgenteaGiftCard.GetDatiOperBP(_key, _amount, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14], f[15], f[16]);
		} else {
			LibArgenteaGiftCard.GetDatiOper(_key, _amount, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14], f[15], f[16]);
		}
		String[] _fields = new String[f.length];
		for (int i = 0; i < f.length; i++) {
			_fields[i] = cleanString(f[i]);
		}
		BaseElvis.logger.info("GetDatiOper" + (_bp ? "BP" : "") + ": " + String.join("|", _fields));
		return _fields;
	}

	/**
	 * Receipt of a card, top-up or voucher operation built from its datiOper fields.
	 */
	public static BillingLine[] operBilling(String _title, String[] f) {
		// The title comes first and the description from field 1 last. Lines for empty fields 5 to
		// 8 are skipped, while the date and operation id lines are always added, even when empty.
		ArrayList<BillingLine> _lines = new ArrayList<>();
		_lines.add(new BillingLine(false, false, true, false, _title));
		_lines.add(new BillingLine(f[4]));
		if (!f[6].isEmpty()) {
			_lines.add(new BillingLine("CARTA/NUMERO: " + f[6]));
		}
		_lines.add(new BillingLine("ID OPERAZIONE: " + f[3]));
		if (!f[5].isEmpty()) {
			// Amounts and balances are in cents. A non-numeric value throws NumberFormatException,
			// which every caller shown here turns into an empty receipt.
			_lines.add(new BillingLine("IMPORTO EUR " + BillingLine.getFormattedAmount(Integer.parseInt(f[5]))));
		}
		if (!f[7].isEmpty()) {
			_lines.add(new BillingLine(false, false, true, false, "PIN: " + f[7]));
		}
		if (!f[8].isEmpty()) {
			_lines.add(new BillingLine("SALDO EUR " + BillingLine.getFormattedAmount(Integer.parseInt(f[8]))));
		}
		_lines.add(new BillingLine(f[1]));
		return _lines.toArray(new BillingLine[_lines.size()]);
	}
}
