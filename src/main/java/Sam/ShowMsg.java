package Sam;

import argo.jdom.JsonRootNode;

/** Text message sent by JHIM (jhim.SysMsg), shown to the operator. */
public class ShowMsg {

	public static void ShowMsg(JsonRootNode root, Sam_2 ws) {
		// Shows parms.msg from the incoming message in an operator dialog titled JHIM.
		ws.dialogMsg("JHIM", root.getNode("parms").getStringValue("msg"), null);
	}
}
