/*
 * Tracks whether a list dialog is showing. The first update sends list.dialog.open and later ones
 * send list.dialog.update.
 */
package Sam.gui;

import Sam.Sam_2;
import Sam.gui.dialogs.ListDialog;

import zenvifen.BaseElvis;

import json.JsonMessage;

public class ListDialogHandler {

    Sam_2 sam;
    public Boolean isOpen = false;
    public ListDialogHandler(Sam_2 ws){
        sam = ws;
    }

    public void update(ListDialog dialog){

        // The command is chosen before isOpen is set, so only the first call after a close opens
        // the dialog.
        String command = isOpen ? "list.dialog.update" : "list.dialog.open";
        isOpen = true;
        new JsonMessage("GUI", command, null,null, null, null, 0, dialog, sam);
        BaseElvis.logger.info("[GUI] Sent ListDialog update to GUI...");
    }

    /**
     * A close while already closed sends nothing and only logs a warning.
     */
    public void close(){
        if(isOpen){
            sam.jsonFactory.sendJson("GUI", "list.dialog.close",null,null,null,0,sam);
            isOpen = false;
            BaseElvis.logger.info("[GUI] Sent ListDialog close to GUI...");
        }else{
            BaseElvis.logger.warning("[GUI] ListDialog was already closed!");
        }
    }

}
