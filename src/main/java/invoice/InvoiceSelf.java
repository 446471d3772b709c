/*
 * Builds an invoice or credit-note PDF for one till transaction and asks the GUI to open it. The
 * constructor loads the transaction's VAT rows, item lines, per-item discounts and any
 * split-payment tender through SendYB queries keyed by terminal, transaction number and day. It
 * adjusts item prices, stores the results in fields and calls createPdf. createPdf spreads the
 * items over pages, calling createHeader on every page and createFooter once on the last; the
 * header and footer run further queries and sum the totals. State passes through fields: numpages
 * must be set before any header reads it, totalDiscount is summed while rows are drawn, and isBdv,
 * set by the header, changes how the footer prints the 22% VAT line.
 */
package invoice;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.SendYB;
import zenvifen.Store;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jwebsocket.ParmVal;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import drarevio.ElvisPdf;
import drarevio.PdfException;

public class InvoiceSelf {
 
	/**
	 * Document number, always stored non-negative; a negative number passed to the constructor
	 * marks a credit note instead.
	 */
	int number;
	Date invoiceDate;
	String logo;
	String header;
	String[] customerData;
	InvoiceItem[] items;
	InvoiceVat[] vatArray;
	/**
	 * Sum of n2_sold_amount over all VAT rows, added onto this field in createFooter; it is
	 * printed less splitPayment as the amount to pay.
	 */
	int total;
	int xact;
	int store;
	int term;
	String date;
	/**
	 * itSdf formats dates for print, while dbSdf parses the stored timestamp text, which must
	 * therefore include a time part.
	 */
	SimpleDateFormat itSdf = new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat dbSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Connection object used by the header queries and by the viewer message.
	 */
	private BaseElvis gWs;
	/**
	 * Sum of the discounts of the printed items; createPdf resets it and adds to it while drawing
	 * rows, and createFooter prints it.
	 */
	private int totalDiscount;
	/**
	 * Page count shown in each header as "Pag. n/numpages"; createPdf sets it before the first
	 * header is drawn.
	 */
	private int numpages;
	/**
	 * Amount of the SPLIT-PAYMENT tender in cents, zero when there is none or it does not parse;
	 * it is subtracted from the amount to pay, and when nonzero the footer adds the split-payment
	 * note.
	 */
	private int splitPayment = 0;
	/**
	 * Set when the document number arrives negative; it flips how discounts change prices and
	 * selects the document-type label.
	 */
	private boolean creditnote = false;
	private String vexDescr = null;
	/**
	 * Set by createHeader when the order-reference query returns a row; createFooter then
	 * recomputes the 22% VAT line.
	 */
	private boolean isBdv = false;
	
