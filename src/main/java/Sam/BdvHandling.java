/*
 * Imports a sales voucher (BDV) from an external system into a new transaction. exec fetches the
 * voucher by code, parses it into goldBdvHeader and starts a fresh TransactionManager on ws. It
 * loads the voucher's customer, then turns each voucher row into a Plu and sells it through
 * ws.sellItem. The reason code switches between balance (RVS) and cancellation (CCC) handling, and
 * a cancelled voucher that was already invoiced gets an automatic credit note. The getters read
 * the stored header afterwards, so they return null until exec has parsed one.
 */
package Sam;

import com.google.gson.JsonSyntaxException;

import zenvifen.Addresses;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.Loyalty;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import importexport.GoldBdvHeader;
import importexport.GoldCustomer;

import java.rmi.RemoteException;

public class BdvHandling implements MsgConstants{
	GoldBdvHeader goldBdvHeader;
	/**
	 * This and the following getters read row index 1 of tscctsco, so a header with fewer than two
	 * rows throws instead of returning null.
	 */
	public String getCodgara(){
		if(goldBdvHeader==null || goldBdvHeader.tscctsco[1]==null)
			return null;
		return goldBdvHeader.tscctsco[1].tsccscodgara;
	}
	public String getCodprogetto(){
		if(goldBdvHeader==null || goldBdvHeader.tscctsco[1]==null)
			return null;
		return goldBdvHeader.tscctsco[1].tsccscodprogetto;
	}

	public String getCoddoc(){
		if(goldBdvHeader==null || goldBdvHeader.tscctsco[1]==null)
			return null;
		return goldBdvHeader.tscctsco[1].tsccscoddoc;
	}

	public String getCodPrj(){
		if(goldBdvHeader==null || goldBdvHeader.tscctsco[1]==null)
			return null;
		return goldBdvHeader.tscctsco[1].tsccscodprogetto;
	}

	public String getCodDoc(){
		if(goldBdvHeader==null || goldBdvHeader.tscctsco[1]==null)
			return null;
		return goldBdvHeader.tscctsco[1].tsccscoddoc;
	}

	public String getDateDoc(){
		if(goldBdvHeader==null || goldBdvHeader.tscctsco[1]==null)
			return null;
		// Keeps the first ten characters of the document date and throws if the value is shorter.
		return goldBdvHeader.tscctsco[1].tsccsddoc.substring(0, 10);
	}

	public String getTypeDoc(){
		if(goldBdvHeader==null || goldBdvHeader.tscctsco[1]==null)
			return null;
		// Type codes 1 to 4 map to names; any other value gives NP.
		switch(goldBdvHeader.tscctsco[1].tsccstdoc ){
		case 1: 	return "CONVENZIONE";
		case 2: 	return "ORDINE";
		case 3:	return "CONTRATTO";
		case 4:	return "RICEVUTA";
		}
		return "NP";
	}
	
