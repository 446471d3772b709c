/*
 * Opens one JavaPOS Scanner, keeps it claimed and enabled, and forwards its events to a websocket
 * client as JSON. Scanned labels become ScannerEvent/barcode messages. Changes in the scanner
 * count reported by status updates become _notification messages with a SCANNER_CONNECTED or
 * SCANNER_DISCONNECTED action. Both listeners pick the recipient the same way: the client set
 * through SetExclusiveUse if there is one, otherwise jLock.lastClient. The device and the
 * exclusive client are static, so the Enable and SetExclusiveUse handlers act on whichever scanner
 * the most recent constructor opened.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;

import jpos.JposException;
import jpos.Scanner;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import jwebsocket.ParmVal;

public class Barcode extends PosDevice {

    /**
     * Shared by every instance and by the static handlers. Each constructor call replaces it, and
     * Enable does nothing while it is still null.
     */
    static Scanner sc = null;
    /**
     * Once set, it receives all scanner events in place of jLock.lastClient. Within this class
     * only SetExclusiveUse assigns it.
     */
    private static JhimRunner exclusiveClient = null;
    /**
     * Scanner count at the last reported change. It starts at 0, so the first status update with a
     * count of 1 is reported as a connection.
     */
    private Integer lastScannersCount = 0;

    public Barcode(String szJposName) {
        sc = new Scanner();
        // Open Scanner
        MainElvis.logger.info("[Elvis Scanner] Opening scanner, JPOS Name:" + szJposName);
        // claim(-1) waits for the device with no time limit. If open, claim or enable fails, the
        // exception is only logged, and the listener setup below still runs against the same
        // Scanner object.
        try {
            sc.open(szJposName);
            MainElvis.logger.info("[Elvis Scanner] Calling CLAIM + ENABLE");
            sc.claim(-1);
            sc.setDeviceEnabled(true);
            MainElvis.logger.info("[Elvis Scanner] Calling CLAIM + ENABLE");
        } catch (JposException e) {
            Jhim.logJposException(e);
        }

        // Set Scanner and add listener for scanned data
        try {
            // Decoded data makes getScanDataLabel usable. With auto-disable off, the device stays
            // enabled after each scan instead of needing Enable again.
            sc.setDecodeData(true);
            sc.setAutoDisable(false);
            sc.setDataEventEnabled(true);

            // Add Listener
            sc.addStatusUpdateListener(new StatusUpdateListener() {
                public void statusUpdateOccurred(StatusUpdateEvent e) {
                    // The status value is taken to be the number of configured scanners and is
                    // cast straight to Integer.
                    Integer scannersCount = (Integer) e.getStatus();
                    BaseElvis.logger.info("[Elvis Scanner] Configured Scanners Count: " + scannersCount);
                    if (scannersCount == lastScannersCount) {  // Does nothing unless scanner count has changed
                        return;
                    }
                    JsonObjectNodeBuilder parms = null;
                    JhimRunner client = (exclusiveClient == null ?
                            jLock.lastClient  // On-going non-exclusive use
                            : exclusiveClient);  // Exclusive use by THIS client
                    // With no recipient the method returns before lastScannersCount is updated.
                    // The change then stays unreported, and the next update is still compared
                    // against the old count.
                    if (client == null) {
                        return;
                    }
                    if (client == exclusiveClient) {
                        Jhim.logger.info("[Elvis Scanner] Sending event to exclusive client");
                    }
                    else {
                        Jhim.logger.info("[Elvis Scanner] Sending event to last client");
                    }

                    // The direction comes from comparing with the last count: going from 1 to 2
                    // sends SCANNER_CONNECTED, and going from 2 to 1 sends SCANNER_DISCONNECTED.
                    if (scannersCount > lastScannersCount) {
                        parms = client.jsonFactory.BuildParms(
                            new ParmVal("Action", "SCANNER_CONNECTED")
                        );
                    }
                    else {
                        parms = client.jsonFactory.BuildParms(
                            new ParmVal("Action", "SCANNER_DISCONNECTED")
                        );
                    }

                    // The notification is addressed to GUI, while scanned labels are addressed to
                    // SAM.
                    String guiNotificationMsg = client.jsonFactory.Build(
                        "JHIM", "GUI", "NONE", "JhimEvent", "_notification", 0, parms);
                    Jhim.logger.info("[Elvis Scanner] Sending Notification event to GUI: ");
                    Jhim.logger.info(guiNotificationMsg);
                    client.sendData(guiNotificationMsg);

                    // Updated only after sending, so the stored count matches the last change that
                    // was sent to a client.
                    lastScannersCount = scannersCount;
                }
            });

            // Add barcode data Listener
            sc.addDataListener(new DataListener() {

                @Override
                public void dataOccurred(DataEvent e) {
                    try {
                        // The label bytes are turned into text with the platform's default
                        // charset.
                        String scannerLabel = new String(sc.getScanDataLabel());
                        // the device clears DataEventEnabled with each event: re-arm it for the next label
                        sc.setDataEventEnabled(true);
                        Jhim.logger.info("Scanner data: " + scannerLabel);

                        JhimRunner client = (Barcode.exclusiveClient == null ?
                                jLock.lastClient : Barcode.exclusiveClient);
                        if (client == exclusiveClient) {
                            Jhim.logger.info("[Elvis Scanner] Sending event to exclusive client");
                        }
                        else {
                            Jhim.logger.info("[Elvis Scanner] Sending event to last client");
                        }
                        // When there is neither an exclusive nor a last client, the label is only
                        // logged and then dropped. The data event was already re-armed above, so
                        // scanning continues.
                        if (client != null) {
                            // Type is fixed to unknown, so the symbology is never reported.
                            String jsonString = client.jsonFactory.Build("JHIM","SAM","NONE",
                                "ScannerEvent","barcode", 0,
                                client.jsonFactory.BuildParms(
                                    new ParmVal("Data", scannerLabel),
                                    new ParmVal("Type", "unknown")
                                )
                            );
                            Jhim.logger.info(jsonString);
                            client.sendData(jsonString);
                        }

                    } catch (JposException je) {
                        Jhim.logJposException(je);
                    }
                }
            });


        } catch (JposException je) {
            Jhim.logJposException(je);
        }
    }

    // Enable or Disable the scanner
    public static void Enable(JsonRootNode request, JhimRunner runner) {
        if (sc == null) {
            return;
        }

        // Expects parms.val as a JSON boolean: true enables the device and false disables it. The
        // runner argument is not used.
        final JsonNode jsonParms = request.getNode("parms");
        boolean val = jsonParms.getBooleanValue("val");

        try {
            sc.setDeviceEnabled(val);
            Jhim.logger.fine("Scanner is " + (val ? "Enabled" : "Disabled"));
        } catch (JposException e) {
            Jhim.logJposException(e);
        }
    }

    /**
     * The Barcode scanner might be REQUESTED for exclusive use
     * by any Elvis client.
     * It is granted to the client that REQUESTS it.
     *
     * @param request The User Websocket request
     * @param runner The JhimRunner that REQUESTED exclusive use
     */
    public static void SetExclusiveUse(JsonRootNode request, JhimRunner runner) {
        // The latest caller replaces any earlier exclusive client. The request contents are not
        // read.
        exclusiveClient = runner;
        Jhim.logger.config("[Elvis Scanner] Exclusive use of Scanner is active!");
    }

    public void close() {
        try {
            // Closes the Scanner held in the static field, which every instance and handler
            // shares.
            sc.close();
        } catch (JposException e) {
            Jhim.logger.logException(e);
        }
    }

}
