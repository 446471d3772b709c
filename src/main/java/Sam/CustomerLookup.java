/*
 * Turns a scanned card code or a "#CUSTID#"-prefixed customer id into Customer objects for one
 * point-of-sale session. The results go into ws.custArray and the transaction manager, and the
 * customer line and loyalty counters are sent to the GUI as JSON messages. lookup first reads the
 * lookup nick configured for the logo. Three nicks route to the remote fidelity clients (DITECH,
 * TRADELINK, AMACRAI), any other nick routes to mainCustomerLookup, and a failed nick query falls
 * back to elvisCustomerLookup. The remote paths map the card reply into a Customer, resolving
 * campaign, collection, initiative, action and cluster ids by host id through SendYB SQL queries,
 * then run buildCustomerDetail, sendCustomerDetailToGUI, showCustomerCounters and
 * T_Manager.addCustomer in that order. The instance keeps the current nick, the fidelity mode and
 * the last card fetched per mode, so the accessors reflect the most recent lookup.
 */
package Sam;

import Obtevan.DeliveryInfo;
import Obtevan.LoyaltyPromoVars;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Cluster;
import zenvifen.Contact;
import zenvifen.Customer;
import zenvifen.DbAccessByNick;
import zenvifen.Loyalty;
import zenvifen.LoyaltyCounters;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.amacraiFidelity.models.AmacraiCard;
import zenvifen.amacraiFidelity.models.AmacraiCluster;
import zenvifen.ditech.models.DiTechCard;
import zenvifen.ditech.models.DiTechPrenotazioni;
import zenvifen.tradelinkFidelity.models.TradelinkCard;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jwebsocket.ParmVal;

/**
 * One instance is bound to the Sam_2 session given to the constructor, and every query, dialog and
 * GUI message goes through that session object.
 */
public class CustomerLookup implements MsgConstants
{
    /**
     * Reused by every nick-based lookup; each lookup puts all of its parameter keys again before
     * executing, so values left from a previous call are overwritten rather than carried over.
     */
    private DbAccessByNick dbn;
    /**
     * Starts as the default nick and is replaced in lookup whenever the nick query succeeds; the
     * value then persists, so a later lookup whose nick query fails runs elvisCustomerLookup with
     * the last nick read.
     */
    private String custStmtNick = "Customer.customerLookup";
    private Sam_2 ws;
    /**
     * Set by showCustomerCounters to the counters of the customer last shown; stays null until a
     * customer with counters has been displayed.
     */
    private LoyaltyCounters[] customerCounters;
    /**
     * Created by resetDitechData, mapDitechToCustomer and clearCustomer; getDitechMsgs
     * dereferences it, so one of these must have run before messages are requested.
     */
    private DiTechUtility ditechUtility;
    /**
     * Last reply of the DITECH client; getLastUpdateAndValueFromMemphis reads its COD_TES, so it
     * must hold the card being mapped while mapDitechToCustomer runs.
     */
    private DiTechCard ditechCard;
    private TradelinkCard tradelinkCard;
    private AmacraiCard amacraiCard;
    
    /**
     * Returns the card from the last AMACRAI lookup, or null before one has run or after
     * resetAmacraiCard.
     */
    public AmacraiCard getAmacraiCard() {
		return amacraiCard;
	}
    
    public void resetAmacraiCard() {
    	amacraiCard = null;
    }

	/**
	 * Set by lookup to "DITECH", "TRADELINK" or "AMACRAI" when the matching nick is configured and
	 * never set back within this class; showCustomerCounters uses it to pick the counter title and
	 * to hide booked points in DITECH mode.
	 */
	public String fidelityMode = "ELVIS";
    private final String cardStatusActive = "2";
	/**
	 * Compared case-insensitively with the STATO of a DITECH card; a card in this state is refused
	 * in diTechCustomerLookup before any customer is added.
	 */
	private final String cardStatusInactive = "1";
    
    /**
     * The DITECH helper and card fields stay null here, and are only created by resetDitechData or
     * a DITECH lookup.
     */
    public CustomerLookup(final Sam_2 ws) {
        this.dbn = new DbAccessByNick();
        this.customerCounters = null;
        this.ws = ws;
    }
    
    /**
     * Discards the helper's queued messages and replaces the card with an empty DiTechCard, so
     * getDitechCard never returns the previous customer's card after this call.
     */
    public void resetDitechData()
    {
    	ditechUtility = new DiTechUtility();
    	ditechCard = new DiTechCard();
    }
    
    public DiTechCard getDitechCard()
    {
    	return this.ditechCard;
    }
    
    public boolean isFidelityModeDitech() {
    	return "DITECH".equalsIgnoreCase(this.fidelityMode);
    }

    public boolean isFidelityModeTradelink() {
        return "TRADELINK".equalsIgnoreCase(this.fidelityMode);
    }
    
    /**
     * Returns the messages collected by the helper while the last DITECH card was mapped; fails if
     * no helper has been created yet.
     */
    public HashMap<String, ArrayList<String>> getDitechMsgs()
    {
    	return this.ditechUtility.getMsgsToPRint();
    }
    
    /**
     * Returns null until showCustomerCounters has stored a customer's counters.
     */
    public LoyaltyCounters[] getCustomerCounters() {
    	if(this.customerCounters != null)
    		return this.customerCounters;
    	else {
    		this.customerCounters = null; 
    		return null;
    	}
    }
    
    public void setCustomerCounters(final LoyaltyCounters[] customerCounters) {
        this.customerCounters = customerCounters;
    }
    
    /**
     * The nested query reads the logo's lookup operation id and joins its entity and operation
     * names with a dot. For example, entity "Customer" and operation "customerLookup" give
     * "Customer.customerLookup", which lookup compares against its known nicks. Any result that
     * BaseElvis.isQueryResultOk rejects, including an error text, becomes null.
     */
    private String getNickName() {
        String result = null;
        final String query = "SELECT concat_ws('.', sz_entity_name, sz_op_name) FROM system.db_operations WHERE n0_op_id =  (SELECT n0_cust_query_nick FROM system.logos where n0_logo_id = " + this.ws.Logo_id + ")";
        MainElvis.logger.info("Executing: " + query);
        result = SendYB.execute(1002, query, this.ws);
        MainElvis.logger.info("Customer Lookup query by Nick is: " + result);
        if (!BaseElvis.isQueryResultOk(result)) {
            return null;
        }
        return result;
    }
    
    /**
     * Entry point for a scanned or typed id. Failures in the three remote paths are logged, raised
     * as an alert and shown to the operator, so they never leave this method. The mode is chosen
     * by exact, case-sensitive comparison of the nick.
     */
    public void lookup(String custId) {
        // The nick is queried before the null check, so a query is sent even when custId is null.
        final String nickFromDB = this.getNickName();
        if (custId == null) {
            return;
        }
        final String szmyCustId = custId.trim();
        if (nickFromDB != null) {
            // The configured nick is kept in the field even when it matches none of the remote
            // modes, because mainCustomerLookup and later elvisCustomerLookup calls pass it to the
            // database as the statement nick.
            this.custStmtNick = nickFromDB;
            if (this.custStmtNick.equals("DiTech.customerLookup")) {
            	this.fidelityMode = "DITECH";
                try {
                	diTechCustomerLookup(szmyCustId.trim());
                } 
                catch (Exception e) {
                	SamMain.logger.severe("Error while getting fidelity data: " + e.getMessage());
                	SamMain.logger.logException(e);
                	BaseElvis.logAlert.exec(this.ws.T_Manager.getTransactionNumber(), 1, "DITECH", "Error reading card: " + szmyCustId, this.ws.operator_id, "SAM",this.ws);
                	// Shows message 51705 under title 51300, blocks on GENERIC_INPUT until the
                	// operator confirms, then closes the dialog; the same three-step sequence is
                	// used for every operator message in this class.
                	ws.dialogMsg(ws.lh.getMsg(51300,0),ws.lh.getMsg(51705,0),null);
                	ws.waitSync.execute("GENERIC_INPUT", false);
                	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
                }
                return;
            } else if (this.custStmtNick.equals("Customer.tradelinkLookup")) {
                this.fidelityMode = "TRADELINK";
                try {
                    TradelinkCustomerLookup(szmyCustId.trim());
                }
                catch (Exception e) {
                    SamMain.logger.severe("Error while getting fidelity data: " + e.getMessage());
                    SamMain.logger.logException(e);
                    BaseElvis.logAlert.exec(this.ws.T_Manager.getTransactionNumber(), 1, "DITECH", "Error reading card: " + szmyCustId, this.ws.operator_id, "SAM",this.ws);
                    ws.dialogMsg(ws.lh.getMsg(51300,0),ws.lh.getMsg(51705,0),null);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
                }
                return;
            } else if (this.custStmtNick.equals("Customer.amacraiLookup")) {
            	this.fidelityMode = "AMACRAI";
                try {
                	AmacraiCustomerLookup(szmyCustId.trim());
                }
                catch (Exception e) {
                	SamMain.logger.severe("Error while getting fidelity data: " + e.getMessage());
                	SamMain.logger.logException(e);
                	BaseElvis.logAlert.exec(this.ws.T_Manager.getTransactionNumber(), 1, "DITECH", "Error reading card: " + szmyCustId, this.ws.operator_id, "SAM",this.ws);
                	ws.dialogMsg(ws.lh.getMsg(51300,0),ws.lh.getMsg(51705,0),null);
                	ws.waitSync.execute("GENERIC_INPUT", false);
                	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
                }
                return;
            }
            else {
                try {
					// Any other configured nick is run remotely through mainCustomerLookup with
					// the same trimmed id.
					mainCustomerLookup(szmyCustId);
				} catch (RemoteException e) {}
                return;
            }
        }
        try {
            // Reached only when the nick query failed; the id is looked up with whatever
            // custStmtNick holds at this point, the default on a first call.
            this.elvisCustomerLookup(szmyCustId, this.ws);
        } catch (RemoteException e) {}
    }
    
