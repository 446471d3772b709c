package Sam;

import argo.jdom.JdomParser;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.LoginData;
import zenvifen.SendYB;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import jwebsocket.JettyWebSocket;

/** SAM's per-connection session: one thread for each till GUI connected to WsServer. */
public class Sam_2 extends BaseElvis {
	public TransactionManager T_Manager;
	public peldeTra.DeviceOptions deviceOptions;
	public PimManager pim;
	public WaitSync waitSync = new WaitSync(this);
	public zenvifen.FormatCurrency formatCurrency = new zenvifen.FormatCurrency();
	public zenvifen.Customer[] custArray;
	public Sam.gui.GUIHandler guiHandler = new Sam.gui.GUIHandler(this);
	public UPBRequest UPBr;
	public zenvifen.Customer currentCustomer;
	public SearchDialog sd = new SearchDialog();
	public SellItem sellItem = new SellItem(this);
	public Supervisor supervisor = new Supervisor(this);
	public ReceiptDetails receiptDetails = new ReceiptDetails();
	public EANManager eanManager = new EANManager();
	public zenvifen.Store store;
	public RestaurantGuiHandler rgh = new RestaurantGuiHandler(this);
	public MessageSpooler messageSpooler = new MessageSpooler(this);
	public HotPriceUpdate hotPriceUpdate = new HotPriceUpdate();
	public NoSaleFuncManager nsf;
	public CustomerLookup customerLookup = new CustomerLookup(this);
	public Accountability accountability = new Accountability(this);
	public zenvifen.BarcodeManager barManager = new zenvifen.BarcodeManager();
	public VatExempt vex = new VatExempt(this);
	public AskDepartment askDept = new AskDepartment(this);
	public int endTransResult;
	public ReturnXact returnXact = new ReturnXact();
	public String[] invoice_cust = new String[6];
	public UPBServices upbService = new UPBServices(this);
	public Sam.dialogs.DialogManager dialogManager = new Sam.dialogs.DialogManager(this);
	public String itemInd;
	public WeightManager weightManager = new WeightManager(this);
	public SuspendResume suspendResume = new SuspendResume(this);
	public String cashMobileNik;
	public String lastCode;
	public peldeTra.PrintReceiptLayout printReceiptLayout;
	public BdvHandling bdvHandling = new BdvHandling();
	public Display2x20 display2x20 = new Display2x20();
	public Sam.sessionlog.SessionLogManager sessionLogManager = new Sam.sessionlog.SessionLogManager(this);
	public ReturnItem returnItem = new ReturnItem();
	public java.util.Map<Integer,KitchenPrinter> kprTable = new java.util.concurrent.ConcurrentHashMap<>();
	public static boolean samPaymentInProgress;
	public zenvifen.CompaniesMnt companiesMnt = new zenvifen.CompaniesMnt();
	public zenvifen.LogosMnt logosMnt = new zenvifen.LogosMnt();
	public zenvifen.StoreDataMnt storesMnt = new zenvifen.StoreDataMnt();
	public DetailXact detailXact = new DetailXact();
	public ItemMnt itemMnt = new ItemMnt();
	public String invoice_date;
	public int invoice_pos;
	public int invoice_xact;
	public zenvifen.DevicesMnt devicesMnt = new zenvifen.DevicesMnt();
	public zenvifen.OperatorMnt operatorMnt = new zenvifen.OperatorMnt();
	public Payback payback = new Payback();
	public TenderConstraintsMnt tenderConstraints = new TenderConstraintsMnt();
	public String kioskid;
	public zenvifen.FunctionGroupMnt functionGroupMnt = new zenvifen.FunctionGroupMnt();
	public zenvifen.IsNumeric isNumeric = new zenvifen.IsNumeric();
	public Boolean LOCKED = false;
	public Sam.gui.ScheduleHandler scheduleHandler;
	public String ecommerceOrder;
	public java.util.List<Obtevan.Rdb_log_authorization> obteVanAuthArray = new java.util.ArrayList<>();
	public peldeTra.PaidInOut paidInOut = new peldeTra.PaidInOut(this);
	public zenvifen.StoreGroupMnt storeGroupMnt = new zenvifen.StoreGroupMnt();
	public CheckOperatorAuth checkOperatorAuth = new CheckOperatorAuth();
	public MarketingInfo mktInfo = new MarketingInfo(this);
	public ScaleConfiguration sc = new ScaleConfiguration(this);
	public peldeTra.PrintReceiptHeader printReceiptHeader;
	public AccountParmMnt accountParmMnt = new AccountParmMnt();
	public DataMaintenance dataMaintenance = new DataMaintenance();
	public LoadDeviceOptions load_device_options;
	public SalesBridge salesbridge = new SalesBridge(this);
	public String lastCodeNotFound;
	public String lastId;
	public String qtyMode = "DEFAULT";
	public boolean invoicing;
	public int notFoundStreakCount;
	public Object picking_date;
	public AskVelocityCode askVelocityCode = new AskVelocityCode(this);
	public Sam.trainer.Trainer trainer;
	public boolean isEcommerce;
	public Object lastDescr;
	public GloryCashManagmentExtraSales gCMEs = new GloryCashManagmentExtraSales(this);
	public PosJournal posJournal = new PosJournal(this);
	public boolean stopReadingAsync;
	public long lastMessageReceived;
	public static int opidPaymentInProgress;
	public zenvifen.GetRandomToken getToken = new zenvifen.GetRandomToken();

