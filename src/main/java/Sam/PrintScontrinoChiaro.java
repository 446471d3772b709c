/*
 * Prints a detailed receipt for the current transaction, grouping sold units by the kind of
 * discount they received. printReceipt first expands every non-voided item line into one
 * ItemrowsDiscounts entry per unit, tagged with fidelity, mass-market, manual or tender discounts,
 * and writes those entries to the table public.tmp_itemrows keyed by transaction number and start
 * time. printItem then queries that table once per discount section, so identical units collapse
 * into one printed row. Totals, tenders, loyalty points and limited-quantity offers follow. Fields
 * such as customer, ird and the header flags are shared state set during printReceipt, and the
 * private helpers depend on the steps it runs first. A non-suspended receipt is closed fiscally
 * and then followed by separate non-fiscal slips: billing, card vouchers, loyalty messages and
 * digital coupons.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.amacraiFidelity.models.AmacraiCard;
import zenvifen.ditech.models.DiTechCard;
import zenvifen.ditech.models.DitechDigitalCouponBurnAnswer;
import zenvifen.ditech.models.DitechDigitalCouponEmitAnswer;
import zenvifen.ditech.models.DitechDigitalCouponFields;
import zenvifen.ditech.models.DitechMessageNotify;
import zenvifen.helpers.DBCheckColumn;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import peldeTra.ItemrowsDiscounts;
import peldeTra.OverLimitContingentate;
import peldeTra.RowScontrinoChiaro;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

/**
 * One instance serves one Receipt. printReceipt resets the header flags and the fidelity discount
 * total on entry. customer, ird and hmDigitalCoupon keep whatever an earlier call left until they
 * are overwritten.
 */
public class PrintScontrinoChiaro implements MsgConstants {
	Sam_2 ws;
	Receipt	receipt;
	VatTable vat;
	Customer customer = new Customer();
	DiTechCard card;
	ItemrowsDiscounts[] ird;
	DBCheckColumn dbcheckColumn = new DBCheckColumn();
	/**
	 * Promotion itemrow ids already claimed by earlier units, one entry per unit in ird order; a
	 * unit that took no promotion row adds -1. A later unit of the same line skips a promotion row
	 * found here, so a promotion applied to one unit is not copied onto its siblings.
	 */
	ArrayList<Integer> itemrowsAlreadyProcessed; 
	/**
	 * Maps a promotion host id to the number of digital coupons to request; checkDigitalCoupons
	 * replaces it with the map returned by getDigitalCouponToAsk.
	 */
	HashMap<String, Integer> hmDigitalCoupon = new HashMap<String, Integer>();
	/**
	 * Refreshed from the transaction's line count on each printItem call;
	 * fromPluArrayToItemrowsEntries works from a local variable of the same name instead.
	 */
	int itemLines;
	int xact_type;
	/**
	 * Running sum of the automatic discounts printed in sections 2 and 4, reset for each receipt.
	 * printReceipt runs section 2 before section 4, so the summary printed after section 4 covers
	 * both: 120 in section 2 plus 80 in section 4 prints 200.
	 */
	int totDiscCartaInsieme = 0;
	
	/**
	 * Set by section 2 once it prints the fidelity header, so sections 3, 8 and 4 do not repeat
	 * it. headerMassMarketDiscPrinted plays the same role between section 5 and the ALTRI SCONTI
	 * header of section 7.
	 */
	private boolean headerFidelytyDiscPrinted = false;
	private boolean headerMassMarketDiscPrinted = false;
	/**
	 * Section selectors for printItem, each bound to one exact combination of the four per-unit
	 * discount flags. printReceipt runs them in the order 1, 2, 3, 8, 4, 5, 7, 6, so the header
	 * flags and the fidelity total set by earlier sections are in place when later ones check
	 * them.
	 */
	private final int CARTACONAD = 1;
	private final int CARTAINSIEMEANDMM = 2;
	private final int CARTAINSIEMEANDMANDISC = 3;
	private final int CARTAINSIEME = 4;
	private final int ALTRISCONTI = 5;
	private final int SENZASCONTI = 6;
	private final int SCONTIMANUALI = 7;
	private final int FIDELITYANDMMANDMANDISC = 8;
	/**
	 * True only for the duration of the four-argument printReceipt call. It suppresses the
	 * suspended-receipt banner and the closing barcode, and switches printSuspendedTotal to its
	 * partial-bill wording.
	 */
	private boolean partialBill = false;

	/**
	 * The transaction type is read once, at construction, so later changes to it in T_Manager are
	 * not seen through xact_type.
	 */
	public PrintScontrinoChiaro(Receipt receipt, Sam_2 ws) {
		this.ws=ws;
		this.receipt=receipt;
		this.xact_type=ws.T_Manager.get_xact_type();
	}
	
	/**
	 * Expands the transaction into one ItemrowsDiscounts entry per sold unit and spreads each
	 * line's discounts over those units. A line with qty 3 gives three entries sharing one
	 * guiIndex. Promotion rows are handed out so that each unit takes a distinct promotion itemrow
	 * id, while a manual discount amount stays on the first unit. The filled ird feeds
	 * createTableItemrows.
	 */
	private void fromPluArrayToItemrowsEntries() {
		// Sized from the item, refund voucher and combo counts, while the loop fills it by walking
		// non-voided lines, so those counts must equal the number of units the loop produces.
		ird = new ItemrowsDiscounts[ws.T_Manager.getItemCount() + ws.T_Manager.getRefundVoucherCount() + ws.T_Manager.getComboItemCount()];
		int itemLines=ws.T_Manager.getItemLines();
		int irdIndex = 0;
		int currItemRow = -1;
		int xactNum = ws.T_Manager.getTransactionNumber();
		itemrowsAlreadyProcessed = new ArrayList<Integer>(); 
		for(int e=0 ; e<itemLines ; e++)
		{
			// Voided lines and lines with itemType 6 produce no units, so they never reach the
			// temporary table or the printed sections.
			if(ws.T_Manager.pluArray[e].voided==false && ws.T_Manager.pluArray[e].itemType != 6)
			{
				// One entry per unit of qty; each copies the line's description, code, price, VAT
				// code, weight, type and multipack barcode unchanged, so the price is summed per
				// unit in the table.
				for(int y=0 ; y<ws.T_Manager.pluArray[e].qty ; y++)
				{
					ird[irdIndex] = new ItemrowsDiscounts();
					
					ird[irdIndex].xactNum 		= xactNum;
					ird[irdIndex].guiIndex		= e + 1;
					ird[irdIndex].itemDescr		= ws.T_Manager.pluArray[e].descr;
					ird[irdIndex].itemCode		= ws.T_Manager.pluArray[e].code;				  
					ird[irdIndex].itemPrice 	= ws.T_Manager.pluArray[e].price;			  
					ird[irdIndex].vat 			= ws.T_Manager.pluArray[e].vat;						  
					ird[irdIndex].weight 		= ws.T_Manager.pluArray[e].weight;			  
					ird[irdIndex].item_type 	= ws.T_Manager.pluArray[e].itemType;
					ird[irdIndex].multipack_barcode = ws.T_Manager.pluArray[e].sz_multipack_barcode;
					
					// When the line's VAT code is not yet in vatTable, updateVatTable is asked to
					// add it and the lookup is repeated; the unit then takes its RT department and
					// tax identifier from that record.
					vat = ws.T_Manager.vatTable.get(ws.T_Manager.pluArray[e].vat);

					if(vat==null)
					{
						ws.T_Manager.updateVatTable(ws.T_Manager.pluArray[e], false);
						vat = ws.T_Manager.vatTable.get(ws.T_Manager.pluArray[e].vat);
					}
					
					ird[irdIndex].rtDeptId = vat.rtDeptId;
					ird[irdIndex].taxIdentifier = vat.taxIdentifier;
					
					// Only itemType 19 lines carry their own points into the unit; other units
					// start at zero points and gain points only from fidelity promotions below.
					if(ws.T_Manager.pluArray[e].itemType == 19 && ws.T_Manager.pluArray[e].points!=0)
						ird[irdIndex].points = ws.T_Manager.pluArray[e].points;
					
					// Reset per unit, so the promotion row chosen for the previous unit does not
					// constrain this one.
					currItemRow = -1;
					
					// Discounts are keyed by the 1-based line number as a string, so every unit of
					// a line sees the same discount set; the claiming logic below decides which
					// unit keeps which promotion row.
					Set<PluDiscount> coll = ws.pim.hp.pluDisc.get("" + ird[irdIndex].guiIndex);

					if(coll!=null)
					{
						
						for(PluDiscount pDisc : coll)
						{
							// A negative promo id marks a manual discount. Every unit of the line
							// gets the manual flag, so the units group together in a
							// manual-discount section, but only unit 0 accumulates the amount.
							if(pDisc.n0_promo_id < 0)
							{		

								// SCONTI MANUALI
								ird[irdIndex].bManualDiscount = true;								
								//Dobbiamo stampare solo la prima quantita
								if(y==0) {
									// Example: a line of 3 units with a manual discount of 50
									// gives manDiscAmt 50, 0 and 0. Grouped in the table, they
									// print once as howmany 3 with manualdisc 50.
									ird[irdIndex].manDiscAmt 		+= pDisc.n2_disc_amt;
									ird[irdIndex].manPromoDescr 	= pDisc.szPromoDecr;
									ird[irdIndex].itemrow 			= pDisc.n0_itemrow_id;
								}
							}
							else
							{					
								// The first promotion discount a unit accepts fixes its itemrow
								// id; later discounts for that unit count only if they share that
								// id. If the id was claimed by an earlier unit, the choice is
								// undone and the next discount is tried. Example: with rows 10 and
								// 11 on a qty-2 line, and 10 met first, unit 0 takes 10 and unit 1
								// takes 11.
								if(currItemRow==-1)
								{
									currItemRow = pDisc.n0_itemrow_id;
									if(itemrowsAlreadyProcessed.size() != 0 && itemrowsAlreadyProcessed.contains(currItemRow))
									{
										currItemRow=-1;
										continue;
									}	
								}
								else if (pDisc.n0_itemrow_id!=currItemRow)
									continue;
								
								String triggerCode;
								
								// Positive ids look up trigger code, apply-on and reward type in
								// the promotion data; id 0 is treated as an item-triggered
								// promotion without those lookups.
								if(pDisc.n0_promo_id > 0)
								{
									triggerCode = ws.pim.hp.getTriggerCodeType(pDisc.n0_promo_id + "");
									
									String applyOn = ws.pim.hp.getApplyOn(pDisc.n0_promo_id + "");
									// Promotions applied on the total or on a tender are not
									// spread onto units. The itemrow id picked above stays claimed
									// even though this discount is skipped.
									if("TOTAL".equalsIgnoreCase(applyOn) || "TENDER".equalsIgnoreCase(applyOn))
										continue;
									
									
									// Reward types 319 and 322 are likewise left off the unit
									// rows.
									int rewardType = ws.pim.hp.getRewardType(pDisc.n0_promo_id + "");
									
									if(rewardType == 319  || 
											rewardType == 322)
										continue;    		    		     		    						
								}
								else
								{
									triggerCode = "ITEM";
								}
								
								ird[irdIndex].itemrow = currItemRow;
								
								// PROMOZIONI E OFFERTE

								if(ws.pim.hp.getFidelityPromo(pDisc.n0_promo_id + "") == 1)
								{
									if("TENDER".equalsIgnoreCase(triggerCode))
									{
										ird[irdIndex].bTenderDiscount = true;
										ird[irdIndex].tenderDiscount += pDisc.n2_disc_amt;
									}
									else
									{
										// Sconti Fedeltà
										ird[irdIndex].bFidelityDiscount = true;
										ird[irdIndex].fidDiscAmt 		+= pDisc.n2_disc_amt;	
									}
									
									ird[irdIndex].points 			+= pDisc.n0_points;
									ird[irdIndex].fidPromoDescr 	= ws.pim.hp.getDescr(pDisc.n0_promo_id + "");
								}
								else
								{
									// Sconti Massa
									ird[irdIndex].bMassMarketDiscount = true;
									ird[irdIndex].mmDiscAmt 	+= pDisc.n2_disc_amt;	
									ird[irdIndex].mmPromoDescr 	= ws.pim.hp.getDescr(pDisc.n0_promo_id + "");
								}							
							}
						}
					}

					// Records the unit's claim, or -1 when no promotion row was taken.
					itemrowsAlreadyProcessed.add(currItemRow);
					currItemRow = -1;
					irdIndex++;
				}
			}
		}
	}