    /**
     * If the device disallows multiple cards and a customer is already defined, the lookup stops
     * before any remote call. Otherwise the card is fetched. A null reply or any CODE other than
     * "200" yields an offline default customer built from local promovars. An inactive card is
     * refused without adding a customer. The common tail builds the detail, updates the GUI, shows
     * counters and adds the customer to the transaction.
     */
    void diTechCustomerLookup(String szmyCustId) throws RemoteException,Exception {
        if (!this.ws.deviceOptions.bl_multiple_cards_allwd && this.ws.T_Manager.isCustomerDefined()) {
        	this.ws.dialogMsg(ws.lh.getMsg(51300,0),ws.lh.getMsg(51592,0),null);
        	this.ws.waitSync.execute("GENERIC_INPUT", false);
        	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
        	return;
        }
     
     	// The timeout is applied to the shared client before every call, so a changed Parms value
     	// takes effect on the next lookup.
     	SamMain.ditechFidClient.setHttpConnTimeout(Parms.httpConnectionTimeout);
     	// With ELVIS_DEVICE_ID set, the store id is zero-padded to five digits (Store_id 42 gives
     	// "00042"); otherwise a fixed store code literal is sent and a warning is logged.
     	if(System.getenv("ELVIS_DEVICE_ID") != null && !System.getenv("ELVIS_DEVICE_ID").isEmpty())
     	{
     		this.ditechCard = SamMain.ditechFidClient.onGetCard(szmyCustId, String.format("%05d", this.ws.Store_id),null);
     	}
     	else 
     	{
     		SamMain.logger.warning("######### Environment variable ELVIS_DEVICE_ID is NOT defined! Using default store id 17002 #########");
     		this.ditechCard = SamMain.ditechFidClient.onGetCard(szmyCustId, "17002",null);
     	}
     	BaseElvis.logger.info("onGetCard (useYB: "+ Parms.diTechUseYB +") response:");
        BaseElvis.logger.info("> CARD: " + BaseElvis.gson.toJson(this.ditechCard));
        // Slot 0 is replaced before the outcome is known; the inactive-card return below leaves
        // this empty Customer in ws.custArray without adding it to the transaction.
        this.ws.custArray[0] = new Customer();
        if(ditechCard == null) {
        	// The scanner is disabled while the dialog waits for input and re-enabled only after
        	// slot 0 holds the offline default, so no new scan can start a second lookup
        	// meanwhile.
        	Scanner.enable(ws,false);
        	this.ws.dialogMsg(ws.lh.getMsg(51300,0),
        			ws.lh.getMsg(51593,0) + ws.lh.getMsg(51594,0),null);
        	ws.waitSync.execute("GENERIC_INPUT",false);
        	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
        	this.ws.custArray[0] = setDitechDefaultData(szmyCustId);
        	Scanner.enable(ws,true);
        }        	
        else {
        	// The inactive check runs before the CODE check, so an inactive card is refused even
        	// when its reply code would otherwise map it.
        	if(cardStatusInactive.equalsIgnoreCase(this.ditechCard.STATO)) {
        		
        		Scanner.enable(ws,false);
            	this.ws.dialogMsg(ws.lh.getMsg(51300,0),
            			ws.lh.getMsg(51706,0) +" "+ this.ditechCard.COD_TES+ " "+ws.lh.getMsg(51751,0),null);
            	ws.waitSync.execute("GENERIC_INPUT",false);
            	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
            	BaseElvis.logger.warning("Attempt to use not active fidelity card: " + this.ditechCard.COD_TES);
            	Scanner.enable(ws,true);
            	return;
        	}
        	
        	if("200".equals(this.ditechCard.CODE)) {
	        	this.ws.custArray[0] = mapDitechToCustomer(this.ditechCard);
	        }
	        else { //Any other return code is treated as default card with "anonymous" personal data and ELVIS promovars
	        	// CODE "404" gives message 51595 and any other code such as "500" gives 51596,
	        	// each followed by 51594; both then fall back to setDitechDefaultData.
	        	String errMsg = "404".equals(this.ditechCard.CODE)? ws.lh.getMsg(51595,0) : ws.lh.getMsg(51596,0);
	        	errMsg += ws.lh.getMsg(51594,0);
	        	Scanner.enable(ws,false);
	        	ws.dialogMsg(ws.lh.getMsg(51300,0),errMsg,null);
	        	ws.waitSync.execute("GENERIC_INPUT",false);
	        	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
	        	this.ws.custArray[0] = setDitechDefaultData(szmyCustId);
	        	Scanner.enable(ws,true);
	        }
        }
        // Shared tail: the detail text must be built before it is sent, and showCustomerCounters
        // only runs when the mapped customer has counters, which the offline default does not
        // have.
        buildCustomerDetail(this.ws.custArray[0]);
        sendCustomerDetailToGUI(this.ws.custArray[0]);
        if (this.ws.custArray[0].counters != null) {
            showCustomerCounters(this.ws.custArray[0]);
        }
        if (this.ws.T_Manager.addCustomer(this.ws.custArray[0]) == -1) {
            return;
        }
    }
    
    //Add TradeLink Customer
    void TradelinkCustomerLookup(String szmyCustId) throws  RemoteException, Exception {
        // Same single-card guard as the DITECH path: an already defined customer stops the lookup
        // with message 51592 when multiple cards are not allowed.
        if (!this.ws.deviceOptions.bl_multiple_cards_allwd && this.ws.T_Manager.isCustomerDefined()) {
            this.ws.dialogMsg(ws.lh.getMsg(51300,0),ws.lh.getMsg(51592,0),null);
            this.ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
            return;
        }

        SamMain.tradelinkFidClient.setHttpConnTimeout(Parms.httpConnectionTimeout);
        // Only the card code is sent; no store id is passed to this client.
        this.tradelinkCard = SamMain.tradelinkFidClient.onGetCard(szmyCustId);

        BaseElvis.logger.info("onGetCard (useYB: "+ Parms.diTechUseYB +") response:");
        BaseElvis.logger.info("> CARD: " + BaseElvis.gson.toJson(this.tradelinkCard));
        // If the exception below is thrown, slot 0 keeps this empty Customer and lookup shows the
        // generic error dialog; no offline default is built in this mode.
        this.ws.custArray[0] = new Customer();
        // Only response code 0 is mapped; otherwise the lookup fails with an error.
        if(this.tradelinkCard != null && this.tradelinkCard.ResponseCode == 0) {
            this.ws.custArray[0] = mapTradelinkCardToCustomer(tradelinkCard);
        }
        else {
            throw new Exception("Tradelink card not available: " + szmyCustId);
        }
        buildCustomerDetail(this.ws.custArray[0]);
        sendCustomerDetailToGUI(this.ws.custArray[0]);
        if (this.ws.custArray[0].counters != null) {
            showCustomerCounters(this.ws.custArray[0]);
        }
        if (this.ws.T_Manager.addCustomer(this.ws.custArray[0]) == -1) {
            return;
        }
    }
   
