package Sam;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import bratevex.CyviRelDBException;
import bratevex.CyviRelNotInitializedException;

import zalsara.CyviRelResponseSignature;

import cyvirel.RTConstantsAndEnums;
import cyvirel.RTFiscalDocumentComment;
import cyvirel.RTFiscalDocumentHeader;
import cyvirel.RTFiscalDocumentPayment;
import peldeTra.ActionPvar;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

/**
 * <p>Title: TransactionManager</p>
 * <p>Description: Base Class responsible to Manage POS activity</p>
 */
public class TransactionManager implements Cloneable, MsgConstants {

	ArrayList<Customer> customerArray = new ArrayList<Customer>();

	public Plu[] pluArray = new Plu[Parms.maxItem];

	public TenderRecord[] tenderArray = new TenderRecord[50];

	private Sam_2 g_ws;

	private CyviRelResponseSignature srtResponse = null; // Risposta di CYVIREL

	private String szStartOfTransaction;

	public int tenderCount = 0;

	public Receipt receipt = new Receipt();

	int tempBookedPoints = 0;

	int tempWithdrawalPoints = 0;

	int tempDirectPoint = 0;

	int ptsConvertedInMoney = 0;

	int campaignIdToLog = 0;

	int initiativeIdToLog = 0;

	/**
	 * Map of VatTable structures keyed by VAT rate
	 */
	public HashMap<String,VatTable> vatTable = new HashMap<String,VatTable>();

	private int logCustomerDetails(int sequence, Sam_2 ws) {
		int localSeq = sequence;

		int tmpcampaign = campaignIdToLog;
		int tmpinitiative = initiativeIdToLog;
		for (int i = 0; i < customerArray.size(); i++) {
			Customer cust = customerArray.get(i);

			// Customers without loyalty get a single CUSTOMER entry and no counter or promovar
			// updates.
			if (cust.loyalty == null) {

					logCustAccount(cust, "", "", "CUSTOMER", 0,"", localSeq++, ws);

			} else {

				// Base counters (visits, balance, discount) are logged with campaign and
				// initiative zero; the saved ids are restored right after.
				campaignIdToLog = 0;
				initiativeIdToLog = 0;

				logCustAccount(cust, "PLUS", "COUNTERS", "visits", 1,"", localSeq++, ws);
				logCustAccount(cust, "PLUS", "COUNTERS", "balance", getNetTotal(),"", localSeq++, ws);

				// A refund discount on items is logged as a decrease; otherwise the customer
				// discount from the receipt details is logged as an increase.
				if( getDiscRefundItem() != 0)
				{
					logCustAccount(cust, "MINUS", "COUNTERS", "discount", getDiscRefundItem(),"", localSeq++, ws);
				}
				else
				{
					logCustAccount(cust, "PLUS", "COUNTERS", "discount", ws.receiptDetails.getCustomerDiscount(),"", localSeq++, ws);

				}

				campaignIdToLog = tmpcampaign;
				initiativeIdToLog = tmpinitiative;

				setCampaignIdToLog(tmpcampaign);
				setInitiativeIdToLog(tmpinitiative);

				if( tempBookedPoints != 0)
				{
					logCustAccount(cust, "PLUS", "COUNTERS", "points_booked", tempBookedPoints,"", localSeq++, ws);
				}

				if( tempWithdrawalPoints != 0)
				{
					// Withdrawn points move from booked to spent, so the same amount is logged on
					// both counters.
					logCustAccount(cust, "MINUS", "COUNTERS", "points_booked", tempWithdrawalPoints,"", localSeq++, ws);
					logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", tempWithdrawalPoints,"", localSeq++, ws);
				}

				if( tempDirectPoint != 0)
				{
					logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", tempDirectPoint,"", localSeq++, ws);
				}

				MainElvis.logger.info("Check if points have been converted in Money. Converted: " + ptsConvertedInMoney);

				// Converted points are tagged with the first counter flagged for payments; if none
				// is flagged, the ids left from the restore above are used.
				if( ptsConvertedInMoney != 0)
				{
					for(int e = 0; e < cust.counters.length; e++)
					{
						if(cust.counters[e].useforpayments)
						{
							campaignIdToLog = cust.counters[e].n0_campaign_id;
							initiativeIdToLog = cust.counters[e].n0_initiative_id;
							MainElvis.logger.info("Converted points belong to Campaign: " + campaignIdToLog + " Initiative: " + initiativeIdToLog);
							break;
						}
					}
					logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", ptsConvertedInMoney,"", localSeq++, ws);
				}

				int points = getTotalPoints();
				if (points != 0) {
					// The returned sequence must be kept, since the points logger consumes one
					// sequence number per campaign and initiative with points.
					localSeq = logCustAccountPoints(cust, localSeq, ws);
				}

				// Check for customer missing promovars and update them
				ws.pim.hp.setLocalLogSeq(localSeq);
				cust = ws.pim.hp.checkForMissingPromovar(cust);
				localSeq = ws.pim.hp.getLocalLogSeq();
				// Promovar Counters management
				if (cust.promovars != null)
					localSeq = updatePromovarCounters(cust, localSeq);

			}
		}
		// Returns the next unused sequence number so later log entries continue the numbering.
		return localSeq;
	}

