/*
 * Holds the per-session state of a client (company, logo, store and device ids, device type, kiosk
 * flag, selected table) and the shared static state used by all sessions: the yb_i RMI handle, the
 * retail parameters and the wait callbacks. Lookups build SQL text, run it through SendYB.execute,
 * test the reply with isQueryResultOk against fixed sentinel strings, and take the text after the
 * first '='; four of them cache the last id they resolved. Dialog helpers send GUI JSON through
 * jsonFactory and block on waitSyncCallBack for the answer. It also carries validators for IPv4
 * text, Italian fiscal codes and VAT numbers, and helpers that turn fetched rows into list entries
 * and query text.
 */
package zenvifen;

import SyneLin.SyneLin_2;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.HashMap;

import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;
import jwebsocket.ScriptRecorder;

//-----------------------------------------------------------
public class BaseElvis extends MainElvis implements MsgConstants  {

	/**
	 * Device type codes compared by isPOSDevice and isHomeDelivery(int).
	 */
	private static final int DEV_TYPE_POS           = 3;
	private static final int DEV_TYPE_HOME_DELIVERY = 12;

	/**
	 * Set and read only through getSzSelectedTable and setSzSelectedTable.
	 */
	private String szSelectedTable 	= null;
	private boolean isKiosk 		= false;

	/**
	 * Writes JSON null for null fields; gsonNoNull below leaves those fields out of the output.
	 */
	public static Gson gson 		= new GsonBuilder().serializeNulls().create();
	public static Gson gsonNoNull 	= new GsonBuilder().create();

	public OperatorLogIn operatorLogIn 		= new OperatorLogIn();
	public GenericSearch gS					= new GenericSearch();
	public ErrorManager errorManager		= new ErrorManager();
	public static LogAlert logAlert    		= new LogAlert();
	public LanguageHandler lh; //Need to be created after yb_i is ready
	public GroupBuilderFilter groupBuilderFilter = new  GroupBuilderFilter();
	public WaitSyncCallBack waitSyncCallBack 	 = null;
	public static YBWaitCallBack ybWaitCallBack  = null;
	public ScriptRecorder script             	 = new ScriptRecorder(this);

	MainElvis funcManager; // LINKING TO FUNCTION MANAGER
	static Registry registry;

	public DeviceId device_id;
	/**
	 * Static, so one handle serves every instance; connectToYb assigns it and retries until the
	 * RMI lookup succeeds.
	 */
	public static SyneLin_2 yb_i        = null; //interface to YB
	public  String userId      = null;
	public  int Company_id     = -1;
	public  int Logo_id        = -1;
	/**
	 * The -1 defaults are replaced once a store, logo or company is chosen; getSelectedStore
	 * treats only 0 as "use the selected store string".
	 */
	public  int Store_id       = -1;
	public  int LookupStore_id = -1;
	public  int Pos_id         = -1;
	/**
	 * Used by getSelectedStore only when Store_id is 0.
	 */
	private String selectedStore = null;

	public String  operatorName    	= null;
	public String  operatorPw      	= null;

	/**
	 * One-entry caches: each id/description pair remembers the last successful lookup, so asking
	 * for the same id again skips the query.
	 */
	int lastStoreId        = 0;
	int lastStoreId2       = 0;
	int lastLogoId         = 0;
	int lastCompanyId      = 0;
	String lastStoreDescr  = null;
	String lastStoreNum    = null;
	String lastLogoDescr   = null;
	String lastCompanyDescr = null;
	/**
	 * Loaded lazily by loadRetailParms on first use and then kept for the whole process; it is
	 * never cleared.
	 */
	private static JRetailParms j_parameter = null;

