/*
 * Blocks the calling thread in a pause screen until the operator retypes their password, logging
 * the start and the end of the pause. Each round sends a masked text-input dialog to the GUI,
 * waits for its GENERIC_INPUT answer, closes the dialog and compares the reply with ws.operatorPw.
 * A match logs the end and returns. A mismatch shows an access-denied dialog, waits for it to be
 * dismissed and asks again, unless ws.isStopped() is true, in which case it returns without the
 * end log.
 */
package zenvifen;

import argo.jdom.JsonObjectNodeBuilder;

import jwebsocket.ParmVal;

public class Pause implements MsgConstants {
    public Pause(int n0_thread, BaseElvis ws) {

        BaseElvis.logAlert.exec(n0_thread, 99, "PAUSE", "START Pause. Operator: " + ws.userId, ws.operator_id, "SAM", ws);
        do {
            // ask the operator password until it matches
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(5, 0) + " " + ws.operatorName + " " + ws.lh.getMsg(17, 0)), new ParmVal("Image", "pause.png"),
                    new ParmVal("Label", ws.lh.getMsg(20, 0) + "?"),
                    new ParmVal("Type", "TEXT"),
                    new ParmVal("Mask", "1"),
                    new ParmVal("Minlen", "0"),
                    new ParmVal("Maxlen", "15"),
                    new ParmVal("HideCancelCallback", true),
                    new ParmVal("Default", ""));
            ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
            String pw = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
            ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

            
            if (pw.equals(ws.operatorPw)) {
                BaseElvis.logAlert.exec(n0_thread, 99, "PAUSE", "END Pause. Operator: " + ws.userId, ws.operator_id, "SAM", ws);
                return;
            }
            
            
            ws.dialogMsg(ws.lh.getMsg(104, 0), ws.lh.getMsg(103, 0), "accessdenied.png");
            ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

        } while (ws.isStopped() == false);

    }
    
}
