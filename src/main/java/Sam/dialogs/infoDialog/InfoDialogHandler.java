/*
 * Sends info-dialog commands to the "GUI" target through sam.jsonFactory.sendJson, turning an
 * InfoDialogParms into a parameter object with one ParmVal per sent field. open sends the open
 * command and only then records the dialog ID with the inherited addCount. update sends the same
 * full parameter set but leaves the count alone. close sends a message holding only the DialogID
 * and then calls removeCount, so each open is expected to be matched by one close for the same ID.
 */
package Sam.dialogs.infoDialog;

import Sam.Sam_2;
import Sam.dialogs.base.BaseDialogHandler;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;

import jwebsocket.ParmVal;

public class InfoDialogHandler extends BaseDialogHandler{

    private Sam_2 sam;
    /**
     * These command names are public, non-final instance fields, so a caller can change them per
     * handler. CLOSE_COMMAND's default also matches InfoDialogParms' default Callback.
     */
    public String OPEN_COMMAND = "INFO_DIALOG_OPEN";
    public String UPDATE_COMMAND = "INFO_DIALOG_UPDATE";
    public String CLOSE_COMMAND = "INFO_DIALOG_CLOSE";

    public InfoDialogHandler(Sam_2 _sam) {
        sam = _sam;
    }

    /**
     * Sends first and counts second, which is the reverse of InputDialogHandler.open.
     */
    public void open(String _dialogID, InfoDialogParms _dialogParms){
        sam.jsonFactory.sendJson("GUI", OPEN_COMMAND, getJSONParms(_dialogID, _dialogParms),"","",0, sam);
        addCount(_dialogID);
    }

    public void update(String _dialogID, InfoDialogParms _dialogParms){
        sam.jsonFactory.sendJson("GUI", UPDATE_COMMAND, getJSONParms(_dialogID, _dialogParms),"","",0, sam);
    }
    @Override
    public void close(String _dialogID) {
        // Only the DialogID goes with the close command. The GUI has to find the dialog by that ID
        // alone.
        JsonObjectNodeBuilder _jsonParms = sam.jsonFactory.BuildParms(new ParmVal("DialogID", _dialogID));
        sam.jsonFactory.sendJson("GUI", CLOSE_COMMAND, _jsonParms,"","",0, sam);
        removeCount(_dialogID);
    }
    /**
     * The two metadata objects are turned into JSON strings with BaseElvis.gson and passed as
     * string values rather than nested objects. Gson writes a null reference as the text "null".
     * Timeout and CancelTimeout are sent as ints and stay -1 unless set.
     */
    private JsonObjectNodeBuilder getJSONParms(String _dialogID, InfoDialogParms _dialogParms){
        return sam.jsonFactory.BuildParms(
                new ParmVal("DialogID", _dialogID)
                , new ParmVal("Title", _dialogParms.Title)
                , new ParmVal("Message", _dialogParms.Message)
                , new ParmVal("Info1", _dialogParms.Info1)
                , new ParmVal("Info2", _dialogParms.Info2)
                , new ParmVal("Info3", _dialogParms.Info3)
                , new ParmVal("Image", _dialogParms.Image)
                , new ParmVal("Loader", _dialogParms.Loader)
                , new ParmVal("Icon", _dialogParms.Icon)
                , new ParmVal("IconStatus", _dialogParms.IconStatus)
                , new ParmVal("Timeout", _dialogParms.Timeout)
                , new ParmVal("CancelTimeout", _dialogParms.CancelTimeout)
                , new ParmVal("XACTInfoMetadata", BaseElvis.gson.toJson(_dialogParms.XACTInfoMetadata))
                , new ParmVal("VelocityCodesMetadata", BaseElvis.gson.toJson(_dialogParms.VelocityCodesMetadata))
                , new ParmVal("Button", _dialogParms.Button)
                , new ParmVal("ButtonStatus", _dialogParms.ButtonStatus)
                , new ParmVal("CancelButton", _dialogParms.CancelButton)
                , new ParmVal("CancelButtonStatus", _dialogParms.CancelButtonStatus)
                , new ParmVal("Callback", _dialogParms.Callback)
                , new ParmVal("CancelCallback", _dialogParms.CancelCallback)
        );

    }
}
