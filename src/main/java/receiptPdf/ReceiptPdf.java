/*
 * Builds a PDF receipt for one logged transaction and e-mails it to the customer. The constructor
 * runs one query after another for a single terminal, transaction number and calendar day:
 * customer account, VAT rows, items, discounts, tenders, gift items and marketing lines. It copies
 * the results into fields, writes a barcode image, fills vatTable, and then calls
 * createReceiptPdf. createReceiptPdf prints the receipt top to bottom through the row helpers, and
 * Item runs its own discount query for each item. It then saves the PDF and, when items exist,
 * mails it. sendEmails repeats this for each unsent e-mail row of a store; the static lh set by
 * the constructor is shared by every instance.
 */
package receiptPdf;

import Obtevan.Rdb_log_cust_account;
import Obtevan.Rdb_log_email;

import com.google.gson.JsonSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.EmailManager;
import zenvifen.FormatCurrency;
import zenvifen.LanguageHandler;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;
import zenvifen.SendYB;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

import drarevio.ElvisPdf;
import drarevio.PdfException;

/**
 * 
 * Gestisce la creazione dello scontrino pdf e quindi dei dati necessari per
 * effettuarlo.
 * Invia email con scontrigno pdf in allegato al cliente.
 * 
 */
public class ReceiptPdf implements MsgConstants {
	/**
	 * Per-transaction data set by the constructor from query results. Any of these may stay null
	 * when its query result is not OK, so createReceiptPdf tests each for null before use.
	 */
	ReceiptPdfItem[] items;
	ReceiptPdfGiftItem[] giftItems;
	ReceiptPdfVat[] vatArray;
	ReceiptPdfItemDisc[] discArray;
	ReceiptPdfItemDisc[] discTotArray;
	ReceiptPdfPayment[] payments;
	/**
	 * Filled by PrintVatTable with the VAT row of each distinct tax code, in the sorted key order
	 * of vatTable.
	 */
	ReceiptPdfVat[] printVatArray;
	Rdb_log_cust_account[] custaccount;
	NewReceiptLines[] mktinfoReceiptLine;
	/**
	 * Replaced on every constructor call and read later by createReceiptPdf, Total and
	 * addNonFiscalPoints for message text. Being static, the language of the last receipt
	 * constructed applies to all instances.
	 */
	static LanguageHandler lh = null;

	int total;
	/**
	 * Copied from the e-mail row in the constructor. Item reuses client, xact and date to build
	 * its per-item discount query, so they must be set before createReceiptPdf runs.
	 */
	int xact;
	int client;
	int store;
	String date;
	int number;
	Date ReceiptPdfDate;
	String logo;
	String barcode;
	String format = "EMBEDDED";
	String emaildebug1 = "";
	String emaildebug2 = "";
	String sender = "";
	String smtp = "";
	int smtpport = 25;
	boolean donotsend = false;
	String email;
	String user = "USERNAME";
	String password = "PASSWORD";

	static ArrayList<String> receiptFooter = new ArrayList<>();
	/** The Constant RULER. */
	String RULER48 = "------------------------------------------------";
	String decSep = ",";
	/** The Constant DecRatio. */
	int decRatio = 100;
	/**
	 * Lets Total print the total and VAT lines at most once per instance; payment lines still
	 * print on every call.
	 */
	boolean totalPrinted = false;

	/**
	 * Keyed by the tax code as a decimal string. updateVatTable fills it in the constructor, Item
	 * reads the letter through getRtVatIdefier, and PrintVatTable prints the legend from it.
	 */
	public HashMap<String, VatTable> vatTable = new HashMap<String, VatTable>();
	FormatCurrency formatCurrency = new FormatCurrency();

