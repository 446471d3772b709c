/*
 * Prints a customer receipt whose sold items are grouped into sections by the kind of discount
 * they received. printReceipt drives everything. First it expands each kept PLU line into one
 * ItemrowsDiscounts entry per unit, each carrying its fidelity, mass-market, tender or manual
 * discount amounts. It then writes those entries to a database table and queries that table once
 * per section, using a fixed combination of discount flags and aggregating matching units. After
 * the item sections come the tenders, the item count, loyalty point balances, limited-promo
 * balances, an optional VAT summary and the footer. The fields ird, itemrowsAlreadyProcessed,
 * customer, the two header flags and totDiscCartaInsieme carry state between these steps.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.ditech.models.DiTechCard;
import zenvifen.helpers.DBCheckColumn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.ArrayUtils;

import peldeTra.ItemrowsDiscounts;
import peldeTra.RowScontrinoChiaro;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

/**
 * All per-receipt state lives in mutable instance fields that printReceipt resets or rebuilds, so
 * one instance should print one receipt at a time.
 */
public class PrintCustomizedLayout implements MsgConstants {
	/*
	 * This class reads item lines and discounts applied in the transaction
	 * and prints the receipt grouped by discount type.
	 */
	Sam_2 ws;
	/**
	 * Most output goes through this receipt. The section headers and the loyalty-code line go
	 * through ws.T_Manager.receipt instead.
	 */
	Receipt receipt;
	/**
	 * Scratch slot for the VAT entry of the PLU line being expanded. It is read only inside
	 * fromPluArrayToItemrowsEntries.
	 */
	VatTable vat;
	/**
	 * Starts as an empty Customer. printReceipt replaces it with the first entry of customerArray
	 * when one exists, and the points and promovar methods read it later.
	 */
	Customer customer = new Customer();
	/**
	 * Filled by printSaldiContingentati from customerLookup; stays null when no card is present.
	 */
	DiTechCard card;
	/**
	 * One entry per sold unit, not per PLU line, so a line with qty 3 yields three entries. The
	 * array is rebuilt on every printReceipt.
	 */
	ItemrowsDiscounts[] ird;
	DBCheckColumn dbcheckColumn = new DBCheckColumn();
	/**
	 * Itemrow ids already claimed by an earlier unit, so one automatic discount row is assigned to
	 * at most one unit.
	 */
	ArrayList<Integer> itemrowsAlreadyProcessed ;
	HashMap<String, Integer> hmDigitalCoupon = new HashMap<String, Integer>();
	
	int itemLines;					
	/**
	 * Read once at construction. printVatSummary asks the manager again rather than using this
	 * copy.
	 */
	int xact_type;
	/**
	 * Running total of automatic discounts over the FIDELITYANDMM and FIDELITY sections. It is
	 * printed once, after the FIDELITY section, and reset at the start of each printReceipt.
	 */
	int totDiscCartaInsieme = 0;
	/**
	 * Set by the FIDELITYANDMM section so the FIDELITY section does not print the same header a
	 * second time.
	 */
	private boolean headerFidelytyDiscPrinted = false;
	/**
	 * Set by the OTHERDISCOUNT section so the MANUALDISCOUNT section, which runs right after it,
	 * does not repeat the header.
	 */
	private boolean headerMassMarketDiscPrinted = false;
	
	/**
	 * Section selectors for printItem. printReceipt uses them in the order 1, 2, 3, 4, 5, 7, 6, so
	 * WITHOUTDISCOUNT always comes last.
	 */
	private final int PARTNERCARD 		 	= 1;
	private final int FIDELITYANDMM 	 	= 2;
	private final int FIDELITYANDMANDISC 	= 3;
	private final int FIDELITY 			 	= 4;
	private final int OTHERDISCOUNT 	 	= 5;
	private final int WITHOUTDISCOUNT 	 	= 6;
	private final int MANUALDISCOUNT 	 	= 7;
	
//=================================================================
	public PrintCustomizedLayout(Receipt receipt, Sam_2 ws) {
		this.ws = ws;
		this.receipt = receipt;		
		// The transaction type is captured when the object is built, so a later change of type is
		// not seen through this field.
		xact_type = ws.T_Manager.get_xact_type();
	}// ------------------------------- 
	
//=================================================================
	
