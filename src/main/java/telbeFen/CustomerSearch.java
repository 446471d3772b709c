/*
 * Searches customers by a text and streams the matches to the GUI as a header row followed by one
 * SEARCH_UPDATE message per result row. execute either fills a SQL template with the company id
 * and the search text and runs it through SendYB.execute(1008, ...), or, when the device option
 * bl_get_cust_from_3rd_party is set, hands the text to execute_gold_query. That method sends it
 * through SendYB.execute(1019, ...) and maps the returned GoldCustomer records onto Customer
 * objects. Both paths overwrite ws.custArray with the decoded customers, so the row indexes sent
 * to the GUI (x+1) point into that array. The split-payment and VAT-exempt flags must be set
 * before execute_gold_query runs, because they choose the prompt action.
 */
package telbeFen;

import Iorb.Defines;

import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.JsonSyntaxException;

import zenvifen.Addresses;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.Loyalty;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import importexport.GoldCustomer;

import java.util.ArrayList;

import jwebsocket.ParmVal;

public class CustomerSearch implements MsgConstants, Defines{
	
	private Sam_2 	 		 	ws;
	/**
	 * Reused for every header row and cleared before each header is built, so parameters from an
	 * earlier search do not carry over.
	 */
	private ArrayList<ParmVal> 	parmArray = new ArrayList<>();
	private boolean 			isSplitPayment   	= false;		// used to make a split payment
	private boolean 			isVatExemptXact   	= false;		// used to make a vat exempt transaction
	/**
	 * Holds the last decoded third-party result; the header title and the row loop read its length
	 * after decoding.
	 */
	private GoldCustomer[] 			goldCustomer;
	
	public boolean isVatExemptXact() {
		return isVatExemptXact;
	}

	public boolean isSplitPayment() {
		return isSplitPayment;
	}

	public void setSplitPayment(boolean isSplitPayment) {
		this.isSplitPayment = isSplitPayment;
	}

	public void setVatExemptXact(boolean isVatExemptXact) {
		this.isVatExemptXact = isVatExemptXact;
	}

