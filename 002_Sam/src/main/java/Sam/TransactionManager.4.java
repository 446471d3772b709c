package Sam;
import argo.jdom.JsonObjectNodeBuilder;

import catalina.Catalina;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.XactNumber;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jwebsocket.ParmVal;

import org.apache.commons.collections4.multimap.HashSetValuedHashMap;

import zalsara.CyviRelResponseSignature;
import peldeTra.ReturnPoints;
import peldeTra.TenderRecord;
import peldeTra.VatTable;


/**
 * Holds the state of one sale on this terminal: item lines, tenders, running totals, discounts,
 * points and customer data. resetAll clears it between transactions.
 */
public class TransactionManager implements Cloneable, MsgConstants {
    ArrayList<Customer> customerArray = new ArrayList<Customer>();
    ArrayList<Plu> originalPluA = new ArrayList<Plu>();

    HashMap<String, String> usedDigitalCoupons = new HashMap<String, String>();

    // Points returned to the Elvis accounts of customers.
    public HashSetValuedHashMap<Integer, ReturnPoints> elvisReturnPoints = new HashSetValuedHashMap<Integer, ReturnPoints>();

    /**
     * Sized by Parms.maxItem and reallocated in resetAll. Item ids used by voidItem are 1-based,
     * so id N is stored at index N-1.
     */
    public Plu pluArray[] = new Plu[Parms.maxItem];

    public TenderRecord[] tenderArray = new TenderRecord[50];

    private TransactionList t_resumed = null;

    private Sam_2 g_ws;

    private TransactionList transArray[] = null;

    private CyviRelResponseSignature srtResponse = null;

    private String campaignDescrForBollini = "";

    private String customerDetails = null;

    private boolean transInProgress = false;

    private boolean offlineRefundXct = false;

    private boolean xctWithSplitPayment = false;

    private boolean preservePldFile;

    private int refundInvoiceNum = -1;
    /**
     * Replaced by the next number from XactNumber on each resetAll, unless excludeXnum is set.
     */
    private int transactionNumber = 1234;
    private int itemCount = 0;
    private int comboItemCount = 0;

    private int refundVoucherCount = 0;

    private boolean refundClosedWithCash = false;

    public int tenderCount = 0;

    private int roundTotal = 0;

    private int xact_type = 0;

    private int acceptedDigitalCoupon = 0;
    int tempBookedPoints = 0;

    int campaignIdToLog = 0;
    int initiativeIdToLog = 0;

    boolean xactVoided = false;
    private int returnedPoints = 0;

    // Arrotondamento Logged
    public int roundLogged = 0;
    // Combo promotion
    public int comboSum = 0;

    public int usedPointsAsDiscount = 0;
    public int usedPointsForGift = 0;
    public int loadPoints = 0;


    private int celiacAmount = 0;
    // Total amount payable with tickets
    private int maxTicketAmount = 0;
    // Percentage of maxTicketAmount payable with tickets
    private int maxPercTicketAmount = 0;
    private int runningTotal = 0;
    private int balanceDue = 0;

    private int itemVoided = 0;
    private int itemLines = 0;

    private int changeAmt = 0;

    // perc discount totale
    private int discTotPerc = 0;

    // Total allowed value of discount for single item allowed, also with mixed quantity
    private int discTotAllw = 0;
    // Total money discount for single item
    private int discItemSum = 0;
    // Total point discount for single item
    private int totPoints = 0;
    // Total point discount for item that will be discounted (NOT POINT AS DISCOUNT, not points for rewards)
    private int itemPoints = 0;
    // Refund of discount not applied on customer receipt, but must be logged on registration file
    private int discRefundItem = 0;

    // Employee Discount
    private int employeeDiscount = 0;

    private int howManyEmployeeDisc = 0;
    // sono in Smarticket
    public boolean bl_pre_pay_card = false;
    // oppure sono in Smart Voucher
    public boolean bl_voucher = false;
    // Sono in Loyalty
    public boolean bl_loyalty = false;
    private boolean invoice = false;
    private boolean automaticPrintInvoice = false;
    // Used to store different vat tables and to calculate the right Vat.
    public HashMap<String, VatTable> vatTable = new HashMap<String, VatTable>();
    public EftBilling billing;
    public EftBilling UPBbilling;
    public boolean needUPBConfirm = false;
     public String customerToInvoice = null;
     public int splitTenderAmount = 0;
     public int printDirectVoucher = 0;

