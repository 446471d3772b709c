/*
 * Runs a serial request-reply exchange with a scale. init opens the port with the stored line
 * settings, starts the listen and connection threads on the shared scale object if absent, and
 * sends EOT ENQ. The listen thread collects bytes until ETX, ACK or NAK and calls handleMessage.
 * handleMessage answers a NAK with a short fixed frame, parses weight, status and checksum
 * records, and forwards changed weights. It then writes the pending price frame, with or without
 * tare, or another status request. The connection thread re-runs init on request and checks for
 * silence each second, and the last price frame is kept for resending after an accepted checksum.
 */
package jhim.scale.models;

import zenvifen.BaseElvis;
import zenvifen.HexDump;

import java.util.Arrays;
import java.util.Properties;

import jhim.Scale;
import jhim.helpers.DialogSixChecksum;
import jhim.scale.ScaleModel;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.lang3.StringUtils;

public class METTLERD06 extends ScaleModel {
    /**
     * init sets OPEN, and an ACK or NAK sets READY unless checksum validation is running. Record
     * 11 replies move the state between CHECKSUM_VALIDATION, READY and CHECKSUM_ERROR.
     */
    enum MAGELLAN9400State {
        CLOSED, OPEN, CHECKSUM_VALIDATION, CHECKSUM_ERROR, READY
    }

    /**
     * setParams in init applies these settings. The connection thread re-runs init when
     * isPerformInitScale is true, which lets values stored by setSerialPort take effect.
     */
    private int baudRate = 9600;
    private int dataBits = 7;
    private int stopBits = SerialPort.STOPBITS_1;
    private int parity = SerialPort.PARITY_ODD;

    Scale scale;
    SerialPort serial;
    String path;

    /**
     * Outgoing frames start with EOT STX and end with ETX, and ESC opens and separates fields; an
     * incoming frame ends at ETX, ACK or NAK.
     */
    private byte STX = 0x02;
    private byte ETX = 0x03;
    private byte EOT = 0x04;
    private byte ENQ = 0x05;
    private byte ACK = 0x06;
    private byte NAK = 0x15;
    private byte ESC = 0x1B;

    /**
     * Set by init and by each terminated frame in handleMessage; checkOffline measures its age on
     * the connection thread.
     */
    Long lastEvent = System.currentTimeMillis();
    MAGELLAN9400State currentState = MAGELLAN9400State.CLOSED;
    /**
     * Next write position in parsedBuffer; during handleMessage it points at the terminator byte.
     */
    int bufferIndex = 0;
    byte[] parsedBuffer = new byte[100];
    byte[] buffer = new byte[100];

    /**
     * The last price frame as text, set after each send and written again when the scale accepts a
     * checksum; null until the first price frame.
     */
    String lastFrame;

    /**
     * Properties must be set before getProperty reads the path; init then opens the port at once.
     */
    public METTLERD06(Properties props, Scale scale) {
        setProperties(props);
        this.scale = scale;
        this.path = getProperty("path");
        init();
    }

    private void init() {
        // Runs on every init, including re-inits from the connection thread, before the port
        // object is replaced.
        scale.stop();

        if (serial != null) {
            try {
                serial.closePort();
            } catch (SerialPortException e) {
            }
        }
        serial = new SerialPort(this.path);
        lastEvent = System.currentTimeMillis();
        offlineNoticeSent = false;
        try {
            // If opening or configuring fails, the exception is only logged and
            // setOnlineState(true) is skipped, but the code below still runs.
            serial.openPort();
            serial.setParams(baudRate, dataBits, stopBits, parity);
            serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            BaseElvis.logger.info("Initializing METTLER Scale");
            scale.setOnlineState(true);
        } catch (SerialPortException e) {
            BaseElvis.logger.logException(e);
        }
        // If the thread fields are still set during a re-init, the running threads are kept and
        // use the new serial object.
        if (scale.connectionThread == null) {
            makeConnectionThread();
        }
        if (scale.listenThread == null) {
            makeListenThread();
        }

        BaseElvis.logger.info("SCALE [" + this.path + "] >> SET MODEL >> "
                + getProperty("model"));
        // The reply to this status request reaches handleMessage and starts the request-reply
        // cycle.
        currentState = MAGELLAN9400State.OPEN;
        // check status
        try {
            byte[] askStatus = new byte[2];
            askStatus[0] = EOT;
            askStatus[1] = ENQ;
            BaseElvis.logger.info("Invio status");
            serial.writeBytes(askStatus);
            BaseElvis.logger.info("Sono tornato!");
        } catch (SerialPortException e) {
            BaseElvis.logger.logException(e);
        }
    }

