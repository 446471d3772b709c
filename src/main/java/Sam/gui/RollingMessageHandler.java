package Sam.gui;

import Sam.Sam_2;
import Sam.Scale;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends a rolling message to the GUI now, or later through a Timer. At most one scheduled update
 * is pending, because each new schedule cancels the previous timer.
 */
public class RollingMessageHandler {

    Sam_2 sam;
    Timer scheduler;
    /**
     * Exceptions are swallowed, including the NullPointerException on the first call when no timer
     * exists yet.
     */
    public void clearSchedules(){
        try{
            scheduler.cancel();
            scheduler.purge();
        }catch (Exception e){}
    }
    public RollingMessageHandler(Sam_2 ws){
        sam = ws;

    }

    public void update(JsonObjectNodeBuilder message){
        sam.jsonFactory.sendJson("GUI", "SET_ROLLING_MESSAGE", message,null,null,0,sam);
        BaseElvis.logger.info("[GUI] Sent RollingMessage update to GUI...");
        BaseElvis.logger.info("[GUI] RollingMessage: "+BaseElvis.gson.toJson(message));
        BaseElvis.logger.info("Scale State:");
        Scale.logState();
    }

    /**
     * The delay is in seconds and becomes milliseconds, for example 5 becomes 5000 ms. A new Timer
     * and its thread are created on each call.
     */
    public void scheduleUpdate(JsonObjectNodeBuilder message, int afterSeconds){
        clearSchedules();
        scheduler = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                update(message);
            }
        };
        // A negative afterSeconds makes Timer.schedule throw IllegalArgumentException.
        scheduler.schedule(task, 1000 * afterSeconds);
    }

}