	/**
	 * Stores ird in the unlogged table public.tmp_itemrows, so the sections can be built by SQL
	 * grouping. Rows are keyed by transaction number and start-of-transaction timestamp. Existing
	 * rows for that key are deleted in the same statement that inserts the new ones, so printing
	 * the same transaction twice replaces its units rather than doubling them.
	 */
	private void createTableItemrows() {
		String xactDate = ws.T_Manager.getStartOfTransaction();
		String dataBlock = "";


		String sql = "CREATE UNLOGGED TABLE IF NOT EXISTS public.tmp_itemrows ( "
				+ "xdate timestamp without time zone,"
				+ " xactNum  integer,"
				+ " guiIndex integer,"
				+ " itemrow  integer,"
				+ " itemDescr character varying,"
				+ " itemCode character varying,"
				+ " itemPrice integer,"
				+ " weight integer,"
				+ " vat character varying,"
				+ " taxIdentifier character varying,"
				+ " rtDeptId integer,"
				+ " bFidelityDiscount   boolean,"
				+ " bMassMarketDiscount boolean,"
				+ " bManualDiscount     boolean,"
				+ " bTenderDiscount     boolean," 
				+ " tenderDiscount integer,"
				+ " fidPromoDescr character varying,"
				+ " fidDiscAmt integer,"
				+ " mmPromoDescr character varying,"
				+ " mmDiscAmt integer,"
				+ " manPromoDescr character varying,"
				+ " manDiscAmt integer,"
				+ " points     integer,"
				+ " item_type  integer,"
				+ " multipack_barcode character varying)";
		
		// A table created before the item_type column existed is dropped and recreated with the
		// full column list. CREATE ... IF NOT EXISTS alone would keep the old layout, which the
		// INSERT below would not match.
		if (dbcheckColumn.checkColumn("public", "tmp_itemrows", "item_type") == false) {
			sql = " DROP TABLE IF EXISTS public.tmp_itemrows ;"
					+ "CREATE UNLOGGED TABLE IF NOT EXISTS public.tmp_itemrows ( "
					+ "xdate timestamp without time zone,"
					+ " xactNum  integer,"
					+ " guiIndex integer,"
					+ " itemrow  integer,"
					+ " itemDescr character varying,"
					+ " itemCode character varying,"
					+ " itemPrice integer,"
					+ " weight integer,"
					+ " vat character varying,"
					+ " taxIdentifier character varying,"
					+ " rtDeptId integer,"
					+ " bFidelityDiscount   boolean,"
					+ " bMassMarketDiscount boolean,"
					+ " bManualDiscount     boolean,"
					+ " bTenderDiscount     boolean," 
					+ " tenderDiscount integer,"
					+ " fidPromoDescr character varying,"
					+ " fidDiscAmt integer,"
					+ " mmPromoDescr character varying,"
					+ " mmDiscAmt integer,"
					+ " manPromoDescr character varying,"
					+ " manDiscAmt integer,"
					+ " points     integer,"
					+ " item_type  integer,"
					+ " multipack_barcode character varying)";
		}
				
		// When the table cannot be created, the method returns without inserting, and the section
		// queries later read whatever the table holds.
		String result = SendYB.execute(1001, sql, ws);

		if(BaseElvis.isQueryResultOk(result)==false) {
			MainElvis.logger.severe("Error creating table public.tmp_itemrows " + result);
			return;
		}

		// Builds one multi-row VALUES list. A comma goes before every tuple after the first, since
		// dataBlock is longer than 2 characters once any tuple has been appended.
		for(ItemrowsDiscounts tmp : ird) {
			if(dataBlock.length()>2)
				dataBlock += ",";

			// Single quotes are doubled for the SQL string literals, which rewrites the fields of
			// the ird entries in place.
			tmp.itemDescr = tmp.itemDescr.replaceAll("'", "''");
			
			if(tmp.fidPromoDescr != null)
				tmp.fidPromoDescr = tmp.fidPromoDescr.replaceAll("'", "''");
			
			if(tmp.mmPromoDescr != null)
				tmp.mmPromoDescr = tmp.mmPromoDescr.replaceAll("'", "''");
			
			if(tmp.manPromoDescr != null)
				tmp.manPromoDescr = tmp.manPromoDescr.replaceAll("'", "''");
			
			// Values follow the CREATE column order because the INSERT names no columns; text
			// values are quoted, while numbers and booleans are written bare.
			dataBlock += "('" + xactDate  			 + "', "
					+ tmp.xactNum 		 + ", "
					+ tmp.guiIndex 		 + ", "
					+ tmp.itemrow 		 + ", "
					+ "'" + tmp.itemDescr    	 + "', "
					+ "'" + quoteLiteral(tmp.itemCode) 		 + "', "
					+ tmp.itemPrice 	 + ", "
					+ tmp.weight 		 + ", "					
					+ "'" + quoteLiteral(tmp.vat) 		 + "', "
					+ "'" + quoteLiteral(tmp.taxIdentifier) + "', " 
					+ tmp.rtDeptId 		 + ", "
					+ tmp.bFidelityDiscount	 + ", "
					+ tmp.bMassMarketDiscount + ", "
					+ tmp.bManualDiscount + ", "
					+ tmp.bTenderDiscount + ", "
					+ tmp.tenderDiscount 		 + ", "
					+ "'" + tmp.fidPromoDescr + "', "
					+ tmp.fidDiscAmt 		 	 + ", "		
					+ "'" + tmp.mmPromoDescr 	+ "', "
					+ tmp.mmDiscAmt 		 	 + ", "		
					+ "'" + tmp.manPromoDescr + "', "
					+ tmp.manDiscAmt 		 	 + ", "		
					+ tmp.points		 	 + ", "
					+ tmp.item_type			+ ", "
					+ "'"+ quoteLiteral(tmp.multipack_barcode)	+"')";

		}

		// Delete and insert travel as one statement string, so this transaction's old units are
		// gone before the new ones are added.
		sql = "DELETE FROM public.tmp_itemrows WHERE xactNum = " + ws.T_Manager.getTransactionNumber()
				+ " AND xdate = '" + xactDate + "';"
				+ "INSERT INTO public.tmp_itemrows VALUES" + dataBlock;

		result = SendYB.execute(1001, sql, ws);

		if(BaseElvis.isQueryResultOk(result)==false) {
			MainElvis.logger.severe("Error inserting data into public.tmp_itemrows " + result);
			return;
		}		
	}

	/**
	 * Returns the units whose four discount flags equal the arguments exactly, grouped by
	 * identical item fields, or null when none match or the query fails. Per group it counts units
	 * and sums price, discounts and points. unitprice and nettoprice divide by the count in
	 * integer arithmetic, and automaticdisc excludes the manual discount. Example: 3 units at 150
	 * with fidelity discounts totalling 20 give howmany 3, extprice 450, netextprice 430,
	 * nettoprice 143 and automaticdisc 20.
	 */
	private RowScontrinoChiaro[] getItemrowsFromTmpTable(boolean tenderDisc, boolean fidDisc, boolean mmDisc, boolean manDisc, int xactNum) {
		
		String xactDate = ws.T_Manager.getStartOfTransaction();
		// The scalar subquery picks the lowest guiIndex among this transaction's units with the
		// same code. Ordering by it makes the groups print in the order their items were first
		// entered.
		String sql = "SELECT (SELECT i.guiindex FROM public.tmp_itemrows as i WHERE i.xactNum = " + xactNum + " AND i.xdate = '" + xactDate + "' AND i.itemcode= items.code ORDER BY guiindex LIMIT 1), * FROM (SELECT count(*) AS howmany, "
				+ "sum(itemprice) AS extprice, "
				+ "sum(fiddiscamt) AS fiddisc, "
				+ "sum(mmdiscamt) AS massmdisc, "
				+ "sum(mandiscamt) AS manualdisc, "
				+ "sum(tenderdiscount) AS tenderdisc, "
				+ "sum(points) AS points, "
				+ "(sum(itemprice) / count(*)) AS unitprice, "
				+ "((sum(itemprice) - sum(fiddiscamt) - sum(mmdiscamt) - sum(mandiscamt) - sum(tenderdiscount)) / count(*)) as nettoprice, "
				+ "(sum(itemprice) - sum(fiddiscamt) - sum(mmdiscamt) - sum(mandiscamt) - sum(tenderdiscount)) as netextprice, "
				+ "(sum(fiddiscamt) + sum(mmdiscamt) + sum(tenderdiscount)) as automaticdisc, "
				+ "itemdescr AS description, "
				+ "itemcode AS code, "
				+ "weight AS weight, "
				+ "vat AS vat, "
				+ "taxidentifier AS taxidentifier, "
				+ "rtdeptid AS rtdeptid, " 
				+ "item_type AS item_type, "
				+ "multipack_barcode AS multipack_barcode "
				+ "FROM public.tmp_itemrows WHERE btenderdiscount ="
				+ tenderDisc + " AND "
				+ "bfidelitydiscount = " + fidDisc + " AND "
				+ "bmassmarketdiscount = " + mmDisc + " AND "
				+ "bmanualdiscount = " + manDisc + " AND "
				+ "xactNum = " + xactNum + " AND "
				+ "xdate = '" + xactDate + "' "
				+ "GROUP BY itemdescr, itemcode, itemprice, weight, vat, taxidentifier, rtdeptid, item_type, multipack_barcode) as items"
				+ " ORDER BY guiindex";


		MainElvis.logger.finer("Executing query: " + sql);

		String result = SendYB.execute(1003, sql, ws);

		// Both an empty result and a query error return null; callers treat null as an empty
		// section.
		if(BaseElvis.isQueryResultOk(result)==false) {

			if(" NO RECORD FOUND".equalsIgnoreCase(result)) {
				MainElvis.logger.info("No record found for current selection");
			}
			else 
				MainElvis.logger.severe("Error reading table public.tmp_itemrows " + result);
			return null;
		}

		MainElvis.logger.info("Result is: " + result);

		// Gson maps the returned JSON array onto RowScontrinoChiaro by key name, so renaming a
		// column alias in the SQL above changes which field gets filled.
		RowScontrinoChiaro[] rows = BaseElvis.gson.fromJson(result, RowScontrinoChiaro[].class);

		return rows;
	}
	
	/**
	 * Runs the regular print with partialBill set and clears it afterwards, so the flag affects
	 * this one call.
	 */
	public void printReceipt(int opid, boolean suspended, String orderNumber, boolean preBill) {
		partialBill = preBill;
		
		printReceipt(opid, suspended, orderNumber);
		
		partialBill = false;
	}
	
