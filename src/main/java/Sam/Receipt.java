/*
 * Turns receipt actions into PrinterParms commands and appends each one to ws.receiptDetails, so
 * the lines on the receipt follow the order of the calls. Each command method fills a new
 * PrinterParms with a Method name such as Item, Total or Header plus that command's fields, and
 * most store it in the printerParms field. printReceipt then passes the queued lines to
 * sendToPrinter. rtDataRefund is shared state: setRefundRTData or Header writes it, and Header
 * copies it into refund and void-previous headers.
 */
package Sam;

import zenvifen.FormatCurrency;

import java.text.SimpleDateFormat;
import java.util.Date;

import json.JsonMessage;

public class Receipt {
	
	/**
	 * Holds the command built by the most recent call; every method except Comment replaces it
	 * with a new instance before queuing it.
	 */
	PrinterParms printerParms;
	/**
	 * Only setRefundRTData and Header assign this, so a header can reuse text set by an earlier
	 * call, or null if neither has run.
	 */
	private String rtDataRefund;	
	private int mktInfoLinesSize = 0;
	
	public int getMktInfoLinesSize() {
		return mktInfoLinesSize;
	}

	public void setMktInfoLinesSize(int mktInfoLinesSize) {
		this.mktInfoLinesSize = mktInfoLinesSize;
	}
	
