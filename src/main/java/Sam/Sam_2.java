/*
 * Receives each JSON message from a till GUI in execHtmlCommand, which hands JHIM device answers
 * to parse for reflective dispatch, records other messages for script and PLD replay, and switches
 * on the command; unmatched commands fall to runFunction, which refuses them until
 * completeLoginOperation has built the TransactionManager, checks whether they are allowed during
 * a transaction and authorized for the operator's group, and then dispatches the $-wrapped
 * function name. run drives the messageSpooler until the session stops, then releases the lock,
 * schedule handler, kiosk entry and PIM link. completeLoginOperation is the step after a
 * successful LOGIN that loads device options, store, barcodes and language and creates the
 * per-login helpers; loggedIn gates sign-off and lock release. The many fields hold per-session
 * state shared with helper objects that are given this session.
 */
package Sam;

import argo.jdom.JdomParser;
import argo.jdom.JsonRootNode;
import com.google.gson.JsonObject;

import zenvifen.BarcodeManager;
import zenvifen.BaseElvis;
import zenvifen.CompaniesMnt;
import zenvifen.Customer;
import zenvifen.DbAccessByNick;
import zenvifen.DevicesMnt;
import zenvifen.FormatCurrency;
import zenvifen.FunctionGroupMnt;
import zenvifen.GetRandomToken;
import zenvifen.InitMenuList;
import zenvifen.IsNumeric;
import zenvifen.LoginData;
import zenvifen.LogosMnt;
import zenvifen.NewPassword;
import zenvifen.OperatorMnt;
import zenvifen.Pause;
import zenvifen.ResetAll;
import zenvifen.SanityCheck;
import zenvifen.SendYB;
import zenvifen.SetSamGuiLanguage;
import zenvifen.Store;
import zenvifen.StoreDataMnt;
import zenvifen.StoreGroupMnt;
import zenvifen.eurecart.models.EureCartItem;
import zenvifen.eurecart.models.EureCartOrder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import Iorb.Defines;
import Obtevan.Rdb_log_authorization;
import Sam.dialogs.DialogManager;
import Sam.gui.GUIHandler;
import Sam.gui.ScheduleHandler;
import Sam.sessionlog.SessionLogManager;
import Sam.trainer.Trainer;
import dashboard.Dashboard;
import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;
import jwebsocket.WsServer;
import peldeTra.BuongustoItem;
import peldeTra.DeviceOptions;
import peldeTra.PaidInOut;
import peldeTra.PrintReceiptHeader;
import peldeTra.PrintReceiptLayout;

/** SAM's per-connection session: one thread for each till GUI connected to WsServer. */
public class Sam_2 extends BaseElvis {
	/**
	 * Null until completeLoginOperation builds it; runFunction and performSellItem return early
	 * while it is null, and LOGOFF touches it only once loggedIn is set.
	 */
	public TransactionManager T_Manager;
	public DeviceOptions deviceOptions;
	public PimManager pim;
	/**
	 * Registered as the wait-sync callback in the constructor, before any message is handled.
	 */
	public WaitSync waitSync = new WaitSync(this);
	public FormatCurrency formatCurrency = new FormatCurrency();
	public Customer[] custArray;
	public GUIHandler guiHandler = new GUIHandler(this);
	public UPBRequest UPBr;
	public Customer currentCustomer;
	public SearchDialog sd = new SearchDialog();
	public SellItem sellItem = new SellItem(this);
	public Supervisor supervisor = new Supervisor(this);
	public ReceiptDetails receiptDetails = new ReceiptDetails();
	public EANManager eanManager = new EANManager();
	public Store store;
	public RestaurantGuiHandler rgh = new RestaurantGuiHandler(this);
	public MessageSpooler messageSpooler = new MessageSpooler(this);
	public HotPriceUpdate hotPriceUpdate = new HotPriceUpdate();
	public NoSaleFuncManager nsf;
	public CustomerLookup customerLookup = new CustomerLookup(this);
	public Accountability accountability;
	public BarcodeManager barManager = new BarcodeManager();
	public VatExempt vex = new VatExempt(this);
	public AskDepartment askDept = new AskDepartment(this);
	public int endTransResult;
	public ReturnXact returnXact = new ReturnXact();
	/**
	 * Six customer fields that Invoice_Creditnote passes as they are to InvoiceSelf.
	 */
	public String[] invoice_cust = new String[6];
	public UPBServices upbService = new UPBServices(this);
	public DialogManager dialogManager = new DialogManager(this);
	public String itemInd;
	public WeightManager weightManager = new WeightManager(this);
	public SuspendResume suspendResume = new SuspendResume(this);
	public String cashMobileNik;
	public String lastCode;
	public PrintReceiptLayout printReceiptLayout;
	public BdvHandling bdvHandling = new BdvHandling();
	public Display2x20 display2x20 = new Display2x20();
	public SessionLogManager sessionLogManager = new SessionLogManager(this);
	public ReturnItem returnItem = new ReturnItem();
	public Map<Integer,KitchenPrinter> kprTable = new ConcurrentHashMap<>();
	/**
	 * Static, so one value is shared by every session in the process rather than held per till.
	 */
	public static boolean samPaymentInProgress;
	public CompaniesMnt companiesMnt = new CompaniesMnt();
	public LogosMnt logosMnt = new LogosMnt();
	public StoreDataMnt storesMnt = new StoreDataMnt();
	public DetailXact detailXact = new DetailXact();
	public ItemMnt itemMnt = new ItemMnt();
	/**
	 * With invoice_pos and invoice_xact this identifies the transaction that Invoice_Creditnote
	 * invoices: its date, till and number go into rdb_log_invoice and to InvoiceSelf.
	 */
	public String invoice_date;
	public int invoice_pos;
	public int invoice_xact;
	public DevicesMnt devicesMnt = new DevicesMnt();
	public OperatorMnt operatorMnt = new OperatorMnt();
	public Payback payback = new Payback();
	public TenderConstraintsMnt tenderConstraints = new TenderConstraintsMnt();
	/**
	 * Key of this session in SamMain.kioskMap; run removes that entry when the session ends, and
	 * only when this is set.
	 */
	public String kioskid;
	public FunctionGroupMnt functionGroupMnt = new FunctionGroupMnt();
	public IsNumeric isNumeric = new IsNumeric();
	public Boolean LOCKED = false;
	public ScheduleHandler scheduleHandler;
	public String ecommerceOrder;
	public List<Rdb_log_authorization> obteVanAuthArray = new ArrayList<>();
	public PaidInOut paidInOut = new PaidInOut(this);
	public StoreGroupMnt storeGroupMnt = new StoreGroupMnt();
	public CheckOperatorAuth checkOperatorAuth = new CheckOperatorAuth();
	public MarketingInfo mktInfo = new MarketingInfo(this);
	public ScaleConfiguration sc = new ScaleConfiguration(this);
	public PrintReceiptHeader printReceiptHeader;
	public AccountParmMnt accountParmMnt = new AccountParmMnt();
	public DataMaintenance dataMaintenance = new DataMaintenance();
	public LoadDeviceOptions load_device_options;
	public SalesBridge salesbridge = new SalesBridge(this);
	public String lastCodeNotFound;
	public String lastId;
	public String qtyMode = "DEFAULT";
	/**
	 * PRINT_INVOICE clears it before building the invoice.
	 */
	public boolean invoicing;
	public int notFoundStreakCount;
	public Object picking_date;
	public AskVelocityCode askVelocityCode = new AskVelocityCode(this);
	public Trainer trainer;
	public boolean isEcommerce;
	public Object lastDescr;
	public GloryCashManagmentExtraSales gCMEs = new GloryCashManagmentExtraSales(this);
	public PosJournal posJournal = new PosJournal(this);
	public boolean stopReadingAsync;
	public long lastMessageReceived;
	/**
	 * Static like samPaymentInProgress: one operator id for all sessions.
	 */
	public static int opidPaymentInProgress;
	public GetRandomToken getToken = new GetRandomToken();

