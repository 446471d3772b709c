/*
 * Builds an invoice PDF for one till transaction, identified by terminal, transaction number and
 * calendar day, and then records the file name against that transaction. The constructor pulls VAT
 * rows, one line per article code and grouped payments as JSON through SendYB and Gson, applies
 * each article's discounts and derives net prices, fills the vatTable map, and then calls
 * createPdf. createPdf lays out item rows 23 to a page and repeats the customer header on every
 * page; the last page also gets payments, the VAT summary and the totals before the file is saved
 * and the invoice row is updated. vatTable must be filled before createPdf runs, because item rows
 * look up their identifier in it, and PrintVatTable must run before the totals loop, because it
 * fills printVatArray. Amounts are integer hundredths formatted by fmtCurrency and right-aligned
 * by moving x 4 units left for each extra character.
 */
package invoice;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.SendYB;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import jwebsocket.ParmVal;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import drarevio.ElvisPdf;
import drarevio.PdfException;

public class InvoiceLandscape
{

    /**
     * Invoice number printed in every page header and written into rdb_log_invoice after the save.
     */
    int number;
    Date invoiceDate;
    String logo;
    String header;
    String[] customerData;
    /**
     * One entry per distinct article code, with summed quantity and discounted price; createPdf
     * walks it in order, 23 to a page.
     */
    InvoiceItem[] items;
    /**
     * Raw VAT rows in sequence order; getVatFromVatTable scans it by tax code.
     */
    InvoiceVat[] vatArray;
    InvoicePayment[] payments;
    int total;
    int xact;
    /**
     * store, term and xact, together with date, select the rdb_log_invoice row that
     * updateObteVanInvoice updates.
     */
    int store;
    int term;
    /**
     * Caller's timestamp text, cut to its day in every query and printed unchanged in the header.
     */
    String date;
    BaseElvis gWs;
    /**
     * Scratch string: the formatted value whose length chooses the x offset for right alignment.
     */
    String position;
    /**
     * Filled by PrintVatTable in sorted key order and then read by the totals loop in createPdf.
     */
    InvoiceVat[] printVatArray;
    /**
     * Keyed by tax code as a decimal string, with one VatTable per distinct code; updateVatTable
     * fills it and getRtVatIdefier and PrintVatTable read it.
     */
    public HashMap< String, VatTable > vatTable = new HashMap<>();

