/*
 * Turns search requests from a websocket client into database queries and streams the results back
 * to the client as table rows. exec reads Datum and SearchType, maps a name or number to one of
 * the SEARCH_ constants and dispatches to a perform method. Each perform method builds SQL or a
 * nick-based request, runs it through SendYB and parses the JSON reply with BaseElvis.gson. It
 * then sends a header row at index 0 and one SEARCH_UPDATE per result at index 1 and up. The promo
 * maintenance methods open a search dialog, run the search chosen by its key and write the picked
 * code back into a promo field. Balance reports drill down in a fixed order: performBalanceReport
 * fills transArray, BalanceReportByTender reads it and fills balanceDetails, and TenderBalanceFlow
 * and performTransQuery read balanceDetails, so each step needs the step before it to have run on
 * the same instance.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonNodeDoesNotMatchJsonNodeSelectorException;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.DbAccessByNick;
import zenvifen.Loyalty;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.Store;
import zenvifen.TmpData;
import zenvifen.TransHeaders;
import zenvifen.models.GiftItem;
import zenvifen.models.GiftItemBooking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jwebsocket.ParmVal;

import peldeTra.Collections;
import peldeTra.ElvisDepartment;
import peldeTra.PromoFunctions;
import peldeTra.VelocityCodesTable;

import telbeFen.CustomerSearch;

public class SearchDialog implements MsgConstants 
{
    
    /**
     * Tender rows of the balance view currently on screen, filled by BalanceReportByTender and
     * replaced by TenderBalanceFlow. Drill-down indexes from the client are 1-based, so index k
     * reads balanceDetails[k-1]. TenderBalanceFlow reads the row selected in the
     * BalanceReportByTender table and then overwrites the array with its per-transaction-type
     * rows, which performTransQuery later reads with bal_index.
     */
    BalanceReportData balanceDetails[];
    /**
     * Transaction header rows kept for drill-down, filled by performBalanceReport and also by
     * performTransQuery. BalanceReportByTender reads transArray[index-1] to get the operator and
     * period of the chosen row. performTransSubQuery uses a local array of the same name, so its
     * results leave this field untouched.
     */
    TransHeaders transArray[];
    /**
     * Period of the last balance report. It is set even when the caller passes null and the period
     * then has to be looked up.
     */
    public String  reportPeriod;
  
    /**
     * Today's date as "yyyy-MM-dd " with a trailing space, set by TenderBalanceFlow and
     * performTransQuery and returned by getXactDate. It stays null until one of those two methods
     * has run.
     */
    private String gDate = null;
    /**
     * Sent as the Daterange parameter in every prompt dialog. It stays 0 unless setDateRange is
     * called first.
     */
    private int  dateRange = 0;
    /**
     * Row index last chosen in BalanceReportByTender. A later call with index -1 reuses it to
     * rebuild the same tender view.
     */
    private int  lastIndex = 0;
    
    /**
     * Results of the last gift item search, the last collection search and the last withdrawal
     * search, in that order. Each is replaced whole by the next search of its kind.
     */
    GiftItem giftItemArray[];
    Collections collectionsArray[]; 
    GiftItemBooking giftBookingsArray[];    
   
    /**
     * Items from the last single-store item search. The store group search collects its rows in a
     * local list and does not use this field.
     */
    Plu itemArray[];
    /**
     * Customers from the last customer search. Their loyalty codes are also copied into cards in
     * display order.
     */
    Customer custArray[];
    
    /**
     * Loyalty codes in the order performCustQuery displays them, so the row with client index k
     * holds cards[k-1]. The array has a fixed size of 50 and is written from position 0 on each
     * search without being cleared.
     */
    String cards[] = new String[50];
   
    
    /**
     * Takes effect only in later prompt calls, which send the stored value as Daterange.
     */
    public void setDateRange(int range)
    {
      dateRange = range;      
    }
    
    /**
     * Search type codes used by both exec methods. The numbers 4 and 8 are not named here, yet the
     * second exec handles them as literal cases. Several named values, such as SEARCH_PROMOTIONS,
     * SEARCH_RESTMENU or SEARCH_PENDING_ORDERS, have no case in that switch, so a request mapped
     * to one of them runs no search.
     */
    public final int SEARCH_ITEMS                  = 0;
    public final int SEARCH_DEPT                   = 1;
    public final int SEARCH_STORES                 = 2;
    public final int SEARCH_TRANSACTIONS           = 3; 
    public final int SEARCH_CUSTOMERS              = 5;
    public final int SEARCH_GENERIC                = 6;
    public final int SEARCH_BALANCE_REP            = 10;
    public final int SEARCH_STORE_FOR_BALANCE      = 11;
    public final int SEARCH_VELOCITY_CODES         = 12;

    public final int SEARCH_PROMOTIONS             = 13;
    
    
    public final int SEARCH_RESTITEMS              = 14;
    public final int SEARCH_RESTMENU               = 15;
    public final int SEARCH_CUSTOMERDETAILS        = 16;
    public final int SEARCH_PENDING_ORDERS         = 17;
    public final int SEARCH_RESTITEMS_TOADD        = 18; 
    public final int SEARCH_GIFT_ITEM              = 19;
    public final int SEARCH_GIFT_ITEM_WITHDRAWAL   = 20;
    public final int SEARCH_REASON                 = 21;
    
    
    /**
     * EXEC 
     * Reads the datum to search and the search type from the client request
     * and runs the matching search.
     * @param storeManager
     * @param bal_index
     * @param ws
     */  
    public void exec(boolean storeManager,int bal_index,Sam_2 ws)
    {
        // Datum is the text to search and SearchType may be a number or one of the names in the
        // switch below. Both come from the parameters of the current client request held by
        // ws.jsonFactory.
        String input = ws.jsonFactory.getParmsString("Datum");
        String szSearchType = ws.jsonFactory.getParmsString("SearchType");
        int searchType = 0;
        
        // An empty Datum becomes the marker EMPTY. The second exec treats that marker as a request
        // to show a prompt message rather than to run a query.
        if (input.length() == 0)
            input = "EMPTY";

        SamMain.logger.fine("Performing search for type " + (szSearchType == null ? "null" : szSearchType) + " datum to search: " + input);

        // A missing or empty search type falls back to an item search, the most common case.
        if (szSearchType == null || szSearchType.length() == 0)
        {
            SamMain.logger.warning("Search type not specified, assuming ITEM as default");
            szSearchType = "ITEM";
        }

        // A numeric type is used as is. This is the only way to reach codes that have no name in
        // the switch, such as 3 (transactions), 4, 8 or 10 (balance report). For example,
        // SearchType "10" gives SEARCH_BALANCE_REP.
        if (ws.isNumeric.check(szSearchType))
        {
            searchType = Integer.parseInt(ws.jsonFactory.getParmsString("SearchType"));
        }
        else
        {
            // A name not listed here leaves searchType at its initial 0, which is SEARCH_ITEMS.
            // For example, "STORE" silently becomes an item search.
            switch (szSearchType)
            {
                case "ITEM":
                    searchType = SEARCH_ITEMS;
                    break;
                case "VELCODE":
                    searchType = SEARCH_VELOCITY_CODES;
                    break;
                case "DEPT":
                    searchType = SEARCH_DEPT;
                    break;
                case "CUSTOMER":
                    searchType = SEARCH_CUSTOMERS;
                    break;
                case "RESTMENU4ITEM":
                    searchType = SEARCH_RESTMENU;
                    break;
                case "PENDINGORDERS":
                    searchType = SEARCH_PENDING_ORDERS;
                    break;
                case "RESTITEM":
                    searchType = SEARCH_RESTITEMS;
                    break;
                case "RESTITEMADD":
                    searchType = SEARCH_RESTITEMS_TOADD;
                    break;
                case "PROMOS":
                    searchType = SEARCH_PROMOTIONS;
                    break;
                case "CUSTOMERDETAIL":
                    searchType = SEARCH_CUSTOMERDETAILS;
                    break;
                case "GIFT_ITEM":
                    searchType = SEARCH_GIFT_ITEM;
                    break;
                case "GIFT_ITEM_WITHDRAWAL":
                    searchType = SEARCH_GIFT_ITEM_WITHDRAWAL;
                    break;
                case "REASON":
                    searchType = SEARCH_REASON;
                    break;
            } // switch (szSearchType)            
        }

        // short inputs are allowed only for transactions, gift items and departments
        if (input.length() < 3 && searchType != SEARCH_TRANSACTIONS && searchType != SEARCH_GIFT_ITEM && searchType != SEARCH_DEPT)
        {
            // The EMPTY marker is five characters long, so an empty Datum always passes this check
            // and reaches the prompt branch of the second exec. By contrast, Datum "ab" with type
            // CUSTOMER stops here without sending anything to the client.
            SamMain.logger.warning("Input length < 3 AND searchType is NOT IN (SEARCH_TRANSACTIONS,SEARCH_GIFT_ITEM,SEARCH_DEPT). SKIPPING SEARCH");
            return;
        }

        // TimeStamp is only used by the transaction search, where it supplies the day to search
        // when no balance row is given.
        String timeStamp = ws.jsonFactory.getParmsString("TimeStamp");

        // The value -1 means nothing to search, so the request ends without a reply. The second
        // exec repeats this check because it is public and can be called directly.
        if (input.equalsIgnoreCase("-1")) 
            return;

        exec(storeManager, input, searchType, timeStamp, bal_index, ws);
    }
    
    
    /**
     * exec 
     * runs the search of the given type on the given data.
     * @param storeManager
     * @param dataToSearch
     * @param dataType
     * @param timeStamp
     * @param bal_index
     * @param ws
     */     
    public void exec( boolean storeManager, String dataToSearch , int dataType, String timeStamp , int bal_index,Sam_2 ws) 
    {                
        // Prompt text for the EMPTY case. It stays empty for types not listed below, so the client
        // then gets a blank label.
        String placeHolder = "";
        
        // A null datum cannot come from the first exec, but direct callers can pass one. In that
        // case the method returns before any comparison on the value.
        if(dataToSearch == null ) {
            return;
        }
        
        if( dataToSearch.equalsIgnoreCase("-1")  ) {
             return;
        }
        
        // EMPTY means the user searched with no text. The client gets a SEARCH_UPDATE carrying a
        // prompt label and the CALL_BACK_ABORT callback in place of results.
        if( dataToSearch.equalsIgnoreCase("EMPTY")  )
        {
             if(dataType == SEARCH_CUSTOMERS || dataType == SEARCH_GENERIC) 
                 placeHolder = ws.lh.getMsg(50201,0);
             
             if( dataType == SEARCH_ITEMS || dataType == SEARCH_DEPT || dataType == SEARCH_STORES ) 
                 placeHolder = ws.lh.getMsg(50202,0);
                  
             // Kindly ask to CLIENT to display a message prompt on its search window.
                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title",                  " ")                     ,
                        new ParmVal("Label"      ,placeHolder)                         ,
                        new ParmVal("Callback","CALL_BACK_ABORT"  )           
                );
                ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                
                // Only type 8 goes on after the prompt. It is turned into a transaction search
                // over the store list from ReportManager, which performTransQuery then splits on
                // commas. Every other type ends once the prompt is sent.
                if( dataType == 8 ) {
                    // Perform a search on all the store(s) 
                    ReportManager rm = new ReportManager();
                    dataToSearch = rm.getStoreList(ws);
                    dataType     = SEARCH_TRANSACTIONS;
                }
                else
                    return;     
           
        }
        
        // Each case hands the text to one perform method. Types with no case end here with no
        // reply to the client.
        switch(dataType) 
        { 
            case SEARCH_ITEMS: 
            {
                performItemQueryByNick(dataToSearch,ws);
                break;
            }
            case SEARCH_DEPT: 
            {
                performDeptQuery(dataToSearch,ws);
                break;
            }   
            case SEARCH_STORES: 
            {
                performStoreQuery(dataToSearch,ws);
                break;
            }
            case SEARCH_CUSTOMERS: 
            {           
                performCustQuery(dataToSearch,ws);
                break;
            }   
            case SEARCH_GENERIC: 
            {
                performCustQuery(dataToSearch,ws);
                break;
            }
            case SEARCH_TRANSACTIONS: 
            {              
                // timeStamp is the day for a date search, and bal_index selects a balance row. A
                // bal_index of -1 means no balance row, which makes performTransQuery search by
                // date instead of by tender.
                performTransQuery(dataToSearch,timeStamp,bal_index,ws); 
                break;
            }  
            case 4: 
            {
                // Types 4 and 8 run the same transaction lookup. The flag is true only for 4,
                // which adds the bl_refund = 0 filter so refunds are left out. Type 8 keeps
                // refunds.
                performTransSubQuery(dataToSearch,true,ws);
                break;
            }
            case 8: 
            {
                performTransSubQuery(dataToSearch,false,ws);
                break;
            }
            case SEARCH_BALANCE_REP: 
            {            
                // The open period of the selected store is looked up here. When that lookup
                // returns null, performBalanceReport tries again using the searched value as the
                // store number.
                performBalanceReport(storeManager, dataToSearch,Accountability.getStoreOpenPeriodNumber(Integer.parseInt(ws.getSelectedStore())),ws);
                break;
            } 

            case SEARCH_VELOCITY_CODES: 
            {            
                performVelCodeSearch(dataToSearch,ws);
                break;
            }
            
            case SEARCH_CUSTOMERDETAILS: 
            {
                // Customer detail searches are handled entirely by CustomerSearch, which runs its
                // own query and replies to the client itself.
                CustomerSearch cs = new CustomerSearch(ws);
                cs.execute(dataToSearch);    
                break;
            }
            
            case SEARCH_GIFT_ITEM: 
            {
               // Gift items are always restricted to the collection id currently held in ws.nsf.
               performGiftItemQuery(dataToSearch,ws.nsf.getCollectionId(),ws);
                break;
            } 
            case SEARCH_GIFT_ITEM_WITHDRAWAL: 
            {
                
                // This search ignores the typed text. The customer comes from the first loyalty
                // card of the first customer in the current transaction.
                performGiftItemWithdrawalQuery(ws);
                break;
            }
            case SEARCH_REASON: 
            {
                // A REASON request runs the same withdrawal query as GIFT_ITEM_WITHDRAWAL.
                performGiftItemWithdrawalQuery(ws);
                break;
            }
        }
    }
    
    
   /**
     * promo Mnt Prompt 
     * once user selects an option on the promo maintenance window
     * this will spawn a search dialog box for a further search.
     * @param szSearchType key 
     * @param ws 
     */       
    
    public void promoMntPrompt( String szSearchType ,Sam_2 ws)  
    {        
        // Each key opens a search dialog through prompt. Basket keys ask for 2 columns and all
        // other keys for 3. The CallbackAction tells whether the picked row fills the apply,
        // trigger, exclude, customer or promo function field. The key itself is sent back as
        // SearchType so promoMntSearch can later pick the matching query. A key not listed here
        // opens no dialog.
        switch( szSearchType ) {
            
            
            case  "SEARCH_BASKET" : {
                prompt(2,"PROMOMNT", "Search for baskets", ws.lh.getMsg(50205,0),"","SET_APPLY_CODE",szSearchType,ws);
                break;
            }
            
            case  "SEARCH_TRG_BASKET" : {
                prompt(2,"PROMOMNT", "Search for baskets", ws.lh.getMsg(50205,0),"","SET_TRIGGER_CODE",szSearchType,ws);
                break;
            }
            
            case  "SEARCH_EXCL_BSKT" : {
                prompt(2,"PROMOMNT", "Search basket to exclude", ws.lh.getMsg(50205,0),"","SET_EXCLUDE_CODE",szSearchType,ws);
                break;
            }
            
            case "SEARCH_GROUP" : {
                prompt(3,"PROMOMNT", "Search for Group of items", ws.lh.getMsg(50203,0),"","SET_APPLY_CODE",szSearchType,ws);
                break;                 
            }            
            
            case "SEARCH_TRG_GROUP" : {
                prompt(3,"PROMOMNT", "Search for Group of items", ws.lh.getMsg(50203,0),"","SET_TRIGGER_CODE",szSearchType,ws);
                break;                 
            }
            
            case "SEARCH_EXCL_GRP" : {
                prompt(3,"PROMOMNT", "Search Group of items to exclude", ws.lh.getMsg(50203,0),"","SET_EXCLUDE_CODE",szSearchType,ws);
                break;                 
            }
            
            
            case "SEARCH_CLUSTER" : {
                prompt(3,"PROMOMNT", "Search for cust cluster", ws.lh.getMsg(50209,0),"","SET_CUSTOMER_CODE",szSearchType,ws);
                break;
            }
            
            case "SEARCH_EXCL_CLUSTER" : {
                prompt(3,"PROMOMNT", "Search cluster to exclude", ws.lh.getMsg(50209,0),"","SET_EXCLUDE_CODE",szSearchType,ws);
                break;                 
            }           
            
            case "SEARCH_SINGLECUST" : {
                prompt(3,"PROMOMNT", "Search for customers", ws.lh.getMsg(50210,0),"","SET_CUSTOMER_CODE",szSearchType,ws);
                break;                 
            }
            
            case "SEARCH_EXCL_CUST" : {
                prompt(3,"PROMOMNT", "Search customer to exclude", ws.lh.getMsg(50211,0),"","SET_EXCLUDE_CODE",szSearchType,ws);
                break;                 
            }  
            
            case "SEARCH_ITMINGRP" : {
                prompt(3,"PROMOMNT", "Search items inside group", ws.lh.getMsg(50204,0),"","SET_APPLY_CODE",szSearchType,ws);
                break;                 
            }
            
            case "SEARCH_ITMINBSK" : {
                prompt(3,"PROMOMNT", "Search for items inside basket", ws.lh.getMsg(50204,0),"","SET_APPLY_CODE",szSearchType,ws);
                break;                 
            }  
            
            case "SEARCH_ITEM" : {
                prompt(3,"PROMOMNT", "Search item", ws.lh.getMsg(135,0),"","SET_APPLY_CODE",szSearchType,ws);
                break;                 
            }
            case "SEARCH_TRG_ITEM" : {
                prompt(3,"PROMOMNT", "Search item", ws.lh.getMsg(135,0),"","SET_TRIGGER_CODE",szSearchType,ws);
                break;                 
            }
            
            case "SEARCH_EXCL_ITM" : {
                prompt(3,"PROMOMNT", "Search item to exclude", ws.lh.getMsg(135,0),"","SET_EXCLUDE_CODE",szSearchType,ws);
                break;                 
            }  
            
            case "SEARCH_DEPT" : {
                prompt(3,"PROMOMNT", "Search for department", ws.lh.getMsg(50206,0),"","SET_APPLY_CODE",szSearchType,ws);
                break;                 
            }   
            
            case "SEARCH_TRG_DEPT" : {
                prompt(3,"PROMOMNT", "Search for department", ws.lh.getMsg(50206,0),"","SET_TRIGGER_CODE",szSearchType,ws);
                break;                 
            }
            
            case "SEARCH_EXCL_DEPT" : {
                prompt(3,"PROMOMNT", "Search department to exclude", ws.lh.getMsg(50206,0),"","SET_EXCLUDE_CODE",szSearchType,ws);
                break;                 
            } 
            
            case "SEARCH_STOCK" : {
                prompt(3,"PROMOMNT", "Search for stock", ws.lh.getMsg(50207,0),"","SET_APPLY_CODE",szSearchType,ws);
                break;                 
            }
            
           case "SEARCH_TENDER" : {
                prompt(3,"PROMOMNT", "Search for tenders", ws.lh.getMsg(50208,0),"","SET_APPLY_CODE",szSearchType,ws);
                break;                 
            }  
            
            case "SEARCH_TRG_TENDER" : {
                prompt(3,"PROMOMNT", "Search for tenders", ws.lh.getMsg(50208,0),"","SET_TRIGGER_CODE",szSearchType,ws);
                break;                 
            }             
           
            case "SEARCH_PROMOFUNC" : {               
                prompt(3,"PROMOMNT", "Search for DB function", ws.lh.getMsg(50212,0),"","SET_PROMO_FUNCTION",szSearchType,ws);
                break;                 
            }
                 
        }
        
        
    }   
   
    
   /**
     * promo Mnt Search 
     * once user types a string on the promo maintenance data window
     * this runs the search matching the search type.
     * @param szSearchType key 
     * @param szVal value to search
     * @param ws 
     */
    public void promoMntSearch( String szSearchType,String szVal,Sam_2 ws )  
    {
    
       // The apply, trigger and exclude variants of the same entity run the same query; only the
       // callback chosen in promoMntPrompt differs. Keys with no case here run no search, even
       // when promoMntPrompt opens a dialog for them.
       switch(szSearchType) 
       { 
           case  "SEARCH_BASKET" :
           case  "SEARCH_TRG_BASKET" :
           case  "SEARCH_EXCL_BSKT" : {
               performBasketQuery(szVal,ws);
               break;
           }           
           
           case  "SEARCH_ITEM" :
           case  "SEARCH_TRG_ITEM" :
           case  "SEARCH_EXCL_ITM" :
           {
               performItemQueryByNick(szVal,ws);
               break;
           }
           
           case "SEARCH_DEPT" :
           case  "SEARCH_TRG_DEPT" :
           case  "SEARCH_EXCL_DEPT" :
           {
               performDeptQuery(szVal,ws);
               break;
           }  
           
           case "SEARCH_GROUP" : 
           case  "SEARCH_TRG_GROUP" :
           case "SEARCH_EXCL_GRP" :
           {
               performGroupQuery(szVal,ws);
               break;
           } 
           
           case "SEARCH_PROMOFUNC" :
           {
               performPromoFuncQuery(szVal,ws);
               break;
               
           }

           // Single customer, excluded cluster and excluded customer keys all search customers by
           // loyalty code or name through performCustQuery.
           case "SEARCH_SINGLECUST" :
           case "SEARCH_EXCL_CLUSTER" :
           case "SEARCH_EXCL_CUST"    : {
               performCustQuery(szVal,ws);
               break;
           }
       
       }     
    
    }
    
    /**
     * Lists promo item groups matching the typed prefix, or all groups for "*". Each result goes
     * to the client as a two-column row of id and description.
     */
    private void performGroupQuery(String szGroup,Sam_2 ws) 
    {
            int opLevel   = ws.operatorLogIn.getOperatorLevel();        
            String query  = TmpData.query_promo_group_like;
            // By default the search covers the operator's own store plus store 0.
            String storeCondition = " AND n0_store_id IN (:<store>, 0)"; // Some base infos are in store 0 ( ZERO )
            
            // Operators at level 3 get a blank condition, so their search covers every store.
            if( opLevel == 3 ) 
                storeCondition = " ";

            // The store condition has to be inserted before :<store> is replaced, because the
            // condition itself contains :<store>. At level 3 the condition is blank, so :<store>
            // is only replaced if the template also holds it somewhere else.
            query = query.replaceFirst(":<store_condition>", storeCondition);
            query = query.replaceFirst(":<company>",  ( ws.operatorLogIn.getCompany() +"" ) );
            query = query.replaceFirst(":<logo>"   ,  ( ws.operatorLogIn.getLogo()    +"" ) );
            query = query.replaceFirst(":<store>"  ,  ( ws.operatorLogIn.getStore()   +"" ) );            

            // For "*" the template text ":<group>%" collapses to a bare "%", which matches every
            // group. Otherwise quotes are doubled, for example O'Neil becomes O''Neil.
            // quoteReplacement then keeps any $ or \ in the text from being read as group
            // references by replaceFirst.
            if( szGroup.equalsIgnoreCase( "*" ) )
                query = query.replaceFirst(":<group>%","%");    
            else
                query = query.replaceFirst(":<group>",Matcher.quoteReplacement(escapeSql(szGroup)));
            
            String q_result = SendYB.execute(1003, query,ws);
            
            // A failed query is only logged, with the full SQL, and the client gets no reply.
            if (!BaseElvis.isQueryResultOk(q_result))
            {
               MainElvis.logger.warning("SQL Error occurred! Please check this query: "+query);
               return;
            }
            
            // Gson returns null when the reply holds no JSON value. That case is reported to the
            // client as error 0009.
            TmpData groups[] =  BaseElvis.gson.fromJson(q_result, TmpData[].class);
            
            // incidental error on server ?
            if(groups == null) {
                ws.errorManager.exec("SAM","0009",ws);   
                return;
            }

            // Header row: only columns 1 and 2 carry a "|" label and text; columns 3 to 5 are sent
            // as EMPTY with data "0".
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", " "),
                    new ParmVal("Label", ws.lh.getMsg(50214,0)),
                    new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                    new ParmVal("label1","|"),
                    new ParmVal("data1",ws.lh.getMsg(50215,0)),
                    new ParmVal("label2","|"),
                    new ParmVal("data2",ws.lh.getMsg(50216,0)),
                    new ParmVal("label3","EMPTY"),
                    new ParmVal("data3","0"),
                    new ParmVal("label4","EMPTY"),
                    new ParmVal("data4","0"),
                    new ParmVal("label5","EMPTY"),
                    new ParmVal("data5","0")
            ); 
            
            ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
        
           // Data rows start at index 1 because index 0 is the header, so row j of the result is
           // shown with index j+1.
           for(int j=0;j < groups.length;j++) {
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("index",j+1), //0 based index. There is a "fake" row reserved for Title of the table.
                            new ParmVal("label1","|"),
                            new ParmVal("data1",groups[j].id),
                            new ParmVal("label2","|"),
                            new ParmVal("data2",groups[j].descr),
                            new ParmVal("label3","EMPTY"),
                            new ParmVal("data3","0"),
                            new ParmVal("label4","EMPTY"),
                            new ParmVal("data4","0"),
                            new ParmVal("label5","EMPTY"),
                            new ParmVal("data5","0")
                    ); 
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
           }    
    }    
    
    
    /**
     * Same flow as performGroupQuery, with the basket template and the :<basket> placeholder. As
     * there, the store condition is inserted before :<store> is replaced, and "*" lists every
     * basket.
     */
    private void performBasketQuery(String szBasket,Sam_2 ws) 
    {
            int opLevel   = ws.operatorLogIn.getOperatorLevel();
            String query  = TmpData.query_promo_basket_like;            
            String storeCondition = " AND n0_store_id IN (:<store>, 0)"; // Some base infos are in store 0 ( ZERO )
                 
            if( opLevel == 3 ) 
                storeCondition = " ";
               
            query = query.replaceFirst(":<store_condition>", storeCondition);
            query = query.replaceFirst(":<company>",  ( ws.operatorLogIn.getCompany() +"" ) );
            query = query.replaceFirst(":<logo>"   ,  ( ws.operatorLogIn.getLogo()    +"" ) );
            query = query.replaceFirst(":<store>"  ,  ( ws.operatorLogIn.getStore()   +"" ) );
           
            if( szBasket.equalsIgnoreCase( "*" ) )
                query = query.replaceFirst(":<basket>%","%");    
            else
                query = query.replaceFirst(":<basket>",Matcher.quoteReplacement(escapeSql(szBasket)));
              
            // On failure the method returns after logging the query, and the client gets no rows.
            String q_result = SendYB.execute(1003, query,ws);
            
            if (!BaseElvis.isQueryResultOk(q_result))
            {
               MainElvis.logger.warning("SQL Error occurred! Please check this query: "+query);
               return;
            }
            
            TmpData baskets[] =  BaseElvis.gson.fromJson(q_result, TmpData[].class);
            
            // incidental error on server ?
            if(baskets == null) {
                ws.errorManager.exec("SAM","0009",ws);   
                return;
            }

            // Header row of the basket table; only the id and description columns are filled.
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", " "),
                    new ParmVal("Label", ws.lh.getMsg(50205,0)),
                    new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                    new ParmVal("label1","|"),
                    new ParmVal("data1",ws.lh.getMsg(50213,0)),
                    new ParmVal("label2","|"),
                    new ParmVal("data2",ws.lh.getMsg(50216,0)),
                    new ParmVal("label3","EMPTY"),
                    new ParmVal("data3","0"),
                    new ParmVal("label4","EMPTY"),
                    new ParmVal("data4","0"),
                    new ParmVal("label5","EMPTY"),
                    new ParmVal("data5","0")
            ); 
            
            ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
        
           for( int j=0;j < baskets.length;j++) {
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("index",j+1), //0 based index. There is a "fake" row reserved for Title of the table.
                            new ParmVal("label1","|"),
                            new ParmVal("data1",baskets[j].id),
                            new ParmVal("label2","|"),
                            new ParmVal("data2",baskets[j].descr),
                            new ParmVal("label3","EMPTY"),
                            new ParmVal("data3","0"),
                            new ParmVal("label4","EMPTY"),
                            new ParmVal("data4","0"),
                            new ParmVal("label5","EMPTY"),
                            new ParmVal("data5","0")
                    ); 
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
           }  
    }   
    
    /**
     * Promo database functions are searched by name without any company, logo or store filter. The
     * text replaces the LLLL placeholder in PromoFunctions.query, and "*" collapses "LLLL%" to "%"
     * so every function is listed.
     */
    private void performPromoFuncQuery(String szToSearch,Sam_2 ws) 
    {
        String query = PromoFunctions.query;
        String q_result = null;
     
        if(szToSearch.equalsIgnoreCase("*"))
            query = query.replaceFirst("LLLL%","%");
        else
            query = query.replaceFirst("LLLL",Matcher.quoteReplacement(escapeSql(szToSearch)));
        
        // The SQL and the raw reply are logged at info level. A failed query returns silently,
        // without the error row that other searches send.
        SamMain.logger.info("Executing: "+ query);
       
        q_result = SendYB.execute(1003, query,ws);
        
        SamMain.logger.info("I GOT: "+ q_result);
        
        if (!BaseElvis.isQueryResultOk(q_result))
        {
           return;
        }
        
        // Each function shows as three columns: name, what it applies on, and status.
        PromoFunctions pfunc[] = BaseElvis.gson.fromJson(q_result, PromoFunctions[].class);
       
        // incidental error on server ?
        if(pfunc == null) {
            ws.errorManager.exec("SAM","0009",ws);   
            return;
        }
        
        //Send the header columns labels;
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title"," "),
                    new ParmVal("Label",ws.lh.getMsg(50217,0)),
                    new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                    new ParmVal("label1" ,"|"),
                    new ParmVal("data1"  ,ws.lh.getMsg(50218,0)),
                    new ParmVal("label2", "|" ),
                    new ParmVal("data2",ws.lh.getMsg(50219,0)),
                    new ParmVal("label3" ,"|"),
                    new ParmVal("data3",ws.lh.getMsg(50220,0)),
                    new ParmVal("label4" ,"EMPTY"),
                    new ParmVal("data4","0"),
                    new ParmVal("label5","EMPTY"),
                    new ParmVal("data5","0")
                );        
        ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
        
        for(int j=0;j < pfunc.length;j++) 
        {
                // Unlike the other searches, every data row here repeats the Title and Label of
                // the header.
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title"," "),
                        new ParmVal("Label",ws.lh.getMsg(136,0)),
                        new ParmVal("index",j+1), //0 based index. There is a "fake" row reserved for Title of the table.
                        new ParmVal("label1" ,"|"),
                        new ParmVal("data1"  ,pfunc[j].szname),
                        new ParmVal("label2", "|" ),
                        new ParmVal("data2",pfunc[j].szapplyon),
                        new ParmVal("label3" ,"|"),
                        new ParmVal("data3",pfunc[j].szstatus),
                        new ParmVal("label4" ,"EMPTY"),
                        new ParmVal("data4","0"),
                        new ParmVal("label5","EMPTY"),
                        new ParmVal("data5","0")
                    );        
            ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);            
        }
    }
    
    /**
     * Handles the row the user picked in a SET_APPLY_CODE dialog. The Id is turned into an
     * internal code when ws.getInternalCode finds one, and otherwise it is sent as typed. The
     * dialog is closed first, then sz_apply_on_code is filled with the code and its description.
     */
    public void promoMntSetApplyCode(JsonNode jn,Sam_2 ws) 
    {
        String itemCode = jn.getStringValue("Id");
        String internalCode = ws.getInternalCode(itemCode, 0);
        
        if(internalCode != null)
                itemCode = internalCode;
        
        ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE",null,null,null,0,ws);
        
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Field","sz_apply_on_code"),
                    new ParmVal("Value",itemCode),
                    new ParmVal("Label",jn.getStringValue("Descr"))
                );
        ws.jsonFactory.sendJson("GUI","UPDATE_PROMO_MNT",parm,null,null,0,ws);
    }
    
    /**
     * Customer ids are passed through unchanged. Unlike item codes, they are not turned into
     * internal codes.
     */
    public void promoMntSetCustomerCode(JsonNode jn,Sam_2 ws) 
    {
        ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE",null,null,null,0,ws);
        
         JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Field","sz_customer_condition_code"),
                    new ParmVal("Value",jn.getStringValue("Id")),
                    new ParmVal("Label",jn.getStringValue("Descr"))
                );
        ws.jsonFactory.sendJson("GUI","UPDATE_PROMO_MNT",parm,null,null,0,ws);
    }
    
    /**
     * The value is the function name. The Descr field holds what it applies on, so the label reads
     * "Applies on " followed by that text.
     */
    public void promoMntSetPromoFunction(JsonNode jn,Sam_2 ws) 
    {
        ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE",null,null,null,0,ws);
        
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Field","sz_promo_function"),
                    new ParmVal("Value",jn.getStringValue("Id")),
                    new ParmVal("Label","Applies on "+jn.getStringValue("Descr"))
                );        
        ws.jsonFactory.sendJson("GUI","UPDATE_PROMO_MNT",parm,null,null,0,ws);        
        
    }
    
    
    /**
     * Works like promoMntSetApplyCode but fills sz_exclude_condition_code: the Id becomes an
     * internal code when one exists and otherwise stays as sent.
     */
    public void promoMntSetExcludeCode(JsonNode jn,Sam_2 ws) 
    {
        String itemCode = jn.getStringValue("Id");
        String internalCode = ws.getInternalCode(itemCode, 0);

        if (internalCode != null)
        {
            itemCode = internalCode;
        }

        ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);

        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                new ParmVal("Field", "sz_exclude_condition_code"),
                new ParmVal("Value", itemCode),
                new ParmVal("Label", jn.getStringValue("Descr"))
        );
        ws.jsonFactory.sendJson("GUI", "UPDATE_PROMO_MNT", parm, null, null, 0, ws);
    }
    
        /**
         * Works like promoMntSetApplyCode but fills sz_trigger_code: the Id becomes an internal
         * code when one exists and otherwise stays as sent.
         */
        public void promoMntSetTriggerCode(JsonNode jn,Sam_2 ws) 
    {
        
        String itemCode = jn.getStringValue("Id");
        String internalCode = ws.getInternalCode(itemCode, 0);
        
        if(internalCode != null)
            itemCode = internalCode;
            
        ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE",null,null,null,0,ws);
        
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                new ParmVal("Field","sz_trigger_code"),
                new ParmVal("Value",itemCode),
                new ParmVal("Label",jn.getStringValue("Descr"))
                );
        ws.jsonFactory.sendJson("GUI","UPDATE_PROMO_MNT",parm,null,null,0,ws);
    }
    
        
   /**
     * prompt()
     * @param columns number of columns 
     * @param type parameter passed back to client
     * @param title parameter of dialog box
     * @param label parameter of dialog box
     * @param action parameter passed back to chained event
     * @param callbackAction parameter of chained event
     * @param search_type type of search passed back to client 
     */   
    
    public void prompt(int columns,String type,String title,String label,String action,String callbackAction,String search_type,Sam_2 ws) 
    {
        
        // Parameters are collected in a list so that optional ones can be skipped. The final order
        // is the order of the add calls below.
        ArrayList<ParmVal> pArray = new ArrayList<>();
        
        pArray.add( new ParmVal("Columns",columns));        
        pArray.add( new ParmVal("Type",type));
        pArray.add( new ParmVal("Title",title));
        pArray.add( new ParmVal("Label",label) );       
        
        // Action and CallbackAction are left out only when null. promoMntPrompt passes "" as the
        // action, so in that case Action is still sent, with an empty value.
        if (action!=null)
            pArray.add( new ParmVal("Action",action) );
        if (callbackAction !=null)
            pArray.add( new ParmVal("CallbackAction",callbackAction) );
        //adding daterange value
        pArray.add( new ParmVal("Daterange",dateRange) );
        // A null search type is sent as an empty string, so SearchType is always present in the
        // dialog parameters.
        pArray.add( new ParmVal("SearchType",(search_type!=null? search_type: "")) );        
         
        pArray.add(new ParmVal("Callback","SEARCHDLG_CANCEL" ));            
              
             pArray.add(new ParmVal("BackLabel",ws.lh.getMsg(28,0)));
             
             // Input limits are fixed for every dialog: Mask "0", Minlen "1", Maxlen "20" and an
             // empty Default.
             pArray.add(new ParmVal("Mask","0" ));
             pArray.add(new ParmVal("Minlen","1" ));
             pArray.add(new ParmVal("Maxlen","20" ));
             pArray.add(new ParmVal("Default","" ));
               
        
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));

        ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_OPEN",parm,null,null,0,ws);              
    } 

    /**
     * Returns null until TenderBalanceFlow or performTransQuery has set the date. Callers get the
     * date with its trailing space.
     */
    public String getXactDate() {
        return gDate;
    } 
    
   /**
     * performBalanceReport
     * @param storeManager
     * @param toSearch
     */
    
    private void performBalanceReport(boolean storeManager,String toSearch,String period,Sam_2 ws) 
    {

                // Store managers see totals for every operator. For anyone else the OOOO
                // placeholder is added and later replaced with ws.operator_id.
                String operatorWhere = " ";
                reportPeriod = period;
                
               
                
                 // With no period given, the open period is looked up for the store number in
                 // toSearch, so toSearch must then parse as an int. The result goes to both period
                 // and reportPeriod.
                 if(period == null ) { 
                     reportPeriod = period =  Accountability.getStoreOpenPeriodNumber(Integer.parseInt(toSearch) ,ws);
                 }
                 SamMain.logger.info("PERIOD is "+period);

                if(storeManager)
                {
                  SamMain.logger.info("===>>> Store Balance Report for store "+toSearch);

                }
                else
                 {
                     SamMain.logger.info("===>>> Operator Balance Report");
                     operatorWhere = "rdb_log.n0_operator_no = OOOO and " ;
                 }

          // Totals come from summing amounts stored in hundredths and dividing by 100.0, so 12345
          // becomes 123.45. The sum is grouped by store, operator and period. Suspended, voided,
          // void-previous and refund rows are left out, and the period is written in as a quoted
          // literal.
          String transQuery = " select n0_unique_str_no,0 as pos,0 as xact, 0 as date,"+
                              "dt_period_no,rdb_log.n0_operator_no,"+
                                "sum( cast (n2_amount_price/100.0 as decimal(12,2)))"+
                                " AS total,0 as items from rdb_log  where  "+
                                operatorWhere +" "+
                                "n0_unique_str_no = SSSS and "+
                                " dt_period_no = '"+period+"' AND "+
                                " bl_suspended = 0 AND bl_voided = 0 AND "+
                                " bl_void_prev = 0 AND bl_refund = 0 "+
                                "group by n0_unique_str_no,rdb_log.n0_operator_no,dt_period_no ";
          
                  // if period is null the below overrides query created above
                  if( period == null ) {
                   // When the period is still null after the lookup, the query matches rows with
                   // no period (IS NULL) rather than comparing with the text null.
                   transQuery = " select n0_unique_str_no,0 as pos,0 as xact, 0 as date,"+
                              "dt_period_no,rdb_log.n0_operator_no,"+
                                "sum( cast (n2_amount_price/100.0 as decimal(12,2)))"+
                                " AS total,0 as items from rdb_log  where  "+
                                operatorWhere +" "+
                                "n0_unique_str_no = SSSS and "+
                                " dt_period_no is null AND "+                                 
                                " bl_suspended = 0 AND bl_voided = 0 AND "+
                                " bl_void_prev = 0 AND bl_refund = 0 "+
                                "group by n0_unique_str_no,rdb_log.n0_operator_no,dt_period_no ";
                  }
                  
                  
                  
                  
                  SamMain.logger.info("ToSearch "+toSearch+" Period is "+period);

                  // The formatted date is only logged; this method does not store it.
                  SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd "); 
                  Date date = new Date();
                  date = new Date();
                  String tmp = simpleDateformat.format(date);
                  SamMain.logger.info("Time stamp "+tmp);


                  // group(1) is read without a match attempt, so it throws and
                  // the store keeps the entire toSearch value

                  Pattern p = Pattern.compile("(\\d{5})(\\d{5})(\\d{4})"); 
                  // The pattern reads a 14-digit code laid out like the %05d%05d%04d codes built
                  // from store, terminal and transaction in performTransQuery. For example,
                  // 00012000030042 splits into 00012, 00003 and 0042.
                  Matcher m = p.matcher(toSearch);
                  String store = toSearch;

                  try 
                  {
                    if(m.groupCount()>0)                    
                    store = m.group(1);
                  }
                  catch(java.lang.IllegalStateException ii)
                  {
                      SamMain.logger.warning("Store not found in pattern.");
                  }

                  // OOOO exists only in the non-manager query, so the substitution is skipped for
                  // managers.
                  if(!storeManager) {
                      transQuery = transQuery.replaceFirst("OOOO",ws.operator_id+"");
                  }
                  
                  // The store is quoted and its quotes doubled, for example '12' stays '12' and a
                  // value with a quote becomes a quoted literal with a doubled quote.
                  // quoteReplacement keeps $ and \ literal in replaceFirst.
                  transQuery = transQuery.replaceFirst("SSSS",Matcher.quoteReplacement("'" + escapeSql(store) + "'"));
                 
                  SamMain.logger.info("EXECUTING:"+transQuery);
                  String q_result = null;   
                  
                  q_result = SendYB.execute(1003, transQuery,ws);
               
                  SamMain.logger.info("Query result:<"+q_result+">");
                  
                  // The result is stored in the transArray field because BalanceReportByTender
                  // later reads the operator and period of the chosen row from it.
                  if (BaseElvis.isQueryResultOk(q_result)) 
                  {
                      transArray =  BaseElvis.gson.fromJson(q_result, TransHeaders[].class);
                      
                      // incidental error on server ?
                      if(transArray == null) {
                          ws.errorManager.exec("SAM","0009",ws);   
                          return;
                      }

                      // The title uses the store of the first row. DrillDown
                      // BALANCE_REPORT_BY_TENDER matches the method that reads transArray[index-1]
                      // for a chosen row.
                      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                                       new ParmVal("Title",ws.lh.getMsg(50351,0)+ws.getStoreDescr(Integer.parseInt(transArray[0].store))),
                                   new ParmVal("DrillDown","BALANCE_REPORT_BY_TENDER"),
                                   new ParmVal("Label","  "),
                                   new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                                   new ParmVal("label1", "|"),
                                   new ParmVal("data1" ,ws.lh.getMsg(50221,0)),
                                   new ParmVal("label2", "|" ),
                                   new ParmVal("data2","Opid "),
                                   new ParmVal( "label3", "|" ),
                                   new ParmVal("data3",ws.lh.getMsg(50119,0)), 
                                   new ParmVal("label4", "EMPTY" ),
                                   new ParmVal("data4",""),                                  
                                   new ParmVal("label5", "EMPTY" ),
                                   new ParmVal("data5","")  

                               );        
                               ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);

                               for( int aa=0;aa<transArray.length;aa++)
                               {
                                   
                                   if(  transArray[aa] != null )
                                   {
                                     // skip printing if total is 0
                                     if(transArray[aa].total.equals("0.00")) 
                                         continue;
                                     
                                       // A skipped zero row leaves a gap rather than shifting
                                       // later rows, so a row's index still equals its array
                                       // position plus one. For example, totals 0.00 and 12.50
                                       // give a single row with index 2, which points back to
                                       // transArray[1].
                                       parm = ws.jsonFactory.BuildParms(
                                                       new ParmVal("Title",ws.lh.getMsg(50351,0)+ws.getStoreDescr(Integer.parseInt(transArray[0].store))),
                                                   new ParmVal("Label"," "),
                                                   new ParmVal("index",aa+1), //0 based index. There is a "fake" row reserved for Title of the table.
                                                   new ParmVal("label1", "|"),
                                                   new ParmVal("data1" ,period+""),
                                                   new ParmVal("label2", "|" ),
                                                   new ParmVal("data2",ws.operatorLogIn.getOperatorNameFname(transArray[aa].opid,ws)),
                                                   new ParmVal( "label3", "|" ),
                                                   new ParmVal("data3",transArray[aa].total), 
                                                   new ParmVal("label4", "EMPTY" ),
                                                   new ParmVal("data4",""),                                  
                                                   new ParmVal("label5", "EMPTY" ),
                                                   new ParmVal("data5","")  

                                               );        
                                               ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                                
                               }
                              }
                  }
                  else
                  {
                      // A failed or empty query gives a single placeholder row instead of an
                      // error.
                      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                              new ParmVal("Title",ws.lh.getMsg(118,0)),
                              new ParmVal("Label",""),
                              new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                              new ParmVal("label1", ""),
                              new ParmVal("data1", ""),
                              new ParmVal("label2", "EMPTY" ),
                              new ParmVal("data2",""),
                              new ParmVal( "label3", "EMPTY" ),
                              new ParmVal("data3",""), 
                              new ParmVal("label4", "EMPTY" ),
                              new ParmVal("data4",""),                                  
                              new ParmVal("label5", "EMPTY" ),
                              new ParmVal("data5","")                               
                    );        
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                    return; 
               }           
    }
    
   /**
     * TenderBalanceFlow 
     * show details for how a tender was processed in the current balance view 
     * note the variable balanceDetails is used to store data for the current balance view
     * so the index refers accordingly.  
     * @param index
     */    
    public void TenderBalanceFlow(int index,Sam_2 ws) 
    {
        
        // index is the row chosen in the BalanceReportByTender table, so balanceDetails must still
        // hold that table's rows. The query totals this operator's amounts for one tender and
        // groups them by transaction type, store, operator and period.
        String tender_id =  balanceDetails[index-1].n0tenderno + "" ;
        String transQuery =  "SELECT DISTINCT "+
                             "0 as n0companyid,0 as n0logoid,"+                             
                             "header.n0_unique_str_no,0 as n0terminalno,"+
                             "header.n0_operator_no,"+
                             "'pippo' as szoperatorname,"+
                             "header.n0_trans_type,"+
                             "n0_tender_no,"+
                             "sz_tender_type,"+
                             "sum( cast (n2_amount/100 as decimal(12,2))) as n2amount,0 as timestamp,"+
                             "header.dt_period_no "+
                             "FROM rdb_log as header INNER JOIN rdb_log_tender AS tender ON "+
                             "   (tender.n0_xact_no=header.n0_xact_no and "+
                             "    tender.n0_terminal_no=header.n0_terminal_no and "+
                             "    tender.n0_operator_no=header.n0_operator_no and "+
                             "   tender.n0_tender_no = "+
                             "TTTT) WHERE "+
                             "     header.n0_operator_no = OOOO AND "+
                             "header.n0_unique_str_no = SSSS AND "+
                             "    header.dt_period_no PPPP AND "+
                             "    header.bl_suspended = 0 AND "+    
                             "    header.bl_voided = 0 AND "+
                             "     header.bl_void_prev = 0 AND "+
                             "    header.bl_refund = 0 "+
                             " group by header.n0_trans_type, "+
                             "header.n0_unique_str_no, "+
                             "header.n0_operator_no, "+
                             "header.dt_period_no, "+
                             "n0_tender_no, "+
                             "sz_tender_type";

                  SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd "); 
                  Date date = new Date();
                  date = new Date();
                  String tmp = simpleDateformat.format(date);
                  SamMain.logger.info("Time stamp "+tmp);               
                  // gDate is set here so getXactDate returns today for the journal drill-down that
                  // follows.
                  gDate = new String(tmp);
                  
                  // The operator comes from the chosen balance row, while the store is the
                  // currently selected store, written in without quotes.
                  transQuery =  transQuery.replaceFirst("OOOO",balanceDetails[index-1].n0operatorno+"");
                  transQuery =  transQuery.replaceFirst("SSSS",ws.getSelectedStore()+"");                  
                  
                  // A row without a period must be matched with IS NULL, because = 'null' would
                  // match nothing.
                  if( balanceDetails[index-1].period == null ) {
                      transQuery = transQuery.replaceAll("PPPP","is null");
                  } else {
                      transQuery = transQuery.replaceAll("PPPP","= '"+balanceDetails[index-1].period+"'");
                  }                  
           
                  transQuery = transQuery.replaceAll("TTTT", tender_id);
                  
                  SamMain.logger.info("EXECUTING: "+transQuery);
                  String q_result = null;   
                  
                  q_result = SendYB.execute(1003, transQuery,ws);
               
                  SamMain.logger.info("I got: "+q_result);
                  
                  if (BaseElvis.isQueryResultOk(q_result)) 
                  {
                        // The per-type rows replace balanceDetails, so a row index chosen next in
                        // this table refers to them. performTransQuery reads their tender,
                        // transaction type, operator and period through bal_index.
                        balanceDetails =  BaseElvis.gson.fromJson(q_result, BalanceReportData[].class);
                        
                        // incidental error on server ?
                        if(balanceDetails == null) {
                            ws.errorManager.exec("SAM","0009",ws);   
                            return;
                        }

                        // DrillDown JOURNAL_FROM_BALANCE marks the rows for the transaction
                        // journal view, which is served by performTransQuery with a bal_index.
                        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                                         new ParmVal("Title",ws.getStoreDescr(balanceDetails[0].n0storeid)+" "+balanceDetails[0].sztenderdescr+ws.lh.getMsg(50222,0)),                                         
                                         new ParmVal("DrillDown","JOURNAL_FROM_BALANCE"),
                                         new ParmVal("Label","  "),
                                         new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                                         new ParmVal("label1", "|"),
                                         new ParmVal("data1" ,ws.lh.getMsg(50223,0)),
                                         new ParmVal("label2", "|" ),
                                         new ParmVal("data2",ws.lh.getMsg(50224,0)),
                                         new ParmVal( "label3", "EMPTY" ),
                                         new ParmVal("data3","" ), 
                                         new ParmVal("label4", "EMPTY" ),
                                         new ParmVal("data4",""),                                  
                                         new ParmVal("label5", "EMPTY" ),
                                         new ParmVal("data5","")  

                                     );        
                                     ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);

                                     for( int aa=0;aa<balanceDetails.length;aa++)
                                     {
                                         if(  balanceDetails[aa] != null )
                                         {                                                                    
                                             // Type codes not in the switch are shown as the text
                                             // UNDEFINED followed by the number, for example
                                             // UNDEFINED 7.
                                             String tr_type = "UNDEFINED "+balanceDetails[aa].transactionType;
                                             
                                             switch( balanceDetails[aa].transactionType )  {
                                                 
                                                case 0 : tr_type = "Sales";break;
                                                case 1 : tr_type = "Initial Declaration";break;
                                                case 2 : tr_type = "Closing Declaration";break;
                                                case 3  : tr_type = "Loan";break;
                                                case 4  : tr_type = "Pick Up";break;
                                                case 12  : tr_type = "Paid IN";break;
                                                case 13  : tr_type = "Paid OUT";break;
                                             }
                                             
                                             parm = ws.jsonFactory.BuildParms(
                                                             new ParmVal("Title",ws.lh.getMsg(50225,0)+ws.getStoreDescr(balanceDetails[aa].n0storeid)),
                                                         new ParmVal("Label"," "),
                                                         new ParmVal("index",aa+1), //0 based index. There is a "fake" row reserved for Title of the table.
                                                         new ParmVal("label1", "|"),
                                                         new ParmVal("data1" ,tr_type),
                                                         new ParmVal("label2", "|" ),
                                                         new ParmVal("data2",balanceDetails[aa].n2amount),
                                                         new ParmVal( "label3", "EMPTY" ),
                                                         new ParmVal("data3",""), 
                                                         new ParmVal("label4", "EMPTY" ),
                                                         new ParmVal("data4",""),                                  
                                                         new ParmVal("label5", "EMPTY" ),
                                                         new ParmVal("data5","")  

                                                     );        
                                                     ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);                                       
                                         }

                                    } 
                  }
                  else {
                        // A failed or empty query gives a single placeholder row in place of the
                        // tender breakdown.
                        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                              new ParmVal("Title"," "),
                              new ParmVal("Label",ws.lh.getMsg(138,0)),
                              new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                              new ParmVal("label1", ws.lh.getMsg(118,0)),
                              new ParmVal("data1", ""),
                              new ParmVal("label2", "EMPTY" ),
                              new ParmVal("data2",""),
                              new ParmVal( "label3", "EMPTY" ),
                              new ParmVal("data3",""), 
                              new ParmVal("label4", "EMPTY" ),
                              new ParmVal("data4",""),                                  
                              new ParmVal("label5", "EMPTY" ),
                              new ParmVal("data5","")                               
                    );        
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                    return; 
                  }              
    }    
  
    /**
     * BalanceReportByTender 
     * shows the tender totals for the operator of the selected balance row.
     * The result is saved in balanceDetails for the drill down to TenderBalanceFlow.
     * An index of -1 repeats the last selected row.
     * @param index
     */

    public void BalanceReportByTender(int index,Sam_2 ws) 
    {
        // Totals each tender for one operator, store and period. The amounts are in hundredths and
        // are divided by 100 before the cast. transactionType is fixed at 0 in every row.
        String transQuery = "SELECT "+
                            "DISTINCT "+
                            "0 AS n0companyid,0 AS n0logoid,"+
                            "header.n0_unique_str_no,0 AS n0terminalno,"+
                            "header.n0_operator_no,"+
                            "'pippo' AS szoperatorname,"+
                            "0 AS transactionType,"+
                            "n0_tender_no,"+
                            "sz_description,"+
                            "SUM(CAST (n2_amount/100 AS DECIMAL(12,2))) AS n2amount,0 AS timestamp,"+
                            "header.dt_period_no "+
                            "FROM rdb_log AS header INNER JOIN rdb_log_tender AS tender ON "+
                            "(tender.n0_xact_no=header.n0_xact_no AND "+
                            "tender.n0_terminal_no=header.n0_terminal_no AND "+
                            "tender.n0_operator_no=header.n0_operator_no) WHERE "+
                            "header.n0_operator_no = OOOO AND "+
                            "header.n0_unique_str_no = SSSS AND "+
                            "header.dt_period_no PPPP AND "+                             
                            "header.bl_suspended = 0 AND "+    
                            "header.bl_voided = 0 AND "+
                            "header.bl_void_prev = 0 AND"+
                            " header.bl_refund = 0 "+
                            "GROUP BY header.n0_unique_str_no, "+
                            "header.n0_operator_no,"+
                            "header.dt_period_no,"+
                            "n0_tender_no,"+
                            "sz_description";
              
                  // An index of -1 repeats the last selection. For example, picking row 3 stores 3
                  // in lastIndex, and a later -1 reads transArray[2] again.
                  if ( index == -1 ) {
                      index = lastIndex;
                  } else {
                      lastIndex = index; 
                  }

                  // transArray must hold the rows behind the table the index came from, normally
                  // the balance report.
                  transQuery =  transQuery.replaceFirst("OOOO",transArray[index-1].opid+"");
                  transQuery =  transQuery.replaceFirst("SSSS",ws.getSelectedStore());

                  
                  // As in the other balance steps, a row with no period is matched with IS NULL
                  // rather than by a literal.
                  if( transArray[index-1].period == null ) {
                      SamMain.logger.info("PERIOD IS NULL");
                      transQuery = transQuery.replaceAll("PPPP","is null");
                  } else  {
                      transQuery = transQuery.replaceAll("PPPP","= '"+transArray[index-1].period+"'");
                  }                  
           
                  SamMain.logger.info("EXECUTING: "+transQuery);
                  String q_result = null;   
                  
                  q_result = SendYB.execute(1003, transQuery,ws);
               
                  SamMain.logger.info("Query result:<"+q_result+">");
                  
                  if (BaseElvis.isQueryResultOk(q_result)) 
                  {
                        SamMain.logger.info("Con Drill Down ");
                        // The tender rows become the new balanceDetails, which TenderBalanceFlow
                        // reads with the index of the row the user picks next.
                        balanceDetails =  BaseElvis.gson.fromJson(q_result, BalanceReportData[].class);
                        
                        // incidental error on server ?
                        if(balanceDetails == null) {
                            ws.errorManager.exec("SAM","0009",ws);   
                            return;
                        }

                        // The title combines the store description, a message text and the
                        // operator name taken from the first row.
                        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                                         new ParmVal("Title",
                                                 ws.getStoreDescr(balanceDetails[0].n0storeid)+
                                                 ws.lh.getMsg(51562,0)+
                                                 ws.operatorLogIn.getOperatorNameFname(balanceDetails[0].n0operatorno+"",ws)
                                         ),                                         
                                         new ParmVal("DrillDown","TENDER_BALANCE_FLOW"),
                                         new ParmVal("Label","  "),
                                         new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                                         new ParmVal("label1", "|"),
                                         new ParmVal("data1" ,"Tender "),
                                         new ParmVal("label2", "|" ),
                                         new ParmVal("data2",ws.lh.getMsg(50224,0)),
                                         new ParmVal( "label3", "EMPTY" ),
                                         new ParmVal("data3","" ), 
                                         new ParmVal("label4", "EMPTY" ),
                                         new ParmVal("data4",""),                                  
                                         new ParmVal("label5", "EMPTY" ),
                                         new ParmVal("data5","")  

                                     );        
                                     ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);

                                     for( int aa=0;aa<balanceDetails.length;aa++)
                                     {
                                         if(  balanceDetails[aa] != null )
                                         {
                                             parm = ws.jsonFactory.BuildParms(
                                                             new ParmVal("Title",ws.getStoreDescr(balanceDetails[aa].n0storeid)+ws.lh.getMsg(50226,0)),
                                                         new ParmVal("Label"," "),
                                                         new ParmVal("index",aa+1), //0 based index. There is a "fake" row reserved for Title of the table.
                                                         new ParmVal("label1", "|"),
                                                         new ParmVal("data1" ,balanceDetails[aa].sztenderdescr),
                                                         new ParmVal("label2", "|" ),
                                                         new ParmVal("data2",balanceDetails[aa].n2amount),
                                                         new ParmVal( "label3", "EMPTY" ),
                                                         new ParmVal("data3",""), 
                                                         new ParmVal("label4", "EMPTY" ),
                                                         new ParmVal("data4",""),                                  
                                                         new ParmVal("label5", "EMPTY" ),
                                                         new ParmVal("data5","")  

                                                     );        
                                                     ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);                                       
                                         }

                                    } 
                  }
                  else {
                        // A failed or empty query gives a single placeholder row.
                        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                              new ParmVal("Title",ws.lh.getMsg(118,0)),
                              new ParmVal("Label",""),
                              new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                              new ParmVal("label1", ""),
                              new ParmVal("data1", ""),
                              new ParmVal("label2", "EMPTY" ),
                              new ParmVal("data2",""),
                              new ParmVal( "label3", "EMPTY" ),
                              new ParmVal("data3",""), 
                              new ParmVal("label4", "EMPTY" ),
                              new ParmVal("data4",""),                                  
                              new ParmVal("label5", "EMPTY" ),
                              new ParmVal("data5","")                               
                    );        
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                    return; 
                  }              
    }
    
   
   /**
    *  performCustQuery
    * @param toSearch
    */
    
    public void performCustQuery(String toSearch,Sam_2 ws) 
    {
        // Quotes are doubled once here, so both query templates below embed the same escaped text.
        toSearch = escapeSql(toSearch);

        // Used for numeric text: it finds customers who have a loyalty card whose code starts with
        // the text. Each customer row carries its active, not deleted cards as a JSON array in the
        // loyalty column. The other sub-arrays are returned as NULL, and at most 20 customers are
        // returned.
        String queryByCode = "SELECT " +
                               " * , " +
                               "(select array_to_json(array_agg(row_to_json(t))) " +
                               "FROM (   " +
                               "SELECT * FROM services.loyalty " +
                               "WHERE n0_customer_id = cu.n0_id " +
                               "AND dt_deleted is null " +
                               "AND bl_active = true " +
                               " ) t) " +
                               " as loyalty, " +
                               " (SELECT NULL) as contacts, " +
                               " (SELECT NULL)  as addresses, " +
                               " (SELECT NULL)  as counters, " +
                               " (SELECT NULL)  as promovars, " +
                               " (SELECT NULL)  as clusters " +
                               " FROM customers.main_customer as cu " +
                               " WHERE cu.n0_id IN (SELECT n0_customer_id from services.loyalty WHERE sz_code LIKE '"+ toSearch + "%') " +
                               " AND cu.n0_company_id =:<company_id> AND cu.dt_deleted is null AND cu.bl_active = true limit 20";


        // Used for non-numeric text: a case-insensitive substring match on first, last or company
        // name, limited to active, not deleted customers of the company, at most 20.
        String queryByName = "SELECT "+
                                "*, " +
                                " (select array_to_json(array_agg( row_to_json(t))) " +
                                "FROM (   " +
                                "SELECT * FROM services.loyalty " +
                                "WHERE n0_customer_id = cu.n0_id " +
                                "AND dt_deleted is null " +
                                "AND bl_active = true   " +
                                ") t) " +
                                " as loyalty, " +
                                " (SELECT NULL) as contacts, " +
                                " (SELECT NULL)  as addresses, " +
                                " (SELECT NULL)  as counters, " +
                                " (SELECT NULL)  as promovars, " +
                                " (SELECT NULL)  as clusters " +
                                " FROM customers.main_customer as cu" +
                                " WHERE (cu.sz_first_name ILIKE '%"+ toSearch + "%'" +
                                " OR cu.sz_last_name ILIKE '%"+ toSearch + "%' " +
                                " OR cu.sz_company_name  ILIKE '%"+ toSearch + "%')"+
                                " AND cu.n0_company_id =:<company_id> "+
                                " AND cu.dt_deleted is null AND cu.bl_active = true limit 20";




        int i;
        String q_result,query;
        
        JsonObjectNodeBuilder parm;
        
        // For example, "0421" searches loyalty codes and "Smith" searches names.
        if (ws.isNumeric.check(toSearch))
            query = new String(queryByCode);
        else
            query = new String(queryByName);
        
      
         // replace changes every :<company_id> occurrence, though each template holds only one.
         query = query.replace(":<company_id>", ws.Company_id+"");         
         
         SamMain.logger.finer("Executing: "+query);
         q_result = SendYB.execute(1008, query,ws);

         SamMain.logger.finer("Result is: "+q_result);

        
       if (BaseElvis.isQueryResultOk(q_result)) 
       {
                custArray =  BaseElvis.gson.fromJson(q_result, Customer[].class);
                
                // incidental error on server ?
                if(custArray == null) {
                    ws.errorManager.exec("SAM","0009",ws);   
                    return;
                }

                // Header row with five visible columns; data rows add one row per loyalty card.
                parm = ws.jsonFactory.BuildParms(                          
                          new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                          new ParmVal("Title"," "),
                          new ParmVal("Label",ws.lh.getMsg(134,0)),
                          new ParmVal("label1","|"),
                          new ParmVal("data1",ws.lh.getMsg(130,0)),
                          new ParmVal("label2","|"),
                          new ParmVal("data2",ws.lh.getMsg(131,0)),
                          new ParmVal("label3","|"),
                          new ParmVal("data3",ws.lh.getMsg(132,0)),
                          new ParmVal("label4","|"),
                          new ParmVal("data4","NOME SOCIETA'"),
                          new ParmVal("label5","|"),
                          new ParmVal("data5","PARTITA IVA")
                        ); 
                 
                ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);

               Customer temp;

               // Rows are numbered per card, not per customer, because one customer can have
               // several cards. For example, two customers with 2 and 1 cards give rows 1, 2 and
               // 3.
               int cardindex=0;
               
               for(int aa=0 ;aa< custArray.length; aa++) 
               {   
                   temp = custArray[aa];
                                   

                   if(  temp != null )
                   {
                           // A customer with no active card gets one made-up code built from its
                           // id, for example id 57 gives "#CUSTID#57". This way every customer
                           // still yields a row.
                           if(temp.loyalty == null){                                
                                temp.loyalty = new Loyalty[1];
                                temp.loyalty[0] = new Loyalty();
                                temp.loyalty[0].sz_code = "#CUSTID#" + temp.n0_id;
                           }
                            
                            // Null names become empty strings before they go into the row
                            // parameters.
                            if(temp.sz_first_name == null)
                                temp.sz_first_name = "";
                            if(temp.sz_last_name == null)
                                temp.sz_last_name = "";
                            if(temp.sz_company_name == null)
                                temp.sz_company_name = "";
                           
                           for (i = 0; i < temp.loyalty.length; i++)                               
                           {
                               
                                // Column 5 shows the tax code when present, else the VAT number,
                                // else a fixed text.
                                parm = ws.jsonFactory.BuildParms(                          
                                     new ParmVal("index", cardindex+1), //0 based index. There is a "fake" row reserved for Title of the table.
                                     new ParmVal("label1","|"),
                                     new ParmVal("data1", temp.loyalty[i].sz_code),
                                     new ParmVal("label2","|"),
                                     new ParmVal("data2", temp.sz_first_name),
                                     new ParmVal("label3","|"),
                                     new ParmVal("data3", temp.sz_last_name),
                                     new ParmVal("label4","|"),
                                     new ParmVal("data4", temp.sz_company_name),
                                     new ParmVal("label5","|"),
                                     new ParmVal("data5", 
                                         (temp.sz_tax_code != null ?  temp.sz_tax_code : 
                                             (temp.sz_vat_number != null ? temp.sz_vat_number : "non definito")))                                        
                                ); 

                               // cards keeps the same order as the rows, so row index k maps to
                               // cards[k-1].
                               cards[cardindex] = temp.loyalty[i].sz_code;

                               cardindex++;                 
                                ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                           }
                  }
                }  

            }
    }
    
    public void performGiftItemQuery(String toSearch,int value,Sam_2 ws) 
    {
        // The loader stays visible for the whole search and is hidden only after the one-second
        // pause at the end.
        ws.guiHandler.loaderHandler.show();
        // escapeSql returns null for null, which selects the list-all query below.
        toSearch = escapeSql(toSearch);
        String query = "";
        // Null text lists the first 50 items of the collection, sorted by description. Otherwise
        // the query matches a code or barcode prefix (case-sensitive LIKE) or a description
        // substring (ILIKE), at most 20 items. Either way it is limited to the given collection,
        // company and logo.
        if (toSearch==null)
            query = "select * from elvispos.gift_item "+
                " WHERE n0_company_id = "+ws.Company_id+
                " AND n0_logo_id = "+ws.Logo_id+
                " AND n0_collection_id = "+value+" order by sz_default_descr ASC limit 50";
        else
            query = "SELECT  * FROM elvispos.gift_item WHERE (sz_code LIKE '"+
                toSearch + "%' " +
                "OR sz_barcode LIKE '"+ toSearch + "%' " +
                "OR sz_default_descr ILIKE '%"+ toSearch + "%') AND "+
                " n0_company_id = "+ ws.Company_id + " AND n0_logo_id = "+ ws.Logo_id +
                " AND n0_collection_id = "+ value +" limit 20";
        SamMain.logger.finer("Executing: "+query);
        String q_result = SendYB.execute(1003, query,ws);
        SamMain.logger.finer("Result is: "+q_result);
        if (BaseElvis.isQueryResultOk(q_result)) 
        {   
            giftItemArray =  BaseElvis.gson.fromJson(q_result, GiftItem[].class);
            
            // incidental error on server ?
            if(giftItemArray == null) 
            {
                ws.errorManager.exec("SAM","0009",ws);   
                return;
            }
            
            // Header row with five columns; columns 4 and 5 carry EMPTY labels but still send
            // text.
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                    new ParmVal("Title", ws.lh.getMsg(51563,0)),
                    new ParmVal("Label", ws.lh.getMsg(51564,0)),
                    new ParmVal("label1","|"),
                    new ParmVal("data1",ws.lh.getMsg(51565,0)), // Code
                    new ParmVal("label2","|"),
                    new ParmVal("data2",ws.lh.getMsg(51566,0)),
                    new ParmVal("label3","|"),
                    new ParmVal("data3",ws.lh.getMsg(51567,0)),
                    new ParmVal("label4","EMPTY"),
                    new ParmVal("data4",ws.lh.getMsg(51568,0)), //Contribution
                    new ParmVal("label5","EMPTY"),
                    new ParmVal("data5",ws.lh.getMsg(51569,0))
            ); 
            ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
            for(int aa=0 ;aa< giftItemArray.length; aa++) 
            {
                if(  giftItemArray[aa] != null )
                {
                    // For example, 200 contribution points and a contribution price give "200 + "
                    // followed by the price formatted by formatCurrency and a euro sign.
                    String contributionText = giftItemArray[aa].contributionPoints + " + " + ws.formatCurrency.getFormatted(giftItemArray[aa].contributionPrice) + "\u20ac";
                    
                    String giftAvailableText = "";
                    // The current transaction must have a customer at position 0. Its available
                    // points are asked for with the points already booked or given in this
                    // transaction and the item's campaign.
                    int customerPoints = ws.T_Manager.customerArray.get(0).getAvailablePoints(ws.T_Manager.tempBookedPoints + ws.T_Manager.tempDirectPoint, giftItemArray[aa].campaignId);
                    //check customer points
                    if( customerPoints >= giftItemArray[aa].contributionPoints && customerPoints >= giftItemArray[aa].fullPoints )
                        giftAvailableText = ws.lh.getMsg(299,0);
                    else  if(customerPoints >= giftItemArray[aa].contributionPoints && customerPoints < giftItemArray[aa].fullPoints)
                        giftAvailableText = ws.lh.getMsg(51570,0);
                    else
                        giftAvailableText = ws.lh.getMsg(298,0);
                    
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("index",aa+1),
                            new ParmVal("label1","|"),
                            new ParmVal("data1",giftItemArray[aa].barcode), //Code
                            new ParmVal("label2","|"),
                            new ParmVal("data2",giftItemArray[aa].defaultDescr), //Description
                            new ParmVal("label3","|"),
                            new ParmVal("data3", giftItemArray[aa].fullPoints), //Points
                            new ParmVal("label4","EMPTY"),
                            new ParmVal("data4", contributionText), // contribution text
                            new ParmVal("label5","EMPTY"),
                            new ParmVal("data5", giftAvailableText)
                    ); 
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                }
                // Each item's campaign and initiative ids are handed to T_Manager in result order.
                ws.T_Manager.setCampaignIdToLog(giftItemArray[aa].campaignId);
                ws.T_Manager.setInitiativeIdToLog(giftItemArray[aa].initiativeId);
            }
        }
        // Show a bit the loader.
       try{Thread.sleep(1000);}catch(Exception e){}
        ws.guiHandler.loaderHandler.hide();
        
    }
    
    public void performCollectionQuery(String toSearch,Sam_2 ws) 
    {
        // Follows the same show, query, pause and hide sequence as performGiftItemQuery.
        ws.guiHandler.loaderHandler.show();
        toSearch = escapeSql(toSearch);
        String query = "";
        // Only active collections whose end date is still in the future are listed, for the
        // company and for the operator's logo or no logo. Null text lists up to 50; otherwise a
        // case-sensitive description prefix, at most 20.
        if (toSearch==null)
            query = "select n0_id,sz_description,dt_start,dt_end from promodef.collections "+
                " WHERE n0_company_id = "+ws.Company_id+
                " AND (n0_logo_id = "+ws.Logo_id+" OR n0_logo_id IS NULL ) "+
                "AND bl_active = TRUE AND dt_end > now()  limit 50";
        else
            query = "select n0_id,sz_description,dt_start,dt_end from promodef.collections "+
                "WHERE sz_description LIKE '"+ toSearch + "%' AND"+
                " n0_company_id = "+ ws.Company_id +
                " AND (n0_logo_id = "+ ws.Logo_id +" OR n0_logo_id IS NULL ) "+ 
                "AND bl_active = TRUE"
                + " AND dt_end > now()"+
                " limit 20";
        SamMain.logger.finer("Executing: "+query);
        String q_result = SendYB.execute(1003, query,ws);
        SamMain.logger.finer("Result is: "+q_result);
        if (BaseElvis.isQueryResultOk(q_result)) 
        {   
            collectionsArray =  BaseElvis.gson.fromJson(q_result, Collections[].class);
            
            // incidental error on server ?
            if(collectionsArray == null) 
            {
                ws.errorManager.exec("SAM","0009",ws);   
                return;
            }
            
            // Header row: id, description, start and end, with column 5 omitted.
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                    new ParmVal("Title", ws.lh.getMsg(51571,0)),
                    new ParmVal("Label", ws.lh.getMsg(51572,0)),
                    new ParmVal("label1","|"),
                    new ParmVal("data1","ID"), // Code
                    new ParmVal("label2","|"),
                    new ParmVal("data2",ws.lh.getMsg(51566,0)),
                    new ParmVal("label3","|"),
                    new ParmVal("data3",ws.lh.getMsg(51573,0)), // Start
                    new ParmVal("label4","|"),
                    new ParmVal("data4",ws.lh.getMsg(51574,0)) // End
            ); 
            ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
            for(int aa=0 ;aa< collectionsArray.length; aa++) 
            {
                if(  collectionsArray[aa] != null )
                {
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("index",aa+1),
                            new ParmVal("label1","|"),
                            new ParmVal("data1",collectionsArray[aa].n0_id), //Code
                            new ParmVal("label2","|"),
                            new ParmVal("data2",collectionsArray[aa].sz_description), //Description
                            new ParmVal("label3","|"),
                            new ParmVal("data3", collectionsArray[aa].dt_start), //Start
                            new ParmVal("label4","|"),
                            new ParmVal("data4", collectionsArray[aa].dt_end) //End
                    ); 
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                }
            }
        }
        // Show a bit the loader.
        try{Thread.sleep(1000);}catch(Exception e){}
        ws.guiHandler.loaderHandler.hide();
        
    }
    
       public void performGiftItemWithdrawalQuery(Sam_2 ws) 
       {
            
            // The customer is read from the transaction manager, so a customer with at least one
            // loyalty card must already be in the transaction.
            ws.guiHandler.loaderHandler.show();
            // Groups the customer's gift log entries per item and counts them by action:
            // AVAILABLE, BOOKED, CANCELED and DELIVERED. An item is kept only while booked minus
            // delivered minus canceled is above zero. For example, booked 3, delivered 1 and
            // canceled 1 leaves 1 and is shown, while booked 2 and delivered 2 is dropped.
            String query = "" +
              "SELECT * FROM" +
              "(" +
              "\tSELECT " +
              "\tsz_customer_no, " +
              "\tsz_gift_item_code, " +
              "\tsz_gift_item_descr, " +
              "\tn0_dept_id, " +
              "\tn0_vat_id,    n0_points,   n0_contribution,   n0_campaign_id,   n0_initiative_id," +
              "\t(" +
              "\t\tSELECT count(*) from public.rdb_log_gift_item " +
              "   \tWHERE sz_customer_no = rgt.sz_customer_no " +
              "   \tAND sz_gift_item_code = rgt.sz_gift_item_code " +
              "   \tAND sz_gift_item_descr = rgt.sz_gift_item_descr " +
              "   \tAND sz_action = 'AVAILABLE' " +
              "\t) as available_count, " +
              "\t(" +
              "\t\tSELECT count(*) from public.rdb_log_gift_item " +
              "   \tWHERE sz_customer_no = rgt.sz_customer_no " +
              "   \tAND sz_gift_item_code = rgt.sz_gift_item_code " +
              "   \tAND sz_gift_item_descr = rgt.sz_gift_item_descr " +
              "   \tAND sz_action = 'BOOKED' " +
              "\t) as booked_count, " +
              "\t(" +
              "\t\tSELECT count(*) from public.rdb_log_gift_item " +
              "   \tWHERE sz_customer_no = rgt.sz_customer_no " +
              "   \tAND sz_gift_item_code = rgt.sz_gift_item_code " +
              "   \tAND sz_gift_item_descr = rgt.sz_gift_item_descr " +
              "   \tAND sz_action = 'CANCELED' " +
              "\t) as canceled_count, " +
              "\t(" +
              "   \tSELECT count(*) from public.rdb_log_gift_item " +
              "   \tWHERE sz_customer_no = rgt.sz_customer_no " +
              "   \tAND sz_gift_item_code = rgt.sz_gift_item_code " +
              "   \tAND sz_gift_item_descr = rgt.sz_gift_item_descr " +
              "   \tAND sz_action = 'DELIVERED' " +
              "\t) as delivered_count " +
              "\tFROM " +
              "   \tpublic.rdb_log_gift_item as rgt " +
              "\tWHERE " +
              "  \tsz_customer_no = '"+ws.T_Manager.customerArray.get(0).loyalty[0].sz_code.trim()+"' " +
              "\tGROUP BY " +
              "  \tsz_customer_no, sz_gift_item_code, sz_gift_item_descr, n0_dept_id, n0_vat_id,n0_points,n0_contribution,n0_campaign_id,n0_initiative_id " +
              ") t " +
              "WHERE (booked_count - delivered_count - canceled_count) > 0";


            SamMain.logger.info("Executing: "+query);
            String q_result = SendYB.execute(1003, query,ws);
            SamMain.logger.info("Result is:"+q_result);
            if (BaseElvis.isQueryResultOk(q_result)) 
            {
                giftBookingsArray =  BaseElvis.gson.fromJson(q_result, GiftItemBooking[].class);

                // incidental error on server ?
                if(giftBookingsArray == null) 
                {
                    ws.errorManager.exec("SAM","0009",ws);   
                    return;
                }

                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                        new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                        new ParmVal("Title", ws.lh.getMsg(51575,0)),
                        new ParmVal("Label", ws.lh.getMsg(51576,0)),
                        new ParmVal("label1","|"),
                        new ParmVal("data1",ws.lh.getMsg(51565,0)),
                        new ParmVal("label2","|"),
                        new ParmVal("data2",ws.lh.getMsg(51566,0)),
                        new ParmVal("label3","|"),
                        new ParmVal("data3",ws.lh.getMsg(51577,0))
                ); 
                ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                for(int aa=0 ;aa< giftBookingsArray.length; aa++) 
                {
                    if(  giftBookingsArray[aa] != null )
                    {
                        // Column 3 shows the quantity from getToDeliverCount, and label4 is sent
                        // as EMPTY with no data4.
                        parm = ws.jsonFactory.BuildParms(
                                new ParmVal("index",aa+1),
                                new ParmVal("label1","|"),
                                new ParmVal("data1",giftBookingsArray[aa].giftItemCode), //Code
                                new ParmVal("label2","|"),
                                new ParmVal("data2",giftBookingsArray[aa].giftItemDescr), //Description
                                new ParmVal("label3","|"),
                                new ParmVal("data3", giftBookingsArray[aa].getToDeliverCount()), //Quantity to deliver
                                new ParmVal("label4","EMPTY")
                        ); 
                        ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                    }
                    // As in the gift item search, campaign and initiative ids go to T_Manager for
                    // each booking in the result.
                    ws.T_Manager.setCampaignIdToLog(giftBookingsArray[aa].campaignId);
                    ws.T_Manager.setInitiativeIdToLog(giftBookingsArray[aa].initiativeId);
                }
            }
            try{Thread.sleep(1000);}catch(Exception e){}
            ws.guiHandler.loaderHandler.hide();
    }
    
    /**
     * performDeptQuery  
     * Searches departments by host code or description, restricted to
     * the current company, logo and lookup store.
     * @param toSearch
     */
    
    private void performDeptQuery(String toSearch,Sam_2 ws) 
    {
        
            String query;

          // Quotes are doubled before the text goes into either WHERE clause below.
          toSearch = escapeSql(toSearch);

          // The template keeps a <WHERE> slot for the search condition. It lists only top-level
          // departments (level 0 or null) of the company, for the logo or any logo and the lookup
          // store or any store. Results are sorted by description and capped at 30.
          StringBuilder sb = new StringBuilder();
          
          sb.append("SELECT ").append(System.lineSeparator());  
          sb.append(" sz_host_dept_no AS id,").append(System.lineSeparator());
          sb.append(" sz_default_descr AS descr ").append(System.lineSeparator());
          sb.append(", * ").append(System.lineSeparator());  
          sb.append(" FROM elvispos.departments ").append(System.lineSeparator()); 
          sb.append(" <WHERE> ").append(System.lineSeparator()); 
          sb.append(" AND (n0_level = 0 OR n0_level IS NULL) ").append(System.lineSeparator());
          sb.append(" AND n0_company_id = " +ws.Company_id).append(System.lineSeparator());
          sb.append(" AND (n0_logo_id = " +ws.Logo_id +" OR n0_logo_id IS NULL)").append(System.lineSeparator());
          sb.append(" AND (n0_store_id = "+ws.LookupStore_id + " OR n0_store_id IS NULL)").append(System.lineSeparator());
          sb.append(" ORDER BY sz_default_descr LIMIT 30").append(System.lineSeparator());

            // Both branches use a prefix match with ILIKE, unlike the item search, which matches
            // descriptions anywhere. For example, "12" matches host number 120, and "bev" matches
            // a description starting with Bev.
            if (ws.isNumeric.check(toSearch))
                query = sb.toString().replace("<WHERE>","WHERE sz_host_dept_no ILIKE '"+ toSearch + "%' ");
                            
            else
                query = sb.toString().replace("<WHERE>","WHERE sz_default_descr ILIKE '"+ toSearch + "%'");

            SamMain.logger.info("Executing: "+query);

            String q_result = SendYB.execute(1003, query,ws);

            SamMain.logger.info("RESULT: "+q_result);
                
            // When the query fails, the header is still sent, followed by one message row at index
            // 1, so the client shows a notice instead of an empty table.
            if (!BaseElvis.isQueryResultOk(q_result))
            {
           
              JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                      new ParmVal("Title", " "),
                            new ParmVal("Label",ws.lh.getMsg(136,0)),
                            new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                            new ParmVal("label1","|"),
                            new ParmVal("data1",ws.lh.getMsg(119,0)),
                            new ParmVal("label2","|"),
                            new ParmVal("data2",ws.lh.getMsg(120,0)),
                            new ParmVal("label3","EMPTY"),
                            new ParmVal("data3","0"),
                            new ParmVal("label4","EMPTY"),
                            new ParmVal("data4","0"),
                            new ParmVal("label5","EMPTY"),
                            new ParmVal("data5","0")
                    ); 
                    
                   ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                   
                   parm = ws.jsonFactory.BuildParms(                              
                              new ParmVal("Title", " "),
                              new ParmVal("Label",ws.lh.getMsg(136,0)),
                              new ParmVal("index",1), //0 based index. There is a "fake" row reserved for Title of the table.
                              new ParmVal("label1","|"),
                              new ParmVal("data1",ws.lh.getMsg(51578,0)),
                              new ParmVal("label2","|"),
                              new ParmVal("data2",""),
                              new ParmVal("label3","EMPTY"),
                              new ParmVal("data3","0"),
                              new ParmVal("label4","EMPTY"),
                              new ParmVal("data4","0"),
                              new ParmVal("label5","EMPTY"),
                              new ParmVal("data5","0")
                      ); 
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                    
                    return;
            }

                       
            // The same reply is parsed twice. The full department records go to ws.askDept.ed,
            // while the id and descr aliases in the SELECT feed the short option rows.
            ws.askDept.ed =  BaseElvis.gson.fromJson(q_result, ElvisDepartment[].class);
            
            // the same result is also read as a simple id / descr option list

            Option opt[] =  BaseElvis.gson.fromJson(q_result, Option[].class);

            // incidental error on server ?
            if(opt == null) {
                ws.errorManager.exec("SAM","0009",ws);
                return;
            }

            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                          new ParmVal("Title", " "),
                          new ParmVal("Label",ws.lh.getMsg(136,0)),
                          new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                          new ParmVal("label1","|"),
                          new ParmVal("data1",ws.lh.getMsg(119,0)),
                          new ParmVal("label2","|"),
                          new ParmVal("data2",ws.lh.getMsg(120,0)),
                          new ParmVal("label3","EMPTY"),
                          new ParmVal("data3","0"),
                          new ParmVal("label4","EMPTY"),
                          new ParmVal("data4","0"),
                          new ParmVal("label5","EMPTY"),
                          new ParmVal("data5","0")
                  ); 
                  ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);


               // Rows come from the Option parse, so each one carries only the host number and
               // description.
               for(int j=0;j < opt.length;j++) {
                        parm = ws.jsonFactory.BuildParms(
                                new ParmVal("Title", " "),
                                new ParmVal("Label",ws.lh.getMsg(136,0)),
                                new ParmVal("index",j+1), //0 based index. There is a "fake" row reserved for Title of the table.
                                new ParmVal("label1","|"),
                                new ParmVal("data1",opt[j].id),
                                new ParmVal("label2","|"),
                                new ParmVal("data2",opt[j].descr),
                                new ParmVal("label3","EMPTY"),
                                new ParmVal("data3","0"),
                                new ParmVal("label4","EMPTY"),
                                new ParmVal("data4","0"),
                                new ParmVal("label5","EMPTY"),
                                new ParmVal("data5","0")
                        ); 
                        ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
               }
    }
    
    /**
     * The typed text is not used: every store of the operator's logo is listed. The replies use
     * STORE_UPDATE rather than SEARCH_UPDATE.
     */
    private void performStoreQuery(String toSearch,Sam_2 ws) 
    {
        int szLogo = ws.operatorLogIn.theUser.logo;
        String storeQuery = "select n0_lookup_store_number,n0_log_store_number,sz_description,sz_country,sz_city,n0_store_id,0 AS image"+
                            " FROM system.store WHERE n0_logo_id = "+szLogo;
        
        SamMain.logger.info("Store SEARCH");
        SamMain.logger.info("EXECUTING: "+storeQuery);
        String q_result = null;   
              
        q_result = SendYB.execute(1003, storeQuery,ws);
        SamMain.logger.info("I got: "+q_result);
               
        if (BaseElvis.isQueryResultOk(q_result))
        {
            // The header goes out before the reply is parsed, so a null parse leaves the client
            // with only the header and error 0009.
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(137,0)),
                            new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                            new ParmVal("label1","|"),
                            new ParmVal("data1",ws.lh.getMsg(122,0)),
                            new ParmVal("label2","|"),
                            new ParmVal("data2",ws.lh.getMsg(123,0)),
                            new ParmVal("label3","|"),
                            new ParmVal("data3",ws.lh.getMsg(124,0)),
                            new ParmVal("label4","|"),
                            new ParmVal("data4",ws.lh.getMsg(125,0)),
                            new ParmVal("label5","|"),
                            new ParmVal("data5",ws.lh.getMsg(126,0))
                    );
                  
              ws.jsonFactory.sendJson("GUI","STORE_UPDATE",parm,null,null,0,ws);
                   
            Store storeArray[] =  BaseElvis.gson.fromJson(q_result, Store[].class);
            
            // incidental error on server ?
            if(storeArray == null) {
                ws.errorManager.exec("SAM","0009",ws);   
                return;
            }

            for( int aa=0;aa<storeArray.length;aa++)
            {
                if(  storeArray[aa] != null )
                {                    
                    // Columns: lookup store number, description, country, city and store id.
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(137,0)),
                            new ParmVal("index",aa+1), //0 based index. There is a "fake" row reserved for Title of the table.
                            new ParmVal("label1","|"),
                            new ParmVal("data1",storeArray[aa].n0lkstorenumber),
                            new ParmVal("label2","|"),
                            new ParmVal("data2",storeArray[aa].szdescription),
                            new ParmVal("label3","|"),
                            new ParmVal("data3",storeArray[aa].szcountry),
                            new ParmVal("label4","|"),
                            new ParmVal("data4",storeArray[aa].szcity),
                            new ParmVal("label5","|"),
                            new ParmVal("data5",storeArray[aa].n0storeid)
                    ); 
                    
                   ws.jsonFactory.sendJson("GUI","STORE_UPDATE",parm,null,null,0,ws);
                    
                 }
            }

            }
    }
    
    private void performTransQuery(String toSearch,String st_date,int bal_index,Sam_2 ws) 
    {       
        
        // The comma-separated store list becomes quoted SQL literals, for example 12,'13' becomes
        // '12','13'.
        String storeList = toSqlInList(toSearch);
        String queryLimit = " LIMIT 50";
        // Used when a balance row is given. Each header is joined with its tender rows, and TTTT,
        // YYYY and PPPP take the tender number, transaction type and period of that row.
        String transQuery = "SELECT DISTINCT header.n0_unique_str_no,header.n0_terminal_no "+
                             "AS pos,CAST(header.n0_xact_no AS VARCHAR) as xact,"+
                             "dt_time_stamp_st AS date,header.dt_period_no,header.n0_operator_no,"+
                             "CAST (n2_amount_price/100.0 as decimal(12,2)) as total,"+
                             "n0_tot_sold_item AS items "+
                             "FROM rdb_log AS header INNER JOIN rdb_log_tender AS tender ON "+
                             "(tender.n0_xact_no=header.n0_xact_no AND "+
                             "tender.n0_terminal_no=header.n0_terminal_no AND "+
                             "tender.n0_operator_no=header.n0_operator_no AND "+
                             "tender.n0_tender_no = TTTT) WHERE "+
                             "header.n0_unique_str_no IN ("+storeList+") AND "+
                             "header.DT_PERIOD_NO PPPP AND "+
                             "n0_trans_type= YYYY AND "+
                             "bl_suspended = 0 AND "+
                             "header.bl_voided = 0 AND "+
                             "bl_void_prev = 0 AND "+
                             "bl_refund = 0 ";
       
        // Used for date searches: sales (type 0) in the listed stores, minus any transaction whose
        // master_sequence appears as n0_original_xact of a type 25 row or of a refunded sale. The
        // dateOrPeriod slot takes the date window.
        String transQuery_notender = "SELECT header.n0_unique_str_no,"+
                                    "header.n0_terminal_no AS pos,CAST(header.n0_xact_no AS VARCHAR) as xact,"+
                                    "dt_time_stamp_st AS date,header.dt_period_no,header.n0_operator_no,"+
                                    "CAST (n2_amount_price/100.0 as decimal(12,2)) as total,"+
                                    "n0_tot_sold_item AS items "+
                                    "FROM "+
                                    "rdb_log AS header "+
                                    "WHERE header.n0_unique_str_no IN("+storeList+") AND "+
                                    "dateOrPeriod "+
                                    "n0_trans_type = 0 AND "+
                                    "bl_suspended = 0 AND "+
                                    "header.bl_voided = 0 AND "+
                                    "bl_void_prev = 0 AND "+
                                    "bl_refund = 0 " +
                                    "AND master_sequence NOT IN ("+
                                    "select n0_original_xact from rdb_log where n0_trans_type = 25 "+
                                    "OR (n0_trans_type = 0 and bl_refund = 1))";
        
        // DTDT is replaced by the requested day, so the window runs from that day's 00:00:00 to
        // its 23:59:59.
        String queryByDate = 
                             " header.dt_time_stamp_st > 'DTDT 00:00:00' AND "+
                             "header.dt_time_stamp_st < 'DTDT 23:59:59' AND ";

        String queryByPeriod = " header.dt_period_no PPPP AND ";

        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd "); 
        Date date = new Date();
        date = new Date();
        String tmp = simpleDateformat.format(date);
        // gDate is set here so getXactDate returns today while the transaction list is shown.
        gDate = new String(tmp);                        
        
        SamMain.logger.info("SEARCH Xact Headers "+toSearch+" date is "+st_date+" bal_index is: "+bal_index);

                  Pattern p = Pattern.compile("(\\d{5})(\\d{5})(\\d{4})"); 
                  Matcher m = p.matcher(toSearch);
                  String store = toSearch; 
                  boolean matches = m.matches();

                  try{
                    if(matches)
                    {
                        if(m.groupCount()>0)              
                            store = m.group(1);
                    }
                  }
                  catch(IllegalStateException ii)
                  {
                     SamMain.logger.logException(ii);
                  }

                  // bal_index is the row chosen in the TenderBalanceFlow table. For example,
                  // bal_index 2 takes the tender, transaction type and operator from
                  // balanceDetails[1].
                  if( bal_index != -1)
                  {
                    transQuery = transQuery.replaceFirst("TTTT",   balanceDetails[bal_index-1].n0tenderno+"" );
                    transQuery = transQuery.replaceFirst("YYYY" ,   balanceDetails[bal_index-1].transactionType+"" );
                    transQuery = transQuery + " and header.n0_operator_no = "+balanceDetails[bal_index-1].n0operatorno;
                  }
                  else {
                    //notender
                      transQuery = transQuery_notender;

                    if( bal_index == -1 ) 
                      transQuery = transQuery.replace("dateOrPeriod", queryByDate );
                    else   
                       transQuery = transQuery.replace("dateOrPeriod", queryByPeriod );
                  }
                  
                  // Ordering is appended before the period or date is filled in, and the LIMIT of
                  // 50 comes last, after all placeholders are replaced.
                  transQuery = transQuery + "   order by DT_TIME_STAMP_ST desc ";                  
                  transQuery = transQuery.replaceFirst("SSSS",store);

                  if( bal_index != -1)
                  {
                    if(balanceDetails[bal_index-1].period == null ) {
                      transQuery = transQuery.replaceAll("PPPP"," is null");
                  } else {
                      transQuery = transQuery.replaceAll("PPPP"," = '"+balanceDetails[bal_index-1].period+"'");
                 }                  
                  }
                  else
                  {
                      // The day comes from the client TimeStamp. It is escaped and protected by
                      // quoteReplacement before replaceAll fills both DTDT slots.
                      transQuery = transQuery.replaceAll("DTDT",Matcher.quoteReplacement(escapeSql(st_date)));
                  }
                  


                  transQuery = transQuery + queryLimit;

                  SamMain.logger.info("EXECUTING :"+transQuery);

                  String q_result = null;   

                  q_result = SendYB.execute(1008, transQuery,ws);
                  SamMain.logger.info("RESULT :"+q_result);
                  String label = ws.lh.getMsg(138,0);
                  // An empty reply is handled like a failed query and gives the placeholder row.
                  if (BaseElvis.isQueryResultOk(q_result) && !q_result.equalsIgnoreCase("") )
                  {
                      // Storing the rows in transArray means a later BalanceReportByTender call
                      // reads these rows instead of the balance report's.
                      transArray =  BaseElvis.gson.fromJson(q_result, TransHeaders[].class);
                      
                      // incidental error on server ?             
                      if(transArray == null) {
                            ws.errorManager.exec("SAM","0009",ws);   
                            return;
                      }
                                      
                      String storeDescr = ws.getStoreDescr(Integer.parseInt(transArray[0].store));             
                      
                      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                              new ParmVal("Title","Store : "+storeDescr),
                              new ParmVal("DrillDown","XACT_DETAILS"),                              
                              new ParmVal("Label",label),
                              new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                              new ParmVal("label1","|"),
                              new ParmVal("data1",ws.lh.getMsg(184,0)),
                              new ParmVal("label2","|"),
                              new ParmVal("data2",ws.lh.getMsg(114,0)),
                              new ParmVal("label3","|"),
                              new ParmVal("data3",ws.lh.getMsg(115,0)),
                              new ParmVal("label4","|"),
                              new ParmVal("data4",ws.lh.getMsg(62,0)),
                              new ParmVal("label5","|"),
                              new ParmVal("data5",ws.lh.getMsg(117,0))
                      ); 
                      ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);                        
                      for( int aa=0;aa<transArray.length;aa++)
                       {

                             if(  transArray[aa] != null )
                             {  
                                 // The row code packs store, terminal and transaction into
                                 // fixed-width digits, for example 12, 3 and 42 give
                                 // 00012000030042. A transaction number above 9999 takes more than
                                 // four digits, because %04d only sets a minimum width.
                                 String code = String.format("%05d%05d%04d",Integer.parseInt(transArray[aa].store),Integer.parseInt(transArray[aa].pos),Integer.parseInt(transArray[aa].xact));
                               // Only the first row repeats the title, label and "|" markers.
                               // Later rows send just the index and the five data values.
                               if (aa==0)
                                parm = ws.jsonFactory.BuildParms(
                                      new ParmVal("Title",ws.lh.getMsg(50227,0)+storeDescr),
                                      new ParmVal("Label",label),
                                      new ParmVal("index",aa+1), //0 based index. There is a "fake" row reserved for Title of the table.
                                      new ParmVal("label1","|"),
                                      new ParmVal("data1",code),
                                      new ParmVal("label2","|"),
                                      new ParmVal("data2",transArray[aa].date),
                                      new ParmVal("label3","|"),
                                      new ParmVal("data3",transArray[aa].opid),
                                      new ParmVal("label4","|"),
                                      new ParmVal("data4",transArray[aa].pos),
                                      new ParmVal("label5","|"),
                                      new ParmVal("data5",transArray[aa].total)
                              );
                               else 
                                 parm = ws.jsonFactory.BuildParms(
                                      new ParmVal("index",aa+1), //0 based index. There is a "fake" row reserved for Title of the table.
                                      new ParmVal("data1",code),
                                      new ParmVal("data2",transArray[aa].date),
                                      new ParmVal("data3",transArray[aa].opid),
                                      new ParmVal("data4",transArray[aa].pos),
                                      new ParmVal("data5",transArray[aa].total)
                              );
                                ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);

                          }
                       }
                   }
                  else
                  {
                      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                              new ParmVal("Title", " "),
                              new ParmVal("Label",label),
                              new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                              new ParmVal("label1", ws.lh.getMsg(118,0)),
                              new ParmVal("data1", ""),
                              new ParmVal("label2", "EMPTY" ),
                              new ParmVal("data2",""),
                              new ParmVal( "label3", "EMPTY" ),
                              new ParmVal("data3",""), 
                              new ParmVal("label4", "EMPTY" ),
                              new ParmVal("data4",""),                                  
                              new ParmVal("label5", "EMPTY" ),
                              new ParmVal("data5","")                               
                    );        
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                    return; 
                    
                  }                  
    }   
       

    
    public void performTransSubQuery(String toSearch,boolean isRefund,Sam_2 ws) 
    {
        // Quotes are doubled before the text goes into either query.
        toSearch = escapeSql(toSearch);

        // Matches sales whose transaction number or raw amount in hundredths starts with the text.
        // For example, "12" finds transaction 12 or 120 and an amount of 1299, shown as 12.99. The
        // search is limited to the open period and excludes suspended and voided sales.
        String transQuery1 =  "SELECT "+                             
                            "n0_unique_str_no,"+
                            "n0_terminal_no AS pos,"+
                            "CAST (n0_xact_no AS VARCHAR) AS xact,"+
                            "dt_time_stamp_st AS date,"+
                            "dt_period_no,"+
                            "n0_operator_no,"+
                            "CAST (n2_amount_price/100.0 AS decimal(12,2)) AS total,"+
                            "n0_tot_sold_item AS items "+
                            "FROM rdb_log as header "+
                            "WHERE (CAST (n0_xact_no AS TEXT) LIKE '"+toSearch+"%' OR "+
                            "CAST (n2_amount_price AS TEXT) LIKE '"+toSearch+"%' ) AND "+
                            "DT_PERIOD_NO PPPP AND "+
                            "n0_trans_type=0 AND "+
                            "bl_suspended = 0 AND "+
                            "bl_voided = 0 AND "+                                
                            "bl_void_prev = 0 ";
        
        // Chosen only when the text is NULL in any case; the text is then placed, unquoted, as the
        // store IN list.
        String transQueryNullToSearch = "SELECT "+                             
                                    "n0_unique_str_no,"+
                                    "n0_terminal_no AS pos,"+
                                    "CAST (n0_xact_no AS VARCHAR) AS xact,"+
                                    "dt_time_stamp_st AS date,"+
                                    "dt_period_no,"+
                                    "n0_operator_no,"+
                                    "CAST (n2_amount_price/100.0 AS decimal(12,2)) AS total,"+
                                    "n0_tot_sold_item AS items "+
                                    "FROM rdb_log as header "+
                                    "WHERE n0_unique_str_no IN ("+toSearch+") AND "+
                                    "dt_period_no PPPP AND "+
                                    "n0_trans_type=0 "+
                                    "AND bl_suspended = 0 AND "+
                                    "bl_voided = 0 AND "+                                
                                    "bl_void_prev = 0 ";
                        
        SamMain.logger.info("Item SEARCH");
        
        // if searchRefund  add additional conditions    
        
        if(isRefund) 
        {
            transQuery1 =transQuery1+ " AND bl_refund = 0 ";
            transQueryNullToSearch =transQueryNullToSearch+ " AND BL_REFUND = 0 ";
        }
        
        String query = null;
   
        if(toSearch.equalsIgnoreCase("NULL"))   query =  transQueryNullToSearch;
        else                                    query =  transQuery1;
              
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd "); 
        Date date = new Date();        
        String tmp = simpleDateformat.format(date);

        SamMain.logger.info("Time stamp "+tmp);

                  Pattern p = Pattern.compile("(\\d{5})(\\d{5})(\\d{4})"); 
                  Matcher m = p.matcher(toSearch);
                  boolean matches = m.matches();

                  String xact = ws.T_Manager.getTransactionNumber()+"";
                  
                  try{
                    if(matches)
                    {
                        if(m.groupCount()>2)              
                            xact = m.group(3);
                    }
                  }
                  catch(IllegalStateException ii)
                  {
                     SamMain.logger.logException(ii);
                  }
                  
                  query =  query.replaceFirst("XXXX",xact);
                 
                  // The open period is looked up for store 0 and used in both templates. A null
                  // period becomes an IS NULL condition.
                  String period = Accountability.getStoreOpenPeriodNumber(0, ws);
                  if(period == null)                     
                    query = query.replaceAll("PPPP","is null");
                  else
                    query = query.replaceAll("PPPP","= '"+Accountability.getStoreOpenPeriodNumber(0, ws)+"'");
                  
                  SamMain.logger.info("EXECUTING trasSubQuery:"+query);

                  String q_result = null;   

                  q_result = SendYB.execute(1008, query,ws);

                  if (BaseElvis.isQueryResultOk(q_result))
                  {
                      // This local array shadows the field of the same name, so these rows do not
                      // change what BalanceReportByTender reads.
                      TransHeaders transArray[] =  BaseElvis.gson.fromJson(q_result, TransHeaders[].class);
                      
                      // incidental error on server ?
                      if(transArray == null) {
                          ws.errorManager.exec("SAM","0009",ws);   
                          return;
                      }
                                           
                      // Here the title shows the raw store value of the first row instead of the
                      // store description.
                      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                              new ParmVal("Title",ws.lh.getMsg(50227,0)+transArray[0].store),
                              new ParmVal("Label",ws.lh.getMsg(138,0)),
                              new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                              new ParmVal("label1","|"),
                              new ParmVal("data1",ws.lh.getMsg(184,0)),
                              new ParmVal("label2","|"),
                              new ParmVal("data2",ws.lh.getMsg(114,0)),
                              new ParmVal("label3","|"),
                              new ParmVal("data3",ws.lh.getMsg(115,0)),
                              new ParmVal("label4","|"),
                              new ParmVal("data4",ws.lh.getMsg(62,0)),
                              new ParmVal("label5","|"),
                              new ParmVal("data5",ws.lh.getMsg(117,0))
                      ); 
                      ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);

                      for( int aa=0;aa<transArray.length;aa++)
                      {
                            
                            if(  transArray[aa] != null )
                            {  
                            // The code uses the same fixed-width layout as performTransQuery: five
                            // digits each for store and terminal and at least four for the
                            // transaction.
                            String code = String.format("%05d%05d%04d",Integer.parseInt(transArray[aa].store),Integer.parseInt(transArray[aa].pos),Integer.parseInt(transArray[aa].xact));
                              parm = ws.jsonFactory.BuildParms(
                                new ParmVal("Title",ws.lh.getMsg(50227,0)+transArray[aa].store),
                                new ParmVal("Label",ws.lh.getMsg(138,0)),
                                new ParmVal("index",aa+1), //0 based index. There is a "fake" row reserved for Title of the table.
                                new ParmVal("label1","|"),
                                new ParmVal("data1",code),
                                new ParmVal("label2","|"),
                                new ParmVal("data2",transArray[aa].date),
                                new ParmVal("label3","|"),
                                new ParmVal("data3",transArray[aa].opid),
                                new ParmVal("label4","|"),
                                new ParmVal("data4",transArray[aa].pos),
                                new ParmVal("label5","|"),
                                new ParmVal("data5",transArray[aa].total)
                        ); 
                         ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                      }
                   } 
                  }
                  else
                  {
                      // A failed query gives the placeholder row with the no-result message as its
                      // label.
                      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                              new ParmVal("Title"," "),
                              new ParmVal("Label",ws.lh.getMsg(138,0)),
                              new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                              new ParmVal("label1", ws.lh.getMsg(118,0)),
                              new ParmVal("data1", ""),
                              new ParmVal("label2", "EMPTY" ),
                              new ParmVal("data2",""),
                              new ParmVal( "label3", "EMPTY" ),
                              new ParmVal("data3",""), 
                              new ParmVal("label4", "EMPTY" ),
                              new ParmVal("data4",""),                                  
                              new ParmVal("label5", "EMPTY" ),
                              new ParmVal("data5","")                               
                    );        
                    ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                    
                  }                  
    }
    
    /**
     * Returns the nick name of the store's item search statement, prefixed with "Plu.". For
     * example, a reply SearchX gives "Plu.SearchX". The text "null" means no store was chosen and
     * falls back to ws.Store_id. Store "0" returns the MISSING STORE marker, which
     * performItemQueryByNick reports as error 0035. The mode "desc" reads n0_nick_srch_descr and
     * "code" reads n0_nick_srch_code.
     */
    private String getStmt(String sz_storeid,String st,Sam_2 ws)
    {
        String qry = "" ;
        
        String result;

        if(  "null".equals(sz_storeid))
            sz_storeid = "" + ws.Store_id;

        if("0".equalsIgnoreCase(sz_storeid))
            return "MISSING STORE";
            
        if("desc".equals(st))            
         qry = "SELECT sz_op_nick FROM "+
                 "system.db_operations o JOIN system.store s "+
                 "ON (s.n0_nick_srch_descr=o.n0_op_id)"+
                 "WHERE s.n0_store_id="+sz_storeid;
       else    if("code".equals(st))            
         qry = "SELECT sz_op_nick FROM "+
                 "system.db_operations o JOIN system.store s "+
                 "ON (s.n0_nick_srch_code=o.n0_op_id)"+
                 "WHERE s.n0_store_id="+sz_storeid;       
        
      result = SendYB.execute(1002,qry,ws);
        
      return "Plu."+result;
    }

    // doubles single quotes so the value can be placed inside a SQL string literal
    private static String escapeSql(String value)
    {
        // Null passes through as null, which performGiftItemQuery and performCollectionQuery use
        // to pick their list-all query. For example, O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    // turns a comma separated list of values into a list of SQL string literals
    private static String toSqlInList(String values)
    {
        // Each comma-separated value is trimmed and wrapped in single quotes. For example, " 12,
        // '13' " becomes '12','13', and an empty input gives a single ''.
        StringBuilder sb = new StringBuilder();
        for (String v : values.split(","))
        {
            String item = v.trim();
            // One pair of quotes around a value is stripped first, so values that arrive already
            // quoted are not quoted twice. Any quotes left inside are then doubled.
            if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'"))
                item = item.substring(1, item.length() - 1);
            if (sb.length() > 0)
                sb.append(",");
            sb.append("'").append(escapeSql(item)).append("'");
        }
        return sb.toString();
    }

   /** 
    * performItemQueryByNick 
    * searches items through the search nicks of the store; the store or store group
    * is taken from the maintenance parameters when they are present.
    * @param toSearch code or description to search 
    */
    public void performItemQueryByNick( String toSearch,Sam_2 ws ) 
    {
        // DbAccessByNick sends a stored statement nick and a parameter map to SendYB instead of
        // SQL text.
        DbAccessByNick dbn = new DbAccessByNick();
        
        int storeParm = 0;
        String pluStmtByDesc = "Plu.PluSearchByDescr";
        String pluStmtByCode = "Plu.PluSearchByCode";
        // The text "null" marks no choice, matching the value the maintenance fields carry when
        // nothing is chosen.
        String selectedStore = "null";
        String selectedGroup = "null";
        String q_result      = null;        
       
        try
        {
        // Store group and store are taken from the open maintenance window when it has parameters.
        // A chosen store id is turned into its lookup store number before it is used.
        if( ws.dataMaintenance.jsonParms != null )
        {
             for(JsonNode n : ws.dataMaintenance.jsonParms )
             {
                 if( n.getStringValue("dbField").equalsIgnoreCase("n0_store_group_id") ) {
                    selectedGroup = n.getStringValue("value"); 
                    continue;
                 }

                 if( n.getStringValue("dbField").equalsIgnoreCase("n0_store_id") ) {
                    selectedStore = n.getStringValue("value"); 
                   
                     if( ! selectedStore.equalsIgnoreCase("null")) {
                       selectedStore =  ws.getLookupStoreNumber(Integer.parseInt(selectedStore));
                     }
                      
                 }                 
             }
        }          
        }
        catch(JsonNodeDoesNotMatchJsonNodeSelectorException e)
        {
           SamMain.logger.warning("Maintenance fields not present");
           SamMain.logger.logException(e);
        }
            
        // Both nicks are looked up for the chosen store, or for ws.Store_id when none is chosen.
        // They replace the defaults set above.
        pluStmtByDesc = getStmt(selectedStore,"desc",ws);
        pluStmtByCode = getStmt(selectedStore,"code",ws);
        
        SamMain.logger.info("##### Search pluStmtByDesc:"+pluStmtByDesc);
        SamMain.logger.info("##### Search pluStmtByCode:"+pluStmtByCode);

        // A store of 0 has no search statements, so the search stops with error 0035.
        if(("MISSING STORE".equalsIgnoreCase(pluStmtByDesc)) || ("MISSING STORE".equalsIgnoreCase(pluStmtByCode)))
        {
          ws.errorManager.exec("SAM","0035",ws);
          return;
        }
        
        
        
        // A chosen store group takes precedence over a single store and is searched store by
        // store.
        if( ! selectedGroup.equalsIgnoreCase("null") ) {
            performQueryOnStoreGroup( toSearch, selectedGroup,ws );
            return;
        }
        
        // The store parameter is the chosen lookup store, else LookupStore_id when it is above
        // zero, else Store_id.
        if( ! selectedStore.equalsIgnoreCase("null") ) 
        {
            storeParm = Integer.parseInt( selectedStore );
        }
        else
        { 
            if ( ws.LookupStore_id > 0 )
               storeParm = ws.LookupStore_id;
            else
               storeParm = ws.Store_id;
        }
        
        // Numeric text searches codes by prefix, for example "123" becomes 123%. Other text
        // searches descriptions anywhere, for example "cola" becomes %cola%.
        if (ws.isNumeric.check(toSearch))
        {
            dbn.szNickName=pluStmtByCode;
            dbn.paramValuesMap.put("pluCode" ,  toSearch+"%");  
            dbn.paramValuesMap.put("pluStore",  storeParm);
            dbn.paramValuesMap.put("pluLogo" ,  ws.Logo_id );
            dbn.paramValuesMap.put("pluCompany", ws.Company_id );
        }
        else
        {
            dbn.szNickName=pluStmtByDesc;
            dbn.paramValuesMap.put("pluDescr", "%" + toSearch+"%");
            dbn.paramValuesMap.put("pluStore",storeParm);
            dbn.paramValuesMap.put("pluLogo" ,ws.Logo_id);
            dbn.paramValuesMap.put("pluCompany", ws.Company_id);
            SamMain.logger.info("##### Search dbn.szNickName:"+dbn.szNickName+" search string: %"+toSearch + "%"+" search for store: "+storeParm);

        }

            q_result = SendYB.execute(10001,dbn,ws);
            
            SamMain.logger.finest("Result for search query: "+ q_result);
            if (BaseElvis.isQueryResultOk(q_result)) 
            {
               
                // A null parse is logged with the text and store and reported as error 0009.
                itemArray =  BaseElvis.gson.fromJson(q_result, Plu[].class);
      
                if(itemArray == null) 
                {
                    SamMain.logger.warning("Result for query: "+ q_result+" toSearch="+toSearch+" in store "+storeParm);
                    ws.errorManager.exec("SAM","0009",ws);
                    return;
                }
                
                SamMain.logger.fine("Record(s) found:"+itemArray.length);
                
                // Header row: code, description, price and a PROMO column showing whether the item
                // has a linked promotion.
                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                      new ParmVal("Title",ws.lh.getMsg(50228,0)),
                      new ParmVal("Label",ws.lh.getMsg(135,0)),
                      new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                      new ParmVal("label1","|"),
                      new ParmVal("data1",ws.lh.getMsg(119,0)),
                      new ParmVal("label2","|"),
                      new ParmVal("data2",ws.lh.getMsg(120,0)),
                      new ParmVal("label3","|"),
                      new ParmVal("data3",ws.lh.getMsg(121,0)),
                      new ParmVal("label4","|"),
                      new ParmVal("data4","PROMO"),
                      new ParmVal("label5","EMPTY"),
                      new ParmVal("data5","")
                 
                 );
                 ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);

                 for( int aa=0 ;aa< itemArray.length; aa++) 
                 {   
                     if(  itemArray[aa] != null )
                     {

                            // Prices are sent through formatCurrency here, while the store group
                            // search sends the raw price.
                            parm = ws.jsonFactory.BuildParms(
                                    new ParmVal("Title", " "),
                                    new ParmVal("Label",ws.lh.getMsg(135,0)),
                                    new ParmVal("index",aa+1), //0 based index. There is a "fake" row reserved for Title of the table.
                                    new ParmVal("label1","|"),
                                    new ParmVal("data1",itemArray[aa].code),
                                    new ParmVal("label2","|"),
                                    new ParmVal("data2",itemArray[aa].descr),
                                    new ParmVal("label3","|"),
                                    new ParmVal("data3",""+ws.formatCurrency.getFormatted(itemArray[aa].price)),
                                    new ParmVal("label4","|"),
                                    new ParmVal("data4",""+itemArray[aa].bl_has_linked_promo),
                                    new ParmVal("label5","EMPTY"),
                                    new ParmVal("data5","")
                            );
                            SamMain.logger.finest("Search Result: "+itemArray[aa].descr+" "+itemArray[aa].code+" has promo "+itemArray[aa].bl_has_linked_promo );
                           ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                     }
                 }
            }
    }
    
    /**
     * Searches every store of a group and merges the items into one table, whose fourth column
     * shows each item's store.
     */
    private void performQueryOnStoreGroup( String toSearch,String szGroup ,Sam_2 ws) 
    {
        DbAccessByNick dbn = new DbAccessByNick();
        ArrayList<Plu> pal = new ArrayList<>();
       
        String pluStmtByDesc = "Plu.PluSearchByDescr";
        String pluStmtByCode = "Plu.PluSearchByCode";
        // Returns the lookup store number of each member store as id. The group id is appended as
        // a quoted literal with its quotes doubled.
        String szStoreGroupQuery ="SELECT (SELECT n0_lookup_store_number  FROM system.store WHERE   n0_store_id = system.store_group_def.n0_store_id) as id, null as descr FROM system.store_group_def WHERE n0_id =" ; 
        
        szStoreGroupQuery+="'" + escapeSql(szGroup) + "'";
        
        String q_result = SendYB.execute(1003, szStoreGroupQuery,ws);
        
        if( ! BaseElvis.isQueryResultOk(q_result)) 
        {
            SamMain.logger.warning("Query for store group <"+szGroup+"> returned error!");
            return;
        }
        
        
        
       
        // The same DbAccessByNick object is reused for each store. Its map keys are overwritten on
        // every pass, and only the search text and selectedGroup are set; no store, logo or
        // company is passed.
        TmpData stores[] = BaseElvis.gson.fromJson(q_result, TmpData[].class);   
        
        for( TmpData t : stores ) 
        {
            int storeNum = Integer.parseInt(t.id);
            
            if (ws.isNumeric.check(toSearch))
            {
                 dbn.szNickName=pluStmtByCode;
                 dbn.paramValuesMap.put("pluCode" ,  toSearch+"%");                 
                 dbn.paramValuesMap.put("selectedGroup", storeNum);
            }
            else
            {
                // Unlike the single-store search, descriptions are matched by prefix here, so
                // "cola" becomes cola%.
                dbn.szNickName=pluStmtByDesc;
                dbn.paramValuesMap.put("pluDescr", toSearch+"%" );
                dbn.paramValuesMap.put("selectedGroup", storeNum);
                }

            q_result = SendYB.execute(10001,dbn,ws);
              
              // A store whose query fails is skipped and the others are still collected. A null
              // parse stops the whole search with error 0009.
              if (BaseElvis.isQueryResultOk(q_result)) 
              {
                  Plu[]  pluArray =  BaseElvis.gson.fromJson(q_result, Plu[].class);

                      if(pluArray == null) 
                      {
                          ws.errorManager.exec("SAM","0009",ws);
                          return;
                      }
                  
                  for( int e=0;e<pluArray.length;e++)
                  {
                      pal.add(pluArray[e]);
                  }
              }
        }
        
        // When no store returns items, the result is only logged and the client gets no rows.
        if(pal.size()<=0)
        {
            SamMain.logger.warning("Query for store group <"+szGroup+"> returned no data!");
            return;
        }
        
        SamMain.logger.fine("Record(s) found for store group:"+pal.size());
              
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title",ws.lh.getMsg(50228,0)),
                    new ParmVal("Label",ws.lh.getMsg(135,0)),
                    new ParmVal("index",0), //0 based index. There is a "fake" row reserved for Title of the table.
                    new ParmVal("label1","|"),
                    new ParmVal("data1",ws.lh.getMsg(119,0)),
                    new ParmVal("label2","|"),
                    new ParmVal("data2",ws.lh.getMsg(120,0)),
                    new ParmVal("label3","|"),
                    new ParmVal("data3",ws.lh.getMsg(121,0)),
                    new ParmVal("label4","|"),
                    new ParmVal("data4","_Store"),
                    new ParmVal("label5","EMPTY"),
                    new ParmVal("data5","")
                 );
         
         ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                    
         // The index runs on across all stores, so rows are numbered 1, 2, 3 and so on with no gap
         // between stores.
         int index=1;
         
         for(Plu q : pal )
         {
             parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title"," "),
                new ParmVal("Label",ws.lh.getMsg(135,0)),
                new ParmVal("index",index++), //0 based index. There is a "fake" row reserved for Title of the table.
                new ParmVal("label1","|"),
                new ParmVal("data1",q.code),
                new ParmVal("label2","|"),
                new ParmVal("data2",q.descr),
                new ParmVal("label3","|"),
                new ParmVal("data3",""+q.price),
                new ParmVal("label4","|"),
                new ParmVal("data4",""+q.storeid),
                new ParmVal("label5","EMPTY"),
                new ParmVal("data5","")
             );
            
              ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
         }       
    }
    
    
    /**
     * Searches velocity codes by code prefix for the operator's company and logo. The header row
     * goes out before the result is checked, so a failed query still shows an empty table.
     */
    private void performVelCodeSearch(String toSearch,Sam_2 ws) 
    {
        ArrayList<ParmVal> parmArray = new ArrayList<>(); 
        
        String szQuery = VelocityCodesTable.querySearch;
        String q_result = null;

        toSearch = escapeSql(toSearch);
            
        szQuery = szQuery.replaceFirst(":<company>"  ,  ( ws.operatorLogIn.getCompany() +"" ) );
        szQuery = szQuery.replaceFirst(":<logo>"     ,  ( ws.operatorLogIn.getLogo()    +"" ) );   
        
        // Level 3 operators and operators with store 0 search every store with '%'. Otherwise the
        // store matches as a prefix, so store 12 gives '12%'.
        if(ws.operatorLogIn.getOperatorLevel() == 3 || ws.operatorLogIn.getStore() == 0)
            szQuery = szQuery.replaceFirst(":<store>"     , "'%'" );   
        else
            szQuery = szQuery.replaceFirst(":<store>"     ,  ( "'" + ws.operatorLogIn.getStore()   + "%'" ) );
            
        // The escaped text becomes a quoted prefix pattern, for example AB becomes 'AB%'.
        szQuery = szQuery.replaceFirst(":<search>"    ,  ( "'" + toSearch + "%'" ) );             

        q_result = SendYB.execute(1003,szQuery,ws);

        parmArray.clear();        
        parmArray.add(new ParmVal("index",0));
        parmArray.add(new ParmVal("Title",ws.lh.getMsg(3321,0)));
        parmArray.add(new ParmVal("Label",ws.lh.getMsg(3322,0)));
        parmArray.add(new ParmVal("label1","|"));
        parmArray.add(new ParmVal("data1",ws.lh.getMsg(3323,0)));
        parmArray.add(new ParmVal("label2","|"));
        parmArray.add(new ParmVal("data2",ws.lh.getMsg(3327,0)));
        parmArray.add(new ParmVal("label3","|"));
        parmArray.add(new ParmVal("data3",ws.lh.getMsg(3325,0)));
        parmArray.add(new ParmVal("label4","EMPTY"));
        parmArray.add(new ParmVal("data4","0"));
        parmArray.add(new ParmVal("label5","EMPTY"));
        parmArray.add(new ParmVal("data5","0"));

        
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                        parmArray.toArray(new ParmVal[parmArray.size()])
        );
        
        ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);   
        
        if (BaseElvis.isQueryResultOk(q_result)) 
        {
            VelocityCodesTable velCodesArray[] =  BaseElvis.gson.fromJson(q_result, VelocityCodesTable[].class);
            if(velCodesArray == null) 
            {
                ws.errorManager.exec("SAM","0009",ws);
                return;
            }    

            for(int x=0 ;x< velCodesArray.length; x++) 
            {   
                if(  velCodesArray[x] != null )
                {

                       // Columns: code, device id and description; columns 4 and 5 are sent as
                       // EMPTY with data "0".
                       parm = ws.jsonFactory.BuildParms(
                               new ParmVal("index",x+1), //0 based index. There is a "fake" row reserved for Title of the table.
                               new ParmVal("label1","|"),
                               new ParmVal("data1",velCodesArray[x].sz_code),
                               new ParmVal("label2","|"),
                               new ParmVal("data2",velCodesArray[x].n0_device_id+""),
                               new ParmVal("label3","|"),
                               new ParmVal("data3",velCodesArray[x].sz_descr),
                               new ParmVal("label4","EMPTY"),
                               new ParmVal("data4","0"),
                               new ParmVal("label5","EMPTY"),
                               new ParmVal("data5","0")
                       ); 
                       ws.jsonFactory.sendJson("GUI","SEARCH_UPDATE",parm,null,null,0,ws);
                }
            } 

        } 
        else
        {
             // A failed query is only logged, so the client keeps the header with no rows.
             MainElvis.logger.warning("No velocity codes defined or SQL Error occurred!");
        }          
    }    
    
    
}
