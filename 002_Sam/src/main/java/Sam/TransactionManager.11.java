package Sam;
import Obtevan.Rdb_log_gift_item;
import Obtevan.Rdb_log_info;
import Obtevan.Rdb_log_item;
import Obtevan.Rdb_log_receipt;
import Obtevan.Rdb_log_ref_item;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;
import zenvifen.SendYB;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import json.JsonUtil;

import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import peldeTra.ReturnPoints;
import peldeTra.TotalDiscount;

public class TransactionManager implements Cloneable, MsgConstants {
    Date date = new Date();
    SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ArrayList<Customer> customerArray = new ArrayList<>();
    public HashSetValuedHashMap<Integer, ReturnPoints> elvisReturnPoints = new HashSetValuedHashMap<>();
    private Sam_2 g_ws;
    private String szStartOfTransaction;
    int campaignIdToLog = 0;
    int initiativeIdToLog = 0;
    public ArrayList<NewReceiptLines> logreceipt = new ArrayList<>();
    private int returnedPoints = 0;

    /** log della riga articolo e dei relativi sconti */
    public int logItem(Plu plu, int itemId, int sequence, boolean suspended, Sam_2 ws) {
        
        Rdb_log_item obteVanItem = new Rdb_log_item();

        String refund = "0";
        // This is the extended line total, e.g. qty 3 at price 150 gives 450.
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
        // A voided line is logged as not voidable, and the reverse.
        obteVanItem.BL_VOIDABLE = (plu.voided ? "0" : "1");
        // vendita a reparto
        if (plu.itemType == 7) {
            obteVanItem.BL_DEPARTMENT = "1";
        }
        obteVanItem.SZ_ITEM_LABEL = quoteLiteral(plu.code);
        // Menu items replace the label with their category's alternative code when the query
        // returns a valid result. Otherwise the plain code stays.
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
        // Weighed or scale-checked items log weight, original weight and tare. Other items log a
        // weight only when it is positive.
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
            // Combo items (type 13) overwrite the original price set above with the combo price.
            obteVanItem.N2_ORIG_PRICE = "" + plu.comboItemPrice;
        }

        if (plu.itemType == 18 && (!plu.voided) &&  ws.T_Manager.isCustomerDefined()) {

            TotalDiscount[] totDisc = ws.pim.hp.getTotalDiscountsByPid();
            if (totDisc != null) {
                for (int i = 0; i < totDisc.length; i++) {

                    SamMain.logger.info("totDisc[i].PromoAmt : " + totDisc[i].PromoAmt); 
                    String totPromAmount = totDisc[i].PromoAmt.replaceAll(",", "");
                    SamMain.logger.info("totPromAmount1 : " + totPromAmount);
                    totPromAmount = totPromAmount.replaceAll("\\.", "");
                    SamMain.logger.info("totPromAmount2 : " + totPromAmount);

                    // The promo amount arrives as formatted text; stripping every comma and dot
                    // turns it into a plain integer in minor units (e.g. "1.234,50" becomes
                    // 123450) so it can be compared with n0_discount_amount. Any other non-digit
                    // character makes parseInt throw.
                    if (plu.assignAttrToItem != null && (Integer.parseInt(totPromAmount) == plu.assignAttrToItem.n0_discount_amount)) {
                        Customer c = customerArray.get(0);
                        campaignIdToLog = 0;
                        initiativeIdToLog = 0;
                // The first counter flagged useforpayments decides the campaign and initiative
                // logged for the points spent; if none is flagged, both stay 0.
                for (int y = 0; y < c.counters.length; y++) 
                    {
                    if (  c.counters[y].useforpayments)
                        {
                        campaignIdToLog =  c.counters[y].n0_campaign_id;
                        initiativeIdToLog =  c.counters[y].n0_initiative_id;
                        break;
                        }
                    }
                        // The account row takes the next sequence number, so the item row and its
                        // points movement stay contiguous and the discounts logged below continue
                        // after it.
                        ws.T_Manager.logCustAccount(c, "MINUS", "COUNTERS", "points_spent", plu.assignAttrToItem.n0_point_threshold, "", ++mySequence, ws);
                        // Only the first total discount whose amount matches is charged, so the
                        // points are spent once per item.
                        break;
                    }
                }
            }
        }

        // Gift type 19 either loads points, scaled by quantity, or spends the gift's points once,
        // whatever the quantity.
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
        
        // Direct-delivery gifts book no points on the item row.
        if (!plu.giftItemAction.equalsIgnoreCase("DIRECT_DELIVERY") )
            {
            obteVanItem.N0_BOOKED_POINTS = "" + plu.points;
            }
        else 
            obteVanItem.N0_BOOKED_POINTS = "0";
        
        obteVanItem.BL_NOT_REFUNDABLE = ( plu.notrefundable ? "1" : "0");