    /**
     * Runs every query and builds the PDF at once. A PdfException from createPdf is logged and
     * swallowed, while other exceptions, such as an IOException from saving, propagate to the
     * caller.
     */
    public InvoiceLandscape( String filename, int number, String heading, String[] cust, int client, int store, int xact, String dt, Customer customer, BaseElvis ws ) throws Exception
    {
        InvoiceVat[] vatArray = null;
        InvoiceItem[] itemArray = null;
        this.gWs = ws;

        // Rows come back in n0_sequence_no order, so updateVatTable meets the tax codes in that
        // order, and the identifier letters follow it.
        String vatQuery = "SELECT * FROM rdb_log_vat" +
                " WHERE n0_terminal_no=" + client + " AND n0_xact_no=" + xact + " AND " + "date_trunc('day', dt_time_stamp) = date_trunc('day', '" + sqlEscape( dt ) + "'::timestamp)" +
                " ORDER BY n0_sequence_no";
        String result = SendYB.execute( 1008, vatQuery, null );
        BaseElvis.logger.info( "RES:" + result );
        if ( BaseElvis.isQueryResultOk( result ) )
        {
            vatArray = BaseElvis.gson.fromJson( result, InvoiceVat[].class );
        }

        // DISTINCT ON keeps one row per article code, but the quantity subquery sums n0_quantity
        // over every row with that code, so one printed line stands for all of them. vat is
        // n0_tax_rate/100 when positive, else 0, and unit comes from the barcode price entry with
        // the latest dt_available_from.
        String itmQuery = "SELECT  DISTINCT ON(li.sz_item_ref_no) li.n0_item_id AS id," +
                "li.sz_item_ref_no AS code," +
                "li.sz_description AS description," +
                "li.n0_tax_code AS tax_code, " +
                "(SELECT SUM(i.n0_quantity)     FROM rdb_log_item AS i    WHERE i.n0_terminal_no="  + client + " AND i.n0_tax_code <> 0  " +
                "    AND i.n0_label_type <> " + 9 +
                "    AND i.n0_xact_no=" + xact + " AND " + "date_trunc('day', i.dt_time_stamp) = date_trunc('day', '" + sqlEscape( dt ) + "'::timestamp)" +
                "    AND i.sz_item_ref_no = li.sz_item_ref_no " +
                "    GROUP BY i.sz_item_ref_no " +
                ") AS quantity," +
                " (CASE WHEN li.n0_tax_rate > 0 THEN li.n0_tax_rate/100 ELSE 0 END) AS vat," +
                "li.n2_amount_price AS price , " +
                " (SELECT pu.sz_unit FROM elvispos.barcode_price_unit as pu WHERE pu.n0_id = (SELECT b.n0_unit_type FROM elvispos.barcode_price_new AS b WHERE li.sz_item_ref_no = b.sz_barcode ORDER BY b.dt_available_from DESC LIMIT 1 ) ) AS unit ," +   
                " 'CODICE ARTICOLO' AS codetype " +
                " FROM rdb_log_item AS li " +
                " WHERE li.n0_terminal_no="  + client + " AND li.n0_tax_code <> 0  " +
                " AND li.n0_label_type <> " + 9 +
                " AND li.n0_xact_no=" + xact + " AND " + "date_trunc('day', li.dt_time_stamp) = date_trunc('day', '" + sqlEscape( dt ) + "'::timestamp)" +
                " ORDER BY li.sz_item_ref_no"; 

        BaseElvis.logger.info( "QRY:" + itmQuery );
        result = SendYB.execute( 1008, itmQuery, null );
        BaseElvis.logger.info( "RES:" + result );
        if ( BaseElvis.isQueryResultOk( result ) )
        {
            // Parsed only when the result is OK; otherwise itemArray stays null and is stored as
            // items.
            itemArray = BaseElvis.gson.fromJson( result, InvoiceItem[].class );
            
                // Each item runs an extra discount query covering every row of its article code,
                // so the discounts of all merged rows reach the printed line.
                if(itemArray != null){
                           for ( InvoiceItem ii : itemArray) {
                               //ora applico sui precedenti codici articolo l'eventuale sconto da rdb_log_discount. 
                               String discQry = "SELECT n2_perc_off_amount AS percoff,n2_allowance AS allowance " +
                                       "FROM rdb_log_discount " +
                                       "WHERE n0_terminal_no=" + client +
                                       " AND n0_xact_no=" + xact +  
                                       " AND date_trunc('day', dt_time_stamp)= date_trunc('day', '" + sqlEscape( dt ) + "'::timestamp)" +
                                       " AND n0_item_id_from IN (SELECT o.n0_item_id FROM rdb_log_item AS o WHERE o.n0_terminal_no=" + client +
                                       " AND o.n0_tax_code <> 0 AND o.n0_label_type <> " + 9 +
                                       " AND o.n0_xact_no=" + xact +
                                       " AND date_trunc('day', o.dt_time_stamp) = date_trunc('day', '" + sqlEscape( dt ) + "'::timestamp)" +
                                       " AND o.sz_item_ref_no = '" + sqlEscape( "" + ii.code ) + "')";
                                BaseElvis.logger.finest( "QRY:" + discQry );
                                result = SendYB.execute( 1008, discQry, null );
                                BaseElvis.logger.finest( "RES:" + result );
                                if ( BaseElvis.isQueryResultOk( result ) )
                                {
                                    InvoiceItemDisc[] discArray = BaseElvis.gson.fromJson( result, InvoiceItemDisc[].class );
                                    for (InvoiceItemDisc iid : discArray) {
                                        // Each discount row takes both its allowance and its
                                        // percoff away from ii.price in place, so every later use
                                        // of price, here and in createPdf, sees the reduced value.
                                        ii.price -= iid.allowance + iid.percoff;
                                    }
                                }
                               // Removes VAT from the price: with price 1220 and vat 22, 1220 *
                               // 100 / 122 = 1000.
                               float fQxp =ii.price * 100f / (100f + ii.vat);
                                // Continuing the example with quantity 4 gives 250. A zero
                                // quantity divides to infinity, which Math.round(float) turns into
                                // Integer.MAX_VALUE.
                                float fNetprice = fQxp / ii.quantity;
                               ii.QxP = Math.round( fQxp );
                               ii.netprice = Math.round( fNetprice );
                               BaseElvis.logger.info("QxP : "+ii.QxP);
                               BaseElvis.logger.info("NETPRICE :"+ii.netprice);
                           }
                        
                    }
        }
        
      
        /* QUERY PAGAMENTI */
        String paymentQuery = "SELECT  SUM(rdblt.n2_amount) AS amount," +
                "  (SELECT sz_tender_identifier FROM public.tender WHERE n0_tender_id_to_log = rdblt.n0_tender_no LIMIT 1) as tendertype," +
                " CASE WHEN (rdblt.sz_tender_type IN ('CASH','CCARD','E_PAYMENT' ) ) THEN 'CON' ELSE 'CRED' END AS paymentcode " +
                " FROM public.rdb_log_tender as rdblt" +
                " WHERE " +
                " rdblt.n0_terminal_no=" + client + " AND rdblt.n0_xact_no=" + xact + " AND " + "date_trunc('day', rdblt.dt_time_stamp) = date_trunc('day', '" + sqlEscape( dt ) + "'::timestamp)" +
                " GROUP BY rdblt.sz_tender_type,rdblt.n0_tender_no";
        BaseElvis.logger.info( "QRY:" + paymentQuery );

        // Payments are summed per tender type and tender number; paymentcode is CON for CASH,
        // CCARD and E_PAYMENT and CRED otherwise, and createPdf aligns it by its length.
        result = SendYB.execute( 1008, paymentQuery, null );
        BaseElvis.logger.info( "RES:" + result );
        if ( BaseElvis.isQueryResultOk( result ) )
        {
            // Left null when the result is not OK.
            payments = BaseElvis.gson.fromJson( result, InvoicePayment[].class );
        }


        this.number = number;
        // Set to the moment the object is built, not to the transaction day held in date.
        this.invoiceDate = new Date();
        this.logo = "/usr/share/elvispos/elvisdc/elvispos/invoicelogo.png";
        this.header = heading;
        this.customerData = cust;
        this.items = itemArray;
        this.vatArray = vatArray;
        this.xact = xact;
        this.date = dt;
        this.store = store;
        this.term = client;
        try
        {
            // Each VAT row is passed on in query order; a repeated tax code keeps the entry made
            // by its first row.
            for ( InvoiceVat va : vatArray )
            {
                updateVatTable( va, customer );
            }
        
            BaseElvis.logger.info(" INIZIO CREAZIONE FATTURA PDF");
            // Needs items, payments, vatArray and vatTable, all set above.
            createPdf( filename, customer );
            BaseElvis.logger.info(" FINE CREAZIONE FATTURA PDF");

        }
        catch (PdfException e)
        {
            // The log line after this catch still runs when the PDF failed.
            BaseElvis.logger.warning( "ERRORE PDF !!!!" + e.getMessage() );
        }
        BaseElvis.logger.info( "Fattura salvata nel file " + filename );

    }

