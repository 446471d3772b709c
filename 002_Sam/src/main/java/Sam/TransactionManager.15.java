package Sam;
import Obtevan.Rdb_log_info;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import json.JsonMessage;
import json.JsonUtil;

import jwebsocket.ParmVal;
import peldeTra.DenominationType;
import peldeTra.TenderRecord;

/******** Transaction Class ***********************/
public class TransactionManager implements Cloneable, MsgConstants {

    SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    public Plu[] pluArray = new Plu[Parms.maxItem];
    private Sam_2 g_ws;
    public Receipt receipt = new Receipt();
    int sequenceInfoToLog = 0;
    private int itemLines = 0;
    public EftBilling billing;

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

    public BarcodeTable getBarcodeDefBolloneCartolina(String search, String bolloneCode) {

        String szQuery = BarcodeTable.query_where_bollone_cartolina;
        String q_result = null;

        szQuery = szQuery.replace(":<n0_device_id>", "" + g_ws.device_id.deviceid);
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
    
    private String getTenderQuery() {
        if (BaseElvis.tableExists("system", "exclude_tender_from_device")) {
            return TenderRecord.queryAll;
        }
        else
            return TenderRecord.queryAllLegacy;                            
    }

}
