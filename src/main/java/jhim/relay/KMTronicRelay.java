/*
 * Drives four on/off relays over a serial port: setState picks a four-entry pattern and sends one
 * three-byte on or off command per relay in order, each through a synchronized writeBytes that
 * writes only when configuration reports a relay; init must open the port first.
 */
package jhim.relay;

import zenvifen.BaseElvis;

import jhim.Jhim;

import jssc.SerialPort;
import jssc.SerialPortException;

public class KMTronicRelay {
  /**
   * Index i controls relay i + 1; WARNING, for example, switches relays 1 and 3 on and relays 2
   * and 4 off.
   */
  public static class KMTronicRelayStates {
    public static boolean[] OFF     = new boolean[] {false, false, false, false};
    public static boolean[] BUSY    = new boolean[] {false, false, false,  true};
    public static boolean[] DANGER  = new boolean[] { true, false, false, false};
    public static boolean[] WARNING = new boolean[] { true, false,  true, false};
    public static boolean[] SUCCESS = new boolean[] {false, false,  true, false};
  }

  private static SerialPort serialPort = null;

  // Byte 1 holds the relay id and is set before each write
  private static byte[] commandON =
    new byte[] {(byte) 0xFF, (byte) 0x00, (byte) 0x01};
  /**
   * Like commandON, reused for every relay, so only byte 1 changes between writes.
   */
  private static byte[] commandOFF =
    new byte[] {(byte) 0xFF, (byte) 0x00, (byte) 0x00};

  public static void setState(String state) {
    boolean[] setStates = null;

    switch (state) {
      case "BUSY":
        setStates = KMTronicRelayStates.BUSY;
        break;
      case "WARNING":
        setStates = KMTronicRelayStates.WARNING;
        break;
      case "DANGER":
        setStates = KMTronicRelayStates.DANGER;
        break;
      case "SUCCESS":
        setStates = KMTronicRelayStates.SUCCESS;
        break;
      case "OFF":
      default:
        setStates = KMTronicRelayStates.OFF;
        break;
    }

    if(setStates == null) return;

    // A failing relay is logged and the loop moves on; for WARNING the bytes sent are FF 01 01, FF
    // 02 00, FF 03 01, FF 04 00.
    for (int i = 0; i < 4; ++i) {
      try {
        if (setStates[i])
          turnRelayOn(i + 1);
        else
          turnRelayOff(i + 1);
      } catch (SerialPortException e) {
        BaseElvis.logger.logException(e);
      }
    }
  }

  public static void init() {

    // A port object that exists but is closed is replaced by a new one.
    if(serialPort!= null && serialPort.isOpened())
      return;
    try {
      serialPort = new SerialPort("/dev/relay");
      serialPort.openPort();
      serialPort.setParams(9600, 8, 1, 0);
      BaseElvis.logger.info("[Relay] KMTronic Relay opened!");
    } catch (SerialPortException e){
      BaseElvis.logger.logException(e);
    }
  }

  public static void terminate() {
    if(serialPort == null) return;

    try {
      serialPort.closePort();
      // Cleared only when closing succeeds; otherwise the field keeps the old port.
      serialPort = null;
    } catch (SerialPortException e) {
      BaseElvis.logger.logException(e);
    }
    BaseElvis.logger.info("[Relay] KMTronic Relay closed!");
  }

  private static void turnRelayOn(int ralayId) throws SerialPortException {
    if (ralayId<1 || ralayId>4) {
      BaseElvis.logger.info("[Relay] Wrong KMTronic Relay Range. It should be 1 to 4");
      return;
    }
    commandON[1] = (byte) ralayId;
    writeBytes(commandON);
  }

  private static void turnRelayOff(int ralayId) throws SerialPortException {
    if (ralayId < 1 || ralayId > 4) {
      BaseElvis.logger.info("[Relay] Wrong KMTronic Relay Range. It should be 1 to 4");
      return;
    }
    commandOFF[1] = (byte) ralayId;
    writeBytes(commandOFF);
  }

  private static synchronized void writeBytes(byte[] data) throws SerialPortException {
    if (Jhim.jhimCfg.isRelayConfigured()) {
      serialPort.writeBytes(data);
    }
  }
}
