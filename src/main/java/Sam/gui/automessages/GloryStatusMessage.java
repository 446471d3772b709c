/*
 * When the configured changer type is GLORY, in any case, and the device type is 18 or 20, builds
 * a JHIM JsonMessage naming Glory and isOnline.
 */
package Sam.gui.automessages;

import Sam.Parms;
import Sam.Sam_2;

import json.JsonMessage;

public class GloryStatusMessage {

    public static void send(Sam_2 sam) {
        if ("GLORY".equalsIgnoreCase(Parms.changerType) && (sam.getDeviceType() == 18 || sam.getDeviceType() == 20)) {
            new JsonMessage("JHIM", null, null, null, "Glory", "isOnline", -1, null, sam);
        }
    }

}
