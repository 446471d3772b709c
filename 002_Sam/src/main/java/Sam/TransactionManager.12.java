package Sam;
import Obtevan.Rdb_log_fisc;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import json.JsonMessage;
import json.JsonUtil;

import jwebsocket.ParmVal;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable, MsgConstants{

	Date date = new Date();
    SimpleDateFormat simpleDateformat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public	Plu[] pluArray = new Plu[Parms.maxItem];
	public	TenderRecord[] tenderArray = new TenderRecord[50];
	private String szDailyClosResult = "n/a";
	public int tenderCount = 0;
	private int itemLines = 0;
	private int originalXact = 0;
	private int originalAmount = -1; 
	private int fiscalPrinterTotal = -1;
	private int fiscalReceiptNumber = -1;
	private int nonFiscalReceiptNumber = -1;
	private int fiscalPrinterGrandTotal = -1;
	public HashMap<String, VatTable> vatTable = new HashMap<String, VatTable>();
	
	
	/**
	 * Writes the hard totals of the current transaction. It does nothing when the lock cannot be
	 * taken, and it releases the lock itself when it is done.
	 */
	private void writeHardTotals(Sam_2 ws) {
		if(!Lock.GetLock(ws))
			return;

		// One record is written per line: a header, the operator with the net total, one per
		// department, one per VAT rate and one per tender.
		new HardTotals("_HTINFO", ws.lh.getMsg(50249, 0) + ws.Pos_id + ws.lh.getMsg(50227, 0) + ws.getStoreDescr(ws.Store_id) + " (" + ws.Store_id + ")", 0, ws);
		new HardTotals(ws.lh.getMsg(50118, 0),  "" + ws.operatorLogIn.getOperator(), getRunningTotal()  - getTotalDiscount() - getDiscItemSum(), ws);

		Plu p;
		HashMap<String, Integer> hm = new HashMap<String, Integer>();

		for (int i = 0; i < itemLines; i++) {

			p = pluArray[i];
			int price = p.price;
			String dept = "(" + p.dept + ") " + getDeptDescr(p.dept,ws);

			// Voided lines, lines of itemType 3 and zero-price lines do not count toward the
			// department totals.
			if (!p.voided && p.itemType != 3 && price != 0 )
			{
				try {
					Integer total = hm.get(dept);
					if (total == null)
						total = 0;
					// The department net is price × qty less the line discounts, e.g. 250 × 3 − 50
					// = 700. Discounts are looked up with the 1-based line index. A failure on one
					// line only drops that line.
					total += price * p.qty - ws.pim.hp.getDiscountsForThisEntry(i+1, 8, 0,false);
					hm.put(dept, total);
				}
				catch (Exception e) {
					;
				}
			}
		}

		// Departments

		Set<String> s;
		s=hm.keySet();
		for(String ss:s)
			new HardTotals(ws.lh.getMsg(51803, 0), ss, hm.get(ss) , ws);
		
		/*** print VAT ***/
	    s=vatTable.keySet();
	    Iterator<String>vIterator = s.iterator();
	    while(vIterator.hasNext())
	    {
	    	String szVatRate = vIterator.next();
	    	VatTable v = vatTable.get(szVatRate);
			SamMain.logger.info("Found VAT " + szVatRate);
			new HardTotals(ws.lh.getMsg(51791, 0), szVatRate, v.amount, ws);
	    }
		
		//
		// Tenders
		//

		int tenderAmount = 0;
		for (int i = 0; i < tenderCount; i++)
		{
			// ROUNDING_ABS tenders are recorded as an absolute amount, so -3 is recorded as 3; all
			// other tenders keep their sign.
			if (tenderArray[i].tender_type.equalsIgnoreCase("ROUNDING_ABS"))
				tenderAmount = Math.abs(tenderArray[i].amount);
			else
				tenderAmount = tenderArray[i].amount;
			new HardTotals(ws.lh.getMsg(50083, 0), tenderArray[i].sz_default_descr,tenderAmount, ws);
		}
		Lock.release(this.getClass().getCanonicalName(),ws);
	}


	/**** DAILY CLOSURE (ZREAD) AUTO + MANUAL */
	
	private boolean executeZread(boolean showGui,Sam_2 ws)
	{
		FormatCurrency fc = new FormatCurrency();
		if(!showGui)
			SamMain.logger.info("######### Z-READ-AUTO Executing ########## ");
			
		if(showGui == true)
		{
			// Open InfoDialog
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																new ParmVal("Image", ""), 
																new ParmVal("Info1", ws.lh.getMsg(50085, 0)), 
																new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																new ParmVal("Info3", ""),
																new ParmVal("Button", ""),
																new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
		}
		
		if(!showGui)
			SamMain.logger.info("######### Z-READ-AUTO getFiscalTotal ########## ");
		ws.T_Manager.getFiscalTotal(false, ws);
		
		SamMain.logger.info("##### fiscalPrinterTotal: " + fiscalPrinterTotal );
        // The total starts at -1, so if it is still -1 after the query, the printer did not
        // answer; the closure stops before any data is collected.
        if (fiscalPrinterTotal == -1)
        {
        	SamMain.logger.info("##### QUIT!");
        	return false;
        }
		String currAmt = fc.getFormatted(fiscalPrinterTotal); 	
		if(showGui == true)
		{	
			// Update InfoDialog
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																new ParmVal("Image", ""), 
																new ParmVal("Info1", ws.lh.getMsg(50088, 0)), 
																new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt),
																new ParmVal("Button", ""),
																new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
		}

		SamMain.logger.info("##### fiscalClosure: "+ ws.getFiscalClosureNumber() );
		ws.T_Manager.getFiscalClosureNumber(false, ws);
		
		if(showGui == true)
		{
			// Update InfoDialog
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																new ParmVal("Image", ""), 
																new ParmVal("Info1", ws.lh.getMsg(50090, 0)), 
																new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ ws.lh.getMsg(50091, 0)+ws.getFiscalClosureNumber()),
																new ParmVal("Button", ""),
																new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
		}	

		
	      SamMain.logger.info("##### fiscalClosure: getFiscalSerialNumber");   
	      ws.T_Manager.getFiscalSerialNumber(false, ws);
	      
	      if(showGui == true)
	      {
	          // Update InfoDialog
	  		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
	  															new ParmVal("Image", ""), 
	  															new ParmVal("Info1", ws.lh.getMsg(50092, 0)), 
	  															new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
	  															new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ " #Clos " +ws.getFiscalClosureNumber() + " S/N "+ws.getSzFiscalSerialNumber()),
	  															new ParmVal("Button", ""),
	  															new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
	  		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
	      }
	      

	      SamMain.logger.info("##### fiscalClosure: getFiscalReceiptNumber");	    
	      ws.T_Manager.getFiscalReceiptNumber(false, ws);
			if(showGui == true)
			{
				// Update InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																	new ParmVal("Image", ""), 
																	new ParmVal("Info1", ws.lh.getMsg(50093, 0)), 
																	new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																	new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ " #Clos " +ws.getFiscalClosureNumber() + " S/N "+ws.getSzFiscalSerialNumber() + " #SF "+ fiscalReceiptNumber),
																	new ParmVal("Button", ""),
																	new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
			}
		    SamMain.logger.info("##### fiscalClosure: getNonFiscalReceiptNumber");
			ws.T_Manager.getNonFiscalReceiptNumber(false, ws);		
			if(showGui == true)
			{
				// Update InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																	new ParmVal("Image", ""), 
																	new ParmVal("Info1", ws.lh.getMsg(50094, 0)), 
																	new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																	new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ " #Clos " +ws.getFiscalClosureNumber() + " S/N "+ws.getSzFiscalSerialNumber() + " #SF "+ fiscalReceiptNumber + " #SNF "+ nonFiscalReceiptNumber),
																	new ParmVal("Button", ""),
																	new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
			}	
			SamMain.logger.info("######### Request for Daily Closure ##########");	//ask to Daily Closure to JHIM . wait!
			long timeOut = 30000L;
			// The result must be reset before the request is sent, otherwise a result left from an
			// earlier closure would end the wait loop at once.
			ws.T_Manager.setSzDailyClosResult("n/a");
			// ask to print daily closure of fiscal printer
			new JsonMessage("JHIM", " ", null, null, "Printer", "DailyClos", 1, null, ws);
			// The timeout is turned into an absolute deadline in milliseconds, e.g. a request at
			// 1,000,000 ms gives a deadline of 1,030,000 ms.
			timeOut += Calendar.getInstance().getTimeInMillis();
			SamMain.logger.info("######### WAIT DAILY CLOSE START ##########");
			while ("n/a".equalsIgnoreCase(szDailyClosResult) && ws.isStopped() == false)
			{
				ws.messageSpooler.execute();
				if (timeOut < Calendar.getInstance().getTimeInMillis())
				{
					/*TODO handle time out error */	
					break;
				}
			}
			SamMain.logger.info("######### WAIT DAILY CLOSE END ########## result " + szDailyClosResult);
			// Only "KO" aborts the closure; a timeout leaves the result at "n/a" and the closure
			// still goes on as successful.
			if ("KO".equalsIgnoreCase(szDailyClosResult))
			{
				/*TODO handle error during daily closure */
				return false;
			}
			
		 ws.T_Manager.getFiscalGrandTotal(ws);
			if(showGui == true)
			{
				// Update InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																		new ParmVal("Image", ""), 
																		new ParmVal("Info1", ws.lh.getMsg(50095, 0)), 
																		new ParmVal("Info2", ws.lh.getMsg(50096, 0)), 
																		new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ " #Clos " +ws.getFiscalClosureNumber() + " S/N "+ws.getSzFiscalSerialNumber() + " #SF "+ fiscalReceiptNumber + " #SNF "+ nonFiscalReceiptNumber + " Result " + szDailyClosResult),
																		new ParmVal("Button", ws.lh.getMsg(30, 0)),
																		new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
			}
		// The closure number is reset after the closure, so the next read fetches a new value.
		ws.setFiscalClosureNumber(-1);
		BaseElvis.logger.info("################## SET FISCAL CLOSURE NUMBER TO -1") ;

		return true;
	}
	
	
	/**
	 * Ends the day. It is skipped while a transaction is open. In auto mode (shoGui false) it
	 * blocks until JHIM is available. Every path that takes the lock releases it and calls
	 * DailyFiscalClosure.quitLoop, except the no-JHIM branch.
	 */
	public void performDailyClosure(boolean shoGui,Sam_2 ws)
	{
		if(ws.T_Manager.isTransInProgress())
		{
			SamMain.logger.warning("Skip zread auto because transaction is in progress!!!");
			return;
		}
				
		if(shoGui == false)
		{
			SamMain.logger.info("######### Z-READ-AUTO STARTED ########## ");
			SamMain.logger.info("######### WAIT JHIM READY ########## ");
			
			// This loop has no timeout: the auto closure waits here as long as getNoJhim() stays
			// true.
			while(ws.getNoJhim()==true)
			{
				ws.messageSpooler.execute();
			}
			SamMain.logger.info("######### JHIM READY ########## show gui"+shoGui);
		}
		
		if(shoGui == true && !ws.AreYouSure(ws.lh.getMsg(50070, 0), ws.lh.getMsg(50071, 0)))
		{
			SamMain.logger.warning("User "+ws.userId+" has stopped daily closure!");
			return;
		}

		SamMain.logger.info("######### Z-READ-AUTO Try to lock jhim ########## ");
		if(Lock.GetLock(ws) == false)
		{
			if(shoGui == true)
			{
				// Open InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																	new ParmVal("Image", "warning.png"), 
																	new ParmVal("Info1", ws.lh.getMsg(50097, 0)), 
																	new ParmVal("Info2", ws.lh.getMsg(50098, 0)), 
																	new ParmVal("Info3", ws.lh.getMsg(50099, 0)),
																	new ParmVal("Button", ws.lh.getMsg(30, 0)),
																	new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
			}
			Lock.release(this.getClass().getCanonicalName(),ws);
			if(shoGui == false)
				SamMain.logger.info("######### Z-READ-AUTO FAILED TO LOCK JHIM ########## ");
			
			DailyFiscalClosure.quitLoop();
			
			return;
		}
				
		SamMain.logger.info("######### Z-READ-AUTO CALL executeZread ########## ");
		
		// Without JHIM a non-fiscal report is made and the method returns at once, so no closure
		// log record is written.
		if(ws.getNoJhim() == true)
		{
			// No Jhim
			ZReadNonFiscal zread = new ZReadNonFiscal(ws);
			fiscalPrinterTotal = zread.generateZReadReport();
			
			if (true==ws.deviceOptions.bl_open_drawer_eod)
			{
				// Inside the no-JHIM branch this test is true only if JHIM appears during the
				// report.
				if(ws.getNoJhim() == false )
				{
					Drawer drawer = new Drawer();
					if (Lock.GetLock(ws))
					{
						drawer.Open(false, ws);
						Lock.release(this.getClass().getCanonicalName(),ws);
					}
				}
			}
			return;
		}
		
		if(ws.isFiscalPrinter() == true)
		{
			if(executeZread(shoGui, ws)==false)
			{
				if(shoGui==true)
				{
					// Open InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																	new ParmVal("Image", "warning.png"), 
																	new ParmVal("Info1", ws.lh.getMsg(50100, 0)), 
																	new ParmVal("Info2", ws.lh.getMsg(50101, 0)), 
																	new ParmVal("Info3", ws.lh.getMsg(50099, 0)),
																	new ParmVal("Button", ws.lh.getMsg(30, 0)),
																	new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
				}
				Lock.release(this.getClass().getCanonicalName(),ws);
				DailyFiscalClosure.quitLoop();
				return;
			}	
		}
		else
		{
			
			if (true==ws.deviceOptions.bl_print_hard_totals) {
				// print hard totals
				new JsonMessage("JHIM", " ", null, null, "Printer", "printHardTotals",1, null, ws);
			}
			else
			{
				String ns = SendYB.execute(1005,null, ws);
				// The non-fiscal Z-read is made only when the reply is ONLINE; otherwise it is
				// logged and the closure log is still written.
				if (ns.equalsIgnoreCase("ONLINE"))
				{
					ZReadNonFiscal zread = new ZReadNonFiscal(ws);
					fiscalPrinterTotal = zread.generateZReadReport();

				} else {
					SamMain.logger.warning("######### Grafana Z-Read not possible in OFFLINE mode ########## ");
				}
			}
		}
		
		// The closure is logged as a separate transaction of type 61: a header, the fiscal closure
		// record, then the end record.
		initStartOfTransaction(false);
		logHeader(61, false, null, false, ws);
		logFiscalClosure(ws);
		logEot(2, ws);
		
		if (true==ws.deviceOptions.bl_open_drawer_eod)
		{
			if(ws.getNoJhim() == false)
			{
				Drawer drawer = new Drawer();
				// This lock is taken again on top of the one already held, and it is freed by the
				// single release below.
				if (Lock.GetLock(ws))
					drawer.Open(false, ws);
			}
		}
		
		Lock.release(this.getClass().getCanonicalName(), ws);
		DailyFiscalClosure.quitLoop();		
		BaseElvis.logger.info("################## SET FISCAL CLOSURE NUMBER TO -1") ;
		ws.setFiscalClosureNumber(-1);
	}
	

	/**
	 * Writes a fiscal-closure record that compares the printer total with the system total of
	 * sales in the open period. Only transactions of type 0 that are not voided or suspended are
	 * summed.
	 */
	void logFiscalClosure(Sam_2 ws){
		String currDate;
		String szQuery;	
		Rdb_log_fisc rlf = new Rdb_log_fisc();
		date = new Date();
		currDate = simpleDateformat.format(date);
		//Sum sales of actual period in system (count only sales period no)
		String salesPeriod=Accountability.getStoreOpenPeriodNumber(ws.Store_id);
		
		int systemTot = 0;
		szQuery = "SELECT sum(case when header.n0_trans_type = 0 and header.bl_voided = 0 and header.bl_suspended = 0 then header.n2_amount_price else 0 end) as vendite "+ 
		"from  rdb_log as header "+ 
		"where header.n0_terminal_no ="+ws.device_id.deviceid +" and " +
		"header.dt_period_no ='"+salesPeriod+"'";		
		String q_res =  SendYB.execute(1009,szQuery, ws);
		BaseElvis.logger.info("R:" + q_res );
		
		if(BaseElvis.isQueryResultOk(q_res))
		{
			// A result that is not a number counts as a system total of 0.
			try{
				systemTot= Integer.parseInt(q_res);
			}catch (NumberFormatException e) {
				systemTot = 0;
			}
		}
		
		rlf.n0_company_id = ""+ws.Company_id; 	
		rlf.n0_logo_id = ""+ws.Logo_id;
		rlf.n0_store_id = ""+ws.Store_id;
		rlf.n0_device_id = ""+ws.device_id.deviceid;
		// Date values are wrapped in quotes with ".0" added, e.g. '2000-01-01 10:00:00.0'; a null
		// period stays null, not the text "null".
		rlf.dt_fiscal_close="'"+currDate+".0'";
		if(salesPeriod== null) 
			rlf.dt_period_no = salesPeriod;
		else
			rlf.dt_period_no ="'"+salesPeriod+".0'" ;
		rlf.n2_fiscal_total = ""+fiscalPrinterTotal;
		rlf.n2_system_total = ""+systemTot;
		rlf.n0_fiscal_close_no = ""+ws.getFiscalClosureNumber();
		rlf.n2_fiscal_gran_tot = ""+fiscalPrinterGrandTotal;
		rlf.n0_fiscal_receipts = ""+fiscalReceiptNumber;
		rlf.n0_non_fiscal_receipts = ""+nonFiscalReceiptNumber;
		rlf.sz_serial_number="'"+ws.getSzFiscalSerialNumber()+"'";
		SendYB.execute(20000, JsonUtil.obj2json(rlf), ws);

	}

	// header logged with reference to the original transaction and its amount
	void logHeader(int xtype, boolean susp, String ordNum, int origMasterSeq, int origAmount, Sam_2 ws)
	{
		originalXact = origMasterSeq;
		originalAmount = origAmount;
		logHeader(xtype, susp, ordNum, false, ws);
		originalXact = 0;
		originalAmount = -1;
	}

	// header logged with reference to the original transaction
	void logHeader(int xtype, boolean susp, String ordNum, int origX, Sam_2 ws)
	{
		originalXact = origX;
		logHeader(xtype, susp, ordNum, false, ws);
		originalXact = 0;
	}

}