	GenericInputHandling genericInputHandling = new GenericInputHandling();
	private ClosePeriodMonitor closePeriodMonitor; // keeps a confirmed start for the refresh that performs it

	private boolean rTConfigured;
	private boolean noJhim = true;
	private boolean fiscalPrinter;
	private String szFiscalSerialNumber = "nn";
	private int amtToDeposit;
	private int fiscalClosureNumber;
	private int cashInTheDrawer;
	private boolean awaitingAgeVerify;
	private int obteVanTable;
	private String reasonType;
	private boolean ageVerified;
	private CustAccount currentCustAccount;
	private boolean searchItemInProgress;
	private Map<Integer,Integer> cashCnt = new TreeMap<>();
	private boolean askContinueWithNoJhim = true;
	private boolean loggedIn;
	private static final JdomParser JDOM_PARSER = new JdomParser();

	public Sam_2(JettyWebSocket s) {
		super("SAM", SamMain.logger, s);
		setWaitSyncCallBack(waitSync);
		try {
			nsf = new NoSaleFuncManager(this);
		} catch (RemoteException e) {
			logger.logException(e);
		}
	}

	@Override
	public void run() {
		try {
			pim = new PimManager(this, "Sam");
			while (!isStopped())
				messageSpooler.execute();
		} catch (Throwable t) {
			logger.severe("***** SAM thread is dead *****");
			logger.logThrowable(t);
		}
		if (loggedIn)
			Lock.release("Sam_2.run", this);
		if (scheduleHandler != null)
			scheduleHandler._stop();
		if (kioskid != null)
			SamMain.kioskMap.remove(kioskid);
		if (pim != null && pim.wsc != null)
			pim.close();
	}

	/** Device answers (Source JHIM): Sam.<Object>.<Method>(JsonRootNode, Sam_2), as JhimRunner.parse does for JHIM. */
	public void parse(String jsonText) {
		try {
			JsonRootNode json = JDOM_PARSER.parse(jsonText);
			Method m = Class.forName("Sam." + json.getStringValue("Object")).getMethod(json.getStringValue("Method"), JsonRootNode.class, Sam_2.class);
			m.invoke(null, json, this);
		} catch (InvocationTargetException e) {
			logger.logException(e);
			logger.logThrowable(e.getTargetException());
		} catch (Exception e) {
			logger.logException(e);
		}
	}

