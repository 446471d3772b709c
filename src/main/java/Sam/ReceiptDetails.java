/*
 * Holds the printer commands that make up one receipt and replays them. sendToPrinter walks the
 * receiptLine list, posts each command as a JSON message to the "JHIM" "Printer" target, and
 * mirrors most of them as formatted text into ws.T_Manager.logreceipt through traceReceipt. Around
 * the replay it takes a lock, waits for the EndTrans reply and, on a fiscal printer, waits for
 * printer errors to clear, sends a cancel and asks the operator whether to reprint. The header
 * record stored by saveLogHeader is completed and sent by logHeaderRecord and then set to null, so
 * it has to be saved again before the next print that logs a header. The payment, total and
 * rounding flags carry state between traceReceipt calls within one print run.
 */
package Sam;

import Obtevan.Rdb_log;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;
import zenvifen.SendYB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import json.JsonMessage;
import json.JsonUtil;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.StringUtils;

import peldeTra.TenderRecord;
import peldeTra.VatTable;

public
class ReceiptDetails implements MsgConstants {
	/**
	 * Commands queued by addReceiptLine in the order they are sent; sendToPrinter and comandaEmail
	 * iterate over it, and Clean empties it.
	 */
	private ArrayList<PrinterParms> receiptLine = new ArrayList<PrinterParms>();
	/**
	 * Header record stored by saveLogHeader; logHeaderRecord sets it back to null after sending
	 * it, so a second call without a new save finds null.
	 */
	private Rdb_log obteVan;
	private String date;
	private String orderNumber;
	private int custDisc = 0;
	private int xactNo;
	/**
	 * Running sum of p.Payment over the "Total" commands of one sendToPrinter run; reset to 0 at
	 * the start of each run and compared with total plus rounding to decide whether a change line
	 * is traced.
	 */
	private int payments = 0;
	/**
	 * Fiscal printer total read before printing starts; after a cancel result of 111,
	 * waitForPrinterErrorSolved compares it with the current total to decide whether the receipt
	 * still has to be printed.
	 */
	private int fiscalTotalBefore;
	/**
	 * Makes traceReceipt add the total line (and, with RT, the VAT line) only for the first
	 * "Total" command of a run, while every later "Total" command only adds its own payment line.
	 */
	private boolean totalPrinted = false;
	/**
	 * Reset by each "Header" command and set once a rounding line is traced, so at most one
	 * rounding line is logged per receipt.
	 */
	private boolean roundPrinted = false;
	/**
	 * Set by waitForPrinterErrorSolved after a cancel; when it is false once the fiscal error is
	 * solved, sendToPrinter treats the receipt as printed and leaves the retry loop.
	 */
	private boolean needToReprintFRcpt = false;
	/**
	 * Filled by setHtmlVatDetails with the same VatTable objects that ws.T_Manager.vatTable holds,
	 * keyed the same way.
	 */
	public HashMap<String, VatTable> htmlVatTable = new HashMap<String, VatTable>();

	FormatCurrency formatCurrency = new FormatCurrency();

	/**
	 * Returns the saved header, or null with a warning when none was saved; logHeaderRecord relies
	 * on this null to skip logging.
	 */
	public Rdb_log getObteVan(){
		SamMain.logger.info("Retrieving header record...");
		if (obteVan != null){
			SamMain.logger.info("Going to log header for xact " + obteVan.N0_XACT_NO);
			return obteVan;
		}
		else{
			SamMain.logger.warning("Header record not saved!!!!!!!!");
			return null;
		}
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date){
		this.date = date;
	}
	