    /**
     * Turns hundredths into euro text: -1234 becomes negative, n = 1234, euro 12, cents 34, giving
     * "-12,34".
     */
    private String fmtCurrency( int n )
    {
        boolean negative = n < 0;
        if ( negative )
            n = -n;
        int euro = n / 100;
        int cents = n % 100;
        // %02d pads cents, so 5 gives "0,05", length 4, the shortest string any alignment branch
        // handles.
        return String.format( "%s%d,%02d", negative ? "-" : "", euro, cents );
    }

    // doubles single quotes so the value can be embedded in an SQL string literal
    private static String sqlEscape( String s )
    {
        // Example: l'ora becomes l''ora; null is passed through as null.
        return s == null ? null : s.replace( "'", "''" );
    }

    /**
     * Writes all pages into one ElvisPdf, saves it under pdfname for store, and then records
     * number and pdfname against the transaction.
     */
    public void createPdf( String pdfname, Customer customer ) throws PdfException, IOException
    {
        SimpleDateFormat fmt1 = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat fmt2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat fmt3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ElvisPdf fattura = null;
        int counter = 0;
        // remaining_items counts rows not yet placed; colli adds up item quantities across all
        // pages for the footer.
        int remaining_items = items.length,colli = 0;
        BaseElvis.logger.info("NUMBER" + number);
        
        BaseElvis.logger.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        fattura = new ElvisPdf(9);
        BaseElvis.logger.info("**********************");
        // The first page is opened before the loop; each full page opens the next one at its end.
        fattura.pdfNewPage();
        BaseElvis.logger.info("++++++++++++++++++++++++++++");
      
        // Paging trace for 50 items: rows 0-22 on page 1 leave 27, rows 23-45 on page 2 leave 4,
        // and rows 46-49 go on the final page with the summaries.
        do{       
         // Only more than 23 remaining rows counts as a full page; exactly 23 are printed by the
         // final-page branch, so the summaries share that page.
         if (remaining_items > 23  ){ // se la pagina è piena passo ad una nuova pagina
           
           BaseElvis.logger.info("SONO DENTRO ALL CREAZIONE FATTURA PDF CIDAC NON FINAL PAGE ");
           // stampa il cliente 
           float xitem = 57;
           // Rows start at y 409 and drop 10 each, so the 23rd row sits at 189.
           float yitem = 409;
           fattura.setFont(2);
           fattura.setFontSize(7.15f);   
           BaseElvis.logger.info(" INIZIO STAMPA DATI CUSTOMER FATTURA NON FINAL PAGE ");
           // The header, including the current page number, is printed again on every page.
           printInvoiceCustomerInfo(fattura,customer);
           BaseElvis.logger.info(" FINE STAMPA DATI CUSTOMER FATTURA NON FINAL PAGE ");
          
           BaseElvis.logger.info(" INIZIO CICLO DI STAMPA ARTICOLI FATTURA NON FINAL PAGE ");
           // counter carries over between pages, so each full page continues where the last one
           // ended.
           for (int z = 0 ; z < 23 ; z++ ){
              position = "";
              fattura.txtAt(xitem, yitem,""+items[counter].code);
              fattura.txtAt(xitem + 56, yitem,items[counter].description);
              if(items[counter].unit != null){
                fattura.txtAt(xitem + 255, yitem,items[counter].unit);
              }
              fattura.txtAt(xitem + 326, yitem,""+items[counter].quantity);
              // The gross amount is price times quantity, right-aligned: 750 gives "7,50" at
              // x+362, and 12345 gives "123,45" at x+354.
              position = fmtCurrency(items[counter].price*items[counter].quantity);
              if(position.length() == 4 ){
                 fattura.txtAt(xitem + 362, yitem,fmtCurrency(items[counter].price*items[counter].quantity));
              }
              else if(position.length() == 5 ){
                   fattura.txtAt(xitem + 358, yitem,fmtCurrency(items[counter].price*items[counter].quantity)); 
              }
              else if(position.length() == 6 ){
                    fattura.txtAt(xitem + 354, yitem,fmtCurrency(items[counter].price*items[counter].quantity)); 
              } 
              fattura.txtAt(xitem + 433, yitem,fmtCurrency(items[counter].discount));
              position = fmtCurrency(items[counter].price - items[counter].discount);
              if(position.length() == 4 ){
                fattura.txtAt(xitem + 492, yitem,fmtCurrency(items[counter].price - items[counter].discount));
              }
              else if(position.length() == 5 ){
                fattura.txtAt(xitem + 488, yitem,fmtCurrency(items[counter].price - items[counter].discount));
              }
              else if(position.length() == 6 ){
                 fattura.txtAt(xitem + 484, yitem,fmtCurrency(items[counter].price - items[counter].discount));
              } 
              // The tax code must already be a key in vatTable, which the constructor's
              // updateVatTable loop makes sure of for codes present in vatArray.
              fattura.txtAt(xitem + 524, yitem,getRtVatIdefier(items[counter].tax_code));
              fattura.txtAt(xitem + 575, yitem,""+items[counter].vat);
              // The net-of-VAT column is worked out again from price and vat, in the same way the
              // constructor computes QxP.
              position = fmtCurrency(Math.round(items[counter].price * 100f / (100f + items[counter].vat)));
              if(position.length() == 4 ){
                 fattura.txtAt(xitem + 633, yitem,fmtCurrency(Math.round(items[counter].price * 100f / (100f + items[counter].vat)))); 
              }
              else if(position.length() == 5 ){
                 fattura.txtAt(xitem + 629, yitem,fmtCurrency(Math.round(items[counter].price * 100f / (100f + items[counter].vat)))); 
               }
              else if(position.length() == 6 ){
                 fattura.txtAt(xitem + 625, yitem,fmtCurrency(Math.round(items[counter].price * 100f / (100f + items[counter].vat)))); 
               } 
             yitem = yitem - 10;     
             // Quantities are summed so the footer can print the total piece count.
             colli = colli + items[counter].quantity ;    
             counter = counter + 1;
          }
          BaseElvis.logger.info(" FINE CICLO DI STAMPA ARTICOLI FATTURA NON FINAL PAGE ");
          
          // Because a page is opened after every full page, the final branch always starts on a
          // fresh page.
          fattura.pdfNewPage();
          // Only a full page's 23 rows are taken off; the final branch clears the counter once the
          // last rows are done.
          remaining_items = remaining_items - 23;
        }
        else {
         // qui vuol dire che sono nell'utlima pagina pagina
         float xitem = 57;
         float yitem = 409;    
         fattura.setFont(2);
         fattura.setFontSize(7.15f);
         
         BaseElvis.logger.info(" INIZIO STAMPA DATI CUSTOMER FATTURA FINAL PAGE ");
         printInvoiceCustomerInfo(fattura,customer);
         BaseElvis.logger.info(" FINE STAMPA DATI CUSTOMER FATTURA  FINAL PAGE ");
         
         BaseElvis.logger.info(" INIZIO CICLO DI STAMPA ARTICOLI FATTURA  FINAL PAGE ");
         
                 
         // Starts from counter so no row printed on an earlier page is repeated.
         for(int y = counter ; y < items.length ; y++){
            position = "";
            fattura.txtAt(xitem, yitem,""+items[y].code);
            fattura.txtAt(xitem + 56, yitem,items[y].description);
            if(items[y].unit != null){
               fattura.txtAt(xitem + 255, yitem,items[y].unit);
            }
            fattura.txtAt(xitem + 326, yitem,""+items[y].quantity);
            position = fmtCurrency(items[y].price*items[y].quantity);
            if(position.length() == 4 ){
                 fattura.txtAt(xitem + 362, yitem,fmtCurrency(items[y].price*items[y].quantity));
            }
            else if(position.length() == 5 ){
                fattura.txtAt(xitem + 358, yitem,fmtCurrency(items[y].price*items[y].quantity)); 
            }
            else if(position.length() == 6 ){
                 fattura.txtAt(xitem + 354, yitem,fmtCurrency(items[y].price*items[y].quantity)); 
            } 
            fattura.txtAt(xitem + 433, yitem,fmtCurrency(items[y].discount));
            position = fmtCurrency(items[y].price - items[y].discount);
            if(position.length() == 4 ){
               fattura.txtAt(xitem + 492, yitem,fmtCurrency(items[y].price - items[y].discount)); 
            }
            else if(position.length() == 5 ){
                    fattura.txtAt(xitem + 488, yitem,fmtCurrency(items[y].price - items[y].discount)); 
            }
            else if(position.length() == 6 ){
                    fattura.txtAt(xitem + 484, yitem,fmtCurrency(items[y].price - items[y].discount)); 
            } 
            fattura.txtAt(xitem + 524, yitem,getRtVatIdefier(items[y].tax_code));
            fattura.txtAt(xitem + 575, yitem,""+items[y].vat);
            position = fmtCurrency(Math.round(items[y].price * 100f / (100f + items[y].vat)));
            if(position.length() == 4 ){
              fattura.txtAt(xitem + 633, yitem,fmtCurrency(Math.round(items[y].price * 100f / (100f + items[y].vat)))); 
            }
            else if(position.length() == 5 ){
               fattura.txtAt(xitem + 629, yitem,fmtCurrency(Math.round(items[y].price * 100f / (100f + items[y].vat)))); 
            }
            else if(position.length() == 6 ){
              fattura.txtAt(xitem + 625, yitem,fmtCurrency(Math.round(items[y].price * 100f / (100f + items[y].vat)))); 
            } 
            yitem = yitem - 10;     
            colli = colli + items[y].quantity ;           
        }
        BaseElvis.logger.info(" FINE CICLO DI STAMPA ARTICOLI FATTURA  FINAL PAGE ");
       
        // The payment summary begins at the y just below the last item row.
        fattura.txtAt(113, yitem, "RIEPILOGO FORME DI PAGAMENTO");
        yitem = yitem - 10;   
        for(InvoicePayment p: payments)
        {
           position = "";
           position = p.paymentcode;
            // A four-letter code (CRED) goes at 91 and the three-letter CON at 95, so both end at
            // about the same x.
            if(position.length() == 4 ){
              fattura.txtAt(91 , yitem , p.paymentcode); 
            }
            else {
                 fattura.txtAt(95 , yitem , p.paymentcode); 
            }
           fattura.txtAt(113 , yitem , p.tendertype);
           position = fmtCurrency(p.amount);
           if(position.length() == 4 ){
             // Payment amounts use the same right-aligned column as the discounted price of the
             // item rows.
             fattura.txtAt(xitem + 492, yitem,fmtCurrency(p.amount)); 
           }
           else if(position.length() == 5 ){
             fattura.txtAt(xitem + 488, yitem,fmtCurrency(p.amount)); 
           }
           else if(position.length() == 6 ){
             fattura.txtAt(xitem + 484, yitem,fmtCurrency(p.amount)); 
           } 
           yitem = yitem - 10;  
          
        }
        
        // Three footer lines sit 2, 12 and 22 units below the last payment row.
        fattura.txtAt(113 , yitem - 2 , "Contributo ambientale CONAI assolto ove");
        fattura.txtAt(113 , yitem - 12 , "dovuto(Per imballaggi)"); 
        fattura.txtAt(113 , yitem - 22 , "Copia di cortesia non valida ai fini fiscali");
        
        BaseElvis.logger.info(" INIZIO CICLO DI STAMPA CASTELLETTO IVA");
        // Must come before the totals loop below, because it allocates and fills printVatArray.
        PrintVatTable(fattura,customer);
        BaseElvis.logger.info(" FINE CICLO DI STAMPA CASTELLETTO IVA");
        // The totals block moves to a fixed spot near the bottom right, whatever the number of
        // rows printed.
        xitem = 533;
        yitem = 114;
        int invoiceTotal = 0;
        int invoiceImponibile = 0;
        int invoiceIva = 0;
       
        BaseElvis.logger.info(" INIZIO CICLO DI STAMPA DETTAGLI IMPONIBILI IVA E TOTALE  FINAL PAGE ");
        // A code with no matching VAT row stays
        // null.
        for(InvoiceVat i : printVatArray)
        {      
          position = "";  
          BaseElvis.logger.info("IMPONIBILE TOT : " + invoiceImponibile + " IVA TOT : " + invoiceIva + " TOALE : " + invoiceTotal );
          // Taxable part = sold minus VAT: sold 12200 and VAT 2200 give "100,00", length 6,
          // printed at xitem - 8 = 525.
          position = fmtCurrency(i.n2_sold_amount - i.n2_vat_amount);
          
          if(position.length() == 4 ){
              fattura.txtAt(xitem , yitem , fmtCurrency(i.n2_sold_amount - i.n2_vat_amount)); 
          }
          else if(position.length() == 5 ){
                fattura.txtAt(xitem - 4 , yitem , fmtCurrency(i.n2_sold_amount - i.n2_vat_amount)); 
          }
          else if(position.length() == 6 ){
                fattura.txtAt(xitem - 8 , yitem , fmtCurrency(i.n2_sold_amount - i.n2_vat_amount)); 
          } 
          else if(position.length() > 6 ){
                // For longer strings the offset follows the same 4-per-character rule: length 7
                // gives xitem + 16 - 28 = xitem - 12.
                fattura.txtAt(xitem + 16 - 4 * position.length() , yitem , fmtCurrency(i.n2_sold_amount - i.n2_vat_amount)); 
          } 
          
          position = fmtCurrency(i.n2_vat_amount);
          if(position.length() == 4 ){
              fattura.txtAt(xitem + 75 , yitem , fmtCurrency(i.n2_vat_amount)); 
          }
          else if(position.length() == 5 ){
                fattura.txtAt(xitem + 71 , yitem , fmtCurrency(i.n2_vat_amount)); 
          }
          else if(position.length() == 6 ){
                fattura.txtAt(xitem + 67 , yitem , fmtCurrency(i.n2_vat_amount)); 
          } 
          else if(position.length() > 6 ){
                fattura.txtAt(xitem + 91 - 4 * position.length() , yitem , fmtCurrency(i.n2_vat_amount)); 
          } 
          
          position = fmtCurrency(i.n2_sold_amount);
         
          if(position.length() == 4 ){
              fattura.txtAt(xitem + 155 , yitem , fmtCurrency(i.n2_sold_amount)); 
          }
          else if(position.length() == 5 ){
              fattura.txtAt(xitem + 151 , yitem , fmtCurrency(i.n2_sold_amount));  
          }
          else if(position.length() == 6 ){
              fattura.txtAt(xitem + 147 , yitem , fmtCurrency(i.n2_sold_amount));  
          } 
          else if(position.length() > 6 ){
              fattura.txtAt(xitem + 171 - 4 * position.length() , yitem , fmtCurrency(i.n2_sold_amount));  
          } 
         
          // The running sums feed the document totals printed at y 25 below.
          invoiceTotal = invoiceTotal + i.n2_sold_amount;
          invoiceImponibile = invoiceImponibile + (i.n2_sold_amount - i.n2_vat_amount);
          invoiceIva = invoiceIva + i.n2_vat_amount ;          
          yitem = yitem - 10;     
          BaseElvis.logger.info("IMPONIBILE TOT : " + invoiceImponibile + " IVA TOT : " + invoiceIva + " TOALE : " + invoiceTotal );
        }
        BaseElvis.logger.info(" FINE CICLO DI STAMPA DETTAGLI IMPONIBILI IVA E TOTALE IMPONIBILE TOT : " + invoiceImponibile + " IVA TOT : " + invoiceIva + " TOALE : " + invoiceTotal );
        /*****questa parte va aggiunta solo COLLI,EURO,IMPONIBIME TOTALE E TOTALE DOCUMENTO *******/
      
        position = ""+colli;
        // The piece count is right-aligned by its number of digits, for 1 to 3 digits.
        if(position.length() == 1 ){
             fattura.txtAt(430, 25,""+colli);
        }
        else if(position.length() == 2){
                fattura.txtAt(426, 25,""+colli); 
        }
        else if(position.length() == 3){
                fattura.txtAt(422, 25,""+colli); 
        }
        fattura.txtAt(484, 25,"Euro");
        position = fmtCurrency(invoiceImponibile);
        if(position.length() == 4 ){
             // Taxable, VAT and grand totals use the same x rules as the summary rows above, on
             // the fixed line y 25.
             fattura.txtAt(xitem , 25,fmtCurrency(invoiceImponibile)); 
        }
        else if(position.length() == 5){
                fattura.txtAt(xitem - 4, 25,fmtCurrency(invoiceImponibile)); 
        }
        else if(position.length() == 6){
                fattura.txtAt(xitem - 8, 25,fmtCurrency(invoiceImponibile)); 
        }
        else if(position.length() > 6){
                fattura.txtAt(xitem + 16 - 4 * position.length(), 25,fmtCurrency(invoiceImponibile)); 
        }
         position = fmtCurrency(invoiceIva);
         if(position.length() == 4 ){
             fattura.txtAt(xitem + 75, 25,fmtCurrency(invoiceIva));
         }
         else if(position.length() == 5){
                fattura.txtAt(xitem + 71, 25,fmtCurrency(invoiceIva));  
         }
         else if(position.length() == 6){
                fattura.txtAt(xitem + 67, 25,fmtCurrency(invoiceIva));  
         }
         else if(position.length() > 6){
                fattura.txtAt(xitem + 91 - 4 * position.length(), 25,fmtCurrency(invoiceIva));  
         }
         position = fmtCurrency(invoiceTotal);
         if(position.length() == 4 ){
               fattura.txtAt(xitem + 155, 25,fmtCurrency(invoiceTotal));
            }
         else if(position.length() == 5){
                fattura.txtAt(xitem + 151, 25,fmtCurrency(invoiceTotal)); 
         }
         else if(position.length() == 6){
                fattura.txtAt(xitem + 147, 25,fmtCurrency(invoiceTotal)); 
         }
         else if(position.length() > 6){
                fattura.txtAt(xitem + 171 - 4 * position.length(), 25,fmtCurrency(invoiceTotal)); 
         }

        // Clearing the counter ends the do-while after the final page.
        remaining_items = 0 ;
      } 
     } while(remaining_items > 0 );
    
      

        BaseElvis.logger.info("INIZIO SALVATAGGIO PDF");
        // If save throws, the exception propagates and the database update below does not run.
        fattura.save(pdfname,store); 
        updateObteVanInvoice(pdfname,number,xact,date,store,term);
        BaseElvis.logger.info("TERMINATO SALVATAGGIO PDF");
        BaseElvis.logger.info("DEVO INVIARE ANCORA EMAIL MANCA ");

    }

