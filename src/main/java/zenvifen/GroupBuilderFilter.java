/*
 * Loads the field rows stored for a filter definition, sends the client an input dialog built from
 * them, and then turns the values the user confirms into SQL. presentMask keeps the definition's
 * select and count SQL in fields. queryMaker later fills in the user's values, first in the count
 * SQL and then in the select SQL, and leaves the result in the query field, which getLeftListQuery
 * returns. execute must therefore run before queryMaker, and queryMaker before getLeftListQuery.
 * countRecord runs each count query and reads the number back from the reply.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

public class  GroupBuilderFilter implements MsgConstants {
    

DeviceId deviceArray[];
        String Title;
        int indexToUpdate = -1;
        private String query =  null;
        private String selectQuery = null;
        private String countQuery = null;
        

/**
 * Open the filter mask for the given definition
 */

    public void execute(String maintDef, BaseElvis ws)
    {
        presentMask(maintDef, ws);
    }

    /**
     * Present the maint mask.
     */
    private void presentMask(String maintDef, BaseElvis ws) {
        TmpFieldList fArray[] = null;
        Object oo[];
        // This local shadows the query field, so the SQL used in this method never changes what
        // getLeftListQuery returns.
        String query;
        String q_result = null;
        String szTitle = ws.lh.getMsg(10201, 0);
        int itm_cnt = 0;
              
        InitFieldArray initFieldArray;
        initFieldArray = new InitFieldArray();

        query = TmpFieldList.query;
        // Only the first NNNN in the template becomes the definition name.
        query = query.replaceFirst("NNNN", maintDef);
        MainElvis.logger.info("EXECUTING: " + query);
        q_result = SendYB.execute(1008, query, ws);
        MainElvis.logger.info("RESULT: " + q_result + "<end>");
        if (BaseElvis.isQueryResultOk(q_result)) {
            fArray = ws.gson.fromJson(q_result, TmpFieldList[].class);
            }
        // the filter's SQL stays here: queryMaker takes it from the definition, not from the client
        for (int i = 0; fArray != null && i < fArray.length; i++) {
            // Rows named select_field and select_count carry SQL in Val rather than an input, and
            // the last matching row of each name wins.
            if ("select_field".equalsIgnoreCase(fArray[i].Dbfieldname))
                selectQuery = fArray[i].Val;
            else if ("select_count".equalsIgnoreCase(fArray[i].Dbfieldname))
                countQuery = fArray[i].Val;
        }
        
        // With no rows, or with a failed lookup, an error is raised instead of a dialog.
        if( fArray != null )
        {
        oo = initFieldArray.exec(false, maintDef, fArray, ws);
        // Only the itemfilter definition counts items for the title, so other titles show 0.
        if(maintDef.equalsIgnoreCase("itemfilter"))
        {
            query = "SELECT count(*) FROM elvispos.barcode_price_new";   
            itm_cnt = countRecord(query,ws);         
        }
        JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(oo, MainElvis.logger);
        szTitle = szTitle.replaceFirst(":<numitems>", "" + itm_cnt);
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title", szTitle),
                new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
                new ParmVal("Callbackconfirm", "CMD_GROUP_FILTER_OK"),
                new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)),
                new ParmVal("Callbackabort", "CMD_INPUT_ABORT"),
                new ParmVal("Inputs", pArray)
                );
        String s = ws.jsonFactory.Build(ws.myName, "GUI", "OPEN_INPUT_DIALOG", " ", " ", 0, parm);
        if (s != null) {
            try {
                ws.sendMessageJs(s);
            } catch (IOException e) {
                 MainElvis.logger.logException(e);
            }
        }
        }
        else
        {
            ws.errorManager.exec("SAM", "0019", ws);
        }
    }

    /**
     * Build the queries from the input entries
     */
    public int queryMaker(JsonNode jsonParmsArray, BaseElvis ws) {
        
        String value;
        String count_query = null;
        List<JsonNode> jsonParms;
        // Holds at most 100 plain inputs, in arrival order; the select markers take no slot.
        String fields[] = new String[100];
        String values[] = new String[100];
        int i, cnt;

        cnt = 0;
        jsonParms = ws.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
        for (JsonNode n : jsonParms) {
            String s = n.getStringValue("dbField");
            // A marker input brings in the stored SQL, whatever value the client sent with it, and
            // without a select_field input the query field keeps what an earlier call left.
            if( s.equalsIgnoreCase("select_count"))
                count_query = countQuery;
            else
            {
                if( s.equalsIgnoreCase("select_field"))
                    query = selectQuery;
                else{
                    fields[cnt] = s;
                    value = n.getStringValue("value");
                    // The literal text null from the client counts as an empty value.
                    if (value.equals("null")) //NON-NLS
                        value = "";
                    values[cnt] = value;
                    ++cnt;
                }
            }
        }
        // Each input edits the SQL in one of three ways: a department is appended as an AND
        // clause, a store fills the first :<store_id> placeholder, and any other field name is
        // replaced everywhere by its value. Single quotes are doubled in all three cases, so
        // O'Neil becomes O''Neil.
        if(count_query != null){
            for ( i = 0; i < cnt; ++i) {
                // A department value that is empty or EMPTY fails this test and drops to the last
                // branch, which replaces the text n0_dept_id with that value.
                if(fields[i].equalsIgnoreCase("n0_dept_id") && values[i].length() > 0 && !values[i].equalsIgnoreCase("EMPTY")){
                    count_query += " AND elvispos.barcode_price_new.n0_dept_id = '" + values[i].replace("'", "''") + "' ";
                }
 
                else if(fields[i].equalsIgnoreCase("n0_store_id")){
                    if(values[i] != null){
                        if(values[i].equalsIgnoreCase("EMPTY"))
                            count_query = count_query.replaceFirst(":<store_id>", "");
                        else
                            count_query = count_query.replaceFirst(":<store_id>", Matcher.quoteReplacement(values[i].replace("'", "''")));
                    }
                    else
                        count_query = count_query.replaceFirst(":<store_id>", "");
                }
                else
                    count_query = count_query.replace(fields[i], values[i].replace("'", "''"));
            }
        }
        
       int records = countRecord(count_query, ws);
       // Over 2000 matches, or 0, returns 0 and leaves the dialog open. The count also comes back
       // as 0 when the query fails.
       if(records > 2000){
            ws.errorManager.setMsg( "(" + records + " Records)");
            ws.errorManager.exec("FILTER", "1", ws);
            return 0;
       }
       if(records == 0){
            ws.errorManager.exec("FILTER", "2", ws);
            return 0;   
       }
       
        // The dialog closes only after the count passes both limits.
        ws.jsonFactory.sendJson("GUI", "INPUT_DIALOG_CLOSE", null, null, null, 0, ws);
        // Applies the same edits as the count SQL, but with a lowercase "and".
        if(query != null){
            for ( i = 0; i < cnt; ++i) {
                if(fields[i].equalsIgnoreCase("n0_dept_id") && values[i].length() > 0 && !values[i].equalsIgnoreCase("EMPTY")){
                    query += " and elvispos.barcode_price_new.n0_dept_id = '" + values[i].replace("'", "''") + "' ";
                }

                else if(fields[i].equalsIgnoreCase("n0_store_id")){
                    if(values[i] != null){
                        if(values[i].equalsIgnoreCase("EMPTY"))
                            query = query.replaceFirst(":<store_id>", "");
                        else
                            query = query.replaceFirst(":<store_id>", Matcher.quoteReplacement(values[i].replace("'", "''")));
                    }
                    else
                        query = query.replaceFirst(":<store_id>", "");
                }
                else
                    query = query.replace(fields[i], values[i].replace("'", "''"));
            }
        }

        // The sort is added after all edits, so a field name inside it is never replaced.
        query += " ORDER BY descr";
        MainElvis.logger.info("EXECUTING: " + query); //NON-NLS
        return 1;
    }
    
    /**
     * The value is fully built, with edits and sort order, only after a queryMaker call that
     * returned 1. After a rejected count it holds the raw select SQL.
     */
    String getLeftListQuery()
    {
        MainElvis.logger.info("LEFT QUERY IS: " + query);
        return query;
    }
    
    
    private int countRecord(String query, BaseElvis ws)
    {
        String q_result = null;
        String cnt[];
        
        // Count the records matching the query
        MainElvis.logger.info("RECORD COUNT EXECUTING: " + query);
        q_result = SendYB.execute(1000, query, ws);
        if (BaseElvis.isQueryResultOk(q_result) == false)
        {
            MainElvis.logger.warning("Please check query. Could be it is wrong!");
            return 0;
        }
        MainElvis.logger.info("RESULT: " + q_result + "<end>");
        // The count is the text after the first '=', so a reply such as count=42 splits to count
        // and 42 and gives 42.
        cnt = q_result.split("=");
        return Integer.parseInt(cnt[1]);
    }
}
