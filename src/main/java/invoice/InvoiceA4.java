/*
 * Builds an A4 PDF invoice for one till transaction and records the file name against that
 * transaction. The constructor queries the transaction's VAT rows, its items with their per-item
 * discounts, and its grouped tenders, all matched by terminal, transaction number and day. It
 * turns each discounted gross price into rounded net figures, copies the results into fields,
 * fills vatTable, and then calls createPdf. createPdf prints the header, logo, customer lines and
 * items merged by code, and draws the totals box through printTotals. It then creates the target
 * folder, saves the file and updates rdb_log_invoice. Amounts are integer cents formatted by
 * fmtCurrency, and the date and file name text placed in queries goes through escapeSqlLiteral.
 */
package invoice;

import static zenvifen.BaseElvis.isQueryResultOk;
import static zenvifen.BaseElvis.logger;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.SendYB;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import jwebsocket.ParmVal;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import drarevio.ElvisPdf;
import drarevio.PdfException;

public class InvoiceA4 {
	int number;
    Date invoiceDate;
    String logo;
    String header;
    String [] customerData;
    InvoiceItem items[];
    InvoiceVat vatArray[];
    InvoicePayment payments[];
    /**
     * Sum of n2_sold_amount over vatArray, in cents; it stays zero until createPdf computes it.
     */
    int total;
    int xact;
    int store;
    int term;
    String date;
	/**
	 * Set from the ws argument; getVatDescription and printInvoice reach SendYB and the JSON
	 * factory through it.
	 */
	BaseElvis gWs = null;
	String position;
	
	InvoiceVat printVatArray[];
	/**
	 * Keyed by the tax code written as a decimal string, so every lookup must use the same
	 * conversion, as getRtVatIdefier does.
	 */
	public HashMap <String,VatTable> vatTable = new HashMap <String,VatTable>();
	