    /**
     * Stores the invoice number and file name on the rdb_log_invoice row matching store, terminal,
     * transaction and day; the result is only logged.
     */
    public void updateObteVanInvoice(String filename , int number, int xact, String date, int store, int term) {
        String updatequery =    "UPDATE public.rdb_log_invoice SET n0_invoice = " + number + "," +
                                                "sz_filename = '" + sqlEscape( filename ) + "' WHERE " +
                                                " n0_store_id = " + store + " AND " +
                                                " n0_terminal_no = " + term + " AND " +
                                                " n0_xact_no = " + xact + " AND " +
                                                " date_trunc('day', dt_time_stamp) = date_trunc('day', '" + sqlEscape( date ) + "'::timestamp)";
        BaseElvis.logger.info("QRY:" + updatequery);
        String result = SendYB.execute( 1001, updatequery, null );
        BaseElvis.logger.info("RES:" + result);
        if ( BaseElvis.isQueryResultOk( result ) ) {
            BaseElvis.logger.info("UPDATE ANDATO A BUON FINE ");
        }
    }

   

    /**
     * Sends the file name as a PDF_VIEWER_OPEN message to GUI over gWs's JSON factory.
     */
    private void printInvoice(String fname)
    {
        JsonObjectNodeBuilder parm = gWs.jsonFactory.BuildParms( new ParmVal( "Filename", fname ) );
        gWs.jsonFactory.sendJson( "GUI", "PDF_VIEWER_OPEN", parm, null, null, 0, gWs );

    }

