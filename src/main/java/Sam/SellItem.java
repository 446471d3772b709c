package Sam;

import Obtevan.Rdb_scale_hdr;
import Obtevan.Rdb_scale_item;

import Sam.gui.dialogs.ListDialog;
import Sam.relay.Relay;
import Sam.relay.RelayState;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import aldetec.Voucher;
import aldetec.VoucherData;
import aldetec.VoucherJvalues;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.DbAccessByNick;
import zenvifen.ItalianFiscalCodeValidator;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.TenderData;
import zenvifen.WeightRefDetails;
import zenvifen.helpers.DBCheckColumn;
import zenvifen.models.SessionLog;
import zenvifen.models.SessionLogType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.StringUtils;

import peldeTra.AssignAttrToItem;
import peldeTra.AttributeJExtra;
import peldeTra.AttributeJExtraDet;
import peldeTra.ElvisDepartment;
import peldeTra.ExplodedBarcode;
import peldeTra.ItemList;
import peldeTra.ItemUnitDescrAndDecimals;
import peldeTra.SalesBridgeData;
import peldeTra.ScaleDiscountedPrice;
import peldeTra.TenderConstraintsData;

public class SellItem implements MsgConstants {

    TenderConstraintsData tc = new TenderConstraintsData();

    Date date = new Date();
    SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Sam_2 gws;
    String pluStmtNick = "Plu.NewPriceLookup";
    String pluInternalCodeStmtNick = "Plu.IntCodePrcLkup";
    String sell_date = null;
    int n0Kitchen = -1;
    public Rdb_scale_hdr transExploded;
    public boolean deptSale = false;
    private int itemScalePrice = 0;
    private int itemScaleWeight = 0;
    private int resumedWeight = 0;
    private SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private boolean resumeInProgress = false;
    private boolean skipBestSeller = false;
    private boolean isRunning = false;
    private boolean isSacchettone = false;
    private boolean checkSCOSacchettone = false;
    public List<Rdb_scale_item> leftScaleItems= new ArrayList<>();
    
    public SellItem(Sam_2 gws) {
        this.gws = gws;
    }

    public int getItemScalePrice() {
        return this.itemScalePrice;
    }

    public int getItemScaleWeight() {
        return this.itemScaleWeight;
    }

    public void setResumedWeight(int parseInt) {
        this.resumedWeight = parseInt;

    }

    public void setItemScalePrice(int itemScalePrice) {
        this.itemScalePrice = itemScalePrice;
    }

    public void setItemScaleWeight(int itemScaleWeight) {
        this.itemScaleWeight = itemScaleWeight;
    }

    public boolean isRunning() {
        return isRunning;
    }

    void setSkipBestSeller() {
        skipBestSeller = true;
    }

    public void setResumeInProgress(boolean progress) {
        this.resumeInProgress = progress;
    }

    public boolean isResumeInProgress() {
        return this.resumeInProgress;
    }

    void loadPluNickName(Sam_2 gws) {
        if (gws.store == null) {
            MainElvis.logger.severe("Db_operations NICK cannot be set since store is null ");
            return;
        }

        if (gws.store.n0nick != null) {
            pluStmtNick = getPluNickName(gws.store.n0nick, gws);
        }

        MainElvis.logger.info("Db_operations NICK is " + pluStmtNick + "id is " + gws.store.n0nick);
    }

    public void setKitchen(int id) {
        n0Kitchen = id;
    }

    public int getKitchen() {
        return n0Kitchen;
    }

    public String getSellDate() {

         // A picking date sells as of midnight that day.
         if (gws.picking_date != null) {
            return gws.picking_date + " 00:00:00";
        }
        date = new Date();
        SamMain.logger.info("Date is " + simpleDateformat.format(date));
        return simpleDateformat.format(date);
    }

    public void sellCartolina(String cmd, String voucherCode, Sam_2 gws) {
        Plu plu = new Plu();
        String search = cmd.replace("$", "");
        BarcodeTable bt = gws.T_Manager.getBarcodeDefBolloneCartolina(search, voucherCode);

        if (bt == null) {
            return;
        }

        //nessun articolo in transazione
        if (gws.T_Manager.getItemLines() == 0) {
            gws.errorManager.exec("SAM", "0024", gws);
            return;
        }

        // A default item ref of "0" or no description means no item is set up for this bollone.
        if (bt.sz_default_descr == null || bt.sz_default_itemref.equals("0")) {
            gws.errorManager.exec("SAM", "0021", gws);
            return;
        }

        //controllo che non siano eseguite più vendite di quelle previste
        int howManyAllowed = gws.pim.hp.howManyBolloneApplicable();
        int howManySold = gws.T_Manager.howManyBolloneSold();
        MainElvis.logger.info("How many BOLLONE allowed " + howManyAllowed + " sold " + howManySold);

        //controllo che la vendita di un nuovo codice bollone cartollina sia consentita
        if (cmd.equalsIgnoreCase("$BOLLONE$") && (gws.T_Manager.bolloneNotAllowed()
                || gws.T_Manager.notDiscountableItem() || gws.T_Manager.isSacchettone()
                || (howManyAllowed > 0 && howManySold >= howManyAllowed))) {
            gws.errorManager.exec("SAM", "0025", gws);
            return;
        }

        plu.code = bt.sz_default_itemref.trim();
        plu.descr = bt.sz_default_descr;
        plu.price = 0;
        plu.discount = 0;
        plu.dept = bt.n0_default_dept + "";
        plu.origprice = "0";
        plu.n0reasonCode = 0;

        plu = gws.T_Manager.getPrevalentVatFromDept(plu);

        if (cmd.equalsIgnoreCase("$BOLLONE$")) {
            plu.itemType = 1;
        } else if (cmd.equalsIgnoreCase("$CARTOLINASCONTI$")) {
            plu.itemType = 2;

        }

        /**
         * send bollone to pim
         */
        gws.pim.hp.sendVoucherToPim(voucherCode, 0);

        if (gws.isHomeDelivery(gws.device_id.devicetype)) {
            sendItemToGui(plu, 1, true, false, false, gws);
        } else {
            sendItemToGui(plu, 1, false, false, false, gws);
        }


    }

    public void sellTriggerVoucher(String voucherCode, Sam_2 gws) {
        // Only one trigger voucher line per transaction.
        if (gws.T_Manager.triggerVoucherPresent()) {
            return;
        }

        Plu plu = new Plu();
        plu.code = voucherCode;
        plu.descr = gws.lh.getMsg(51804, 0) + " " + voucherCode;
        plu.price = 0;
        plu.discount = 0;
        plu.dept = "0";
        plu.vat = "2200";
        plu.origprice = "0";
        plu.n0reasonCode = 0;

        plu.discountable = false;
        plu.vatcode = 3;

        plu.itemType = 12;

        gws.pim.hp.sendVoucherToPim(voucherCode, 0);

        sendItemToGui(plu, 1, false, false, false, gws);
    }

    public void sellVoucher(String voucherCode, boolean isRefund, Sam_2 gws) {
        // -1 means the voucher was refused, and checkVoucher has already told the operator.
        int voucherValue = checkVoucher(voucherCode, gws);
        if (voucherValue == -1) {
            return;
        }
        Plu plu = new Plu();
        plu.code = voucherCode;
        plu.descr = "Voucher " + voucherCode;
        // A refund sells the remaining value as a negative line. A sale sells it at 0 and passes
        // the value to PIM.
        if (isRefund) {
            plu.price = voucherValue * -1;
        } else {
            plu.price = 0;
        }
        plu.discount = 0;
        plu.dept = "0";
        plu.vat = "2200";
        plu.origprice = "0";
        plu.n0reasonCode = 0;


        plu.discountable = false;
        plu.vatcode = 3;
        plu.itemType = 3;

        if (!isRefund) {
            gws.pim.hp.sendVoucherToPim(voucherCode, voucherValue);
        }

        sendItemToGui(plu, 1, false, isRefund, false, gws);

        gws.T_Manager.setVoucherCode(voucherCode);


    }

    /**
     * Adds the item to the transaction and sends it to the GUI, the customer
     * display and, if requested, to the PIM.
     *
     * @param plu
     * @param myqty
     */
    public int sendItemToGui(Plu plu, int myqty, boolean e_commerce, boolean sendToPim, boolean itemDisabled, Sam_2 gws) {
        return sendItemToGui(plu, myqty, e_commerce, sendToPim, itemDisabled, gws, -1, false);
    }

    public int sendItemToGui(Plu plu, int myqty, boolean e_commerce, boolean sendToPim, boolean itemDisabled, Sam_2 gws, int voidedPluIndex) {
        return sendItemToGui(plu, myqty, e_commerce, sendToPim, itemDisabled, gws, voidedPluIndex, false);
    }

    public int sendItemToGui(Plu plu, int myqty, boolean e_commerce, boolean sendToPim, boolean itemDisabled, Sam_2 gws, int voidedPluIndex, boolean forceSacchettone) {

        // Code is padded or cut to exactly 13 chars, e.g. "123" becomes ten spaces plus "123".
        String code_13 = String.format("%13.13s", plu.code);
        String szItemPrice;
        String szFmtDisc = "0";
        boolean noVelCode = true;
        int itemInd;
        // -1 means a new line is added. Any other value reuses an existing index without adding a
        // line.
        if (voidedPluIndex == -1) {
            itemInd = gws.T_Manager.addItem(plu, myqty, itemDisabled);
        } else {
            itemInd = voidedPluIndex;
        }

        if (sendToPim) {
            try {
                e_commerce = gws.getDeviceType() == 28;
            } catch (Exception e) {
            }
            gws.pim.hp.sendItemToPim(plu, itemInd, e_commerce);
        }

        if (!gws.isHomeDelivery(gws.device_id.devicetype) && !itemDisabled) {
            // The returned index is one-based, since pluArray is read at itemInd - 1.
            getTenderExclusions(itemInd - 1);
        }

        if (plu.discount > 0) {
            szFmtDisc = gws.formatCurrency.getFormatted(plu.discount);
        }
        if (plu.itemType == 8) {
            szItemPrice = gws.formatCurrency.getFormatted(0);
        } else {
            // For a discounted refund the per-unit discount is added back to the shown price. For
            // example price -900, discount 200, qty 2 shows -800.
            if (plu.discount > 0 && plu.refund) {
                szItemPrice = gws.formatCurrency.getFormatted(plu.price + (plu.discount / plu.qty));
            } else {
                szItemPrice = gws.formatCurrency.getFormatted(plu.price);
            }
        }

        // Best-seller (velocity) codes are collected only for transaction type 0. The one-shot
        // skip flag and the listed item types turn it off.
        if (gws.T_Manager.get_xact_type() == 0) {
            noVelCode = false;
        }

        if (skipBestSeller) {
            noVelCode = true;
        }
        // no velocity code for these item types
        if (plu.itemType == 11) {
            noVelCode = true;
        }
        //gift card
        if (plu.itemType == 10) {
            noVelCode = true;
        }
        //prepaid card
        if (plu.itemType == 17) {
            noVelCode = true;
        }
        //sacchettone items get a prefixed description
        String descr;
        // Description is cut to 25 chars, with "..." if it was longer. Bag items get the
        // "Sacchetto-" prefix inside those 25 chars.
        if (!isSacchettone && !forceSacchettone) {
            descr = String.format("%25.25s%s", plu.descr, (plu.descr.length() > 25 ? "..." : " "));
        } else {
            descr = String.format("%25.25s%s", "Sacchetto-" + plu.descr, (plu.descr.length() > 25 ? "..." : " "));
        }

        String weightDescr = "";
        if (plu.weight > 0) {
            weightDescr = plu.formattedKiloPrice("EUR");
        }

        JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
                new ParmVal("Code", code_13),
                new ParmVal("Descr", descr),
                new ParmVal("PrettyDescr", plu.descriptionWithPrice()),
                new ParmVal("Price", szItemPrice),
                new ParmVal("Qty", plu.qty + ""),
                new ParmVal("Dept", plu.dept),
                new ParmVal("Vat", plu.vat),
                new ParmVal("NoVelCode", noVelCode),
                new ParmVal("Discount", szFmtDisc),
                new ParmVal("ItemInd", itemInd + ""),
                new ParmVal("ItemType", plu.itemType),
                new ParmVal("OnScale", plu.isOnScale.booleanValue()),
                new ParmVal("SoldBySupervisor", plu.soldBySupervisor.booleanValue()),
                new ParmVal("SaleTime", plu.saleTime != null ? plu.saleTime.intValue() : 0),
                new ParmVal("Variant", plu.szVariantText != null ? plu.szVariantText : ""),
                new ParmVal("WeightDescr", weightDescr)
        );
        
        BaseElvis.logger.info("Sending Item To GUI:");
        BaseElvis.logger.info("  ItemInd = " + itemInd);
        BaseElvis.logger.info("  ItemType = " + plu.itemType);
        BaseElvis.logger.info("  Code = " + code_13);
        BaseElvis.logger.info("  Descr = " + descr);
        BaseElvis.logger.info("  PrettyDescr = " + plu.descriptionWithPrice());
        BaseElvis.logger.info("  Price = " + szItemPrice);
        BaseElvis.logger.info("  WeightDescr = " + weightDescr);
        
        gws.jsonFactory.sendJson(
                "GUI",
                "PLU",
                parm, null, null, 0, gws
        );

        SamMain.monitorNotification.sendNotification("PLU", parm, gws);

        if (gws.isKiosk()) {
            SamMain.logger.info("Update Kiosk");
            parm = gws.jsonFactory.BuildParms(
                    new ParmVal("numItemField", gws.lh.getMsg(1002, 0))
            );
            gws.jsonFactory.sendJson("GUI", "SET_MSG", parm, null, null, 0, gws);
        } 
        
        if (!itemDisabled) {
            gws.pim.hp.updateGuiTotals(false, gws);

            if (!gws.isHomeDelivery(gws.device_id.devicetype)) {
                // The 2x20 customer display line is 20 chars of description, "#:", a 3-wide count
                // and a 15-wide price.
                String cuDisp = String.format("%20.20s#:%-3d%15s", plu.descr, gws.T_Manager.getItemCount(), szItemPrice);
                gws.display2x20.Out(cuDisp, 0, 0, gws);
            }
        }

