/*
 * Turns one logged point-of-sale invoice into output files: a printable layout through
 * buildInvoice and, when the customer has a CUP code or typeDoc is FATTURA_ELETTRONICA, a CSV
 * file, an XML file in FatturaPA form and a copy of the CSV rows on an SMB share. The constructor
 * drives the whole run: it loads the customer, fills a Header, a list of Detail lines from the
 * logged items and discounts, and a Footer from the logged VAT and tender rows, then calls the
 * writers and clears the invoice's bl_toprint flag. Data comes from SQL text sent through
 * SendYB.execute, and JSON replies are mapped by BaseElvis.gson onto Customer and invoice classes.
 * The XML is built by replacing <<<Name>>> placeholders in string templates, with one block per
 * detail line, VAT summary and payment. The static isFatturaElettronica flag set by the
 * constructor also steers the CSV titles and the SMB target, so all instances share it.
 */
package beldeZo;

import Obtevan.Rdb_log_invoice;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.InvoiceLayout;
import zenvifen.IpaProperties;
import zenvifen.MainElvis;
import zenvifen.SendYB;

import invoice.InvoiceA4;
import invoice.InvoiceFixedLayout;
import invoice.InvoiceItem;
import invoice.InvoiceItemDisc;
import invoice.InvoiceLandscape;
import invoice.InvoicePayment;
import invoice.InvoiceVat;

import beldeZo.rdbLogs.ObteVanInvoiceWithSeq;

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
import java.util.Locale;
import java.util.Properties;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/**
 * The constructor fills instance state in a fixed order: Cust first, then ipaHeader, ipaDetails
 * and ipaFooter, then paymentArray. writeCSVFile, writeXMLFile and writeToWindows read these
 * fields, so they depend on that order having run.
 */
public class BeldeZo 
{
    /**
     * The Italian locale formats decimals with a comma, so String.format(MyLocale, "%.2f", 3f)
     * gives "3,00". This is the same form as the "0,00" texts the XML builders compare VAT rates
     * with.
     */
    public static Locale MyLocale = Locale.ITALY;                       // comodo mettere Locale di riferimento.
    /**
     * Charset loadParms uses to read export.properties.
     */
    public static String MyEncoding = "UTF-8";                         // Encoding file di configurazione
    /**
     * Charset for the bytes writeToWindows sends over SMB; the local CSV and XML files are written
     * as UTF-8 instead.
     */
    public static String EncodingWindows= "windows-1252";              // Encoding per scrittura in ITALIANO su Windows
    public static final String[] valuesDefault = { "#" };
    /**
     * Invoice header built from the customer and ipaProperties; its fields are read back by name
     * through get_fe when the XML is filled.
     */
    public Header ipaHeader;
    /**
     * Holds one Detail per logged item, in the order of the item query; entries are added only
     * through the addDetail overloads.
     */
    ArrayList<Detail> ipaDetails;
    /**
     * Receives the payment info, the VAT summary slots and the document total; the CSV writers and
     * the XML summary blocks read it.
     */
    public Footer ipaFooter;
    static SimpleDateFormat itDate = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Parses the constructor's date argument with the yyyy-MM-dd HH:mm:ss pattern; text it cannot
     * parse throws ParseException.
     */
    static SimpleDateFormat dbDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses dateDoc and formats dates for the XML as yyyy-MM-dd.
     */
    static SimpleDateFormat dbDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Reads the header's dataDocumento value with the yyyyMMdd pattern.
     */
    static SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd");
    /**
     * Connection handle passed to SendYB.execute by every query of this class except the
     * bl_toprint update.
     */
    BaseElvis ws = null;
    /**
     * The constructor sets this from getPayments just before the writers run; writeXMLFile emits
     * one DettaglioPagamento block per element.
     */
    InvoicePayment[] paymentArray = null;
    /**
     * Because this flag is static, writeCSVFile, loadParms and writeToWindows see the value chosen
     * by the most recent constructor call on any instance.
     */
    public static boolean isFatturaElettronica = false;
    /**
     * Loaded once by the constructor. Its VAT number is cut after buildInvoice, and
     * GetSummaryDataCompiled later reads its sz_vat_chargeability.
     */
    public Customer Cust; 