	/**
	 * Returns false whenever a dialog has been shown to the user, and true once all rows have been
	 * sold. A query result that fails isQueryResultOk gives true without loading anything.
	 */
	boolean exec(String bdvCode, Sam_2 ws) {

		boolean isSaldo = false;
		boolean isAnnullo = false;
		int valSaldo=0;
		Float vatSaldo = null;
		int vatCode = 0;
		BaseElvis.logger.info("BDV Handling ");

		BaseElvis.logger.info("Looking for BDV:" + bdvCode);
		String result = SendYB.execute(1018,bdvCode,ws);

		if (BaseElvis.isQueryResultOk(result)) {
			MainElvis.logger.info("Result is: " + result);
			if (result != null) {
				if (result.contains("NOT FOUND")) {
					MainElvis.logger.warning("BDV Not found");
					ws.dialogMsg(ws.lh.getMsg(50036, 0), ws.lh.getMsg(50037, 0)+ bdvCode +ws.lh.getMsg(51365, 0), "notfound.png");
					return false;
				} else if ("-1".equals(result)) {
					MainElvis.logger.warning("GMI service is not running. Please restart GMI service on server");
					ws.dialogMsg(ws.lh.getMsg(50036, 0),ws.lh.getMsg(50349, 0)+ "(rc = -1)", "notfound.png");
					return false;
				}
			}

			try {
				goldBdvHeader = BaseElvis.gson.fromJson(result,GoldBdvHeader.class);
				try {
					// If construction fails the user is shown an error and the BDV is not loaded.
					ws.T_Manager = new TransactionManager(ws);
				} catch (RemoteException e) {
					MainElvis.logger.warning("Error converting JSON");
					MainElvis.logger.logException(e);
					ws.dialogMsg(ws.lh.getMsg(50036, 0)+bdvCode, ws.lh.getMsg(50349, 0), "notfound.png");
					return false;
				}
				ws.ecommerceOrder = bdvCode;
				// Transaction type 26 is set on the new manager before any item is sold.
				ws.T_Manager.set_xact_type(26);

				if("RVS".equalsIgnoreCase(goldBdvHeader.tscctcausale)){
					isSaldo = true;
					MainElvis.logger.warning("Arrivato Saldo");
				}
				// A cancellation whose voucher already appears in the invoice log is set to print
				// a credit note automatically.
				if("CCC".equalsIgnoreCase(goldBdvHeader.tscctcausale)){
					isAnnullo = true;
					MainElvis.logger.warning("Arrivato Annullo");
					if(hasBeenThisBdvInvoiced(bdvCode,ws)){
						ws.T_Manager.setAutomaticPrintCreditNote();
					}
				}

					// TRY FOR CUSTOMER. 
					if(loadCustomerFromGold(goldBdvHeader.tscctcincsm,ws)){

						boolean loggedSpecialBDV = false;


						// Row order matters: valSaldo, vatSaldo and vatCode come from the balance
						// barcode row, so rows without VAT that come before it see the initial
						// zero and null values.
						for (int x = 0; x < goldBdvHeader.tscctsco.length; x++) {

							Plu plu = new Plu();

							plu.code = goldBdvHeader.tscctsco[x].tsccsbarcode;

							// These two barcodes become item type 9 and every other barcode type
							// 8. The first one also supplies the balance values.
							if("2000000019314".equalsIgnoreCase(plu.code) || "2000000011110".equalsIgnoreCase(plu.code)){
								plu.itemType=9;
							}else{
								plu.itemType=8;
							}
							
							if("2000000019314".equalsIgnoreCase(plu.code)){
								valSaldo = goldBdvHeader.tscctsco[x].tsccsprz;
								vatSaldo = goldBdvHeader.tscctsco[x].tsccsttva;
								vatCode = goldBdvHeader.tscctsco[x].tsccsctva; 
							}

							plu.descr = goldBdvHeader.tscctsco[x].tsccsdesriga;

							// In a balance, the second special barcode is sold at a negative
							// price. In a cancellation, every row is negated, and the next block
							// overrides this one.
							if("2000000011110".equalsIgnoreCase(plu.code) && isSaldo ){
								plu.price = goldBdvHeader.tscctsco[x].tsccsprz * -1;								
							}else{
								plu.price = goldBdvHeader.tscctsco[x].tsccsprz;
							}
							if(isAnnullo){
								plu.price=goldBdvHeader.tscctsco[x].tsccsprz * -1;
							}
							// decimal quantities are sold as a single item at the total price
							if(isDecimalQty(goldBdvHeader.tscctsco[x].tsccsqta)){
								//lets put qty to 1 (the final one)
								plu.qty=1;
								//lets put the final price equal to the total price.
								plu.price = Math.round(plu.price * goldBdvHeader.tscctsco[x].tsccsqta);
							}else{
								// Whole quantities are rounded to an int, for example 2.0 gives 2.
								plu.qty = Math.round((float) (goldBdvHeader.tscctsco[x].tsccsqta));
							}
							if(isAnnullo){
								plu.refund = true;
							}
							// no VAT rate on the row: take the balance one and sell the special BDV item once
							if(goldBdvHeader.tscctsco[x].tsccsttva==null){
								// The balance VAT rate is written back into the row so the VAT
								// string below uses it. The special item 996 is sold at the
								// balance price only once per call, however many rows lack a rate.
								goldBdvHeader.tscctsco[x].tsccsttva=vatSaldo;
								if(!loggedSpecialBDV){
									loggedSpecialBDV=true;
									Plu pluSpecial = new Plu();
									pluSpecial.code = "996";
									pluSpecial.price =valSaldo;
									pluSpecial.itemType =8;
									pluSpecial.descr="Buono di Vendita Speciale";
									pluSpecial.discount = 0;
									pluSpecial.vat = ""+vatSaldo;
									pluSpecial.vat=pluSpecial.vat.replace(".", "");
									pluSpecial.vat=pluSpecial.vat+"0";
									pluSpecial.dept = "10";
									MainElvis.logger.info("### Vat percentage is" + plu.vat);
									pluSpecial.discountable = false;
									pluSpecial.origprice = ""+valSaldo; 
									pluSpecial.vatcode = vatCode;
									pluSpecial.ticket_payable = false;
									pluSpecial.bl_celiac = false;
									pluSpecial.exclude_bolloni = false;
									pluSpecial.notFound = 0;
									ws.sellItem.sendItemToGui(pluSpecial, 1, false, false, false, ws);
								}
							}
							plu.discount = 0;

							plu.dept = "10";

							// A Float rate such as 22.0 becomes "22.0", then "220" without the
							// dot, then "2200".
							plu.vat = ""+goldBdvHeader.tscctsco[x].tsccsttva;
							plu.vat=plu.vat.replace(".", "");
							plu.vat=plu.vat+"0";

							MainElvis.logger.info("### Vat percentage is" + plu.vat);
							plu.discountable = false;
							plu.origprice = ""+goldBdvHeader.tscctsco[x].tsccsprz; 
							plu.vatcode = goldBdvHeader.tscctsco[x].tsccsctva;
							plu.ticket_payable = false;
							plu.bl_celiac = false;
							plu.exclude_bolloni = false;
							plu.notFound = 0;

							// The vendor VAT code is replaced by the code mapped by the
							// TransactionManager before the item is sold.
							plu.vatcode = ws.T_Manager.getElvisVatCode(plu.vatcode);

							MainElvis.logger.info("BDV VAT CODE IS "+plu.vatcode);


							// In a cancellation, only type 9 rows are sent with the fourth flag
							// set to true; type 8 rows and all other vouchers use false.
							if(isAnnullo && plu.itemType != 8){
								ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
							}else{
								ws.sellItem.sendItemToGui(plu, plu.qty, false, false, false, ws);
							}

							MainElvis.logger.info("Barcode"+goldBdvHeader.tscctsco[x].tsccsbarcode+" Descr"+goldBdvHeader.tscctsco[x].tsccsdesriga +ws.lh.getMsg(51286, 0) +goldBdvHeader.tscctsco[x].tsccsprz);
						}


						return true; 
					}	else{
						ws.dialogMsg(ws.lh.getMsg(50036, 0)+bdvCode, ws.lh.getMsg(50350, 0) + goldBdvHeader.tscctcincsm,
								"notfound.png");
						return false;

					}
				
			} catch (JsonSyntaxException ee) {
				ws.dialogMsg(ws.lh.getMsg(50036, 0)+bdvCode, ws.lh.getMsg(50038, 0),"notfound.png");
				MainElvis.logger.severe("BDV ERROR!");
				MainElvis.logger.logException(ee);
				ws.custArray = null;
				return false;
			}
		}
		MainElvis.logger.warning("No customer defined or SQL Error occurred!");
		return true;
	}