	/**
	 * Drives the whole receipt. It rebuilds the unit table, then opens either a fiscal receipt or,
	 * when suspended, a non-fiscal one. It prints the eight item sections, totals and tenders,
	 * then loyalty and limited-offer details. Only a non-suspended receipt is closed fiscally and
	 * followed by billing slips, card vouchers, loyalty messages and digital coupons.
	 */
	public void printReceipt(int opid, boolean suspended, String orderNumber) {

		receipt.Reset(ws);

		MainElvis.logger.info(" --------------------------------------------------");
		MainElvis.logger.info(" ----------- Start PrintScontrinoChiaro -----------");
		MainElvis.logger.info(" --------------------------------------------------");

		MainElvis.logger.info("Billing is null? " + (ws.T_Manager.billing==null));
		
		// The unit table must be rebuilt before any printItem call, since every section reads it
		// back by transaction number and start time.
		fromPluArrayToItemrowsEntries();

		createTableItemrows();

		// Per-receipt state is cleared here because the same object can print several receipts.
		headerFidelytyDiscPrinted = false;
		headerMassMarketDiscPrinted = false;
		totDiscCartaInsieme = 0;

		// A suspended receipt is printed as a non-fiscal document with a banner naming the
		// transaction number; a partial bill gets no banner.
		if(suspended==false) {
			receipt.Start2ST(ws);
			receipt.Header(ws);
		}else {
			receipt.cleanReceiptDetails(ws);
			receipt.startNF(ws);
			if (partialBill == false) 
				receipt.printNFSpecial("     *** Scontrino Num. " + ws.T_Manager.getTransactionNumber() + " sospeso ***", 1, 0, ws);
		}
		// The first customer is the one printed. Its first loyalty code appears here and again in
		// the points section, so that customer needs at least one loyalty entry. The label is a
		// fixed text in one fidelity mode and message 52002 otherwise.
		if(ws.T_Manager.customerArray.size() >0)
		{
			customer = ws.T_Manager.customerArray.get(0);
			
			if (ws.customerLookup.isFidelityModeDitech() == true) {
				ws.T_Manager.receipt.printNF("C. INSIEME " + customer.loyalty[0].sz_code, ws);		
			}
			else if (ws.customerLookup.isFidelityModeTradelink() == true) {
				ws.T_Manager.receipt.printNF(ws.lh.getMsg(52002, 0) + customer.loyalty[0].sz_code, ws);
			}
			else {
				ws.T_Manager.receipt.printNF(ws.lh.getMsg(52002, 0) + customer.loyalty[0].sz_code, ws);
			}
		}

		MainElvis.logger.info("Stampo Item e sconti per pagamenti con carta di credito privativa ");
		// Sections print in this fixed order. A unit appears in at most one of them, since each
		// section matches one exact flag combination.
		printItem(suspended, CARTACONAD);
		MainElvis.logger.info("Stampo Item e sconti fidelity combinati con Mass Market");
		printItem(suspended, CARTAINSIEMEANDMM);
		MainElvis.logger.info("Stampo Item e sconti fidelity combinati con Sconti Manuali");
		printItem(suspended, CARTAINSIEMEANDMANDISC);
		MainElvis.logger.info("Stampo Item e sconti fidelity combinati con Mass Market e Sconti Manuali");
		printItem(suspended, FIDELITYANDMMANDMANDISC);
		MainElvis.logger.info("Stampo Item e sconti fidelity");
		printItem(suspended, CARTAINSIEME);
		MainElvis.logger.info("Stampo Item e altri sconti");
		printItem(suspended, ALTRISCONTI);
		printItem(suspended, SCONTIMANUALI);
		MainElvis.logger.info("Stampo Item senza sconti");
		printItem(suspended, SENZASCONTI);
		
		ws.T_Manager.printLotteryCode();
		
		MainElvis.logger.info("Stampo TOTALE e PAGAMENTI");
		printTotalAndTender();
		
		receipt.printNF(" ", ws);

		receipt.printNF("NUMERO DI ARTICOLI   :" + ws.T_Manager.getItemCount(), ws);
		
		// Card and points details are printed only for a non-suspended receipt with a customer.
		if(ws.T_Manager.customerArray.size()>0 && suspended==false) { 
				
			receipt.printNF("#:  " + customer.loyalty[0].sz_code, ws);

			if(customer.sz_first_name != null && customer.sz_last_name != null)
				receipt.printNF(customer.sz_first_name + " " + customer.sz_last_name, ws);
			else 
				receipt.printNF(" ", ws);

			receipt.printNF("DETTAGLI PUNTI CARTA", ws);

			printCastellettoPunti();
		}

		if(Parms.printSaldiContingentate && suspended==false)
			printSaldiContingentati();

		if (suspended) {
			printBottomLines(true);
			receipt.endNF(ws);
		}
		else {
			//Messaggi marketing specifici
			receipt.setMktInfoLinesSize(0);
			ws.mktInfo.checkMarketingInfo("TOTAL", "RECEIPT_MSG", receipt);
			
			// Parms.printSingleReceipt decides whether billing slips go inside the receipt, before
			// Eot, or after it. The value it holds at this point is put back once the receipt is
			// closed.
			boolean originalPrintSigleReceipt = Parms.printSingleReceipt; 
			
			if(ws.T_Manager.billing!=null &&  ws.T_Manager.billing.billLines.size() > 0) {
				ws.T_Manager.billing.checkNonFiscalLinesSize(ws);
			}
			
			if(Parms.printSingleReceipt)
				printEFTBilling();

			printBottomLines(true);
			receipt.Eot(ws);
			if(Parms.printSingleReceipt==false)
				printEFTBilling();
			
			Parms.printSingleReceipt = originalPrintSigleReceipt;
			
			receipt.Back2ST(ws);
			
			// After Back2ST, the remaining output is separate non-fiscal slips.
			if (ws.customerLookup.getAmacraiCard() != null) {
				printAmacraiVoucher(ws);
			}

			printFidelityMessages();
			
			if (ws.customerLookup.isFidelityModeDitech() == true) 
			{
				// Digital coupons used as tenders are burned before new ones are requested.
				burnUsedDigitalCoupons();
				checkDigitalCoupons();
			}
		}
	}

	/**
	 * Prints the payment billing slip, then a second copy when the device option asks for it, then
	 * the UPB billing slip when it has lines; either billing object may be null.
	 */
	public void printEFTBilling()
	{
		if(ws.T_Manager.billing!=null && ws.T_Manager.billing.billLines.size() > 0) {
			MainElvis.logger.info("Printing 1st Billing after receipt... ");
			ws.T_Manager.billing.print(receipt, ws);
			if(ws.deviceOptions.bl_print_billing_twice) {
				MainElvis.logger.info("Printing 2nd Billing after receipt... ");
				ws.T_Manager.billing.print(receipt, ws);
			}
		}
		if(ws.T_Manager.UPBbilling!=null && ws.T_Manager.UPBbilling.billLines.size() > 0)
			ws.T_Manager.UPBbilling.print(receipt, ws);
	}

