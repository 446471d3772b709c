package Sam;

import argo.format.CompactJsonFormatter;
import argo.format.JsonFormatter;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.concurrent.TimeoutException;

import jwebsocket.ParmVal;
import jwebsocket.WsClient;
import peldeTra.TenderRecord;
import peldeTra.VoucherDefinition;

public class Payment implements MsgConstants {

	
	private boolean isPossiblePrintDirectVoucher(Sam_2 ws) {
		String szQuery = VoucherDefinition.queryGetVoucherForRefund;
		// The reply to query type 1005 decides where the voucher lookup runs: "ONLINE", in any
		// case, picks query type 1008, and any other reply picks 1003.
		String ns = SendYB.execute(1005, null, ws);
		int queryType;
		
		// replaceFirst swaps only the first match of each placeholder and reads the replacement as
		// a regex replacement, so an id value is inserted as its decimal text, for example company
		// 12 becomes "12".
		szQuery = szQuery.replaceFirst(":<companyId>", new StringBuilder().append(ws.Company_id).toString());
		szQuery = szQuery.replaceFirst(":<logoId>", new StringBuilder().append(ws.Logo_id).toString());
		szQuery = szQuery.replaceFirst(":<storeId>", new StringBuilder().append(ws.Store_id).toString());
		
		if (ns.equalsIgnoreCase("ONLINE")) 
			queryType = 1008;
		else
			queryType = 1003;
	
		MainElvis.logger.info(new StringBuilder().append("Executing:").append(szQuery).toString());
		String q_result = SendYB.execute(queryType, szQuery, ws);
		MainElvis.logger.info(new StringBuilder().append("Result get reward").append(q_result).toString());
	
		return BaseElvis.isQueryResultOk(q_result);
	}

	/*
	 * Voucher for refunds 
	 */
	void sellVoucherForConversion(int amt, Sam_2 ws) {
		// The line uses the default item reference, description and department of the refund
		// voucher barcode definition.
		BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
		
		SamMain.logger.severe(new StringBuilder().append("Sell voucher for conversion ").append(amt).toString());
		
		// The transaction type is set before the line is sent to the GUI.
		ws.T_Manager.set_xact_type(13);
		Plu plu = new Plu();
		plu.code = bt.sz_default_itemref;
		
		plu.descr = bt.sz_default_descr;
		plu.price = amt;
		plu.qty = 1;
		plu.discount = 0;
		plu.voided = false;
		plu.refund = false;
		plu.dept = new StringBuilder().append(bt.n0_default_dept).toString();
		
		// The voucher line is VAT exempt and excluded from discounts.
		plu.vat = "0000";
		plu.vatcode = ws.T_Manager.getVatExemptID();
		
		plu.discountable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = true;
		plu.itemType = 4;
		ws.sellItem.sendItemToGui(plu, 1, false, false, false, ws);
	}
	
	void sellItemToForceRefundVoucer(int amt, Sam_2 ws) {
		
		BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
		
		SamMain.logger.severe(new StringBuilder().append("Sell extra voucher ").append(amt).toString());
		
		Plu plu = new Plu();
		plu.code = bt.sz_default_itemref;
		
		plu.descr = bt.sz_default_descr;
		plu.price = amt;
		plu.qty = 1;
		plu.discount = 0;
		plu.voided = false;
		plu.refund = false;
		plu.dept = new StringBuilder().append(bt.n0_default_dept).toString();
		
		plu.vat = "0000";
		plu.vatcode = ws.T_Manager.getVatExemptID();
		
		plu.discountable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = true;
		plu.itemType = 4;
		ws.sellItem.sendItemToGui(plu, 1, false, false, false, ws);
		// Records the amount so a voucher of this value can be printed directly.
		ws.T_Manager.printDirectVoucher = amt;
	}