	public InvoiceA4 (String filename, 
			          int number, 
			          String heading, 
			          String[] cust, 
			          int client, 
			          int store, 
			          int xact, 
			          String dt, 
			          Customer customer, 
			          String logoname,
			          BaseElvis ws) throws Exception {
		String query, result;
		InvoiceVat vatArray[] = null;
		InvoiceItem itemArray[] = null;
		InvoiceItemDisc discArray[];
		gWs = ws; 

		
		// prende tutte le aliquote iva per la fattura in questione
		// (se più di una, ognuna viene visualizzata con un 'id' alfabetico diverso)
		query = "SELECT * FROM rdb_log_vat WHERE " +
                "n0_terminal_no=" + client +
                " AND n0_xact_no=" + xact + 
		        " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + escapeSqlLiteral(dt) + "'::timestamp)" +
		        " ORDER BY n0_sequence_no";
							
		result = SendYB.execute(1008, query,null);
		logger.info("RES:" + result);
		if(isQueryResultOk(result)) {
			 // Gson fills InvoiceVat by matching column names from SELECT *; if the result is not
			 // OK, vatArray stays null.
			 vatArray = BaseElvis.gson.fromJson(result, InvoiceVat[].class);
		}
		
		
		// get the items of this receipt with their tax codes and vat rates
		query = "SELECT  li.sz_item_ref_no, li.n0_item_id AS id,li.sz_item_ref_no AS code,li.sz_description AS description,li.n0_tax_code AS tax_code, "
				+ " n0_quantity AS quantity, (CASE WHEN li.n0_tax_rate > 0 THEN li.n0_tax_rate/100 ELSE 0 END) AS vat,li.n2_amount_price AS price , "
				+ " (SELECT pu.sz_unit FROM elvispos.barcode_price_unit as pu WHERE pu.n0_id = (SELECT b.n0_unit_type FROM elvispos.barcode_price_new AS b WHERE "
				+ "li.sz_item_ref_no = b.sz_barcode ORDER BY b.dt_available_from DESC LIMIT 1 ) ) AS unit , 'CODICE ARTICOLO' AS codetype "
				+ " FROM rdb_log_item AS li  WHERE li.n0_terminal_no="+client+" "
				+ "AND li.n0_tax_code <> 0   AND li.n0_label_type <> 9 AND li.n0_xact_no="+xact+" AND date_trunc('day', li.dt_time_stamp) = date_trunc('day', '"+escapeSqlLiteral(dt)+"'::timestamp) ORDER BY li.sz_item_ref_no";
		// The aliases in this query are the InvoiceItem field names Gson maps onto; vat is the
		// stored rate divided by 100, and rows with tax code 0 or label type 9 are left out.
		logger.info("QRY:" + query);
							
		result = SendYB.execute(1008, query,null);
		logger.info("RES:" + result);
		if(isQueryResultOk(result)) {
			itemArray = BaseElvis.gson.fromJson(result, InvoiceItem[].class);
		}
		
		// sconti applicati sulla singola riga articolo
		if (itemArray != null) {
			// Each item costs one discount query, and its discounts come off the gross price
			// before the net values are derived, so QxP and netprice already include them.
			for (InvoiceItem ii: itemArray) {
				query= "SELECT n2_perc_off_amount AS percoff,n2_allowance AS allowance FROM rdb_log_discount WHERE " +
					"n0_terminal_no="+client+" " +
					"AND n0_xact_no="+xact+" " +
					"AND date_trunc('day', dt_time_stamp)= date_trunc('day', '"+escapeSqlLiteral(dt)+"'::timestamp) " +
					"AND n0_item_id_from="+ii.id+ " " +
					"AND n0_reward_type <> 311";
				 logger.info("QRY:" + query);									
				  result = SendYB.execute(1008, query,null);
				  logger.info("RES:" + result);

				if(isQueryResultOk(result)) {
					 discArray = BaseElvis.gson.fromJson(result, InvoiceItemDisc[].class);

					// allowance and percoff are both subtracted as amounts: rows of 50 and 100
					// take a price of 1000 down to 850.
					for (InvoiceItemDisc iid: discArray)
						ii.price -= (iid.allowance + iid.percoff);
				}
				
				// price is gross, so the net line amount is price*100/(100+vat): 1220 at vat 22
				// gives 1000, and with quantity 2 the net unit price below is 500. Both are
				// computed in float and rounded by Math.round.
				float fQxp = (float)ii.price*(float)100.0/((float)100.0+(float)ii.vat);
				// A quantity of 0 gives an infinite float, which Math.round turns into
				// Integer.MAX_VALUE.
				float fNetprice = fQxp/(float)ii.quantity;
				
				
				ii.QxP = Math.round(fQxp);
				ii.netprice = Math.round(fNetprice);
				
				logger.info("QxP : "+ii.QxP);
				logger.info("NETPRICE :"+ii.netprice);

			}
		}	// end sconti

		
		// Tender rows are filtered by terminal, transaction and day.
		query= "SELECT  SUM(rdblt.n2_amount) AS amount,  (SELECT sz_tender_identifier FROM public.tender WHERE n0_tender_id_to_log = rdblt.n0_tender_no LIMIT 1) as tendertype, "
				+ "CASE WHEN (rdblt.sz_tender_type IN ('CASH','CCARD','E_PAYMENT' ) ) THEN 'CON' ELSE 'CRED' END AS paymentcode  "
				+ "FROM public.rdb_log_tender as rdblt "
				+ "WHERE  rdblt.n0_terminal_no=" + client + " AND rdblt.n0_xact_no=" + xact + " "
				+ "AND date_trunc('day', rdblt.dt_time_stamp) = date_trunc('day', '"+escapeSqlLiteral(dt)+"'::timestamp) "
				+ "GROUP BY rdblt.sz_tender_type,rdblt.n0_tender_no";
		logger.info("QRY:" + query);
							
		result = SendYB.execute(1008, query,null);
		logger.info("RES:" + result);
		if(isQueryResultOk(result)) {
			// One InvoicePayment per tender type and tender number; payments stays null when the
			// result is not OK.
			payments = BaseElvis.gson.fromJson(result, InvoicePayment[].class);
		}
		
		// The local vatArray shadows the field of the same name, and createPdf reads only fields,
		// so these copies must come before it is called.
		this.number = number;
		// The invoice is dated with the current time; dt only selects the transaction's rows.
		invoiceDate = new Date();
		logo = "/usr/share/elvispos/elvisdc/elvispos/" + logoname;
		header = heading;
		customerData = cust;
		items = itemArray;
		this.vatArray = vatArray;
		this.xact = xact;
		this.date = dt;
		this.store = store;
		this.term = client;

		
		// vatArray must be set here, so the VAT query must have succeeded; rows are added in query
		// order, which decides the letter identifiers.
		for(InvoiceVat va : vatArray) {
			updateVatTable(va,customer);
		}

		createPdf(filename);
		logger.info("Fattura salvata nel file " + filename);
	}
	