	/**
	 * Checks the quantity to two decimals: 1.5 becomes 150, which leaves 50 after dividing by 100,
	 * so it counts as decimal. 2.0 becomes 200, which leaves 0, so it does not, and 1.004 rounds
	 * to 100, which also does not.
	 */
	boolean isDecimalQty(float qty){
		int iqty;
		qty = (float) (qty * 100.0);
		iqty = Math.round(qty);
		if(iqty%100==0)
			return false;
		return true;
	}
	boolean hasBeenThisBdvInvoiced(String bdvNumber,Sam_2 ws){
		String safeBdvNumber = bdvNumber == null ? null : bdvNumber.replace("'", "''");
		// Counts invoice log rows joined to transaction log rows on operator, transaction,
		// terminal, store and timestamp whose order number equals the voucher code. Quotes in the
		// code are doubled for the SQL literal.
		String query = " SELECT count(*) from rdb_log_invoice i join rdb_log r on  "
				+ "(i.n0_operator_no   = r.n0_operator_no  and  "
				+ "i.n0_xact_no       = r.n0_xact_no  and  "
				+ "i.n0_terminal_no   = r.n0_terminal_no   and  "
				+ "i.n0_store_id      = r.n0_unique_str_no and  "
				+ "i.dt_time_stamp    = r.dt_time_stamp_st) and "
				+ "r.sz_cpn_ord_no = '" + safeBdvNumber + "'";
		MainElvis.logger.info("Executing: " +query);
		String result=SendYB.execute(1009, query, ws);
		MainElvis.logger.info("Result: " +result);
		if(!BaseElvis.isQueryResultOk(result)){
			return false;
		}
		// A failed query counts as not invoiced; any count above zero counts as invoiced.
		if(Integer.parseInt(result)>0){
			return true;
		}
		return false;
	}
	/**
	 * Fills slot 0 of ws.custArray and makes it the current customer, so ws.custArray must already
	 * exist. A JSON error sets custArray to null, so later calls that index it will fail.
	 */
	public boolean loadCustomerFromGold(int customerCode,Sam_2 ws) {

		MainElvis.logger.info("LoadCustomer : " +customerCode);
		String q_result = SendYB.execute(1022, ""+ customerCode,ws);
		if(BaseElvis.isQueryResultOk(q_result)){
			MainElvis.logger.warning("Found GOLD Customer!");
			MainElvis.logger.info("Result is: " +q_result);
			GoldCustomer goldCustomer;
			try {
				//JSON TO INTERNAL CUSTOMER MAPPING...
				goldCustomer = BaseElvis.gson.fromJson(q_result, GoldCustomer.class);
				ws.custArray[0]=new Customer();
				ws.custArray[0].loyalty[0] = new Loyalty();
				ws.custArray[0].loyalty[0].sz_code = goldCustomer.codintm;
				ws.custArray[0].sz_first_name = goldCustomer.nome;
				ws.custArray[0].sz_last_name = goldCustomer.cognome;
				ws.custArray[0].sz_tax_code = goldCustomer.cfis;
				ws.custArray[0].sz_vat_number = goldCustomer.piva;
				ws.custArray[0].addresses[0] = new Addresses();
				ws.custArray[0].addresses[0].sz_route = goldCustomer.indirizzo11;
				ws.custArray[0].addresses[0].sz_postal_code =goldCustomer.cap1;
				ws.custArray[0].addresses[0].sz_area_level_2 =goldCustomer.citta1;
				ws.custArray[0].addresses[0].sz_area_level_3 =goldCustomer.provincia1;
				ws.custArray[0].sz_cup_code =goldCustomer.codipa;
				ws.currentCustomer = ws.custArray[0];
				MainElvis.logger.warning("ws.custArray[0].codUffPa is:"+ws.custArray[0].sz_cup_code);
				// A public administration code longer than five characters switches the
				// transaction to automatic invoice printing.
				if(ws.custArray[0].sz_cup_code !=null && ws.custArray[0].sz_cup_code.length()>5){
					ws.T_Manager.setAutomaticPrintInvoice();
				}
				return true;
			}catch(JsonSyntaxException ee){
				MainElvis.logger.warning("No customer Found");
				ws.custArray = null;
				return false;
			}
		}else{
			MainElvis.logger.warning("No customer defined or SQL Error occurred!");
			return false;
		}
	}









}
