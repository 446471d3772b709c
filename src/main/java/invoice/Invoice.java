/*
 * Builds a PDF invoice for one till transaction and asks the GUI to open it. The constructor polls
 * the transaction log count until rows appear, then reads the VAT lines, the items and the logo
 * name through SendYB, reducing each item by its discounts and turning it into net amounts, and
 * stores the results in fields before calling createPdf. createPdf lays out the header, customer
 * lines and item rows, draws the totals box from the VAT lines through printTotals, saves the file
 * and calls printInvoice, which relies on gWs having been set by the constructor.
 */
package invoice;

import Obtevan.Rdb_log_email;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jwebsocket.ParmVal;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import drarevio.ElvisPdf;
import drarevio.PdfException;

public class Invoice {

	int number;
	Date invoiceDate;
	String logo;
	String header;
	String[] customerData;
	InvoiceItem[] items;
	InvoiceVat[] vatArray;
	/**
	 * Gross total in cents, recomputed in createPdf as the sum of the VAT lines' sold amounts.
	 */
	int total;
	int xact;
	int store;
	int term;
	Rdb_log_email email;
	String date;
	BaseElvis gWs;

	String format = "EMBEDDED"; // RTF PDF EMBEDDED

	String emaildebug1 = "Debug One <debug.one@mail.example>";
	String emaildebug2 = "Debug Two <debug.two@mail.example>";

	String sender = "Store Drive <drive@shop.example>";
	String smtp = "172.16.203.254";
	int smtpport = 25;
	boolean donotsend = false; // per il debug lo metto a true cosi' non mi spedisce la fattura

	String user = "SMTP_USER";
	String password = "SMTP_PASSWORD";
	static ArrayList<String> fatturaFooter = new ArrayList<String>();

	boolean fromelvisdc = false;