	private void fromPluArrayToItemrowsEntries() {
		// Iterator over the discount set attached to the current GUI line. It is reused for every
		// unit of every line.
		Iterator<PluDiscount> it;
		
		// Sized from the manager's item and refund-voucher counts. Slots are filled in order
		// through irdIndex, so the units produced by the loop below must not exceed this size.
		ird = new ItemrowsDiscounts[ws.T_Manager.getItemCount()+ws.T_Manager.getRefundVoucherCount()];
		
		// Local count of PLU lines, voided ones included, which shadows the field of the same
		// name.
		int itemLines = ws.T_Manager.getItemLines();
		// curr_i_id_fid is the itemrow id claimed for the current unit, with -1 meaning none
		// claimed yet. xactNum is copied into every entry so the table rows can be filtered per
		// transaction.
		int irdIndex = 0, curr_i_id_fid = -1,
				xactNum = ws.T_Manager.getTransactionNumber();
		
		BaseElvis.logger.info("ws.T_Manager.getItemCount(): "+ws.T_Manager.getItemCount());
		
		// Discounts assigned to one of the previous itemlines can not be re-assigned to a new itemline
		itemrowsAlreadyProcessed = new ArrayList<Integer>();
		
		// Walks every PLU line by position. Voided lines and lines of itemType 6 produce no
		// entries at all.
		for (int e = 0; e < itemLines; e++) {
			if (!ws.T_Manager.pluArray[e].voided){ 
				// We need to manually replicate item lines on ItemrowsDiscounts if item qty > 1
				// because if qty > 1 just one array instance is built into PluArray class  	
				// we had also to eliminate records with voided boolean set to true
				if(ws.T_Manager.pluArray[e].itemType == 6) continue;
				
				// Emits one entry per unit. For qty 2 on the third GUI line, both entries get
				// guiIndex 3 and the same descriptive fields.
				for (int y = 0; y < ws.T_Manager.pluArray[e].qty; y++) {
					ird[irdIndex] = new ItemrowsDiscounts();
					ird[irdIndex].xactNum 			= xactNum;
					// guiIndex is 1-based. It is also the string key used below to fetch the
					// line's discount set.
					ird[irdIndex].guiIndex 			= e+1;
					ird[irdIndex].itemDescr  		= ws.T_Manager.pluArray[e].descr;
					ird[irdIndex].itemCode 			= ws.T_Manager.pluArray[e].code;
					ird[irdIndex].itemPrice 		= ws.T_Manager.pluArray[e].price;
					ird[irdIndex].vat 				= ws.T_Manager.pluArray[e].vat;
					ird[irdIndex].weight  			= ws.T_Manager.pluArray[e].weight;
					ird[irdIndex].item_type  		= ws.T_Manager.pluArray[e].itemType;
					ird[irdIndex].multipack_barcode	= ws.T_Manager.pluArray[e].sz_multipack_barcode;
					// If the VAT code is not yet in vatTable, updateVatTable registers it and the
					// lookup is repeated. The taxIdentifier is then read from the entry found.
					vat = ws.T_Manager.vatTable.get(ws.T_Manager.pluArray[e].vat);
					if(vat == null) {
						ws.T_Manager.updateVatTable(ws.T_Manager.pluArray[e], false);
						vat = ws.T_Manager.vatTable.get(ws.T_Manager.pluArray[e].vat);
					}
					ird[irdIndex].taxIdentifier		= vat.taxIdentifier;
					// Remove VAT registered just for refund voucher items
					if(ws.T_Manager.pluArray[e].itemType == 4) ws.T_Manager.vatTable.remove(ws.T_Manager.pluArray[e].vat);
					
					// Here we work on item number to discount number relation
					curr_i_id_fid = -1;
					// Every unit of the same line sees the same discount set, because the key is
					// the line index and not the unit.
					Set<PluDiscount> coll = ws.pim.hp.pluDisc.get(""+ird[irdIndex].guiIndex);
					if(coll!=null) {
						it = coll.iterator();
						while(it.hasNext()) {
							PluDiscount pDisc = it.next();
							// A negative promo id marks a manual discount. Every unit is flagged,
							// but only the first unit (y == 0) receives the amount, description
							// and itemrow. With qty 2 and a manual discount of 50, unit one gets
							// manDiscAmt 50 and unit two gets 0, yet both still fall into the same
							// manual-flag group.
							if(pDisc.n0_promo_id < 0) {
								ird[irdIndex].bManualDiscount = true;
								if(y == 0) { // Deal with the first entry of possibly a broken promo over item qty>1
									ird[irdIndex].manDiscAmt 	+= pDisc.n2_disc_amt;
									ird[irdIndex].manPromoDescr = pDisc.szPromoDecr;
									ird[irdIndex].itemrow 		= pDisc.n0_itemrow_id;
								}
								// Manual discounts never claim an itemrow, so they do not affect
								// which automatic discounts the later units receive.
								continue;
							}
							
							// The first automatic discount fixes which itemrow this unit owns. If
							// an earlier unit already owns that itemrow, the claim is dropped so a
							// later discount can claim another row. For example, unit one claims
							// itemrow 10; unit two skips discounts on itemrow 10 and claims
							// itemrow 11.
							if(curr_i_id_fid == -1) {
								curr_i_id_fid = pDisc.n0_itemrow_id;
								if(itemrowsAlreadyProcessed.size() != 0) {
									if(itemrowsAlreadyProcessed.contains(curr_i_id_fid)) {
										curr_i_id_fid = -1;
										continue;
									}
								}
							} else if(pDisc.n0_itemrow_id != curr_i_id_fid) continue;
							
							String triggerCode, applyOn;
							// For a positive promo id, the trigger type and apply-on value come
							// from the promo data. Discounts on the TOTAL and the reward types 319
							// and 322 are dropped. Promo id 0 is treated as an ITEM trigger.
							if(pDisc.n0_promo_id > 0) {
								triggerCode = ws.pim.hp.getTriggerCodeType(pDisc.n0_promo_id+"");
								applyOn = ws.pim.hp.getApplyOn(pDisc.n0_promo_id+"");
								if("TOTAL".equalsIgnoreCase(applyOn)) continue; // discounts applied on total are not stored on itemrow
								int rewardType = ws.pim.hp.getRewardType(pDisc.n0_promo_id+"");
								if(rewardType == 319 || rewardType == 322) continue;
							} else triggerCode = "ITEM";
							
							ird[irdIndex].itemrow 		= curr_i_id_fid;
							// Fidelity promos go to the tender bucket when triggered by TENDER,
							// and to the fidelity bucket otherwise; points accumulate in both
							// cases. All other promos are counted as mass market. Amounts add up
							// when several discounts share the claimed itemrow.
							if(ws.pim.hp.getFidelityPromo(pDisc.n0_promo_id+"")==1) {
								if("TENDER".equalsIgnoreCase(triggerCode)) {
									ird[irdIndex].bTenderDiscount = true;
									ird[irdIndex].tenderDiscount += pDisc.n2_disc_amt;
								} else { 
									ird[irdIndex].bFidelityDiscount = true;
									ird[irdIndex].fidDiscAmt 	+= pDisc.n2_disc_amt;
								}
								ird[irdIndex].points 		+= pDisc.n0_points;
								ird[irdIndex].fidPromoDescr  = ws.pim.hp.getDescr(pDisc.n0_promo_id+"");
							} else {
								ird[irdIndex].bMassMarketDiscount = true;
								ird[irdIndex].mmDiscAmt 	+= pDisc.n2_disc_amt;
								ird[irdIndex].mmPromoDescr	 = ws.pim.hp.getDescr(pDisc.n0_promo_id+"");
							}
						}
					}
					// Records the claimed id after each unit. When no automatic discount was
					// claimed, -1 is recorded.
					itemrowsAlreadyProcessed.add(curr_i_id_fid);
					curr_i_id_fid = -1;
					irdIndex++;
				}
			}
		}
	}
	 
//---------------------------------------------------------------------------------------------------
	private void createTableItemrows() {
		// The transaction start is stored as xdate. Together with xactNum it lets the section
		// queries pick only this transaction's rows from a table that keeps rows between prints.
		String xactDate = ws.T_Manager.getStartOfTransaction();
		String dataBlock="";
		// The INSERT below names no columns, so the column order here must match the order of the
		// values built in the loop.
		String sql = "CREATE UNLOGGED TABLE IF NOT EXISTS public.pcl_itemrows ( " +
				"xdate timestamp without time zone, "+
				"xactNum  integer, "+ 
				"guiIndex integer, "+ 
				"itemrow  integer, "+ 
				"itemDescr character varying, "+ 
				"itemCode character varying, "+ 
				"itemPrice integer, "+ 
				"weight integer, "+ 
				"vat character varying, "+ 
				"taxIdentifier character varying, "+
				"rtDeptId integer, "+ 
				"bFidelityDiscount   boolean, "+ 
				"bMassMarketDiscount boolean, "+ 
				"bManualDiscount     boolean, "+ 
				"bTenderDiscount     boolean, "+ 
				"tenderDiscount integer, "+ 
				"fidPromoDescr character varying, "+
				"fidDiscAmt integer, "+ 
				"mmPromoDescr character varying, "+
				"mmDiscAmt integer, "+ 
				"manPromoDescr character varying, "+
				"manDiscAmt integer, "+
				"points     integer, "+
				"item_type  integer, "+
				"multipack_barcode character varying)"; 
		
		// When the item_type column is missing, the table is dropped and recreated, so its older
		// rows are lost. Both statements are sent as a single string.
		if(!DBCheckColumn.checkColumn("public", "pcl_itemrows", "item_type")) {
			sql = " DROP TABLE IF EXISTS public.pcl_itemrows ;CREATE UNLOGGED TABLE IF NOT EXISTS public.pcl_itemrows ( " +
			"xdate timestamp without time zone, "+
			"xactNum  integer, "+ 
			"guiIndex integer, "+ 
			"itemrow  integer, "+ 
			"itemDescr character varying, "+ 
			"itemCode character varying, "+ 
			"itemPrice integer, "+ 
			"weight integer, "+ 
			"vat character varying, "+ 
			"taxIdentifier character varying, "+
			"rtDeptId integer, "+ 
			"bFidelityDiscount   boolean, "+ 
			"bMassMarketDiscount boolean, "+ 
			"bManualDiscount     boolean, "+ 
			"bTenderDiscount     boolean, "+ 
			"tenderDiscount integer, "+ 
			"fidPromoDescr character varying, "+
			"fidDiscAmt integer, "+ 
			"mmPromoDescr character varying, "+
			"mmDiscAmt integer, "+ 
			"manPromoDescr character varying, "+
			"manDiscAmt integer, "+
			"points     integer, "+
			"item_type  integer, "+
			"multipack_barcode character varying)"; 
		}
		// If creation fails, the method logs and returns before inserting anything, so the section
		// queries find no rows for this transaction.
		String result = SendYB.execute(1001, sql, ws);
		if(!BaseElvis.isQueryResultOk(result)) {
			MainElvis.logger.severe("Error creating table public.pcl_itemrows "+result);
			return;
		} 
		// Inserting data into pcl_itemrows
		for(ItemrowsDiscounts tmp : ird) {
			// Puts a comma before every tuple after the first. The first tuple is always longer
			// than two characters, so the test only fails while dataBlock is still empty.
			if(dataBlock.length()>2) dataBlock+= ",";
			// Single quotes are doubled so the text can sit inside a SQL string literal. The
			// description and promo texts are rewritten in place on the entry; the other texts are
			// escaped through quoteLiteral without changing the entry.
			tmp.itemDescr=tmp.itemDescr.replaceAll("'", "''");
			if(tmp.fidPromoDescr!=null) tmp.fidPromoDescr=tmp.fidPromoDescr.replaceAll("'", "''");
			if(tmp.mmPromoDescr!=null) tmp.mmPromoDescr=tmp.mmPromoDescr.replaceAll("'", "''");
			if(tmp.manPromoDescr!=null) tmp.manPromoDescr=tmp.manPromoDescr.replaceAll("'", "''");
			dataBlock +="('"+xactDate+"', "+
						tmp.xactNum+", "+
						tmp.guiIndex+", "+
						tmp.itemrow+", "+
						"'"+tmp.itemDescr+"', "+
						"'"+quoteLiteral(tmp.itemCode)+"', "+
						tmp.itemPrice+", "+
						tmp.weight+", "+
						"'"+quoteLiteral(tmp.vat)+"', "+
						"'"+quoteLiteral(tmp.taxIdentifier)+"', "+
						tmp.rtDeptId+", "+
						tmp.bFidelityDiscount+", "+	
						tmp.bMassMarketDiscount+", "+			
						tmp.bManualDiscount+", "+
						tmp.bTenderDiscount+", "+
						tmp.tenderDiscount+", "+
						"'"+tmp.fidPromoDescr+"', "+
						tmp.fidDiscAmt+", "+
						"'"+tmp.mmPromoDescr+"', "+
						tmp.mmDiscAmt+", "+
						"'"+tmp.manPromoDescr+"', "+
						tmp.manDiscAmt+", "+
						tmp.points+", "+
						tmp.item_type+", "+
						"'"+quoteLiteral(tmp.multipack_barcode)+"')";
		}
		// All units go into the table with one multi-row INSERT.
		sql = "INSERT INTO public.pcl_itemrows VALUES"+dataBlock;
		result = SendYB.execute(1001, sql, ws);
		if(!BaseElvis.isQueryResultOk(result)) {
			MainElvis.logger.severe("Error inserting data into public.pcl_itemrows "+result);
			return;
		}
	}
	
//----------------------------------------------------------------------------------------------------------------------------
	
