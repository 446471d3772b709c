/*
 * Drives a serial-port scale over a simple text protocol: it opens the port and sends "Z" until
 * the scale answers with a zero-acknowledge frame, then polls with "W" requests and turns the
 * replies into weights. Three threads share the instance's fields. A listener collects bytes into
 * CR-terminated frames and parses them. An asker sends a weight request every 100 ms while no
 * reply is pending. A connection watcher re-runs init on request and reports the scale offline
 * after 3 s without a frame. The waitingForResponse flag is set after each write and cleared when
 * a CR arrives or a read fails.
 */
package jhim.scale.models;

import zenvifen.BaseElvis;
import zenvifen.HexDump;

import java.util.Arrays;
import java.util.Properties;

import jhim.Scale;
import jhim.scale.ScaleModel;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * This scale HAS A ZERO, Implementation ASKS only for Weight
 *
 */
public class SHEKELSC500 extends ScaleModel {
    /**
     * States the connection can be in; init sets currentState to OPEN after the port setup has
     * been attempted, whether or not opening succeeded.
     */
    enum SHEKELSC500State {
        CLOSED,
        OPEN,
        CHECKSUM_VALIDATION,
        CHECKSUM_ERROR,
        READY
    }
    private int BAUDRATE=9600;
    private int DATABITS=8;
    private int STOPBITS=1;
    private int PARITY=0; //Parity None
    Scale scale;
    SerialPort serial;
    String path="/dev/ttyS3";
    /**
     * Minimum change in weight units, exclusive, before a new reading is reported; a move from
     * 1250 to 1260 is dropped while 1250 to 1261 is sent.
     */
    int sensibility = 10;
    //Byte Commands Protocol
    private byte STX = (byte) 0x02;
    private byte ETX = (byte) 0x03;
    private byte CR = (byte) 0x0D;
    private byte EOT = (byte) 0x04;
    private byte ENQ = (byte) 0x05;
    private byte ACK = (byte) 0x06;
    private byte NAK = (byte) 0x15;
    private byte ESC = (byte) 0x1B;

    //Controls Attributes
    Long lastEvent = System.currentTimeMillis();
    boolean waitingForResponse = false;
    /**
     * Set only by a zero-acknowledge frame; until then handleMessage drops every other frame and
     * sendAskWeightCommand writes nothing.
     */
    boolean isZeroAligned = false;
    SHEKELSC500State currentState = SHEKELSC500State.CLOSED;
    int bufferIndex= 0;
    /**
     * Collects the bytes of the frame being received, CR included, up to 100 bytes.
     */
    byte[] parsedBuffer = new byte[100];
    /**
     * Receives each single-byte read from the port before it is copied into parsedBuffer.
     */
    byte[] buffer = new byte[100];
    String lastFrame;

    /**
     * The optional "path" property overrides the default device, and init runs before the
     * constructor returns, so the port is opened and any worker threads the Scale does not yet
     * have are started here.
     */
    public SHEKELSC500(Properties props, Scale scale) {
        setProperties(props);
        this.scale = scale;
        String serialPath=getProperty("path");
        if (serialPath != null) {
            path = serialPath;
        }
        init();
    }

    /**
     * Shared setup used by the constructor, by the listener when it finds the port closed, and by
     * the connection watcher. It closes any previous port, opens a fresh one with the current
     * serial parameters and resets the timing and request flags. Threads are only created when the
     * Scale has none, so a re-init keeps the running ones.
     */
    private void init() {
        scale.stop();
        if (serial != null) {
            try {
                // Close errors are ignored because the port object is replaced right after.
                serial.closePort();
            } catch (SerialPortException e) {                
            }
        }
        serial = new SerialPort(path);

        lastEvent = System.currentTimeMillis();
        // Clearing the notice flag lets checkOffline report offline again after this re-init.
        offlineNoticeSent = false;
        waitingForResponse= false;
        try {
            serial.openPort();
            serial.setParams(BAUDRATE, DATABITS, STOPBITS, PARITY);
            serial.setFlowControlMode(0);
            BaseElvis.logger.info("[Scale] Initializing SHEKELSC500...");
            // Online is set only after the port opens and is configured, and every thread loop
            // runs only while the scale is online.
            scale.setOnlineState(true);            
        } catch (SerialPortException e) {
            BaseElvis.logger.logException(e);
        }

        //make Mesage Listener Thread
        if (scale.listenThread == null) {
            makeListenThread();
        }

        //make Ask Thread
        if (scale.askThread == null) {
            makeAskThread();
        }

        //make Connection Thread
        if (scale.connectionThread == null) {
            makeConnectionThread();
        }

        BaseElvis.logger.info("SCALE [" + path + "] >> SET MODEL >> "
                + getProperty("model"));
        currentState = SHEKELSC500State.OPEN;
        // If the scale is already zero aligned, this sends a weight request instead of a zero
        // request.
        sendZeroCommand();

    }

