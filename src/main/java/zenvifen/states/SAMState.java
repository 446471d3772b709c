/*
 * Per-device SAM state, the value type of POSState's session map. It holds the operator, device
 * identity, cart and logs, transaction totals and item count, error and status text, supervisor
 * flags and scale state. Its Boolean flags start null, unlike POSSession's.
 */
package zenvifen.states;

import zenvifen.models.SessionLog;
import zenvifen.models.SlimPlu;

import java.util.ArrayList;

public class SAMState {
	public String operatorId;
	public int deviceId;
	public int deviceNumber;
	public int deviceType;
	public String serialNumber;
	public ArrayList<SlimPlu> cart = new ArrayList<SlimPlu>();
	public ArrayList<SessionLog> logs = new ArrayList<SessionLog>();
	public int transactionNumber;
	public int transactionTotal;
	public int transactionTotalDiscount;
	public int numberOfItems;
	public String error;
	public String errorLevel;
	public String status;
	public Boolean waitingForSupervisor;
	public Boolean supervisorMode;
	public Boolean requireSupervisorForPayment;
	public CurrentScaleState scaleState;
}