	private RowScontrinoChiaro[] getItemrowsFromTmpTable(boolean tenderDisc, boolean fidDisc, boolean mmDisc, boolean manDisc, 
			int xactNum) {
		// Returns the aggregated rows whose four discount flags equal the arguments exactly. Each
		// unit therefore matches one flag combination, and a section sees only the combinations it
		// asks for.
		String szQuery = "", group_by = "", order_by = "";
		String xactDate = ws.T_Manager.getStartOfTransaction();
		
		// If we have compressed layout all equal items wil be grouped
		// if we want to show grouping only with not compressed layout is possible to do
		// we can show if there have been any discount applied to an item
		group_by = "GROUP BY itemdescr, itemcode, itemprice, weight, vat, taxidentifier, rtdeptid, item_type, "
				 + "multipack_barcode";
		order_by = "ORDER BY guiindex";
		
		if(!ws.printReceiptLayout.bl_compressed_layout){
			group_by = "GROUP BY guiindex,itemdescr, itemcode, itemprice, weight, vat, taxidentifier, rtdeptid, item_type, "
					 + "multipack_barcode";
			order_by = "ORDER BY guiindex,description";		// full, order by guiindex to diplay replicated items
		}
		
		// The outer select adds the lowest guiindex among rows with the same item code. The inner
		// select's aggregates are integers: with 2 units at 150 and a 25 fidelity discount,
		// extprice is 300, netextprice 275, nettoprice 137 after integer division, and
		// automaticdisc 25. Manual discount is left out of automaticdisc.
		szQuery = "SELECT (SELECT i.guiindex FROM public.pcl_itemrows as i WHERE i.xactNum = xactNum AND i.itemcode= items.code ORDER BY guiindex LIMIT 1) "+
				  "as guiindex, * FROM ("+
				  "SELECT count(*) AS howmany, sum(itemprice) AS extprice, sum(fiddiscamt) AS fiddisc, "+
				  "sum(mmdiscamt) AS massmdisc, sum(mandiscamt) AS manualdisc, sum(tenderdiscount) AS tenderdisc, "+ 
				  "sum(points) AS points, (sum(itemprice) / count(*)) AS unitprice, "+ 
				  "((sum(itemprice) - sum(fiddiscamt) - sum(mmdiscamt) - sum(mandiscamt) - sum(tenderdiscount)) / count(*)) as nettoprice, "+ 
				  "(sum(itemprice) - sum(fiddiscamt) - sum(mmdiscamt) - sum(mandiscamt) - sum(tenderdiscount)) as netextprice, "+
				  "(sum(fiddiscamt) + sum(mmdiscamt) + sum(tenderdiscount)) as automaticdisc, "+
				  "itemdescr AS description, "+ 
				  "itemcode AS code, "+ 
				  "weight AS weight, "+ 
				  "vat AS vat, "+ 
				  "taxidentifier AS taxidentifier, "+ 
				  "rtdeptid AS rtdeptid, "+ 
				  "item_type AS item_type, "+
				  "multipack_barcode AS multipack_barcode" + 
				  " FROM public.pcl_itemrows "+
				  "WHERE btenderdiscount ="+tenderDisc+
				  " AND bfidelitydiscount = "+fidDisc+
				  " AND bmassmarketdiscount = "+mmDisc+
				  " AND bmanualdiscount = "+manDisc+
				  " AND xactNum = "+xactNum+
				  " AND xdate = '"+xactDate+"" +
				  		"'"
				  + group_by+")"+
				  " as items" +
				  " "+order_by;
		
		MainElvis.logger.info("Executing query: "+szQuery);
		String result = SendYB.execute(1003, szQuery, ws);
		if(!BaseElvis.isQueryResultOk(result)) {
			// A result of " NO RECORD FOUND" (leading space included) is only logged at info
			// level. In every failure case the method returns null, and callers treat null as an
			// empty section.
			if(" NO RECORD FOUND".equalsIgnoreCase(result))
				MainElvis.logger.info("No record found for current selection");
				else MainElvis.logger.severe("Error reading table public.pcl_itemrows "+result);
			return null;
		} 
		MainElvis.logger.info("Result is: "+result);
		// The JSON array is mapped onto RowScontrinoChiaro by Gson, so the SQL aliases above must
		// match that class's field names.
		RowScontrinoChiaro[] rows = BaseElvis.gson.fromJson(result, RowScontrinoChiaro[].class);
		
		return rows;
	}// -------------------------------   
	
//====================================================================================================	
	public void printReceipt(int opid, boolean suspended, String orderNumber) {
		
		// The receipt is reset before anything is printed, so nothing from an earlier print
		// carries over.
		this.receipt.Reset(this.ws);
		
		MainElvis.logger.info(" --------------------------------------------------");
		MainElvis.logger.info(" --------- Start Print Customized Receipt ---------");
		MainElvis.logger.info(" --------------------------------------------------");
		
		MainElvis.logger.info("Billing is null? "+(this.ws.T_Manager.billing==null));
		
		// The entries must be built, and then stored, before any section query runs; printItem
		// reads only the table.
		fromPluArrayToItemrowsEntries();
		createTableItemrows();
		// These flags and the combined fidelity total are per-receipt, so they are cleared here
		// before the first section.
		headerFidelytyDiscPrinted = false;
		headerMassMarketDiscPrinted = false;
		totDiscCartaInsieme = 0;
		
		// 0. Receipt header
		if(!suspended) {
			// A normal receipt starts a fiscal document with its header. A suspended one clears
			// details and opens a non-fiscal document with a framed banner that includes the
			// transaction number.
			this.receipt.Start2ST(this.ws);
			this.receipt.Header(this.ws);
		} else {
			this.receipt.cleanReceiptDetails(this.ws);
			this.receipt.startNF(this.ws);
			this.receipt.printNF("************************************", this.ws);
			this.receipt.printNF(ws.lh.getMsg(51775,0), this.ws);
	    	this.receipt.printNF("************************************", this.ws);
	    	this.receipt.printNFSpecial("     *** "+ws.lh.getMsg(51776,0)+" "+
					ws.T_Manager.getTransactionNumber()+" "+
					ws.lh.getMsg(51777,0)+" ***", 1, 0, this.ws);
		}
    	
    	if(this.ws.T_Manager.customerArray.size()>0) {
    		// Only the first customer is used. The code assumes that customer has at least one
    		// loyalty entry.
    		customer=this.ws.T_Manager.customerArray.get(0);
    		this.ws.T_Manager.receipt.printNF(ws.lh.getMsg(51778,0)+" "+customer.loyalty[0].sz_code, this.ws);
    	}
    	
    	// Get and show Partner Card for Other discount tipology
		MainElvis.logger.info("Stampo Item e sconti per pagamenti con carta partnerCard ");
		// The order of the calls matters. FIDELITYANDMM must precede FIDELITY so the fidelity
		// header flag is set first, and OTHERDISCOUNT must precede MANUALDISCOUNT for the
		// mass-market header flag. WITHOUTDISCOUNT runs last because it prints the suspended
		// total.
		printItem(suspended, PARTNERCARD);
		
		// Get row for FIDELITY and MASSMARKET discount applied to the same itemrow_id filtered trhough tender not discount
		MainElvis.logger.info("Stampo Item e sconti fidelity combinati con Mass Market");
		printItem(suspended, FIDELITYANDMM);
		
		// Get row for FIDELITY  discount applied to the same itemrow_id filtered trhough tender not discount
		MainElvis.logger.info("Stampo Item e sconti fidelity combinati con Sconti Manuali");
		printItem(suspended, FIDELITYANDMANDISC);
		
		// Get row for FIDELITY  discount applied to the same itemrow_id filtered trhough tender not discount
		MainElvis.logger.info("Stampo Item e sconti fidelity");
		printItem(suspended, FIDELITY);
		
		// Get row for Other Discount and Manual Discount applied to same itemrow_id
		MainElvis.logger.info("Stampo Item e altri sconti");
		printItem(suspended, OTHERDISCOUNT);
		printItem(suspended, MANUALDISCOUNT);
		
		// Get row without discount
		MainElvis.logger.info("Stampo Item senza sconti");
		printItem(suspended, WITHOUTDISCOUNT);
		// The lottery code is printed after all item sections and before totals and tenders.
		ws.T_Manager.printLotteryCode();
		
    	MainElvis.logger.info("Stampo TOTALE e PAGAMENTI");
    	printTotalAndTender();
		
		// 8. counter of items
    	receipt.printNF(" ", ws);
    	// The item count comes from the manager's getItemCount, not from the rows printed above.
    	receipt.printNF(ws.lh.getMsg(51779,0)+"   :"+this.ws.T_Manager.getItemCount(), this.ws);
    	
    	// 9. Customer name and vouched points
    	// Non stampiamodettaglio punti su scontrino sospeso
    	if(this.ws.T_Manager.customerArray.size()>0 && !suspended) {
    		this.receipt.printNF("#:  "+customer.loyalty[0].sz_code,this.ws);
    		if(customer.sz_first_name != null && customer.sz_last_name != null) 
    			this.receipt.printNF(customer.sz_first_name+" "+customer.sz_last_name, this.ws);
    		else this.receipt.printNF(" ", this.ws);
    		this.receipt.printNF(ws.lh.getMsg(51828, 0), this.ws);
    		printCastellettoPunti();
    	}
    	// The limited-promo balances depend on the static flag in Parms and are also left out of
    	// suspended receipts.
    	if(Parms.printSaldiContingentate && !suspended) {
    		printSaldiContingentati();
    	}
    	
    	
    	// A suspended receipt gets only the footer and then closes the non-fiscal document. A
    	// normal one adds marketing messages, the optional VAT summary and the footer, ends the
    	// fiscal document with Eot, prints any billing afterwards and finally calls Back2ST.
    	if(suspended) {
    		printBottomLines(true);
    		this.receipt.endNF(this.ws);
		} else {
			ws.mktInfo.checkMarketingInfo("TOTAL", "RECEIPT_MSG",receipt);
			if(ws.printReceiptLayout.bl_print_vat_summary) printVatSummary();
			printBottomLines(true);
	    	this.receipt.Eot(this.ws);
			// Billing is printed only when it exists and has lines, and a second copy is printed
			// when the device option asks for it.
			if(this.ws.T_Manager.billing!=null && this.ws.T_Manager.billing.billLines.size()>0) {
		    	MainElvis.logger.info("Printing 1st Billing after receipt... ");
		    	this.ws.T_Manager.billing.print(this.receipt,this.ws);
		    	if(this.ws.deviceOptions.bl_print_billing_twice) {
		    		MainElvis.logger.info("Printing 2nd Billing after receipt... ");
			    	this.ws.T_Manager.billing.print(this.receipt,this.ws);	
		    	}
			}
			if(this.ws.T_Manager.UPBbilling!=null && this.ws.T_Manager.billing.billLines.size()>0) this.ws.T_Manager.UPBbilling.print(this.receipt,this.ws);
	    	this.receipt.Back2ST(this.ws);
		}
	}//end printReceipt
	
// =======================================================================================
	/**
	 * @param tipoSconti 1: PARTNERCARD
	 * 				     2: FIDELITYANDMM
	 * 				     3: FIDELITYANDMANDISC
	 *  		         4: FIDELITY
     *                   5: OTHERDISCOUNT
	 *  		         6: WITHOUTDISCOUNT
	 *  		         7: MANUALDISCOUNT
 	 */
	private void printItem( boolean suspended, int tipoSconti) {
		// itemLine is rebuilt for every printed line. The two fidelity texts are fetched once per
		// call, even for sections that never use them.
		String szDiscType = "", itemLine = null, fidelityHeader = "", fidelitySummary = "";	
		RowScontrinoChiaro[] rcptRow;
		// totalDiscount covers only this call's section. The fidelity total that spans sections is
		// kept in totDiscCartaInsieme.
		int totalDiscount = 0,xactNum = ws.T_Manager.getTransactionNumber();
		
		fidelityHeader = ws.lh.getMsg(51780, 0);
		fidelitySummary = ws.lh.getMsg(51781, 0);
		// Refreshes the field from the manager, though the rest of this method does not read it.
		itemLines = ws.T_Manager.getItemLines();
		
		switch (tipoSconti) {
			case PARTNERCARD :
				 szDiscType = " Sconti Carta Privativa";
				 // Selects units whose only flag is the tender discount.
				 rcptRow = getItemrowsFromTmpTable(true, false, false, false, xactNum);
				 break;
			case FIDELITYANDMM :
				szDiscType = " Sconti Carta e Mass Market";
				rcptRow = getItemrowsFromTmpTable(false, true, true, false, xactNum);
				// The fidelity header is printed, and marked as printed, only on normal receipts
				// that have rows in this section.
				if(rcptRow != null && !suspended) {
					this.ws.T_Manager.receipt.printNF(fidelityHeader, this.ws);
					headerFidelytyDiscPrinted = true;
				}
				break;
			case FIDELITYANDMANDISC :
				szDiscType = " Sconti Carta  e Manuali";
				rcptRow = getItemrowsFromTmpTable(false, true, false, true, xactNum);
				// Prints the fidelity header unless FIDELITYANDMM already printed it.
				if(rcptRow != null&& !headerFidelytyDiscPrinted) {
					if(!suspended) 
					this.ws.T_Manager.receipt.printNF(fidelityHeader, this.ws);
				}
				break;		
			case FIDELITY :
				szDiscType = " Sconti Carta Fidelity";
				rcptRow = getItemrowsFromTmpTable(false, true, false, false, xactNum);
				if(rcptRow != null && !headerFidelytyDiscPrinted) {
					if(!suspended)
					this.ws.T_Manager.receipt.printNF(fidelityHeader, this.ws);
				}
				break;
			case OTHERDISCOUNT :
				szDiscType = " Altri Sconti";
				// Merges mass-market-plus-manual rows with mass-market-only rows.
				// ArrayUtils.addAll returns a copy of the non-null array when the other is null,
				// and null only when both are null, so the null test below still means an empty
				// section.
				RowScontrinoChiaro[] rcptRowMMAndMan = getItemrowsFromTmpTable(false, false, true, true, xactNum);
				RowScontrinoChiaro[] rcptRowMMOnly = getItemrowsFromTmpTable(false, false, true, false, xactNum);		
				rcptRow = ArrayUtils.addAll(rcptRowMMAndMan, rcptRowMMOnly);
				if(rcptRow != null && !suspended) {
					this.ws.T_Manager.receipt.printNF(ws.lh.getMsg(51784, 0), this.ws);
					headerMassMarketDiscPrinted = true;
				}
				break;
			case WITHOUTDISCOUNT :
				szDiscType = " Senza Sconti";
				rcptRow = getItemrowsFromTmpTable(false, false, false, false, xactNum);
				break;
			case MANUALDISCOUNT :
				szDiscType = " Sconti Manuali";
				// Selects units flagged only with a manual discount.
				rcptRow = getItemrowsFromTmpTable(false, false, false, true, xactNum);
				if(rcptRow != null && !headerMassMarketDiscPrinted) {
					if(!suspended)	
						this.ws.T_Manager.receipt.printNF(ws.lh.getMsg(51784, 0), this.ws);
				}
				break;
			default:
				// An unknown selector prints nothing and returns.
				MainElvis.logger.severe("Tipo sconto ["+tipoSconti+"] non riconosciuto. Entrata non processata");
				return;
		}
		
		// An empty section prints nothing. On a suspended receipt the WITHOUTDISCOUNT call still
		// prints the suspended total, so the total appears even when every item was discounted.
		if( rcptRow == null) {
			MainElvis.logger.info("Nessun elemento scontrino per la sezione - "+szDiscType);
			
			// Print suspended items' total.
			if((suspended) && (tipoSconti==WITHOUTDISCOUNT)) printSuspendedTotal();

			return;
		}
		
		MainElvis.logger.info("LOOP Elementi scontrino - "+szDiscType+" - Numero elementi: "+rcptRow.length);
		for(RowScontrinoChiaro tmp: rcptRow) {
			traceCurrentRow(tmp);
					
			// When suspended details are turned off, the rows are skipped, but the code after the
			// loop still runs and prints the suspended total.
			if(suspended && !this.ws.deviceOptions.bl_print_suspend_details) continue;
						
			// Print suspended items' list.
			if((suspended)) {
				// Print item on a single line: quantity and final price.
				itemLine = String.format("%-27.27s %3.3s %9.9s", tmp.description, tmp.howmany+"",ws.formatCurrency.getFormatted(tmp.netextprice));
				this.receipt.printNF(itemLine, this.ws);
				
				// Print item discount
				if(tmp.automaticdisc != 0) {
					 this.receipt.printNF("    (" + ws.formatCurrency.getFormatted(tmp.extprice) + " - sc. " +
								 ws.formatCurrency.getFormatted(Math.abs(tmp.automaticdisc)) + ")",ws);
					 // The suspended discount sum is kept, but the suspended total below prints
					 // the manager's total discount instead of this sum.
					 totalDiscount = totalDiscount + Math.abs(tmp.automaticdisc);
				}
				
				// Print item points
				if(tmp.points != 0)
					this.receipt.printNF("    "+ ws.lh.getMsg(51782, 0) +" " + tmp.points,ws);
				
				// Print item manual discount
				if(tmp.manualdisc != 0) {
					this.receipt.printNF("     " + ws.lh.getMsg(51783, 0) + " " +
							ws.formatCurrency.getFormatted(Math.abs(tmp.manualdisc)),ws);
				}
				
				continue;
			}//end single Suspended Item print
			
			// The item code is printed on its own line above the item when the layout asks for it.
			if(ws.printReceiptLayout.bl_print_item_code) this.receipt.printNF(tmp.code, this.ws);
			// On a fiscal printer, the gross amount shown in the discount line is made positive.
			if(ws.isFiscalPrinter()) tmp.extprice = Math.abs(tmp.extprice);
			   
			// The item type is looked up again by code from the manager rather than taken from the
			// row's item_type.
			int itemType = ws.T_Manager.getItemTypeFromItemCode(tmp.code);
			
			// Type 4 rows print only a tagged description line: no item registration and no
			// discount lines.
			if(itemType == 4){ 
				// Refund voucher
				this.receipt.printNF(String.format("** "+ws.lh.getMsg(51450,0)+" %-15.15s",tmp.description), this.ws);
				MainElvis.logger.info("SKIPPED SENDING REFUND VOUCHER TO Agency");
            }
            else {
            	// Print item comment if any
                if(ws.T_Manager.hasComments()) {
                    MainElvis.logger.info("## item has comment: " + ws.T_Manager.getCommentToPrint());
                    this.receipt.Comment(ws.T_Manager.getCommentToPrint(), ws);
                }
                
                // Type 14 rows are not printed on their own. They are printed below their type 13
                // parent found in the same section.
                if(itemType == 14) {
                	continue;
                }
                // ComboTicket - print components
                else if(itemType == 13) {
                	// A type 13 row prints its own price times the quantity. It then registers
                	// each type 14 row in this section whose multipack_barcode equals its code,
                	// using that component's own net amounts.
                	Plu p = getPluRec(tmp.code);
                	if(tmp.howmany>1)
						this.receipt.printNF(" "+tmp.howmany+" x "
							+ ws.formatCurrency.getFormatted(p.comboItemPrice), this.ws);
                	this.receipt.printNF(tmp.description + " "		//Default descr from ticket price
                			+ws.formatCurrency.getFormatted(p.comboItemPrice*tmp.howmany), this.ws);
        			RowScontrinoChiaro[] chiaros = rcptRow;
                	for(RowScontrinoChiaro combo : chiaros) {
        				if(combo.item_type ==14 
        					   &&tmp.code.equalsIgnoreCase(combo.multipack_barcode)) {
        					
        					if(combo.howmany>1)
        						this.receipt.printNF(" "+combo.howmany+" x "
        								+ws.formatCurrency.getFormatted(combo.nettoprice), this.ws);
        					this.receipt.Item(combo.description, 1000, combo.netextprice,
	                                combo.rtdeptid, combo.weight, combo.taxidentifier, ws);
                		}
        			}	// end searching "real" items from combo
                } else {
                	// Items whose PLU VAT code is "0" get a "* " prefix on their description.
                	Plu p = getPluRec(tmp.code);
                	if(p.vat.equalsIgnoreCase("0")) 
						tmp.description = "* "+ tmp.description;
                	// Several units with the first-item-description option print the description,
                	// then a line with count, unit, net unit price and net total. Without the
                	// option, only a short count-times-price line is printed here.
                	if(tmp.howmany>1) {
                		if(ws.printReceiptLayout.bl_print_first_item_descr) {
                                this.receipt.printNF(tmp.description,this.ws);
                                itemLine = String.format("%2d%-4.4s x %7s/%-4.4s %19.19s",tmp.howmany,p.sz_unit,
                    					ws.formatCurrency.getFormatted(tmp.nettoprice),p.sz_unit,
                    					ws.formatCurrency.getFormatted(tmp.netextprice));
                                this.receipt.printNF(itemLine,this.ws);
                		} else 
                			this.receipt.printNF(" "+tmp.howmany+" x "
                					+ws.formatCurrency.getFormatted(tmp.nettoprice),this.ws);
                	} else {
                        // A single weighed unit prints a weight line. With the manual-weight
                        // option, a NET line shows the weight, the original unit price and the net
                        // amount, and the manual-weight message is added unless the unit type is
                        // 7.
                        if(tmp.weight > 0 && p!=null) {
                           	if(ws.printReceiptLayout.bl_print_manual_weight_id){
                        		if(p.n0_unit_type!=7) 
                        			this.receipt.printNF(ws.printReceiptLayout.sz_manual_weight_msg, this.ws);
                        		this.receipt.printNF(tmp.description,this.ws);
                           		itemLine = String.format("%6s%2s NET x %7s/%2s %14.14s",
                           				ws.formatCurrency.getWeightFormatted(tmp.weight),p.sz_unit,
                           				ws.formatCurrency.getFormatted(Integer.parseInt(p.origprice)),
                           				p.sz_unit,
                					 	ws.formatCurrency.getFormatted(tmp.netextprice));
                        	} else {
                           		this.receipt.printNF(tmp.description,this.ws);
                           		// Unit type 2 prints the weight as a plain integer. Other types
                           		// split it into whole and thousandths: a weight of 1250 gives 1
                           		// and 250, printed as "   1,250".
                           		if(p.n0_unit_type == 2)
	                                itemLine = String.format("  %8s x %8d %-4s %14s",
	                                     ws.formatCurrency.getFormatted(Integer.parseInt(p.origprice)),(tmp.weight),p.sz_unit,
	                                     ws.formatCurrency.getFormatted(p.price));
                           		else 
                           			itemLine = String.format("  %8s x %4d,%03d %-4s %14s",
                                     ws.formatCurrency.getFormatted(Integer.parseInt(p.origprice)),(tmp.weight / 1000),(tmp.weight % 1000),p.sz_unit,
                                     ws.formatCurrency.getFormatted(p.price));
                        	}
                     	this.receipt.printNF(itemLine, this.ws);
                     }
                	}
                	
                	// The item registration is skipped only when the first-item-description option
                	// is on and the row has several units or a weight, because the lines above
                	// already showed the description and amounts.
                	if(!((tmp.howmany>1 && ws.printReceiptLayout.bl_print_first_item_descr) || 
                			(tmp.weight >0 && ws.printReceiptLayout.bl_print_first_item_descr))) {
											// Finally print the item name and price
					this.receipt.Item(tmp.description, 1000, tmp.netextprice,
                            tmp.rtdeptid, tmp.weight, tmp.taxidentifier, ws);
                	}
                
					// Shows the gross amount and the automatic discount. The discount adds to this
					// section's total, and in the FIDELITY and FIDELITYANDMM sections also to the
					// combined fidelity total.
					if(tmp.automaticdisc != 0) {
						this.receipt.printNF("    (" + ws.formatCurrency.getFormatted(tmp.extprice) + " - sc. " +
								ws.formatCurrency.getFormatted(Math.abs(tmp.automaticdisc)) + ")",ws);
						totalDiscount = totalDiscount + Math.abs(tmp.automaticdisc);
						if(tipoSconti == FIDELITY || tipoSconti == FIDELITYANDMM) totDiscCartaInsieme += Math.abs(tmp.automaticdisc); 
					}
					
					if(tmp.points != 0)
						this.receipt.printNF("    "+ ws.lh.getMsg(51782, 0) +" " + tmp.points,ws);
					
					// The manual discount gets its own line, kept apart from the automatic
					// discount above.
					if(tmp.manualdisc != 0) {
						this.receipt.printNF("     " + ws.lh.getMsg(51783, 0) + " " +
							ws.formatCurrency.getFormatted(Math.abs(tmp.manualdisc)),ws);
					}
                }
            }
		}//end loop for each item
		
		// print suspended item total.
		if((suspended) && (tipoSconti==WITHOUTDISCOUNT)) {
			printSuspendedTotal();
		}
		else if(!suspended) {
			if(tipoSconti == PARTNERCARD && rcptRow.length > 0 && totalDiscount>0) {
				this.receipt.printNF(ws.lh.getMsg(51785,0)+"   " + 
						ws.formatCurrency.getFormatted(totalDiscount),ws);
				this.receipt.printNF("------------------------",ws);
			}else if(tipoSconti ==FIDELITY && totDiscCartaInsieme > 0) {
				this.receipt.printNF(fidelitySummary + ws.formatCurrency.getFormatted(totDiscCartaInsieme), this.ws);
				this.receipt.printNF("------------------------", this.ws);
			}else if(tipoSconti == OTHERDISCOUNT && rcptRow.length > 0 && totalDiscount>0) {
				this.receipt.printNF(ws.lh.getMsg(51786,0)+"    "+ ws.formatCurrency.getFormatted(totalDiscount),ws);
			}	
		}
	}//-----------------------------------	
	
