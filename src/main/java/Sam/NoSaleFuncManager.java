/*
 * Routes report commands and cashier functions that are not sales to their handlers, keeping
 * per-receipt state: a tax or VAT code, a lottery code, a down payment amount and the chosen gift
 * collection. Code entry opens a GUI input dialog and then blocks on a wait for the reply event.
 * The two codes exclude each other, since each entry method refuses while the other code is set.
 * Search flows open a selection list whose callback command later comes back through
 * performNoSaleFunction with a 1-based index into the array the query filled. Gift flows turn the
 * chosen entry into a transaction line and add its points to counters on the transaction manager,
 * which later point checks subtract.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.models.GiftItem;
import zenvifen.models.GiftItemBooking;

import java.io.IOException;
import java.rmi.RemoteException;

import jwebsocket.ParmVal;

public class NoSaleFuncManager implements MsgConstants {
	
	/**
	 * Every GUI message, dialog, blocking wait and transaction counter in this class is reached
	 * through this handle.
	 */
	private Sam_2 ws;

	/**
	 * Upper-cased tax or VAT code for the receipt; null means none. Set by
	 * setPersonalBusinessTaxCode or setScontrinoParlanteData, and cleared by the -1 command value
	 * or resetNsCodes.
	 */
	private String cf_iva = null;
	/**
	 * Eight-character upper-cased lottery code; null means none. Entry is refused while cf_iva is
	 * set, and the reverse holds too.
	 */
	private String lottery_code = null;
	private String gift_code_booked = null;
	private String gift_code_withdrawal = null;
	
	/**
	 * Results of the two validators on the last code entered in setPersonalBusinessTaxCode; both
	 * stay false after a rejected entry.
	 */
	private boolean isPIVA = false;
	private boolean isCF = false;
	
	/**
	 * 0 means no down payment; downPayment returns 0 on cancel or refusal, and that replaces any
	 * earlier amount.
	 */
	private int down_payment_amt = 0;	
	/**
	 * Must be set before the gift item query runs, because that query is filtered by this id.
	 */
	private int collectionId;
	
	/**
	 * Remembered so that exec(null) repeats the last report, e.g. exec("CMD_SALES_TOTAL") followed
	 * by exec(null) runs sales total again.
	 */
	String lastSelectedReport = null;
	int cnt = 0;
		
	public NoSaleFuncManager(Sam_2 ws) throws RemoteException
	{
		this.ws = ws;
	}
	
	/**
	 * A non-null report is both run and remembered. With null and nothing remembered, the method
	 * logs a severe error and does nothing.
	 */
	public void exec(String report)
	{
		ReportManager rm = new ReportManager();

		String currentReport = report;
		int index = 0;
		
		if (currentReport != null)
		{
			lastSelectedReport = report;			
		}
		else
		{
			currentReport = lastSelectedReport;
		}
		
		if (currentReport != null)
		{
			SamMain.logger.info("===>>> Command for report: " + currentReport);
		}
		else
		{
			SamMain.logger.severe("Invalid command sequence, report selected is null!");
			return;
		}
		
		// The dates are read from the current request on every call, so a repeated report uses the
		// new range.
		String DateFrom = ws.jsonFactory.getParmsString("from"); 
		String DateTo = ws.jsonFactory.getParmsString("to"); 
		
		// An unknown report name is only logged and then ignored.
		switch (currentReport)
		{
		case "CMD_BALANCE_REPORT":
			// Operators at level 3 get error 0015 instead of this balance; the store balance case
			// has no such check.
			if(ws.operatorLogIn.getOperatorLevel() == 3)
			{
				ws.errorManager.exec("SAM", "0015", ws);
				return;
			}
			rm.balanceReport(false, DateFrom, DateTo, ws);
			break;
		case "CMD_SALES_PERFORMANCE":
			rm.SalesByDept(DateTo, ws);
			break;
		case "CMD_EJ_REPORT":
			rm.ej(DateFrom, DateTo, ws);
			break;			
		case "CMD_EJ_BALANCE_REPORT":
			// parseInt throws NumberFormatException on a value that is not numeric, and nothing
			// here catches it.
			index = Integer.parseInt(ws.jsonFactory.getVal());
			rm.ej_balance(DateFrom, DateTo, index, ws);
			break;
		case "CMD_STORE_BALANCE":
			rm.balanceReport(true, DateFrom, DateTo, ws);
			break;
		case "CMD_SALES_TOTAL":
			rm.SalesTotal(DateFrom, DateTo, ws);
			break;
		case "CMD_SALES_BY_HOUR":
			String selStore = ws.getSelectedStore();
			if (selStore == null)
			{
				// With no store selected, the terminal's own store number is used and then parsed
				// back to an int.
				selStore = "" + ws.store;	
			}
			rm.salesByHour(false, DateTo, null, ws,	Integer.parseInt(selStore));
			break;
		}
	}
	
	/**
	 * Command names arrive wrapped in dollar signs. value is either a 1-based list index, a
	 * collection id, or -1 to clear the lottery or tax code. Unknown names only produce the log
	 * line.
	 */
	public void performNoSaleFunction(String noSaleFunc, int value)
	{
		SamMain.logger.info("#### processing command: " + noSaleFunc );
				
		switch (noSaleFunc)
		{
			case "$CMD_VOID_INVENTORY$":
				// Zeroes the static total, then sends Val -1 so the GUI drops that info line.
				Glory.iInventoryTotal = 0;
				ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", "-1"), new ParmVal("Callback", "CMD_VOID_INVENTORY")), null, null, 0, ws);
				break;
			case "$CMD_VOID_INVOICE$":
				// Voiding the invoice also drops the current customer.
				ws.T_Manager.setInvoice(false);
				ws.currentCustomer = null;
				ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", "-1"), new ParmVal("Callback", "CMD_VOID_INVOICE")), null, null, 0, ws);
				break;
			case "$CMD_SELL_ITEM$":
				sellItem(value);
				break;
			case "$CMD_ADD_CUSTOMER$":
				addCustomer(value);
				break;
			case "$CMD_LOTTERY$":
				
				SamMain.logger.info("ws.T_Manager.getInvoice(): " + ws.T_Manager.getInvoice()); 				
				// No lottery code can be entered while an invoice is active.
				if (ws.T_Manager.getInvoice())
				{
					ws.dialogMsg(ws.lh.getMsg(50062, 0), ws.lh.getMsg(51864,  0), "stop.png");
					return;		
				}
		
				// -1 clears the code and tells the GUI to remove its info line instead of
				// prompting.
				if (value==-1)
				{
					lottery_code = null;
					ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", "-1"), new ParmVal("Callback", "CMD_LOTTERY"),  new ParmVal("Icon", "logo-euro")), null, null, 0, ws);
					return;
				}		
				// The result may be null, the previous code or a new code, and it replaces the
				// field in every case.
				lottery_code = catchPersonalLotteryCode();
				break;
				
			case "$CMD_SC_PARLANTE$":
				if (value==-1)
				{
					cf_iva = null;
					ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", "-1"), new ParmVal("Callback", "CMD_SC_PARLANTE"),  new ParmVal("Icon", "paper")), null, null, 0, ws);
					return;
				}		
				// null here clears any earlier code, because the result is assigned directly.
				cf_iva = setPersonalBusinessTaxCode();
					
				break;
				
			case "$CMD_DIRECT_COLLECTION_CODE$":					
				// The id is stored first because directGiftDelivery passes it to the query.
				this.collectionId = value;
				this.directGiftDelivery();							
				break;
				
			case "$CMD_COLLECTION_CODE$":					
				this.collectionId = value;
				this.giftBooking();							
				break;
				
			case "$CMD_GIFT_DIRECT_CODE$":					
				this.performGiftDirectCode(value);				
				break;
				
			case "$CMD_GIFT_BOOKING_CODE$":					
				this.performGiftBooking(value);
				break;	
			
			case "$CMD_GIFT_WITHDRAWAL_CODE$":
				this.performGiftWithdrawal(value);
				break;
			
			case "$CMD_DOWN_PAYMENT$":
				down_payment_amt = this.downPayment();
				break;
						
			case "$CMD_DOWN_PAY_2_VOUCHER$":
				this.convertDownPayment2Voucher();		
				break;
			
			case "$SEARCH_ITEM$":
				searchItem();
				break;
				
			case "$SEARCH_CUSTOMER$":
				searchCustomer();
				break;	
				
			case "$CMD_GIFT_DIRECT_DELIVERY$":
				// Both flows open the same collection list. Only the callback differs, and it
				// decides whether the chosen collection leads to direct delivery or to booking.
				this.giftCollections("CMD_DIRECT_COLLECTION_CODE");
				break;
				
			case "$CMD_GIFT_BOOKING$":
				this.giftCollections("CMD_COLLECTION_CODE");
				break;
				
			case "$CMD_GIFT_WITHDRAWAL$":
				this.giftWithdrawal();
				break;
			case "$PART_BILL$":
				// Partial bill needs a transaction in progress; otherwise a fixed message is
				// shown.
				if (!ws.T_Manager.isTransInProgress())
				{
					ws.dialogMsg("SCONTRINO PARZIALE", "Funzione non Disponibile", null );
					break;	
				}
				try {
					// Any exception from suspend/resume is logged and not passed on.
					ws.suspendResume.execute(null, true, ws);
				} catch (Exception e) {
					SamMain.logger.logException(e);
				}			
				break;
		}		
	}
	
	/**
	 * Returns the new value for cf_iva: null to clear it, the current code if the operator
	 * declines to replace it, or a newly validated upper-case code.
	 */
	private String setPersonalBusinessTaxCode()
	{
		String waitFor[] = new String[2];
		
		// Refused while a lottery code exists. The stop dialog stays open until a GENERIC_INPUT
		// event, then it is closed.
		if (lottery_code != null)
		{
			ws.dialogMsg(ws.lh.getMsg(50373,  0), ws.lh.getMsg(51713,  0), "stop.png");
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return null;
		}

		// Either event name ends the wait for the typed code.
		waitFor[0] = "LOOKUP";
		waitFor[1] = "GENERIC_INPUT";
		
		if (cf_iva != null)
		{
			 String title = ws.lh.getMsg(50385,  0) + cf_iva;
			 String message = ws.lh.getMsg(50386,  0);
			
			// Declining the replacement question keeps the current code, and no dialog opens.
			if (!ws.AreYouSure(title, message))
			{
				return cf_iva;
			}
		}		
		
		openInputDialog(ws.lh.getMsg(50373, 0),  ws.lh.getMsg(50374, 0), 30, null);		
		String szinput = ws.waitSync.execute(waitFor, true);

		if (szinput != null)
		{
			// Upper-casing first does not affect the cancel check, which compares "-1" without
			// regard to case.
			szinput = szinput.toUpperCase();
		}
		
		// The input dialog is closed on every path after the wait, including cancel.
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);		
		
		if("-1".equalsIgnoreCase(szinput)) return null;	
	
		 isCF = ws.isCfValid(szinput); // controllo se codice fiscale oppure PIVA
		 isPIVA = ws.isPivaValid(szinput);

		 // The code is accepted if either check passes. On rejection null is returned, which also
		 // clears any earlier code.
		 if (!isCF && !isPIVA)
		{
			ws.dialogMsg(ws.lh.getMsg(50373,  0), ws.lh.getMsg(50348,  0), "stop.png");
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return null;
		}
		 // The accepted code goes to the GUI with the CMD_SC_PARLANTE callback, the same one the
		 // -1 clear path uses.
		 ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", szinput), new ParmVal("Title", ws.lh.getMsg(50373, 0)), new ParmVal("Callback", "CMD_SC_PARLANTE"),  new ParmVal("Icon", "paper")), null, null, 0, ws);
		 BaseElvis.logger.info("Validated input for scontrino parlante is: " + szinput);
	
		return szinput;		
	}	
	
	
	/**
	 * Opens a search prompt whose selection comes back as CMD_SELL_ITEM and reaches sellItem. The
	 * 500 ms pause comes between opening the prompt and starting the query.
	 */
	private void searchItem()
	{
		ws.sd.prompt(5, "ITEM", ws.lh.getMsg(51627, 0), ws.lh.getMsg(51628, 0), "", "CMD_SELL_ITEM", "ITEM", ws);
		
		try { Thread.sleep(500); } catch (Exception e) {} 		
		// Raised before the query and lowered again in sellItem.
		ws.setSearchItemInProgress(true);
		ws.sd.performItemQueryByNick(null, ws);			
	}
	
	
	/**
	 * value is 1-based: value 1 sells itemArray[0]. If no query result exists, error 0009 is
	 * shown.
	 */
	private void sellItem(int value)
	{
		ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
		ws.setSearchItemInProgress(false);
		value--;
		if (ws.sd.itemArray == null)
		{
			ws.errorManager.exec("SAM",  "0009", ws);
			return;
		}
		
		// An empty array, or a null entry, closes the dialog and sells nothing.
		if (ws.sd.itemArray.length > 0 && value <= ws.sd.itemArray.length && ws.sd.itemArray[value] != null)
		{
			try {
				// A RemoteException from the sale is logged as a warning only.
				ws.performSellItem(ws.sd.itemArray[value].code, "$LOOKUP$");
			} catch (RemoteException e) {
				BaseElvis.logger.warning(e.getMessage());
			}
		}
	}	
	
	/**
	 * The selection comes back as CMD_ADD_CUSTOMER and reaches addCustomer.
	 */
	private void searchCustomer()
	{
		ws.sd.prompt(5, "CUSTOMER", ws.lh.getMsg(51629, 0), ws.lh.getMsg(51630, 0), "", "CMD_ADD_CUSTOMER", "CUSTOMER", ws);
	
		try { Thread.sleep(500); } catch (Exception e) {} 		
		ws.sd.performCustQuery(null, ws);			
	}	
	
	/**
	 * custArray is checked for null, but the entry is taken from cards, which is checked
	 * separately.
	 */
	private void addCustomer(int value)
	{
		ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
		value--;
		if (ws.sd.custArray == null)
		{
			ws.errorManager.exec("SAM",  "0009", ws);
			return;
		}		
		
		// If cards is null or the entry is empty, the search dialog is closed and no lookup is
		// made.
		if (ws.sd.cards != null && ws.sd.cards[value] != null)
		{
			ws.customerLookup.lookup(ws.sd.cards[value]);
		}
	}
	
	/**
	 * Unlike the tax code, cancel and a wrong length both keep the previous lottery code instead
	 * of clearing it.
	 */
	private String catchPersonalLotteryCode()
	{
		String waitFor[] = new String[2];
		
		if (cf_iva != null)
		{
			ws.dialogMsg(ws.lh.getMsg(50375,  0), ws.lh.getMsg(51631,  0), "stop.png");
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return null;
		}

		waitFor[0] = "LOOKUP";
		waitFor[1] = "GENERIC_INPUT";
		
		if (lottery_code != null)
		{
			String title = ws.lh.getMsg(50385,  0) + lottery_code;
			String message = ws.lh.getMsg(50386,  0);
			if (!ws.AreYouSure(title, message))
			{
				return lottery_code;
			}		
		}
		
		openInputDialog(ws.lh.getMsg(50375,  0), ws.lh.getMsg(50376,  0), 30, null);		
		
		String szInput = ws.waitSync.execute(waitFor, true);
		
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);				
		
		// Cancel returns the current code, which may be null, so the field keeps its value.
		if("-1".equalsIgnoreCase(szInput))
		{
			if (lottery_code != null)
			{
				return lottery_code;
			}
			
			return null;
		}
		
		szInput = szInput.toUpperCase();
		
		SamMain.logger.info("Lottery code: " + szInput + " length " + szInput.length());
		
		// Only the length is checked, after upper-casing. For example "ab12cd34" becomes
		// "AB12CD34" and is accepted, while 7 or 9 characters open the error dialog.
		if (szInput.length() != 8)
		{
			String message = ws.lh.getMsg(50385,  0) + szInput;
			JsonObjectNodeBuilder errorParms = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51504, 0)), new ParmVal("Info2", message), new ParmVal("Info3", ws.lh.getMsg(51505, 0)),  new ParmVal("Button", ws.lh.getMsg(30, 0)), new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", errorParms, null, null, 0, ws);			
			if (lottery_code != null)
			{
				return lottery_code;
			}
			
			return null;
		}
		
		// The accepted code is shown with the CMD_LOTTERY callback, so a later -1 clears it.
		JsonObjectNodeBuilder respParms = ws.jsonFactory.BuildParms(new ParmVal("Val", szInput), new ParmVal("Title", ws.lh.getMsg(50375,  0)), new ParmVal("Callback", "CMD_LOTTERY"),  new ParmVal("Icon", "logo-euro"));
		ws.jsonFactory.sendJson("GUI", "XACTINFO", respParms, null, null, 0, ws);	

		return szInput;		
	}
	
	/**
	 * A customer must be defined. The callback passed in decides where the chosen collection goes
	 * next.
	 */
	private void giftCollections(String callBack)
	{
		if (!ws.T_Manager.isCustomerDefined())
		{
			ws.dialogMsg(ws.lh.getMsg(51311, 0),  ws.lh.getMsg(51312, 0), "notfound.png");
			return;
		}
		
		ws.sd.prompt(4, "GIFT_COLLECTION", ws.lh.getMsg(51634, 0), ws.lh.getMsg(51635, 0), "", callBack, "GIFT_COLLECTION", ws);
	
		try { Thread.sleep(500); } catch (Exception e) {} 		
		ws.sd.performCollectionQuery(null, ws);
	}
	
	
	/**
	 * Lists the gift items of collectionId; the chosen item comes back as CMD_GIFT_DIRECT_CODE.
	 */
	private void directGiftDelivery()
	{
		if (!ws.T_Manager.isCustomerDefined())
		{
			ws.dialogMsg(ws.lh.getMsg(51311, 0),  ws.lh.getMsg(51312, 0), "notfound.png");
			return;
		}
		ws.sd.prompt(5, "GIFT_ITEM", ws.lh.getMsg(51632, 0), ws.lh.getMsg(51633, 0), "", "CMD_GIFT_DIRECT_CODE", "GIFT_ITEM", ws);
		
		try { Thread.sleep(500); } catch (Exception e) {} 		
		ws.sd.performGiftItemQuery(null, collectionId, ws);			
	}
	
	/**
	 * Same list and prompt as directGiftDelivery, but the choice comes back as
	 * CMD_GIFT_BOOKING_CODE and ends in a booking.
	 */
	private void giftBooking()
	{
		if (!ws.T_Manager.isCustomerDefined())
		{
			ws.dialogMsg(ws.lh.getMsg(51311, 0),  ws.lh.getMsg(51312, 0), "notfound.png");
			return;
		}
		
		ws.sd.prompt(5, "GIFT_ITEM", ws.lh.getMsg(51632, 0), ws.lh.getMsg(51633, 0), "", "CMD_GIFT_BOOKING_CODE", "GIFT_ITEM", ws);
	
		try { Thread.sleep(500); } catch (Exception e) {} 		
		ws.sd.performGiftItemQuery(null, collectionId, ws);			
	}	
	
	/**
	 * Chooses the points tier for the selected item. Example with fullPoints 1000,
	 * contributionPoints 600 and contributionPrice 500: 500 points is rejected; 800 points forces
	 * the contribution tier (600 points, price 500); 1200 points asks the question, where yes
	 * gives the contribution tier and no gives the full tier (1000 points, price 0).
	 */
	private void performGiftBooking(int value)
	{
		ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
		value--;
		if (ws.sd.giftItemArray == null)
		{
			ws.errorManager.exec("SAM",  "0009", ws);
			return;
		}
		
		if (ws.sd.giftItemArray.length > 0 && value <= ws.sd.giftItemArray.length && ws.sd.giftItemArray[value] != null)
		{
			boolean useContribution = false;
			boolean canBookGiftItem = true;
			
			
			// Available points are computed net of points already booked or delivered in this
			// transaction, so repeated bookings in one receipt draw down the same balance.
			int customerPoints = ws.T_Manager.customerArray.get(0).getAvailablePoints(ws.T_Manager.tempBookedPoints + ws.T_Manager.tempDirectPoint,ws.sd.giftItemArray[value].collectionId);
			SamMain.logger.info("PUNTI CLIENTE  "+ customerPoints);
			
			// First gate: the customer must have at least the contribution points.
			if (! (customerPoints >= ws.sd.giftItemArray[value].contributionPoints))				
			{ 
				ws.dialogMsg(ws.lh.getMsg(51311, 0),  ws.lh.getMsg(51313, 0), "notfound.png");
				return;
			}
			
			String question = ws.lh.getMsg(51314, 0) +  ws.formatCurrency.getFormatted(ws.sd.giftItemArray[value].contributionPrice) + ws.lh.getMsg(51315, 0) + ws.sd.giftItemArray[value].defaultDescr + "' ?";
			
			// Without a positive contribution price there is nothing to ask, so a customer with
			// enough points always gets the full tier.
			if (customerPoints >= ws.sd.giftItemArray[value].fullPoints)
			{
				if (ws.sd.giftItemArray[value].contributionPrice > 0 && ws.AreYouSure(ws.lh.getMsg(51316, 0), question))
				{
					useContribution = true;
				}
			}	
			else
			{
				useContribution = true;
			}	
			
			// Checks the points again against the tier chosen above.
			if (useContribution)
			{
				if (customerPoints < ws.sd.giftItemArray[value].contributionPoints)
				{
					canBookGiftItem = false;
				}
			}
			else
			{
				if (customerPoints < ws.sd.giftItemArray[value].fullPoints)
				{
					canBookGiftItem  = false;
				}
			}

			if (!canBookGiftItem)
			{
				ws.dialogMsg(ws.lh.getMsg(51311, 0),  ws.lh.getMsg(51313, 0), "notfound.png");
				return;
			}
			
			processGiftItem(ws.sd.giftItemArray[value], useContribution);
		}			
	}
	
	/**
	 * Same tier choice as performGiftBooking, with its own question title, but the line is added
	 * as a direct delivery.
	 */
	private void performGiftDirectCode(int value)
	{
		ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
		value--;
		if (ws.sd.giftItemArray == null)
		{
			ws.errorManager.exec("SAM",  "0009", ws);
			return;
		}
		
		if (ws.sd.giftItemArray.length > 0 && value <= ws.sd.giftItemArray.length && ws.sd.giftItemArray[value] != null)
		{
			boolean useContribution = false;
			boolean canBookGiftItem = true;
			
			
			int customerPoints = ws.T_Manager.customerArray.get(0).getAvailablePoints(ws.T_Manager.tempBookedPoints + ws.T_Manager.tempDirectPoint,ws.sd.giftItemArray[value].collectionId);
				
			if (! (customerPoints >= ws.sd.giftItemArray[value].contributionPoints))				
			{ 
				ws.dialogMsg(ws.lh.getMsg(51311, 0),  ws.lh.getMsg(51313, 0), "notfound.png");
				return;
			}
			
			String question = ws.lh.getMsg(51314, 0) +  ws.formatCurrency.getFormatted(ws.sd.giftItemArray[value].contributionPrice) + ws.lh.getMsg(51315, 0) + ws.sd.giftItemArray[value].defaultDescr + "' ?";
			
			if (customerPoints >= ws.sd.giftItemArray[value].fullPoints)
			{
				if (ws.sd.giftItemArray[value].contributionPrice > 0 && ws.AreYouSure(ws.lh.getMsg(51317, 0), question))
				{
					useContribution = true;
				}
			}	
			else
			{
				useContribution = true;
			}	
			
			if (useContribution)
			{
				if (customerPoints < ws.sd.giftItemArray[value].contributionPoints)
				{
					canBookGiftItem = false;
				}
			}
			else
			{
				if (customerPoints < ws.sd.giftItemArray[value].fullPoints)
				{
					canBookGiftItem  = false;
				}
			}

			if (!canBookGiftItem)
			{
				ws.dialogMsg(ws.lh.getMsg(51311, 0),  ws.lh.getMsg(51313, 0), "notfound.png");
				return;
			}
			
			processGiftDirectDelivery(ws.sd.giftItemArray[value], useContribution);
		}			
	}
	
	/**
	 * Adds a booked gift as a transaction line priced at the contribution or at 0.
	 * tempBookedPoints then grows by the points used, so the next availability check subtracts
	 * them. The customer detail is rebuilt and sent again to show the new balance.
	 */
	public void processGiftItem(GiftItem gi, boolean useContribution)
	{
		Plu plu = new Plu();
		
		plu.code = gi.barcode;
		// For example "Mug (600 PTI)" when the contribution tier is used.
		plu.descr = gi.defaultDescr + " (" + (useContribution ? gi.contributionPoints : gi.fullPoints) + " PTI)";
		plu.points = useContribution ? gi.contributionPoints : gi.fullPoints;
		plu.price = useContribution ? gi.contributionPrice : 0;
		plu.qty = 1;		
		plu.discount = 0;
		plu.dept = "" + gi.deptId;
		plu.vat = "" + ws.T_Manager.getVatPerc(gi.vatId);
		plu.discountable = false;        
        // origprice is the text form of the price just chosen.
        plu.origprice = "" + plu.price;
        plu.vatcode = gi.vatId;        
        plu.ticket_payable = false;        
        plu.bl_celiac = false;        
        plu.exclude_bolloni = false;
        plu.notFound = 0;
        // All three gift line builders here use itemType 11 and tell the lines apart by
        // giftItemAction.
        plu.itemType = 11;
        plu.giftItemAction = "BOOKED";
        plu.campaign = gi.campaignId;
        plu.contribution = plu.price;
        plu.initiative = gi.initiativeId;
        	
		// setSkipBestSeller is called before every gift line is sent.
		ws.sellItem.setSkipBestSeller();
		ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
		
		// The counter grows only after the line is sent to the GUI.
		ws.T_Manager.tempBookedPoints += plu.points;
		ws.customerLookup.buildCustomerDetail(ws.T_Manager.customerArray.get(0));
		ws.customerLookup.sendCustomerDetailToGUI(ws.T_Manager.customerArray.get(0));
	}

	/**
	 * Builds one line at price 0 for a booking being collected, carrying the booking's points and
	 * contribution. It adds to tempWithdrawalPoints, which the booking and direct delivery checks
	 * here do not subtract, and it does not refresh the customer detail.
	 */
	private void processGiftItemWithdrawal(GiftItemBooking gib)
	{
		Plu plu = new Plu();
		
		// The code is trimmed before use, because the line is matched on it.
		plu.code = gib.giftItemCode.trim();
		plu.descr = gib.giftItemDescr;
		plu.price = 0;
		plu.qty = 1;
		plu.discount = 0;
		plu.dept = "" + gib.deptId;
		plu.vat = "" + ws.T_Manager.getVatPerc(gib.vatId);
		plu.discountable = false;        
        plu.origprice = "" + plu.price;
        plu.vatcode = gib.vatId;        
        plu.ticket_payable = false;        
        plu.bl_celiac = false;        
        plu.exclude_bolloni = false;
        plu.notFound = 0;
        plu.itemType = 11;
        plu.giftItemAction = "DELIVERED";
        plu.points = gib.points;
        plu.contribution = gib.n0_contribution;
        SamMain.logger.info("CONTRIBUTION POINTS FOR GIFT " + gib.n0_contribution);
      
        plu.campaign = gib.campaignId;
        plu.initiative = gib.initiativeId;
        SamMain.logger.info("GIB.POINTS " + gib.points);
		ws.T_Manager.tempWithdrawalPoints  += plu.points;
		SamMain.logger.info("TEMPWITH POINTS"+ws.T_Manager.tempWithdrawalPoints);
		ws.sellItem.setSkipBestSeller();
		ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);			
	}
	
	/**
	 * Same as processGiftItem, except the line is marked DIRECT_DELIVERY, carries no contribution
	 * and raises tempDirectPoint.
	 */
	private void processGiftDirectDelivery(GiftItem gi, boolean useContribution)
	{
		Plu plu = new Plu();
		
		plu.code = gi.barcode;
		plu.descr = gi.defaultDescr + " (" + (useContribution ? gi.contributionPoints : gi.fullPoints) + " PTI)";
		plu.points = useContribution ? gi.contributionPoints : gi.fullPoints;
		plu.price = useContribution ? gi.contributionPrice : 0;
		plu.qty = 1;		
		plu.discount = 0;
		plu.dept = "" + gi.deptId;
		plu.vat = "" + ws.T_Manager.getVatPerc(gi.vatId);
		plu.discountable = false;        
        plu.origprice = "" + plu.price;
        plu.vatcode = gi.vatId;        
        plu.ticket_payable = false;        
        plu.bl_celiac = false;        
        plu.exclude_bolloni = false;
        plu.notFound = 0;
        plu.itemType = 11;
        plu.giftItemAction = "DIRECT_DELIVERY";
        plu.campaign = gi.campaignId;
        plu.initiative = gi.initiativeId;
        	
		ws.sellItem.setSkipBestSeller();
		ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
		
		ws.T_Manager.tempDirectPoint += plu.points;
		ws.customerLookup.buildCustomerDetail(ws.T_Manager.customerArray.get(0));
		ws.customerLookup.sendCustomerDetailToGUI(ws.T_Manager.customerArray.get(0));
	}
	
	/**
	 * Requires a customer, then lists the customer's bookings; the choice comes back as
	 * CMD_GIFT_WITHDRAWAL_CODE.
	 */
	private void giftWithdrawal()
	{
		if (!ws.T_Manager.isCustomerDefined())
		{
			ws.dialogMsg(ws.lh.getMsg(51311, 0),  ws.lh.getMsg(51312, 0), "notfound.png");
			return;
		}
		ws.sd.prompt(3, "GIFT_ITEM", ws.lh.getMsg(51636, 0), ws.lh.getMsg(51637, 0), "", "CMD_GIFT_WITHDRAWAL_CODE", "GIFT_ITEM_WITHDRAWAL", ws);
		
		try { Thread.sleep(500); } catch (Exception e) {} 		
		ws.sd.performGiftItemWithdrawalQuery(ws);			
	}	
	
	
	/**
	 * Asks how many items to collect only when more than one was booked. Example: bookedCount 3,
	 * input 2 and a delivery count of 3 add two lines; input 4 shows error 51319.
	 */
	private void performGiftWithdrawal(int value)
	{
		value--;
		if (ws.sd.giftBookingsArray == null)
		{
			ws.errorManager.exec("SAM",  "0009", ws);
			return;
		}
		
		if (ws.sd.giftBookingsArray.length > 0 && value <= ws.sd.giftBookingsArray.length && ws.sd.giftBookingsArray[value] != null)
		{

			GiftItemBooking booking = ws.sd.giftBookingsArray[value];
			int kbdResponse = -1;
			
			if (booking.bookedCount > 1)
			{				
			    ws.guiHandler.kbdHandler.open("numeric", ws.lh.getMsg(51318, 0));
			    try { 
			    	ws.guiHandler.kbdHandler.awaitResponse(); 
			    	// Input that is not numeric is logged and the keyboard closed. kbdResponse
			    	// then stays -1, and the check below returns.
			    	kbdResponse  = Integer.parseInt(ws.guiHandler.kbdHandler.getResponse());
			    	ws.guiHandler.kbdHandler.close();
			    }  catch (Exception e) { 
			    	BaseElvis.logger.logException(e);
			    	ws.guiHandler.kbdHandler.close();
			    } 				
			}
			else
			{
				kbdResponse = 1;
			}
			
			// Zero or negative input ends the method without adding any line.
			if (kbdResponse <= 0) return;
			
			int giftItemsToDeliver = kbdResponse;
			
			if (!(booking.getToDeliverCount() >= giftItemsToDeliver))
			{
				ws.dialogMsg(ws.lh.getMsg(51311, 0),  ws.lh.getMsg(51319, 0), "notfound.png");
				return;
			}
			SamMain.logger.info("BOOKING.POINTS " + ws.sd.giftBookingsArray[value].points);
			// Adds one line per item, each with the booking's full points, so the total points
			// grow with the count.
			for (int i=0; i<giftItemsToDeliver; i++)
			{
				processGiftItemWithdrawal(booking);
			}				
		}
		ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
	}
		    
	    
	/**
	 * The amount is parsed as a plain int from the currency dialog. Example with a balance due of
	 * 5000: input "2000" returns 2000, while "5000" shows the warning and returns 0. Cancel
	 * returns 0 without any dialog.
	 */
	private int downPayment()
	{
		int amt = 0;
		openInputDialog(ws.lh.getMsg(50381, 0), ws.lh.getMsg(50382, 0), 30, "CURRENCY");		
		String szinput = ws.waitSync.execute("GENERIC_INPUT", true);
		
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);		
		
		if("-1".equalsIgnoreCase(szinput)) return 0;
		
		try
		{
			amt = Integer.parseInt(szinput);
		}
		catch (NumberFormatException e)
		{
			BaseElvis.logger.warning("Invalid DownPayment amount '" + szinput + "'");
			amt = 0;
		}
		// An amount equal to or above the balance due triggers a warning and is discarded, so 0 is
		// returned. Non-numeric input becomes 0.
		if (amt >= ws.T_Manager.getBalanceDue())
		{
			ws.dialogMsg(ws.lh.getMsg(50381, 0), ws.lh.getMsg(50387, 0), "notfound.png");
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			amt = 0;
		}	
		return amt;

	}
	
	private void convertDownPayment2Voucher()
	{
		
		// The reply is read and the dialog closed; cancel returns early.
		openInputDialog(ws.lh.getMsg(50383, 0) ,  ws.lh.getMsg(50384, 0), 30, null);
		String szinput = ws.waitSync.execute("GENERIC_INPUT", true);
		
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);		
		
		if("-1".equalsIgnoreCase(szinput)) return;
	}	
	
	/**
	 * Sends a GET_INPUT dialog and returns without waiting for the reply; callers then wait
	 * themselves. A null type becomes ALPHANUMERIC. The length must be between 1 and maxDataLen.
	 * The confirm and cancel callbacks are the same for every caller.
	 */
	private void openInputDialog(String title, String placeholder, int maxDataLen, String input_type)
	{
		if (input_type == null)
		{
			input_type = "ALPHANUMERIC";
		}
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", title), 
				new ParmVal("Info1", placeholder),  
				new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)), 
				new ParmVal("Callbackconfirm", "CMD_CUSTOMER_ID"), 
				new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)), 
				new ParmVal("Callbackabort", "CMD_INPUT_ABORT"),
				new ParmVal("Label", placeholder), 
				new ParmVal("Type", input_type), 
				new ParmVal("Mask", "0"), 
				new ParmVal("Minlen", "1"), 
				new ParmVal("Maxlen", maxDataLen), 
				new ParmVal("Default", ""));
				
			String s = ws.jsonFactory.Build("SAM", "GUI", "GET_INPUT", " ", " ", 0, parm);
			// The message is sent only if it was built; an IOException while sending is only
			// logged.
			if(s != null)
			{
				try 
				{
					ws.sendMessageJs(s);
				} 
				catch (IOException e) 
				{
					MainElvis.logger.logException(e);
				}
			}
	}
	
	
	
	/* -------------------------- GETTERS AND SETTERS ------------------------ */
	
	public void resetNsCodes() 
	{
		// Clears the codes, their flags and the down payment for a new receipt; collectionId and
		// lastSelectedReport are kept.
		cf_iva = null;
		isPIVA = false;
		isCF = false;
		lottery_code = null;
		gift_code_booked = null; 
		gift_code_withdrawal = null;	
		down_payment_amt = 0;
	}
	
	public void setScontrinoParlanteData(String cf_iva) 
	{ 
		// Stored in upper case, so values from here and from the dialog look the same; null clears
		// the code.
		if (cf_iva != null)
		{
			cf_iva = cf_iva.toUpperCase();
		}
		
		this.cf_iva = cf_iva; 
	}
	
	public String getScontrinoParlanteData() 
	{
		// The stored value is upper-cased again on read, so callers always get upper case.
		if (cf_iva != null)
		{
			cf_iva = cf_iva.toUpperCase();
		}
		
		return cf_iva; 
	}
	
	public String getLotteryCode()
	{
		return lottery_code;
	}
	
	public String getGiftBooked()
	{
		return gift_code_booked;
	}
	
	public String getGiftWithdrawal()
	{
		return gift_code_withdrawal;
	}
	
	public int getDownPaymentAmt()
	{
		return down_payment_amt;
	}
	
	public int getCollectionId()
	{
		return collectionId;
	}
	
	public void setCollectionId(int collectionid)
	{
		this.collectionId  = collectionid;
	}

	public boolean isPIVA() {
		return isPIVA;
	}

	public boolean isCF() {
		return isCF;
	}

	public void setisPIVA(boolean isPIVA) {
		this.isPIVA = isPIVA;
	}

	public void setisCF(boolean isCF) {
		this.isCF = isCF;
	}
}