	/**
	 * @param cust: Customer object
	 * @param sequence: Current local loyalty log event sequence
	 * @return Updated local seq id for loyalty log
	 */
	private int updatePromovarCounters(Customer cust, int sequence) {
		ActionPvar actionPvar = new ActionPvar();
		String szCounterType = null;
		int promoId = 0;
		int localSeq = sequence;
		int tmpcampaignId = 0;
		int tmpintiativeId = 0;
		boolean bLogPromovar = true;

		for (int e = 0; e < cust.promovars.length; e++) { // Iterate over PROMOVAR store synched list

			MainElvis.logger.info("Processing Promovar entry: " + cust.promovars[e].sz_variable);
			/*****************************************************************
			 * Get counter type from action_limits and pid by promovar name****
			 *****************************************************************/
			actionPvar = getCounterTypeAndPid(cust.promovars[e].sz_variable);
			// A failed lookup skips this promovar and leaves the sequence unchanged.
			if (actionPvar == null) {
				MainElvis.logger.warning("Falied query on promodef.Action_limits: do not process "+cust.promovars[e].sz_variable);
			} else {
				szCounterType = actionPvar.promovar_descr;
				promoId = actionPvar.action_id;
				int counterValue = 0;
				bLogPromovar = true;

				// The current campaign and initiative are saved and restored around each promovar
				// so the entry is logged under the action's own ids.
				tmpcampaignId = campaignIdToLog;
				tmpintiativeId =initiativeIdToLog;

				campaignIdToLog = actionPvar.campaign_id;
				initiativeIdToLog = actionPvar.initiative_id;

				// Transactional and cumulative types log the net total or a count of 1 per
				// transaction; reward types ask for what the PID granted in this sale. Unknown
				// types are skipped without using a sequence number.
				switch (szCounterType) {
				// ------------------- Transactional ----------------
				case "AMT_TRANSACTION":
					counterValue = getNetTotal();
					break;
				case "QTY_TRANSACTION":
					counterValue = 1;
					break;
				// --------------------- Rewards & Cumulative ---------------------
				case "AMT_RWD":
					counterValue = g_ws.pim.hp.getRewardValueForPid(promoId, false);
					break;
				case "AMT_CUMULATIVE":
					counterValue = getNetTotal();
					break;
				case "QTY_RWD":
					counterValue = g_ws.pim.hp.getItemsRewardedForPid(promoId);
					break;
				case "QTY_CUMULATIVE":
					counterValue = 1;
					break;
				default:
					MainElvis.logger.warning("Invalid Promovar COUNTER TYPE: " + szCounterType);
					bLogPromovar = false;
					break;
				}

				if( bLogPromovar)
				{
					// Log customer Promovar update
					logCustAccount(cust, "PLUS", "PROMOVARS", cust.promovars[e].sz_variable, counterValue,promoId+"", localSeq++, g_ws);
				}
				campaignIdToLog = tmpcampaignId;
				initiativeIdToLog = tmpintiativeId;

			}
		}
		return localSeq;
	}