	public void cleanReceiptDetails(Sam_2 ws){
		ws.receiptDetails.Clean();
	}
	public void startNF(Sam_2 ws){
		printerParms = new PrinterParms();
		printerParms.Method = "StartNonFiscal";
		SamMain.logger.finest("Start non fiscal request ");
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void endNF(Sam_2 ws){
		printerParms = new PrinterParms();
		printerParms.Method = "EndNonFiscal";
		SamMain.logger.finest("End non fiscal request ");
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	
	public void printNF(String line,Sam_2 ws){
		printerParms = new PrinterParms();
		printerParms.Method = "PrintCR";
		printerParms.Text = line;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void printBlankLineNF(Sam_2 ws){
		printerParms = new PrinterParms();
		printerParms.Method = "PrintCR";
		printerParms.Text = " ";
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void printNF(String line,String lineType,Sam_2 ws){
		printerParms = new PrinterParms();
		printerParms.Method = "PrintCR";
		printerParms.Text = line;
		printerParms.RcptType= lineType;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	/**
	 * Bold and dh pass through unchanged, while double width and compressed are always set to 0.
	 */
	public void printNFSpecial(String line, int bold, int dh,Sam_2 ws){
		printerParms = new PrinterParms();
		SamMain.logger.finest("Print non fiscal " + line);
		printerParms.Method = "PrintCRSpecial";
		printerParms.Text = line;
		printerParms.Bold = bold;
		printerParms.Doubleheight = dh;
		printerParms.Doublewidth = 0;
		printerParms.Compressed = 0;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	public void printNFSpecial(String line, int bold, int dh,String lineType, Sam_2 ws){
		printerParms = new PrinterParms();
		SamMain.logger.finest("Print non fiscal " + line);
		printerParms.Method = "PrintCRSpecial";
		printerParms.Text = line;
		printerParms.Bold = bold;
		printerParms.Doubleheight = dh;
		printerParms.Doublewidth = 0;
		printerParms.Compressed = 0;
		printerParms.RcptType= lineType;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void printBarcode(int type, String txt,Sam_2 ws){
		printerParms = new PrinterParms();
		SamMain.logger.info("Print barcode " + txt);
		printerParms.Method = "PrintBarcode";
		printerParms.Text = txt;
		printerParms.Type = type;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	/**
	 * The price is negated before queuing, so 150 is sent as -150.
	 */
	public void NegItem(String descr, int price, int type, int vatPerc,Sam_2 ws) {
		printerParms = new PrinterParms();
		SamMain.logger.finest("NegItem Request for Printer " + descr + " " + price); 
		printerParms.Method = "NegItem";
		printerParms.Descr = descr;
		printerParms.Price = price * -1;
		printerParms.Type = type;
		printerParms.Vat = vatPerc;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	/**
	 * Queued as an Item whose Price and Qty are both -1, with the comment as its description. This
	 * method builds a local object, so printerParms keeps the previous command. After queuing, the
	 * pending comment in T_Manager is cleared and its flag reset, so the log reads the comment
	 * after it was set to empty.
	 */
	public void Comment(String comment,Sam_2 ws) {
		PrinterParms pParms= new PrinterParms();
		pParms.Method = "Item";
		pParms.Descr = comment;
		pParms.Price = -1;
		pParms.Qty = -1;
		ws.receiptDetails.addReceiptLine(pParms);
		ws.T_Manager.SetHasComments(false);
		ws.T_Manager.setCommentToPrint("");
		Sam_2.logger.info("Im in comment " + ws.T_Manager.getCommentToPrint());
	}
	
	/**
	 * With qty 2000 and price 250, the line Price is 250*2000/1000 = 500. A qty of 1 or less
	 * leaves the price as given. When unit measure is enabled and misure is positive, the
	 * description gains a suffix of the formatted weight times the unit price.
	 */
	public void Item(String descr, int qty, int price, int vatPerc,int misure, String taxCodeId,Sam_2 ws)  {
		int unitPrice=0;
		FormatCurrency fc = new FormatCurrency();
		printerParms = new PrinterParms();
		printerParms.Method = "Item";
		printerParms.Descr = descr;
		SamMain.logger.info(new StringBuilder("measure = ").append(misure).append(" Price = ").append(price).toString());
		if ((misure > 0) && ws.deviceOptions.bl_use_unit_measure) {
		    // The division happens in float and is then rounded up. For price 299 and misure 150,
		    // the unit price is ceil(299 / 1.5) = ceil(199.33) = 200.
		    unitPrice = (int)Math.ceil(price/(misure/100.0f));
		    SamMain.logger.info("Unit price is:"+unitPrice);
		    String units = fc.getWeightFormatted(misure);
		    String szprice = fc.getFormatted(unitPrice);
		    printerParms.Descr += new StringBuilder(" (").append(units).append(" x ").append(szprice).append(")").toString();
		}
		
		// quantity is in thousandths
		if (qty > 1)
			printerParms.Price = (price *qty)/1000; 
		else
			printerParms.Price = price;
		
		printerParms.Qty = qty;
		printerParms.Vat = vatPerc;
		printerParms.Unit = taxCodeId;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	
	/**
	 * Queued as a NegItem with Type 2, and the amount is passed unchanged, whereas NegItem negates
	 * its price.
	 */
	public void Discount(String descr, int discount,Sam_2 ws) {
		printerParms = new PrinterParms();
		SamMain.logger.finest("Discount Request for Printer " + descr + " " + discount);
		printerParms.Method = "NegItem";
		printerParms.Descr = descr;
		printerParms.Price = discount;
		printerParms.Type = 2;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void DiscTotal(String descr, int discount,Sam_2 ws) {
		printerParms = new PrinterParms();
		SamMain.logger.finest("DiscTotal Request for Printer " + descr + " " + discount);
		printerParms.Method = "DiscTotal";
		printerParms.Descr = descr;
		printerParms.Price = discount;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void Subtotal(String descr, int total,Sam_2 ws) {
		printerParms = new PrinterParms();
		SamMain.logger.finest("Subtotal Request for Printer " + descr + " " + total);
		printerParms.Method = "Subtotal";
		printerParms.Descr = descr;
		printerParms.Price = total;
		ws.receiptDetails.addReceiptLine(printerParms);
	}

	
	public void Eot(Sam_2 ws) {
		printerParms = new PrinterParms();
		printerParms.Method = "EndTrans";
		SamMain.logger.finest("Request for Printer EOT");
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void VoucherHeader(Sam_2 ws) {
		printerParms = new PrinterParms();
		printerParms.Method = "Header";		
		SamMain.logger.finest(" Request for Printer VOUCHER Header");
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	/**
	 * Any xtype other than 2 produces the VOID text. The counters are zero-padded to four digits,
	 * so zreport 12 and sequence 5 give "REFUND 0012 0005 " followed by the date string and the
	 * serial number.
	 */
	public void setRefundRTData (int zreport, int dailysequence, String ddmmyyyy, String fiscalSerialNumber, int xtype) {
		if (xtype==2) {
			String s = String.format("REFUND %04d %04d %s %s", zreport, dailysequence, ddmmyyyy, fiscalSerialNumber);
			SamMain.logger.info(new StringBuilder("set RefundData ").append(s).toString());
			this.rtDataRefund = s;
		}
		else { // for void previous xact
			String s = String.format("VOID %04d %04d %s %s", zreport, dailysequence, ddmmyyyy, fiscalSerialNumber);
			SamMain.logger.info(new StringBuilder("set VoidPrevData: ").append(s).toString());
			this.rtDataRefund = s;
		}
	}
		
	
	/**
	 * Chooses the header Type: 4 for transaction types 12 and 13, 3 when the net total is
	 * negative, 2 for a void of a previous transaction, and 1 otherwise. Types 3 and 2 carry
	 * rtDataRefund as their text.
	 */
	public void Header(Sam_2 ws) {
		printerParms = new PrinterParms();
		printerParms.Method = "Header";		
		SamMain.logger.finer(new StringBuilder(" Request for Printer Header ").append(ws.T_Manager.getNetTotal()).toString());
		if ( (ws.T_Manager.get_xact_type()==12) || (ws.T_Manager.get_xact_type()==13)) {
			SamMain.logger.finer(" Setting NOSALES HEADER");
			printerParms.Type = 4;
		}
		else {
			if (ws.T_Manager.getNetTotal()<0) {
				SamMain.logger.finer(" Setting Refund in HEADER");
				// For an offline refund on a fiscal printer, the refund text is rebuilt from
				// today's date with counters 1 and 1 and a fixed serial. The call goes through
				// T_Manager.receipt, so the header reads the new text only when that is this same
				// instance.
				if (ws.isFiscalPrinter() && ws.T_Manager.isOfflineRefundXct()) {
					SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
		            String ddmmyyyy = format.format(new Date());
		            ws.T_Manager.receipt.setRefundRTData(1, 1, ddmmyyyy, "zzz666666", 2);					
					
				}
				else {
					// An offline refund on a non-fiscal printer gets a fixed text. Any other
					// refund keeps whatever rtDataRefund already holds.
					if (ws.T_Manager.isOfflineRefundXct()) {
						this.rtDataRefund = "Free Item Return";
					}
				}
				printerParms.Type = 3;
				printerParms.Text = this.rtDataRefund;
			}
			else {
				if (ws.returnXact.isVoidPrevXact()) {
					SamMain.logger.finer(new StringBuilder("Setting HEADER for VOID PREVIOUS transaction ").append(this.rtDataRefund).toString());
					printerParms.Type = 2;	
					printerParms.Text = this.rtDataRefund;
				}
				else {
					SamMain.logger.finer("Setting SELL HEADER");
					printerParms.Type = 1;
					
				}
			}
		}
		// Every header, whatever its type, carries Parms.paymentRoundMode in RcptType.
		printerParms.RcptType=Parms.paymentRoundMode;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	
	
	/**
	 * numOfTickets is logged and then overwritten with 1, so payment id 4 always maps to "401".
	 * Ids 3, 5, 6 and 7 share "500", and id 1 and any unlisted id give "0".
	 */
	public void Total(int total, int payment,int rt_payment_id, int rt_notpaid_subtype_id,int rt_kind_of_sale_id,int numOfTickets,String descr,Sam_2 ws) {
		printerParms = new PrinterParms();
		SamMain.logger.info("Total(): " + total+" payment: " + payment+" rt_payment_id: " + rt_payment_id+" rt_notpaid_subtype_id: " + rt_notpaid_subtype_id+" rt_kind_of_sale_id: " + rt_kind_of_sale_id);
		SamMain.logger.info(new StringBuilder("Number of ticket ").append(numOfTickets).toString());
		numOfTickets = 1;
		SamMain.logger.info("Number of ticket FORCED TO 1");
		// map the payment id to the printer payment code
		switch (rt_payment_id) {
		case 1: printerParms.Val="0"; break; 
		case 2: printerParms.Val="201"; break;
		case 3: printerParms.Val="500"; break;
		case 4: printerParms.Val=""+(400+numOfTickets); break;
		case 5:
		case 6:
		case 7: printerParms.Val="500"; break;
		case 8: printerParms.Val="600"; break;
		case 9: printerParms.Val="100"; break;
		default: printerParms.Val="0"; break; 
		
		}
		printerParms.Method = "Total";
		printerParms.Total = total;
		printerParms.Payment = payment;
		printerParms.Descr=descr;
		SamMain.logger.finest("printerParms.Val: "+printerParms.Val);

		SamMain.logger.finest(" Request for Printer Total");
		
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	/**
	 * The long vat is cast to int, so values outside the int range lose their high bits. Unlike
	 * the other Total, this one sets no payment code in Val.
	 */
	public void Total(int total, int payment,String descr,long vat,Sam_2 ws) {
		printerParms = new PrinterParms();
		
		printerParms.Method = "Total";
		printerParms.Total = total;
		printerParms.Payment = payment;
		printerParms.Descr=descr;
		printerParms.Vat = (int)vat;
		SamMain.logger.finest("Request for Printer Total with vat amount = "+vat);
		
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	/**
	 * In this class only this call passes the queued lines to the printer; the three flags go to
	 * sendToPrinter unchanged.
	 */
	public void printReceipt(boolean isCopy, boolean skipLogHeader, boolean skipPrintCr,Sam_2 ws){
		ws.receiptDetails.sendToPrinter(isCopy, skipLogHeader, skipPrintCr,ws);
	}	
	
	/**
	 * Unlike the other commands, reset is not added to receiptDetails; it is built directly as a
	 * JsonMessage addressed to Printer and resetPrinter.
	 */
	public void Reset(Sam_2 ws) {
		SamMain.logger.finest(" Request for resetPrinter");
		new JsonMessage("JHIM", " ", null, null, "Printer", "resetPrinter", 0, null,ws);
	}
	
	/**
	 * Clean runs before the transaction number and start time are set, so these values are applied
	 * after the clean and the Start2ST line is added after them.
	 */
	public void Start2ST(Sam_2 ws) {
		SamMain.logger.finest(" Request for Start2ST");
		ws.receiptDetails.Clean();
		ws.receiptDetails.setXactNo(ws.T_Manager.getTransactionNumber());
		ws.receiptDetails.setDate(ws.T_Manager.getStartOfTransaction());
		printerParms = new PrinterParms();		
		printerParms.Method = "Start2ST";
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void Back2ST(Sam_2 ws) {
		SamMain.logger.finest(" Request for Back2ST");
		printerParms = new PrinterParms();		
		printerParms.Method = "Back2ST";
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void End2ST(Sam_2 ws) {
		SamMain.logger.finest(" Request for End2ST");
		printerParms = new PrinterParms();		
		printerParms.Method = "End2ST";
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	/**
	 * The cancel text s travels in Descr.
	 */
	public void Cancel(Sam_2 ws, String s) {
		SamMain.logger.finest(" Request for Cancel");
		printerParms = new PrinterParms();		
		printerParms.Descr=s;
		printerParms.Method = "Cancel";
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	/**
	 * The personal tax code goes into CodiceFiscale with an empty Text. setBusinessTaxCode uses
	 * the same field, so only the Method name tells the two apart.
	 */
	public void setPersonalTaxCode(String personalTaxCode,Sam_2 ws) {
		SamMain.logger.finest(new StringBuilder("Request to set personal tax code for Scontrino Parlante ").append(personalTaxCode).toString());
		printerParms = new PrinterParms();
		printerParms.Method = "SetPersonalTaxCode";
		printerParms.Text = "";
		printerParms.CodiceFiscale=personalTaxCode;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	/**
	 * The lottery code travels in LotteryCode with an empty Text, as the personal tax code does.
	 */
	public void setPersonalLotteryCode(String lotteryCode,Sam_2 ws) {
		SamMain.logger.finest(new StringBuilder("Request to set lottery code for national lottery ").append(lotteryCode).toString());
		printerParms = new PrinterParms();
		printerParms.Method = "SetLotteryCode";
		printerParms.Text = "";
		printerParms.LotteryCode=lotteryCode;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
	
	public void setBusinessTaxCode(String businessTaxCode,Sam_2 ws) {
		SamMain.logger.finest(new StringBuilder("Request to set PARTITA IVA for Scontrino Parlante ").append(businessTaxCode).toString());
		printerParms = new PrinterParms();
		printerParms.Method = "SetBusinessTaxCode";
		printerParms.CodiceFiscale=businessTaxCode;
		ws.receiptDetails.addReceiptLine(printerParms);
	}
}
