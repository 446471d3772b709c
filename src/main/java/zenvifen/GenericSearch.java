/*
 * Builds and sends a search dialog to the GUI over a websocket, fills it with query rows, and
 * turns the user's choice into an action string. prompt gathers named parameters, stores the data
 * type, action, title and label in instance fields, and clears the multi-select flag after each
 * call. feedListGroups runs a query and uses the stored title and label in a header row, then
 * sends one update per result row. promptAction combines the stored data type and action, so it
 * needs a prompt call first; otherwise it logs an error and returns null.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import java.util.ArrayList;

import jwebsocket.ParmVal;

/**
 * Manage generic search from any list
 * 
 */


public class GenericSearch implements MsgConstants {
    /**
     * Applies to the next prompt only, because prompt sends it and then sets it back to false.
     */
    private boolean multiSelect = false;
    /**
     * Set by prompt; while it is still null, promptAction returns null.
     */
    String dataListType = null;
    String actionType = null;
    String titleType = null;
    String labelType = null;
    /**
     * Written by promptAction as type, dot, action; for example "user" and "SELECT" give
     * "user.SELECT".
     */
    String dataAction  = null;
    String dataKey = null;
    /**
     * Non-null only while the overload that takes a search type is running.
     */
    String searchType = null;
    User  userArray[];

    
    
    public void setMultiSelect(boolean val)
    {
        multiSelect = val;
    }
    
    
    /**
     * Sets searchType only for the inner call, so this dialog gets a SearchType parameter and
     * later prompts without one do not.
     */
    public void prompt(int columns, int daterange, String datatype, String action, String title, String label, 
            String callBackAction, String searchtype, boolean SearchOff, boolean SelectOff, JsonArrayNodeBuilder rCodes, BaseElvis ws)
    {
        searchType = searchtype;
        prompt(columns, daterange, datatype, action, title, label, callBackAction, SearchOff, SelectOff, rCodes, ws);
        searchType = null;
    }
    
    /**
 * Generic search dialog builder<br>
 * 
 * Sends the SEARCH_DIALOG_OPEN command to the UI, unless a script playback is running.
 * 
 * @param columns - number of columns to display
 * @param daterange - date range of the dialog
 * @param datatype - data type of the list
 * @param action - action to perform
 * @param title - title of the dialog
 * @param label - label in the dialog - opt
 * @param callBackAction - call back action on select
 * @param ws:         Websocket information
 */

    public void prompt(int columns, int daterange, String datatype, String action, String title, String label, 
       String callBackAction, boolean SearchOff, boolean SelectOff, JsonArrayNodeBuilder rCodes, BaseElvis ws) {
       ArrayList<ParmVal> pArray;
       pArray = new ArrayList<>();
       boolean displayIndex = false;
       
       // Index display is on only for this exact case-sensitive combination of data type, action
       // and callback.
       if("void".equals(datatype) && "ITEM".equals(action) && "VOID_ITEM".equals(callBackAction))
           displayIndex = true;
       
      


        // Null label and action become empty strings, so the Label parameter and the later equals
        // calls on action never see null.
        if (label == null) label = "";
        if (action == null) action = "";
        String printaction = null;

        if (action != null) {
            // SELECT_USER and SELECT_BAG are sent as plain SELECT plus a print action; for example
            // SELECT_BAG gives action SELECT, PrintAction PRINT_BAG and a print button.
            if (action.equals("SELECT_USER") == true ) {
                action = "SELECT";
                printaction = "PRINT_USER";
            }
            
            else if (action.equals("SELECT_BAG") == true ) {
                action = "SELECT";
                printaction = "PRINT_BAG";
            }
        }
        pArray.add(new ParmVal("Title", title));
        pArray.add(new ParmVal("Label", label));
        
        // Only the exact string "item" gets type ALL; any other data type, null included, gets
        // LIST_ID.
        if(!"item".equals(datatype) )
            pArray.add(new ParmVal("Type", "LIST_ID"));
        else
            pArray.add(new ParmVal("Type", "ALL"));
        pArray.add(new ParmVal("Mask", "0"));
        pArray.add(new ParmVal("Minlen", "1"));
        pArray.add(new ParmVal("Maxlen", "20"));
        pArray.add(new ParmVal("Columns", columns));
        pArray.add(new ParmVal("Daterange", daterange));
        pArray.add(new ParmVal("Callback", "SEARCHDLG_CANCEL"));
        pArray.add(new ParmVal("BackLabel", ws.lh.getMsg(28, 0)));
        pArray.add(new ParmVal("Default", ""));
        pArray.add(new ParmVal("MultiSelect", multiSelect));
         pArray.add(new ParmVal("DisplayIndex", displayIndex));
       
       
       // The optional flags are added only when set, so the dialog sees them as absent rather than
       // as a false value.
       if( SearchOff == true)
            pArray.add(new ParmVal("SearchOff", "1"));
       
       if( SelectOff == true)
       {
           pArray.add(new ParmVal("SelectOff", "1"));
       }
       
       pArray.add(new ParmVal("TabOff", "1"));
       
       if(rCodes != null)
           pArray.add(new ParmVal("Reasons", rCodes));
       
       if(searchType != null)
            pArray.add(new ParmVal("SearchType", searchType));
       
       
       if( callBackAction != null)
           pArray.add(new ParmVal("CallbackAction", callBackAction));
       
       if(action.equals("ADD_DEL_REPLACE"))
           pArray.add(new ParmVal("AddButton", ws.lh.getMsg(223, 0)));
       
       if(printaction != null){
            pArray.add(new ParmVal("PrintButton", ws.lh.getMsg(224, 0)));
            pArray.add(new ParmVal("PrintAction", printaction));
       }
        // These fields feed feedListGroups and promptAction; actionType keeps the rewritten
        // action, so a SELECT_BAG prompt stores SELECT.
        actionType = action;
        dataListType = datatype;
        titleType = title;
        labelType = label;
        
         JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
        // If in playback mode, we must sync from script
       if(!ws.script.isPldPlayBackRunning())
           ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_OPEN", parm, null, null, 0, ws);
        // Cleared even when playback skipped the send, so multi-select has to be set again before
        // each prompt that needs it.
        multiSelect = false;
    }