        // skipBestSeller lasts for a single line only.
        skipBestSeller = false;
        return itemInd;
    }

    public void refreshCart(Sam_2 gws) {

        ArrayList<Plu> guiPluArray = new ArrayList<>();
        Plu p;
        int itemLines = gws.T_Manager.getItemLines();
        boolean sendItemToPim = true;

        // The cart is rebuilt from a snapshot: non-voided lines are re-sent into a new
        // TransactionManager after PIM gets a void of the whole transaction. Voided lines are
        // dropped for good.
        gws.T_Manager.cleanCart(true, true, gws);
        if (guiPluArray.size() > 0) {
            guiPluArray.clear();
        }

        for (int e = 0; e < itemLines; e++) {
            guiPluArray.add(gws.T_Manager.pluArray[e]);
        }

        try {
            gws.T_Manager = new TransactionManager(gws);
        } catch (RemoteException x) {
            MainElvis.logger.logException(x);
        }

        gws.cashMobileNik = null;
        gws.lastCode = null;

        //REFRESH TUTTA LA TRANSAZIONE VERSO PIM
        SamMain.logger.info("---> Send VOID to PIM from RefreshCart");
        gws.pim.hp.sendVoidCurrXToPim(false);
        SamMain.logger.info("<--- Done!");

        for (Plu p1 : guiPluArray) {
            p = p1;
            if (p.voided) {
                continue;
            }
            SamMain.logger.fine("====>>>>> pluArray kitchen is " + p.n0Kitchen);

            // Agreement and employee-discount lines are replayed to the GUI but not to PIM.
            if (gws.rgh.getSzConventionCode().equals(p.code) || gws.rgh.getSzEmplDiscCode().equals(p.code)) {
                sendItemToPim = false;
            } else {
                sendItemToPim = true;
            }
            setKitchen(p.n0Kitchen);

            sendItemToGui(p, p.qty, false, sendItemToPim, false, gws);
            // The new line is the last one, so its kitchen is copied there after sending.
            gws.T_Manager.pluArray[gws.T_Manager.getItemLines() - 1].n0Kitchen = p.n0Kitchen;
        }

        gws.pim.hp.updateGuiTotals(true, gws);

    }

    private Plu checkLinkedCode(Plu p, Sam_2 gws) {
        Plu[] pluArray;
        DbAccessByNick dbn = new DbAccessByNick();

        if (gws.deviceOptions.bl_allow_linked_item) {
            // "0000" and empty both mean no linked item. A 4-char code loses its first char, e.g.
            // "0123" becomes "123".
            if ("0000".equals(p.sz_linked_barcode)) {
                return null;
            }
            if (p.sz_linked_barcode == null || "".equals(p.sz_linked_barcode)) {
                return null;
            }
            String lnkcode = null;
            if (p.sz_linked_barcode.length() == 4) {
                lnkcode = p.sz_linked_barcode.substring(1);
            } else {
                lnkcode = p.sz_linked_barcode;
            }
            BaseElvis.logger.info("Linked Code is: " + lnkcode);

            dbn.szNickName = pluStmtNick;
            dbn.paramValuesMap.put("sz_item_ref_no", lnkcode);
            dbn.paramValuesMap.put("n0_company_id", gws.Company_id);
            dbn.paramValuesMap.put("n0_logo_id", gws.Logo_id);
            dbn.paramValuesMap.put("dt_date_from", sell_date);
            dbn.paramValuesMap.put("dt_date_to", sell_date);

            if (gws.store.n0lkstorenumber != null && !"0".equals(gws.store.n0lkstorenumber)) {
                dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(gws.store.n0lkstorenumber));
            } else {
                dbn.paramValuesMap.put("n0_store_number", gws.Store_id);
            }

            String szResult = SendYB.execute(10001, dbn, gws);
            BaseElvis.logger.fine("LNK CODE QUERY RESULT: " + szResult);
            pluArray = null;
            if (BaseElvis.isQueryResultOk(szResult) && !szResult.equalsIgnoreCase("null")) {
                pluArray = BaseElvis.gson.fromJson(szResult, Plu[].class);
                if (pluArray == null) {
                    gws.errorManager.exec("SAM", "0009",
                            gws.lh.getMsg(51853, 0) + "! "
                            + gws.lh.getMsg(51854, 0) + " " + lnkcode, gws);
                    return null;
                }
                // Only the first row is used, and it is always sold as a normal item (type 0).
                if (pluArray[0] != null) {
                    pluArray[0].itemType = 0;
                }
                return pluArray[0];
            }
        }
        return null;
    }

    public int execute(String plu_code, int qty,
            boolean isDept, boolean isEcommerce, boolean surrogateItem, boolean isInternalCode, Sam_2 gws) throws RemoteException {
        return execute(plu_code, qty, isDept, isEcommerce, surrogateItem, isInternalCode, false, gws);
    }

    public int execute(String plu_code, int qty,
            boolean isDept, boolean isEcommerce, boolean surrogateItem, boolean isInternalCode, boolean forceSacchettone, Sam_2 gws) throws RemoteException {
        return execute(plu_code, null, qty, isDept, isEcommerce, surrogateItem, isInternalCode, forceSacchettone, gws);
    }
    
    public int execute(String plu_code, PluSaleAttributes _lookupSaleAttrs, int qty,
            boolean isDept, boolean isEcommerce, boolean surrogateItem, boolean isInternalCode, boolean forceSacchettone, Sam_2 gws) throws RemoteException {

        DbAccessByNick dbn = new DbAccessByNick();
        String deptStmtNick = "Dept.departmentLookup";
        String originalBarcode = null;
        String textToSpeech = null;
        String _pluSerialNumber = null;
        int labelPrice = 0;
        int itemIndex = 0;
        boolean sendItemToPim = true;
        Plu linkedPLU = null;
        boolean isPriceLabel = false;
        boolean isComboItem = false;
        boolean isGiftCard = false;
        boolean isPrepaidCard = false;
        boolean isMobileCredit = false;
        ScaleDiscountedPrice sdp = null;

        // Bit 2 of the printer status means paper near end. The warning is shown only when no item
        // has been sold yet, and it blocks for 1.5 s.
        if ((PrinterEvent.prnStatus & 2) != 0 && gws.T_Manager.getItemLines() == 0) {
            BaseElvis.logger.info("Paper near end, please change it");
            Scanner.enable(gws, false);
            JsonObjectNodeBuilder parms = gws.jsonFactory.BuildParms(
                    new ParmVal("Title", gws.lh.getMsg(31, 0)),
                    new ParmVal("Info3", "Rotolo carta quasi finito!"),
                    new ParmVal("Button", gws.lh.getMsg(30, 0)),
                    new ParmVal("Callback", "NONE")
            );
            gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parms, null, null, 0, gws);
            try {
                Thread.sleep(1500);
            } catch (Exception e) {
            }
            gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parms, null, null, 0, gws);
            Scanner.enable(gws, true);
        }

        // On SCO (device type 20) no sale is possible while a supervisor is awaited.
        if (gws.getDeviceType() == 20 && gws.supervisor.waitingForSupervisor) {
            JsonObjectNodeBuilder parms = gws.jsonFactory.BuildParms(
                    new ParmVal("Title", gws.lh.getMsg(31, 0)),
                    new ParmVal("Image", "notfound.png"),
                    new ParmVal("Info3", gws.lh.getMsg(50268, 0)),
                    new ParmVal("Button", gws.lh.getMsg(30, 0)),
                    new ParmVal("Callback", "INFO_DIALOG_CLOSE")
            );
            gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parms, null, null, 0, gws);
            parms = gws.jsonFactory.BuildParms(
                    new ParmVal("Text", gws.lh.getMsg(50002, 0))
            );
            gws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", parms, null, null, 0, gws);
            BaseElvis.logger.warning("Skipped SellItem.execute because waiting for supervisor!");
            return -1;
        }

        // A null code shows "not found" and disables the scanner. The caller must enable it again.
        if (plu_code == null) {
            Scanner.enable(gws, false);
            JsonObjectNodeBuilder parms = gws.jsonFactory.BuildParms(
                    new ParmVal("Title", gws.lh.getMsg(31, 0)),
                    new ParmVal("Image", "notfound.png"),
                    new ParmVal("Info3", textToSpeech = gws.lh.getMsg(29, 0)),
                    new ParmVal("Button", gws.lh.getMsg(30, 0)),
                    new ParmVal("Callback", "INFO_DIALOG_CLOSE")
            );
            gws.jsonFactory.sendJson(
                    "GUI",
                    "INFO_DIALOG_OPEN",
                    parms, null, null, 0, gws
            );
            if (textToSpeech != null) {
                parms = gws.jsonFactory.BuildParms(
                        new ParmVal("Text", textToSpeech)
                );
                gws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", parms, null, null, 0, gws);
            }
            return -1;
        }

        // Codes starting with "M" open the fixed-menu chooser, but only if the menu category
        // column exists.
        if (plu_code.startsWith("M") && DBCheckColumn.checkColumn("restaurant", "items_new", "n0_category")) {
            return promptFixedMenuItems(plu_code, gws);
        }

            plu_code = plu_code.trim();
            //Cut leading zeroes only for PLU not Dept.
           
            if (gws.deviceOptions.bl_cut_leading_zeroes && !isDept) {
                 plu_code = gws.eanManager.cutLeadingZeroes(plu_code);
            }

            //gestione prezzi labels
            labelPrice = 0;
            originalBarcode = null;

            isPriceLabel = gws.eanManager.isPriceLabel(plu_code, gws);
            isComboItem = gws.eanManager.isComboItem(plu_code, gws);

            isGiftCard = gws.eanManager.isGiftCard(plu_code, gws);
            isPrepaidCard = gws.eanManager.isPrepaidCard(plu_code, gws);
            isMobileCredit = gws.eanManager.isMobileCredit(plu_code, gws);

            BaseElvis.logger.info("### SELL-ITEM EXECUTE:");
            BaseElvis.logger.info("  CODE: " + plu_code);
            BaseElvis.logger.info("  QUANTITY: " + qty);
            BaseElvis.logger.info("  TYPE: " + gws.barManager.getBarcodeType(plu_code));
            BaseElvis.logger.info("\n");

            //handle gift card
            if (!isDept && isGiftCard) {
                originalBarcode = new String(plu_code);
                plu_code = gws.eanManager.getItemCode(originalBarcode, gws);
                _pluSerialNumber = gws.eanManager.getItemSerialNo(originalBarcode, gws);
                BaseElvis.logger.info("  GIFTCARD ARTICLE CODE: " + plu_code);
                BaseElvis.logger.info("  GIFTCARD SERIAL NUMBER: " + _pluSerialNumber);
            }
            //handle mobile credit
            if (!isDept && isMobileCredit) {
                originalBarcode = new String(plu_code);
                plu_code = gws.eanManager.getItemCode(originalBarcode, gws);
                _pluSerialNumber = gws.eanManager.getItemSerialNo(originalBarcode, gws);
                BaseElvis.logger.info("  MOBILE_CREDIT ARTICLE CODE: " + plu_code);
                BaseElvis.logger.info("  MOBILE_CREDIT SERIAL NUMBER: " + _pluSerialNumber);
            }
            //handle prepaid card
            if (!isDept && isPrepaidCard) {
                originalBarcode = new String(plu_code);
                plu_code = gws.eanManager.getItemCode(originalBarcode, gws);
                _pluSerialNumber = gws.eanManager.getItemSerialNo(originalBarcode, gws);
                BaseElvis.logger.info("  PREPAID_CARD ARTICLE CODE: " + plu_code);
                BaseElvis.logger.info("  PREPAID_CARD SERIAL NUMBER: " + _pluSerialNumber);
            }
            //end gift card handling
            
            //gestione prezzi labels, anche di tipo diviso per 10
            if (!isDept && (isPriceLabel || gws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL", gws)
                    || gws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL_DIV_10", gws))) {
                labelPrice = gws.eanManager.getItemPrice(plu_code, gws);
                BaseElvis.logger.info("  PRICE LABEL AMOUNT: " + labelPrice);
                // A price label fixes the amount, so a multiplied quantity is refused.
                if (qty > 1) {
                    Scanner.enable(gws, false);
                    JsonObjectNodeBuilder parms = gws.jsonFactory.BuildParms(
                            new ParmVal("Title", gws.lh.getMsg(31, 0)),
                            new ParmVal("Image", "notfound.png"),
                            new ParmVal("Info1",
                            gws.lh.getMsg(50229, 0) + plu_code),
                            new ParmVal("Info2", gws.lh.getMsg(50230, 0)),
                            new ParmVal("Info3", gws.lh.getMsg(50231, 0)),
                            new ParmVal("Button", gws.lh.getMsg(30, 0)),
                            new ParmVal("Callback", "INFO_DIALOG_CLOSE")
                    );
                    gws.jsonFactory.sendJson(
                            "GUI",
                            "INFO_DIALOG_OPEN",
                            parms, null, null, 0, gws
                    );
                    parms = gws.jsonFactory.BuildParms(
                            new ParmVal("Text", gws.lh.getMsg(50232, 0))
                    );
                    gws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", parms, null, null, 0, gws);
                    return -1;
                } else {
                    //ricava il codice articolo dall'etichetta
                    originalBarcode = new String(plu_code);

                    if (gws.deviceOptions.bl_zero_filled_price_label) {
                        plu_code = gws.eanManager.getCodeZeroFilled(plu_code, gws);
                    } else {
                        // A null result means the article code cannot be taken from the label, so
                        // the sale stops with an error.
                        String tmpCode = gws.eanManager.getFixPartItemCode(plu_code, gws);
                        if (tmpCode == null) {
                            Scanner.enable(gws, false);
                            showGetPriceFromLabelError(gws);
                        return -1;
                    }
                    plu_code = new String(tmpCode);
                }
                BaseElvis.logger.info("==> price label code = " + plu_code + " price = " + labelPrice);
            } 
            }

            if (isDept) {
                dbn.szNickName = deptStmtNick;
                int dept;
                try {
                    // Department codes must be numeric, or the sale is dropped.
                    dept = Integer.parseInt(plu_code);
                } catch (NumberFormatException nfe) {
                    BaseElvis.logger.logException(nfe);
                    return -1;
                }
                dbn.paramValuesMap.put("n0_department_no", dept);
                dbn.paramValuesMap.put("logo_id", gws.Logo_id);
                dbn.paramValuesMap.put("company_id", gws.Company_id);
                dbn.paramValuesMap.put("store_id", gws.Store_id);
            } else if (isInternalCode) {
                dbn.szNickName = pluInternalCodeStmtNick;
                // The sell date is computed once and reused for every later lookup by this
                // instance.
                if (sell_date == null) {
                    sell_date = getSellDate();
                }
                dbn.paramValuesMap.put("sz_internal_code", plu_code);
                dbn.paramValuesMap.put("n0_logo_id", gws.Logo_id);
                dbn.paramValuesMap.put("dt_date_from", sell_date);
                dbn.paramValuesMap.put("dt_date_to", sell_date);

                // A non-zero look-up store number overrides this store's id for price lookups.
                if (gws.store.n0lkstorenumber != null && !"0".equals(gws.store.n0lkstorenumber)) {
                    dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(gws.store.n0lkstorenumber));
                } else {
                    dbn.paramValuesMap.put("n0_store_number", gws.Store_id);
                }
            } else {
                dbn.szNickName = pluStmtNick;
                if (sell_date == null) {
                    sell_date = getSellDate();
                }
                dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
                dbn.paramValuesMap.put("n0_company_id", gws.Company_id);
                dbn.paramValuesMap.put("n0_logo_id", gws.Logo_id);
                dbn.paramValuesMap.put("dt_date_from", sell_date);
                dbn.paramValuesMap.put("dt_date_to", sell_date);
                if (gws.store.n0lkstorenumber != null && !"0".equals(gws.store.n0lkstorenumber)) {
                    dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(gws.store.n0lkstorenumber));
                } else {
                    dbn.paramValuesMap.put("n0_store_number", gws.Store_id);
                }
            }

            //se il prodotto è già in transazione viene rivenduto con il prezzo
            // già registrato
            if (Parms.bl_prevent_price_change_within_transaction) {
                /* Controlla se lo stesso è stato già venduto */
                Plu originalPlu = new Plu();

                originalPlu = checkIfAlreadySold(plu_code, gws);

                if (originalPlu != null) {
                    BaseElvis.logger.info("==> SOLD originalPlu.code: " + originalPlu.code
                            + " originalPlu.price " + originalPlu.price);
                    itemIndex = sendItemToGui(originalPlu, qty, isEcommerce, true, false, gws);
                    return itemIndex;
                }

            }

            // The check digit is verified on the scanned barcode, not on the article code derived
            // from it.
            if (!gws.eanManager.verifyEAN13CheckDigit(originalBarcode != null ? originalBarcode : plu_code)) {
                Scanner.enable(gws, false);
                gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51868, 0), null);
                return -1;
            }

            String queryResult = SendYB.execute(10001, dbn, gws);

            BaseElvis.logger.info("QUERY RESULT: " + queryResult);

            Plu[] foundPLUs = null;

            if (BaseElvis.isQueryResultOk(queryResult) && !queryResult.equalsIgnoreCase("null")) {
                foundPLUs = BaseElvis.gson.fromJson(queryResult, Plu[].class);
                if (foundPLUs == null) {
                    Scanner.enable(gws, false);
                    gws.errorManager.exec("SAM", "0009",
                            gws.lh.getMsg(50233, 0) + plu_code, gws);
                    return -1;
                }

                if (foundPLUs[0].dept == null) {
                    if (gws.deviceOptions.n0_def_dept == 0) {
                        Scanner.enable(gws, false);
                        //LOG NOT_FOUND_ALERTS
                        BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 50, "ITEM WITHOUT DEPT", plu_code + "", gws.operator_id, "SAM", gws);
                        gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51682, 0), null);
                        return -1;
                    } else {
                        //LOG NOT_FOUND_ALERTS
                        BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 50, "ITEM WITHOUT DEPT SET DEFAULT", plu_code + "", gws.operator_id, "SAM", gws);
                        foundPLUs[0].dept = gws.deviceOptions.n0_def_dept + "";
                    }
                }

                //controllo se è un articolo linkato
                linkedPLU = checkLinkedCode(foundPLUs[0], gws);
            } else {
                BaseElvis.logger.info("RESULT:<" + queryResult + "<end>");

                /**
                 * * handle "20" / "21" barcodes **
                 */
                if (gws.deviceOptions.bl_switch2021 && (plu_code.startsWith("21") || plu_code.startsWith("20"))) {
                    BaseElvis.logger.info("Retry with 20 or 21 ");
                    if (plu_code.startsWith("21")) {
                        plu_code = plu_code.replaceFirst("21", "20");
                    } else {
                        plu_code = plu_code.replaceFirst("20", "21");
                    }

                    dbn = new DbAccessByNick();
                    dbn.szNickName = pluStmtNick;

                    dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
                    dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(gws.store.n0lkstorenumber));
                    dbn.paramValuesMap.put("dt_date_from", sell_date);
                    dbn.paramValuesMap.put("dt_date_to", sell_date);
                    dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
                    dbn.paramValuesMap.put("n0_logo_id", gws.Logo_id);
                    queryResult = SendYB.execute(10001, dbn, gws);
                    if (BaseElvis.isQueryResultOk(queryResult) && !queryResult.equalsIgnoreCase("null")) {
                        foundPLUs = BaseElvis.gson.fromJson(queryResult, Plu[].class);
                        if (foundPLUs == null) {
                            gws.errorManager.exec("SAM", "0009",
                                    gws.lh.getMsg(50233, 0) + plu_code, gws);
                            return -1;
                        }
                    }
                }
                if (!BaseElvis.isQueryResultOk(queryResult)
                        || queryResult.equalsIgnoreCase("null")) {
                    BaseElvis.logger.warning("### ITEM_NOT_FOUND <" + plu_code + ">");
                    BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 50, gws.lh.getMsg(50234, 0), plu_code + "", gws.operator_id, "SAM", gws);
                    if (!isEcommerce) {
                        Scanner.enable(gws, false);
                        //check if this is a repeated code
                        if (gws.lastCode != null && gws.getDeviceType() != 20) {

                            // The same unknown code scanned twice in a row can switch to
                            // department entry or internal-code lookup, if enabled, outside SCO.
                            if (gws.lastCode.equalsIgnoreCase(plu_code)) {
                                if (gws.deviceOptions.bl_prompt_dept_number) {
                                    gws.askDept.execute();
                                    return -1;
                                }
                                if (gws.deviceOptions.bl_prompt_internal_code) {
                                    gws.rgh.handleVirtualKeyboard("VK_INTERNAL_CODE_LOOKUP", null);
                                    return -1;
                                }
                            }
                        }

                        if (gws.getDeviceType() == 20) { //when SCO 

                            if (gws.supervisor.supervisorMode) {
                                if (!Scale.state.equals("plu:weight:inspect")) {
                                    gws.askVelocityCode.execute();
                                }
                                JsonObjectNodeBuilder parms = gws.jsonFactory.BuildParms(
                                        new ParmVal("Title", gws.lh.getMsg(31, 0)),
                                        new ParmVal("Image", "notfound.png"),
                                        new ParmVal("Info3", gws.lh.getMsg(51579, 0) + plu_code + " " + gws.lh.getMsg(29, 0)),
                                        new ParmVal("Button", gws.lh.getMsg(30, 0)),
                                        new ParmVal("Callback", "INFO_DIALOG_CLOSE")
                                );
                                gws.jsonFactory.sendJson(
                                        "GUI",
                                        "INFO_DIALOG_OPEN",
                                        parms, null, null, 0, gws
                                );
                            } else {

                                // Third consecutive scan of the same unknown code on SCO (two
                                // earlier misses) calls the supervisor and resets the streak.
                                if (plu_code.equals(gws.lastCodeNotFound) && gws.notFoundStreakCount >= 2) {
                                    gws.sessionLogManager.put(new SessionLog("plu:not:found", gws.lh.getMsg(51580, 0) + " <" + plu_code + "> " + gws.lh.getMsg(51581, 0), SessionLogType.WARNING));
                                    gws.supervisor.promptForSupervisor("plu:not:found");
                                    gws.lastCodeNotFound = null;
                                    gws.notFoundStreakCount = 0;
                                    return -1;
                                } else {

                                    JsonObjectNodeBuilder message = gws.jsonFactory.BuildParms(
                                            new ParmVal("Title", gws.lh.getMsg(29, 0)),
                                            new ParmVal("Image", "feeling-blue"),
                                            new ParmVal("Message", gws.lh.getMsg(50269, 0)),
                                            new ParmVal("Icon", ""),
                                            new ParmVal("Sound", "danger")
                                    );
                                    gws.guiHandler.overlayDialog.update(message, false, "SAM");

                                    gws.lastCodeNotFound = plu_code;
                                    gws.notFoundStreakCount++;

                                    try {
                                        // Keeps the "not found" overlay up for 5 s. This thread is
                                        // blocked meanwhile.
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                    }

                                    gws.guiHandler.overlayDialog.close(true);

                                }
                            }
                        } else {
                            JsonObjectNodeBuilder parms = gws.jsonFactory.BuildParms(
                                    new ParmVal("Title", gws.lh.getMsg(31, 0)),
                                    new ParmVal("Image", "notfound.png"),
                                    new ParmVal("Info3", textToSpeech = gws.lh.getMsg(51579, 0) + plu_code + " " + gws.lh.getMsg(29, 0)),
                                    new ParmVal("Button", gws.lh.getMsg(30, 0)),
                                    new ParmVal("Callback", "INFO_DIALOG_CLOSE")
                            );
                            gws.jsonFactory.sendJson(
                                    "GUI",
                                    "INFO_DIALOG_OPEN",
                                    parms, null, null, 0, gws
                            );
                            if (textToSpeech != null) {
                                parms = gws.jsonFactory.BuildParms(
                                        new ParmVal("Text", textToSpeech)
                                );
                                gws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", parms, null, null, 0, gws);
                            }
                        }

                        return -1;
                    }

                    if (SamMain.eureCartClient.currentOrder != null) {
                        if (SamMain.eureCartClient.currentOrder.items != null) {
                            return -1;
                        }
                    }

                    // Unknown code with no GUI prompt (e-commerce) and no active order items: a
                    // placeholder line is sold at price 0 on the default department and VAT. It is
                    // non-discountable, non-refundable and excluded from bolloni.
                    foundPLUs = new Plu[1];
                    foundPLUs[0] = new Plu();
                    foundPLUs[0].code = new String(plu_code);
                    foundPLUs[0].descr = gws.deviceOptions.sz_def_itm_descr + " " + plu_code;
                    foundPLUs[0].price = 0;
                    foundPLUs[0].origprice = "0";
                    foundPLUs[0].qty = 1;
                    foundPLUs[0].discount = 0;
                    foundPLUs[0].voided = false;
                    foundPLUs[0].refund = false;
                    foundPLUs[0].dept = gws.deviceOptions.n0_def_dept + "";
                    foundPLUs[0].vat = gws.deviceOptions.sz_default_vat;
                    foundPLUs[0].discountable = false;
                    foundPLUs[0].bl_celiac = false;
                    foundPLUs[0].exclude_bolloni = true;
                    foundPLUs[0].itemType = 0;
                    foundPLUs[0].notrefundable = true;

                }
            }

            // Only the first non-null row is processed, because every path in the loop body
            // returns.
            for (int aa = 0; aa < foundPLUs.length; aa++) {
                if (foundPLUs[aa] == null) {
                    continue;
                }

                foundPLUs[aa].assignAttrToItem = getItemAttributes(foundPLUs[aa].internalcode, gws);

                // Bag items on SCO skip the weight check unless this is the first item of an
                // exploded bag. The one-shot flag is cleared on every pass.
                if (gws.getDeviceType() == 20 && (isSacchettone || forceSacchettone)) {
                    if (checkSCOSacchettone) {
                        foundPLUs[aa].bl_skip_weight = false;
                    } else {
                        foundPLUs[aa].bl_skip_weight = true;
                    }
                    foundPLUs[aa].bl_sacchettone_item = true;
                    checkSCOSacchettone = false;
                }

                BaseElvis.logger.info("[SellItem] Setting PLU Attributes: " + BaseElvis.gson.toJson(_lookupSaleAttrs));
                foundPLUs[aa]._attributes = _lookupSaleAttrs;

                // Flags from the sale attributes override the item definition.
                if (foundPLUs[aa].isSkipWeight()) {
                    BaseElvis.logger.info("[SellItem] Forcing Skip Weight for Item: " + foundPLUs[aa].code);
                    foundPLUs[aa].bl_skip_weight = true;
                }
                if (foundPLUs[aa].isForcedAskQuantity()) {
                    BaseElvis.logger.info("[SellItem] Forcing request qty: " + foundPLUs[aa].code);
                    foundPLUs[aa].bl_sell_by_qty = true;
                }
                if (foundPLUs[aa].isForcedAskQuantity()) {
                    BaseElvis.logger.info("[SellItem] Forcing request qty: " + foundPLUs[aa].code);
                    foundPLUs[aa].bl_sell_by_qty = true;
                }

                //giftcard
                if (isGiftCard && _pluSerialNumber != null) {
                    foundPLUs[aa].itemType = 10;
                    foundPLUs[aa].serialNumber = _pluSerialNumber;
                    foundPLUs[aa].szVariantText = "SN: " + _pluSerialNumber;
                }
                //mobile credit
                if (isMobileCredit && _pluSerialNumber != null) {
                    foundPLUs[aa].itemType = 16;
                    foundPLUs[aa].serialNumber = _pluSerialNumber;
                    foundPLUs[aa].szVariantText = "SN: " + _pluSerialNumber;
                }
                //prepaid card
                if (isPrepaidCard && _pluSerialNumber != null) {
                    foundPLUs[aa].itemType = 17;
                    foundPLUs[aa].serialNumber = _pluSerialNumber;
                    foundPLUs[aa].szVariantText = "SN: " + _pluSerialNumber;
                }

                int _bookedTriggerPoints = 0;
                //Check attributes GIFT TRIGGER if present
                try {
                    // Default -1 means no threshold when the attributes are null or missing.
                    int _pointThreshold = -1;
                    try {
                        _pointThreshold = foundPLUs[aa].assignAttrToItem.n0_point_threshold;
                    } catch (Exception e) {
                    }

                    if (_pointThreshold > 0) {
                        foundPLUs[aa].itemType = 18;
                        foundPLUs[aa].szVariantText = "";

                        // Points are booked before the check. giftItemTriggerCheck takes them back
                        // on every failing path.
                        gws.T_Manager.usedPointsAsDiscount += _pointThreshold;

                        BaseElvis.logger.info("n0_discount_amount: " + foundPLUs[aa].assignAttrToItem.n0_discount_amount);
                        if (!giftItemTriggerCheck(foundPLUs[aa].assignAttrToItem, gws)) {
                            return -1;
                        }
                        _bookedTriggerPoints = _pointThreshold;

                    }
                } catch (Exception e) {
                    BaseElvis.logger.warning("No attributes connected to current GIFT TRIGGER item");
                }

                /**
                 * Articoli gift point: richiedono un cliente fidelity e
                 * caricano o consumano punti in base alla quantità
                 */
                try {
                    if (foundPLUs[aa].assignAttrToItem != null && foundPLUs[aa].assignAttrToItem.gift_item_point > 0) {
                        if (!gws.T_Manager.isCustomerDefined()) {
                            gws.dialogMsg(gws.lh.getMsg(51708, 0), gws.lh.getMsg(51899, 0), null);
                            BaseElvis.logger.warning("Missing fidelity card not possible selling of trigger item");
                            return -1;
                        }
                        foundPLUs[aa].itemType = 19;
                        BaseElvis.logger.info("gift_item_point: " + foundPLUs[aa].assignAttrToItem.gift_item_point);
                        if (foundPLUs[aa].assignAttrToItem.bl_load_points) {
                            foundPLUs[aa].szVariantText = "Caricamento punti: " + foundPLUs[aa].assignAttrToItem.gift_item_point * foundPLUs[aa].qty + "";
                            foundPLUs[aa].points = foundPLUs[aa].assignAttrToItem.gift_item_point * foundPLUs[aa].qty;
                            gws.T_Manager.loadPoints += foundPLUs[aa].assignAttrToItem.gift_item_point * foundPLUs[aa].qty;
                        } else {
                            foundPLUs[aa].szVariantText = "Punti Utilizzati: " + (foundPLUs[aa].assignAttrToItem.gift_item_point * foundPLUs[aa].qty) + "";
                            // Points are booked before the check, and giftItemPointCheck takes
                            // them back on failure. Loaded points only add to the pool.
                            gws.T_Manager.usedPointsForGift += foundPLUs[aa].assignAttrToItem.gift_item_point * foundPLUs[aa].qty;
                            if (!giftItemPointCheck(foundPLUs[aa].assignAttrToItem, gws)) {
                                return -1;
                            }
                        }

                    }
                } catch (Exception e) {
                    BaseElvis.logger.warning("No attributes connected to current GIFT POINT item");
                }

                // Combo items leave through sellComboItem, which skips every check below.
                if (foundPLUs[aa].bl_combo_item || isComboItem) {
                    return sellComboItem(foundPLUs[aa], gws);
                }

                // Trigger points stay off the totals until the line is actually sold below.
                gws.T_Manager.usedPointsAsDiscount -= _bookedTriggerPoints;

                // verifica età su SCO
                boolean _shouldAskAgeVerify = (gws.getDeviceType() == 20
                        && !gws.supervisor.supervisorMode
                        && !gws.isAgeVerified()
                        && foundPLUs[aa].bl_check_age);

                if (_shouldAskAgeVerify) {
                    gws.setAwaitingAgeVerify(true);
                    Scale.setMute(true);
                    gws.supervisor.setWaitingForSupervisor(true);
                    Relay.setState(RelayState.DANGER, gws);

                    JsonObjectNodeBuilder message = gws.jsonFactory.BuildParms(
                            new ParmVal("Message", "Scansiona il tuo Codice Fiscale o la tua Carta d'Identit\u00e0 per continuare."),
                            new ParmVal("Image", "age-check"),
                            new ParmVal("Icon", "hand"),
                            new ParmVal("Speech", "Verifica Et\u00e0 Richiesta"),
                            new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
                            new ParmVal("CallbackText", "Annulla"),
                            new ParmVal("CallbackIcon", "close")
                    );
                    gws.guiHandler.overlayDialog.update(message, Boolean.TRUE, true, "SAM", true);

                    String _inputData = gws.waitSync.execute(new String[]{"LOOKUP", "GENERIC_INPUT"}, true);

                    gws.guiHandler.overlayDialog.close(false);
                    gws.supervisor.setWaitingForSupervisor(false);
                    Relay.setState(RelayState.SUCCESS, gws);

                    // "-1" is the cancel reply. Scanner, scale and relay are restored before the
                    // sale is dropped.
                    if (_inputData.equalsIgnoreCase("-1")) {
                        Scanner.enable(gws, true);
                        gws.setAwaitingAgeVerify(false);
                        Scale.setMute(false);
                        Scale.askWeightToJhim(gws);
                        return -1;
                    }

                    ItalianFiscalCodeValidator fcValidator = new ItalianFiscalCodeValidator();

                    boolean _isValidFiscalCode = fcValidator.isOfAge(_inputData);
                    // A supervisor barcode is accepted in place of an of-age fiscal code.
                    boolean _isSupervisor = "$SUPERVISOR$".equalsIgnoreCase(gws.barManager.getBarcodeType(_inputData));

                    if (!_isValidFiscalCode && !_isSupervisor) {
                        gws.dialogMsg(gws.lh.getMsg(50363, 0), "Errore verificando l'et\u00e0!", null);
                        Scanner.enable(gws, true);
                        gws.setAwaitingAgeVerify(false);
                        Scale.setMute(false);
                        Scale.askWeightToJhim(gws);
                        return -1;
                    }

                    Scale.setMute(false);
                    gws.setAwaitingAgeVerify(false);
                    gws.setAgeVerified(true);
                }

                // check if serial is required
                if (foundPLUs[aa].bl_online_item && _pluSerialNumber == null) {
                    boolean _askSerialNo = false;
                    boolean _requireSerialNo = false;
                    try {
                        _askSerialNo = foundPLUs[aa].assignAttrToItem.bl_ask_serial_no;
                    } catch (Exception e) {
                        BaseElvis.logger.info("Error parsing _askSerialNo");
                    }
                    try {
                        _requireSerialNo = foundPLUs[aa].assignAttrToItem.bl_require_serial_no;
                    } catch (Exception e) {
                        BaseElvis.logger.info("Error parsing _requireSerialNo");
                    }

                    if (_requireSerialNo) {
                        gws.dialogMsg(gws.lh.getMsg(50363, 0), "SERIAL NUMBER REQUIRED!", null);
                        return -1;
                    } else if (_askSerialNo) {
                        Scanner.enable(gws, true);
                        JsonObjectNodeBuilder _parms = gws.jsonFactory.BuildParms(
                                new ParmVal("Title", "SCAN SERIAL NUMBER"),
                                new ParmVal("Image", "giftcard.png"),
                                new ParmVal("Label", "SCAN SERIAL NUMBER"),
                                new ParmVal("Type", "NUMERIC"),
                                new ParmVal("Mask", "0"),
                                new ParmVal("Minlen", "1"),
                                new ParmVal("Maxlen", "13"),
                                new ParmVal("Default", ""),
                                new ParmVal("Callbackconfirm", "CALLBACK")
                        );
                        gws.jsonFactory.sendJson(
                                "GUI",
                                "GET_INPUT",
                                _parms, null, null, 0, gws
                        );
                        SamMain.logger.info("Receive SERIALNO from GUI sending GET_INPUT: " + _parms);
                        String _inputData = gws.waitSync.execute("GENERIC_INPUT", true);
                        gws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, gws);
                        Scanner.enable(gws, false);

                        if (_inputData.equalsIgnoreCase("-1")) {
                            gws.dialogMsg(gws.lh.getMsg(50363, 0), "SERIAL NUMBER REQUIRED!", null);
                            return -1;
                        } else {
                            foundPLUs[aa].serialNumber = _inputData;
                            foundPLUs[aa].szVariantText = "SN: " + foundPLUs[aa].serialNumber;
                            foundPLUs[aa].itemType = 10;
                        }
                    }
                }
                ///end check serial

                // Unità di misura e decimali dell'articolo
                ItemUnitDescrAndDecimals descrAndDec = gws.sellItem.getUnitDescrAndDecimals(foundPLUs[aa].n0_unit_type, foundPLUs[aa].code);
                foundPLUs[aa].n0_decimals = descrAndDec.n0_decimals_amount;
                foundPLUs[aa].sz_unit = descrAndDec.sz_unit;
                foundPLUs[aa].sz_unit_descr = descrAndDec.sz_default_descr;

                BaseElvis.logger.fine("Unit Type from DB " + foundPLUs[aa].n0_unit_type + " Decimals " + foundPLUs[aa].n0_decimals
                        + " sz_unit " + foundPLUs[aa].sz_unit + " sz_unit_descr "
                        + foundPLUs[aa].sz_unit_descr);

                // Items sold in decimal units (weight, length) cannot be sold with a quantity
                // above 1.
                if (qty > 1 && descrAndDec.n0_decimals_amount != 0) {
                    gws.dialogMsg(gws.lh.getMsg(50363, 0),
                            gws.lh.getMsg(51665, 0),
                            null);
                    return -1;
                }
                //end

                if (foundPLUs[aa].price == 0 && foundPLUs[aa].origprice == null && !isDept) {
                    gws.dialogMsg(gws.lh.getMsg(50363, 0),
                            gws.lh.getMsg(51580, 0) + " " + foundPLUs[aa].code + " " + gws.lh.getMsg(51666, 0),
                            null);
                    return -1;
                }

                //force qty
                if (!isPriceLabel) {
                    foundPLUs[aa].qty = qty;
                }

                // A price preset by the scale-label flow wins over every other pricing path for
                // this item.
                if (itemScalePrice != 0) {
                    BaseElvis.logger.fine("Item scale " + itemScalePrice + ", weight " + itemScaleWeight);
                    foundPLUs[aa].price = itemScalePrice;
                    foundPLUs[aa].weight = itemScaleWeight;
                } else if (foundPLUs[aa].isForcedPrice()) {
                    foundPLUs[aa].price = foundPLUs[aa].getForcedPrice();
                } else if ((!isDept && !foundPLUs[aa].pricereq && (foundPLUs[aa].price != 0 || !gws.deviceOptions.bl_prompt_for_price)
                        || labelPrice != 0)
                        && !gws.T_Manager.isOfflineRefundXct() || resumeInProgress) {

                    if (foundPLUs[aa].bl_sell_by_qty && !foundPLUs[aa].weightflg && !resumeInProgress) {
                        if (qty > 1) {
                            foundPLUs[aa].qty = qty;
                        } else {
                            // inputWithDecimalQty returns "-1" on cancel, which aborts the sale.
                            // Non-numeric input throws NumberFormatException.
                            foundPLUs[aa].qty = Integer.parseInt(inputWithDecimalQty(foundPLUs[aa].n0_unit_type));
                            if (foundPLUs[aa].qty == -1) {
                                return -1;
                            }
                        }
                    }
                } else {

                    // Prompt for a price unless free refunds use the PLU price and the item has a
                    // usable price. A label price always suppresses the prompt.
                    if (!gws.deviceOptions.bl_use_plu_price_on_free_refund || (isDept || foundPLUs[aa].pricereq
                            || (foundPLUs[aa].price == 0 && gws.deviceOptions.bl_prompt_for_price)) && labelPrice == 0) {
                        int inputPrice = 0;
                        // A price forced by the department dialog (e.g. a scale bag total) is used
                        // once and then cleared.
                        if (isDept && gws.askDept != null && gws.askDept.forcedPrice != 0) {
                            inputPrice = gws.askDept.forcedPrice;
                            gws.askDept.forcedPrice = 0;

                        } else {
                            inputPrice = Integer.parseInt(promptForPrice(null, null, gws));
                        }

                        //calcolo peso dal prezzo inserito
                        if (inputPrice != -1 && (foundPLUs[aa].n0_unit_type == 3 || foundPLUs[aa].n0_unit_type == 2)) {
                            foundPLUs[aa].weight = gws.eanManager.getItemWeightFromLabelPrice(foundPLUs[aa].price, inputPrice);
                            foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                        }
                        foundPLUs[aa].price = inputPrice;

                    }

                    gws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, gws);

                    //catch abort
                    if (foundPLUs[aa].price == -1) {
                        return -1;
                    }
                    // Offline refunds are sold as negative lines. origprice keeps the positive
                    // amount and the line is made non-discountable.
                    if (gws.T_Manager.isOfflineRefundXct()) {
                        SamMain.logger.info("Performing sell of negative item");
                        foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                        foundPLUs[aa].price = foundPLUs[aa].price * -1;
                        foundPLUs[aa].refund = true;
                        foundPLUs[aa].discountable = false;

                    }
                }

                /*controllo se bisogna disabilitare gli sconti in base alla data*/
                if (foundPLUs[aa].dt_discountable_from != null) {
                    Date today = new Date();
                    Date discountdate = null;
                    try {
                        discountdate = parseDate(foundPLUs[aa].dt_discountable_from);
                    } catch (ParseException e) {
                        discountdate = today;
                    }

                    // Discounts stay off until the start date has passed. If the date cannot be
                    // parsed, today is used, which also turns discounts off.
                    if (foundPLUs[aa].discountable && discountdate.compareTo(today) >= 0) {
                        BaseElvis.logger.warning("------- Product code : " + foundPLUs[aa].code + " is discountable from: " + discountdate + " set discountable = false");
                        foundPLUs[aa].discountable = false;
                    }
                }

                // etichette a prezzo: ricava il peso dal prezzo dell'etichetta
                int finalPriceForWeightCheck = foundPLUs[aa].price;
                String finalBarcodeForWeightCheck = originalBarcode != null ? originalBarcode : plu_code;

                if (gws.eanManager.isPriceLabel(finalBarcodeForWeightCheck, gws) || gws.eanManager.isLabelOfType(finalBarcodeForWeightCheck, "V1_PRICE_LABEL", gws)
                        || gws.eanManager.isLabelOfType(finalBarcodeForWeightCheck, "V1_PRICE_LABEL_DIV_10", gws)) {
                    // A price-format label on a sold-by-weight gram item is treated as a weight
                    // label and left for the weight branch below.
                    if (gws.eanManager.isPriceLabel(finalBarcodeForWeightCheck, gws) && foundPLUs[aa].weightflg && !foundPLUs[aa].bl_scanner_scale_chk && foundPLUs[aa].n0_unit_type == 2) {
                        BaseElvis.logger.info("Special case with sell_by_weight = true unit type GRAMS and price label. Assume it is a WEIGHT label!");
                        //non fare nulla in quanto è trattata come etichetta peso
                    } else {
                        if (foundPLUs[aa].price != 0) {
                            // Price label on an item with a unit price: the weight is derived from
                            // label price ÷ unit price, and the unit price is kept in origprice,
                            // before the label price replaces price.
                            foundPLUs[aa].weight = gws.eanManager.getItemWeightFromLabelPrice(foundPLUs[aa].price, labelPrice);
                            foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                            foundPLUs[aa].price = labelPrice;

                            if (foundPLUs[aa].n0_unit_type == 7) {
                                foundPLUs[aa].itemType = 15;
                            }
                        } else {
                            // A zero-priced item takes the label price as is, with no derived
                            // weight.
                            finalPriceForWeightCheck = labelPrice;
                            foundPLUs[aa].price = labelPrice;
                            foundPLUs[aa].weight = 0;
                        }
                    }
                }

                if (resumeInProgress) {
                    BaseElvis.logger.fine("Set weight " + resumedWeight + " for resumed PLU Code " + foundPLUs[aa].code);
                    foundPLUs[aa].weight = resumedWeight;
                }

                // Sold-by-weight together with the scanner-scale check is a conflicting item
                // definition, and the sale is always refused.
                if (foundPLUs[aa].weightflg && foundPLUs[aa].bl_scanner_scale_chk) {
                    BaseElvis.logger.warning("Bad definition for PLU " + foundPLUs[aa].code + " bl_scanner_scale_chk and bl_sell_by_weight are both TRUE. Not possible to sell it");
                    BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 1, "PLU", "Bad definition for PLU " + foundPLUs[aa].code + " bl_scanner_scale_chk and bl_sell_by_weight are both TRUE", gws.operator_id, "SAM", gws);
                    gws.dialogMsg(gws.lh.getMsg(50363, 0),
                            gws.lh.getMsg(51580, 0) + " " + foundPLUs[aa].code + " " + gws.lh.getMsg(51666, 0),
                            null);
                    return -1;
                }

                if (foundPLUs[aa].weightflg && !foundPLUs[aa].bl_scanner_scale_chk && !isResumeInProgress()) {

                    int rc = checkUnitOfMeasureForWeightItems(foundPLUs[aa].n0_unit_type, foundPLUs[aa].code, descrAndDec);

                    if (rc == -1) {
                        return rc;
                    }

                    if (gws.eanManager.isWeightLabel(finalBarcodeForWeightCheck, gws)
                            || gws.eanManager.isLabelOfType(finalBarcodeForWeightCheck, "WEIGHT_LABEL", gws)
                            || gws.eanManager.isPriceLabel(finalBarcodeForWeightCheck, gws)) {

                        BaseElvis.logger.fine("Weight Label! Price x kilos is " + foundPLUs[aa].price);
                        foundPLUs[aa].weight = labelPrice;
                        BaseElvis.logger.fine("Weight Label! Weight is " + foundPLUs[aa].weight);
                        // Weight-label price: price per unit times weight, scaled by the unit's
                        // decimals. For example 1299 per kg × 500 g / 10^3 = 649.5, which rounds
                        // to 650. The label value in labelPrice is taken as the weight here.
                        foundPLUs[aa].price = (int) (Math.round(((float) foundPLUs[aa].price) * foundPLUs[aa].weight / Math.pow(10, descrAndDec.n0_decimals_amount)));
                        BaseElvis.logger.fine("Weight Label! final price is " + foundPLUs[aa].price);
                    } else {
                        rc = -1;
                        // The scale is tried only for unit types 2 and 3 and only when both flags
                        // are on. If the scale gives -1, the weight is typed in instead.
                        if (Parms.calcPriceFromScaleWeight && SAMRuntimeParms.enableScale && (foundPLUs[aa].n0_unit_type == 2 || foundPLUs[aa].n0_unit_type == 3)) {
                            rc = sellByWeightFromScale(foundPLUs[aa]);
                        }

                        if (rc == -1) {
                            rc = Integer.parseInt(inputWithDecimalQty(foundPLUs[aa].n0_unit_type));
                        }

                        // A weight of 0 from the scale is refused as -1. A negative value, i.e. a
                        // cancel, is returned unchanged.
                        if (rc <= 0) {
                            if (rc == 0) {
                                rc = -1;
                                BaseElvis.logger.warning("No weight received from scale. DO NOT allow selling of this item!");
                            }
                            return rc;
                        }

                        foundPLUs[aa].weight = rc;
                        // Prima la bilancia poi il prezzo

                        //assegnazione del prezzo::
                        //inserisce il prezzo nell'origprice
                        if (foundPLUs[aa].price != 0) {
                            foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                        } else {
                            //se non esiste ricava il prezzo dall'origprice
                            foundPLUs[aa].price = Integer.parseInt(foundPLUs[aa].origprice);
                        }

                        //calcola il prezzo dividendo per i decimali in base al tipo di unità
                        foundPLUs[aa].price = (int) (Math.round(((float) foundPLUs[aa].price) * foundPLUs[aa].weight / Math.pow(10, descrAndDec.n0_decimals_amount)));
                        BaseElvis.logger.fine("Unit  " + foundPLUs[aa].n0_unit_type + " weight " + foundPLUs[aa].weight + " calc. price " + foundPLUs[aa].price);

                    }
                }


                /* verifica sulla bilancia del peso effettivo per le etichette a prezzo */
                boolean shouldCheckPriceLabel = Parms.checkWeightLabelOnScale
                        && SAMRuntimeParms.enableScale
                        && !foundPLUs[aa].weightflg
                        && !this.isResumeInProgress()
                        && (foundPLUs[aa].bl_scanner_scale_chk || gws.eanManager.isCheckPriceLabel(finalBarcodeForWeightCheck, gws));
                if (shouldCheckPriceLabel) {
                    if (Lock.GetLock(gws)) {
                        Scale.setMute(false);

                        // prepare current weight dialog
                        String paddedPrice = StringUtils.leftPad("" + finalPriceForWeightCheck, 6, "0");
                        String paddedDescription = StringUtils.rightPad(foundPLUs[aa].descr, 13, " ");
                        HashMap<String, String> askWeightParms = new HashMap<>();
                        askWeightParms.put("price", paddedPrice);
                        askWeightParms.put("description", paddedDescription);
                        askWeightParms.put("mode", "CheckLabelPrice");

                        Scanner.enable(gws, false);
                        Scale.setCurrentPLU(foundPLUs[aa]);
                        Scale.setState("plu:get:weight", gws);

                        JsonObjectNodeBuilder dialogParms = gws.jsonFactory.BuildParms(
                                new ParmVal("Title", gws.lh.getMsg(51582, 0)),
                                new ParmVal("Info1", gws.lh.getMsg(51418, 0) + " " + Scale.currentPLU.descr.trim()),
                                new ParmVal("CancelCallback", "CMD_CHECK_WEIGHT_LABEL_SALE_UNDO"),
                                new ParmVal("CancelButton", gws.lh.getMsg(50369, 0))
                        );
                        if (!gws.script.isPldPlayBackRunning()) {
                            gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", dialogParms, null, null, 0, gws);
                        }

                        // wait for scale
                        Plu soldPLU = Scale.waitForWeightAlignment("plu:get:weight", gws, 0, 0, askWeightParms);

                        if (soldPLU != null && Scale.checkWeightLabelUndo) {
                            BaseElvis.logger.info("checkWeightLabelOnScale UNDO");
                            Scale.setCurrentPLU(null);
                            Scale.checkWeightLabelOverride = false;
                            Scale.checkWeightLabelUndo = false;
                            gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, gws);
                            Scanner.enable(gws, true);
                            return -1;
                        }

                        if (Scale.checkWeightLabelOverride && soldPLU != null) {
                            BaseElvis.logger.info("FOUNDPLU PRICE: " + foundPLUs[aa].origprice
                                    + " SOLDPLU WEIGHT: " + soldPLU.weight + " DECIMALS: "
                                    + descrAndDec.n0_decimals_amount);
                            // On a weight override the price is recomputed from origprice and the
                            // weighed amount, not from the label. origprice must hold a parseable
                            // number here.
                            foundPLUs[aa].price = (int) (Math.round(((float) Integer.parseInt(foundPLUs[aa].origprice)) * soldPLU.weight / Math.pow(10, descrAndDec.n0_decimals_amount)));
                            BaseElvis.logger.info("FOUNDPLU FINAL PRICE: " + foundPLUs[aa].price);
                        }

                        if (soldPLU != null) {
                            BaseElvis.logger.info(
                                    "foundPLUs[aa] PRICE:     " + foundPLUs[aa].price
                                    + " soldPLU \t\t PRICE: " + soldPLU.price);

                            BaseElvis.logger.info(
                                    "foundPLUs[aa] ORIGPRICE: " + foundPLUs[aa].origprice
                                    + " soldPLU ORIGPRICE: " + soldPLU.origprice);

                            BaseElvis.logger.info(
                                    "foundPLUs[aa] WEIGHT:    " + foundPLUs[aa].weight
                                    + " soldPLU    WEIGHT: " + soldPLU.weight);
                        }

                        if (soldPLU != null) {
                            foundPLUs[aa].weight = soldPLU.weight;
                        } else {
                            foundPLUs[aa].weight = 0;
                        }

                        Scale.checkWeightLabelOverride = false;
                        Scale.checkWeightLabelUndo = false;

                        Scanner.enable(gws, true);
                        gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, gws);
                        BaseElvis.logger.info("checkWeightLabelOnScale COMPLETE");
                        Scale.setMute(true);

                    }
                }

                // The line shows the scanned barcode, for example with the price label. The
                // looked-up article code is kept in codeToLog.
                if (originalBarcode != null) {
                    foundPLUs[aa].code = new String(originalBarcode);
                    foundPLUs[aa].codeToLog = plu_code;
                }
                if (surrogateItem) {
                    foundPLUs[aa].itemType = 5;
                } else if (isDept) {
                    foundPLUs[aa].itemType = 7;
                } else if (foundPLUs[aa].itemType != 15 && foundPLUs[aa].itemType != 18 && foundPLUs[aa].itemType != 19 
                        && foundPLUs[aa].itemType != 16 && foundPLUs[aa].itemType != 17 && foundPLUs[aa].itemType != 10) {
                    foundPLUs[aa].itemType = 0;
                }

                // Kitchen 100 marks a course separator, and only one may be sold per transaction.
                if (n0Kitchen == 100 && gws.T_Manager.getCourseSeparatorIndex() != -1) {
                    BaseElvis.logger.warning("Separator Item already sold. SKIPPED!!!");
                    return -1;
                }

                // A supervisor request raised during this flow cancels the sale.
                if (gws.supervisor.waitingForSupervisor) {
                    return -1;
                }

                BaseElvis.logger.finest("Item Type is " + foundPLUs[aa].itemType);
                BaseElvis.logger.info("Device Type " + gws.getDeviceType() + " SCO With SCALE " + Parms.bSCOWithScale);

                // On SCO with a scale the sale waits until the weight is aligned. A null result,
                // e.g. a timeout or cancel, aborts the sale.
                if (gws.getDeviceType() == 20 && Parms.bSCOWithScale) {

                    if (performSCOSale(foundPLUs[aa], gws) == false) {
                        return -1;
                    }

                    Plu returnedPLU = Scale.waitForWeightAlignment("plu:get:weight", gws, 0, 0);

                    if (returnedPLU == null) {
                        return -1;
                    }

                    Scale.setCurrentPLU(null);
                }

                if (checkManagerSale(foundPLUs[aa], gws) == false) {
                    return -1;
                }

                // For these device types, agreement, employee-discount and voucher lines may never
                // outnumber seat ("coperto") lines. Agreement and employee-discount items are not
                // sent to PIM with the linked item.
                if (gws.getDeviceType() == 17 || gws.getDeviceType() == 24) {
                    int howManyConvenzione = gws.T_Manager.getHowManyConvenzione();
                    int howManyCoperto = gws.T_Manager.getHowManyCoperto();
                    int howManyEmplDisc = gws.T_Manager.getHowManyEmplDisc();
                    int howManyVoucherDisc = gws.T_Manager.getHowManyVoucherDisc();
                    BaseElvis.logger.info("Before: Coperti " + howManyCoperto + " Convenzioni " + howManyConvenzione + " Sconto Dip. " + howManyEmplDisc + " Vouchers " + howManyVoucherDisc);

                    if (gws.rgh.getSzSeatItemCode().equals(foundPLUs[aa].code)) {
                        howManyCoperto++;
                    }

                    if (gws.rgh.getSzConventionCode().equals(foundPLUs[aa].code)) {
                        howManyConvenzione++;
                        sendItemToPim = false;
                    }

                    if (gws.rgh.getSzEmplDiscCode().equals(foundPLUs[aa].code)) {
                        howManyEmplDisc++;
                        sendItemToPim = false;
                    }

                    if (gws.rgh.getSzVoucherDiscount().equals(foundPLUs[aa].code)) {
                        howManyVoucherDisc++;
                    }

                    BaseElvis.logger.info("Item code sold: " + foundPLUs[aa].code);
                    BaseElvis.logger.info("AFTER:  Coperti " + howManyCoperto + " Convenzioni " + howManyConvenzione + " Sconto Dip. " + howManyEmplDisc + " Vouchers " + howManyVoucherDisc);

                    if (howManyConvenzione > howManyCoperto) {
                        gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51386, 0), "notfound.png");
                        return -1;
                    }
                    if (howManyEmplDisc > howManyCoperto) {
                        gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51387, 0), "notfound.png");
                        return -1;
                    }
                    if (howManyVoucherDisc > howManyCoperto) {
                        gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51388, 0), "notfound.png");
                        return -1;
                    }
                    // A side dish sold outside a menu is free if the operator confirms it.
                    if (isSideDish(foundPLUs[aa].code, gws) && foundPLUs[aa].sz_menu_code == null) {
                        foundPLUs[aa].price = 0;
                    }
                }

                // linked item
                if (linkedPLU != null) {
                    foundPLUs[aa].sz_linked_barcode = linkedPLU.code;
                }
                // The main item goes first, so the linked item is placed right after it.
                gws.T_Manager.usedPointsAsDiscount += _bookedTriggerPoints;
                itemIndex = sendItemToGui(foundPLUs[aa], qty, isEcommerce, true, false, gws, -1, forceSacchettone);
                if (linkedPLU != null) {
                    itemIndex = sendItemToGui(linkedPLU, qty, isEcommerce, sendItemToPim, false, gws, -1, forceSacchettone);
                }
                
                return itemIndex;
            }

        return -1;

    }

    // doubles single quotes so the value can be embedded in an SQL string literal
    private static String escapeSql(String value) {
        // Single quotes are doubled so a value can sit in an SQL string literal, e.g. O'Brien
        // becomes O''Brien. Null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    private AttributeJExtraDet getItemAttributes(String pluCode, Sam_2 gws) {
        String _query = "SELECT * FROM elvispos.assign_attribute_to_item WHERE "
                + " sz_code = '" + escapeSql(pluCode) + "' "
                + " AND n0_company_id = " + gws.Company_id
                + " AND (n0_logo_id = " + gws.Logo_id + " OR n0_logo_id IS NULL)"
                + " AND (n0_store_id = " + gws.Store_id + " OR n0_store_id IS NULL)"
                + " AND dt_deleted IS NULL LIMIT 1";

        try {
            BaseElvis.logger.info("QRY:" + _query);
            String _result = SendYB.execute(1003, _query, gws);
            BaseElvis.logger.info("RES:" + _result);
            if (!BaseElvis.isQueryResultOk(_result)) {
                return null;
            }

            AssignAttrToItem[] _attrs_gen = BaseElvis.gson.fromJson(_result, AssignAttrToItem[].class);
            if (_attrs_gen == null) {
                return null;
            }
            // Exactly one attribute row is expected. None or several give no attributes.
            if (_attrs_gen.length != 1) {
                return null;
            }

            return this.loadJExtraDetFromGen(_attrs_gen[0].j_extra);

        } catch (Exception e) {
            BaseElvis.logger.info("Error parsing AssignAttrToItem");
        }
        return null;
    }

    /**
     * Each j_extra entry sets the AttributeJExtraDet field of the same name from its note text.
     * Unknown names or unsupported types are skipped. A bad number logs and leaves the default.
     */
    private AttributeJExtraDet loadJExtraDetFromGen(AttributeJExtra[] j_extra) {
        if (j_extra == null) {
            return null;
        }

        AttributeJExtraDet atjed = new AttributeJExtraDet();
        Class<? extends Object> jExtraDet = atjed.getClass();
        Field propField;
        for (int i = 0; i < j_extra.length; i++) {

            try {
                BaseElvis.logger.info("j_extra.name: " + j_extra[i].name + " j_extra.note: " + j_extra[i].note);
                propField = jExtraDet.getDeclaredField(j_extra[i].name);
                propField.setAccessible(true);
            } catch (Exception e) {
                BaseElvis.logger.info("j_extra.name: " + j_extra[i].name + " NOT FOUND");
                continue;
            }

            try {
                // Matches Class.toString() of the field type: "boolean", "int" or "class
                // java.lang.String".
                switch ("" + propField.getType()) {
                    case "boolean":
                        BaseElvis.logger.info("SET boolean field");
                        boolean val = Boolean.parseBoolean(j_extra[i].note);
                        propField.setBoolean(atjed, val);
                        break;
                    case "int":
                    case "integer":
                        BaseElvis.logger.info("SET int field");
                        int tmpin = Integer.parseInt(j_extra[i].note);
                        propField.setInt(atjed, tmpin);
                        break;
                    case "class java.lang.String":
                        BaseElvis.logger.info("SET String field");
                        String tmp = j_extra[i].note;
                        propField.set(atjed, tmp);
                        break;
                    default:
                        BaseElvis.logger.info("Field not handled");
                        break;
                }
            } catch (Exception e) {
                if (BaseElvis.logger != null) {
                    BaseElvis.logger.logException(e);
                }
            }
        }

        return atjed;
    }

    private boolean giftItemTriggerCheck(AttributeJExtraDet j_extra, Sam_2 gws) {

        BaseElvis.logger.info("check gift trigger item");

        // Each failing path takes back the threshold points booked by the caller, so the running
        // total stays correct.
        if (!gws.T_Manager.isCustomerDefined()) {
            gws.dialogMsg(gws.lh.getMsg(51708, 0), gws.lh.getMsg(51899, 0), null);
            BaseElvis.logger.warning("Missing fidelity card not possible selling of trigger item");
            gws.T_Manager.usedPointsAsDiscount -= j_extra.n0_point_threshold;
            return false;
        } else if (gws.T_Manager.getBalanceDue() < (j_extra.n0_discount_amount)) {
            gws.dialogMsg(gws.lh.getMsg(51708, 0), gws.lh.getMsg(51900, 0), null);
            BaseElvis.logger.warning("Balace due " + gws.T_Manager.getBalanceDue() + " <  discount " + j_extra.n0_discount_amount);
            gws.T_Manager.usedPointsAsDiscount -= j_extra.n0_point_threshold;
            return false;
        }

        // Only one non-voided gift trigger item (type 18) may be in the transaction. The caller
        // has not added the new line yet.
        if (gws.T_Manager.pluArray != null) {
            for (int i = 0; i < gws.T_Manager.getItemLines(); i++) {
                if (gws.T_Manager.pluArray[i].itemType == 18 && gws.T_Manager.pluArray[i].voided == false) {
                    gws.dialogMsg(gws.lh.getMsg(51708, 0), gws.lh.getMsg(51901, 0), null);
                    BaseElvis.logger.info("gift trigger item already sold : " + gws.T_Manager.pluArray[i].code);
                    gws.T_Manager.usedPointsAsDiscount -= j_extra.n0_point_threshold;
                    return false;
                }
            }
        }

        // Needs at least one customer. The caller has checked that a customer is defined.
        Customer customer = gws.T_Manager.customerArray.get(0);
        int availablePoints = customer.getAvailablePts4Payment(gws.T_Manager.tempBookedPoints);
        BaseElvis.logger.info("availablePoints: " + availablePoints + " points to be used: " + j_extra.n0_point_threshold);
        BaseElvis.logger.info("TusedPointsForGift: " + gws.T_Manager.usedPointsForGift + " usedPointsAsDiscount: " + gws.T_Manager.usedPointsAsDiscount);
        // Points available plus points loaded in this sale must cover all gift and discount points
        // booked so far, including this item.
        if (availablePoints + gws.T_Manager.loadPoints < gws.T_Manager.usedPointsForGift + gws.T_Manager.usedPointsAsDiscount) {
            gws.T_Manager.usedPointsAsDiscount -= j_extra.n0_point_threshold;
            gws.dialogMsg(gws.lh.getMsg(51708, 0), gws.lh.getMsg(51902, 0) + ". Necessari: " + (j_extra.n0_point_threshold)
                    + " disponibili: " + ((availablePoints + gws.T_Manager.loadPoints) - (gws.T_Manager.usedPointsForGift)), null);
            return false;
        }

        return true;

    }

    /**
     * Checks whether the customer has enough points for a gift purchase.
     *
     * @param j_extra
     * @param gws
     * @return
     */
    private boolean giftItemPointCheck(AttributeJExtraDet j_extra, Sam_2 gws) {

        BaseElvis.logger.info("check gift point item");

        // Needs a customer. The caller checks isCustomerDefined before this.
        Customer customer = gws.T_Manager.customerArray.get(0);
        int availablePoints = customer.getAvailablePts4Payment(gws.T_Manager.tempBookedPoints);
        BaseElvis.logger.info("availablePoints: " + availablePoints + " points to be used: " + j_extra.gift_item_point);
        BaseElvis.logger.info("PusedPointsForGift: " + gws.T_Manager.usedPointsForGift + " usedPointsAsDiscount: " + gws.T_Manager.usedPointsAsDiscount);

        if (availablePoints + gws.T_Manager.loadPoints < gws.T_Manager.usedPointsForGift + gws.T_Manager.usedPointsAsDiscount) {
            gws.T_Manager.usedPointsForGift -= j_extra.gift_item_point;
            gws.dialogMsg(
                    gws.lh.getMsg(51708, 0),
                    gws.lh.getMsg(51902, 0) + ". Necessari: " + (j_extra.gift_item_point)
                    + " disponibili: " + Math.abs(((availablePoints + gws.T_Manager.loadPoints) - ((gws.T_Manager.usedPointsAsDiscount + gws.T_Manager.usedPointsForGift)))),
                    null
            );
            return false;
        }

        return true;

    }

    //controllo che le unità di vendita siano compatibili con la vendita a peso
    private int checkUnitOfMeasureForWeightItems(int unit_type, String code, ItemUnitDescrAndDecimals uom) {
        // Weight sales need unit type 2, 3, 30, 32 or 59. 0 means the unit is missing.
        if (unit_type == 0) {
            gws.dialogMsg(gws.lh.getMsg(50363, 0), gws.lh.getMsg(51580, 0) + " " + code
                    + gws.lh.getMsg(51667, 0), null);
            return -1;
        } else if (unit_type != 2 && unit_type != 3 && unit_type != 30
                && unit_type != 32 && unit_type != 59) {
            gws.dialogMsg(gws.lh.getMsg(50363, 0), gws.lh.getMsg(51580, 0) + " " + code
                    + " is defined with wrong unit of measure " + uom.sz_default_descr, null);
            return -1;
        }

        return 0;
    }

    private boolean isSideDish(String code, Sam_2 gws) {

        String categoryQuery = "select n0_category from restaurant.items_new where sz_item_code = ':<code>' ";
        categoryQuery = categoryQuery.replaceFirst(":<code>", escapeSql(code) + "");

        String categoryNumber = SendYB.execute(1002, categoryQuery, gws);

        if (!BaseElvis.isQueryResultOk(categoryNumber)) {
            return false;
        }

        // Only items in the combined-sell category, with the operator's confirmation, count as
        // side dishes. The query must return a single integer.
        if (Integer.parseInt(categoryNumber) == gws.rgh.getCombinedSellCategory()) {
            boolean dialogResponse = gws.AreYouSure(gws.lh.getMsg(51683, 0), gws.lh.getMsg(51684, 0), "question.png", null);

            if (dialogResponse) {
                return true;
            }
        }

        return false;
    }

    private int sellByWeightFromScale(Plu p) {
        HashMap<String, String> askWeightParms = new HashMap<>();
        String paddedPrice = StringUtils.leftPad("" + p.price, 6, "0");
        String paddedDescription = StringUtils.rightPad(p.descr, 13, " ");

        Scale.setMute(false);

        Scanner.enable(gws, false);
        Scale.setCurrentPLU(p);
        Scale.setState("plu:get:weight", gws);

        JsonObjectNodeBuilder dialogParms = gws.jsonFactory.BuildParms(
                new ParmVal("Title", gws.lh.getMsg(51664, 0)),
                new ParmVal("Info1", gws.lh.getMsg(51669, 0) + " " + gws.lh.getMsg(51418, 0) + " " + Scale.currentPLU.descr.trim() + " " + gws.lh.getMsg(51670, 0)),
                new ParmVal("CancelCallback", "CMD_SELL_BY_WEIGHT_UNDO"),
                new ParmVal("CancelButton", gws.lh.getMsg(50369, 0))
        );
        gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", dialogParms, null, null, 0, gws);

        askWeightParms.put("price", paddedPrice);
        askWeightParms.put("description", paddedDescription);
        askWeightParms.put("mode", "SellByWeight");
        if (p.n0_tare != 0) {
            askWeightParms.put("tare", p.n0_tare + "");
        }

        Plu soldPLU = Scale.waitForWeightAlignment("plu:get:weight", gws, 0, 0, askWeightParms);

        if (soldPLU != null && Scale.checkWeightLabelUndo) {
            BaseElvis.logger.info("sellByWeightFromScale UNDO");
            Scale.setCurrentPLU(null);
            // On undo, currentWeight becomes -1 without weight confirmation and 0 with it. The
            // caller then either asks for a typed weight or refuses the sale.
            if (Parms.askWeightConfirm == false) {
                Scale.currentWeight = -1;
            } else {
                Scale.currentWeight = 0;
            }

            Scale.askWeightToJhim(gws);
            Scale.setMute(true);
        }

        Scale.checkWeightLabelOverride = false;
        Scale.checkWeightLabelUndo = false;

        Scanner.enable(gws, true);
        gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, gws);
        BaseElvis.logger.info("sellByWeightFromScale COMPLETE");
        Scale.setMute(true);

        // The scale weight, -1 or 0 on undo.
        return Scale.currentWeight;
    }

    private Boolean performSCOSale(Plu p, Sam_2 gws) {
        int labelPrice = 0;

        if (gws.eanManager.isPriceLabel(p.code, gws) || gws.eanManager.isLabelOfType(p.code, "V1_PRICE_LABEL", gws)
                || gws.eanManager.isLabelOfType(p.code, "V1_PRICE_LABEL_DIV_10", gws)) {
            labelPrice = gws.eanManager.getItemPrice(p.code, gws);
        }

        gws.trainer.closeTutorial(false);

        /* Richiesta della quantità se attiva la modalità ASK */
        if (gws.qtyMode.equals("ASK")) {
            BaseElvis.logger.info("SONO QUI?");
            int response = -1;

            JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
                    new ParmVal("Title", gws.lh.getMsg(15, 0)),
                    new ParmVal("Image", "numbers.png"),
                    new ParmVal("Label", gws.lh.getMsg(35, 0)),
                    new ParmVal("Type", "NUMERIC"),
                    new ParmVal("Mask", "0"),
                    new ParmVal("Minlen", "1"),
                    new ParmVal("Maxlen", "2"),
                    new ParmVal("Callbackconfirm", "SET_ITEM_QTY"),
                    new ParmVal("Callbackabort", "CANCEL_INPUT"),
                    new ParmVal("Default", "")
            );
            gws.jsonFactory.sendJson(
                    "GUI",
                    "GET_INPUT",
                    parm, null, null, 0, gws
            );
            String szInput = gws.waitSync.execute("GENERIC_INPUT", true);

            gws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, gws);
            BaseElvis.logger.info("Input received. Quantity = " + szInput);

            try {
                response = Integer.parseInt(szInput);
            } catch (NumberFormatException e1) {
                response = -1;
            }

            gws.guiHandler.setQtyMode("DEFAULT");
            // Empty, zero or non-numeric input sells one unit.
            if (response <= 0) {
                p.qty = 1;
            } else {
                p.qty = response;
            }
        }

        Scale.setCurrentPLU(p);

        //Gestione pannello pesi di riferimento
        if (Scale.state.equals("plu:weight:inspect")) {
            ArrayList<WeightRefDetails> weightRefs = new ArrayList<>();
            Scale.currentPLU.weightReferences = gws.weightManager.getReferenceWeights(p);

            if (Scale.currentPLU.weightReferences != null) {
                for (WeightRefDetails wrd : Scale.currentPLU.weightReferences) {
                    weightRefs.add(wrd);
                }
            }
            String title = '[' + Scale.currentPLU.code + "] " + Scale.currentPLU.descr;
            gws.guiHandler.listDialog.update(new ListDialog("weight-references", title, weightRefs));
            Scale.sendWeightToGUI(gws);
            return false;
        }

        // Items that need a price leave supervisor mode before weighing.
        if (p.pricereq && gws.supervisor.supervisorMode) {
            gws.supervisor.setSupervisorMode(false);
            gws.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", gws.jsonFactory.BuildParms(
                    new ParmVal("Enable", false)
            ), null, null, 0, gws);
        }

        if (!gws.supervisor.supervisorMode) {
            gws.supervisor.scheduleHelp(10);
        }

        Scale.setState("plu:get:weight", gws);

        return true;
    }

    public boolean checkManagerSale(Plu plu, Sam_2 gws) {
        CheckOperatorAuth checkOperatorAuth = new CheckOperatorAuth();
        if (plu.bl_supervisor_sale_only) {
            if (checkOperatorAuth.exec("$SALE_MANAGER$", gws.operatorLogIn.getGroup(), gws)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Accepts both "yyyy-MM-dd HH:mm:ss" and the ISO "yyyy-MM-dd'T'HH:mm:ss". Only the second
     * failure is thrown.
     */
    public Date parseDate(String dstr) throws ParseException {
        Date d;
        try {
            d = this.f1.parse(dstr);
        } catch (ParseException e) {
            d = this.f2.parse(dstr);
        }

        return d;
    }

    public Plu lookup(String plu_code, boolean isEcommerce, Sam_2 gws) throws RemoteException {
        return lookup(plu_code, isEcommerce, true, gws);
    }

    public Plu lookup(String plu_code, boolean isEcommerce, boolean showError, Sam_2 gws) throws RemoteException {
        DbAccessByNick dbn = new DbAccessByNick();
        String txtToSpeech = null;
        String originalEan = null;
        int labelPrice = 0;
        if (plu_code == null) {
            Scanner.enable(gws, false);
            JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
                    new ParmVal("Title", gws.lh.getMsg(31, 0)),
                    new ParmVal("Image", "notfound.png"),
                    new ParmVal("Info3", txtToSpeech = gws.lh.getMsg(29, 0)),
                    new ParmVal("Button", gws.lh.getMsg(30, 0)),
                    new ParmVal("Callback", "INFO_DIALOG_CLOSE")
            );
            gws.jsonFactory.sendJson(
                    "GUI",
                    "INFO_DIALOG_OPEN",
                    parm, null, null, 0, gws
            );
            if (txtToSpeech != null) {
                parm = gws.jsonFactory.BuildParms(
                        new ParmVal("Text", txtToSpeech)
                );
                gws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", parm, null, null, 0, gws);
            }

            return null;
        }

        plu_code = plu_code.trim();
        if (gws.deviceOptions.bl_cut_leading_zeroes) {
            plu_code = gws.eanManager.cutLeadingZeroes(plu_code);
        }

        //gestione prezzi da labels
        labelPrice = 0;
        originalEan = null;
        if (gws.eanManager.isPriceLabel(plu_code, gws) || gws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL", gws)
                || gws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL_DIV_10", gws)) {
            labelPrice = gws.eanManager.getItemPrice(plu_code, gws);
            originalEan = new String(plu_code);
            //ricava il codice articolo dall'etichetta
            if (gws.deviceOptions.bl_zero_filled_price_label) {
                plu_code = gws.eanManager.getCodeZeroFilled(plu_code, gws);

            } else {
                plu_code = gws.eanManager.getFixPartItemCode(plu_code, gws);
                if (plu_code == null) {
                    Scanner.enable(gws, false);
                    showGetPriceFromLabelError(gws);
                    return null;
                }
            }
            BaseElvis.logger.info("This is a price label code=" + plu_code + " price=" + labelPrice);
        }

        {
            dbn.szNickName = pluStmtNick;
            if (sell_date == null) {
                sell_date = getSellDate();
            }
            dbn.paramValuesMap.put("sz_item_ref_no", plu_code);

            //ricerca anche sul secondo codice per questo retailer
            if ("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) {
                dbn.paramValuesMap.put("sz_item_ref_no2", plu_code);
            }
            //end
            dbn.paramValuesMap.put("n0_logo_id", gws.Logo_id);
            dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(gws.store.n0lkstorenumber));
            dbn.paramValuesMap.put("dt_date_from", sell_date);
            dbn.paramValuesMap.put("dt_date_to", sell_date);

            String q_result = SendYB.execute(10001, dbn, gws);

            BaseElvis.logger.info("QUERY RESULT: " + q_result);

            Plu[] pluArray = null;

            if (BaseElvis.isQueryResultOk(q_result) && !q_result.equalsIgnoreCase("null")) {
                pluArray = BaseElvis.gson.fromJson(q_result, Plu[].class);
                if (pluArray == null) {
                    if (showError) {
                        gws.errorManager.exec("SAM", "0009",
                                "Errore recuperando il codice " + plu_code, gws);
                    }
                    return null;
                }
            } else {
                BaseElvis.logger.info("RESULT:<" + q_result + "<end>");

                /**
                 * * handle "21" barcodes as "20" **
                 */
                if (gws.deviceOptions.bl_switch2021 && plu_code.startsWith("21")) {
                    BaseElvis.logger.info("RETAILER_A: Retry with 20 ");
                    plu_code = plu_code.replaceFirst("21", "20");

                    dbn = new DbAccessByNick();
                    dbn.szNickName = pluStmtNick;

                    dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
                    //ricerca anche sul secondo codice per questo retailer
                    if ("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) {
                        dbn.paramValuesMap.put("sz_item_ref_no2", plu_code);
                    }
                    dbn.paramValuesMap.put("n0_logo_id", gws.Logo_id);
                    dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(gws.store.n0lkstorenumber));
                    dbn.paramValuesMap.put("dt_date_from", sell_date);
                    dbn.paramValuesMap.put("dt_date_to", sell_date);

                    q_result = SendYB.execute(10001, dbn, gws);

                    if (BaseElvis.isQueryResultOk(q_result) && !q_result.equalsIgnoreCase("null")) {
                        pluArray = BaseElvis.gson.fromJson(q_result, Plu[].class);
                        if (pluArray == null) {
                            if (showError) {
                                gws.errorManager.exec("SAM", "0009",
                                        "Errore recuperando il codice " + plu_code, gws);
                            }
                            return null;
                        }
                    }
                }

                if (!BaseElvis.isQueryResultOk(q_result)
                        || q_result.equalsIgnoreCase("null")) {
                    BaseElvis.logger.info("###ITEM_NOT_FOUND<" + plu_code + ">");
                    BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 50, "ITEM NOT FOUND", plu_code + "", gws.operator_id, "SAM", gws);
                    if (!isEcommerce) {
                        Scanner.enable(gws, false);
                        JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
                                new ParmVal("Title", gws.lh.getMsg(31, 0)),
                                new ParmVal("Image", "notfound.png"),
                                new ParmVal("Info3", "Codice " + plu_code + " " + (txtToSpeech = gws.lh.getMsg(29, 0))),
                                new ParmVal("Button", gws.lh.getMsg(30, 0)),
                                new ParmVal("Callback", "INFO_DIALOG_CLOSE")
                        );
                        gws.jsonFactory.sendJson(
                                "GUI",
                                "INFO_DIALOG_OPEN",
                                parm, null, null, 0, gws
                        );
                        if (txtToSpeech != null) {
                            parm = gws.jsonFactory.BuildParms(
                                    new ParmVal("Text", txtToSpeech)
                            );
                            gws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", parm, null, null, 0, gws);
                        }
                        return null;
                    }

                    pluArray = new Plu[1];
                    pluArray[0] = new Plu();
                    pluArray[0].code = new String(plu_code);
                    pluArray[0].descr = gws.deviceOptions.sz_def_itm_descr;
                    pluArray[0].price = 0;
                    pluArray[0].origprice = "0";
                    pluArray[0].qty = 1;
                    pluArray[0].discount = 0;
                    pluArray[0].voided = false;
                    pluArray[0].refund = false;
                    pluArray[0].dept = gws.deviceOptions.n0_def_dept + "";
                    pluArray[0].vat = gws.deviceOptions.sz_default_vat;
                    pluArray[0].discountable = false;
                    pluArray[0].bl_celiac = false;
                    pluArray[0].exclude_bolloni = true;
                }
            }

            for (int aa = 0; aa < pluArray.length; aa++) {

                if (pluArray[aa] == null) {
                    continue;
                }

                // Price prompt when one is required and no label price exists, or for zero-price
                // items when prompting is on. Skipped during a resume.
                if ((pluArray[aa].pricereq && labelPrice == 0) || (pluArray[aa].price == 0 && gws.deviceOptions.bl_prompt_for_price)) {

                    if (!resumeInProgress) {
                        pluArray[aa].price = Integer.parseInt(promptForPrice(null, null, gws));
                        gws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, gws);

                        if (pluArray[aa].price == -1) {
                            return null;
                        }
                    }
                }

                // A label price here always marks the item as weighed, with the weight derived
                // from unit price and label price.
                if (labelPrice != 0) {
                    pluArray[aa].weight = gws.eanManager.getItemWeightFromLabelPrice(pluArray[aa].price, labelPrice);
                    pluArray[aa].origprice = pluArray[aa].price + "";
                    pluArray[aa].price = labelPrice;
                    pluArray[aa].weightflg = true;
                } else {
                    pluArray[aa].weight = 0;
                }

                if (gws.supervisor.waitingForSupervisor) {
                    return null;
                }

                BaseElvis.logger.info("Device Type " + gws.getDeviceType() + " SCO With SCALE " + Parms.bSCOWithScale);

                if (gws.getDeviceType() == 20 && Parms.bSCOWithScale) {

                    if (performSCOSale(pluArray[aa], gws) == true) {
                        //WAIT TO THE SCALE DRIVER TO SEND WT
                        Plu soldItem = Scale.waitForWeightAlignment("plu:get:weight", gws, 0, 0);

                        if (soldItem != null) {
                            Scale.setCurrentPLU(null);
                            return soldItem;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }

                if (originalEan != null) {
                    pluArray[aa].code = new String(originalEan);
                }
                pluArray[aa].itemType = 0;
                // Always returns the first row.
                return pluArray[0];
            }
        }

        return null;
    }

    public int sendListToGUI(Object[] itemList, String titolo, Sam_2 gws) {
        
        MainElvis.logger.info("Display Item LIST");
        JsonArrayNodeBuilder itemArray = gws.jsonFactory.BuildParmsArray(itemList, MainElvis.logger);
        JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
                new ParmVal("Title", gws.lh.getMsg(51583, 0) + titolo),
                new ParmVal("Info1", gws.lh.getMsg(51584, 0)),
                new ParmVal("Info2", " "),
                new ParmVal("Button", gws.lh.getMsg(28, 0)),
                new ParmVal("Type", "list"),
                new ParmVal("Callback", "RESUMEID"),
                new ParmVal("Tenders", itemArray),
                new ParmVal("Items", itemArray)
        );
        String s = gws.jsonFactory.Build("SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, parm);
        try {
            gws.sendMessageJs(s);
        } catch (IOException e) {
            MainElvis.logger.logException(e);
        }
        // Blocks until the GUI returns the selected row index. The answer must be numeric.
        int id = Integer.parseInt(gws.waitSyncCallBack.execute("ID_SELECTED", true));
        gws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, gws);
        
        return id;
    }

    public int promptFixedMenuItems(String plu_code, Sam_2 gws) {
        DbAccessByNick dbn = new DbAccessByNick();
        ArrayList items = new ArrayList();
        HashMap<String, Integer> menuItems = new HashMap<>();
        HashMap<String, Integer> itemsCategory = new HashMap<>();
        ArrayList<String> orderInput = new ArrayList<String>();
        int itemInd = -1;
        String queryDescr = "";
        String queryDescr2 = "";
        String join = " INNER JOIN restaurant.assign_item_to_menu as aim  "
                + " ON aim.sz_item_code = ri.sz_item_code "
                + " INNER JOIN restaurant.menu_descr_new as md"
                + " ON aim.n0_menu_id = md.n0_id "
                + " INNER JOIN restaurant.assign_menu_to_device_group as amd"
                + " ON amd.n0_menu_id = aim.n0_menu_id ";
        queryDescr2 = "SELECT DISTINCT n0_category, ri.sz_item_code, sz_short_descr"
                + ", (SELECT sz_category_descr FROM restaurant.menu_category WHERE "
                + "restaurant.menu_category.n0_category_id = ri.n0_category) AS sz_category_descr"
                + ", (SELECT n0_category_price FROM restaurant.assign_category_to_menu WHERE"
                + "\trestaurant.assign_category_to_menu.n0_category = ri.n0_category AND"
                + "\tn0_menu = (SELECT n0_id FROM restaurant.fixed_menu WHERE sz_menu_item_code = ':<code>')) AS n0_price"
                + " FROM restaurant.items_new as ri "
                + join
                + " where aim.bl_active = true AND "
                + " amd.n0_device_group_id IN (SELECT n0_group_id FROM system.devices_group_def WHERE n0_device_id = :<device> ) AND "
                + " n0_category IN "
                + " (SELECT n0_category FROM restaurant.assign_category_to_menu WHERE n0_menu ="
                + " (SELECT n0_id FROM restaurant.fixed_menu WHERE sz_menu_item_code = ':<code>')) "
                + " ORDER BY n0_category, sz_short_descr ASC";

        queryDescr = queryDescr2;
        queryDescr = queryDescr.replaceAll(":<code>", escapeSql(plu_code));
        queryDescr = queryDescr.replaceAll(":<device>", gws.operatorLogIn.initDeviceList.getDeviceId() + "");
        queryDescr = queryDescr.replaceAll(":<code>", escapeSql(plu_code) + "");

        String descr_result = SendYB.execute(1003, queryDescr, gws);

        BaseElvis.logger.info("EXECUTING: " + queryDescr);
        BaseElvis.logger.info("QUERY RESULT : " + descr_result);

        String item_code;
        int price, n0Category;
        if (descr_result == null || " NO RECORD FOUND".equals(descr_result) || "SQL ERROR".equals(descr_result)) {
            BaseElvis.logger.info("No descr_result found! Skip!");
            return -1;
        } else {

            ItemList[] itemList = BaseElvis.gson.fromJson(descr_result, ItemList[].class);
            if (itemList == null) {
                return -1;
            }
            int i;
            // Rows come ordered by category. A list is shown each time the category changes, for
            // the rows just collected.
            int category = itemList[0].n0_category;
            int yind = 0;
            int sel = 0;
            for (i = 0; i < itemList.length; i++) {

                if (category != itemList[i].n0_category) {

                    category = itemList[i].n0_category;
                    sel = sendListToGUI(items.toArray(), itemList[i - 1].sz_category_descr, gws);

                    if (sel == -1) {
                        return -1;
                    }
                    // The shown category started at row i - yind, so the chosen row is there plus
                    // the selection. For example with 3 rows collected at i = 5 and selection 1,
                    // row 3 is used.
                    item_code = itemList[i - yind + sel].sz_item_code;
                    price = itemList[i - yind + sel].n0_price;
                    n0Category = itemList[i - yind + sel].n0_category;
                    BaseElvis.logger.info("---> Item selected: " + item_code);
                    orderInput.add(item_code);
                    menuItems.put(item_code, price);
                    itemsCategory.put(item_code, n0Category);
                    items.removeAll(items);
                    items = new ArrayList();
                    yind = 0;
                }

                BaseElvis.logger.info("ADDING TO LIST: " + itemList[i].sz_short_descr + " I = " + i + " YIND = " + yind);
                items.add(new TenderData(yind, itemList[i].sz_short_descr, itemList[i].n0_price, "print-icon.png", false));
                yind++;
            }

            // After the loop the last category is shown too. An empty result array would fail at
            // itemList[0].
            sel = sendListToGUI(items.toArray(), itemList[i - 1].sz_category_descr, gws);

            if (sel == -1) {
                return -1;
            }
            item_code = itemList[i - yind + sel].sz_item_code;
            price = itemList[i - yind + sel].n0_price;
            n0Category = itemList[i - yind + sel].n0_category;
            BaseElvis.logger.info("SELEZIONATO ART : " + item_code);
            orderInput.add(item_code);
            menuItems.put(item_code, price);
            itemsCategory.put(item_code, n0Category);

            BaseElvis.logger.info("MENU ITEMS HASH MAP " + menuItems);

            //Fine parte di inserimento scelte da parte dell'operatore
            String q_result;
            Plu[] pluArray = null;

            {
                dbn.szNickName = pluStmtNick;
                if (sell_date == null) {
                    sell_date = getSellDate();
                }
                dbn.paramValuesMap.put("sz_item_ref_no", plu_code);

                try {
                    dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(gws.store.n0lkstorenumber));
                } catch (Exception e) {
                    BaseElvis.logger.warning("look Up Store Number not found set default 0 ");
                    dbn.paramValuesMap.put("n0_store_number", 0);
                }
                dbn.paramValuesMap.put("dt_date_from", sell_date);
                dbn.paramValuesMap.put("dt_date_to", sell_date);
                dbn.paramValuesMap.put("n0_logo_id", gws.Logo_id);
                dbn.paramValuesMap.put("n0_company_id", gws.Company_id);

                q_result = SendYB.execute(10001, dbn, gws);

                BaseElvis.logger.info("QUERY RESULT: " + q_result);

                pluArray = null;

                if (BaseElvis.isQueryResultOk(q_result) && !q_result.equalsIgnoreCase("null")) {
                    pluArray = BaseElvis.gson.fromJson(q_result, Plu[].class);
                    if (pluArray == null) {
                        return -1;
                    }
                    // The menu header line itself is sold at 0, qty 1 and non-discountable. The
                    // chosen courses carry the prices.
                    if (pluArray[0].code.startsWith("M")) {	//imposizione di prezzo e qtà
                        pluArray[0].price = 0;
                        pluArray[0].qty = 1;
                        pluArray[0].discountable = false;
                    }
                } else {
                    BaseElvis.logger.info("RESULT:<" + q_result + "<end>");
                }

                itemInd = sendItemToGui(pluArray[0], 1, false, false, false, gws);
                BaseElvis.logger.info("ORDERINPUT!!!!! : " + orderInput);
                int indexList = 0;

                for (indexList = 0; indexList < orderInput.size(); indexList++) {

                    dbn.paramValuesMap.put("sz_item_ref_no", orderInput.get(indexList));
                    try {
                        dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(gws.store.n0lkstorenumber));
                    } catch (Exception e) {
                        BaseElvis.logger.warning("look Up Store Number not found set default 0 ");
                        dbn.paramValuesMap.put("n0_store_number", 0);
                    }
                    dbn.paramValuesMap.put("dt_date_from", sell_date);
                    dbn.paramValuesMap.put("dt_date_to", sell_date);
                    dbn.paramValuesMap.put("n0_logo_id", gws.Logo_id);
                    dbn.paramValuesMap.put("n0_company_id", gws.Company_id);

                    q_result = SendYB.execute(10001, dbn, gws);
                    BaseElvis.logger.info("QUERY RESULT: " + q_result);
                    if (BaseElvis.isQueryResultOk(q_result) && !q_result.equalsIgnoreCase("null")) {
                        pluArray = BaseElvis.gson.fromJson(q_result, Plu[].class);
                        if (pluArray == null) {
                            return -1;
                        }
                    } else {
                        BaseElvis.logger.info("RESULT:<" + q_result + "<end>");
                    }
                    // Each course is sold at its category price from the menu, not its own price.
                    pluArray[0].price = menuItems.get(orderInput.get(indexList));
                    pluArray[0].sz_menu_code = plu_code;
                    pluArray[0].qty = 1;
                    pluArray[0].discountable = false;
                    pluArray[0].n0_category_id = itemsCategory.get(orderInput.get(indexList));

                    if (pluArray[0] != null) {
                        // kitchen chosen by category
                        if (pluArray[0].n0_category_id == 1 || pluArray[0].n0_category_id == 2 || pluArray[0].n0_category_id == 3 || pluArray[0].n0_category_id == 4) {
                            setKitchen(1);
                        } else if (pluArray[0].n0_category_id == 5 || pluArray[0].n0_category_id == 6 || pluArray[0].n0_category_id == 7) {
                            setKitchen(2);
                        } else {
                            setKitchen(0);
                        }

                        itemInd = sendItemToGui(pluArray[0], 1, false, false, false, gws);

                    }
                }
                return itemInd;
            }
        }
    }

    public String promptForPrice(String title, String msg, Sam_2 gws) {
        Scanner.enable(gws, false);

        if (title == null) {
            title = gws.lh.getMsg(9, 0);
        }
        if (msg == null) {
            msg = gws.lh.getMsg(34, 0);
        }

        JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
                new ParmVal("Title", title),
                new ParmVal("Image", "price.png"),
                new ParmVal("Label", msg),
                new ParmVal("Type", "CURRENCY"),
                new ParmVal("Mask", "0"),
                new ParmVal("Minlen", "1"),
                new ParmVal("Maxlen", "7"),
                new ParmVal("Default", "")
        );
        gws.jsonFactory.sendJson(
                "GUI",
                "GET_INPUT",
                parm, null, null, 0, gws
        );
        String szResult = gws.waitSync.execute("GENERIC_INPUT", true);
        MainElvis.logger.info("RESULT " + szResult + " max price " + gws.deviceOptions.n0_max_item_price);
        Scanner.enable(gws, true);

        // With a maximum set, any non-numeric or larger input becomes "-1" (abort). Without one,
        // the raw input is returned.
        if (gws.deviceOptions.n0_max_item_price > 0) {
            try {
                if (Integer.parseInt(szResult) <= gws.deviceOptions.n0_max_item_price) {
                    return szResult;
                } else {
                    gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51375, 0), "notfound.png");
                    return "-1";
                }
            } catch (Exception ex) {
                gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51375, 0), "notfound.png");
                return "-1";
            }

        } else {
            return szResult;
        }

    }

    public ItemUnitDescrAndDecimals getUnitDescrAndDecimals(int itemUnit, String sz_code) {

        String szQuery = "SELECT sz_default_descr, sz_unit, n0_decimals_amount FROM elvispos.barcode_price_unit WHERE n0_id = "
                + itemUnit;
        String q_result = SendYB.execute(1003, szQuery, gws);

        if (BaseElvis.isQueryResultOk(q_result)) {
            ItemUnitDescrAndDecimals[] dad = BaseElvis.gson.fromJson(q_result, ItemUnitDescrAndDecimals[].class);

            MainElvis.logger.finer("Unit type = " + itemUnit + " default descr = " + dad[0].sz_default_descr + " decimals " + dad[0].n0_decimals_amount + " unit: " + dad[0].sz_unit);

            return dad[0];
        }

        BaseElvis.logger.severe("ITEM UNIT: " + itemUnit + " NOT FOUND");
        BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 1, sz_code, "Item missing unit type", gws.operator_id, "SAM", gws);

        // Missing unit: sold as a plain quantity with 0 decimals, and an alert is logged.
        return new ItemUnitDescrAndDecimals("qty", 0, "qty");
    }

    /**
     * @param itemUnit
     *
     * @return string containing weight from keybord
     */
    public String inputWithDecimalQty(int itemUnit) {
        String szUnitDescr = "dato con decimali";
        int decimals = 2;

        ItemUnitDescrAndDecimals descrAndDec = getUnitDescrAndDecimals(itemUnit, null);

        if (descrAndDec != null) {
            szUnitDescr = descrAndDec.sz_default_descr;
            decimals = descrAndDec.n0_decimals_amount;
        }

        Scanner.enable(gws, false);

        if (!gws.script.isPldPlayBackRunning()) {
            JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
                    new ParmVal("Title", gws.lh.getMsg(51616, 0) + " " + szUnitDescr),
                    new ParmVal("Image", "price.png"),
                    new ParmVal("Label", gws.lh.getMsg(51616, 0) + " " + szUnitDescr),
                    new ParmVal("Type", decimals > 0 ? "FLOAT" : "NUMERIC"),
                    new ParmVal("Mask", "0"),
                    new ParmVal("Decimals", decimals + ""),
                    new ParmVal("Minlen", "1"),
                    new ParmVal("Maxlen", "9"),
                    new ParmVal("Default", "")
            );
            gws.jsonFactory.sendJson(
                    "GUI",
                    "GET_INPUT",
                    parm, null, null, 0, gws
            );
        }

        String szResult = gws.waitSync.execute("GENERIC_INPUT", true);
        gws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, gws);

        Scanner.enable(gws, true);

        return szResult;
    }

    public String promptForDecimalQty(Sam_2 gws) {
        Scanner.enable(gws, false);

        JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
                new ParmVal("Title", gws.lh.getMsg(50238, 0)),
                new ParmVal("Image", "price.png"),
                new ParmVal("Label", gws.lh.getMsg(50239, 0)),
                new ParmVal("Type", "FLOAT"),
                new ParmVal("Mask", "0"),
                new ParmVal("Decimals", "2"),
                new ParmVal("Minlen", "1"),
                new ParmVal("Maxlen", "9"), new ParmVal("Default", "")
        );

        gws.jsonFactory.sendJson(
                "GUI",
                "GET_INPUT",
                parm, null, null, 0, gws
        );
        String szResult = gws.waitSync.execute("GENERIC_INPUT", true);

        Scanner.enable(gws, true);

        return szResult;
    }

    public void getTenderExclusions(int index) {
        String szQuery = TenderConstraintsData.queryGetConstraint;
        szQuery = szQuery.replaceFirst(":<itemType>", "ITEM");
        // quoteReplacement stops $ or \ in the code from being read as group references by
        // replaceFirst.
        szQuery = szQuery.replaceFirst(":<itemCode>", Matcher.quoteReplacement(escapeSql(gws.T_Manager.pluArray[index].code)));
        szQuery = szQuery.replaceFirst(":<company>", gws.operatorLogIn.getCompany() + "");
        szQuery = szQuery.replaceFirst(":<logo>", gws.operatorLogIn.getLogo() + "");
        szQuery = szQuery.replaceFirst(":<store>", gws.operatorLogIn.getStore() + "");
        MainElvis.logger.finest("QUERY 1: " + szQuery);

        String q_result = SendYB.execute(1003, szQuery, gws);

        MainElvis.logger.finest("RESULT FOR ITEM: <" + q_result + ">");

        // The item-level constraint wins. The department is checked only if there is none, and
        // otherwise the line is cleared to tender 0 and no action.
        if (BaseElvis.isQueryResultOk(q_result)) {
            TenderConstraintsData[] tndC = BaseElvis.gson.fromJson(q_result, TenderConstraintsData[].class);

            MainElvis.logger.info("Add Tender esclusion @1 for " + tndC[0].n0_tender_no + " action" + tndC[0].sz_action + " for id " + index);
            gws.T_Manager.pluArray[index].n0TenderId = (tndC[0].n0_tender_no);
            gws.T_Manager.pluArray[index].szTenderAction = (tndC[0].sz_action);
        } else {

            szQuery = TenderConstraintsData.queryGetConstraint;
            szQuery = szQuery.replaceFirst(":<itemType>", "DEPT");
            szQuery = szQuery.replaceFirst(":<itemCode>", Matcher.quoteReplacement(escapeSql(gws.T_Manager.pluArray[index].dept)));
            szQuery = szQuery.replaceFirst(":<company>", gws.operatorLogIn.getCompany() + "");
            szQuery = szQuery.replaceFirst(":<logo>", gws.operatorLogIn.getLogo() + "");
            szQuery = szQuery.replaceFirst(":<store>", gws.operatorLogIn.getStore() + "");
            MainElvis.logger.finest("QUERY 1 ON DEPT: " + szQuery);

            q_result = SendYB.execute(1003, szQuery, gws);

            MainElvis.logger.finest("RESULT FOR DEPT: <" + q_result + ">");
            if (BaseElvis.isQueryResultOk(q_result)) {
                TenderConstraintsData[] tndC = BaseElvis.gson.fromJson(q_result, TenderConstraintsData[].class);

                MainElvis.logger.info("Add Tender esclusion @2 for " + tndC[0].n0_tender_no + " action" + tndC[0].sz_action + " for id " + index);
                gws.T_Manager.pluArray[index].n0TenderId = (tndC[0].n0_tender_no);
                gws.T_Manager.pluArray[index].szTenderAction = (tndC[0].sz_action);
            } else {
                MainElvis.logger.finest("No Tender esclusion @3 for id " + index);
                gws.T_Manager.pluArray[index].n0TenderId = 0;
                gws.T_Manager.pluArray[index].szTenderAction = "";
            }

        }
    }

    public int checkVoucher(String szVoucher, Sam_2 gws) {
        Voucher v = new Voucher();
        VoucherData vda;
        VoucherJvalues values;
        try {
            // The voucher is read for update, so every early exit after a successful read releases
            // it again.
            vda = v.readForUpdate(szVoucher);
            values = BaseElvis.gson.fromJson(vda.jvalues, VoucherJvalues.class);
        } catch (Exception e) {
            MainElvis.logger.warning("INVALID VOUCHER CODE PASSED [" + szVoucher + "]");
            MainElvis.logger.severe("Exception is: " + e.getMessage());
            gws.errorManager.exec("SAM", "0030", gws);
            BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 1, "ATTEMPT TO BURN VOUCHER ALREADY USED", szVoucher, gws.operator_id, "VOUCHER", gws);
            return -1;
        }
        if (values != null) {
            Date today = new Date();
            Date redeemdate = null;
            Date redeemdateto = null;

            date = new Date();
            // Validity is checked only when both dates exist. Unparseable dates count as today.
            if (vda.dt_valid_from != null && vda.dt_valid_to != null) {
                try {
                    redeemdate = parseDate(vda.dt_valid_from);
                } catch (ParseException e) {
                    SamMain.logger.warning("Invalid Voucher redeem Date from [" + vda.dt_valid_from + "] assume today");
                    redeemdate = today;
                }
                try {
                    redeemdateto = parseDate(vda.dt_valid_to);
                } catch (ParseException e) {
                    SamMain.logger.warning("Invalid Voucher redeem Date to [" + vda.dt_valid_to + "] assume today");
                    redeemdateto = today;
                }
                if (date.before(redeemdate)) {
                    SamMain.logger.warning("Voucher redeem Date from " + vda.dt_valid_from + " is before today");
                    gws.dialogMsg(gws.lh.getMsg(31, 0), (gws.lh.getMsg(51685, 0) + " " + vda.dt_valid_from), null);
                    gws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                    gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, gws);
                    try {
                        v.releaseVoucher(szVoucher);
                    } catch (Exception e) {
                        SamMain.logger.severe("Error releasing Voucher [" + szVoucher + "] procedure must be completed manually");
                        BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 1, "FAILED VOUCHER RELEASE FOR CODE ", szVoucher, gws.operator_id, "VOUCHER_RELEASE", gws);
                    }
                    return -1;
                } else if (date.after(redeemdateto)) {
                    SamMain.logger.warning("Voucher redeem Date to " + vda.dt_valid_to + " is after today");
                    gws.dialogMsg(gws.lh.getMsg(31, 0), (gws.lh.getMsg(51686, 0) + " " + vda.dt_valid_to), null);
                    gws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                    gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, gws);
                    try {
                        v.releaseVoucher(szVoucher);
                    } catch (Exception e) {
                        SamMain.logger.severe("Error releasing Voucher [" + szVoucher + "] procedure must be completed manually");
                        BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 1, "FAILED VOUCHER RELEASE FOR CODE ", szVoucher, gws.operator_id, "VOUCHER_RELEASE", gws);
                    }
                    return -1;
                }
            }
            MainElvis.logger.info("Voucher Value returned = " + (values.loaded - values.spent));
            // Remaining value is loaded minus spent, e.g. 5000 - 1200 = 3800.
            return (values.loaded - values.spent);
        } else {
            gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51893, 0), null);
            gws.waitSyncCallBack.execute("GENERIC_INPUT", false);
            gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, gws);
            BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(), 1, "ATTEMPT TO BURN VOUCHER ALREADY USED", szVoucher, gws.operator_id, "VOUCHER", gws);
            return -1;
        }

    }

    /**
     * Sells the next remaining item of an exploded scale label.
     */
    
    public void continueProcessNextScaleLable(BarcodeTable bTable) {
    	if (leftScaleItems != null && leftScaleItems.size() > 0) {
    		Rdb_scale_item scale_item = null;
    		// Each call takes the head of the queue and recurses after a successful sale, so items
    		// are sold in query order until the list is empty. A null head stops the whole chain.
    		scale_item = leftScaleItems.remove(0);
            if (scale_item == null)
            	return;
            
            scale_item.sz_item_ref_no = scale_item.sz_item_ref_no.trim();
            SamMain.logger.info("SACCHETTONE item Code:  " + scale_item.sz_item_ref_no);
    		
            try {
                // For a single unit the line's sold amount is the price. For several units the
                // unit price is used, and execute() multiplies by quantity.
                if (scale_item.n0_quantity == 1) {
                	setItemScalePrice(scale_item.n2_sold_amount);
                } else {
                    setItemScalePrice(scale_item.n2_item_price);
                }
                
                // A zero weight leaves the previous scale weight, which is reset to 0 after every
                // item.
                if (scale_item.n0_weight_grams != 0) {
                	setItemScaleWeight(scale_item.n0_weight_grams);
                }
                
                String refNo = null;
                boolean isDept = false;
                
                // The item's own code is used only if it exists as a barcode for this company,
                // logo and store. Otherwise the bag's default department is used, if one is set,
                // and the operator is told.
                if (barcodeExists(scale_item.sz_item_ref_no, scale_item.sz_description)) {
                	refNo = scale_item.sz_item_ref_no;
                } else if (bTable != null && bTable.n0_default_dept != 0) {
                	refNo = bTable.n0_default_dept + "";
                    isDept = true;
                    String title = scale_item.sz_item_ref_no + " " + gws.lh.getMsg(29, 0);
                    notifySellByDefaultDept(bTable, title);
                }
                
                if (refNo != null) {
                	// The scale price and weight must be set before this call, because execute()
                	// reads them, and cleared right after, so they cannot leak into the next
                	// queued item.
                	execute(refNo, scale_item.n0_quantity, isDept, false, false, false, gws);
                	setItemScalePrice(0);
                	setItemScaleWeight(0);
                	continueProcessNextScaleLable(bTable);
                    return;
                }
                
                JsonObjectNodeBuilder parm1 = gws.jsonFactory.BuildParms(
                        new ParmVal("Title", gws.lh.getMsg(31, 0)),
                        new ParmVal("Question", " " + gws.lh.getMsg(51691, 0) + " [" + scale_item.sz_description + "]" + gws.lh.getMsg(51365, 0) + " " + gws.lh.getMsg(51692, 0)),
                        new ParmVal("YesLabel", gws.lh.getMsg(299, 0)),
                        new ParmVal("NoLabel", gws.lh.getMsg(298, 0))
                );
                gws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm1, null, null, 0, gws);
                String answer = gws.waitSync.execute("GENERIC_INPUT", true);
                SamMain.logger.info("Answer is: " + answer);
                gws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, gws);
                setItemScalePrice(0);
                setItemScaleWeight(0);

                // A "YES" sells this one item as a department sale at its sold amount. That path
                // does not recurse, so any remaining queued items stay in leftScaleItems.
                if (answer.equalsIgnoreCase("YES")) {
                    gws.askDept.forcedPrice = scale_item.n2_sold_amount;
                    deptSale = true;
                    SamMain.logger.finest("scale_item: " + scale_item.sz_description + "-" + scale_item.n2_sold_amount
                            + ". forcedPrice=" + gws.askDept.forcedPrice);
                    gws.askDept.execute();
                }
                else {
                    isSacchettone = false;
                }
            } catch (RemoteException e) {
                MainElvis.logger.logException(e);
             }
            
    	}
    }	
        
    public void processScaleLabel(String barcode, BarcodeTable bTable) {
        ExplodedBarcode exbarcode = new ExplodedBarcode();
        Rdb_scale_hdr scale_hdr = null;     
        String cuDisp="";
        
    	//il reparto è nella posizione 2
        exbarcode.dept = Integer.parseInt(barcode.substring(2, 3));
        exbarcode.xact_no = Integer.parseInt(barcode.substring(3, 7));
        exbarcode.xact_total = Integer.parseInt(barcode.substring(7, 12));
        gws.askDept.forcedPrice = 0;
        setItemScalePrice(0);
        setItemScaleWeight(0);
        StringBuilder sb = new StringBuilder();
        MainElvis.logger.info("barcode data dept: " + exbarcode.dept
        + " xact_no: " + exbarcode.xact_no
        + " xact_total: " + exbarcode.xact_total);

        // The header is matched on transaction number, exact total and today's date only. The same
        // number and amount on an earlier day will not match.
        scale_hdr = getScaleHdr(exbarcode);
        transExploded = scale_hdr;
        gws.askDept.bTable = bTable;
        // No header is found for today. The bag is then sold as one department line for the whole
        // barcode total, either silently on the default department or after the operator confirms
        // a manual department sale.
        if( scale_hdr == null )
        {
            setItemScalePrice(0);
            setItemScaleWeight(0);
            if (bTable != null && bTable.n0_default_dept != 0) {
                try {
                    // The scale price overrides the looked-up price inside execute(), so the
                    // department line carries the barcode total, e.g. 1250.
                    setItemScalePrice(exbarcode.xact_total);
                    String title = gws.lh.getMsg(51734, 0) + " " + exbarcode.xact_no + " " + gws.lh.getMsg(51735, 0);
                    notifySellByDefaultDept(bTable, title);
                    isSacchettone = true;
                    execute(bTable.n0_default_dept + "", 1, true, false, false, false, gws);
                    // Reset at once, so the next unrelated sale does not inherit the bag total as
                    // its price.
                    setItemScalePrice(0);
                    isSacchettone = false;
                    return;
                } catch (RemoteException e) {
                    MainElvis.logger.logException(e);
                }

            }
            JsonObjectNodeBuilder parm1 = gws.jsonFactory.BuildParms(
                    new ParmVal("Title", gws.lh.getMsg(31, 0)),
                    new ParmVal("Question", gws.lh.getMsg(51734, 0) + " " + exbarcode.xact_no + " "
                            + gws.lh.getMsg(51735, 0) + " " + gws.lh.getMsg(51736, 0)),
                    new ParmVal("YesLabel", gws.lh.getMsg(299, 0)),
                    new ParmVal("NoLabel", gws.lh.getMsg(298, 0))
            );
            gws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm1, null, null, 0, gws);
            String answer = gws.waitSync.execute("GENERIC_INPUT", true);
            SamMain.logger.info("Answer is: " + answer);
            gws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, gws);
            // Any answer other than "NO" goes on to the manual department sale with the barcode
            // total forced as the price.
            if (answer.equalsIgnoreCase("NO")) {
                isSacchettone = false;
                return;
            }
            gws.askDept.forcedPrice = exbarcode.xact_total;
            deptSale = true;
            isSacchettone = true;
            gws.askDept.execute();
        }

        // The 2x20 display line is 20 chars of text, "#:", a 3-wide item count and a 15-wide
        // amount, 40 chars in all.
        cuDisp = String.format("%20.20s#:%-3d%15s", "SACCHETTO", gws.T_Manager.getItemCount(), exbarcode.xact_total);
        
        if (scale_hdr != null) {

            // The header is already flagged as exploded, so this label was sold before. Outside
            // SCO (device type 20) the operator must confirm a second sale. On SCO it goes ahead
            // without asking.
            if (gws.getDeviceType() != 20 && scale_hdr.bl_record_exploded == 1) {
                JsonObjectNodeBuilder parm1 = gws.jsonFactory.BuildParms(
                        new ParmVal("Title", gws.lh.getMsg(51687, 0) + " "),
                        new ParmVal("Question", gws.lh.getMsg(51688, 0)),
                        new ParmVal("YesLabel", gws.lh.getMsg(299, 0)),
                        new ParmVal("NoLabel", gws.lh.getMsg(298, 0))
                );
                gws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm1, null, null, 0, gws);
                String answer = gws.waitSync.execute("GENERIC_INPUT", true);
                SamMain.logger.info("Answer is: " + answer);
                gws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, gws);
                if (answer.equalsIgnoreCase("NO")) {
                    isSacchettone = false;
                    return;
                }
            }

            // Items are tied to the header by transaction number and the exact header timestamp
            // string. The timestamp is read as text by getScaleHdr so that it can be compared here
            // unchanged.
            sb.append("SELECT * FROM public.rdb_scale_item").append(System.getProperty("line.separator"));
            sb.append(" WHERE n0_xact_no = ").append(exbarcode.xact_no).append(System.getProperty("line.separator"));
            sb.append(" AND dt_time_stamp = '").append(scale_hdr.dt_time_stamp).append("'").append(System.getProperty("line.separator"));

            String sql = sb.toString();
            String scaleItemResult = SendYB.execute(1008, sql, gws);
            MainElvis.logger.info("scaleItemResult: " + scaleItemResult);

            Rdb_scale_item[] tmp = null;

            if (BaseElvis.isQueryResultOk(scaleItemResult)) {
                tmp = BaseElvis.gson.fromJson(scaleItemResult, Rdb_scale_item[].class);
                // The list is replaced before the totals check. On a mismatch the items stay
                // queued but are not sold by this call.
                leftScaleItems = new ArrayList<Rdb_scale_item>(Arrays.asList(tmp));
                // The item amounts must add up to exactly the barcode total, e.g. 500 + 750 =
                // 1250. Otherwise nothing is sold.
                if (!checkIfTotalIsOk(exbarcode, tmp)) {
                    gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51690, 0), "notfound.png");
                    return;
                }	
                isSacchettone = true;
                if (gws.getDeviceType() == 20) {
                	// One-shot flag read by execute() so that the first bag item on SCO is still
                	// weighed (bl_skip_weight = false). execute() clears it after one use.
                	checkSCOSacchettone = true;
                }
                // Sells every queued item, one at a time, by recursion in
                // continueProcessNextScaleLable.
                continueProcessNextScaleLable(gws.askDept.bTable);
                
                cuDisp = String.format("%20.20s#:%-3d%15s", "SACCHETTO", gws.T_Manager.getItemCount(), scale_hdr.n2_sold_amount);
                // The header is marked exploded only after its items were handed to the sale. A
                // rescanned label then triggers the confirmation above.
                updateExploded(scale_hdr,1);
            } else {
                gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51689, 0) + " " + exbarcode.xact_no + " del: " + scale_hdr.dt_time_stamp, "notfound.png");
                MainElvis.logger.severe("scaleItemResult: " + scaleItemResult);
                return;
            }
        }
        // Sacchettone marking only covers the sales made inside this call. Later scans get plain
        // descriptions.
        isSacchettone = false;
        gws.display2x20.Out(cuDisp, 0, 0, gws);		
    }
        
    private void notifySellByDefaultDept(BarcodeTable bTable, String titleMsg) {
        String bodymsg = gws.lh.getMsg(532, 0);
        ElvisDepartment dept = gws.askDept.getDept(bTable.n0_default_dept);
        if (dept != null) {
            bodymsg += " " + dept.sz_default_descr + " (" + dept.sz_host_dept_no + ")";
        }

        JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
                new ParmVal("Title", titleMsg),
                new ParmVal("Info1", bodymsg),
                new ParmVal("Callback", "CALL_BACK_ABORT")
        );
        gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, gws);
        gws.waitSync.execute("GENERIC_INPUT", false);
        gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, gws);
    }

    public Rdb_scale_hdr getScaleHdr(ExplodedBarcode exbarcode)
    {
        Rdb_scale_hdr[] scale_hdr = null;
	String  sql = "SELECT n0_xact_no,n0_counter_no,n2_sold_amount,"
            + "n0_unique_str_no,n0_lkup_data_set,n0_sold_items,"
            + "bl_record_exploded,bl_record_exported,"
            + "dt_time_stamp::character varying FROM public.rdb_scale_hdr "
            + "WHERE n0_xact_no = " + exbarcode.xact_no + " AND "
            + "n2_sold_amount = " + exbarcode.xact_total + " AND "
            + "date_trunc('day', dt_time_stamp) = date_trunc('day', now())";
        String result = SendYB.execute(1008, sql, gws);
        if( BaseElvis.isQueryResultOk(result)){
           scale_hdr = BaseElvis.gson.fromJson( result, Rdb_scale_hdr[].class );
           // Only the first matching header is used, even if several match.
           return( scale_hdr[0] );
        }
        else {
            SamMain.logger.warning("query " + sql + " returned " + result);
        }
        return( null );
    }    
    
    public void updateExploded(Rdb_scale_hdr  scale_hdr, int exploded)
    {
        // The stored timestamp may come back ISO-formatted with a 'T'. It is turned into the space
        // form before it is used as an SQL literal.
        scale_hdr.dt_time_stamp =  scale_hdr.dt_time_stamp.replace("T", " ");
        String  sql  = "UPDATE public.rdb_scale_hdr SET bl_record_exploded = " + exploded + 
              " WHERE " + " n0_xact_no = " + scale_hdr.n0_xact_no + 
                " AND dt_time_stamp = '" + scale_hdr.dt_time_stamp + "'";
        String result = SendYB.execute(1000, sql, gws);
        if( BaseElvis.isQueryResultOk( result ) )
        {
            MainElvis.logger.info("bl_exploded set to " + exploded + " for transaction: " + scale_hdr.n0_xact_no);
        }
        else {
            MainElvis.logger.warning("Error executing: " + sql + " result is: " + result);
        }
    }
        
    public boolean checkIfTotalIsOk(ExplodedBarcode exbarcode, Rdb_scale_item[] scale_item) {
        int totalItemSum = 0;
        if (scale_item == null) {
            MainElvis.logger.severe("Articoli associati allo scontrino non trovati");
            return false;
        }

        for (int i = 0; i < scale_item.length; i++) {
            totalItemSum += scale_item[i].n2_sold_amount;
        }

        MainElvis.logger.info("totalItemSum: " + totalItemSum + " exbarcode.xact_total: " + exbarcode.xact_total);

        // Amounts are integer cents, so the comparison is exact. A one-cent difference rejects the
        // whole bag.
        if (totalItemSum != exbarcode.xact_total) {
            MainElvis.logger.severe("Totale e somma totale articoli DIVERSI");
            return false;
        }

        MainElvis.logger.info("Totale e somma totale articoli OK");
        return true;
    }

    public boolean barcodeExists(String itemCode, String description) {
        String sql = "SELECT EXISTS(" + "SELECT * FROM elvispos.article_barcodes WHERE "
                + "n0_company_id = " + gws.Company_id
                + " AND n0_logo_id = " + gws.Logo_id
                + " AND (n0_store_id = " + gws.Store_id + " OR n0_store_id IS NULL)"
                + " AND sz_barcode = '" + escapeSql(itemCode) + "')";
        MainElvis.logger.info("BarcodeExists query: " + sql);

        String sqlResult = SendYB.execute(1002, sql, gws);
        if (BaseElvis.isQueryResultOk(sqlResult) && sqlResult.equalsIgnoreCase("t")) {
            return true;
        } else {
            return false;
        }
    }

    String getPluNickName(String id, Sam_2 gws) {
        String result = null;

        String query = "select concat_ws('.', sz_entity_name, sz_op_name) from system.db_operations where n0_op_id = " + id;
        MainElvis.logger.finer("Executing: " + query);

        result = SendYB.execute(1002, query, gws);
        if (!BaseElvis.isQueryResultOk(result)) {
            return null;
        }

        return result;
    }
    
    private Plu checkIfAlreadySold(String plu, Sam_2 gws) {
        int i = 0;

        if (gws.T_Manager.getItemLines() > 0) {
            //controllo se lo stesso è stato già venduto
            for (i = 0; i < gws.T_Manager.getItemLines(); i++) {
                if (gws.T_Manager.pluArray[i].voided) {
                    continue;
                }
                // Only fixed-price lines qualify. Weighed, price-entered, quantity-entered,
                // scale-checked, type 13 and lines with an origprice are skipped.
                if (!(gws.T_Manager.pluArray[i].code.equalsIgnoreCase(plu))) {
                    continue;
                }
                if (gws.T_Manager.pluArray[i].itemType == 13) {
                    continue;
                }

                if (gws.T_Manager.pluArray[i].weightflg) {
                    continue;
                }
                if (gws.T_Manager.pluArray[i].pricereq) {
                    continue;
                }
                if (gws.T_Manager.pluArray[i].bl_sell_by_qty) {
                    continue;
                }
                if (gws.T_Manager.pluArray[i].bl_scanner_scale_chk) {
                    continue;
                }
                if (gws.T_Manager.pluArray[i].origprice != null) {
                    continue;
                }

                break;

            }
            // Reaching the end means no reusable line was found.
            if (i >= gws.T_Manager.getItemLines()) {
                return null;
            }
            Plu p = new Plu();

            try {
                p = (Plu) gws.T_Manager.pluArray[i].clone();

            } catch (CloneNotSupportedException e) {
                MainElvis.logger.warning("PLU object is not cloneable err:" + e.getMessage());
                return null;
            }

            return p;
        } 

        return null;
    }

    private int sellComboItem(Plu p, Sam_2 gws) {

        SalesBridgeData[] sbd = null;
        String szQuery;
        int index = 0;
        int combo_item_index = 0;
        int comboAmount = 0, comboItemDept = 0;
        int comboDiscount = 0, comboTotalPrice = 0;
        int proQuota = 0, discDistributed = 0;
        // 200 tries of 10 ms wait at most about 2 s for PIM to finish the combo.
        int retries = 200; //max 2 sec
        szQuery = SalesBridgeData.queryByBarcode;

        szQuery = szQuery.replaceAll(":<company>", gws.Company_id + "");
        szQuery = szQuery.replaceAll(":<logo>", gws.Logo_id + "");
        szQuery = szQuery.replaceAll(":<store>", gws.Store_id + "");
        szQuery = szQuery.replaceFirst(":<extra_columns>", gws.salesbridge.getExtraColumns());
        szQuery = szQuery.replaceAll(":<sz_code>", Matcher.quoteReplacement(escapeSql(p.code)));

        Sam_2.logger.info("Executing query->" + szQuery);
        String q_result = SendYB.execute(1008, szQuery, gws);
        Sam_2.logger.info("Executed query with result->" + q_result);

        if (BaseElvis.isQueryResultOk(q_result)) {
            sbd = BaseElvis.gson.fromJson(q_result, SalesBridgeData[].class);

            if (sbd.length > 0) {
                combo_item_index = gws.salesbridge.sendDescriptionSalesBridge(p);
            }

            /* SEND THE COMBO ITEM TO PIM */
            gws.pim.hp.sendSyncComboItemToPim();

            /* Wait for pim Response */
            do {
                try {
                    Thread.sleep(10);
                    gws.pim.processPimMsg();
                } catch (InterruptedException e) {
                }
            } while (!gws.pim.hp.isComboProcessComplete() && retries-- > 0);

            Sam_2.logger.info("Discount on combo " + gws.T_Manager.pluArray[combo_item_index - 1].comboDiscount);

            comboDiscount = gws.T_Manager.pluArray[combo_item_index - 1].comboDiscount;
            comboTotalPrice = gws.T_Manager.pluArray[combo_item_index - 1].price;

            // The combo header is set to price 0, and its components carry the amounts.
            gws.T_Manager.updateItemPrice(combo_item_index, -1, "0", gws);

            for (int e = 0; e < sbd.length; e++) {
                if (sbd[e].n0_bridge_type_id == 1) {

                    //count total amount associated to this bridge
                    comboAmount += sbd[e].n0_amount;
                    comboItemDept = sbd[e].n0_department_id;

                    //handle item discount 
                    if (comboDiscount > 0) {
                        // The discount is shared in proportion to each component. For example a
                        // 100 discount on a 1000 combo gives a 300 component 30. Rounding
                        // leftovers go to the last component.
                        proQuota = (comboDiscount * sbd[e].n0_amount) / comboTotalPrice;
                    }

                    index = gws.salesbridge.sellItemAsSaleBridge(sbd[e], p.code, combo_item_index);

                    if (proQuota > 0) {
                        discDistributed += proQuota;
                        if (e == sbd.length - 1) {
                            if (discDistributed != comboDiscount) {
                                proQuota += (comboDiscount - discDistributed);
                            }
                        }
                        gws.T_Manager.setManualDiscAmt(proQuota);
                        gws.T_Manager.updateManualDiscount(index, -1, gws);
                    }
                }
            }

            /* Update the first combo item price */
            gws.T_Manager.setComboItemPrice(comboAmount, combo_item_index);
            gws.T_Manager.setComboItemDept(comboItemDept, combo_item_index);
        } else {
            return -1;
        }

        return index;

    }

    public void sellTriggerVoucher4Basket(String jsonVal, Sam_2 gws) {
        Plu plu = new Plu();

        Sam_2.logger.info("Processing trigger voucher for Basket " + jsonVal);
        plu.code = jsonVal;
        plu.descr = gws.lh.getMsg(51804, 0) + " " + jsonVal;
        plu.price = 0;
        plu.discount = 0;
        plu.dept = "0";
        plu.vat = "2200";
        plu.origprice = "0";
        plu.n0reasonCode = 0;

        plu.discountable = false;
        plu.vatcode = 3;
        plu.itemType = 0;

        sendItemToGui(plu, 1, false, true, false, gws);

    }

    public void  showGetPriceFromLabelError(Sam_2 gws){
        JsonObjectNodeBuilder parms = gws.jsonFactory.BuildParms(
                  new ParmVal("Title", gws.lh.getMsg(31, 0)),
                  new ParmVal("Image", "notfound.png"),
                  new ParmVal("Info3", gws.lh.getMsg(52100, 0)),
                  new ParmVal("Button", gws.lh.getMsg(30, 0)),
                  new ParmVal("Callback", "INFO_DIALOG_CLOSE")
                );
                 gws.jsonFactory.sendJson(
                           "GUI", 
                           "INFO_DIALOG_OPEN", 
                           parms, null, null, 0, gws  
                   );
    }
    
}
