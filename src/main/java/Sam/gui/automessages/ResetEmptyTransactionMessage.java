/*
 * Resets an idle lane. It runs only when no transaction is running, the scale is outside tare,
 * tare:discrepancy and init, and no supervisor mode or wait is active. It then voids everything,
 * clears the cart and session log, re-tares the scale into init and restarts the transaction
 * timeouts.
 */
package Sam.gui.automessages;

import Sam.Sam_2;
import Sam.Scale;
import Sam.VoidAll;

public class ResetEmptyTransactionMessage {

    public static void send(Sam_2 sam) {
        if (!sam.T_Manager.isTransInProgress() && !Scale.state.equals("tare") && !Scale.state.equals("tare:discrepancy") && !Scale.state.equals("init") && !sam.supervisor.supervisorMode && !sam.supervisor.waitingForSupervisor) {
            new VoidAll(sam);
            sam.guiHandler.setQtyMode("DEFAULT");
            sam.T_Manager.cleanCart(false, false, sam);
            sam.sessionLogManager.clear();
            Scale.resetScale("tare", sam);
            Scale.setState("init", sam);
            Scale.initialTareAlignment(sam);
            sam.scheduleHandler.resetXactTimeouts();
        }
    }

}
