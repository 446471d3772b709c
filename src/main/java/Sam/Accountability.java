/*
 * Drives a point-of-sale cash accountability workflow. It maps a function code to a transaction
 * type, then builds and sends the matching input mask or tender-transfer dialog to the GUI, and
 * opens the drawer for some functions. It also produces the end-of-day tender balance PDF. Each
 * instance keeps state across calls: the parameters loaded at construction, the last
 * init-declaration or cash-fund operation, and the type and description that execute sets and
 * drawInputMask reads. All database access goes through SendYB.execute with SQL built by
 * concatenation or placeholder replacement; JSON results are parsed with BaseElvis.gson and the
 * first element is used. The static report settings are filled by configEodReport and read later
 * by runEodReport and the remote copy.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.AccountParms;
import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.GenericReport;
import zenvifen.InitFieldArray;
import zenvifen.LanguageHandler;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.OperatorLogIn;
import zenvifen.Period;
import zenvifen.SendYB;
import zenvifen.TenderData;
import zenvifen.TmpData;
import zenvifen.TmpFieldList;
import zenvifen.User;
import zenvifen.locale.CurrencyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import jwebsocket.ParmVal;

import drarevio.ElvisPdf;
import drarevio.PdfException;

import reports.RepTenderBalance;

import peldeTra.DenominationType;
import peldeTra.LastAccountOperation;
import peldeTra.TenderRecord;

/**
 * Two constructors: one for a running terminal session, and one for the back office keyed only by
 * company, logo and store ids.
 */
public class Accountability implements MsgConstants {

	/**
	 * True only when loadAccountParms found a store-level or logo-level parameter row; callers
	 * read it through isAccountabilityDefined.
	 */
	private boolean accountabilityDefined = false;
	/**
	 * Starts as an empty AccountParms, so the mode and autoid getters have an object to read even
	 * when no row is loaded.
	 */
	private AccountParms accountParms = new AccountParms();
	/**
	 * The terminal constructor replaces it: null when offline or when no type 1 or 14 row exists.
	 * lookForCashFund reads it. The back-office constructor keeps the fresh instance.
	 */
	private LastAccountOperation accountOperation = new LastAccountOperation();
	/**
	 * Set by execute (for example 1 for $INIT_DECL$, 2 for closing, 30 for cash out) or by
	 * setXactType. drawInputMask and the drawer step branch on it. It is not reset between calls,
	 * so an unmatched function code keeps the previous value.
	 */
	private int xact_type = 0;
	/**
	 * Localized title of the current function, set together with xact_type and sent as the mask
	 * title.
	 */
	private String funcDescription = null;
	/**
	 * Set only by the back-office constructor; getOperatorOpenPeriodCounter then queries this
	 * store instead of ws.Store_id.
	 */
	private String selectedStore = null;


	/**
	 * Constructor
	 *
	 */
	public Accountability(BaseElvis ws) {
		String offline;

		// The returned string is compared with OFFLINE below; the parameter load runs in either
		// case.
		offline = SendYB.execute(1005, null, ws);

		accountabilityDefined = loadAccountParms(ws);

		if ("OFFLINE".equalsIgnoreCase(offline)) {
			// Offline, no last operation is fetched, so lookForCashFund never appends a cash fund
			// field.
			accountOperation = null;
		} else {
			// Online, the newest type 1 or 14 row for this operator decides whether a later init
			// declaration shows the last cash fund.
			accountOperation = getLastBetweenInitDeclAndCashFund(ws);
		}
	}

	/**
	 * Constructor for Back office
	 *
	 */
	public Accountability(int company, int logo, int store) {
		accountabilityDefined = loadAccountParms(company, logo, store);
		// Kept as text for getOperatorOpenPeriodCounter; for example, store 12 becomes "12".
		selectedStore = "" + store;
	}

	/**
	 * checks if Account Parameters mode is defined
	 *
	 * @return a boolean
	 */
	public boolean isAccountabilityDefined() {

		return accountabilityDefined;
	}

	/**
	 * get xact type which is currently managed
	 *
	 * @return an integer, one among those reserved for type
	 */
	public int getXactType() {

		return xact_type;
	}

	/**
	 * get current function description
	 *
	 * @return a string
	 */
	public String getFunctionDescription() {

		return funcDescription;
	}

	/**
	 * sets current transaction type
	 *
	 */
	public void setXactType(int xact_type) {
		this.xact_type = xact_type;
	}

	/**
	 * get last account operation performed
	 *
	 * @return a LastAccountOperation
	 */
	public LastAccountOperation getLastAccountOperation() {

		return accountOperation;
	}

	/**
	 * Values come from whichever parameter row loadAccountParms found, with the store-level row
	 * taking precedence.
	 */
	public String getMode() {
		return accountParms.mode;
	}

	public boolean getAutoId() {
		return accountParms.autoid;
	}

	public String getAutoIdValue() {
		return accountParms.autoidvalue;
	}

	/**
	 * load the record from DB
	 *
	 */
	private boolean loadAccountParms(BaseElvis ws) {
		// for the current operator tries to load the parameters organised as:
		// - an entry related to the current store if avail
		// - another record valid for the whole logo

		String query = AccountParms.query;

		// Stage one looks for a row bound to this exact store; if found, it wins over the
		// logo-wide default.
		query = query + " WHERE n0_company_id = " + ws.Company_id + " AND"
				+ " n0_logo_id = " + ws.Logo_id + " AND"
				+ " n0_store_id = " + ws.Store_id;

		MainElvis.logger.info("EXECUTING query by store: " + query);

		String q_result = SendYB.execute(1003, query, ws);

		MainElvis.logger.info("RESULT: " + q_result + " <end>");

		if (BaseElvis.isQueryResultOk(q_result)) {

			AccountParms[] accountParmsArray = BaseElvis.gson.fromJson(q_result, AccountParms[].class);
			// Only the first row is used if several match.
			accountParms = accountParmsArray[0];
			return true;
		}

		query = AccountParms.query;

		// Stage two: the logo-wide default row, stored with a null or zero store id.
		query = query + " WHERE n0_company_id = " + ws.Company_id + " AND"
				+ " n0_logo_id = " + ws.Logo_id + " AND"
				+ " (n0_store_id IS NULL OR n0_store_id = 0)";

		MainElvis.logger.info("EXECUTING: " + query);

		q_result = SendYB.execute(1003, query, ws);

		MainElvis.logger.info("RESULT:" + q_result + "<end>");

		if (BaseElvis.isQueryResultOk(q_result)) {

			AccountParms[] accountParmsArray = BaseElvis.gson.fromJson(q_result, AccountParms[].class);
			accountParms = accountParmsArray[0];
			return true;
		}

		// Reached only when neither stage returned data; the constructor then stores false in
		// accountabilityDefined.
		MainElvis.logger.severe("****** MISSING Accountability Parameters, please check Database table system.accountability_parms ******");

		return false;
	}


	/**
	 * load the record from DB
	 *
	 */
	private boolean loadAccountParms(int company, int logo, int store) {
		// for the current store tries to load the parameters organised as:
		// - an entry related to the current store if avail
		// - another record valid for the whole logo

		String query = AccountParms.query;

		// Same two-stage lookup as the terminal version, but with explicit ids, no session object
		// and a different SendYB request code.
		query = query + " WHERE n0_company_id = " + company + " AND " +
				" n0_logo_id = " + logo + " AND " +
				" n0_store_id = " + store;

		MainElvis.logger.info("EXECUTING query by store: " + query);

		SendYB.execute(999, "5", null);

		String q_result = SendYB.execute(1008, query, null);

		MainElvis.logger.info("RESULT: " + q_result + " <end>");

		if (BaseElvis.isQueryResultOk(q_result)) {

			AccountParms[] accountParmsArray = BaseElvis.gson.fromJson(q_result, AccountParms[].class);
			accountParms = accountParmsArray[0];
			return true;
		}

		query = AccountParms.query;

		query = query + " WHERE n0_company_id = " + company + " AND"
				+ " n0_logo_id = " + logo + " AND"
				+ " (n0_store_id IS NULL OR n0_store_id = 0)";

		MainElvis.logger.info("EXECUTING query by Logo: " + query);

		SendYB.execute(999, "5", null);

		q_result = SendYB.execute(1008, query, null);

		MainElvis.logger.info("RESULT:" + q_result + "<end>");

		if (BaseElvis.isQueryResultOk(q_result)) {

			AccountParms[] accountParmsArray = BaseElvis.gson.fromJson(q_result, AccountParms[].class);
			accountParms = accountParmsArray[0];
			return true;
		}

		MainElvis.logger.severe("****** MISSING Accountability Parameters, please check Database table system.accountability_parms ******");

		return false;
	}


