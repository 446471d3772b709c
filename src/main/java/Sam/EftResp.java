/*
 * Handles the bundles the EFT module sends back during card payments, refunds, totals, option
 * menus and PAN checks, keeping the running state in static fields that every caller shares.
 * Payment, Refund and Response record the last return code and set gotResp, after which Message
 * stops updating the payment dialog. StartBilling, BillingLine and EndBilling collect receipt
 * lines into the transaction's billing and into definiteList, and EndBilling sets billingDone,
 * which EftTotals polls. Menu blocks until the operator picks an option, and CheckPAN answers
 * using the tender type set beforehand through the setters. GUI output is an overlay dialog when
 * ws.getDeviceType() is 20 and JSON info dialogs otherwise.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import eft.PanData;
import eft.PanResult;

import zenvifen.BaseElvis;
import zenvifen.IntObj;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.PopUpList;
import zenvifen.SendYB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.EftResponse;

/**
 * Questo oggetto si occupa di elaborare tutti i BUNDLE di tipo EFT
 */
public class EftResp implements MsgConstants {

	
	/**
	 * Text of the previous Message bundle, shown as Info3 on the next update so the dialog shows
	 * the previous and current lines; cleared by setInsideEFTxact.
	 */
	static String lastMsg = null;
	/**
	 * Result text of the previous Response, used as Info3 in the same way as lastMsg for the
	 * non-overlay dialog.
	 */
	static String lastResult = null;
	/**
	 * Integer amounts set by setCurrentAmount before the payment starts; they are formatted for
	 * the dialogs and zero-padded into the PanChecked reply.
	 */
	static int currentAmount, cashBackAmount;
	/**
	 * Return code of the last Payment, Refund or Response bundle, except the discount case 97 in
	 * Response.
	 */
	static int lastRC;
	/**
	 * Set by EndBilling; EftTotals clears it before waiting and loops until it turns true.
	 */
	static boolean billingDone = false;
	/**
	 * Set by Payment and Response; once true, Message drops any further text as out of sequence.
	 */
	static boolean gotResp = false;
	
	static EftResponse eftResponse;		/** risposta EFT ricevuta dal JhimEft */
	private static boolean isBillingReprint = false;
	/** inside an EFT xact we are in a synchronous call, anything else passes instead through the asynch channel */
	private static boolean insideEFTxact = false;
	/** dato da ritornare al JhimEft al PAN Check */
	private static int eftTenderType = -1;
	/**
	 * Compared with "CCARD" in isCongruentTenderType, so it must be set before CheckPAN runs,
	 * since it is dereferenced there.
	 */
	private static String szTenderType = null;

	/**
	 * When false, the JSON info dialog updates and closes and the XACTMESSAGES send are skipped;
	 * the device-type-20 overlay path ignores this flag.
	 */
	private static boolean _EFTRespDialogEnabled = true;
	public static void enableEFTRespDialog(boolean enabled) { _EFTRespDialogEnabled = enabled; }

	
	/** fissa il tipo di tender per il PANCheck */
	public static void setSzTenderType(String szTenderType) {
		EftResp.szTenderType = szTenderType;
	}
	
	/** fetch del tender type per il pan check */
	public static int getEftTenderType() {
		return eftTenderType;
	}
	
	/** fissa il tipo di tender per il PANCheck */
	public static void setEftTenderType(int conadCardTenderId) {
		// The value holds until CheckPAN uses it once and resets it to -1.
		EftResp.eftTenderType = conadCardTenderId;
	}
	
	/** ristampa dallo storico */
	public static boolean isBillingReprint()    { return isBillingReprint; }
	/**
	 * While true, StartBilling does not insert a cut marker between consecutive billings.
	 */
	public static void    setBillingReprint(boolean isBillingReprint)     { EftResp.isBillingReprint = isBillingReprint; }

	/* ----------------------------------------------------------------------------------
	 *
	 *  EFT Bundle Elaborators
	 *
	 * ----------------------------------------------------------------------------------
	 */

	
	/** risposta dal modulo EFT relativa al pagamento */
	public static void Payment(JsonRootNode root, Sam_2 ws) {

		JsonNode jsonParms = root.getNode("parms");
		// getNumberValue yields the number as text, so a non-integer value makes parseInt throw
		// NumberFormatException before gotResp is set.
		lastRC = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
		gotResp = true;
		BaseElvis.logger.info("Payment rc="+lastRC);
	}

