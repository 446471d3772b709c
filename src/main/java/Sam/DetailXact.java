/*
 * Lets an operator enter a past sale's receipt code, checks that the sale can be invoiced, and
 * then reopens it in a GUI list dialog for invoicing or journal viewing. promptForTransDetails
 * asks the GUI for the code, loadXactDetails cuts it into store, terminal, transaction and date
 * fields of the shared xactDetails, isTransInvoiceable queries the log tables and replaces
 * xactDetails with the matching row, and exec shows the dialog and resumes the transaction.
 * setInvoiceData separately fills the session's invoice customer lines from the chosen customer
 * and its delivery address. The ws object carries all the GUI, database and session state these
 * methods share.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.JsonSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;

import jwebsocket.ParmVal;

import peldeTra.XactDetails;

public class DetailXact implements MsgConstants{

	/**
	 * Holds the transaction being worked on: filled from the code, then replaced by the first
	 * database row, then read by exec to build the dialog and resume call.
	 */
	XactDetails      xactDetails      =   new XactDetails();
	XactDetails []   xactDetailsArray;

	/**
	 * Set by promptForTransDetails and used for the queries and dialogs in isTransInvoiceable, so
	 * that method relies on promptForTransDetails having run first on this instance.
	 */
	Sam_2 Gws;

	public void promptForTransDetails(Sam_2 ws)
	{
		Gws = ws;
		// Asks for a numeric value of 1 to 19 digits; the reply comes back through the
		// GENERIC_INPUT wait below.
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title",         ws.lh.getMsg(50046, 0)),
				new ParmVal("Image",         "invoice.png"),
				new ParmVal("Label",         ws.lh.getMsg(50141, 0)),
				new ParmVal("Type",          "NUMERIC"),
				new ParmVal("Mask",          ("0")),
				new ParmVal("Minlen",        "1"),
				new ParmVal("Maxlen",        "19"),
				new ParmVal("Default",       ""),
				new ParmVal("Callbackconfirm","CALLBACK"));

		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		SamMain.logger.info("Receive price from GUI sending GET_INPUT : " + parm);
		// Blocks until the GUI answers the GENERIC_INPUT request and returns the typed value.
		String tmp = ws.waitSync.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null ,0, ws); //close the input dialog
		if(tmp.equalsIgnoreCase("-1")) //se torno con "-1" allora e' stato premuto cancel
		{
			return;
		}
		
		// Too-short codes show an info dialog; the second GENERIC_INPUT wait consumes the
		// operator's acknowledgement before the dialog is closed. Lengths 16 to 18 all take the
		// 16-digit layout in loadXactDetails.
		if (tmp.length() < 16)
		{
			// Lunghezza non valida (deve essere 16(8) o 19(10)
			ws.dialogMsg(ws.lh.getMsg(50341, 0), ws.lh.getMsg(50342, 0), "notfound.png");
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			
			return;
		}

		// exec gets skipJsonParms true so it keeps the values loaded from the database instead of
		// reading GUI request parameters.
		loadXactDetails(tmp);
		if(isTransInvoiceable(ws)){
			exec(false,true, ws);
		}
	}

	/**
	 * Cuts the code at fixed positions, skipping index 0. A 19-character code gives a five-digit
	 * xact at 8–12 and date at 13–16; any other length gives a four-digit xact at 8–11 and date at
	 * 12–15. Example: "1234567890123456" gives store "234", pos "5678", xact "9012", date "3456".
	 * opid is not set here.
	 */
	private void loadXactDetails(String xactBarcode) {
		xactDetails.store =  xactBarcode.substring(1,4);
		xactDetails.pos =  xactBarcode.substring(4,8);
		if(xactBarcode.length()==19){
			xactDetails.xact =  xactBarcode.substring(8,13);
			xactDetails.date =  xactBarcode.substring(13,17);
		}
		else
		{
			xactDetails.xact =  xactBarcode.substring(8,12);
			xactDetails.date =  xactBarcode.substring(12,16);
		}

		SamMain.logger.info("Trans details are: S"+xactDetails.store+" T"+xactDetails.pos+" X"+xactDetails.xact+" D"+ xactDetails.date);
	}

	/**
	 * Runs two queries through SendYB: the first finds the sale header for the store, terminal and
	 * transaction number, the second counts invoices already made for it. Returns true only when
	 * the sale is found and has no invoice; each other outcome shows a dialog and returns false.
	 */
	private boolean isTransInvoiceable(Sam_2 ws) {
		// The date cut from the code is not used; only rows stamped from 01:00 of the current day
		// match. Store, pos and xact are inserted unquoted, so they are compared as numbers.
		String query=" select " +
				" n0_operator_no as opid, " +
				" n0_xact_no as xact, " +
				" n0_terminal_no as pos, " +
				" n0_unique_str_no as store, " +
				" dt_time_stamp_st as date " +
				" from   "+
				" rdb_log as header " +
				" where  "+
				" dt_time_stamp_st >= now()::date + interval '1h' and "+			//operazione possibile solo nel giorno stesso 
				"\t(header.n0_trans_type = 0 or header.n0_trans_type = 26) and "+  //ammessi solo scontrini di vendita diretta e trans da lista di spunta
				"\theader.bl_suspended = 0 and "+  //non sospesa
				"\theader.bl_voided = 0    and "+  //non VOIDED
				"\theader.n0_unique_str_no = "+xactDetails.store+" and "+
				"\theader.n0_terminal_no   = "+xactDetails.pos+" and "+
				"\theader.n0_xact_no       = "+xactDetails.xact+" LIMIT 1 ";

		MainElvis.logger.info("Executing :"+query);
		SendYB.execute(999, "5",Gws);
		// This result is read as a JSON array of XactDetails, while the count query's result is
		// read as a plain integer.
		String result = SendYB.execute(1008, query,Gws);		
		MainElvis.logger.info("Result :"+ result);
		try {
			if (BaseElvis.isQueryResultOk(result) == false) {
				MainElvis.logger.warning("No transaction found");
				Gws.dialogMsg(ws.lh.getMsg(50046, 0), ws.lh.getMsg(50047, 0),null);
				return false;
			} else {
				xactDetailsArray =  BaseElvis.gson.fromJson(result, XactDetails[].class);
			}
		} catch (JsonSyntaxException je) {
			MainElvis.logger.warning("Error decoding Json");
			Gws.dialogMsg(ws.lh.getMsg(50046, 0), ws.lh.getMsg(50047, 0),null);
			return false;
		} 

		// Takes the first row, which adds opid and the full timestamp needed by the invoice count
		// and by exec.
		xactDetails = xactDetailsArray[0];

		// A row with the same operator, transaction, terminal, store and timestamp means the sale
		// was already invoiced.
		query=
				"\tSELECT COUNT(*) FROM rdb_log_invoice  "+
						" WHERE      n0_operator_no   = "+xactDetails.opid+"  and "+
						"     n0_xact_no       = "+xactDetails.xact+"  and "+
						"     n0_terminal_no   = "+xactDetails.pos+"   and "+
						"     n0_store_id      = "+xactDetails.store+" and "+
						"     dt_time_stamp    = '"+xactDetails.date+"'";

		MainElvis.logger.info("Executing: " + query);
		SendYB.execute(999, "5",Gws);
		result = SendYB.execute(1009, query,Gws);
		MainElvis.logger.info("Result: " + result);

		if (BaseElvis.isQueryResultOk(result) == false) {
			Gws.dialogMsg(ws.lh.getMsg(50046, 0), ws.lh.getMsg(50048, 0),null);
			return false;
		} else if(Integer.parseInt(result)>0){
			Gws.dialogMsg(ws.lh.getMsg(50046, 0), ws.lh.getMsg(50049, 0),null);
			return false;
		} 

		return true;
	}

	/**
	 * When skipJsonParms is false the date, store, terminal, transaction and operator are read
	 * from the current GUI request parameters, otherwise xactDetails is used as loaded. xact and
	 * pos must be numeric strings, or parseInt throws NumberFormatException before any dialog
	 * opens.
	 */
	public void exec(boolean byPeriod, boolean skipJsonParms, Sam_2 ws)
	{
		if(skipJsonParms==false){
			xactDetails.date  = 	ws.jsonFactory.getParmsString("Date");
			xactDetails.store =  	ws.jsonFactory.getParmsString("Store");
			xactDetails.pos   =  	ws.jsonFactory.getParmsString("Pos");
			xactDetails.xact  = 	ws.jsonFactory.getParmsString("Xact");
			xactDetails.opid  =  	ws.jsonFactory.getParmsString("Opid");
		}

		ws.invoice_date = xactDetails.date;
		ws.invoice_xact = Integer.parseInt(xactDetails.xact);
		ws.invoice_pos = Integer.parseInt(xactDetails.pos);

		String title = xactDetails.date + " " + ws.lh.getMsg(61, 0) + ":" + xactDetails.store + "<BR>" + ws.lh.getMsg(62, 0) +
		":" + xactDetails.pos + " " + ws.lh.getMsg(184, 0) + ":" + xactDetails.xact + " " + ws.getOperatorName(xactDetails.opid);

		// ws.invoicing picks both the action label and its callback: PRINT_INVOICE when invoicing,
		// JOURNAL otherwise.
		JsonObjectNodeBuilder   parm = ws.jsonFactory.BuildParms(   new ParmVal("Title",         title),
				new ParmVal("Label",         ""),
				new ParmVal("Type",          "LIST_ID"),
				new ParmVal("Mask",          ("0")),
				new ParmVal("Minlen",        "1"),
				new ParmVal("Maxlen",        "20"),
				new ParmVal("Columns",       5),
				new ParmVal("Action",      ( ws.invoicing ?  ws.lh.getMsg(50297, 0):  ws.lh.getMsg(185, 0))),
				new ParmVal("BackLabel",    ws.lh.getMsg(28, 0)) ,
				new ParmVal("CallbackAction", (ws.invoicing ? "PRINT_INVOICE" : "JOURNAL" )),
				new ParmVal("Callback",       "SEARCHDLG_CANCEL"),
				new ParmVal("Default",       ""),
				new ParmVal("SearchOff",     "1"),    //SearchButon off
				new ParmVal("SelectOff",     "1")     //selectOff
				);

		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_OPEN", parm, null, null, 0, ws);

		try {
			// A known date forces byPeriod to false, so the caller's value only counts when date
			// is null.
			if(xactDetails.date != null){
				byPeriod = false;
			}
			// A RemoteException is only logged; the search dialog opened above stays open.
			ws.suspendResume.resume(xactDetails.store, xactDetails.pos, xactDetails.xact, 1, xactDetails.date, byPeriod, ws);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
		}
	}

	/**
	 * The invoiced customer code comes from custArray[val], preferring the first loyalty card code
	 * over the numeric id, while name, address and tax data come from ws.currentCustomer.
	 */
	public void setInvoiceData(int val, String action, Sam_2 ws) 
	{
		if (ws.custArray[val].loyalty!=null)
		{
			ws.T_Manager.customerToInvoice =  ws.custArray[val].loyalty[0].sz_code;
		}
		else
		{
			ws.T_Manager.customerToInvoice= ""+ws.custArray[val].n0_id;
		}

		// -1 means no delivery address; that branch shows a dialog and leaves invoice_cust
		// untouched.
		int DeliveryId = BaseElvis.getDeliveryId(ws.currentCustomer.addresses);
		if (DeliveryId != -1)
		{

			String cap = ws.currentCustomer.addresses[DeliveryId].sz_postal_code == null ? "" :  ws.currentCustomer.addresses[DeliveryId].sz_postal_code + " ";
			String citta = ws.currentCustomer.addresses[DeliveryId].sz_area_level_2;
			String provincia = ws.currentCustomer.addresses[DeliveryId].sz_area_level_3 == null ? "" : " ("+ws.currentCustomer.addresses[DeliveryId].sz_area_level_3+")";
			String via = "";
			String fname = "";
			String lname = "";

			// Types 1, 3, 10 and 11 use first and last name; 2, 4, 6, 7, 8 and 9 use first name
			// and company name. Any other type logs, raises an alert and returns before
			// invoice_cust is written.
			switch (ws.currentCustomer.n0_customer_type_id)
			{
			case 1:  	//Private
			case 3:
			case 10:
			case 11:
				fname = ws.currentCustomer.sz_first_name==null ? "" : ws.currentCustomer.sz_first_name +" ";
				lname =ws.currentCustomer.sz_last_name==null ? "" :  ws.currentCustomer.sz_last_name +" ";
				break;
			case 2:   //Private+Business
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
				fname =ws.currentCustomer.sz_first_name==null ? "" : ws.currentCustomer.sz_first_name +" ";
				lname = ws.currentCustomer.sz_company_name +" ";
				break;
			default: 
				MainElvis.logger.severe("Unsupported customer type " + ws.currentCustomer.n0_customer_type_id + " found for customer ID " + ws.currentCustomer.n0_id );
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),1, "CUSTOMER",  "Unsupported customer type " + ws.currentCustomer.n0_customer_type_id + " found for customer ID " + ws.currentCustomer.n0_id, 255,"SAM",ws);
				return;
			}

			via = (ws.currentCustomer.addresses[DeliveryId].sz_route==null) ? "" : ws.currentCustomer.addresses[DeliveryId].sz_route;
			// Each name part carries its own trailing space, and cap and provincia carry their own
			// spacing and parentheses, so the parts are joined without separators.
			ws.invoice_cust[0] =  lname + fname;
			MainElvis.logger.info("Invoice data Last Name " + lname + " Name " + fname + " address: " + via + " "+ cap + " "+ citta + " " + provincia);
			ws.invoice_cust[1] = via;
			ws.invoice_cust[2] = cap + citta + provincia;
			// invoice_cust[0..2] are already written when this check stops the method.
			if (ws.currentCustomer.sz_tax_code == null && ws.currentCustomer.sz_vat_number == null )
			{
				ws.dialogMsg(ws.lh.getMsg(50042, 0),ws.lh.getMsg(50043, 0),null); 
				ws.waitSync.execute("GENERIC_INPUT", false);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				return;
			}


			String s;

			if ( ws.currentCustomer.sz_tax_code == null && ws.currentCustomer.sz_vat_number != null)
				s = "P. IVA: " + ws.currentCustomer.sz_vat_number;
			else if ( ws.currentCustomer.sz_tax_code != null && ws.currentCustomer.sz_vat_number == null)
				s= "C.F.: " + ws.currentCustomer.sz_tax_code;
			else s = "P. IVA : " +  ws.currentCustomer.sz_vat_number + " - C.F : " + ws.currentCustomer.sz_tax_code;

			ws.invoice_cust[3] = s;

			if(ws.currentCustomer.loyalty !=null)
				ws.invoice_cust[4] = "Numero Carta : "+ ws.currentCustomer.loyalty[0].sz_code;
			else 
				ws.invoice_cust[4] = " ID : "+ ws.currentCustomer.n0_id;

			if(ws.bdvHandling!=null){
				//PER PA se presente
				if(ws.bdvHandling.getCodgara()!=null){
					ws.invoice_cust[3] += "\n Cod Ufficio: "+ws.currentCustomer.sz_cup_code;
					MainElvis.logger.info("BDV PER GARA P.A.");
					ws.invoice_cust[5]="Cod Gara: "+ws.bdvHandling.getCodgara()+" Codice Doc:"+ws.bdvHandling.getCodDoc()+"\n"+
							" Data Doc:"+ws.bdvHandling.getDateDoc()+" Tipo Doc : "+ws.bdvHandling.getTypeDoc(); 
				}else if(ws.bdvHandling.getCodprogetto()!=null){
					ws.invoice_cust[3] += "\n Cod Ufficio: "+ws.currentCustomer.sz_cup_code;
					MainElvis.logger.info("BDV PER PROGETTO P.A.");
					ws.invoice_cust[5]="Cod Progetto: "+ws.bdvHandling.getCodprogetto()+" Codice Doc:"+ws.bdvHandling.getCodDoc()+"\n"+
							" Data Doc:"+ws.bdvHandling.getDateDoc()+" Tipo Doc : "+ws.bdvHandling.getTypeDoc();
				}
			}



			if(ws.getDeviceType() ==  17)
			{

				String comandaHeader = "T. "+ws.getSzSelectedTable()+" Fattura";
				ws.jsonFactory.sendJson("GUI", "COMMENT", ws.jsonFactory.BuildParms(new ParmVal("Val", comandaHeader )), null, null, 0, ws);
			}

			
			// Split payment marks the transaction and relabels the GUI customer field with the
			// customer code.
			if("customer.SPLITPAY".equalsIgnoreCase(action)){
				String updCustDetails = ws.T_Manager.customerToInvoice + " - pagamento split"; 
				ws.T_Manager.setXctWithSplitPayment(true);
				ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", updCustDetails )), null, null, 0, ws);
			}
			return;
		}
		else {
			ws.dialogMsg(ws.lh.getMsg(50042, 0),ws.lh.getMsg(51367, 0),null); 
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return;
		}
	}
}
