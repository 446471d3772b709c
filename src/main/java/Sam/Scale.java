/*
 * Runs the weighing side of a self-checkout station; every field is static, so the whole program
 * shares one scale state. Weight replies come in through onWeightUpdate, onScaleWeightUpdate and
 * onScannerWeightUpdate. Each parses parms.Weight, compares it with expectedWeight plus or minus a
 * tolerance and moves the state string through setState, which also sets or clears the transaction
 * error and sends SET_SCALE_STATE to the GUI. Outgoing requests are JsonMessage objects addressed
 * to JHIM. waitForWeightAlignment and checkIfWeightIsStillValid block the caller and pump the
 * message spooler until the handlers bring the weights or state into line. A Timer task started by
 * scheduleCallback writes the same fields from its own thread.
 */
package Sam;

import Sam.relay.Relay;
import Sam.relay.RelayState;
import Sam.scale.ScaleState;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.WeightRefDetails;
import zenvifen.models.SessionLog;
import zenvifen.models.SessionLogType;
import zenvifen.states.CurrentScaleState;

import java.util.Timer;
import java.util.TimerTask;

import json.JsonMessage;

import jwebsocket.ParmVal;

/**
 * No instance state is used: callers reach everything through static members and pass the Sam_2
 * context in explicitly.
 */
public class Scale implements MsgConstants {
    /**
     * Refreshed from parms.Online on every message that reaches the online check in
     * onWeightUpdate; the wait loops resend weight requests only while this is false.
     */
    public static Boolean online              = false;
    /**
     * Set true by prepareForSale and false by resetScale.
     */
    public static Boolean initialized         = false;
    /**
     * When true, onScaleWeightUpdate and onScannerWeightUpdate return at once, and onWeightUpdate
     * returns right after computing weight validity. checkIfWeightIsStillValid always leaves it
     * true when it had to wait.
     */
    public static Boolean muted               = false;
    /**
     * Gross reading in grams. onScannerWeightUpdate sets it to -1 to record that the
     * unreachable-scale dialog is already open.
     */
    public static int     currentWeight       = 0;
    /**
     * Baseline of everything already accepted on the plate; the weight of the item being checked
     * is currentWeight - expectedWeight.
     */
    public static int     expectedWeight      = 0;
    /**
     * Extra grams kept out of the baseline when leaving supervisor mode and subtracted in
     * sendWeightToGUI; reset to 0 once the weight is back within tolerance and by resetScale.
     */
    public static int     temporaryWeight     = 0;
    public static Plu     currentPLU          = null;
    public static Plu     currentPLUToVoid    = null;
    /**
     * Starts in "tare" and is only replaced through setState or resetScale, so the GUI and the
     * error flag follow every change.
     */
    public static String  state               = "tare";
    /**
     * Holds the state seen when the first offline message arrived; null means no outage is in
     * progress.
     */
    public static String  stateBeforeOffline  = null;
    /**
     * While true, a weight:discrepancy prompts for a supervisor instead of showing the discrepancy
     * dialog.
     */
    static boolean        waitingForReceiptPrinting = false;
    /**
     * Recomputed on most weight updates as currentWeight within getExpectedWeight(false) and
     * getExpectedWeight(true); also written by the plu:get:weight branch from the weight manager's
     * check.
     */
    static boolean        currentWeightIsValid = false;
    static boolean        weightDefinitionMode = false;
    static boolean        noWeightRefToleranceRound = false;
    public static boolean voidItemLine = false;
    public static boolean zeroScaleInProgress = false;                    // ZERO Calibration in progress
    public static boolean calibrationScaleInProgress = false;           // SCALE Calibration in progress
    public static boolean weightTestInProgress = false;                 // FLINTEC WEIGHT TEST in progres

    /**
     * Reset by void success and resetScale and shown in logState.
     */
    static int            stabilizeRound      = 0;
    /**
     * Last reading that started a multi-item stabilization timer, so an unchanged reading does not
     * restart it.
     */
    static int            stabilizeLastRead   = 0;
    // Message Scheduler
    static Timer          scheduler;
    /**
     * Used here to turn a label's original price and unit price into a weight in grams.
     */
    static EANManager     eanManager          = new EANManager();


    /**
     * Read only by the weight:discrepancy branch of onWeightUpdate; checkIfWeightIsStillValid sets
     * it around its wait.
     */
    public static void setWaitingForReceiptPrinting(boolean value) { waitingForReceiptPrinting = value; }
    static void setCurrentPLU(Plu P) { currentPLU = P; }
    static void setCurrentPLUToVoid(Plu P) { currentPLUToVoid = P; }

    /**
     * SET the Scale.state and update errors on the GUI based on the current
     * state.
     *
     * @param newState
     * @param sam
     */
    public static void setState(String newState, Sam_2 sam) {
        // The requested state is stored first so that the scale-disabled override below can
        // replace it before anything is reported.
        state = newState;

        // Ignore weight if Scale checkout is not enabled
        if (!Parms.bSCOWithScale) {
            // With scale checkout disabled every requested state becomes idle, so no error state
            // is ever set and the GUI is always told idle.
            state = "idle"; // in this case scale will be ignored!
        }

        // Only these three states count as errors; every other state, offline included, clears the
        // transaction error.
        Boolean isErrorState = false;
        String[] errorStates = { "plu:weight:error", "weight:discrepancy",
                "tare:discrepancy" };
        for (String errorState : errorStates) {
            if (state.equals(errorState)) {
                isErrorState = true;
            }
        }

        if (isErrorState) {
            // The state string itself is used as the error code.
            sam.T_Manager.setSamError(state);
        } else {
            sam.T_Manager.setSamError(null);
        }

        // inform GUI that the scale state has been changed (EXT:SET_SCALE_STATE)
        sam.jsonFactory.sendJson("GUI", "SET_SCALE_STATE",
                sam.jsonFactory.BuildParms(
                        new ParmVal("State", state),
                        new ParmVal("Locked", sam.LOCKED.booleanValue())), null, null, 0, sam);
    }

    public static void setWeightDefinitionMode( boolean mode ) {
        weightDefinitionMode = mode;
    }

    /**
     * Does not change expectedWeight: it records the item to void, logs the current baseline and
     * requests a fresh reading, which onWeightUpdate then judges in the plu:void:* states.
     */
    static void setExpectedWeightAfterPLUVoid(Plu P, Sam_2 ws) { // voiditem: presso il void tramite selezione dalla descrizione
        setCurrentPLUToVoid(P);
        BaseElvis.logger.info("[SCALE] ExpectedWeight AFTER VOID ITEM set to '" + expectedWeight + "g'");
        askWeightToJhim(ws);
    }

    /**
     * The number text is parsed with Integer.parseInt, so a fractional value such as "12.5" throws
     * NumberFormatException instead of being rounded.
     */
    static int getCurrentWeightFromJson(JsonRootNode jNode){
        JsonNode jsonParms = jNode.getNode("parms");
        return Integer.parseInt(jsonParms.getNumberValue("Weight"));
    }

    /**
     * Same parse as getCurrentWeightFromJson, but the result goes straight into currentWeight;
     * onWeightUpdate calls it only after the offline handling.
     */
    static void setCurrentWeight(JsonRootNode jNode) {
        JsonNode jsonParms = jNode.getNode("parms");
        currentWeight = Integer.parseInt(jsonParms.getNumberValue("Weight"));
    }

    public static void setCurrentOnlineState(JsonRootNode jNode, Sam_2 tsc) {
        JsonNode jsonParms = jNode.getNode("parms");
        // A message without an Online flag cannot be read here, and every later step of
        // onWeightUpdate depends on this value.
        online = jsonParms.getBooleanValue("Online");
    }

    static void setExpectedWeight() {
        // Makes the current reading the new baseline, so the next item is measured from here.
        // Example: current 1240 g, expected 1000 g means a 240 g item was accepted, and expected
        // becomes 1240 g.
        expectedWeight = currentWeight;
        BaseElvis.logger.info("[SCALE] ExpectedWeight set to '" + expectedWeight + "g'");
    }

