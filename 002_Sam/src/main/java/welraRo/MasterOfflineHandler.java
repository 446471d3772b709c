package welraRo;

import zenvifen.BaseElvis;

public class MasterOfflineHandler extends OfflineHandler {

    public static void run(String shellCommand) {
        try {
            Process p = Runtime.getRuntime().exec(shellCommand);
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
