/*
 * Sends input-dialog commands to the "GUI" target through sam.jsonFactory.sendJson, building
 * parameters from an InputDialogParms. open records the dialog ID with the inherited addCount
 * before it sends. close removes the ID before it sends a message that carries only the DialogID.
 * update resends the full parameter set without changing the count. The command strings are
 * public, non-final fields that a caller can change on each instance.
 */
package Sam.dialogs.inputDialog;

import Sam.Sam_2;
import Sam.dialogs.base.BaseDialogHandler;

import argo.jdom.JsonObjectNodeBuilder;

import jwebsocket.ParmVal;

public class InputDialogHandler extends BaseDialogHandler{

    private Sam_2 sam;
    public String OPEN_COMMAND = "GET_INPUT";
    public String UPDATE_COMMAND = "GET_INPUT_UPDATE";
    public String CLOSE_COMMAND = "GET_INPUT_CLOSE";

    public InputDialogHandler(Sam_2 _sam) {
        sam = _sam;
    }

    public void open(String _dialogID, InputDialogParms _dialogParms){
        // The count is updated before the send here, the reverse of InfoDialogHandler. If sendJson
        // throws, the ID is still counted.
        addCount(_dialogID);
        sam.jsonFactory.sendJson("GUI", OPEN_COMMAND, getJSON(_dialogID, _dialogParms),"","",0, sam);
    }
    public void update(String _dialogID, InputDialogParms _dialogParms){
        sam.jsonFactory.sendJson("GUI", UPDATE_COMMAND, getJSON(_dialogID, _dialogParms),"","",0, sam);
    }
    @Override
    public void close(String _dialogID) {
        // The count is removed first, so the ID is gone from the count even if sending the close
        // fails.
        removeCount(_dialogID);
        JsonObjectNodeBuilder _jsonParms = sam.jsonFactory.BuildParms(new ParmVal("DialogID", _dialogID));
        sam.jsonFactory.sendJson("GUI", CLOSE_COMMAND, _jsonParms,"","",0, sam);
    }
    /**
     * Several keys differ from the field names: MinLength is sent as "Minlen", MaxLength as
     * "Maxlen", ConfirmCallback as "Callbackconfirm" and CancelCallback as "Callbackabort". Keep
     * these keys as they are when renaming fields. The three booleans are sent as booleans.
     */
    public JsonObjectNodeBuilder getJSON(String _dialogID, InputDialogParms _dialogParms){
        return sam.jsonFactory.BuildParms(
                  new ParmVal("DialogID", _dialogID)
                , new ParmVal("ItemInd", _dialogParms.ItemInd)
                , new ParmVal("Title", _dialogParms.Title)
                , new ParmVal("Info1", _dialogParms.Info1)
                , new ParmVal("Info2", _dialogParms.Info2)
                , new ParmVal("Info3", _dialogParms.Info3)
                , new ParmVal("AddInfo1", _dialogParms.AddInfo1)
                , new ParmVal("Type", _dialogParms.Type)
                , new ParmVal("Label", _dialogParms.Label)
                , new ParmVal("Mask", _dialogParms.Mask)
                , new ParmVal("Default", _dialogParms.Default)
                , new ParmVal("Minlen", _dialogParms.MinLength)
                , new ParmVal("Maxlen", _dialogParms.MaxLength)
                , new ParmVal("Decimals", _dialogParms.Decimals)
                , new ParmVal("Image", _dialogParms.Image)
                , new ParmVal("Callbackconfirm", _dialogParms.ConfirmCallback)
                , new ParmVal("Callbackabort", _dialogParms.CancelCallback)
                , new ParmVal("HideCancelCallback", _dialogParms.HideCancelCallback)
                , new ParmVal("AllowEmptyData", _dialogParms.AllowEmptyData)
                , new ParmVal("DisableFocus", _dialogParms.DisableFocus)
        );
    }

}
