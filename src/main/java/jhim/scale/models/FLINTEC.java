/*
 * Drives a scale over a serial port with a line-based text protocol: each command is a short ASCII
 * mnemonic ended by CR LF, and each reply is read back as one CR-terminated line. The constructor
 * reads tuning values from properties, and init opens the port, optionally resets the device, logs
 * and writes the parameters, zeroes the scale, and starts a listen thread that parses weight
 * frames and forwards stable changes. Most setting commands are preceded by the confirmCE
 * handshake. setZero, setFactorySettings and setCalibrationAndSettings take the port from the
 * listen thread first: they go offline, join it, talk to the device, then start a new thread.
 */
package jhim.scale.models;

import zenvifen.BaseElvis;

import java.util.Properties;

import jhim.Scale;
import jhim.scale.ScaleModel;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class FLINTEC extends ScaleModel{
	/**
	 * Port settings used at the first open and again on every reopen after a read timeout; parity
	 * 0 is jssc's no-parity value.
	 */
	private int baudRate = 9600, dataBits = 8, stopBits = 1, parity = 0;
	/**
	 * CR LF appended to every command by writeToScale; readFromScale ends a reply at the CR and
	 * skips the LF that begins the next line.
	 */
	byte[] terminator = new byte[]     { 0x0D, 0x0A };
	byte[] getWeight = new byte[]      { 'G', 'W', 0x0D, 0x0A };
	byte[] softwareReset = new byte[]  { 'S', 'R', 0x0D, 0x0A };
	byte[] readSerialNumber = new byte[]   { 'R', 'S', 0x0D, 0x0A };
	byte[] getFirmwareVersion = new byte[] { 'F', 'F', 'V', 0x0D, 0x0A };
	byte[] getDeviceStatus = new byte[]    { 'I', 'S', 0x0D, 0x0A };
	byte[] setFactoryDefault = new byte[]  { 'F', 'D', 0x0D, 0x0A };
	byte[] sendCE = new byte[]         { 'C', 'E', 0x0D, 0x0A };
	byte[] sendCE_and_tac = new byte[] { 'C', 'E', 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x0D, 0x0A };
	byte[] sendSystemZero = new byte[] { 'I', 'Z', 0x0D, 0x0A };
	byte[] sendDS_100 = new byte[]     { 'D', 'S', 0x20, 0x31, 0x30, 0x30, 0x0D, 0x0A };
	byte[] sendZero = new byte[]       { 'R', 'Z', 0x0D, 0x0A };
	Scale scale;
	SerialPort serial;
	String path;
  /**
   * Device parameters written by sendParmToScale as mnemonic, space and value, e.g. "CM 60000";
   * the constructor replaces them with properties of the same name, defaulting to the same
   * numbers.
   */
  private int CM = 60000, DS = 20, DP = 0, ZT = 0, ZR = 0, ZI = 0, NR = 1, NT = 500, FM = 0, FL = 5;
	/**
	 * Pause in milliseconds before each read in the listen loop.
	 */
	private int sleepBeforeWrite = 50;
	private int calibrationWeight = 1000;
	/**
	 * Cap for the listen loop's count of consecutive equal readings.
	 */
	private int stableCounter = 3;
	private int ignoreWeightsLimit = 20; // Ignore weight differences up to this limit 
	/**
	 * Extra passes in writeCmdAndWaitResp: with 5, the loop reads six times after the first write.
	 */
	int readRetryNum = 5;
	
	/**
	 * Every numeric field must be parsed before init, because init writes them to the device at
	 * once; a non-numeric property throws NumberFormatException out of the constructor.
	 */
	public FLINTEC(final Properties props, Scale scale) {
		setProperties(props);
		this.scale = scale;
		path = getProperty("path");
		CM = Integer.parseInt(getProperty("CM", "60000"));
		DS = Integer.parseInt(getProperty("DS", "20"));
		DP = Integer.parseInt(getProperty("DP", "0"));
		ZT = Integer.parseInt(getProperty("ZT", "0"));
		ZR = Integer.parseInt(getProperty("ZR", "0"));
		ZI = Integer.parseInt(getProperty("ZI", "0"));
		NR = Integer.parseInt(getProperty("NR", "1"));
		NT = Integer.parseInt(getProperty("NT", "500"));
		FM = Integer.parseInt(getProperty("FM", "0"));
		FL = Integer.parseInt(getProperty("FL", "5"));
		
		sleepBeforeWrite = Integer.parseInt(getProperty("sleepBeforeWrite", "50"));
		calibrationWeight = Integer.parseInt(getProperty("calibrationWeight", "1000"));
		stableCounter = Integer.parseInt(getProperty("stableCounter", "3"));
		ignoreWeightsLimit = Integer.parseInt(getProperty("ignoreWeightsLimit", "20"));

		BaseElvis.logger.config("- Property sleepBeforeWrite  = " + sleepBeforeWrite);
		BaseElvis.logger.config("- Property stableCounter " + " \t  = " + stableCounter);
		BaseElvis.logger.config("- Property calibrationWeight = " + calibrationWeight);
		BaseElvis.logger.config("- Property ignoreWeightsLimit = " + ignoreWeightsLimit);
		
		init();
	}
	
	/**
	 * Runs the whole start-up on the constructor's thread. The first read drops whatever partial
	 * line is waiting; a failed optional reset returns before the listen thread is started, while
	 * a SerialPortException skips the remaining steps but still starts it. Parameters are logged
	 * before and after sendParmToScale so both states appear in the log.
	 */
	private void init() {
		serial = new SerialPort(path);
		try {
			/* FLINTEC BOOT ON SERIAL CONNECTION */
			serial.openPort();
			serial.setParams(baudRate, dataBits, stopBits, parity);
			serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			
			BaseElvis.logger.info("-- FLUSH serial buffer");
			readFromScale(true);
			BaseElvis.logger.info("-- READY");
			if(!softwareReset()) {
				BaseElvis.logger.severe("****** FLINTEC thread terminated!");
				return;
			}
			
			getAllParms();
			sendParmToScale();
			
			getAllParms();
			
			// Online must be true when the listen thread starts, because its loop exits as soon as
			// isOnline is false.
			scale.setOnlineState(true);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// setZeroLocal is used instead of setZero because no listen thread exists yet to join
			// or restart.
			setZeroLocal();
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			
		} catch (SerialPortException e) {
			BaseElvis.logger.warning("RS232 exception @2 ");
			BaseElvis.logger.logException(e);
		} 
		startFlintecThread();
		BaseElvis.logger.info("SCALE [" + path + "] >> MODEL IS >> " + getProperty("model"));
	}
	
	private void startFlintecThread() {
		makeThread();
	}
	
	/**
	 * Sends CE and reads lines until one begins with E+, a read fails, or a line is shorter than
	 * two bytes; other lines are dropped with a 20 ms pause. The outer loop allows four CE
	 * attempts (retry counted down from 3 to 0). The result is true only when the line read after
	 * the echoed code equals OK ignoring case.
	 */
	private boolean confirmCE() {
		int retry = 3;
		boolean ceOK = false;
		BaseElvis.logger.info("-- Confirm CE");
		byte[] buff;
		do {
			writeToScale("CE");
			
			do {
				buff = readFromScale(true);
				if(buff == null || buff.length < 2) {
					BaseElvis.logger.severe("Missing answer from FLINTEC on Conferm CE. retry!");
					break;
				}
				if(buff[0] == 'E' && buff[1] == '+') {
					byte[] programmingSequence = new byte[]  { 'C', 'E', 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x0D, 0x0A };
					// Copies the five bytes after E+ into the spaces after "CE ", so a reply
					// "E+12345" is sent back as "CE 12345"; the reply must hold at least seven
					// bytes.
					System.arraycopy(buff, 2, programmingSequence, 3, 5);
	
					writeToScale(new String(programmingSequence));
					buff = readFromScale(true);
					ceOK = true;
					break;
				} else {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						BaseElvis.logger.severe("Sleep exception: " + e.getMessage());
					}
				}
				
			} while(true);
			
		} while(retry-- > 0 && !ceOK);
		
		// buff is the last line read: either the answer to the echoed code or the failed read that
		// ended the last attempt.
		if(buff == null || buff.length < 2) {
			BaseElvis.logger.severe("(2) Missing answer from FLINTEC on Conferm CE. Return!");
			return false;
		}
		
		String result = new String(buff);
		if(result.equalsIgnoreCase("OK")) {
			BaseElvis.logger.info("-- Confirm CE Sequence OK");
			return true;
		} else {
			BaseElvis.logger.info("-- Confirm CE Sequence FAILED " + result);
			return false;
		}		
	}

	/**
	 * Queries each parameter by sending its bare mnemonic and reading one line; replies only reach
	 * the log through the trace flag and nothing is parsed or stored. FPN alone goes through
	 * writeCmdAndWaitResp, waiting for a line starting with P: without sending the offline status
	 * on failure.
	 */
	private void getAllParms() {
		BaseElvis.logger.info("====== Current FLINTEC parameters settings =======");
		
		writeCmdAndWaitResp("FPN", "P:", 0, false);
		
		writeToScale("FFV");
		readFromScale(true);
		
		writeToScale("IS");
		readFromScale(true);
		
		writeToScale("RS");
		readFromScale(true);
		
		writeToScale("CM");
		readFromScale(true);
		
		writeToScale("MR");
		readFromScale(true);
		
		writeToScale("DS"); // DS
		readFromScale(true);
		
		writeToScale("DP"); // DP
		readFromScale(true);
		
		writeToScale("ZT"); // ZT
		readFromScale(true);

		writeToScale("ZR"); // ZR
		readFromScale(true);
		
		writeToScale("ZI"); // ZI
		readFromScale(true);
		
		writeToScale("AZ"); // AZ
		readFromScale(true);
		
		writeToScale("AG"); // AG
		readFromScale(true);
		
		writeToScale("NR"); // NR
		readFromScale(true);
		
		writeToScale("NT"); // NT
		readFromScale(true);
		
		writeToScale("FM"); // FM
		readFromScale(true);
		
		writeToScale("FL"); // FL
		readFromScale(true);
		
		writeToScale("UR"); // UR
		readFromScale(true);
		
		
		BaseElvis.logger.info("====== Current FLINTEC parameters settings list completed ======");
	}
	
	/**
	 * Resets only when the softwareReset property is "true" in any case; SR must then be answered
	 * by a line starting with OK, with 500 ms before each read, and failure sends the offline
	 * status. When skipped it returns true so init carries on.
	 */
	private boolean softwareReset() {
		String tmp = getProperty("softwareReset");
		if(tmp != null && tmp.equalsIgnoreCase("true")) {
			BaseElvis.logger.info("-- Execute softwareReset Reset");
			return writeCmdAndWaitResp("SR", "OK", 500, true);
		} else {
			BaseElvis.logger.info("-- Skip softwareReset Reset");
			return true;
		}
	}

	/**
	 * 
	 * 
	 * @return true if response is receive, false if error (on 5 times retry)
	 */
	private boolean writeCmdAndWaitResp(String command, String respHeader, int sleepBeforeRead, boolean sendOfflineOnError) {
		// Writes the command once, then runs up to six read passes. A line starting with
		// respHeader returns true; a line starting with ERR waits 200 ms and resends the command;
		// any other line waits 200 ms; a failed read waits 50 ms. Each case uses one pass, so
		// several unrelated lines can use up the passes before the answer arrives.
		boolean respOk = false;
		int loop = 0;
		
		writeToScale(command);
		
		do {
			if(sleepBeforeRead > 0) {
				try {
					Thread.sleep(sleepBeforeRead);
				} catch (InterruptedException e) {
					BaseElvis.logger.severe("Sleep exception: " + e.getMessage());
				}
			}
			
			byte[] bytesRead = readFromScale(true);
			
			if(bytesRead == null) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					BaseElvis.logger.severe("Sleep exception: " + e.getMessage());
				}
			} else {
				String tmp = new String(bytesRead);
				
				if(tmp != null) {
					if(tmp.startsWith(respHeader)) {
						respOk = true;
						BaseElvis.logger.info("--- Answer received! ");
						break;
					} else if(tmp.startsWith("ERR")) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							BaseElvis.logger.severe("Sleep exception: " + e.getMessage());
						}
						writeToScale(command);
					} else {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							BaseElvis.logger.severe("Sleep exception: " + e.getMessage());
						}
					}
				}
			}
		} while(loop++ < readRetryNum);
		
		if(!respOk) {
			BaseElvis.logger.severe("Error performing writeCmdAndWaitResp(" + command + ")");
			if(sendOfflineOnError)
				sendOfflineStatus();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Runs only when the resetToFactoryDefault property is "true" in any case. Up to 50 confirmCE
	 * calls, 100 ms apart, must succeed before FD is sent; if none does, nothing is sent. After FD
	 * another CE handshake precedes CZ.
	 */
	private void resetToFactoryDefault() {
		boolean ceIsValid = false;
		int loop = 50;
		
		String tmp = getProperty("resetToFactoryDefault");
		if(tmp != null && tmp.equalsIgnoreCase("true")) {
			BaseElvis.logger.info("-- Execute resetToFactoryDefault");
		} else {
			return;
		}
		
		do {
			ceIsValid = confirmCE();
			if(ceIsValid) {
				break;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			BaseElvis.logger.warning("Invalid CE response received, retry!!! (" + loop + ")");

			loop--;
		} while(!ceIsValid && loop > 0);
		
		if(!ceIsValid) {
			return;
		}
		
		writeToScale("FD");
		readFromScale(true);
		
		confirmCE();
		
		writeToScale("CZ");
		readFromScale(true);
	}
	
	@Override
	public void setZero() {
		BaseElvis.logger.info("----- SET ZERO FROM SAM");
		
		// Going offline first and waiting for the running listen loop to end keeps its reads from
		// taking the replies to RZ and SZ.
		scale.setOnlineState(false);
		waitListenThreadEnd();
		// RZ and SZ each follow their own CE handshake.
		confirmCE();
		writeToScale("RZ");
		readFromScale(true);
		confirmCE();
		writeToScale("SZ");
		readFromScale(true);

		scale.setOnlineState(true);
		// A fresh listen thread replaces the joined one and sends SW again before it reads.
		makeThread();
	}

	/**
	 * Same RZ and SZ sequence as setZero but without joining or starting a listen thread, so it
	 * suits a caller that already owns the port, as init does before the thread exists.
	 */
	public void setZeroLocal() {
		BaseElvis.logger.info("----- SET ZERO LOCAL");
		
		scale.setOnlineState(false);
		confirmCE();
		writeToScale("RZ");
		readFromScale(true);
		confirmCE();
		writeToScale("SZ");
		readFromScale(true);
		
		scale.setOnlineState(true);
	}	
	
	private void writeToScale(String sbuff) {
		BaseElvis.logger.info("writeToScale  [" + sbuff + "]");
		
		// Callers pass only the mnemonic and value; bytes come from the platform default charset.
		// A failed write is logged and not reported to the caller.
		String toSend = sbuff + new String(terminator);
		try {
			serial.writeBytes(toSend.getBytes());
		} catch (SerialPortException e) {
			BaseElvis.logger.severe("rs232 execpetion on writeBytes(): " + e.getMessage());
			BaseElvis.logger.logException(e);
		}
	}
	
	/**
	 * Reads one line a byte at a time into a 50-byte array, each byte with a 3 s timeout, until a
	 * CR arrives. An LF as the first byte is skipped, so LF 'O' 'K' CR gives i = 3 and returns
	 * "OK"; a bare CR returns an empty array. On a timeout or port error it sleeps 500 ms, closes
	 * and reopens the port with the current fields, and returns null, losing any partial line.
	 */
	private byte[] readFromScale(boolean trace) {
		byte[] buffer = null;
		byte[] received = new byte[50];
		int i = 0;
		
		try {
			do {
				buffer = serial.readBytes(1, 3000);
				if(i == 0 && buffer[0] == 0x0A) {
					continue;
				}
				received[i] = buffer[0];
				i++;
			} while(buffer[0] != 0x0D);
		} catch(SerialPortException | SerialPortTimeoutException e) {
			BaseElvis.logger.severe("TIMEOUT");
			BaseElvis.logger.logException(e);
			
			try {
				Thread.sleep(500);
				serial.closePort(); BaseElvis.logger.severe("On Timeout perform closePort()...");
				serial.openPort();   BaseElvis.logger.severe("On Timeout perform openPort()...");
				
				serial.setParams(baudRate, dataBits, stopBits, parity); BaseElvis.logger.severe("On Timeout perform setParams()... " + baudRate + ", " + dataBits + ", " +  stopBits + ", " + parity);
				serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE); BaseElvis.logger.severe("On Timeout perform setFlowControlMode()...");
			} catch (InterruptedException | SerialPortException e1) {
				BaseElvis.logger.severe("Error on close/open");
			}
			
			return null;
		}
		
		// i - 1 drops the CR. A leading LF left over from the previous CR LF was skipped above.
		byte[] tmpBuff = new byte[i - 1];
		System.arraycopy(received, 0, tmpBuff, 0, i - 1);
		
		if(trace) {
			String sg = new String(tmpBuff);
			BaseElvis.logger.info("SCALE ANSWER [" + sg + "]");
		}
		
		return tmpBuff;
	}
	
	/**
	 * Sends SW and waits for a line starting with W+, sending the offline status on failure. The
	 * listen loop never writes, so every frame it parses arrives after this exchange.
	 */
	private void askWeightContinuously() {
		BaseElvis.logger.info("getWeightContinuously Before ");
		try { Thread.sleep(500); } catch (InterruptedException e) {}
		writeCmdAndWaitResp("SW", "W+", 0, true);
		BaseElvis.logger.warning("getWeightContinuously After ");
	}
	
	/**
	 * Replaces scale.listenThread with a new thread and starts it; any earlier thread must already
	 * be joined, since both would read the same port. The loop runs while the scale is online.
	 */
	private void makeThread() {
		scale.listenThread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = null;
				byte[] g = new byte[6];
				// stableCnt counts consecutive equal readings, capped at stableCounter, and is
				// reset on a change or after a send.
				int stableCnt = 0, weight = -10, refWeight = -1;
				int lastTraceWeight = -1;
				
				BaseElvis.logger.warning("FLINTEC Scale thread started");
				
				askWeightContinuously();
				
				while(scale.isOnline()) {
					try {
						Thread.sleep(sleepBeforeWrite);
					} catch (InterruptedException e) {
						BaseElvis.logger.warning("InterruptedException @1 msg: " + e.getMessage());
						BaseElvis.logger.logException(e);
					}
					buffer = readFromScale(false);

					// The failed read has already reopened the port; one more read discards the
					// first line after the reopen, which may be partial.
					if (buffer == null) {
						BaseElvis.logger.warning("Buffer NULL Scale isOnline(): " + scale.isOnline());
						
						if(scale.isOnline()) {
							BaseElvis.logger.info("-- FLUSH serial buffer after null has been returned");
							readFromScale(false);
							BaseElvis.logger.info("-- Serial port should be READY again!");
						}
						
						continue;
					}
					
					// Frames shorter than 17 bytes have no status byte at index 16 and are
					// skipped.
					if (buffer.length < 17) {
						continue;
					}
					
					// The six characters at indexes 2 to 7 hold the weight; parseInt accepts a
					// leading sign, so "+01250" gives 1250, and unparsable text counts as 0.
					System.arraycopy(buffer, 2, g, 0, 6);
					
					String sg = new String(g);
					
					try {
						weight = Integer.parseInt(sg);
					} catch (NumberFormatException e) {
						BaseElvis.logger.warning("Bad weight = " + sg);
						weight = 0;
					}
					
					// An odd, non-negative status byte at index 16 marks a reading as stable; this
					// branch only logs.
					if ((buffer[16] % 2 == 1) && weightIsReallyChanged(weight, Scale.lastWeight)) {
						lastTraceWeight = weight;
						BaseElvis.logger.info(">>>>>>>>>STABLE FROM SCALE <<<<<<<<<<<< " + lastTraceWeight + " lastWeight = " + Scale.lastWeight);
					} else {
						if(weight != Scale.lastWeight) {
							BaseElvis.logger.finest(">>>>>>>>NOT STABLE<<<<<<<<<<<<[" + new String(buffer) + "]");
						}
					}

					if (refWeight == weight) {
						if (stableCnt < stableCounter) {
							stableCnt++;
						}
					} else {
						refWeight = weight;
						stableCnt = 0;
					}

					// A reading is forwarded only when stable and more than ignoreWeightsLimit
					// away from the last sent weight: with lastWeight 1000 and limit 20, 1015 is
					// held back and 1021 is sent. Scale.lastWeight is static, so GENERIC's loop
					// shares it.
					if (weight != Scale.lastWeight && weightIsReallyChanged(weight, Scale.lastWeight) && buffer[16] % 2 == 1) {
						// Passes the new weight, then updates lastWeight to it.
						scale.setCurrentWeight(weight);
						Scale.lastWeight = weight;
						
						BaseElvis.logger.info(">>>>>>>>>>>>>>> SENDING TO SAM " + Scale.lastWeight + " [" + new String(buffer) + "]");
						stableCnt = 0;
						
						sendWeight(weight);
					}
					
					// While sendWeightToSam is set, the last sent weight goes out on every pass,
					// including right after the send above.
					if (Scale.sendWeightToSam) {
						sendWeight(Scale.lastWeight);
					}
				}
				BaseElvis.logger.severe("*** ATTENTION FLINTEC Thread terminated! ***");
			}
		};
		scale.listenThread.start();
	}
	
	/**
	 * 
	 * Ignore weight differences not greater than the limit
	 */
	private boolean weightIsReallyChanged(int currweight, int lastWeight) {	
		// Strictly greater: with limit 20, a change of exactly 20 returns false and 21 returns
		// true.
		if(Math.abs(currweight - lastWeight) > ignoreWeightsLimit) {
			return true;
		}
		return false;
	}

	/**
	 * Blocks until the current listen thread returns, which happens once it sees the scale
	 * offline, possibly only after a pending read times out. Joining the calling thread would
	 * never return, so that case is skipped; an interrupt ends the wait and restores the interrupt
	 * flag.
	 */
	private void waitListenThreadEnd() {
		Thread t = scale.listenThread;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Only stores the values; the port is opened in the constructor, so they take effect on the
	 * next reopen after a read timeout.
	 */
	public void setSerialPort(int baudRate, int dataBits, int stopBits, int parity) {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}
	
	/**
	 * Restore factory default
	 */
	@Override
	public void setFactorySettings() {
		BaseElvis.logger.info("*RECEIVED SET FOR FACTORY SETTINGS*");
		scale.setOnlineState(false);
		waitListenThreadEnd();
		
		// Does nothing unless the resetToFactoryDefault property is true, yet the listen thread is
		// still stopped and restarted.
		resetToFactoryDefault();
		
		scale.setOnlineState(true);
		
		makeThread();
	}

	/**
	 * Each of DP, CM, DS, ZT, ZR, ZI, NR and NT is sent after a CE handshake and followed by
	 * another handshake and CS, reading one line after each write. FM and FL are written without
	 * CE: each is queried, set, followed by WP, and queried again so the log shows both values.
	 * The method ends by setting the scale online.
	 */
	private void sendParmToScale() {
		BaseElvis.logger.info("Sending default parameters to FLINTEC...");

		confirmCE();
		writeToScale("DP " + DP); readFromScale(true);
		confirmCE();
		writeToScale("CS"); readFromScale(true);
		confirmCE();
		
		writeToScale("CM " + CM); readFromScale(true);
		confirmCE();
		writeToScale("CS"); readFromScale(true);
		confirmCE();
				
		writeToScale("DS " + DS); readFromScale(true);
		confirmCE();
		writeToScale("CS"); readFromScale(true);
		confirmCE();
		
		writeToScale("ZT " + ZT); readFromScale(true);
		confirmCE();
		writeToScale("CS"); readFromScale(true);
		confirmCE();
		
		writeToScale("ZR " + ZR); readFromScale(true);
		confirmCE();
		writeToScale("CS"); readFromScale(true);
		confirmCE();
		
		writeToScale("ZI " + ZI); readFromScale(true);
		confirmCE();
		writeToScale("CS"); readFromScale(true);
		confirmCE();
		
		writeToScale("NR " + NR); readFromScale(true);
		confirmCE();
		writeToScale("CS"); readFromScale(true);
		confirmCE();
		
		writeToScale("NT " + NT); readFromScale(true);
		confirmCE();
		writeToScale("CS"); readFromScale(true);
		
		writeToScale("FM"); readFromScale(true);
		
		writeToScale("FM " + FM); readFromScale(true);
		
		writeToScale("WP"); readFromScale(true);
		
		writeToScale("FM"); readFromScale(true);
		
		/* FL */
		writeToScale("FL"); readFromScale(true);
		
		writeToScale("FL " + FL); readFromScale(true);
		
		writeToScale("WP"); readFromScale(true);

		writeToScale("FL"); readFromScale(true);
		
		BaseElvis.logger.info("* end sending parameters *");
		scale.setOnlineState(true);
	}

	/**
	 * Sends the calibration weight (CG), then resends the parameters.
	 */
	@Override
	public void setCalibrationAndSettings() {
		scale.setOnlineState(false);
		waitListenThreadEnd();
		BaseElvis.logger.info("* STARTING CALIBRATION *");
		
		confirmCE();
		writeToScale("CG " + calibrationWeight); readFromScale(true);

		// sendParmToScale sets the scale online, which the new thread's loop needs; otherwise it
		// would exit at once.
		sendParmToScale();

		makeThread();		
	}
}
