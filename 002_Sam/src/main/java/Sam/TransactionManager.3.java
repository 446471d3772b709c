package Sam;
import argo.jdom.JsonObjectNodeBuilder;

import catalina.Catalina;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.AcceptedMealVouchers;
import peldeTra.TenderRecord;

public class TransactionManager implements Cloneable, MsgConstants {

	ArrayList<Customer>customerArray=new ArrayList<Customer>();
	ArrayList<Plu> originalPluA=new ArrayList<Plu>();
	ArrayList<AcceptedMealVouchers> upbMealVouchers=new ArrayList<AcceptedMealVouchers>();
	HashMap<String,String> usedDigitalCoupons = new HashMap<String,String>();
	public Plu[] pluArray=new Plu[Parms.maxItem];
	public TenderRecord[] tenderArray=new TenderRecord[50];
	private Sam_2 g_ws;
	 private boolean transInProgress=false;
	public int tenderCount = 0;
	
	public int roundLogged=0;
	
	private int balanceDue = 0;

	private int itemLines = 0;
	private int changeAmt = 0;

	//Fiscal Printer Data
	private int fiscalPrinterTotal = -1;
	private int fiscalReceiptNumber = -1;
	private int nonFiscalReceiptNumber = -1;
	private int fiscalPrinterGrandTotal = -1;
	private int zReadRequired = -1;
	
	public boolean needUPBConfirm=false;
	
	public boolean thereIsAnItemChecked()
	{
		// Voided lines are skipped by all the scans in this class except splitPaymentInProgress.
		for (int e=0;e<itemLines;e++)
		{
			if (pluArray[e].voided)
				continue;
			if (pluArray[e].blChecked == true)
				return true;
		}
		return false;
	}
	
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
		if (ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!");
			return;
		}
		
		// -1 means "not yet read". The printer's reply is expected to overwrite this field while
		// messageSpooler runs, which ends the wait.
		fiscalPrinterGrandTotal = -1;//Init Fiscal printer grand total to be read
		if (PrinterEvent.prnErr)// If Fiscal is not active exit
			return;
		
		// A lock that is already held is reused rather than acquired again. Note that the release
		// below runs even when the lock was held before this call.
		if (!Lock.isLocked() && !Lock.GetLock(ws))
		{
			return;
		}
		
		
		new JsonMessage("JHIM", " ", null, null, "Printer","ReadFiscalGrandTotal" , 1, null, ws);
	
		// The loop spins for at most 30 seconds, pumping incoming messages, and stops early if the
		// session is stopped. On timeout the field keeps its sentinel value.
		long checkpoint = 30000 + Calendar.getInstance().getTimeInMillis();
		while (fiscalPrinterGrandTotal == -1 && ws.isStopped() == false)
		{	
			ws.messageSpooler.execute();
			if (checkpoint < Calendar.getInstance().getTimeInMillis())
				break;
		}
		
