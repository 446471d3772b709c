/*
 * Forwards relay start-up, state changes and shutdown to one of three relay drivers, chosen by
 * comparing JhimConfig.szRelayName with "KMTronic", "CCL" or "FourPOSRelay". initialize resets the
 * remembered state and starts the matching driver. setState reads "state" from the request's parms
 * and forwards it only when it differs from the last state forwarded. terminate stops the matching
 * driver.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;

import jhim.relay.CCLRelay;
import jhim.relay.FourPOSRelay;
import jhim.relay.KMTronicRelay;

public class Relay {

    /**
     * Starts as "none" and is reset to it by initialize, so the first state request after start-up
     * is forwarded unless it is literally "none".
     */
    public static String lastState="none";

    public static boolean isKMTronicRelay() {
        return JhimConfig.szRelayName.equals("KMTronic");
    }

    public static boolean isCCLRelay() {
        return JhimConfig.szRelayName.equals("CCL");
    }

    public static boolean is4POSRelay() {
        return JhimConfig.szRelayName.equals("FourPOSRelay");
    }

	public static void initialize() {
        lastState="none";
        if (JhimConfig.szRelayName==null || "".equals(JhimConfig.szRelayName)) return; //do not init relay if this is actually undefined
        if (isKMTronicRelay()){
            BaseElvis.logger.info("[Relay] Starting KMTronic Relay...");
            KMTronicRelay.init();
        }
        if (isCCLRelay()){
            BaseElvis.logger.info("[Relay] Starting CCL Relay...");
            CCLRelay.init();
        }
        if (is4POSRelay()){
            BaseElvis.logger.info("[Relay] Starting 4POS Relay...");
            FourPOSRelay.init();
        }
	}

	public static void setState(JsonRootNode request, JhimRunner runner) {
        JsonNode parms = request.getNode("parms");
        String newState=parms.getStringValue("state");

        BaseElvis.logger.info("[Relay] Setting Relay to: " + newState);

        // The request is logged before this check, so a repeated "on" after "on" is logged but
        // reaches the driver only once.
        if (lastState.equals(newState)) return; //skip if the state is unchanged

        if (isKMTronicRelay()){
            KMTronicRelay.setState(newState);
        }
        if (isCCLRelay()){
            CCLRelay.setState(newState);
        }
        if (is4POSRelay()){
            FourPOSRelay.setState(newState);
        }

        // Recorded even when the name matches no driver.
        lastState=newState;
    }

	public static void terminate(){
        if (isKMTronicRelay()){
            KMTronicRelay.terminate();
        }
        if (isCCLRelay()){
            CCLRelay.terminate();
        }
        if (is4POSRelay()){
            FourPOSRelay.terminate();
        }
	}


}
