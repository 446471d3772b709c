/*
 * Accumulates the receipt text in html. Header resets the text and the total flag, and the line
 * methods append padded rows. Eot appends a timestamp and a closing message, then sends the whole
 * text on the ECOMMERCE channel. Header must run first because the others append to html.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds a plain-text receipt for e-commerce transactions and sends it as PRINTXACT.
 */
public class EcommerceReceipt implements MsgConstants {
	String html;
	private boolean totalPrinted;

	private final String decSep = ",";
	private final int decRatio = 100;

	/**
	 * Amounts are in hundredths, formatted with a comma, so 1250 becomes "12,50".
	 */
	String amountStr(int amt) {
		return String.format("%d%s%02d", amt / decRatio, decSep, amt % decRatio);
	}

	/**
	 * Spaces fill the gap so right is flush at len. Text longer than len gets no padding and is
	 * not truncated.
	 */
	private String adjust(String left, String right, int len) {
		String pad = "";
		int padlen = len - (left.length() + right.length());
		if (padlen > 0) {
			for (int i = 0; i < padlen; i++)
				pad = pad.concat(" ");
		}
		return left + pad + right + "\n";
	}

	public EcommerceReceipt() {}

	public void Header() {
		totalPrinted = false;
		html = "---- TRANSACTION HEADER -----";
	}

	public void Item(String descr, int qty, int price) {
		if (qty == 1) {
			html += adjust(descr, amountStr(price), 40);
		} else {
			// For quantities above 1, the line total comes first, then a 30-wide "qty x unit
			// price" row.
			html += adjust(descr, amountStr(qty * price), 40);
			html += adjust("", String.format("%dx %s", qty, amountStr(price)), 30);
		}
	}

	public void Discount(String descr, int discount) {
		html += adjust(descr, "-" + amountStr(discount), 40);
	}

	public void DiscTotal(String descr, int discount) {
		html += adjust(descr, "-" + amountStr(discount), 40);
	}

	public void Subtotal(String descr, int tot, Sam_2 ws) {
		html += adjust(ws.lh.getMsg(162, 0), amountStr(tot), 40);
	}

	public void addNonFiscal(String descr) {
		html += adjust(descr, " ", 40);
	}

	public void Total(int total, int payment, String descr, BaseElvis ws) {
		// The total row prints once per receipt, so repeated calls for split payments list only
		// each tender, plus a change row when that payment exceeds the total.
		if (!totalPrinted) {
			html += adjust(ws.lh.getMsg(1, 0), amountStr(total), 40);
			totalPrinted = true;
		}
		html += adjust(descr, amountStr(payment), 40);
		if (payment - total > 0) {
			html += adjust(ws.lh.getMsg(2, 0), amountStr(payment - total), 40);
		}
	}

	public void Eot(String email, BaseElvis ws) {
		Date now = new Date();
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
		String date = DATE_FORMAT.format(now);

		html += "\n" + date + "\n";
		html += ws.lh.getMsg(99, 0);
		ws.jsonFactory.sendJson("ECOMMERCE", "PRINTXACT", null, html, null, 0, ws);

	}

}
