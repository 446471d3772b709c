/*
 * Routes maintenance, search and selection commands coming from a GUI session to the per-entity
 * maintenance objects reachable through the Sam_2 session object, and sends the results back as
 * JSON GUI messages. execute switches on the command string: add-record commands close the search
 * dialog and open an empty mask, the search-center command builds an SQL query from a template by
 * placeholder replacement plus a scope clause for the operator level, and selection commands turn
 * the GUI's 1-based row into a 0-based index for maintAction. maintAction asks ws.gS.promptAction
 * for an "entity.VERB" action name and dispatches on it, covering record masks, deletes, item
 * voids, department and velocity-code sales, refunds, paid-in/out and customer invoicing.
 * genericSearch and setMaintField share the fieldToSet field, so genericSearch has to run before
 * its matching FEED_MAINT_FIELD reply. isInvoiceableCustomer checks a customer's identity and
 * delivery address before any invoice data is set.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Company;
import zenvifen.Customer;
import zenvifen.DeviceId;
import zenvifen.Logo;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.Store;
import zenvifen.TmpData;
import zenvifen.User;

import java.rmi.RemoteException;
import java.util.List;
import java.util.regex.Matcher;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.BarcodePrice;
import peldeTra.InfoDialog;
import peldeTra.VelocityCode;

import telbeFen.CustomerSearch;

public class DataMaintenance implements MsgConstants {

	/**
	 * parms node of the request last handled by genericSearch; it keeps its value between calls.
	 */
	JsonNode jsonParmsArray; 
	/**
	 * InputData entries read from jsonParmsArray by genericSearch.
	 */
	List<JsonNode> jsonParms ;
	/**
	 * Field id captured by genericSearch and echoed back by setMaintField; it stays null until
	 * genericSearch has run on this instance.
	 */
	String fieldToSet;
	/**
	 * Empty package-private constructor; the fields are filled later by genericSearch.
	 */
	DataMaintenance() {
	}

	/**
	 * Returns null on every path; all output goes to the GUI through ws. A command matching no
	 * case is logged and otherwise ignored.
	 */
	public String execute(String command, Sam_2 ws) {
		MainElvis.logger.info("Data Maintenance executing " + command);
		
		switch (command) {
			case "$MNT_COMPANIES$" :
				ws.companiesMnt.execute(ws);
			    break;
			// Each ADD_RECORD case first closes the search dialog, then calls presentMask with
			// false and index 0, whereas maintAction passes true and the selected row.
			case "$ADD_RECORD_COMPANY$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.companiesMnt.presentMask(false, 0, ws);
				break;
			case "$ADD_RECORD_DEVICE$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.devicesMnt.presentMask(false, 0, ws);
				break;
			case "$ADD_RECORD_STORE$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.storesMnt.presentMask(false, 0, ws);
				break;
			case "$ADD_RECORD_OPER$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.operatorMnt.presentMask(false, 0, ws);
				break;
			case "$ADD_RECORD_LOGO$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.logosMnt.presentMask(false, 0, ws);
				break;		
			case "$ADD_RECORD_STOREGROUP$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.storeGroupMnt.presentMask(false, 0, ws);
				break;	
			case "$ADD_RECORD_FGROUP$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.functionGroupMnt.presentMask(false, 0, ws);
				break;		
			case "$ADD_RECORD_TND_CONSTR$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.tenderConstraints.presentMask(false, 0, ws);
				break;	
			case "$ADD_RECORD_ITEM$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				ws.itemMnt.presentMask(false, 0, ws);
				break;	
			// Closes the search dialog without opening any mask.
			case "$ADD_RECORD_BARCODE$" :
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				break;	
			case "$ADD_RECORD_CUSTOMER$" :
				int custIndex;
				try{
					// The GUI sends a 1-based row number, so "3" becomes index 2. A non-numeric
					// value returns at once and leaves the search dialog open.
					custIndex = Integer.parseInt(ws.jsonFactory.getVal()) -1;
				}
				catch (Exception e) {
					return null;
				}
				// Action type INVOICE is set on gS before maintAction asks gS.promptAction which
				// action the chosen row triggers.
				ws.gS.setActionType("INVOICE");
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				
				maintAction(custIndex, ws);
				
				break;
			case  "$MNT_DEVICES$" :
				ws.devicesMnt.execute(ws);
			    break;
			case  "$MNT_STORES$" :
				ws.storesMnt.execute(ws);
			    break;
			case  "$MNT_LOGOS$" :
				ws.logosMnt.execute(ws);
			    break;
			case  "$MNT_ITEM$" :
				ws.itemMnt.execute(ws);
			    break;
			case  "$MNT_STORE_GROUP$" :
				ws.storeGroupMnt.execute(ws);
			    break;
			case  "$CMD_LOGIN_MANAGER$" :
				ws.operatorMnt.execute(ws);
			    break;
			case  "$CMD_FUNC_GROUP$" :
				ws.functionGroupMnt.execute(ws);
			    break;
			case  "$CMD_TND_CONSTR$" :
				ws.tenderConstraints.execute(ws);
			    break;
			case  "$CMD_SET_ACC_PARM$" :
				ws.accountParmMnt.execute(ws,  false);
			    break;
			// Accepted but does nothing.
			case  "$CMD_BARCODE_MAINT$" :
			    break;
			case "$SEARCH_CENTER_MAINT$" :
				// The data type stored on gS by the search dialog decides which entity table the
				// search text is applied to.
				String dataType = ws.gS.getDataType();
				MainElvis.logger.info("Data Type is " + dataType);
				switch (dataType) {
				case  "users" : {
					String query = User.query_like;
					String srch = ws.jsonFactory.getParmsString("Datum");
					// replaceAll puts the escaped search text at every NNNN, while replaceFirst
					// puts the user's language only at the first LLLL.
					query =  query.replaceAll("NNNN",sqlText(srch));
					query =  query.replaceFirst("LLLL",ws.operatorLogIn.theUser.lang);

				    int operator_level = ws.operatorLogIn.getOperatorLevel();

				    // The appended clause narrows the rows to the operator's scope. Example: a
				    // level 2 operator of company 5 gets " AND n0_company_id = 5 AND n0_logo_id <>
				    // 0 AND n0_store_id = 0". Any other level adds nothing.
				    switch (operator_level) {
				    case 1: // service level
						query = query + "AND n0_company_id <> 0 AND n0_logo_id = 0 AND n0_store_id = 0";						
				        break;
				    case 2: // company level
						query = query + " AND n0_company_id = " +  ws.operatorLogIn.getCompany() +
				        				" AND n0_logo_id <> 0 AND n0_store_id = 0";
				        break;
				    case 3: // logo level
						query = query + " AND n0_company_id = " +  ws.operatorLogIn.getCompany() +
								" AND n0_logo_id = " + ws.operatorLogIn.getLogo() + 
								" AND (n0_store_id > 0 OR n0_store_id IS null)";
				        break;	
				    case 4: // store level
						query = query + " AND n0_company_id = " +  ws.operatorLogIn.getCompany() +
				        " AND n0_logo_id = "  + ws.operatorLogIn.getLogo() + " AND n0_store_id = " + ws.operatorLogIn.getStore()+" ";					
				        break;
				     default :
				        break;
				     } 
					
					ws.operatorMnt.showOperator(query , true, ws);
					break;
				} // end users case
				case "logos" : {
					// The current logo id is appended to the template before NNNN is replaced; the
					// text comes from getVal, not from the Datum parm used for users.
					String query = Logo.query_like + ws.operatorLogIn.getLogo();
					query =  query.replaceAll("NNNN",sqlText(ws.jsonFactory.getVal()));
			  		ws.logosMnt.showLogos(query , true, ws);
					break;
				} // end logos case
				case "companies" : {
					String query = Company.query_like;
					query =  query.replaceAll("NNNN",sqlText(ws.jsonFactory.getVal()));
					ws.companiesMnt.showCompanies(query , true, ws);
					break;
				} // end companies case
				case "stores" : {
					// Same pattern as logos, with the operator's store id appended.
					String query = Store.query_like + ws.operatorLogIn.getStore();
					query =  query.replaceAll("NNNN",sqlText(ws.jsonFactory.getVal()));
					ws.storesMnt.showStores(query , true, ws);
					break;
				} // end stores case
				case "devices" : {
					String query = DeviceId.query_like;
					query =  query.replaceAll("NNNN",sqlText(ws.jsonFactory.getVal()));
					// BBBB is filled with the operator's logo id, so devices are listed for that
					// logo.
					query =  query.replaceAll("BBBB",""+ws.operatorLogIn.getLogo());
					ws.devicesMnt.showDevices(query , true, ws);
					break;
				} // end devices case
				case "f_group" : {
					String query = TmpData.query_func_group_like;
					query =  query.replaceAll("NNNN",sqlText(ws.jsonFactory.getVal()));
					query =  query.replaceAll("LLLL",ws.operatorLogIn.theUser.lang);

				    int operator_level = ws.operatorLogIn.getOperatorLevel();

				    // Same four operator levels as the users search. At logo level, though, the
				    // store id must be 0 here, whereas users accepts a store id above 0 or null.
				    switch (operator_level) {
				    case 1: // service level
						query = query + "and  n0_company_id <> 0 AND n0_logo_id = 0 AND n0_store_id = 0 ";						
				        break;
				    case 2: // company level
						query = query + "and  n0_company_id = " + ws.operatorLogIn.getCompany()
								+ " AND " + "n0_logo_id <> 0 AND n0_store_id = 0 ";
				        break;
				    case 3: // logo level
						query = query + "and  n0_company_id = " + ws.operatorLogIn.getCompany()
								+ " AND " + "n0_logo_id = " + ws.operatorLogIn.getLogo()
								+ " AND n0_store_id = 0 ";
				        break;	
				    case 4: // store level
						query = query + "and  n0_company_id = " + ws.operatorLogIn.getCompany()
								+ " AND " + "n0_logo_id = " + ws.operatorLogIn.getLogo()
								+ " AND " + "n0_store_id = " + ws.operatorLogIn
								.getStore() + " ";					
				        break;
				     default :
				        break;
				     }
					ws.functionGroupMnt.showFunctionGroups( query,  true, ws);
					break;
				} // end fgroup case	
				case "item" : 
				case "weights" : {
					String srch = ws.jsonFactory.getParmsString("Datum");
					String query;
					// A numeric search text selects the by-code template; any other text selects
					// the by-description template.
					if (ws.isNumeric.check(srch))
						query = BarcodePrice.querybyCode;
					else
						query = BarcodePrice.querybyDescr;
					
					// riempio il resultset con valori vuoti
				    if (srch.length() == 0) {
				    	// An empty search clears the item list by calling showItems with an empty
				    	// query and false, then the next test leaves the case.
				    	ws.itemMnt.showItems( "", false, ws);
				    }
				    // Searches shorter than three characters run no query. For example "ab" stops
				    // here, while "abc" fills DDDD and SSSS and runs.
				    if (srch.length() < 3)
						break;
					
					query =  query.replaceAll("DDDD",sqlText(srch));
					query =  query.replaceAll("SSSS",""+ws.operatorLogIn.getStore());

					ws.itemMnt.showItems( query,  true, ws);
					break;
				} // end item case
				
				} // end switch
				break;
			    
			case  "$MAINT_SELECT$" :
				// Same 1-based to 0-based conversion as for customers, but the action type on gS
				// is left as it is.
				int retVal = 0;
				try{
					retVal = Integer.parseInt(ws.jsonFactory.getVal()) -1;
				}
				catch (Exception e) {
					return null;
				}
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
				
				maintAction(retVal, ws);
				
				break;
			case "$DELETE_RECORD_COMPANY$" :
				// Record deletes pass true and -1, while the tender delete passes false and 0.
				// maintAction's DELETE actions pass true and the selected index.
				ws.companiesMnt.deleteCompany(true, -1, ws);
				break;
			case "$DELETE_RECORD_STORE$" :
				ws.storesMnt.deleteStore(true,-1, ws);
				break;
			case "$DELETE_RECORD_LOGO$" :
				ws.logosMnt.deleteLogo(true,-1, ws);
				break;
			case "$DELETE_RECORD_DEVICE$" :	
				ws.devicesMnt.deleteDevice(true,-1, ws);
				break;
			case "$DELETE_RECORD_OPER$" :
				ws.operatorMnt.deleteOperator(true, -1, ws);
				break;
			case "$DELETE_RECORD_STOREGROUP$" :
				ws.storeGroupMnt.deleteStoreGroup(true,-1, ws);
				break;
			case "$DELETE_RECORD_FGROUP$" :
				ws.functionGroupMnt.deleteFgroup(true,-1, ws);
				break;
			case "$DELETE_RECORD_ITEM$" :
				ws.itemMnt.deleteItem(ws);
			    break;
			// DELETE_PENDING_ORDER and DELETE_RECORD_BARCODE are accepted but do nothing.
			case "$DELETE_PENDING_ORDER$" :
				break;
			case "$DELETE_RECORD_TND_CONSTR$" :
				ws.tenderConstraints.deleteTender(false, 0, ws);
				break;	
			case "$DELETE_RECORD_BARCODE$" :
				break;
			case  "$SEARCH_MAINT$" :
				// Opens a search dialog whose callback command is FEED_MAINT_FIELD, which comes
				// back here and ends in setMaintField.
				genericSearch(ws);
				break;
			case  "$FEED_MAINT_FIELD$" :
				setMaintField(ws);
				break;
			}
		
		return null;
	}

	/**
	 * val is the 0-based row chosen in the GUI. The action name comes from gS.promptAction, and a
	 * null name raises error SAM 0012 without dispatching anything.
	 */
	private void maintAction(int val, Sam_2 ws) {
		String action=ws.gS.promptAction(val, ws);
		if (action == null) {
			ws.errorManager.exec("SAM","0012",ws);
			return;
		}
		MainElvis.logger.info("Data Maintenance ACTION is " + action + " for index " + val);
		// Nothing follows the switch, so a case that breaks and a case that returns both end the
		// method.
		switch(action) {		
			case "item.ADD_DEL_REPLACE" :
				ws.itemMnt.presentMask(true, val, ws);
				break;
			// logos.INQUIRY and tender.INQUIRY fall through to the promos.INQUIRY return, so like
			// the other INQUIRY actions they do nothing.
			case "logos.INQUIRY" :
				
			case "tender.INQUIRY" :
				
			case "promos.INQUIRY" :
				return;
			case "itemgroup.INQUIRY" :
				return;
			case "basket.INQUIRY" :
				return;
			case "barcodes.INQUIRY" :
				return;
			case "barcodes.UPDATE" :
				return;
			case "barcodes.ADD_DEL_REPLACE" :
				return;
			case "stores.INQUIRY" :	
				return;
			case "f_groups.INQUIRY" :
				return;
			case "users.INQUIRY" :
				return;
			case "storegroup.INQUIRY" :
				return;
			case "f_group.UPDATE" :	
				ws.functionGroupMnt.presentMask(true, val, ws);		
				break;
			case "f_group.ADD_DEL_REPLACE" :
				ws.functionGroupMnt.presentMask(true, val, ws);
				break;
			case "users.UPDATE" :
				ws.operatorMnt.presentMask(true, val, ws);
				break;
			case "users.ADD_DEL_REPLACE" :
				ws.operatorMnt.presentMask(true, val, ws);
				break;	
			case "storegroup.UPDATE" :
				ws.storeGroupMnt.presentMask(true, val, ws);
				break;
			case "storegroup.ADD_DEL_REPLACE" :
				ws.storeGroupMnt.presentMask(true, val, ws);
				break;
			case "companies.INQUIRY" :
				return;
			case "company.UPDATE" :
				ws.companiesMnt.presentMask(true, val, ws);
				break;
			case "company.ADD_DEL_REPLACE" : 
				ws.companiesMnt.presentMask(true, val, ws);
				break;	
			case "logo.UPDATE" :
				ws.logosMnt.presentMask(true, val, ws);
				break;
			case "logo.ADD_DEL_REPLACE" :
				ws.logosMnt.presentMask(true, val, ws);
				break;	
			case "store.UPDATE" :	
				ws.storesMnt.presentMask(true, val, ws);
				break;
			case "store.ADD_DEL_REPLACE" :
				ws.storesMnt.presentMask(true, val, ws);
				break;
			case "tenderConstraints.ADD_DEL_REPLACE" :
				ws.tenderConstraints.presentMask(true, val, ws);
				break;	
			case "device.UPDATE" :
				ws.devicesMnt.presentMask(true, val, ws);
				break;	
			case "device.ADD_DEL_REPLACE" :
				ws.devicesMnt.presentMask(true, val, ws);
				break;
			case "tenderConstraints.DELETE" :
				ws.tenderConstraints.deleteTender(true, val, ws);
				break;
			case "store.DELETE" :
				ws.storesMnt.deleteStore(true, val, ws);
				break;
			case "logo.DELETE" :	
				ws.logosMnt.deleteLogo(true, val, ws);
				break;
			case "company.DELETE" :
				ws.companiesMnt.deleteCompany(true, val, ws);	
				break;
			case "vatex.SELECT" :  // dopo la scelta del cliente VAT esente prima prendo l'esenzione
				// The exemption is stored by index before the customer search opens, and that
				// search is flagged as a VAT-exempt transaction.
				ws.vex.setVatExemption(val);
				// poi richiedo la ricerca Cliente
				CustomerSearch cs = new CustomerSearch(ws);
				cs.setVatExemptXact(true);
				cs.execute(null);
			break;
			
			case "script.SELECT" :
				// Loads the script at the selected index.
				ws.script.load(val);
			break;
			
			case "void.ITEM" :
				++val ; // indice array articoli scan = +1
				JsonObjectNodeBuilder parm =  ws.jsonFactory.BuildParms(new ParmVal("Id", val)); 
				ws.jsonFactory.sendJson("GUI", "VOID_PLU", parm, null, null, 0, ws);
				// checkLinkedCode is queried before voidItem. When it is true, the following line
				// is voided as well: row 0 voids Id 1 and then Id 2.
				boolean lnkItemPresent = ws.T_Manager.checkLinkedCode(val);
				ws.T_Manager.voidItem(val);
				
				if (lnkItemPresent) { // together void pairs
					parm =  ws.jsonFactory.BuildParms(new ParmVal("Id", ""+(val+1))); 
					ws.jsonFactory.sendJson("GUI", "VOID_PLU", parm, null, null, 0, ws);
					ws.T_Manager.voidItem(val+1);
				}
			break;
			
			case "customer.SELECT":
				// invoicing and currentCustomer are set before validation, so they remain set even
				// when the customer is then rejected.
				ws.invoicing = true;
				ws.currentCustomer = ws.custArray[val];

				if (!isInvoiceableCustomer(ws.custArray[val], ws))
					return;

				// Find the delivery address
				int DeliveryId = BaseElvis.getDeliveryId(ws.currentCustomer.addresses);

				// Without a delivery address the user sees a message and must confirm it, the
				// dialog is closed, and no invoice data is written.
				if (DeliveryId == -1){
					// No delivery address found
					String ErrMsg = ws.lh.getMsg(51366,0);
					String title = ws.lh.getMsg(50042,0);
					ws.dialogMsg(title, ErrMsg, null);
					ws.waitSync.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					return;
				}

				// Builds the third address line. Postal code "20100", city "Milano" and province
				// "MI" give "20100 Milano (MI)". A null postal code or province is left out.
				String cap = (ws.currentCustomer.addresses[DeliveryId].sz_postal_code == null) ? "" : ws.currentCustomer.addresses[DeliveryId].sz_postal_code + " ";
				String citta = ws.currentCustomer.addresses[DeliveryId].sz_area_level_2;
				String provincia = (ws.currentCustomer.addresses[DeliveryId].sz_area_level_3 == null) ? "" : " (" + ws.currentCustomer.addresses[DeliveryId].sz_area_level_3 +")";

				// The space after the last name is added only when the last name is not empty.
				ws.invoice_cust[0] = ws.currentCustomer.sz_last_name  + ((ws.currentCustomer.sz_last_name.length()>0) ? " " : "") + ws.currentCustomer.sz_first_name ;
				ws.invoice_cust[1] = ws.currentCustomer.addresses[DeliveryId].sz_route;
				ws.invoice_cust[2] = cap + citta + provincia;

				// At least one of tax code and VAT number is required. The label shows whichever
				// exists, or "P. IVA: x - C.F.: y" when both do.
				if (ws.currentCustomer.sz_tax_code == null && ws.currentCustomer.sz_vat_number == null) {
					ws.dialogMsg(ws.lh.getMsg(50042,0), ws.lh.getMsg(50043,0), null);
					ws.waitSync.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					return;

				}

				String vatLabel;
				if (ws.currentCustomer.sz_tax_code == null && ws.currentCustomer.sz_vat_number != null){
					vatLabel = "P. IVA: " + ws.currentCustomer.sz_vat_number;
				} else if (ws.currentCustomer.sz_tax_code != null && ws.currentCustomer.sz_vat_number == null){
					vatLabel = "C.F.: " + ws.currentCustomer.sz_tax_code;
				} else {
					vatLabel = "P. IVA: "+ ws.currentCustomer.sz_vat_number + " - C.F.: " + ws.currentCustomer.sz_tax_code;
				}

				ws.invoice_cust[3] = vatLabel;
				// Slot 4 holds the first loyalty card code when the customer has loyalty cards,
				// otherwise the numeric customer id.
				if (ws.currentCustomer.loyalty!=null)
					ws.invoice_cust[4] = ws.currentCustomer.loyalty[0].sz_code;
				else
					ws.invoice_cust[4] = "" + ws.currentCustomer.n0_id;
				
				// Any device type other than 25 goes on to the transaction-detail prompt. Type 25
				// attaches the customer directly with a fixed detail text, using the last name or,
				// when that is empty, the company name, and marks the transaction for invoicing.
				if (ws.getDeviceType() != 25)
					ws.detailXact.promptForTransDetails(ws);
				else {  // richiedi solo la fattura per il customer scelto senza chiedere dettagli
					if (ws.currentCustomer.sz_last_name != null && ws.currentCustomer.sz_last_name.length()>=1)
						ws.currentCustomer.detail = "RICHIESTA FATTURA PER : " + ws.currentCustomer.sz_last_name;						
					else						
						ws.currentCustomer.detail = "RICHIESTA FATTURA PER : " + ws.currentCustomer.sz_company_name;						
					
					ws.T_Manager.addCustomer(ws.currentCustomer);
					
					// send back customer detail to update the UI customer data
					ws.customerLookup.sendCustomerDetailToGUI(ws.currentCustomer);
					ws.T_Manager.setInvoice(true);
				}
			break;

			case "sellDept.SELECT" :
			try{
				// The department id for the selected row is looked up first, because both the
				// LOOKUP message and the direct sale below need it.
				String szDeptId = ws.askDept.getDeptIdFromIndex(val);
				JsonObjectNodeBuilder parms = null;
				// message to the UI
				// se è stato forzato il prezzo non serve avvisare anche la UI della lettura effettuata
				if(ws.askDept == null || ws.askDept.forcedPrice ==0)
					ws.execHtmlCommand(new JsonMessage("SAM", "SAM", "LOOKUP", null, 
							"D"+szDeptId, null, null, 0, parms).toString());

				try {
					// With a forced price the department is sold directly. forcedPrice is then
					// reset to 0, and it is reset on a RemoteException too, so the next selection
					// starts without a forced price.
					if(ws.askDept.forcedPrice !=0){
						ws.sellItem.execute(szDeptId, 1, true, false, false, false, true, ws);
						ws.askDept.forcedPrice=0;
						ws.sellItem.continueProcessNextScaleLable(ws.askDept.bTable);
					}
				}
				
				catch(RemoteException e){
					MainElvis.logger.logException(e);
					ws.askDept.forcedPrice=0;
				}					
				
			} catch (RemoteException e) {
				MainElvis.logger.logException(e);
			}
			break;
			
			case "velcodes.SELECT" :
				// Sells the selected velocity code and then closes the search dialog.
				VelocityCode selectedVelCode = ws.askVelocityCode.getDeptFromIndex(val);
				selectedVelCode.sell(ws);
				ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null,null, null, 0, ws);
			break;
			
			case "refund.SELECT" : 
				MainElvis.logger.info("Refund item ID = " + val);
				// Passes the 0-based index unchanged to the refund.
				ws.returnItem.returnItemById(val,  ws);
				break;
				
			case "tables.UPDATE" :
			case "customer.SPLITPAY" : 
				// Table update and split payment need a split payment id. Without one an info
				// dialog opens and nothing else happens; with one the code falls through into the
				// invoice handling below.
				if (ws.T_Manager.getSplitPaymentId (ws) == null) {
					new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0, 
							new InfoDialog(ws.lh.getMsg(50343,0),"default.png",		
									"",
									ws.lh.getMsg(50344,0),
									ws.lh.getMsg(50345,0),
									ws.lh.getMsg(28,0),"INFO_DIALOG_CLOSE"),ws);
					return;
				}
				// continues with the invoice handling
			case "customer.VATEXEMPT" :
			case "customer.INVOICE" :
				int size = ws.custArray.length;
				// Only indexes from 0 to size-1 are accepted. With 3 customers, val 3 reaches the
				// warning dialog below.
				if (val < size && val >= 0) {
					if (!isInvoiceableCustomer(ws.custArray[val], ws))
						return;
					MainElvis.logger.info("Customer for invoice is valid " + (ws.custArray[val].loyalty != null ? ws.custArray[val].loyalty[0].sz_code : "" + ws.custArray[val].n0_id));
					ws.currentCustomer = ws.custArray[val];
					ws.detailXact.setInvoiceData(val, action, ws);
					ws.T_Manager.setInvoice(true);
					// The talking-receipt data first receives the raw tax code, and the CF flag
					// records whether that code is a valid fiscal code.
					ws.nsf.setScontrinoParlanteData(ws.currentCustomer.sz_tax_code);
					ws.nsf.setisCF(ws.isCfValid(ws.currentCustomer.sz_tax_code));
					// strip a leading two letter prefix
					String pIvaWithoutChar = (ws.currentCustomer.sz_tax_code != null && ws.currentCustomer.sz_tax_code.length() >= 2 && ws.currentCustomer.sz_tax_code.substring(0, 2).matches("^[a-zA-Z]*$")) ? 
							ws.currentCustomer.sz_tax_code.substring(2) : ws.currentCustomer.sz_tax_code;
					MainElvis.logger.info("sz_tax_code " + ws.currentCustomer.sz_tax_code + " pIvaWithoutChar " + pIvaWithoutChar);
					// For an IT-prefixed code the PIVA check uses the code without its first two
					// letters, e.g. "IT01234567890" is checked as "01234567890", and when valid
					// that shorter form replaces the receipt data. Any other code is kept only
					// when it is a valid CF; otherwise the data and the PIVA flag are cleared.
					if (ws.currentCustomer.sz_tax_code != null && ws.currentCustomer.sz_tax_code.startsWith("IT")) {
						ws.nsf.setisPIVA(ws.isPivaValid(pIvaWithoutChar));
						if (ws.nsf.isPIVA())
							ws.nsf.setScontrinoParlanteData(pIvaWithoutChar);
					} else {
						MainElvis.logger.info("Case NON Italian PIVA check if CF " + ws.nsf.isCF());
						if (!ws.nsf.isCF()) {
							ws.nsf.setisPIVA(false);
							ws.nsf.setScontrinoParlanteData(null);
							MainElvis.logger.info("DO NOT Print Scontrino parlante because of invalid data");
						}
					}
					JsonObjectNodeBuilder respParms = ws.jsonFactory.BuildParms(
							new ParmVal("Val", ws.lh.getMsg(51865,0)),
							new ParmVal("Callback", "CMD_VOID_INVOICE"));
					// Tells the GUI the invoice is set up and supplies CMD_VOID_INVOICE as the
					// callback for cancelling it.
					ws.jsonFactory.sendJson("GUI", "XACTINFO", respParms, null, null, 0, ws);
					return;
				}
				MainElvis.logger.warning("Invalid customer selction: " + val + " Customer array size is " + size);
				ws.dialogMsg(ws.lh.getMsg(50040,0), ws.lh.getMsg(50041,0), null);
				ws.waitSync.execute("GENERIC_INPUT", false);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				return;
				
			case "paidinout.SELECT" :
				try{
					// A CREDIT_IN record starts an account deposit instead of a sale, and the
					// deposit runs only if an account number was entered. Any exception during
					// this check, such as an index outside paidInOuts, is ignored and the sale
					// path below runs.
					if ("CREDIT_IN".equals(ws.paidInOut.paidInOuts[val].sz_record_type) ){  // deposit
						CustAccount _cadep = new CustAccount(ws);
						_cadep.askAccountNumber();
						if (_cadep.accountNo != null)
							_cadep.deposit();
						return;
					}
				}catch(Exception e){
					
				}
				ws.paidInOut.sellItem( val,  ws);
				MainElvis.logger.info ("Voucher conversion debug item cnt:" + 
						ws.T_Manager.getItemCount() +
						" Xact type " + ws.T_Manager.get_xact_type());
				// If the sale left the transaction with no items and its type is not 13, the
				// transaction is reset. A RemoteException from the reset is ignored.
				if (ws.T_Manager.getItemCount() == 0 && ws.T_Manager.get_xact_type() != 13 ) {
					try {
						ws.T_Manager.resetAll(false, true);
					} catch (RemoteException e) {
					}	
				}
				break;

			default :
				// Any action name without a case is shown to the user, who must confirm before the
				// dialog closes.
				ws.dialogMsg("Data Maintenance Center","Unhandled Action " + action , null);
				ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				return;				
		}
		
	}


	/**
	 * Reads Search and FieldId from the current request and saves FieldId for the later
	 * FEED_MAINT_FIELD reply. An ITEM search opens prompt mode 4 and any other opens mode 2, both
	 * with FEED_MAINT_FIELD as the callback.
	 */
	void genericSearch(Sam_2 ws) {

		
		jsonParmsArray = ws.jsonFactory.getJnode().getNode("parms");
		jsonParms = ws.jsonFactory.getParmArrayList("InputData",jsonParmsArray);

		String toSearch = ws.jsonFactory.getParmsString("Search");
		fieldToSet = ws.jsonFactory.getParmsString("FieldId");

		MainElvis.logger.info("I should search for " + toSearch + " and set field " + fieldToSet);
		if (toSearch.equalsIgnoreCase("ITEM") ) {
		      ws.sd.prompt(4, "GENERICMNT", ws.lh.getMsg(50228,0), "Code or Descr", "SELECT",  "FEED_MAINT_FIELD",  toSearch, ws);
		} else {
		      ws.sd.prompt(2, "GENERICMNT", ws.lh.getMsg(50228,0), "Code or Descr", "SELECT",  "FEED_MAINT_FIELD",  toSearch, ws);
		}

	}
	
	
	/**
	 * Sends the chosen Id and Descr back as the value of the field saved by genericSearch, and
	 * closes the search dialog before the field update is sent.
	 */
	void setMaintField(Sam_2 ws) {

		String valueToSet = ws.jsonFactory.getParmsString("Id");
		String szDescr = ws.jsonFactory.getParmsString("Descr");
		
		JsonObjectNodeBuilder parm =  ws.jsonFactory.BuildParms(
				new ParmVal("FieldId", fieldToSet), 
				new ParmVal("FieldValue", valueToSet), 
				new ParmVal("OptionalDescr", szDescr) 
				);
		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null,null, null, 0, ws);
		ws.jsonFactory.sendJson("GUI", "FEED_MAINT_FIELD", parm, null, null, 0, ws);
	}

	/**
	 * Doubles each single quote, the SQL way to write a quote inside a string literal ("O'Neil"
	 * becomes "O''Neil"). quoteReplacement then keeps any $ or backslash from being read as group
	 * references by the replaceAll calls that insert this text.
	 */
	private static String sqlText(String s) {
		return Matcher.quoteReplacement(s.replace("'", "''"));
	}

	/**
	 * Verify if the customer is good for a fiscal invoice
	 * 
	 * @param c the customer
	 * @return true if OK, false if KO
	 */
	boolean isInvoiceableCustomer(Customer c, Sam_2 ws){
		String title = ws.lh.getMsg(50169,0);
		String error_msg = ws.lh.getMsg(50170,0);
		// Starts as a single space, so the final length greater than 1 test is true exactly when
		// at least one problem message was added.
		String error_msg1 = " ";
		

		// Types 1 and 3 need a first and last name of at least two characters and a valid tax
		// code. A missing tax code is only logged and raised as an alert; it adds no message, so
		// on its own it does not block the invoice.
		if (c.n0_customer_type_id == 1 || c.n0_customer_type_id == 3){
			// check name case
			if (c.sz_first_name == null || c.sz_first_name.length() < 2 ) {
				error_msg1 = (ws.lh.getMsg(50171,0) + " " + c.sz_first_name + "<BR>");
			}
			
			if (c.sz_last_name == null || c.sz_last_name.length() < 2 ) {
				error_msg1 += (" " + ws.lh.getMsg(50172,0) + "<BR>");
			}

			// Check fiscal code
			if (c.sz_tax_code == null) {
				MainElvis.logger.severe("Missing tax code for customer ID " + c.n0_id +  " invoice not possible");
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),1, "CUSTOMER", "Missing tax code for customer ID " + c.n0_id, 0xFF, "SAM", ws);
			} else if (!ws.isCfValid(c.sz_tax_code)) { // invalid fiscal code
				MainElvis.logger.severe("Codice fiscale non valido per cliente italiano " + c.sz_tax_code
						+ " fattura non ammessa");
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),1, "CUSTOMER", "Codice fiscale" + c.sz_tax_code + " non valido per il customer ID " + c.n0_id, 0xFF, "SAM", ws);
				error_msg1 += (" " + ws.lh.getMsg(50348,0) + "<BR>");
			}
		} else if (c.n0_customer_type_id == 2 || c.n0_customer_type_id == 4  

			|| c.n0_customer_type_id == 6 || c.n0_customer_type_id == 7 ) {
			
			// Check if we have the addresses
			if (c.addresses == null) {
				// Types 2, 4, 6 and 7 need addresses before the company and tax data are checked
				// at all.
				error_msg1 += (" " + ws.lh.getMsg(51841,0) + "<BR>");
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),1, "CUSTOMER", "Missing addresses data for customer type " + 
													c.n0_customer_type_id + " - customer ID " + c.n0_id, 0xFF, "SAM", ws);
			} else {
				// Company name
				String numericPiva=null;
				String numericCF=null;
				
				if (c.sz_company_name == null || c.sz_company_name.length() < 2 ) {
					error_msg1 += (" " + ws.lh.getMsg(51842,0) + "<BR>");
				}
				// A two-letter alphabetic prefix is removed before validation. A null VAT number
				// or tax code is replaced by an empty string on the customer object itself, which
				// the comparison below relies on.
				if (c.sz_vat_number != null) 
					numericPiva = (c.sz_vat_number.substring(0, 2).matches("^[a-zA-Z]*$")? 
						   (c.sz_vat_number.substring(2, c.sz_vat_number.length())) : 
						   c.sz_vat_number);
				else 
					c.sz_vat_number = "";

				if (c.sz_tax_code != null)
					numericCF = (c.sz_tax_code.substring(0, 2).matches("^[a-zA-Z]*$")? 
									(c.sz_tax_code.substring(2, c.sz_tax_code.length())) : 
									c.sz_tax_code );
				else 									
					c.sz_tax_code = "";

				// When VAT number and tax code differ, the customer fails only if neither the CF
				// nor the PIVA is valid. When they are equal, the PIVA itself must be valid.
				if (!c.sz_vat_number.equalsIgnoreCase(c.sz_tax_code)){
					
					if (!ws.isCfValid(numericCF) && !ws.isPivaValid(numericPiva)){
						error_msg1 += (" " + ws.lh.getMsg(50348,0) + "<BR>");
						MainElvis.logger.info("Invalid CF " + c.sz_tax_code + " or PIVA " + c.sz_vat_number + " for customer ID   " + c.n0_id);
						BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),1, "CUSTOMER", "Invalid CF " + c.sz_tax_code + " or PIVA " + c.sz_vat_number + " for customer ID   " + c.n0_id,0xFF, "SAM", ws);
					}
				} else {
					if (c.sz_vat_number.equalsIgnoreCase( c.sz_tax_code)  && !ws.isPivaValid(numericPiva)) {
						error_msg1 += (ws.lh.getMsg(50348,0) + "<BR>");
						MainElvis.logger.info("Invalid PIVA " + c.sz_vat_number + " for customer ID   " + c.n0_id);
						BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),1, "CUSTOMER", "Invalid PIVA " + c.sz_vat_number + " for customer ID   " + c.n0_id,0xFF, "SAM", ws);
						
					}
				} 
			}				
		}	else if (c.n0_customer_type_id == 8 || c.n0_customer_type_id == 9){
			// Types 8 and 9 only need a company name of at least two characters.
			if (c.sz_company_name == null || c.sz_company_name.length() < 2 ) {
				error_msg1 += (" " + ws.lh.getMsg(51842,0) + "<BR>");
			}		
		} else if (c.n0_customer_type_id == 10 || c.n0_customer_type_id == 11){
			// Types 10 and 11 only need a first and last name of at least two characters each.
			if (c.sz_first_name == null || c.sz_first_name.length() < 2 ) {
				error_msg1 = (ws.lh.getMsg(50171,0) + " " + c.sz_first_name + "<BR>");
			}				
			if (c.sz_last_name == null || c.sz_last_name.length() < 2 ) {
				error_msg1 += (" " + ws.lh.getMsg(50172,0) + "<BR>");
			}
		} else {
			// Any other customer type is rejected, logged and raised as an alert.
			error_msg1 += (" " + "Tipo Cliente non supportato" + "<BR>");
			MainElvis.logger.severe("Unsupported customer type " + c.n0_customer_type_id + " found for customer ID " + c.n0_id );
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "CUSTOMER", "Unsupported customer type " + c.n0_customer_type_id + " found for customer ID " + c.n0_id, 0xFF, "SAM", ws);
		}
		
		// The address checks apply to every type. There must be a delivery address; for country
		// ITA its postal code must be exactly five characters, so "2010" fails; the city must have
		// at least two characters and the route at least four.
		if (c.addresses == null) {
			error_msg1  += (" " + ws.lh.getMsg(51841,0)+ "<BR>");
			
		} else {
			int deliveryId = BaseElvis.getDeliveryId(c.addresses);

            if (deliveryId == -1) {
                error_msg1 += (" " + ws.lh.getMsg(51844,0)+ "<BR>");
            } else {
            	if ("ITA".equalsIgnoreCase(c.sz_country_code) && (
            		c.addresses[deliveryId].sz_postal_code == null || c.addresses[deliveryId].sz_postal_code.length() != 5
            	)){
                	error_msg1 += (" " + ws.lh.getMsg(50174,0) + " " + c.addresses[deliveryId].sz_postal_code + " " +  ws.lh.getMsg(50175,0)+ "<BR>");
            	}
            	
            	if ( c.addresses[deliveryId].sz_area_level_2 == null|| c.addresses[deliveryId].sz_area_level_2.length() < 2  ) {
                	error_msg1 += (" " + ws.lh.getMsg(50176,0) + " " + c.addresses[deliveryId].sz_area_level_2 + " " +  ws.lh.getMsg(50175,0)+ "<BR>");
            	}
            	
            	if ( c.addresses[deliveryId].sz_route == null || c.addresses[deliveryId].sz_route.length() < 4  ) {
                	error_msg1 += (" " + ws.lh.getMsg(50177,0) + " " + c.addresses[deliveryId].sz_route + " " +  ws.lh.getMsg(50175,0)+ "<BR>");
            	}
            } 
		}
		
		// Print error message if any 
	
		if (error_msg1.length() > 1) {
			// The generic message and the collected details are logged together and shown in one
			// stop dialog, and the method returns false.
			MainElvis.logger.severe("Customer is not invoiceable because " + error_msg + " " + error_msg1);
			ws.dialogMsg(title, error_msg + " " + error_msg1, "stop.png");
			return (false);
		}
	
		return (true);
				
	}

	
}
