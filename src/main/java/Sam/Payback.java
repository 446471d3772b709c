/*
 * Asks the GUI for a numeric card code of up to 13 digits, blocks until the reply arrives, then
 * closes the input panel. The code is stored only if its last digit equals the check digit
 * EANManager computes from the first twelve. Rejected input shows a stop dialog and leaves the
 * stored code null. The getter, setter and reset all share that one field.
 */
package Sam;

import Iorb.Defines;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.MsgConstants;

import jwebsocket.ParmVal;

public class Payback implements Defines, MsgConstants {

	/**
	 * Null when no code was entered or the code was rejected; setPayBackCode can overwrite it
	 * directly.
	 */
	String payBackCode = null;

	// gets the payback card from the GUI and validates its EAN-13 check digit
	void askPayBackCard(Sam_2 ws) {
		EANManager em = new EANManager();

		String tmp;

		ParmVal genericInputParms[] =
			{
				new ParmVal("Title", ws.lh.getMsg(51506, 0)),
				new ParmVal("Image", "payback.jpg"),
				new ParmVal("Label", ws.lh.getMsg(50313, 0)),
				new ParmVal("Type", "NUMERIC"),
				new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "13"),
				new ParmVal("Default", ""),
				new ParmVal("Callbackconfirm", "CALLBACK") };

		JsonObjectNodeBuilder what = ws.jsonFactory.BuildParms(genericInputParms);

		ws.jsonFactory.sendJson("GUI", "GET_INPUT", what, null, null, 0, ws);

		SamMain.logger.info("Receive gift code from GUI sending GET_INPUT : " + what);
		// Waits for the GENERIC_INPUT answer; a null result skips all validation and stores null.
		tmp = ws.waitSync.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

		if (tmp != null) {
			if (tmp.length() != 13 || !tmp.startsWith("040")) {
				ws.dialogMsg("PayBack Card " + tmp, ws.lh.getMsg(50314, 0), "stop.png");
			}
			try {
				// The first 12 digits feed the check digit; a shorter input makes substring throw,
				// which lands in the catch and rejects tmp.
				String chk = em.getEAN13CheckDigit(tmp.substring(0, 12));
				if (!tmp.substring(12, 13).contentEquals(chk)) {
					ws.dialogMsg("PayBack Card " + tmp, ws.lh.getMsg(50315, 0), "stop.png");
					tmp = "-1";
				}
			} catch (Exception e) {
				ws.dialogMsg("PayBack Card " + tmp, ws.lh.getMsg(50314, 0), "stop.png");
				tmp = "-1";
			}
		}

		// "-1" marks a rejected code and becomes null here, so callers see either an accepted code
		// or null.
		if (tmp != null && tmp.equalsIgnoreCase("-1")) {
			tmp = null;
		}

		payBackCode = tmp;
	}

	String getPayBackCode() {
		return payBackCode;
	}

	public void resetPayBackCode() {
		payBackCode = null;
	}

	public void setPayBackCode(String code) {
		payBackCode = code;
	}

}
