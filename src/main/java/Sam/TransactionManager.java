/*
 * Holds one till sale and turns it into receipts and log records. Lines sit in pluArray (itemLines
 * used, voided lines kept in place, most public methods taking 1-based ids) and payments in
 * tenderArray (tenderCount used). addItem, voidItem, the update* methods, addTender and
 * voidTenderEntry keep runningTotal, balanceDue, discount sums, ticket limits and the per-rate
 * vatTable in step. logPrintMail then prints the receipt, stores the fiscal document and writes
 * item, tender, customer, VAT, end and header records in one numbered sequence. resetAll clears
 * the state and draws the next transaction number. Fiscal-printer reads block, pumping messages,
 * until a reply arrives or 30 seconds pass.
 */
package Sam;

import Sam.relay.Relay;
import Sam.relay.RelayState;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.multimap.HashSetValuedHashMap;

import zalsara.CyviRelResponseSignature;

import peldeTra.AcceptedMealVouchers;
import peldeTra.ComandaList;
import peldeTra.ReturnPoints;
import peldeTra.TenderRecord;
import peldeTra.VatTable;
import aldetec.Voucher;
import zenvifen.MainElvis;
import zenvifen.SendYB;
import argo.jdom.JsonObjectNodeBuilder;
import catalina.Catalina;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import java.util.Calendar;
import json.JsonMessage;
import jwebsocket.ParmVal;
import zenvifen.XactNumber;
import java.util.Iterator;
import java.util.Map;
import argo.jdom.JsonNode;
import peldeTra.ItemUnitDescrAndDecimals;
import zenvifen.TmpData;
import java.util.Set;
import cyvirel.RTFiscalDocumentComment;
import cyvirel.RTFiscalDocumentItemBase;
import zenvifen.FormatCurrency;
import zenvifen.ServerRT;
import java.text.ParseException;
import org.apache.commons.lang3.StringUtils;
import bratevex.CyviRelException;
import bratevex.CyviRelTypeUnknownException;
import cyvirel.RTConstantsAndEnums;
import cyvirel.RTFiscalDocument;
import cyvirel.RTFiscalDocumentDiscount;
import cyvirel.RTFiscalDocumentHeader;
import cyvirel.RTFiscalDocumentPayment;
import cyvirel.RTFiscalDocumentSaleItem;
import cyvirel.CyviRelAdapterBase;
import bratevex.CyviRelDBException;
import bratevex.CyviRelNotInitializedException;
import peldeTra.ActionPvar;
import Obtevan.Rdb_log_cust_account;
import Obtevan.Rdb_log_tender;
import json.JsonUtil;
import Obtevan.Rdb_log_gift_item;
import Obtevan.Rdb_log_info;
import Obtevan.Rdb_log_item;
import Obtevan.Rdb_log_receipt;
import Obtevan.Rdb_log_ref_item;
import peldeTra.TotalDiscount;
import Obtevan.Rdb_log_fisc;
import Obtevan.Rdb_log;
import Obtevan.Rdb_log_email;
import Obtevan.Rdb_log_eot;
import Obtevan.Rdb_log_invoice;
import Obtevan.Rdb_log_resumed;
import Obtevan.Rdb_log_vat;
import zenvifen.DeviceId;
import Obtevan.Rdb_log_authorization;
import Obtevan.Rdb_log_voucher;
import zenvifen.BarcodeTable;
import java.text.DateFormat;
import java.util.Locale;
import peldeTra.DenominationType;

/* CLASS DESCRIPTION : Object manages a selling transaction
 */

public class TransactionManager implements Cloneable,MsgConstants
{
  /**
   * Shared scratch timestamp. initStartOfTransaction sets it to the start time, but logReceipt,
   * logHeader, logEot, logEmail, logResumed and logFiscalClosure all overwrite it with the current
   * time. After any of them it no longer holds the start, and the kitchen ticket in logPrintMail
   * prints whatever it holds at that moment.
   */
  Date date = new Date();                                       
  /**
   * Pattern for every stored time stamp. The logging code appends ".0" to its output, so each
   * record carries a fraction-of-second part. SimpleDateFormat keeps internal state, so these
   * shared instances are only sound when one thread at a time formats with them.
   */
  SimpleDateFormat simpleDateformat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
  SimpleDateFormat simpleHourformat = new SimpleDateFormat ("HH:mm:ss"); 
  

  /**
   * Customers attached to the sale, in the order they were added. Many log, print and void paths
   * read only index 0, so the first card is the one charged with coupons, gift items and vouchers.
   * addCustomer decides whether a further card is rejected or replaces the first.
   */
  ArrayList<Customer> customerArray = new ArrayList<Customer>();
  /**
   * Lines set aside for a split bill. resetAll marks the checked ones with bit 0x80 in itemType.
   * splitItemsStillToPay looks here for lines not yet checked. reSendTransactionWithItemPaid sells
   * the unmarked lines again and then empties the list.
   */
  ArrayList<Plu> originalPluA = new ArrayList<Plu>();
  /**
   * Paper meal vouchers accepted in this sale. voidTenderEntry finds the one whose tenderInd
   * equals the voided tender index and clears its bToConfirm. cleanPayments starts a new list.
   */
  ArrayList<AcceptedMealVouchers> upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
  /**
   * Keyed by digital coupon code. voidDigitalCoupon passes the value stored for a code along with
   * the uncheck request, and resetAll clears the map for the next sale.
   */
  HashMap<String, String> usedDigitalCoupons = new HashMap<String, String>();
  /**
   * Several ReturnPoints per key. logRefundItem reads the entries for a returned line to split the
   * returned points by campaign and initiative, and resetAll clears it for the next sale.
   */
  public HashSetValuedHashMap<Integer, ReturnPoints> elvisReturnPoints = new HashSetValuedHashMap<Integer, ReturnPoints>();

  /**
   * Item lines in sale order, sized from Parms.maxItem. Slots 0 to itemLines-1 are in use. A
   * voided line keeps its slot with voided set, so loops skip such lines instead of compacting the
   * array, and slot indices stay valid for the 1-based ids sent to the GUI. resetAll allocates a
   * fresh array.
   */
  public Plu[] pluArray = new Plu[Parms.maxItem];
  /**
   * Slot count of tenderArray. cleanPayments and resetAll rebuild the array with the literal 50,
   * which matches this value.
   */
  public final int MAX_PAYMENTS = 50;
  /**
   * Payment entries in the order they were added. Slots 0 to tenderCount-1 are in use. Voided
   * entries keep their slot with bVoided set, and change and rounding entries are stored here
   * alongside real payments.
   */
  public TenderRecord[] tenderArray = new TenderRecord[MAX_PAYMENTS];
  
  /**
   * Tender definitions read from the database by getAllDefinedTenders or
   * getAllDefinedNegativeTenders. Every lookup by tender id scans this array, so one of those two
   * loaders must have run first. The lookups return the stored objects themselves, not copies.
   */
  private TenderRecord[] tenderRecords;

  /**
   * Receipt objects handed through to the discount printer in logPrintMail; nothing in this class
   * assigns them.
   */
  private HtmlReceipt hRcpt;
  private EcommerceReceipt eRcpt;
  /**
   * Copy of the resumed transaction, set by setResumeLog. While it is non-null, logHeader marks
   * the header BL_RESUMED and logPrintMail calls logResumed. resetAll clears it.
   */
  private TransactionList  t_resumed = null;
  private Sam_2 g_ws;
  /**
   * List kept for the caller through setTransArray and getTransArray. resetAll sets it back to
   * null.
   */
  private TransactionList [] transArray = null;
  private Plu[] resumePluArray = null; 
  /**
   * Reply from storing the fiscal document. logPrintMail clears it before building a new one. The
   * footers, addVatDetails and logHeader read the numbers, serial and signature from it, so they
   * only show them after a store has succeeded.
   */
  private CyviRelResponseSignature srtResponse = null;
  
  /**
   * resetAll sets this to null, not back to "", so callers reading it after a reset can get null.
   */
  private String campaignDescrForBollini = "";
  /**
   * "n/a" means no answer yet. executeZread resets it to "n/a", waits while it still holds that
   * value, and treats "KO" as a failed closure.
   */
  private String szDailyClosResult = "n/a";
  private String customerDetails = null;
  /**
   * Start time as formatted text. Log records use it, with ".0" appended, as their time stamp, so
   * every record of one sale carries the same start time. deletePartialBillReference also matches
   * on it.
   */
  private String szStartOfTransaction;
  

  /**
   * Null until initStartOfTransaction runs. injectManualTotPromo treats null as "no sale yet" and
   * then skips the total resync. logHeader and logEot keep their end stamp at least one second
   * after this value.
   */
  public Date dtStartOfTransaction;  
  public boolean useScontrinoChiaroForBottomLine = false;
  public boolean useCustomizedLayoutForBottomLine = false;

  /**
   * Changed only through setPaymentInProgress, which recomputes the displayed status right away.
   */
  private boolean paymentInProgress = false;
  private boolean transInProgress = false;
  
  private boolean mailReceipt = false;

  /**
   * When true, updateItemPrice stores the entered price with its sign flipped, so refund lines
   * carry negative prices.
   */
  private boolean offlineRefundXct = false;
  private boolean xctWithSplitPayment = false;
  private boolean preservePldFile;
  private int refundInvoiceNum =-1;
  private String refundInvoiceDate = "";
  /**
   * The value 1234 is replaced as soon as resetAll runs. The constructor that takes sellNotAllowed
   * never calls resetAll, so it keeps this value.
   */
  private int transactionNumber = 1234; 
  private int itemCount = 0;
  private int comboItemCount = 0;
  private int refundVoucherCount = 0;
  private boolean refundClosedWithCash = false;
  /**
   * Number of used slots in tenderArray. addTender writes at this index and then increments it.
   */
  public int tenderCount = 0;
  /**
   * Amount from total rounding. getRoundTotal reports 0 whenever any non-cash, non-rounding tender
   * is active. addTender sets this to 0 when it adds any tender whose type is not CASH, and
   * beSureToVoidAllCashEntries does the same when it voids a rounding entry.
   */
  private int roundTotal = 0;
  /**
   * Transaction type code checked against literal values across the class (12, 13, 25, 26, 29, 32,
   * 999). It chooses tender queries, logging signs and whether a fiscal document is sent. resetAll
   * sets it back to 0.
   */
  private int xact_type = 0; // used to force print without MSG_RECEIPT_VOID_TOP
  private int acceptedDigitalCoupon = 0;
  private boolean bUserInput = false;
  /**
   * The printer-side receipt for the sale. logPrintMail and the billing reprints write into it,
   * then call printReceipt to send it out.
   */
  public Receipt receipt = new Receipt();  
  private boolean hasComment = false;
  private String commentToPrint = "";

  //---------------------------------------------------- Start - Error Display
  static final String STATUS_IDLE = "IDLE";
  static final String STATUS_SELLING = "SELLING";
  static final String STATUS_SUPERVISOR = "SUPERVISOR";
  static final String STATUS_PAYMENT = "PAYMENT";
  static final String STATUS_LOCKED = "LOCKED";
  /**
   * Current kiosk status. Only setSamStatus writes it, and it logs each change of value.
   */
  private String samStatus = STATUS_IDLE;
  /**
   * Error text shown to the user. A non-null error forces level "danger", which detectSamStatus
   * turns into the danger relay state.
   */
  private String samError = null;
  private String samErrorLevel = null;
  //---------------------------------------------------- End - Error Display

  //this constants are used in payment method
  int tempBookedPoints=0;
  int tempWithdrawalPoints=0;
  int tempDirectPoint = 0;
  int ptsConvertedInMoney=0;
  int campaignIdToLog=0;
  int initiativeIdToLog=0;
  /**
   * Counter for the log_info records written by logInfo. setSequenceInfoToLog moves it, and each
   * logInfo call increments it first.
   */
  int sequenceToLog=0;
  int sequenceInfoToLog=0;
  
  /**
   * A blank Customer object that nothing in this class reads; customerArray holds the customers of
   * the sale.
   */
  Customer customer = new Customer();
  
  // Flag for handling Void transaction requirements
  boolean xactVoided = false;
  
  /**
   * Receipt lines gathered for this sale. logReceipt turns them into one JSON array record.
   * logPrintMail and log clear the list after use.
   */
  public ArrayList<NewReceiptLines> logreceipt = new ArrayList<NewReceiptLines>();
  
  //---------------------------------------------------------------------- Start - Discount Operator Manual
  private int manualDiscPerc;
  /**
   * manualDiscAmt and manualDiscPerc are set just before a manual discount is applied.
   * updateManualDiscount uses the amount when it is non-zero and the percentage otherwise, then
   * sets both to 0.
   */
  private int manualDiscAmt;
  private int discReasonCode;
  private String discReasonCodeDescription;
  /**
   * Reason codes picked by position. The discount methods read rCodes[val-1], and val -1 means the
   * default reason "1" with no lookup.
   */
  ReasonCodeRecords [] rCodes;
  private int returnedPoints = 0; 
  //---------------------------------------------------------------------- End - Discount Operator Manual
  public int roundLogged = 0; 
  public int comboSum = 0; // combodeal
  /**
   * Points spent or loaded by point-priced lines. voidItem takes the line's threshold or gift
   * points back out of these totals.
   */
  public int usedPointsAsDiscount = 0;
  public int usedPointsForGift = 0;
  public int loadPoints = 0;
  
  /**
   * True only while the partialBill overload of logPrintMail is running. It makes the
   * clear-receipt printer print a partial bill and skip vouchers.
   */
  public boolean partialBill = false;
  private final int maxNonFiscalLines = 99 ; //Numero di righe non fiscali
                                       
  private boolean isTotalManualDiscount = false;                  
  
  /**
   * celiacAmount and maxTicketAmount sum the parts of the sale that may be paid with celiac credit
   * or meal tickets, net of line discounts. Every method that adds, voids or changes a line
   * adjusts them. maxPercTicketAmount is maxTicketAmount times
   * deviceOptions.maxPercPayableWithTicket / 100, rounded by n0_perc_disc_mode.
   */
  private int celiacAmount = 0;
  private int maxTicketAmount = 0;
  private int maxPercTicketAmount = 0;
  /**
   * Gross sum of price times qty for all enabled lines, before discounts. getNetTotal subtracts
   * the discount sums from it.
   */
  private int runningTotal = 0;
  /**
   * Amount still owed. It grows with each item and drops with each payment, and goes negative once
   * the customer has overpaid. addTender and voidTenderEntry keep it in step with tenderArray.
   */
  private int balanceDue = 0;
  /**
   * Units voided. getItemCount subtracts this and comboItemCount from itemCount.
   */
  private int itemVoided = 0;
  private int itemLines = 0;
  /**
   * Change owed to the customer, set from the first negative non-rounding tender in addTender.
   */
  private int changeAmt = 0;
  private int discTotPerc = 0;
  private int discTotAllw = 0;
  /**
   * Sum of item-level discounts. getNetTotal subtracts it. updateManualDiscount and voidItem
   * adjust it as line discounts come and go.
   */
  private int discItemSum = 0;
  private int totPoints = 0;
  private int itemPoints = 0;
  /**
   * Discounts on refunded lines. getNetTotal adds this back, and logCustomerDetails logs it as a
   * MINUS discount when it is non-zero.
   */
  private int discRefundItem = 0 ;
  /**
   * originalXact and originalAmount are set only for the length of one logHeader call by the
   * overloads that take them, then set back to 0 and -1.
   */
  private int originalXact = 0;
  private int originalAmount = -1;
  private int comandaOrigXact = -1;
  /**
   * Fiscal-printer results. The get* readers put in a sentinel (-1 or -2), send a request, then
   * wait until the matching setter replaces it. A sentinel left in place means no reply came.
   */
  private int fiscalCancelResult = -1;
  private int fiscalPrinterTotal = -1;
  private int fiscalReceiptNumber = -1;
  private int nonFiscalReceiptNumber = -1;
  private int fiscalPrinterGrandTotal = -1;
  private int zReadRequired = -1;
  
  /**
   * employeeDiscount is the absolute sum of employee-discount line prices, and howManyEmployeeDisc
   * is their count. logPrintMail spreads the sum over the following sold lines and counts both
   * down as it goes.
   */
  private int employeeDiscount = 0;
  private int howManyEmployeeDisc = 0;
  public boolean bl_pre_pay_card = false ;
  public boolean bl_voucher = false;
  public boolean bl_loyalty = false;
  
  private boolean invoice = false;
  
  private boolean automaticPrintInvoice = false; // Print automatically receipt after refund
  private boolean automaticPrintCreditNote = false;
  
  // HashMap structure for tracking different VAT codes 
  public HashMap<String, VatTable> vatTable = new HashMap<String, VatTable>();
  
  // Standard Bonifico Offline Xct Objects
  public EftBilling billing;
  /**
   * Billing printed after the receipt when non-null. resetAll, reprintBilling and pinPadInit leave
   * these fields null once they finish.
   */
  public EftBilling UPBbilling; // Object for EftInvoice and Upload UPB ONLINE
  /**
   * Resumed comanda used by logResumed when t_resumed is null. resetAll does not clear it.
   */
  public ComandaList c_resumed = null;
  
  // Flag to be used for UPB Online/UPB Bonifico before payment
  public boolean needUPBConfirm = false;
  
  // string for request Invoice before a payment
  public String customerToInvoice = null;
  
  // Partial Payment amount
  public int splitTenderAmount = 0;
  
  /**
   * Count passed to printDirectVouchers once the receipt is closed. Zero means no direct vouchers
   * are printed.
   */
  public int printDirectVoucher = 0;
  
  /**
   * Code of the default item added for a refund voucher. logPrintMail does not log a type-4 line
   * with this code.
   */
  private String defaultItemRefCode = null;
  
  // List of Vouchers used in each transaction
  private List<String> voucherList = new ArrayList<String>();

  // Standard Types of Discount:
  private final int TOT_DISC_TYPE=  1;
  /**
   * discountOverLimit reads 0 as item limits and any other value as total limits. TOT_DISC_TYPE
   * and ITM_DISC_TYPE name those two values, though the calls pass plain 1 and 0.
   */
  private final int ITM_DISC_TYPE = 0;
    
  /* FUNCTION NAME : setRefundClosedWithCash
     DESCRIPTION : set boolean to true when a refund is closed with finalize cash
     ARGUMENTS : refundClosedWithCash (boolean) : true is refund is closed with cash
     RETURNS : none
     COMMENTS : 
  */
  public void setRefundClosedWithCash(boolean refundClosedWithCash){
    
    // When true, logPrintMail skips printing promotion vouchers after the receipt.
    this.refundClosedWithCash = refundClosedWithCash;
  
  }
  
  /* FUNCTION NAME : setComboItemPrice
  DESCRIPTION : set the combo item price
  ARGUMENTS : comboSum (int), index (int) 1-based item position
  RETURNS : none
  COMMENTS : combodeal
 */

public void setComboItemPrice( int comboSum, int index){
  
  // index is the 1-based line id. logItem logs this price as the original price of type-13 lines,
  // and logPrintMail prints it times qty as the combo total.
  pluArray[ index - 1].comboItemPrice = comboSum;
  
}  


public void setComboItemDept(int dept , int index ){
  
  // Departments are stored as text, so the number is turned into its decimal string.
  pluArray[ index - 1].dept = dept + "";
  
}  


/* FUNCTION NAME : getRefundVoucherCount
DESCRIPTION : 
ARGUMENTS : none
RETURNS : refundVoucherCount (int) : number of refund vouchers
COMMENTS : 
*/
public int getRefundVoucherCount(){

return refundVoucherCount;

}

/**
 * @return the acceptedDigitalCoupon
 */
public int getAcceptedDigitalCoupon() {
    return acceptedDigitalCoupon;
}

public int getPtsConvertedInMoney() {
  return ptsConvertedInMoney;
}
  
public int getCampaignIdToLog() {
  return campaignIdToLog;
}

public int getInitiativeIdToLog() {
  return initiativeIdToLog;
}


public int getReturnedPoints() {
  return returnedPoints;
}

public boolean getIsTotalManualDiscount() {
  return isTotalManualDiscount;
}


/* FUNCTION NAME : setRefundVoucherCount
DESCRIPTION : 
ARGUMENTS : refundVoucherCount (int) : number of refund vouchers
RETURNS : none
COMMENTS : 
*/
public void setRefundVoucherCount(int refundVoucherCount){

this.refundVoucherCount = refundVoucherCount;

}


/* FUNCTION NAME : setTransInProgress
DESCRIPTION : 
ARGUMENTS : transInProgress (boolean) 
RETURNS : none
COMMENTS : 
*/
public void setTransInProgress(boolean transInProgress) {
  this.transInProgress = transInProgress;
}

/**
 * @param acceptedDigitalCoupon the acceptedDigitalCoupon to set
 */
public void setAcceptedDigitalCoupon(int acceptedDigitalCoupon) {
    this.acceptedDigitalCoupon = acceptedDigitalCoupon;
}


public void setPtsConvertedInMoney(int ptsConvertedInMoney) {
  this.ptsConvertedInMoney = ptsConvertedInMoney;
}


public void setCampaignIdToLog(int campaignIdToLog) {
  this.campaignIdToLog = campaignIdToLog;
}

public void setInitiativeIdToLog(int initiativeIdToLog) {
  this.initiativeIdToLog = initiativeIdToLog;
}

public void setReturnedPoints(int returnedPoints) {
  this.returnedPoints = returnedPoints;
}

public void setManualDiscPerc(int val){

  this.manualDiscPerc = val;

}

public void setManualDiscAmt(int val){

  this.manualDiscAmt = val;

}

public void setdiscReasonCode(int val){

  this.discReasonCode = val;

}

public void setdiscReasonCodeDescr(String val){
  
  this.discReasonCodeDescription = val;
  
}

/* FUNCTION NAME : getMaxNonFiscalLines
DESCRIPTION : 
ARGUMENTS : none
RETURNS : max number of non fiscal lines
COMMENTS : 
*/
public int getMaxNonFiscalLines() {
  return maxNonFiscalLines;
}


/**
 * Works out the kiosk status and relay light in a fixed order: LOCKED wins, then SUPERVISOR, then
 * SELLING or IDLE, and PAYMENT overrides the last two. The order matters. A locked terminal turns
 * the relay off even with items on it, and supervisor mode shows BUSY however the sale stands.
 */
public void detectSamStatus() {
  // LOCKED
  if (g_ws.LOCKED) {
    setSamStatus(STATUS_LOCKED);
    Relay.setState(RelayState.OFF, g_ws);
    return;
  }
  // SUPERVISOR
  if (g_ws.supervisor.supervisorMode) {
    setSamStatus(STATUS_SUPERVISOR);
    Relay.setState(RelayState.BUSY, g_ws);
    return;
  }
  // A sale counts as active when it has items, or, on device type 20, when the scale is not in the
  // "tare" state.
  Boolean isSelling = false;
  // SELLING
  if (getItemCount() > 0)
    isSelling = true;
  // a weight on a scale device counts as selling
  if (!isSelling)
    if (g_ws.getDeviceType() == 20)
      if (!Scale.state.equals("tare"))
        isSelling = true;
  // Danger is chosen when the error level is "danger", a supervisor is awaited or the scale
  // reports a weight error. Otherwise a supervisor needed for payment gives WARNING, and anything
  // else gives SUCCESS.
  if (isSelling) {
    if ((samErrorLevel != null && samErrorLevel.equals("danger"))
        || g_ws.supervisor.waitingForSupervisor
        || Scale.state.equals("plu:weight:error")) {
      Relay.setState(RelayState.DANGER, g_ws);
    } else if (g_ws.supervisor.requireSupervisorForPayment) {
      Relay.setState(RelayState.WARNING, g_ws);
    } else {
      Relay.setState(RelayState.SUCCESS, g_ws);
    }
    setSamStatus(STATUS_SELLING);
  } else {
    Relay.setState(RelayState.OFF, g_ws);
    setSamStatus(STATUS_IDLE);
  }
  // Checked last so a payment in progress shows as PAYMENT even though the relay light was already
  // set from the sale state.
  if (isPaymentInProgress())
    setSamStatus(STATUS_PAYMENT);
}

public void setSamStatus(String status) {
  if (!samStatus.equals(status)) {
    // Logs only on a real change, so repeated calls with the same status leave no trace in the
    // log.
    BaseElvis.logger.finest("NEW SAM STATUS IS " + status);
  }
  samStatus = status;
}

public void setSamError(String err){
  // Element 0 of the trace is getStackTrace itself and element 1 is this method, so element 2 is
  // the caller, whose class and method go into the log line.
  StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
  StackTraceElement e = stacktrace[2];
  if (err != null) {
    samError = err;
    samErrorLevel = "danger";
  } else {
    samError = null;
    // Clearing the error still leaves level "warning" while a supervisor is needed for payment, so
    // detectSamStatus keeps the warning light.
    samErrorLevel = (g_ws.supervisor.requireSupervisorForPayment) ? "warning" : null;
  }
  SamMain.logger.info("Set SAM ERROR to: '" + samError + "' - Caller: " + e.getClassName() + "." + e.getMethodName());
}
public String getSamStatus(){
  return samStatus;
}
public String getSamError(){
  return samError;
}
public String getSamErrorLevel(){
  return samErrorLevel;
}


public String getCommentToPrint() {
  return commentToPrint;
}

public void setCommentToPrint(String comment) {
  this.commentToPrint = comment;
}

public void setXACTVoided(boolean isVoided){

  this.xactVoided = isVoided;
  
}

public boolean isbUserInput() {
  return bUserInput;
}

public boolean hasComments() {
  return hasComment;
}

public void SetHasComments(boolean hasComm) {
  this.hasComment = hasComm;
}


/* FUNCTION NAME : TransactionManager
*/
public TransactionManager(Sam_2 ws ) throws RemoteException
{ 
  // Main constructor. It binds the session, drops any ecommerce order, and runs a full reset,
  // which draws a new transaction number and clears every total.
  Sam_2.logger.info("## new TransManager hasComment =  " + this.hasComment);
  
  g_ws = ws;
  ws.ecommerceOrder = null;
  resetAll(false,false);
  
  // Runs after resetAll, which may already have flagged these lines, so a new manager never
  // carries split-bill lines over.
  if(originalPluA.size() > 0)    
    originalPluA.clear();

}

/* FUNCTION NAME : TransactionManager
   DESCRIPTION : this constructor is used in Resum Feature
   Param: preservePldFile: used to preserve pld file if we are doing a Resum from PLD
*/
public TransactionManager(boolean preservePldFile, Sam_2 ws ) throws RemoteException
{ 
  // Same as the main constructor except that preservePldFile is passed to resetAll, so a resume
  // from the recovery file keeps that file.
  Sam_2.logger.info("## new TransManager hasComment =  " + this.hasComment);
  
  g_ws = ws;
  ws.ecommerceOrder = null;
  Sam_2.logger.info("preservePldFile = " + preservePldFile);
  resetAll(false,false, preservePldFile);
  
  if(originalPluA.size() > 0)    
    originalPluA.clear();
  
}

public TransactionManager(Sam_2 ws, boolean sellNotAllowed) throws RemoteException
{
  // Lighter constructor. It only binds the session and shows the greeting. With no resetAll,
  // transactionNumber stays 1234 and none of the session-side resets run.
  Sam_2.logger.info("## new TransManager sellnotallowed = " + sellNotAllowed + ", hascomment = " + this.hasComment);
  g_ws = ws;
  g_ws.display2x20.Out(g_ws.deviceOptions.sz_salutation_msg, 0, 0, g_ws);  
}

/* FUNCTION NAME : clone 
	DESCRIPTION : Effettuo il clone del documento
	ARGUMENTS : none
	RETURNS : Object cloned
	COMMENTS : 
*/
@Override
protected Object clone() throws CloneNotSupportedException
{
  // Object.clone copies fields one by one, so the clone shares pluArray, tenderArray, vatTable and
  // the lists with this manager.
  return super.clone();
}


/* FUNCTION NAME : setRunningTotal
DESCRIPTION : running Total
ARGUMENTS : runningTotal (int) - current runnig total

RETURNS : none
COMMENTS : 
*/
public void setRunningTotal(int runningTotal){

  this.runningTotal = runningTotal;
  
}

/* FUNCTION NAME : setzReadRequired
DESCRIPTION : 
ARGUMENTS : zReadRequired (int)
RETURNS : none
COMMENTS : 
*/
public void setzReadRequired(int zReadRequired){

  this.zReadRequired = zReadRequired;

}

/* FUNCTION NAME : setAutomaticPrintCreditNote
DESCRIPTION : Used to print automatically a copy refund at the end of invoice print
ARGUMENTS : none
RETURNS : none
COMMENTS : 
*/
public void setAutomaticPrintCreditNote(){

  // resetAll does not clear this flag, so it stays set until something calls a setter again.
  SamMain.logger.info("#### SET Automatic CreditNote");
  
    this.automaticPrintCreditNote = true;

}




/* FUNCTION NAME : setAutomaticPrintInvoice
DESCRIPTION : 
ARGUMENTS : none
RETURNS : none
COMMENTS : 
*/
public void setAutomaticPrintInvoice(){

  SamMain.logger.info("#### SET Automatic Print Invoice");
  this.automaticPrintInvoice = true;

}

void setVoucherCode (String code){
  
  // Codes added here are the ones releaseVouchers can free later, either all at once or one by
  // code.
  this.voucherList.add(code);
  
  SamMain.logger.info("VOUCHER CODE: " + code + " added to LIST");
  
}




/* FUNCTION NAME : setMaxPercTicketAmount
DESCRIPTION : 
ARGUMENTS : maxPercTicketAmount (int)
RETURNS : none
COMMENTS : 
*/
public void setMaxPercTicketAmount(int maxPercTicketAmount){

  this.maxPercTicketAmount = maxPercTicketAmount;
  
}

/* FUNCTION NAME : setRefundInvoiceDate
DESCRIPTION : 
ARGUMENTS : refundInvoiceDate (String)
RETURNS : none
COMMENTS : 
*/
public void setRefundInvoiceDate(String refundInvoiceDate){

  // Turns an ISO stamp with a T separator into the space-separated form used elsewhere in the
  // logs.
  this.refundInvoiceDate = refundInvoiceDate.replace("T", " ");

}


/* FUNCTION NAME : setRefundInvoiceNum
DESCRIPTION : 
ARGUMENTS : refundInvoiceNum (int)
RETURNS : none
COMMENTS : 
*/
public void setRefundInvoiceNum(int refundInvoiceNum){

  this.refundInvoiceNum = refundInvoiceNum;

}


/* FUNCTION NAME : setbUserInput
DESCRIPTION : set user input
ARGUMENTS : bUserInput (boolean) - set boolean true when there's a user input, false otherwise
RETURNS : none
COMMENTS : 
*/
public void setbUserInput(boolean bUserInput){

  this.bUserInput = bUserInput;
  
}

/* FUNCTION NAME : setCeliacAmount
DESCRIPTION : Celiac Amount set
ARGUMENTS : celiacAmount (int) 
RETURNS : none
COMMENTS : 
*/
public void setCeliacAmount(int celiacAmount){

  this.celiacAmount = celiacAmount;
  
}

/* FUNCTION NAME : setMaxTicketAmount
DESCRIPTION : Max Number of Ticket set Amount
ARGUMENTS : maxTicketAmount (int) 
RETURNS : none
COMMENTS : 
*/
public void setMaxTicketAmount(int maxTicketAmount){

  this.maxTicketAmount = maxTicketAmount;
  
}


/* FUNCTION NAME : set_xact_type
DESCRIPTION : 
ARGUMENTS : x_type (int) 
RETURNS : none
COMMENTS : 
*/
public void set_xact_type(int x_type){

  this.xact_type = x_type;
  
}

public void setResumePluArray(Plu[] resumePluArray)
{
  this.resumePluArray = resumePluArray;
}

/* FUNCTION NAME : setFiscalCancelResult
	DESCRIPTION : Stores the result of the fiscal cancel print
	ARGUMENTS : fiscalCancelResult (int)
	RETURNS : none
	COMMENTS : 
*/
public void setFiscalCancelResult(int fiscalCancelResult)
{
  this.fiscalCancelResult = fiscalCancelResult;
}

public void setNonFiscalReceiptNumber(int nfrNum)
{
  this.nonFiscalReceiptNumber = nfrNum;
}

public void setFiscalReceiptNumber(int rNum)
{
  this.fiscalReceiptNumber = rNum;
}

public void setFiscalPrinterTotal(int fiscTot)
{
  this.fiscalPrinterTotal = fiscTot;
}

public void setFiscalPrinterGrandTotal(int grandTot)
{
  this.fiscalPrinterGrandTotal = grandTot;
}

public void setSzDailyClosResult(String szDailyClosResult){
  
  this.szDailyClosResult = szDailyClosResult;
  
}



public void setTransArray(TransactionList[] transArray){
  
  this.transArray=transArray;
  
}

/* FUNCTION NAME : setCustomerDetails
DESCRIPTION : sets the customer details
ARGUMENTS : cust
RETURNS : none
COMMENTS : 
*/


void setCustomerDetails(String cust){
  
  this.customerDetails = cust;
  
}


/* FUNCTION NAME : setInvoice
DESCRIPTION : Sets the invoice Flag to true/false
ARGUMENTS : value (boolean) 
RETURNS : none
COMMENTS : 
*/
void setInvoice(boolean value){
  SamMain.logger.info("#### Invoice SET "+value);
  this.invoice = value;
  
}

/* FUNCTION NAME : setDefaultRefItemCode
DESCRIPTION : Sets the default reference item code
ARGUMENTS : defaultItemRefCode (String)
RETURNS : none
COMMENTS : 
*/
void setDefaultRefItemCode (String defaultItemRefCode){
    
  this.defaultItemRefCode = defaultItemRefCode;
      
}


/* FUNCTION NAME : setItemPoints
DESCRIPTION : total customer loyalty item points in transaction set 
ARGUMENTS : itemPoints (int) 
RETURNS : none
COMMENTS : 
*/
public void setItemPoints(int itemPoints){

  this.itemPoints = itemPoints;
  
}

/* FUNCTION NAME : setdiscTotPerc
DESCRIPTION : total percentage discount
ARGUMENTS : amt (int) discount amount
RETURNS : none
COMMENTS : 
*/
void setdiscTotPerc(int amt)
{
  this.discTotPerc = amt;
}

/* FUNCTION NAME : setdiscTotAllw
	DESCRIPTION : total allowance discount
	ARGUMENTS : amt (int) discount amount
	RETURNS : none
	COMMENTS : 
*/
void setdiscTotAllw(int amt)
{
  this.discTotAllw = amt;
}



/* FUNCTION NAME : setDiscTotPoints
	DESCRIPTION : Point total discount
	ARGUMENTS : pts (int) discount points
	RETURNS : none
	COMMENTS : 
*/

void setDiscTotPoints(int pts)
{
  this.totPoints = pts;
}

public void setMailReceipt(boolean b)
{
  this.mailReceipt = b;
}

/* FUNCTION NAME : setDiscItemSum
     DESCRIPTION : I set Item Discount value
     ARGUMENTS : disc (int)
     RETURNS : none
     COMMENTS : 
*/


public void setDiscItemSum(int disc){


  this.discItemSum = disc;

}



public void setDiscRefundItem(int discRefundItem){


  this.discRefundItem = discRefundItem;

}


/* FUNCTION NAME : setResumeLog
DESCRIPTION : Clone of last resumed transaction for having payment in resume transaction
ARGUMENTS : resumedTrans (TransactionList)
RETURNS : none
COMMENTS : 
*/
public void setResumeLog(TransactionList resumedTrans){
  
  // Stores a copy, so later changes to the caller's object do not change what logResumed writes.
  this.t_resumed = (TransactionList) resumedTrans.clone();
  
}

public void setResumedComanda(ComandaList resumedComanda){
  
  this.c_resumed = (ComandaList) resumedComanda.clone();
  
}


/* FUNCTION NAME : setTransactionNumber
DESCRIPTION : Set last transaction number
ARGUMENTS : xact (int)
RETURNS : none
COMMENTS : 
*/
public void setTransactionNumber(int xact){
  
  this.transactionNumber = xact;

}

/* FUNCTION NAME : setSzStartOfTransaction
DESCRIPTION : Sets the string initialized from the receipt
ARGUMENTS : szStartOfTransaction (String)
RETURNS : none
COMMENTS : [MSG_RECEIPT_DATE_TIME][Date] 
*/

public void setSzStartOfTransaction(String szStartOfTransaction)
{
  this.szStartOfTransaction = szStartOfTransaction;
}

/* FUNCTION NAME : setPaymentInProgress
DESCRIPTION : Set boolean to true when a payment is in progress
ARGUMENTS : paymentInProgress (boolean)
RETURNS : none
COMMENTS : 
*/
public void setPaymentInProgress(boolean paymentInProgress)
{
  this.paymentInProgress = paymentInProgress;
  // Status is recomputed at once, so the GUI moves into or out of PAYMENT in the same call.
  detectSamStatus();
  
}

public void setBalanceDue(int balDue)
{
  this.balanceDue = balDue;  
}

/* FUNCTION NAME : setComandaOrigXact
DESCRIPTION : Save here xactID when this transaction will be a resume of a previous one
   (for restoring saved details at payment)
ARGUMENTS : currXact (int)
RETURNS : none
COMMENTS : */

public void setComandaOrigXact(int currXact){
  
  this.comandaOrigXact = currXact;

}

public boolean isOfflineRefundXct() {
  return offlineRefundXct;
}

public void setXctWithSplitPayment(boolean xctWithSplitPayment) {
    
   this.xctWithSplitPayment = xctWithSplitPayment;
   
  }

public void setOfflineRefundXct(boolean offlineRefundXct) {
  
   this.offlineRefundXct = offlineRefundXct;
   
  }


/* FUNCTION NAME : setRoundTotal
DESCRIPTION : Set roundTotal value
ARGUMENTS : roundTotal (int)
RETURNS : none
COMMENTS : 
*/
public void setRoundTotal(int roundTotal)
{
  SamMain.logger.info("#### Setting round Total with  " + roundTotal);
  
  this.roundTotal = roundTotal;
}


/* FUNCTION NAME : setCampaignDescrForBollini
DESCRIPTION : Campaign description for bollini
ARGUMENTS : campaignDescrForBollini (String) - current campaign description
RETURNS : none
COMMENTS : 
*/
public void setCampaignDescrForBollini(String campaignDescrForBollini){

  this.campaignDescrForBollini = campaignDescrForBollini;
  
}

public boolean isRefundClosedWithCash(){

  return this.refundClosedWithCash;
  
} 

public int getComboItemCount(){
  
  return this.comboItemCount;
  
}

public boolean getAutomaticPrintInvoice(){
  
  SamMain.logger.info("#### GET Automatic Print Invoice " + automaticPrintInvoice);

    return this.automaticPrintInvoice;
 
}


public boolean getAutomaticPrintCreditNote(){
  
  SamMain.logger.info("#### GET Automatic Print CreditNote " + automaticPrintCreditNote);

    return this.automaticPrintCreditNote;
 
}


/* FUNCTION NAME : getzReadRequired
DESCRIPTION : 
ARGUMENTS : none
RETURNS : zReadRequired (int)
COMMENTS : 
*/
public int getzReadRequired(){
  
  return this.zReadRequired;
  
}


/* FUNCTION NAME : getRefundInvoiceDate
DESCRIPTION : 
ARGUMENTS : none
RETURNS : refundInvoiceDate (String)
COMMENTS : 
*/
public  String getRefundInvoiceDate(){
  
  return this.refundInvoiceDate;
  
}


/* FUNCTION NAME : getCampaignDescrForBollini
DESCRIPTION : 
ARGUMENTS : none
RETURNS : campaignDescrForBollini (String)
COMMENTS : 
*/
public String  getCampaignDescrForBollini(){
  
  return this.campaignDescrForBollini;
  
}

/* FUNCTION NAME : getCeliacAmount
DESCRIPTION : Celiac amount Discount get
ARGUMENTS : real value
RETURNS : celiacAmount, capped at balance due unless realValue
COMMENTS : 
*/
public int getCeliacAmount(boolean realValue){

    // realValue returns the stored amount. Otherwise the amount is capped at balanceDue, so with
    // 800 stored and 500 due it returns 500, never more than is left to pay.
    if(realValue){
      
      return this.celiacAmount;
      
    }
    
    else{
      
      return (this.celiacAmount > this.balanceDue)? this.balanceDue : this.celiacAmount;
      
    }
  
}

/* FUNCTION NAME : getMaxPercTicketAmount
DESCRIPTION : Max Perc Number of Ticket get Amount
ARGUMENTS : none
RETURNS : maxPercTicketAmount capped at balance due
COMMENTS : 
*/
public int getMaxPercTicketAmount(){

  // Same cap as getCeliacAmount. The percentage limit never exceeds what is still owed.
  return (this.maxPercTicketAmount > this.balanceDue)? this.balanceDue : this.maxPercTicketAmount;
  
}


/* FUNCTION NAME : getLastSoldItemIndex
DESCRIPTION : Index of the last item not voided
ARGUMENTS : none
RETURNS : index, -1 if none
COMMENTS : 
*/
public int getLastSoldItemIndex(){

  // Walks backward from the last used slot and returns the first non-voided one. With itemLines 3,
  // slot 2 voided and slot 1 not, it returns 1. It returns -1 when every line is voided or none
  // exist.
  int lastIdx = -1;
  
  
  // Get the position, must keep in account of voided items
  SamMain.logger.info("#### itemLines is " + this.itemLines);
  
  for( int i = this.itemLines-1; i >= 0; i--) {
    
      if( !this.pluArray[i].voided) {
        return i;
      } 
      
      SamMain.logger.info("#### Continue at index " + i);
  }
  
  return lastIdx;
  
}



public boolean isXctWithSplitPayment() {
  
  return xctWithSplitPayment;
  
}

public Plu[] getResumePluArray()
{
  return this.resumePluArray;
}

/* FUNCTION NAME : getInvoice
DESCRIPTION : Returns true if it needs to print an invoice
ARGUMENTS : none
RETURNS : invoice (boolean)
COMMENTS : 
*/

boolean getInvoice(){
  SamMain.logger.info("#### Invoice GET");
  return this.invoice;
  
}

/* FUNCTION NAME : get_xact_type
DESCRIPTION : 
ARGUMENTS : none
RETURNS : xact_type:int
COMMENTS : 
*/
public int get_xact_type(){
  
return this.xact_type;

}

/* FUNCTION NAME : getRoundTotal
DESCRIPTION : Get roundTotal value, 0 for mixed payments
ARGUMENTS : none
RETURNS : roundTotal
COMMENTS : 
*/
public int getRoundTotal()
{
  // Rounding is dropped once any non-cash payment is active, so callers adding it to balanceDue
  // get the plain balance.
  if( mixedPayment()) return 0; 
  else
    return roundTotal;
}

/* FUNCTION NAME : getRefundInvoiceNum
     DESCRIPTION : Original Invoice number
     ARGUMENTS : none
     RETURNS : refundInvoiceNum
     COMMENTS : 
*/
public int getRefundInvoiceNum(){
  
  return this.refundInvoiceNum;

}

/* FUNCTION NAME : getFiscalPrinterTotal
DESCRIPTION : Public accessor
ARGUMENTS : 
RETURNS : fiscalPrinterTotal (int)
COMMENTS : 
*/
public int getFiscalPrinterTotal()
{
  return this.fiscalPrinterTotal;
}

/* FUNCTION NAME : getTenderRecords
	DESCRIPTION : Getter Method per l'array delle tender
	ARGUMENTS : none
	RETURNS : Array di tender
	COMMENTS : 
*/
public TenderRecord[] getTenderRecords(){
  
  return tenderRecords;
  
}


/* FUNCTION NAME : getFiscalCancelResult
DESCRIPTION : Public accessor
ARGUMENTS : 
RETURNS : fiscalCancelReceiptResult(int)
COMMENTS : 
*/
public int getFiscalCancelResult()
{
  return this.fiscalCancelResult;
}

/* FUNCTION NAME : getFiscalReceiptNumber
DESCRIPTION : Return the currentNumber of the receipt issued from printerController. 
ARGUMENTS : - (void)
RETURNS : fiscal/nonFiscalReceiptNumber(int)
COMMENTS : - 
*/
public int getFiscalReceiptNumber(){
  return this.fiscalReceiptNumber;
}

public int getNonFiscalReceiptNumber()
{
  return this.nonFiscalReceiptNumber;
}

public TransactionList [] getTransArray()
{
  return this.transArray;
}

/* FUNCTION NAME : getCustomerDetails
DESCRIPTION : this method is Accessor of customer details
ARGUMENTS : 
RETURNS : customerDetails (String)
COMMENTS : 
*/
String getCustomerDetails(){
  
  return this.customerDetails;
  
}

public boolean getMailReceipt()
{
  return this.mailReceipt;
}

/* FUNCTION NAME : getBalanceDue
	DESCRIPTION : Get balance due
	ARGUMENTS : none
	RETURNS : balanceDue (int)
	COMMENTS : 
*/
public int getBalanceDue(){
  
  return this.balanceDue;
  
}

/* FUNCTION NAME : getTenderCount
DESCRIPTION : Get number of payments
ARGUMENTS : none
RETURNS : tenderCount (int)
COMMENTS : 
*/
public int getTenderCount()
{
  return this.tenderCount;
}

public int getComandaOrigXact()
{
  return this.comandaOrigXact;
}


/* FUNCTION NAME : getChangeAmt
DESCRIPTION : 
ARGUMENTS : none
RETURNS : changeAmt (int)
COMMENTS : 
*/
public int getChangeAmt(){
  
  return this.changeAmt;
  
}


/* FUNCTION NAME : getItemLines
DESCRIPTION : 
ARGUMENTS : none
RETURNS : itemLines (int)
COMMENTS : 
*/
public int getItemLines(){
  
  return this.itemLines;

}

/* FUNCTION NAME : getStartOfTransaction
DESCRIPTION : This function returns the string initialized from the receipt
ARGUMENTS : none
RETURNS : szStartOfTransaction (String)
COMMENTS : [MSG_RECEIPT_DATE_TIME][Date] 
*/
public String getStartOfTransaction()
{
  return this.szStartOfTransaction;
}

/* FUNCTION NAME : getTotalPoints
DESCRIPTION : 
ARGUMENTS : none
RETURNS : totPoints (int)
COMMENTS : 
*/
public int getTotalPoints(){
  
  return this.totPoints;
  
}

/* FUNCTION NAME : getItemPoints
DESCRIPTION : total customer loyalty item points in transaction get 
ARGUMENTS : none
RETURNS : itemPoints (int)
COMMENTS : 
*/
public int getItemPoints(){
  
  return this.itemPoints;
  
}
/* FUNCTION NAME : getItemVoidedCnt
DESCRIPTION : Number of voided items
ARGUMENTS : none
RETURNS : itemVoided (int)
COMMENTS : 
*/
public int getItemVoidedCnt() {
  
  return this.itemVoided;
  
}

/* FUNCTION NAME : getTransactionNumber
DESCRIPTION : Get current number of transaction
ARGUMENTS : none
RETURNS : Number of current transaction
COMMENTS : 
*/
public int getTransactionNumber(){
  
  return this.transactionNumber;
  
}

/* FUNCTION NAME : getRunningTotal
DESCRIPTION : Get running Transaction  Amount
ARGUMENTS : none
RETURNS : runningTotal (int)
COMMENTS : 
*/
public int getRunningTotal(){
  
  return this.runningTotal;
  
}

/* FUNCTION NAME : getMaxTicketAmount
DESCRIPTION : Max Number of Ticket get Amount
ARGUMENTS : inputAmt (int) 
RETURNS : amount usable for the ticket
COMMENTS : 
*/
public int getMaxTicketAmount(int inputAmt){
  
   // When a percentage limit exists it replaces the plain one. A positive input below both the
   // limit and the balance is used as entered, and anything else falls back to the smaller of the
   // limit and the balance. With a limit of 500 and 800 due: input 300 gives 300, and input 0 or
   // 600 gives 500.
   if( this.maxPercTicketAmount != 0 ) {
     
     if( inputAmt > 0 && inputAmt < this.maxPercTicketAmount && inputAmt < this.balanceDue )
       return inputAmt;

       else return ( this.maxPercTicketAmount > this.balanceDue )?this.balanceDue:this.maxPercTicketAmount;
     
  } else 
   if ( inputAmt > 0 && inputAmt < this.maxTicketAmount && inputAmt < this.balanceDue)
    return inputAmt;
   
   else return ( this.maxTicketAmount > this.balanceDue )?this.balanceDue:this.maxTicketAmount;
  
}

/* FUNCTION NAME : getMaxTicketAmountDemat
DESCRIPTION : Max Number of Ticket get Amount for DEMAT Vouchers not allowed to make change
ARGUMENTS : inputAmt (int) 
RETURNS : max ticket amount 
COMMENTS : 
*/
public int getMaxTicketAmountDemat(int inputAmt){
  
  // Any positive input is accepted as entered, with no cap, and zero or a negative input means the
  // whole balance.
  if ( inputAmt > 0) return inputAmt;  
  else return this.balanceDue;
  
}

/* FUNCTION NAME : getMaxTicketAmount
DESCRIPTION : Max Number of Ticket get Amount
ARGUMENTS : none
RETURNS : maxTicketAmount (int)
COMMENTS : 
*/
public int getMaxTicketAmount(){
  
   return this.maxTicketAmount;
 
}


/* FUNCTION NAME : getNetTotal
DESCRIPTION : Getter delle totale netto
ARGUMENTS : none
RETURNS : Totale netto ( runningTotal - totale sconti )
COMMENTS : 
*/
public int getNetTotal()
{
  SamMain.logger.finest("runningTotal: " + getRunningTotal() + " roundTotal: " + this.roundTotal);
  
  // Net = gross - total discounts - item discounts + refund discounts. With 10000 gross, 500
  // percentage, 200 allowance, 300 item and 0 refund discounts, the result is 9000. roundTotal is
  // logged but not used.
  return ( (getRunningTotal() - getTotalDiscount() - getDiscItemSum()  + getDiscRefundItem()) );
  
}


public int getGiftItemType()
{
  // Only the first slot decides. The loop returns on index 0 whatever its type, giving 11 when
  // pluArray[0] has itemType 11 and 0 otherwise.
  if ( pluArray != null)
  {
    for (int i = 0; i < pluArray.length; i++)
    {
      if (pluArray[i].itemType == 11) return pluArray[i].itemType;
      
      else
        if (pluArray[i].itemType != 11) return 0;
    }
  }
  else return 0;
  
  return 0;
  
}

public String GetDateForRTRefund( String date )
{
  // Splits at 'T', then splits the date part at '-', and returns day, month and year run together.
  // A "yyyy-MM-dd'T'..." text becomes "ddMMyyyy". It returns null when there is no 'T' or the date
  // part does not have three fields.
  String [] splitDateTime = date.split("T");
  if( splitDateTime.length > 1 )  
  {
    String [] splityyyMMdd = splitDateTime[0].split("-");
    if ( splityyyMMdd.length == 3 )
      return String.format("%s%s%s", splityyyMMdd[2],splityyyMMdd[1],splityyyMMdd[0] );
  }
  return null; 
}

/* FUNCTION NAME : getDiscItemSum
DESCRIPTION : Returns Item Discount value
ARGUMENTS : none
RETURNS : discItemSum
COMMENTS : 
*/

public int getDiscItemSum(){


  return this.discItemSum;

}

/* FUNCTION NAME : getDiscRefundItem()
DESCRIPTION : Returns the discount item value
ARGUMENTS : none
RETURNS : discRefundItem
*/
public int getDiscRefundItem(){

  return this.discRefundItem;

}

public int getTotalPercDisc()
{
  return this.discTotPerc;
}

public int getTotalAllwDisc()
{
  return this.discTotAllw;
}

/* FUNCTION NAME : getTotalDiscount
DESCRIPTION : Getter del totale sconti ( percentuali + allowance )
ARGUMENTS : none
RETURNS : Somma degli sconti percentuali e degli allowance
COMMENTS : 
*/
public int getTotalDiscount(){
  
  return ( this.discTotPerc + this.discTotAllw );
  
}

/**
* FUNCTION NAME : getAllDiscount
*	RETURNED: (int) (discTotPerc + discTotAllw + discItemSum)
*/
public int getAllDiscount(){
  
  return ( this.discTotPerc + this.discTotAllw + this.discItemSum );
  
}

public int getItemCount()
{
  // Units still counted as sold. With 5 units entered, 1 voided and 2 in combo lines, it returns
  // 2.
  return (this.itemCount - this.itemVoided - this.comboItemCount);
}

	public int getLastSoldItemType() {
		// Reads slot itemLines-1, so at least one line must exist.
		return this.pluArray[itemLines - 1].itemType;
	}

	public boolean lastSoldItemIsVoided() {
		return this.pluArray[itemLines - 1].voided;
	}

	public boolean isPaymentInProgress() {
		return paymentInProgress;
	}
	

	public String getTndTypeFromDB(int id) {
		// The id is joined into the SQL text as a number. Any result the query check rejects gives
		// null.
		String szQuery = "SELECT sz_type FROM tender_type WHERE n0_id = " + id;
		String q_result = null;

		q_result = SendYB.execute(1002, szQuery, g_ws);
		
		if (BaseElvis.isQueryResultOk(q_result)) {
			return q_result;
		} else
			return null;
	}

	public int getTndAmtByInd(int ind) {
		if (this.tenderArray[ind] != null)
			return this.tenderArray[ind].amount;
		else
			return 0;
	}

	// dato un indice restituisce l'id del tenderArray[ind] (-1 se stornato)

	public int getTenderIdByInd(int ind) {
		// Reads the slot directly, so ind must point at a filled entry. Voided entries report -1
		// instead of their id.
		if (this.tenderArray[ind].bVoided)
			return -1;
		else
			return this.tenderArray[ind].n0_id;
	}

	// metodo per recuperare il coupon code
	public String getCouponCode(int ind) {
		if (this.tenderArray[ind].bVoided)
			return null;
		else
			return this.tenderArray[ind].szCouponCode;
	}

	public int getTndAmountByInd(int index) {
		if (!this.tenderArray[index].bVoided)
			return this.tenderArray[index].amount;
		else
			return 0;
	}

	public int getTndAmount(int id) {
		int toReturn = 0;

		// Adds up every non-voided entry with this tender id, so two partial payments by the same
		// tender are returned as one sum.
		for (int i = 0; i < this.tenderCount; i++) {
			if (this.tenderArray[i] != null) {
				if (this.tenderArray[i].n0_id == id && !this.tenderArray[i].bVoided)
					toReturn += this.tenderArray[i].amount;
			}
		}

		SamMain.logger.info("Get Tnd amount for tender id " + id + " tendercount is " + this.tenderCount+ " value is " + toReturn);

		return toReturn;
	}
	
  /**
   *       ***** mixedPayment ***** <br>
   *       restituisce true se il pagamento contiene un tender non stornato diverso da contanti o arrotondamento, altrimenti false
   */
  public boolean mixedPayment()
  {
	// Cash and the three rounding type names are ignored. The first active entry of any other type
	// makes the payment mixed, and the loop ends early by pushing i past size.
	boolean isMixed = false;
  	
  	if(tenderArray == null)
  		return isMixed;
  	
  	int size = tenderCount;
  	
  	for(int i=0;i<=size;i++)
  	{
  		if(tenderArray[i]!=null && !tenderArray[i].bVoided)
  		{
  			switch(tenderArray[i].tender_type)
  			{
  			case "CASH":
  			case "ROUNDING_ABS":
  			case "ROUNDING":
  			case "ARROTONDAMENTO":
  				break;
  			default:
  			{
  				isMixed = true;
  				i=size+1;
  			}
  			}
  		}
  	}
  	
  	return isMixed;
  }   

	public void cleanPayments() {
		// Only the payment list is dropped. balanceDue, changeAmt and roundTotal keep their
		// values, so callers must rebuild those themselves.
		this.upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
		this.tenderArray = new TenderRecord[50];
		this.tenderCount = 0;
	}

	void releaseVouchers(String voucherToRelease) {

		// With a null argument every listed voucher is released and the list is replaced with an
		// empty one. With a code, only the first matching voucher is released and removed, and the
		// loop stops there. A failure to release is logged and the loop goes on.
		if (this.voucherList != null) {

			for (int i = 0; i < voucherList.size(); i++) {

				SamMain.logger.info("PROCESSING VOUCHER CODE: " + voucherList.get(i));

				if (this.voucherList != null) {

					Voucher v = new Voucher();
					try {
						if (voucherToRelease == null || (voucherToRelease.equals(voucherList.get(i)))) {

							SamMain.logger.info("RELEASE Voucher code: " + voucherList.get(i));
							v.releaseVoucher(voucherList.get(i));
							if (voucherToRelease != null) {
								this.voucherList.remove(i);
								break; // exit from FOR
							}

						}
					} catch (Exception e) {
						SamMain.logger.warning("Error releasing voucher: " + this.voucherList);
					}
				}
			}
			if (voucherToRelease == null) {
				this.voucherList = new ArrayList<String>();
			}
		}
	}

	public int findCashManagementTenderId(Sam_2 ws) {
		// Returns the id of the first loaded tender whose type name is CASHMANAGEMENT, in any
		// case, or -1. The ws argument is not used.
		for (int e = 0; e < tenderRecords.length; e++) {
			if ("CASHMANAGEMENT".equalsIgnoreCase(getSzTenderType(tenderRecords[e].n0_id))) {
				return tenderRecords[e].n0_id;
			}
		}
		return -1;
	}

	public int findTenderId(String type, Sam_2 ws) {

		// Same scan with a caller-chosen type name, compared without regard to case. It returns -1
		// when none matches.
		for (int e = 0; e < tenderRecords.length; e++) {
			if (type.equalsIgnoreCase(getSzTenderType(tenderRecords[e].n0_id))) {
				return tenderRecords[e].n0_id;
			}
		}

		return -1;
	}

	public String getSplitPaymentId(Sam_2 ws) {
		// Fills the logo, company and store placeholders from the operator login, runs the query
		// and returns its raw result as text, or null when the query check rejects it.
		String query = TenderRecord.querySplitPaymentId;
		String splitId = null;
		query = query.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo());
		query = query.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
		query = query.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore());

		MainElvis.logger.info("Executing: " + query + "<end>");

		splitId = SendYB.execute(1002, query, null);

		MainElvis.logger.info("Split Payment Tender ID is " + splitId);

		if (!BaseElvis.isQueryResultOk(splitId)) {
			MainElvis.logger.severe("ATTENTION! tender type SPLIT-PAYMENT not defined in local DB");
			return null;
		}

		return splitId;
	}

	public void getAllDefinedTenders(Sam_2 ws,int language) {
		// The query is chosen in order, each later rule overriding the earlier ones: the default,
		// then the ecommerce cart, then device types 22, 20 and 26 (with a lab variant), then
		// transaction types 12, 13 and 32. After that the placeholders are filled and the result
		// is parsed into tenderRecords. A failed query raises error 0014 and leaves the previous
		// definitions in place.
		String szQuery = getTenderQuery();


		if (SamMain.eureCartClient.currentOrder != null)
			szQuery = TenderRecord.queryEureCartTender;

		MainElvis.logger.info((ws.getDeviceType() == 22 ? "Get Tender for BAR_SELF" : "Get ALL TENDERS: " + szQuery));

		if(ws.getDeviceType() == 22 || ws.getDeviceType() == 20 || ws.getDeviceType() == 26) {
			szQuery = TenderRecord.queryCassaBarSelf;
			if(Parms.blSCODemo)
				szQuery = TenderRecord.queryCassaBarSelfLab;
		}
		
		if (xact_type == 12)
			szQuery = TenderRecord.queryEFTOnly;

		if(xact_type == 13)
			szQuery = TenderRecord.queryCashOnly;

		if(xact_type == 32)
			szQuery = TenderRecord.queryCADeposit;

		// Company, logo, store and language use replaceAll, so every occurrence is filled, while
		// the device placeholder uses replaceFirst and only its first occurrence is replaced.
		szQuery = szQuery.replaceAll(":<company>", "" +ws.operatorLogIn.getCompany());
		szQuery = szQuery.replaceAll(":<logo>", "" +ws.operatorLogIn.getLogo());
		szQuery = szQuery.replaceAll(":<store>", "" + ws.operatorLogIn.getStore());
		szQuery = szQuery.replaceFirst(":<device>", "" + ws.device_id.deviceid);

		szQuery = szQuery.replaceAll(":<language>", "" + language);

		String q_result = SendYB.execute(1003, szQuery, ws);

		// Results shorter than 10 characters are treated as no data and raise error 0014.
		if (BaseElvis.isQueryResultOk(q_result) && q_result.length() >= 10) {
			
			MainElvis.logger.finer("RESULT: " + q_result);

			// A null parse result raises error 0009 and returns with tenderRecords now null.
			tenderRecords = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
			if (tenderRecords == null) {
				// NO TENDER SPECIFIED IN ENTER ITEM LEVEL
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}
			
			for (int e = 0; e < tenderRecords.length; e++) {
				
				if(tenderRecords[e].currency!=null) {
					
					SamMain.logger.info("["+e +
							"].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " n0_tender_id = " + tenderRecords[e].n0_id + " n0_tender_type = " + tenderRecords[e].n0_tender_type +
							" n0_buy_rate = " + tenderRecords[e].currency.n0_buy_rate);
				} else {
					SamMain.logger.info("TenderRecord["+e +
						"].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " no currency defined");
				}
			}
		} else {
			ws.errorManager.exec("SAM", "0014", ws);
		}

		
	}

	public void getAllDefinedNegativeTenders(Sam_2 ws,int language) {
		
		// Loads the tender set for negative transactions into the same tenderRecords field,
		// replacing any sale tenders loaded before.
		String szQuery = TenderRecord.queryNegativeTenders;
		
		szQuery = szQuery.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
		szQuery = szQuery.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo());
		szQuery = szQuery.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore());
		szQuery = szQuery.replaceFirst(":<language>", "" + language);

		MainElvis.logger.info("Get ALL TENDERS for negative Transaction: " + szQuery);

		String q_result = SendYB.execute(1003, szQuery, ws);

		if (BaseElvis.isQueryResultOk(q_result) && q_result.length() >= 10) {
			
			MainElvis.logger.finer("RESULT: " + q_result);

			tenderRecords = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
			if (tenderRecords == null) {
				// NO TENDER SPECIFIED IN ENTER ITEM LEVEL
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}

			for (int e = 0; e < tenderRecords.length; e++) {
				
				if(tenderRecords[e].currency!=null) {
					SamMain.logger.info("TenderRecord["+e +
							"].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " n0_tender_id = " + tenderRecords[e].n0_id + 
							" n0_buy_rate = " + tenderRecords[e].currency.n0_buy_rate);
				} else {
					SamMain.logger.info("TenderRecord["+e +
						"].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " no currency defined");
				}
			}
			
		} else {
			ws.errorManager.exec("SAM", "0014", ws);
		}
		
	}

	/**
	 * Returns the default description of the first definition with this id. It returns null when
	 * no definitions are loaded or none matches.
	 */
	public String getTndDefaultDescr(int tndId) {
		int e = 0;

		if (tenderRecords != null) {
			for (e = 0; e < tenderRecords.length; e++) {
				if (tenderRecords[e].n0_id == tndId) {
					return tenderRecords[e].sz_default_descr;
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * The lookups from here to getMaxAmount all scan tenderRecords for the first matching id. Each
	 * has its own not-found result: 0 for types and RT ids, null for names, and the defaults noted
	 * on each.
	 */
	public int getN0TenderType(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].n0_tender_type;
			}
		}

		return 0;
	}

	public int getRTPaymentId(int tndId) {
		for (int e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].n0_rt_payment_id;
			}
		}

		return 0;
	}

	public int getRTNotPaidSubtypeId(int tndId) {
		for (int e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].n0_rt_notpaid_subtype_id;
			}
		}

		return 0;
	}

	public String getSzTenderType(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].tender_type;
			}
		}

		return null;
	}

	/**
	 * Cash-only sales (type 13) never force amount entry, whatever the tender definition says.
	 */
	public boolean getForceAmountEntry(int tndId) {
		int e = 0;
		
		//NOT NEEDED FOR CASH ONLY XACTION
		if(xact_type == 13)
			return false;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].bl_force_amount_entry;
			}
		}

		return false;
	}

	/**
	 * Cash-only sales (type 13) never allow input. Otherwise the definition's flag is used, and an
	 * unknown id allows input.
	 */
	public boolean getInputNotAllowed(int tndId) {
		int e = 0;

		//NOT ALLOWED FOR CASH ONLY XACTION
		if(xact_type == 13)
			return true;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].bl_input_not_allowed;
			}
		}

		return false;
	}

	/**
	 * An unknown tender id is treated as allowing change.
	 */
	public boolean getChangeAllowed(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				SamMain.logger.info("Tender["+e+"].changeAllowed = " + tenderRecords[e].bl_change_allowed+
						" Tender ID: "+tenderRecords[e].n0_id+" Tender Id to Log: " +tenderRecords[e].n0_tender_id_to_log);
				return tenderRecords[e].bl_change_allowed; 
			}
		}
		return true;
	}

	/**
	 * Returns -1 when the id is not loaded, so callers can tell "no limit found" apart from a real
	 * limit of 0.
	 */
	public int getMaxAmount(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				SamMain.logger.info("Tender["+e+"].maxamount = " + tenderRecords[e].n2_max_amount+
						" Tender ID: "+tenderRecords[e].n0_id);
				return tenderRecords[e].n2_max_amount;
			}
		}
		return -1;
	}

	/**
	 * The result is the element stored in tenderRecords, not a copy, so setting fields on it
	 * changes the loaded definition. addTender clones before storing an entry.
	 */
	public TenderRecord getTenderRecordById(int tndId) {
		int e = 0;
		TenderRecord tnd = new TenderRecord();

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				tnd = tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}
	
	public TenderRecord[] getTenderArray() {
		return tenderArray;
	}
	
	/**
	 * Returns the stored entry, not a copy, or null for an empty or voided slot.
	 */
	public TenderRecord getTenderArrayByInd(int ind) {
		
		if(this.tenderArray[ind] == null)
			return null;
		
		TenderRecord tnd = new TenderRecord();
		
		if(!this.tenderArray[ind].bVoided)
		{
			tnd = tenderArray[ind];
			SamMain.logger.info("Tender["+ind+"].Amount = " + tenderArray[ind].amount);
			return tnd;
		}
		
		return null;
	}

	/**
	 * An unknown tender id opens the drawer.
	 */
	public boolean getOpenDrawer(int tndId) {
		int e = 0;
		
		BaseElvis.logger.info("CHECK IF OPEN DRAWER FOR TENDER ID" +tndId);

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				BaseElvis.logger.info("FLAG IS "+tenderRecords[e].bl_open_drawer);
				return tenderRecords[e].bl_open_drawer; 
			}
		}
		return true;
	}

	/**
	 * Falls back to deviceOptions.n0_id_for_eft_not_defined when the id is not among the loaded
	 * definitions.
	 */
	public int getTenderIdToLog(int tndId) {
		int e = 0;

		for (e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].n0_id == tndId) {
				return tenderRecords[e].n0_tender_id_to_log;
			}
		}
		return g_ws.deviceOptions.n0_id_for_eft_not_defined;
	}

	/**
	 * The three counters below count non-voided lines whose code equals a configured code:
	 * convention, seat and voucher discount.
	 */
	public int getHowManyConvenzione() {
		int howMany = 0;

		for (int e = 0; e < this.getItemLines(); e++) {
			if (!this.pluArray[e].voided) {
				if (g_ws.rgh.getSzConventionCode().equals(pluArray[e].code)) {
					howMany++;
				}
			}

		}
		return howMany;
	}

	public int getHowManyCoperto() {
		int howMany = 0;

		for (int e = 0; e < this.getItemLines(); e++) {
			if (!this.pluArray[e].voided) {
				BaseElvis.logger.info("Processing code " + pluArray[e].code);
				if (g_ws.rgh.getSzSeatItemCode().equals(pluArray[e].code)) {
					howMany++;
				}
			}

		}
		return howMany;
	}

	public int getHowManyVoucherDisc() {
		int howMany = 0;

		for (int e = 0; e < this.getItemLines(); e++) {
			if (!this.pluArray[e].voided) {
				BaseElvis.logger.info("Processing code " + pluArray[e].code);
				if (g_ws.rgh.getSzVoucherDiscount().equals(pluArray[e].code)) {
					howMany++;
				}
			}

		}

		return howMany;
	}

	/**
	 * Picks the first loaded tender that allows change, as stored, so callers that set bIsChange
	 * or amount are writing into the definition itself.
	 */
	public TenderRecord getTenderForChange() {
		TenderRecord tnd = new TenderRecord();
		for (int e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].bl_change_allowed == true) {
				tnd = tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}

	public TenderRecord getTenderForRounding() {
		TenderRecord tnd = new TenderRecord();
		for (int e = 0; e < tenderRecords.length; e++) {
			if (isRoundingTender(tenderRecords[e].tender_type)) {
				tnd = tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}

    /**
     * The three rounding type names, compared without regard to case. mixedPayment and the void
     * logic rely on this same set.
     */
    public boolean isRoundingTender (String tndType) { 
                   
      if("ARROTONDAMENTO".equalsIgnoreCase(tndType) || 
      "ROUNDING_ABS".equalsIgnoreCase(tndType) ||
     "ROUNDING".equalsIgnoreCase(tndType))
        return true;
      else
      	return false;

    }

	public TenderRecord getTenderForReturnVoucher() {
		TenderRecord tnd = new TenderRecord();
		for (int e = 0; e < tenderRecords.length; e++) {
			if (tenderRecords[e].tender_type.equalsIgnoreCase("RETURN_VOUCHER")) {
				tnd = tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}

	/**
	 * Voids the change entry and every active electronic meal voucher entry, telling the promotion
	 * engine about each. It then re-adds rounding and change for whatever overpayment remains, so
	 * the tender list stays balanced after the vouchers come off.
	 */
	public void voidUPBElectronicMeal() {
		voidChangeTenderEntryIfAny();

		int e = 0;
		// scan stops at the first empty slot
		for (e = 0; e < tenderArray.length && tenderArray[e] != null; e++) {

			SamMain.logger.fine("TndIdx[" + e + "].amt[" + tenderArray[e].amount + "].isChange["
					+ tenderArray[e].bIsChange + "].type[" + tenderArray[e].tender_type + "].voided["
					+ tenderArray[e].bVoided + "]");
			if (tenderArray[e].tender_type.equalsIgnoreCase("UPB_ELECT_MEAL_SERVICE") && tenderArray[e].bVoided == false) {
				SamMain.logger.fine("Voiding UPB tender Entry " + e );
				voidTenderEntry(e);
				// Called after voidTenderEntry has already rebuilt balanceDue, with voidPayment
				// true so no promotion value is computed.
				waitPIMTenderProcessing(tenderArray[e].n0_id, tenderArray[e].tender_type,tenderArray[e].amount, true, g_ws);
				g_ws.UPBr.resetUsedVoucher();
			}
		}

		// Nothing more happens unless the sale is now fully paid or overpaid, counting rounding.
		if (this.getBalanceDue() + this.getRoundTotal() <= 0) {
			TenderRecord chgTender = new TenderRecord();
			SamMain.logger.info("Calculated change balanceDue( " + this.getBalanceDue() + ") - roundTotal(" + this.getRoundTotal() + ") = "+ (this.getBalanceDue() + this.getRoundTotal()));
			chgTender = this.getTenderForChange();

			// When no tender allows change, cash with id 1 is made up on the spot so the change
			// can still be logged.
			if (chgTender == null) {
				SamMain.logger.warning("Tender for Change is not defined!!! Try to add default data");
				chgTender = new TenderRecord();
				chgTender.n0_id = 1;
				chgTender.sz_default_descr = "Contanti";
				chgTender.n0_tender_type = 1;
				chgTender.n0_tender_id_to_log = 1;
				chgTender.tender_type = "CASH";
			}

			chgTender.bIsChange = true;

			// getRoundTotal already returns 0 for mixed payments, so a rounding entry is added
			// only for all-cash sales.
			if (this.getRoundTotal() != 0) {
				if (this.getBalanceDue() + this.getRoundTotal() <= 0) {
					TenderRecord roundTender = new TenderRecord();
					roundTender = getTenderForRounding();
					if (roundTender == null) {
						roundTender = new TenderRecord();
						roundTender.n0_id = 99;
						roundTender.sz_default_descr = "Arrotondamento";
						roundTender.n0_tender_type = 999;
						roundTender.n0_tender_id_to_log = 99;
						roundTender.tender_type = "ARROTONDAMENTO";

					}
					// addTender resets roundTotal to 0 for any non-CASH type, rounding types
					// included, so the getRoundTotal calls below return 0 once this entry is in.
					roundTender.amount = this.getRoundTotal();
					addTender(roundTender);
				}
			}
			chgTender.amount = this.getBalanceDue() + this.getRoundTotal();
			// Change is logged only when it is negative, that is, when the customer has overpaid.
			if (chgTender.amount >= 0 + this.getRoundTotal()) {
				// No need for adding change tender
				SamMain.logger.fine("No need to log change, amount is " + chgTender.amount);
			} else {
				addTender(chgTender);
			}
		}

	}

	/**
	 * Voids only the first active change entry found, scanning up to the first empty slot.
	 */
	private void voidChangeTenderEntryIfAny() {
		int e = 0;
		// scan stops at the first empty slot
		for (e = 0; e < tenderArray.length && tenderArray[e] != null; e++) {

			SamMain.logger.fine("Tender[" + e + "].amount[" + tenderArray[e].amount + "].isChange["
					+ tenderArray[e].bIsChange + "].type[" + tenderArray[e].tender_type + "]");
			if (tenderArray[e].bIsChange == true && tenderArray[e].bVoided == false) {
				voidTenderEntry(e);
				SamMain.logger.fine("Voided change Entry at Index " + e + " amount " + tenderArray[e].amount);
				break;
			}

		}

	}

	/**
	 * ind is a 0-based slot and the line before it is compared, so ind must be at least 1. It
	 * returns true when the line at ind is active and its code equals the previous line's linked
	 * barcode.
	 */
	public boolean checkLinkedCode(int ind) {

		if (this.pluArray[ind] != null) {
			SamMain.logger.fine("Checking if there is linked code...");
			if (this.pluArray[ind-1].sz_linked_barcode == null || "".equals(this.pluArray[ind-1].sz_linked_barcode))
				return false;
			
			SamMain.logger.fine("linked code is [" + this.pluArray[ind-1].sz_linked_barcode + "]");
			if (this.pluArray[ind].voided)
				return false;
			
			SamMain.logger.fine("code[ind] is " + this.pluArray[ind].code + " linked code[ind-1] is " + this.pluArray[ind-1].sz_linked_barcode);
			if (this.pluArray[ind].code.equals(this.pluArray[ind-1].sz_linked_barcode)) {
				return true;
			}
		}
		SamMain.logger.fine("NO linked code!!!!");
		return false;
	}

	/**
	 * True when any active line has itemType 5. getSurrogateItems lists those same lines.
	 */
	public boolean checkSurrogateItems() {
		for (int e = 0; e < this.itemLines; e++) {
			if (!this.pluArray[e].voided) {
				if (this.pluArray[e].itemType == 5) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Type 6 lines act as course separators. logPrintMail skips them when printing and logging.
	 */
	public boolean thereIsCourseItem() {
		for (int e = 0; e < this.itemLines; e++) {
			if (!this.pluArray[e].voided) {
				if (this.pluArray[e].itemType == 6) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * True when any active line is checked, for example one picked for a split bill.
	 */
	public boolean thereIsAnItemChecked()
	{
		for (int e=0;e<itemLines;e++)
		{
			if (pluArray[e].voided)
				continue;
			if (pluArray[e].blChecked == true)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the slot of the first active type-6 line, or -1 when there is none.
	 */
	public int getCourseSeparatorIndex()
	{
		for (int e=0;e<itemLines;e++)
		{
			if (pluArray[e].voided)
				continue;
			if (pluArray[e].itemType == 6)
				return e;
		}
		return -1;
	}
	
	/**
	 * Reads the Fiscal Printer Grand Total
	 */
	public void getFiscalGrandTotal(final Sam_2 ws)
	{
		// Every fiscal read follows the same pattern. It skips when there is no printer link or
		// the printer is in error, puts a sentinel in the result field, takes the printer lock,
		// sends the request, then runs messageSpooler.execute until the field changes, the session
		// stops or 30 seconds pass. Callers must check for the sentinel afterwards.
		if (ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!");
			return;
		}
		
		fiscalPrinterGrandTotal = -1;//Init Fiscal printer grand total to be read
		if (PrinterEvent.prnErr)// If Fiscal is not active exit
			return;
		
		// When the lock is already held the read goes ahead without taking it. It only returns
		// early when the lock is free and cannot be taken.
		if (!Lock.isLocked() && !Lock.GetLock(ws))
		{
			return;
		}
		
		
		new JsonMessage("JHIM", " ", null, null, "Printer","ReadFiscalGrandTotal" , 1, null, ws);
	
		// Deadline is 30000 ms from now, checked once per pumped message batch.
		long checkpoint = 30000 + Calendar.getInstance().getTimeInMillis();
		while (fiscalPrinterGrandTotal == -1 && ws.isStopped() == false)
		{	
			ws.messageSpooler.execute();
			if (checkpoint < Calendar.getInstance().getTimeInMillis())
				break;
		}
		
		// Releases the lock at the end in every case where the read went ahead.
		Lock.release(this.getClass().getCanonicalName(), ws);
	}
	
	/**
	 * Reads the Fiscal Printer Total
	 */
	public void getFiscalTotal(boolean lockJhim, final Sam_2 ws)
	{
		// lockJhim false lets a caller that already holds the printer, such as executeZread, read
		// without taking or releasing the lock.
		if (ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!");
			return;
		}
		
		fiscalPrinterTotal = -1;//Init Fiscal printer TOTAL to be read
		if (PrinterEvent.prnErr)// If Fiscal is not active exit
			return;
		
		if (lockJhim && !Lock.isLocked()){
			if (!Lock.GetLock(ws)){
				SamMain.logger.info("JHIM NOT Locked impossible to get fiscal total!");
				return;
			}
		}
		
		new JsonMessage("JHIM", " ", null, null, "Printer","ReadFiscalTotal" , 1, null, ws);
		long checkpoint = 30000 + Calendar.getInstance().getTimeInMillis();
		SamMain.logger.info ( "######### readFiscalTotal sent ########## ");
		while (fiscalPrinterTotal == -1 && ws.isStopped() == false)
		{	
			ws.messageSpooler.execute();
			if (checkpoint < Calendar.getInstance().getTimeInMillis())
				break;
		}
		SamMain.logger.info ( "######### readtFiscalTotal received " + fiscalPrinterTotal + " ########## ");
		if (lockJhim)
		{
			Lock.release(this.getClass().getCanonicalName(), ws);
			SamMain.logger.info("JHIM Released getFiscalTotal() completed!");
		}
		
	}
	
	/**
	 * Reads the Fiscal Closure Number
	 */
	public void getFiscalClosureNumber(boolean lockJhim,final Sam_2 ws)
	{
		// A closure number above 0 is treated as already read and returns at once. The wait only
		// runs while the value is -2, which this method does not set itself.
		if (ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!");
			return;
		}
		
		if (ws.getFiscalClosureNumber() > 0)// If Closure read return
			return;
		
		if (PrinterEvent.prnErr)// If Fiscal is not active exit
			return;
		
		if (lockJhim && !Lock.isLocked()){
			if (!Lock.GetLock(ws)){
				return;
		}}
		
		new JsonMessage("JHIM", " ", null, null, "Printer","ReadNumClosures" , 1, null, ws);
		
		long checkpoint = 30000 + Calendar.getInstance().getTimeInMillis();
		while (ws.getFiscalClosureNumber() == -2 && ws.isStopped() == false)
		{	
			ws.messageSpooler.execute();
			if (checkpoint < Calendar.getInstance().getTimeInMillis())
				break;
		}
		if (lockJhim){
			Lock.release(this.getClass().getCanonicalName(), ws);
		}
		
	}
	
	public void getFiscalSerialNumber(boolean lockJhim,final Sam_2 ws)
	{
		if (ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!");
			return;
		}
		
		// "nn" stands for "serial not read yet". Any other value is kept and no request is sent.
		if ("nn".equalsIgnoreCase(ws.getSzFiscalSerialNumber()) == false)// If Serial Number already read return
			return;
		
		if (PrinterEvent.prnErr)// If Fiscal is not active exit
			return;
		
		if (lockJhim && !Lock.isLocked()){
			if (!Lock.GetLock(ws)){
				return;
		}}
		
		new JsonMessage("JHIM", " ", null, null, "Printer","ReadSerialNumber" , 1, null, ws);
	
		long checkpoint = 30000 + Calendar.getInstance().getTimeInMillis();
		while ("nn".equalsIgnoreCase(ws.getSzFiscalSerialNumber()) && ws.isStopped() == false)
		{	
			ws.messageSpooler.execute();
			if (checkpoint < Calendar.getInstance().getTimeInMillis())
				break;
		}
		if (lockJhim){
			Lock.release(this.getClass().getCanonicalName(), ws);
		}
	}
	
	public void getFiscalReceiptNumber(boolean lockJhim,final Sam_2 ws)
	{
		if (ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!");
			return;
		}
		
		// -2 is the "not read" marker here, while the other counters use -1.
		fiscalReceiptNumber = -2;//Init Fiscal receipt number to be read
		if (PrinterEvent.prnErr)// If Fiscal is not active exit
			return;
		
		if (lockJhim && !Lock.isLocked()){
			if (!Lock.GetLock(ws)){
				return;
		}}
		new JsonMessage("JHIM", " ", null, null, "Printer","ReadFiscalReceiptNumber" , 1, null, ws);

	
		long checkpoint = 30000 + Calendar.getInstance().getTimeInMillis();
		while (fiscalReceiptNumber == -2 && ws.isStopped() == false)
		{	
			ws.messageSpooler.execute();
			if (checkpoint < Calendar.getInstance().getTimeInMillis())
				break;
		}
		if (lockJhim){
			Lock.release(this.getClass().getCanonicalName(), ws);
		}
	}
	
	
	public void getNonFiscalReceiptNumber(boolean lockJhim,final Sam_2 ws)
	{
		if (ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!");
			return;
		}
		
		nonFiscalReceiptNumber = -1;//Init non fiscal receipt number to be read
		if (PrinterEvent.prnErr)// If Fiscal is not active exit
			return;
		
		if (lockJhim && !Lock.isLocked())
		{
			if (!Lock.GetLock(ws)){
				return;
			}
		}
		
		new JsonMessage("JHIM", " ", null, null, "Printer","ReadNonFiscalReceiptNumber" , 1, null, ws);
	
		
		long checkpoint = 30000 + Calendar.getInstance().getTimeInMillis();
		while (nonFiscalReceiptNumber == -1 && ws.isStopped() == false)
		{	
			ws.messageSpooler.execute();
			if (checkpoint < Calendar.getInstance().getTimeInMillis())
				break;
		}
		if (lockJhim){
			Lock.release(this.getClass().getCanonicalName(), ws);
		}
	}
	
	
	/**
	 * Skipped with no user, for the zread user, or with no printer link. Otherwise it asks the
	 * printer whether a daily closure is due. When the answer is 1 it prompts the user, and a
	 * refusal stops the session thread.
	 */
	public void checkZReadRequired(boolean lockJhim)
	{
		boolean userResp = false;
		if(g_ws.userId==null){
			SamMain.logger.info("checkZReadRequired skipped because no userId!");
			return;
		}
		if(g_ws.userId.equals("zread")){
			SamMain.logger.info("checkZReadRequired not required for ZREAD user!");
			return;
		}
		
		if (g_ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!");
			return;
		}
		
		zReadRequired = -1;//Init Z-read required flag to be read
		if (PrinterEvent.prnErr)// If Fiscal is not active exit
		{
			return;
		}
		
		if (lockJhim && !Lock.isLocked()){
			if (!Lock.GetLock(g_ws)){
				return;
		}}
		
		new JsonMessage("JHIM", " ", null, null, "Printer","CheckZreadRequired" , 1, null, g_ws);
	
		long checkpoint = 30000 + Calendar.getInstance().getTimeInMillis();
		while (zReadRequired == -1 && g_ws.isStopped() == false)
		{	
			g_ws.messageSpooler.execute();
			if (checkpoint < Calendar.getInstance().getTimeInMillis())
				break;
		}
		
		if (lockJhim){
			Lock.release(this.getClass().getCanonicalName(), g_ws);
		}
		
		if (zReadRequired == 1)
		{
			userResp = promptUserForZread();
			if(userResp==false){
				SamMain.logger.warning("User "+g_ws.userId+" stopped login operation! Terminate Thread!");
				g_ws._stop();
			}
		}
	}
	
	/**
	 * Asks for confirmation. On yes it runs a daily closure without the GUI and returns true; on
	 * no it returns false.
	 */
	private boolean promptUserForZread(){
		if(!g_ws.AreYouSure(g_ws.lh.getMsg(51477, 0),g_ws.lh.getMsg(51478, 0))){
			SamMain.logger.warning("User "+g_ws.userId+" has not performed daily closure!");
			return false;
		}
		performDailyClosure(false,g_ws);
		return true;
	}
	
	/**
	 * HTML list of active type-5 lines, one "code description" per line. It starts with a "</br>"
	 * even when the list is empty.
	 */
	public String getSurrogateItems()
	{
		String szList = "</br>";
		for (int e=0;e<itemLines;e++)
		{
			if (pluArray[e].voided)
				continue;
			if (pluArray[e].itemType == 5)
				szList += pluArray[e].code + " " + pluArray[e].descr + "</br>";
		}
		return szList;
	}
	
/**
 * The logo id is joined into the SQL text. It returns 0 when the result cannot be parsed as a
 * number or fails the query check.
 */
public int getActiveCampaignIdFromLogo(int Logo)
{
	String query = "SELECT n0_id from promodef.campaign where n0_logo_id = "+Logo+ " LIMIT 1";
	int campaignid = 0;
	MainElvis.logger.info("Executing: " + query+"<end>");
	String result = SendYB.execute(1002,query,null);
	MainElvis.logger.info("Campaign Id is  "+result);
	
	try {
		campaignid = Integer.parseInt(result);
	} catch (Exception e) {
		MainElvis.logger.info(e.getMessage());
	}

	if (!BaseElvis.isQueryResultOk(result)) 
	{
		MainElvis.logger.severe("ATTENTION! Campaign Id Not Defined");
		return 0; 
	}

	return campaignid;
}

	/**
	 * Sum of active tender amounts, counting change entries with their negative sign.
	 */
	public int partialPayment(){
		
		int toReturn = 0;
		
		for(int i=0; i < tenderCount; i++){
			if(tenderArray[i] != null && !tenderArray[i].bVoided){ 
				toReturn += tenderArray[i].amount;
			} 	
		}
		
		return toReturn;
	}
	
	/**
	 * True when any line carries the 0x80 paid flag, or when any checked line does not carry it.
	 * Either means part of the bill is being settled.
	 */
	public boolean splitPaymentInProgress()
	{
		boolean returnValue = false;
		int howMany = getItemLines();
		
		for (int e=0;e<howMany;e++)
		{
			if (pluArray[e].blChecked)
			{
				if ((pluArray[e].itemType & 0x80) != 0x80)
					returnValue = true;		//if this boolean is true there is split payment in progress
			}
			if ((pluArray[e].itemType & 0x80) == 0x80)
				returnValue = true;		//flagged entries count even when not checked
		}
		return returnValue;
	}
	
	/**
	 * True while any set-aside line is still unchecked, meaning part of the split bill is unpaid.
	 */
	public boolean splitItemsStillToPay()
	{
		boolean returnValue = false;
		
		for (Plu p : originalPluA){
			if (!p.blChecked)
				returnValue = true;
		}
		
		return returnValue;
	}
		
	public boolean isTransInProgress() {
		return transInProgress;
	}

	/**
	 * Voids one entry and runs the side actions for its type: the cash machine refund, the card
	 * void, voucher release, coupon uncheck and meal-voucher flags. It then rebuilds balanceDue
	 * from scratch. It returns false for a bad index, an entry already voided, or an electronic
	 * meal voucher confirmed at once, which cannot be undone.
	 */
	public boolean voidTenderEntry(int idx){
		// The net total is taken before anything changes and is the base for the rebuild below.
		int runningTotal = getNetTotal();
		 
		int newBalanceDue = 0;
		
		int e;
		
		if(idx < 0 || idx >= tenderCount || tenderArray[idx].bVoided){
			return false;
		}
		
		// Cash-machine tenders send the amount back to the configured changer as a negative value.
		// Changer types not listed do nothing.
		if ("CASHMANAGEMENT".equalsIgnoreCase(tenderArray[idx].tender_type)){
			Payment p = new Payment();
			
			switch(Parms.changerType){
				case "GLORY":
					SamMain.logger.info("Sending cash back to glory ("+tenderArray[idx].amount+")");
					p.handleGloryCM(Glory.getTenderId(), -tenderArray[idx].amount, g_ws);
					break;
					
				case "JAVAPOS":
					p.handleJavaposCM(getTenderIdByInd(idx), -tenderArray[idx].amount, g_ws);
					break;
					
				default:
					//do nothing! 
					break;
			}
		}
		// Card tenders send an EFT void message while holding the printer lock.
		if ("CCARD".equalsIgnoreCase(tenderArray[idx].tender_type)){
			
			Lock.GetLock(g_ws);
			g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Void", 0, g_ws);			
			Lock.release(this.getClass().getCanonicalName(), g_ws);
		}
		
		if ("RETURN_VOUCHER".equalsIgnoreCase(tenderArray[idx].tender_type)){
			releaseVouchers(tenderArray[idx].szCouponCode);
		}
		
		if ("DIGITALCOUPON".equalsIgnoreCase(tenderArray[idx].tender_type)){
			voidDigitalCoupon(idx);
		}
		
		// For paper meal vouchers, the accepted voucher tied to this index is no longer to be
		// confirmed.
		if ("UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tenderArray[idx].tender_type)
				&& upbMealVouchers != null){
			for(AcceptedMealVouchers mv : upbMealVouchers){
				if(mv.tenderInd == idx){
					mv.bToConfirm = false;
					break;
				}
			}
		}
		
		// Electronic meal vouchers already used can only be voided when confirmation was still
		// pending (needUPBConfirm). Otherwise the void is refused and nothing is marked.
		if ("UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tenderArray[idx].tender_type))
		{
			SamMain.logger.info("usedVoucher " + (UPBRequest.usedVoucher != null ? UPBRequest.usedVoucher.size() : "null") +
					" immediateConfirm " + g_ws.UPBr.getImmediateConfirm() + " needUpbConfirm " + needUPBConfirm);
			if (UPBRequest.usedVoucher != null && UPBRequest.usedVoucher.size() > 0 && g_ws.UPBr != null){
				if (needUPBConfirm == false)
				{
					SamMain.logger.warning("UPB Electronic with immediate confirm cannot be voided!");
					return false;
				}
				else
				{
					g_ws.UPBr.setVoidElectronicUPB(true);
				}
			}
		}
		
		// Voiding cash also voids the other cash and rounding entries when rounding is active,
		// since rounding was worked out on the cash paid.
		if ("CASH".equalsIgnoreCase(tenderArray[idx].tender_type))
		{
			beSureToVoidAllCashEntries(idx);
		}
		
		//VOID SPECIFIC TENDER
		tenderArray[idx].bVoided = true;
		
		//rebuild balance due and change amount
		newBalanceDue = runningTotal;
		// Rebuild: start from the net total and subtract each active payment. Rounding and change
		// entries are added back, and change entries also come off changeAmt. With a net of 1000,
		// a voided card of 400 and an active cash entry of 300, the balance becomes 700.
		for (e = 0; e < tenderCount && tenderArray[e] != null; e++){
			if(!tenderArray[e].bVoided){
				if(isRoundingTender(tenderArray[e].tender_type) || tenderArray[e].bIsChange){
					newBalanceDue += tenderArray[e].amount;
					
					if (tenderArray[e].bIsChange)
						changeAmt -= tenderArray[e].amount;
				}
				else{
					newBalanceDue -= tenderArray[e].amount;
				}
				SamMain.logger.info("NEW Balance Due is " + newBalanceDue);
			}
		}
		balanceDue = newBalanceDue;
		SamMain.logger.info("Balance Due AFTER adding voided tender = " + balanceDue + " tender entry value = " + tenderArray[idx].amount + " tenderType: " + tenderArray[idx].tender_type);
		return true;
	}
	
	/**
	 * Runs only when an active rounding entry exists. Cash entries voided here add their amount
	 * back to balanceDue. Rounding entries subtract theirs and set roundTotal to 0, so no rounding
	 * survives on a cash total that has changed.
	 */
	private void beSureToVoidAllCashEntries(int index){
		int e = 0;
		boolean needToVoidRounding = false;
		
		//SEARCH FOR ROUNDING ENTRIES
		for (e = 0; e < tenderCount; e++)
		{
			if (isRoundingTender(tenderArray[e].tender_type) && tenderArray[e].bVoided == false)
			{
				needToVoidRounding = true;
			}
		}
		
		if(!needToVoidRounding)
			return;
		
		for (e = 0; e < tenderCount; e++)
		{
			if(e == index)
				continue;
			
			if (("CASH".equalsIgnoreCase(tenderArray[e].tender_type) || isRoundingTender(tenderArray[e].tender_type))
			&& tenderArray[e].bVoided == false)
			{
				tenderArray[e].bVoided = true;
				SamMain.logger.info("Balance Due BEFORE voided cash or rounding tender = " + balanceDue);
				
				if(!isRoundingTender(tenderArray[e].tender_type)){
					balanceDue += tenderArray[e].amount;
				}
				else{
					setRoundTotal(0);
					balanceDue -= tenderArray[e].amount;
				}		
			}
		}
	}
	
	/**
	 * Asks the loyalty service to uncheck the coupon of entry idx for the first customer. Return
	 * code 1 raises an alert and keeps the count. Any other reply is shown in a dialog that waits
	 * for input, and the accepted-coupon count drops by one.
	 */
	public void voidDigitalCoupon(int idx){
		Customer cust = this.customerArray.get(0);
		DitechDigitalCouponCheckAnswer dcanswer;
		String response = "";
		int acceptedCoupons = this.getAcceptedDigitalCoupon();
		JsonObjectNodeBuilder parm;
		
		response = SamMain.ditechFidClient.onUncheckFixValueDigitalCoupons(this.getCouponCode(idx), cust.loyalty[0].sz_code, g_ws.Store_id, this.getTransactionNumber(), g_ws.operator_id, g_ws.device_id.deviceid,usedDigitalCoupons.get(this.getCouponCode(idx)));
		dcanswer = SamMain.ditechFidClient.processResponse(response);
		
		if (Integer.parseInt(dcanswer.ReturnCode) == 1)
		{
			BaseElvis.logAlert.exec(this.getTransactionNumber(),1,"DIGITALCOUPON","IMPOSSIBILE FARE UNCHECK DEL COUPON " + this.getCouponCode(idx),g_ws.operator_id,"SAM",g_ws);
			BaseElvis.logger.severe( "--->> Unable to uncheck digital coupon "+this.getCouponCode(idx));
		}
		else
		{
			parm = g_ws.jsonFactory.BuildParms(new ParmVal("Title", "Digital Coupon"), new ParmVal("Info1", "coupon "+this.getCouponCode(idx)), new ParmVal("Info2", dcanswer.PosMessage),new ParmVal("Info3", g_ws.lh.getMsg(51732, 0)), new ParmVal("Button", g_ws.lh.getMsg(50236, 0)), new ParmVal("Callback", "CALLBACK_ABORT"));
    		g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm,null,null, 0,g_ws);
			g_ws.waitSync.execute("GENERIC_INPUT",false);
			g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null,null,null, 0,g_ws);
			this.setAcceptedDigitalCoupon(acceptedCoupons - 1);
		}
	}

	/**
	 * logMode 0 is the normal payment case and takes away from the balance.
	 */
	public void addTender(TenderRecord tender) {
		addTender(tender, 0);		//logMode 0 by default
	}
	
	/**
	 * Add tender entry to the TM
	 * - Set tender array
	 * - Update the balance due considering tenders that is logged with specific 'logMode' parameter
	 * - Update change amount
	 * @param tender
	 * @param logMode
	 */
	public void addTender(TenderRecord tender, int logMode) {
		try {
			// A clone is stored, so later changes to the caller's object do not reach the list. A
			// failed clone leaves the slot as it was.
			tenderArray[tenderCount] = (TenderRecord) tender.clone();
		} catch (CloneNotSupportedException e) {
			SamMain.logger.warning(e.getMessage());
			e.printStackTrace();
		}
		//Set Change Amount: Only one Change for each transaction
		if(tenderArray[tenderCount].amount < 0 && !tenderArray[tenderCount].bVoided && !isRoundingTender(tenderArray[tenderCount].tender_type))
		{
			changeAmt = tenderArray[tenderCount].amount * -1;
			SamMain.logger.info("Setting changeAmt " + changeAmt + " tenderCount: " + tenderCount);
		}
		
		// In logMode 0 a rounding entry adds to the balance and sets roundLogged. With a positive
		// or zero balance a payment subtracts, so 1000 due and 1200 cash gives -200. Once the
		// balance is negative, positive amounts add and negative ones subtract, moving it toward
		// zero.
		if (logMode == 0){
			SamMain.logger.info("logMode = 0  balanceDue before = " + balanceDue);
			if(!tenderArray[tenderCount].bVoided && isRoundingTender(tenderArray[tenderCount].tender_type))
			{
				balanceDue += tenderArray[tenderCount].amount;
				roundLogged = tenderArray[tenderCount].amount;
			}
			else
			{
				if (balanceDue < 0){
					if (tenderArray[tenderCount].amount < 0) 
						balanceDue -= tenderArray[tenderCount].amount;
					else
						balanceDue += tenderArray[tenderCount].amount;
				}
				else
					balanceDue -= tenderArray[tenderCount].amount;
			}
			SamMain.logger.info("logMode = 0  balanceDue after = " + balanceDue);

		}else{
			// Any other logMode always adds the amount to the balance.
			SamMain.logger.info("logMode != 0  balanceDue before = " + balanceDue);
			balanceDue += tenderArray[tenderCount].amount;
			SamMain.logger.info("logMode != 0  balanceDue after = " + balanceDue);
		}
		
		// Any tender other than CASH drops total rounding, rounding tenders included.
		if(!"CASH".equalsIgnoreCase(tenderArray[tenderCount].tender_type))
		{
			SamMain.logger.info("setto round a zero BalanceDue: " + balanceDue);
			setRoundTotal(0);
		}
		
		if (tenderArray[tenderCount].currency != null){
			SamMain.logger.info("BUY RATE OF TENDER : " + tenderArray[tenderCount].currency.n0_buy_rate);
		}
		
		SamMain.logger.info("Add tenderArray["+tenderCount+"] tender["+tender.n0_id+"].id_to_log["+tender.n0_tender_id_to_log+"].descr["+tender.sz_default_descr+"].type["+tender.tender_type+"].amount["+tenderArray[tenderCount].amount+"].voided["+tenderArray[tenderCount].bVoided+"] tndCount ["+(tenderCount+1)+"]");
		
		// Each stored entry is passed to the external order hook.
		Catalina.orderTender(g_ws, tenderArray[tenderCount]);
		// The first tender of a sale also logs a START_PAYMENT info record.
		if(tenderCount == 0)
		{
			this.logInfo(5, "START_PAYMENT", this.getTransactionNumber(),g_ws);
		}
		// The count goes up last, so every statement above addresses the new slot as
		// tenderArray[tenderCount].
		tenderCount++;		
	}
	
	/**
	 * Return the number of bolloni sold
	 */
	public int howManyBolloneSold()
	{
		// Counts active lines with itemType 1.
		int howMany = 0;
		for (int e=0;e<itemLines;e++)
		{
			if (pluArray[e].voided)
				continue;
			if (pluArray[e].itemType == 1)
				howMany++;
		}
		return howMany;
	}
	
	/**
	 * Return if a Bollo cannot be sold
	 */
	public boolean bolloneNotAllowed()
	{
		// Looks only at the last line, so a line must exist.
		SamMain.logger.info("Exclude bolloni is " +  pluArray[itemLines-1].exclude_bolloni);
		if (this.pluArray[itemLines-1].exclude_bolloni)
			return true;
		return false;
	}


    /**
     * checks whether an item is already discounted
     */
    public boolean itemAlreadyDiscounted(){
        // Uses itemLines as the 1-based id of the last line.
        int disc = g_ws.pim.hp.getDiscountsForThisEntry(itemLines, 2 ,0,false);
        if(disc>0) return true;
        return false;
    }

    //true if it is not discountable
    public boolean notDiscountableItem() {
        // Looks at the last line; true when it may not be discounted.
        int b_discountable = pluArray[itemLines-1].discountable ? 1 : 0;
        SamMain.logger.info("Item is discountable " + b_discountable);
        if (b_discountable != 0) return false;
        return true;
    }

    public boolean isSacchettone(){
        // True when the last line's code has the barcode type SACCHETTONE; an unknown type is
        // false.
        String bCodeType = g_ws.barManager.getBarcodeType(pluArray[itemLines-1].code);
        if(bCodeType == null) return false;
        if (bCodeType.equalsIgnoreCase("SACCHETTONE")){
            SamMain.logger.info("Is sacchettone!!");
            return true;
        }
        else return false;
    }


    /**
     * Builds the login banner and sends CLEAN, CUSTOMER and COMMENT to the GUI. The banner is a
     * plain label on device types 22 and 20, and otherwise shows user, store, device and
     * transaction. It also empties the scale on type 20 and shows the printer status.
     */
    public void cleanCart(boolean bSkipCartClose, boolean bKeepListener, Sam_2 ws)   {
        String sz_logIn = " ";
        String statusMsg = "";
        if (ws.store!=null) {

            String szStore = "";
            // The log store number is used when set, otherwise the store id.
            if (ws.store.n0logstorenumber != null && !ws.store.n0logstorenumber.equalsIgnoreCase("")) {
                szStore=ws.store.n0logstorenumber;
            }
            else {
                szStore=ws.store.n0storeid;
            }
            String szDevice = "";
            // The device shows its number or its id, depending on the device option.
            if (ws.deviceOptions.bl_show_device_number) {
                szDevice="" + ws.device_id.devicenumber;
            }
            else {
                szDevice="" + ws.device_id.deviceid;
            }

                if (ws.getDeviceType()==22) {
                    sz_logIn = "*** "+ws.lh.getMsg(51446,0)+" ***";
                }
                else if (ws.getDeviceType()==20) {
                    sz_logIn = "*** "+ws.lh.getMsg(51447,0)+" ***";
                } else {
                    sz_logIn = ws.lh.getMsg(51462,0)+": "+ws.operatorLogIn.theUser.user +" - "+ ws.lh.getMsg(61,0)+ ": "+szStore+" - " + ws.lh.getMsg(62,0)+ ": " +szDevice+ " - " +ws.lh.getMsg(51463,0)+": "+ws.T_Manager.getTransactionNumber();
                }
        }
        ws.jsonFactory.sendJson("GUI", "CLEAN", ws.jsonFactory.BuildParms(new ParmVal("Val", sz_logIn), new ParmVal("SkipCartClose", bSkipCartClose), new ParmVal("KeepListener", bKeepListener)),null,null,0,ws);
        ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", " ")),null,null,0,ws);
        ws.jsonFactory.sendJson("GUI", "COMMENT", ws.jsonFactory.BuildParms(new ParmVal("Val", sz_logIn)),null,null,0,ws);

        if (ws.getDeviceType()== 20 && Scale.initialized) {
            Scale.resetScale("empty:scale", ws);
        }

        // Show printer status
        statusMsg = PrinterEvent.prnErr ? "[2] Checking printer...":"Printer ok";
        g_ws.jsonFactory.sendJson("GUI","XACTINFO",g_ws.jsonFactory.BuildParms(new ParmVal("Val",statusMsg),new ParmVal("Type","_prtStatus")),null,null,0,g_ws);

    }
    /**
    * Resets the transaction on Sam.
    */
    public void resetAll(boolean doUnsetPaidItems, boolean excludeXnum, boolean preservePldFile) throws RemoteException {
        // Sets preservePldFile only for the length of the reset, so later resets delete the
        // recovery file again.
        this.preservePldFile = preservePldFile;
        resetAll(doUnsetPaidItems, excludeXnum);
        this.preservePldFile = false;
    }

    /**
     * Clears the sale for a new one. doUnsetPaidItems flags paid split-bill lines. excludeXnum
     * keeps the current transaction number. Everything else, from totals and arrays to customers,
     * VAT, payments, vouchers, points and kiosk tokens, is reset. Temporary promos and item rows
     * are pruned in the database, and the recovery file is deleted unless preserved.
     */
    public void resetAll(boolean doUnsetPaidItems, boolean excludeXnum) throws RemoteException {
        SamMain.logger.info("Reset All!!");

        SamMain.eureCartClient.cleanCurrentOrder();


        g_ws.itemInd=null;
        // Checked set-aside lines, except kitchen 100, get bit 0x80 so
        // reSendTransactionWithItemPaid skips them later.
        if (doUnsetPaidItems && originalPluA.size() != 0 ) {


            // flag checked items (kitchen 100 excluded) with 0x80
            Iterator<Plu> tmpItA = originalPluA.iterator();
            Plu tmpPlu = null;
            while (tmpItA.hasNext() ) {
                tmpPlu = tmpItA.next();
                if (tmpPlu.blChecked && tmpPlu.n0Kitchen != 100) {tmpPlu.itemType |= 0x80;}
            }

        }

        if(g_ws.deviceOptions!=null)
            g_ws.display2x20.Out(g_ws.deviceOptions.sz_salutation_msg,0,0, g_ws);
        else
            g_ws.display2x20.Out("  *** BENVENUTI ***                    ",0,0, g_ws);
        // New number drawn with the device limits and the daily reset flag when options are
        // loaded.
        if (!excludeXnum) {
            XactNumber x;
            if (g_ws.deviceOptions != null) {
                x = new XactNumber(g_ws.deviceOptions.n0_max_xact_num, g_ws.deviceOptions.bl_reset_xact_num_daily);
            } else {
                x = new XactNumber();
            }
            // Waits in 10 ms steps while another thread is inside XactNumber, before reading the
            // number.
            while (XactNumber.bInside) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                ;
            }
            ;

            transactionNumber = x.getXactNum(g_ws);
            SamMain.logger.info("New XACT number is " + transactionNumber);
        } else {
            SamMain.logger.info("Skipped increase of Trans number, still " + transactionNumber);
        }
        if (g_ws != null) {


            // Log lines from now on start with "pos:transaction".
            String s = String.format("%d:%d", g_ws.Pos_id, transactionNumber);
            SamMain.logger.SetLeadingString(s);
        } else SamMain.logger.info("g_ws is = null");


        usedDigitalCoupons.clear();


        transArray = null;
        pluArray = new Plu[Parms.maxItem];
        // A fresh 50-slot array, the same size as MAX_PAYMENTS.
        tenderArray = new TenderRecord[50];


        customerDetails = null;
        customerToInvoice = null;

        customerArray = new ArrayList<Customer>();
        g_ws.customerLookup.resetAmacraiCard();
        g_ws.custArray = new Customer[5];
        g_ws.currentCustomer = null;
        g_ws.clearCurrentCustAccount();
        g_ws.customerLookup.resetDitechData();


        vatTable = new HashMap<String, VatTable>();
        setPaymentInProgress(false);
        g_ws.pim.hp.resetMap();

        if (g_ws.vex != null)
            g_ws.vex.setVatExemptRate(-1);

        bl_pre_pay_card = false;
        bl_voucher = false;
        bl_loyalty = false;
        roundLogged = 0;
        splitTenderAmount = 0;

        refundVoucherCount = 0;

        refundClosedWithCash = false;

        itemCount = 0;
        comboItemCount = 0;
        tenderCount = 0;

        // importo portale celiachia
        celiacAmount = 0;
        // Total ticket amount for limit validation
        maxTicketAmount = 0;
        maxPercTicketAmount = 0;
        runningTotal = 0;
        roundTotal = 0;
        balanceDue = 0;
        itemVoided = 0;
        itemLines = 0;
        changeAmt = 0;
        transInProgress = false;
        xctWithSplitPayment = false;

        discTotPerc = 0;

        // Total allowed value of discount for single item allowed, also with mixed quantity
        discTotAllw = 0;
        // Total money discount for single item
        discItemSum = 0;
        // Total point discount for single item
        totPoints = 0;
        // Total point for item that will be discounted (NOT POINT AS DISCOUNT, not points for rewards)
        itemPoints = 0;
        // Refund of discount not applied on customer receipt, but must be logged on registration file
        discRefundItem = 0;

        // Employee Discount
        employeeDiscount = 0;

        howManyEmployeeDisc = 0;

        // Invoice Management
        invoice = false;


        t_resumed = null;

        // The objects are built and then replaced by null, so both billing fields end as null.
        this.billing = new EftBilling();
        this.UPBbilling = new EftBilling();
        this.billing = null;
        this.UPBbilling = null;

        EftResp.resetGUIMessages();

        needUPBConfirm = false;

        refundInvoiceNum = -1;
        this.offlineRefundXct = false;

        this.automaticPrintInvoice = false;

        srtResponse = null;

        defaultItemRefCode = null;

        tempBookedPoints = 0;
        xactVoided = false;

        acceptedDigitalCoupon = 0;

        comboSum = 0;


        // Kiosk mode
        if (g_ws != null && g_ws.isKiosk()) {
            JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("numItemField", g_ws.lh.getMsg(1012, 0)));
            g_ws.jsonFactory.sendJson("GUI", "SET_MSG", parm,null, null, 0, g_ws);

            // Token associated to the kiosk
            String token = null;

            if (g_ws.kioskid != null) {
                SamMain.kioskMap.remove(g_ws.kioskid);
                SamMain.logger.info("**** Kioskmap **** removed old token #" + g_ws.kioskid);
            }

            // Draws until the token is not already a key, so two live kiosks never share one.
            do {
                token = g_ws.getToken.exec(6);
            } while (SamMain.kioskMap.containsKey(token));

            g_ws.setKioskId(token);

            SamPair s = new SamPair(g_ws, null);
            SamMain.kioskMap.put(token, s);

            SamMain.logger.info("**** Kioskmap **** added token #" + token);

            // Remove dead kiosks from the map
            for (Map.Entry<String, SamPair> m : SamMain.kioskMap.entrySet()) {
                String t = m.getKey();
                if (!m.getValue().getKiosk().isAlive()) {
                    SamMain.kioskMap.remove(t);
                    SamMain.logger.info("**** Kioskmap **** removed dead token #" + t);
                }
            }
            parm = g_ws.jsonFactory.BuildParms(new ParmVal("Val", token));
            g_ws.jsonFactory.sendJson("GUI", "ITEMCNT", parm, null, null, 0, g_ws);
        }

        Scanner.enable(g_ws, true);
        xact_type = 0;

        printDirectVoucher = 0;

        g_ws.returnItem.custDetails = "";

        g_ws.payback.resetPayBackCode();

        g_ws.sessionLogManager.clear();

        // Elvis NS and NF flush
        g_ws.nsf.resetNsCodes();

        // Promotions campaignId and initiativeId to log
        campaignIdToLog = 0;
        initiativeIdToLog = 0;

        // Points used
        usedPointsAsDiscount = 0;
        usedPointsForGift = 0;
        loadPoints = 0;
        // Points returned
        returnedPoints = 0;

        //Total points returned to Elvis for the accounts for relative customers for a transaction and reset it for the next transaction.
        elvisReturnPoints.clear();

        // ogni transazione cancella
        cleanTmpItemrowsTable();

        if(g_ws.sellItem!=null)
            g_ws.sellItem.transExploded = null;
        // Removes manual promos left in the database by other transactions on this terminal before
        // the new sale can pick them up.
        cleanManualTotPromo();


        campaignDescrForBollini = null;

        // A leftover cash-only type 13 on the accountability object is set back to -1.
        if (g_ws.accountability != null) {
            int xtype = g_ws.accountability.getXactType();
            if (xtype == 13) {
                g_ws.accountability.setXactType(-1);
            }
        }

        g_ws.jsonFactory.sendJson("GUI", "XACTINFO", g_ws.jsonFactory.BuildParms(new ParmVal("Val", (PrinterEvent.prnErr ? "[3] Checking printer..." : "Stato stampante ok")), new ParmVal("Type", "_prtStatus")),null,null,0,g_ws);

        g_ws.obteVanAuthArray.clear();

        // Reset the pld file
        if(Parms.isPLDRecoveryActive(g_ws)) {if(!preservePldFile) {
            SamMain.logger.info("###Parms.pldRecoveryActive: "+Parms.pldRecoveryActive+" preservePldFile: "+preservePldFile+" ###");
            g_ws.script.deletePldFile();
            g_ws.script.setPldTransaction(false);
            g_ws.script.pldRecordingSet(true);
        }}
        BaseElvis.logger.info("Set isVoidPrevXact to false");
        g_ws.returnXact.setVoidPrevXact(false);


        g_ws.setAgeVerified(false);
        g_ws.clearCurrentCustAccount();




    }
    /**
     * Removes item rows older than 7 days, or older than 1 day when transaction numbers reset
     * daily. The failure is only logged.
     */
    private void cleanTmpItemrowsTable() {
        // pulisco la tabella in funzione del parm bl_reset_xact_num_daily
        String sql = "DELETE FROM public.tmp_itemrows WHERE DATE_PART('day', NOW() - xdate) > ";
         String result = "";
        //default 7 giorni
        String szNumOfDays = "7";
        if (g_ws.deviceOptions!=null && g_ws.deviceOptions.bl_reset_xact_num_daily ) {
            szNumOfDays = "1";
        }
        sql += szNumOfDays;

        result = SendYB.execute(1001,sql,g_ws);
        if(!BaseElvis.isQueryResultOk(result)) {
            MainElvis.logger.severe("Error cleaning table public.tmp_itemrows " + result);
        } else {
            MainElvis.logger.info("Table public.tmp_itemrows cleaned. " + result);
        }

    }

    /**
     * Deletes the manual promotions of this terminal left by other transactions.
     */
    private void cleanManualTotPromo(){
        // Deletes TERM_ID promos for this device whose updated-by field is not the current
        // transaction number. Nothing happens when no device id is known.
        if (g_ws.device_id == null) return;
        String deleteOld = "DELETE FROM promodef.action WHERE sz_trigger_code_type = 'TERM_ID' AND sz_trigger_code = '"
                + g_ws.device_id.deviceid + "'" + " AND sz_updated_by <> '"
                + getTransactionNumber() + "'";
        String q_result = SendYB.execute(1001, deleteOld, g_ws);
        SamMain.logger.info("Delete any possible old manual promo result: " + q_result);
    }

    public void voidItem(int id) {
        // Default void obeys the scale single-unit rule.
        voidItem(id, false);
    }

    /**
     * id is the 1-based line id. It takes the line's discounts and points out of the totals, marks
     * the line voided or takes one unit off it, and reduces the running, balance, ticket and
     * celiac totals. It then updates VAT and the promotion engine, voids a linked type 1 or 2 line
     * in the next slot, and undoes point use. force voids the whole line on a scale device.
     */
    public void voidItem(int id, boolean force) {
        SamMain.logger.info("VOID ITEM id " + (id - 1));

        int qty = pluArray[id - 1].qty;
        int itm_price = pluArray[id - 1].price;

        // Both calls run before the voided check below, so the discount maps are changed even for
        // a line already voided.
        int allDiscVoided = g_ws.pim.hp.voidAllDiscountsMap(id, false);
        int allPointsVoided = g_ws.pim.hp.voidAllDiscountsMap(id, true);
        int actualRefundDisc = getDiscRefundItem();
        int actualItemDisc = getDiscItemSum();
        int actualPoints = getItemPoints();
        Plu temporaryQtySCOPlu = null;

        // There isn't any reason to accept a call twice on the same plu.
        if (pluArray[id - 1].voided) {
            SamMain.logger.warning("WARNING!!!! Entry already voided!!!! Check Code!");
            return;
        }
        // Refund item
        if(pluArray[id-1].refund){

            // Refund lines keep their discounts in the refund sum; other lines keep them in the
            // item sum.
            actualRefundDisc -= allDiscVoided;
            setDiscRefundItem(actualRefundDisc);
        }
        else {
            actualItemDisc -= allDiscVoided;
            setDiscItemSum(actualItemDisc);
        }
        actualPoints -= allPointsVoided;
        setItemPoints(actualPoints);

        // On scale mode a single unit is voided when the line has more than one
        if (g_ws.getDeviceType() == 20 && !Scale.voidItemLine && !force) {
            // On the scale device, without force or a whole-line setting, a line with qty above 1
            // loses one unit. A one-unit voided copy is built for the totals, and the real line
            // stays active.
            if (pluArray[id - 1].qty > 1) {
                try {
                    temporaryQtySCOPlu = (Plu) pluArray[id - 1].clone();
                    temporaryQtySCOPlu.qty = 1;
                    temporaryQtySCOPlu.voided = true;
                    pluArray[id - 1].qty--;

                    // Price and qty are read again from the line after it was reduced.
                    itm_price = pluArray[id - 1].price;
                    qty = pluArray[id - 1].qty;
                } catch (CloneNotSupportedException e) {

                }
            } else {
                pluArray[id - 1].voided = true;
            }
        } else {

            SamMain.logger.fine("Voiding pluArray entry " + (id - 1));
            pluArray[id - 1].voided = true;
            pluArray[id - 1].blChecked = false;

        }

        // Whole-line void: price times qty comes off every total.
        if (temporaryQtySCOPlu == null) {

            // toglie dal totale il valore dell'articolo annullato
            runningTotal -= itm_price*qty;
            balanceDue -= itm_price*qty;

            // Managed to avoid decrease of max ticket amount in case item does not accept ticket payment
            if (pluArray[id - 1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
                // The ticket limit drops only for lines counted toward it: ticket-payable ones, or
                // any line when the ticket-only option is off.
                maxTicketAmount -= itm_price * qty;

                if (g_ws.deviceOptions.maxPercPayableWithTicket > 0) {
                    if (g_ws.deviceOptions.n0_perc_disc_mode == 1) {
                        // With maxTicketAmount 1050 and 30 percent, (1050 * 30) / 100 gives 315.
                        maxPercTicketAmount = (int) Math.ceil((double) ((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket) / 100));
                    } else if (g_ws.deviceOptions.n0_perc_disc_mode == 0) {
                        maxPercTicketAmount = Math.round((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket) / 100);
                    } else if (g_ws.deviceOptions.n0_perc_disc_mode == -1) {
                        maxPercTicketAmount = (int) Math.floor((double) ((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket) / 100));
                    }
                    SamMain.logger.info("AFTER VOID ITEM maxPercTicketAmount: " + maxPercTicketAmount + " maxTicketAmount:" + maxTicketAmount);
                }
            }

            // Celiac credit drops by the gross value, then gets the line's discount back, so the
            // net value comes off. The line discount was counted net when it was added.
            if(pluArray[id-1].bl_celiac){
                celiacAmount -= itm_price*qty;
                celiacAmount += pluArray[id-1].discount;
            }

            itemVoided += pluArray[id - 1].qty;
        } else {
            // Single-unit void: one unit's price comes off the running and balance totals only.
            // The ticket and celiac totals stay as they were.
            runningTotal -= temporaryQtySCOPlu.price;
            balanceDue -= temporaryQtySCOPlu.price;

            itemVoided += 1;
        }

        SamMain.logger.info("All Disc voided: " + allDiscVoided + " New Total:" + runningTotal + " iemVoided " + itemVoided);


        // Types 1, 2 and 3 take the short path in the else branch, with no VAT, GUI total or point
        // update.
        if (pluArray[id - 1].itemType != 3 && pluArray[id - 1].itemType != 1
                && pluArray[id - 1].itemType != 2 ) {

            if(temporaryQtySCOPlu == null){
                // A whole line is sent with modifier 4 and its full value leaves the VAT table. A
                // unit void sends modifier 1 with the reduced line, and only the one-unit copy
                // comes out of VAT.
                g_ws.pim.hp.sendModifierToPim(id, 4, pluArray[id - 1]);
                updateVatTable(pluArray[id - 1], true);

            }
            else{
                g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id - 1]);
                updateVatTable(temporaryQtySCOPlu,true);
            }

            // Since id is 1-based, pluArray[id] is the line right after. An active type 1 or 2
            // line there is voided with it, shown on the GUI with id+1 and counted as one voided
            // unit.
            if (pluArray[id] != null && (pluArray[id].itemType == 1 || pluArray[id].itemType == 2)
                    && pluArray[id].voided == false) {
                // Void associated item also
                pluArray[id].voided = true;
                JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("Id", "" + (id + 1)));
                g_ws.jsonFactory.sendJson("GUI", "VOID_PLU", parm,null,null,0,g_ws);
                g_ws.pim.hp.sendModifierToPim(id+1, 5, pluArray[id]);
                itemVoided += 1;

            }


            // After a unit void the GUI gets the line again with its new quantity.
            if(temporaryQtySCOPlu!=null && !force){
                g_ws.sellItem.sendItemToGui(pluArray[id-1], pluArray[id-1].qty, false, false, false, g_ws,id);
            }


            // remove points from used when an item with points as discount is voided
            if(pluArray[id-1].itemType == 18){
                // Threshold points of a type-18 line come back off usedPointsAsDiscount.
                if(pluArray[id-1].assignAttrToItem!=null && pluArray[id-1].assignAttrToItem.n0_point_threshold != 0)
                    g_ws.T_Manager.usedPointsAsDiscount -= pluArray[id-1].assignAttrToItem.n0_point_threshold;
            }

            // Gift points of a type-19 line come back off loadPoints or usedPointsForGift,
            // depending on bl_load_points.
            if(pluArray[id-1].itemType == 19){
                if(pluArray[id-1].assignAttrToItem!=null && pluArray[id-1].assignAttrToItem.gift_item_point != 0){
                    if(pluArray[id-1].assignAttrToItem.bl_load_points)
                        g_ws.T_Manager.loadPoints -= pluArray[id-1].assignAttrToItem.gift_item_point;
                    else
                        g_ws.T_Manager.usedPointsForGift -= pluArray[id-1].assignAttrToItem.gift_item_point;
                }
            }

            g_ws.pim.hp.updateGuiTotals(true, g_ws);

            // Write log alert A_VOID
            BaseElvis.logAlert.exec(getTransactionNumber(),
                    60, "VOID", "ITEM: " + pluArray[id - 1].code,
                    g_ws.operator_id, "SAM",g_ws);

            Catalina.addItem(g_ws, pluArray[id-1], pluArray[id-1].qty,true);
        }
        else {

            g_ws.pim.hp.sendModifierToPim(id, 5, pluArray[id - 1]);

            // voucher management
            if (pluArray[id-1].itemType == 3) {
                // Voucher lines (type 3) are released so the code can be used again, and logged as
                // a voided voucher.
                releaseVouchers(pluArray[id-1].code);
                BaseElvis.logAlert.exec(getTransactionNumber(),
                        60, "VOID", "VOUCHER: "
                                + pluArray[id-1].code + " type: " + pluArray[id-1].itemType, g_ws.operator_id,
                        "SAM",g_ws);
            }

            // Write log alert A_VOID
            BaseElvis.logAlert.exec(getTransactionNumber(),
                    60, "VOID",
                    "VOUCHER: " + pluArray[id - 1].code + " tipo: " + pluArray[id - 1].itemType,
                    g_ws.operator_id, "SAM",g_ws);


        }

    }
    
    /**
     * Reads the new price text from "usrInp" and the reason from "reason", then passes them on. A
     * missing price returns false.
     */
    public boolean updateItemPrice(int id,
                               JsonNode jn,
                               Sam_2 ws)
    {
        String szNewPrice = null;
        try
        {
            szNewPrice = jn.getStringValue("usrInp");
        }
        catch (Exception e)
        {
            SamMain.logger.info("Invalid user input price NOT updated");
            return false;
        }
        int n0Reason;
        try {
             String szReason;
              szReason = jn.getStringValue("reason");
              // NumberFormatException is an IllegalArgumentException, so a reason that is missing
              // or not a number both fall back to 0.
              n0Reason = Integer.parseInt(szReason);
        }
        catch(IllegalArgumentException e)
        {
            SamMain.logger.info("Reason code not present set default 0");
            n0Reason = 0;
        }
        
        return updateItemPrice(id, n0Reason, szNewPrice, ws);
     }   
        /**
         * Sets a new unit price for 1-based line id. Lines with a manual discount are refused, and
         * so is a price whose line value would fall below the manual discount (except in an
         * offline refund). On success the totals move by the difference in line value, VAT is
         * redone, and the GUI, the promotion engine and an alert log are told.
         */
        public boolean updateItemPrice(int id, int n0Reason, String szNewPrice, Sam_2 ws)
  {      
        int newPrice = 0;      
        try
        { 
            if (ws.T_Manager.isOfflineRefundXct())
            {
                // Offline refunds store the entered price negated, so the refund line is negative.
                newPrice = Integer.parseInt(szNewPrice) * -1;
            }
            else
            {
                newPrice = Integer.parseInt(szNewPrice);                
            }
        }
        catch (NumberFormatException e)
        {
            g_ws.dialogMsg(ws.lh.getMsg(51382, 0), ws.lh.getMsg(51383, 0), "notfound.png");
            return false;
        }
        // Line values before and after: at qty 3, a price going from 200 to 150 moves every total
        // by 450 - 600 = -150.
        int ori_itm_price = this.pluArray[id-1].price;
        int ori_qty = this.pluArray[id-1].qty;
        
        int ext_ori_price = ori_itm_price * ori_qty;
        int ext_new_price = newPrice * ori_qty;
        
        // Any manual discount blocks a price change. A message is shown unless a resume is
        // replaying the sale.
        if (this.pluArray[id-1].discount != 0)
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                ws.dialogMsg(ws.lh.getMsg(31, 0), 
                    ws.lh.getMsg(51617, 0) + "<BR>" + 
                    ws.lh.getMsg(51619, 0) + "<BR>" + 
                    ws.lh.getMsg(51620, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is " + id);
            return false;
        }
        if (!ws.T_Manager.isOfflineRefundXct() && (ext_new_price < this.pluArray[id-1].discount))
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(141, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to set negative price on item with manual discount. itemInd is " + id);
            return false;
        }
        
        // The VAT pattern used by every update method: remove the line's old contribution with
        // voidEntry true before changing it, then add the new one with voidEntry false after.
        this.updateVatTable(this.pluArray[id-1], true);
        
        // The first price override keeps the original price as text, so later overrides do not
        // overwrite it.
        if(this.pluArray[id-1].origprice == null || Integer.parseInt(this.pluArray[id-1].origprice) == 0)
            this.pluArray[id-1].origprice = ((Integer)this.pluArray[id-1].price).toString();
                    
        if (ws.T_Manager.isOfflineRefundXct())
        {
            this.pluArray[id-1].price = Integer.parseInt(szNewPrice) * -1;        
        }
        else
        {
            this.pluArray[id-1].price = Integer.parseInt(szNewPrice);
        }
        
        this.pluArray[id-1].n0reasonCode = n0Reason;
        SamMain.logger.info("CURRENT Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: " + celiacAmount + " maxTicketAmount: " + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
        runningTotal = runningTotal - ext_ori_price + ext_new_price;
        balanceDue = balanceDue - ext_ori_price + ext_new_price;
        
        int lineDiscount;
        
        // Type-13 lines count as having no line discount here; other lines ask the promotion
        // engine.
        if (this.pluArray[id-1].itemType == 13)
        {
            lineDiscount = 0;
        }
        else
        {
            lineDiscount = g_ws.pim.hp.getDiscountsForThisEntry(id, 2, 0, false);            
        }
        
        if(this.pluArray[id-1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly)
        {        
            if(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket) {

            }
            else
            {
                // When discounted lines are excluded from ticket payment and this line has a
                // discount, the ticket limit stays as it is.
                maxTicketAmount = maxTicketAmount - ext_ori_price + ext_new_price - lineDiscount;
            } 
            if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
            {
                if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
                    maxPercTicketAmount = (int)Math.ceil(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                }
                else if(g_ws.deviceOptions.n0_perc_disc_mode == 0){
                    maxPercTicketAmount = Math.round(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                }
                else if(g_ws.deviceOptions.n0_perc_disc_mode == -1){
                    maxPercTicketAmount = (int)Math.floor(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                } 
                
               SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " item discount " + lineDiscount);
            }
        }
        
        
        if (this.pluArray[id-1].bl_celiac)
        {
            celiacAmount = celiacAmount - ext_ori_price + ext_new_price - lineDiscount;
        }
        
        SamMain.logger.info("UPDATED Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: " + celiacAmount + " maxTicketAmount: " + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
                
        // The GUI gets the entered price, not the negated value stored for an offline refund.
        String sprice = ws.formatCurrency.getFormatted(newPrice);
        
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Id", id), new ParmVal("PRICE", sprice));
        ws.jsonFactory.sendJson("GUI", "PRICE", parm, null, null, 0, ws);
        
        g_ws.pim.hp.sendModifierToPim(id, 1, this.pluArray[id-1]);
        
        g_ws.pim.hp.updateGuiTotals(false, ws);
        
        this.updateVatTable(this.pluArray[id-1], false);
        
        
        
        BaseElvis.logAlert.exec(this.getTransactionNumber(),
                50,
                "PRICEOVERRIDE",
                "Item:"+this.pluArray[id-1].code+" Price:"+ori_itm_price+"Forced:"+this.pluArray[id-1].price,
                ws.operator_id, 
                "SAM",
                ws
        );
                
        
        return true;
    }
    
    
    /**
     * The id argument is not used. The change goes to the last non-voided line, whose 0-based slot
     * is turned into a 1-based id for the overload.
     */
    public boolean updateItemQty(int id, JsonNode jn,  Sam_2 ws)
    {
            
            int index = 0;

            
            index = this.getLastSoldItemIndex();
            
            if (index == -1)
            {
                    BaseElvis.logger.severe("MISSING itemInd property set! Please check code!");
                    return false;
            }
            
            String szQty;
            try
            {
                szQty = jn.getStringValue("usrInp");
            }
            catch(IllegalArgumentException e)
            {
                BaseElvis.logger.warning("usrInp field not found inside JSON");
                return false;
            }
            
            BaseElvis.logger.info("Updating index " + index + " set quantity = " + szQty);
            
            return updateItemQty(index + 1, Integer.parseInt(szQty), ws);
    }
    
    /**
     * Sets a new quantity for 1-based line id. It refuses lines with a manual discount, quantities
     * below 1, and quantities whose line value would fall below the manual discount minus the
     * automatic one. On success the totals and itemCount move by the difference, and VAT, the GUI
     * and the promotion engine are updated.
     */
    public boolean updateItemQty(int id,
                                 int qty,
                                 Sam_2 ws)
    {
        int ori_itm_price = this.pluArray[id-1].price;    
        int ori_qty = this.pluArray[id-1].qty;
        
        
        int new_qty = qty;
        int new_itm_price = ori_itm_price * new_qty;
            
        // Automatic discount from the promotion engine, taken off the manual discount in the
        // negative-price check below.
        int automaticDisc = g_ws.pim.hp.getDiscountsForThisEntry(id, 1, 0, false);
        
        if (this.pluArray[id-1].discount != 0)
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                ws.dialogMsg(ws.lh.getMsg(31, 0), 
                        ws.lh.getMsg(51618, 0) + "<BR>" + 
                        ws.lh.getMsg(51619, 0) + "<BR>" + 
                        ws.lh.getMsg(51620, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is " + id);
            return false;
        }
        
        if (new_qty <= 0)
        {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(142, 0), "notfound.png");
            return false;
        }
        SamMain.logger.info("New qty: " + new_qty + " Ext Price:" + (this.pluArray[id-1].price * new_qty) + " - ("+this.pluArray[id-1].discount+" - "+automaticDisc+")");
        if((this.pluArray[id-1].price * new_qty) < (this.pluArray[id-1].discount - automaticDisc))
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(141, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to set negative price on item with manual discount. itemInd is " + id);
            return false;
        }
        int lineDiscount = g_ws.pim.hp.getDiscountsForThisEntry(id, 2, 0, false);
        
        if(this.pluArray[id-1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly)
        {
         
            if(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket) {

            }
            else
            {
                // The ticket limit moves by the change in line value and also drops by the current
                // line discount.
                maxTicketAmount = maxTicketAmount - (ori_itm_price * ori_qty) + (new_itm_price) - lineDiscount;
            } 
            if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
            {
                if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
                    maxPercTicketAmount = (int)Math.ceil(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                }
                else if(g_ws.deviceOptions.n0_perc_disc_mode == 0){
                    maxPercTicketAmount = Math.round(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                }
                else if(g_ws.deviceOptions.n0_perc_disc_mode == -1){
                    maxPercTicketAmount = (int)Math.floor(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                } 
               SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " new_discount " + lineDiscount);
            }
        }
        
        if (this.pluArray[id-1].bl_celiac)
        {
            celiacAmount = celiacAmount - (ori_itm_price * ori_qty) + (new_itm_price) - lineDiscount;
        }
        
        this.updateVatTable(this.pluArray[id-1], true);
        
        
        this.pluArray[id-1].qty = qty;
        
        // With price 200 and qty going from 2 to 5, running total and balance rise by 1000 - 400 =
        // 600.
        runningTotal = runningTotal - (ori_itm_price * ori_qty) + (new_itm_price);
        balanceDue = balanceDue - (ori_itm_price * ori_qty) + (new_itm_price);
        
        itemCount = itemCount - ori_qty + new_qty;
        
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
            new ParmVal("Id", "" + id),
            new ParmVal("QUANTITY", "" + qty)
        );
        ws.jsonFactory.sendJson("GUI", "QUANTITY", parm, null, null, 0, ws);
        
        g_ws.pim.hp.updateGuiTotals(false, ws);
        
        g_ws.pim.hp.sendModifierToPim(id, 1, this.pluArray[id-1]);
        
        this.updateVatTable(this.pluArray[id-1], false);
       
                
        return true;
    }
     
    /**
     * Asks the user for a quantity or weight in the unit of 1-based line id, then reprices. Combo
     * lines (types 13 and 14) and lines with a manual discount are refused. Input -1 means back
     * and 0 means stop. Most unit types change qty, while types 2, 3, 30, 32 and 59 change the
     * weight and reprice from origprice.
     */
    public boolean updateItemUnitAndPrice(int id, 
                               Sam_2 ws)
    {    
        int usrInp = 0;
        int sellingPrice = this.pluArray[id-1].price;    
        int origQty = this.pluArray[id-1].qty;
        int newItemPrice = 0;
        
        
        
        int automaticDisc = g_ws.pim.hp.getDiscountsForThisEntry(id, 1, 0, false);
        boolean updateQty = false;
        boolean updateWeight = false;
        
        if(this.pluArray[id-1].itemType == 13 || this.pluArray[id-1].itemType == 14)
        {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), 
                   ws.lh.getMsg(51895, 0),
                   "notfound.png");
            SamMain.logger.warning("Change quantity for COMBO item NOT allowed. Do not continue"); 
            
            return false;
        }
        
        if (this.pluArray[id-1].discount != 0)
        {
            if (!ws.sellItem.isResumeInProgress())
            {
                ws.dialogMsg(ws.lh.getMsg(31, 0), 
                        ws.lh.getMsg(51618, 0) + "<BR>" + 
                        ws.lh.getMsg(51619, 0) + "<BR>" + 
                        ws.lh.getMsg(51620, 0), "notfound.png");
            }
            BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is " + id);
            return false;
        }
        
        ItemUnitDescrAndDecimals descrAndDec = ws.sellItem.getUnitDescrAndDecimals(this.pluArray[id-1].n0_unit_type, this.pluArray[id-1].code);
        // The input is read in the unit's decimal format; -1 and 0 come back as the signals
        // checked below.
        usrInp = Integer.parseInt(ws.sellItem.inputWithDecimalQty(this.pluArray[id-1].n0_unit_type));
        
        if(usrInp == -1)
        {
            SamMain.logger.info("User has pressed BACK BUTTON");
            return false;   //Back Button was pressed 
        }
        
        if(usrInp == 0)
        {
            SamMain.logger.info("User has pressed 0. Do not continue");
            return false;
        }
        
        if((this.pluArray[id-1].price * usrInp) < (this.pluArray[id-1].discount - automaticDisc)){
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(141, 0), "notfound.png");
            SamMain.logger.warning("Negative price NOT allowed. Do not continue");
            return false;
        }
        
         
        SamMain.logger.info("Item Index: " + id + " original qty: " + origQty + " Selling price: " + sellingPrice+ " pluArray[id - 1].origprice: " + this.pluArray[id-1].origprice + " new unit value " + usrInp + " unit type " + this.pluArray[id-1].n0_unit_type );
        
        this.updateVatTable(this.pluArray[id-1], true); 
        //We will handle gift point
        if(this.pluArray[id-1].assignAttrToItem != null && this.pluArray[id-1].assignAttrToItem.bl_load_points)
        {
               // Loaded gift points come off at the old quantity here and go back on at the new
               // quantity after the switch.
               ws.T_Manager.loadPoints = ws.T_Manager.loadPoints - (this.pluArray[id-1].assignAttrToItem.gift_item_point * this.pluArray[id-1].qty);
        }
        
        switch(this.pluArray[id-1].n0_unit_type){
             case 0:
             case 7:
             case 8:
             case 9:
             case 10:
             case 11:
             case 12:
             case 13:
             case 14:
             case 15:
             case 16:
             case 17:
                 this.pluArray[id-1].qty = usrInp;
                 newItemPrice = sellingPrice * usrInp;
                 itemCount = itemCount - origQty + usrInp;
                 updateQty = true;
                 SamMain.logger.info("UPDATED quantity "  + this.pluArray[id-1].qty + " Itemcount " + itemCount);
                 break;
             case 2:
             case 3:
             case 30:
             case 32:
             case 59:
                 this.pluArray[id-1].weight = usrInp;
                 // Weight lines: price = round(origprice * input / 10^decimals). With origprice
                 // 1200, input 250 and 3 decimals, that is 300000 / 1000 = 300. The weight goes in
                 // weight and qty is left as it was.
                 newItemPrice = this.pluArray[id-1].price = (int) Math.round(Integer.parseInt(this.pluArray[id-1].origprice) * usrInp/Math.pow(10, descrAndDec.n0_decimals_amount));
                SamMain.logger.info("UPDATED weight " + this.pluArray[id-1].weight);
                updateWeight = true;
                 break;
             default:
                 this.pluArray[id-1].qty = usrInp;
                 newItemPrice = sellingPrice * usrInp;
                 itemCount = itemCount - origQty + usrInp;
                SamMain.logger.info("***UPDATED Itemcount "  + itemCount);
                 updateQty = true;
                 break;
         }
        
        if(this.pluArray[id-1].assignAttrToItem != null && this.pluArray[id-1].assignAttrToItem.bl_load_points)
        {
               ws.T_Manager.loadPoints = ws.T_Manager.loadPoints + (this.pluArray[id-1].assignAttrToItem.gift_item_point * this.pluArray[id-1].qty);
        }
        
        SamMain.logger.info("CURRENT Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: " + celiacAmount + " maxTicketAmount: " + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
        // Totals move from the old line value (price times old qty) to the new one.
        runningTotal = runningTotal - (sellingPrice * origQty) + (newItemPrice);
        balanceDue = balanceDue - (sellingPrice * origQty) + (newItemPrice);
        
         int lineDiscount = g_ws.pim.hp.getDiscountsForThisEntry(id, 2, 0, false);         
         if(this.pluArray[id-1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly)
         {  
             if(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket) {

             }
             else
             {
                 // Unlike the quantity update, the current line discount is not taken off the
                 // ticket limit here.
                 maxTicketAmount = maxTicketAmount - (sellingPrice * origQty) + (newItemPrice);
             } 
             if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
             {
                 if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
                     maxPercTicketAmount = (int)Math.ceil(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                 }
                 else if(g_ws.deviceOptions.n0_perc_disc_mode == 0){
                     maxPercTicketAmount = Math.round(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                 }
                 else if(g_ws.deviceOptions.n0_perc_disc_mode == -1){
                     maxPercTicketAmount = (int)Math.floor(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket/100);
                 } 

                SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " item discount " + lineDiscount);
             }
             
         }
         
         if (this.pluArray[id-1].bl_celiac)
         {
            celiacAmount = celiacAmount - (sellingPrice * origQty) + (newItemPrice);
         }
        
        SamMain.logger.info("UPDATED Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: " + celiacAmount + " maxTicketAmount: " + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
        if(updateQty)
        {
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Id", "" + id),
                    new ParmVal("QUANTITY", "" + usrInp)
                    );
            ws.jsonFactory.sendJson("GUI", "QUANTITY", parm, null, null, 0, ws);
        }
        else if(updateWeight)
        {
            String sprice = ws.formatCurrency.getFormatted(this.pluArray[id-1].price);
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Id", id), new ParmVal("PRICE", sprice));
            ws.jsonFactory.sendJson("GUI", "PRICE", parm, null, null, 0, ws);
        }
        
        g_ws.pim.hp.updateGuiTotals(false, ws);
        g_ws.pim.hp.sendModifierToPim(id, 1, this.pluArray[id-1]);

        this.updateVatTable(this.pluArray[id-1], false);               
                
        //Expected for Catalina
        int deltaQty = this.pluArray[id-1].qty - origQty;
        boolean isVoided = true;
            
        if ( deltaQty > 0 )
                isVoided = false;
            
        // The external order hook gets the quantity difference: a positive difference as an
        // addition, zero or negative as a void of that many units.
        Catalina.addItem(ws, this.pluArray[id-1], Math.abs(deltaQty), isVoided);
        
        return true;
    }

	/**
	 * Adds a one-hour total promo tied to this terminal (TERM_ID) to the local promotion table. It
	 * first deletes this store's terminal promos owned by other transactions, and falls back to an
	 * UPDATE of this transaction's row when the INSERT fails. When a sale is running the new total
	 * goes to the promotion engine, and the flag notes a manual total discount.
	 */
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
		// No start time means no sale has begun. The promo still gets a start from the current
		// time, and the total resync at the end is skipped.
		boolean isBeforeTransaction = dtStartOfTransaction == null;
		dtStartOfTransaction = dtStartOfTransaction == null ? new Date() : dtStartOfTransaction;
		// the injected promo is valid for one hour
		Date endDate = new Date(dtStartOfTransaction.getTime() + 3600000L);
		String dtStartOfPromo = simpleDateformat.format(dtStartOfTransaction);
		String dtEndOfPromo = simpleDateformat.format(endDate);

		// The host id is reason-transaction-MANINJ, so the promo can be traced back to its
		// transaction.
		String szHostId = reason + "-"
				+ ws.T_Manager.getTransactionNumber() + "-MANINJ";
		// The lookup store is used when set, otherwise the session store.
		int myStore = ((ws.LookupStore_id != 0) ? ws.LookupStore_id : ws.Store_id);
		// The new id is (MAX(N0_ID) + 10000, or 10001 when the table is empty) + 10000. The
		// highest id 5 gives 20005, and an empty table gives 20001. The description and operator
		// name have their quotes doubled, and the updated-by field holds the transaction number.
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
		// Only TERM_ID rows of this store whose updated-by is another transaction are removed, so
		// this transaction's own promo survives.
		String deleteOld = "DELETE FROM promodef.action WHERE sz_trigger_code_type = 'TERM_ID' AND sz_updated_by <> '" + 
							ws.T_Manager.getTransactionNumber() + "'"   + 
							" AND n0_store_id = " + myStore;  

		SamMain.logger.info("Delete old manual promo: " + deleteOld);
		String q_result = SendYB.execute(1001, deleteOld, ws);

		SamMain.logger.info("Injecting promo: " + szQuery);
		q_result = SendYB.execute(1001, szQuery, ws);
		MainElvis.logger.info("Executed query with result-> "
				+ q_result);
		// Insert failed: the reward value of this transaction's promo with the same reward type is
		// updated instead. If that also fails the method returns without setting the flag.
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
				return;
			}
		}

		// Send the new balance due!
		if (!isBeforeTransaction) {
			// When a sale is running, the balance due is sent again so the promotion engine
			// reprices the total.
			ws.pim.hp.sendSyncTotalToPim(ws.T_Manager
					.getBalanceDue());
		}

		isTotalManualDiscount = true;
	}

	/**
	 * Returns the highest id among promos whose host id contains hostid, matched without regard to
	 * case, or 0. A "NO RECORD FOUND" reply, or a null parse, gives 0.
	 */
	int getLastPromoId(String hostid, Sam_2 ws) {
		String szQuery = "SELECT * FROM promodef.action WHERE sz_host_id ilike '%"
				+ String.valueOf(hostid).replace("'", "''") + "%' ORDER BY n0_id DESC LIMIT 1";
		String q_result = SendYB.execute(1003, szQuery, ws);
		if (!BaseElvis.isQueryResultOk(q_result)
				|| (q_result.length() < 10)) {
			Sam_2.logger.info("Error executing query:" + szQuery);
		}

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
		// Deletes only the newest matching promo; returns at once when none is found.
		int index = getLastPromoId(hostid, ws);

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

	/**
	 * discType 0 checks item limits and any other value checks total limits. Reward types 1 and
	 * 309 are percentages and 310 is an amount. A limit of 0 means no limit. With an item
	 * percentage limit of 50, a discount of 60 is over. Unknown reward types always pass.
	 */
	private boolean discountOverLimit(int discType, String szRwdType, int newManDisc) {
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

		// Applies a manual total discount with reward type 309 (percentage) or 310 (amount) and
		// reason position val. It checks the limits, caps amounts at the balance, keeps
		// percentages between 1 and 10000, then maps 309 to the variant for the rounding mode and
		// injects it as a terminal promo.
		String szReason = "";
		String szReasonDescr = "";

		// Type 310 takes the amount field and any other type takes the percentage field.
		String szManDisc = szRwdType.equalsIgnoreCase(
				"310") ? manualDiscAmt + "" : manualDiscPerc + "";
		int newManTotDisc = Integer.parseInt(szManDisc);

		
		if (val == -1) {
			szReason = "1";
		} else {
			// val is the 1-based position in rCodes. The description gets "-val" added so each
			// reason choice stays apart.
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
			if (newManTotDisc <= 0 || newManTotDisc > 10000) {
				g_ws.dialogMsg(g_ws.lh.getMsg(31, 0),
						ws.lh.getMsg(50252, 0) + newManTotDisc + ws.lh.getMsg(51607, 0),
						"notfound.png");
				return false;
			}
		}

		// pick the percentage reward type matching the rounding mode
		if ("309".equalsIgnoreCase(szRwdType)) {
			// Rounding mode 1 maps to 329, mode 0 stays 309, and mode -1 maps to 339, matching the
			// comments on the reward types in injectManualTotPromo.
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
		
		// Applies a manual discount to 1-based line id, by amount when manualDiscAmt is non-zero
		// and by percentage otherwise. It checks the limits and that the discount does not exceed
		// the line value. Then it updates the discount map, line, VAT, ticket and celiac totals
		// and the item discount sum, tells the GUI and the promotion engine, and sets both manual
		// inputs back to 0.
		String szReason = "";
		String szReasonDescr = "";
		String szRwdType = "";
		String szManDisc = manualDiscAmt != 0 ? manualDiscAmt + ""
				: manualDiscPerc + "";
		float percOff = 0.0f;
		float perDisc = 0.0f;
		int ori_discount = pluArray[id - 1].discount;
		int newManDisc = Integer.parseInt(szManDisc);
		// automaticDisc stays 0 in this method, so only the manual discount is compared with the
		// line value.
		int automaticDisc = 0;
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
			// A percentage becomes money on price times qty. With price 333, qty 1 and 15 percent,
			// that is 49.95, which rounds to 50 in modes 1 and 0 and to 49 in mode -1. The percent
			// is added to the reason text.
			int extPrice = pluArray[id - 1].price
					* pluArray[id - 1].qty
					- automaticDisc;
			percOff = (float) newManDisc;
			perDisc = extPrice * percOff / 100;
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

		// A discount larger than the line value is refused.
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
		// The percent goes to the discount map as a whole number, so 12.5 would be stored as 12.
		ws.pim.hp.updManualDiscountMap(id, newManDisc, szReason, szReasonDescr, (int) percOff, szRwdType);
		pluArray[id - 1].discount = newManDisc;

		// update max ticket values
		if (pluArray[id - 1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
			// When discounted lines are excluded from ticket payment, the whole line value leaves
			// the ticket limit and the percentage limit is worked out again.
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
				// Otherwise only the change in discount moves the ticket limit.
				maxTicketAmount += ori_discount;
				maxTicketAmount -= pluArray[id - 1].discount;
			}
		}
		if (pluArray[id - 1].bl_celiac) {
			celiacAmount += ori_discount;
			celiacAmount -= pluArray[id - 1].discount;
		}

		// The item discount sum swaps the old discount for the new one, so applying a discount
		// again does not count twice.
		totDiscItem -= ori_discount;
		totDiscItem += pluArray[id - 1].discount;
		setDiscItemSum(totDiscItem);
		SamMain.logger.fine("Original Discount " + ori_discount
				+ " new discount " + pluArray[id - 1].discount);

		String szdiscount = ws.formatCurrency
				.getFormatted(automaticDisc + pluArray[id - 1].discount);
		
		// The GUI id is ws.lastId when set, otherwise the line id, so lastId must hold a number.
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
		manualDiscAmt = 0;
		manualDiscPerc = 0;	
		
		return true;
	}
		
	/**
	 * Adds a refund line's discount to the refund discount sum and sends the line to the promotion
	 * engine with modifier 6.
	 */
	public void handleReturnDiscounts(int id, int disc, String reason, String reasonDescr, Sam_2 ws) {
		int totDiscItem = getDiscRefundItem();
		totDiscItem += disc;
		setDiscRefundItem(totDiscItem);
		g_ws.pim.hp.sendModifierToPim(id, 6,
				pluArray[id - 1]);

	}
	
	/**
	 * Marks the start of a sale or a closure: tells the order hook, stamps the start time, and for
	 * sales tells the promotion engine, sets transInProgress and stops the drawer-close dialog. A
	 * FIRST_ITEM info record is always logged.
	 */
	public void initStartOfTransaction(boolean isSaleTransaction) {
		
		Catalina.startOfOrder(g_ws);
		// Both fields get the same Date, so dtStartOfTransaction and the shared date start out
		// equal.
		dtStartOfTransaction = date = new Date();
		SamMain.logger.info("START Transaction Date is "
				+ simpleDateformat.format(date));
		szStartOfTransaction = simpleDateformat.format(date);

		if (isSaleTransaction) {
			g_ws.pim.hp.sendBeginXactToPim();
			transInProgress = true;
			Drawer.setCloseDialog(false);
		}
		
		// log the first item of the transaction
		logInfo(5, "FIRST_ITEM", getTransactionNumber(), g_ws);
	}
	
	/**
	 * Stores plu in the next slot and returns the new itemLines, which is also the 1-based id of
	 * the line. The first item starts the sale. VAT-exempt pricing is applied when active. Unless
	 * the line is disabled, the running, balance, item, ticket and celiac totals and VAT are
	 * updated.
	 */
	public int addItem(Plu plu, int rcvdQty,
			boolean disabled) {
		
		int deviceType = g_ws.getDeviceType();

		setSamStatus("SELLING");

		if (!transInProgress) {
			initStartOfTransaction(true);
		}

		// An exempt rate other than -1 reprices the line before it is stored.
		if (g_ws.vex.getVatExemptRate() != -1) {
			SamMain.logger.info("######Exempt rate "
					+ g_ws.vex.getVatExemptRate()
					+ " Exempt code "
					+ g_ws.vex.getVatExemptCode());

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

		// Type 8 lines, and type 4 lines outside cash-only sales, are stored but kept out of
		// totals and VAT. Type 4 units are counted as refund vouchers.
		if ((plu.itemType == 8)
				|| (plu.itemType == 4 && xact_type != 13)) {
			disabled = true;
			if (plu.itemType == 4) {
				refundVoucherCount += plu.qty;
			}
		}

		int qty = plu.qty;
		// The caller's object is stored as is, not copied, so later changes through the caller's
		// reference show up in the sale.
		pluArray[itemLines] = plu;

		// A negative price makes origprice negative to match. An origprice that is missing or not
		// a number becomes "0".
		if (pluArray[itemLines].price < 0) {
			int intOrigPrice = 0;

			try {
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

		// On device types 17 and 24 the line takes the kitchen currently chosen.
		if (deviceType == 17
				|| deviceType == 24) {
			int myKitchen = g_ws.sellItem.getKitchen();
			BaseElvis.logger.finest("SETTING Kitchen  " + myKitchen);
			pluArray[itemLines].n0Kitchen = myKitchen;
		}

		pluArray[itemLines].code = pluArray[itemLines].code.trim();

		if (!disabled) {

			// The discount is asked for with id itemLines+1, the 1-based id this line is about to
			// get.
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
				// When discounted lines are excluded from ticket payment, a discounted line leaves
				// the ticket limit alone. Otherwise its net value is added.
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

		// The order hook is told of every line, disabled ones included.
		Catalina.addItem(g_ws, pluArray[itemLines], 	pluArray[itemLines].qty, false);

		// itemLines goes up before the VAT update, so pluArray[itemLines - 1] below is the line
		// just added.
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

	/**
	 * Fills vat and vatcode from the logo's prevalent department VAT. It falls back to "2200" and
	 * code 3 when the query fails, with an alert, or when the result parses to null. The argument
	 * object is changed and returned, not copied.
	 */
	public Plu getPrevalentVatFromDept(Plu p){

		Plu pluWithVat = new Plu();

		String szQuery = new StringBuilder("SELECT n0_id as id, n0_vat_percentage as descr FROM elvispos.vat_tax_rates ")
				.append("WHERE n0_id = (SELECT n0_prevalent_vat FROM elvispos.departments where n0_logo_id =" ).append(g_ws.Logo_id).append(" LIMIT 1)")
				.toString();

		String q_result = SendYB.execute(1003, szQuery,g_ws);
		pluWithVat = p;

		MainElvis.logger.info(new StringBuilder("Prevalent VAT Result: ").append(q_result).toString());

		if (BaseElvis.isQueryResultOk(q_result)){

			TmpData[] vat = BaseElvis.gson.fromJson(q_result,TmpData[].class);

			if (vat == null){
				pluWithVat.vat = "2200";
				pluWithVat.vatcode = 3;
			}else {
				pluWithVat.vat = vat[0].descr;
				pluWithVat.vatcode = Integer.parseInt(vat[0].id);
			}
		}else{


			BaseElvis.logAlert.exec(getTransactionNumber(), 10,	"PREVALENT-VAT",
					new StringBuilder("Missing prevalent_vat value in elvispos.departments table for LOGO ")
							.append(g_ws.Logo_id).toString(), g_ws.operator_id,"SAM", g_ws);

			MainElvis.logger.warning(new StringBuilder("Missing prevalent_vat value in elvispos.departments table for LOGO ")
					.append(g_ws.Logo_id)
					.toString());
			pluWithVat.vat = "2200";
			pluWithVat.vatcode = 3;
		}

		return pluWithVat;

	}


	/**
	 * Returns the percentage stored for the code. A failed lookup raises an alert and returns
	 * 2200.
	 */
	public int getVatPerc(int code){
		/**
		 * returns 22% in case of missing vat code from database
		 */
		String szQuery = new StringBuilder("SELECT n0_vat_percentage FROM elvispos.vat_tax_rates WHERE n0_id = ")
				.append(code).toString();

		SamMain.logger.fine(new StringBuilder("Executing ").append(szQuery).toString());

		String q_result = SendYB.execute(1002,szQuery,g_ws);
		SamMain.logger.fine(new StringBuilder("Executing ").append(szQuery).toString());
		if (BaseElvis.isQueryResultOk(q_result)) {
			return Integer.parseInt(q_result);
		} else {
			BaseElvis.logAlert.exec(getTransactionNumber(), 10,"Missing VAT",
					new StringBuilder("Missing key ").append(code).append(" ").append("inside elvispos.vat_tax_rates. Assuming VAT 22%")
							.toString(), g_ws.operator_id,"SAM", g_ws);
			SamMain.logger.severe(new StringBuilder("Missing key ").append(code).append(" ").append("inside elvispos.vat_tax_rates. Assuming VAT 22%").toString());
			return 2200;
		}
	}

	/**
	 * Looks up the RT department for a VAT percentage, for this company and either this logo or
	 * none. A failed lookup raises an alert and returns department 4.
	 */
	public int getRTDeptId(int vatpercentage) {

		String szQuery = new StringBuilder("SELECT n0_rt_department_id FROM elvispos.vat_tax_rates WHERE n0_vat_percentage = ")
				.append(vatpercentage).append(" AND n0_company_id = ")
				.append(g_ws.Company_id).append(" AND (n0_logo_id = ").append(g_ws.Logo_id).append(" OR n0_logo_id IS NULL)").append(" LIMIT 1").toString();

		String q_result= SendYB.execute(1002, szQuery,g_ws);

		SamMain.logger.info(new StringBuilder("Found RT dept ID  ").append(q_result).append(" for VAT ").append(vatpercentage).toString());
		if (BaseElvis.isQueryResultOk(q_result)) {

			return Integer.parseInt(q_result);
		} else {
			SamMain.logger.severe(new StringBuilder("Missing definition of RT department for vat ").append(vatpercentage).append(" assuming default RT dept ").append(4).toString());
			BaseElvis.logAlert.exec(getTransactionNumber(), 10,
					"Missing RT Department",
					new StringBuilder("Missing definition of RT department for vat ").append(vatpercentage).append(" assuming default RT dept ")
							.append(4).toString(), g_ws.operator_id,
					"SAM", g_ws);
			return 4;
		}
	}

	/**
	 * Returns the id of the 0 percent rate for this company and logo, or -1 with an alert.
	 */
	public int getVatExemptID() {


		String szQuery = new StringBuilder("SELECT n0_id FROM elvispos.vat_tax_rates WHERE n0_vat_percentage = 0 AND n0_company_id = ")
				.append(g_ws.Company_id).append(" AND (n0_logo_id = ").append(g_ws.Logo_id).append(" OR n0_logo_id IS NULL) ").append("LIMIT 1").toString();

		SamMain.logger.fine(new StringBuilder("Executing ").append(szQuery).toString());
		String q_result = SendYB.execute(1002, szQuery,g_ws);

		if (BaseElvis.isQueryResultOk(q_result)) {
			SamMain.logger.fine(new StringBuilder("Result ").append(q_result).toString());
			return Integer.parseInt(q_result);
		} else {
			BaseElvis.logAlert.exec(getTransactionNumber(), 10,
					"Missing VAT 0%",
					"Missing definition of vat exmption. Assuming VAT 22%", g_ws.operator_id,
					"SAM", g_ws);
			SamMain.logger.severe("Missing definition of vat exmption. Assuming VAT 22%");
			return -1;
		}
	}

	/**
	 * Maps an external tax code to the local VAT id, or returns -1 with an alert.
	 */
	public int getElvisVatCode(int code) {



		String szQuery = new StringBuilder("SELECT n0_id FROM elvispos.vat_tax_rates WHERE sz_tax_code = '")
				.append(code).append("'")
				.append(" AND n0_company_id = ").append(g_ws.Company_id).append(" AND (n0_logo_id = ").append(g_ws.Logo_id).append(" OR n0_logo_id IS NULL) ").append("LIMIT 1").toString();

		SamMain.logger.fine(new StringBuilder("Executing ").append(szQuery).toString());
		String q_result = SendYB.execute(1002, szQuery, g_ws);

		SamMain.logger.fine(new StringBuilder("result: ").append(q_result).toString());

		if (BaseElvis.isQueryResultOk(q_result)) {
			return Integer.parseInt(q_result);
		} else {
			BaseElvis.logAlert.exec(getTransactionNumber(), 10,
					"Missing VAT Def.",
					new StringBuilder("Missing definition of vat code ").append(code).append(".").toString(), g_ws.operator_id,
					"SAM", g_ws);
			SamMain.logger.severe(new StringBuilder("Missing definition of vat code ").append(code).append(".").toString());
			return -1;
		}
	}

	/**
	 * A failed lookup gives the text "TBD" instead of null, so receipts always have something to
	 * print.
	 */
	public String getVatDescription(int id){

		String szQuery = new StringBuilder("SELECT sz_default_descr FROM elvispos.vat_tax_rates WHERE n0_id = ")
				.append(id).toString();

		String q_result = SendYB.execute(1002, szQuery, g_ws);

		SamMain.logger.fine(new StringBuilder("result: ").append(q_result).append(" for VAT id ").append(id).toString());

		if (BaseElvis.isQueryResultOk(q_result)) {
			return q_result;
		} else {
			return "TBD";
		}

	}

	/**
	 * Adds a line's net value (price times qty minus manual discount) to its rate's entry, or
	 * subtracts it when voidEntry is true. A line with no vat first takes the prevalent VAT. A
	 * missing entry is created with the next letter, the description and the RT department. The
	 * entry is keyed by the vat text.
	 */
	public void updateVatTable(Plu p, boolean voidEntry)
	{

		int itmPrice = p.price;
		int itmQty = p.qty;
		int itmManDisc = p.discount;
		String vIdValue = "A";
		int charValue = (int) vIdValue.charAt(0);

		// For negative prices the discount sign flips, so a refund line's net value keeps the same
		// shape as a sale.
		if (itmPrice < 0)
			itmManDisc = -itmManDisc;

		VatTable vatEntry = vatTable.get(p.vat);

		if(vatEntry == null){
			// A line with no vat gets the prevalent rate written into the line itself, then the
			// table is checked again under that rate.
			if(p.vat==null){
					BaseElvis.logAlert.exec(getTransactionNumber(), 10, "WRONG-VAT", new StringBuilder("PLU [")
							.append(p.code).append("] with unknown vat-vatcode [")
							.append(p.vat).append("-").append(p.vatcode).append("]").toString(), g_ws.operator_id, "SAM", g_ws);
					MainElvis.logger.warning(new StringBuilder("PLU [").append(p.code).append("] with unknown vat-vatcode [")
							.append(p.vat).append("-").append(p.vatcode).append("] Checking prevalent vat for dept ").append(p.dept).toString());

					p = getPrevalentVatFromDept(p);

					SamMain.logger.info(new StringBuilder("Done get prevalent VAT ").append(p.vat).toString());
				vatEntry = vatTable.get(p.vat);
			}

			// New entries get a letter from 'A' plus the number of entries already there, so the
			// first rate is A and the third is C.
			if (vatEntry == null) {
				BaseElvis.logger.info(new StringBuilder("---> Creating new entry ").append("plu VAT: ")
						.append(p.vat).append(" VATCODE: ")
						.append(p.vatcode).append(" ").append("VatTable SIZE: ").append(vatTable.size()).toString());
				vatEntry = new VatTable();
				vatEntry.vatPercentage = Integer.parseInt(p.vat);
				vatEntry.taxCode = p.vatcode;
				vatEntry.taxDescription= getVatDescription(p.vatcode);
				// identifiers are consecutive letters starting from 'A'
				vatEntry.taxIdentifier = String.valueOf((char) (charValue + vatTable.size()));
				vatEntry.rtDeptId = getRTDeptId(vatEntry.vatPercentage);
				vatEntry.amount = (itmPrice * itmQty) - itmManDisc;

			} else{
				int grossAmount = (itmPrice * itmQty) - itmManDisc;
				vatEntry.amount += (voidEntry? -grossAmount: grossAmount);
			}
			SamMain.logger.info(new StringBuilder("Vat code is ").append(p.vatcode).append(" Vat is ").append(p.vat)
					.append(" grossAmt: ").append(vatEntry.amount).toString());
		} else{
			SamMain.logger.finer(new StringBuilder("- Initial value")
					.append(" - Vat %%: ").append(vatEntry.vatPercentage).append(" amount: ").append(vatEntry.amount)
					.append(" manual Disc: ").append(itmManDisc).toString());
			// Existing entries move by the line's net value. With price 250, qty 2 and discount
			// 50, that is 450.
			int entry = itmPrice * itmQty - itmManDisc;
			vatEntry.amount += (voidEntry? -entry: entry);
		}

		SamMain.logger.info(new StringBuilder("Vat %: ").append(vatEntry.vatPercentage).append(" grossAmt: ").append(vatEntry.amount)
				.append(" manual Disc: ").append(itmManDisc).toString());

		// Written back under the line's vat, which may be the prevalent rate filled in above.
		vatTable.put(p.vat, vatEntry);
	}

	/**
	 * updateVatTable adds a discount amount to the vat entry of an item
	 * @param itemInd 1-based index of the item in pluArray
	 * @param discount amount added to the vat entry
	 */
	public void updateVatTable(String itemInd, int discount) {

		// itemInd is the 1-based line id as text. The discount is added as it is, so callers pass
		// a negative value to take an amount off a rate. A missing entry is created the same way
		// as above but without an RT department.
		int ind = Integer.parseInt(itemInd) -1 ;

		String vIdValue = "A";
		int charValue = (int) vIdValue.charAt(0);
		VatTable vat;

		vat = vatTable.get(pluArray[ind].vat);

		if (vat == null) {
			vat = new VatTable();
			vat.amount+=discount;
			vat.vatPercentage = Integer.parseInt(pluArray[ind].vat);
			vat.taxCode = pluArray[ind].vatcode;
			vat.taxDescription= getVatDescription(pluArray[ind].vatcode);
			vat.taxIdentifier = String.valueOf((char) (charValue + vatTable.size()));

			SamMain.logger.warning(new StringBuilder("Creating new VAT entry ").append(" %: ").append(vat.vatPercentage)
					.append(" amt: ").append(vat.amount).append(" discount ").append(discount).toString());

		} else{
			SamMain.logger.finer(new StringBuilder("Updating VAT entry ").append(" %: ").append(vat.vatPercentage)
					.append(" amt: ").append(vat.amount).append(" discount ").append(discount).toString());
			vat.amount+=discount;
			SamMain.logger.finer(new StringBuilder("Updated VAT entry ").append(" %: ").append(vat.vatPercentage)
					.append(" amt: ").append(vat.amount).append(" discount ").append(discount).toString());
		}
		SamMain.logger.finest(new StringBuilder("Adjusting discounts Vat %: ").append(vat.vatPercentage).append(" amt: ").append(vat.amount).toString());

		vatTable.put(pluArray[ind].vat, vat);

	}

	/**
	 * Entries below zero are set to zero; the entries are changed in place while the keys are
	 * walked.
	 */
	public void setNegativeVatToZero(){

		VatTable vat;
		Set<String> kset = vatTable.keySet();
		for(String s : kset){
			vat = vatTable.get(s);
			if(vat.amount < 0){
				vat.amount = 0;
				vatTable.put(s, vat);
			}
		}

	}



	public boolean isCustomerDefined() {
		if(customerArray.size()>0){
			return true;
		}
		return false;
	}

	/**
	 * Adds a customer. When several cards are allowed and fewer than 3 are present, a card code
	 * already there returns -1. In single-card mode the first card is replaced when the last card
	 * wins, otherwise error 0006 and -1. Delivery info takes the name and email, the sale is
	 * started if needed, and the customer goes to the promotion engine when it has loyalty data.
	 */
	public int addCustomer(Customer ca){

		Drawer.setCloseDialog(false);
		//MULTIPLE cards
		if(g_ws.deviceOptions.bl_multiple_cards_allwd && customerArray.size()<3){

			for(Customer c :customerArray){
				if(ca.loyalty!=null && c.loyalty!=null && c.loyalty[0].sz_code.equalsIgnoreCase(ca.loyalty[0].sz_code)){
					SamMain.logger.info(new StringBuilder().append("Case MULTIPLE ").append("Cards: CARD ALREADY PRESENT RETURN -1").toString());
					return -1;
				}
			}

		}

		//SINGLE Card
		if(!g_ws.deviceOptions.bl_multiple_cards_allwd && customerArray.size()>0){

			if(g_ws.deviceOptions.bl_last_card_win){
				customerArray.remove(0);
				SamMain.logger.info(new StringBuilder().append("Case SINGLE ").append("Card: bl_last_card_win is active, REPLACE CARD").toString());
			}else {

				g_ws.errorManager.exec("SAM", "0006", g_ws);
				return -1;
			}
		}

		if(ca.deliveryInfo != null){

			ca.deliveryInfo.sz_name = ca.sz_first_name;
			ca.deliveryInfo.sz_lname = ca.sz_last_name;

			if(ca.contacts != null){
				for(int i=0;i<ca.contacts.length;i++) {

					// Every matching contact overwrites the email, so the last one of type 4 wins.
					if (ca.contacts[i].n0_contact_type == 4) { //if contact_type is email
						ca.deliveryInfo.sz_email = ca.contacts[i].sz_contact;
					}
				}
			}

			//TODO SET VALUES CORRECT
			ca.deliveryInfo.sz_address = null;
			ca.deliveryInfo.sz_time = null;
		}
		SamMain.logger.info(new StringBuilder().append("ADD ").append("CUSTOMER CARD").toString());
		customerArray.add(ca);

		// Device type 10 goes back to the ready-to-sell state once a card is added.
		if(g_ws.getDeviceType()== 10){
			g_ws.readyToSell(g_ws);
		}

		if (!isTransInProgress())
			initStartOfTransaction(true);
		// A zero sex code is replaced by 'K'.
		if(ca.sz_sex==0)
			ca.sz_sex='K';
		if(ca.loyalty != null){
			g_ws.pim.hp.sendCustomerToPim(ca);
		}else{
			SamMain.logger.warning("Customer not sent to PIM because of missing loyalty section");
		}




		return 0;
	}

	/**
	 * The same delivery details are written to every customer in the sale.
	 */
	public void updateCustomerDeliveryDetail(String email, String address, String time, int payment){

		for(Customer c : customerArray){
			//TODO SET CORRECT
			c.deliveryInfo.sz_email = email;
			c.deliveryInfo.sz_address = address;
			c.deliveryInfo.sz_time=time;
			c.deliveryInfo.paid_amount = payment;
		}

	}


	/**
	 * Counts active lines carrying the employee discount code.
	 */
	public int getHowManyEmplDisc(){

		int howMany = 0;

		for (int e = 0; e < itemLines; e++) {

			if(g_ws.rgh.getSzEmplDiscCode().equals(pluArray[e].code) && (pluArray[e].voided == false))
			howMany++;
		}
		return howMany;
	}
	/**
	 * Sums the prices of active employee-discount lines and stores the absolute value along with
	 * their count, for logPrintMail to spread over sold lines.
	 */
	private void getEmployeeDiscounts(){

		employeeDiscount = 0;
		howManyEmployeeDisc = 0;

		for (int e = 0; e < itemLines; e++) {

			if(g_ws.rgh.getSzEmplDiscCode().equals(pluArray[e].code) && (pluArray[e].voided == false)){
				employeeDiscount += pluArray[e].price;
				howManyEmployeeDisc++;
			}
		}
		employeeDiscount = Math.abs(employeeDiscount);
		SamMain.logger.fine(new StringBuilder().append("Empl. Disc found: ").append(howManyEmployeeDisc).append(" discount amount: ").append(employeeDiscount).toString());
	}

	/**
	 * Returns the 1-based id of the first line with the highest positive price, voided lines
	 * included, or 0 when no price is above 0.
	 */
	private int getMostExpensiveItem(Sam_2 ws){
		int hPrice=0;
		int itemInd=0;
		int	e;

		for (e = 0; e < itemLines; e++) {

			if(pluArray[e].price > hPrice){
				hPrice = pluArray[e].price;
				itemInd = e+1;
			}

		}
		return itemInd;
	}

	/**
	 * Total rounding becomes a discount on the priciest line: its VAT entry takes -roundTotal, and
	 * the promotion engine is told.
	 */
	private void insertRoundTotalDiscount(Sam_2 ws) {

		int itemId = getMostExpensiveItem(ws);

		updateVatTable(new StringBuilder().append(itemId).toString(), -roundTotal);
		ws.pim.hp.addRoundDiscountOnTotal(new StringBuilder().append(itemId).toString());
	}


	/**
	 * Adds the three fixed header comments, numbered from the document's current size.
	 */
	private void addInitialComments(boolean isRefund, ArrayList<RTFiscalDocumentItemBase> srtFDDetails) {

		String hdr1 = "DOCUMENTO COMMERCIALE";
		String hdr2 = isRefund?"Emesso per RESO MERCE":"di vendita o prestazione";
		String hdr3 = "DESCRIZIONE                  PREZZO   IVA";
		RTFiscalDocumentComment srtItemComment = new RTFiscalDocumentComment();

		srtItemComment.setItemID(srtFDDetails.size() + 1);
		srtItemComment.setDescription(hdr1);
		srtFDDetails.add(srtItemComment);

		srtItemComment = new RTFiscalDocumentComment();
		srtItemComment.setItemID(srtFDDetails.size() + 1);
		srtItemComment.setDescription(hdr2);
		srtFDDetails.add(srtItemComment);

		srtItemComment = new RTFiscalDocumentComment();
		srtItemComment.setItemID(srtFDDetails.size() + 1);
		srtItemComment.setDescription(hdr3);
		srtFDDetails.add(srtItemComment);

	}

	/**
	 * Pre-payment and post-payment comments are added without an item id; logPrintMail numbers
	 * them when it appends them to the details.
	 */
	private void addPrePaymentComments(String paymentComment, ArrayList<RTFiscalDocumentComment> commentsList) {

		RTFiscalDocumentComment paymentRec = null;

		paymentRec = new RTFiscalDocumentComment();

		paymentRec.setDescription(paymentComment);
		commentsList.add(paymentRec);
	}

	private void addPostPaymentComments(String paymentComment, ArrayList<RTFiscalDocumentComment> commentsList) {

		RTFiscalDocumentComment paymentRec = null;

		paymentRec = new RTFiscalDocumentComment();

		paymentRec.setDescription(paymentComment);
		commentsList.add(paymentRec);
	}

	/**
	 * Runs logPrintMail with the partialBill flag set for the duration of the call.
	 * @param partialBill - value of the partialBill flag during the call
	 * @throws RemoteException
	 */
	public void logPrintMail(int opid, boolean do_log, boolean do_print, boolean suspended, String orderNumber, boolean ecommerce, boolean doNotLogHeader, boolean partialBill, Sam_2 ws) throws RemoteException{
		// Sets partialBill only for this call, so later calls print full bills again.
		this.partialBill=partialBill;
		logPrintMail(opid, do_log, do_print, suspended, orderNumber, ecommerce, doNotLogHeader, ws);
		this.partialBill=false;
	}
	/**
	 * Built once when first needed. It maps each exception-type ordinal to ordinal + 1, and the
	 * retry switch in logPrintMail uses those numbers as its case labels.
	 */
	private static volatile int[] $SWITCH_TABLE$bratevex$CyviRelException$CyviRelExceptionType;
	private static int[] $SWITCH_TABLE$bratevex$CyviRelException$CyviRelExceptionType() {
		int[] t = $SWITCH_TABLE$bratevex$CyviRelException$CyviRelExceptionType;
		if (t != null) return t;
		t = new int[CyviRelException.CyviRelExceptionType.values().length];
		// The first type (ordinal 0) maps to 1, the second to 2, and so on.
		for (CyviRelException.CyviRelExceptionType v : CyviRelException.CyviRelExceptionType.values()) t[v.ordinal()] = v.ordinal() + 1;
		return $SWITCH_TABLE$bratevex$CyviRelException$CyviRelExceptionType = t;
	}

	/**
	 * Closes a sale in one pass. It builds the fiscal document header and payments, walks the
	 * items to log, print and add sale lines, and stores the document with a retry. Then it logs
	 * the customer, prints and logs tenders, prints footers, barcode and vouchers, and logs VAT,
	 * end, header, hard totals and resume. do_log and do_print pick the parts, suspended makes a
	 * parked receipt, and types 12 and 13 (paid in/out) skip fiscal work.
	 */
	public void logPrintMail(int opid, boolean do_log, boolean do_print, boolean suspended, String orderNumber,
			boolean ecommerce, boolean doNotLogHeader, Sam_2 ws) throws RemoteException {
		int sequence = 1;
		int vatpercOrRtDeptId;
		int qty;
		int price;

		boolean paidInOut = false;
		// Paid in/out clears the clear-receipt setting for this call; it is put back at the very
		// end.
		boolean savePrintScontrinoChiaro = Parms.scontrinoInChiaro;

		String itemLine;

		Customer cust;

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

		if (paidInOut) {
			savePrintScontrinoChiaro = Parms.scontrinoInChiaro;
			Parms.scontrinoInChiaro = false;
		} else {

			// When the clear-receipt printer or a custom layout is in use, do_print is set false
			// so the generic print path below is skipped, and the alternative prints at the end.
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

		// No fiscal header for paid in/out.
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

			// A net total of zero or less makes a Return document. The references to the original
			// document come from the return details, and numbers that cannot be parsed fall back
			// to zeros and the current time.
			if (ws.T_Manager.getNetTotal() <= 0) { // Handle return
				TransactionList rxct = ws.returnXact.getRetXactDetails();

				srtFDHeader.setDocumentType(RTConstantsAndEnums.FiscalDocumentType.Return);
				if (rxct != null) {
					Date date;
					try {
						srtFDHeader.setRefZNumber(Integer.parseInt(rxct.srtznumber));
						srtFDHeader.setRefDocNumber(Integer.parseInt(rxct.srtdocnumber));
						srtFDHeader.setRefStoreID(Integer.parseInt(rxct.srtstoreid));
						srtFDHeader.setRefPosID(Integer.parseInt(rxct.srttillid));
						srtFDHeader.setRefSerialNumber(rxct.srtfiscserialid);
						// A time stamp that cannot be parsed gets the current time; the numbers
						// set above stay as they are.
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

			// Totals go in as absolute values, so a Return document carries positive amounts.
			srtFDHeader.setTotalAmount(Math.abs(ws.T_Manager.getNetTotal()));
			srtFDHeader.setTotalVatAmount(Math.abs((int) getVatTotalAmount()));

			if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
				srtPrePaymentComments = new ArrayList<RTFiscalDocumentComment>();
				srtPostPaymentComments = new ArrayList<RTFiscalDocumentComment>();
			}

			// Payment lines and header totals are worked out now from tenderArray, but only added
			// to the details after the item lines.
			srtPaymentItems = addPaymentTotalsToSRTDocument(srtFDHeader, srtPrePaymentComments, srtPostPaymentComments);

			srtFDHeader.setDocDateTime(dtStartOfTransaction);
		}

		// add round total as discount if parameter is set
		if (roundTotal != 0) {
			// When rounding counts as a discount, it is put on the priciest line before the items
			// are printed.
			if (ws.deviceOptions.bl_tot_rounding_is_discount) {
				insertRoundTotalDiscount(ws);
			}
		}

		// Device type 17 spreads employee discounts over sold lines, so the sum and count are
		// worked out first.
		if (ws.getDeviceType() == 17)
			getEmployeeDiscounts();

		ws.receiptDetails.setOrderNumber(orderNumber);

		if (do_print) {

			receipt.Reset(ws); // Printer reset

			// Suspended and paid in/out receipts are non-fiscal; others open a fiscal receipt with
			// a header.
			if (suspended || paidInOut) {
				receipt.cleanReceiptDetails(ws);
				receipt.startNF(ws);
			} else {
				receipt.Start2ST(ws);
				receipt.Header(ws); // print header to printer
			}

			// for centralized xact number
			if (ws.getDeviceType() == 17) {
				// With centralized numbers, the receipt number and date are printed before the
				// items.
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

		// When refund copies are printed and refund customer details exist, they go at the top.
		if (ws.deviceOptions.bl_print_refund_rcpt_copy && !("".equalsIgnoreCase(ws.returnItem.custDetails))) {
			receipt.printNF(ws.lh.getMsg(50247, 0), ws);
			receipt.printNF(ws.lh.getMsg(50248, 0) + ws.returnItem.custDetails, ws);
		}

		// For one retail name, type 26 sales print part of the order number (characters 6 to 11).
		if ("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) {
			if (xact_type == 26)
				receipt.printNF(ws.lh.getMsg(51449, 0) + " " + orderNumber.subSequence(6, 12), ws);
		}

		// Main item selection loop
		int bdv_acconto = 0;
		// soldItems counts units sent to the fiscal document. lastConvProcessed keeps the place in
		// the convention-price search so each seat line takes the next convention line.
		int soldItems = 0;
		int lastConvProcessed = 0;
		// Walks every stored line, voided ones included. Logging happens for all of them, while
		// printing and fiscal lines only happen for active ones.
		for (int i = 0; i < itemLines; i++) {

			// Course separators (type 6) are not logged, printed or counted in the sequence.
			if (pluArray[i].itemType == 6) {
				continue;
			}

			if (do_log) {
				// Refund lines first log a reference to the original sale, unless the sale was
				// voided.
				if ((pluArray[i].refund) && (!xactVoided)) {
					Sam_2.logger.finest("-->>sequence BEFORE log REFUND item is " + sequence);
					sequence = logRefundItem(pluArray[i], sequence, ws);
					Sam_2.logger.finest("-->>sequence after log REFUND item is " + sequence);
				}

				// Gift lines (type 11) are logged against the first customer, and only for real
				// sales. The default refund-voucher line is skipped entirely, sequence step
				// included. Every other line goes through logItem.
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

					// Sold or refund vouchers (types 3 and 4) are logged as BURNED so they cannot
					// be used again.
					if (!xactVoided) {
						Sam_2.logger.info(".# BURNING vouchercode: " + pluArray[i].code);
						sequence = logVouchers(sequence, "BURNED", pluArray[i].code, 0, null, null, -1, ws);

					}
				}
			}

			Sam_2.logger.info("pluvat=" + pluArray[i].vat + "," + pluArray[i].price);
			VatTable vat = null;
			vat = vatTable.get(pluArray[i].vat);

			// A line whose rate is not in the table yet is added now so the lookup below has an
			// entry.
			if (vat == null) {
				updateVatTable(pluArray[i], false);
				vat = vatTable.get(pluArray[i].vat);
			}
			vatpercOrRtDeptId = vat.vatPercentage;

			// On a fiscal printer the RT department replaces the percentage when one is known.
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
							// Refund lines with a discount print at the net price: with qty 2,
							// price -300 and discount 100, the line prints once at -500.
							if (pluArray[i].refund) {

								if (qty > 1) {
									price = (price * qty) + pluArray[i].discount;
									qty = 1;
								} else {
									price += pluArray[i].discount;
								}
							}
						}

						// Types 8 and 4 take the plain text path further down.
						if (pluArray[i].itemType != 8 && pluArray[i].itemType != 4) {
							if (!pluArray[i].weightflg && !pluArray[i].bl_scanner_scale_chk) {
								MainElvis.logger.info("---NEg2 vat=" + vat.taxIdentifier + " vatpercOrRtDeptId="
										+ vatpercOrRtDeptId);

								if (pluArray[i].refund) {
									receipt.NegItem(pluArray[i].descr, price * qty, 0, vatpercOrRtDeptId, ws);
								} else {

									// Fiscal printers get positive prices for sale lines.
									if (ws.isFiscalPrinter())
										price = Math.abs(price);

									if (hasComments()) {

										MainElvis.logger.info("## has comment 3: " + getCommentToPrint());

										receipt.Comment(getCommentToPrint(), ws);
									}

									// Multipack members (type 14) print only under their combo
									// line.
									if (pluArray[i].itemType == 14) {
										// multipack items are printed with their combo item
										continue;
									}

									// A combo line prints its price times qty, then each type-14
									// line whose multipack barcode equals the combo code is
									// printed under it.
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

												receipt.Item(pluArray[y].descr, 1000, pluArray[y].price, vatpercOrRtDeptId,
														0, pluArray[y].vat, ws);
											}
										}
										continue;
									}

									// Quantities go to the printer times 1000, so 2 units are sent
									// as 2000.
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

									// Weight with decimals from the unit: weight 1250 with 3
									// decimals prints as "1,250" plus the unit text.
									String tmp = String.format("%01d,%03d%s",
											(int) (pluArray[i].weight / Math.pow(10, dad.n0_decimals_amount)),
											(int) (pluArray[i].weight % Math.pow(10, dad.n0_decimals_amount)), dad.sz_unit);

									if (ws.isFiscalPrinter())
										price = Math.abs(price);

									if (pluArray[i].origprice != null)
										receipt.printNF(" " + ws.formatCurrency
												.getFormatted(Integer.parseInt(pluArray[i].origprice)) + " x " + tmp, ws);
									else
										MainElvis.logger.warning(
												"Missing ORIGINAL price for item code " + pluArray[i].code);

									// Tare prints in the same format when it is non-zero.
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
							// Type 4 prints a refund-voucher line, or a fixed message in cash-only
							// sales. Others print count, code and description.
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
								// On a fiscal printer type 4 is skipped; the other plain lines go
								// out as fiscal items.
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

						// Only types 0, 7, 9, 10 and 11 become fiscal sale lines, and never in
						// paid in/out sales.
						if ((pluArray[i].itemType != 0 && pluArray[i].itemType != 10 && pluArray[i].itemType != 11
								&& pluArray[i].itemType != 9 && pluArray[i].itemType != 7) || (xact_type == 13)
								|| (xact_type == 12)) {
							SamMain.logger.warning("Item " + pluArray[i].code + " not sent to RT Server");
						} else if ((pluArray[i].itemType == 9)
								&& ("2000000011110".equalsIgnoreCase(pluArray[i].code))
								&& (pluArray[i].price < 0)) {
							// A negative line with one fixed code is not sent. Its price is held
							// in bdv_acconto and added to the unit price of the later lines.
							bdv_acconto = pluArray[i].price;
						} else {

							int convenzioneAmt = 0;
							int emplDiscPortion = 0;

							// Convention, employee discount, catering tray and zero-price lines
							// are not sent as sale lines.
							if (!g_ws.rgh.getSzConventionCode().equals(pluArray[i].code)
									&& !g_ws.rgh.getSzEmplDiscCode().equals(pluArray[i].code)
									&& !g_ws.rgh.getSzCateringTray().equals(pluArray[i].code)
									&& pluArray[i].price != 0) {

								// A seat line takes the price of the next active convention line
								// after the last one used, and the search point moves past it.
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
									// The employee discount is spread over lines priced above the
									// current share. A total of 301 over 3 lines gives 100, then
									// 201/2 = 100, then 101, so the remainder lands on the last
									// line.
									howManyEmployeeDisc--;
									employeeDiscount -= emplDiscPortion;
									SamMain.logger.fine("---> Employee Discount: " + emplDiscPortion
											+ " distributed on item " + pluArray[i].descr
											+ " orig. price: " + pluArray[i].price);
								}

								int sellPrice = 0;
								soldItems = soldItems + qty;

								// Home delivery devices do not add sale lines to the fiscal
								// document.
								if (!ws.isHomeDelivery(ws.device_id.devicetype)) {
									if (!pluArray[i].voided) {
										srtCurrentItem = new RTFiscalDocumentSaleItem();
										srtCurrentItem.setItemID(srtFDDetails.size() + 1);

										if (convenzioneAmt != 0) {
											SamMain.logger.fine("---> Assigning " + convenzioneAmt
													+ " discount to " + pluArray[i].code);
										}

										// The unit price includes the advance and convention
										// amounts and is sent as an absolute value.
										srtCurrentItem.setUnitPrice(
												Math.abs(pluArray[i].price + bdv_acconto + convenzioneAmt));

										// Weighed lines are sent as quantity 1000 with the line
										// price as gross. Others are sent as qty times 1000, with
										// gross qty times the adjusted price.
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

											// Tax codes 0, 4, 5 and 6 set exemption codes N1 to
											// N4. Other codes set an empty code.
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

										// For the RT type that takes formatted lines, the
										// description holds the text, price and VAT letter in
										// fixed widths.
										if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
											srtCurrentItem.setDescription(String.format("%-30.30s    %s     %s",
													pluArray[i].descr,
													g_ws.formatCurrency.getFormatted(sellPrice),
													vat.taxIdentifier));
										} else {
											srtCurrentItem.setDescription(pluArray[i].descr);
										}

										srtFDDetails.add(srtCurrentItem);

										// A line discount, the employee share included, follows
										// its sale line with the same VAT. The sale line's net
										// amount is gross minus that discount.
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

						// The discounts of each printed line go to the receipt, except for types 8
						// and 4.
						if (pluArray[i].itemType != 8 && pluArray[i].itemType != 4) {
							ws.pim.hp.printDiscount(true, true, i + 1, receipt, hRcpt, ecommerce, eRcpt, ws);
						}
					} else // suspended or paid in/out
					{

						// Suspended and paid in/out receipts print each line as description, qty
						// and line value.
						FormatCurrency fc = new FormatCurrency();
						itemLine = String.format("%-30.30s  %2d    %s", pluArray[i].descr, qty,
								fc.getFormatted((price) * qty));
						receipt.printNF(itemLine, ws);

					}
				}

			}
			// One step per line, course separators excepted, so the tender records logged later
			// follow on from the items.
			sequence++;

		}

		MainElvis.logger.fine("---- do_print[" + do_print + "]" + ".rtConfigured[" + ws.isRTConfigured() + "].xtype["
				+ xact_type + "]");

		// An RT type other than NONE with the configured flag off turns the flag back on, unless
		// the printer link is forced off.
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
						// Pre-payment comments, payment lines, post-payment comments and VAT
						// comments are added in that order, each numbered on from the current size
						// of the details.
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

					// Two attempts are allowed when a fiscal server object exists or can be
					// created; if creation fails nothing is sent.
					int retry = 0;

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
							// With the option set, a status reload is requested before every
							// store.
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

							// Labels are ordinal + 1 (see the table above). Only label 14 retries:
							// it waits 2 seconds and reinitializes the server before trying again.
							// All other types stop trying.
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

		// For real sales with customers, the total loyalty discount is saved for the customer log.
		if ((customerArray.size() != 0) && (do_log) && (!xactVoided)) {
			ws.receiptDetails.setCustomerDiscount(ws.pim.hp.getAllFidelityDiscounts());
		}

		// Customer counters are logged after the items, and their sequence continues from there.
		if (!xactVoided) {
			sequence = logCustomerDetails(sequence, ws);

		} else {
			SamMain.logger.fine("Do not update customer details for voided transactions");
		}

		// print sold items count, only for Lando
		if ("LANDO".equalsIgnoreCase(BaseElvis.getRetailName())) {
			// For one retail name, on device type 20 and not suspended, the count of units sent to
			// the fiscal document is printed.
			if (ws.getDeviceType() == 20) {
				if (!suspended) {

					receipt.printNF(" ", ws);
					receipt.printNF(ws.lh.getMsg(51441, 0) + soldItems, ws);
				}
			}
		}

		// Without an RT server the tax code is set on the receipt directly.
		if ((!ws.isRTConfigured()) && (do_print)) {
			printScontrinoParlanteInfo();
		}

		// print payments

		SamMain.logger.fine("Before logging tenders tenderCount = " + tenderCount);

		boolean totDiscPrinted = false;
		boolean rtTenderPrinted = false;

		// print ROUND PAYMENT AMOUNT IF ANY

		if ((roundTotal != 0) && !ws.deviceOptions.bl_tot_rounding_is_discount) {

			// Rounding that is not a discount, with a rounding option on, is added now as a tender
			// entry so it is logged and printed below.
			if (ws.deviceOptions.bl_perform_round_total_down || ws.deviceOptions.bl_perform_round_total) {
				insertRoundPayment();
			}
		}

		int tndAmt;
		// The walk stops at the first empty slot and skips voided entries. Each logged entry takes
		// the next sequence number.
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

					// With an RT server, rounding entries are logged but not printed.
					if (isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {
						SamMain.logger.fine("Tender rounding not sent to printer at entry = " + i);
						sequence++;// increment, since we did log a tender.
						continue;
					}

					tndAmt = tenderArray[i].amount;
					// only print positive amounts
					if (tndAmt >= 0) {
						// Only positive or zero amounts print, so change entries are logged but
						// not printed.
						if (tenderArray[i].bVoided == false) {

							// Total discounts print once, just before the first printed tender.
							if (!totDiscPrinted) {
								ws.pim.hp.printDiscount(false, true, pluArray.length, receipt, hRcpt, ecommerce,
										eRcpt, ws);
								totDiscPrinted = true;
							}

							if ((!suspended) && (!paidInOut)) {

								// With an RT server the payment block prints once, in RT format
								// (net amount with its VAT total). The one exception is device 17
								// without the RT comanda layout, which prints each tender on its
								// own.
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
										// The VAT total is multiplied by 100 before being handed
										// to the printer.
										printTenderWithRtFormat(receipt, srtFiscalDocument, vatTotalAmount * 100,
												ws);
										rtTenderPrinted = true;
									}
								} else {
									if (isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {
										SamMain.logger
												.fine("Tender rounding not sent to printer at entry = " + i);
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
				// Sequence moves on once per non-voided tender, whether or not it printed.
				sequence++;// increment, since we did log a tender.
			}
		}

		// With the RT comanda layout the fiscal footer is printed, in a short form on device 17.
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

		// Suspended receipts end with the item count, the balance due and a highlighted message.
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

			// The bottom line shows transaction, device, store and user. One retail name uses the
			// device number and lookup store instead of the POS id and device store.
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

			// The clear-receipt printer, the custom layout or the plain bottom line prints the
			// footer, in that order of preference.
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

			// The plain layout adds a loyalty block for the first customer, except on suspended
			// receipts and device 17.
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

				// Device 24 prints a kitchen ticket when any active line goes to a kitchen.
				String kitchenOrderNumber = "";
				String orderLine = "";

				// The order number is the POS id followed by the last two digits of the
				// transaction: POS 3 and transaction 1234 give "334".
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
				// Suspended receipts get a barcode of "67", the device id in 4 digits, the
				// transaction in 6 digits and the date as yyMMdd.
				String barcodedata = String.format("67%04d%06d%s", ws.device_id.deviceid,
						ws.T_Manager.getTransactionNumber(), new SimpleDateFormat("yyMMdd").format(new Date()));
				receipt.printBarcode(5, barcodedata, ws);
			} else {
				if ("LANDO".equalsIgnoreCase(BaseElvis.getRetailName())) {

					// For one retail name the barcode is the last two digits of store and device,
					// four digits of transaction, the last digit of the year and the day of year,
					// with an EAN-13 check digit added.
					int doy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

					// last digit of year
					int year = Math.abs(Calendar.getInstance().get(Calendar.YEAR) % 10);

					EANManager em = new EANManager();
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
					// Otherwise: store and device in 5 digits each, transaction in 4 digits and
					// the date as yyMMdd.
					String barcodedata = String.format("%05d%05d%04d%s", ws.device_id.storeid,
							ws.device_id.deviceid, ws.T_Manager.getTransactionNumber(),
							new SimpleDateFormat("yyMMdd").format(new Date()));
					receipt.printBarcode(4, barcodedata, ws);
				}

				if (customerArray.size() > 0) {
					g_ws.mktInfo.checkMarketingInfo("TOTAL", "RECEIPT_MSG", receipt);
				}
			}

			// Fiscal receipts close here, then print the meal-service billing, promotion vouchers
			// (or a notice in training mode) and direct vouchers.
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

						if (getNetTotal() < 0)
							msg = ws.lh.getMsg(51755, 0);
						else
							msg = ws.lh.getMsg(51756, 0);

						ws.dialogMsg(ws.lh.getMsg(31, 0), msg, null);
						ws.waitSyncCallBack.execute("GENERIC_INPUT", false);

						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

					} else if (!refundClosedWithCash) {

						// A result of -1 from printing vouchers keeps the sequence as it was.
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

		if (do_log) {

			// Device 25 logs its vouchers before the VAT records.
			if (ws.getDeviceType() == 25) {

				VoucherManager vm = new VoucherManager();
				sequence = vm.logVoucher4CeC(sequence, ws);

			}

			// Order of records: VAT, then end of transaction, then header, then hard totals (not
			// for suspended sales), then resumed details.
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

		// Non-fiscal receipts are closed. Fiscal ones print the payment billing, twice when the
		// option is set, and close.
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

			// The clear-receipt printer prints the whole receipt now, vouchers included, except
			// for partial bills.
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

			// The custom layout prints its receipt and vouchers the same way.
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

			// The receipt goes out whenever any printer path was in use.
			if (suspended) {
				receipt.printReceipt(false, true, false, ws);
			} else {
				receipt.printReceipt(false, false, false, ws);
			}

		}

		// Receipt lines are logged with the start time and written to the local journal.
		logReceipt(true, ws);

		ws.posJournal.logLocalReceipt(logreceipt, szStartOfTransaction, true, ws);

		// A pending refund-void form is printed once, then cleared.
		if (ws.returnXact.tmpXactRetVoid != null) {
			MainElvis.logger.info("WLF! " + BaseElvis.gson.toJson(ws.returnXact.tmpXactRetVoid));
			ws.returnXact.printModule(ws, 2, ws.returnXact.tmpXactRetVoid);
			ws.returnXact.tmpXactRetVoid = null;

		}

		// Authorizations follow the last sequence number used.
		logAuthorizations(ws.obteVanAuthArray, sequence, ws);

		// The collected lines are cleared and the sale is marked as ended, so the next item starts
		// a new one.
		logreceipt.clear();
		transInProgress = false;

		sequence = 0;
		if (paidInOut) {

			Parms.scontrinoInChiaro = savePrintScontrinoChiaro;
		}

		BaseElvis.logger.info("Parms.scontrinoInChiaro: " + Parms.scontrinoInChiaro);

	}

	/**
	 * Logs counters for each customer. Customers without loyalty get a single CUSTOMER record.
	 * Loyalty customers get visits, balance, discount, booked, withdrawn and spent points, points
	 * converted to money, earned points and promovar counters. Each record takes the next sequence
	 * number, and the last one used is returned.
	 */
	private int logCustomerDetails(int sequence, Sam_2 ws) {
		int localSeq = sequence;

		int tmpcampaign = campaignIdToLog;
		int tmpinitiative = initiativeIdToLog;
		for (int i = 0; i < customerArray.size(); i++) {
			Customer cust = customerArray.get(i);

			if (cust.loyalty == null) {

					logCustAccount(cust, "", "", "CUSTOMER", 0,"", localSeq++, ws);

			} else {

				// Visits, balance and discount are logged with no campaign; the campaign and
				// initiative are put back afterwards.
				campaignIdToLog = 0;
				initiativeIdToLog = 0;

				logCustAccount(cust, "PLUS", "COUNTERS", "visits", 1,"", localSeq++, ws);
				logCustAccount(cust, "PLUS", "COUNTERS", "balance", getNetTotal(),"", localSeq++, ws);

				// A refund discount is logged as MINUS discount; otherwise the loyalty discount of
				// the receipt is logged as PLUS.
				if( getDiscRefundItem() != 0)
				{
					logCustAccount(cust, "MINUS", "COUNTERS", "discount", getDiscRefundItem(),"", localSeq++, ws);
				}
				else
				{
					logCustAccount(cust, "PLUS", "COUNTERS", "discount", ws.receiptDetails.getCustomerDiscount(),"", localSeq++, ws);

				}

				campaignIdToLog = tmpcampaign;
				initiativeIdToLog = tmpinitiative;

				setCampaignIdToLog(tmpcampaign);
				setInitiativeIdToLog(tmpinitiative);

				if( tempBookedPoints != 0)
				{
					logCustAccount(cust, "PLUS", "COUNTERS", "points_booked", tempBookedPoints,"", localSeq++, ws);
				}

				if( tempWithdrawalPoints != 0)
				{
					logCustAccount(cust, "MINUS", "COUNTERS", "points_booked", tempWithdrawalPoints,"", localSeq++, ws);
					logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", tempWithdrawalPoints,"", localSeq++, ws);
				}

				if( tempDirectPoint != 0)
				{
					logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", tempDirectPoint,"", localSeq++, ws);
				}

				MainElvis.logger.info("Check if points have been converted in Money. Converted: " + ptsConvertedInMoney);

				// Points turned into money are logged against the campaign of the first counter
				// used for payments.
				if( ptsConvertedInMoney != 0)
				{
					for(int e = 0; e < cust.counters.length; e++)
					{
						if(cust.counters[e].useforpayments)
						{
							campaignIdToLog = cust.counters[e].n0_campaign_id;
							initiativeIdToLog = cust.counters[e].n0_initiative_id;
							MainElvis.logger.info("Converted points belong to Campaign: " + campaignIdToLog + " Initiative: " + initiativeIdToLog);
							break;
						}
					}
					logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", ptsConvertedInMoney,"", localSeq++, ws);
				}

				int points = getTotalPoints();
				if (points != 0) {
					localSeq = logCustAccountPoints(cust, localSeq, ws);
				}

				// Check for customer missing promovars and update them
				ws.pim.hp.setLocalLogSeq(localSeq);
				// Missing promovars are filled in by the promotion engine, which uses and returns
				// its own copy of the sequence.
				cust = ws.pim.hp.checkForMissingPromovar(cust);
				localSeq = ws.pim.hp.getLocalLogSeq();
				// Promovar Counters management
				if (cust.promovars != null)
					localSeq = updatePromovarCounters(cust, localSeq);

			}
		}
		return localSeq;
	}

	/**
	 * @param cust: Customer object
	 * @param sequence: Current local loyalty log event sequence
	 * @return Updated local seq id for loyalty log
	 */
	private int updatePromovarCounters(Customer cust, int sequence) {
		// For each synced promovar, looks up its counter type and promo. It logs a PROMOVARS
		// record with net total for AMT_TRANSACTION and AMT_CUMULATIVE, 1 for the QTY transaction
		// and cumulative types, and reward value or rewarded items for the RWD types. Campaign and
		// initiative are set per record and put back after. Unknown types are skipped with a
		// warning.
		ActionPvar actionPvar = new ActionPvar();
		String szCounterType = null;
		int promoId = 0;
		int localSeq = sequence;
		int tmpcampaignId = 0;
		int tmpintiativeId = 0;
		boolean bLogPromovar = true;

		for (int e = 0; e < cust.promovars.length; e++) { // Iterate over PROMOVAR store synched list

			MainElvis.logger.info("Processing Promovar entry: " + cust.promovars[e].sz_variable);
			/*****************************************************************
			 * Get counter type from action_limits and pid by promovar name****
			 *****************************************************************/
			actionPvar = getCounterTypeAndPid(cust.promovars[e].sz_variable);
			if (actionPvar == null) {
				MainElvis.logger.warning("Falied query on promodef.Action_limits: do not process "+cust.promovars[e].sz_variable);
			} else {
				szCounterType = actionPvar.promovar_descr;
				promoId = actionPvar.action_id;
				int counterValue = 0;
				bLogPromovar = true;

				tmpcampaignId = campaignIdToLog;
				tmpintiativeId =initiativeIdToLog;

				campaignIdToLog = actionPvar.campaign_id;
				initiativeIdToLog = actionPvar.initiative_id;

				switch (szCounterType) {
				// ------------------- Transactional ----------------
				case "AMT_TRANSACTION":
					counterValue = getNetTotal();
					break;
				case "QTY_TRANSACTION":
					counterValue = 1;
					break;
				// --------------------- Rewards & Cumulative ---------------------
				case "AMT_RWD":
					counterValue = g_ws.pim.hp.getRewardValueForPid(promoId, false);
					break;
				case "AMT_CUMULATIVE":
					counterValue = getNetTotal();
					break;
				case "QTY_RWD":
					counterValue = g_ws.pim.hp.getItemsRewardedForPid(promoId);
					break;
				case "QTY_CUMULATIVE":
					counterValue = 1;
					break;
				default:
					MainElvis.logger.warning("Invalid Promovar COUNTER TYPE: " + szCounterType);
					bLogPromovar = false;
					break;
				}

				if( bLogPromovar)
				{
					// Log customer Promovar update
					logCustAccount(cust, "PLUS", "PROMOVARS", cust.promovars[e].sz_variable, counterValue,promoId+"", localSeq++, g_ws);
				}
				campaignIdToLog = tmpcampaignId;
				initiativeIdToLog = tmpintiativeId;

			}
		}
		return localSeq;
	}


	/**
	 * @param pvar: promovar plain name
	 * @return actionPvar object, containing PVAR type, and PID
	 */
	private ActionPvar getCounterTypeAndPid(String pvar) {
		// Escape quotes so the name cannot break out of the SQL literal
		String safePvar = pvar == null ? null : pvar.replace("'", "''");
		// The name is matched as a prefix, without regard to case, within this store. Only the
		// first row is used.
		String szQuery = "SELECT n0_action_id as action_id, sz_counter_type as promovar_descr"
				+", a.n0_campaign_id as campaign_id, a.n0_initiative_id as initiative_id FROM promodef.action_limits al " + 
				"INNER JOIN promodef.action as a ON a.n0_id = al.n0_action_id " +
				"WHERE sz_promovar_descr ILIKE '" + safePvar+"%'" +
				" AND a.n0_store_id = " + g_ws.Store_id;
		String q_result = SendYB.execute(1003, szQuery, g_ws);
		MainElvis.logger.info("Promo Limits Counter and Type Result: " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			ActionPvar[] actLim = BaseElvis.gson.fromJson(q_result, ActionPvar[].class);

			if (actLim == null)
				return null;
			else
				return actLim[0];
		}
		return null;
	}

	/**
	 * @param cust :Customer object
	 * @param seq : progressive local event id
	 * @param ws :Sam_2 object
	 * @return progressive local event id
	 */
	private int logCustAccountPoints(Customer cust, int seq, Sam_2 ws) {

		// Sums points per campaign-initiative key for reward type 311 on active lines, leaving out
		// vouchers and promo id -2. It logs one points record per key with a non-zero sum. Keys
		// are "campaign,initiative".
		int localSeq = seq;
		SamMain.logger.info("");

		//gather all points gained for each activated pid
		Set<String> kset = ws.pim.hp.pointsByAction.keySet();
		for (String k : kset) {
			int ptsEarned = 0;
			Set<PluDiscount> p = ws.pim.hp.pointsByAction.get(k);
			for (PluDiscount pdisc : p) {
				// Do not consider vouchers and extra points (cashback)
				if ((pdisc.n0_voucher_id == 0) && (pdisc.n0_promo_id != -2)) {
					// Check if current reward rule is Points
					int rwdType = ws.pim.hp.getRewardType(pdisc.n0_promo_id + "");
					try {
						// szIdx is a 1-based line id. Values that are not numbers are logged and
						// skipped.
						int idx = Integer.parseInt(pdisc.szIdx) - 1;
						if (idx >= 0) {
							if ((rwdType == 311) && (!ws.T_Manager.pluArray[idx].voided)) {
								ptsEarned += pdisc.n0_points; // sum points for that PID
							}
						}
					} catch (Exception e) {
						BaseElvis.logger.logException(e);
					}
				}
			}

			// If points are gained, log update on counters
			if (ptsEarned != 0) {
				String[] tmp = k.split(",");
				campaignIdToLog = Integer.parseInt(tmp[0]);
				initiativeIdToLog = Integer.parseInt(tmp[1]);
				logCustAccount(cust, "PLUS", "COUNTERS", "points", ptsEarned,"", localSeq++, ws);
			}
		}
		return localSeq;
	}

	/**
	 * True when any active line has a kitchen number above 0.
	 */
	public boolean atleastOneItemToKitchen() {
		int lines = getItemLines();
		for (int i = 0; i < lines; i++)
			if (!pluArray[i].voided) if (pluArray[i].n0Kitchen > 0) return true;
		return false;
	}


	/**
	 * @return Vat Items Descriptions: 1-rate, Cod. Fiscale, Cod. Lotteria, ZNr. and FR Token
	 */
	private ArrayList<RTFiscalDocumentComment> addVatDetails() {
		// Builds comment lines for the fiscal document: one per VAT letter and description, the
		// tax code, the lottery code, and, after a successful store, the document number, serial,
		// ECR and signature block.
		ArrayList<RTFiscalDocumentComment> vatItems = new ArrayList<RTFiscalDocumentComment>();

		Set<String> vatKeys = vatTable.keySet();
		String lotteryCode = g_ws.nsf.getLotteryCode();
		String cf_iva = g_ws.nsf.getScontrinoParlanteData();

		Iterator<String> vIterator = vatKeys.iterator();
		while (vIterator.hasNext()) {
			String szVatRate = vIterator.next();
			VatTable v = vatTable.get(szVatRate);
			RTFiscalDocumentComment vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription(v.taxIdentifier + ": " + v.taxDescription);
			vatItems.add(vatItem);
		}

		if (cf_iva != null) {
			RTFiscalDocumentComment vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("Codice Fiscale: " + cf_iva);
			vatItems.add(vatItem);
		}

		if (lotteryCode != null) {
			RTFiscalDocumentComment vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("Codice Lotteria: " + lotteryCode);
			vatItems.add(vatItem);
		}

		if (srtResponse != null) {
			RTFiscalDocumentComment vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription(szStartOfTransaction + " DOC. " + srtResponse.getzNumber() + ":" + srtResponse.getDocNumber());
			vatItems.add(vatItem);

			vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("                 " + srtResponse.getSrtSerialID());
			vatItems.add(vatItem);

			try {
				vatItem = new RTFiscalDocumentComment();
				vatItem.setDescription("            ECR: " + SamMain.srt.getECR());
				vatItems.add(vatItem);
			} catch (CyviRelNotInitializedException | CyviRelDBException e) {
				MainElvis.logger.warning("Error getting ECR ID");
			}

			vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("------------ FIRMA ELETTRONICA -------------");
			vatItems.add(vatItem);

			vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription(srtResponse.getTokenSignature());
			vatItems.add(vatItem);

			vatItem = new RTFiscalDocumentComment();
			vatItem.setDescription("--------------------------------------------");
			vatItems.add(vatItem);
		}
		return vatItems;

	}

	/**
	 * Turns active tenders into payment lines and header totals. Change entries are collected as a
	 * positive totalChange rather than as lines. Types are bucketed as cash, electronic or not
	 * paid, with unknown types counted as cash.
	 */
	private ArrayList<RTFiscalDocumentPayment> addPaymentTotalsToSRTDocument(RTFiscalDocumentHeader header, ArrayList<RTFiscalDocumentComment> preCommentsList, ArrayList<RTFiscalDocumentComment> postCommentsList) {
		ArrayList<RTFiscalDocumentPayment> paymentItems = new ArrayList<RTFiscalDocumentPayment>();

		int totalByCash = 0;
		int totalByEPay = 0;
		int totalByNoPay = 0;
		int totalChange = 0;
		int totalPaid = 0;
		// loop on tenders
		for (int i = 0; i < tenderCount && tenderArray[i] != null; i++) {
			if (!tenderArray[i].bVoided) {
				if (tenderArray[i].bIsChange) totalChange -= tenderArray[i].amount;
				else {
					RTFiscalDocumentPayment paymentItem = new RTFiscalDocumentPayment();

					paymentItem.setVoidEntryId(0);
					paymentItem.setVoidLastItem(false);
					paymentItem.setAmount(tenderArray[i].amount);
					if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
						paymentItem.setDescription(String.format("%-30.30s       %s", tenderArray[i].tender_type, g_ws.formatCurrency.getFormatted(tenderArray[i].amount)));
					} else {
						paymentItem.setDescription(tenderArray[i].tender_type);
					}

					// Not-paid tenders send their ticket count as quantity times 1000.
					switch (tenderArray[i].tender_type) {
					case "CASH":
					case "MANEFT":
					case "FINANCIAL":
					case "CENTAX":
					case "FINANZIAMENTO":
					case "RETURN_VOUCHER":
					case "INSTALLMENT":
					case "CREDIT":
					case "PARTNERCARD":
					case "GIFTCARD":
					case "INTERNAL":
					case "CHEQUE":
					case "INDUSTRYVOUCHER":
					case "SPECIALCARD":
					case "BITCOIN":
					case "CASHMANAGEMENT":
						totalByCash += tenderArray[i].amount;
						paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Cash);
						break;
					case "SEQR":
					case "BONIFICO":
					case "BANCOMAT88":
					case "CCARD":
					case "CCARD88":
					case "CONAD_CARD88":
					case "CASHMOBILE":
					case "CONAD_GIFT_CARD":
					case "CONAD_CARD_STANDARD":
						totalByEPay+= tenderArray[i].amount;
						paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Electronic);
						break;

					case "NOTPAID":
						totalByNoPay+=tenderArray[i].amount;
						paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.TicketRest);
						paymentItem.setQuantity(1000 * tenderArray[i].numOfTickets);  // quantity has 3 decimal digits
						break;
					default:
						totalByCash += tenderArray[i].amount;
						paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Cash);

						// debug
						Sam_2.logger.info(".#Default tender = "+tenderArray[i].tender_type);
						break;
					}
					paymentItems.add(paymentItem);
				}

			}
		}

		// Paid = cash + electronic + not paid - change. Cash 2000 with a change entry of -300
		// gives totalChange 300 and paid 1700.
		totalPaid = totalByCash + totalByEPay + totalByNoPay - totalChange;

		// Comment lists exist only for the formatted RT type; they get a divider, the total and
		// the VAT.
		if (preCommentsList != null) {
			addPrePaymentComments("------------------------------------------------", preCommentsList);
			addPrePaymentComments("TOTALE COMPLESSIVO      " + g_ws.formatCurrency.getFormatted(totalPaid), preCommentsList);
			addPrePaymentComments("DI CUI IVA              " + g_ws.formatCurrency.getFormatted((int) getVatTotalAmount()), preCommentsList);
		}

		header.setTotalEPayAmount(totalByEPay);
		header.setTotalCashAmount(totalByCash);
		header.setTotalNoPayAmount(totalByNoPay);
		header.setChangeAmount(totalChange);
		header.setTotalPaidAmount(totalPaid);

		// Zero buckets are still shown as "0,00" lines, followed by the change and the amount
		// paid.
		if (postCommentsList != null) {
			if(totalByCash == 0) 	{
				addPostPaymentComments("Pagamento Contante      0,00", postCommentsList);
				Sam_2.logger.info(".#totalByCash is zero = "+header.getTotalCashAmount()+", totalByEPay="+header.getTotalEPayAmount());
			}
			if(totalByEPay == 0) 	{
				addPostPaymentComments("Pagamento Elettronico   0,00", postCommentsList);
				Sam_2.logger.info(".#totalByEPay is zero = "+header.getTotalEPayAmount()+", totalByCash="+header.getTotalCashAmount()) ;
			}
			if(totalByNoPay == 0) 	{
				addPostPaymentComments("Non Riscosso            0,00", postCommentsList);
			}
			addPostPaymentComments("Resto                   " + g_ws.formatCurrency.getFormatted(totalChange), postCommentsList);
			addPostPaymentComments("Importo pagato          " + g_ws.formatCurrency.getFormatted(totalPaid), postCommentsList);
		}else
		{
			Sam_2.logger.info(".#postCommentsList is null");
			Sam_2.logger.info(".#totalByCash = "+header.getTotalCashAmount()+", totalByEPay="+header.getTotalEPayAmount()) ;
		}
		return paymentItems;
	}

	/**
	 * Sets the entered tax code (CF or VAT number) on the receipt, if any
	 */
	public void printScontrinoParlanteInfo() {
		// A tax code entered for the receipt is set as a personal or a business code, depending on
		// its kind.
		String cf_iva = g_ws.nsf.getScontrinoParlanteData();
		if (cf_iva != null) {
			if (g_ws.nsf.isCF()) receipt.setPersonalTaxCode(cf_iva, g_ws);
			if (g_ws.nsf.isPIVA()) receipt.setBusinessTaxCode(cf_iva, g_ws);

		}
	}

	/**
	 * Sets the entered lottery code on the receipt, if any
	 */
	public void printLotteryCode() {
		String lotteryCode = g_ws.nsf.getLotteryCode();
		if (lotteryCode != null) {
			receipt.setPersonalLotteryCode(lotteryCode, g_ws);
		}
	}

  /**
   * @brief  Prints the fiscal footer (VAT summary and RT signature) on the receipt
   */
  private void printFiscalFooter(Receipt receipt, CyviRelResponseSignature srtResponse, Sam_2 ws) {
    // Paid in/out returns after one blank line. Otherwise it prints the VAT letters, tax and
    // lottery codes, and, when an RT server is set and the store succeeded, the document number,
    // serial, ECR and signature.
    Set<String> s = vatTable.keySet();
    receipt.printNF(" ", ws);
    switch (xact_type) {
      case 13:
      case 12:
        return;
    }
    for (Iterator<String> vIterator = s.iterator(); vIterator.hasNext();) {
      String szVatRate = vIterator.next();
      VatTable v = vatTable.get(szVatRate);
      receipt.printNF(v.taxIdentifier + ": " + v.taxDescription, ws);
    }
    printScontrinoParlanteInfo();
    printLotteryCode();
    // print DOC and Signature in the footer of the receipt
    if ("NONE".equalsIgnoreCase(ws.getCyviRelType())) {
      return;
    }
    receipt.printNF(" ", ws);
    try {
      if (null != srtResponse) {
        receipt.printNF(szStartOfTransaction + " DOC. " + srtResponse.getzNumber() + ":" + srtResponse.getDocNumber(), ws);
        receipt.printNF(" ", ws);
        receipt.printNF("                 " + srtResponse.getSrtSerialID(), ws); //RT SERIAL ID
        receipt.printNF("            ECR: " + SamMain.srt.getECR(), ws); //RT ECR
        receipt.printNF(" ", ws);
        receipt.printNF("------------ " + ws.lh.getMsg(51796, 0) + " -------------", ws);
        receipt.printNF(srtResponse.getTokenSignature(), ws); //SIGNATURE
        receipt.printNF("--------------------------------------------", ws);
      }
    } catch (CyviRelNotInitializedException | CyviRelDBException e) {
      SamMain.logger.severe("RT Server error: " + e.getMessage());
    } // try
  } // printFiscalFooter()

  /**
   * @brief  Prints the footer of the comanda receipt
   */
  private void printFiscalFooterForComanda(Receipt receipt, Sam_2 ws, CyviRelResponseSignature srtResponse) {
    // Short form for the comanda: VAT letters, tax and lottery codes between dividers, then the
    // same document and signature block.
    Set<String> s = vatTable.keySet();
    String lotteryCode = g_ws.nsf.getLotteryCode();
    String cf_iva = g_ws.nsf.getScontrinoParlanteData();
    receipt.printNF(" ", ws);

    for (Iterator<String> vIterator = s.iterator(); vIterator.hasNext();) {
      String szVatRate = vIterator.next();
      VatTable v = vatTable.get(szVatRate);
      receipt.printNF(v.taxIdentifier + ": " + v.taxDescription, ws);
    }

    if (null != cf_iva) {
      receipt.printNF(" ------------------------------ ", ws);
      receipt.printNF(" C.F. o P.IVA: " + cf_iva, ws);
      receipt.printNF(" ------------------------------ ", ws);
    }
    if (null != lotteryCode) {
      receipt.printNF(" ------------------------------ ", ws);
      receipt.printNF("   Codice lotteria:  " + lotteryCode, ws);
      receipt.printNF(" ------------------------------ ", ws);
    }

    if ("NONE".equalsIgnoreCase(ws.getCyviRelType())) {
      return;
    }
    receipt.printNF(" ", ws);
    try {
      if (null != srtResponse) {
        receipt.printNF(szStartOfTransaction, ws);
        receipt.printNF("   DOC. " + srtResponse.getzNumber() + ":" + srtResponse.getDocNumber(), ws);
        receipt.printNF("   " + srtResponse.getSrtSerialID(), ws); //RT SERIAL ID
        receipt.printNF("   ECR: " + SamMain.srt.getECR(), ws); //RT ECR
        receipt.printNF(" ", ws);
        receipt.printNF(" ------ " + ws.lh.getMsg(51796, 0) + " ------", ws);
        receipt.printNF(srtResponse.getTokenSignature(), ws); //SIGNATURE

        receipt.printNF(" -------------------------------", ws);
      }
    } catch (CyviRelNotInitializedException | CyviRelDBException e) {
      SamMain.logger.severe("RT Server error: " + e.getMessage());
    } // try
  } // printFiscalFooterForComanda()

  /*** @brief This method returns the total vat amount */
  public long getVatTotalAmount() {
    // VAT held in each gross amount, with rates in hundredths of a percent. For rate 2200 and
    // amount 12200: 2200 * 12200 / (100 + 22) = 220000, then / 100 gives 2200. The sum over all
    // rates is returned.
    Set<String> s = vatTable.keySet();
    long vatAmt = 0;
    for (Iterator<String> vIterator = s.iterator(); vIterator.hasNext();) {
      String szVatRate = vIterator.next();
      int vatRate = Integer.parseInt(szVatRate);
      VatTable v = vatTable.get(szVatRate);
      SamMain.logger.finest("Amount sold for VAT " + szVatRate + " is:"
          + v.amount);
      double famt = v.amount;
      double fvatRate = vatRate;
      vatAmt += Math.round((fvatRate * famt / (100.0 + fvatRate / 100.0)) / 100.0);
      SamMain.logger.finest("Calculated vat amount for VAT " + szVatRate
          + " is: " + vatAmt);
    }
    return vatAmt;
  } // getVATTotalAmount

  /** Prints the payback code and messages and logs a PAYBACK alert */
  void printAndLogPayBackInfo(Receipt receipt, Sam_2 ws)
  {
    // Prints the payback code, then messages 2021 to 2029 until one is empty, and logs a PAYBACK
    // alert.
    int idx = 2020;
    int max_msg = 10;

    // Print the payback information
    receipt.printNF(ws.lh.getMsg(2020, 0) + ws.payback.getPayBackCode(), ws);
    for (int i = idx + 1; i < (idx + max_msg); i++) {
      String m = ws.lh.getMsg(i, 0);
      if (0 == (m.length())) {
        break;
      }
      receipt.printNF(m, ws);
    }

    BaseElvis.logAlert.exec(getTransactionNumber(), 50, "PAYBACK", ws.payback.getPayBackCode(), ws.operator_id, "SAM", ws);
  } // printAndLogPayBackInfo

  /** Logs a single tender */
  void logTender(TenderRecord tender, int sequence, Sam_2 ws)
  {
    // Writes one tender record. The id logged is the log id when set, otherwise the tender id.
    // Returns and cash-only sales log negative amounts, and rounding can be logged as an absolute
    // ROUNDING_ABS. Extra fields are filled per tender type. Credit, fidelity-point and cash
    // tenders then also update the account, the points or the drawer cash.
    Rdb_log_tender obteVanTender = new Rdb_log_tender();
    Customer cust = null;
    if (isCustomerDefined()) {
      cust = customerArray.get(0);
    }
    obteVanTender.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
    obteVanTender.N0_OPERATOR_NO = Integer.toString(ws.operator_id);
    obteVanTender.N0_TERMINAL_NO = Integer.toString(ws.device_id.deviceid);
    obteVanTender.N0_XACT_NO = Integer.toString(getTransactionNumber());
    obteVanTender.N0_SEQUENCE_NO = Integer.toString(sequence);
    obteVanTender.N0_UNIQUE_STR_NO = Integer.toString(ws.Store_id);
    obteVanTender.DT_PERIOD_NO = null;
    obteVanTender.N0_LKUP_DATA_SET = "" + ws.operatorLogIn.getLogo();

    String idToLog = (0 != tender.n0_tender_id_to_log) ? "" + tender.n0_tender_id_to_log : "" + tender.n0_id;

    SamMain.logger.info("Logging tender id " + idToLog + " (idtolog=" + tender.n0_tender_id_to_log + " id="
        + tender.n0_id + ")");
    obteVanTender.N0_TENDER_NO = idToLog;
    obteVanTender.SZ_DESCRIPTION = sqlLiteral(tender.sz_default_descr);
    obteVanTender.SZ_TENDER_TYPE = sqlLiteral(tender.tender_type);

    SamMain.logger.info("Tender type: " + tender.tender_type);
    // Sales and zero totals outside cash-only type 13 log the amount as it is. Others log it
    // negated, with the authorization code added for type 29.
    if ((getNetTotal() >= 0) && (ws.accountability.getXactType() != 13)) {
      if ((ws.deviceOptions.bl_log_round_with_abs_value) && isRoundingTender(tender.tender_type)) {
        obteVanTender.N2_AMOUNT = "" + Math.abs(tender.amount);
        obteVanTender.SZ_TENDER_TYPE = "'ROUNDING_ABS'";
      } // if
      else {
        obteVanTender.N2_AMOUNT = "" + tender.amount;
      } // else
    }
    // log a negative amount for returns and paid outs
    else {
      obteVanTender.N2_AMOUNT = "" + (tender.amount * -1);
      if ("RETURN_VOUCHER".equalsIgnoreCase(tender.tender_type)) {
        SamMain.logger.info("Return tender logged with value: " + (tender.amount * -1));
      } // if
      else if (xact_type == 29) {
        SamMain.logger.info("logging authorization code for VOID LAST EFT " + tender.szAuthCode);
        obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szAuthCode);
      } // else if
      else {
        SamMain.logger.info("PAID OUT tender logged with value: " + (tender.amount * -1));
      } // else
    } // else

    if ("DIGITALCOUPON".equalsIgnoreCase(tender.tender_type)) {
      obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szCouponCode);
      obteVanTender.SZ_TRACK_DATA = "'" + tender.n0_rt_payment_id + "," + tender.n0_rt_notpaid_subtype_id + "'";
    } // if

    // Ticket tenders log their ticket count as quantity; others log n0_tender_qty.
    if ("NOTPAID".equalsIgnoreCase(tender.tender_type) || "UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)
        || "UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)) {
      obteVanTender.N0_TENDER_QTY = "" + tender.numOfTickets;
    } // if
    else {
      obteVanTender.N0_TENDER_QTY = tender.n0_tender_qty != 0 ? "" + tender.n0_tender_qty : "0";
    } // else

    if ("UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)
        || "UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)) {
      obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szAuthCode);
      obteVanTender.N0_RESPONSE_CODE = tender.voucherNotUsed + "";
    } // if

    obteVanTender.BL_VOIDED = ((tender.bVoided) ? "1" : "0");
    obteVanTender.BL_IS_CHANGE = ((tender.bIsChange) ? "1" : "0");
    obteVanTender.BL_CREDIT_CARD = ((tender.bCreditCard) ? "1" : "0");
    // The negative-file flag is the inverse of the declaration view flag.
    obteVanTender.BL_IN_NEG_FILE = ((tender.bl_view_for_declaration) ? "0" : "1");
    if (null != tender.szCustName) {
      obteVanTender.SZ_CUSTOMER_NAME = sqlLiteral(tender.szCustName);
    }
    if (null != tender.szAccountNum) {
      obteVanTender.SZ_ACCT_NUMBER = sqlLiteral(tender.szAccountNum);
    }
    if (null != tender.dt_start_pay) {
      obteVanTender.DT_TIME_START_PAY = sqlLiteral(tender.dt_start_pay + ".0");
    }
    // Conad cards
    if ("CONAD_CARD88".equalsIgnoreCase(tender.tender_type)
        || "CONAD_CARD_STANDARD".equalsIgnoreCase(tender.tender_type)
        || "CONAD_GIFT_CARD".equalsIgnoreCase(tender.tender_type)) {
      SamMain.logger.info("Assigning szCouponCode to sz_auth_number " + tender.szCouponCode);
      obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szCouponCode);
    }
    SendYB.execute(20000, JsonUtil.obj2json(obteVanTender), ws);
    // Credit tenders settle the account spend and log a MINUS credit_balance under the account
    // number, with no campaign. The sequence goes up locally only and is not returned.
    if ("CREDIT".equalsIgnoreCase(tender.tender_type)) {
      CustAccount _ca = new CustAccount(ws, tender.szAccountNum);
      _ca.finalizeCreditSpent(obteVanTender.N0_UNIQUE_STR_NO, obteVanTender.N0_TERMINAL_NO,
          obteVanTender.N0_OPERATOR_NO, obteVanTender.N0_XACT_NO, szStartOfTransaction, getNetTotal(),
          tender.amount);
      // Reset for every other log_cust_account table
      campaignIdToLog = 0;
      initiativeIdToLog = 0;
      sequence++;
      logCustAccount(null, "MINUS", "COUNTERS", "credit_balance", tender.amount, "", sequence, _ca.accountNo, ws);
      sequence++;
    }
    if ("FIDELITY_POINT".equalsIgnoreCase(tender.tender_type)) {
      SamMain.logger.info("Fidelity Points: TENDER AMOUNT: " + tender.amount + " BUY RATE : " + tender.currency.n0_buy_rate);
      // Points used = amount times buy rate / 100: 500 with a rate of 20 gives 100 points, logged
      // as MINUS for the first customer.
      int decreasepoint = (tender.amount * tender.currency.n0_buy_rate) / 100;
      sequence++;
      logCustAccount(cust, "MINUS", "COUNTERS", "points", decreasepoint, "", sequence, ws);
      sequence++;
    } // If END "FIDELITY_POINT".equalsIgnoreCase(tender.tender_type)
    // Cash in the drawer goes down for refunds (negative net) and up for sales.
    if ("CASH".equalsIgnoreCase(tender.tender_type)) {
      int tmpcash = ws.getCashInTheDrawer();
      if (getNetTotal() < 0) {
        SamMain.logger.fine("CashInTheDrawer BEFORE: " + tmpcash + " cash refunded: " + tender.amount);
        tmpcash -= tender.amount;
      } // If
      else {
        SamMain.logger.fine("CashInTheDrawer BEFORE: " + tmpcash + " cash received: " + tender.amount);
        tmpcash += tender.amount;
      }
      SamMain.logger.fine("CashInTheDrawer AFTER:  " + tmpcash);
      ws.setCashInTheDrawer(tmpcash);
    } // If END "CASH".equalsIgnoreCase(tender.tender_type)
  } // logTender

  /** Returns the value as a quoted SQL string literal */
  private static String sqlLiteral(Object value) {
    // Wraps the value in single quotes and doubles any quote inside, so "it's" becomes 'it''s'.
    // Null becomes 'null'.
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }

  public void logCustAccount(Customer cust, String action, String entity, String entityDescr, int entityValue,
      String reason, int sequence, Sam_2 ws) {
    logCustAccount(cust, action, entity, entityDescr, entityValue, reason, sequence, null, ws);
  }

  /**
   * Writes one customer account record. The customer number is the first loyalty code, unless an
   * explicit account number is given. Without either the number is null. Campaign and initiative
   * come from the current fields. The first two try blocks only log.
   */
  public void logCustAccount(Customer cust, String action, String entity, String entityDescr, int entityValue,
      String reason, int sequence, String szCustomerNo, Sam_2 ws) {
    BaseElvis.logger.info("> START logCustAccount()");
    try {
      BaseElvis.logger.info("> Customer IS: ");
      BaseElvis.logger.info(BaseElvis.gson.toJson(cust));
      BaseElvis.logger.info("> Loyalty IS: ");
      BaseElvis.logger.info(BaseElvis.gson.toJson(cust.loyalty));
    } catch (Exception ignored) {
    }
    Rdb_log_cust_account obteVanCustAccount = new Rdb_log_cust_account();
    obteVanCustAccount.dt_time_stamp = "'" + szStartOfTransaction + ".0'";
    obteVanCustAccount.n0_operator_no = ws.operator_id + "";
    obteVanCustAccount.n0_terminal_no = ws.device_id.deviceid + "";
    obteVanCustAccount.n0_xact_no = getTransactionNumber() + "";
    obteVanCustAccount.n0_sequence_no = sequence + "";
    obteVanCustAccount.n0_unique_str_no = ws.Store_id + "";
    obteVanCustAccount.dt_period_no = null;
    obteVanCustAccount.sz_action = sqlLiteral(action);
    obteVanCustAccount.sz_entity = sqlLiteral(entity);
    obteVanCustAccount.sz_entity_descr = sqlLiteral(entityDescr);
    obteVanCustAccount.n0_entity_value = entityValue;
    obteVanCustAccount.sz_reason = sqlLiteral(reason);
    obteVanCustAccount.n0_campaign_id = campaignIdToLog;
    obteVanCustAccount.n0_initiative_id = initiativeIdToLog;
    if (cust != null && cust.loyalty != null && szCustomerNo == null) {
      obteVanCustAccount.sz_customer_no = sqlLiteral(cust.loyalty[0].sz_code.trim());
    } // if (cust != null && cust.loyalty != null && szCustomerNo == null)
    else {
      obteVanCustAccount.sz_customer_no = sqlLiteral(szCustomerNo);
    } // else
    SamMain.logger.info("Logging for Campaign: " + campaignIdToLog + ", "
        + "Initiative: " + initiativeIdToLog + ", " + "Action: " + action + ", " + "Entity: " + entity
        + ", " + "Descr: " + entityDescr + ", " + "Value: " + entityValue + ", " + "Account: " + szCustomerNo);
    String devInfo = null;
    // code for delivery info field
    try {
      devInfo = BaseElvis.gson.toJson(cust.deliveryInfo);
    } // try
    catch (Exception e) {
    } // catch

    if (devInfo == null) {
      SamMain.logger.info("Empty delivery info field...");
    } // if

    try {
      // A null customer makes this throw, which is caught, so account-only records have no
      // delivery info.
      obteVanCustAccount.j_delivery_info = cust.deliveryInfo;
    } catch (Exception ignored) {
    }

    // Any record for a loyalty customer marks the header as a loyalty sale.
    if (cust != null && cust.loyalty != null) {
      bl_loyalty = true;
    }

    SendYB.execute(20000, JsonUtil.obj2json(obteVanCustAccount), ws);
    BaseElvis.logger.info("> END logCustAccount()");
  } // logCustAccount

    /** log della riga articolo e dei relativi sconti */
    public int logItem(Plu plu, int itemId, int sequence, boolean suspended, Sam_2 ws) {
        
        // Writes one item record at sequence+1, plus point records for type-18 point-discount
        // lines and type-19 gift lines, then the line's discount records. The last sequence used
        // is returned.
        Rdb_log_item obteVanItem = new Rdb_log_item();

        String refund = "0";
        int extPrice = plu.qty * plu.price;
        int mySequence = sequence;
        if (plu.refund) {
            refund = "1";
        }
        obteVanItem.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
        obteVanItem.N0_OPERATOR_NO = "" + ws.operator_id;
        obteVanItem.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
        obteVanItem.N0_XACT_NO = "" + getTransactionNumber();
        obteVanItem.N0_SEQUENCE_NO = "" + ++mySequence;
        obteVanItem.N0_UNIQUE_STR_NO = "" + ws.Store_id;
        obteVanItem.DT_PERIOD_NO = null;
        
        obteVanItem.N0_LKUP_DATA_SET = "" + ws.operatorLogIn.getLogo();
        
        obteVanItem.N0_ITEM_ID = "" +itemId;
        // The logged reference is codeToLog when set, otherwise the code.
        obteVanItem.SZ_ITEM_REF_NO = quoteLiteral(plu.codeToLog != null ? plu.codeToLog : plu.code);
        obteVanItem.SZ_DESCRIPTION = quoteLiteral(plu.descr);
        obteVanItem.N2_AMOUNT_PRICE = "" + plu.price;
        obteVanItem.N0_QUANTITY = "" + plu.qty;
        obteVanItem.N2_ORIG_PRICE = "" + plu.origprice;
        obteVanItem.N2_DISC_PRICE = "" +plu.price;
        obteVanItem.N2_EXT_PRICE = "" + extPrice;
        obteVanItem.BL_RETURN = refund;
        obteVanItem.BL_ALLOW_TOT_PROM = (plu.discountable ? "1" : "0");
        obteVanItem.N0_DEPARTMENT_NO = plu.dept;
        obteVanItem.BL_VOIDED = (plu.voided ? "1" : "0");
        obteVanItem.BL_VOIDABLE = (plu.voided ? "0" : "1");
        // vendita a reparto
        if (plu.itemType == 7) {
            obteVanItem.BL_DEPARTMENT = "1";
        }
        obteVanItem.SZ_ITEM_LABEL = quoteLiteral(plu.code);
        // Menu lines use the category's alternative code as the label when one exists.
        if (plu.sz_menu_code != null)
            {
            String alternativeCodeQuery = "SELECT n0_alternative_code FROM restaurant.menu_category WHERE n0_category_id = "+plu.n0_category_id+" AND n0_alternative_code IS NOT NULL";
            
            SamMain.logger.info("EXECUTING : " + alternativeCodeQuery);
            String alternativeCode = SendYB.execute(1002, alternativeCodeQuery, ws);
            if(BaseElvis.isQueryResultOk(alternativeCode))
                {
                obteVanItem.SZ_ITEM_LABEL = quoteLiteral(alternativeCode);
                }
            }        
        
        obteVanItem.N0_UOM_CODE = "" + plu.n0_unit_type;
        obteVanItem.N0_REASON_CODE = "" + plu.n0reasonCode;
        obteVanItem.N0_TAX_RATE =  plu.vat;
        SamMain.logger.info( "Vat code is " + plu.vatcode );
        obteVanItem.N0_TAX_CODE = "" + plu.vatcode;
        if (plu.weightflg || plu.bl_scanner_scale_chk) {
            obteVanItem.N0_WEIGHT = "" + plu.weight;
            obteVanItem.N3_ORIG_WEIGHT = "" + plu.n3_orig_weight;
            obteVanItem.N3_TARE = "" + plu.n0_tare;
        } else {
            if (plu.weight > 0) {
                obteVanItem.N0_WEIGHT = "" + plu.weight;
            }
        }
        obteVanItem.BL_NO_TICKET_PAY = "0";
        obteVanItem.BL_EF_SUP_CPN_DISC = "0";
        if (!plu.ticket_payable) {
            obteVanItem.BL_NO_TICKET_PAY = "1";
        }
        obteVanItem.BL_EN_AUTO_PROM = ( plu.discountable ? "1" : "0");
        if (plu.exclude_bolloni) {
            obteVanItem.BL_EF_SUP_CPN_DISC = "1";
        }
        obteVanItem.N0_LABEL_TYPE = "" + plu.itemType;

        if (plu.itemType == 14) {
            obteVanItem.SZ_MULTIPACK_BARCODE = plu.sz_multipack_barcode;
        }
        if (plu.itemType == 13) {
            obteVanItem.N2_ORIG_PRICE = "" + plu.comboItemPrice;
        }

        // For a type-18 line, the first total discount whose amount (separators stripped,
        // "1.234,50" gives 123450) equals the line's discount amount logs the threshold points as
        // spent, against the first payment counter's campaign.
        if (plu.itemType == 18 && (!plu.voided) &&  ws.T_Manager.isCustomerDefined()) {

            TotalDiscount[] totDisc = ws.pim.hp.getTotalDiscountsByPid();
            if (totDisc != null) {
                for (int i = 0; i < totDisc.length; i++) {

                    SamMain.logger.info("totDisc[i].PromoAmt : " + totDisc[i].PromoAmt); 
                    String totPromAmount = totDisc[i].PromoAmt.replaceAll(",", "");
                    SamMain.logger.info("totPromAmount1 : " + totPromAmount);
                    totPromAmount = totPromAmount.replaceAll("\\.", "");
                    SamMain.logger.info("totPromAmount2 : " + totPromAmount);

                    if (plu.assignAttrToItem != null && (Integer.parseInt(totPromAmount) == plu.assignAttrToItem.n0_discount_amount)) {
                        Customer c = customerArray.get(0);
                        campaignIdToLog = 0;
                        initiativeIdToLog = 0;
                for (int y = 0; y < c.counters.length; y++) 
                    {
                    if (  c.counters[y].useforpayments)
                        {
                        campaignIdToLog =  c.counters[y].n0_campaign_id;
                        initiativeIdToLog =  c.counters[y].n0_initiative_id;
                        break;
                        }
                    }
                        ws.T_Manager.logCustAccount(c, "MINUS", "COUNTERS", "points_spent", plu.assignAttrToItem.n0_point_threshold, "", ++mySequence, ws);
                        break;
                    }
                }
            }
        }

        // Type-19 lines log loaded points as PLUS points times qty, or otherwise spent points
        // once.
        if (plu.assignAttrToItem != null && plu.itemType == 19 && (!plu.voided) &&  ws.T_Manager.isCustomerDefined() ) {
            Customer c = customerArray.get(0);
            campaignIdToLog = plu.assignAttrToItem.gift_campaign;
            initiativeIdToLog = 0;
            if (plu.assignAttrToItem.bl_load_points) {

                ws.T_Manager.logCustAccount(c, "PLUS", "COUNTERS", "points", plu.assignAttrToItem.gift_item_point * plu.qty, "", ++mySequence, ws);
            } else {
                ws.T_Manager.logCustAccount(c, "MINUS", "COUNTERS", "points_spent", plu.assignAttrToItem.gift_item_point, "", ++mySequence, ws);
            }

        }
        obteVanItem.BL_LABEL_NOT_FOUND = "" + plu.notFound;
        
        // Direct-delivery gifts book 0 points.
        if (!plu.giftItemAction.equalsIgnoreCase("DIRECT_DELIVERY") )
            {
            obteVanItem.N0_BOOKED_POINTS = "" + plu.points;
            }
        else 
            obteVanItem.N0_BOOKED_POINTS = "0";
        
        obteVanItem.BL_NOT_REFUNDABLE = ( plu.notrefundable ? "1" : "0");

        SendYB.execute(20000, JsonUtil.obj2json(obteVanItem), ws);
        
        
        // Refund lines log their discounts against the original line; others log normal discounts.
        if (plu.refund) {
            mySequence = ws.pim.hp.logRefundDiscounts(itemId, plu.itemidforreturn, mySequence, plu.qty, ws);
        } else {
            mySequence = ws.pim.hp.logDiscounts(itemId, mySequence, plu.qty,suspended, ws);
        }
        
                 
        return mySequence;
    }




    /** log delle righe dello scontrino */
    public void logReceipt(boolean getStartofTransaction, Sam_2 ws) {
        
       
        // Joins the collected lines into one JSON array text, doubles single quotes and logs it.
        // Nothing is logged when there are no lines. getStartofTransaction picks the start time;
        // otherwise the current time is used and written into the shared date.
        Rdb_log_receipt obteVanReceipt = new Rdb_log_receipt();
        
        String entireReceiptLines = "";
        if (logreceipt.size() == 0) {
            SamMain.logger.warning("No lines printed! rdb_log_receipt record is not logged to avoid stager exception.");
            return;
        }
        if (getStartofTransaction == true) {
            obteVanReceipt.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
        } else {
            date = new Date();
            obteVanReceipt.DT_TIME_STAMP = "'" +simpleDateformat.format(date)+ "'";
        }
        obteVanReceipt.N0_OPERATOR_NO = "" + ws.operator_id;
        obteVanReceipt.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
        obteVanReceipt.N0_XACT_NO =  "" + getTransactionNumber();
        obteVanReceipt.N0_UNIQUE_STR_NO = "" + ws.Store_id;
        obteVanReceipt.DT_PERIOD_NO = null;
        obteVanReceipt.j_receipt_lines = "";


        // The first element opens "[" and the last closes "]". One line gives [{...}], and three
        // give [{..},{..},{..}]. Values are put in without JSON escaping.
        for (int i = 0; i < logreceipt.size(); i++) {
             if(i==0 && logreceipt.size()==1)
                entireReceiptLines += "[{\"id\":"+i+",\"val\":\"" +logreceipt.get(i).val+"\",\"type\":\""+logreceipt.get(i).type+"\"}]";
             else if(i==0)
                entireReceiptLines += "[{\"id\":"+i+",\"val\":\"" +logreceipt.get(i).val+"\",\"type\":\""+logreceipt.get(i).type+"\"},";        
             else if(i==(logreceipt.size()-1))
                entireReceiptLines += "{\"id\":"+i+",\"val\":\"" +logreceipt.get(i).val+"\",\"type\":\""+logreceipt.get(i).type+"\"}]";                    
             else
                entireReceiptLines += "{\"id\":"+i+",\"val\":\"" +logreceipt.get(i).val+"\",\"type\":\""+logreceipt.get(i).type+"\"},";                    
      
        }        
         
        entireReceiptLines = entireReceiptLines.replace("'","''");
         
        obteVanReceipt.j_receipt_lines =  "'" + entireReceiptLines + "'";


        SamMain.logger.info("obteVanReceipt.DT_TIME_STAMP : " + obteVanReceipt.DT_TIME_STAMP);
        SamMain.logger.info("obteVanReceipt.N0_OPERATOR_NO : " + obteVanReceipt.N0_OPERATOR_NO);
        SamMain.logger.info("obteVanReceipt.N0_TERMINAL_NO : " + obteVanReceipt.N0_TERMINAL_NO);
        SamMain.logger.info("obteVanReceipt.N0_XACT_NO : " + obteVanReceipt.N0_XACT_NO);
        SamMain.logger.info("obteVanReceipt.N0_UNIQUE_STR_NO : " + obteVanReceipt.N0_UNIQUE_STR_NO);
        SamMain.logger.finest("obteVanReceipt.j_receipt_lines : " + obteVanReceipt.j_receipt_lines);


        SendYB.execute(20000, JsonUtil.obj2json(obteVanReceipt), ws);
    
    }

    /**log del gift item */

    public int logGiftItem(Plu plu, Customer cust, int sequence, Sam_2 ws)
    {      
        // Logs a gift line against the first loyalty code of cust at sequence+1 and returns that
        // number.
        Rdb_log_gift_item obteVanGiftItem = new Rdb_log_gift_item();
        int extPrice = plu.qty * plu.price;
        int mySequence = sequence;
        String refund = "0";
        obteVanGiftItem.dt_time_stamp = "'" +szStartOfTransaction+ ".0'";       
        obteVanGiftItem.n0_operator_no = "" + ws.operator_id;
        obteVanGiftItem.n0_terminal_no = "" + ws.device_id.deviceid;
        obteVanGiftItem.n0_xact_no = "" + getTransactionNumber();
        obteVanGiftItem.n0_sequence_no = "" + ++mySequence;
        obteVanGiftItem.n0_unique_str_no = "" + ws.Store_id;    
        obteVanGiftItem.dt_period_no = null;

        obteVanGiftItem.n0_points = plu.points+"";
        obteVanGiftItem.n0_contribution = (plu.qty * plu.contribution)+"";
        obteVanGiftItem.sz_customer_no = quoteLiteral(cust.loyalty[0].sz_code.trim());
        obteVanGiftItem.sz_gift_item_code = quoteLiteral(plu.code.trim());
        obteVanGiftItem.sz_gift_item_descr = quoteLiteral(plu.descr.trim());
        obteVanGiftItem.sz_action = quoteLiteral(plu.giftItemAction);
        obteVanGiftItem.n0_dept_id = quoteLiteral(plu.dept);
        obteVanGiftItem.n0_vat_id = quoteLiteral(plu.vatcode);

        obteVanGiftItem.n0_campaign_id = quoteLiteral(plu.campaign);
        obteVanGiftItem.sz_host_campaign_id = quoteLiteral(plu.campaign);
        obteVanGiftItem.n0_initiative_id = quoteLiteral(plu.initiative);
        
        SendYB.execute(20000, JsonUtil.obj2json(obteVanGiftItem), ws);
        
        return mySequence;
    }

    /** log info item */
    int logItemInfo(int sequence, int itemId, int data_type, String data, Sam_2 ws) {

        // Logs an info record for one line. Device 17 uses the comanda's original transaction
        // number.
        Rdb_log_info rdbLoginfo = new Rdb_log_info();

        rdbLoginfo.DT_TIME_STAMP = "'" +szStartOfTransaction+".0'";

        rdbLoginfo.N0_OPERATOR_NO = "" +ws.operator_id;
        rdbLoginfo.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
        if (g_ws.getDeviceType() == 17) {
            rdbLoginfo.N0_XACT_NO = "" +getComandaOrigXact();
        } else {
            rdbLoginfo.N0_XACT_NO = "" + getTransactionNumber();
        }
        rdbLoginfo.N0_SEQUENCE_NO= "" +sequence;
        rdbLoginfo.N0_UNIQUE_STR_NO = "" +ws.Store_id;
        rdbLoginfo.DT_PERIOD_NO = null;
        rdbLoginfo.N0_ITEM_ID = "" +itemId;
        rdbLoginfo.N0_INFO_DATA_TYPE = "" + data_type;
        rdbLoginfo.SZ_INFO_DATA = quoteLiteral(data);

        SendYB.execute(20000, JsonUtil.obj2json(rdbLoginfo), ws);

        // Post-increment hands back the value before the increment, so the caller gets its own
        // sequence back.
        return sequence++;
    }

    /**
     * Logs a reference from the refund line to the original sale at sequence+1. Then, when points
     * are returned and a customer exists, it logs MINUS points per campaign entry of the returned
     * line until returnedPoints is used up. With 150 to return and entries of 100 and 80, it logs
     * 100, then 50, then stops.
     */
    int logRefundItem(Plu plu, int sequence, Sam_2 ws) {

        int localSeq = sequence;
        Rdb_log_ref_item obteVanRefItem = new Rdb_log_ref_item();

        String absPrice = "" + ((plu.price < 0) ? plu.price * -1 : plu.price);

        // The original sale's date, terminal, transaction and store come from the return details.
        obteVanRefItem.DT_TIME_STAMP = "'" + ws.returnXact.date+".0'";
        obteVanRefItem.N0_TERMINAL_NO = "" + ws.returnXact.pos;
        obteVanRefItem.N0_XACT_NO = "" + ws.returnXact.xact;
        obteVanRefItem.N0_UNIQUE_STR_NO = "" + ws.returnXact.store;
        obteVanRefItem.SZ_ITEM_REF_NO = quoteLiteral(plu.itemidforreturn);
        obteVanRefItem.SZ_DESCRIPTION = quoteLiteral(plu.descr);
        obteVanRefItem.N2_AMOUNT_PRICE = "" + absPrice;
        obteVanRefItem.N0_QUANTITY = "" +plu.qty;
        obteVanRefItem.N0_REASON_CODE = "" + plu.n0reasonCode;

        obteVanRefItem.REFBY_DT_TIME_STAMP = "'" +szStartOfTransaction+".0'";
        obteVanRefItem.REFBY_N0_OPERATOR_NO = "" +ws.operator_id;
        obteVanRefItem.REFBY_N0_TERMINAL_NO = "" +ws.device_id.deviceid;
        obteVanRefItem.REFBY_N0_XACT_NO = "" + getTransactionNumber();
        obteVanRefItem.REFBY_N0_SEQUENCE_NO = "" +(++localSeq);
        obteVanRefItem.REFBY_N0_UNIQUE_STR_NO = "" + ws.Store_id;
               
        SendYB.execute(20000, JsonUtil.obj2json(obteVanRefItem), ws);

        /*====  Log Returned Points ====*/
        SamMain.logger.info("returnedPoints: " + returnedPoints + " customerArray.size: " + customerArray.size() );
        if (returnedPoints != 0 && customerArray.size() > 0) {
            int pointsToReturn =  returnedPoints ;
            if (elvisReturnPoints.size() != 0 ) 
                {
                Set p = elvisReturnPoints.get(plu.itemidforreturn);
               
                Iterator iterator = p.iterator();
                ReturnPoints retp = null;
                while (iterator.hasNext())
                    {
                    retp = (ReturnPoints) iterator.next();
                    
                    setCampaignIdToLog(retp.campaign);
                    setInitiativeIdToLog(retp.initiative);
                    if (retp.points > pointsToReturn)
                        {
                        // The stored entry itself is lowered to what remains, so the map keeps the
                        // reduced value.
                        retp.points = pointsToReturn;
                        pointsToReturn = 0;
                        }
                    else
                        {
                        pointsToReturn -= retp.points;
                        }
                        
                    ws.T_Manager.logCustAccount(customerArray.get(0), "MINUS", "COUNTERS", "points", retp.points, "", ++localSeq, ws);
                    
                    if (pointsToReturn == 0)
                        break;
                    }
               }
        }
        return localSeq;
    }

    /**
     * Same quoting as sqlLiteral.
     */
    private static String quoteLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private String getDeptDescr(String deptNo, Sam_2 ws) {

        // Returns the department description, or "SCONOSCIUTO (n)" when the lookup fails.
        String query = "select sz_default_descr from elvispos.departments where n0_dept_id = " + deptNo;
        String q_result = SendYB.execute(1002, query, ws);
        if (BaseElvis.isQueryResultOk(q_result)) {
            return q_result;
        }
        else {
            return "SCONOSCIUTO (" + deptNo + ")";
        }

    }
	
	
	/**
	 * Adds this sale to the hard totals under the printer lock: an info line, the operator total,
	 * a net total per department, the amount per VAT rate and each tender entry. Nothing is
	 * written when the lock cannot be taken.
	 */
	private void writeHardTotals(Sam_2 ws) {
		if(!Lock.GetLock(ws))
			return;

		new HardTotals("_HTINFO", ws.lh.getMsg(50249, 0) + ws.Pos_id + ws.lh.getMsg(50227, 0) + ws.getStoreDescr(ws.Store_id) + " (" + ws.Store_id + ")", 0, ws);
		new HardTotals(ws.lh.getMsg(50118, 0),  "" + ws.operatorLogIn.getOperator(), getRunningTotal()  - getTotalDiscount() - getDiscItemSum(), ws);

		Plu p;
		HashMap<String, Integer> hm = new HashMap<String, Integer>();

		// Department totals leave out voided lines, vouchers (type 3) and zero prices, and are net
		// of line discounts. Errors for a line are ignored.
		for (int i = 0; i < itemLines; i++) {

			p = pluArray[i];
			int price = p.price;
			String dept = "(" + p.dept + ") " + getDeptDescr(p.dept,ws);

			if (!p.voided && p.itemType != 3 && price != 0 )
			{
				try {
					Integer total = hm.get(dept);
					if (total == null)
						total = 0;
					total += price * p.qty - ws.pim.hp.getDiscountsForThisEntry(i+1, 8, 0,false);
					hm.put(dept, total);
				}
				catch (Exception e) {
					;
				}
			}
		}

		// Departments

		Set<String> s;
		s=hm.keySet();
		for(String ss:s)
			new HardTotals(ws.lh.getMsg(51803, 0), ss, hm.get(ss) , ws);
		
		/*** print VAT ***/
	    s=vatTable.keySet();
	    Iterator<String>vIterator = s.iterator();
	    while(vIterator.hasNext())
	    {
	    	String szVatRate = vIterator.next();
	    	VatTable v = vatTable.get(szVatRate);
			SamMain.logger.info("Found VAT " + szVatRate);
			new HardTotals(ws.lh.getMsg(51791, 0), szVatRate, v.amount, ws);
	    }
		
		//
		// Tenders
		//

		int tenderAmount = 0;
		// Every tender slot is written, voided ones included; ROUNDING_ABS is written as an
		// absolute value.
		for (int i = 0; i < tenderCount; i++)
		{
			if (tenderArray[i].tender_type.equalsIgnoreCase("ROUNDING_ABS"))
				tenderAmount = Math.abs(tenderArray[i].amount);
			else
				tenderAmount = tenderArray[i].amount;
			new HardTotals(ws.lh.getMsg(50083, 0), tenderArray[i].sz_default_descr,tenderAmount, ws);
		}
		Lock.release(this.getClass().getCanonicalName(),ws);
	}


	/**** DAILY CLOSURE (ZREAD) AUTO + MANUAL */
	
	private boolean executeZread(boolean showGui,Sam_2 ws)
	{
		// Runs the fiscal reads in order: total, closure number, serial, receipt and non-fiscal
		// counts. Then it asks for the daily closure and reads the grand total, updating the
		// dialog when showGui is set. It returns false when the total cannot be read or the
		// closure answers KO. The caller holds the printer lock, so the reads pass lockJhim false.
		FormatCurrency fc = new FormatCurrency();
		if(!showGui)
			SamMain.logger.info("######### Z-READ-AUTO Executing ########## ");
			
		if(showGui == true)
		{
			// Open InfoDialog
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																new ParmVal("Image", ""), 
																new ParmVal("Info1", ws.lh.getMsg(50085, 0)), 
																new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																new ParmVal("Info3", ""),
																new ParmVal("Button", ""),
																new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
		}
		
		if(!showGui)
			SamMain.logger.info("######### Z-READ-AUTO getFiscalTotal ########## ");
		ws.T_Manager.getFiscalTotal(false, ws);
		
		SamMain.logger.info("##### fiscalPrinterTotal: " + fiscalPrinterTotal );
        // No total means no reply from the printer, so the closure is not attempted.
        if (fiscalPrinterTotal == -1)
        {
        	SamMain.logger.info("##### QUIT!");
        	return false;
        }
		String currAmt = fc.getFormatted(fiscalPrinterTotal); 	
		if(showGui == true)
		{	
			// Update InfoDialog
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																new ParmVal("Image", ""), 
																new ParmVal("Info1", ws.lh.getMsg(50088, 0)), 
																new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt),
																new ParmVal("Button", ""),
																new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
		}

		SamMain.logger.info("##### fiscalClosure: "+ ws.getFiscalClosureNumber() );
		ws.T_Manager.getFiscalClosureNumber(false, ws);
		
		if(showGui == true)
		{
			// Update InfoDialog
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																new ParmVal("Image", ""), 
																new ParmVal("Info1", ws.lh.getMsg(50090, 0)), 
																new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ ws.lh.getMsg(50091, 0)+ws.getFiscalClosureNumber()),
																new ParmVal("Button", ""),
																new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
		}	

		
	      SamMain.logger.info("##### fiscalClosure: getFiscalSerialNumber");   
	      ws.T_Manager.getFiscalSerialNumber(false, ws);
	      
	      if(showGui == true)
	      {
	          // Update InfoDialog
	  		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
	  															new ParmVal("Image", ""), 
	  															new ParmVal("Info1", ws.lh.getMsg(50092, 0)), 
	  															new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
	  															new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ " #Clos " +ws.getFiscalClosureNumber() + " S/N "+ws.getSzFiscalSerialNumber()),
	  															new ParmVal("Button", ""),
	  															new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
	  		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
	      }
	      

	      SamMain.logger.info("##### fiscalClosure: getFiscalReceiptNumber");	    
	      ws.T_Manager.getFiscalReceiptNumber(false, ws);
			if(showGui == true)
			{
				// Update InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																	new ParmVal("Image", ""), 
																	new ParmVal("Info1", ws.lh.getMsg(50093, 0)), 
																	new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																	new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ " #Clos " +ws.getFiscalClosureNumber() + " S/N "+ws.getSzFiscalSerialNumber() + " #SF "+ fiscalReceiptNumber),
																	new ParmVal("Button", ""),
																	new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
			}
		    SamMain.logger.info("##### fiscalClosure: getNonFiscalReceiptNumber");
			ws.T_Manager.getNonFiscalReceiptNumber(false, ws);		
			if(showGui == true)
			{
				// Update InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																	new ParmVal("Image", ""), 
																	new ParmVal("Info1", ws.lh.getMsg(50094, 0)), 
																	new ParmVal("Info2", ws.lh.getMsg(50086, 0)), 
																	new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ " #Clos " +ws.getFiscalClosureNumber() + " S/N "+ws.getSzFiscalSerialNumber() + " #SF "+ fiscalReceiptNumber + " #SNF "+ nonFiscalReceiptNumber),
																	new ParmVal("Button", ""),
																	new ParmVal("Callback", ws.lh.getMsg(50087, 0)));
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
			}	
			SamMain.logger.info("######### Request for Daily Closure ##########");	//ask to Daily Closure to JHIM . wait!
			long timeOut = 30000L;
			ws.T_Manager.setSzDailyClosResult("n/a");
			// ask to print daily closure of fiscal printer
			new JsonMessage("JHIM", " ", null, null, "Printer", "DailyClos", 1, null, ws);
			timeOut += Calendar.getInstance().getTimeInMillis();
			SamMain.logger.info("######### WAIT DAILY CLOSE START ##########");
			// Waits up to 30 seconds for the closure result to leave "n/a".
			while ("n/a".equalsIgnoreCase(szDailyClosResult) && ws.isStopped() == false)
			{
				ws.messageSpooler.execute();
				if (timeOut < Calendar.getInstance().getTimeInMillis())
				{
					/*TODO handle time out error */	
					break;
				}
			}
			SamMain.logger.info("######### WAIT DAILY CLOSE END ########## result " + szDailyClosResult);
			if ("KO".equalsIgnoreCase(szDailyClosResult))
			{
				/*TODO handle error during daily closure */
				return false;
			}
			
		 ws.T_Manager.getFiscalGrandTotal(ws);
			if(showGui == true)
			{
				// Update InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																		new ParmVal("Image", ""), 
																		new ParmVal("Info1", ws.lh.getMsg(50095, 0)), 
																		new ParmVal("Info2", ws.lh.getMsg(50096, 0)), 
																		new ParmVal("Info3", ws.lh.getMsg(50089, 0)+ currAmt+ " #Clos " +ws.getFiscalClosureNumber() + " S/N "+ws.getSzFiscalSerialNumber() + " #SF "+ fiscalReceiptNumber + " #SNF "+ nonFiscalReceiptNumber + " Result " + szDailyClosResult),
																		new ParmVal("Button", ws.lh.getMsg(30, 0)),
																		new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
			}
		// The closure number is set to -1 so the next read fetches the new one.
		ws.setFiscalClosureNumber(-1);
		BaseElvis.logger.info("################## SET FISCAL CLOSURE NUMBER TO -1") ;

		return true;
	}
	
	
	/**
	 * Daily closure. It is skipped during a sale. In automatic mode it waits for the printer link,
	 * and in GUI mode it asks the user to confirm. It takes the printer lock, then runs the
	 * non-fiscal report, the fiscal closure, hard totals or a report, and logs the closure as
	 * transaction type 61.
	 */
	public void performDailyClosure(boolean shoGui,Sam_2 ws)
	{
		if(ws.T_Manager.isTransInProgress())
		{
			SamMain.logger.warning("Skip zread auto because transaction is in progress!!!");
			return;
		}
				
		if(shoGui == false)
		{
			SamMain.logger.info("######### Z-READ-AUTO STARTED ########## ");
			SamMain.logger.info("######### WAIT JHIM READY ########## ");
			
			// Automatic closure waits, pumping messages, until the printer link is up.
			while(ws.getNoJhim()==true)
			{
				ws.messageSpooler.execute();
			}
			SamMain.logger.info("######### JHIM READY ########## show gui"+shoGui);
		}
		
		if(shoGui == true && !ws.AreYouSure(ws.lh.getMsg(50070, 0), ws.lh.getMsg(50071, 0)))
		{
			SamMain.logger.warning("User "+ws.userId+" has stopped daily closure!");
			return;
		}

		SamMain.logger.info("######### Z-READ-AUTO Try to lock jhim ########## ");
		// Without the lock it shows a warning in GUI mode, releases, ends the closure loop and
		// returns.
		if(Lock.GetLock(ws) == false)
		{
			if(shoGui == true)
			{
				// Open InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																	new ParmVal("Image", "warning.png"), 
																	new ParmVal("Info1", ws.lh.getMsg(50097, 0)), 
																	new ParmVal("Info2", ws.lh.getMsg(50098, 0)), 
																	new ParmVal("Info3", ws.lh.getMsg(50099, 0)),
																	new ParmVal("Button", ws.lh.getMsg(30, 0)),
																	new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
			}
			Lock.release(this.getClass().getCanonicalName(),ws);
			if(shoGui == false)
				SamMain.logger.info("######### Z-READ-AUTO FAILED TO LOCK JHIM ########## ");
			
			DailyFiscalClosure.quitLoop();
			
			return;
		}
				
		SamMain.logger.info("######### Z-READ-AUTO CALL executeZread ########## ");
		
		// With no printer link, the non-fiscal report's total is stored and the method returns
		// without any closure records.
		if(ws.getNoJhim() == true)
		{
			// No Jhim
			ZReadNonFiscal zread = new ZReadNonFiscal(ws);
			fiscalPrinterTotal = zread.generateZReadReport();
			
			if (true==ws.deviceOptions.bl_open_drawer_eod)
			{
				if(ws.getNoJhim() == false )
				{
					Drawer drawer = new Drawer();
					if (Lock.GetLock(ws))
					{
						drawer.Open(false, ws);
						Lock.release(this.getClass().getCanonicalName(),ws);
					}
				}
			}
			return;
		}
		
		// A failed fiscal closure shows an error, releases the lock and ends the loop without
		// logging.
		if(ws.isFiscalPrinter() == true)
		{
			if(executeZread(shoGui, ws)==false)
			{
				if(shoGui==true)
				{
					// Open InfoDialog
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(		new ParmVal("Title", ws.lh.getMsg(50070, 0)), 
																	new ParmVal("Image", "warning.png"), 
																	new ParmVal("Info1", ws.lh.getMsg(50100, 0)), 
																	new ParmVal("Info2", ws.lh.getMsg(50101, 0)), 
																	new ParmVal("Info3", ws.lh.getMsg(50099, 0)),
																	new ParmVal("Button", ws.lh.getMsg(30, 0)),
																	new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
				}
				Lock.release(this.getClass().getCanonicalName(),ws);
				DailyFiscalClosure.quitLoop();
				return;
			}	
		}
		else
		{
			
			if (true==ws.deviceOptions.bl_print_hard_totals) {
				// print hard totals
				new JsonMessage("JHIM", " ", null, null, "Printer", "printHardTotals",1, null, ws);
			}
			else
			{
				// Non-fiscal devices print hard totals, or build the report only when the link
				// status is ONLINE.
				String ns = SendYB.execute(1005,null, ws);
				if (ns.equalsIgnoreCase("ONLINE"))
				{
					ZReadNonFiscal zread = new ZReadNonFiscal(ws);
					fiscalPrinterTotal = zread.generateZReadReport();

				} else {
					SamMain.logger.warning("######### Grafana Z-Read not possible in OFFLINE mode ########## ");
				}
			}
		}
		
		// The closure gets its own start time and is logged as header type 61, closure details and
		// an end record at sequence 2.
		initStartOfTransaction(false);
		logHeader(61, false, null, false, ws);
		logFiscalClosure(ws);
		logEot(2, ws);
		
		if (true==ws.deviceOptions.bl_open_drawer_eod)
		{
			if(ws.getNoJhim() == false)
			{
				Drawer drawer = new Drawer();
				if (Lock.GetLock(ws))
					drawer.Open(false, ws);
			}
		}
		
		Lock.release(this.getClass().getCanonicalName(), ws);
		DailyFiscalClosure.quitLoop();		
		BaseElvis.logger.info("################## SET FISCAL CLOSURE NUMBER TO -1") ;
		ws.setFiscalClosureNumber(-1);
	}
	

	/**
	 * Logs the closure: system sales for the open period (type 0, not voided, not suspended),
	 * compared with the printer total, plus closure number, grand total, receipt counts and
	 * serial. A system total that is missing or not a number is 0.
	 */
	void logFiscalClosure(Sam_2 ws){
		String currDate;
		String szQuery;	
		Rdb_log_fisc rlf = new Rdb_log_fisc();
		date = new Date();
		currDate = simpleDateformat.format(date);
		//Sum sales of actual period in system (count only sales period no)
		String salesPeriod=Accountability.getStoreOpenPeriodNumber(ws.Store_id);
		
		int systemTot = 0;
		szQuery = "SELECT sum(case when header.n0_trans_type = 0 and header.bl_voided = 0 and header.bl_suspended = 0 then header.n2_amount_price else 0 end) as vendite "+ 
		"from  rdb_log as header "+ 
		"where header.n0_terminal_no ="+ws.device_id.deviceid +" and " +
		"header.dt_period_no ='"+salesPeriod+"'";		
		String q_res =  SendYB.execute(1009,szQuery, ws);
		BaseElvis.logger.info("R:" + q_res );
		
		if(BaseElvis.isQueryResultOk(q_res))
		{
			try{
				systemTot= Integer.parseInt(q_res);
			}catch (NumberFormatException e) {
				systemTot = 0;
			}
		}
		
		rlf.n0_company_id = ""+ws.Company_id; 	
		rlf.n0_logo_id = ""+ws.Logo_id;
		rlf.n0_store_id = ""+ws.Store_id;
		rlf.n0_device_id = ""+ws.device_id.deviceid;
		rlf.dt_fiscal_close="'"+currDate+".0'";
		// A missing period is logged as null, not as quoted text.
		if(salesPeriod== null) 
			rlf.dt_period_no = salesPeriod;
		else
			rlf.dt_period_no ="'"+salesPeriod+".0'" ;
		rlf.n2_fiscal_total = ""+fiscalPrinterTotal;
		rlf.n2_system_total = ""+systemTot;
		rlf.n0_fiscal_close_no = ""+ws.getFiscalClosureNumber();
		rlf.n2_fiscal_gran_tot = ""+fiscalPrinterGrandTotal;
		rlf.n0_fiscal_receipts = ""+fiscalReceiptNumber;
		rlf.n0_non_fiscal_receipts = ""+nonFiscalReceiptNumber;
		rlf.sz_serial_number="'"+ws.getSzFiscalSerialNumber()+"'";
		SendYB.execute(20000, JsonUtil.obj2json(rlf), ws);

	}

	// header logged with reference to the original transaction and its amount
	void logHeader(int xtype, boolean susp, String ordNum, int origMasterSeq, int origAmount, Sam_2 ws)
	{
		// Used for void-previous headers: the original transaction and amount apply for this one
		// header only.
		originalXact = origMasterSeq;
		originalAmount = origAmount;
		logHeader(xtype, susp, ordNum, false, ws);
		originalXact = 0;
		originalAmount = -1;
	}

	// header logged with reference to the original transaction
	void logHeader(int xtype, boolean susp, String ordNum, int origX, Sam_2 ws)
	{
		originalXact = origX;
		logHeader(xtype, susp, ordNum, false, ws);
		originalXact = 0;
	}
	
	/**
	 * Writes, or saves when doNotLog is set, the sale header. Type 999 is logged as 0 with a table
	 * number, and 25 as a void of the previous sale. The end stamp is never before the start.
	 * Amount sign, discount, count, resume, refund references, fiscal or RT numbers, card flags,
	 * invoice status, store number, paid in/out account, exemption, recovery and supervisor force
	 * are all filled in.
	 */
	void logHeader(int xact_type, boolean suspended, String orderNumber, boolean doNotLog, Sam_2 ws)
	{
		Rdb_log obteVan = new Rdb_log();
		String susp;
		String rcptNum = null;
		if (suspended)
		{
			susp = "1";
		}
		else
		{
			susp = "0";
		}
		// Device 17 sales with centralized numbering take the fiscal receipt number and save it
		// back.
		if (xact_type == 0 && ws.getDeviceType() == 17)
		{
			if (ws.deviceOptions.bl_xact_number_centralized)
			{
				XactNumber fiscRcpt = new XactNumber();
				rcptNum = fiscRcpt.getFiscalReceiptNum(ws);
				obteVan.N0_FISCAL_XACT_NO = (rcptNum == null ? "-1" : rcptNum);
				fiscRcpt.setFiscalReceiptNum(rcptNum, ws);
			}
		}
		// è una parcheggio
		if (xact_type == 999)
		{
			obteVan.N0_TABLE = orderNumber;
			obteVan.N0_ORIGINAL_XACT = originalXact + "";
			xact_type = 0;
		}
		else if (xact_type == 25)
		{
			BaseElvis.logger.info("Logging HEADER for VOID PREV " + originalXact);
			obteVan.N0_ORIGINAL_XACT = originalXact + "";
			obteVan.BL_VOID_PREV = "1";
		}
		else
		{
			obteVan.SZ_CPN_ORD_NO = (orderNumber == null ? "''"
			        : "'" + orderNumber + "'");
		}
		// An end time before the start is moved to the start plus one second.
		date = new Date();
		if (dtStartOfTransaction != null && date.before(dtStartOfTransaction))
		{
			SamMain.logger.warning("HEADER END Date " + simpleDateformat.format(date) + " is before START of transaction " + szStartOfTransaction
			        + " assume same time stamp + 1 sec");
			date = new Date(dtStartOfTransaction.getTime() + 1000L);
		}
		String tmp = simpleDateformat.format(date);
		if (szStartOfTransaction != null)
		  obteVan.DT_TIME_STAMP_ST = "'" + szStartOfTransaction + ".0'";
		else
		  obteVan.DT_TIME_STAMP_ST = "'" + tmp + ".0'"; 
		obteVan.DT_TIME_STAMP_END = "'" + tmp + ".0'";
		obteVan.N0_OPERATOR_NO = ws.operator_id + "";
		obteVan.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		obteVan.N0_XACT_NO = getTransactionNumber() + "";
		obteVan.N0_UNIQUE_STR_NO = ws.Store_id + "";
		obteVan.N0_TRANS_TYPE = xact_type + "";
		obteVan.DT_PERIOD_NO = null;
		obteVan.N0_LKUP_DATA_SET = ws.operatorLogIn.getLogo() + "";
		obteVan.N0_LOGON_OPER_NO = ws.operator_id + "";
		
		// Void-previous logs the original amount negated, cash-only logs the net negated, and all
		// others log the net.
		if (xact_type == 25)
			obteVan.N2_AMOUNT_PRICE = (originalAmount * -1) + "";
		else
			if (xact_type == 13)
				obteVan.N2_AMOUNT_PRICE = (getNetTotal() * -1) + "";
			else
				obteVan.N2_AMOUNT_PRICE = getNetTotal() + "";
		
		if (ws.operatorLogIn.training.equalsIgnoreCase("test"))
			obteVan.BL_TRAINING = "1";
		
		obteVan.N2_TOT_DISC_AMT = (getTotalDiscount() + getRoundTotal()) + "";
		// Sold items is the entered units minus voided ones.
		obteVan.N0_TOT_SOLD_ITEM = (itemCount - itemVoided) + "";
		obteVan.BL_SUSPENDED = susp;
		if (t_resumed != null)
		{
			obteVan.BL_RESUMED = "1";
		}
		// A negative net marks a refund, references the original sale (or -1 when unknown) and
		// clears the refund details.
		if (getNetTotal() < 0)
		{
			// refund: valorizza transazione e terminale originali
			TransactionList rxct = ws.returnXact.getRetXactDetails();
			obteVan.BL_REFUND = "1";
			if (rxct != null)
			{
				obteVan.N0_ORIGINAL_XACT = rxct.master_sequence + "";
				obteVan.N0_ORIGINAL_TID = rxct.pos;
			}
			else
			{
				obteVan.N0_ORIGINAL_XACT = "-1";
				obteVan.N0_ORIGINAL_TID = "-1";
			}
			g_ws.returnXact.resetRefundDetails();
		}
		if (ws.isFiscalPrinter())
		{
			String serNum = ws.getSzFiscalSerialNumber();
			int fiscClos = ws.getFiscalClosureNumber();
			// A fiscal printer reads the closure number and, for sales, the serial first if they
			// are not known. Device 22 reads without taking the lock.
			if (fiscClos < 0)
			{
				if (ws.getDeviceType() == 22)
				{
					ws.T_Manager.getFiscalClosureNumber(false, ws);
				}
				else
				{
					ws.T_Manager.getFiscalClosureNumber(true, ws);
				}
			}
			if (("nn".equalsIgnoreCase(serNum) || "-".equals(serNum)) && xact_type == 0)
			{
				// serial number
				if (ws.getDeviceType() == 22)
				{
					ws.T_Manager.getFiscalSerialNumber(false, ws);
				}
				else
				{
					ws.T_Manager.getFiscalSerialNumber(true, ws);
				}
			}
			obteVan.N0_FISCAL_CLOSE_NO = ws.getFiscalClosureNumber() + "";
			obteVan.N0_FISCAL_XACT_NO = fiscalReceiptNumber + "";
			SamMain.logger.info("fiscal serial number logged is: " + ws.getSzFiscalSerialNumber());
			obteVan.SZ_FISC_SERIAL_NO = "'" + ws.getSzFiscalSerialNumber()
			        + "'";
		}
		else
			if (srtResponse != null)
			{
				// Without a fiscal printer, the RT reply gives closure, document, POS, store,
				// serial and the daily amount (-1 when unavailable).
				obteVan.N0_FISCAL_CLOSE_NO = srtResponse
				        .getzNumber()
				        + "";
				obteVan.N0_FISCAL_XACT_NO = srtResponse
				        .getDocNumber()
				        + "";
				obteVan.N0_ORIGINAL_TID = srtResponse
				        .getPosId()
				        + "";
				obteVan.N0_SALES_CENTRE = srtResponse
				        .getStoreId()
				        + "";
				obteVan.SZ_FISC_SERIAL_NO = "'"
				        + srtResponse.getSrtSerialID()
				        + "'";
				
				try
				{
					obteVan.N2_TOT_PPAID_AMT = SamMain.srt.getDailyAmount() + "";
				}
				catch (CyviRelNotInitializedException | CyviRelDBException e)
				{
					obteVan.N2_TOT_PPAID_AMT = "-1";
				}
			}
		
		if (bl_pre_pay_card)
		{
			obteVan.BL_PREPAID_CARD = "true";
		}
		if (bl_voucher)
		{
			obteVan.BL_VOUCHER = "true";
		}
		if (bl_loyalty)
		{
			obteVan.BL_LOYALTY = "true";
		}
		
		// Viene valorizzato prima il campo N0_INVOICE_STATUS per identificare
		// una transazione da fatturare, e successivamente col numero della
		// ricevuta fiscale
		if (invoice)
			obteVan.N0_INVOICE_STATUS = "-1";
		// An invoice to a customer records the fiscal receipt number, or the transaction number
		// when there is none; this overrides the -1 set just above.
		if (customerToInvoice != null)
		{
			// Senza numero di ricevuta fiscale si usa il numero di transazione
			obteVan.N0_INVOICE_STATUS = rcptNum == null ? obteVan.N0_XACT_NO : rcptNum;
		}
		
		// The log store number falls back to the store id when it is missing or "0".
		obteVan.N0_LOG_STORE_NUMBER = "0";
		if (ws.store != null)
			obteVan.N0_LOG_STORE_NUMBER = ws.store.n0logstorenumber + "";
		if (obteVan.N0_LOG_STORE_NUMBER == null
		        || obteVan.N0_LOG_STORE_NUMBER.equals("0"))
			obteVan.N0_LOG_STORE_NUMBER = ws.Store_id + "";
		
		if (xact_type == 12
		        || xact_type == 13)
		{
			obteVan.SZ_MISC_ACCOUNT = "'"
			        + ws.paidInOut.getMiscAccount() + "'";
			obteVan.N0_LONG_REASON_COD = ws.paidInOut.getMiscId() + "";
		}
		
		if ((ws.vex != null) && (ws.vex.getVatExemptRate() != -1))
			obteVan.N0_RED_TAX_CODE = ws.vex.getVatExemptRate() + "";
        
		if (Parms.isPLDRecoveryActive(g_ws) && ws.script.isPldTransaction())
			obteVan.BL_FROM_PLD = "1";
		
		// A supervisor-forced payment is marked once, and the marker is cleared.
		if (Glory.isForcedBySupervisor())
		{
			obteVan.SZ_EMPLOYEE_NO = "SCO_SUP_FORCE";
			obteVan.N0_REASON_CODE = "999";
			Glory.setForcedBySupervisor(false);
		}
		
		if (doNotLog)
		{
			ws.receiptDetails.saveLogHeader(obteVan);
		}
		else
		{
			SendYB.execute(20000, JsonUtil.obj2json(obteVan), ws);
		}
		
	}
	
	/**
	 * Logs a request for an invoice with the tax code for this sale, invoice number 0 and a file
	 * name from the current year.
	 */
	void logInvoice(String cf, Sam_2 ws)
	{
		// Invio del record alla tabella RDB_LOG_INVOICE
		Rdb_log_invoice i = new Rdb_log_invoice();
		Date d = new Date();
		
		i.n0_company_id = ws.Company_id;
		i.n0_logo_id = ws.Logo_id;
		i.n0_store_id = ws.Store_id;
		i.dt_time_stamp = "'" + szStartOfTransaction + ".0'";
		i.n0_operator_no = ws.operator_id;
		i.n0_terminal_no = ws.device_id.deviceid;
		i.n0_xact_no = getTransactionNumber();
		i.n0_invoice = 0;
		i.n0_year = Integer.parseInt(new SimpleDateFormat("yyyy").format(d));
		i.bl_toprint = false;
		i.sz_filename = "'fatt00-" + i.n0_year + ".pdf'";
		i.sz_cf = "'" + cf + "'";
		i.sz_piva = null;
		i.sz_cust_id = null;
		i.bl_scontrino_parlante = true;
		SendYB.execute(20000, JsonUtil.obj2json(i), ws);
		
	}
	
	/**
	 * Uses the previous transaction number (current - 1) for the email.
	 */
	void logEmail(String email, Sam_2 ws)
	{
		Rdb_log_email rdbLogemail = new Rdb_log_email();
		date = new Date();
		SamMain.logger.info("Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);
		rdbLogemail.n0_company_id = (ws.Company_id);
		rdbLogemail.n0_logo_id = (ws.Logo_id);
		rdbLogemail.n0_store_id = (ws.Store_id);
		rdbLogemail.dt_time_stamp = ("'" + tmp + ".0'");
		rdbLogemail.n0_operator_no = (ws.operator_id);
		rdbLogemail.n0_terminal_no = (ws.device_id.deviceid);
		rdbLogemail.n0_xact_no = (getTransactionNumber() - 1);
		rdbLogemail.sz_email_to_send = ("'" + email + "'");
		rdbLogemail.bl_send = (false);
		rdbLogemail.dt_time_sent = ("'" + tmp + ".0'");
		
		SendYB.execute(20000, JsonUtil.obj2json(rdbLogemail), ws);
	}
	
	void logEmail(String email, int transnumber, Sam_2 ws)
	{
		Rdb_log_email rdbLogemail = new Rdb_log_email();
		date = new Date();
		SamMain.logger.info("Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);
		rdbLogemail.n0_company_id = (ws.Company_id);
		rdbLogemail.n0_logo_id = (ws.Logo_id);
		rdbLogemail.n0_store_id = (ws.Store_id);
		rdbLogemail.dt_time_stamp = ("'" + tmp + ".0'");
		rdbLogemail.n0_operator_no = (ws.operator_id);
		rdbLogemail.n0_terminal_no = (ws.device_id.deviceid);
		rdbLogemail.n0_xact_no = transnumber;
		rdbLogemail.sz_email_to_send = ("'" + email + "'");
		rdbLogemail.bl_send = (false);
		rdbLogemail.dt_time_sent = ("'" + tmp + ".0'");
		
		SendYB.execute(20000, JsonUtil.obj2json(rdbLogemail), ws);
	}
	
	/**
	 * Writes the end record at the given sequence, with a time not before the start. A missing
	 * device id is filled from the loaded options. For deposit type 32 with a positive net, not
	 * voided, it finalizes the deposit on the current account and logs PLUS credit_balance.
	 */
	void logEot(int sequence, Sam_2 ws)
	{
		// the EOT time stamp is never earlier than the start of the transaction
		date = new Date();
		if (dtStartOfTransaction != null && date.before(dtStartOfTransaction))
		{
			SamMain.logger.warning("EOT Date " + simpleDateformat.format(date) + " is before start of transaction " + szStartOfTransaction
			        + " assume same time stamp + 1 sec");
			date = new Date(dtStartOfTransaction.getTime() + 1000L);
		}
		String _dtTimeStamp = simpleDateformat.format(date);
		
		SamMain.logger.info("EOT Date is " + _dtTimeStamp);
		Rdb_log_eot _obteVanEOT = new Rdb_log_eot();
		_obteVanEOT.DT_TIME_STAMP = "'" + _dtTimeStamp + ".0'";
		_obteVanEOT.N0_OPERATOR_NO = Integer.toString(ws.operator_id);
		String deviceIdString = "";
		// se il device_id non e' ancora impostato si usa quello delle opzioni caricate
		if (ws.device_id == null && ws.load_device_options != null && ws.load_device_options.deviceId != null)
		{
			ws.device_id = new DeviceId();
			deviceIdString = ws.load_device_options.deviceId;
		}
		else deviceIdString = Integer.toString(ws.device_id.deviceid);
        _obteVanEOT.N0_TERMINAL_NO = deviceIdString;
        
		_obteVanEOT.N0_XACT_NO = Integer.toString(getTransactionNumber());
		_obteVanEOT.N0_UNIQUE_STR_NO = Integer.toString(ws.Store_id);
		_obteVanEOT.N0_LKUP_DATA_SET = Integer.toString(ws.operatorLogIn
		        .getLogo());

		_obteVanEOT.N0_SEQUENCE_NO = Integer.toString(sequence);
		SendYB.execute(20000, JsonUtil.obj2json(_obteVanEOT), ws);

		// update Customer Account if available and commit User Account
		// transaction
        if (32 == xact_type && !xactVoided)
		{
			CustAccount _ca = ws.getCurrentCustAccount();
			int _total = getNetTotal();
			if (_ca != null && _total > 0)
			{
				// make UA transaction and update total balance
				sequence++;
				_ca.finalizeDeposit(_obteVanEOT.N0_UNIQUE_STR_NO, _obteVanEOT.N0_TERMINAL_NO,
				                    _obteVanEOT.N0_OPERATOR_NO, _obteVanEOT.N0_XACT_NO, _dtTimeStamp, _total);
				// update counters as total of credit balance
				logCustAccount(null, "PLUS", "COUNTERS", "credit_balance", _total, "", sequence, _ca.accountNo, ws);
				sequence++;
			}
		}
		
	}
	
	/**
	 * Logs the resumed sale's original details, from t_resumed or else from c_resumed.
	 */
	void logResumed(Sam_2 ws)
	{
		Rdb_log_resumed rdb_log_resumed = new Rdb_log_resumed();
		date = new Date();
		String tmp = simpleDateformat.format(date);
		rdb_log_resumed.DT_TIME_STAMP = "'" + tmp + ".0'";
		rdb_log_resumed.N0_OPERATOR_NO = ws.operator_id + "";
		rdb_log_resumed.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		rdb_log_resumed.N0_XACT_NO = getTransactionNumber() + "";
		rdb_log_resumed.N0_UNIQUE_STR_NO = ws.Store_id + "";
		if (t_resumed != null)
		{
			rdb_log_resumed.N2_AMOUNT_PRICE = t_resumed.total;
			rdb_log_resumed.ORI_DT_TIME_STAMP = "'"
			        + t_resumed.timestamp + ".0'";
			rdb_log_resumed.ORI_N0_OPERATOR_NO = t_resumed.operator + "";
			rdb_log_resumed.ORI_N0_TERMINAL_NO = t_resumed.deviceid;
			rdb_log_resumed.ORI_N0_XACT_NO = t_resumed.xactnumber;
			rdb_log_resumed.ORI_N0_UNIQUE_STR_NO = t_resumed.store;
		}
		else
			if (c_resumed != null)
			{
				rdb_log_resumed.N2_AMOUNT_PRICE = c_resumed.total;
				rdb_log_resumed.ORI_DT_TIME_STAMP = "'"
				        + c_resumed.timestamp + ".0'";
				rdb_log_resumed.ORI_N0_OPERATOR_NO = c_resumed.operator + "";
				rdb_log_resumed.ORI_N0_TERMINAL_NO = c_resumed.pos;
				rdb_log_resumed.ORI_N0_XACT_NO = c_resumed.xactnumber;
				rdb_log_resumed.ORI_N0_UNIQUE_STR_NO = c_resumed.store;
			}
		SendYB.execute(20000, JsonUtil.obj2json(rdb_log_resumed), ws);
		
	}
	
	/**
	 * Writes one VAT record per rate, each at the next sequence, with the sold amount and the VAT
	 * inside it worked out as in getVatTotalAmount. It returns the next free number. Deposits
	 * (type 32) log nothing.
	 */
	int logVat(int sequence, Sam_2 ws)
	{
        if (32 == xact_type)
		{
           BaseElvis.logger.warning("Skip logging VAT for CA_DEPOSIT!");
           return sequence;
        }
		int mySeq = sequence;
		Rdb_log_vat obteVanVat = new Rdb_log_vat();
		Set<String> s = vatTable.keySet();
		SamMain.logger.info("Start logging RDB_LOG_VAT");
		String szVatRate;
		int vatRate;
		VatTable v;
        for (Iterator<String> vIterator = s.iterator(); vIterator.hasNext();)
		{
			szVatRate = vIterator.next();
			vatRate = Integer.parseInt(szVatRate);
			v = vatTable.get(szVatRate);
			SamMain.logger.info("Found VAT " + szVatRate);
			obteVanVat.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
			obteVanVat.N0_OPERATOR_NO = ws.operator_id + "";
			obteVanVat.N0_TERMINAL_NO = ws.device_id.deviceid + "";
			obteVanVat.N0_XACT_NO = getTransactionNumber() + "";
			obteVanVat.N0_SEQUENCE_NO = mySeq++ + "";
			obteVanVat.N0_UNIQUE_STR_NO = ws.Store_id + "";
			obteVanVat.DT_PERIOD_NO = null;
			obteVanVat.N0_COMPANY_LOGO_ID = ws.operatorLogIn.getLogo() + "";
			obteVanVat.N0_TAX_CODE = v.taxCode + "";
			obteVanVat.N2_SOLD_AMOUNT = v.amount + "";
			SamMain.logger.info("Amount sold for VAT " + szVatRate + " is:" + v.amount);
			double famt = v.amount;
			double fvatRate = vatRate;
			// VAT included in the amount; the rate is expressed in hundredths of percent
			long vatAmt = Math.round(famt * fvatRate / (100.0d + fvatRate / 100.0d) / 100.0d);
			SamMain.logger.info("Calculated vat amount for VAT " + szVatRate + " is: " + vatAmt);
			obteVanVat.N2_VAT_AMOUNT = vatAmt + "";
			obteVanVat.N3_VAT_PERCENTAGE = szVatRate;
			SendYB.execute(20000, JsonUtil.obj2json(obteVanVat), ws);
		}
		return mySeq;
	}

	/**
	 * Logs a voucher state at sequence+1, with validity dates, the first customer's code and email
	 * when present, and marks the header as a voucher sale. Training mode logs nothing and returns
	 * the sequence as it was.
	 */
	public int logVouchers(int sequence, String status, String sz_voucher_id, int voucherValue, String dt_start, String dt_end, int vLayout, Sam_2 ws) {
		int mySequence = sequence;
		if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
			SamMain.logger.warning("Voucher not logged in training mode");
			return mySequence;
		}

		SamMain.logger.info("LOG voucher(s):" + status);
		Rdb_log_voucher v = new Rdb_log_voucher();
		v.dt_time_stamp = "'" + ws.T_Manager.getStartOfTransaction() + ".0'";
		v.n0_operator_no = String.valueOf(ws.operator_id);
		v.n0_terminal_no = String.valueOf(ws.device_id.deviceid);
		v.n0_xact_no = String.valueOf(ws.T_Manager.getTransactionNumber());
		v.n0_sequence_no = String.valueOf(++mySequence);
		v.n0_unique_str_no = String.valueOf(ws.Store_id);
		v.dt_period_no = null;
		v.n0_lkup_data_set = String.valueOf(ws.operatorLogIn.getLogo());
		v.sz_voucher_id = quoteLiteral(sz_voucher_id);
		if (dt_start != null) {
			v.dt_valid_from = quoteLiteral(dt_start);
		} else {
			v.dt_valid_from = null;
		}

		if (dt_end != null) {
			v.dt_valid_to = quoteLiteral(dt_end);
		} else {
			v.dt_valid_to = null;
		}

		if (customerArray.size() > 0) {
			Customer c = customerArray.get(0);
			v.sz_customer_no = quoteLiteral(c.loyalty[0].sz_code);
			// An empty email contact is replaced by a fixed no-reply text, which is not quoted
			// like the other fields.
			int contactId = BaseElvis.getEmailId(c.contacts);
			if (contactId != -1) {
				if (c.contacts[contactId].sz_contact.length() == 0) {
					v.sz_email = new String("noreply@shop.example");
				} else {
					v.sz_email = quoteLiteral(c.contacts[contactId].sz_contact);
				}
			}
		} else {
			v.sz_customer_no = null;
		}

		v.sz_status = quoteLiteral(status);
		v.n2_voucher_amount = String.valueOf(voucherValue);
		v.n0_voucher_layout_id = String.valueOf(vLayout);
		SendYB.execute(20000, json.JsonUtil.obj2json(v), ws);
		bl_voucher = true;
		return mySequence;
	}

	/**
	 * Logs an accountability declaration. It starts a new manager, which resets state and draws a
	 * transaction number, sums the input per tender field, logs each tender (skipping zeros for
	 * type 4, negating types 2, 4 and 14), adds counted cash to the drawer, and optionally prints
	 * the declaration and theoretical amounts. Then it writes end and header records. Type 2
	 * returns -1, others 0.
	 */
	public int log(JsonNode logInfo, Sam_2 ws) {
		Date date = new Date();
		String tmp = simpleDateformat.format(date);
		HashMap<String, Integer> tenderList = new HashMap<String, Integer>();
		int sequence = 1;
		int amount = 0;
		int countedCash = 0;
		int totalAmount = 0;
		String piuckUpDetails = "";
		try {
			ws.T_Manager = new TransactionManager(ws);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
		}
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", logInfo);
		for (JsonNode n : jsonParms) {
			String value = n.getStringValue("value");
			String fieldId = n.getStringValue("dbField");
			Integer fieldAmt = null;

			// Fields holding the text "null" are skipped.
			if (value.equals("null"))
				continue;

			// A hidden denomination makes the value a count: 3 notes of 500 give 1500, and the
			// count is stored for the cash count.
			if (!n.getStringValue("hiddenVal").equalsIgnoreCase("null")) {
				int denom = Integer.parseInt(n.getStringValue("hiddenVal"));
				int intValue = Integer.parseInt(value);
				if (intValue > 0) {
					BaseElvis.logger.info("denom: " + denom);
					BaseElvis.logger.info("value: " + intValue);
					ws.setCashCnt(denom, intValue);
				}
				amount = (denom * Integer.parseInt(value));
			} else {
				amount = Integer.parseInt(value);
			}

			fieldAmt = tenderList.get(fieldId);
			if (fieldAmt == null)
				tenderList.put(fieldId, amount);
			else
				tenderList.put(fieldId, amount + fieldAmt);
		}

		for (Map.Entry<String, Integer> entry : tenderList.entrySet()) {
			String tmp_tender_id = entry.getKey();
			// The tender id is the last "_" part of the field id, so "tnd_cash_3" gives "3".
			String[] tmp1 = tmp_tender_id.split("_");
			String tender_id = tmp1[tmp1.length - 1];
			TenderRecord tenderRec = ws.accountability.getTender(ws, tender_id);
			if (tenderRec == null) {
				MainElvis.logger.severe("ATTENTION! Tender " + tender_id + " not found inside tenders table!");
			}
			amount = entry.getValue();
			
			if (ws.accountability.getXactType() == 4
				&& amount == 0 
				) {
				MainElvis.logger.fine("Skipped logging of Tender " + tender_id + " with amount 0");
				continue;
			}
			
			if (ws.accountability.getXactType() == 2
				|| ws.accountability.getXactType() == 4
				|| ws.accountability.getXactType() == 14
				) {
				amount *= -1;
			}
			totalAmount += amount;

			Rdb_log_tender obteVanTender = new Rdb_log_tender();

			obteVanTender.DT_TIME_STAMP = "'" + tmp + "'";
			obteVanTender.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
			obteVanTender.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
			obteVanTender.N0_XACT_NO = String.valueOf(ws.T_Manager.getTransactionNumber());
			obteVanTender.N0_SEQUENCE_NO = String.valueOf(sequence);
			obteVanTender.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
			obteVanTender.DT_PERIOD_NO = "null";
			obteVanTender.N0_LKUP_DATA_SET = String.valueOf(ws.operatorLogIn.getLogo());
			String idToLog = 
				tenderRec == null 
				? "0" 
				: (tenderRec.n0_tender_id_to_log != 0) 
					? String.valueOf(tenderRec.n0_tender_id_to_log)
					: String.valueOf(tenderRec.n0_id) 
				;
			obteVanTender.N0_TENDER_NO = String.valueOf(idToLog);
			obteVanTender.N2_AMOUNT = String.valueOf(amount);
			obteVanTender.SZ_DESCRIPTION = quoteLiteral(tenderRec == null ? "" : tenderRec.sz_default_descr);
			obteVanTender.SZ_TENDER_TYPE = quoteLiteral(tenderRec == null ? "" : tenderRec.tender_type);

			// Cash tender amounts, with their sign, are added to the drawer total below.
			if (tenderRec != null && tenderRec.tender_type.equalsIgnoreCase("CASH")) {
				countedCash += amount;
			}
			SendYB.execute(20000, json.JsonUtil.obj2json(obteVanTender), ws);
			sequence++;
		}

		int tmpcash = ws.getCashInTheDrawer();
		SamMain.logger.info("CASH IN THE DRAWER: " + tmpcash + " Counted Cash: " + countedCash + " Actually: " + (tmpcash + countedCash));
		tmpcash += countedCash;
		ws.setCashInTheDrawer(tmpcash);

		if (ws.deviceOptions.bl_print_accountability_rcpt &&
			 (ws.accountability.getXactType() == 4 
			  || ws.accountability.getXactType() == 2 
			  || ws.accountability.getXactType() == 1
			  || ws.accountability.getXactType() == 3
			  || ws.accountability.getXactType() == 14
			  || ws.accountability.getXactType() == 10
			    )) 
		{
			// print the accountability declaration
			new PrintDeclaration(ws, tenderList, ws.operator_id+" "+ws.operatorLogIn.theUser.fname+" "+ws.operatorLogIn.theUser.name,
					localizeDate(tmp,true,ws), ws.store.n0logstorenumber+" "+ws.store.szdescription, ws.accountability.getXactType());
			ws.T_Manager.logReceipt(false, ws);
			piuckUpDetails += "<br>";
			for (int i = 0; i < ws.T_Manager.logreceipt.size(); i++) {
				piuckUpDetails += ws.T_Manager.logreceipt.get(i) + "<br>";
			}
			MainElvis.logger.info("piuckUpDetails " + piuckUpDetails);
		}
		
		// Type 2 with the option set also logs the theoretical amount of each non-cash tender,
		// negated.
		if (	ws.deviceOptions.bl_log_theoretic_amounts
			&&	ws.accountability.getXactType() == 2
		) {
			String period = Accountability.getStoreOpenPeriodNumber(ws.Store_id, ws);
			TheoreticAmounts[] ta = ws.accountability.getTheoretical(period, ws);
			if (ta != null) {
				for (int i = 0; i < ta.length; i++) {
					if ("CASH".equalsIgnoreCase(ta[i].sz_tender_type)) {
						continue;
					}
					Rdb_log_tender obteVanTender = new Rdb_log_tender();

					obteVanTender.DT_TIME_STAMP = "'" + tmp + "'";
					obteVanTender.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
					obteVanTender.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
					obteVanTender.N0_XACT_NO = String.valueOf(ws.T_Manager.getTransactionNumber());
					obteVanTender.N0_SEQUENCE_NO = String.valueOf(sequence);
					obteVanTender.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
					obteVanTender.DT_PERIOD_NO = "null";
					obteVanTender.N0_LKUP_DATA_SET = String.valueOf(ws.operatorLogIn.getLogo());
					obteVanTender.N0_TENDER_NO = String.valueOf(ta[i].n0_tender_no);
					obteVanTender.N2_AMOUNT = String.valueOf(ta[i].n0_teorico *-1);
					obteVanTender.SZ_DESCRIPTION = quoteLiteral(ta[i].sz_description);
					obteVanTender.SZ_TENDER_TYPE = quoteLiteral(ta[i].sz_tender_type);

					SendYB.execute(20000, json.JsonUtil.obj2json(obteVanTender), ws);
					sequence++;
				}
			}
		}
		
		logEot(sequence, ws);

		Rdb_log obteVan = new Rdb_log();
		obteVan.DT_TIME_STAMP_ST = "'" + tmp + "'";
		obteVan.DT_TIME_STAMP_END = "'" + tmp + "'";
		obteVan.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		obteVan.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		obteVan.N0_XACT_NO = String.valueOf(ws.T_Manager.getTransactionNumber());
		obteVan.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
		obteVan.N0_TRANS_TYPE = String.valueOf(ws.accountability.getXactType());
		if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
			obteVan.BL_TRAINING = "1";
		}
		obteVan.N0_LKUP_DATA_SET = String.valueOf(ws.operatorLogIn.getLogo());
		obteVan.N0_LOGON_OPER_NO = String.valueOf(ws.operator_id);
		obteVan.N2_AMOUNT_PRICE = String.valueOf(totalAmount);
		obteVan.N0_TOT_SOLD_ITEM = "0";
		obteVan.BL_SUSPENDED = "0";

		MainElvis.logger.finest(">>>>>>>>>>> Log Header for accountability");
		SendYB.execute(20000, json.JsonUtil.obj2json(obteVan), ws);

		ws.T_Manager.logreceipt.clear();

		if (ws.accountability.getXactType() == 2) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Overload for String arguments; same quoting as the Object version.
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Logs each pending authorization at the next sequence and returns the next free number.
	 */
	private int logAuthorizations(List<Rdb_log_authorization> array, int sequence, Sam_2 ws) {
		for (Rdb_log_authorization row : array) {
			row.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
			row.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
			row.N0_XACT_NO = String.valueOf(getTransactionNumber());
			row.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
			row.DT_PERIOD_NO = null;
			row.N0_SEQUENCE_NO = String.valueOf(sequence);
			SendYB.execute(20000, json.JsonUtil.obj2json(row), ws);
			sequence++;
		}
		return sequence;
	}

	/**
	 * Sign-on and sign-off are an end record at sequence 1 and a header of type 7 or 8.
	 */
	public void logSignOn(Sam_2 ws) {
		logEot(1, ws);
		logHeader(7, false, null, false, ws);
	}

	public void logSignOff(Sam_2 ws) {
		logEot(1, ws);
		logHeader(8, false, null, false, ws);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// resend the original items to the transaction
	// /////////////////////////////////////////////////////////////////////////////
	public void reSendTransactionWithItemPaid(Sam_2 ws) throws RemoteException {
		// Sells each set-aside line again unless it is voided or flagged 0x80 (paid). Kitchen 100
		// lines become type 6, kitchen and variant text are copied, and quantities other than 1
		// are set. Every line is unchecked and variants are shown. The list is cleared at the end.
		int itemInd = 0;

		// RESTITUISCO GLI ARTICOLI AL TRANSAZIONE
		for (Plu p : originalPluA) {
			if (p.voided) {
				continue;
			}
			if ((p.itemType & 0x80) != 128) {
				itemInd = ws.sellItem.execute(p.code, 1, false, false, false, false, ws);

				if (p.n0Kitchen == 100) {
					ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].itemType = 6;
				}

				ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].n0Kitchen = p.n0Kitchen;
				ws.T_Manager.pluArray[ws.T_Manager.getItemLines() - 1].szVariantText = p.szVariantText;

				if (p.qty != 1) {
					updateItemQty(itemInd, p.qty, ws);
				}
			}
			p.blChecked = false;

			if (itemInd > 0) {
				String szVariant = ws.rgh.checkIfVariantExists(itemInd);
				if (!szVariant.equalsIgnoreCase(" ")) {
					JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
							new ParmVal("Id", itemInd), 
							new ParmVal("Applied", true));
					ws.jsonFactory.sendJson("GUI", "CMD_VARIANT_APPLIED", parm, null, null, 0, ws);
				}
			}

		}
		originalPluA.clear();

	}

	/**
	 * Sales print cash, electronic, not paid, change and paid totals. Refunds print only change
	 * and paid.
	 */
	void printTenderWithRtFormat(Receipt receipt, RTFiscalDocument srtFiscalDocument, long vatAmt, Sam_2 ws) {
		if (ws.T_Manager.getNetTotal() > 0)

		{
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalCashAmount(), "Pagamento contante ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalEPayAmount(), "Pagamento Elettronico ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalNoPayAmount(), "Non riscosso ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getChangeAmount(), "Resto ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalPaidAmount(), "Importo Pagato ", vatAmt, ws);

		} else {
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getChangeAmount(), "Resto ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalPaidAmount(), "Importo Pagato ", vatAmt, ws);

		}
	}

	public void debuggerTenderArray() {

		if (tenderArray == null || tenderCount == 0)
			return;
		for (int i = 0; i < tenderCount; i++)
			MainElvis.logger.info("Tender ind[" + i + "] ID[" + tenderArray[i].n0_id + "] Descr[" + tenderArray[i].sz_default_descr + "] Amount["
					+ tenderArray[i].amount + "]");
		return;
	}

	/**
	 * Loads the rounding tender definition and adds it with the current roundTotal. A null parse
	 * raises error 0009, and a failed query raises error 0014.
	 */
	private void insertRoundPayment() {
		String sql = TenderRecord.queryTenderRounding;
		sql = sql.replaceFirst(":<logo>", String.valueOf(g_ws.operatorLogIn.getLogo()));
		sql = sql.replaceFirst(":<company>", String.valueOf(g_ws.operatorLogIn.getCompany()));
		sql = sql.replaceFirst(":<store>", String.valueOf(g_ws.operatorLogIn.getStore()));
		String q_result = SendYB.execute(1003, sql, g_ws);
		if (BaseElvis.isQueryResultOk(q_result) && q_result.length() >= 10) {
			MainElvis.logger.info("RESULT : " + q_result);
			TenderRecord[] tndRec = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
			if (tndRec == null) {
				g_ws.errorManager.exec("SAM", "0009", g_ws);
				return;
			}
			tndRec[0].amount = roundTotal;
			addTender(tndRec[0]);
		} else {
			g_ws.errorManager.exec("SAM", "0014", g_ws);
		}
	}



	/**
	 * True when any active line has itemType 12.
	 */
	public boolean triggerVoucherPresent() {
		for (int e = 0; e < itemLines; e++) {
			if (pluArray[e].voided == false) {
				if (pluArray[e].itemType == 12) {
					BaseElvis.logger.fine("TRIGGER Voucher present!!!");
					return true;
				}
			}
		}
		BaseElvis.logger.fine("NO TRIGGER Voucher present");
		return false;
	}

	public boolean refundVoucherPresent() {
		for (int e = 0; e < itemLines; e++) {
			if (pluArray[e].voided == false) {
				if (pluArray[e].itemType == 4) {
					BaseElvis.logger.fine("REFUND Voucher present!!!");
					return true;
				}
			}
		}
		BaseElvis.logger.fine("NO REFUND Voucher present");
		return false;
	}

    /**
     * Reprints the last card billing. It takes the printer lock, opens the EFT module and a
     * dialog, waits for the lock again, asks for a reprint, then waits until billing arrives, the
     * user cancels ("-1") or an error occurs. It prints the billing if one came, closes the
     * module, and says when there was nothing to print.
     */
    public void reprintBilling() {
        boolean exit = false;
        boolean billingPrinted = false;

        if (!Lock.GetLock(g_ws))
            return;

        billing = new EftBilling();
        g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Init", 0, g_ws);

        JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(
                new ParmVal("Title", g_ws.lh.getMsg(51733, 0)),
                new ParmVal("Info1", ""),
                new ParmVal("Info2", g_ws.lh.getMsg(51701, 0)),
                new ParmVal("Info3", ""),
                new ParmVal("CancelButton", g_ws.lh.getMsg(49, 0)),
                new ParmVal("CancelCallback", "EFT_ABORT")
                );

        g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm,
                "Dialog", "InfoDialogOpen", 0, g_ws);

        boolean locked = false;
        // Waits until the lock is taken, letting generic input through between tries.
        do {
            locked = Lock.GetLock(g_ws, 1800);
            if (!locked) {
                g_ws.waitSync.execute("GENERIC_INPUT", false);
            }
        } while (!locked);

        parm = g_ws.jsonFactory.BuildParms(new ParmVal("AskBilling", true));

        g_ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "ReprintBilling", 0, g_ws);

        BaseElvis.logger.info("Waiting for Billing...");

        EftResp.billingDone = false;
        EftResp.gotResp = false;
        EftResp.setBillingReprint(true);

        while (!EftResp.billingDone && !g_ws.isStopped()) {
            JhimError.lastError = false;
            String ret = g_ws.waitSync.execute("JHIM", true);
            if ("-1".equals(ret)) {
                exit = true;
                BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
                g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, g_ws);
                g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);
                break;
            }

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }

            if (JhimError.lastError) {
                BaseElvis.logger.info("REPRINT BILLING Jhim Error occurred!");
                exit = true;
                break;
            }
        }

        BaseElvis.logger.info("Billing received = " + EftResp.billingDone);

        if ((billing != null) && !exit) {
            receipt.Start2ST(g_ws);
            MainElvis.logger.info("re-Printing Billing... ");
            if (billing.print(receipt, g_ws)) {
                receipt.printReceipt(false, true, false, g_ws);
                receipt.Back2ST(g_ws);
                billingPrinted = true;
            }
        }
        
        g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);

        do {
            locked = Lock.GetLock(g_ws, 1800);
            if (!locked) {
                g_ws.waitSync.execute("GENERIC_INPUT", false);
            }
        } while (!locked);

        g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, g_ws);

        // Ends with billing set to null so the next sale does not print this one.
        billing = new EftBilling();
        billing = null;

        Lock.release(this.getClass().getCanonicalName(), g_ws);
        EftResp.setBillingReprint(false);

        if (!billingPrinted) {
            parm = g_ws.jsonFactory.BuildParms(
                    new ParmVal("Title", g_ws.lh.getMsg(51733, 0)),
                    new ParmVal("Info1", ""),
                    new ParmVal("Info2", "Nessun dato da stampare"),
                    new ParmVal("Info3", ""),
                    new ParmVal("CancelButton", g_ws.lh.getMsg(30, 0)),
                    new ParmVal("CancelCallback", "EFT_ABORT")
            );

            g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm,
                    "Dialog", "InfoDialogOpen", 0, g_ws);

            g_ws.waitSyncCallBack.execute("GENERIC_INPUT", false);

            g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm,
                    "Dialog", "InfoDialogClose", 0, g_ws);
        }

    }

    /**
     * Starts the pinpad with fixed connection values, then waits like reprintBilling. It prints
     * any billing that came back, closes the module and releases the lock under its own name.
     */
    public void pinPadInit() {

        boolean exit = false;

        if (!Lock.GetLock(g_ws)) {
            SamMain.logger.warning("JHIM NOT LOCKED! Pinpad init not performed!");
            return;
        }

        JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(
                new ParmVal("Address", "192.168.0.120"),
                new ParmVal("Port", 1000),
                new ParmVal("Termid", 12345678),                
                new ParmVal("Regid", 1)
        );

        g_ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Init", 0, g_ws);

        new JsonMessage("JHIM", null, null, null, "Eft", "PPinit", 0, "", g_ws);

        parm = g_ws.jsonFactory.BuildParms(
                new ParmVal("Title", g_ws.lh.getMsg(51538, 0)),
                new ParmVal("Info1", ""),
                new ParmVal("Info2", ""),
                new ParmVal("Info3", g_ws.lh.getMsg(48, 0)),
                new ParmVal("Button", g_ws.lh.getMsg(49, 0)),
                new ParmVal("Callback", "EFT_ABORT")
        );

        g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm,
                "Dialog", "InfoDialogOpen", 0, g_ws);

        JhimError.lastError = false;
        EftResp.gotResp = false;
        EftResp.billingDone = false;

        while (!EftResp.billingDone && !g_ws.isStopped()) {

            JhimError.lastError = false;
            String ret = g_ws.waitSync.execute("JHIM", true);

            if ("-1".equals(ret)) {
                exit = true;
                BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
                g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, g_ws);
                g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);
                break;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            if (JhimError.lastError) {
                BaseElvis.logger.warning("PINPAD INIT Jhim Error occurred!");
                exit = true;
                break;
            }
        }

        BaseElvis.logger.info("PINPAD INIT Billing received = " + EftResp.billingDone);

        if ((billing != null) && !exit) {
            receipt.Start2ST(g_ws);
            MainElvis.logger.info("Printing PINPAD INIT Billing... ");
            billing.print(receipt, g_ws);
            receipt.printReceipt(false, true, false, g_ws);
            receipt.Back2ST(g_ws);
        }

        new JsonMessage("JHIM", null, null, null, "Eft", "Close", 0, "", g_ws);

        Lock.release(this.getClass().getCanonicalName() + "$" + "CMD_PPINIT" + "$", g_ws);

        billing = new EftBilling();
        billing = null;
        g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, g_ws);

    }

    /**
     * Returns the refund-voucher barcode definition for this device. A missing definition,
     * reference item or default department gives null, the last two with a warning dialog.
     */
    public BarcodeTable getBarcodeDefRefVoucher() {

        String q_result = null;
        String szQuery = BarcodeTable.query_where_ref_voucher;

        szQuery = szQuery.replace(":<n0_device_id>", "" + g_ws.device_id.deviceid);
        q_result = SendYB.execute(1003, szQuery, g_ws);
        if (!BaseElvis.isQueryResultOk(q_result)) {
            SamMain.logger.warning("REFUND VOUCHER Not defined into elvis_barcode!");
            return null;
        }

        BarcodeTable[] bt = BaseElvis.gson.fromJson(q_result, BarcodeTable[].class);

        if (bt != null) {
            if (bt[0].sz_default_itemref == null || bt[0].n0_default_dept == 0) {
                g_ws.dialogMsg("WARNING", g_ws.lh.getMsg(51461, 0), "notfound.png");
                SamMain.logger.warning("REFUND VOUCHER: Reference Item or default Dept not defined!");
                return null;
            }
            return bt[0];
        } else {
            return null;
        }

    }

    /**
     * Returns the definition whose reference item equals bolloneCode. Entries lacking a reference
     * item or department show a warning that waits for input.
     */
    public BarcodeTable getBarcodeDefBolloneCartolina(String search, String bolloneCode) {

        String szQuery = BarcodeTable.query_where_bollone_cartolina;
        String q_result = null;

        szQuery = szQuery.replace(":<n0_device_id>", "" + g_ws.device_id.deviceid);
        // Quotes in search are doubled before it goes into the query.
        szQuery = szQuery.replace(":<search>", search.replace("'", "''"));

        q_result = SendYB.execute(1003, szQuery, g_ws);
        if (!BaseElvis.isQueryResultOk(q_result)) {
            SamMain.logger.warning("BOLLONE Not defined into elvis_barcode!");
            return null;
        }

        BarcodeTable[] bt = BaseElvis.gson.fromJson(q_result, BarcodeTable[].class);
        SamMain.logger.fine("BOLLONE/CARTOLINA found: " + q_result);

        // only the definition whose reference item matches the given code is returned
        if (bt != null) {
            for (int e = 0; e < bt.length; e++) {
                if (bolloneCode.equals(bt[e].sz_default_itemref)) {
                    return bt[e];
                } else {
                    if (bt[e].sz_default_itemref == null || bt[e].n0_default_dept == 0) {
                        g_ws.dialogMsg("WARNING", g_ws.lh.getMsg(51461, 0), "notfound.png");
                        g_ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                        g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, g_ws);
                        SamMain.logger.warning("BOLLONE / CARTOLINA VOUCHER: Reference Item or default Dept not defined!");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Type of the first line with this code, compared without regard to case, voided lines
     * included; 0 when none.
     */
    public int getItemTypeFromItemCode(String code) {
        int itemType = 0;

        for (int i = 0; i < itemLines; i++) {
            if (pluArray[i].code.equalsIgnoreCase(code)) {
                itemType = pluArray[i].itemType;
                break;
            }
        }
        return itemType;
    }

    /**
     * Only operator language 39 gets an Italian medium date, or date and time when printTime is
     * set. Other languages, or input that cannot be parsed, get the original text back.
     */
    public String localizeDate(String origDate, boolean printTime, Sam_2 ws) {

        DateFormat formatter;
        Date date1 = null;
        String localizedDate = null;
        int myLang = ws.lh.getOperatorLangCode();

        formatter = null;

        // only Italian operators get a localized date
        if (myLang == 39) {

            try {
                if (printTime) {
                    date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(origDate);   
                } else {
                    date1 = new SimpleDateFormat("yyyy-MM-dd").parse(origDate);
                }
            } catch (ParseException e) {
                SamMain.logger.warning("Please check code! Unparseable date " + origDate);
                return origDate;
            }

            if (printTime) {
                formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ITALY);
            } else {
                formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ITALY);
            }

            localizedDate = formatter.format(date1);

        } 
        else {
            return origDate;
        }

        return localizedDate;
    }

    /**
     * Sends a payment or void to the promotion engine and polls its replies every 10 ms for up to
     * 600 rounds (about 6 s), showing a spinner after 250. Type 26 sales skip this. On timeout it
     * returns 0. For payments it returns how far the balance dropped, which is the promotion
     * value.
     */
    public int waitPIMTenderProcessing(int tndId, String tndGrp, int tndAmt, boolean voidPayment, Sam_2 ws) {

        String szOperation = "PAYMENT";        
        int origBalanceDue = ws.T_Manager.getBalanceDue();
        if (ws.T_Manager.get_xact_type() == 26) {               
            return 0;
        }
        int waitCount = 0;        
                        
        if (voidPayment)
            szOperation = "VOID";
        
        ws.pim.bWaitPimMsg = true;        
        SamMain.logger.info("===>>> Send " + szOperation + " request to PIM. Balance due is " + origBalanceDue);
                
        ws.pim.hp.sendTenderToPim(tndId, tndGrp, tndAmt, voidPayment);
        
        do {
                        
            try 
            {
                Thread.sleep(10);
                ws.pim.processPimMsg();
            } catch (InterruptedException e) {}

            waitCount++;

            if (waitCount == 250) {
                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(51644, 0)),
                        new ParmVal("Info3", ws.lh.getMsg(50086, 0)),
                        new ParmVal("Image", "spinner"),
                        new ParmVal("Button", ""),
                        new ParmVal("Callback", "NONE"));

                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
            }            
        }
        while (ws.pim.bWaitPimMsg && (waitCount < 600));
        
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
        
        if ((waitCount >= 600) && ws.pim.bWaitPimMsg)
        {
            SamMain.logger.severe("!!!!!!NO Answer from PIM for Tender promotions!!!!!!");
            return 0;
        }
        
        /* compute tender promotion value */                            
        if (!voidPayment) {
            int newBalanceDue = ws.T_Manager.getBalanceDue();
            SamMain.logger.info("<<<=== Received answer from PIM. Balance due is " + newBalanceDue + " Original was " + origBalanceDue);
            if (newBalanceDue != origBalanceDue)
                return (origBalanceDue - newBalanceDue);
        }     

        return 0;              
    }
    
    /**
     * Builds denominations from the input. Each non-zero count becomes a EUR entry with face value
     * and pieces, marked "1" at 500 or more and "2" below.
     */
    public DenominationType[] createDenomination(JsonNode logInfo, Sam_2 ws) {

        String p = null;
        String fv = null;
        int denom = 0;

        List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", logInfo);
        String s = "0";
        List<DenominationType> denomList = new ArrayList<>();

        for (int i = 0; i < jsonParms.size(); i++) {

            p = jsonParms.get(i).getStringValue("value");

            if (!"0".equalsIgnoreCase(p)) {

                DenominationType denomination = new DenominationType();
                denomination.localCc = "EUR";
                denom = Integer.parseInt(jsonParms.get(i).getStringValue("hiddenVal"));
                String d;
                if (denom >= 500) {
                    d = "1";
                } else {
                    d = "2";
                }
                denomination.localDevid = d;
                fv = jsonParms.get(i).getStringValue("hiddenVal");
                denomination.localFv = fv;
                denomination.localPiece = p;
                denomination.localStatus = s;
                denomList.add(denomination);

            }
        }

        DenominationType[] denoms = new DenominationType[denomList.size()];

        for (int i = 0; i < denomList.size(); i++) {
            denoms[i] = denomList.get(i);
        }

        return denoms;
    }

    /**
     * Deletes this sale's item rows, matched on transaction number and start time.
     */
    public void deletePartialBillReference() {

        String result;
        String sql = "DELETE FROM public.tmp_itemrows where xactnum = " + getTransactionNumber() + " AND xdate = '" + getStartOfTransaction() + "'";
        SamMain.logger.info("References sql delete : " + sql);
        result = SendYB.execute(1002, sql, g_ws);

        if (!BaseElvis.isQueryResultOk(result)) {
            SamMain.logger.info("References NOT DELETED");
        } else {
            SamMain.logger.info("References DELETED");
        }
    }

    /**
     * Logs an info record with the next info sequence and the current time. The data goes in
     * quoted, but its quotes are not doubled.
     */
    public void logInfo(int data_type, String data, int xactNum, Sam_2 ws) {

        Date d = new Date();
        Rdb_log_info rdbLoginfo = new Rdb_log_info();

        sequenceInfoToLog++;  

        rdbLoginfo.DT_TIME_STAMP = "'" + simpleDateformat.format(d) + ".0" + "'";
        rdbLoginfo.N0_OPERATOR_NO = "" + ws.operator_id;
        rdbLoginfo.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
        rdbLoginfo.N0_XACT_NO = "" + xactNum;
        rdbLoginfo.N0_SEQUENCE_NO = "" + sequenceInfoToLog; // sequence neecessaria per l'unicita log_info
        rdbLoginfo.N0_UNIQUE_STR_NO = "" + ws.Store_id;
        rdbLoginfo.DT_PERIOD_NO = null;
        rdbLoginfo.N0_ITEM_ID = "1"; // itemid non necessario
        rdbLoginfo.N0_INFO_DATA_TYPE = "" + data_type;
        rdbLoginfo.SZ_INFO_DATA = "'" + data + "'";

        SendYB.execute(20000, JsonUtil.obj2json(rdbLoginfo), ws);
    }

    public void setSequenceInfoToLog(int sequence) {
        this.sequenceInfoToLog = sequence;
    }
    
    /**
     * Uses the tender query with device exclusion when that table exists, otherwise the older
     * query.
     */
    private String getTenderQuery() {
        if (BaseElvis.tableExists("system", "exclude_tender_from_device")) {
            return TenderRecord.queryAll;
        }
        else
            return TenderRecord.queryAllLegacy;                            
    }



}
