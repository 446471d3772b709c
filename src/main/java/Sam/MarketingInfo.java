/*
 * Runs the marketing-info actions configured for promotions. checkMarketingInfo looks up which
 * promotions map to which marketing-info entries, and performMarketingAction reads each entry's
 * header to pick a handler. Cashier messages open a GUI input prompt on the shared Sam_2 session
 * and block on its synchronous wait until the input has a valid length, then log it as an alert.
 * Receipt messages print text lines onto the given Receipt, and a line may be filled in by a
 * macro. Macros dispatch to point, card and name helpers that read the first customer in the
 * session and the transaction manager.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.JsonSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jwebsocket.ParmVal;

import peldeTra.ElvisMacros;
import peldeTra.MarketingInfoCashier;
import peldeTra.MarketingInfoHeader;
import peldeTra.MarketingInfoReceipt;

public class MarketingInfo implements MsgConstants {

	/**
	 * Session that supplies database access, GUI messaging, the customer array and the transaction
	 * manager to every method here.
	 */
	private Sam_2 ws 					= null;



	MarketingInfo(Sam_2 ws)
	{
		this.ws = ws;
	}



	/**
	 * Each promotion whose action returns 0 is marked processed. A failed header lookup returns -1
	 * and leaves that promotion unmarked.
	 */
	public void checkMarketingInfo( String target, String mktInfoType, Receipt receipt )
	{

		HashMap<Integer, Integer> mktInfoAction = new HashMap<Integer, Integer>();
		/*
		 * target is PROMOTION_ID or COLLECTION_ID or INITIATIVE_ID
		 * mktInfoAction is -> PromoId, mktInfoId
		 */
		try {
			mktInfoAction = ws.pim.hp.getArrayMarketingInfoPromo( target );
		}
		//catch empty results or query fails also
		catch( Exception e){
			BaseElvis.logger.warning("No marketing info defined : "+e.getMessage() );
			BaseElvis.logger.logException( e );
			return;
		}

		Set<Integer> s = mktInfoAction.keySet();
		Iterator<Integer> it = s.iterator();
		while( it.hasNext() )
		{
			int rc					= 0;
			// Keys are promotion ids and values are marketing-info ids. Each pair is handled on
			// its own, in the map's iteration order.
			int promoId 			= it.next().intValue();
			int mktInfoId			= mktInfoAction.get( promoId ).intValue();

			rc = performMarketingAction(mktInfoId, promoId, mktInfoType, receipt);
			if( rc == 0 )
				ws.pim.hp.setMktInfoAsProcessed( promoId );
		}
	}// End of checkMarketingInfo function






	/**
	 * Returns -1 when the header query fails, cannot be parsed or yields null. Otherwise it
	 * returns 0, even when the header type matches neither handled type. Only the first header row
	 * is used.
	 */
	private int performMarketingAction( int mktInfoId, int promoId, String mktInfoType, Receipt receipt )
	{
		MarketingInfoHeader[] mInfo		= null;
		/*
		 * Prendo i dati dall'header per recuperare ID da cercare
		 */
		String szQuery = MarketingInfoHeader.query_mkt_info_hdr;
		// Each placeholder is replaced once, and the store group id is always filled with 0.
		szQuery = szQuery.replaceFirst(":<mktAction>", mktInfoId + "");
		szQuery = szQuery.replaceFirst(":<company_id>", ws.Company_id + "");
		szQuery = szQuery.replaceFirst(":<logo_id>", ws.Logo_id + "");
		szQuery = szQuery.replaceFirst(":<store_id>", ws.Store_id + "");
		szQuery = szQuery.replaceFirst(":<store_group_id>", 0 + "");
		szQuery = szQuery.replaceFirst(":<mktInfoType>", mktInfoType );
		BaseElvis.logger.info("Executing:" + szQuery);


		// Query kind 1003 is used for every lookup in this class except the expiry-date query.
		String q_result = SendYB.execute( 1003, szQuery, ws );
		BaseElvis.logger.info("Result get MKTINFO HEADER: " + q_result );
		if ( !BaseElvis.isQueryResultOk( q_result )) {
			BaseElvis.logger.warning("Error occured while getting Marketing Info Header!" );
			return -1;
		}

		try {
			mInfo = BaseElvis.gson.fromJson(q_result, MarketingInfoHeader[].class );
		}
		catch (JsonSyntaxException e)
		{
			BaseElvis.logger.severe("Error converting Marketing Info Header: "+e.getMessage());
			return -1;
		}

		if( mInfo == null )
		{
			return -1;
		}






		//TODO
		//Fare switch tra i diversi tipi di msg
		if( "CASHIER_MSG".equalsIgnoreCase( mInfo[0].sz_mkt_info_type ) )
		{

			int rc = 0;
			// A return of -2 means the entered text had the wrong length, so the prompt is shown
			// again. A return of 0, -1 or 1 ends the loop.
			do
			{
				rc = executeCashierMarketingInfo( mInfo[0].n0_id, mInfo[0].sz_mkt_info_type );
			}
			while ( rc == -2 );
		}
		else if( "RECEIPT_MSG".equalsIgnoreCase( mInfo[0].sz_mkt_info_type ) )
		{
			executeReceiptMarketingInfo( mInfo[0].n0_id, mInfo[0].sz_mkt_info_type, receipt, promoId );
		}

		return 0;
	}//End of performMarketingAction








	/**
	 * Returns the first row of the cashier-message lookup. Returns null if the query fails, the
	 * JSON cannot be parsed, or it parses to null.
	 */
	private MarketingInfoCashier getMinfoCashier( int mInfoCashier )
	{
		MarketingInfoCashier[] mic 	= null;
		String szQuery = MarketingInfoCashier.query_mkt_info_cashier;
		szQuery = szQuery.replaceFirst(":<mInfoCashier>", mInfoCashier + "");
		BaseElvis.logger.info("Executing:" + szQuery);


		String q_result = SendYB.execute( 1003, szQuery, ws );
		BaseElvis.logger.info("Result get MKTINFO CASHIER: " + q_result );
		if ( !BaseElvis.isQueryResultOk( q_result )) {
			BaseElvis.logger.warning("Error occured while getting Marketing Info Cashier!" );
			return null;
		}

		try {
			mic = BaseElvis.gson.fromJson(q_result, MarketingInfoCashier[].class );
		}
		catch (JsonSyntaxException e)
		{
			BaseElvis.logger.severe("Error converting Marketing Info Cashier: "+e.getMessage());
			return null;
		}

		if( mic == null )
		{
			return null;
		}

		return mic[0];

	}// End of getMinfoCashier function








	/**
	 * Returns 0 if the configuration cannot be read, and -1 if the input is the text "-1". Returns
	 * 1 when the input length lies within the configured bounds and the input was logged. Returns
	 * -2 after showing a length error, so the caller prompts again.
	 */
	private int executeCashierMarketingInfo( int mInfoCashier, String mInfoType )
	{

		MarketingInfoCashier mic = getMinfoCashier( mInfoCashier );

		if( mic == null )
		{
			BaseElvis.logger.severe("Error getting Marketing Info Cashier KEY: "+mInfoCashier);
			return 0;
		}

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms( 
				new ParmVal("Title", 		mic.sz_title ),
				new ParmVal("Image", 		"default.png"),
				new ParmVal("Label", 		mic.sz_question ),
				new ParmVal("Type", 		mic.sz_input_type ),
				new ParmVal("Mask", 		"0"),
				new ParmVal("Minlen", 		mic.n0_min_len ),		
				new ParmVal("Maxlen", 		mic.n0_max_len ),		
				new ParmVal("Default", 		"")								

				);				

		// The input dialog is opened and the call blocks until a GENERIC_INPUT arrives. The dialog
		// is then closed before the text is checked.
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0,ws);

		String txtInput = ws.waitSync.execute("GENERIC_INPUT", true);

		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0,ws);


		if(( txtInput.equalsIgnoreCase("-1") == true))
		{
			return -1;
		}


		// Bounds are inclusive: with min 4 and max 8, inputs of 4 to 8 characters pass.
		if( txtInput.length() <= mic.n0_max_len && txtInput.length() >= mic.n0_min_len )
		{
			// Logs the tagged input against the current transaction number, with alert code 99 and
			// the session's operator id.
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber() , 99, mInfoType, mic.sz_tag_to_log + " :<" + txtInput + ">", ws.operator_id, "SAM", ws );
			return 1;
		}
		else
		{
			String message = "dato Immesso: "+txtInput;
			String message2= "";

			// Equal bounds give a single required length: min and max 5 produce "il dato deve
			// essere lungo 5".
			if( mic.n0_max_len == mic.n0_min_len )
			{
				message2 = "il dato deve essere lungo "+ mic.n0_min_len;
			}else
			{
				message2 = "lunghezza dato compresa tra "+mic.n0_min_len +" e "+ mic.n0_max_len;
			}


			JsonObjectNodeBuilder errorParms = ws.jsonFactory.BuildParms( 
					new ParmVal("Title", 		ws.lh.getMsg( 51504, 0)),
					new ParmVal("Info2", 		message),
					new ParmVal("Info3", 		message2),
					new ParmVal("Button", 		ws.lh.getMsg(30 , 0)),								
					new ParmVal("Callback", 	"INFO_DIALOG_CLOSE")

					);				

			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", errorParms, null, null, 0,ws);

			// Waits for the dialog's acknowledgement; the received text is not used after this
			// point.
			txtInput = ws.waitSync.execute("GENERIC_INPUT", true);

			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);

			return -2;
		}


	}//End of executeCashierMarketingInfo function








	/**
	 * Returns all receipt-line rows for the entry, or null on query or parse failure.
	 */
	private MarketingInfoReceipt[] getMinfoReceipt( int mInfoReceipt )
	{
		MarketingInfoReceipt[] mir 	= null;
		String szQuery = MarketingInfoReceipt.query_mkt_info_receipt;
		szQuery = szQuery.replaceFirst(":<mInfoReceipt>", mInfoReceipt + "");
		BaseElvis.logger.info("Executing:" + szQuery);


		String q_result = SendYB.execute( 1003, szQuery, ws );
		BaseElvis.logger.info("Result get MKTINFO RECEIPT: " + q_result );
		if ( !BaseElvis.isQueryResultOk( q_result )) {
			BaseElvis.logger.warning("Error occured while getting Marketing Info receipt!" );
			return null;
		}

		try {
			mir = BaseElvis.gson.fromJson(q_result, MarketingInfoReceipt[].class );
		}
		catch (JsonSyntaxException e)
		{
			BaseElvis.logger.severe("Error converting Marketing Info receipt: "+e.getMessage());
			return null;
		}

		if( mir == null )
		{
			return null;
		}

		return mir;

	}// End of getMinfoReceipt function









	private void executeReceiptMarketingInfo( int mInfoReceipt, String mInfoType, Receipt receipt, int promoId )
	{
		String receiptLine;

		MarketingInfoReceipt[] mir = getMinfoReceipt( mInfoReceipt );


		if( mir == null )
		{
			BaseElvis.logger.severe("Error getting Marketing Info Receipt KEY: "+mInfoReceipt);
			return;
		}


		// A row of any type other than macro or txt prints nothing, and so does a macro row whose
		// macro_id is 0.
		for ( int i = 0; i<mir.length;i++){
			
			if("macro".equalsIgnoreCase(mir[i].js_msg.type) && mir[i].js_msg.macro_id != 0)
			{
				// getMacroFromId returns null when nothing is found; the line then prints with an
				// empty value.
				ElvisMacros em = getMacroFromId(mir[i].js_msg.macro_id);
				
				String result = (em != null) ? execMacroCmd(em, promoId) : "";

				BaseElvis.logger.info("MKTINFO EXECUTE RESULT IS :"+result);
				
				// The row's val is a format pattern and the macro result is its only argument: val
				// "Punti: %s" with result "120" prints "Punti: 120".
				receiptLine = String.format(mir[i].js_msg.val, result);
				
				// Plain printing is used only when the bold and dh flags are both false. Otherwise
				// both flags are passed as 1 or 0.
				if( (mir[i].js_msg.bold==false && mir[i].js_msg.dh == false))
					receipt.printNF( receiptLine, "mktinfo", ws );
				else
				{
					receipt.printNFSpecial( receiptLine, (mir[i].js_msg.bold== true? 1:0), (mir[i].js_msg.dh==true? 1:0),  "mktinfo", ws );
				}
			}
			else if( "txt".equalsIgnoreCase(mir[i].js_msg.type) )
			{
				if( (mir[i].js_msg.bold==false  && mir[i].js_msg.dh == false))
					receipt.printNF( mir[i].js_msg.val, "mktinfo", ws );
				else
				{
					receipt.printNFSpecial( mir[i].js_msg.val, (mir[i].js_msg.bold== true? 1:0), (mir[i].js_msg.dh==true? 1:0),"mktinfo", ws );
				}
			}
		}
		
		if(mir.length>0){
			// The recorded size is the number of rows returned, including rows that printed
			// nothing.
			receipt.setMktInfoLinesSize(mir.length);
		}

	}// End of executeReceiptMarketingInfo function

	
	
	
	/**
	 * Returns the first macro row, or null when parsing fails or the result is null or empty.
	 */
	private ElvisMacros getMacroFromId(int id) {
		
		ElvisMacros[] em = null;
		String szQuery = ElvisMacros.query_macros;
		szQuery = szQuery.replaceFirst(":<macros_id>", id + "");
		BaseElvis.logger.info("Executing:" + szQuery);


		String q_result = SendYB.execute( 1003, szQuery, ws );
		BaseElvis.logger.info("Result get MACROS: " + q_result );

		try {
			em = BaseElvis.gson.fromJson(q_result, ElvisMacros[].class );
		}
		catch (JsonSyntaxException e)
		{
			BaseElvis.logger.severe("Error converting Marketing Info Cashier: "+e.getMessage());
			return null;
		}

		return (em != null && em.length != 0) ? em[0] : null;
		
	}//End of getMacroFromId function
	
	
	
	
	/**
	 * Only macros of type "method" are dispatched, by command name. Any other type or unknown
	 * command yields an empty string. The promotion id is passed on as text to the helpers that
	 * resolve its initiative.
	 */
	public String execMacroCmd(ElvisMacros em, int promoId) {
		
		if( em.sz_macro_type.equalsIgnoreCase("method") )
		{
			switch( em.sz_macro_cmd )
			{
				case "getReceiptPoints":
					return getReceiptPoints();
					
				
				case "getInitialTotPoints":
					return getInitialTotPoints(promoId+"");
				
				case "getTotPoints":
					return getTotPoints(promoId+"");
					
				case "getLoyCardMasked":
					return getLoyCardMasked();
					
				case "getNameDottedLastNameDotted":
					return getNameDottedLastNameDotted();
					
				case "getExpirePointsDate":
					return getExpirePointsDate(promoId+"");
					
				default:
					return "";
			}
		}
		
		return "";
		
	}//End of execMacroCmd function
	
	
	
	
	/**
	 * Available points are the matching counter's points minus spent minus booked, plus the
	 * current transaction's points. For example, 500 points, 100 spent, 50 booked and 30 from the
	 * transaction give 380. Returns an empty string when the first customer slot is null.
	 */
	public String getTotPoints(String promoId) {
		
		Customer cu = ws.custArray[0];
		int points = 0;
		
		int initiativeId = ws.pim.hp.getInitiativeId(promoId);

		if(cu == null)
		{
			return "";
		}
		
		for(int i=0; i<cu.counters.length;i++)
		{
			// If several counters match the initiative, the last one wins; with none, the base
			// stays 0.
			if(cu.counters[i].n0_initiative_id == initiativeId)
				points = cu.counters[i].n0_points - cu.counters[i].n0_points_spent - cu.counters[i].n0_points_booked ;
		}
		
		points = points + ws.T_Manager.getTotalPoints();
		
		return points+"";
		
	}//End of getTotPoints function
	
	
	
	
	/**
	 * Uses the same counter arithmetic as getTotPoints but does not add the current transaction's
	 * points.
	 */
	public String getInitialTotPoints(String promoId) {
		
		Customer cu = ws.custArray[0];
		int points = 0;
		
		int initiativeId = ws.pim.hp.getInitiativeId(promoId);

		if(cu == null)
		{
			return "";
		}
		
		for(int i=0; i<cu.counters.length;i++)
		{
			if(cu.counters[i].n0_initiative_id == initiativeId)
				points = cu.counters[i].n0_points - cu.counters[i].n0_points_spent - cu.counters[i].n0_points_booked ;
		}

		
		return points+"";
		
	}//End of getInitialTotPoints function
    
	
	
	
	public String getReceiptPoints(){
		
		int points = ws.T_Manager.getTotalPoints();
		
		return points+"";
	}//End of getReceiptPoints function
	
	
	
	
	/**
	 * Keeps the first four and last three characters of the first loyalty code and puts one
	 * asterisk in place of each character between them. A 12-character code becomes 4 characters,
	 * 5 asterisks and 3 characters.
	 */
	public String getLoyCardMasked(){
		Customer cu = ws.custArray[0];

		String middleCode  = "";

		if(cu != null)
		{
			String finalCode = cu.loyalty[0].sz_code.substring( cu.loyalty[0].sz_code.length() - 3);
			String initialCode = cu.loyalty[0].sz_code.substring(0, 4);
			
			for(int i=0; i< cu.loyalty[0].sz_code.length()-7 ; i++){
				middleCode= middleCode+"*";
			}
			return initialCode + middleCode+finalCode;
		}else
		{
			return "";
		}


	}//End of getLoyCardMasked function
	
	
	
	
	/**
	 * Builds upper-cased initials joined by a dot: a first name starting with a and a last name
	 * starting with b give "A.B". Returns an empty string when there is no customer.
	 */
	public String getNameDottedLastNameDotted(){
		Customer cu = ws.custArray[0];

		String dotNameAndDotLastName = "";
		if(cu != null)
		{
			dotNameAndDotLastName = cu.sz_first_name.substring(0,1).toUpperCase() +"."+ cu.sz_last_name.substring(0,1).toUpperCase();
		}else
		{
			return dotNameAndDotLastName;
		}
		
		return dotNameAndDotLastName;

	}//End of getNameDottedLastNameDotted function
	
	
	
	
	
	/**
	 * Looks up dt_end of the collection assigned to the promotion's initiative and returns the
	 * first 11 characters of the query result. On failure it shows a not-found dialog and returns
	 * an empty string.
	 */
	public String getExpirePointsDate(String promoId){
	    
		String expireDateSql =  "";
    	int initiativeId = ws.pim.hp.getInitiativeId(promoId);
    	
    	expireDateSql = expireDateSql.concat("SELECT dt_end " );
    	expireDateSql = expireDateSql.concat("FROM promodef.collections " );
    	expireDateSql = expireDateSql.concat("WHERE n0_id = " );
    	expireDateSql = expireDateSql.concat("(SELECT n0_collection_id " );
    	expireDateSql = expireDateSql.concat("FROM promodef.assign_initiative_to_collection " );
    	expireDateSql = expireDateSql.concat("WHERE n0_initiative_id = "+initiativeId+")" );
    	
		BaseElvis.logger.info("Executing:" + expireDateSql);


		// Uses query kind 1002 rather than the 1003 used by the other lookups.
		String q_result = SendYB.execute( 1002, expireDateSql, ws );
		BaseElvis.logger.info("Result get MKTINFO RECEIPT: " + q_result );
		
		if ( BaseElvis.isQueryResultOk( q_result )){
			q_result = q_result.substring(0, 11);
		}else{
			BaseElvis.logger.warning("Collection not defined or Collection Expire date not exist" );
			ws.dialogMsg(ws.lh.getMsg( 51311, 0), ws.lh.getMsg( 51603, 0), "notfound.png");
			return "";
		}

    	
    	return q_result;
	
	}//End of getExpirePointsDate function
	

}//End Of MarketingInfo Class