	/**
	 * @param pvar: promovar plain name
	 * @return actionPvar object, containing PVAR type, and PID
	 */
	private ActionPvar getCounterTypeAndPid(String pvar) {
		// Escape quotes so the name cannot break out of the SQL literal
		String safePvar = pvar == null ? null : pvar.replace("'", "''");
		String szQuery = "SELECT n0_action_id as action_id, sz_counter_type as promovar_descr"
				+", a.n0_campaign_id as campaign_id, a.n0_initiative_id as initiative_id FROM promodef.action_limits al " + 
				"INNER JOIN promodef.action as a ON a.n0_id = al.n0_action_id " +
				"WHERE sz_promovar_descr ILIKE '" + safePvar+"%'" +
				" AND a.n0_store_id = " + g_ws.Store_id;
		String q_result = SendYB.execute(1003, szQuery, g_ws);
		MainElvis.logger.info("Promo Limits Counter and Type Result: " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			ActionPvar[] actLim = BaseElvis.gson.fromJson(q_result, ActionPvar[].class);

			// An empty JSON array parses to a zero-length array, not null, and indexing it would
			// throw.
			if (actLim == null)
				return null;
			else
				return actLim[0];
		}
		return null;
	}

	/**
	 * @param cust :Customer object
	 * @param seq : progressive local event id
	 * @param ws :Sam_2 object
	 * @return progressive local event id
	 */
	private int logCustAccountPoints(Customer cust, int seq, Sam_2 ws) {

		int localSeq = seq;
		SamMain.logger.info("");

		//gather all points gained for each activated pid
		Set<String> kset = ws.pim.hp.pointsByAction.keySet();
		for (String k : kset) {
			int ptsEarned = 0;
			Set<PluDiscount> p = ws.pim.hp.pointsByAction.get(k);
			for (PluDiscount pdisc : p) {
				// Do not consider vouchers and extra points (cashback)
				if ((pdisc.n0_voucher_id == 0) && (pdisc.n0_promo_id != -2)) {
					// Check if current reward rule is Points
					int rwdType = ws.pim.hp.getRewardType(pdisc.n0_promo_id + "");
					try {
						// szIdx is 1-based; a non-numeric value throws and that discount is
						// skipped after logging.
						int idx = Integer.parseInt(pdisc.szIdx) - 1;
						if (idx >= 0) {
							if ((rwdType == 311) && (!ws.T_Manager.pluArray[idx].voided)) {
								ptsEarned += pdisc.n0_points; // sum points for that PID
							}
						}
					} catch (Exception e) {
						BaseElvis.logger.logException(e);
					}
				}
			}

			// If points are gained, log update on counters
			if (ptsEarned != 0) {
				// Keys of pointsByAction are expected as "campaign,initiative"; a key without a
				// comma or with non-numbers throws here.
				String[] tmp = k.split(",");
				campaignIdToLog = Integer.parseInt(tmp[0]);
				initiativeIdToLog = Integer.parseInt(tmp[1]);
				// campaignIdToLog and initiativeIdToLog are left set to the last logged pair when
				// this returns.
				logCustAccount(cust, "PLUS", "COUNTERS", "points", ptsEarned,"", localSeq++, ws);
			}
		}
		return localSeq;
	}

	public boolean atleastOneItemToKitchen() {
		int lines = getItemLines();
		for (int i = 0; i < lines; i++)
			if (!pluArray[i].voided) if (pluArray[i].n0Kitchen > 0) return true;
		return false;
	}