 /**
 *  feedListGroups
 * 
 * 
 * Generic callback routine to feed a List box on the Search Dialog
 * 
 * @param query
 * @param ws:         Websocket information
 */
   public void feedListGroups(String query, BaseElvis ws) {
        String q_result;
        TmpData[] tmpDataListArray;
        JsonObjectNodeBuilder parm;

        q_result = null;
        tmpDataListArray = null;
        // Only the first LLLL in the query is replaced by the logged-in user's language code
        // before it runs.
        query = query.replaceFirst("LLLL", ws.operatorLogIn.theUser.lang);
        MainElvis.logger.info("EXECUTING: " + query);
        q_result = SendYB.execute(1003, query, ws);
        // On a failed result nothing is sent, not even the header row.
        if (BaseElvis.isQueryResultOk(q_result)) {
            tmpDataListArray = ws.gson.fromJson(q_result, TmpData[].class);
            // Index 0 is a header that reuses the title and label from the last prompt, with two
            // column captions from the message table; columns three to five carry EMPTY labels and
            // 0 data.
            parm = ws.jsonFactory.BuildParms(
                     new ParmVal("index", 0),
                     new ParmVal("Title", titleType), 
                     new ParmVal("Label", labelType),
                     new ParmVal("label1","|"), 
                     new ParmVal("data1", ws.lh.getMsg(181, 0)),
                     new ParmVal("label2","|"), 
                     new ParmVal("data2", ws.lh.getMsg(182, 0)),
                     new ParmVal("label3", "EMPTY"), 
                     new ParmVal("data3", "0"),
                     new ParmVal("label4", "EMPTY"), 
                     new ParmVal("data4", "0"),
                     new ParmVal("label5", "EMPTY"), 
                     new ParmVal("data5", "0")
            );
            ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

            // Data rows take their array position plus one as index, and null entries are skipped
            // without renumbering; for example, a null at position 1 means indexes 1 and 3 are
            // sent.
            for (int aa = 0; aa < tmpDataListArray.length; aa++) {
                if (tmpDataListArray[aa] != null) {
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("index", aa+1),
                            new ParmVal("label1","|"),
                            new ParmVal("data1", tmpDataListArray[aa].id),
                            new ParmVal("label2","|"),
                            new ParmVal("data2", tmpDataListArray[aa].descr),
                            new ParmVal("label3", "EMPTY"), 
                            new ParmVal("data3", "0"),
                            new ParmVal("label4", "EMPTY"), 
                            new ParmVal("data4", "0"),
                            new ParmVal("label5", "EMPTY"), 
                            new ParmVal("data5", "0")
                            );
                    ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);
                }
            }
        }
    }
    
   
    
    
    /**
     * Prompt the action to perform on a dataListType
     * @param index the index to prompt
     */
    public String promptAction(int index, BaseElvis ws) {
        if( dataListType == null )
        {
            MainElvis.logger.severe("Prompt invoked witouth setting first dataListType!!!!!!!");
            return null;
        }
        
        String states;
        // These lists just quit
        switch(dataListType)
        {
            case "alert": 
                states = "QUIT";
                break;
            case "cash_count_bag":
                states = "QUIT";
                break;
            case "cash_count":
                states = "QUIT";
                break;
 
            default:
                dataAction = dataListType + "." + actionType;
                states = dataAction;
                break;
        }
        return states;
                
    }
    
    public String getKey()
    {
        return dataKey;
    }
    
    public String getDataType()
    {
        return dataListType;
    }
    public String getActionType()
    {
        return actionType;
    }
    
    /**
     * Changes the action that the next promptAction combines, without touching the data type.
     */
    public void setActionType(String type)
    {
        actionType = type;
    }
    
}
