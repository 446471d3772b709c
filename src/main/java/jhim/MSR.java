package jhim;

import argo.jdom.JsonRootNode;

public class MSR extends PosDevice {
	//FORMATTER:OFF
	/***********************************************************************
	 * Reads the "TrackMask" value of the message and prints it together
	 * with the message source, object and method.
	 **********************************************************************/
	public static void TrackEnable(JsonRootNode jsonNode, JhimRunner jhim) {
		// getNumberValue yields text, so a fractional or out-of-int-range TrackMask throws
		// NumberFormatException here.
		int trackMask = Integer.parseInt(jsonNode.getNumberValue("TrackMask"));
		
		// Prints id>object.method on one line and the mask on the next.
		System.out.println(jhim.getId(jsonNode) + ">" + jhim.getObj(jsonNode) +"." + jhim.getMethod(jsonNode) + "\n" + trackMask);		
	}
	//FORMATTER:ON
}