    private void makeListenThread() {
        scale.listenThread = new Thread() {
            @Override
            public void run() {
                while (scale.isOnline()) {
                    try {
                        if (!serial.isOpened()) {
                            init();
                        }
                        // jssc throws when no byte arrives within 1000 ms, so a silent scale ends
                        // up in the catch below.
                        buffer = serial.readBytes(1, 1000);
                        // Zero bytes are skipped and never stored in the frame.
                        if (buffer[0] != 0) {
                            parsedBuffer[bufferIndex] = buffer[0];
                            if(parsedBuffer[bufferIndex] == CR){
                                BaseElvis.logger.finest("[Scale] GOT CR, waitingForResp = false");
                                waitingForResponse = false;
                                handleMessage();
                                bufferIndex = 0;
                                // A fresh zero-filled array keeps bytes of the previous frame out
                                // of the next one, which matters because handleMessage scans the
                                // whole array.
                                parsedBuffer = new byte[100];
                            } else {                              
                                bufferIndex++;
                                // A frame longer than 100 bytes without a CR is dropped, and
                                // collection starts again at index 0.
                                if (bufferIndex >= parsedBuffer.length) {
                                    bufferIndex = 0;
                                    parsedBuffer = new byte[100];
                                }
                            }                            

                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ed) {
                        }
                        // Any read failure, including a timeout, clears the pending flag and sends
                        // again, so a lost reply is retried after about 1.5 s.
                        waitingForResponse = false;
                        sendZeroCommand();
                    }

                }
               
            }
        };
        scale.listenThread.start();
    }

    private void makeAskThread() {
        scale.askThread = new Thread() {
            @Override
            public void run() {
                // sendAskWeightCommand skips the write while the scale is unaligned or a reply is
                // pending, so an iteration may send nothing.
                while (scale.isOnline()) {
                    try {
                        sendAskWeightCommand();
                        Thread.sleep(100);
                    } catch (Exception e) {                        
                    }
                }                
            }
        };
        scale.askThread.start();
    }
    
