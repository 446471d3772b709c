/*
 * Fetches the network status through SendYB code 1005, logs it, and pushes it to the GUI as
 * SET_NETWORK_STATUS with a networkStatus parameter.
 */
package Sam.gui.automessages;

import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import jwebsocket.ParmVal;

public class NetworkStatusMessage {

    public static void send(Sam_2 sam) {
        String ns = SendYB.execute(1005, null, sam);
        BaseElvis.logger.finest("Network is " + ns);
        JsonObjectNodeBuilder parm = sam.jsonFactory.BuildParms(new ParmVal("networkStatus", ns));
        try {
            // A failed send is dropped without logging.
            sam.jsonFactory.sendJson("GUI", "SET_NETWORK_STATUS", parm, null, null, 0, sam);
        } catch (Exception e) {
        }
    }

}