	/**
	 * 
	 * Crea lo scontrino pdf, prelevando i dati dal database yourbase.
	 * 
	 * @param email
	 * @param layout
	 * @param emailmanager
	 * @param ws
	 * @throws Exception
	 */
	public ReceiptPdf(Rdb_log_email email, ReceiptPdfLayout layout, EmailManager emailmanager, BaseElvis ws) throws Exception {
		// These locals shadow the fields of the same name. They are copied into the fields only
		// after all queries have run, so no helper that reads fields may be called before that
		// copy.
		ReceiptPdfVat[] vatArray = null;
		ReceiptPdfItem itemArray[] = null;
		ReceiptPdfGiftItem itemGiftArray[] = null;
		ReceiptPdfPayment payments[] = null;
		ReceiptPdfItemDisc[] discArray = null;
		ReceiptPdfItemDisc[] discTotArray = null;
		Rdb_log_cust_account custaccount[] = null;
		NewReceiptLines[] mktinfoReceiptLine = null;

		String query;
		String result;
		lh = new LanguageHandler();
		lh.setStoreLanguage(lh.getStoreLangFromDb(email.n0_store_id), false);

		// LIMIT 1 keeps at most one account row. It is matched on transaction, terminal, operator
		// and the day of the timestamp, with date_trunc applied to both sides.
		query = "SELECT * from rdb_log_cust_account where " + " n0_xact_no = " + email.n0_xact_no + " AND n0_terminal_no = " + email.n0_terminal_no
				+ " AND n0_operator_no = " + email.n0_operator_no + " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + escapeLiteral(email.dt_time_stamp)
				+ "'::timestamp)" + " LIMIT 1 ";
		BaseElvis.logger.info("QRY:" + query);

		result = SendYB.execute(1003, query, null);
		BaseElvis.logger.info("RES:" + result);
		try {
			// A result that fails isQueryResultOk, or a JsonSyntaxException while parsing, leaves
			// custaccount null. createReceiptPdf then takes the tax-code branch instead of the
			// loyalty block.
			if (BaseElvis.isQueryResultOk(result)) {
				custaccount = BaseElvis.gson.fromJson(result, Rdb_log_cust_account[].class);
				for (int i = 0; i < custaccount.length; i++) {
					if (custaccount[i].sz_customer_no != null) {
						// Edits the first loyalty line of the layout object in place. sendEmails
						// therefore reads the layout again for each receipt, so that each one
						// starts from the unreplaced marker.
						layout.j_loyalty[0].val = layout.j_loyalty[0].val.replaceFirst(":<customerid>", custaccount[i].sz_customer_no);
					}

				}

			}
		} catch (JsonSyntaxException e) {
			BaseElvis.logger.info("No data FOUND");
		}

		// Ordering by sequence number matters because updateVatTable hands out the letters A, B, C
		// in the order in which each tax code first appears.
		query = "SELECT * " + " FROM rdb_log_vat WHERE n0_terminal_no=" + email.n0_terminal_no + " AND n0_xact_no=" + email.n0_xact_no
				+ " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + escapeLiteral(email.dt_time_stamp) + "'::timestamp)" + " ORDER BY n0_sequence_no";

		BaseElvis.logger.info("QRY:" + query);

		result = SendYB.execute(1008, query, null);
		BaseElvis.logger.info("RES:" + result);

		if (BaseElvis.isQueryResultOk(result)) {
			vatArray = BaseElvis.gson.fromJson(result, ReceiptPdfVat[].class);
		}

		// The aliases match the ReceiptPdfItem fields that Gson fills. Rows with label type 9 are
		// excluded, and the tax rate is divided by 100 into vat.
		query = "SELECT  n0_item_id AS id," + "  sz_description AS description," + "  n0_quantity AS quantity," + "  sz_item_ref_no AS code,"
				+ "  n0_tax_rate/100 AS vat," + "  n0_tax_code AS tax_code," + "  n2_ext_price AS price," + "  n2_orig_price AS netprice"
				+ "  FROM rdb_log_item " + " WHERE " + " n0_label_type <> 9 and" + "  n0_terminal_no=" + email.n0_terminal_no + " AND n0_xact_no="
				+ email.n0_xact_no + " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + escapeLiteral(email.dt_time_stamp) + "'::timestamp)" + "";

		BaseElvis.logger.info("QRY:" + query);

		result = SendYB.execute(1008, query, null);
		BaseElvis.logger.info("RES:" + result);

		// On a NumberFormatException the error is logged and itemArray stays null. No item lines
		// print, no discount queries run and no mail is sent.
		try {
			if (BaseElvis.isQueryResultOk(result)) {
				itemArray = BaseElvis.gson.fromJson(result, ReceiptPdfItem[].class);
			}
		} catch (NumberFormatException e) {
			BaseElvis.logger.info("ERRORE VAT " + e.getMessage());
		}

		// Both discount arrays are filled only when items exist, so a transaction without items
		// keeps discArray and discTotArray null.
		if (itemArray != null) {

			for (ReceiptPdfItem ii : itemArray) {

				// Returns every TOTAL or DEPT discount row of the transaction day, one row per
				// discount. createReceiptPdf sums reward types 309 and 310 from it into
				// totaldiscount and type 311 into totalpoints.
				query = "SELECT  n2_perc_off_amount AS percoff"
						+ ", n2_allowance AS allowance,  sz_description as descr,  n0_reward_type as n0_reward_type" + " FROM rdb_log_discount "
						+ " WHERE " + "n0_terminal_no=" + email.n0_terminal_no + " AND n0_xact_no=" + email.n0_xact_no
						+ " AND date_trunc('day', dt_time_stamp)= date_trunc('day', '" + escapeLiteral(email.dt_time_stamp) + "'::timestamp)"
						+ " AND (sz_apply_on= 'TOTAL' OR sz_apply_on= 'DEPT')";
				BaseElvis.logger.info("QRY:" + query);

				result = SendYB.execute(1008, query, null);
				BaseElvis.logger.info("RES:" + result);
				if (BaseElvis.isQueryResultOk(result)) {
					discArray = BaseElvis.gson.fromJson(result, ReceiptPdfItemDisc[].class);
				}
			}

			// This loop also does not depend on ii. The TOTAL discounts of the transaction day are
			// grouped per promotion.
			for (ReceiptPdfItem ii : itemArray) {

				// Within each promotion group, COALESCE turns an all-null column into 0. For
				// example, percoff summing to 150 with allowance null in every row gives disc 150
				// rather than null.
				query = "SELECT n0_reward_type as n0_reward_type, sz_description as descr, "
						+ "COALESCE(SUM(n2_perc_off_amount), 0) + COALESCE(SUM(n2_allowance), 0) as disc"
						+ "  FROM rdb_log_discount WHERE n0_terminal_no= " + email.n0_terminal_no + " AND n0_xact_no=" + email.n0_xact_no
						+ " AND date_trunc('day', dt_time_stamp)= date_trunc('day', '" + escapeLiteral(email.dt_time_stamp) + "'::timestamp)"
						+ " AND sz_apply_on = 'TOTAL'" + "  GROUP BY n0_prom_id, sz_description, n0_reward_type";
				BaseElvis.logger.info("QRY:" + query);

				result = SendYB.execute(1008, query, null);
				BaseElvis.logger.info("RES:" + result);
				if (BaseElvis.isQueryResultOk(result)) {
					discTotArray = BaseElvis.gson.fromJson(result, ReceiptPdfItemDisc[].class);
				}
			}

		}

			// This query filters on terminal, xact number and day. The GROUP BY folds
			// together identical tender rows that share number, description and amount.
			query = "SELECT  rdblt.n2_amount AS amount," + "  rdblt.sz_description as descr" + "  FROM public.rdb_log_tender as rdblt"
					+ " WHERE " + " rdblt.n0_terminal_no=" + email.n0_terminal_no + " AND rdblt.n0_xact_no=" + email.n0_xact_no + " AND date_trunc('day', rdblt.dt_time_stamp) = date_trunc('day', '"
					+ escapeLiteral(email.dt_time_stamp) + "'::timestamp)"
					+ " GROUP BY rdblt.n0_tender_no,rdblt.sz_description,rdblt.n2_amount";
			BaseElvis.logger.info("QRY:" + query);
			result = SendYB.execute(1008, query, null);
			BaseElvis.logger.info("RES:" + result);

			// When this result is not OK, payments stays null and createReceiptPdf skips Total
			// entirely, so neither the total, the VAT total nor any payment line prints.
			if (BaseElvis.isQueryResultOk(result)) {
				payments = BaseElvis.gson.fromJson(result, ReceiptPdfPayment[].class);
			}

		

		query = "SELECT  sz_gift_item_descr," + "  n0_contribution" + " FROM rdb_log_gift_item " + " WHERE "
				+ " n0_terminal_no=" + email.n0_terminal_no + " AND n0_xact_no=" + email.n0_xact_no
				+ " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + escapeLiteral(email.dt_time_stamp) + "'::timestamp)" + "";
		BaseElvis.logger.info("QRY:" + query);
		result = SendYB.execute(1008, query, null);
		BaseElvis.logger.info("RES:" + result);
		try {
			if (BaseElvis.isQueryResultOk(result)) {
				itemGiftArray = BaseElvis.gson.fromJson(result, ReceiptPdfGiftItem[].class);
			}
		} catch (NumberFormatException e) {
			BaseElvis.logger.info("ERRORE VAT " + e.getMessage());
		}
		// json_array_elements expands the j_receipt_lines array of the matching receipt. Only
		// elements whose type key is mktinfo are kept, returning their val text, ordered by the id
		// key read from j_receipt_lines.
		query = "SELECT value->>'val' as val FROM public.rdb_log_receipt "
				+ ",json_array_elements(j_receipt_lines)" + "  WHERE " + " n0_terminal_no=" + email.n0_terminal_no
				+ " AND n0_xact_no=" + email.n0_xact_no + " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '"
				+ escapeLiteral(email.dt_time_stamp) + "'::timestamp)" + " AND value->> 'type' = 'mktinfo'"
				+ " ORDER BY j_receipt_lines ->>'id' ASC";
		BaseElvis.logger.info("QRY:" + query);
		result = SendYB.execute(1008, query, null);
		BaseElvis.logger.info("RES:" + result);
		if (BaseElvis.isQueryResultOk(result)) {
			mktinfoReceiptLine = BaseElvis.gson.fromJson(result, NewReceiptLines[].class);
		}

		// Writes the image under the fixed directory as barcode.png. this.barcode below must name
		// the same path, because createReceiptPdf prints from it.
		createBarcodeImage("barcode.png", getBarcodeCode(email));
		this.ReceiptPdfDate = new Date();
		// Header prints the logo from this path.
		this.logo = "/usr/share/elvispos/elvisdc/elvispos/" + layout.sz_logo_name;
		this.custaccount = custaccount;
		this.items = itemArray;
		this.giftItems = itemGiftArray;
		this.vatArray = vatArray;
		this.xact = email.n0_xact_no;
		this.client = email.n0_terminal_no;
		this.date = email.dt_time_stamp;
		this.store = email.n0_store_id;
		this.discArray = discArray;
		this.payments = payments;
		this.discTotArray = discTotArray;
		this.barcode = "/usr/share/elvispos/elvisdc/elvispos/barcode.png";
		this.mktinfoReceiptLine = mktinfoReceiptLine;

		// A PdfException is logged here and rethrown. An IOException from createReceiptPdf, or a
		// runtime error such as a null layout array, also reaches the caller.
		try {

			// vatTable must be filled before createReceiptPdf, because Item takes each item's
			// letter from it. Without it, every item would print an empty identifier.
			if (vatArray != null) {
				for (final ReceiptPdfVat va : vatArray) {
					updateVatTable(va);
				}
			}

			BaseElvis.logger.info(" INIZIO CREAZIONE Scontrino PDF");
			createReceiptPdf(email, layout, emailmanager);
			BaseElvis.logger.info(" FINE CREAZIONE Scontrino PDF");

		} catch (PdfException e1) {
			BaseElvis.logger.logException(e1);
			throw e1;
		}
	}