    static void setZeroScaleInProgress()       {zeroScaleInProgress = true;}
    static void resetZeroScaleInProgress()     {zeroScaleInProgress = false;}

    static void setCalibrationScaleInProgress()    {calibrationScaleInProgress = true;}
    static void resetCalibrationScaleInProgress()  {calibrationScaleInProgress = false;}

    static void setFlintecWeightTest()             {weightTestInProgress       = true;}
    static void resetFlintecWeightTest()           {weightTestInProgress       = false;}

    public static void setMute(Boolean value)    {
        muted = value;
        BaseElvis.logger.info("[SCALE] Mute set to " + muted);
    }

    public static int getExpectedWeight(Boolean toleranceUp, Sam_2 ws) {
        // The default tolerance applies to every state except plu:get:weight, where the weight
        // manager chooses a tolerance based on the item's own weight.
        int myTolerance = ws.deviceOptions.n0_scale_def_tolerance;
        // Weight added since the baseline; it only feeds the tolerance lookup.
        int scaleWeight = currentWeight - expectedWeight;
        if (state.equals("plu:get:weight")) {  /* sul piatto si sta verificando il peso di una selected */
            myTolerance = ws.weightManager.getMyTolerance(scaleWeight);
        }
        // Returns one edge of the accepted window. Example: expected 1000 g with tolerance 20 g
        // gives 1020 when toleranceUp is true and 980 when it is false; the callers test current
        // >= low && current <= high.
        if (toleranceUp) {
            return expectedWeight + myTolerance;
        } else {
            return (expectedWeight - myTolerance);
        }
    }

    public static void logState() {
        BaseElvis.logger.info("[SCALE] ------------------------------------------------------------------");
        BaseElvis.logger.info("[SCALE] STATE LOG START");
        BaseElvis.logger.info("[SCALE] ------------------------------------------------------------------");
        BaseElvis.logger.info("[SCALE] currentWeight        = " + currentWeight + "g");
        BaseElvis.logger.info("[SCALE] expectedWeight       = " + expectedWeight + "g");
        BaseElvis.logger.info("[SCALE] currentWeightIsValid = " + currentWeightIsValid);
        BaseElvis.logger.info("[SCALE] stabilizeRound    = " + stabilizeRound);
        BaseElvis.logger.info("[SCALE] stabilizeLastRead = " + stabilizeLastRead);
        BaseElvis.logger.info("[SCALE] state  = " + state);
        BaseElvis.logger.info("[SCALE] online = " + online);
        BaseElvis.logger.info("[SCALE] ------------------------------------------------------------------");
    }

    public static void prepareForSale(Sam_2 sam) {
        // Same as the two-argument form with the spoken prompt enabled.
        prepareForSale(sam, true);
    }

    public static void prepareForSale(Sam_2 sam, Boolean speech) {
        // The steps run in this order: leave supervisor mode, go idle (which also clears any
        // transaction error), close the overlay, set the relay to success, log the session start,
        // and optionally speak.
        initialized = true;

        sam.supervisor.setSupervisorMode(false);

        setState("idle", sam);

        sam.guiHandler.overlayDialog.close(true);
        Relay.setState(RelayState.SUCCESS, sam);
        sam.sessionLogManager.put(new SessionLog("start:sale", "Start Sale Operations"));

        if (speech) {
            sam.guiHandler.speechHandler.say("Passare il primo Articolo");
        }
    }

    // ================================================================================================
    // REQUESTS
    // ================================================================================================
    public static void askWeightToJhim(Sam_2 ws) {
        askWeightToJhim(ws, null);
    }

    public static void askWeightToJhim(Sam_2 ws, Object parms) {
        // No request goes out while a PLD script is playing back, yet the log line below is still
        // written.
        if(!ws.script.isPldPlayBackRunning()){
            // parms is passed through untouched; waitForWeightAlignment forwards its
            // askWeightParms here.
            new JsonMessage("JHIM", " ", null, null, "Scale", "getCurrentWeight", 0, parms, ws);
        }
        BaseElvis.logger.info("[SCALE] Asking currentWeight to Jhim...");
    }

    public static void sendInitScale(Sam_2 ws) {
        // Same JHIM target as the weight request, but with no playback check; onScaleWeightUpdate
        // sends this when it receives -1000.
        new JsonMessage("JHIM", " ", null, null, "Scale", "sendInitScale", 0, null, ws);
        BaseElvis.logger.info("[SCALE] INIT Scale sent to Jhim...");
    }

    public static void sendZeroScale(Sam_2 ws) {
        // Used by the tare zero-tracking in waitForWeightAlignment.
        new JsonMessage("JHIM", " ", null, null, "Scale", "sendZeroScale", 0, null, ws);
        BaseElvis.logger.info("[SCALE] ZeroScale sent to Jhim...");
    }

    public static void sendFactorySettings(Sam_2 ws) {
        new JsonMessage("JHIM", " ", null, null, "Scale", "sendFactorySettings", 0, null, ws);
        BaseElvis.logger.info("[SCALE] FactorySettings sent to Jhim...");
    }

    public static void sendCalibrationAndSettings(Sam_2 ws) {
        new JsonMessage("JHIM", " ", null, null, "Scale", "sendCalibrationAndSettings", 0, null, ws);
        BaseElvis.logger.info("[SCALE] CalibrationAndSettings sent to Jhim...");
    }

    public static void clearSchedules() {
        try {
            // scheduler stays null until the first scheduleCallback, so the NullPointerException
            // on an early call is swallowed by the empty catch.
            scheduler.cancel();
            scheduler.purge();
        } catch (Exception E) {}
    }

