/*
 * Sends barcode-scanner commands to JHIM while holding Lock, and caches the last enable value so
 * that repeated identical calls send nothing.
 */
package Sam;

import zenvifen.BoolObj;

import json.JsonMessage;

public class Scanner {
  
	static boolean lastState = false;

	public static void enable(Sam_2 ws, boolean enable) {
		if( lastState==enable) return;
		if( ! Lock.GetLock(false, ws)){
			return;
		}
		BoolObj parm=new BoolObj();
		parm.val=enable;
		new JsonMessage("JHIM", null, null, null, "Barcode", "Enable", 1, parm, ws);
		Lock.release("Scanner.enable("+enable+")",ws);
		// Set only after a send; when the lock is not obtained, the value stays unchanged, so the
		// next call tries again.
		lastState = enable;
	}

	public static void setExclusiveUse(Sam_2 ws){
		if( ! Lock.GetLock(false, ws))return;
		new JsonMessage("JHIM", null, null, null, "Barcode", "SetExclusiveUse", 1, null, ws);
		Lock.release("Scanner.setExclusiveUse()",ws);
	}
}
