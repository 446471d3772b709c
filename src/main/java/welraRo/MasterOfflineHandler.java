/*
 * Reacts to beacon link changes. Losing the beacon forces the local glory state to free, which
 * also clears Glory.isBusy, while regaining it is only logged.
 */
package welraRo;

import zenvifen.BaseElvis;

public class MasterOfflineHandler extends OfflineHandler {

    public static void run(String shellCommand) {
        try {
            // The command is split on whitespace with no shell, so quoted arguments are not kept
            // together; the call blocks until the process exits.
            ProcessBuilder builder = new ProcessBuilder(shellCommand.trim().split("\\s+"));
            builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process p = builder.start();
            p.waitFor();
        } catch(Exception err) {
            BaseElvis.logger.logException(err);
        }
    }
    
    @Override
    public void onInit(boolean isOnline) {
        if(isOnline) {
            onOnline();
        } else {
            onOffline();
        }
    }
    
    @Override
    public void onOffline() {
        BaseElvis.logger.warning(">>> BEACON IS OFFLINE! Set Glory Status to FREE");
        Beacon.status.glory.setState("free");
    }

    @Override
    public void onOnline() {
        BaseElvis.logger.info(">>> BEACON : IS ONLINE!");
    }
}
