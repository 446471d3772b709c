/*
 * Mutable state of one POS session. It holds flags for supervisor handling, update sending,
 * deletion and connectivity, along with device and transaction numbers, SAM status, the cart, logs
 * and scale state.
 */
package zenvifen.states;

import zenvifen.models.SessionLog;
import zenvifen.models.SlimPlu;

import java.util.ArrayList;

public class POSSession  implements Cloneable {
	public Boolean waitingForSupervisor = false;
	public Boolean supervisorMode = false;
	public Boolean requireSupervisorForPayment = false;
	public Boolean sendUpdate = true;
	public Boolean deleted = false;
	public Boolean online = true;

	public String id;

	public String ip = "0.0.0.0";
	public String hostname = "memphis-pos";

	public Long lastEvent;
	public int transactionTotal;
	public int transactionNumber;
	public int deviceId;
	public int deviceNumber;
	public int deviceType;
	public int cartSize;
	public String operatorId;
	public String serialNumber;
	public String samStatus;
	public String samError;
	public String samErrorLevel;
	public ArrayList<SlimPlu> cart = new ArrayList<SlimPlu>();
	public ArrayList<SessionLog> logs = new ArrayList<SessionLog>();
	public CurrentScaleState scaleState;

	/**
	 * Shallow copy: the clone shares the cart, logs and scaleState objects with the original, so a
	 * list changed through one is seen by the other. Returns null if cloning fails.
	 */
	@Override
	public POSSession clone()  {
		try{
			return (POSSession) super.clone();
		} catch(Exception e) {
			return null;
		}

	}
}
