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

/* CLASS DESCRIPTION : Object manages a selling transaction
 */

public class TransactionManager implements Cloneable,MsgConstants
{
  Date date = new Date();                                       
  /**
   * SimpleDateFormat is not thread-safe. These instances belong to this transaction and must not
   * be shared across threads.
   */
  SimpleDateFormat simpleDateformat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
  SimpleDateFormat simpleHourformat = new SimpleDateFormat ("HH:mm:ss"); 
  

  ArrayList<Customer> customerArray = new ArrayList<Customer>();
  ArrayList<Plu> originalPluA = new ArrayList<Plu>();
  ArrayList<AcceptedMealVouchers> upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
  HashMap<String, String> usedDigitalCoupons = new HashMap<String, String>();
  public HashSetValuedHashMap<Integer, ReturnPoints> elvisReturnPoints = new HashSetValuedHashMap<Integer, ReturnPoints>();

  /**
   * Fixed capacity of Parms.maxItem lines. Slots stay null until an item is stored there, so loops
   * must stop at itemLines.
   */
  public Plu[] pluArray = new Plu[Parms.maxItem];
  public final int MAX_PAYMENTS = 50;
  /**
   * At most MAX_PAYMENTS (50) tenders per transaction. tenderCount is the number of slots in use.
   */
  public TenderRecord[] tenderArray = new TenderRecord[MAX_PAYMENTS];
  
  private TenderRecord[] tenderRecords;

  private HtmlReceipt hRcpt;
  private EcommerceReceipt eRcpt;
  private TransactionList  t_resumed = null;
  private Sam_2 g_ws;
  private TransactionList [] transArray = null;
  private Plu[] resumePluArray = null; 
  private CyviRelResponseSignature srtResponse = null;
  
  private String campaignDescrForBollini = "";
  private String szDailyClosResult = "n/a";
  private String customerDetails = null;
  private String szStartOfTransaction;
  

  public Date dtStartOfTransaction;  
  public boolean useScontrinoChiaroForBottomLine = false;
  public boolean useCustomizedLayoutForBottomLine = false;

  private boolean paymentInProgress = false;
  private boolean transInProgress = false;
  
  private boolean mailReceipt = false;

  private boolean offlineRefundXct = false;
  private boolean xctWithSplitPayment = false;
  private boolean preservePldFile;
  private int refundInvoiceNum =-1;
  private String refundInvoiceDate = "";
  private int transactionNumber = 1234; 
  private int itemCount = 0;
  private int comboItemCount = 0;
  private int refundVoucherCount = 0;
  private boolean refundClosedWithCash = false;
  public int tenderCount = 0;
  private int roundTotal = 0;
  private int xact_type = 0; // used to force print without MSG_RECEIPT_VOID_TOP
  private int acceptedDigitalCoupon = 0;
  private boolean bUserInput = false;
  public Receipt receipt = new Receipt();  
  private boolean hasComment = false;
  private String commentToPrint = "";

  //---------------------------------------------------- Start - Error Display
  static final String STATUS_IDLE = "IDLE";
  static final String STATUS_SELLING = "SELLING";
  static final String STATUS_SUPERVISOR = "SUPERVISOR";
  static final String STATUS_PAYMENT = "PAYMENT";
  static final String STATUS_LOCKED = "LOCKED";
  private String samStatus = STATUS_IDLE;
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
  int sequenceToLog=0;
  int sequenceInfoToLog=0;
  
  Customer customer = new Customer();
  
  // Flag for handling Void transaction requirements
  boolean xactVoided = false;
  
  public ArrayList<NewReceiptLines> logreceipt = new ArrayList<NewReceiptLines>();
  
  //---------------------------------------------------------------------- Start - Discount Operator Manual
  private int manualDiscPerc;
  private int manualDiscAmt;
  private int discReasonCode;
  private String discReasonCodeDescription;
  ReasonCodeRecords [] rCodes;
  private int returnedPoints = 0; 
  //---------------------------------------------------------------------- End - Discount Operator Manual
  public int roundLogged = 0; 
  public int comboSum = 0; // combodeal
  public int usedPointsAsDiscount = 0;
  public int usedPointsForGift = 0;
  public int loadPoints = 0;
  
  public boolean partialBill = false;
  /**
   * Upper limit of non-fiscal lines on a receipt, returned by getMaxNonFiscalLines.
   */
  private final int maxNonFiscalLines = 99 ; //Numero di righe non fiscali
                                       
  private boolean isTotalManualDiscount = false;                  
  
