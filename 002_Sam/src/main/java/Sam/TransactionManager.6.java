package Sam;
import argo.jdom.JsonObjectNodeBuilder;

import catalina.Catalina;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.text.SimpleDateFormat;
import java.util.Date;

import jwebsocket.ParmVal;

public class TransactionManager implements Cloneable, MsgConstants {

	Date date = new Date();
	SimpleDateFormat simpleDateformat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public Plu pluArray[] = new Plu[Parms.maxItem];

	private Sam_2 g_ws;

	private String szStartOfTransaction;

	public Date dtStartOfTransaction;

	private boolean transInProgress = false;

	private int itemCount = 0;
	private int comboItemCount = 0;
	private int refundVoucherCount = 0;
	private int xact_type = 0;

	private int manualDiscPerc;
	private int manualDiscAmt;

	ReasonCodeRecords[] rCodes;

	private boolean isTotalManualDiscount = false;

	private int celiacAmount = 0;

	private int maxTicketAmount = 0;

	private int maxPercTicketAmount = 0;

	private int runningTotal = 0;
	private int balanceDue = 0;
	private int itemLines = 0;

	public void injectManualTotPromo(String reason, String descr, String rwdType, String rwd, Sam_2 ws) {

		if (descr == null || descr.length() < 2) {
			switch (rwdType) {
			case "309": // by percentage
				descr = ws.lh.getMsg(51768, 0); // Percentage
				break;
			case "310": // by amount
				descr = ws.lh.getMsg(51769, 0); // Amount
				break;
			case "329": // by percentage, rounded up
				descr = ws.lh.getMsg(51768, 0); // Percentage
				break;
			case "339": // by percentage, rounded down
				descr = ws.lh.getMsg(51768, 0); // Percentage
				break;
			}
		}
		// With no start date the promo is injected before any item is sold; the start date set
		// here then becomes the transaction start, and no total is sent to the PIM.
		boolean isBeforeTransaction = dtStartOfTransaction == null;
		// A start date that already exists is kept, so the one hour window runs from the first
		// item, not from now.
		dtStartOfTransaction = dtStartOfTransaction == null ? new Date() : dtStartOfTransaction;
		// the injected promo is valid for one hour
		Date endDate = new Date(dtStartOfTransaction.getTime() + 3600000L);
		String dtStartOfPromo = simpleDateformat.format(dtStartOfTransaction);
		String dtEndOfPromo = simpleDateformat.format(endDate);

		String szHostId = reason + "-"
				+ ws.T_Manager.getTransactionNumber() + "-MANINJ";
		int myStore = ((ws.LookupStore_id != 0) ? ws.LookupStore_id : ws.Store_id);
		// The new id is the current maximum plus 20000, or 20001 on an empty table, so it stays
		// well above ids taken by earlier rows.
		String szQuery = "INSERT INTO promodef.action VALUES("
				+ "(SELECT coalesce(MAX(N0_ID) + 10000, 10001) + 10000 FROM promodef.action), "
				+ ws.Company_id + ", " + ws.Logo_id + ", "
				+ myStore + ", NULL, 0, 0, '"
				+ String.valueOf(descr).replace("'", "''") + "', " // name
				+ "1500, 0, '"
				+ szHostId + "', null, "
				+ "null, true, "
				+ rwdType + ", " + rwd
				+ ", 'TERM_ID', '"
				+ ws.device_id.deviceid
				+ "'," + "'TOTAL', " + "'EMPTY', " +
				"'TRG_XACT_AMT', " + "'>=', " + "100, " +
				"100000, "
				+ "0, "
				+ "'ALL', "
				+ "'EMPTY', "
				+ "NULL, NULL, " + "'apply_promo_on_total', " + "'"
				+ dtStartOfPromo + "', " + "'" + dtEndOfPromo
				+ "', false, " + "true, " + "NULL, " + "'"
				+ String.valueOf(ws.operatorName).replace("'", "''") + "', "
				+ "'" +
				ws.T_Manager.getTransactionNumber() + "', "
				+ "100, "
				+ "now(), "
				+ "now(), " + "NULL, " + "'SAM', " + "NULL);";
		// This removes TERM_ID promos from other transactions in the same store, so only the
		// current transaction's manual total discount stays active; a repeat call within one
		// transaction is not removed here.
		String deleteOld = "DELETE FROM promodef.action WHERE sz_trigger_code_type = 'TERM_ID' AND sz_updated_by <> '" + 
							ws.T_Manager.getTransactionNumber() + "'"   + 
							" AND n0_store_id = " + myStore;  

		SamMain.logger.info("Delete old manual promo: " + deleteOld);
		String q_result = SendYB.execute(1001, deleteOld, ws);

		SamMain.logger.info("Injecting promo: " + szQuery);
		q_result = SendYB.execute(1001, szQuery, ws);
		MainElvis.logger.info("Executed query with result-> "
				+ q_result);
		if (!BaseElvis
				.isQueryResultOk(q_result)) {
			MainElvis.logger.severe("SQL Error occurred while inserting temporary promo! Attempting update....");
			szQuery = "UPDATE promodef.action SET n0_reward_value = " + rwd + 
					" WHERE sz_updated_by = '" + ws.T_Manager.getTransactionNumber() + "'" +
					" AND sz_trigger_code_type = 'TERM_ID' AND n0_reward_id = " + rwdType;
			q_result = SendYB.execute(1001, szQuery, ws);
			MainElvis.logger.info("Executed UPDATE query with result-> "
					+ q_result);
			if (!BaseElvis.isQueryResultOk(q_result)) {
				// If both the insert and the update fail, the balance is not resent and
				// isTotalManualDiscount stays as it was.
				return;
			}
		}

		// Send the new balance due!
		if (!isBeforeTransaction) {
			ws.pim.hp.sendSyncTotalToPim(ws.T_Manager
					.getBalanceDue());
		}

		isTotalManualDiscount = true;
	}

