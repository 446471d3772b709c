package Sam.gui;

import Sam.Parms;
import Sam.Sam_2;
import Sam.gui.automessages.GloryStatusMessage;
import Sam.gui.automessages.NetworkStatusMessage;
import Sam.gui.automessages.POSUpdateAvailableMessage;

import zenvifen.BaseElvis;

/**
 * Runs a background loop, started by the constructor, that calls process and then sleeps 500 ms
 * until stopped. process compares the current time with per-job timestamps: status detection after
 * 500 ms, network status after Parms.networkStatusInterval, and Glory status after 10 s. The POS
 * update message runs only if its interval is positive and the device type is not 28 or 29. All
 * timestamps start at 0, so every job runs on the first pass. A backwards clock jump sets them
 * back to 0.
 */
public class ScheduleHandler extends Thread{


    Sam_2 sam;

    private Long lastStatusDetection = 0L;
    private Long lastNetworkStatus = 0L;
    private Long lastPOSUpdateMessage = 0L;
    private Long lastGloryStatus = 0L;
    private Long lastResetEmptyXact = 0L;
    private Long lastResetRunningXact = 0L;

    private boolean stopped = false;

    /**
     * Sets the Xact reset timestamps to the current time.
     */
    public void resetXactTimeouts() {
        this.lastResetEmptyXact = System.currentTimeMillis();
        this.lastResetRunningXact = System.currentTimeMillis();
    }

    /**
     * The ScheduleHandler periodically triggers status detection and sends
     * status messages to the GUI. The thread is started immediately.
     *
     * @param ws Sam Instance
     */
    public ScheduleHandler(Sam_2 ws) {

        this.sam = ws;
        start();
    }

    /**
     * Setting stopped and interrupting wakes the loop from its sleep, and join waits for it to
     * exit. Calling this from the schedule thread itself would wait forever in join.
     */
    public void _stop(){
        BaseElvis.logger.info("Stopping Schedule Handler...");
        this.stopped = true;
        try{
            interrupt();
            join();
        }catch (InterruptedException e){}
    }

    @Override
    public void run(){
        while(this.stopped == false){
            process();
            // An interrupt here is caught and the loop condition is checked again, which is how
            // _stop ends the loop.
            try{ Thread.sleep(500); }catch (Exception e){}
        }
    }

    private void process(){

        long _now = System.currentTimeMillis();

        // This runs before the stop check, so timestamps are fixed even on passes that do nothing
        // else.
        resetTimeoutsIfInvalid(_now);

        // Stop for the following conditions
        if(this.stopped || sam.isStopped()) return;

        // Intervalled messages
        if(_now > (this.lastStatusDetection + 500)){
            sam.T_Manager.detectSamStatus();
            this.lastStatusDetection = _now;
        }

        // Unlike the other jobs, this stores a fresh currentTimeMillis rather than _now.
        if(_now > this.lastNetworkStatus + Parms.networkStatusInterval) {
            NetworkStatusMessage.send(sam);
            this.lastNetworkStatus = System.currentTimeMillis();
        }

        // Device types 28 and 29 never get the POS update message.
        if(sam.getDeviceType() != 28 && sam.getDeviceType() != 29) {
            if(Parms.posUpdateAvailableInterval > 0 && _now > this.lastPOSUpdateMessage + Parms.posUpdateAvailableInterval) {
                POSUpdateAvailableMessage.send(sam);
                this.lastPOSUpdateMessage = _now;
            }
        }

        if(_now > this.lastGloryStatus + 10000){
            GloryStatusMessage.send(sam);
            this.lastGloryStatus = _now;
        }

    }

    /**
     * Handle Time Shifts
     *
     * If "now" is before the last status detection, all timestamps are reset.
     * @param _now
     */
    private void resetTimeoutsIfInvalid(long _now) {
        // Example: if the clock moves back one hour, _now is below lastStatusDetection, all
        // timestamps become 0 and each job runs on its next check.
        if(_now < lastStatusDetection) {
            BaseElvis.logger.info("Resetting ScheduleHandler timeouts due to time shift!");
            lastStatusDetection = 0L;
            lastNetworkStatus = 0L;
            lastPOSUpdateMessage = 0L;
            lastGloryStatus = 0L;
            lastResetEmptyXact = 0L;
            lastResetRunningXact = 0L;
        }
    }

}
