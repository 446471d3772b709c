/*
 * Lists, creates, edits and deletes store groups for the logged-in operator, sending GUI messages
 * as JSON through BaseElvis and SQL text through SendYB. execute shows the group list and caches
 * its rows in tmpDataListArray. presentMask opens an item-selector view, records the chosen row in
 * indexToUpdate and fills the left list with the logo's stores and, when editing, the right list
 * with the group's current stores. addRecord writes the description row and one store_group_def
 * row per chosen store; an edit first deletes the old rows inside BEGIN/COMMIT. execute must run
 * before an edit, because the later calls read tmpDataListArray[indexToUpdate].
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

public class StoreGroupMnt implements MsgConstants {

    /**
     * Set by presentMask; in addRecord, true means replace an existing group's store rows inside a
     * transaction, false means insert a new group.
     */
    boolean isUpdate = false;
    /**
     * Position in tmpDataListArray chosen by presentMask, or -1 before any mask is shown.
     */
    int indexToUpdate = -1;
    /**
     * Group rows decoded from the last showStoreGroup query; null until a query succeeds.
     */
    TmpData[] tmpDataListArray = null;

    /**
     * Copy of the left-list rows last sent, or null if that load failed.
     */
    TmpData[] leftOpt;
    int groupIdToAdd = -1;

    String Title;
    /**
     * Operator level cached by showStoreGroup and later read by loadStoreGroups to pick the target
     * list.
     */
    int level;
    /**
     * Number of rows sent to the right list; it is passed to loadObjectArray when the left list is
     * built.
     */
    int elementOnRightList = 0;

    /**
     * Shows every group of the operator's company and logo, including the add/delete/replace
     * prompt (isSearch is false).
     */
    public void execute(BaseElvis ws) {
        String query = getStoreGroupQuery(ws);
        showStoreGroup(query, false, ws);
    }

    /**
     * The flag must be set before loadStoreGroups, which reads it to choose both the query and the
     * mask layout; the returned array is just the null passed in.
     */
    public void presentMask(boolean updateExisting, int index, BaseElvis ws) {

        TmpFieldList[] fArray = null;

        if (updateExisting) {
            isUpdate = true;
        } else {
            isUpdate = false;
        }
        fArray = loadStoreGroups(updateExisting, fArray, index, ws);

    }

    /**
     * Returns 0 after a successful save and -1 otherwise. In create mode, level goes to
     * createNewStoreGroup as the company id (operator level 1) or the logo id (level 2); in update
     * mode it is ignored.
     */
    public int addRecord(String level, String descr, JsonNode jsonParmsArray, BaseElvis ws) {

        List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("GrantedOptions", jsonParmsArray);

        TmpData tmpD = new TmpData();
        int id = 0;
        int rc = -1;
        String q_result = null;
        MainElvis.logger.info(" Store With description " + descr);

        // The delete and the description update run inside the transaction, so a bad store row
        // below can roll them back together.
        if (isUpdate) {
            MainElvis.logger.info("Update group");
            //Opens a new transaction
            q_result = SendYB.execute(1000, "BEGIN", ws);
            MainElvis.logger.info("BEGIN" + ": " + q_result);

            MainElvis.logger.info(" Delete Group");
            deleteStoreGroupEntries(ws);
            updateStoreGroup(descr, ws);
        } else {
            MainElvis.logger.info(" It is not update skip delete");
            // Create mode opens no transaction, so any store rows inserted before a failure stay
            // in place.
            id = createNewStoreGroup(level, descr, ws);
            if (id == -1) {
                return -1;
            }
        }

        for (JsonNode n : jsonParms) {
            // The placeholders are filled with ints, so replaceFirst's regex handling of the
            // replacement has no effect here.
            String query_insert = "insert into system.store_group_def (n0_id, n0_store_id) values(IIII, SSSS)";
            String tt = n.getStringValue("Descr");
            // Each entry's Descr must be "<storeId> <text>": "12 Main Street" gives id "12" and
            // descr "Main Street". An entry without a space has no tmp[1] and throws.
            String tmp[] = tt.split(" ", 2);

            tmpD.id = tmp[0];
            tmpD.descr = tmp[1];
            int storeId;
            try {
                storeId = Integer.parseInt(tmpD.id);
            } catch (NumberFormatException e) {
                // A non-numeric id aborts the whole save; in update mode the rollback also undoes
                // the delete and the description change.
                if (isUpdate) {
                    q_result = SendYB.execute(1000, "ROLLBACK", ws);
                    MainElvis.logger.info("ROLLBACK" + ": " + q_result);
                }
                MainElvis.logger.warning("ERROR ADDING STORE GROUP");
                return -1;
            }
            if (!isUpdate) {
                MainElvis.logger.info("Id:" + tmpD.id + "Code is:" + id);
            } else {
                MainElvis.logger.info("Id:" + tmpD.id + "Code is:" + tmpDataListArray[indexToUpdate].id);
                // When editing, the group id is the existing row's id, not the 0 that id starts
                // with.
                id = Integer.parseInt(tmpDataListArray[indexToUpdate].id);

            }
            query_insert = query_insert.replaceFirst("IIII", "" + id);
            query_insert = query_insert.replaceFirst("SSSS", "" + storeId);
            MainElvis.logger.info("EXECUTing: " + query_insert);
            q_result = SendYB.execute(1000, query_insert, ws);

            // Only a non-null result that doesn't end in DONE aborts; a null result moves on to
            // the next row.
            if (q_result != null && !q_result.endsWith("DONE")) {
                // Be sure to rollback
                if (isUpdate) {
                    q_result = SendYB.execute(1000, "ROLLBACK", ws);
                    MainElvis.logger.info("ROLLBACK" + ": " + q_result);
                }
                MainElvis.logger.warning("ERROR ADDING STORE GROUP");
                return -1;
            }

        }

        // Reached only when every insert passed the check above.
        if (isUpdate) {
            q_result = SendYB.execute(1000, "COMMIT", ws);
            MainElvis.logger.info("COMMIT" + ": " + q_result);
        }

        String title = "UPDATE STORE GROUP";
        String image = "notfound.png";

        MainElvis.logger.info(" Result : " + q_result);
        // q_result holds the last call made, which is COMMIT in update mode or the last insert in
        // create mode. With an empty selection in create mode it stays null, so rc stays -1 even
        // though the group row was created.
        if (q_result != null && q_result.endsWith("DONE")) {
            title = " STORE GROUP " + " " + ws.lh.getMsg(167, 0);
            image = "congrats.png";
            rc = 0;
        }

        ws.dialogMsg(title, ws.lh.getMsg(3064, 0), image);
        return rc;

    }

    /**
     * When dialog is true, nothing is deleted unless the operator confirms. Only the descr row of
     * tmpDataListArray[indexToUpdate] is removed; the index argument is not read.
     */
    public void deleteStoreGroup(boolean dialog, int index, BaseElvis ws) {

        if (dialog && !ws.AreYouSure(ws.lh.getMsg(165, 0) + " " + "Store Groups", ws.lh.getMsg(37, 0))) {
            return;
        }

        String query = "delete from system.store_group_descr where n0_id = GGGG";
        query = query.replaceFirst("GGGG", tmpDataListArray[indexToUpdate].id);

        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("Result: " + q_result);

        // Without a dialog the result is only logged.
        if (dialog) {
            // Close Maintenance
            ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);
            String title = ws.lh.getMsg(165, 0) + " " + "Store Group";
            String image = "notfound.png";
            if (q_result != null && q_result.endsWith("DONE")) {
                title = "Store Group " + ws.lh.getMsg(3071, 0);
                image = "congrats.png";
                MainElvis.logger.info("Result OK");
            } else {
                MainElvis.logger.warning("Result KO!!");
            }

            ws.dialogMsg(title, "Query Result: " + q_result, image);
        }

    }

    /**
     * Appends the company, logo and sort clauses to the shared base query in TmpData.
     */
    private String getStoreGroupQuery(BaseElvis ws) {
        String query = TmpData.query_store_group;
        query += " where  n0_company_id = " + ws.operatorLogIn.getCompany() + " AND ";
        query += "n0_logo_id = " + ws.operatorLogIn.getLogo();
        query += " order by descr";
        return query;
    }

    /**
     * Returns the part of the text result after its first '=' (up to any next '='), or null when
     * the query fails.
     */
    private String getGroupDescr(String id, BaseElvis ws) {
        String query = "select system.store_group_descr.sz_descr from system.store_group_descr where n0_id = " + id;
        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = null;
        q_result = SendYB.execute(1000, query, ws);

        MainElvis.logger.info("RESULT: " + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {
            String tmp[] = q_result.split("=");
            return tmp[1];
        } else {
            return null;
        }
    }

    /**
     * Lists every store of the operator's logo, sorted by description.
     */
    private String getStoreListQuery(BaseElvis ws) {
        String query = TmpData.query_store_list;
        query += " where n0_logo_id = " + ws.operatorLogIn.getLogo();
        query += " order by descr";
        return query;
    }

    /**
     * Also caches the operator level in the field for loadStoreGroups. The local Title hides the
     * field of the same name.
     */
    private void showStoreGroup(String query, boolean isSearch, BaseElvis ws) {

        level = ws.operatorLogIn.getOperatorLevel();
        String Title;

        // Levels 1 to 3 each get their own title; any other level also includes the store in the
        // path.
        if (level == 1) {
            Title = "<font color='FF0000'> System </font> Store Group";
        } else if (level == 2) {
            Title = "<font color='FF0000'>" + ws.getCompanyDescr(ws.operatorLogIn.getCompany()) + "</font>"
                    + " " + "Store Group";
        } else if (level == 3) {
            Title = "<font color='FF0000'>" + ws.getCompanyDescr(ws.operatorLogIn.getCompany())
                    + "." + ws.getLogoDescr(ws.operatorLogIn.getLogo()) + "</font>"
                    + " " + "Store Group";
        } else {
            Title = "<font color='FF0000'>" + ws.getCompanyDescr(ws.operatorLogIn.getCompany())
                    + "." + ws.getLogoDescr(ws.operatorLogIn.getLogo())
                    + "." + ws.getStoreDescr(ws.operatorLogIn.getStore()) + "</font>"
                    + " " + "Store Group";
        }

        // Searches reuse the window already opened, so the prompt is sent only for a fresh
        // listing.
        if (!isSearch) {
            ws.gS.prompt(2,
                    0, "storegroup", "ADD_DEL_REPLACE", "STORE GROUP MAINTENANCE",
                    "Store Descr", "ADD_RECORD_STOREGROUP",
                    false, false, null, ws);
        }

        MainElvis.logger.info("EXECUTING " + query);
        String q_result = null;
        // Results from 1008 calls are decoded here as JSON arrays, while 1000 calls elsewhere are
        // read as text.
        q_result = SendYB.execute(1008, query, ws);
        if (BaseElvis.isQueryResultOk(q_result)) {
            tmpDataListArray = BaseElvis.gson.fromJson(q_result, TmpData[].class);
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                    new ParmVal("index", 0),
                    new ParmVal("Title", Title),
                    new ParmVal("Label", "Store Group Descr"),
                    new ParmVal("label1", "|"),
                    new ParmVal("data1", "Store Group Id"),
                    new ParmVal("label2", "|"),
                    new ParmVal("data2", "Store Group Descr"),
                    new ParmVal("label3", "EMPTY"),
                    new ParmVal("data3", "0"),
                    new ParmVal("label4", "EMPTY"),
                    new ParmVal("data4", "0"),
                    new ParmVal("label5", "EMPTY"),
                    new ParmVal("data5", "0"));
            // Index 0 carries the title and column headers, so data rows start at index 1.
            ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

            for (int aa = 0; aa < tmpDataListArray.length; aa++) {
                // A null row is skipped but still takes up its index, so GUI indexes stay equal to
                // array position plus one.
                if (tmpDataListArray[aa] != null) {
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("index", aa + 1),
                            new ParmVal("label1", "|"),
                            new ParmVal("data1", tmpDataListArray[aa].id),
                            new ParmVal("label2", "|"),
                            new ParmVal("data2", tmpDataListArray[aa].descr),
                            new ParmVal("label3", "EMPTY"),
                            new ParmVal("data3", "0"),
                            new ParmVal("label4", "EMPTY"),
                            new ParmVal("data4", "0"),
                            new ParmVal("label5", "EMPTY"),
                            new ParmVal("data5", "0"));
                    ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

                }
            }

        }

    }

    /**
     * Update mode needs tmpDataListArray[index] from an earlier showStoreGroup. The mask is sent
     * first, then the right list, then the left list.
     */
    private TmpFieldList[] loadStoreGroups(boolean updateMode, TmpFieldList[] fArray, int index, BaseElvis ws) {

        MainElvis.logger.info("Load Store Groups for display");
        Object[] comboList;
        if (isUpdate) {
            // The group's id is passed only when editing; a new group has no id to look up yet.
            comboList = getTargetGroupList(level, tmpDataListArray[index].id, updateMode, ws);
        } else {
            comboList = getTargetGroupList(level, null, updateMode, ws);
        }

        JsonArrayNodeBuilder rArray = ws.jsonFactory.BuildParmsArray(comboList, MainElvis.logger);
        JsonObjectNodeBuilder parm;

        // A new group gets localized labels; an edit also gets the current description and a
        // Delete button wired to DELETE_RECORD_STOREGROUP.
        if (!isUpdate) {

            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(51609, 0)),
                    new ParmVal("Image", "login.png"),
                    new ParmVal("Llabel", ws.lh.getMsg(51610, 0)),
                    new ParmVal("Rlabel", ws.lh.getMsg(51611, 0)),
                    new ParmVal("Rarray", rArray),
                    new ParmVal("Button", "Save"),
                    new ParmVal("Action", "STORE_GROUP"),
                    new ParmVal("Placeholder", "Store Group Description"),
                    new ParmVal("Callback", "GROUP_SELECTOR_CANCEL"),
                    new ParmVal("ExitButton", "EXIT")
            );

        } else {

            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", "STORE GROUP"),
                    new ParmVal("Image", "login.png"),
                    new ParmVal("Llabel", "STORE LIST"),
                    new ParmVal("Rlabel", "Store Group Details"),
                    new ParmVal("Rarray", rArray),
                    new ParmVal("Descr", getGroupDescr(tmpDataListArray[index].id, ws)),
                    new ParmVal("Button", "Save"),
                    new ParmVal("Action", "STORE_GROUP"),
                    new ParmVal("Placeholder", "Store Group "),
                    new ParmVal("Callback", "GROUP_SELECTOR_CANCEL"),
                    new ParmVal("DelButton", "Delete"),
                    new ParmVal("DeleteCallback", "DELETE_RECORD_STOREGROUP"),
                    new ParmVal("ExitButton", "EXIT")
            );
        }
        String s = ws.jsonFactory.Build("SAM", "GUI", "ITEM_SELECTOR_VIEW", " ", " ", 0, parm);

        try {
            ws.sendMessageJs(s);
        } catch (IOException e) {
            MainElvis.logger.logException(e);
        }
        // Must be set before populateBodyList, which reads tmpDataListArray[indexToUpdate] for the
        // right list.
        indexToUpdate = index;
        isUpdate = false;
        if (updateMode) {

            // The right list is loaded first so its row count is known when the left list is
            // built; the flag ends up equal to updateMode.
            elementOnRightList = populateBodyList("rightBodyList", ws);
            isUpdate = true;
        } else {
            // A new group starts with an empty right list.
            elementOnRightList = 0;
        }

        populateBodyList("leftBodyList", ws);

        return fArray;
    }

    /**
     * body is both the list chosen and the GUI message key. A name other than the two below, or a
     * failed query, sends nothing and returns 0; otherwise it returns the number of rows sent.
     */
    private int populateBodyList(String body, BaseElvis ws) {

        boolean isLeftList = false;
        TmpData dataList[] = null;

        MainElvis.logger.info("Populate body : " + body);

        if (body.equalsIgnoreCase("leftBodyList")) {
            MainElvis.logger.info("Left body list");
            dataList = loadStoreList(null, ws);
            leftOpt = dataList == null ? null : dataList.clone();
            isLeftList = true;
        }
        if (body.equalsIgnoreCase("rightBodyList")) {
            MainElvis.logger.info("Right body list");
            // load the list for store groups
            dataList = loadStoreList(tmpDataListArray[indexToUpdate].id, ws);
        }

        if (dataList == null) {
            return 0;
        }
        Object rows[] = ws.loadObjectArray(dataList, isLeftList, elementOnRightList);

        JsonArrayNodeBuilder array = ws.jsonFactory.BuildParmsArray(rows, MainElvis.logger);

        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                new ParmVal(body, array)
        );

        String s = ws.jsonFactory.Build("SAM", "GUI", body, " ", " ", 0, parm);
        try {
            ws.sendMessageJs(s);
        } catch (IOException e) {
            MainElvis.logger.logException(e);
        }

        return dataList.length;
    }

    /**
     * A null group lists every store of the logo; otherwise it lists the stores in that group,
     * taking each description from system.store. Returns null when the query fails.
     */
    private TmpData[] loadStoreList(String group, BaseElvis ws) {
        String query = null;
        String q_result = null;

        if (group == null) {
            query = getStoreListQuery(ws);
        } else {
            query = "SELECT   system.store_group_def.n0_store_id AS id ,   "
                    + "(select sz_description from system.store     "
                    + "where system.store.n0_store_id = system.store_group_def.n0_store_id ) AS descr "
                    + "FROM    system.store_group_def "
                    + "WHERE   system.store_group_def.n0_id = " + group;

        }
        MainElvis.logger.info("EXECUTING: " + query);
        q_result = null;
        q_result = SendYB.execute(1008, query, ws);
        MainElvis.logger.info("RESULT: " + q_result + "<end>");
        if (BaseElvis.isQueryResultOk(q_result)) {

            TmpData[] optionArray = BaseElvis.gson.fromJson(q_result, TmpData[].class);
            return optionArray;
        }
        return null;
    }

    /**
     * Removes every store row of the selected group; the result is only logged.
     */
    private void deleteStoreGroupEntries(BaseElvis ws) {

        String query = "delete from system.store_group_def where n0_id = GGGG";
        query = query.replaceFirst("GGGG", tmpDataListArray[indexToUpdate].id);
        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = SendYB.execute(1000, query, ws);

        MainElvis.logger.info("Result: " + q_result);
    }

    /**
     * Reads the highest group id, which createNewStoreGroup takes as the row it just inserted;
     * returns -1 if the query fails.
     */
    private int getCurrentStoreGroup(BaseElvis ws) {

        String query = "select max(n0_id) from system.store_group_descr";

        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = null;

        q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("RESULT: " + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {
            String tmp[] = q_result.split("=");
            return Integer.parseInt(tmp[1]);
        }
        return -1;
    }

    // Doubles single quotes so the text is safe inside a quoted SQL literal
    private static String escapeSql(String value) {
        // null stays null; "O'Hara" becomes "O''Hara".
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the group id once the description is saved, or -1 if the update fails.
     */
    private int updateStoreGroup(String descr, BaseElvis ws) {

        int id = Integer.parseInt(tmpDataListArray[indexToUpdate].id);

        String query = "update system.store_group_descr set sz_descr='" + escapeSql(descr) + "' where n0_id=" + id;

        String q_result = null;

        q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("RESULT: " + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {
            return id;
        }
        return -1;
    }

    /**
     * id holds a company id at level 1 or a logo id at level 2; at levels 3 and 4 the operator's
     * own company and logo are used. Returns the new group id, or -1.
     */
    private int createNewStoreGroup(String id, String descr, BaseElvis ws) {
        String query = "insert into system.store_group_descr "
                + "(n0_msg_id, sz_descr, n0_company_id, n0_logo_id)   values (999, 'DDDD', CCCC, LLLL)";

        // quoteReplacement keeps any '$' or '\' in the description from being read as replaceAll
        // group syntax.
        query = query.replaceAll("DDDD", Matcher.quoteReplacement(escapeSql(descr)));
        int level = ws.operatorLogIn.getOperatorLevel();
        // Level 1 Add a store group for a company;
        MainElvis.logger.info("Level is <" + level + ">");
        if (level == 1) {
            query = query.replaceAll("CCCC", id);
            query = query.replaceAll("LLLL", "0");
            MainElvis.logger.info("Setting company <" + id + ">");
        }

        if (level == 2) {
            query = query.replaceAll("CCCC", "" + ws.operatorLogIn.getCompany());
            query = query.replaceAll("LLLL", "" + id);
            MainElvis.logger.info("Setting logo <" + id + ">");

        }

        if (level == 3 || level == 4) {
            query = query.replaceAll("CCCC", "" + ws.operatorLogIn.getCompany());
            query = query.replaceAll("LLLL", "" + ws.operatorLogIn.getLogo());
            MainElvis.logger.info("Setting logo <" + id + ">");
            MainElvis.logger.info("Setting store <" + id + ">");
        }

        MainElvis.logger.info("CREATE NEW STORE GROUP EXECUTING: " + query);

        String q_result = null;

        q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("RESULT: " + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {
            // The new id is found afterwards as the table's highest n0_id.
            groupIdToAdd = getCurrentStoreGroup(ws);
            MainElvis.logger.info("STore Group to add is " + groupIdToAdd);
            return groupIdToAdd;
        } else {
            return -1;

        }

    }
    /**
     * Rows last loaded by getTargetGroupList, which turns them into the selector's combo list.
     */
    private TmpData levels[] = null;

    /**
     * Returns the company id after '=' in the text result, or 0 when the query fails.
     */
    private int getCompanyFromStoregroup(String id, BaseElvis ws) {

        // Extract Company ID from Store Group
        String query = "select n0_company_id from system.store_group_descr where n0_id = " + id;

        String q_result = null;

        MainElvis.logger.info("EXECUTING: " + query);
        q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("RESULT: " + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {

            String tmp[] = q_result.split("=");
            return Integer.parseInt(tmp[1]);

        } else {
            return 0;
        }
    }

    /**
     * Returns the logo id after '=' in the text result, or 0 when the query fails.
     */
    private int getLogoFromStoregroup(String id, BaseElvis ws) {
        // Extract Logo ID from Store Group
        String query = "select n0_logo_id from system.store_group_descr where n0_id = " + id;

        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = null;
        q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("RESULT: " + q_result);

        if (BaseElvis.isQueryResultOk(q_result)) {
            String tmp[] = q_result.split("=");

            return Integer.parseInt(tmp[1]);
        } else {
            return 0;
        }
    }

    /**
     * The level picks the list: 1 gives every company, 2 the company's logos, 3 the logo's stores,
     * 4 only the operator's store. Levels 3 and 4 report error 3 and return null when nothing
     * loads.
     */
    private Object[] getTargetGroupList(int level, String code, boolean isUpdate, BaseElvis ws) {

        MainElvis.logger.info("Get Target Group List. Level is " + level);

        if (level == 1) {
            levels = ws.loadListData(new String("select n0_company_id as id, sz_company_name as descr from system.companies"), ws);
            getCompanyFromStoregroup(code, ws);
        }

        if (level == 2) {
            // Level is logo. Report a company with more logos
            levels = ws.loadListData(new String("select n0_logo_id as id, sz_logo_name as descr from system.logos where n0_company_id = "
                    + ws.operatorLogIn.getCompany()), ws);

            if (isUpdate) {
                getLogoFromStoregroup(code, ws);
            }

        }

        if (level == 3) {
            // Level is logo. Report all active stores from logo
            levels = ws.loadListData(new String("select n0_store_id as id, sz_description as descr from system.store where n0_logo_id = "
                    + ws.operatorLogIn.getLogo()), ws);
            if (levels == null) {
                ws.errorManager.exec("MAINT", "3", ws);
                return null;
            }
        }

        // If operator is on stores level, just report the current store
        if (level == 4) {
            levels = ws.loadListData(new String("select n0_store_id as id, sz_description as descr from system.store where n0_store_id = "
                    + ws.operatorLogIn.getStore()), ws);
            if (levels == null) {
                ws.errorManager.exec("MAINT", "3", ws);
                return null;
            }

        }

        Object rightArrayList[];
        // Only the level 3 store list passes true to loadObjectArray.
        if (level == 3) {
            rightArrayList = ws.loadObjectArray(levels, true);
        } else {
            rightArrayList = ws.loadObjectArray(levels, false);
        }

        return rightArrayList;

    }

}
