/*
 * Reports the progress of one order at a time to a remote endpoint whose host and port come from
 * Parms, building one message object per event and calling sendMessage on it. All state is static
 * and shared: startOfOrder resets the sequence counter, the per-barcode discount map and the
 * first-item flag, and each later message is stamped with the counter before it is advanced. Item
 * discounts are gathered with addItemsDiscount and updateQtyItemsDiscount and are only sent when
 * handlePriceUpdate walks the map. Every public method first asks skipCatalina and does nothing
 * when it says to skip.
 */
package catalina;

import Sam.Parms;
import Sam.Plu;
import Sam.Sam_2;

import zenvifen.BaseElvis;

import java.util.HashMap;

import peldeTra.TenderRecord;

public class Catalina {

	/**
	 * These copies are taken once, when the class is initialized, so later changes to the Parms
	 * fields have no effect here.
	 */
	private static String ip = Parms.catalinaIp;
	private static int port = Parms.catalinaPort;
	private static boolean blCatalina = Parms.blCatalina;

	/**
	 * Reset to 1 by startOfOrder; each sending method except endOrder stamps its message with the
	 * current value and then increments it, so start order carries 1, the next message 2, and so
	 * on.
	 */
	private static short sequenceNumber = 0x0001;
	/**
	 * Maps barcode to accumulated discount for the current order; it stays null until startOfOrder
	 * first runs without being skipped, which handlePriceUpdate checks for.
	 */
	private static HashMap<String,DiscountData> itemsDiscount;
	/**
	 * True until the first addItem after startOfOrder, so only that item is sent with status flag
	 * 1.
	 */
	private static boolean isFirstItem=true;

	public static void startOfOrder(Sam_2 sam){
		
		if (skipCatalina(sam))return;
		
		sequenceNumber = 0x0001;
		itemsDiscount = new HashMap<String, DiscountData>();
		isFirstItem=true;
		BaseElvis.logger.info("############## Catalina Start Order #############");

		StartOrder startOrder = new StartOrder();
		startOrder.setTerminalId(sam.device_id.devicenumber);
		startOrder.setStationNumber(0x0000);
		startOrder.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		startOrder.setSequenceNumber(sequenceNumber);
		startOrder.setRegisterMode(0x0000);
		startOrder.setProtocolOriginator("MY SOFTW");
		startOrder.setProtocolRevision("01.00.00");

		startOrder.sendMessage(ip, port);


		sequenceNumber++;
	}

	public static void customerId(Sam_2 sam, String loyaltyCode){
		
		if (skipCatalina(sam))return;
		
		BaseElvis.logger.info("############## Catalina Customer Id #############");

		// %20s pads on the left with spaces, which then become zeros, e.g. 12345 becomes fifteen
		// zeros followed by 12345; codes longer than 20 characters are left whole, and any space
		// inside the code also becomes a zero.
		String custlLoyaltyCode =  String.format("%20s", loyaltyCode).replace(' ', '0');

		CustomerID customerID = new CustomerID();
		customerID.setTerminalId(sam.device_id.devicenumber);
		customerID.setStationNumber(0x0000);
		customerID.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		customerID.setSequenceNumber(sequenceNumber);
		BaseElvis.logger.info("Customer loyalty card: "+custlLoyaltyCode);
		customerID.setCustomerId(custlLoyaltyCode);
		customerID.setStatus((byte)0x00);
		customerID.sendMessage(ip, port);

		sequenceNumber++;
	}

