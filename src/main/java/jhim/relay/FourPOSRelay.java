/*
 * Sets two RGB lamps over a serial port: setState picks one color for both lamps, sendCommand
 * frames it, and the synchronized writeBytes sends it only when configuration reports a relay;
 * init must open the shared port first.
 */
package jhim.relay;

import zenvifen.BaseElvis;

import jhim.Jhim;

import jssc.SerialPort;
import jssc.SerialPortException;

public class FourPOSRelay {
  private static SerialPort serialPort = null;

  private static void sendCommand(int r1, int g1, int b1, int r2, int g2, int b2){
    // Any exception, including a write to a port that never opened, is dropped, so setState never
    // throws.
    try{
    // Frame is 'S', red, green and blue for the first lamp, the same for the second, then CR LF;
    // these states use 1 for off and 255 for full.
    byte[] command = {(byte) 0x53, (byte) r1, (byte) g1, (byte) b1, (byte) r2, (byte) g2, (byte) b2, (byte) 0x0D, (byte) 0x0A};
    writeBytes(command);
    }catch(Exception e){}
  }

  public static void setState(String state) {
    switch (state) {
      case "DANGER":
        sendCommand(255, 1, 1, 255, 1, 1);
        break;
      case "WARNING":
        sendCommand(255, 255, 1, 255, 255, 1);
        break;
      case "BUSY":
        sendCommand(1, 1, 255, 1, 1, 255);
        break;
      case "SUCCESS":
        sendCommand(1, 255, 1, 1, 255, 1);
        break;
      case "OFF":
      // Unknown names fall through to the same all-off frame as OFF.
      default:
        sendCommand(1, 1, 1, 1, 1, 1);
        break;
    }
  }

  public static void init() {

    if(serialPort!= null)
      return;
    try {
      serialPort = new SerialPort("/dev/serial/by-vid-pid/V0403-P6001");
      serialPort.openPort();
      // 9600 baud, 8 data bits, 1 stop bit, no parity.
      serialPort.setParams(9600, 8, 1, 0);
      BaseElvis.logger.info("[Relay] 4POS Relay opened!");
    } catch (SerialPortException e){
      BaseElvis.logger.logException(e);
      try {
        if (serialPort.isOpened()) serialPort.closePort();
      } catch (SerialPortException ignored) {}
      // Resetting to null lets a later init try again.
      serialPort = null;
    }
  }

  public static void terminate() {
    if(serialPort == null) return;

    try {
      serialPort.closePort();
      serialPort = null;
    } catch (SerialPortException e) {
      BaseElvis.logger.logException(e);
    }
    BaseElvis.logger.info("[Relay] 4POS Relay closed!");
  }

  private static synchronized void writeBytes(byte[] data) throws SerialPortException {
    if (Jhim.jhimCfg.isRelayConfigured()) {
      serialPort.writeBytes(data);
    }
  }
}