    private void makeConnectionThread() {
        scale.connectionThread = new Thread() {
            @Override
            public void run() {
                while (scale.isOnline()) {
                    // A re-init requested through the perform-init flag runs here, followed by a
                    // 500 ms pause before the offline check.
                    if (isPerformInitScale()) {
                        init();
                        setPerformInitScale(false);
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {                            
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

    /**
     * These values take effect only when init next opens the port.
     */
    public void setSerialPort(int baudRate, int dataBits, int stopBit,
            int parity) {
        BAUDRATE = baudRate;
        DATABITS = dataBits;
        STOPBITS = stopBit;
        PARITY = parity;
    }

    private void checkOffline() {
        Long lastEventDelta = System.currentTimeMillis() - lastEvent;
        // More than 3000 ms without a complete frame counts as offline. The notice is sent once
        // per init, or every second while sendWeightToSam is set, and only when a PLU price and
        // description are both present. It sets the scale weight to -1 and sends -1000.
        if (lastEventDelta > 3000) {
            if (!offlineNoticeSent || Scale.sendWeightToSam) {
                if ((currentPLUUnitPrice != null) &&
                    (currentPLUDescription != null)) {
                    BaseElvis.logger.info("[Scale] Not sending ENQ because offline...");
                    scale.setCurrentWeight(-1);
                    sendWeight(-1000, "Scale", callbackMethod);
                    offlineNoticeSent = true;
                }
            }
        }    
    }

    private void setState(SHEKELSC500State _state) {
        currentState = _state;
    }

    /**
     * lastEvent is refreshed for every complete frame, even frames that are ignored before zero
     * alignment. Frames are matched on bytes 0 and 2, for example 'Z' and 'A' for zero alignment.
     */
    private void handleMessage() {
        lastEvent = System.currentTimeMillis();
        int currentWeight;        
        BaseElvis.logger.finest("[Scale] Handle Message:");
        BaseElvis.logger.finest(HexDump.toString(parsedBuffer, parsedBuffer.length));
        // Starting from the last weight means an unrecognised frame gives a change of 0, so it is
        // forwarded only when sendWeightToSam is set.
        currentWeight = Scale.lastWeight;
        
        // Zero Commands 
        if (parsedBuffer[0] == (byte)'Z' && parsedBuffer[2] == (byte)'A') {
            isZeroAligned = true;
            return;
        } else if (isZeroAligned != true) {
            return;
        }
        
        // Weight Commands 
        if (parsedBuffer[0] == (byte)'W' && parsedBuffer[2] == (byte)'Z') {
            // Zero frames and under-weight frames both report 0.
            currentWeight = 0;            
        }
        
        if (parsedBuffer[0] == (byte)'W' && parsedBuffer[2] == (byte)'-') {
            BaseElvis.logger.warning("[Scale] Scale is Under Weight!");
            currentWeight = 0;
        }
        
        if (parsedBuffer[0] == (byte)'W' && parsedBuffer[2] == (byte)'S') {
            BaseElvis.logger.finest("[Scale] Parsed Buffer:");
            BaseElvis.logger.finest(new String(parsedBuffer));
            BaseElvis.logger.finest(new String(Arrays.copyOfRange(parsedBuffer, 4, 11)));
            BaseElvis.logger.finest("\n");
            try {
                String rawValue = new String(parsedBuffer);
                // Every digit in the 100-byte array joins the number, wherever it sits, so a frame
                // whose digits are 0,1,2,5,0 yields 1250 and any decimal point is lost. With no
                // digits, or too many digits for an int, parseInt throws, the error is logged and
                // the last weight stays.
                rawValue = rawValue.replaceAll("[^\\d]", "");
                currentWeight = Integer.parseInt(rawValue.trim());
            } catch (Exception e) {
                BaseElvis.logger.info("[Scale] Message parsing error:");
                BaseElvis.logger.logException(e);
            }
        }        
        
        // sendWeightToSam forces every frame handled after alignment to be forwarded, whatever the
        // change in weight.
        if (Scale.sendWeightToSam ||
                (Math.abs(currentWeight - Scale.lastWeight) > sensibility)) {

            BaseElvis.logger.finest("[Scale] Scale is Stable!");
            BaseElvis.logger.finest("[Scale] currentWeight: " + currentWeight);
            BaseElvis.logger.finest("[Scale] currentPLUDescription: " + currentPLUDescription);
            BaseElvis.logger.finest("[Scale] currentPLUUnitPrice: " + currentPLUUnitPrice);
            Scale.lastWeight = currentWeight;
            scale.setCurrentWeight(Scale.lastWeight);
            sendWeight(currentWeight);
        }
    }

    private void sendZeroCommand() {
        try {
            if (!serial.isOpened()) {
                return;
            }
            // Once aligned, a zero request becomes a weight request, so the listener's recovery
            // path polls the scale instead of zeroing it again.
            if (isZeroAligned) {
                sendAskWeightCommand();
                return;
            }
            BaseElvis.logger.info("[Scale] Sending ZERO command...");
            byte[] cmd = {(byte)'Z', CR};
            serial.writeBytes(cmd);
            waitingForResponse = true;
        } catch (Exception e) {
            BaseElvis.logger.severe("Exception occurred: " + e.getMessage());
        }
    }

    private void sendAskWeightCommand() {
        try {
            if (!serial.isOpened()) {
                return;
            }
            if (!isZeroAligned) {
                return;
            }
            // Only one weight request is sent until the reply's CR or a read failure clears the
            // flag.
            if (waitingForResponse) {
                return;
            }
            BaseElvis.logger.finest("[Scale] Sending ASK Weight command...");
            byte[] cmd = {(byte)'W', CR};
            serial.writeBytes(cmd);
            waitingForResponse = true;
        } catch (Exception e) {
            BaseElvis.logger.severe("Exception occurred: " + e.getMessage());
        }
    }    
}