	/** answer to Eft.Refund: recorded like a payment answer */
	public static void Refund(JsonRootNode root, Sam_2 ws) {
		// A refund answer carries the same ReturnCode field, so it updates lastRC and gotResp
		// exactly as a payment does.
		Payment(root, ws);
	}

	/** answer to Eft.Totals: the billing lines follow through StartBilling/BillingLine/EndBilling */
	public static void Totals(JsonRootNode root, Sam_2 ws) {
		BaseElvis.logger.info("EFT totals amount=" + root.getNode("parms").getNumberValue("Amount"));
	}

	/**
	 * Amounts are kept as integers and only formatted for display; the cash-back part is shown
	 * only when greater than zero.
	 */
	public static void setCurrentAmount(int _amount, int _cashBackAmount) {
		currentAmount = _amount;
		cashBackAmount = _cashBackAmount;
	}
	
	/** inside an EFT xact we are in a synchronous call, anything else passes instead through the asynch channel */
	public static boolean isInsideEFTxact() { return insideEFTxact; }
	public static void    setInsideEFTxact(boolean insideEFTxact) { 
		EftResp.insideEFTxact = insideEFTxact;
		// Both messages are cleared on entry and on exit, so the first dialog update of the next
		// transaction shows default message 48 in Info3.
		lastMsg = null;
		lastResult = null;
	}
	
	
	/** risposta dal modulo JhimEft con l'esito del pagamento,
	 * aggiorna il dialogo di pagamento con il risultato
	 **/
	public static void Response(JsonRootNode root, Sam_2 ws) {

		JsonNode jsonParms = root.getNode("parms");

		//Case 97 applies a manual discount
		
		int tempReturnCode = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
		
		// Return code 97 builds no EftResponse and leaves gotResp and lastRC unchanged; the Result
		// text is only logged, and the discount applied uses the constant values shown.
		if(tempReturnCode == 97) {
			
			String sconto = jsonParms.getStringValue("Result");
			BaseElvis.logger.info("SCONTO DA FARE : "+sconto);
			ws.T_Manager.setManualDiscAmt(10);
			ws.T_Manager.updateTotalManualDiscount(-1,"310",ws);
			
			
		}
		else {

			// A new object replaces the previous static response, so any reader of eftResponse
			// sees only the latest answer.
			eftResponse = new EftResponse();
			eftResponse.ReturnCode = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
			lastRC = eftResponse.ReturnCode;
			eftResponse.Result = jsonParms.getStringValue("Result");
			eftResponse.CardType = Integer.parseInt(jsonParms.getNumberValue("CardType"));
			eftResponse.Time = jsonParms.getStringValue("Time");
			eftResponse.acquirer = jsonParms.getStringValue("AcquirerId");
			eftResponse.amountPaid = Integer.parseInt(jsonParms.getNumberValue("AmtPaid"));
			eftResponse.PAN = jsonParms.getStringValue("PAN");
			// The Coverflex fields are optional: the first missing or unparsable one throws, the
			// catch only logs, and fields assigned before it keep their values.
			try {
				eftResponse.CoverflexOperationId = jsonParms.getStringValue("CoverflexOperationId");
				eftResponse.CoverflexTotalAmount = Integer.parseInt(jsonParms.getNumberValue("CoverflexTotalAmount"));
				eftResponse.CoverflexCouponAmount = Integer.parseInt(jsonParms.getNumberValue("CoverflexCouponAmount"));
				eftResponse.CoverflexCardAmount = Integer.parseInt(jsonParms.getNumberValue("CoverflexCardAmount"));
				BaseElvis.logger.info("Got Coverflex data!");
				BaseElvis.logger.info("CoverflexOperationId: "+eftResponse.CoverflexOperationId);
				BaseElvis.logger.info("CoverflexTotalAmount: "+eftResponse.CoverflexTotalAmount);
				BaseElvis.logger.info("CoverflexCouponAmount: "+eftResponse.CoverflexCouponAmount);
				BaseElvis.logger.info("CoverflexCardAmount: "+eftResponse.CoverflexCardAmount);
			}
			catch (Exception e) {
				BaseElvis.logger.info("No Coverflex data!");
			}
		
			// Set only after all required fields parsed; a failure above propagates and leaves
			// gotResp false, so Message keeps updating the dialog.
			gotResp = true;

			BaseElvis.logger.info("### EFT Response rc="+lastRC + " CardType: "+eftResponse.CardType+" Result: "+eftResponse.Result+" ResultCode: "+eftResponse.ReturnCode+" PAN "+eftResponse.PAN);

			// Any nonzero code, including 98 and 99, raises an alert with level 50 against the
			// current transaction number.
			if (lastRC != 0) {
				// logga un allarme bloccante
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "EFTRESPONSE KO", "rc = "+lastRC+" Result: "+eftResponse.Result+" CardType: "+eftResponse.CardType+" Time: "+eftResponse.Time+" Acquirer: "+eftResponse.acquirer, ws.operator_id, "SAM", ws);
			}

			// The overlay shows message 30 and a checkmark on success, message 49 and a close icon
			// otherwise; both buttons trigger EFT_ABORT.
			if (ws.getDeviceType() == 20) {
				JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
						new ParmVal("Title",			ws.lh.getMsg(	52, 				00)),
						new ParmVal("Message",			eftResponse.Result),
						new ParmVal("BalanceDue",		ws.formatCurrency.getFormatted(Math.max(0, currentAmount))),
						new ParmVal("Image", 			"credit-card"),
						new ParmVal("Callback",			"EFT_ABORT"),
						new ParmVal("CallbackText",		(eftResponse.ReturnCode == 0 ? ws.lh.getMsg(30, 00) : ws.lh.getMsg(49, 00))),
						new ParmVal("CallbackIcon",		(eftResponse.ReturnCode == 0 ? "checkmark-circle" : "close"))
						);
				
				if (eftResponse.ReturnCode == 0)
					ws.guiHandler.overlayDialog.update(parms, false, "EFT");
				else
					ws.guiHandler.overlayDialog.update(parms, true, "EFT");
			}
			else {
				
				String callback = "NONE", cancelCallback = "NONE";
				String eftPaymentMessage = "";
				
				BaseElvis.logger.info("HOLAMAMMA eftResponse.ReturnCode = "+eftResponse.ReturnCode);
				// Code 0 or 99 puts EFT_ABORT on the OK button, any other positive code puts it on
				// the cancel button, and a negative code leaves both as NONE.
				if (eftResponse.ReturnCode == 0 || eftResponse.ReturnCode == 99)
					callback = "EFT_ABORT";
				else if (eftResponse.ReturnCode > 0)
					cancelCallback = "EFT_ABORT";
				
				// The charge text is shown only while a balance is due; code 98 then overrides
				// Info1 with the insufficient-funds text whatever the balance.
				if (ws.T_Manager.getBalanceDue() > 0)
					eftPaymentMessage = "Charging: " + ws.formatCurrency.getFormatted(currentAmount) + (cashBackAmount > 0? " - CashBack: " + ws.formatCurrency.getFormatted(cashBackAmount):"");
				if (eftResponse.ReturnCode == 98) {
					eftPaymentMessage = "DISPONIBILIT\u00c0 INSUFFICIENTE!";
				}
				if (_EFTRespDialogEnabled)
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", ws.jsonFactory.BuildParms(
							new ParmVal("_scope", 		"EFT_PAYMENT"),
							new ParmVal("ChargeAmount", currentAmount),
							new ParmVal("CashBackAmount",cashBackAmount),
							new ParmVal("Title", 		ws.lh.getMsg(52, 0)),
							new ParmVal("Info1", 		eftPaymentMessage),
							new ParmVal("Info2", 		eftResponse.Result),
							new ParmVal("Info3", 		(lastResult == null) ? ws.lh.getMsg(48, 0) : lastResult),
							new ParmVal("Button", 		"OK"),
							new ParmVal("Callback", 	callback),
							new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
							new ParmVal("CancelCallback",cancelCallback)
							), "Dialog", "InfoDialogUpdate", 0, ws);

				// Kept even when the dialog is disabled, so the next Response can still show it as
				// the previous line.
				lastResult = eftResponse.Result;
			}

			//Codici di risposta
			/*
			 * return code 0 --> NO errori
			 */
			if (eftResponse.ReturnCode == 0)	{	//Pagamento ok
				// A pending UPB request receives the paid amount as text, for example 1250 becomes
				// "1250"; its result is always "OK" here because this branch only runs for code 0.
				if (ws.UPBr != null) {
					ws.UPBr.voucherAmount = ""+eftResponse.amountPaid;
					ws.UPBr.gotResp = true;
					ws.UPBr.rc = eftResponse.ReturnCode;
					ws.UPBr.result = (ws.UPBr.rc == 0) ? "OK" : "KO";
				}

				// The result stays on screen for one second before the dialog is closed.
				try { Thread.sleep(1000); } catch (InterruptedException e) { }
				
				if (ws.getDeviceType() == 20) {
					ws.guiHandler.overlayDialog.close(true);
				}
				else {
					if (_EFTRespDialogEnabled)
						new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
				}
			}
			else {
				//pagamento NON ok
				
				// se una richiesta UPB e' in attesa, la sblocca
				if (ws.UPBr != null && ws.UPBr.isUpbRequestInProgress()) {
					// Only a request still in progress is released, with rc -1 so its wait loop
					// exits with a failure.
					ws.UPBr.gotResp = true;
					ws.UPBr.rc = -1;
					BaseElvis.logger.info("UPBRequest is in progress send signal to exit from wait loop...");
				}
				
				// On failure the dialog is left open after a two-second pause, so the operator
				// sees the error and uses the button.
				try { Thread.sleep(2000); } catch (InterruptedException e) { }
			}
		}
	}

	/** messaggio dal modulo Jhim Eft relativo al pagamento */
	public static void Message(JsonRootNode root, Sam_2 ws) {

		JsonNode jsonParms = root.getNode("parms");
		String s = jsonParms.getStringValue("text");
		String cmd = "INFO_DIALOG_UPDATE";
		String eftPaymentMessage = "Charging: " + ws.formatCurrency.getFormatted(currentAmount) + (cashBackAmount > 0? " - CashBack: " + ws.formatCurrency.getFormatted(cashBackAmount):"");
		
		// Once a Response or Payment has arrived, later text would overwrite the final result on
		// screen, so it is dropped.
		if (gotResp) {
			// message received after the response bundle (out of sequence)
			BaseElvis.logger.warning("Message ["+s+"] received after Response() - NOT processed because OUT of Sequence!");
			return;
		}

		boolean showAbortButton;
		try {
			// argo's getBooleanValue throws IllegalArgumentException when the field is absent,
			// which is how the defaults below take effect.
			showAbortButton = jsonParms.getBooleanValue("abortButton");

		} catch (IllegalArgumentException e) {
			showAbortButton = true;		// default
		}

		boolean openDialog;
		try {
			openDialog = jsonParms.getBooleanValue("openDialog");

		} catch (IllegalArgumentException e) {
			openDialog = false;		// default
		}

		BaseElvis.logger.fine("Received MSG from EFT: [" +s +"] show abort is "+showAbortButton+" open dialog is "+openDialog);

		// The overlay path ignores openDialog and abortButton and always offers EFT_ABORT.
		if(ws.getDeviceType()==20) {

			JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
					new ParmVal("Title",			ws.lh.getMsg(	52, 				00)),
					new ParmVal("Message",			s),
					new ParmVal("BalanceDue",		ws.formatCurrency.getFormatted(Math.max(0, currentAmount))),
					new ParmVal("Image", 			"credit-card"),
					new ParmVal("Callback",			"EFT_ABORT"),
					new ParmVal("CallbackText",		ws.lh.getMsg(49, 0)),
					new ParmVal("CallbackIcon", 	"close")	
					);

			ws.guiHandler.overlayDialog.update(parms, false, "EFT");
		}
		else { 
			// Without openDialog the message only updates a dialog that must already be open.
			if (openDialog) cmd = "INFO_DIALOG_OPEN";
 
			ws.jsonFactory.sendJson("GUI", cmd, ws.jsonFactory.BuildParms(
					new ParmVal("_scope", 			"EFT_PAYMENT"),
					new ParmVal("ChargeAmount", 	currentAmount),
					new ParmVal("CashBackAmount",	cashBackAmount),
					new ParmVal("Title", 			ws.lh.getMsg(52, 0)),
					new ParmVal("Info1", 			eftPaymentMessage),
					new ParmVal("Info2", 			s),
					new ParmVal("Info3", 			(lastMsg == null) ? ws.lh.getMsg(48, 0) : lastMsg),
					new ParmVal("Button", 			""),
					new ParmVal("Callback", 		"NONE"),
					new ParmVal("CancelButton", 	ws.lh.getMsg(49, 0)),
					new ParmVal("CancelCallback", 	showAbortButton ? "EFT_ABORT" : "NONE")
					), "Dialog", "InfoDialogUpdate", 0, ws);

			// Stored only on the non-overlay path, so it becomes Info3 of the next message.
			lastMsg = s;
		}
	}

	/**
	 * Receipt text lines sent to the GUI by EndBilling; reset by resetGUIMessages and when
	 * StartBilling creates a fresh billing.
	 */
	static ArrayList<String> definiteList = new ArrayList<String>();
	
	/** reset della messaggistica da spedire alla GUI */
	public static void resetGUIMessages() {
		definiteList = new ArrayList<String>();
	}

	/** JhimEft billing
	 * creo un nuovo oggetto billing in modo distruttivo
	 */
	public static void StartBilling(JsonRootNode root, Sam_2 ws) {
		// With no billing yet, a fresh one is created and the list cleared; otherwise lines are
		// appended to the existing billing, and definiteList keeps accumulating.
		if (ws.T_Manager.billing == null) {
			ws.T_Manager.billing = new EftBilling();
			definiteList = new ArrayList<String>();
			BaseElvis.logger.info("billing set to null to print new receipt...");
		}
		else {
			BaseElvis.logger.info("Start NEW Billing...");
			// A cut marker separates consecutive billings unless a single receipt is configured or
			// the billing is a reprint.
			if(!Parms.printSingleReceipt) {
				if(!isBillingReprint) {
					ws.T_Manager.billing.add("<--CUT-->", 0, 0, 0, 0);
					BaseElvis.logger.info("Send CUT for new Billing...");
				}
			}
		}
		
	}

	/** JhimEft billing
	 * aggiungo una linea al billing
	 */
	public static void BillingLine(JsonRootNode root, Sam_2 ws) {

		JsonNode jsonParms = root.getNode("parms");
		String s = jsonParms.getStringValue("text");
		int bold = Integer.parseInt(jsonParms.getNumberValue("bold"));
		int dh = Integer.parseInt(jsonParms.getNumberValue("doubleheight"));
		int dw = Integer.parseInt(jsonParms.getNumberValue("doublewidth"));
		int barcode = Integer.parseInt(jsonParms.getNumberValue("barcode"));

		// Requires StartBilling to have run first so that billing is not null.
		ws.T_Manager.billing.add(s, bold, dh, dw, barcode);
		definiteList.add(s);

		BaseElvis.logger.fine("Billing line: [" + s + "]");

	}

	/** JhimEft billing
	 * billing terminato, invio le linee del billing alla GUI
	 */
	public static void EndBilling(JsonRootNode root, Sam_2 ws) {

		// With no lines collected, nothing is sent to the GUI, but billingDone is still set so the
		// waiting loop ends.
		if (definiteList != null && definiteList.size() > 0) {
			BaseElvis.logger.info("Send Billing to GUI");
			if (_EFTRespDialogEnabled)
				ws.jsonFactory.sendJson("GUI", "XACTMESSAGES", ws.jsonFactory.BuildParms(new ParmVal("Messages", BaseElvis.gson.toJson(definiteList))), null, null, 0, ws);
		}
		
		billingDone = true;

	}
	
	/** menu' richiesto al modulo EFT POS, in questa classe
	 * emettiamo il messaggio di richiesta scelta al panello
	 * */
	public static void Menu(JsonRootNode root, Sam_2 ws) {

		int option, num;

		// Option 0 entries build the title, one line each; option 1 entries become selectable
		// items, for example option 1, num 3, descr "VISA" gives item 3 with icon "visa.png";
		// other values are ignored.
		List<JsonNode> menuList = root.getArrayNode("parms");
		ArrayList<PopUpList> options = new ArrayList<PopUpList>();
		String title = "", descr;
		for (JsonNode jn : menuList) {

			descr	= jn.getStringValue("descr");
			option	= Integer.parseInt(jn.getNumberValue("option"));
			num     = Integer.parseInt(jn.getNumberValue("num"));
			
			switch(option) {
				case 0:
					title += descr + "\n";
					break;
				case 1:
					PopUpList p = new PopUpList(num, descr, descr.toLowerCase() + ".png");
					options.add(p);
					break;
			}
		}
		
		PopUpList[] optionArray = options.toArray(new PopUpList[options.size()]);
		// The same array is sent both as Items and as Tenders.
		JsonArrayNodeBuilder jOpt = ws.jsonFactory.BuildParmsArray(optionArray, MainElvis.logger);

		String btn = ws.lh.getMsg(28, 0);
		String cback = "EFT_ABORT";
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title",		ws.lh.getMsg(51488, 0)),
				new ParmVal("Info1",		title),
				new ParmVal("Info2",	    " "),
				new ParmVal("Button",		btn),
				new ParmVal("Callback",     cback),
				new ParmVal("Items",		jOpt),
				new ParmVal("Tenders",		jOpt)
		);

		// create the JSON
		String s = ws.jsonFactory.Build("SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, parm);
		// A send failure is only logged, and the method still blocks waiting for a selection.
		try {
			ws.sendMessageJs(s);

		} catch (IOException e) {
			MainElvis.logger.logException(e);
		}

		// Blocks until the GUI returns ID_SELECTED; the value must be integer text, with -1
		// meaning cancelled.
		int id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));

		ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, ws);

		if (id == -1) id = 0;	// se annullato invio la prima opzione disponibile (normalmente la piu' frequente).
		// The chosen id is wrapped in an IntObj and returned to the EFT module as OptionSelect.
		IntObj i = new IntObj();
		i.val = id;
		new JsonMessage("JHIM","", null, null, "Eft", "OptionSelect", 1, i, ws);
		
	}

	/** controllo del pan rispetto all'emettitore della carta.
	 * 
	 * */
	public static void CheckPAN(JsonRootNode root, Sam_2 ws) {

		JsonNode jsonParms = root.getNode("parms");

		PanData p = new PanData();
		// Byte.parseByte accepts only -128 to 127, so a larger acquirer id throws
		// NumberFormatException.
		p.acquirerID = Byte.parseByte(jsonParms.getNumberValue("acquirerID"));
		p.PAN = jsonParms.getStringValue("PAN");
		BaseElvis.logger.info("Check PAN: Acquirer ID = " + p.acquirerID + ", PAN = " + p.PAN);

		// fisso il risultato		
		PanResult pr = new PanResult();
		// Result 0 means the card's acquirer matches a tender of the chosen type, and 1 means it
		// does not.
		pr.result = (byte)((isCongruentTenderType(p.acquirerID, ws) == 0) ? 0 : 1);
		BaseElvis.logger.info("Check PAN on Card tender type " + eftTenderType + " returned: " + pr.result);
		// The reset happens after logging, so each PAN check needs a fresh setEftTenderType call.
		eftTenderType = -1;	// disabilito..
		pr.currency = 'E';
		// The amount is zero-padded to nine digits, for example 1250 becomes "000001250".
		pr.amount = String.format("%09d", currentAmount);
		pr.xtraDataLen = 0;
		pr.xtraData = null;

		new JsonMessage("JHIM", "", null, null, "Eft", "PanChecked", 0, pr, ws);

	}

	/** controllo sulla congruenza del tender_type della carta */
	private static int isCongruentTenderType(int acquirerId, Sam_2 ws) {
		int tmpTenderType = eftTenderType;
		// For "CCARD", the stored tender type is replaced by the id of the E_PAYMENT tender type
		// when that query succeeds.
		if (szTenderType.equalsIgnoreCase("CCARD")) {
			String sql = "SELECT n0_id FROM public.tender_type WHERE sz_type = 'E_PAYMENT'";
			String result = SendYB.execute(1002, sql, ws);
			if (BaseElvis.isQueryResultOk(result)) {
				tmpTenderType = Integer.parseInt(result);
			}
		}
		// The acquirer id is placed as decimal text inside quotes to match the text column
		// sz_eft_card_id.
		String query = "SELECT EXISTS (SELECT n0_id FROM public.tender" +
				" WHERE n0_tender_type = " + tmpTenderType + " AND sz_eft_card_id = '" + acquirerId + "')";
		ws.logger.fine("query for pan checking: " + query);

		String result = SendYB.execute(1002, query, ws);

		ws.logger.fine("Result for acquirerId is: " + result);
		if (BaseElvis.isQueryResultOk(result)) {
			// "t" (a matching tender exists) maps to 0, any other valid answer to 1, and a failed
			// query also returns 0, so the card counts as congruent.
			return "t".equalsIgnoreCase(result) ? 0 : 1;
		}
		return 0;
	}

}