	public void setHtmlVatDetails(Sam_2 ws){
		// Each entry is put under its source key, so keys already present are overwritten and keys
		// missing from the source stay in the map.
		Set<String> s1 = ws.T_Manager.vatTable.keySet();	  	
   		Iterator<String> vIterator = s1.iterator();
   		while (vIterator.hasNext())
   		{
		 	String szVatKey = vIterator.next();
   			VatTable v = ws.T_Manager.vatTable.get(szVatKey); 
   			htmlVatTable.put(szVatKey, v);
   		}
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public int getXactNo() {
		return xactNo;
	}

	public void setXactNo(int xactNo) {
		this.xactNo = xactNo;
	}

	/*
	 * Add receiptLine to List
	 */
	void addReceiptLine(PrinterParms parm) {
		// Insertion order is the order in which sendToPrinter sends and traces the commands.
		receiptLine.add(parm);

		if(parm != null && parm.Descr != null){
			SamMain.logger.finest("### Add receipt type:" + parm.Method + " Descr:" + parm.Descr);
		}
		else{
			SamMain.logger.finest("### Add receipt type:" + parm.Method);
		}
	}

	/*
	 * Clear ReceiptLine List
	 */
	void Clean() {
		SamMain.logger.info("### Clear Receipt");
		// Only the command list is emptied; the saved header, htmlVatTable and the print flags
		// keep their values.
		receiptLine.clear();		
	}

	public void setCustomerDiscount(int discount) {
		custDisc = discount;
	}

	private void resetCustomerDiscount() {
		custDisc = 0;
	}

	public int getCustomerDiscount() {
		return custDisc;
	}

	/**
	 * Returns null when there is no customer, and "" when the first customer has no contacts or
	 * none of type 4. Otherwise it returns the sz_contact of the first contact of type 4. Only
	 * element 0 of customerArray is examined.
	 */
	public String getCustomerEmail(Sam_2 ws){
		if(ws.T_Manager.customerArray.size() == 0)
			return null;
		else{
			Customer customer = ws.T_Manager.customerArray.get(0);
			
			if(customer.contacts != null){
				for(int i = 0; i < customer.contacts.length; i++){
					if(customer.contacts[i].n0_contact_type == 4){
						SamMain.logger.info("EMAIL : " + customer.contacts[i].sz_contact);
						return customer.contacts[i].sz_contact;
					}
				}
				return "";
			}
			else{
				return "";
			}
		}
	}

	/**
	 * isCopy prints a copy. On a fiscal printer this only asks for reprintLastReceipt; otherwise
	 * commands from "<VOUCHERSTART>" onward are dropped, and a bold PrintCR line from message
	 * 51821 is sent after Header and before EndTrans. skipLogHeader suppresses header logging, and
	 * skipPrintCr keeps PrintCR lines out of logreceipt. The lock taken here is released on every
	 * path that reaches the end or the fiscal copy branch.
	 */
	void sendToPrinter(boolean isCopy, boolean skipLogHeader, boolean skipPrintCr, Sam_2 ws) {
		ArrayList<PrinterParms> xactForRetry = new ArrayList<PrinterParms>();
        boolean logHeaderRecVoided = false;
        boolean errorOccurred = false;
		SamMain.logger.info("####### IsFiscal " + ws.isFiscalPrinter() + " skipLogHeader " + skipLogHeader);
		// Non-fiscal printers log the header before anything is printed. Fiscal printers log it
		// after printing, when logHeaderRecord can read the fiscal receipt number, closure number
		// and total.
		if(!ws.isFiscalPrinter() && !skipLogHeader)
			logHeaderRecord(logHeaderRecVoided, ws);

		// Per-run trace state; roundPrinted is instead reset by the "Header" command inside
		// traceReceipt.
		payments = 0;
		totalPrinted = false;
		PrinterParms pc;
		
		// Without a JHIM link nothing is sent and no lock is taken. Commands are only traced into
		// logreceipt so the receipt text is still recorded, and the loop stops after EndTrans.
		if(ws.getNoJhim()){
			for (PrinterParms p : receiptLine) {
				if( "<VOUCHERSTART>".equals(p.Text) ){
					if(isCopy)
						break;
				}
				else if("<MERCHANTBILLING>".equals(p.Text)){
					traceReceipt(p, ws.isRTConfigured(), skipPrintCr, ws);						
				}					
				else{								
					if (p.Method.equals("EndTrans")){
						ws.endTransResult = -1;
						SamMain.logger.info("EndTransaction reached, set EndTransResult to -1");
						if(isCopy){
							pc = new PrinterParms();
							pc.Text = "    " + ws.lh.getMsg(51821, 0);
							pc.Method = "PrintCR";
							pc.Bold = 1;											
						}
					}
					traceReceipt(p, ws.isRTConfigured(), skipPrintCr, ws);
					if (p.Method.equals("EndTrans"))
						break;
				}    
			}
			SamMain.logger.warning("There is no associated JHIM. Log header if necessary and return");
			if(ws.isFiscalPrinter() && !skipLogHeader)							
				logHeaderRecord(logHeaderRecVoided, ws);
			
			return;
		}

		// An empty list returns before the lock is taken, so there is nothing to release.
		if(receiptLine.size() == 0){
			SamMain.logger.warning("### No ReceiptDetails to print");
			return;
		}

		//Get Lock		
		boolean locked = false;
		// Retries Lock.GetLock(ws, 1800) and runs waitSync "GENERIC_INPUT" between attempts; there
		// is no limit on the number of attempts.
		do{
			locked = Lock.GetLock(ws, 1800);
			if(!locked) ws.waitSync.execute("GENERIC_INPUT", false);
		}while(locked == false);

		SamMain.logger.info("Is a copy? " + isCopy + " - is fiscal? " + ws.isFiscalPrinter());
		// For a fiscal copy the printer reprints its last receipt itself; the lock is released and
		// the method returns without calling voidCashCnt or logging a header.
		if(isCopy && ws.isFiscalPrinter()){
			new JsonMessage("JHIM", " ", null, null, "Printer", "reprintLastReceipt", 0, null, ws);
			Lock.release(this.getClass().getCanonicalName(), ws);
			return;
		}
		else{ 
			if(ws.isFiscalPrinter()){
				// The fiscal total is first requested and then read, so fiscalTotalBefore reflects
				// the printer before this receipt.
				ws.T_Manager.getFiscalTotal(false, ws);
				fiscalTotalBefore = ws.T_Manager.getFiscalPrinterTotal();
				SamMain.logger.info("--- Fiscal total before to start printing process is " + fiscalTotalBefore);
			}
			
			needToReprintFRcpt = false;
			// Each pass replays the whole list from the start. The loop ends when EndTrans returns
			// 0 without a printer error, when a fiscal error is solved with no reprint needed,
			// when the operator declines a reprint, or when ws.isStopped().
			do{
				//get Lock
				if(!locked){do{
					locked = Lock.GetLock(ws);
					if(!locked) ws.waitSync.execute("GENERIC_INPUT", false);
				}while(locked == false);}
		
				// A pending printer error skips the whole pass and sets endTransResult to -1,
				// which sends control into the error and retry handling below.
				if(!PrinterEvent.showPrnErrStatus(ws)){
					
					for (PrinterParms p : receiptLine){
						// Spooling before each command lets printer replies update
						// PrinterEvent.prnErr and endTransResult while the list is being sent.
						ws.messageSpooler.execute();
                        if(ws.isFiscalPrinter() && PrinterEvent.prnErr){
                            SamMain.logger.warning("Skipped " + p.Method + " because of printer error!");
                            errorOccurred = true;
                            break;
                        }						

						// With printSingleReceipt off, "<--CUT-->" closes the current non-fiscal
						// document and opens a new one with EndNonFiscal, End2ST, Start2ST and
						// StartNonFiscal in that order; the marker itself is neither sent nor
						// traced.
						if( !Parms.printSingleReceipt && "<--CUT-->".equals(p.Text) )
						{
							//Send receipt file to printer and open again
							new JsonMessage("JHIM", " ", null, null, "Printer", "EndNonFiscal", 0, p, ws);							
							new JsonMessage("JHIM", " ", null, null, "Printer", "End2ST", 0, p, ws);							
							new JsonMessage("JHIM", " ", null, null, "Printer", "Start2ST", 0, p, ws);							
							new JsonMessage("JHIM", " ", null, null, "Printer", "StartNonFiscal", 0, p, ws);

							continue;
						}

						// In a copy this marker ends the pass; in an original it is skipped
						// without being sent or traced.
						if( "<VOUCHERSTART>".equals(p.Text) ){
							if(isCopy)
								break;
						}
						else
						{
							// The marker is traced, which only logs, and then splits the document
							// with the same four-command sequence used for the cut marker.
							if("<MERCHANTBILLING>".equals(p.Text)){
								traceReceipt(p, ws.isRTConfigured(), skipPrintCr, ws);						
								new JsonMessage("JHIM", " ", null, null, "Printer", "EndNonFiscal", 0, p, ws);							
								new JsonMessage("JHIM", " ", null, null, "Printer", "End2ST", 0, p, ws);							
								new JsonMessage("JHIM", " ", null, null, "Printer", "Start2ST", 0, p, ws);							
								new JsonMessage("JHIM", " ", null, null, "Printer", "StartNonFiscal", 0, p, ws);
							}					
							else 
							{
								// Setting -1 before EndTrans is sent means the wait below only
								// ends on a result produced by the reply to this EndTrans.
								if (p.Method.equals("EndTrans")){
									ws.endTransResult = -1;
									SamMain.logger.info("EndTransaction reached, set EndTransResult to -1");
									if(isCopy){
										pc = new PrinterParms();
										pc.Text = "    " + ws.lh.getMsg(51821, 0);
										pc.Method = "PrintCR";
										pc.Bold = 1;
										new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);											
									}											
								}
								// Each command is sent first and traced afterwards, so logreceipt
								// follows send order; the trace does not depend on the printer
								// reply.
								new JsonMessage("JHIM", " ", null, null, "Printer", p.Method, 0, p, ws);
								traceReceipt(p, ws.isRTConfigured(), skipPrintCr, ws);
								
								if (p.Method.equals("EndTrans")){
									//Wait for a result
									long timeout = 30000 + Calendar.getInstance().getTimeInMillis();//30" timeout
									long showInfo = 5000 + Calendar.getInstance().getTimeInMillis();//5" showinfo
									if(ws.endTransResult == -1) SamMain.logger.info("Starting Message Spooler because endTransResult is -1");
									while (ws.endTransResult == -1 && !ws.isStopped()){
										ws.messageSpooler.execute();
										
										if(timeout < Calendar.getInstance().getTimeInMillis()){
											SamMain.logger.warning("--------- Timeout on EndTransaction expired! ----------");
											break;
										}										
										else if(showInfo < Calendar.getInstance().getTimeInMillis()){
											MainElvis.logger.severe("Status: Timeout on Show Info");
											ws.jsonFactory.sendJson("GUI", "XACTINFO", 
									        		ws.jsonFactory.BuildParms( 
									        		new ParmVal("Title", ws.lh.getMsg(50286, 0)),
									        		new ParmVal("Val", ws.lh.getMsg(50286, 0)),
									        		new ParmVal("Type", "_prtStatus")),
									        		null, null, 0, ws);																
											showInfo = timeout;
										}								
										try{Thread.sleep(10);}catch(Exception e){}														
									}
									// Any non-zero result, including -1 left by the timeout, stops
									// sending the remaining commands of this pass.
									if(ws.endTransResult != 0)
										break;									
								}
								// In a copy, the bold PrintCR line from message 51821 goes out
								// right after the Header command.
								if(p.Method.equals("Header") && isCopy){									
									pc = new PrinterParms();
									pc.Text = "    " + ws.lh.getMsg(51821, 0);
									pc.Method = "PrintCR";
									pc.Bold = 1;
									new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
								}
							}
							try{Thread.sleep(10);}catch(Exception e){}	
						}
					}	
				}
				else{
					ws.endTransResult = -1;
					SamMain.logger.warning("Skipped printing transaction because of pending printer error");
				}
				
				// Recomputed from prnErr after the pass, replacing the value set when the loop
				// broke on a printer error.
				errorOccurred = ws.isFiscalPrinter() && PrinterEvent.prnErr;
				BaseElvis.logger.info("--- endTransResult is " + ws.endTransResult + " --- errorOccurred is " + errorOccurred);
				if(ws.endTransResult == 0 && !errorOccurred)
					break;
				else if(ws.isFiscalPrinter()){					
					while(!waitForPrinterErrorSolved(ws) && !ws.isStopped());

					// No reprint needed: printer state is reset and the loop ends, so the header
					// is later logged as not voided.
					if(!needToReprintFRcpt){
						SamMain.logger.warning("Fiscal error solved, no need to reprint receipt. Fiscal receipt " +
								ws.T_Manager.getFiscalReceiptNumber() + " Fiscal Total BEFORE " + fiscalTotalBefore + " - CURRENT Fiscal Total " + ws.T_Manager.getFiscalPrinterTotal());
						PrinterEvent.resetAllProperties();
					break;
					}					
					
					// Accepted: state is reset and the next pass takes a new lock. Declined: the
					// header is logged as voided.
					if(AskForReceiptReprinting(ws)){
						//Reset results and retry!!
						errorOccurred = false;
						PrinterEvent.resetAllProperties();
						locked = false;							
					}
					else{
						logHeaderRecVoided = true;
						break;
					}						
				}
				else{
					// A non-fiscal failure asks the operator directly. On a retry the drawer is
					// opened when Drawer.shouldOpenDrawer is set and a JHIM link exists, but only
					// if the extra lock is obtained.
					if(AskForReceiptReprinting(ws)){
						//Reset results and retry!!
						errorOccurred = false;
						PrinterEvent.resetAllProperties();
						locked = false;							
						
						if(Drawer.shouldOpenDrawer && !ws.getNoJhim()){
							//Open drawer
							Drawer drawer = new Drawer();						
							if(Lock.GetLock(ws))
								drawer.Open(false, ws);
						}
					}
					else
						break;				
				}
			}while(!ws.isStopped());
			
			// Fiscal printers log the header here, with the voided flag set when the operator
			// declined a reprint.
			if(ws.isFiscalPrinter() && !skipLogHeader)
				logHeaderRecord(logHeaderRecVoided, ws);
		}
		
		// Reached only on the paths that printed through the loop; the no-JHIM, empty-list and
		// fiscal-copy paths return earlier.
		ws.voidCashCnt();
		Lock.release(this.getClass().getCanonicalName(), ws);
	}	