	/**
	 * Waits for the transaction log, loads the VAT lines, items and discounts, then renders the
	 * PDF. Returns without rendering if the log query fails; a PDF that cannot be made is thrown.
	 */
	public Invoice(String fname, int n, String head, String[] cData, int t, int s, int x, String d, BaseElvis ws) throws PdfException {
		BaseElvis.logger.info("FATTURA DA SAM !!!!!!!!!");
		String qry;
		InvoiceVat[] ivs = null;
		InvoiceItem[] items = null;
		// Query target ids for the log queries; device type 25 switches both to another pair,
		// while the logo query below always uses 1002.
		int query_db = 1008;
		int querycount = 1009;
		BaseElvis.logger.info("QUI CI SONO 1");
		if (ws.getDeviceType() == 25) {
			query_db = 1003;
			querycount = 1002;
		}
		BaseElvis.logger.info("QUI CI SONO 2");

		int retries = 0;
		int completed;
		// Up to 11 count checks, each followed by a 2 second sleep while the count is still 0:
		// retries is tested before it is incremented, so the check with retries at 10 ends the
		// loop.
		do {
			BaseElvis.logger.info("QUI CI SONO 3");
			completed = isLogComplete(querycount, t, x, d);
			if (completed == 0)
				try {
					Thread.sleep(2000);
					BaseElvis.logger.warning("ATTESA COMPLETAMENTO LOG TRANSAZIONE");
				} catch (InterruptedException e) {
					BaseElvis.logger.logException(e);
				}
		} while ((completed == 0) && (retries++) < 10);

		// Only -1, a failed count query, aborts; a count still zero after the retries falls
		// through and the invoice is built from whatever rows the later queries return.
		if (completed == -1) {
			BaseElvis.logger.severe("TRANSAZIONE NON TROVATA");
			return;
		}
		
		BaseElvis.logger.info("QUI CI SONO 4");

		gWs = ws;

		// Every log query matches terminal, transaction number and the calendar day of d, so only
		// the date part of d matters; sqlEscape doubles any quotes in it.
		qry = "SELECT * FROM rdb_log_vat WHERE n0_terminal_no=" + t + " AND n0_xact_no=" + x + " AND " + "date_trunc('day', dt_time_stamp) = " + "date_trunc('day', '" + sqlEscape(d) + "'::timestamp) ORDER BY n3_vat_percentage";

		BaseElvis.logger.info("QUERY:" + qry);
		String s_ivs = SendYB.execute(query_db, qry, ws);

		BaseElvis.logger.info("RES:" + s_ivs);

		if (BaseElvis.isQueryResultOk(s_ivs)) {
			ivs = BaseElvis.gson.fromJson(s_ivs, InvoiceVat[].class);
		}

		// Rows with label type 9 are left out; the tax rate is divided by 100 in SQL so that vat
		// can be added to 100 as a percentage below.
		qry = "SELECT n0_item_id AS id, sz_description AS description, " + "n0_quantity AS quantity, sz_item_ref_no AS code, " + "n0_tax_rate/100 AS vat, n0_tax_code AS tax_code, " + "n2_ext_price AS price FROM rdb_log_item WHERE n0_label_type <> 9 and n0_terminal_no=" + t + " AND n0_xact_no=" + x + " AND " + "date_trunc('day', dt_time_stamp) = " + "date_trunc('day', '" + sqlEscape(d) + "'::timestamp)";

		BaseElvis.logger.finest("QRY:" + qry);
		String s_items = SendYB.execute(query_db, qry, ws);

		BaseElvis.logger.finest("RES:" + s_items);

		if (BaseElvis.isQueryResultOk(s_items)) {
			items = BaseElvis.gson.fromJson(s_items, InvoiceItem[].class);
		}

		// One discount query runs per item, matched by n0_item_id_from against the item id.
		if (items != null)
			for (InvoiceItem ii : items) {
				qry = "SELECT n2_perc_off_amount AS percoff,n2_allowance AS allowance " + "FROM rdb_log_discount WHERE n0_terminal_no=" + t + " AND n0_xact_no=" + x + " AND " + "date_trunc('day', dt_time_stamp)= " + "date_trunc('day', '" + sqlEscape(d) + "'::timestamp)" + " AND n0_item_id_from=" + ii.id;

				BaseElvis.logger.finest("QRY:" + qry);

				s_items = SendYB.execute(query_db, qry, ws);

				BaseElvis.logger.finest("RES:" + s_items);

				if (BaseElvis.isQueryResultOk(s_items)) {
					InvoiceItemDisc[] ida = BaseElvis.gson.fromJson(s_items, InvoiceItemDisc[].class);

					// Per il momento si sottraggono solo gli sconti ma lo sconto viene
					// tenuto separato, quindi per scontrini con sconto non torna il totale.
					// TODO quando si capira' il significato degli altri sconti
					// occorrera' fare dei conti per riportare lo sconto allo spirito
					// delle specifiche italiane: percentuale sui prezzi al netto di IVA
					for (InvoiceItemDisc iid : ida) {
						ii.price -= (iid.allowance + iid.percoff);
					}
				}

				// Backs VAT out of the discounted gross price: price 1220 at vat 22 gives 122000 /
				// 122 = 1000 as QxP, and with quantity 2 a netprice of 500.
				float fQxp = ii.price * 100.0f / (100.0f + ii.vat);
				float fNetprice = fQxp / ii.quantity;

				ii.QxP = Math.round(fQxp);
				ii.netprice = Math.round(fNetprice);
			}

		String invoicelogosql;

		invoicelogosql = "SELECT sz_logo_to_print FROM system.invoice_layout WHERE n0_company_id = " + ws.Company_id + " AND " + "n0_logo_id = " + ws.Logo_id;

		BaseElvis.logger.info("QRY:" + invoicelogosql);

		String logoname = SendYB.execute(1002, invoicelogosql, ws);
		BaseElvis.logger.info("RES:" + logoname);

		this.number = n;
		// The printed invoice date is the moment of construction, not d; d is kept only for an
		// error message in createPdf.
		invoiceDate = new Date();
		this.logo = "elvispos/" + logoname;
		this.header = head;
		this.customerData = cData;
		this.items = items;
		this.vatArray = ivs;
		this.xact = x;
		this.date = d;
		this.store = s;
		this.term = t;

		// gWs must already be set at this point because createPdf ends by calling printInvoice.
		try {
			createPdf(fname);
		} catch (PdfException e) {
			BaseElvis.logger.logException(e);
			throw e;
		}
		BaseElvis.logger.info("Fattura salvata nel file " + fname);
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Amounts are in cents, and the sign comes from n so small negatives keep it: -1505 gives
	 * "-15,05" and -5 gives "-0,05".
	 */
	private String fmtCurrency(int n) {
		int euro = n / 100;
		int cents = n % 100;

		return String.format("%s%d,%02d", n < 0 ? "-" : "", Math.abs(euro), Math.abs(cents));
	}

	/**
	 * Returns 1 when the log has at least one row for the transaction, 0 when the count is zero or
	 * not a number, and -1 when the query result is not ok; the constructor keeps waiting on 0 and
	 * gives up on -1.
	 */
	private int isLogComplete(int db, int t, int x, String d) {
		String qry = "SELECT COUNT(*) from rdb_log  WHERE n0_terminal_no=" + t + " AND n0_xact_no=" + x + " AND " + "date_trunc('day', dt_time_stamp_st) = " + "date_trunc('day', '" + sqlEscape(d) + "'::timestamp)";
		BaseElvis.logger.info("QRY:" + qry);

		// Unlike the other queries, this call passes no BaseElvis instance.
		String s_items = SendYB.execute(db, qry, null);

		BaseElvis.logger.info("RES:" + s_items);

		if (BaseElvis.isQueryResultOk(s_items)) {
			int logcounter;
			try {
				logcounter = Integer.parseInt(s_items);
				BaseElvis.logger.finest("LOG-COUNTER:" + logcounter);
			} catch (Exception e) {
				return 0;
			}

			if (logcounter > 0)
				return 1; // LOG GIA' PRESENTE
			else
				return 0; // LOG ANCORA NON PRESENTE
		} else
			return -1; // ERRORE
	}

	public void createPdf(String fname) throws PdfException {
		SimpleDateFormat itSdf = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SimpleDateFormat sdfdoc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String d;
		String fatt;

		// Both arrays stay null when their queries fail, so missing data stops the invoice here
		// before any page is drawn.
		if (items == null || vatArray == null)
			throw new PdfException("Invoice data not found for transaction " + xact);

		fatt = "Fattura " + number + " del " + itSdf.format(invoiceDate);
		try {
			d = "Negozio: " + store + " Cassa: " + term + " Scontrino: " + xact + " Data: " + itSdf.format(invoiceDate);
		} catch (Exception e1) {
			throw new PdfException("Invalid invoice date: " + date);
		}

		ElvisPdf fattura = new ElvisPdf(4);

		fattura.setHeader(1, header);

		fattura.start();
		fattura.print(" ");
		fattura.ln();

		fattura.printimage(logo, 180, 60);
		fattura.ln();

		fattura.print(fatt, 0, 3, 16, true, 0, 0, 0);
		fattura.print(d, 0, 2, 10, true, 0, 0, 0);

		// A null entry still prints a blank line, so the customer block keeps its line count.
		for (String s : customerData) {
			if (s != null)
				fattura.printRight(s);
			else
				fattura.printRight(" ");
			fattura.ln();
		}

		fattura.print(" ");
		fattura.ln();

		// The six column widths add up to 477, close to the width of the totals box drawn below.
		fattura.setFont(3);
		fattura.printLeftInArea("Descrizione", 237);
		fattura.printRightInArea("Prezzo", 60);
		fattura.printRightInArea("Q.tà", 30);
		fattura.printRightInArea("Importo", 60);
		fattura.printRightInArea("IVA", 30);
		fattura.printRightInArea("Totale", 60);
		fattura.ln();

		// items and vatArray have been checked for null above.
		for (InvoiceItem item : items) {
			fattura.setFontSize(10);
			fattura.printLeftInArea(item.description, 237);
			fattura.printRightInArea(fmtCurrency(item.netprice), 60);
			fattura.printRightInArea("" + item.quantity, 30);
			fattura.printRightInArea(fmtCurrency(item.QxP), 60);
			fattura.printRightInArea("" + item.vat, 30);
			fattura.printRightInArea(fmtCurrency(item.price), 60);
			fattura.ln();
		}

		fattura.setFontSize(12);
		for(int i=0;i<7;i++) fattura.println("");
		
		try {
			PDPageContentStream stream = fattura.getStream();

			// The text object is closed because PDF path operators are not allowed inside BT/ET.
			// Text restarts with a black fill so it is not drawn grey, starting near the top of
			// the box, which spans y 59.52 to 139.52 whatever the number of item rows.
			stream.endText();
			stream.addRect(59.52f, 59.52f, 476.21f, 80.0f);
			stream.setNonStrokingColor(224, 224, 224);
			stream.setStrokingColor(0, 0, 0);
			stream.fillAndStroke();
			stream.beginText();
			stream.setNonStrokingColor(0, 0, 0);
			stream.newLineAtOffset(63, 125);

			int imponibile = 0;
			total = 0;

			// Example: VAT lines with sold/vat amounts of 1220/220 and 550/50 give a total of 1770
			// and an imponibile of 1500; item prices are not summed here.
			for (InvoiceVat iv : vatArray) {
				total += iv.n2_sold_amount;
				imponibile += (iv.n2_sold_amount - iv.n2_vat_amount);
			}

			printTotals(fattura,stream, "Imponibile", fmtCurrency( imponibile), 2);

			for (InvoiceVat iv : vatArray) {
				// An n3_vat_percentage of 2200 prints as "IVA 22%", and 400 as "IVA 04%".
				printTotals(fattura,stream, "IVA " + String.format("%02d", iv.n3_vat_percentage / 100) + "%", fmtCurrency(iv.n2_vat_amount), 2);
			}

			printTotals(fattura,stream, "Totale", "\u20AC" + fmtCurrency(total), 3);
		} catch (IOException e) {
			throw new PdfException(e.getMessage());
		}

		// Saved under the GUI directory, so the relative pdf/ path sent by printInvoice names the
		// same file.
		fattura.save("/usr/share/elvispos/gui/pdf/" + fname, store);

		printInvoice("pdf/" + fname);
	}

	private void printInvoice(String fname) {

		// Tells the GUI to open the saved file in its PDF viewer through a PDF_VIEWER_OPEN
		// message.
		JsonObjectNodeBuilder parm = gWs.jsonFactory.BuildParms( new ParmVal("Filename", fname) );

		gWs.jsonFactory.sendJson("GUI", "PDF_VIEWER_OPEN", parm, null, null, 0, gWs);
		
	}

	private void printTotals( ElvisPdf pdf, PDPageContentStream stream , String heading, String amount, int font) throws PdfException {
		try {
			pdf.setFont(font);
			float hLen = pdf.textlen(heading);
			float aLen = pdf.textlen(amount);
			pdf.move(400 - hLen, 0);
			stream.showText(heading);
			pdf.move((hLen - 400) + (470 - aLen), 0);
			stream.showText(amount);
			pdf.move(aLen - 470, -12);
		} catch (IOException e) {
			throw new PdfException(e.getMessage());
		}
	}
}