    private void printInvoiceCustomerInfo(ElvisPdf fattura,Customer customer) {
      //qui stampo i dati del cliente
        try {
            
            // Customer type 2 prints the company name; a last name containing ".." prints only the
            // first name; any other customer prints first and last name.
            if ( customer.n0_customer_type_id == 2 )
            {
                fattura.txtAt(34,535,customer.sz_company_name);
            } 
            else if ( customer.sz_last_name.contains( ".." ) )
            {
                fattura.txtAt(34,535,customer.sz_first_name);
            }
            else
            {
                fattura.txtAt(34,535,customer.sz_first_name + " " + customer.sz_last_name);
            }
            
            // -1 means no delivery address was found, and the address lines are left out.
            int deliveryId = BaseElvis.getDeliveryId( customer.addresses );
            if ( deliveryId != -1 )
            {
                fattura.txtAt(34,518,customer.addresses[deliveryId].sz_route);
                fattura.txtAt(253,518,customer.addresses[deliveryId].sz_area_level_2);
                fattura.txtAt(415,518,customer.addresses[deliveryId].sz_postal_code);
                fattura.txtAt(453,518,customer.addresses[deliveryId].sz_area_level_3);
            }
            // When loyalty data exists, its first code is shown; otherwise the numeric customer id
            // is shown.
            if ( customer.loyalty != null )
            {
                fattura.txtAt(524,534,customer.loyalty[ 0 ].sz_code);
            }
            else
            {
                fattura.txtAt(524,534,"" + customer.n0_id);
            }
            fattura.txtAt(520,513,""+term);
            fattura.txtAt(547,513,""+xact);
            fattura.txtAt(612,534,""+number);
            // Shows the current page number, which changes as createPdf opens new pages.
            fattura.txtAt(702,534,""+fattura.getPageNumber());
            fattura.txtAt(619,515,date);
            fattura.txtAt(34,495,customer.sz_vat_number);
            fattura.txtAt(106,495,customer.sz_tax_code);
            // The same name rules print the name a second time at y 477, with the address again
            // below it at 460.
            if ( customer.n0_customer_type_id == 2 )
            {
                fattura.txtAt(34,477,customer.sz_company_name);
            } 
            else if ( customer.sz_last_name.contains( ".." ) )
            {
                fattura.txtAt(34,477,customer.sz_first_name);
            }
            else
            {
                fattura.txtAt(34,477,customer.sz_first_name + " " + customer.sz_last_name);
            }
            if ( deliveryId != -1 )
            {
                fattura.txtAt(34,460,customer.addresses[deliveryId].sz_route);
                fattura.txtAt(259,460,customer.addresses[deliveryId].sz_area_level_2);
                fattura.txtAt(415,460,customer.addresses[deliveryId].sz_postal_code);
                fattura.txtAt(453,460,customer.addresses[deliveryId].sz_area_level_3);
            }
            // SDI code, with a fixed prefix.
            fattura.txtAt(43,442,"CD.des."+customer.sz_sdi_code); 
        } catch (PdfException e) {
            // A PdfException stops the rest of this header block, but createPdf carries on with
            // the page.
            BaseElvis.logger.warning("ERRORE PDF CUSTOMER INFO" + e.getMessage() );
        }
    }

