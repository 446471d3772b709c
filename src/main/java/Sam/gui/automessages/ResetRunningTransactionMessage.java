/*
 * When a transaction is running, the scale is outside tare, tare:discrepancy and init, and no
 * supervisor is active or awaited, it prompts for a supervisor with user:timeout and restarts the
 * transaction timeouts.
 */
package Sam.gui.automessages;

import Sam.Sam_2;
import Sam.Scale;

public class ResetRunningTransactionMessage {

    public static void send(Sam_2 sam) {
        if (sam.T_Manager.isTransInProgress() && !Scale.state.equals("tare") && !Scale.state.equals("tare:discrepancy") && !Scale.state.equals("init") && !sam.supervisor.supervisorMode && !sam.supervisor.waitingForSupervisor) {
            sam.supervisor.promptForSupervisor("user:timeout");
            sam.scheduleHandler.resetXactTimeouts();
        }
    }

}