	/**
	 * Linear search over all PLU lines, voided ones included. It returns the first line whose code
	 * matches, or null if none does.
	 */
	private Plu getPluRec(String code) {
		for(int i=0;i<this.ws.T_Manager.getItemLines();i++) {
			if(this.ws.T_Manager.pluArray[i].code.equals(code)) return this.ws.T_Manager.pluArray[i];
		}
		return null;
	}
 
//==============================================================================
	private void printSuspendedTotal() {
		String _discAmtStr, _suspAmtStr;
		// Uses the manager's total discount for the whole transaction, not the per-section sums.
		int totDisc = this.ws.T_Manager.getTotalDiscount();
		
		receipt.printNF("--------------------------------------", this.ws);
		// When there is a discount, it gets a line marked (*) and two footnote lines after the net
		// total. With no discount, only the net total follows the divider.
		if(totDisc != 0) {
			_discAmtStr = String.format("%-27.27s %9.9s (*)", ws.lh.getMsg(51787,0), ws.formatCurrency.getFormatted(totDisc));
			receipt.printNF(_discAmtStr, this.ws);
		}
		_suspAmtStr = String.format("%-31.31s %9.9s", ws.lh.getMsg(51788,0), ws.formatCurrency.getFormatted(this.ws.T_Manager.getNetTotal()));
		receipt.printNFSpecial(_suspAmtStr, 1, 0, this.ws);
		if(totDisc != 0) {
			receipt.printNF("", this.ws);
			receipt.printNF(" (*) " + ws.lh.getMsg(51789,0), this.ws);
			receipt.printNF("     " + ws.lh.getMsg(51790,0), this.ws);
		}
	}//-----------------------------------

//============================================================================
	