		Lock.release(this.getClass().getCanonicalName(), ws);
	}
	
	/**
	 * Reads the Fiscal Printer Total
	 */
	public void getFiscalTotal(boolean lockJhim, final Sam_2 ws)
	{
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
		if (ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!");
			return;
		}
		
		// A value above 0 means the number is already known. The wait below ends when the value
		// leaves -2.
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
		
		// "nn" is the unread marker for the serial number. Any other value counts as already read
		// and skips the request.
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
		
		// This method uses -2 as its unread marker, while the other reads in this class use -1.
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
	 * Skipped for a missing user, the "zread" user, a NOJHIM configuration, or a printer error. If
	 * the printer reports 1 and the user declines the closure, the session is stopped.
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
	
	private boolean promptUserForZread(){
		if(!g_ws.AreYouSure(g_ws.lh.getMsg(51477, 0),g_ws.lh.getMsg(51478, 0))){
			SamMain.logger.warning("User "+g_ws.userId+" has not performed daily closure!");
			return false;
		}
		performDailyClosure(false,g_ws);
		return true;
	}
	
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
 * Returns 0 when the query result is not OK. A result that fails to parse also leaves the id at 0.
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

	public int partialPayment(){
		
		int toReturn = 0;
		
		// Sums the amounts of non-voided tenders. Change entries are negative, so they reduce the
		// sum.
		for(int i=0; i < tenderCount; i++){
			if(tenderArray[i] != null && !tenderArray[i].bVoided){ 
				toReturn += tenderArray[i].amount;
			} 	
		}
		
		return toReturn;
	}
	
	/**
	 * True when any line is checked but lacks the 0x80 flag, or when any line has the 0x80 flag at
	 * all. Voided lines are not skipped here.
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
	 * Returns true if any item in originalPluA is still unchecked.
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
	 * Marks one tender entry voided, runs its type-specific undo, then rebuilds balanceDue from
	 * the net total and every non-voided tender. Returns false for an index outside
	 * 0..tenderCount-1, an entry already voided, or an electronic UPB voucher that was confirmed
	 * immediately.
	 */
	public boolean voidTenderEntry(int idx){
		int runningTotal = getNetTotal();
		 
		int newBalanceDue = 0;
		
		int e;
		
		if(idx < 0 || idx >= tenderCount || tenderArray[idx].bVoided){
			return false;
		}
		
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
		
		if ("UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tenderArray[idx].tender_type)
				&& upbMealVouchers != null){
			for(AcceptedMealVouchers mv : upbMealVouchers){
				if(mv.tenderInd == idx){
					mv.bToConfirm = false;
					break;
				}
			}
		}
		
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
		
		if ("CASH".equalsIgnoreCase(tenderArray[idx].tender_type))
		{
			// This can void other cash and rounding entries and adjust balanceDue directly. That
			// is fine because balanceDue is fully recomputed below, which skips every entry voided
			// here.
			beSureToVoidAllCashEntries(idx);
		}
		
		//VOID SPECIFIC TENDER
		tenderArray[idx].bVoided = true;
		
		//rebuild balance due and change amount
		newBalanceDue = runningTotal;
		// Rounding and change entries are added back while payments are subtracted. Example: net
		// total 1000, cash 1200 and change -200 give 1000 - 1200 + (-200) = -400. The loop also
		// stops at the first null slot.
		for (e = 0; e < tenderCount && tenderArray[e] != null; e++){
			if(!tenderArray[e].bVoided){
				if(isRoundingTender(tenderArray[e].tender_type) || tenderArray[e].bIsChange){
					newBalanceDue += tenderArray[e].amount;
					
					// A change entry is stored as a negative amount, so subtracting it takes the
					// change back out of changeAmt.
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
	 * Runs only when a non-voided rounding entry exists. In that case all other cash entries and
	 * the rounding entries are voided together, and the rounding total is reset.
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
	
	public void voidDigitalCoupon(int idx){
		// Uses the first customer and its first loyalty code, so a customer must already be
		// attached. The accepted coupon count is reduced only when the uncheck does not return
		// code 1.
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
		// A clone is stored so that later changes to the caller's record do not affect the array.
		// No bounds check is made, so a 51st tender overflows the 50-slot array. If cloning fails,
		// the slot keeps its old value and the lines below may hit null.
		try {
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
		
		// logMode 0 is the normal payment path. Any other logMode adds the amount to balanceDue
		// unconditionally.
		if (logMode == 0){
			SamMain.logger.info("logMode = 0  balanceDue before = " + balanceDue);
			if(!tenderArray[tenderCount].bVoided && isRoundingTender(tenderArray[tenderCount].tender_type))
			{
				balanceDue += tenderArray[tenderCount].amount;
				roundLogged = tenderArray[tenderCount].amount;
			}
			else
			{
				// Once balanceDue is negative (overpaid), its magnitude grows whatever the sign of
				// the entry. Example: balanceDue -200 with an entry of -50 gives -150 and with +50
				// gives -150.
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
			SamMain.logger.info("logMode != 0  balanceDue before = " + balanceDue);
			balanceDue += tenderArray[tenderCount].amount;
			SamMain.logger.info("logMode != 0  balanceDue after = " + balanceDue);
		}
		
		// Any tender other than cash clears the rounding total, since rounding is kept only while
		// everything paid so far is cash.
		if(!"CASH".equalsIgnoreCase(tenderArray[tenderCount].tender_type))
		{
			SamMain.logger.info("setto round a zero BalanceDue: " + balanceDue);
			setRoundTotal(0);
		}
		
		if (tenderArray[tenderCount].currency != null){
			SamMain.logger.info("BUY RATE OF TENDER : " + tenderArray[tenderCount].currency.n0_buy_rate);
		}
		
		SamMain.logger.info("Add tenderArray["+tenderCount+"] tender["+tender.n0_id+"].id_to_log["+tender.n0_tender_id_to_log+"].descr["+tender.sz_default_descr+"].type["+tender.tender_type+"].amount["+tenderArray[tenderCount].amount+"].voided["+tenderArray[tenderCount].bVoided+"] tndCount ["+(tenderCount+1)+"]");
		
		Catalina.orderTender(g_ws, tenderArray[tenderCount]);
		// START_PAYMENT is logged only for the first tender of the transaction. This check must
		// come before tenderCount is incremented.
		if(tenderCount == 0)
		{
			this.logInfo(5, "START_PAYMENT", this.getTransactionNumber(),g_ws);
		}
		tenderCount++;		
	}
	
	/**
	 * Return the number of bolloni sold
	 */
	public int howManyBolloneSold()
	{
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
		// Looks only at the last line and assumes itemLines is at least 1.
		SamMain.logger.info("Exclude bolloni is " +  pluArray[itemLines-1].exclude_bolloni);
		if (this.pluArray[itemLines-1].exclude_bolloni)
			return true;
		return false;
	}
}