     private String defaultItemRefCode = null;


    /**
     * checks whether an item is already discounted
     */
    public boolean itemAlreadyDiscounted(){
        // The lookup uses itemLines, the count of lines so far, so it targets the most recently
        // added line. Any discount value above zero counts as already discounted.
        int disc = g_ws.pim.hp.getDiscountsForThisEntry(itemLines, 2 ,0,false);
        if(disc>0) return true;
        return false;
    }

    //true if it is not discountable
    public boolean notDiscountableItem() {
        // Reads the last added line. This needs itemLines to be at least 1, or the index becomes
        // -1.
        int b_discountable = pluArray[itemLines-1].discountable ? 1 : 0;
        SamMain.logger.info("Item is discountable " + b_discountable);
        if (b_discountable != 0) return false;
        return true;
    }

    public boolean isSacchettone(){
        // A line whose barcode has no known type is never treated as a sacchettone.
        String bCodeType = g_ws.barManager.getBarcodeType(pluArray[itemLines-1].code);
        if(bCodeType == null) return false;
        if (bCodeType.equalsIgnoreCase("SACCHETTONE")){
            SamMain.logger.info("Is sacchettone!!");
            return true;
        }
        else return false;
    }


    public void cleanCart(boolean bSkipCartClose, boolean bKeepListener, Sam_2 ws)   {
        String sz_logIn = " ";
        String statusMsg = "";
        if (ws.store!=null) {

            String szStore = "";
            // The log store number takes priority. The store id is used only when that number is
            // null or empty.
            if (ws.store.n0logstorenumber != null && !ws.store.n0logstorenumber.equalsIgnoreCase("")) {
                szStore=ws.store.n0logstorenumber;
            }
            else {
                szStore=ws.store.n0storeid;
            }
            String szDevice = "";
            // The device option decides whether the device number or the device id is shown in the
            // login line.
            if (ws.deviceOptions.bl_show_device_number) {
                szDevice="" + ws.device_id.devicenumber;
            }
            else {
                szDevice="" + ws.device_id.deviceid;
            }

                // Device types 22 and 20 show a fixed banner. Every other type shows operator,
                // store, device and transaction number.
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

        // The scale is reset only on device type 20, and only after it has been initialized.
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
        // The flag is held only for the length of the delegated reset and cleared afterwards. A
        // later plain resetAll therefore deletes the PLD file again.
        this.preservePldFile = preservePldFile;
        resetAll(doUnsetPaidItems, excludeXnum);
        this.preservePldFile = false;
    }

    public void resetAll(boolean doUnsetPaidItems, boolean excludeXnum) throws RemoteException {
        SamMain.logger.info("Reset All!!");

        // The cart order is cleaned first, before any local state is reset.
        SamMain.eureCartClient.cleanCurrentOrder();


        g_ws.itemInd=null;
        // Marking is needed only when the caller asks for it and original items exist.
        if (doUnsetPaidItems && originalPluA.size() != 0 ) {


            // flag checked items (kitchen 100 excluded) with 0x80
            Iterator<Plu> tmpItA = originalPluA.iterator();
            Plu tmpPlu = null;
            while (tmpItA.hasNext() ) {
                tmpPlu = tmpItA.next();
                // Sets the 0x80 bit and keeps the other type bits. For example, itemType 5 becomes
                // 0x85 (133). Checked items with kitchen 100 keep their type unchanged.
                if (tmpPlu.blChecked && tmpPlu.n0Kitchen != 100) {tmpPlu.itemType |= 0x80;}
            }

        }

        if(g_ws.deviceOptions!=null)
            g_ws.display2x20.Out(g_ws.deviceOptions.sz_salutation_msg,0,0, g_ws);
        else
            g_ws.display2x20.Out("  *** BENVENUTI ***                    ",0,0, g_ws);
        if (!excludeXnum) {
            XactNumber x;
            if (g_ws.deviceOptions != null) {
                x = new XactNumber(g_ws.deviceOptions.n0_max_xact_num, g_ws.deviceOptions.bl_reset_xact_num_daily);
            } else {
                x = new XactNumber();
            }
            // Polls every 10 ms until XactNumber.bInside is false before taking a number. An
            // interrupt is ignored and the wait goes on.
            while (XactNumber.bInside) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                ;
            }
            ;

            // The new number must be assigned before cleanManualTotPromo runs further down. That
            // query keeps only promotions tagged with the current transaction number.
            transactionNumber = x.getXactNum(g_ws);
            SamMain.logger.info("New XACT number is " + transactionNumber);
        } else {
            SamMain.logger.info("Skipped increase of Trans number, still " + transactionNumber);
        }
        if (g_ws != null) {


            // Prefixes later log lines with "pos:xact", for example "3:1234".
            String s = String.format("%d:%d", g_ws.Pos_id, transactionNumber);
            SamMain.logger.SetLeadingString(s);
        } else SamMain.logger.info("g_ws is = null");


        usedDigitalCoupons.clear();


        transArray = null;
        pluArray = new Plu[Parms.maxItem];
        tenderArray = new TenderRecord[50];


        customerDetails = null;
        customerToInvoice = null;

        customerArray = new ArrayList<Customer>();
        g_ws.customerLookup.resetAmacraiCard();
        // Room for five customers in the fresh array.
        g_ws.custArray = new Customer[5];
        g_ws.currentCustomer = null;
        g_ws.clearCurrentCustAccount();
        g_ws.customerLookup.resetDitechData();


        vatTable = new HashMap<String, VatTable>();
        setPaymentInProgress(false);
        // Clears the discount map that voidItem and itemAlreadyDiscounted read.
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


        // A resumed transaction never carries over into the next one.
        t_resumed = null;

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

            // Draws six-character tokens until one is not already in the kiosk map, so no two live
            // kiosks share a token. The old token is removed first, so it may be drawn again.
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
        // Runs after the transaction number is assigned, so promotions written for the new
        // transaction survive.
        cleanManualTotPromo();


        campaignDescrForBollini = null;

        if (g_ws.accountability != null) {
            int xtype = g_ws.accountability.getXactType();
            // Only accountability type 13 is cleared to -1. Other types carry over.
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
        // A failed cleanup is only logged. It does not stop the reset.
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
        // With no device id there is no terminal to match, so nothing is deleted.
        if (g_ws.device_id == null) return;
        // Deletes the TERM_ID promotions of this device that were written under any other
        // transaction number.
        String deleteOld = "DELETE FROM promodef.action WHERE sz_trigger_code_type = 'TERM_ID' AND sz_trigger_code = '"
                + g_ws.device_id.deviceid + "'" + " AND sz_updated_by <> '"
                + g_ws.T_Manager.getTransactionNumber() + "'";
        String q_result = SendYB.execute(1001, deleteOld, g_ws);
        SamMain.logger.info("Delete any possible old manual promo result: " + q_result);
    }

    public void voidItem(int id) {
        voidItem(id, false);
    }

    /**
     * id is 1-based. force voids the whole line even in scale mode and skips the GUI refresh for a
     * partial void.
     */
    public void voidItem(int id, boolean force) {
        SamMain.logger.info("VOID ITEM id " + (id - 1));

        int qty = pluArray[id - 1].qty;
        int itm_price = pluArray[id - 1].price;

        // Discount and point totals for the line come back from the discount map. They are taken
        // before the already-voided check below.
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

            // Refund lines reduce the refund discount total. Other lines reduce the item discount
            // total. Points are reduced in both cases.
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
            if (pluArray[id - 1].qty > 1) {
                try {
                    temporaryQtySCOPlu = (Plu) pluArray[id - 1].clone();
                    temporaryQtySCOPlu.qty = 1;
                    temporaryQtySCOPlu.voided = true;
                    pluArray[id - 1].qty--;

                    itm_price = pluArray[id - 1].price;
                    qty = pluArray[id - 1].qty;
                } catch (CloneNotSupportedException e) {

                }
            } else {
                // A single-unit line is voided whole.
                pluArray[id - 1].voided = true;
            }
        } else {

            SamMain.logger.fine("Voiding pluArray entry " + (id - 1));
            pluArray[id - 1].voided = true;
            pluArray[id - 1].blChecked = false;

        }

        // Whole-line void: the totals drop by price times qty. For example, 250 × 2 removes 500.
        if (temporaryQtySCOPlu == null) {

            // toglie dal totale il valore dell'articolo annullato
            runningTotal -= itm_price*qty;
            balanceDue -= itm_price*qty;

            // Managed to avoid decrease of max ticket amount in case item does not accept ticket payment
            if (pluArray[id - 1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
                maxTicketAmount -= itm_price * qty;

                if (g_ws.deviceOptions.maxPercPayableWithTicket > 0) {
                    // Rounding of the percentage limit depends on the mode: 1 rounds up, 0 rounds
                    // to nearest, -1 rounds down. Other values leave the previous limit. For
                    // example, 1000 at 30% gives 300.
                    if (g_ws.deviceOptions.n0_perc_disc_mode == 1) {
                        maxPercTicketAmount = (int) Math.ceil((double) ((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket) / 100));
                    } else if (g_ws.deviceOptions.n0_perc_disc_mode == 0) {
                        maxPercTicketAmount = Math.round((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket) / 100);
                    } else if (g_ws.deviceOptions.n0_perc_disc_mode == -1) {
                        maxPercTicketAmount = (int) Math.floor((double) ((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket) / 100));
                    }
                    SamMain.logger.info("AFTER VOID ITEM maxPercTicketAmount: " + maxPercTicketAmount + " maxTicketAmount:" + maxTicketAmount);
                }
            }

            if(pluArray[id-1].bl_celiac){
                // The celiac amount loses the line value but gets the line discount back, so only
                // the net amount is removed.
                celiacAmount -= itm_price*qty;
                celiacAmount += pluArray[id-1].discount;
            }

            // Counts every unit of the voided line.
            itemVoided += pluArray[id - 1].qty;
        } else {
            runningTotal -= temporaryQtySCOPlu.price;
            balanceDue -= temporaryQtySCOPlu.price;

            itemVoided += 1;
        }

        SamMain.logger.info("All Disc voided: " + allDiscVoided + " New Total:" + runningTotal + " iemVoided " + itemVoided);


        // Item types 1, 2 and 3 go to the else branch with modifier 5. Other lines send modifier 4
        // for a full void or 1 for a single unit.
        if (pluArray[id - 1].itemType != 3 && pluArray[id - 1].itemType != 1
                && pluArray[id - 1].itemType != 2 ) {

            if(temporaryQtySCOPlu == null){
                g_ws.pim.hp.sendModifierToPim(id, 4, pluArray[id - 1]);
                updateVatTable(pluArray[id - 1], true);

            }
            else{
                g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id - 1]);
                updateVatTable(temporaryQtySCOPlu,true);
            }

            // A following line of type 1 or 2 that is not yet voided belongs to this item and is
            // voided with it. Its GUI id is id+1. Indexing pluArray[id] assumes the array has room
            // past this line.
            if (pluArray[id] != null && (pluArray[id].itemType == 1 || pluArray[id].itemType == 2)
                    && pluArray[id].voided == false) {
                // Void associated item also
                pluArray[id].voided = true;
                JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("Id", "" + (id + 1)));
                g_ws.jsonFactory.sendJson("GUI", "VOID_PLU", parm,null,null,0,g_ws);
                g_ws.pim.hp.sendModifierToPim(id+1, 5, pluArray[id]);
                itemVoided += 1;

            }


            if(temporaryQtySCOPlu!=null && !force){
                g_ws.sellItem.sendItemToGui(pluArray[id-1], pluArray[id-1].qty, false, false, false, g_ws,id);
            }


            // remove points from used when an item with points as discount is voided
            if(pluArray[id-1].itemType == 18){
                if(pluArray[id-1].assignAttrToItem!=null && pluArray[id-1].assignAttrToItem.n0_point_threshold != 0)
                    g_ws.T_Manager.usedPointsAsDiscount -= pluArray[id-1].assignAttrToItem.n0_point_threshold;
            }

            // Voiding a gift item (type 19) returns its points to loadPoints when it loaded
            // points, otherwise to usedPointsForGift.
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

            // Reports the line to Catalina with the trailing flag set to true, using the quantity
            // left after the void.
            Catalina.addItem(g_ws, pluArray[id-1], pluArray[id-1].qty,true);
        }
        else {

            g_ws.pim.hp.sendModifierToPim(id, 5, pluArray[id - 1]);

            // voucher management
            if (pluArray[id-1].itemType == 3) {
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

}
