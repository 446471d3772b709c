/*
 * Runs a background thread that keeps a non-blocking TCP connection to a monitor endpoint. Over
 * that connection it periodically sends a JSON beacon describing every session in
 * WsServer.MainElvisTable, and it runs the JSON commands it reads back from the same socket. The
 * constructor starts the thread, and run hands control to startClient, which loops until _stop
 * sets the flag and reopens the channel whenever it is closed or a pass fails. buildBeaconPacket
 * gathers per-session state through getSAMState, and handleIncomingMessage applies each command
 * line to the matching sessions. isServer is read on every pass; it picks the ping interval and
 * decides whether cart, supervisor and scale data go into the beacon.
 */
package monitor;

import Sam.DailyFiscalClosure;
import Sam.Parms;
import Sam.Plu;
import Sam.Sam_2;
import Sam.Scale;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.models.POSNotificationCommand;
import zenvifen.models.POSRemoteCommand;
import zenvifen.network.Localhost;
import zenvifen.states.POSState;
import zenvifen.states.SAMState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;
import jwebsocket.WsServer;

public class NIOMonitorClient extends Thread {

    /**
     * Checked at the top of every loop pass in startClient and set only by _stop.
     */
    private boolean stopped = false;
    private InetSocketAddress hostAddress;
    private SocketChannel client;
    public boolean isServer = false;
    /**
     * Millisecond timestamps of the last beacon sent and the last read attempt. Both start at 0,
     * so the first connected pass sends a beacon and reads at once.
     */
    public Long lastPing = 0L;
    public Long lastRead = 0L;

    /**
     * Queued ahead of logoffCmd when a forced logoff is handled, so the open transaction is voided
     * before the operator is logged off.
     */
    private String voidAllCmd =
            "{ \"Source\": \"GUI\", \"Destination\": \"SAM\", \"Command\": \"VOID_ALL\", \"Object\": \"\", \"Method\": \"\", \"Sync\": 0, \"parms\": { \"Confirm\": true, \"force\": true } }";

    private String logoffCmd =
            "{ \"Source\": \"GUI\", \"Destination\": \"SAM\", \"Command\": \"LOGOFF\", \"Object\": \"\", \"Method\": \"\", \"Sync\": 0, \"parms\": { \"force\": true } }";

    /**
     * Built once per instance from Parms.monitorSupervisorCode as it is at construction time. It
     * is queued as a LOOKUP when an unlock arrives for a session that is waiting for age
     * verification.
     */
    private String loginSupervisorCmd =
            "{ \"Source\": \"GUI\", \"Destination\": \"SAM\", \"Command\": \"LOOKUP\", \"Object\": \"\", \"Method\": \"\", \"Sync\": 0, \"parms\": {  }, \"Val\": \"" + Parms.monitorSupervisorCode + "\" }";

    /**
     * The thread is started inside the constructor as soon as the address is built. If anything
     * throws, the exception is only logged.
     */
    public NIOMonitorClient(String address, int port) {
        try {
            hostAddress = new InetSocketAddress(address, port);
            start();
        } catch (Exception ex) {
            BaseElvis.logger.logException(ex);
        }
    }

    /**
     * Only sets the flag; the loop notices it after its current sleep (50 ms or 5000 ms) and then
     * closes the channel.
     */
    public void _stop() {
        this.stopped = true;
    }

    public void run() {
        try {
            startClient();
        } catch (Exception e) {
            BaseElvis.logger.logException(e);
        }
    }

