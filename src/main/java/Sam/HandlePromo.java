/*
 * Keeps the promotion state of one till session and connects the promotion engine link (PIM), the
 * GUI, the receipt and the discount log. Promotion definitions arrive through savePromoRec into
 * elvisPromoTable. Rewards arrive through applyRewards, and updateRewards stores each one in three
 * multimaps: pluDisc keyed by item index, pluDiscByPid keyed by promo id, and pointsByAction keyed
 * by "campaign,initiative". While doing so it keeps the transaction's discounted-item sum and VAT
 * table in step. Display code (updateGuiLines, updateGuiTotals) and output code (printDiscount,
 * logDiscounts, getSRTDiscount) read those maps back. The send* methods build JSON commands for
 * PIM, whose replies return through handlers such as beginTransactionResult, promoTotalComplete
 * and promoSyncTotalComplete; those handlers set the flags and ids that the waiting loops poll.
 * Several handlers return at once when setTransToSkip equals the current transaction number.
 */
package Sam;

import Obtevan.LoyaltyPromoVars;
import Obtevan.Rdb_log_disc_for_ref;
import Obtevan.Rdb_log_discount;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import catalina.Catalina;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.io.IOException;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import json.JsonMessage;
import json.JsonUtil;

import jwebsocket.ParmVal;

import org.apache.commons.collections4.multimap.HashSetValuedHashMap;

import bratevex.CyviRelException;

import cyvirel.RTConstantsAndEnums;
import cyvirel.RTFiscalDocumentDiscount;

import peldeTra.ActionPvar;
import peldeTra.GuiTotals;
import peldeTra.ItemIdAndDisc;
import peldeTra.PLUAppliedPromo;
import peldeTra.TotalDiscount;
import peldeTra.UtilityQtyValue;

/**
 * One instance is bound to a session through ws. Handlers that receive their own Sam_2 argument
 * use it for most of that call, but the private helpers they reach, such as updateRewards and
 * updateGuiLines, always use the ws field.
 */
public class HandlePromo implements MsgConstants {
	/**
	 * Transaction number for which incoming PIM handlers are ignored; it stays -1 until set. Each
	 * guarded handler compares it with T_Manager.getTransactionNumber() on entry.
	 */
	public int setTransToSkip = -1;
	
	String Points;
	String DiscAllow;
	String DiscPerc;
	/**
	 * Promotion records keyed by promo id. savePromoRec fills it, getEp and the getters built on
	 * it read it, and resetMap clears it.
	 */
	private HashMap<Integer, ElvisPromoRecord> elvisPromoTable = new HashMap<Integer, ElvisPromoRecord>();
	/**
	 * Reward entries keyed by the 1-based item index as a string, with a set of entries per key.
	 * Besides promotion rewards, it holds manual discounts (promo id -1, from
	 * updManualDiscountMap) and rounding entries (promo id -2, from addRoundDiscountOnTotal).
	 */
	public HashSetValuedHashMap<String, PluDiscount> pluDisc = new HashSetValuedHashMap<String, PluDiscount>();
	/**
	 * The same PluDiscount objects as pluDisc, keyed by promo id as a string, so per-promotion
	 * totals can be built without scanning every line. Manual discounts are not added here;
	 * rounding entries are, under key "-2".
	 */
	public HashSetValuedHashMap<String, PluDiscount> pluDiscByPid = new HashSetValuedHashMap<String, PluDiscount>();
	/**
	 * Promotion rewards keyed by "campaignId,initiativeId". getEarnedBolliniInTransaction splits
	 * the key on the comma, so neither id may contain one.
	 */
	public HashSetValuedHashMap<String, PluDiscount> pointsByAction = new HashSetValuedHashMap<String, PluDiscount>();

	/**
	 * Per-line discount records collected by the multi-discount updateGuiLines(-1) calls until
	 * updateGuiLines(…, 1) sends them as one batch.
	 */
	ArrayList<ItemIdAndDisc> guiDiscArray = new ArrayList<ItemIdAndDisc>();
	/**
	 * Entries of guiDiscArray that differ from the previous batch; it is filled and emptied within
	 * one updateGuiLines(…, 1) call.
	 */
	ArrayList<ItemIdAndDisc> newDiscArray = new ArrayList<ItemIdAndDisc>();
	/**
	 * Shallow snapshot of the last batch sent to the GUI, used to detect which lines changed since
	 * then.
	 */
	ArrayList<ItemIdAndDisc> prevDiscArray = new ArrayList<ItemIdAndDisc>();

	Sam_2 ws = null;
	/**
	 * Holds -2 while no PIM answer has arrived and -1 when PIM returned an invalid transaction.
	 * beginTransactionResult and pimErrorOccurred write it, and sendBeginXactToPim polls it.
	 */
	private int pimTransactionId = -2;
	/**
	 * Sequence number passed to logCustAccount; it is post-incremented on each promovar added by
	 * addPromoVarToLoyaltyCard.
	 */
	private int localLogSeq = -1;

	/**
	 * Set to true on each return path of applyRewards, so callers can wait for a rewards batch to
	 * be fully processed. Only setApplyRwdReceived sets it back.
	 */
	private boolean applyRwdReceived = false;
	/**
	 * Set to false by sendSyncComboItemToPim and back to true by promoSyncComboComplete or
	 * promoSyncTotalComplete.
	 */
	private boolean comboProcessComplete = false;

	public HandlePromo(Sam_2 ws) {
		this.ws = ws;
	}

	public boolean isApplyRwdReceived() {
		return applyRwdReceived;
	}

	public boolean isComboProcessComplete() {
		return comboProcessComplete;
	}

	public void setApplyRwdReceived(boolean applyRwdReceived) {
		this.applyRwdReceived = applyRwdReceived;
	}

	public void setLocalLogSeq(int localLogSeq) {
		this.localLogSeq = localLogSeq;
	}

	public int getLocalLogSeq() {
		return localLogSeq;
	}

	/**
	 * Clears the maps and guiDiscArray but leaves prevDiscArray and newDiscArray alone. The next
	 * batch sent to the GUI is still compared with the last one sent before the reset.
	 */
	void resetMap() {
		SamMain.logger.info("###  RESET ALL DISCOUNT MAPS  ###");
		pluDisc.clear();
		pluDiscByPid.clear();
		pointsByAction.clear();
		elvisPromoTable.clear();
		guiDiscArray.clear();
	}

	/**
	 * Shows the engine's operator message on the GUI as OP_PROMO_MSG. It does nothing for a
	 * skipped transaction or an e-commerce session.
	 */
	public void promoMsg(JsonRootNode n, Sam_2 ws) {
		if (setTransToSkip == ws.T_Manager.getTransactionNumber())
			return;
		if (ws.isEcommerce)
			return;

		JsonNode jsonParms = n.getNode("parms");
		String szpromoMsg = jsonParms.getStringValue("opMsg");
		ws.jsonFactory.sendJson("GUI", "OP_PROMO_MSG", ws.jsonFactory.BuildParms(new ParmVal("Val", szpromoMsg)), "", "promoMsg", 0, ws);
	}
	