  private int celiacAmount = 0;
  private int maxTicketAmount = 0;
  private int maxPercTicketAmount = 0;
  private int runningTotal = 0;
  private int balanceDue = 0;
  private int itemVoided = 0;
  private int itemLines = 0;
  private int changeAmt = 0;
  private int discTotPerc = 0;
  private int discTotAllw = 0;
  private int discItemSum = 0;
  private int totPoints = 0;
  private int itemPoints = 0;
  private int discRefundItem = 0 ;
  private int originalXact = 0;
  private int originalAmount = -1;
  private int comandaOrigXact = -1;
  private int fiscalCancelResult = -1;
  private int fiscalPrinterTotal = -1;
  private int fiscalReceiptNumber = -1;
  private int nonFiscalReceiptNumber = -1;
  private int fiscalPrinterGrandTotal = -1;
  private int zReadRequired = -1;
  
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
  public EftBilling UPBbilling; // Object for EftInvoice and Upload UPB ONLINE
  public ComandaList c_resumed = null;
  
  // Flag to be used for UPB Online/UPB Bonifico before payment
  public boolean needUPBConfirm = false;
  
  // string for request Invoice before a payment
  public String customerToInvoice = null;
  
  // Partial Payment amount
  public int splitTenderAmount = 0;
  
  public int printDirectVoucher = 0;
  
  private String defaultItemRefCode = null;
  
  // List of Vouchers used in each transaction
  private List<String> voucherList = new ArrayList<String>();

  // Standard Types of Discount:
  private final int TOT_DISC_TYPE=  1;
  private final int ITM_DISC_TYPE = 0;
    
  /* FUNCTION NAME : setRefundClosedWithCash
     DESCRIPTION : set boolean to true when a refund is closed with finalize cash
     ARGUMENTS : refundClosedWithCash (boolean) : true is refund is closed with cash
     RETURNS : none
     COMMENTS : 
  */
  public void setRefundClosedWithCash(boolean refundClosedWithCash){
    
    this.refundClosedWithCash = refundClosedWithCash;
  
  }
  
