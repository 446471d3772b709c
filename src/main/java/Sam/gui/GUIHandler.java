/*
 * Creates one of each GUI helper around the shared Sam_2 and exposes them as public fields, so
 * other code reaches them through sam.guiHandler.
 */
package Sam.gui;

import Sam.Sam_2;

import jwebsocket.ParmVal;

public class GUIHandler {

    Sam_2 sam;
    public ListDialogHandler listDialog;
    public OverlayDialogHandler overlayDialog;
    public RollingMessageHandler rollingMessage;
    public KeyboardHandler kbdHandler;
    public SpeechHandler speechHandler;
    public LoaderHandler loaderHandler;


    public GUIHandler(Sam_2 ws){
        sam = ws;
        overlayDialog = new OverlayDialogHandler(sam);
        rollingMessage = new RollingMessageHandler(sam);
        kbdHandler = new KeyboardHandler(sam);
        speechHandler = new SpeechHandler(sam);
        listDialog = new ListDialogHandler(sam);
        loaderHandler = new LoaderHandler(sam);
    }

    /**
     * sam.qtyMode is updated before SET_QTY_MODE is sent, so it shows the requested mode even
     * before the GUI reacts. KeyboardHandler.close resets it to "DEFAULT".
     */
    public void setQtyMode(String mode) {
        sam.qtyMode = mode;
        sam.jsonFactory.sendJson(
            "GUI",
            "SET_QTY_MODE",
            sam.jsonFactory.BuildParms(
                new ParmVal("Mode", mode)
            ),
            null,
            null,
            0,
            sam
        );
    }

}