	int getLastPromoId(String hostid, Sam_2 ws) {
		// The match is a substring match with ORDER BY n0_id DESC, so when several host ids
		// contain this value the newest row wins.
		String szQuery = "SELECT * FROM promodef.action WHERE sz_host_id ilike '%"
				+ String.valueOf(hostid).replace("'", "''") + "%' ORDER BY n0_id DESC LIMIT 1";
		String q_result = SendYB.execute(1003, szQuery, ws);
		if (!BaseElvis.isQueryResultOk(q_result)
				|| (q_result.length() < 10)) {
			Sam_2.logger.info("Error executing query:" + szQuery);
		}

		// A failed query still falls through to this check, and 0 is returned when nothing parses
		// to a record.
		if (!q_result.contains("NO RECORD FOUND")) {
			ElvisPromoRecord[] elvisPromoRecord = BaseElvis.gson
					.fromJson(
							q_result,
							ElvisPromoRecord[].class);
			if (elvisPromoRecord != null) {
				if (elvisPromoRecord.length > 0) {
					return elvisPromoRecord[0].n0_id;
				}
			}
		}
		return 0;
	}

	public void deleteSalesBridgeLocalPromo(String hostid, Sam_2 ws) {
		int index = getLastPromoId(hostid, ws);

		// 0 means no matching promo was found, so nothing is deleted.
		if (index == 0) {
			return;
		}

		String szQuery = "DELETE FROM promodef.action WHERE n0_id = " + index;

		String q_result = SendYB.execute(1001, szQuery, ws);
		if (!BaseElvis.isQueryResultOk(q_result)
				|| (q_result.length() < 10)) {
			Sam_2.logger.info("Error executing query:" + szQuery);
		}
	}