	/*
	 * Handles GIFTCARD payment here...
	 * 
	 * return < 0 error cases
	 *   -1 = Payment error
	 *   -2 = Gift card number null or not received
	 *   
	 *  0 = Everything as expected
	 */
	int handleGiftCard(int id, GiftCard gf, int amt, String type, Sam_2 ws) throws RemoteException {
		String result = null;
		ws.cashMobileNik = gf._cardNumber;
		
		// Without a card number no payment is tried and no tender is added.
		if(ws.cashMobileNik == null) return -2;
		
		SamMain.logger.info("Starting Payment with Gift card...");
		
		result = gf.payment(ws.cashMobileNik, amt, ws);
	
		//If payment is failed, returns negative value 
		if(!result.contains("Successful")) {
			SamMain.logger.warning("Error occurred while performing payment with Gift card!");
			return -1;
		}
		
		//Adding tender
		TenderRecord tender = new TenderRecord();
		tender.n0_id = id;
		tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
		tender.amount = amt;
		tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
		tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
		tender.tender_type = ws.T_Manager.getSzTenderType(id);
		tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
		tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
		
		ws.T_Manager.addTender(tender);
		SamMain.logger.info(new StringBuilder().append("Payment with Gift executed. Amount is ").append(amt)
				.append(" balance due is ").append(ws.T_Manager.getBalanceDue()).toString());

				
		// Handle change if paid amount > amount due
		if (ws.T_Manager.getBalanceDue() < 0) {
			tender = new TenderRecord();
			tender = ws.T_Manager.getTenderForChange();
			tender.amount = ws.T_Manager.getBalanceDue();
			ws.T_Manager.addTender(tender);
		}

		// The transaction is closed only when the balance is exactly zero; a partial payment
		// returns 0 and leaves the rest due.
		if (ws.T_Manager.getBalanceDue() == 0) {
			SamMain.logger.fine("Calling endOfTransaction on Gift Payment completed");

			// A failure in endOfTransaction is only logged, so the method still returns 0 after
			// the tender was added.
			try {
				endOfTransaction(false, ws);
			} catch (RemoteException re) {
				SamMain.logger.severe(new StringBuilder().append("Remote exception on endOfTransaction ").append(re.toString()).toString());
			}
		}

		return 0;
	}	
		
