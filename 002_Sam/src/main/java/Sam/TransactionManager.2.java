package Sam;

import aldetec.Voucher;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.util.ArrayList;
import java.util.List;

import peldeTra.AcceptedMealVouchers;
import peldeTra.TenderRecord;

public class TransactionManager implements Cloneable, MsgConstants {

	ArrayList<AcceptedMealVouchers> upbMealVouchers = new ArrayList<AcceptedMealVouchers>();

	public Plu pluArray[] = new Plu[Parms.maxItem];

	public TenderRecord tenderArray[] = new TenderRecord[50];

	private TenderRecord tenderRecords[];

	private Sam_2 g_ws;

	private boolean paymentInProgress = false;

	public int tenderCount = 0;

	private int xact_type = 0;

	private int itemLines = 0;

	private List<String> voucherList = new ArrayList<String>();

	/**
	 * Requires at least one sold item, since itemLines - 1 must be a valid index.
	 */
	public int getLastSoldItemType() {
		return this.pluArray[itemLines - 1].itemType;
	}

	public boolean lastSoldItemIsVoided() {
		return this.pluArray[itemLines - 1].voided;
	}

	public boolean isPaymentInProgress() {
		return paymentInProgress;
	}
	

	public String getTndTypeFromDB(int id) {
		String szQuery = "SELECT sz_type FROM tender_type WHERE n0_id = " + id;
		String q_result = null;

		q_result = SendYB.execute(1002, szQuery, g_ws);
		
		if (BaseElvis.isQueryResultOk(q_result)) {
			return q_result;
		} else
			return null;
	}

	public int getTndAmtByInd(int ind) {
		if (this.tenderArray[ind] != null)
			return this.tenderArray[ind].amount;
		else
			return 0;
	}

	// dato un indice restituisce l'id del tenderArray[ind] (-1 se stornato)

	public int getTenderIdByInd(int ind) {
		if (this.tenderArray[ind].bVoided)
			return -1;
		else
			return this.tenderArray[ind].n0_id;
	}

	// metodo per recuperare il coupon code
	public String getCouponCode(int ind) {
		if (this.tenderArray[ind].bVoided)
			return null;
		else
			return this.tenderArray[ind].szCouponCode;
	}

	public int getTndAmountByInd(int index) {
		if (!this.tenderArray[index].bVoided)
			return this.tenderArray[index].amount;
		else
			return 0;
	}

	/**
	 * Sums the live entries of one tender id within the first tenderCount slots; repeated payments
	 * with the same tender add up.
	 */
	public int getTndAmount(int id) {
		int toReturn = 0;

		for (int i = 0; i < this.tenderCount; i++) {
			if (this.tenderArray[i] != null) {
				if (this.tenderArray[i].n0_id == id && !this.tenderArray[i].bVoided)
					toReturn += this.tenderArray[i].amount;
			}
		}

		SamMain.logger.info("Get Tnd amount for tender id " + id + " tendercount is " + this.tenderCount+ " value is " + toReturn);

		return toReturn;
	}
	
  /**
   *       ***** mixedPayment ***** <br>
   *       restituisce true se il pagamento contiene un tender non stornato diverso da contanti o arrotondamento, altrimenti false
   */
  public boolean mixedPayment()
  {
	boolean isMixed = false;
  	
  	if(tenderArray == null)
  		return isMixed;
  	
  	int size = tenderCount;
  	
  	// The bound is inclusive, so the slot at index tenderCount is also examined; a null slot there
  	// is skipped by the null check.
  	for(int i=0;i<=size;i++)
  	{
  		if(tenderArray[i]!=null && !tenderArray[i].bVoided)
  		{
  			// Voided entries are ignored, and the type names here are matched case-sensitively,
  			// unlike isRoundingTender.
  			switch(tenderArray[i].tender_type)
  			{
  			case "CASH":
  			case "ROUNDING_ABS":
  			case "ROUNDING":
  			case "ARROTONDAMENTO":
  				break;
  			default:
  			{
  				isMixed = true;
  				// Setting i past size ends the loop at the first non-cash, non-rounding tender,
  				// because one is enough to answer true.
  				i=size+1;
  			}
  			}
  		}
  	}
  	
  	return isMixed;
  }   