	/**
	 * @return Vat Items Descriptions: 1-rate, Cod. Fiscale, Cod. Lotteria, ZNr. and FR Token
	 */
	private ArrayList<RTFiscalDocumentComment> addVatDetails() {
		ArrayList<RTFiscalDocumentComment> vatItems = new ArrayList<RTFiscalDocumentComment>();

		Set<String> vatKeys = vatTable.keySet();
		String lotteryCode = g_ws.nsf.getLotteryCode();
		String cf_iva = g_ws.nsf.getScontrinoParlanteData();

		// HashMap order is unspecified, so VAT lines may print in any order.
		Iterator<String> vIterator = vatKeys.iterator();
		while (vIterator.hasNext()) {
			String szVatRate = vIterator.next();
			VatTable v = vatTable.get(szVatRate);
			RTFiscalDocumentComment vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription(v.taxIdentifier + ": " + v.taxDescription);
			vatItems.add(vatItem);
		}

		if (cf_iva != null) {
			RTFiscalDocumentComment vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("Codice Fiscale: " + cf_iva);
			vatItems.add(vatItem);
		}

		if (lotteryCode != null) {
			RTFiscalDocumentComment vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("Codice Lotteria: " + lotteryCode);
			vatItems.add(vatItem);
		}

		// Document number, serial, ECR and signature lines are added only once an RT server
		// response exists.
		if (srtResponse != null) {
			RTFiscalDocumentComment vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription(szStartOfTransaction + " DOC. " + srtResponse.getzNumber() + ":" + srtResponse.getDocNumber());
			vatItems.add(vatItem);

			vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("                 " + srtResponse.getSrtSerialID());
			vatItems.add(vatItem);

			try {
				vatItem = new RTFiscalDocumentComment();
				vatItem.setDescription("            ECR: " + SamMain.srt.getECR());
				vatItems.add(vatItem);
			} catch (CyviRelNotInitializedException | CyviRelDBException e) {
				MainElvis.logger.warning("Error getting ECR ID");
			}

			vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("------------ FIRMA ELETTRONICA -------------");
			vatItems.add(vatItem);

			vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription(srtResponse.getTokenSignature());
			vatItems.add(vatItem);

			vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("--------------------------------------------");
			vatItems.add(vatItem);
		}
		return vatItems;

	}

	private ArrayList<RTFiscalDocumentPayment> addPaymentTotalsToSRTDocument(RTFiscalDocumentHeader header, ArrayList<RTFiscalDocumentComment> preCommentsList, ArrayList<RTFiscalDocumentComment> postCommentsList) {
		ArrayList<RTFiscalDocumentPayment> paymentItems = new ArrayList<RTFiscalDocumentPayment>();

		int totalByCash = 0;
		int totalByEPay = 0;
		int totalByNoPay = 0;
		int totalChange = 0;
		int totalPaid = 0;
		// loop on tenders
		for (int i = 0; i < tenderCount && tenderArray[i] != null; i++) {
			if (!tenderArray[i].bVoided) {
				// Change entries are not emitted as payment items; they only feed the header
				// change amount and the printed Resto line.
				if (tenderArray[i].bIsChange) totalChange -= tenderArray[i].amount;
				else {
					RTFiscalDocumentPayment paymentItem = new RTFiscalDocumentPayment();

					paymentItem.setVoidEntryId(0);
					paymentItem.setVoidLastItem(false);
					paymentItem.setAmount(tenderArray[i].amount);
					if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
						paymentItem.setDescription(String.format("%-30.30s       %s", tenderArray[i].tender_type, g_ws.formatCurrency.getFormatted(tenderArray[i].amount)));
					} else {
						paymentItem.setDescription(tenderArray[i].tender_type);
					}

					switch (tenderArray[i].tender_type) {
					case "CASH":
					case "MANEFT":
					case "FINANCIAL":
					case "CENTAX":
					case "FINANZIAMENTO":
					case "RETURN_VOUCHER":
					case "INSTALLMENT":
					case "CREDIT":
					case "PARTNERCARD":
					case "GIFTCARD":
					case "INTERNAL":
					case "CHEQUE":
					case "INDUSTRYVOUCHER":
					case "SPECIALCARD":
					case "BITCOIN":
					case "CASHMANAGEMENT":
						totalByCash += tenderArray[i].amount;
						paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Cash);
						break;
					case "SEQR":
					case "BONIFICO":
					case "BANCOMAT88":
					case "CCARD":
					case "CCARD88":
					case "CONAD_CARD88":
					case "CASHMOBILE":
					case "CONAD_GIFT_CARD":
					case "CONAD_CARD_STANDARD":
						totalByEPay+= tenderArray[i].amount;
						paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Electronic);
						break;

					case "NOTPAID":
						totalByNoPay+=tenderArray[i].amount;
						paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.TicketRest);
						// NOTPAID quantity is the ticket count scaled by 1000 because the quantity
						// field carries three implied decimals; 3 tickets are sent as 3000.
						paymentItem.setQuantity(1000 * tenderArray[i].numOfTickets);  // quantity has 3 decimal digits
						break;
					// Unknown tender types are counted as cash so the header totals still cover
					// every non-voided tender.
					default:
						totalByCash += tenderArray[i].amount;
						paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Cash);

