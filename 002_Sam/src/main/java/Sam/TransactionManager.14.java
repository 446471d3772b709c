package Sam;

import Obtevan.Rdb_log;
import Obtevan.Rdb_log_authorization;
import Obtevan.Rdb_log_tender;
import Obtevan.Rdb_log_voucher;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;
import zenvifen.SendYB;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jwebsocket.ParmVal;
import cyvirel.RTFiscalDocument;
import peldeTra.TenderRecord;

public class TransactionManager implements Cloneable, MsgConstants {

	SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	ArrayList<Customer> customerArray = new ArrayList<Customer>();
	ArrayList<Plu> originalPluA = new ArrayList<Plu>();
	public Plu[] pluArray = new Plu[Parms.maxItem];
	public TenderRecord[] tenderArray = new TenderRecord[50];
	private Sam_2 g_ws;
	public int tenderCount = 0;
	private int roundTotal = 0;
	public ArrayList<NewReceiptLines> logreceipt = new ArrayList<NewReceiptLines>();
	private int itemLines = 0;
	public boolean bl_voucher = false;

	public int logVouchers(int sequence, String status, String sz_voucher_id, int voucherValue, String dt_start, String dt_end, int vLayout, Sam_2 ws) {
		int mySequence = sequence;
		// In training mode nothing is sent and the sequence is returned unchanged.
		if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
			SamMain.logger.warning("Voucher not logged in training mode");
			return mySequence;
		}

		SamMain.logger.info("LOG voucher(s):" + status);
		Rdb_log_voucher v = new Rdb_log_voucher();
		v.dt_time_stamp = "'" + ws.T_Manager.getStartOfTransaction() + ".0'";
		v.n0_operator_no = String.valueOf(ws.operator_id);
		v.n0_terminal_no = String.valueOf(ws.device_id.deviceid);
		v.n0_xact_no = String.valueOf(ws.T_Manager.getTransactionNumber());
		// The sequence is pre-incremented, so the voucher row uses sequence + 1 and the caller
		// receives that same number back.
		v.n0_sequence_no = String.valueOf(++mySequence);
		v.n0_unique_str_no = String.valueOf(ws.Store_id);
		v.dt_period_no = null;
		v.n0_lkup_data_set = String.valueOf(ws.operatorLogIn.getLogo());
		v.sz_voucher_id = quoteLiteral(sz_voucher_id);
		if (dt_start != null) {
			v.dt_valid_from = quoteLiteral(dt_start);
		} else {
			v.dt_valid_from = null;
		}

		if (dt_end != null) {
			v.dt_valid_to = quoteLiteral(dt_end);
		} else {
			v.dt_valid_to = null;
		}

		// Only the first customer is used; the customer number comes from its first loyalty entry.
		if (customerArray.size() > 0) {
			Customer c = customerArray.get(0);
			v.sz_customer_no = quoteLiteral(c.loyalty[0].sz_code);
			int contactId = BaseElvis.getEmailId(c.contacts);
			if (contactId != -1) {
				// An empty email contact is replaced with a fixed address string that, unlike
				// other fields, is not quoted.
				if (c.contacts[contactId].sz_contact.length() == 0) {
					v.sz_email = new String("noreply@shop.example");
				} else {
					v.sz_email = quoteLiteral(c.contacts[contactId].sz_contact);
				}
			}
		} else {
			v.sz_customer_no = null;
		}