    /**
     * Like the DITECH path, except that a null reply always yields an offline default without
     * promovars. A blocked card (card_status 9) or a card with no number shows a message and
     * returns without adding a customer.
     */
    void AmacraiCustomerLookup(String szmyCustId) throws  RemoteException, Exception {
        if (!this.ws.deviceOptions.bl_multiple_cards_allwd && this.ws.T_Manager.isCustomerDefined()) {
            this.ws.dialogMsg(ws.lh.getMsg(51300,0),ws.lh.getMsg(51592,0),null);
            this.ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
            return;
        }

        SamMain.amacraiFidClient.setHttpConnTimeout(Parms.httpConnectionTimeout);
        SamMain.amacraiFidClient.useYB(false);// disable YB for Amacrai
        // The numeric Store_id is passed as is, without the zero padding used in the DITECH path.
        this.amacraiCard = SamMain.amacraiFidClient.onGetCard(szmyCustId, this.ws.Store_id);

        BaseElvis.logger.info("onGetCard (useYB: "+ Parms.diTechUseYB +") response:");
        BaseElvis.logger.info("> CARD: " + BaseElvis.gson.toJson(this.amacraiCard));
        this.ws.custArray[0] = new Customer();
        
        if(this.amacraiCard == null) {
        	Drawer.setCloseDialog(false);
            this.ws.dialogMsg(ws.lh.getMsg(51300,0), ws.lh.getMsg(51593,0)+ ws.lh.getMsg(51594,0),null);
            this.ws.waitSync.execute("GENERIC_INPUT",false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
            // The offline default for this mode has no counters or promovars, so the caller skips
            // showCustomerCounters.
            this.ws.custArray[0] = setAmaCraihDefaultData(szmyCustId);
        }
        else {
        	try {
	            // Returning here skips the detail, GUI and addCustomer steps; slot 0 keeps the
	            // empty Customer created above.
	            if(this.amacraiCard.card_status == 9) {
	                this.ws.dialogMsg(ws.lh.getMsg(51300,0), "Carta bloccata: "+ this.amacraiCard.cardNumber, null);
	                this.ws.waitSync.execute("GENERIC_INPUT",false);
	                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
	                BaseElvis.logger.warning("Carta AmaCRAI bloccata: "+ this.amacraiCard.cardNumber);
	            	return;
		        }
	    	}catch(Exception notDefinedField) {
	    		 // status check failed: go on with the card
	    	}
    		try {
		    	// An empty or null card number is treated as a card that was not found, and the
		    	// dialog shows the number as received.
		    	if(this.amacraiCard.cardNumber == null || "".equalsIgnoreCase(this.amacraiCard.cardNumber)) {
		    		this.ws.dialogMsg(ws.lh.getMsg(51300,0), "Carta non Trovata: "+ this.amacraiCard.cardNumber, null);
	                this.ws.waitSync.execute("GENERIC_INPUT",false);
	                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
	                BaseElvis.logger.warning("Carta AmaCRAI non Trovata: "+ this.amacraiCard.cardNumber);
	            	return;
		    	}
    		}catch(Exception notDefinedField) {
    			// card number check failed: go on with the card
			}
            this.ws.custArray[0] = mapAmacraiCardToCustomer(amacraiCard);
        }
        buildCustomerDetail(this.ws.custArray[0]);
        sendCustomerDetailToGUI(this.ws.custArray[0]);
        if (this.ws.custArray[0].counters != null) {
            showCustomerCounters(this.ws.custArray[0]);
        }
        if (this.ws.T_Manager.addCustomer(this.ws.custArray[0]) == -1) {
            return;
        }
    }
    
    /**
     * Placeholder customer used when the remote card cannot be read: fixed ids and names, one
     * active REGULAR loyalty entry carrying the scanned code, and no counters. Promovars are
     * loaded from the local services.loyalty_promovars rows for that code.
     */
    private Customer setDitechDefaultData(final String cardNum) {
    	Customer cu = new Customer();
        
    	cu.n0_id = 1;
    	cu.n0_customer_type_id=3;
    	cu.sz_company_name = "PAC";
    	cu.sz_first_name =  "CARTA";
    	cu.sz_last_name  = "OFFLINE";
    	cu.dt_birthday = "19700101";
    	cu.bl_active = true;
    	cu.bl_master = true;
        
		
		cu.contacts = null;
		cu.addresses = null;
		
		cu.loyalty = new Loyalty[1];
		cu.loyalty[0] = new Loyalty();
		cu.loyalty[0].bl_active = true;
		cu.loyalty[0].n0_customer_id = 1;
		cu.loyalty[0].n0_loyalty_category_id = 1;
		cu.loyalty[0].n0_status = 0;
		cu.loyalty[0].sz_status = "REGULAR";
		cu.loyalty[0].sz_code = new String(cardNum);
		
		ditechOfflineUsePromovars(cu,cardNum);
		
		return cu;
		
    }
    /**
     * Same placeholder shape as setDitechDefaultData but with its own company name and no
     * promovars, so offline AMACRAI customers get no promotional variables.
     */
    public Customer setAmaCraihDefaultData(final String cardNum) {
    	Customer cu = new Customer();
        
    	cu.n0_id = 1;
    	cu.n0_customer_type_id=3;
    	cu.sz_company_name = "AMACRAI";
    	cu.sz_first_name =  "CARTA";
    	cu.sz_last_name  = "OFFLINE";
    	cu.dt_birthday = "19700101";
    	cu.bl_active = true;
    	cu.bl_master = true;
        
		
		cu.contacts = null;
		cu.addresses = null;
		
		cu.loyalty = new Loyalty[1];
		cu.loyalty[0] = new Loyalty();
		cu.loyalty[0].bl_active = true;
		cu.loyalty[0].n0_customer_id = 1;
		cu.loyalty[0].n0_loyalty_category_id = 1;
		cu.loyalty[0].n0_status = 0;
		cu.loyalty[0].sz_status = "REGULAR";
		cu.loyalty[0].sz_code = new String(cardNum);

		return cu;
		
    }
    /**
     * Builds the customer from a DITECH card. Each Saldi entry becomes a counter, the
     * SaldiContingentate entries become promovars merged with local rows, Cluster entries are
     * resolved or created locally, and Messaggi are handed to the helper. Missing sections are
     * only logged. The card's SaldiContingentate entries are modified in place while merging.
     */
    private Customer mapDitechToCustomer(DiTechCard card) {
    	Customer cu = new Customer();
    	
    	// A fresh helper drops messages queued for a previous card before msgHandlerDisplay adds
    	// this card's messages.
    	this.ditechUtility = new DiTechUtility(); 
        (cu).n0_id = card.CLI_ID;
        (cu).n0_customer_type_id=3;
        (cu).sz_company_name = "PAC";
        (cu).sz_first_name =  card.NOME;
        // Only the initial of the family name is kept, e.g. "ROSSI" becomes "R."; a null name
        // stays null.
        String maskedFamilyName=card.COGNOME;
    	 if (card.COGNOME!=null)
    		 maskedFamilyName = card.COGNOME.substring(0,1)+".";
    	(cu).sz_last_name  = maskedFamilyName;
    	(cu).dt_birthday = card.DATA_NASCITA;
    	(cu).bl_active = true;
    	(cu).bl_master = true;
        (cu).contacts = null;
        (cu).addresses = null;
        // One counter per Saldi entry, in the same order; when Saldi is null the customer has no
        // counters and showCustomerCounters is skipped.
        if(card.Saldi!=null) {
    	(cu).counters = new LoyaltyCounters[card.Saldi.length];
    	
            for(int i = 0; i < card.Saldi.length; i++)
            {
            	(cu).counters[i] = new LoyaltyCounters();
            	SamMain.logger.info("CARD Saldi Length "+  card.Saldi.length + " COD_INI: " + card.Saldi[i].COD_INI);
            	(cu).counters[i].collectiondescr = card.Saldi[i].COD_INI;
            	
            	// TIPO_MONTANTE "B" fills the balance and "P" the points, compared
            	// case-insensitively. Any other type shows message 51597 with the type in brackets
            	// and zeroes the amounts, while SPESO is still copied below.
            	if("B".equalsIgnoreCase(card.Saldi[i].TIPO_MONTANTE))
            		(cu).counters[i].n0_balance = card.Saldi[i].SALDO;
            	else if("P".equalsIgnoreCase(card.Saldi[i].TIPO_MONTANTE)) 
            		(cu).counters[i].n0_points = card.Saldi[i].SALDO;
            	else {
            		this.ws.dialogMsg(ws.lh.getMsg(51300,0), ws.lh.getMsg(51597,0) + " ["+card.Saldi[i].TIPO_MONTANTE+"]", null);
                    this.ws.waitSync.execute("GENERIC_INPUT",false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
            		(cu).counters[i].n0_balance = 0;
            		(cu).counters[i].n0_points = 0;
            		(cu).counters[i].n0_discount = 0;
            		(cu).counters[i].n0_credit_limit = 0;
            		(cu).counters[i].n0_credit_balance=0;
            		SamMain.logger.warning("NOT Supported counter type " + card.Saldi[i].TIPO_MONTANTE + " for initiative " + card.Saldi[i].COD_INI);
            	}
            	(cu).counters[i].n0_points_spent = card.Saldi[i].SPESO;
            	(cu).counters[i].n0_points_booked = 0;
            	(cu).counters[i].sz_code = new String(card.COD_TES);
            	(cu).counters[i].n0_campaign_id = getCampaignFromSzHostId(card.Saldi[i].COD_INI); 
            	(cu).counters[i].collectionid = getCollectionFromSzHostId(card.Saldi[i].COD_INI);
            	(cu).counters[i].n0_initiative_id = getInitiativeFromSzHostId(card.Saldi[i].COD_INI,true);
            	
            	// An unresolved initiative clears collectiondescr, which makes
            	// showCustomerCounters skip this counter's per-collection lines.
            	if((cu).counters[i].n0_initiative_id == 0) {
            		(cu).counters[i].collectiondescr = null;
            	}
            	// With no local campaign the raw COD_INI is shown as the campaign description.
            	if((cu).counters[i].n0_campaign_id != 0) {
            		(cu).counters[i].campaignDescr = getCampaignDescription((cu).counters[i].n0_campaign_id);
            	}
            	else
            		(cu).counters[i].campaignDescr = card.Saldi[i].COD_INI;
            	(cu).counters[i].sz_host_id = card.Saldi[i].COD_INI;
            	
            }//for
        } else
        	SamMain.logger.warning("Processing Conad Card without Saldi fields");
        // A null section gives no promovars, an empty one falls back to local promovars, and a
        // non-empty one is merged entry by entry.
        if(card.SaldiContingentate != null) {
        	if(card.SaldiContingentate.length != 0) {
        		int campaingId=0;
            	int initiativeId=0;
            	int actionId=0;
            	int promovarCnt=0;
            	// Each input index fills exactly one slot, either a real promovar or a "SKIP"
            	// placeholder, so promovarCnt always equals i and the array is filled completely.
            	cu.promovars = new LoyaltyPromoVars[card.SaldiContingentate.length];
	            for (int i=0;i<card.SaldiContingentate.length;i++) {
	            	// Entries renamed to "SKIP" by an earlier merge below only get a placeholder
	            	// slot.
	            	if (!"SKIP".equalsIgnoreCase(card.SaldiContingentate[i].COD_INI)) {
	            	campaingId=getCampaignFromSzHostId(card.SaldiContingentate[i].COD_INI);
	            	initiativeId=getInitiativeFromSzHostId(card.SaldiContingentate[i].COD_INI,false);
	            	// The action is found by the host id prefix COD_INI-COD_EL for this store, and
	            	// -1 means no action.
	            	actionId=getActionFromSzHostId(card.SaldiContingentate[i].COD_INI,card.SaldiContingentate[i].ALG,card.SaldiContingentate[i].COD_EL,this.ws.Store_id);
	            	cu.promovars[promovarCnt] = new LoyaltyPromoVars();
	            	cu.promovars[promovarCnt].n0_campaign_id = campaingId;
	            	cu.promovars[promovarCnt].n0_initiative_id = initiativeId;
	            	cu.promovars[promovarCnt].n0_action_id = actionId;
	            	// The promovar value is the used amount TOTALE minus RESIDUO, e.g. TOTALE 10
	            	// and RESIDUO 4 give 6.
	            	int saldoValue = card.SaldiContingentate[i].TOTALE - card.SaldiContingentate[i].RESIDUO;
	                // Later entries with the same COD_INI and COD_EL (case-insensitive) add their
	                // used amount, e.g. (10,4) plus (5,5) gives 6 + 0 = 6. They are marked "SKIP"
	                // so they are not processed again, and entry i keeps the later of the two
	                // DATA_AGG values.
	                for(int e=i+1;e<card.SaldiContingentate.length;e++) {
	            	   if (card.SaldiContingentate[e].COD_INI.equalsIgnoreCase(card.SaldiContingentate[i].COD_INI) && card.SaldiContingentate[e].COD_EL.equalsIgnoreCase(card.SaldiContingentate[i].COD_EL)) {
	            		   SamMain.logger.info("Found same COD_INI "+card.SaldiContingentate[e].COD_INI +" and COD_EL "+card.SaldiContingentate[e].COD_EL);
	            		   saldoValue = saldoValue + (card.SaldiContingentate[e].TOTALE - card.SaldiContingentate[e].RESIDUO);
	            			SamMain.logger.info("New Saldo is: " + saldoValue);
	            		   card.SaldiContingentate[e].COD_INI="SKIP";
	            		   // Replacing "T" with a space turns the ISO-style timestamp into the
	            		   // "yyyy-MM-dd HH:mm:ss" layout that isDitechLatestUpdate parses.
	            		   card.SaldiContingentate[i].DATA_AGG=card.SaldiContingentate[i].DATA_AGG.replace("T", " ");
	            		   card.SaldiContingentate[e].DATA_AGG=card.SaldiContingentate[e].DATA_AGG.replace("T", " ");
	            		   if (isDitechLatestUpdate(card.SaldiContingentate[i].DATA_AGG, card.SaldiContingentate[e].DATA_AGG))
	            			   card.SaldiContingentate[i].DATA_AGG=card.SaldiContingentate[e].DATA_AGG;
	            	   }
	            	   }
	            	cu.promovars[promovarCnt].sz_code = new String(card.COD_TES);
	            	
	                // Without an action the variable gets a unique name from its slot index and
	                // the remote sum is used unchanged; with an action the value is reconciled
	                // against the local row.
	                if (cu.promovars[promovarCnt].n0_action_id==-1) {
	                	cu.promovars[promovarCnt].sz_variable = "NOT FOUND "+ promovarCnt;
	                	cu.promovars[promovarCnt].n0_value=saldoValue;
	                		
	                }
	                else
	                {
	                	SamMain.logger.info("going to check last update....");
	                	cu.promovars[promovarCnt].sz_variable = getActionDescr(cu.promovars[promovarCnt].n0_action_id);
	                	// Normalised again because entries without duplicates never passed through
	                	// the merge loop above.
	                	card.SaldiContingentate[i].DATA_AGG=card.SaldiContingentate[i].DATA_AGG.replace("T", " ");
	                	cu.promovars[promovarCnt].n0_value = getLatestBetweenDitechAndMemphis(cu.promovars[promovarCnt].n0_action_id, cu.promovars[promovarCnt].sz_variable, card.SaldiContingentate[i].DATA_AGG, saldoValue);
	                }
	                promovarCnt++;
	            	}//if
	            	else
	            	{
	            		cu.promovars[promovarCnt] = new LoyaltyPromoVars();
	            		cu.promovars[promovarCnt].sz_variable = "SKIP";
	            		promovarCnt++;
	            	}
	            }
	            // Adds local promovars whose variable name is not already present; SKIP
	            // placeholders survive only when no local row was added.
	            cu.promovars = addMissingPromovarFromMemphis(cu.promovars,promovarCnt,card.COD_TES);
	            
        	}
        	else {
    				ditechOfflineUsePromovars(cu,card.COD_TES);
        	}
        }
        else 
    	   SamMain.logger.warning("Processing Conad Card without SaldiContingentate fields");
    	
    	
        (cu).loyalty = new Loyalty[1];
    	(cu).loyalty[0] = new Loyalty();
    	(cu).loyalty[0].bl_active = ! "1".equals(card.STATO);
    	(cu).loyalty[0].n0_customer_id = 1;
    	(cu).loyalty[0].n0_loyalty_category_id = 1;
    	(cu).loyalty[0].n0_status = 0;
    	(cu).loyalty[0].sz_status = (cu).loyalty[0].bl_active ? "REGULAR" : "BLOCKED";
    	(cu).loyalty[0].sz_code = new String(card.COD_TES);
    	SamMain.logger.info("Loyalty section mapped for card " + (cu).loyalty[0].sz_code);
    	
    	// Each cluster id is looked up by RS and CODICE and is created locally when missing, so
    	// mapping can write to services.cluster.
    	if(card.Cluster != null)
    	{
    		(cu).clusters = new Cluster[card.Cluster.length];
    		for(int i = 0; i < card.Cluster.length; i++)
        	{
    			(cu).clusters[i] = new Cluster();
    			(cu).clusters[i].n0_id = getClusterId(card.Cluster[i].RS, card.Cluster[i].CODICE, card.Cluster[i].DESCRIZIONE);
    			(cu).clusters[i].sz_host_rs = card.Cluster[i].RS;
    			(cu).clusters[i].sz_host_code = card.Cluster[i].CODICE; 
        	}
    	}
    	else
    		SamMain.logger.warning("Processing Conad Card without Cluster fields");
    	
    	// The helper queues or shows the card's messages; getDitechMsgs later returns them.
    	if(card.Messaggi != null)
    		this.ditechUtility.msgHandlerDisplay(card.Messaggi,ws);
    	else
    		SamMain.logger.warning("Processing Conad Card without 'Messaggi' section");
    	
    	// Prenotazioni
    	if(card.EXIST_PRENOTAZIONI)
    	{
    		// Reservations are fetched with a fixed store code literal and only logged; nothing
    		// from them goes into the Customer.
    		DiTechPrenotazioni pren = SamMain.ditechFidClient.onGetPrenotazioni(card.COD_TES, "17002", false);
    		if(pren != null) {
    			for(int i = 0; i < pren.prenotazioni.length; i++)
    			{
    				SamMain.logger.info("Prenotazione ["+pren.prenotazioni[i].STATO+"] premio [" + pren.prenotazioni[i].premio.EAN_PREMIO + "]");
    			}
    		}
    	}
    	
    	return cu;
    }//mapDitechToCustomer
    
    /**
     * Maps a single counter: PointsAvail becomes n0_points and PointsLife becomes n0_points_spent,
     * so showCustomerCounters would show 500 − 200 = 300 for those values. The campaign,
     * collection and initiative use fixed host ids. collectiondescr is never set, so only the
     * totals reach the GUI for this mode.
     */
    private Customer mapTradelinkCardToCustomer(TradelinkCard _TLCard) {
        Customer cu = new Customer();

        (cu).n0_id = 1;
        (cu).n0_customer_type_id=3;
        (cu).sz_company_name = "TRADELINK";
        (cu).sz_last_name  = _TLCard.LoyaltyCustomer.Name;
        (cu).bl_active = true;
        (cu).bl_master = true;
        (cu).contacts = null;
        (cu).addresses = null;

        (cu).counters = new LoyaltyCounters[1];
        (cu).counters[0] = new LoyaltyCounters();
        (cu).counters[0].n0_points = _TLCard.LoyaltyCustomer.PointsAvail;
        (cu).counters[0].n0_points_spent = _TLCard.LoyaltyCustomer.PointsLife;
        (cu).counters[0].n0_points_booked = 0;
        (cu).counters[0].sz_code = _TLCard.LoyaltyCard;
        (cu).counters[0].n0_campaign_id = getCampaignFromSzHostId("TL_CAMPAIGN");
        (cu).counters[0].collectionid = getCollectionFromSzHostId("TL_COLLECTION");
        (cu).counters[0].n0_initiative_id = getInitiativeFromSzHostId("TL_INITIATIVE",true);

        (cu).loyalty = new Loyalty[1];
        (cu).loyalty[0] = new Loyalty();
        (cu).loyalty[0].bl_active = true;
        (cu).loyalty[0].n0_customer_id = 1;
        (cu).loyalty[0].n0_loyalty_category_id = 1;
        (cu).loyalty[0].n0_status = 0;
        (cu).loyalty[0].sz_status = "REGULAR";
        (cu).loyalty[0].sz_code = _TLCard.LoyaltyCard;
        SamMain.logger.info("Loyalty section mapped for card " + (cu).loyalty[0].sz_code);

        return cu;
    }
    
    /**
     * Each points entry is a single-key map; the value of its first key becomes the counter. An
     * entry that fails leaves an empty counter.
     */
    private Customer mapAmacraiCardToCustomer(AmacraiCard _amaCard) {
        Customer cu = new Customer();

        (cu).n0_id = 1;
        (cu).n0_customer_type_id=3;
        (cu).sz_company_name = "AMACRAI";
        (cu).sz_last_name  = _amaCard.fullName;
        (cu).bl_active = true;
        (cu).bl_master = true;
        (cu).contacts = null;
        (cu).addresses = null;

        (cu).counters = new LoyaltyCounters[_amaCard.points.size()];
        for(int i=0; i<_amaCard.points.size();i++) {
        	try {
	            // Takes the value of the first key yielded by the entry's key set iterator. An
	            // empty map or a non-numeric value throws, and the catch below leaves an empty
	            // counter in that slot.
	            int points = _amaCard.points.get(i).get(_amaCard.points.get(i).keySet().iterator().next()).intValue();
	            (cu).counters[i] = new LoyaltyCounters();
	            (cu).counters[i].n0_points = points;
	            BaseElvis.logger.info("cu.counters[i].n0_points: " + cu.counters[i].n0_points);
	            (cu).counters[i].n0_points_spent = 0;
	            (cu).counters[i].n0_points_booked = 0;
	            (cu).counters[i].sz_code = _amaCard.cardNumber;
	            (cu).counters[i].n0_campaign_id = getCampaignFromSzHostId("AMA_CAMPAIGN");
	            (cu).counters[i].campaignDescr = getCampaignDescrFromSzHostId("AMA_CAMPAIGN");
	            (cu).counters[i].collectionid = getCollectionFromSzHostId("AMA_COLLECTION");
	            (cu).counters[i].n0_initiative_id = getInitiativeFromSzHostId("AMA_INITIATIVE",true);
	            (cu).counters[i].useforpayments = isPaymentCollectionFromSzHostId("AMA_COLLECTION");
	            (cu).counters[i].collectiondescr = getCollectionDescrFromSzHostId("AMA_COLLECTION");
	        } 
        	catch(Exception nsee){
        		BaseElvis.logger.warning("ERROR PARSING LOYALTY DATA!!! " + nsee.getMessage());
        		(cu).counters[i] = new LoyaltyCounters();
        	}

        }

        (cu).loyalty = new Loyalty[1];
        (cu).loyalty[0] = new Loyalty();
        (cu).loyalty[0].bl_active = true;
        (cu).loyalty[0].n0_customer_id = 1;
        (cu).loyalty[0].n0_loyalty_category_id = 1;
        (cu).loyalty[0].n0_status = 0;
        (cu).loyalty[0].sz_status = "REGULAR";
        (cu).loyalty[0].sz_code = _amaCard.cardNumber;

        // The value of each cluster map's first key becomes the RS, and the code is derived from
        // it. For example, RS "GOLD" gives code "cluster_GOLD" and description
        // "GOLD-cluster_GOLD"; the derived code is never empty, so every slot is filled.
        if(_amaCard.clusters != null)
        {
        	(cu).clusters = new Cluster[_amaCard.clusters.size()];
        	for(int i = 0; i < _amaCard.clusters.size(); i++)
        	{
        		AmacraiCluster a = new AmacraiCluster();
        		a.rs_host = _amaCard.clusters.get(i).get(_amaCard.clusters.get(i).keySet().iterator().next());
        		a.host_code = "cluster_"+a.rs_host;
        		if(a.host_code.length() > 0)
        		{
        			(cu).clusters[i] = new Cluster();
        			(cu).clusters[i].n0_id = getClusterId(a.rs_host, a.host_code, a.rs_host + "-" + a.host_code);
        			(cu).clusters[i].sz_host_rs = a.rs_host;
        			(cu).clusters[i].sz_host_code = a.host_code; 
        		}
        	}
        }
        else
        	SamMain.logger.warning("Processing AmaCrai Card without Cluster fields");

        SamMain.logger.info("Loyalty section mapped for card " + (cu).loyalty[0].sz_code);

        return cu;
    }
    
    /**
     * Reads the card's local promovars and keys both sets by sz_variable, with remote entries
     * winning on the same name. The original array is returned when the query fails, the JSON
     * cannot be parsed or no local row is new. When local rows are added, the result follows
     * HashMap iteration order rather than the input order and contains no SKIP placeholders.
     */
    private LoyaltyPromoVars[] addMissingPromovarFromMemphis (LoyaltyPromoVars[] pvars, int howmanyPvar, String codTessera)
    {
    	HashMap<String,LoyaltyPromoVars> pvarTable = new HashMap<String,LoyaltyPromoVars>();
        String sql = "SELECT lp.n0_campaign_id, lp.n0_initiative_id, lp.n0_action_id, lp.sz_code, lp.sz_variable, lp.n0_value"+
        		 " FROM services.loyalty_promovars AS lp WHERE sz_code = '"+codTessera.replace("'", "''") +"'" ;
        boolean pvarFromMemphisFound = false;
        String sqlResult = SendYB.execute(1008,sql,ws);
        BaseElvis.logger.info("sqlResult : " + sqlResult);
        if(BaseElvis.isQueryResultOk(sqlResult)) {
        	LoyaltyPromoVars[] memphisPromovars;
	        try {
	        	// A result that cannot be parsed as promovars is treated as having none, and the
	        	// remote array is kept unchanged.
	        	memphisPromovars =  BaseElvis.gson.fromJson(sqlResult, LoyaltyPromoVars[].class);
	        } catch (Exception e) {
	        	BaseElvis.logger.info("There are no MEMPHIS promovars connected to card " + codTessera);
	        	return pvars;
	        }
	        BaseElvis.logger.info("Mapping promovar from Ditech into hashmap. Size is "+ pvars.length + " promvars are: "+ howmanyPvar);
	        for(LoyaltyPromoVars lp : pvars) {
	        	if(!"SKIP".equalsIgnoreCase(lp.sz_variable)) {
	        		BaseElvis.logger.info("Adding promovar from Ditech: " + lp.sz_variable);
	        		pvarTable.put(lp.sz_variable, lp);
	        	}
	        }
	        BaseElvis.logger.info("Mapping promovar from Memphis into hashmap");
	        for(LoyaltyPromoVars lpm : memphisPromovars) {
	        	if(!pvarTable.containsKey(lpm.sz_variable)) {
	        		BaseElvis.logger.info("Adding promovar from Memphis: " + lpm.sz_variable);
	        		pvarTable.put(lpm.sz_variable, lpm);
	        		pvarFromMemphisFound = true;
	        	}
	        }
	        BaseElvis.logger.info("hashmap final size is "+pvarTable.size());
	        
	        // Rebuilds the array from the map only when a local row was added.
	        if(pvarFromMemphisFound) {
	        	Set<String> s =pvarTable.keySet();
	        	int index = 0;
	        	memphisPromovars = new LoyaltyPromoVars[pvarTable.size()];
	        	Iterator<String> it = s.iterator();
	        	while(it.hasNext()) {
	        		memphisPromovars[index] = new LoyaltyPromoVars();
	        		String key = it.next();
	        		memphisPromovars[index] = pvarTable.get(key);
	        		BaseElvis.logger.info("Adding promovar "+key +" into position " +index );
	        		index++;
	        	}
	        	return memphisPromovars;
	        }
	        else
	        	return pvars;
        }
        else
        	return pvars;
    }
    
    //Return a number representing the value of the latest update about
    // a promovar.
    // if an exception is found return the value from Ditech.
    private int getLatestBetweenDitechAndMemphis(int actionId, String szVariable, String updFromDitech, int valFromDitech) {
    	//If promovar is not stored in Memphis no need for further check!
    	String timeStampLastUpdate = getLastUpdateAndValueFromMemphis(actionId, szVariable);
    	if(timeStampLastUpdate !=null) {
    		int memphisValue;
    		//Update into Memphis found!
    		String[] tmp = timeStampLastUpdate.split(",");
    		try {
    			// A non-numeric local value falls back to the remote value, which then equals
    			// valFromDitech, so the remote value is returned.
    			memphisValue = Integer.parseInt(tmp[1]);
			} catch (NumberFormatException e) {
				// Memphis value is not a number: use the value from Ditech
				SamMain.logger.warning("Value ["+tmp[1]+"] NOT valid! Use value from Ditech (" + valFromDitech + ")");
				memphisValue = valFromDitech;
			}
    		SamMain.logger.info("last Update and Value from Memphis ["+tmp[0]+"]["+memphisValue+"] - FROM ditech is ["+updFromDitech+"]["+valFromDitech+"]");
    		if(memphisValue != valFromDitech && isDitechLatestUpdate(tmp[0],updFromDitech)) {
    			SamMain.logger.info("Returning Value from Ditech ["+valFromDitech+"]");
    			return valFromDitech;
    		}
    		else {
    			SamMain.logger.info("Returning Value from Memphis ["+memphisValue+"] ditech is [" + updFromDitech+"]");
    			return memphisValue;
    		}
    	}
    	else
    		return valFromDitech;
    }
    
    
    /**
     * True only when the second timestamp is strictly after the first. Equal times or a parse
     * failure give false, so the caller keeps the local value. parse reads from the start of the
     * text and ignores anything trailing, such as fractional seconds.
     */
    private boolean isDitechLatestUpdate(String dtFromMemphis, String dtFromDitech) {
    	 SimpleDateFormat memphisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	 try {
			if(memphisFormat.parse(dtFromDitech).after(memphisFormat.parse(dtFromMemphis)))
				return true;
			else
				return false;
		} catch (ParseException e) {
			SamMain.logger.warning("Impossible to parse Memphis timestamp "+ dtFromMemphis + " with Ditech timestamp " + dtFromDitech);
			return false;
		}
    }
    
    /**
     * Filters on this.ditechCard.COD_TES, so the result is only meaningful while that field holds
     * the card being mapped; returns the raw "timestamp,value" text or null.
     */
    private String getLastUpdateAndValueFromMemphis(int actionId, String szVariable) {
    	String sql = "SELECT CONCAT(dt_updated, ',', n0_value) FROM services.loyalty_promovars WHERE sz_code = '" +sqlText(ditechCard.COD_TES) +"'" +
    				" AND n0_action_id = "+actionId+" AND sz_variable = '" +sqlText(szVariable)+"'";
    	SamMain.logger.finest("Performing SQL: " + sql);
    	String sqlResult = SendYB.execute(1009,sql,ws);
    	if(BaseElvis.isQueryResultOk(sqlResult)) {
    		SamMain.logger.info("Last update for promovar  "+ szVariable+" actionId "+actionId +" card "+ditechCard.COD_TES+" is " +sqlResult);
    		return sqlResult;
    	}
    	else {
    		SamMain.logger.warning("For action id "+ actionId + " promovar "+ szVariable + " Error is: " + sqlResult);
    		return null;
    	}
    		
    }
    
    /**
     * Replaces cu.promovars with the local rows for the card code, or null when the query fails or
     * returns nothing parseable.
     */
    private void ditechOfflineUsePromovars(Customer cu, String codTessera) {
    	String sql = "SELECT lp.n0_campaign_id, lp.n0_initiative_id, lp.n0_action_id, lp.sz_code, lp.sz_variable, lp.n0_value"+
   				 " FROM services.loyalty_promovars AS lp WHERE sz_code = '"+codTessera.replace("'", "''") +"'" ;
   		MainElvis.logger.warning("==========================================================================");
   		MainElvis.logger.warning("  WARNING Using Promovars from Memphis and not from Ditech because offline");
   		MainElvis.logger.warning("==========================================================================");
   		String sqlResult = SendYB.execute(1008,sql,ws);
        BaseElvis.logger.info("sqlResult : " + sqlResult);
        if(BaseElvis.isQueryResultOk(sqlResult)) {
	        try {
	        	cu.promovars = BaseElvis.gson.fromJson(sqlResult, LoyaltyPromoVars[].class);
	        } catch (Exception e) {
	        	BaseElvis.logger.info("There are no promovars connected to card " + codTessera);
	        	cu.promovars = null;
	        }
        } 
        else
        	cu.promovars = null;
    }
    
    /**
     * Doubles single quotes for SQL string literals, e.g. O'Neil becomes O''Neil; String.valueOf
     * turns null into the text "null".
     */
    private static String sqlText(String value)
    {
    	return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * Matches a campaign for the session's company and logo that belongs to this store or to no
     * store. Any result that is not a plain integer, including error text, gives 0.
     */
    private int getCampaignFromSzHostId(String COD_INI)
    {
    	String sql = "SELECT n0_id FROM promodef.campaign WHERE sz_host_id ='"+sqlText(COD_INI)+"'"+
    					" AND n0_company_id = "+this.ws.Company_id + " AND n0_logo_id = "+this.ws.Logo_id +
    					" AND (n0_store_id = "+this.ws.Store_id+" OR n0_store_id IS NULL)";
    	BaseElvis.logger.info("Campaign Query: " +sql);
    	String sqlResult = SendYB.execute(1002,sql,ws);
    	try {
    		return Integer.parseInt(sqlResult);
    	} catch (NumberFormatException e) {
    		BaseElvis.logger.warning("Campaign NOT FOUND for ["+COD_INI+"]");
			return 0;
		}
    }

    /**
     * Returns SendYB's result as is, without an isQueryResultOk check.
     */
    private String getCampaignDescrFromSzHostId(String COD_INI)
    {
    	String sql = "SELECT sz_description FROM promodef.campaign WHERE sz_host_id ='"+sqlText(COD_INI)+"'"+
    					" AND n0_company_id = "+this.ws.Company_id + " AND n0_logo_id = "+this.ws.Logo_id +
    					" AND (n0_store_id = "+this.ws.Store_id+" OR n0_store_id IS NULL)";
    	BaseElvis.logger.info("Campaign Query: " +sql);
    	String sqlResult = SendYB.execute(1002,sql,ws);
		return sqlResult;
    }

    /**
     * Same scoping as the campaign lookup; a non-integer result gives 0.
     */
    private int getCollectionFromSzHostId(String COD_INI)
    {
    	String sql = "select n0_id from promodef.collections Where sz_host_id ='"+sqlText(COD_INI)+"'"+
				" AND n0_company_id = "+this.ws.Company_id + " AND n0_logo_id = "+this.ws.Logo_id +
				" AND (n0_store_id = "+this.ws.Store_id+" OR n0_store_id IS NULL)";
    	BaseElvis.logger.info("Collection Query: " +sql);
    	String sqlResult = SendYB.execute(1002,sql,ws);
    	try {
    		return Integer.parseInt(sqlResult);
    	} catch (NumberFormatException e) {
    		BaseElvis.logger.warning("Collection NOT FOUND for ["+COD_INI+"]");
			return 0;
		}
    }

    private String getCollectionDescrFromSzHostId(String COD_INI)
    {
    	String sql = "select sz_description from promodef.collections Where sz_host_id ='"+sqlText(COD_INI)+"'"+
				" AND n0_company_id = "+this.ws.Company_id + " AND n0_logo_id = "+this.ws.Logo_id +
				" AND (n0_store_id = "+this.ws.Store_id+" OR n0_store_id IS NULL)";
    	BaseElvis.logger.info("Collection Query: " +sql);
    	String sqlResult = SendYB.execute(1002,sql,ws);
    	return sqlResult;
    }

    /**
     * True only for an accepted result equal to "t" (case-insensitive), the text form of a true
     * boolean column.
     */
    private boolean isPaymentCollectionFromSzHostId(String COD_INI)
    {
    	String sql = "select bl_use_for_payments from promodef.collections Where sz_host_id ='"+sqlText(COD_INI)+"'"+
				" AND n0_company_id = "+this.ws.Company_id + " AND n0_logo_id = "+this.ws.Logo_id +
				" AND (n0_store_id = "+this.ws.Store_id+" OR n0_store_id IS NULL)";
    	BaseElvis.logger.info("Collection Query: " +sql);
    	String sqlResult = SendYB.execute(1002,sql,ws);
    	if(BaseElvis.isQueryResultOk(sqlResult)) {
    		return "t".equalsIgnoreCase(sqlResult)?true:false;
    	}
    	else
    		return false;
    }

    /**
     * With checkForPointAction the initiative must also have an undeleted action with reward id
     * 311 for this store; counters pass true and promovars pass false. A non-integer result gives
     * 0.
     */
    private int getInitiativeFromSzHostId(String COD_INI, boolean checkForPointAction)
    {
    	String sql = "SELECT n0_id FROM promodef.initiative pi WHERE sz_host_id = '"+sqlText(COD_INI)+"'"+
    				 " AND n0_company_id = "+this.ws.Company_id + " AND n0_logo_id = "+this.ws.Logo_id+
    				 " AND (n0_store_id = "+this.ws.Store_id+" OR n0_store_id IS NULL)";
    	String szcheckPointsAction =" AND EXISTS(SELECT 1 FROM promodef.action WHERE n0_reward_id = 311 AND n0_initiative_id = pi.n0_id AND n0_store_id = "+this.ws.Store_id+
    								" AND dt_deleted_when IS NULL)";
    	if(checkForPointAction)
    		sql += szcheckPointsAction;
    	BaseElvis.logger.info("Initiative Query: " +sql);
    	String sqlResult = SendYB.execute(1002,sql,ws);
    	try {
    		return Integer.parseInt(sqlResult);
    	} catch (NumberFormatException e) {
    		BaseElvis.logger.warning("Initiative NOT FOUND for ["+COD_INI+"]");
			return 0;
		}
    }
    
    /**
     * Matches the first undeleted store action whose host id starts with "COD_INI-COD_ELE",
     * case-insensitively. Unlike the other lookups it returns -1 when nothing is found, and
     * callers test for -1.
     */
    private int getActionFromSzHostId(String COD_INI,String ALG,String COD_ELE, int storeId)
    {
    	String sql = "SELECT n0_id FROM promodef.action WHERE sz_host_id ILIKE '"+sqlText(COD_INI)+"-"+sqlText(COD_ELE)+"%' "+
    				 " AND n0_store_id = "+storeId+
    				 " AND dt_deleted_when IS NULL LIMIT 1";
    	String sqlResult = SendYB.execute(1002,sql,ws);

    	try {
    		return Integer.parseInt(sqlResult);
    	} catch (NumberFormatException e) {
    		BaseElvis.logger.warning("Action NOT FOUND for ["+COD_INI+"]");
			return -1;
		}
    	
    }
    
    /**
     * Keeps the first two hyphen-separated parts of the description, e.g. "A-B-C" gives "A-B"; the
     * description must contain at least one hyphen.
     */
    private String getActionDescr(int actionId)
    {
    	String sql = "select sz_description from promodef.action Where n0_id =" +actionId;
    	String sqlResult = SendYB.execute(1002,sql,ws);
    	String tmp[] = sqlResult.split("-");
    	String pvarDescr = tmp[0]+"-"+tmp[1];
    	return pvarDescr;
    }

    private int getActionRewardValue(int n0_id)
    {
    	String sql = "select n0_reward_value from promodef.action Where n0_id ='"+n0_id;
    	String sqlResult = SendYB.execute(1002,sql,ws);
    	try {
    		return Integer.parseInt(sqlResult);
    	} catch (NumberFormatException e) {
    		BaseElvis.logger.warning("Action Reward Value NOT FOUND for id ["+n0_id+"]");
			return 0;
		}
    }
    
    /**
     * Looks only at company- and logo-level clusters (no store). A failed query creates the entry
     * remotely and looks it up again, while an accepted but non-numeric result gives -1.
     */
    private int getClusterId(String sz_host_rs, String sz_host_code, String descr)
    {
    	//Check if record is present with same RS and CODE keys
    	String sql = "select n0_id from services.cluster Where sz_host_rs ='"+sqlText(sz_host_rs)+"' AND sz_host_code = '"+sqlText(sz_host_code)+"'"+
    				 " AND n0_company_id = "+this.ws.Company_id + " AND n0_logo_id = "+this.ws.Logo_id+" AND n0_store_id IS NULL";
    	
    	String sqlResult = SendYB.execute(1009,sql,ws);
    	if(BaseElvis.isQueryResultOk(sqlResult)) {
    	try {
    		return Integer.parseInt(sqlResult);
    	} catch (NumberFormatException e) {
    		BaseElvis.logger.warning("CLUSTER id  NOT FOUND for RS ["+sz_host_rs+"] AND ["+sz_host_code+"]");
			return -1;
		}
    	}
    	else {
    		//Entry not found on local dB! Try to create one entry remotely
    		return createNewClusterEntryRemote(sz_host_rs, sz_host_code,descr);
    	}
    	
    }
    
    /**
     * The VALUES list is positional, so it must match the column order of services.cluster. On
     * success the id is read back through getClusterId.
     */
    private int createNewClusterEntryRemote(String sz_host_rs, String sz_host_code, String descr)
    {
    	String sql = "INSERT INTO services.cluster VALUES (default, "+ this.ws.Company_id +", "+this.ws.Logo_id+", null, '"+sqlText(descr)+"'," +
    				 " true, null, now(), null, now(), 'Elvispos', null, null, null, '"+sqlText(sz_host_rs)+"', '"+sqlText(sz_host_code)+"')";
    	BaseElvis.logger.info("Trying to create new Cluster entry for keys sz_host_rs "+ sz_host_rs + " sz_host_code = " + sz_host_code);
    	
    	String sqlResult = SendYB.execute(1000,sql,ws);
    	if(BaseElvis.isQueryResultOk(sqlResult)) {
    		return getClusterId(sz_host_rs,sz_host_code,descr);
    	}
    	else {
    		BaseElvis.logger.severe("Error creating new entry into REMOTE services.cluster for keys sz_host_rs "+ sz_host_rs + " sz_host_code = " + sz_host_code );
    		return -1;
    	}
    	
    }
    
    /**
     * A "#CUSTID#" prefix switches to a search by customer id: "#CUSTID#123" sets sz_customer_id
     * to 123 and the card parameters to "". A non-numeric id after the prefix throws
     * NumberFormatException. Every customer returned is checked for card status, added to the
     * transaction and shown in the GUI.
     */
    void elvisCustomerLookup(String szmyCustId, final Sam_2 ws) throws RemoteException {
        szmyCustId = szmyCustId.trim();
        SamMain.logger.info("CUSTOMER LOOKUP by nick for ID: " + szmyCustId );
        this.dbn.szNickName = this.custStmtNick;
        
        if (szmyCustId.startsWith("#CUSTID#")) {
            SamMain.logger.info("RICERCA CUSTOMER PER ID E NON PER CARTA!");
            szmyCustId = szmyCustId.substring(8, szmyCustId.length());
            this.dbn.paramValuesMap.put("sz_customer_id", Integer.parseInt(szmyCustId));
            szmyCustId = "";
        }
        else {
            this.dbn.paramValuesMap.put("sz_customer_id", Integer.valueOf(0));
        }
        this.dbn.paramValuesMap.put("sz_id", szmyCustId);
        this.dbn.paramValuesMap.put("sz_id_1", szmyCustId);
        this.dbn.paramValuesMap.put("sz_id_2", szmyCustId);
        this.dbn.paramValuesMap.put("sz_id_3", szmyCustId);
        this.dbn.paramValuesMap.put("company_id", ws.Company_id);
        String q_result;
        // Device type 25 runs query 10001 and every other device runs 10002.
        if (ws.getDeviceType() == 25) {
            q_result = SendYB.execute(10001, this.dbn, ws);
        }
        else {
            q_result = SendYB.execute(10002, this.dbn, ws);
        }
        SamMain.logger.info("RESULT: " + q_result);
        if (q_result == null) {
            ws.errorManager.exec("SAM", "0009",ws);
            return;
        }
        // A "null" or "SQL ERROR" reply still adds a placeholder customer named "Not Found", whose
        // loyalty code is the searched card id (empty for a "#CUSTID#" search), and then reports
        // error 0009.
        if (q_result.equalsIgnoreCase("null") || q_result.equalsIgnoreCase("SQL ERROR")) {
            Customer cc = new Customer();
            cc.deliveryInfo = new DeliveryInfo();
            cc.loyalty = new Loyalty[1];
            cc.loyalty[0] = new Loyalty();
            cc.loyalty[0].sz_code = szmyCustId;
            cc.sz_first_name = "Not Found";
            cc.sz_last_name = "Not Found";
            cc.sz_middle_name = "Not Found";
            cc.contacts = new Contact[1];
            cc.contacts[0] = new Contact();
            cc.contacts[0].n0_contact_type = 4;
            cc.contacts[0].sz_contact = "customer@mail.example";
            cc.clusters = null;
            cc.promovars = null;
            cc.deliveryInfo.sz_address = new String(ws.lh.getMsg(51288, 0));
            cc.deliveryInfo.sz_time = new String(ws.lh.getMsg(51289, 0));
            cc.deliveryInfo.sz_email = new String("customer@mail.example");
            ws.T_Manager.addCustomer(cc);
            ws.errorManager.exec("SAM", "0009",ws);
            return;
        }
        // The reply must match " NO RECORD FOUND" exactly, including the leading space, or "DONE";
        // message 56 is then shown in the customer field.
        if (q_result.equalsIgnoreCase(" NO RECORD FOUND") || q_result.equalsIgnoreCase("DONE")) {
            ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", ws.lh.getMsg(56, 0))), null, null, 0,ws);
            return;
        }
        
        // Replaces the whole session array, so its length follows the query result rather than the
        // previous array.
        ws.custArray = BaseElvis.gson.fromJson(q_result, Customer[].class);
        if (ws.custArray == null) {
            ws.errorManager.exec("SAM", "0009",ws);
            return;
        }
        for (int aa = 0; aa < ws.custArray.length; ++aa) {
            if (ws.custArray[aa] != null) {
                // On device type 25 a customer that is not invoiceable ends the loop, and no later
                // customer is added.
                if ((ws.getDeviceType() == 25) && !ws.dataMaintenance.isInvoiceableCustomer(ws.custArray[aa],ws)) {
                    return;
                }
                if ((ws.custArray[aa]).sz_middle_name != null) {
                    ws.cashMobileNik = (ws.custArray[aa]).sz_middle_name;
                }
                if ((ws.custArray[aa]).promovars != null) {
                    for (int i = 0; i < (ws.custArray[aa]).promovars.length; ++i) {
                        SamMain.logger.info("promo var id IS " + (ws.custArray[aa]).promovars[i].sz_variable);
                    }
                }
                (ws.custArray[aa]).deliveryInfo = new DeliveryInfo();
                // An empty route shows message 51288 as the address; a customer with no delivery
                // address leaves sz_address unset.
                int deliveryId = BaseElvis.getDeliveryId((ws.custArray[aa]).addresses);
                if (deliveryId != -1) {
                    if ((ws.custArray[aa]).addresses[deliveryId].sz_route.length() == 0) {
                        (ws.custArray[aa]).deliveryInfo.sz_address = new String(ws.lh.getMsg(51288, 0));
                    }
                    else {
                        (ws.custArray[aa]).deliveryInfo.sz_address = (ws.custArray[aa]).addresses[deliveryId].sz_route;
                    }
                }
                int contactId = BaseElvis.getEmailId((ws.custArray[aa]).contacts);
                if (contactId != -1) {
                    if ((ws.custArray[aa]).contacts[contactId].sz_contact.length() == 0) {
                        (ws.custArray[aa]).deliveryInfo.sz_email = new String("customer@mail.example");
                    }
                    else {
                        (ws.custArray[aa]).deliveryInfo.sz_email = (ws.custArray[aa]).contacts[contactId].sz_contact;
                    }
                }
                // The status is read from services.loyalty for the first loyalty code. BLOCKED,
                // QUARANTINE and STOLEN-MISSED (case-insensitive) each show their own message and
                // return before the customer is added.
                String cardStatus = (ws.custArray[aa]).loyalty != null ? getCardStatus(ws.custArray[aa]) : "UNKNOWN";
                if ((ws.custArray[aa]).loyalty != null && "BLOCKED".equalsIgnoreCase(cardStatus)) {
                    ws.dialogMsg(ws.lh.getMsg(51300,0), ws.lh.getMsg(51301,0),null);
                    ws.waitSync.execute("GENERIC_INPUT",false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
                    return;
                }
                else if ((ws.custArray[aa]).loyalty != null && "QUARANTINE".equalsIgnoreCase(cardStatus)){
                    ws.dialogMsg(ws.lh.getMsg(51300,0), ws.lh.getMsg(51364,0),null);
                    ws.waitSync.execute("GENERIC_INPUT",false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
                    return;
                }
                else if ((ws.custArray[aa]).loyalty != null && "STOLEN-MISSED".equalsIgnoreCase(cardStatus)) {
                	ws.dialogMsg(ws.lh.getMsg(51300,0), ws.lh.getMsg(51598,0),null);
                    ws.waitSync.execute("GENERIC_INPUT",false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
                    return;
               }
                // A -1 from addCustomer stops processing the remaining customers.
                if (ws.T_Manager.addCustomer(ws.custArray[aa]) == -1) {
                    return;
                }
                String clusters = "";
                if ((ws.custArray[aa]).clusters != null) {
                    clusters = "" + (ws.custArray[aa]).clusters[0].n0_id;
                }
                // Detail, GUI update and counters run after the customer is accepted, and the
                // transaction then stores the same detail text.
                buildCustomerDetail(ws.custArray[aa]);
                sendCustomerDetailToGUI(ws.custArray[aa]);
                if ((ws.custArray[aa]).counters != null) {
                    showCustomerCounters(ws.custArray[aa]);
                }
                ws.T_Manager.setCustomerDetails((ws.custArray[aa]).detail);
                
                // The gift-card step runs only on device type 21 when the demo flag is set and the
                // default balance is positive.
                if (!(ws.device_id.devicetype == 21 && Parms.tesiDemoVersion && Parms.giftDefaultInitBal > 0)) {
                    continue;
                }
                GiftCard gf = new GiftCard();
                // A result of 0 means valid; only a valid card with a negative balance is loaded
                // with the default amount.
                if (gf.isValid(true, szmyCustId, ws) != 0) {
                    continue;
                }
                SamMain.logger.info("#### Gift Card is VALID");
                if (gf.getBalance() >= 0) {
                    continue;
                }
                SamMain.logger.info("#### Gift Card Balance is < 0");
                gf.loadCard(Parms.giftDefaultInitBal, ws);
                SamMain.logger.info("#### OUT OF LOAD CARD");
                // After loading, the card is marked as prepaid, end-of-transaction and header
                // records are logged, and the transaction is reset.
                ws.T_Manager.bl_pre_pay_card = true;
                ws.T_Manager.logEot(1,ws);
                ws.T_Manager.logHeader(0, false, null, false, ws);
                SamMain.logger.info("#### LOG dummy sales to make stager happy");
                ws.T_Manager.resetAll(false, true);
            }
        }
    }
    
    /**
     * Runs without a session object and returns null when the query is not accepted.
     */
    public String getCampaignDescription(int campId)
    {
    	final String  szQuery = "select sz_description from promodef.campaign where n0_id = " + campId;
        String q_result = SendYB.execute(1002,szQuery,null);

        if(BaseElvis.isQueryResultOk(q_result)) {
        	return q_result;
        }
        return null;
    }

    
    /**
     * Reads the status of the first loyalty entry, so loyalty must be non-empty; a rejected query
     * gives "UNKNOWN".
     */
    private String getCardStatus(final Customer custArray) {
    	final String  szQuery = "select sz_status from services.loyalty where sz_code ='"+ sqlText(custArray.loyalty[0].sz_code) +"'";
        String q_result = SendYB.execute(1009,szQuery,null);
        SamMain.logger.info("RESULT : " + q_result);
        
        if(BaseElvis.isQueryResultOk(q_result)) {
        	return q_result;
        }
        
        return "UNKNOWN";
    }
    
    /**
     * True when any loyalty row with this code has status QUARANTINE; the two methods below test
     * BLOCKED and STOLEN-MISSED the same way.
     */
    public boolean isQuarantine(final Customer custArray) {
    	final String  szQuery = "select sz_status from services.loyalty where sz_code ='"+ sqlText(custArray.loyalty[0].sz_code) +"' AND sz_status = 'QUARANTINE'";
        SamMain.logger.info("QUERY : " + szQuery );
        String q_result = SendYB.execute(1009,szQuery,null);
        SamMain.logger.info("RESULT : " + q_result);
        
        if(BaseElvis.isQueryResultOk(q_result)) {
        	return true;
        }
        
        return false;
    }
    
    public boolean isBlocked(final Customer custArray) {
    	final String  szQuery = "select sz_status from services.loyalty where sz_code ='"+ sqlText(custArray.loyalty[0].sz_code) +"' AND sz_status = 'BLOCKED'";
        SamMain.logger.info("QUERY : " + szQuery );
        String q_result = SendYB.execute(1009,szQuery,null);
        SamMain.logger.info("RESULT : " + q_result);
        
        if(BaseElvis.isQueryResultOk(q_result)) {
        	return true;
        }
        
        return false;
    }
    
    public boolean isStolenMissed(final Customer custArray) {
    	final String  szQuery = "select sz_status from services.loyalty where sz_code ='"+ sqlText(custArray.loyalty[0].sz_code) +"' AND sz_status = 'STOLEN-MISSED'";
        SamMain.logger.info("QUERY : " + szQuery );
        String q_result = SendYB.execute(1009,szQuery,null);
        SamMain.logger.info("RESULT : " + q_result);
        
        if(BaseElvis.isQueryResultOk(q_result)) {
        	return true;
        }
        
        return false;
    }
    
    /**
     * Stores the counters for getCustomerCounters and sends per-collection lines, then totals for
     * visits, balance, available credit and credit limit. Available points are points − spent −
     * booked, e.g. 120 − 30 − 10 gives 80. Available credit sums limit − used, e.g. 500 − 200
     * gives 300. Counters without collectiondescr contribute to the totals but send no lines.
     */
    private void showCustomerCounters(final Customer cu) {
        int n0_balance = 0;
        int n0_creditbalance = 0;
        int n0_creditlimit = 0;
        int n0_visits = 0;
        SamMain.logger.info("Send counters to GUi");
        this.setCustomerCounters(cu.counters);
        
        String type = "points";
        String titolo = "";
        if("DITECH".equalsIgnoreCase(this.fidelityMode)) {
        	titolo = ws.lh.getMsg(51485,0)+ " ";
        }
        else {
        	titolo = ws.lh.getMsg(51309,0)+ " ";
        }
        // cu.counters must be non-null; every caller checks this first.
        for (int e = 0;e < cu.counters.length; e++) {
        	n0_balance       += cu.counters[e].n0_balance; 
        	n0_creditbalance += cu.counters[e].n0_credit_limit-cu.counters[e].n0_credit_balance;
        	n0_creditlimit   += cu.counters[e].n0_credit_limit;
        	n0_visits        += cu.counters[e].n0_visits;
        	String availablePoints = ws.lh.getMsg(51390,0) +" "+(cu.counters[e].n0_points - cu.counters[e].n0_points_spent - cu.counters[e].n0_points_booked);
        	String spentpoint = ws.lh.getMsg(51303,0) + " " +cu.counters[e].n0_points_spent;
        	String bookedpoint = ws.lh.getMsg(51304,0) +" "+cu.counters[e].n0_points_booked;
        	// Type keys are suffixed with collectionid so the GUI keeps one slot per collection.
        	type = "points_title_"+cu.counters[e].collectionid;
        	if(cu.counters[e].collectiondescr == null) {
        		SamMain.logger.info("collectiondescr IS NULL");
        	}
        	else {
        		if(cu.counters[e].useforpayments) {
        			SamMain.logger.info("Punti convertibili in pagamento: "+availablePoints);
        		}
	        	ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Title", titolo+cu.counters[e].collectiondescr), new ParmVal("Type", type)), null, null, 0, ws);
	        	type = "points_"+cu.counters[e].collectionid;
	        	ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", availablePoints), new ParmVal("Type", type)), null, null, 0, ws);
	        	type = "points_spent_"+cu.counters[e].collectionid;
	        	ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", spentpoint), new ParmVal("Type", type)), null, null, 0, ws);
	        	// DITECH mode omits the booked-points line because mapped DITECH counters always
	        	// have zero booked points.
	        	if(!"DITECH".equalsIgnoreCase(this.fidelityMode)) {
	        		type = "points_booked_"+cu.counters[e].collectionid;
	        		ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", bookedpoint), new ParmVal("Type", type)), null, null, 0, ws);
	        	}
        	} 
        }//for

        String visits = ws.lh.getMsg(51305,0) + n0_visits;
        // Totals are formatted by formatCurrency and shown with a euro sign.
        String balance = ws.lh.getMsg(51306,0) + ws.formatCurrency.getFormatted(n0_balance)+"\u20ac";
        String creditbalance = ws.lh.getMsg(51307,0) + ws.formatCurrency.getFormatted(n0_creditbalance) + "\u20ac";
        String creditlimit = ws.lh.getMsg(51308,0) + ws.formatCurrency.getFormatted(n0_creditlimit)+"\u20ac";

        type="visit";
        ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", visits), new ParmVal("Type", type)), null, null, 0, ws);
        type = "balance";
        ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", balance), new ParmVal("Type", type)), null, null, 0, ws);
        type = "credit_balance";
        ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", creditbalance), new ParmVal("Type", type)), null, null, 0, ws);
        type = "credit_limit";
        ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", creditlimit), new ParmVal("Type", type)), null, null, 0, ws);
    }

    /**
     * With loyalty, the text is the first loyalty code followed by the first and last name, or the
     * company name when there is no first name. For example, the offline default for code 123
     * gives "123 CARTA OFFLINE ". "[true]" or "[false]" is appended when counters exist, and the
     * VAT-exemption description whenever a rate is set. A non-null loyalty array must hold at
     * least one entry.
     */
    public void buildCustomerDetail(Customer cu) {
        if(cu.loyalty != null) {
        	if(cu.sz_first_name != null) {
        		cu.detail = new StringBuilder(String.valueOf(cu.loyalty[0].sz_code))
        								.append(" ")
        								.append(cu.sz_first_name)
        								.append(" ")
        								.append(cu.sz_last_name)
        								.append(" ").toString();
        	}
        	else {
        		cu.detail = new StringBuilder(String.valueOf(cu.loyalty[0].sz_code))
								.append(" ")
								.append(cu.sz_company_name)
								.append(" ").toString();
        	}
        	
        	if(cu.counters != null) {
        		cu.detail += "[" + cu.bl_active + "]";
        	}
        }
        else {
        	if(cu.sz_first_name != null) {
        		cu.detail = new StringBuilder(cu.sz_first_name)
								.append(" ")
								.append(cu.sz_last_name)
								.append(" ").toString();
        	}
        	else {
        		cu.detail = new StringBuilder(String.valueOf(cu.sz_company_name))
								.append(" ").toString();
        	}
        }
        
        if(ws.vex.getVatExemptRate() != -1) {
        	cu.detail += " - "+ws.vex.getVatExemptDescription();
        }
    }
    
    /**
     * Sends cu.detail as it stands, so buildCustomerDetail must run first.
     */
    public void sendCustomerDetailToGUI(Customer cu) {
    	ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", cu.detail)), null, null, 0, ws);
    }
    
    /**
     * Runs the configured nick with query 10001 for every device. A null result reports error
     * 0009.
     */
    void mainCustomerLookup(String szmyCustId) throws RemoteException {
        // Unlike elvisCustomerLookup, there is no "#CUSTID#" handling, card-status check or
        // counter display, the detail text is built inline, and ws.custArray is left unchanged.
        Customer[] customerArray = null;
        SamMain.logger.info("NEW CUSTOMER LOOKUP UNDER CONSTRUCTION, invoke remote " + this.custStmtNick + " ID: " + szmyCustId );
        this.dbn.szNickName = this.custStmtNick;
        
        this.dbn.paramValuesMap.put("sz_id", szmyCustId);
        this.dbn.paramValuesMap.put("sz_id_1", szmyCustId);
        this.dbn.paramValuesMap.put("sz_id_2", szmyCustId);
        this.dbn.paramValuesMap.put("sz_id_3", szmyCustId);
        this.dbn.paramValuesMap.put("sz_customer_id", 0);
        this.dbn.paramValuesMap.put("company_id", this.ws.Company_id);
        String q_result = SendYB.execute(10001, this.dbn,ws);
        SamMain.logger.info("RESULT: " + q_result);
        if (q_result == null) {
            ws.errorManager.exec("SAM", "0009",ws);
            return;
        }
        if (!q_result.equalsIgnoreCase(" NO RECORD FOUND")) {
            customerArray = BaseElvis.gson.fromJson(q_result, Customer[].class);
            // A reply that parses to nothing shows message 51706 with the id and 51707.
            if (customerArray == null) {
            	ws.dialogMsg(ws.lh.getMsg(51300,0),ws.lh.getMsg(51706,0)+" "+szmyCustId+" "+ws.lh.getMsg(51707,0),null);
            	ws.waitSync.execute("GENERIC_INPUT", false);
            	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,null, 0, ws);
                return;
            }
            for (int aa = 0; aa < customerArray.length; ++aa) {
                if (customerArray[aa] != null) {
                    ws.cashMobileNik = customerArray[aa].sz_middle_name;
                    if (customerArray[aa].promovars != null) {
                        for (int i = 0; i < customerArray[aa].promovars.length; ++i) {
                            SamMain.logger.info("promo var id IS " + customerArray[aa].promovars[i].sz_code);
                        }
                    }
                    customerArray[aa].deliveryInfo = new DeliveryInfo();
                    int deliveryId = BaseElvis.getDeliveryId(customerArray[aa].addresses);
                    if (deliveryId != -1) {
                        if (customerArray[aa].addresses[deliveryId].sz_route.length() == 0) {
                            customerArray[aa].deliveryInfo.sz_address = new String(ws.lh.getMsg(51288, 0));
                        }
                        else {
                            customerArray[aa].deliveryInfo.sz_address = customerArray[aa].addresses[deliveryId].sz_route;
                        }
                    }
                    int contactId = BaseElvis.getEmailId(customerArray[aa].contacts);
                    if (contactId != -1) {
                        if (customerArray[aa].contacts[contactId].sz_contact.length() == 0) {
                            customerArray[aa].deliveryInfo.sz_email = new String("customer@mail.example");
                        }
                        else {
                            customerArray[aa].deliveryInfo.sz_email = customerArray[aa].contacts[contactId].sz_contact;
                        }
                    }
                    if (ws.T_Manager.addCustomer(customerArray[aa]) == -1) {
                        return;
                    }
                    String clusters = "";
                    if (customerArray[aa].clusters != null) {
                        clusters = "" + customerArray[aa].clusters[0].n0_id;
                    }
                    // Assumes every returned customer has at least one loyalty entry.
                    String custDetail = customerArray[aa].loyalty[0].sz_code + " " + customerArray[aa].sz_first_name + " " + customerArray[aa].sz_last_name + " ";

                    // The bracket shows the active flag when the device shows point totals, and
                    // otherwise the first cluster id, or an empty bracket when there are no
                    // clusters.
                    if (ws.deviceOptions.bl_show_pts_total) {
                        custDetail = custDetail+ "[" + customerArray[aa].bl_active + "]";
                    }
                    else {
                        custDetail = custDetail+ "[" + clusters + "]";
                    }
                    
                    if(ws.vex.getVatExemptRate() != -1) {
                    	custDetail += " - "+ws.vex.getVatExemptDescription();
                    }
                    
                    ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", custDetail)), null, null, 0,ws);
                    ws.T_Manager.setCustomerDetails(custDetail);
                }
            }
        }else {
            ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", ws.lh.getMsg(56, 0))), null, null, 0,ws);
        }
    }
    
    /**
     * Without a prompt the answer defaults to "YES". On "YES" (case-insensitive) the transaction's
     * customers are cleared, the void is sent to the pim, the GUI customer and info areas are
     * cleaned, queued DITECH messages are dropped, and the printer-status line is sent again.
     */
    public void clearCustomer(final Customer cu, final boolean promptUser) {
        String answer = "YES";
        if (promptUser) {
            final JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms
            											(new ParmVal("Title", ws.lh.getMsg(51486,0)), 
            											 new ParmVal("Question", ws.lh.getMsg(51487,0)), 
            											 new ParmVal("YesLabel", ws.lh.getMsg(299,0)), 
            											 new ParmVal("NoLabel", ws.lh.getMsg(298,0)));
            ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm, null, null, 0, ws);
            answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
            SamMain.logger.info("Answer is: " + answer);
            ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);
        }
        if ("YES".equalsIgnoreCase(answer)) {
            ws.T_Manager.customerArray.clear();
            ws.pim.hp.sendVoidCustomerToPim(cu);
            SamMain.logger.info("Sending messages to GUI to clean customer area: [CLEAN_CUSTOMER] [CLEAN_XACT_INFO]");
            ws.jsonFactory.sendJson("GUI", "CLEAN_CUSTOMER", null, null, null, 0, ws);
            ws.jsonFactory.sendJson("GUI", "CLEAN_XACT_INFO", null, null, null, 0, ws);
            this.ditechUtility = new DiTechUtility();
            // A printer error shows "[1]" followed by message 51699; otherwise message 51698 is
            // shown.
            ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", PrinterEvent.prnErr ? ("[1]"+ws.lh.getMsg(51699,0)) :ws.lh.getMsg(51698,0)), new ParmVal("Type", "_prtStatus")), null, null, 0, ws);
        }
        else {
            SamMain.logger.info("Customer non voided!");
        }
    }
    
    /**
     * "#CUSTID#42" searches customer id 42; any other id searches loyalty codes containing it
     * (ILIKE "%id%"). Only the first match is returned, with addresses of type 1 and loyalty rows;
     * contacts, counters, promovars and clusters are null.
     */
    public void getCustomerForCreditNote(String cust_id) {
        String custNumberId = "";
        String szQuery = "";
        if (cust_id == null) {
            return;
        }
        if (cust_id.startsWith("#CUSTID#")) {
            custNumberId = cust_id.replace("#CUSTID#", "");
        }
        szQuery = "SELECT *, "+
        		" (SELECT NULL) "+
        		"  as contacts, "+
        		" (select array_to_json(array_agg( row_to_json(t))) FROM ( "+
        		"   SELECT * FROM customers.addresses WHERE n0_customer_id =  cu.n0_id AND n0_address_type = 1 "+
        		"  ) t) as addresses, "+
        		" (SELECT NULL) "+
        		"  as counters, "+
        		" (SELECT NULL) "+
        		" as promovars, "+
        		" (SELECT NULL) "+
        		" as clusters, "+
        		" (select array_to_json(array_agg(row_to_json(t))) FROM ( "+
        		"  SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id"+
        		" ) t) "+
        		" as loyalty "+
        		" FROM customers.main_customer as cu WHERE "+
        		" cu.n0_company_id = "+ws.Company_id+" AND"+
        		" cu.n0_id = '"+ custNumberId.replace("'", "''") +"'"+
        		" LIMIT 1";
        	
        // An empty id, from a plain card code or a bare "#CUSTID#", replaces the id query with the
        // code search on the full input.
        if(custNumberId.equalsIgnoreCase("")) {
		szQuery = "SELECT *, "+
		" (SELECT NULL) "+
		"  as contacts, "+
		" (select array_to_json(array_agg( row_to_json(t))) FROM ( "+
		"   SELECT * FROM customers.addresses WHERE n0_customer_id =  cu.n0_id AND n0_address_type = 1 "+
			"  ) t) as addresses, "+
			" (SELECT NULL) "+
			"  as counters, "+
			" (SELECT NULL) "+
			" as promovars, "+
			" (SELECT NULL) "+
			" as clusters, "+
			" (select array_to_json(array_agg(row_to_json(t))) FROM ( "+
			"  SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id"+
			" ) t) "+
			" as loyalty "+
			" FROM customers.main_customer as cu WHERE "+
			" cu.n0_company_id = "+ws.Company_id+" AND"+
			" cu.n0_id IN (SELECT n0_customer_id from services.loyalty WHERE sz_code ILIKE '%"+cust_id.replace("'", "''")+"%' )"+
			" LIMIT 1";
        }
        String q_result = null;
        MainElvis.logger.info("EXECUTING: " + szQuery);
        q_result = SendYB.execute(1003, szQuery,ws);
        // A rejected query is only logged and ws.custArray keeps its previous content.
        if (!BaseElvis.isQueryResultOk(q_result)) {
            MainElvis.logger.warning("No customer defined or SQL Error occurred!");
        }
        else {
            MainElvis.logger.info("Result is: " + q_result);
            ws.custArray[0] = new Customer();
            // The parsed array replaces ws.custArray entirely; a null parse reports error 0009.
            ws.custArray = BaseElvis.gson.fromJson(q_result, Customer[].class);
            if (ws.custArray == null) {
                ws.errorManager.exec("SAM", "0009",ws);
            }
        }
    }
    
}
