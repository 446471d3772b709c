/*
 * Builds an invoice CSV for one logged transaction: it loads the customer, resolves the store
 * number, and queries item and VAT rows. These fill a Header, a list of Detail lines and a Footer,
 * and the result is written to a local file and then to an SMB share. All work happens in the
 * constructor. The static isFatturaElettronica flag, set from typeDoc, chooses between the get and
 * get_fe outputs, the property keys and the file name. A PA invoice for a customer without codipa
 * returns early, so no file is produced.
 */
package selmeRo;

import Obtevan.Rdb_log_invoice;

import com.google.gson.JsonSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.SendYB;

import importexport.GoldCustomer;

import invoice.InvoiceItem;
import invoice.InvoiceVat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class SelmeRo {
	 public static Locale MyLocale = Locale.ITALY;
	 public static String  MyEncoding       ="UTF-8";
	 public static String  EncodingWindows  = "windows-1252";
	 public static final String[] valuesDefault= new String[] {"#"};

		public Header ipaHeader;
	 List<Detail>ipaDetails;
		public Footer ipaFooter;
		static SimpleDateFormat itDate= new SimpleDateFormat("dd/MM/yyyy");
		static SimpleDateFormat dbDateTime= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		static SimpleDateFormat dbDate= new SimpleDateFormat("yyyy-MM-dd");
		BaseElvis ws;
		/**
		 * Static, so the value comes from the most recent constructor and is read later by
		 * WriteToFile, loadParms and WriteToWindows.
		 */
		public static boolean isFatturaElettronica = false;
		String sapServer;
		String sapShare;
		String sapFpath;
		
		public SelmeRo(Rdb_log_invoice inv,boolean nacc, int xact, String date, String typeDoc, String codDoc, String dateDoc, String codGara,String codProgetto,BaseElvis ws) throws Exception{
			isFatturaElettronica = "FATTURA_ELETTRONICA".equalsIgnoreCase(typeDoc);
			this.ws = ws;
			this.ipaHeader  = new Header();
			this.ipaDetails = new ArrayList<>();
			this.ipaFooter  = new Footer();
			// Resets the static Detail line counter before this run creates any Detail.
			Detail.nLine=2;
			SimpleDateFormat ddmmyyyy = new SimpleDateFormat("ddMMyyyy");
			BaseElvis.logger.info("Invoke Invoice PA to produce CSV File");
			
			// Quotes are stripped before parsing, so "'123'" becomes 123. A non-numeric id throws
			// NumberFormatException out of the constructor.
			GoldCustomer gCust = loadCustomerFromGold(Integer.parseInt(inv.sz_cust_id.replaceAll("'", "")),ws);
			if (gCust == null ) {
				BaseElvis.logger.severe("Customer NOT found");
				throw new Exception("Customer not found");
			}
			// A PA invoice needs the customer's IPA office code. An electronic invoice proceeds
			// without it, using the PEC/SDI data set in the switch below.
			if (isEmpty(gCust.codipa) && ! isFatturaElettronica) { // se e' fattura PA  passo righe  con codice ufficio ipa e/o pec sdi,
																								     // altrimenti passo anche le  righe senza codice ou. ipa
				return;  // non si produce nessuna riga
			}
			ipaHeader.setCustomer(gCust.codipa,gCust.cognome,gCust.cfis,gCust.piva,gCust.indirizzo11,gCust.cap1,gCust.citta1,"IT", "IT");
			String qry2 = "SELECT n0_log_store_number from system.store WHERE n0_store_id="+inv.n0_store_id;
			String res2=  SendYB.execute(1009,qry2,ws);
			if (! BaseElvis.isQueryResultOk(res2)) {
				BaseElvis.logger.severe("Store "+inv.n0_store_id +"not found");
				throw new Exception("Store "+inv.n0_store_id +"not found");
			}
			
			// The number is the store query result followed by the invoice number padded to six
			// digits, so store result "12" and invoice 345 give "12000345". A credit note (nacc)
			// uses TD04, otherwise TD01.
			ipaHeader.setDocument(nacc?"TD04":"TD01", String.format("%s%06d",res2,inv.n0_invoice),new Date());
			
			
			// The tax rate is stored times 100, so the net price divides the gross by (100 +
			// rate/100). For example, amount 1220 at rate 2200 gives 1220*100/122 = 1000 cents.
			// Rows with zero tax, label type 9, or a different day from the invoice timestamp are
			// excluded.
			String itmQuery="SELECT "
					+ "n0_item_id AS id,"
					+ "sz_item_ref_no AS code,"
					+ "sz_description AS description,"
					+ "n0_quantity AS quantity,"
					+ "n0_tax_rate/100 AS vat,"
					+ "(n2_amount_price * 100 / (100+n0_tax_rate/100))::int AS netprice,"
					+ " n2_ext_price AS price "
					+ "FROM rdb_log_item "
					+ "WHERE n0_terminal_no="+inv.n0_terminal_no  
					+ " AND n0_tax_code <> 0 " 
					+ " AND n0_tax_rate <> 0 "
					+ " AND n0_label_type <> "+9
					+ " AND n0_xact_no="+inv.n0_xact_no 
					+ " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + inv.dt_time_stamp.replaceAll("'", "") + "'::timestamp)";
			;
		
			BaseElvis.logger.finest("QRY:"+itmQuery);
			String itmres=SendYB.execute(1008,itmQuery,ws);
			BaseElvis.logger.finest("RES:"+itmres);

 
			if (BaseElvis.isQueryResultOk(itmres) ) {
				InvoiceItem[] itemArray = BaseElvis.gson.fromJson(itmres, InvoiceItem[].class);
				for (InvoiceItem itm: itemArray ) {
					// Cents are converted to units: netprice 1000 with quantity 3 gives a unit
					// price of 10.00 and a line amount of 30.00.
					Detail d = addDetail(itm.description, toFloatDiv100(itm.netprice), toFloatDiv100(itm.netprice * itm.quantity), itm.vat);

					// The Italian locale gives a decimal comma, so quantity 3 is written as
					// "3,00".
					Field.set(d, "quantitaDettaglio", String.format(MyLocale,"%.2f",(float) itm.quantity));
					Field.set(d, "unitaMisura","NR");
					
					d.setDDT(xact,dbDateTime.parse(date));
					d.setTipoCessione("");
					// An unmatched typeDoc adds no document reference. For FATTURA_ELETTRONICA the
					// header's PEC/SDI is set again on every item.
					switch (typeDoc){
						case "ORDINE":d.setOrdine(codDoc,dbDate.parse(dateDoc),"1",codGara,codProgetto); break;
						case "RICEVUTA":d.setRicezioneMerce(codDoc,dbDate.parse(dateDoc),codGara,codProgetto); break;
						case "CONTRATTO":d.setContratto(codDoc,dbDate.parse(dateDoc),codGara,codProgetto);break;
						case "CONVENZIONE":d.setConvenzione(codDoc,dbDate.parse(dateDoc),codGara,codProgetto);break;
						
						case "FATTURA_ELETTRONICA":
							BaseElvis.logger.finest("typeDOC : FATTURA_ELETTRONICA pec:" + gCust.pec + " sdi: " +gCust.sdi);
							this.ipaHeader.setPecSdi(gCust.pec,gCust.sdi);
							break;
					}
				}
				InvoiceVat[] vatArray = null;
				int total = 0;
				String vatQuery = "SELECT *"
						+ " FROM rdb_log_vat"
						+ " WHERE n0_terminal_no="+inv.n0_terminal_no
						+ " AND n0_xact_no=" + inv.n0_xact_no
						+ " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + inv.dt_time_stamp.replaceAll("'", "") + "'::timestamp)"
						+ " AND n0_tax_code <> 0"
						+ " AND n2_vat_amount <> 0"
						+ " AND n3_vat_percentage <> 0"
						+ " ORDER BY n3_vat_percentage";
				BaseElvis.logger.fine("Executing:"+vatQuery);

				String vatres=SendYB.execute(1008,vatQuery,ws);
				BaseElvis.logger.fine("RES:"+vatres);

				if (BaseElvis.isQueryResultOk(vatres) ){
					vatArray  = BaseElvis.gson.fromJson(vatres, InvoiceVat[].class);
					// The first five VAT slots are first set to -1 and nulls, then overwritten by
					// the rows found.
					for (int i=0; i < 5; i++)
						this.ipaFooter.setIVA(i, -1, -1,-1,null,null,null);
					
					for (int i = 0; i < vatArray.length; i++) 
					{
						// The total sums gross sold amounts in cents. For example, 1220 and 550
						// give 1770, written as "17,70".
						total += (vatArray[i].n2_sold_amount);
						// Taxable equals sold minus VAT, so 1220 - 220 gives 10.00. The percentage
						// is also divided by 100, so 2200 becomes 22.0.
						this.ipaFooter.setIVA(i, toFloatDiv100(vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount) , toFloatDiv100(vatArray[i].n2_vat_amount), toFloatDiv100(vatArray[i].n3_vat_percentage),null,"S",null); 
					}

					Field.set(this.ipaFooter, "importoTotaleDocumento", String.format(MyLocale,"%.2f",toFloatDiv100(total)));

					this.ipaFooter.setPagamentoInfo("TP02","MP05");
					// Payment slot 0 carries the whole total, dated now. Slots 1 to 6 are set to
					// -1 with no date.
					this.ipaFooter.setPagamento(0,toFloatDiv100(total),new Date());
					this.ipaFooter.setPagamento(1,-1,null);
					this.ipaFooter.setPagamento(2,-1,null);
					this.ipaFooter.setPagamento(3,-1,null);
					this.ipaFooter.setPagamento(4,-1,null);
					this.ipaFooter.setPagamento(5,-1,null);
					this.ipaFooter.setPagamento(6,-1,null);
					this.ipaFooter.setIBAN("IT00X0000000000000000000000");

					String iDate = ddmmyyyy.format(new Date());	
					String fname="";
 					// Invoice 42 yields ..._000042.csv. The electronic-invoice file goes under the
 					// relative sap/ directory.
 					if (isFatturaElettronica)  
 						fname = String.format("sap/SELF_FAT_ELETT_%s_%06d.csv",iDate,inv.n0_invoice);
 					else
 						fname = String.format("SELF_FAT_PA_%s_%06d.csv",iDate,inv.n0_invoice);
					// The local copy is written first. If that write fails, the share copy is
					// never attempted.
					WriteToFile(fname);
					WriteToWindows(fname);
					
				}
				else {
					throw  new Exception("Dati IVA non trovati");
				}
			}
			else {
				BaseElvis.logger.severe("Articoli non trovati");
				throw new Exception("Articoli non trovati");
			}

		}
		
		/**
		 * Query 1022 takes the customer code as text. A failed query or malformed JSON returns
		 * null, which the constructor reports as customer not found.
		 */
		private GoldCustomer loadCustomerFromGold(int customerCode,BaseElvis ws) {
			String q_result;
			//
			// Check if it is a Gold Customer.
			//
			MainElvis.logger.info("LoadCustomer : " + customerCode);
			q_result = SendYB.execute (1022,customerCode+"",ws);
			if (!BaseElvis.isQueryResultOk(q_result)) {
				//
				// No customer defined
				//
				MainElvis.logger.warning("No customer defined or SQL Error occurred!");
				return null;
			}
			//
			// Found customer.
			//
			MainElvis.logger.warning("Found GOLD Customer!");
			MainElvis.logger.info("Result is: " + q_result);
			// get customer JSON to Java object
			try {
				GoldCustomer gold_customer = BaseElvis.gson.fromJson(q_result, GoldCustomer.class);
				return gold_customer;
			} 
			catch (JsonSyntaxException ee) {
				return null;
			}
		}
	
		private boolean isEmpty(String s) {
			
			return (s == null || s.length() == 0 );
		}
		/**
		 * Converts cents to units, so 1999 becomes 19.99.
		 */
		private float toFloatDiv100(int i) {
			return (i / 100.0f) ;
		}
		/**
		 * Details are appended in creation order, which is the row order of the CSV.
		 */
		public Detail addDetail(String descr, float unitPrice, float detailPrice, float vatPerc) throws Exception {
			Detail d = new  Detail(descr,unitPrice, detailPrice, vatPerc);
			this.ipaDetails.add(d);
			return d;
		}
		
		
		
		/**
		 * Titles come from the first detail, so at least one detail must exist. Each detail row
		 * repeats the header and footer values, and the Footer's newline ends every line. Output
		 * is UTF-8, and any IOException is wrapped in a plain Exception.
		 */
		public void WriteToFile(String filename) throws Exception{
			
			try (OutputStreamWriter datafile = new OutputStreamWriter( new FileOutputStream(filename),StandardCharsets.UTF_8)){ 
				String titles="";
				if(isFatturaElettronica)
					titles = this.ipaHeader.getTitles_fe()  +  ipaDetails.get(0).getTitles_fe() +  this.ipaFooter.getTitles_fe();
				else
					titles = this.ipaHeader.getTitles()  +  ipaDetails.get(0).getTitles() +  this.ipaFooter.getTitles();
				
				
				datafile.write(titles);
				for (Detail d : ipaDetails) {
					String row;
					if(isFatturaElettronica)
					 row = this.ipaHeader.get_fe() +  d.get_fe() +  this.ipaFooter.get_fe();
					else
					 row = this.ipaHeader.get()    +  d.get()    +  this.ipaFooter.get();
					datafile.write(row);
				}
				
			} catch (IOException e) {
				throw new Exception(e);
		}
		}

		/**
		 * Reads elvispos/export.properties on every call. Missing keys leave the fields null.
		 */
		private void loadParms() throws Exception {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream("elvispos/export.properties");	
					Reader reader  = new InputStreamReader( in, MyEncoding);) {
				p.load(reader);
				if(isFatturaElettronica) {
					this.sapServer = p.getProperty("server_fatt_elett");
					this.sapShare  = p.getProperty("share_fatt_elett");
					this.sapFpath  = p.getProperty("fpath_fatt_elett");
				}
				else {
					this.sapServer = p.getProperty("server");
					this.sapShare  = p.getProperty("share");
					this.sapFpath  = p.getProperty("fpath");				
					// These _fatt_pa values replace the ones just read, so they are what a PA
					// invoice uses.
					this.sapServer = p.getProperty("server_fatt_pa");
					this.sapShare  = p.getProperty("share_fatt_pa");
					this.sapFpath  = p.getProperty("fpath_fatt_pa");
				}
			} catch (Exception e) {
				throw new Exception(e);
			}
		}
		
		/**
		 * A server value of "0" skips the share copy. Share and fpath are joined without a
		 * separator, so fpath must carry its own slashes. The file is overwritten rather than
		 * appended to, and its bytes are windows-1252 instead of the local UTF-8.
		 */
		public void  WriteToWindows(String filename) throws Exception
		{
			loadParms();
			
			if ("0".equals(this.sapServer)) 
				return ; // se server 0 non faccio nulla

			String path = "smb://"+this.sapServer+"/"+this.sapShare+this.sapFpath+filename;
			BaseElvis.logger.fine("Path is:" + path);
			try (SmbFileOutputStream sfos = new SmbFileOutputStream(new SmbFile(path), false);) {
				String titles="";
				if(isFatturaElettronica)
					titles = this.ipaHeader.getTitles_fe()  +  ipaDetails.get(0).getTitles_fe() +  this.ipaFooter.getTitles_fe();
				else
					titles = this.ipaHeader.getTitles()  +  ipaDetails.get(0).getTitles() +  this.ipaFooter.getTitles();
				
				
				
				sfos.write(titles.getBytes(EncodingWindows));
				for (Detail d : ipaDetails) {
					String row;
					if(isFatturaElettronica)
					 row = this.ipaHeader.get_fe() +  d.get_fe() +  this.ipaFooter.get_fe();
					else
					 row = this.ipaHeader.get()    +  d.get()    +  this.ipaFooter.get();
					
					
					sfos.write(row.getBytes(EncodingWindows));
				}
			} catch (Exception e) {
				throw new Exception(e);
			}
			
			
		}
}