	/**
	 * Prints one section of items selected by tipoSconti. The switch picks the flag combination
	 * and prints the section header. The loop prints each grouped row, in short form for suspended
	 * receipts and as fiscal item lines otherwise, and sums automatic discounts. The tail prints
	 * the section's discount total or, for a suspended receipt after the last section, the
	 * suspended total.
	 */
	private void printItem(boolean suspended, int tipoSconti) {
		
		String szDiscType = "";
		String fidelityHeader = "";
		String fidelitySummary = "";
		int totalDiscount = 0;
		int xactNum = ws.T_Manager.getTransactionNumber();
		
		// Header and summary texts depend on the fidelity mode.
		if (ws.customerLookup.isFidelityModeDitech() == true)  {
			fidelityHeader = "SCONTI CARTA INSIEME";
			fidelitySummary = "TOT.SC.Carta INSIEME ";									
		}
		else {
			fidelityHeader = "SCONTI CARTA FIDELITY";
			fidelitySummary = "TOT.SC.Carta FIDELITY ";									
		}
		
		itemLines = ws.T_Manager.getItemLines();
		
		RowScontrinoChiaro rcptRow[];
		
		switch (tipoSconti) {
		
		// Section 1: units carrying only a tender-triggered fidelity discount.
		case CARTACONAD:
					szDiscType = " Sconti Carta FIDELITY";
					rcptRow = getItemrowsFromTmpTable(true, false, false, false, xactNum);
					break;
					
		// Section 2: fidelity plus mass-market discounts; only this section sets
		// headerFidelytyDiscPrinted.
		case CARTAINSIEMEANDMM:
					szDiscType = " Sconti Carta Fidelity e Mass Market";
					rcptRow = getItemrowsFromTmpTable(false, true, true, false, xactNum);
					
					if(rcptRow != null && suspended==false) {
						ws.T_Manager.receipt.printNF(fidelityHeader, ws);
						headerFidelytyDiscPrinted = true;
					}
					break;
					
		case CARTAINSIEMEANDMANDISC:
				szDiscType = " Sconti Carta Fidelity e Manuali";
				rcptRow = getItemrowsFromTmpTable(false, true, false, true, xactNum);
				
				if(rcptRow != null && headerFidelytyDiscPrinted == false && suspended==false) {
					ws.T_Manager.receipt.printNF(fidelityHeader, ws);
				}
				
				break;
				
		case CARTAINSIEME:
			szDiscType = " Sconti Carta Fidelity";
			rcptRow = getItemrowsFromTmpTable(false, true, false, false, xactNum);
			
			if(rcptRow != null && headerFidelytyDiscPrinted == false && suspended==false) {
				ws.T_Manager.receipt.printNF(fidelityHeader, ws);
			}
			
			break;
			
		case FIDELITYANDMMANDMANDISC:
				szDiscType = " Sconti Carta Fidelity, Mass Market e Manuali";
				rcptRow = getItemrowsFromTmpTable(false, true, true, true, xactNum);
				
				if(rcptRow != null && headerFidelytyDiscPrinted == false && suspended==false) {
					ws.T_Manager.receipt.printNF(fidelityHeader, ws);
				}
				
				break;
	
		// Section 5 joins units with mass-market and manual discounts to those with mass-market
		// only. ArrayUtils.addAll returns null only when both are null, and a copy of the other
		// array when one is, so the null check below still means an empty section.
		case ALTRISCONTI:
			szDiscType = " Altri Sconti";
			RowScontrinoChiaro rcptRowMMAndMan[] = getItemrowsFromTmpTable(false, false, true, true, xactNum);
			RowScontrinoChiaro rcptRowMMOnly[] = getItemrowsFromTmpTable(false, false, true, false, xactNum);
			rcptRow = ArrayUtils.addAll(rcptRowMMAndMan, rcptRowMMOnly);
			
			if(rcptRow != null && suspended==false) {
				ws.T_Manager.receipt.printNF("ALTRI SCONTI", ws);
				headerMassMarketDiscPrinted = true;
			}
			
			break;
			
		case SENZASCONTI:
			szDiscType = " Senza Sconti";
			rcptRow = getItemrowsFromTmpTable(false, false, false, false, xactNum);
			break;
			
		case SCONTIMANUALI:
			
			szDiscType = " Sconti Manuali";
			rcptRow = getItemrowsFromTmpTable(false, false, false, true, xactNum);
			
			if(rcptRow != null && headerMassMarketDiscPrinted == false && suspended==false) {
				ws.T_Manager.receipt.printNF("ALTRI SCONTI", ws);
			}
			
			break;
			
		default:
			MainElvis.logger.severe("Tipo sconto [" + tipoSconti + "] non riconosciuto. Entrata non processata");
			return;
		}
		
		// An empty section prints nothing. Section 6 is the last one printed, though, so a
		// suspended receipt with no undiscounted items still gets its total from here.
		if(rcptRow==null) {
			MainElvis.logger.info("Nessun elemento scontrino per la sezione - " + szDiscType);
			if(suspended==true && tipoSconti==SENZASCONTI) {
				printSuspendedTotal();
			}
			return;
		}
		
		MainElvis.logger.info("LOOP Elementi scontrino - " +  szDiscType + " - Numero elementi: " + rcptRow.length);
		
		for(RowScontrinoChiaro tmp: rcptRow)
		{
			
			traceCurrentRow(tmp);
			
			// When the device option hides suspended details, rows are skipped, but the suspended
			// total after the last section is still printed.
			if (suspended == true && ws.deviceOptions.bl_print_suspend_details == false)
				continue;
			
			if(suspended) {
				
				// Suspended line: description padded or cut to 30 characters, unit count, then net
				// extended price; discounts and points follow on their own lines.
				String itemLine = String.format("%-30.30s  %2d    %s", tmp.description, tmp.howmany, ws.formatCurrency.getFormatted(tmp.netextprice));
				
				receipt.printNF(itemLine, ws);
				
				if (tmp.automaticdisc != 0) {
					
					receipt.printNF("    (" + ws.formatCurrency.getFormatted(tmp.extprice) +
							" - sc. " + ws.formatCurrency.getFormatted(Math.abs(tmp.automaticdisc)) + ")", ws);
					
					totalDiscount += Math.abs(tmp.automaticdisc);
				}				
				
				if(tmp.points != 0) {
					receipt.printNF("    punti articolo: " + tmp.points , ws);
					
				}
				
				if(tmp.manualdisc != 0) {
					receipt.printNF("     ulteriore sc. " + ws.formatCurrency.getFormatted(Math.abs(tmp.manualdisc)), ws);
				}	
				
			}else {

				// On a fiscal printer, the gross amount shown in the discount line is made
				// positive.
				if(ws.isFiscalPrinter())
					tmp.extprice = Math.abs(tmp.extprice);		

				//CONTROLLO SE È UN ITEM DI TIPO REFUND VOUCHER
				int itemType = tmp.item_type;
				// Type 4 rows print only a message line with the description; no receipt.Item call
				// is made for them.
				if(itemType==4) {
					

			    	receipt.printNF(String.format("** " +  ws.lh.getMsg(51450, 0) + " %-15.15s", tmp.description), ws);
			    	MainElvis.logger.info("SKIPPED SENDING REFUND VOUCHER TO Agency");
			    	
				}
				else {
					
					// A pending comment is printed before each non-voucher row while hasComments
					// reports one.
					if(ws.T_Manager.hasComments()){
						MainElvis.logger.info("## has comment 3: " + ws.T_Manager.getCommentToPrint());
						receipt.Comment(ws.T_Manager.getCommentToPrint(), ws);
					}

					// Type 13 rows lead a multipack. The price shown is the comboItemPrice of the
					// first transaction line with the same code, times the unit count. The type 14
					// rows sharing its multipack_barcode are sent as fiscal items beneath it. When
					// none of those are in this section, they are looked for among the
					// manual-discount-only units and printed with their manual discount.
					if(itemType==13){
						
							boolean linkedPrinted = false;
							//CONTROLLO QUESTO ARTICOLO E' PRINCIPALE O SECONDARIO 
							Plu p = getPluRec(tmp.code);  													
							
							if(tmp.howmany > 1)
								receipt.printNF(" " + tmp.howmany + " x " + ws.formatCurrency.getFormatted(p.comboItemPrice) , ws);

							receipt.printNF(tmp.description + " " + ws.formatCurrency.getFormatted(p.comboItemPrice * tmp.howmany), ws);
								
							// Righe di tipo 14 legate allo stesso multipack
							for(RowScontrinoChiaro tmp1 : rcptRow) {

								if(tmp1.item_type == 14){
									if(tmp.multipack_barcode.equalsIgnoreCase(tmp1.multipack_barcode)){		

										if(tmp1.howmany > 1)
											receipt.printNF(" " + tmp1.howmany + " x " + ws.formatCurrency.getFormatted(tmp1.nettoprice) , ws);

										receipt.Item(tmp1.description, 1000, tmp1.netextprice, tmp1.rtdeptid, tmp1.weight, tmp1.taxidentifier, ws);	
										
										linkedPrinted = true;										
									}
								}
							}
							
							if(linkedPrinted==false) {
								RowScontrinoChiaro rcptRowWithDisc[] = getItemrowsFromTmpTable(false, false, false, true, xactNum);
								
								if(rcptRowWithDisc != null)
									for(RowScontrinoChiaro linkedTmpRowsWithDisc : rcptRowWithDisc) {

										if(linkedTmpRowsWithDisc.item_type == 14){
											if(tmp.multipack_barcode.equalsIgnoreCase(linkedTmpRowsWithDisc.multipack_barcode)){		

												if(linkedTmpRowsWithDisc.howmany > 1)
													receipt.printNF(" " + linkedTmpRowsWithDisc.howmany + " x " + ws.formatCurrency.getFormatted(linkedTmpRowsWithDisc.nettoprice) , ws);

												receipt.Item(linkedTmpRowsWithDisc.description, 1000, linkedTmpRowsWithDisc.netextprice, linkedTmpRowsWithDisc.rtdeptid, linkedTmpRowsWithDisc.weight, linkedTmpRowsWithDisc.taxidentifier, ws);		

												if(linkedTmpRowsWithDisc.manualdisc != 0) {
													
													receipt.printNF("    (" + ws.formatCurrency.getFormatted(linkedTmpRowsWithDisc.unitprice) +
															" - sc. " + ws.formatCurrency.getFormatted(Math.abs(linkedTmpRowsWithDisc.manualdisc)) + ")", ws);

												}
												
											}
										}
									}
							}
						}
						
						else if(itemType!=14) {
								
							// Type 14 rows are skipped here because they print under their type 13
							// lead. Other types print a quantity line when there is more than one
							// unit, then the fiscal item at the net extended price.
							if(tmp.howmany > 1)
								receipt.printNF(" " + tmp.howmany + " x " + ws.formatCurrency.getFormatted(tmp.nettoprice) , ws);

							receipt.Item(tmp.description, 1000, tmp.netextprice, tmp.rtdeptid, tmp.weight, tmp.taxidentifier, ws);
									
							// The discount line shows the gross amount and the automatic discount.
							// Example: extprice 450 and automaticdisc 20 print 450 - sc. 20 under
							// an item of 430; a manual discount on the same row would lower the
							// item further without appearing here.
							if(tmp.automaticdisc != 0) {
								
								receipt.printNF("    (" + ws.formatCurrency.getFormatted(tmp.extprice) +
										" - sc. " + ws.formatCurrency.getFormatted(Math.abs(tmp.automaticdisc)) + ")", ws);

								totalDiscount += Math.abs(tmp.automaticdisc);
								
								if (tipoSconti == CARTAINSIEME || tipoSconti == CARTAINSIEMEANDMM)
									totDiscCartaInsieme += Math.abs(tmp.automaticdisc);
							}				
								
							if(tmp.points != 0) {
								receipt.printNF("    punti articolo: " + tmp.points , ws);
								
							}
								
							if(tmp.manualdisc != 0) {
								receipt.printNF("     ulteriore sc. " + ws.formatCurrency.getFormatted(Math.abs(tmp.manualdisc)), ws);
							}	
						}
					}
				}
			}
		
		// Section totals use totalDiscount, which sums only the automatic discounts of this call.
		// Section 4 prints totDiscCartaInsieme instead, which also holds section 2's discounts.
		if(suspended && tipoSconti==SENZASCONTI) {
			printSuspendedTotal();
		}
		else if(suspended==false){
		
			 if(tipoSconti==CARTACONAD && rcptRow.length > 0 &&
					 totalDiscount > 0) {
				receipt.printNF("TOT.SC.Carta PIU   " + ws.formatCurrency.getFormatted(totalDiscount), ws);
				receipt.printNF("------------------------", ws);	
			}
			else if(tipoSconti==CARTAINSIEME && totDiscCartaInsieme>0) {
					receipt.printNF(fidelitySummary + ws.formatCurrency.getFormatted(totDiscCartaInsieme), ws);
					receipt.printNF("------------------------", ws);	
			}
				else if (tipoSconti==ALTRISCONTI && rcptRow.length > 0 &&
					 totalDiscount > 0) {
					receipt.printNF("TOT. ALTRI SCONTI    " + ws.formatCurrency.getFormatted(totalDiscount), ws);
		}
	}
}
	
	/**
	 * Returns the first transaction line with the given code, voided or not, or null when no line
	 * has it.
	 */
	private Plu getPluRec(String code) {
		for(int i=0;i<ws.T_Manager.getItemLines();i++) 
			if(ws.T_Manager.pluArray[i].code.equals(code))
				return ws.T_Manager.pluArray[i];
		return null;
		
	}