	public void execHtmlCommand(String msg) throws RemoteException {
		if (!jsonFactory.isJsonString(msg))
			return;
		if ("JHIM".equalsIgnoreCase(jsonFactory.getSource())) {
			parse(msg);
			return;
		}
		String cmd = jsonFactory.getCommand();
		if (script.pldRecording() && !script.isPldPlayBackRunning() && !"LOGOFF".equals(cmd))
			script.recordAndSave(msg);
		String val = jsonFactory.getVal();
		logger.info("execHtmlCommand " + cmd + " Val " + val);
		switch (cmd) {
		case "LOGIN":
			LoginData ld = gson.fromJson(gson.fromJson(msg, com.google.gson.JsonObject.class).get("parms"), LoginData.class);
			int xactNo = operatorLogIn.execute(false, this, ld);
			if (xactNo > 0)
				completeLoginOperation(false, xactNo, this);
			break;
		case "LOGOFF":
			if (loggedIn)
				T_Manager.logSignOff(this);
			if (loggedIn && !T_Manager.isTransInProgress())
				script.deletePldFile(); // no transaction to recover at the next log-in
			jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, this);
			_stop();
			break;
		case "LOOKUP":
			performSellItem(val, "$LOOKUP$");
			break;
		case "SEARCH":
			// text typed in a search dialog: parms Datum, SearchType (and TimeStamp)
			sd.exec(false, -1, this);
			break;
		case "SELLCOMANDA":
			peldeTra.BuongustoItem b = gson.fromJson(gson.fromJson(msg, com.google.gson.JsonObject.class).get("parms"), peldeTra.BuongustoItem.class);
			PluSaleAttributes attr = new PluSaleAttributes();
			attr.forcedPrice = b.price;
			sellItem.execute(b.EAN, attr, b.qty, false, false, false, false, false, this);
			break;
		case "VOID_ALL":
			if (jsonFactory.getParmsBoolean("force") || checkOperatorAuth.exec("$VOID_ALL$", operatorLogIn.getGroup(), this))
				new VoidAll(false, this);
			break;
		case "PAYCASH":
			// the cash tender is chosen ahead: the TenderHandling that PIM's total answer starts finds it in myQ
			String sel = jsonFactory.buildJson("SAM", "ID_SELECTED", jsonFactory.BuildParms(new jwebsocket.ParmVal("TndId", "" + new Payment().getTenderForChange(this)),
					new jwebsocket.ParmVal("TndAmt", "0")), null, null, 0, "GUI");
			myQ.offer(sel);
			KioskPay.kiosk_exec(this);
			long end = System.currentTimeMillis() + 30000;
			while (myQ.contains(sel) && !isStopped() && System.currentTimeMillis() < end)
				if (!pim.processPimMsg())
					try { sleep(10); } catch (InterruptedException e) { }
			myQ.remove(sel);
			break;
		case "TENDER":
		case "KIOSK_PAY":
			KioskPay.kiosk_exec(this);
			break;
		case "Z-READ-AUTO":
			T_Manager.performDailyClosure(false, this);
			break;
		case "GENERIC_INPUT":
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
		case "APPEND": case "DELETE_ONE": case "DELETE_ALL":
			rgh.updateOsdVK("$" + cmd + "$", val);
			break;
		case "kbd.append": case "kbd.submit": case "kbd.selection": case "kbd.backspace": case "kbd.clear":
			guiHandler.kbdHandler.update("$" + cmd + "$", val);
			break;
		case "VK_LOOKUP":
		case "VK_INTERNAL_CODE_LOOKUP":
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
			String func = new zenvifen.InitMenuList().execute(val, lh.getOperatorLangCode(), this);
			if (func != null)
				runFunction(func, "-1");
			break;
		case "REFUND_ITEM":
			returnItem.execute(jsonFactory.getgJson().getNode("parms"), this);
			break;
		case "ORDER_LIST":
			suspendResume.deliveryOrdersClosing(this);
			break;
		case "CMD_BALANCE_REPORT": case "CMD_SALES_PERFORMANCE": case "CMD_EJ_REPORT": case "CMD_EJ_BALANCE_REPORT":
		case "CMD_STORE_BALANCE": case "CMD_SALES_TOTAL": case "CMD_SALES_BY_HOUR":
			nsf.exec(cmd);
			break;
		case "ID_SELECTED": case "SEARCHDLG_CANCEL": case "KIOSK_PAID": case "GetLock":
		case "CMD_ASK_SUPERVISOR_MODE":
			logger.info("No wait pending for " + cmd + ": ignored");
			break;
		default:
			runFunction(cmd, val);
		}
	}

	/** Function-menu commands: the checks of OperatorLogIn and CheckOperatorAuth, then the handler. */
	void runFunction(String cmd, String val) throws RemoteException {
		String fn = "$" + cmd + "$";
		int value = isNumeric.check(val) && !val.isEmpty() ? Integer.parseInt(val) : -1;
		if (T_Manager == null) {
			logger.warning("Function " + cmd + " refused: no operator logged in");
			return;
		}
		if (T_Manager.isTransInProgress() && !operatorLogIn.isFuncAllowedWhileXInProgress(cmd)) {
			logger.warning("Function " + cmd + " not allowed while a transaction is in progress");
			return;
		}
		boolean itemFunc = cmd.startsWith("VK_") || cmd.matches("VOID_PLU|VOID_BARCODE|PRICE|DISCOUNT|RETURN_ITEM|VARIANTE|CMD_VARIANT|SALE_MANAGER");
		if (itemFunc && val != null && !val.isEmpty())
			itemInd = val;
		if (!checkOperatorAuth.exec(fn, operatorLogIn.getGroup(), this)
				|| (itemFunc && !checkOperatorAuth.checkAuthGroup(fn, operatorLogIn.getAuthGroupForAdditionalAuthorization(fn), itemInd, false, this))) {
			logger.warning("User is NOT AUTHORIZED to perform " + cmd);
			return;
		}
		switch (fn) {
		case "$INIT_DECL$": case "$PAID_IN$": case "$PAID_OUT$": case "$CASH_CLOSING_D$": case "$CASH_COUNT$":
		case "$CASH_LOAN$": case "$CASH_PICKUP$": case "$CMD_CASH_FUND$": case "$TRANSF_TENDER$": case "$CMD_CASH_OUT$":
			accountability.execute(fn, this);
			break;
		case "$CMD_VOID_INVENTORY$": case "$CMD_VOID_INVOICE$": case "$CMD_SELL_ITEM$": case "$CMD_ADD_CUSTOMER$":
		case "$CMD_LOTTERY$": case "$CMD_SC_PARLANTE$": case "$CMD_DIRECT_COLLECTION_CODE$": case "$CMD_COLLECTION_CODE$":
		case "$CMD_GIFT_DIRECT_CODE$": case "$CMD_GIFT_BOOKING_CODE$": case "$CMD_GIFT_WITHDRAWAL_CODE$": case "$CMD_DOWN_PAYMENT$":
		case "$CMD_DOWN_PAY_2_VOUCHER$": case "$SEARCH_ITEM$": case "$SEARCH_CUSTOMER$": case "$CMD_GIFT_DIRECT_DELIVERY$":
		case "$CMD_GIFT_BOOKING$": case "$CMD_GIFT_WITHDRAWAL$": case "$PART_BILL$":
			nsf.performNoSaleFunction(fn, value);
			break;
		case "$VOID_PLU$": case "$VK_VOID_PLU$": case "$VOID_BARCODE$":
			rgh.updateOsdVK("$REQUEST_END_KEYPAD$", null);
			T_Manager.voidItem(itemInd != null ? Integer.parseInt(itemInd) : T_Manager.getItemLines());
			break;
		case "$PRICE$": case "$VK_PRICE$":
			reasonType = "PRICE";
			inputDialog(51361, "NUMERIC", "SET_ITEM_PRICE");
			break;
		case "$DISCOUNT$": case "$VK_DISCOUNT$": case "$VK_DISCOUNT_AMT$": case "$VK_DISCOUNT_PERC$":
			reasonType = "DISCOUNT";
			inputDialog(fn.endsWith("PERC$") ? 51358 : 51357, "NUMERIC", fn.endsWith("PERC$") ? "MANUAL_DISC_PERC" : "MANUAL_DISC_AMT");
			break;
		case "$RETURN_ITEM$":
			returnItem.returnItemById(Integer.parseInt(itemInd), this);
			break;
		case "$VARIANTE$": case "$CMD_VARIANT$":
			rgh.askForVariant(itemInd);
			break;
		case "$SUSPEND$":
			suspendResume.execute(null, this);
			break;
		case "$DELIVERY_ORDERS$":
			suspendResume.deliveryOrdersListing(this);
			break;
		case "$VOID_PREV_XACT$": case "$REFUND$":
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
			new zenvifen.Pause(value, this);
			break;
		case "$NEW_PASSWORD$":
			new zenvifen.NewPassword().prompt(this);
			break;
		case "$RESET_ALL$":
			new zenvifen.ResetAll(this);
			break;
		case "$USER_MESSAGE$":
			new zenvifen.UserMessage(this);
			break;
		case "$SUPERVISOR$":
			supervisor.promptForSupervisor();
			break;
		case "$BAR_SELF_TOGGLE$":
			jwebsocket.WsServer.toggleBarSelfDevice();
			break;
		case "$BAR_SELF_LOGOFF$":
			jwebsocket.WsServer.forceBarSelfLogoff();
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
		case "$CLOSE_PERIOD_MONITOR$":
			(closePeriodMonitor = new ClosePeriodMonitor(this)).exec(true, false);
			break;
		case "$DASHBOARD$":
			new dashboard.Dashboard(operatorLogIn.getOperatorLevel(), this);
			break;
		case "$SANITY_CHECK$":
			new zenvifen.SanityCheck(this).showMainList();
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
			trainer.displayTutorial(val);
			break;
		case "$LOGOFF$":
			execHtmlCommand(jsonFactory.buildJson("SAM", "LOGOFF", null, null, null, 0, "GUI"));
			break;
		default:
			String rc = dataMaintenance.execute(fn, this);
			logger.info("Function " + fn + " handled by DataMaintenance: " + rc);
		}
	}

	private void inputDialog(int title, String type, String callback) {
		jsonFactory.sendJson("GUI", "GET_INPUT", jsonFactory.BuildParms(new jwebsocket.ParmVal("Title", lh.getMsg(title, 0)),
				new jwebsocket.ParmVal("Type", type), new jwebsocket.ParmVal("Mask", "0"), new jwebsocket.ParmVal("Minlen", "1"),
				new jwebsocket.ParmVal("Maxlen", "9"), new jwebsocket.ParmVal("Callbackconfirm", callback),
				new jwebsocket.ParmVal("Callbackabort", "CANCEL_INPUT"), new jwebsocket.ParmVal("Default", "")), null, null, 0, this);
	}

	/** LOOKUP of a code: department "D"+id, supervisor badge, customer card, e-commerce order, or an item. */
	public void performSellItem(String code, String mode) throws RemoteException {
		if (code == null || T_Manager == null)
			return;
		String q = jsonFactory.getParmsString("Qty");
		int qty = q == null ? 1 : Integer.parseInt(q);
		if (code.length() > 1 && code.startsWith("D") && isNumeric.check(code.substring(1))) {
			sellItem.execute(code.substring(1), qty, true, false, false, false, this);
		} else if ("$SUPERVISOR$".equalsIgnoreCase(barManager.getBarcodeType(code))) {
			supervisor.setSupervisorCode(code);
			supervisor.promptForControl(false);
		} else if (eanManager.isCustomer(code, this)) {
			customerLookup.lookup(code);
		} else if (eanManager.isEcommerceOrder(code, this) || eanManager.isEcommerceOrderNew(code, this)) {
			// the EureCart order of the code's number becomes the current order and its items are sold
			zenvifen.eurecart.models.EureCartOrder order = SamMain.eureCartClient.onGetOrder(eanManager.getItemCode(code, this), Parms.eureCartGetOrderTimeout);
			if (order == null)
				dialogMsg(lh.getMsg(51311, 0), lh.getMsg(51494, 0), null);
			else
				for (zenvifen.eurecart.models.EureCartItem item : order.items)
					sellItem.execute(item.barcode, item.quantity, false, true, false, false, this);
		} else {
			sellItem.execute(code, qty, false, false, false, false, this);
		}
		lastCode = code;
	}

	/** Session set-up once the operator is logged in. */
	public void completeLoginOperation(boolean skipXactNumSet, int xactNo, Sam_2 ws) {
		try {
			load_device_options = new LoadDeviceOptions();
			deviceOptions = load_device_options.exec(this);
			zenvifen.DbAccessByNick dbn = new zenvifen.DbAccessByNick();
			dbn.szNickName = "Store.storeOfLogo";
			dbn.paramValuesMap.put("n0_logo_id", Logo_id);
			dbn.paramValuesMap.put("n0_store_id", Store_id);
			String r = SendYB.execute(10001, dbn, this);
			if (isQueryResultOk(r))
				store = gson.fromJson(r, zenvifen.Store[].class)[0];
			barManager.loadBarcodeTable(this, device_id.deviceid);
			new zenvifen.SetSamGuiLanguage(lh.getOperatorLangCode(), lh.getCurrencyForStore(Store_id), this);
			rgh = new RestaurantGuiHandler(this);
			trainer = new Sam.trainer.Trainer(this);
			if (Parms.isPLDRecoveryActive(this)) {
				script.setPldFileName("pld_" + Pos_id + ".txt");
				script.setPldDelay(Parms.pldPlayBackDelay);
			}
			boolean pld = Parms.isPLDRecoveryActive(this) && script.pldFileExist();
			T_Manager = new TransactionManager(pld, this);
			loggedIn = true;
			T_Manager.logSignOn(this);
			new LoadDepartmentPage(this);
			scheduleHandler = new Sam.gui.ScheduleHandler(this);
			if (pld)
				script.executePldRecovery();
		} catch (RemoteException e) {
			logger.logException(e);
		}
	}

	public void readyToSell(Sam_2 ws) {
		jsonFactory.sendJson("GUI", "READY_TO_SELL", null, null, null, 0, this);
	}

	public void completeOrderDelivered(int tenderId, int amount) {
		try {
			new Payment().ecommerceEot(tenderId, amount, this);
		} catch (RemoteException e) {
			logger.logException(e);
		}
	}

	public void printStandardBottomLines(Receipt r, Sam_2 ws) {
		r.printNF(String.format("X:%04d P:%02d S:%03d %s ", ws.T_Manager.getTransactionNumber(), ws.Pos_id, ws.device_id.storeid, ws.userId), ws);
		if (Parms.bottomlinePrintDate)
			r.printNF(ws.T_Manager.simpleDateformat.format(new Date()), ws);
	}

	public boolean isHomeDeliveryTypeLogo(Sam_2 ws) {
		return isHomeDelivery(ws.getDeviceType());
	}

	public boolean isRTConfigured() { return rTConfigured; }
	public void setRTConfigured(boolean b) { rTConfigured = b; }
	public boolean getNoJhim() { return noJhim; }
	public void setNoJhim(boolean b) { noJhim = b; }
	public void setAskContinueWithNoJhim(boolean b) { askContinueWithNoJhim = b; }
	public boolean isFiscalPrinter() { return fiscalPrinter; }
	public void setIsFiscalPrinter(boolean b) { fiscalPrinter = b; }
	public String getCyviRelType() { return Parms.szCyviRelType; }
	public String getSzFiscalSerialNumber() { return szFiscalSerialNumber; }
	public void setFiscalSerialNumber(String s) { szFiscalSerialNumber = s; }
	public int getFiscalClosureNumber() { return fiscalClosureNumber; }
	public void setFiscalClosureNumber(int n) { fiscalClosureNumber = n; }
	public int getAmtToDeposit() { return amtToDeposit; }
	public void setAmtToDeposit(int n) { amtToDeposit = n; }
	public int getCashInTheDrawer() { return cashInTheDrawer; }
	public void setCashInTheDrawer(int n) { cashInTheDrawer = n; }
	public Map<Integer,Integer> getCashCnt() { return cashCnt; }
	public void setCashCnt(int denom, int n) { cashCnt.put(denom, n); }
	public void voidCashCnt() { cashCnt.clear(); }
	public boolean isAwaitingAgeVerify() { return awaitingAgeVerify; }
	public void setAwaitingAgeVerify(boolean b) { awaitingAgeVerify = b; }
	public boolean isAgeVerified() { return ageVerified; }
	public void setAgeVerified(boolean b) { ageVerified = b; }
	public void setSearchItemInProgress(boolean b) { searchItemInProgress = b; }
	public boolean isPaymentRunning() { return T_Manager != null && T_Manager.isPaymentInProgress(); }
	public int getObteVanTable() { return obteVanTable; }
	public void setObteVanTable(int n) { obteVanTable = n; }
	public Object getOrderNumber() { return T_Manager.getTransactionNumber(); }
	public void setLocked(boolean b) { LOCKED = b; }
	public String getReasonType() { return reasonType; }
	public void setKioskId(String s) { kioskid = s; }
	public CustAccount getCurrentCustAccount() { return currentCustAccount; }
	public void setCurrentCustAccount(CustAccount c) { currentCustAccount = c; }
	public void clearCurrentCustAccount() { currentCustAccount = null; }
}