	public CustomerSearch(Sam_2 ws) {
		this.ws = ws;
		parmArray.clear();
	}
	
	
	/**
	 * A null toSearch shows the search prompt and then still runs the query with an unfiltered
	 * pattern, listing up to 50 customers of the company.
	 */
	public void execute(String toSearch) {
		if (ws.deviceOptions.bl_get_cust_from_3rd_party) {
			execute_gold_query(toSearch);
			return;
		}
		
		// Each :<code> placeholder already has a leading '%' and is later replaced by the text
		// plus '%', so "ros" becomes ILIKE '%ros%', a case-insensitive contains match. Only
		// addresses of type 1 are attached, and the other JSON columns are NULL.
		String szQuery 		= "SELECT *, "
								+ "(SELECT NULL)  as contacts, "
								+ " (select array_to_json(array_agg( row_to_json(t))) FROM ( "
								+ "   SELECT * FROM customers.addresses WHERE n0_customer_id =  cu.n0_id AND n0_address_type = 1 "
								+ " ) t) as addresses, "
								+ " (SELECT NULL) as counters, "
								+ " (SELECT NULL) as promovars, "
								+ " (SELECT NULL) as clusters, "
								+ " (select array_to_json(array_agg(row_to_json(t))) FROM ( "
								+ "  SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id "
								+ " ) t)  as loyalty "
								+ " FROM customers.main_customer as cu WHERE "
								+ " cu.n0_company_id = :<company> and ("
								+ " cu.sz_first_name ILIKE '%:<code>' "
								+ " OR cu.sz_last_name ILIKE '%:<code>' "
								+ " OR cu.sz_tax_code ILIKE '%:<code>' "
								+ " OR cu.sz_company_name ILIKE '%:<code>' "
								+ " OR cu.sz_vat_number ILIKE '%:<code>'"
								+ " OR cu.n0_id IN (SELECT n0_customer_id from services.loyalty WHERE sz_code ILIKE '%:<code>'))"
								+ " LIMIT 50";
		
		String					q_result			= null;
		
		// After prompting, the method falls through on purpose and continues with the query.
		if (toSearch == null ) {
			ws.gS.prompt(5,0,"customer","SELECT", 
					 ws.lh.getMsg(6, 0),
					 "Ricerca",
					 "ADD_RECORD_CUSTOMER",
					 "CUSTOMERDETAIL",false,false,null,ws);	
		}
		
		// STEP 1: Cerco tutti i clienti che hanno il codice inserito... oppure comincia cosi' o finisce cosi'
		szQuery = szQuery.replace(":<company>", ws.Company_id+"");
		if (toSearch != null ) {
			MainElvis.logger.info("Looking for descr "+toSearch );
			// quotes are doubled so the search text stays inside the SQL literal
			szQuery = szQuery.replace(":<code>",toSearch.replace("'", "''")+"%");	
		} else {
			// The pattern becomes '%%', which matches every value. The replacement "%" has no
			// special meaning for replaceAll.
			szQuery = szQuery.replaceAll(":<code>","%");
		}
		MainElvis.logger.info("EXECUTING: " + szQuery );
		
		// The header below is sent before the result is checked, so the GUI receives column titles
		// even when the query fails.
		q_result = SendYB.execute(1008, szQuery,ws);
		parmArray.clear();
		// Index 0 marks the header row; data rows use x+1. The extra Label is added only when no
		// search text was given.
		parmArray.add(new ParmVal("index",0));
		parmArray.add(new ParmVal("Title",ws.lh.getMsg(133,0)));
		if (toSearch == null)
			parmArray.add(new ParmVal("Label",ws.lh.getMsg(51750,0)));
		
		parmArray.add(new ParmVal("label1","|"));
		parmArray.add(new ParmVal("data1", "CUSTOMER ID" ));
		
		parmArray.add(new ParmVal("label2","|"));
		parmArray.add(new ParmVal("data2", ws.lh.getMsg(131,0)));
		
		parmArray.add(new ParmVal("label3","|"));
		parmArray.add(new ParmVal("data3", ws.lh.getMsg(132,0)));
		
		parmArray.add(new ParmVal("label4","|"));
		parmArray.add(new ParmVal("data4", "NOME SOCIETA" )); 
		
		parmArray.add(new ParmVal("label5","|"));
		parmArray.add(new ParmVal("data5", ws.lh.getMsg(10088,0))); 
		
		JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(parmArray.toArray(new ParmVal[parmArray.size()]));
		ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parms,null,null,0,ws); 
		
