/*
 * Builds the restaurant-mode menu pages for a device and sends them to the GUI in one SET_MENU
 * message. The constructor does all the work. It queries the velocity code groups for the
 * operator's company, logo and store, and fills each group with its velocity codes. It loads the
 * departments when department sales are enabled, then merges groups and departments into one
 * RestaurantMenu array carried by GParms. Each lookup fills a query template by string
 * replacement, runs it through SendYB.execute and parses the JSON result with BaseElvis.gson, and
 * a failed lookup yields null instead of an exception.
 */
package Sam;

import Iorb.Defines;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import json.JsonMessage;

import peldeTra.ElvisDepartment;
import peldeTra.GParms;
import peldeTra.RestaurantItemsData;
import peldeTra.RestaurantMenu;
import peldeTra.VelocityCode;
import peldeTra.VelocityCodesTable;

/***
 * Load Velocity Display Items for Restaurant Mode To Be Displayed on GUI
 */
public class LoadDepartmentPage implements MsgConstants,Defines
{
    
    public LoadDepartmentPage(Sam_2 ws)
    {
	// Devices of type 28 get no menu at all, because the constructor returns before any query or
	// message.
	if (ws.getDeviceType() == 28)
	    return;
	/**
	 * Load available Menus
	 */
	RestaurantMenu []vCodeGroupId = loadVelocityCodeGroupId(ws);
	// Groups must be loaded before their items, since each group's n0_id selects the codes that
	// fill its itemsArray; a group whose code query fails keeps a null itemsArray.
	if (vCodeGroupId != null)
	{
	    MainElvis.logger.info("Sending DEPT and Velocity Codes to GUI");
	    // get available codes
	    for (int i=0;i<vCodeGroupId.length;i++)
		vCodeGroupId[i].itemsArray = loadVelocityCodesAsMenuItem(vCodeGroupId[i].n0_id,ws);
	    sendVelocityCodeGroupAndDeptToGui(vCodeGroupId,loadDepts(ws),ws);
	}
	else
	{
	    MainElvis.logger.warning("N0 Velocity Code Group Defined!!!");
	    // Departments are still sent without groups: the sender then builds a single department
	    // page, or sends nothing when the departments are null as well.
	    sendVelocityCodeGroupAndDeptToGui(vCodeGroupId,loadDepts(ws),ws);
	}
    }
    
    /**
     * Load Departments according to the Logo and Company of the device,
     * if sales by department are allowed
     * 
     * @param ws
     *            ServerSession information
     * @return the departments found, or null
     */
    private ElvisDepartment[] loadDepts(Sam_2 ws)
    {
	MainElvis.logger.info("Retail name is " + BaseElvis.getRetailName());
	// Returning null here makes the caller treat a disabled department sale exactly like a failed
	// department lookup.
	if (!ws.deviceOptions.bl_dept_sale_allowed)
	{
	    MainElvis.logger.config("Parameter Sales by department not allowed. Departments not loaded!");
	    return null;
	}
	String szQuery = ElvisDepartment.queryGetAllDept;
	// Unlike the velocity code queries, this query is filtered by the session's Logo_id and
	// Company_id, not by the operator login values.
	szQuery = szQuery.replaceFirst(":<logoId>", new StringBuilder().append(ws.Logo_id).toString());
	szQuery = szQuery.replaceFirst(":<companyId>", new StringBuilder().append(ws.Company_id).toString());
	MainElvis.logger.info("EXECUTING: " + szQuery);
	String szResult = SendYB.execute(1003, szQuery, ws);
	MainElvis.logger.finest("Result: " + szResult);
	if (!BaseElvis.isQueryResultOk(szResult))
	{
	    MainElvis.logger.warning("No Departments defined or SQL Error occurred! Result is: " + szResult);
	    return null;
	}
	// If an empty JSON array passes the check above, it parses to a zero-length array, which still
	// produces a department page with no items.
	ElvisDepartment[] ed = BaseElvis.gson.fromJson(szResult, ElvisDepartment[].class);
	MainElvis.logger.info("Departments found: " + ed.length);
	return (ed);
    }
    