    /**
     * Draws heading and amount on one line so the heading ends at x 400 and the amount ends at
     * 470, measured from the cursor.
     */
    private void printTotals( ElvisPdf pdf, PDPageContentStream stream, String heading, String amount, int font ) throws PdfException
    {
        try
        {
            pdf.setFont( font );
            float hLen = pdf.textlen( heading );
            float aLen = pdf.textlen( amount );
            // Trace with hLen 50 and aLen 30: the cursor moves 350, the heading ends at 400.
            pdf.move( 400f - hLen, 0f );
            stream.showText( heading );
            // Same trace: -350 + 440 = 90, so the cursor reaches 440 and the amount ends at 470.
            pdf.move( (hLen - 400f) + (470f - aLen), 0f );
            stream.showText( amount );
            // The three x moves add up to zero, so the cursor returns to its starting x, 12 units
            // lower, ready for the next line.
            pdf.move( aLen - 470f, -12f );
        }
        catch (IOException e)
        {
            // Any IOException from the content stream is passed on as a PdfException with the same
            // message.
            throw new PdfException( e.getMessage() );
        }
    }

    /**
     * Adds an entry for a tax code the first time it is seen; later rows with the same code leave
     * the entry as it is, and their amounts are not added.
     */
    private void updateVatTable( InvoiceVat va, Customer customer )
    {
        String vIdValue = "A";
        // charValue is 65, the code of 'A'; the letters count up from it.
        int charValue = vIdValue.charAt( 0 );

        VatTable vat = vatTable.get( "" + va.n0_tax_code );
        if ( vat == null )
        {
            vat = new VatTable();
            vat.amount = va.n2_vat_amount;
            vat.vatPercentage = va.n3_vat_percentage;
            vat.taxCode = va.n0_tax_code;
            vat.taxDescription = getVatDescription( va.n0_tax_code, va.n0_company_logo_id );
            // A row with zero VAT takes the customer's sz_nature as its identifier instead of a
            // letter.
            if ( va.n2_vat_amount == 0 )
            {
                vat.taxIdentifier = customer.sz_nature;
            }
            else
            {
                // The letter is 'A' plus the number of codes already stored. Codes 1 (VAT > 0), 4
                // (VAT 0) and 2 (VAT > 0) get 'A', nature and 'C', because the zero-VAT code also
                // takes up a slot.
                vat.taxIdentifier = String.valueOf( (char) (charValue + vatTable.size()) );
            }    
            BaseElvis.logger.info( "Vat code is " + va.n0_tax_code + " Vat is " + vat.taxDescription +"vat");
        }
        
        BaseElvis.logger.info( "Vat %: " + vat.vatPercentage + " amt: " + vat.amount );
       
        // Storing a code that is already present puts back the same object, so the map only grows
        // on new codes.
        vatTable.put( "" + va.n0_tax_code, vat );
    }
    /**
     * Runs two queries: the company id for the logo, then the description for that tax code,
     * company and logo (or no logo), with one row at most.
     */
    public String getVatDescription( int taxcode,int logo )
    {
        String szcompanyquery = "SELECT n0_company_id FROM system.logos WHERE n0_logo_id = " + logo;
        BaseElvis.logger.fine( "Executing " + szcompanyquery );
        // The raw result text of the first query is pasted into the second query as the company
        // id.
        String companyresut = SendYB.execute( 1002, szcompanyquery, gWs );
        BaseElvis.logger.fine( "result: " + companyresut );

        String szQuery = "SELECT sz_default_descr FROM elvispos.vat_tax_rates WHERE n0_id = " + taxcode + " AND " +
                "(n0_company_id = " + companyresut + " AND " +
                "(n0_logo_id = " + logo + " OR " +
                "n0_logo_id IS NULL)) LIMIT 1";
        BaseElvis.logger.fine( "Executing " + szQuery );
        String q_result = SendYB.execute( 1002, szQuery, gWs );
        BaseElvis.logger.fine( "result: " + q_result );

        if ( BaseElvis.isQueryResultOk( q_result ) )
        {
            // Returns the whole result text as the description; "TBD" when the query failed.
            return q_result;
        }
        else
        {
            return "TBD";
        }

    }
    /**
     * Keys are sorted as strings, so code "10" comes before "2". Each code gets one row at x 324,
     * with its identifier and percentage.
     */
    public void PrintVatTable(ElvisPdf fattura,Customer customer) // tax codes are printed in sorted order
    {
        float x = 324,y=113;
        int z = 0;
        SortedSet keys = new TreeSet( vatTable.keySet() ); //get all tax codes in the vat map set it in a sortedset object
        // Sized by distinct codes, so the array has exactly one slot per key.
        printVatArray = new InvoiceVat[keys.size()];
        for ( Iterator ir = keys.iterator(); ir.hasNext(); )
        {
            String key = (String) ir.next();
            VatTable v = vatTable.get( key );
            printVatArray[z++] = getVatFromVatTable( v.taxCode ); //populate an additional array of vat objects sorted out for printing
            
            try
            {
                // A code whose first VAT row had a zero amount is labelled with the customer's
                // nature instead of its identifier.
                if ( v.amount == 0 )
                {
                    fattura.txtAt(x,y,customer.sz_nature);
                    
                }
                else
                {
                    fattura.txtAt(x,y,v.taxIdentifier);
                    
                }
                // The stored percentage is divided by 100 before being printed after "IVA".
                fattura.txtAt(x + 29,y,"IVA " + v.vatPercentage / 100 + "%");
                // Summary rows are 11 units apart, going down from y 113.
                y = y-11;
            }
            catch (PdfException e)
            {
               // A failed row is logged and the loop moves on to the next code.
               BaseElvis.logger.logException( e );
            }
            
        }
        
    }

    /**
     * Linear scan of the raw VAT rows that returns the first one with the code, or null when none
     * matches.
     */
    private InvoiceVat getVatFromVatTable( int taxCode )
    {
        for ( int i = 0; i < vatArray.length; i++ )
        {
            if ( vatArray[i].n0_tax_code == taxCode )
            {
                return vatArray[i];
            }
        }
        return null;
    }

    /**
     * Returns the identifier (letter or nature) that updateVatTable gave to the code; the code
     * must already be a key in vatTable.
     */
    public String getRtVatIdefier( int n0_tax_code )
    {
        String vatId = "" + n0_tax_code;
        VatTable v = vatTable.get( vatId );
        return v.taxIdentifier;
    }
}
