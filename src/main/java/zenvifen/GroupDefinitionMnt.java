/*
 * Runs a back-office screen that lists, creates, edits and deletes five kinds of groups: item
 * groups, department groups and baskets in the promodef tables, and restaurant menus and
 * lunchrooms in the restaurant tables. execute sets the group type and operator level, builds the
 * matching query and title, and sends every existing group to the GUI as numbered rows.
 * presentMask then opens the editor for one row. From there addRecord writes a new group or
 * rewrites the chosen one, and deleteGroupId removes it. These later calls read shared state that
 * the earlier ones fill (groupType, opLevel, tmpDataListArray, selectedId, isUpdate), so execute
 * must run first and presentMask must run before addRecord or deleteGroupId.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

/**
 * Holds the state of one maintenance session; a single instance is meant to be reused across the
 * GUI callbacks of that session.
 */
public class GroupDefinitionMnt implements MsgConstants {
	//OGGETTI CLASSE
	BaseElvis ws;
	//Lista strutture per memorizzare query del filtro - etc
	TmpData[] tmpDataListArray = null;
	/**
	 * leftListQuery is set by prepareItemSelector; when it is null, loadElements builds the
	 * left-list query itself.
	 */
	String mntTitle = "", 
			szGquery,
			leftListQuery = "",
			placeholder = "";
	/**
	 * groupIdToAdd holds the id returned by the header insert on add, and is overwritten with the
	 * selected group's id on update; elementOnRightList is the right-list length passed on when
	 * the left list is loaded.
	 */
	int selectedId = -1, groupIdToAdd = -1,
			opLevel,
			elementOnRightList = 0,
			groupType = 0;
	/**
	 * Set by presentMask and forced to false by an interactive delete; it decides whether
	 * addRecord opens a transaction and whether deleteGroupEntries keeps the header row.
	 */
	boolean isUpdate = false;
	/**
	 * Last list loaded by getTargetGroupList; the code refills it on each editor opening.
	 */
	private TmpData[] levels = null;
	/**
	 * The numeric value of each type also goes into the SQL: it replaces TTTT in the list query
	 * and is stored as n0_type by createNewGroupDescr.
	 */
	private final int ITEMSGROUP = 0,
	DEPTSGROUP = 1,
	BASKETS = 2,
	REST_MENU = 3,
	REST_LUNCHR = 4;
	private String newSuffix;

	//COSTRUTTORE
	public GroupDefinitionMnt(BaseElvis ws) {
		this.ws = ws;
	}

	//METODO CHIAMATO PER AVVIARE L'UTILITY
	public void execute(int type) {
		// The false flag selects the restaurant menu tables without the _new suffix.
		execute(type, false);
	}
	
	public void execute(int type, boolean useRestItemsNew) {
		// groupType and opLevel must be set before the query and title are built, because both
		// builders switch on them.
		groupType = type;
		opLevel = ws.operatorLogIn.getOperatorLevel();

		szGquery = getProperQuery(useRestItemsNew);
		mntTitle = getProperTitle();
		showSelectableGroups();
	}
	
	/**
	 * Builds a two-line heading: the first line depends on the operator level (message 3200 at
	 * level 1, then company, company.logo, or company.logo plus store), and the second line is the
	 * message for the group type. Levels outside 1-4 give an empty string.
	 */
	private String getProperTitle() {
		String tmp = "";
		switch (opLevel) {
		case 1:
			tmp = ws.lh.getMsg(3200,0) + "<BR>";
			switch(groupType) {
			case ITEMSGROUP:
				tmp += ws.lh.getMsg(3201, 0);
				break;
			case DEPTSGROUP:
				tmp += ws.lh.getMsg(3202, 0);
				break;
			case BASKETS:
				tmp += ws.lh.getMsg(3203, 0);
				break;
			case REST_MENU:
				tmp += ws.lh.getMsg(900, 0);
				break;
			case REST_LUNCHR:
				tmp += ws.lh.getMsg(950, 0);
				break;
			}
			break;
		case 2:
			tmp = ws.getCompanyDescr(ws.operatorLogIn.getCompany()) + "<BR>";
			switch(groupType) {
			case ITEMSGROUP:
				tmp += ws.lh.getMsg(3201, 0);
				break;
			case DEPTSGROUP:
				tmp += ws.lh.getMsg(3202, 0);
				break;
			case BASKETS:
				tmp += ws.lh.getMsg(3203, 0);
				break;
			case REST_MENU:
				tmp += ws.lh.getMsg(900, 0)
				;
				break;
			case REST_LUNCHR:
				tmp += ws.lh.getMsg(950, 0);
				break;
			}
			break;
		case 3:
			tmp = ws.getCompanyDescr(ws.operatorLogIn.getCompany()) + "."
					+ ws.getLogoDescr(ws.operatorLogIn.getLogo()) + "<BR>";
			switch(groupType) {
			case ITEMSGROUP:
				tmp += ws.lh.getMsg(3201, 0);
				break;
			case DEPTSGROUP:
				tmp += ws.lh.getMsg(3202, 0);
				break;
			case BASKETS:
				tmp += ws.lh.getMsg(3203, 0);
				break;
			case REST_MENU:
				tmp += ws.lh.getMsg(900, 0);
				break;
			case REST_LUNCHR:
				tmp += ws.lh.getMsg(950, 0);
				break;
			}
			break;
		case 4:
			tmp = ws.getCompanyDescr(ws.operatorLogIn.getCompany()) + "."
					+ ws.getLogoDescr(ws.operatorLogIn.getLogo()) + "<BR>";
			tmp += ws.getStoreDescr(ws.operatorLogIn.getStore()) + " ";
			switch(groupType) {
			case ITEMSGROUP:
				tmp += ws.lh.getMsg(3201, 0);
				break;
			case DEPTSGROUP:
				tmp += ws.lh.getMsg(3202, 0);
				break;
			case BASKETS:
				tmp += ws.lh.getMsg(3203, 0);
				break;
			case REST_MENU:
				tmp += ws.lh.getMsg(900, 0);
				break;
			case REST_LUNCHR:
				tmp += ws.lh.getMsg(950, 0);
				break;
			}
			break;
		}
		return tmp;
	}

	private String getProperQuery() {
		return getProperQuery(false);
	}
	
	/**
	 * Starts from the TmpData query for the group type and appends a scope filter for the operator
	 * level. Level 1 sees company-wide rows (company not 0, logo 0, store 0). Level 2 sees its
	 * company's logo-wide rows (logo not 0, store 0). Level 3 sees every row of its logo. Level 4
	 * sees only its own store. Any other level adds no filter.
	 */
	private String getProperQuery(boolean useRestItemsNew) {
		String localq = TmpData.query_group_definition;
		if (groupType == REST_MENU)  {
			// The whole menu query is lowercased first, so the replace has to match the lowercase
			// table name to point it at menu_descr_new.
			localq = useRestItemsNew ? 
					TmpData.query_restaurant_menu.toLowerCase().replace("restaurant.menu_descr", "restaurant.menu_descr_new") : 
						TmpData.query_restaurant_menu;
		} else if (groupType == REST_LUNCHR) {
			localq = TmpData.query_lunchroom_descr;
		}
		switch (opLevel) {
		case 1:
			localq += " AND  n0_company_id <> 0" + " AND n0_logo_id = 0"
			+ " AND n0_store_id = 0";
			break;
		case 2:
			localq += " AND n0_company_id = " + ws.operatorLogIn.getCompany()
			+ " AND n0_logo_id <> 0" + " AND n0_store_id = 0";
			break;
		case 3:
			localq += " AND n0_company_id = " + ws.operatorLogIn.getCompany()
			+ " AND n0_logo_id = " + ws.operatorLogIn.getLogo();
			break;
		case 4:
			localq += " AND n0_company_id = " + ws.operatorLogIn.getCompany()
			+ " AND n0_logo_id = " + ws.operatorLogIn.getLogo()
			+ " AND n0_store_id = " + ws.operatorLogIn.getStore();
			break;
		}
		// Only the promo types get ordering and the type number; for BASKETS the first TTTT
		// becomes 2, which is appended after the sort clause has already been added.
		if (groupType == ITEMSGROUP || groupType == DEPTSGROUP
				|| groupType == BASKETS) {
			localq += " order by descr";
			localq = localq.replaceFirst("TTTT", "" + groupType);
		}
		return localq;
	}