	//-----------------------------------------------------------
	public BaseElvis(String logName, ElvisLogger l) throws UnknownHostException {
		super(logName,l);
		// The LanguageHandler gets whatever yb_i holds at construction time, so connectToYb has to
		// have finished before a session is built.
		lh = new LanguageHandler(this, yb_i);// Need to be created after yb_i is ready
	}
	//-----------------------------------------------------------
	public BaseElvis( String logName, ElvisLogger l, JettyWebSocket s) {
		super(logName,l,s);
		lh = new LanguageHandler(this, yb_i);// Need to be created after yb_i is ready

	}
	//-----------------------------------------------------------
	public String getSelectedStore() {
		// With the default Store_id of -1 this returns "-1"; only exactly 0 falls back to the
		// string given to setSelectedStore, which may still be null.
		if(this.Store_id == 0)
			return (selectedStore);
		else
			return ("" + this.Store_id);
	}
	//-----------------------------------------------------------
	public void setSelectedStore(String store) {
		selectedStore = store;
	}
	// Set the Wait CallBack
	//-----------------------------------------------------------
	public void setWaitSyncCallBack(WaitSyncCallBack waitSync) {
		waitSyncCallBack = waitSync;
	}
	//-----------------------------------------------------------
	public  static void setYBWaitCallBack(YBWaitCallBack ybw) {
		ybWaitCallBack = ybw;
	}
	//-----------------------------------------------------------
	public void setDeviceType(int dev) {
		deviceType = dev;
	}
	//-----------------------------------------------------------
	public int getDeviceType() {
		return deviceType;
	}
	//-----------------------------------------------------------
	public Boolean isDeviceType(int type) {
		// Returns a boxed Boolean, so callers comparing with == against another Boolean compare
		// references rather than values.
		if(deviceType == type)
			return true;
		else
			return false;
	}
	//-----------------------------------------------------------
	public void setKiosk() {
		isKiosk = true;
	}
	//-----------------------------------------------------------
	public boolean isKiosk() {
		return isKiosk;
	}
	//-----------------------------------------------------------
	public static boolean isQueryResultOk(String qResult ) {
		// A null reply is treated as a failure before any string comparison.
		if(qResult == null)
			return false;
		// Matches are exact apart from case, so the leading space in " NO RECORD FOUND" must be
		// present; any other reply, including an empty string, counts as success.
		if(" NO RECORD FOUND".equalsIgnoreCase(qResult) ||
				"SQL ERROR".equalsIgnoreCase(qResult) ||
				"null".equalsIgnoreCase(qResult))
			return false;
		else
			return true;
	}
	//-----------------------------------------------------------
	public static boolean isQueryError(String qResult ) {
		// Only the SQL error sentinel counts here; a null or "no record" reply returns false.
		return "SQL ERROR".equalsIgnoreCase(qResult);
	}
	//-----------------------------------------------------------
	public boolean isPOSDevice(int devicetype) {
		if( devicetype == DEV_TYPE_POS) {
			return true;
		} else
			return false;
	}
	//-----------------------------------------------------------
	public void setStoreNumber(int sn) {
		storeNumber = sn;
	}
	//-----------------------------------------------------------
	public void setOperatorRequester(int opid) {
		operatorRequester = opid;
	}
	//-----------------------------------------------------------
	public void setm_VatExemptRate(int vr) {
		m_vatExemptRate = vr;
	}
	//-----------------------------------------------------------
	public void setm_vatExemptDescr(String vd) {
		m_vatExemptDescr = vd;
	}
	//-----------------------------------------------------------
	public boolean isHomeDelivery(int devicetype) {
		if( devicetype == DEV_TYPE_HOME_DELIVERY) {
			return true;
		} else
			return false;
	}
	//-----------------------------------------------------------
	public boolean isHomeDelivery(String id) {
		// getDeviceType never returns null (it falls back to "no type"), so this comparison cannot
		// throw on a failed lookup.
		if(getDeviceType(id).equalsIgnoreCase("HOME_DELIVERY")) {
			return true;
		} else
			return false;
	}
	//-----------------------------------------------------------
	public int getm_VatExemptRate() {
		return (m_vatExemptRate);
	}
	//-----------------------------------------------------------
	public String getm_vatExemptDescr() {
		return (m_vatExemptDescr);
	}
	//-----------------------------------------------------------
	public boolean getPaymentInProgress() {
		return (bPaymentInProgress);
	}
	//-----------------------------------------------------------
	public boolean getBarSelfActive() {
		return (bBarSelfActive);
	}
	//-----------------------------------------------------------
	public void setPaymentInProgress(boolean inprogress) {
		bPaymentInProgress = inprogress;
	}
	//-----------------------------------------------------------
	public void setBarSelfActive(boolean barSelfActive) {
		bBarSelfActive = barSelfActive;
	}
	//-----------------------------------------------------------
	public String getDeviceType(String id) {
		// The id goes through sqlLiteral, so it is quoted with embedded quotes doubled; a null id
		// becomes the SQL keyword null.
		String query = 	"select sz_device_name from system.store_device_types where n0_store_dev_type = " + sqlLiteral(id);
		String q_result = null;

		logger.info("EXECUTING :" + query);
		q_result = SendYB.execute(1002,query,this);
		logger.info("Result is "+q_result);
		if(isQueryResultOk(q_result)) {
			// The reply is returned as received, without the '=' split the other single-value
			// lookups apply.
			return (q_result);
		}
		return("no type");
	}
	//-----------------------------------------------------------
	public String getStoreDescr(int i_id) {
		// Cache hit on the last resolved id; the cache is updated only after a successful query.
		if(i_id == lastStoreId)
			return(lastStoreDescr);

		String query = "select sz_description from system.store where n0_store_id = " + i_id;
		logger.info("EXECUTING "+query);

		String q_result = null;
		//---------------------------------------------------
		q_result = SendYB.execute(1001,query,this);
		logger.info("RESULT "+q_result);
		//---------------------------------------------------
		if(isQueryResultOk(q_result)) {
			// The reply comes back as name=value text; split on '=' and index 1 gives the part
			// between the first and second '='.
			String tmp[]    = q_result.split("=");
			lastStoreDescr  = tmp[1];
			lastStoreId     = i_id;
			return (tmp[1]);
		}
		// On failure a readable placeholder is returned, e.g. id 7 gives "Store 7", and the cache
		// is left unchanged.
		return ("Store "+i_id);
	}
	//-----------------------------------------------------------
	public String getLookupStoreNumber(int i_id) {
		// Uses its own cache key lastStoreId2, so it does not clash with getStoreDescr's cache of
		// the same store ids.
		if(i_id == lastStoreId2)
			return(lastStoreNum);

		String query = "select n0_lookup_store_number from system.store where n0_store_id = " + i_id;
		//---------------------------------------------------
		logger.info("EXECUTING "+query);

		String q_result = null;
		q_result = SendYB.execute(1001,query,this);
		logger.info("RESULT "+q_result);
		if(isQueryResultOk(q_result)) {
			String tmp[]   = q_result.split("=");
			lastStoreNum   = tmp[1];
			lastStoreId2   = i_id;
			return (tmp[1]);
		}
		// On failure the store id itself is returned as text, e.g. 15 gives "15".
		return (""+i_id);
	}
	//-----------------------------------------------------------
	public String  getOperatorName(String id) {
		// The operator number is quoted by sqlLiteral; nothing is cached here, so every call
		// queries again.
		String query = "select sz_user_id from  system.users where n0_operator_no="+sqlLiteral(id);
		logger.info("EXECUTING " + query);
		String q_result = null;
		q_result = SendYB.execute(1001,query,this);
		logger.info("RESULT "+q_result);
		if(isQueryResultOk(q_result)) {
			String tmp[] = q_result.split("=");
			return tmp[1];
		}
		// Null means no matching user or a failed query; callers must handle it.
		return null;
	}
	//-----------------------------------------------------------
	private static void loadRetailParms() {
		// Takes only one active row; the j_parameter column holds JSON that Gson maps onto
		// JRetailParms fields.
		String query     =  "select j_parameter from system.retail_parms where bl_active = true limit 1";
		logger.info("EXECUTING " + query);
		String q_result  = null;
		// Passes null as the session because this method is static and has no instance to give.
		q_result = SendYB.execute(1002,query,null);
		logger.info("RESULT: "+q_result);
		if(isQueryResultOk(q_result)) {
			j_parameter = gson.fromJson(q_result,JRetailParms.class);
			logger.info("Retailer is "      + j_parameter.RetailName);
			logger.info("Gift Min Value "   + j_parameter.GiftMinLoad);
			logger.info("Gift Max Value "   + j_parameter.GiftMaxLoad);
		} else {
			// On a missing or failed reply a default object with a fixed retail name is installed,
			// so later calls never query again in this process.
			logger.warning("MISSING retail_parms table! ASSUMING default TIGROS!");
			j_parameter = new  JRetailParms();
			j_parameter.RetailName = "TIGROS";
		}
	}
	//-----------------------------------------------------------
	public static String getRetailName() {
		// Lazy load: the first caller triggers the query, and later callers reuse the static
		// object.
		if(j_parameter == null)
			loadRetailParms();

		if(j_parameter.RetailName == null)
			return null;
		else
			return j_parameter.RetailName;
	}
	//-----------------------------------------------------------
	public static Boolean isRetail(String retailName) {
		// Returns a boxed Boolean that is null when no retail name is set; callers unboxing it to
		// boolean will throw in that case.
		if(j_parameter == null)
			loadRetailParms();

		if(j_parameter.RetailName == null)
			return null;
		else
			return j_parameter.RetailName.equalsIgnoreCase(retailName);
	}
	//-----------------------------------------------------------
	public String getCompanyDescr(int i_id) {
		// Same one-entry caching as getStoreDescr, but a failed lookup returns null instead of a
		// placeholder.
		if(i_id == lastCompanyId)
			return(lastCompanyDescr);
		String query = "select sz_company_name from system.companies where n0_company_id = " + i_id;
		logger.info("EXECUTING "+query);
		String q_result = null;
		//---------------------------------------------------
		q_result = SendYB.execute(1001,query,this);
		logger.info("RESULT: "+q_result);
		//---------------------------------------------------
		if(isQueryResultOk(q_result)) {
			String tmp[]       = q_result.split("=");
			lastCompanyDescr   = tmp[1];
			lastCompanyId      = i_id;
			return (tmp[1]);
		}
		return (null);
	}
	//-----------------------------------------------------------
	public String getLogoDescr(int i_id) {
		// Same one-entry caching; returns null on failure.
		if(i_id == lastLogoId)
			return(lastLogoDescr);

		String query = "select sz_logo_name from system.logos where n0_logo_id = " + i_id;
		logger.info("EXECUTING "+query);
		String q_result = null;
		//---------------------------------------------------
		q_result = SendYB.execute(1001,query,this);
		//---------------------------------------------------
		logger.info("RESULT "+q_result);
		if(isQueryResultOk(q_result)) {
			String tmp[]    = q_result.split("=");
			lastLogoDescr   = tmp[1];
			lastLogoId      = i_id;
			return (tmp[1]);
		}
		return (null);
	}
	//------------------------------------------------
	public Object[] loadObjectArray(TmpData[] dataList,boolean firstIsAll) {
		// Builds one OptionsList per row, with the numeric id and the description; the other
		// constructor arguments are fixed at 0, 0 and null.
		ArrayList<OptionsList> options = new ArrayList<OptionsList>();
		logger.info("Loading list. Len is "+dataList.length);
		if(firstIsAll) {
			// When firstIsAll is set, an "ALL" entry with id 0 is placed first, so the real rows
			// start at index 1.
			options.add(new OptionsList(Integer.parseInt("0"),"ALL",0,0,null));
		}
		for(int i=0; i < dataList.length && dataList[i] != null; i++) { //Avoid null at the end of array
			logger.info("Loading at "+i+" descr is " + dataList[i].descr);
			// The id must be numeric text after trimming; anything else throws
			// NumberFormatException and stops the build.
			options.add(new OptionsList(Integer.parseInt( dataList[i].id.trim() ),dataList[i].descr,0,0,null));
		}
		return(options.toArray());
	}
	//------------------------------------------------
	public Object[] loadObjectArray(TmpData[] dataList,boolean isLeftList,int rightElements) {
		// Each entry keeps the trimmed id and a label of id plus description, e.g. id " 12" and
		// descr "Bakery " give "12" and "12 Bakery".
		ArrayList<TmpDataList> data = new ArrayList<TmpDataList>();
		for(int i=0; i < dataList.length && dataList[i] != null; i++) { //Avoid null at the end of array
			data.add(new TmpDataList( dataList[i].id.trim(), dataList[i].id.trim() + " "+dataList[i].descr.trim() ) );
		}
		return(data.toArray());
	}
	//------------------------------------------------
	public Object[] loadObjectArray(ItemsGroupDef[] groupDef,boolean isLeftList,int rightElements) {
		ArrayList<GroupDefList> data = new ArrayList<GroupDefList>();
		// Like the TmpData version, this stops at the first null slot; the trigger fields are
		// copied unchanged into GroupDefList.
		for(int i=0; i < groupDef.length && groupDef[i] != null; i++) { //Avoid null at the end of array
			logger.info("Code "+groupDef[i].id.trim() +" Descr "+ groupDef[i].descr.trim());
			data.add(new GroupDefList( groupDef[i].id.trim(), groupDef[i].id.trim() + " "+groupDef[i].descr.trim(),groupDef[i].n0qtytrigger, groupDef[i].n0amttrigger, groupDef[i].blgetdiscountportion) );
		}
		return(data.toArray());
	}
	//-----------------------------------------
	TmpData[] loadListData(String query,BaseElvis ws) {
		String q_result   = null;
		TmpData []dataListArray;
		// The reply is parsed as a JSON array of TmpData, unlike the name=value replies of the
		// single-value lookups.
		logger.info("##LEVEL QUERY EXECUTING: "+query);
		//---------------------------------------------------
		q_result = SendYB.execute(1003,query,ws);
		logger.info("RESULT:" + q_result + "<end>");
		//---------------------------------------------------
		if(isQueryResultOk(q_result)) {
			dataListArray = gson.fromJson(q_result,TmpData[].class);
			return(dataListArray);
		}
		// Null covers both no rows and a failed query.
		return(null);
	}
	//---------------------------------------------------------------------
	String getDepartmentQuery(BaseElvis ws) {
		String query = TmpData.query_department;
		query = query + " ORDER BY id";
		// LLLL in the template is a placeholder, replaced here by the session's logo id.
		query = query.replaceAll("LLLL",""+ws.Logo_id);
		return(query);

	}
	//---------------------------------------------------------------------
	String getItemGroupQuery(BaseElvis ws) {
		String query = TmpData.query_item_group;
		// The operator level narrows the rows: level 1 sees company-wide rows only, level 2
		// logo-level rows of its company, level 3 rows of its logo, and level 4 rows of its exact
		// store.
		int operator_level = ws.operatorLogIn.getOperatorLevel();
		//-----------------------------------------------
		switch(operator_level) {
		case 1: {
			// Clauses start with AND, so the template from TmpData must already end inside a WHERE
			// clause.
			query  = query + " AND  n0_company_id <> 0 AND n0_logo_id = 0 AND n0_store_id = 0 ";
			break;
		}
		case 2: {
			query  = query + " AND n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " + 
					"n0_logo_id <> 0 AND n0_store_id = 0 ";
			break;
		}
		case 3: {
			query  = query + " AND n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " + 
					"n0_logo_id = " + ws.operatorLogIn.getLogo();
			break;
		}
		case 4: {
			query  = query + " AND n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " + 
					"n0_logo_id = " + ws.operatorLogIn.getLogo() + " AND "+
					"n0_store_id = " + ws.operatorLogIn.getStore() + " ";
			break;
		}
		}
		query = query + "order by descr";
		// LLLL here is replaced by the logged-in user's language code rather than a logo id;
		// replaceAll treats the replacement as a regex replacement string.
		query = query.replaceAll("LLLL",ws.operatorLogIn.theUser.lang);
		return(query);
	}
	//---------------------------------------------------------------------
	String getFunctionGroupQuery(BaseElvis ws,boolean retryWithStoreZero) {
		// Unlike getItemGroupQuery, clauses start with WHERE, so this template must have no WHERE
		// of its own.
		String query = TmpData.query_func_group;
		int operator_level = ws.operatorLogIn.getOperatorLevel();
		logger.info("operator level is "+operator_level);
		//----------------------------------------------
		if(retryWithStoreZero) {
			// A retry with store 0 only makes sense for store-level operators; for other levels
			// the method returns the same text isQueryResultOk treats as no record, so a caller
			// checking it with that method treats the retry as empty.
			if(operator_level != 4) {
				return(" NO RECORD FOUND");
			}
		}
		//-----------------------------------------------
		switch(operator_level) {
		case 1: {
			query  = query + " WHERE n0_company_id <> 0 AND n0_logo_id = 0 AND n0_store_id = 0";
			break;
		}
		case 2: {
			query  = query + " WHERE n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " + 
					"n0_logo_id <> 0 AND n0_store_id = 0";
			break;
		}
		case 3: {
			query  = query + " WHERE n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " + 
					"n0_logo_id = " + ws.operatorLogIn.getLogo();
			break;
		}
		case 4: {
			logger.info("retryWithStoreZero is  " + retryWithStoreZero);
			logger.info("ws.operatorLogIn.getStore() is  " + ws.operatorLogIn.getStore());
			// On a retry the store filter uses store 0 instead of the operator's store, falling
			// back to rows shared at logo level.
			query  = query + " WHERE n0_company_id = " + ws.operatorLogIn.getCompany() + " AND " + 
					"n0_logo_id = " + ws.operatorLogIn.getLogo() + " AND "+
					"n0_store_id = " + (retryWithStoreZero ? "0" : ws.operatorLogIn.getStore());
			break;
		}
		}
		query = query + " ORDER BY descr";
		query = query.replaceAll("LLLL",ws.operatorLogIn.theUser.lang);
		logger.info("Function froup query is "+query);
		return(query);
	}
	//--------------------------------------------------------
	public static  boolean isDocker() {
		String env_var = null;
		// Only the value "production", compared without case, counts as running in a container; an
		// unset variable gives null and false.
		env_var = System.getenv("ENV");
		logger.config(">>>>>> ENV Value is: "+env_var);
		if("production".equalsIgnoreCase(env_var)) {
			logger.config(">>>>>> isDocker TRUE");
			return(true);
		} else {
			logger.config(">>>>>> isDocker FALSE");
			return(false);
		}
	}
	//--------------------------------------------------------
	public static  void connectToYb(BaseElvis ws) {
		boolean dialogOn=false;
		// Blocks the calling thread until the RMI lookup succeeds; there is no limit on retries.
		while(true) {
			logger.info("Looking for YB services......");
			try {
				// The registry host depends on isDocker: a named service host in production, the
				// local machine otherwise.
				if(isDocker()) {
					logger.info("lookup rmi://client-agent/RMIserver.YB...");
					yb_i = (SyneLin_2) Naming.lookup("rmi://client-agent/RMIserver.YB");
				} else {
					logger.info("lookup rmi://127.0.0.1/RMIserver.YB...");
					yb_i = (SyneLin_2) Naming.lookup("rmi://127.0.0.1/RMIserver.YB");
				}
				logger.info("lookup completed...");
				// close the wait dialog opened on a previous failure
				if(dialogOn)
					ybWaitCallBack.execute(ws,false);
			} catch(Exception e) {
				logger.warning("Can't connect to YB: "+e.toString());
				// The wait dialog opens only on the first failure, and only if a callback is
				// registered; dialogOn keeps repeated failures from opening it again.
				if( ybWaitCallBack != null && dialogOn == false) {
					dialogOn = true;
					ybWaitCallBack.execute(ws,true);
				}
				// Waits 5000 ms between attempts; an interrupt only cuts the wait short, and the
				// loop goes on.
				try { Thread.sleep(5000); } catch(InterruptedException ie) { /* Do Nothing*/ }
				continue;
			} catch (Throwable t) {
				logger.warning("Can't connect to YB: "+t.toString());
				if( ybWaitCallBack != null && dialogOn == false) {
					dialogOn = true;
					ybWaitCallBack.execute(ws,true);
				}
				try { Thread.sleep(5000); } catch(InterruptedException ie) { /* Do Nothing*/ }
				continue;
			}
			// Reached only after a successful lookup; any dialog opened earlier has already been
			// closed in the try block.
			logger.info("YB Found!");
			break;
		}
	}
	//--------------------------------------------------------
	public void dialogMsg(String title,String info,String image,String callback) {
		JsonObjectNodeBuilder parm = null;
		// The image parameter is left out entirely when null; the button label comes from the
		// language handler, so lh must be set.
		if(image != null )
			parm = jsonFactory.BuildParms(new ParmVal("Title",title),new ParmVal("Image",image),new ParmVal("Info3",info),new ParmVal("Button",lh.getMsg(30,0)),new ParmVal("Callback",callback));
		else 
			parm = jsonFactory.BuildParms(new ParmVal("Title",title),new ParmVal("Info3",info),new ParmVal("Button",lh.getMsg(30,0)),new ParmVal("Callback",callback));
		// Sends the dialog and returns at once; the named callback receives the user's close
		// action.
		jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN",parm,null,null,0,this);
	}
	//--------------------------------------------------------
	public void dialogMsg(String title, String info,String image) {
		JsonObjectNodeBuilder parm = null;
		// Same as the four-argument form, with the callback fixed to INFO_DIALOG_CLOSE.
		if(image != null)
			parm = jsonFactory.BuildParms( new ParmVal("Title",title), new ParmVal("Image",image), new ParmVal("Info3",info), new ParmVal("Button",lh.getMsg(30,0)), new ParmVal("Callback","INFO_DIALOG_CLOSE" ));
		else
			parm = jsonFactory.BuildParms( new ParmVal("Title",title), new ParmVal("Info3",info), new ParmVal("Button",lh.getMsg(30,0)), new ParmVal("Callback","INFO_DIALOG_CLOSE" ));
		jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN",parm,null,null,0,this);
	}
	//--------------------------------------------------------
	public boolean AreYouSure(String title,String question) {
		JsonObjectNodeBuilder parm = jsonFactory.BuildParms(new ParmVal("Title",title),
				new ParmVal("Question",question),
				new ParmVal("YesLabel",lh.getMsg(299,0)),
				new ParmVal("NoLabel",lh.getMsg(298,0)));
		jsonFactory.sendJson("GUI","YES_OR_NO",parm,null,null,0,this);
		// Blocks until the GUI answers; waitSyncCallBack must have been set through
		// setWaitSyncCallBack, and a null answer would throw on the comparison below.
		String answer = waitSyncCallBack.execute("GENERIC_INPUT",true);
		// The dialog is closed before the answer is tested, so it closes for any reply.
		jsonFactory.sendJson("GUI","CLOSE_YN_DIALOG",null,null,null,0,this);
		// Only "YES", ignoring case, counts as confirmation; every other answer returns false.
		if(answer.equalsIgnoreCase("YES"))
			return(true);
		else
			return(false);
	}
	//--------------------------------------------------------
	public boolean AreYouSure(String title,String question,String image,JsonArrayNodeBuilder reason) {
		// Null image and reasons are sent as empty strings, so the GUI always receives both keys.
		JsonObjectNodeBuilder parm = jsonFactory.BuildParms(new ParmVal("Title",title),
				new ParmVal("Question",question),
				new ParmVal("YesLabel",lh.getMsg(299,0)),
				new ParmVal("NoLabel",lh.getMsg(298,0)),
				new ParmVal("Image",image != null ? image:""),
				reason != null ? new ParmVal("Reasons",reason):new ParmVal("Reasons",""));
		// During playback of a recorded script the dialog is not shown, but the method still waits
		// for an answer and still sends the close message.
		if(! script.isPldPlayBackRunning() ) 
			jsonFactory.sendJson("GUI","YES_OR_NO",parm,null,null,0,this);
		//------------------------
		String answer = waitSyncCallBack.execute("GENERIC_INPUT",true);
		//------------------------
		jsonFactory.sendJson("GUI","CLOSE_YN_DIALOG",null,null,null,0,this);
		if(answer.equalsIgnoreCase("YES"))
			return(true);
		else
			return(false);
	}

