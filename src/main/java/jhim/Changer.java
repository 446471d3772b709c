/*
 * Wraps one JavaPOS CashChanger. The constructor opens, claims and enables it. Static handlers
 * turn client requests into device calls and reply to the requesting runner with a Changer JSON
 * message, but only when the call succeeds; on a JposException the error is logged and no reply is
 * sent. The instance registers itself as the device's DirectIO, status and data listener, and
 * pushes those events to Lock.getActiveClient() rather than to a requester. A cash intake runs as
 * deposit (which starts it and sends no reply), then depositEvent messages from dataOccurred as
 * money arrives, then closeDeposit. The device is held in a static field, so the handlers use
 * whichever changer was constructed last.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import java.util.Arrays;

import jpos.CashChanger;
import jpos.CashChangerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import jwebsocket.ParmVal;

/**
 * The constant interfaces are implemented so that names such as JPOS_PR_NONE and JPOS_PN_ENABLED
 * can be used unqualified.
 */
public class Changer extends PosDevice implements JposConst, CashChangerConst,
        DirectIOListener, StatusUpdateListener, DataListener {

    /**
     * Shared with all the static handlers. Each constructor call replaces it.
     */
    private static CashChanger cc;
    /**
     * Keeps the value Unknown when opening fails before the physical name and description are
     * read.
     */
    private String name  = "Unknown";
    private String description = "Unknown";

    public Changer(String szJposName) {
        cc = new CashChanger();

        cc.addDirectIOListener(this);
        cc.addStatusUpdateListener(this);
        cc.addDataListener(this);
        try {
            // Open Changer
            cc.open(szJposName);
            cc.claim(-1);  // -1 == forever timeout
            // Power notification is requested only when the device can report power, and it is set
            // before setDeviceEnabled, because JavaPOS accepts a PowerNotify change only while the
            // device is disabled.
            if (cc.getCapPowerReporting() != JPOS_PR_NONE) {
                cc.setPowerNotify(JPOS_PN_ENABLED);
            }
            cc.setDeviceEnabled(true);
            // Enabled only when the device reports the capability. It lets the service raise data
            // events while a deposit is still in progress.
            if (cc.getCapRealTimeData()) {
                cc.setRealTimeDataEnabled(true);
            }
            name = cc.getPhysicalDeviceName();
            description = cc.getPhysicalDeviceDescription();
            Jhim.logger.info(
                    "Changer name: " + name
                    + "\nDescription: " + description);
        } catch (JposException e) {
            Jhim.logJposException(e);
        }
    }

    public static void getCfg(JsonRootNode request, JhimRunner runner) {
        try {
            // Replies with the JavaPOS service index. The request parameters are not read.
            int srvIdx = cc.getServiceIndex();
            String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "CfgResp", 1,
                    runner.jsonFactory.BuildParms(
                    new ParmVal("ServiceIndex", srvIdx)));
            runner.sendData(jsonString);
        } catch (JposException e) {
            Jhim.logJposException(e);
        }
    }

    public static void dispenseCash(JsonRootNode request, JhimRunner runner) {
        final JsonNode jsonParms = request.getNode("parms");
        // CashStr is passed to the device unchanged, in the JavaPOS cash-count form of
        // denomination:count pairs, and the same string is echoed back as dispensed.
        String instr = jsonParms.getStringValue("CashStr");
        try {
            cc.dispenseCash(instr);
            String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "cashDispensed", 1,
                    runner.jsonFactory.BuildParms(
                    new ParmVal("dispensed", instr)));
            runner.sendData(jsonString);
        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }
        Jhim.logger.info("Cash dispensed!");
    }

    public static void dispenseChange(JsonRootNode request, JhimRunner runner) {
        final JsonNode jsonParms = request.getNode("parms");
        // getNumberValue returns the number's text, so ChangeAmt must be an integer. Text such as
        // 12.5 makes parseInt throw NumberFormatException before the device is called.
        int changeAmount = Integer.parseInt(jsonParms.getNumberValue("ChangeAmt"));
        try {
            // The reply echoes the requested amount, not anything read back from the device.
            cc.dispenseChange(changeAmount);
            String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "changeDispensed", 1,
                    runner.jsonFactory.BuildParms(
                    new ParmVal("dispensed", changeAmount)));
            runner.sendData(jsonString);
        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }
        Jhim.logger.info("Change dispensed!");
    }

    public static void closeDeposit(JsonRootNode request, JhimRunner runner) {
        final JsonNode jsonParms = request.getNode("parms");
        // Any non-zero value repays. For example, repay 0 selects 2, while 1 and 5 both select 3.
        // The reply carries the raw value read here.
        int repay = Integer.parseInt(jsonParms.getNumberValue("repay"));
        try {
            // 2 = end deposit without change, 3 = repay the deposit
            cc.endDeposit(repay == 0 ? 2 : 3);
            String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "depositClosed", 1,
                    runner.jsonFactory.BuildParms(
                    new ParmVal("repay", repay)));
            runner.sendData(jsonString);
        } catch (JposException e) {
            Jhim.logJposException(e);
        }
    }

    public static void deposit(JsonRootNode request, JhimRunner runner) {
        try {
            // No reply is sent. Progress reaches the active client as depositEvent messages from
            // dataOccurred, and the deposit is ended by closeDeposit.
            cc.beginDeposit();
            Jhim.logger.info("Deposit started");
        } catch (JposException e) {
            Jhim.logJposException(e);
        }
    }

    public static void readCashCounts(JsonRootNode request, JhimRunner runner) {
        // One-element arrays serve as JavaPOS out-parameters: the device writes the counts string
        // and the discrepancy flag into slot 0.
        String[] cashcount = new String[1];
        boolean[] discr = new boolean[1];
        try {
            cc.readCashCounts(cashcount, discr);
            Jhim.logger.info("Cashcount:" + cashcount[0] + " discrepancy:" + discr[0]);

        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }

        // Only the counts string is sent. The discrepancy flag is logged and not passed on.
        String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "CashCounts", 1,
                runner.jsonFactory.BuildParms(
                new ParmVal("cashCounts", cashcount[0])));
        runner.sendData(jsonString);
    }

    public static void adjustCashCounts(JsonRootNode request, JhimRunner runner) {
        final JsonNode jsonParms = request.getNode("parms");
        String adjust = jsonParms.getStringValue("AdjustCounts");
        try {
            cc.adjustCashCounts(adjust);
            // The reply is the CashCounts message from readCashCounts showing the adjusted counts,
            // not a separate acknowledgement. If that read fails, it logs the error and sends
            // nothing.
            readCashCounts(request, runner);
        } catch (JposException e) {
            Jhim.logJposException(e);
        }
    }

    public static void getCurrCode(JsonRootNode request, JhimRunner runner) {
        // The empty starting value is never sent, because a failed read returns before the reply.
        // The getters below follow the same pattern.
        String currCode = "";
        try {
            currCode = cc.getCurrencyCode();
            Jhim.logger.info("Currency CODE is : " + currCode);
        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }

        String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "currencyCode", 1,
                runner.jsonFactory.BuildParms(
                new ParmVal("currCode", currCode)));
        runner.sendData(jsonString);
    }

    public static void getCurrCodeList(JsonRootNode request, JhimRunner runner) {
        String currCodeList = "";
        try {
            currCodeList = cc.getCurrencyCodeList();
            Jhim.logger.info("Currency CODE list is : " + currCodeList);
        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }

        String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "currencyCodeList", 1,
                runner.jsonFactory.BuildParms(
                new ParmVal("currCodeList", currCodeList)));
        runner.sendData(jsonString);
    }

    public static void getCurrCashList(JsonRootNode request, JhimRunner runner) {
        String currCashList = "";
        try {
            currCashList = cc.getCurrencyCashList();
            Jhim.logger.info("Currency CASH list is : " + currCashList);
        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }

        String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "currencyCashList", 1,
                runner.jsonFactory.BuildParms(
                new ParmVal("currCashList", currCashList)));
        runner.sendData(jsonString);
    }

    public static void getCurrentExit(JsonRootNode request, JhimRunner runner) {
        int currExit = 0;
        try {
            currExit = cc.getCurrentExit();
            Jhim.logger.info("Current exit is : " + currExit);
        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }

        String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "currentExit", 1,
                runner.jsonFactory.BuildParms(
                new ParmVal("currentExit", currExit)));
        runner.sendData(jsonString);
    }

    public static void setCurrentExit(JsonRootNode request, JhimRunner runner) {
        final JsonNode jsonParms = request.getNode("parms");
        // NewExit must arrive as a JSON string holding an integer, such as "2", unlike ChangeAmt
        // and repay, which are read with getNumberValue.
        int newExit = Integer.parseInt(jsonParms.getStringValue("NewExit"));

        try {
            cc.setCurrentExit(newExit);
            // The log shows the exit read back from the device, while the reply echoes the
            // requested value.
            Jhim.logger.info("New Current exit is : " + cc.getCurrentExit());
        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }

        String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "newExit", 1,
                runner.jsonFactory.BuildParms(
                new ParmVal("NewExit", newExit)));
        runner.sendData(jsonString);
    }

    public static void setCurrencyCode(JsonRootNode request, JhimRunner runner) {
        final JsonNode jsonParms = request.getNode("parms");
        String currency = jsonParms.getStringValue("Currency");
        try {
            cc.setCurrencyCode(currency);
            // As in setCurrentExit, the log shows the value read back and the reply echoes the
            // requested currency.
            Jhim.logger.info("New Currency : " + cc.getCurrencyCode());
        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }

        String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "newCurrency", 1,
                runner.jsonFactory.BuildParms(
                new ParmVal("Currency", currency)));
        runner.sendData(jsonString);
    }

    public static void selectDirectIO(JsonRootNode request, JhimRunner runner) {
        final JsonNode jsonParms = request.getNode("parms");
        // directIO is likewise a string field holding an integer command number.
        int io = Integer.parseInt(jsonParms.getStringValue("directIO"));

        try {
            // Command 6 is issued twice with the same array. Slot 0 carries a selector character
            // ('r', then 'V'), and the answer is read from slot 1, which the logs label as welding
            // and validator module presence. Every other command is sent with no data.
            if (io == 6) {
                int[] presence = new int[2];
                presence[0] = 'r';
                cc.directIO(io, presence, null);
                Jhim.logger.info("Welding Module presence " + presence[1]);
                presence[0] = 'V';
                cc.directIO(io, presence, null);
                Jhim.logger.info("Validator Module presence " + presence[1]);
            } else {
                cc.directIO(io, null, null);
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
            return;
        }
        // The reply has no parameters, and the presence values from command 6 are only logged.
        // Events that the device raises on its own arrive separately through directIOOccurred.
        String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "DirectIOResp", 1,
                (JsonObjectNodeBuilder) null);
        runner.sendData(jsonString);
    }

    @Override
    public void directIOOccurred(DirectIOEvent e) {
        // The event object is cast to an int array. Arrays.toString turns {1, 0} into "[1, 0]" and
        // a null array into "null".
        int[] ia = (int[]) e.getObject();
        String msg = Arrays.toString(ia);
        // Sent to the active client from Lock, not to the runner that called selectDirectIO. The
        // event is logged even when no client is active.
        JhimRunner client = Lock.getActiveClient();
        if (client != null) {
            String jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "directIOEvent", 1,
                    client.jsonFactory.BuildParms(
                    new ParmVal("msg", msg)));
            client.sendData(jsonString);
        }
        Jhim.logger.info("CC>Direct I/O occurred: " + msg);
    }

    @Override
    public void dataOccurred(DataEvent event) {
        try {
            // Reads the running deposit total and counts at the moment of the event, so each
            // depositEvent reflects the deposit so far.
            int deposited = cc.getDepositAmount();
            String strDeposit = cc.getDepositCounts();
            Jhim.logger.info("CC>Data occurred: amt=" + deposited
                    + " counts=" + strDeposit);
            JhimRunner client = Lock.getActiveClient();
            if (client != null) {
                String jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "depositEvent", 1,
                        client.jsonFactory.BuildParms(
                        new ParmVal("deposited", deposited),
                        new ParmVal("depositStr", strDeposit)));
                client.sendData(jsonString);
            }
        } catch (JposException e) {
            Jhim.logJposException(e);
        }
    }

    @Override
    public void statusUpdateOccurred(StatusUpdateEvent e) {
        Jhim.logger.info("CC>Status Update occurred");
        int stat = e.getStatus();
        // err is the text sent to the client, and level grades severity: 2 for empty, full or jam,
        // 1 for near empty or near full, and 0 otherwise.
        String err;
        int level;
        // 11/12 = empty/near empty, 21/22 = full/near full, 31 = jam
        switch (stat) {
            case 11:
                err = "Empty";
                level = 2;
                break;
            case 12:
                err = "Almost empty";
                level = 1;
                break;
            case 21:
                err = "Full";
                level = 2;
                break;
            case 22:
                err = "Almost full";
                level = 1;
                break;
            case 31:
                err = "Jam";
                level = 2;
                break;
            default:
                // Any other status is sent as status 0, OK, level 0. For example, status 99
                // reaches the client exactly like a normal state, and so does a power report.
                stat = 0;
                err = "OK";
                level = 0;
                break;
        }
        JhimRunner client = Lock.getActiveClient();
        if (client != null) {
            String jsonString = client.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "statusEvent", 1,
                    client.jsonFactory.BuildParms(
                    new ParmVal("status", stat),
                    new ParmVal("level", level),
                    new ParmVal("error", err)));
            client.sendData(jsonString);
        }
        Jhim.logger.info("CC>Status update occurred, status=" + err);
    }

    public void close() {
         try {
             // Closes the static device shared with all the handlers.
             cc.close();
         }
         catch (JposException e) {
             Jhim.logger.logException(e);
         }
    }
}