    /**
     * Runs the whole export for one invoice and throws when the store, items, VAT rows or payments
     * cannot be found. Preconditions: date must parse as yyyy-MM-dd HH:mm:ss, and dateDoc must
     * parse as yyyy-MM-dd when typeDoc is CONVENZIONE, ORDINE, CONTRATTO or RICEVUTA. nacc marks a
     * credit note: it selects document type TD04 instead of TD01 and adds item discounts to the
     * line amount instead of subtracting them.
     */
    public BeldeZo(      
        ObteVanInvoiceWithSeq inv,
        boolean nacc,
        int xact,
        String date, 
        String typeDoc, 
        String codDoc, 
        String dateDoc, 
        String codGara, 
        String codProgetto,
        InvoiceLayout[] invlayout, 
        IpaProperties ipaProperties, 
        int defFontSize,
        String ncRefInvoiceInfo,
        BaseElvis ws) throws Exception 
    {
        // Holds the raw reply of each query in turn; the store, item, discount and VAT queries
        // each overwrite it.
        String result = "";
        this.ws = ws;
        
        //ATTENZIONE: Se è un Customer Anonimo, il campo sz_cust_id di RDB_LOG_INVOICE risulta come '#CUSTID#'
        //sostituisco n0_customer_id al posto di costID 
        if (inv.sz_cust_id == null || inv.sz_cust_id.contains("#CUSTID#"))
            inv.sz_cust_id = inv.n0_customer_id + "";
        
        // Single quotes are stripped from the code before the lookup, in addition to the escaping
        // loadCustomer applies itself.
        Cust = loadCustomer(inv.sz_cust_id.replaceAll("'", ""), ws);        
        // Base file name. The CSV and XML names are made from it by replacing ".pdf", and
        // writeToWindows uses it unchanged.
        String fname = inv.sz_filename;
        
        // The comparison ignores case, so "fattura_elettronica" also turns on electronic-invoice
        // mode; the switch over typeDoc further down is case-sensitive.
        BeldeZo.isFatturaElettronica = "FATTURA_ELETTRONICA".equalsIgnoreCase(typeDoc);

        BaseElvis.logger.info("file name: " + fname);
        // Runs before the VAT prefix is cut below, so getCustInfo inside the layout still sees the
        // full VAT number.
        buildInvoice(inv, fname, date, invlayout, defFontSize, nacc,ncRefInvoiceInfo);
        BaseElvis.logger.info("SESTO STEP : PRODUZIONE FILE CSV E XML ");
        if (Cust.sz_vat_number != null)
        {
            BaseElvis.logger.info("Cust.sz_vat_number: "+Cust.sz_vat_number);
            // Keeps the first two characters apart from the number: "IT12345678901" leaves
            // pivainitcode "IT" and sz_vat_number "12345678901". A value shorter than two
            // characters makes substring throw.
            pivainitcode = Cust.sz_vat_number.substring(0, 2);
            Cust.sz_vat_number = Cust.sz_vat_number.substring(2, Cust.sz_vat_number.length());
            BaseElvis.logger.info("Cust.sz_vat_number : "+Cust.sz_vat_number);
        }

        // The header is built after the prefix cut, so it sees only the part of the VAT number
        // after the first two characters.
        ipaHeader = new Header(Cust, ipaProperties);
        BaseElvis.logger.info("HEADER SETTATO: ");
        ipaDetails = new ArrayList<>();
        ipaFooter = new Footer();
        
        // Resets the static Detail.nLine before any Detail of this run is created, so its value
        // does not carry over from a previous invoice.
        Detail.nLine = 1;

        BaseElvis.logger.info("Invoke Invoice Elett to produce CSV File");
        BaseElvis.logger.info("INIZIO RICERCA CUSTOMER");
        // A missing customer ends the run with an exception.
        if( Cust == null ) {
            BaseElvis.logger.severe("Customer NOT found");
            throw new Exception("Customer not found");
        }

        // Recupero SDI da cliente.
        if( Cust.sz_sdi_code == null || Cust.sz_sdi_code.length() != 7 ) {
            // Any code of another length, for example six characters, is replaced by seven zeros.
            BaseElvis.logger.info("ATTENZIONE: Wrong SDI:"+Cust.sz_sdi_code+" forced to 7 zeros");
            Cust.sz_sdi_code = "0000000";
        }
        
        
        // Without a CUP code and outside electronic-invoice mode, the constructor stops after the
        // printable layout: no CSV, XML or SMB file is written and bl_toprint is left untouched.
        if (isEmpty(Cust.sz_cup_code) && !BeldeZo.isFatturaElettronica)
        {
            return;
        }else{
            // Index of the customer's delivery address, or -1 when there is none.
            int i = BaseElvis.getDeliveryId(Cust.addresses);
            // The header's customer part is set only when a delivery address exists; otherwise it
            // stays unset and the run continues. For the name field, a non-null last name wins
            // over the company name.
            if (i != -1) 
                ipaHeader.setCustomer(
                Cust.sz_cup_code,                                   // Customer Cup Code
                (Cust.sz_last_name != null) ? Cust.sz_last_name : Cust.sz_company_name, // Denminazione o Nome+Cognome
                Cust.sz_tax_code, // Codice Fiscale
                Cust.sz_vat_number,  // P.Iva
                Cust.addresses[i].sz_route, // Indirizzo
                Cust.addresses[i].sz_postal_code, // CAP
                Cust.addresses[i].sz_area_level_2, // Provincia
                "IT", // Paese
                "IT", // Pase Partita Iva
                Cust.addresses[i].sz_locality
                );            
        }
        // Looks up the store's log number, which becomes the prefix of the document number; the
        // reply is used directly as text, unlike the JSON replies parsed below.
        String szQuery="SELECT n0_log_store_number from system.store WHERE n0_store_id="+inv.n0_store_id;
        result=SendYB.execute(1009,szQuery,ws);
        if(!BaseElvis.isQueryResultOk(result)){
            String err="Store "+inv.n0_store_id+"not found";
            BaseElvis.logger.severe(err);
            throw new Exception(err);
        }                    
        // The number is the store reply followed by the invoice number padded to six digits: reply
        // "12" and invoice 345 give "12000345". The document date is the current time, not the
        // transaction date.
        ipaHeader.setDocument(
            (
                (nacc) ? "TD04" : "TD01"
            ), // Tipo Documento
            String.format("%s%06d", result, inv.n0_invoice), // Document Number
            new Date()  // Document Date
        );            
        
        InvoiceItem[] itemArray = null;
        // Fetches the transaction's items for the same terminal and day, skipping tax code 0 and
        // label type 9, sorted by sz_item_ref_no so detail lines follow that order. The unit comes
        // from the newest barcode price entry by dt_available_from, and codetype is a fixed text.
        // dt_time_stamp has its quotes stripped and is re-wrapped as a timestamp literal.
        String itmQuery = "SELECT li.sz_item_ref_no, li.n0_item_id AS id,"
            + "li.sz_item_ref_no AS code,"
            + "li.sz_description AS description, "
            + "n0_quantity as quantity, "
            + " (CASE WHEN li.n0_tax_rate > 0 THEN li.n0_tax_rate/100 ELSE 0 END) AS vat,"
            + "li.n2_amount_price AS netprice, "
            + " (SELECT pu.sz_unit FROM elvispos.barcode_price_unit as pu WHERE pu.n0_id = "
            + "(SELECT b.n0_unit_type FROM elvispos.barcode_price_new AS b WHERE li.sz_item_ref_no = b.sz_barcode ORDER BY b.dt_available_from DESC LIMIT 1 ) "
            + ") AS unit , "
            + "\'CODICE ARTICOLO\' AS codetype "
            + " FROM rdb_log_item AS li "
            + " WHERE li.n0_terminal_no="+ inv.n0_terminal_no
            + " AND li.n0_tax_code <> 0  "
            + " AND li.n0_label_type <> "+ 9
            + " AND li.n0_xact_no="+ inv.n0_xact_no
            + " AND date_trunc('day', li.dt_time_stamp) = date_trunc('day', \'" + inv.dt_time_stamp.replaceAll("'", "") + "\'::timestamp)"
            + " ORDER BY li.sz_item_ref_no";
        BaseElvis.logger.finest("QRY:"+itmQuery);
        result = SendYB.execute(1008, itmQuery, ws);
        BaseElvis.logger.finest("RES:"+result);
        if(BaseElvis.isQueryResultOk(result))
        {
            // Gson maps the aliased columns onto the InvoiceItem fields with the same names.
            itemArray = BaseElvis.gson.fromJson(result, InvoiceItem[].class);

            // Each item becomes one Detail, and its discounts are fetched with one query per item.
            for(InvoiceItem itm: itemArray)
            {            
                // Discounts are tied to the item by n0_item_id_from and to the same terminal,
                // transaction and day, excluding reward type 311.
                String discQry = "SELECT n2_perc_off_amount AS percoff,n2_allowance AS allowance FROM rdb_log_discount"
                                + " WHERE n0_terminal_no=" + inv.n0_terminal_no
                                + " AND n0_xact_no=" + inv.n0_xact_no
                                + " AND date_trunc('day', dt_time_stamp)= date_trunc('day', \'"+inv.dt_time_stamp.replaceAll("'", "") + "\'::timestamp)"
                                + " AND n0_item_id_from="+itm.id
                                + " AND n0_reward_type <> "+ 311;
                BaseElvis.logger.finest("QRY:"+discQry);
                // The reply is parsed only when usable; otherwise the item's discount is left
                // unchanged and extPrice stays netprice times quantity.
                result = SendYB.execute(1008, discQry, ws);
                BaseElvis.logger.finest("RES:"+result);
                float extPrice = 0.0f;
                float fNetprice=0.0f;
                // Amounts are integer hundredths, since toFloatDiv100 later turns them into euro:
                // netprice 1220 and quantity 2 give extPrice 2440.
                extPrice = itm.netprice * itm.quantity;
                int uprice=0;
                if(BaseElvis.isQueryResultOk(result))
                {
                    InvoiceItemDisc[] discArray = BaseElvis.gson.fromJson(result, InvoiceItemDisc[].class);

                    for(InvoiceItemDisc iid: discArray)
                    {
                        // The allowance and percoff amounts of every matching discount row are
                        // summed onto itm.discount.
                        itm.discount = itm.discount + iid.allowance + iid.percoff;
                    }
                    // A credit note adds the discount back and a sale subtracts it: 2440 with a
                    // discount of 200 becomes 2240 for a sale.
                    if(nacc)
                        extPrice += itm.discount;
                    else
                        extPrice -= itm.discount;
                }
                // scorporo IVA dal prezzo esteso
                extPrice = (itm.vat > 0) ? ((extPrice*100)/(100 + itm.vat)):extPrice;
                // The line above removes VAT from the extended amount: 2440 at vat 22 becomes
                // 2440*100/122 = 2000, and 2240 becomes about 1836.07. Both branches here divide
                // by quantity, giving 1000 and about 918.03. A quantity of 0 yields an infinite or
                // NaN float instead of an exception.
                fNetprice = (itm.vat > 0) ? (extPrice)/(itm.quantity):extPrice/itm.quantity;               
                BaseElvis.logger.finest("fNetprice:"+fNetprice);
                // Rounds to whole hundredths per unit before multiplying back, so the line amount
                // is built from the rounded unit: 918.03 becomes 918, and the line amount is 918*2
                // = 1836, that is 18.36.
                uprice = Math.round(fNetprice);                
                BaseElvis.logger.finest("uprice:"+uprice);
                BaseElvis.logger.finest("uprice*quantity:"+uprice*itm.quantity);
                // Line amount passed as detailPrice: 1836 becomes 18.36.
                float floatNetPrice = toFloatDiv100(uprice * itm.quantity);
                BaseElvis.logger.finest("uprice float:"+floatNetPrice);
                BaseElvis.logger.finest("fNetprice:"+fNetprice);
                                
                // The unit price, line amount, VAT rate, code type, code, quantity and unit go
                // into a new Detail, which addDetail also appends to ipaDetails.
                Detail d = addDetail(
                    itm.description,
                    toFloatDiv100(uprice), // prezzo unitario al netto dei rabbatini e al netto del tax_value
                    floatNetPrice, 
                    itm.vat,
                    itm.codetype, 
                    itm.code, 
                    itm.quantity,
                    itm.unit
                );                 
                BaseElvis.logger.finest("afetrdetail:"+d.get_fe("importoDettaglio"));                 
                // Sets the quantity field to two decimals in Italian form: quantity 3 becomes
                // "3,00".
                Field.set(d, "quantitaDettaglio", String.format(MyLocale, "%.2f", (float) itm.quantity) );
                //Riferimento Ordine del Documento
                d.setDDT(xact, dbDateTime.parse(date));
                d.setTipoCessione("");
                BaseElvis.logger.finest(ipaHeader.get_fe("dataDocumento"));       
                // converte la data documento nel formato yyyy-MM-dd
                String xmldate = dbDate.format(yyyymmdd.parse(ipaHeader.get_fe("dataDocumento")));
                // Sets the reference from the terminal and transaction numbers as text plus the
                // header date in yyyy-MM-dd form.
                d.setRiferimento(
                    0, 
                    (inv.n0_terminal_no + ""), 
                    (inv.n0_xact_no + ""), 
                    xmldate
                );
                    // Only the four document kinds and FATTURA_ELETTRONICA add data here; any
                    // other typeDoc value leaves the line as built. The match is case-sensitive,
                    // and each of the four document kinds parses dateDoc as yyyy-MM-dd.
                    switch (typeDoc) {
                        case "CONVENZIONE":
                            d.setConvenzione(codDoc, dbDate.parse(dateDoc), codGara, codProgetto);
                            break;
                        case "ORDINE":
                            d.setOrdine(codDoc, dbDate.parse(dateDoc), "1", codGara, codProgetto);
                            break;
                        case "CONTRATTO":
                            d.setContratto(codDoc, dbDate.parse(dateDoc), codGara, codProgetto);
                            break;
                        case "RICEVUTA":
                            d.setRicezioneMerce(codDoc, dbDate.parse(dateDoc), codGara, codProgetto);
                            break;
                            //per fattura elletttronica bisongna settare le mail 
                        case "FATTURA_ELETTRONICA":
                            // This runs inside the item loop, so setPecSdi is called again for
                            // each item. With several type-4 contacts, the last one in the array
                            // is passed last.
                            if(Cust.contacts != null)
                            for (int i = 0;i<Cust.contacts.length;i++)
                            {
                                if(Cust.contacts[i].n0_contact_type == 4)//PEC - SDI                          
                                {
                                    BaseElvis.logger.finest("typeDOC : FATTURA_ELETTRONICA pec:"+Cust.contacts[i].sz_contact+" sdi: "+Cust.sz_sdi_code);
                                    ipaHeader.setPecSdi(Cust.contacts[i].sz_contact,Cust.sz_sdi_code);
                                }
                            } 
                    }
                     
            }           
        }
        else
        {
            BaseElvis.logger.severe("Articoli non trovati");
            throw new Exception("Articoli non trovati");
        }
        
        //************************************ IVA**************************************************************/
        InvoiceVat []vatArray = null;
        // Unlike the item, discount and payment queries, this one inserts dt_time_stamp as-is, so
        // the value must already be a quoted SQL literal for the text to parse. Rows are ordered
        // by n3_vat_percentage, which fixes the footer slot each rate lands in.
        String vatQuery = "SELECT * FROM rdb_log_vat WHERE n0_terminal_no="+ inv.n0_terminal_no
            + " AND n0_xact_no="+ inv.n0_xact_no
            + " AND date_trunc('day', dt_time_stamp) = date_trunc('day', "+inv.dt_time_stamp+"::timestamp)"
            + " AND n0_tax_code <> 0 "
            + " ORDER BY n3_vat_percentage";
        BaseElvis.logger.finest("Executing:"+vatQuery);
        result = SendYB.execute(1008, vatQuery, ws);
        BaseElvis.logger.finest("RES:"+result);
        if(BaseElvis.isQueryResultOk(result))
        {
            vatArray = BaseElvis.gson.fromJson(result, InvoiceVat[].class);

            // Amounts here are integer hundredths; totImponibile ends up as the sum of
            // n2_sold_amount.
            int i = 0, totImponibile = 0;
            boolean isSplitPayment = false;

            // The first tender of the transaction by n0_sequence_no decides the single payment
            // mode code for the footer.
            String tnd_type=getTenderType(inv);
            // lo split payment viene registrato come contanti (MP01)
            if("SPLIT".equalsIgnoreCase(tnd_type)){
                tnd_type = "MP01";
                // Remembered so that each VAT row below gets flag S instead of I.
                isSplitPayment = true;
            }

            // TP02 is the FatturaPA code for full payment; the second value is the MP code chosen
            // above.
            ipaFooter.setPagamentoInfo("TP02", tnd_type);

            // Pre-fills footer VAT slots 0 to 4 with -1 amounts and the customer's chargeability.
            // The loop below then overwrites slots from 0 up to the number of VAT rows.
            for(int j = 0;j<5;j++)
                ipaFooter.setIVA(j, -1, -1, -1, null, Cust.sz_vat_chargeability, null); // Flag
            
            for(i=0; i<vatArray.length; i++)
            {
                // Example: sold 12200 with vat 2200 at percentage 2200 fills the slot with
                // imponibile 100.00, imposta 22.00 and rate 22.00, and adds 12200 to the total.
                totImponibile+=vatArray[i].n2_sold_amount;
                ipaFooter.setIVA(i,
                        toFloatDiv100(vatArray[i].n2_sold_amount-vatArray[i].n2_vat_amount), //imponibile
                        toFloatDiv100(vatArray[i].n2_vat_amount), // importo
                        toFloatDiv100(vatArray[i].n3_vat_percentage), // percentage
                        null, // Arrotondamento
                        (isSplitPayment)?"S" : "I", // Flag 'S' per split payment
                        null); // spese
            }
            // The document total is the sum of sold amounts with VAT included, formatted with two
            // decimals in Italian form: 12200 gives "122,00".
            Field.set(ipaFooter, "importoTotaleDocumento", String.format(MyLocale, "%.2f",toFloatDiv100(totImponibile)));

            //calcola di modalità di pagamento 
            paymentArray = getPayments(inv);            

            // With no tender rows there are no payment blocks for the XML, so the run stops before
            // any CSV or XML file is written.
            if(paymentArray==null)
                throw new Exception("Invoice Payments not found");

            // IBAN per pagamento con bonifico (MP05)
            if(tnd_type.equals("MP05"))
                ipaFooter.setIBAN("IT82W0200805364000105151485");
            else
            {
                // Tender modes other than MP05 clear the IBAN and blank the socio unico field;
                // MP05 keeps the fixed IBAN set just above.
                ipaFooter.setIBAN(null);
                ipaHeader.setSociounico("");
            }
            
            // The three outputs are written in this order, each from the same header, details and
            // footer. An exception from any of them ends the constructor before bl_toprint is
            // cleared.
            writeCSVFile(fname.replace(".pdf", ".csv"));
            writeXMLFile(fname.replace(".pdf", ".xml"), inv.n0_invoice+"",Cust);
            writeToWindows(fname);            
            try 
            {

                // Sets bl_toprint to FALSE on the invoice row with this master_sequence.
                String updateQuery = "UPDATE public.rdb_log_invoice i "+
                                         "SET  bl_toprint = FALSE  "+
                                         "WHERE master_sequence = "+inv.master_sequence;

                String updateResult = SendYB.execute(1002,updateQuery,null);

               if( BaseElvis.isQueryError(updateResult) )
                  throw new Error("ObteVanInvoice not updated!");
            }catch( Exception e )
            {
               // Exceptions raised while sending the update are logged instead of rethrown, so the
               // files already written are left as they are.
               BaseElvis.logger.logException(e);
            }
        }
        else
        {
            // Without VAT rows, nothing is written beyond the printable layout.
            throw new Exception("Dati IVA non trovati");
        }        
    }
    
