package Sam;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.FormatCurrency;
import zenvifen.LoadPropFromDb;
import zenvifen.Mailer;
import zenvifen.PropertiesFromDB;

import java.util.ArrayList;
import java.util.List;

/**
 * E-mailed copy of a receipt: the printer lines of ReceiptDetails are replayed on an EmailRenderer
 * (ComandaRenderer for "COMANDA", PdfRenderer otherwise) and the PDF is mailed. Settings come once
 * from email.properties of SAM in the database; receiptfooter1..n give the footer lines.
 */
public class HtmlReceipt {
	static String sender = "";
	static String emaildebug1 = "";
	static String emaildebug2 = "";
	static String smtp = "127.0.0.1";
	static int smtpport = 25;
	static String user = "";
	static String password = "";
	static String footer = "";
	static String image = "elvispos/logo.png";
	static String salutation = "";
	static List<String> receiptFooter = new ArrayList<String>();
	private static boolean loaded = false;
	private static final FormatCurrency fc = new FormatCurrency();

	Customer customer;
	Mailer mail;
	private EmailRenderer renderer;
	private boolean started = false;

	public HtmlReceipt(String type) {
		loadConfig();
		renderer = "COMANDA".equalsIgnoreCase(type) ? new ComandaRenderer() : new PdfRenderer();
		// The Mailer is built after loadConfig so that it gets the SMTP settings from the
		// database.
		mail = new Mailer(smtp, smtpport, user, password);
	}

	private static synchronized void loadConfig() {
		if (loaded)
			return;
		// This flag is set before loading, so a failed load is never retried and the defaults
		// above stay.
		loaded = true;
		LoadPropFromDb pfdb = new LoadPropFromDb();
		if (!pfdb.LoadProproperties("email.properties", "SAM", null, BaseElvis.logger))
			return;
		pfdb.applyProperties(HtmlReceipt.class);
		// Footer keys are read from 1 upward and stop at the first gap, so receiptfooter1, 2 and 4
		// yield only two lines.
		for (int n = 1; ; n++) {
			String line = null;
			for (PropertiesFromDB p : pfdb.properties)
				if (("receiptfooter" + n).equals(p.sz_property_key))
					line = p.sz_value;
			if (line == null)
				break;
			receiptFooter.add(line);
		}
	}

	public static String amountStr(int amt) {
		return fc.getFormatted(amt);
	}

	/**
	 * Left text, blanks, right text, e.g. ("A", "1,00", 8) gives "A   1,00"; no cut when too long.
	 */
	public static String adjust(String left, String right, int len) {
		StringBuilder sb = new StringBuilder(left);
		for (int i = left.length() + right.length(); i < len; i++)
			sb.append(' ');
		return sb.append(right).toString();
	}

	/**
	 * Replays one printer line. Item prices come as the line total with the quantity in
	 * thousandths, the renderers want the unit price; a comment item (quantity -1) is plain text.
	 */
	public void send(PrinterParms p, Sam_2 ws) {
		// The header is written on the first line only, and email() sends nothing until a line has
		// arrived.
		if (!started) {
			started = true;
			renderer.Header("" + ws.receiptDetails.getXactNo(), ws.receiptDetails.getDate(), ws.getStoreDescr(ws.Store_id), ws);
		}
		switch (p.Method) {
		case "Item":
			// Any negative quantity is handled as comment text. Above 1000 thousandths the unit
			// price is total*1000/qty, computed in long so it does not overflow; for example,
			// price 500 and qty 2500 give 200. Up to 1000, the price passes unchanged.
			if (p.Qty < 0)
				renderer.addNonFiscal(p.Descr);
			else
				renderer.Item(p.Descr, p.Qty, p.Qty > 1000 ? (int) ((long) p.Price * 1000 / p.Qty) : p.Price, p.Unit == null ? "" : p.Unit);
			break;
		case "NegItem":
			renderer.Discount(p.Descr, Math.abs(p.Price));
			break;
		case "DiscTotal":
			renderer.DiscTotal(p.Descr, Math.abs(p.Price));
			break;
		case "Subtotal":
			renderer.Subtotal(p.Descr, p.Price, ws);
			break;
		case "Total":
			renderer.Total(p.Total, p.Payment, p.Descr, ws);
			break;
		case "PrintCR":
		case "PrintCRSpecial":
			renderer.addNonFiscal(p.Text);
			break;
		case "EndTrans":
			renderer.Eot(this, ws);
			break;
		default:
			break;
		}
	}

	/**
	 * Mails the receipt to the current customer's e-mail, if any, and to the debug addresses.
	 */
	public void email(Sam_2 ws) {
		if (!started)
			return;
		customer = ws.currentCustomer;
		String to = (customer != null && customer.deliveryInfo != null) ? customer.deliveryInfo.sz_email : null;
		renderer.sendmail(this, to, ws);
	}
}
