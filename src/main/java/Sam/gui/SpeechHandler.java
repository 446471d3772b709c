/*
 * Asks the GUI to speak text by sending TEXT_TO_SPEECH with a single Text parameter. Nothing is
 * returned or tracked.
 */
package Sam.gui;

import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import jwebsocket.ParmVal;

public class SpeechHandler {
    Sam_2 sam;

    public SpeechHandler(Sam_2 ws){
        sam = ws;
    }

    public void say(String text) {
        JsonObjectNodeBuilder message = sam.jsonFactory.BuildParms(
                new ParmVal("Text", text));
        sam.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", message,null,null,0,sam);
    }

}