	/**
	 * Loads the transaction and renders it in one call. cust is kept by reference and needs at
	 * least six entries: name, address, city, VAT lines, customer code, and optional note text at
	 * index 5. Throws if the items query fails, or if the VAT query fails and the user declines to
	 * retry.
	 */
	public InvoiceSelf(String filename, int number, String[] cust, int client, int store, int xact, String dt, BaseElvis ws) throws Exception{
		
		invoiceDate = new Date();
		gWs = ws;
		InvoiceVat[] vatArray = null;
		InvoiceItem[] itemArray = null;
		
		// Example: -45 becomes 45 with creditnote set, so the header prints NOTA DI CREDITO and
		// discounts raise prices instead of lowering them.
		if(number < 0) {
			number = -number;
			creditnote = true;
		}
		
		if(ws.getm_VatExemptRate() != -1)
			vexDescr = ws.getm_vatExemptDescr();
		
		// The loop condition is reached only when the VAT query fails; every success path returns
		// or throws inside the body.
		do
		// Check VAT
		{
			// Rows with tax code 0 are left out, and ordering by percentage fixes the order of the
			// footer's VAT lines. The day is truncated on both sides, so any time part of dt is
			// ignored.
			String vatQuery =
			  new StringBuilder("SELECT * FROM rdb_log_vat WHERE n0_terminal_no=")
			.append(client).append(" AND n0_xact_no=").append(xact)
			.append(" AND date_trunc('day', dt_time_stamp) = date_trunc('day', '").append(quoteLiteral(dt))
			.append("'::timestamp)")
			.append(" AND n0_tax_code <> 0 ")
			.append(" ORDER BY n3_vat_percentage")
			.toString();
			BaseElvis.logger.fine( new StringBuilder("Executing:").append(vatQuery).toString());
			String result = SendYB.execute(1008,vatQuery,ws);
			BaseElvis.logger.fine(new StringBuilder("RES:").append(result).toString());
			if(BaseElvis.isQueryResultOk(result))
			{
				vatArray = BaseElvis.gson.fromJson(result, InvoiceVat[].class);
				
				// Get Items
				String itmQuery = 
				  new StringBuilder("SELECT n0_item_id AS id,sz_item_ref_no AS code,sz_description AS description")
				.append(",n0_quantity AS quantity,n0_tax_rate/100 AS vat,n2_ext_price AS price")
				.append(" FROM rdb_log_item WHERE n0_terminal_no=").append(client)
				.append(" AND sz_item_ref_no <> '9991' ")
				.append(" AND n0_label_type <> ").append(9)
				.append(" AND n0_xact_no=").append(xact)
				.append(" AND date_trunc('day', dt_time_stamp) = date_trunc('day', '").append(quoteLiteral(dt))
				.append("'::timestamp)").toString();
				
				BaseElvis.logger.finest(new StringBuilder("QRY:").append(itmQuery).toString());
				result = SendYB.execute(1008,itmQuery,ws);
				BaseElvis.logger.finest(new StringBuilder("RES:").append(result).toString());
				
				if(BaseElvis.isQueryResultOk(result))
				{
					itemArray = BaseElvis.gson.fromJson(result,InvoiceItem[].class);
					
					// Get Discounts
					for(InvoiceItem item:itemArray)
					{
						// Kept before the discount is applied, so netprice below is the
						// undiscounted unit price.
						int origPrice = item.price;
						
						String discQry = 
						  new StringBuilder("SELECT n2_perc_off_amount AS percoff,n2_allowance AS allowance")
						.append(" FROM rdb_log_discount WHERE n0_terminal_no=").append(client)
						.append(" AND n0_xact_no=").append(xact)
						.append(" AND date_trunc('day', dt_time_stamp)= date_trunc('day', '").append(quoteLiteral(dt))
						.append("'::timestamp)")
						.append(" AND n0_item_id_from=").append(item.id).toString();
						
						BaseElvis.logger.finest(new StringBuilder("QRY:").append(discQry).toString());
						result = SendYB.execute(1008,discQry,ws);
						BaseElvis.logger.finest(new StringBuilder("RES:").append(result).toString());
						
						if(BaseElvis.isQueryResultOk(result))
						{
							InvoiceItemDisc discArray[] = BaseElvis.gson.fromJson(result,InvoiceItemDisc[].class);
							// Allowance and percentage-off amounts from every matching row are
							// added into item.discount.
							for(InvoiceItemDisc disc:discArray)
								item.discount += (disc.allowance + disc.percoff);
							// Example: price 1000 with discount 150 becomes 850 on an invoice and
							// 1150 on a credit note. A failed discount query leaves price and
							// discount untouched.
							if(creditnote) item.price += item.discount;
							else item.price -= item.discount;
						}
						// Float division, so a zero quantity does not throw. Example: origPrice
						// 1000 over quantity 3 gives 333.33, rounded to 333; the footer's gross
						// total then counts 333 × 3 = 999.
						float fNetprice = origPrice / (float)item.quantity;
						item.netprice = Math.round(fNetprice);
					}
					
					/* if there is a n2_amount in the SPLIT-PAYMENT tender, calculate the amount in order to subtract it 
					 * from the total amount of the invoice
					 */
					String splitQuery = 
							  new StringBuilder("SELECT n2_amount")
							.append(" FROM rdb_log_tender WHERE n0_terminal_no=").append(client)
							.append(" AND n0_xact_no=").append(xact)
							.append(" AND sz_tender_type = 'SPLIT-PAYMENT'")	
							.append(" AND date_trunc('day', dt_time_stamp) = date_trunc('day', '").append(quoteLiteral(dt))
							.append("'::timestamp)").toString();
					
					BaseElvis.logger.fine( new StringBuilder("Executing:").append(splitQuery).toString());
					result = SendYB.execute(1009,splitQuery,ws);
					BaseElvis.logger.fine(new StringBuilder("Result for split payment is: ").append(result).toString());
					
					// The result text must be a single integer; any other text, or a failed query,
					// leaves splitPayment at 0.
					if(BaseElvis.isQueryResultOk(result)){
						try {splitPayment = Integer.parseInt(result);}
						catch(NumberFormatException e) {splitPayment = 0;}
					} else { splitPayment = 0; }

					// Fields are filled only after every query has succeeded, because createPdf
					// and the header and footer read them.
					this.number = number;
					this.invoiceDate = new Date();
					this.logo = new StringBuilder("elvispos/selflogo")
							.append(".png")
							.toString();
					// The array is shared with the caller, and createPdf later clears its note
					// entry.
					this.customerData = cust;
					this.items = itemArray;
					this.vatArray = vatArray;
					this.xact = xact;
					this.date = dt;
					this.store = store;
					this.term = client;
					// The PDF is built, saved and opened before the constructor returns.
					createPdf(filename);
					
					return;
				}
				else
					throw new Exception(new StringBuilder("Articoli non trovati").toString());
			}
		}while(ws.AreYouSure("Attesa Fattura", new StringBuilder("Dati non ancora disponibile, riprovare?").toString()));
		
		// Reached only when the VAT query failed and the user chose not to retry.
		throw new Exception(new StringBuilder("Dati IVA non trovati").toString());
	}
	
