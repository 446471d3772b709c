/*
 * Shows an overlay dialog and tracks isOpen, so the first update opens it and later ones update
 * it. While sam.supervisor.waitingForSupervisor is true, updates not marked fromSupervisor are
 * dropped and the scanner is left alone. Updates can also log an alert built from the message's
 * "Message" field. close clears the supervisor wait, sets the scanner and sends the close only if
 * the dialog is open.
 */
package Sam.gui;

import Sam.Sam_2;
import Sam.Scanner;

import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.Gson;

import zenvifen.BaseElvis;

public class OverlayDialogHandler{



    Sam_2 sam;
    public Boolean isOpen = false;

    public OverlayDialogHandler(Sam_2 ws){
        sam = ws;
    }

    public void update(JsonObjectNodeBuilder message, boolean logAlert,String deviceObj){
        // This short form always passes enableScanner as false, so the scanner is turned off
        // unless a supervisor wait blocks it.
        update(message,false,logAlert,deviceObj);
    }

    public void update(JsonObjectNodeBuilder message, Boolean enableScanner, boolean logAlert,String deviceObj){
        update(message, enableScanner, logAlert, deviceObj, false);
    }

    public void update(JsonObjectNodeBuilder message, Boolean enableScanner, boolean logAlert,String deviceObj, boolean fromSupervisor){
        // The early return skips everything else: isOpen, the scanner and alert logging stay
        // unchanged.
        if (sam.supervisor.waitingForSupervisor && !fromSupervisor){return;}

        Gson gson = new Gson();
        // The Gson text is used only for the log line below.
        String msgString = gson.toJson(message);
        String command = isOpen ? "OVERLAY_DIALOG_UPDATE" : "OVERLAY_DIALOG_OPEN";
        isOpen = true;

        BaseElvis.logger.info("SENDING command ["+command+"] to DIALOG....[" + msgString + "]");
        sam.jsonFactory.sendJson("GUI", command,message,null,null,0,sam);
        // This is checked again because a fromSupervisor call can reach here during a supervisor
        // wait. In that case the scanner state is not changed.
        if(!sam.supervisor.waitingForSupervisor) {
           Scanner.enable(sam, enableScanner);
        }
        if(logAlert) {
            String msgTxt = "";
            try {
                // build() reads the "Message" field. If it is missing or not a string, the
                // exception is caught and "no message" is logged instead.
                msgTxt = message.build().getStringValue("Message");
            }
            catch (Exception e) {
                msgTxt = "no message";
            }
            BaseElvis.logAlert.exec(sam.T_Manager.getTransactionNumber(),30,"DIALOG", msgTxt, sam.operator_id,deviceObj,sam);
        }


        BaseElvis.logger.info("[GUI] Sent OverlayDialog update to GUI waitingForSupervisor = " + sam.supervisor.waitingForSupervisor + " enableScanner = " + enableScanner);
    }

    public void close(Boolean enableScanner){

        // close always ends a supervisor wait, even when no dialog is open.
        if(sam.supervisor.waitingForSupervisor) {
            sam.supervisor.setWaitingForSupervisor(false);
        }
        // The scanner is set before the isOpen check, so it changes even when the dialog was
        // already closed.
        Scanner.enable(sam, enableScanner);
        if(isOpen){
            sam.jsonFactory.sendJson("GUI", "OVERLAY_DIALOG_CLOSE",null,null,null,0,sam);
            isOpen = false;
            BaseElvis.logger.info("[GUI] Sent OverlayDialog close to GUI...");
        }else{
            BaseElvis.logger.warning("[GUI] OverlayDialog was already closed!");
        }
    }

}
