package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import welraRo.Beacon;
import java.rmi.RemoteException;
import java.util.Calendar;

import json.JsonMessage;

import jwebsocket.ParmVal;
import peldeTra.InfoDialog;

/**
 * Classe dedicata alla gestione dei pagamenti.
 *
 */
public class Payment implements MsgConstants {

    /**
     * Gestisce il pagamento (con cambio) sulla cassa centrale Glory.
     *
     * @param id La linea di tender di tipo contanti che &egrave; stata scelta.
     * @param amt L'importo da depositare.
     * @param ws La websocket della applicazione.
     * @return 0 la transazione si &egrave; conclusa. -1 problemi o cancellazione.
     */
    public int handleGloryCM(int id, int amt, Sam_2 ws) {

        Glory gcm = new Glory();
        long now = 0;
        long startIdleLoop = 0;
        long paymentLoop = 0;
        long timeoutForIdle = 0L;
        long timeoutForPaym = (10 * 60 * 1000) - 50000;     // 10min - 50s
        boolean isOnline = gcm.isOnline(ws);
        boolean isStatusOK;
        boolean isStatusOK2;
        boolean isCancelOK = false;
        boolean isCancelTransaction = false;
        boolean bSkipInventory = false;
        boolean changeCancelSent = false;

        // variabili utilizzate per la procedura statistiche-controllo giacenze
        int toDeposit;
        int depositedAmount;
        int change;
        int discrepancy;
        int difference;
        int transactionResult;
        int inventoryTotalBefore = -1;
        int inventoryTotalAfter = -1;
        Calendar rightNow;

        if (Parms.useBeacon) {
            // With beacons in use, another station holding the Glory makes this payment end at
            // once with -1, and the shared busy state is not touched.
            if (Glory.isBusy) {
                if (ws.getDeviceType() != 20) { // applicazione POS
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    ws.errorManager.exec("GLORY", "0001", ws.lh.getMsg(51445, 0), ws);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                } else { // applicazione SCO
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "GLORY", "GLORY occupato",
                            ws.operator_id, "SAM", ws);
                    JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(50299, 0)),
                            new ParmVal("Speech", ws.lh.getMsg(50300, 0)),
                            new ParmVal("Message", ws.lh.getMsg(50301, 0)),
                            new ParmVal("Image", "wallet"),
                            new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
                            new ParmVal("CallbackText", ws.lh.getMsg(50302, 0)),
                            new ParmVal("CallbackIcon", "checkmark-circle"),
                            new ParmVal("CSSClass", "danger"),
                            new ParmVal("CallbackColor", "warning")
                    );
                    ws.guiHandler.overlayDialog.update(parms, true, "GLORY");
                    String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                    SamMain.logger.warning("Glory Station Busy. Input from user is " + answer + ". Close diaglog.");
                    ws.guiHandler.overlayDialog.close(false);
                }
                return -1;  // Incasso non recuperato
            } else {   // Altrimenti metto la Glory in uso!
                // The Glory is marked busy and the beacon packet is sent right away, so other
                // stations see it as taken before this deposit starts.
                Beacon.status.glory.setState("busy");
                SamMain.logger.info("Set Glory BUSY. Start Payment phase.");
                if (Parms.useBeacon && SamMain.beaconClient != null) {
                    SamMain.beaconClient.sendBeaconPacket();
                }
            }
        }

        /*
         * Fase 1: Test online e status Glory
         * Oltre al test della connessione vengono effettuate due letture dello status Glory:
         * Glory &egrave; considerata pronta solo se entrambe hanno esito positivo.
         */
        if (!isOnline) { // online fallito
            JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(50303, 0)),
                    new ParmVal("Speech", ws.lh.getMsg(50304, 0)),
                    new ParmVal("Message", ws.lh.getMsg(50305, 0)),
                    new ParmVal("Image", "wallet"),
                    new ParmVal("CSSClass", "danger"),
                    new ParmVal("CallbackColor", "warning")
            );
            ws.guiHandler.overlayDialog.update(parms, true, "GLORY");

            try {
                // The offline dialog stays on screen for 5 s; an interruption only makes it close
                // sooner.
                Thread.sleep(5000);
            } catch (InterruptedException e) {

            }

            // When the device is offline the busy state is forced back to free, otherwise the
            // beacon would keep the device busy for every station.
            ws.guiHandler.overlayDialog.close(false);
            SamMain.logger.info("Glory is temporary offline. Force FREE status!");
            Beacon.status.glory.setState("free");
            if (Parms.useBeacon && SamMain.beaconClient != null) {
                SamMain.beaconClient.sendBeaconPacket();
            }
            return -1;
        }else {
            // 2 test per la Status, se ritorna true entrambi allora Glory è pronta, altrimenti no!

            isStatusOK = gcm.Status(ws);

            // Pausa intermedia tra le due letture dello status
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }

            isStatusOK2 = gcm.Status(ws);
            // Both status reads must succeed, taken 500 ms apart, so a single transient OK does
            // not start a deposit.
            if (isStatusOK && isStatusOK2) {
                /*
                 * Fase 2: Set Change(amt);
                 */
                if (ws.getDeviceType() == 20) {
                    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(51456, 0) + ws.formatCurrency.getFormatted(amt) + " &euro;"),
                            new ParmVal("Image", "wallet"),
                            new ParmVal("BalanceDue", Math.max(0, amt)),
                            new ParmVal("Speech", ws.lh.getMsg(51457, 0)),
                            new ParmVal("Callback", "ABORT_CM"),
                            new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
                            new ParmVal("CallbackIcon", "close"));
                    ws.guiHandler.overlayDialog.update(parm, false, "GLORY");
                } else {
                    new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                            new InfoDialog(ws.lh.getMsg(51458, 0), null, amt + "", null, null, ws.lh.getMsg(49, 0),
                                    "ABORT_CM"), ws);
                }
                // Asynchronous status listening, the amount and the tender id are set before
                // Change() so the events it triggers are processed against this payment.
                Glory.setListeningAsyncStatus(true);
                ws.setAmtToDeposit(amt);
                Glory.setTenderId(id);
                // CashManagement state 1

                inventoryTotalBefore = Glory.InventoryTotal(ws);
                BaseElvis.logger.info("Glory inventory total before Change(): " + inventoryTotalBefore);
                gcm.Change(amt, ws);
                BaseElvis.logger.warning("#################### START Cash management");

                // Timeout della transazione in caso di eventi persi

                rightNow = Calendar.getInstance();
                now  = paymentLoop = rightNow.getTimeInMillis();
                do {
                    // Glory events arrive through the message spooler, so each pass must drain it;
                    // without this call isTransactionCompleted and getGenericError would never
                    // change and the loop would not end.
                    ws.messageSpooler.execute();

                    // The lock taken for 600 s by handleCashManagement can expire during a long
                    // deposit; it is renewed here so that other users cannot take the device
                    // mid-transaction.
                    if (!Lock.isLocked()) {
                        BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
                        Lock.GetLock(ws, 600);
                    }

                    rightNow = Calendar.getInstance();
                    now = rightNow.getTimeInMillis();
                    // After about 9 minutes 10 seconds (600000 - 50000 = 550000 ms) a single
                    // ChangeCancel is sent; changeCancelSent keeps it from repeating on every
                    // pass, and the loop keeps spinning until the device reports completion, an
                    // error or the websocket stops.
                    if (now - paymentLoop > timeoutForPaym && !changeCancelSent) {   // più di 9 min faccio uscire con un cancel.
                        BaseElvis.logger.warning("Timeout for payment is expired sending cancel to glory....");
                        Glory.ChangeCancel(ws);
                        changeCancelSent = true;
                    }
                }while(!Glory.isTransactionCompleted() && !ws.isStopped() && !gcm.getGenericError());

                BaseElvis.logger.warning("#################### END   Cash management");

                transactionResult = gcm.getTransactionResult();
                SamMain.logger.info("Deposit transaction result is " + transactionResult + " GenericError is " + gcm.getGenericError() + " ErrorEvent is " + Glory.thereIsAnErrorEvent());

                // On a generic error the deposit is cancelled, the Glory is set free and the
                // beacon is updated before returning -1, so the device is not left busy.
                if (gcm.getGenericError()) {
                    if (ws.getDeviceType() != 20) { // applicazione POS
                        SamMain.logger.warning("WARNING terminating GLORY transaction with generic error -1. Try Cancel()");
                        Glory.ChangeCancel(ws);
                        ws.waitSync.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    } else {  // applicazione SCO
                        JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
                                new ParmVal("Title", ws.lh.getMsg(50299, 0)),
                                new ParmVal("Speech", ws.lh.getMsg(50300, 0)),
                                new ParmVal("Message", ws.lh.getMsg(50301, 0)),
                                new ParmVal("Image", "wallet"),
                                new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
                                new ParmVal("CallbackText", ws.lh.getMsg(50302, 0)),
                                new ParmVal("CallbackIcon", "checkmark-circle"),
                                new ParmVal("CSSClass", "danger"),
                                new ParmVal("CallbackColor", "warning")
                        );
                        ws.guiHandler.overlayDialog.update(parms, true, "GLORY");

                        String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                        SamMain.logger.fine("Got answer " + answer + " going to close overlay and return -1");
                        ws.guiHandler.overlayDialog.close(false);
                        SamMain.logger.warning("WARNING attempting ChangeCancel() after overlayDialog.close()");
                        // On SCO the cancel is sent only after the user closes the overlay.
                        Glory.ChangeCancel(ws);
                    }
                    SamMain.logger.fine("Set Glory Status to FREE before to return error");
                    Beacon.status.glory.setState("free");
                    if (Parms.useBeacon && SamMain.beaconClient != null) {
                        SamMain.beaconClient.sendBeaconPacket();
                    }
                    return -1;
                }

                // Se non c'è errore
                if (transactionResult == 0 || transactionResult == 10) {
                    if (ws.T_Manager.getBalanceDue() == 0) {
                        try {
                            SamMain.logger.fine("Calling endOfTransaction at the end of GLORY payment process");
                            endOfTransaction(false, ws);
                        } catch (RemoteException e) {
                            SamMain.logger.logException(e);
                        }
                    }
                }

                // Blocco lo scanner
                Scanner.enable(ws, false);
                if (!Lock.isLocked()) {
                    Lock.GetLock(ws, 600);
                }
                // Waits for the customer to take the change before the result is read again,
                // because the result can change during pickup.
                Glory.waitChangePickUp(ws);
                // The result is read again here; the checks that follow use this value, not the
                // one read before endOfTransaction.
                transactionResult = gcm.getTransactionResult();
                // Stampa del cambio

                if (transactionResult != 0) {
                    // A change receipt is printed only when money was actually taken in and the
                    // result is not 0.
                    if (Glory.getDepositedSoFar() != 0) {
                        printChangeReceipt(Glory.getDepositedSoFar(), gcm.getChangeDispensed(), ws);
                    }
                    // On a device error event the beacon is freed at once; on the normal path the
                    // busy state is cleared later, after the inventory check.
                    if (Glory.thereIsAnErrorEvent()) {
                        Beacon.status.glory.setState("free");
                        if (Parms.useBeacon && SamMain.beaconClient != null) {
                            SamMain.beaconClient.sendBeaconPacket();
                        }
                    }
                }

                rightNow = Calendar.getInstance();
                now = startIdleLoop = rightNow.getTimeInMillis();
                // After a failed or cancelled result the device gets 5 s to reach idle instead of
                // 3 s; when it does not, the inventory check is skipped, since totals read while
                // it is not idle are not compared.
                timeoutForIdle = (transactionResult == 0 ? 3000 : 5000);

                // Attesa della idle
                do {
                    ws.messageSpooler.execute(); // Aspetto IDLE

                    rightNow = Calendar.getInstance();
                    now = rightNow.getTimeInMillis();

                    // The break also sets bSkipInventory, so a timeout and a normal idle exit are
                    // told apart below.
                    if (now - startIdleLoop > timeoutForIdle) {
                        BaseElvis.logger.warning("Idle NOT received within " + (timeoutForIdle / 1000) + " sec(s)");
                        bSkipInventory = true;
                        break;
                    }
                } while (!Glory.isIdle() && !ws.isStopped());

                BaseElvis.logger.info("It is time to close modal dialog after idle state received or timeout");
                new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
                if (ws.getDeviceType() == 20) {
                    ws.guiHandler.overlayDialog.close(false);
                }

                if (bSkipInventory) {
                    BaseElvis.logger.warning("Glory inventory SKIPPED because GLORY is NOT in idle state!");
                } else { // Controllo inventario, dopo che Glory è in idle.

                    depositedAmount = gcm.getTotalDeposited();
                    toDeposit = ws.getAmtToDeposit();
                    change = gcm.getChangeDispensed();
                    inventoryTotalAfter = Glory.InventoryTotal(ws);
                    BaseElvis.logger.info("Glory inventory total after Change(): " + inventoryTotalAfter);

                    // The expected rule is after - before = deposited - change. For example,
                    // before 10000, deposit 5000 and change 1500 give after 13500; any other value
                    // means a mismatch.
                    discrepancy = inventoryTotalAfter - inventoryTotalBefore;
                    if (discrepancy != (depositedAmount - change)) {
                        // A -1 on either side means that inventory read failed, so the totals
                        // cannot be compared and only an alert is logged.
                        if (inventoryTotalBefore == -1 || inventoryTotalAfter == -1) {
                            SamMain.logger.warning("Impossible to check inventory because total before = " + inventoryTotalBefore + " and total after = " + inventoryTotalAfter);
                            // In questo caso non posso verificare e quindi alzo solo un alert
                            BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "GLORY INVENTORY MISSING",
                                    "Inventory non eseguito  " + (inventoryTotalBefore == -1 ? " prima della " : " dopo la ") + "transazione",
                                    ws.operator_id, "SAM", ws);

                        } else {
                            // Difference compares the requested amount with the net cash taken in:
                            // to deposit 3500, deposited 5000 and change 1500 give 0.
                            difference = toDeposit - (depositedAmount - change);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Total before = " + inventoryTotalBefore);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Total after  = " + inventoryTotalAfter);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: To Deposit   = " + toDeposit);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Deposited    = " + depositedAmount);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Change       = " + change);
                            BaseElvis.logger.warning("====> Glory inventory mismatch: Difference   = " + difference);
                            BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 20,
                                    "GLORY INVENTORY MISMATCH", "Totale prec.= " + inventoryTotalBefore + " Totale dopo = " + inventoryTotalAfter +
                                            " Da depositare = " + toDeposit + " Differenza = " + difference, ws.operator_id, "SAM", ws);
                        }
                    } else {
                        BaseElvis.logger.fine("Glory inventory correct!");
                    }
                }


                BaseElvis.logger.info("It is time to close modal dialog!!!");

                // Cancello la finestra
                new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
                Beacon.status.glory.setState("free");

                // Listening stops only once the whole sequence is over, so the idle event and
                // inventory replies are still received.
                Glory.setListeningAsyncStatus(false);
                // Device type 20 (SCO) keeps the scanner disabled after payment; other devices
                // turn it back on when the payment modal closes.
                if (ws.getDeviceType() == 20) {
                    Scanner.enable(ws, false); // Blocca lo scanner
                } else {
                    Scanner.enable(ws, true); // Riattiva lo scanner all'uscita della modale di incasso
                }

                isCancelOK = Glory.isCancelOK();
                isCancelTransaction = Glory.isCancelTransaction();

                // A result of 1, or a cancel that was both requested and confirmed, is reported as
                // an abort with -1 even though the dialogs and beacon have already been reset.
                if (transactionResult == 1 ||
                    (isCancelTransaction && isCancelOK)) { // Pagamento abortito!
                    SamMain.logger.warning("GLORY Payment ABORTED " +
                            "transactionResult is " + transactionResult + " cancelOk is " + isCancelOK + " isCancelXact = " + isCancelTransaction);
                    return -1;
                } else {
                    if (ws.getDeviceType() == 22) {
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    }

                    return 0;
                }
            } else {    // Glory NON pronto
                if (ws.getDeviceType() != 20) { // applicazione POS
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    ws.errorManager.exec("GLORY", "0001", "GLORY non pronto!", ws);
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    SamMain.logger.warning("NOT SCO environment: Glory not ready.");
                } else {    // SCO

                    JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
                            new ParmVal("Title", ws.lh.getMsg(50299, 0)),
                            new ParmVal("Speech", ws.lh.getMsg(50300, 0)),
                            new ParmVal("Message", ws.lh.getMsg(50301, 0)),
                            new ParmVal("Image", "wallet"),
                            new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
                            new ParmVal("CallbackText", ws.lh.getMsg(50302, 0)),
                            new ParmVal("CallbackIcon", "checkmark-circle"),
                            new ParmVal("CSSClass", "danger"),
                            new ParmVal("CallbackColor", "warning")
                    );
                    ws.guiHandler.overlayDialog.update(parms, true, "GLORY");
                    String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                    ws.guiHandler.overlayDialog.close(false);
                    SamMain.logger.info("Glory not ready. Force FREE status! Answer is " + answer);
                    Beacon.status.glory.setState("free");
                    if (Parms.useBeacon && SamMain.beaconClient != null) {
                        SamMain.beaconClient.sendBeaconPacket();
                    }
                }
            }

            // This runs only on the not-ready path; with a negative amount a receipt is printed
            // with the sign reversed.
            if (amt < 0) {
                printChangeReceipt(amt * -1, amt, ws);
            }
        }
        return -1;
    }

    /**
     * Versione che gestisce un accettatore di banconote sulla cassa collegato alla classe javapos.
     * Questo lancia l'accettatore e attende la chiusura. Nel frattempo sullo spooler possono arrivare
     * interventi di annullo etc. Termina quando il saldo dovuto &egrave; esaurito o la websocket &egrave; fermata.
     */
    public int handleJavaposCM(int id, int amt, Sam_2 ws) {
        String ret;

        // The flag is cleared before the deposit request and again on abort.
        Changer.setbInside(false);
        ws.jsonFactory.sendJson("JHIM", "CASHM", null, "Changer", "deposit", 0, ws);
        // The loop exits on ABORT_CM (-1), CM_CLOSED (0), a zero balance due or a stopped
        // websocket; a null reply just polls again.
        while (true) {
            ret = ws.waitSync.execute("JHIM", false);

            if (ret != null) {
                if (ret.equalsIgnoreCase("ABORT_CM")) {
                    SamMain.logger.warning("Deposit Operation aborted by user");
                    Changer.setbInside(false);
                    Changer.endDeposit(1, ws);
                    return -1;
                } else if (ret.equalsIgnoreCase("CM_CLOSED")) {
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    return 0;
                }
            }

            // A zero balance or a stopped websocket also returns 0, the same as a normal close.
            if (ws.T_Manager.getBalanceDue() == 0 || ws.isStopped()) {
                break;
            }
        }
        return 0;
    }

    /**
     * Gestisce il deposito del contante sul dispositivo configurato (GLORY o JAVAPOS).
     * Se il dispositivo non &egrave; GLORY viene aperta la modale di deposito; se il tipo configurato
     * non &egrave; gestito viene mostrata una modale di avviso.
     *
     * @param id La linea di tender di tipo contanti che &egrave; stata scelta.
     * @param amt L'importo da depositare.
     * @param ws La websocket della applicazione.
     * @return 0 Transazione confermata. <0 Impossibile deposito a causa di errori vari.
     */
    public int handleCashManagement(int id, int amt, Sam_2 ws) {
        FormatCurrency fc = new FormatCurrency();
        if (ws.getNoJhim()) {
            return -1;
        }

        // The lock is taken for 600 s before any dialog opens; if it cannot be taken, nothing is
        // shown and -1 is returned.
        if (!Lock.GetLock(ws, 600)) {
            BaseElvis.logger.warning("JHIM not locked Deposit aborted!");
            return -1;
        }

        ws.setAmtToDeposit(amt);
        String toPay = ws.lh.getMsg(27, 0) + " " + fc.getFormatted(ws.getAmtToDeposit());

        // For GLORY no dialog is opened here, because handleGloryCM opens its own after its status
        // checks.
        if (!Parms.changerType.equals("GLORY")) {
            if (ws.getDeviceType() == 20) {

                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(50306, 0) + fc.getFormatted(ws.getAmtToDeposit()) + " &euro;"),
                        new ParmVal("Image", "wallet"),
                        new ParmVal("Message", toPay),
                        new ParmVal("Speech", ws.lh.getMsg(50307, 0)),
                        new ParmVal("BalanceDue", Math.max(0, ws.getAmtToDeposit())),
                        new ParmVal("CashDeposited", 0),
                        new ParmVal("Callback", "ABORT_CM"),
                        new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
                        new ParmVal("CallbackIcon", "close"));
                ws.guiHandler.overlayDialog.update(parm, false, "GLORY");
            } else {
                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(46, 0)),
                        new ParmVal("Image", "glory.jpg"),
                        new ParmVal("Info1", toPay),
                        new ParmVal("Info2", ws.lh.getMsg(47, 0)),
                        new ParmVal("Info3", ws.lh.getMsg(48, 0)),
                        new ParmVal("Button", ws.lh.getMsg(49, 0)),
                        new ParmVal("Callback", "ABORT_CM"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
            }
        }

        // Any changer type other than these two falls through to the warning dialog and -1.
        switch (Parms.changerType) {
            case "GLORY" -> {
                // The scale is muted only while the Glory deposit runs and is unmuted with
                // whatever code it returns.
                Scale.setMute(true);
                int rc = handleGloryCM(id, amt, ws);
                Scale.setMute(false);
                BaseElvis.logger.fine("Glory transaction completed with rc = " + rc);
                return rc;
            }
            case "JAVAPOS" -> {
                return handleJavaposCM(id, amt, ws);
            }
        }

        // Tipo di dispositivo non gestito
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title", ws.lh.getMsg(46, 0)),
                new ParmVal("Image", "glory.jpg"),
                new ParmVal("Info1", ws.lh.getMsg(50072, 0)),
                new ParmVal("Info2", ws.lh.getMsg(50073, 0)),
                new ParmVal("Info3", ws.lh.getMsg(50074, 0)),
                new ParmVal("Button", ws.lh.getMsg(30, 0)),
                new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
        return -1;
    }

    /**
     * Determina il tender valido per dare cambio: un tender contanti (bl_is_cash = true) fra quelli consentiti (bl_change_allowed = true).
     * Il logo deve essere quello dell'operatore, a meno che non sia un tender per tutti i logo. L'azienda deve essere quella corretta
     * e il negozio quello corrente, a meno che non sia un tender per tutti i negozi. Se ci sono più possibilità
     * viene scelto il numero di id tender più basso.
     *
     * @param ws La websocket della applicazione.
     * @return Id del tender per i cambi o -1 se non esiste.
     */
    public int getTenderForChange(Sam_2 ws) { // n0_id
        int tndId = -1;
        String result;
        // The company, logo and store ids are joined straight into the SQL text. A NULL logo or
        // store row matches every logo or store, and ORDER BY n0_id LIMIT 1 picks the lowest id.
        String qry = "SELECT n0_id FROM tender" +
                " WHERE bl_change_allowed = true AND bl_is_cash = true " +
                " AND n0_company_id = " + ws.Company_id +
                " AND (n0_logo_id = " + ws.operatorLogIn.getLogo() + " OR n0_logo_id IS null)" +
                " AND (n0_store_id = " + ws.Store_id + " OR n0_store_id IS null)" +
                " ORDER BY n0_id LIMIT 1";
        SamMain.logger.fine("Change select: " + qry);
        result = SendYB.execute(1002, qry, ws);
        SamMain.logger.fine("Tender change id is: " + result);
        // A failed query result returns -1. A result that passes but is not a plain integer makes
        // parseInt throw NumberFormatException.
        if (!BaseElvis.isQueryResultOk(result)) {
            return tndId;
        }
        tndId = Integer.parseInt(result);
        return tndId;
    }
}