	/**
	 * Scheduler task: each e-mail receipt of the store logged in rdb_log_email and not yet sent is
	 * built with the receipt_pdf_layout whose id is the parm, mailed and marked as sent. A receipt
	 * that fails stays unsent for the next run.
	 */
	public static String sendEmails(String layoutId, int company, int logo, int store) {
		// Three named queries: the layout by id, the store's unsent e-mails, and the update that
		// marks one e-mail as sent. A non-numeric layoutId throws NumberFormatException here,
		// before any try block.
		DbAccessByNick layout = new DbAccessByNick(), emails = new DbAccessByNick(), sent = new DbAccessByNick();
		layout.szNickName = "ReceiptPdf.layout";
		layout.paramValuesMap.put("layoutId", Integer.parseInt(layoutId.trim()));
		emails.szNickName = "ReceiptPdf.unsentEmails";
		emails.paramValuesMap.put("n0_store_id", store);
		sent.szNickName = "ReceiptPdf.emailSent";
		sent.paramValuesMap.put("n0_store_id", store);
		String result = SendYB.execute(10001, emails, null);
		// When the unsent query fails the result check, the method returns the text "SQL ERROR" if
		// the result equals it, ignoring case, and returns "OK" otherwise.
		if (!BaseElvis.isQueryResultOk(result))
			return "SQL ERROR".equalsIgnoreCase(result) ? result : "OK";
		// One EmailManager is shared by every receipt of this run.
		EmailManager emailManager = new EmailManager(true, false);
		for (Rdb_log_email email : BaseElvis.gson.fromJson(result, Rdb_log_email[].class)) {
			try {
				// the layout is read again for each receipt, which changes its loyalty line
				new ReceiptPdf(email, BaseElvis.gson.fromJson(SendYB.execute(10001, layout, null), ReceiptPdfLayout[].class)[0], emailManager, null);
				// Reached only when the constructor returned normally. The same parameter map is
				// reused, so each pass overwrites the terminal and transaction values of the
				// previous one.
				sent.paramValuesMap.put("n0_terminal_no", email.n0_terminal_no);
				sent.paramValuesMap.put("n0_xact_no", email.n0_xact_no);
				SendYB.execute(10001, sent, null);
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
			}
		}
		return "OK";
	}

