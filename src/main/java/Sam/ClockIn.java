/*
 * Clocks the logged-in operator in: the constructor asks for that operator's password and, on a
 * match, shows a success dialog, writes a clock-in record and resets the transaction manager. A
 * "-1" reply is treated as a cancel and shows nothing. Any other wrong entry shows an
 * access-denied message.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;

import jwebsocket.ParmVal;

/*
 * Perform clockIn operation
 */
public class ClockIn implements MsgConstants{
	
	public ClockIn(Sam_2 Sam){
		/**
		 * Request password
		 */
		JsonObjectNodeBuilder parm = Sam.jsonFactory.BuildParms(
				new ParmVal("Title", Sam.lh.getMsg(5, 0) + " "+ Sam.operatorName + " " +  Sam.lh.getMsg(109, 0)),
				new ParmVal("Image", "clockIn-icon.png"),
				new ParmVal("Label",Sam.lh.getMsg(20, 0)+ "?" ),//password
				new ParmVal("Type", "TEXT"),
				new ParmVal("Mask", "1"),
				new ParmVal("Minlen", "0"),
				new ParmVal("Maxlen", "15"),
				new ParmVal("Default", ""));
		Sam.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, Sam);

		// wait for user input coming from GUI
		String pw = Sam.waitSync.execute("GENERIC_INPUT"	,true);

		Sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null,null, 0, Sam);

		if(pw.equals(Sam.operatorPw)){
			/**
			 * Return User logged in successfully message
			 */
			parm = Sam.jsonFactory.BuildParms(
					new ParmVal("Title", Sam.lh.getMsg(111, 0)),
					new ParmVal("Image", "congrats.png"),
					new ParmVal("Button", Sam.lh.getMsg(30, 0)),
					new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
			Sam.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm, null,null, 0, Sam);
			logClockIn(Sam);
		}else if(!pw.equals("-1")){
			/**
			 * Return Wrong password message
			 */
			Sam.dialogMsg(Sam.lh.getMsg(109, 0), Sam.lh.getMsg(103, 0), "accessdenied.png");
		}
	}
	
	private void logClockIn(Sam_2 Sam) {
		
		// Example: transaction 12, operator 7, company 1, store 2, device 3 gives
		// "12,0,0,0,7,1,2,3,80".
		String comp_logo_store_pos =   "," + Sam.device_id.company + "," +
				Sam.device_id.storeid	+ "," +
				Sam.device_id.deviceid;
		String header= new String(Sam.T_Manager.getTransactionNumber() + ",0,0,0," + Sam.operator_id);
		String toLog = header + comp_logo_store_pos + ","
				+  80;
		
		
		
		SendYB.execute(200,toLog,Sam);	
		SamMain.logger.info("CLOCK IN LOGGED " + toLog);
		
		try {
			// Runs after the record is sent; a RemoteException is logged, not propagated.
			Sam.T_Manager.resetAll(false, false, true);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
		}
		
		
	}
}