	private boolean discountOverLimit(int discType, String szRwdType, int newManDisc) {
		// Throws NumberFormatException for a reward type that is not a number.
		int rwdType = Integer.parseInt(szRwdType);
		
		SamMain.logger.info("Checking discount limit type " + 
							(discType == 0 ? "on Item" : "on Total") +
							" rwtype " + szRwdType + 
							" disc " + newManDisc + 
							" max item Perc. " + Parms.maxItemPercentageManDiscount + 
							" max item allow. " + Parms.maxItemAllowanceManDiscount +  
							" max Tot Perc. " + Parms.maxTotalPercentageManDiscount + 
							" max Tot allow. " + Parms.maxTotalAllowanceManDiscount); 
		
		boolean isOverLimit = false;
		// Only types 1, 309 and 310 are limited; any other type is never over the limit. A limit
		// of 0 or less turns the check off.
		switch (rwdType) {
		case 1:
		case 309:
			if (discType == 0) {
				isOverLimit = Parms.maxItemPercentageManDiscount > 0 &&
							newManDisc > Parms.maxItemPercentageManDiscount;
			} else { 
				isOverLimit = Parms.maxTotalPercentageManDiscount > 0 &&
							newManDisc > Parms.maxTotalPercentageManDiscount; 
			}
			break;
		case 310:
			if (discType == 0) {
				isOverLimit = Parms.maxItemAllowanceManDiscount > 0 &&
							newManDisc > Parms.maxItemAllowanceManDiscount;
			} else {
				isOverLimit = Parms.maxTotalAllowanceManDiscount > 0 &&
							newManDisc > Parms.maxTotalAllowanceManDiscount; 
			}
			break;
		}

		if (isOverLimit) {
			g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(140, 0),
					"notfound.png");
			SamMain.logger.warning("Manual discount " + newManDisc + " is over limit");
		}

