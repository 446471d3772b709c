package Sam;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;
import zenvifen.ServerRT;
import zenvifen.XactNumber;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;
import bratevex.CyviRelException;
import bratevex.CyviRelTypeUnknownException;

import zalsara.CyviRelResponseSignature;

import cyvirel.RTConstantsAndEnums;
import cyvirel.RTFiscalDocument;
import cyvirel.RTFiscalDocumentComment;
import cyvirel.RTFiscalDocumentDiscount;
import cyvirel.RTFiscalDocumentHeader;
import cyvirel.RTFiscalDocumentItemBase;
import cyvirel.RTFiscalDocumentPayment;
import cyvirel.RTFiscalDocumentSaleItem;
import cyvirel.CyviRelAdapterBase;
import peldeTra.ItemUnitDescrAndDecimals;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable, MsgConstants {

	Date date = new Date();
	SimpleDateFormat simpleHourformat = new SimpleDateFormat("HH:mm:ss");

	ArrayList<Customer> customerArray = new ArrayList<Customer>();
	public Plu pluArray[] = new Plu[Parms.maxItem];
	public TenderRecord tenderArray[] = new TenderRecord[50];

	private HtmlReceipt hRcpt;
	private EcommerceReceipt eRcpt;
	private TransactionList t_resumed = null;

	private Sam_2 g_ws;

	private CyviRelResponseSignature srtResponse = null;

	private String szStartOfTransaction;
	public Date dtStartOfTransaction;

	public boolean useScontrinoChiaroForBottomLine = false;
	public boolean useCustomizedLayoutForBottomLine = false;

	private boolean transInProgress = false;
	private int itemCount = 0;
	private boolean refundClosedWithCash = false;
	public int tenderCount = 0;
	private int roundTotal = 0;
	private int xact_type = 0;
	public Receipt receipt = new Receipt();
	boolean xactVoided = false;
	public ArrayList<NewReceiptLines> logreceipt = new ArrayList<NewReceiptLines>();
	public boolean partialBill = false;
	private int itemLines = 0;
	private int employeeDiscount = 0;
	private int howManyEmployeeDisc = 0;
	public HashMap<String, VatTable> vatTable = new HashMap<String, VatTable>();
	public EftBilling billing;
	public EftBilling UPBbilling;

	public int printDirectVoucher = 0;

	private String defaultItemRefCode = null;
	private static volatile int[] $SWITCH_TABLE$bratevex$CyviRelException$CyviRelExceptionType;

	/**
	 * Logs, prints and sends to the RT server one finished transaction, then resets the
	 * in-progress state. do_print is turned off when a "scontrino in chiaro" or customized layout
	 * printer takes over printing, so the later do_print checks only cover the plain receipt path.
	 * The sequence counter numbers logged records and is handed from one log call to the next, so
	 * the order of those calls fixes the numbering.
	 */
	public void logPrintMail(int opid, boolean do_log, boolean do_print, boolean suspended, String orderNumber,
			boolean ecommerce, boolean doNotLogHeader, Sam_2 ws) throws RemoteException {
		int sequence = 1;
		int vatpercOrRtDeptId;
		int qty;
		int price;

		boolean paidInOut = false;
		// Kept so that the global flag, which is switched off below for paid-in/out transactions,
		// can be put back at the end of the method. It is restored only when paidInOut is true.
		boolean savePrintScontrinoChiaro = Parms.scontrinoInChiaro;

		String itemLine;

		Customer cust;

		// Types 13 and 12 are paid-in/out transactions. They get no fiscal document header, no RT
		// submission and print as non-fiscal text.
		if (xact_type == 13 || xact_type == 12)
			paidInOut = true;

		srtResponse = null;

		RTFiscalDocument srtFiscalDocument = new RTFiscalDocument();
		RTFiscalDocumentHeader srtFDHeader = new RTFiscalDocumentHeader();
		ArrayList<RTFiscalDocumentItemBase> srtFDDetails = new ArrayList<RTFiscalDocumentItemBase>();
		ArrayList<RTFiscalDocumentPayment> srtPaymentItems = null;
		ArrayList<RTFiscalDocumentComment> srtPrePaymentComments = null;
		ArrayList<RTFiscalDocumentComment> srtPostPaymentComments = null;
		ArrayList<RTFiscalDocumentComment> srtVatDetails = null;

		RTFiscalDocumentSaleItem srtCurrentItem = null;
		RTFiscalDocumentDiscount srtDiscountItem;
		PrintScontrinoChiaro psc = null;
		PrintCustomizedLayout pcl = null;

		// The global flag is changed here, so an exception before the end of the method leaves it
		// false.
		if (paidInOut) {
			savePrintScontrinoChiaro = Parms.scontrinoInChiaro;
			Parms.scontrinoInChiaro = false;
		} else {

			// Only one alternate printer is used: once psc clears do_print, the customized layout
			// check below fails because do_print is already false.
			if (Parms.scontrinoInChiaro && do_print) {

				do_print = false;

				psc = new PrintScontrinoChiaro(receipt, ws);

			}

			if (ws.printReceiptLayout != null && do_print) {

				do_print = false;

				pcl = new PrintCustomizedLayout(receipt, ws);
			}
		}

		// Set header
		srtFiscalDocument.setHeader(srtFDHeader);

		// Set details
		srtFiscalDocument.setDetails(srtFDDetails);

		// The reference fields default to zero and the current date. They are overwritten only for
		// a return that has stored details of the original transaction.
		if (xact_type != 13 && xact_type != 12) {
			// Set defaults
			srtFDHeader.setRefZNumber(0);
			srtFDHeader.setRefDocNumber(0);
			srtFDHeader.setRefStoreID(0);
			srtFDHeader.setRefPosID(0);
			srtFDHeader.setRefDocDateTime(new Date());

			if (g_ws.nsf.getLotteryCode() != null) {
				srtFDHeader.setCustomerLotteryCode(g_ws.nsf.getLotteryCode());
			}

			if (g_ws.nsf.getScontrinoParlanteData() != null) {
				if (g_ws.nsf.isCF()) {
					srtFDHeader.setCustomerFiscalCode(g_ws.nsf.getScontrinoParlanteData());
				}
				if (g_ws.nsf.isPIVA()) {
					srtFDHeader.setCustomerVatCode(g_ws.nsf.getScontrinoParlanteData());
				}
			}

			// A net total of zero counts as a return, not a sale.
			if (ws.T_Manager.getNetTotal() <= 0) { // Handle return
				TransactionList rxct = ws.returnXact.getRetXactDetails();

				srtFDHeader.setDocumentType(RTConstantsAndEnums.FiscalDocumentType.Return);
				if (rxct != null) {
					Date date;
					try {
						// If any numeric field fails to parse, all reference fields go back to
						// zero and an empty serial, so a return never carries a partial reference.
						// The date falls back to now. The fields set before the failing one are
						// overwritten, not kept.
						srtFDHeader.setRefZNumber(Integer.parseInt(rxct.srtznumber));
						srtFDHeader.setRefDocNumber(Integer.parseInt(rxct.srtdocnumber));
						srtFDHeader.setRefStoreID(Integer.parseInt(rxct.srtstoreid));
						srtFDHeader.setRefPosID(Integer.parseInt(rxct.srttillid));
						srtFDHeader.setRefSerialNumber(rxct.srtfiscserialid);
						date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(rxct.timestamp);
					}

					catch (NumberFormatException nfe) {
						srtFDHeader.setRefZNumber(0);
						srtFDHeader.setRefDocNumber(0);
						srtFDHeader.setRefStoreID(0);
						srtFDHeader.setRefPosID(0);
						srtFDHeader.setRefSerialNumber("");
						date = new Date();
					} catch (ParseException e) {
						date = new Date();
					}

					srtFDHeader.setRefDocDateTime(date);

					if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType()))
						addInitialComments(true, srtFDDetails);
				}
			} else {
				srtFDHeader.setDocumentType(RTConstantsAndEnums.FiscalDocumentType.Selling);

				if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType()))
					addInitialComments(false, srtFDDetails);
			}

			// The RT document always holds positive amounts. For a return, the Return document
			// type carries the sign.
			srtFDHeader.setTotalAmount(Math.abs(ws.T_Manager.getNetTotal()));
			srtFDHeader.setTotalVatAmount(Math.abs((int) getVatTotalAmount()));

			if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
				srtPrePaymentComments = new ArrayList<RTFiscalDocumentComment>();
				srtPostPaymentComments = new ArrayList<RTFiscalDocumentComment>();
			}

			// Payment items are built now but appended to the details only after all sale lines,
			// because item IDs are positions in that list.
			srtPaymentItems = addPaymentTotalsToSRTDocument(srtFDHeader, srtPrePaymentComments, srtPostPaymentComments);

			srtFDHeader.setDocDateTime(dtStartOfTransaction);
		}

		// add round total as discount if parameter is set
		if (roundTotal != 0) {
			if (ws.deviceOptions.bl_tot_rounding_is_discount) {
				insertRoundTotalDiscount(ws);
			}
		}

		if (ws.getDeviceType() == 17)
			getEmployeeDiscounts();

		ws.receiptDetails.setOrderNumber(orderNumber);

		if (do_print) {

			receipt.Reset(ws); // Printer reset

			if (suspended || paidInOut) {
				receipt.cleanReceiptDetails(ws);
				receipt.startNF(ws);
			} else {
				receipt.Start2ST(ws);
				receipt.Header(ws); // print header to printer
			}

			// for centralized xact number
			if (ws.getDeviceType() == 17) {
				if (ws.deviceOptions.bl_xact_number_centralized && !ws.rgh.isbComandaWithRTLayout()) {
					XactNumber fiscRcpt = new XactNumber();
					String rcptNum = fiscRcpt.getFiscalReceiptNum(ws);
					if (rcptNum == null) {
						rcptNum = ws.lh.getMsg(50244, 0);
					}

					receipt.printNF(ws.lh.getMsg(50245, 0) + rcptNum, ws);
					receipt.printNF(
							ws.lh.getMsg(50246, 0) + new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
							ws);
					receipt.printNF(" ", ws);
				}
			}
		}

		if (ws.deviceOptions.bl_print_refund_rcpt_copy && !("".equalsIgnoreCase(ws.returnItem.custDetails))) {
			receipt.printNF(ws.lh.getMsg(50247, 0), ws);
			receipt.printNF(ws.lh.getMsg(50248, 0) + ws.returnItem.custDetails, ws);
		}

		if ("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) {
			if (xact_type == 26)
				receipt.printNF(ws.lh.getMsg(51449, 0) + " " + orderNumber.subSequence(6, 12), ws);
		}

		// Main item selection loop
		int bdv_acconto = 0;
		int soldItems = 0;
		int lastConvProcessed = 0;
		// One pass per item line does three things: it logs the item, prints it and adds it to the
		// RT document. A continue inside the loop skips the sequence++ at its end, so skipped
		// items use no sequence number.
		for (int i = 0; i < itemLines; i++) {

			// Items of type 6 are neither logged nor printed.
			if (pluArray[i].itemType == 6) {
				continue;
			}

			if (do_log) {
				if ((pluArray[i].refund) && (!xactVoided)) {
					Sam_2.logger.finest("-->>sequence BEFORE log REFUND item is " + sequence);
					sequence = logRefundItem(pluArray[i], sequence, ws);
					Sam_2.logger.finest("-->>sequence after log REFUND item is " + sequence);
				}

				if (pluArray[i].itemType == 11) {
					cust = customerArray.get(0);
					if ((!suspended) && (!paidInOut) && (!xactVoided))
						sequence = logGiftItem(pluArray[i], cust, sequence, ws);
				} else if (pluArray[i].itemType == 4
						&& pluArray[i].code.equals(defaultItemRefCode)) {
					Sam_2.logger.info("Default item for refund not logged");
					continue;
				} else
					sequence = logItem(pluArray[i], i + 1, sequence, suspended, ws);

				// void voucher code if sold into the transaction
				if (pluArray[i].itemType == 3 || pluArray[i].itemType == 4) {

					if (!xactVoided) {
						Sam_2.logger.info(".# BURNING vouchercode: " + pluArray[i].code);
						sequence = logVouchers(sequence, "BURNED", pluArray[i].code, 0, null, null, -1, ws);

					}
				}
			}

			Sam_2.logger.info("pluvat=" + pluArray[i].vat + "," + pluArray[i].price);
			VatTable vat = null;
			vat = vatTable.get(pluArray[i].vat);

			// A VAT code not yet in the table is added from the item on demand. vat is then
			// assumed to be non-null for the rest of the loop.
			if (vat == null) {
				updateVatTable(pluArray[i], false);
				vat = vatTable.get(pluArray[i].vat);
			}
			vatpercOrRtDeptId = vat.vatPercentage;

			// Fiscal printers take an RT department ID instead of a VAT percentage when one is
			// configured.
			if (ws.isFiscalPrinter() && vat.rtDeptId != 0) {
				Sam_2.logger.info("rtDeptId=" + vat.rtDeptId);
				vatpercOrRtDeptId = vat.rtDeptId;
			}
			if ((do_print) && (!pluArray[i].voided)) {

				qty = pluArray[i].qty;
				price = pluArray[i].price;

				if ((!suspended) || ws.deviceOptions.bl_print_suspend_details) {

					if ((!suspended) && (!paidInOut)) {

						// DISCOUNTS modifications
						if (pluArray[i].discount > 0) {
							// Refund lines are printed at the price before the discount. With qty
							// > 1 they collapse into one line: for example qty 3, price 200,
							// discount 50 becomes qty 1, price 650.
							if (pluArray[i].refund) {

								if (qty > 1) {
									price = (price * qty) + pluArray[i].discount;
									qty = 1;
								} else {
									price += pluArray[i].discount;
								}
							}
						}

						if (pluArray[i].itemType != 8 && pluArray[i].itemType != 4) {
							if (!pluArray[i].weightflg && !pluArray[i].bl_scanner_scale_chk) {
								MainElvis.logger.info("---NEg2 vat=" + vat.taxIdentifier + " vatpercOrRtDeptId="
										+ vatpercOrRtDeptId);

								if (pluArray[i].refund) {
									receipt.NegItem(pluArray[i].descr, price * qty, 0, vatpercOrRtDeptId, ws);
								} else {

									if (ws.isFiscalPrinter())
										price = Math.abs(price);

									if (hasComments()) {

										MainElvis.logger.info("## has comment 3: " + getCommentToPrint());

										receipt.Comment(getCommentToPrint(), ws);
									}

									// Type 14 multipack parts are printed under their combo item
									// of type 13. The combo loop below looks them up by
									// sz_multipack_barcode. The continue also skips the RT and
									// discount handling for this line.
									if (pluArray[i].itemType == 14) {
										// multipack items are printed with their combo item
										continue;
									}

									if (pluArray[i].itemType == 13) {
										MainElvis.logger.info("Printing COMBO ITEM");

										if (pluArray[i].qty > 1) {
											receipt.printNF(" " + pluArray[i].qty + " x "
													+ ws.formatCurrency.getFormatted(pluArray[i].comboItemPrice), ws);
										}

										receipt.printNF(pluArray[i].descr + " " + ws.formatCurrency.getFormatted(
												pluArray[i].comboItemPrice * pluArray[i].qty), ws);

										for (int y = 0; y < getItemLines(); y++) {
											if (pluArray[y].itemType == 14
													&& pluArray[i].code.equalsIgnoreCase(pluArray[y].sz_multipack_barcode)) {

												if (pluArray[y].qty > 1) {
													receipt.printNF(" " + pluArray[y].qty + " x "
															+ ws.formatCurrency.getFormatted(pluArray[y].price), ws);
												}

												// Multipack parts are printed with a fixed quantity
												// of 1000 (one unit in thousandths), and the combo's
												// VAT department is used for every part.
												receipt.Item(pluArray[y].descr, 1000, pluArray[y].price, vatpercOrRtDeptId,
														0, pluArray[y].vat, ws);
											}
										}
										continue;
									}

									receipt.Item(pluArray[i].descr, qty * 1000, price, vatpercOrRtDeptId,
											pluArray[i].weight, vat.taxIdentifier, ws);
								}
							} else // weighted
							{
								MainElvis.logger.info(
										"---Negitem vat=" + vat.taxIdentifier + " pluarray[i]=" + vat.vatPercentage);

								if (pluArray[i].refund)
									receipt.NegItem(pluArray[i].descr, pluArray[i].weight, 0, vatpercOrRtDeptId, ws);
								else {
									ItemUnitDescrAndDecimals dad = ws.sellItem
											.getUnitDescrAndDecimals(pluArray[i].n0_unit_type, pluArray[i].code);

									// The weight is an integer scaled by 10^n0_decimals_amount.
									// For example, a weight of 1250 with 3 decimals and unit "kg"
									// prints "1,250kg". The fraction is always padded to three
									// digits whatever the decimal count.
									String tmp = String.format("%01d,%03d%s",
											(int) (pluArray[i].weight / Math.pow(10, dad.n0_decimals_amount)),
											(int) (pluArray[i].weight % Math.pow(10, dad.n0_decimals_amount)), dad.sz_unit);

									if (ws.isFiscalPrinter())
										price = Math.abs(price);

									// origprice is a string holding an integer amount. A missing
									// value skips only the price × weight line.
									if (pluArray[i].origprice != null)
										receipt.printNF(" " + ws.formatCurrency
												.getFormatted(Integer.parseInt(pluArray[i].origprice)) + " x " + tmp, ws);
									else
										MainElvis.logger.warning(
												"Missing ORIGINAL price for item code " + pluArray[i].code);

									if (pluArray[i].n0_tare != 0) {
										receipt.printNF(String.format(" Tara %01d,%03d%s",
												(int) (pluArray[i].n0_tare / Math.pow(10, dad.n0_decimals_amount)),
												(int) (pluArray[i].n0_tare % Math.pow(10, dad.n0_decimals_amount)),
												dad.sz_unit), ws);
									}

									receipt.Item(pluArray[i].descr, qty * 1000, price, vatpercOrRtDeptId,
											pluArray[i].weight, vat.taxIdentifier, ws);
								}
							}
						} else {
							if (pluArray[i].itemType == 4) {
								if (xact_type == 13) {
									itemLine = ws.lh.getMsg(51440, 0);
								} else {
									itemLine = String.format("** " + ws.lh.getMsg(51450, 0) + " %-15.15s",
											pluArray[i].descr);
								}
							} else {
								itemLine = String.format("#%03d %-13.13s %-15.15s", qty, pluArray[i].code,
										pluArray[i].descr);
							}

							if (ws.isFiscalPrinter()) {
								// On fiscal printers, type 4 items are not printed at all, and the
								// continue skips them in the RT document too.
								if (pluArray[i].itemType == 4) {
									MainElvis.logger.info("SKIPPED SENDING ITEM TO Agency");
									continue;
								}
								MainElvis.logger.info("--- vat=" + vat.taxIdentifier + " pluarray[i]=" + pluArray[i].vat
										+ " vatperorDept=" + vatpercOrRtDeptId);
								receipt.Item(pluArray[i].descr, qty * 1000, price, vatpercOrRtDeptId, 0,
										vat != null ? vat.taxIdentifier : "0", ws);
							} else {
								receipt.printNF(itemLine, ws);
							}
						}

						// Only item types 0, 7, 9, 10 and 11 in a normal transaction reach the RT
						// document.
						if ((pluArray[i].itemType != 0 && pluArray[i].itemType != 10 && pluArray[i].itemType != 11
								&& pluArray[i].itemType != 9 && pluArray[i].itemType != 7) || (xact_type == 13)
								|| (xact_type == 12)) {
							SamMain.logger.warning("Item " + pluArray[i].code + " not sent to RT Server");
						} else if ((pluArray[i].itemType == 9)
								&& ("2000000011110".equalsIgnoreCase(pluArray[i].code))
								&& (pluArray[i].price < 0)) {
							bdv_acconto = pluArray[i].price;
						} else {

							int convenzioneAmt = 0;
							int emplDiscPortion = 0;

							// Convention, employee discount and catering tray items, and
							// zero-price items, are never sent as RT lines. Their value is spread
							// onto other lines instead.
							if (!g_ws.rgh.getSzConventionCode().equals(pluArray[i].code)
									&& !g_ws.rgh.getSzEmplDiscCode().equals(pluArray[i].code)
									&& !g_ws.rgh.getSzCateringTray().equals(pluArray[i].code)
									&& pluArray[i].price != 0) {

								// Each seat item takes the price of the next convention item that
								// is not voided, scanning forward from lastConvProcessed. Seats
								// and conventions are therefore paired in order of appearance.
								if (g_ws.rgh.getSzSeatItemCode().equals(pluArray[i].code)) {
									// Seat item inside a convention transaction: take the next convention item price

									for (int e = lastConvProcessed; e < itemLines; e++) {

										if (g_ws.rgh.getSzConventionCode().equals(pluArray[e].code)
												&& !pluArray[e].voided) {
											convenzioneAmt = pluArray[e].price;
											lastConvProcessed = e + 1;
											break;
										}
									}
								} else if ((howManyEmployeeDisc > 0) && (pluArray[i].price > employeeDiscount
										/ howManyEmployeeDisc)) {
									// employee discount
									emplDiscPortion = employeeDiscount / howManyEmployeeDisc;
									howManyEmployeeDisc--;
									employeeDiscount -= emplDiscPortion;
									SamMain.logger.fine("---> Employee Discount: " + emplDiscPortion
											+ " distributed on item " + pluArray[i].descr
											+ " orig. price: " + pluArray[i].price);
								}

								int sellPrice = 0;
								soldItems = soldItems + qty;

								if (!ws.isHomeDelivery(ws.device_id.devicetype)) {
									if (!pluArray[i].voided) {
										srtCurrentItem = new RTFiscalDocumentSaleItem();
										// RT item IDs are 1-based positions in srtFDDetails. They
										// must be assigned just before each add, and this holds
										// for every list appended below as well.
										srtCurrentItem.setItemID(srtFDDetails.size() + 1);

										if (convenzioneAmt != 0) {
											SamMain.logger.fine("---> Assigning " + convenzioneAmt
													+ " discount to " + pluArray[i].code);
										}

										srtCurrentItem.setUnitPrice(
												Math.abs(pluArray[i].price + bdv_acconto + convenzioneAmt));

										// A weighted item is sent as quantity 1 (1000 thousandths)
										// at its full price. Unlike counted items, its gross
										// amount does not include bdv_acconto.
										if (pluArray[i].weight > 0) {
											srtCurrentItem.setQuantity(1000);

											srtCurrentItem.setGrossAmount(
													sellPrice = Math.abs(pluArray[i].price + convenzioneAmt));
										}

										else {
											srtCurrentItem.setQuantity(pluArray[i].qty * 1000);

											srtCurrentItem.setGrossAmount(sellPrice = Math
													.abs(pluArray[i].qty * (pluArray[i].price + bdv_acconto
															+ convenzioneAmt)));
										}

										if (vat != null) {

											// Tax codes 0, 4, 5 and 6 map to the exemption codes
											// N1 to N4. Any other tax code sends an empty code.
											switch (vat.taxCode) {
											case 0:
												srtCurrentItem.setVatExemptionCode("N1");
												break;

											case 4:
												srtCurrentItem.setVatExemptionCode("N2");
												break;

											case 5:
												srtCurrentItem.setVatExemptionCode("N3");
												break;

											case 6:
												srtCurrentItem.setVatExemptionCode("N4");
												break;

											default:
												srtCurrentItem.setVatExemptionCode("");
												break;
											}

											srtCurrentItem.setVatID(vat.taxCode);
											srtCurrentItem.setVatPercentage(vat.vatPercentage);
										}

										if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
											srtCurrentItem.setDescription(String.format("%-30.30s    %s     %s",
													pluArray[i].descr,
													g_ws.formatCurrency.getFormatted(sellPrice),
													vat.taxIdentifier));
										} else {
											srtCurrentItem.setDescription(pluArray[i].descr);
										}

										srtFDDetails.add(srtCurrentItem);

										// The item discount line goes right after its item and
										// takes its VAT. The item's net amount is the gross amount
										// minus the discount.
										srtDiscountItem = ws.pim.hp.getSRTDiscount(i + 1, emplDiscPortion, ws);
										if (srtDiscountItem != null) {
											srtDiscountItem.setItemID(srtFDDetails.size() + 1);
											srtDiscountItem.setVatID(srtCurrentItem.getVatID());
											srtDiscountItem.setVatPercentage(srtCurrentItem.getVatPercentage());
											srtCurrentItem.setAmount(srtCurrentItem.getGrossAmount()
													- srtDiscountItem.getAmount());
											srtFDDetails.add(srtDiscountItem);
										} else {
											srtCurrentItem.setAmount(srtCurrentItem.getGrossAmount());
										}

									}
								}
							} else {
								SamMain.logger.fine("Item " + pluArray[i].code + " not sent to RT Server");
							}
						}

						if (pluArray[i].itemType != 8 && pluArray[i].itemType != 4) {
							ws.pim.hp.printDiscount(true, true, i + 1, receipt, hRcpt, ecommerce, eRcpt, ws);
						}
					} else // suspended or paid in/out
					{

						FormatCurrency fc = new FormatCurrency();
						itemLine = String.format("%-30.30s  %2d    %s", pluArray[i].descr, qty,
								fc.getFormatted((price) * qty));
						receipt.printNF(itemLine, ws);

					}
				}

			}
			sequence++;

		}

		MainElvis.logger.fine("---- do_print[" + do_print + "]" + ".rtConfigured[" + ws.isRTConfigured() + "].xtype["
				+ xact_type + "]");

		// When an RT server type is set but the configured flag is off, the flag is forced back
		// on, unless Parms.forceNoJhim is set.
		if (!"NONE".equalsIgnoreCase(ws.getCyviRelType()) && (!ws.isRTConfigured()) && !Parms.forceNoJhim) {
			MainElvis.logger.warning("Very strange situation, RT SERVER is " + ws.getCyviRelType()
					+ " and rtConfigured is " + ws.isRTConfigured() + ". Restore RT Server Configured...");

			ws.setRTConfigured(true);
		}

		if (do_print) {
			if (ws.isRTConfigured() && !"NONE".equalsIgnoreCase(ws.getCyviRelType())) {
				if ((xact_type == 13) || (xact_type == 12)) {
					// do not send fiscal document
				} else {

					// Add payment totals
					if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType()) && srtPrePaymentComments != null) {
						int e = 1;
						for (RTFiscalDocumentItemBase commentItem : srtPrePaymentComments)
							commentItem.setItemID(srtFDDetails.size() + e++);
						srtFDDetails.addAll(srtPrePaymentComments);
					}

					if (srtPaymentItems != null) {
						int e = 1;
						for (RTFiscalDocumentPayment pItem : srtPaymentItems) {
							Sam_2.logger.info(".# payment=" + pItem);

							pItem.setItemID(srtFDDetails.size() + e++);
						}
						srtFDDetails.addAll(srtPaymentItems);
					}

					if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
						if (srtPostPaymentComments != null) {
							int e = 1;
							for (RTFiscalDocumentItemBase commentItem : srtPostPaymentComments)
								commentItem.setItemID(srtFDDetails.size() + e++);
							srtFDDetails.addAll(srtPostPaymentComments);
						}

						// Loop on vattable amounts
						srtVatDetails = addVatDetails();

						if (srtVatDetails != null) {
							int e = 1;
							for (RTFiscalDocumentItemBase commentItem : srtVatDetails)
								commentItem.setItemID(srtFDDetails.size() + e++);
							srtFDDetails.addAll(srtVatDetails);
						}
					}

					int retry = 0;

					// retry = 2 allows at most two store attempts. It stays 0, and no attempt is
					// made, when the RT server object cannot be created.
					if (SamMain.srt != null)
						retry = 2;
					else if (!"NONE".equalsIgnoreCase(ws.getCyviRelType())) {
						MainElvis.logger.warning("SRT object is null. Try to instantiate it");
						try {
							// Try instantiating SRT again
							SamMain.srt = new ServerRT(ws.getCyviRelType());
							retry = 2;
						} catch (CyviRelTypeUnknownException rste) {
							MainElvis.logger.warning(rste.getMessage());
							MainElvis.logger
									.severe("SRT object is null. Impossible to store fiscal document!!!");
						} catch (CyviRelException e) {
							e.printStackTrace();
						}
					}

					// try maximum two times the transmission of fiscal document
					while (retry > 0) {
						try {
							if (ws.deviceOptions.bl_always_ask_for_rt_number) {
								CyviRelAdapterBase.requestStatusReload();
							}

							srtResponse = SamMain.srt.storeFiscalDocument(srtFiscalDocument);

							retry = 0;
						}

						catch (CyviRelException e10) {
							MainElvis.logger.severe(String.format(
									"Exception type %s occurred while storing document: %s",
									e10.getExceptionType().toString(), e10.getMessage()));

							// Only the branch at case 14 retries: it waits 2 s and reinitializes
							// the server before the second attempt. Every other exception type
							// stops retrying, and the document is not stored.
							switch ($SWITCH_TABLE$bratevex$CyviRelException$CyviRelExceptionType()[e10
									.getExceptionType().ordinal()]) {

							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
								retry = 0; // No retry and go on
								break;

							case 9:
								retry = 0; // No retry and go on
								break;

							case 12:
								retry = 0; // No retry and go on
								break;

							case 14:
								retry--;
								try {
									Thread.sleep(2000);
								} catch (InterruptedException ie) {
									// Do nothing
								}

								try {
									SamMain.srt.initializeServer(true);
								} catch (Exception e) {
									MainElvis.logger.severe(String
											.format("An error occurred while creating SRT token: %s", e.getMessage()));
									retry = 0;
								}

								break;

							default:
								retry = 0;
								break;
							}
						} catch (Exception ex) {
							MainElvis.logger.severe("Error occurred while storing RT Document: " + ex.getMessage());
							retry = 0;
						}
					}
				}
			}

			else if (do_print && !ws.isRTConfigured()) {
				MainElvis.logger.warning("Very strange that we are not in RT configuration mode!");
			}
		}

		if ((customerArray.size() != 0) && (do_log) && (!xactVoided)) {
			ws.receiptDetails.setCustomerDiscount(ws.pim.hp.getAllFidelityDiscounts());
		}

		if (!xactVoided) {
			sequence = logCustomerDetails(sequence, ws);

		} else {
			SamMain.logger.fine("Do not update customer details for voided transactions");
		}

		// print sold items count, only for Lando
		if ("LANDO".equalsIgnoreCase(BaseElvis.getRetailName())) {
			if (ws.getDeviceType() == 20) {
				if (!suspended) {

					receipt.printNF(" ", ws);
					receipt.printNF(ws.lh.getMsg(51441, 0) + soldItems, ws);
				}
			}
		}

		if ((!ws.isRTConfigured()) && (do_print)) {
			printScontrinoParlanteInfo();
		}

		// print payments

		SamMain.logger.fine("Before logging tenders tenderCount = " + tenderCount);

		// The discount total is printed once, before the first printed tender. In RT layout mode
		// the payment block is printed once for all tenders together.
		boolean totDiscPrinted = false;
		boolean rtTenderPrinted = false;

		// print ROUND PAYMENT AMOUNT IF ANY

		if ((roundTotal != 0) && !ws.deviceOptions.bl_tot_rounding_is_discount) {

			if (ws.deviceOptions.bl_perform_round_total_down || ws.deviceOptions.bl_perform_round_total) {
				insertRoundPayment();
			}
		}

		int tndAmt;
		// A null entry ends the tender loop, so any tenders after it are neither logged nor
		// printed.
		for (int i = 0; i < tenderCount; i++) {
			if (tenderArray[i] == null) {
				SamMain.logger.warning("Entry " + i + " inside tenderArray is NULL");
				break;
			}

			if (tenderArray[i].bVoided) {
				SamMain.logger.fine("Tender voided found at entry = " + i);
				continue;
			} else {

				if (do_log) {

					SamMain.logger
							.fine(i + ") code " + tenderArray[i].n0_id + " amt: " + tenderArray[i].amount
									+ " ischange: " + tenderArray[i].bl_change_allowed + " type:"
									+ tenderArray[i].tender_type + " typeId:" + tenderArray[i].n0_tender_type);

					logTender(tenderArray[i], sequence, ws);
				}

				if (do_print) {

					// Rounding tenders are logged but not printed in RT mode. The increment here
					// stands in for the one skipped by continue.
					if (isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {
						SamMain.logger.fine("Tender rounding not sent to printer at entry = " + i);
						sequence++;// increment, since we did log a tender.
						continue;
					}

					tndAmt = tenderArray[i].amount;
					// only print positive amounts
					if (tndAmt >= 0) {
						if (tenderArray[i].bVoided == false) {

							if (!totDiscPrinted) {
								ws.pim.hp.printDiscount(false, true, pluArray.length, receipt, hRcpt, ecommerce,
										eRcpt, ws);
								totDiscPrinted = true;
							}

							if ((!suspended) && (!paidInOut)) {

								if (ws.isRTConfigured() && !"NONE".equalsIgnoreCase(ws.getCyviRelType())
										&& (xact_type != 13) && (xact_type != 12) && (!rtTenderPrinted)) {

									long vatTotalAmount = getVatTotalAmount();

									if ((ws.getDeviceType() == 17) && !ws.rgh.isbComandaWithRTLayout()) {
										receipt.Total(getNetTotal() + roundTotal, tndAmt,
												tenderArray[i].n0_rt_payment_id,
												tenderArray[i].n0_rt_notpaid_subtype_id,
												tenderArray[i].n0_rt_kind_of_sale_id,
												tenderArray[i].numOfTickets, tenderArray[i].sz_default_descr, ws);
									} else {
										// The VAT total is multiplied by 100 before printing.
										printTenderWithRtFormat(receipt, srtFiscalDocument, vatTotalAmount * 100,
												ws);
										rtTenderPrinted = true;
									}
								} else {
									if (isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {
										SamMain.logger
												.fine("Tender rounding not sent to printer at entry = " + i);
										// This continue skips the sequence++ below even though the
										// tender was logged.
										continue;
									}

									receipt.Total(getNetTotal() + roundTotal, tndAmt, tenderArray[i].n0_rt_payment_id,
											tenderArray[i].n0_rt_notpaid_subtype_id, tenderArray[i].n0_rt_kind_of_sale_id,
											tenderArray[i].numOfTickets, tenderArray[i].sz_default_descr, ws);
								}
							}
						}
					}
				}
				sequence++;// increment, since we did log a tender.
			}
		}

		if (ws.isRTConfigured() && do_print && ws.rgh.isbComandaWithRTLayout()) {

			if (ws.getDeviceType() == 17)
				printFiscalFooterForComanda(receipt, ws, srtResponse);

			else
				printFiscalFooter(receipt, srtResponse, ws);

		}

		if (Parms.bPaybackActive) {

			if (ws.payback.getPayBackCode() != null) {
				printAndLogPayBackInfo(receipt, ws);
			}
		}

		if ((suspended) && (do_print)) {
			receipt.printNF(" ", ws);
			receipt.printNF(ws.lh.getMsg(50080, 0) + itemCount, ws);
			receipt.printNF(ws.lh.getMsg(50081, 0)
					+ ws.formatCurrency.getFormatted(getBalanceDue()), ws);
			receipt.printNFSpecial(ws.lh.getMsg(50082, 0), 1, 1, ws);
			receipt.printNF(" ", ws);
		}

		// eot and close document

		if (do_print) {

			VoucherManager vm = new VoucherManager();

			String botLine = "";

			if ("LANDO".equalsIgnoreCase(BaseElvis.getRetailName())) {

				botLine = String.format("X:%04d P:%02d S:%03d %s ", ws.T_Manager.getTransactionNumber(),
						ws.device_id.devicenumber, (ws.LookupStore_id == 0) ? ws.Store_id : ws.LookupStore_id,
						ws.userId);
			} else {

				botLine = String.format("X:%04d P:%02d S:%03d %s ", ws.T_Manager.getTransactionNumber(),
						ws.Pos_id, ws.device_id.storeid, ws.userId);
			}

			if (ws.vex.getVatExemptRate() != -1) {

				String vatDetails = ws.lh.getMsg(51668, 0) + " " + ws.vex.getVatExemptDescription();
				receipt.printNF(vatDetails, ws);
			}

			SamMain.logger.info("Parms.scontrinoInChiaro " + Parms.scontrinoInChiaro
					+ " useScontrinoChiaroForBottomLine " + useScontrinoChiaroForBottomLine);

			if (psc != null || useScontrinoChiaroForBottomLine == true) {
				if (psc == null)
					psc = new PrintScontrinoChiaro(receipt, ws);

				psc.printBottomLines(true);

			} else if (pcl == null && useCustomizedLayoutForBottomLine == false) {
				receipt.printNF(botLine, ws);

				if (Parms.bottomlinePrintDate)
					receipt.printNF(szStartOfTransaction, ws);

			} else {
				if (pcl == null) {
					pcl = new PrintCustomizedLayout(receipt, ws);
				}

				pcl.printBottomLines(true);
			}

			if (do_print && (pcl == null && psc == null) && (customerArray.size() > 0) && (!suspended)
					&& (ws.getDeviceType() != 17)) {

				cust = customerArray.get(0);

				if ((cust != null) && (!suspended)) {

					receipt.printNF("------------------------------------------------", ws); // divider

					ws.receiptDetails.setCustomerDiscount(ws.pim.hp.getAllFidelityDiscounts());

					if (cust.loyalty != null) {

						receipt.printNF("Fidelity Card " + cust.loyalty[0].sz_code, ws);
						receipt.printNF("Grazie per aver utilizzato", ws);
						receipt.printNF("la Sua Fidelity Card!", ws);

						if (ws.receiptDetails.getCustomerDiscount() > 0) {
							receipt.printNF("La Fidelity Card ti ha fatto risparmiare", ws);
							receipt.printNF(
									"\t-> Euro " + HtmlReceipt.amountStr(ws.receiptDetails.getCustomerDiscount()), ws);
						}
					}
					receipt.printNF("------------------------------------------------", ws); // divider

				}
			}

			// kitchen order ticket
			if (ws.getDeviceType() == 24 && atleastOneItemToKitchen()) {

				String kitchenOrderNumber = "";
				String orderLine = "";

				// The kitchen order number is Pos_id followed by the last two digits of the
				// transaction number. For example, POS 3 and transaction 1247 give "347".
				kitchenOrderNumber = "" + ws.Pos_id + (ws.T_Manager.getTransactionNumber() % 100);

				orderLine = new StringBuilder("*** ORDINE: " + kitchenOrderNumber + " ***").toString();

				orderLine = StringUtils.center(orderLine, 40);

				receipt.printNF(" ", ws);

				receipt.printNFSpecial("\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584 "
						+ simpleHourformat.format(this.date), 1, 1, ws);

				receipt.printNF(" ", ws);

				receipt.printNFSpecial(ws.lh.getMsg(51451, 0), 1, 0, ws);
				receipt.printNFSpecial(ws.lh.getMsg(51452, 0), 1, 0, ws);

				receipt.printNF(" ", ws);

				receipt.printNFSpecial(orderLine, 1, 1, ws);
				receipt.printNFSpecial("\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584",
						1, 1, ws);
				receipt.printNF(" ", ws);

			}

			// barcode
			if (suspended) {
				// The suspend barcode is "67", the device ID padded to 4 digits, the transaction
				// number padded to 6 digits, then yyMMdd. It lets the transaction be recalled
				// later.
				String barcodedata = String.format("67%04d%06d%s", ws.device_id.deviceid,
						ws.T_Manager.getTransactionNumber(), new SimpleDateFormat("yyMMdd").format(new Date()));
				receipt.printBarcode(5, barcodedata, ws);
			} else {
				if ("LANDO".equalsIgnoreCase(BaseElvis.getRetailName())) {

					int doy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

					// last digit of year
					int year = Math.abs(Calendar.getInstance().get(Calendar.YEAR) % 10);

					EANManager em = new EANManager();
					// This builds 12 digits: store (2), device (2), transaction (4), year digit
					// (1) and day of year (3). The EAN-13 check digit then makes 13. A failure is
					// logged and no barcode is printed.
					String barcodedata = String.format("%02d%02d%04d%1d%03d",
							(ws.LookupStore_id == 0) ? ws.Store_id % 100 : ws.LookupStore_id % 100,
							ws.device_id.devicenumber % 100, ws.T_Manager.getTransactionNumber() % 10000, year,
							doy);

					try {
						barcodedata += em.getEAN13CheckDigit(barcodedata);
						receipt.printBarcode(2, barcodedata, ws);
					} catch (Exception e) {
						BaseElvis.logger.logException(e);
					}

				} else {
					String barcodedata = String.format("%05d%05d%04d%s", ws.device_id.storeid,
							ws.device_id.deviceid, ws.T_Manager.getTransactionNumber(),
							new SimpleDateFormat("yyMMdd").format(new Date()));
					receipt.printBarcode(4, barcodedata, ws);
				}

				if (customerArray.size() > 0) {
					g_ws.mktInfo.checkMarketingInfo("TOTAL", "RECEIPT_MSG", receipt);
				}
			}

			if ((!suspended) && (!paidInOut)) {
				// eot

				ws.receiptDetails.setHtmlVatDetails(ws);

				receipt.Eot(ws);

				// close document
				receipt.Back2ST(ws);

				if (UPBbilling != null) {
					UPBbilling.print(receipt, ws);
				}

				if (ws.pim.hp.thereIsVoucherPromo()) {

					if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {

						String msg = "";

						// In training mode, a negative net total selects one message and any other
						// total selects the other. The method waits for the operator to close the
						// dialog.
						if (getNetTotal() < 0)
							msg = ws.lh.getMsg(51755, 0);
						else
							msg = ws.lh.getMsg(51756, 0);

						ws.dialogMsg(ws.lh.getMsg(31, 0), msg, null);
						ws.waitSyncCallBack.execute("GENERIC_INPUT", false);

						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

					} else if (!refundClosedWithCash) {

						if (vm != null) {
							int rc = vm.printVouchers(sequence, receipt, ws);
							if (rc != -1) {
								sequence = rc;
							}
						}
					}
				}

				if (printDirectVoucher > 0) {
					MainElvis.logger.info("Printing DIRECT Voucher");

					sequence = vm.printDirectVouchers(sequence, printDirectVoucher, receipt, ws);
				}

			}
		}

		// Logging order sets the sequence numbers: vouchers, VAT, end-of-transaction, then the
		// header. Hard totals are written only for transactions that are not suspended.
		if (do_log) {

			if (ws.getDeviceType() == 25) {

				VoucherManager vm = new VoucherManager();
				sequence = vm.logVoucher4CeC(sequence, ws);

			}

			sequence = logVat(sequence, ws);

			logEot(sequence, ws);

			// insert header
			logHeader(xact_type, suspended, orderNumber, doNotLogHeader, ws);

			if (!suspended) {
				writeHardTotals(ws);
			}

			if ((t_resumed != null) && (!xactVoided)) {
				logResumed(ws);
			}
		}

		if (do_print) {
			if ((suspended) || (paidInOut)) {
				receipt.endNF(ws);
			} else {
				if (billing != null) {
					billing.print(receipt, ws);

					if(ws.deviceOptions.bl_print_billing_twice)
					billing.print(receipt, ws);
				}

				receipt.End2ST(ws);
			}
		}

		if (Parms.scontrinoInChiaro && psc != null) {

			VoucherManager vm = new VoucherManager();

			// A partial bill prints only its receipt, with no vouchers.
			if (!partialBill) {
				psc.printReceipt(opid, suspended, orderNumber);

				if (vm != null && !refundClosedWithCash) {
					int rc = vm.printVouchers(sequence, receipt, ws);
					if (rc != -1) {
						sequence = rc;
					}
				}

				if (printDirectVoucher > 0) {
					MainElvis.logger.info("Printing DIRECT Voucher");

					sequence = vm.printDirectVouchers(sequence, printDirectVoucher, receipt, ws);
				}

			} else
				psc.printReceipt(opid, suspended, orderNumber, partialBill);

		}
		if (pcl != null) {

			VoucherManager vm = new VoucherManager();

			pcl.printReceipt(opid, suspended, orderNumber);
			if (vm != null && !refundClosedWithCash) {
				int rc = vm.printVouchers(sequence, receipt, ws);
				if (rc != -1) {
					sequence = rc;
				}
			}

			if (printDirectVoucher > 0) {
				MainElvis.logger.info("Printing DIRECT Voucher");

				sequence = vm.printDirectVouchers(sequence, printDirectVoucher, receipt, ws);
			}

		}

		// print receipt

		if (do_print || psc != null || pcl != null) {

			if (suspended) {
				receipt.printReceipt(false, true, false, ws);
			} else {
				receipt.printReceipt(false, false, false, ws);
			}

		}

		logReceipt(true, ws);

		ws.posJournal.logLocalReceipt(logreceipt, szStartOfTransaction, true, ws);

		if (ws.returnXact.tmpXactRetVoid != null) {
			MainElvis.logger.info("WLF! " + BaseElvis.gson.toJson(ws.returnXact.tmpXactRetVoid));
			ws.returnXact.printModule(ws, 2, ws.returnXact.tmpXactRetVoid);
			ws.returnXact.tmpXactRetVoid = null;

		}

		logAuthorizations(ws.obteVanAuthArray, sequence, ws);

		// Per-transaction state is cleared only after all logging has used it.
		logreceipt.clear();
		transInProgress = false;

		sequence = 0;
		if (paidInOut) {

			Parms.scontrinoInChiaro = savePrintScontrinoChiaro;
		}

		BaseElvis.logger.info("Parms.scontrinoInChiaro: " + Parms.scontrinoInChiaro);

	}
}