	/**
	 * Amounts are integer cents. The sign is taken off and put back in front, so -5 prints as
	 * "-0,05" and -150 as "-1,50".
	 */
	private String fmtCurrency(int n) {
		boolean negative = n < 0;
		if (negative)
			n = -n;
		int euro = n/100;
		int cents = n%100;
		return String.format("%s%d,%02d", negative ? "-" : "", euro, cents); 
	}

	/**
	 * Doubles backslashes and single quotes so the value stays inside a quoted SQL literal: it's
	 * becomes it''s. A null input returns null, which string concatenation writes as null.
	 */
	private static String escapeSqlLiteral(String s) {
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "''");
	}

	public void createPdf(String pdfname) throws PdfException {
		SimpleDateFormat itSdf = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat fullItSdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SimpleDateFormat usSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String fatt = "Fattura " + number + " del " + itSdf.format(invoiceDate);
		String info;
		
		// The printed date is invoiceDate; any exception while building this text is reported with
		// the dt string instead.
		try {
			info = new String ("Negozio: " 
		+ store +  " Cassa: " + term 
		+ " Scontrino: " + xact
		+ " Data: " + itSdf.format(invoiceDate));
		}
	
	catch (Exception ex) {
		throw new PdfException ("Invalid invoice date: " + date);
	}	
			
		ElvisPdf fattura = new ElvisPdf(4);
		fattura.setHeader(1, header);
		fattura.start();
		
		fattura.print(" ");
		fattura.ln();
		
		fattura.printimage(logo,180,60);
		fattura.ln();
		fattura.print(fatt,0,3,16,true,0,0,0);
		
		fattura.print(info,0,2,10,true,0,0,0);
		
		
		for(String s : customerData) {
			if(s!=null)
				fattura.printRight(s);
			else
				fattura.printRight(" ");	//se s == null stampa uno spazio al posto della riga
			fattura.ln();
		}
		fattura.print(" ");
		fattura.ln();
	
		fattura.setFont(3);
		// These six column widths must match the widths used for each item row below, or the
		// headings and values no longer line up.
		fattura.printLeftInArea("Descrizione", 237);
		fattura.printRightInArea("Prezzo", 60);
		fattura.printRightInArea("Q.tà", 30);
		fattura.printRightInArea("Importo", 60);
		fattura.printRightInArea("IVA", 30);
		fattura.printRightInArea("Totale", 60);
		
		fattura.ln();
		
		
		// items[0] is read here, so items must be non-null and hold at least one line.
		String internalCode = items[0].code;
		
		// tmpInvoiceItem is packed from slot 0, and index counts the distinct codes placed so far.
		InvoiceItem tmpInvoiceItem[] = new InvoiceItem[items.length];
		int indexCode; 
		int index = 0;
		
		// Lines with the same code are merged into the first occurrence. Price, QxP and
		// quantity are added up, but netprice keeps the first line's value.
		for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {	
			// Codes A, B, A give tmpInvoiceItem [A, B] with index 2; the second A adds its price,
			// QxP and quantity to slot 0.
			indexCode = findCodeIndex(items[itemIndex].code,tmpInvoiceItem);
			
			logger.info ("INDEXCODE "+indexCode);
			
			if (indexCode!=-1) {
				tmpInvoiceItem[indexCode].price+= items[itemIndex].price;
				tmpInvoiceItem[indexCode].QxP += items[itemIndex].QxP;
				tmpInvoiceItem[indexCode].quantity+=items[itemIndex].quantity;
				
				logger.info("PRICE : "+tmpInvoiceItem[indexCode].price);
				logger.info("PRICE AGGIUNTO: "+items[itemIndex].price);
			}
			
			else {
				logger.info("PRIMO ITEM INIZIALIZZATO ");
				// A new object is built, so the sums never change the entries of items.
				tmpInvoiceItem[index] =  new InvoiceItem(items[itemIndex].code,items[itemIndex].description,items[itemIndex].quantity,items[itemIndex].netprice,items[itemIndex].QxP,items[itemIndex].vat,items[itemIndex].price);
				index++;
			}
		}	
		
		for (int i = 0; i < index; i++) {
			fattura.setFontSize(10);
			
			fattura.printLeftInArea(tmpInvoiceItem[i].description, 237);
			fattura.printRightInArea(fmtCurrency(tmpInvoiceItem[i].netprice), 60);
			fattura.printRightInArea(""+tmpInvoiceItem[i].quantity, 30);
			fattura.printRightInArea(fmtCurrency(tmpInvoiceItem[i].QxP), 60);
			// vat prints as a bare whole number with no percent sign.
			fattura.printRightInArea(""+tmpInvoiceItem[i].vat, 30);
			fattura.printRightInArea(fmtCurrency(tmpInvoiceItem[i].price), 60);
			fattura.ln();
		}
		
		fattura.setFontSize(12);
		
		for (int i = 0; i < 7; i++) {
			fattura.println("");
		}
		
		
		try {
			// PDFBox draws shapes outside a text object, so the text block is ended, the rectangle
			// is filled light grey with a black border, and a new text block is begun with black
			// fill for the letters.
			PDPageContentStream stream = fattura.getStream();
			
			 stream.endText();
			 stream.addRect((float) 59.52, (float) 59.52, (float) 476.21, (float) 80);
			 stream.setNonStrokingColor (224, 224, 224);
			 stream.setStrokingColor (0,0,0);
			 stream.fillAndStroke();
			 stream.beginText();
			 stream.setNonStrokingColor (0,0,0);
			 // beginText resets the text position, so the first totals line starts at (63,125)
			 // inside a box spanning y 59.52 to 139.52. At 12 units per line, lines sit at 125,
			 // 113, 101, 89, 77 and 65, which leaves room for Imponibile, four VAT rates and
			 // Totale.
			 stream.newLineAtOffset( (float) 63, (float) 125);
				
			int imponibile = 0;
			total = 0;
			// Sold amounts include VAT: a row of 1220 sold and 220 VAT adds 1000 to imponibile and
			// 1220 to total.
			for (InvoiceVat vat : vatArray) {	
				total+=vat.n2_sold_amount;
				imponibile += (vat.n2_sold_amount - vat.n2_vat_amount);
			}
			printTotals(fattura, stream, "Imponibile", fmtCurrency(imponibile), 2);
			
			for (InvoiceVat vat : vatArray) {
				// The percentage is divided by 100 and padded to two digits, so 2200 prints as IVA
				// 22% and 400 as IVA 04%.
				printTotals(fattura, stream, "IVA " + String.format("%02d",vat.n3_vat_percentage/100) + "%", fmtCurrency(vat.n2_vat_amount), 2);
			}
			
			
			printTotals(fattura, stream, "Totale", "€" + fmtCurrency(total),3);

			
			
		} catch (IOException e) {
			throw new PdfException (e.getMessage());
		}
		
		
			logger.info("PRE UPDATE RDBLOGINV ");
			// The folder must exist before save writes the file, and the invoice row is updated
			// only after save returns. A false result from folder creation is only logged, and
			// save runs anyway.
			createFolderIfNotExist(pdfname);
			fattura.save(pdfname,store);
			updateObteVanInvoice (pdfname, number,xact,date ,store,term);
			logger.info("AFTER UPDATE RDBLOGINV ");
	
		
	}
	
	/**
	 * Derives the parent folder by splitting on / and rejoining every part except the last.
	 * /data/inv/f.pdf splits into an empty part, data, inv and f.pdf and rebuilds /data/inv; the
	 * empty first part keeps the leading slash. Returns true when the folder exists or was
	 * created, and false after logging an IOException.
	 */
	public boolean createFolderIfNotExist(String fileName) {
	    String pathName = fileName;
		String stringArr [] = pathName.split ("/");
		String directory = "";
		
		for (int i = 0; i < stringArr.length - 1; i++) {
			directory = directory.concat(
					i == 0 ? 
							stringArr[i] :
							"/" + stringArr[i]		
					);
		}

	    File f = new File(directory);
	    if(!f.exists()) {
	        try {

	            Path path = Paths.get(directory);
	            Files.createDirectories(path);
	            return true;
	        } catch (IOException e) {
	        	logger.warning("ERROR"+e.getMessage());

	        	return false;
	        }
	    }
	    return true;
	}
	
	

			
			
	
	/**
	 * Writes the invoice number and PDF path to the rdb_log_invoice rows with the same store,
	 * terminal, transaction and day. The outcome is only logged and nothing reaches the caller.
	 */
	public void updateObteVanInvoice (String filename, int number, int xact, String date, int store, int term) {
		
		String updatequery = "UPDATE public.rdb_log_invoice "
				+ "SET n0_invoice = " + number 
				+ ",sz_filename = '"+ escapeSqlLiteral(filename) +"' "
				+ "WHERE "
				+ " n0_store_id = " + store + " AND "
				+ " n0_terminal_no = " + term + " AND "
				+ " n0_xact_no = " + xact + " AND "
				+ " date_trunc('day', dt_time_stamp) = date_trunc('day', '"+escapeSqlLiteral(date)+"'::timestamp)";	
		
		logger.info("QRY:" + updatequery); 
		String result = SendYB.execute(1001, updatequery,null);
		logger.info("RES:" + result);
		if(isQueryResultOk(result)) { 
			logger.info("UPDATE ANDATO A BUON FINE ");
		}
	}
	
	/**
	 * Sends GUI a PDF_VIEWER_OPEN message whose single Filename parameter is fname, using the JSON
	 * factory held by gWs.
	 */
	private void printInvoice (String fname) {
		JsonObjectNodeBuilder parm = 
				 gWs.jsonFactory.BuildParms(new ParmVal("Filename",fname));
		 gWs.jsonFactory.sendJson("GUI", "PDF_VIEWER_OPEN", parm, null, null, 0, gWs);	
	}
	
	/**
	 * Both strings are measured after the font is set, so the widths match what is drawn. The x
	 * offsets passed to move sum to zero, so each call ends at its starting x, 12 units lower.
	 */
	private void printTotals(ElvisPdf pdf, PDPageContentStream stream, String heading, String amount, int font) throws PdfException {
		// intestazione allineata a destra su x=400, importo allineato a destra su x=470
		try {
			pdf.setFont(font);
			float hLen = pdf.textlen(heading);
			float aLen = pdf.textlen(amount);
			
			pdf.move(400-hLen, (float) 0.0);
			stream.showText(heading);
			
			pdf.move(hLen-400+(470-aLen), (float) 0.0);
			stream.showText(amount);
			
			pdf.move(aLen-470, -12); // va a capo
		} catch (IOException e) {
			throw new PdfException (e.getMessage());
		}
		
	}
	
	
	//DA CONTROLLARE SU COME SALVA I VAT TABLE
	private void updateVatTable (InvoiceVat va, Customer customer) {
		
		// Taxed codes get letters counted from A by the current table size: first entry A, second
		// B. Zero-VAT codes take the customer's sz_nature but still count, so a zero-VAT entry
		// followed by a taxed one makes the taxed one B.
		String vIdValue= "A";
		int charValue = vIdValue.charAt(0);
		
		// A tax code already present keeps its first row's amount, percentage and identifier; the
		// put below stores the same object again.
		VatTable vat = vatTable.get(va.n0_tax_code+"");
		
		if (vat == null) {
			vat = new VatTable();
			vat.amount = va.n2_vat_amount;
			vat.vatPercentage = va.n3_vat_percentage;
			vat.taxCode = va.n0_tax_code;
			vat.taxDescription = getVatDescription(va.n0_tax_code,va.n0_company_logo_id);
			if(va.n2_vat_amount == 0)
				vat.taxIdentifier =customer.sz_nature;
			else
				vat.taxIdentifier = String.valueOf((char)(charValue+vatTable.size()));
			
			logger.info("Vat code is " + va.n0_tax_code + " Vat is " +vat.taxDescription+ "vat" );
		}
	logger.info("Vat %: " + vat.vatPercentage + " amt: " + vat.amount);
		
		vatTable.put(va.n0_tax_code+"", vat);
		
	}
	
	/**
	 * Runs two lookups: the company id for the logo, then a description for that tax code and
	 * company. The raw text of the first result is placed in the second query. LIMIT 1 without
	 * ORDER BY returns one of the rows matching the logo or a null logo. The result string is
	 * returned unchanged, or TBD when it is not OK.
	 */
	public String getVatDescription(int taxcode,int logo) {
		String szcompanyquery = "SELECT n0_company_id FROM system.logos WHERE n0_logo_id = " + logo;
		logger.fine("Executing " + szcompanyquery);
		String company = SendYB.execute(1002, szcompanyquery, gWs);
		logger.fine("result: " + company);
		String szQuery = "SELECT sz_default_descr FROM elvispos.vat_tax_rates"
				+ " WHERE n0_id = " + taxcode + " "
				+ "AND (n0_company_id = " + company + " AND "
				+ "(n0_logo_id = " + logo + " OR n0_logo_id IS NULL)) LIMIT 1";
		logger.fine("Executing " + szQuery);
		String q_result = SendYB.execute(1002, szQuery, gWs);
		
		logger.fine("result: " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			return q_result;
		}
		
		return "TBD";
	}

	/**
	 * Writes one row per distinct tax code at x 324, starting at y 113 and moving 11 lower per
	 * row. Keys sort as strings, so code 10 is printed before code 2.
	 */
	public void PrintVatTable(ElvisPdf fattura, Customer customer) {
		float x = 324f; // ascissa
		float y = 113f; // ordinata (diminuisce verso il basso)
		int z = 0;
		
		//NB DA CONTROLLARE
		SortedSet<String> keys = new TreeSet<String>(vatTable.keySet());
		
		// Each key came from a row of vatArray, so there are never more keys than rows and z stays
		// in range.
		printVatArray = new InvoiceVat[vatArray.length];
		for (String key : keys) {
			VatTable v = vatTable.get(key);
			printVatArray[z++] = getVatFromVatTable (v.taxCode);
	    	try {
	    		if(v.amount == 0){
	    			fattura.txtAt(x, y,customer.sz_nature);}
	    		else{
	    			fattura.txtAt(x, y,v.taxIdentifier);}
				fattura.txtAt(x + 29, y, "IVA " + v.vatPercentage/100 +"%");
				y-= 11f;
			} catch (PdfException e) {
				logger.logException(e);
			}	
		
	    }
	}
	
	/**
	 * Linear scan that returns the first row with the tax code, or null when none matches.
	 */
	private InvoiceVat getVatFromVatTable (int taxCode) {
		for (int i = 0; i < vatArray.length; i++) {
			if (vatArray[i].n0_tax_code == taxCode)
				return vatArray[i];
		}
		return null;
	}
	
	/**
	 * The code must already have been added by updateVatTable; an unknown code finds no entry, and
	 * reading taxIdentifier from it throws NullPointerException.
	 */
	public String getRtVatIdefier(int n0_tax_code) {
		String vatId = n0_tax_code + "";
		VatTable v = vatTable.get(vatId);
		return v.taxIdentifier;
	}
	
	/**
	 * Expects the array to be filled from index 0 without gaps: the first null slot ends the
	 * search with -1, as does reaching the end without a match.
	 */
	public int findCodeIndex (String code,InvoiceItem items[]) {
		int i, index = -1;
		
		for (i = 0; i < items.length; i++) {
			if (items[i]==null)
				return index;
			if (items[i].code.equals(code))
				return i;
		}
		
		return index;
		
	}
	
	
	
}