    /**
     * Send Velocity Code Group and Departments to the GUI at the same time
     * 
     * @param rm
     *            Velocity Codes array
     * @param ed
     *            Departments array
     * @param ws
     *            ServerSession information
     */
    private void sendVelocityCodeGroupAndDeptToGui(RestaurantMenu[] rm,ElvisDepartment[] ed,Sam_2 ws)
    {
	// Tracks the highest group id so the department page gets the next id above it; it stays -1
	// when there are no groups, which gives the department page id 0.
	int id4department = -1;
	GParms gParms = new GParms();
	RestaurantMenu []restMenuArray = null;
	int index=0;
	if (rm == null && ed == null)
	{
	    MainElvis.logger.warning("No departments and Velocity codes for this device!!!");
	    return;
	}
	// The page count is one per group plus one trailing department page when departments exist, so
	// 3 groups with departments give 4 pages.
	if (ed != null && rm != null)
	    restMenuArray = new RestaurantMenu[(rm.length + 1)];
	else if (ed == null && rm != null)
	{
	    restMenuArray = new RestaurantMenu[(rm.length)];
	}
	else if (ed != null && rm == null)
	{
	    // only the single department page
	    restMenuArray = new RestaurantMenu[1];
	}
	// restMenuArray cannot be null here, because the case where both inputs are null returned
	// above.
	MainElvis.logger.info("Number of Restaurant Pages: " + restMenuArray.length);
	// Load velocity Codes
	if (rm != null)
	    for (int i = 0; i < rm.length; i++)
	    {
		// Groups are copied in query order while their ids are scanned for the maximum, so ids 3,
		// 7, 5 give id4department 7 and a department page id of 8.
		restMenuArray[i] = rm[i];
		if (id4department < 0)
		    id4department = restMenuArray[i].n0_id;
		else
		{
		    if (restMenuArray[i].n0_id > id4department)
			id4department = restMenuArray[i].n0_id;
		}
	    }
	if (ed != null)
	{
	    MainElvis.logger.info("----> Loading Departments on page " + (restMenuArray.length - 1));
	    // The department page always takes the last slot, which the array sizing above reserves
	    // for it.
	    restMenuArray[restMenuArray.length - 1] = new RestaurantMenu();
	    restMenuArray[restMenuArray.length - 1].n0_id = id4department + 1;
	    restMenuArray[restMenuArray.length - 1].sz_descr = ws.lh.getMsg(51345, 0);
	    restMenuArray[restMenuArray.length - 1].sz_icon = "ion-grid";
	    restMenuArray[restMenuArray.length - 1].n0_cnt = 2;// bi column
							       // layout by
							       // default
	    restMenuArray[restMenuArray.length - 1].itemsArray = new RestaurantItemsData[ed.length];
	    
	    for (ElvisDepartment e:ed)
	    {
		// Each department becomes one item, and index serves as both item id and display sequence,
		// so items are numbered 0 to ed.length - 1 in query order.
		restMenuArray[restMenuArray.length - 1].itemsArray[index] = new RestaurantItemsData();
		restMenuArray[restMenuArray.length - 1].itemsArray[index].n0_item_id = index;
		restMenuArray[restMenuArray.length - 1].itemsArray[index].n0_company_id = ws.Company_id;
		restMenuArray[restMenuArray.length - 1].itemsArray[index].n0_logo_id = ws.Logo_id;
		restMenuArray[restMenuArray.length - 1].itemsArray[index].n0_store_id = ws.Store_id;
		restMenuArray[restMenuArray.length - 1].itemsArray[index].n0_sequence = index;
		// The item code is the department id with a D prefix, so department 12 becomes D12.
		restMenuArray[restMenuArray.length - 1].itemsArray[index].sz_item_code = "D" + e.n0_dept_id;
		restMenuArray[restMenuArray.length - 1].itemsArray[index].sz_image = "department.png";
		restMenuArray[restMenuArray.length - 1].itemsArray[index].sz_background = null;
		restMenuArray[restMenuArray.length - 1].itemsArray[index].sz_color = null;
		restMenuArray[restMenuArray.length - 1].itemsArray[index].bl_active = true;
		restMenuArray[restMenuArray.length - 1].itemsArray[index].sz_short_descr = e.sz_default_descr;
		MainElvis.logger.info("Loading department: " + e.sz_default_descr);
		restMenuArray[restMenuArray.length - 1].itemsArray[index].n0_price_from_barcode_price = 0;
		restMenuArray[restMenuArray.length - 1].itemsArray[index].n0_kitchen_id = 0;
		index++;
	    }
	}
	else
	{
	    MainElvis.logger.config("NO departments to load on GUI");
	}
	// The complete page set, groups first and departments last, goes to the GUI in a single
	// SET_MENU message.
	gParms.restaurantMenu = restMenuArray;
	new JsonMessage("GUI", "SET_MENU", null, null, null, null, 0, gParms, ws);
    }
    