	/**
	 * Prints the suspended or partial total from the transaction's total discount and net total.
	 * The footnote about manual discounts is added only for a full suspension with a nonzero
	 * discount.
	 */
	private void printSuspendedTotal() {
		int totDisc = ws.T_Manager.getTotalDiscount();
		receipt.printNF("--------------------------------------", ws);
		
		if (partialBill == false) {
			if (totDisc != 0) {
				receipt.printNF("Sconto su ammontare scontrino          " + ws.formatCurrency.getFormatted(totDisc) + " (*)", ws);
			}
			
			receipt.printNFSpecial("Ammont. scontrino sospeso              " + ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal()), 1, 0, ws);
			
			if (totDisc != 0) {
				receipt.printNF("", ws);
				receipt.printNF(" (*) eventuali sconti manuali", ws);
				receipt.printNF("     non saranno recuperati", ws);
			}
		}
		else {
			if (totDisc != 0) {
				receipt.printNF("Sconto su ammontare scontrino parziale          " + ws.formatCurrency.getFormatted(totDisc) + " (*)", ws);
			}
			
			receipt.printNFSpecial("Ammont. scontrino parziale            " + ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal()), 1, 0, ws);
		}			
	}

	/**
	 * Logs the fields of a grouped row at FINER level for tracing.
	 */
	private void traceCurrentRow(RowScontrinoChiaro r) {
		
		MainElvis.logger.finer(" Record being processed:");
		MainElvis.logger.finer("- howmany   \t\t" + r.howmany);
		MainElvis.logger.finer("- extprice  \t\t" + r.extprice);
		MainElvis.logger.finer("- fiddisc   \t\t" + r.fiddisc);
		MainElvis.logger.finer("- massmdisc\t\t" + r.massmdisc);
		MainElvis.logger.finer("- manualdisc\t\t" + r.manualdisc);
		MainElvis.logger.finer("- tenderdisc\t\t" + r.tenderdisc);
		MainElvis.logger.finer("- automaticdisc\t" + r.automaticdisc);
		MainElvis.logger.finer("- points\t\t\t" + r.points);
		MainElvis.logger.finer("- unitprice\t\t" + r.unitprice);
		MainElvis.logger.finer("- nettoprice\t\t" + r.nettoprice);
		MainElvis.logger.finer("- netextprice\t" + r.netextprice);
		MainElvis.logger.finer("- weight\t\t\t" + r.weight);
		MainElvis.logger.finer("- description\t" + r.description);
		MainElvis.logger.finer("- code\t\t\t" + r.code);
		MainElvis.logger.finer("- vat\t\t\t" + r.vat);
		MainElvis.logger.finer("- taxidentifier\t" + r.taxidentifier);
		MainElvis.logger.finer("- rtdeptid\t\t" + r.rtdeptid);
		
	}

	/**
	 * Burns each digital coupon used as a tender on the loyalty service and prints a slip for it.
	 * The coupon code and the printed value are both read at index e, so the used-coupon list and
	 * the tender amounts must share indexes. A null parse result or ReturnCode 1 is only logged
	 * and prints no slip; any other code prints one.
	 */
	private void burnUsedDigitalCoupons() {

		String			response;
		String			couponCode;
		
		DitechDigitalCouponBurnAnswer ditechResp;
		
		if (ws.T_Manager.customerArray.size() == 0) {
			Sam_2.logger.info("No Customer card present do not try to burn digital coupons");
			return;
		}
		
		if (ws.T_Manager.usedDigitalCoupons.size() == 0)
			return;
		
		for (int e=0; e<ws.T_Manager.usedDigitalCoupons.size(); e++) {
			couponCode = ws.T_Manager.getCouponCode(e);
			MainElvis.logger.info("DitechPrintSconrtinoChiaro coupon " + couponCode);
			if (couponCode != null) {
				response = SamMain.ditechFidClient.onBurnFixValueDigitalCoupon(couponCode,
																				customer.loyalty[0].sz_code,
																				ws.Store_id,
																				ws.T_Manager.getTransactionNumber(),
																				ws.operator_id,
																				ws.Pos_id);
				
				ditechResp = SamMain.ditechFidClient.parseXmlRespBurn(response);
				
				if(ditechResp==null) {
					MainElvis.logger.severe("Handle malformed response from Ditech");
				}
				else if(Integer.parseInt(ditechResp.ReturnCode)==1) {
					MainElvis.logger.severe("Handle Error response from Ditech");
				}
				else {
					
					receipt.startNF(ws);
					receipt.printNF("", ws);
					receipt.printNF("codice " + couponCode, ws);
					receipt.printNF("valore       " + ws.formatCurrency.getFormatted(ws.T_Manager.getTndAmountByInd(e)) + " Eur", ws);
					
					receipt.printNF("", ws);
					printBottomLines(false);
					receipt.endNF(ws);
				
				}
			}
		}
	}
	
	/**
	 * For each promotion host id from getDigitalCouponToAsk, opens a wait dialog, asks the loyalty
	 * service to emit that many coupons for the card, and hands the answer on.
	 * processDCResponseOnEmitRequest closes the dialog and prints the coupons; when it returns
	 * null, a recovery slip with a barcode is printed instead. HashMap order decides which
	 * promotion is asked first.
	 */
	private void checkDigitalCoupons() {
		
		String promoHostId;
		String response;
		String result;
		int numOfCoupons;

		JsonObjectNodeBuilder parm;
		
		if (ws.T_Manager.customerArray.size() == 0) {
			Sam_2.logger.info("No Customer card present do not check for digital coupons");
			return;
		}
		
		hmDigitalCoupon = ws.pim.hp.getDigitalCouponToAsk();
		
		if (hmDigitalCoupon.size() == 0)
			return;
		
		Set<String> s = hmDigitalCoupon.keySet();
	    Iterator<String> it = s.iterator();
	         
	     while(it.hasNext()){
	    	promoHostId = it.next();
	    	numOfCoupons = hmDigitalCoupon.get(promoHostId);
	    	
	    	MainElvis.logger.info("Asking  Num. Coupons: " + numOfCoupons + " for promoCode: " + promoHostId + " for card: " + 
	    							customer.loyalty[0].sz_code + " from store: " + ws.Store_id);
	    	
	    	parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51507, 0)),
					new ParmVal("Info1", ws.lh.getMsg(51527, 0)),
					new ParmVal("Info2", ws.lh.getMsg(51528, 0)),
					new ParmVal("Info3", ws.lh.getMsg(50086, 0)),
					new ParmVal("Button",""),
					new ParmVal("Callback","NONE"));					
			
			ws.jsonFactory.sendJson
				("GUI",
				"INFO_DIALOG_OPEN",
				parm, 
				null,
				null,
				0,
				ws);			
	    	
	    	response = SamMain.ditechFidClient.onEmitFixValueDigitalCoupons(promoHostId, numOfCoupons,
																		customer.loyalty[0].sz_code,
																		ws.Store_id,
																		ws.Pos_id,
																		ws.operator_id,
																		ws.T_Manager.getTransactionNumber());			
	    	  
	    	// The pause before handling the answer is 2 seconds when no answer came and 100 ms
	    	// otherwise, and the wait dialog stays on screen for that time.
	    	if(response == null) {
		    	try {
					TimeUnit.MILLISECONDS.sleep(2000);
				} catch (InterruptedException ex) {
				}	    	

	    	}
	    	else {
	    		try {
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException ex) {
				}	    		
	    	}
	    	result = processDCResponseOnEmitRequest(response);
	    	if(result==null) {
				printOfflineCoupon(promoHostId, numOfCoupons, customer.loyalty[0].sz_code, ws.Store_id, ws.Pos_id, ws.operator_id, ws.T_Manager.getTransactionNumber());

	    	}
	     }		
	}

	/**
	 * Prints a recovery slip whose barcode packs 9, POS number, transaction number, day of year
	 * and coupon count into 12 digits, followed by an EAN-13 check digit. Values are capped to fit
	 * their widths, and the slip prints the capped values too.
	 */
	private void printOfflineCoupon(String promoHostId, int numOfCoupons, String cardNum, int storeId, int posId, int opId, int xactNum) {

		int dayOfTheYear = LocalDate.now().getDayOfYear();
		String barcode; 

		if(posId>99)
			posId = 99;
		if(xactNum>9999)
			xactNum = 9999;

		if(numOfCoupons>99)
			numOfCoupons = 99;

		// Example: POS 5, transaction 123, day 45 and 2 coupons give 905012304502 before the check
		// digit; POS 150 would be written as 99.
		barcode = String.format("9%02d%04d%03d%02d", posId, xactNum, dayOfTheYear, numOfCoupons);

		try {
			// If the check digit cannot be computed, the 12-digit code is printed as it is.
			barcode = barcode + ws.eanManager.getEAN13CheckDigit(barcode);
		} catch (Exception e) {
			MainElvis.logger.warning("error calculating check digit for code " +  barcode);
		}

		receipt.startNF(ws);
		receipt.printNF("", ws);
		receipt.printNF(" SCONTRINO DI RECUPERO PER LA RACCOLTA", ws);
		receipt.printNF("    " + getInitiativeDescription(promoHostId), ws);
		receipt.printNF("Codice        - " + promoHostId, ws);
		receipt.printNF("Numero Carta  - " + cardNum, ws);
		receipt.printNF("Numero Coupon - " + numOfCoupons, ws);
		receipt.printNF("Dettagli Scontrino", ws);
		receipt.printNF("  Numero Cassa     : " + posId, ws);
		receipt.printNF("  Numero Operatore : " + opId, ws);
		receipt.printNF("  Numero Scontrino : " + xactNum, ws);
		receipt.printNF("", ws);
		receipt.printBarcode(2, barcode, ws);
		receipt.printNF("", ws);
		receipt.printNF("Rivolgiti al personale", ws);
		receipt.printNF("del negozio per ricevere", ws);
		receipt.printNF("informazioni", ws);

		receipt.endNF(ws);
		
	}

	/**
	 * Looks up the initiative whose host id starts with promoHostId, using a case-insensitive
	 * ILIKE prefix match. Returns the query result text, or non definita when the query fails or
	 * finds nothing.
	 */
	private String getInitiativeDescription(String promoHostId) {
		String query = "select sz_description from promodef.initiative where sz_host_id ilike '" + quoteLiteral(promoHostId) + "%'";
		String result = SendYB.execute(1002, query, ws);
		
		if(BaseElvis.isQueryResultOk(result))
			return result;
		
		return "non definita"; 
	}
	
	/**
	 * Doubles single quotes for use inside an SQL string literal; String.valueOf turns a null
	 * value into the text null.
	 */
	private static String quoteLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Resolves an action id to its initiative description through promodef.action. actionId goes
	 * into the SQL unquoted, so it must be numeric text. The method returns non definita rather
	 * than null on failure.
	 */
	private String getInitiativeDescriptionFromPid(String actionId) {
		String query = "SELECT sz_description FROM promodef.initiative WHERE n0_id = (SELECT n0_initiative_id "
				+ "FROM promodef.action WHERE n0_id = " + actionId + ")";
		
		String result = SendYB.execute(1002, query, ws);
		
		if(BaseElvis.isQueryResultOk(result))
			return result;
		
		return "non definita"; 
	}

	/**
	 * Handles the emit answer. It closes the wait dialog first in every case, then returns OK only
	 * when the answer parses, carries coupons and has response code OK, after printing them. A
	 * null answer, a parse failure, KO, an unknown code or a missing coupon section return null,
	 * which makes the caller print the recovery slip; parse failures and KO also show an error
	 * dialog.
	 */
	private String processDCResponseOnEmitRequest(String response) {
		
		String result = null;
		DitechDigitalCouponEmitAnswer digitCoupon;
		
		MainElvis.logger.fine("Response from Ditech: " + response);
		
		ws.jsonFactory.sendJson
		("GUI",
		"INFO_DIALOG_CLOSE",
		null, 
		null,
		null,
		0,
		ws);
		
		MainElvis.logger.fine("INFO DIALOG Closed!");
		
		
		if(response != null) {
				
			try {
				digitCoupon = BaseElvis.gson.fromJson(response, DitechDigitalCouponEmitAnswer.class);
			}
			catch(Exception e) {
				MainElvis.logger.severe("Error processing response: " + e.getMessage());
				showMessageErrorMsg("Mancata risposta da Server Centrale");   
				return null;
			}
			
			MainElvis.logger.fine("Digital coupon correctly mapped:");
			
			MainElvis.logger.fine("- requestIDField:           " + digitCoupon.Response.requestIDField);
			MainElvis.logger.fine("- responderIDField:         " + digitCoupon.Response.responderIDField);
			MainElvis.logger.fine("- responseTimestampField:   " + digitCoupon.Response.responseTimestampField);
			MainElvis.logger.fine("- responseDescriptionField: " + digitCoupon.Response.responseDescriptionField);
			
			if(digitCoupon.Response.responseDescriptionField != null) {
				MainElvis.logger.fine("- responseDescriptionField.languageField:        " + digitCoupon.Response.responseDescriptionField.languageField);
				MainElvis.logger.fine("- responseDescriptionField.typeCodeField: \t   " + digitCoupon.Response.responseDescriptionField.typeCodeField);
				MainElvis.logger.fine("- responseDescriptionField.valueField: \t   " + digitCoupon.Response.responseDescriptionField.valueField);
			}
			else 
				MainElvis.logger.fine("- responseDescriptionField: \t    is null");
			
			if(digitCoupon.Coupons!=null) {
		
				MainElvis.logger.fine("- How many coupons: \t\t   " + digitCoupon.Coupons.length);
				
				switch (digitCoupon.Response.responseCodeField) {
				case "OK":	
					printDigitalCoupons(digitCoupon.Coupons);
					result = "OK";
					break;
					
				case "KO":
					showMessageErrorMsg(digitCoupon.Response.responseMessageField);
					MainElvis.logger.warning("Digital coupon failure response is: " + digitCoupon.Response.responseMessageField);
					result = null;
					break;
					
				default:
					MainElvis.logger.warning("Unknown response code [" + digitCoupon.Response.responseCodeField + "] received from Ditech");
					result = null;
					break;
				}				
			}			
			else
			{
				MainElvis.logger.fine("- Coupons section is null. Process Warning section of the message");
				
				if(digitCoupon.Warning != null) {
					
					String szMsg = digitCoupon.Warning.Message;
					
					// When quota data is present, the remaining amount is appended after a <br>
					// marker; the combined text is only logged.
					if(digitCoupon.Contingentamento != null) {
						szMsg += "<br>Residuo: " + digitCoupon.Contingentamento.Residuo;
					}
					
					MainElvis.logger.warning("WARNING from Ditech Service: " + szMsg);
					
				}
				else {
					MainElvis.logger.warning("WARNING Nessun coupon emesso!!!");
				}
					
				return null;
			}
		}
		
		return result;
	}
	
	/**
	 * Opens an error dialog with the given detail and an abort callback, runs waitSync for
	 * GENERIC_INPUT, and closes the dialog only after that call returns.
	 */
	private void showMessageErrorMsg(String msg) {
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(51507, 0)),
				new ParmVal("Info1", ws.lh.getMsg(51529, 0)),
				new ParmVal("Info2", msg),
				new ParmVal("Info3", ws.lh.getMsg(51522, 0)),
				new ParmVal("Button",ws.lh.getMsg(50236, 0)),
				new ParmVal("Callback", "CALLBACK_ABORT"));					
		
		ws.jsonFactory.sendJson
		("GUI",
		"INFO_DIALOG_OPEN",
		parm, 
		null,
		null,
		0,
		ws);			
		
		ws.waitSync.execute
		(
			"GENERIC_INPUT",
			false			
		);			
		
		ws.jsonFactory.sendJson
		("GUI",
		"INFO_DIALOG_CLOSE",
		null, 
		null,
		null,
		0,
		ws);
	}
	
	/**
	 * Prints each emitted coupon as its own slip: header, text, a barcode of Codice, then footer.
	 * Each part is split on <br> into lines, with newlines turned into spaces. A null part raises
	 * NullPointerException in split, which is caught, so that part is left out. Example: header
	 * A<br>B prints lines A and B.
	 */
	private void printDigitalCoupons(DitechDigitalCouponFields[] dcf) {
		
		String hl[] = null;
		String tl[] = null;
		String fl[] = null;
		
		if(ws.T_Manager.customerArray.size() == 0) {
			Sam_2.logger.info("No Customer card present do not process digital coupons");
			return;
		}
		
		for(DitechDigitalCouponFields d: dcf) {				
			
			Sam_2.logger.info("Printing coupon code: " + d.Codice);
			Sam_2.logger.info("response message: " + d.ResponseMessage);
			Sam_2.logger.info("response header: " + d.MessageHeader);
			Sam_2.logger.info("response text: " + d.Text);
			Sam_2.logger.info("response footer: " + d.MessageFooter);			
			
			try {
				 hl = d.MessageHeader.split("<br>");
			}
			catch(NullPointerException ex) {
				Sam_2.logger.warning("section HEADER of DIGITAL COPUPON is empty!");
				hl = null;
			}
			
			try {
				tl = d.Text.split("<br>");
			}
			catch(NullPointerException ex) {
				Sam_2.logger.warning("section TEXT of DIGITAL COPUPON is empty!");
				tl = null;
			}
			
			try {
				fl = d.MessageFooter.split("<br>");
			}
			catch(NullPointerException ex) {
				Sam_2.logger.warning("section FOOTER of DIGITAL COPUPON is empty!");
				fl = null;
			}
			
			receipt.startNF(ws);
			if(hl!=null) {
				for(String hls: hl) {
					hls = hls.replaceAll("\\n", " ");
					receipt.printNF(hls, ws);
				}
				receipt.printNF(" ", ws);
			}
			
			if(tl!=null) {
				for(String tls: tl) {
					tls = tls.replaceAll("\\n", " ");
					receipt.printNF(tls, ws);
				}
				receipt.printNF(" ", ws);
			}
			
			receipt.printNF(" ", ws);
			receipt.printBarcode(2, d.Codice, ws);
			receipt.printNF(" ", ws);
			receipt.printNF(" ", ws);
			
			if(fl!=null) {
				for(String fls: fl) {
					fls = fls.replaceAll("\\n", " ");
					receipt.printNF(fls, ws);
				}
			}
			receipt.endNF(ws);
		}
	}

	/**
	 * Sends tenders to the printer in two passes. With RT configured, the first pass sends
	 * non-cash tenders and the second sends cash. Without RT, every tender is sent in the first
	 * pass only.
	 */
	private void printTotalAndTender() {
		// The first pass sends each total as net total plus rounding total, the second as net
		// total alone. With RT configured, a rounding tender is held back in the first pass; when
		// paymentRoundMode is down, it is sent once with payment id 8 just before the first cash
		// tender. The printDiscount summary comes before the first tender sent in either pass.
		int tndAmt;
		
		TenderRecord[] tenderArray = ws.T_Manager.getTenderArray();
		boolean totDiscPrinted = false;
		boolean roundingPrinted = false;
		
		int tenderCount = ws.T_Manager.getTenderCount();
		TenderRecord roundTender = null;
		
		for(int i=0;i<tenderCount;i++) {
			
			// A null slot ends the pass, and later tenders in the array are not printed by it.
			if(tenderArray[i] == null) {
				SamMain.logger.warning("Entry " + i + " inside tenderArray is NULL");
				break;
			}
				
			if(tenderArray[i].bVoided) {
				SamMain.logger.fine("Tender voided found at entry = " + i);
				continue;
			}
			
			if("CASH".equalsIgnoreCase(tenderArray[i].tender_type) && ws.isRTConfigured()){
				SamMain.logger.fine("Tender CASH at entry = " + i + " skipped!");
				continue;
			}
			
			if(ws.T_Manager.isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {
				SamMain.logger.fine("Tender rounding not sent to printer at entry = " + i);
				roundTender = tenderArray[i];
				continue;
			}
			
			// Change entries and negative amounts are not sent as payments.
			if(tenderArray[i].bIsChange) {
				SamMain.logger.fine("Do not send change to printer at entry = " + i);
				continue;
			}
			
			tndAmt = tenderArray[i].amount;
			
			if(tndAmt < 0 || tenderArray[i].bVoided)
				continue;
			
			if(totDiscPrinted==false) {
				ws.pim.hp.printDiscount(false, false, 0, receipt, null, false, null, ws);
				totDiscPrinted = true;
			}
			
			SamMain.logger.info("getNetTotal(): " + ws.T_Manager.getNetTotal() + " RoundTotal: " + ws.T_Manager.getRoundTotal());
			
			receipt.Total(ws.T_Manager.getNetTotal() + ws.T_Manager.getRoundTotal(), tndAmt, tenderArray[i].n0_rt_payment_id, 
					tenderArray[i].n0_rt_notpaid_subtype_id, tenderArray[i].n0_rt_kind_of_sale_id, tenderArray[i].numOfTickets, 
					tenderArray[i].sz_default_descr, ws);

		}
		
		for(int i=0;i<tenderCount;i++) {
			
			if(tenderArray[i] == null) {
				SamMain.logger.warning("Entry " + i + " inside tenderArray is NULL");
				break;
			}
				
			if(tenderArray[i].bVoided) {
				SamMain.logger.fine("Tender voided found at entry = " + i);
				continue;
			}
			
			if(ws.T_Manager.isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {
				SamMain.logger.fine("Tender rounding not sent to printer at entry = " + i);
				continue;
			}
			
			// Example: card 30.00 and cash 20.00 with RT configured send the card in the first
			// pass and the cash here.
			if(ws.isRTConfigured()==false || "CASH".equalsIgnoreCase(tenderArray[i].tender_type)==false){
				SamMain.logger.fine("Tender NON CASH at entry = " + i + " skipped!");
				continue;
			}
			
			if(ws.T_Manager.isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {
				SamMain.logger.fine("Tender rounding not sent to printer at entry = " + i);
				continue;
			}
			
			if(tenderArray[i].bIsChange) {
				SamMain.logger.fine("Do not send change to printer at entry = " + i);
				continue;
			}
			
			tndAmt = tenderArray[i].amount;
			
			if(tndAmt < 0 || tenderArray[i].bVoided)
				continue;

			if(totDiscPrinted==false) {
				ws.pim.hp.printDiscount(false, false, 0, receipt, null, false, null, ws);
				totDiscPrinted = true;
			}
			
			// The held rounding tender is printed only in down mode; in other modes this method
			// does not print it.
			if(Parms.paymentRoundMode.equalsIgnoreCase("down")) {
				if(roundTender != null && roundingPrinted==false) {
					BaseElvis.logger.info("Add tender rounding of: " + tndAmt);
					receipt.Total(ws.T_Manager.getNetTotal(), Math.abs(roundTender.amount), 8, 
							roundTender.n0_rt_notpaid_subtype_id, roundTender.n0_rt_kind_of_sale_id, roundTender.numOfTickets, 
							roundTender.sz_default_descr, ws);
					roundingPrinted = true;
				}
			}

			SamMain.logger.info("getNetTotal(): " + ws.T_Manager.getNetTotal() + " RoundTotal: " + ws.T_Manager.getRoundTotal());
			
			receipt.Total(ws.T_Manager.getNetTotal(), tndAmt, tenderArray[i].n0_rt_payment_id, 
					tenderArray[i].n0_rt_notpaid_subtype_id, tenderArray[i].n0_rt_kind_of_sale_id, tenderArray[i].numOfTickets, 
					tenderArray[i].sz_default_descr, ws);

		}		
	}

	/**
	 * Used when the card has no counters. For each campaign,initiative key with points earned in
	 * this transaction, prints the campaign description and the points. The label is PUNTI
	 * SCONTRINO for a point collection and Num.Tot.Bollini otherwise.
	 */
	private void printOfflineCastelletto() {
		
		Set<String> kSet = ws.pim.hp.pointsByAction.keySet();
		int pointsByCampaign;
		boolean isMainColl = false;
		
		for(String k : kSet) {
			
			pointsByCampaign = ws.pim.hp.getPointsForCampaign(k);
			if(pointsByCampaign==0)
				continue;
			
			// Keys have the form campaignId,initiativeId, and the campaign id must parse as an
			// integer.
			String[] campaignInitiative = k.split(",");
			
			isMainColl = ws.pim.hp.isPointCollection(campaignInitiative[1]);
			
			receipt.printNF(ws.customerLookup.getCampaignDescription(Integer.parseInt(campaignInitiative[0])), ws);
			
			receipt.printNF("------------------------", ws);

			if(isMainColl)
				receipt.printNF("PUNTI SCONTRINO            " + pointsByCampaign, ws);
			else
				receipt.printNF("Num.Tot.Bollini            " + pointsByCampaign, ws);
			
			receipt.printNF("------------------------", ws);
		}
	}

	/**
	 * Prints one block per active card counter, then blocks for campaigns earned in this
	 * transaction that have no counter on the card. A counter's previous balance is points minus
	 * spent minus booked. Counters with campaign and initiative 0, or with an expired campaign,
	 * are skipped. Without counters, the offline version is printed instead.
	 */
	private void printCastellettoPunti() {

		int totalPoints;
		int points;
		int pointsByCampaign;
		ArrayList<String> keylist = new ArrayList<String>();
		String key;
		if(customer != null && customer.counters != null) {
			
			Sam_2.logger.fine("Processing cards counters: " + customer.counters.length);
			
			for(int i=0; i<customer.counters.length; i++) {
				
				points = customer.counters[i].n0_points - customer.counters[i].n0_points_spent - customer.counters[i].n0_points_booked;
				key = customer.counters[i].n0_campaign_id + "," + customer.counters[i].n0_initiative_id;
				
				if(customer.counters[i].n0_campaign_id==0 && customer.counters[i].n0_initiative_id==0 || isCampaignExpired(key)) {
					
					Sam_2.logger.fine("Campaign " +  customer.counters[i].campaignDescr + " is not active. Skip printing saldo");
					continue;
				}
				
				Sam_2.logger.fine("Processing counter with key: " + key);
				keylist.add(key);
					
				pointsByCampaign = ws.pim.hp.getPointsForCampaign(key);
				
				Sam_2.logger.fine("points for current key: " + pointsByCampaign);
				
				// A short block with only the previous balance is printed when this transaction
				// earned no points for the campaign and neither used nor loaded any.
				if(pointsByCampaign == 0 && 
					ws.T_Manager.usedPointsAsDiscount<=0 && 
					ws.T_Manager.usedPointsForGift<=0 &&
					ws.T_Manager.loadPoints<=0) {
					receipt.printNF(customer.counters[i].campaignDescr, ws);
					receipt.printNF("------------------------", ws);
					receipt.printNF("PUNTI PRECEDENTI           " + points, ws);
					receipt.printNF("------------------------", ws);
				}
				else {
					
					// Example: points 500, spent 100 and booked 0 give 400 previous; 30 earned and
					// 200 used as discount give a total of 230. The used and loaded amounts come
					// from the whole transaction, so they are subtracted in each full campaign
					// block.
					totalPoints = points + pointsByCampaign;					
					receipt.printNF("------------------------", ws);
					receipt.printNF(customer.counters[i].campaignDescr, ws);
					receipt.printNF("PUNTI PRECEDENTI           " + points, ws);
					receipt.printNF("PUNTI SCONTRINO            " + pointsByCampaign, ws);
					if(ws.T_Manager.usedPointsAsDiscount>0)
						receipt.printNF("PUNTI UTILIZZATI SCONTO    " + ws.T_Manager.usedPointsAsDiscount, ws);
					if(ws.T_Manager.usedPointsForGift>0)
						receipt.printNF("PUNTI UTILIZZATI           " + ws.T_Manager.usedPointsForGift, ws);
					if(ws.T_Manager.loadPoints>0)
						receipt.printNF("PUNTI CARICATI             " + ws.T_Manager.loadPoints, ws);
					receipt.printNF("TOT.    PUNTI              " + (totalPoints - ws.T_Manager.usedPointsAsDiscount - ws.T_Manager.usedPointsForGift + ws.T_Manager.loadPoints), ws);
					receipt.printNF("------------------------", ws);
				}
			}
			// Keys of the counters printed above are passed on, so those campaigns are not printed
			// a second time.
			printAnyNewCastelletto(keylist);
		}
		else if(customer != null) {
			Sam_2.logger.fine("No counters for this card, print offline castelletto");
			printOfflineCastelletto();
		}
		
	}

	/**
	 * For campaign keys with points in this transaction but absent from keylist, prints the
	 * campaign with previous balance 0 for a point collection, or the stamp count otherwise.
	 */
	private void printAnyNewCastelletto(ArrayList<String> keylist) {
		
		Set<String> kSet = ws.pim.hp.pointsByAction.keySet();
		int pointsByCampaign;
		boolean isMainColl = false;
		
		for(String k : kSet) {
			
			if(keylist.contains(k))
				continue;
			
			pointsByCampaign = ws.pim.hp.getPointsForCampaign(k);
			if(pointsByCampaign==0)
				continue;
			
			String[] campaignInitiative = k.split(",");
			isMainColl = ws.pim.hp.isPointCollection(campaignInitiative[1]);
			
			String[] campaignId = k.split(",");
			receipt.printNF(ws.customerLookup.getCampaignDescription(Integer.parseInt(campaignId[0])), ws);
			
			if(isMainColl) {
				receipt.printNF("PUNTI PRECEDENTI           0", ws);
				receipt.printNF("PUNTI SCONTRINO            " + pointsByCampaign, ws);
				receipt.printNF("TOT.    PUNTI              " + pointsByCampaign, ws);
				receipt.printNF("------------------------", ws);
			} else {
				receipt.printNF("------------------------", ws);
				receipt.printNF("Num.Tot.Bollini            " + pointsByCampaign, ws);
				receipt.printNF("------------------------", ws);
			}
		}  	
				
	}

	/**
	 * Prints the store, terminal, cashier and transaction line. Unless this is a partial bill or
	 * printBarcode is false, it adds a barcode of store, device, transaction number and today's
	 * date.
	 */
	public void printBottomLines(boolean printBarcode) {

		// Store and POS are zero-padded to 5 digits, the user id right-aligned in 8 characters and
		// the transaction number padded to 4 digits. Example: store 12, POS 3, user ab and
		// transaction 45 give 00012-00003-      ab-0045.
		String botLine = String.format("%05d-%05d-%8s-%04d", ws.device_id.storeid, ws.Pos_id, ws.userId, ws.T_Manager.getTransactionNumber());
		
		ws.T_Manager.printScontrinoParlanteInfo();
		receipt.printNF(" Neg -Term -Cassiere-Num.", ws);
		receipt.printNF(botLine, ws);

		if(partialBill == false && printBarcode == true) {
			// The barcode uses device_id.deviceid rather than Pos_id, plus the current date as
			// yyMMdd, so it is 20 characters when each number fits its width.
			String barcodedata = String.format("%05d%05d%04d%s", ws.device_id.storeid, ws.device_id.deviceid,
					ws.T_Manager.getTransactionNumber(), new SimpleDateFormat("yyMMdd").format(new Date()));
		
			receipt.printBarcode(4, barcodedata, ws);
		}
	}

	/**
	 * Finds the action whose QTY_RWD limit is bound to the given promotion variable description.
	 * Returns -1 when the query fails or its result is not an integer.
	 */
	private int getPidFromPromovar(String pvar) {
		
		int actionId = -1;
		
		String szQuery = "SELECT n0_action_id FROM promodef.action_limits WHERE sz_promovar_descr = '" + 
						pvar.replace("'", "''") + "' AND sz_counter_type = 'QTY_RWD' LIMIT 1";
		
		String q_result = SendYB.execute(1002, szQuery, ws);
		
		MainElvis.logger.info("Promo id connected to promovar " + pvar + " is: " + q_result);
		
		if(BaseElvis.isQueryResultOk(q_result)==false)
			return actionId;

		try {	    		
			actionId = Integer.parseInt(q_result);
		} catch (NumberFormatException e) {
			MainElvis.logger.warning("Error converting result " + q_result);
			actionId = -1;
		}
		
		return actionId;
	}
	
	/**
	 * Prints the limited-quantity offer section in three parts: balances the loyalty card reports,
	 * limited promotions of this transaction that the card does not report, and over-limit items
	 * found in the unit table. The header is printed once, by whichever part first reaches an
	 * entry.
	 */
	private void printSaldiContingentati() {
		
		ArrayList<String> limitedPromoProcessed = new ArrayList<String>();
		ArrayList<String> limitedPromoIds = new ArrayList<String>();
		int alreadyUsed = 0;
		boolean headerPrinted = false; 
		String codElDescr = "";
		
		card = ws.customerLookup.getDitechCard();
		
		if(card != null && card.SaldiContingentate != null && card.SaldiContingentate.length != 0) {
			MainElvis.logger.info("Processing entries [SaldiContingentate] of Fidelity Card...");

			for (int i = 0; i<card.SaldiContingentate.length; i++) {
				
				// Card entries are matched to actions through the promotion variable description
				// COD_INI-COD_EL-ALG-store. Example: COD_INI X, COD_EL Y, ALG Z and store 12 give
				// X-Y-Z-12.
				String pvarDescr = card.SaldiContingentate[i].COD_INI + "-" + 
						card.SaldiContingentate[i].COD_EL + "-" + 
						card.SaldiContingentate[i].ALG + "-" + 
						ws.Store_id;

				int pidContingentata = getPidFromPromovar(pvarDescr);

				// The id is recorded even when it is -1; the second part compares promotion ids
				// against this list as text.
				limitedPromoProcessed.add(pidContingentata + "");
				
				if(pidContingentata == -1) {
					MainElvis.logger.info("Failed query on promodef.action_limits: do not process " + pvarDescr);
					continue;
				}				
				
				int howMany = ws.pim.hp.getItemsRewardedForPid(pidContingentata);
				
				String initiativeDescr = ws.pim.hp.getInitiativeDescription(pidContingentata + "");
				
				if(initiativeDescr==null)
					continue;
				
				if(headerPrinted==false)
				{
					receipt.printNF("OFFERTE CONTINGENTATE", ws);
					receipt.printNF("------------------------", ws);
					headerPrinted = true;
				}

				// When nothing was rewarded for the action in this transaction, only the
				// maximum-reached line is printed. Otherwise a COD_EL starting with AR prints the
				// initiative description, and other codes are looked up as barcodes. Example:
				// TOTALE 10, RESIDUO 6 and 2 units rewarded print remaining 4.
				if(howMany == 0) {
					receipt.printNF("RAGGIUNTA QUANTITÀ MASSIMA", ws);
				}
				else {
					if(card.SaldiContingentate[i].COD_EL.startsWith("AR")) {
						receipt.printNF(initiativeDescr, ws);
					} else {
						
						receipt.printNF(getDescriptionFromBarcode(card.SaldiContingentate[i].COD_EL.trim()), ws);
					}

					// CONTINGENTATO QTY_RWD
					receipt.printNF("Valore Consentito " + card.SaldiContingentate[i].TOTALE, ws);
					receipt.printNF("Valore Residuo    " + card.SaldiContingentate[i].RESIDUO, ws);
					receipt.printNF("Valore Usufruito  " + howMany, ws);
					receipt.printNF("Valore Rimanente  " + ((card.SaldiContingentate[i].RESIDUO - howMany)), ws);
				}
				receipt.printNF(" ", ws);
				
			}
			
			if(headerPrinted)
				receipt.printNF("------------------------", ws);
		}
		
		// Second part: limits and usage come from the promotion's trigger value and the customer's
		// promovars instead of the card. Example: limit 10, 4 already used and 2 rewarded now
		// print residual 6 and remaining 4.
		limitedPromoIds = ws.pim.hp.getLimitedPromoIds();
		
		if(limitedPromoIds!=null) {
		
			MainElvis.logger.info("Looking for any additional limited promo NOT IN [SaldiContingentate] of Fidelity Card...");
			
			for(String pid : limitedPromoIds) {
				
				if(limitedPromoProcessed.contains(pid))
					continue;

				if(headerPrinted==false)
				{
					receipt.printNF("OFFERTE CONTINGENTATE", ws);
					receipt.printNF("------------------------", ws);
					headerPrinted = true;
				}

				
				String initiativeDescr = getInitiativeDescriptionFromPid(pid);
				
				if(initiativeDescr==null)
					continue;
				
				int pidContingentata = Integer.parseInt(pid);
				int howMany = ws.pim.hp.getItemsRewardedForPid(pidContingentata);
				int limit = ws.pim.hp.getTriggerValueTo(pid);
				
				alreadyUsed = getSoldItemsFromPromovar(pidContingentata);
				
				// The element code comes from the second dash-separated part of the action
				// description.
				codElDescr = getCodElFromDescr(pid);
				
				if(codElDescr.startsWith("AR"))
					receipt.printNF(initiativeDescr, ws);
				else
					receipt.printNF(getDescriptionFromBarcode(codElDescr), ws);
				
				receipt.printNF("Valore Consentito " + limit, ws);
				receipt.printNF("Valore Residuo    " + (limit-alreadyUsed), ws);
				receipt.printNF("Valore Usufruito  " + howMany, ws);
				receipt.printNF("Valore Rimanente  " + (limit-alreadyUsed-howMany), ws);
				receipt.printNF(" ", ws);
			}
			
			if(headerPrinted)
				receipt.printNF("------------------------", ws);
		}
		
		printAnyOverLimitCastelletto(headerPrinted);
	
	}
	
	/**
	 * Lists active ITEM or GROUP promotions that have a limit row and whose item or group code
	 * matches a unit of this transaction without a fidelity discount. It counts the matching unit
	 * rows per code and action. Each result prints as a maximum-reached block, with that count as
	 * the undiscounted quantity. A failed query or an undecodable result prints nothing.
	 */
	private void printAnyOverLimitCastelletto(boolean headerPrinted) {
		
		OverLimitContingentate[] olc;
		
		String szQuery = "SELECT count(a.n0_id) as howmany, a.n0_id AS promos, "
				+ "(SELECT sz_description from promodef.initiative where n0_id = a.n0_initiative_id) as initiative,  "
				+ "CASE     WHEN a.sz_apply_on::text = 'ITEM'::text THEN a.sz_apply_on_code     "
				+ "WHEN a.sz_apply_on::text = 'GROUP'::text AND g.n0_id IS NOT NULL AND g.dt_deleted IS NULL "
				+ "THEN gd.sz_code        ELSE NULL::character varying  END AS itemcode "
				+ "FROM promodef.action a   LEFT JOIN promodef.group_def gd ON gd.n0_id::character varying::text = "
				+ "a.sz_apply_on_code::text   LEFT JOIN promodef.group_descr g ON gd.n0_id = g.n0_id "
				+ "AND g.dt_deleted IS NULL   JOIN promodef.action_limits al ON a.n0_id = al.n0_action_id and al.dt_deleted_when IS NULL"
				+ "\tJOIN public.tmp_itemrows tmp ON tmp.itemcode = a.sz_apply_on_code OR tmp.itemcode = gd.sz_code "
				+ "WHERE a.bl_active = true AND a.dt_deleted_when IS NULL AND a.n0_status_id = " + ws.deviceOptions.n0_pos_promo_level
				+ "\tAND now() >= a.dt_date_start AND now() <= a.dt_date_end"
				+ "\tAND (a.sz_apply_on::text = ANY (ARRAY['ITEM'::character varying::text, 'GROUP'::character varying::text]))"
				+ "\tAND tmp.xactnum = " + ws.T_Manager.getTransactionNumber()
				+ "\tAND tmp.xdate = '" + ws.T_Manager.getStartOfTransaction() + "'"
				+ "\tAND bfidelitydiscount = FALSE"
				+ "  GROUP BY ("
				+ "   CASE"
				+ "      WHEN a.sz_apply_on::text = 'ITEM'::text THEN a.sz_apply_on_code"
				+ "      WHEN a.sz_apply_on::text = 'GROUP'::text AND g.n0_id IS NOT NULL AND g.dt_deleted IS NULL THEN gd.sz_code"
				+ "      ELSE NULL::character varying"
				+ "   END), a.n0_company_id, a.n0_logo_id, a.n0_store_id, a.n0_id";
		
		String q_result = SendYB.execute(1003, szQuery, ws);
		
		MainElvis.logger.info("Contingentate over limit result is: " + q_result);
		
		if(BaseElvis.isQueryResultOk(q_result)==false)
			return;

		try 
		{	    		
			olc = BaseElvis.gson.fromJson(q_result, OverLimitContingentate[].class);
		} 
		catch (Exception e) 
		{
			MainElvis.logger.warning("Error deconding data for over limit contingentate");
			return;
		}
		
		if(olc==null)
			return;
		
		// headerPrinted is a copy of the caller's flag; the header is printed here when neither
		// earlier part printed it.
		if(headerPrinted==false)
		{
			receipt.printNF("OFFERTE CONTINGENTATE", ws);
			receipt.printNF("------------------------", ws);
		}
		
		for(OverLimitContingentate tmp : olc) 
		{
			receipt.printNF(tmp.initiative, ws);
			receipt.printNF("RAGGIUNTA QUANTITÀ MASSIMA", ws);
			receipt.printNF("Valore non scontato " + tmp.howmany, ws);
			receipt.printNF("------------------------", ws);
		}
		
	}

	/**
	 * Returns n0_value of the first customer promovar for the action, or 0 when there is none or
	 * the customer has no promovars.
	 */
	private int getSoldItemsFromPromovar(int pidContingentata) {
		
		if(customer.promovars==null)
			return 0;
		
		for(int e=0; e<customer.promovars.length; e++) {
			if(customer.promovars[e].n0_action_id==pidContingentata)
				return customer.promovars[e].n0_value;
		}
		
		return 0;
	}	

	/**
	 * Prints each voucher of the card from getAmacraiCard as its own slip and logs it as ACTIVE.
	 * Text lines are printed only when centre-aligned, after centring to maxSize; bold or double
	 * height switches to printNFSpecial. ean13 lines become barcodes, and other line types print
	 * nothing.
	 */
	private void printAmacraiVoucher(Sam_2 ws) {
		
		AmacraiCard amacraiCard = ws.customerLookup.getAmacraiCard();

		if (amacraiCard == null || amacraiCard.voucher == null)
			return;

		for (int i = 0; i<amacraiCard.voucher.length; i++) {

			Sam_2.logger.info("AmacraiVoucher : " + amacraiCard.voucher[i].name);

			receipt.startNF(ws);

			for (int y = 0; y<amacraiCard.voucher[i].lines.length; y++) {
				
				Sam_2.logger.info("AmacraiVoucher line type: " + amacraiCard.voucher[i].lines[y].type);
				Sam_2.logger.info("AmacraiVoucher line val: " + amacraiCard.voucher[i].lines[y].val);
				
				if ("txt".equalsIgnoreCase(amacraiCard.voucher[i].lines[y].type) && 
						"center".equalsIgnoreCase(amacraiCard.voucher[i].lines[y].align)) {
					
					amacraiCard.voucher[i].lines[y].val = StringUtils.center(amacraiCard.voucher[i].lines[y].val, amacraiCard.voucher[i].lines[y].maxSize);
					
					if (amacraiCard.voucher[i].lines[y].bold == false && amacraiCard.voucher[i].lines[y].dh == false)
						receipt.printNF(amacraiCard.voucher[i].lines[y].val, ws);
					else 
						receipt.printNFSpecial(amacraiCard.voucher[i].lines[y].val,
												((amacraiCard.voucher[i].lines[y].bold == true) ? 1 : 0),
												((amacraiCard.voucher[i].lines[y].dh == true) ? 1 : 0),
												ws);
					
				}

				if ("ean13".equalsIgnoreCase(amacraiCard.voucher[i].lines[y].type) )
					receipt.printBarcode(2, amacraiCard.voucher[i].lines[y].val, ws);
				
			}

			receipt.endNF(ws);

			ws.T_Manager.logVouchers(0, "ACTIVE", amacraiCard.voucher[i].name, 0, null, null, -1, ws);

		}

	}

	/**
	 * Prints each message group from customerLookup, keyed by GUID, as one slip, and tells the
	 * loyalty service the message was printed when the group asks for it. A line starting with
	 * #BCODE# becomes a barcode of the text after the last #, so #BCODE#123 prints 123. A line
	 * starting with #REQNOTIFY# is not printed; it sets the notify flag when the rest reads true,
	 * ignoring case. Other lines print as text.
	 */
	private void printFidelityMessages() {

		HashMap<String, ArrayList<String>> msgs = ws.customerLookup.getDitechMsgs();
		Set<String> kset = msgs.keySet();

		ArrayList<String> array = new ArrayList<String>();
		boolean mustNotify = false;

		if(ws.T_Manager.customerArray.size() == 0) {
			Sam_2.logger.info("No Customer card present do not process Ditech Fidelity messages");
			return;
		}

		if (kset == null || kset.size() == 0) {
			Sam_2.logger.info("No Ditech Fidelity messages to process");
			return;
		}

		Sam_2.logger.info("Processing Ditech Fidelity messages...");

		for (String GUID : kset) {
			
			mustNotify = false;
			
			Sam_2.logger.info("Processing Fidelity message with GUID " + GUID);

			array = new ArrayList<String>();
			array = msgs.get(GUID);

			Sam_2.logger.info("Processing Fidelity messages to process " + array.toString());
			
			if (array.size() == 0) {
				Sam_2.logger.warning("No Ditech Fidelity messages for GUID " + GUID);
				continue;
			}

			Sam_2.logger.info("Processing Ditech Fidelity message with GUID " + GUID + " array size is " + array.size());
			
			receipt.startNF(ws);

			for (String s: array) {

				if (s.startsWith("#BCODE#")) {
					
					String tmp[] = s.split("#");				
					Sam_2.logger.fine("Printing barcode: " + tmp[tmp.length - 1]);					
					receipt.printBarcode(2, tmp[tmp.length - 1], ws);					
					continue;
				}
				
				if (s.startsWith("#REQNOTIFY#")) {
					
					String tmp[] = s.split("#REQNOTIFY#");
					Sam_2.logger.fine("Printing reqNotify: " + tmp[tmp.length - 1]);
					
					try {
						boolean tmpBool = Boolean.valueOf(tmp[tmp.length - 1]);
						
						if(mustNotify==false && tmpBool==true)
							mustNotify = true;
						
					} catch (Exception ex) {
						
						Sam_2.logger.info("error convert to boolean string " + s + " err:" + ex.getMessage());
					}
					continue;
				}
				
				receipt.printNF(s, ws);
			}

			receipt.endNF(ws);

			Sam_2.logger.info("must notify ditech: " + mustNotify);

			DitechMessageNotify dmsgResp = null;

			// The notification is sent after the slip has ended, at most once per GUID, and a
			// missing reply is only logged.
			if (mustNotify == true)
				dmsgResp = SamMain.ditechFidClient.onMessagePrinted(GUID);

			if (dmsgResp != null){
				Sam_2.logger.info("Response form Ditech WS is: CODE ["+ dmsgResp.CODE +"] MESSAGE: [" + dmsgResp.MESSAGE + "]");
			}
			else { 
				if (mustNotify == false) Sam_2.logger.info("No need to notify DITECH Web Service");
				else Sam_2.logger.warning("No answer from DITECH Web Service for message notify");
			}

		}
	}

	/**
	 * Returns the default description of the active barcode for this company, logo and store (or
	 * store 0), taking the row with the latest dt_available_until. When the query fails, it falls
	 * back to the code itself.
	 */
	private String getDescriptionFromBarcode(String item_code) {

		// Descrizione dell'articolo presa dal DB; se non trovata si usa il codice

		String sql = "SELECT sz_default_descr FROM elvispos.barcode_price_new  "
				+ "WHERE sz_barcode = '" + item_code.replace("'", "''") + "'"
				+ " AND bl_active = true "
				+ "AND n0_company_id = " + ws.Company_id 
				+ " AND n0_logo_id = " + ws.Logo_id
				+ " AND n0_store_id IN (0, " + ws.Store_id + ") "
				+ "ORDER BY dt_available_until DESC LIMIT 1";

		String sqlResult = SendYB.execute(1002, sql, ws);

		if(BaseElvis.isQueryResultOk(sqlResult)) {
			return sqlResult;
		}
		else {
			return item_code;
		}

	}
	
	/**
	 * Returns the second dash-separated part of the action description, so the description needs
	 * at least one dash.
	 */
	private String getCodElFromDescr(String pid) {
		
		String actionDescr = ws.pim.hp.getDescr(pid);
		String[] code = actionDescr.split("-");
		return code[1];
	}
	
	/**
	 * Returns false when an action for the campaign and initiative ends now or later (result t),
	 * and true for other successful results. It also returns false when the query fails, so a
	 * lookup error keeps the counter printed.
	 */
	private boolean isCampaignExpired (String campaign_initiative) {
		
		String[] campInit = campaign_initiative.split(",");
		
		String query = "SELECT EXISTS(SELECT * from promodef.action where n0_campaign_id = " + campInit[0] + " AND n0_initiative_id = " + campInit[1] + " AND dt_date_end >= now())";

		String sqlResult = SendYB.execute(1002, query, ws);
		
		if(BaseElvis.isQueryResultOk(sqlResult)) {
			
			if("t".equalsIgnoreCase(sqlResult))		
				return false;
			
			return true;
		}
		
		return false;	
	}
	
}
