/*
 * Runs an item-group maintenance screen: it lists the existing groups, opens an item-selector mask
 * to add or edit one, and writes the group header and its item rows to the promodef tables.
 * execute fills tmpDataListArray and sends one row per group. presentMask and the private
 * loadItemList send the mask and, when editing, fill the right-hand list from the chosen group.
 * addRecord then creates a new group_descr row, or, when editing, deletes the group's group_def
 * rows inside BEGIN/COMMIT and inserts one row per granted option. State passes between these
 * calls through instance fields, so a group list and a mask must come before addRecord,
 * deleteItemgroup or the right-hand body list.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

public class ItemGroupMnt implements MsgConstants{

    /**
     * Set by presentMask and loadItemList. It picks between the delete-and-reinsert path and the
     * create-new path in addRecord, and decides whether the edit-only fields go into the mask.
     */
    boolean isUpdate = false;
    /**
     * Position in tmpDataListArray of the group being edited. It stays -1 until loadItemList
     * stores its index argument, and the delete, right-list and update-insert paths all read it.
     */
    int indexToUpdate=-1;
    /**
     * Rows returned by the last group query in showItemGroups. Row aa is sent to the GUI as index
     * aa + 1, because index 0 is the header row.
     */
    TmpData[] tmpDataListArray = null;
    /**
     * Copy of the array last loaded for the left body list. clone copies the array only, so its
     * elements are shared with the loaded list.
     */
    ItemsGroupDef[] leftDataList;
    /**
     * Group id parsed from the insert result in createNewGroup, which also returns it.
     */
    int groupIdToAdd=-1;
    String Title;
    /**
     * Operator level, read again by showItemGroups and loadItemList on each call.
     */
    int level;
    /**
     * Number of rows last sent to the right body list, or 0 in add mode; it is passed on when the
     * left list is built.
     */
    int elementOnRightList=0;

    /**
     * Builds the group query from ws and shows the list in non-search mode, so the maintenance
     * prompt is sent before the rows.
     */
    public void execute(BaseElvis ws) {


        String query = ws.getItemGroupQuery(ws);
        showItemGroups(query, false,ws);


    }

    /**
     * Loads the field definitions for "itemgroup" by filling the NNNN token, applies the default
     * values, sets isUpdate, then hands off to loadItemList. counter only appears in the left-list
     * label.
     */
    public void presentMask(int counter, boolean updateExisting, int index,BaseElvis ws) {
        TmpFieldList[] fArray = null;
        String query = TmpFieldList.query;
        query = query.replaceFirst("NNNN", "itemgroup");


        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = null;

        q_result = SendYB.execute(1008, query, ws);
        MainElvis.logger.info("RESULT:" + q_result + "<end>");

        if (ws.isQueryResultOk(q_result)) {
            fArray = ws.gson.fromJson(q_result, TmpFieldList[].class);

        }

        // If the field query fails, fArray is still null here, and setMaintDefault passes null
        // through unchanged.
        fArray = setMaintDefault(fArray,ws);
        // isUpdate has to be set before loadItemList, because that method reads it to add the
        // description, the amount and flag labels and the delete button.
        isUpdate = false;

        if (updateExisting)
            isUpdate = true;

        // loadItemList also stores index as indexToUpdate, which addRecord and deleteItemgroup
        // rely on later.
        fArray = loadItemList(counter, updateExisting, fArray, index, ws);
    }

    /**
     * Saves a group from the "GrantedOptions" entries and returns 0 when the last statement result
     * ends with DONE, otherwise -1. When editing, it reuses the listed group's id and rolls back
     * on the first failing insert. When adding, it creates the group_descr row first and sends no
     * BEGIN, so rows inserted before a failing one are not rolled back here.
     */
    public int addRecord(String level, String descr, JsonNode jsonParmsArray,BaseElvis ws) {
        List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("GrantedOptions", jsonParmsArray);

        // One TmpData object is reused for every entry, and its id and descr are overwritten on
        // each pass.
        TmpData tmpD = new TmpData();

        int id = 0;
        int rc = -1;
        String q_result = null;

        MainElvis.logger.info(" Adding Group With description " + descr);

        // Only the update path opens a transaction, so the delete and the re-inserts commit or
        // roll back together.
        if (isUpdate) {
            q_result = SendYB.execute(1000, "BEGIN", ws);
            MainElvis.logger.info("BEGIN: " + q_result);
            MainElvis.logger.info(" Delete Group" );
            // Passing false skips the confirmation and the result dialog. Only group_def rows are
            // removed; the group_descr row is kept, so its id can be reused below.
            deleteItemgroup(false, indexToUpdate,ws);    //Delete and re-add for the ids

        } else {

            MainElvis.logger.info(" It is not update skip delete" );
            // createNewGroup returns -1 for an unparsable level or a failed insert, and then no
            // group_def row is written.
            id = createNewGroup(level, descr,ws);
            if (id == -1)
                return -1;
        }

        // With no entries the loop does not run. In update mode the result below is then the
        // COMMIT reply. In add mode q_result is still null, so -1 is returned even though the
        // group_descr row was created.
        for (JsonNode n : jsonParms) {



            // IIII, CCCC, QQQQ, AAAA, FFFF and DDDD are placeholders, each replaced once below.
            String query_insert = "insert into promodef.group_def (" +
                    "n0_id, " +
                    "sz_code, " +
                    "n0_qty_trigger, " +
                    "n0_amt_trigger, " +
                    "bl_get_discount_portion, " +
                    "sz_code_desc) values(" +
                    "IIII, " +
                    "'CCCC', " +
                    "QQQQ, " +
                    "AAAA, " +
                    "'FFFF', " +
                    "'DDDD' )";

            // "Descr" holds a code and a description separated by the first space, e.g. "A12 Red
            // shirt" gives id "A12" and descr "Red shirt". A value with no space leaves tmp with
            // one element, and tmp[1] throws ArrayIndexOutOfBoundsException.
            String tt = n.getStringValue("Descr");
            String[] tmp = tt.split(" ", 2);

            tmpD.id = tmp[0];
            tmpD.descr = tmp[1];
            if (!isUpdate) {
                MainElvis.logger.info("Id: " + tmpD.id + "Code is: " + id);

            } else {
                // When editing, each row takes the id of the listed group at indexToUpdate, parsed
                // on every pass.
                id = Integer.parseInt(tmpDataListArray[indexToUpdate].id);
            }

            // quotes are doubled so the values stay inside their SQL literals
            query_insert = query_insert.replaceFirst("IIII", id + "");
            // quoteReplacement is needed because replaceFirst treats $ and \ in the replacement as
            // group references and escapes. A code such as "$1" would otherwise not be inserted
            // literally.
            query_insert = query_insert.replaceFirst("CCCC", Matcher.quoteReplacement(tmpD.id.replace("'", "''")));
            query_insert = query_insert.replaceFirst("DDDD", Matcher.quoteReplacement(tmpD.descr.replace("'", "''")));
            // argo returns the JSON number as its text, which goes into the statement unquoted.
            query_insert = query_insert.replaceFirst("QQQQ", n.getNumberValue("Qty"));
            query_insert = query_insert.replaceFirst("AAAA", n.getNumberValue("Amt"));
            // The DiscFlag boolean becomes the text true or false inside the quoted FFFF literal.
            query_insert = query_insert.replaceFirst("FFFF", n.getBooleanValue("DiscFlag") ? "true" : "false");


            MainElvis.logger.info("EXECUTING: " + query_insert);
            q_result = SendYB.execute(1000, query_insert, ws);
            // A null result is not treated as a failure, and the loop goes on to the next entry.
            if (q_result != null)
                if (q_result.endsWith("DONE") == false) {
                    // ROLLBACK is sent only in update mode, since only that path sent BEGIN.
                    if (isUpdate) {
                        q_result = SendYB.execute(1000, "ROLLBACK", ws);
                        MainElvis.logger.info("ROLLBACK: " + q_result);
                    }
                    MainElvis.logger.info("ERROR ADDING PROFILE");
                    return -1;
                }
        }


        // The commit is reached only when no insert returned a result without DONE.
        if (isUpdate) {
            //Commit
            q_result = SendYB.execute(1000, "COMMIT", ws);
            MainElvis.logger.info("COMMIT: " + q_result);
        }

        String title = "UPDATE ITEM GROUPS";
        String image = "notfound.png";
        MainElvis.logger.info(" Result : " + q_result);

        // Success is judged from the last result alone: the COMMIT reply when editing, the last
        // insert reply when adding.
        if (q_result != null && q_result.endsWith("DONE")) {
            title = " ITEM GROUP  " + ws.lh.getMsg(167,0);
            image = "congrats.png";
            rc = 0;

        }
        // The dialog is shown on both success and failure, with the title and image chosen above.
        ws.dialogMsg(title, ws.lh.getMsg(3064,0), image);

        return rc;
    }

    /**
     * Deletes the group_def rows of the group at indexToUpdate; group_descr is not touched. With
     * dialog true it first asks for confirmation, then closes the maintenance view and reports the
     * result. addRecord calls it with false for a silent delete.
     */
    public void deleteItemgroup(boolean dialog, int index,BaseElvis ws) {

        if (dialog) {
            if (!ws.AreYouSure(ws.lh.getMsg(165,0) +
                    " Item groups", ws.lh.getMsg(37,0)))
                return;
        }

        String q_result = deleteItemgroupEntries(ws);
        if (dialog) {
            ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null,null, null, 0,ws);
            String title = ws.lh.getMsg(165,0) + " " +
                    "Item Group";
            String image = "notfound.png";


            if (q_result.endsWith("DONE")) {
                title = "Group " + ws.lh.getMsg(3071,0);
                image = "congrats.png";
                MainElvis.logger.info("Result OK");
            } else {
                MainElvis.logger.info("Result KO");
            }
            ws.dialogMsg(title, "Query Result:" + q_result, image);
        }
    }

    /**
     * Loads and sends one body list. Only "leftBodyList" and "rightBodyList" (case ignored) load
     * data, and any other name returns 0 without sending. The right list reads
     * tmpDataListArray[indexToUpdate], so it needs a valid earlier selection. The returned count
     * is what loadItemList keeps in elementOnRightList.
     */
    public int populateBodyList(String body,BaseElvis ws) {
        boolean isLeftList=false;
        ItemsGroupDef[] dataList = null;

                MainElvis.logger.info("Populate body : " + body );

        if (body.equalsIgnoreCase("leftBodyList")) {
            MainElvis.logger.info("Left body list");
            dataList = loadItemList(null,ws);
            leftDataList = dataList == null ? null : dataList.clone();
            isLeftList=true;
        }
        if (body.equalsIgnoreCase("rightBodyList")) {
            MainElvis.logger.info("Right body list");
            dataList = loadItemList(tmpDataListArray[indexToUpdate].id,ws);
        }

        // An empty or failed query sends nothing and returns 0.
        if (dataList == null)
            return 0;


        // The left/right choice and the right-list count are passed on, so the right list should
        // be filled before the left one.
        Object[] objArrayList = ws.loadObjectArray(dataList,isLeftList,elementOnRightList);
        JsonArrayNodeBuilder Array = ws.jsonFactory.BuildParmsArray(objArrayList, MainElvis.logger);
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(body, Array),

                new ParmVal("Llabel", "SELECT FROM " + dataList.length + " ELEMENT(s)"));
        String s = ws.jsonFactory.Build("SAM", "GUI", body, " ", " ", 0, parm);


        try {
            ws.sendMessageJs(s);
        } catch (IOException e) {
            MainElvis.logger.logException(e);
        }

        return dataList.length;


    }

    /**
     * The title depends on the operator level: 1 is the system scope, 2 adds the company, 3 adds
     * company.logo, and any other level adds company.logo.store. After the query it stores the
     * rows in tmpDataListArray and sends a header at index 0, then one row per non-null group.
     */
    private void showItemGroups(String query, boolean isSearch,BaseElvis ws) {
        level = ws.operatorLogIn.getOperatorLevel();
        String Title;

        if (level == 1)
            Title = "<font color='FF0000'> System </font> ITEM GROUPS";
        else if (level == 2)
            Title = "<font color='FF0000'>" +
                    ws.getCompanyDescr(ws.operatorLogIn.getCompany()) +
                    "</font>" + " " + "ITEM GROUPS";
        else if (level == 3)
            Title = "<font color='FF0000'>" +
                    ws.getCompanyDescr(ws.operatorLogIn.getCompany()) +
                    "." +
                    ws.getLogoDescr(ws.operatorLogIn.getLogo()) +
                    "</font>" + " " + "ITEM GROUPS";
        else
            Title = "<font color='FF0000'>" +
                    ws.getCompanyDescr(ws.operatorLogIn.getCompany()) +
                    "." +
                    ws.getLogoDescr(ws.operatorLogIn.getLogo()) +
                    "." +
                    ws.getStoreDescr(ws.operatorLogIn.getStore()) +
                    "</font>" + " " + "ITEM GROUPS";


        // The prompt is sent only for a plain listing, not for a search.
        if (!isSearch)
            ws.gS.prompt(2, 0, "itemgroup", "ADD_DEL_REPLACE", "ITEM GROUP MAINTENANCE", "GROUP DESCR", "ADD_RECORD_ITEMGROUP", false, false, null,ws);


        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = null;
        q_result = SendYB.execute(1008, query, ws);
        MainElvis.logger.info("Result: " + q_result);


        // If the query fails, tmpDataListArray keeps its previous contents.
        if (ws.isQueryResultOk(q_result)) {
            tmpDataListArray = ws.gson.fromJson(q_result, TmpData[].class);

            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("index", 0), new ParmVal("Title", Title),
                    new ParmVal("Label", "ITEM GROUP DESCR"), new ParmVal("label1", "|"),
                    new ParmVal("data1", "GROUP ID"), new ParmVal("label2", "|"),
                    new ParmVal("data2", "GROUP DESCR"), new ParmVal("label3", "EMPTY"),
                    new ParmVal("data3", "0"), new ParmVal("label4", "EMPTY"),
                    new ParmVal("data4", "0"), new ParmVal("label5", "EMPTY"),
                    new ParmVal("data5", "0"));

            ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0,ws);
            MainElvis.logger.info("Len is " + tmpDataListArray.length);

            for (int aa = 0; aa < tmpDataListArray.length; aa++) {
                // Null rows are skipped but their index numbers are not reused, e.g. rows 0 and 2
                // are sent as indexes 1 and 3.
                if (tmpDataListArray[aa] != null) {
                    MainElvis.logger.info("Code " + tmpDataListArray[aa].id);
                    MainElvis.logger.info("Descr " + tmpDataListArray[aa].descr);
                    parm = ws.jsonFactory.BuildParms(new ParmVal("index", aa + 1),
                            new ParmVal("label1", "|"), new ParmVal("data1", tmpDataListArray[aa].id),
                            new ParmVal("label2", "|"), new ParmVal("data2", tmpDataListArray[aa].descr),
                            new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"),
                            new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
                            new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));

                    ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0,ws);

                }
            }
        }
    }


    /**
     * Returns the text after the first "=" in the query result, or null if the result is not OK.
     * Text after a second "=" is dropped, e.g. "a=b=c" gives "b".
     */
    private String getItemGroupDescr(String code,BaseElvis ws) {
        String query = "select sz_descr from promodef.group_descr where n0_id =" + code;
        String q_result = null;
        MainElvis.logger.info("EXECUTING: " + query);
        q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("RESULT: " + q_result);
        if (ws.isQueryResultOk(q_result)) {
            String[] tmp = q_result.split("=");
            return tmp[1];
        } else {
            return null;
        }

    }

    /**
     * Builds the level-dependent target list, adds fixed labels and, in update mode, the edit-only
     * fields, then sends ITEM_SELECTOR_VIEW. Only after that does it record index and, in update
     * mode, fill the right list. fArray is returned unchanged.
     */
    private TmpFieldList[] loadItemList(int counter, boolean updateMode, TmpFieldList[] fArray, int index,BaseElvis ws) {
        ArrayList<ParmVal> pArray = new ArrayList<>();
        MainElvis.logger.info("Loading item group");

        level=ws.operatorLogIn.getOperatorLevel();

        // At level 3 or 4 with no stores found this is null, and it is passed on as it is.
        Object[] comboList = getTargetGroupList(level, null, updateMode,ws);

        JsonArrayNodeBuilder rArray = ws.jsonFactory.BuildParmsArray(comboList, MainElvis.logger);


        pArray.add(new ParmVal("Title", "_ITEM GROUP MAINTENANCE"));
        pArray.add(new ParmVal("Image", "login.png"));
        pArray.add(new ParmVal("Llabel", "SELECT FROM " + counter + " ITEM(s)"));
        pArray.add(new ParmVal("Rlabel", "ITEM(s) IN THE GROUP"));
        pArray.add(new ParmVal("Rarray", rArray));
        pArray.add(new ParmVal("Button", "Save"));
        pArray.add(new ParmVal("Action", "ITEM_GROUP"));
        pArray.add(new ParmVal("Placeholder", "_Item Group Description"));
        pArray.add(new ParmVal("Callback", "ITEM_SELECTOR_CANCEL"));
        pArray.add(new ParmVal("searchField", "CMD_SEARCH"));
        pArray.add(new ParmVal("qtyFldLabel", "Pcs"));
        pArray.add(new ParmVal("ExitButton", "EXIT"));

        if (isUpdate) {
            // Here the description is looked up with the index argument, because indexToUpdate is
            // only set further down.
            pArray.add(new ParmVal("Descr", getItemGroupDescr(tmpDataListArray[index].id,ws)));
            pArray.add(new ParmVal("amtFldLabel", "Amt"));
            pArray.add(new ParmVal("flagFldLabel", "Disc"));

            pArray.add(new ParmVal("DelButton", "Delete"));
            pArray.add(new ParmVal("DeleteCallback", "DELETE_RECORD_ITEMGROUP"));
        }

        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));

        String s = ws.jsonFactory.Build("SAM", "GUI", "ITEM_SELECTOR_VIEW", " ", " ", 0, parm);
        try {
            ws.sendMessageJs(s);
        } catch (IOException e) {
            MainElvis.logger.logException(e);
        }

        // indexToUpdate must be set before populateBodyList runs, because the right list reads it.
        // isUpdate is cleared and set back only in update mode, so on the add path it stays false.
        indexToUpdate = index;
        isUpdate = false;

        if (updateMode) {
            elementOnRightList=populateBodyList(("rightBodyList"),ws);
            isUpdate = true;
        }
        else
            elementOnRightList=0;

        return fArray;
    }

    /**
     * A null group loads the left list from the filter's query. Otherwise it loads the group_def
     * rows of that group id, aliased to id and descr so they map onto ItemsGroupDef. It returns
     * null when the result is not OK.
     */
    private ItemsGroupDef[] loadItemList(String group,BaseElvis ws) {


        String q_result = null;
        String query=null;


        if (group == null) {
            query = ws.groupBuilderFilter.getLeftListQuery();
        }
        else {
            query = "SELECT sz_code as id,sz_code_desc as descr,n0_qty_trigger,n0_amt_trigger,bl_get_discount_portion FROM promodef.group_def " +
                    "" +
                    "WHERE promodef.group_def.n0_id = " + group;
        }
        MainElvis.logger.info("EXECUTING: " + query);
        q_result = null;
        q_result = SendYB.execute(1008, query,ws);
        ItemsGroupDef[] dataListArray;

        if (ws.isQueryResultOk(q_result)) {
            MainElvis.logger.info("RESULT: " + q_result);
            dataListArray = ws.gson.fromJson(q_result, ItemsGroupDef[].class);

            return dataListArray;
        }
        return null;
    }
    /**
     * Fills GGGG with the id of the row at indexToUpdate and returns the raw delete result.
     */
    private String deleteItemgroupEntries(BaseElvis ws) {
        String query = "delete from promodef.group_def where n0_id = GGGG";

        query = query.replaceFirst("GGGG", tmpDataListArray[indexToUpdate].id);
        MainElvis.logger.info("EXECUTING: " + query);

        String q_result = SendYB.execute(1000, query,ws);
        MainElvis.logger.info("Result: " + q_result);
        return q_result;

    }

    /**
     * Inserts a group_descr row with n0_msg_id 999 and returns the new n0_id, or -1. Level 1 puts
     * the assigned id in the company column, level 2 in the logo column, and levels 3 and 4 in the
     * store column. Scope columns above the assigned one come from the operator login, and the
     * ones below are 0. At other levels the placeholders stay in the text.
     */
    private int createNewGroup(String assigned_level, String descr,BaseElvis ws) {
        String query = "insert into promodef.group_descr " +
                "(n0_msg_id, " +
                "sz_descr, " +
                "n0_company_id, " +
                "n0_logo_id, " +
                "n0_store_group_id, " +
                "n0_store_id) " +
                "  values (999, " +
                "'DDDD', " +
                "CCCC, " +
                "LLLL, " +
                "GGGG, " +
                "SSSS) returning n0_id";

        // quotes are doubled so the description stays inside its SQL literal
        query = query.replaceAll("DDDD", Matcher.quoteReplacement(descr.replace("'", "''")));
        String levelId;
        try {
            // The assigned id is checked before any SQL is sent, and a non-numeric value returns
            // -1.
            levelId = levelIdLiteral(assigned_level);
        } catch (NumberFormatException e) {
            MainElvis.logger.info("Invalid level id <" + assigned_level + ">");
            return -1;
        }
        int level=ws.operatorLogIn.getOperatorLevel();
        MainElvis.logger.info("Level is <" + level +">");
        if (level == 1) {
            query = query.replaceAll("CCCC", levelId);
            query = query.replaceAll("LLLL", "0");
            query = query.replaceAll("GGGG", "0");
            query = query.replaceAll("SSSS", "0");
            MainElvis.logger.info("Setting company <" + assigned_level +">");
        }
        if (level == 2) {
            query = query.replaceAll("CCCC",ws.operatorLogIn.getCompany()+"");
            query = query.replaceAll("LLLL", levelId);
            query = query.replaceAll("GGGG", "0");
            query = query.replaceAll("SSSS", "0");
            MainElvis.logger.info("Setting logo <" + assigned_level +">");
        }
        if ((level == 3) || (level == 4)){
            query = query.replaceAll("CCCC", ws.operatorLogIn.getCompany()+"");
            query = query.replaceAll("LLLL", ws.operatorLogIn.getLogo()+"");
            query = query.replaceAll("GGGG", "0");
            // At levels 3 and 4 a "null" level falls back to the operator's own store instead of a
            // null store id.
            if (assigned_level.equalsIgnoreCase("null")) {
                query = query.replaceAll("SSSS", ws.operatorLogIn.getStore()+"");
                MainElvis.logger.info("Setting store <" + ws.operatorLogIn.getStore() +">");
            }
            else {
            query = query.replaceAll("SSSS", levelId);
                MainElvis.logger.info("Setting store <" + assigned_level +">");
            }
        }


        MainElvis.logger.info("CREATE NEW ITEM GROUP EXECUTING: " + query);
        String q_result = null;
        q_result = SendYB.execute(1000, query,ws);
        MainElvis.logger.info("RESULT: " + q_result);
        if (!ws.isQueryResultOk(q_result)) {
            return -1;
        } else {
            // The new id is the text after the first "=", e.g. "x=57" gives 57.
            groupIdToAdd = Integer.parseInt(q_result.split("=")[1]);
            MainElvis.logger.info("ITEM GROUP TO ADD IS " + groupIdToAdd);
            return groupIdToAdd;

        }

    }

    /**
     * Trims the value and returns the SQL literal null for "null" in any case. Otherwise it
     * reprints the value as a long, e.g. " 007 " becomes "7". An empty value or "12a" throws
     * NumberFormatException, which createNewGroup catches.
     */
    private String levelIdLiteral(String value) {
        String v = value.trim();
        if (v.equalsIgnoreCase("null"))
            return "null";
        return String.valueOf(Long.parseLong(v));
    }

    /**
     * Puts default values on the known field names. Fields not listed keep their values, and a
     * null array is returned as null.
     */
    private TmpFieldList[] setMaintDefault(TmpFieldList[] fArray,BaseElvis ws) {
        if (fArray == null)
            return null;

        for (int i = 0; i < fArray.length; i++) {
            switch (fArray[i].Dbfieldname) {
                case "sz_code":
                    fArray[i].Val = "123";
                    break;
                case "sz_code_descr":
                    fArray[i].Val = "Default descr";
                    break;
                case "n0_qty_trigger":
                    fArray[i].Val = "1";
                    break;
                case "n0_amt_trigger":
                    fArray[i].Val = "0";
                    break;
                case "bl_get_discount_portion":
                    fArray[i].Val = "TRUE";
                    break;
                //Hidden parameters for the system maintenance update or insert
                case "n0_id":
                    fArray[i].Val = "0";
                    break;
                case "n0_type":
                    fArray[i].Val = "0";
                    break;
                default:
                    break;
            }
        }
        return fArray;
    }
    /**
     * Last list loaded by getTargetGroupList. It is kept between calls, so a level outside 1 to 4
     * reuses the previous list.
     */
    private TmpData [] levels=null;
    /**
     * Returns the company id after "=" in the result for group id, or 0 when the query is not OK.
     */
    private int getCompanyFromItemgroup (String id,BaseElvis ws) {
        String query = "select n0_company_id from promodef.group_descr " +
                "" +
                "where n0_id = "+id;
        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = null;
        q_result = SendYB.execute(1000, query,ws);
        MainElvis.logger.info("RESULT: " + q_result);
        String[] tmp;
        if (ws.isQueryResultOk(q_result)) {
            tmp = q_result.split("=");
            return Integer.parseInt(tmp[1]);
        } else {
            return 0;
        }

    }
    /**
     * Same pattern as the company lookup, for the logo column; it returns 0 when the query is not
     * OK.
     */
    private int getLogoFromItemgroup (String id,BaseElvis ws) {
        String query = "select n0_logo_id from promodef.group_descr where n0_id = "+id;
        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = null;
        q_result = SendYB.execute(1000, query,ws);
        MainElvis.logger.info("RESULT: " + q_result);
        String[] tmp;
        if (ws.isQueryResultOk(q_result)) {
            tmp = q_result.split("=");
            return Integer.parseInt(tmp[1]);
        } else {
            return 0;
        }

    }
    /**
     * Same pattern again, for the store column, with 0 returned when the query is not OK.
     */
    private int getStoreFromItemgroup (String id,BaseElvis ws) {
        String query = "select n0_store_id from promodef.group_descr " +
                "" +
                "where n0_id = "+id;
        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = null;
        q_result = SendYB.execute(1000, query,ws);
        MainElvis.logger.info("RESULT: " + q_result);
        String[] tmp;
        if (ws.isQueryResultOk(q_result)) {
            tmp = q_result.split("=");
            return Integer.parseInt(tmp[1]);
        } else {
            return 0;
        }

    }





    /**
     * Loads the selectable scope list for the operator level: companies at 1, the operator
     * company's logos at 2, the logo's stores at 3 and the operator's own store at 4. At levels 3
     * and 4 an empty result runs the "MAINT" error "3" and returns null.
     */
    private Object[] getTargetGroupList(int level, String code, boolean isUpdate,BaseElvis ws) {
        MainElvis.logger.info("Get Target Group List. Level is " + level);
        Object [] rightArrayList;
        if (level == 1) {
            levels = ws.loadListData(new String("select n0_company_id as id, sz_company_name as descr from system.companies"),ws);
            getCompanyFromItemgroup(code,ws);
        }
        if (level == 2) {
            levels = ws.loadListData(new String("select n0_logo_id as id, sz_logo_name as descr from system.logos "+
                            "where n0_company_id = " + ws.operatorLogIn.getCompany()),
                    ws);
            if (isUpdate) {
                getLogoFromItemgroup(code,ws);
            }


        }
        if (level == 3) {
            levels = ws.loadListData(new String("select n0_store_id as id, sz_description as descr from system.store where " +
                            "n0_logo_id = " + ws.operatorLogIn.getLogo()),
                    ws);
            if (levels == null) {
                ws.errorManager.exec("MAINT", "3", ws);
                return null;
            }
            if (isUpdate) {
                getStoreFromItemgroup(code,ws);
            }

        }
        if (level == 4) {
            levels = ws.loadListData(new String("select n0_store_id as id, sz_description as descr from system.store where " +
                            "n0_store_id = " + ws.operatorLogIn.getStore()),
                    ws);

            if (levels == null) {
                ws.errorManager.exec("MAINT","3",ws);
                return null;
            }

        }
        // Only level 3 passes true to loadObjectArray; every other level passes false.
        if (level == 3) {
            rightArrayList = ws.loadObjectArray(levels, true);
        }
        else {
            rightArrayList = ws.loadObjectArray(levels, false);
        }
        return rightArrayList;
    }

}