	// Raddoppia gli apici per usare il testo dentro una stringa SQL
	private static String sqlQuote(String text) {
		// Doubles each single quote, so O'Brien becomes O''Brien inside a quoted literal. Null
		// returns null, which string concatenation then writes as the text null.
		return text == null ? null : text.replace("'", "''");
	}

	// Restituisce il testo come numero SQL, altrimenti come stringa SQL
	private static String sqlNumber(String text) {
		// Trims the text and tests it as a number. Null or any casing of "null" gives SQL null. A
		// number is rewritten by BigDecimal in plain form, so " 12.50 " gives 12.50 and "1E3"
		// gives 1000. Anything else is quoted with sqlQuote, so A1 gives 'A1'.
		if (text == null || text.trim().equalsIgnoreCase("null")) {
			return "null";
		}
		try {
			return new BigDecimal(text.trim()).toPlainString();
		} catch (NumberFormatException e) {
			return "'" + sqlQuote(text) + "'";
		}
	}

	// METODO CHE INTERAGISCE CON CLIENT JAVASCRIPT L'ARRAY DI ELEMENTI
	// FILTRATO
	private void showSelectableGroups() {
		// TODO: manca la gestione errori!!!!
		String datatype = "";
		String callback = "";
		String headerId = "";
		String headerDescr = "";

		// A groupType outside the five constants leaves every label empty.
		switch (groupType) {
		case ITEMSGROUP:
			datatype = "itemgroup";
			// Stored in the field, not a local, because prepareItemSelector and the header row
			// below also read it.
			placeholder = ws.lh.getMsg(3204, 0); 
			callback = "ADD_RECORD_ITEMGROUP";
			headerId = ws.lh.getMsg(3207, 0);
			headerDescr = ws.lh.getMsg(3210, 0);
			break;

		case DEPTSGROUP:
			datatype = "deptgroup";
			placeholder = ws.lh.getMsg(3205, 0);
			callback = "ADD_RECORD_DEPTGROUP";
			headerId = ws.lh.getMsg(3208, 0);
			headerDescr = ws.lh.getMsg(3211, 0);
			break;

		case BASKETS:
			datatype = "baskets";
			placeholder = ws.lh.getMsg(3206, 0);
			callback = "ADD_RECORD_BASKET";
			headerId = ws.lh.getMsg(3209, 0);
			headerDescr = ws.lh.getMsg(3212, 0);
			break;
		case REST_MENU:
			datatype = "restmenu";
			placeholder = ws.lh.getMsg(903, 0);			
			callback = "ADD_RECORD_RESTMENU";
			headerId = ws.lh.getMsg(901, 0);
			headerDescr = ws.lh.getMsg(902, 0);
			break;
		case REST_LUNCHR:
			datatype = "restroom";
			placeholder = ws.lh.getMsg(953, 0);			
			callback = "ADD_RECORD_RESTROOM";
			headerId = ws.lh.getMsg(951, 0);
			headerDescr = ws.lh.getMsg(952, 0);
			break;
		}

		JsonObjectNodeBuilder parm;

		// OPEN WINDOW
		ws.gS.prompt(2, 0, datatype, "ADD_DEL_REPLACE", mntTitle,
				placeholder, callback, false, false, null, ws);

		// RIEMPIO LISTA RECORDS
		MainElvis.logger.info("EXECUTING: " + szGquery);

		String q_result = null;
		q_result = SendYB.execute(1008, szGquery, ws);
		MainElvis.logger.info("Result: " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			// This array is kept for the whole session; later calls look up the group id at
			// selectedId in it.
			tmpDataListArray = BaseElvis.gson.fromJson(q_result,
					TmpData[].class);

			// Header
			parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0),
					new ParmVal("Title", mntTitle),
					new ParmVal("Label", placeholder),
					new ParmVal("label1", "|"),
					new ParmVal("data1", headerId),
					new ParmVal("label2", "|"),
					new ParmVal("data2", headerDescr),
					new ParmVal("label3", "EMPTY"),
					new ParmVal("data3", "0"),
					new ParmVal("label4", "EMPTY"),
					new ParmVal("data4", "0"),
					new ParmVal("label5", "EMPTY"),
					new ParmVal("data5", "0"));
			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null,
					null, 0, ws);

			MainElvis.logger
			.info("Len is " + tmpDataListArray.length);

			// Null entries are skipped but still use up an index, so numbering stays aligned with
			// the array positions.
			for (int aa = 0; aa < tmpDataListArray.length; aa++) {
				if (tmpDataListArray[aa] != null) {
					MainElvis.logger.fine("Code "
							+ tmpDataListArray[aa].id);
					MainElvis.logger.fine("Descr "
							+ tmpDataListArray[aa].descr);
					parm = ws.jsonFactory.BuildParms(new ParmVal("index",
							aa + 1), new ParmVal("label1", "|"),
							new ParmVal("data1", tmpDataListArray[aa].id),
							new ParmVal("label2", "|"),
							new ParmVal("data2", tmpDataListArray[aa].descr),
							new ParmVal("label3", "EMPTY"),
							new ParmVal("data3", "0"),
							new ParmVal("label4", "EMPTY"),
							new ParmVal("data4", "0"),
							new ParmVal("label5", "EMPTY"),
							new ParmVal("data5", "0"));
					ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE",
							parm, null, null, 0, ws);
				}
			}
		}
	}

	// SUPPORTO FUNZIONI AddItems - ADMIN
	private int createRestaurantGroupDescr(String entityId, String descr, boolean useRestaurantItemsNew) {
		String q_result = null;
		String query_group_descr = null;
		// get system date
		Date date = new Date();
		SimpleDateFormat simpleDateformat = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss.SSS");
		// Stored as text in dt_created_when, using the server's local time, e.g. 2000-01-31
		// 14:05:09.123 in this format.
		String now = simpleDateformat.format(date);
		String szUserId = ws.operatorLogIn.getOperator();
		// This local hides the field of the same name; only the menu insert uses it, choosing
		// between menu_descr and menu_descr_new and their id sequences.
		String newSuffix = useRestaurantItemsNew ? "_new" : "";
		if (groupType == REST_MENU) {
			query_group_descr = "INSERT INTO  restaurant.menu_descr" + newSuffix
					+ " (n0_id, sz_descr, n0_company_id, n0_logo_id, n0_store_id, n0_device_group_id, n0_device_id, sz_icon, sz_created_by, dt_created_when) "
					+ " VALUES (nextval('restaurant.menu_descr"+newSuffix+"_n0_id_seq_1'),"
					+ " '"
					+ sqlQuote(descr)
					+ "'"
					+ ", :<companyId>, :<logoId>, :<storeId>, :<devGrpId>, :<deviceId>, 'default.png', '"
					+ szUserId + "', '" + now + "') RETURNING n0_id";
		} else if (groupType == REST_LUNCHR) {
			// n0_sequence is set to one more than the highest sequence already used in the same
			// company, logo and store, so the new lunchroom sorts last.
			query_group_descr = "INSERT INTO restaurant.lunchroom_descr (n0_id, sz_descr, n0_company_id, n0_logo_id, n0_store_id, n0_sequence) VALUES ("
					+ "NEXTVAL('restaurant.lunchroom_descr_n0_id_seq_1'), "
					+ "'"+sqlQuote(descr)+"', " 
					+ ":<companyId>, "
					+ ":<logoId>, "
					+ ":<storeId>, "
					+ " (SELECT MAX(n0_sequence)+1 FROM "
					+ "   restaurant.lunchroom_descr "
					+ "   WHERE n0_company_id = :<companyId>"
					+ "   AND n0_logo_id = :<logoId>"
					+ "   AND n0_store_id = :<storeId>)) RETURNING n0_id";
		}
		// replaceAll swaps every occurrence, which matters because the lunchroom query uses each
		// scope placeholder twice, once in VALUES and once in the sub-select.
		// Matcher.quoteReplacement stops $ or \ in the value from being read as group references.
		switch (opLevel) {
		case 1:
			query_group_descr = query_group_descr.replaceAll(
					":<companyId>", Matcher.quoteReplacement(sqlNumber(entityId)));
			query_group_descr = query_group_descr.replaceAll(
					":<logoId>", "0");
			query_group_descr = query_group_descr.replaceAll(
					":<storeId>", "0");
			query_group_descr = query_group_descr.replaceAll(
					":<devGrpId>", "null");
			query_group_descr = query_group_descr.replaceAll(
					":<deviceId>", "null");
			break;
		case 2:
			query_group_descr = query_group_descr.replaceAll(
					":<companyId>", "" + ws.operatorLogIn.getCompany());
			query_group_descr = query_group_descr.replaceAll(
					":<logoId>", Matcher.quoteReplacement(sqlNumber(entityId)));
			query_group_descr = query_group_descr.replaceAll(
					":<storeId>", "0");
			query_group_descr = query_group_descr.replaceAll(
					":<devGrpId>", "null");
			query_group_descr = query_group_descr.replaceAll(
					":<deviceId>", "null");

			break;
		case 3:
		case 4:
			query_group_descr = query_group_descr.replaceAll(
					":<companyId>", "" + ws.operatorLogIn.getCompany());
			query_group_descr = query_group_descr.replaceAll(
					":<logoId>", "" + ws.operatorLogIn.getLogo());
			query_group_descr = query_group_descr.replaceAll(
					":<devGrpId>", "null");
			query_group_descr = query_group_descr.replaceAll(
					":<deviceId>", "null");
			// At levels 3 and 4 the store comes either from the operator or from entityId, e.g.
			// "7" becomes 7 through sqlNumber.
			if (entityId.equalsIgnoreCase("null")) {
				query_group_descr = query_group_descr.replaceAll(
						":<storeId>", "" + ws.operatorLogIn.getStore());
				MainElvis.logger.info("Setting store <"
						+ ws.operatorLogIn.getStore() + ">");
			} else {
				query_group_descr = query_group_descr.replaceAll(
						":<storeId>", Matcher.quoteReplacement(sqlNumber(entityId)));
				MainElvis.logger.info("Setting store <" + entityId
						+ ">");
			}
			break;
		}

		MainElvis.logger.info("EXECUTING: " + query_group_descr);
		q_result = SendYB.execute(1000, query_group_descr, ws);
		MainElvis.logger.info("RESULT: " + q_result);

		if (BaseElvis.isQueryResultOk(q_result)) {
			// The id is read as the text between the first and second "=" of the answer, so an
			// answer ending in =42 gives 42.
			return Integer.parseInt(q_result.split("=")[1]);
		}
		return -1;
	}

	/**
	 * Inserts a promodef.group_descr row with message id 999 and n0_type = groupType. It returns
	 * the new id from the insert's own answer, or -1. assigned_level fills the company (level 1),
	 * the logo (level 2) or the store (levels 3 and 4).
	 */
	private int createNewGroupDescr(String assigned_level, String descr, boolean useRestaurantItemsNew) {

		String q_result = null;
		// The message id is fixed at 999, and the type is spliced in at build time, so only the
		// description and the scope placeholders are replaced below.
		String query_group_descr = "INSERT INTO promodef.group_descr (n0_msg_id, sz_descr, n0_company_id, n0_logo_id, n0_store_group_id, n0_store_id, n0_type) VALUES "
			+ "(999, 'DDDD', CCCC, LLLL, GGGG, SSSS, " + groupType + ") RETURNING n0_id";

		// quoteReplacement is needed because replaceAll would otherwise read $ or \ in the
		// description as regex replacement syntax.
		query_group_descr = query_group_descr.replaceAll("DDDD", Matcher.quoteReplacement(sqlQuote(descr)));

		MainElvis.logger.info("Operator Level: " + opLevel
				+ " Assigned Level: " + assigned_level);

		// Choose insert depending on level
		switch (opLevel) {
		case 1:
			// At level 1 the chosen entity becomes the company, and all lower levels are 0.
			query_group_descr = query_group_descr.replaceAll("CCCC",
					Matcher.quoteReplacement(sqlNumber(assigned_level)));
			query_group_descr = query_group_descr.replaceAll("LLLL", "0");
			query_group_descr = query_group_descr.replaceAll("GGGG", "0");
			query_group_descr = query_group_descr.replaceAll("SSSS", "0");
			break;
		case 2:
			query_group_descr = query_group_descr.replaceAll("CCCC",
					"" + ws.operatorLogIn.getCompany());
			query_group_descr = query_group_descr.replaceAll("LLLL",
					Matcher.quoteReplacement(sqlNumber(assigned_level)));
			query_group_descr = query_group_descr.replaceAll("GGGG", "0");
			query_group_descr = query_group_descr.replaceAll("SSSS", "0");

			break;
		case 3:
		case 4:
			query_group_descr = query_group_descr.replaceAll("CCCC",
					"" + ws.operatorLogIn.getCompany());
			query_group_descr = query_group_descr.replaceAll("LLLL",
					"" + ws.operatorLogIn.getLogo());
			// The store group column is 0 at every level.
			query_group_descr = query_group_descr.replaceAll("GGGG", "0");
			// assigned_level must not be a Java null; the text "null" falls back to the operator's
			// store.
			if (assigned_level.equalsIgnoreCase("null")) {
				query_group_descr = query_group_descr.replaceAll("SSSS",
						"" + ws.operatorLogIn.getStore());
				MainElvis.logger.info("Setting store <"
						+ ws.operatorLogIn.getStore() + ">");
			} else {
				query_group_descr = query_group_descr.replaceAll("SSSS",
						Matcher.quoteReplacement(sqlNumber(assigned_level)));
				MainElvis.logger.info("Setting store <" + assigned_level
						+ ">");
			}
			break;
		}

		MainElvis.logger
		.info("CREATE NEW PROMO GROUP, EXECUTING: " + query_group_descr);
		q_result = SendYB.execute(1000, query_group_descr, ws);
		MainElvis.logger.info("RESULT " + q_result);

		if (BaseElvis.isQueryResultOk(q_result)) {
			return Integer.parseInt(q_result.split("=")[1]);
		}

		return -1;
	}

	// metodo usato sia in Add che in Update
	private String deleteGroupEntries(boolean useRestItemsNew) {

		// def
		// costruisco query filtrata per id
		String menuCode = useRestItemsNew ? "n0_menu_descr_id" : "n0_id";
		String query_group_def = "DELETE FROM :<tablename> WHERE " + menuCode + " = :<groupId>";

		// descr
		String query_group_descr = "DELETE FROM :<tablename> WHERE n0_id = :<groupId>";
		String newSuffix = useRestItemsNew ? "_new" : "";

		if (groupType == REST_MENU) {
			query_group_descr = query_group_descr.replaceFirst(":<tablename>",
					"restaurant.menu_descr"+newSuffix);
			query_group_def = query_group_def.replaceFirst(":<tablename>",
					"restaurant.menu_def"+newSuffix);
		} else if (groupType == REST_LUNCHR) {
			query_group_descr = query_group_descr.replaceFirst(":<tablename>",
					"restaurant.lunchroom_descr");
			query_group_def = query_group_def.replaceFirst(":<tablename>",
					"restaurant.lunchroom_def");
		} else {
			query_group_descr = query_group_descr.replaceFirst(":<tablename>",
					"promodef.group_descr");
			query_group_def = query_group_def.replaceFirst(":<tablename>",
					"promodef.group_def");
		}

		// Both statements take the id of tmpDataListArray[selectedId], so prepareItemSelector must
		// have set selectedId.
		query_group_def = query_group_def.replaceFirst(":<groupId>",
				tmpDataListArray[selectedId].id);

		query_group_descr = query_group_descr.replaceFirst(":<groupId>",
				tmpDataListArray[selectedId].id);

		MainElvis.logger.info("EXECUTING: " + query_group_def);

		String q_result = SendYB.execute(1000, query_group_def, ws);
		MainElvis.logger.info("Result: " + q_result);
		if (!isUpdate) {
			if (q_result != null && q_result.endsWith("DONE")) {
				MainElvis.logger
				.info("EXECUTING: " + query_group_descr);

				q_result = SendYB.execute(1000,
						query_group_descr, ws);
				if (q_result != null)
					MainElvis.logger.info("Result: " + q_result);
			}
		}

		return q_result;
	}

	/**
	 * With dialog true, the user is asked to confirm and isUpdate is forced to false, so the
	 * header goes as well, and the outcome is shown after closing the maintenance window. With
	 * dialog false (the addRecord update path), there is no prompt and no dialog, and isUpdate
	 * stays as it was.
	 */
	public void deleteGroupId(boolean dialog, boolean useRestItemsNew) {
		if (dialog) {
			if (!ws.AreYouSure(
					ws.lh.getMsg(165, 0) + " "
					+ "Item groups", ws.lh
					.getMsg(37, 0)))
				return;
			isUpdate = false;
		}
		String q_result = deleteGroupEntries(useRestItemsNew);

		if (dialog) { // false in case of update
			ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null,
					null, null, 0, ws);
			String title = (ws.lh.getMsg(165, 0) + " " + "Item Group");
			String image = "notfound.png";
			// An answer ending in DONE counts as success; null or any other text counts as
			// failure.
			if (q_result != null && q_result.endsWith("DONE")) {
				title = "Group" + " " + ws.lh.getMsg(3071, 0);
				image = "congrats.png";
				MainElvis.logger.info("Result OK");
			} else {
				MainElvis.logger.info("Result KO");
			}

			ws.dialogMsg(title, "Query Result: " + q_result, image);
		}
	}

	/**
	 * Sets n0_device_id on the selected menu header, limited to the operator's company, logo and
	 * store, and also records who changed it and when. deviceId goes through sqlNumber, so "null"
	 * clears the column. It returns 0 on an OK answer and -1 otherwise.
	 */
	private int updateMenuDescr(String deviceId, boolean useRestItemsNew) {
		// get system date
		Date date = new Date();
		SimpleDateFormat simpleDateformat = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss.SSS");
		String now = simpleDateformat.format(date);
		String szUserId = ws.operatorLogIn.getOperator();
		String q_result = null;
		String newSuffix = useRestItemsNew ? "_new" : "";
		String queryMenuDescr = "UPDATE  restaurant.menu_descr"+newSuffix+" SET "
		+ " n0_device_id = " + sqlNumber(deviceId) + ","
		+ " sz_updated_by = '" + szUserId + "',"
		+ " dt_updated_when = '" + now + "'" + " WHERE"
		+ " n0_id = " + tmpDataListArray[selectedId].id
		+ " AND n0_company_id = "
		+ ws.operatorLogIn.getCompany()
		+ " AND n0_logo_id = "
		+ ws.operatorLogIn.getLogo()
		+ " AND n0_store_id = "
		+ ws.operatorLogIn.getStore();
		MainElvis.logger.info("EXECUTING: " + queryMenuDescr);
		q_result = SendYB.execute(1000, queryMenuDescr, ws);
		MainElvis.logger.info("RESULT: " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) {
			return 0;
		} else {
			return -1;
		}
	}

	// A Richiesta dal GUI: Aggiunge record e prepara la definizione del
	// gruppo
	public int addRecord(String level, String descr, JsonNode jsonParmsArray) {
		return addRecord(level, descr, jsonParmsArray, false);
	}
	
	/**
	 * On update it opens a transaction with BEGIN and deletes only the old member rows. For
	 * level-4 menus it then stores the device chosen in the combo, rolling back and returning -1
	 * if that fails. On add it inserts a new header and stops with -1 if no id comes back; this
	 * path has no transaction. Both paths then insert one member row per granted option. level is
	 * the combo choice: company, logo, store, or device for level-4 menus.
	 */
	public int addRecord(String level, String descr, JsonNode jsonParmsArray, boolean useRestaurantItemsNew) {
		int storeNum = 0;
		String q_result = null;
		HashMap<String, String> hashItemId_szCode = new HashMap<String, String>();
		// tmpDataListArray[selectedId] is only read when isUpdate is true, so an add never needs a
		// selection.
		String szAction = isUpdate ? "Updating Group " + tmpDataListArray[selectedId].id : "Adding Group ";
		
		MainElvis.logger.info(szAction + " description: " + descr);
		
		// if update -> begin
		if (isUpdate) {
			q_result = SendYB.execute(1000, "BEGIN", ws );
			MainElvis.logger.info("BEGIN: " + q_result);

			MainElvis.logger.info("Delete Group");

			// Nel caso di groupType == REST_MENU (non per tutti)
			// devo mantenere la hashmap con i dati da cancellare
			if(!useRestaurantItemsNew) {
				hashItemId_szCode = getRecordsWillBeDeleted(tmpDataListArray[selectedId].id);
			}
			deleteGroupId(false, useRestaurantItemsNew);
			
			// solo ristorante
			if (groupType == REST_MENU && opLevel == 4) {
				if (updateMenuDescr(level, useRestaurantItemsNew) == -1) {
					MainElvis.logger.severe("Error updating device id for Menu " + tmpDataListArray[selectedId].id);
					q_result = SendYB.execute(1000, "ROLLBACK", ws);
					MainElvis.logger.info("ROLLBACK result: " + q_result);
					return -1;
				}
			}
		} else {
			// is add
			if (groupType != REST_MENU && groupType != REST_LUNCHR) {
				groupIdToAdd = createNewGroupDescr(level, descr, useRestaurantItemsNew);
			} else {
				groupIdToAdd = createRestaurantGroupDescr(level, descr, useRestaurantItemsNew);
			}
			if (groupIdToAdd == -1) {
				MainElvis.logger
						.severe("Error adding new group!");
				return -1;
			}
		}

		// Level management
		if (opLevel == 1 || opLevel == 2) {
			storeNum = 0;
		} else if (opLevel == 3 || opLevel == 4) {
			// At levels 3 and 4 the text "null" picks LookupStore_id when it is not 0, else the
			// operator's store; otherwise the text is parsed, e.g. "12" gives store 12 and a
			// non-numeric text throws.
			if (level.equalsIgnoreCase("null")) {
				storeNum = ws.LookupStore_id != 0 ? ws.LookupStore_id : ws.operatorLogIn.getStore();
			} else {
				storeNum = Integer.parseInt(level);
			}
		}

		// delego al metodo specifico questo spinoso aspetto
		int defResult;
		if(groupType == REST_MENU) {			
			defResult = updateMenuDef(jsonParmsArray, useRestaurantItemsNew, hashItemId_szCode);
		} else if(groupType == REST_LUNCHR) {
			defResult = updateLunchroomDef(jsonParmsArray);
		} else {
			// Caso generale per items,deptgroup e basket
			defResult = updatePromoGroupDef(jsonParmsArray, storeNum);
		}
		// The member-insert methods have already rolled back an update on failure, so returning
		// here leaves no transaction open.
		if (defResult == -1) {
			return -1;
		}

		// COMMIT UPDATE and send result
		if (isUpdate) {
			MainElvis.logger.info("Committing update ...");
			q_result = SendYB.execute(1000, "COMMIT",ws);

			MainElvis.logger
			.info("COMMIT result: " + q_result);
		}

		// On add q_result is still null here, so showResult logs a warning and returns 0; on
		// update it reports the COMMIT answer.
		return showResult(q_result);

	}
	
	/**
	 * Maps each item code currently in the menu to its numeric n0_item_id. The query aliases the
	 * code as id and the item id as descr, so key = code and value = item id. It returns null when
	 * the menu has no rows.
	 */
	private HashMap<String, String> getRecordsWillBeDeleted(String menuId) {
		//Ottengo i dati che eliminerò in modo da riscrivere i rispettivi Id
		//Supporto tabella Items
		MainElvis.logger.info("getRecordsWillBeDeleted with menuId: " + menuId);
		HashMap<String, String> tmpHashMap = new HashMap<String, String>();
		String query = " SELECT md.n0_item_id as descr, " +
				"(SELECT sz_item_code FROM restaurant.items as ri " +
				" WHERE ri.n0_item_id = md.n0_item_id ) as id " +
				"FROM restaurant.menu_def as md " +
				"WHERE n0_id = :<groupId> ";
		
		query = query.replaceAll(":<groupId>", menuId);
		TmpData[] results = ws.loadListData(query, ws);
		for (TmpData td: results) {
			tmpHashMap.put(td.id, td.descr);
		}
		MainElvis.logger.info("HASMAP: " + tmpHashMap);
		return (results.length > 0 && !tmpHashMap.isEmpty()) ? tmpHashMap : null;
	}


	private int updateMenuDef(final JsonNode jsonParmsArray, final boolean useRestaurantItemsNew) {
		return updateMenuDef( jsonParmsArray,  useRestaurantItemsNew, null);
	}
	
	/**
	 * Inserts one menu_def row per GrantedOptions entry, taking the item code as the first word of
	 * its Descr ("A12 Pizza" gives A12). With the old tables, the numeric item id comes from the
	 * map. With the _new tables, a sub-select looks the code up in restaurant.items and marks the
	 * row active. It stops at the first answer that is neither null nor DONE, rolls back if this
	 * is an update, and returns -1. Otherwise it returns showResult of the last answer.
	 */
	private int updateMenuDef(final JsonNode jsonParmsArray, final boolean useRestaurantItemsNew, final HashMap hashItemId_szCode) {
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("GrantedOptions", jsonParmsArray);
		TmpData tmpD = new TmpData();
		String q_result = null;
		String szItemId = null;
		String newSuffix = useRestaurantItemsNew ? "_new " : "";
		String menuDescrId = useRestaurantItemsNew ? "n0_menu_descr_id" : "n0_id";
		String item = useRestaurantItemsNew ? "sz_item_code" : "n0_item_id";

		for (JsonNode n : jsonParms) {
			MainElvis.logger.info("jsonparm GroupDef: "
					+ n.toString());
			String query_insert_old = "INSERT INTO restaurant.menu_def" + newSuffix + " (" + menuDescrId + ", " + item + ")" 
			+ " VALUES (:<groupId>," + " :<itemId>)";
			
			String query_insert_new = "INSERT INTO restaurant.menu_def" + newSuffix + " (" + menuDescrId + ", " + item + " , bl_active)" 
			+ " VALUES (:<groupId>," + " (SELECT " + item + " FROM restaurant.items " + " WHERE sz_item_code = ':<itemId>' LIMIT 1) "+", true)";
			
			String tt = n.getStringValue("Descr");
			String[] tmp = tt.split(" ", 2);
			szItemId = tmp[0];
			
			if (!isUpdate) {
				MainElvis.logger.info("Id: " + tmpD.id
						+ "Code is: " + groupIdToAdd);
			} else {
				// On update every member row is attached to the selected group, replacing whatever
				// id an earlier add left in the field.
				groupIdToAdd = Integer
						.parseInt(tmpDataListArray[selectedId].id);
			}
			String query_insert = useRestaurantItemsNew ? query_insert_new : query_insert_old;
			query_insert = query_insert.replaceFirst(":<groupId>", ""
					+ groupIdToAdd);
			// Old tables: with the map {A12=57}, the value becomes 57; a code missing from the
			// map, or a null map, gives the text null. New tables: the code is quoted because the
			// sub-select compares it as a string.
			query_insert = query_insert.replaceFirst(":<itemId>", Matcher.quoteReplacement(useRestaurantItemsNew ? 
					sqlQuote(szItemId) : (hashItemId_szCode != null ? hashItemId_szCode.get(szItemId) : null) + ""));
			
			MainElvis.logger.info("EXECUTE: " + query_insert);
			q_result = SendYB.execute(1000, query_insert, ws);
			MainElvis.logger.info("QUERY RESULT: "
					+ q_result);
			// A null answer is treated like DONE and the loop continues.
			if(q_result == null)
				continue;
			else if(q_result.endsWith("DONE"))
				continue;
			else
				break;
		}
		if(q_result == null || q_result.endsWith("DONE")) {
		
			return showResult(q_result);
		} else {
			if (isUpdate) { // ROLLBACK
				MainElvis.logger.info("ERROR UPDATING menu_def");
				q_result = SendYB.execute(1000, "ROLLBACK",
						ws);
				MainElvis.logger.info("ROLLBACK result: "
						+ q_result);
			}
		}
		return -1;		
	}
	
	/**
	 * Same loop as updateMenuDef but for lunchroom tables: the first word of each Descr is the
	 * table id, passed through sqlNumber, so "5 Terrace" inserts 5 and a non-numeric word is
	 * inserted as a quoted string. On a failing answer it rolls back an update and returns -1.
	 */
	private int updateLunchroomDef(final JsonNode jsonParmsArray) {
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("GrantedOptions", jsonParmsArray);
		TmpData tmpD = new TmpData();
		String q_result = null;
		String szTableId = null;

		for (JsonNode n : jsonParms) {
			String query_insert = "INSERT INTO restaurant.lunchroom_def (n0_id, n0_table_id) VALUES (:<groupId>, :<tableId>)";
			String tt = n.getStringValue("Descr");
			String[] tmp = tt.split(" ", 2);
			szTableId = tmp[0];
			if (!isUpdate) {
				MainElvis.logger.info("Id: " + tmpD.id
						+ "Code is: " + groupIdToAdd);
			} else {
				groupIdToAdd = Integer
						.parseInt(tmpDataListArray[selectedId].id);
			}
			query_insert = query_insert.replaceFirst(":<groupId>", ""
					+ groupIdToAdd);
			query_insert = query_insert.replaceFirst(":<tableId>", Matcher.quoteReplacement(""
					+ sqlNumber(szTableId)));
			
			MainElvis.logger.info("EXECUTE: " + query_insert);
			q_result = SendYB.execute(1000, query_insert, ws);
			MainElvis.logger.info("QUERY RESULT: "
					+ q_result);
			if(q_result == null)
				continue;
			else if(q_result.endsWith("DONE"))
				continue;
			else
				break;
		}
		if(q_result == null || q_result.endsWith("DONE")) {
			return showResult(q_result);
		} else {
			if (isUpdate) { // ROLLBACK
				MainElvis.logger.info("ERROR UPDATING Lunchroom_def");
				q_result = SendYB.execute(1000, "ROLLBACK",
						ws);
				MainElvis.logger.info("ROLLBACK result: "
						+ q_result);
			}
		}
		return -1;		
	}


	/**
	 * Inserts one group_def row per GrantedOptions entry. Descr must hold a code and a description
	 * separated by a space; a one-word Descr throws on tmp[1]. For item groups the code is mapped
	 * through getInternalCode for storeNum, falling back to the typed code when that returns null.
	 * It stops on the first failing answer, rolls back an update, and returns -1.
	 */
	private int updatePromoGroupDef(final JsonNode jsonParmsArray, final int storeNum) {
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("GrantedOptions", jsonParmsArray);
		TmpData tmpD = new TmpData();
		String szQty = null;
		String szAmt = null;
		String szCode = null;
		String q_result = null;

		for (JsonNode n : jsonParms) {
			String query_insert = "INSERT INTO promodef.group_def (n0_id, sz_code, n0_qty_trigger, n0_amt_trigger, bl_get_discount_portion, sz_code_desc) VALUES"
				+ " (IIII, 'CCCC', QQQQ, AAAA, 'FFFF', 'DDDD')";
			String tt = n.getStringValue("Descr");
			String[] tmp = tt.split(" ", 2);
			tmpD.id = tmp[0];
			tmpD.descr = tmp[1];

			// get item code
			if (groupType == ITEMSGROUP) {
				szCode = ws.getInternalCode(tmpD.id, storeNum);
				if (szCode == null) {
					szCode = tmpD.id;
				}
			} else {
				szCode = tmpD.id;
			}

			if (!isUpdate) {
				MainElvis.logger.info("Id: " + tmpD.id
						+ "Code is: " + groupIdToAdd);
			} else {
				groupIdToAdd = Integer
						.parseInt(tmpDataListArray[selectedId].id);
			}

			// check new and old format for Qty, Amt values
			if (n.isNumberValue("Qty")) {
				szQty = n.getNumberValue("Qty");
			} else {
				szQty = n.getStringValue("Qty");
			}
			if (n.isNumberValue("Amt")) {
				szAmt = n.getNumberValue("Amt");
			} else {
				szAmt = n.getStringValue("Amt");
			}

			// replace query strings
			query_insert = query_insert.replaceFirst("IIII", ""
					+ groupIdToAdd);
			query_insert = query_insert.replaceFirst("CCCC", Matcher.quoteReplacement(""
					+ sqlQuote(szCode)));
			query_insert = query_insert.replaceFirst("DDDD", Matcher.quoteReplacement(""
					+ sqlQuote(tmpD.descr)));
			query_insert = query_insert.replaceFirst("QQQQ", Matcher.quoteReplacement(sqlNumber(szQty)));
			query_insert = query_insert.replaceFirst("AAAA", Matcher.quoteReplacement(sqlNumber(szAmt)));
			// DiscFlag fills a quoted boolean literal, 'true' or 'false'.
			query_insert = query_insert.replaceFirst("FFFF", n
					.getBooleanValue("DiscFlag") ? "true"
							: "false");

			MainElvis.logger.info("EXECUTE: " + query_insert);
			q_result = SendYB.execute(1000, query_insert, ws);
			MainElvis.logger.info("QUERY RESULT: "
					+ q_result);
			if(q_result == null)
				continue;
			else if(q_result.endsWith("DONE"))
				continue;
			else
				break;
		}
		if(q_result == null || q_result.endsWith("DONE")) {
			return showResult(q_result);
		} else {
			if (isUpdate) { // ROLLBACK
				MainElvis.logger.info("ERROR UPDATING Group");
				q_result = SendYB.execute(1000, "ROLLBACK",
						ws);
				MainElvis.logger.info("ROLLBACK result: "
						+ q_result);
			}
		}
		return -1;
	}

	/**
	 * A null answer shows no dialog and returns 0. An answer ending in DONE shows the success
	 * title with congrats.png and returns 0. Anything else shows the failure title with
	 * notfound.png and returns -1.
	 */
	private int showResult(String res) {
		String title = ws.lh.getMsg(3219, 0);
		String image = "notfound.png";
		int rc = -1;
		if (res == null) {
			MainElvis.logger.warning("WARNING received null result impossible to show dialog");
			return 0;
		}
		MainElvis.logger.info("Result : " + res);
		if (res.endsWith("DONE")) {
			title = ws.lh.getMsg(3220, 0) + " " + ws.lh.getMsg(167, 0);
			image = "congrats.png";
			rc = 0;
		}
		ws.dialogMsg(title, ws.lh.getMsg(3064, 0), image);
		return rc;
	}

	// Update Body Lists
	private Object[] loadElements(final String group, boolean useRestaurantItemsNew) {
		String localquery = null;
		String q_result = null;
		String newSuffix = useRestaurantItemsNew ? "_new " : "";
		String menuDescrId = useRestaurantItemsNew ? "n0_menu_descr_id" : "n0_id";
		String item = useRestaurantItemsNew ? "sz_item_code" : "n0_item_id";
		//Se ho group == null carico la lista "a sinistra",
		//altrimenti leggo gli elementi del gruppo
		if(group == null) {
			if(leftListQuery != null) {
				localquery = leftListQuery;
				MainElvis.logger.info("Left List will be populated with: " + localquery);
			} else if(groupType == REST_MENU || groupType == REST_MENU) {
				localquery = "SELECT restaurant.items.sz_item_code AS id, restaurant.items.sz_short_descr AS descr FROM restaurant.items "
						+ "WHERE restaurant.items.n0_company_id = "+ws.operatorLogIn.getCompany();
				// Levels 1 and 2 see every item of the company, level 3 only its logo's items, and
				// level 4 only its store's items.
				if(opLevel == 3) {
					localquery+= " AND restaurant.items.n0_logo_id = "+ws.operatorLogIn.getLogo();
				} else if( opLevel == 4 ) {
					localquery+= " AND restaurant.items.n0_logo_id = "+ws.operatorLogIn.getLogo()+
					" AND restaurant.items.n0_store_id = "+ws.operatorLogIn.getStore();
				}
			} else { //Lascio intatta query precedente
				localquery = ws.groupBuilderFilter.getLeftListQuery();
			}
		} else if (groupType == REST_MENU) {
			localquery = "SELECT restaurant.items.sz_item_code AS id, restaurant.items.sz_short_descr AS descr FROM restaurant.menu_def"+newSuffix+", restaurant.items " +
					" WHERE" +
					" restaurant.menu_def"+newSuffix+"."+item+" = restaurant.items."+item+
					" AND restaurant.menu_def"+newSuffix+"."+menuDescrId+" = " + group;
		} else if (groupType == REST_LUNCHR) {
			localquery = "SELECT restaurant.lunchroom_def.n0_table_id AS id, restaurant.tables.sz_descr AS descr FROM " +
								"restaurant.lunchroom_def, restaurant.tables " +
									"WHERE restaurant.lunchroom_def.n0_table_id = restaurant.tables.n0_table_id" +
									" AND restaurant.lunchroom_def.n0_id = "+ group;
		} else {
			// The promo member query also returns the quantity, amount and discount columns, which
			// ItemsGroupDef carries for the editor.
			localquery = "SELECT sz_code as id, sz_code_desc as descr, n0_qty_trigger, n0_amt_trigger, bl_get_discount_portion "
				+ " FROM promodef.group_def"
				+ " WHERE promodef.group_def.n0_id = " + group;
		}

		MainElvis.logger.info("EXECUTING: " + localquery);
		q_result = SendYB.execute(1008, localquery, ws);

		if (!BaseElvis.isQueryResultOk(q_result)) {
			return null;
		}

		MainElvis.logger.info("RESULT: " + q_result);
		if(groupType == REST_MENU || groupType == REST_LUNCHR) {
			TmpData[] restArray = BaseElvis.gson.fromJson(q_result, TmpData[].class);
			return restArray;
		} else {
			ItemsGroupDef[] dataListArray = BaseElvis.gson.fromJson(
					q_result, ItemsGroupDef[].class);
			return dataListArray;
		}
	}

	/**
	 * Loads the entries of the right-hand combo for the operator level: companies at level 1, the
	 * company's logos at level 2, the logo's stores at level 3, and at level 4 the store's devices
	 * for menus or just the operator's own store otherwise. At levels 3 and 4 an empty load
	 * triggers the MAINT error and returns null. The result is also kept in levels.
	 */
	private Object[] getTargetGroupList(final int level, final String code,
			final boolean isUpdate) {
		// TODO: gestire errori
		switch (level) {
		case 1:
			levels = ws
			.loadListData(
					"SELECT n0_company_id AS id, sz_company_name AS descr FROM system.companies",
					ws);
			break;
		case 2:
			levels = ws
			.loadListData(
					"SELECT n0_logo_id AS id, sz_logo_name AS descr FROM system.logos WHERE n0_company_id = "
					+ ws.operatorLogIn.getCompany(),
					ws);
			break;
		case 3:
			levels = ws
			.loadListData(
					"SELECT n0_store_id AS id, sz_description AS descr FROM system.store WHERE n0_logo_id = "
					+ ws.operatorLogIn.getLogo(), ws);
			if (levels == null) {
				ws.errorManager.exec("MAINT", "3", ws);
				return null;
			}
			break;
		case 4:
			if(groupType == REST_MENU) { //Recupero i devices dello store
				levels = ws.loadListData("SELECT "+
						" n0_device_id AS id, sz_description AS descr FROM system.devices WHERE n0_store_id = " + ws.operatorLogIn.getStore(), ws);
			} else {
				levels = ws.loadListData("SELECT n0_store_id AS id, sz_description AS descr FROM system.store WHERE n0_store_id = "
						+ ws.operatorLogIn.getStore(), ws);
			}
			if (levels == null) {
				ws.errorManager.exec("MAINT", "3", ws);
				return null;
			}
			break;
		}

		Object[] rightArrayList;
		if(level == 3) {
			rightArrayList = ws.loadObjectArray(levels, true);
		} else {
			rightArrayList = isUpdate ? ws.loadObjectArray(levels, false) : ws.loadObjectArray(levels, false);
		}
		return rightArrayList;
	}

	// Usato da prepareItemSelector
	private String getGroupDescr(final String groupId, boolean useRestaurantItemsNew) {
		// groupId is appended as is, with no quoting.
		String localquery = "SELECT sz_descr FROM :<tablename> WHERE n0_id =" + groupId;
		String q_result = null;
		String newSuffix = useRestaurantItemsNew ? "_new " : "";
		if (groupType == REST_MENU) {
			localquery = localquery.replaceFirst(
					":<tablename>",
					"restaurant.menu_descr" + newSuffix);
		} else if (groupType == REST_LUNCHR) {
			localquery = localquery.replaceFirst(
					":<tablename>",
					"restaurant.lunchroom_descr");
		} else {
			localquery = localquery.replaceFirst(
					":<tablename>",
					"promodef.group_descr");
		}
		q_result = SendYB.execute(1000, localquery, ws);
		if (BaseElvis.isQueryResultOk(q_result)) {
			// The description is the text between the first and second "=" of the answer.
			String[] tmp = q_result.split("=");
			return tmp[1];
		} else {
			MainElvis.logger.warning("Description for group " + groupId + " not found!");
			return null;
		}
	}

	/**
	 * Opens the group editor. It sets the title, action, callbacks and left-list source for the
	 * group type, fills the combo from getTargetGroupList and sends ITEM_SELECTOR_VIEW. In edit
	 * mode it adds the current description and a delete button. It then loads the right list
	 * (members, edit mode only) and, for every type except item groups, the left list.
	 */
	private void prepareItemSelector(final int counter, final int index, boolean useRestaurantItemsNew) {
		ArrayList<ParmVal> pArray = new ArrayList<ParmVal>();
		String szAction = "";
		String callback = "";
		String deletecallb = "";

		switch (groupType) {
		case ITEMSGROUP:
			mntTitle = ws.lh.getMsg(3213, 0);
			placeholder = ws.lh.getMsg(3204, 0);
			szAction = "ITEM_GROUP";
			callback = "ITEM_SELECTOR_CANCEL";
			deletecallb = "DELETE_RECORD_ITEMGROUP";
			pArray.add(new ParmVal("searchField", "CMD_SEARCH"));
			// Necessari solo in modifica
			if (isUpdate) {
				pArray.add(new ParmVal("qtyFldLabel", "Pcs"));
				pArray.add(new ParmVal("amtFldLabel", "Amt"));
				pArray.add(new ParmVal("flagFldLabel", "Disc"));
			}
			leftListQuery = null;
			break;
		case DEPTSGROUP:
			mntTitle = ws.lh.getMsg(3214, 0);
			placeholder = ws.lh.getMsg(3205, 0);
			szAction = "DEPARTMENT_GROUP";
			callback = "GROUP_SELECTOR_CANCEL";
			deletecallb = "DELETE_RECORD_DEPTGROUP";
			leftListQuery = ws.getDepartmentQuery(ws);
			break;
		case BASKETS:
			mntTitle = ws.lh.getMsg(3215, 0);
			placeholder = ws.lh.getMsg(3206, 0);
			szAction = "BASKET_GROUP";
			callback = "GROUP_SELECTOR_CANCEL";
			deletecallb = "DELETE_RECORD_BASKET";
			leftListQuery = ws.getItemGroupQuery(ws);
			break;
		case REST_MENU:
			mntTitle = ws.lh.getMsg(900, 0);
			placeholder = ws.lh.getMsg(903, 0);
			szAction = "REST_MENU_DEF";
			callback = "GROUP_SELECTOR_CANCEL";
			deletecallb = "DELETE_RECORD_RESTMENU";
			leftListQuery = null;
		break;
		case REST_LUNCHR:
			mntTitle = ws.lh.getMsg(950, 0);
			placeholder = ws.lh.getMsg(953, 0);
			szAction = "REST_LUNCHR_DEF";
			callback = "GROUP_SELECTOR_CANCEL";
			deletecallb = "DELETE_RECORD_RESTROOM";
			// This call may itself open a store-selection dialog through selectWorkingStore.
			leftListQuery = getRestaurantTablesQuery(ws);
			break;
		}
		
		Object[] comboList = getTargetGroupList(opLevel, null, isUpdate);
		JsonArrayNodeBuilder rArray = ws.jsonFactory.BuildParmsArray(comboList,
				MainElvis.logger);

		// Payload
		pArray.add(new ParmVal("Title", mntTitle));
		pArray.add(new ParmVal("Image", "login.png"));
		pArray.add(new ParmVal("Llabel", ws.lh.getMsg(3216, 0) + counter
				+ ws.lh.getMsg(3217, 0)));
		pArray.add(new ParmVal("Rlabel", ws.lh.getMsg(3218, 0)));
		pArray.add(new ParmVal("Rarray", rArray));
		pArray.add(new ParmVal("Button", ws.lh.getMsg(3195, 0)));
		pArray.add(new ParmVal("Action", szAction));
		pArray.add(new ParmVal("Placeholder", placeholder));
		pArray.add(new ParmVal("Callback", callback));
		pArray.add(new ParmVal("ExitButton", ws.lh.getMsg(3199, 0)));

		if (isUpdate) {
			// index is used directly as a position in tmpDataListArray.
			pArray.add(new ParmVal("Descr",
					getGroupDescr(tmpDataListArray[index].id, useRestaurantItemsNew)));
			pArray.add(new ParmVal("DelButton", ws.lh.getMsg(3197, 0)));
			pArray.add(new ParmVal("DeleteCallback", deletecallb));
		}

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray
				.toArray(new ParmVal[pArray.size()]));

		String s = ws.jsonFactory
				.Build("SAM", "GUI", "ITEM_SELECTOR_VIEW", " ", " ", 0, parm);
		try {
			ws.sendMessageJs(s);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
		}

		// Must be set before populateBodyList, which reads tmpDataListArray[selectedId] for the
		// right list and whose count then feeds the left list.
		selectedId = index;

		// riempio subito Body List
		if (isUpdate) {
			elementOnRightList = populateBodyList("rightBodyList", useRestaurantItemsNew);
		} else {
			elementOnRightList = 0;
		}
		// riempio subito Body List
		if (groupType != ITEMSGROUP) { // Tranne che per gli item, riempio da
			// subito anche la lista sx
			populateBodyList("leftBodyList", useRestaurantItemsNew);
		}
	}
	
	/**
	 * Lists the tables of the working store that no lunchroom of that store uses yet. If
	 * selectWorkingStore returns -1 (store query failed), the query filters on store -1.
	 */
	private String getRestaurantTablesQuery(BaseElvis ws) {
		int myStore = selectWorkingStore();
		// get lunchroom tables
		String szQuery = "SELECT n0_table_id AS id, sz_descr AS descr FROM "
				+ " restaurant.tables"
				+ " WHERE" + " n0_company_id = "
				+ ws.operatorLogIn.getCompany() + " AND n0_logo_id = "
				+ ws.operatorLogIn.getLogo() + " AND n0_store_id = "
				+ myStore
				+ " AND n0_table_id NOT IN"
				+ " (SELECT n0_table_id FROM restaurant.lunchroom_def"
				+ "  WHERE restaurant.lunchroom_def.n0_id IN"
				+ "  (SELECT n0_id FROM restaurant.lunchroom_descr WHERE"
				+ "   n0_company_id = "
				+ ws.operatorLogIn.getCompany()
				+ "   AND n0_logo_id = "
				+ ws.operatorLogIn.getLogo()
				+ "   AND n0_store_id = " + myStore + "))";
		return szQuery;
		
	}

	/**
	 * body must be "leftBodyList" or "rightBodyList"; any other value loads nothing and returns 0.
	 * The same string is sent as the GUI message type and as the key of the array. It returns the
	 * number of rows sent, which also appears in the label, e.g. 4 rows give the two messages
	 * around " 4 ".
	 */
	public int populateBodyList(String body, boolean useRestaurantItemsNew) {
		Object[] myList = null;
		ItemsGroupDef[] dataList = null;
		TmpData[] restaurantList = null;
		boolean isLeftList = false;
		int arrayLen = 0;

		MainElvis.logger.info("Populate body: " + body);
		if (body.equalsIgnoreCase("leftBodyList")) {
			myList = loadElements(null, useRestaurantItemsNew);
			if (myList == null) {
				return 0;
			}
			isLeftList = true; // ho caricato la lista sx
		}

		// The right list requires selectedId to point at a loaded row.
		if (body.equalsIgnoreCase("rightBodyList")) {
			myList = loadElements(tmpDataListArray[selectedId].id, useRestaurantItemsNew);
		}
		
		// The cast follows the same group-type rule loadElements used to choose the array type.
		if(groupType == REST_MENU || groupType == REST_LUNCHR) {
			restaurantList = (TmpData[]) myList;
			if (restaurantList != null) {
				arrayLen = restaurantList.length;
			}
		} else {
			dataList = (ItemsGroupDef[]) myList;
			if (dataList != null) {
				arrayLen = dataList.length;
			}
		}
		
		if (dataList == null && restaurantList == null) {
			return 0;
		}

		Object[] objArrayList;
		if(groupType == REST_MENU || groupType == REST_LUNCHR) {
			objArrayList = ws.loadObjectArray(restaurantList,
					isLeftList, elementOnRightList);
		} else {
			objArrayList = ws.loadObjectArray(dataList,
					isLeftList, elementOnRightList);
		}

		JsonArrayNodeBuilder Array = ws.jsonFactory.BuildParmsArray(
				objArrayList, MainElvis.logger);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
				body, Array), new ParmVal(
						"Llabel", ws.lh.getMsg(3216, 0)
						+ " " + arrayLen + " "
						+ ws.lh.getMsg(3217, 0)));
		String msg = ws.jsonFactory.Build("SAM", "GUI", body, " ", " ",
				0, parm);
		try {
			ws.sendMessageJs(msg);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
		}
		return arrayLen;
	}

	/**
	 * isUpdate must be set before prepareItemSelector, which reads it to choose the edit or add
	 * layout; groupId here is the row's position in tmpDataListArray.
	 */
	public void presentMask(int counter, boolean updateExisting, int groupId, boolean useRestaurantItemsNew) {
		isUpdate = updateExisting;
		prepareItemSelector(counter, groupId, useRestaurantItemsNew);
	}
	
	/**
	 * Returns the only store of the operator's logo. With several stores, it opens a selection
	 * dialog and returns the operator's own store immediately, so the choice is not part of this
	 * return value. It returns -1 when the query fails.
	 */
	private int selectWorkingStore() {
		String q_result = null;
		String szQuery = "SELECT n0_store_id as id, sz_description as descr FROM system.store WHERE n0_logo_id = " + ws.operatorLogIn.getLogo();
		q_result = SendYB.execute(1003, szQuery, ws);
		if(!BaseElvis.isQueryResultOk(q_result)) {
			MainElvis.logger.severe("Missing store definition for LOGO " + ws.operatorLogIn.getLogo());
			return -1;
		}
		TmpData[] dataListArray = BaseElvis.gson.fromJson(q_result,
				TmpData[].class);
		// A single store needs no prompt; its id is parsed from the row.
		if(dataListArray.length == 1) {
			return Integer.parseInt(dataListArray[0].id);
		}
		// create popup with stores list
		InputDataList[] inputDataList = new InputDataList[dataListArray.length];
		// Each store becomes a choice with its trimmed description as the label and its id as the
		// value.
		for (int j = 0; j < dataListArray.length; j++) {
			inputDataList[j] = new InputDataList(dataListArray[j].descr.trim(), dataListArray[j].id);
		}
		
		InputFieldsMask[] inputs = new InputFieldsMask[1];
		inputs[0] = new InputFieldsMask(1, "STORE", "Negozio", "", "SELECTFIELD",
			    "0", 0, 0, 1, 0, "", "", 0, 0, inputDataList, ws);
		
		JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(inputs, MainElvis.logger);
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "_Selezionare Negozio"), 
				new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
				new ParmVal("Callbackconfirm", "CMD_CREATE_TICKET"), 
				new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)),
				new ParmVal("Callbackabort", "CMD_INPUT_ABORT"),
				new ParmVal("Inputs", pArray));
		String s = ws.jsonFactory.Build(ws.myName, "GUI", "OPEN_INPUT_DIALOG", " ", " ", 0, parm);
		if (s != null) {
			try {
				ws.sendMessageJs(s);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		}
		return ws.operatorLogIn.getStore();
		
	}

}