	/*
	 * Send request to credit server for payment with PRE PAID CARD
	 */
	private int sendPrePaidRequest(int amt, Sam_2 ws) {
		JsonFormatter JSON_FORMATTER = new CompactJsonFormatter();
		WsClient wsc = null;
		int rc = -1;
		
		SamMain.logger.info(new StringBuilder().append("GIFT request by ").append(ws.userId)
				.append(" Merchant is ").append(ws.getLogoDescr(ws.Logo_id).trim()).toString());
		SamMain.logger.info(new StringBuilder().append("GIFT request by operator_no ").append(ws.operator_id).toString());
		
		JsonObjectNodeBuilder parm=ws.jsonFactory.BuildParms(
								new ParmVal("user",ws.userId), 
								new ParmVal("password",ws.operatorPw),
								new ParmVal("account_id", ""), 
								new ParmVal("source_id","web"),
								new ParmVal("company_logo_id", ws.Company_id),
								new ParmVal("operator_no", ws.operator_id),
								new ParmVal("terminal_no", ws.Pos_id),
								new ParmVal("xact_no", ws.T_Manager.getTransactionNumber()),
								new ParmVal("unique_str_no", ws.Store_id),
								new ParmVal("reason", "Pay from POS app"),
								new ParmVal("amount", new StringBuilder().append(amt).toString()),
								new ParmVal("nick", ws.cashMobileNik),
								new ParmVal("merchant", "market"),
								new ParmVal("strong_auth", "false"));
		SamMain.logger.info(new StringBuilder().append("Sending request to credit server for user ").append(ws.userId).toString());
		
	    JsonObjectNodeBuilder builder = JsonNodeBuilders.anObjectBuilder()
	            .withField("Source",JsonNodeBuilders.aStringBuilder("SAM"))
	            .withField("Destination",JsonNodeBuilders.aStringBuilder("PRE_PAID_CARD_SERVER"))
	            .withField("Command",JsonNodeBuilders.aStringBuilder("SAM_PREP_PAY"))
	            .withField("Object",JsonNodeBuilders.aStringBuilder(" "))
	            .withField("Method",JsonNodeBuilders.aStringBuilder(" "))
	            .withField("Sync",JsonNodeBuilders.aNumberBuilder(Integer.toString(0)))
	            .withField("parms", parm);
	         
	    JsonRootNode json = builder.build();
	                     
	    String ss= JSON_FORMATTER.format(json);	    
	   
		try {
			String crediServerHost = "localhost";
			
			if(BaseElvis.isDocker()){
				crediServerHost = "creditserver";
			}
			SamMain.logger.info(new StringBuilder().append("Opening Web socket vs prepaid card server").toString());
			wsc = new WsClient(new URI(new StringBuilder().append("ws://").append(crediServerHost).append(":2011").toString()));
			
			SamMain.logger.info("Call connect");
			wsc.connect();
			int cnt = 0;
			// Waits for the socket to open in 50 ms steps, at most 40 of them, so about two
			// seconds before the connection counts as failed and -1 is returned.
			while((wsc.isOpen() == false) && (cnt < 40)) {
				cnt++;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			// cnt reaches 40 only when the loop ran out of attempts without the socket opening; an
			// open socket leaves the loop earlier with a lower count.
			if(cnt >= 40) {
				SamMain.logger.info("Connection failed");
				wsc.close();
				return -1;
			}
			SamMain.logger.info("Connect done");
		} catch (URISyntaxException | IOException | TimeoutException e) {
			SamMain.logger.logException(e);
		}		
		
		try {
			wsc.send(ss);
		} catch (IOException e1) {
			SamMain.logger.logException(e1);
		}
		SamMain.logger.info("Waiting Card Server");
		String str = null;
		String cmd = null;
		int cnt = 0;
		// Polls the receive queue and sleeps one second only when it is empty, so the 20-step
		// limit counts idle seconds rather than messages; a steady flow of other messages keeps
		// the loop running past 20 seconds.
		do {
			if(wsc.receiveQ.size() > 0) {
				str = wsc.receiveQ.remove();
				if(ws.jsonFactory.isJsonString(str) == true) {
					cmd = ws.jsonFactory.getCommand();
					
					switch(cmd) {
					case "SAM_PREP_RESPONSE_OK":
						rc = 0;
						break;
						
					case "SAM_PREP_RESPONSE_KO":
						SamMain.logger.info(new StringBuilder().append("Credit Server Answer:").append(str).toString());
						
						wsc.close();
						return -1 ;

					// An info dialog is forwarded to the GUI, which then waits for the user's
					// input before the dialog is closed; continue goes back to the loop test, so
					// rc is still checked.
					case "INFO_DIALOG_UPDATE":
						SamMain.logger.info(new StringBuilder().append("I got ").append(str).toString());
						try {
							ws.sendMessageJs(str);
							
							ws.waitSync.execute("GENERIC_INPUT", false);
							
							ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						} catch (IOException e) {
							SamMain.logger.logException(e);
						}
						
						continue;

						// Any other command is forwarded to the GUI unchanged and waiting goes on.
						default:
							SamMain.logger.info(new StringBuilder().append("I got ").append(str).toString());
							try {
								ws.sendMessageJs(str);
							} catch (IOException e) {
								SamMain.logger.logException(e);
							}
						
					}
				}				
			} else {
				try {
					Thread.sleep(1000);
					cnt++;
				} catch (InterruptedException e) {
				}	
			}
		} while((rc != 0) && (cnt < 20));			
		
		SamMain.logger.info(new StringBuilder().append("Credit Server Answer rc = :").append(rc).append(" Answer :").append(str).toString());
		
		wsc.close();
		SamMain.logger.info("Closed communication with CreditServer...");
		return rc;
	}
	
	
	/**
	 * Adds the tender for the full amount and closes the transaction; "OK" is returned in every
	 * path.
	 */
	String ecommerceEot(int id, int amt, Sam_2 ws) throws RemoteException {
			
		TenderRecord tender = new TenderRecord();
		tender.n0_id = id;
		tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
		tender.amount = amt;
		tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
		tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
		tender.tender_type = ws.T_Manager.getSzTenderType(id);
		tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
		tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
			
		ws.T_Manager.addTender(tender);
		
		SamMain.logger.fine("E-commerce Payment Start");
		
		ws.stopReadingAsync = false;
					
		try {
			SamMain.logger.fine("Calling endOfTransaction on E-commerce Payment completed");
			endOfTransaction(false, ws);
			return "OK";
		} catch (RemoteException re) {
			SamMain.logger.severe(new StringBuilder().append("Remote exception on endOfransaction ").append(re.toString()).toString());
			// Reset the transaction manager
			ws.T_Manager = new TransactionManager(ws);
			SamMain.logger.fine("E-commerce Payment End");
			return "OK";
		}
	}
	
	/**
	 * Searches from the narrowest scope outward: store, then logo, then company. A level counts
	 * only when it has exactly one active SATISPAY tender; zero or several matches move on to the
	 * next level.
	 */
	private TenderRecord findSatispayTender(Sam_2 ws) {
		TenderRecord tReturn = null;
		
		SamMain.logger.info("Looking for SATISPAY Tender...");
		
		//Checking for SATISPAY Tender (Store/Logo/Company Level)
		
		String tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ")
				.append(" n0_tender_type = (SELECT n0_id FROM public.tender_type WHERE sz_type = 'SATISPAY') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").append(" AND n0_logo_id = ").append(ws.Logo_id).append(" ").append(" AND n0_store_id = ")
				.append(ws.Store_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Store Level query for SatisPay Tender: ").append(tndQuery).toString());
		
		String result = SendYB.execute(1003, tndQuery, ws);
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				return cardTenders[0];
				}
		}
			
		//If there is no tender on Store level, search on LOGO Level
		
		tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ").append(" n0_tender_type = ")
				.append("(SELECT n0_id FROM public.tender_type WHERE sz_type = 'SATISPAY') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").append(" AND n0_logo_id = ").append(ws.Logo_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Logo Level query for SatisPay Tender: ").append(tndQuery).toString());
		result = SendYB.execute(1003, tndQuery, ws);
		
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				
				return cardTenders[0];
			}
		}
			
