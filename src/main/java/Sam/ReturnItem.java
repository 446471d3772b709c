package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.MsgConstants;

import java.util.List;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.InfoDialog;

public class ReturnItem implements MsgConstants {

	
	public String custDetails = "";

	/**
	 * Processes the items listed in the "Returned" array as refunds
	 * 
	 * @param jsonParmsArray
	 * @param sam
	 */
	public void execute(JsonNode jsonParmsArray, Sam_2 sam) {

		String reason = jsonParmsArray.getNumberValue("Reason");
		String reasonDescr = jsonParmsArray.getStringValue("Descr");

		// get refunded items
		List<JsonNode> jsonParms = sam.jsonFactory.getParmArrayList(
				"Returned", jsonParmsArray);

		// One Plu instance is reused for every item; sendItemToGui receives the same object each
		// time with fields overwritten.
		Plu plu = new Plu();

		// Parse items in the POS
		String tmp_price;
		// size() runs before the null check below, so a null list fails here rather than being
		// skipped.
		int len = jsonParms.size();
		if (jsonParms != null)
			SamMain.logger.info("Refund JSON Array length " + len);
		SamMain.logger.info("Refund Reason code is " + reason + " descr: "+reasonDescr);
		for (JsonNode n : jsonParms) {

			String szDiscount;

			plu.code = n.getStringValue("code");

			// But first see if we have a mapping
			plu.internalcode = sam.getInternalCode(plu.code, 0);

			plu.descr = n.getStringValue("descr");
			tmp_price = n.getStringValue("price");
			// Accepts a comma as decimal separator, so "12,50" and "12.50" both give 1250 cents.
			String money = tmp_price.replace(',', '.');
			float f2i = Float.parseFloat(money);
			// Rounded to the nearest cent, since float rounding can leave a price of 0.29 at
			// 28.999 rather than 29.
			plu.price = Math.round(f2i * 100);
			plu.qty = Integer.parseInt(n.getStringValue("qty"));
			plu.dept = n.getStringValue("dept");
			plu.vat = n.getStringValue("vat");
			plu.vatcode = Integer.parseInt(n.getNumberValue("vatcode"));
			plu.refund = true;
			plu.discountable = false; // Disabilitiamo lo sconto nelle resi

			// Parse sconto riga
			if (n.isNumberValue("disc"))
				szDiscount = n.getNumberValue("disc");
			else {
				szDiscount = n.getStringValue("disc");
				if (szDiscount != null && !szDiscount.equalsIgnoreCase("")) {
					money = szDiscount.replace(',', '.');
					f2i = Float.parseFloat(money);
					szDiscount = "" + Math.round(f2i * 100);
				} else
					szDiscount = "0";
			}

			// The discount ends as integer cents: a numeric "disc" is used as given, a string one
			// is scaled by 100, and a missing or empty one becomes 0.
			plu.discount = Integer.parseInt(szDiscount);
			plu.itemType = 0;

			SamMain.logger.info("Item code is  " + plu.code + " qty is"
					+ plu.qty);
			int itemInd = sam.sellItem
					.sendItemToGui(plu, plu.qty, false, true, false, sam);

			// Only positive discounts are forwarded, with the reason read from the outer
			// parameters.
			if (plu.discount > 0)
				sam.T_Manager.handleReturnDiscounts(itemInd, plu.discount,
						reason, reasonDescr, sam);
		}
		return;

	}