    public static void scheduleCallback(final Sam_2 sam, int afterSeconds) {
        clearSchedules();
        // A cancelled Timer cannot schedule again, so each callback gets a fresh Timer, and only
        // one callback is ever pending.
        scheduler = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread after the delay and does nothing if the state
                // has meanwhile moved away from plu:get:weight, for example to an error.
                if (state.equals("plu:get:weight")) {
                    sam.guiHandler.overlayDialog.close(false);

                    // Same acceptance steps as the valid-weight path in onWeightUpdate: record the
                    // item's sale weight, log it, move the baseline, mark success, then ask for a
                    // fresh reading so the success branch runs.
                    currentPLU.isOnScale = true;
                    currentPLU.saleWeight = (currentWeight - expectedWeight);
                    sam.weightManager.writeWeightLog(currentPLU, (currentWeight - expectedWeight));
                    setExpectedWeight();
                    setState("plu:weight:success", sam);
                    askWeightToJhim(sam);
                }
            }
        };
        // afterSeconds becomes milliseconds; for example 5 gives a 5000 ms delay.
        scheduler.schedule(task, afterSeconds * 1000);
    }

    // ================================================================================================
    // ON WEIGHT UPDATE
    // ================================================================================================
    /**
     * onScaleWeightUpdate() is called when a weight is received from the Scale
     * (SCO Station)
     *
     * @param jNode
     * @param tsc
     */
    public static void onScaleWeightUpdate(JsonRootNode jNode, Sam_2 tsc) {
        // A null node is treated as a 0 g reading.
        int weightReceived = 0;
        boolean response = false;

        if (muted)
            return;

        if (jNode != null) {
            weightReceived = getCurrentWeightFromJson(jNode);
        }

        BaseElvis.logger.info("========> Scale.onScaleWeightUpdate() ");
        BaseElvis.logger.info("========> [SCALE] Weight from JHIM: " + weightReceived + "g");
        BaseElvis.logger.info("========>");

        // The reading is stored before the confirmation and offline checks, so -1000 also ends up
        // in currentWeight.
        currentWeight = weightReceived;

        // Only positive readings are put to the user. A refusal shows an info dialog, blocks on
        // GENERIC_INPUT, closes it, zeroes the weight and sets plu:ask:weight, which makes
        // waitForWeightAlignment reopen the weighing dialog.
        if (Parms.askWeightConfirm && weightReceived > 0) {
            response = tsc.AreYouSure(tsc.lh.getMsg(51671, 0), tsc.lh.getMsg(51672, 0) + " " + currentWeight + "g");
            if (!response) {
                tsc.dialogMsg(tsc.lh.getMsg(51671, 0), tsc.lh.getMsg(51673, 0), null);
                tsc.waitSync.execute("GENERIC_INPUT", false);

                tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, tsc);

                currentWeight = 0;
                setState("plu:ask:weight", tsc);

                return;
            }
        }

        // -1000 is handled as an offline scale: an init command is resent and the state is left
        // alone, so a waiting loop keeps waiting.
        if(weightReceived == -1000){
            BaseElvis.logger.warning("========> Scale is offline retry with init command...");
            sendInitScale(tsc);
            return;
        }


        // Any other reading ends in idle, which is the exit condition of waitForWeightAlignment.
        setState("idle", tsc);
    }

    /**
     * Checks a price-label item's measured weight against the weight implied by its label price;
     * when there is no current item it only updates the dialog.
     */
    public static void onScannerWeightUpdate(JsonRootNode jNode, Sam_2 tsc) {
        int weightReceived = 0;
        if (muted)
            return;

        if (jNode != null) {
            weightReceived = getCurrentWeightFromJson(jNode);
        }

        BaseElvis.logger.info("========> Scale.onScannerWeightUpdate() ");
        BaseElvis.logger.info("========> [SCALE] Weight from JHIM: " + weightReceived + "g");

        if (currentPLU != null) {
            if(tsc.script.isPldPlayBackRunning()){
                // These playback-only log lines leave a trace in scripted runs.
                BaseElvis.logger.info("currentPLU is not NULL");
            }

            if(weightReceived == -1000){
                // JHIM is unable to communicate with the scale
                if(currentWeight != -1){
                    // The -1 marker in currentWeight means the dialog is opened only on the first
                    // -1000 in a row; later ones just return.
                    tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, tsc);

                    JsonObjectNodeBuilder dialogParms = tsc.jsonFactory.BuildParms(
                            new ParmVal("Title", tsc.lh.getMsg(51848,0)+"!"),
                            new ParmVal("Info1", tsc.lh.getMsg(51741,0)),
                            new ParmVal("Info2", ""),
                            new ParmVal("Info3", ""),
                            new ParmVal("CancelCallback", "CMD_CHECK_WEIGHT_LABEL_SALE_UNDO"),
                            new ParmVal("CancelButton", tsc.lh.getMsg(50369,0))
                    );
                    tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", dialogParms, null, null, 0, tsc);
                }
                // No new weight request is sent from here, so the next reading has to come from
                // elsewhere.
                currentWeight = -1;
                return;
            }

            String weightMessage = "";
            String weightAlert = "";
            boolean weightIsValid = false;
            // origprice must be an integer string; any other text throws NumberFormatException
            // before any dialog is shown.
            int expectedPLUWeight = eanManager.getItemWeightFromLabelPrice(Integer.parseInt(currentPLU.origprice), currentPLU.price);

            weightIsValid = tsc.weightManager.isValidScaleCheckoutWeight(currentPLU, weightReceived, expectedPLUWeight);

            //-------------------------------------------------------------------------------------
            // WEIGHT OVERRIDE
            //-------------------------------------------------------------------------------------
            if(checkWeightLabelOverride){
                // Once set, the override makes every later reading valid; nothing in this class
                // resets the flag.
                weightIsValid = true;
            }

            weightMessage = tsc.lh.getMsg(51546,0) + ": "+expectedPLUWeight + "gr " + tsc.lh.getMsg(51547,0) + ": "+ weightReceived + "gr";
            // Only a positive reading that fails the check reaches the override logic; 0 g or
            // negative readings go straight to the dialog update.
            if (weightReceived > 0 && !weightIsValid) {
                // verifico eventuale consenso di accettare il peso anche se non coincide
                if (Parms.scaleLabelOverride) {
                    String msg = null;
                    String msg2 = tsc.lh.getMsg(51660,0);
                    // The prompt depends on the direction: heavier readings get one pair of
                    // localized messages, lighter ones another.
                    if (weightReceived > expectedPLUWeight) msg = tsc.lh.getMsg(51661,0);
                    else {msg = tsc.lh.getMsg(51662,0); msg2 = tsc.lh.getMsg(51663,0);}

                    // With acceptLowerWeights, a lighter item is accepted silently, without a
                    // prompt and without recording the reference weight.
                    if (weightReceived < expectedPLUWeight && Parms.acceptLowerWeights) {
                        //--------------------------------------------------------------------------------
                        // Se impostato per accettare articoli con peso inferiore continuo con la vendita
                        //--------------------------------------------------------------------------------
                        BaseElvis.logger.info("========>  Parms.acceptLowerWeights is "+Parms.acceptLowerWeights);
                        setState("idle", tsc);
                        return;
                    }
                    //--------------------------------------------------------------------------------

                    // mostro dialog per concessione override
                    if(tsc.script.isPldPlayBackRunning()){
                        BaseElvis.logger.info("Asking confirmation");
                    }
                    // Blocks until the user answers; the answer means different things in the two
                    // branches below.
                    boolean force = tsc.AreYouSure(msg, msg2);
                    if(tsc.script.isPldPlayBackRunning()){
                        BaseElvis.logger.info("confirmation is: "+force);
                    }

                    // Heavier and confirmed: the measured weight replaces the item weight and the
                    // override flag is set. Heavier and declined: only the label weight is
                    // recorded. Example: label 500 g, reading 520 g, confirmed gives weight 520
                    // and n3_orig_weight 500.
                    if (weightReceived > expectedPLUWeight)    {
                        if (force)  {
                            // flag quantity override for scale check weight label
                            checkWeightLabelOverride = true;
                            currentPLU.weight = weightReceived;
                            currentPLU.n3_orig_weight  = expectedPLUWeight;
                            setState("idle", tsc);

                            return;
                        } else {
                            currentPLU.n3_orig_weight  = expectedPLUWeight;
                            setState("idle", tsc);

                            return;
                        }
                    } else if (weightReceived < expectedPLUWeight) {
                        // Lighter and confirmed keeps the label weight. Lighter and declined
                        // stores the measured weight with the override set, the mirror of the
                        // heavier case.
                        if (force)  {
                            // keep current label
                            // imposto sempre il peso teorico di riferimento
                            currentPLU.n3_orig_weight  = expectedPLUWeight;
                            setState("idle", tsc);

                            return;
                        } else {
                            // undo
                            checkWeightLabelOverride = true;
                            currentPLU.weight = weightReceived;
                            currentPLU.n3_orig_weight  = expectedPLUWeight;
                            setState("idle", tsc);

                            return;
                        }
                    }

                } else {
                    // Without override permission no decision is made: the alert is added to the
                    // dialog, the state is kept, and another reading is requested below.
                    weightAlert = tsc.lh.getMsg(51849,0)+"! " + tsc.lh.getMsg(51850,0)+".";
                }
            }

            // The title shows success or failure; the cancel callback lets the user undo the label
            // sale.
            JsonObjectNodeBuilder dialogParms = tsc.jsonFactory.BuildParms(
                    new ParmVal("Title", weightIsValid? tsc.lh.getMsg(51544, 0) : tsc.lh.getMsg(51545, 0)),
                    new ParmVal("Info1", currentPLU.descr.trim()),
                    new ParmVal("Info2", weightMessage),
                    new ParmVal("Info3", weightAlert),
                    new ParmVal("CancelCallback", "CMD_CHECK_WEIGHT_LABEL_SALE_UNDO"),
                    new ParmVal("CancelButton", tsc.lh.getMsg(50369, 0))
            );
            //Send dialog info to GUI
            if(!tsc.script.isPldPlayBackRunning()) {
                tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", dialogParms, null, null, 0, tsc);
            }

            // An invalid reading leaves the state unchanged, so a waiting loop stays in place
            // while another weight is requested.
            if (weightIsValid) {
                setState("idle", tsc);
            }

            askWeightToJhim(tsc);
        } else {
            // With no item selected, the dialog shows a fixed localized message, and the state
            // goes idle only for a 0 g reading or after an override.
            JsonObjectNodeBuilder dialogParms = tsc.jsonFactory.BuildParms(
                    new ParmVal("Title", tsc.lh.getMsg(51544, 0)),
                    new ParmVal("Info1", tsc.lh.getMsg(51548, 0)),
                    new ParmVal("Info2", " ")
            );
            //Send dialog info to GUI
            if(!tsc.script.isPldPlayBackRunning()) {
                tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", dialogParms, null, null, 0, tsc);
            }
            if (weightReceived == 0 || checkWeightLabelOverride) {
                setState("idle", tsc);
                askWeightToJhim(tsc);
            }
        }
    }

    /**
     * onWeightUpdate() is called when a weight is received from the Scale
     * (SCO Station)
     *
     * @param jNode
     * @param tsc
     */
    public static void onWeightUpdate(JsonRootNode jNode, Sam_2 tsc) {
        // The reading is parsed before anything else, so a message with a bad Weight field throws
        // even on other device types.
        int weightReceived = getCurrentWeightFromJson(jNode);
        // Used only in the log line below; all decisions use currentWeight after setCurrentWeight.
        int weightDiff = (weightReceived - currentWeight);

        BaseElvis.logger.info("========> Scale.onWeightUpdate() ");
        BaseElvis.logger.info("========> [SCALE] Weight from JHIM: " + weightReceived + "g currentWeight is : " + currentWeight + "g - diff: (" + weightDiff + "g)");
        BaseElvis.logger.info("========>");

        // 20 = SCO station
        if (tsc.getDeviceType() != 20) {
            // Any device type other than 20 leaves every field untouched, including online and
            // currentWeight.
            BaseElvis.logger.info("GOT WEIGHT BUT NOT A SCO!!! LEAVING onWeightUpdate()");
            return;
        }

        //==========================================================================================================
        // OFFLINE
        // controllo lo stato di online alla ricezione di ogni peso dal JHIM
        // in caso di offline blocco la bilancia fino al ripristino
        //==========================================================================================================
        setCurrentOnlineState(jNode, tsc);
        // While offline the scale state is locked until a later message reports Online again.
        if (!online) {
            //===================================================================================
            // 1st time OFFLINE
            // Cambio lo stato della scala
            if (stateBeforeOffline == null) {
                // Only the first offline message saves the state, so repeated offline replies do
                // not overwrite it with "offline".
                stateBeforeOffline = String.valueOf(state);
            }
            // With scale checkout disabled setState turns this into idle, so the offline branch
            // below is skipped.
            setState("offline", tsc);
            // The supervisor is prompted only once per wait.
            if (!tsc.supervisor.waitingForSupervisor) {
                tsc.supervisor.promptForSupervisor("scale:offline");
            }
            //===================================================================================
        }

        // Runs both right after going offline and on every later offline reply; each reply asks
        // for another weight, so polling goes on until Online is true.
        if (state.equals("offline")) {
            if (online) {
                // Reconnecting raises an alert and releases the supervisor wait before the saved
                // state is restored.
                BaseElvis.logAlert.exec(tsc.T_Manager.getTransactionNumber(), 50,"SCALE AUTO RESET", "offline detected", tsc.operator_id,"SAM", tsc);
                tsc.supervisor.setWaitingForSupervisor(false);
                // The overlay stays open for tare and plu:weight:error because the blocks further
                // down redraw it for those states.
                if (!stateBeforeOffline.equals("tare") && !stateBeforeOffline.equals("plu:weight:error")) {
                    // !!! se lo stato da attivare è uno dei due sotto, l'evento viene gestito piu avanti in questo stesso metodo
                    tsc.guiHandler.overlayDialog.close(true); // ripristino il vecchio stato lasciando chiusa la finestra di messaggigistica
                }
                setState(stateBeforeOffline, tsc);
                // Cleared so the next outage saves its own state. The reconnect message returns
                // before setCurrentWeight, so its weight is not stored; the reply to the request
                // below is.
                stateBeforeOffline = null;
                askWeightToJhim(tsc);
            } else {
                askWeightToJhim(tsc);
            }
            BaseElvis.logger.info("LEAVING onWeightUpdate -- Scale.state.equals(ScaleState.OFFLINE)");
            return;
        }
        //==========================================================================================================

        setCurrentWeight(jNode);

        // Zero calibration, scale calibration and the weight test each keep the fresh reading but
        // skip every state rule.
        if (zeroScaleInProgress) {
            BaseElvis.logger.info("* Zero Calibration in progress. Skip check weight *" );
            return;
        }

        if (calibrationScaleInProgress) {
            BaseElvis.logger.info("* Scale Calibration in progress. Skip check weight *" );
            return;
        }

        if (weightTestInProgress) {
            // The raw reading is handed to the test display instead of being judged.
            tsc.sc.updateTest( currentWeight );
            BaseElvis.logger.info("* Showing FLINTEC Weight Test *" );
            return;
        }

        // Modalita supervisore
        if (tsc.supervisor.supervisorMode) {
            // While inspecting, the supervisor sees the live numbers. In any other supervisor
            // state the reading becomes the new baseline, so whatever the supervisor adds or
            // removes is absorbed.
            if (state.equals("plu:weight:inspect")) {
                sendWeightToGUI(tsc);
            } else {
                setExpectedWeight();
            }
        }

        /***************************************************************************************************
         * Verifica validità del peso
         ***************************************************************************************************/
        currentWeightIsValid = (currentWeight >= getExpectedWeight(false, tsc) && currentWeight <= getExpectedWeight(true, tsc));

        // Help reminders are cleared on every reading that gets this far, even when muted.
        tsc.supervisor.clearHelpSchedules();

        if (muted) {
            BaseElvis.logger.info("LEAVING onWeightUpdate -- muted == true");
            return;
        }

        /**************************************************************************************************
         * Get WeightReferences for current PLU
         **************************************************************************************************/
        if (currentPLU != null) {
            // References are rebuilt on every reading. Price-label items flagged to skip weighing
            // get none; other label items get one reference derived from the label price; all
            // other items use the weight manager's references.
            try {
                boolean _isPriceLabel = tsc.eanManager.isPriceLabel(currentPLU.code, tsc);
                if (_isPriceLabel && currentPLU.bl_skip_weight ) {
                    currentPLU.weightReferences = null;
                } else if (_isPriceLabel && !currentPLU.bl_skip_weight) {
                    // etichetta a peso: riferimento calcolato dal prezzo dell'etichetta
                    WeightRefDetails weightRef = new WeightRefDetails();
                    int origPrice = Integer.parseInt(currentPLU.origprice);
                    // An original price of 0 gives a 0 g reference instead of dividing by a zero
                    // price.
                    if (origPrice == 0) {
                        weightRef.weight = 0;
                    } else {
                        weightRef.weight    = eanManager.getItemWeightFromLabelPrice(origPrice, currentPLU.price);
                    }
                    currentPLU.weightReferences = new WeightRefDetails[1];
                    currentPLU.weightReferences[0] = weightRef;
                } else {
                    currentPLU.weightReferences = tsc.weightManager.getReferenceWeights(currentPLU);
                }
            } catch (Exception e) {
                // On failure the previous references stay on the item.
                BaseElvis.logger.info("Error getting weight references for PLU "+currentPLU.code);
                BaseElvis.logger.logException(e);
            }
        }

        /***************************************************************************************************
         * Se in il SUPERVISORE è in questa fase di esame peso lo riporto in uno stato noto
         ***************************************************************************************************/
        if (state.equals("supervisor:leaving")) {
            // Leaving supervisor mode moves the baseline so that temporaryWeight stays outside it.
            // Example: current 1500 g, temporary 200 g gives expected 1300 g, which is then judged
            // against its tolerance.
            expectedWeight = currentWeight - temporaryWeight;
            currentWeightIsValid = (currentWeight >= getExpectedWeight(false, tsc) && currentWeight <= getExpectedWeight(true, tsc));

            tsc.supervisor.setSupervisorMode(false);
            tsc.supervisor.setWaitingForSupervisor(false);
            tsc.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", tsc.jsonFactory.BuildParms(
                    new ParmVal("Enable", false)), null, null, 0, tsc);
            tsc.guiHandler.rollingMessage.update(ScaleState.idleMessage(tsc));
            tsc.guiHandler.loaderHandler.hide();

            tsc.supervisor.requireSupervisorForPayment = false;
            // Scanning is turned back on because supervisor mode is being left here.
            Scanner.enable(tsc, true); // essendo supervisor sono sicuro che lo scanner è andato in PAUSA!

            // A leftover temporary weight ends in weight:discrepancy, which the idle/discrepancy
            // block just below judges in this same call.
            if (temporaryWeight == 0) {
                setState("idle", tsc);
            } else {
                setState("weight:discrepancy", tsc);
            }
        }

        /***************************************************************************************************
         * Se in IDLE, controllo il peso e enable/disable scanner
         ***************************************************************************************************/
        if (state.equals("idle") || state.equals("weight:discrepancy")) {
            // In idle or discrepancy the whole plate is judged against the baseline; there is no
            // single item involved.
            BaseElvis.logger.info("STATE IS " + state + " weightIsValid is " + currentWeightIsValid +
                    " currWeight is " + currentWeight + " expWeight is " + expectedWeight);

            // Se la discrepanza è compresa entro la tolleranza imposto stato lasciando il messaggio AVANTI CON LA SPESA
            if (currentWeightIsValid) {
                // Within tolerance the discrepancy is resolved: temporary weight is dropped, the
                // state goes idle, the overlay closes and any supervisor wait is released.
                temporaryWeight = 0;
                setState("idle", tsc);
                tsc.guiHandler.overlayDialog.close(true);
                tsc.supervisor.setWaitingForSupervisor(false);

            } else {
                // if quantity operation was not completed leave here
                if("ASK".equals(tsc.qtyMode)){
                    BaseElvis.logger.warning("Quantity input is present but not confirmed");
                }else{
                    setState("weight:discrepancy", tsc);
                }
            }
        }

        // check on tolerance
        int itemWeight = (currentWeight - expectedWeight);

        // In plu:weight:error, an item weight back within its tolerance returns to plu:get:weight
        // and closes the error dialog. Example: with a 15 g tolerance, a 12 g delta qualifies.
        if (state.equals("plu:weight:error") && itemWeight <= tsc.weightManager.getMyTolerance(itemWeight)) {
            setState("plu:get:weight", tsc);
            tsc.guiHandler.overlayDialog.close(false);
        }

        // A delta above 10 g also returns to plu:get:weight but keeps the dialog, so the new
        // weight is judged by the block below in this same call.
        if (state.equals("plu:weight:error") && itemWeight > 10) {
            setState("plu:get:weight", tsc);
        }

        //========================================================================================
        // una volta salit si processa a schermo la scannerizzazione di un plu con un peso
        // non previsto
        //========================================================================================
        if (state.equals("plu:get:weight")) {

            //========================================================================================
            // Pesi inferiori a 20gr su un plu con weight references con peso minimo > 20gr
            // non vengono valutati
            //========================================================================================
            if (itemWeight != 0 && itemWeight < 20 && itemWeight > 5) {
                // A delta strictly between 5 g and 20 g is not judged when the smallest reference
                // exceeds 20 g. Example: 12 g against a 150 g minimum is skipped. The call returns
                // before logState, with scanning off unless a supervisor is awaited.
                if (tsc.weightManager.getMinWeight(currentPLU.weightReferences ) > 20) {
                    BaseElvis.logger.warning( "====================================" );
                    BaseElvis.logger.warning( "=== > Received weight < 20g (" + itemWeight + "g) "     +
                            " While expected minimun weight is " + tsc.weightManager.getMinWeight( currentPLU.weightReferences ) +
                            " DO NOT evaluate it!" );
                    BaseElvis.logger.warning( "====================================" );

                    if (!tsc.supervisor.waitingForSupervisor) {
                        // NON sono in attesa di supervisore
                        BaseElvis.logger.warning(">>>> Weight not evaluated but send anyway disable scanner");
                        Scanner.enable(tsc, false);
                    }
                    return;
                }
            }

            /****************************************************************************************************************
             * Verifico il peso con tolleranza sul totale ( oramai superata sulle singole reference )
             ****************************************************************************************************************/
            currentWeightIsValid = tsc.weightManager.isValidPLUWeight(currentPLU, currentPLU.weightReferences );

            // prodotto senza verifica del peso (esclusi i codici che iniziano con "21")
            if (currentPLU.bl_skip_weight && !currentPLU.code.startsWith("21")) {
                // Items that skip weighing are accepted at once, except codes starting with "21";
                // the weight tests below still run because they look at weights, not state.
                currentWeightIsValid = true;
                setState("plu:weight:success", tsc);
            }

            //========================================================================================
            //  Current weight is HIGHER THAN expected
            //========================================================================================
            if (currentWeight > expectedWeight ) {
                // Only an increase is judged here. Equal or lower readings keep plu:get:weight,
                // and the lower-than check further down flags them.
                BaseElvis.logger.fine("#### CurrWeightIsValid = " + currentWeightIsValid +
                                      " currentWeight = "         + currentWeight +
                                      " expectedWeight = "        + expectedWeight +
                                      " hasReferenceW = "         + currentPLU.hasWeightReferences());

                /********************************************************************************
                 * CurrentPLU has weight references
                 * Entra qui anche quando è una etichetta NON contrassegnata dal flag bl_skip_weight
                 ********************************************************************************/
                if (currentPLU.hasWeightReferences()) {

                    if (currentWeightIsValid) {

                        // Accepting the item closes the dialog, records the delta as the sale
                        // weight, logs it and makes the current reading the new baseline. Example:
                        // expected 1000 g, current 1240 g gives saleWeight 240 and expected 1240.
                        tsc.guiHandler.overlayDialog.close(false);
                        currentPLU.isOnScale    = true;
                        currentPLU.saleWeight   = (currentWeight - expectedWeight);
                        tsc.weightManager.writeWeightLog(currentPLU, (currentWeight - expectedWeight));
                        setExpectedWeight();
                        setState("plu:weight:success", tsc);
                    } else {

                        BaseElvis.logger.warning("=== Handling NOT valid PLU weight ===");
                        int weightDeviation = (currentWeight - expectedWeight);
                        // A deviation within the default tolerance is only logged here; it is
                        // still treated as an error below.
                        if (weightDeviation <= tsc.deviceOptions.n0_scale_def_tolerance ) {

                            BaseElvis.logger.warning("=== Intercepted weight deviation (" + weightDeviation + "g). Under scale default tolerance ===");
                        }
                        // Not valid weight
                        String refW=" non definiti";

                        //----------------------------------------------------------------------------------------------------------------
                        clearSchedules();
                        // Any pending stabilization callback is cancelled so it cannot accept the
                        // item after the error is shown.
                        setState("plu:weight:error", tsc);

                        // Multi-quantity items get the put-all-items message, single items the
                        // wrong-item message.
                        if (currentPLU.qty > 1) {
                            tsc.guiHandler.overlayDialog.update(ScaleState.putAllItemsOnPlate(tsc), false, "SCALE");
                        } else {
                            tsc.guiHandler.overlayDialog.update(ScaleState.wrongPLUMessage(tsc), false, "SCALE");
                        }
                        //----------------------------------------------------------------------------------------------------------------

                        // invio l'avviso al server con i pesi di riferimento del plu
                        if (currentPLU.weightReferences.length == 1){
                            // Up to three references are listed, with n.d. for null slots; any
                            // other array length keeps the " non definiti" text.
                            refW = String.format("%s %s %s",
                                    (currentPLU.weightReferences[0] != null) ? "r.1[" + currentPLU.weightReferences[0].weight + "g]" : "r.1[n.d.]",
                                    "r.2[n.d.]",
                                    "r.3[n.d.]");
                        } else if (currentPLU.weightReferences.length == 2){
                            refW = String.format("%s %s %s",
                                    (currentPLU.weightReferences[0] != null) ? "r.1[" + currentPLU.weightReferences[0].weight + "g]" : "r.1[n.d.]",
                                    (currentPLU.weightReferences[1] != null) ? "r.2[" + currentPLU.weightReferences[1].weight + "g]" : "r.2[n.d.]",
                                    "r.3[n.d.]");
                        } else if (currentPLU.weightReferences.length == 3){
                            refW = String.format("%s %s %s",
                                    (currentPLU.weightReferences[0] != null) ? "r.1[" + currentPLU.weightReferences[0].weight + "g]" : "r.1[n.d.]",
                                    (currentPLU.weightReferences[1] != null) ? "r.2[" + currentPLU.weightReferences[1].weight + "g]" : "r.2[n.d.]",
                                    (currentPLU.weightReferences[2] != null) ? "r.3[" + currentPLU.weightReferences[2].weight + "g]" : "r.3[n.d.]");
                        }

                        BaseElvis.logger.info("detected weight "+weightDeviation+" - Existing reference weights "+refW);
                        // The alert carries the item code, the measured delta and the reference
                        // list.
                        BaseElvis.logAlert.exec(tsc.T_Manager.getTransactionNumber(), 30,"WEIGHT ERROR", "Codice: "+currentPLU.code+
                                                " Peso rilevato: ["+weightDeviation+"g] Pesi riferimento: " + refW,
                                                tsc.operator_id,"SCALE", tsc);
                    }
                }
                else { /* currentPLU has no references */

                    if (currentPLU.qty > 1) {

                        // For several units without references, the item is accepted only after a
                        // stable reading. Each new value restarts the 5 s timer. Example: readings
                        // 300, 450, 450 start the timer at 300 and restart it at 450; the second
                        // 450 leaves it running.
                        if (stabilizeLastRead != currentWeight) {
                            stabilizeLastRead = currentWeight;
                            scheduleCallback(tsc, 5);
                        }

                    } else {
                        // For a single unit without references, a delta below the default
                        // tolerance waits 3 s for more weight, and every such reading restarts
                        // that wait; a larger delta is accepted at once.
                        if ((currentWeight - expectedWeight) < tsc.deviceOptions.n0_scale_def_tolerance) {

                            scheduleCallback(tsc, 3);

                        } else {

                            tsc.guiHandler.overlayDialog.close(false);

                            currentPLU.isOnScale = true;
                            currentPLU.saleWeight = (currentWeight - expectedWeight);
                            tsc.weightManager.writeWeightLog(currentPLU, (currentWeight - expectedWeight));
                            setExpectedWeight();
                            setState("plu:weight:success", tsc);
                        }
                    }
                }
            }

            // While an item is being weighed the scanner is paused. If this call already reached
            // plu:weight:success, the success block below turns it back on.
            if (!tsc.supervisor.waitingForSupervisor){
                BaseElvis.logger.info(">>>> Sending disable scanner");
                Scanner.enable(tsc, false);
            } else {
                BaseElvis.logger.warning("Waiting for Supervisor do not disable scanner");
            }

            if (tsc.supervisor.supervisorMode) {
                // In supervisor mode the item is sold whatever the weight and flagged as sold by
                // the supervisor.
                setState("plu:weight:success", tsc);
                currentPLU.soldBySupervisor = true;
                tsc.guiHandler.overlayDialog.close(true);
            } else {
                // Outside supervisor mode, pending rolling-message updates are dropped before the
                // await-item text is shown.
                tsc.guiHandler.rollingMessage.clearSchedules();
                tsc.guiHandler.rollingMessage.update(ScaleState.awaitPLUMessage(tsc));
            }
        }

        /***************************************************************************************************
         * Se in INIT , mostro il messaggio adeguato
         ***************************************************************************************************/
        if (state.equals("init")) {
            // The init state only refreshes its overlay on each reading.
            tsc.guiHandler.overlayDialog.update(ScaleState.initScaleMessage(tsc), false, "SCALE");
        }

        /***************************************************************************************************
         * Se in EMPTY_SCALE, mostro il messaggio adeguato
         ***************************************************************************************************/
        if (state.equals("empty:scale") && !currentWeightIsValid) {
            // Until the plate weight is back in tolerance, the empty-scale overlay stays.
            tsc.guiHandler.overlayDialog.update(ScaleState.emptyScaleMessage(tsc), false, false, "SCALE");
        }

        if (state.equals("empty:scale") && currentWeightIsValid) {
            // Once it is, the state moves to tare, and the tare block below runs in this same
            // call.
            setState("tare", tsc);
        }

        /***************************************************************************************************
         * Verifica della tara (TARE)
         ***************************************************************************************************/
        if (state.equals("tare") || state.equals("tare:discrepancy")) {
            // A valid tare shows the welcome message; an invalid one moves to tare:discrepancy and
            // asks the user to clear the plate.
            if (currentWeightIsValid) {
                /* si può andare avanti con il primo prodotto */
                setState("tare", tsc);
                tsc.guiHandler.rollingMessage.update(ScaleState.welcomeMessage(tsc));
                tsc.guiHandler.overlayDialog.update(ScaleState.welcomeMessage(tsc), true, false, "SCALE");
            } else {
                /* tara errata. Devo toglier qualche cosa dal piatto prima di acquistare */
                setState("tare:discrepancy", tsc);
                tsc.guiHandler.overlayDialog.update(ScaleState.emptyScaleMessage(tsc), false, false, "SCALE");
            }
        }


        /***************************************************************************************************
         *
         * Condizioni di discrepanza tra peso e coda.
         *
         ***************************************************************************************************/
        if (state.equals("weight:discrepancy")) {

            // Supervisor mode is switched off when discrepancy handling starts.
            tsc.supervisor.setSupervisorMode(false);

            if (!tsc.supervisor.supervisorMode) {

                // While the receipt is waiting, a remaining discrepancy prompts for a supervisor
                // again instead of showing the user dialog.
                if (waitingForReceiptPrinting) {

                    if (!tsc.supervisor.waitingForSupervisor) {

                        // If a supervisor intervention did not solve the end of shopping problem
                        // and user waits for checkout (or asks for tender-time) a repeated prompt for supervisor
                        // intervention will proceed
                        tsc.supervisor.promptForSupervisor( "user:check:tendertime" );
                    }

                } else {
                    tsc.guiHandler.overlayDialog.update(ScaleState.weightDiscrepancyMessage(tsc), false, "SCALE");
                }
            }
        }

        // A reading below the window while weighing sets the error directly, without setState, so
        // the state stays plu:get:weight. Example: expected 1000 g with 20 g tolerance flags 950
        // g, since 950 < 980.
        if (state.equals("plu:get:weight") && currentWeight < getExpectedWeight(false, tsc)) {
            tsc.T_Manager.setSamError("weight:discrepancy");
            tsc.guiHandler.overlayDialog.update(ScaleState.weightDiscrepancyMessage(tsc), false, "SCALE");
        }

        /***************************************************************************************************
         * Se in PLU_WEIGHT_SUCCESS, mostro il messaggio adeguato
         ***************************************************************************************************/
        if (state.equals("plu:weight:success")) {

            // Success is short-lived: the sale is logged, the state goes idle, scanning resumes,
            // and the idle message returns after 2 seconds.
            tsc.guiHandler.overlayDialog.close(false);

            tsc.sessionLogManager.put(new SessionLog("plu:sold", "[" + currentPLU.qty + "x] " + currentPLU.descr, SessionLogType.SUCCESS));
            tsc.guiHandler.rollingMessage.update(ScaleState.successPLUMessage(tsc));

            setState("idle", tsc);
            Scanner.enable(tsc, true);
            tsc.guiHandler.rollingMessage.scheduleUpdate(ScaleState.idleMessage(tsc), 2);

            tsc.supervisor.setWaitingForSupervisor(false);
        }

        /***************************************************************************************************
         * Se in PLU_VOID_WAIT, verifico se il peso scannerizzato è valido per l'annullo del prodotto
         ***************************************************************************************************/
        if (state.equals("plu:void:wait")) {
            // While waiting to void, scanning stays paused as long as the plate is above the lower
            // bound, that is, until the item has been taken off; supervisors can always scan.
            if (currentWeight > getExpectedWeight(false, tsc) && !tsc.supervisor.supervisorMode) {
                Scanner.enable(tsc, false);
            } else {
                Scanner.enable(tsc, true);
            }
        }

        /***************************************************************************************************
         * Se in PLU_VOID_SUCCESS, mostro il messaggio adeguato
         ***************************************************************************************************/
        if (state.equals("plu:void:success")) {

            // After a void the current reading becomes the baseline, so the removed item's weight
            // leaves the expected total. Payment now needs a supervisor, and currentPLUToVoid must
            // be set when this state is reached.
            currentWeightIsValid = true;
            stabilizeRound = 0;
            stabilizeLastRead = 0;
            tsc.supervisor.requireSupervisorForPayment = true;
            tsc.sessionLogManager.put(new SessionLog("plu:void", "[1x] " + currentPLUToVoid.descr + " annullato", SessionLogType.WARNING));
            tsc.guiHandler.rollingMessage.update(ScaleState.successPLUVoidMessage(tsc));

            setExpectedWeight();

            setState("idle", tsc);
            setCurrentPLUToVoid(null);

            tsc.guiHandler.rollingMessage.scheduleUpdate(ScaleState.idleMessage(tsc), 2);
        }

        // Log the current state of Scale
        logState();
    }

    /*******************************************************************************************************************
     *
     * waitForWeightAlignment()
     *
     * @param newState
     * @param ws
     * @param sleepAmount
     * @param timeout
     * @return
     */

    static boolean alreadyWaiting           = false;
    /**
     * Last state written to the log by waitForWeightAlignment, so each change is logged once.
     */
    static String lastScaleState            = null;
    public static boolean checkWeightLabelOverride   = false; // this flag is used to override undo operation of command CMD_CHECK_WEIGHT_LABEL_SALE_UNDO
    public static boolean checkWeightLabelUndo       = false; // check weight label overriden for new schema

    static Plu waitForWeightAlignment(String newState, Sam_2 ws, int sleepAmount, int timeout) {
        // Same wait with no extra parameters for the weight request.
        return waitForWeightAlignment(newState, ws, sleepAmount, timeout, null);
    }

    static Plu waitForWeightAlignment(String newState, Sam_2 ws, int sleepAmount, int timeout, Object askWeightParms) {
        // Only one wait may run at a time; a second caller gets null at once instead of nesting a
        // message loop.
        if (alreadyWaiting) {
            BaseElvis.logger.severe("[SCALE] --------------------------------------------------------------");
            BaseElvis.logger.severe("[SCALE] waitForWeightAlignment - ALREADY INSIDE DO NOT ENTER AGAIN!!!!");
            BaseElvis.logger.severe("[SCALE] --------------------------------------------------------------");
            return null;
        }

        String szPutItemOnPlateMsg          = "";
        Long   lastRun                      = java.lang.System.currentTimeMillis();
        Long   startGetWeightLoop           = (long)0;
        int    putItemOnPlateTO             = 0;
        boolean bFirstTime         = true;

        // Runs before the lock check, so it takes effect even when null is returned.
        Drawer.setCloseDialog(false);
        // Set before the try so the finally block below always clears it, including on the early
        // return and on exceptions.
        alreadyWaiting = true;
        try {

        BaseElvis.logger.info("[SCALE] waitForWeightAlignment - currentWeight is '"+currentWeight+"g'");
        // With scale checkout disabled this becomes idle, and the do-while loop runs its body only
        // once.
        setState(newState, ws);

        // Set PUT ALL ITEMS ON THE PLATE timeout
        if (state.equals( "plu:get:weight" )) {
            // The reminder timeout and message depend on whether one unit or several must be
            // placed.
            startGetWeightLoop = java.lang.System.currentTimeMillis();
            putItemOnPlateTO = (currentPLU.qty == 1) ? ws.deviceOptions.n0_scale_single_item_timeout : ws.deviceOptions.n0_scale_put_more_items_OnPlateTimeout;
            szPutItemOnPlateMsg = (currentPLU.qty == 1) ? ws.lh.getMsg( 51851 , 0) : ws.lh.getMsg( 51852 , 0);
        }

        // Without the lock no request is sent and null is returned.
        if (!Lock.GetLock(ws)) {
            BaseElvis.logger.warning("[SCALE] RETURN BECAUSE NOT LOCKED --- alreadyWaiting set to false");
            alreadyWaiting = false;

            return null;
        }

        // start by asking scale to refresh its values
        askWeightToJhim(ws, askWeightParms);
        // State captured before the first pass of the loop, for the change logging below.
        lastScaleState = state;
        BaseElvis.logger.info("Scale state is " + state);

        // The loop never writes currentWeight itself; it sees new readings only through handlers
        // run by the spooler, sleeping 50 ms per pass, and ends on idle, on stop, or by the tare
        // break.
        do {

            // questo vi deve stare per forza altrimenti non riceve + robe dalla parte client
            ws.messageSpooler.execute();

            // bilancia non risponde
            if (timeout > 0 && java.lang.System.currentTimeMillis() > (lastRun + timeout  ) && !online ) {

                // Requests are resent only while offline, at most once per timeout. Example: a
                // 2000 ms timeout with no Online reply resends about every 2 s.
                lastRun = java.lang.System.currentTimeMillis();
                askWeightToJhim(ws, askWeightParms);
            }

            // plu:ask:weight is set by onScaleWeightUpdate after a refused weight; the weighing
            // dialog is reopened (unless in playback) and another reading is requested.
            if (state.equals("plu:ask:weight")) {
                JsonObjectNodeBuilder dialogParms = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg( 51664 , 0)),
                        new ParmVal("Info1", ws.lh.getMsg( 51418 , 0) + " " + currentPLU.descr.trim()),
                        new ParmVal("CancelCallback", "CMD_SELL_BY_WEIGHT_UNDO"),
                        new ParmVal("CancelButton", ws.lh.getMsg( 50369 , 0))
                );

                if(!ws.script.isPldPlayBackRunning()){
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", dialogParms, null, null, 0, ws);
                }
                setState("plu:get:weight", ws);
                askWeightToJhim(ws, askWeightParms);
            }

            // Only actual changes are logged, whatever their case.
            if ( !lastScaleState.equalsIgnoreCase( state ) ) {
                BaseElvis.logger.info( "NEW Scale state is " + state );
                lastScaleState = state;
            }


            // Schedule TIMEOUT to PUT All ITEMS ON THE plate EXPIRED ALARM
            if ( state.equals( "plu:get:weight") && putItemOnPlateTO > 0 && startGetWeightLoop > 0 && java.lang.System.currentTimeMillis() > (startGetWeightLoop + putItemOnPlateTO) ) {
                // time to activate again warning to put items on the plate
                BaseElvis.logger.info( ">>>>>>>>>> It is time to alert user to put item on the plate <<<<<<<<<<<<" );
                BaseElvis.logger.info( ">>>>>>>>>> Expired timeout of " + putItemOnPlateTO + "ms <<<<<<<<<<<<" );
                // The first expiry shows a reminder overlay and sets the relay to danger; each
                // later expiry speaks the message. Both happen only on device type 20, and the
                // timer restarts every time.
                if(bFirstTime) {
                    if (ws.getDeviceType() == 20) {
                        ws.guiHandler.overlayDialog.update(ScaleState.remindPLUonPlate(szPutItemOnPlateMsg, ws), false, false, "SCALE");
                        Relay.setState(RelayState.DANGER, ws);
                    }
                    bFirstTime = false;
                } else {
                    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Text", szPutItemOnPlateMsg));
                    if (ws.getDeviceType() == 20) {
                        ws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", parm, null, null, 0, ws);
                    }
                }
                startGetWeightLoop = java.lang.System.currentTimeMillis(); // activate again the TO for a new round
            }


            // SE NON HO ESPLICITAMENTE nessun articolo sul piatto rifaccio lo zerotracking
            // in questo caso ignoro la tolleranza
            if (( expectedWeight == currentWeight &&
                    expectedWeight == 0  &&
                    state.equals("tare") ) ||
                    (expectedWeight == 0 &&
                            currentWeight != 0 &&
                            (currentWeight < ws.deviceOptions.n0_scale_def_tolerance) &&
                            state.equals("tare") ) ) {

                // In tare with a zero baseline, the wait ends when the plate reads 0 or a nonzero
                // value below the default tolerance, small negative readings included. A zero
                // command is sent only for a nonzero reading at or under the zero-scale limit.
                // Example: tolerance 20, limit 10: 7 g sends zero, 15 g exits without it.
                if (currentWeight != 0 && currentWeight <= ws.deviceOptions.n0_weight_limit_for_zeroscale) {
                    // solo se sotto weight limit faccio lo zeroscale altrimenti potrei andare in offset scorretto
                    BaseElvis.logger.warning("=== Sending zero scale because currentWeight is not zero! (" + currentWeight + "g) ===");
                    sendZeroScale(ws);
                    try {
                        // A pause after the zero command before the loop exits.
                        Thread.sleep(ws.deviceOptions.n0_sleep_after_zero_scale);
                    } catch (InterruptedException e) {
                    }
                }

                BaseElvis.logger.info("Scale state is " + state + " BUT currentw = " + currentWeight + " experctedW = " + expectedWeight + " EXIT ANYWAY!!!");

                break;
            }

            try {
                Thread.sleep(50);

            } catch (InterruptedException e) {
            }

        } while (!state.equals("idle") && !ws.isStopped());

        // Only when a reminder was shown on device type 20 is the overlay closed at the end.
        if(!bFirstTime && ws.getDeviceType() == 20)
        ws.guiHandler.overlayDialog.close(true);

        } finally {
            // The flag is cleared whichever way the method leaves.
            alreadyWaiting = false;
        }
        // The caller gets whatever item is current after the wait, possibly null.
        return currentPLU;
    }

    public static void sendWeightToGUI(Sam_2 tsc) {
        // The item figure subtracts both the baseline and temporaryWeight. Example: 1500 - 1200 -
        // 100 = 200 g.
        JsonObjectNodeBuilder scaleMonitorParms = tsc.jsonFactory.BuildParms(
                new ParmVal("CurrentWeight", currentWeight),
                new ParmVal("ExpectedWeight", expectedWeight),
                new ParmVal("CurrentPLUWeight", (currentWeight - expectedWeight - temporaryWeight))
        );
        tsc.jsonFactory.sendJson("GUI", "SCALE_MONITOR", scaleMonitorParms, null, null, 0, tsc);
    }

    public static void initialTareAlignment(Sam_2 ws) {
        // The relay is turned off first, then the caller blocks until the plate weight is aligned
        // for the tare state.
        Relay.setState(RelayState.OFF, ws);
        waitForWeightAlignment("tare", ws, 200, 2000);
    }

    public static void finalTareAlignment(Sam_2 ws) {
        // Same wait as the initial tare, but entering empty:scale, which moves to tare once the
        // plate is back in tolerance.
        Relay.setState(RelayState.OFF, ws);
        waitForWeightAlignment("empty:scale", ws, 200, 2000);
    }

    public static CurrentScaleState getCurrentState() {
        // A snapshot of the shared fields for callers outside this class; only non-null references
        // are copied into weightRefs.
        CurrentScaleState currentState = new CurrentScaleState();

        currentState.currentWeight  = currentWeight;
        currentState.expectedWeight = expectedWeight;
        currentState.online         = online;
        currentState.state          = state;

        if (currentPLU != null) {

            currentState.currentPLU = currentPLU.asSlimPlu();


            if (currentPLU.hasWeightReferences()) {

                for (WeightRefDetails wr : currentPLU.weightReferences) {

                    if (wr != null) {
                        currentState.currentPLU.weightRefs.add( wr.weight );
                    }
                }
            }

        } else {

            // With no current item, the snapshot carries a null item.
            currentState.currentPLU = null;
        }


        return currentState;
    }

    public static void checkIfWeightIsStillValid(Sam_2 ws) {
        int      timeout = 5000;
        Long     lastRun = java.lang.System.currentTimeMillis();

        // This local variable hides the static field of the same name, so the static validity flag
        // is left alone.
        boolean currentWeightIsValid = (currentWeight >= getExpectedWeight(false, ws) && currentWeight <= getExpectedWeight(true, ws));
        BaseElvis.logger.info("[SCALE] check before to print: currentw = " + currentWeight + " experctedW = " + expectedWeight);
        if (!currentWeightIsValid) {

            // Only when the plate is out of tolerance: receipt waiting is flagged, muting is
            // lifted so readings are judged, and a fresh reading is requested.
            setWaitingForReceiptPrinting( true );
            setMute(false);
            askWeightToJhim(ws);

            do {
                // questo vi deve stare per forza altrimenti non riceve + robe dalla parte client
                ws.messageSpooler.execute();

                // bilancia non risponde
                if ( timeout > 0 && java.lang.System.currentTimeMillis() > (lastRun + timeout  ) && !online ) {

                    lastRun = java.lang.System.currentTimeMillis();
                    askWeightToJhim(ws);
                }

                // An exact match ends the wait at once. Otherwise the loop runs until the reading
                // is within tolerance. Example: expected 1000 g with tolerance 20 g and a 1100 g
                // plate waits until it reads 1020 g or less.
                if ( expectedWeight == currentWeight ) {
                    BaseElvis.logger.info("Scale state is " + state + " currentw = " + currentWeight + " experctedW = " + expectedWeight + " proceed with receipt printing");
                    break;
                }

                try {
                    Thread.sleep(50);

                } catch (InterruptedException e) {
                }

                // Recomputed after the sleep so the loop condition sees readings that arrived
                // through the spooler.
                currentWeightIsValid = (currentWeight >= getExpectedWeight(false, ws) && currentWeight <= getExpectedWeight(true, ws));

            } while (!currentWeightIsValid && !ws.isStopped());

            setWaitingForReceiptPrinting(false);
            // The wait always ends muted, whatever the mute setting was before.
            setMute(true);

        }

    }

    public static void resetScale( String resetToState, Sam_2 sam ) {

        // The new state is sent to the GUI before the fields are cleared, so the message still
        // carries the old lock flag but not the old weights.
        setState(resetToState, sam);
        stabilizeRound      = 0;
        stabilizeLastRead   = 0;

        currentWeight           = 0;
        expectedWeight          = 0;
        temporaryWeight         = 0;

        // Supervisor mode is cleared through the field, not through setSupervisorMode.
        sam.supervisor.supervisorMode = false;
        weightDefinitionMode    = false;

        currentPLU            = null;
        currentPLUToVoid      = null;
        currentWeightIsValid = false;

        sam.supervisor.requireSupervisorForPayment = false;
        // Online, muted, the saved offline state and the label override flags are not reset here.
        initialized         = false;
    }
}