		//If there is no tender on Logo level, search on Company Level
		
		tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ").append(" n0_tender_type = ")
				.append("(SELECT n0_id FROM public.tender_type WHERE sz_type = 'SATISPAY') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Company Level query for SatisPay Tender: ").append(tndQuery).toString());
		result = SendYB.execute(1003, tndQuery, ws);
		
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				return cardTenders[0];
			}
		}
			
		return null;
	}
	/**
	 * Same store, logo, company search as for SATISPAY, for the active GIFTCARD tender; exactly
	 * one match is needed at a level, otherwise null is returned at the end.
	 */
	private TenderRecord findGiftCardTender(Sam_2 ws) {
		TenderRecord tReturn = null;
		
		SamMain.logger.info("Looking for GIFTCARD Tender...");
		
		//Checking for GIFTCARD Tender (Store/Logo/Company Level)
		
		String tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ")
				.append(" n0_tender_type = (SELECT n0_id FROM public.tender_type WHERE sz_type = 'GIFTCARD') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").append(" AND n0_logo_id = ").append(ws.Logo_id).append(" ").append(" AND n0_store_id = ")
				.append(ws.Store_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Store Level query for GIFTCARD Tender: ").append(tndQuery).toString());
		
		String result = SendYB.execute(1003, tndQuery, ws);
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				return cardTenders[0];
				}
		}
			
		//If there is no tender on Store level, search on LOGO Level
		
		tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ").append(" n0_tender_type = ")
				.append("(SELECT n0_id FROM public.tender_type WHERE sz_type = 'GIFTCARD') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").append(" AND n0_logo_id = ").append(ws.Logo_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Logo Level query for GIFTCARD Tender: ").append(tndQuery).toString());
		result = SendYB.execute(1003, tndQuery, ws);
		
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				
				return cardTenders[0];
			}
		}
			
		//If there is no tender on Logo level, search on Company Level
		
		tndQuery = new StringBuilder().append("SELECT * FROM tender WHERE ").append(" n0_tender_type = ")
				.append("(SELECT n0_id FROM public.tender_type WHERE sz_type = 'GIFTCARD') ").append(" AND bl_active IS TRUE ").append(" AND n0_company_id = ")
				.append(ws.Company_id).append(" ").toString();
		
		SamMain.logger.info(new StringBuilder().append("Executing Company Level query for GIFTCARD Tender: ").append(tndQuery).toString());
		result = SendYB.execute(1003, tndQuery, ws);
		
		
		if(BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			if ((cardTenders != null) && (cardTenders.length == 1)) {
				return cardTenders[0];
			}
		}
			
		return null;
	}	
		

	/**
	 * Returns the first active tender whose sz_eft_card_id equals szCard, searching store, then
	 * logo, then company level; the comparison is case sensitive.
	 */
	public TenderRecord findEftTender(String szCard, Sam_2 ws) {
		TenderRecord[] cardTenders;
		SamMain.logger.info(new StringBuilder().append("Looking for acquirer ").append(szCard).toString());
		
		String qry = new StringBuilder().append("SELECT * FROM tender WHERE").append(" sz_eft_card_id IS NOT NULL ").append("AND bl_active = true ")
				.append("AND n0_logo_id = ").append(ws.Logo_id).append(" AND n0_store_id = ").append(ws.Store_id).toString();
		SamMain.logger.info(new StringBuilder().append("Executing store level query: ").append(qry).toString());
		String result = SendYB.execute(1003, qry, ws);
		
		if(BaseElvis.isQueryResultOk(result)) {
			cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			for (TenderRecord t : cardTenders) {
				if (t.sz_eft_card_id.equals(szCard)) {
					return t;
				}
			}
		}
		
		qry = new StringBuilder().append("SELECT * FROM tender WHERE").append(" sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_logo_id = ").append(ws.Logo_id).toString();
		SamMain.logger.info(new StringBuilder().append("Executing logo level query: ").append(qry).toString());
		result = SendYB.execute(1003, qry, ws);
		
		if(BaseElvis.isQueryResultOk(result)) {
			cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			
			for (TenderRecord t : cardTenders) {
				if (t.sz_eft_card_id.equals(szCard)) {
					return t;
				}
			}
		}
			
		qry = new StringBuilder().append("SELECT * FROM tender WHERE").append(" sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_company_id = ").append(ws.Company_id).toString();
		SamMain.logger.info(new StringBuilder().append("Executing company level query: ").append(qry).toString());
		
		result = SendYB.execute(1003, qry, ws);
		
		if(BaseElvis.isQueryResultOk(result)) {
			cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);
			for (TenderRecord t : cardTenders) {
				if (t.sz_eft_card_id.equals(szCard)) {
					return t;
				}
			}
		} else return null;
		
		return null;
		
	}
	
	/**
	 * Returns the entered amount as a positive integer, or -1 when the input is zero, negative or
	 * not a whole number, including a null result.
	 */
	public int promptForAmount(String title, String msg, Sam_2 ws) {
		String szResult = null;
		JsonObjectNodeBuilder parm;
		
		// A null title or message falls back to the localised default texts.
		if(title == null) title = ws.lh.getMsg(9, 0);
		if(msg == null) msg = ws.lh.getMsg(34, 0);
			
		parm=ws.jsonFactory.BuildParms(
				new ParmVal("Title",title), 
				new ParmVal("Image","price.png"), 
				new ParmVal("Label",msg),
				new ParmVal("Type","CURRENCY"),
				new ParmVal("Mask","0"),
                new ParmVal("Minlen","1"),
                new ParmVal( "Maxlen","7"),
                new ParmVal( "Default",""));
		
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		// Blocks until the GUI returns the generic input.
		szResult = ws.waitSync.execute("GENERIC_INPUT", true);
		MainElvis.logger.info(new StringBuilder().append("RESULT ").append(szResult).append(">").toString());
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
		
		try {
			int price = Integer.parseInt(szResult);
			if(price <= 0) return -1;
			
			return price;
		} catch (Exception e) {
			return -1;
		}
	}
	

}