	/*
	 * Return item by touch screen
	 */
	public void returnItemById(int id, Sam_2 sam) {

		// This is the array of active Items
		Plu[] pa = sam.T_Manager.getResumePluArray();
		List<JsonNode> jsonParms = null;
		String reason = null;
		String reasonDescr = null;
		int toReturnPoints = 0;
		boolean atLeastOne = false;
		GenericInputHandling gih = new GenericInputHandling();

		this.custDetails = "";
		JsonNode jsonParmsArray;
		try {
			// get json node array "parms"
			jsonParmsArray = sam.jsonFactory.getJnode().getNode("parms");

		} catch (IllegalArgumentException e) {
			sam.AreYouSure(sam.lh.getMsg(50135, 0) , sam.lh.getMsg(50136, 0) ,
					"question.png", null);
			return;
		}

		try {
			// get refunded items
			jsonParms = sam.jsonFactory.getParmArrayList("SelectedLines",
					jsonParmsArray);
		} catch (IllegalArgumentException e) {
			SamMain.logger
					.warning("Array SelectedLines not present, going to evaluate val field...");
			jsonParms = null;
			// Without SelectedLines the single id is the only source of the line; -1 means none
			// was given.
			if (id == -1) {
				SamMain.logger
						.severe("Array SelectedLines not present and id = -1, impossible continue with refund");
				return;
			}

		}

		// See if we need a refund reason.
		// See when we exit if we have a valid reason code
		int index = gih.promptForReasonCodes("RETURN", "ElvisPOS", sam);

		if (index != -1) {
			// Get the reason code associated to the list index returned by user
			reason = sam.T_Manager.rCodes[(index - 1)].code;
			reasonDescr = sam.T_Manager.rCodes[(index - 1)].descr;
		}

		if (pa == null) {
			SamMain.logger.warning("Sorry array of items to refund not found!");
			return;
		}

		if (jsonParms != null) { // User selected refund items

			for (JsonNode n : jsonParms) {

				int lineID = Integer.parseInt(n.getStringValue("val"));
				if (lineID < 1 || lineID > pa.length) {
					SamMain.logger.warning("LineId " + lineID
							+ " out of range. Do not process this entry.");
					continue;
				}
				// A line already flagged as refund is skipped, so selecting it twice never negates
				// its price twice.
				if (pa[lineID - 1].refund == true) {
					SamMain.logger.warning("LineId " + lineID
							+ " already returned. Do not process again this entry.");
					continue;
				}
				int originalQty = pa[lineID - 1].qty;
				int newQty = 1;

				if (reason != null) {
					try {
						pa[lineID - 1].n0reasonCode = Integer.parseInt(reason);
					} catch (NumberFormatException e) {
						pa[lineID - 1].n0reasonCode = 0;
						SamMain.logger.warning("MALFORMED REASON CODE "
								+ reason);
					}
				}

				// Ask if we need to refund all the quantities or only a part of
				// them
				if (pa[lineID - 1].qty > 1) {
					// askQuantityToReturn keeps asking while the answer exceeds qty; an answer
					// below 1 (including unparsable input, which leaves 0) skips this line, while
					// the reason code set above remains on it.
					newQty = askQuantityToReturn(pa[lineID - 1].descr,
							pa[lineID - 1].qty, sam);
					if (newQty < 1)
						continue;
				}
				pa[lineID - 1].refund = true;
				// Negating the stored price marks the line as a refund in the original item array
				// itself, so the same entry carries a negative price from here on; the refund flag
				// set just above is what stops a second pass from negating it back.
				pa[lineID - 1].price *= -1;

				SamMain.logger.info("Returning original values: "
						+ pa[lineID - 1].descr + " price: "
						+ pa[lineID - 1].price + " disc: "
						+ pa[lineID - 1].discount + " pts: "
						+ pa[lineID - 1].points + " LineId: " + lineID
						+ " qty: " + originalQty);

				// Process points
				if (pa[lineID - 1].points > 0) {
					// Make points proportioned to quantities
					int lineReturnedPoints = (pa[lineID - 1].points / originalQty)
							* newQty;
					pa[lineID - 1].points = lineReturnedPoints;
					toReturnPoints += lineReturnedPoints;
				}

				// Process discounts
				if (pa[lineID - 1].discount > 0) {
					// Make it proportioned to quantities
					int lineDiscount = (pa[lineID - 1].discount / originalQty)
							* newQty;
					pa[lineID - 1].discount = lineDiscount;
				}

				// modify quantities and send result to UI
				pa[lineID - 1].qty = newQty;

				SamMain.logger.info("Returning SELECTED values: "
						+ pa[lineID - 1].descr + " price: "
						+ pa[lineID - 1].price + " disc: "
						+ pa[lineID - 1].discount + " pts: "
						+ pa[lineID - 1].points + " LineId: " + lineID
						+ " qty: " + pa[lineID - 1].qty);

				int itemInd = sam.sellItem.sendItemToGui(pa[lineID - 1],
						pa[lineID - 1].qty, false, true, false, sam);

				if (pa[lineID - 1].discount > 0)
					sam.T_Manager.handleReturnDiscounts(itemInd,
							pa[lineID - 1].discount, reason, reasonDescr, sam);

				// Return promo items too
				// Return related items
				if (pa[lineID - 1].itemType == 13) {
					// pa[lineID - 1] is the type 13 line, so index lineID is the one right after
					// it; the loop refunds every following type 14 line in a row and stops at the
					// first line of any other type.
					for (int e = lineID; e < pa.length; e++) {

						if (pa[e].itemType == 14) {

							pa[e].refund = true;
							pa[e].price *= -1;
							itemInd = sam.sellItem.sendItemToGui(pa[e],
									pa[e].qty, false, true, false, sam);
							if (pa[e].discount > 0)
								sam.T_Manager.handleReturnDiscounts(itemInd,
										pa[e].discount, reason, reasonDescr, sam);
						} else
							break;
					}
				}
				atLeastOne = true;
			}
			// Send points
			sam.T_Manager.setReturnedPoints(toReturnPoints);

			// Every selected line was skipped (out of range, already returned or quantity
			// declined), so an info dialog is shown and customer details are not asked.
			if (!atLeastOne) {

				new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null,
						null, 0, new InfoDialog(sam.lh.getMsg(50280, 0) ,
						"default.png", sam.lh.getMsg(50281, 0) ,
						sam.lh.getMsg(50282, 0) , "", "OK",
						"INFO_DIALOG_CLOSE"), sam);
				return;
			}
			// Close Search dialog
			sam.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null ,
					null , null , 0 , sam);
		} else {
			// The ID we have received is the sequential number in the POS
			if (id == -1) {
				SamMain.logger
						.warning("Sorry no array of items and id of selected item is -1, NOT GOOD!");
				return;
			}
			// In this branch id is a 0-based position in the array, unlike the 1-based "val" of
			// SelectedLines above.
			if (id < 0 || id >= pa.length) {
				SamMain.logger.warning("Id of selected item " + id
						+ " out of range.");
				return;
			}
			if (pa[id].refund == true) {
				SamMain.logger.warning("Id of selected item " + id
						+ " already returned. Do not process again this entry.");
				return;
			}

			SamMain.logger.info("Returning: " + pa[id].descr + " price: "
					+ pa[id].price + " disc: " + pa[id].discount);
			pa[id].refund = true;
			pa[id].price *= -1;

			if (reason != null) {
				try {
					pa[id].n0reasonCode = Integer.parseInt(reason);
				} catch (NumberFormatException e) {
					pa[id].n0reasonCode = 0;
					SamMain.logger.warning("REASON CODE NOT DEFINED " + e);
				}
			}

			// We have to set this as a refund
			int itemInd = sam.sellItem.sendItemToGui(pa[id], pa[id].qty, false,
					true, false, sam);

			// Process points
			if (pa[id].points > 0) {
				// In the single-line path the whole line is returned, so all its points and its
				// full discount go back unscaled.
				toReturnPoints += pa[id].points;
				sam.T_Manager.setReturnedPoints(toReturnPoints);
			}
			// Process discounts
			if (pa[id].discount > 0) {
				sam.T_Manager.handleReturnDiscounts(itemInd, pa[id].discount,
						reason, reasonDescr, sam);

			}

		}

		// Now ask for the customer details
		askForCustomerDetails(sam);
		return;
	}

	/**
	 * Function to ask how many items to return if we have a qty more than one
	 * 
	 * @param itemDescr
	 * @param qty
	 * @param sam
	 * @return
	 */
	private int askQuantityToReturn(String itemDescr, int qty, Sam_2 sam) {
		String tmp;
		int itemQtyNew = 0;

		// Repeats until the answer is not above the sold quantity; an unparsable answer keeps the
		// previous value, 0 on the first pass, which ends the loop.
		do {
			JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(
					new ParmVal("Title", itemDescr), new ParmVal("Image",
							"invoice.png"), new ParmVal("Label", itemDescr
							+ " Venduti " + qty + ". Da rendere?"), new ParmVal(
							"Type", "NUMERIC"),
					new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"),
					new ParmVal("Maxlen", "3"), new ParmVal("Default", ""),
					new ParmVal("Callbackconfirm", ""));

			// Send json to UI
			sam.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0,
					sam);

			// now wait for user input
			tmp = sam.waitSync.execute("GENERIC_INPUT", true);
			SamMain.logger.info("Received qty to return: " + tmp);
			try {
				itemQtyNew = Integer.parseInt(tmp);
			} catch (NumberFormatException e) {
				SamMain.logger.warning(e.getMessage());
			}
			sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null,
					null, 0, sam);
		} while (itemQtyNew > qty);

		return itemQtyNew;
	}

	/**
	 * Function to ask customer details when performing a return, if enabled
	 * in the device options
	 * 
	 * @param sam
	 */
	public void askForCustomerDetails(Sam_2 sam) {
		// Skipped entirely unless the device option is on; custDetails then stays empty, as reset
		// at the start of returnItemById.
		if (!sam.deviceOptions.bl_ask_for_cust_for_return)
			return;
		JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(new ParmVal(
				"Title", sam.lh.getMsg(50137, 0) ), new ParmVal("Label",
				sam.lh.getMsg(50138, 0) ), new ParmVal("Type", "TEXT"),
				new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "40"), new ParmVal("Default", ""),
				new ParmVal("HideCancelBtn", "1"), new ParmVal("Default", ""));

		// Send json to UI
		sam.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, sam);

		// now wait for user input
		this.custDetails = sam.waitSyncCallBack.execute("GENERIC_INPUT", true);
		sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0,
				sam);

		sam.jsonFactory.sendJson("GUI", "CUSTOMER",
				sam.jsonFactory
						.BuildParms(new ParmVal("Val", this.custDetails)),
				null, null, 0, sam);

	}

}