	String getCfFromInvoiceTable(Rdb_log_email email) {
		// Matches only invoice rows flagged bl_scontrino_parlante for this transaction. On success
		// the raw result text is returned unchanged; otherwise it returns the literal "null",
		// which createReceiptPdf tests for.
		String query = "SELECT sz_cf FROM public.rdb_log_invoice" +
		" WHERE n0_operator_no = " + email.n0_operator_no +
		" AND n0_terminal_no = " + email.n0_terminal_no +
		" AND n0_xact_no = " + email.n0_xact_no + 
		" AND n0_company_id = " + email.n0_company_id +
		" AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + escapeLiteral(email.dt_time_stamp) + "'::timestamp)" +
		" AND n0_logo_id = " + email.n0_logo_id +
		" AND n0_store_id = " + email.n0_store_id +
		" AND bl_scontrino_parlante = true";
		
		BaseElvis.logger.info("QRY:" + query);
		String result = SendYB.execute(1002, query, null);
		BaseElvis.logger.info("RES:" + result);
		if (BaseElvis.isQueryResultOk(result))
			return result;
		else
			return "null";
		
	}

	private static String escapeLiteral(String value) {
		// Doubles each single quote so the value stays inside its quoted SQL literal; for example
		// O'X becomes O''X. Null returns null, which string concatenation then writes as the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Creazione scontrino. Gestisce un layout che è memorizzato nel database in
	 * elvispos_sites.
	 * 
	 * @param email
	 * @param layout
	 * @param emailmanager
	 * @throws PdfException
	 * @throws IOException
	 */
	public void createReceiptPdf(Rdb_log_email email, ReceiptPdfLayout layout, EmailManager emailmanager) throws PdfException, IOException {
		ElvisPdf receipt;
		int totalpoints = 0;
		int totaldiscount = 0;
		int receiptIva = 0;
		int receiptTotal = 0;
		// For example, transaction 12, terminal 3 and store 45 give "X:12 P:3 S:45".
		String nofiscinformation = "X:" + email.n0_xact_no + " P:" + email.n0_terminal_no + " S:" + email.n0_store_id;
		String receiptDate = email.dt_time_stamp;
		// Replaces every T, which turns a timestamp written with a T separator into one with a
		// space.
		receiptDate = receiptDate.replaceAll("T", " ");

		receipt = new ElvisPdf(4);

		// Header must come first, because it sets the page header and footer and calls newPage
		// before any row is printed.
		Header(receipt, layout);

		// For example, rows of type 309 with percoff 200, type 310 with allowance 50 and type 311
		// with allowance 30 give totaldiscount 250 and totalpoints 30. totaldiscount later fills
		// the :<discount> marker of the loyalty text.
		if (discArray != null) {
			for (int y = 0; y < discArray.length; y++) {
				switch (discArray[y].n0_reward_type) {
				case 310:
				case 309:
					totaldiscount = totaldiscount + discArray[y].percoff + discArray[y].allowance;
					break;
				case 311:
					totalpoints = totalpoints + discArray[y].allowance;
					break;
				}
			}
		}
		// Stampa articoli
		if (items != null) {
			for (final ReceiptPdfItem ii : items) {
				// Each call runs a discount query for that item id and prints the tax letter from
				// vatTable.
				Item(receipt, ii.description, ii.quantity, (ii.price), (ii.netprice), getRtVatIdefier(ii.tax_code), (ii.id));
			}
		}

		if (giftItems != null) {
			for (final ReceiptPdfGiftItem ii : giftItems) {
				giftItem(receipt, ii.sz_gift_item_descr, ii.n0_contribution);
			}
		}

		// The total and VAT figures passed to Total come from the VAT rows, not from the item
		// prices.
		if (vatArray != null) {
			for (final ReceiptPdfVat rpdfv : vatArray) {
				receiptTotal = receiptTotal + rpdfv.n2_sold_amount;
				receiptIva = receiptIva + rpdfv.n2_vat_amount;
			}
		}

		// totale ordine
		if (discArray != null && discTotArray != null) {

			// Starts from the total after discounts and adds back each TOTAL discount of type 309
			// or 310 to get the amount before discounts.
			int subTotal = receiptTotal;
			// This loop walks discTotArray, so the guard above checks it as well as
			// discArray.
			for (final ReceiptPdfItemDisc iid : discTotArray) {
				if (iid.n0_reward_type == 309 || iid.n0_reward_type == 310) {
					subTotal = subTotal + iid.disc;
				}
			}
			// For example, receiptTotal 900 with discounts 100 and 50 starts at 1050. It prints
			// subtotal 1050 and -100, then subtotal 950 and -50, ending at 900, which equals the
			// total.
			for (final ReceiptPdfItemDisc iid : discTotArray) {
				switch (iid.n0_reward_type) {
				case 310:
				case 309:
					Subtotal(lh.getMsg(51353, 0), subTotal, receipt);
					Discount(iid.descr, iid.disc, receipt);
					subTotal = subTotal - iid.disc;
					break;
				}
			}
		}

		if (payments != null) {
			Total(receiptTotal, receipt, receiptIva, payments);
		}

		if (vatArray != null) {
			PrintVatTable(receipt);
		}

		// Prints one points line for each type 311 row in discTotArray, and each line shows
		// totalpoints, the sum over all type 311 rows of discArray.
		if (discArray != null && discTotArray != null) {
			for (final ReceiptPdfItemDisc iid : discTotArray) {
				switch (iid.n0_reward_type) {
				case 311:
					addNonFiscalPoints(iid.descr, totalpoints, receipt);
					break;
				}
			}
		}

		addNonFiscal(nofiscinformation, receipt);
		addNonFiscal(receiptDate, receipt);

		rcptRow(RULER48, receipt);

		// If loyalty, print loyalty information.
		if (custaccount != null) {
			for (int i = 0; i < custaccount.length; i++) {
				if (custaccount[i].sz_customer_no != null) {
					LoyaltyInformation(layout, receipt, totaldiscount);
				}
			}
		}else {
			//controllare su invoice table se c'è stata stampa di CF o PIVA, se si stamparli 
			String cf = getCfFromInvoiceTable(email);
			// Matches the "null" sentinel returned by getCfFromInvoiceTable when its query fails
			// the result check.
			if (!cf.equalsIgnoreCase("null")) {
				rcptRow("CODICE FISCALE/P.IVA : " + cf, receipt);
				rcptRow(RULER48, receipt);
			}
		}

		// Add Barcode
		receipt.printimage(barcode, 150, 70);
		receipt.println("");
		
		// Marketing info
		if (mktinfoReceiptLine != null && mktinfoReceiptLine.length > 0) {
			for (NewReceiptLines mktinfo : mktinfoReceiptLine) {
				addNonFiscal(mktinfo.val, receipt);
			}

		}

		// Bold picks font 1 or 3 and plain picks 0 or 2. A font size of 0 keeps the current size,
		// and any align other than right is treated as left.
		for (int i = 0; i < layout.j_salutation.length; i++) {
			// set font
			switch (layout.j_salutation[i].font) {
			case "courier":
				if (layout.j_salutation[i].bold) {
					receipt.setFont(1);
				} else {
					receipt.setFont(0);
				}
				break;

			case "helvetica":
				if (layout.j_salutation[i].bold) {
					receipt.setFont(3);
				} else {
					receipt.setFont(2);
				}
				break;

			// default font
			default:
				receipt.setFont(0);
			}

			// Set font size
			if (layout.j_salutation[i].fontsize != 0) {
				receipt.setFontSize(layout.j_salutation[i].fontsize);
			}

			// Set font color
			receipt.setFontColor(layout.j_salutation[i].r, layout.j_salutation[i].g, layout.j_salutation[i].b);

			// Set align

			switch (layout.j_salutation[i].align) {
			case "left":
				rcptRow(adjust(layout.j_salutation[i].val, "", 48), receipt);
				break;
			case "right":
				// Right alignment pads on the left so that the text ends at column 48.
				rcptRow(adjust("", layout.j_salutation[i].val, 48), receipt);
				break;
			// default to left
			default:
				rcptRow(adjust(layout.j_salutation[i].val, "", 48), receipt);
				break;
			}

		}

		try {
			// A save failure is logged and not rethrown, so the send below still runs with the
			// same file name.
			receipt.save(layout.sz_receipt_name, store);
		} catch (PdfException e) {
			BaseElvis.logger.logException(e);
		}
		// Send email only if we have transaction items

		if (items != null) {
			emailmanager.send(email.sz_email_to_send, layout.sz_receipt_name, lh.getMsg(51329, 0), lh.getMsg(51330, 0));
			new File(layout.sz_receipt_name).delete();
		}

	}

	/**
	 * Create a bar code
	 * 
	 * @param image_name
	 * @param myString
	 */
	public static void createBarcodeImage(String image_name, String myString) { // Crea
																				// immagine
																				// dato
																				// un
																				// Stringa
		try {
			// Interleaved 2 of 5 encodes digits only. getBarcodeCode supplies 20 digits when the
			// ids are non-negative.
			Interleaved2Of5Bean il2o5 = new Interleaved2Of5Bean();
			il2o5.setHeight(15); // 15
			il2o5.setModuleWidth(0.3d); // 0.3
			il2o5.setQuietZone(10); // 10
			il2o5.doQuietZone(true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Configure the barcode generator
			BitmapCanvasProvider canvas = new BitmapCanvasProvider(baos, "image/x-png", 300, BufferedImage.TYPE_BYTE_BINARY, false, 0);
			il2o5.generateBarcode(canvas, myString);

			canvas.finish();

			FileOutputStream fos = new FileOutputStream(("/usr/share/elvispos/elvisdc/elvispos/") + image_name);

			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();

		} catch (Exception e) {
			BaseElvis.logger.logException(e);
		}
	}

	/**
	 * Codice per la stampa del &nbsp;barcode
	 * 
	 * @param email the email
	 * @return codice barcode
	 */
	public String getBarcodeCode(Rdb_log_email email) {
		// The modulo keeps each field within its width: store 123456 becomes 23456 and transaction
		// 12345 becomes 2345. Store 45, terminal 3 and transaction 12 give 00045, 00003 and 0012,
		// followed by today's date as yyMMdd, not the transaction date.
		String barcodedata = String.format("%05d%05d%04d%s", (email.n0_store_id % 100000), (email.n0_terminal_no % 100000), (email.n0_xact_no % 10000),
				new SimpleDateFormat("yyMMdd").format(new Date()));
		BaseElvis.logger.info("Codice BarCode : " + barcodedata);
		return barcodedata;
	}

	/**
	 * Aggiunge una linea totale sconti.
	 * 
	 * @param descr    the descr
	 * @param discount the discount
	 * @param receipt  the receipt
	 */
	public void Discount(String descr, int discount, ElvisPdf receipt) {
		BaseElvis.logger.info("Discount: " + descr + " (" + discount + ")");
		// The four trailing spaces line the amount up with item rows, where three spaces plus a
		// one-letter tax identifier fill the same width.
		rcptRow(adjust(descr, "-" + formatCurrency.getFormatted(discount) + "    ", 48), receipt);
	}

	/**
	 * Aggiunge le informazioni fidelity del layout, sostituendo :&lt;discount&gt;
	 * con lo sconto totale.
	 * 
	 * @param layout:
	 *            the layout
	 * @param receipt:
	 *            the receipt
	 * @param discount:
	 *            the discount
	 */
	public void LoyaltyInformation(ReceiptPdfLayout layout, ElvisPdf receipt, int discount) {
		for (int i = 0; i < layout.j_loyalty.length; i++) {
			// The marker is replaced in the layout object itself, so once replaced it is gone for
			// any later call on the same layout.
			if (layout.j_loyalty[i].val.contains(":<discount>")) {
				layout.j_loyalty[i].val = layout.j_loyalty[i].val.replaceFirst(":<discount>", formatCurrency.getFormatted(discount));
			}
			rcptRow(layout.j_loyalty[i].val, receipt);
		}
		rcptRow(RULER48, receipt);
	}

	/**
	 * Scrive sullo scontrino una stringa.
	 * 
	 * @param text    the text
	 * @param receipt the receipt
	 */
	private void rcptRow(String text, ElvisPdf receipt) {
		// A PdfException is logged and swallowed, so one failed row does not stop the receipt;
		// callers therefore print rows without their own try blocks.
		try {
			receipt.println(text);
		} catch (PdfException e) {
			BaseElvis.logger.logException(e);
		}
	}

	/**
	 * Aggiunge un header con un logo e del testo.
	 * 
	 * @param receipt the receipt
	 * @param layout: layout letto dal db
	 */
	public void Header(ElvisPdf receipt, ReceiptPdfLayout layout) {

		try {
			receipt.setHeader(2, "Pag. #PAGENUM");

			for (int i = 0; i < layout.j_footer.length; i++) {
				// set align

				switch (layout.j_footer[i].align) {
				case "left":
					receipt.setFooter(0, layout.j_footer[i].val);
					break;
				case "right":
					receipt.setFooter(2, layout.j_footer[i].val);
					break;
				// default to center
				default:
					receipt.setFooter(1, layout.j_footer[i].val);
					break;
				}
			}

			receipt.newPage();
			receipt.printimage(logo, 150, 70);

			int arrsize = layout.j_header.length;
			for (int i = 0; i < layout.j_header.length; i++) {

				// set font
				switch (layout.j_header[i].font) {
				case "courier":
					if (layout.j_header[i].bold) {
						receipt.setFont(1);
					} else if (layout.j_header.length == arrsize) {
						receipt.setDefaultFont(0);
					} else {
						receipt.setFont(0);
					}
					break;

				case "helvetica":
					if (layout.j_header[i].bold) {
						receipt.setFont(3);
					} else {
						receipt.setFont(2);
					}
					break;

				// default font
				default:
					receipt.setFont(0);
				}

				// Set font size
				if (layout.j_header[i].fontsize != 0) {
					receipt.setFontSize(layout.j_header[i].fontsize);
				}

				// Set font color
				receipt.setFontColor(layout.j_header[i].r, layout.j_header[i].g, layout.j_header[i].b);

				// Set align
				String valfooterToSet;
				switch (layout.j_header[i].align) {
				case "left":
					valfooterToSet = layout.j_header[i].val;
					rcptRow(adjust(valfooterToSet, "", 48), receipt);

					// The linespace flag adds a blank row after the header line.
					if (layout.j_header[i].linespace == true) {
						rcptRow("", receipt);
					}
					break;
				case "right":
					valfooterToSet = layout.j_header[i].val;
					rcptRow(adjust("", valfooterToSet, 48), receipt);
					if (layout.j_header[i].linespace == true) {
						rcptRow("", receipt);
					}
					break;
				// default to left
				default:
					rcptRow(adjust(layout.j_header[i].val, "", 48), receipt);

					if (layout.j_header[i].linespace == true) {
						rcptRow("", receipt);
					}
				}
			}

			try {
				// Resets the size after the header lines, so a size set by the layout does not
				// carry over into the body.
				receipt.setFontSize(11);
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
			}

			rcptRow(RULER48, receipt);
		} catch (PdfException e1) {
			// A PdfException from setHeader, setFooter, newPage or printimage skips the rest of
			// the header after the failing call.
			BaseElvis.logger.logException(e1);
		}
	}

	/**
	 * Crea linea Totale.
	 * 
	 * @param total      the total
	 * @param receipt    the receipt
	 * @param receiptIva totale IVA
	 * @param payments:  array dove ci sono i metodi di pagamento
	 */
	public void Total(final int total, ElvisPdf receipt, int receiptIva, ReceiptPdfPayment[] payments) {
		int paymenttotal = 0;
		rcptRow(RULER48, receipt);
		// Uses font 1, the index the layout code chooses for bold courier, for the total line.
		if (!totalPrinted) {
			try {
				receipt.setFont(1);
			} catch (PdfException e) {
				BaseElvis.logger.logException(e);

			}

			try {
				receipt.setFontSize(11);
			} catch (Exception e) {
				e.printStackTrace();
			}

			rcptRow(adjust(lh.getMsg(51325, 0), formatCurrency.getFormatted(total) + "    ", 48), receipt);

			try {
				receipt.setFontSize(11);
			} catch (Exception e) {
				BaseElvis.logger.logException(e);

			}

			rcptRow(adjust(lh.getMsg(51326, 0), formatCurrency.getFormatted(receiptIva) + "    ", 48), receipt);
			rcptRow("", receipt);

			totalPrinted = true;
		}

		try {
			receipt.setFontSize(11);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);

		}

		// Tenders whose amount text contains a minus sign are skipped, both from the printed lines
		// and from paymenttotal; zero amounts are kept.
		for (final ReceiptPdfPayment rpdfp : payments) {
			String tender = Integer.toString(rpdfp.amount);
			if (!tender.contains("-")) {
				paymenttotal = paymenttotal + rpdfp.amount;
				rcptRow(adjust(rpdfp.descr, formatCurrency.getFormatted(rpdfp.amount) + "    ", 48), receipt);
			}
		}
		try {
			receipt.setFontSize(11);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);

		}
		// For example, a total of 1000 paid with 2000 and a -500 row gives paymenttotal 2000, and
		// the change line under message 51327 shows 1000.
		if ((paymenttotal - total) > 0) {
			rcptRow(adjust(lh.getMsg(51327, 0), formatCurrency.getFormatted((paymenttotal - total)) + "    ", 48), receipt);
		}
		rcptRow("", receipt);
	}