		return isOverLimit;
	}
	
	// Manual Total discount
	public boolean updateTotalManualDiscount(int val, String szRwdType, Sam_2 ws) {

		String szReason = "";
		String szReasonDescr = "";

		// Only "310" takes the amount; every other type, including the rounded percentage types,
		// takes manualDiscPerc.
		String szManDisc = szRwdType.equalsIgnoreCase(
				"310") ? manualDiscAmt + "" : manualDiscPerc + "";
		int newManTotDisc = Integer.parseInt(szManDisc);

		
		// val is a 1-based index into rCodes, and -1 means no reason was picked.
		if (val == -1) {
			szReason = "1";
		} else {
			szReason = rCodes[val - 1].code;
			szReasonDescr = rCodes[val - 1].descr.trim() + "-" + val;
		}

		if (discountOverLimit(1, szRwdType, newManTotDisc)) {
			return false;
		}

		if ("310".equalsIgnoreCase(szRwdType)) {
			// Do not allow discounts greater than the balance due !
			if (getBalanceDue() < newManTotDisc) {
				g_ws.dialogMsg(g_ws.lh.getMsg(31, 0),
						g_ws.lh.getMsg(140, 0), "notfound.png");
				return false;
			}
		}

		if ("309".equalsIgnoreCase(szRwdType)) {
			// Percentages look to be in hundredths, so 10000 means 100%; zero, negatives and
			// anything above that are refused before the reward type is changed.
			if (newManTotDisc <= 0 || newManTotDisc > 10000) {
				g_ws.dialogMsg(g_ws.lh.getMsg(31, 0),
						ws.lh.getMsg(50252, 0) + newManTotDisc + ws.lh.getMsg(51607, 0),
						"notfound.png");
				return false;
			}
		}

		// pick the percentage reward type matching the rounding mode
		if ("309".equalsIgnoreCase(szRwdType)) {
			// Any n0_perc_disc_mode other than 1, 0 or -1 leaves the type as 309.
			if (g_ws.deviceOptions.n0_perc_disc_mode == 1) {
				szRwdType = "329";
			} else if (g_ws.deviceOptions.n0_perc_disc_mode == 0) {
				szRwdType = "309";
			} else if (g_ws.deviceOptions.n0_perc_disc_mode == -1) {
				szRwdType = "339";
			}
		}
		MainElvis.logger.warning("Total reward type is " + szRwdType);

		injectManualTotPromo(szReason, szReasonDescr, szRwdType, szManDisc, ws);
		
		return true;
	}
	
	// Manual Item discount
	public boolean updateManualDiscount(int id, int val, Sam_2 ws) {
		
		String szReason = "";
		String szReasonDescr = "";
		String szRwdType = "";
		// An amount wins over a percentage, and the same check picks 310 or 309 below.
		String szManDisc = manualDiscAmt != 0 ? manualDiscAmt + ""
				: manualDiscPerc + "";
		float percOff = 0.0f;
		float perDisc = 0.0f;
		// id is 1-based: entry id maps to pluArray[id - 1].
		int ori_discount = pluArray[id - 1].discount;
		int newManDisc = Integer.parseInt(szManDisc);
		int automaticDisc = 0;
		// automaticDisc is always 0 here, so the extended price is price * qty.
		int totDiscItem = getDiscItemSum();

		if (val == -1) {
			szReason = "1";
			szReasonDescr = ws.lh.getMsg(51448, 0);
		} else {
			szReason = rCodes[val - 1].code;
			szReasonDescr = rCodes[val - 1].descr;
		}
		
		szRwdType = manualDiscAmt != 0 ? "310" : "309";

		MainElvis.logger.info("Reason = " + szReason + " reason descr = " + szReasonDescr
				+ " szRewardType = " + szRwdType + " automaticDisc = "
				+ automaticDisc);

		if (discountOverLimit(0, szRwdType, newManDisc)) {
			return false;
		}
	
		if (szRwdType.equalsIgnoreCase("1")
				|| szRwdType
						.equalsIgnoreCase("309")) {
			int extPrice = pluArray[id - 1].price
					* pluArray[id - 1].qty
					- automaticDisc;
			percOff = (float) newManDisc;
			// Example: price 250, qty 2 and 1500 give 500 * 1500 / 100 = 7500.0; every rounding
			// mode gives 7500 here.
			perDisc = (float) (extPrice * percOff / 100);
			if (g_ws.deviceOptions.n0_perc_disc_mode == 1) {
				newManDisc = (int) Math.ceil(perDisc);
			} else if (g_ws.deviceOptions.n0_perc_disc_mode == 0) {
				newManDisc = Math.round(perDisc);
			} else if (g_ws.deviceOptions.n0_perc_disc_mode == -1) {
				newManDisc = (int) Math.floor(perDisc);
			}
			MainElvis.logger.info("Float Perc Disc value = "
					+ perDisc + " round disc " + newManDisc
					+ " perc_disc_round_mode = "
					+ g_ws.deviceOptions.n0_perc_disc_mode);
			szReasonDescr += "(" + percOff + "%)";
		}

		// The check runs after percentages are turned into amounts, so both types are held to the
		// extended price.
		if (pluArray[id - 1].price
				* pluArray[id - 1].qty < (automaticDisc + newManDisc)) {
			g_ws.dialogMsg(g_ws.lh.getMsg(31, 0),
					g_ws.lh.getMsg(140, 0), "notfound.png");
			MainElvis.logger.warning("Discount "
					+ (automaticDisc + newManDisc) + " is TOO HIGH for extPrice "
					+ (pluArray[id - 1].price * pluArray[id - 1].qty));
			return false;
		}
		
		// Manual discount
		updateVatTable(pluArray[id - 1], true);
		ws.pim.hp.updManualDiscountMap(id, newManDisc, szReason, szReasonDescr, (int) percOff, szRwdType);
		pluArray[id - 1].discount = newManDisc;

		// update max ticket values
		if (pluArray[id - 1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
			// With this option the whole extended price of the line leaves the ticket amount;
			// without it only the change in discount is applied.
			if (ws.deviceOptions.excludeDiscountedItemFromTicket) {
				maxTicketAmount -= (pluArray[id - 1].price * pluArray[id - 1].qty);
				// now recalc max percentage
				if (g_ws.deviceOptions.maxPercPayableWithTicket > 0) {
					if (g_ws.deviceOptions.n0_perc_disc_mode == 1) {
						maxPercTicketAmount = (int) Math
								.ceil(maxTicketAmount
										* g_ws.deviceOptions.maxPercPayableWithTicket / 100);
					} else if (g_ws.deviceOptions.n0_perc_disc_mode == 0) {
						maxPercTicketAmount = Math
								.round(maxTicketAmount
										* g_ws.deviceOptions.maxPercPayableWithTicket / 100);
					} else if (g_ws.deviceOptions.n0_perc_disc_mode == -1) {
						maxPercTicketAmount = (int) Math
								.floor(maxTicketAmount
										* g_ws.deviceOptions.maxPercPayableWithTicket / 100);
					}
					SamMain.logger.info("After MANUAL DISCOUNT maxPercTicketAmount: "
							+ maxPercTicketAmount
							+ " maxTicketAmount:"
							+ maxTicketAmount);
				}
			} else {
				// Replaces the old discount with the new one so a second manual discount on a line
				// is not counted twice.
				maxTicketAmount += ori_discount;
				maxTicketAmount -= pluArray[id - 1].discount;
			}
		}
		if (pluArray[id - 1].bl_celiac) {
			celiacAmount += ori_discount;
			celiacAmount -= pluArray[id - 1].discount;
		}

		totDiscItem -= ori_discount;
		totDiscItem += pluArray[id - 1].discount;
		setDiscItemSum(totDiscItem);
		SamMain.logger.fine("Original Discount " + ori_discount
				+ " new discount " + pluArray[id - 1].discount);

		String szdiscount = ws.formatCurrency
				.getFormatted(automaticDisc + pluArray[id - 1].discount);
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Id", Integer.parseInt(ws.lastId != null ? ws.lastId : id + "")),
				new ParmVal("Discount", szdiscount)
		);

		ws.jsonFactory.sendJson("GUI", "DISCOUNT", parm, null, null, 0, ws);

		g_ws.pim.hp.updateGuiTotals(false, ws);

		g_ws.pim.hp.sendModifierToPim(id, 1,
				pluArray[id - 1]);

		updateVatTable(pluArray[id - 1], false);
		
		SamMain.logger.info("UPDATED Running Total: "
				+ runningTotal + " Balance Due: " + balanceDue
				+ " celiac amt: " + celiacAmount + " maxTicketAmount: " + maxTicketAmount 
				+ " maxPercTicketAmount: " + maxPercTicketAmount);
		// The input values are cleared only on success; the early false returns keep them for
		// another try.
		manualDiscAmt = 0;
		manualDiscPerc = 0;	
		
		return true;
	}
		
	public void handleReturnDiscounts(int id, int disc, String reason, String reasonDescr, Sam_2 ws) {
		int totDiscItem = getDiscRefundItem();
		totDiscItem += disc;
		setDiscRefundItem(totDiscItem);
		g_ws.pim.hp.sendModifierToPim(id, 6,
				pluArray[id - 1]);

	}
	
	public void initStartOfTransaction(boolean isSaleTransaction) {
		
		Catalina.startOfOrder(g_ws);
		// Both date and dtStartOfTransaction get the same instant, so the logged and formatted
		// start agree.
		dtStartOfTransaction = date = new Date();
		SamMain.logger.info("START Transaction Date is "
				+ simpleDateformat.format(date));
		szStartOfTransaction = simpleDateformat.format(date);

		// Only a sale sets transInProgress, so for other kinds the next addItem starts the
		// transaction again.
		if (isSaleTransaction) {
			g_ws.pim.hp.sendBeginXactToPim();
			transInProgress = true;
			Drawer.setCloseDialog(false);
		}
		
		// log the first item of the transaction
		logInfo(5, "FIRST_ITEM", getTransactionNumber(), g_ws);
	}
	
	public int addItem(Plu plu, int rcvdQty,
			boolean disabled) {
		
		int deviceType = g_ws.getDeviceType();

		setSamStatus("SELLING");

		if (!transInProgress) {
			initStartOfTransaction(true);
		}

		if (g_ws.vex.getVatExemptRate() != -1) {
			SamMain.logger.info("######Exempt rate "
					+ g_ws.vex.getVatExemptRate()
					+ " Exempt code "
					+ g_ws.vex.getVatExemptCode());

			// The null check comes after vex is already dereferenced above, so it cannot stop a
			// null vex. Zero priced items keep their price.
			if (g_ws.vex != null && plu.price != 0) {
				BaseElvis.logger
						.info("Original price is "
								+ plu.price);
				plu = g_ws.vex.computeVatExemptPrice(plu);
				BaseElvis.logger
						.info("New price is "
								+ plu.price);

			}
		}

		// Type 8 items, and type 4 items unless xact_type is 13, are stored but never added to
		// totals; type 4 adds its qty to refundVoucherCount.
		if ((plu.itemType == 8)
				|| (plu.itemType == 4 && xact_type != 13)) {
			disabled = true;
			if (plu.itemType == 4) {
				refundVoucherCount += plu.qty;
			}
		}

		int qty = plu.qty;
		// Throws ArrayIndexOutOfBoundsException once itemLines reaches Parms.maxItem.
		pluArray[itemLines] = plu;

		if (pluArray[itemLines].price < 0) {
			int intOrigPrice = 0;

			try {
				// A negative price line keeps its original price as a negative number; a missing
				// or non-numeric value becomes 0.
				intOrigPrice = Integer
						.parseInt(pluArray[itemLines].origprice)
						* -1;
			} catch (NumberFormatException e) {
				BaseElvis.logger
						.warning("Missing Original Price for item "
								+ pluArray[itemLines].code
								+ " set it to zero");
				intOrigPrice = 0;
			}

			pluArray[itemLines].origprice = intOrigPrice + "";
		}

		if (deviceType == 17
				|| deviceType == 24) {
			int myKitchen = g_ws.sellItem.getKitchen();
			BaseElvis.logger.finest("SETTING Kitchen  " + myKitchen);
			pluArray[itemLines].n0Kitchen = myKitchen;
		}

		pluArray[itemLines].code = pluArray[itemLines].code.trim();

		if (!disabled) {

			// The entry number is itemLines + 1 because entries are 1-based, matching pluArray[id
			// - 1] elsewhere.
			int discount = g_ws.pim.hp
					.getDiscountsForThisEntry(itemLines + 1, 2,
							0, false);
			runningTotal += (pluArray[(itemLines)].price * qty);
			balanceDue += (pluArray[(itemLines)].price * qty);

			itemCount += qty;
			if (pluArray[(itemLines)].itemType == 13) {
				comboItemCount += qty;
			}

			// adjust ticket totals
			if (pluArray[(itemLines)].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
				// A discounted item is left out of the ticket amount when
				// excludeDiscountedItemFromTicket is set.
				if (discount == 0 || !g_ws.deviceOptions.excludeDiscountedItemFromTicket) {
					maxTicketAmount += ((pluArray[(itemLines)].price * qty) - discount);
				}

				if (g_ws.deviceOptions.maxPercPayableWithTicket > 0) {
					if (g_ws.deviceOptions.n0_perc_disc_mode == 1) {
						maxPercTicketAmount = (int) Math
								.ceil(maxTicketAmount
										* g_ws.deviceOptions.maxPercPayableWithTicket / 100);
					} else if (g_ws.deviceOptions.n0_perc_disc_mode == 0) {
						maxPercTicketAmount = Math
								.round(maxTicketAmount
										* g_ws.deviceOptions.maxPercPayableWithTicket / 100);
					} else if (g_ws.deviceOptions.n0_perc_disc_mode == -1) {
						maxPercTicketAmount = (int) Math
								.floor(maxTicketAmount
										* g_ws.deviceOptions.maxPercPayableWithTicket / 100);
					}
				}

				SamMain.logger.fine("maxTicketAmount "
						+ maxTicketAmount + " maxPercTicketAmount "
						+ maxPercTicketAmount + " discount "
						+ discount);

			}

			if (pluArray[(itemLines)].bl_celiac) {
				celiacAmount += ((pluArray[(itemLines)].price * qty) - discount);
			}

		}

		Catalina.addItem(g_ws, pluArray[itemLines], 	pluArray[itemLines].qty, false);

		// itemLines moves forward even for disabled lines, so the returned count covers every
		// stored line.
		itemLines++;

		SamMain.logger.fine("index " + (itemLines - 1)
				+ ") Vat " + pluArray[itemLines - 1].vatcode
				+ " price " + pluArray[itemLines - 1].price + " disc "
				+ pluArray[itemLines - 1].discount + " qty "
				+ pluArray[itemLines - 1].qty);

		if (!disabled) {
			updateVatTable(pluArray[itemLines - 1],
					false);
		}

		return itemLines;
	}

	
}
