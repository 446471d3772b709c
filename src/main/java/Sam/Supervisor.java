/*
 * Holds the station's supervisor state and moves it through request, takeover and release. A help
 * timer or a direct call raises the request through promptForSupervisor. That sets
 * waitingForSupervisor, switches the relay to DANGER, logs a session event and shows the overlay.
 * promptForControl then does one of three things: it unlocks a locked station, closes the overlay
 * for a supervisor already in charge, or calls becomeSupervisor. Depending on Scale.state,
 * becomeSupervisor may settle a pending weight or tare problem and leave supervisor mode again at
 * once. Mode changes go through setSupervisorMode, so T_Manager re-detects the station status each
 * time.
 */
package Sam;

import Sam.relay.Relay;
import Sam.relay.RelayState;
import Sam.scale.ScaleState;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.models.SessionLog;
import zenvifen.models.SessionLogType;

import java.util.Timer;
import java.util.TimerTask;

import jwebsocket.ParmVal;

public class Supervisor implements MsgConstants {
	EANManager eanManager = new EANManager();
	Sam_2 sam;
	Timer helpScheduler;
	
	public boolean supervisorMode = false;
	public boolean waitingForSupervisor = false;
	public boolean requireSupervisorForPayment = false;
	private String supervisorCode = "";	
	
	public Supervisor(Sam_2 _sam) {
		this.sam = _sam;
	}

	public void setSupervisorCode(String code) {
		this.supervisorCode = code;
	}
	public String getSupervisorCode() {
		return this.supervisorCode;
	}


	void setSupervisorMode(boolean b) { 
		supervisorMode=b;
		sam.T_Manager.detectSamStatus();
	}
	
	/**
	 * Before the first schedule the timer is null; that exception, like any other failure here, is
	 * swallowed.
	 */
	void clearHelpSchedules(){
		try {
			helpScheduler.cancel();
			helpScheduler.purge();
		} catch (Exception e) {
		}
	}
	
	void scheduleHelp( int afterSeconds) {
		scheduleHelp(afterSeconds, "user:timeout");
	}
	/**
	 * The old timer is cancelled before the state check, so a call in init, idle or tare removes
	 * any pending help without scheduling a new one. The delay is in milliseconds: afterSeconds 30
	 * gives 30000.
	 */
	void scheduleHelp( int afterSeconds, final String reason) {		
		clearHelpSchedules();
		if (Scale.state.equals("init") || Scale.state.equals("idle") || Scale.state.equals("tare") ) return;
		helpScheduler = new Timer();
		 TimerTask task = new TimerTask() {
	          @Override
	          public void run() {
	              promptForSupervisor(reason);
	          }
	      };

	      helpScheduler.schedule(task, 1000 * afterSeconds );
	}

	public void promptForSupervisor() {
		String reason = "none";
		if (waitingForSupervisor) {
			SamMain.logger.info("Supervisor mode already set. RETURN WITHOUT stressing Chrome and LogAlert!!!");
			return;
		}
		
		try {
			// Reads the reason from the JSON node that jsonFactory currently holds; if any step of
			// that path fails, the reason stays "none".
			reason = sam.jsonFactory.getJnode().getNode("parms").getStringValue("reason");
		} catch (Exception e) {
			reason = "none";
		}
		
		sam.guiHandler.setQtyMode("DEFAULT");
		setWaitingForSupervisor(true);
		Relay.setState(RelayState.DANGER,sam);
		sam.sessionLogManager.put(new SessionLog("supervisor:request", "Chiamata al Supervisore", SessionLogType.WARNING));
		sam.guiHandler.overlayDialog.update(ScaleState.awaitSupervisorMessage(reason,sam), true, true, "SAM", true); 
		Scanner.enable(sam, true);
	}
	