	public static void addItem(Sam_2 sam, Plu plu, int qty, boolean voided){
		
		if (skipCatalina(sam))return;
		
		BaseElvis.logger.info("############## Catalina Add Item #############");

		String barcode = formatBarcode(plu.code);
		// plu.dept must parse as a decimal integer; otherwise parseInt throws before any message
		// is built or the counter moves.
		int deptCode = Integer.parseInt(plu.dept);

		Item item = new Item();
		item.setTerminalId(sam.device_id.devicenumber);
		item.setStationNumber(0x0000);
		item.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		item.setSequenceNumber(sequenceNumber);
		item.setRegisterMode(0x0000);
		if(voided)
			item.setPurchaseType(0x0001);
		else
			item.setPurchaseType(0x0000);
		if (plu.weight>0)
			item.setPriceType(0x0001);
		else  
			item.setPriceType(0x0000);
		if (isFirstItem){
			item.setStatusFlags(0x0001);
			isFirstItem=false;
		}
		else  
			item.setStatusFlags(0x0000);
		item.setUPCPLU(barcode);
		item.setQuantity(qty);
		item.setPrice(plu.price);
		//FIXME verificare il valore del reparto
		item.setDepartmentCode(deptCode);
		//FIXME verificare il valore della descrizione
		item.setItemDescription(plu.descr);
		item.setClassCode(deptCode);
		item.setItemCode(deptCode);

		item.sendMessage(ip, port);

		sequenceNumber++;
	}

	public static void couponData(Sam_2 sam, String couponBarcode, int couponValue){
		
		if (skipCatalina(sam))return;
		
		BaseElvis.logger.info("############## Catalina Coupon Data #############");
		BaseElvis.logger.info("couponBarcode: "+couponBarcode);

		CouponData couponData = new CouponData(); 
		couponData.setTerminalId(sam.device_id.devicenumber);
		couponData.setStationNumber(0x0000);
		couponData.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		couponData.setSequenceNumber(sequenceNumber);
		couponData.setUPCPLUGS1(couponBarcode);
		couponData.setRedeemedValue(couponValue);
		couponData.setAcceptanceFlags((byte)0x00);
		couponData.setItemTypeFlags((byte)0x08);
		couponData.setStatus((byte)0x00);

		couponData.sendMessage(ip, port);

		sequenceNumber++;
	}

	public static void suspend(Sam_2 sam){
		
		if (skipCatalina(sam))return;

		BaseElvis.logger.info("############## Catalina Suspend #############");

		// The amount without tax is the running total minus the VAT total truncated to int, e.g.
		// 1220 and 220.0 give 1000.
		int totAmountNoTax = sam.T_Manager.getRunningTotal() - (int)sam.T_Manager.getVatTotalAmount();

		SuspendResume suspend = new SuspendResume ();
		suspend.setTerminalId(sam.device_id.devicenumber);
		suspend.setStationNumber(0x0000);
		suspend.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		suspend.setSequenceNumber(sequenceNumber);
		suspend.setActionType((byte)0x01);
		suspend.setTerminalId(sam.device_id.devicenumber);
		suspend.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		suspend.setMode((byte)0x00);
		suspend.setTotalAmountWithTaxes(sam.T_Manager.getRunningTotal());
		suspend.setTotalAmountNoTaxes(totAmountNoTax);

		suspend.sendMessage(ip, port);

		sequenceNumber++;
	}

	public static void resume(Sam_2 sam){
		
		if (skipCatalina(sam))return;

		BaseElvis.logger.info("############## Catalina Resume #############");

		int totAmountNoTax = sam.T_Manager.getRunningTotal() - (int)sam.T_Manager.getVatTotalAmount();

		SuspendResume resume = new SuspendResume ();
		resume.setTerminalId(sam.device_id.devicenumber);
		resume.setStationNumber(0x0000);
		resume.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		resume.setSequenceNumber(sequenceNumber);
		// Action type 2 here versus 1 in suspend is the only difference between the two messages.
		resume.setActionType((byte)0x02);
		resume.setTerminalId(sam.device_id.devicenumber);
		resume.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		resume.setMode((byte)0x00);
		resume.setTotalAmountWithTaxes(sam.T_Manager.getRunningTotal());
		resume.setTotalAmountNoTaxes(totAmountNoTax);

		resume.sendMessage(ip, port);

		sequenceNumber++;
	}