    /**
     * Returns one InvoicePayment per group of tender type, tender number and store for the
     * transaction's day, with amount as the summed n2_amount, or null when the reply is not
     * usable. tendertype is the sz_tender_identifier of a tender row matching the logged tender
     * number and either the store, the store's logo or the store's company, with LIMIT 1 picking
     * one row. paymentcode is CON for CASH, CCARD and E_PAYMENT and CRED for any other type.
     */
    public InvoicePayment[] getPayments(Rdb_log_invoice inv){
        InvoicePayment[] payments=null;        
        String paymentQuery = "SELECT  SUM(rdblt.n2_amount) AS amount, "
                        +"(SELECT sz_tender_identifier FROM public.tender t WHERE  n0_tender_id_to_log = rdblt.n0_tender_no "
                        +" AND ( (t.n0_store_id IS NOT NULL AND t.n0_store_id = rdblt.n0_unique_str_no) "
                        +" OR "
                        +" ((t.n0_logo_id IS NOT NULL AND t.n0_logo_id = (SELECT n0_logo_id FROM system.store where n0_store_id = rdblt.n0_unique_str_no) "
                        +" OR "
                        +" (t.n0_company_id = (SELECT n0_company_id FROM system.store where n0_store_id = rdblt.n0_unique_str_no)) "
                        +" )) "
                        +" )  LIMIT 1) as tendertype , "                                
                        +" CASE WHEN (rdblt.sz_tender_type IN ('CASH','CCARD','E_PAYMENT' ) ) THEN 'CON' ELSE 'CRED' END "
                        +" AS paymentcode "
                        +" FROM public.rdb_log_tender as rdblt "
                        +" WHERE  rdblt.n0_xact_no="+inv.n0_xact_no+ " AND rdblt.n0_terminal_no = " + inv.n0_terminal_no + " AND rdblt.n0_unique_str_no = "+ inv.n0_store_id                                    
                        + " AND date_trunc('day', rdblt.dt_time_stamp) = date_trunc('day', \'" + inv.dt_time_stamp.replaceAll("'", "") + "\'::timestamp)"                            
                        + " GROUP BY rdblt.sz_tender_type,rdblt.n0_tender_no,rdblt.n0_unique_str_no";
                
        BaseElvis.logger.info("QRY:"+paymentQuery);
        String result = SendYB.execute(1008,paymentQuery,ws);
        BaseElvis.logger.info("RES:"+result);
        if(BaseElvis.isQueryResultOk(result)) {
            payments = BaseElvis.gson.fromJson(result, InvoicePayment[].class);
            return payments;
        }
        BaseElvis.logger.severe("pagamenti non trovati");
        return null;
    }
     /**
      * Finds the customer by loyalty code first, then by numeric id, VAT number or tax code, and
      * returns the first match or null. The code is escaped with toSqlText for the quoted
      * comparisons and is used as an id only when it is an optionally signed integer.
      */
     private Customer loadCustomer(String customerCode, BaseElvis ws) {

        String q_result = null; 
        String codeText = toSqlText(customerCode);
        // A non-numeric code such as "AB123" gives NULL. In SQL, n0_id = NULL matches no row, so
        // only the VAT and tax code comparisons remain.
        String codeId = customerCode.matches("-?\\d+") ? customerCode : "NULL";

        // Checks whether the code is a loyalty sz_code; the branch below depends only on whether
        // the reply is usable.
        String szQueryCheckLoyaltyexist =
            "SELECT * FROM customers.main_customer as cu "+                                                                  
                " WHERE cu.n0_id = (SELECT n0_customer_id from services.loyalty WHERE sz_code = '"+codeText+ "' ) "+
                " LIMIT 1"; 
            MainElvis.logger.finest("EXECUTING: "+szQueryCheckLoyaltyexist);
            String result = SendYB.execute(
                1003,
                szQueryCheckLoyaltyexist,
                ws);        

        String szQuery = "";

        if(!BaseElvis.isQueryResultOk(result)) {
            // Not a loyalty code, so the match is on id, VAT number or tax code. Loyalty, contacts
            // and addresses come back as JSON arrays mapped onto the Customer arrays. bl_is_pa is
            // true for customer type 6, sz_cup_code is the customer's additional_data value, and
            // counters, promovars and clusters are forced to NULL.
            szQuery =
            "SELECT *, "                            
            + "(select array_to_json(array_agg(row_to_json(t))) "
            + "FROM ( "
            + "  SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id "
            + " ) t) "
            + " as loyalty, "                              
            + " (select array_to_json(array_agg(row_to_json(t))) "
            + "FROM ( "
            + " SELECT * FROM customers.contacts WHERE n0_customer_id =  cu.n0_id  "
            + "  ) t) "
            + " as contacts, "
            + "  (select array_to_json(array_agg(row_to_json(t))) "
            + "FROM ( "
            + "   SELECT * FROM customers.addresses WHERE n0_customer_id =  cu.n0_id "
            + ") t)"
            + " as addresses, "
            + " CASE WHEN (n0_customer_type_id = 6)"
            + "then true else false end as bl_is_pa ,"
            + " (SELECT sz_value from customers.additional_data WHERE n0_id = cu.n0_id )"
            + "as sz_cup_code ,"          
            + " (SELECT NULL) "
            +" as counters, "
            + " (SELECT NULL) "
            +" as promovars, "
            +" (SELECT NULL) "
            +" as clusters ,"
            + " (SELECT sz_nature from elvispos.vat_tax_rates WHERE n0_id = cu.n0_custom_vat_id )"
            + "as sz_nature"
            + " FROM customers.main_customer as cu "
            + "WHERE cu.n0_id = "+ codeId
            + " OR cu.sz_vat_number = '"+ codeText+"'"
            + " OR cu.sz_tax_code = '"+ codeText+"'"
            + " LIMIT 1";
            
        } else {

        // A loyalty code was found: the customer is the owner of that loyalty entry, and the CUP
        // code is looked up through that owner's id in the same way.
        szQuery = 
        "SELECT *, "                            
            + "(select array_to_json(array_agg(row_to_json(t))) "
            + "FROM ( "
            + "  SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id "
            + " ) t) "
            + " as loyalty, "                              
            + " (select array_to_json(array_agg(row_to_json(t))) "
            + "FROM ( "
            + " SELECT * FROM customers.contacts WHERE n0_customer_id =  cu.n0_id  "
            + "  ) t) "
            + " as contacts, "
            + "  (select array_to_json(array_agg(row_to_json(t))) "
            + "FROM ( "
            + "   SELECT * FROM customers.addresses WHERE n0_customer_id =  cu.n0_id "
            + ") t)"
            + " as addresses, "
            + " CASE WHEN (n0_customer_type_id = 6)"
            + "then true else false end as bl_is_pa ,"
            + " (SELECT sz_value from customers.additional_data WHERE n0_id = "
            + " (SELECT n0_customer_id from services.loyalty WHERE sz_code = '"+codeText+"' )"
            + ")as sz_cup_code ,"
            + " (SELECT NULL) "
            +" as counters, "
            + " (SELECT NULL) "
            +" as promovars, "
            +" (SELECT NULL) "
            +" as clusters ,"
            + " (SELECT sz_nature from elvispos.vat_tax_rates WHERE n0_id = cu.n0_custom_vat_id )"
            + "as sz_nature"

            + " FROM customers.main_customer as cu "
            + " WHERE cu.n0_id = "
            + "(SELECT n0_customer_id from services.loyalty WHERE sz_code = '" + codeText + "' ) " 
            + " LIMIT 1";
            
        }        

        MainElvis.logger.finest("EXECUTING: "+szQuery);
        
        q_result = SendYB.execute(1003, szQuery, ws);
        // An unusable reply gives null, and the constructor turns a null customer into an
        // exception.
        if( !BaseElvis.isQueryResultOk(q_result) ) {
            MainElvis.logger.warning("CUSTOMER NON TROVATO");
            return null;
        }

        MainElvis.logger.info("Result is: "+q_result);
        
        Customer[] array = BaseElvis.gson.fromJson(q_result, Customer[].class);
        if(array == null) 
        {
            MainElvis.logger.info("NESSUN CUSTOMER TROVATO");
            return null;            
        }
        // Only the first element is returned; LIMIT 1 in both queries keeps at most one row
        // anyway.
        Customer cust = array[0];        
        return cust;
    }
     /**
      * Maps the first logged tender type of the transaction onto a FatturaPA payment mode:
      * BONIFICO to MP05, CCARD to MP08, CHEQUE and CENTAX to MP02, SPLIT-PAYMENT to the marker
      * SPLIT, and every other value, listed or not, to MP01. As in the VAT query, dt_time_stamp is
      * inserted unquoted.
      */
     String getTenderType(Rdb_log_invoice inv)
     {
        String vatQuery = "SELECT sz_tender_type "
            + " FROM rdb_log_tender WHERE n0_terminal_no="+ inv.n0_terminal_no
            + " AND n0_xact_no="+ inv.n0_xact_no
            + " AND date_trunc('day', dt_time_stamp) = date_trunc('day', "+inv.dt_time_stamp+"::timestamp)"
            + " order by n0_sequence_no LIMIT 1";

        String result;
        BaseElvis.logger.fine("Executing:"+vatQuery);
        result = SendYB.execute(1009, vatQuery, ws);
        BaseElvis.logger.fine("TENDER RES:"+result);
        // The reply text is matched as a whole; any text not listed, including an error reply,
        // falls through to MP01.
        switch(result)
        {
            case "BONIFICO":
                return "MP05";
            case "CASH":
                return "MP01"; // Contante
            case "CCARD":
                return "MP08"; //Carta di credito
            case "CHEQUE":
                return "MP02"; // Assegno
            case "CENTAX":
                return "MP02"; // Cedola Fiscale
            case "NOTPAID":
                return "MP01"; // Contante
            case "SPLIT-PAYMENT":
                // The constructor turns this marker into MP01 plus a split-payment flag.
                return "SPLIT"; 
            case "GIFTCARD":
                return "MP01"; // Contante
            case "FINANZIAMENTO":
                return "MP01"; // Contante
            case "RETURN_VOUCHER":
                return "MP01"; // Contante
            case "INDUSTRYVOUCHER":
                return "MP01"; // Contante
            default:
                return "MP01"; // Contante
        }                     
    }
    /**
     * Doubles backslashes and single quotes so the code can sit inside a quoted SQL string: a'b
     * becomes a''b and a\b becomes a\\b.
     */
    private String toSqlText(String s) {
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * True for null or a zero-length string; a string of spaces counts as non-empty.
     */
    private boolean isEmpty(String s) {
        if (s==null || s.length()==0)
            return true;
        else 
            return false;
    }
    
    /**
     * Converts integer hundredths to a float in euro: 1999 becomes 19.99, within float precision.
     */
    private float toFloatDiv100(int i) {
        return ((float)i) / 100.f;
    }
    
    /**
     * Shorter variant without code, quantity or unit. Like the other overload, it appends the new
     * Detail to ipaDetails and returns it so the caller can set more values.
     */
    public Detail addDetail(
        String descr,        // Item Description
        float unitPrice,     // Unit Price (Euro)
        float detailPrice,   // Total For Item (Euro)
        float vatPerc        // Vat Percentage
    ) throws Exception {
        Detail d = new Detail(
            descr,
            unitPrice,
            detailPrice,
            vatPerc);
        
        ipaDetails.add(d);
        return d;
    }
    
    
    /**
     * Aggiunta di un dettaglio.
     *
     * Invocata dopo aver impostato Header.
     *
     * @param  descr       - descrizione articolo
     * @param  unitPrice   - prezzo unitario
     * @param  detailPrice - prezzo di riga
     * @param  vatPerc     - aliquota IVA
     *
     * @return riferimento al dettaglio (per settare valori della riga).
     */
    public Detail addDetail(
            String descr,       // Description Item
            float unitPrice,    // Unit Price (Euro)
            float detailPrice,  // Total For Item (Euro)
            float vatPerc,      // Vat Percentage
            final String codeType,
            final String code,
            int quantita,
            String unitaMis
    ) throws Exception{
        
        // The Detail receives every value passed; the constructor later sets its quantity text and
        // references through the returned object.
        Detail d = new Detail(
                descr,
                unitPrice,
                detailPrice,
                vatPerc,
                codeType,
                code,
                quantita,
                unitaMis
        );

        // List order is the order in which lines appear in the CSV and in the XML.
        ipaDetails.add(d);
        return d;
    }

    
    
    
    /**
     * Writes a title row and then one row per detail into a local UTF-8 file, replacing any
     * existing file. Each row repeats the header and footer values next to the detail's own. In
     * standard mode the detail titles come from the first detail, so ipaDetails must not be empty.
     */
    public void writeCSVFile(String filename) throws Exception {
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)) 
        {
            // write titles
            String title = "";
            // Electronic-invoice mode builds titles and rows through GetFields instead of the
            // objects' own getTitles and get.
            if (isFatturaElettronica) {
                // Genera i titoli per fattura Elettronica
                title = GetFields.getTitles(ipaHeader, ipaDetails, ipaFooter);
            }else {
                // Genera i titoli standard
                title = ipaHeader.getTitles() + ipaDetails.get(0).getTitles() + ipaFooter.getTitles();
            }
            writer.write(title);
            for(Detail d: ipaDetails) {
                String row = "";
                if (isFatturaElettronica) {
                    // Genera i campi per fattura Elettronica
                    row = GetFields.getFields(ipaHeader, d, ipaFooter);
                } else {
                    // Genera i campi standard
                    row = ipaHeader.get()
                            + d.get()
                            + ipaFooter.get();
                }
                writer.write(row);
            }
            
        } catch (IOException e) {
            // I/O failures are rethrown wrapped in a plain Exception; try-with-resources closes
            // the writer either way.
            throw new Exception(e);
        }
    }

    /**
     * Fills the main template, then builds the detail, summary and payment blocks and drops them
     * into their placeholders before writing the file as UTF-8. invoiceNumber becomes
     * ProgressivoInvio. Needs ipaHeader, ipaFooter, ipaDetails and paymentArray to be set, and
     * customer to be non-null.
     */
    public void writeXMLFile(String filename, String invoiceNumber, Customer customer) throws Exception {
        String invoiceNum = invoiceNumber;                
        String xml = GetXmlStringCompiled(customer);
        xml = xml.replace("<<<ProgressivoInvio>>>",invoiceNum);        
        StringBuilder detailLines = new StringBuilder();  
        StringBuilder summaryData = new StringBuilder();
        StringBuilder paymentDetail = new StringBuilder();
        int lineCount = 1;
        //default nature
        ipaFooter.setNatura(customer.sz_nature);
        BaseElvis.logger.fine("Customer nature: "+customer.sz_nature);
        for(Detail d: ipaDetails) {                     
            // lineCount starts at 1 and rises with each detail, so it numbers the line and also
            // serves as the footer summary index looked up below.
            detailLines.append(GetLineDetailCompiled(d,lineCount));                              
            if ((ipaFooter.get_fe("castellettoIVAImponibile"+ lineCount) != null)
                   && (ipaFooter.get_fe("castellettoIVAImponibile"+ lineCount)  != "")) 
            {
                // A summary block for index lineCount is emitted only when the footer has a
                // castellettoIVAImponibile value for it, so there are never more summary blocks
                // than detail lines.
                BaseElvis.logger.finest("inside line,"+"Importo pag: "+lineCount+","+ipaFooter.get_fe("castellettoIVAImponibile"+ lineCount));
                
                // Summary Data = Footer
                summaryData.append(GetSummaryDataCompiled(ipaFooter,lineCount));                
                BaseElvis.logger.finest("summaryData detail: "+summaryData.toString());
            }                
            lineCount ++;                        
        }        
        // With no payments, the payment placeholder is replaced by an empty string.
        if(paymentArray != null){   
        for(InvoicePayment p: paymentArray) {
            paymentDetail.append(GetPaymentDetailCompiled(p));
            BaseElvis.logger.info("paymentDetail: "+paymentDetail.toString());
        }}else{BaseElvis.logger.warning("paymentDetail array IS NULL");}
        // Each of these placeholders occurs once in the template, and replace fills it with
        // everything built above.
        xml = xml.replace("<<<DettaglioLinee>>>", detailLines.toString());                
        xml = xml.replace("<<<DatiRiepilogo>>>", summaryData.toString());
        xml = xml.replace("<<<DettaglioPagamento>>>", paymentDetail.toString());        
        // Scrive il File XML
        try  (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)) 
        {            
            // Overwrites any existing file of that name.
            writer.write(xml);
            BaseElvis.logger.fine("AfterOutputStreamWriter");
        }catch(IOException e){
            throw new Exception(e);
        }                
    }
  
    
    
    /**
     * SMB server, share and path read by loadParms; writeToWindows joins them into the target URL.
     */
    String sapServer;
    String sapShare;
    String sapFpath;
    /**
     * Two-character prefix cut from the customer's VAT number by the constructor; it stays empty
     * when there is no VAT number.
     */
    String pivainitcode = "";
    
    
    /**
     * Reads elvispos/export.properties, relative to the working directory, with MyEncoding.
     * Electronic-invoice mode takes the _fatt_elett keys. Otherwise the plain server, share and
     * fpath values are read and then replaced by the _fatt_pa ones, so the _fatt_pa keys decide
     * the target. A missing key leaves the field null.
     */
    private void loadParms() throws Exception {        
        Properties p = new Properties();
        String fileName = "elvispos/export.properties";
        try (InputStream in = new FileInputStream(fileName)) {            
            // The reader wraps the stream that try-with-resources closes.
            Reader reader = new InputStreamReader(in, MyEncoding);
            p.load(reader);
            
            if (isFatturaElettronica) {
                this.sapServer = p.getProperty("server_fatt_elett");
                this.sapShare = p.getProperty("share_fatt_elett");
                this.sapFpath = p.getProperty("fpath_fatt_elett");
            }else {
                this.sapServer = p.getProperty("server");
                this.sapShare = p.getProperty("share");
                this.sapFpath = p.getProperty("fpath");


                this.sapServer = p.getProperty("server_fatt_pa");
                this.sapShare = p.getProperty("share_fatt_pa");
                this.sapFpath = p.getProperty("fpath_fatt_pa");
            }
            
        } catch (Exception e) {
            throw new Exception(e);
        }
    }
    
    /**
     * Sends the same titles and rows as writeCSVFile to an SMB file, encoded as windows-1252.
     * Existing content is replaced because append is false. The properties are reloaded on each
     * call.
     */
    public void writeToWindows(String filename) throws Exception {
        loadParms();
        // A server value of "0" turns the upload off.
        if ("0".equals(sapServer)) 
            return;
        String path = "smb://" + this.sapServer + "/" + this.sapShare + this.sapFpath + filename;
        BaseElvis.logger.fine("Path is:"+path);
        // Scrive il File 
        try (SmbFileOutputStream sfos = new SmbFileOutputStream(new SmbFile(path), false)) 
        {
            String title = "";
            if (isFatturaElettronica) {
                // Genera i titoli per fattura Elettronica
                title = GetFields.getTitles(ipaHeader, ipaDetails, ipaFooter);
            }else {
                // Genera i titoli standard
                title = ipaHeader.getTitles() + ipaDetails.get(0).getTitles() + ipaFooter.getTitles();
            }
            sfos.write(title.getBytes(EncodingWindows));
            for(Detail d: ipaDetails) {
                String row = "";
                if (isFatturaElettronica) {
                    row = GetFields.getFields(ipaHeader, d, ipaFooter);
                }else {
                    row = ipaHeader.get() + d.get() + ipaFooter.get();
                }
                sfos.write(row.getBytes(EncodingWindows));
            }            
        } catch ( Exception  e) {
            // Any failure, including SMB errors, is rethrown wrapped in a plain Exception.
            throw new Exception(e);
        }
    }
 
   
    /**
     * Block for non-PA customers; its <<<ACQ_IdDocumento>>> is filled with VENDITE DA CASSE after
     * insertion.
     */
    public String datiAggPrivati=" <DatiOrdineAcquisto>\n<IdDocumento><<<ACQ_IdDocumento>>></IdDocumento>\n</DatiOrdineAcquisto>\n"; //VENDITE DA CASSE PER I PRIVATI
    /**
     * Block for PA customers, with purchase order, contract, agreement, receipt and transport
     * data. The ACQ_, CONT_, CONV_, RIC_ and VET_ prefixes keep each block's placeholders apart
     * from one another and from the main template's.
     */
    public String datiAggPA = "<DatiOrdineAcquisto>\n" 
        + "<RiferimentoNumeroLinea><<<ACQ_RifNumLinea>>></RiferimentoNumeroLinea>\n"
        + "<IdDocumento><<<ACQ_IdDocumento>>></IdDocumento>\n"
        + "<NumItem><<<ACQ_NumItem>>></NumItem>\n"
        + "<CodiceCUP><<<ACQ_CodCUP>>></CodiceCUP>\n"
        + "<CodiceCIG><<<ACQ_CodCIG>>></CodiceCIG>\n"
        + "</DatiOrdineAcquisto>\n"           
        + "<DatiContratto>\n"   
        + "<RiferimentoNumeroLinea><<<CONT_RifNumLinea>>></RiferimentoNumeroLinea>\n"
        + "<IdDocumento><<<CONT_IdDocumento>>></IdDocumento>\n"
        + "<Data><<<CONT_Data>>></Data>\n"        
        + "<NumItem><<<CONT_NumItem>>></NumItem>\n"
        + "<CodiceCUP><<<CONT_CodCUP>>></CodiceCUP>\n"
        + "<CodiceCIG><<<CONT_CodCIG>>></CodiceCIG>\n"
        + "</DatiContratto>\n"
        + "<DatiConvenzione>\n"
        + "<RiferimentoNumeroLinea><<<CONV_RifNumLinea>>></RiferimentoNumeroLinea>\n"
        + "<IdDocumento><<<CONV_IdDocumento>>></IdDocumento>\n"
        + "<NumItem><<<CONV_NumItem>>></NumItem>\n"
        + "<CodiceCUP><<<CONV_CodCUP>>></CodiceCUP>\n"
        + "<CodiceCIG><<<CONV_CodCIG>>></CodiceCIG>\n"
        + "</DatiConvenzione>\n"       
        + "<DatiRicezione>\n"   
        + "<RiferimentoNumeroLinea><<<RIC_RifNumLinea>>></RiferimentoNumeroLinea>\n"
        + "<IdDocumento><<<RIC_IdDocumento>>></IdDocumento>\n"
        + "<NumItem><<<RIC_NumItem>>></NumItem>\n"                         
        + "<CodiceCUP><<<RIC_CodCUP>>></CodiceCUP>\n"                         
        + "<CodiceCIG><<<RIC_CodCIG>>></CodiceCIG>\n"      
        + "</DatiRicezione>\n"       
        + "<DatiTrasporto>\n"       
        + "<DatiAnagraficiVettore>\n"        
        + "<IdFiscaleIVA>\n"         
        + "<IdPaese><<<VET_IdPaese>>></IdPaese>\n"       
        + "<IdCodice><<<VET_IdCodice>>></IdCodice>\n"        
        + "</IdFiscaleIVA>\n"         
        + "<Anagrafica>\n"      
        + "<Denominazione><<<VET_Denom>>></Denominazione>\n"        
        + "</Anagrafica>\n"        
        + "</DatiAnagraficiVettore>\n"       
        + "<DataOraConsegna><<<VET_DataOraConsegna>>></DataOraConsegna>\n"      
        + "</DatiTrasporto>\n"
        + "";
    
    /**
     * Inserts the PA or private additional-data block, then fills the supplier, customer and
     * document placeholders from ipaHeader and the total from ipaFooter. String.replace changes
     * every occurrence, so one call fills placeholders used twice in the template, such as
     * IdPaeseForn or TelefonoForn. A null from get_fe makes replace throw NullPointerException,
     * which is rethrown wrapped.
     */
    private String GetXmlStringCompiled(Customer customer) throws Exception
    {
        String xml = GetXmlString();
        try {
            // bl_is_pa comes from the customer query and is true for customer type 6.
            if (customer.bl_is_pa == true) {
           
                xml = xml.replace("<<<DatiAggiuntiviPrivatioPA>>>", datiAggPA);

            } else {
                //qui ci vanno i dati aggiuntivi privati
                xml = xml.replace("<<<DatiAggiuntiviPrivatioPA>>>", datiAggPrivati);
                // Must come after the block insertion, since the placeholder exists only once
                // datiAggPrivati is in the text.
                xml = xml.replace("<<<ACQ_IdDocumento>>>", "VENDITE DA CASSE");
    
            }

            // The >>> ending keeps names apart, so replacing <<<IdPaese>>> later does not touch
            // <<<IdPaeseForn>>>.
            xml = xml.replace("<<<FatturaElettronica versione>>>", ipaHeader.get_fe("versione"));
            xml = xml.replace("<<<IdPaeseForn>>>", ipaHeader.get_fe("idPaeseForn"));
            xml = xml.replace("<<<IdCodiceForn>>>", ipaHeader.get_fe("idCodiceIVAForn"));
            xml = xml.replace("<<<FormatoTrasmissione>>>", ipaHeader.get_fe("formatoTrasmissione"));

            xml = xml.replace("<<<CodiceDestinatario>>>", ipaHeader.get_fe("codiceDestinatario"));
            xml = xml.replace("<<<TelefonoForn>>>", ipaHeader.get_fe("TelefonoForn"));
            xml = xml.replace("<<<EmailForn>>>", ipaHeader.get_fe("EmailForn"));            
            // The supplier's CodiceFiscale reuses the same header value as the supplier VAT code.
            xml = xml.replace("<<<CodiceFiscaleForn>>>", ipaHeader.get_fe("idCodiceIVAForn"));            
            xml = xml.replace("<<<DenominazioneForn>>>", ipaHeader.get_fe("denominazioneForn"));
            xml = xml.replace("<<<RegimeFiscaleForn>>>", ipaHeader.get_fe("regimeFiscaleForn"));
            xml = xml.replace("<<<IndirizzoForn>>>", ipaHeader.get_fe("indirizzoForn"));            
            xml = xml.replace("<<<CAPForn>>>", ipaHeader.get_fe("CAPForn"));
            xml = xml.replace("<<<ComuneForn>>>", ipaHeader.get_fe("comuneForn"));
            xml = xml.replace("<<<ProvinciaForn>>>", ipaHeader.get_fe("provinciaForn"));
            xml = xml.replace("<<<NazioneForn>>>", ipaHeader.get_fe("nazioneForn"));
            xml = xml.replace("<<<Ufficio>>>", ipaHeader.get_fe("ufficioREAForn"));
            xml = xml.replace("<<<NumeroREA>>>", ipaHeader.get_fe("numeroREAForn"));
            xml = xml.replace("<<<CapitaleSociale>>>", ipaHeader.get_fe("capitaleSocForn"));
            xml = xml.replace("<<<StatoLiquidazione>>>", "LN");
            xml = xml.replace("<<<Denominazione>>>", ipaHeader.get_fe("denominazioneCliente"));
            xml = xml.replace("<<<IdPaese>>>", ipaHeader.get_fe("idPaeseCliente"));
            // The template also uses <<<IdCodice>>> for the customer's CodiceFiscale, so both
            // elements get idCodiceIVACliente.
            xml = xml.replace("<<<IdCodice>>>", ipaHeader.get_fe("idCodiceIVACliente"));
            xml = xml.replace("<<<Indirizzo>>>", ipaHeader.get_fe("indirizzoCliente"));
            xml = xml.replace("<<<CAP>>>", ipaHeader.get_fe("CAPCliente"));
            xml = xml.replace("<<<Comune>>>", ipaHeader.get_fe("comuneCliente"));
            xml = xml.replace("<<<Provincia>>>", ipaHeader.get_fe("provinciaCliente"));
            xml = xml.replace("<<<Nazione>>>", ipaHeader.get_fe("nazioneCliente"));

            xml = xml.replace("<<<TipoDocumento>>>", ipaHeader.get_fe("tipoDocumento"));
            xml = xml.replace("<<<Divisa>>>", ipaHeader.get_fe("divisa"));
            // Converts the header date from yyyyMMdd to yyyy-MM-dd.
            String newDate = dbDate.format(yyyymmdd.parse(ipaHeader.get_fe("dataDocumento")));
            xml = xml.replace("<<<Data>>>", newDate);
            xml = xml.replace("<<<Numero>>>", ipaHeader.get_fe("numeroDocumento"));
            // Footer total, already formatted with a decimal comma when the constructor set it.
            xml = xml.replace("<<<ImportoTotaleDocumento>>>", ipaFooter.get_fe("importoTotaleDocumento"));
            xml = xml.replace("<<<Causale>>>", ipaHeader.get_fe("causale"));
            xml = xml.replace("<<<CondizioniPagamento>>>", ipaHeader.get_fe("condizioniPagamento"));                        
            return xml;
        } catch (Exception e) {
            throw new Exception(e);
        }        

    }
    /**
     * Returns the fixed FatturaPA 1.2 document skeleton. GetXmlStringCompiled fills
     * <<<DatiAggiuntiviPrivatioPA>>> and the header fields; writeXMLFile fills
     * <<<DettaglioLinee>>>, <<<DatiRiepilogo>>> and <<<DettaglioPagamento>>>.
     */
    private String GetXmlString()
    {
        String XmlStringCompiled = "<?xml version='1.0' encoding='utf-8'?> \n"
                + "<p:FatturaElettronica versione=\"<<<FatturaElettronica versione>>>\" "
                + "xmlns:ds='http://www.w3.org/2000/09/xmldsig#' "
                + "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
                + "xsi:schemaLocation='http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2 http://www.fatturapa.gov.it/export/fatturazione/sdi/fatturapa/v1.2/Schema_del_file_xml_FatturaPA_versione_1.2.xsd' "
                + "xmlns:p='http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2'> \n"
                
                + "<FatturaElettronicaHeader>\n"
                + "<DatiTrasmissione>\n"
                + "<IdTrasmittente>\n"
                + "<IdPaese><<<IdPaeseForn>>></IdPaese>\n"
                + "<IdCodice><<<IdCodiceForn>>></IdCodice>\n"
                + "</IdTrasmittente>\n"
                + "<ProgressivoInvio><<<ProgressivoInvio>>></ProgressivoInvio>\n"
                + "<FormatoTrasmissione><<<FormatoTrasmissione>>></FormatoTrasmissione>\n"
                + "<CodiceDestinatario><<<CodiceDestinatario>>></CodiceDestinatario>\n"
                + "<ContattiTrasmittente>\n"
                + "<Telefono><<<TelefonoForn>>></Telefono>\n"
                + "<Email><<<EmailForn>>></Email>\n"
                + "</ContattiTrasmittente>\n"
                + "</DatiTrasmissione>\n"
                
                + "<CedentePrestatore>\n"
                + "<DatiAnagrafici>\n"
                + "<IdFiscaleIVA>\n"
                + "<IdPaese><<<IdPaeseForn>>></IdPaese>\n"
                + "<IdCodice><<<IdCodiceForn>>></IdCodice>\n"
                + "</IdFiscaleIVA>\n"
                + "<CodiceFiscale><<<CodiceFiscaleForn>>></CodiceFiscale>\n"                
                + "<Anagrafica>\n"
                + "<Denominazione><<<DenominazioneForn>>></Denominazione>\n"
                + "</Anagrafica>\n"
                + "<RegimeFiscale><<<RegimeFiscaleForn>>></RegimeFiscale>\n"                
                + "</DatiAnagrafici>\n"
                + "<Sede>\n"
                + "<Indirizzo><<<IndirizzoForn>>></Indirizzo>\n"
                + "<CAP><<<CAPForn>>></CAP>\n"
                + "<Comune><<<ComuneForn>>></Comune>\n"
                + "<Provincia><<<ProvinciaForn>>></Provincia>\n"
                + "<Nazione><<<NazioneForn>>></Nazione>\n"
                + "</Sede>\n" 
                + "<IscrizioneREA>\n" 
                + "<Ufficio><<<Ufficio>>></Ufficio>\n"  
                + "<NumeroREA><<<NumeroREA>>></NumeroREA>\n" 
                + "<CapitaleSociale><<<CapitaleSociale>>></CapitaleSociale>\n" 
                + "<StatoLiquidazione><<<StatoLiquidazione>>></StatoLiquidazione>\n" //LN 
                + "</IscrizioneREA>\n" 
                + "<Contatti>\n" 
                + "<Telefono><<<TelefonoForn>>></Telefono>\n" 
                + "<Email><<<EmailForn>>></Email>\n" 
                + "</Contatti>\n" 
                + "</CedentePrestatore>\n"                 

                + "<CessionarioCommittente>\n"
                + "<DatiAnagrafici>\n" 
                + "<IdFiscaleIVA>\n"  
                + "<IdPaese><<<IdPaese>>></IdPaese>\n" 
                + "<IdCodice><<<IdCodice>>></IdCodice>\n" 
                + "</IdFiscaleIVA>\n"  
                + "<CodiceFiscale><<<IdCodice>>></CodiceFiscale>\n" 
                + "<Anagrafica>\n" 
                + "<Denominazione><<<Denominazione>>></Denominazione>\n" 
                + "</Anagrafica>\n" 
                + "</DatiAnagrafici>\n"
                + "<Sede>\n"
                + "<Indirizzo><<<Indirizzo>>></Indirizzo>\n"
                + "<CAP><<<CAP>>></CAP>\n"
                + "<Comune><<<Comune>>></Comune>\n"
                + "<Provincia><<<Provincia>>></Provincia>\n"
                + "<Nazione><<<Nazione>>></Nazione>\n"
                + "</Sede>\n" 
                + "</CessionarioCommittente>\n"
                + "</FatturaElettronicaHeader>\n"
                + "<FatturaElettronicaBody>\n"
                + "<DatiGenerali>\n"
                + "<DatiGeneraliDocumento>\n" 
                + "<TipoDocumento><<<TipoDocumento>>></TipoDocumento>\n"
                + "<Divisa><<<Divisa>>></Divisa>\n"
                + "<Data><<<Data>>></Data>\n"
                + "<Numero><<<Numero>>></Numero>\n"                  
                + "<ImportoTotaleDocumento><<<ImportoTotaleDocumento>>></ImportoTotaleDocumento>\n"
                + "<Causale><<<Causale>>></Causale>\n"
                + "</DatiGeneraliDocumento>\n"
                + "<<<DatiAggiuntiviPrivatioPA>>>"
                + "</DatiGenerali>\n"
                
                                        
                + "<DatiBeniServizi>\n"
                + "<<<DettaglioLinee>>>"
                + "<<<DatiRiepilogo>>>"
                + "</DatiBeniServizi>\n"
                + "<DatiPagamento>\n"
                + "<CondizioniPagamento><<<CondizioniPagamento>>></CondizioniPagamento>\n"                
                + "<<<DettaglioPagamento>>>"                
                + "</DatiPagamento>\n"
                + "</FatturaElettronicaBody>\n"
                + "</p:FatturaElettronica>\n";
        return XmlStringCompiled;
    }

    
    /**
     * Fills one DettaglioLinee block from a Detail's named fields. A zero VAT rate also gets a
     * Natura element, taken from the footer and placed right after AliquotaIVA.
     */
    private String GetLineDetailCompiled(Detail d,int lineNum) throws Exception
    {
        String xml = GetLineDetail();        
        try {
            xml = xml.replace("<<<NumeroLinea>>>", d.get_fe("numeroLineaDettaglio"));
            xml = xml.replace("<<<CodiceTipo>>>", d.get_fe("codiceTipoArticolo"));
            xml = xml.replace("<<<CodiceValore>>>", d.get_fe("codiceValoreArticolo"));
            xml = xml.replace("<<<Descrizione>>>", d.get_fe("descrizioneBeneServizio"));
            xml = xml.replace("<<<Quantita>>>", d.get_fe("quantitaDettaglio"));
            xml = xml.replace("<<<UnitaMisura>>>", d.get_fe("unitaMisura"));
           

            // A zero rate is recognized only by the exact text "0,00".
            if(d.get_fe("aliquotaIVA").equalsIgnoreCase("0,00")){
                BaseElvis.logger.info("aliquotaIVA a zero");
                String nature = CreateTag("Natura",ipaFooter.get_fe("natura"));
                xml = xml.replace("<<<AliquotaIVA>>>", d.get_fe("aliquotaIVA"));
                // </AliquotaIVA> serves as the insertion point once the rate is filled. If
                // CreateTag returned an empty string because natura held < or >, nothing is
                // inserted and a warning is logged.
                xml = (InsertTagAfterOrBeforeTag(xml, "</AliquotaIVA>", nature, true));
            }else{
                xml = xml.replace("<<<AliquotaIVA>>>", d.get_fe("aliquotaIVA"));
            }            
            
            xml = xml.replace("<<<PrezzoUnitario>>>", d.get_fe("prezzoUnitario"));
            xml = xml.replace("<<<PrezzoTotale>>>", d.get_fe("importoDettaglio"));
            // TipoDato reuses the article code type.
            xml = xml.replace("<<<TipoDato>>>", d.get_fe("codiceTipoArticolo"));
            xml = xml.replace("<<<RiferimentoTesto>>>", d.get_fe("altriRiferimentoTesto1"));
            xml = xml.replace("<<<RiferimentoNumero>>>", d.get_fe("altriRiferimentoNumero1"));
            xml = xml.replace("<<<RiferimentoData>>>", d.get_fe("altriRiferimentoData1"));
        } catch (Exception e) {
            throw new Exception(e);
        }
        xml = xml.replace("<<<RiferimentoData>>>", lineNum+"");
        return xml;
    }
    
    /**
     * Elements follow the template order: line number, code, description, quantity, unit, prices,
     * rate, then other management data. Natura is added later, after AliquotaIVA.
     */
    private String GetLineDetail()
    {
        String LineDetailFormat = "<DettaglioLinee>\n"
        + "<NumeroLinea><<<NumeroLinea>>></NumeroLinea>\n"
        + "<CodiceArticolo>\n"
        + "<CodiceTipo><<<CodiceTipo>>></CodiceTipo>\n"
        + "<CodiceValore><<<CodiceValore>>></CodiceValore>\n"
        + "</CodiceArticolo>\n"
        + "<Descrizione><<<Descrizione>>></Descrizione>\n"
        + "<Quantita><<<Quantita>>></Quantita>\n"   
        + "<UnitaMisura><<<UnitaMisura>>></UnitaMisura>\n"
        + "<PrezzoUnitario><<<PrezzoUnitario>>></PrezzoUnitario>\n"
        + "<PrezzoTotale><<<PrezzoTotale>>></PrezzoTotale>\n"
        + "<AliquotaIVA><<<AliquotaIVA>>></AliquotaIVA>\n"
        + "<AltriDatiGestionali>\n"
        + "<TipoDato><<<TipoDato>>></TipoDato>\n"
        + "<RiferimentoTesto><<<RiferimentoTesto>>></RiferimentoTesto>\n"
        + "<RiferimentoNumero><<<RiferimentoNumero>>></RiferimentoNumero>\n"
        + "<RiferimentoData><<<RiferimentoData>>></RiferimentoData>\n"
        + "</AltriDatiGestionali>\n"
        + "</DettaglioLinee>\n";
        return LineDetailFormat;
    }

    /**
     * Fills one DatiRiepilogo block from footer slot lineNum. A rate of "0,00" adds Natura after
     * AliquotaIVA, Arrotondamento is always 0, and an EsigibilitaIVA element follows Imposta
     * according to the customer's chargeability.
     */
    private String GetSummaryDataCompiled(Footer f,int lineNum) throws Exception
    {
        String xml = GetSummaryData();
        try 
        {                        
            //Natura

            if(f.get_fe("castellettoIVAAliquota"+lineNum).equalsIgnoreCase("0,00")){
                // Natura uses the footer value set from the customer at the start of writeXMLFile.
                String nature = CreateTag("Natura",f.get_fe("natura"));
                xml = xml.replace("<<<AliquotaIVA>>>", f.get_fe("castellettoIVAAliquota" + lineNum));
                xml = (InsertTagAfterOrBeforeTag(xml, "</AliquotaIVA>", nature, true));
            }else{
                xml = xml.replace("<<<AliquotaIVA>>>", f.get_fe("castellettoIVAAliquota" + lineNum));
            }  
            String esigibilita = null;
                xml = xml.replace("<<<Arrotondamento>>>", "0");

                xml = xml.replace("<<<ImponibileImporto>>>", f.get_fe("castellettoIVAImponibile" + lineNum));
                xml = xml.replace("<<<Imposta>>>", f.get_fe("castellettoIVAImposta" + lineNum));
                // I, D and S pick footer values esigibilitaIVA1, 2 and 3; any other value, whether
                // empty or null, adds no element.
                if(Cust.sz_vat_chargeability!=null)
                {
                    if ("I".equals(Cust.sz_vat_chargeability))
                        esigibilita = CreateTag("EsigibilitaIVA",f.get_fe("esigibilitaIVA1"));
                    else if ("D".equals(Cust.sz_vat_chargeability))
                        esigibilita = CreateTag("EsigibilitaIVA",f.get_fe("esigibilitaIVA2"));
                    else if ("S".equals(Cust.sz_vat_chargeability))
                        esigibilita = CreateTag("EsigibilitaIVA",f.get_fe("esigibilitaIVA3"));

                    // Aggiunge il tag Esigibilità
                    if(Cust.sz_vat_chargeability.length()==0||esigibilita==null)
                    {
                        //nothing
                    }else{
                        // Inserted right after </Imposta>, so EsigibilitaIVA ends up as the last
                        // element of the block.
                        xml = InsertTagAfterOrBeforeTag(xml, "</Imposta>",(esigibilita==null)?"":esigibilita, true);
                    }
                }
        }catch (Exception e) {
            throw new Exception(e);
        }
        return xml;
    }

    /**
     * Summary elements in order: rate, rounding, taxable amount, tax.
     */
    private String GetSummaryData()
    {
        String summaryDataFormat = "<DatiRiepilogo>\n"                
                + "<AliquotaIVA><<<AliquotaIVA>>></AliquotaIVA>\n"
                + "<Arrotondamento><<<Arrotondamento>>></Arrotondamento>\n"
                + "<ImponibileImporto><<<ImponibileImporto>>></ImponibileImporto>\n"
                + "<Imposta><<<Imposta>>></Imposta>\n"
                + "</DatiRiepilogo>\n";
        return summaryDataFormat;
    }
    
    /**
     * Fills one DettaglioPagamento block. ModalitaPagamento is the tender identifier, or the text
     * NULL when it is null; ImportoPagamento is the amount formatted by fmtCurrency;
     * CodicePagamento is CON or CRED from the payment query. A null payment leaves the
     * placeholders unfilled and logs a warning.
     */
    private String GetPaymentDetailCompiled(InvoicePayment payment) throws Exception
    {
        String xml = GetPaymentDetail();
        try {            
            if (payment != null) 
            {
                // Inserisce Tipo di Pagamento
                xml = xml.replace("<<<ModalitaPagamento>>>", (payment.tendertype != null) ? payment.tendertype : "NULL");
                // Inserisce importo pagamento
                xml = xml.replace("<<<ImportoPagamento>>>", fmtCurrency(payment.amount) + "");
                // Aggiunge il codice
                xml = xml.replace("<<<CodicePagamento>>>", payment.paymentcode);
                // A tender identifier equal to bonifico, ignoring case, gets a fixed bank block:
                // IstitutoFinanziario, then IBAN, then BIC, inserted after </ImportoPagamento>.
                if("bonifico".equalsIgnoreCase(payment.tendertype))
                {
                    String bankInfo = CreateTag("IstitutoFinanziario", "INTESA SANPAOLO S.P.A AOSTA");
                    bankInfo = InsertTagAfterOrBeforeTag(bankInfo, "</IstitutoFinanziario>", CreateTag("IBAN", "IT19E0306901205100000019824"), true);
                    bankInfo = InsertTagAfterOrBeforeTag(bankInfo, "</IBAN>", CreateTag("BIC", "BCITITMM"), true);
                    xml = InsertTagAfterOrBeforeTag(xml, "</ImportoPagamento>", bankInfo, true);
                }
            }else
            {
                BaseElvis.logger.warning(" payment element IS NULL");
            }
        } catch (Exception e) {
            throw new Exception(e);
        }        
        return xml;
    }

    private String GetPaymentDetail()
    {
        String LineDetailPayment = "<DettaglioPagamento>\n"
                + "<ModalitaPagamento><<<ModalitaPagamento>>></ModalitaPagamento>\n"
                + "<ImportoPagamento><<<ImportoPagamento>>></ImportoPagamento>\n"
                + "<CodicePagamento><<<CodicePagamento>>></CodicePagamento>\n"
                + "</DettaglioPagamento>\n";
        return LineDetailPayment;
    }
    
    /**
     * Inserts tag after or before every occurrence of afttag, but only when afttag is present and
     * tag starts with < and contains </. Example: xml <A>1</A>, afttag </A>, tag <B>2</B> and
     * after true give <A>1</A>, a newline, then <B>2</B>. When the text is unchanged, compared
     * ignoring case, a warning is logged.
     */
    private String InsertTagAfterOrBeforeTag(String xml, String afttag, String tag, boolean after)
    {
        String orgXml = xml;
        if(xml.contains(afttag))
        {
        
            if(after && tag.startsWith("<")&&tag.contains("</"))
            {
                // inserisce il nuovo tag dopo il tag specificato
                tag = afttag + "\n" + tag;
                // Sostituisce
                xml = xml.replace(afttag, tag);
            }
            if(!after && tag.startsWith("<")&&tag.contains("</"))
            {
                // inserisce il nuovo tag prima del tag specificato
                tag = tag + "\n" + afttag;
                // Sostituisce
                xml = xml.replace(afttag, tag);
            }
        }
        if(orgXml.equalsIgnoreCase(xml))
        {
            BaseElvis.logger.warning("Not Inserting "+tag+(after?" after. ":" before. ")+afttag+" Check if is a closure or open tag and if it's present in XML");
        }
        return xml;
    }
    /**
     * Builds <name>value</name>. If either part contains < or >, it returns an empty string and
     * logs a warning, and InsertTagAfterOrBeforeTag then refuses to insert that empty tag.
     */
    private String CreateTag(String tagName, String value)
    {
        String xmlString = "";
        if(!tagName.contains("<")&&!tagName.contains(">")&&!value.contains("<")&&!value.contains(">"))
        {
            // Apre
            xmlString = "<" + tagName + ">";
            // Inserisce Valore
            xmlString += value;
            // Chiude
            xmlString += "</" + tagName + ">";
        }else
        {
            BaseElvis.logger.warning("Error in xml tag Creation tagName or Value contains '<' or '>'");
        
        }
        return xmlString;
    }

    /**
     * Returns the store's invoice heading followed by " - P.Iva: " and the VAT value, as raw reply
     * text; the printable layouts receive it.
     */
    public String getInvHeaders(int store)
    {
        String qryInvoiceHead2=null;        
        String heading2 = null;
        qryInvoiceHead2 = "SELECT i.sz_heading || ' - P.Iva: ' || i.sz_vat FROM invoice_info i"
            + " INNER JOIN system.store s ON s.n0_invoice_info=i.n0_id"
            + " WHERE s.n0_store_id="+ store;
        BaseElvis.logger.info("Query:"+qryInvoiceHead2);    
        
        heading2 = SendYB.execute(1009, qryInvoiceHead2, ws);
        BaseElvis.logger.info("Result:"+heading2);        
        return heading2;
    }

    /**
     * Builds six text lines for the printed customer block: [0] company name for customer types 2
     * and 6, otherwise last and first name; [1] street; [2] postal code, area and the
     * parenthesized part; [3] VAT and tax code text; [4] loyalty code or customer id; [5] empty.
     * Without a delivery address, [0] to [2] stay null; [4] stays null when there is no loyalty
     * array and n0_id is 0.
     */
    private String[] getCustInfo(Customer cust)
    {
        String[] invoice_cust = new String[6];
        int i = BaseElvis.getDeliveryId(Cust.addresses);
        if(i != -1)
        {
            // CAP e Città su riga sola
            String cap	= (cust.addresses[i].sz_postal_code == null)? 
                    ""	:
                    cust.addresses[i].sz_postal_code + " "; 
            String citta	= cust.addresses[i].sz_area_level_2;
            String targa = (cust.addresses[i].sz_area_level_3 == null)?
                    "" :
                    (" (" + cust.addresses[i].sz_area_level_2 + ")");
            
            // PREPARA GLI ARRAY DA STAMPARE                    
            // RAGIONE SOCIALE o NOME + COGNOME
            // RAGSOC ---------------------------------------------------------- 
            if(cust.n0_customer_type_id==2 || cust.n0_customer_type_id==6) 
                invoice_cust[0] = new String(cust.sz_company_name);
            else 
                invoice_cust[0] = new String(cust.sz_last_name + (((cust.sz_last_name.length() > 0))? " " : "") + cust.sz_first_name);


            // Indirizzo
            invoice_cust[1] = new String(cust.addresses[i].sz_route);            

            // CAP - Città - Provincia
            invoice_cust[2] = new String(cap + citta + targa);



        }
        else
        {
            BaseElvis.logger.warning("ERRORE RECUPERANDO INFORMAZIONI PER IL DELIVERY ");
        }

        // Partita Iva e Cod. Fiscale
        // P.IVA e CF
        String tmp = null;
        // Four cases: with neither code, a fixed notice text is used; with one code, just that
        // label and value; with both, the VAT number and then the tax code.
        if(cust.sz_tax_code == null && cust.sz_vat_number == null) 
        {   
            MainElvis.logger.warning(" P.IVA E COD.FISCALE NON DEFINITI PER IL CUSTOMER : "+cust.sz_first_name +" "+ cust.sz_last_name +" "+ cust.sz_company_name);
            tmp  = "P.IVA O C.F NON PRESENTI";
        }
        else if(cust.sz_tax_code == null && cust.sz_vat_number != null) 
                tmp  = "P. IVA: " + cust.sz_vat_number;
        else if(cust.sz_tax_code != null && cust.sz_vat_number == null) 
                tmp  = "C.F.: " +cust.sz_tax_code;
        else 
            tmp  = "P. IVA: " + cust.sz_vat_number  + " - C.F.: " +cust.sz_tax_code; 

        invoice_cust[3] = new String(tmp);            

        // Codice loyalty, altrimenti id del customer
        if(cust.loyalty != null)
        {
            // Takes the code of the first loyalty entry when the array is present.
            invoice_cust[4] = new String(cust.loyalty[0].sz_code);                
        } else if(cust.n0_id != 0){  
            String id = Integer.toString(cust.n0_id);                
            invoice_cust[4] = new String(id); 
        }
        invoice_cust[5] = new String("");
        return invoice_cust;
        
    }
    
    /**
     * Picks the printable layout class from the retail name configured for the invoice's company
     * and logo, passing the file name, invoice number, store heading, customer lines and
     * transaction data. Three retail names use InvoiceA4 with the queried logo and one uses
     * InvoiceLandscape. Any other name uses InvoiceFixedLayout when invlayout is given, or
     * InvoiceA4 with elvislogo.png. Needs Cust already loaded. Failures are logged and rethrown
     * unchecked, which ends the constructor.
     */
    public void buildInvoice(Rdb_log_invoice inv, String fname, String date, InvoiceLayout[] invlayout, int defFontSize, boolean nacc,String ncRefInvoiceInfo)
    {
        int n=inv.n0_invoice;
        String invoicelogosql = "SELECT sz_logo_to_print FROM system.invoice_layout WHERE n0_company_id = "+inv.n0_company_id+ " AND n0_logo_id = "+inv.n0_logo_id;
        String invoiceretailsql = "SELECT sz_retail_name FROM system.invoice_layout WHERE n0_company_id = "+inv.n0_company_id+ " AND n0_logo_id = "+inv.n0_logo_id;
        String logoname=null, retailname=null;
        BaseElvis.logger.finest("QRY:"+invoicelogosql);
        logoname = SendYB.execute(1002, invoicelogosql, ws);                
        BaseElvis.logger.finest("RES:"+logoname);
        BaseElvis.logger.finest("QRY:"+invoiceretailsql);
        retailname = SendYB.execute(1002, invoiceretailsql, ws);                
        BaseElvis.logger.finest("RES:"+retailname);
        try {
            
            // The retail name is matched against the whole reply text, case-sensitively.
            switch (retailname) {
                case "Rinascente":
                    new InvoiceA4(fname, n, getInvHeaders(inv.n0_store_id), getCustInfo(Cust), inv.n0_terminal_no, inv.n0_store_id, inv.n0_xact_no, date, Cust, logoname,null);
                    break;
                case "TheBoss":
                    new InvoiceA4(fname, n, getInvHeaders(inv.n0_store_id), getCustInfo(Cust), inv.n0_terminal_no, inv.n0_store_id, inv.n0_xact_no, date, Cust, logoname,null);
                    break;
                case "Cidac":
                    new InvoiceLandscape(fname, n, getInvHeaders(inv.n0_store_id), getCustInfo(Cust), inv.n0_terminal_no, inv.n0_store_id, inv.n0_xact_no, date, Cust,null);
                    break;
                case "Sogegross":
                    new InvoiceA4(fname, n, getInvHeaders(inv.n0_store_id), getCustInfo(Cust), inv.n0_terminal_no, inv.n0_store_id, inv.n0_xact_no, date, Cust, logoname,null);
                    break;
                default:
                    if(invlayout != null)
                    {
                        new InvoiceFixedLayout(fname, n, Cust, getCustInfo(Cust), inv.n0_terminal_no, inv.n0_store_id, inv.n0_xact_no,date,invlayout,defFontSize,nacc, ncRefInvoiceInfo,ws);
                    }else
                        new InvoiceA4(fname, n, getInvHeaders(inv.n0_store_id), getCustInfo(Cust), inv.n0_terminal_no, inv.n0_store_id, inv.n0_xact_no, date, Cust, "elvislogo.png",null);
                    break;
            }
        } catch (Exception e) {
            BaseElvis.logger.logException(e);
            throw new RuntimeException(e);
        }
    }
    
    // Formatta cents in euro
    private String fmtCurrency( int n ) {
        // n is in hundredths: 1234 gives 12,34 and -1234 gives -12,34, since Math.abs leaves the
        // minus sign only on the euro part.
        int euro  = n/100;
        int cents = n % 100;
        return String.format("%d,%02d", euro, Math.abs(cents));
    }

}