	/**
	 * Resets payments only; vouchers in voucherList are kept and must be released separately.
	 */
	public void cleanPayments() {
		this.upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
		this.tenderArray = new TenderRecord[50];
		this.tenderCount = 0;
	}

	void releaseVouchers(String voucherToRelease) {

		if (this.voucherList != null) {

			for (int i = 0; i < voucherList.size(); i++) {

				SamMain.logger.info("PROCESSING VOUCHER CODE: " + voucherList.get(i));

				if (this.voucherList != null) {

					Voucher v = new Voucher();
					try {
						// A null argument releases every voucher in the list. A code releases only
						// the first matching entry, removes it and stops the loop, so the index
						// shift after remove() is never seen.
						if (voucherToRelease == null || (voucherToRelease.equals(voucherList.get(i)))) {

							SamMain.logger.info("RELEASE Voucher code: " + voucherList.get(i));
							v.releaseVoucher(voucherList.get(i));
							if (voucherToRelease != null) {
								this.voucherList.remove(i);
								break; // exit from FOR
							}

						}
					} catch (Exception e) {
						SamMain.logger.warning("Error releasing voucher: " + this.voucherList);
					}
				}
			}
			// After a release of all vouchers the list is replaced, even for entries whose release
			// threw an exception.
			if (voucherToRelease == null) {
				this.voucherList = new ArrayList<String>();
			}
		}
	}

	public int findCashManagementTenderId(Sam_2 ws) {
		// Returns the id of the first loaded tender whose type is CASHMANAGEMENT, ignoring case,
		// or -1 if none; the ws argument is not used.
		for (int e = 0; e < tenderRecords.length; e++) {
			if ("CASHMANAGEMENT".equalsIgnoreCase(getSzTenderType(tenderRecords[e].n0_id))) {
				return tenderRecords[e].n0_id;
			}
		}
		return -1;
	}

	public int findTenderId(String type, Sam_2 ws) {

		for (int e = 0; e < tenderRecords.length; e++) {
			if (type.equalsIgnoreCase(getSzTenderType(tenderRecords[e].n0_id))) {
				return tenderRecords[e].n0_id;
			}
		}

		return -1;
	}

