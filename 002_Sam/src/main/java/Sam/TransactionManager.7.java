package Sam;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.TmpData;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import cyvirel.RTFiscalDocumentComment;
import cyvirel.RTFiscalDocumentItemBase;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable, MsgConstants{

	public Plu[] pluArray = new Plu[Parms.maxItem];
	private Sam_2 g_ws;

	private int roundTotal = 0;

	public boolean partialBill = false;
	private int itemLines=0;
	private int employeeDiscount=0;
	private int howManyEmployeeDisc=0;


	public HashMap<String,VatTable> vatTable = new HashMap<>();

	public Plu getPrevalentVatFromDept(Plu p){

		Plu pluWithVat = new Plu();

		String szQuery = new StringBuilder("SELECT n0_id as id, n0_vat_percentage as descr FROM elvispos.vat_tax_rates ")
				.append("WHERE n0_id = (SELECT n0_prevalent_vat FROM elvispos.departments where n0_logo_id =" ).append(g_ws.Logo_id).append(" LIMIT 1)")
				.toString();

		String q_result = SendYB.execute(1003, szQuery,g_ws);
		// The PLU passed in is modified and returned. The new Plu created above is discarded.
		pluWithVat = p;

		MainElvis.logger.info(new StringBuilder("Prevalent VAT Result: ").append(q_result).toString());

		if (BaseElvis.isQueryResultOk(q_result)){

			TmpData[] vat = BaseElvis.gson.fromJson(q_result,TmpData[].class);

			// When the query succeeds but parses to no rows, the rate falls back to "2200" with
			// code 3, the same values used when the query fails.
			if (vat == null){
				pluWithVat.vat = "2200";
				pluWithVat.vatcode = 3;
			}else {
				// The rate is kept as the string returned by the query, so it becomes the map key
				// used by updateVatTable.
				pluWithVat.vat = vat[0].descr;
				pluWithVat.vatcode = Integer.parseInt(vat[0].id);
			}
		}else{


			BaseElvis.logAlert.exec(getTransactionNumber(), 10,	"PREVALENT-VAT",
					new StringBuilder("Missing prevalent_vat value in elvispos.departments table for LOGO ")
							.append(g_ws.Logo_id).toString(), g_ws.operator_id,"SAM", g_ws);

			MainElvis.logger.warning(new StringBuilder("Missing prevalent_vat value in elvispos.departments table for LOGO ")
					.append(g_ws.Logo_id)
					.toString());
			pluWithVat.vat = "2200";
			pluWithVat.vatcode = 3;
		}

		return pluWithVat;

	}


	/**
	 * Percentages are scaled by 100, so 2200 stands for 22%. That is the value returned when the
	 * code is not found.
	 */
	public int getVatPerc(int code){
		/**
		 * returns 22% in case of missing vat code from database
		 */
		String szQuery = new StringBuilder("SELECT n0_vat_percentage FROM elvispos.vat_tax_rates WHERE n0_id = ")
				.append(code).toString();

		SamMain.logger.fine(new StringBuilder("Executing ").append(szQuery).toString());

		String q_result = SendYB.execute(1002,szQuery,g_ws);
		SamMain.logger.fine(new StringBuilder("Executing ").append(szQuery).toString());
		if (BaseElvis.isQueryResultOk(q_result)) {
			return Integer.parseInt(q_result);
		} else {
			BaseElvis.logAlert.exec(getTransactionNumber(), 10,"Missing VAT",
					new StringBuilder("Missing key ").append(code).append(" ").append("inside elvispos.vat_tax_rates. Assuming VAT 22%")
							.toString(), g_ws.operator_id,"SAM", g_ws);
			SamMain.logger.severe(new StringBuilder("Missing key ").append(code).append(" ").append("inside elvispos.vat_tax_rates. Assuming VAT 22%").toString());
			return 2200;
		}
	}

	/**
	 * Rows specific to this logo and rows with no logo both match. LIMIT 1 keeps only one of them.
	 * When nothing is found, the fallback is RT department 4, and an alert is raised.
	 */
	public int getRTDeptId(int vatpercentage) {

		String szQuery = new StringBuilder("SELECT n0_rt_department_id FROM elvispos.vat_tax_rates WHERE n0_vat_percentage = ")
				.append(vatpercentage).append(" AND n0_company_id = ")
				.append(g_ws.Company_id).append(" AND (n0_logo_id = ").append(g_ws.Logo_id).append(" OR n0_logo_id IS NULL)").append(" LIMIT 1").toString();

		String q_result= SendYB.execute(1002, szQuery,g_ws);

		SamMain.logger.info(new StringBuilder("Found RT dept ID  ").append(q_result).append(" for VAT ").append(vatpercentage).toString());
		if (BaseElvis.isQueryResultOk(q_result)) {

			return Integer.parseInt(q_result);
		} else {
			SamMain.logger.severe(new StringBuilder("Missing definition of RT department for vat ").append(vatpercentage).append(" assuming default RT dept ").append(4).toString());
			BaseElvis.logAlert.exec(getTransactionNumber(), 10,
					"Missing RT Department",
					new StringBuilder("Missing definition of RT department for vat ").append(vatpercentage).append(" assuming default RT dept ")
							.append(4).toString(), g_ws.operator_id,
					"SAM", g_ws);
			return 4;
		}
	}

	/**
	 * Returns the id of a 0% rate for this company and logo, or -1 when none is defined.
	 */
	public int getVatExemptID() {


		String szQuery = new StringBuilder("SELECT n0_id FROM elvispos.vat_tax_rates WHERE n0_vat_percentage = 0 AND n0_company_id = ")
				.append(g_ws.Company_id).append(" AND (n0_logo_id = ").append(g_ws.Logo_id).append(" OR n0_logo_id IS NULL) ").append("LIMIT 1").toString();

		SamMain.logger.fine(new StringBuilder("Executing ").append(szQuery).toString());
		String q_result = SendYB.execute(1002, szQuery,g_ws);

		if (BaseElvis.isQueryResultOk(q_result)) {
			SamMain.logger.fine(new StringBuilder("Result ").append(q_result).toString());
			return Integer.parseInt(q_result);
		} else {
			BaseElvis.logAlert.exec(getTransactionNumber(), 10,
					"Missing VAT 0%",
					"Missing definition of vat exmption. Assuming VAT 22%", g_ws.operator_id,
					"SAM", g_ws);
			SamMain.logger.severe("Missing definition of vat exmption. Assuming VAT 22%");
			return -1;
		}
	}

	/**
	 * The numeric code is compared as text against sz_tax_code. Returns -1 when no row matches.
	 */
	public int getElvisVatCode(int code) {



		String szQuery = new StringBuilder("SELECT n0_id FROM elvispos.vat_tax_rates WHERE sz_tax_code = '")
				.append(code).append("'")
				.append(" AND n0_company_id = ").append(g_ws.Company_id).append(" AND (n0_logo_id = ").append(g_ws.Logo_id).append(" OR n0_logo_id IS NULL) ").append("LIMIT 1").toString();

		SamMain.logger.fine(new StringBuilder("Executing ").append(szQuery).toString());
		String q_result = SendYB.execute(1002, szQuery, g_ws);

		SamMain.logger.fine(new StringBuilder("result: ").append(q_result).toString());

		if (BaseElvis.isQueryResultOk(q_result)) {
			return Integer.parseInt(q_result);
		} else {
			BaseElvis.logAlert.exec(getTransactionNumber(), 10,
					"Missing VAT Def.",
					new StringBuilder("Missing definition of vat code ").append(code).append(".").toString(), g_ws.operator_id,
					"SAM", g_ws);
			SamMain.logger.severe(new StringBuilder("Missing definition of vat code ").append(code).append(".").toString());
			return -1;
		}
	}

	/**
	 * Returns "TBD" when the id has no row or the query fails.
	 */
	public String getVatDescription(int id){

		String szQuery = new StringBuilder("SELECT sz_default_descr FROM elvispos.vat_tax_rates WHERE n0_id = ")
				.append(id).toString();

		String q_result = SendYB.execute(1002, szQuery, g_ws);

		SamMain.logger.fine(new StringBuilder("result: ").append(q_result).append(" for VAT id ").append(id).toString());

		if (BaseElvis.isQueryResultOk(q_result)) {
			return q_result;
		} else {
			return "TBD";
		}

	}

	public void updateVatTable(Plu p, boolean voidEntry)
	{

		int itmPrice = p.price;
		int itmQty = p.qty;
		int itmManDisc = p.discount;
		String vIdValue = "A";
		int charValue = (int) vIdValue.charAt(0);

		// A negative price, such as a discount line, flips the sign of its manual discount. With
		// price -500, quantity 1 and discount 100, the line adds -500 - (-100) = -400.
		if (itmPrice < 0)
			itmManDisc = -itmManDisc;

		VatTable vatEntry = vatTable.get(p.vat);

		if(vatEntry == null){
			// Only a PLU with no VAT string falls back to the department's prevalent VAT. A
			// non-null rate that is not yet in the map gets a new entry instead.
			if(p.vat==null){
					BaseElvis.logAlert.exec(getTransactionNumber(), 10, "WRONG-VAT", new StringBuilder("PLU [")
							.append(p.code).append("] with unknown vat-vatcode [")
							.append(p.vat).append("-").append(p.vatcode).append("]").toString(), g_ws.operator_id, "SAM", g_ws);
					MainElvis.logger.warning(new StringBuilder("PLU [").append(p.code).append("] with unknown vat-vatcode [")
							.append(p.vat).append("-").append(p.vatcode).append("] Checking prevalent vat for dept ").append(p.dept).toString());

					// The returned object is the same PLU, updated in place, so the caller's item
					// now carries the prevalent rate and code.
					p = getPrevalentVatFromDept(p);

					SamMain.logger.info(new StringBuilder("Done get prevalent VAT ").append(p.vat).toString());
				vatEntry = vatTable.get(p.vat);
			}

			if (vatEntry == null) {
				BaseElvis.logger.info(new StringBuilder("---> Creating new entry ").append("plu VAT: ")
						.append(p.vat).append(" VATCODE: ")
						.append(p.vatcode).append(" ").append("VatTable SIZE: ").append(vatTable.size()).toString());
				vatEntry = new VatTable();
				vatEntry.vatPercentage = Integer.parseInt(p.vat);
				vatEntry.taxCode = p.vatcode;
				vatEntry.taxDescription= getVatDescription(p.vatcode);
				// identifiers are consecutive letters starting from 'A'
				vatEntry.taxIdentifier = String.valueOf((char) (charValue + vatTable.size()));
				vatEntry.rtDeptId = getRTDeptId(vatEntry.vatPercentage);
				// The new entry starts at the line's gross amount whether or not voidEntry is set.
				// Only updates to an existing entry take the sign from voidEntry.
				vatEntry.amount = (itmPrice * itmQty) - itmManDisc;

			} else{
				int grossAmount = (itmPrice * itmQty) - itmManDisc;
				vatEntry.amount += (voidEntry? -grossAmount: grossAmount);
			}
			SamMain.logger.info(new StringBuilder("Vat code is ").append(p.vatcode).append(" Vat is ").append(p.vat)
					.append(" grossAmt: ").append(vatEntry.amount).toString());
		} else{
			SamMain.logger.finer(new StringBuilder("- Initial value")
					.append(" - Vat %%: ").append(vatEntry.vatPercentage).append(" amount: ").append(vatEntry.amount)
					.append(" manual Disc: ").append(itmManDisc).toString());
			// The line amount is price times quantity, minus the manual discount. For example, 250
			// × 3 - 50 = 700, which is subtracted when the line is voided.
			int entry = itmPrice * itmQty - itmManDisc;
			vatEntry.amount += (voidEntry? -entry: entry);
		}

		SamMain.logger.info(new StringBuilder("Vat %: ").append(vatEntry.vatPercentage).append(" grossAmt: ").append(vatEntry.amount)
				.append(" manual Disc: ").append(itmManDisc).toString());

		// The entry is stored under the PLU's VAT string, which is the prevalent rate if the
		// fallback above replaced it.
		vatTable.put(p.vat, vatEntry);
	}

	/**
	 * updateVatTable adds a discount amount to the vat entry of an item
	 * @param itemInd 1-based index of the item in pluArray
	 * @param discount amount added to the vat entry
	 */
	public void updateVatTable(String itemInd, int discount) {

		// The index is 1-based, as returned by getMostExpensiveItem, so "3" refers to pluArray[2].
		int ind = Integer.parseInt(itemInd) -1 ;

		String vIdValue = "A";
		int charValue = (int) vIdValue.charAt(0);
		VatTable vat;

		// The entry is looked up by the item's VAT string, so the discount lands in the bucket of
		// that item's rate.
		vat = vatTable.get(pluArray[ind].vat);

		if (vat == null) {
			vat = new VatTable();
			vat.amount+=discount;
			vat.vatPercentage = Integer.parseInt(pluArray[ind].vat);
			vat.taxCode = pluArray[ind].vatcode;
			vat.taxDescription= getVatDescription(pluArray[ind].vatcode);
			vat.taxIdentifier = String.valueOf((char) (charValue + vatTable.size()));

			SamMain.logger.warning(new StringBuilder("Creating new VAT entry ").append(" %: ").append(vat.vatPercentage)
					.append(" amt: ").append(vat.amount).append(" discount ").append(discount).toString());

		} else{
			SamMain.logger.finer(new StringBuilder("Updating VAT entry ").append(" %: ").append(vat.vatPercentage)
					.append(" amt: ").append(vat.amount).append(" discount ").append(discount).toString());
			vat.amount+=discount;
			SamMain.logger.finer(new StringBuilder("Updated VAT entry ").append(" %: ").append(vat.vatPercentage)
					.append(" amt: ").append(vat.amount).append(" discount ").append(discount).toString());
		}
		SamMain.logger.finest(new StringBuilder("Adjusting discounts Vat %: ").append(vat.vatPercentage).append(" amt: ").append(vat.amount).toString());

		vatTable.put(pluArray[ind].vat, vat);

	}

	/**
	 * Clamps every negative bucket to zero, for example after discounts exceed the sales at one
	 * rate. The entries are changed in place while iterating, which leaves the key set itself
	 * unchanged.
	 */
	public void setNegativeVatToZero(){

		VatTable vat;
		Set<String> kset = vatTable.keySet();
		for(String s : kset){
			vat = vatTable.get(s);
			if(vat.amount < 0){
				vat.amount = 0;
				vatTable.put(s, vat);
			}
		}

	}



	public boolean isCustomerDefined() {
		if(customerArray.size()>0){
			return true;
		}
		return false;
	}
	ArrayList<Customer> customerArray = new ArrayList<Customer>();

	public int addCustomer(Customer ca){

		Drawer.setCloseDialog(false);
		//MULTIPLE cards
		if(g_ws.deviceOptions.bl_multiple_cards_allwd && customerArray.size()<3){

			for(Customer c :customerArray){
				if(ca.loyalty!=null && c.loyalty!=null && c.loyalty[0].sz_code.equalsIgnoreCase(ca.loyalty[0].sz_code)){
					SamMain.logger.info(new StringBuilder().append("Case MULTIPLE ").append("Cards: CARD ALREADY PRESENT RETURN -1").toString());
					return -1;
				}
			}

		}

		//SINGLE Card
		if(!g_ws.deviceOptions.bl_multiple_cards_allwd && customerArray.size()>0){

			if(g_ws.deviceOptions.bl_last_card_win){
				customerArray.remove(0);
				SamMain.logger.info(new StringBuilder().append("Case SINGLE ").append("Card: bl_last_card_win is active, REPLACE CARD").toString());
			}else {

				g_ws.errorManager.exec("SAM", "0006", g_ws);
				return -1;
			}
		}

		if(ca.deliveryInfo != null){

			ca.deliveryInfo.sz_name = ca.sz_first_name;
			ca.deliveryInfo.sz_lname = ca.sz_last_name;

			if(ca.contacts != null){
				for(int i=0;i<ca.contacts.length;i++) {

					// Contact type 4 is treated as email. If there are several, the last one wins.
					if (ca.contacts[i].n0_contact_type == 4) { //if contact_type is email
						ca.deliveryInfo.sz_email = ca.contacts[i].sz_contact;
					}
				}
			}

			//TODO SET VALUES CORRECT
			ca.deliveryInfo.sz_address = null;
			ca.deliveryInfo.sz_time = null;
		}
		SamMain.logger.info(new StringBuilder().append("ADD ").append("CUSTOMER CARD").toString());
		customerArray.add(ca);

		if(g_ws.getDeviceType()== 10){
			g_ws.readyToSell(g_ws);
		}

		// Adding a card starts a transaction if none is in progress.
		if (!isTransInProgress())
			initStartOfTransaction(true);
		// A sex value of 0 means unset, and it is replaced by 'K'.
		if(ca.sz_sex==0)
			ca.sz_sex='K';
		// Only customers with a loyalty section are sent to PIM.
		if(ca.loyalty != null){
			g_ws.pim.hp.sendCustomerToPim(ca);
		}else{
			SamMain.logger.warning("Customer not sent to PIM because of missing loyalty section");
		}




		return 0;
	}

	public void updateCustomerDeliveryDetail(String email, String address, String time, int payment){

		// Every customer's deliveryInfo is written, so each customer in the list must have one.
		for(Customer c : customerArray){
			//TODO SET CORRECT
			c.deliveryInfo.sz_email = email;
			c.deliveryInfo.sz_address = address;
			c.deliveryInfo.sz_time=time;
			c.deliveryInfo.paid_amount = payment;
		}

	}


	public int getHowManyEmplDisc(){

		int howMany = 0;

		// Only the first itemLines entries count, and voided lines are skipped.
		for (int e = 0; e < itemLines; e++) {

			if(g_ws.rgh.getSzEmplDiscCode().equals(pluArray[e].code) && (pluArray[e].voided == false))
			howMany++;
		}
		return howMany;
	}
	private void getEmployeeDiscounts(){

		employeeDiscount = 0;
		howManyEmployeeDisc = 0;

		for (int e = 0; e < itemLines; e++) {

			if(g_ws.rgh.getSzEmplDiscCode().equals(pluArray[e].code) && (pluArray[e].voided == false)){
				employeeDiscount += pluArray[e].price;
				howManyEmployeeDisc++;
			}
		}
		// Employee discount lines carry negative prices, and the absolute value of their sum is
		// stored. For example, two lines of -300 give 600.
		employeeDiscount = Math.abs(employeeDiscount);
		SamMain.logger.fine(new StringBuilder().append("Empl. Disc found: ").append(howManyEmployeeDisc).append(" discount amount: ").append(employeeDiscount).toString());
	}

	/**
	 * Returns the 1-based index of the highest-priced item, or 0 when no item has a positive
	 * price. On a tie, the first such item is kept.
	 */
	private int getMostExpensiveItem(Sam_2 ws){
		int hPrice=0;
		int itemInd=0;
		int	e;

		for (e = 0; e < itemLines; e++) {

			if(pluArray[e].price > hPrice){
				hPrice = pluArray[e].price;
				itemInd = e+1;
			}

		}
		return itemInd;
	}

	/**
	 * The rounding amount is subtracted from the VAT bucket of the most expensive item, and PIM is
	 * told the same item index.
	 */
	private void insertRoundTotalDiscount(Sam_2 ws) {

		int itemId = getMostExpensiveItem(ws);

		updateVatTable(new StringBuilder().append(itemId).toString(), -roundTotal);
		ws.pim.hp.addRoundDiscountOnTotal(new StringBuilder().append(itemId).toString());
	}


	private void addInitialComments(boolean isRefund, ArrayList<RTFiscalDocumentItemBase> srtFDDetails) {

		String hdr1 = "DOCUMENTO COMMERCIALE";
		String hdr2 = isRefund?"Emesso per RESO MERCE":"di vendita o prestazione";
		String hdr3 = "DESCRIZIONE                  PREZZO   IVA";
		RTFiscalDocumentComment srtItemComment = new RTFiscalDocumentComment();

		// Item ids follow the current list size, so the three header lines are numbered
		// consecutively after any items already in the list.
		srtItemComment.setItemID(srtFDDetails.size() + 1);
		srtItemComment.setDescription(hdr1);
		srtFDDetails.add(srtItemComment);

		srtItemComment = new RTFiscalDocumentComment();
		srtItemComment.setItemID(srtFDDetails.size() + 1);
		srtItemComment.setDescription(hdr2);
		srtFDDetails.add(srtItemComment);

		srtItemComment = new RTFiscalDocumentComment();
		srtItemComment.setItemID(srtFDDetails.size() + 1);
		srtItemComment.setDescription(hdr3);
		srtFDDetails.add(srtItemComment);

	}

	private void addPrePaymentComments(String paymentComment, ArrayList<RTFiscalDocumentComment> commentsList) {

		RTFiscalDocumentComment paymentRec = null;

		paymentRec = new RTFiscalDocumentComment();

		paymentRec.setDescription(paymentComment);
		commentsList.add(paymentRec);
	}

	private void addPostPaymentComments(String paymentComment, ArrayList<RTFiscalDocumentComment> commentsList) {

		RTFiscalDocumentComment paymentRec = null;

		paymentRec = new RTFiscalDocumentComment();

		paymentRec.setDescription(paymentComment);
		commentsList.add(paymentRec);
	}

	/**
	 * Runs logPrintMail with the partialBill flag set for the duration of the call.
	 * @param partialBill - value of the partialBill flag during the call
	 * @throws RemoteException
	 */
	public void logPrintMail(int opid, boolean do_log, boolean do_print, boolean suspended, String orderNumber, boolean ecommerce, boolean doNotLogHeader, boolean partialBill, Sam_2 ws) throws RemoteException{
		// The flag is set only for the nested call and then reset to false. If that call throws,
		// it stays set.
		this.partialBill=partialBill;
		logPrintMail(opid, do_log, do_print, suspended, orderNumber, ecommerce, doNotLogHeader, ws);
		this.partialBill=false;
	}


}