    /**
     * If the first open fails, client stays null, and the loop's else branch retries every 5
     * seconds.
     */
    public void startClient() {
        try {
            client = SocketChannel.open(hostAddress);
            client.configureBlocking(false);
            BaseElvis.logger.info("MonitorClient (" + (this.isServer ? "SERVER" : "INSTORE") + ") started!");
        } catch (Exception e) {
            BaseElvis.logger.info("MonitorClient (" + (this.isServer ? "SERVER" : "INSTORE") + ") offline!");
        }

        while (!this.stopped) {
            try {
                if (client != null && client.isOpen() && client.isConnected()) {

                    // send a ping message if it's time
                    Long now = System.currentTimeMillis();
                    int pingTimeout = this.isServer ? Parms.serverMonitorInterval : Parms.monitorInterval;
                    // Handles a clock that moved backwards by setting both stamps to now minus the
                    // interval. With an interval of 10000 and now 5000, lastPing becomes -5000;
                    // 5000 > 5000 is false, so the beacon goes out on the next pass about 50 ms
                    // later.
                    if (now < lastPing || now < lastRead) {
                        lastPing = now - pingTimeout;
                        lastRead = now - pingTimeout;
                    }
                    if (now > (lastPing + pingTimeout)) {
                        ByteBuffer buffer;
                        // buildBeaconPacket returns null on failure or when the device id is
                        // negative, and wrapping null throws here. The pass is then skipped after
                        // a 5 second sleep, with no beacon and no read.
                        try {
                            buffer = ByteBuffer.wrap(buildBeaconPacket());
                        } catch (Exception e) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                        }
                        try {
                            // A write failure closes the channel without updating lastPing. The
                            // next pass finds it closed, takes the else branch to reconnect, and
                            // resends the beacon right away.
                            client.write(buffer);
                            buffer.clear();
                        } catch (Exception e) {
                            buffer.clear();
                            try {
                                client.close();
                            } catch (Exception _e) {
                            }
                            continue;
                        }
                        lastPing = now;
                        BaseElvis.logger.finest("MonitorClient (" + (this.isServer ? "SERVER" : "INSTORE") + ") ping sent!");
                    }

                    // check incoming commands
                    if (now > (lastRead + 1 * 1000)) {
                        try {
                            // A fresh buffer of about 1 MB is allocated for each attempt. In
                            // non-blocking mode read returns 0 when nothing has arrived, so the
                            // parsing below is skipped.
                            ByteBuffer buffer = ByteBuffer.allocate(1024000);
                            if (client.read(buffer) > 0) {
                                // The whole array is decoded and trimmed, which strips the unused
                                // zero bytes at the end. The text is then split on the platform
                                // line separator, with one JSON command expected per line.
                                String resp = new String(buffer.array()).trim();
                                String[] cmds = resp.split(System.getProperty("line.separator"));
                                for (String json : cmds) {
                                    BaseElvis.logger.info("###" + json + "@@@");
                                    handleIncomingMessage(json);
                                }
                            }
                            buffer.clear();
                        } catch (Exception e) {
                            try {
                                client.close();
                            } catch (Exception _e) {
                            }
                            BaseElvis.logger.logException(e);
                        }
                        // Updated even when the read failed, so the next attempt waits another
                        // second.
                        lastRead = now;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }

                } else {
                    // Reached when client is null, closed or not connected. A successful reopen
                    // resumes normal passes, and a failed one waits 5 seconds.
                    BaseElvis.logger.finer("MonitorClient (" + (this.isServer ? "SERVER" : "INSTORE") + ") offline!");
                    try {
                        client = SocketChannel.open(hostAddress);
                        client.configureBlocking(false);
                        BaseElvis.logger.info("MonitorClient (" + (this.isServer ? "SERVER" : "INSTORE") + ") re-started!");
                    } catch (Exception e) {
                        try { Thread.sleep(5000); } catch (Exception _e) {}
                    }
                }
            } catch (Exception ex) {
                // Any exception not caught inside the pass lands here. The thread waits 5 seconds
                // and opens a new channel, without closing the previous one.
                BaseElvis.logger.logException(ex);
                BaseElvis.logger.severe("MONITOR PROBLEM try to RECONNECT!!!!");
                try {
                    try { Thread.sleep(5000); } catch (Exception _e) {}
                    client = SocketChannel.open(hostAddress);
                    client.configureBlocking(false);
                    BaseElvis.logger.info("MonitorClient (" + (this.isServer ? "SERVER" : "INSTORE") + ") started!");
                } catch (IOException e) {
                    BaseElvis.logger.info("MonitorClient (" + (this.isServer ? "SERVER" : "INSTORE") + ") offline!");
                }
            }
        }