        SendYB.execute(20000, JsonUtil.obj2json(obteVanItem), ws);
        
        
        // Refunds log their discounts against the original item; sales log them with the suspended
        // flag. Both calls return the updated sequence.
        if (plu.refund) {
            mySequence = ws.pim.hp.logRefundDiscounts(itemId, plu.itemidforreturn, mySequence, plu.qty, ws);
        } else {
            mySequence = ws.pim.hp.logDiscounts(itemId, mySequence, plu.qty,suspended, ws);
        }
        
                 
        return mySequence;
    }




    /** log delle righe dello scontrino */
    public void logReceipt(boolean getStartofTransaction, Sam_2 ws) {
        
       
        Rdb_log_receipt obteVanReceipt = new Rdb_log_receipt();
        
        String entireReceiptLines = "";
        // An empty receipt sends no record at all, rather than an empty JSON array.
        if (logreceipt.size() == 0) {
            SamMain.logger.warning("No lines printed! rdb_log_receipt record is not logged to avoid stager exception.");
            return;
        }
        // The start-of-transaction stamp gets ".0" appended, while the current-time stamp is sent
        // as formatted, with no fraction.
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


        // The JSON array is assembled by hand. The first element opens the bracket and the last
        // one closes it, and a single line does both.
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
         
        // Quotes are doubled only after the whole array is built, because the array is then
        // wrapped as one quoted SQL literal.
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
        // Logs the gift row using the next sequence number and returns that number. It reads the
        // first loyalty card of the customer.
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

        Rdb_log_info rdbLoginfo = new Rdb_log_info();

        rdbLoginfo.DT_TIME_STAMP = "'" +szStartOfTransaction+".0'";

        rdbLoginfo.N0_OPERATOR_NO = "" +ws.operator_id;
        rdbLoginfo.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
        // Device type 17 logs the info row under getComandaOrigXact instead of the current
        // transaction number.
        if (g_ws.getDeviceType() == 17) {
            rdbLoginfo.N0_XACT_NO = "" +getComandaOrigXact();
        } else {
            rdbLoginfo.N0_XACT_NO = "" + getTransactionNumber();
        }
        // The sequence is used as given, not incremented first as in the other log methods.
        rdbLoginfo.N0_SEQUENCE_NO= "" +sequence;
        rdbLoginfo.N0_UNIQUE_STR_NO = "" +ws.Store_id;
        rdbLoginfo.DT_PERIOD_NO = null;
        rdbLoginfo.N0_ITEM_ID = "" +itemId;
        rdbLoginfo.N0_INFO_DATA_TYPE = "" + data_type;
        rdbLoginfo.SZ_INFO_DATA = quoteLiteral(data);

        SendYB.execute(20000, JsonUtil.obj2json(rdbLoginfo), ws);

        return sequence++;
    }

    /**
     * Links the refunded item to the transaction it came from (date, terminal, number and store of
     * returnXact), and to the refunding transaction via the REFBY fields.
     */
    int logRefundItem(Plu plu, int sequence, Sam_2 ws) {

        int localSeq = sequence;
        Rdb_log_ref_item obteVanRefItem = new Rdb_log_ref_item();

        // The refunded price is always logged as a positive amount.
        String absPrice = "" + ((plu.price < 0) ? plu.price * -1 : plu.price);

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
        // Returned points are reversed only when there are points to return and a customer is
        // present.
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
                    // Points are drawn from the return buckets in iteration order until the total
                    // is used up. With returnedPoints 100 and buckets of 60 and 70, the first logs
                    // 60 and the second is capped to 40. The cap writes into the stored
                    // ReturnPoints object itself.
                    if (retp.points > pointsToReturn)
                        {
                        retp.points = pointsToReturn;
                        pointsToReturn = 0;
                        }
                    else
                        {
                        pointsToReturn -= retp.points;
                        }
                        
                    // Each bucket logs its own MINUS row with its own campaign and initiative,
                    // each on the next sequence number.
                    ws.T_Manager.logCustAccount(customerArray.get(0), "MINUS", "COUNTERS", "points", retp.points, "", ++localSeq, ws);
                    
                    if (pointsToReturn == 0)
                        break;
                    }
               }
        }
        return localSeq;
    }

    /**
     * Wraps a value in single quotes and doubles any quote inside it, so it can be embedded as a
     * SQL string literal. A null value becomes the text 'null'.
     */
    private static String quoteLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private String getDeptDescr(String deptNo, Sam_2 ws) {

        String query = "select sz_default_descr from elvispos.departments where n0_dept_id = " + deptNo;
        String q_result = SendYB.execute(1002, query, ws);
        if (BaseElvis.isQueryResultOk(q_result)) {
            return q_result;
        }
        else {
            // When the lookup fails, the department number is kept inside the fallback text.
            return "SCONOSCIUTO (" + deptNo + ")";
        }

    }
    
    
}