	/**
	 * Opens an info dialog only when the reply has haserror set. The dialog shows the voucher code
	 * and the engine's message, with CALL_BACK_VOID_VOUCHER as its callback; title and button text
	 * come from ws.lh. A voucher without error produces no GUI message here.
	 */
	public void checkVoucher(JsonRootNode n, Sam_2 ws){
		if (setTransToSkip == ws.T_Manager.getTransactionNumber())
			return;
		if (ws.isEcommerce)
			return;

		JsonNode jsonParms = n.getNode("parms");
		String szVoucherCode = jsonParms.getStringValue("voucher");
		String szVoucherMsg = jsonParms.getStringValue("message");
		boolean hasError = jsonParms.getBooleanValue("haserror");
		if(hasError)
		{
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50180, 0)), new ParmVal("Info2", szVoucherCode), new ParmVal("Info3", szVoucherMsg), new ParmVal("Button", ws.lh.getMsg(30, 0)), new ParmVal("Callback", "CALL_BACK_VOID_VOUCHER"));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);		
		}
	}

	///////////////////////////////////////////////////////
	//############## APPLY ITEM/TOTAL PROMO  ##############
	///////////////////////////////////////////////////////
	public void applyRewards(JsonRootNode n, Sam_2 ws) {
		// Processes one batch of dbresults rows sent by PIM. Each return path sets
		// applyRwdReceived, including the skipped-transaction, empty-batch and unknown-promotion
		// paths, so a caller waiting on it is released. The rows are read from
		// ws.jsonFactory.getJnode(), while Sync is read from n.
		String szPromoApplyOn = null;
		boolean bOnTotal = false;
		boolean isNew = false;
		boolean atLeastOne = false;

		if (setTransToSkip == ws.T_Manager.getTransactionNumber()) {
			SamMain.logger.info("Skipped REWARDS!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			applyRwdReceived = true;
			return;
		}
		// Sync also serves as the updateGui mode of the final multi-discount call: 1 sends the
		// batch collected in guiDiscArray, and 0 leaves it pending for a later call. For
		// home-delivery devices, a value of 1 also forces the totals refresh below.
		int sync = Integer.parseInt(n.getNumberValue("Sync"));
		SamMain.logger.finer("Sync flag is " + sync);
		JsonNode jsonParmsArray = ws.jsonFactory.getJnode().getNode("parms");
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("dbresults", jsonParmsArray);
		if (jsonParms == null) {
			SamMain.logger.warning("Received applyRewards with EMPTY dbresults. Please check code!");
			applyRwdReceived = true;
			return;
		}
		for (JsonNode jn : jsonParms) {
			int rwdType;
			String delta = jn.getStringValue("delta");
			// An unknown promo id aborts the rest of the batch, not just this row, and rows
			// already processed stay applied. The check runs before the reward-type test, so even
			// a row that would be skipped can stop the batch. getApplyOn also raises error 0020
			// through errorManager.
			if (getApplyOn(jn.getNumberValue("n0_promo_id")) == null) {
				SamMain.logger.severe("ERROR!!! Promo " + jn.getNumberValue("n0_promo_id") + " not present! Promotion skipped!");
				applyRwdReceived = true;
				return;
			}
			// Rows with reward type 315 are skipped before atLeastOne is set. A batch made only of
			// such rows refreshes totals only through the home-delivery sync case.
			rwdType = getRewardType(jn.getNumberValue("n0_promo_id"));
			if (rwdType == 315)
				continue;
			atLeastOne = true;
			// "NEW" adds the entry (mode 0) and "OLD" removes it (mode -1); any other delta is
			// logged and the row skipped. Both modes first remove an existing entry for the same
			// promo and item row, so a NEW row for an entry already present replaces it rather
			// than adding to it.
			switch (delta) {
			case "NEW":
				// Evaluate whether promo is on ITEM or TOTAL
				szPromoApplyOn = getApplyOn(jn.getNumberValue("n0_promo_id"));
				if (szPromoApplyOn == null) {
					SamMain.logger.severe("ERROR!!! Promo " + jn.getNumberValue("n0_promo_id") + " not present! Promotion skipped!");
					applyRwdReceived = true;
					return;
				}

				bOnTotal = updateRewards(jn, 0, rwdType);
				isNew = true;
				break;
			case "OLD":
				bOnTotal = updateRewards(jn, -1, rwdType);
				isNew = false;
				break;
			default:
				SamMain.logger.info("applyItemPromo() received delta cmd " + delta);
				continue;
			}
			// Reward type 319 rows update the maps but never touch the GUI lines.
			if (rwdType == 319)
				continue;

			// In multi-discount mode, item-level rows are only recorded per line and sent once
			// after the loop, and total-level rows send nothing per row. Otherwise each row sends
			// its own DISCOUNT or TOT_DISCOUNT message at once.
			if (Parms.multiDiscountGui){
				if (!bOnTotal)
					updateGuiLines(Integer.parseInt(jn.getNumberValue("n0_index")), Integer.parseInt(jn.getNumberValue("n0_itemrow_id")), -1);
			} else {
				updateGuiLines(isNew, Integer.parseInt(jn.getNumberValue("n0_index")), bOnTotal);
			}
			
		}
		if (Parms.multiDiscountGui){
			updateGuiLines(-1,-1,sync);
		}

		// Totals are recomputed when at least one row other than type 315 was seen, or when a
		// home-delivery device receives sync 1.
		if ((ws.isHomeDelivery(ws.device_id.devicetype) && sync == 1) || atLeastOne) {
			updateGuiTotals(true, ws);
		}

		// now I can check on inbox messages
		ws.mktInfo.checkMarketingInfo("ITEM", "CASHIER_MSG", null);
		// Now I can process commands received from pim after applyRewards:
		applyRwdReceived = true;
	}

	/**
	 * Removes any entry for the pair (promoId, itemrowid) from all three maps and reverses its
	 * effect on the discounted-item sum and the VAT table. In mode 0 it then adds the new entry
	 * and applies its effect. It returns whether the promotion applies on TOTAL or TENDER; when
	 * mode is -1 and nothing matched, it returns false. Example: line "3" holds 50 from promo 7,
	 * and a NEW row brings 80; the item sum first drops by 50 and then rises by 80, a net change
	 * of +30.
	 */
	private boolean updateRewards(JsonNode jn, int mode, int rwdType) {
		PluDiscount pd = new PluDiscount();

		// n0_index is the 1-based item index. It serves as the pluDisc key as it stands and, minus
		// one, as the pluArray position.
		String szId = jn.getNumberValue("n0_index");
		int discount = Integer.parseInt(jn.getNumberValue("n2_ext_price_discount"));
		int promoId = Integer.parseInt(jn.getNumberValue("n0_promo_id"));
		int points = Integer.parseInt(jn.getNumberValue("n0_points"));
		int itemrowid = Integer.parseInt(jn.getNumberValue("n0_itemrow_id"));
		int logDiscount = Integer.parseInt(jn.getNumberValue("n2_log_discount"));
		int rewardSet = Integer.parseInt(jn.getNumberValue("n0_promoappl_id"));
		int deletedDisc = 0;
		int voucherId = 0;
		int campaignId = getCampaignId("" + promoId);
		int initiativeId = getInitiativeId("" + promoId);
		int itemArrayIndex = Integer.parseInt(szId) - 1;

		boolean bOnTotal = false;

		// Remove existing entry from single index hashmap
		Set<PluDiscount> coll = pluDisc.get(szId);
		if (coll != null) {
			for (Iterator<PluDiscount> dscIterator = coll.iterator(); dscIterator.hasNext();) {
				pd = dscIterator.next();
				if (pd.n0_promo_id == promoId && pd.n0_itemrow_id == itemrowid) {
					dscIterator.remove();
					String szApplyOn = getApplyOn("" + pd.n0_promo_id);
					voucherId = getVoucherId("" + pd.n0_promo_id);
					// The removed entry decides bOnTotal. In mode -1 this value becomes the return
					// value that tells applyRewards whether to refresh a line or the total.
					bOnTotal = (szApplyOn.equalsIgnoreCase("TOTAL") || szApplyOn.equalsIgnoreCase("TENDER") ? true : false);
					// The VAT reversal passes the old amount as a positive value, while the add
					// path below passes -discount, so a remove followed by an add nets to the new
					// amount. Voucher entries and type 319 rewards are left out of both paths.
					if (pd.n0_voucher_id == 0 && rwdType != 319)
						ws.T_Manager.updateVatTable(szId, pd.n2_disc_amt);
					if (!bOnTotal && voucherId == 0)
						deletedDisc += pd.n2_disc_amt;
				}
			}
			// update discounts on item
			if (deletedDisc != 0 && rwdType != 319) {
				int new_discount_sum = ws.T_Manager.getDiscItemSum();
				new_discount_sum -= deletedDisc;
				ws.T_Manager.setDiscItemSum(new_discount_sum);
			}
		}
		// Remove existing entry from multiple key hashmap
		Set<PluDiscount> collbypid = pluDiscByPid.get("" + promoId);
		if (collbypid != null) {
			for (Iterator<PluDiscount> dscIterator = collbypid.iterator(); dscIterator.hasNext();) {
				pd = dscIterator.next();
				if (pd.n0_promo_id == promoId && pd.n0_itemrow_id == itemrowid) {
					dscIterator.remove();
				}
			}
		}
		// Remove existing entry from multiple key hashmap for Points by Campaign and Initiative
		Set<PluDiscount> collByCampInit = pointsByAction.get(campaignId + "," + initiativeId);
		if (collByCampInit != null) {
			for (Iterator<PluDiscount> ptsIterator = collByCampInit.iterator(); ptsIterator.hasNext();) {
				pd = ptsIterator.next();
				if (pd.n0_promo_id == promoId && pd.n0_itemrow_id == itemrowid) {
					SamMain.logger.finest("pointsByAction Removing idx: " + szId + " row " + itemrowid + " pid: " + pd.n0_promo_id + " OLD dsc: " + pd.n2_disc_amt + " OLD points " + pd.n0_points
							+ " FROM key " + campaignId + "," + initiativeId);
					ptsIterator.remove();
				}
			}
		}
		// add entry to multiple key hashmap
		if (mode == 0 && !ws.T_Manager.pluArray[itemArrayIndex].voided) {
			pd = new PluDiscount();
			pd.n0_campaign_id = campaignId;
			pd.n0_initiative_id = initiativeId;
			pd.n0_promo_id = promoId;
			pd.n2_disc_amt = discount;
			pd.n0_points = points;
			pd.n0_reason_code = 0;
			pd.n0_itemrow_id = itemrowid;
			// The voucher id comes from the promotion record, not from the row, so every entry of
			// a voucher promotion carries it.
			pd.n0_voucher_id = getVoucherId("" + pd.n0_promo_id);
			pd.rewardset = rewardSet;
			pd.log_discount = logDiscount;
			pd.szIdx = szId;
			pluDisc.put(szId, pd);
			pluDiscByPid.put("" + pd.n0_promo_id, pd);
			// Add entry to points by Campaign and Initiative
			pointsByAction.put(campaignId + "," + initiativeId, pd);
			SamMain.logger.finest("pointsByAction ADDING idx: " + szId + " row " + itemrowid + " pid: " + pd.n0_promo_id + " NEW dsc: " + pd.n2_disc_amt + " NEW points " + pd.n0_points + " TO key "
					+ campaignId + "," + initiativeId);
			// update discounts on item
			String szApplyOn = getApplyOn("" + pd.n0_promo_id);
			bOnTotal = (szApplyOn.equalsIgnoreCase("TOTAL") || szApplyOn.equalsIgnoreCase("TENDER") ? true : false);
			// The item sum only grows for item-level, non-voucher, non-319 entries, which is the
			// same rule that shrinks it on removal.
			if (!bOnTotal && pd.n0_voucher_id == 0 && rwdType != 319) {
				int new_discount_sum = ws.T_Manager.getDiscItemSum();
				new_discount_sum += pd.n2_disc_amt;
				ws.T_Manager.setDiscItemSum(new_discount_sum);
			}
			// The VAT table is updated for total-level entries too, just as the removal path above
			// reverses them regardless of bOnTotal.
			if (pd.n0_voucher_id == 0 && rwdType != 319)
				ws.T_Manager.updateVatTable(szId, -discount);
		} else if (mode == 0)
			SamMain.logger.warning("Avoided attempt to add discount of voided item array entry " + itemArrayIndex + " szId " + szId + " for itemrow " + itemrowid);
		return bOnTotal;
	}

	/**
	 * Adds the rounding amount from getRoundTotal as a promo id -2 entry under the given line and
	 * under key "-2". getDiscountsForThisEntry and printDiscount treat id -2 as on total, and
	 * manual type 310 makes logDiscounts log it as AMT_OFF. Unlike updateRewards, it changes
	 * neither the item sum nor the VAT table, and it adds nothing to pointsByAction.
	 */
	public void addRoundDiscountOnTotal(String szId) {
		PluDiscount pd = new PluDiscount();

		pd.n0_promo_id = -2;
		pd.n2_disc_amt = ws.T_Manager.getRoundTotal();
		pd.n0_points = 0;
		pd.n0_reason_code = 0;
		pd.n0_itemrow_id = 0;
		pd.n0_voucher_id = 0;
		pd.rewardset = 0;
		pd.log_discount = 0;
		pd.szPromoDecr = "Arrotondamento";
		pd.n0_man_disc_type = 310;
		pluDisc.put(szId, pd);
		pluDiscByPid.put("" + pd.n0_promo_id, pd);
	}

	// Removes every entry of the given item index from pointsByAction
	public void removeEntryFromPointsByAction(String idx) {
		PluDiscount pd = new PluDiscount();

		Set<String> kset = pointsByAction.keySet();
		for (String k : kset) {
			Set<PluDiscount> collByCampInit = pointsByAction.get(k);
			if (collByCampInit != null) {
				for (Iterator<PluDiscount> ptsIterator = collByCampInit.iterator(); ptsIterator.hasNext();) {
					pd = ptsIterator.next();
					if (pd.szIdx.equals(idx)) {
						SamMain.logger.info("pointsByAction Removing idx: " + idx);
						ptsIterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Moves the ticket-payable amount, its percentage share and the celiac amount by the change
	 * from prevDisc to discount on the 0-based line index. Example: ticket amount 1000, prevDisc
	 * 100, discount 150, no exclusion gives 1000 + 100 - 150 = 950; with a 20 percent cap the
	 * share becomes 190.
	 */
	private void updateCeliacAndTicketAmt(int index, int prevDisc, int discount) {
		int celiacAmount = ws.T_Manager.getCeliacAmount(true);
		int ticketAmt = ws.T_Manager.getMaxTicketAmount();
		int percTicketAmt = ws.T_Manager.getMaxPercTicketAmount();

		SamMain.logger.fine("### CURRENT maxTicketAmount " + ticketAmt + " maxPercTicketAmount " + percTicketAmt + " celiacAmt " + celiacAmount + " discount " + discount);

		// Applies only to ticket-payable items, unless the device does not restrict tickets to
		// such items.
		if (ws.T_Manager.pluArray[index].ticket_payable == true || ws.deviceOptions.ticketPayableOnly == false) {
			// A first discount on an item excluded from tickets removes the
			// full item price from the ticket amount
			if (discount != 0 && prevDisc == 0 && ws.deviceOptions.excludeDiscountedItemFromTicket)
				ticketAmt -= (ws.T_Manager.pluArray[index].price * ws.T_Manager.pluArray[index].qty);
			else if (ws.deviceOptions.excludeDiscountedItemFromTicket == false) {
				// Without exclusion, the ticket amount follows the net change in discount. With
				// exclusion, only the first discount on the line changes it, and a later change or
				// removal leaves it as it is.
				ticketAmt += prevDisc;
				ticketAmt -= discount;
			}

			// Update the part of the amount payable with tickets
			if (ws.deviceOptions.maxPercPayableWithTicket > 0 && ws.deviceOptions.excludeDiscountedItemFromTicket == false) {
				// The percentage share is recomputed only when exclusion is off. n0_perc_disc_mode
				// 1 rounds up, 0 rounds to nearest and -1 rounds down; any other value keeps the
				// previous share, which is still stored.
				if (ws.deviceOptions.n0_perc_disc_mode == 1)
					percTicketAmt = (int) Math.ceil(ticketAmt * ws.deviceOptions.maxPercPayableWithTicket / 100);
				else if (ws.deviceOptions.n0_perc_disc_mode == 0)
					percTicketAmt = Math.round(ticketAmt * ws.deviceOptions.maxPercPayableWithTicket / 100);
				else if (ws.deviceOptions.n0_perc_disc_mode == -1)
					percTicketAmt = (int) Math.floor(ticketAmt * ws.deviceOptions.maxPercPayableWithTicket / 100);

				ws.T_Manager.setMaxPercTicketAmount(percTicketAmt);
			}
			ws.T_Manager.setMaxTicketAmount(ticketAmt);
		}

		// Using the same logic for celiac
		if (ws.T_Manager.pluArray[index].bl_celiac) {
			celiacAmount += prevDisc;
			celiacAmount -= discount;
			ws.T_Manager.setCeliacAmount(celiacAmount);
		}
		SamMain.logger.fine("### NEW maxTicketAmount " + ticketAmt + " maxPercTicketAmount " + percTicketAmt + " celiacAmt " + celiacAmount + " discount " + discount);
	}

	// **************************************
	// ***** BEFORE: new discount on an item
	// ******************************************
	void updateGuiLines(int index, int rowId, int updateGui) {
		// Multi-discount path, with a 1-based index. Mode -1 recomputes the item-level discount of
		// the line and records it in guiDiscArray, replacing an earlier record of the same line.
		// Mode 0 does nothing. Mode 1 sends the pending records to the GUI as one DISCOUNTS
		// message and starts a new batch.
		if (updateGui == -1) {
			String szdiscount;
			ItemIdAndDisc prevD = null;
			// ALL_ONITEM sums every non-voucher entry not applied on total, manual discounts
			// included.
			int new_discount = getDiscountsForThisEntry(index, ALL_ONITEM, 0, false);
			int linePoints = getDiscountsForThisEntry(index, POINTS_ONITEM, 0, false);
			int previousDiscount = 0;
			int prevDisc = 0;
			int arraylistIdx = 0;
			String szOldDisc = null;

			if (guiDiscArray != null && guiDiscArray.size() > 0) {
				ItemIdAndDisc tmp = new ItemIdAndDisc();
				SamMain.logger.finer("-----------------------------------------");
				// When several records share the index, the last one found is the one replaced.
				for (int x = 0; x < guiDiscArray.size(); x++) {
					tmp = guiDiscArray.get(x);
					SamMain.logger.finer("->" + x + ") idx " + tmp.Id + " disc " + tmp.Discount);
					if (tmp.Id == index) {
						prevD = new ItemIdAndDisc();
						prevD = tmp;
						arraylistIdx = x;
					}
				}
				SamMain.logger.finer("-----------------------------------------");
			}

			SamMain.logger.finer("Processing index " + (index - 1) + " rowId " + rowId + " NEW discount " + new_discount);

			ItemIdAndDisc iad = new ItemIdAndDisc();
			if (new_discount != 0)
				szdiscount = ws.formatCurrency.getFormatted(new_discount);
			else
				szdiscount = "";
			iad.Id = index;
			iad.itemRowId = rowId;
			iad.Discount = szdiscount;
			iad.intDiscAmt = new_discount;

			if (prevD != null) {
				previousDiscount = prevD.intDiscAmt;
				SamMain.logger.finer("Replacing existing disc " + prevD.Discount + " with NEW disc " + iad.Discount + " at index " + arraylistIdx);
				prevD = iad;
				guiDiscArray.set(arraylistIdx, iad);
			} else {
				guiDiscArray.add(iad);
				SamMain.logger.finer("Added new disc " + iad.Discount + " at index " + (index - 1));
				previousDiscount = 0;
			}
			SamMain.logger.finer("index (" + (index - 1) + ") prevDisc " + previousDiscount + " newDisc " + new_discount);

			// The previous discount is read back from the formatted text stored on the line, with
			// commas stripped. If getFormatted yields "1,50", for example, it parses as 150.
			szOldDisc = ws.T_Manager.pluArray[index - 1].szTempDiscount;
			if (szOldDisc != null) {
				szOldDisc = szOldDisc.replace(",", "");
			} else
				szOldDisc = "0";
			SamMain.logger.finer("OLD disc is " + szOldDisc);

			// The text was set to "" when the line had no discount, and that parses here as 0.
			if (szOldDisc != null && !"".equals(szOldDisc)) {
				prevDisc = Integer.parseInt(szOldDisc);
			} else
				prevDisc = 0;

			updateCeliacAndTicketAmt(index - 1, prevDisc, new_discount);
			// The new text is stored after the ticket update, so the next call sees it as the
			// previous discount.
			ws.T_Manager.pluArray[index - 1].szTempDiscount = szdiscount;
			// Lines of item type 13 also keep the integer amount in comboDiscount.
			if (ws.T_Manager.pluArray[index - 1].itemType == 13)
				ws.T_Manager.pluArray[index - 1].comboDiscount = new_discount;

			SamMain.logger.finer("Updated guiDiscArray LIST for line " + index + " - with discount " + szdiscount + " - given points " + linePoints + " guiDiscArray size(" + guiDiscArray.size()
					+ ")");
		}

		else if (updateGui == 0)
			return;

		else if (updateGui == 1) {
			SamMain.logger.finer("Before disc evaluation: prevDiscArray.size " + prevDiscArray.size() + " newDiscArray.size " + newDiscArray.size() + " guiDiscArray.size " + guiDiscArray.size());

			// Records are paired by list position, not by line id. A record is dropped from the
			// batch only when its position in the last batch held the same id and the same text.
			if (prevDiscArray != null && prevDiscArray.size() != 0) {
				for (int e = 0; e < guiDiscArray.size(); e++) {
					try {
						if (prevDiscArray.get(e).Id == guiDiscArray.get(e).Id && prevDiscArray.get(e).Discount.equals(guiDiscArray.get(e).Discount)) {
							SamMain.logger
									.finer("Discarded discount on itemRowId " + guiDiscArray.get(e).itemRowId + " prev " + prevDiscArray.get(e).Discount + " new " + guiDiscArray.get(e).Discount);
							continue; // skip discount just sent to GUI
						}
					} catch (IndexOutOfBoundsException i) {
						SamMain.logger.warning("Error getting entry from prevDiscArray: " + i.getMessage() + " force sending of all discounts received...");
						newDiscArray.clear();
						break;
					} // force all discounts to be sent please
					newDiscArray.add(guiDiscArray.get(e)); // add to list new discount to be sent
				}
			}

			SamMain.logger.finer("After disc evaluation: prevDiscArray.size " + prevDiscArray.size() + " newDiscArray.size " + newDiscArray.size() + " guiDiscArray.size " + guiDiscArray.size());

			ItemIdAndDisc[] iadarray;
			// An empty queue can mean a first batch, a length mismatch, or no change at all. In
			// each of these cases the whole guiDiscArray is sent, so an unchanged batch is sent
			// again in full.
			if (newDiscArray != null && newDiscArray.size() > 0) {
				iadarray = new ItemIdAndDisc[newDiscArray.size()];
				// The array is filled in reverse order, so the most recently recorded line comes
				// first.
				for (int e = newDiscArray.size() - 1, y = 0; e >= 0; e--, y++) { // reversed
					iadarray[y] = new ItemIdAndDisc();
					iadarray[y] = newDiscArray.get(e);
				}
				SamMain.logger.fine("Updating GUI lines with ONLY NEW discounts...(" + newDiscArray.size() + ")");
			} else {
				iadarray = new ItemIdAndDisc[guiDiscArray.size()];
				for (int e = guiDiscArray.size() - 1, y = 0; e >= 0; e--, y++) { // reversed
					iadarray[y] = new ItemIdAndDisc();
					iadarray[y] = guiDiscArray.get(e);
				}
				SamMain.logger.fine("Updating GUI lines with ALL discounts...(" + guiDiscArray.size() + ")");
			}

			if (iadarray != null && iadarray.length > 0) {
				new JsonMessage("GUI", "DISCOUNTS", " ", null, null, null, 0, iadarray, ws);

				// The customer display is refreshed only when the last item line carries discount
				// text longer than one character. Home-delivery devices skip it.
				if (ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szTempDiscount != null && ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szTempDiscount.length() > 1) {
					SamMain.logger.fine("Updating 2x20 with discount on last sold item: " + ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szTempDiscount);
					if (!ws.isHomeDelivery(ws.device_id.devicetype)) {
						String szDiscount = ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szTempDiscount.replace(",", "");
						int lineDisc = 0;
						int discPrice = 0;
						try {
							lineDisc = Integer.parseInt(szDiscount);
						} catch (NumberFormatException e) {
							SamMain.logger.warning("Tried to format not valid discount amount [" + szDiscount + "]");
							lineDisc = 0;
						}
						if (lineDisc != 0) {
							// The shown price is the unit price minus the whole line discount:
							// price 300 with discount 50 shows 250. The format gives 20 characters
							// of description, "#:" with the item count left-justified in 3
							// characters, and the price right-justified in 15, for 40 characters
							// in total.
							discPrice = ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].price - lineDisc;

							String szItemPrice = ws.formatCurrency.getFormatted(discPrice);
							String cuDisp = String.format("%20.20s#:%-3d%15s", ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].descr, ws.T_Manager.getItemCount(), szItemPrice);
							ws.display2x20.Out(cuDisp, 0, 0, ws);
						}
					}
				}
			} else {
				SamMain.logger.fine("No need to send DISCOUNTS to GUI");
			}
			// The snapshot is a new list holding the same record objects.
			prevDiscArray = cloneList(guiDiscArray);
			SamMain.logger.finer("After GUI update: prevDiscArray.size " + prevDiscArray.size());
			guiDiscArray.clear();
			newDiscArray.clear();
		}
	}

	private ArrayList<ItemIdAndDisc> cloneList(ArrayList<ItemIdAndDisc> list) {
		ArrayList<ItemIdAndDisc> cloned = new ArrayList<ItemIdAndDisc>(list.size());
		for (ItemIdAndDisc item : list)
			cloned.add(item);
		return cloned;
	}

	// **************************************
	// ***** BEFORE: new discount on an item
	// ******************************************
	void updateGuiLines(boolean isNew, int index, boolean isTotal) {
		// Single-line path. A total-level reward sends TOT_DISCOUNT with the line id and whether
		// it was applied. An item-level reward recomputes the line discount and sends DISCOUNT for
		// that line alone.
		if (isTotal) {
			JsonObjectNodeBuilder parm;
			parm = ws.jsonFactory.BuildParms(new ParmVal("Id", index),new ParmVal("Applied", isNew));
			ws.jsonFactory.sendJson("GUI", "TOT_DISCOUNT", parm, null, null, 0, ws);
		} else {
			String szdiscount;
			int new_discount = getDiscountsForThisEntry(index, ALL_ONITEM, 0, false);
			int linePoints = getDiscountsForThisEntry(index, POINTS_ONITEM, 0, false);
			// The amount is formatted even when it is zero, unlike the multi-discount path, which
			// stores and sends an empty string.
			szdiscount = ws.formatCurrency.getFormatted(new_discount);

			String szOldDisc = ws.T_Manager.pluArray[index - 1].szTempDiscount;
			int prevDisc = 0;
			if (szOldDisc != null) {
				szOldDisc = szOldDisc.replace(",", "");
			} else {
				szOldDisc = "0";
			}
			prevDisc = Integer.parseInt(szOldDisc);
			try {
				ws.T_Manager.pluArray[index - 1].szTempDiscount = szdiscount;
			} catch (Exception e) {

			}

			if (ws.T_Manager.pluArray[index - 1].itemType == 13)
				ws.T_Manager.pluArray[index - 1].comboDiscount = new_discount;

			JsonObjectNodeBuilder parm;
			parm = ws.jsonFactory.BuildParms(new ParmVal("Id", index), new ParmVal("Discount", szdiscount));

			// ------------- START CELIAC AND MAX TICKET ------------------
			if (isNew)
				updateCeliacAndTicketAmt(index - 1, prevDisc, new_discount);
			else
				updateCeliacAndTicketAmt(index - 1, prevDisc, 0);
			// -------------- END BLOCK -----------------------------------
			SamMain.logger.fine("Updating GUI line " + index + " with  discount " + szdiscount + " given points " + linePoints);
			ws.jsonFactory.sendJson("GUI", "DISCOUNT", parm, null, null, 0, ws);

			// The customer display is refreshed only when the changed line is the last sold item.
			if (index == ws.T_Manager.getItemLines() && ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szTempDiscount != null
					&& ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szTempDiscount.length() > 1) {
				SamMain.logger.fine("Updating 2x20 with discount on last sold item: " + ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szTempDiscount);
				if (!ws.isHomeDelivery(ws.device_id.devicetype)) {
					String szDiscount = ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szTempDiscount.replace(",", "");
					int lineDisc = 0;
					int discPrice = 0;
					try {
						lineDisc = Integer.parseInt(szDiscount);
					} catch (NumberFormatException e) {
						SamMain.logger.warning("Tried to format not valid discount amount [" + szDiscount + "]");
						lineDisc = 0;
					}
					if (lineDisc != 0) {
						discPrice = ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].price - lineDisc;

						String szItemPrice = ws.formatCurrency.getFormatted(discPrice);
						String cuDisp = String.format("%20.20s#:%-3d%15s", ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].descr, ws.T_Manager.getItemCount(), szItemPrice);
						ws.display2x20.Out(cuDisp, 0, 0, ws);
					}
				}
			}
		}
	}

	// Builds the list of discounts on total, one entry per promotion
	public TotalDiscount[] getTotalDiscountsByPid() {
		// For each promo key, sums the non-voucher entries of TOTAL or TENDER promotions; reward
		// type 311 adds points and other types add amounts. A promotion with an amount shows the
		// formatted amount, and one with only points shows points divided by 100. Example: two 311
		// entries of 250 and 150 points give "4". It returns null, not an empty array, when
		// nothing qualifies.
		ArrayList<Object> totalDiscounts = new ArrayList<Object>();

		Set<String> kset = pluDiscByPid.keySet();
		SamMain.logger.finest("Checking promotion on totals ");
		for (String k : kset) {
			int totalPoints = 0;
			int totalDisc = 0;
			Set<PluDiscount> p = pluDiscByPid.get(k);
			for (PluDiscount pdisc : p) {
				if (pdisc.n0_promo_id < 0)
					continue; // negative promo id already processed
				String promoApplyOn = getApplyOn("" + pdisc.n0_promo_id);
				int rewardId = getRewardType("" + pdisc.n0_promo_id);
				if ((promoApplyOn.equalsIgnoreCase("TOTAL") || promoApplyOn.equalsIgnoreCase("TENDER")) && pdisc.n0_voucher_id == 0) {
					SamMain.logger.finest("====> Found PID " + k + " row " + pdisc.n0_itemrow_id + " dsc: " + pdisc.n2_disc_amt + " applies on: " + promoApplyOn);
					if (rewardId == 311)
						totalPoints += pdisc.n0_points;
					else
						totalDisc += pdisc.n2_disc_amt;
				}
			}
			if (totalDisc == 0 && totalPoints == 0)
				continue;
			String promoDescr = getDescr(k);
			if (totalDisc != 0) {
				String formattedAmt = ws.formatCurrency.getFormatted(totalDisc);
				totalDiscounts.add(new TotalDiscount(promoDescr, formattedAmt));
			} else if (totalPoints != 0) {
				totalDiscounts.add(new TotalDiscount(promoDescr, "" + (totalPoints / 100)));
			}
		}
		if (totalDiscounts.size() > 0) {

			return totalDiscounts.toArray(new TotalDiscount[totalDiscounts.size()]);
		}
		return null;
	}

	/**
	 * Collects each distinct positive promo id for which isLimitedAction returns 1. The database
	 * query runs once per entry, before the duplicate test, not once per id. It returns null when
	 * the list is empty.
	 */
	public ArrayList<String> getLimitedPromoIds() {
		ArrayList<String> limitedPromoIds = new ArrayList<String>();

		Set<String> kset = pluDiscByPid.keySet();
		SamMain.logger.finest("Checking LIMITED promotion... ");
		for (String k : kset) {
			Set<PluDiscount> p = pluDiscByPid.get(k);
			for (PluDiscount pdisc : p) {
				if (pdisc.n0_promo_id < 0)
					continue; // negative promo id already processed
				int limitedAction = isLimitedAction("" + pdisc.n0_promo_id);
				if (limitedAction == 1 && !limitedPromoIds.contains("" + pdisc.n0_promo_id)) {
					limitedPromoIds.add("" + pdisc.n0_promo_id);
				}
			}
		}
		if (limitedPromoIds.size() == 0)
			return null;
		return limitedPromoIds;
	}

	/**
	 * Sums points for reward type 311 and amounts for other types over the entries stored under
	 * the promo id. The type is looked up once, from the first matching entry. With
	 * firstRewardOnly, it returns as soon as the running sum is positive, so the result depends on
	 * the set's iteration order. It returns 0 when the promo has no entries.
	 */
	public int getRewardValueForPid(int promoId, boolean firstRewardOnly) {
		PluDiscount pd = new PluDiscount();

		Set<PluDiscount> collbypid = pluDiscByPid.get("" + promoId);
		int rewardAmt = 0;
		int rewardId = -1;
		if (collbypid != null) {
			SamMain.logger.info("getting given reward from Promo id: " + promoId);
			for (Iterator<PluDiscount> dscIterator = collbypid.iterator(); dscIterator.hasNext();) {
				pd = dscIterator.next();
				if (pd.n0_promo_id == promoId) {
					if (rewardId == -1)
						rewardId = getRewardType("" + pd.n0_promo_id);
					if (rewardId == 311)
						rewardAmt += pd.n0_points;
					else
						rewardAmt += pd.n2_disc_amt;
					if (firstRewardOnly && rewardAmt > 0)
						return rewardAmt;
				}
			}
			return rewardAmt;
		}
		return rewardAmt;
	}

	/**
	 * Counts the entries stored under the promo id; for ITEM promotions the count is multiplied by
	 * the trigger value. Example: 3 entries with trigger value 2 give 6. With no entries, the
	 * apply-on text stays empty and the result is 0.
	 */
	public int getItemsRewardedForPid(int promoId) {
		PluDiscount pd = new PluDiscount();
		Set<PluDiscount> collbypid = pluDiscByPid.get("" + promoId);
		String szApplyOn = "";
		int rewardedItems = 0;
		int triggerValue = 1;
		if (collbypid != null) {
			SamMain.logger.info("getting rewarded items from Promo id: " + promoId);
			for (Iterator<PluDiscount> dscIterator = collbypid.iterator(); dscIterator.hasNext();) {
				pd = dscIterator.next();
				if (pd.n0_promo_id == promoId)
					rewardedItems++;
				triggerValue = getTriggerValue("" + pd.n0_promo_id);
				szApplyOn = getApplyOn("" + pd.n0_promo_id);
			}
		}
		if ("ITEM".equalsIgnoreCase(szApplyOn))
			return (rewardedItems*triggerValue);
		else
			return rewardedItems;
	}

	// **************************************
	// ***** BEFORE: update GUI totals
	// ******************************************
	void updateGuiTotals(boolean calcDisc, Sam_2 ws) {
		// With calcDisc, first recomputes the total-level percentage, amount and points sums over
		// non-voided lines and stores them in T_Manager. The new total is the running total minus
		// the absolute total discount and item-discount sum, plus the absolute refund discount.
		// Example: 10000 - 500 - 300 + 0 gives 9200, and with 2000 already paid the balance due is
		// 7200.
		String tmp = "";
		int new_percOnTot = 0;
		int new_allwOnTot = 0;
		int new_ptsOnTot = 0;
		int runningTotal = ws.T_Manager.getRunningTotal();
		if (calcDisc) {

			int itemLines = ws.T_Manager.getItemLines();
			for (int e = 1; e <= itemLines; e++) {
				if (!ws.T_Manager.pluArray[e - 1].voided) {
					new_percOnTot += getDiscountsForThisEntry(e, AUTOPERC_ONTOTAL, 0, false);
					new_allwOnTot += getDiscountsForThisEntry(e, AUTOALLW_ONTOTAL, 0, false);
					new_ptsOnTot += getDiscountsForThisEntry(e, GIVEME_ALL_PTS, 0, false);
				}
			}
			ws.T_Manager.setdiscTotAllw(new_allwOnTot);
			ws.T_Manager.setdiscTotPerc(new_percOnTot);
			ws.T_Manager.setDiscTotPoints(new_ptsOnTot);
		}
		// The total discount is read after the setters above have stored the new sums.
		int totalDiscount = ws.T_Manager.getTotalDiscount();
		
			int total = runningTotal - Math.abs(totalDiscount) - Math.abs(ws.T_Manager.getDiscItemSum()) + Math.abs(ws.T_Manager.getDiscRefundItem());
			SamMain.logger.info("[runTotal: " + runningTotal + "] [totDsc: " + totalDiscount + "] [itmDsc: " + ws.T_Manager.getDiscItemSum() + "] [refDsc: " + ws.T_Manager.getDiscRefundItem()
					+ "] [NEW tot: " + total + "] [done paym: " + ws.T_Manager.partialPayment() + "] TOT points [" + new_ptsOnTot + "]");
			ws.T_Manager.setBalanceDue(total - ws.T_Manager.partialPayment());
			SamMain.logger.info("^^^ NEW Balance Due is: " + ws.T_Manager.getBalanceDue());
			tmp = ws.formatCurrency.getFormatted(total);
			// The GUI text appends the formatted sum of the total discount and the refund discount
			// to the formatted total.
			tmp += " Sconto " + ws.formatCurrency.getFormatted((totalDiscount + ws.T_Manager.getDiscRefundItem()));
			String tmp1 = Integer.toString(ws.T_Manager.getItemCount());

			// The per-promotion breakdown is attached only when getTotalDiscountsByPid returns
			// entries.
			TotalDiscount[] td = getTotalDiscountsByPid();
			GuiTotals gt = new GuiTotals();
			if (td != null) {
				gt.TotalDisc = td;
			}
			gt.Total = tmp;
			gt.ItemCnt = tmp1;
			gt.n0Total = total;
			gt.n0Discount = totalDiscount + ws.T_Manager.getDiscRefundItem();

			new JsonMessage("GUI", "GUI_TOTALS", null, null, null, null, 0, gt, ws);

	}

	/**
	 * Sums the amounts of positive-promo entries whose promotion has a customer condition other
	 * than null, ALL or NO_CARD. Voucher and total-level entries are included. The lookups go
	 * through ws.pim.hp, not through this instance's getters.
	 */
	public int getAllFidelityDiscounts() {
		Set<String> kset = pluDisc.keySet();
		int fidelityDiscount = 0;
		int discAmount = 0;

		for (String k : kset) {
			Set<PluDiscount> coll = pluDisc.get(k);
			if (coll != null) {
				for (PluDiscount pdisc : coll) {
					if (pdisc.n0_promo_id < 0)
						continue; // skip manual and rounding discounts
					fidelityDiscount = ws.pim.hp.getFidelityPromo("" + pdisc.n0_promo_id);
					if (fidelityDiscount == 1)
						discAmount += pdisc.n2_disc_amt;
				}
			}
		}
		SamMain.logger.info("Found Fidelity Discounts: " + discAmount);
		return discAmount;
	}

	/**
	 * Selectors for getDiscountsForThisEntry. ALLPERC_ONTOTAL and ALLALLW_ONTOTAL reach its
	 * default branch and so count every entry. The three points selectors sum points, and all
	 * others sum amounts.
	 */
	public final int MANUAL_ONITEM = 0;
	public final int AUTOMATIC_ONITEM = 1;
	public final int ALL_ONITEM = 2;
	public final int AUTOPERC_ONTOTAL = 3; // Automatic & Percentage on totals
	public final int AUTOALLW_ONTOTAL = 4;
	public final int ALLPERC_ONTOTAL = 5;
	public final int ALLALLW_ONTOTAL = 6;
	public final int ALL_ONTOTAL = 7;
	public final int GIVEME_ALL_ONITEM = 8;
	public final int POINTS_ONTOTAL = 9;
	public final int POINTS_ONITEM = 10;
	public final int GIVEME_ALL_PTS = 11;

	// This is used to get all discounts belonging to this TOTAL or ITEM to
	// display on PLU line
	public int getDiscountsForThisEntry(int index, int rewardtype, int pid, boolean doTrace) {
		PluDiscount pDisc = new PluDiscount();

		String szId = new String() + index;
		String szApplyOn = null;
		String discType = null;
		boolean bOnTotal = false;
		int allDisc = 0;
		Set<PluDiscount> coll = pluDisc.get(szId);
		if (coll != null) {
			for (Iterator<PluDiscount> dscIterator = coll.iterator(); dscIterator.hasNext();) {
				pDisc = dscIterator.next();
				if ((rewardtype == GIVEME_ALL_ONITEM || (pid <= 0 || pid == pDisc.n0_promo_id)) && pDisc.n0_voucher_id == 0) {
					// Positive ids read apply-on and discount type from the promotion record.
					// Rounding entries (-2) count as on total and other negative ids as
					// item-level, and both are typed AMT_OFF.
					if (pDisc.n0_promo_id > 0) {
						szApplyOn = getApplyOn("" + pDisc.n0_promo_id);
						bOnTotal = (szApplyOn.equalsIgnoreCase("TOTAL") || szApplyOn.equalsIgnoreCase("TENDER") ? true : false);
						discType = getDiscountType("" + pDisc.n0_promo_id);
					} else {
						if (pDisc.n0_promo_id == -2)
							bOnTotal = true;
						else
							bOnTotal = false;
						discType = "AMT_OFF";
					}
					if (doTrace)
						SamMain.logger.info("rwdTyp " + rewardtype + " idx: " + szId + " PID " + pDisc.n0_promo_id + " itemrow " + pDisc.n0_itemrow_id + " auto dsc: " + pDisc.n2_disc_amt
								+ " applies on: " + szApplyOn + " disctype " + discType);

					switch (rewardtype) {
					case GIVEME_ALL_ONITEM:
						break;
					case GIVEME_ALL_PTS: // Points everywhere...
						if (!discType.equalsIgnoreCase("POINTS"))
							continue;
						break;
					case AUTOMATIC_ONITEM:
						if (pDisc.n0_promo_id == -1 || bOnTotal || discType.equalsIgnoreCase("POINTS"))
							continue;
						break;
					case MANUAL_ONITEM:
						if (pDisc.n0_promo_id != -1)
							continue;
						break;
					case ALL_ONITEM:
						if (bOnTotal)
							continue;
						break;
					case ALL_ONTOTAL:
						if (!bOnTotal)
							continue;
						break;
					case AUTOPERC_ONTOTAL:
						if (!bOnTotal || !(discType.equalsIgnoreCase("PERC_OFF") || discType.equalsIgnoreCase("PERC_OFF_CEILING") || discType.equalsIgnoreCase("PERC_OFF_FLOOR")))
							continue;
						break;
					case AUTOALLW_ONTOTAL:
						if (!bOnTotal || !discType.equalsIgnoreCase("AMT_OFF"))
							continue;
						break;
					case POINTS_ONTOTAL:
						if (!bOnTotal || !discType.equalsIgnoreCase("POINTS"))
							continue;
						break;
					case POINTS_ONITEM:
						if (bOnTotal || !discType.equalsIgnoreCase("POINTS"))
							continue;
						break;
					default:
						break;
					}
					// The points selectors sum n0_points; all other selectors sum n2_disc_amt.
					if (rewardtype == POINTS_ONITEM || rewardtype == POINTS_ONTOTAL || rewardtype == GIVEME_ALL_PTS)
						allDisc += pDisc.n0_points;
					else
						allDisc += pDisc.n2_disc_amt;
					if (doTrace)
						SamMain.logger.info("------> bOnTotal " + bOnTotal + " discType " + discType + " discount:" + allDisc);
				}
			}
		}
		return allDisc;
	}

	// cancel all discounts belonging to this idx
	public int voidAllDiscountsMap(int id, boolean voidPoints) {
		// Removes every pluDisc entry of the line. With voidPoints false, it also removes
		// non-points entries from pluDiscByPid, reverses their VAT amount, and returns their
		// item-level non-voucher amounts, manual ones included. With voidPoints true, it returns
		// the item-level points of reward type 311 and leaves pluDiscByPid and VAT untouched.
		// pointsByAction is handled separately by removeEntryFromPointsByAction.
		PluDiscount pd = new PluDiscount();

		String szId = new String() + id;
		int discVoided = 0;
		boolean bOnTotal = false;
		boolean bPtsPromo = false;

		// Remove existing entry from single index hashmap
		Set<PluDiscount> coll = pluDisc.get(szId);
		if (coll != null) {
			for (Iterator<PluDiscount> dscIterator = coll.iterator(); dscIterator.hasNext();) {
				pd = dscIterator.next();
				dscIterator.remove();
				// Manual entries (-1) have no promotion record, so they are treated as item-level
				// and not as points.
				if (pd.n0_promo_id != -1) {
					String szApplyOn = getApplyOn(pd.n0_promo_id + "");
					int iRewardId = getRewardType(pd.n0_promo_id + "");
					bOnTotal = (szApplyOn.equalsIgnoreCase("TOTAL") || szApplyOn.equalsIgnoreCase("TENDER") ? true : false);
					bPtsPromo = (iRewardId == 311 ? true : false);
				} else {
					bPtsPromo = false;
					bOnTotal = false;
				}
				// Points entries removed while voidPoints is false stay in pluDiscByPid, and
				// nothing is added to the result for them.
				if (!(voidPoints || bPtsPromo)) {
					// cancel also discounts INSIDE pluDiscByPid
					PluDiscount pdByPid = new PluDiscount();
					Set<PluDiscount> p = pluDiscByPid.get(pd.n0_promo_id + "");
					if (p != null) {
						for (Iterator<PluDiscount> iter = p.iterator(); iter.hasNext();) {
							pdByPid = iter.next();
							if (pdByPid.n0_promo_id == pd.n0_promo_id && pdByPid.n0_itemrow_id == pd.n0_itemrow_id)
								iter.remove();
						}
					}
					// The VAT reversal skips vouchers and manual entries; rounding entries (-2)
					// are passed to updateVatTable.
					if (pd.n0_voucher_id == 0 && pd.n0_promo_id != -1) {
						SamMain.logger.info("###VAT DEBUG amt is " + pd.n2_disc_amt);
						ws.T_Manager.updateVatTable(szId, pd.n2_disc_amt);
					} else
						SamMain.logger.warning("Update VAT Table skipped voucher_id = " + pd.n0_voucher_id + " promoId = " + pd.n0_promo_id);
					// update discounts on item
					if (!bOnTotal && pd.n0_voucher_id == 0)
						discVoided += pd.n2_disc_amt;
				} else if (voidPoints && bPtsPromo && !bOnTotal)
					discVoided += pd.n0_points;
			}
		}
		return discVoided;
	}

	public void processPostXactCommands(JsonRootNode n, Sam_2 ws) {
	}

	// ###############################################################
	// ##################### SAVE PROMOTIONS IN HASH MAP##############
	// ###############################################################
	// Fill application once and for all with promotions contents
	public void savePromoRec(JsonRootNode n, Sam_2 ws) {
		if (setTransToSkip == ws.T_Manager.getTransactionNumber())
			return;
		// Copies each dbresults row into a new ElvisPromoRecord by reflection. For every declared
		// field, the JSON member of the same name is read and converted to the field's type.
		// sz_discount_type is filled afterwards from the reward table. Records are keyed by n0_id,
		// so a later row with the same id replaces an earlier one.
		int j = 0;
		String fldValue = null;
		boolean boolValue = false;
		ElvisPromoRecord ep = new ElvisPromoRecord();

		JsonNode jsonParms = ws.jsonFactory.getJnode().getNode("parms");
		List<JsonNode> jsonParmArray = ws.jsonFactory.getParmArrayList("dbresults", jsonParms);

		Class<?> c = ep.getClass();
		Field[] fields = c.getDeclaredFields();

		for (JsonNode jn : jsonParmArray) {
			for (j = 0; j < fields.length; j++) {
				try {
					String fieldName = fields[j].getName();
					// Skipped here because it is set from the reward table after the field loop.
					if (fieldName.equalsIgnoreCase("sz_discount_type"))
						continue;
					// A missing member makes the argo getter throw IllegalArgumentException. The
					// catch below skips the field, which keeps its default value.
					if (jn.isNullNode(fieldName))
						fldValue = null;
					else if (jn.isNumberValue(fieldName))
						fldValue = jn.getNumberValue(fieldName);
					else if (jn.isBooleanValue(fieldName))
						boolValue = jn.getBooleanValue(fieldName);
					else
						fldValue = jn.getStringValue(fieldName);
				} catch (IllegalArgumentException i) {
					// Not present!
					MainElvis.logger.finer("Error field [" + fields[j].getName() + "] Not present!");
					continue;
				}
				try {
					Object ftype = fields[j].getType();
					// JSON null becomes "0" for numeric and boolean types and "" for String and
					// array types before conversion, so a null int field ends up as 0.
					if (fldValue == null)
						switch (ftype.toString()) {
						case "int":
						case "byte":
						case "short":
						case "boolean":
						case "long":
							fldValue = "0";
							break;
						case "class java.lang.String":
						case "class [B":
						case "class [I":
						case "class [S":
						case "class [J":
						case "class [Z":
						case "class [Ljava.lang.String;":
							fldValue = "";
							break;

						}
					String fv = fldValue.trim();

					// Class.toString gives "int" for primitives and "class java.lang.String" for
					// String. Array types are logged as unsupported and left unset.
					switch (ftype.toString()) {
					case "int":
						fields[j].set(ep, Integer.parseInt(fv));
						break;
					case "byte":
						fields[j].set(ep, Byte.parseByte(fv));
						break;
					case "short":
						fields[j].set(ep, Short.parseShort(fv));
						break;
					case "boolean":
						fields[j].setBoolean(ep, boolValue);
						break;
					case "long":
						fields[j].set(ep, Long.parseLong(fv));
						break;
					case "class java.lang.String":
						String strValue = fv;
						if (strValue.endsWith("\n")) {
							strValue = strValue.substring(0, strValue.length() - 1);
						}
						fields[j].set(ep, strValue);
						break;
					case "class [B":
					case "class [I":
					case "class [S":
					case "class [J":
					case "class [Z":
					case "class [Ljava.lang.String;":
					default:
						SamMain.logger.warning("Field Type " + ftype.toString() + " not supported!");
						break;
					}

				} catch (Exception e) {
					// An error occurred
					MainElvis.logger.logException(e);
				}
			}

			// now I get discount_type from reward table
			ep.sz_discount_type = getDiscountTypeFromDb(ep.n0_reward_id, ws);
			MainElvis.logger.info("sz_discount_type: " + ep.sz_discount_type + " pid: " + ep.n0_id + " Voucher id: " + ep.n0_voucher_id + " Campaign Id: " + ep.n0_campaign_id + " Initiative Id: "
					+ ep.n0_initiative_id);

			// A fresh record is created for the next row, so the one just stored is not
			// overwritten.
			elvisPromoTable.put(new Integer(ep.n0_id), ep);
			ep = new ElvisPromoRecord();
		}
	}

	/**
	 * Parses the id as an Integer, so a non-numeric id throws NumberFormatException, and returns
	 * null with a warning when no record exists. getApplyOn, getDiscountType and getInitiativeId
	 * handle that null; the other getters expect the record to exist.
	 */
	private ElvisPromoRecord getEp(String id) {
		Integer pid = new Integer(id);
		ElvisPromoRecord ep = elvisPromoTable.get(pid);
		// Check if promotion exists in Dictionary!
		if (ep == null) {
			MainElvis.logger.warning("Promotion ID <" + id + "> not found! returning null");
			return null;
		}
		return ep;
	}

	public int getRewardType(String szPromoId) {
		return getEp(szPromoId).n0_reward_id;
	}

	public int getVoucherId(String szPromoId) {
		return getEp(szPromoId).n0_voucher_id;
	}

	public String getApplyOnCode(String szPromoId) {

		String onCode = getEp(szPromoId).sz_apply_on_code;
		if (onCode == null)
			onCode = "";
		return onCode;
	}

	public int getTriggerValue(String szPromoId) {
		return getEp(szPromoId).n0_trigger_value;
	}

	public int getTriggerValueTo(String szPromoId) {
		return getEp(szPromoId).n0_trigger_value_to;
	}

	/**
	 * For an unknown id, raises error 0020 through errorManager and returns null; otherwise it
	 * looks the record up a second time to return its apply-on value.
	 */
	public String getApplyOn(String szPromoId) {
		ElvisPromoRecord ep = getEp(szPromoId);
		if (ep == null) {
			ws.errorManager.exec("SAM", "0020", ws);
			return null;
		}
		return getEp(szPromoId).sz_apply_on;
	}

	public String getTriggerCodeType(String szPromoId) {
		String type = getEp(szPromoId).sz_trigger_code_type;
		if (type == null)
			type = "";
		return type;
	}

	public int getCampaignId(String szPromoId) {
		return getEp(szPromoId).n0_campaign_id;
	}

	/**
	 * Returns -1 when the promotion is unknown.
	 */
	public int getInitiativeId(String szPromoId) {
		int val = -1;
		try {
			val = getEp(szPromoId).n0_initiative_id;
		} catch (NullPointerException e) {
			
		}
		return val;
	}
	
	/**
	 * Resolves the initiative through ws.pim.hp and returns null when it is -1. Otherwise it
	 * returns the raw query result when isQueryResultOk accepts it, and null after logging when it
	 * does not.
	 */
	public String getInitiativeDescription(String pid){
		int initiativeId = ws.pim.hp.getInitiativeId(pid);
		if (initiativeId == -1)
			return null;
		String szQuery = "SELECT sz_description FROM promodef.initiative WHERE n0_id = " + initiativeId;
		String q_result = SendYB.execute(1002, szQuery, ws);
		if (BaseElvis.isQueryResultOk(q_result)) {
			return q_result;
		} else {
			MainElvis.logger.severe("Error executing: " + szQuery + " result is: " + q_result);
			return null;
		}
	}

	public String getDescr(String szPromoId) {
		String descr = getEp(szPromoId).sz_description;
		if (descr == null)
			descr = " ";
		return descr;
	}

	public int getPercOff(String szPromoId) {
		return getEp(szPromoId).n0_reward_value;
	}

	/**
	 * Returns 1 unless the customer condition is null, ALL or NO_CARD, compared without case.
	 */
	public int getFidelityPromo(String szPromoId) {
		String toWho = getEp(szPromoId).sz_customer_condition_type;
		if (toWho == null)
			return 0;
		else if (toWho.equalsIgnoreCase("ALL") || toWho.equalsIgnoreCase("NO_CARD"))
			return 0;
		else
			return 1;
	}

	public String getSzHostCampaign(String szPromoId) {
		String campaign = getEp(szPromoId).sz_host_id;
		if (campaign == null)
			campaign = " ";
		return campaign;
	}

	/**
	 * The reward's description column becomes the discount type. Later code compares that string
	 * with names such as AMT_OFF, PERC_OFF and POINTS. The raw query result is returned even when
	 * it reports an error.
	 */
	public String getDiscountTypeFromDb(int n0_reward_id, Sam_2 ws) {
		String query = "select sz_description from promodef.reward where n0_id = " + n0_reward_id;
		return SendYB.execute(1002, query, ws);
	}

	/**
	 * Returns " " for an unknown promotion or a null type. That value matches none of the named
	 * types, so such entries fall to the default branches of the switches that use it.
	 */
	public String getDiscountType(String szPromoId) {

		String type = null;
		ElvisPromoRecord promoRecord = getEp(szPromoId);
		if (promoRecord != null)
			type = promoRecord.sz_discount_type;

		if (type == null)
			type = " ";
		return type;
	}

	// **************************************
	// ******* AFTER: total handling *******
	// **************************************

	public void promoTotalComplete(JsonRootNode n, Sam_2 ws) throws CyviRelException {
		if (setTransToSkip == ws.T_Manager.getTransactionNumber())
			return;
		SamMain.logger.info("### Balance due is     " + ws.T_Manager.getBalanceDue());
		SamMain.logger.info("### getTotalPercDisc() " + ws.T_Manager.getTotalPercDisc());
		SamMain.logger.info("### getTotalAllwDisc() " + ws.T_Manager.getTotalAllwDisc());
		BaseElvis.logger.info("!!! PROMO ENGINE COMPLETE !!!");
		// Pauses the calling thread for 500 ms before tender handling begins.
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}

		// Kiosk do not have tender handling
		if (!ws.isKiosk()) {
			// Tender handling starts by constructing TenderHandling. After that, the
			// payment-in-progress flags are cleared and the lock named after this class is
			// released.
			new TenderHandling(ws);
			ws.setPaymentInProgress(false);
			Sam_2.samPaymentInProgress = false;
			Sam_2.opidPaymentInProgress = -1;

			Lock.release(this.getClass().getCanonicalName(), ws);
			// Split transaction: the loop returns at the first item not flagged as paid, after
			// asking T_Manager to resend the transaction. Only when every original item is flagged
			// does the split complete and the list get cleared.
			if (ws.T_Manager.originalPluA.size() > 0) {
				for (Plu p : ws.T_Manager.originalPluA) {
					// Items with flag 0x80 are already paid
					if ((p.itemType & 0x0080) == 0x0080)
						continue;
					try {
						ws.T_Manager.reSendTransactionWithItemPaid(ws);
					} catch (RemoteException e) {
						SamMain.logger.logException(e);
					}
					return;
				}
				SamMain.logger.info("Split Transaction completed!");
				ws.T_Manager.originalPluA.clear();
				// Device types 18 and 22 clear the cart; type 22 also sends its bar-self status to
				// the GUI.
				if (ws.getDeviceType() == 18 || ws.getDeviceType() == 22) {
					ws.T_Manager.cleanCart(false, true, ws);
				}
				// switch in GUI from Aperta/Chiusa the BAR Self device
				if (ws.getDeviceType() == 22) {
					JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("BarSelfStatus", ws.bBarSelfActive));
					ws.jsonFactory.sendJson("GUI", "CMD_SET_BARSELF_STATUS", parm, null, null, 0, ws);
				}
			}

			SamMain.logger.info("Is Transaction in progress = " + ws.T_Manager.isTransInProgress() + " Balance Due = " + ws.T_Manager.getBalanceDue());
			// Runs only when no transaction is in progress and nothing is due. Device type 17 goes
			// back to asking for a table, and type 20 leaves supervisor mode and calls
			// Scale.finalTareAlignment.
			if (ws.T_Manager.isTransInProgress() == false && ws.T_Manager.getBalanceDue() == 0) {
				if (ws.getDeviceType() == 17) {
					ws.rgh.goToAskTable();
				} else if (ws.getDeviceType() == 20) {
					ws.supervisor.setSupervisorMode(false);
					ws.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", ws.jsonFactory.BuildParms(new ParmVal("Enable", false)), null, null, 0, ws);
					SamMain.logger.info("-----> Entering initialTareAlignment() <--------");
					Scale.finalTareAlignment(ws);
					SamMain.logger.info("-----> back from initialTareAlignment() <--------");
				}
			}
			ws.T_Manager.setPaymentInProgress(false);
			
			// Voids each live line flagged to be voided on tender cancel, and tells the GUI by its
			// 1-based id.
			for (int i = 0 ; i < ws.T_Manager.pluArray.length; i++){
				Plu _plu = ws.T_Manager.pluArray[i];
				if (_plu !=null && !_plu.voided && _plu.isVoidOnTenderCancel() ){
					BaseElvis.logger.info("Voiding PLU on Tender Cancel: " + BaseElvis.gson.toJson(_plu));
					ws.T_Manager.voidItem(i + 1, true);
					JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Id", Integer.toString(i+1)));
					ws.jsonFactory.sendJson("GUI", "VOID_PLU", parm, null, null, 0, ws);
				}
			}

		} else {
			KioskPay.finalizeKioskPayment(ws);
		}

	} // END promoTotalComplete

	/**
	 * Set by setEurecartSync and cleared by promoSyncTotalComplete or by the wait timeout in
	 * waitEurecartSyncTotalComplete.
	 */
	private boolean eurecartOrderSyncTotal = false;
	/**
	 * Together with orderTenderId and orderTenderAmount, records a delivered order. The next
	 * promoSyncTotalComplete completes it once and then clears the flag.
	 */
	private boolean orderDeliveredFlag = false;
	private int orderTenderId = 0;
	private int orderTenderAmount = 0;
	
	public void setEurecartSync(boolean val) {
		eurecartOrderSyncTotal = val; 
	}

	/**
	 * Polls processPimMsg about every 10 ms, up to 600 times, while eurecartOrderSyncTotal stays
	 * set. After 250 polls it opens a spinner dialog. On timeout it clears the flag and logs an
	 * error. The body runs at least once even when the flag is already false, and
	 * INFO_DIALOG_CLOSE is sent in every case.
	 */
	public void waitEurecartSyncTotalComplete() {
		int waitCount = 0;
		do {
		try {
			Thread.sleep(10);
			ws.pim.processPimMsg();
		} catch (InterruptedException e) {}
		waitCount++;
		if (waitCount == 250) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51702, 0)), 
					new ParmVal("Info3", ws.lh.getMsg(50086, 0)), 
					new ParmVal("Image", "spinner"), 
					new ParmVal("Button", ""), 
					new ParmVal("Callback", "NONE"));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
		}
		// Eurecart took too much time... break the wait for sync total
		} while (eurecartOrderSyncTotal && waitCount < 600);
		if (eurecartOrderSyncTotal) { 
			SamMain.logger.severe("!!!!!!NO Answer from PIM for Eurecart promotions!!!!!!");
			eurecartOrderSyncTotal = false;
		}
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	}
	
	public void orderDeliveredProcessing(int tenderId, int tenderAmount) {
		orderDeliveredFlag = true;
		orderTenderId = tenderId;
		orderTenderAmount = tenderAmount;
	}

	
	/**
	 * Device type 28 receives a per-line map of the promotions applied; other devices receive
	 * SYNC_TOTAL with null parms. The method then clears the sync wait, marks combo processing
	 * complete, and runs any deferred order-delivered completion once.
	 */
	public void promoSyncTotalComplete(JsonRootNode n, Sam_2 ws) {
		SamMain.logger.info("promoSyncTotalComplete received! Sending SYNC_TOTAL to GUI...");
		
		Object parms = null;

		if (ws.getDeviceType() == 28) {
			HashMap<Integer, HashMap<String, PLUAppliedPromo>> cartPromos = new HashMap<Integer, HashMap<String,PLUAppliedPromo>>();
			BaseElvis.logger.finer("-------------------------------------------");
			BaseElvis.logger.finer("LOGGING PLU PROMOTIONS");
			BaseElvis.logger.finer("-------------------------------------------\n");
			
			// Every line from 1 to getItemLines gets a map, voided lines and lines without entries
			// included; the latter get an empty map.
			for (int itemInd=1; itemInd <= ws.T_Manager.getItemLines(); itemInd++){
				Set<PluDiscount> coll = pluDisc.get("" + itemInd);
				HashMap<String, PLUAppliedPromo> pluPromos = new HashMap<String, PLUAppliedPromo>();
				BaseElvis.logger.finer("-------------------------------------------");
				BaseElvis.logger.finer("  PLU ITEM - INDEX: " + itemInd);
				BaseElvis.logger.finer("-------------------------------------------\n");
				if (coll != null) {
					for (PluDiscount pDisc : coll) {
						// Skips an entry when its points, amount and logged discount are all zero,
						// or when it belongs to a voucher.
						if (pDisc.n0_points == 0 && pDisc.n2_disc_amt == 0 && pDisc.log_discount == 0 || pDisc.n0_voucher_id != 0)
							continue;
						String szPromoId = new String() + pDisc.n0_promo_id;
						BaseElvis.logger.finer("    PROMO INFO ----------------------------");
						BaseElvis.logger.finer("    - szIdx: " + pDisc.szIdx);
						BaseElvis.logger.finer("    - n0_promo_id: " + pDisc.n0_promo_id);
						BaseElvis.logger.finer("    - n0_points: " + pDisc.n0_points);
						BaseElvis.logger.finer("    - n2_disc_amt: " + pDisc.n2_disc_amt);
						BaseElvis.logger.finer("    - n2_perc_off: " + pDisc.n2_perc_off);
						BaseElvis.logger.finer("    - log_discount: " + pDisc.log_discount);
						if (pDisc.n0_promo_id > 0) {
							BaseElvis.logger.finer("    - getDescr: " + getDescr(szPromoId));
							BaseElvis.logger.finer("    - getRewardType: " + getRewardType(szPromoId));
							BaseElvis.logger.finer("    - getApplyOn: " + getApplyOn(szPromoId));
							BaseElvis.logger.finer("    - getSzHostCampaign: " + getSzHostCampaign(szPromoId));
						}
						BaseElvis.logger.finer("-------------------------------------------\n");
						PLUAppliedPromo pluAP = new PLUAppliedPromo();
						// Manual and rounding entries have no promotion record, so their promo
						// fields keep their defaults.
						if (pDisc.n0_promo_id > 0) {
							pluAP._promoId =  pDisc.n0_promo_id;
							pluAP.promoType = getRewardType(szPromoId);
							pluAP.promoLevel = getApplyOn(szPromoId);
							pluAP.description = getDescr(szPromoId);
							pluAP.promoIdToLog = getSzHostCampaign(szPromoId);
						}
						pluAP.quantity = 1;
						// Sends the percentage when it is positive, otherwise the amount. In this
						// class only updManualDiscountMap sets n2_perc_off.
						pluAP.amount = (pDisc.n2_perc_off > 0 ? pDisc.n2_perc_off : pDisc.n2_disc_amt);
						// Keyed by the entry's place in the line map, so every promotion of the
						// line is kept.
						pluPromos.put(String.valueOf(pluPromos.size()), pluAP);
					}
				}
				cartPromos.put(itemInd, pluPromos);

			}
			parms = cartPromos;
		}
		new JsonMessage("GUI", "SYNC_TOTAL", null, null, null, null, 0, parms, ws);

		if (eurecartOrderSyncTotal)
			eurecartOrderSyncTotal = false;
		
		if (comboProcessComplete == false){
			SamMain.logger.info("we were waiting for COMBO item TOO...");
			comboProcessComplete = true;
		}

		if (orderDeliveredFlag)
			ws.completeOrderDelivered(orderTenderId, orderTenderAmount);
		orderDeliveredFlag = false;
	}

	public void promoTenderComplete(JsonRootNode n, Sam_2 ws) {
		// The wait flag is cleared before the skip check, so a caller waiting on bWaitPimMsg is
		// released even for a skipped transaction.
		ws.pim.bWaitPimMsg = false;
		if (setTransToSkip == ws.T_Manager.getTransactionNumber())
			return;
		SamMain.logger.info("promoTenderComplete");
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	}

	public void deleteTenderComplete(JsonRootNode n, Sam_2 ws) {
		// As in promoTenderComplete, the wait flag is cleared before the skip check.
		ws.pim.bWaitPimMsg = false;
		if (setTransToSkip == ws.T_Manager.getTransactionNumber())
			return;
		SamMain.logger.info("deleteTenderComplete");
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	}

	// *************************************
	// ****** LOG - POS RECEIPT ********
	// *************************************

	private void debugMultiMap(String index) {
		SamMain.logger.info("DEBUG DEBUG DEBUG");
		Set<PluDiscount> coll = pluDisc.get(index);
		if (coll != null) {
			for (PluDiscount pDisc : coll) {
				SamMain.logger.info("Found discount @idx: " + index + " pid:" + pDisc.n0_promo_id + " dsc: " + pDisc.n2_disc_amt);
			}
			return;
		}
	}

	/**
	 * Builds an HTML fragment that starts with <br/> and has one line per positive-promo entry of
	 * the line: id, description and amount, or points formatted as currency. It returns "" when
	 * the line has no such entry.
	 */
	public String getDiscountInfo(String szIndex, Sam_2 ws) {
		String szInfo = new String();
		String szTmp = "";
		boolean bFound = false;

		szInfo = "<br/>";

		Set<PluDiscount> coll = pluDisc.get(szIndex);
		if (coll != null) {
			for (PluDiscount pDisc : coll) {
				if (pDisc.n0_promo_id < 0)
					continue;
				if (pDisc.n2_disc_amt != 0)
					szTmp = ws.formatCurrency.getFormatted(pDisc.n2_disc_amt);
				else if (pDisc.n0_points != 0)
					szTmp = "pts " + ws.formatCurrency.getFormatted(pDisc.n0_points);
				szInfo += new String("id ") + pDisc.n0_promo_id + " " + getDescr("" + pDisc.n0_promo_id) + " " + szTmp + "<br/>";
				SamMain.logger.info("Found discount @idx: " + szIndex + " auto dsc: " + pDisc.n2_disc_amt);
				bFound = true;
			}
			return (bFound ? szInfo : "");
		}
		return "";
	}

	// ***************************************************
	// *********************** EurecaCard
	// ***************************************************
	public String getTenderPromoInfo() {
		// Sums the amounts of entries whose promotion has trigger code type TENDER. It returns
		// formatted text for the first key, in set iteration order, at which the running sum is
		// non-zero, and "" when none is found.
		int tenderDiscount = 0;

		Set<String> kset = pluDiscByPid.keySet();
		for (String k : kset) {
			Set<PluDiscount> p = pluDiscByPid.get(k);
			for (PluDiscount pdisc : p) {
				if (pdisc.n0_promo_id < 0)
					continue;
				String promoTrigger = ws.pim.hp.getTriggerCodeType(pdisc.n0_promo_id + "");
				if (promoTrigger.equalsIgnoreCase("TENDER")) {
					tenderDiscount += pdisc.n2_disc_amt;
					SamMain.logger.info("Found discount " + pdisc.n2_disc_amt + " for PID " + pdisc.n0_promo_id + "");
				}
			}
			if (tenderDiscount != 0) {
				String descr = ws.pim.hp.getDescr(k);
				String szCurrency = ws.formatCurrency.getFormatted(tenderDiscount);
				return "Sconto &euro; " + szCurrency + " " + descr;
			}
		}
		return "";
	}

	// *******************************************
	// ********* U P D M A N U A L D S C M A P
	// ***********************
	// *******************************************
	public void updManualDiscountMap(int id, int discount, String reason, String szDescr, int percentage, String szRwdTyp) {
		// Replaces the manual entry of the line: every existing promo id -1 entry is removed and
		// one new entry with the given amount is added. Only pluDisc changes, so manual discounts
		// never appear in the per-promotion views. A reason or reward type that does not parse
		// leaves that field at its default.
		PluDiscount pd = new PluDiscount();

		String szId = new String() + id;
		int new_discount = discount;
		Set<PluDiscount> coll = pluDisc.get(szId);
		if (coll != null) {
			for (Iterator<PluDiscount> dscIterator = coll.iterator(); dscIterator.hasNext();) {
				pd = dscIterator.next();
				if (pd.n0_promo_id == -1) {
					SamMain.logger.info("Removing old MANUAL discount idx: " + szId + " old dsc: " + pd.n2_disc_amt + " new dsc: " + new_discount);
					dscIterator.remove();
				}
			}
		}
		pd = new PluDiscount();
		pd.n0_promo_id = -1;
		pd.n2_disc_amt = new_discount;

		try {
			pd.n0_man_disc_type = Integer.parseInt(szRwdTyp);
		} catch (NumberFormatException e) {
			SamMain.logger.warning("Malformed reward type: " + szRwdTyp);
		}

		try {
			pd.n0_reason_code = Integer.parseInt(reason);
		} catch (NumberFormatException e) {
			SamMain.logger.warning("Malformed reason type: " + reason);
		}

		pd.szPromoDecr = new String(szDescr);
		pd.n2_perc_off = percentage;
		pd.n0_itemrow_id = 1000000 + id; // no itemrow id for manual discount
		pluDisc.put(szId, pd);
		SamMain.logger.info("Added manual discount to MAP, idx: " + szId + " disc value: " + new_discount + " reason code:" + reason);
	}

	/**
	 * With isItemDisc false, prints the total-level discounts per promo key, plus their points
	 * when printTotPoints is set. With isItemDisc true, prints the item-level discounts and earned
	 * points of line id, each promotion once.
	 */
	void printDiscount(boolean isItemDisc, boolean printTotPoints, int id, Receipt receipt, HtmlReceipt hRcpt, boolean ecommerce, EcommerceReceipt eRcpt, Sam_2 ws) {
		PluDiscount pDisc;
		String szId = new String() + id;
		String szPromoDescr = "";
		String szManualDescr = "";
		int lineDiscount = 0;
		int lineManualDiscount = 0;
		List<Integer> processedpid = new LinkedList<Integer>();
		
		if (isItemDisc == false) {
			// rTot starts at the net total plus the total discount and drops by each discount
			// printed, so each subtotal shows the amount before that discount. Example: net 9000
			// with total discount 1000 prints subtotal 10000 and a discount of 600, and the next
			// subtotal is 9400.
			int rTot = ws.T_Manager.getNetTotal() + ws.T_Manager.getTotalDiscount();
			int totalDisc = 0;
			int totalPts = 0;
			boolean roundDisc = false;
			String descr = "";
			String prtLine = "";
			String roundDescr = "";

			// Print all discounts on totals
			Set<String> kset = pluDiscByPid.keySet();
			for (String k : kset) {
				totalDisc = 0;
				totalPts = 0;
				String promoApplyOn = null;
				Set<PluDiscount> p = pluDiscByPid.get(k);
				String triggerType = "";
				for (PluDiscount pdisc : p) {
					if (pdisc.n0_voucher_id != 0)
						continue; // Do not process label on vouchers
					// Rounding entries are forced to TOTAL and printed with their own stored
					// description.
					if (pdisc.n0_promo_id == -2) {
						promoApplyOn = "TOTAL";
						roundDisc = true;
						roundDescr = pdisc.szPromoDecr;
						triggerType="";
					} else {
						promoApplyOn = ws.pim.hp.getApplyOn("" + pdisc.n0_promo_id);
						triggerType = ws.pim.hp.getTriggerCodeType("" + pdisc.n0_promo_id);
						int rewardType = ws.pim.hp.getRewardType("" + pdisc.n0_promo_id);
						// Entries of reward types 319 and 322 are left out of the total-level
						// printout.
						if (rewardType == 319 || rewardType == 322)
							continue;
					}
					SamMain.logger.finer(
							"PRT Found PID " + k + " itemrow " + pdisc.n0_itemrow_id + " dsc: " + pdisc.n2_disc_amt + " pts: " + pdisc.n0_points + " applies on: " + promoApplyOn);
					
					if (promoApplyOn.equalsIgnoreCase("TOTAL") || promoApplyOn.equalsIgnoreCase("TENDER")) {
						totalDisc += pdisc.n2_disc_amt;
						totalPts += pdisc.n0_points;
					}
				}
				if (totalDisc != 0) {
					descr = "";
					if (roundDisc)
						descr = roundDescr;
					else{
						int pid = Integer.parseInt(k);
						// With scontrinoInChiaro, positive promotions not triggered by TERM_ID
						// print their initiative description instead of the promotion description.
						// triggerType comes from the last entry visited for the key.
						if (pid > 0 && Parms.scontrinoInChiaro && !"TERM_ID".equalsIgnoreCase(triggerType))
							descr = getInitiativeDescription(k);
						else
							descr = ws.pim.hp.getDescr(k);
					}
					receipt.Subtotal("",rTot,ws);
					receipt.DiscTotal(descr, totalDisc,ws);
					rTot -= totalDisc;
				}
				// Item points added up by the item-level path below are printed here once, then
				// reset to 0.
				if (printTotPoints) {
					if (totalPts != 0) {
						descr = ws.pim.hp.getDescr(k);
						prtLine = descr + " erogati " + totalPts;
						receipt.printNF(prtLine, ws);
						// Log points of item
						int itemPts = ws.T_Manager.getItemPoints();
						if (itemPts != 0) {
							prtLine = "punti articolo erogati " + itemPts;
							receipt.printNF(prtLine, ws);
							ws.T_Manager.setItemPoints(0);
						}
					}
				}
			}
			return;
		}

		// Each promo id is handled once per line. Amounts come from getDiscountsForThisEntry
		// filtered on that id, so several entries of one promotion print as one sum.
		Set<PluDiscount> coll = pluDisc.get(szId);
		if (coll != null) {
			for (Iterator<PluDiscount> dscIterator = coll.iterator(); dscIterator.hasNext();) {
				lineDiscount = 0;
				pDisc = dscIterator.next();
				if (pDisc.n0_voucher_id != 0)
					continue; // Do not process label on vouchers
				if (processedpid.contains(pDisc.n0_promo_id))
					continue;
				int linePoints;
				String promoApplyOn;
				if (pDisc.n0_promo_id < 0) {
					// MANUAL_ONITEM keeps only id -1 entries. Their sum is printed once, after the
					// loop.
					lineManualDiscount = getDiscountsForThisEntry(id, MANUAL_ONITEM, pDisc.n0_promo_id, false);
					linePoints = 0;
					promoApplyOn = "ITEM";
					szManualDescr = pDisc.szPromoDecr;
				} else {
					lineDiscount = getDiscountsForThisEntry(id, AUTOMATIC_ONITEM, pDisc.n0_promo_id, false);
					linePoints = getDiscountsForThisEntry(id, POINTS_ONITEM, pDisc.n0_promo_id, false);
					szPromoDescr = ws.pim.hp.getDescr("" + pDisc.n0_promo_id);
					promoApplyOn = ws.pim.hp.getApplyOn("" + pDisc.n0_promo_id);
				}
				SamMain.logger.info("Found discount @idx: " + szId + " auto dsc: " + pDisc.n2_disc_amt + " PID " + pDisc.n0_promo_id + " processedpid " + processedpid + " applies on " + promoApplyOn);

				processedpid.add(pDisc.n0_promo_id);

				// Total-level promotions are printed by the total path. For one configured retail
				// name, TOTAL promotions also print a marker line with the description here.
				if (promoApplyOn.equalsIgnoreCase("TOTAL") || promoApplyOn.equalsIgnoreCase("TENDER")) {
					if (promoApplyOn.equalsIgnoreCase("TOTAL") && "SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName()))
					{
						String prtLine = "   *"+szPromoDescr;
						receipt.printNF(prtLine, ws);
					}
						
					continue;
				}
				
				if (pDisc.n0_promo_id > 0){
					int rwdType = ws.pim.hp.getRewardType("" + pDisc.n0_promo_id);
					if (rwdType == 319 || rwdType == 322)
						continue;
				}
				if (lineDiscount != 0) {
					receipt.Discount(szPromoDescr, lineDiscount, ws);
				}
				// Print points earned
				if (linePoints != 0) {
					String prtLine = szPromoDescr + "   " + linePoints;
					receipt.printNF(prtLine, ws);
					// Line points are added to T_Manager's item points, which the total path
					// prints and resets.
					int tmpItemPoints = ws.T_Manager.getItemPoints() + linePoints;
					ws.T_Manager.setItemPoints(tmpItemPoints);
				}
			}
			if (lineManualDiscount != 0) {
				receipt.Discount(szManualDescr, lineManualDiscount, ws);
			}
		}
	}

	public int printTotalDiscountPortion(int balance, Receipt r, Sam_2 ws) {
		HashMap<Integer, Integer> discByPid = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> ptsByPid = new HashMap<Integer, Integer>();
		int totalDisc = 0, totalPts = 0, lineDisc = 0, linePts = 0;
		SamMain.logger.info("Checking discounts on total ... ");
		for (int e = 0; e < ws.T_Manager.getItemLines(); e++) {
			if (!ws.T_Manager.pluArray[e].blChecked || ws.T_Manager.pluArray[e].voided || ws.T_Manager.pluArray[e].refund || (ws.T_Manager.pluArray[e].itemType & 0x0080) == 0x0080)
				continue;
			// Print all discounts on Total
			String szId = new String() + (e + 1);
			Set<PluDiscount> coll = pluDisc.get(szId);
			for (PluDiscount pDisc : coll) {
				if (pDisc.n0_promo_id < 0)
					continue;
				lineDisc = 0;
				linePts = 0;
				String promoApplyOn = ws.pim.hp.getApplyOn("" + pDisc.n0_promo_id);
				if (promoApplyOn.equalsIgnoreCase("TOTAL") || (promoApplyOn.equalsIgnoreCase("TENDER"))) {
					SamMain.logger.info(
							"->Found PID " + pDisc.n0_promo_id + " id " + pDisc.n0_itemrow_id + " dsc: " + pDisc.n2_disc_amt + " pts: " + (pDisc.n0_points / 100) + " applies on: " + promoApplyOn);
					totalDisc += pDisc.n2_disc_amt;
					totalPts += pDisc.n0_points;
					// lineDisc and linePts stay 0 for entries that are not on total, so only
					// discounts on total are added under their promo id.
					lineDisc = pDisc.n2_disc_amt;
					linePts = pDisc.n0_points;
				}
				if (lineDisc != 0) {
					Integer disc = discByPid.get(new Integer(pDisc.n0_promo_id));
					if (disc != null)
						lineDisc += disc.intValue();
					discByPid.put(new Integer(pDisc.n0_promo_id), lineDisc);
				}
				if (linePts != 0) {
					Integer pts = ptsByPid.get(new Integer(pDisc.n0_promo_id));
					if (pts != null)
						linePts += pts.intValue();
					ptsByPid.put(new Integer(pDisc.n0_promo_id), linePts);
				}
			}
		}
		if (totalDisc != 0) {
			for (Integer key : discByPid.keySet()) {
				Integer discEntry = discByPid.get(key);
				int discToPrint = discEntry.intValue();
				String szPromoDescr = ws.pim.hp.getDescr("" + key);
				if (discToPrint != 0) {
					r.Subtotal("",balance,ws);
					r.DiscTotal(szPromoDescr, discToPrint,ws);
					balance -= discToPrint;
				}
			}
		}
		if (totalPts != 0) {
			for (Integer key : ptsByPid.keySet()) {
				Integer ptsEntry = ptsByPid.get(key);
				int ptsToPrint = ptsEntry.intValue();
				String szPromoDescr = ws.pim.hp.getDescr("" + key);
				String prtLine = szPromoDescr + "   " + (ptsToPrint / 100);
				r.printNF(prtLine, ws);
			}
			return totalDisc;
		}
		return totalDisc;
	}

	/**
	 * Sums the line's entries by discount type. AMTOFFNEGSELL and FREEITEM use log_discount when
	 * non-zero, else the amount; the named amount and percentage types use the amount; POINTS and
	 * unknown types are skipped. Total-level promotions are included. Example: FREEITEM with log
	 * 120 plus AMT_OFF 50 plus employee discount 30 gives 200. It returns null when both parts are
	 * zero or less.
	 */
	public RTFiscalDocumentDiscount getSRTDiscount(int id, int employeeDiscount, Sam_2 ws) {
		RTFiscalDocumentDiscount srtDiscountItem = null;

		PluDiscount pDisc;
		String szId = new String() + id;
		String discType = null;

		int lineDiscount = 0;

		Set<PluDiscount> coll = pluDisc.get(szId);
		if (coll != null) {
			for (Iterator<PluDiscount> dscIterator = coll.iterator(); dscIterator.hasNext();) {
				pDisc = dscIterator.next();
				if ((pDisc.n0_points == 0 && pDisc.n2_disc_amt == 0 && pDisc.log_discount == 0)
						|| pDisc.n0_voucher_id != 0)
					continue; // Do not process label on vouchers

				// Manual discounts (promo id -1) have no promotion record
				if (pDisc.n0_promo_id != -1)
					discType = getDiscountType(pDisc.n0_promo_id + "");
				else if (pDisc.n0_man_disc_type == 310)
					discType = "AMT_OFF";
				else
					discType = "PERC_OFF";
				
				switch (discType) {
					case "AMTOFFNEGSELL":
					case "FREEITEM":
						if (pDisc.log_discount != 0) {
							SamMain.logger.info("Adding portion discount: " + pDisc.log_discount);
							lineDiscount += pDisc.log_discount;
						} else {
							SamMain.logger.info("2) Adding discount: " + pDisc.log_discount);
							lineDiscount += pDisc.n2_disc_amt;
						}
						break;
					case "FIXEDPRICE":
					case "AMT_OFF":
					case "PERC_OFF":
					case "PERC_OFF_CEILING":
					case "PERC_OFF_FLOOR":
						SamMain.logger.info("1) Adding discount: " + pDisc.log_discount);
						lineDiscount += pDisc.n2_disc_amt;
						break;
					case "POINTS":
						continue;
					default:
						continue;
				}
			}
		}

		if (lineDiscount > 0 || employeeDiscount > 0) {
			SamMain.logger.info("------- Line discount: " + lineDiscount + " employee Discount " + employeeDiscount);
			srtDiscountItem = new RTFiscalDocumentDiscount();
			srtDiscountItem.setAdjustmentType(RTConstantsAndEnums.FiscalAdjustmentType.DiscountLastItem);
			srtDiscountItem.setAmount(lineDiscount + employeeDiscount);
			srtDiscountItem.setDescription("SCONTO " + ws.formatCurrency.getFormatted(lineDiscount + employeeDiscount));
		}
		return srtDiscountItem;
	} // END getSrtDiscount

	
	/**
	 * Adds three parts: the line's automatic discount from getDiscountsForThisEntry, its manual
	 * discount, and total-level entries in pluDiscByPid whose item row equals the row id of the
	 * last entry visited on the line. It returns null when the sum is not positive.
	 */
	public RTFiscalDocumentDiscount getSRTDiscount_old(int id, Sam_2 ws) {
		RTFiscalDocumentDiscount srtDiscountItem = null;
		int lineManualDiscount = 0;

		PluDiscount pDisc;
		String szId = new String() + id;
		String szPromoId = null;
		int lineDiscount = 0;
		int portionOftotalDisc = 0;
		int itemRowId = 0;
		List<Integer> processedpid = new LinkedList<Integer>();

		Set<PluDiscount> coll = pluDisc.get(szId);
		if (coll != null) {
			for (Iterator<PluDiscount> dscIterator = coll.iterator(); dscIterator.hasNext();) {
				pDisc = dscIterator.next();
				if (pDisc.n0_voucher_id != 0)
					continue; // Do not process label on vouchers
				itemRowId = pDisc.n0_itemrow_id;
				if (processedpid.contains(pDisc.n0_promo_id))
					continue;

				String promoApplyOn = "";
				if (pDisc.n0_promo_id < 0) {
					lineManualDiscount = getDiscountsForThisEntry(id, MANUAL_ONITEM, pDisc.n0_promo_id, false);
					promoApplyOn = "ITEM";
				} else {
					lineDiscount = getDiscountsForThisEntry(id, AUTOMATIC_ONITEM, pDisc.n0_promo_id, false);
					szPromoId = new String() + pDisc.n0_promo_id;
					promoApplyOn = ws.pim.hp.getApplyOn(szPromoId);
				}
				processedpid.add(pDisc.n0_promo_id);
			}
		}
		Set<String> kset = pluDiscByPid.keySet();
		for (String k : kset) {
			portionOftotalDisc = 0;
			Set<PluDiscount> p = pluDiscByPid.get(k);
			for (PluDiscount pdisc : p) {
				if (pdisc.n0_voucher_id != 0)
					continue; // Do not process label on vouchers
				if (pdisc.n0_itemrow_id == itemRowId) {
					String promoApplyOn;
					if (pdisc.n0_promo_id == -2)
						promoApplyOn = "TOTAL";
					else
						promoApplyOn = ws.pim.hp.getApplyOn("" + pdisc.n0_promo_id);
					if (promoApplyOn.equalsIgnoreCase("TOTAL") || promoApplyOn.equalsIgnoreCase("TENDER")) {
						portionOftotalDisc += pdisc.n2_disc_amt;
					}
				}
			}
		}

		int totalDiscount = lineDiscount + lineManualDiscount + portionOftotalDisc;
		if (totalDiscount > 0) {
			srtDiscountItem = new RTFiscalDocumentDiscount();
			srtDiscountItem.setAdjustmentType(RTConstantsAndEnums.FiscalAdjustmentType.DiscountLastItem);
			srtDiscountItem.setAmount(totalDiscount);
			srtDiscountItem.setDescription("SCONTO");
		}
		return srtDiscountItem;
	} // END getSrtDiscount

	// Adds to the customer the promovars of the limited actions used in the
	// current transaction that the customer does not have yet
	public Customer checkForMissingPromovar(Customer cust) {
		// The IN list holds every promo id loaded in elvisPromoTable, such as "(5,8)", and the
		// query returns rows only for those with action limits. Each returned promovar the
		// customer lacks is added through addPromoVarToLoyaltyCard. The same Customer object is
		// returned in every case.
		Customer tmpCust = cust;
		Set<Integer> s = elvisPromoTable.keySet();
		String szQuery = "SELECT n0_action_id as action_id, sz_promovar_descr as promovar_descr, a.n0_campaign_id as campaign_id, a.n0_initiative_id as initiative_id FROM promodef.action_limits al INNER JOIN promodef.action as a ON a.n0_id = al.n0_action_id WHERE n0_action_id IN ";
		String listOfPid = "(";
		boolean pvarMissing = false;
		boolean atLeastOne = false;
		Iterator<Integer> it = s.iterator();
		while (it.hasNext()) {
			int promoId = it.next().intValue();
			listOfPid += promoId + (it.hasNext() ? "," : "");
			atLeastOne = true;
		}
		if (!atLeastOne) {
			BaseElvis.logger.info("No LIMITED action triggered for this transaction");
			return tmpCust;
		}
		listOfPid += ")";
		BaseElvis.logger.info("List of Action IDs used in current xact: " + listOfPid);
		szQuery += listOfPid;
		String q_result = SendYB.execute(1003, szQuery, ws);
		BaseElvis.logger.info("Action Limits Query Result: " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			ActionPvar[] pvar;
			try {
				pvar = BaseElvis.gson.fromJson(q_result, ActionPvar[].class);
			} catch (JsonSyntaxException e) {
				BaseElvis.logger.severe("Error parsing query result: " + e.getMessage());
				return tmpCust;
			}
			for (ActionPvar apv : pvar) {
				// Keeps the first two dash-separated parts, so "A-B-C" becomes "A-B"; the
				// description needs at least one '-'.
				String[] tmp = apv.promovar_descr.split("-");
				apv.promovar_descr = tmp[0] + "-" + tmp[1];
				// Promovars are matched by sz_variable; a customer with no promovars at all
				// receives every returned one.
				if (tmpCust.promovars != null) {
					pvarMissing = true;
					for (LoyaltyPromoVars lp : tmpCust.promovars) {
						if (apv.promovar_descr.equals(lp.sz_variable)) {
							pvarMissing = false;
							break;
						}
					}
					if (pvarMissing)
						tmpCust = addPromoVarToLoyaltyCard(apv, tmpCust);
				} else
					tmpCust = addPromoVarToLoyaltyCard(apv, tmpCust);
			}
			return tmpCust;
		}
		BaseElvis.logger.info("No Action limits found for these Action(s), Return to caller.");
		return tmpCust;
	}

	/**
	 * Grows the promovars array by one, copying the existing references, and fills the new entry
	 * with value 0 and the trimmed code of the first loyalty card. It changes and returns the same
	 * Customer. It then logs the addition with localLogSeq, which is incremented after use.
	 */
	private Customer addPromoVarToLoyaltyCard(ActionPvar p, Customer c) {
		Customer cc = c;
		if (cc.promovars != null) {
			int origLen = cc.promovars.length;
			LoyaltyPromoVars[] lpv = new LoyaltyPromoVars[origLen];
			for (int e = 0; e < origLen; e++) {
				lpv[e] = new LoyaltyPromoVars();
				lpv[e] = cc.promovars[e];
			}
			cc.promovars = new LoyaltyPromoVars[origLen + 1];
			for (int u = 0; u < origLen; u++) {
				cc.promovars[u] = new LoyaltyPromoVars();
				cc.promovars[u] = lpv[u];
			}
			cc.promovars[origLen] = new LoyaltyPromoVars();
			cc.promovars[origLen].n0_action_id = p.action_id;
			cc.promovars[origLen].n0_campaign_id = p.campaign_id;
			cc.promovars[origLen].n0_initiative_id = p.initiative_id;
			cc.promovars[origLen].n0_value = 0;
			cc.promovars[origLen].sz_code = cc.loyalty[0].sz_code.trim();
			cc.promovars[origLen].sz_variable = p.promovar_descr;
			BaseElvis.logger.info("Adding promovar " + p.promovar_descr + " to loyalty " + cc.loyalty[0].sz_code.trim());
		} else {
			cc.promovars = new LoyaltyPromoVars[1];
			cc.promovars[0] = new LoyaltyPromoVars();
			cc.promovars[0].n0_action_id = p.action_id;
			cc.promovars[0].n0_campaign_id = p.campaign_id;
			cc.promovars[0].n0_initiative_id = p.initiative_id;
			cc.promovars[0].n0_value = 0;
			cc.promovars[0].sz_code = cc.loyalty[0].sz_code.trim();
			cc.promovars[0].sz_variable = p.promovar_descr;
			BaseElvis.logger.info("Loyalty WITHOUT promovar! Adding promovar " + p.promovar_descr + " to loyalty " + cc.loyalty[0].sz_code.trim());
		}
		ws.T_Manager.setCampaignIdToLog(cc.promovars[cc.promovars.length - 1].n0_campaign_id);
		ws.T_Manager.setInitiativeIdToLog(cc.promovars[cc.promovars.length - 1].n0_initiative_id);
		ws.T_Manager.logCustAccount(cc, "ADD-PVAR-LOYALTY", "PROMOVARS", cc.promovars[cc.promovars.length - 1].sz_variable, cc.promovars[cc.promovars.length - 1].n0_action_id,
				"Created from Sam", localLogSeq++, ws);
		return cc;
	}

	/**
	 * Sets the record's status to -1. getArrayMarketingInfoPromo only picks status 100, so a
	 * processed promotion is no longer returned.
	 */
	public void setMktInfoAsProcessed(int processedPromoId) {
		ElvisPromoRecord epr = new ElvisPromoRecord();
		Set<Integer> s = elvisPromoTable.keySet();
		Iterator<Integer> it = s.iterator();
		while (it.hasNext()) {
			int promoId = it.next().intValue();
			epr = elvisPromoTable.get(promoId);
			if (promoId == processedPromoId) {
				epr.n0_status_id = -1;
				SamMain.logger.info("MARKETING PromoId :" + promoId + " Set As Processed :" + epr.n0_status_id);
				return;
			}
		}
	}

	/**
	 * Maps promo id to reward value for reward type 315 records with status 100 whose apply-on
	 * matches applyOn without case.
	 */
	public HashMap<Integer, Integer> getArrayMarketingInfoPromo(String applyOn) {
		HashMap<Integer, Integer> pidMInfoId = new HashMap<Integer, Integer>();
		ElvisPromoRecord epr = new ElvisPromoRecord();
		Set<Integer> s = elvisPromoTable.keySet();
		Iterator<Integer> it = s.iterator();
		while (it.hasNext()) {
			int promoId = it.next().intValue();
			epr = elvisPromoTable.get(promoId);
			if (epr.n0_reward_id == 315 && applyOn.equalsIgnoreCase(epr.sz_apply_on) && epr.n0_status_id == 100) {
				SamMain.logger.info("MARKETING Evaluating PromoId :" + epr.n0_id + " and reward : " + epr.n0_reward_id + " STATUS : " + epr.n0_status_id);
				pidMInfoId.put(promoId, epr.n0_reward_value);
			}
		}
		return pidMInfoId;
	}

	/**
	 * Returns trigger_value_to of a LASTITEM promotion; with several, the last one visited wins.
	 * It returns -1 when there is none.
	 */
	public int howManyBolloneApplicable() {
		ElvisPromoRecord epr = new ElvisPromoRecord();
		Set<Integer> s = elvisPromoTable.keySet();
		int howMany = -1;
		Iterator<Integer> it = s.iterator();
		while (it.hasNext()) {
			int promoId = it.next().intValue();
			epr = elvisPromoTable.get(promoId);
			if ("LASTITEM".equalsIgnoreCase(epr.sz_apply_on))
				howMany = epr.n0_trigger_value_to;
		}
		return howMany;
	}

	/**
	 * For reward type 319 with status 100, keys the result by the host id text before the first
	 * '-' ("ABC-1" gives "ABC"). The value is the first positive reward found by
	 * getRewardValueForPid.
	 */
	public HashMap<String, Integer> getDigitalCouponToAsk() {
		HashMap<String, Integer> hmDigitCoupId = new HashMap<String, Integer>();
		ElvisPromoRecord epr = new ElvisPromoRecord();
		Set<Integer> s = elvisPromoTable.keySet();
		Iterator<Integer> it = s.iterator();
		while (it.hasNext()) {
			int promoId = it.next().intValue();
			epr = elvisPromoTable.get(promoId);
			if (epr.n0_reward_id == 319 && epr.n0_status_id == 100) {
				String[] tmp = epr.sz_host_id.split("-");
				String promoCode;
				if (tmp[0] != null)
					promoCode = tmp[0];
				else
					promoCode = epr.sz_host_id;
				int numOfCoupons = getRewardValueForPid(promoId, true);
				SamMain.logger.info("Digital Coupon evaluating PromoId :" + epr.n0_id + " and reward : " + epr.n0_reward_id + " sz_host_id: " + promoCode + " num of coupons to ask: "
						+ numOfCoupons);
				hmDigitCoupId.put(promoCode, numOfCoupons);
			}
		}
		return hmDigitCoupId;
	}

	/**
	 * Returns the first reward type 322 promotion with status 100 whose trigger code equals
	 * collection without case. Quantity is its first reward value. Value is the trigger value when
	 * quantity is 0, and the reward value otherwise. It returns null when no promotion matches.
	 */
	public UtilityQtyValue getNumAndRewardOfDigitalCouponRedeemable(String collection) {
		ElvisPromoRecord epr = new ElvisPromoRecord();
		Set<Integer> s = elvisPromoTable.keySet();
		Iterator<Integer> it = s.iterator();
		while (it.hasNext()) {
			int promoId = it.next().intValue();
			epr = elvisPromoTable.get(promoId);
			if (epr.n0_reward_id != 322 || epr.n0_status_id != 100 || !collection.equalsIgnoreCase(epr.sz_trigger_code))
				continue;
			UtilityQtyValue toRet = new UtilityQtyValue();
			int numOfCoupons = getRewardValueForPid(promoId, true);
			SamMain.logger.info("Digital Coupon REDEEM evaluating PromoId :" + epr.n0_id + " sz_host_id: " + collection + " num of coupons to ask: " + numOfCoupons);
			toRet.quantity = numOfCoupons;
			if (numOfCoupons == 0)
				toRet.value = getTriggerValue("" + promoId);
			else
				toRet.value = epr.n0_reward_value;
			return toRet;
		}
		return null;
	}

	/**
	 * Returns 1 when the exists query answers "t", and 0 on any other answer or a query error.
	 */
	private int isLimitedAction(String szPromoId) {
		String sql = "select exists (select n0_id from promodef.action_limits where n0_action_id = " + szPromoId + ")";
		String result = SendYB.execute(1002, sql, ws);
		Sam_2.logger.finest("Result for isLimitAction: " + result);
		if (BaseElvis.isQueryResultOk(result)) {
			return ("t".equalsIgnoreCase(result) ? 1 : 0);
		}
		return 0;
	}

	/**
	 * Counts group_def rows with the given id and passes null as the session. Only a count of
	 * exactly 1 gives true.
	 */
	private boolean checkIfGroupIsOneItemOnly(String groupId) {
		String sql = "SELECT COUNT(*) FROM promodef.group_def WHERE n0_id = " + groupId;
		String result = SendYB.execute(1002, sql, null);
		BaseElvis.logger.info("How many items in group (" + groupId + ") " + result);
		if (Integer.parseInt(result) == 1)
			return true;
		return false;
	}

	/**
	 * For each stored discount record taken from the original item equal to refundItemId, writes a
	 * voided, non-voidable log record for refundItemId. Sequence numbers continue from sequence,
	 * and the last one used is returned. Amounts are prorated as floor(original amount / original
	 * quantity × refunded quantity). Example: 300 over 3 units with 2 refunded is logged as
	 * "200.0".
	 */
	public int logRefundDiscounts(int itemId, int refundItemId, int sequence, int itmqty, Sam_2 ws) {
		int mySequence = sequence;
		if (ws.suspendResume.allDiscRecForRefund == null) {
			BaseElvis.logger.info("allDiscRecForRefund is null. No discount for refunded ItemId " + refundItemId);
			return mySequence;
		}
		for (Rdb_log_disc_for_ref d : ws.suspendResume.allDiscRecForRefund) {
			int origItemId = Integer.parseInt(d.n0_item_id_from);
			BaseElvis.logger.info("Processing Discount entry for itemId " + origItemId + " refundItemId is " + refundItemId);
			if (origItemId != refundItemId)
				continue;
			Rdb_log_discount obteVanDisc = new Rdb_log_discount();
			// Text fields are wrapped in single quotes here, numeric ones are copied as text
			// without quotes, and null text stays null.
			obteVanDisc.DT_TIME_STAMP = "'" + ws.T_Manager.getStartOfTransaction() + ".0'";
			obteVanDisc.N0_OPERATOR_NO = "" + ws.operator_id;
			obteVanDisc.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
			obteVanDisc.N0_XACT_NO = "" + ws.T_Manager.getTransactionNumber();
			obteVanDisc.N0_SEQUENCE_NO = "" + (++mySequence);
			obteVanDisc.N0_UNIQUE_STR_NO = "" + ws.Store_id;
			obteVanDisc.DT_PERIOD_NO = null;
			obteVanDisc.N0_LKUP_DATA_SET = "" + ws.operatorLogIn.getLogo();
			obteVanDisc.N0_ITEM_ID_FROM = obteVanDisc.N0_ITEM_ID_TO = "" + refundItemId;
			obteVanDisc.BL_VOIDED = "1";
			obteVanDisc.BL_VOIDABLE = "0";
			obteVanDisc.N0_QTY_ITEM = "" + itmqty;
			obteVanDisc.N0_PERC_OFF = d.n0_perc_off;
			// Discount amounts are proportional to the refunded quantity
			float entryDiscount;
			if (d.n2_perc_off_amount != null)
				entryDiscount = (float) Math.floor(Float.parseFloat(d.n2_perc_off_amount) / Float.parseFloat(d.n0_qty_item) * itmqty);
			else
				entryDiscount = 0.0F;
			obteVanDisc.N2_PERC_OFF_AMOUNT = "" + entryDiscount;
			if (d.n2_allowance != null)
				entryDiscount = (float) Math.floor(Float.parseFloat(d.n2_allowance) / Float.parseFloat(d.n0_qty_item) * itmqty);
			else
				entryDiscount = 0.0F;
			obteVanDisc.N2_ALLOWANCE = "" + entryDiscount;
			obteVanDisc.N2_ORIG_AMT = d.n2_orig_amt;
			obteVanDisc.BL_DISC_ITEM = d.bl_disc_item;
			obteVanDisc.BL_DISC_SUB = d.bl_disc_sub;
			obteVanDisc.BL_DISC_TOTAL = d.bl_disc_total;
			obteVanDisc.N0_BLOCK_NUMBER = d.n0_block_number;
			if (d.sz_coupon_no != null)
				obteVanDisc.SZ_COUPON_NO = "'" + d.sz_coupon_no + "'";
			else
				obteVanDisc.SZ_COUPON_NO = null;
			obteVanDisc.BL_COUPON = d.bl_coupon;
			obteVanDisc.N0_REWARD_TYPE = d.n0_reward_type;
			obteVanDisc.N0_RCODE_NO = d.n0_rcode_no;
			obteVanDisc.N0_PROM_CAMP_TO = d.n0_prom_camp_to;
			obteVanDisc.N0_PROM_ID = d.n0_prom_id;
			if (d.sz_prom_camp_code != null)
				obteVanDisc.SZ_PROM_CAMP_CODE = "'" + d.sz_prom_camp_code + "'";
			else
				obteVanDisc.SZ_PROM_CAMP_CODE = null;
			if (d.sz_description != null)
				obteVanDisc.SZ_DESCRIPTION = "'" + d.sz_description + "'";
			else
				obteVanDisc.SZ_DESCRIPTION = null;
			if (d.sz_apply_on != null)
				obteVanDisc.SZ_APPLY_ON = "'" + d.sz_apply_on + "'";
			else
				obteVanDisc.SZ_APPLY_ON = null;
			obteVanDisc.N0_TRIGGER_VALUE = d.n0_trigger_value;
			if (d.sz_host_promo_code != null)
				obteVanDisc.SZ_HOST_PROMO_CODE = "'" + d.sz_host_promo_code + "'";
			else
				obteVanDisc.SZ_HOST_PROMO_CODE = null;
			obteVanDisc.BL_APP_NO_DISC_ITM = d.bl_app_no_disc_itm;
			obteVanDisc.BL_MULT_CPN_DISC = d.bl_mult_cpn_disc;
			obteVanDisc.BL_FAMILY_FUND = d.bl_family_fund;
			obteVanDisc.BL_STICKER = d.bl_sticker;
			obteVanDisc.BL_SUP_CPN_DISC = d.bl_sup_cpn_disc;
			obteVanDisc.N0_TENDER_NO = d.n0_tender_no;
			obteVanDisc.BL_MIX_ITEMS = d.bl_mix_items;
			obteVanDisc.BL_STEP_DISC = d.bl_step_disc;
			obteVanDisc.BL_PAPER_BON_DELAY = d.bl_paper_bon_delay;
			obteVanDisc.BL_LIMITED_DISC = d.bl_limited_disc;
			if (d.sz_apply_on_code != null)
				obteVanDisc.SZ_APPLY_ON_CODE = "'" + d.sz_apply_on_code + "'";
			else
				obteVanDisc.SZ_APPLY_ON_CODE = null;
			obteVanDisc.BL_FIDELITY_PROMO = d.bl_fidelity_promo;
			obteVanDisc.N0_REWARDSET = d.n0_rewardset;
			obteVanDisc.N0_INITIATIVE_ID = d.n0_initiative_id;
			SendYB.execute(20000, JsonUtil.obj2json(obteVanDisc), ws);
		}
		return mySequence;
	}

	/**
	 * Writes one log record per entry of the line, skipping entries that are all zero and voucher
	 * entries. It returns the last sequence number used. The item's discount and quantity also go
	 * to the addItemsDiscount and updateQtyItemsDiscount hooks.
	 */
	public int logDiscounts(int itemId, int sequence, int itmqty, boolean suspended, Sam_2 ws) {
		String szId = new String() + itemId;
		String szHostPromoCode = "";
		int mySequence = sequence;
		Set<PluDiscount> coll = pluDisc.get(szId);
		if (coll != null) {
			for (PluDiscount pDisc : coll) {
				if (pDisc.n0_points == 0 && pDisc.n2_disc_amt == 0 && pDisc.log_discount == 0 || pDisc.n0_voucher_id != 0)
					continue;
				String szPromoId = new String() + pDisc.n0_promo_id;
				if (pDisc.n0_promo_id > 0)
					szHostPromoCode = getSzHostCampaign(szPromoId);
				else
					szHostPromoCode = "";
				Rdb_log_discount obteVanDisc = new Rdb_log_discount();
				obteVanDisc.DT_TIME_STAMP = "'" + ws.T_Manager.getStartOfTransaction() + ".0'";
				obteVanDisc.N0_OPERATOR_NO = "" + ws.operator_id;
				obteVanDisc.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
				obteVanDisc.N0_XACT_NO = "" + ws.T_Manager.getTransactionNumber();
				// The sequence number is taken before the suspended-transaction skip below, so a
				// skipped record still uses up one number.
				obteVanDisc.N0_SEQUENCE_NO = "" + (++mySequence);
				obteVanDisc.N0_UNIQUE_STR_NO = "" + ws.Store_id;
				obteVanDisc.DT_PERIOD_NO = null;
				obteVanDisc.N0_LKUP_DATA_SET = "" + ws.operatorLogIn.getLogo();
				obteVanDisc.N0_ITEM_ID_FROM = obteVanDisc.N0_ITEM_ID_TO = "" + itemId;
				obteVanDisc.BL_VOIDED = "0";
				obteVanDisc.BL_VOIDABLE = "1";
				obteVanDisc.N0_PROM_ID = szPromoId;
				// The limited-action query runs for every logged entry, manual and rounding ones
				// included.
				obteVanDisc.BL_LIMITED_DISC = "" + isLimitedAction(szPromoId);
				if (pDisc.n0_promo_id > 0) {
					String szApplyOn = getApplyOn(szPromoId);
					obteVanDisc.SZ_DESCRIPTION = "'" + getDescr(szPromoId) + "'";
					// With scontrinoInChiaro, reward types 329 and 339 are logged as 309; all
					// other types are logged as they are.
					if (Parms.scontrinoInChiaro) {
						int rwdType = getRewardType(szPromoId);
						if (rwdType != 329 && rwdType != 339)
							obteVanDisc.N0_REWARD_TYPE = "" + rwdType;
						else
							obteVanDisc.N0_REWARD_TYPE = "309";
					} else {
						obteVanDisc.N0_REWARD_TYPE = "" + getRewardType(szPromoId);
					}
					// A group with a single item is logged as an item promotion
					if ("GROUP".equalsIgnoreCase(szApplyOn) && checkIfGroupIsOneItemOnly(getApplyOnCode(szPromoId)))
						szApplyOn = "ITEM";
					obteVanDisc.SZ_APPLY_ON = "'" + szApplyOn + "'";
					// The total flag follows the apply-on value after the single-item group
					// mapping above.
					if (!"TOTAL".equalsIgnoreCase(szApplyOn) && !"TENDER".equalsIgnoreCase(szApplyOn))
						obteVanDisc.BL_DISC_TOTAL = "0";
					else
						obteVanDisc.BL_DISC_TOTAL = "1";
					// The logged apply-on code is the item's code, not the code stored on the
					// promotion.
					obteVanDisc.SZ_APPLY_ON_CODE = "'" + ws.T_Manager.pluArray[itemId - 1].code + "'";
					obteVanDisc.N0_TRIGGER_VALUE = "" + getTriggerValue(szPromoId);
				} else {
					// Rounding entries are logged as total discounts without an item code, and
					// manual entries as item discounts. Both use n0_man_disc_type as their reward
					// type.
					if (pDisc.n0_promo_id == -2) {
						obteVanDisc.BL_DISC_TOTAL = "1";
						obteVanDisc.SZ_APPLY_ON = "'TOTAL'";
					} else if (pDisc.n0_promo_id == -1) {
						obteVanDisc.BL_DISC_ITEM = "1";
						obteVanDisc.SZ_APPLY_ON = "'ITEM'";
					}
					obteVanDisc.SZ_DESCRIPTION = "'" + pDisc.szPromoDecr + "'";
					obteVanDisc.N0_REWARD_TYPE = "" + pDisc.n0_man_disc_type;
					if (pDisc.n0_promo_id != -2)
						obteVanDisc.SZ_APPLY_ON_CODE = "'" + ws.T_Manager.pluArray[itemId - 1].code + "'";
				}
				obteVanDisc.BL_DISC_SUB = "0";
				obteVanDisc.N0_RCODE_NO = "" + pDisc.n0_reason_code;
				obteVanDisc.N0_QTY_ITEM = "" + itmqty;
				String discType;
				if (pDisc.n0_promo_id > 0)
					discType = getDiscountType(szPromoId);
				else if (pDisc.n0_man_disc_type == 310)
					discType = "AMT_OFF";
				else
					discType = "PERC_OFF";
				obteVanDisc.N0_REWARDSET = "0";
				// POINTS are logged in the allowance field. AMTOFFNEGSELL and FREEITEM with a
				// logged portion also record the reward set and, when the amount is non-zero, the
				// item id as block number. Percentage types log the amount with the promotion's
				// reward value, or the manual percentage.
				switch (discType) {
				case "POINTS":
					obteVanDisc.N2_PERC_OFF_AMOUNT = "0";
					obteVanDisc.N2_ALLOWANCE = "" + pDisc.n0_points;
					break;
				case "AMTOFFNEGSELL":
				case "FREEITEM":
					if (pDisc.log_discount != 0) {
						SamMain.logger.info("iten Entry " + itemId + "] Logging portion discount: " + pDisc.log_discount);
						obteVanDisc.N0_REWARDSET = "" + pDisc.rewardset;
						if (pDisc.n2_disc_amt != 0)
							obteVanDisc.N0_BLOCK_NUMBER = "" + itemId;
					}
					obteVanDisc.N2_ALLOWANCE = "" + pDisc.n2_disc_amt;
					obteVanDisc.N2_PERC_OFF_AMOUNT = "0";
					break;
				case "FIXEDPRICE":
				case "AMT_OFF":
					obteVanDisc.N2_PERC_OFF_AMOUNT = "0";
					obteVanDisc.N2_ALLOWANCE = "" + pDisc.n2_disc_amt;
					break;
				case "PERC_OFF":
				case "PERC_OFF_CEILING":
				case "PERC_OFF_FLOOR":
					obteVanDisc.N2_PERC_OFF_AMOUNT = "" + pDisc.n2_disc_amt;
					if (pDisc.n0_promo_id > 0)
						obteVanDisc.N0_PERC_OFF = "" + getPercOff(szPromoId);
					else
						obteVanDisc.N0_PERC_OFF = "" + pDisc.n2_perc_off;
					break;
				default:
					break;
				}
				if (pDisc.n0_promo_id > 0)
					obteVanDisc.BL_FIDELITY_PROMO = "" + getFidelityPromo(szPromoId);
				else
					obteVanDisc.BL_FIDELITY_PROMO = "0";
				if (pDisc.n0_promo_id > 0) {
					obteVanDisc.SZ_HOST_PROMO_CODE = "'" + getSzHostCampaign(szPromoId) + "'";
					obteVanDisc.N0_PROM_CAMP_TO = "" + getCampaignId(szPromoId);
					obteVanDisc.N0_INITIATIVE_ID = "" + getInitiativeId(szPromoId);
				}
				// Host codes containing "-MANINJ" are not logged while the transaction is
				// suspended. Otherwise the promo id is logged negated, so "7" becomes "-7".
				if (szHostPromoCode.contains("-MANINJ")) {
					if (suspended) {
						BaseElvis.logger.fine("Skipped manual total discount cause xact is suspended");
						continue;
					}
					obteVanDisc.N0_PROM_ID = "-" + szPromoId;
					BaseElvis.logger.fine("Inserted manual discount on total promo_id: " + obteVanDisc.N0_PROM_ID);
				}
				Catalina.addItemsDiscount(ws, itemId - 1, pDisc.n2_disc_amt);
				SendYB.execute(20000, JsonUtil.obj2json(obteVanDisc), ws);
			}
			Catalina.updateQtyItemsDiscount(ws, itemId - 1, itmqty);
			return mySequence;
		}
		return mySequence;
	}

	/**
	 * Storing the returned transaction id ends the polling in sendBeginXactToPim unless it is -2;
	 * a value of -1 makes that method retry.
	 */
	public void pimErrorOccurred(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		String methodInvoked = jsonParms.getStringValue("method");
		String pimError = jsonParms.getStringValue("error");
		String errorCause = jsonParms.getStringValue("cause");
		pimTransactionId = Integer.parseInt(jsonParms.getNumberValue("pimTransaction"));
		BaseElvis.logger.severe("Error occurred on PIM: " + pimError + " - caused by: " + errorCause + " - while performing: " + methodInvoked);
		BaseElvis.logger.severe("Pim transaction returned after error: " + pimTransactionId);
	}

	// Sends beginTransaction and waits for the PIM answer, retrying while PIM
	// returns an invalid transaction id
	public void sendBeginXactToPim() {
		if (ws == null) {
			BaseElvis.logger.warning("Socket connection with PIM not established!!!!");
			return;
		}
		int lookUpStore = ws.Store_id;
		// The lookup store number replaces the session's store when it is set and not "0".
		if (ws.store.n0lkstorenumber != null && !ws.store.n0lkstorenumber.equals("0"))
			lookUpStore = Integer.parseInt(ws.store.n0lkstorenumber);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("company", ws.device_id.company), new ParmVal("logo", ws.device_id.logo), new ParmVal("storeNum", lookUpStore),
				new ParmVal("operId", ws.operator_id), new ParmVal("termId", ws.device_id.deviceid), new ParmVal("xactNum", ws.T_Manager.getTransactionNumber()),
				new ParmVal("xactDate", ws.sellItem.getSellDate()), new ParmVal("promoLevel", ws.deviceOptions.n0_pos_promo_level));
		// Each attempt resets the id to -2, sends beginTransaction, and polls processPimMsg about
		// every 10 ms, up to 600 times, opening a spinner after 250 polls. Any id other than -1
		// ends the method, including -2 left after a timeout. Only -1 leads to a retry after 150
		// ms, and retries go on for as long as PIM answers -1.
		do {
			String js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "beginTransaction", 0, "SAM");
			pimTransactionId = -2;
			int waitCount = 0;
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				SamMain.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
				return;
			}
			do {
				try {
					Thread.sleep(10);
					ws.pim.processPimMsg();
				} catch (InterruptedException e) {}
				waitCount++;
				if (waitCount == 250) {
					parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50318, 0)), new ParmVal("Info3", ws.lh.getMsg(50319, 0)), new ParmVal("Image", "spinner"),
							new ParmVal("Button", ""), new ParmVal("Callback", "NONE"));
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
				}
			} while (pimTransactionId == -2 && waitCount < 600);
			if (pimTransactionId != -1) {
				BaseElvis.logger.info("Transaction ID returned by PIM is " + pimTransactionId);
				// INFO_DIALOG_CLOSE is sent even when the spinner was never opened.
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, null, null, 0, ws);
				return;
			}
			BaseElvis.logger.warning("Not valid transaction ID returned by PIM. Retry beginTransaction...");
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {}
		} while (pimTransactionId == -1);
	}

	public void beginTransactionResult(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		pimTransactionId = Integer.parseInt(jsonParms.getNumberValue("pimTransaction"));
		BaseElvis.logger.info("========== Received answer from PIM on beginTransaction ==========");
		BaseElvis.logger.info("                  PIM Transaction is: " + pimTransactionId);
		BaseElvis.logger.info("========== Received answer from PIM on beginTransaction ==========");
	}

	/**
	 * Sends endTransaction for the current transaction number; a send failure raises error 0027.
	 */
	public void sendEndXactToPim() {
		if (ws != null) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("xNum", ws.T_Manager.getTransactionNumber()));
			String js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "endTransaction", 0, "SAM");
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
		}
	}

	/**
	 * The item code is right-justified in 16 characters, and a non-empty internal code is
	 * preferred to it. A non-numeric department falls back to 25. The extended price is price ×
	 * quantity. E-commerce items go as itemSoldDelayed instead of itemSold.
	 */
	public void sendItemToPim(Plu p, int itmInd, boolean e_commerce) {
		int prc = p.price;
		int qty = p.qty;
		int dept = 25;
		String codeforpim = String.format("%16s", p.code);
		if (ws.pim == null) {
			BaseElvis.logger.fine("PIM is NOT configured. Do not invoke it!");
			return;
		}
		try {
			dept = Integer.parseInt(p.dept);
		} catch (NumberFormatException e) {
			dept = 25;
		}
		if (p.internalcode != null && p.internalcode.length() > 0)
			codeforpim = String.format("%16s", p.internalcode);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("itmInd", itmInd), new ParmVal("szItmCod", codeforpim), new ParmVal("itmTyp", 0), new ParmVal("uPrice", prc),
				new ParmVal("dept", dept), new ParmVal("qty", qty), new ParmVal("applDisc", 0), new ParmVal("extPrice", prc * qty), new ParmVal("discountable", p.discountable ? 1 : 0),
				new ParmVal("voided", 0));
		String js = null;
		BaseElvis.logger.fine("Sending item code " + codeforpim + " to PIM...");
		if (e_commerce)
			js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "itemSoldDelayed", 0, "SAM");
		else
			js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "itemSold", 0, "SAM");
		try {
			ws.pim.wsc.send(js);
		} catch (IOException | NullPointerException e) {
			BaseElvis.logger.logException(e);
			ws.errorManager.exec("SAM", "0027", ws);
		}
	}

	/**
	 * Modifier 4 sends itemDelete, 5 sends deleteVoucher with the voucher code, and others send
	 * itemModifier. Modifier 6 adds the per-unit discount back: price 200, discount 60, quantity 3
	 * gives price 220 and extended price 660. Other modifiers keep price 200 and send (200 - 20) ×
	 * 3 = 540; a manual discount of 30 lowers the sent price by 10 to 190. Integer division drops
	 * remainders.
	 */
	public void sendModifierToPim(int ind, int modifier, Plu plu) {
		String szMethod = modifier == 4 ? "itemDelete" : modifier == 5 ? "deleteVoucher" : "itemModifier";
		if (ws != null) {
			JsonObjectNodeBuilder parm;
			if (modifier == 5) {
				parm = ws.jsonFactory.BuildParms(new ParmVal("voucherCode", plu.code), new ParmVal("modifier", modifier));
			} else {
				int price;
				int ext_price;
				if (modifier == 6) {
					price = plu.price + plu.discount / plu.qty;
					ext_price = (plu.price + plu.discount / plu.qty) * plu.qty;
				} else {
					price = plu.price;
					ext_price = (plu.price - plu.discount / plu.qty) * plu.qty;
				}
				if (modifier == 6) {
					parm = ws.jsonFactory.BuildParms(new ParmVal("itmInd", ind), new ParmVal("qty", plu.qty), new ParmVal("price", price), new ParmVal("extprice", ext_price),
							new ParmVal("disc", 0), new ParmVal("discountable", plu.discountable ? 1 : 0), new ParmVal("modifier", modifier));
				} else {
					int manualDisc = getDiscountsForThisEntry(ind, MANUAL_ONITEM, 0, false);
					if (manualDisc != 0)
						price -= manualDisc / plu.qty;
					parm = ws.jsonFactory.BuildParms(new ParmVal("itmInd", ind), new ParmVal("qty", plu.qty), new ParmVal("price", price),
							new ParmVal("discountable", plu.discountable ? 1 : 0), new ParmVal("extprice", ext_price), new ParmVal("disc", plu.discount),
							new ParmVal("modifier", modifier));
				}
			}
			String js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", szMethod, 0, "SAM");
			SamMain.logger.warning("Sending modifier to PIM:" + js);
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
		} else {
			SamMain.logger.warning("Skipped Modifier message to PIM! Ind: " + ind);
		}
	}

	/**
	 * Sends voidTransaction with the suspended flag as 1 or 0.
	 */
	public void sendVoidCurrXToPim(boolean suspended) {
		int suspend = suspended ? 1 : 0;
		if (ws != null) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("suspended", suspend));
			String js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "voidTransaction", 0, "SAM");
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
		}
	}

	/**
	 * The callback names promoSyncTotalComplete as the handler for the engine's reply.
	 */
	public void sendSyncTotalToPim(int tot) {
		if (ws != null) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("xTotal", tot), new ParmVal("callback", "promoSyncTotalComplete"));
			String js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "synctotal", 0, "SAM");
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
		}
	}

	/**
	 * comboProcessComplete is cleared before sending, so isComboProcessComplete stays false until
	 * promoSyncComboComplete or promoSyncTotalComplete runs.
	 */
	public void sendSyncComboItemToPim() {
		if (ws != null) {
			comboProcessComplete = false;
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("callback", "promoSyncComboComplete"));
			String js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "synctotal", 0, "SAM");
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
		}
	}

	public void promoSyncComboComplete(JsonRootNode n, Sam_2 ws) {
		SamMain.logger.info("promoSyncComboComplete received");
		comboProcessComplete = true;
	}

	/**
	 * The callback names promoTotalComplete, which starts tender handling when the reply arrives.
	 */
	public void sendTotalToPim(int tot) {
		if (ws != null) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("xTotal", tot), new ParmVal("callback", "promoTotalComplete"));
			String js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "total", 0, "SAM");
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
			BaseElvis.logger.info("!!! PROMO ENGINE PROCESSING !!!");
		}
	}

	/**
	 * Promovar, PromoVars, Cluster and Clusters shape the nested customer data serialized with
	 * CustomerForPim.
	 */
	private class Promovar {
		public String promovarid;
		public int promovarvalue;
	}

	private class PromoVars {
		public Promovar[] promovars;
	}

	private class Cluster {
		public String cluster;
	}

	private class Clusters {
		public Cluster[] clusters;
	}

	/**
	 * Gson field names for the customerCard message. The first name goes under sz_name and the
	 * last name under sz_fname.
	 */
	private class CustomerForPim {
		@SerializedName("sz_id")
		public String code;
		@SerializedName("sz_name")
		public String fname;
		@SerializedName("sz_fname")
		public String lname;
		@SerializedName("sz_nickname")
		public String mobilenickname;
		@SerializedName("sz_email")
		public String email;
		@Expose(serialize = false, deserialize = false)
		public char gender;
		@SerializedName("n0_language_id")
		public int n0_language_id;
		@SerializedName("n0_home_store")
		public String n0_home_store;

		@SerializedName("j_promo_vars")
		public PromoVars promoVars;
		@SerializedName("j_clusters")
		public Clusters clusters;
	}

	/**
	 * The code comes from the first loyalty card when one exists. Email is sent empty, language is
	 * fixed at 39, and the home store is the session's store. Missing promovar or cluster arrays
	 * are sent as null.
	 */
	private CustomerForPim mapCustomerOnCustomerForPim(Customer cust) {
		CustomerForPim c4pim = new CustomerForPim();

		if (cust.loyalty != null)
			c4pim.code = cust.loyalty[0].sz_code;
		c4pim.fname = cust.sz_first_name;
		c4pim.lname = cust.sz_last_name;
		c4pim.mobilenickname = cust.sz_middle_name;
		c4pim.email = "";
		c4pim.gender = cust.sz_sex;
		c4pim.n0_language_id = 39;
		c4pim.n0_home_store = ws.Store_id + "";
		if (cust.promovars != null) {
			c4pim.promoVars = new PromoVars();
			c4pim.promoVars.promovars = new Promovar[cust.promovars.length];
			for (int e = 0; e < cust.promovars.length; e++) {
				c4pim.promoVars.promovars[e] = new Promovar();
				c4pim.promoVars.promovars[e].promovarid = cust.promovars[e].sz_variable;
				c4pim.promoVars.promovars[e].promovarvalue = cust.promovars[e].n0_value;
			}
		} else
			c4pim.promoVars = null;

		if (cust.clusters != null) {
			c4pim.clusters = new Clusters();
			c4pim.clusters.clusters = new Cluster[cust.clusters.length];
			for (int e = 0; e < cust.clusters.length; e++) {
				c4pim.clusters.clusters[e] = new Cluster();
				c4pim.clusters.clusters[e].cluster = "" + cust.clusters[e].n0_id;
			}
		} else
			c4pim.clusters = null;

		return c4pim;
	}

	/**
	 * After a successful send, the first loyalty card's code is passed to the customerId hook. A
	 * send failure raises error 0027.
	 */
	public void sendCustomerToPim(Customer customer) {
		if (ws != null) {
			CustomerForPim cust4pim = mapCustomerOnCustomerForPim(customer);
			String js = new JsonMessage("SAM", "PIM", null, null, null, "Transaction", "customerCard", 0, cust4pim).toString();
			SamMain.logger.info("Sending Customer to PIM:" + js);
			try {
				ws.pim.wsc.send(js);
				Catalina.customerId(ws, customer.loyalty[0].sz_code);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
		}
	}

	/**
	 * Sends delCustCard with the transaction id held by ws.pim.hp and the code of the customer's
	 * first loyalty card.
	 */
	public void sendVoidCustomerToPim(Customer customer) {
		String js = " ";
		if (ws != null) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(	new ParmVal("pimTransId", ws.pim.hp.pimTransactionId), 
																new ParmVal("customerCode", customer.loyalty[0].sz_code));
			js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "delCustCard", 0, "SAM");
			SamMain.logger.info("Sending Void command for Customer to PIM:" + js);
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
		}
	}

	/**
	 * A voided payment sends paymentDelete with callback deleteTenderComplete; any other payment
	 * sends payment with callback promoTenderComplete. Both handlers clear ws.pim.bWaitPimMsg.
	 */
	public void sendTenderToPim(int tndCode, String tndType, int tndAmt, boolean voidPayment) {
		String js = " ";
		if (ws != null) {
			if (voidPayment) {
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("tndId", tndCode), new ParmVal("callback", "deleteTenderComplete"));
				js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "paymentDelete", 0, "SAM");
				SamMain.logger.info("SendTenderToPim(id:" + tndCode + " voiding amt:" + tndAmt + ")");
			} else {
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("tndId", tndCode), new ParmVal("tndType", tndType), new ParmVal("tndDescr", " "),
						new ParmVal("tndAmount", tndAmt), new ParmVal("callback", "promoTenderComplete"));
				js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "payment", 0, "SAM");
				SamMain.logger.info("SendTenderToPim(id:" + tndCode + " type:" + tndType + " amt:" + tndAmt + ")");
			}
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
		}
	}
	
	public void sendVoucherToPim(String szVoucherId, int value) {
		String js = " ";
		// With no items and no customer yet, the transaction start is set up before the voucher is
		// sent.
		if (ws.T_Manager.getItemLines() == 0 && !ws.T_Manager.isCustomerDefined())
			ws.T_Manager.initStartOfTransaction(true);
				
		if (ws != null) {
			// The voucher code is sent twice, as voucherCode and voucherCodeII, along with the
			// reward value.
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("voucherCode", szVoucherId), new ParmVal("voucherCodeII", szVoucherId),new ParmVal("rewardValue", value));
			js = ws.jsonFactory.buildJson("PIM", "none", parm, "Transaction", "addVoucher", 0, "SAM");
			SamMain.logger.info("SendVoucherToPim(id:" + szVoucherId + " value: " + value + ")");
			try {
				ws.pim.wsc.send(js);
			} catch (IOException | NullPointerException e) {
				BaseElvis.logger.logException(e);
				ws.errorManager.exec("SAM", "0027", ws);
			}
		}
	}

	/**
	 * Returns true when the initiative's collection is marked for payments ("t"), and false on any
	 * other answer or a query error. A true result makes getEarnedBolliniInTransaction skip that
	 * key.
	 */
	public boolean isPointCollection (String initiative){
		String sql = "SELECT bl_use_for_payments FROM promodef.collections WHERE n0_id = (SELECT n0_collection_id FROM promodef.assign_initiative_to_collection WHERE n0_initiative_id = " + initiative + ")";
		Sam_2.logger.fine("Executing: " + sql);
		String result = SendYB.execute(1002, sql, ws);
		Sam_2.logger.fine("Result for mainCollection: " + result);
		if (BaseElvis.isQueryResultOk(result)){
			return ("t".equalsIgnoreCase(result) ? true : false);
		} else {
			return false;
		}
		
	}
	
	/**
	 * Sums the points of reward type 311 entries under one pointsByAction key. Vouchers, rounding
	 * entries, voided lines and lines of item type 6 are skipped. The key must be present, as it
	 * is when the caller takes it from keySet.
	 */
	public int getPointsForCampaign(String k){
		int ptsEarned = 0;
		int pluArrayIdx = 0;
		Set<PluDiscount> p = ws.pim.hp.pointsByAction.get(k);
		for (PluDiscount pdisc : p) {
			pluArrayIdx = Integer.parseInt(pdisc.szIdx) - 1;
			if (pdisc.n0_voucher_id != 0 || 
					pdisc.n0_promo_id == -2 ||
					ws.T_Manager.pluArray[pluArrayIdx].voided ||
					ws.T_Manager.pluArray[pluArrayIdx].itemType == 6)
				continue;
			int rwdType = ws.pim.hp.getRewardType("" + pdisc.n0_promo_id);
			if (rwdType == 311)
				ptsEarned += pdisc.n0_points;
		}
		return ptsEarned ;
	}

	/**
	 * Adds up the points of each key with non-zero points whose initiative is not a payment
	 * collection; key "12,34" splits into campaign 12 and initiative "34". The first qualifying
	 * campaign's description is stored once, for later use. One collection query runs per key that
	 * has points.
	 */
	public int getEarnedBolliniInTransaction() {

		Set<String> kSet = ws.pim.hp.pointsByAction.keySet();
		int bollini = 0;
		for (String k : kSet) {
			int pointsByCampaign = getPointsForCampaign(k);
			if (pointsByCampaign == 0)
				continue;
			String[] campaignInitiative = k.split(",");
			if (isPointCollection(campaignInitiative[1]))
				continue;
			
			if (ws.T_Manager.getCampaignDescrForBollini() == null)
				ws.T_Manager.setCampaignDescrForBollini(ws.customerLookup.getCampaignDescription(Integer.parseInt(campaignInitiative[0])));
			bollini += pointsByCampaign;
		}
		return bollini;
	}
	
	/**
	 * Returns true as soon as any entry in pluDiscByPid carries a voucher id.
	 */
	public boolean thereIsVoucherPromo(){
		Set<String> kset = ws.pim.hp.pluDiscByPid.keySet();
		for (String k : kset) {
			Set<PluDiscount> p = ws.pim.hp.pluDiscByPid.get(k);
			for (PluDiscount pdisc : p) {
				if (pdisc.n0_voucher_id != 0)
					return true;
			}
		}
		return false;
	}

}