	/**
	 * Works like the no-argument version, except that the reason is passed in and the quantity
	 * mode is left unchanged.
	 */
	public void promptForSupervisor(final String reason) {
		if (waitingForSupervisor) {
			SamMain.logger.info("Supervisor mode with reason already set. RETURN WITHOUT stressing Chrome and LogAlert!!!");
			return;
		}
		
		setWaitingForSupervisor(true);
		Relay.setState(RelayState.DANGER, sam);
		sam.sessionLogManager.put(new SessionLog("supervisor:request", "Chiamata al Supervisore", SessionLogType.WARNING));
		sam.guiHandler.overlayDialog.update(ScaleState.awaitSupervisorMessage(reason,sam), true, true, "SAM", true);
		Scanner.enable(sam, true);
	}
	
	public void promptForControl() {
		promptForControl(false);
	}

	public void promptForControl(Boolean isForcing) {		
		Scanner.enable(sam, true);

	      // A locked station is released rather than taken over. Any transaction in progress is
	      // voided, and its last item and session log are cleared. The lock, quantity mode and
	      // supervisor mode are reset, and the scale returns to tare with a new tare alignment.
	      if (sam.LOCKED){
		     sam.guiHandler.overlayDialog.close(true);
		      if ( sam.T_Manager.isTransInProgress()){
			       sam.lastId=null;
			       sam.lastDescr=null;
			       new VoidAll(false, sam);
			       sam.sessionLogManager.clear(); 
		      }
		      sam.setLocked(false);
		      sam.guiHandler.setQtyMode("DEFAULT");
		      setSupervisorMode(false);
		      sam.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", sam.jsonFactory.BuildParms(new ParmVal("Enable",false)), null, null, 0, sam);
		      Scale.resetScale("tare", sam);
		      Scanner.enable(sam, true);
		      Scale.initialTareAlignment(sam);
		      return;
	      }
		
		if (supervisorMode && !isForcing) {
			sam.guiHandler.overlayDialog.close(true);
			return;
		}
		
		// Without a pending request the takeover needs a confirmation; a pending request or a
		// forced call takes over directly.
		if (!waitingForSupervisor && !isForcing) {
			if (sam.AreYouSure(sam.lh.getMsg(50031, 0),sam.lh.getMsg(50032, 0))){
				becomeSupervisor(false);
			}
		} else {
			becomeSupervisor(isForcing);
		}
	}
	
