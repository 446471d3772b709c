/*
 * Resolves message ids to text, loading message tables from system.msg through SendYB.execute into
 * separate maps for store, operator and customer language, plus a built-in default map. getMsg
 * looks in the operator map, or in the store map when no operator map is loaded. It then falls
 * back to the default map and finally to a "Missing MSG" placeholder. Operator code -2 makes
 * getMsg return an offline placeholder. Description and promo-status lookups run a query, check it
 * with isQueryResultOk, and report missing rows through bE.errorManager.
 */
package zenvifen;

import SyneLin.SyneLin_2;

import zenvifen.locale.CurrencyInfo;
import zenvifen.locale.DefaultLang;

import java.util.HashMap;
import java.util.regex.Matcher;

public class LanguageHandler implements MsgConstants {
	/**
	 * Both constructors set these maps to null after the initializers run; null means "not
	 * loaded", which the store and customer setters test before loading.
	 */
	private HashMap<Integer, String> storeLang = new HashMap<Integer, String>(); 
	private HashMap<Integer, String> operatorLang = new HashMap<Integer, String>();
	private HashMap<Integer, String> customerLang = new HashMap<Integer, String>();
	private HashMap<Integer, String> defaultLang = null;
	/**
	 * Starts at 44, the same value getStoreLangFromDb returns when its query fails;
	 * getMsgFromPromoStatus inserts this code into its query.
	 */
	private int operatorLangCode = 44;
	private int storeLangCode;
	private BaseElvis bE;
	SyneLin_2 yb_i;
	
	/**
	 * Leaves bE null, so the error branches of getMsgFromDescription and getMsgFromPromoStatus,
	 * which call bE.errorManager, need the two-argument constructor.
	 */
	public LanguageHandler()
	{
		storeLang=null;
		operatorLang=null;
		customerLang=null;
		defaultLang = new HashMap<Integer, String>();
		setDefaultLanguage();
		
	}
	
	public LanguageHandler(BaseElvis ws, SyneLin_2 yb) {
		storeLang=null;
		operatorLang=null;
		customerLang=null;
		defaultLang = new HashMap<Integer, String>();
		this.bE = ws;
		this.yb_i = yb;
		setDefaultLanguage();
	}

	public int getOperatorLangCode()
	{
		return operatorLangCode;
	}
	
	public int getStoreLangFromDb(int storeid)
	{
		String sz_query = "SELECT n0_language from system.store where n0_store_id =" + storeid;
		BaseElvis.logger.info("QRY:" + sz_query);
		String result = SendYB.execute(1002, sz_query, null);
		BaseElvis.logger.info("RES:" + result);
		if(BaseElvis.isQueryResultOk(result)) 
		{
			// The whole result is parsed as one int, so the query must return the bare number;
			// anything else throws NumberFormatException.
			return Integer.parseInt(result);
		}	
		
		return (44);
	}

	public boolean setStoreLanguage(int langCode, boolean force)
	{
		// Loads only once; later calls skip the query unless force is true. Returns true even when
		// loadMsg found no messages.
		if(storeLang != null && force == false) return true;
		MainElvis.logger.info("Load Messages for Store language: " + langCode + " force: " + force);
		storeLang = loadMsg(langCode);
		return true;
	}
	
	public boolean setOperatorLanguage(int langCode, boolean force){
		// Ignores force and reloads on every call; the code is stored before the -2 test so that
		// getMsg sees offline mode.
		operatorLangCode = langCode; 
		// -2 marks offline mode: no messages are loaded
		if (operatorLangCode == -2)
			return true; 
		MainElvis.logger.info("Load Messages for Operator language: " + langCode + " force: " + force);
		operatorLang = loadMsg(langCode);
		return true;
	}
	
	public boolean setCustomerLanguage(int langCode, boolean force)
	{
		if(customerLang != null && force == false) return true;
		MainElvis.logger.info("Load Messages for Customer language: " + langCode + " force: " + force);
		customerLang = loadMsg(langCode);
		return true;
	}
			
	public void setDefaultLanguage()
	{
		DefaultLang.set(defaultLang);
	}

	public String getMsg(int msgId, int langCategory)
	{
		String msg = null;		
		//patch for offline mode:
		if (operatorLangCode == -2)
		{
			MainElvis.logger.warning("ATTENTION oflline MSG " + msgId  + " operatorLangCode = " +  operatorLangCode);
			return "Offline Msg id " + msgId;
		}
		
		// Precondition: setOperatorLanguage with a code other than -2, or setStoreLanguage, must
		// have run; otherwise storeLang is null here.
		if(operatorLang == null) 
			msg = storeLang.get(msgId);	
		else
			msg = operatorLang.get(msgId);

		// Example: id 120 missing from the active map but present in defaultLang returns the
		// default text after a warning; missing from both, it gives "Missing MSG 120".
		if(msg == null){
			MainElvis.logger.warning("ATTENTION missing MSG " + msgId);
			msg = defaultLang.get(msgId);
			if(msg == null)
				return "Missing MSG " + msgId;
		}
		return msg;
	}

	public String getMsg(int msgId, HashMap<String, String> replaceValues)
	{
		// Example: "Total %amt%" with amt mapped to "$5" becomes "Total $5"; placeholders with no
		// key in the map stay as written, and a null map throws.
		String msg = getMsg(msgId, 0);

		// Keys are placed into a regex, with tokens of the form %key%. Replacement values are
		// quoted so they are inserted literally.
		for (String key : replaceValues.keySet())
			msg = msg.replaceAll("%("+key+")%", Matcher.quoteReplacement(replaceValues.get(key)));

		return msg;	
	}