	public String getSplitPaymentId(Sam_2 ws) {
		String query = TenderRecord.querySplitPaymentId;
		String splitId = null;
		// Only the first occurrence of each placeholder is replaced.
		query = query.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo());
		query = query.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
		query = query.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore());

		MainElvis.logger.info("Executing: " + query + "<end>");

		// Returns the raw query result text as the id, or null when the tender type is not defined
		// locally.
		splitId = SendYB.execute(1002, query, null);

		MainElvis.logger.info("Split Payment Tender ID is " + splitId);

		if (!BaseElvis.isQueryResultOk(splitId)) {
			MainElvis.logger.severe("ATTENTION! tender type SPLIT-PAYMENT not defined in local DB");
			return null;
		}

		return splitId;
	}

	public void getAllDefinedTenders(Sam_2 ws,int language) {
		String szQuery = getTenderQuery();


		// The query is chosen in a fixed order, so later choices override earlier ones: an open
		// EureCart order, then device types 22, 20 and 26, then xact_type 12, 13 or 32 last.
		if (SamMain.eureCartClient.currentOrder != null)
			szQuery = TenderRecord.queryEureCartTender;

		MainElvis.logger.info((ws.getDeviceType() == 22 ? "Get Tender for BAR_SELF" : "Get ALL TENDERS: " + szQuery));

		if(ws.getDeviceType() == 22 || ws.getDeviceType() == 20 || ws.getDeviceType() == 26) {
			szQuery = TenderRecord.queryCassaBarSelf;
			if(Parms.blSCODemo)
				szQuery = TenderRecord.queryCassaBarSelfLab;
		}
		
		if (xact_type == 12)
			szQuery = TenderRecord.queryEFTOnly;

		if(xact_type == 13)
			szQuery = TenderRecord.queryCashOnly;

		if(xact_type == 32)
			szQuery = TenderRecord.queryCADeposit;

		szQuery = szQuery.replaceAll(":<company>", "" +ws.operatorLogIn.getCompany());
		szQuery = szQuery.replaceAll(":<logo>", "" +ws.operatorLogIn.getLogo());
		szQuery = szQuery.replaceAll(":<store>", "" + ws.operatorLogIn.getStore());
		// Only the first ":<device>" is replaced, while company, logo, store and language are
		// replaced everywhere.
		szQuery = szQuery.replaceFirst(":<device>", "" + ws.device_id.deviceid);

		szQuery = szQuery.replaceAll(":<language>", "" + language);

		String q_result = SendYB.execute(1003, szQuery, ws);

		// A result shorter than 10 characters is treated like a failed query and raises error
		// 0014, leaving tenderRecords as it was.
		if (BaseElvis.isQueryResultOk(q_result) && q_result.length() >= 10) {
			
			MainElvis.logger.finer("RESULT: " + q_result);

			// This replaces tenderRecords, which all the lookup methods below read. The
			// getAllDefinedNegativeTenders method writes the same field, so whichever runs last
			// decides the lookups.
			tenderRecords = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
			if (tenderRecords == null) {
				// NO TENDER SPECIFIED IN ENTER ITEM LEVEL
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}
			
			for (int e = 0; e < tenderRecords.length; e++) {
				
				if(tenderRecords[e].currency!=null) {
					
					SamMain.logger.info("["+e +
							"].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " n0_tender_id = " + tenderRecords[e].n0_id + " n0_tender_type = " + tenderRecords[e].n0_tender_type +
							" n0_buy_rate = " + tenderRecords[e].currency.n0_buy_rate);
				} else {
					SamMain.logger.info("TenderRecord["+e +
						"].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " no currency defined");
				}
			}
		} else {
			ws.errorManager.exec("SAM", "0014", ws);
		}

		
	}

	public void getAllDefinedNegativeTenders(Sam_2 ws,int language) {
		
		String szQuery = TenderRecord.queryNegativeTenders;
		
		szQuery = szQuery.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
		szQuery = szQuery.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo());
		szQuery = szQuery.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore());
		szQuery = szQuery.replaceFirst(":<language>", "" + language);

		MainElvis.logger.info("Get ALL TENDERS for negative Transaction: " + szQuery);

		String q_result = SendYB.execute(1003, szQuery, ws);

		if (BaseElvis.isQueryResultOk(q_result) && q_result.length() >= 10) {
			
			MainElvis.logger.finer("RESULT: " + q_result);

			tenderRecords = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
			if (tenderRecords == null) {
				// NO TENDER SPECIFIED IN ENTER ITEM LEVEL
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}

			for (int e = 0; e < tenderRecords.length; e++) {
				
				if(tenderRecords[e].currency!=null) {
					SamMain.logger.info("TenderRecord["+e +
							"].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " n0_tender_id = " + tenderRecords[e].n0_id + 
							" n0_buy_rate = " + tenderRecords[e].currency.n0_buy_rate);
				} else {
					SamMain.logger.info("TenderRecord["+e +
						"].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " no currency defined");
				}
			}
			
		} else {
			ws.errorManager.exec("SAM", "0014", ws);
		}
		
	}

	public String getTndDefaultDescr(int tndId) {
		int e = 0;

		if (tenderRecords != null) {
			for (e = 0; e < tenderRecords.length; e++) {
				if (tenderRecords[e].n0_id == tndId) {
					return tenderRecords[e].sz_default_descr;
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * The lookups below scan tenderRecords for the first matching n0_id. Each one expects a tender
	 * list to be loaded already, and on no match it falls back to its own default.
	 */
	public int getN0TenderType(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].n0_tender_type;
			}
		}

		return 0;
	}

	public int getRTPaymentId(int tndId) {
		for (int e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].n0_rt_payment_id;
			}
		}

		return 0;
	}

	public int getRTNotPaidSubtypeId(int tndId) {
		for (int e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].n0_rt_notpaid_subtype_id;
			}
		}

		return 0;
	}

	public String getSzTenderType(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].tender_type;
			}
		}

		return null;
	}

	/**
	 * A cash-only transaction, xact_type 13, never forces amount entry and always disallows input,
	 * whatever the tender record says.
	 */
	public boolean getForceAmountEntry(int tndId) {
		int e = 0;
		
		//NOT NEEDED FOR CASH ONLY XACTION
		if(xact_type == 13)
			return false;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].bl_force_amount_entry;
			}
		}

		return false;
	}

	public boolean getInputNotAllowed(int tndId) {
		int e = 0;

		//NOT ALLOWED FOR CASH ONLY XACTION
		if(xact_type == 13)
			return true;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].bl_input_not_allowed;
			}
		}

		return false;
	}

	public boolean getChangeAllowed(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				SamMain.logger.info("Tender["+e+"].changeAllowed = " + tenderRecords[e].bl_change_allowed+
						" Tender ID: "+tenderRecords[e].n0_id+" Tender Id to Log: " +tenderRecords[e].n0_tender_id_to_log);
				return tenderRecords[e].bl_change_allowed; 
			}
		}
		// An unknown tender id allows change by default.
		return true;
	}

	public int getMaxAmount(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				SamMain.logger.info("Tender["+e+"].maxamount = " + tenderRecords[e].n2_max_amount+
						" Tender ID: "+tenderRecords[e].n0_id);
				return tenderRecords[e].n2_max_amount;
			}
		}
		// A result of -1 means the id was not found, not a limit.
		return -1;
	}

	public TenderRecord getTenderRecordById(int tndId) {
		int e = 0;
		TenderRecord tnd = new TenderRecord();

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				tnd = tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}
	
	public TenderRecord[] getTenderArray() {
		return tenderArray;
	}
	
	/**
	 * Returns the stored record itself, not a copy, or null when the slot is empty or voided.
	 */
	public TenderRecord getTenderArrayByInd(int ind) {
		
		if(this.tenderArray[ind] == null)
			return null;
		
		TenderRecord tnd = new TenderRecord();
		
		if(!this.tenderArray[ind].bVoided)
		{
			tnd = tenderArray[ind];
			SamMain.logger.info("Tender["+ind+"].Amount = " + tenderArray[ind].amount);
			return tnd;
		}
		
		return null;
	}

	public boolean getOpenDrawer(int tndId) {
		int e = 0;
		
		BaseElvis.logger.info("CHECK IF OPEN DRAWER FOR TENDER ID" +tndId);

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				BaseElvis.logger.info("FLAG IS "+tenderRecords[e].bl_open_drawer);
				return tenderRecords[e].bl_open_drawer; 
			}
		}
		// An unknown tender id opens the drawer by default.
		return true;
	}

	public int getTenderIdToLog(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].n0_tender_id_to_log;
			}
		}
		// An unknown tender id is logged under the device's configured id for undefined EFT
		// tenders.
		return g_ws.deviceOptions.n0_id_for_eft_not_defined;
	}

	public int getHowManyConvenzione() {
		int howMany = 0;

		// Counts live items whose code equals the configured convention code; the two counters
		// below do the same with the seat and voucher discount codes.
		for (int e = 0; e < this.getItemLines(); e++) {
			if (!this.pluArray[e].voided) {
				if (g_ws.rgh.getSzConventionCode().equals(pluArray[e].code)) {
					howMany++;
				}
			}

		}
		return howMany;
	}

	public int getHowManyCoperto() {
		int howMany = 0;

		for (int e = 0; e < this.getItemLines(); e++) {
			if (!this.pluArray[e].voided) {
				BaseElvis.logger.info("Processing code " + pluArray[e].code);
				if (g_ws.rgh.getSzSeatItemCode().equals(pluArray[e].code)) {
					howMany++;
				}
			}

		}
		return howMany;
	}

	public int getHowManyVoucherDisc() {
		int howMany = 0;

		for (int e = 0; e < this.getItemLines(); e++) {
			if (!this.pluArray[e].voided) {
				BaseElvis.logger.info("Processing code " + pluArray[e].code);
				if (g_ws.rgh.getSzVoucherDiscount().equals(pluArray[e].code)) {
					howMany++;
				}
			}

		}

		return howMany;
	}

	public TenderRecord getTenderForChange() {
		TenderRecord tnd = new TenderRecord();
		for (int e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].bl_change_allowed == true) {
				tnd = tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}

	public TenderRecord getTenderForRounding() {
		TenderRecord tnd = new TenderRecord();
		for (int e = 0; e < tenderRecords.length; e++) {
			if (isRoundingTender(tenderRecords[e].tender_type)) {
				tnd = tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}

    public boolean isRoundingTender (String tndType) { 
                   
      if("ARROTONDAMENTO".equalsIgnoreCase(tndType) || 
      "ROUNDING_ABS".equalsIgnoreCase(tndType) ||
     "ROUNDING".equalsIgnoreCase(tndType))
        return true;
      else
      	return false;

    }

	public TenderRecord getTenderForReturnVoucher() {
		TenderRecord tnd = new TenderRecord();
		for (int e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].tender_type.equalsIgnoreCase("RETURN_VOUCHER")) {
				tnd = tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}

	public void voidUPBElectronicMeal() {
		voidChangeTenderEntryIfAny();

		int e = 0;
		// scan stops at the first empty slot
		for (e = 0; e < tenderArray.length && tenderArray[e] != null; e++) {

			SamMain.logger.fine("TndIdx[" + e + "].amt[" + tenderArray[e].amount + "].isChange["
					+ tenderArray[e].bIsChange + "].type[" + tenderArray[e].tender_type + "].voided["
					+ tenderArray[e].bVoided + "]");
			if (tenderArray[e].tender_type.equalsIgnoreCase("UPB_ELECT_MEAL_SERVICE") && tenderArray[e].bVoided == false) {
				SamMain.logger.fine("Voiding UPB tender Entry " + e );
				voidTenderEntry(e);
				// This reads tenderArray[e] after voidTenderEntry(e), so the id, type and amount
				// passed on are those of the entry just voided.
				waitPIMTenderProcessing(tenderArray[e].n0_id, tenderArray[e].tender_type,tenderArray[e].amount, true, g_ws);
				g_ws.UPBr.resetUsedVoucher();
			}
		}

		// A zero or negative sum of balance due and rounding total means the tenders now cover the
		// sale, so change and rounding entries are rebuilt; the previous change entry was already
		// voided at the start of this method.
		if (this.getBalanceDue() + this.getRoundTotal() <= 0) {
			TenderRecord chgTender = new TenderRecord();
			SamMain.logger.info("Calculated change balanceDue( " + this.getBalanceDue() + ") - roundTotal(" + this.getRoundTotal() + ") = "+ (this.getBalanceDue() + this.getRoundTotal()));
			chgTender = this.getTenderForChange();

			// Without a configured change tender, a cash record is built from fixed values so
			// change can still be logged.
			if (chgTender == null) {
				SamMain.logger.warning("Tender for Change is not defined!!! Try to add default data");
				chgTender = new TenderRecord();
				chgTender.n0_id = 1;
				chgTender.sz_default_descr = "Contanti";
				chgTender.n0_tender_type = 1;
				chgTender.n0_tender_id_to_log = 1;
				chgTender.tender_type = "CASH";
			}

			chgTender.bIsChange = true;

			if (this.getRoundTotal() != 0) {
				if (this.getBalanceDue() + this.getRoundTotal() <= 0) {
					TenderRecord roundTender = new TenderRecord();
					roundTender = getTenderForRounding();
					// Without a configured rounding tender, a record is built from fixed values so
					// the rounding total is still logged.
					if (roundTender == null) {
						roundTender = new TenderRecord();
						roundTender.n0_id = 99;
						roundTender.sz_default_descr = "Arrotondamento";
						roundTender.n0_tender_type = 999;
						roundTender.n0_tender_id_to_log = 99;
						roundTender.tender_type = "ARROTONDAMENTO";

					}
					// The rounding entry carries the whole rounding total and is added before the
					// change entry, so it takes the earlier slot in tenderArray.
					roundTender.amount = this.getRoundTotal();
					addTender(roundTender);
				}
			}
			chgTender.amount = this.getBalanceDue() + this.getRoundTotal();
			// Change is logged only when the amount falls below the rounding total. For example,
			// with balance due -150 and rounding total 20, the amount is -130, which is below 20,
			// so a change tender of -130 is added.
			if (chgTender.amount >= 0 + this.getRoundTotal()) {
				// No need for adding change tender
				SamMain.logger.fine("No need to log change, amount is " + chgTender.amount);
			} else {
				addTender(chgTender);
			}
		}

	}

	private void voidChangeTenderEntryIfAny() {
		int e = 0;
		// scan stops at the first empty slot
		for (e = 0; e < tenderArray.length && tenderArray[e] != null; e++) {

			SamMain.logger.fine("Tender[" + e + "].amount[" + tenderArray[e].amount + "].isChange["
					+ tenderArray[e].bIsChange + "].type[" + tenderArray[e].tender_type + "]");
			if (tenderArray[e].bIsChange == true && tenderArray[e].bVoided == false) {
				voidTenderEntry(e);
				SamMain.logger.fine("Voided change Entry at Index " + e + " amount " + tenderArray[e].amount);
				break;
			}

		}

	}

	/**
	 * Requires ind of at least 1, since the item before ind is read: the item at ind is linked
	 * when its code equals that earlier item's linked barcode and it is not voided.
	 */
	public boolean checkLinkedCode(int ind) {

		if (this.pluArray[ind] != null) {
			SamMain.logger.fine("Checking if there is linked code...");
			if (this.pluArray[ind-1].sz_linked_barcode == null || "".equals(this.pluArray[ind-1].sz_linked_barcode))
				return false;
			
			SamMain.logger.fine("linked code is [" + this.pluArray[ind-1].sz_linked_barcode + "]");
			if (this.pluArray[ind].voided)
				return false;
			
			SamMain.logger.fine("code[ind] is " + this.pluArray[ind].code + " linked code[ind-1] is " + this.pluArray[ind-1].sz_linked_barcode);
			if (this.pluArray[ind].code.equals(this.pluArray[ind-1].sz_linked_barcode)) {
				return true;
			}
		}
		SamMain.logger.fine("NO linked code!!!!");
		return false;
	}

	public boolean checkSurrogateItems() {
		for (int e = 0; e < this.itemLines; e++) {
			if (!this.pluArray[e].voided) {
				if (this.pluArray[e].itemType == 5) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean thereIsCourseItem() {
		for (int e = 0; e < this.itemLines; e++) {
			if (!this.pluArray[e].voided) {
				if (this.pluArray[e].itemType == 6) {
					return true;
				}
			}
		}

		return false;
	}
	
}