  /* FUNCTION NAME : setComboItemPrice
  DESCRIPTION : set the combo item price
  ARGUMENTS : comboSum (int), index (int) 1-based item position
  RETURNS : none
  COMMENTS : combodeal
 */

public void setComboItemPrice( int comboSum, int index){
  
  // index is 1-based: index 1 writes pluArray[0]. An index of 0 or above Parms.maxItem throws
  // ArrayIndexOutOfBoundsException, and an empty slot throws NullPointerException.
  pluArray[ index - 1].comboItemPrice = comboSum;
  
}  


/**
 * index is 1-based, as in setComboItemPrice. The department number is stored as its decimal
 * string, so 12 becomes "12".
 */
public void setComboItemDept(int dept , int index ){
  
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
 * Maps terminal state to a SAM status and relay light. LOCKED wins over SUPERVISOR, and both
 * return early, so a locked terminal never shows selling or payment. PAYMENT is applied last and
 * overrides SELLING or IDLE, but the relay keeps the colour chosen for the selling state.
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
  // A sale counts as in progress when at least one item is left after voids and combo lines are
  // subtracted, or when the device type is 20 and the scale state is not "tare".
  Boolean isSelling = false;
  // SELLING
  if (getItemCount() > 0)
    isSelling = true;
  // a weight on a scale device counts as selling
  if (!isSelling)
    if (g_ws.getDeviceType() == 20)
      if (!Scale.state.equals("tare"))
        isSelling = true;
  if (isSelling) {
    // Priority among the selling colours: a "danger" error level, a pending supervisor wait or a
    // scale weight error give DANGER. Otherwise supervisor-required-for-payment gives WARNING, and
    // only the remaining case gives SUCCESS.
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
  // Checked after the relay is set, so a payment in progress changes only the status string and
  // not the relay state.
  if (isPaymentInProgress())
    setSamStatus(STATUS_PAYMENT);
}

public void setSamStatus(String status) {
  // Logs only real transitions. The field is still written on every call, which costs nothing when
  // the value is unchanged.
  if (!samStatus.equals(status)) {
    BaseElvis.logger.finest("NEW SAM STATUS IS " + status);
  }
  samStatus = status;
}

public void setSamError(String err){
  // Index 2 of the current thread's stack is the method that called setSamError (0 is
  // getStackTrace, 1 is this method). This holds only while setSamError is called directly.
  // Wrapping it in a helper would log the helper as the caller.
  StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
  StackTraceElement e = stacktrace[2];
  if (err != null) {
    samError = err;
    samErrorLevel = "danger";
  } else {
    samError = null;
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
  Sam_2.logger.info("## new TransManager hasComment =  " + this.hasComment);
  
  g_ws = ws;
  ws.ecommerceOrder = null;
  // resetAll is called before originalPluA is cleared. After it, g_ws must already be set and
  // ecommerceOrder must already be null.
  resetAll(false,false);
  
  if(originalPluA.size() > 0)    
    originalPluA.clear();

}

/* FUNCTION NAME : TransactionManager
   DESCRIPTION : this constructor is used in Resum Feature
   Param: preservePldFile: used to preserve pld file if we are doing a Resum from PLD
*/
public TransactionManager(boolean preservePldFile, Sam_2 ws ) throws RemoteException
{ 
  Sam_2.logger.info("## new TransManager hasComment =  " + this.hasComment);
  
  g_ws = ws;
  ws.ecommerceOrder = null;
  Sam_2.logger.info("preservePldFile = " + preservePldFile);
  // Same as the main constructor, except that the preservePldFile flag goes on to resetAll, so a
  // resume from the PLD file keeps that file.
  resetAll(false,false, preservePldFile);
  
  if(originalPluA.size() > 0)    
    originalPluA.clear();
  
}

/**
 * This constructor does not call resetAll and does not clear ecommerceOrder. It only shows the
 * salutation message, so the transaction state keeps its field initialisers.
 */
public TransactionManager(Sam_2 ws, boolean sellNotAllowed) throws RemoteException
{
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
  // Shallow copy: arrays, lists and maps such as pluArray, tenderArray and vatTable are shared
  // between the clone and the original.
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

  // Turns an ISO-style timestamp into a space-separated one, so "2020-01-31T10:00:00" becomes
  // "2020-01-31 10:00:00". A null argument throws NullPointerException.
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
  
  // Keeps a copy of the resumed transaction, so later changes to the caller's object do not reach
  // the payment logic here. A null argument throws NullPointerException.
  this.t_resumed = (TransactionList) resumedTrans.clone();
  
}

public void setResumedComanda(ComandaList resumedComanda){
  
  // Keeps a copy of the comanda, as setResumeLog does. A null argument throws
  // NullPointerException.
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
  // Recomputes the SAM status and relay at once, so entering or leaving payment is reflected
  // without waiting for another event.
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

    if(realValue){
      
      return this.celiacAmount;
      
    }
    
    else{
      
      // Unless realValue is true, the celiac amount is capped at the balance due. For example,
      // 1500 with a balance of 900 returns 900, so the tender never exceeds what is owed.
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

  // Capped at the balance due. For example, 2000 with a balance of 1200 returns 1200.
  return (this.maxPercTicketAmount > this.balanceDue)? this.balanceDue : this.maxPercTicketAmount;
  
}


/* FUNCTION NAME : getLastSoldItemIndex
DESCRIPTION : Index of the last item not voided
ARGUMENTS : none
RETURNS : index, -1 if none
COMMENTS : 
*/
public int getLastSoldItemIndex(){

  // Walks backwards from itemLines-1 and skips voided entries. For example, with 3 lines where
  // index 2 is voided, the result is 1. With no lines or all lines voided, the result is -1. Slots
  // below itemLines must not be null.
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
  // Rounding applies only to single-tender payments. With a mixed payment the rounding is reported
  // as 0.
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
  
   // A non-zero percentage cap replaces the fixed cap. An entered amount is used only if it is
   // positive and strictly below both the cap and the balance. Otherwise the smaller of the cap
   // and the balance is used. For example, with a cap of 1000 and a balance of 700: an input of
   // 500 gives 500, an input of 800 gives 700, and an input of 0 gives 700.
   if( this.maxPercTicketAmount != 0 ) {
     
     // The test is strict, so an input exactly equal to the cap or to the balance falls through to
     // the capped value. With the numbers above, that value is still the same amount.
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
  
  // No cap is applied for DEMAT vouchers. A positive input is accepted even when it is above the
  // balance. Zero or a negative input means the full balance.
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
  
  // Net = gross - total discounts - item discounts + refund item discount. For example, 10000 -
  // 500 - 300 + 200 = 9400. roundTotal is logged but not subtracted here.
  return ( (getRunningTotal() - getTotalDiscount() - getDiscItemSum()  + getDiscRefundItem()) );
  
}


public int getGiftItemType()
{
  // Only pluArray[0] is ever examined, because both branches of the loop body return. The method
  // returns 11 if the first slot has item type 11, and 0 otherwise. An empty first slot throws
  // NullPointerException.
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
  // Expects "yyyy-MM-dd'T'..." and returns the date as ddMMyyyy. For example,
  // "2021-03-15T09:30:00" gives "15032021". Input with no 'T' part, or with a date part that does
  // not split into three fields, gives null.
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
  
  // Only the totals discounts. Item discounts are kept separately in discItemSum and are added in
  // by getAllDiscount.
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
  // Counts items still live on the sale: items rung up, minus voided items, minus combo
  // components. For example, 10 - 2 - 3 = 5. detectSamStatus treats any positive value as selling.
  return (this.itemCount - this.itemVoided - this.comboItemCount);
}



}
