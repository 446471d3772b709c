/*
 * Callback run when a wait ends: on error it opens an info dialog on the GUI with a localized
 * title and message, otherwise it closes the info dialog.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.YBWaitCallBack;

import jwebsocket.ParmVal;

public class YBWait implements YBWaitCallBack,MsgConstants
{

  @Override
  public void execute(BaseElvis ws,boolean error)
  {
    // A null application object leaves the GUI untouched.
    if (ws == null)
      return;
    if (error)
    {
      // The dialog parameters pass the Callback value "NONE".
      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
              new ParmVal("Title", ws.lh.getMsg(50253, 0)), 
              new ParmVal("Image", "notfound.png"), 
              new ParmVal("Info1", ws.lh.getMsg(50086, 0)),
              new ParmVal("Callback", "NONE"));
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);      
    }
    else
    {
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
    }
    
  }
}
