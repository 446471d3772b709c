/*
 * Builds a paginated PDF invoice or credit note for one till transaction and saves it per store.
 * The constructor reads the transaction's VAT rows, item rows, per-item discounts and any
 * split-payment tender through SendYB queries, then calls createPdf. createPdf works out rows per
 * page from the main body box and lays out each page with createHeader, createBody and the item
 * rows. The last page also gets createFooter. All placement comes from the InvoiceLayout array:
 * its entries are typed H, B, BO and F, and the box widths are looked up by boxType key.
 */
package invoice;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.InvoiceLayout;
import zenvifen.SendYB;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jwebsocket.ParmVal;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import drarevio.ElvisPdf;
import drarevio.PdfException;

public class InvoiceFixedLayout
{
/**
 * Always stored non-negative; a negative number passed to the constructor is flipped and marks the
 * document as a credit note.
 */
int number;
/**
 * When true, the header title "FATTURA ACCOMPAGNATORIA" is printed as "NOTA DI CREDITO", and the
 * first body line uses ncRefInvoiceInfo instead of the receipt reference.
 */
boolean nacc;
Date invoiceDate = new Date();
String logo;
String header;
String[] customerData;
Customer customer;
private InvoiceLayout localInvLayout[];
InvoiceItem[] items;
InvoiceVat[] vatArray;
/**
 * Accumulated by createFooter as the sum of the VAT rows' sold amounts; it is only added to, so
 * each footer call grows it.
 */
int total;
int xact;
int store;
int term;
String date;
SimpleDateFormat itSdf = new SimpleDateFormat("dd/MM/yyyy");
SimpleDateFormat dbSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
private BaseElvis gWs;
private int totalDiscount;
private int numpages;
private int splitPayment = 0;
private boolean creditnote = false;
private String vexDescr = null;
private boolean isBdv = false;
private int defFontSize;
/**
 * Set by createPdf before any page is drawn; createBody compares it with the current page number
 * to put the optional BO lines on the last page only.
 */
int numOfPages;
String ncRefInvoiceInfo = ""; //variabile che contiene diversi valori appartenenti alla fattura di riferimento per la nota di credito

/**
 * The caller's work all happens here: the data is loaded, the fields are filled and
 * createPdf(filename) writes the file before the constructor returns. Any query failure other than
 * a retried VAT lookup ends in an Exception.
 */
public InvoiceFixedLayout(String filename, int number, Customer cust, String[] custInfo, int client, int store, int xact, String dt,
    InvoiceLayout[] layout, int defFontSize, boolean nacc,  String ncRefInvoiceInfo, BaseElvis ws)throws Exception
{
    this.gWs = ws;
    // For example, -57 becomes number 57 with creditnote true, which changes how discounts are
    // applied to item prices below.
    if (number < 0) {
      number = -number;
      creditnote = true;
    }
    
    //carico i dati di testata.
    InvoiceVat[] vatArray = null;
    InvoiceItem[] itemArray = null;
    // Matches the transaction by terminal, store and transaction number, and by calendar day of dt
    // rather than exact timestamp, skipping tax code 0 and ordering rows by VAT percentage.
    String vatQuery =
      "SELECT * FROM rdb_log_vat WHERE n0_terminal_no=" +client+
      " AND n0_unique_str_no = " +store+
      " AND n0_xact_no=" +xact+
      " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '"+quoteLiteral(dt)+"'::timestamp)" +
      " AND n0_tax_code <> 0 " +
      " ORDER BY n3_vat_percentage";
    // The loop only repeats through the continue below; a successful pass always leaves through
    // the return after createPdf.
    do
    {
      BaseElvis.logger.info("Executing:"+vatQuery);    
      String result = SendYB.execute(1008, vatQuery, ws);
      BaseElvis.logger.info("RES:"+result);          
      if (BaseElvis.isQueryResultOk(result))
      {
        vatArray = BaseElvis.gson.fromJson(result, InvoiceVat[].class);
      }
      else
      {
        // If the user confirms, continue jumps to the always-true loop condition and the VAT query
        // runs again; if they decline, the constructor fails.
        if (ws.AreYouSure("Attesa Fattura", "Dati non ancora disponibile, riprovare?"))
          continue;
        throw new Exception("Dati IVA non trovati");
      }
      
      
        // Voided rows and those with the excluded item code or label type are dropped; unit and
        // decimal come from the price-unit table by n0_uom_code, and decimal later sets where the
        // weight's comma goes.
        String itmQuery = "SELECT n0_item_id AS id"+
            ",sz_item_ref_no AS code"+
            ",sz_item_ref_no as internal_code"+
            ",sz_description AS description"+
            ",n0_quantity AS quantity"+
            ",n0_tax_rate/100 AS vat"+
            ",n2_ext_price AS price"+
            ", n2_orig_price "+
            ", (SELECT sz_unit from elvispos.barcode_price_unit where n0_id = n0_uom_code) AS unit"+ // UM es. PZ- KG
            ", n0_uom_code "+
            ", n0_weight as weight"+
            ", (SELECT n0_decimals_amount from elvispos.barcode_price_unit where n0_id = n0_uom_code) AS decimal"+ // il valore n0_decimal serve x separare la virgola
            " FROM rdb_log_item WHERE n0_terminal_no=" + client+
            " AND n0_unique_str_no = " +store+
            " AND sz_item_ref_no <> '9991' "+
            " AND n0_label_type <> 9"+
            " AND bl_voided = 0"+
            " AND n0_xact_no=" + xact+
            " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '"+quoteLiteral(dt)+"'::timestamp)";
        BaseElvis.logger.finest("QRY:"+ itmQuery);            
        result = SendYB.execute(1008, itmQuery, ws);
        BaseElvis.logger.finest("RES:"+result);          
        if (BaseElvis.isQueryResultOk(result))
        {
          itemArray = BaseElvis.gson.fromJson(result, InvoiceItem[].class);
        }
        else
        {
          throw new Exception("Articoli non trovati");
        }
        //calcola il prezzo netto
        for (InvoiceItem ii : itemArray)
        {
          // Every discount row tied to this item id on the same day is summed into ii.discount;
          // rows of reward type 311 are left out.
          String discQry = "SELECT n2_perc_off_amount AS percoff,n2_allowance AS allowance"+
              " FROM rdb_log_discount"+
              " WHERE n0_terminal_no=" + client+
              " AND n0_xact_no=" + xact+
              " AND n0_unique_str_no = " +store+
              " AND n0_reward_type <> 311"+
              " AND date_trunc('day', dt_time_stamp)= date_trunc('day', '"+quoteLiteral(dt)+"'::timestamp)"+
              " AND n0_item_id_from=" + ii.id;
          BaseElvis.logger.finest("QRY:"+discQry);           
          result = SendYB.execute(1008, discQry, ws);
          BaseElvis.logger.finest("RES:"+result);          
          if (BaseElvis.isQueryResultOk(result))
          {
            InvoiceItemDisc[] discArray =  BaseElvis.gson.fromJson(result, InvoiceItemDisc[].class);
            for (InvoiceItemDisc iid : discArray)  
            {
              ii.discount += iid.allowance + iid.percoff;
            }
            // On a credit note the price is negative while the discount rows keep the sale's
            // positive amounts, so adding the discount reduces the absolute value of the price.
            // For example, a price of -1000 with a discount of 200 becomes -800.
            if (creditnote) //se si tratta di una nota di credito
              ii.price += ii.discount;    //li sommo(meno meno fa piu)
            else            //altrimenti
              ii.price -= ii.discount;    //li sottraggo
          }
          //calcolo il prezzo unitario
          float fNetprice =  ((float)ii.price / (float)ii.quantity); 
          // Per-unit price, rounded to the nearest cent: a price of 1000 for quantity 3 gives
          // 333.33, stored as 333. If the discount query result is not OK, the price is used as
          // read.
          ii.netprice = Math.round(fNetprice);
        } 

        //controllo se c'è un pagamento con SPLIT PAYMENT
        String splitQuery = "SELECT n2_amount"+
        " FROM rdb_log_tender"+
        " WHERE n0_terminal_no=" + client+
        " AND n0_xact_no=" + xact+
        " AND n0_unique_str_no = " +store+
        " AND sz_tender_type = 'SPLIT-PAYMENT'"+
        " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '"+quoteLiteral(dt)+"'::timestamp)";
        // Any result that is not OK or does not parse as an int leaves splitPayment at 0.
        BaseElvis.logger.finest("Executing:"+splitQuery);
        result = SendYB.execute(1009, splitQuery, ws);
        BaseElvis.logger.finest("Result for split payment is: "+result);
        if (BaseElvis.isQueryResultOk(result)) {
          try
          {
            splitPayment = Integer.parseInt(result);
          }catch(NumberFormatException e){
            splitPayment = 0;
          }
        }else
          splitPayment = 0;


        // Every field that createPdf and its helpers read must be set before the call below; the
        // local vatArray is copied into the field here.
        this.number = number;
        this.invoiceDate = new Date();
        this.customerData = custInfo;
        this.customer = cust;
        this.items = itemArray;
        this.vatArray = vatArray;
        this.xact = xact;
        this.date = dt;
        this.store = store;
        this.term = client;
        this.nacc = nacc;
        this.localInvLayout = layout;
        //recupero il font globale per tutto il documento
        this.defFontSize = defFontSize;
        gWs = ws;
        this.ncRefInvoiceInfo = ncRefInvoiceInfo;
        createPdf(filename);
        return;
      }while (true);

}

/**
 * Formats an amount in cents with a comma as the decimal separator: 1234 gives "12,34", -1234
 * gives "-12,34" and -50 gives "-0,50".
 */
private String fmtCurrency(int n)
{
	
  // Integer division truncates toward zero, so for amounts between -99 and -1 euro is 0 and
  // carries no sign; the sign is added separately.
  int euro = n / 100;
  int cents = n % 100;
  // importi negativi sotto l'euro: il segno andrebbe perso con euro == 0
  String sign = (n < 0 && euro == 0) ? "-" : "";
  return String.format("%s%d,%02d",sign,euro,Math.abs(cents));
}

/**
 * Doubles backslashes and single quotes so the value can sit inside a single-quoted SQL literal:
 * O'Brien becomes O''Brien. Null stays null, which string concatenation turns into the text
 * "null".
 */
private static String quoteLiteral(String s)
{
  if (s == null)
    return null;
  // Backslashes are doubled first so the backslashes already in s are not mixed up with any added
  // later.
  return s.replace("\\", "\\\\").replace("'", "''");
}

/**
 * 
 * @param stream PDPageContentStream in cui lo stream
 * @param x float valore di X
 * @param y float valore di Y
 * @param w float valore della larghezza
 * @param h float float valore di h
 */
public void box(PDPageContentStream stream, float x, float y, float w, float h){
  PDPageContentStream pageContentStream = stream;
  try{
    // Path operations such as addRect are not allowed inside a PDF text object, so the caller's
    // open text block is closed first and reopened at the end. This means box must be called while
    // a text block is open.
    pageContentStream.endText();
    pageContentStream.addRect(x, y, w ,h);
    pageContentStream.setNonStrokingColor(255, 255, 255);
    pageContentStream.setStrokingColor(0, 0, 0);
    // The rectangle is filled white and outlined in black, so it covers anything drawn earlier in
    // that area.
    pageContentStream.fillAndStroke();
    pageContentStream.beginText();
  } catch (IOException e) {
    e.printStackTrace();
  }
}


/*
 * header fattrua
 */
private void createHeader(ElvisPdf fattura) throws PdfException
{
  PDPageContentStream stream = fattura.getStream();
  // The delivery address index picks which customer address appears in the :<cust_address>
  // placeholder and under the customer name.
  int deliveryId = BaseElvis.getDeliveryId(customer.addresses);
  //recupero indirizzo negozio
  String qryStore = "SELECT * from system.store WHERE n0_store_id=" + store;
  BaseElvis.logger.finest("QRY:"+qryStore);
  InvoiceStore st = null;
  // Exactly one store row is required: zero or several rows raise PdfException.
  String result = SendYB.execute(1008, qryStore, gWs);
  BaseElvis.logger.finest("RES:"+result);          
  if (BaseElvis.isQueryResultOk(result))
  {
    InvoiceStore stArray[] = BaseElvis.gson.fromJson(result, InvoiceStore[].class);
    if (stArray.length == 0)
      throw new PdfException("No store found");
    else if (stArray.length > 1)
      throw new PdfException("More than 1 store found");
    st = stArray[0];
  }
  
  String storeAddress = new String(st.sz_route+" "+st.sz_street_number+" "+st.sz_postal_code+" "+st.sz_locality+" ("+st.sz_area_level_2+")");
  String custAddress = new String(customer.addresses[deliveryId].sz_route+" "+customer.addresses[deliveryId].sz_street_number+" "+customer.addresses[deliveryId].sz_postal_code+" "+customer.addresses[deliveryId].sz_locality);
  // Only H entries are drawn here; each one gets a box, an optional logo image and then its box
  // headers and text lines.
  for(InvoiceLayout inv : localInvLayout){
    if(inv.type.equalsIgnoreCase("H")){
      box(stream, inv.x, inv.y, inv.w, inv.h);			
      //stampa logo

      if (inv.invImage != null){
        BaseElvis.logger.finest("CERCO DI STAMPARE immagine:"+inv.invImage.name);
        fattura.printimage(inv.invImage.name, inv.invImage.w, inv.invImage.h);
      }
      fattura.ln();
      fattura.println("");

      //stampa header 
      if(inv.boxHeader != null){
        for(int j = 0; j < inv.boxHeader.length; j++){
          BaseElvis.logger.finest("Intestazione testata: "+inv.boxHeader[j].text);
          // Entries with x or y equal to 0 flow through print with their own style. Entries with
          // both x and y above 0 set the default style and go to that exact point. Entries with a
          // negative coordinate match neither branch and are not drawn.
          if(inv.boxHeader[j].x == 0 && inv.boxHeader[j].y == 0 ||
              inv.boxHeader[j].x > 0 && inv.boxHeader[j].y == 0 ||
              inv.boxHeader[j].x == 0 && inv.boxHeader[j].y > 0){
            fattura.print(inv.boxHeader[j].text, inv.boxHeader[j].align, inv.boxHeader[j].font,inv.boxHeader[j].fontSize, true, inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);
          }
          if(inv.boxHeader[j].x > 0 && inv.boxHeader[j].y > 0){
            fattura.setDefaultFont(inv.boxHeader[j].font);
            fattura.setDefaultFontSize(inv.boxHeader[j].fontSize);
            fattura.setDefaultTextColor(inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);
            BaseElvis.logger.info("NACC "+nacc);
            // The credit-note title replaces only this exact header text, compared without regard
            // to case; all other header texts print as configured.
            if(nacc && inv.boxHeader[j].text.equalsIgnoreCase("FATTURA ACCOMPAGNATORIA")){
              fattura.txtAt(inv.boxHeader[j].x, inv.boxHeader[j].y, "NOTA DI CREDITO");					
            }else{
              fattura.txtAt(inv.boxHeader[j].x, inv.boxHeader[j].y, inv.boxHeader[j].text);
            }					
          }			
        }
      }

      //stampa testata
      if(inv.text != null){
        for(int j = 0; j < inv.text.length; j++){
          String pdfText = "";
          BaseElvis.logger.finest("Corpo testata: "+inv.text[j].text);
          // pdfText is the template with its placeholder filled in from this invoice; templates
          // with no placeholder leave it empty.
          if(inv.text[j].text.contains(":<inv_number>")){
            pdfText = inv.text[j].text.replace(":<inv_number>", String.valueOf(number));
          }
          if(inv.text[j].text.contains(":<inv_date>")){
            pdfText = inv.text[j].text.replace(":<inv_date>", itSdf.format(invoiceDate));
          }
          if(inv.text[j].text.contains(":<content_descr>")){
            pdfText = inv.text[j].text.replace(":<content_descr>", "A VISTA");
          }
          if(inv.text[j].text.contains(":<hour>")){
            pdfText = inv.text[j].text.replace(":<hour>", hourFormat.format(invoiceDate));
          }
          if(inv.text[j].text.contains(":<page_num>")){
            pdfText = inv.text[j].text.replace(":<page_num>", String.valueOf(fattura.getPageNumber()));
          }
          if(inv.text[j].text.contains(":<num_colli>")){
            pdfText = inv.text[j].text.replace(":<num_colli>", String.valueOf(items.length));
          }
          if(inv.text[j].text.contains(":<cust_address>")){
            pdfText = inv.text[j].text.replace(":<cust_address>", custAddress);
          }
          if(inv.text[j].text.contains(":<store_address>")){
            pdfText = inv.text[j].text.replace(":<store_address>", storeAddress);
          }
          if(inv.text[j].text.contains(":<p_iva>")){
            if(customer.sz_vat_number != null){
              pdfText = inv.text[j].text.replace(":<p_iva>", customer.sz_vat_number);
            }else{
              pdfText = inv.text[j].text.replace(":<p_iva>", "");
            }   						
          }
          if(inv.text[j].text.contains(":<c_fisc>")){
            if(customer.sz_tax_code != null){
              pdfText = inv.text[j].text.replace(":<c_fisc>", customer.sz_tax_code);
            }else{
              pdfText = inv.text[j].text.replace(":<c_fisc>", "");
            }
          }  			

          if(inv.text[j].x == 0 && inv.text[j].y == 0 ||
              inv.text[j].x > 0 && inv.text[j].y == 0 ||
              inv.text[j].x == 0 && inv.text[j].y > 0){
            pdfText = inv.text[j].text;
            fattura.print(pdfText, inv.text[j].align, inv.text[j].font,inv.text[j].fontSize, true, inv.text[j].r, inv.text[j].g, inv.text[j].b);
          }
          if(inv.text[j].x > 0 && inv.text[j].y > 0){
            fattura.setDefaultFont(inv.text[j].font);
            fattura.setDefaultFontSize(inv.text[j].fontSize);
            fattura.setDefaultTextColor(inv.text[j].r, inv.text[j].g, inv.text[j].b);
            // Only templates that start with ":<" use the substituted text; any other template is
            // printed as written.
            if(inv.text[j].text.startsWith(":<")){
              fattura.txtAt(inv.text[j].x, inv.text[j].y, pdfText);
            }else{
              fattura.txtAt(inv.text[j].x, inv.text[j].y, inv.text[j].text);
            }					
          }
        }
      }
    }
  }

  // The customer name goes at a fixed position: the company name if there is one, otherwise first
  // and last name joined by a space. The delivery address goes one line below it.
  if(customer.sz_company_name != null){
    fattura.txtAt(12, 620, customer.sz_company_name);
  }else{
    fattura.txtAt(12, 620, customer.sz_first_name + " " + customer.sz_last_name);
  }
  fattura.txtAt(12, 604, custAddress);
}

/*
 * corpo fattura
 */
private HashMap<String, Float> createBody(ElvisPdf fattura, HashMap<String, Float> BodyBoxWidths) throws PdfException{
  // The map passed in is filled and returned, so bodyBoxWidths in createPdf keeps the column
  // widths keyed by boxType, such as "article-cod" and "qty", which the item rows look up.
  BaseElvis.logger.info("numOfPages: "+numOfPages+" fattura.getPageNumber(): "+fattura.getPageNumber());
  PDPageContentStream stream = fattura.getStream();

  //BODY PRIMARIO
  for(InvoiceLayout inv : localInvLayout){
    // Every B box is redrawn on each page, since createPdf calls this once per page.
    if(inv.type.equalsIgnoreCase("B")){
      box(stream, inv.x, inv.y, inv.w, inv.h);

      //Recupera i valori di ogni boxType
      if(inv.boxType != null)
        BodyBoxWidths.put(inv.boxType, inv.w);

      //stampa intestazioni
      if(inv.boxHeader != null){

        for(int j = 0; j < inv.boxHeader.length; j++){
          BaseElvis.logger.finest("Intestazione testata: "+inv.boxHeader[j].text);
          if(inv.boxHeader[j].x == 0 && inv.boxHeader[j].y == 0 ||
              inv.boxHeader[j].x > 0 && inv.boxHeader[j].y == 0 ||
              inv.boxHeader[j].x == 0 && inv.boxHeader[j].y > 0){
            fattura.print(inv.boxHeader[j].text, inv.boxHeader[j].align, inv.boxHeader[j].font,inv.boxHeader[j].fontSize, true, inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);
          }
          if(inv.boxHeader[j].x > 0 && inv.boxHeader[j].y > 0){
            fattura.setDefaultFont(inv.boxHeader[j].font);
            fattura.setDefaultFontSize(inv.boxHeader[j].fontSize);
            fattura.setDefaultTextColor(inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);
            fattura.txtAt(inv.boxHeader[j].x, inv.boxHeader[j].y, "");
            // txtAt with an empty string moves the write point to the header position, and the
            // header is then centred across the box width inv.w.
            fattura.printCenterInArea(inv.boxHeader[j].text, inv.w);
          }			
        }
      }

      if(inv.text != null){
        for(int j=0; j < inv.text.length; j++){
          BaseElvis.logger.finest("Corpo testata: "+inv.text[j].text);
          if(inv.text[j].x == 0 && inv.text[j].y == 0 ||
              inv.text[j].x > 0 && inv.text[j].y == 0 ||
              inv.text[j].x == 0 && inv.text[j].y > 0){
            fattura.print(inv.text[j].text, inv.text[j].align, inv.text[j].font, inv.text[j].fontSize, true, inv.text[j].r, inv.text[j].g, inv.text[j].b);
          }
          if(inv.text[j].x > 0 && inv.text[j].y > 0){
            fattura.setDefaultFont(inv.text[j].font);
            fattura.setDefaultFontSize(inv.text[j].fontSize);
            fattura.setDefaultTextColor(inv.text[j].r, inv.text[j].g, inv.text[j].b);
            fattura.txtAt(inv.text[j].x, inv.text[j].y, inv.text[j].text);
          }
        }
      }
    }
  }

  //BODY OPZIONALI(Disclaimer)
  BaseElvis.logger.info("numOfPages: "+numOfPages+" fattura.getPageNumber(): "+fattura.getPageNumber());
  // The optional BO lines print only when the current page equals numOfPages; createPdf leaves
  // room for them on that page.
  if(numOfPages == fattura.getPageNumber()){
    for(InvoiceLayout inv : localInvLayout){
      if(inv.type.equalsIgnoreCase("BO")){
        if(inv.text != null){
          for(int j = 0; j < inv.text.length; j++){
            BaseElvis.logger.finest("Body Optional: "+inv.text[j].text);
            if(inv.text[j].x == 0 && inv.text[j].y == 0 ||
                inv.text[j].x > 0 && inv.text[j].y == 0 ||
                inv.text[j].x == 0 && inv.text[j].y > 0){
              fattura.print(inv.text[j].text, inv.text[j].align, inv.text[j].font,inv.text[j].fontSize, true, inv.text[j].r, inv.text[j].g, inv.text[j].b);
            }
            if(inv.text[j].x > 0 && inv.text[j].y > 0){
              fattura.setDefaultFont(inv.text[j].font);
              fattura.setDefaultFontSize(inv.text[j].fontSize);
              fattura.setDefaultTextColor(inv.text[j].r, inv.text[j].g, inv.text[j].b);
              fattura.txtAt(inv.text[j].x, inv.text[j].y, inv.text[j].text);
            }
          }
        }
      }
    }
  }
  
  return BodyBoxWidths;
}

/*
 * piede fattura
 */
private void createFooter(ElvisPdf fattura) throws PdfException
{
  PDPageContentStream stream = fattura.getStream();
  // Amounts are integer cents, taken from the VAT rows rather than from the items.
  int totImponibile = 0;
  int totVat = 0;
  int remainingVat = vatArray.length;
  int grossTotal = 0;
  int sectionVatNumberMax = 7;
  int printedIva = 0;
  HashMap<String, Float> footerBoxWidths = new HashMap<String, Float>();

  for (InvoiceVat vat : vatArray){
    total += vat.n2_sold_amount;    
  }
  BaseElvis.logger.info("total:"+total);

  // grossTotal is computed from the items but only logged.
  for (InvoiceItem ii : items){
    grossTotal += ii.price * ii.quantity;
  }
  BaseElvis.logger.info("grossTotal:"+grossTotal);

  for(int i=0;i<vatArray.length;i++){
    BaseElvis.logger.info("vatArray[i].n2_sold_amount:"+vatArray[i].n2_sold_amount);
    // The taxable base is sold amount minus VAT. For example, sold 12200 with VAT 2200 adds 10000
    // to totImponibile and 2200 to totVat, so :<tot> prints "122,00".
    totImponibile += (vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount);
    totVat += vatArray[i].n2_vat_amount;
  }
  BaseElvis.logger.info("totImponibile:"+totImponibile);
  BaseElvis.logger.info("totVat:"+totVat);


  //FOOTER INFORMATIVO
  for(InvoiceLayout inv : localInvLayout){
    BaseElvis.logger.finest("FOOTER LOOP FOUND TYPE " +inv.type);
    // Each F box's width is stored under its boxType; the VAT rows below read the "%", "imp" and
    // "imp-vat" keys, so the layout must define those boxes.
    if(inv.type.equalsIgnoreCase("F")){
      //riquadro
      box(stream, inv.x, inv.y, inv.w, inv.h);

      //Recupera i valori di ogni boxType
      if(inv.boxType != null)
        footerBoxWidths.put(inv.boxType, inv.w);

      if(inv.boxHeader != null){
        for(int j = 0; j < inv.boxHeader.length; j++){
          BaseElvis.logger.finest("Intestazione testata: "+inv.boxHeader[j].text);
          if(inv.boxHeader[j].x == 0 && inv.boxHeader[j].y == 0 ||
              inv.boxHeader[j].x > 0 && inv.boxHeader[j].y == 0 ||
              inv.boxHeader[j].x == 0 && inv.boxHeader[j].y > 0){
            fattura.print(inv.boxHeader[j].text, inv.boxHeader[j].align, inv.boxHeader[j].font,inv.boxHeader[j].fontSize, true, inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);
          }
          if(inv.boxHeader[j].x > 0 && inv.boxHeader[j].y > 0){
            fattura.setDefaultFont(inv.boxHeader[j].font);
            fattura.setDefaultFontSize(inv.boxHeader[j].fontSize);
            fattura.setDefaultTextColor(inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);
            // A header with a boxType is centred in the box width; a header without one is written
            // at its point as given.
            if(inv.boxType != null){
              fattura.txtAt(inv.boxHeader[j].x, inv.boxHeader[j].y, "");
              fattura.printCenterInArea(inv.boxHeader[j].text, inv.w);
            }else{
              fattura.txtAt(inv.boxHeader[j].x, inv.boxHeader[j].y, inv.boxHeader[j].text);
            }  			
          }			
        }
      }

      if(inv.text != null){
        for(int j = 0; j < inv.text.length; j++){
        	String pdfTextf = inv.text[j].text;
          BaseElvis.logger.info("Corpo testata: "+inv.text[j].text);
          if(inv.text[j].text.contains(":<tot_imp>")){
            pdfTextf = inv.text[j].text.replace(":<tot_imp>", fmtCurrency(totImponibile));
          }
          if(inv.text[j].text.contains(":<tot_vat>")){
        	BaseElvis.logger.info(":<tot_vat> FOUND!: "+inv.text[j].text);  
            pdfTextf = inv.text[j].text.replace(":<tot_vat>", fmtCurrency(totVat));
          }
          // :<tot> and :<tot_inv> both resolve to taxable base plus VAT.
          if(inv.text[j].text.contains(":<tot>")){
            pdfTextf = inv.text[j].text.replace(":<tot>", fmtCurrency(totImponibile+totVat));
          }
          if(inv.text[j].text.contains(":<tot_inv>")){
            pdfTextf = inv.text[j].text.replace(":<tot_inv>", fmtCurrency(totImponibile+totVat));    
          }
          
          if(inv.text[j].x == 0 && inv.text[j].y == 0 ||
              inv.text[j].x > 0 && inv.text[j].y == 0 ||
              inv.text[j].x == 0 && inv.text[j].y > 0){
            fattura.print(pdfTextf, inv.text[j].align, inv.text[j].font, inv.text[j].fontSize, true, inv.text[j].r, inv.text[j].g, inv.text[j].b);
          }
          if(inv.text[j].x > 0 && inv.text[j].y > 0){
            fattura.setDefaultFont(inv.text[j].font);
            fattura.setDefaultFontSize(inv.text[j].fontSize);
            fattura.setDefaultTextColor(inv.text[j].r, inv.text[j].g, inv.text[j].b);
            // Placed text in a box without a boxType is right-aligned within the box width, with
            // 20 passed as the extra argument; text in a box with a boxType is written at its
            // point.
            if(inv.boxType == null){
              fattura.txtAt(inv.text[j].x, inv.text[j].y, "");
              fattura.printRightInArea(pdfTextf, inv.w, 20);
            }else{
              fattura.txtAt(inv.text[j].x, inv.text[j].y, pdfTextf);
            }
          }
        } 
      }
    }
  }

  // The VAT rows use a fixed style, font 2 at 8 points in black, and do not take it from the
  // layout.
  fattura.setDefaultFont(2);
  fattura.setDefaultFontSize((float) 8.0);
  fattura.setDefaultTextColor(0,0,0);

  //Righe IVA 
  for (int i = 0; i < vatArray.length; i++)
  {
    // Rows 0 to 7 fill a column at x 8, stepping down 8 points from y 119. From row 8 on, a second
    // column at x 152 starts again at 119: row 3 sits at y 95 and row 8 at y 119 in the second
    // column.
    if (i > sectionVatNumberMax)
    {
      fattura.txtAt(152,119-((i-sectionVatNumberMax-1)*8), "");
    }
    else
    {
      fattura.txtAt(8,119-(i*8), "");
    }


    // The VAT percentage is printed as the stored value divided by 100, followed by the taxable
    // base and the VAT amount centred in their columns.
    fattura.printLeftInArea   ((vatArray[i].n3_vat_percentage/100)+"",                          footerBoxWidths.get("%"));
    fattura.printCenterInArea (fmtCurrency(vatArray[i].n2_sold_amount-vatArray[i].n2_vat_amount), footerBoxWidths.get("imp"));
    fattura.printCenterInArea (fmtCurrency(vatArray[i].n2_vat_amount),                          footerBoxWidths.get("imp-vat"));
  }

}

/**
 * Returns the raw query result on success; otherwise it returns a fallback such as "4 - Iva " for
 * code 4.
 */
String getVatDescr(int vat_code)
{
  String query = "select sz_default_descr from elvispos.vat_tax_rates where n0_id = " +vat_code;
  BaseElvis.logger.fine("Esecuting:"+query);    
  String result = SendYB.execute(1002, query, null);
  if (!BaseElvis.isQueryResultOk(result))
  {
    return vat_code+" - Iva ";
  }
  return result;
}
/*
 * creazione file pdf
 */
public void createPdf(String pdfname) throws PdfException
{
  int articlesPerPage = 0;
  int referenceLine = 0;
  float xWritePoint = 0;
  float yWritePoint = 0;
  boolean footerprinted = false;
  ElvisPdf fattura = new ElvisPdf(4);

  // The margin is one twentieth of the page width.
  fattura.setMargin(fattura.getWidth()/20);
  fattura.start();
  // remainingItems and offset track pagination: each full page advances offset by articlesPerPage
  // and lowers remainingItems by the same amount.
  int remainingItems = items.length;
  int offset = 0;
  int lastRemainingItems = 0;
  totalDiscount = 0;

  String[] tmpRefInvInfo = null;
  // Filled by createBody on each page; the item rows read column widths from it by boxType key.
  HashMap<String, Float> bodyBoxWidths = new HashMap<String, Float>();
  HashMap<String, Float> mainBodyBoxM = new HashMap<String, Float>();

  //OPERAZIONI PER L'IMPAGINAZIONE

  //calcolo quante righe optional sono presenti
  int optionalLineLenght = getOptionalLineLenght();

  //recupero le misure del riquadro principale del Body
  mainBodyBoxM = getMainBoxMeasure(mainBodyBoxM);

  //numero di articoli per pagina
  articlesPerPage = (int) (mainBodyBoxM.get("h") / defFontSize);


  //Definisco il punto di scrittura
  xWritePoint = mainBodyBoxM.get("x") + (defFontSize - mainBodyBoxM.get("x"));
  // articlesPerPage is the main box height divided by defFontSize: a 400-point box at size 10
  // gives 40 rows. xWritePoint reduces to defFontSize whatever the box x. yWritePoint starts near
  // the box top: for h 400, y 150, x 5 and size 10 it is 550 - (10 + 5) = 535.
  yWritePoint = (mainBodyBoxM.get("h") + mainBodyBoxM.get("y")) - (defFontSize+(defFontSize - mainBodyBoxM.get("x")));

  // The optional lines count as rows too. For example, 45 items plus 3 optional lines with 40 rows
  // per page gives (48 - 1)/40 + 1 = 2 pages.
  numOfPages = (items.length + optionalLineLenght - 1)/articlesPerPage + 1;
  
  // The first item row on page 1 is preceded by this reference line. For a receipt it holds the
  // fiscal document number, which is "-1" when that lookup fails.
  String invoiceReference = "";
  if(nacc)
	  invoiceReference = ncRefInvoiceInfo;
  else
	 invoiceReference = "Riferimento: SCONTRINO - N.Documento "+ getFiscalDocumentNumber()+" / N.Transazione "+xact+" Term. N. "+term+" del "+date;

  // The loop ends only after the footer page is drawn, so an invoice with no items still gets one
  // page with header, body and footer.
  do {
    // A page is treated as full only when more items remain than fit on it beside the optional
    // lines. Otherwise this is the last page and it takes the footer.
    if (remainingItems > articlesPerPage - optionalLineLenght) {
      createHeader(fattura);
      bodyBoxWidths = createBody(fattura, bodyBoxWidths);
      // The loop writes at most articlesPerPage rows and leaves no space for the optional lines,
      // which appear only on the last page.
      for (int i = 0; i < articlesPerPage && i < remainingItems; i++) {

        //SCRITTURA RIGHE DI RIFERIMENTO
        if(fattura.getPageNumber() == 1 && i == 0){
			// The reference line uses font 3 on the first row of page 1, and then the style
			// returns to font 2 for the item rows.
			fattura.setDefaultFont(3);
			fattura.setDefaultFontSize((float) defFontSize);
			fattura.setDefaultTextColor(0, 0, 0);
			fattura.txtAt(xWritePoint, yWritePoint - (i*defFontSize), invoiceReference);
			// referenceLine moves every later row on page 1 down one row height, so row i is drawn
			// at yWritePoint - (i + 1) * defFontSize.
			referenceLine++;
			fattura.setDefaultFont(2);
			fattura.setDefaultFontSize((float) defFontSize);
			fattura.setDefaultTextColor(0, 0, 0);		
        }else if(fattura.getPageNumber() > 1){
        	// On later pages the reference line is absent, so rows start at the top of the box
        	// again.
        	referenceLine = 0;
        }
        // txtAt with an empty string sets the row's start point, and each printXInArea call after
        // it fills the next column by its stored width.
        fattura.txtAt(xWritePoint, yWritePoint - ((i + referenceLine)*defFontSize), "");
        fattura.printLeftInArea(items[i+offset].internal_code, bodyBoxWidths.get("article-cod"));
        fattura.printLeftInArea(items[i+offset].description, bodyBoxWidths.get("article-descr"));
        if(items[i+offset].unit != null){
          fattura.printCenterInArea(items[i+offset].unit, bodyBoxWidths.get("um"));
        }else{
          fattura.printCenterInArea("", bodyBoxWidths.get("um"));
        }        
        if(items[i+offset].n0_uom_code != 7){
          // The weight is split at the decimal position into whole and fractional parts: weight
          // 1250 with decimal 3 prints "1,250". Rows with n0_uom_code 7 print the plain quantity
          // instead.
          String sz_weight = String.format("%01d,%03d", (int) (items[i+offset].weight / Math.pow( 10, items[i+offset].decimal ) ), (int) (items[i+offset].weight % Math.pow( 10, items[i+offset].decimal ) ));
          fattura.printCenterInArea(sz_weight, bodyBoxWidths.get("qty")); 
        }
        else{
          fattura.printCenterInArea(items[i+offset].quantity+"", bodyBoxWidths.get("qty")); 	  
        }

        // Rows whose net price is 0 show only code, description, unit and quantity; the price and
        // VAT columns stay blank.
        if(items[i+offset].netprice != 0){

          // For rows not of unit code 7, unit price is n2_orig_price and the extended column is
          // netprice. For code 7, unit price is price / quantity in integer cents and the extended
          // column is the line price.
          if(items[i+offset].n0_uom_code != 7){
            fattura.printCenterInArea(fmtCurrency(items[i+offset].n2_orig_price)+"", bodyBoxWidths.get("unit_price"));
          }else{
            fattura.printCenterInArea(fmtCurrency(items[i+offset].price/items[i+offset].quantity)+"", bodyBoxWidths.get("unit_price"));
          }  			

          if(items[i+offset].n0_uom_code != 7){
            fattura.printCenterInArea(fmtCurrency(items[i+offset].netprice)+"", bodyBoxWidths.get("extended_price"));
          }else{
            fattura.printCenterInArea(fmtCurrency(items[i+offset].price)+"", bodyBoxWidths.get("extended_price")); 
          }    		
          fattura.printCenterInArea(items[i+offset].vat+"", bodyBoxWidths.get("vat"));
        }

      }
      // A new page begins before the next pass, which draws header and body again.
      fattura.newPage();
      offset += articlesPerPage;
      remainingItems -= articlesPerPage;
    } else {
      createHeader(fattura);
      bodyBoxWidths = createBody(fattura, bodyBoxWidths);
      fattura.setDefaultFontSize((float) defFontSize);
      fattura.setDefaultTextColor(0, 0, 0);
      fattura.setDefaultFont(2);
      // The last page leaves getOptionalLineLenght() rows free for the BO lines that createBody
      // prints on this page.
      for (int i = 0; i < articlesPerPage- getOptionalLineLenght() && i < remainingItems; i++) {	  
    	//SCRITTURA RIGHE DI RIFERIMENTO
        if(fattura.getPageNumber() == 1 && i == 0){
			fattura.setDefaultFont(3);
			fattura.setDefaultFontSize((float) defFontSize);
			fattura.setDefaultTextColor(0, 0, 0);
			fattura.txtAt(xWritePoint, yWritePoint - (i*defFontSize), invoiceReference);
			referenceLine++;
			fattura.setDefaultFont(2);
			fattura.setDefaultFontSize((float) defFontSize);
			fattura.setDefaultTextColor(0, 0, 0);		
        }
        fattura.txtAt(xWritePoint, yWritePoint - ((i + referenceLine)*defFontSize), "");
        fattura.printLeftInArea(items[i+offset].internal_code, bodyBoxWidths.get("article-cod"));
        fattura.printLeftInArea(items[i+offset].description, bodyBoxWidths.get("article-descr"));
        if(items[i+offset].unit != null){
          fattura.printCenterInArea(items[i+offset].unit, bodyBoxWidths.get("um"));
        }else{
          fattura.printCenterInArea("", bodyBoxWidths.get("um"));
        }        
        if(items[i+offset].n0_uom_code != 7){
          String sz_weight = String.format("%01d,%03d", (int) (items[i+offset].weight / Math.pow( 10, items[i+offset].decimal ) ), (int) (items[i+offset].weight % Math.pow( 10, items[i+offset].decimal ) ));
          fattura.printCenterInArea(sz_weight, bodyBoxWidths.get("qty")); 
        }
        else{
          fattura.printCenterInArea(items[i+offset].quantity+"", bodyBoxWidths.get("qty")); 	  
        }
        if(items[i+offset].netprice != 0){

          if(items[i+offset].n0_uom_code != 7){
            fattura.printCenterInArea(fmtCurrency(items[i+offset].n2_orig_price)+"", bodyBoxWidths.get("unit_price"));
          }else{
            fattura.printCenterInArea(fmtCurrency(items[i+offset].price/items[i+offset].quantity)+"", bodyBoxWidths.get("unit_price"));
          }  			

          if(items[i+offset].n0_uom_code != 7){
            fattura.printCenterInArea(fmtCurrency(items[i+offset].netprice)+"", bodyBoxWidths.get("extended_price"));
          }else{
            fattura.printCenterInArea(fmtCurrency(items[i+offset].price)+"", bodyBoxWidths.get("extended_price")); 
          }    		
          fattura.printCenterInArea(items[i+offset].vat+"", bodyBoxWidths.get("vat"));
        }

      }

      // The footer is drawn only here, on the last page, and setting footerprinted together with
      // remainingItems = 0 ends the loop.
      createFooter(fattura);
      footerprinted = true;
      remainingItems = 0;
    }
  } while (remainingItems > 0 || !footerprinted);

  // The store number is passed along with the file name when saving.
  fattura.save(pdfname, store);
}


/**
 * permette la stampa della fattura
 * @param fname
 */
private void printInvoice(String fname)
{    
  // Sends a PDF_VIEWER_OPEN message to the GUI target with the file name as its only parameter.
  JsonObjectNodeBuilder parm;
  parm = gWs.jsonFactory.BuildParms(
      new ParmVal("Filename", fname));
  gWs.jsonFactory.sendJson("GUI", "PDF_VIEWER_OPEN", parm, null, null, 0, gWs);
}

private int getOptionalLineLenght()
{
  // Returns the text line count of the first BO entry that has text, or 0 if there is none;
  // createPdf uses it to size the last page.
  int ret = 0;
  for(InvoiceLayout inv : localInvLayout){
    if(inv.type.equalsIgnoreCase("BO")){
      if(inv.text != null){
        ret = inv.text.length;
        return ret;
      }
    }
  }
  return ret;
}

/**Metodo utilizzato per recuperare il valore del riquadro principale, per calcolo dell'impaginazione
 */
private HashMap<String, Float> getMainBoxMeasure(HashMap<String, Float> mainBodyBoxM)
{
  // Reads x, y and height of the B entry whose boxType is "M"; if several match, the last one
  // wins. createPdf needs this entry: without it the map stays empty and unboxing its values there
  // throws a NullPointerException.
  for(InvoiceLayout inv : localInvLayout){
    if(inv.type.equalsIgnoreCase("B")){
      if(inv.boxType != null){
        if(inv.boxType.equalsIgnoreCase("M")){
          mainBodyBoxM.put("x", inv.x);
          mainBodyBoxM.put("y", inv.y);
          mainBodyBoxM.put("h", inv.h);
        }
      }
    }
  }
  return mainBodyBoxM;
}

/**
 * Funzione utilizzata per recuperare le info della fattura di riferimento
 */
public String getReferenceInvoiceForNc()
{
  
  // Unlike the constructor's day-based match, this lookup requires dt_time_stamp to equal date
  // exactly.
  String szQueryInvoiced = "SELECT n0_invoice FROM rdb_log_invoice "+
                            "WHERE n0_terminal_no = "+term+ 
                            " AND n0_store_id = " +store+   
                            " AND n0_xact_no = "+xact+                                   
                            " AND dt_time_stamp = '"+quoteLiteral(date)+"'";
  
  BaseElvis.logger.finest("QRY:"+szQueryInvoiced);
  String result = SendYB.execute(1002,szQueryInvoiced, gWs);
  BaseElvis.logger.finest("RES:"+result);
  if(BaseElvis.isQueryResultOk(result)){
    return result;
  }
  // "-1" is returned whenever the result is not OK, so callers get a string either way.
  return "-1";
}

/**Funzione utilizzata per recuperare il numero di documento
 */
public String getFiscalDocumentNumber()
{
  // Matches on dt_time_stamp_st equal to date; createPdf puts the result into the receipt
  // reference line.
  String szQueryInvoiced = "SELECT n0_fiscal_xact_no FROM rdb_log "+
                            "WHERE n0_terminal_no = "+term+
                            " AND n0_store_id = " +store+
                            " AND n0_xact_no = "+xact+                                  
                            " AND dt_time_stamp_st = '"+quoteLiteral(date)+"'";
  BaseElvis.logger.finest("QRY:"+szQueryInvoiced);
  String result = SendYB.execute(1002,szQueryInvoiced, gWs);
  BaseElvis.logger.finest("RES:"+result);
  if(BaseElvis.isQueryResultOk(result)){
    return result;
  }
  // A failed lookup gives "-1", which then appears as the document number in the reference line.
  return "-1";
}

}
