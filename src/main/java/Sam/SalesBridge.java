/*
 * Turns a sales-bridge lookup into till actions. process fills a SQL template with an order id or
 * a barcode, runs it, and handles each returned row by its bridge type id: it sells an item,
 * applies a total or per-item discount, adds a tender and ends the transaction, or stores a
 * comment to print. Before any row is handled, the first row's description is stored as the
 * comment and also sent to the GUI as a description line. getExtraColumns checks the schema so the
 * query reads quantity and weight only where the weight column exists. If the lookup fails, an
 * info dialog is shown for two seconds while the scanner is disabled.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.builder.ToStringBuilder;

import peldeTra.SalesBridgeData;
import peldeTra.TenderRecord;

public class SalesBridge implements MsgConstants {

    /**
     * Set by processComment and never reset in this class, so once any comment is stored it stays
     * true for the life of this object.
     */
    boolean hascomment = false;
    
    /**
     * Assigned only in the constructor and read by every method below.
     */
    public Sam_2 ws;
   
    public SalesBridge(Sam_2 sam){
        ws=sam;
    }

    public void process(String code, boolean isOrder) {
        
        // The new instance is not kept; the query templates below are read as static fields.
        new SalesBridgeData();
        
        String szQuery=(isOrder)? SalesBridgeData.queryByOrder:SalesBridgeData.queryByBarcode;
        
        // replaceAll fills every occurrence of a placeholder, while the replaceFirst calls fill
        // only the first one.
        szQuery = szQuery.replaceAll(":<company>", ""+ws.Company_id);
        szQuery = szQuery.replaceAll(":<logo>", ""+ws.Logo_id);
        szQuery = szQuery.replaceAll(":<store>", ""+ws.Store_id);
        szQuery = szQuery.replaceFirst(":<extra_columns>", getExtraColumns());
        // Single quotes are doubled so the code stays inside one SQL string literal, as in O'1
        // becoming O''1. quoteReplacement then escapes backslashes and dollar signs, which
        // replaceFirst and replaceAll would otherwise read as group references.
        String safeCode = Matcher.quoteReplacement(code.replace("'", "''"));
        // An order fills only the first :<order> placeholder, whereas a barcode fills every
        // :<sz_code>.
        szQuery = (isOrder)? szQuery.replaceFirst(":<order>", safeCode): szQuery.replaceAll(":<sz_code>", safeCode);
            
        Sam_2.logger.info("Executing query->"+szQuery);
        String q_result =  SendYB.execute(1008, szQuery,ws);
        Sam_2.logger.info("Executed query with result->"+q_result);            

        // On a failed result no row is processed: the scanner is disabled, the dialog is opened
        // and closed about two seconds later on this thread, and the scanner is enabled again
        // before returning.
        if (!BaseElvis.isQueryResultOk(q_result)) {
            MainElvis.logger.warning("No order found!");
            Scanner.enable(ws,false);
        JsonObjectNodeBuilder _parms = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(31, 0)),
                                                                    new ParmVal("Info3", "Scontrino non trovato, impossibile continuare!"),
                                                                    new ParmVal("Button", ws.lh.getMsg(30, 0)),
                                                                    new ParmVal("Callback", "NONE"));
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _parms, null, null, 0,ws);
        // The sleep blocks the calling thread; an interruption is ignored and the dialog closes at
        // once.
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
        }
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", _parms, null, null, 0,ws);

            Scanner.enable(ws,true);
            return;
        }            
        
        
        // Rows are decoded from the JSON result into an array, and the loop below handles them in
        // that array order.
        SalesBridgeData sbd[] = BaseElvis.gson.fromJson(q_result, SalesBridgeData[].class);


        // Whatever its bridge type, the first row's description becomes the comment to print and
        // is also sent as a zero-price description line.
        if (sbd.length > 0) {
            processComment(sbd[0]);
            sendDescriptionSalesBridge(sbd[0]); 
        }

        for (int i = 0; i < sbd.length; i++) {
            
            // A customer is built from the card only while the transaction manager reports no
            // customer defined.
            if(sbd[i].sz_fidelity_card!=null
                    && !ws.T_Manager.isCustomerDefined()){                
                        
                // The fresh Customer is replaced at once by the lookup's result before it is
                // added.
                ws.custArray[0] = new Customer();                    
                ws.custArray[0] = ws.customerLookup.setAmaCraihDefaultData(sbd[i].sz_fidelity_card);                  
                ws.T_Manager.addCustomer(ws.custArray[0]);                        
                }                                                                
            
            // Types 2 and 3 inject a total-level promo and types 4 and 5 apply a manual discount
            // over the item lines, each pair passing reward type 309 or 310. Type 7 stores the row
            // as the comment again. Any other type is only logged.
            switch (sbd[i].n0_bridge_type_id) {
                case 1:
                        processItem(sbd[i]);
                    break;
                case 2:
                    processDiscount(sbd[i], "309");
                    break;
                case 3:
                    processDiscount(sbd[i], "310");
                    break;
                case 4:
                    processDiscountOnItem(sbd[i], "309");
                    break;
                case 5:
                    processDiscountOnItem(sbd[i], "310");
                    break;
                case 6:
                    processPayment(sbd[i]);
                    break;
                case 7:
                    processComment(sbd[i]);
                    break;
                default:
                    Sam_2.logger.info("switch default ->" + sbd[i].n0_bridge_type_id );
                    break;
            }
        }
        ws.T_Manager.logInfo(6, code, ws.T_Manager.getTransactionNumber(), ws);
    } 

    /**
     * Builds a description line, item type 13, from an existing Plu. The line keeps the Plu's
     * price, department and discountable flag, stores its code as the one to log, and fixes
     * quantity to 1. It returns the GUI call's result.
     */
    public int sendDescriptionSalesBridge(Plu p) {

        Plu plu = new Plu();
        plu.code = p.internalcode;
        plu.codeToLog = p.code;
        plu.descr = p.descr;
        plu.price = p.price;
        plu.qty = 1;
        plu.discount = 0;
        plu.dept = p.dept;
        plu.vat = "0";
        plu.discountable = p.discountable;
        plu.origprice = "0";
        plu.vatcode = 0;
        plu.ticket_payable = false;
        plu.bl_celiac = false;
        plu.exclude_bolloni = false;
        plu.notFound = 0;
        plu.sz_multipack_barcode = p.code;
        plu.itemType = 13;
        
       return ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
    }
    
    /**
     * Description line for a bridge row: zero price, department 0, not discountable and notFound
     * set to 1, so it carries only the row's code and description.
     */
    public int sendDescriptionSalesBridge(SalesBridgeData salesBridgeData) {

        Plu plu = new Plu();
        plu.code = salesBridgeData.sz_code;
        plu.descr = salesBridgeData.sz_description;
        plu.price = 0;
        plu.qty = 1;
        plu.discount = 0;
        plu.dept = "0";
        plu.vat = "0";
        plu.discountable = false;
        plu.origprice = "0";
        plu.vatcode = 0;
        plu.ticket_payable = false;
        plu.bl_celiac = false;
        plu.exclude_bolloni = false;
        plu.notFound = 1;
        plu.itemType = 13;
        
        return ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
    }    
    
    /**
     * Passes the row description to setCommentToPrint and marks the transaction as having
     * comments.
     */
    public void processComment(SalesBridgeData salesBridgeData) {
        
        ws.T_Manager.setCommentToPrint(salesBridgeData.sz_description);
        ws.T_Manager.SetHasComments(true);
        Sam_2.logger.info("comment ->" + ws.T_Manager.getCommentToPrint() + "," + ws.T_Manager.hasComments());
        hascomment = true;
    }

    /**
     * Sells one unit of a combo component as item type 14. The combo id goes into the multipack
     * barcode field and comboItemInd records the component's position. Price and original price
     * both come from n0_amount, and discountable is the inverse of bl_ignore_promo_engine.
     */
    public int sellItemAsSaleBridge(SalesBridgeData sbd, String combo_item_id, int comboItemInd) {

        Plu plu = new Plu();
        plu.code = sbd.sz_code;
        plu.descr = sbd.sz_item_description;
        plu.price = sbd.n0_amount;
        plu.qty = 1;
        plu.discount = 0;
        plu.dept = "" + sbd.n0_department_id;
        plu.vat = "" + sbd.n0_vat_percentage;
        plu.discountable = !sbd.bl_ignore_promo_engine;
        plu.origprice = sbd.n0_amount + "";
        plu.vatcode = sbd.n0_vat_tax_rate_id;
        plu.ticket_payable = false;
        plu.bl_celiac = false;
        plu.exclude_bolloni = false;
        plu.notFound = 1;
        plu.sz_multipack_barcode = combo_item_id;
        plu.comboItemInd = comboItemInd;
        plu.itemType = 14;

        return ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
    }

    /**
     * Item rows keep the row's quantity and weight, which default to 1 and 0 when the details
     * table has no weight column. The item type is 0, unlike the 13 and 14 lines above.
     */
    public void processItem(SalesBridgeData sbd) {
        Plu plu = new Plu();
        plu.code = sbd.sz_code;
        plu.descr = sbd.sz_item_description;

        plu.price = sbd.n0_amount;

        plu.qty = sbd.n0_quantity;
        plu.discount = 0;
        plu.dept = "" + sbd.n0_department_id;
        plu.vat = "" + sbd.n0_vat_percentage;
        plu.discountable = !sbd.bl_ignore_promo_engine;
        plu.origprice = sbd.n0_amount + "";
        plu.vatcode = sbd.n0_vat_tax_rate_id;
        plu.ticket_payable = false;
        plu.bl_celiac = false;
        plu.exclude_bolloni = false;
        plu.notFound = 1;
        plu.itemType = 0;
        plu.weight = sbd.n0_weight_grams;

        ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
    }

    /**
     * The row amount is passed as text and the reward type comes from the switch. Any exception is
     * only logged, so the remaining rows still run.
     */
    public void processDiscount(SalesBridgeData sbd, String rewardType) {
        try {
           
            ws.T_Manager.injectManualTotPromo("## --> Sales Bridge promo for order " + sbd.sz_order_id, sbd.sz_order_id, rewardType, sbd.n0_amount + "",ws);
  
            
        } catch (Exception ex) {
            Sam_2.logger.info("Error in processDiscount insert promo " + ex.getMessage());
        }

    }

    public void processDiscountOnItem(SalesBridgeData sbd, String rewardType) {
        try {

            // Reward type 310 sets the amount as a manual discount amount, any other as a
            // percentage. The discount is then applied over all item lines with index -1.
            if (rewardType == "310") {
                ws.T_Manager.setManualDiscAmt(sbd.n0_amount);
            } else {
                ws.T_Manager.setManualDiscPerc(sbd.n0_amount);
            }

            ws.T_Manager.updateManualDiscount(ws.T_Manager.getItemLines(), -1,ws);

        } catch (Exception ex) {
            Sam_2.logger.severe("Error in processDiscountOn item " + ex.getMessage());
        }
    }

    public void processPayment(SalesBridgeData sbd) {
        try {

            // Tenders are reloaded in the store language before looking up the one whose
            // tender-to-log value equals the row code.
            int language = ws.lh.getStoreLangFromDb(ws.Store_id);
            ws.T_Manager.getAllDefinedTenders(ws,language);

            new TenderRecord();

            String szQuery = TenderRecord.query_get_tender_from_tenderToLog;

            // The logo here comes from operatorLogIn, not from the logo id used in process.
            szQuery = szQuery.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo());
            szQuery = szQuery.replaceFirst(":<company>", "" + ws.Company_id);
            szQuery = szQuery.replaceFirst(":<store>", "" + ws.Store_id); 

            szQuery = szQuery.replaceFirst(":<tendertolog>", "" +sbd.sz_code);
            
            String q_result = SendYB.execute(1003, szQuery,ws);

            // Results shorter than ten characters are treated as empty, and the method returns
            // without adding a tender.
            if (!BaseElvis.isQueryResultOk(q_result) || q_result.length() < 10) {
                Sam_2.logger.info("Error executing query:" + szQuery);
                return;
            }
            TenderRecord tenderRecords[] = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
            if (tenderRecords == null) {
                ws.errorManager.exec("SAM", "0009", ws);
                return;
            }

            // The first matching tender pays the whole current net total, whatever the row amount.
            // An empty array throws here and the exception is caught by the outer catch.
            tenderRecords[0].amount = ws.T_Manager.getNetTotal();

            Sam_2.logger.info("processPayment tender "+ToStringBuilder.reflectionToString(tenderRecords[0]));
            ws.T_Manager.addTender(tenderRecords[0]);
                        
            // Ending the transaction follows directly after the tender is added. A RemoteException
            // is logged and not rethrown.
            Payment payment = new Payment();
            
            
            try {
                SamMain.logger.fine("Calling endOfTransaction at the end of Sales Bridge paymentProcess");
                payment.endOfTransaction(false,ws);
            } catch (RemoteException re) {
                SamMain.logger.severe("Remote exception on endOfTransaction " + re.toString());
            }

        } catch (Exception ex) {
            Sam_2.logger.info("Error in processPayment: " + ex.getMessage());
            
        }
    }

    // Reads quantity and weight from the details table only when the weight column exists.
    String getExtraColumns(){      
        
        // The fallback columns keep the query's shape, so every row reads quantity 1 and weight 0.
        String defaultExtraColumnsValue = ", 1 AS n0_quantity, 0 AS n0_weight_grams ";        
        
        try{
                        
            // Asks INFORMATION_SCHEMA whether services.sales_bridge_details has an n0_weight_grams
            // column.
            String szQuery = "SELECT EXISTS( " + 
                 "SELECT column_name " +
                 "FROM INFORMATION_SCHEMA.columns " +
                 "WHERE table_schema = 'services' " +
                 "AND table_name = 'sales_bridge_details' " +
                 "AND column_name = 'n0_weight_grams')";        
            
            String result=SendYB.execute(1009, szQuery,ws);
            
            BaseElvis.logger.info("Extra column query result: " + result);
        
            if (!BaseElvis.isQueryResultOk(result)) {
                Sam_2.logger.info("Query failed: " + szQuery);
                return defaultExtraColumnsValue;
            }
            
            // parseBoolean yields true only for the text true, ignoring case; any other text leads
            // to the defaults.
            Boolean existsColumn = Boolean.parseBoolean(result);
            
            if(!existsColumn){                
                return defaultExtraColumnsValue;
            }           
        
            // Null detail values still map to 1 and 0, matching the fallback; d is the details
            // alias that the query template must provide.
            return ", COALESCE(d.n0_quantity, 1) as n0_quantity, COALESCE(d.n0_weight_grams, 0) as n0_weight_grams ";
        } catch (Exception e) {
            BaseElvis.logger.logException(e);
            return defaultExtraColumnsValue;
        }
    }       
}
