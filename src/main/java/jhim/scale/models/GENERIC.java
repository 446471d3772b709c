/*
 * Reads weight frames from a scale on a serial port opened at 115200 baud, 7 data bits, 1 stop bit
 * and odd parity, and forwards changed weights. The constructor opens the port and starts a listen
 * thread that syncs on LF, reads a 12-byte frame, parses six digits from it and passes the result
 * to the scale. Nothing is ever written to the device.
 */
package jhim.scale.models;

import zenvifen.BaseElvis;

import java.util.Properties;

import jhim.Scale;
import jhim.scale.ScaleModel;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class GENERIC extends ScaleModel {
	private int baudRate = 115200, dataBits = 7, stopBits = 1, parity = 1;
	Scale scale;
	SerialPort serial;
	String path;
	
	public GENERIC(final Properties props, Scale scale) {
		setProperties(props);
		this.scale = scale;
		path = getProperty("path");
		
		init();
	}

	/**
	 * Empty override: a zero request changes nothing here.
	 */
	@Override public void setZero() {
	}

	private void init() {
		serial = new SerialPort(path);
		try {
			serial.openPort();
			serial.setParams(baudRate, dataBits, stopBits, parity);
			serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		
		} catch (SerialPortException e) {
			BaseElvis.logger.logException(e);
		} 
		makeThread();
		BaseElvis.logger.info("SCALE [" + path + "] >> SET MODEL >> " + getProperty("model"));
	}
	
	private void makeThread() {
		scale.listenThread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = null;
				byte[] kg = new byte[3];
				byte[] g = new byte[3];
				
				while(scale.isOnline()) {
					try {
						// Bytes up to and including an LF are discarded, each with a 4 s timeout,
						// so the 12-byte read starts right after it.
						do {
							buffer = serial.readBytes(1, 4000);
						} while(buffer[0] != 0x0A);
						buffer = serial.readBytes(12, 4000);
					} catch (SerialPortException e) {
						BaseElvis.logger.logException(e);
						continue;
					} catch (SerialPortTimeoutException e) {
						// On a timeout the last weight is resent when it is non-zero or
						// sendWeightToSam is set.
						if (Scale.lastWeight != 0 || Scale.sendWeightToSam) {
							scale.setCurrentWeight(Scale.lastWeight);
							sendWeight(Scale.lastWeight);
							buffer = null;
						}
					}
					if (buffer == null) continue;
					if (buffer.length != 12) {
						BaseElvis.logger.warning("Bad scale buffer. Len=" + buffer.length);
						for(int i=0;i<buffer.length;i++) {
							BaseElvis.logger.warning("Buffer[" + i + "]=" + buffer[i]);
						}
						continue;
					}
					
					// Digits at indexes 3–5 and 7–9 are joined, skipping index 6: "012" and "345"
					// give "012345", parsed as 12345.
					System.arraycopy(buffer, 3, kg, 0, 3);
					System.arraycopy(buffer, 7, g, 0, 3);
					
					String sg = new String(kg)+new String(g);
					int weight;
					try { weight = Integer.parseInt(sg); }
					catch (NumberFormatException e) {
						BaseElvis.logger.warning("Bad weight=" + sg);
						continue;
					}
					
					// Forwards on any change, with no stability flag or tolerance, and on every
					// frame while sendWeightToSam is set.
					if (weight != Scale.lastWeight || Scale.sendWeightToSam) {
						// Passes the new weight, then updates lastWeight to it.
						scale.setCurrentWeight(weight);
						Scale.lastWeight = weight;
						sendWeight(weight);
					}
				}
			}
		};
		scale.listenThread.start();
	}

	public void setSerialPort(int baudRate, int dataBits, int stopBits, int parity) {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}
}