        try {
            client.close();
        } catch (IOException e) {
            BaseElvis.logger.logException(e);
        }
    }

    /**
     * Parses one line into a POSRemoteCommand. POS.zRead runs once for the whole device. Every
     * other action is tried against each session, where a null operatorId targets all sessions and
     * otherwise only the session whose userId matches.
     */
    private void handleIncomingMessage(String message) {
        POSRemoteCommand cmd = BaseElvis.gson.fromJson(message, POSRemoteCommand.class);

        BaseElvis.logger.info("#############################");
        BaseElvis.logger.info("# MONITOR COMMAND: " + cmd.action);
        BaseElvis.logger.info("# FOR OPERATOR: " + cmd.operatorId);
        BaseElvis.logger.info("#############################");

        // unique operations that are not operator dependent
        if (cmd.action.equals("POS.zRead")) {
            DailyFiscalClosure.execute(null);
            return;
        }

        // these operations may need to be handled by an operator
        for (Map.Entry<JettyWebSocket, MainElvis> baseEntry : WsServer.MainElvisTable.entrySet()) {
            Sam_2 sam = (Sam_2) baseEntry.getValue();

            // For the matching operator, a session awaiting age verification gets the supervisor
            // lookup queued. The return then ends handling for the remaining sessions; otherwise
            // the supervisor is prompted and the loop continues.
            if (cmd.action.equals("POS.unlock") && cmd.operatorId != null && cmd.operatorId.equals(sam.userId)) {
                if (sam.isAwaitingAgeVerify()) {
                    sam.myQ.offer(loginSupervisorCmd);
                    return;
                } else
                    sam.supervisor.promptForControl(true);
            }

            // Forwards the raw remoteCommand string into the session's queue unchanged.
            if (cmd.action.equals("POS.remoteCommand"))
                try {
                    // send command to all pending operators
                    if (cmd.operatorId == null)
                        sam.myQ.offer(cmd.remoteCommand);
                    // send command to specific operator
                    else if (sam.userId.equals(cmd.operatorId))
                        sam.myQ.offer(cmd.remoteCommand);
                } catch (Exception e) {
                }

            if (cmd.action.equals("POS.forceLogoff"))
                try {
                    // force logoff all pending operators
                    if (cmd.operatorId == null) {
                        // The one second pause separates the void from the logoff. It blocks this
                        // thread, so with three targeted sessions beacons and reads stall for
                        // about three seconds.
                        sam.myQ.offer(voidAllCmd);
                        try { Thread.sleep(1000); } catch (Exception e) {}
                        sam.myQ.offer(logoffCmd);

                    // force logoff specific operator
                    } else if (sam.userId.equals(cmd.operatorId)) {
                        sam.myQ.offer(voidAllCmd);
                        try { Thread.sleep(1000); } catch (Exception e) {}
                        sam.myQ.offer(logoffCmd);
                    }
                } catch (Exception e) {
                }

            if (cmd.action.equals("POS.displayNotification")) {
                try {
                    // params is parsed again as notification options. A failure is logged and
                    // affects only this session's iteration.
                    POSNotificationCommand _options = BaseElvis.gson.fromJson(cmd.params, POSNotificationCommand.class);

                    JsonObjectNodeBuilder parms = sam.jsonFactory.BuildParms(
                        new ParmVal("message", _options.message),
                        new ParmVal("duration", _options.duration),
                        new ParmVal("color", _options.color),
                        new ParmVal("position", _options.position)
                    );

                    // show msg to all pending operators
                    if (cmd.operatorId == null)
                        sam.jsonFactory.sendJson("GUI", "DISPLAY_NOTIFICATION", parms, null, null, 0, sam);
                    // show notification msg for specific operator
                    else if (sam.userId.equals(cmd.operatorId)) {
                        sam.jsonFactory.sendJson("GUI", "DISPLAY_NOTIFICATION", parms, null, null, 0, sam);
                    }
                } catch (Exception e) {
                    BaseElvis.logger.logException(e);
                }
            }

            if (cmd.action.equals("POS.clearNotifications"))
                try {
                    // Sends CLEAR_NOTIFICATIONS with an empty parameter object.
                    JsonObjectNodeBuilder parms = sam.jsonFactory.BuildParms();
                    // clear all operators notifications
                    if (cmd.operatorId == null)
                        sam.jsonFactory.sendJson("GUI", "CLEAR_NOTIFICATIONS", parms, null, null, 0, sam);
                    // clear specific operator notifications
                    else if (sam.userId.equals(cmd.operatorId))
                        sam.jsonFactory.sendJson("GUI", "CLEAR_NOTIFICATIONS", parms, null, null, 0, sam);
                } catch (Exception e) {
                }
        }
    }

    /**
     * Builds the beacon as a POSState keyed by operatorId. Sessions with a null operator are left
     * out, and when two sessions share an operator id the later one in map iteration order wins.
     */
    private byte[] buildBeaconPacket() {
        try {
            HashMap<String, SAMState> sessions = new HashMap<>();
            for (Map.Entry<JettyWebSocket, MainElvis> baseEntry : WsServer.MainElvisTable.entrySet()) {
                Sam_2 sam = (Sam_2) baseEntry.getValue();
                SAMState session = getSAMState(sam);
                if (session.operatorId != null)
                    sessions.put(session.operatorId, session);
            }

            POSState posState = new POSState();
            InetAddress address = Localhost.getLocalIp();
            posState.deviceId = Parms.deviceId;
            posState.ipAddress = address.getHostAddress();
            posState.sessions = sessions;

            // A negative configured device id yields null, which startClient treats as a failed
            // build and backs off for 5 seconds.
            if (posState.deviceId < 0)
                return null;

            // The bytes use the platform default charset, and no line terminator is appended.
            return BaseElvis.gson.toJson(posState).getBytes();
        } catch (Exception e) {
            BaseElvis.logger.logException(e);
            return null;
        }
    }

    /**
     * Copies one session's identity, transaction figures and status into a SAMState. device_id may
     * be null, in which case the device fields keep their defaults.
     */
    private SAMState getSAMState(Sam_2 sam) {
        SAMState state = new SAMState();
        state.operatorId = sam.userId;

        if (sam.device_id != null) {
            state.deviceId = sam.device_id.deviceid;
            state.deviceNumber = sam.device_id.devicenumber;
            state.deviceType = sam.device_id.devicetype;
            state.serialNumber = sam.device_id.szserialnumber;
        }

        if (!this.isServer) {
            // Only non-null, non-voided PLUs go into the cart, in array order. The cart is omitted
            // entirely when isServer is true.
            for (Plu p : sam.T_Manager.pluArray) {
                if (p != null) {
                    if (!p.voided)
                        state.cart.add(p.asSlimPlu());
                }
            }
        }

        state.logs = sam.sessionLogManager.getAll();
        state.transactionNumber = sam.T_Manager.getTransactionNumber();
        state.transactionTotal = sam.T_Manager.getRunningTotal();
        // The reported discount is the transaction discount plus the refund-item discount, so 2.00
        // and 0.50 report 2.50.
        state.transactionTotalDiscount = sam.T_Manager.getTotalDiscount() + sam.T_Manager.getDiscRefundItem();
        state.status = sam.T_Manager.getSamStatus();
        state.error = sam.T_Manager.getSamError();
        state.errorLevel = sam.T_Manager.getSamErrorLevel();
        state.numberOfItems = sam.T_Manager.getItemCount();

        // Supervisor flags and the scale state are only reported for in-store clients, matching
        // the cart rule above.
        if (!this.isServer) {
            state.waitingForSupervisor = sam.supervisor.waitingForSupervisor;
            state.supervisorMode = sam.supervisor.supervisorMode;
            state.requireSupervisorForPayment = sam.supervisor.requireSupervisorForPayment;
            state.scaleState = Scale.getCurrentState();
        }

        return state;
    }
}