	public void becomeSupervisor(Boolean isForcing) {
		if (isForcing) {
			BaseElvis.logAlert.exec(sam.T_Manager.getTransactionNumber(), 40, "REMOTE APPROVAL", "Approvazione da remoto", sam.operator_id, "MONITOR", sam);
		} else {
			BaseElvis.logAlert.exec(sam.T_Manager.getTransactionNumber(), 40, "SUPERVISOR MODE IN", "Controllo stazione preso da "  + supervisorCode, sam.operator_id, "SCO", sam);	
		}

		sam.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", sam.jsonFactory.BuildParms(new ParmVal("Enable",true)), null, null, 0, sam);
		sam.guiHandler.overlayDialog.close(true);
		setWaitingForSupervisor(false);
		setSupervisorMode(true);


		// For a product that is waiting on its weight or failing it, the judged value is current
		// minus expected. For example, 1250 g read against 1000 g expected gives 250 g, which is
		// logged and put on the scale only if it reaches weightManager's tolerance. In every case
		// the product is marked as sold by the supervisor, the state becomes plu:weight:success
		// and supervisor mode ends.
		if ((Scale.state.equals("plu:get:weight") || Scale.state.equals("plu:weight:error")) ){
			Scale.currentPLU.soldBySupervisor=true;
			
			int tempPLUWeight = Scale.currentWeight - Scale.expectedWeight;
			int myTolerance = sam.weightManager.getMyTolerance(tempPLUWeight);

			if (tempPLUWeight >= myTolerance) {
				sam.weightManager.writeWeightLog(Scale.currentPLU, (Scale.currentWeight - Scale.expectedWeight));
				
				if (eanManager.isPriceLabel(Scale.currentPLU.code,sam)) {
					BaseElvis.logAlert.exec(sam.T_Manager.getTransactionNumber(), 40, "SUPERVISOR APPROVE VARIABLE WEIGHT", Scale.currentPLU.code + " approved "+ tempPLUWeight + "g," +
							"- Expected from label " + Scale.currentPLU.weight + "g" + " supervisor: " + supervisorCode, sam.operator_id, "SCO", sam);
				} else {
					String weightRefsString = "Nessun peso di riferimento";
					if (Scale.currentPLU.weightReferences != null && Scale.currentPLU.weightReferences.length > 0) {
						weightRefsString = "";
						// With references 100, 200 and 300 the text becomes "100,200,300"; a null
						// entry is written as 0.
						for (int i = 0; i < Scale.currentPLU.weightReferences.length; i++) {
							if (Scale.currentPLU.weightReferences[i] != null) {
								weightRefsString += Scale.currentPLU.weightReferences[i].weight;
							} else {
								weightRefsString += 0;
							}
							if (i < 2) {
								weightRefsString += ",";
							}
						}
					}
					
					BaseElvis.logAlert.exec(sam.T_Manager.getTransactionNumber(), 40, "SUPERVISOR FORCE WEIGHT" ,  "Barcode " + Scale.currentPLU.code + "," + tempPLUWeight + "g, ref: " + weightRefsString + " supervisor: " + supervisorCode, sam.operator_id, "SCO", sam);
				}
				Scale.currentPLU.isOnScale=true;
				             
			}
			sam.scheduleHandler.resetXactTimeouts();
			requireSupervisorForPayment = false;
	
			Scale.setExpectedWeight();
			Scale.setState("plu:weight:success",sam);
			setSupervisorMode(false);
			sam.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", sam.jsonFactory.BuildParms(new ParmVal("Enable",false)), null, null, 0, sam);
			Scale.askWeightToJhim(sam);
			return;
		} else if (Scale.state.equals("tare:discrepancy") || Scale.state.equals("weight:discrepancy") ){
			// A discrepancy is cleared only while the current weight is not valid:
			// tare:discrepancy returns to tare and weight:discrepancy returns to idle. With a
			// valid weight the code falls through to the cases below.
			if (!Scale.currentWeightIsValid) {

				Scale.setExpectedWeight();				
				
				if (Scale.state.equals("tare:discrepancy")) {				
					Scale.setState("tare",sam);
				}
				
				if (Scale.state.equals("weight:discrepancy")) {
					Scale.setState("idle",sam);
				}
				sam.scheduleHandler.resetXactTimeouts();
				requireSupervisorForPayment = false;

				Scale.setExpectedWeight();
				setSupervisorMode(false);
				sam.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", sam.jsonFactory.BuildParms(new ParmVal("Enable",false)), null, null, 0, sam);
				Scale.askWeightToJhim(sam);
				return;
			}
			
		}
		
		// A forced takeover that no weight case handled still ends supervisor mode at once. An
		// unforced one keeps the mode, sets the relay to BUSY and shows the supervisor message.
		if (isForcing) {
			sam.scheduleHandler.resetXactTimeouts();
			requireSupervisorForPayment = false;
			
			Scale.setExpectedWeight();
			
			setSupervisorMode(false);
			sam.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", sam.jsonFactory.BuildParms(new ParmVal("Enable",false)), null, null, 0, sam);
			Scale.askWeightToJhim(sam);
		} else {
			Relay.setState(RelayState.BUSY,sam);
			sam.guiHandler.rollingMessage.update(ScaleState.supervisorModeMessage(sam));
			sam.T_Manager.setSamError(null);
		}
	}

 
	/**
	 * Returns -2 for input "-1", 0 when barManager classes the code as a supervisor barcode, and
	 * -1 otherwise. The input dialog is closed in every case, and the stored supervisorCode plays
	 * no part in the check.
	 */
	int validateSupervisor(String input) {			
        sam.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, sam);
    	if ("-1".equalsIgnoreCase(input)) return -2;
    	String bCodeType = sam.barManager.getBarcodeType(input);
		if ("$SUPERVISOR$".equalsIgnoreCase(bCodeType)) {
			SamMain.logger.info("[SUPERVISOR] Code is a valid supervisor!");	
			return 0;
		} 

		SamMain.logger.info("[SUPERVISOR] Code is NOT a valid supervisor!");	
		return -1;
	}
	
	public void setWaitingForSupervisor(boolean b) {		
		waitingForSupervisor=b;
	}
}