	/**
	 Entry point of this class. It is the main switch via which all
	 * accountability needs are addressed. Each function that requires some interaction
	 * with the customer starts from here
	 * 1- init Declaration
	 * 2- closing Declaration
	 * 3- cash Count
	 * 4- cash Loan
	 * 5- cash Pickup
	 * @param functype identifies the function called
	 */
	public void execute(String functype, Sam_2 ws) {

		// Filled only for the closing declaration, where it carries the theoretic amount and the
		// period shown in the mask; null for every other function.
		TmpData theoreticData = null;

		MainElvis.logger.finest("Main Switch on " + functype);

		//--- initDeclaration ----------------

		switch (functype) {

			// Each case only sets xact_type and the localized description; the real work is
			// dispatched after the switch.
			case "$INIT_DECL$": {
				xact_type = 1;
				funcDescription = ws.lh.getMsg(3062, 0);
			}
			break;

			case "$PAID_IN$": {
				xact_type = 12;
				funcDescription = ws.lh.getMsg(3052, 0);
			}
			break;

			case "$PAID_OUT$": {
				xact_type = 13;
				funcDescription = ws.lh.getMsg(3053, 0);
			}
			break;

			// Closing needs both an open operator period and an open store period. If either is
			// missing, a dialog is shown and the method returns before any mask or drawer action.
			case "$CASH_CLOSING_D$": {

				if ( !isOperatorPeriodOpen(ws)) {

					ws.dialogMsg(ws.lh.getMsg(50039, 0),
							ws.lh.getMsg(3107, 0),
							"notfound.png");

					return;
				}

				if ( !isStorePeriodOpen(ws)) {

					ws.dialogMsg(ws.lh.getMsg(50039, 0),
							ws.lh.getMsg(3108, 0),
							"notfound.png");

					return;
				}

				xact_type = 2;
				funcDescription = ws.lh.getMsg(3050, 0);

				// Fetches the cash theoretic total and its period for the mask; null when the
				// query returns nothing.
				theoreticData = getTheoreticAndPeriod(ws);

			}
			break;

			case "$CASH_COUNT$": {
				// Cash count intended as "Conteggio Contanti"
				xact_type = 10;
				funcDescription = ws.lh.getMsg(3046, 0);
			}
			break;

			case "$CASH_LOAN$": {
				xact_type = 3;
				funcDescription = ws.lh.getMsg(3048, 0);
			}
			break;

			case "$CASH_PICKUP$": {
				xact_type = 4;
				funcDescription = ws.lh.getMsg(3049, 0);
			}
			break;

			case "$CMD_CASH_FUND$": {
				xact_type = 14;
				funcDescription = ws.lh.getMsg(819, 0);
			}
			break;

			case "$TRANSF_TENDER$": {
				xact_type = 11;
				funcDescription = ws.lh.getMsg(3051, 0);
			}
			break;

			case "$CMD_CASH_OUT$": {
				xact_type = 30;
				funcDescription = ws.lh.getMsg(51874, 0);
			}
			break;
		}

		// Paid in and paid out go to ws.paidInOut and tender transfer to its own dialog sequence.
		// Everything else, closing included, goes through the generic input mask.
		if (xact_type == 12 || xact_type == 13) {
			paidInOut(xact_type, ws);
		}
		else if (xact_type == 11) {
			transferTender(ws);
		}
		else {
			drawInputMask(funcDescription, theoreticData, ws);
		}

		// The drawer opens only for pickup, loan, init declaration and closing, and only if
		// Lock.GetLock succeeds. The lock is released right after; a failed lock skips the drawer.
		if (xact_type == 4 ||
				xact_type == 3 ||
				xact_type == 1 ||
				xact_type == 2) {
			Drawer d = new Drawer();
			if (Lock.GetLock(ws)) {
				d.Open(false, ws);
				Lock.release(getClass().getCanonicalName(), ws);
			}
		}

		MainElvis.logger.finest("Accountability OUT ");
	}

	void paidInOut(int xact_type, Sam_2 ws) {
		// Passes the type (12 or 13) through with a null second argument.
		ws.paidInOut.execute(xact_type, null);
	}