	//Additional Headers
	private void printAdditionalHeader(Sam_2 ws){
		// One PrinterParms is reused for every send, and only Text changes between them; each
		// non-null Parms.addHeader1 to addHeader9 is sent in order as a bold "AdditionalHeader".
		PrinterParms pc = new PrinterParms();
		pc.Method = "AdditionalHeader";
		pc.Bold = 1;
	
		if(Parms.addHeader1 != null){
			pc.Text = Parms.addHeader1;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
	
		if(Parms.addHeader2 != null){
			pc.Text = Parms.addHeader2;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
	
		if(Parms.addHeader3 != null){
			pc.Text = Parms.addHeader3;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
	
		if(Parms.addHeader4 != null){
			pc.Text = Parms.addHeader4;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
	
		if(Parms.addHeader5 != null){
			pc.Text = Parms.addHeader5;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
	
		if(Parms.addHeader6 != null){
			pc.Text = Parms.addHeader6;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
	
		if(Parms.addHeader7 != null){
			pc.Text = Parms.addHeader7;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
	
		if(Parms.addHeader8 != null){
			pc.Text = Parms.addHeader8;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
	
		if(Parms.addHeader9 != null){
			pc.Text = Parms.addHeader9;
			new JsonMessage("JHIM", " ", null, null, "Printer", pc.Method, 0, pc, ws);
		}
		
	}
	
	/**
	 * Returns true when the error clears with EndTrans result 0, or when a cancel ends with result
	 * 0 or 111; in the cancel case it also sets needToReprintFRcpt. Returns false for any other
	 * cancel result, including -1 left after the 10 s timeout. The early true return leaves
	 * needToReprintFRcpt unchanged.
	 */
	private boolean waitForPrinterErrorSolved(Sam_2 ws){
        JsonObjectNodeBuilder parm = null;
        ArrayList<ParmVal> pArray = new ArrayList<ParmVal>();
        PrinterParms pp = new PrinterParms();
        Date date = new Date();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = simpleDateformat.format(date);
        int cancelResult = 0;
        Long _lastDialogUpdate = 0L;
		Long _lastStatusRequest = 0L;
        boolean _dialogOpen = false;                    
        
        BaseElvis.logger.info("[waitForPrinterErrorSolved] sending INFO_DIALOG_CLOSE (prnErr: " + PrinterEvent.prnErr + ", endTransResult: " + ws.endTransResult + ")");
        JsonObjectNodeBuilder _parms = ws.jsonFactory.BuildParms(new ParmVal("_id", "printer.error"));
        // Any printer error dialog still open is closed, then the method waits 350 ms before
        // reading the printer state.
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", _parms, null, null, 0, ws);
        
        try{Thread.sleep(350);}catch(Exception e){}
        
        // Verifico status del printer...
        if( (!PrinterEvent.prnErr) && (ws.endTransResult == 0) )
        {
        	// Notifico messaggio di errore risolto e ritorno true...
        	SamMain.logger.warning("[waitForPrinterErrorSolved] Printer error solved! Quit and ask receipt printing...");
        	return( true );
        }
        // Stampante in errore... notifico per 'InfoDialog'...
        else
        {
        	// Richiedo stato attuale del printer...
        	BaseElvis.logger.info("[waitForPrinterErrorSolved] asking Printer status to JHIM");
        	// The request time is stored so that repeat status requests go out at most once per
        	// second.
        	new JsonMessage("JHIM", " ", null, null, "Printer", "currStatus", 1, null, ws);
            
        	_lastStatusRequest = System.currentTimeMillis();
        	
        	// Looping...
            do
            {
            	// Overflow control...
            	if( _lastStatusRequest > System.currentTimeMillis() ) _lastStatusRequest = 0L;
            	if( _lastDialogUpdate > System.currentTimeMillis() ) _lastDialogUpdate = 0L;
            	
            	// Spool messages...
                ws.messageSpooler.execute();                

                // In caso di printer error visualizzo dialog (usando json direttamente) e richiedo stato macchina...
                if( PrinterEvent.prnErr && (!_dialogOpen) )
                {
                	BaseElvis.logger.info("[waitForPrinterErrorSolved] sending INFO_DIALOG_OPEN (prnErr: " + PrinterEvent.prnErr + ", endTransResult: " + ws.endTransResult + ")");
                    pArray.add( new ParmVal("_id", "printer.error") );
                    pArray.add( new ParmVal("Title", ws.lh.getMsg(50195,0)) );
                    pArray.add( new ParmVal("Info2", ws.lh.getMsg(50196,0)) );
                    pArray.add( new ParmVal("Info3", now) );
                    pArray.add( new ParmVal("Button", ws.lh.getMsg(30,0)) );
                    pArray.add( new ParmVal("Callback", "NONE") );

                    parm = ws.jsonFactory.BuildParms( pArray.toArray(new ParmVal[pArray.size()]) );

                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                    
                    PrinterEvent.cleanErrorStatus(ws);
                    
                    // Richiedo stato printer...
                    BaseElvis.logger.info("[waitForPrinterErrorSolved] asking Printer status to JHIM");
                    new JsonMessage("JHIM", " ", null, null, "Printer", "currStatus", 1, null, ws);
                    _lastStatusRequest = System.currentTimeMillis();
                    
                    _dialogOpen = true;
                }
                
                // Verifico messaggio di evasione scontrino...
                if( (ws.endTransResult == 0) && (!PrinterEvent.prnErr) )
                {
                	SamMain.logger.info("Received EndTransResult = 0 - Exit from loop for printer error solved!");
                	BaseElvis.logger.info("[waitForPrinterErrorSolved] Got EndTransResult = 0, break loop (prnErr: " + PrinterEvent.prnErr + ", endTransResult: " + ws.endTransResult + ")");
                	break;
                }
                
                // Aggiorno data per vis. a video...
                now = simpleDateformat.format(date);
                
                // In caso di printer error aggiorno l'infoDialog...
                if( PrinterEvent.prnErr )
                {
                	// Richiedo aggiornamento update-dialog...
                	if( (System.currentTimeMillis() - _lastDialogUpdate) > 1000 )
                	{
	                	BaseElvis.logger.info("[waitForPrinterErrorSolved] sending INFO_DIALOG_UPDATE (prnErr: " + PrinterEvent.prnErr + ", endTransResult: " + ws.endTransResult + ")");
	                	pArray.clear();
	                    pArray.add( new ParmVal("_id", "printer.error") );
	                    pArray.add( new ParmVal("Title", ws.lh.getMsg(50195,0)) );
	                    if( PrinterEvent.szErrDescr != null )
	                    	pArray.add( new ParmVal("Info2", PrinterEvent.szErrDescr) );
	                    else
	                    	pArray.add( new ParmVal("Info2", ws.lh.getMsg(50086,0)) );
	                    pArray.add( new ParmVal("Info3", now) );
	                    pArray.add( new ParmVal("Button", ws.lh.getMsg(30,0)) );
	                    pArray.add( new ParmVal("Callback", "NONE") );
	                    
	                    parm = ws.jsonFactory.BuildParms( pArray.toArray(new ParmVal[pArray.size()]) );
	
	                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, null, null, 0, ws);
	                    
	                    _lastDialogUpdate = System.currentTimeMillis();
                	}
                    
                    // Pausa...
                    try{Thread.sleep(50);}catch(Exception e){}
                }
                
                // Aggiorno date...
                date = new Date();
                
                // Verifico lock e richiedo nel caso...
                if( !Lock.isLocked() ) Lock.asyncGetLock( ws );
                
                // In caso di scadenza time-out fra un messaggio di stato e un altro, richiedo...
                if( (System.currentTimeMillis() - _lastStatusRequest) > 1000 )
                {
	            	// Richiedo stato attuale del printer...
	            	BaseElvis.logger.info("[waitForPrinterErrorSolved] asking Printer status to JHIM");
	            	new JsonMessage("JHIM", " ", null, null, "Printer", "currStatus", 1, null, ws);
	            	_lastStatusRequest = System.currentTimeMillis();
                }
            }
            while( (PrinterEvent.prnErr == true) && !ws.isStopped() );
        }               
        
        // Verifico se chiusura va a buon fine...
        if( ws.endTransResult == 0 )
        {
        	SamMain.logger.info("Received EndTransResult = 0 - Dialog Closed");
        	
        	BaseElvis.logger.info("[waitForPrinterErrorSolved] sending INFO_DIALOG_CLOSE (prnErr: " + PrinterEvent.prnErr + ", endTransResult: " + ws.endTransResult + ")");
        	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
        	
        	return true;
        }
        	
        BaseElvis.logger.info("[waitForPrinterErrorSolved] sending CANCEL (prnErr: " + PrinterEvent.prnErr + ", endTransResult: " + ws.endTransResult + ")");
        
        // The result is set to -1 before Cancel is sent, so the loop below waits for the reply to
        // this cancel, for up to 10 s, spooling every 50 ms.
        ws.T_Manager.setFiscalCancelResult(-1);
        
        pp.Descr = "Errore stampante";
        new JsonMessage("JHIM", " ", null, null, "Printer", "Cancel", 1, pp, ws);
        
        long timeout = 10000 + Calendar.getInstance().getTimeInMillis();
        
        while(ws.T_Manager.getFiscalCancelResult() == -1 && !ws.isStopped()){
            ws.messageSpooler.execute();
            
            try{Thread.sleep(50);}
            catch(Exception e){}
            
            if(timeout < Calendar.getInstance().getTimeInMillis()){
                break;
            }
        }
        
        cancelResult = ws.T_Manager.getFiscalCancelResult();

        SamMain.logger.fine("Fiscal Cancel Result is: " + cancelResult);
        
        // Chiudo dialog prima di asking-reprint-receipt...
        BaseElvis.logger.info("[waitForPrinterErrorSolved] sending INFO_DIALOG_CLOSE (prnErr: " + PrinterEvent.prnErr + ", endTransResult: " + ws.endTransResult + ")");
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
        
        // Verifico se cancel è andato a buon fine...
        BaseElvis.logger.info("[waitForPrinterErrorSolved] cancelResult = " + cancelResult + " (prnErr: " + PrinterEvent.prnErr + ", endTransResult: " + ws.endTransResult + ")");
		// Any result other than 0 or 111 makes the caller repeat the whole wait.
		if( (cancelResult != 0) && (cancelResult != 111) )
		{
			return false;
		}

		JhimError.lastError = false;
		// For 111 the fiscal totals decide. Before 1000 and current 1250 means the total moved, so
		// no reprint. Equal totals, or a before value of -1, set a reprint. A result of 0 always
		// sets a reprint.
		if( cancelResult == 111 )
		{
            int currentFiscalTotal = ws.T_Manager.getFiscalPrinterTotal();
            SamMain.logger.info("Cancel Result is: " + cancelResult + " fiscal total BEFORE is " + fiscalTotalBefore + " and current is " + currentFiscalTotal);
            if(fiscalTotalBefore != currentFiscalTotal && fiscalTotalBefore != -1){
                needToReprintFRcpt = false;
            }		
            else{
                SamMain.logger.warning("Fiscal Total before and after is the same. Try to reprint receipt!");
                needToReprintFRcpt = true;
            }
		}		
		else
		    needToReprintFRcpt = true;
		
		SamMain.logger.warning("Fiscal Cancel Result is: " + cancelResult + " Need to reprint? " + needToReprintFRcpt);
		return true;
		
	}
	
	/**
	 * A Z-read user on a non-fiscal printer gets false without a prompt. Otherwise the operator is
	 * asked with messages 50133 and 50134. On a fiscal printer a refusal raises an "FPRTVOID"
	 * alert with the transaction number and user before returning false.
	 */
	private boolean AskForReceiptReprinting(Sam_2 ws){
		if(!ws.isFiscalPrinter() && ws.operatorLogIn.isZREADUser())
			return false;
		if (ws.AreYouSure(ws.lh.getMsg(50133, 0), ws.lh.getMsg(50134, 0))) {
            SamMain.logger.warning("Retry printing of receipt. First of all send reset to printer!");
			return true;
		}
		else{
			if(ws.isFiscalPrinter())
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 5, "FPRTVOID", "Scontrino fiscale annullato da " + ws.userId, ws.operator_id, "SAM", ws);
		}	
		return false;
	}
	
	/**
	 * Stores a reference to the caller's object; the freshly built Rdb_log is replaced at once.
	 * Later changes by logHeaderRecord therefore modify the caller's instance.
	 */
	public void saveLogHeader(Rdb_log obteVan){
		this.obteVan = new Rdb_log();
		this.obteVan = obteVan;
		SamMain.logger.info("Saved RDB_LOG header for further processing!");
	}    
	
	/**
	 * Completes the saved header and sends it as JSON through SendYB, then sets it to null. A
	 * voided transaction gets BL_VOIDED "1" and BL_SUSPENDED "0", while a non-voided one leaves
	 * BL_SUSPENDED as it was. The card, voucher and loyalty flags are written as "true" only when
	 * set. On a fiscal printer, the fiscal number, closure, total and quoted serial overwrite the
	 * earlier values.
	 */
	public void logHeaderRecord(boolean xactVoided, Sam_2 ws) {		
		Rdb_log obteVan = new Rdb_log();
    	  	
		obteVan = getObteVan();
		
		if (obteVan != null){
			if(!ws.isRTConfigured())
				obteVan.N0_FISCAL_XACT_NO = ws.T_Manager.getFiscalReceiptNumber() + "";
			
			if(xactVoided){
				obteVan.BL_VOIDED = "1";
				obteVan.BL_SUSPENDED = "0";
			}
			else
				obteVan.BL_VOIDED = "0";
			
			if(Parms.scontrinoInChiaro || ws.printReceiptLayout != null){
				if(ws.T_Manager.bl_pre_pay_card)
					obteVan.BL_PREPAID_CARD = "true";
				if(ws.T_Manager.bl_voucher)
					obteVan.BL_VOUCHER = "true";
				if(ws.T_Manager.bl_loyalty)
					obteVan.BL_LOYALTY = "true";
			}
			
			if(ws.isFiscalPrinter()){
				obteVan.N2_TOT_PPAID_AMT = ws.T_Manager.getFiscalPrinterTotal() + "";
				obteVan.N0_FISCAL_CLOSE_NO = ws.getFiscalClosureNumber() + "";
				obteVan.N0_FISCAL_XACT_NO = ws.T_Manager.getFiscalReceiptNumber() + "";
				obteVan.SZ_FISC_SERIAL_NO = "'" + ws.getSzFiscalSerialNumber() + "'";
			}

			SendYB.execute(20000, JsonUtil.obj2json(obteVan), ws);
    		
			SamMain.logger.info("Logging HEADER for XACT[" + obteVan.N0_XACT_NO + "] TOTAL[" + obteVan.N2_AMOUNT_PRICE + "]");
			this.obteVan = null;
		}else{
			SamMain.logger.severe("Missing header record to log. Please check code!!!!");
		}
	}

	/**
	 * Turns one command into zero or more NewReceiptLines appended to ws.T_Manager.logreceipt.
	 * Most lines are a 27-character left-aligned label plus a 10-character amount ("%-27.27s
	 * %10.10s"). Amounts are whole hundredths: Price 1250 is logged as "12,50". Every appended
	 * line must be a new object, because the list keeps references.
	 */
	private void traceReceipt(PrinterParms p, boolean isRT, boolean skipPrintCr, Sam_2 ws){
		NewReceiptLines newReceiptLine = new NewReceiptLines();
		
		String rcptLine = new String();		
		String tmp=new String();
		int roundAmt ;
		int change ; String szRoundDescr;
		long vatTotalAmount; int vatAmt;
		String amtFormatted;


		if ("<MERCHANTBILLING>".equals(p.Text)){
			SamMain.logger.fine("  ---- Merchant Billing ----");
			return;
		}		
		
		switch(p.Method) {
	 
		case "Header": 
			SamMain.logger.fine("  ---- Testata Scontrino ----");
			roundPrinted = false;
			return;
		case "PrintCRSpecial":
		case "PrintCR": 
			SamMain.logger.fine("  " + p.Text);
			rcptLine = p.Text + "";
			// Lines containing "->" lose their first whitespace character, so "  -> x" becomes "
			// -> x".
			if(rcptLine.contains("->"))
				rcptLine = rcptLine.replaceFirst("\\s", "");
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = rcptLine;	
			
			// skipPrintCr keeps only PrintCR and PrintCRSpecial lines out of logreceipt; they are
			// still logged.
			if(!skipPrintCr)
				ws.T_Manager.logreceipt.add(newReceiptLine);
			
			return;
		case "NegItem":
			// Type 2 and Type 0 use labels 51392 and 51393, and the price is shown negated, so
			// Price 300 is formatted as -300. Other types add nothing.
			if(p.Type == 2){
				SamMain.logger.fine(String.format("  " + ws.lh.getMsg(51392, 0) + " %-20.20s  -%d,%02d", p.Descr, p.Price / 100, p.Price % 100 ));

				tmp = ws.lh.getMsg(51392, 0) + " " + p.Descr ;
				rcptLine = String.format("%-27.27s %10.10s", tmp , formatCurrency.getFormatted(-p.Price));
				newReceiptLine.type  = p.RcptType; 
				newReceiptLine.val = rcptLine;				
				ws.T_Manager.logreceipt.add(newReceiptLine);
			}
			else if(p.Type == 0){
				SamMain.logger.fine(String.format("  " + ws.lh.getMsg(51393, 0) + "   %-20.20s  -%d,%02d", p.Descr, p.Price / 100, p.Price % 100 ));				
				
				tmp = ws.lh.getMsg(51393, 0) + " " + p.Descr ;
				rcptLine = String.format("%-27.27s %10.10s", tmp, formatCurrency.getFormatted(-p.Price));
				newReceiptLine.type  = p.RcptType; 
				newReceiptLine.val = rcptLine;	
				
				ws.T_Manager.logreceipt.add(newReceiptLine);
			}			
			return;
		case "Item":
			// Double quotes in the description become single quotes.
			String descr = p.Descr.replaceAll("\"", "'");
			// p.Qty/1000 is used as the unit count. Above 1000, and when scontrinoInChiaro is off,
			// a unit-price line is added first. Qty 3000 with Price 750 gives 3 units at 250,
			// shown as "  3  x 2,50". Integer division applies, so Qty 2500 counts as 2 units at
			// 375.
			if(p.Qty > 1000 && !Parms.scontrinoInChiaro){
				SamMain.logger.fine(String.format("  %d  x %d,%02d", p.Qty / 1000, (p.Price / (p.Qty / 1000)) / 100 , (p.Price / (p.Qty / 1000)) % 100));	
				rcptLine = String.format("  %d  x %d,%02d", p.Qty / 1000, (p.Price / (p.Qty / 1000)) / 100 , (p.Price / (p.Qty / 1000)) % 100);
				newReceiptLine.type  = p.RcptType; 
				newReceiptLine.val = rcptLine;				
				ws.T_Manager.logreceipt.add(newReceiptLine);
				// A new object is needed here because the unit-price line is already in the list.
				newReceiptLine = new NewReceiptLines();	
			}
			SamMain.logger.fine(String.format("  %27.27s   %d,%02d", descr, p.Price / 100, p.Price % 100 ));	
			rcptLine = String.format("%-27.27s %10.10s", descr, formatCurrency.getFormatted(p.Price));
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = rcptLine;			
			ws.T_Manager.logreceipt.add(newReceiptLine);
			return;
		case "Subtotal":
			SamMain.logger.fine( String.format("  " + ws.lh.getMsg(51394, 0) + "                    %d,%02d", p.Price / 100, p.Price % 100) );
			
			tmp = ws.lh.getMsg(51394, 0) + " ";
			rcptLine = String.format("%-27.27s %10.10s", tmp , formatCurrency.getFormatted(p.Price));
			
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = rcptLine;	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			return;
		case "Total":
			// With RT, the first Total adds the total (message 51395) and the VAT amount from
			// getVatTotalAmount cast to int, and every Total adds its payment line even when it is
			// zero. Without RT, the total uses message 51397 and only non-zero payments get a
			// line.
			if(isRT){
				if(!this.totalPrinted){
					
					amtFormatted = formatCurrency.getFormatted(p.Total);
					SamMain.logger.fine(String.format("  %-27.27s %8.8s", ws.lh.getMsg(51395, 0), amtFormatted));
					
					tmp = ws.lh.getMsg(51395, 0) + " ";
					rcptLine = String.format("%-27.27s %10.10s", tmp, amtFormatted);
					newReceiptLine.type  = p.RcptType; 
					newReceiptLine.val = rcptLine;	
					ws.T_Manager.logreceipt.add(newReceiptLine);

					vatTotalAmount = ws.T_Manager.getVatTotalAmount();

					vatAmt = (int)vatTotalAmount;
					amtFormatted = formatCurrency.getFormatted(vatAmt);
					SamMain.logger.fine(String.format("  %-27.27s %8.8s", ws.lh.getMsg(51396, 0), amtFormatted));
					
					tmp = ws.lh.getMsg(51396, 0) + " ";
					rcptLine = String.format("%-27.27s %10.10s", tmp, amtFormatted);
					newReceiptLine = new NewReceiptLines();
					newReceiptLine.type  = p.RcptType; 
					newReceiptLine.val = rcptLine;		
					ws.T_Manager.logreceipt.add(newReceiptLine);
					
					this.totalPrinted = true;
				}
							
				amtFormatted = formatCurrency.getFormatted(p.Payment);
				SamMain.logger.fine(String.format("  %-27.27s %8.8s", p.Descr, amtFormatted));
				
				rcptLine = String.format("%-27.27s %10.10s", p.Descr, amtFormatted);
				newReceiptLine = new NewReceiptLines();
				newReceiptLine.type  = p.RcptType; 
				newReceiptLine.val = rcptLine;
				ws.T_Manager.logreceipt.add(newReceiptLine);
			}
			else{
				if(!this.totalPrinted){
					amtFormatted = formatCurrency.getFormatted(p.Total);
					SamMain.logger.fine(String.format("  %-27.27s %8.8s", ws.lh.getMsg(51397, 0), amtFormatted));
					tmp = ws.lh.getMsg(51397, 0) + " ";	
					
					newReceiptLine.type  = p.RcptType; 
					newReceiptLine.val = String.format("%-27.27s %10.10s", tmp, amtFormatted);	
					ws.T_Manager.logreceipt.add(newReceiptLine);
					this.totalPrinted = true;
				}
				if(p.Payment != 0){
					amtFormatted = formatCurrency.getFormatted(p.Payment);
					newReceiptLine = new NewReceiptLines();
					SamMain.logger.fine(String.format("  %-27.27s %8.8s", p.Descr, amtFormatted));
					newReceiptLine.type  = p.RcptType; 
					newReceiptLine.val = String.format("%-27.27s %10.10s", p.Descr, amtFormatted);					
					ws.T_Manager.logreceipt.add(newReceiptLine);
				}	
			}
			
			// Summed before the RT checks below, which compare it with the receipt total.
			this.payments += p.Payment;			
			
			// Only with RT. Rounding is re-summed on each Total but traced once, labelled with the
			// rounding tender's default description or "Arrotondamento". The absolute value is
			// used when the device option asks for it, and that value also enters the change
			// check.
			if(ws.isRTConfigured()){
				roundAmt = getRounding(ws);
				if(roundAmt != 0 && this.roundPrinted == false){
					szRoundDescr = "Arrotondamento";
					TenderRecord tr = ws.T_Manager.getTenderForRounding();
					newReceiptLine = new NewReceiptLines();
					
					if(tr != null)
						szRoundDescr = tr.sz_default_descr;
					
					if(ws.deviceOptions.bl_log_round_with_abs_value)
						roundAmt = Math.abs(roundAmt);
					
					amtFormatted = formatCurrency.getFormatted(roundAmt);
					SamMain.logger.fine(String.format("  %s          %10s", szRoundDescr, amtFormatted));
					
					newReceiptLine.type  = p.RcptType; 
					newReceiptLine.val = String.format("%-27.27s %10.10s", szRoundDescr, amtFormatted);	
					ws.T_Manager.logreceipt.add(newReceiptLine);
					this.roundPrinted = true;
				}				
				// A change line is traced only once payments exceed total plus rounding. Total 998
				// with rounding 2 and payments 1000 gives 1000 <= 1000, so it returns. Payments
				// 2000 go on to getChange.
				if(this.payments <= p.Total + roundAmt)
					return;
				
				change = getChange(ws);
				// A zero sum of change tenders adds no line.
				if(change != 0){		
					newReceiptLine = new NewReceiptLines();
					amtFormatted = formatCurrency.getFormatted(change);
					SamMain.logger.fine( String.format("  " + ws.lh.getMsg(51398, 0) + "                         %s", amtFormatted) );
					tmp = ws.lh.getMsg(51398, 0) + " ";
					newReceiptLine.type  = p.RcptType; 
					newReceiptLine.val = String.format("%-27.27s %10.10s", tmp, amtFormatted);
					ws.T_Manager.logreceipt.add(newReceiptLine);
				}				
			}
			
			return;
		// The tax code line is framed by two separator lines, each a separate list entry.
		case "SetPersonalTaxCode":			
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = " =============================================== ";	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			newReceiptLine = new NewReceiptLines();
			newReceiptLine.type  = p.RcptType; 
			// The closing separator gets its own object, so the tax code text keeps its list
			// entry.
			newReceiptLine.val = "  \t\t" + ws.lh.getMsg(51391, 0) + " " + p.CodiceFiscale;	
			ws.T_Manager.logreceipt.add(newReceiptLine);	
			newReceiptLine = new NewReceiptLines();
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = " =============================================== ";	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			SamMain.logger.fine(" ===============================================");
			SamMain.logger.fine("  \t\tCodice Fiscale " + p.CodiceFiscale);
			SamMain.logger.fine(" ===============================================");
			return;
		// The business code is framed by separator lines like the personal tax code, but with no
		// label.
		case "SetBusinessTaxCode":			
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = " =============================================== ";	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			newReceiptLine = new NewReceiptLines();
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = " " + p.CodiceFiscale;	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			newReceiptLine = new NewReceiptLines();
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = " =============================================== ";	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			SamMain.logger.fine(" ===============================================");
			SamMain.logger.fine("      Partita IVA: " + p.CodiceFiscale);
			SamMain.logger.fine(" ===============================================");
			return;		
		case "SetLotteryCode":
			// Centres the lottery code in a 40-character field below a fixed caption line.
			tmp = StringUtils.center(p.LotteryCode, 40);
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = " Codice Lotteria oppure Codice fiscale ";	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			newReceiptLine = new NewReceiptLines();
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = tmp;	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			SamMain.logger.fine(" ===============================================");
			SamMain.logger.fine("      Codice Lotteria: " + p.LotteryCode);
			SamMain.logger.fine(" ===============================================");
			return;
		// These commands and EndTrans only mark document boundaries in the log; they add nothing
		// to logreceipt.
		case "StartNonFiscal":
			SamMain.logger.fine("  ---- Inizio Scontrino NON Fiscale ----");
			return;
		case "EndNonFiscal":
			SamMain.logger.fine("  ---- Fine Scontrino NON Fiscale ----");
			return;
		case "EndTrans":
			SamMain.logger.fine("  -- Fine Scontrino --");
			rcptLine = "  -- Fine Scontrino --";
			return;
		case "Back2ST":
	
			return;
		case "Start2ST":
	
			return;
		case "DiscTotal":
			SamMain.logger.fine( String.format("  %27.27s  -%d,%02d", p.Descr, p.Price / 100, p.Price % 100) );
			
			// The amount is formatted from p.Price as passed in, while the log line prints it with
			// a leading minus.
			rcptLine = String.format("%-27.27s %10.10s", p.Descr, formatCurrency.getFormatted(p.Price));
			newReceiptLine.type  = p.RcptType; 
			newReceiptLine.val = rcptLine;	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			return;
		case "End2ST":
	
			return;
		case "PrintBarcode":				
			// Records the barcode text together with its numeric p.Type.
			rcptLine = "- Barcode: " + p.Text + " -- Tipo: " + p.Type;
			SamMain.logger.fine(rcptLine);
			newReceiptLine.type = p.RcptType; 
			newReceiptLine.val = rcptLine;	
			ws.T_Manager.logreceipt.add(newReceiptLine);
			return;
		case "Cancel":
			SamMain.logger.fine("  " + "---- Scontrino Annullato ----");
			return;
			
		// Unknown methods are only warned about; nothing is added to logreceipt.
		default:
			SamMain.logger.warning("Not implemented method = " + p.Method + ", Value = " + p.Descr);
		}          
	}

	/**
	 * Sums the amounts of non-voided tenders that isRoundingTender accepts, over the first
	 * getTenderCount entries. Two such tenders of 2 and -1 give 1.
	 */
	private int getRounding(Sam_2 ws) {
		TenderRecord [] tnd = ws.T_Manager.getTenderArray();

		int roundAmt = 0;
		for(int e = 0; e < ws.T_Manager.getTenderCount(); e++){
			if(ws.T_Manager.isRoundingTender(tnd[e].tender_type) && tnd[e].bVoided == false){
				roundAmt = roundAmt + tnd[e].amount;
			}
		}
		return roundAmt;	
	}

	/**
	 * Sums the amounts of non-voided tenders flagged bIsChange, over the same tender range as
	 * getRounding.
	 */
	private int getChange(Sam_2 ws){
		TenderRecord [] tnd = ws.T_Manager.getTenderArray();

		int changeAmt = 0;
		for(int e = 0; e < ws.T_Manager.getTenderCount(); e++){
			if(tnd[e].bIsChange && tnd[e].bVoided == false){
				changeAmt = changeAmt + tnd[e].amount;
			}
		}
		return changeAmt;
	}
	
	/**
	 * An empty list returns before any HtmlReceipt is built. Otherwise each command is passed to
	 * one "COMANDA" HtmlReceipt in list order, and a single email is sent at the end.
	 */
	void comandaEmail (Sam_2 ws){

		if(receiptLine.size() == 0){
			SamMain.logger.info("### No ReceiptDetails to email");
			return;
		}
		
		HtmlReceipt hRcpt = new HtmlReceipt("COMANDA");
		for (PrinterParms p : receiptLine) {							
			SamMain.logger.info("Key = " + p.Method + ", Value = " + p.Descr);
			hRcpt.send(p, ws);
		}	
		
		hRcpt.email(ws);
		
	}
}