	private void traceCurrentRow(RowScontrinoChiaro r) {
		// Logs at finer level only, so it never affects what is printed.
		MainElvis.logger.finer (" Record being processed:");
		MainElvis.logger.finer ("- howmany   \t\t"+r.howmany);
		MainElvis.logger.finer ("- extprice  \t\t"+r.extprice);
		MainElvis.logger.finer ("- fiddisc   \t\t"+r.fiddisc);
		MainElvis.logger.finer ("- massmdisc\t\t"+r.massmdisc);
		MainElvis.logger.finer ("- manualdisc\t\t"+r.manualdisc);
		MainElvis.logger.finer ("- tenderdisc\t\t"+r.tenderdisc);
		MainElvis.logger.finer ("- automaticdisc\t"+r.automaticdisc);
		MainElvis.logger.finer ("- points\t\t\t"+r.points);
		MainElvis.logger.finer ("- unitprice\t\t"+r.unitprice);
		MainElvis.logger.finer ("- nettoprice\t\t"+r.nettoprice);
		MainElvis.logger.finer ("- netextprice\t"+r.netextprice);
		MainElvis.logger.finer ("- weight\t\t\t"+r.weight);
		MainElvis.logger.finer ("- description\t"+r.description);
		MainElvis.logger.finer ("- code\t\t\t"+r.code);
		MainElvis.logger.finer ("- vat\t\t\t"+r.vat);
		MainElvis.logger.finer ("- taxidentifier\t"+r.taxidentifier);
		MainElvis.logger.finer ("- rtdeptid\t\t"+r.rtdeptid);
		
		return;
	}//------------------
//============================================================================
	private String getInitiativeDescription(String promoHostId) {
		// Matches initiatives whose host id starts with the given text. It returns the raw query
		// result, or the fixed text "non definita" when the query fails.
		String query = "select sz_description from promodef.initiative where sz_host_id ilike '"+quoteLiteral(promoHostId)+"%'";
		String resp = SendYB.execute(1002, query, ws);
		if(BaseElvis.isQueryResultOk(resp)) return resp;
		return "non definita";
	}//------------------
//============================================================================
	private String getInitiativeDescriptionFromPid(String actionId) {
		// Finds the initiative through the action's initiative id. actionId is placed into the SQL
		// without quotes, so it must be numeric text.
		String query = "SELECT sz_description FROM promodef.initiative WHERE n0_id = (SELECT n0_initiative_id FROM promodef.action WHERE n0_id = "+actionId+")";
		String resp = SendYB.execute(1002, query, ws);
		if(BaseElvis.isQueryResultOk(resp)) return resp;
		return "non definita";
	}//------------------
//============================================================================
	