		v.sz_status = quoteLiteral(status);
		v.n2_voucher_amount = String.valueOf(voucherValue);
		v.n0_voucher_layout_id = String.valueOf(vLayout);
		// bl_voucher is set only after a row is sent, never in training mode.
		SendYB.execute(20000, json.JsonUtil.obj2json(v), ws);
		bl_voucher = true;
		return mySequence;
	}

	public int log(JsonNode logInfo, Sam_2 ws) {
		Date date = new Date();
		String tmp = simpleDateformat.format(date);
		HashMap<String, Integer> tenderList = new HashMap<String, Integer>();
		int sequence = 1;
		int amount = 0;
		int countedCash = 0;
		int totalAmount = 0;
		String piuckUpDetails = "";
		try {
			// A fresh TransactionManager replaces ws.T_Manager before any row is built, so all
			// rows below use its transaction number.
			ws.T_Manager = new TransactionManager(ws);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
		}
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", logInfo);
		for (JsonNode n : jsonParms) {
			String value = n.getStringValue("value");
			String fieldId = n.getStringValue("dbField");
			Integer fieldAmt = null;

			if (value.equals("null"))
				continue;

			if (!n.getStringValue("hiddenVal").equalsIgnoreCase("null")) {
				int denom = Integer.parseInt(n.getStringValue("hiddenVal"));
				int intValue = Integer.parseInt(value);
				if (intValue > 0) {
					BaseElvis.logger.info("denom: " + denom);
					BaseElvis.logger.info("value: " + intValue);
					ws.setCashCnt(denom, intValue);
				}
				// A non-"null" hiddenVal marks a denomination row: the amount is denomination
				// times count, e.g. 500 x 3 = 1500. A plain row takes the value itself as the
				// amount.
				amount = (denom * Integer.parseInt(value));
			} else {
				amount = Integer.parseInt(value);
			}

			// Several input rows can target the same dbField; their amounts are summed into one
			// tender entry.
			fieldAmt = tenderList.get(fieldId);
			if (fieldAmt == null)
				tenderList.put(fieldId, amount);
			else
				tenderList.put(fieldId, amount + fieldAmt);
		}

		for (Map.Entry<String, Integer> entry : tenderList.entrySet()) {
			String tmp_tender_id = entry.getKey();
			// The tender id is the text after the last underscore of the field id. A field id with
			// no underscore is used whole.
			String[] tmp1 = tmp_tender_id.split("_");
			String tender_id = tmp1[tmp1.length - 1];
			TenderRecord tenderRec = ws.accountability.getTender(ws, tender_id);
			if (tenderRec == null) {
				MainElvis.logger.severe("ATTENTION! Tender " + tender_id + " not found inside tenders table!");
			}
			amount = entry.getValue();
			
			// Transaction type 4 skips zero-amount tenders before the sign flip, so no zero row is
			// logged and the sequence does not advance.
			if (ws.accountability.getXactType() == 4
				&& amount == 0 
				) {
				MainElvis.logger.fine("Skipped logging of Tender " + tender_id + " with amount 0");
				continue;
			}
			
			// Types 2, 4 and 14 log tender amounts as negatives. totalAmount and countedCash then
			// carry the negative value.
			if (ws.accountability.getXactType() == 2
				|| ws.accountability.getXactType() == 4
				|| ws.accountability.getXactType() == 14
				) {
				amount *= -1;
			}
			totalAmount += amount;

			Rdb_log_tender obteVanTender = new Rdb_log_tender();

			obteVanTender.DT_TIME_STAMP = "'" + tmp + "'";
			obteVanTender.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
			obteVanTender.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
			obteVanTender.N0_XACT_NO = String.valueOf(ws.T_Manager.getTransactionNumber());
			obteVanTender.N0_SEQUENCE_NO = String.valueOf(sequence);
			obteVanTender.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
			obteVanTender.DT_PERIOD_NO = "null";
			obteVanTender.N0_LKUP_DATA_SET = String.valueOf(ws.operatorLogIn.getLogo());
			// An unknown tender is still logged, with tender number 0 and quoted empty description
			// and type. Otherwise n0_tender_id_to_log wins over n0_id when it is non-zero.
			String idToLog = 
				tenderRec == null 
				? "0" 
				: (tenderRec.n0_tender_id_to_log != 0) 
					? String.valueOf(tenderRec.n0_tender_id_to_log)
					: String.valueOf(tenderRec.n0_id) 
				;
			obteVanTender.N0_TENDER_NO = String.valueOf(idToLog);
			obteVanTender.N2_AMOUNT = String.valueOf(amount);
			obteVanTender.SZ_DESCRIPTION = quoteLiteral(tenderRec == null ? "" : tenderRec.sz_default_descr);
			obteVanTender.SZ_TENDER_TYPE = quoteLiteral(tenderRec == null ? "" : tenderRec.tender_type);

			if (tenderRec != null && tenderRec.tender_type.equalsIgnoreCase("CASH")) {
				countedCash += amount;
			}
			SendYB.execute(20000, json.JsonUtil.obj2json(obteVanTender), ws);
			sequence++;
		}

		int tmpcash = ws.getCashInTheDrawer();
		SamMain.logger.info("CASH IN THE DRAWER: " + tmpcash + " Counted Cash: " + countedCash + " Actually: " + (tmpcash + countedCash));
		// The drawer total is adjusted by the signed counted cash, so types 2, 4 and 14 reduce it.
		tmpcash += countedCash;
		ws.setCashInTheDrawer(tmpcash);

		if (ws.deviceOptions.bl_print_accountability_rcpt &&
			 (ws.accountability.getXactType() == 4 
			  || ws.accountability.getXactType() == 2 
			  || ws.accountability.getXactType() == 1
			  || ws.accountability.getXactType() == 3
			  || ws.accountability.getXactType() == 14
			  || ws.accountability.getXactType() == 10
			    )) 
		{
			// print the accountability declaration
			new PrintDeclaration(ws, tenderList, ws.operator_id+" "+ws.operatorLogIn.theUser.fname+" "+ws.operatorLogIn.theUser.name,
					localizeDate(tmp,true,ws), ws.store.n0logstorenumber+" "+ws.store.szdescription, ws.accountability.getXactType());
			ws.T_Manager.logReceipt(false, ws);
			piuckUpDetails += "<br>";
			for (int i = 0; i < ws.T_Manager.logreceipt.size(); i++) {
				piuckUpDetails += ws.T_Manager.logreceipt.get(i) + "<br>";
			}
			MainElvis.logger.info("piuckUpDetails " + piuckUpDetails);
		}
		
		// Theoretical amounts are logged only for type 2 and exclude CASH. They are negated and
		// continue the same sequence numbering after the counted tenders.
		if (	ws.deviceOptions.bl_log_theoretic_amounts
			&&	ws.accountability.getXactType() == 2
		) {
			String period = Accountability.getStoreOpenPeriodNumber(ws.Store_id, ws);
			TheoreticAmounts[] ta = ws.accountability.getTheoretical(period, ws);
			if (ta != null) {
				for (int i = 0; i < ta.length; i++) {
					if ("CASH".equalsIgnoreCase(ta[i].sz_tender_type)) {
						continue;
					}
					Rdb_log_tender obteVanTender = new Rdb_log_tender();

					obteVanTender.DT_TIME_STAMP = "'" + tmp + "'";
					obteVanTender.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
					obteVanTender.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
					obteVanTender.N0_XACT_NO = String.valueOf(ws.T_Manager.getTransactionNumber());
					obteVanTender.N0_SEQUENCE_NO = String.valueOf(sequence);
					obteVanTender.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
					obteVanTender.DT_PERIOD_NO = "null";
					obteVanTender.N0_LKUP_DATA_SET = String.valueOf(ws.operatorLogIn.getLogo());
					obteVanTender.N0_TENDER_NO = String.valueOf(ta[i].n0_tender_no);
					obteVanTender.N2_AMOUNT = String.valueOf(ta[i].n0_teorico *-1);
					obteVanTender.SZ_DESCRIPTION = quoteLiteral(ta[i].sz_description);
					obteVanTender.SZ_TENDER_TYPE = quoteLiteral(ta[i].sz_tender_type);

					SendYB.execute(20000, json.JsonUtil.obj2json(obteVanTender), ws);
					sequence++;
				}
			}
		}
		
		// The end-of-transaction record takes the next free sequence number, after every tender
		// row.
		logEot(sequence, ws);

		Rdb_log obteVan = new Rdb_log();
		obteVan.DT_TIME_STAMP_ST = "'" + tmp + "'";
		obteVan.DT_TIME_STAMP_END = "'" + tmp + "'";
		obteVan.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		obteVan.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		obteVan.N0_XACT_NO = String.valueOf(ws.T_Manager.getTransactionNumber());
		obteVan.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
		obteVan.N0_TRANS_TYPE = String.valueOf(ws.accountability.getXactType());
		if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
			obteVan.BL_TRAINING = "1";
		}
		obteVan.N0_LKUP_DATA_SET = String.valueOf(ws.operatorLogIn.getLogo());
		obteVan.N0_LOGON_OPER_NO = String.valueOf(ws.operator_id);
		obteVan.N2_AMOUNT_PRICE = String.valueOf(totalAmount);
		obteVan.N0_TOT_SOLD_ITEM = "0";
		obteVan.BL_SUSPENDED = "0";

		MainElvis.logger.finest(">>>>>>>>>>> Log Header for accountability");
		SendYB.execute(20000, json.JsonUtil.obj2json(obteVan), ws);

		// The receipt lines filled for the declaration printout are dropped once the header is
		// sent.
		ws.T_Manager.logreceipt.clear();

		// Type 2 returns -1; every other type returns 0.
		if (ws.accountability.getXactType() == 2) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Wraps the value in single quotes and doubles any embedded quote, so O'Brien becomes
	 * 'O''Brien'. A null input yields the quoted text 'null', not an SQL NULL.
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Each row gets a consecutive sequence starting at the given value. The return value is the
	 * next free number, or the input unchanged for an empty list.
	 */
	private int logAuthorizations(List<Rdb_log_authorization> array, int sequence, Sam_2 ws) {
		for (Rdb_log_authorization row : array) {
			row.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
			row.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
			row.N0_XACT_NO = String.valueOf(getTransactionNumber());
			row.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
			row.DT_PERIOD_NO = null;
			row.N0_SEQUENCE_NO = String.valueOf(sequence);
			SendYB.execute(20000, json.JsonUtil.obj2json(row), ws);
			sequence++;
		}
		return sequence;
	}

	/**
	 * Sign-on and sign-off each log an end-of-transaction at sequence 1, then a header of type 7
	 * or 8 respectively.
	 */
	public void logSignOn(Sam_2 ws) {
		logEot(1, ws);
		logHeader(7, false, null, false, ws);
	}

	public void logSignOff(Sam_2 ws) {
		logEot(1, ws);
		logHeader(8, false, null, false, ws);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// resend the original items to the transaction
	// /////////////////////////////////////////////////////////////////////////////
	public void reSendTransactionWithItemPaid(Sam_2 ws) throws RemoteException {
		int itemInd = 0;

		// RESTITUISCO GLI ARTICOLI AL TRANSAZIONE
		for (Plu p : originalPluA) {
			if (p.voided) {
				continue;
			}
			// Items with bit 0x80 set in itemType are not resold, but they are still unchecked.
			// itemInd keeps its value from the previous resold item.
			if ((p.itemType & 0x80) != 128) {
				itemInd = ws.sellItem.execute(p.code, 1, false, false, false, false, ws);

				if (p.n0Kitchen == 100) {
					// sellItem appends a line, so the last line index is itemLines - 1. That new
					// line takes the original kitchen code and variant text.
					ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].itemType = 6;
				}

				ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].n0Kitchen = p.n0Kitchen;
				ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szVariantText = p.szVariantText;

				if (p.qty != 1) {
					// Items are sold with quantity 1 first; any other quantity is applied
					// afterwards.
					updateItemQty(itemInd, p.qty, ws);
				}
			}
			p.blChecked = false;

			if (itemInd > 0) {
				String szVariant = ws.rgh.checkIfVariantExists(itemInd);
				// A single space means no variant exists for the line.
				if (!szVariant.equalsIgnoreCase(" ")) {
					JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
							new ParmVal("Id", itemInd), 
							new ParmVal("Applied", true));
					ws.jsonFactory.sendJson("GUI", "CMD_VARIANT_APPLIED", parm, null, null, 0, ws);
				}
			}

		}
		// The original items are consumed once they have been resent.
		originalPluA.clear();

	}

	void printTenderWithRtFormat(Receipt receipt, RTFiscalDocument srtFiscalDocument, long vatAmt, Sam_2 ws) {
		// A positive net total prints the cash, electronic, unpaid, change and paid lines.
		// Otherwise only change and paid are printed.
		if (ws.T_Manager.getNetTotal() > 0)

		{
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalCashAmount(), "Pagamento contante ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalEPayAmount(), "Pagamento Elettronico ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalNoPayAmount(), "Non riscosso ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getChangeAmount(), "Resto ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalPaidAmount(), "Importo Pagato ", vatAmt, ws);

		} else {
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getChangeAmount(), "Resto ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalPaidAmount(), "Importo Pagato ", vatAmt, ws);

		}
	}

	public void debuggerTenderArray() {

		if (tenderArray == null || tenderCount == 0)
			return;
		for (int i = 0; i < tenderCount; i++)
			MainElvis.logger.info("Tender ind[" + i + "] ID[" + tenderArray[i].n0_id + "] Descr[" + tenderArray[i].sz_default_descr + "] Amount["
					+ tenderArray[i].amount + "]");
		return;
	}

	/**
	 * The rounding tender query has logo, company and store placeholders filled in. The first
	 * returned tender takes roundTotal as its amount.
	 */
	private void insertRoundPayment() {
		String sql = TenderRecord.queryTenderRounding;
		sql = sql.replaceFirst(":<logo>", String.valueOf(g_ws.operatorLogIn.getLogo()));
		sql = sql.replaceFirst(":<company>", String.valueOf(g_ws.operatorLogIn.getCompany()));
		sql = sql.replaceFirst(":<store>", String.valueOf(g_ws.operatorLogIn.getStore()));
		String q_result = SendYB.execute(1003, sql, g_ws);
		// A result shorter than 10 characters is treated as a failed query.
		if (BaseElvis.isQueryResultOk(q_result) && q_result.length() >= 10) {
			MainElvis.logger.info("RESULT : " + q_result);
			TenderRecord[] tndRec = (TenderRecord[]) BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
			if (tndRec == null) {
				g_ws.errorManager.exec("SAM", "0009", g_ws);
				return;
			}
			tndRec[0].amount = roundTotal;
			addTender(tndRec[0]);
		} else {
			g_ws.errorManager.exec("SAM", "0014", g_ws);
		}
	}



	/**
	 * The method scans only active lines, ignoring voided ones. Item type 12 marks a trigger
	 * voucher.
	 */
	public boolean triggerVoucherPresent() {
		for (int e = 0; e < itemLines; e++) {
			if (pluArray[e].voided == false) {
				if (pluArray[e].itemType == 12) {
					BaseElvis.logger.fine("TRIGGER Voucher present!!!");
					return true;
				}
			}
		}
		BaseElvis.logger.fine("NO TRIGGER Voucher present");
		return false;
	}

	/**
	 * Item type 4 marks a refund voucher.
	 */
	public boolean refundVoucherPresent() {
		for (int e = 0; e < itemLines; e++) {
			if (pluArray[e].voided == false) {
				if (pluArray[e].itemType == 4) {
					BaseElvis.logger.fine("REFUND Voucher present!!!");
					return true;
				}
			}
		}
		BaseElvis.logger.fine("NO REFUND Voucher present");
		return false;
	}
}