	/**
	 * Takes every GENERIC_INPUT whose callback is neither CMD_QUARETIA_CLOSE nor
	 * CMD_REFRESH_CLOSE_PERIOD.
	 */
	GenericInputHandling genericInputHandling = new GenericInputHandling();
	private ClosePeriodMonitor closePeriodMonitor; // keeps a confirmed start for the refresh that performs it
	private SanityCheck sanityCheck; // keeps the checks of the list for its drill-down

	private boolean rTConfigured;
	/**
	 * Starts true, so getNoJhim reports no JHIM until setNoJhim(false) is called.
	 */
	private boolean noJhim = true;
	private boolean fiscalPrinter;
	/**
	 * Returned by getSzFiscalSerialNumber as "nn" until setFiscalSerialNumber replaces it.
	 */
	private String szFiscalSerialNumber = "nn";
	private int amtToDeposit;
	private int fiscalClosureNumber;
	private int cashInTheDrawer;
	private boolean awaitingAgeVerify;
	private int obteVanTable;
	/**
	 * Set to PRICE or DISCOUNT by runFunction just before the matching input dialog opens and read
	 * back through getReasonType; it keeps the last value after the dialog ends.
	 */
	private String reasonType;
	private boolean ageVerified;
	private CustAccount currentCustAccount;
	private boolean searchItemInProgress;
	/**
	 * Count per denomination; the TreeMap makes getCashCnt iterate in ascending denomination, and
	 * a second setCashCnt for the same denomination replaces its count rather than adding to it.
	 */
	private Map<Integer,Integer> cashCnt = new TreeMap<>();
	private boolean askContinueWithNoJhim = true;
	/**
	 * Set only in completeLoginOperation, right after the TransactionManager exists; it gates the
	 * sign-off and PLD clean-up of LOGOFF and the lock release at the end of run.
	 */
	private boolean loggedIn;
	private static final JdomParser JDOM_PARSER = new JdomParser();

	public Sam_2(JettyWebSocket s) {
		// Registers the session under the name SAM with SAM's logger and this socket.
		super("SAM", SamMain.logger, s);
		setWaitSyncCallBack(waitSync);
		try {
			// A RemoteException here is only logged and leaves nsf null for the whole session,
			// which the report commands and no-sale functions call into.
			nsf = new NoSaleFuncManager(this);
		} catch (RemoteException e) {
			logger.logException(e);
		}
	}