	public static void orderTotal(Sam_2 sam){
		
		if (skipCatalina(sam))return;

		BaseElvis.logger.info("############## Catalina Order Total #############");

		// Unlike suspend and resume, the order total uses the net total, both for the amount with
		// taxes and for the amount without.
		int totAmountNoTax = sam.T_Manager.getNetTotal() - (int)sam.T_Manager.getVatTotalAmount();

		OrderTotal orderTotal = new OrderTotal ();
		orderTotal.setTerminalId(sam.device_id.devicenumber);
		orderTotal.setStationNumber(0x0000);
		orderTotal.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		orderTotal.setSequenceNumber(sequenceNumber);
		orderTotal.setTotalAmountWithTaxes(sam.T_Manager.getNetTotal());
		orderTotal.setTotalAmountNoTaxes(totAmountNoTax);
		orderTotal.setTotalType((byte)0x00);
		orderTotal.setStatusFlags((byte)0x00);

		orderTotal.sendMessage(ip, port);

		sequenceNumber++;
	}

	public static void orderTender(Sam_2 sam, TenderRecord tenderRec){
		
		if (skipCatalina(sam))return;

		// Negative tenders and tenders of type ROUNDING in any letter case are dropped before
		// logging, so they neither send a message nor advance the counter.
		if ((tenderRec.amount<0) || (tenderRec.tender_type.equalsIgnoreCase("ROUNDING")))
			return;

		BaseElvis.logger.info("Tender amount: "+tenderRec.amount);
		BaseElvis.logger.info("Tender Description: "+tenderRec.sz_default_descr);
		BaseElvis.logger.info("Tender type: "+tenderRec.tender_type);

		BaseElvis.logger.info("############## Catalina Order Tender #############");

		OrderTender orderTender = new OrderTender ();
		orderTender.setTerminalId(sam.device_id.devicenumber);
		orderTender.setStationNumber(0x0000);
		orderTender.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		orderTender.setSequenceNumber(sequenceNumber);
		orderTender.setTenderAmount(tenderRec.amount);
		if(tenderRec.bCreditCard)
			orderTender.setTenderType((byte)0x05);
		else
			orderTender.setTenderType((byte)0x01);
		orderTender.setStatus((byte)0x00);

		orderTender.sendMessage(ip, port);

		sequenceNumber++;
	}

	public static void endOrder(Sam_2 sam, boolean voided){
		
		if (skipCatalina(sam))return;

		BaseElvis.logger.info("############## Catalina End Order #############");

		EndOrder endOrder = new EndOrder();
		endOrder.setTerminalId(sam.device_id.devicenumber);
		endOrder.setStationNumber(0x0000);
		endOrder.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		endOrder.setSequenceNumber(sequenceNumber);
		if(voided)
			endOrder.setActionType((byte)0x02);
		else
			endOrder.setActionType((byte)0x00);
		endOrder.setActionType((byte)0x00);

		// No increment follows; the counter is only reset by the next startOfOrder.
		endOrder.sendMessage(ip, port);
	}

	/*
	 * Sends the accumulated discount of a single barcode to Catalina.
	 */
	private static void priceUpdate(Sam_2 sam, String code, DiscountData discData){
		
		// Only reached from handlePriceUpdate, which has already passed the same check.
		if (skipCatalina(sam))return;

		BaseElvis.logger.info("############## Catalina Price Update #############");

		// Uses the same 13-character formatting as addItem, so both messages carry matching codes
		// for the same barcode.
		String barcode = formatBarcode(code);

		PriceUpdate  priceUpdate = new PriceUpdate();
		priceUpdate.setTerminalId(sam.device_id.devicenumber);
		priceUpdate.setStationNumber(0x0000);
		priceUpdate.setTranscationNumber(sam.T_Manager.getTransactionNumber());
		priceUpdate.setSequenceNumber(sequenceNumber);
		priceUpdate.setUPCPLU(barcode);
		priceUpdate.setQuantity(discData.qty);
		priceUpdate.setPriceChange(discData.discAmt);
		priceUpdate.setReason(discData.reason);
		priceUpdate.setType(discData.type);
		priceUpdate.setDepartmentCode(discData.dept);
		priceUpdate.setCoupon("0000000000000");
		priceUpdate.setStatus((byte)0x00);

		priceUpdate.sendMessage(ip, port);

		sequenceNumber++;
	}