    private void makeListenThread() {
        scale.listenThread = new Thread() {
            @Override
            public void run() {
                while (scale.isOnline()) {
                    try {
                        // Waits up to 1000 ms for one byte; a timeout throws and is logged, and
                        // the loop reads again while the scale is online.
                        buffer = serial.readBytes(1, 1000);
                        // Zero bytes are dropped and never stored in the frame.
                        if (buffer[0] != 0) {
                            parsedBuffer[bufferIndex] = buffer[0];

                            if (parsedBuffer[bufferIndex] == ETX
                                    || parsedBuffer[bufferIndex] == ACK
                                    || parsedBuffer[bufferIndex] == NAK) {
                                // END of BUFFER!!
                                handleMessage();
                                // The reset has to come after handleMessage, which reads the
                                // terminator at parsedBuffer[bufferIndex].
                                bufferIndex = 0;
                                parsedBuffer = new byte[100];

                            } else {
                                bufferIndex++;
                                if (bufferIndex >= parsedBuffer.length) {
                                    // frame too long without an end byte: discard and start over
                                    bufferIndex = 0;
                                    parsedBuffer = new byte[100];
                                }
                            }
                        }
                    } catch (Exception e) {
                        BaseElvis.logger.info(String.format("Exception: %s", e.getMessage()));
                    }
                }
            }
        };
        scale.listenThread.start();
    }