	@Override
	public void run() {
		try {
			// The PIM link is made on the session thread, so a failure there is caught below and
			// the clean-up still runs.
			pim = new PimManager(this, "Sam");
			// Runs until isStopped reports true; LOGOFF ends with _stop.
			while (!isStopped())
				messageSpooler.execute();
		} catch (Throwable t) {
			// Catching Throwable, Errors included, lets the clean-up below run even when the loop
			// dies.
			logger.severe("***** SAM thread is dead *****");
			logger.logThrowable(t);
		}
		// The lock is released only when completeLoginOperation got as far as setting loggedIn.
		if (loggedIn)
			Lock.release("Sam_2.run", this);
		if (scheduleHandler != null)
			scheduleHandler._stop();
		if (kioskid != null)
			SamMain.kioskMap.remove(kioskid);
		// pim is null if PimManager threw, and its connection may be absent; either way close is
		// skipped.
		if (pim != null && pim.wsc != null)
			pim.close();
	}

	/** Device answers (Source JHIM): Sam.<Object>.<Method>(JsonRootNode, Sam_2), as JhimRunner.parse does for JHIM. */
	public void parse(String jsonText) {
		try {
			JsonRootNode json = JDOM_PARSER.parse(jsonText);
			// Object names a class of package Sam and Method one of its methods, looked up with
			// the signature (JsonRootNode, Sam_2) and invoked with a null target, so it must be
			// public and static; e.g. Object "X" and Method "y" call Sam.X.y(json, this).
			Method m = Class.forName("Sam." + json.getStringValue("Object")).getMethod(json.getStringValue("Method"), JsonRootNode.class, Sam_2.class);
			m.invoke(null, json, this);
		} catch (InvocationTargetException e) {
			// An exception thrown inside the handler arrives wrapped, so its cause is logged
			// separately.
			logger.logException(e);
			logger.logThrowable(e.getTargetException());
		} catch (Exception e) {
			// An unknown class or method, or text that does not parse, is logged and the message
			// dropped.
			logger.logException(e);
		}
	}