	/**
	 * Aggiunge una linea subtotale.
	 * 
	 * @param descr   the descr
	 * @param tot     the tot
	 * @param receipt the receipt
	 */
	public void Subtotal(final String descr, final int tot, ElvisPdf receipt) {
		BaseElvis.logger.info("Subtotal: " + descr + " (" + tot + ")");
		try {
			receipt.setFontSize(11);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);

		}
		rcptRow(adjust(descr, formatCurrency.getFormatted(tot) + "    ", 48), receipt);
	}

	/**
	 * Aggiunge una linea articolo.
	 * 
	 * @param receipt  the receipt
	 * @param descr    the descr
	 * @param qty      the qty
	 * @param price    the price
	 * @param netprice the unit price
	 * @param taxcode  the tax identifier
	 * @param id       the item id
	 * 
	 */
	public void Item(ElvisPdf receipt, String descr, int qty, int price, int netprice, String taxcode, int id) {
		ReceiptPdfItemDisc discDescrArray[] = null;
		try {
			receipt.setDefaultFontSize(11);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);

		}

		// Sums each promotion's ITEM, DEPT and GROUP discounts whose n0_item_id_from equals this
		// item id, using the transaction fields set by the constructor.
		String query = "SELECT  SUM(n2_perc_off_amount) AS percoff" + ", SUM(n2_allowance) AS allowance,  sz_description as descr,  n0_reward_type as n0_reward_type"
				+ " FROM rdb_log_discount " + " WHERE " + "n0_terminal_no=" + this.client + " AND n0_xact_no=" + this.xact
				+ " AND date_trunc('day', dt_time_stamp)= date_trunc('day', '" + escapeLiteral(this.date) + "'::timestamp)" + " AND n0_item_id_from=" + id
				+ " AND (sz_apply_on = 'ITEM' OR sz_apply_on= 'DEPT' OR sz_apply_on= 'GROUP')"
				+ " GROUP BY n0_prom_id,sz_description,n0_reward_type";
		BaseElvis.logger.info("QRY:" + query);
		String result = SendYB.execute(1008, query, null);
		BaseElvis.logger.info("RES:" + result);
		if (BaseElvis.isQueryResultOk(result)) {
			discDescrArray = BaseElvis.gson.fromJson(result, ReceiptPdfItemDisc[].class);
		}

		try {
			receipt.setFont(0);
		} catch (PdfException e) {
			e.printStackTrace();
			BaseElvis.logger.logException(e);
		}
		// Cuts or pads the description to exactly 35 characters; a 40-character name keeps its
		// first 35, so the amount column stays in place.
		descr = String.format("%-35.35s", descr);
		BaseElvis.logger.info(new StringBuilder("Item: " + descr + " (" + qty + "," + price + ")").toString());
		// A quantity of 1 or less, zero and negatives included, prints one row with the extended
		// price. For a larger quantity, such as 3 at netprice 250, it prints a "3 X" unit row and
		// then a row of 750.
		if (qty <= 1) {
			rcptRow(adjust(descr, formatCurrency.getFormatted(price) + "   " + taxcode, 48), receipt);
		} else {
			rcptRow(adjust("", qty + " X " + formatCurrency.getFormatted(netprice) + "    ", 48), receipt);
			rcptRow(adjust(descr, formatCurrency.getFormatted(qty * netprice) + "   " + taxcode, 48), receipt);

		}

		if (discDescrArray != null) {
			try {
				receipt.setFont(1);
			} catch (PdfException e) {
				BaseElvis.logger.logException(e);
			}
			try {
				receipt.setFontSize(11);
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
			}

			for (int i = 0; i < discDescrArray.length; i++) {
				// Types 310 and 311 print unindented while the others are indented three spaces.
				// Type 311 shows allowance as a plain number without currency formatting, type 2
				// prints a fixed label with allowance plus percoff and no minus sign, and any
				// other type prints nothing.
				if (discDescrArray[i].n0_reward_type == 310) {
					rcptRow(adjust(discDescrArray[i].descr, "-" + formatCurrency.getFormatted(discDescrArray[i].allowance) + "    ", 48), receipt);
				} else if (discDescrArray[i].n0_reward_type == 309) {
					rcptRow(adjust("   " + discDescrArray[i].descr, "-" + formatCurrency.getFormatted(discDescrArray[i].percoff) + "    ", 48), receipt);
				} else if (discDescrArray[i].n0_reward_type == 313) {
					rcptRow(adjust("   " + discDescrArray[i].descr, "-" + formatCurrency.getFormatted(discDescrArray[i].allowance) + "    ", 48), receipt);
				} else if (discDescrArray[i].n0_reward_type == 312) {
					rcptRow(adjust("   " + discDescrArray[i].descr, "-" + formatCurrency.getFormatted(discDescrArray[i].allowance) + "    ", 48), receipt);
				} else if (discDescrArray[i].n0_reward_type == 311) {
					rcptRow(adjust(discDescrArray[i].descr, discDescrArray[i].allowance + "    ", 48), receipt);
				} else if (discDescrArray[i].n0_reward_type == 2) {
					rcptRow(adjust("RESO SCONTO ", formatCurrency.getFormatted((discDescrArray[i].allowance + discDescrArray[i].percoff)) + "    ", 48), receipt);
				}

			}

		}
	}

	/**
	 * Aggiunge una linea regalo.
	 * 
	 * @param descr:   descrizione regalo
	 * @param price:   costo regalo
	 * @param receipt: scontrino
	 * 
	 */
	public void giftItem(ElvisPdf receipt, String descr, int price) {

		try {
			receipt.setDefaultFontSize(11);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);

		}

		// Print the text.
		try {
			receipt.setFont(0);
		} catch (PdfException e) {
			BaseElvis.logger.logException(e);
		}
		// Uses the same 35-character column as Item, but ends with four spaces instead of a tax
		// letter.
		descr = String.format("%-35.35s", descr);
		BaseElvis.logger.info(new StringBuilder("Item: " + descr + " (" + price + ")").toString());
		rcptRow(adjust(descr, formatCurrency.getFormatted(price) + "    ", 48), receipt);

	}

	/**
	 * Metodo di supporto per la gestione scrittura a colonne di informazioni, tipo
	 * discrizione/costo articolo, regalo e sconto.
	 * 
	 * @param left
	 * @param right
	 * @param len
	 * @return riga con left e right separati da spazi fino a len caratteri
	 */
	public static String adjust(String left, String right, int len) {
		String pad = "";
		// When left and right together reach len, no padding is added and nothing is cut, so the
		// row can be longer than len. For example, "Tot" (3 characters) and a 9-character right
		// part with len 48 get 36 spaces.
		int padlen = len - (left.length() + right.length());
		if (padlen > 0) {
			for (int i = 0; i < padlen; i++) {
				pad = pad.concat(" ");
			}
		}

		return left + pad + right;
	}

	/**
	 * Aggiunge informazioni non fiscali quali numero di transazione o codice punto
	 * vendita.
	 * 
	 * @param descr   the descr
	 * @param receipt the receipt
	 */
	public void addNonFiscal(String descr, ElvisPdf receipt) {
		BaseElvis.logger.info(new StringBuilder("NonFiscal: " + " (" + descr + ")").toString());
		try {
			receipt.setFontSize(10);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);

		}
		// The single-space right part just pads the text out to 48 characters.
		rcptRow(adjust(descr, " ", 48), receipt);

	}

	/**
	 * Aggiunge punti fidelity non fiscali.
	 * 
	 * @param descr   the descr
	 * @param points  the points
	 * @param receipt the receipt
	 */
	public void addNonFiscalPoints(String descr, int points, ElvisPdf receipt) {
		BaseElvis.logger.info(new StringBuilder("NonFiscal: " + " (" + descr + ")").toString());
		try {
			receipt.setFontSize(11);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);

		}
		// The points value follows the text of message 51328, and a blank row is added after it.
		rcptRow(adjust(descr, " " + lh.getMsg(51328, 0) + points + "    ", 48), receipt);
		rcptRow("", receipt);
	}

	private void updateVatTable(final ReceiptPdfVat va) {
		final String vIdValue = "A";
		// Holds the code of 'A', 65. Each new tax code gets 65 plus the current table size, so tax
		// codes 22, 10, 22 map to 22=A and 10=B, and the third row reuses A.
		final int charValue = vIdValue.charAt(0);

		// A repeated tax code keeps the amount and percentage of its first row; the put below only
		// stores the same object again.
		VatTable vat = vatTable.get(va.n0_tax_code + "");
		if (vat == null) {
			vat = new VatTable();
			vat.amount = va.n2_vat_amount;
			vat.vatPercentage = va.n3_vat_percentage;
			vat.taxCode = va.n0_tax_code;
			vat.taxDescription = getVatDescription(va.n0_tax_code, va.n0_company_logo_id);
			// identificativi progressivi A, B, C ...
			vat.taxIdentifier = String.valueOf((char) (charValue + vatTable.size()));
			BaseElvis.logger.info("Vat code is " + va.n0_tax_code + " Vat is " +vat.taxDescription + "vat");
		}
		BaseElvis.logger.info("Vat %: " + vat.vatPercentage + " amt: " + vat.amount);

		vatTable.put(va.n0_tax_code + "", vat);
	}

	/**
	 * Prende descrizioni iva.
	 * 
	 * @param id
	 * @param logo
	 * @return descrizione iva, oppure "TBD"
	 */

	public String getVatDescription(final int id, final int logo) {
		// Runs once for each new tax code. On success it returns the raw result text, and
		// otherwise "TBD".
		final String szQuery = "SELECT sz_default_descr FROM elvispos.vat_tax_rates WHERE n0_id = " + id;

		BaseElvis.logger.fine("Executing " + szQuery);
		final String q_result = SendYB.execute(1002, szQuery, null);
		BaseElvis.logger.fine("result: " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			return q_result;
		}
		return "TBD";
	}

	private ReceiptPdfVat getVatFromVatTable(int taxCode) {
		// Returns the first VAT row with this tax code, or null. It needs vatArray non-null, which
		// holds because PrintVatTable is only called when vatArray is set.
		for (int i = 0; i < vatArray.length; i++) {
			if (vatArray[i].n0_tax_code == taxCode)
				return vatArray[i];
		}
		return null;
	}

	/**
	 * Return vat identifier (A, B, C ...) for the given tax code.
	 */
	public String getRtVatIdefier(int n0_tax_code) {
		// Returns an empty identifier for a tax code with no VAT row, for example an item whose
		// tax code has no row in rdb_log_vat.
		String vatId = n0_tax_code + "";
		final VatTable v = vatTable.get(vatId);
		if (v != null) {
			return v.taxIdentifier;
		} else {
			return "";
		}
	}

	public void PrintVatTable(ElvisPdf receipt) {
		int z = 0;
		// The TreeSet sorts the keys as strings, so "10", "22" and "4" print in that order. Legend
		// order can therefore differ from the A, B, C order in which letters were assigned.
		SortedSet<String> keys = new TreeSet<String>(vatTable.keySet());
		// Each distinct key comes from at least one VAT row, so z never exceeds vatArray.length.
		printVatArray = new ReceiptPdfVat[vatArray.length];
		try {
			receipt.setFontSize(11);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);

		}
		for (String key : keys) {
			final VatTable v = vatTable.get(key);
			printVatArray[z++] = getVatFromVatTable(v.taxCode);
			rcptRow(v.taxIdentifier + ": " + v.taxDescription, receipt);
		}
		rcptRow("", receipt);
	}
}