	/*
	 * Every time I do a discount like item by item, by value for the total whatever and have an amount of discount that is different
  	 *to zero, I call this method to store any discounts on a single article.
	 *	 */
	public static void addItemsDiscount(Sam_2 sam, int idx, int discAmt){
		
		if (skipCatalina(sam))return;

		// Needs startOfOrder to have run first so that itemsDiscount exists; idx selects the line
		// in sam.T_Manager.pluArray.
		String barcode = sam.T_Manager.pluArray[idx].code;
		int deptCode = Integer.parseInt(sam.T_Manager.pluArray[idx].dept);

		// Repeated discounts on one barcode are summed into one entry, e.g. 50 then 30 give 80;
		// the department and other values from the first call are kept.
		if(itemsDiscount.containsKey(barcode)) {
			DiscountData discData = itemsDiscount.get(barcode);
			discData.discAmt+=discAmt;
			itemsDiscount.put(barcode, discData);
		}else{
			DiscountData discData = new DiscountData(discAmt, deptCode, 0, 3, 2);
			itemsDiscount.put(barcode, discData);
		}
	}

	public static void updateQtyItemsDiscount(Sam_2 sam, int idx, int qty){
		
		if (skipCatalina(sam))return;

		String barcode = sam.T_Manager.pluArray[idx].code;

		// Only barcodes that already have a discount entry get their quantity raised; quantities
		// for other barcodes are dropped.
		if(itemsDiscount.containsKey(barcode)) {
			DiscountData discData = itemsDiscount.get(barcode);
			discData.qty+=qty;
			itemsDiscount.put(barcode, discData);
		}
	}

	/*
	 * Browses the list of items with discounts and sends the respective amounts of discounts
	 * to Catalina, passing them as negative values.
	 */
	public static void handlePriceUpdate(Sam_2 sam){
		
		if (skipCatalina(sam))return;

		if(itemsDiscount == null)
			return;
		// Each entry becomes one price update, sent in the HashMap's iteration order, which need
		// not match the order the items were added.
		for (String key : itemsDiscount.keySet()) {
			DiscountData discData = itemsDiscount.get(key);
			BaseElvis.logger.info("Barcode: "+key+", Discount: "+discData.discAmt+", Qty: "+discData.qty);

			//cambio il segno dello sconto
			discData.discAmt=-discData.discAmt;

			// The entry itself now holds the negated amount, e.g. an accumulated 80 is sent as
			// -80.
			priceUpdate(sam, key, discData);
		}
	}

	private static String formatBarcode(String code){
		String formattedBarcode;

		// Ten-character codes and codes of other lengths are left-padded with zeros to 13, e.g.
		// 1234567890 becomes 0001234567890; a 13-character code loses its last character and gains
		// one leading zero, so 1234567890123 becomes 0123456789012. Codes longer than 13 are
		// returned unchanged apart from spaces turning into zeros.
		if (code.length()==10)
			formattedBarcode = String.format("%13s", code).replace(' ', '0');
		else if (code.length()==13)
			formattedBarcode = String.format("%13s", code.substring(0, code.length()-1)).replace(' ', '0');
		else
			formattedBarcode= String.format("%13s", code).replace(' ', '0');				        	

		return formattedBarcode;
	}
	
	private static boolean skipCatalina(Sam_2 sam){
		
		/*
		 * Se non è stato abilitato il richiamo del protocollo Catalina, skippa il protocollo
		 */
		if (!blCatalina) return true;
		
		/*
		 * Se stiamo processando un reso non chiamare il protocollo Catalina
		 */
		if (sam.returnXact.getRetXactDetails()!= null) return true;
		
		// blCatalina is checked first, so sam.returnXact is only consulted when the integration is
		// enabled.
		return false;

	}
}