		if (BaseElvis.isQueryResultOk(q_result) ) {
			MainElvis.logger.info("Result is: "+ q_result);
			//GENERO LA LISTA di clienti
			ws.custArray = BaseElvis.gson.fromJson(q_result, Customer[].class);
			// Decoding can yield null, for example when the result is empty; that case is reported
			// through errorManager and no rows are sent.
			if (ws.custArray == null) {
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}
			for (int x=0; x < ws.custArray.length;x++) {
				if (ws.custArray[x]!=null) {
					// A customer without loyalty records gets one synthetic code "#CUSTID#" plus
					// its id, so id 42 shows as "#CUSTID#42" and still produces one row.
					if (ws.custArray[x].loyalty == null) {
						ws.custArray[x].loyalty=new Loyalty[1];
						ws.custArray[x].loyalty[0] = new Loyalty();
						ws.custArray[x].loyalty[0].sz_code = "#CUSTID#"+ws.custArray[x].n0_id;
					}
					// Null names become empty strings so the row parameters never carry null for
					// these columns.
					if (ws.custArray[x].sz_first_name == null) ws.custArray[x].sz_first_name = "";
					if (ws.custArray[x].sz_last_name == null) ws.custArray[x].sz_last_name = "";
					if (ws.custArray[x].sz_company_name == null) ws.custArray[x].sz_company_name = "";
					MainElvis.logger.info("C.F. "+ws.custArray[x].sz_tax_code);
					MainElvis.logger.info("P.IVA. "+ws.custArray[x].sz_vat_number);
					// A customer is skipped when both codes are null or both are empty. A null tax
					// code with an empty VAT number is not skipped, and its column 5 then shows
					// the empty VAT number.
					if (ws.custArray[x].sz_tax_code == null && ws.custArray[x].sz_vat_number == null)
								continue;
					if (ws.custArray[x].sz_tax_code !=null && ws.custArray[x].sz_tax_code.length() == 0 && 
						ws.custArray[x].sz_vat_number !=null && ws.custArray[x].sz_vat_number.length() == 0	)	
								continue;
					// Every loyalty code of a customer produces its own row, and all of them share
					// the same index x+1.
					for (int i=0; i < ws.custArray[x].loyalty.length; i++ ) {
						parms = ws.jsonFactory.BuildParms(
								new ParmVal("index",x+1),
								new ParmVal("label1","|"),
								new ParmVal("data1", ws.custArray[x].loyalty[i].sz_code ),
								new ParmVal("label2","|"),
								new ParmVal("data2", ws.custArray[x].sz_first_name),
								new ParmVal("label3","|"),
								new ParmVal("data3", ws.custArray[x].sz_last_name),
								new ParmVal("label4","|"),
								new ParmVal("data4", ws.custArray[x].sz_company_name),
								new ParmVal("label5","|"),
								new ParmVal("data5",(ws.custArray[x].sz_tax_code != null)? 	// se ha CodFisc
									ws.custArray[x].sz_tax_code:										// stampo il CodFisc
									(ws.custArray[x].sz_vat_number != null)?					// else se ha PIva
										ws.custArray[x].sz_vat_number:				// stampo PIva
										"non definito"));
																					
						ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parms,null,null,0,ws); 
					}
				}
			}
		}
		else {
			MainElvis.logger.warning("No customer defined or SQL Error occurred! Result is: "+ q_result);
		}	
	}
	
	
	
	
	/**
	 * Runs the third-party lookup; the search text is sent as is, not built into SQL here.
	 */
	public void execute_gold_query(String toSearch) {
		String					szCodeToSearch = "EMPTY";
		String					q_result = null;
		String					action = "SELECT";
		
		// Split payment wins over VAT exempt when both flags are set; with neither set the action
		// stays "SELECT".
		if (isSplitPayment ) {
			action = "SPLITPAY";
			
		} else
		if (isVatExemptXact ) {
			action = "VATEXEMPT";
		}

		// With a null text only the prompt is shown; the length check below then skips the rest.
		if (toSearch == null ) {
			ws.gS.prompt(3, 0,"customer", action, 
					 ws.lh.getMsg(6, 0),
					 "Ricerca",
					 "ADD_RECORD_CUSTOMER",
					 "CUSTOMERDETAIL",false,false,null,ws);	
		}
		// Texts of three characters or fewer send no request and leave ws.custArray unchanged.
		if (toSearch != null && toSearch.length() > 3) {	// At LEAST 4 Characters Long! 
			MainElvis.logger.info("Looking for descr " + toSearch );
			szCodeToSearch = new String(toSearch);
			MainElvis.logger.info("Send Gold Request: " + szCodeToSearch);
			q_result = SendYB.execute(1019, szCodeToSearch,ws);
			
			// On a failed result the method returns before any header is sent.
			if (!BaseElvis.isQueryResultOk(q_result) ) {
				MainElvis.logger.warning("No customer defined or SQL Error occurred!");
				return;
			}
			else {
				MainElvis.logger.finest("Result is: "+ q_result);
				
				try {
					goldCustomer = BaseElvis.gson.fromJson(q_result, GoldCustomer[].class);
					// The array always has 50 slots. Records past the 50th are not copied, and
					// slots past goldCustomer.length stay null.
					ws.custArray = new Customer[50];
					for (int x=0; x < goldCustomer.length && x < ws.custArray.length;x++) {
						ws.custArray[x] = new Customer();
						ws.custArray[x].loyalty = new Loyalty[1];
						ws.custArray[x].addresses = new Addresses[1];
						ws.custArray[x].loyalty[0] = new Loyalty();
						// Each record gets exactly one loyalty code and one address built from the
						// first-address fields of the third-party record.
						ws.custArray[x].loyalty[0].sz_code 		= goldCustomer[x].codintm;
						ws.custArray[x].sz_first_name			= goldCustomer[x].nome;
						ws.custArray[x].sz_last_name			= goldCustomer[x].cognome;
						ws.custArray[x].sz_tax_code				= goldCustomer[x].cfis;
						ws.custArray[x].sz_vat_number			= goldCustomer[x].piva;
						ws.custArray[x].addresses[0]			= new Addresses();
						ws.custArray[x].addresses[0].sz_route 				= goldCustomer[x].indirizzo11;
						ws.custArray[x].addresses[0].sz_postal_code 		= goldCustomer[x].cap1;
						ws.custArray[x].addresses[0].sz_area_level_2		= goldCustomer[x].citta1;
						ws.custArray[x].addresses[0].sz_area_level_3		= goldCustomer[x].provincia1;
						ws.custArray[x].sz_cup_code				= goldCustomer[x].codipa;
					}
				} catch (JsonSyntaxException ee) {
					MainElvis.logger.warning("No customer Found");
					ws.custArray = null;
					return;
				}
			}
			//GENERO LA LISTA di clienti
			parmArray.clear();
			parmArray.add(new ParmVal("index",0));
			// The title reports the full number of decoded records, which can exceed the rows
			// actually sent.
			parmArray.add(new ParmVal("Title",">> Trovati "+goldCustomer.length+" records, "+ws.lh.getMsg(133,0)));
			
			parmArray.add(new ParmVal("label1","|"));
			parmArray.add(new ParmVal("data1", ws.lh.getMsg(10088,0))); 

			parmArray.add(new ParmVal("label2","|"));
			parmArray.add(new ParmVal("data2", ws.lh.getMsg(131,0)));
			
			parmArray.add(new ParmVal("label3","|"));
			parmArray.add(new ParmVal("data3", ws.lh.getMsg(132,0)));

			
			// Columns 4 and 5 are sent as "EMPTY" labels with "0" data in both the header and
			// every row.
			parmArray.add(new ParmVal("label4","EMPTY"));
			parmArray.add(new ParmVal("data4", "0" )); 
			
			parmArray.add(new ParmVal("label5","EMPTY"));
			parmArray.add(new ParmVal("data5", "0" )); 
			
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(parmArray.toArray(new ParmVal[parmArray.size()]));
			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm,null,null,0,ws); 

			// Rows are sent for at most the first 20 records, even though up to 50 are kept in
			// ws.custArray.
			for (int x=0; x < goldCustomer.length && x < 20;x++) {
				if (ws.custArray[x]!=null) {
					// Null codes and names become empty strings before the row parameters are
					// built.
					if (ws.custArray[x].loyalty[0].sz_code == null) 
						ws.custArray[x].loyalty[0].sz_code = "";
					if (ws.custArray[x].sz_first_name == null) ws.custArray[x].sz_first_name = "";
					if (ws.custArray[x].sz_last_name == null) ws.custArray[x].sz_last_name = "";
					MainElvis.logger.info("C.F. "+ws.custArray[x].sz_tax_code);
					MainElvis.logger.info("P.IVA. "+ws.custArray[x].sz_vat_number);
					
					parm = ws.jsonFactory.BuildParms(
							new ParmVal("index",x+1),
							new ParmVal("label1","|"),
							new ParmVal("data1",(ws.custArray[x].sz_tax_code != null)? 	// se ha CodFisc
								ws.custArray[x].sz_tax_code:										// stampo il CodFisc
									(ws.custArray[x].sz_vat_number != null)?					// else se ha PIva
										ws.custArray[x].sz_vat_number:				// stampo PIva
											"non definito"),
							new ParmVal("label2","|"),
							new ParmVal("data2", ws.custArray[x].sz_first_name ),
							new ParmVal("label3","|"),
							new ParmVal("data3", ws.custArray[x].sz_last_name ),
							new ParmVal("label4","EMPTY"),
							new ParmVal("data4", "0" ),
							new ParmVal("label5","EMPTY"),
							new ParmVal("data5", "0" )
							);
					ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm,null,null,0,ws); 
				}
			}

		}
		
		
		
	}
}