						// debug
						Sam_2.logger.info(".#Default tender = "+tenderArray[i].tender_type);
						break;
					}
					paymentItems.add(paymentItem);
				}

			}
		}

		// Change is accumulated as a negative sum, so subtracting it adds the change back: cash
		// 2000, change entry 500 gives totalChange -500 and totalPaid 2500.
		totalPaid = totalByCash + totalByEPay + totalByNoPay - totalChange;

		if (preCommentsList != null) {
			// Pre-payment comments show the grand total and the VAT part, which is cast to int.
			addPrePaymentComments("------------------------------------------------", preCommentsList);
			addPrePaymentComments("TOTALE COMPLESSIVO      " + g_ws.formatCurrency.getFormatted(totalPaid), preCommentsList);
			addPrePaymentComments("DI CUI IVA              " + g_ws.formatCurrency.getFormatted((int) getVatTotalAmount()), preCommentsList);
		}

		header.setTotalEPayAmount(totalByEPay);
		header.setTotalCashAmount(totalByCash);
		header.setTotalNoPayAmount(totalByNoPay);
		header.setChangeAmount(totalChange);
		header.setTotalPaidAmount(totalPaid);

		if (postCommentsList != null) {
			// Each payment category with a zero total still gets an explicit 0,00 line.
			if(totalByCash == 0) 	{
				addPostPaymentComments("Pagamento Contante      0,00", postCommentsList);
				Sam_2.logger.info(".#totalByCash is zero = "+header.getTotalCashAmount()+", totalByEPay="+header.getTotalEPayAmount());
			}
			if(totalByEPay == 0) 	{
				addPostPaymentComments("Pagamento Elettronico   0,00", postCommentsList);
				Sam_2.logger.info(".#totalByEPay is zero = "+header.getTotalEPayAmount()+", totalByCash="+header.getTotalCashAmount()) ;
			}
			if(totalByNoPay == 0) 	{
				addPostPaymentComments("Non Riscosso            0,00", postCommentsList);
			}
			addPostPaymentComments("Resto                   " + g_ws.formatCurrency.getFormatted(totalChange), postCommentsList);
			addPostPaymentComments("Importo pagato          " + g_ws.formatCurrency.getFormatted(totalPaid), postCommentsList);
		}else
		{
			Sam_2.logger.info(".#postCommentsList is null");
			Sam_2.logger.info(".#totalByCash = "+header.getTotalCashAmount()+", totalByEPay="+header.getTotalEPayAmount()) ;
		}
		return paymentItems;
	}

	/**
	 * Sets the entered tax code (CF or VAT number) on the receipt, if any
	 */
	public void printScontrinoParlanteInfo() {
		String cf_iva = g_ws.nsf.getScontrinoParlanteData();
		if (cf_iva != null) {
			// The code is set as personal when it is a fiscal code and as business when it is a
			// VAT number.
			if (g_ws.nsf.isCF()) receipt.setPersonalTaxCode(cf_iva, g_ws);
			if (g_ws.nsf.isPIVA()) receipt.setBusinessTaxCode(cf_iva, g_ws);

		}
	}

	/**
	 * Sets the entered lottery code on the receipt, if any
	 */
	public void printLotteryCode() {
		String lotteryCode = g_ws.nsf.getLotteryCode();
		if (lotteryCode != null) {
			receipt.setPersonalLotteryCode(lotteryCode, g_ws);
		}
	}
}