    /**
     * Sends the Departments to the GUI to be displayed on grocery mode. The
     * method executes an SQL query that converts the departments to velocity
     * Codes which are sent to the GUI
     * 
     * @param ed
     * @param ws
     */
    private void sendDeptsToGroceryGui(ElvisDepartment[] ed,Sam_2 ws)
    {
	// The department list is queried directly as VelocityCode rows, with message number 3320, the
	// operator's language code and the operator's logo filled into the template, and it is sent as
	// DEPARTMENT_CODES only when the query succeeds.
	GParms gParms = new GParms();
	String szQuery = ElvisDepartment.queryGetDeptAsVelocityCode;
	String q_result = null;
	szQuery = szQuery.replaceFirst(":<msgnum>", "3320");
	szQuery = szQuery.replaceFirst(":<language>",new StringBuilder().append(ws.lh.getOperatorLangCode()).toString());
	szQuery = szQuery.replaceFirst(":<logoId>",new StringBuilder().append(ws.operatorLogIn.getLogo()).toString());
	MainElvis.logger.info("Executing: " + szQuery);
	q_result = SendYB.execute(1003, szQuery, ws);
	MainElvis.logger.info("Result: " + q_result);
	if (BaseElvis.isQueryResultOk(q_result))
	{
	    gParms.velocityCode = BaseElvis.gson.fromJson(q_result, VelocityCode[].class);
	    new JsonMessage("GUI", "DEPARTMENT_CODES", null, null, null, null, 0, gParms, ws);
	}
	else
	    MainElvis.logger.warning("No Departments defined for Logo " + ws.operatorLogIn.getLogo());
    }
    
    /**
     * Load the Velocity Code Groups of the operator's company, logo and store
     * 
     * @param ws
     *            ServerSession information
     * @return the groups found, or null
     */
    private RestaurantMenu[] loadVelocityCodeGroupId(Sam_2 ws)
    {
	RestaurantMenu []ri = null;
	String szQuery = VelocityCodesTable.querySearch;
	String szResult = "";
	szQuery = szQuery.replaceFirst(":<company>",new StringBuilder().append(ws.operatorLogIn.getCompany()).toString());
	szQuery = szQuery.replaceFirst(":<logo>",new StringBuilder().append(ws.operatorLogIn.getLogo()).toString());
	// Company and logo replace only their first placeholder, while replaceAll fills every store
	// placeholder in the template.
	szQuery = szQuery.replaceAll(":<store>",new StringBuilder().append(ws.operatorLogIn.getStore()).toString());
	MainElvis.logger.info("Query to get my Velocity Codes Group: "	+ szQuery);	
	szResult = SendYB.execute(1003, szQuery, ws);
	if (BaseElvis.isQueryResultOk(szResult))
	{
	    MainElvis.logger.info("Result: " + szResult);
	    ri = BaseElvis.gson.fromJson(szResult, RestaurantMenu[].class);
	}
	else
	    MainElvis.logger.warning("Failed to get my Velocity Codes Group");
	// Returns null on a failed query; the constructor logs that as no group defined but still
	// passes the null on, so departments can be shown alone.
	return (ri);
    }
    
    /**
     * Returns one group's velocity codes shaped as restaurant items, filtered by the operator's
     * company, logo and store, the session's lookup store, the device id and the group id, or null
     * when the query fails.
     */
    private RestaurantItemsData[] loadVelocityCodesAsMenuItem(int vCodeGroup,Sam_2 ws)
    {
	String szQuery = VelocityCodesTable.queryGetVelCodesAsRestItems;
	String szResult = null;
	szQuery = szQuery.replaceFirst(":<company>",new StringBuilder().append(ws.operatorLogIn.getCompany()).toString());
	szQuery = szQuery.replaceFirst(":<logo>",new StringBuilder().append(ws.operatorLogIn.getLogo()).toString());
	szQuery = szQuery.replaceAll(":<store>", new StringBuilder().append(ws.operatorLogIn.getStore()).toString());
	// Both store placeholders use replaceAll, so each of their occurrences is filled, while the
	// other keys are filled only once.
	szQuery = szQuery.replaceAll(":<lkstore>",new StringBuilder().append(ws.LookupStore_id).toString());
	szQuery = szQuery.replaceFirst(":<deviceid>",new StringBuilder().append(ws.device_id.deviceid).toString());
	szQuery = szQuery.replaceFirst(":<vCodeGroup>",new StringBuilder().append(vCodeGroup).toString());
	MainElvis.logger.info("Query to get assigned Velocity Codes: "	+ szQuery);
	szResult = SendYB.execute(1003, szQuery, ws);
	if (BaseElvis.isQueryResultOk(szResult))
	{
	    MainElvis.logger.info("Result: " + szResult);
	    RestaurantItemsData[] ri = 
	        BaseElvis.gson.fromJson(szResult, RestaurantItemsData[].class);
	    return (ri);
	}
	MainElvis.logger.warning("No velocity Codes found!");
	return (null);
    }
    
}
