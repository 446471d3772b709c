/*
 * Sends relay states to the JHIM Relay setState handler and remembers the last state sent, in
 * static lastState, so that repeats are skipped.
 */
package Sam.relay;

import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;

import jwebsocket.ParmVal;

public class Relay {
    
    /**
     * Starts as none, so the first call with any other state always sends.
     */
    public static String lastState = "none";
    
    public static void setState(String state, Sam_2 sam) {
        setState(state, sam, false);
    }
    
    /**
     * force is never read, so a repeated state is skipped even when force is true.
     */
    public static void setState(String state, Sam_2 sam, boolean force) {
        if(lastState.equals(state)) return;
        JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(
                new ParmVal("state", state)
        );
        BaseElvis.logger.finest("[Relay] Setting State: "+state);
        sam.jsonFactory.sendJson("JHIM", " ", parm, "Relay", "setState", 0, sam);
        lastState = state;
    }


}
