/*
 * Reads a serial scale through jssc. init opens the port at the path given by the properties,
 * writes a zero-calibration command and starts a listener thread. The listener runs while the
 * scale is online. It syncs on a marker byte, reads 15-byte frames and forwards a stable weight
 * only when it differs from the shared Scale.lastWeight.
 */
package jhim.scale.models;

import zenvifen.BaseElvis;

import java.util.Properties;

import jhim.Scale;
import jhim.scale.ScaleModel;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class CCLSCALE30 extends ScaleModel {
	/**
	 * These defaults are used by init unless setSerialPort has changed them beforehand.
	 */
	private int baudRate = 9600;
	private int dataBits = 8;
	private int stopBits = 1;
	private int parity = 0;

	Scale scale;
	SerialPort serial;

	// CUSTOM PROPERTIES
	String path;

	public CCLSCALE30(Properties props, Scale scale) {
		this.setProperties(props);
		this.scale = scale;

		path = getProperty("path");

		init();
	}

	private void init() {
		serial = new SerialPort(path);

		byte[] zeroCalibration = { 0x41, 0x0D, 0x0A };

		try {
			serial.openPort();
			serial.setParams(baudRate, dataBits, stopBits, parity);
			serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// Reset weight scale to zero value...
			serial.writeBytes(zeroCalibration);
			BaseElvis.logger.info("Initializing CCLSCALE30 SCALE with Zero calibration");
			scale.setOnlineState(true);

		} catch (SerialPortException e) {
			// On failure the scale is not marked online, but the listener thread is still created.
			BaseElvis.logger.logException(e);
		}		

		makeThread();

		BaseElvis.logger.info("SCALE [" + path + "] >> SET MODEL >> " + getProperty("model"));
	}

	private void makeThread() {
		scale.listenThread = new Thread() {
			@Override
			public void run(){
				
				byte[] buffer = null;
				
				byte[] weightBytes = new byte[6];
				String weightText;
				int weight = -10;
				
				while (scale.isOnline()) {
					
					try {
						// WE SEARCH THE START OF A FRAME
						do {
							// Single bytes are discarded until the marker byte arrives, so the
							// 15-byte read that follows starts at a frame boundary.
							buffer = serial.readBytes(1, 4000);
						} while (buffer[0] != 0x0a);
						
						// WE READ THE FRAME
						buffer = serial.readBytes(15, 4000);
																		
					} catch (SerialPortException ex) {
						BaseElvis.logger.logException(ex);
						continue;
					} catch (SerialPortTimeoutException e) {
						
						// After a timeout, a nonzero last weight is resent. When the last weight
						// is 0, buffer still holds the one-byte marker read, so the length check
						// below rejects it.
						if ( Scale.lastWeight != 0 ) {
							scale.setCurrentWeight( Scale.lastWeight );
							sendWeight(Scale.lastWeight);
							buffer = null;
						}
					}
					
					if ( buffer != null ) {
					
						if ( buffer.length != 15 ) {
							
							BaseElvis.logger.warning("Bad scale buffer. Len=" + buffer.length);
							for(int i=0; i<buffer.length; i++){
								BaseElvis.logger.warning("Buffer[" + i + "]=" + buffer[i]);
							}
							continue;
						}
						
						// WE CHECK IF SCALE IS STABLE
						if ((int)buffer[2] != 48) {
							BaseElvis.logger.warning(">>>>>>>>>>>>>>>>> Unstable ");
							continue;
						}				
						// Bytes 4 to 9 hold the digits; for example, "001250" parses to 1250.
						System.arraycopy(buffer, 4, weightBytes, 0, 6);
						weightText = new String(weightBytes);
						
						try {
							weight = Integer.parseInt(weightText);
						} catch (NumberFormatException e) {
							BaseElvis.logger.warning("Bad weight=" + weightText);
							continue;
						}
						
						// An unchanged weight is not resent, so a steady load produces only one
						// sendWeight call.
						if (weight != Scale.lastWeight) {
							BaseElvis.logger.warning(">>>>>>>>>>>>>>>>>>>STABLE ");
							scale.setCurrentWeight( weight );
							Scale.lastWeight = weight;
							BaseElvis.logger.warning("NEW weight=" + weight);
							sendWeight(weight);
						}	
					
					}
				}
					
			}
			
		};
		scale.listenThread.start();
	}

	// CUSTOM SERIAL PORT SETTING
	public void setSerialPort(int baudRate, int dataBits, int stopBits, int parity) {
		// init reads these values when it opens the port, and the constructor runs init, so they
		// only affect a port opened after they are set.
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

}