	public HashMap<Integer, String> loadMsg(int language)
	{		
		// When the query fails, an empty map is returned rather than null, so getMsg falls through
		// to defaultLang for every id.
		HashMap<Integer, String> lang = new HashMap<Integer, String>();
		BaseElvis.logger.finest("LoadMsg start");
		String query = new String("select n0_id, sz_message from system.msg where n0_language = " + language);
		String q_result = SendYB.execute(1003, query, bE);
		BaseElvis.logger.finest("LoadMsg after query");
		
		if(BaseElvis.isQueryResultOk(q_result)) 
		{

			// The result is a JSON array of MsgRec; texts are trimmed, and for a repeated id the
			// last row wins.
			MsgRec[] msgs = BaseElvis.gson.fromJson(q_result, MsgRec[].class);
			BaseElvis.logger.finest("LoadMsg after fromJson");
			for (MsgRec mr : msgs)				
				lang.put(mr.id, mr.msg.trim());
			BaseElvis.logger.finest("LoadMsg after building hash map");
		}
		else
		{
			BaseElvis.logger.severe("SEVERE ERROR: MISSING DEFINITION OF MESSAGES!!!");
		}
		return lang;
	}

	public String getMsgFromDescription(int id)
	{	
		String query = "select n0_msg_id from system.descr where n0_id = " + id;
		
		MainElvis.logger.info("Executing: " + query);
		String q_result = SendYB.execute(1001, query, bE); 
		MainElvis.logger.info("Result: " + q_result);
		if(BaseElvis.isQueryResultOk(q_result)) 
		{
			// The text between the first and second '=' is taken as the message id, e.g. "x=512"
			// leads to getMsg(512, 0).
			String tmp[] = q_result.split("=");
			return getMsg(Integer.parseInt(tmp[1]), 0);
		}
		String szErrDescr = " select on system.descr with parameter '" + id +"' has no record"; 
		// Callers get an empty string, not null, after the error is reported.
		bE.errorManager.exec("SAM", "0013", szErrDescr, bE);
		return "";
	}
	
	public String getMsgFromPromoStatus(int id) {
		String query = "select sz_message " +
				"from system.msg " +
				"where n0_id = (select n0_msg_id " +
				"from promodef.promo_statuses " +
				"where promo_statuses.dt_deleted_when is null and n0_id = IIII) " +
				" and n0_language = LLLL";
		
		// Both markers are filled with ints, so no quoting is needed; the text comes back in the
		// operator language, not the store's.
		query = query.replaceFirst("IIII", id+"");
		query = query.replaceFirst("LLLL", operatorLangCode+"");
		
		MainElvis.logger.info("Executing: " + query);
		String q_result = SendYB.execute(1001, query, bE);
		MainElvis.logger.info("Result: " + q_result);
		if(BaseElvis.isQueryResultOk(q_result)) {
			// The message is returned as it stands, cut off at any second '='.
			String tmp[] = q_result.split("=");
			return tmp[1];
		}
		String szErrDescr = " select on system.msg or promodef.promo_statuses with parameter '" + id +"' has no record";
		bE.errorManager.exec("SAM", "0013", szErrDescr, bE);
		return "";
	}
	
	public CurrencyInfo getCurrencyForStore(int storeId) {
		// Cash tenders are searched in four scopes: this store's company, logo and store; company
		// and logo with no store; company alone; none set. Quoted aliases keep their case to match
		// the CurrencyInfo field names.
		String query = "SELECT " +
				"sz_currency as \"name\", " +
				"sz_currency_symbol as \"symbol\", " +
				"sz_default_descr as \"description\", " +
				"n0_decimals_amout as \"decimalsAmount\" " +
				"from public.currency  " +
				"WHERE n0_id = (" +
					"SELECT n0_currency_id from public.tender  " +
						"WHERE ( (  n0_company_id = (SELECT n0_company_id FROM system.store WHERE "
				+ "n0_store_id = " + storeId + ") AND " +
				" n0_logo_id = (SELECT n0_logo_id FROM system.store WHERE n0_store_id = "
				+ storeId + ") AND " +
				" n0_store_id = " + storeId + " ) OR ( " +
				" n0_company_id = (SELECT n0_company_id FROM system.store WHERE n0_store_id = "
				+ storeId + ") AND " +
				" n0_logo_id = (SELECT n0_logo_id FROM system.store WHERE n0_store_id = "
				+ storeId + ") AND " +
				" n0_store_id IS NULL" +
				" ) OR ( " +
				" n0_company_id = (SELECT n0_company_id FROM system.store WHERE n0_store_id = "
				+ storeId + ") AND " +
				" n0_logo_id IS NULL AND " +
				" n0_store_id IS NULL" +
				" ) OR ( " +
				" n0_company_id IS NULL AND " +
				" n0_logo_id IS NULL AND " +
				" n0_store_id IS NULL " +
				" ) ) AND " +
				" n0_tender_type = (SELECT n0_id " +
				"FROM public.tender_type WHERE sz_type = 'CASH') AND " +
				" bl_is_cash = true ORDER BY n0_company_id DESC LIMIT 1)" +
				" LIMIT 1" ;
		BaseElvis.logger.info("getCurrencyForStore(" + storeId + ") QUERY: \n" + query);
		String result = SendYB.execute(1003, query, null);
		BaseElvis.logger.info("getCurrencyForStore(" + storeId + ") RESULT: \n" + result);

		// Returns null for a failed query, unparsable JSON or an empty array; ci[0] on an empty
		// array throws, and the catch turns that into null.
		if(!BaseElvis.isQueryResultOk(result))
			return null;

		try {
			CurrencyInfo[] ci = BaseElvis.gson.fromJson(result, CurrencyInfo[].class);
			if(ci[0] == null)
				return null;
			else
				return ci[0];
		} catch (Exception e) {
			return null;
		}
	}
}