	/**
	 * Escapes text for a single-quoted SQL literal by doubling backslashes and single quotes, so
	 * O'X becomes O''X. Null comes back as null, which StringBuilder.append writes as the word
	 * null.
	 */
	private static String quoteLiteral(String s)
	{
		if(s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Counts the lines of the note at customerData[5]. split drops trailing empty strings, so
	 * "a\nb\n" counts 2. Returns 0 once createPdf has printed and cleared the note.
	 */
	private int noteLines()
	{
		return customerData[5] == null ? 0 : customerData[5].split("\n").length;
	}
	
	/**
	 * Amounts are whole cents. The sign is taken off and put back in front, so -150 prints as
	 * "-1,50" and -50 as "-0,50".
	 */
	private String fmtCurrency(int n)
	{
		boolean negative = n < 0;
		if (negative)
			n = -n;
		// With the sign removed, both parts are non-negative: 1234 gives 12 and 34, printed
		// "12,34", and 5 gives "0,05".
		int euro = n / 100;
		int cents = n % 100;
		return String.format("%s%d,%02d", negative ? "-" : "", euro, cents);
	}

	/**
	 * Draws a white-filled, black-outlined rectangle with its lower-left corner at x,y. The open
	 * text object is ended first because PDF path operators are not allowed inside one, then
	 * reopened so callers can keep writing text. An IOException is printed and not rethrown.
	 */
	public void box(PDPageContentStream stream,float x,float y,float w,float h)
	{
		try
		{
			stream.endText();
			stream.addRect(x,y,w,h);
			stream.setNonStrokingColor(255,255,255);
			stream.setStrokingColor(0,0,0);
			stream.fillAndStroke();
			stream.beginText();
		}
		catch (IOException e)
		{
				e.printStackTrace();
		}
	}
	
	/**
	 * Draws the page header. It is called once per page, so its store, reference and tender
	 * queries run again on every page.
	 */
	private void createHeader(ElvisPdf fattura) throws PdfException
	{
		final String[] selfData1 = { "Sede legale: Via Esempio, 1 - 00000 - Esempiopoli"
				, "Sede amministrativa: Via Modello, 2", "00000 - Esempiopoli"
				, "Capitale Sociale: 5.000.000,00", "P.IVA e C.F. 00000000000 - Numero Rea XX-0000000"
				, "PEC: fatture@pec.example" };
		final String[] selfData2 = { "Societ\u00e0 soggetta a direzione e", "coordinamento di Capogruppo Esempio SpA" };
		
		String descr,addr,zip,city,ctry;
		PDPageContentStream stream = fattura.getStream();
		
		fattura.printimage(logo,70,40);
		fattura.ln();
		fattura.println("");
		
		fattura.print("AZIENDA ESEMPIO S.p.A.",0,3,10,true,0,0,128);
		for(String s:selfData1)
			fattura.print(s,0,2,8,true,0,0,128);
		for(String s:selfData2)
			fattura.print(s,0,3,8,true,0,0,128);
		
		// Arguments are the lower-left x and y, then width and height; these boxes frame the
		// customer block and the code and VAT-number cells.
		box(stream,298,740,270,60);
		box(stream,298,690,270,40);
		box(stream,298,690, 80,40);
		
		box(stream, 29,620,250,40);
		box(stream, 29,600,250,20);
		box(stream, 29,580,539,20);
		
		box(stream, 29,580,539,20);
		box(stream,154,580,125,20);
		box(stream,384,580, 60,20);
		
		box(stream, 29,540,539,40);
		box(stream, 29,540,250,40);
		
		// Write strings
		fattura.setDefaultFont(3);
		fattura.setDefaultFontSize(8);
		fattura.setDefaultTextColor(0, 0, 0);
		
		// Labels
		fattura.txtAt(300,790,"CLIENTE");
		fattura.txtAt(300,720,"CODICE CLIENTE");
		fattura.txtAt(380,720,"PARTITA IVA/CODICE FISCALE");
		fattura.txtAt(31,650,"UNIT\u00c0 LOCALE");
		fattura.txtAt(31,610,"TIPO DOCUMENTO");
		fattura.txtAt(291,640,"DOCUMENTO PROVVISORIO NON VALIDO AI FINI FISCALI");
		fattura.txtAt(291,630,"(LEGGE DI BILANCIO n.205/2017)");
		fattura.txtAt(31,590,"DATA DOCUMENTO");
		fattura.txtAt(156,590,"NUMERO DOCUMENTO");
		fattura.txtAt(281,590,"RIFERIMENTO BDV");
		fattura.txtAt(386,590,"VALUTA");
		fattura.txtAt(446,590,"PAGINA");
		fattura.txtAt(31,570,"MODALIT\u00c0 DI PAGAMENTO");
		fattura.txtAt(281,570,"IBAN BANCA PER BONIFICI");
		
		// Values
		fattura.setDefaultFont(2);
		fattura.setDefaultFontSize(8);
		fattura.setDefaultTextColor(0, 0, 0);
		
		fattura.setDefaultFont(3);
		fattura.txtAt(300,782,customerData[0]); // Name
		fattura.setDefaultFont(2);
		fattura.txtAt(300,766,customerData[1]); // Address
		fattura.txtAt(300,750,customerData[2]); // City
		fattura.txtAt(300,712,customerData[4]); // Code
		
		// VAT number can have more lines
		String[] sJunk = customerData[3].split(new StringBuilder("\n").toString());
		// Each VAT-number line is drawn 8 points lower, starting at y=712.
		for(int i = 0; i < sJunk.length; i++)
			fattura.txtAt(380,712-(i*8),sJunk[i]); // VAT
		
		// The store row supplies the local-unit block and the prefix of the document number.
		String qryStore = new StringBuilder("SELECT * from system.store WHERE n0_store_id=").append(store).toString();
		BaseElvis.logger.finest(new StringBuilder("QRY:").append(qryStore).toString());
		String result = SendYB.execute(1008,qryStore,gWs);
		BaseElvis.logger.finest(new StringBuilder("RES:").append(result).toString());
		Store st = null;
		// Zero matching stores, or more than one, abort the PDF with a PdfException.
		if(BaseElvis.isQueryResultOk(result))
		{
			Store stArray[] = BaseElvis.gson.fromJson(result,Store[].class);
			if( stArray.length == 0 )
				throw new PdfException("No store found");
			if( stArray.length > 1 )
				throw new PdfException("More than 1 store found");
			st = stArray[0];
		}
		// Null store fields are printed as empty text.
		descr = st.szdescription == null ? new StringBuilder().toString() : st.szdescription;
		addr = st.szaddress == null ? new StringBuilder().toString() : st.szaddress;
		zip = st.szzipcode == null ? new StringBuilder().toString() : st.szzipcode;
		city = st.szcity == null ? new StringBuilder().toString() : st.szcity;
		ctry = st.szcountry == null ? new StringBuilder().toString() : st.szcountry;
		
		fattura.txtAt(131,650,new StringBuilder().append(st.n0logstorenumber).toString());
		fattura.txtAt(31,642,descr); // Store name
		fattura.txtAt(31,634,addr); // Store address
		fattura.txtAt(31,626,new StringBuilder().append(zip).append(" ").append(city).append(" - ").append(ctry).toString()); // Store city
		fattura.txtAt(31,602,creditnote ? "NOTA DI CREDITO" : "FATTURA"); // Document type
		fattura.txtAt(31,582,itSdf.format(invoiceDate));
		// The document number is the store number followed by the number padded to six digits, so
		// store 12 and number 45 give 12000045.
		fattura.txtAt(156,582,new StringBuilder().append(st.n0logstorenumber).append(String.format("%06d",number)).toString());
		
		// Looks for a row of transaction type 26 for the same terminal, transaction and day,
		// matched on the end timestamp; finding one sets isBdv.
		String BDVQry = 
				new StringBuilder("SELECT sz_cpn_ord_no").append(" FROM rdb_log")
				.append(" WHERE n0_terminal_no=").append(term).append(" AND n0_xact_no=").append(xact)
				.append(" AND n0_trans_type = ").append(26)
				.append(" AND date_trunc('day', dt_time_stamp_end) = date_trunc('day', '").append(quoteLiteral(date))
				.append("'::timestamp)").toString();
		BaseElvis.logger.finest(new StringBuilder("QRY:").append(BDVQry).toString());
		result = SendYB.execute(1009,BDVQry,gWs);
		BaseElvis.logger.finest(new StringBuilder("RES:").append(result).toString());
		if(!BaseElvis.isQueryResultOk(result))
			result = new StringBuilder().toString();
		else {
			// Only the characters at positions 6 to 11 of the result are shown; a result shorter
			// than 12 characters throws StringIndexOutOfBoundsException.
			result = result.substring(6, 12);
			isBdv=true;
		}
		
		fattura.txtAt(281,582,result); // BDV Ref
		
		fattura.txtAt(386,582,"EUR"); // Currency
		fattura.txtAt(446,582,""); // Index / partial index 
		// Depends on numpages having been set in createPdf before the first header.
		fattura.printRightInArea(new StringBuilder("Pag. ").append(fattura.getPageNumber()).append("/").append(numpages).toString(),110);
		
		// Get tender type
		
		String paymentQry = 
				  new StringBuilder("SELECT sz_description")
				.append(" FROM rdb_log_tender WHERE n0_terminal_no=")
				.append(term)
				.append(" AND n0_xact_no=").append(xact)
				.append(" AND date_trunc('day', dt_time_stamp) = date_trunc('day', '").append(quoteLiteral(date))
				.append("'::timestamp) LIMIT 1").toString();
		
		BaseElvis.logger.finest(new StringBuilder("QRY:").append(paymentQry).toString());
		result = SendYB.execute(1009,paymentQry,gWs);
		BaseElvis.logger.finest(new StringBuilder("RES:").append(result).toString());
		
		// Only the first tender row is used, and a failed query prints Sconosciuta.
		if(!BaseElvis.isQueryResultOk(result))
			result = "Sconosciuta";
		
		fattura.txtAt(31,562,result); // Payment method
		
		String info;
		try {
			// Replaces the T separator with a space to match dbSdf and overwrites the field, so
			// later headers and queries use the space form. The printed date uses dd/MM/yyyy, and
			// text without a time part fails to parse and aborts the PDF.
			date = date.replaceAll("T", " ");
			info = 
			  new StringBuilder("Scontrino Nr. ").append(xact).append(" Del: ")
			  .append(itSdf.format(dbSdf.parse(date)))
			  .append(" Cassa ").append(term).toString();
		}
		catch(ParseException pe){
			throw new PdfException(new StringBuilder("Invalid invoice date: ").append(date).toString());
		}
		
		fattura.txtAt(31,554,info); // Additional info
		
		fattura.txtAt(281,562,"IT00X0000000000000000000000"); // IBAN code
	}
	
	
	/**
	 * Draws the totals block on the last page. createPdf calls it once, after that page's rows, so
	 * totalDiscount already covers every item.
	 */
	private void createFooter(ElvisPdf fattura) throws PdfException
	{
		PDPageContentStream stream = fattura.getStream();
		
		box(stream, 29, 39,539,120); // Main box
		box(stream, 29, 99,539, 30);
		box(stream,129, 99,100, 30);
		
		box(stream,139,129, 80, 30);
		
		box(stream,329, 39,239,120);
		box(stream,329, 99,239, 30);
		
		box(stream,338, 39,230, 40);
		box(stream,338, 39,115, 40);
		
		fattura.setDefaultFont(2);
		fattura.setDefaultFontSize(8);
		fattura.setDefaultTextColor(0, 0, 0);
		
		fattura.txtAt(29,29,"CONTRIBUTO AMBIENTALE CONAI ASSOLTO");
		
		// Left side
		fattura.txtAt(31,149,"TOTALE");
		fattura.txtAt(141,149,"% SCONTO");
		fattura.txtAt(221,149,"IMPORTO SCONTO");
		fattura.txtAt(331,149,"IMPORTO NETTO");
		
		fattura.txtAt(31,119,"TRASPORTO");
		fattura.txtAt(131,119,"IMBALLO");
		fattura.txtAt(231,119,"VARIE");
		fattura.txtAt(331,119,"TOTALE SPESE ACCESSORIE");
		
		fattura.txtAt(29, 89, "");
		fattura.setDefaultFontSize(8);
		fattura.printCenterInArea("IMPONIBILE",100); 
		fattura.printCenterInArea("CODICE E DESCRIZIONE IVA",100); 
		fattura.printCenterInArea("IMPORTO IVA",100); 
		
		fattura.txtAt(338, 69, "");
		fattura.setDefaultFont(3);
		fattura.printCenterInArea("TOTALE FATTURA",115); 
		fattura.printCenterInArea("NETTO A PAGARE",115); 
		
		// total is a field, so this sum is added to whatever value it already holds.
		for(InvoiceVat vatEntry:vatArray)
			total+=vatEntry.n2_sold_amount;
		// The gross total multiplies the rounded, undiscounted unit price by the quantity, so
		// rounding can make it differ from the item prices.
		int grossTotal = 0;
		for(InvoiceItem item:items)
			grossTotal += (item.netprice * item.quantity);

		fattura.setDefaultFont(2);
		fattura.setDefaultFontSize(16);
		
		fattura.txtAt(29,134, "");
		fattura.printCenterInArea(fmtCurrency(grossTotal),110); 
		
		fattura.txtAt(139,134, "");
		fattura.printCenterInArea("0",80); // % SCONTO
		
		fattura.txtAt(219,134, "");
		fattura.printCenterInArea(new StringBuilder().append(fmtCurrency(totalDiscount)).toString(),110); // IMPORTO SCONTO
		
		fattura.txtAt(329,134, "");
		fattura.printCenterInArea(fmtCurrency(grossTotal - totalDiscount),239); // IMPORTO NETTO
		
		fattura.txtAt(29 ,104, "");
		fattura.printCenterInArea("0,00",100); 
		fattura.txtAt(129,104, "");
		fattura.printCenterInArea("0,00",100); 
		
		fattura.txtAt(229,104, "");
		fattura.printCenterInArea("0,00",100); 
		
		fattura.txtAt(329,104, "");
		fattura.printCenterInArea("0.00",239); 
		
		// Left bottom side
		
		fattura.txtAt(329,104, "");
		fattura.setDefaultFontSize(8);
		fattura.setDefaultFontSize(8);
		
		// One line per VAT row, placed 8 points apart from y=81 downward in the VAT query's
		// percentage order.
		for(int i = 0; i< vatArray.length;i++)
		{
			int deltaBdvImponibile = 0;
			int deltaBdvVat = 0;
			
			fattura.txtAt(29,81-(8*i), "");
			
			// The stored percentage is divided by 100 to get the printed rate, so 2200 gives 22;
			// integer division also maps 2250 to 22.
			if (isBdv && vatArray[i].n3_vat_percentage/100 == 22) {
				BaseElvis.logger.info(new StringBuilder("### Debug BDV Invoice found 22 n2_sold_amount ").append(vatArray[i].n2_sold_amount).toString());
				BaseElvis.logger.info(new StringBuilder("### Debug BDV Invoice found 22 grossTotal-totalDiscount-total ").append((grossTotal - totalDiscount - total)).toString());
				BaseElvis.logger.info(new StringBuilder("### Debug BDV Invoice found 22 grossTotal ").append(grossTotal).toString());
				BaseElvis.logger.info(new StringBuilder("### Debug BDV Invoice found 22 totalDiscount ").append(totalDiscount).toString());
				BaseElvis.logger.info(new StringBuilder("### Debug BDV Invoice found 22 total ").append(total).toString());
				// On an order-reference document, the 22% line takes in the gap between the net
				// item total and the VAT rows' sum.
				deltaBdvImponibile = vatArray[i].n2_sold_amount +(grossTotal - totalDiscount - total);
				BaseElvis.logger.info(new StringBuilder("### Debug BDV Invoice found 22 deltaBdvImponibile ").append(deltaBdvImponibile).toString());
				// Extracts the VAT contained in a VAT-inclusive amount: amount × p / (100 + p/100)
				// / 100, with p the stored percentage. Example: 12200 at 2200 gives 26840000 / 122
				// / 100 = 2200, so the taxable cell shows 10000, printed 100,00.
				deltaBdvVat = (int)Math.round((deltaBdvImponibile * vatArray[i].n3_vat_percentage)/(100+(vatArray[i].n3_vat_percentage)/(double)100)/(double)100);
				BaseElvis.logger.info(new StringBuilder("### Debug BDV Invoice found 22 deltaBdvVat").append(deltaBdvVat).toString());
				fattura.printCenterInArea(fmtCurrency(deltaBdvImponibile - deltaBdvVat),100); // Amount
			} else {	
				// The taxable amount is the sold amount minus the VAT it contains.
				fattura.printCenterInArea(fmtCurrency(vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount),100); // Amount
			}

			// Each row runs its own description query through getVatDescr.
			fattura.printCenterInArea(new StringBuilder().append(getVatDescr(vatArray[i].n0_tax_code)).append(" - Iva ").append(vatArray[i].n3_vat_percentage/100).append("%").toString(),100);
			if (isBdv && vatArray[i].n3_vat_percentage/100 == 22) {
				fattura.printCenterInArea(fmtCurrency(deltaBdvVat),100); // VAT
			} else {
				fattura.printCenterInArea(fmtCurrency(vatArray[i].n2_vat_amount),100); // VAT
			}
		}
		
		// Any nonzero split payment, positive or negative, prints the split-payment note.
		if (splitPayment != 0) {
			fattura.txtAt(29,41,"Documento soggetto a scissione dei pagamenti ex art. 17-ter del DPR 633/1972");
		}

		// Right bottom side
		
		fattura.setDefaultFont(3);
		fattura.setDefaultFontSize(16);
		
		fattura.txtAt(338,47, "");
		// The invoice total comes from the item lines less discounts, not from the VAT rows.
		fattura.printCenterInArea(fmtCurrency(grossTotal - totalDiscount),115); 
		fattura.txtAt(453,47, "");
		// The amount to pay is the VAT rows' sum less the split payment; a total of 12200 with a
		// split of 2200 prints 100,00.
		fattura.printCenterInArea(fmtCurrency(total-splitPayment),115); 
	}
	
	/**
	 * Returns the default description for a VAT code. When the query fails, it returns the code
	 * followed by " - Iva ".
	 */
	String getVatDescr(int vat_code )
	{
		String query = new StringBuilder("select sz_default_descr from elvispos.vat_tax_rates where n0_id = ").append(vat_code).toString();
		BaseElvis.logger.fine(new StringBuilder("Esecuting:").append(query).toString());
		String result = SendYB.execute(1002,query,null);
		if(BaseElvis.isQueryResultOk(result)==false)
			result =new StringBuilder().append(vat_code).append(" - Iva ").toString();
		
		return result;
	}
	
	/**
	 * Lays the items out over pages, with a header on each page and the footer only on the last.
	 * It then saves the file with the store number and asks the GUI to open it.
	 */
	public void createPdf(String pdfname) throws PdfException // ELENCO ARTICOLI - RIGHE
	{
		int remainingItems;
		int offset;
		ElvisPdf fattura = new ElvisPdf(4);
		
		// set text start margin to X point
		fattura.setMargin(fattura.getWidth()/(float)20);
		// Declared outside the row loops because its value after a loop, the count of items
		// printed on that page, moves offset forward.
		int i;
		boolean footerprinted = false;
		
		fattura.start();
		// remainingItems counts the items not yet printed, offset indexes the first of them, and
		// totalDiscount restarts at zero.
		remainingItems = items.length;
		offset = 0;
		totalDiscount = 0;
		// One page per 60 rows (items plus note lines), plus the last page; with 20 items this
		// gives 1, with 41 items 2. The header prints numpages, so this must be set before the loop runs.
		numpages = (1 + ((remainingItems+noteLines()+19)/60));

		
		
		// Ends only after the footer is printed; the branch that prints it also sets
		// remainingItems to 0.
		do
		{
			// More than 40 remaining rows (items plus note lines) means this page cannot also hold
			// the footer. It gets a taller item box with up to 60 rows and no footer, and the loop
			// moves on by the items printed.
			if(remainingItems + noteLines() > 40)
			{
				createHeader(fattura);
				PDPageContentStream stream = fattura.getStream();
				
				// A taller item frame reaching down to y=29, since no footer follows on this page.
				box(stream, 29,29,539,500); 
				
				box(stream,260,29, 60,500);
				box(stream,400,29, 60,500);
				
				box(stream,529,29, 39,500);
				
				fattura.setDefaultFont(3);
				fattura.setDefaultFontSize(8);
				fattura.setDefaultTextColor(0, 0, 0);
				
				fattura.txtAt(29,519,"");
				
				fattura.printCenterInArea("CODICE ARTICOLO E DESCRIZIONE",231);
				fattura.printCenterInArea("QUANTIT\u00c0",60);
				fattura.printCenterInArea("PREZZO",80);
				fattura.printCenterInArea("SCONTO",60);
				fattura.printCenterInArea("IMPORTO",69);
				fattura.printCenterInArea("IVA",39);
				fattura.setDefaultFont(2);
				
				int extra_lines = 0;
				// i counts items and extra_lines counts note lines; together they are capped at 60
				// rows.
				for(i = 0; i+extra_lines < 60 && i < remainingItems; i++)
				{
					// The note prints in the first iteration of the first page, from y=506
					// downward.
					if(customerData[5] != null)
					{
						String[] cData = customerData[5].split(new StringBuilder("\n").toString());
						for(int j = 0; j < cData.length; j++)
						{
							fattura.txtAt(33,506-(j*8), cData[j]);
							extra_lines++;
						}
						// Clearing the entry, which also clears it in the caller's array, stops
						// the note from printing again and makes noteLines() return 0. The i--
						// keeps the note iteration from using up an item.
						customerData[5] = null;
						i--;
					}
					else
					{
						totalDiscount += items[i+offset].discount;
						// Rows step down 8 points from y=506, after any note lines. Example: with
						// 3 note lines and 70 items, this page prints 57 items (i runs 0 to 56
						// while i+3 < 60), leaving 13 for a final page.
						fattura.txtAt(33,506-((i+extra_lines)*8), "");
						
						//CODICE ARTICOLO
						fattura.printLeftInArea(items[i+offset].code,66);
						fattura.printLeftInArea(items[i+offset].description,161);  //DESCRIZIONE ARTICOLO
						fattura.printRightInArea(new StringBuilder().append(items[i+offset].quantity).toString(),56); // QTA ARTICOLO
						
						// Items with a zero unit price show only code, description and quantity.
						if(items[i+offset].netprice != 0)
						{
							fattura.move(4, 0);
							fattura.printRightInArea(new StringBuilder().append(fmtCurrency(items[i+offset].netprice)).toString(),76); // PREZZO NETTO
							
							if(items[i+offset].discount != 0)
							{
								fattura.move(4, 0);
								fattura.printRightInArea(new StringBuilder().append(fmtCurrency(items[i+offset].discount)).toString(),56); // SCONTO ARTICOLO
							}
							else
							{
								fattura.move(4, 0);
								fattura.printRightInArea("     ",56);
							}
							
							fattura.move(4, 0);
							fattura.printRightInArea(new StringBuilder().append(fmtCurrency(items[i+offset].price)).toString(),65); // IMPORTO ARTICOLO AL NETTO DELLO SCONTO
							
							fattura.move(4, 0);
							fattura.printRightInArea(new StringBuilder().append(items[i+offset].vat).toString(),35); // IVA ARTICOLO
						}
					}
				}
				
				// After the loop, i equals the number of items printed on this page.
				fattura.newPage();
				offset += i;
				remainingItems -= i;
			}
			else
			{
				createHeader(fattura);
				PDPageContentStream stream = fattura.getStream();
				
				
				
				// A shorter item frame stopping at y=189 to leave room for the footer below it.
				box(stream, 29,189,539,340); // Main box
				
				box(stream,260,189, 60,340);
				box(stream,400,189, 60,340);
				
				box(stream,529,189, 39,340);
				
				fattura.setDefaultFont(3);
				fattura.setDefaultFontSize(8);
				fattura.setDefaultTextColor(0, 0, 0);
				
				fattura.txtAt(29,519,"");
				
				fattura.printCenterInArea("CODICE ARTICOLO E DESCRIZIONE",231);
				fattura.printCenterInArea("QUANTIT\u00c0",60);
				fattura.printCenterInArea("PREZZO",80);
				fattura.printCenterInArea("SCONTO",60);
				fattura.printCenterInArea("IMPORTO",69);
				fattura.printCenterInArea("IVA",39);
				fattura.setDefaultFont(2);
				
				int extra_lines = 0;
				// The cap of 40 rows matches the branch test above, so every remaining item fits
				// on this page.
				for(i = 0; i+extra_lines < 40 && i < remainingItems; i++)
				{
					if(customerData[5] != null)
					{
						String[] cData = customerData[5].split(new StringBuilder("\n").toString());
						for(int j = 0; j < cData.length; j++)
						{
							fattura.txtAt(33,506-(j*8), cData[j]);
							extra_lines++;
						}
						customerData[5] = null;
						i--;
					}
					else
					{
						totalDiscount += items[i+offset].discount;
						fattura.txtAt(33,506-((i+extra_lines)*8), "");
						
						//CODICE ARTICOLO
						fattura.printLeftInArea(items[i+offset].code,66);
						fattura.printLeftInArea(items[i+offset].description,161);  //DESCRIZIONE ARTICOLO
						fattura.printRightInArea(new StringBuilder().append(items[i+offset].quantity).toString(),56); // QTA ARTICOLO
						
						if(items[i+offset].netprice != 0)
						{
							fattura.move(4, 0);
							fattura.printRightInArea(new StringBuilder().append(fmtCurrency(items[i+offset].netprice)).toString(),76); // PREZZO NETTO
							
							if(items[i+offset].discount != 0)
							{
								fattura.move(4, 0);
								fattura.printRightInArea(new StringBuilder().append(fmtCurrency(items[i+offset].discount)).toString(),56); // SCONTO ARTICOLO
							}
							else
							{
								fattura.move(4, 0);
								fattura.printRightInArea("     ",56);
							}
							
							fattura.move(4, 0);
							fattura.printRightInArea(new StringBuilder().append(fmtCurrency(items[i+offset].price)).toString(),65); // IMPORTO ARTICOLO AL NETTO DELLO SCONTO
							
							fattura.move(4, 0);
							fattura.printRightInArea(new StringBuilder().append(items[i+offset].vat).toString(),35); // IVA ARTICOLO
						}
					}
				}
				// The footer comes after the rows so that totalDiscount already includes every
				// item.
				createFooter(fattura);
				footerprinted = true;
				remainingItems = 0;
			}
		}while(remainingItems > 0 || footerprinted == false);
		
		// The file is saved with the store number, and the same full path is then passed to the
		// viewer.
		fattura.save(new StringBuilder("/usr/share/elvispos/gui/pdf/").append(pdfname).toString(),store);
		printInvoice(new StringBuilder("/usr/share/elvispos/gui/pdf/").append(pdfname).toString());
	}
	
	/**
	 * Sends a PDF_VIEWER_OPEN message to the GUI with the file path as its Filename parameter.
	 */
	private void printInvoice(String fname)
	{
		JsonObjectNodeBuilder parm = 
				gWs.jsonFactory.BuildParms( 
						new ParmVal("Filename",fname)
										);
		gWs.jsonFactory.sendJson("GUI","PDF_VIEWER_OPEN",parm,null,null,0,gWs);
	}
	
	/**
	 * Runs the constructor with a five-entry sample customer array and no connection object; any
	 * exception is printed.
	 */
	public static void main(String[] args) 
	{
		String client[] = { "PIPPO PAPPO", "Via delle Pippe, 1", "00100 - ROMA", "P. Iva: 00000000000", "1234567890" };
		try {
			new InvoiceSelf("test.pdf",69,client,132,90,1,"2018-08-13", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