	public void execHtmlCommand(String msg) throws RemoteException {
		// Anything that is not JSON is ignored without a log line.
		if (!jsonFactory.isJsonString(msg))
			return;
		// Device answers bypass script recording and the command switch.
		if ("JHIM".equalsIgnoreCase(jsonFactory.getSource())) {
			parse(msg);
			return;
		}
		if (script.isRecording())
			script.record(msg);
		String cmd = jsonFactory.getCommand();
		// A message goes into the PLD file only while no PLD playback runs, so nothing is written
		// while the file is being replayed, and LOGOFF is never written.
		if (script.pldRecording() && !script.isPldPlayBackRunning() && !"LOGOFF".equals(cmd))
			script.recordAndSave(msg);
		String val = jsonFactory.getVal();
		logger.info("execHtmlCommand " + cmd + " Val " + val);
		switch (cmd) {
		case "LOGIN":
			// The message's parms object is mapped onto LoginData; operatorLogIn.execute returns
			// the log-in's transaction number, and only a positive one completes the log-in.
			LoginData ld = gson.fromJson(gson.fromJson(msg, JsonObject.class).get("parms"), LoginData.class);
			int xactNo = operatorLogIn.execute(false, this, ld);
			if (getDeviceType() == Defines.DEV_KIOSK)
				setKiosk(); // before the TransactionManager, whose reset gives the kiosk its pairing token
			if (xactNo > 0)
				completeLoginOperation(false, xactNo, this);
			break;
		case "LOGOFF":
			// Before log-in there is no TransactionManager, so both the sign-off and the PLD
			// clean-up need loggedIn.
			if (loggedIn)
				T_Manager.logSignOff(this);
			if (loggedIn && !T_Manager.isTransInProgress())
				script.deletePldFile(); // no transaction to recover at the next log-in
			// The GUI is told first, then _stop ends this session's run loop.
			jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, this);
			_stop();
			break;
		case "LOOKUP":
			// Val is the scanned or typed code; the Qty parm, if any, is read inside
			// performSellItem.
			performSellItem(val, "$LOOKUP$");
			break;
		case "SEARCH":
			// text typed in a search dialog: parms Datum, SearchType (and TimeStamp)
			sd.exec(false, -1, this);
			break;
		case "SELLCOMANDA":
			BuongustoItem b = gson.fromJson(gson.fromJson(msg, JsonObject.class).get("parms"), BuongustoItem.class);
			PluSaleAttributes attr = new PluSaleAttributes();
			// The comanda item's own price is forced on the sale; its EAN picks the item and qty
			// comes from the message.
			attr.forcedPrice = b.price;
			sellItem.execute(b.EAN, attr, b.qty, false, false, false, false, false, this);
			break;
		case "VOID_ALL":
			// A true force parm skips the group authorization check.
			if (jsonFactory.getParmsBoolean("force") || checkOperatorAuth.exec("$VOID_ALL$", operatorLogIn.getGroup(), this))
				new VoidAll(false, this);
			break;
		case "PAYCASH":
			// the cash tender is chosen ahead: the TenderHandling that PIM's total answer starts finds it in myQ
			String sel = jsonFactory.buildJson("SAM", "ID_SELECTED", jsonFactory.BuildParms(new ParmVal("TndId", "" + new Payment().getTenderForChange(this)),
					new ParmVal("TndAmt", "0")), null, null, 0, "GUI");
			myQ.offer(sel);
			KioskPay.kiosk_exec(this);
			// Waits up to 30 seconds for the TenderHandling to take the queued selection, pumping
			// PIM messages and sleeping 10 ms when none came; a stopped session ends the wait
			// early.
			long end = System.currentTimeMillis() + 30000;
			while (myQ.contains(sel) && !isStopped() && System.currentTimeMillis() < end)
				if (!pim.processPimMsg())
					try { sleep(10); } catch (InterruptedException e) { }
			// A selection that was not taken is removed, so a later wait on myQ cannot pick it up.
			myQ.remove(sel);
			break;
		case "TENDER":
		case "KIOSK_PAY":
			KioskPay.kiosk_exec(this);
			break;
		case "Z-READ-AUTO":
			// The command DailyFiscalClosure's client sends after logging in as zread; the daily
			// closure runs with false as its first argument.
			T_Manager.performDailyClosure(false, this);
			break;
		case "GENERIC_INPUT":
			// A close-period refresh reuses the monitor kept by $CLOSE_PERIOD_MONITOR$ when there
			// is one, otherwise a fresh monitor serves it.
			if ("CMD_QUARETIA_CLOSE".equals(jsonFactory.getCallBack()))
				new ExternalServices(this).close();
			else if ("CMD_REFRESH_CLOSE_PERIOD".equals(jsonFactory.getCallBack()))
				(closePeriodMonitor != null ? closePeriodMonitor : new ClosePeriodMonitor(this)).exec(false, true);
			else
				genericInputHandling.execute(this);
			break;
		case "CMD_PLD_END":
			script.setPldPlayBackRunning(false);
			break;
		case "ECO_KIOSKID":
			new KioskIdValidate(val, this);
			break;
		case "ECO_PAY":
			KioskPay.cell_exec(this);
			break;
		case "ECO_ITEMS":
			new KioskLoadItems(jsonFactory.getParmArrayList("Items", jsonFactory.getgJson().getNode("parms")), this);
			break;
		case "REQUEST_END_KEYPAD": case "USER_CLOSE_KEYBOARD":
			if (gCMEs.bVkIsOpened)
				gCMEs.closeVirtualKeyboard();
			if (sc.bVkIsOpened)
				sc.closeVirtualKeyboard();
		// REQUEST_END_KEYPAD and USER_CLOSE_KEYBOARD have no break: after closing any open virtual
		// keyboard they land here too and reach updateOsdVK under their own $-wrapped name; e.g.
		// APPEND with Val "7" calls updateOsdVK("$APPEND$", "7").
		case "APPEND": case "DELETE_ONE": case "DELETE_ALL":
			rgh.updateOsdVK("$" + cmd + "$", val);
			break;
		case "kbd.append": case "kbd.submit": case "kbd.selection": case "kbd.backspace": case "kbd.clear":
			guiHandler.kbdHandler.update("$" + cmd + "$", val);
			break;
		case "VK_LOOKUP":
		case "VK_INTERNAL_CODE_LOOKUP":
			// The keypad is closed first; an empty or missing value then sells nothing.
			rgh.updateOsdVK("$REQUEST_END_KEYPAD$", null);
			if (val != null && !val.isEmpty())
				sellItem.execute(val, 1, false, false, false, "VK_INTERNAL_CODE_LOOKUP".equals(cmd), this);
			break;
		case "CMD_SET_COURSE_UP":
		case "CMD_SET_COURSE_DOWN":
			rgh.setCourseForSelectedItems("$" + cmd + "$");
			break;
		case "CMD_GLORY_INVENTORY":
			Glory.Inventory(this);
			break;
		case "CMD_MANUAL_RECHARGE":
			Glory.ManualRecharge(this);
			break;
		case "CMD_RELEASE_ALL":
			Glory.ReleaseAll(this);
			break;
		case "CMD_UNLOCK_UNIT":
			Glory.UnlockUnit(this);
			break;
		case "CMD_GLORY_FCC_REBOOT":
			Glory.Reboot(this);
			break;
		case "CMD_GLORY_RESET":
			Glory.Reset(this);
			break;
		case "FLINTEC_TEST":
			sc.setTest();
			break;
		case "FLINTEC_SET_ZERO_WEIGHT":
			sc.setZeroWeight();
			break;
		case "FLINTEC_SET_FACTORY_SETTINGS":
			sc.setFactorySettings();
			break;
		case "FLINTEC_SET_CALIBRATION_SETTINGS":
			sc.setCalibrationAndSettings();
			break;
		case "CMD_MENU":
			// The menu entry in Val resolves to a function name; when it does, that function runs
			// as if its command had arrived with Val "-1".
			String func = new InitMenuList().execute(val, lh.getOperatorLangCode(), this);
			if (func != null)
				runFunction(func, "-1");
			break;
		case "REFUND_ITEM":
			// the multi-select refund dialog answers with SelectedLines; a GUI's own list with Returned
			if (jsonFactory.getgJson().isNode("parms", "SelectedLines"))
				returnItem.returnItemById(-1, this);
			else
				returnItem.execute(jsonFactory.getgJson().getNode("parms"), this);
			break;
		case "XACT_DETAILS":
			// drill-down of the journal list: Date, Store, Pos, Xact, Opid of the chosen row
			detailXact.exec(false, false, this);
			break;
		case "JOURNAL":
			nsf.exec("CMD_EJ_REPORT");
			break;
		case "PRINT_INVOICE":
			// The search dialog is closed and invoicing cleared before the invoice, not a credit
			// note, is built for the transaction in invoice_pos, invoice_xact and invoice_date.
			jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, this);
			invoicing = false;
			new Invoice_Creditnote(this, false);
			break;
		// E.g. Val "3" shows the checks of the third row, index 2, of the list last built by
		// $SANITY_CHECK$.
		case "SANITY_DETAILS":
			// drill-down of the sanity check list: Val is the chosen row (1-based)
			sanityCheck.showDetails(Integer.parseInt(val) - 1);
			break;
		case "STORE_GROUP":
			// Save of the store group mask (its Action): Descr, Level and the stores in GrantedOptions
			storeGroupMnt.addRecord(jsonFactory.getParmsString("Level"), jsonFactory.getParmsString("Descr"), jsonFactory.getgJson().getNode("parms"), this);
			break;
		case "FUNCTION_GROUP":
			// Save of the user profile mask (its Action): Descr, Level and the functions in GrantedOptions
			functionGroupMnt.addRecord(jsonFactory.getParmsString("Level"), jsonFactory.getParmsString("Descr"), jsonFactory.getgJson().getNode("parms"), this);
			break;
		case "BALANCE_REPORT_BY_TENDER":
			// drill-downs of the balance list, its totals by tender and its tender flow: Val is the chosen row (1-based)
			sd.BalanceReportByTender(Integer.parseInt(val), this);
			break;
		case "TENDER_BALANCE_FLOW":
			sd.TenderBalanceFlow(Integer.parseInt(val), this);
			break;
		case "JOURNAL_FROM_BALANCE":
			nsf.exec("CMD_EJ_BALANCE_REPORT");
			break;
		case "ORDER_LIST":
			suspendResume.deliveryOrdersClosing(this);
			break;
		case "CMD_BALANCE_REPORT": case "CMD_SALES_PERFORMANCE": case "CMD_EJ_REPORT": case "CMD_EJ_BALANCE_REPORT":
		case "CMD_STORE_BALANCE": case "CMD_SALES_TOTAL": case "CMD_SALES_BY_HOUR":
			nsf.exec(cmd);
			break;
		case "ID_SELECTED": case "SEARCHDLG_CANCEL": case "KIOSK_PAID": case "GetLock":
		// These answer dialogs; a pending wait consumes them, and here they are only logged so
		// that the default case never runs them as functions.
		case "CMD_ASK_SUPERVISOR_MODE":
			logger.info("No wait pending for " + cmd + ": ignored");
			break;
		default:
			// Every other command is treated as a function-menu entry.
			runFunction(cmd, val);
		}
	}

	/** Function-menu commands: the checks of OperatorLogIn and CheckOperatorAuth, then the handler. */
	void runFunction(String cmd, String val) throws RemoteException {
		// E.g. cmd PRICE becomes $PRICE$, the form the authorization checks and the switch below
		// use.
		String fn = "$" + cmd + "$";
		// Val as a number, or -1 when it is empty or not numeric: "5" gives 5, "" gives -1.
		int value = isNumeric.check(val) && !val.isEmpty() ? Integer.parseInt(val) : -1;
		if (T_Manager == null) {
			logger.warning("Function " + cmd + " refused: no operator logged in");
			return;
		}
		// The function must be on OperatorLogIn's list of those allowed while a transaction is
		// open.
		if (T_Manager.isTransInProgress() && !operatorLogIn.isFuncAllowedWhileXInProgress(cmd)) {
			logger.warning("Function " + cmd + " not allowed while a transaction is in progress");
			return;
		}
		// Item functions act on one line, whose index arrives in Val and is kept in itemInd; an
		// empty Val leaves the previous itemInd in place.
		boolean itemFunc = cmd.startsWith("VK_") || cmd.matches("VOID_PLU|VOID_BARCODE|PRICE|DISCOUNT|RETURN_ITEM|VARIANTE|CMD_VARIANT|CMD_ASK_VARIANT|UPDATE_UNIT_QUANTITY_AND_PRICE|SALE_MANAGER");
		if (itemFunc && val != null && !val.isEmpty())
			itemInd = val;
		// The operator group's right to the function must pass and, for item functions, also the
		// additional authorization group checked against that line.
		if (!checkOperatorAuth.exec(fn, operatorLogIn.getGroup(), this)
				|| (itemFunc && !checkOperatorAuth.checkAuthGroup(fn, operatorLogIn.getAuthGroupForAdditionalAuthorization(fn), itemInd, false, this))) {
			logger.warning("User is NOT AUTHORIZED to perform " + cmd);
			return;
		}
		switch (fn) {
		case "$INIT_DECL$": case "$PAID_IN$": case "$PAID_OUT$": case "$CASH_CLOSING_D$": case "$CASH_COUNT$":
		case "$CASH_LOAN$": case "$CASH_PICKUP$": case "$CMD_CASH_FUND$": case "$TRANSF_TENDER$": case "$CMD_CASH_OUT$":
			// These ten functions are passed, with their name, to the Accountability created in
			// completeLoginOperation.
			accountability.execute(fn, this);
			break;
		case "$CMD_VOID_INVENTORY$": case "$CMD_VOID_INVOICE$": case "$CMD_SELL_ITEM$": case "$CMD_ADD_CUSTOMER$":
		case "$CMD_LOTTERY$": case "$CMD_SC_PARLANTE$": case "$CMD_DIRECT_COLLECTION_CODE$": case "$CMD_COLLECTION_CODE$":
		case "$CMD_GIFT_DIRECT_CODE$": case "$CMD_GIFT_BOOKING_CODE$": case "$CMD_GIFT_WITHDRAWAL_CODE$": case "$CMD_DOWN_PAYMENT$":
		case "$CMD_DOWN_PAY_2_VOUCHER$": case "$SEARCH_ITEM$": case "$SEARCH_CUSTOMER$": case "$CMD_GIFT_DIRECT_DELIVERY$":
		case "$CMD_GIFT_BOOKING$": case "$CMD_GIFT_WITHDRAWAL$": case "$PART_BILL$":
			// The numeric Val goes along as value, -1 when absent.
			nsf.performNoSaleFunction(fn, value);
			break;
		case "$VOID_PLU$": case "$VK_VOID_PLU$": case "$VOID_BARCODE$":
			rgh.updateOsdVK("$REQUEST_END_KEYPAD$", null);
			// Without a chosen line the last one, as counted by getItemLines, is voided.
			T_Manager.voidItem(itemInd != null ? Integer.parseInt(itemInd) : T_Manager.getItemLines());
			break;
		case "$PRICE$": case "$VK_PRICE$":
			reasonType = "PRICE";
			inputDialog(51361, "NUMERIC", "SET_ITEM_PRICE");
			break;
		case "$DISCOUNT$": case "$VK_DISCOUNT$": case "$VK_DISCOUNT_AMT$": case "$VK_DISCOUNT_PERC$":
			reasonType = "DISCOUNT";
			// The percentage key opens message 51358 with callback MANUAL_DISC_PERC; DISCOUNT,
			// VK_DISCOUNT and the amount key open 51357 with MANUAL_DISC_AMT.
			inputDialog(fn.endsWith("PERC$") ? 51358 : 51357, "NUMERIC", fn.endsWith("PERC$") ? "MANUAL_DISC_PERC" : "MANUAL_DISC_AMT");
			break;
		case "$RETURN_ITEM$":
			returnItem.returnItemById(Integer.parseInt(itemInd), this);
			break;
		case "$VARIANTE$": case "$CMD_VARIANT$": case "$CMD_ASK_VARIANT$":
			rgh.askForVariant(itemInd);
			break;
		case "$UPDATE_UNIT_QUANTITY_AND_PRICE$":
			T_Manager.updateItemUnitAndPrice(Integer.parseInt(itemInd), this);
			break;
		case "$SUSPEND$":
			suspendResume.execute(null, this);
			break;
		case "$DELIVERY_ORDERS$":
			suspendResume.deliveryOrdersListing(this);
			break;
		case "$VOID_PREV_XACT$": case "$REFUND$":
			// One handler for both; the flag is true only for $VOID_PREV_XACT$.
			returnXact.exec("$VOID_PREV_XACT$".equals(fn), this);
			break;
		case "$XACT_DETAIL$":
			detailXact.promptForTransDetails(this);
			break;
		case "$CLOCK_IN$":
			new ClockIn(this);
			break;
		case "$CLOCK_OUT$":
			new ClockOut(this);
			break;
		case "$PAUSE$":
			new Pause(value, this);
			break;
		case "$NEW_PASSWORD$":
			new NewPassword().prompt(this);
			break;
		case "$RESET_ALL$":
			new ResetAll(this);
			break;
		case "$SUPERVISOR$":
			supervisor.promptForSupervisor();
			break;
		case "$BAR_SELF_TOGGLE$":
			WsServer.toggleBarSelfDevice();
			break;
		case "$BAR_SELF_LOGOFF$":
			WsServer.forceBarSelfLogoff();
			break;
		case "$EFT_VOID_LAST$":
			new EftVoidLast(this).execute();
			break;
		case "$EFT_TOTALS$":
			new EftTotals().execute(this);
			break;
		case "$GIFT_CARD_BALANCE$":
			new GiftCardBalance().execute(this);
			break;
		case "$PINPAD_INIT$":
			T_Manager.pinPadInit();
			break;
		case "$REPRINT_BILLING$":
			T_Manager.reprintBilling();
			break;
		case "$VAT_EXEMPT$":
			vex.execute();
			break;
		case "$PAYBACK$":
			payback.askPayBackCard(this);
			break;
		// The new monitor stays in the field, so a later CMD_REFRESH_CLOSE_PERIOD reaches the same
		// one.
		case "$CLOSE_PERIOD_MONITOR$":
			(closePeriodMonitor = new ClosePeriodMonitor(this)).exec(true, false);
			break;
		case "$DASHBOARD$":
			new Dashboard(operatorLogIn.getOperatorLevel(), this);
			break;
		case "$SANITY_CHECK$": case "$CMD_SANITY_CHECK$":
			(sanityCheck = new SanityCheck(this)).showMainList();
			break;
		case "$EXTERNAL_SERVICES$":
			new ExternalServices(this).execute();
			break;
		case "$SCRIPT_RECORD$":
			script.startRecording();
			break;
		case "$SCRIPT_STOP$":
			script.stopRecording();
			break;
		case "$SCRIPT_PLAY$":
			script.startPlayback();
			break;
		case "$CASH_MANAGEMENT$":
			gCMEs.selectCommand();
			break;
		case "$SCALE_CONFIG$":
			sc.selectCommand();
			break;
		case "$TABLES$":
			rgh.askTable("");
			break;
		case "$TUTORIAL$":
			trainer.displayTutorial("quantityMode");
			break;
		case "$LOGOFF$":
			// Goes back through execHtmlCommand as a LOGOFF message, so the sign-off, PLD clean-up
			// and _stop of that case all run, and script recording sees it when on.
			execHtmlCommand(jsonFactory.buildJson("SAM", "LOGOFF", null, null, null, 0, "GUI"));
			break;
		default:
			// Any other function name goes to DataMaintenance; its result is only logged.
			String rc = dataMaintenance.execute(fn, this);
			logger.info("Function " + fn + " handled by DataMaintenance: " + rc);
		}
	}

	private void inputDialog(int title, String type, String callback) {
		// Numeric input of 1 to 9 characters with an empty default; confirm answers with the given
		// callback, abort with CANCEL_INPUT, and the title is lh's text for message number title.
		jsonFactory.sendJson("GUI", "GET_INPUT", jsonFactory.BuildParms(new ParmVal("Title", lh.getMsg(title, 0)),
				new ParmVal("Type", type), new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "9"), new ParmVal("Callbackconfirm", callback),
				new ParmVal("Callbackabort", "CANCEL_INPUT"), new ParmVal("Default", "")), null, null, 0, this);
	}

	/** LOOKUP of a code: department "D"+id, supervisor badge, customer card, e-commerce order, or an item. */
	public void performSellItem(String code, String mode) throws RemoteException {
		// A null code, or no operator logged in, is ignored and lastCode is left as it was.
		if (code == null || T_Manager == null)
			return;
		String q = jsonFactory.getParmsString("Qty");
		// Qty parm of the current message, 1 when it is missing.
		int qty = q == null ? 1 : Integer.parseInt(q);
		// A D followed by digits sells a department: "D12" sells department 12 with the department
		// flag set, while "D" alone or "DX1" goes on to the other checks.
		if (code.length() > 1 && code.startsWith("D") && isNumeric.check(code.substring(1))) {
			sellItem.execute(code.substring(1), qty, true, false, false, false, this);
		} else if ("$SUPERVISOR$".equalsIgnoreCase(barManager.getBarcodeType(code))) {
			// The barcode table loaded at log-in identifies a supervisor badge.
			supervisor.setSupervisorCode(code);
			supervisor.promptForControl(false);
		} else if (eanManager.isCustomer(code, this)) {
			customerLookup.lookup(code);
		} else if (eanManager.isEcommerceOrder(code, this) || eanManager.isEcommerceOrderNew(code, this)) {
			// the EureCart order of the code's number becomes the current order and its items are sold
			EureCartOrder order = SamMain.eureCartClient.onGetOrder(eanManager.getItemCode(code, this), Parms.eureCartGetOrderTimeout);
			// A null answer shows message 51494 and sells nothing; otherwise each order line is
			// sold with its own quantity and the fourth flag true, unlike a scanned item.
			if (order == null)
				dialogMsg(lh.getMsg(51311, 0), lh.getMsg(51494, 0), null);
			else
				for (EureCartItem item : order.items)
					sellItem.execute(item.barcode, item.quantity, false, true, false, false, this);
		} else {
			sellItem.execute(code, qty, false, false, false, false, this);
		}
		// Kept for every code that passed the first check, whatever kind it turned out to be.
		lastCode = code;
	}

	/** Session set-up once the operator is logged in. */
	public void completeLoginOperation(boolean skipXactNumSet, int xactNo, Sam_2 ws) {
		try {
			// Device options are loaded first, before any other set-up step.
			load_device_options = new LoadDeviceOptions();
			deviceOptions = load_device_options.exec(this);
			// Reads the store row for this logo and store through YB; when the query fails, store
			// keeps its previous value, null on a first log-in.
			DbAccessByNick dbn = new DbAccessByNick();
			dbn.szNickName = "Store.storeOfLogo";
			dbn.paramValuesMap.put("n0_logo_id", Logo_id);
			dbn.paramValuesMap.put("n0_store_id", Store_id);
			String r = SendYB.execute(10001, dbn, this);
			if (isQueryResultOk(r))
				store = gson.fromJson(r, Store[].class)[0];
			// Barcode types for this device, which performSellItem uses to spot supervisor badges.
			barManager.loadBarcodeTable(this, device_id.deviceid);
			new SetSamGuiLanguage(lh.getOperatorLangCode(), lh.getCurrencyForStore(Store_id), this);
			// Fresh helpers for this log-in replace the RestaurantGuiHandler made with the field
			// and any left from a previous log-in.
			rgh = new RestaurantGuiHandler(this);
			trainer = new Trainer(this);
			accountability = new Accountability(this);
			if (Parms.isPLDRecoveryActive(this)) {
				// One PLD file per till, e.g. pld_3.txt for Pos_id 3.
				script.setPldFileName("pld_" + Pos_id + ".txt");
				script.setPldDelay(Parms.pldPlayBackDelay);
			}
			// Recovery runs only when it is active and a PLD file was left behind; LOGOFF deletes
			// that file when no transaction is open.
			boolean pld = Parms.isPLDRecoveryActive(this) && script.pldFileExist();
			T_Manager = new TransactionManager(pld, this);
			// Set before the sign-on so LOGOFF and run treat the session as logged in from here
			// on.
			loggedIn = true;
			// the sign-on header takes the log-in's number; the first sale keeps the manager's own
			int saleXactNo = T_Manager.getTransactionNumber();
			// E.g. the manager starts at 57 and the log-in gave 100: the sign-on is logged as 100
			// and the manager goes back to 57; with skipXactNumSet the sign-on keeps 57 and
			// resetAll follows instead.
			if (!skipXactNumSet)
				T_Manager.setTransactionNumber(xactNo);
			T_Manager.logSignOn(this);
			if (skipXactNumSet)
				T_Manager.resetAll(false, false, pld);
			else
				T_Manager.setTransactionNumber(saleXactNo);
			// Department page, schedule handler and, last, the PLD replay, which thus runs on a
			// fully set-up session.
			new LoadDepartmentPage(this);
			scheduleHandler = new ScheduleHandler(this);
			if (pld)
				script.executePldRecovery();
		} catch (RemoteException e) {
			// A failure is only logged; steps already done, loggedIn possibly among them, stay in
			// effect.
			logger.logException(e);
		}
	}

	public void readyToSell(Sam_2 ws) {
		jsonFactory.sendJson("GUI", "READY_TO_SELL", null, null, null, 0, this);
	}

	public void completeOrderDelivered(int tenderId, int amount) {
		try {
			// Closes an e-commerce delivery with its tender and amount; a RemoteException is only
			// logged.
			new Payment().ecommerceEot(tenderId, amount, this);
		} catch (RemoteException e) {
			logger.logException(e);
		}
	}

	public void printStandardBottomLines(Receipt r, Sam_2 ws) {
		// E.g. transaction 42, till 3, store 7 and user op1 give "X:0042 P:03 S:007 op1 "; wider
		// numbers are printed in full.
		r.printNF(String.format("X:%04d P:%02d S:%03d %s ", ws.T_Manager.getTransactionNumber(), ws.Pos_id, ws.device_id.storeid, ws.userId), ws);
		// The date line is added only when Parms.bottomlinePrintDate is set, in the manager's date
		// format.
		if (Parms.bottomlinePrintDate)
			r.printNF(ws.T_Manager.simpleDateformat.format(new Date()), ws);
	}

	public boolean isHomeDeliveryTypeLogo(Sam_2 ws) {
		// Tests the device type of the ws argument, not of this session.
		return isHomeDelivery(ws.getDeviceType());
	}

	public boolean isRTConfigured() {
		return rTConfigured;
	}

	public void setRTConfigured(boolean rTConfigured) {
		this.rTConfigured = rTConfigured;
	}

	public boolean getNoJhim() {
		return noJhim;
	}

	public void setNoJhim(boolean noJhim) {
		this.noJhim = noJhim;
	}

	public void setAskContinueWithNoJhim(boolean askContinueWithNoJhim) {
		this.askContinueWithNoJhim = askContinueWithNoJhim;
	}

	public boolean isFiscalPrinter() {
		return fiscalPrinter;
	}

	public void setIsFiscalPrinter(boolean fiscalPrinter) {
		this.fiscalPrinter = fiscalPrinter;
	}

	public String getCyviRelType() {
		return Parms.szCyviRelType;
	}

	public String getSzFiscalSerialNumber() {
		return szFiscalSerialNumber;
	}

	public void setFiscalSerialNumber(String szFiscalSerialNumber) {
		this.szFiscalSerialNumber = szFiscalSerialNumber;
	}

	public int getFiscalClosureNumber() {
		return fiscalClosureNumber;
	}

	public void setFiscalClosureNumber(int fiscalClosureNumber) {
		this.fiscalClosureNumber = fiscalClosureNumber;
	}

	public int getAmtToDeposit() {
		return amtToDeposit;
	}

	public void setAmtToDeposit(int amtToDeposit) {
		this.amtToDeposit = amtToDeposit;
	}

	public int getCashInTheDrawer() {
		return cashInTheDrawer;
	}

	public void setCashInTheDrawer(int cashInTheDrawer) {
		this.cashInTheDrawer = cashInTheDrawer;
	}

	public Map<Integer,Integer> getCashCnt() {
		// The live map is returned, so a caller's changes show in this session.
		return cashCnt;
	}

	public void setCashCnt(int denom, int n) {
		cashCnt.put(denom, n);
	}

	public void voidCashCnt() {
		cashCnt.clear();
	}

	public boolean isAwaitingAgeVerify() {
		return awaitingAgeVerify;
	}

	public void setAwaitingAgeVerify(boolean awaitingAgeVerify) {
		this.awaitingAgeVerify = awaitingAgeVerify;
	}

	public boolean isAgeVerified() {
		return ageVerified;
	}

	public void setAgeVerified(boolean ageVerified) {
		this.ageVerified = ageVerified;
	}

	public void setSearchItemInProgress(boolean searchItemInProgress) {
		this.searchItemInProgress = searchItemInProgress;
	}

	public boolean isPaymentRunning() {
		// False before log-in, when there is no TransactionManager.
		return T_Manager != null && T_Manager.isPaymentInProgress();
	}

	public int getObteVanTable() {
		return obteVanTable;
	}

	public void setObteVanTable(int obteVanTable) {
		this.obteVanTable = obteVanTable;
	}

	public Object getOrderNumber() {
		// Reads T_Manager, so it needs a logged-in session.
		return T_Manager.getTransactionNumber();
	}

	public void setLocked(boolean locked) {
		// Stored boxed in the public LOCKED field, which other code can read directly.
		LOCKED = locked;
	}

	public String getReasonType() {
		return reasonType;
	}

	public void setKioskId(String kioskid) {
		// Sets the key that run removes from SamMain.kioskMap when the session ends.
		this.kioskid = kioskid;
	}

	public CustAccount getCurrentCustAccount() {
		return currentCustAccount;
	}

	public void setCurrentCustAccount(CustAccount currentCustAccount) {
		this.currentCustAccount = currentCustAccount;
	}

	public void clearCurrentCustAccount() {
		currentCustAccount = null;
	}
}