	//--------------------------------------------------------
	public static boolean validIP (String ip) {
		if (ip == null || ip.length() < 7 || ip.length() > 15) return false;
		// Only digits and dots pass here, so later checks only have to handle empty parts, extra
		// dots and values over 255.
		for (int i =0; i < ip.length(); i++ )
			if(!Character.isDigit(ip.charAt(i)) && ip.charAt(i) != '.') return false;


		try {
			int x = 0;
			int y = ip.indexOf('.');
			// Each step takes the text from x up to the next dot; an empty part, as in "1..2.3",
			// makes parseInt throw, which returns false.
			if (y == -1 || ip.charAt(x) == '-'  || Integer.parseInt(ip.substring(x, y)) > 255 ) return false;

			// Steps past the dot just found; the same test then runs on the second and third
			// parts.
			x = ++y;
			y = ip.indexOf('.', x);
			if (y == -1 || ip.charAt(x) == '-' || Integer.parseInt(ip.substring(x, y)) > 255) return false;
			x = ++y;
			y = ip.indexOf('.', x);
			if (y == -1 || ip.charAt(x) =='-' || Integer.parseInt(ip.substring(x ,y)) > 255) return false;

			if (ip.charAt(ip.length() - 1) == '.' || ip.charAt(++y) == '-' || Integer.parseInt(ip.substring(y, ip.length())) > 255)
				return false;

		} catch (NumberFormatException e) {
			return (false);
		}

		return (true);
	}
	//--------------------------------------------------------
	public String getInternalCode(String itmCode,int storeNum) {
		String szQuery	 	   = "";
		String szWhereStore    = "";
		String q_result 	   = null;
		//------------------
		//If I send 0 I ignore the store
		//------------------
		szQuery = "SELECT sz_code FROM elvispos.barcode_price_new " +
				" WHERE sz_barcode = '"+ (itmCode == null ? null : itmCode.replace("'", "''")) +"'";
		//-------------------
		if(storeNum == 0) {
			// LIMIT 1 keeps a single row even when several stores share the barcode.
			szWhereStore = " LIMIT 1";
		}  else {
			szWhereStore = " AND n0_store_id = " +storeNum+ " LIMIT 1";
		}
		//-------------------
		szQuery = szQuery + szWhereStore;
		q_result = SendYB.execute(1001,szQuery,this);
		if(!isQueryResultOk(q_result) )
			return (null);
		else {
			String tmp[] = q_result.split("=");
			// A column holding SQL null comes back as the text "null" after '=', which is mapped
			// to a Java null.
			if(tmp[1].equalsIgnoreCase("null"))
				return (null);
			else
				return(tmp[1]);
		}
	}
	//------------------------------------------------
	public String getSzSelectedTable() {
		return szSelectedTable;
	}
	//------------------------------------------------
	public void setSzSelectedTable(String szSelectedTable) {
		this.szSelectedTable = szSelectedTable;
	}
	//------------------------------------------------
	public boolean isCfValid(String cf) {
		// The check letter is the letter at index total % 26 of this alphabet, e.g. a total of 27
		// gives 27 % 26 = 1 and expects 'B'.
		byte[] CHECKMAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes();
		HashMap<Byte, Integer> ODDMAP = new HashMap<Byte, Integer>();
		HashMap<Byte, Integer> EVENMAP = new HashMap<Byte, Integer>();
		ODDMAP.put((byte) '0', 0);
		ODDMAP.put((byte) '1', 1);
		ODDMAP.put((byte) '2', 2);
		ODDMAP.put((byte) '3', 3);
		ODDMAP.put((byte) '4', 4);
		ODDMAP.put((byte) '5', 5);
		ODDMAP.put((byte) '6', 6);
		ODDMAP.put((byte) '7', 7);
		ODDMAP.put((byte) '8', 8);
		ODDMAP.put((byte) '9', 9);
		ODDMAP.put((byte) 'A', 0);
		ODDMAP.put((byte) 'B', 1);
		ODDMAP.put((byte) 'C', 2);
		ODDMAP.put((byte) 'D', 3);
		ODDMAP.put((byte) 'E', 4);
		ODDMAP.put((byte) 'F', 5);
		ODDMAP.put((byte) 'G', 6);
		ODDMAP.put((byte) 'H', 7);
		ODDMAP.put((byte) 'I', 8);
		ODDMAP.put((byte) 'J', 9);
		ODDMAP.put((byte) 'K', 10);
		ODDMAP.put((byte) 'L', 11);
		ODDMAP.put((byte) 'M', 12);
		ODDMAP.put((byte) 'N', 13);
		ODDMAP.put((byte) 'O', 14);
		ODDMAP.put((byte) 'P', 15);
		ODDMAP.put((byte) 'Q', 16);
		ODDMAP.put((byte) 'R', 17);
		ODDMAP.put((byte) 'S', 18);
		ODDMAP.put((byte) 'T', 19);
		ODDMAP.put((byte) 'U', 20);
		ODDMAP.put((byte) 'V', 21);
		ODDMAP.put((byte) 'W', 22);
		ODDMAP.put((byte) 'X', 23);
		ODDMAP.put((byte) 'Y', 24);
		ODDMAP.put((byte) 'Z', 25);
		EVENMAP.put((byte) '0', 1);
		EVENMAP.put((byte) '1', 0);
		EVENMAP.put((byte) '2', 5);
		EVENMAP.put((byte) '3', 7);
		EVENMAP.put((byte) '4', 9);
		EVENMAP.put((byte) '5', 13);
		EVENMAP.put((byte) '6', 15);
		EVENMAP.put((byte) '7', 17);
		EVENMAP.put((byte)  '8', 19);
		EVENMAP.put((byte) '9', 21);
		EVENMAP.put((byte) 'A', 1);
		EVENMAP.put((byte)  'B', 0);
		EVENMAP.put((byte) 'C', 5);
		EVENMAP.put((byte) 'D', 7);
		EVENMAP.put((byte) 'E', 9);
		EVENMAP.put((byte)  'F', 13);
		EVENMAP.put((byte)  'G', 15);
		EVENMAP.put((byte)  'H', 17);
		EVENMAP.put((byte)  'I', 19);
		EVENMAP.put((byte)  'J', 21);
		EVENMAP.put((byte) 'K', 2);
		EVENMAP.put((byte) 'L', 4);
		EVENMAP.put((byte) 'M', 18);
		EVENMAP.put((byte) 'N', 20);
		EVENMAP.put((byte) 'O', 11);
		EVENMAP.put((byte)  'P', 3);
		EVENMAP.put((byte) 'Q', 6);
		EVENMAP.put((byte) 'R', 8);
		EVENMAP.put((byte) 'S', 12);
		EVENMAP.put((byte)  'T', 14);
		EVENMAP.put((byte) 'U', 16);
		EVENMAP.put((byte) 'V', 10);
		EVENMAP.put((byte)  'W', 22);
		EVENMAP.put((byte) 'X', 25);
		EVENMAP.put((byte) 'Y', 24);
		EVENMAP.put((byte) 'Z', 23);
		// Null or empty input is rejected before any parsing; the length is not checked beyond
		// that.
		if(cf==null || cf.length() == 0) 
			return false;

		// Upper-casing lets lower-case input use the upper-case keys of the two maps.
		cf=cf.toUpperCase();
		logger.info("CF Check digit on "+cf);
		int total = 0;
		byte[] cfb = cf.getBytes();
		// analyze codice_fiscale except the control code
		for(int i=0;i<cfb.length-1;i++) {
			try {
				if(i%2==0)
					total += EVENMAP.get(cfb[i]);
				else
					total += ODDMAP.get(cfb[i]);
			} catch(NullPointerException e) {
				logger.info("Wrong character on fiscal code:"+String.format("%c", cfb[i]));
			}
		}
		total = total % 26;
		// The last byte of the input is the check character being tested.
		if(cfb[cfb.length-1] == CHECKMAP[total]) {
			logger.info("Check digit OK "+String.format("%c", CHECKMAP[total]));
			return true;
		} else {
			logger.info("WRONG check digit");
			return false;
		}
	}
	//---------------------------------------------------
	public static int getDeliveryId(Addresses[] add) {
		// Returns the index of the first address whose n0_address_type is 1, or -1 when the array
		// is null or has none.
		if(add == null)
			return -1; /* NO Address */

		if(add != null ) {
			for(int i=0; i < add.length;i++) {
				if(add[i].n0_address_type == 1)
					return i;
			}
			return -1; /* NO DELIVERY */
		}
		return -1; /* NO DELIVERY */
	}
	//---------------------------------------------------
	public static int getEmailId(Contact[] con) {
		if(con == null)
			return -1; /* NO CONTACT */

		// Returns the index of the first contact whose n0_contact_type is 4, or -1 when the array
		// is null or has none.
		for(int i=0; i < con.length;i++) {
			if(con[i].n0_contact_type == 4)
				return i;
		}
		return -1; /* NO EMAIL */
	}
	//-----------------------------------------------------------
	public boolean isPivaValid(String pi) {
		// A missing VAT number is accepted as valid; only a present one is checked.
		if(pi == null ) {
			return(true);
		}
		//-------------------
		if(pi.length() != 11 ) { 
			logger.info("WRONG Piva Lenght <" + pi + "> Lenght is " +pi.length());
			return(false);
		}


		for(int i=0; i < 11; i++) {
			if(pi.charAt(i) < '0' || pi.charAt(i) > '9') {
				logger.info("WRONG Character on Piva  <" + pi + ">"); 
				return(false);
			}
		}
		//-------------------
		int i, s, c;
		// Digits at even indexes 0 to 8 are added as they are.
		for (s = 0, i = 0; i <= 9; i += 2)
			s += pi.charAt(i) - '0';

		// Digits at odd indexes 1 to 9 are doubled, and 9 is taken off results over 9 (e.g. 7
		// gives 14, then 5).
		for (i = 1; i <= 9; i += 2) {
			c = 2 * (pi.charAt(i) - '0');
			if (c > 9)
				c = c - 9;
			s += c;
		}
		//-------------------
		if( ((10 - s%10)%10) != (pi.charAt(10) - '0') ) {
			logger.info("WRONG Piva Check Digit <"+pi+">");
			return(false);
		}
		return(true);
	}
	//-----------------------------------------------------------
	public static String UpperCamellCase(String s) {
		// Lower-casing first means only the first letter of each word ends up upper case, e.g.
		// "hELLO world" gives "Hello World".
		s = s.toLowerCase();
		String stringArray[] = s.split("\\s+");
		for(int i = 0; i < stringArray.length; i++) {
			// Runs of whitespace split words, so they collapse to single spaces. Leading
			// whitespace gives an empty first word, which is left as it is.
			if(stringArray[i].isEmpty())
				continue;
			stringArray[i] = stringArray[i].substring(0, 1).toUpperCase() + stringArray[i].substring(1, stringArray[i].length());
		}
		return( String.join(" ", stringArray) );
	}
	//-----------------------------------------------------------
	private static String sqlLiteral(String value) {
		// Null becomes the unquoted SQL keyword null; anything else is single-quoted with embedded
		// quotes doubled, e.g. O'Hara becomes 'O''Hara'.
		if(value == null)
			return "null";
		return "'" + value.replace("'", "''") + "'";
	}
	//-----------------------------------------------------------
	public static boolean tableExists(String schema,String table) {
		String result;
		// Queries the standard information_schema catalog; names are escaped inline by doubling
		// quotes, as in sqlLiteral.
		String sql = "SELECT table_name FROM information_schema.tables WHERE table_schema = '"+(schema == null ? null : schema.replace("'", "''"))+"' AND table_name = '"+(table == null ? null : table.replace("'", "''"))+"'";
		result = SendYB.execute(1002, sql,null);
		// True whenever the reply is not a sentinel; an empty result counts as not found through
		// the " NO RECORD FOUND" reply.
		return(BaseElvis.isQueryResultOk(result));
	}
}