	private void showMessageErrorMsg(String msg) {
		// Opens the info dialog, blocks until GENERIC_INPUT arrives, then closes the dialog.
		// Closing before the wait would remove the dialog before the user could answer.
		JsonObjectNodeBuilder parm = this.ws.jsonFactory.BuildParms(
				new ParmVal("Title",ws.lh.getMsg(51507,0)), 
				new ParmVal("Info1", ws.lh.getMsg(51529,0)),
				new ParmVal("Info2", msg), 
				new ParmVal("Info3", ws.lh.getMsg(51522,0)),
				new ParmVal("Button", ws.lh.getMsg(50236,0)),
				new ParmVal("Callback","CALLBACK_ABORT"));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
		
		ws.waitSync.execute("GENERIC_INPUT",false);
		ws.jsonFactory.sendJson("GUI","INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	}//end showMessageErrorMsg
    //----------------------------
//=============================================================================
	/*
	 * PRINT TENDERS related
	 */
    
    private void printTotalAndTender() {
        // Prints tenders in two passes: non-cash tenders first, then cash and rounding. The
        // discount summary is printed once, just before the first tender that gets printed.
        TenderRecord[] tenderArray = this.ws.T_Manager.getTenderArray();
        boolean totDiscPrinted = false;
        int tndAmt,tenderCount = this.ws.T_Manager.getTenderCount();
        
        /* iterate over all possible tenders inside tender array.
         * Do printing of "NON CASH" tenders and then "CASH, ROUNDING and CHANGE" tenders 
         */ 
        SamMain.logger.info("First print NON CASH Tenders...");
        // Each pass stops at the first null entry, so entries after a gap are never printed.
        for(int i=0; i<tenderCount ; i++) {
        	if(tenderArray[i]==null) {
        		SamMain.logger.warning("Entry "+i+" inside tenderArray is NULL");
        		break;
        	}
			SamMain.logger.info("Processing entry ["+i+"] tender_type: "+tenderArray[i].tender_type+" amount: "+tenderArray[i].amount);
            if(tenderArray[i].bVoided) {
                SamMain.logger.fine("Tender voided found at entry = " + i);
                continue;
            }

            // CASH, ROUNDING and CHANGE will be printed below
            if("CASH".equalsIgnoreCase(tenderArray[i].tender_type)) {
                SamMain.logger.fine("Tender CASH at entry = " + i + " skipped!");
                continue;
            }
            if(this.ws.T_Manager.isRoundingTender(tenderArray[i].tender_type)) {
                SamMain.logger.fine("Tender rounding not sent to printer at entry = " + i);
                continue;
            }
            if(tenderArray[i].bIsChange) {
                SamMain.logger.fine("Do not send change to printer at entry = " + i);
                continue;
            }
            
            tndAmt = tenderArray[i].amount;
            // Negative non-cash amounts are skipped.
            if(tndAmt<0) continue;
           
            // void tender tickets flag already checked for not printing
            if(tenderArray[i].bVoided) continue;	
            // totDiscPrinted is shared by both passes, so printDiscount runs at most once, and
            // only when some tender is printed.
            if(!totDiscPrinted) {
            	this.ws.pim.hp.printDiscount(false, false, 0, this.receipt, null, false, null, this.ws);
            	totDiscPrinted = true;
            }          
            SamMain.logger.info("getNetTotal(): " + this.ws.T_Manager.getNetTotal()+
            		" RoundTotal: " + this.ws.T_Manager.getRoundTotal());
            
            // The non-cash pass passes the net total plus the rounding total; the cash pass passes
            // the net total alone.
            this.receipt.Total(this.ws.T_Manager.getNetTotal() + this.ws.T_Manager.getRoundTotal(), tndAmt,
                    tenderArray[i].n0_rt_payment_id,
                    tenderArray[i].n0_rt_notpaid_subtype_id,
                    tenderArray[i].n0_rt_kind_of_sale_id,
                    tenderArray[i].numOfTickets,
                    tenderArray[i].sz_default_descr, this.ws);
            
            boolean bl_print_voucher_code = ws.printReceiptLayout.bl_print_voucher_code;
        }//end loop to print "NON CASH" tenders
        
        /* 
         * now print "CASH", rounding (where set as "tender") and change tenders
         */
        SamMain.logger.info("Then print CASH, ROUNDING and CHANGE Tenders...");
        for(int i=0; i<tenderCount ; i++) {
        	if(tenderArray[i]==null) {
        		SamMain.logger.warning("Entry "+i+" inside tenderArray is NULL");
        		break;
        	}
			SamMain.logger.info("Processing entry ["+i+"] tender_type: "+tenderArray[i].tender_type+" amount: "+tenderArray[i].amount);
            if(tenderArray[i].bVoided) {
                SamMain.logger.fine("Tender voided found at entry = " + i);
                continue;
            }

            // we continue skipping "NON CASH" tenders already printed
            if(!("CASH".equalsIgnoreCase(tenderArray[i].tender_type) ||
            		this.ws.T_Manager.isRoundingTender(tenderArray[i].tender_type))) {
                SamMain.logger.fine("Tender NON CASH at entry = " + i + " skipped!");
                continue;
            }
            
            /* Change and rounding tenders are printed as absolute amounts */
            if(tenderArray[i].bIsChange || this.ws.T_Manager.isRoundingTender(tenderArray[i].tender_type)) {
            	// Change and rounding amounts are printed as absolute values. Change also has its
            	// description replaced on the tender record itself.
            	tndAmt = Math.abs(tenderArray[i].amount);
            	if(tenderArray[i].bIsChange) tenderArray[i].sz_default_descr = ws.lh.getMsg(51398, 0);
            }else tndAmt = tenderArray[i].amount;
            
            // finally we check tender tickets void flag for not printing
            if(tenderArray[i].bVoided) continue;	
            if(!totDiscPrinted) {
            	this.ws.pim.hp.printDiscount(false, false, 0, this.receipt, null, false, null, this.ws);
            	totDiscPrinted = true;
            }          
            SamMain.logger.info("getNetTotal(): " + this.ws.T_Manager.getNetTotal()+
            		" RoundTotal: " + this.ws.T_Manager.getRoundTotal());
            
            // Cash and rounding lines are sent with the net total without rounding.
            this.receipt.Total(this.ws.T_Manager.getNetTotal(), tndAmt,
                    tenderArray[i].n0_rt_payment_id,
                    tenderArray[i].n0_rt_notpaid_subtype_id,
                    tenderArray[i].n0_rt_kind_of_sale_id,
                    tenderArray[i].numOfTickets,
                    tenderArray[i].sz_default_descr, this.ws);
        }
	}//end printTotalAndTender
//=============================================================================
	private void printOfflineCastelletto() {
		// Prints the points earned in this transaction for each campaign key when the card has no
		// counters. Keys have the form campaign,initiative: the first part is parsed as the
		// campaign id for its description, and the second decides between the two fixed labels.
		String[] campaignInitiative;
		int pointsByCampaign;		
		Set<String> kSet = ws.pim.hp.pointsByAction.keySet();
		
		boolean isMainColl = false;
		Iterator<String> it = kSet.iterator();
		while(it.hasNext()) {
			String k = it.next();
			pointsByCampaign = ws.pim.hp.getPointsForCampaign(k);
			
			// Campaigns with zero points earned in this transaction are left out.
			if(pointsByCampaign!=0) {
				campaignInitiative = k.split(",");
				
				isMainColl = ws.pim.hp.isPointCollection(campaignInitiative[1]);
				
				// print campaign-initiative description
				this.receipt.printNF(ws.customerLookup.getCampaignDescription(Integer.parseInt(campaignInitiative[0])), this.ws);
				this.receipt.printNF("------------------------", this.ws);
				if(isMainColl)
					this.receipt.printNF("PUNTI SCONTRINO            " + pointsByCampaign, this.ws);
				else this.receipt.printNF("Num.Tot.Bollini            " + pointsByCampaign, this.ws);
				this.receipt.printNF("------------------------", this.ws);
			}
		}//end
	}//end printOfflineCastelletto 
//=============================================================================
	private void printCastellettoPunti() {
		// Prints each card counter's balance, plus any points earned in this transaction, then
		// hands the keys it covered to printAnyNewCastelletto.
		String key;
		int	points,pointsByCampaign;
		ArrayList<String> keylist = new ArrayList<String>();
		
		if(customer!=null && customer.counters != null) {
			Sam_2.logger.fine("Processing cards counters: "+customer.counters.length);
			for(int i=0; i<customer.counters.length; i++) {
				// Available balance is points minus spent minus booked: 500, 100 and 50 give 350.
				// With 40 new points, the total printed is 390.
				points = customer.counters[i].n0_points 
							  - customer.counters[i].n0_points_spent 
							  - customer.counters[i].n0_points_booked;
				
				key = customer.counters[i].n0_campaign_id+","+customer.counters[i].n0_initiative_id;
				
				// Skipping counters whose campaign is not active
				if(customer.counters[i].n0_campaign_id == 0 && customer.counters[i].n0_initiative_id == 0) {
					Sam_2.logger.fine("Campaign "+customer.counters[i].campaignDescr+" is not active. Skip printing saldo");
					continue;
				}
				
				Sam_2.logger.fine("Processing counter with key: "+key);
				keylist.add(key);
				pointsByCampaign = ws.pim.hp.getPointsForCampaign(key);
				Sam_2.logger.fine("points for current key: "+pointsByCampaign);
				
				// print current card->counter points amount plus new ones
				if(pointsByCampaign != 0) {
					int totalPoints = points + pointsByCampaign;
					this.receipt.printNF("------------------------", this.ws);
					this.receipt.printNF(customer.counters[i].campaignDescr, this.ws);	// campaign description
					this.receipt.printNF(ws.lh.getMsg(51829,0)+"           " + points, this.ws);
					this.receipt.printNF(ws.lh.getMsg(51830,0)+"            " + pointsByCampaign, this.ws);
					this.receipt.printNF(ws.lh.getMsg(51831,0)+"              " + totalPoints, this.ws);
					this.receipt.printNF("------------------------", this.ws);
				} else {
					// print current card->counter points amount
					this.receipt.printNF(customer.counters[i].campaignDescr, this.ws);	// campaign description
					this.receipt.printNF("------------------------", this.ws);
					this.receipt.printNF(ws.lh.getMsg(51829,0)+"           " + points, this.ws);
					this.receipt.printNF("------------------------", this.ws);
				}
			}//end loop over card->counters
			// Campaigns that earned points but have no counter on the card are printed after the
			// card's own counters.
			printAnyNewCastelletto(keylist);
		} else if(customer!=null) {
			Sam_2.logger.fine("No counters for this card, print offline castelletto");
			// No counters for the card: print the points collected in this transaction anyway
			printOfflineCastelletto();
		}
	}//end printCastellettoPunti
//============================================================================	
	private void printAnyNewCastelletto(ArrayList<String> keylist) {
		String[] campaignInitiative;
		int	pointsByCampaign;
		
		// Goes through every campaign key that earned points and skips those already printed with
		// the card counters.
		Set<String> kSet = ws.pim.hp.pointsByAction.keySet();
		Iterator<String> it = kSet.iterator();
		boolean isMainColl = false;
		while(it.hasNext()) {
			String k = it.next();
			// discard points already printed with the card counters
            if(keylist.contains(k))continue;
			
            pointsByCampaign = ws.pim.hp.getPointsForCampaign(k);
			if(pointsByCampaign != 0) {
				campaignInitiative = k.split(",");
				
				isMainColl = ws.pim.hp.isPointCollection(campaignInitiative[1]);
				String [] campaignId =k.split(",");
				this.receipt.printNF(ws.customerLookup.getCampaignDescription(Integer.parseInt(campaignId[0])), this.ws);	// campaign description
				// For a main point collection there is no stored balance, so the previous balance
				// is printed as 0 and the total equals the new points. Other collections get a
				// single framed line.
				if(isMainColl) {
					this.receipt.printNF(ws.lh.getMsg(51829,0)+"           " + 0, this.ws);
					this.receipt.printNF(ws.lh.getMsg(51830,0)+"            " + pointsByCampaign, this.ws);
					this.receipt.printNF(ws.lh.getMsg(51831,0)+"              " + pointsByCampaign, this.ws);
					this.receipt.printNF("------------------------", this.ws);
				} else {
					this.receipt.printNF("------------------------", this.ws);
					this.receipt.printNF(ws.lh.getMsg(51832,0)+"            " + pointsByCampaign, this.ws);
					this.receipt.printNF("------------------------", this.ws);
				}
			}
		}//end
	}//end printAnyNewCastelletto 
	//----------------------------
	
	public void printBottomLines(boolean printBarcode) {
		String botLine, hour;
		// The formatter is created on each call and only used locally.
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm dd/MM/yy");
		
		Sam_2.logger.info("Transaction Date: "+this.ws.T_Manager.date);
		
		// costruisco riga di coda e la stampo
		hour = DATE_FORMAT.format(this.ws.T_Manager.date);
		// Builds the tail line from cashier id, transaction number, time and store and device
		// numbers. Transaction 7, store 15 and device 3 give "#0007", "S00015" and "R003". Numbers
		// wider than the pattern widen the field instead of being cut.
		botLine = String.format("C %s #%04d %s S%05d R%03d", this.ws.userId, this.ws.T_Manager.getTransactionNumber(), hour, this.ws.Store_id, this.ws.device_id.devicenumber);
		this.receipt.printNF("Cashier: "+this.ws.operatorLogIn.getOperatorNameFname(this.ws.operator_id+"", ws), ws);
		this.receipt.printNF(botLine, this.ws);
		if(printBarcode) {
			// Barcode data is the store id in 5 digits, the device id in 5, the transaction number
			// in 4, then the current date as yyMMdd. Store 15, device 3 and transaction 7 give
			// "00015000030007" followed by the date. The date is the print day, not the
			// transaction date used in the tail line.
			String barcodedata = String.format("%05d%05d%04d%s", this.ws.device_id.storeid, this.ws.device_id.deviceid, this.ws.T_Manager.getTransactionNumber(), new SimpleDateFormat("yyMMdd").format(new Date()));
			receipt.printBarcode(4, barcodedata, ws);
		}
	}//end printBottomLines 
//	------------------------------------------------------------------
	private int getPidFromPromovar(String pvar) {
		// Stays -1 when the query fails or its result is not an integer. Callers use -1 to skip
		// the entry.
		int actionId = -1;
		String q_result;
		// Only the first action id of type QTY_RWD tied to the promovar description is taken.
		String szQuery = "SELECT n0_action_id "+
						 "FROM promodef.action_limits "+
						 "WHERE sz_promovar_descr = '"+quoteLiteral(pvar)+"'"+ 
						 " AND sz_counter_type = 'QTY_RWD' LIMIT 1";
		q_result = SendYB.execute(1002, szQuery, ws);
		MainElvis.logger.info("Promo id connected to promovar "+pvar+" is: "+q_result);
		if(BaseElvis.isQueryResultOk(q_result)) {
			try{ 
				actionId = Integer.parseInt(q_result); 
			} catch(NumberFormatException e) {
				MainElvis.logger.warning("Error converting result "+q_result);
				actionId = -1;
			}
		}
		return actionId;
	}
	//----------------------------
	
	private void printSaldiContingentati() {
		ArrayList<String> limitedPromoProcessed = new ArrayList<String> ();
		int pidContingentata, alreadyUsed = 0;
		boolean headerPrinted = false;
		String  pvarDescr,initiativeDescr,codElDescr="";
		
		// Nothing is printed without a card or without limited-promo balances on it.
		card = this.ws.customerLookup.getDitechCard();
		if(card == null ) return;
		if(card.SaldiContingentate == null || card.SaldiContingentate.length==0 ) return;
		
		MainElvis.logger.info("Processing entries [SaldiContingentate] of Fidelity Card...");
		for(int i=0;i<card.SaldiContingentate.length;i++) {
			// The promovar description is COD_INI, COD_EL, ALG and the store id, joined by "-". It
			// has to match sz_promovar_descr exactly for the action id to be found.
			pvarDescr = card.SaldiContingentate[i].COD_INI+"-"+card.SaldiContingentate[i].COD_EL+"-"
					+card.SaldiContingentate[i].ALG+"-"+this.ws.Store_id;
			pidContingentata = getPidFromPromovar(pvarDescr);
			limitedPromoProcessed.add(pidContingentata+"");
			
			if(pidContingentata == -1) {
				MainElvis.logger.info("Failed query on promodef.action_limits: do not process "+pvarDescr);
				continue;
			}
			
			// howMany is the number of items rewarded under this action in the current
			// transaction.
			int howMany = this.ws.pim.hp.getItemsRewardedForPid(pidContingentata);
			initiativeDescr = this.ws.pim.hp.getInitiativeDescription(pidContingentata+"");
			// Entries without an initiative description are skipped entirely and do not trigger
			// the section header.
			if(initiativeDescr!=null) {
				if(!headerPrinted) {
					this.receipt.printNF(ws.lh.getMsg(51833,0), this.ws);
					this.receipt.printNF("------------------------", this.ws);
					headerPrinted = true;
				}
				// Zero items rewarded prints a single message line instead of the balance block.
				if(howMany == 0) {
					this.receipt.printNF(ws.lh.getMsg(51834,0), this.ws);
				} else {
					// Codes starting with "AR" print the initiative description, others the barcode description
					if(card.SaldiContingentate[i].COD_EL.startsWith("AR"))
						this.receipt.printNF(initiativeDescr, this.ws);
					else 
						this.receipt.printNF(getDescriptionFromBarcode(card.SaldiContingentate[i].COD_EL.trim()), this.ws);
					this.receipt.printNF(ws.lh.getMsg(51835,0)+" "+card.SaldiContingentate[i].TOTALE, this.ws);
					this.receipt.printNF(ws.lh.getMsg(51836,0)+"    " + card.SaldiContingentate[i].RESIDUO, this.ws);
					this.receipt.printNF(ws.lh.getMsg(51837,0)+"  " + howMany, this.ws);
					// Number bought on current action must be subtracted 
					this.receipt.printNF(ws.lh.getMsg(51838,0)+"  "+((card.SaldiContingentate[i].RESIDUO)-howMany), this.ws);	
				}
				this.receipt.printNF(" ", this.ws);
			} //end check on description
		}//end processing siingole card->promovar
		// The closing divider is printed only when at least one entry printed the header.
		if(headerPrinted) this.receipt.printNF("------------------------", this.ws);
	}//end printSaldiContingentati
//----------------------------
	private int getSoldItemsFromPromovar(int pidContingentata) {
		// Returns the value of the first promovar whose action id matches, and 0 when none matches
		// or the customer has no promovars.
		if(customer.promovars != null) {		
			for(int e=0;e<customer.promovars.length;e++) {
				if(customer.promovars[e].n0_action_id == pidContingentata)
					return customer.promovars[e].n0_value;
			}
		} else return 0;
		
		return 0;
	}//end getSoldItemsFromPromovar
//----------------------------
	/* Returns the description of the item with the given barcode,
	 * or the code itself when no description is found
	 */
	private String getDescriptionFromBarcode(String item_code) {
		String sqlResult, sql;
		// Only active barcodes of this company and logo are considered, for store 0 or the current
		// store. The row with the latest dt_available_until wins.
		sql = "SELECT sz_default_descr "+
			  "FROM elvispos.barcode_price_new "+
			  " WHERE sz_barcode = '"+quoteLiteral(item_code)+"'"+
			  " AND bl_active = true"+
			  " AND n0_company_id = "+ws.Company_id+
			  " AND n0_logo_id = "+ws.Logo_id+
			  " AND n0_store_id IN (0, "+ws.Store_id+")"+
			  " ORDER BY dt_available_until DESC LIMIT 1";	
		sqlResult = SendYB.execute(1002, sql, ws);
		if(BaseElvis.isQueryResultOk(sqlResult)) {
			return sqlResult;
		}
		return item_code;
	}//end getDescriptionFromBarcode
	
//----------------------------
	/*
	 *	Extracts cod_el from the action description, taken as its second "-" separated field.
	 */
	private String getCodElFromDescr(String pid) {
		String actionDescr = this.ws.pim.hp.getDescr(pid);
		// The description must contain at least one "-"; otherwise index 1 does not exist and the
		// split throws.
		String[] code = actionDescr.split("-");
		return code[1];
	}//end getCodElFromDescr
	
	/**
	 * Doubles single quotes so the value can be placed inside a SQL string literal. Null is
	 * returned unchanged.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	private void printVatSummary() {
		VatTable v;
		String line;
		long vatValue, totalWithoutVat;
		int totalNetVat= 0, totalVat = 0, total = 0;
		
		// Transaction type 32 gets no VAT summary.
		if(ws.T_Manager.get_xact_type()== 32) {
			BaseElvis.logger.info("Skip print of VAT summary for CA_DEPOSIT transaction");
			return;
		}
		
		Set<String> s = this.ws.T_Manager.vatTable.keySet();
		FormatCurrency formatCurrency = new FormatCurrency();
		this.receipt.printNF("----------------------------------------", this.ws);
		this.receipt.printNF("           "+ws.lh.getMsg(51791,0), this.ws);
		// Detail header
		this.receipt.printNF(ws.lh.getMsg(50267, 0)+"       "+"NET"+"      "
				+ws.lh.getMsg(51839, 0)+"     "+ws.lh.getMsg(50372, 0), this.ws);
		Iterator<String> vIterator = s.iterator();
		
		while(vIterator.hasNext()) {
			String szVatRate = vIterator.next();

			v = this.ws.T_Manager.vatTable.get(szVatRate);
			// Splits VAT out of each gross amount. With amount 1220 and vatPercentage 2200, the
			// steps are 1220 * 2200 = 2684000, then divided by (100 + 22) = 22000, then divided by
			// 100 = 220. So vatValue is 220 and the net amount is 1000.
			vatValue = Math.round(v.amount * v.vatPercentage / (100.0 + v.vatPercentage / 100.0) / 100.0);
			totalWithoutVat = v.amount - vatValue;
			
			// Running totals for the closing line. They are summed from the same rounded per-rate
			// values shown in each row, so rows and totals agree.
			totalNetVat 	+= totalWithoutVat;
			totalVat		+= vatValue;
			total			+= v.amount;
			
			//Tax description
			if(vatValue==0) v.taxDescription = ws.printReceiptLayout.sz_vatexempt_identifier + v.taxDescription;
			if(v.taxDescription != null && v.taxDescription.length() >12) v.taxDescription = v.taxDescription.substring(0, 12);
			
			// Columns are 12, 9, 9 and 10 characters wide, 40 characters in all: description, net,
			// VAT and gross.
			line = String.format("%-12s%9s%9s%10s", 
					v.taxDescription,
					formatCurrency.getFormatted((int) totalWithoutVat),
					formatCurrency.getFormatted((int) vatValue),
					formatCurrency.getFormatted(v.amount));
			Sam_2.logger.info("VAT v.amount: "+v.amount+" v.taxCode: "+v.taxCode+" v.vatPercentage: "+v.vatPercentage+" v.taxIdentifier: "+v.taxIdentifier);
			Sam_2.logger.info("VAT totalWithoutVat: "+totalWithoutVat+" vatValue: "+vatValue);
			this.receipt.printNF(line, this.ws);
		}
		Sam_2.logger.info("VAT totalNetVat: "+totalNetVat+" totalVat: "+totalVat+" Total: "+total);
		line = String.format("%-12s%9s%9s%10s",ws.lh.getMsg(51840, 0),
		formatCurrency.getFormatted(totalNetVat),
		formatCurrency.getFormatted(totalVat),
		formatCurrency.getFormatted(total));
		this.receipt.printNF(line, this.ws);
		
		// Printing additional header description
		if(this.ws.printReceiptHeader!= null) {
			for(int i=0;i< this.ws.printReceiptHeader.j_header.length;i++) {
				if(this.ws.printReceiptHeader.j_header[i].isVatRow) {
					this.receipt.printNF(" ", this.ws);
					this.receipt.printNF("         "+this.ws.printReceiptHeader.j_header[i].text, this.ws);
				}
			}
		}
		this.receipt.printNF("----------------------------------------", this.ws);
	}//end printVatSummary()
	
}// end class PrintCustomizedLayout