    private void makeConnectionThread() {
        scale.connectionThread = new Thread() {
            @Override
            public void run() {
                while (scale.isOnline()) {
                    // A requested re-init reopens the port from this thread and clears the flag.
                    // It then waits 500 ms before the offline check.
                    if (isPerformInitScale()) {
                        init();
                        setPerformInitScale(false);
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }

                    try {
                        checkOffline();
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
        };
        scale.connectionThread.start();
    }

    public void setSerialPort(int baudRate, int dataBits, int stopBits,
                              int parity) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    /**
     * Left-pads to five characters with spaces, e.g. "199" becomes "  199"; a longer price is not
     * cut, and a null price returns null through the catch.
     */
    public byte[] getPriceBytes() {
        try {
            String paddedPrice = StringUtils.leftPad(currentPLUUnitPrice, 5, " ");
            BaseElvis.logger.info("PRICE STRING IS: $" + paddedPrice + "$");
            return paddedPrice.getBytes();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Left-pads the tare with zeros to four digits, e.g. "25" becomes "0025".
     */
    public byte[] getTareBytes() {
        try {
            String paddedTare = StringUtils.leftPad(currentPLUTare, 4, "0");
            BaseElvis.logger.info("TARE STRING IS: $" + paddedTare + "$");
            return paddedTare.getBytes();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cuts the description to 13 characters and right-pads it to 13, e.g. "APPLE" gains eight
     * spaces; a null description returns null.
     */
    public byte[] getDescriptionBytes() {
        try {
            String trimmedDescr = currentPLUDescription.substring(0, Math.min(13, currentPLUDescription.length()));
            String paddedDescr = StringUtils.rightPad(trimmedDescr, 13, " ");
            BaseElvis.logger.info("DESCRIPTION STRING IS: $" + paddedDescr + "$");
            return paddedDescr.getBytes();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Acts only while PLU data is pending and the last frame is over 3000 ms old. It sets the
     * scale weight to -1 and sends -1000. offlineNoticeSent stops repeats unless
     * Scale.sendWeightToSam is set.
     */
    private void checkOffline() {

        Long lastEventDelta = System.currentTimeMillis() - lastEvent;
        if (lastEventDelta > 3000 && (!offlineNoticeSent || Scale.sendWeightToSam)) {
            if (currentPLUUnitPrice != null && currentPLUDescription != null) {
                // probably offline
                BaseElvis.logger.info("Not sending ENQ to Scanner Scale because offline...");
                scale.setCurrentWeight(-1);
                sendWeight(-1000, "Scale", callbackMethod);
                offlineNoticeSent = true;
            }
        }
    }

    private void setState(MAGELLAN9400State _state) {
        currentState = _state;
    }

    private void handleMessage() {

        lastEvent = System.currentTimeMillis();
        int currentWeight = Scale.lastWeight;
        // A bare ACK or NAK cannot end checksum validation; only a record 11 reply does.
        if (parsedBuffer[bufferIndex] == NAK || parsedBuffer[bufferIndex] == ACK) {
            try {
                if (currentState != MAGELLAN9400State.CHECKSUM_VALIDATION) {
                    setState(MAGELLAN9400State.READY);
                }
            } catch (Exception e) {
                BaseElvis.logger.logException(e);
            }
        }
        // A NAK is answered with EOT STX '0' '8' ETX, and handling stops there. No weight, price
        // frame or status request follows.
        if (parsedBuffer[bufferIndex] == NAK) {
            try {
                byte[] start = new byte[4];
                start[0] = EOT;
                start[1] = STX;
                start[2] = 0x30;
                start[3] = 0x38;

                byte[] end = new byte[1];
                end[0] = ETX;

                serial.writeBytes(start);
                serial.writeBytes(end);
            } catch (Exception e) {
                BaseElvis.logger.severe("Exception occurred: " + e.getMessage());
            }
            return;
        }
        if (parsedBuffer[bufferIndex] == ETX) {
            try {
                // The two ASCII digits after the first byte give the record type, e.g. '1' '1'
                // gives 1*10 + 1 = 11. A malformed frame throws and is logged here.
                int recordType = ((parsedBuffer[1] - 0x30) * 10)
                        + (parsedBuffer[2] - 0x30);

                switch (recordType) {
                    case 2:
                        // Bytes 6 to 10 hold the weight, e.g. "00125" parses to 125.
                        byte[] weightBytes = Arrays.copyOfRange(parsedBuffer, 6,
                                11);
                        currentWeight = Integer.parseInt(new String(weightBytes));

                        break;
                    case 9:
                        // currentWeight keeps its start value Scale.lastWeight, so a status reply
                        // never triggers sendWeight.
                        BaseElvis.logger.finest("Status Request Response: " + parsedBuffer[4] + parsedBuffer[5]);
                        break;
                    case 11:
                        // Checksum request
                        handleChecksumRequest();
                        break;
                }

            } catch (Exception e) {
                BaseElvis.logger.warning("Failed to parse Scale Weight from MAGELLAN9400!");
                HexDump.toString(parsedBuffer, parsedBuffer.length);
            }
        }

        // If config is set to send weight to scanner scale
        // and we found a different weight (meaning a new stable weight)
        // send weight and reset
        if (Scale.sendWeightToSam && currentWeight != Scale.lastWeight) {
            // After sending, both weights are reset to 0, so any nonzero weight sends again. Two
            // record 2 frames carrying 125 both send 125, and a weight of 0 is never sent.
            BaseElvis.logger.info("<<<< ==== SCANNER SCALE STABLE");
            BaseElvis.logger.info("<<<< weight: " + currentWeight);
            BaseElvis.logger.info("<<<< descr: " + currentPLUDescription + " price: " + currentPLUUnitPrice);

            scale.setCurrentWeight(Scale.lastWeight);
            Scale.lastWeight = currentWeight;
            sendWeight(Scale.lastWeight, "Scale", callbackMethod);
            currentWeight = 0;
            Scale.lastWeight = 0;
            scale.setCurrentWeight(Scale.lastWeight);
        }

        try {
            if (currentState == MAGELLAN9400State.CHECKSUM_VALIDATION) {
                // do not send commands if in checksum validation phase
                BaseElvis.logger.info("waiting checksum validation do not process answer, return.");
                return;
            }
            // If we have a plu description and price to send
            if (currentPLUUnitPrice != null && currentPLUDescription != null && currentState == MAGELLAN9400State.READY) {
                // Each frame is written piece by piece, then rebuilt as one string for lastFrame
                // and the log.
                byte[] end = new byte[1];
                end[0] = ETX;
                byte[] sep = new byte[1];
                sep[0] = ESC;

                String tmp;

                if (currentPLUTare != null) { // we have a prefixed tara code

                    // With a tare the frame is EOT STX '0' '3' ESC price ESC tare ETX. For
                    // example, price "199" and tare "25" give the fields "  199" and "0025".
                    byte[] start = new byte[4];
                    start[0] = EOT;
                    start[1] = STX;
                    start[2] = 0x30;
                    start[3] = 0x33;

                    serial.writeBytes(start);
                    serial.writeBytes(sep);
                    serial.writeBytes(getPriceBytes());
                    serial.writeBytes(sep);
                    serial.writeBytes(getTareBytes());
                    serial.writeBytes(end);
                    tmp = new String(start) + new String(sep) + new String(getPriceBytes()) + new String(sep) + new String(getTareBytes()) + new String(end);
                } else {

                    // Without a tare the frame is EOT STX '0' '1' ESC price ESC ETX.
                    byte[] start = new byte[4];
                    start[0] = EOT;
                    start[1] = STX;
                    start[2] = 0x30;
                    start[3] = 0x31;

                    serial.writeBytes(start);
                    serial.writeBytes(sep);
                    serial.writeBytes(getPriceBytes());
                    serial.writeBytes(sep);
                    serial.writeBytes(end);
                    tmp = "" + new String(start) + new String(sep) + new String(getPriceBytes()) + new String(sep) + new String(end);
                }
                // Saved before cleanPLUData runs, so an accepted checksum can resend exactly this
                // frame.
                lastFrame = tmp;
                BaseElvis.logger.info("#### SENDING FRAME<" + HexDump.toString(tmp.getBytes(), tmp.length()) + ">");
                cleanPLUData();
            } else {
                // Check for connection
                byte[] askStatus = new byte[2];
                // Without pending data or outside READY, each frame gets another status request,
                // which keeps lastEvent fresh while the scale replies.
                askStatus[0] = EOT;
                askStatus[1] = ENQ;
                serial.writeBytes(askStatus);
            }
            // Pauses the listen thread 200 ms before it reads again.
            Thread.sleep(200);
        } catch (Exception e) {
            BaseElvis.logger.severe("Exception occurred: " + e.getMessage());
        }
    }

    /**
     * The ASCII digit at index 4 selects the case: '2' is a challenge, '1' accepted, '0' rejected;
     * any other value leaves the state as it is.
     */
    private void handleChecksumRequest() {
        try {
            if (parsedBuffer[4] == 0x32) {
                BaseElvis.logger.info("Scale Checksum Request...");
                setState(MAGELLAN9400State.CHECKSUM_VALIDATION);
                // reply to the scale with the calculated checksum
                String checksum = DialogSixChecksum.calculate(parsedBuffer[5],
                        parsedBuffer[6]);
                BaseElvis.logger.info("Calculated Checksum is: " + checksum);

                // Reply is EOT STX '1' '0' ESC, the checksum text computed from bytes 5 and 6,
                // ETX.
                byte[] start = new byte[5];
                start[0] = EOT;
                start[1] = STX;
                start[2] = 0x31;
                start[3] = 0x30;
                start[4] = 0x1B;

                byte[] end = new byte[1];
                end[0] = ETX;

                serial.writeBytes(start);

                serial.writeBytes(checksum.getBytes());

                serial.writeBytes(end);

                // Blocks reading for a second; the state stays CHECKSUM_VALIDATION until a '1' or
                // '0' reply arrives.
                Thread.sleep(1000);

                // Check for connection
                byte[] askStatus = new byte[2];
                askStatus[0] = EOT;
                askStatus[1] = ENQ;
                serial.writeBytes(askStatus);

            } else if (parsedBuffer[4] == 0x31) {
                BaseElvis.logger.info("Checksum Response: OK!");
                setState(MAGELLAN9400State.READY);
                // On acceptance the state returns to READY and the saved frame text is written
                // again as bytes.
                BaseElvis.logger.info("Resend last saved frame to scale [" + HexDump.toString(lastFrame.getBytes(), lastFrame.length()) + "]");
                serial.writeBytes(lastFrame.getBytes());
            } else if (parsedBuffer[4] == 0x30) {
                // A later ACK or NAK still moves the state from CHECKSUM_ERROR to READY.
                BaseElvis.logger.info("Checksum Response: KO!");
                setState(MAGELLAN9400State.CHECKSUM_ERROR);
            }
        } catch (Exception e) {
            BaseElvis.logger.info("Error while calculating Checksum!");
            BaseElvis.logger.logException(e);
        }
    }
}
