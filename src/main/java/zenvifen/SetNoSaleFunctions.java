/*
 * Builds an SQL query for the no-sale functions and function menus that the logged-in operator may
 * use, runs it, and sends the rows to the GUI as a SET_FUNC message. The constructor does all the
 * work. The operator level picks one of four function queries, and that query is joined by UNION
 * to a menu query for the operator's group. Level 4 also filters the combined rows by device type.
 * Rows with function number 1001 or 1008 set flags on the connection. Other rows are trimmed and
 * given fallback values, then InitFuncArray turns them into FuncDataList entries for the JSON
 * payload.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.ArrayList;

import jwebsocket.ParmVal;

public class SetNoSaleFunctions implements MsgConstants {

    /**
     * Runs the query and sends the message as a side effect of construction, so creating the
     * object is the whole operation.
     */
    SetNoSaleFunctions(int lang, BaseElvis wsocket) {

        // The group id is used only by the menu query below; the function queries look up the
        // group through the user id instead.
        int group = wsocket.operatorLogIn.getGroup();

        String query = "";

        switch (wsocket.operatorLogIn.getOperatorLevel()) {
            // Level 1 skips the group assignment table and selects a fixed set of function
            // numbers, so every position is the constant 0.
            case 1:
                query =
                        "SELECT 0 AS menu,sz_command AS func,n0_func_number AS fnum,"
                        + "(SELECT sz_message FROM system.msg WHERE n0_language=" + lang + " and "
                        + "system.msg.n0_id = n0_descr_id) AS descr,"
                        + "sz_image AS image," + "0 AS position, " + "sz_description AS defaultdescr "
                        + "FROM system.no_sale_func WHERE (system.no_sale_func.n0_func_number = 2 OR "
                        + "system.no_sale_func.n0_func_number = 30 OR system.no_sale_func.n0_func_number = 47 "
                        + "OR system.no_sale_func.n0_func_number = 48 OR system.no_sale_func.n0_func_number = 1001) "
                        + " AND system.no_sale_func.bl_active = true AND system.no_sale_func.dt_deleted IS NULL ";
                break;
            // Level 2 allows store-only functions only when they are also auth-only.
            case 2:
                query =
                        "SELECT 0 AS menu, n.sz_command AS func, n.n0_func_number AS fnum, "
                        + "(SELECT sz_message FROM system.msg WHERE n0_language=" + lang + "  "
                        + "AND system.msg.n0_id = n0_descr_id) AS descr,"
                        + " n.sz_image AS image,"
                        + " a.n0_menu_position AS position, "
                        + " n.sz_description AS defaultdescr"
                        + " FROM system.no_sale_func n "
                        + " JOIN system.assign_fm_to_group a "
                        + " ON (n.n0_func_number = a.n0_func_number)"
                        + " WHERE "
                        + " (n.bl_active = true AND n.dt_deleted IS NULL) AND"
                        + " (n.bl_store_only = false or (n.bl_store_only = true and n.bl_auth_only = true )) AND"
                        + " a.n0_group_id = (SELECT system.users.n0_group_id FROM system.users WHERE system.users.sz_user_id = '" + escapeSql(wsocket.userId) + "')";

                break;
            // Level 3 is the reverse of level 2: it allows store-only functions only when they are
            // not auth-only. The group subquery is capped with LIMIT 1 so it yields one value.
            case 3:

                query =
                        "select 0 AS menu,n.sz_command AS func,n.n0_func_number AS fnum,"
                        + "(SELECT sz_message FROM system.msg WHERE n0_language=" + lang + " AND "
                        + "system.msg.n0_id = n0_descr_id) AS descr,"
                        + "n.sz_image AS image,"
                        + "a.n0_menu_position AS position, "
                        + "n.sz_description AS defaultdescr "
                        + "FROM system.no_sale_func n "
                        + "JOIN system.assign_fm_to_group a "
                        + "ON (n.n0_func_number = a.n0_func_number) WHERE "
                        + " n.bl_active = true AND n.dt_deleted IS NULL and "
                        + " (n.bl_store_only = false or (n.bl_store_only = true and n.bl_auth_only = false ))and "
                        + "a.n0_group_id = (SELECT system.users.n0_group_id FROM system.users WHERE system.users.sz_user_id = '" + escapeSql(wsocket.userId) + "' LIMIT 1)";

                break;
            // Any other level excludes maintenance and auth-only functions. It matches the user on
            // this store or on a null store, taking the first match.
            default:
                query =
                        "select 0 AS menu,n.sz_command AS func,n.n0_func_number AS fnum,"
                        + "(SELECT sz_message FROM system.msg WHERE n0_language=" + lang + " AND "
                        + "system.msg.n0_id = n0_descr_id) AS descr,"
                        + "n.sz_image AS image,"
                        + "a.n0_menu_position AS position, "
                        + "n.sz_description AS defaultdescr "
                        + "FROM system.no_sale_func n "
                        + "JOIN system.assign_fm_to_group a "
                        + "ON (n.n0_func_number = a.n0_func_number) WHERE "
                        + "a.n0_group_id = (SELECT system.users.n0_group_id FROM system.users "
                        + "WHERE n.bl_ismaint = false and n.bl_auth_only = false AND "
                        + " n.bl_active = true AND n.dt_deleted IS NULL AND "
                        + " system.users.sz_user_id = '" + escapeSql(wsocket.userId) + "' AND"
                        + " (system.users.n0_store_id = " + wsocket.Store_id + " OR system.users.n0_store_id IS NULL) LIMIT 1)";
        }

        // The menu rows must have the same seven columns in the same order as the function queries
        // for UNION to work. They use func 'CMD_MENU', fnum '0' and '_' as the default
        // description.
        String queryAuth
                = " SELECT  m.n0_menu_id as menu, 'CMD_MENU' as func, '0' as fnum, "
                + "(SELECT sz_message FROM system.msg WHERE n0_language = "
                + lang + "  AND system.msg.n0_id = n0_descr_id) as descr,"
                + " m.sz_image as image,"
                + " a.n0_menu_position as position,"
                + " '_'  AS defaultdescr"
                + " FROM system.function_menu m"
                + " JOIN system.assign_fm_to_group a"
                + " ON (m.n0_menu_id = a.n0_menu_id) WHERE"
                + " a.n0_group_id = " + group;

        if (wsocket.operatorLogIn.getOperatorLevel() != 4) {
            // ORDER BY descr applies to the whole union, so menus and functions are sorted
            // together.
            query = query + " UNION " + queryAuth + " ORDER BY descr";
        } else {
            // Wraps the union as derived table n and keeps only rows assigned to this device type.
            // The "n.fnum = 0" branch keeps the menu rows, which have no function number.
            query
                    = "select distinct * FROM  (" + query + " UNION " + queryAuth + ") n "
                    + "JOIN system.assign_func_to_device a  ON (n.fnum = a.n0_func_number OR "
                    + " n.fnum = 0)" + " WHERE  a.n0_store_dev_type = "
                    + wsocket.device_id.devicetype + " ORDER BY descr";
        }

        MainElvis.logger.info("NOSALE LIST EXECUTING: " + query);
        String q_result = SendYB.execute(1003, query, wsocket);

        // When the result is not OK, nothing is sent and the connection flags stay unchanged.
        if (BaseElvis.isQueryResultOk(q_result)) {
            NoSaleFuncRecords[] fArray = BaseElvis.gson.fromJson(q_result, NoSaleFuncRecords[].class);
            //ok we have the list
            for (int aa = 0; aa < fArray.length; aa++) {
                // Null array entries are skipped here.
                if (fArray[aa] != null) {
                    // A 1001 row is not added to the menu list; it only marks the operator as
                    // store manager and records the store number.
                    if (fArray[aa].fnum.equalsIgnoreCase("1001")) {
                        // this is a store manager
                        wsocket.setStoreManagerID(wsocket.operator_id);
                        wsocket.operatorLogIn.theUser.storeMan = true;
                        wsocket.storeManager = true;
                        wsocket.setStoreNumber(wsocket.Store_id);
                        //continue the loop
                    }
                    else if(fArray[aa].fnum.equalsIgnoreCase("1008")) {
                        wsocket.superUser = true;
                        wsocket.operatorLogIn.theUser.superUser = true;
                    }

                    else {
                        fArray[aa].menu = fArray[aa].menu.trim();
                        fArray[aa].func = fArray[aa].func.trim();
                        fArray[aa].position = fArray[aa].position.trim();
                        // n0_menu_id , sz_commeand, n0_func_number , description,
                        if (fArray[aa].descr != null) {
                            fArray[aa].descr = fArray[aa].descr.trim();
                        } else {
                            // A missing translation falls back to the default description with a
                            // marker prefix, e.g. default "Refund" becomes "*Refund".
                            fArray[aa].descr = "*" + fArray[aa].defaultdescr.trim();
                        }
                        if (fArray[aa].image != null) {
                            fArray[aa].image = fArray[aa].image.trim();
                        } else {
                            // Rows without an image get the placeholder name "DummyImg".
                            fArray[aa].image = new String("DummyImg");
                        }
                    }

                }
            }
            // The list keeps the query's sort order and is wrapped under the single "Functions"
            // parameter.
            Object o[] = InitFuncArray(fArray);
            JsonArrayNodeBuilder pArray = wsocket.jsonFactory.BuildParmsArray(o, MainElvis.logger);
            JsonObjectNodeBuilder parm;
            parm = wsocket.jsonFactory.BuildParms(
                    new ParmVal("Functions", pArray));
            String message = wsocket.jsonFactory.Build(
                    "SAM",
                    "GUI",
                    "SET_FUNC", " ", " ", 0, parm);
            try {
                // A send failure is logged and not rethrown, so the constructor still completes.
                wsocket.sendMessageJs(message);
            } catch (IOException ex) {
                MainElvis.logger.logException(ex);
            }
        }

    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(Object value) {
        // For example, O'Brien becomes O''Brien. String.valueOf turns a null value into the text
        // "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Keeps the input order and drops only 1001 rows. Each entry gets 0 as its fifth constructor
     * argument.
     */
    private Object[] InitFuncArray(NoSaleFuncRecords[] fArray) {
        ArrayList<Object> x = new ArrayList<>();
        for (int i = 0; i < fArray.length; i++) {
            if (!fArray[i].fnum.equalsIgnoreCase("1001")) {
                FuncDataList f = new FuncDataList(fArray[i].menu, fArray[i].func, fArray[i].fnum, fArray[i].descr, 0, fArray[i].image, fArray[i].position);
                x.add(f);

            }

        }
        return x.toArray();
    }

}