	private void transferTender(Sam_2 ws) {
		ArrayList<Object> tendersSorg = new ArrayList<Object>();
		ArrayList<Object> tendersDest = new ArrayList<Object>();
		TenderRecord[] allSourceTenders;
		TenderRecord tenderSorg;
		TenderRecord tenderDest;
		String szResult = "";
		int sourceIndex = 0;
		int indexDest = 0;
		int language = 0;

		JsonObjectNodeBuilder parm;

		// Tender descriptions are loaded in the store's language, not the operator's.
		language = ws.lh.getStoreLangFromDb(ws.Store_id);

		// Fills T_Manager's tender list and reads it back; the array order defines the indices
		// used below.
		ws.T_Manager.getAllDefinedTenders(ws, language);
		allSourceTenders = ws.T_Manager.getTenderRecords();

		// Load all tenders for source choice
		for (int i = 0; i < allSourceTenders.length; i++) {

			MainElvis.logger.info("tender : " + allSourceTenders[i].sz_default_descr + " id: " + i);
			// Each TenderData carries its array index i as id, so the GUI choice maps back into
			// allSourceTenders.
			tendersSorg.add(
					new TenderData(
							i,
							allSourceTenders[i].sz_default_descr,
							0,
							allSourceTenders[i].sz_image,
							false
					)
			);
		}

		// Returns the chosen entry, or -1 when the user goes back.
		sourceIndex = ws.sellItem.sendListToGUI(
				tendersSorg.toArray(),
				" " + ws.lh.getMsg(51693, 0),
				ws
		);

		if (sourceIndex == -1) {

			MainElvis.logger.info("User has pressed back button");
			return;
		}

		tenderSorg = allSourceTenders[sourceIndex];
		MainElvis.logger.info("Source Tender index is: " + sourceIndex);

		// Amount prompt: a CURRENCY input of 1 to 7 characters with an empty default.
		parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(51693, 0)),
				new ParmVal("Image", "price.png"),
				new ParmVal("Label", ws.lh.getMsg(51626, 0)),
				new ParmVal("Type", "CURRENCY"),
				new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "7"),
				new ParmVal("Default", "")
		);

		ws.jsonFactory.sendJson("GUI",
				"GET_INPUT",
				parm, null, null, 0, ws
		);

		// Blocks until GENERIC_INPUT arrives, then closes the dialog whatever the answer; -1 means
		// the user closed it.
		szResult = ws.waitSync.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI",
				"GET_INPUT_CLOSE",
				null, null, null, 0, ws
		);

		MainElvis.logger.info("Input amount " + szResult + ">");

		if ("-1".equals(szResult)) {
			MainElvis.logger.info("User has closed input dialog");
			return;
		}

		// load all tenders except source so that user choice the destination
		for (int i = 0; i < allSourceTenders.length; i++) {

			// The source tender is left out of the destination list, so the two ends of the
			// transfer differ.
			if (i != sourceIndex) {
				MainElvis.logger.info("tender : " + allSourceTenders[i].sz_default_descr + " id: " + i + " aggiunto");
				tendersDest.add(
						new TenderData(
								i,
								allSourceTenders[i].sz_default_descr,
								0,
								allSourceTenders[i].sz_image,
								false
						)
				);
			} else {
				MainElvis.logger.info("Source tender : " + allSourceTenders[i].sz_default_descr + " id: " + i + " non aggiunto");
			}
		}

		indexDest = ws.sellItem.sendListToGUI(
				tendersDest.toArray(),
				" " + ws.lh.getMsg(51694, 0),
				ws
		);

		if (indexDest == -1) {
			MainElvis.logger.info("User has pressed back button on dest tender choice");
			return;
		}

		tenderDest = allSourceTenders[indexDest];

		// The summary dialog is shown before anything is logged; the amount string is parsed again
		// at each use.
		ws.dialogMsg(
				ws.lh.getMsg(51695, 0),

				ws.lh.getMsg(51875, 0) + ": " +
						ws.formatCurrency.getFormatted(Integer.parseInt(szResult)) +
						" <br> " +
						ws.lh.getMsg(51696, 0) + " " + tenderSorg.sz_default_descr +
						" <br> " +
						ws.lh.getMsg(51697, 0) + " " + tenderDest.sz_default_descr,

				"notfound.png"

		);

		// Calculate the amounts of tenders transferred
		tenderSorg.amount = -Integer.parseInt(szResult); // Tender amount is negative
		// Example: an input of 1500 gives the source -1500 and the destination +1500, so the two
		// tender lines of the transaction net to zero.
		tenderDest.amount = Integer.parseInt(szResult);  // Tender amount is positive

		// The start timestamp is set before logHeader and cleared to null once both tender lines
		// are logged.
		Date date = new Date();
		String tmp = ws.T_Manager.simpleDateformat.format(date);
		ws.T_Manager.setSzStartOfTransaction(tmp);

		// App transaction header as TRANSFER_TENDER ( Type: 11 )
		ws.T_Manager.logHeader(
				11,
				false,
				null,
				ws.T_Manager.getTransactionNumber(),
				ws
		);

		ws.T_Manager.logTender(tenderSorg, 1, ws);
		ws.T_Manager.logTender(tenderDest, 2, ws);

		ws.T_Manager.setSzStartOfTransaction(null);

		// Printed before resetAll, reading the same getTransactionNumber value that was passed to
		// logHeader.
		printTransfTenderReceipt(tenderSorg, tenderDest,
				Integer.parseInt(szResult),
				ws.T_Manager.getTransactionNumber(),
				ws
		);

		try {
			// A RemoteException here is only logged, because the transfer is already logged and
			// printed.
			ws.T_Manager.resetAll(false, false);

		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
			MainElvis.logger.severe("Error updating Xact number");
		}

	}

	/**
	 * Print transfer amount receipt
	 * tenderSorg = from tender
	 * tenderDest = to tender
	 * amount = amount transferred
	 */
	public void printTransfTenderReceipt(TenderRecord tenderSorg,
										 TenderRecord tenderDest,
										 int amount,
										 int xactNumber,
										 Sam_2 ws) {

		// Receipt sequence: clean details, startNF, the lines, the standard bottom lines, endNF,
		// then printReceipt. The two Glory receipts below follow the same order.
		Receipt receipt = new Receipt();

		receipt.cleanReceiptDetails(ws);

		receipt.startNF(ws);
		receipt.printNFSpecial(ws.lh.getMsg(51771, 0), 1, 1, ws);
		receipt.printNF(" ", ws);
		// The amount is formatted from the raw integer, the same value parsed in transferTender.
		receipt.printNF(ws.lh.getMsg(51772, 0) + " " + ws.formatCurrency.getFormatted(amount), ws);
		receipt.printNF(ws.lh.getMsg(51773, 0) + " " + tenderSorg.sz_default_descr, ws);
		receipt.printNF(ws.lh.getMsg(51774, 0) + " " + tenderDest.sz_default_descr, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("__________________________", ws);
		receipt.printNF(" ", ws);

		ws.printStandardBottomLines(receipt, ws);

		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	}

	/**
	 * Print the receipt of a manual Glory recharge
	 */
	public static void printGloryManualRecharge(TenderRecord tender,
												int xactNumber,
												Sam_2 ws) {

		Receipt receipt = new Receipt();

		receipt.cleanReceiptDetails(ws);

		// TODO add translation
		receipt.startNF(ws);
		receipt.printNFSpecial("Ricarica Manuale Glory", 1, 1, ws);
		receipt.printNF(" ", ws);
		// The amount is followed by the tender's currency symbol, so tender.currency must be set.
		receipt.printNF("Caricati: " + ws.formatCurrency.getFormatted(tender.amount) + " " + tender.currency.sz_currency_symbol, ws);
		receipt.printNF("Transazione: " + xactNumber, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("__________________________", ws);
		receipt.printNF(" ", ws);

		ws.printStandardBottomLines(receipt, ws);

		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	}

	public static void printGloryCashOut(DenominationType[] denoms,
										 int xactNumber,
										 TenderRecord tender,
										 Sam_2 ws) {

		Receipt receipt = new Receipt();
		int value = 0;
		int pieces = 0;

		receipt.cleanReceiptDetails(ws);

		// TODO add translation
		receipt.startNF(ws);
		receipt.printNFSpecial("Prelievo Glory", 1, 1, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("Prelevati:", ws);
		receipt.printNF(" ", ws);
		// print local FV
		for (int i = 0; i < denoms.length; i++) {
			// localFv and localPiece arrive as strings and are parsed for each denomination; a
			// non-numeric value throws NumberFormatException out of the method.
			value = Integer.parseInt(denoms[i].localFv);
			pieces = Integer.parseInt(denoms[i].localPiece);
			// Example: face value 500 with 3 pieces prints 3 in a 3-wide field, the formatted 500
			// in 6 and the line total 1500 in 8, each amount followed by the currency symbol.
			receipt.printNF(String.format("N.Pezzi: %3d    %6s%s    %8s%s",
					pieces,
					ws.formatCurrency.getFormatted(value),
					tender.currency.sz_currency_symbol,
					ws.formatCurrency.getFormatted((value * pieces)),
					tender.currency.sz_currency_symbol
				),
					ws
			);
		}
		// The transaction number comes after all denomination lines.
		receipt.printNF("Transazione: " + xactNumber, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("__________________________", ws);
		receipt.printNF(" ", ws);

		ws.printStandardBottomLines(receipt, ws);

		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	}


	/**
	 * calculates the expected CASH amount of the current operator in the open store period.
	 *
	 * @param ws the Sam_2 object
	 * @return a TmpData with the amount (id) and the period (descr), or null if nothing found
	 */

	private TmpData getTheoreticAndPeriod(Sam_2 ws) {
		String q_result;
		String query;
		String period;

		// This local shadows the selectedStore field and comes from the session; when set, it
		// decides which store's open period is used.
		String selectedStore = ws.getSelectedStore();

		if (selectedStore == null) {
			period = getStoreOpenPeriodNumber(ws.Store_id);
		} else {
			period = getStoreOpenPeriodNumber(Integer.parseInt(selectedStore));
		}

		// Sums CASH tender amounts of types 0, 1, 2, 3, 4, 12 and 26 and subtracts type 13, each
		// divided by 100. Only rows of this operator and store in the open store-level period
		// count; suspended, voided, void-previous and refund rows are skipped. The period join
		// always uses ws.Store_id. Example: a type 0 line of 10000 and a type 13 line of 2000 give
		// 80.00 in id, with the period text in descr.
		query = "SELECT DISTINCT SUM( CAST(( "
				+ "(case when l.n0_trans_type IN(0, 1, 2, 3, 4,12,26) then n2_amount/100  else 0 end) - "

				+ " (case when l.n0_trans_type = 13 then n2_amount/100  else 0 end) ) as decimal(12,2))) AS id, "

				+ "t.dt_period_no::character varying AS descr "
				+ "FROM rdb_log_tender t JOIN "
				+ "rdb_log l ON t.n0_xact_no = l.n0_xact_no "
				+ "AND t.dt_period_no = l.dt_period_no "
				+ "AND t.n0_unique_str_no = l.n0_unique_str_no "
				+ "AND t.n0_operator_no = l.n0_operator_no "
				+ "JOIN system.periods AS periods "
				+ "ON ( periods.sz_status = 'O'"
				+ " AND periods.dt_period = t.dt_period_no"
				+ " AND periods.n0_store_id = " + ws.Store_id
				+ " AND periods.n0_operator_no IS NULL"
				+ " AND periods.n0_terminal_id IS NULL"
				+ " ) WHERE"
				+ " t.sz_tender_type = 'CASH' AND"
				+ " t.n0_operator_no = " + ws.operator_id + " AND"
				+ " t.n0_unique_str_no = " + ws.Store_id + " AND"
				+ " t.dt_period_no = '" + period + "' "
				+ " AND l.bl_suspended = 0 "
				+ "AND l.bl_voided = 0 AND l.bl_void_prev = 0 AND l.bl_refund = 0 group by t.DT_PERIOD_NO";

		q_result = null;
		TmpData theoreticData = null;

		MainElvis.logger.info("EXECUTING: " + query);

		q_result = SendYB.execute(1008, query, ws);

		MainElvis.logger.info("RESULT: <" + q_result + ">");

		if (BaseElvis.isQueryResultOk(q_result)) {

			// Only the first row is used; grouping by period gives one row for the single period
			// filtered on.
			TmpData[] periodArray = BaseElvis.gson.fromJson(q_result, TmpData[].class);
			theoreticData = periodArray[0];
		} else {
			MainElvis.logger.info("No Theoretic data found");
		}

		return theoreticData;
	}

	/**
	 * calculate the expected CASH amount into the drawer for the current operator in the open store period.
	 *
	 * @param ws receive a Sam_2 object
	 * @return an integer with the expected drawer amount
	 */
	public int getCashInTheDrawer(Sam_2 ws) {
		String q_result = null;
		String query;
		String period;
		int cash = 0;

		String selectedStore = ws.getSelectedStore();

		// Same period choice as getTheoreticAndPeriod: the session's selected store if set, else
		// the terminal's store.
		period = selectedStore == null ?
				getStoreOpenPeriodNumber(ws.Store_id) :
				getStoreOpenPeriodNumber(Integer.parseInt(selectedStore));

		// Same sum as getTheoreticAndPeriod but without the division, so the value stays in stored
		// amount units. For example, 10000 of sales minus 2000 paid out returns 8000.
		query = "SELECT DISTINCT SUM( "
				+ "((case when l.n0_trans_type IN("
				+ "0, 1, 2, 3, 4, 12, 26) then n2_amount else 0 end) - "

				// paid out is deducted
				+ " (case when l.n0_trans_type = 13 then n2_amount else 0 end) )) "

				+ "FROM rdb_log_tender t "
				+ "JOIN rdb_log l ON t.n0_xact_no = l.n0_xact_no "
				+ "AND t.dt_period_no = l.dt_period_no "
				+ "AND t.n0_unique_str_no = l.n0_unique_str_no "
				+ "AND t.n0_operator_no = l.n0_operator_no "
				+ "JOIN system.periods AS periods "
				+ "ON (periods.sz_status = 'O' "
				+ "AND periods.dt_period = t.dt_period_no "
				+ "AND periods.n0_store_id = " + ws.Store_id
				+ " AND periods.n0_operator_no IS NULL"
				+ " AND periods.n0_terminal_id IS NULL"
				+ " ) WHERE"
				+ " t.sz_tender_type = 'CASH'"
				+ " AND t.n0_operator_no = " + ws.operator_id
				+ " AND t.n0_unique_str_no = " + ws.Store_id
				+ " AND t.dt_period_no = '" + period + "' "
				+ " AND l.bl_suspended = 0"
				+ " AND l.bl_voided = 0"
				+ " AND l.bl_void_prev = 0"
				+ " AND l.bl_refund = 0"
				+ " group by t.DT_PERIOD_NO";

		// Checked after the query is built: with no open store period, the query is never sent, an
		// alert is logged under PERIODS and 0 is returned.
		if (period == null) {
			// Not expected at all
			MainElvis.logger.warning("Missing Store Open Period for store " + ws.Store_id + " Theorethic data for drawer NOT available");
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),
					10,
					"PERIODS",
					"Missing Store Open Period for store " + ws.Store_id,
					ws.operator_id,
					"SAM",
					ws
			);

			return 0;
		}

		MainElvis.logger.info("EXECUTING: " + query);

		SendYB.execute(999, "10", null);
		q_result = SendYB.execute(1009, query, ws);

		MainElvis.logger.info("RESULT: <" + q_result + ">");

		if (BaseElvis.isQueryResultOk(q_result)) {
			try {
				// The whole result must be a plain integer; anything else is logged and yields 0.
				cash = Integer.parseInt(q_result);
			} catch (NumberFormatException nfe) {
				MainElvis.logger.severe("WRONG QUERY RESULT " + q_result);
				cash = 0;
			}
		} else {
			MainElvis.logger.info("No Theoretic data found");
			cash = 0;
		}

		return cash;
	}


	/**
	 * Checks if a store period is currently opened for a specific store
	 * @return boolean
	 */
	public boolean isStorePeriodOpen(BaseElvis ws) {
		// Passes 0, so the lookup uses ws.Store_id; the argument would only be used if the session
		// store id were itself 0.
		String period = getStoreOpenPeriodNumber(0, ws);

		if (period == null) {
			return false;
		}

		return true;
	}

	/**
	 * Back-office variant that checks the given store directly, without a session.
	 */
	public boolean isStorePeriodOpen(int store) {

		String period = getStoreOpenPeriodNumber(store);

		if (period == null) {
			return false;
		}

		return true;
	}

	/**
	 * Checks if a period is currently opened for a specific operator
	 *
	 * @return a boolean
	 */
	public boolean isOperatorPeriodOpen(BaseElvis ws) {

		// True for any count above zero; a failed query counts as 0, meaning closed.
		if (getOperatorOpenPeriodCounter(ws) > 0) {
			return true;
		}

		return false;
	}

	public int getOperatorOpenPeriodCounter(BaseElvis ws) {

		boolean trainingMode = ws.operatorLogIn.training.equalsIgnoreCase("test");
		String periodStatus = trainingMode
				? "TO" : "O";

		// The back-office store wins over the session store; an instance built for store 12 checks
		// the periods of store 12.
		String mystore = (selectedStore != null) ? selectedStore : ws.Store_id + "";

		// Counts operator-level periods (no terminal) of this operator in status O.
		String query = "SELECT count(*) FROM system.periods WHERE "
				+ "   system.periods.n0_store_id = " + mystore + " and "
				+ "   system.periods.n0_terminal_id is null and "
				+ "   system.periods.n0_operator_no = " + ws.operator_id + " and "
				+ " sz_status = 'O' GROUP BY sz_status LIMIT 1 ";


		MainElvis.logger.info("OPERATOR PERIOD IS training mode? " + trainingMode);
		MainElvis.logger.info(" EXECUTING : " + query);

		SendYB.execute(999, "5", ws);

		String q_result = SendYB.execute(1000, query, ws);
		MainElvis.logger.info("RESULT:" + q_result + "<end>");

		if (BaseElvis.isQueryResultOk(q_result)) {
			// The result is expected as name=value, and the part after the first '=' is parsed;
			// for example, count=1 gives 1. A result without '=' throws
			// ArrayIndexOutOfBoundsException.
			String[] tmp = q_result.split("=");
			return Integer.parseInt(tmp[1]);
		}

		return 0;
	}

	/**
	 * Get open store period number  or NULL
	 *
	 * @return a String containing open period or null if no open period found
	 */
	public static String getStoreOpenPeriodNumber(int store, BaseElvis ws) {
		MainElvis.logger.info("STORE PERIOD");
		// The session store id takes precedence; the store argument is used only when ws.Store_id
		// is 0.
		int store2query = ws.Store_id;
		if (store2query == 0) {
			store2query = store;
		}

		// Returns the latest store-level period (no terminal, no operator) in status O that is
		// newer than the latest closed one, or newer than a fixed floor date if none was ever
		// closed. An open period older than the last closed one is ignored.
		String query = " SELECT (MAX (dt_period))::character varying AS period, sz_status "
				+ "FROM system.periods WHERE "
				+ "system.periods.n0_store_id = " + store2query + " and "
				+ "system.periods.n0_terminal_id is null and "
				+ "system.periods.n0_operator_no is null and "
				+ "dt_period > "

				+ "COALESCE ( (select  MAX (dt_period) FROM system.periods "
				+ "WHERE "
				+ "system.periods.n0_store_id = " + store2query + " and "
				+ "system.periods.n0_terminal_id is null and "
				+ "system.periods.n0_operator_no is null and "
				+ "sz_status = 'C'"
				+ "),'2016-01-01')"

				+ " AND "
				+ "sz_status = 'O' "
				+ "GROUP BY sz_status LIMIT 1 ";

		return getOpenPeriodNumber(query, ws);
	}

	/**
	 * Same query for an explicit store with no session object; used by the back office and by the
	 * end-of-day report.
	 */
	public static String getStoreOpenPeriodNumber(int store2query) {
		MainElvis.logger.info("Check PERIOD for STORE " + store2query);

		String query = " SELECT (MAX (dt_period))::character varying AS period, sz_status "
				+ "FROM system.periods WHERE "
				+ "system.periods.n0_store_id = " + store2query + " and "
				+ "system.periods.n0_terminal_id is null and "
				+ "system.periods.n0_operator_no is null and "
				+ "dt_period > "

				+ "COALESCE ( (select  MAX (dt_period) FROM system.periods "
				+ "WHERE "
				+ "system.periods.n0_store_id = " + store2query + " and "
				+ "system.periods.n0_terminal_id is null and "
				+ "system.periods.n0_operator_no is null and "
				+ "sz_status = 'C'"
				+ "),'2016-01-01')"

				+ " AND "
				+ "sz_status = 'O' "
				+ "GROUP BY sz_status LIMIT 1 ";

		return getOpenPeriodNumber(query, null);
	}

	/**
	 * Get open period number or NULL
	 *
	 * @return a String containing open period or null if no open period found
	 */
	private static String getOpenPeriodNumber(String query, BaseElvis ws) {

		String q_result = null;

		MainElvis.logger.info("Getting Open Period. EXECUTING: " + query);

		SendYB.execute(999, "5", ws);

		q_result = SendYB.execute(1008, query, ws);

		MainElvis.logger.info("RESULT:" + q_result + "<end>");

		if (BaseElvis.isQueryResultOk(q_result)) {

			// Takes the period text of the first row; null comes back when the query yields no
			// usable result.
			Period[] periodArray = BaseElvis.gson.fromJson(q_result, Period[].class);
			return periodArray[0].period;
		}

		MainElvis.logger.info("No open period found");

		return null;
	}

	/**
	 * @return the JSON list of TmpFieldList for tenders to be counted, or null
	 */
	private String loadTndToCount(BaseElvis ws) {

		// The :<company>, :<logo> and :<store> placeholders are filled from the operator login,
		// each replaced once.
		String query = TmpFieldList.query_non_cash_tenders;
		String q_result = null;

		query = query.replaceFirst(":<company>", ws.operatorLogIn.getCompany() + "");
		query = query.replaceFirst(":<logo>", ws.operatorLogIn.getLogo() + "");
		query = query.replaceFirst(":<store>", ws.operatorLogIn.getStore() + "");

		MainElvis.logger.info("EXECUTING: " + query);

		q_result = SendYB.execute(1003, query, ws);

		MainElvis.logger.info("RESULT: " + q_result + "<end>");

		if (BaseElvis.isQueryResultOk(q_result)) {
			// Returned as raw JSON; drawInputMask parses it into extra TmpFieldList entries placed
			// after the cash fields.
			return q_result;
		}

		return null;
	}

	/**
	 * @return a String containing Cash ID
	 */
	public String getCashId(BaseElvis ws) {

		String query1 = TenderRecord.queryCashId;
		String cashId = null;

		query1 = query1.replaceFirst(":<logo>", ws.operatorLogIn.getLogo() + "");
		query1 = query1.replaceFirst(":<company>", ws.operatorLogIn.getCompany() + "");
		query1 = query1.replaceFirst(":<store>", ws.operatorLogIn.getStore() + "");

		MainElvis.logger.info("Executing: " + query1 + "<end>");

		// The raw result is the cash tender id, used to build field names of the form tender_val_
		// followed by that id.
		cashId = SendYB.execute(1002, query1, null);

		MainElvis.logger.info(" Cash ID is " + cashId);

		// Without a CASH tender, the user sees a dialog and null is returned; drawInputMask then
		// stops.
		if (!BaseElvis.isQueryResultOk(cashId)) {
			// If we don't have a tender type "CASH" we cannot proceed
			MainElvis.logger.severe("ATTENTION! tender type CASH not defined in local DB");
			ws.dialogMsg(
					ws.lh.getMsg(51708, 0),
					ws.lh.getMsg(51876, 0),
					null
			);

			return null;
		}

		return cashId;
	}


	/**
	 * if the last account operation was a cash fund, appends a read-only field with its amount
	 * @param fl the array of field to be shown
	 * @param ws the base object
	 * @return fl, or a copy of it with the cash fund field appended
	 */
	private TmpFieldList[ ] lookForCashFund(TmpFieldList[ ] fl, BaseElvis ws) {

		// Only a last operation of type 14 adds the field; type 1, no row at all, or offline mode
		// leaves fl unchanged.
		if(accountOperation != null && accountOperation.n0_trans_type == 14) {

			int e;

			// The copy is one slot longer and the original entries keep their positions. fl must
			// not be empty, because the new Id is read from its last entry.
			TmpFieldList[] newFl = new TmpFieldList[fl.length + 1];
			TmpFieldList cashFund = new TmpFieldList();

			// Called again here, so a missing CASH tender also shows its dialog from this path.
			String cashId = getCashId(ws);

			for (e = 0; e < fl.length; e++) {
					newFl[e] = fl[e];
			}

			cashFund.MntName = "cash_manager";
			// Example: if the last field has Id 8, the cash fund field gets Id 9.
			cashFund.Id = fl[fl.length-1].Id + 1;
			cashFund.Dbfieldname = "tender_val_" + cashId;
			cashFund.Label = "--Ultimo fondo cassa";
			// The sign is flipped for display: a stored n2_amount_price of -5000 shows as 5000.
			cashFund.Val =  (accountOperation.n2_amount_price * -1) + "";
			cashFund.Type = "NUMERIC";
			cashFund.Mask = "0";
			cashFund.Maxlen = 5;
			cashFund.Minlen = 1;
			cashFund.Required = 0;
			cashFund.DataListQuery = null;
			// Read-only, not required and not hidden, so it only informs the operator.
			cashFund.ReadOnly = 1;
			cashFund.LabelAfter = "10042";
			cashFund.HiddenVal = "1";
			cashFund.HiddenField = 0;
			cashFund.LinkedField = 0;

			newFl[newFl.length - 1] = cashFund;

			return newFl;
		}

		return fl;
	}


	/**
	 * Builds the input mask for the current accountability function and sends it to the GUI
	 */
	private void drawInputMask(String szTitle,
							   TmpData theoretic,
							   BaseElvis ws) {

		TmpFieldList[] fArray = null;
		InitFieldArray initFieldArray = new InitFieldArray();
		String query = TmpFieldList.query;
		String q_result = null;
		TmpFieldList[] fa1;

		TmpFieldList[] fa2 = null;
		int l1;
		int l2 = 0;
		String cashId;
		String tndToCount = null;

		JsonObjectNodeBuilder parm;
		JsonArrayNodeBuilder pArray;

		// Every mask needs the cash tender id; without it, nothing is sent to the GUI.
		cashId = getCashId(ws);
		if (cashId == null) {
			MainElvis.logger.severe("TENDER CASH NOT DEFINED!!!! Maintenance aborted!");
			return;
		}

		// Cash out (type 30) uses its own field query; every other type uses the common one.
		if(xact_type == 30) {
			query = TmpFieldList.glory_query;
		}

		// NNNN in the template becomes cash_manager, the same maintenance name later passed to
		// initFieldArray.exec.
		query = query.replaceFirst("NNNN", "cash_manager");
		MainElvis.logger.info("EXECUTING: " + query);

		q_result = SendYB.execute(1003, query, ws);

		MainElvis.logger.finest("RESULT:" + q_result + "<end>");

		// If the query fails, the method ends without sending anything. On success, the JSON is
		// rewritten so cash fields carry the real cash tender id: with cash id 7, each
		// tender_val_1 becomes tender_val_7.
		if (BaseElvis.isQueryResultOk(q_result)) {

			//MUST CORRECT CASH ID
			q_result = q_result.replaceAll("tender_val_1", "tender_val_" + cashId);

			MainElvis.logger.finest("RESULT after Cash Fix:" + q_result + "<end>");

			// Closing (2) and pickup (4) also count the non-cash tenders, which are appended after
			// the cash fields.
			if (xact_type == 2 ||
					xact_type == 4) {

				MainElvis.logger.info("Performing " + (xact_type == 2
						? "Closing Declaration..." : "Pickup..."));
				tndToCount = loadTndToCount(ws);
			}

			fa1 = BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);
			l1 = fa1.length;
			// For a ZAR store, the queried cash fields are discarded and replaced by the fixed
			// denomination list from CurrencyDenomination.getZAR.
			CurrencyInfo currencyInfo = ws.lh.getCurrencyForStore(ws.Store_id);

			if ("ZAR".equals(currencyInfo.name)) {
				fa1 = CurrencyDenomination.getZAR(cashId);
				l1 = fa1.length;
			}

			MainElvis.logger.finest("fa1 array length: " + l1);

			// Only the init declaration can show the last cash fund, and it is added after the ZAR
			// replacement so the extra field is kept.
			if (xact_type == 1) {
				// checks if should update array with cashFund

				fa1 = lookForCashFund(fa1, ws);

			}

			// Length is read again because lookForCashFund may return a longer copy.
			l1 = fa1.length;
			MainElvis.logger.finest("fa1 array length after lookForCashFund: " + l1);

			if (tndToCount != null) {

				fa2 = BaseElvis.gson.fromJson(tndToCount, TmpFieldList[].class);
				l2 = fa2.length;

				MainElvis.logger.finest("Fa2 loaded, length: " + l2);

				for (TmpFieldList fl : fa2) {
					MainElvis.logger.finest("HiddenValue value is " + fl.HiddenVal);
					// Non-cash fields with no HiddenVal get 1, the same value set on the cash fund
					// field.
					if(fl.HiddenVal == null) {
						fl.HiddenVal = "1";
					}
				}
			}

			// Cash fields come first, then non-cash fields. For example, 9 cash and 3 non-cash
			// fields give a 12-slot array with the non-cash fields starting at index 9.
			fArray = new TmpFieldList[l1 + l2];

			MainElvis.logger.finest("Moving fa1: " + l1);
			System.arraycopy(fa1, 0, fArray, 0, l1);

			if (fa2 != null) {

				MainElvis.logger.finest("Moving fa2: " + l2 + " starting at " + l1);
				System.arraycopy(fa2, 0, fArray, l1, l2);
			}

			MainElvis.logger.info("field Array lenght is: " + fArray.length);

			for (int e = 0; e < fArray.length; e++) {
				MainElvis.logger.finest("ind " + e + "] Label " + fArray[e].Label);
			}

			// initFieldArray turns the field list into GUI objects, which are then wrapped as the
			// Inputs array.
			Object[] oo = initFieldArray.exec(false, "cash_manager", fArray, ws);
			pArray = ws.jsonFactory.BuildParmsArray(oo, MainElvis.logger);

			// The callbacks tell the GUI which command to send back. Cash out and init declaration
			// have their own confirm and void commands, and closing uses CMD_CLOS_DECL_OK. Every
			// other type (loan, pickup, count, cash fund) uses CMD_CASH_COUNT_OK; both of those
			// last two branches abort with CMD_MAINT_ABORT.
			if(xact_type == 30) {
				parm = ws.jsonFactory.BuildParms(
						new ParmVal("Title", szTitle),
						new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
						new ParmVal("Callbackconfirm", "CMD_CASH_OUT_OK"),
						new ParmVal("Callbackabort", "CMD_CASH_OUT_VOIDED"),
						new ParmVal("Inputs", pArray)
				);
			}
			else if(xact_type == 1) {
				parm = ws.jsonFactory.BuildParms(
						new ParmVal("Title", szTitle),
						new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
						new ParmVal("Callbackconfirm", "CMD_INIT_DECL_OK"),
						new ParmVal("Callbackabort", "CMD_INIT_DECL_VOIDED"),
						new ParmVal("Inputs", pArray)
				);
			}
			else {

				BaseElvis.logger.info("DRAWINPUTMASK - xact_type: " + xact_type + ", theoretic: " + theoretic);

				if (xact_type == 2) {

					String callbackConfirm = "CMD_CLOS_DECL_OK";
					String callbackAbort = "CMD_MAINT_ABORT";
					String confirmLabel = ws.lh.getMsg(30, 0);
					String abortLabel = ws.lh.getMsg(28, 0);

					// With theoretic data, the closing mask also carries the period.
					if (theoretic != null) {

						String currentPeriod = null;
						String currentPeriodTotal = null;

						// descr holds the period cast to text; replacing the first T and keeping
						// 10 characters leaves the date part, so YYYY-MM-DDThh:mm gives
						// YYYY-MM-DD. A shorter string throws StringIndexOutOfBoundsException.
						currentPeriod = theoretic.descr.replaceFirst("T", " ");
						currentPeriod = currentPeriod.substring(0, 10);
						currentPeriodTotal = theoretic.id;
						parm = ws.jsonFactory.BuildParms(
								new ParmVal("Title", szTitle),
								new ParmVal("ConfirmLabel", confirmLabel),
								new ParmVal("Callbackconfirm", callbackConfirm),
								new ParmVal("AbortLabel", abortLabel),
								new ParmVal("Callbackabort", callbackAbort),
								new ParmVal("Period", currentPeriod),
								new ParmVal("Inputs", pArray)
						);
					} else {

						parm = ws.jsonFactory.BuildParms(
								new ParmVal("Title", szTitle),
								new ParmVal("ConfirmLabel", confirmLabel),
								new ParmVal("Callbackconfirm", callbackConfirm),
								new ParmVal("AbortLabel", abortLabel),
								new ParmVal("Callbackabort", callbackAbort),
								new ParmVal("Inputs", pArray)
						);
					}
				} else {

					parm = ws.jsonFactory.BuildParms(
							new ParmVal("Title", szTitle),
							new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
							new ParmVal("Callbackconfirm", "CMD_CASH_COUNT_OK"),
							new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)),
							new ParmVal("Callbackabort", "CMD_MAINT_ABORT"),
							new ParmVal("Inputs", pArray)
					);
				}
			}

			// The payload goes out as a MAINTENANCE message from ws.myName to GUI. A null build
			// result sends nothing, and a send failure is only logged.
			String s = ws.jsonFactory.Build(
					ws.myName,
					"GUI",
					"MAINTENANCE",
					" ",
					" ",
					0,
					parm
			);

			MainElvis.logger.finest("SENDING SUPER JSON" + s + "<end>");

			if (s != null) {

				try {
					ws.sendMessageJs(s);

				} catch (IOException e) {
					MainElvis.logger.logException(e);
				}
			}
		}
	}

	/**
	 * Retrieves a Tender from DB by its ID
	 *
	 * @return tender data
	 */
	public TenderRecord getTender(BaseElvis ws, String tenderId) {

		TenderRecord[] tenderRecords = null;

		String query = TenderRecord.queryTender;
		String q_result = null;

		// Accepts a bare id or a name=value string; for example, x=5 becomes 5.
		String[] tmp = tenderId.split("=");

		if (tmp.length > 1) {
			tenderId = tmp[1];
		}

		query = query.replaceFirst(":<logo>", ws.operatorLogIn.getLogo() + "");
		query = query.replaceFirst(":<company>", ws.operatorLogIn.getCompany() + "");
		query = query.replaceFirst(":<store>", ws.operatorLogIn.getStore() + "");
		// TTTT is replaced with the id after the three scope placeholders.
		query = query.replaceFirst("TTTT", tenderId + "");

		MainElvis.logger.finest("Executing: " + query);

		q_result = SendYB.execute(1003, query, ws);

		MainElvis.logger.finest("Result: " + q_result);

		// A failed result, or one shorter than 10 characters, is logged, reported with code 0014,
		// and null is returned.
		if (BaseElvis.isQueryResultOk(q_result) && q_result.length() >= 10) {

			if (!q_result.equalsIgnoreCase(" NO RECORD FOUND")) {

				tenderRecords = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
				if (tenderRecords == null) {
					// A parse that yields null is reported with code 0009 and returns null.
					ws.errorManager.exec(
							"SAM",
							"0009",
							ws
					);
					return null;
				}
			}
		} else {
			MainElvis.logger.severe("Error Executing query: " + query);
			MainElvis.logger.severe("Result is: " + q_result);
			ws.errorManager.exec("SAM", "0014", ws);
			return null;
		}

		MainElvis.logger.fine("Tender " + "n0_tender_type = " + tenderRecords[0].n0_tender_type
				+ " tender_type = " + tenderRecords[0].tender_type);

		// Only the first matching tender is returned.
		return tenderRecords[0];
	}

	/**
	 * Waits, checking every 2 seconds, until the operator period is closed, then generates and prints
	 * the Tender Balance. After a number of checks the user is asked whether to keep waiting.
	 */
	public void generateBalanceReport(Sam_2 ws) {
		int times = 0;
		boolean bWait = false;

		// Show "Wait Report Message"
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Info3", ws.lh.getMsg(51442, 0))
		);
		// The waiting dialog stays open until the period closes or the user declines to keep
		// waiting.
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

		while (true) {

			try {
				// Polls every 2 seconds; an interrupt is only logged and the loop goes on.
				Thread.sleep(2000);

			} catch (InterruptedException e) {
				MainElvis.logger.severe("Error setting timer");
			}

			// Once the operator period is closed, the report runs for the logged-in user with
			// title message 1162 and the dialog is closed.
			if (!isOperatorPeriodOpen(ws)) {

				runEodReport(1162,
						ws.operatorLogIn.theUser,
						ws.Company_id,
						ws.Logo_id,
						ws.Store_id,
						ws
				);

				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				return;
			}

			// Check if user has pressed STOP button
			if (ws.isStopped()) {
				return;
			}

			// Post-increment: checks with times 0 to 10 pass, so the 12th check, about 24 seconds
			// in, asks whether to keep waiting. Yes restarts the count; no closes the dialog and
			// returns.
			if (times++ > 10) {
				bWait = ws.AreYouSure(ws.lh.getMsg(50127, 0), ws.lh.getMsg(50128, 0));

				if (bWait) {
					times = 0;
				} else {
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

					return;
				}
			}
		}
	}

	/**
	 * static properties
	 */
	public static String repHeader;
	/**
	 * These static fields are shared by every instance and thread: configEodReport writes them,
	 * and runEodReport and saveReportOnRemoteServer read them.
	 */
	public static String repUser;
	public static String repPass;
	public static String repDomain;
	/**
	 * Reset to null at each configEodReport call; runEodReport copies the PDF to the SMB share
	 * only when it is non-null.
	 */
	public static String repServer;
	public static String repShare;
	public static String repFpath;

	/**
	 * Loads the eod report configuration from
	 * <code>elvispos/report.XX.properties</code>, where XX
	 * is the store number.
	 *
	 * @return false if the file can't be read
	 */
	public static final boolean configEodReport(int store) {

		Properties p = new Properties();
		InputStream in;
		Reader reader;

		BaseElvis.logger.info("Reading properties: elvispos/report." + store + ".properties");

		// Cleared first, so a failed load leaves no remote target from an earlier call.
		repServer = null;
		try {
			in = new FileInputStream("elvispos/report." + store + ".properties");
		} catch (FileNotFoundException e) {
			BaseElvis.logger.severe("****** ERROR Missing elvispos/report." + store + ".properties file. ******");
			return false;
		}

		try {
			// The file is read as UTF-8.
			reader = new InputStreamReader(in, "UTF-8");
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e1) {
				BaseElvis.logger.severe("****** ERROR closing elvispos/report." + store + ".properties file. ******");
			}
			BaseElvis.logger.severe("****** ERROR reading elvispos/report." + store + ".properties file. ******");
			return false;
		}

		try {
			// Each failure path closes what was opened and returns false, which makes runEodReport
			// stop.
			p.load(reader);
		} catch (IOException e) {
			try {
				in.close();
				reader.close();
			} catch (IOException e1) {
				BaseElvis.logger.severe("****** ERROR closing elvispos/report." + store + ".properties file. ******");
			}
			BaseElvis.logger.severe("****** ERROR getting properties from elvispos/report." + store + ".properties file. ******");
			return false;
		}

		try {
			in.close();
			reader.close();
		} catch (IOException e) {
			BaseElvis.logger.severe("****** ERROR closing elvispos/report." + store + ".properties file. ******");
			return false;
		}

		// Missing keys leave the field null; the password is logged only as a mask.
		Accountability.repHeader = p.getProperty("header");
		Accountability.repUser = p.getProperty("user");
		Accountability.repPass = p.getProperty("pass");
		Accountability.repDomain = p.getProperty("domain");
		Accountability.repServer = p.getProperty("server");
		Accountability.repShare = p.getProperty("share");
		Accountability.repFpath = p.getProperty("fpath");

		BaseElvis.logger.info("header = " + Accountability.repHeader);
		BaseElvis.logger.info("user   = " + Accountability.repUser);
		BaseElvis.logger.info("pass   = " + (Accountability.repPass != null ? "****" : null));
		BaseElvis.logger.info("domain = " + Accountability.repDomain);
		BaseElvis.logger.info("server = " + Accountability.repServer);
		BaseElvis.logger.info("share  = " + Accountability.repShare);
		BaseElvis.logger.info("fpath  = " + Accountability.repFpath);

		return true;
	}

	public static void runEodReport(int reportTitle, User op, int company, int logo, int store, Sam_2 ws) {

		Date date = new Date();
		FormatCurrency formatCurrency = new FormatCurrency();
		LanguageHandler lh = new LanguageHandler();

		String pdfname;
		String query = RepTenderBalance.query;
		String q_result;
		boolean forSpecificOperator = false;
		// 44 is the fallback language used when there is no session or the store language is not
		// numeric.
		int storeLanguage = 44;

		try {
			if (ws != null) {
				storeLanguage = Integer.parseInt(ws.store.n0language);
			} else {
				storeLanguage = 44;
			}
		} catch (NumberFormatException e) {
			BaseElvis.logAlert.exec(-1, 10, "EODREPORT", "Missing Store Language assume " + 44, 999, "SAM", ws);
			BaseElvis.logger.severe("Missing Store Language set default language " + 44);
			storeLanguage = 44;
		}

		lh.setStoreLanguage(storeLanguage, true);

		// The file name is a localized prefix, the user name and a yyyyMMddHHmmss timestamp,
		// ending in .pdf.
		if (op != null) {

			// Operator present -> use the operator name to build the file name
			pdfname = lh.getMsg(1178, 0) + op.user
					+ "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(date) + ".pdf";

			// The query scope follows the user level: level 2 covers the whole company, level 3
			// one logo, a store manager one store, and anyone else only their own transactions.
			int user_level = OperatorLogIn.getUserLevel(op);

			if (user_level == 2) {

				// Each placeholder becomes a SQL comparison: > 0 matches every id and =N matches
				// one, so store 5 turns :<store> into =5.
				query = query.replaceFirst(":<store>", "> 0");
				query = query.replaceFirst(":<operator>", "> 0");
				query = query.replaceFirst(":<logo>", "> 0");
				query = query.replaceFirst(":<company>", "=" + company);

			} else if (user_level == 3) {

				query = query.replaceFirst(":<store>", "> 0");
				query = query.replaceFirst(":<operator>", "> 0");
				query = query.replaceFirst(":<logo>", "=" + logo);
				query = query.replaceFirst(":<company>", "=" + company);

			} else if (op.storeMan) {

				query = query.replaceFirst(":<operator>", "> 0");
				query = query.replaceFirst(":<store>", "=" + store);
				query = query.replaceFirst(":<logo>", "=" + logo);
				query = query.replaceFirst(":<company>", "=" + company);

			} else {
			/*
			* From this point op.storeMan = false and we fall into
			* non-storeman operator or cashier
			*/
				forSpecificOperator = true;

				// The forSpecificOperator flag set above also limits the sales-by-hour section to
				// this operator.
				query = query.replaceFirst(":<operator>", "= " + op.opid);
				query = query.replaceFirst(":<store>", "=" + store);
				query = query.replaceFirst(":<logo>", "=" + logo);
				query = query.replaceFirst(":<company>", "=" + company);
			}
		} else {

			// operator is null (e.g. store close report)
			// -> generate the file name
			pdfname = "storeclosereport_" + new SimpleDateFormat("yyyyMMddHHmmss").format(date)
					+ ".pdf";

			// Without an operator, the report spans every operator of the store.
			query = query.replaceFirst(":<operator>", "> 0");
			query = query.replaceFirst(":<store>", "=" + store);
			query = query.replaceFirst(":<logo>", "=" + logo);
			query = query.replaceFirst(":<company>", "=" + company);
		}

		// Per-tender running totals, reset at each tender change; the sum_ variables add up all
		// tenders for the total line.
		int sales = 0;
		int initDecl = 0;
		int loan = 0;
		int pickup = 0;
		int closingDecl = 0;
		int sum_sales = 0;
		int sum_initDecl = 0;
		int sum_loan = 0;
		int sum_pickup = 0;
		int sum_closingDecl = 0;

		BaseElvis.logger.info("##### EOD REPORT START #########");

		// Properties are loaded for the store on every run; without the file, no report is made.
		boolean performEODReport = Accountability.configEodReport(store);

		if (!performEODReport) {
			return;
		}

		// get the open period number
		String period = Accountability.getStoreOpenPeriodNumber(store);

		// Only the currently open store period is reported; with none, the method ends quietly.
		if (period == null) {
			BaseElvis.logger.info("##### NO OPEN PERIOD #########");
			return;
		}

		period.replaceFirst("T", " ");
		// The period is quoted into :<period> as an equality test.
		query = query.replaceFirst(":<period>", "= '" + period + "'");

		BaseElvis.logger.info("Executing:" + query);

		q_result = SendYB.execute(1008, query, null);

		BaseElvis.logger.info("RESULT:" + q_result);

		if (!BaseElvis.isQueryResultOk(q_result)) {

			MainElvis.logger.warning("There are NO data to be printed");
			return;
		}

		// Rows must arrive grouped by tender: the loop prints a line each time n0_tender_no
		// changes, so rows of one tender that are not adjacent would print as separate lines.
		RepTenderBalance[] repTenderBalance = BaseElvis.gson.fromJson(q_result, RepTenderBalance[].class);

		try {

			// Builds the pdf report
			// TODO ADD translation for header1 if needed
			String header1 = lh.getMsg(reportTitle, 0) + " " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);

			String header2;

			if (op != null) {
				header2 = lh.getMsg(1164, 0) + " " + op.name + " " + op.fname + " (" + op.user + ")";
			} else {
				header2 = lh.getMsg(51443, 0);
			}

			String qry = "SELECT sz_description FROM system.store WHERE n0_store_id=" + store;

			// The store description is fetched only for header3.
			String storename = SendYB.execute(1002, qry, null);

			String header3 = lh.getMsg(50295, 0)
					+ store + " (" + storename + ") - " + lh.getMsg(51444, 0) + " " + period;

			ElvisPdf report = new ElvisPdf(4);

			report.setHeader(1, repHeader);

			report.start();

			report.print(" ");
			report.ln();

			// The logo path differs when running in Docker.
			if (BaseElvis.isDocker()) {
				report.printimage("elvispos/invoicelogo.png", 180, 60);
			} else {
				report.printimage("invoicelogo.png", 180, 60);
			}

			report.ln();
			report.print(" ", 0, 3, 16, true, 0, 0, 0);
			report.ln();
			report.print(header1, 0, 3, 16, true, 0, 0, 0);
			report.ln();
			report.print(header2, 0, 3, 12, true, 0, 0, 0);
			report.ln();
			report.print(header3, 0, 3, 12, true, 0, 0, 0);
			report.ln();
			report.print(" ");
			report.ln();

			report.setFont(3);

			// Prints out table - first line
			report.setDefaultFontSize(10);
			// The header and every tender line share the same widths: 78 for the description and
			// 57 for each of seven amount columns.
			report.printLeftInArea(lh.getMsg(1165, 0), 78);
			report.printRightInArea(lh.getMsg(1166, 0), 57);
			report.printRightInArea(lh.getMsg(1167, 0), 57);
			report.printRightInArea(lh.getMsg(1168, 0), 57);
			report.printRightInArea(lh.getMsg(1169, 0), 57);
			report.printRightInArea(lh.getMsg(1170, 0), 57);
			report.printRightInArea(lh.getMsg(1171, 0), 57);
			report.printRightInArea(lh.getMsg(1172, 0), 57);

			report.ln();

			// Seeded with the first row's tender, so the first row never triggers a flush.
			int prev_tnd = repTenderBalance[0].n0_tender_no;

			BaseElvis.logger.info("repTenderBalance len " + repTenderBalance.length);

			// Prints out table: a line is printed each time the tender changes
			int i = 0;
			for (i = 0; i < repTenderBalance.length; i++) {

				BaseElvis.logger.info("i.n0_tender_no =  " + repTenderBalance[i].n0_tender_no + "Prev is " + prev_tnd);

				if (repTenderBalance[i].n0_tender_no != prev_tnd) {

					// Example: init 10000, loan 5000, pickup 3000 and sales 20000 give theoric
					// 32000. A closing declaration of 31500 then prints a difference of -500, that
					// is, closing minus theoric.
					int theoric = sales + initDecl + loan - pickup;

					BaseElvis.logger.info("i.sz_descr =  " + repTenderBalance[i - 1].descr);

					report.printLeftInArea(repTenderBalance[i - 1].descr, 78);
					report.printRightInArea(formatCurrency.getFormatted(initDecl), 57);
					report.printRightInArea(formatCurrency.getFormatted(loan), 57);
					report.printRightInArea(formatCurrency.getFormatted(pickup), 57);
					report.printRightInArea(formatCurrency.getFormatted(sales), 57);
					report.printRightInArea(formatCurrency.getFormatted(theoric), 57);
					report.printRightInArea(formatCurrency.getFormatted(closingDecl), 57);
					report.printRightInArea(formatCurrency.getFormatted(((theoric - closingDecl) * -1)), 57);
					report.ln();

					sum_sales += sales;
					sum_initDecl += initDecl;
					sum_loan += loan;
					sum_pickup += pickup;
					sum_closingDecl += closingDecl;

					closingDecl = 0;
					pickup = 0;
					loan = 0;
					initDecl = 0;
					sales = 0;
					// Totals are reset and the new tender becomes current before this row's amount
					// is added below.
					prev_tnd = repTenderBalance[i].n0_tender_no;
				}

				// Amounts are added as absolute values, so stored signs do not matter; row types
				// other than 0 to 4 are ignored.
				switch (repTenderBalance[i].xact_type) {
					case 0:
						sales += Math.abs(repTenderBalance[i].n0_amount);
						break;
					case 1:
						initDecl += Math.abs(repTenderBalance[i].n0_amount);
						break;
					case 2:
						closingDecl += Math.abs(repTenderBalance[i].n0_amount);
						break;
					case 3:
						loan += Math.abs(repTenderBalance[i].n0_amount);
						break;
					case 4:
						pickup += Math.abs(repTenderBalance[i].n0_amount);
						break;
				}
			}

			// Print last tender
			int theoric = sales + initDecl + loan - pickup;

			// After the loop, i equals the row count, so i-1 is the last row; its tender has not
			// been flushed yet and is printed here.
			BaseElvis.logger.info("i.sz_descr =  " + repTenderBalance[i - 1].descr);

			report.printLeftInArea(repTenderBalance[i - 1].descr, 78);
			report.printRightInArea(formatCurrency.getFormatted(initDecl), 57);
			report.printRightInArea(formatCurrency.getFormatted(loan), 57);
			report.printRightInArea(formatCurrency.getFormatted(pickup), 57);
			report.printRightInArea(formatCurrency.getFormatted(sales), 57);
			report.printRightInArea(formatCurrency.getFormatted(theoric), 57);
			report.printRightInArea(formatCurrency.getFormatted(closingDecl), 57);
			report.printRightInArea(formatCurrency.getFormatted(((theoric - closingDecl) * -1)), 57);

			sum_sales += sales;
			sum_initDecl += initDecl;
			sum_loan += loan;
			sum_pickup += pickup;
			sum_closingDecl += closingDecl;

			report.ln();
			report.ln();

			// Sum total tenders
			report.setFont(3);

			report.printLeftInArea(lh.getMsg(1173, 0), 78);

			// Grand totals use the same formula as each tender line.
			int sum_theoric = sum_sales + sum_initDecl + sum_loan - sum_pickup;

			report.printRightInArea(formatCurrency.getFormatted(sum_initDecl), 57);
			report.printRightInArea(formatCurrency.getFormatted(sum_loan), 57);
			report.printRightInArea(formatCurrency.getFormatted(sum_pickup), 57);
			report.printRightInArea(formatCurrency.getFormatted(sum_sales), 57);
			report.printRightInArea(formatCurrency.getFormatted(sum_theoric), 57);
			report.printRightInArea(formatCurrency.getFormatted(sum_closingDecl), 57);
			report.printRightInArea(formatCurrency.getFormatted(((sum_theoric - sum_closingDecl) * -1)), 57);
			report.ln();
			report.print(" ");
			report.ln();
			report.print(" ");
			report.ln();
			report.setFont(3);
			// Second table: sales by hour, with a 77-wide label and three 80-wide columns.
			report.printLeftInArea(lh.getMsg(1174, 0), 77);
			report.printRightInArea(lh.getMsg(1169, 0), 80);
			report.printRightInArea(lh.getMsg(1176, 0), 80);
			report.printRightInArea(lh.getMsg(1177, 0), 80);
			report.ln();

			ReportManager rm = new ReportManager();
			GenericReport[ ] rg = null;

			// Per-operator reports list only that operator's hourly sales; otherwise the whole
			// store is listed.
			if (forSpecificOperator) {
				rg = rm.salesByHour(Integer.parseInt(op.opid), store, true, null, period, null);
			} else {
				rg = rm.salesByHour(true, null, period, null, store);
			}

			int sum_data1 = 0;
			int sum_data2 = 0;
			int sum_data3 = 0;

			if (rg != null) {
				int data1, data2, data3;

				for (GenericReport rep : rg) {

					// data1 is an amount that may contain dots, which are removed before parsing;
					// 1.250 becomes 1250 and is then formatted. data2 and data3 are printed as
					// given and summed as integers.
					rep.data1 = rep.data1.replace(".", "");

					data1 = Integer.parseInt(rep.data1);
					data2 = Integer.parseInt(rep.data2);
					data3 = Integer.parseInt(rep.data3);

					report.printLeftInArea(rep.labelx, 77);
					report.printRightInArea(formatCurrency.getFormatted(data1), 80);
					report.printRightInArea(rep.data2, 80);
					report.printRightInArea(rep.data3, 80);

					sum_data1 += data1;
					sum_data2 += data2;
					sum_data3 += data3;

					report.ln();
				}
			}

			report.ln();
			report.setFont(3);
			report.printLeftInArea(lh.getMsg(1173, 0), 77);
			report.printRightInArea(formatCurrency.getFormatted(sum_data1), 80);
			report.printRightInArea(sum_data2 + "", 80);
			report.printRightInArea(sum_data3 + "", 80);
			report.print(" ");
			report.ln();
			report.print(" ");
			report.ln();

			// Save the pdf
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
			String subDir = sdf.format(new Date());
			String savedFileName = "";

			// The local save comes first, and its path is the source of the remote copy.
			savedFileName = Accountability.saveReportLocally(report, pdfname, subDir, store);

			if (repServer != null) {

				// Try to send the pdf to the remote server
				Accountability.saveReportOnRemoteServer(pdfname, subDir, savedFileName);
			}
		} catch (PdfException e) {
			// A PDF error skips saving; only the end marker is logged after it.
			BaseElvis.logger.logException(e);
		}

		BaseElvis.logger.info("##### EOD REPORT END #########");
	}

	private static String saveReportLocally(ElvisPdf rep, String pdfName, String dateSubDir, int store) {
		// Report is saved in eod_report/<store>/<yyyy_MM_dd>/pdfName, relative to the working directory
		String szReportDir = "eod_report";
		String szStoreDir = szReportDir + "/" + store;
		String pathDtSubDir = szStoreDir + "/" + dateSubDir;

		File fSubDir = new File(pathDtSubDir);
		File fReportDir = new File(szReportDir);
		File fStoreDir = new File(szStoreDir);

		// Create eod_report directory if it does not exist
		if (!fReportDir.isDirectory()) {
			// Each level is created separately with mkdir, parent first, because mkdir does not
			// create missing parents.
			fReportDir.mkdir();
		}

		// Create store directory if it does not exist
		if (!fStoreDir.isDirectory()) {
			fStoreDir.mkdir();
		}

		// Create date directory if it does not exist
		if (!fSubDir.isDirectory()) {
			fSubDir.mkdir();
		}

		String localFile = pathDtSubDir + "/" + pdfName;

		try {
			// Returns null if saving fails; otherwise returns the relative path
			// eod_report/<store>/<yyyy_MM_dd>/<name>.
			rep.save(localFile, 0);
		} catch (PdfException e) {
			BaseElvis.logger.severe("Error saving " + localFile + " errMsg: " + e.getMessage());
			return null;
		}

		BaseElvis.logger.info("Report " + localFile + " correctly saved!");

		return localFile;
	}

	@SuppressWarnings("resource")
	private static void saveReportOnRemoteServer(String pdfname,
												 String subDir,
												 String localFileName) {

		// Creates the NtlmPasswordAuthentication
		String userpass = Accountability.repDomain + Accountability.repUser + ":" + Accountability.repPass;
		// Domain and user are joined with no separator added, followed by a colon and the
		// password.
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(userpass);

		BaseElvis.logger.info("NtlmPasswordAuthentication - end ");

		// Prepares the path of the remote dir and creates it if it does not exist
		String dirPath = "smb://" + Accountability.repServer + "/" + Accountability.repShare + Accountability.repFpath + subDir;

		// Gets or creates the sDir variable
		SmbFile sDir;
		try {
			BaseElvis.logger.info("new SmbFile for dir - start: " + dirPath);
			// Only the final date folder is created, so share and fpath must already exist; any
			// failure is logged and the copy is skipped.
			sDir = new SmbFile(dirPath, auth);
			BaseElvis.logger.info("new SmbFile - end ");

			// check if folder already exists and if don't create it
			if (!sDir.isDirectory()) {
				sDir.mkdir();
			}

		} catch (MalformedURLException | SmbException e) {
			BaseElvis.logger.logException(e);
			return;
		}

		// Saves the remote file
		// We need to reach the output stream and copy the local file in to

		String pdfPath = dirPath + "/" + pdfname;
		// Gets or creates the sPdf variable
		SmbFile sPdf;
		try {
			BaseElvis.logger.info("new SmbFile for file - start: " + pdfPath);
			sPdf = new SmbFile(pdfPath, auth);
			BaseElvis.logger.info("new SmbFile - end ");
		} catch (MalformedURLException e) {
			BaseElvis.logger.logException(e);
			return;
		}

		Path source = Paths.get(localFileName);

		BaseElvis.logger.info("new SmbFile - end ");

		// Streams the local PDF into the remote file; try-with-resources closes the stream.
		try (OutputStream out = sPdf.getOutputStream()) {
			Files.copy(source, out);
		} catch (IOException e) {
			BaseElvis.logger.logException(e);
			return;
		}
	}


	/**
	 * Retrieves from DB the last operation between INIT DECLARATION and
	 * CASH FUND operations. The operation is searched matching the given operator.
	 *
	 * @return an object of type LastAccountOperation containing the latest transaction
	 */
	private LastAccountOperation getLastBetweenInitDeclAndCashFund(BaseElvis ws) {

		// Picks this operator's newest row of type 14 or 1 across all periods, ordered by
		// timestamp descending and limited to one.
		String szQuery = "SELECT (MAX(dt_time_stamp_st))::character varying, n0_trans_type, n2_amount_price "
				+ " FROM rdb_log "
				+ "WHERE n0_operator_no = " + ws.operator_id + " AND"
				+ " n0_trans_type IN (" + 14 + ", "
				+ 1 + ")"
				+ " GROUP BY dt_time_stamp_st, n0_trans_type, n2_amount_price "
				+ " ORDER BY dt_time_stamp_st DESC"
				+ " LIMIT 1";

		SendYB.execute(999, "5", ws);
		String q_result = SendYB.execute(1008, szQuery, ws);

		MainElvis.logger.info("RESULT:" + q_result + "<end>");

		if (BaseElvis.isQueryResultOk(q_result)) {

			LastAccountOperation[] lao = BaseElvis.gson.fromJson(q_result, LastAccountOperation[].class);
			// n0_trans_type tells which kind it was; lookForCashFund acts only on 14.
			return lao[0];
		}

		return null;
	}

	/**
	 * Return the list of all payment type reported its amount value
	 *
	 * @return an object of type TheoreticAmounts[] containing Amounts divided by tender
	 */

	TheoreticAmounts[] getTheoretical(String period, Sam_2 ws) {

		String q_result;
		// Inner query: for each transaction type, period and tender, it sums tender amounts for
		// types 0, 1, 2, 3, 4, 12 and 26 and negates type 13. Null suspended or voided flags count
		// as not set, and the terminal number is part of the join.
		String szQuery = " SELECT "
				+ " header.dt_period_no::character varying,"
				+ " rdb_log_tender.sz_description,"
				+ " rdb_log_tender.n0_tender_no,"
				+ " rdb_log_tender.sz_tender_type,"
				+ " case when header.n0_trans_type = 0 then sum(rdb_log_tender.n2_amount) else 0 end +"
				+ " case when header.n0_trans_type = 1 then sum(rdb_log_tender.n2_amount) else 0 end +"
				+ " case when header.n0_trans_type = 3 then sum(rdb_log_tender.n2_amount) else 0 end +"
				+ " case when header.n0_trans_type = 4 then sum(rdb_log_tender.n2_amount) else 0 end +"
				+ " case when header.n0_trans_type = 2 then sum(rdb_log_tender.n2_amount) else 0 end + "
				+ " case when header.n0_trans_type = 26 then sum(rdb_log_tender.n2_amount) else 0 end + "
				+ " case when header.n0_trans_type = 12 then sum(rdb_log_tender.n2_amount) else 0 end +"
				+ " case when header.n0_trans_type = 13 then sum(rdb_log_tender.n2_amount)*-1 else 0 end as n0_teorico"
				+ " from rdb_log as header"
				+ " join rdb_log_tender on (header.n0_xact_no = rdb_log_tender.n0_xact_no and"
				+ " header.n0_operator_no = rdb_log_tender.n0_operator_no and header.dt_period_no = rdb_log_tender.dt_period_no and"
				+ " header.n0_terminal_no = rdb_log_tender.n0_terminal_no ) where"
				+ " (header.bl_suspended = 0 or header.bl_suspended is null) and"
				+ " (header.bl_voided = 0 or header.bl_voided is null) and"
				+ " header.n0_unique_str_no = " + ws.Store_id + " and header.n0_operator_no = " + ws.operator_id + " and header.dt_period_no = '" + period + "'"
				+ " group by header.n0_trans_type, header.dt_period_no, rdb_log_tender.sz_description, "
				+ " rdb_log_tender.n0_tender_no, rdb_log_tender.sz_tender_type "
				+ " order by header.dt_period_no";

		// The outer query adds up the per-type sums of each tender; for example, 20000 of sales
		// and 1500 paid out on CASH give n0_teorico 18500.
		String szQueryMain = "select sz_description, n0_tender_no, sz_tender_type, sum(n0_teorico) as n0_teorico from (" + szQuery + ") "
				+ " as pippo group by sz_description, n0_tender_no, sz_tender_type";

		MainElvis.logger.info("Executing Teorico:" + szQueryMain + "<end>");

		q_result = SendYB.execute(1008, szQueryMain, ws);

		MainElvis.logger.info("RESULT:" + q_result + "<end>");

		// Returns one entry per tender, or null when nothing matches.
		if (BaseElvis.isQueryResultOk(q_result)) {

			TheoreticAmounts[] t = BaseElvis.gson.fromJson(q_result, TheoreticAmounts[].class);
			return t;
		}

		return null;
	}
}
